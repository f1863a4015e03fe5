// Stand-in for the script-runner host's start: connects, finds the commands, and reads typed lines.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class CommandLine
{
    /** Arguments: connect string, user, password; the connection is jdbc:oracle:thin:@connect. */
    public static void main(String[] args) throws Exception
    {
        if (args.length != 3) {
            System.err.println("usage: CommandLine <connect> <user> <password>");
            System.exit(1);
        }
        try (Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@" + args[0], args[1], args[2])) {
            run(conn, new BufferedReader(new InputStreamReader(System.in)), new ScriptRunnerContext());
        }
    }

    /**
     * Each line is offered to the commands first; any other line is SQL, run through the
     * ScriptExecutor once the statement is whole. exit or quit ends the session.
     */
    public static void run(Connection conn, BufferedReader in, ScriptRunnerContext ctx) throws IOException, ReflectiveOperationException
    {
        List<CommandListener> listeners = new ArrayList<>();
        for (SQLCLService service : ServiceLoader.load(SQLCLService.class)) {
            listeners.add(service.getCommandListener().getDeclaredConstructor().newInstance());
        }
        StringBuilder buffer = new StringBuilder();
        ctx.write("SQL> ");
        for (String line; (line = in.readLine()) != null; ctx.write(buffer.length() == 0 ? "SQL> " : "  > ")) {
            String text = line.trim();
            if (buffer.length() == 0 && (text.isEmpty() || handled(listeners, conn, ctx, text))) {
                continue;
            }
            if (buffer.length() == 0 && (text.equalsIgnoreCase("exit") || text.equalsIgnoreCase("quit"))) {
                break;
            }
            buffer.append(line).append('\n');
            if (ScriptExecutor.isComplete(buffer.toString())) {
                ScriptExecutor executor = new ScriptExecutor(conn);
                executor.setOut(ctx.getOutputStream());
                executor.setStmt(buffer.toString());
                executor.run();
                buffer.setLength(0);
            }
        }
        ctx.write("\n");
    }

    private static boolean handled(List<CommandListener> listeners, Connection conn, ScriptRunnerContext ctx, String text)
    {
        SQLCommand cmd = new SQLCommand(text);
        for (CommandListener listener : listeners) {
            listener.beginEvent(conn, ctx, cmd);
            boolean done = listener.handleEvent(conn, ctx, cmd);
            listener.endEvent(conn, ctx, cmd);
            if (done) {
                return true;
            }
        }
        return false;
    }
}
