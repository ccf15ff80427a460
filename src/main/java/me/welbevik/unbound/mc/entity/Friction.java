/*
 * Keeps a per-entity friction multiplier as an attribute instance held outside the entity's own
 * attributes, and apply uses it to scale an amount. Ents.friction reaches the instance through of.
 * sync sends a player their own multiplier and that of the living vehicle they control whenever
 * either differs from what was last sent. receive applies such a payload and removes the entry for
 * the neutral value 1.0. All maps hold entities weakly, so entries end once an entity is garbage
 * collected.
 */
package me.welbevik.unbound.mc.entity;

import com.google.common.collect.MapMaker;

import java.util.Map;
import java.util.function.Consumer;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.platform.Services;

import net.minecraft.core.Holder;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public final class Friction {
    /**
     * Held directly rather than registered, with a default of 1.0 and an allowed range of 0 to
     * 2048.
     */
    private static final Holder<Attribute> ATTRIBUTE = Holder.direct(
            new RangedAttribute("attribute.name.friction_modifier", 1.0, 0.0, 2048.0)
    );
    /**
     * No-op change callback handed to every instance.
     */
    private static final Consumer<AttributeInstance> QUIET = a -> {};
    private static final Map<LivingEntity, AttributeInstance> MODIFIERS = new MapMaker().weakKeys().makeMap();
    /**
     * Last values sent to each player, which sync compares against.
     */
    private static final Map<ServerPlayer, Sent> SENT = new MapMaker().weakKeys().makeMap();

    public record Payload(int entity, float value) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Payload> TYPE
                = new CustomPacketPayload.Type<>(ModCommon.id("friction"));

        /**
         * Wire form is the entity id as a VarInt followed by the multiplier as a float.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT,
                Payload::entity,
                ByteBufCodecs.FLOAT,
                Payload::value,
                Payload::new
        );

        @Override
        public Type<Payload> type() {
            return TYPE;
        }
    }

    /**
     * world is the dimension at send time, ride is the controlled vehicle's id or -1 for none, and
     * rideValue is that vehicle's multiplier.
     */
    private record Sent(ResourceKey<Level> world, float self, int ride, float rideValue) {
    }

    private Friction() {
    }

    static AttributeInstance of(LivingEntity entity) {
        return MODIFIERS.computeIfAbsent(entity, e -> new AttributeInstance(ATTRIBUTE, QUIET));
    }

    private static float value(LivingEntity entity) {
        // Without an instance the multiplier is the neutral 1.0; the isEmpty check skips the
        // lookup when no entity has one.
        AttributeInstance instance = MODIFIERS.isEmpty() ? null : MODIFIERS.get(entity);
        return instance == null ? 1.0F : (float) instance.getValue();
    }

    /**
     * Scales the distance of amount from 1 by the multiplier and clamps the result to 0..1. Amount
     * 0.6 with multiplier 2 gives 1 - 0.4 * 2 = 0.2, multiplier 0 gives 1.0, and multiplier 1
     * returns an in-range amount unchanged.
     */
    public static float apply(LivingEntity entity, float amount) {
        return Mth.clamp(1.0F - (1.0F - amount) * value(entity), 0.0F, 1.0F);
    }

    public static void sync(ServerPlayer player) {
        ResourceKey<Level> world = player.level().dimension();
        Sent sent = SENT.get(player);
        // No record or a dimension change counts as fresh. The baselines below are then the
        // defaults (1.0, -1, 1.0), so values that are still at default send nothing.
        boolean fresh = sent == null || sent.world() != world;
        float value = value(player);
        LivingEntity puppet = player.getControlledVehicle() instanceof LivingEntity livingEntity
                ? livingEntity
                : null;
        int rideId = puppet == null ? -1 : puppet.getId();
        float rideValue = puppet == null ? 1.0F : value(puppet);
        float sentSelf = fresh ? 1.0F : sent.self();
        int sentRideId = fresh ? -1 : sent.ride();
        float sentRideValue = fresh ? 1.0F : sent.rideValue();
        if (!fresh && value == sentSelf && rideId == sentRideId && rideValue == sentRideValue) return;
        if (value != sentSelf) {
            Services.NETWORK.sendToPlayer(player, new Payload(player.getId(), value));
        }
        // A vehicle payload goes out only while a living vehicle is controlled, so leaving one
        // sends nothing.
        if (puppet != null && (rideId != sentRideId || rideValue != sentRideValue)) {
            Services.NETWORK.sendToPlayer(player, new Payload(rideId, rideValue));
        }
        // The record is refreshed even when nothing was sent, as on a fresh sync with default
        // values.
        SENT.put(player, new Sent(world, value, rideId, rideValue));
    }

    public static void receive(@Nullable Level level, Payload payload) {
        // Ignored when there is no level or the id does not name a living entity in it.
        if (level == null || !(level.getEntity(payload.entity()) instanceof LivingEntity entity)) return;
        // A value of 1.0 or a non-finite value drops the instance, so value falls back to 1.0; any
        // other value creates or updates the instance through of.
        if (payload.value() == 1.0F || !Float.isFinite(payload.value())) MODIFIERS.remove(entity);
        else of(entity).setBaseValue(payload.value());
    }
}
