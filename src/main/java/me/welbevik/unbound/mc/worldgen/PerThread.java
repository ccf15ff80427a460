package me.welbevik.unbound.mc.worldgen;

import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

/**
 * A get-only stand-in for {@link ThreadLocal}. Each thread may claim a single CAS-published slot and
 * thereafter reads its own value through a plain array-element load.
 *
 * <p>Slots are picked by thread id and never removed. When two threads map to the same slot, the one
 * that does not own it falls through to the classic {@link ThreadLocal}.
 */
public final class PerThread<T> {

	/**
	 * Must stay a power of two: the thread-id mask below depends on it.
	 */
	private static final int STRIPES = 64;

	private record Slot<T>(Thread owner, T value) {}

	private final AtomicReferenceArray<Slot<T>> slots = new AtomicReferenceArray<>(STRIPES);
	private final ThreadLocal<T> fallback;
	private final Supplier<T> make;

	public PerThread(Supplier<T> make) {
		this.make = make;
		this.fallback = ThreadLocal.withInitial(make);
	}

	public T get() {
		Thread thread = Thread.currentThread();
		// Masking keeps the low six bits, so thread id 70 maps to slot 6 (70 & 63).
		int hash = (int) (thread.threadId() & (STRIPES - 1));

		// Relaxed load: a slot is published by CAS and its fields are final, so comparing the
		// owner to the current thread needs no acquire.
		Slot<T> slot = this.slots.getPlain(hash);
		if (slot != null) {
			return slot.owner() == thread ? slot.value() : this.fallback.get();
		}

		// Slot is free: try to claim it. On contention just use the classic ThreadLocal.
		slot = new Slot<>(thread, this.make.get());
		if (this.slots.compareAndSet(hash, null, slot)) {
			return slot.value();
		}
		return this.fallback.get();
	}
}
