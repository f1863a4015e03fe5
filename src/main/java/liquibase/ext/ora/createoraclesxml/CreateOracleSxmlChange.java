package liquibase.ext.ora.createoraclesxml;

import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.exception.ValidationErrors;
import liquibase.ext.ora.abstractplsqlobject.AbstractOracleObjectChange;
import liquibase.ext.ora.oraclestatement.OracleScriptStatement;
import liquibase.statement.SqlStatement;

/**
 * Makes the database object hold the SXML of the source: the DDL of the SXML when the object is
 * missing, else the ALTER DDL from the object as it is now to the SXML, or nothing when they match.
 * Rollback goes back to the SXML logged before the change, or drops the object that it made.
 */
@DatabaseChange(name = "createSxmlObject", description = "Creates or alters an object from its SXML", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class CreateOracleSxmlChange extends AbstractOracleObjectChange
{
    @Override
    public ValidationErrors validate(Database database)
    {
        ValidationErrors errors = new ValidationErrors();
        errors.checkRequiredField("source", getSource());
        errors.checkRequiredField("objectType", getObjectType());
        return errors;
    }

    /** The SXML with the owner replaced by the connection's schema, unless includeSchema is set. */
    private String getSxml(OracleDatabaseV2 database)
    {
        if (getOwnerName() == null || database.includeSchema()) {
            return getSource();
        }
        return getSource().replace("<SCHEMA>" + getOwnerName() + "</SCHEMA>", "<SCHEMA>" + database.getDefaultSchemaName() + "</SCHEMA>");
    }

    @Override
    public SqlStatement[] generateStatements(Database database)
    {
        OracleDatabaseV2 oracle = (OracleDatabaseV2) database;
        String current = oracle.getSxmlFromDb(getObjectName(), getObjectType());
        String ddl = current == null
                ? oracle.getDdlFromSXML(getSxml(oracle), getObjectName(), getObjectType(), getOwnerName())
                : oracle.getAlterDdlFromSXML(current, getSxml(oracle), getObjectType());
        return statements(ddl);
    }

    @Override
    public SqlStatement[] generateRollbackStatements(Database database)
    {
        OracleDatabaseV2 oracle = (OracleDatabaseV2) database;
        String before = oracle.getXmlFromActionsLog();
        if (before == null || before.isEmpty()) {
            return statements("DROP " + getObjectType().replace('_', ' ') + " \"" + getObjectName() + "\"");
        }
        return statements(oracle.getAlterDdlFromSXML(oracle.getSxmlFromDb(getObjectName(), getObjectType()), before, getObjectType()));
    }

    private static SqlStatement[] statements(String ddl)
    {
        return ddl == null || ddl.trim().isEmpty() ? new SqlStatement[0] : new SqlStatement[] { new OracleScriptStatement(ddl) };
    }

    @Override
    public String getConfirmationMessage()
    {
        return getObjectType() + " " + getObjectName() + " created or altered";
    }
}
