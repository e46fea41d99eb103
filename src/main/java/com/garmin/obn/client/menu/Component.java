package com.garmin.obn.client.menu;

import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.syspage.KeyCodes;

/**
 * Base for panel widgets. ContainerPanel hit-tests x, y, width and height, and every default
 * answer is 1.
 */
public abstract class Component {

    protected CommandResolver provider = null;

    /**
     * Position of this component.
     */
    protected int x;
    protected int y;

    /**
     * The total dimensions of this component.
     */
    protected int width;
    protected int height;

    public final void setProvider( CommandResolver provider ) {
        this.provider = provider;
    }

    public final int getWidth() { return width; }

    public final int getHeight() { return height; }

    public final void setX( int newX ) {
        x = newX;
    }

    public final void setY( int newY ) {
        y = newY;
    }

    protected int keyAction( int button ) {
        return 1;
    }

    public int queryItem( int button ) {
        return 1;
    }

    /**
     * Handle user interaction with the keypad or touchscreen
     *
     * @param event command
     * @return action result as an int flag. Defaults to <code>1</code>
     */
    public int handleInput( KeyCodes event ) {
        return 1;
    }

    /**
     * active is true only for the component at the panel's selected index.
     */
    protected abstract void paint( MidpGfx g, boolean active );

    public int commitPendingKey() { return 1; }

    public void onShow() {
        // do nothing
    }

    public void onHide() {
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }
}
