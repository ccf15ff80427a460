/*
 * Lets a ShipEntity take part in salvage: Salvages.of wraps any ship that is not itself a Salvage
 * in this record. The refusal check runs first, then the manifest getters. salvagePack stops the
 * ship and returns a tag marked "salvage" = "ship" with the parked entity under "entity".
 * Salvages.stow keeps that tag in the hold, and Salvages.unpack later loads the "entity" part and
 * calls salvageUnpacked on the new ship.
 */
package me.welbevik.unbound.space.rescue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.welbevik.unbound.registry.ModShips;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.aboard.Boarding;
import me.welbevik.unbound.space.aboard.Decks;
import me.welbevik.unbound.space.autopilot.Autopilot;
import me.welbevik.unbound.space.autopilot.Voyages;
import me.welbevik.unbound.space.ship.ShipRecords;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The {@link Salvage} face of a {@link ShipEntity}, wrapping the entity.
 */
record ShipSalvage(ShipEntity ship) implements Salvage {

    @Override
    public Entity salvageEntity() {
        return ship;
    }

    @Override
    public Component salvageName() {
        return name(ship);
    }

    /**
     * The display name of a hull — the item's name with the kit's class letter.
     */
    static Component name(ShipEntity ship) {
        // The kit's class letter follows a dash, so class letter B gives the translated item name
        // followed by "-B".
        return Component.translatable("item.unbound." + ship.base().item()).append("-" + ship.kit().classLetter());
    }

    @Override
    public int salvageSlots() {
        // A hauler gets 16 slots; a role Salvages.slots does not know gets 8.
        return Salvages.slots(ship.base().role());
    }

    @Override
    public float salvageReach() {
        // half the larger side of the form, plus a margin
        return Math.max(ship.form().width(), ship.form().height()) * 0.5F + 0.6F;
    }

    @Override
    public int salvageColour() {
        // The mask drops the top byte and keeps 24-bit RGB, so 0xFF112233 becomes 0x112233.
        return ship.form().extras().accent() & 0xFFFFFF;
    }

    @Override
    public @Nullable UUID salvageOwner() {
        return ship.kit().owner();
    }

    @Override
    public String salvageOwnerName() {
        return ship.kit().ownerName();
    }

    @Override
    public boolean salvageAdrift() {
        return ship.kit().wrecked();
    }

    @Override
    public List<ServerPlayer> salvageCrew(MinecraftServer server) {
        List<ServerPlayer> crew = new ArrayList<>();
        // riders first, then anyone aboard the ship's deck
        for (Entity entity : ship.getPassengers()) {
            if (entity instanceof ServerPlayer player) {
                crew.add(player);
            }
        }
        Decks.Deck deck = Decks.of(server).of(ship.getUUID());
        if (deck != null) {
            for (ServerPlayer player : Boarding.aboard(server, deck)) {
                // A rider who is also counted aboard the deck is listed only once.
                if (!crew.contains(player)) {
                    crew.add(player);
                }
            }
        }
        return crew;
    }

    @Override
    public @Nullable Component salvageRefusal(ServerPlayer player, boolean tow) {
        if (!(ship.level() instanceof ServerLevel level)) {
            // Off the server no refusal is given. On the server the checks run in order and the
            // first one that matches is the reply.
            return null;
        }
        // a ship still being assembled cannot be taken
        if (ship.kit().assemblyTicks() > 0) {
            return Rescue.message("refuse_yard");
        }
        if (ship.jumping()) {
            return Rescue.message("refuse_jumping");
        }
        // a ship with its own cargo is only allowed on a tow
        if (!tow && Salvages.hasCargo(level.getServer(), ship.getUUID())) {
            return Rescue.message("refuse_nested");
        }
        if (Rescue.tied(level.getServer(), ship.getUUID())) {
            return Rescue.message("refuse_tied");
        }
        return null;
    }

    @Override
    public ItemStack salvageIcon() {
        return new ItemStack(ModShips.item(ship.base().id()));
    }

    @Override
    public CompoundTag salvagePack() {
        if (!(ship.level() instanceof ServerLevel level)) {
            // An empty tag makes Salvages.stow return null, and the host is then not discarded.
            return new CompoundTag();
        }
        MinecraftServer server = level.getServer();
        // drop any course before the snapshot is taken
        if (Autopilot.active(ship)) {
            Autopilot.set(ship, null);
        }
        Voyages.of(server).forget(ship.getUUID());
        ShipRecords.calm(server, ship.getUUID());
        // record where it sat
        Decks.of(server).locate(ship.getUUID(), level.dimension(), ship.position(), ship.getYRot());
        ship.kit().setBeaming(false);
        // The snapshot is taken at rest; unpack zeroes motion again after loading.
        ship.setDeltaMovement(Vec3.ZERO);
        CompoundTag parked = Voyages.park(ship);
        CompoundTag pack = new CompoundTag();
        // This mark takes priority over the raider test in Salvages.stow, so the cargo kind
        // becomes "ship".
        pack.putString("salvage", "ship");
        pack.put("entity", parked);
        return pack;
    }

    @Override
    public void salvageUnpacked(ServerLevel level, @Nullable ServerPlayer riding) {
        // The deck position is recorded again because the one saved while packing belongs to the
        // old spot.
        ship.showFlight(0, false);
        ShipRecords.update(ship, true);
        Decks.of(level.getServer()).locate(ship.getUUID(), level.dimension(), ship.position(), ship.getYRot());
    }

    @Override
    public void salvageHaul(Vec3 position, float yaw, Vec3 velocity) {
        // The pose and velocity are set directly, with no collision check.
        ship.setPos(position);
        ship.setYRot(yaw);
        ship.setDeltaMovement(velocity);
    }
}
