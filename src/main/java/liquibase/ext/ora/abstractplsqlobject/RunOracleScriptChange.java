package liquibase.ext.ora.abstractplsqlobject;

import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;

@DatabaseChange(name = "runOracleScript", description = "Runs its source as a script (sourceType STRING)", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class RunOracleScriptChange extends AbstractCommonPlSqlChange
{
    /** The source is a whole statement of its own. */
    @Override
    protected String getScript()
    {
        return getSource();
    }
}
