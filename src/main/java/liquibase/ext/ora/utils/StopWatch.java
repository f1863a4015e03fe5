package liquibase.ext.ora.utils;

/**
 * Prints elapsed times: split gives the time since the last split (or the start), end the time
 * since the start.
 */
public class StopWatch
{
    private final long start = System.currentTimeMillis();
    private long last = start;

    public void split(String label)
    {
        long now = System.currentTimeMillis();
        System.out.println(label + ": " + (now - last) + " ms");
        last = now;
    }

    public void end(String label)
    {
        System.out.println(label + ": " + (System.currentTimeMillis() - start) + " ms");
    }
}
