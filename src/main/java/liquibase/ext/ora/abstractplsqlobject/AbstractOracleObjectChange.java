/*
 * Holds the five attributes every Oracle change carries (object name, object type, owner, replace
 * flag and source), which subclasses turn into statements. It also tells Liquibase three things:
 * statements must be generated against the live database, rollback is offered only on
 * OracleDatabaseV2, and the changes are serialized under the dbchangelog-ext namespace.
 */
package liquibase.ext.ora.abstractplsqlobject;

import liquibase.change.AbstractChange;
import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;

/**
 * The attributes and source element that every change of the namespace
 * http://www.oracle.com/xml/ns/dbchangelog-ext carries. Its statements read the database, so
 * Liquibase generates them only to run them.
 */
public abstract class AbstractOracleObjectChange extends AbstractChange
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
        // Subclasses read the database while generating statements, for example the logged source
        // or the object's current SXML, so the result depends on the connection and not only on
        // these attributes.
        return true;
    }

    @Override
    public boolean supportsRollback(Database database)
    {
        // Rollback in the subclasses casts the database to OracleDatabaseV2, so any other database
        // reports rollback as unsupported.
        return database instanceof OracleDatabaseV2;
    }

    @Override
    public String getSerializedObjectNamespace()
    {
        return "http://www.oracle.com/xml/ns/dbchangelog-ext";
    }
}
