package go;

/**
 * Java side of the bridge to the Go core: loads libgojni and keeps Go objects alive while a Java
 * proxy holds their refnum.
 */
public class Seq {

    static {
        System.loadLibrary("gojni");
        init();
    }

    private Seq() {}

    /**
     * Has no body; a call only forces the library to load.
     */
    public static void touch() {}

    private static native void init();

    /**
     * Adds a Go reference for refnum on behalf of obj, which is about to hand the number to Go.
     */
    public static native void incGoRef(int refnum, Proxy obj);

    /**
     * Ties the Go object behind refnum to obj, so Go releases it once obj is collected.
     */
    public static native void trackGoRef(int refnum, Proxy obj);

    /**
     * A Java object that stands for a Go object by refnum.
     */
    public interface Proxy {
        int incRefnum();
    }
}
