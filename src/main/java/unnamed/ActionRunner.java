/*
 * Runnable that calls commitState on its NavMapController and silently discards any Exception
 * thrown.
 */
package unnamed;

final class ActionRunner implements Runnable
{
    private final NavMapController target;

    private ActionRunner(NavMapController c)
    {
        target = c;
    }

    public final void run()
    {
        try
        {
            target.commitState();
        }
        catch (Exception e)
        {
            // ignore
        }
    }

    /**
     * The second argument is ignored; this only delegates to the private constructor.
     */
    ActionRunner(NavMapController c, Object w)
    {
        this(c);
    }
}
