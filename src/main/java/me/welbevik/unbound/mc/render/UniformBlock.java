package me.welbevik.unbound.mc.render;

import java.util.Arrays;

/**
 * Host-side values for a uniform block, uploaded by {@link PostPass} as a {@code vec4}
 * array.
 */
public final class UniformBlock implements AutoCloseable {

	/**
	 * The values, laid out as whole {@code vec4} slots.
	 */
	final float[] values;

	/**
	 * The number of values most recently copied in.
	 */
	int count;

	/**
	 * Example: 20 bytes round up to 2 slots, which is 8 floats; 16 bytes give 4 floats; 0 bytes
	 * give an empty block.
	 */
	private UniformBlock(int size) {
		// Size is in bytes, rounded up to whole 16-byte vec4 slots of four floats each.
		this.values = new float[(size + 15) / 16 * 4];
	}

	/**
	 * Allocates one block.
	 *
	 * @param name diagnostic label
	 * @param values block size in bytes
	 */
	public static UniformBlock create(String name, int values) {
		return new UniformBlock(values);
	}

	/**
	 * Allocates a block; the ring size is ignored and a single block is returned.
	 *
	 * @param name diagnostic label
	 * @param values block size in bytes
	 * @param count number of blocks in the ring
	 * @return the block
	 */
	public static UniformBlock ring(String name, int values, int count) {
		return new UniformBlock(values);
	}

	/**
	 * Moves to the next block of the ring.
	 */
	public void next() {
		// One block, not a ring.
	}

	/**
	 * Copies {@code data}'s first {@code length} values into the block, and zeroes the
	 * rest.
	 */
	public void put(float[] data, int length) {
		// Input longer than the block is cut to fit. A negative length makes arraycopy throw
		// before anything is written.
		int copied = Math.min(length, this.values.length);

		System.arraycopy(data, 0, this.values, 0, copied);
		// Zeroing the tail stops values from an earlier, longer put from being uploaded again.
		java.util.Arrays.fill(this.values, copied, this.values.length, 0.0F);

		// Records how many values were actually copied, which is at most the block's capacity.
		this.count = copied;
	}

	/**
	 * Varargs form of {@link #put(float[], int)}.
	 */
	public void put(float... data) {
		this.put(data, data.length);
	}

	@Override
	public void close() {
		// Nothing to free.
	}

}
