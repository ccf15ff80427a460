/*
 * Builds the client-side probe text for the mod's blocks and entities. Each block result is at
 * most one line. Its translation key and color are chosen from block state properties and the
 * local player's progress flags from ClientProgress, and unmatched blocks yield an empty list. The
 * position-aware block method handles focus glass and the focus core and otherwise falls through
 * to the state-only overload, which covers lens, dock, heart and ore source blocks. entity starts
 * from Probe.entity's lines and appends ship rescue lines or a native's quest mark.
 */
package me.welbevik.unbound.compat.probe;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.block.focus.FocusCoreBlock;
import me.welbevik.unbound.block.focus.FocusDockBlock;
import me.welbevik.unbound.block.focus.FocusHeartBlock;
import me.welbevik.unbound.block.focus.FocusLensBlock;
import me.welbevik.unbound.block.focus.FocusRoad;
import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.quest.ClientQuests;
import me.welbevik.unbound.client.space.rescue.RescueHud;
import me.welbevik.unbound.creature.boss.BossCreature;
import me.welbevik.unbound.natives.NativeCreature;
import me.welbevik.unbound.natives.quest.QuestMark;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.registry.ModFocus;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.focus.Focus;
import me.welbevik.unbound.spectral.Spectra;
import me.welbevik.unbound.spectral.Uses;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

public final class ProbeClient {

    private ProbeClient() {}

    /**
     * Client-side probe lines for a block. Focus glass reads as the first lens found within
     * three blocks; the core reads from its own state, a nearby living boss and the player's progress.
     */
    public static List<Probe.Line> block(Level level, BlockPos pos, BlockState state) {
        // Glass reports the first lens found in the 7x7x7 cube spanning three blocks each way from
        // it. The iteration order of betweenClosed decides which lens wins when several are in
        // range. If no lens is found, the result is empty.
        if (state.is(ModFocus.FOCUS_GLASS.get())) {
            for (BlockPos write : BlockPos.betweenClosed(pos.offset(-3, -3, -3),
                    pos.offset(3, 3, 3))) {
                BlockState near = level.getBlockState(write);
                if (near.getBlock() instanceof FocusLensBlock) {
                    // Uses the state-only overload, so the glass shows exactly what probing that
                    // lens directly would show.
                    return block(near);
                }
            }
            return List.of();
        }
        // Branch order matters: sleep first, then a living boss, then progress. The boss search
        // inflates the core's one-block box by 40 on every side, an 81-block cube. So an awake
        // core with a live boss nearby reads "here" even for a player without "focus/heart".
        if (state.getBlock() instanceof FocusCoreBlock) {
            Progress mine = ClientProgress.get();
            String key = "probe.unbound.core.";
            MutableComponent text;
            if (!state.getValue(FocusCoreBlock.AWAKE)) {
                text = Component.translatable(key + "asleep").withStyle(ChatFormatting.GRAY);
            } else if (!level.getEntitiesOfClass(BossCreature.class,
                    new AABB(pos).inflate(40), Entity::isAlive).isEmpty()) {
                text = Component.translatable(key + "here").withStyle(ChatFormatting.RED);
            } else if (!mine.has("focus/heart")) {
                text = Component.translatable(key + "stranger").withStyle(ChatFormatting.GRAY);
            } else if (mine.has("boss/starless")) {
                // The two numbers are passed as translation arguments for the "again" text's
                // placeholders.
                text = Component.translatable(key + "again", 8, 32)
                        .withStyle(ChatFormatting.AQUA);
            } else {
                text = Component.translatable(key + "ready").withStyle(ChatFormatting.AQUA);
            }
            return List.of(new Probe.Line(text, false));
        }
        return block(state);
    }

    /**
     * Needs only a block state, with no level or position, which is what lets the glass lookup
     * reuse it for a neighbouring lens.
     */
    public static List<Probe.Line> block(BlockState state) {
        if (state.getBlock() instanceof FocusLensBlock) {
            // The road id string feeds Focus.wingKey, Focus.dockKey and Focus.roadName, so the
            // progress keys and displayed name all follow from it.
            String roadName = state.getValue(FocusLensBlock.ROAD).id();
            Progress mine = ClientProgress.get();
            MutableComponent text;
            // The wing key is tested before the dock key, so a player holding both sees "yours",
            // not "ready".
            if (mine.has(Focus.wingKey(roadName))) {
                text = Component.translatable("probe.unbound.lens.yours")
                        .withStyle(ChatFormatting.GRAY);
            } else if (mine.has(Focus.dockKey(roadName))) {
                text = Component.translatable("probe.unbound.lens.ready")
                        .withStyle(ChatFormatting.AQUA);
            } else {
                text = Component.translatable("probe.unbound.lens.foreign",
                        Focus.roadName(roadName)).withStyle(ChatFormatting.GRAY);
            }
            return List.of(new Probe.Line(text, false));
        }
        if (state.getBlock() instanceof FocusDockBlock) {
            String roadName = state.getValue(FocusDockBlock.ROAD).id();
            Progress mine = ClientProgress.get();
            String key = "probe.unbound.dock.";
            MutableComponent text;
            // Dock checks run in order: a player without the dock key always sees "foreign",
            // whatever the OPEN state. Only after that does OPEN decide "shut", and then either of
            // two progress flags upgrades "open" to "sewn".
            if (!mine.has(Focus.dockKey(roadName))) {
                text = Component.translatable(key + "foreign", Focus.roadName(roadName))
                        .withStyle(ChatFormatting.GRAY);
            } else if (!state.getValue(FocusDockBlock.OPEN)) {
                text = Component.translatable(key + "shut").withStyle(ChatFormatting.AQUA);
            } else if (mine.has("roads/sewn") || mine.has("boss/starless")) {
                text = Component.translatable(key + "sewn").withStyle(ChatFormatting.AQUA);
            } else {
                text = Component.translatable(key + "open").withStyle(ChatFormatting.GRAY);
            }
            return List.of(new Probe.Line(text, false));
        }
        if (state.getBlock() instanceof FocusHeartBlock) {
            String key = "probe.unbound.heart.";
            MutableComponent text;
            // A sleeping heart reads "asleep" regardless of the player's progress, and the
            // "focus/heart" flag only matters once it is awake.
            if (!state.getValue(FocusHeartBlock.AWAKE)) {
                text = Component.translatable(key + "asleep").withStyle(ChatFormatting.AQUA);
            } else if (ClientProgress.get().has("focus/heart")) {
                text = Component.translatable(key + "yours").withStyle(ChatFormatting.GRAY);
            } else {
                text = Component.translatable(key + "awake").withStyle(ChatFormatting.AQUA);
            }
            return List.of(new Probe.Line(text, false));
        }
        // Any other block is looked up as a spectral ore source. Null means it is not one, and no
        // line is shown.
        Spectra.Source source = Uses.ore(state.getBlock());
        if (source == null) {
            return List.of();
        }
        MutableComponent line;
        // The source's name is revealed only once the player holds its progress key. Before that,
        // a generic "unknown" line is shown.
        if (ClientProgress.get().has(source.key())) {
            line = Component.translatable("probe.unbound.ore.known",
                            Component.translatable("spectrum.unbound.source." + source.id()))
                    .withStyle(ChatFormatting.AQUA);
        } else {
            line = Component.translatable("probe.unbound.ore.unknown")
                    .withStyle(ChatFormatting.GRAY);
        }
        return List.of(new Probe.Line(line, false));
    }

    public static List<Component> entity(Entity target) {
        // Copying into a new ArrayList lets lines be appended without touching the list
        // Probe.entity returned.
        List<Component> lines = new ArrayList<>(Probe.entity(target));
        if (target instanceof ShipEntity ship) {
            lines.addAll(RescueHud.probe(ship));
        }
        // The ship and native checks are separate ifs, so their lines are appended independently,
        // after the base lines.
        if (target instanceof NativeCreature) {
            QuestMark mark = ClientQuests.mark(target.getId());
            // The switch covers every QuestMark constant: AVAILABLE and REPEAT share one key, and
            // NONE maps to null so that no line is added.
            String key = switch (mark) {
                case AVAILABLE, REPEAT -> "native.quest";
                case ACTIVE -> "native.active";
                case READY -> "native.done";
                case NONE -> null;
            };
            if (key != null) {
                // An active quest is shown in gray, while offered, repeatable and ready ones are
                // yellow.
                lines.add(Component.translatable("probe.unbound." + key).withStyle(
                        mark == QuestMark.ACTIVE ? ChatFormatting.GRAY : ChatFormatting.YELLOW));
            }
        }
        return lines;
    }
}
