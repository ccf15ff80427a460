// Stand-in for Architectury's dev.architectury.event.CompoundEventResult: an event answer that passes or interrupts with a value.
package dev.architectury.event;

import org.jspecify.annotations.Nullable;

public final class CompoundEventResult<T> {
    private static final CompoundEventResult<?> PASS = new CompoundEventResult<>(false, null, null);

    private final boolean interruptsFurtherEvaluation;
    private final @Nullable Boolean value;
    private final @Nullable T object;

    private CompoundEventResult(boolean interruptsFurtherEvaluation, @Nullable Boolean value, @Nullable T object) {
        this.interruptsFurtherEvaluation = interruptsFurtherEvaluation;
        this.value = value;
        this.object = object;
    }

    @SuppressWarnings("unchecked")
    public static <T> CompoundEventResult<T> pass() {
        return (CompoundEventResult<T>) PASS;
    }

    public static <T> CompoundEventResult<T> interruptTrue(T object) {
        return new CompoundEventResult<>(true, true, object);
    }
}
