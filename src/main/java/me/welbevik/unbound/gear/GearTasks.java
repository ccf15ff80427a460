package me.welbevik.unbound.gear;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

/**
 * Delayed work for gear: tasks pinned to a level's game time and run from
 * its tick. They are kept in memory only and are not persisted.
 */
public final class GearTasks {

    private record Task(long at, Runnable action) {}

    private static final Map<ServerLevel, List<Task>> TASKS = new WeakHashMap<>();

    private GearTasks() {}

    public static void later(ServerLevel level, int ticks, Runnable action) {
        synchronized (TASKS) {
            TASKS.computeIfAbsent(level, l -> new ArrayList<>())
                    .add(new Task(level.getGameTime() + Math.max(0, ticks), action));
        }
    }

    /** Drops all tasks staged for a level. */
    public static void forget(ServerLevel level) {
        synchronized (TASKS) {
            TASKS.remove(level);
        }
    }

    public static void tick(ServerLevel level) {
        List<Task> ready = new ArrayList<>();
        synchronized (TASKS) {
            List<Task> tasks = TASKS.get(level);
            if (tasks == null || tasks.isEmpty()) return;
            long now = level.getGameTime();
            tasks.removeIf(task -> {
                if (task.at() <= now) {
                    ready.add(task);
                    return true;
                }
                return false;
            });
        }
        for (Task task : ready) {
            task.action().run();
        }
    }
}
