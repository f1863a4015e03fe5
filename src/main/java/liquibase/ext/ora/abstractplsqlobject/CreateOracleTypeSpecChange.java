/*
 * Declares the createOracleTypeSpec change, relying entirely on AbstractCommonPlSqlChange for its
 * script and rollback.
 */
package liquibase.ext.ora.abstractplsqlobject;

import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;

@DatabaseChange(name = "createOracleTypeSpec", description = "Creates a type specification", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class CreateOracleTypeSpecChange extends AbstractCommonPlSqlChange
{}
