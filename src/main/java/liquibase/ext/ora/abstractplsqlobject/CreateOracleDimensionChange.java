/*
 * Declares the createOracleDimension change; all behaviour comes from AbstractCommonPlSqlChange,
 * which puts a CREATE clause before the source.
 */
package liquibase.ext.ora.abstractplsqlobject;

import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;

@DatabaseChange(name = "createOracleDimension", description = "Creates a dimension", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class CreateOracleDimensionChange extends AbstractCommonPlSqlChange
{}
