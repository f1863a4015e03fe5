// Stand-in for the script-runner host's resource handle: a resource of a class loader.
package oracle.dbtools.common.utils;

import java.io.IOException;
import java.io.InputStream;

public class MetaResource
{
    private final ClassLoader loader;
    private final String path;

    public MetaResource(ClassLoader loader, String path)
    {
        this.loader = loader;
        this.path = path;
    }

    public InputStream openStream() throws IOException
    {
        InputStream in = loader.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("No resource " + path);
        }
        return in;
    }
}
