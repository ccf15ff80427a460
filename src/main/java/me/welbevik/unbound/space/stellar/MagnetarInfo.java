package me.welbevik.unbound.space.stellar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.registry.ModMagnetar;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Probe readouts and item info lines for the magnetar blocks. */
public final class MagnetarInfo {

    /**
     * Every translation key below is built from this prefix plus a suffix.
     */
    private static final String KEY = "space.unbound.magnetar.";

    private MagnetarInfo() {}

    /** Extra probe lines for the magnetar blocks; at a star place the
     *  slag and the others also tell the seconds until the next quake. */
    public static List<Component> probe(Level level, BlockPos pos, BlockState state) {
        List<Component> lines = new ArrayList<>();
        if (state.is(ModMagnetar.MAGNETAR_SCALE_ORE.get())) {
            lines.add(Component.translatable(KEY + "probe.ore")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        } else if (state.is(ModMagnetar.MAGNETAR_CRUST.get())) {
            lines.add(Component.translatable(KEY + "probe.crust")
                .withStyle(ChatFormatting.RED));
        } else if (state.is(ModMagnetar.SHELL_GLASS.get())) {
            lines.add(Component.translatable(KEY + "probe.glass")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        } else if (!state.is(ModMagnetar.SHELL_SLAG.get())) {
            return lines;
        }
        // Only at a star place: the time to the next quake, rounded up to seconds.
        if (!StarPlaces.is(level)) {
            return lines;
        }
        // Ticks are rounded up to whole seconds: 21 ticks gives 2 s, 20 gives 1 s, 0 gives 0.
        long seconds = (Magnetar.untilQuake(level.getGameTime()) + 19) / 20;
        lines.add(Component.translatable(KEY + "probe.quake", seconds)
            .withStyle(seconds <= 10 ? ChatFormatting.RED : ChatFormatting.GOLD));
        return lines;
    }

    /** Adds the magnetar scale's info line. */
    public static void infos(Map<Item, List<Component>> infos) {
        // computeIfAbsent keeps any lines already listed for the scale and appends this one after
        // them.
        infos.computeIfAbsent(ModMagnetar.MAGNETAR_SCALE.get(), item -> new ArrayList<>())
            .add(Component.translatable(KEY + "info.scale"));
    }
}
