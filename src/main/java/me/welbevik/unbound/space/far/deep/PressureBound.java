/*
 * Handles items tied to the Underdeep dimension. Items whose class implements Decays are swapped
 * for their decayed stack once outside it, either one inventory stack at a time through
 * decayInInventory or the whole ship hold in surfaced. surfaced also grants progress when a
 * pressure capsule in the inventory or hold holds bound bridgmanite. puff gives the shared dust
 * and sound effect.
 */
package me.welbevik.unbound.space.far.deep;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModDeep;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.far.FarRoads;
import me.welbevik.unbound.space.ship.ShipRecords;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;

/**
 * Items that decay once they are outside the Underdeep.
 *
 * Loose decaying items in the inventory or the ship's hold turn into their decayed form;
 * bound bridgmanite carried inside a pressure capsule counts toward progress.
 */
public final class PressureBound {
    /**
     * An item tag named pressure_bound in the mod's namespace.
     */
    public static final TagKey<Item> TAG = TagKey.create(Registries.ITEM, ModCommon.id("pressure_bound"));

    private PressureBound() {
    }

    /**
     * Only the Underdeep dimension counts as pressed.
     */
    public static boolean pressed(Level level) {
        return level.dimension() == DeepRoad.UNDERDEEP;
    }

    /** Would this stack stop being metal the moment it leaves the Deep? (A capsule itself never does.) */
    public static boolean bound(ItemStack st) {
        // A pressure capsule is excluded even if it carries the tag.
        return !st.isEmpty() && st.is(TAG) && !st.is(ModDeep.PRESSURE_CAPSULE.get());
    }

    /** Replaces the given stack with its decayed form when outside the Underdeep. */
    public static void decayInInventory(ItemStack carried, ServerLevel level, Player player) {
        if (pressed(level)) return;
        // Decay depends on the item implementing Decays, not on the tag.
        if (carried.getItem() instanceof Decays d) {
            Inventory inv = player.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                // Compares by identity, so only this exact stack object in a slot is replaced. A
                // stack that is not in any slot is left alone.
                if (inv.getItem(i) == carried) {
                    inv.setItem(i, d.decayed(carried));
                    puff(level, player.getX(), player.getY() + 1, player.getZ());
                    if (player instanceof ServerPlayer sp) {
                        Notice.send(sp, Notice.Kind.WARN, FarRoads.DEEP.text("place.decayed"));
                    }
                    // Stops after the first match, so only one slot is replaced per call.
                    return;
                }
            }
        }
    }

    static void puff(ServerLevel level, double x, double y, double z) {
        level.sendParticles(new BossParticle(BossParticle.Kind.DUST, 0xB07840),
                x, y, z, 14, 0.3, 0.3, 0.3, 0.02);
        level.sendParticles(new BossParticle(BossParticle.Kind.SHARD, 0xE0A050),
                x, y, z, 6, 0.2, 0.2, 0.2, 0.06);
        level.playSound(null, x, y, z, ModSounds.of("act.deep.puff"), SoundSource.PLAYERS, 0.9f, 0.55f);
        level.playSound(null, x, y, z, ModSounds.layer(SoundEvents.SAND_BREAK), SoundSource.PLAYERS, 0.8f, 0.6f);
    }

    /** A pilot reached the surface: decay the hold under them and check for capsuled bridgmanite. */
    public static void surfaced(ServerPlayer pilot) {
        // The inventory is checked for capsules but is not decayed here; only the hold is.
        ServerLevel level = pilot.level();
        boolean carried = holdsPressed(pilot.getInventory());
        if (pilot.getVehicle() instanceof ShipEntity ship) {
            Container hold = ShipRecords.hold(ship);
            int dust = 0;
            for (int i = 0; i < hold.getContainerSize(); i++) {
                ItemStack st = hold.getItem(i);
                if (st.getItem() instanceof Decays d) {
                    // Counts items, not stacks; for example, stacks of 5 and 3 give 8.
                    dust += st.getCount();
                    hold.setItem(i, d.decayed(st));
                }
            }
            // The hold is scanned after the decay loop, so capsules left in place still count
            // toward progress.
            carried |= holdsPressed(hold);
            if (dust > 0) {
                puff(level, ship.getX(), ship.getY() + 1, ship.getZ());
                Notice.send(pilot, Notice.Kind.WARN, FarRoads.DEEP.text("place.decayed_hold", dust));
            }
        }
        // Can be granted without a ship if the pilot's own inventory holds the capsule.
        if (carried) ProgressManager.grant(pilot, "underdeep/bridgmanite_halls/carried");
    }

    private static boolean holdsPressed(Container c) {
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack st = c.getItem(i);
            if (st.is(ModDeep.PRESSURE_CAPSULE.get())) {
                // A capsule with no container component reads as empty.
                var payload = st.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY);
                // A stack counts only if it is both bound and bridgmanite.
                if (payload.nonEmptyItemCopyStream().anyMatch(s -> bound(s) && s.is(ModDeep.BRIDGMANITE.get()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Implemented by items that decay outside the Underdeep. */
    public interface Decays {
        /** The stack left after decaying. */
        ItemStack decayed(ItemStack self);
    }
}
