package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A list of cells for an entity: the entity id, the cell count, then each cell as a varint.
 * On decode the count is clamped to the bytes left in the buffer.
 */
public record DriftCellsPayload(int entity, int[] cells) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DriftCellsPayload> TYPE =
            new CustomPacketPayload.Type<>(ModCommon.id("drift_cells"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DriftCellsPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public DriftCellsPayload decode(RegistryFriendlyByteBuf buf) {
                    int entity = buf.readVarInt();
                    int count = buf.readVarInt();
                    // Every varint takes at least one byte, so the count can never usefully exceed
                    // the bytes left. A count of 1000 with 10 bytes left gives 10 cells, and a
                    // negative count gives none.
                    int[] cells = new int[Math.max(0, Math.min(count, buf.readableBytes()))];
                    for (int i = 0; i < cells.length; i++) cells[i] = buf.readVarInt();
                    return new DriftCellsPayload(entity, cells);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, DriftCellsPayload payload) {
                    buf.writeVarInt(payload.entity());
                    // The length goes before the cells, as decode expects.
                    buf.writeVarInt(payload.cells().length);
                    for (int cell : payload.cells()) buf.writeVarInt(cell);
                }
            };

    @Override
    public CustomPacketPayload.Type<DriftCellsPayload> type() {
        return TYPE;
    }
}
