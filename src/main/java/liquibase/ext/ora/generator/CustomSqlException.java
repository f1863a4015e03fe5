package liquibase.ext.ora.generator;

/**
 * A script that the script runner reported as failed, with its last error message.
 */
public class CustomSqlException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CustomSqlException(String message)
    {
        super(message);
    }
}
