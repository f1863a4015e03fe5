// Stand-in for the script-runner host's extension interface: a service that names a command listener.
package oracle.dbtools.extension;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;

public interface SQLCLService
{
    Class<? extends CommandListener> getCommandListener();
}
