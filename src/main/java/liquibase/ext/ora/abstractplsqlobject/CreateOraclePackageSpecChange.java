/*
 * Declares the createOraclePackageSpec change, adding nothing to AbstractCommonPlSqlChange, which
 * builds the CREATE statement from the source.
 */
package liquibase.ext.ora.abstractplsqlobject;

import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;

@DatabaseChange(name = "createOraclePackageSpec", description = "Creates a package specification", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class CreateOraclePackageSpecChange extends AbstractCommonPlSqlChange
{}
