// Stand-in for the script-runner host's name helpers.
package oracle.dbtools.util;

public class Service
{
    /** A quoted name loses its quotes and keeps its case; an unquoted one is upper-cased when asked. */
    public static String handleMixedCase(String name, boolean upperUnquoted)
    {
        if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
            return name.substring(1, name.length() - 1);
        }
        return upperUnquoted ? name.toUpperCase() : name;
    }
}
