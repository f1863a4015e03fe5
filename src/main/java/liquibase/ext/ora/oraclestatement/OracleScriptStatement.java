package liquibase.ext.ora.oraclestatement;

/**
 * The whole DDL of one Oracle change, run as one script.
 */
public class OracleScriptStatement extends AbstractOracleStatement
{
    public OracleScriptStatement(String script)
    {
        super(script);
    }
}
