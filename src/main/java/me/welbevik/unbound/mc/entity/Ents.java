/*
 * Static helpers over entities, most of them one-line delegations, plus a teleport routine that
 * carries whole riding stacks, spectating players and client updates along. Public teleport calls
 * go through move. It dismounts the entity, then either keeps a same-dimension stack mounted and
 * repositions each member through sameLevel, or splits it in otherLevel, where riders and vehicle
 * move separately and the riders are remounted on the new copy. Each passenger gets a transition
 * offset by seat. bare strips the callback for changeDimension so callers can fire it themselves
 * after placement. A weak map also hands out one token per arm swing.
 */
package me.welbevik.unbound.mc.entity;

import com.google.common.collect.MapMaker;
import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import me.welbevik.unbound.mixin.LivingEntityAccessor;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

@SuppressWarnings("unchecked")
public final class Ents {
    /**
     * The raw cast re-types the built-in vector serializer with the read-only Vector3fc element
     * type; the class-wide unchecked suppression covers this cast.
     */
    public static final EntityDataSerializer<Vector3fc> VECTOR3 = (EntityDataSerializer) EntityDataSerializers.VECTOR3;

    private Ents() {
    }

    public static <T extends Entity> @Nullable T create(EntityType<T> type, Level level, MobSpawnType spawnType) {
        return type.create(level);
    }

    public static @Nullable Entity loadRecursive(CompoundTag tag, Level level, Function<Entity, Entity> function) {
        return EntityType.loadEntityRecursive(tag, level, function);
    }

    public static @Nullable Entity loadRecursive(CompoundTag tag, Level level, MobSpawnType spawnType,
                                                 Function<Entity, Entity> function) {
        return EntityType.loadEntityRecursive(tag, level, function);
    }

    public static @Nullable Entity teleport(Entity entity, DimensionTransition transition) {
        return move(entity, transition, false);
    }

    public static @Nullable ServerPlayer teleport(ServerPlayer player, DimensionTransition transition) {
        return (ServerPlayer) move(player, transition, false);
    }

    public static Vec3 position(DimensionTransition transition) {
        return transition.pos();
    }

    public static Vec3 deltaMovement(DimensionTransition transition) {
        return transition.speed();
    }

    public static boolean teleportTo(Entity entity, ServerLevel level, double x, double y, double z,
                                     float yRot, float xRot) {
        // Same as the full overload with camera set to true, so a teleported player's camera is
        // reset to the player itself.
        return teleportTo(entity, level, x, y, z, yRot, xRot, true);
    }

    /**
     * For players, a post-teleport chunk ticket of radius 1 is first placed on the target chunk,
     * keyed by the player's id; x = -1.5 floors to -2, and -2 >> 4 gives chunk -1. A sleeping
     * player is woken, and camera decides whether the view is reset to the player. The move uses
     * zero speed and a no-op callback, and only on success is the head yaw set to yRot. The result
     * is false if the entity is not on a server level, is removed, or the move yields null.
     */
    public static boolean teleportTo(Entity entity, ServerLevel level, double x, double y, double z,
                                     float yRot, float xRot, boolean camera) {
        if (entity instanceof ServerPlayer player) {
            level.getChunkSource().addRegionTicket(TicketType.POST_TELEPORT,
                    new ChunkPos(Mth.floor(x) >> 4, Mth.floor(z) >> 4), 1, player.getId());
            if (player.isSleeping()) player.stopSleepInBed(true, true);
            if (camera) player.setCamera(player);
        }

        boolean moved = move(entity, new DimensionTransition(level, new Vec3(x, y, z),
                Vec3.ZERO, yRot, xRot, DimensionTransition.DO_NOTHING), false) != null;
        if (moved && entity instanceof ServerPlayer player) player.setYHeadRot(yRot);
        return moved;
    }

    /**
     * Core of all teleports. riding is false for the top-level call and true for passengers moved
     * recursively on behalf of their vehicle. Returns null when the entity is not in a ServerLevel
     * or is already removed.
     */
    private static @Nullable Entity move(Entity entity, DimensionTransition transition, boolean riding) {
        if (!(entity.level() instanceof ServerLevel level) || entity.isRemoved()) return null;
        // Dimension keys are compared by reference.
        boolean sameDimension = transition.newLevel().dimension() == level.dimension();
        // Only the top-level entity is dismounted from its own vehicle; passengers moved with
        // their vehicle keep their seat.
        if (!riding) leave(entity);
        if (entity instanceof ServerPlayer player) {
            // A seated player in the same dimension is only repositioned through the connection,
            // so it stays mounted instead of going through changeDimension.
            if (riding && sameDimension) return seated(player, transition);
            Entity moved = player.changeDimension(transition);
            // After a real dimension change, the item in use is cancelled and players spectating
            // this one follow it.
            if (!sameDimension && moved != null) {
                player.stopUsingItem();
                spectators(player, level, transition);
            }
            return moved;
        }
        return sameDimension
                ? sameLevel(entity, level, transition, riding)
                : otherLevel(entity, level, transition);
    }

    /**
     * Sends the no-respawn-block game event when the transition flags it, then teleports the
     * connection to the target position. Rotation is marked relative and given the player's
     * current angles, so the view is left as it is. The callback runs last, and the same player is
     * returned.
     */
    private static ServerPlayer seated(ServerPlayer player, DimensionTransition transition) {
        if (transition.missingRespawnBlock()) {
            player.connection.send(new ClientboundGameEventPacket(
                    ClientboundGameEventPacket.NO_RESPAWN_BLOCK_AVAILABLE, 0.0F));
        }
        Vec3 vec = transition.pos();
        player.connection.teleport(vec.x, vec.y, vec.z, player.getYRot(), player.getXRot(),
                Set.of(RelativeMovement.Y_ROT, RelativeMovement.X_ROT));
        player.connection.resetPosition();
        transition.postDimensionTransition().onTransition(player);
        return player;
    }

    /**
     * Same-dimension move for a non-player. A lone top-level entity goes through changeDimension
     * with the callback stripped. Otherwise changeDimension is skipped and each passenger is moved
     * recursively to its seat. Either way, place then writes position, rotation and speed, only
     * top-level moves notify clients, and the callback runs once for this entity.
     */
    private static Entity sameLevel(Entity entity, ServerLevel level, DimensionTransition transition, boolean riding) {
        if (!riding && entity.getPassengers().isEmpty()) {
            entity.changeDimension(bare(transition));
        } else for (Entity passenger : entity.getPassengers()) {
            move(passenger, seat(entity, transition, passenger), true);
        }
        place(entity, transition);
        if (!riding) tellRiders(level, entity, transition);
        transition.postDimensionTransition().onTransition(entity);
        return entity;
    }

    /**
     * Cross-dimension move for a non-player, which yields a new copy. Riders are dismounted from
     * last to first, and player riders get a passengers update. Each rider is then moved to its
     * seat in the new level and kept only if the move succeeds. If the vehicle copy fails, null is
     * returned and the riders already moved stay unmounted. Otherwise the copy is placed, the
     * riders are force-mounted on it, player riders are told, and spectators of the old entity
     * follow.
     */
    private static @Nullable Entity otherLevel(Entity entity, ServerLevel level, DimensionTransition transition) {
        // Copied because stopRiding changes the live passenger list during the loop below.
        List<Entity> riders = List.copyOf(entity.getPassengers());
        for (int i = riders.size() - 1; i >= 0; i--) {
            Entity rider = riders.get(i);
            rider.stopRiding();
            if (rider instanceof ServerPlayer player)
                player.connection.send(new ClientboundSetPassengersPacket(entity));
        }
        List<Entity> moved = new ArrayList<>(riders.size());
        for (Entity rider : riders) {
            Entity copy = move(rider, seat(entity, transition, rider), true);
            if (copy != null) moved.add(copy);
        }
        Entity copy = entity.changeDimension(bare(transition));
        if (copy == null) return null;
        place(copy, transition);
        for (Entity rider : moved) {
            if (rider.startRiding(copy, true) && rider instanceof ServerPlayer player)
                player.connection.send(new ClientboundSetPassengersPacket(copy));
        }
        transition.postDimensionTransition().onTransition(copy);
        spectators(entity, level, transition);
        return copy;
    }

    /**
     * Dismounts the entity. A player is also sent a removal for every effect on a living vehicle
     * and the vehicle's new passenger list.
     */
    private static void leave(Entity entity) {
        Entity vehicle = entity.getVehicle();
        if (vehicle == null) return;
        if (entity instanceof ServerPlayer player) {
            player.removeVehicle();
            if (vehicle instanceof LivingEntity living) {
                for (MobEffectInstance effect : living.getActiveEffects()) player.connection.send(
                        new ClientboundRemoveMobEffectPacket(vehicle.getId(), effect.getEffect()));
            }
            player.connection.send(new ClientboundSetPassengersPacket(vehicle));
        } else entity.stopRiding();
    }

    /**
     * Offsets the target by the rider's current offset from its mount and shifts the angles by the
     * yaw and pitch differences; the offset is not rotated. A mount at (10, 64, 10) with yaw 90, a
     * rider at (10, 65, 10) with yaw 100 and a target of (0, 70, 0) with yaw 0 give the rider (0,
     * 71, 0) with yaw 10.
     */
    private static DimensionTransition seat(Entity mount, DimensionTransition transition, Entity rider) {
        Vec3 vec = transition.pos().add(rider.position().subtract(mount.position()));
        return new DimensionTransition(transition.newLevel(), vec, transition.speed(),
                transition.yRot() + rider.getYRot() - mount.getYRot(),
                transition.xRot() + rider.getXRot() - mount.getXRot(),
                transition.missingRespawnBlock(), transition.postDimensionTransition());
    }

    /**
     * Copy of the transition with a no-op callback, so changeDimension does not fire it and the
     * caller runs the real one once after place.
     */
    private static DimensionTransition bare(DimensionTransition transition) {
        return new DimensionTransition(transition.newLevel(), transition.pos(), transition.speed(),
                transition.yRot(), transition.xRot(), transition.missingRespawnBlock(),
                DimensionTransition.DO_NOTHING);
    }

    /**
     * Writes rotation, head yaw, position and speed; setOldPosAndRot makes the previous-tick
     * values match the new ones.
     */
    private static void place(Entity entity, DimensionTransition transition) {
        entity.setYRot(transition.yRot());
        entity.setYHeadRot(transition.yRot());
        entity.setXRot(transition.xRot());
        entity.setPos(transition.pos());
        entity.setOldPosAndRot();
        entity.setDeltaMovement(transition.speed());
    }

    /**
     * The controlling passenger, matched by id, gets the packets from ModEntity.motion and a
     * vehicle move packet. Every other player anywhere in the stack gets a plain teleport packet.
     * Items, TNT, falling blocks, experience orbs, projectiles, a dying ender dragon and types
     * whose update interval is Integer.MAX_VALUE also get a teleport broadcast to everyone
     * tracking them.
     */
    private static void tellRiders(ServerLevel level, Entity entity, DimensionTransition transition) {
        Entity puppeteer = entity.getControllingPassenger();
        for (Entity passenger : entity.getIndirectPassengers()) {
            if (passenger instanceof ServerPlayer player) {
                if (puppeteer != null && player.getId() == puppeteer.getId()) {
                    ModEntity.motion(entity).forEach(player.connection::send);
                    player.connection.send(new ClientboundMoveVehiclePacket(entity));
                } else player.connection.send(new ClientboundTeleportEntityPacket(entity));
            }
        }
        if (entity.getType().updateInterval() == Integer.MAX_VALUE || entity instanceof ItemEntity
                || entity instanceof PrimedTnt || entity instanceof FallingBlockEntity
                || entity instanceof ExperienceOrb || entity instanceof Projectile
                || (entity instanceof EnderDragon dragon && dragon.isDeadOrDying())) {
            level.getChunkSource().broadcast(entity, new ClientboundTeleportEntityPacket(entity));
        }
    }

    /**
     * Players other than the entity whose camera is this entity are moved with the same
     * transition, and then their camera is reset. The player list is copied because moving a
     * player can change the level's list.
     */
    private static void spectators(Entity entity, ServerLevel level, DimensionTransition transition) {
        for (ServerPlayer player : List.copyOf(level.players())) {
            if (player != entity && player.getCamera() == entity) {
                move(player, transition, false);
                player.setCamera(null);
            }
        }
    }

    public static @Nullable ItemEntity drop(Entity entity, ServerLevel level, ItemStack stack) {
        return entity.spawnAtLocation(stack);
    }

    public static @Nullable ItemEntity drop(Entity entity, ServerLevel level, ItemLike item) {
        return entity.spawnAtLocation(item);
    }

    public static @Nullable ItemEntity drop(Entity entity, ServerLevel level, ItemStack stack, float yOffset) {
        return entity.spawnAtLocation(stack, yOffset);
    }

    /**
     * An empty stack gives null and spawns nothing. Otherwise the item spawns at the entity's
     * coordinates plus the offset with the default pickup delay; an entity at (4, 64, 4) with
     * offset (0, 1.5, 0) drops at (4, 65.5, 4).
     */
    public static @Nullable ItemEntity drop(Entity entity, ServerLevel level, ItemStack stack, Vec3 offset) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, entity.getX() + offset.x, entity.getY() + offset.y,
                entity.getZ() + offset.z, stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    /**
     * A partial tick of exactly 1.0 returns the current pitch without interpolation; any other
     * value lerps from the previous tick's pitch.
     */
    public static float xRot(Entity entity, float partialTick) {
        return partialTick == 1.0F ? entity.getXRot()
                : Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
    }

    /**
     * Uses the angle-wrapping lerp, so going from 170 to -170 at 0.5 gives 180 rather than 0.
     */
    public static float yRot(Entity entity, float partialTick) {
        return partialTick == 1.0F ? entity.getYRot()
                : Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
    }

    public static void placeBack(Inventory inventory, ItemStack stack) {
        inventory.placeItemBackInInventory(stack, true);
    }

    public static @Nullable ItemEntity toss(Player player, ItemStack stack, boolean throwRandomly) {
        return player.drop(stack, throwRandomly);
    }

    public static int selectedSlot(Inventory inventory) {
        return inventory.selected;
    }

    /**
     * The position flags are relative and given the current coordinates, so the position stays put
     * and only the rotation is set, to the absolute yaw and pitch.
     */
    public static void turn(ServerPlayer player, float yRot, float xRot) {
        player.connection.teleport(player.getX(), player.getY(), player.getZ(), yRot, xRot,
                Set.of(RelativeMovement.X, RelativeMovement.Y, RelativeMovement.Z));
    }

    /**
     * Zeroing invulnerableTime ends the post-hit immunity window, so the next damage is handled as
     * a fresh hit.
     */
    public static void clearHurtCooldown(LivingEntity entity) {
        entity.invulnerableTime = 0;
    }

    /**
     * Returns the entity's friction attribute instance and creates one on first use.
     */
    public static @Nullable AttributeInstance friction(LivingEntity entity) {
        return Friction.of(entity);
    }

    public static void knockback(LivingEntity target, double strength, double xRatio, double zRatio,
                                 DamageSource source, float baseKnockback) {
        target.knockback(strength, xRatio, zRatio);
    }

    public static ServerBossEvent bossEvent(Component name, BossEvent.BossBarColor color,
                                            BossEvent.BossBarOverlay overlay) {
        return new ServerBossEvent(name, color, overlay);
    }

    /**
     * Copies the translation before adding, so the source transformation keeps its own; rotations
     * and scale are reused. A translation of (1, 2, 3) shifted by (0, 1, 0) becomes (1, 3, 3).
     */
    public static Transformation shifted(Transformation matrix, Vector3fc vec) {
        return new Transformation(
                new Vector3f(matrix.getTranslation()).add(vec),
                matrix.getLeftRotation(), matrix.getScale(), matrix.getRightRotation()
        );
    }

    /**
     * Returns one token object per arm swing, or null when the entity is not swinging, in which
     * case its entry is dropped. The token stays the same while swingTime holds or rises. It is
     * replaced when swingTime falls below the last seen value, which marks a new swing. swingTime
     * 0, 1, 2, 0 yields the same token three times and then a new one, so callers compare tokens
     * by reference.
     */
    public static @Nullable Object swing(LivingEntity entity) {
        if (!entity.swinging) {
            SWINGS.remove(entity);
            return null;
        }
        Swing swing = SWINGS.get(entity);
        if (swing == null || entity.swingTime < swing.time) {
            swing = new Swing();
            SWINGS.put(entity, swing);
        }
        swing.time = entity.swingTime;
        return swing;
    }

    private static final class Swing {
        int time = Integer.MAX_VALUE;
    }

    /**
     * Weak keys compare entities by identity and let entries vanish once an entity is garbage
     * collected.
     */
    private static final Map<LivingEntity, Swing> SWINGS = new MapMaker().weakKeys().makeMap();

    /**
     * Forward and back come from the sign of zza, the sideways flags from the sign of xxa, and
     * jumping through the LivingEntityAccessor mixin; zero on an axis makes both of its flags
     * false.
     */
    public static Input input(ServerPlayer player) {
        return new Input(player.zza > 0.0F, player.zza < 0.0F, player.xxa > 0.0F, player.xxa < 0.0F,
                ((LivingEntityAccessor) player).isJumping(), player.isShiftKeyDown(), player.isSprinting());
    }

    /**
     * Unwraps the weighted spawn list for the category and keeps only the entity types, in list
     * order and with repeats kept.
     */
    public static List<EntityType<?>> spawnable(MobSpawnSettings settings, MobCategory category) {
        return settings.getMobs(category).unwrap().stream().map(e -> e.type).toList();
    }

    public static void kill(Entity entity, ServerLevel level) {
        entity.kill();
    }

    /**
     * Calls interactAt with the hit point made relative to the entity's position, discards its
     * result, and returns the player's regular interactOn outcome; a hit at (5, 65, 5) on an
     * entity at (4, 64, 4) becomes (1, 1, 1).
     */
    public static InteractionResult interactOn(Player player, Entity entity,
                                               InteractionHand hand, Vec3 hit) {
        entity.interactAt(player, hit.subtract(entity.position()), hand);
        return player.interactOn(entity, hand);
    }

    public static boolean invulnerableTo(ServerPlayer player, ServerLevel level, DamageSource source) {
        return player.isInvulnerableTo(source);
    }

    public static void invulnerable(Entity entity) {
        entity.setInvulnerable(true);
    }

    /**
     * Returns the kill credit only when it is a player, otherwise null.
     */
    public static @Nullable Player lastHurtByPlayer(LivingEntity entity) {
        return entity.getKillCredit() instanceof Player player ? player : null;
    }
}
