package com.garmin.obn.client.menu;

import java.util.Vector;

import com.garmin.obn.client.gfx.GfxRect;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.syspage.KeyCodes;
import com.garmin.obn.client.syspage.MenuItem;
import com.garmin.obn.client.volumeui.VolumeWidget;

/**
 * Abstract base class representing a drawn panel/page
 */
public abstract class ContainerPanel {

    /**
     * List of all UI components added to this panel.
     */
    protected Component[] components = new Component[10];
    /**
     * Parallel to components: slot i in both arrays describes the same component, and both hold at
     * most 10 entries.
     */
    private int[] componentTypes = new int[10];

    protected int componentCount;
    protected boolean active;
    protected boolean visible;
    private int selectedIndex;
    private String title = ""; //$NON-NLS-1$

    /**
     * Dirty flag, set whenever the listener list changes.
     */
    private boolean dirty = true;

    private boolean navEnabled = true;

    /**
     * The listener vector is only changed while holding this object's monitor.
     */
    private PageModel lock;

    protected LabelItem overlay = null;

    protected ContainerPanel() {
        super();
        componentCount = 0;
        selectedIndex = 0;
        active = false;
        visible = true;

        lock = new PageModel(this);
    }

    /**
     * Called to dispatch the event associated with a particular menu
     * item to the SelectionListener for this panel.
     */
    protected void dispatchEvent( MenuItem item ) {
        if ( listener != null )
            listener.onItemSelected( item );
    }

    /**
     * Queries the selected component for the given button.
     */
    protected int queryCurrent( int button ) {
        // With no components this returns 1 without reading the array; otherwise the selected
        // component answers.
        return componentCount > 0
                ? components[selectedIndex].queryItem(button)
                : 1;
    }

    protected abstract void paint( MidpGfx g );

    /**
     * Override the current event dispatcher with the one provided.
     *
     * @param newListener new event dispatcher for all subsequent button events.
     *            Pass null to clear the current listener.
     */
    public void setListener( SelectionListener newListener ) {
        listener = newListener;
    }

    /**
     * Empty hook for subclasses.
     */
    void onResume() {
    }

    /**
     * Empty hook for subclasses.
     */
    void onExit() {
    }

    /**
     * Calls onShow() on every component currently referenced by the panel.
     */
    protected void destroyComponents() {
        for ( Component can : components )
            if ( can != null )
                can.onShow();
    }

    protected final int getSelectedIndex() {
        return selectedIndex;
    }

    protected boolean isActive() {

        return active;
    }

    private Vector listeners = new Vector();

    public void addListener( MenuItem item ) {
        synchronized ( lock ) {
            listeners.addElement( item );
        }

        // The dirty flag is set outside the lock, after the vector has already changed.
        dirty = true;
    }

    public final void removeListener( MenuItem item ) {
        synchronized ( lock ) {
            listeners.removeElement( item );
        }

        dirty = true;
    }

    protected int resolveKey( int key ) {
        return resolveKeyAction( key );
    }

    protected SelectionListener listener = null;

    protected int resolveKeyAction( int key ) {
        // With no components this returns 1, the same default that Component.keyAction gives.
        return componentCount > 0
                ? components[selectedIndex].keyAction(key)
                : 1;
    }

    protected int defaultKeyResult( int key ) {
        return 1;
    }

    protected final void paintComponents( MidpGfx g ) {
        // Only slots below componentCount are painted, and only the selected one is drawn as
        // active.
        for ( int c = 0; c < componentCount; c++ )
            components[c].paint(g, c == selectedIndex);
    }

    public final void selectItem( int index ) {
        // The outgoing edit field is notified before selectedIndex changes, and the incoming one
        // after.
        if ( index < componentCount ) {
            // trigger focus events for edit fields as they
            // are selected/deselected
            Component selected = components[selectedIndex];

            if ( selected instanceof EditField )
                ((EditField) selected).onFocus();

            selectedIndex = index;
            selected = components[selectedIndex];

            if ( selected instanceof EditField )
                ((EditField) selected).onBlur();
        }
    }

    /**
     * Menu key 1005 passes the select and back key values to handleCommand, and 1006 asks the
     * selected component for button 5. Any other key hit-tests every component, treating those two
     * values as a point, and returns 1 if nothing is hit.
     */
    public int handleInput( KeyCodes event ) {
        int result = 1;
        int key = event.getMenuKey();
        switch ( key ) {
            case 1005: {
                result = handleCommand( event.getSelectKey(),
                                        event.getBackKey() );
            }
                break;
            case 1006: {
                result = queryDefault();
            }
                break;
            default: {
                // Every component is tested, so where rectangles overlap the last hit component's
                // result is returned.
                for ( int c = 0; c < componentCount; c++ )
                    if ( GfxRect.containsPoint(components[c].x,
                                               components[c].y,
                                               components[c].width,
                                               components[c].height,
                                               event.getSelectKey(),
                                               event.getBackKey()) ) {

                        // For key 1002 the hit component is selected and the screen cleared before
                        // it handles the event.
                        if ( key == 1002 ) {
                            if ( c != selectedIndex ) {
                                selectItem( c );
                                refreshScreen();
                            }
                        }

                        result = components[c].handleInput(event);
                    }
            }
        }

        return result;
    }

    protected final int queryDefault() {
        return queryCurrent( 5 );
    }

    protected int handleCommand( int selectEvent, int backEvent ) {
        return resolveKey( 5 );
    }

    public int addComponent( Component comp ) {
        // When the array is full the count stays at 10, so the last slot is overwritten rather
        // than extended.
        if ( componentCount < components.length )
            componentCount++;

        components[componentCount - 1] = null;
        components[componentCount - 1] = comp;
        // Every new slot starts as plain; the head and tail adders retag it afterwards.
        componentTypes[componentCount - 1] = TYPE_PLAIN;
        return componentCount - 1;
    }

    private static int TYPE_PLAIN = 0;
    private static int TYPE_HEAD = 1;
    private static int TYPE_TAIL = 2;

    /**
     * Head and tail slots are cast to EditField by findNextFocus, which is why only edit fields
     * are accepted here.
     */
    public final int addHeadComponent( EditField comp ) {
        int index = addComponent( comp );
        componentTypes[index] = TYPE_HEAD;
        return index;
    }

    public final int addTailComponent( EditField comp ) {
        int index = addComponent( comp );
        componentTypes[index] = TYPE_TAIL;
        return index;
    }

    /**
     * Only the most recently added component can be removed; any other argument returns null and
     * changes nothing. Must not be called on an empty panel, because the index would be -1.
     */
    public Component removeComponent( Component component ) {
        Component result = null;
        if ( components[componentCount - 1] == component ) {
            components[componentCount - 1] = null;
            componentCount--;
            if ( selectedIndex >= componentCount && selectedIndex > 0 )
                selectedIndex = componentCount - 1;
            result = component;
        }

        return result;
    }

    /**
     * Returns the current set of panel components.
     *
     * @return the internal array of panel components.
     */
    public final Component[] getComponents() {
        // The array always has length 10 and holds nulls past componentCount, so callers must
        // bound loops by getComponentCount.
        return components;
    }

    protected final int getComponentCount() {
        return componentCount;
    }

    /**
     * Returns the index to focus next, or -1. Example: with selection 3 and empty heads at 1
     * and 5, the result is 5. Filled heads are skipped.
     */
    protected final int findNextFocus() {
        int result = -1;
        boolean tailFound = false;
        boolean tailFilled = false;

        // head fields from the selected index onward are preferred
        for ( int c = selectedIndex; c < componentCount; c++ )
            if ( componentTypes[c] == TYPE_HEAD ) {
                if ( !((EditField) components[c]).isFilled() ) {
                    result = c;
                    break;
                }
            }

        // then head fields before the selected index
        if ( result == -1 )
            for ( int c = 0; c < selectedIndex; c++ )
                if ( componentTypes[c] == TYPE_HEAD ) {
                    if ( !((EditField) components[c]).isFilled() ) {
                        result = c;
                        break;
                    }
                }

        // no head field was found
        if ( result == -1 ) {

            // tail fields are considered only if some exist and none is filled
            for ( int c = 0; !tailFilled && c < componentCount; c++ )
                if ( componentTypes[c] == TYPE_TAIL ) {
                    tailFound = true;
                    if ( ((EditField) components[c]).isFilled() )
                        tailFilled = true;
                }

            if ( tailFound && !tailFilled ) {
                // first tail field from the selected index onward
                for ( int c = selectedIndex; c < componentCount; c++ )
                    if ( componentTypes[c] == TYPE_TAIL ) {
                        result = c;
                        break;
                    }

                // otherwise the first tail field before the selected index
                if ( result == -1 )
                    for ( int c = 0; c < selectedIndex; c++ )
                        if ( componentTypes[c] == TYPE_TAIL ) {
                            result = c;
                            break;
                        }
            }
        }

        return result;
    }

    /**
     * Callback invoke when this Panel is about to be replaced by another on the
     * page stack.
     */
    public void onHide() {
        for ( Component can : components )
            if ( can != null )
                can.onHide();
    }

    /**
     * Key 3 moves forward and key 8 moves back. Each returns 2 after moving and 0 at either end.
     * Keys 13 and 14 push a VolumeWidget only while navigation is enabled, and every other key
     * returns 1.
     */
    public int handleNavKey( int key ) {
        int result = 1;
        switch ( key ) {
            case 3: {
                if ( selectedIndex < componentCount - 1 ) {
                    selectItem( selectedIndex + 1 );
                    refreshScreen();
                    result = 2;
                }
                else
                    result = 0;
            }
                break;
            case 8: {
                if ( selectedIndex > 0 ) {
                    selectItem( selectedIndex - 1 );
                    refreshScreen();
                    result = 2;
                }
                else
                    result = 0;
            }
                break;
            case 13:
            case 14: {
                if ( navEnabled && (key == 13 ||
                    key == 14) ) {
                    PageManager.pushPage( new VolumeWidget() );
                    result = 2;
                }
            }
                break;
        }
        return result;
    }

    public final int commitPendingKey() {
        // With no components the result is 1.
        return componentCount > 0
                ? components[selectedIndex].commitPendingKey()
                : 1;
    }

    /**
     * Returns a short title describing the page that can be
     * optionally rendered at the top of the screen.
     *
     * @return short title describing the page
     */
    public final String getTitle() { return title; }

    /**
     * Sets a short title that may be displayed at the top of the screen.
     *
     * @param newTitle short title describing the page
     */
    public final void setTitle( String newTitle ) { title = newTitle; }

    /**
     * Resets the page lock mode.
     */
    public final void resetLock( int action ) {
        // clear the page lock
        lock.setMode( 0 );
    }

    public final void setNavEnabled( boolean enabled ) {
        navEnabled = enabled;
    }

    public void setOverlay( LabelItem source ) {
        overlay = source;
    }

    public final LabelItem getOverlay() {
        return overlay;
    }

    protected void refreshScreen() {
        PageManager.clearScreen();
    }

    public final boolean isVisible() {
        return visible;
    }

    public void setVisible( boolean visible ) {
        this.visible = visible;
    }

    protected void deactivate() {
        deactivateComponents();
    }

    protected void activate() {
        activateComponents();
    }

    void deactivateComponents() {
        // With no components the selected slot is null, so the instanceof check skips it.
        Component selected = components[selectedIndex];
        if ( selected instanceof EditField )
            ((EditField) selected).onFocus();

        onHide();
    }

    void activateComponents() {
        // The system page height is reset before the selected field and the components are
        // notified.
        PageManager.getSystemPage().setKeyState( 0 );

        Component selected = components[selectedIndex];
        if ( selected instanceof EditField )
            ((EditField) selected).onBlur();

        destroyComponents();
    }

    final boolean isDirty() {
        return dirty;
    }

    final void setDirty( boolean flag ) {
        dirty = flag;
    }

    final PageModel getLock() {
        return lock;
    }

    final Vector getListeners() {
        return listeners;
    }

    public void onResize( int width, int height ) {

    }

    protected final void paintOverlay( MidpGfx g, Object selectedItem ) {
        if ( overlay != null )
            overlay.paint( g, selectedItem );
    }
}
