/*
 * Hands one MapViewState to every non-null page in array order, then releases it to the
 * dispatcher's state holder.
 */
package unnamed;

/**
 * Notifies each page of a new view state, then returns the state to the pool.
 */
final class NotifyTask implements Runnable
{
    
    private MapNavigationPage[] tasks;
    private MapViewState context;
    private final EventDispatcher dispatcher;

    NotifyTask(EventDispatcher dispatcher, MapNavigationPage[] tasks, MapViewState context)
    {
        this.dispatcher = dispatcher;
        this.tasks = tasks;
        this.context = context;
    }

    public final void run()
    {
        try
        {
            if(tasks != null && context != null)
            {
                int i = tasks.length;
                // Each page call has its own catch, so an exception in one page does not stop the
                // rest; the outer catch also absorbs a failing release.
                for(int j = 0; j < i; j++)
                    try
                    {
                        if(tasks[j] != null)
                            tasks[j].onStateChanged(context);
                    }
                    catch(Exception e) { }

            }
            EventDispatcher.getStateHolder(dispatcher).release(context);
        }
        catch(Exception e) { }
    }

}
