package me.welbevik.unbound.life;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.welbevik.unbound.worldgen.DeepDungeon;
import me.welbevik.unbound.worldgen.deep.HullPiece;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * How much of the {@link Climate climate} reaches a player inside a
 * <b>Deep Dungeon</b>, judged by the sky light at the player's eyes.
 * <p>
 * From sky light {@code 12} up, or outside the dungeon, everything reaches
 * the player; at {@code 6} and below only {@link #INSIDE}; in between it
 * rises linearly.
 */
public final class DungeonShelter {

    /** The share of the climate deep inside a dungeon. */
    public static final float INSIDE = 0.1F;

    /** The sky light at or below which the shelter is full. */
    private static final int CLOSED = 6;

    /** The sky light from which there is no shelter. */
    private static final int OPEN = 12;

    /** How often, in ticks, the share is measured again. */
    private static final int EVERY = 20;

    /** The last measured {@link #share shelter} of each player. */
    private static final Map<UUID, Float> SHARE = new HashMap<>();

    private DungeonShelter() {}

    /**
     * The share, {@link #INSIDE} ... {@code 1}, of the climate that reaches
     * the player.
     */
    public static float share(ServerPlayer player) {
        UUID id = player.getUUID();
        Float held = SHARE.get(id);
        // spread the measuring of different players over different ticks
        if (held != null && (player.tickCount + player.getId()) % EVERY != 0) return held;

        float share = measure(player);
        SHARE.put(id, share);
        return share;
    }

    private static float measure(ServerPlayer player) {
        ServerLevel level = player.level();
        BlockPos eye = BlockPos.containing(player.getEyePosition());
        int light = level.getBrightness(LightLayer.SKY, eye);
        // Sky light is checked first, so a bright spot skips the structure lookup.
        if (light >= OPEN || !inside(level, eye)) return 1;
        if (light <= CLOSED) return INSIDE;
        // Light 9 gives (9 - 6) / 6 = 0.5, and a share of 0.1 + 0.5 × 0.9 = 0.55.
        return Mth.lerp((light - CLOSED) / (float) (OPEN - CLOSED), INSIDE, 1);
    }

    /** Whether the position lies in a Deep Dungeon piece other than its hull. */
    private static boolean inside(ServerLevel level, BlockPos eye) {
        StructureStart start = level.structureManager().getStructureWithPieceAt(
                eye, structure -> structure.value() instanceof DeepDungeon);
        // No Deep Dungeon at the eye means no shelter.
        if (!start.isValid()) return false;
        for (StructurePiece piece : start.getPieces()) {
            // the hull does not count as shelter
            if (!(piece instanceof HullPiece) && piece.getBoundingBox().isInside(eye)) return true;
        }
        return false;
    }

    /**
     * Called from Climate.forget so the cache does not keep players who left.
     */
    static void forget(ServerPlayer player) {
        SHARE.remove(player.getUUID());
    }
}
