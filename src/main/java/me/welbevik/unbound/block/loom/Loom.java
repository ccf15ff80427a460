/*
 * Gathers the loom rules used by the heddle block and the probe. These are translation keys, the
 * fixed awakening price, and the progress checks for readiness and the requirements board. They
 * also cover an all-or-nothing inventory payment and a scan for the nearest loaded heddle entity.
 * Every member is static, and the constructor is private.
 */
package me.welbevik.unbound.block.loom;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.gate.GateRules;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

/**
 * Общие правила станка: тексты, плата за пробуждение, требования к игроку,
 * поиск станка поблизости и строки щупа.
 */
public final class Loom {

    /** Ключ босса станка. */
    public static final String BOSS = "spinner";

    /** Ключ прогресса: узел изучен. */
    public static final String KNOT_STUDIED = "anomaly/knot/studied";

    /** Ключ прогресса: станок пробуждён. */
    public static final String AWAKE = "loom/awake";

    /** Таблички, нужные для пробуждения. */
    public static final List<String> TABLETS = List.of("wardens", "messengers");

    /** Цвет нити. */
    public static final int COLOUR = 0x8CFFD8;

    /** Цвет распускающейся нити. */
    public static final int VOID = 0xB070FF;

    /** Радиус поиска станка в чанках. */
    private static final int REACH_CHUNKS = 3;

    private Loom() {}

    public static Component text(String path, Object... args) {
        // All loom texts share the "loom.unbound." key prefix. The arguments are passed through as
        // translation arguments.
        return Component.translatable("loom.unbound." + path, args);
    }

    /** Плата за пробуждение станка. */
    public static List<ItemStack> price() {
        // New stacks are built on each call, so a caller cannot alter the price seen by others.
        return List.of(stack("void_shard", 128), stack("condensed_void", 16), stack("firstshell", 8));
    }

    private static ItemStack stack(String path, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(ModCommon.id(path)), count);
    }

    public static int tablets(Progress progress) {
        int done = 0;
        // Each tablet counts when progress holds "ringwright/" plus its name. Both tablets give 2.
        for (String tablet : TABLETS) done += progress.has("ringwright/" + tablet) ? 1 : 0;
        return done;
    }

    /** Готов ли игрок: узел изучен и все таблички получены. */
    public static boolean worthy(ServerPlayer player) {
        // Players with infinite materials, such as creative players, count as ready without any
        // progress.
        if (player.hasInfiniteMaterials()) return true;
        Progress progress = ProgressManager.of(player);
        return progress.has(KNOT_STUDIED) && tablets(progress) >= TABLETS.size();
    }

    /** Строки табло требований. */
    public static List<GateRules.Need> needs(ServerPlayer player) {
        Progress progress = ProgressManager.of(player);
        List<GateRules.Need> needs = new ArrayList<>();
        // The board lists three progress rows (knot, then the two tablet keys written out
        // directly), followed by one row per price item in price() order.
        needs.add(new GateRules.Need(text("need.knot"), progress.has(KNOT_STUDIED), ItemStack.EMPTY, 0));
        needs.add(new GateRules.Need(text("need.nest"), progress.has("ringwright/wardens"), ItemStack.EMPTY, 0));
        needs.add(new GateRules.Need(text("need.home"), progress.has("ringwright/messengers"), ItemStack.EMPTY, 0));
        for (ItemStack item : price()) {
            int have = GateRules.count(player, item.getItem());
            // With infinite materials every price row shows as met, whatever the count held.
            needs.add(new GateRules.Need(item.getHoverName(),
                    have >= item.getCount() || player.hasInfiniteMaterials(), item, have));
        }
        return needs;
    }

    /**
     * Counts how many rows are met, for example 4 of 6.
     */
    public static int done(List<GateRules.Need> needs) {
        int met = 0;
        for (GateRules.Need need : needs) met += need.met() ? 1 : 0;
        return met;
    }

    /**
     * Списать плату со всего кармана — только если хватает по каждой строке
     * сразу. Возвращает первую недостающую строку, либо null когда счёт оплачен.
     */
    static @Nullable ItemStack take(Player player, List<ItemStack> price) {
        // With infinite materials, nothing is checked or taken.
        if (player.hasInfiniteMaterials()) return null;
        // First pass, check only. If the player holds 100 of 128 void shards, it returns a stack
        // of 28 and no slot changes.
        for (ItemStack wanted : price) {
            int have = 0;
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack slot = player.getInventory().getItem(i);
                if (slot.is(wanted.getItem())) have += slot.getCount();
            }
            if (have < wanted.getCount()) return new ItemStack(wanted.getItem(), wanted.getCount() - have);
        }
        // Reached only when every item was present in full, so this pass takes from slots in
        // inventory order until each count is paid.
        for (ItemStack wanted : price) {
            int left = wanted.getCount();
            for (int i = 0; i < player.getInventory().getContainerSize() && left > 0; i++) {
                ItemStack slot = player.getInventory().getItem(i);
                if (!slot.is(wanted.getItem())) continue;
                int taken = Math.min(left, slot.getCount());
                slot.shrink(taken);
                left -= taken;
            }
        }
        return null;
    }

    /** Первый станок в загруженных чанках вокруг. */
    public static @Nullable LoomHeddleBlockEntity find(ServerLevel level, BlockPos near) {
        // Scans a 7×7 square of loaded chunks and returns the first heddle met in scan order,
        // which is not necessarily the nearest.
        int cx = near.getX() >> 4;
        int cz = near.getZ() >> 4;
        for (int dx = -REACH_CHUNKS; dx <= REACH_CHUNKS; dx++) {
            for (int dz = -REACH_CHUNKS; dz <= REACH_CHUNKS; dz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx + dx, cz + dz);
                if (chunk == null) continue;
                for (var blockEntity : chunk.getBlockEntities().values()) {
                    if (blockEntity instanceof LoomHeddleBlockEntity heddle) return heddle;
                }
            }
        }
        return null;
    }

    /** Строки щупа для состояния блока. */
    public static List<Component> probe(BlockState state) {
        // Each state gives one translated line. A solved seam overrides its mode line, and other
        // blocks give an empty list.
        if (state.getBlock() instanceof LoomHeddleBlock) {
            return List.of(text(state.getValue(LoomHeddleBlock.LIT) ? "probe.awake" : "probe.asleep"));
        }
        if (state.getBlock() instanceof SeamBlock) {
            String kind = state.getValue(SeamBlock.MODE).getSerializedName();
            return List.of(text(state.getValue(SeamBlock.SOLVED) ? "probe.seam.done" : "probe.seam." + kind));
        }
        if (state.getBlock() instanceof KnotBlock) {
            return List.of(text(state.getValue(KnotBlock.LIT) ? "probe.knot.tied" : "probe.knot"));
        }
        return List.of();
    }
}
