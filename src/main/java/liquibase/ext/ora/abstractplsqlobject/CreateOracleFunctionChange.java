/*
 * Declares the createOracleFunction change; AbstractCommonPlSqlChange supplies the CREATE clause,
 * the validation and the rollback.
 */
package liquibase.ext.ora.abstractplsqlobject;

import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;

@DatabaseChange(name = "createOracleFunction", description = "Creates a function", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class CreateOracleFunctionChange extends AbstractCommonPlSqlChange
{}
