package me.welbevik.unbound.mc.data;

import java.util.ArrayDeque;

import net.minecraft.world.entity.Entity;

/**
 * Per-thread scopes for entity saving and loading.
 *
 * <p>{@link #save} and {@link #load} open a scope; the accessors below are reachable only
 * during one of those calls.
 */
public final class EntitySaves {

    /**
     * Stacks rather than single slots, so a save nested inside another restores the outer writer
     * on return; per thread, so saves on different threads never see each other's scope.
     */
    private static final ThreadLocal<ArrayDeque<DataOut>> OUTPUTS = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<ArrayDeque<DataIn>> INPUTS = ThreadLocal.withInitial(ArrayDeque::new);

    private EntitySaves() {}

    /** The {@link DataOut} being written for the current {@code addAdditionalSaveData}. Throws outside it. */
    public static DataOut output() {
        DataOut out = OUTPUTS.get().peek();
        if (out == null) throw new IllegalStateException("EntitySaves.output() outside of addAdditionalSaveData");
        return out;
    }

    /** The {@link DataIn} being read for the current {@code readAdditionalSaveData}. Throws outside it. */
    public static DataIn input() {
        DataIn in = INPUTS.get().peek();
        if (in == null) throw new IllegalStateException("EntitySaves.input() outside of readAdditionalSaveData");
        return in;
    }

    public static void save(Entity entity, DataOut out, Runnable body) {
        ArrayDeque<DataOut> stack = OUTPUTS.get();
        stack.push(out);
        try {
            body.run();
            // The entity's own data is written after the body has run.
            if (entity instanceof SavesData s) s.saveData(out);
        } finally {
            // Popped in finally, so a throwing body or saveData never leaves a scope that a later
            // output() call would return.
            stack.pop();
        }
    }

    public static void load(Entity entity, DataIn in, Runnable body) {
        ArrayDeque<DataIn> stack = INPUTS.get();
        stack.push(in);
        try {
            body.run();
            // Same order as save: the body reads first, then the entity's own data.
            if (entity instanceof SavesData s) s.loadData(in);
        } finally {
            stack.pop();
        }
    }
}
