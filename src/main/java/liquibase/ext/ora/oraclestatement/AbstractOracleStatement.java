package liquibase.ext.ora.oraclestatement;

import liquibase.statement.AbstractSqlStatement;

/**
 * A statement of the Oracle change types: one script, which OracleDatabaseV2 runs through the
 * script runner when useScriptRunner() is true.
 */
public abstract class AbstractOracleStatement extends AbstractSqlStatement
{
    private final String script;

    protected AbstractOracleStatement(String script)
    {
        this.script = script;
    }

    public String getScript()
    {
        return script;
    }

    public boolean useScriptRunner()
    {
        return true;
    }
}
