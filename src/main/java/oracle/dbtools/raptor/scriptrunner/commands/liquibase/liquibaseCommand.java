/*
 * Implements the "lb"/"liquibase" script command: handleEvent splits the typed line on spaces,
 * checks the first two tokens, and either writes help text or runs the chosen subcommand against
 * the session's JDBC connection. genobject, genschema and gencontrolfile hand the connection and
 * context to Generator. The changelog subcommands wrap the connection in a Liquibase Database and
 * build a Liquibase object whose changelog path and file-system resource root both go through
 * ctx.prependCD. diff opens a second Oracle thin connection as the comparison target and writes
 * its result to a file through writeFile and the toString or toChangeLog helper. Failures are
 * caught and written to the context as messages, and every path past the prefix check returns
 * true.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.database.jvm.JdbcConnection;
import liquibase.diff.DiffResult;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.DiffToChangeLog;
import liquibase.diff.output.report.DiffToReport;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.ext.ora.generator.Generator;
import liquibase.ext.ora.utils.StringUtils;
import liquibase.lockservice.DatabaseChangeLogLock;
import liquibase.resource.FileSystemResourceAccessor;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.util.Service;

/**
 * Registered both as a script command listener and as an SQLCLService; getCommandListener hands
 * this same class back to the service side.
 */
public class liquibaseCommand extends CommandListener implements IHelp, SQLCLService
{
  /**
   * Base name of the control file that gencontrolfile writes, giving "controller.xml" once the
   * extension is added.
   */
  public static final String CONTROLLER_STRING = "controller";
  /**
   * Keyword this listener reports for itself; matching in handleEvent does not use this value but
   * checks the "lb" and "liquibase" prefixes directly.
   */
  public String getCommand()
  {
      return "LIQUIBASE";
  }
  
  public String getHelp() {
     
      return Messages.getString("LB_HELP_OVERVIEW");
  }
  
  /**
   * Returns false, so the command is reported as not being a SQL*Plus command.
   */
  public boolean isSqlPlus()
  {
      return false;
  }
  
  /**
   * No per-statement setup or teardown is needed, so both event hooks are empty.
   */
  public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {}
  public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {}

  /**
   * Returns false only when the text does not start with either prefix, which leaves the statement
   * to other listeners; otherwise it consumes the statement and returns true even when it only
   * prints help or an error.
   */
  public boolean handleEvent(final Connection conn, final ScriptRunnerContext ctx, ISQLCommand cmd)
  {
	  // The prefix test runs on lowered text with whitespace removed, so "LB update" and
	  // "Liquibase update" both pass; a word such as "lbx" also passes here and is then turned
	  // away by the matches test below.
	  if (!cmd.getLoweredTrimmedNoWhitespaceSQL().startsWith("lb") &&
          !cmd.getLoweredTrimmedNoWhitespaceSQL().startsWith("liquibase"))
	  {
		  return false;
	  }
	  String lb_cmd = cmd.getSql().trim();
	  // Splitting on a single space means repeated spaces yield empty tokens and shift the
	  // positions; "lb  update x" gives ["lb", "", "update", "x"], and the empty second token
	  // fails the list check, so help is printed.
	  String[] cmdParts = lb_cmd.split(" ");
	  int len = cmdParts.length;
	  // The accepted subcommands, filled by an instance initializer. contains is case-sensitive,
	  // so a subcommand must be typed in lower case to get past the check, even though the
	  // branches below compare with equalsIgnoreCase.
	  List<String> commands = new ArrayList<String>(){{
		        add("genobject");add("genschema");add("gencontrolfile");add("update");add("updatesql");
		        add("rollback");add("diff");add("status");add("validate");add("changelogsync");
		        add("listlocks");add("releaselocks");add("clearchecksums");add("help");
		    }};
	  // When the first token fails both matches tests, help is written and control drops to the
	  // final return true.
	  if (!matches("lb",cmdParts[0]) && !matches("liquibase", cmdParts[0]))
	  {
        ctx.write(getHelp());
	  } else
	  {
	    // A bare "lb" with no subcommand only prints the overview help.
	    if (len < 2)
	    {
	      ctx.write(getHelp());
	      return true;
	    }
	    if(! commands.contains(cmdParts[1]))
	    {
	      ctx.write(getHelp());
	      return true;
	    }
		try {
			// The connection is checked before any subcommand runs, including help, so help also
			// needs a live session. isValid waits up to 10 seconds, and a SQLException from the
			// check is reported the same way as an invalid connection.
			if(conn == null || !conn.isValid(10)) {
		     	ctx.write(Messages.getString("LB_NO_CONNECTION"));
		        return true;	
			}
		} catch (SQLException e) {
	     	ctx.write(Messages.getString("LB_NO_CONNECTION"));
	        return true;
		}

	    if (cmdParts[1].equalsIgnoreCase("help"))
	    {
		    // With no topic the overview is printed; an unrecognized topic falls through every
		    // test and writes nothing, but still returns true.
		    if (len <= 2)
		    {
		      ctx.write(getHelp());
		    } else
		    if (cmdParts[2].equalsIgnoreCase("genobject"))
		    {
		      ctx.write(Messages.getString("LB_HELP_GENOBJECT"));
		    } else
		    if (cmdParts[2].equalsIgnoreCase("genschema"))
		    {
		      ctx.write(Messages.getString("LB_HELP_GENSCHEMA"));
		    } else
		    if (cmdParts[2].equalsIgnoreCase("gencontrolfile"))
		    {
		      ctx.write(Messages.getString("LB_HELP_GENCONTROLFILE"));
		    } else
		    if (cmdParts[2].equalsIgnoreCase("update"))
		    {
		      ctx.write(Messages.getString("LB_HELP_UPDATE"));
		    } else
		    if (cmdParts[2].equalsIgnoreCase("updatesql"))
		    {
		      ctx.write(Messages.getString("LB_HELP_UPDATESQL"));
		    } else
		    if (cmdParts[2].equalsIgnoreCase("rollback"))
		    {
		      ctx.write(Messages.getString("LB_HELP_ROLLBACK"));
		    } else
		    if (cmdParts[2].equalsIgnoreCase("diff"))
		    {
		      ctx.write(Messages.getString("LB_HELP_DIFF"));
		    } else
		    if (cmdParts[2].equalsIgnoreCase("status"))
		    {
		    	ctx.write(Messages.getString("LB_HELP_STATUS"));
		    } else
		    if (cmdParts[2].equalsIgnoreCase("validate"))
		    {
		    	ctx.write(Messages.getString("LB_HELP_VALIDATE"));
		    } else
		    if (cmdParts[2].equalsIgnoreCase("changelogsync"))
		    {
		    	ctx.write(Messages.getString("LB_HELP_CHANGELOGSYNC"));
		    } else
		    if (cmdParts[2].equalsIgnoreCase("listlocks"))
		    {
		    	ctx.write(Messages.getString("LB_HELP_LISTLOCKS"));
		    } else
		    if (cmdParts[2].equalsIgnoreCase("releaselocks"))
		    {
		    	ctx.write(Messages.getString("LB_HELP_RELEASELOCKS"));
		    } else
		    if (cmdParts[2].equalsIgnoreCase("clearchecksums"))
		    {
		    	ctx.write(Messages.getString("LB_HELP_CLEARCHECKSUMS"));
		    }
		    return true;
		} else
		if (cmdParts[1].equalsIgnoreCase("genobject"))
		{
	          // genobject takes exactly two arguments, type then name; any other count prints its
	          // help and drops to the final return true.
	          if (len != 4)
	          {
	              ctx.write(Messages.getString("LB_HELP_GENOBJECT"));    	              
	          }
	          else {
	              String oName, oType;
                  // A name containing a double quote goes through Service.handleMixedCase; any
                  // other name is upper-cased to match the dictionary.
                  if (cmdParts[3].contains("\""))
                      oName = Service.handleMixedCase(cmdParts[3], true); 
                  else
                      oName = cmdParts[3].toUpperCase();
	              oType = cmdParts[2].toUpperCase();
	              
	              Generator gen = new Generator(conn, ctx);
	              // The file name is built from the converted name and type and then lowered; "lb
	              // genobject table emp" gives EMP and TABLE, and so "emp_table.xml".
	              String fileName = (oName + "_" + oType + ".xml").toLowerCase();
                  try {
                      gen.writeChangeLog(oType, oName, fileName);
                      ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), fileName));
                      return true;
                  } catch (IOException e) {
                      ctx.write(MessageFormat.format(Messages.getString("LB_FILE_NOT_CREATED"), fileName));
                      return true;
                  } catch (Exception e){
                      ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
                      return true;
                  }
	              
	            }
		} else
        if (cmdParts[1].equalsIgnoreCase("genschema"))
        {
            // Optional flags are positional: the first argument sets public synonyms, the second
            // grants, the third the report; Boolean.parseBoolean yields true only for "true" in
            // any case, so any other text counts as false.
            boolean report = true;
            boolean pubSyns = false;
            boolean grants = false;
            
            // "lb genschema true" gives pubSyns true, grants false and report true; with six or
            // more tokens none of these branches apply and all three keep their defaults.
            if(cmdParts.length == 3)
            {
                pubSyns = Boolean.parseBoolean(StringUtils.trim(cmdParts[2]));
            } else if(cmdParts.length == 4)
            {
                pubSyns = Boolean.parseBoolean(StringUtils.trim(cmdParts[2]));
                grants = Boolean.parseBoolean(StringUtils.trim(cmdParts[3]));
            } else if(cmdParts.length == 5)
            {
                pubSyns = Boolean.parseBoolean(StringUtils.trim(cmdParts[2]));
                grants = Boolean.parseBoolean(StringUtils.trim(cmdParts[3]));
                report = Boolean.parseBoolean(StringUtils.trim(cmdParts[4]));
            }
            
            Generator gen = new Generator(conn, ctx);
            gen.doSchemaExport(report, pubSyns, grants);
            return true;
        } else
        if (cmdParts[1].equalsIgnoreCase("gencontrolfile"))
        {
            Generator gen = new Generator(conn, ctx);
            // Unlike genobject, the control file name is resolved through ctx.prependCD before
            // writing, and that resolved name is what the message reports.
            String fileName = ctx.prependCD(CONTROLLER_STRING + ".xml");
            try {
                gen.writeMasterLog(fileName);                
                ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), fileName));
            } catch(IOException e){
                ctx.write(MessageFormat.format(Messages.getString("LB_FILE_NOT_CREATED"), fileName));
            }
            return true;
        } else
        if (cmdParts[1].equalsIgnoreCase("update"))
        {
            if(cmdParts.length < 3)
            {
                ctx.write(Messages.getString("LB_HELP_UPDATE"));
                return true;
            }
            try {
                // DatabaseFactory picks the Liquibase Database implementation matching the live
                // connection; the schema flag is applied only when that implementation is
                // OracleDatabaseV2.
                Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));
                if((cmdParts.length > 3) && (database instanceof OracleDatabaseV2))
                {
                    ((OracleDatabaseV2)database).includeSchema(Boolean.parseBoolean(StringUtils.trim(cmdParts[3])));
                }
                // The changelog path and the resource accessor root both go through ctx.prependCD,
                // so relative changelog paths and their includes are looked up from the same
                // directory.
                Liquibase liquibase = new Liquibase(ctx.prependCD(StringUtils.trim(cmdParts[2])), new FileSystemResourceAccessor(ctx.prependCD("")), database);
                // Empty Contexts and LabelExpression apply no context or label filtering when
                // choosing change sets.
                liquibase.update(new Contexts(), new LabelExpression());
                return true;
            } catch(DatabaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_DB_ERROR"), e.getMessage()));
            } catch(LiquibaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
            }
            return true;
        } else
        if(cmdParts[1].equalsIgnoreCase("updatesql"))
        {
            if(cmdParts.length < 3)
            {
                ctx.write(Messages.getString("LB_HELP_UPDATESQL"));
                return true;
            }
            try {
                // Collects the SQL generated for every change in every change set of the parsed
                // changelog; the loop does not consult which change sets the database already
                // records as run.
                StringBuilder sqlString = new StringBuilder();
                Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));
                if((cmdParts.length > 3) && (database instanceof OracleDatabaseV2))
                {
                    ((OracleDatabaseV2)database).includeSchema(Boolean.parseBoolean(cmdParts[3]));
                }
                Liquibase liquibase = new Liquibase(ctx.prependCD(StringUtils.trim(cmdParts[2])), new FileSystemResourceAccessor(ctx.prependCD("")), database);
                DatabaseChangeLog changeLog = liquibase.getDatabaseChangeLog();
                List < ChangeSet > changeSets = changeLog.getChangeSets();
                
                for (ChangeSet changeSet : changeSets) {
                    List<Change> changes = changeSet.getChanges();
                    
                    for (Change change : changes) {
                        SqlStatement[] generateStatements = change.generateStatements(database);
                        
                        for (SqlStatement sqlStatement : generateStatements) {
                            SqlGeneratorFactory instance = SqlGeneratorFactory.getInstance();
                            // One statement can expand into several Sql objects; their text is
                            // appended as it comes, with no separator added between pieces.
                            Sql[] generateSql = instance.generateSql(sqlStatement, database);
                            
                            for (Sql sql : generateSql) {
                                sqlString.append(sql.toSql());
                            }
                        }
                    }
                }
                // An empty buffer means no change produced SQL, so a fixed message is written
                // instead of a blank line.
                if(sqlString.length() == 0)
                       ctx.write("\n" + Messages.getString("LB_NO_UPDATESQL"));
                else
                    ctx.write("\n" + sqlString.toString() + "\n");
            } catch (DatabaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_DB_ERROR"), e.getMessage()));
            } catch (LiquibaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
            } 
            return true;
        } else 
        if(cmdParts[1].equalsIgnoreCase("rollback"))
        {
            // rollback needs both a changelog path and a count, so four tokens at least.
            if(cmdParts.length < 4)
            {
                ctx.write(Messages.getString("LB_HELP_ROLLBACK"));
                return true;
            }
            try {
                Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));
                Liquibase liquibase = new Liquibase(ctx.prependCD(StringUtils.trim(cmdParts[2])), new FileSystemResourceAccessor(ctx.prependCD("")), database);
                // The fourth token is parsed as a decimal integer and used as the number of change
                // sets to roll back; any other token is reported as an error.
                int count = Integer.parseInt(cmdParts[3]);
                liquibase.rollback(count, new Contexts(), new LabelExpression());
            } 
            catch (NumberFormatException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
            } catch (DatabaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_DB_ERROR"), e.getMessage()));
            } catch (LiquibaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
            }
            return true;
            
        } else 
        if(cmdParts[1].equalsIgnoreCase("diff"))
        {
            if(cmdParts.length < 5)
            {
                ctx.write(Messages.getString("LB_HELP_DIFF"));
                return true;
            }
            Connection c = null;
            try {
                // The third token is appended to the thin-driver URL prefix, and the fourth and
                // fifth are the user name and password of the comparison target.
                c = DriverManager.getConnection("jdbc:oracle:thin:@" + cmdParts[2], cmdParts[3], cmdParts[4]);  
                // No changelog or resource accessor is needed for a diff; this Liquibase object
                // only wraps the target connection as a Database.
                Liquibase liquibase = new Liquibase( null, null, new JdbcConnection(c));
                Database source = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));
                Database dest = liquibase.getDatabase();
   
                // The current session is the reference side and the new connection the target,
                // compared with the STANDARD control.
                DiffResult diff = liquibase.diff(source, dest, CompareControl.STANDARD);
                // Only exactly six tokens with a sixth of "true" produce the text report; any
                // other form writes an XML changelog instead.
                if((cmdParts.length == 6) && Boolean.parseBoolean(cmdParts[5]))
                {
                    writeFile("diffResult.txt", ctx, toString(diff));
                    ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), "diffResult.txt"));
                } else {
                    writeFile("diffResult.xml", ctx, toChangeLog(diff));
                    ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), "diffResult.xml"));
                }
            }
            catch (SQLException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_SQL_ERROR"), e.getMessage()));
            } catch (LiquibaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
            } catch (UnsupportedEncodingException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_ENCODING_ERROR"), e.getMessage()));
            } catch (ParserConfigurationException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_PARSER_ERROR"), e.getMessage()));
            } catch (IOException e){
                ctx.write(MessageFormat.format(Messages.getString("LB_IO_ERROR"), e.getMessage()));
            } finally {
                // The target connection is the diff's own, so it is closed whatever the outcome.
                if (c != null) {
                    try { c.close(); } catch (SQLException e) {}
                }
            }
            return true;
        } else
        if(cmdParts[1].equalsIgnoreCase("status"))
        {
            if(cmdParts.length < 3)
            {
                ctx.write(Messages.getString("LB_HELP_STATUS"));
                return true;
            }
            try {
                Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));
                Liquibase liquibase = new Liquibase(ctx.prependCD(StringUtils.trim(cmdParts[2])), new FileSystemResourceAccessor(ctx.prependCD("")), database);
                // reportStatus prints to a writer over the context's output stream rather than
                // through ctx.write.
                liquibase.reportStatus(true, new Contexts(), new OutputStreamWriter(ctx.getOutputStream()));                
            } catch (DatabaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_DB_ERROR"), e.getMessage()));
            } catch (LiquibaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
            }
            return true;
        } else 
        if(cmdParts[1].equalsIgnoreCase("validate"))
        {
            if(cmdParts.length < 3)
            {
                ctx.write(Messages.getString("LB_HELP_VALIDATE"));
                return true;
            }
            try {
                Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));
                Liquibase liquibase = new Liquibase(ctx.prependCD(StringUtils.trim(cmdParts[2])), new FileSystemResourceAccessor(ctx.prependCD("")), database);
                liquibase.validate();
                // The success message shows the changelog token as typed, before trimming or
                // directory resolution.
                ctx.write(MessageFormat.format(Messages.getString("LB_FILE_VALID"), cmdParts[2]));
            } catch (DatabaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_DB_ERROR"), e.getMessage()));
            } catch (LiquibaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
            }
            return true;
        } else
        if(cmdParts[1].equalsIgnoreCase("changelogsync"))
        {
            if(cmdParts.length < 3)
            {
                ctx.write(Messages.getString("LB_HELP_CHANGELOGSYNC"));
                return true;
            }
            try {
                Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));
                Liquibase liquibase = new Liquibase(ctx.prependCD(StringUtils.trim(cmdParts[2])), new FileSystemResourceAccessor(ctx.prependCD("")), database);
                // The output name prefixes the changelog token; "lb changelogsync master.xml"
                // gives "changelogsync_master.xml", resolved against the current directory below.
                String fileName = "changelogsync_" + cmdParts[2];
                // The try-with-resources block closes the writer, flushing the file, before the
                // success message is written.
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(ctx.prependCD(FileUtils.decodeIfFile(fileName))))) {
                    liquibase.changeLogSync(new Contexts(), null, writer);
                }
                ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), fileName));
            } catch (DatabaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_DB_ERROR"), e.getMessage()));
            } catch (LiquibaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
            } catch (IOException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_IO_ERROR"), e.getMessage()));
            }
            return true;
        } else if(cmdParts[1].equalsIgnoreCase("listlocks"))
        {
            if(cmdParts.length < 3)
            {
                ctx.write(Messages.getString("LB_HELP_LISTLOCKS"));
                return true;
            }
            try {
                Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));
                Liquibase liquibase = new Liquibase(ctx.prependCD(StringUtils.trim(cmdParts[2])), new FileSystemResourceAccessor(ctx.prependCD("")), database);
                DatabaseChangeLogLock[] locks = liquibase.listLocks();
                if (locks.length > 0)
                {
                	// Locks are shown as a tab-separated table of lock id and holder, one row per
                	// lock, after a header line.
                	ctx.write("\nID\t\tUSER\n");
                	for (DatabaseChangeLogLock lock : locks)
                      	ctx.write(lock.getId() + "\t\t" + lock.getLockedBy() + "\n");
                }
            	else
            		ctx.write(Messages.getString("LB_NO_LOCKS"));
            } catch (DatabaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_DB_ERROR"), e.getMessage()));
            } catch (LiquibaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
            }
            return true;
        } else if(cmdParts[1].equalsIgnoreCase("releaselocks"))
        {
            if(cmdParts.length < 3)
            {
                ctx.write(Messages.getString("LB_HELP_RELEASELOCKS"));
                return true;
            }
            try {
                Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));
                Liquibase liquibase = new Liquibase(ctx.prependCD(StringUtils.trim(cmdParts[2])), new FileSystemResourceAccessor(ctx.prependCD("")), database);
                // forceReleaseLocks releases the changelog lock whoever holds it, and the success
                // message shows the changelog token as typed.
                liquibase.forceReleaseLocks();
                ctx.write(MessageFormat.format(Messages.getString("LB_LOCK_SUCCESS"), cmdParts[2]));
            } catch (DatabaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_DB_ERROR"), e.getMessage()));
            } catch (LiquibaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
            }
            return true;
        } else 
        if(cmdParts[1].equalsIgnoreCase("clearchecksums")) 
        {
            if(cmdParts.length < 3)
            {
                ctx.write(Messages.getString("LB_HELP_CLEARCHECKSUMS"));
                return true;
            }
            try {
                Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));
                Liquibase liquibase = new Liquibase(ctx.prependCD(StringUtils.trim(cmdParts[2])), new FileSystemResourceAccessor(ctx.prependCD("")), database);
                // clearCheckSums acts on the database behind the changelog; the success message
                // echoes the changelog token.
                liquibase.clearCheckSums();
                ctx.write(MessageFormat.format(Messages.getString("LB_CHECK_SUCCESS"), cmdParts[2]));
            } catch (DatabaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_DB_ERROR"), e.getMessage()));
            } catch (LiquibaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
            }
            return true;
        }
	  }
	  // Reached by help output, a wrong genobject argument count or a subcommand branch that does
	  // not return itself; the statement still counts as handled.
	  return true;
  }
  
  /**
   * FileWriter opens the file without append, so any existing file of that name is replaced; the
   * name is decoded by FileUtils.decodeIfFile and resolved against the current directory.
   */
  private void writeFile(String fileName, ScriptRunnerContext ctx, String data) throws IOException
  {
      BufferedWriter writer = new BufferedWriter (new FileWriter(ctx.prependCD(FileUtils.decodeIfFile(fileName))));
      writer.write(data);
      writer.close();
  }
  
  /**
   * Renders the diff as a plain-text report into a memory buffer and returns it as a string.
   */
  private String toString(DiffResult diffResult) throws UnsupportedEncodingException, DatabaseException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      PrintStream printStream = new PrintStream(out, true, "UTF-8");
      DiffToReport diffToReport = new DiffToReport(diffResult, printStream);
      diffToReport.print();
      // Closing the PrintStream flushes any buffered bytes before the buffer is decoded; encoding
      // and decoding both use UTF-8, so the text comes back unchanged.
      printStream.close();
      return out.toString("UTF-8");
  }
  
  /**
   * Renders the diff as a Liquibase XML changelog into a memory buffer and returns it as a string.
   */
  private String toChangeLog(DiffResult diffResult) throws DatabaseException, ParserConfigurationException, IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      PrintStream printStream = new PrintStream(out, true, "UTF-8");
      DiffOutputControl diffOutputControl = new DiffOutputControl();
      // Catalog and schema names are left out, so the generated changes carry no catalog or schema
      // qualifiers.
      diffOutputControl.setIncludeCatalog(false);
      diffOutputControl.setIncludeSchema(false);
      DiffToChangeLog diffToChangeLog  = new DiffToChangeLog(diffResult, diffOutputControl);
      diffToChangeLog.print(printStream);
      printStream.close();
      return out.toString("UTF-8");
  }
  
  
    /**
     * Returns the runtime class of this instance, so a subclass would report itself rather than
     * this class.
     */
    @Override
    public Class<? extends CommandListener> getCommandListener() {
        return this.getClass();
    }

}
