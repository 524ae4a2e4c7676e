package ru.obtatix.vpn;

import java.io.IOException;

/**
 * Entry points into the obtatix_core library, loaded once when this class is first used.
 */
public final class NativeCore {
    static { System.loadLibrary("obtatix_core"); }
    private NativeCore() {}
    /**
     * Returns a handle for isAlive and stop; exitStatus takes no handle.
     */
    public static native int start(String path, String addr, String user, int tlsMode,
                                   String token) throws IOException;
    public static native boolean isAlive(int handle);
    public static native void stop(int handle);
    public static native String exitStatus();
}
