/*
 * Identifies lens items, picks the best lens a player carries, and spends its life while watch
 * rings are in view. held checks the main hand, then the offhand, then worn slots, and returns the
 * first lit lens it meets; if none is lit it falls back to an unlit one. second is the per-second
 * step: it drains the lens chosen by held by one point when any ring is in reach and not sealed
 * off. When the lens goes dark it warns the player.
 */
package me.welbevik.unbound.script.lens;

import java.util.List;

import me.welbevik.unbound.block.script.NicheBlock;
import me.welbevik.unbound.creature.watch.WatchRings;
import me.welbevik.unbound.item.RingwrightLensItem;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;

public final class Lens {

    /**
     * Worth 20 * 60 = 1200.
     */
    public static final int SECONDS = 20 * 60;
    /** Past this the rings are too far to read. */
    public static final double REACH = 48;

    private Lens() {}

    public static boolean is(ItemStack stack) {
        return stack.getItem() instanceof RingwrightLensItem;
    }

    public static boolean lit(ItemStack stack) {
        // The last point of durability is never spent here. With a max damage of 10, the lens
        // stays lit through damage 8 and goes dark at 9.
        return is(stack) && stack.getDamageValue() < stack.getMaxDamage() - 1;
    }

    /** The lens worth using in hand, offhand, or a worn slot. */
    public static ItemStack held(Player player) {
        ItemStack found = ItemStack.EMPTY;
        // The main hand comes first, so a lit main-hand lens beats a lit offhand one.
        List<ItemStack> handled = List.of(player.getMainHandItem(), player.getOffhandItem());
        for (ItemStack held : handled) {
            if (lit(held)) return held;
            // Each unlit lens overwrites found, so the last unlit one seen wins, including any
            // from worn slots.
            if (is(held)) found = held;
        }
        // Worn slots are only read when the artifacts service reports itself present.
        if (Services.ARTIFACTS.present()) {
            for (ItemStack worn : Services.ARTIFACTS.worn(player)) {
                if (lit(worn)) return worn;
                if (is(worn)) found = worn;
            }
        }
        // Can be ItemStack.EMPTY, for which is and lit are false.
        return found;
    }

    public static boolean sees(Player player) {
        return lit(held(player));
    }

    /** A ring only shows from an open niche, never behind a sealed one. */
    private static boolean shows(ServerLevel level, WatchRings.Post post) {
        BlockPos at = BlockPos.of(post.key());
        // getChunkNow only returns a chunk that is already loaded, so this never forces one to
        // load.
        LevelChunk chunk = level.getChunkSource().getChunkNow(at.getX() >> 4, at.getZ() >> 4);
        // An unloaded chunk or a position outside build height counts as showing.
        if (chunk == null || level.isOutsideBuildHeight(at)) return true;
        BlockState state = chunk.getBlockState(at);
        return !(state.getBlock() instanceof NicheBlock) || !state.getValue(NicheBlock.SEALED);
    }

    /**
     * One second of looking through the lens: if any ring shows nearby, the
     * lens loses one point of its life.
     */
    public static void second(ServerLevel level, ServerPlayer player, List<WatchRings.Post> rings) {
        ItemStack held = held(player);
        if (!lit(held)) return;

        boolean looking = false;
        for (WatchRings.Post post : rings) {
            // Compares squared distances against 48 * 48 = 2304. The cheap distance test runs
            // first, so the block lookup in shows only happens for rings within reach.
            if (post.center().distanceToSqr(player.position()) < REACH * REACH && shows(level, post)) {
                looking = true;
                break;
            }
        }
        if (!looking) return;

        // Changes the same stack that held returned, so the player's carried lens is the one
        // drained.
        held.setDamageValue(held.getDamageValue() + 1);
        // Checks lit again after the increment. Dark lenses already return early above, so the
        // warning and the two sounds play only on the step that turns the lens dark.
        if (!lit(held)) {
            Notice.send(player, Notice.Kind.WARN, Component.translatable("message.unbound.lens.dark"));
            level.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                    ModSounds.of("act.lens.dark"), SoundSource.PLAYERS, 0.6F, 1.8F);
            level.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                    ModSounds.layer(SoundEvents.AMETHYST_CLUSTER_BREAK), SoundSource.PLAYERS, 0.5F, 1.2F);
        }
    }
}
