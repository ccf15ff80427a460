/*
 * Runs a three-phase boss move for the owning boss. The boss calls warn with a rising tick count
 * to show a wind-up over its head. It then calls cast, which places two or three coloured circles
 * on the ground near the target and gives each nearby player one of their colours. Finally, tick
 * is called every server tick to animate the countdown and settle it. The only shared state is the
 * current Round (circles, player marks and age), which exists from a successful cast until resolve
 * or release.
 */
package me.welbevik.unbound.creature.boss;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import me.welbevik.unbound.creature.Ability;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

// Ход "Сортировка": босс ставит цветные столпы с кругами на земле, каждому игроку поблизости
// достается свой цвет. К концу отсчета игрок должен стоять в круге своего цвета,
// иначе получает урон, эффект этого цвета и отброс от босса.
public final class Sorting {
    // color - цвет частиц и столпа, key - суффикс ключа перевода, glass - цветовое имя стекла
    private record Hue(int color, String key, Ability effect, String glass) {}

    // порядок цветов: красный, зелёный, синий
    private static final Hue[] HUES = {
            new Hue(0xFF4A5A, "red", Ability.HEAT, "red"),
            new Hue(0x5AFF7A, "green", Ability.ACID, "lime"),
            new Hue(0x5A8AFF, "blue", Ability.FREEZE, "blue")
    };
    // высота цветного столпа
    private static final float PILLAR = 7.0F;
    /**
     * Radius in blocks within which players are sent particles; both senders compare squared
     * distance against 64 * 64 = 4096, so no square root is taken.
     */
    private static final double REACH = 64.0;

    /**
     * Source of position, size, randomness, sound and damage for every effect, and the entity that
     * deals the failure damage.
     */
    private final BossCreature boss;
    /**
     * Null whenever no countdown is running; set only at the end of a successful cast and cleared
     * by tick after resolve or by release.
     */
    private @Nullable Round round;

    public Sorting(BossCreature boss) {
        this.boss = boss;
    }

    /**
     * Wind-up effect. On tick 1 it plays the warning sounds. After that it works only on even
     * ticks, so it animates every other tick.
     */
    public void warn(ServerLevel level, BossAttack attack, int tick) {
        if (tick == 1) {
            boss.playSound(ModSounds.of("act.boss.sort.warn"), 2.0F, 0.7F);
            boss.playSound(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 2.5F, 0.8F);
        }
        if (tick % 2 != 0) {
            return;
        }
        // The colour steps through HUES every 6 ticks. For example, ticks 0 to 5 map to index 0,
        // ticks 6 to 11 to index 1, and tick 12 to index 2.
        Hue hue = HUES[(tick / 6) % HUES.length];
        double headY = boss.getY() + boss.getBbHeight() + 0.6;
        double angle = tick * 0.35;
        // вихрь пылинок над головой, цвет сменяется каждые 6 тиков
        BossParticle mote = new BossParticle(BossParticle.Kind.MOTE, hue.color(), 1.5F);
        for (int index = 0; index < 8; index++) {
            double ring = angle + (index * Math.PI / 4.0);
            send(level, mote, boss.getX() + Math.cos(ring) * 1.4, headY,
                    boss.getZ() + Math.sin(ring) * 1.4, 1, 0.0, 0.0, 0.0, 0.0);
        }
        // Chime pitch follows the same index as the colour: 0.6, 0.9 or 1.2, so tick 12 gives 0.6
        // + 2 * 0.3 = 1.2.
        if (tick % 6 == 0) {
            send(level, new BossParticle(BossParticle.Kind.RUNE, hue.color(), 1.8F),
                    boss.getX(), headY + 0.5, boss.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
            level.playSound(null, boss.getX(), headY, boss.getZ(),
                    ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), boss.getSoundSource(),
                    2.0F, 0.6F + ((tick / 6) % 3) * 0.3F);
        }
    }

    /**
     * Builds a new round: finds ground spots, raises a pillar and ring on each, then assigns a
     * colour to every eligible player. The round starts ticking only if at least two spots were
     * found.
     */
    public void cast(ServerLevel level, BossAttack attack, @Nullable LivingEntity target) {
        // Fades the pillars of any round still running, so two countdowns never overlap.
        release();
        double radius = Math.max(1.6, attack.radius());
        // The circle radius is at least 1.6 and the countdown at least 30 ticks, whatever the
        // attack asks for.
        Round round = new Round(attack, radius, Math.max(30, attack.delay()));

        List<Hue> hues = new ArrayList<>(List.of(HUES));
        // Shuffles a copy, so which colour lands on which spot changes each cast while HUES keeps
        // its fixed order for warn.
        Collections.shuffle(hues, new Random(boss.getRandom().nextLong()));
        // The spot count is clamped to 2 to 3. A count of 0 asks for 2 and a count of 5 asks for
        // 3. With no target, the circles are placed around the boss itself.
        List<Vec3> spots = spots(level, target != null ? target.position() : boss.position(),
                radius, Math.max(2, Math.min(HUES.length, attack.count())));
        // меньше двух опор - ход срывается вхолостую
        if (spots.size() < 2) {
            send(level, new BossParticle(BossParticle.Kind.SPARK, 0xFFFFFF, 1.3F),
                    boss.getX(), boss.getY() + boss.getBbHeight() + 0.5, boss.getZ(),
                    12, 0.6, 0.3, 0.6, 0.08);
            // The round is discarded here, so this.round stays null from release and tick does
            // nothing.
            return;
        }

        for (int index = 0; index < spots.size(); index++) {
            // This cannot run past the hue list, because spots never returns more than HUES.length
            // entries.
            Hue hue = hues.get(index);
            Vec3 spot = spots.get(index);
            // цветной столп над кругом живет до конца отсчета
            BossBeam pillar = BossBeam.strike(level, spot.add(0.0, 0.05, 0.0), spot.add(0.0, PILLAR, 0.0),
                    "plain", hue.color(), 0.85F, round.delay + 14, 16);
            round.circles.add(new Circle(spot, hue, pillar));
            // кольцо на земле отмечает круг
            send(level, new BossParticle(BossParticle.Kind.RING, hue.color(), (float) radius * 1.1F),
                    spot.x, spot.y + 0.2, spot.z, 1, 0.0, 0.0, 0.0, 0.0);
        }

        // цвет каждому игроку в зоне боя - в случайном порядке;
        // если игроков больше, чем цветных столпов, цвета идут по кругу
        List<ServerPlayer> victims = new ArrayList<>();
        // Eligibility uses straight-line distance to the boss, with a floor of 8 blocks on the
        // attack range.
        for (ServerPlayer player : level.players()) {
            if (player.isAlive() && !player.isSpectator() && !player.isCreative()
                    && player.distanceTo(boss) <= Math.max(8.0, attack.range())) {
                victims.add(player);
            }
        }
        Collections.shuffle(victims, new Random(boss.getRandom().nextLong()));
        for (int index = 0; index < victims.size(); index++) {
            ServerPlayer player = victims.get(index);
            // Colours wrap by index. With two circles and three players, the players get the
            // colours of circles 0, 1 and 0.
            Hue hue = round.circles.get(index % round.circles.size()).hue();
            round.marks.add(new Mark(player.getUUID(), hue));
            tell(player, hue);
            // кольцо цвета вокруг игрока видно остальным
            sendAround(level, player, new BossParticle(BossParticle.Kind.RING, hue.color(), 1.4F),
                    player.getX(), player.getY() + 1.0, player.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
        }
        // The round is published only after all circles and marks are added, so tick never sees a
        // half-built round.
        this.round = round;

        boss.playSound(ModSounds.of("act.boss.sort"), 2.0F, 1.5F);
        boss.playSound(ModSounds.layer(SoundEvents.ILLUSIONER_CAST_SPELL), 2.0F, 0.8F);
    }

    /**
     * Advances the running round by one tick. The boss's death cancels it, and reaching the delay
     * settles it.
     */
    public void tick(ServerLevel level) {
        Round round = this.round;
        if (round == null) {
            return;
        }
        // Age is bumped before any check, so the first tick after cast sees age 1 and progress
        // runs from 1/delay up to exactly 1.
        round.age++;
        if (!boss.isAlive()) {
            release();
            return;
        }
        double progress = (double) round.age / round.delay;
        if (round.age % 2 == 0) {
            for (Circle circle : round.circles) {
                // The drawn ring shrinks from 1.06 to 0.94 of the radius. With radius 2 it starts
                // near 2.12 and ends at 1.88.
                ring(level, circle, round.radius * (1.06 - 0.12 * progress), progress);
            }
            for (Mark mark : round.marks) {
                // Players are looked up by UUID each time. Anyone offline yields no player and is
                // skipped.
                if (level.getPlayerByUUID(mark.player()) instanceof ServerPlayer player && player.isAlive()) {
                    aura(level, player, mark.hue(), round.age);
                }
            }
        }
        // одно напоминание о собственном цвете в середине отсчета
        if (round.age == round.delay / 2) {
            // Integer division picks the midpoint. Delays of 30 and 31 both fire the reminder at
            // age 15.
            for (Mark mark : round.marks) {
                if (level.getPlayerByUUID(mark.player()) instanceof ServerPlayer player && player.isAlive()) {
                    tell(player, mark.hue());
                }
            }
        }
        // последние 12 тиков: звон каждые 4 тика, высота тона растет
        if (round.age >= round.delay - 12 && round.age % 4 == 0) {
            // With delay 30 this rings at ages 20, 24 and 28. The pitch is 0.8 plus progress *
            // 0.8, so about 1.33 at age 20.
            boss.playSound(ModSounds.layer(SoundEvents.NOTE_BLOCK_CHIME), 1.5F, 0.8F + (float) progress * 0.8F);
        }
        // resolve fades the pillars itself, so clearing the field is all that remains.
        if (round.age >= round.delay) {
            resolve(level, round);
            this.round = null;
        }
    }

    /**
     * Cancels a running round without judging anyone. Repeated calls are harmless because the
     * field is emptied before the pillars fade.
     */
    public void release() {
        Round round = this.round;
        this.round = null;
        if (round == null) {
            return;
        }
        for (Circle circle : round.circles) {
            fade(circle.pillar());
        }
    }

    /**
     * Judges every marked player at the end of the countdown, then plays the closing burst over
     * each circle.
     */
    private void resolve(ServerLevel level, Round round) {
        // Base attack damage attribute scaled by the attack's damage multiplier.
        double damage = boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * round.attack.damage();
        for (Mark mark : round.marks) {
            // Game mode and life are checked again here because they can change during the
            // countdown.
            if (!(level.getPlayerByUUID(mark.player()) instanceof ServerPlayer player)
                    || !player.isAlive() || player.isCreative() || player.isSpectator()) {
                continue;
            }
            // Matching is by Hue identity. Each circle holds a distinct entry of HUES, so at most
            // one circle matches.
            Circle circle = round.circles.stream().filter(it -> it.hue() == mark.hue()).findFirst().orElse(null);
            // игрок прошел, если стоит в круге своего цвета: по горизонтали с учетом ширины тела,
            // по высоте не дальше 2.5 от круга
            boolean passable = circle != null
                    && Math.hypot(player.getX() - circle.at().x, player.getZ() - circle.at().z)
                            <= round.radius + player.getBbWidth() * 0.5
                    && Math.abs(player.getY() - circle.at().y) <= 2.5;
            // The test uses the full round radius, not the shrunken drawn ring. With radius 2 and
            // body width 0.6, a player counts as inside up to 2.3 blocks from the centre.
            if (passable) {
                sendAround(level, player, new BossParticle(BossParticle.Kind.SPARK, mark.hue().color(), 1.5F),
                        player.getX(), player.getY() + 1.0, player.getZ(), 16, 0.4, 0.6, 0.4, 0.15);
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        ModSounds.of("act.boss.sort.pass"), boss.getSoundSource(), 2.0F, 1.6F);
                continue;
            }
            // The colour effect is applied only when the hit actually lands; the knockback below
            // happens either way.
            if (player.hurtServer(level, boss.damageSources().mobAttack(boss), (float) damage)) {
                boss.strike(player, EnumSet.of(mark.hue().effect()));
            }
            // отброс от босса с легким подбросом
            Vec3 away = new Vec3(player.getX() - boss.getX(), 0.0, player.getZ() - boss.getZ());
            // A player standing within about 0.01 blocks of the boss's vertical axis gets no
            // horizontal push, since normalising a near-zero vector is meaningless.
            Vec3 push = away.lengthSqr() < 1.0E-4 ? Vec3.ZERO : away.normalize().scale(0.35);
            // The 0.70 upward motion replaces the player's current velocity, even when the
            // horizontal push is zero.
            player.setDeltaMovement(push.x, 0.70, push.z);
            player.needsSync = true;
            player.syncVelocity = true;
            Ledge.hold(player);
            // вспышка провала вокруг игрока
            sendAround(level, player, new BossParticle(BossParticle.Kind.RING, mark.hue().color(), 1.6F),
                    player.getX(), player.getY() + 0.8, player.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
            sendAround(level, player, new BossParticle(BossParticle.Kind.SPARK, mark.hue().color(), 1.6F),
                    player.getX(), player.getY() + 1.0, player.getZ(), 20, 0.4, 0.6, 0.4, 0.25);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.of("act.boss.sort.fail"), boss.getSoundSource(), 2.0F, 0.6F);
        }
        // Runs for every circle, whether or not any player was marked.
        for (Circle circle : round.circles) {
            // последнее кольцо и искры над каждым кругом, столпы гаснут
            send(level, new BossParticle(BossParticle.Kind.RING, circle.hue().color(), (float) round.radius * 1.4F),
                    circle.at().x, circle.at().y + 0.3, circle.at().z, 1, 0.0, 0.0, 0.0, 0.0);
            send(level, new BossParticle(BossParticle.Kind.SPARK, circle.hue().color(), 1.4F),
                    circle.at().x, circle.at().y + 0.5, circle.at().z, 12, round.radius * 0.4, 0.4, round.radius * 0.4, 0.12);
            fade(circle.pillar());
        }
        boss.playSound(ModSounds.layer(SoundEvents.AMETHYST_CLUSTER_BREAK), 2.5F, 0.7F);
    }

    // вращающийся контур круга; частицы крупнеют к концу отсчета
    private void ring(ServerLevel level, Circle circle, double radius, double progress) {
        int points = 20;
        // Rotation is driven by the boss's own tick count, so it keeps turning smoothly across
        // rounds.
        double phase = boss.tickCount * 0.05;
        BossParticle stroke = new BossParticle(BossParticle.Kind.MOTE, circle.hue().color(),
                (float) (1.2 + progress * 0.6));
        for (int index = 0; index < points; index++) {
            double angle = phase + (index * Math.PI * 2.0 / points);
            send(level, stroke,
                    circle.at().x + Math.cos(angle) * radius, circle.at().y + 0.1,
                    circle.at().z + Math.sin(angle) * radius, 1, 0.0, 0.0, 0.0, 0.0);
        }
        // Since ring runs every second tick, this condition holds once per 6 boss ticks. It
        // matches tick counts 0, 1, 6, 7, 12 and so on, and one of each pair is hit.
        if ((boss.tickCount / 2) % 3 == 0) {
            send(level, new BossParticle(BossParticle.Kind.RUNE, circle.hue().color(), 1.7F),
                    circle.at().x, circle.at().y + 0.25, circle.at().z, 1, 0.0, 0.0, 0.0, 0.0);
        }
        // With a count of 0, Minecraft treats the offsets as a direction scaled by speed. This
        // emits a single mote rising at 0.25.
        send(level, new BossParticle(BossParticle.Kind.MOTE, circle.hue().color(), 1.4F),
                circle.at().x, circle.at().y + 0.4, circle.at().z, 0, 0.0, 0.25, 0.0, 1.0);
    }

    /**
     * Five motes circle the player at chest height, turning 0.3 radians per age tick.
     */
    private void aura(ServerLevel level, ServerPlayer player, Hue hue, int age) {
        BossParticle mote = new BossParticle(BossParticle.Kind.MOTE, hue.color(), 1.2F);
        double angle = age * 0.3;
        for (int index = 0; index < 5; index++) {
            double ring = angle + (index * Math.PI * 2.0 / 5);
            sendAround(level, player, mote, player.getX() + Math.cos(ring) * 0.7,
                    player.getY() + 0.9, player.getZ() + Math.sin(ring) * 0.7, 1, 0.0, 0.0, 0.0, 0.0);
        }
        // aura is called only on even ages, so this adds a rune above the head every 8 ticks.
        if (age % 8 == 0) {
            sendAround(level, player, new BossParticle(BossParticle.Kind.RUNE, hue.color(), 1.2F),
                    player.getX(), player.getY() + player.getBbHeight() + 0.6, player.getZ(),
                    1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Same as send, but skips the source player, so the effect is shown only to everyone else
     * nearby.
     */
    private static void sendAround(ServerLevel level, ServerPlayer source, ParticleOptions data,
                                   double x, double y, double z, int count,
                                   double dx, double dy, double dz, double speed) {
        for (ServerPlayer player : level.players()) {
            if (player != source && player.distanceToSqr(x, y, z) <= REACH * REACH) {
                level.sendParticles(player, data, true, false, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }

    /**
     * Collects up to limit ground points around center. It tries rings at distances 6, 4.5, 7.5
     * and 3.5 in that order, with 12 angles each, starting from a random angle.
     */
    private List<Vec3> spots(ServerLevel level, Vec3 center, double radius, int limit) {
        List<Vec3> result = new ArrayList<>();
        double start = boss.getRandom().nextDouble() * Math.PI * 2.0;
        for (double distance : new double[] {6.0, 4.5, 7.5, 3.5}) {
            for (int step = 0; step < 12 && result.size() < limit; step++) {
                // Odd steps add half a turn, so successive tries jump to the opposite side instead
                // of walking around the ring.
                double angle = start + (step * Math.PI * 2.0 / 12) + ((step % 2) * Math.PI);
                Vec3 spot = ground(level, center.x + Math.cos(angle) * distance, center.y,
                        center.z + Math.sin(angle) * distance);
                // A spot is rejected if it has no ground, lies more than 1.6 blocks above or below
                // the centre, or is too close to the boss or to an earlier spot. With radius 2,
                // spots must be at least 5 blocks apart, so the circles keep a gap of at least 1
                // block.
                if (spot == null || Math.abs(spot.y - center.y) > 1.6
                        || Math.hypot(spot.x - boss.getX(), spot.z - boss.getZ()) < boss.getBbWidth() * 0.5 + radius + 0.6
                        || result.stream().anyMatch(other -> Math.hypot(other.x - spot.x, other.z - spot.z) < radius * 2.0 + 1.0)) {
                    continue;
                }
                result.add(spot);
            }
        }
        return result;
    }

    /**
     * Scans 6 cells downward, starting from the cell containing y + 2. It returns the first
     * standing place: two empty cells over a solid one. It returns null if none is found.
     */
    private static @Nullable Vec3 ground(ServerLevel level, double x, double y, double z) {
        BlockPos.MutableBlockPos pos = BlockPos.containing(x, y + 2.0, z).mutable();
        for (int drop = 0; drop < 6; drop++) {
            BlockPos below = pos.below();
            BlockState support = level.getBlockState(below);
            if (level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                    && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()
                    && !support.getCollisionShape(level, below).isEmpty()) {
                // The height is the top of the support's collision shape, so a bottom slab gives
                // its block Y + 0.5. X and Z are kept exact rather than centred.
                return new Vec3(x, below.getY() + support.getCollisionShape(level, below).max(Direction.Axis.Y), z);
            }
            pos.move(0, -1, 0);
        }
        return null;
    }

    /**
     * Sends a warning notice naming the player's colour, tinted with that colour.
     */
    private static void tell(ServerPlayer player, Hue hue) {
        MutableComponent color = Component.translatable("boss.unbound.sort." + hue.key()).withColor(hue.color());
        Notice.send(player, Notice.Kind.WARN, Component.translatable("boss.unbound.sort.mark", color));
    }

    /**
     * Skips beams that are already removed, so fading the same pillar twice is harmless.
     */
    private static void fade(BossBeam beam) {
        if (!beam.isRemoved()) {
            beam.fade();
        }
    }

    /**
     * Sends particles to every player in range, the source position's own player included.
     */
    private static void send(ServerLevel level, ParticleOptions data, double x, double y, double z,
                             int count, double dx, double dy, double dz, double speed) {
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(x, y, z) <= REACH * REACH) {
                level.sendParticles(player, data, true, false, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }

    /**
     * A ground point, its colour, and the pillar to fade when the round ends.
     */
    private record Circle(Vec3 at, Hue hue, BossBeam pillar) {}

    /**
     * Keyed by UUID so a player is found again even after respawning as a new entity object.
     */
    private record Mark(UUID player, Hue hue) {}

    /**
     * One countdown. The radius is at least 1.6 and the delay at least 30. Age counts tick calls
     * since cast.
     */
    private static final class Round {
        final BossAttack attack;
        final double radius;
        final int delay;
        final List<Circle> circles = new ArrayList<>();
        final List<Mark> marks = new ArrayList<>();
        int age;

        Round(BossAttack attack, double radius, int delay) {
            this.attack = attack;
            this.radius = radius;
            this.delay = delay;
        }
    }
}
