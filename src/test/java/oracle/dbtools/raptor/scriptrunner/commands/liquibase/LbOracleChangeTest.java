/*
 * Checks the Oracle change types that Liquibase writes and applies, by typing lb commands into
 * Session objects. One @BeforeClass run of genschema fills a folder with changelog files. Every
 * test then opens a Session under its own connect name whose current directory is that same
 * folder, so all tests read the same files, and any file a test writes there stays for the rest.
 * Each test types commands and then asserts on the printed output, on files in the folder, or on
 * catalog counts taken through the session's own connection.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import liquibase.database.DatabaseFactory;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.database.jvm.JdbcConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Oracle change types that Generator writes, under update, updatesql and rollback. */
public class LbOracleChangeTest
{
    private static File files;

    /** genschema of the schema that LbGeneratorTest uses, written once for every test. */
    @BeforeClass
    public static void generate() throws Exception
    {
        // The session is closed when the block ends, but Session.close only closes its connection,
        // so s.dir and the files written into it remain for the tests.
        try (Session s = LbGeneratorTest.schema("source")) {
            s.type("lb genschema true true false");
            files = s.dir;
        }
    }

    @Test
    public void updateOfGenschemaRemakesTheSchema() throws Exception
    {
        // A fresh connect name, but with the generated files as the current directory, so the
        // changelog names typed below are bare file names.
        try (Session s = new Session("remade", files)) {
            s.type("lb update controller.xml");
            // Rows whose type is OBJECT_GRANT are left out, so a grant on one of these names does
            // not add to the expected 8.
            assertEquals(8, s.count("select count(*) from user_objects where object_name in "
                    + "('DEPT', 'EMP', 'EMP_V', 'EMP_SEQ', 'EMP_ENAME_IX', 'F1', 'EMPS', 'EMP_DEPT_FK') and object_type <> 'OBJECT_GRANT'"));
            assertEquals(1, s.count("select count(*) from all_col_comments where table_name = 'EMP' and comments = 'Name'"));
            assertEquals(1, s.count("select count(*) from user_tab_privs_made where table_name = 'EMP' and grantee = 'PUBLIC'"));
            // The join on id counts only actions whose id also has a row in DATABASECHANGELOG; 10
            // is the number this changelog is expected to leave.
            assertEquals(10, s.count("select count(*) from databasechangelog_actions a join databasechangelog c on c.id = a.id"));
            // Compares this session with the source connection as scott/tiger; the test then reads
            // the report from the session folder as diffResult.txt.
            s.type("lb diff source scott tiger true");
            String report = s.read("diffResult.txt");
            for (String kind : new String[] { "Column", "Foreign Key", "Index", "Primary Key", "Sequence", "View" }) {
                // Each kind must show NONE on both lines, with the Changed line right after the
                // Unexpected line, as the \n in the searched text requires.
                assertTrue(report, report.contains("Unexpected " + kind + "(s): NONE\nChanged " + kind + "(s): NONE"));
            }
            // Runs of whitespace are collapsed to single spaces, so line breaks and indentation in
            // the report don't matter. The only table difference allowed is the three Liquibase
            // tables listed under Missing.
            assertTrue(report, report.replaceAll("\\s+", " ").contains("Missing Table(s): DATABASECHANGELOG DATABASECHANGELOGLOCK DATABASECHANGELOG_ACTIONS Unexpected Table(s): NONE"));
        }
    }

    @Test
    public void sxmlChangeAltersAnExistingTableAndRollsBack() throws Exception
    {
        // Two sessions on the same files. s gets a pre-existing EMP to alter; same is checked on
        // its own after a separate update.
        try (Session s = new Session("altered", files); Session same = new Session("matching", files)) {
            // EMP exists before the update, without a SAL column, so the change set has to alter
            // the table rather than create it.
            s.type("create table emp (id number(10) constraint emp_pk primary key, ename varchar2(50) default 'x' not null, dept_id number(10));");
            s.type("lb update emp_table.xml");
            assertEquals(1, s.count("select count(*) from all_tab_cols where table_name = 'EMP' and column_name = 'SAL'"));
            // Matches the text that DbmsMetadata.compareAlter builds for a column only the target
            // has: the table prefix, then " ADD ", then the column DDL. Here that column is SAL, a
            // NUMBER with precision 8 and scale 2, giving NUMBER(8,2).
            assertEquals(1, s.count("select count(*) from databasechangelog_actions where cast(sql as varchar(200)) = 'ALTER TABLE \"SCOTT\".\"EMP\" ADD \"SAL\" NUMBER(8,2)'"));
            // Rolls back one change set, the one that added SAL.
            s.type("lb rollback emp_table.xml 1");
            assertEquals(0, s.count("select count(*) from all_tab_cols where table_name = 'EMP' and column_name = 'SAL'"));
            // LbGeneratorTest.SCHEMA[1] is typed first, in the same run as the update.
            same.type(LbGeneratorTest.SCHEMA[1], "lb update emp_table.xml");
            // Exactly one change set row is recorded, yet no DATABASECHANGELOG_ACTIONS table
            // appears among that session's objects.
            assertEquals(1, same.count("select count(*) from databasechangelog"));
            assertEquals(0, same.count("select count(*) from user_objects where object_name = 'DATABASECHANGELOG_ACTIONS'"));
        }
    }

    @Test
    public void rollbackDropsTheTableThatTheChangeSetMade() throws Exception
    {
        try (Session s = new Session("created", files)) {
            s.type("lb update dept_table.xml");
            assertEquals(1, s.count("select count(*) from user_objects where object_name = 'DEPT'"));
            // Rolling back the one change set has to drop DEPT again, since that change set
            // created it.
            s.type("lb rollback dept_table.xml 1");
            assertEquals(0, s.count("select count(*) from user_objects where object_name = 'DEPT'"));
        }
    }

    @Test
    public void changeSetWhoseActionCannotBeLoggedFails() throws Exception
    {
        try (Session s = new Session("unlogged", files)) {
            // new String(new char[300]) is 300 '\0' characters, so the replace gives an id of 300
            // x's. replaceFirst changes only the first id="..." in the file. The copy is written
            // beside f1_function.xml in the shared folder.
            s.write("long_id.xml", s.read("f1_function.xml").replaceFirst("id=\"[^\"]+\"", "id=\"" + new String(new char[300]).replace('\0', 'x') + "\""));
            String out = s.type("lb update long_id.xml");
            // The run has to report the failed change set and must not print the INSERT into
            // DATABASECHANGELOG that would record it.
            assertTrue(out, out.contains("Migration failed for change set") && !out.contains("INSERT INTO SCOTT.DATABASECHANGELOG "));
            // F1 must not exist afterwards, so the failed run leaves no function behind.
            assertEquals(0, s.count("select count(*) from user_objects where object_name = 'F1'"));
        }
    }

    @Test
    public void updatesqlPrintsTheDdlWithoutRunningIt() throws Exception
    {
        try (Session s = new Session("printed", files)) {
            String out = s.type("lb updatesql controller.xml");
            // Each statement is matched as a substring of the output, so the text after these
            // prefixes, such as the rest of DEPT's constraint, is not checked.
            assertTrue(out, out.contains("CREATE TABLE \"SCOTT\".\"DEPT\" (\"ID\" NUMBER(10,0), \"NAME\" VARCHAR2(40), CONSTRAINT")
                    && out.contains("CREATE VIEW \"SCOTT\".\"EMP_V\" AS SELECT E.ID,E.ENAME,D.NAME FROM EMP E JOIN DEPT D ON D.ID=E.DEPT_ID")
                    && out.contains("CREATE OR REPLACE FUNCTION \"SCOTT\".\"F1\"(IN X INTEGER)"));
            // updatesql only prints: none of DEPT, EMP or F1 exists afterwards.
            assertEquals(0, s.count("select count(*) from user_objects where object_name in ('DEPT', 'EMP', 'F1')"));
        }
    }

    @Test
    public void functionThatExistsIsReplaced() throws Exception
    {
        try (Session s = new Session("replaced", files)) {
            // An F1 returning x + 100 exists first. The '/' line ends it, because
            // ScriptExecutor.isComplete treats a CREATE FUNCTION as a block that a ';' does not
            // end.
            s.type("create function f1(x int) returns int return x + 100", "/");
            s.type("lb update f1_function.xml");
            // The old body would give f1(1) = 101, so a result of 2 shows the update replaced the
            // function.
            assertEquals(2, s.count("select f1(1) from dual"));
        }
    }

    @Test
    public void dropActionsLogTableDropsIt() throws Exception
    {
        try (Session s = new Session("dropped", files)) {
            s.type("lb update emp_seq_sequence.xml");
            // The cast expects Liquibase to choose OracleDatabaseV2 for this connection; any other
            // implementation would throw ClassCastException here.
            OracleDatabaseV2 db = (OracleDatabaseV2) DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(s.conn));
            // The update above made the actions table, so the check after dropActionsLogTable sees
            // a real change.
            assertTrue(db.doesObjectExist("DATABASECHANGELOG_ACTIONS", "TABLE"));
            db.dropActionsLogTable();
            assertFalse(db.doesObjectExist("DATABASECHANGELOG_ACTIONS", "TABLE"));
        }
    }
}
