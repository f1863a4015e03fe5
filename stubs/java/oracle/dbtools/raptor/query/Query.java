// Stand-in for the script-runner host's query holder: one SQL of a query file.
package oracle.dbtools.raptor.query;

public class Query
{
    private final String sql;

    Query(String sql)
    {
        this.sql = sql;
    }

    public String getSql()
    {
        return sql;
    }
}
