/*
 * Performs a shipyard's operations on a hull: valuing salvage by hull condition, pouring ship fuel
 * into a player's empty containers, breaking a hull up into the yard's storage, and finishing an
 * assembly. share feeds salvage, and dismantled turns salvage's node costs into items. drainable
 * sets the limit that drain counts down. mark stores the dismantler and the yard position on the
 * ship's kit, and dismantled later reads both to choose where the items go and whom to notify.
 * Each container holds 1000 fuel.
 */
package me.welbevik.unbound.space.ship;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.liquid.Liquid;
import me.welbevik.unbound.machine.air.Pipes;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModFluids;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.rocket.Fuel;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipForm;
import me.welbevik.unbound.space.aboard.Boarding;
import me.welbevik.unbound.space.yard.ShipyardBlockEntity;
import me.welbevik.unbound.space.yard.ShipyardWork;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * The shipyard's work on a hull: salvage by hull condition, draining fuel into containers,
 * dismantling into the yard's storage and finishing an assembly.
 */
public final class ShipYardWork {

    private ShipYardWork() {
    }

    /** The fraction of nodes salvaged: 0.35 of a wreck, otherwise 0.5 to 0.75 by hull integrity. */
    static float share(ShipEntity ship) {
        if (ship.kit().wrecked()) return 0.35f; // shattered ribs are scrap
        // Math.max(1f, ...) keeps a zero form hull from dividing by zero. The clamp below holds
        // integrity to 0..1, so a hull above its form value still gives 0.75.
        float integrity = ship.hull() / Math.max(1f, ship.form().hull());
        // Example: a hull of 60 out of 120 gives an integrity of 0.5 and a share of 0.5 + 0.125 =
        // 0.625.
        return 0.5f + 0.25f * Math.max(0f, Math.min(1f, integrity));
    }

    /** The nodes the yard hands back; core and cockpit come back whole unless the ship is wrecked. */
    public static List<ShipForm.Cost> salvage(ShipEntity ship) {
        List<ShipForm.Cost> back = new ArrayList<>();
        float share = share(ship);
        for (ShipForm.Cost cost : ship.base().extras().nodes()) {
            // Only entries listed among the catalog's nodes are salvaged; other extras are
            // skipped.
            if (!ShipCatalog.NODES.contains(cost.item())) continue;
            int kept = switch (cost.item()) {
                case "ship_core", "ship_cockpit" -> ship.kit().wrecked() ? 0 : cost.count();
                // Flooring rounds down. For example, 5 nodes at a share of 0.625 give 3, and a
                // wreck's single node at 0.35 gives 0, which the check below leaves out.
                default -> (int) Math.floor(cost.count() * share);
            };
            if (kept > 0) back.add(new ShipForm.Cost(cost.item(), kept));
        }
        return back;
    }

    // ---------------------------------------------------------------- fuel

    /** The filled container a slot holds for this fuel, or empty: a bucket, a canister. */
    private static ItemStack filled(Fuel spec, ItemStack held) {
        if (held.is(Items.BUCKET)) {
            // A bucket can be filled only when the fuel maps to a known liquid; otherwise the slot
            // does not count.
            Liquid liquid = Liquid.of(Pipes.Fluid.of(spec));
            return liquid == null ? ItemStack.EMPTY : new ItemStack(ModFluids.bucket(liquid));
        }
        if (held.is(ModItems.EMPTY_CANISTER.get()) && spec.canister() != null) {
            return new ItemStack(spec.canister());
        }
        return ItemStack.EMPTY;
    }

    /** How many units the asker can drain into empty containers, capped by the fuel aboard. */
    public static int drainable(Player asker, ShipEntity ship) {
        int held = 0;
        Inventory inventory = asker.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            // Every item in a fillable stack counts, since each empty container takes one unit.
            if (!filled(ship.form().fuel(), stack).isEmpty()) held += stack.getCount();
        }
        // Each unit costs 1000 fuel. So 2500 fuel aboard and 5 empty containers give 2 units.
        return Math.min((int) Math.floor(ship.fuel() / 1000f), held);
    }

    /** Swaps empty containers for filled ones, taking 1000 fuel each; returns the units poured. */
    public static int drain(ServerPlayer asker, ShipEntity ship) {
        ShipKit kit = ship.kit();
        // The limit is set once, up front, so the loop never pours more than the fuel aboard
        // covers.
        int want = drainable(asker, ship);
        int poured = 0;
        Inventory inventory = asker.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize() && want > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            ItemStack full = filled(ship.form().fuel(), stack);
            // Each pass uses up one empty container from this slot, and it stops when the slot
            // runs out or the limit is reached.
            while (!full.isEmpty() && !stack.isEmpty() && want > 0) {
                stack.shrink(1);
                // When the inventory has no room, the filled container drops at the player
                // instead.
                if (!inventory.add(full.copy())) asker.spawnAtLocation(asker.level(), full.copy());
                kit.setFuel(kit.fuel() - 1000f);
                want--;
                poured++;
            }
        }
        // Marks the inventory as changed after the direct stack edits.
        inventory.setChanged();
        return poured;
    }

    // ----------------------------------------------------------------- dismantling

    /** Marks this hull for breaking up by the asker at the given yard. */
    public static void mark(ShipEntity ship, ServerPlayer asker, BlockPos yard) {
        ship.kit().dismantler = asker.getUUID();
        // Stores an immutable copy, so a mutable position passed in cannot change the stored yard
        // later.
        ship.kit().dismantleYard = yard.immutable();
    }

    /** Breaks the hull up: modules, hold, boarding finds and salvaged nodes go to the yard or the ground. */
    public static void dismantled(ServerLevel level, ShipEntity ship) {
        ShipKit kit = ship.kit();
        List<ItemStack> found = new ArrayList<>();
        for (int slot = 0; slot < kit.modules().getContainerSize(); slot++) {
            if (!kit.modules().getItem(slot).isEmpty()) found.add(kit.modules().getItem(slot).copy());
        }
        Container hold = ShipRecords.hold(ship);
        for (int slot = 0; slot < hold.getContainerSize(); slot++) {
            if (!hold.getItem(slot).isEmpty()) {
                found.add(hold.getItem(slot).copy());
                // Each hold slot is cleared after it is copied.
                hold.setItem(slot, ItemStack.EMPTY);
            }
        }
        found.addAll(Boarding.dismantle(level.getServer(), ship.getUUID()));
        for (ShipForm.Cost node : salvage(ship)) { // the yard's keep, by the hull's condition
            // Node ids resolve to items through the yard; an id that resolves to air is skipped.
            Item item = ShipyardWork.item(node.item());
            if (item != Items.AIR) found.add(new ItemStack(item, node.count()));
        }

        // Into the yard's storage; what it refuses drops at the ship.
        ShipyardBlockEntity yard = kit.dismantleYard != null
                && level.getBlockEntity(kit.dismantleYard) instanceof ShipyardBlockEntity y ? y : null;
        // taken counts every stack gathered, whether the yard stored it or it dropped to the
        // ground.
        int taken = 0;
        for (ItemStack stack : found) {
            // addItem returns what did not fit. With no yard, the whole stack counts as refused.
            ItemStack refused = yard != null ? yard.storage().addItem(stack) : stack;
            if (!refused.isEmpty()) Containers.dropItemStack(level, ship.getX(), ship.getY() + 0.5, ship.getZ(), refused);
            taken++;
        }
        // The ring's size is 1.6 times the form width, and the accent is masked to its RGB bits.
        level.sendParticles(new BossParticle(BossParticle.Kind.RING, ship.base().extras().accent() & 0xffffff, ship.form().width() * 1.6f),
                ship.getX(), ship.getY() + 0.1, ship.getZ(), 1, 0, 0, 0, 0);
        level.sendParticles(new BossParticle(BossParticle.Kind.SPARK, 0xffc060, 1f), ship.getX(), ship.getY() + ship.form().height() * 0.5,
                ship.getZ(), 30, ship.form().width() * 0.4, 0.4, ship.form().width() * 0.4, 0.12);
        level.playSound(null, ship.getX(), ship.getY(), ship.getZ(), ModSounds.of("act.yard.dismantle"),
                SoundSource.BLOCKS, 1f, 0.6f);

        // The dismantler is looked up before the ship is discarded. It is null when none is set or
        // when that player is not on the server.
        ServerPlayer asker = kit.dismantler == null ? null : level.getServer().getPlayerList().getPlayer(kit.dismantler);
        ModCommon.LOGGER.debug("Ship {} {} is dismantled: {} stacks to {}", ship.base().id(), ship.getUUID(),
                taken, yard == null ? "the ground" : "the shipyard at " + yard.getBlockPos().toShortString());
        // The ship's records are dropped before the entity is removed, so nothing refers to the
        // discarded ship.
        ShipRecords.forget(level.getServer(), ship.getUUID());
        ship.discard();
        if (asker != null) {
            // The count in the message is the number of stacks, not the number of items.
            Notice.send(asker, Notice.Kind.DONE, ShipUpkeep.message("dismantled",
                    Component.translatable("item.unbound." + ship.base().item()), taken));
            // Within ten blocks of the yard, the dismantler takes from it right away.
            if (yard != null && asker.level() == level
                    && asker.distanceToSqr(Vec3.atCenterOf(yard.getBlockPos())) < 100) {
                // A squared distance under 100 means within ten blocks of the yard block's centre,
                // and only in the same level.
                ShipyardWork.take(asker, yard);
            }
        }
    }

    public static void finished(ServerLevel level, ShipEntity ship) {
        ShipKit kit = ship.kit();
        // The assembly is finished on the kit first, then the hull is set to the form's full
        // value, so the ship leaves the yard undamaged.
        kit.finishAssembly();
        ship.setHull(ship.form().hull());

        // Pushes the updated kit out after the changes above.
        ship.syncKit(true);
        level.playSound(null, ship.getX(), ship.getY(), ship.getZ(), ModSounds.of("act.yard.finished"),
                SoundSource.BLOCKS, 1f, 1.2f);
        level.sendParticles(new BossParticle(BossParticle.Kind.RING, ship.form().extras().accent() & 0xffffff, 2.5f),
                ship.getX(), ship.getY() + 0.3, ship.getZ(), 1, 0, 0, 0, 0);
        level.sendParticles(new BossParticle(BossParticle.Kind.GLEAM, 0xffffff, 1.2f), ship.getX(), ship.getY() + ship.form().height() * 0.6,
                ship.getZ(), 24, ship.form().width() * 0.5, 0.5, ship.form().width() * 0.5, 0.05);

        ModCommon.LOGGER.debug("Ship {} is assembled at {}", ship.base().id(), ship.blockPosition().toShortString());
        // The owner gets the notice and progress only when found in this level as a server player;
        // otherwise the ship is still finished silently.
        if (kit.owner() != null && level.getPlayerByUUID(kit.owner()) instanceof ServerPlayer player) {
            Notice.send(player, Notice.Kind.DONE, ShipUpkeep.message("built",
                    Component.translatable("item.unbound." + ship.base().item())));
            // Progress is keyed by the ship's base id, for example ship/<id>.
            ProgressManager.grant(player, "ship/" + ship.base().id());
        }
    }
}
