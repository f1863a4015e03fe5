/*
 * Declares the createOraclePackageBody change; its script, validation and rollback are all
 * inherited from AbstractCommonPlSqlChange.
 */
package liquibase.ext.ora.abstractplsqlobject;

import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;

@DatabaseChange(name = "createOraclePackageBody", description = "Creates a package body", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class CreateOraclePackageBodyChange extends AbstractCommonPlSqlChange
{}
