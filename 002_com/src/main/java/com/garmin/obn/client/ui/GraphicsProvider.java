/*
 * Static access point to a single installed provider of sprites and theme resources; setInstance
 * must run before getSprite or getResources, otherwise they dereference a null instance.
 */
package com.garmin.obn.client.ui;

import unnamed.Sprite;

public abstract class GraphicsProvider {

    private static GraphicsProvider instance;

    protected abstract Sprite createSprite(int i);

    protected abstract Theme createResources();

    static void setInstance(GraphicsProvider provider) {
        instance = provider;
    }

    public static Sprite getSprite(int i) {
        // Each call goes to the installed provider's factory method.
        return instance.createSprite(i);
    }

    public static Theme getResources() {
        return instance.createResources();
    }
}
