package liquibase.ext.ora.abstractplsqlobject;

import java.util.HashMap;
import java.util.Map;

import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.exception.ValidationErrors;
import liquibase.ext.ora.oraclestatement.OracleScriptStatement;
import liquibase.statement.SqlStatement;

/**
 * A change of the namespace http://www.oracle.com/xml/ns/dbchangelog-ext whose source is DDL: it
 * runs "CREATE OR REPLACE " (or "CREATE " when replaceIfExists is false) followed by the source.
 * Rollback brings back the source logged before the change, or drops an object that the change made.
 */
public abstract class AbstractCommonPlSqlChange extends AbstractOracleObjectChange
{
    private static final Map<String, String> DROP = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
        {
            put("FUNCTION", "FUNCTION");
            put("PROCEDURE", "PROCEDURE");
            put("PACKAGE_SPEC", "PACKAGE");
            put("PACKAGE_BODY", "PACKAGE BODY");
            put("TYPE_SPEC", "TYPE");
            put("TYPE_BODY", "TYPE BODY");
            put("SYNONYM", "SYNONYM");
            put("PUBLIC_SYNONYM", "PUBLIC SYNONYM");
            put("DIMENSION", "DIMENSION");
        }
    };

    private String sourceType;

    public String getSourceType() { return sourceType; }
    public void setSourceType(String sourceType) { this.sourceType = sourceType; }

    /** The object type as the data dictionary queries name it. */
    public String getType()
    {
        return getObjectType();
    }

    /**
     * The statement to run: the source after the CREATE clause. A source that holds its own CREATE
     * clause, as genschema writes it, gets this one in its place.
     */
    protected String getScript()
    {
        return (Boolean.TRUE.equals(getReplaceIfExists()) ? "CREATE OR REPLACE " : "CREATE ")
                + getSource().replaceFirst("(?i)^\\s*CREATE\\s+(OR\\s+REPLACE\\s+)?", "");
    }

    @Override
    public ValidationErrors validate(Database database)
    {
        ValidationErrors errors = new ValidationErrors();
        errors.checkRequiredField("source", getSource());
        return errors;
    }

    @Override
    public SqlStatement[] generateStatements(Database database)
    {
        return new SqlStatement[] { new OracleScriptStatement(inSchema(getScript(), getOwnerName(), database)) };
    }

    @Override
    public SqlStatement[] generateRollbackStatements(Database database)
    {
        String before = ((OracleDatabaseV2) database).getXmlFromActionsLog();
        if (before != null && !before.isEmpty()) {
            return new SqlStatement[] { new OracleScriptStatement(inSchema("CREATE OR REPLACE " + before, getOwnerName(), database)) };
        }
        if (DROP.containsKey(getObjectType())) {
            return new SqlStatement[] { new OracleScriptStatement("DROP " + DROP.get(getObjectType()) + " \"" + getObjectName() + "\"") };
        }
        return new SqlStatement[0];
    }

    @Override
    public String getConfirmationMessage()
    {
        return getObjectType() + " " + getObjectName() + " created";
    }

    /**
     * Without includeSchema the owner's name in the script becomes the connection's schema, so the
     * object is made there.
     */
    private static String inSchema(String script, String ownerName, Database database)
    {
        if (ownerName == null || !(database instanceof OracleDatabaseV2) || ((OracleDatabaseV2) database).includeSchema()) {
            return script;
        }
        return script.replace("\"" + ownerName + "\".", "\"" + database.getDefaultSchemaName() + "\".");
    }
}
