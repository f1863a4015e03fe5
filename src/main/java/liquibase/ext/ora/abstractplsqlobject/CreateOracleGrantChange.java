package liquibase.ext.ora.abstractplsqlobject;

import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;

@DatabaseChange(name = "createOracleGrant", description = "Grants a privilege on an object", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class CreateOracleGrantChange extends AbstractCommonPlSqlChange
{
    /** The source is a whole statement of its own. */
    @Override
    protected String getScript()
    {
        return getSource();
    }
}
