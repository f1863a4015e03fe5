/*
 * Declares the createOracleProcedure change; AbstractCommonPlSqlChange turns its source into a
 * CREATE statement and handles rollback.
 */
package liquibase.ext.ora.abstractplsqlobject;

import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;

@DatabaseChange(name = "createOracleProcedure", description = "Creates a procedure", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class CreateOracleProcedureChange extends AbstractCommonPlSqlChange
{}
