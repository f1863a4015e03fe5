/*
 * Declares the createOracleTypeBody change; AbstractCommonPlSqlChange builds its CREATE statement
 * and its rollback.
 */
package liquibase.ext.ora.abstractplsqlobject;

import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;

@DatabaseChange(name = "createOracleTypeBody", description = "Creates a type body", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class CreateOracleTypeBodyChange extends AbstractCommonPlSqlChange
{}
