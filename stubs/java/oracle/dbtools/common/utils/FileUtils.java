// Stand-in for the script-runner host's file helpers.
package oracle.dbtools.common.utils;

import java.net.URI;
import java.nio.file.Paths;

public class FileUtils
{
    /** A file: URL becomes its path; any other name stays as it is. */
    public static String decodeIfFile(String name)
    {
        return name.startsWith("file:") ? Paths.get(URI.create(name)).toString() : name;
    }
}
