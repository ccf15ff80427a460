package me.welbevik.unbound.space.rescue;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.combat.Raiders;
import me.welbevik.unbound.util.Loaded;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Salvage operations, written against {@link Salvage} and never against a particular kind of wreck.
 *
 * <b>The snapshot stays in the entity NBT.</b> Stowing discards the host and unpacking re-reads the
 * tag through the game's own loader.
 */
public final class Salvages {

    /** Cargo space of a hauler. */
    public static final int HAULER_SLOTS = 16;

    /** One stowed item in a hold, with the manifest data read before it was packed. */
    public record Cargo(UUID id, String kind, CompoundTag tag, int slots, Component name, int colour,
                        @Nullable UUID owner, String ownerName, String icon) {
        /**
         * Absent optional fields fall back on read: colour to 0x8CF0FF, owner to null, owner_name
         * and icon to empty strings. The id, kind, tag, slots and name fields are required.
         */
        static final Codec<Cargo> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                        UUIDUtil.CODEC.fieldOf("id").forGetter(Cargo::id),
                        Codec.STRING.fieldOf("kind").forGetter(Cargo::kind),
                        CompoundTag.CODEC.fieldOf("tag").forGetter(Cargo::tag),
                        Codec.INT.fieldOf("slots").forGetter(Cargo::slots),
                        ComponentSerialization.CODEC.fieldOf("name").forGetter(Cargo::name),
                        Codec.INT.optionalFieldOf("colour", 0x8CF0FF).forGetter(Cargo::colour),
                        UUIDUtil.CODEC.optionalFieldOf("owner").forGetter(cargo -> Optional.ofNullable(cargo.owner())),
                        Codec.STRING.optionalFieldOf("owner_name", "").forGetter(Cargo::ownerName),
                        Codec.STRING.optionalFieldOf("icon", "").forGetter(Cargo::icon))
                .apply(instance, (id, kind, tag, slots, name, colour, owner, ownerName, icon) ->
                        new Cargo(id, kind, tag, slots, name, colour, owner.orElse(null), ownerName, icon)));

        /** The form of a stowed ship, or an empty string for any other kind. */
        public String form() {
            // Only ship cargo carries a form. It is read from the nested "entity" compound, so a
            // ship without one also gives an empty string.
            return kind.equals("ship") ? tag.getCompoundOrEmpty("entity").getStringOr("form", "") : "";
        }
    }

    private Salvages() {
    }

    /**
     * The salvage face of an entity, or {@code null} when it is missing, removed or not salvageable.
     */
    public static @Nullable Salvage of(@Nullable Entity entity) {
        // A removed host is never salvageable, even if it implements Salvage.
        if (entity == null || entity.isRemoved()) {
            return null;
        }
        // An entity that is its own Salvage wins; a plain ShipEntity gets a new wrapper on every
        // call.
        if (entity instanceof Salvage salvage) {
            return salvage;
        }
        return entity instanceof ShipEntity ship ? new ShipSalvage(ship) : null;
    }

    // region the hold

    /** The hold of a host. Reads the persistent store — never the entity. */
    public static List<Cargo> cargo(MinecraftServer server, UUID host) {
        return RescueData.of(server).hold(host);
    }

    /** Slots taken in the hold of {@code host} — a plain total, whatever the kinds inside. */
    public static int cargoSlots(MinecraftServer server, UUID host) {
        // An empty hold gives 0; each cargo counts its recorded slots, not its current size.
        int slots = 0;
        for (Cargo cargo : cargo(server, host)) {
            slots += cargo.slots();
        }
        return slots;
    }

    /** Whether anything is stowed in the hold of {@code host} at all. */
    public static boolean hasCargo(MinecraftServer server, UUID host) {
        return !RescueData.of(server).hold(host).isEmpty();
    }

    /**
     * Takes the cargo at {@code index} out of the hold of {@code host} and reweighs the host.
     */
    public static @Nullable Cargo takeCargo(MinecraftServer server, UUID host, int index) {
        // The host is reweighed only when a cargo actually came out.
        Cargo cargo = RescueData.of(server).take(host, index);
        if (cargo != null) {
            Rescue.reweigh(server, host);
            ModCommon.LOGGER.debug("Rescue: {} {} leaves the hold of {}", cargo.kind(), cargo.id(), host);
        }
        return cargo;
    }

    /** The host whose hold {@code cargo} is in, if anyone's. */
    public static @Nullable UUID carrierOf(MinecraftServer server, UUID cargo) {
        return RescueData.of(server).carrierOf(cargo);
    }

    /**
     * Cargo space of a ship by role; unknown roles get eight.
     */
    public static int slots(String role) {
        // Exotic and any unlisted role share the default of eight.
        return switch (role) {
            case "hauler" -> HAULER_SLOTS;
            case "fighter" -> 7;
            case "scout" -> 6;
            case "explorer" -> 9;
            case "exotic" -> 8;
            default -> 8;
        };
    }

    /**
     * Two for a hauler, one for any other role.
     */
    public static int most(ShipEntity ship) {
        return ship.base().role().equals("hauler") ? 2 : 1;
    }

    // endregion

    /**
     * Stows {@code salvage} into the hold of {@code ship}, packing it first: the snapshot goes
     * into the cargo record and the host is removed. Returns the stowed cargo, or {@code null}
     * off the server or when the pack comes back empty.
     */
    static @Nullable Cargo stow(ShipEntity ship, Salvage salvage) {
        // Off the server nothing is read, packed or discarded.
        if (!(ship.level() instanceof ServerLevel level)) {
            return null;
        }
        Entity host = salvage.salvageEntity();
        UUID cargo = host.getUUID();
        ItemStack icon = salvage.salvageIcon();
        // Stored as the item's registry key; an empty icon stores an empty string.
        String icons = icon.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(icon.getItem()).toString();
        // the manifest is read before the pack, which may change the host
        Component name = salvage.salvageName();
        int slots = salvage.salvageSlots();
        int colour = salvage.salvageColour();
        UUID owner = salvage.salvageOwner();
        String ownerName = salvage.salvageOwnerName();
        CompoundTag snapshot = salvage.salvagePack();
        // A failed pack returns before the discard, so the host stays in the world.
        if (snapshot == null || snapshot.isEmpty()) {
            return null;
        }
        // The pack may already have removed the host, so discard only once.
        if (!host.isRemoved()) {
            host.discard();
        }
        // an explicit salvage mark wins; otherwise raiders are told apart by their entity id
        String kind = snapshot.getStringOr("salvage", snapshot.getStringOr("id", "").endsWith(":raider")
                ? "raider" : "entity");
        Cargo entry = new Cargo(cargo, kind, snapshot, slots, name, colour, owner, ownerName, icons);
        // Keyed by the carrier's UUID; the cargo keeps the host's UUID as its id, so unpacking
        // restores the same identity.
        RescueData.of(level.getServer()).stow(ship.getUUID(), entry);
        Rescue.reweigh(level.getServer(), ship.getUUID());
        ModCommon.LOGGER.debug("Rescue: {} {} ({} slots) stowed into the hold of {} {} at {}",
                kind, cargo, slots, ship.base().id(), ship.getUUID(), ship.position());
        return entry;
    }

    /**
     * Unloads a cargo item into {@code level} at {@code pos} — an entity snapshot through the game's
     * own loader, a raider record without one through {@link Raiders#derelict}. Returns the spawned
     * host, or {@code null} when the snapshot cannot come back. Does not touch the store.
     */
    public static @Nullable Entity unpack(ServerLevel level, Cargo cargo, Vec3 pos, float yaw,
                                          @Nullable ServerPlayer riding) {
        Entity spawned;
        // A ship pack nests its entity under "entity", and a plain entity save has "id". Only a
        // raider record with neither goes through Raiders.derelict, with hull defaulting to 1.0.
        boolean snapshot = cargo.tag().contains("entity") || cargo.tag().contains("id");
        if (!snapshot && cargo.kind().equals("raider")) {
            spawned = Raiders.derelict(level, cargo.tag().getStringOr("kind", ""),
                    cargo.tag().getFloatOr("hull", 1.0F), pos, yaw);
        } else {
            CompoundTag tag = cargo.tag().contains("entity")
                    ? cargo.tag().getCompoundOrEmpty("entity") : cargo.tag();
            // Placing inside the loader callback sets position and yaw before the entity is added;
            // pitch is reset to zero.
            Entity loaded = EntityType.loadEntityRecursive(tag, level,
                    new EntitySpawnRequest(EntitySpawnReason.LOAD, true), host -> {
                        host.snapTo(pos, yaw, 0.0F);
                        return host;
                    });
            if (loaded == null) {
                ModCommon.LOGGER.warn("Rescue: {} {} cannot be restored from the hold",
                        cargo.kind(), cargo.id());
                return null;
            }
            // the stored motion has no meaning at the new spot
            loaded.setDeltaMovement(Vec3.ZERO);
            // Fails when an entity with the same UUID is already loaded. The store is untouched,
            // so the cargo stays recorded and the caller must decide.
            if (!level.addFreshEntity(loaded)) {
                ModCommon.LOGGER.warn("Rescue: {} {} is already in the world", cargo.kind(), cargo.id());
                return null;
            }
            spawned = loaded;
        }
        // A derelict that came back null passes through of() and is returned as null.
        Salvage finished = of(spawned);
        if (finished != null) {
            finished.salvageUnpacked(level, riding);
        }
        ModCommon.LOGGER.debug("Rescue: {} {} unloaded at {} {}",
                cargo.kind(), cargo.id(), level.dimension().identifier(), pos);
        return spawned;
    }

    // region placement

    /** Angle between neighbouring directions tried around the anchor, and how many are tried. */
    private static final float ARC = 30.0F;
    private static final int SCANS = 12;

    /**
     * A free spot beside an anchor, for whatever is being stood up near it.
     *
     * <p>When no spot holds, none is returned.
     */
    public static @Nullable Vec3 beside(ServerLevel level, Vec3 anchor, float yaw, float reach,
                                        float width, float height, boolean horizontalOnly) {
        EntityDimensions footprint = EntityDimensions.fixed(width, height);
        // For example, reach 2 and width 3 give a gap of 1 + 1.5 + 1.5 = 4, so rings are tried at
        // 4, 7, 11 and 16.
        double gap = reach * 0.5 + width * 0.5 + 1.5;
        // widening rings, each scanned alternately to both sides of the anchor's flank
        for (double offset : new double[]{gap, gap + 3.0, gap + 7.0, gap + 12.0}) {
            for (int scan = 0; scan < SCANS; scan++) {
                // Scans 0..11 give sides 0, -1, 1, -2, 2 … 5, -6: twelve directions 30° apart,
                // covering the full circle, nearest the flank first.
                int side = scan % 2 == 0 ? scan / 2 : -(scan + 1) / 2;
                double degrees = yaw + 90.0F + side * ARC;
                double rad = Math.toRadians(degrees);
                // With the game's yaw convention (facing is -sin, cos), yaw + 90 points to the
                // anchor's side.
                double x = anchor.x - Math.sin(rad) * offset;
                double z = anchor.z + Math.cos(rad) * offset;
                Vec3 spot = fit(level, footprint, x, anchor.y, z, horizontalOnly);
                if (spot != null) {
                    return spot;
                }
            }
        }
        return null;
    }

    /**
     * Tries heights around {@code y} in turn — first free spot wins. Checks collision, liquids and
     * nearby ships and salvage; with {@code horizontalOnly} the spot must also stand on something.
     */
    private static @Nullable Vec3 fit(ServerLevel level, EntityDimensions size, double x, double y,
                                      double z, boolean horizontalOnly) {
        // Spots in chunks rejected by Loaded.chunkAt are skipped without trying any height.
        if (!Loaded.chunkAt(level, BlockPos.containing(x, y, z))) {
            return null;
        }
        // Standing spots try small steps, leaning further downward (to -6). Free spots try steps
        // of two, up to ±4.
        int[] dips = horizontalOnly ? new int[]{0, 1, -1, 2, -2, 3, -3, -4, -5, -6} : new int[]{0, 2, -2, 4, -4};
        for (int dip : dips) {
            AABB box = size.makeBoundingBox(x, y + dip, z);
            if (!level.noCollision(box)) {
                continue;
            }
            // Only the middle fifth of the box's height is checked for liquid, so water at foot or
            // head level alone does not reject a spot.
            if (level.containsAnyLiquid(box.deflate(0.0, box.getYsize() * 0.4, 0.0))) {
                continue;
            }
            // Any ship or salvage within half a block of the box blocks the spot, keeping placed
            // hosts from overlapping.
            if (!level
                    .getEntities((Entity) null, box.inflate(0.5),
                            entity -> entity instanceof ShipEntity || entity instanceof Salvage)
                    .isEmpty()) {
                continue;
            }
            if (!horizontalOnly) {
                return new Vec3(x, y + dip, z);
            }
            // A half-block slab under the box must collide, meaning the spot stands on something.
            AABB under = new AABB(box.minX, box.minY - 0.5, box.minZ, box.maxX, box.minY, box.maxZ);
            if (!level.noCollision(under)) {
                return new Vec3(x, y + dip, z);
            }
        }
        return null;
    }

    // endregion
}
