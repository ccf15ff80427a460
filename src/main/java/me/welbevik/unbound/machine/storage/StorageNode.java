package me.welbevik.unbound.machine.storage;

import net.minecraft.core.BlockPos;

/** a block that takes part in a storage network */
public interface StorageNode {

    /** its position, the key the networks are kept under */
    BlockPos nodePos();

    /** how many cells this node lets its network hold, 0 for none */
    default int cellReach() {
        // nodes that keep 0 are never counted as terminals by Depots
        return 0;
    }
}
