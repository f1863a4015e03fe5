// Stand-in for the script-runner host: one typed command as the host hands it to the listeners.
package oracle.dbtools.raptor.newscriptrunner;

public class SQLCommand implements ISQLCommand
{
    private final String sql;

    public SQLCommand(String sql)
    {
        this.sql = sql;
    }

    public String getSql()
    {
        return sql;
    }

    public String getLoweredTrimmedNoWhitespaceSQL()
    {
        return sql.toLowerCase().replaceAll("\\s+", "");
    }
}
