/*
 * Builds a small schema in a Session and checks what genobject and genschema write from it. It
 * also checks the OracleDatabaseV2 helpers that turn SXML into DDL and test whether objects exist.
 * Each test types SCHEMA through schema(), so every test starts from the same tables, constraint,
 * comments, index, sequence, view, function, grant and public synonym.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.text.MessageFormat;

import liquibase.database.DatabaseFactory;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.database.jvm.JdbcConnection;

import org.junit.Test;

/** genobject and genschema write changelogs from the schema. */
public class LbGeneratorTest
{
    /**
     * Each entry is one typed line; the function ends at the separate slash line and not at a
     * semicolon.
     */
    static final String[] SCHEMA = {
        "create table dept (id number(10) primary key, name varchar2(40));",
        "create table emp (id number(10) constraint emp_pk primary key, ename varchar2(50) default 'x' not null, sal number(8,2), dept_id number(10));",
        "alter table emp add constraint emp_dept_fk foreign key (dept_id) references dept (id);",
        "comment on table emp is 'Employees';", "comment on column emp.ename is 'Name';",
        "create index emp_ename_ix on emp (ename);", "create sequence emp_seq start with 100;",
        "create view emp_v as select e.id, e.ename, d.name from emp e join dept d on d.id = e.dept_id;",
        "create function f1(x int) returns int return x + 1", "/",
        "grant select on emp to public;", "create public synonym emps for emp;" };

    static Session schema(String connect) throws Exception
    {
        Session s = new Session(connect);
        s.type(SCHEMA);
        return s;
    }

    @Test
    public void genobjectWritesOneChangeSet() throws Exception
    {
        try (Session s = schema("genobject")) {
            s.type("lb genobject table emp", "lb genobject function f1");
            String table = s.read("emp_table.xml");
            // Splitting on the changeSet tag gives one more piece than there are tags, so a single
            // change set yields 2 pieces and a count of 1.
            assertEquals(1, table.split("<changeSet ").length - 1);
            // A table is written as a createSxmlObject change that carries the owner; SAL's
            // NUMBER(8,2) is kept in the SXML as precision 8 and scale 2.
            assertTrue(table, table.contains("<n0:createSxmlObject objectName=\"EMP\" objectType=\"TABLE\" ownerName=\"SCOTT\"")
                    && table.contains("<NAME>SAL</NAME><DATATYPE>NUMBER</DATATYPE><PRECISION>8</PRECISION><SCALE>2</SCALE>"));
            String function = s.read("f1_function.xml");
            // A function is written as createOracleFunction with its source in CDATA and no CREATE
            // clause; AbstractCommonPlSqlChange adds the clause back when the change runs.
            assertTrue(function, function.contains("<n0:createOracleFunction objectName=\"F1\"")
                    && function.contains("[CDATA[FUNCTION \"SCOTT\".\"F1\"(IN X INTEGER) RETURNS INTEGER"));
            // A missing object reports both the no-object message and the GET_SXML error, and
            // writes no file.
            String missing = s.type("lb genobject table nosuch");
            assertTrue(missing, missing.contains(Messages.getString("LB_NO_OBJECT")) && missing.contains(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), "Java execution: GET_SXML")));
            assertFalse(new File(s.dir, "nosuch_table.xml").exists());
            assertTrue(s.type("lb genobject table").contains(Messages.getString("LB_HELP_GENOBJECT")));
        }
    }

    @Test
    public void genschemaWritesEveryObjectInRankOrder() throws Exception
    {
        PrintStream stdout = System.out;
        ByteArrayOutputStream timings = new ByteArrayOutputStream();
        try (Session s = schema("genschema")) {
            // Timings go to System.out, so stdout is captured to check the loadCaptureTable line
            // and is restored in finally even if an assertion fails.
            System.setOut(new PrintStream(timings, true));
            String out = s.type("lb genschema");
            // With no arguments, the grants option is reported as false.
            assertTrue(out, out.contains(Messages.getString("LB_GRANTS") + "\t\tfalse"));
            assertTrue(timings.toString().contains("Method loadCaptureTable: "));
            // Collapsing whitespace lets the include order be matched as one string: sequences,
            // tables, comments, views, ref constraints, functions, then indexes.
            String controller = s.read("controller.xml").replaceAll("\\s+", " ");
            assertTrue(controller, controller.contains("<include file=\"emp_seq_sequence.xml\"/> <include file=\"dept_table.xml\"/> "
                    + "<include file=\"emp_table.xml\"/> <include file=\"emp_comments.xml\"/> <include file=\"emp_v_view.xml\"/> "
                    + "<include file=\"ref_constraint0.xml\"/> <include file=\"f1_function.xml\"/> <include file=\"emp_ename_ix_index.xml\"/> </databaseChangeLog>"));
            assertTrue(s.read("emp_comments.xml").contains("COMMENT ON COLUMN \"SCOTT\".\"EMP\".\"ENAME\" IS 'Name';"));
            // dept has no comments, so no comments file is written for it.
            assertFalse(new File(s.dir, "dept_comments.xml").exists());
            assertTrue(s.read("ref_constraint0.xml").contains("REFERENCES \"SCOTT\".\"DEPT\" (\"ID\")"));
            // The public synonym and the grant appear only after genschema is rerun with the
            // arguments true true false.
            assertFalse(new File(s.dir, "emps_public_synonym.xml").exists());
            s.type("lb genschema true true false");
            assertTrue(s.read("emps_public_synonym.xml").contains("PUBLIC SYNONYM \"EMPS\" FOR \"SCOTT\".\"EMP\""));
            assertTrue(s.read("object_grant1.xml").contains("GRANT SELECT ON \"SCOTT\".\"EMP\" TO \"PUBLIC\""));
            // No object whose name starts with LB_CAPTURE remains after both runs.
            assertEquals(0, s.count("select count(*) from user_objects where object_name like 'LB_CAPTURE%'"));
        } finally {
            System.setOut(stdout);
        }
    }

    @Test
    public void databaseGivesDdlOfSxmlAndTellsWhatExists() throws Exception
    {
        try (Session s = schema("v2ddl")) {
            // The implementation Liquibase picks for this connection must be OracleDatabaseV2, or
            // the cast fails.
            OracleDatabaseV2 db = (OracleDatabaseV2) DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(s.conn));
            String sxml = db.getSxmlFromDb("EMP_ENAME_IX", "INDEX");
            String ddl = "CREATE INDEX \"SCOTT\".\"EMP_ENAME_IX\" ON \"SCOTT\".\"EMP\" (\"ENAME\")";
            assertEquals(ddl, db.getDdlFromSXML(sxml, "EMP_ENAME_IX", "INDEX", "SCOTT"));
            assertEquals(ddl, db.getDdlFromXML(sxml, "EMP_ENAME_IX", "INDEX", "SCOTT"));
            assertTrue(db.doesObjectExist("EMP", "TABLE") && db.doesObjectExist("F1", "FUNCTION"));
            // doesObjectExist matches the type as well: EMP exists as a table but not as a view.
            assertFalse(db.doesObjectExist("EMP", "VIEW") || db.doesObjectExist("NOSUCH", "TABLE"));
            // A missing object yields null SXML, the case in which CreateOracleSxmlChange
            // generates creation DDL instead of ALTER DDL.
            assertNull(db.getSxmlFromDb("NOSUCH", "TABLE"));
        }
    }
}
