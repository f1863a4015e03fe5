/*
 * Declares the createOraclePublicSynonym change, with script, validation and rollback all
 * inherited from AbstractCommonPlSqlChange.
 */
package liquibase.ext.ora.abstractplsqlobject;

import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;

@DatabaseChange(name = "createOraclePublicSynonym", description = "Creates a public synonym", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class CreateOraclePublicSynonymChange extends AbstractCommonPlSqlChange
{}
