package me.welbevik.unbound.weather;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.event.WorldEvent;
import me.welbevik.unbound.life.SuitLayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/** Pelting weather: living entities out in the open near players get hit by what falls. */
public final class Pelting {
    /** Blocks: how far past a player entities are checked horizontally. */
    private static final double REACH = 40.0;

    private Pelting() {
    }

    /** Each exposed living entity near a non-spectator player rolls once to be hit. */
    public static void tick(ServerLevel level, WorldEvent.Pelt pelt, float factor) {
        RandomSource random = level.getRandom();
        // This set is shared across all players in the tick, so an entity near several players
        // rolls only once.
        Set<LivingEntity> struck = new HashSet<>();

        for (ServerPlayer player : level.players()) {
            // Spectators draw no pelting around them.
            if (player.isSpectator()) {
                continue;
            }

            // The box reaches 40 blocks horizontally and 16 vertically past the player's own box.
            AABB reach = player.getBoundingBox().inflate(REACH, 16.0, REACH);
            for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, reach, LivingEntity::isAlive)) {
                // An entity near several players rolls only once.
                if (!struck.add(living) || !exposed(level, living)) {
                    continue;
                }

                // The factor scales the chance: a chance of 0.02 with factor 0.5 gives a 1% hit. A
                // factor of 0 means no hits.
                if (random.nextFloat() < pelt.chance() * factor) {
                    hit(level, living, pelt, random);
                }
            }
        }
    }

    /** Whether a motion-blocking block stands above the entity's eyes. */
    public static boolean roofed(Level level, Entity entity) {
        // The heightmap value is one above the top blocking block. With eyes at y 65.6 and the top
        // block at 65, 66 > 65 counts as roofed, so a block at eye level counts too.
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING, entity.getBlockX(), entity.getBlockZ())
            > (int) Math.floor(entity.getEyeY());
    }

    /** Whether the entity's eye position is open to the sky. */
    public static boolean exposed(Level level, Entity entity) {
        return open(level, BlockPos.containing(entity.getX(), entity.getEyeY(), entity.getZ()));
    }

    /** Open when nothing motion-blocking is above the position and its sky light is full. */
    public static boolean open(Level level, BlockPos pos) {
        // Both tests must pass. A spot above the heightmap top still counts as covered when its
        // sky light is below 15.
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) <= pos.getY()
            && level.getBrightness(LightLayer.SKY, pos) >= 15;
    }

    private static void hit(ServerLevel level, LivingEntity living, WorldEvent.Pelt pelt, RandomSource random) {
        // A covered head only hears the knock; a bare head also takes damage.
        boolean hooded = !living.getItemBySlot(EquipmentSlot.HEAD).isEmpty()
            || SuitLayer.fits(EquipmentSlot.HEAD, SuitLayer.get(living, EquipmentSlot.HEAD));

        // Pitch 1.4–1.7 for a covered head, 0.9–1.2 for a bare one.
        float pitch = (hooded ? 1.4F : 0.9F) + random.nextFloat() * 0.3F;
        // With no excluded player, everyone in earshot hears the knock, including a player who is
        // hit.
        level.playSound(null, living.getX(), living.getEyeY() + 0.2, living.getZ(),
            pelt.knock(), SoundSource.WEATHER, hooded ? 0.5F : 0.35F, pitch);

        if (hooded) {
            return;
        }

        // An unknown damage type leaves the hit as sound only.
        Holder<DamageType> type = damage(level, pelt.damageType());
        if (type != null) {
            // No attacker: the damage comes from the weather itself.
            living.hurtServer(level, new DamageSource(type), pelt.damage());
        }
    }

    /** Looks up a damage type; ids without a namespace use the mod's own. */
    private static @Nullable Holder<DamageType> damage(ServerLevel level, String key) {
        // "hail" resolves in the mod's namespace; "minecraft:generic" is parsed as written.
        Identifier id = key.contains(":") ? Identifier.parse(key) : ModCommon.id(key);
        return level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
            .get(ResourceKey.create(Registries.DAMAGE_TYPE, id)).orElse(null);
    }
}
