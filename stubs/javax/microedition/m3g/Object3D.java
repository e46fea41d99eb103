/*
 * Stand-in for javax.microedition.m3g.Object3D (JSR-184, Mobile 3D Graphics), which MicroEmulator
 * does not provide. Only getUserObject() is here, the one member the program calls (device
 * M3gHttpConnection); the Loader stand-in fills it with the object's user parameters.
 */
package javax.microedition.m3g;

public abstract class Object3D {

    private Object userObject;

    Object3D() {
    }

    /**
     * As set by the Loader: a Hashtable mapping each user parameter id (Integer) to its value
     * (byte[]), or null when the object has no user parameters.
     */
    public Object getUserObject() {
        return userObject;
    }

    void setLoadedUserObject(Object userObject) {
        this.userObject = userObject;
    }
}
