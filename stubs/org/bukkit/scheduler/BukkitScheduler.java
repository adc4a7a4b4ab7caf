// Stand-in for the Bukkit API: only what LinkingMC calls.
package org.bukkit.scheduler;

import java.io.PrintStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
    /** 50 ms on a server; a test may make the stand-in's ticks shorter. */
    public static long tickMillis = 50;

    private final ScheduledExecutorService mainThread;
    private final ScheduledExecutorService asyncThreads = Executors.newScheduledThreadPool(4);
    private final PrintStream out;

    public BukkitScheduler(ScheduledExecutorService mainThread, PrintStream out) {
        this.mainThread = mainThread;
        this.out = out;
    }

    /**
     * These scheduling methods return nothing. In Bukkit they return a BukkitTask the caller can
     * cancel.
     */
    public void runTask(JavaPlugin plugin, Runnable task) {
        mainThread.execute(logged(task));
    }

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delayTicks) {
        mainThread.schedule(logged(task), delayTicks * tickMillis, TimeUnit.MILLISECONDS);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        asyncThreads.execute(logged(task));
    }

    public void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delayTicks, long periodTicks) {
        asyncThreads.scheduleAtFixedRate(logged(task), delayTicks * tickMillis, periodTicks * tickMillis, TimeUnit.MILLISECONDS);
    }

    public void shutdown() {
        asyncThreads.shutdownNow();
    }

    private Runnable logged(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace(out);
            }
        };
    }
}
