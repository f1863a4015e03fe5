// Stand-in for the script-runner host's base class of commands: the host hands every typed line to handleEvent.
package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;

public abstract class CommandListener
{
    public abstract boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    public abstract void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    public abstract void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    /** Whether the token is the command, in any case. */
    public boolean matches(String command, String token)
    {
        return token != null && token.equalsIgnoreCase(command);
    }
}
