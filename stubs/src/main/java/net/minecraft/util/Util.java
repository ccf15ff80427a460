// Stand-in for Minecraft's net.minecraft.util.Util: clocks, worker pools and small helpers.
package net.minecraft.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    /**
     * An unbounded cached pool of identically named daemon threads, whereas Minecraft's background
     * pool is a bounded fork-join pool.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(daemon("Worker"));
    private static final ExecutorService IO = Executors.newCachedThreadPool(daemon("IO-Worker"));

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    public static long getMillis() {
        return getNanos() / 1_000_000L;
    }

    public static long getNanos() {
        return System.nanoTime();
    }

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }

    public static ExecutorService ioPool() {
        return IO;
    }
}
