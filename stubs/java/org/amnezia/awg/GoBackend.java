/*
 * Stand-in for the AmneziaWG native bridge (library wg-go), which no package registry serves.
 * Declarations only, so that NativeAwgTransport compiles; the native AmneziaWG pilot is a separate
 * test build and stays off here (manifest flag ru.obtatix.vpn.NATIVE_AWG_PILOT is false). Any call
 * fails as a missing native library would.
 */
package org.amnezia.awg;

public final class GoBackend {
    private GoBackend() {
    }

    public static native int awgTurnOn(String name, int tunFd, String settings);

    public static native void awgTurnOff(int handle);

    public static native int awgIsRunning(int handle);

    public static native int awgGetSocketV4(int handle);

    public static native int awgGetSocketV6(int handle);

    public static native String awgGetConfig(int handle);

    public static native int awgBeginTunReplace(int handle);

    public static native int awgReplaceTun(int handle, int tunFd);

    public static native void awgCancelTunReplace(int handle);
}
