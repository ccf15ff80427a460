package me.welbevik.unbound.life;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.attribute.BedRule;
import net.minecraft.world.level.Level;

/**
 * Sleeping and respawning in <b>airless</b> dimensions.
 */
public final class Respawn {

    private Respawn() {}

    /** Whether these rules apply: the dimension is not breathable. */
    public static boolean applies(Level level) {
        // The same test as Air.airless.
        return Air.airless(level);
    }

    /**
     * The bed rule for an airless dimension: based on {@code fallback}, with
     * sleeping refused by a message.
     */
    public static BedRule bed(BedRule fallback) {
        // Only canSleep and destroyOnLeave come from fallback. The other fields are fixed here,
        // and the no-sleep message is always attached.
        return new BedRule(fallback.canSleep(), BedRule.Rule.ALWAYS, false,
                fallback.destroyOnLeave(),
                Optional.of(Component.translatable("message.unbound.respawn.no_sleep")));
    }

    /** Whether the place above the given block is <b>breathable</b> to respawn in. */
    public static boolean breathable(ServerLevel level, BlockPos pos) {
        // The block above is tested at its center, so a respawn block in a breathable dimension
        // always passes.
        return Air.breathable(level, pos.above());
    }

    /** The message when there is no air to respawn in. */
    public static Component noAir() {
        return Component.translatable("message.unbound.respawn.no_air");
    }
}
