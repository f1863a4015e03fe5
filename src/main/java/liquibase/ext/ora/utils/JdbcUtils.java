package liquibase.ext.ora.utils;

import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Releases what a query of the Generator or OracleDatabaseV2 holds, on every path out of it.
 */
public class JdbcUtils
{
    /**
     * Closes the statement, and with it its result set, and frees the temporary CLOBs. Either may
     * be null. A failure to release is ignored, so it never hides the query's own result or error.
     */
    public static void release(Statement stmt, Clob... clobs)
    {
        try {
            if (stmt != null) {
                stmt.close();
            }
            for (Clob clob : clobs) {
                if (clob != null) {
                    clob.free();
                }
            }
        } catch (SQLException e) {
        }
    }
}
