package liquibase.ext.ora.utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * String helpers shared by the LB command, the Generator and OracleDatabaseV2. Each one passes a
 * null source through as null.
 */
public class StringUtils
{
    public static String clobToString(Clob clob) throws SQLException, IOException
    {
        if (clob == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        try (Reader reader = clob.getCharacterStream()) {
            char[] buffer = new char[8192];
            for (int n; (n = reader.read(buffer)) > 0; ) {
                sb.append(buffer, 0, n);
            }
        }
        return sb.toString();
    }

    /**
     * Replaces every occurrence of find in source, literally: no pattern characters.
     */
    public static String replaceVal(String find, String replacement, String source)
    {
        return source == null ? null : source.replace(find, replacement);
    }

    public static String ltrim(String s)
    {
        return s == null ? null : s.replaceAll("^\\s+", "");
    }

    public static String trim(String s)
    {
        return s == null ? null : s.trim();
    }

    public static String exceptionToString(Exception e)
    {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
