package unnamed;

import java.util.Vector;

/*
 * The EventDispatcher is a reusable object for sending events to
 * attached listeners
 */
public final class EventDispatcher {
    /**
     * Dispatching is on from construction.
     */
    private boolean    enabled;

    // Create an instance of the Event Dispatcher
    private final static EventDispatcher instance         = new EventDispatcher();
    // the shared task runner
    private final static ThreadPool     taskRunner        = ThreadPool.getInstance();

    private final Vector         listeners = new Vector();
    private final PoolManager stateHolder  = PoolManager.getInstance();
    /**
     * A snapshot of listeners, rebuilt under the lock on every add and remove. dispatch reads it
     * without locking and so always sees one complete array.
     */
    private volatile MapNavigationPage[] listenerArray;

    private EventDispatcher() {
        this.enabled = true;
    }

    /**
     * enables the event dispatcher
     */
    final void enable() {
        enabled = true;
    }

    /**
     * adds a listener for notification of new events
     *
     * @param listener the listener to add
     */
    final void addListener(MapNavigationPage listener) {
        synchronized (listeners) {
            listeners.addElement(listener);
            // Duplicate adds are kept. removeElement drops only the first match.
            listenerArray = new MapNavigationPage[listeners.size()];
            listeners.copyInto(listenerArray);
        }
    }

    /**
     * gets a new state object from the state pool
     *
     * @return MapViewState
     */
    final MapViewState getState() {
        return stateHolder.acquire();
    }

    /**
     * hands a state object to the attached listeners on the task runner
     *
     * @param state a new state object
     */
    final void dispatch(MapViewState state) {

        // nothing to do when disabled or without a state
        if( !enabled || state == null ) return;

        // The field is read once, so a concurrent add or remove cannot change the array during
        // this dispatch.
        final MapNavigationPage[] finalListeners = listenerArray;

        // if the array exists and is non zero
        if (finalListeners != null && finalListeners.length != 0) {
            try {
                NotifyTask task = new NotifyTask(this, finalListeners, state);
                // fire the update control task
                taskRunner.execute(task);
            } catch (Exception e) {
                // the event is dropped
            } catch (Throwable e) {
                throw e;
            } 
        }
    }

    /**
     * disables event dispatching
     */
    final void disable() {
        enabled = false;
    }

    /**
     * removes a listener from the list of attached listeners
     *
     * @param listener the listener to remove
     */
    final void removeListener(MapNavigationPage listener) {
        synchronized (listeners) {
            listeners.removeElement(listener);
            listenerArray = new MapNavigationPage[listeners.size()];
            listeners.copyInto(listenerArray);
        }
    }

    /**
     * wrapper to get a handle to the singleton
     *
     * @return the handle to the one and only EventDispatcher
     */
    final static EventDispatcher getInstance() {
        return instance;
    }

    static PoolManager getStateHolder(EventDispatcher source) { return source.stateHolder; }
}
