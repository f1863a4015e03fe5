/*
 * Drives the LB command through a Session, typing lines and checking the printed text and the
 * files written. It covers help topics, writing the controller template, plain SQL lines that run
 * as SQL, and the message shown on a closed connection.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The LB command in the host stand-in. */
public class LbCommandTest
{
    private static final String OVERVIEW = Messages.getString("LB_HELP_OVERVIEW");

    @Test
    public void helpTopicsAndOverview() throws Exception
    {
        try (Session s = new Session("help")) {
            assertTrue(s.type("lb").contains(OVERVIEW));
            assertTrue(s.type("lb help").contains(OVERVIEW));
            assertTrue(s.type("lb help update").contains(Messages.getString("LB_HELP_UPDATE")));
            assertTrue(s.type("LIQUIBASE help diff").contains(Messages.getString("LB_HELP_DIFF")));
            // An unknown subcommand falls back to the overview help.
            assertTrue(s.type("lb frobnicate").contains(OVERVIEW));
            // update given no changelog shows the update help.
            assertTrue(s.type("lb update").contains(Messages.getString("LB_HELP_UPDATE")));
        }
    }

    @Test
    public void gencontrolfileWritesTheIncludeTemplate() throws Exception
    {
        try (Session s = new Session("control")) {
            String out = s.type("lb gencontrolfile");
            assertTrue(out, out.contains(new File(s.dir, "controller.xml").getPath() + " created"));
            assertTrue(s.read("controller.xml").contains("<include file=\"{filename.xml}\"/>"));
        }
    }

    @Test
    public void otherLinesRunAsSql() throws Exception
    {
        try (Session s = new Session("sql")) {
            // A line without a closing semicolon continues the statement, so the insert spans two
            // lines; the value 7 doubled shows as TWICE 14.
            String out = s.type("create table t (id number);", "insert into t", "values (7);", "select id * 2 as twice from t;", "select * from nosuch;");
            assertTrue(out, out.contains("TWICE\n14"));
            assertTrue(out, out.contains("Error: user lacks privilege or object not found: NOSUCH"));
        }
    }

    @Test
    public void closedConnectionSaysSo() throws Exception
    {
        Session s = new Session("closed");
        s.close();
        // After close, the whole output is the prompt, the no-connection message and a fresh
        // prompt, with no help text.
        assertEquals("SQL> " + Messages.getString("LB_NO_CONNECTION") + "SQL> \n", s.type("lb help"));
    }
}
