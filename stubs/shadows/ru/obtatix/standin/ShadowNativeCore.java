/*
 * Robolectric shadow standing in for NativeCore, the JNI bridge of libobtatix_core that launches
 * the engine process (README, "Stand-ins"). start launches EngineStandIn as its own process on
 * the runtime config; isAlive, stop and exitStatus follow that process.
 */
package ru.obtatix.standin;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ru.obtatix.vpn.NativeCore;

@Implements(value = NativeCore.class, isInAndroidSdk = false)
public class ShadowNativeCore {
    private static final Map<Integer, Process> ENGINES = new HashMap<>();
    private static int next = 1;
    private static String status = "not-started";

    /**
     * Under Robolectric this empty body replaces NativeCore's static initializer, so none of that
     * class's static setup runs.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static synchronized int start(String path, String workDir, String config, int tunFd,
                                            String log) throws IOException {
        if (!new File(path).isFile()) throw new IOException("exec-errno=2");
        Process process = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("standin.classpath", "target/test-classes"),
                EngineStandIn.class.getName(), config, log)
                .directory(new File(workDir)).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(log))).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
        ENGINES.put(next, process);
        status = "running";
        return next++;
    }

    @Implementation
    protected static synchronized boolean isAlive(int handle) {
        Process process = ENGINES.get(handle);
        return process != null && process.isAlive();
    }

    @Implementation
    protected static synchronized void stop(int handle) {
        Process process = ENGINES.remove(handle);
        if (process == null) return;
        process.destroy();
        try {
            int code = process.waitFor();
            status = code > 128 ? "signal=" + (code - 128) : "exit=" + code;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    @Implementation
    protected static synchronized String exitStatus() {
        for (Map.Entry<Integer, Process> engine : ENGINES.entrySet()) {
            if (engine.getValue().isAlive()) return "running";
            int code = engine.getValue().exitValue();
            status = code > 128 ? "signal=" + (code - 128) : "exit=" + code;
        }
        return status;
    }
}
