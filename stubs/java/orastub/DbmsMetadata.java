// Stand-in for Oracle Database: DBMS_METADATA as HSQLDB Java routines (schema DBMS_METADATA), which
// compute the SXML or DDL of an object of the caller's schema from HSQLDB's catalog, the DDL of an
// SXML document, and the ALTER DDL between two SXML documents.
package orastub;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DbmsMetadata
{
    /** The sessions whose DDL ends each statement with a terminator. */
    private static final Set<String> TERMINATED = ConcurrentHashMap.newKeySet();

    private static List<String[]> rows(Connection c, String sql, String... args) throws SQLException
    {
        List<String[]> rows = new ArrayList<>();
        try (PreparedStatement stmt = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                stmt.setString(i + 1, args[i]);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String[] row = new String[rs.getMetaData().getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getString(i + 1);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private static String q(String name)
    {
        return "\"" + name + "\"";
    }

    private static String tag(String name, String text)
    {
        return text == null ? "" : "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    /** The caller's session, unique across the databases of this JVM. */
    private static String session(Connection c) throws SQLException
    {
        return rows(c, "SELECT DATABASE_NAME() || SESSION_ID() FROM DUAL").get(0)[0];
    }

    private static String ddl(Connection c, List<String> statements) throws SQLException
    {
        // Every statement gets ';' here, routines included. Oracle's SQLTERMINATOR instead ends a
        // PL/SQL unit such as a function with '/'.
        return String.join(";\n", statements) + (TERMINATED.contains(session(c)) ? ";\n" : "");
    }

    private static SQLException notFound(String type, String name, String schema)
    {
        // The text follows Oracle's ORA-31603 message, but this SQLException carries error code 0,
        // not 31603.
        return new SQLException("object \"" + name + "\" of type " + type + " not found in schema \"" + schema + "\"");
    }

    /** SQLTERMINATOR true makes this session's DDL end each statement with ';'. */
    public static String setTransformParam(Connection c, String name, String value) throws SQLException
    {
        String session = session(c);
        // Only SQLTERMINATOR has any effect, and the value is returned. Oracle's
        // SET_TRANSFORM_PARAM is a procedure on a transform handle and also acts on parameters
        // such as PRETTY, STORAGE and SEGMENT_ATTRIBUTES, which this stub ignores.
        if ("SQLTERMINATOR".equalsIgnoreCase(name) && Boolean.parseBoolean(value)) {
            TERMINATED.add(session);
        } else if ("SQLTERMINATOR".equalsIgnoreCase(name)) {
            TERMINATED.remove(session);
        }
        return value;
    }

    /** The SXML of a TABLE, VIEW, SEQUENCE or INDEX; null for other types. */
    public static String getSxml(Connection c, String type, String name) throws SQLException
    {
        // The schema here is always the session user. Oracle's GET_SXML and GET_DDL take a schema
        // argument that defaults to the current schema.
        String schema = rows(c, "SELECT SESSION_USER FROM DUAL").get(0)[0];
        StringBuilder x = new StringBuilder("<" + type + ">" + tag("SCHEMA", schema) + tag("NAME", name));
        List<String[]> rows;
        switch (type) {
        case "TABLE":
            rows = rows(c, "SELECT c.COLUMN_NAME, c.DATA_TYPE, NULLIF(c.CHAR_LENGTH, 0), c.DATA_PRECISION, c.DATA_SCALE, c.NULLABLE, c.DATA_DEFAULT "
                    + "FROM SYS.ALL_TAB_COLS c JOIN SYS.ALL_TABLES t ON t.OWNER = c.OWNER AND t.TABLE_NAME = c.TABLE_NAME "
                    + "WHERE c.OWNER = ? AND c.TABLE_NAME = ? ORDER BY c.COLUMN_ID", schema, name);
            x.append("<COL_LIST>");
            for (String[] col : rows) {
                x.append("<COL_LIST_ITEM>").append(tag("NAME", col[0])).append(tag("DATATYPE", col[1])).append(tag("LENGTH", col[2]))
                        .append(tag("PRECISION", col[3])).append(tag("SCALE", col[4])).append(tag("DEFAULT", col[6]))
                        .append(col[5].equals("N") ? "<NOT_NULL/>" : "").append("</COL_LIST_ITEM>");
            }
            x.append("</COL_LIST>");
            List<String[]> pk = rows(c, "SELECT k.CONSTRAINT_NAME, c.COLUMN_NAME FROM SYS.ALL_CONSTRAINTS k JOIN SYS.ALL_CONS_COLUMNS c "
                    + "ON c.OWNER = k.OWNER AND c.CONSTRAINT_NAME = k.CONSTRAINT_NAME "
                    + "WHERE k.OWNER = ? AND k.TABLE_NAME = ? AND k.CONSTRAINT_TYPE = 'P' ORDER BY c.POSITION", schema, name);
            if (!pk.isEmpty()) {
                x.append("<PRIMARY_KEY>").append(tag("NAME", pk.get(0)[0])).append("<COL_LIST>");
                pk.forEach(col -> x.append("<COL_LIST_ITEM>").append(tag("NAME", col[1])).append("</COL_LIST_ITEM>"));
                x.append("</COL_LIST></PRIMARY_KEY>");
            }
            break;
        case "VIEW":
            rows = rows(c, "SELECT TEXT FROM SYS.ALL_VIEWS WHERE OWNER = ? AND VIEW_NAME = ?", schema, name);
            rows.forEach(row -> x.append(tag("SUBQUERY", row[0])));
            break;
        case "SEQUENCE":
            rows = rows(c, "SELECT START_WITH, INCREMENT, MINIMUM_VALUE, MAXIMUM_VALUE, CYCLE_OPTION FROM INFORMATION_SCHEMA.SEQUENCES "
                    + "WHERE SEQUENCE_SCHEMA = ? AND SEQUENCE_NAME = ?", schema, name);
            rows.forEach(row -> x.append(tag("START_WITH", row[0])).append(tag("INCREMENT", row[1])).append(tag("MINVALUE", row[2]))
                    .append(tag("MAXVALUE", row[3])).append(row[4].equals("YES") ? "<CYCLE/>" : ""));
            break;
        case "INDEX":
            rows = rows(c, "SELECT TABLE_NAME, UNIQUENESS, COLUMN_NAME, DESCEND FROM SYS.ALL_IND_COLUMNS "
                    + "WHERE INDEX_OWNER = ? AND INDEX_NAME = ? ORDER BY COLUMN_POSITION", schema, name);
            if (!rows.isEmpty()) {
                x.append(tag("TABLE", rows.get(0)[0])).append(rows.get(0)[1].equals("UNIQUE") ? "<UNIQUE/>" : "").append("<COL_LIST>");
                rows.forEach(col -> x.append("<COL_LIST_ITEM>").append(tag("NAME", col[2])).append(col[3].equals("DESC") ? "<DESC/>" : "").append("</COL_LIST_ITEM>"));
                x.append("</COL_LIST>");
            }
            break;
        default:
            // Other types give null here, while Oracle's GET_SXML covers many more object types.
            return null;
        }
        if (rows.isEmpty()) {
            throw notFound(type, name, schema);
        }
        return x.append("</").append(type).append(">").toString();
    }

    /** The DDL of an object: of its SXML for the SXML types, else from the catalog. */
    public static String getDdl(Connection c, String type, String name) throws SQLException
    {
        String schema = rows(c, "SELECT SESSION_USER FROM DUAL").get(0)[0];
        String object = q(schema) + "." + q(name);
        List<String> ddl = new ArrayList<>();
        switch (type) {
        case "FUNCTION":
        case "PROCEDURE":
            for (String[] row : rows(c, "SELECT ROUTINE_DEFINITION FROM INFORMATION_SCHEMA.ROUTINES "
                    + "WHERE ROUTINE_SCHEMA = ? AND ROUTINE_NAME = ? AND ROUTINE_TYPE = ?", schema, name, type)) {
                ddl.add(row[0].replaceFirst("^CREATE\\s+\\w+\\s+[^(]*", "CREATE OR REPLACE " + type + " " + object).replaceFirst(" SPECIFIC \\S+", ""));
            }
            break;
        case "SYNONYM":
        case "PUBLIC_SYNONYM":
            boolean pub = type.equals("PUBLIC_SYNONYM");
            for (String[] row : rows(c, "SELECT OBJECT_SCHEMA, OBJECT_NAME FROM INFORMATION_SCHEMA.SYSTEM_SYNONYMS WHERE SYNONYM_NAME = ? AND "
                    + (pub ? "SYNONYM_SCHEMA = 'PUBLIC' AND OBJECT_SCHEMA = ?" : "SYNONYM_SCHEMA = ?"), name, schema)) {
                ddl.add("CREATE OR REPLACE " + (pub ? "PUBLIC SYNONYM " + q(name) : "SYNONYM " + object) + " FOR " + q(row[0]) + "." + q(row[1]));
            }
            break;
        case "REF_CONSTRAINT":
            List<String[]> cols = rows(c, "SELECT f.TABLE_NAME, fc.COLUMN_NAME, p.OWNER, p.TABLE_NAME, pc.COLUMN_NAME, f.DELETE_RULE "
                    + "FROM SYS.ALL_CONSTRAINTS f JOIN SYS.ALL_CONS_COLUMNS fc ON fc.OWNER = f.OWNER AND fc.CONSTRAINT_NAME = f.CONSTRAINT_NAME "
                    + "JOIN SYS.ALL_CONSTRAINTS p ON p.OWNER = f.R_OWNER AND p.CONSTRAINT_NAME = f.R_CONSTRAINT_NAME "
                    + "JOIN SYS.ALL_CONS_COLUMNS pc ON pc.OWNER = p.OWNER AND pc.CONSTRAINT_NAME = p.CONSTRAINT_NAME AND pc.POSITION = fc.POSITION "
                    + "WHERE f.OWNER = ? AND f.CONSTRAINT_NAME = ? AND f.CONSTRAINT_TYPE = 'R' ORDER BY fc.POSITION", schema, name);
            if (!cols.isEmpty()) {
                List<String> from = new ArrayList<>(), to = new ArrayList<>();
                cols.forEach(col -> { from.add(q(col[1])); to.add(q(col[4])); });
                String[] first = cols.get(0);
                ddl.add("ALTER TABLE " + q(schema) + "." + q(first[0]) + " ADD CONSTRAINT " + q(name) + " FOREIGN KEY (" + String.join(", ", from)
                        + ") REFERENCES " + q(first[2]) + "." + q(first[3]) + " (" + String.join(", ", to) + ")"
                        + (first[5].equals("CASCADE") || first[5].equals("SET NULL") ? " ON DELETE " + first[5] : ""));
            }
            break;
        case "OBJECT_GRANT":
            for (String[] row : rows(c, "SELECT PRIVILEGE, GRANTEE FROM SYS.USER_TAB_PRIVS_MADE WHERE TABLE_NAME = ?", name)) {
                ddl.add("GRANT " + row[0] + " ON " + object + " TO " + q(row[1]));
            }
            break;
        case "COMMENT":
            for (String[] row : rows(c, "SELECT OBJECT_TYPE, COLUMN_NAME, COMMENT FROM INFORMATION_SCHEMA.SYSTEM_COMMENTS "
                    + "WHERE OBJECT_SCHEMA = ? AND OBJECT_NAME = ? ORDER BY COLUMN_NAME NULLS FIRST", schema, name)) {
                ddl.add("COMMENT ON " + (row[1] == null ? "TABLE " + object : "COLUMN " + object + "." + q(row[1]))
                        + " IS '" + row[2].replace("'", "''") + "'");
            }
            break;
        default:
            String sxml = getSxml(c, type, name);
            return sxml == null ? null : sxmlToDdl(c, sxml, type);
        }
        if (ddl.isEmpty()) {
            throw notFound(type, name, schema);
        }
        return ddl(c, ddl);
    }

    private static Element parse(String xml) throws SQLException
    {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            throw new SQLException("not an SXML document: " + e.getMessage(), e);
        }
    }

    private static String text(Element e, String tag)
    {
        for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals(tag)) {
                return n.getTextContent();
            }
        }
        return null;
    }

    private static List<Element> items(Element e, String listTag)
    {
        List<Element> items = new ArrayList<>();
        NodeList lists = e.getElementsByTagName(listTag);
        NodeList nodes = lists.getLength() == 0 ? null : ((Element) lists.item(0)).getElementsByTagName("COL_LIST_ITEM");
        for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
            items.add((Element) nodes.item(i));
        }
        return items;
    }

    private static String name(Element sxml)
    {
        return q(text(sxml, "SCHEMA")) + "." + q(text(sxml, "NAME"));
    }

    /** A table's columns by name, each as its DDL. */
    private static Map<String, String> columns(Element table)
    {
        Map<String, String> columns = new LinkedHashMap<>();
        for (Element col : items(table, "COL_LIST")) {
            if (col.getParentNode().getParentNode() == table) {
                String length = text(col, "LENGTH"), precision = text(col, "PRECISION"), scale = text(col, "SCALE"), def = text(col, "DEFAULT");
                columns.put(text(col, "NAME"), q(text(col, "NAME")) + " " + text(col, "DATATYPE")
                        + (length != null ? "(" + length + ")" : precision != null ? "(" + precision + (scale != null ? "," + scale : "") + ")" : "")
                        + (def != null ? " DEFAULT " + def : "") + (text(col, "NOT_NULL") != null ? " NOT NULL" : ""));
            }
        }
        return columns;
    }

    private static String names(Element e, String listTag)
    {
        List<String> names = new ArrayList<>();
        items(e, listTag).forEach(col -> names.add(q(text(col, "NAME")) + (text(col, "DESC") != null ? " DESC" : "")));
        return String.join(", ", names);
    }

    /** The DDL that makes the object of an SXML document. */
    public static String sxmlToDdl(Connection c, String sxml, String type) throws SQLException
    {
        return ddl(c, List.of(create(parse(sxml), type)));
    }

    /** The CREATE statement of an SXML document, without a terminator. */
    private static String create(Element x, String type) throws SQLException
    {
        switch (type) {
        case "TABLE":
            Element pk = (Element) x.getElementsByTagName("PRIMARY_KEY").item(0);
            return "CREATE TABLE " + name(x) + " (" + String.join(", ", columns(x).values())
                    + (pk == null ? "" : ", CONSTRAINT " + q(text(pk, "NAME")) + " PRIMARY KEY (" + names(pk, "COL_LIST") + ")") + ")";
        case "VIEW":
            return "CREATE VIEW " + name(x) + " AS " + text(x, "SUBQUERY");
        case "SEQUENCE":
            return "CREATE SEQUENCE " + name(x) + " START WITH " + text(x, "START_WITH") + " INCREMENT BY " + text(x, "INCREMENT")
                    + " MINVALUE " + text(x, "MINVALUE") + " MAXVALUE " + text(x, "MAXVALUE") + (text(x, "CYCLE") != null ? " CYCLE" : "");
        case "INDEX":
            return "CREATE " + (text(x, "UNIQUE") != null ? "UNIQUE " : "") + "INDEX " + name(x) + " ON " + q(text(x, "SCHEMA")) + "."
                    + q(text(x, "TABLE")) + " (" + names(x, "COL_LIST") + ")";
        default:
            throw new SQLException("no DDL for SXML of type " + type);
        }
    }

    /**
     * The ALTER DDL that turns the source object into the target: for a table its added, dropped
     * and changed columns, for the other types a drop and a create; nothing when they match.
     */
    public static String compareAlter(Connection c, String source, String target, String type) throws SQLException
    {
        List<String> ddl = new ArrayList<>();
        if (type.equals("TABLE")) {
            Element to = parse(target);
            Map<String, String> before = columns(parse(source)), after = columns(to);
            String table = "ALTER TABLE " + name(to);
            after.forEach((col, def) -> {
                if (!before.containsKey(col)) {
                    ddl.add(table + " ADD " + def);
                } else if (!before.get(col).equals(def)) {
                    ddl.add(table + " MODIFY (" + def + ")");
                }
            });
            before.keySet().stream().filter(col -> !after.containsKey(col)).forEach(col -> ddl.add(table + " DROP COLUMN " + q(col)));
        } else {
            Element from = parse(source);
            String create = create(parse(target), type);
            if (!create(from, type).equals(create)) {
                ddl.add("DROP " + type.replace('_', ' ') + " " + name(from));
                ddl.add(create);
            }
        }
        return ddl.isEmpty() ? "" : ddl(c, ddl);
    }
}
