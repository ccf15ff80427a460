/*
 * Supplies probe readouts and item info pages for the Tabby blocks and items. probe checks the
 * block state against each registered block in turn and returns one or two styled lines, or an
 * empty list for any other block. For the maser it reads Interferometer's night schedule at the
 * current game time. infos appends one translated page per item into a shared map.
 */
package me.welbevik.unbound.space.stellar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.block.stellar.ArchiveLampBlock;
import me.welbevik.unbound.registry.ModTabby;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class TabbyInfo {

    private static final String KEY = "space.unbound.tabby.";

    private TabbyInfo() {
    }

    public static List<Component> probe(Level level, BlockPos pos, BlockState state) {
        List<Component> out = new ArrayList<>();
        if (state.is(ModTabby.ARCHIVE_LAMP.get())) {
            boolean lit = state.getValue(ArchiveLampBlock.LIT);
            out.add(Component.translatable(KEY + (lit ? "probe.lamp_lit" : "probe.lamp_out"))
                    .withStyle(lit ? ChatFormatting.GOLD : ChatFormatting.AQUA));
        } else if (state.is(ModTabby.HYDROGEN_MASER.get())) {
            long now = level.getGameTime();
            // A non-negative result is the index of the night in progress, shown 1-based;
            // otherwise the readout counts down to the next start. The remaining time treats a
            // night as lasting 36000 ticks from its start.
            long night = Interferometer.night(now);
            if (night >= 0) {
                out.add(Component.translatable(KEY + "probe.night", night + 1,
                        minutes(Interferometer.start(night) + 36000L - now)).withStyle(ChatFormatting.GOLD));
            } else {
                out.add(Component.translatable(KEY + "probe.next",
                        minutes(Interferometer.next(now) - now)).withStyle(ChatFormatting.GRAY));
            }
            out.add(Component.translatable(KEY + "probe.maser").withStyle(ChatFormatting.AQUA));
        } else if (state.is(ModTabby.SWARM_NODE.get())) {
            out.add(Component.translatable(KEY + "probe.node").withStyle(ChatFormatting.GOLD));
        } else if (state.is(ModTabby.HUNGER_VOID.get())) {
            out.add(Component.translatable(KEY + "probe.void").withStyle(ChatFormatting.DARK_PURPLE));
        } else if (state.is(ModTabby.SWARM_MIRROR.get())) {
            out.add(Component.translatable(KEY + "probe.mirror").withStyle(ChatFormatting.GOLD));
        } else if (state.is(ModTabby.EATEN_CELLS.get())) {
            out.add(Component.translatable(KEY + "probe.eaten").withStyle(ChatFormatting.DARK_PURPLE));
        } else if (state.is(ModTabby.AMBER_NODE.get())) {
            out.add(Component.translatable(KEY + "probe.amber").withStyle(ChatFormatting.GOLD));
        }
        return out;
    }

    /**
     * Rounds ticks up to whole minutes at 1200 ticks each, never below 1. Example: 1201 ticks
     * gives 2; 0 or negative gives 1.
     */
    private static long minutes(long gameTicks) {
        return Math.max(1L, (gameTicks + 1199L) / 1200L);
    }

    public static void infos(Map<Item, List<Component>> infos) {
        page(infos, ModTabby.SWARM_PANEL.get(), "info.panel");
        page(infos, ModTabby.NIGHT_RECORD.get(), "info.night_record");
        page(infos, ModTabby.SHADOW_IMAGE.get(), "info.shadow_image");
        page(infos, ModTabby.INTERFEROMETER_BLUEPRINT.get(), "info.blueprint");
        page(infos, ModTabby.CORONAGRAPH.get(), "info.coronagraph");
    }

    private static void page(Map<Item, List<Component>> infos, Item item, String key) {
        // computeIfAbsent keeps lines already stored for the item and appends this page after
        // them, so calling infos twice adds duplicate pages.
        infos.computeIfAbsent(item, i -> new ArrayList<>()).add(Component.translatable(KEY + key));
    }
}
