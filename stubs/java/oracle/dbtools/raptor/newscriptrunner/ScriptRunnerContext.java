// Stand-in for the script-runner host's session context: its output, current directory and properties.
package oracle.dbtools.raptor.newscriptrunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ScriptRunnerContext
{
    private final Map<String, Object> properties = new HashMap<>();
    private OutputStream out = System.out;
    private File directory = new File(System.getProperty("user.dir"));
    private int sqlError;

    public void write(String s)
    {
        try {
            out.write(s.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public OutputStream getOutputStream()
    {
        return out;
    }

    public void setOutputStream(OutputStream out)
    {
        this.out = out;
    }

    public void setDirectory(File directory)
    {
        this.directory = directory;
    }

    /** The path against the current directory; an absolute path stays as it is. */
    public String prependCD(String path)
    {
        return new File(path).isAbsolute() ? path : new File(directory, path).getPath();
    }

    public Map<String, Object> getProperties()
    {
        return properties;
    }

    public int getSqlError()
    {
        return sqlError;
    }

    void setSqlError(int sqlError)
    {
        this.sqlError = sqlError;
    }
}
