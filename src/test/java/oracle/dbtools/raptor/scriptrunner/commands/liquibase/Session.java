/*
 * Wraps one JDBC connection, as scott/tiger to jdbc:oracle:thin:@ plus a connect name, together
 * with a working folder. type feeds lines through host.CommandLine.run with that folder as the
 * current directory and returns the captured output. count, read and write check the database and
 * the folder directly. Several sessions may share one folder.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import host.CommandLine;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/** A session of the start program on a stand-in database in a temporary folder. */
class Session implements AutoCloseable
{
    /**
     * Made when the class loads. The same static block sets orastub.dir before any constructor can
     * open a connection.
     */
    static final File ROOT;
    static {
        try {
            ROOT = Files.createTempDirectory("lbtest").toFile();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("orastub.dir", new File(ROOT, "db").getPath());
    }

    final Connection conn;
    final File dir;

    Session(String connect) throws Exception
    {
        this(connect, new File(ROOT, connect));
    }

    /** A session whose current directory is the given one. */
    Session(String connect, File dir) throws Exception
    {
        conn = DriverManager.getConnection("jdbc:oracle:thin:@" + connect, "scott", "tiger");
        this.dir = dir;
        // This runs after the connection opens, so a failed connect makes no folder. An existing
        // folder is left as it is.
        dir.mkdirs();
    }

    int count(String sql) throws Exception
    {
        try (java.sql.ResultSet rs = conn.createStatement().executeQuery(sql)) {
            // With no row, next() is false and getInt throws an SQLException, so count needs a
            // query that always yields one row, such as count(*).
            rs.next();
            return rs.getInt(1);
        }
    }

    /** Types the lines into the start program and returns what it printed. */
    String type(String... lines) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new context on every call, so properties set during one call are gone by the next. The
        // returned text also holds the SQL> and   > prompts that run writes.
        ScriptRunnerContext ctx = new ScriptRunnerContext();
        ctx.setOutputStream(out);
        ctx.setDirectory(dir);
        CommandLine.run(conn, new BufferedReader(new StringReader(String.join("\n", lines))), ctx);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    String read(String file) throws Exception
    {
        return new String(Files.readAllBytes(new File(dir, file).toPath()), StandardCharsets.UTF_8);
    }

    void write(String file, String text) throws Exception
    {
        Files.write(new File(dir, file).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public void close() throws Exception
    {
        conn.close();
    }
}
