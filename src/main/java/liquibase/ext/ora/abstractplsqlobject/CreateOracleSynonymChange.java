/*
 * Declares the createOracleSynonym change; all of its behaviour comes from
 * AbstractCommonPlSqlChange and its CREATE clause.
 */
package liquibase.ext.ora.abstractplsqlobject;

import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;

@DatabaseChange(name = "createOracleSynonym", description = "Creates a synonym", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class CreateOracleSynonymChange extends AbstractCommonPlSqlChange
{}
