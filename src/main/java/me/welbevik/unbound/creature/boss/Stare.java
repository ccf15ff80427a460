package me.welbevik.unbound.creature.boss;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Атака «взгляд». Босс замирает, пока на него смотрит хоть один игрок, и идёт к цели, когда
 * никто не смотрит. Пока на него смотрят, входящий урон режется; после серии ударов босс
 * открыт и получает урон полностью. Долгий взгляд копится и в итоге бьёт самого смотрящего.
 */
public final class Stare {
    /** Половина конуса, в котором взгляд игрока засчитывается, градусы. */
    private static final double CONE = 45.0;
    /** Как часто, в тиках, пересчитываются смотрящие и копится взгляд. */
    private static final int LOOK_EVERY = 2;
    /** Скорость рывка к цели, если у атаки она не задана. */
    private static final double RUSH = 2.4;
    /** Пауза после одиночного удара, тиков. */
    private static final int RECOVER = 14;
    /** Минимум тиков между звуками смены состояния. */
    private static final int SOUND_EVERY = 10;
    static final Set<BossAttack.Kind> REMOTE = EnumSet.of(BossAttack.Kind.FALL, BossAttack.Kind.ERUPT,
        BossAttack.Kind.SPIKES, BossAttack.Kind.WEIGHT, BossAttack.Kind.ARC, BossAttack.Kind.DIVIDE,
        BossAttack.Kind.HEXAGON, BossAttack.Kind.CYCLONE, BossAttack.Kind.COMB, BossAttack.Kind.SORT);

    private final BossCreature boss;
    /** Игроки, которые сейчас смотрят на босса. */
    private final List<Player> watchers = new ArrayList<>();
    /** Накопленный взгляд каждого игрока, тиков; отрицательное значение — перезарядка. */
    private final Map<UUID, Integer> gazes = new HashMap<>();
    /** Тик текущего удара; -1 — удара нет. */
    private int strikeTick = -1;
    /** Кого сейчас бьёт. */
    private @Nullable LivingEntity striking;
    /** Пауза после удара, тиков. */
    private int recover;
    /** Доля урона, которая проходит, пока на босса смотрят. */
    private static final float GLASS = 0.5f;

    /** Длина замаха перед серией ударов, тиков. */
    private static final int POISE = 9;

    /** Пауза после серии ударов, тиков. */
    private static final int SPENT = 26;

    /** Оставшийся замах, тиков. */
    private int poise;
    /** Сколько тиков босс ещё открыт после серии. */
    private int exposed;
    /** Тик последнего звона от срезанного урона. */
    private int lastTink = -20;
    /** Сколько тиков босс не обращает внимания на взгляды и гонит цель, заданную через {@link #force}. */
    private int forced;
    /** Поворот, в котором босс застыл; NaN — не застыл. */
    private float yaw = Float.NaN;

    /** Тик последнего звука смены состояния. */
    private int lastSound = -10;

    Stare(BossCreature boss) { this.boss = boss; }

    /** Атака «взгляд» текущей фазы; {@code null}, если её нет. */
    @Nullable BossAttack active() {
        BossKind b = boss.kind().boss();
        // A kind without boss data has no stare attack.
        if (b == null) return null;
        for (BossAttack a : b.attacksOf(boss.phase()))
            if (a.kind() == BossAttack.Kind.STARE) return a;
        return null;
    }

    /** Есть ли у вида атака «взгляд» хоть в одной фазе. */
    boolean owns() {
        BossKind b = boss.kind().boss();
        return b != null && b.attacks().values().stream().anyMatch(a -> a.kind() == BossAttack.Kind.STARE);
    }

    /** На время заставляет идти к цели, не замирая под взглядами. */
    void force(LivingEntity prey) { forced = 80; recover = 0; boss.setTarget(prey); }

    /** Сброс всего состояния. */
    void release() {
        watchers.clear(); gazes.clear(); strikeTick = -1; striking = null; poise = 0; forced = 0; exposed = 0; yaw = Float.NaN;
        boss.setStared(false);
    }

    /**
     * Пока на босса смотрят и он не открыт после серии, входящий урон режется до доли {@link #GLASS}.
     */
    float temper(ServerLevel level, DamageSource source, float amount) {
        BossAttack a = active();
        // Only multi-hit attacks reduce damage. Zero or negative amounts and damage that bypasses
        // invulnerability pass through unchanged.
        if (a == null || a.count() <= 1 || exposed > 0 || !boss.stared()
                || amount <= 0.0f || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return amount;
        // At most one tink every 6 ticks. The start value of -20 lets the first one play at once.
        if (boss.tickCount - lastTink >= 6) {
            lastTink = boss.tickCount;
            int color = boss.kind().boss().phase(boss.phase()).color();
            boss.playSound(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_HIT), 1.8f, 0.5f);
            Sprays.burst(level, new BossParticle(BossParticle.Kind.SHIELD, color, 1.2f),
                boss.getX(), boss.getY() + boss.getBbHeight() * 0.6, boss.getZ(), 6,
                boss.getBbWidth() * 0.4, boss.getBbHeight() * 0.25, boss.getBbWidth() * 0.4, 0.02);
        }
        return amount * GLASS;
    }

    /** Открыт ли босс после серии ударов. */
    boolean exposed() { return exposed > 0; }

    /** {@code true} — на босса смотрят и он стоит. */
    boolean tick(ServerLevel level) {
        BossAttack a = active();
        Guard g = boss.guard();
        // Releases only when something is set, so an idle boss doesn't call setStared every tick.
        if (a == null || boss.isDeadOrDying() || (g != null && !boss.illusion() && g.still())) {
            if (boss.stared() || strikeTick >= 0) release();
            return false;
        }

        // Both recomputing watchers and accumulating gaze are staggered by entity id, so bosses
        // spread the work across ticks. With LOOK_EVERY 2, each boss runs on every other tick.
        if ((boss.tickCount + boss.getId()) % LOOK_EVERY == 0) look(level, a);

        if (forced > 0) forced--;
        if (exposed > 0) {
            exposed--;
            // Cracks show on even ticks while exposed.
            if (exposed % 2 == 0) {
                int color = boss.kind().boss().phase(boss.phase()).color();
                Sprays.burst(level, new BossParticle(BossParticle.Kind.CRACK, color, 1.5f),
                    boss.getX(), boss.getY() + boss.getBbHeight() * 0.55, boss.getZ(), 4,
                    boss.getBbWidth() * 0.45, boss.getBbHeight() * 0.42, boss.getBbWidth() * 0.45, 0.0);
            }
            // Chimes once, on the tick exposure ends.
            if (exposed == 0) boss.playSound(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), 1.6f, 0.6f);
        }

        // While force is active, watchers are ignored and the boss keeps moving.
        boolean stared = forced <= 0 && !watchers.isEmpty();
        if (stared != boss.stared()) change(level, stared);

        // Illusions and attacks without a delay never build up gaze.
        if (a.delay() > 0 && !boss.illusion()) weep(level, a);

        if (stared) { hold(); return true; }

        // Clearing yaw makes the next freeze capture the current facing.
        yaw = Float.NaN;
        // An ongoing strike takes priority over windup, recovery and rushing.
        if (strikeTick >= 0) { strike(level, a); return false; }

        // замах перед серией: по его окончании начинается удар
        if (poise > 0) {
            boss.getNavigation().stop();
            // A series starts after POISE ticks (9) of standing still.
            if (--poise == 0) { strikeTick = 0; boss.triggerAnim("boss", a.anim()); }
            return false;
        }

        if (recover > 0) { recover--; return false; }

        LivingEntity target = boss.getTarget();
        if (target == null || !target.isAlive() || boss.busy() || boss.calmed()) return false;
        double reach = reach(a, target);
        double dist = Math.sqrt(boss.distanceToSqr(target.getX(), boss.getY(), target.getZ()));
        // The vertical gap must also be under 2.5 blocks, so targets well above or below are
        // chased, not struck.
        if (dist <= reach && Math.abs(target.getY() - boss.getY()) < 2.5) {
            striking = target;
            boss.getNavigation().stop();
            boss.getLookControl().setLookAt(target, 90.0f, 90.0f);
            if (a.count() > 1) {
                poise = POISE;
                int color = boss.kind().boss().phase(boss.phase()).color();
                boss.playSound(ModSounds.layer(SoundEvents.BELL_BLOCK), 1.8f, 1.7f);
                Sprays.burst(level, new BossParticle(BossParticle.Kind.RING, color, 0.9f),
                    boss.getX(), boss.getY() + boss.getBbHeight() * 0.95, boss.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
            } else {
                strikeTick = 0;
                boss.triggerAnim("boss", a.anim());
            }
            return false;
        }
        // Chases only within attack range plus 8 blocks horizontally. Beyond that the boss doesn't
        // rush.
        if (dist <= a.range() + 8.0) rush(a, target);
        return false;
    }

    /**
     * Собирает игроков поблизости, которые смотрят на босса — на глаза, середину или ноги.
     * Ослеплённые и игроки в темноте не считаются.
     */
    private void look(ServerLevel level, BossAttack a) {
        watchers.clear();
        // At least 4 blocks, even for attacks with a smaller range.
        double range = Math.max(4.0, a.range());
        // Given as a tolerance with no distance scaling, so the view must be within 45 degrees of
        // the boss, a dot product above about 0.707.
        double cone = 1.0 - Math.cos(Math.toRadians(CONE));
        double lowY = boss.getY() + 0.3;
        double highY = boss.getY() + boss.getBbHeight() * 0.5;
        for (ServerPlayer p : level.players()) {
            if (!p.isAlive() || p.isSpectator() || p.isCreative()) continue;
            if (p.distanceToSqr(boss) > range * range) continue;
            if (p.hasEffect(MobEffects.BLINDNESS) || p.hasEffect(MobEffects.DARKNESS)) continue;
            if (boss.isLookingAtMe(p, cone, false, true, boss.getEyeY(), highY, lowY)) watchers.add(p);
        }
    }

    /** Смена состояния; звук и частицы — не чаще раза в {@link #SOUND_EVERY} тиков. */
    private void change(ServerLevel level, boolean stared) {
        boss.setStared(stared);
        if (stared) { yaw = boss.getYRot(); boss.getNavigation().stop(); }
        // The state is already applied above; only sound and particles are throttled.
        if (boss.tickCount - lastSound < SOUND_EVERY) return;
        lastSound = boss.tickCount;
        int color = boss.kind().boss().phase(boss.phase()).color();
        double y = boss.getY() + boss.getBbHeight() * 0.55;
        if (stared) {
            boss.playSound(ModSounds.of("act.boss.stare.freeze"), 1.6f, 0.6f);
            Sprays.burst(level, new BossParticle(BossParticle.Kind.CRACK, color, 1.1f),
                boss.getX(), y, boss.getZ(), 5, boss.getBbWidth() * 0.35, boss.getBbHeight() * 0.3, boss.getBbWidth() * 0.35, 0.0);
        } else {
            boss.playSound(ModSounds.of("act.boss.stare.move"), 1.6f, 0.55f);
            Sprays.burst(level, new BossParticle(signature(), color, 1.0f),
                boss.getX(), y, boss.getZ(), 6, boss.getBbWidth() * 0.35, boss.getBbHeight() * 0.3,
                boss.getBbWidth() * 0.35, 0.04);
        }
    }

    /** Под взглядом — стоит на месте и не поворачивается. */
    private void hold() {
        boss.getNavigation().stop();
        Vec3 v = boss.getDeltaMovement();
        // Keeps only downward vertical speed, so the boss can fall but not rise or slide.
        boss.setDeltaMovement(0.0, Math.min(v.y, 0.0), 0.0);
        // Catches a freeze that didn't pass through change and so has no stored facing.
        if (Float.isNaN(yaw)) yaw = boss.getYRot();
        boss.setYRot(yaw);
        boss.setYBodyRot(yaw);
        boss.setYHeadRot(yaw);
    }

    private void rush(BossAttack a, LivingEntity target) {
        double speed = a.speed() > 0.0 ? a.speed() : RUSH;
        // Example: the default speed of 2.4 becomes about 1.55.
        boss.hurry(Math.sqrt(speed));
        if (boss.tickCount % 6 == 0 && boss.level() instanceof ServerLevel level) {
            boss.playSound(ModSounds.layer(SoundEvents.CREAKING_STEP), 1.2f, 0.5f + boss.getRandom().nextFloat() * 0.1f);
            int color = boss.kind().boss().phase(boss.phase()).color();
            Sprays.burst(level, new BossParticle(signature(), color, 0.9f),
                boss.getX(), boss.getY() + 0.3, boss.getZ(), 3, boss.getBbWidth() * 0.3, 0.2, boss.getBbWidth() * 0.3, 0.02);
        }
    }

    private void strike(ServerLevel level, BossAttack a) {
        strikeTick++;
        LivingEntity t = striking;
        // strikeTick is incremented before this check, so the hit lands on tick max(1, windup),
        // and only once.
        if (strikeTick == Math.max(1, a.windup()) && t != null && t.isAlive()) {
            // после серии босс открыт на столько тиков, сколько в ней ударов
            exposed = a.count() > 1 ? a.count() : 0;
            if (exposed > 0) {
                int color = boss.kind().boss().phase(boss.phase()).color();
                boss.playSound(ModSounds.layer(SoundEvents.AMETHYST_CLUSTER_BREAK), 2.0f, 0.6f);
                Sprays.burst(level, new BossParticle(BossParticle.Kind.RING, color, 1.6f),
                    boss.getX(), boss.getY() + boss.getBbHeight() * 0.55, boss.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
            }
            // The extra 0.6 still catches a target that stepped slightly back during the windup.
            double reach = reach(a, t) + 0.6;
            if (boss.distanceToSqr(t.getX(), boss.getY(), t.getZ()) <= reach * reach && boss.canAttack(t)) {
                double dmg = boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * a.damage() * boss.strength();
                if (t.hurtServer(level, boss.damageSources().mobAttack(boss), (float) dmg)) {
                    Vec3 push = new Vec3(t.getX() - boss.getX(), 0.0, t.getZ() - boss.getZ());
                    // The push is negated because knockback moves the target opposite to the given
                    // direction. The result sends it away from the boss.
                    t.knockback(0.9, -push.x, -push.z, boss.damageSources().mobAttack(boss), 0.0f);
                    Ledge.hold(t);
                    // Marks the new velocity for sending to the client, so knockback shows at
                    // once.
                    t.needsSync = true;
                    if (t instanceof ServerPlayer p) p.syncVelocity = true;
                    if (a.effect() != null) boss.strike(t, EnumSet.of(a.effect()));
                }
                int color = boss.kind().boss().phase(boss.phase()).color();
                Sprays.burst(level, new BossParticle(BossParticle.Kind.CRACK, color, 1.3f),
                    t.getX(), t.getY() + t.getBbHeight() * 0.6, t.getZ(), 6, 0.3, 0.3, 0.3, 0.0);
                Sprays.burst(level, new BossParticle(BossParticle.Kind.SPARK, color, 1.2f),
                    t.getX(), t.getY() + t.getBbHeight() * 0.6, t.getZ(), 8, 0.3, 0.3, 0.3, 0.12);
                boss.playSound(ModSounds.of("act.boss.stare.strike"), 1.8f, 0.6f);
                boss.playSound(ModSounds.layer(SoundEvents.GLASS_BREAK), 1.0f, 0.5f);
            } else {
                // промах
                boss.playSound(ModSounds.layer(SoundEvents.PLAYER_ATTACK_SWEEP), 1.2f, 0.5f);
            }
        }
        // The strike ends 6 ticks after the hit tick whether it landed or missed. Example: windup
        // 0 ends at tick 7.
        if (strikeTick >= Math.max(1, a.windup()) + 6) { strikeTick = -1; striking = null; recover = a.count() > 1 ? SPENT : RECOVER; }
    }

    /**
     * Копит взгляд каждого смотрящего; на пороге {@code delay} бьёт его и ставит перезарядку.
     * Игроки, которые перестали смотреть, сбрасываются.
     */
    private void weep(ServerLevel level, BossAttack a) {
        if ((boss.tickCount + boss.getId()) % LOOK_EVERY != 0) return;
        Set<UUID> alive = new HashSet<>();
        int color = boss.kind().boss().phase(boss.phase()).color();
        Vec3 eye = boss.getEyePosition();
        for (Player p : watchers) {
            alive.add(p.getUUID());
            // Adds LOOK_EVERY because this runs only every LOOK_EVERY ticks, so the value counts
            // ticks of looking. A negative value left by a hit counts up through zero before it
            // can trigger again.
            int stare = gazes.merge(p.getUUID(), LOOK_EVERY, Integer::sum);
            if (stare >= a.delay()) {
                // A gaze hit deals half the attack's damage factor and ignores boss strength.
                double dmg = boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * a.damage() * 0.5;
                // Effect lasts at least 20 ticks.
                Visage.glaze(boss, level, p, dmg, Math.max(20, a.duration()), color);
                boss.playSound(ModSounds.layer(SoundEvents.CREAKING_TWITCH), 2.0f, 0.5f);
                // Example: cooldown 60 and delay 40 sets this to -60, so the same player needs 100
                // more ticks of looking to be hit again.
                gazes.put(p.getUUID(), -Math.max(0, a.cooldown()));
                continue;
            }
            // со второй половины накопления — предупреждение звуком и частицами
            if (stare >= a.delay() / 2 && stare > 0) {
                double pull = stare / (double) a.delay();
                // stare grows by 2 per pass, so this plays on every other pass, once every 4
                // ticks.
                if (stare % 4 < 2) boss.playSound(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 1.6f, (float) (0.5 + pull * 0.6));
                Vec3 dir = p.getEyePosition().subtract(eye).normalize().scale(0.18);
                Sprays.fling(level, new BossParticle(BossParticle.Kind.TEAR, color, 1.2f), eye.add(dir.scale(2.0)), dir.add(0, 0.05, 0));
                Sprays.burst(level, new BossParticle(BossParticle.Kind.SLIVER, color, 1.0f),
                    p.getX(), p.getY() + 0.6, p.getZ(), (int) Math.round(1 + pull * 3), 0.5, 0.25, 0.5, 0.02);
            }
        }
        // Players absent from this pass lose their entry, including any cooldown, so looking away
        // resets them to zero.
        gazes.keySet().removeIf(id -> !alive.contains(id));
    }

    /** Дистанция удара: полуширины обоих плюс радиус атаки, не меньше 1.25. */
    private double reach(BossAttack a, LivingEntity t) {
        return boss.getBbWidth() * 0.5 + t.getBbWidth() * 0.5 + Math.max(1.25, a.radius());
    }

    private BossParticle.Kind signature() {
        return boss.kind().boss().phase(boss.phase()).particle();
    }
}
