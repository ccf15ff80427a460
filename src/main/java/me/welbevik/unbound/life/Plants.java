package me.welbevik.unbound.life;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.HydroponicsBlock;
import me.welbevik.unbound.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The <b>plants</b> that cannot grow without air.
 */
public final class Plants {

    /** Plants that <b>need air</b> to grow. */
    public static final TagKey<Block> NEEDS_AIR = TagKey.create(Registries.BLOCK, ModCommon.id("needs_air"));

    private Plants() {}

    /**
     * Whether the plant is kept from growing - {@code true} when it needs
     * air in an airless dimension and nothing supplies it.
     */
    public static boolean stifled(ServerLevel level, BlockPos pos, BlockState state) {
        // Plants outside the tag, or in a breathable dimension, are never stifled.
        if (!state.is(NEEDS_AIR) || !Air.airless(level)) return false;
        // a plant standing on hydroponics grows
        if (level.getBlockState(pos.below()).is(ModBlocks.HYDROPONICS.get())) return false;
        // A plant that HydroponicsBlock.grows accepts is stifled off hydroponics even inside an
        // air zone. It is checked after the hydroponics-below test so it still grows there.
        if (HydroponicsBlock.grows(state)) return true;
        // otherwise only inside an air zone
        return !AirZones.of(level).covers(level, Vec3.atCenterOf(pos));
    }
}
