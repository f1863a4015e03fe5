/*
 * An Oracle dialect for Liquibase that runs some statements through the Oracle script runner and
 * records each of them in a DATABASECHANGELOG_ACTIONS table, together with an SXML snapshot of the
 * object taken before the change. executeStatements and executeRollbackStatements first store the
 * change set id in changeId, then pass their statements to executeWithActionLogging, which decides
 * per statement between the script runner and the standard Liquibase executor. The SQL text for
 * logging, existence checks and SXML/XML-to-DDL conversion comes from a query catalog that is
 * loaded once and shared. The conversion helpers bind their input as temporary CLOBs and join the
 * CLOB rows the database returns.
 */
package liquibase.database.ext;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;

import liquibase.change.Change;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.DatabaseConnection;
import liquibase.database.core.OracleDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.executor.ExecutorService;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.ext.ora.createoraclesxml.CreateOracleSxmlChange;
import liquibase.ext.ora.generator.Generator;
import liquibase.ext.ora.oraclestatement.AbstractOracleStatement;
import liquibase.ext.ora.utils.JdbcUtils;
import liquibase.ext.ora.utils.NullOutputStream;
import liquibase.ext.ora.utils.StringUtils;
import liquibase.logging.LogService;
import liquibase.logging.LogType;
import liquibase.sql.Sql;
import liquibase.sql.visitor.SqlVisitor;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.DatabaseFunction;
import liquibase.statement.SqlStatement;

import oracle.dbtools.common.utils.MetaResource;
import oracle.dbtools.db.ResultSetFormatter;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.query.QueryXMLSupport;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.Messages;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.liquibaseCommand;

/**
 * Every helper unwraps the Liquibase connection to its raw JDBC Connection, so getConnection()
 * must be a JdbcConnection before any of them is called.
 */
public class OracleDatabaseV2 extends OracleDatabase {
    /**
     * Set from the change set id at the start of executeStatements and executeRollbackStatements
     * and never cleared, so a later bare execute() call logs under the last id; while it is null,
     * script-runner statements are not logged.
     */
    private  String changeId = null;
    /**
     * Only stored and returned by the accessors below; nothing in this class reads it.
     */
    private  boolean includeSchema = false;

    /**
     * The sequence templates are filled with the sequence name, so "%s.nextval" for a sequence
     * MY_SEQ becomes "MY_SEQ.nextval"; SYSTIMESTAMP is the current-time function and one of the
     * three recognised date functions.
     */
    public OracleDatabaseV2() {
        super.unquotedObjectsAreUppercased = true;
        super.setCurrentDateTimeFunction("SYSTIMESTAMP");
        this.dateFunctions.add(new DatabaseFunction("SYSDATE"));
        this.dateFunctions.add(new DatabaseFunction("SYSTIMESTAMP"));
        this.dateFunctions.add(new DatabaseFunction("CURRENT_TIMESTAMP"));
        super.sequenceNextValueFunction = "%s.nextval";
        super.sequenceCurrentValueFunction = "%s.currval";
    }

    /**
     * Static, so every instance shares one parsed catalog; the synchronized getter keeps
     * concurrent first calls from loading it twice.
     */
    static QueryXMLSupport s_xml = null;
    protected synchronized static QueryXMLSupport getXMLQueries() {
        if (s_xml == null) {
            s_xml = QueryXMLSupport.getQueryXMLSupport(
                    new MetaResource(liquibaseCommand.class.getClassLoader(), "oracle/dbtools/raptor/scriptrunner/commands/liquibase/cmQueries.xml"));
        }
        return s_xml;
    }
    /**
     * The DDL comes from the catalog entry createLogTableQuery; output goes to a null stream, so
     * the script runner's messages are discarded.
     */
    private void createLogTable() throws SQLException {
        Connection conn= ((JdbcConnection)getConnection()).getUnderlyingConnection();
        ScriptExecutor executor = new ScriptExecutor(conn);
        String createLogTableQuery = getXMLQueries().getQuery("createLogTableQuery", conn).getSql();
        executor.setStmt(createLogTableQuery);
        executor.setOut(new BufferedOutputStream(new NullOutputStream()));
        executor.run();
    }
    /**
     * Creates the log table on first use, then inserts one row keyed by changeId with the SQL text
     * and the SXML, leaving sequence null. The commit on the raw connection also commits any other
     * work pending on it.
     */
    private void logAction(String actions, String sxml) throws SQLException {
        if (!doesObjectExist("DATABASECHANGELOG_ACTIONS","TABLE"))
            createLogTable();

        String sql="insert into DATABASECHANGELOG_ACTIONS (id,sequence,sql,sxml) values (?,null,?,?)";

        Connection conn= ((JdbcConnection)getConnection()).getUnderlyingConnection();
        PreparedStatement stmt = conn.prepareStatement(sql);
        try {
            stmt.setString(1,changeId);
            stmt.setString(2,actions);
            stmt.setString(3,sxml);

            stmt.executeUpdate();
            conn.commit();
        } finally {
            JdbcUtils.release(stmt);
        }
    }
    /**
     * The product name is compared without regard to case, so "Oracle" and "ORACLE" both match.
     */
    @Override
    public boolean isCorrectDatabaseImplementation(DatabaseConnection conn) throws DatabaseException {
        return "oracle".equalsIgnoreCase(conn.getDatabaseProductName());
    }
    
    /**
     * Liquibase picks the matching implementation with the highest priority, so 99 lets this class
     * win over lower-priority Oracle implementations.
     */
    @Override
    public int getPriority() {
        return 99;
    }
    
    @Override
    public void executeRollbackStatements(Change change, List<SqlVisitor> sqlVisitors) throws LiquibaseException {
        // Storing the id before generating statements makes rollback statements run by the script
        // runner log under the same change set id as the forward change.
        changeId = change.getChangeSet().getAttribute("id").toString();

        SqlStatement[] statements = change.generateRollbackStatements(this);
        executeRollbackStatements(statements, sqlVisitors);
    }
    
    @Override
    public void execute(SqlStatement[] statements, List<SqlVisitor> sqlVisitors) throws LiquibaseException {
        executeWithActionLogging(statements, sqlVisitors, null);
    }

    @Override
    public void executeStatements(Change change, DatabaseChangeLog changeLog, List<SqlVisitor> sqlVisitors) throws LiquibaseException {
        // The SXML is read before the statements run, so the log row keeps the object's definition
        // from before the change.
        changeId = change.getChangeSet().getAttribute("id").toString();
        SqlStatement[] statements = change.generateStatements(this);
        if (change instanceof CreateOracleSxmlChange) {
            CreateOracleSxmlChange sxmlChange = (CreateOracleSxmlChange) change;
            executeWithActionLogging(statements, sqlVisitors, getSxmlFromDb(sxmlChange.getObjectName(), sxmlChange.getObjectType()));
        }
        else if (change instanceof AbstractCommonPlSqlChange) {
            AbstractCommonPlSqlChange xmlChange = (AbstractCommonPlSqlChange) change;
            // A PL/SQL change for an object that does not exist yet has no earlier definition to
            // capture, so it is logged with a null SXML; for example, a first CREATE of a package
            // takes the else branch.
            if ( doesObjectExist(xmlChange.getObjectName(), xmlChange.getType()) ) {
                executeWithActionLogging(statements, sqlVisitors, getSxmlFromDb(xmlChange.getObjectName(), xmlChange.getType()));
            }
            else
                executeWithActionLogging(statements, sqlVisitors, null);
        }
        else
            execute(statements, sqlVisitors);
    }

    /**
     * Any exception from the generator is swallowed and gives null, so callers cannot tell a
     * failed lookup from a missing object.
     */
    public String getSxmlFromDb (String oName, String oType ) {
        Connection conn = ((JdbcConnection) getConnection()).getUnderlyingConnection();
        Generator gen = new Generator(conn,null);
        try {
            return gen.getObjectFromDb(oType,oName);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Copies the SXML into a temporary CLOB, binds it and the object type to the sxmltoDdlQuery
     * catalog entry, and joins every CLOB row returned. No rows give an empty string; SQL or I/O
     * errors are printed and give null. The statement and the temporary CLOB are released in the
     * finally block.
     */
    public String getDdlFromSXML (String sourceSxml, String oName, String oType, String schema) {
        Connection conn = ((JdbcConnection) getConnection()).getUnderlyingConnection();
        String sxmltoDdlQuery = getXMLQueries().getQuery("sxmltoDdlQuery", conn).getSql();
        StringBuilder sb = new StringBuilder();
        Clob myClob = null;
        PreparedStatement stmt = null;
        try {
            myClob = conn.createClob();
            myClob.setString(1, sourceSxml);

            stmt = conn.prepareStatement(sxmltoDdlQuery);
            stmt.setClob(1, myClob);
            stmt.setString(2, oType);

            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                Clob clob = rs.getClob(1);
                sb.append(StringUtils.clobToString(clob));
            }
            return sb.toString();
        } catch (SQLException e) {
            System.out.println(MessageFormat.format(Messages.getString("LB_SQL_ERROR"), e.getMessage()));
            return null;
        } catch (IOException e) {
            System.out.println(MessageFormat.format(Messages.getString("LB_IO_ERROR"), e.getMessage()));
            return null;
        } finally {
            JdbcUtils.release(stmt, myClob);
        }
    }

    /**
     * Same flow as getDdlFromSXML, using the xmltoDdlQuery catalog entry instead.
     */
    public String getDdlFromXML (String sourceSxml, String oName, String oType, String schema) {
        Connection conn = ((JdbcConnection) getConnection()).getUnderlyingConnection();
        String xmltoDdlQuery = getXMLQueries().getQuery("xmltoDdlQuery", conn).getSql();
        StringBuilder sb = new StringBuilder();
        Clob myClob = null;
        PreparedStatement stmt = null;
        try {
            myClob = conn.createClob();
            myClob.setString(1, sourceSxml);

            stmt = conn.prepareStatement(xmltoDdlQuery);
            stmt.setClob(1, myClob);
            stmt.setString(2, oType);

            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                Clob clob = rs.getClob(1);
                sb.append(StringUtils.clobToString(clob));
            }
            return sb.toString();
        } catch (SQLException e) {
            System.out.println(MessageFormat.format(Messages.getString("LB_SQL_ERROR"), e.getMessage()));
            return null;
        } catch (IOException e) {
            System.out.println(MessageFormat.format(Messages.getString("LB_IO_ERROR"), e.getMessage()));
            return null;
        } finally {
            JdbcUtils.release(stmt, myClob);
        }
    }

    /**
     * Binds the source SXML, the destination SXML and the object type, in that order, to the
     * AlterDdlQuery catalog entry; the returned CLOB rows are joined into one alter script.
     */
    public String getAlterDdlFromSXML(String sourceSxml, String destSxml, String oType) {
        Connection conn = ((JdbcConnection) getConnection()).getUnderlyingConnection();
        String alterDdlQuery = getXMLQueries().getQuery("AlterDdlQuery", conn).getSql();
        StringBuilder sb = new StringBuilder();
        Clob sourceClob = null;
        Clob destClob = null;
        PreparedStatement stmt = null;
        try {
            sourceClob = conn.createClob();
            sourceClob.setString(1, sourceSxml);

            destClob = conn.createClob();
            destClob.setString(1, destSxml);

            stmt = conn.prepareStatement(alterDdlQuery);
            stmt.setClob(1, sourceClob);
            stmt.setClob(2, destClob);
            stmt.setString(3, oType);

            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                Clob clob = rs.getClob(1);
                sb.append(StringUtils.clobToString(clob));
            }
            return sb.toString();
        } catch (SQLException e) {
            System.out.println(MessageFormat.format(Messages.getString("LB_SQL_ERROR"), e.getMessage()));
            return null;
        } catch (IOException e) {
            System.out.println(MessageFormat.format(Messages.getString("LB_IO_ERROR"), e.getMessage()));
            return null;
        } finally {
            JdbcUtils.release(stmt, sourceClob, destClob);
        }
    }


    public String getChangeId() {
        return changeId;
    }

    public boolean includeSchema() {
        return includeSchema;
    }

    public void includeSchema (boolean incSchema) {
        includeSchema = incSchema;
    }

    /**
     * Unlike createLogTable, the script runner's output here is not redirected.
     */
    public void dropActionsLogTable() throws SQLException {
        Connection conn = ((JdbcConnection)getConnection()).getUnderlyingConnection();
        String dropActionsLogTable = getXMLQueries().getQuery("dropActionsLogTable", conn).getSql();
        ScriptExecutor executor = new ScriptExecutor(conn);
        executor.setStmt(dropActionsLogTable);
        executor.run();
    }

    /**
     * The count is taken from the last row returned, and only a positive value means the object
     * exists. An SQL error is treated as absence, which makes logAction try to create the table
     * again.
     */
    public boolean doesObjectExist(String oName, String oType) {
        Connection conn= ((JdbcConnection)getConnection()).getUnderlyingConnection();
        String objectExistsQuery = getXMLQueries().getQuery("objectExistsQuery", conn).getSql();
        PreparedStatement stmt = null;
        try {
            int count = 0;
            stmt = conn.prepareStatement(objectExistsQuery);
            stmt.setString(1,oName);
            stmt.setString(2,oType);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                count = rs.getInt(1);
            }
            if ( count > 0 )
                return true;
            else
                return false;
        }
        catch (SQLException e) {
            return false;
        } finally {
            JdbcUtils.release(stmt);
        }
    }

    /**
     * Reads the logged SXML for the current changeId and joins the rows. As soon as a row with a
     * null CLOB is read, the method returns null, dropping anything already appended.
     */
    public String getXmlFromActionsLog() {
        Connection conn= ((JdbcConnection)getConnection()).getUnderlyingConnection();
        String actionLogSxmlQuery = getXMLQueries().getQuery("actionLogSxmlQuery", conn).getSql();
        StringBuilder sb = new StringBuilder();
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(actionLogSxmlQuery);
            stmt.setString(1, changeId);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                Clob sxml = rs.getClob(1);
                if ( sxml == null )
                    return null;
                sb.append(StringUtils.clobToString(sxml));
            }
            return sb.toString();
        } catch (SQLException e) {
            System.out.println(MessageFormat.format(Messages.getString("LB_SQL_ERROR"), e.getMessage()));
            return null;
        } catch (IOException e) {
            System.out.println(MessageFormat.format(Messages.getString("LB_IO_ERROR"), e.getMessage()));
            return null;
        } finally {
            JdbcUtils.release(stmt);
        }
    }


    /**
     * A statement is skipped only when it is marked skipOnUnsupported and the generator factory
     * cannot produce SQL for it; every other statement runs, in array order.
     */
    public void executeWithActionLogging(SqlStatement[] statements, List<SqlVisitor> sqlVisitors, String sxml) throws LiquibaseException {
        SqlGeneratorFactory factory = SqlGeneratorFactory.getInstance();
        for (SqlStatement statement : statements) {
            if (!(statement.skipOnUnsupported()) || factory.supports(statement, this)) {
                LogService.getLog(getClass()).debug(LogType.LOG, "Executing Statement: " + statement);

                // Only AbstractOracleStatements that ask for the script runner take this branch;
                // everything else goes to the standard Liquibase executor below.
                if (statement instanceof AbstractOracleStatement && ((AbstractOracleStatement)statement).useScriptRunner()) {
                    ScriptExecutor executor = new ScriptExecutor(((JdbcConnection)getConnection()).getUnderlyingConnection());
                    // A static setter, so the unlimited row cap stays in force for later formatter
                    // use outside this method.
                    ResultSetFormatter.setMaxRows(Integer.MAX_VALUE);
                    Sql[] sql = factory.generateSql(statement, this);
                    // Only the first generated Sql is run; any further Sql objects the generator
                    // returns for this statement are ignored.
                    String sqlToRun = sql[0].toSql();

                    try {
                        // Logging and its commit happen before the statement runs, so a log row
                        // stays in place even when execution then fails.
                        if (changeId != null)
                            logAction(sqlToRun,sxml);
                        executor.setStmt(sqlToRun);
                        executor.run();
                        ScriptRunnerContext context = executor.getScriptRunnerContext();
                        int err = context.getSqlError();
                        // A nonzero script-runner error is raised as LiquibaseException and stops
                        // the loop. An SQLException from logging or running is printed and logged,
                        // and stops the loop too, so the change set fails.
                        if (err != 0)
                            throw new LiquibaseException();
                    } catch (SQLException e) {
                        System.out.println(MessageFormat.format(Messages.getString("LB_SQL_ERROR"), e.getMessage()));
                        LogService.getLog(getClass()).severe(LogType.LOG, "Error ", e);
                        throw new DatabaseException(e);
                    }
                    // Reached only after the script runner reports no SQL error.
                    LogService.getLog(getClass()).debug(LogType.LOG, "Executed using Oracle script runner - " + sqlToRun);
                } else {
                    try {
                        ExecutorService.getInstance().getExecutor(this).execute(statement, sqlVisitors);
                    } catch (DatabaseException e) {
                        // A failing statement stops the loop unless it allows continuing; in that
                        // case the error is printed and logged, and the next statement runs.
                        if (!statement.continueOnError()) {
                            throw e;
                        } else {
                            System.out.println(MessageFormat.format(Messages.getString("LB_DB_ERROR"), e.getMessage()));
                            LogService.getLog(getClass()).severe(LogType.LOG, "Error executing statement '"  + statement.toString() + "', but continuing", e);
                        }
                    }
                }
            }

        }
    }


}
