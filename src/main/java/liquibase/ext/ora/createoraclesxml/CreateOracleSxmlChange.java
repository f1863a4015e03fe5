package liquibase.ext.ora.createoraclesxml;

import liquibase.change.AbstractChange;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.exception.ValidationErrors;
import liquibase.ext.ora.oraclestatement.OracleScriptStatement;
import liquibase.statement.SqlStatement;

/**
 * Makes the database object hold the SXML of the source: the DDL of the SXML when the object is
 * missing, else the ALTER DDL from the object as it is now to the SXML, or nothing when they match.
 * Rollback goes back to the SXML logged before the change, or drops the object that it made.
 */
@DatabaseChange(name = "createSxmlObject", description = "Creates or alters an object from its SXML", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class CreateOracleSxmlChange extends AbstractChange
{
    private String objectName;
    private String objectType;
    private String ownerName;
    private Boolean replaceIfExists;
    private String source;

    public String getObjectName() { return objectName; }
    public void setObjectName(String objectName) { this.objectName = objectName; }
    public String getObjectType() { return objectType; }
    public void setObjectType(String objectType) { this.objectType = objectType; }
    public String getOwnerName() { return ownerName; }
    public void setOwnerName(String ownerName) { this.ownerName = ownerName; }
    public Boolean getReplaceIfExists() { return replaceIfExists; }
    public void setReplaceIfExists(Boolean replaceIfExists) { this.replaceIfExists = replaceIfExists; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }

    @Override
    public boolean generateStatementsVolatile(Database database)
    {
        return true;
    }

    @Override
    public ValidationErrors validate(Database database)
    {
        ValidationErrors errors = new ValidationErrors();
        errors.checkRequiredField("source", source);
        errors.checkRequiredField("objectType", objectType);
        return errors;
    }

    /** The SXML with the owner replaced by the connection's schema, unless includeSchema is set. */
    private String getSxml(OracleDatabaseV2 database)
    {
        if (ownerName == null || database.includeSchema()) {
            return source;
        }
        return source.replace("<SCHEMA>" + ownerName + "</SCHEMA>", "<SCHEMA>" + database.getDefaultSchemaName() + "</SCHEMA>");
    }

    @Override
    public SqlStatement[] generateStatements(Database database)
    {
        OracleDatabaseV2 oracle = (OracleDatabaseV2) database;
        String current = oracle.getSxmlFromDb(objectName, objectType);
        String ddl = current == null
                ? oracle.getDdlFromSXML(getSxml(oracle), objectName, objectType, ownerName)
                : oracle.getAlterDdlDFromSXML(current, getSxml(oracle), objectType);
        return statements(ddl);
    }

    @Override
    public boolean supportsRollback(Database database)
    {
        return database instanceof OracleDatabaseV2;
    }

    @Override
    public SqlStatement[] generateRollbackStatements(Database database)
    {
        OracleDatabaseV2 oracle = (OracleDatabaseV2) database;
        String before = oracle.getXmlFromActionsLog();
        if (before == null || before.isEmpty()) {
            return statements("DROP " + objectType.replace('_', ' ') + " \"" + objectName + "\"");
        }
        return statements(oracle.getAlterDdlDFromSXML(oracle.getSxmlFromDb(objectName, objectType), before, objectType));
    }

    private static SqlStatement[] statements(String ddl)
    {
        return ddl == null || ddl.trim().isEmpty() ? new SqlStatement[0] : new SqlStatement[] { new OracleScriptStatement(ddl) };
    }

    @Override
    public String getConfirmationMessage()
    {
        return objectType + " " + objectName + " created or altered";
    }

    @Override
    public String getSerializedObjectNamespace()
    {
        return "http://www.oracle.com/xml/ns/dbchangelog-ext";
    }
}
