package me.welbevik.unbound.gear.ability;

import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.welbevik.unbound.creature.boss.BossFx;
import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * An electric perimeter. A ring of pillars rises around the caster, joined by arcing lightning between
 * the posts; while it stands, any foe on the ring line is shocked — struck by the nearest pillar with a
 * bolt, slowed, and knocked away from the center.
 *
 * <p>Parameters:
 * {@code block} — BlockState for a fence post (default {@code minecraft:purpur_pillar});
 * {@code sound} — placement sound id; {@code radius} — ring radius (at least 2, default 4.5);
 * {@code count} — number of posts (at least 3, default 6); {@code duration} — ticks the fence stands
 * (at least 20, default 120);
 * {@code width} — post base width (default 0.5); {@code tall} — post height (default 2.4);
 * {@code band} — ring thickness that counts as "crossing" (default 0.8); {@code rehit} — per-target
 * shock cooldown in ticks (default 10); {@code damage} — shock damage (default 4);
 * {@code stun} — Slowness ticks applied on a shock (default 30); {@code push} — knockback away from the
 * center (default 0.9); {@code lift} — upward toss (default 0.3); {@code deflect} — when true, projectiles
 * not fired by the caster are destroyed near the ring line; {@code discharge} — range of the release the
 * posts fire on expiry (0 = the fence simply fades); each post then shocks the nearest foe within that
 * range that it has line of sight to (default 0); {@code discharge_damage} — damage of one post's
 * discharge bolt (default {@code damage × 1.5}).
 */
public final class FenceAbility implements Ability {
    /**
     * Ticks between the posts appearing and the fence's first tick. Posts live RISE + duration
     * ticks, so they outlast the last fence tick.
     */
    private static final int RISE = 6;

    @Override
    public boolean cast(Cast cast) {
        Params params = cast.params();
        ServerLevel level = cast.level();
        ServerPlayer player = cast.player();
        // Search for ground near the caster's feet. If none is found, the ring centres on the
        // caster's own position.
        Vec3 center = cast.ground(player.getX(), player.getY() + 0.5, player.getZ(), 1, 3);
        if (center == null) center = player.position();

        double radius = Math.max(2.0, params.number("radius", 4.5));
        int count = Math.max(3, params.whole("count", 6));
        int duration = Math.max(20, params.whole("duration", 120));
        List<Vec3> posts = new ArrayList<>();
        // The half-step offset of PI / count leaves a gap, not a post, in the facing direction.
        // With 6 posts, the two nearest posts sit at ±30° from where the caster looks.
        double spin = Math.atan2(cast.facing().z, cast.facing().x) + Math.PI / count;
        for (int i = 0; i < count; i++) {
            double angle = spin + Math.PI * 2 * i / count;
            Vec3 spot = cast.ground(center.x + Math.cos(angle) * radius, center.y + 0.5, center.z + Math.sin(angle) * radius, 2, 3);
            // With no ground found, the post stands at the center's height instead.
            posts.add(spot != null ? spot : new Vec3(center.x + Math.cos(angle) * radius, center.y, center.z + Math.sin(angle) * radius));
        }

        // Raise the posts, each marked with a rune at its foot.
        BlockState block = GearFx.block(params.text("block", "minecraft:purpur_pillar"));
        float width = params.decimal("width", 0.5F), tall = params.decimal("tall", 2.4F);
        for (Vec3 post : posts) {
            post(level, post, block, width, tall, RISE + duration);
            GearFx.burst(level, post.add(0, 0.1, 0), "rune", cast.color(0x9CECFF), 1.0F, 1, 0, 0);
        }

        Fence fence = new Fence(cast, center, posts, radius, tall);
        // Schedules duration + 1 ticks, so time runs 0 through duration inclusive. The final call,
        // where time == duration, is the expiry tick.
        for (int i = RISE; i <= RISE + duration; i++) {
            int time = i - RISE;
            GearTasks.later(level, i, () -> fence.tick(time, duration));
        }

        GearFx.sound(level, center, ModSounds.of("act.gear.fence"), 0.6F, 1.4F);
        GearFx.sound(level, center, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 1.0F, 0.6F);
        GearFx.sound(level, center, params.text("sound", ""), 1.0F, 1.0F);
        return true;
    }

    /** A post display: it starts flat, grows to full height, then shrinks away at the end of its life. */
    private static void post(ServerLevel level, Vec3 at, BlockState block, float width, float tall, int life) {
        // Random yaw and lean per post so the posts do not look identical.
        float yaw = level.getRandom().nextFloat() * 360.0F;
        float lean = level.getRandom().nextFloat() * 6.0F;
        Transformation below = BossFx.shape(width * 0.6F, 0.02F, width * 0.6F, yaw, lean, 0);
        Transformation full = BossFx.shape(width, tall, width, yaw, lean, 0);
        Transformation tip = BossFx.shape(width * 0.4F, 0.02F, width * 0.4F, yaw, lean, 0);
        BossFx.spawn(level, at.add(0, -0.05, 0), block, below, life + 14)
                .then(2, full, 4)
                .then(life + 2, tip, 8);
    }

    private static final class Fence {
        private final Cast cast;
        private final Vec3 center;
        private final List<Vec3> posts;
        private final double radius, tall;
        /**
         * Entity UUID to the game time of its last shock. It lives as long as this Fence and is
         * never cleared.
         */
        private final Map<UUID, Long> shocked = new HashMap<>();

        private Fence(Cast cast, Vec3 center, List<Vec3> posts, double radius, double tall) {
            this.cast = cast;
            this.center = center;
            this.posts = posts;
            this.radius = radius;
            this.tall = tall;
        }

        private void tick(int time, int duration) {
            ServerLevel level = cast.level();
            ServerPlayer player = cast.player();
            Params params = cast.params();
            int arc = cast.color(0x9CECFF);

            // Bolts chaining each post to the next at a random height, redrawn every third tick.
            if (time % 3 == 0) {
                for (int i = 0; i < posts.size(); i++) {
                    // The modulo joins the last post back to the first, closing the ring.
                    Vec3 a = posts.get(i), b = posts.get((i + 1) % posts.size());
                    // Arc height is between 35% and 80% of the post height.
                    double h = tall * (0.35 + 0.45 * level.getRandom().nextDouble());
                    GearFx.bolt(level, a.add(0, h, 0), b.add(0, h, 0), "spark", arc, 0.9F, 0.25);
                }
                for (Vec3 post : posts) {
                    GearFx.burst(level, post.add(0, tall, 0), cast.particle("bolt"), arc, 1.0F, 1, 0.1, 0);
                }
            }
            if (time % 20 == 0) {
                GearFx.sound(level, center, ModSounds.layer(SoundEvents.BEACON_AMBIENT), 0.6F, 1.8F);
            }

            // The expiry tick only sparks and discharges. It never shocks or deflects.
            if (time == duration) {
                // Last tick: sparks at every post, then the discharge if the caster is still here.
                for (Vec3 post : posts) {
                    GearFx.burst(level, post.add(0, tall * 0.6, 0), "spark", arc, 1.0F, 6, 0.2, 0.06);
                }
                if (player.isAlive() && player.level() == level) discharge();
                return;
            }

            // Once the caster is dead or in another level, the arcs are still drawn, but nothing
            // is shocked or deflected.
            if (!player.isAlive() || player.level() != level) return;
            long now = level.getGameTime();
            // The cooldown is at least 1 tick and the band at least 0.3, whatever the params say.
            int rehit = Math.max(1, params.whole("rehit", 10));
            double band = Math.max(0.3, params.number("band", 0.8));

            // Shock whoever is caught in the ring's crossing band, and on the first tick anyone inside it.
            for (LivingEntity foe : Strike.foes(level, player, new AABB(center, center).inflate(radius + band + 1.0, tall + 1.0, radius + band + 1.0))) {
                double r = Math.hypot(foe.getX() - center.x, foe.getZ() - center.z);
                // Foes already inside the ring are shocked only on the first tick. After that,
                // only the line itself hurts.
                boolean inZone = time == 0 && r < radius;
                // The band widens by half the foe's width. For example, radius 4.5, band 0.8 and a
                // width of 0.6 give a hit from r = 3.4 to 5.6.
                boolean crossing = Math.abs(r - radius) <= band + foe.getBbWidth() * 0.5;
                if (!inZone && !crossing) continue;
                // Skips foes whose feet are over half a block above the post tops, or whose heads
                // are over half a block below the base.
                if (foe.getY() > center.y + tall + 0.5 || foe.getY() + foe.getBbHeight() < center.y - 0.5) continue;
                Long last = shocked.get(foe.getUUID());
                // Per-target cooldown in game time. With rehit 10, a foe standing on the line is
                // shocked at most once every 10 ticks.
                if (last != null && now - last < rehit) continue;
                shocked.put(foe.getUUID(), now);
                shock(foe);
            }

            // Deflect: projectiles not fired by the caster are destroyed where they touch the line.
            if (params.flag("deflect")) {
                for (Projectile shot : level.getEntitiesOfClass(Projectile.class, new AABB(center, center).inflate(radius + 1.5, tall + 1.5, radius + 1.5))) {
                    double r = Math.hypot(shot.getX() - center.x, shot.getZ() - center.z);
                    // The deflect band is a fixed 1.0 either side of the radius and does not
                    // follow band. Only the caster's own shots pass.
                    if (shot.getOwner() == player || Math.abs(r - radius) > 1.0 || shot.getY() > center.y + tall + 1.0) continue;
                    GearFx.burst(level, shot.position(), "spark", arc, 1.1F, 8, 0.15, 0.08);
                    GearFx.sound(level, shot.position(), ModSounds.layer(SoundEvents.LIGHTNING_BOLT_IMPACT), 0.5F, 1.8F);
                    shot.discard();
                }
            }
        }

        /** Release from every post — each finds its own nearest visible foe within reach and strikes it once. */
        private void discharge() {
            ServerLevel level = cast.level();
            Params params = cast.params();
            double reach = params.number("discharge", 0.0);
            // The default reach is 0, so by default the fence simply fades.
            if (reach <= 0.0) return;
            int arc = cast.color(0x9CECFF);
            // With the default damage of 4, one discharge bolt deals 6.
            float damage = params.decimal("discharge_damage", params.decimal("damage", 4.0F) * 1.5F);
            // Each foe is taken by at most one post. Posts choose in list order, so earlier posts
            // get first pick.
            Set<UUID> struck = new HashSet<>();
            for (Vec3 post : posts) {
                Vec3 mouth = post.add(0, tall * 0.9, 0);
                LivingEntity mark = null;
                for (LivingEntity foe : Strike.foes(level, cast.player(), new AABB(mouth, mouth).inflate(reach))) {
                    Vec3 breast = foe.position().add(0, foe.getBbHeight() * 0.55, 0);
                    // The box is a cube of half-size reach. This drops its corners by measuring
                    // the true distance to the chest.
                    if (struck.contains(foe.getUUID()) || breast.distanceTo(mouth) > reach) continue;
                    // Line of sight: any block collider between the post top and the chest blocks
                    // the bolt. Fluids do not.
                    if (level.clip(new ClipContext(mouth, breast, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, foe))
                            .getType() != HitResult.Type.MISS) continue;
                    // Nearest means by the foe's feet position, not its chest.
                    if (mark == null || foe.distanceToSqr(mouth) < mark.distanceToSqr(mouth)) mark = foe;
                }
                if (mark == null) continue;
                struck.add(mark.getUUID());
                Vec3 breast = mark.position().add(0, mark.getBbHeight() * 0.55, 0);
                GearFx.bolt(level, mouth, breast, "spark", arc, 1.4F, 0.45);
                GearFx.burst(level, breast, cast.particle("bolt"), arc, 1.4F, 2, 0.2, 0);
                GearFx.burst(level, breast, "spark", arc, 1.1F, 8, 0.3, 0.1);
                cast.hurt(mark, damage);
                cast.afflict(mark);
                GearFx.sound(level, breast, ModSounds.of("act.gear.fence.discharge"), 0.8F, 1.2F);
            }
            // Thunder plays only if at least one post found a target.
            if (!struck.isEmpty()) {
                GearFx.sound(level, center, ModSounds.layer(SoundEvents.LIGHTNING_BOLT_THUNDER), 0.5F, 1.6F);
            }
        }

        private void shock(LivingEntity foe) {
            ServerLevel level = cast.level();
            Params params = cast.params();
            int arc = cast.color(0x9CECFF);
            Vec3 breast = foe.position().add(0, foe.getBbHeight() * 0.55, 0);
            // posts is never empty, since count is at least 3.
            Vec3 origin = posts.getFirst();
            for (Vec3 post : posts) {
                if (post.distanceToSqr(breast) < origin.distanceToSqr(breast)) origin = post;
            }
            GearFx.bolt(level, origin.add(0, tall * 0.8, 0), breast, "spark", arc, 1.2F, 0.3);
            GearFx.burst(level, breast, cast.particle("bolt"), arc, 1.2F, 2, 0.2, 0);
            GearFx.burst(level, breast, "spark", arc, 1.0F, 6, 0.25, 0.08);
            cast.hurt(foe, params.decimal("damage", 4.0F));
            int stun = params.whole("stun", 30);
            // Amplifier 2 is Slowness III. A stun of 0 or less applies no slowness at all.
            if (stun > 0) foe.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, stun, 2), cast.player());
            cast.afflict(foe);
            // Knockback is away from the ring's center, pushing foes out across the line.
            Strike.knock(foe, center, params.number("push", 0.9), params.number("lift", 0.3));
            GearFx.sound(level, breast, ModSounds.of("act.gear.fence.shock"), 0.6F, 1.6F);
        }
    }
}
