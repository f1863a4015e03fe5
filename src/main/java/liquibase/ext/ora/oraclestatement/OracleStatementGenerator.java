/*
 * Turns each Oracle statement into one unparsed SQL entry whose text is the statement's script,
 * after checking that a script is present.
 */
package liquibase.ext.ora.oraclestatement;

import liquibase.database.Database;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

/**
 * Gives Liquibase the script of an Oracle statement as its SQL.
 */
public class OracleStatementGenerator extends AbstractSqlGenerator<AbstractOracleStatement>
{
    @Override
    public ValidationErrors validate(AbstractOracleStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain)
    {
        ValidationErrors errors = new ValidationErrors();
        errors.checkRequiredField("script", statement.getScript());
        return errors;
    }

    @Override
    public Sql[] generateSql(AbstractOracleStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain)
    {
        // The whole script becomes a single Sql entry and is not split into separate statements,
        // so a multi-statement script stays together.
        return new Sql[] { new UnparsedSql(statement.getScript()) };
    }
}
