// Stand-in for the script-runner host's result formatter: the number of rows a query prints.
package oracle.dbtools.db;

public class ResultSetFormatter
{
    private static int maxRows = 5000;

    public static void setMaxRows(int rows)
    {
        maxRows = rows;
    }

    public static int getMaxRows()
    {
        return maxRows;
    }
}
