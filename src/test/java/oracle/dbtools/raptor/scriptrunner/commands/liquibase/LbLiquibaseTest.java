/*
 * Runs the LB command's Liquibase subcommands against a changelog of three change sets: first two
 * tables, then a column, a sequence and an index, then a foreign key and a view. Most tests start
 * from applied(), which writes the changelog as cl.xml and runs update once. The tests then check
 * the database through count queries and check the printed output and written files.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.MessageFormat;

import org.junit.Test;

/** The Liquibase subcommands on the Oracle stand-in. */
public class LbLiquibaseTest
{
    /**
     * HEAD is the changelog root left open, so an empty changelog is HEAD followed by the closing
     * tag.
     */
    static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<databaseChangeLog xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\"\n"
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog\n"
            + " http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-3.6.xsd\">\n";
    static final String CHANGELOG = HEAD
            + "<changeSet id=\"1\" author=\"dev\"><createTable tableName=\"dept\">\n"
            + " <column name=\"id\" type=\"number(10)\"><constraints primaryKey=\"true\"/></column>\n"
            + " <column name=\"name\" type=\"varchar2(40)\"/></createTable>\n"
            + " <createTable tableName=\"emp\"><column name=\"id\" type=\"number(10)\"><constraints primaryKey=\"true\"/></column>\n"
            + " <column name=\"dept_id\" type=\"number(10)\"/></createTable></changeSet>\n"
            + "<changeSet id=\"2\" author=\"dev\"><addColumn tableName=\"emp\"><column name=\"ename\" type=\"varchar2(50)\"/></addColumn>\n"
            + " <createSequence sequenceName=\"emp_seq\" startValue=\"100\"/>\n"
            + " <createIndex tableName=\"emp\" indexName=\"emp_ename_ix\"><column name=\"ename\"/></createIndex></changeSet>\n"
            + "<changeSet id=\"3\" author=\"dev\"><addForeignKeyConstraint baseTableName=\"emp\" baseColumnNames=\"dept_id\"\n"
            + " constraintName=\"emp_dept_fk\" referencedTableName=\"dept\" referencedColumnNames=\"id\"/>\n"
            + " <createView viewName=\"emp_v\">select e.id, e.ename, d.name from emp e join dept d on d.id = e.dept_id</createView></changeSet>\n"
            + "</databaseChangeLog>\n";

    /**
     * Leaves all three change sets applied, so DATABASECHANGELOG holds 3 rows.
     */
    private static Session applied(String connect) throws Exception
    {
        Session s = new Session(connect);
        s.write("cl.xml", CHANGELOG);
        s.type("lb update cl.xml");
        return s;
    }

    @Test
    public void updateAppliesOnce() throws Exception
    {
        try (Session s = applied("update")) {
            assertEquals(3, s.count("select count(*) from databasechangelog"));
            assertEquals(1, s.count("select count(*) from user_objects where object_name = 'EMP_V'"));
            // Running update again, once with an extra true argument, applies nothing new, so the
            // count stays at 3.
            s.type("lb update cl.xml", "lb update cl.xml true");
            assertEquals(3, s.count("select count(*) from databasechangelog"));
        }
    }

    @Test
    public void updatesqlPrintsWithoutRunning() throws Exception
    {
        try (Session s = new Session("updatesql")) {
            s.write("cl.xml", CHANGELOG);
            s.write("empty.xml", HEAD + "</databaseChangeLog>");
            String out = s.type("lb updatesql cl.xml", "lb updatesql empty.xml");
            // updatesql prints the generated SQL, here the view in the SCOTT schema; for a
            // changelog with nothing to run it prints the no-updatesql message.
            assertTrue(out, out.contains("CREATE VIEW SCOTT.emp_v AS select"));
            assertTrue(out, out.contains(Messages.getString("LB_NO_UPDATESQL")));
            // EMP was never created, so updatesql ran none of the SQL it printed.
            assertEquals(0, s.count("select count(*) from user_objects where object_name = 'EMP'"));
        }
    }

    @Test
    public void rollbackUndoesTheLastChangeSets() throws Exception
    {
        try (Session s = applied("rollback")) {
            // Without a count, rollback shows its help; a count that is not a number reports the
            // NumberFormatException message.
            assertTrue(s.type("lb rollback cl.xml").contains(Messages.getString("LB_HELP_ROLLBACK")));
            assertTrue(s.type("lb rollback cl.xml two").contains(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), "For input string: \"two\"")));
            // Rolling back 2 undoes change sets 3 and 2, leaving 1 row and removing the view,
            // sequence and index they made.
            s.type("lb rollback cl.xml 2");
            assertEquals(1, s.count("select count(*) from databasechangelog"));
            assertEquals(0, s.count("select count(*) from user_objects where object_name in ('EMP_V', 'EMP_SEQ', 'EMP_ENAME_IX')"));
            String status = s.type("lb status cl.xml");
            // status lists the 2 pending change sets as file::id::author.
            assertTrue(status, status.contains("2 change sets have not been applied") && status.contains("cl.xml::3::dev"));
            s.type("lb update cl.xml");
            // Updating again reapplies them, so status reports up to date.
            assertTrue(s.type("lb status cl.xml").contains("is up to date"));
        }
    }

    @Test
    public void validateReportsMistakes() throws Exception
    {
        try (Session s = new Session("validate")) {
            s.write("cl.xml", CHANGELOG);
            // dup.xml renames change set 2 to id 1, giving two change sets with the same id, which
            // validation rejects.
            s.write("dup.xml", CHANGELOG.replace("changeSet id=\"2\"", "changeSet id=\"1\""));
            assertTrue(s.type("lb validate cl.xml").contains(MessageFormat.format(Messages.getString("LB_FILE_VALID"), "cl.xml")));
            String out = s.type("lb validate dup.xml", "lb update nosuch.xml");
            assertTrue(out, out.contains(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), "Validation Failed:")));
            assertTrue(out, out.contains("nosuch.xml does not exist"));
            // Failures reach the user as messages, with no text containing Exception.
            assertFalse(out, out.contains("Exception"));
        }
    }

    @Test
    public void changelogsyncWritesTheMarkingSql() throws Exception
    {
        try (Session s = new Session("sync")) {
            s.write("cl.xml", CHANGELOG);
            // changelogsync writes its SQL to changelogsync_cl.xml, which holds DATABASECHANGELOG
            // inserts, among them change set 3 by dev.
            s.type("lb changelogsync cl.xml");
            String sql = s.read("changelogsync_cl.xml");
            assertTrue(sql, sql.contains("INSERT INTO SCOTT.DATABASECHANGELOG") && sql.contains("'3', 'dev'"));
        }
    }

    @Test
    public void locksAreListedAndReleased() throws Exception
    {
        try (Session s = applied("locks")) {
            assertTrue(s.type("lb listlocks cl.xml").contains(Messages.getString("LB_NO_LOCKS")));
            // The lock row is set by hand, so listlocks shows lock 1 held by me until releaselocks
            // clears it.
            s.type("update databasechangeloglock set locked = 1, lockedby = 'me', lockgranted = systimestamp;", "commit;");
            assertTrue(s.type("lb listlocks cl.xml").contains("ID\t\tUSER\n1\t\tme"));
            s.type("lb releaselocks cl.xml");
            assertEquals(0, s.count("select count(*) from databasechangeloglock where locked = 1"));
        }
    }

    @Test
    public void clearchecksumsClearsThem() throws Exception
    {
        try (Session s = applied("checksums")) {
            // clearchecksums leaves every applied row with a null MD5SUM.
            assertTrue(s.type("lb clearchecksums cl.xml").contains(MessageFormat.format(Messages.getString("LB_CHECK_SUCCESS"), "cl.xml")));
            assertEquals(0, s.count("select count(*) from databasechangelog where md5sum is not null"));
        }
    }

    @Test
    public void diffWritesTheDifferences() throws Exception
    {
        // Two sessions are open: diffsource with the changelog applied, and difftarget with only a
        // dept table that has an extra column.
        try (Session s = applied("diffsource"); Session other = new Session("difftarget")) {
            other.type("create table dept (id number(10) primary key, name varchar2(40), extra number);");
            // The arguments name the target connection and its login.
            s.type("lb diff difftarget scott tiger");
            // Only the target's own session remains afterwards, so diff has closed its connection
            // to it.
            assertEquals(1, other.count("select count(*) from information_schema.system_sessions"));
            String xml = s.read("diffResult.xml");
            assertTrue(xml, xml.contains("<createTable tableName=\"EMP\">") && xml.contains("<createSequence")
                    && xml.contains("<createView") && xml.contains("<addForeignKeyConstraint") && xml.contains("<createIndex")
                    && xml.contains("<dropColumn columnName=\"EXTRA\""));
            // dept exists on both sides and is not recreated; only its EXTRA column shows up, as a
            // drop.
            assertFalse(xml, xml.contains("tableName=\"DEPT\">"));
            // With the extra true argument, the report is written as text to diffResult.txt,
            // listing the missing sequence.
            s.type("lb diff difftarget scott tiger true");
            assertTrue(new File(s.dir, "diffResult.txt").exists());
            assertTrue(s.read("diffResult.txt").contains("Missing Sequence(s): \n     EMP_SEQ"));
        }
    }
}
