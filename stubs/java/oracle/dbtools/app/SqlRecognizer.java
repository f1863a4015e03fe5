// Stand-in for the script-runner host's SQL recognizer: reads the object that a DDL statement makes
// and the objects that it refers to.
package oracle.dbtools.app;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlRecognizer
{
    private static final String ID = "(?:\"[^\"]+\"|[A-Za-z_][\\w$#]*)";
    private static final String NAME = "(?:" + ID + "\\s*\\.\\s*)?(" + ID + ")";
    private static final Pattern QUALIFIED = Pattern.compile(NAME);
    private static final Pattern CREATE = Pattern.compile("^\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?"
            + "(?:(?:PUBLIC|UNIQUE|BITMAP|EDITIONABLE|NONEDITIONABLE|FORCE|GLOBAL\\s+TEMPORARY)\\s+)*"
            + "(MATERIALIZED\\s+VIEW\\s+LOG\\s+ON|MATERIALIZED\\s+VIEW|PACKAGE\\s+BODY|TYPE\\s+BODY|DATABASE\\s+LINK"
            + "|PACKAGE|TYPE|TABLE|VIEW|INDEX|SEQUENCE|FUNCTION|PROCEDURE|SYNONYM|TRIGGER|CLUSTER|DIMENSION)\\s+" + NAME,
            Pattern.CASE_INSENSITIVE);
    private static final Pattern OTHER = Pattern.compile("^\\s*(ALTER\\s+TABLE|GRANT|COMMENT\\s+ON)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern FROM = Pattern.compile("\\b(?:FROM|JOIN)\\s+([^()]*?)(?=\\b(?:WHERE|GROUP|ORDER|HAVING|UNION"
            + "|CONNECT|START|LEFT|RIGHT|INNER|OUTER|FULL|CROSS|NATURAL|JOIN|ON|USING)\\b|[()]|$)", Pattern.CASE_INSENSITIVE);

    private final List<String> names = new ArrayList<>();
    private final List<String> references = new ArrayList<>();

    /** Throws for what it can't read: null, or a statement that is neither a CREATE nor an ALTER TABLE, GRANT or COMMENT. */
    public SqlRecognizer(String ddl)
    {
        if (ddl == null) {
            throw new IllegalArgumentException("No statement to read");
        }
        Matcher create = CREATE.matcher(ddl);
        Matcher other = OTHER.matcher(ddl);
        if (create.find()) {
            names.add(create.group(2));
            String kind = create.group(1).toUpperCase().replaceAll("\\s+", " ");
            String rest = ddl.substring(create.end());
            if (kind.endsWith("VIEW")) {
                Matcher from = FROM.matcher(rest);
                while (from.find()) {
                    for (String table : from.group(1).split(",")) {
                        find(QUALIFIED, table.trim(), true);
                    }
                }
            } else if (kind.equals("INDEX") || kind.equals("TRIGGER")) {
                find(Pattern.compile("\\bON\\s+" + NAME, Pattern.CASE_INSENSITIVE), rest, false);
            } else if (kind.endsWith("LOG ON")) {
                references.add(names.get(0));
            } else if (kind.equals("SYNONYM")) {
                find(Pattern.compile("\\bFOR\\s+" + NAME, Pattern.CASE_INSENSITIVE), rest, false);
            }
            find(Pattern.compile("\\bREFERENCES\\s+" + NAME, Pattern.CASE_INSENSITIVE), rest, false);
        } else if (other.find()) {
            find(Pattern.compile("\\b(?:ALTER\\s+TABLE|ON(?:\\s+TABLE|\\s+COLUMN)?|REFERENCES)\\s+" + NAME, Pattern.CASE_INSENSITIVE), ddl, false);
        } else {
            throw new IllegalArgumentException("Not a statement that makes or changes an object: " + ddl);
        }
    }

    private void find(Pattern pattern, String text, boolean atStart)
    {
        Matcher m = pattern.matcher(text);
        while (atStart ? m.lookingAt() : m.find()) {
            if (!references.contains(m.group(1))) {
                references.add(m.group(1));
            }
            if (atStart) {
                return;
            }
        }
    }

    /** The name of the object that a CREATE statement makes; nothing for other statements. */
    public List<String> getObjectNames()
    {
        return names;
    }

    /** The objects that the statement refers to. */
    public List<String> getReferencedTypes()
    {
        return references;
    }
}
