/*
 * Generates Liquibase changelog XML files from database objects, either for one named object or
 * for a whole-schema export. For an export, doSchemaExport creates a capture table and package,
 * loads captured metadata type by type in rank order, turns each row into DDL, writes one
 * changelog file per object, and stores the parsed name and dependencies back in the table. It
 * then sorts the table, writes a controller changelog that includes every usable file, and drops
 * the package and table. The single-object path runs getObjectFromDb and then getChangeLog. All of
 * these share the connection, the script context (used for messages and the current directory) and
 * the file_names map, which fills during processCaptureTable and is read when the controller is
 * written.
 */
package liquibase.ext.ora.generator;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import liquibase.ext.ora.utils.JdbcUtils;
import liquibase.ext.ora.utils.NullOutputStream;
import liquibase.ext.ora.utils.StopWatch;
import liquibase.ext.ora.utils.StringUtils;

import oracle.dbtools.app.SqlRecognizer;
import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.common.utils.MetaResource;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.query.QueryXMLSupport;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.Messages;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.liquibaseCommand;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class Generator
{

    /**
     * One connection serves every JDBC call and the script executor, so commits in
     * updateCaptureTable apply to the whole session.
     */
    private Connection conn = null;
    private ScriptRunnerContext ctx = null;
    /**
     * Maps a lowercase changelog file name to whether it belongs in the controller: true for files
     * with a recognized object name, false for "_bad_" files. Insertion order is kept, so includes
     * follow the order in which processCaptureTable wrote the files. Entries are never removed, so
     * they last for the life of the instance.
     */
    private LinkedHashMap<String, Boolean> file_names = new LinkedHashMap<String, Boolean>();
    /**
     * Runs the create and drop scripts for the capture objects; failures are read back from its
     * context properties, not thrown.
     */
    private ScriptExecutor m_executor = null;

    /**
     * Template for a single changeSet, filled in by getChangeLog. The source goes inside CDATA, so
     * DDL or XML text can be embedded without escaping. %SOURCE_TYPE% is set only for COMMENT
     * entries and blanked for all others.
     */
    private String rawChangeLogString = 
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
        "<databaseChangeLog \n" + 
        "	xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\" \n" + 
        "	xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \n" + 
        "	xmlns:n0=\"http://www.oracle.com/xml/ns/dbchangelog-ext\" \n" + 
        "	xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog \n" + 
        "	http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-3.6.xsd\">\n" + 
        "	<changeSet id=\"%ID%\" author=\"%AUTHOR%\">\n" + 
        "		<n0:%CHANGE_TYPE% objectName=\"%OBJECT_NAME%\" objectType=\"%OBJECT_TYPE%\" ownerName=\"%OWNER_NAME%\" %SOURCE_TYPE% replaceIfExists=\"true\">\n" + 
        "			<n0:source><![CDATA[%SOURCE%]]></n0:source>\n" + 
        "		</n0:%CHANGE_TYPE%>\n" + 
        "	</changeSet>\n" + 
        "</databaseChangeLog>\n";

    /**
     * Written unchanged by writeMasterLog.
     */
    private String masterXmlString =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n" + 
        "<databaseChangeLog\n" + 
        "  xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\"\n" + 
        "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" + 
        "  xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog\n" + 
        "                      http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-3.1.xsd\">\n" + 
        "  <include file=\"{filename.xml}\"/> \n" + 
        "</databaseChangeLog> \n";

    /**
     * Object type to rank, passed to the capture load procedure. Because the map is a
     * LinkedHashMap, loadCaptureTable visits the types in exactly this insertion order.
     */
    public static LinkedHashMap<String,Integer> ordered_types = new LinkedHashMap<String,Integer>()
    {
        {
            put("TYPE_SPEC", 1);
            put("TYPE_BODY", 2);
            put("SEQUENCE", 3);
            put("CLUSTER", 4);
            put("TABLE", 5);
            put("MATERIALIZED_VIEW_LOG", 6);
            put("MATERIALIZED_VIEW", 7);
            put("VIEW", 8);
            put("REF_CONSTRAINT", 10);
            put("DIMENSION", 11);
            put("FUNCTION", 12);
            put("PROCEDURE", 13);
            put("PACKAGE_SPEC", 14);
            put("DB_LINK", 15);
            put("SYNONYM", 16);
            put("INDEX", 17);
            put("TRIGGER", 18);
            put("PACKAGE_BODY", 19);
            put("PUBLIC_SYNONYM", 20);
            put("OBJECT_GRANT", 21);
        }
    };

    /**
     * Types whose captured metadata is already DDL text: processCaptureTable uses it as is,
     * skipping the SXML conversion. The value is the extension change element that getChangeLog
     * writes for the type.
     */
    private static final HashMap<String, String> ddlChangeTypes = new HashMap<String,String>() {
        private static final long serialVersionUID = 1L;
        {
            put("CONSTRAINT",           "createOracleConstraint");
            put("REF_CONSTRAINT",       "createOracleRefConstraint");
            put("DIMENSION",            "createOracleDimension");
            put("FUNCTION",             "createOracleFunction");
            put("PROCEDURE",            "createOracleProcedure");
            put("PACKAGE_SPEC",         "createOraclePackageSpec");
            put("PACKAGE_BODY",         "createOraclePackageBody");
            put("TYPE_SPEC",            "createOracleTypeSpec");
            put("TYPE_BODY",            "createOracleTypeBody");
            put("PUBLIC_SYNONYM",       "createOraclePublicSynonym");
            put("SYNONYM",              "createOracleSynonym");
            put("OBJECT_GRANT",         "createOracleGrant");
        }
    };

    /**
     * Types handled as SXML. isSxmlType matches constant names exactly, so callers must uppercase
     * first. Types such as TYPE_SPEC or PACKAGE_BODY are not listed here and therefore take the
     * DDL path.
     */
    enum SXML_OBJECT_TYPES {
        AQ_QUEUE, AQ_QUEUE_TABLE, AQ_TRANSFORM, ASSOCIATION, AUDIT, AUDIT_OBJ,
        CLUSTER, CONTEXT, DB_LINK, DEFAULT_ROLE, FGA_POLICY, INDEX, JOB,
        LIBRARY, MATERIALIZED_VIEW, MATERIALIZED_VIEW_LOG, OPERATOR, PROFILE,
        PROXY, REFRESH_GROUP, RESOURCE_COST, RLS_CONTEXT, RLS_GROUP,
        RLS_POLICY, RMGR_CONSUMER_GROUP, RMGR_INTITIAL_CONSUMER_GROUP,
        RMGR_PLAN, RMGR_PLAN_DIRECTIVE, ROLE, ROLLBACK_SEGMENT,
        SEQUENCE, TABLE, TABLESPACE, TRIGGER, TRUSTED_DB_LINK,
        TYPE, USER, VIEW, XMLSCHEMA, XS_USER, XS_ROLE, XS_ROLESET,
        XS_ROLE_GRANT, XS_SECURITY_CLASS, XS_DATA_SECURITY, XS_ACL,
        XS_ACL_PARAM, XS_NAMESPACE
    }

    static QueryXMLSupport s_xml = null;

    /**
     * Loads the named-query catalog once and caches it statically; synchronization keeps
     * concurrent first calls from loading it twice. Every database step below looks up its SQL in
     * this catalog by name.
     */
    protected synchronized static QueryXMLSupport getXMLQueries()
    {
        if (s_xml == null)
        {
            s_xml = QueryXMLSupport.getQueryXMLSupport(new MetaResource(liquibaseCommand.class.getClassLoader(), "oracle/dbtools/raptor/scriptrunner/commands/liquibase/cmQueries.xml" ));
        }
        return s_xml;
    }

    public Generator(Connection _conn, ScriptRunnerContext _ctx)
    {
        conn = _conn;
        ctx = _ctx;
        // The executor is bound to the same connection, so the capture scripts run in the session
        // that later queries the capture table.
        m_executor = new ScriptExecutor(conn);
    }

    /**
     * valueOf throws for an unknown name (IllegalArgumentException) and for null
     * (NullPointerException); both are caught and give false. For example, "TABLE" gives true but
     * "table" gives false.
     */
    private boolean isSxmlType(String name)
    {
        try {
            SXML_OBJECT_TYPES.valueOf(name);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Serializes the DOM through an identity transformer with default output settings.
     */
    private String getStringFromDocument(Document doc) throws TransformerException
    {
        DOMSource domSource = new DOMSource(doc);
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.transform(domSource, result);
        return writer.toString();
    }

    /**
     * Converts SXML to DDL in the database: the SXML is bound as a CLOB (parameter 1) and the type
     * as parameter 2, and the CLOBs of all result rows are concatenated. On a SQL or IO error it
     * writes a message and returns null, which processCaptureTable passes straight on to
     * SqlRecognizer. The statement and the temporary CLOB are released in every case.
     */
    private String getDdlFromSXML(String sourceSxml, String oType)
    {
        StringBuilder sb = new StringBuilder();
        Clob myClob = null;
        PreparedStatement stmt = null;
        try {
            String sxmltoDdlQuery = getXMLQueries().getQuery("sxmltoDdlQuery", conn).getSql();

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
        }
        catch (SQLException e) {
            ctx.write("getDdlFromSXML");
            ctx.write(MessageFormat.format(Messages.getString("LB_SQL_ERROR"), e.getMessage()));
            return null;
        }
        catch (IOException e) {
            ctx.write(MessageFormat.format(Messages.getString("LB_IO_ERROR"), e.getMessage()));
            return null;
        }
        finally {
            JdbcUtils.release(stmt, myClob);
        }
    }

    private void writeChangeLog(String fileName, String type, String name, String meta) throws IOException
    {
        // The path is resolved against the script context's current directory. try-with-resources
        // closes the file even when the write fails.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(ctx.prependCD(FileUtils.decodeIfFile(fileName))))) {
            writer.write(getChangeLog(type,name,meta));
        }
    }

    // ********************************************************************************************************** //
    // ****** DATABASE INTERFACE ROUTINES
    // ********************************************************************************************************** //
    private void createCapturePackage() throws CustomSqlException
    {
        // Runs the named create script through the executor. Any error is detected from the
        // executor context's "sqldev.error" flag and rethrown as CustomSqlException carrying the
        // last error message. The other three capture create and drop routines follow the same
        // pattern.
        String createCapturePackage = getXMLQueries().getQuery("createCapturePackage", conn).getSql();

        m_executor.setStmt(createCapturePackage);
        // Script output goes to a null stream, so feedback from the DDL never reaches the user's
        // console.
        m_executor.setOut(new BufferedOutputStream(new NullOutputStream()));
        m_executor.run();
        ScriptRunnerContext scriptRunnerContext = m_executor.getScriptRunnerContext();
        Boolean hasErrors = (Boolean) scriptRunnerContext.getProperties().get("sqldev.error");
        String error = (String) scriptRunnerContext.getProperties().get("sqldev.last.err.message.forsqlcode");
        if (hasErrors) {
            throw new CustomSqlException(error);
        }
    }

    private void dropCapturePackage() throws CustomSqlException
    {
        String dropCapturePackage = getXMLQueries().getQuery("dropCapturePackage", conn).getSql();

        m_executor.setStmt(dropCapturePackage);
        m_executor.setOut(new BufferedOutputStream(new NullOutputStream()));
        m_executor.run();
        ScriptRunnerContext scriptRunnerContext = m_executor.getScriptRunnerContext();
        Boolean hasErrors = (Boolean) scriptRunnerContext.getProperties().get("sqldev.error");
        String error = (String) scriptRunnerContext.getProperties().get("sqldev.last.err.message.forsqlcode");
        if (hasErrors) {
            throw new CustomSqlException(error);
        }
    }

    private void dropCaptureTable() throws CustomSqlException
    {
        String dropCaptureTable = getXMLQueries().getQuery("dropCaptureTable", conn).getSql();

        m_executor.setStmt(dropCaptureTable);
        m_executor.setOut(new BufferedOutputStream(new NullOutputStream()));
        m_executor.run();
        ScriptRunnerContext scriptRunnerContext = m_executor.getScriptRunnerContext();
        Boolean hasErrors = (Boolean) scriptRunnerContext.getProperties().get("sqldev.error");
        String error = (String) scriptRunnerContext.getProperties().get("sqldev.last.err.message.forsqlcode");
        if (hasErrors) {
            throw new CustomSqlException(error);
        }
    }

    private void createCaptureTable() throws CustomSqlException
    {
        String createCaptureTable = getXMLQueries().getQuery("createCaptureTable", conn).getSql();

        m_executor.setStmt(createCaptureTable);
        m_executor.setOut(new BufferedOutputStream(new NullOutputStream()));
        m_executor.run();
        ScriptRunnerContext scriptRunnerContext = m_executor.getScriptRunnerContext();
        Boolean hasErrors = (Boolean) scriptRunnerContext.getProperties().get("sqldev.error");
        String error = (String) scriptRunnerContext.getProperties().get("sqldev.last.err.message.forsqlcode");
        if (hasErrors) {
            throw new CustomSqlException(error);
        }
    }

    /**
     * Calls the capture load procedure once per type, binding the type name and its rank. One
     * callable statement is reused for every type. A failure for one type is reported and the loop
     * moves on to the next type, so a partial capture is still processed. When log is set, each
     * type gets a timing split.
     */
    private void loadCaptureTable(Boolean log, boolean pubSyns, boolean grants) throws SQLException
    {
        StopWatch stopWatch = new StopWatch();
        String callLoadCapture = getXMLQueries().getQuery("callLoadCapture", conn).getSql();
        CallableStatement statement = conn.prepareCall(callLoadCapture);
        for ( Map.Entry<String, Integer> entry : ordered_types.entrySet() ) {
            String key = entry.getKey();
            // Example: with pubSyns false and grants true, PUBLIC_SYNONYM is skipped and
            // OBJECT_GRANT is loaded. SYSTEM_GRANT and ROLE_GRANT are tested here, but only keys
            // present in ordered_types ever reach this point.
            if ((key.equals("PUBLIC_SYNONYM") && !pubSyns) ||
                ((key.equals("OBJECT_GRANT") || key.equals("SYSTEM_GRANT") || key.equals("ROLE_GRANT")) && !grants)) {
                continue;
            }
            Integer rank = entry.getValue();
            try {
                statement.setString(1, key);
                statement.setInt(2, rank);
                statement.execute();
                if (log) {
                    stopWatch.split("Type - " + key);
                }
            }
            catch(SQLException e)
            {
                ctx.write("type -" + key + " failed");
                ctx.write(StringUtils.exceptionToString(e));
            }
        }
        if (statement != null) {
            statement.close();
        }
        if (log) {
            stopWatch.end("Method loadCaptureTable");
        }
    }

    /**
     * Writes one row's parse results back: name, comma-joined dependencies, dependency count, file
     * name, then sequence and type as parameters 5 and 6, in the order the named query expects.
     * Each row is committed on its own. On failure the row is rolled back and the method returns
     * quietly; an error during rollback is ignored.
     */
    private void updateCaptureTable(String name, String depList, int depCount, String fileName, int seq, String type) throws SQLException
    {
        String updateCaptureTable = getXMLQueries().getQuery("updateCaptureTable", conn).getSql();
        PreparedStatement update = null;

        try {
            update = conn.prepareStatement(updateCaptureTable);

            update.setString(1, name); 
            update.setString(2, depList);
            update.setInt(3, depCount);
            update.setString(4, fileName);
            update.setInt(5, seq);
            update.setString(6, type);
            update.executeUpdate();
            conn.commit();
        }
        catch (SQLException e )
        {
            try {
                conn.rollback();
            } catch(SQLException excep) {
            }
            return;
        } 
        finally
        {
            if (update != null) {
                update.close();
            }
        }
    }

    /**
     * Invokes the sort procedure once. doSchemaExport calls it after processCaptureTable, so every
     * row's name, dependency list and file name are already stored. Errors are reported, not
     * thrown.
     */
    private void sortCaptureTable(boolean log) throws SQLException
    {
        StopWatch stopWatch = new StopWatch();
        String query = getXMLQueries().getQuery("callSortCapture", conn).getSql();
        CallableStatement statement = conn.prepareCall(query);
        try {
            statement.execute();
        }
        catch(SQLException e)
        {
            ctx.write(StringUtils.exceptionToString(e));
        }
        if (statement != null) {
            statement.close();
        }
        if (log) {
            stopWatch.end("Method sortCaptureTable");
        }
    }

    /**
     * Reads each captured row (type, metadata CLOB, sequence) and produces its DDL text. The DDL
     * is parsed for a name and dependencies, a changelog file is written, and the results are
     * stored back through updateCaptureTable. An IO error or a parser failure breaks out of the
     * loop, leaving the remaining rows unprocessed.
     */
    private void processCaptureTable(boolean log) throws SQLException
    {
        // Fetch and parse sxml out of the database and create change log entries
        StopWatch stopWatch = new StopWatch();
        String queryCaptureTable = getXMLQueries().getQuery("queryCaptureTable", conn).getSql();
        PreparedStatement pstatement = conn.prepareStatement(queryCaptureTable);
        ResultSet rs = pstatement.executeQuery();
        int counter = 0;
        int badFile = 0;
        while (rs.next())
        {
            List<String> names = null;
            List<String> deps = null;
            String sql = null;
            String name = null;
            String depList = null;
            String fileName = null;
            String type = rs.getString(1);
            Clob meta = rs.getClob(2);
            int seq = rs.getInt(3);
            String clobData;

            try {
                clobData = StringUtils.trim(StringUtils.clobToString(meta));
            }
            catch (IOException e1) {
                ctx.write(MessageFormat.format(Messages.getString("LB_IO_ERROR"), e1.getMessage()));
                break;
            }

            // DDL-typed rows are used as they are; every other type is treated as SXML and
            // converted in the database.
            if (ddlChangeTypes.containsKey(type)) {
                sql = clobData;
            } else {
                String cleanUp;
                // Trigger SXML is first stripped of empty elements by cleanNullTags before the
                // conversion query sees it.
                if (type.equals("TRIGGER")) {
                    cleanUp = cleanNullTags(clobData);
                } else {
                    cleanUp = clobData;
                }
                sql = getDdlFromSXML(cleanUp, type);
            }

            SqlRecognizer recognizer = null;
            try {
                // The recognizer reads the DDL to find the object names it declares and the types
                // it references; only the first name is used.
                recognizer = new SqlRecognizer(sql);
            } catch (Exception e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
                break;
            }

            names = recognizer.getObjectNames();
            deps = recognizer.getReferencedTypes();

            if ( names != null && names.size() > 0 ) {
                // Double quotes are removed, so "\"EMP\"" becomes EMP.
                name = names.get(0).replaceAll("\"","");
            }
            if ( deps != null && deps.size() > 0 ) {
                // Example: dependencies ["\"dept\"", "loc"] become "dept,loc" and then "DEPT,LOC".
                depList = String.join(",",deps);
                depList = depList.replaceAll("\"","").toUpperCase();
            }

            if (name != null) {
                // Example: name EMP with type TABLE gives emp_table.xml. A duplicate name and type
                // overwrites the same file and map entry.
                fileName = (name + "_" + type + ".xml").toLowerCase();
                file_names.put(fileName, true);
            } else {
                // Unnamed constraints and grants are expected, so they get numbered files
                // (ref_constraint0.xml, object_grant1.xml, ...). The counter is shared across
                // these types.
                if (type.equals("REF_CONSTRAINT") || type.equals("ROLE_GRANT") || type.equals("OBJECT_GRANT") ||type.equals("SYSTEM_GRANT")) {
                    fileName = (type + counter++ + ".xml").toLowerCase();
                    file_names.put(fileName, true);
                } else {
                    // Any other unnamed object gets a "_bad_" file marked false; doSchemaExport
                    // lists these and leaves them out of the controller.
                    fileName = (type + "_BAD_" + badFile++ + ".xml").toLowerCase();
                    file_names.put(fileName, false);
                }
            }
            try {
                // The changelog stores the original captured text (DDL or SXML), not the converted
                // DDL; getChangeLog chooses the change element from the type.
                writeChangeLog(fileName, type, name, clobData);
            }
            catch (IOException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_IO_ERROR"), e.getMessage()));
                break;
            }
            // Only tables and views get a separate name_comments.xml file. Any failure here is
            // swallowed so that the main object's export still counts. When the comment lookup
            // succeeds, fileName now names the comments file, and that is what updateCaptureTable
            // records.
            if (name != null && (type.equalsIgnoreCase("TABLE") || type.equalsIgnoreCase("VIEW"))) {
                try
                {
                    String comments = getComments(name);                                   // Don't fail
                    fileName = (name + "_comments.xml").toLowerCase();
                    writeChangeLog(fileName, "COMMENT", name, comments);
                    file_names.put(fileName, true);
                } catch(Exception e) {}
            }
            updateCaptureTable(name, depList, deps.size(), fileName, seq, type);
        }
        // Closing the statement also closes its result set.
        pstatement.close();
        if (log) {
            stopWatch.end("Method parseCaptureTableRecords");
        }
    }

    /**
     * Runs the setup query on its own statement, then the comments query bound to the object name.
     * It concatenates every returned CLOB and returns an empty string when there are no rows.
     * Exceptions propagate to the caller, and the second statement is always released.
     */
    public String getComments(String oName) throws Exception
    {
        String querycomments = getXMLQueries().getQuery("querycomments", conn).getSql();
        String ddlSetup = getXMLQueries().getQuery("ddlSetup", conn).getSql();

        StringBuilder sb = new StringBuilder();
        PreparedStatement stmt = null;

        try
        {
            stmt = conn.prepareStatement(ddlSetup);
            stmt.executeQuery();
            stmt.close();

            stmt = conn.prepareStatement(querycomments);
            stmt.setString(1, oName);

            ResultSet rs = stmt.executeQuery();
            while (rs.next())
            {
                Clob clob = rs.getClob(1);
                sb.append(StringUtils.clobToString(clob));
            }
            return sb.toString();
        }
        finally
        {
            JdbcUtils.release(stmt);
        }
    }

    /**
     * Top-level export. The sequence is: drop any leftover table, create the table and then the
     * package, load, process, sort, list unparsed files, write the controller, then drop the
     * package and table. Flags are echoed first. report turns on timing output.
     */
    public void doSchemaExport(boolean report, boolean pubSyns, boolean grants)
    {
        ctx.write("\n" + Messages.getString("LB_FLAGS"));
        ctx.write(Messages.getString("LB_GRANTS") + "\t\t" + grants + "\n");
        ctx.write(Messages.getString("LB_SYNS") + "\t\t" + pubSyns + "\n");

        try {
            // A table left over from an earlier run would make creation fail, so it is dropped
            // first. Failure here, including when no table exists, is ignored.
            dropCaptureTable();
        } catch (CustomSqlException e) {}            // Ignore failures

        try {
            try {
                createCaptureTable();
            }
            catch (CustomSqlException e1) 
            {
                ctx.write("createCaptureTable()");
                ctx.write(MessageFormat.format(Messages.getString("LB_SQL_ERROR"), e1.getMessage()));
                // Nothing has been created yet, so the method returns without the cleanup at the
                // end.
                return;
            }
            
            try {
                createCapturePackage();
            } 
            catch (CustomSqlException e1) 
            {
                ctx.write("createCapturePackage()");
                ctx.write(MessageFormat.format(Messages.getString("LB_SQL_ERROR"), e1.getMessage()));
                // The capture table was made, so it is dropped before returning.
                try {
                    dropCaptureTable();
                } catch (CustomSqlException e2) {}
                return;
            }
            
            // Order matters: processing needs loaded rows, and sorting needs the names and
            // dependencies that processing writes back.
            loadCaptureTable(report, pubSyns, grants);
            processCaptureTable(report);
            sortCaptureTable(report);

            // Started after the three capture steps, so this timing covers only the report and the
            // controller file.
            StopWatch stopWatch = new StopWatch();
            // Lists the files whose object name could not be recognized, that is, the false
            // entries.
            if (file_names.containsValue(false))
            {
                ctx.write("\n" + Messages.getString("LB_NO_PARSE"));
                for (Map.Entry<String, Boolean> entry : file_names.entrySet())
                {
                    String key = entry.getKey();
                    Boolean state = entry.getValue(); 
                    if (!state)
                    {
                        ctx.write(key + "\n");
                    }
                }
            }

            // Header of the controller changelog; each usable file is then added as an include, in
            // the order it was written.
            String header =
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n" + 
                "<databaseChangeLog\n" + 
                "  xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\"\n" + 
                "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" + 
                "  xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog\n" + 
                "                      http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-3.1.xsd\">\n"; 
            String end = "</databaseChangeLog> \n";

            try {
                // The controller name comes from the command's constant plus ".xml" and is
                // resolved against the current directory.
                String fileName = liquibaseCommand.CONTROLLER_STRING + ".xml";
                BufferedWriter writer = new BufferedWriter(new FileWriter(ctx.prependCD(fileName)));
                writer.write(header);
                for (Map.Entry<String, Boolean> entry : file_names.entrySet())
                {
                    String include = "  <include file=\"%FILE%\"/> \n";
                    String key = entry.getKey();
                    Boolean state = entry.getValue();
                    if (state) {
                        include = StringUtils.replaceVal("%FILE%", key, include);
                        writer.write(include);
                    }
                }
                writer.write(end);
                writer.close();
            }
            catch (IOException e)
            {
                ctx.write(MessageFormat.format(Messages.getString("LB_IO_ERROR"), e.getMessage()));
            }
            if (report) {
                stopWatch.end("Method createExportChangeLogs");
            }
        }
        catch (SQLException e)
        {
            ctx.write("createExportChangeLogs");
            ctx.write(MessageFormat.format(Messages.getString("LB_SQL_ERROR"), e.getMessage()));
        }

        try {
            // The package and the table are dropped on both the success and the SQL-error paths; a
            // failed drop is reported but does not stop the next one.
            dropCapturePackage();
        } 
        catch (CustomSqlException e) 
        {
            ctx.write("dropCapturePackage");
            ctx.write(MessageFormat.format(Messages.getString("LB_SQL_ERROR"), e.getMessage()));
        }

        try {
            dropCaptureTable();
        } 
        catch (CustomSqlException e) 
        {
            ctx.write("dropCaptureTable");
            ctx.write(MessageFormat.format(Messages.getString("LB_SQL_ERROR"), e.getMessage()));
        }
    }

    /**
     * Applies an identity-style XSLT that copies attributes and only those nodes whose normalized
     * string value is non-empty. Empty or whitespace-only elements are therefore dropped,
     * recursively, even if they carry attributes. Example: <A><B/><C>x</C></A> becomes
     * <A><C>x</C></A>. Output is indented with no XML declaration, and any exception gives null.
     */
    private String cleanNullTags(String xml)
    {
        try {
            TransformerFactory tFactory = TransformerFactory.newInstance();

            Transformer transformer = tFactory.newTransformer(
                    new StreamSource(new StringReader("<xsl:stylesheet version=\"1.0\"\r\n" + 
                            " xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\r\n" + 
                            " <xsl:output omit-xml-declaration=\"yes\" indent=\"yes\"/>\r\n" + 
                            " <xsl:strip-space elements=\"*\"/>\r\n" + 
                            "\r\n" + 
                            " <xsl:template match=\"node()|@*\">\r\n" + 
                            "     <xsl:copy>\r\n" + 
                            "             <xsl:apply-templates \r\n" + 
                            "                  select=\"node()[boolean(normalize-space())]\r\n" + 
                            "                         |@*\"/>\r\n" + 
                            "     </xsl:copy>\r\n" + 
                            " </xsl:template>\r\n" + 
                            "\r\n" + 
                            "</xsl:stylesheet>")));

            Writer outputWriter = new StringWriter();
            Result  outputResult = new StreamResult(outputWriter);

            transformer.transform(new StreamSource(new StringReader(xml)), outputResult);
            return outputWriter.toString();
        } catch(Exception e) {
        }
        return null;
    }

    /**
     * Fetches one object's metadata: SXML types use the SXML query, all others the DDL query, both
     * bound with the type and then the name. If several rows return, the last one wins; with no
     * rows, result stays null.
     */
    public String getObjectFromDb(String oType, String oName) throws Exception
    {
        String objectType = oType.toUpperCase();
        PreparedStatement pstatement = null;
        ResultSet rs = null;
        String result = null;

        try
        {
            if (isSxmlType(objectType))
            {
                String querysxml = getXMLQueries().getQuery("querysxml", conn).getSql();
                pstatement = conn.prepareStatement(querysxml);
            }
            else
            {
                String queryddl = getXMLQueries().getQuery("queryddl", conn).getSql();
                pstatement = conn.prepareStatement(queryddl);
            }

            pstatement.setString(1, objectType);
            pstatement.setString(2, oName);

            rs = pstatement.executeQuery();
            while (rs.next())
            {
                result = rs.getString(1);
            }

            // SXML is parsed and re-serialized through getStringFromDocument so that it comes back
            // as a normalized XML document string.
            if (isSxmlType(objectType))
            {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Metadata XML needs no DOCTYPE; refusing it blocks external entities
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(result));
                Document doc = db.parse(is);
                return getStringFromDocument(doc);
            }
            else
            {
                // Example: "  CREATE OR REPLACE EDITIONABLE PROCEDURE P" becomes "PROCEDURE P"
                // after both removals and the left trim.
                result = StringUtils.replaceVal("CREATE OR REPLACE ", "", result);
                result = StringUtils.replaceVal("EDITIONABLE ", "", result);
                return StringUtils.ltrim(result) ;
            }
        }
        finally
        {
            if (pstatement != null) { pstatement.close(); }
        }
    }

    /**
     * Writes the master template as is to the lowercased name, under the current directory.
     */
    public void writeMasterLog(String name) throws IOException
    {
        BufferedWriter writer = new BufferedWriter(new FileWriter(ctx.prependCD(name.toLowerCase())));
        writer.write(masterXmlString);
        writer.close();
    }

    /**
     * Single-object entry point. Note that its argument order (type, name, file) differs from the
     * private overload (file, type, name, text). A null or empty lookup result reports "no object"
     * and writes nothing; a lookup exception is reported and then rethrown.
     */
    public void writeChangeLog(String oType, String oName, String fileName) throws Exception
    {
        String ddlXml = null;

        try {
            ddlXml = getObjectFromDb(oType, oName);
            if (ddlXml == null || ddlXml.length() ==0) {
                ctx.write(Messages.getString("LB_NO_OBJECT"));
                return;
            }
        } catch(Exception e) {
            ctx.write(Messages.getString("LB_NO_OBJECT"));
            throw e;
        }

        writeChangeLog(fileName, oType, oName, ddlXml);
    }

    /**
     * Fills the changeSet template. The owner is the connection's current schema, and a failure to
     * read it returns null. Each call draws a fresh random UUID as the changeSet id, so
     * regenerating the same object gives a new id. Example: "TABLE" gives createSxmlObject,
     * "procedure" gives createOracleProcedure, and "COMMENT" gives runOracleScript with sourceType
     * STRING.
     */
    public String getChangeLog(String oType, String oName, String ddlXml)
    {
        String schema = "";
        try {
            schema = conn.getSchema();
        }
        catch (SQLException e)
        {
            ctx.write("getChangeLog");
            ctx.write(MessageFormat.format(Messages.getString("LB_SQL_ERROR"), e.getMessage()));
            return null;
        }

        String change = StringUtils.replaceVal("%ID%", UUID.randomUUID().toString(), rawChangeLogString);

        if (change != null)
        {
            change = StringUtils.replaceVal("%AUTHOR%", "Generated", change);
            if (oName != null) {
                change = StringUtils.replaceVal("%OBJECT_NAME%", oName.replaceAll("\"",""), change);
            } else {
                // Unnamed objects such as numbered grants get an empty objectName attribute.
                change = StringUtils.replaceVal("%OBJECT_NAME%", "", change);
            }
            if (oType != null) {
                change = StringUtils.replaceVal("%OBJECT_TYPE%", oType, change);
            }
            if (schema != null) {
                change = StringUtils.replaceVal("%OWNER_NAME%", schema, change);
            }
            change = StringUtils.replaceVal("%SOURCE%", ddlXml, change);
            if (isSxmlType(oType.toUpperCase())) {
                change = StringUtils.replaceVal("%CHANGE_TYPE%", "createSxmlObject", change);
            } else {
                if (oType.equalsIgnoreCase("COMMENT")) {
                    change = StringUtils.replaceVal("%CHANGE_TYPE%", "runOracleScript", change);
                    change = StringUtils.replaceVal("%SOURCE_TYPE%", "sourceType=\"STRING\"", change);
                } else {
                    change = StringUtils.replaceVal("%CHANGE_TYPE%", ddlChangeTypes.get(oType.toUpperCase()), change);
                }
            }
            // Clears the source-type placeholder for every change type other than COMMENT, which
            // has already filled it.
            change = StringUtils.replaceVal("%SOURCE_TYPE%", "", change);
        }
        return change;
    }
}
