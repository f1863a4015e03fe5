// Stand-in for the script-runner host's script executor: runs a script statement by statement.
package oracle.dbtools.raptor.newscriptrunner;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import oracle.dbtools.db.ResultSetFormatter;

public class ScriptExecutor
{
    private static final Pattern BLOCK = Pattern.compile(
            "\\s*(CREATE\\s+(OR\\s+REPLACE\\s+)?(EDITIONABLE\\s+)?(FUNCTION|PROCEDURE|PACKAGE|TRIGGER|TYPE)|DECLARE|BEGIN)\\b",
            Pattern.CASE_INSENSITIVE);

    private final Connection conn;
    private final ScriptRunnerContext ctx = new ScriptRunnerContext();
    private String script;

    public ScriptExecutor(Connection conn)
    {
        this.conn = conn;
    }

    public void setStmt(String script)
    {
        this.script = script;
    }

    public void setOut(OutputStream out)
    {
        ctx.setOutputStream(out);
    }

    public ScriptRunnerContext getScriptRunnerContext()
    {
        return ctx;
    }

    /**
     * Whether the typed lines make a whole statement: a line ending with ';' ends one, but a block
     * (a routine, package, trigger or type, or an anonymous block) only ends with '/' alone on a line.
     */
    public static boolean isComplete(String lines)
    {
        String last = lines.trim();
        last = last.substring(last.lastIndexOf('\n') + 1).trim();
        return last.equals("/") || (!BLOCK.matcher(lines).lookingAt() && last.endsWith(";"));
    }

    /** The statements of a script, without their terminators. */
    public static List<String> split(String script)
    {
        List<String> statements = new ArrayList<>();
        StringBuilder buffer = new StringBuilder();
        for (String line : script.split("\r?\n")) {
            if (!line.trim().equals("/")) {
                buffer.append(line).append('\n');
            }
            if (line.trim().equals("/") || isComplete(buffer.toString())) {
                add(statements, buffer);
            }
        }
        add(statements, buffer);
        return statements;
    }

    private static void add(List<String> statements, StringBuilder buffer)
    {
        String sql = buffer.toString().trim();
        if (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1).trim();
        }
        if (!sql.isEmpty()) {
            statements.add(sql);
        }
        buffer.setLength(0);
    }

    /** Runs every statement; a failed one is reported and the next still runs. */
    public void run()
    {
        ctx.getProperties().put("sqldev.error", Boolean.FALSE);
        ctx.getProperties().put("sqldev.last.err.message.forsqlcode", null);
        ctx.setSqlError(0);
        for (String sql : split(script)) {
            try (Statement stmt = conn.createStatement()) {
                if (stmt.execute(sql)) {
                    print(stmt.getResultSet());
                } else {
                    ctx.write("Done.\n");
                }
            } catch (SQLException e) {
                ctx.write("Error: " + e.getMessage() + "\n");
                ctx.getProperties().put("sqldev.error", Boolean.TRUE);
                ctx.getProperties().put("sqldev.last.err.message.forsqlcode", e.getMessage());
                ctx.setSqlError(e.getErrorCode() == 0 ? 1 : Math.abs(e.getErrorCode()));
            }
        }
    }

    private void print(ResultSet rs) throws SQLException
    {
        ResultSetMetaData md = rs.getMetaData();
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            sb.append(i > 1 ? "\t" : "").append(md.getColumnLabel(i));
        }
        sb.append('\n');
        for (int row = 0; row < ResultSetFormatter.getMaxRows() && rs.next(); row++) {
            for (int i = 1; i <= md.getColumnCount(); i++) {
                sb.append(i > 1 ? "\t" : "").append(rs.getString(i));
            }
            sb.append('\n');
        }
        ctx.write(sb.toString());
    }
}
