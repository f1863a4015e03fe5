// Stand-in for the script-runner host's help interface.
package oracle.dbtools.raptor.newscriptrunner;

public interface IHelp
{
    String getCommand();

    String getHelp();

    boolean isSqlPlus();
}
