// Stand-in for Oracle Database: a JDBC driver for jdbc:oracle:thin:@<connect> backed by HSQLDB in
// Oracle syntax mode, one database per connect string in the folder that the setting orastub.dir
// names. A user is a schema; its connections report the product name Oracle.
package orastub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;

public class OracleDriver implements Driver
{
    private static final String PREFIX = "jdbc:oracle:thin:@";
    private static final Pattern PUBLIC_SYNONYM = Pattern.compile("^(\\s*(?:CREATE\\s+(?:OR\\s+REPLACE\\s+)?|DROP\\s+))PUBLIC\\s+SYNONYM\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern OR_REPLACE = Pattern.compile("^\\s*CREATE\\s+OR\\s+REPLACE\\s+(VIEW|FUNCTION|PROCEDURE|TRIGGER|SYNONYM)\\s+((?:\"[^\"]+\"|[\\w$#]+)(?:\\s*\\.\\s*(?:\"[^\"]+\"|[\\w$#]+))?)", Pattern.CASE_INSENSITIVE);

    static {
        if (System.getProperty("hsqldb.method_class_names") == null) {
            System.setProperty("hsqldb.method_class_names", "orastub.*");
        }
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public boolean acceptsURL(String url)
    {
        // Only the thin form is accepted here, while Oracle's own driver also accepts its other
        // URL forms, such as jdbc:oracle:oci:.
        return url != null && url.startsWith(PREFIX);
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url)) {
            return null;
        }
        String folder = System.getProperty("orastub.dir", new File(System.getProperty("java.io.tmpdir"), "orastub").getPath());
        String name = url.substring(PREFIX.length()).replaceAll("[^A-Za-z0-9]", "_");
        String hsql = "jdbc:hsqldb:file:" + new File(new File(folder, name), "db").getAbsolutePath() + ";sql.syntax_ora=true;hsqldb.write_delay=false";
        String user = info.getProperty("user", "").toUpperCase();
        // An unknown user is created here on its first connection, with the password it gave,
        // whereas Oracle refuses a user that does not exist. The connect string only picks a local
        // HSQLDB folder, and no server is contacted.
        setUp(hsql, user, info.getProperty("password", ""));
        Connection conn = DriverManager.getConnection(hsql, user, info.getProperty("password", ""));
        return (Connection) wrap(conn, Connection.class, url);
    }

    /** Makes the database's dictionary the first time, and the user with its own schema. */
    private static synchronized void setUp(String hsql, String user, String password) throws SQLException
    {
        try (Connection sa = DriverManager.getConnection(hsql, "SA", ""); Statement stmt = sa.createStatement()) {
            if (!exists(sa, "select 1 from information_schema.schemata where schema_name = 'SYS'", null)) {
                for (String sql : ScriptExecutor.split(resource("dictionary.sql"))) {
                    stmt.execute(sql);
                }
            }
            if (!exists(sa, "select 1 from information_schema.system_users where user_name = ?", user)) {
                String quoted = "\"" + user.replace("\"", "\"\"") + "\"";
                stmt.execute("CREATE USER " + quoted + " PASSWORD '" + password.replace("'", "''") + "' ADMIN");
                stmt.execute("CREATE SCHEMA " + quoted + " AUTHORIZATION " + quoted);
                stmt.execute("ALTER USER " + quoted + " SET INITIAL SCHEMA " + quoted);
                List<String> names = new ArrayList<>();
                try (ResultSet rs = stmt.executeQuery("select table_name from information_schema.tables where table_schema = 'SYS'")) {
                    while (rs.next()) {
                        names.add(rs.getString(1));
                    }
                }
                for (String object : names) {
                    stmt.execute("CREATE SYNONYM " + quoted + ".\"" + object + "\" FOR SYS.\"" + object + "\"");
                }
                // A synonym of a routine breaks the reopening of the database, so each user gets its own.
                stmt.execute("CREATE FUNCTION " + quoted + ".SYS_CONTEXT(NS VARCHAR(30), P VARCHAR(30)) RETURNS VARCHAR(128) RETURN SYS.SYS_CONTEXT(NS, P)");
            }
        }
    }

    private static boolean exists(Connection conn, String sql, String value) throws SQLException
    {
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            if (value != null) {
                stmt.setString(1, value);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static String resource(String name) throws SQLException
    {
        try (InputStream in = OracleDriver.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    /**
     * The connection, its metadata and its statements as Oracle's: the product name is Oracle, the
     * URL the Oracle one, public synonyms live in the schema PUBLIC, and CREATE OR REPLACE of a view,
     * routine, trigger or synonym that exists replaces it.
     */
    private static Object wrap(Object target, Class<?> type, String url)
    {
        InvocationHandler handler = (proxy, method, args) -> {
            String name = method.getName();
            if (type == DatabaseMetaData.class && name.equals("getDatabaseProductName")) {
                return "Oracle";
            }
            if (type == DatabaseMetaData.class && name.equals("getURL")) {
                return url;
            }
            if (args != null && args.length > 0 && args[0] instanceof String
                    && (name.startsWith("prepare") || (type == Statement.class && name.startsWith("execute")))) {
                args[0] = PUBLIC_SYNONYM.matcher((String) args[0]).replaceFirst("$1SYNONYM PUBLIC.");
            }
            try {
                Object result = method.invoke(target, args);
                if (name.equals("getMetaData") && result instanceof DatabaseMetaData) {
                    return wrap(result, DatabaseMetaData.class, url);
                }
                if (type == Connection.class && name.equals("createStatement")) {
                    return wrap(result, Statement.class, url);
                }
                return result;
            } catch (InvocationTargetException e) {
                Matcher replace = args != null && type == Statement.class ? OR_REPLACE.matcher(String.valueOf(args[0])) : null;
                if (replace == null || !replace.lookingAt() || !(e.getCause() instanceof SQLException)
                        || !e.getCause().getMessage().contains("already exists")) {
                    throw e.getCause();
                }
                ((Statement) target).execute("DROP " + replace.group(1) + " " + replace.group(2));
                try {
                    return method.invoke(target, args);
                } catch (InvocationTargetException again) {
                    throw again.getCause();
                }
            }
        };
        return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] { type }, handler);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        // This is a fixed 1, whereas Oracle's driver reports its own release number.
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        // Oracle's driver answers true here.
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
