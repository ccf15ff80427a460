// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.placement.StructurePlacement: which chunks may start a structure.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public abstract class StructurePlacement {
    /** A placement as a data pack writes it; the stand-in reads the random spread kind. */
    public static final Codec<StructurePlacement> CODEC = RecordCodecBuilder.<RandomSpreadStructurePlacement>create(instance -> instance.group(
            Codec.STRING.validate(type -> type.equals("minecraft:random_spread") ? DataResult.success(type)
                    : DataResult.error(() -> "Unread placement type " + type))
                    .fieldOf("type").forGetter(placement -> "minecraft:random_spread"),
            Codec.intRange(0, 4096).fieldOf("spacing").forGetter(RandomSpreadStructurePlacement::spacing),
            Codec.intRange(0, 4096).fieldOf("separation").forGetter(RandomSpreadStructurePlacement::separation),
            Codec.intRange(0, Integer.MAX_VALUE).fieldOf("salt").forGetter(StructurePlacement::salt)
    ).apply(instance, (type, spacing, separation, salt) -> new RandomSpreadStructurePlacement(spacing, separation, salt))).flatXmap(
            DataResult::success,
            placement -> placement instanceof RandomSpreadStructurePlacement spread ? DataResult.success(spread)
                    : DataResult.error(() -> "Not a random spread"));

    private final int salt;

    protected StructurePlacement(int salt) {
        this.salt = salt;
    }

    public int salt() {
        return salt;
    }

    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        // Only the spread check runs here, while Minecraft's placement also applies frequency
        // reduction and the exclusion zone against other structures, so this stub accepts every
        // chunk the spread picks.
        return isPlacementChunk(state, chunkX, chunkZ);
    }

    protected abstract boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ);
}
