package unnamed;

import java.util.Vector;

/**
 * EventDispatcher is a container of listeners, and notifies those listeners of events.
 */
public final class EventDispatcher {  
    private EventDispatcher() {  
    	m_enabled = true;
    }
    
    /**
     * Enable the dispatching of events.
     * @see #disable
     */
    final void enable() {
        m_enabled = true;
    }

    
    
    /**
     * Add a listener
     * @see #removeListener
     */
    final void addListener(MpmPage listener) {
        synchronized(m_listeners) {
            m_listeners.addElement(listener);
            // A fresh array is built on every change, so dispatch reads m_listenerArray without
            // locking and keeps the snapshot it took.
            m_listenerArray = new MpmPage[m_listeners.size()];
            m_listeners.copyInto(m_listenerArray);
        }
    }

    /**
     * Get the current state of the map state provider associated with this EventDispatcher.
     */
    final MapState getState() {
        return m_mapState.getState();
    }

    /**
     * Dispatch an event to registered listeners.
     * The callbacks are executed off-thread, avoiding delays in
     * responding
     */
    final void dispatch(final MapState event) {
        // The event is dropped when dispatching is disabled, the event is null, there are no
        // listeners, or the callback cannot be queued.
        if (m_enabled && event != null && m_listenerArray != null && m_listenerArray.length != 0) {
            final MpmPage[] listeners = m_listenerArray;

            try {
                CallbackRunner cr = new CallbackRunner(this, listeners, event, null);
                m_eventQueue.execute(cr);
            }
            catch (Exception ignore) {
            }
        }
    }

    /**
     * Disable the dispatching of events.
     * @see #enable
     */
    final void disable() {
        m_enabled = false;        
    }

    /**
     * @see #addListener
     */
    final void removeListener(MpmPage listener) {
        synchronized(m_listeners) {
            m_listeners.removeElement(listener);
            m_listenerArray = new MpmPage[m_listeners.size()];
            m_listeners.copyInto(m_listenerArray);
        }
    }

    /**
     * Get the singleton instance.
     */
    static final EventDispatcher getInstance() {
        return INSTANCE;
    }
    
    static MapStateProvider getSource(EventDispatcher dispatcher)  {
        return dispatcher.m_mapState;
    }

    // Singleton instance
    private static final EventDispatcher INSTANCE = new EventDispatcher();
    private boolean m_enabled = true;
    /**
     * This is assigned after INSTANCE is built, so the constructor must not use it.
     */
    private static final ThreadPool m_eventQueue = ThreadPool.getInstance();
    private final Vector m_listeners = new Vector();
    private final MapStateProvider m_mapState = MapStateProvider.getInstance();
    private MpmPage[] m_listenerArray;
}
