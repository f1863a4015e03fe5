package liquibase.ext.ora.abstractplsqlobject;

import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;

@DatabaseChange(name = "createOracleConstraint", description = "Adds a constraint", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class CreateOracleConstraintChange extends AbstractCommonPlSqlChange
{
    /** The source is a whole statement of its own. */
    @Override
    protected String getScript()
    {
        return getSource();
    }
}
