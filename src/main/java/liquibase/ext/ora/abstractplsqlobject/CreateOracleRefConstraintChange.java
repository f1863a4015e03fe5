package liquibase.ext.ora.abstractplsqlobject;

import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;

@DatabaseChange(name = "createOracleRefConstraint", description = "Adds a foreign key constraint", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class CreateOracleRefConstraintChange extends AbstractCommonPlSqlChange
{
    /** The source is a whole statement of its own. */
    @Override
    protected String getScript()
    {
        return getSource();
    }
}
