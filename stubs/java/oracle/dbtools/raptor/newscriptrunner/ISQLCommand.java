// Stand-in for the script-runner host's view of one typed command.
package oracle.dbtools.raptor.newscriptrunner;

public interface ISQLCommand
{
    String getSql();

    String getLoweredTrimmedNoWhitespaceSQL();
}
