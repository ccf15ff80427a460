package me.welbevik.unbound.client.space.combat;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.client.gui.HudTop;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.hud.HudLayout;
import me.welbevik.unbound.client.moment.Stage;
import me.welbevik.unbound.client.render.VoxelMesh;
import me.welbevik.unbound.client.space.comet.CometClient;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.network.CombatCuePayload;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.combat.RaiderEntity;
import me.welbevik.unbound.space.combat.RaiderKind;
import me.welbevik.unbound.util.Since;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The Ark, client side: the distant ghost hull, the charge, beam, phase and
 * surrender cues, and the Ark's bar on the HUD.
 */
public final class ArkFx {
    /**
     * Prefix for every translation key built here, such as the "ark_seen" notice.
     */
    private static final String KEY = "space.unbound.combat.";

    /** Alert red. */
    private static final int RED = 0xFFFF6A5C;
    /** Amber. */
    private static final int GOLD = 0xFFFFD27A;
    /** Warm orange for lit motors and other ships' alarms. */
    private static final int HOT = 0xFFFF7A30;
    /** The beam and its glow. */
    private static final int BEAM = 0xFF5038;

    /** How long the beam lingers, in ticks. */
    private static final double BEAM_LIFE = 24.0;

    /**
     * Scatters the spark particles along a fired beam.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /** The ark in the field and its charge, client side. */
    private static int arkId = -1;
    /**
     * Tick the current charge began; -1000 keeps now - chargeStart far past any charge window
     * until an ARK_CHARGE cue arrives.
     */
    private static int chargeTarget = -1;
    private static double chargeStart = -1000;
    /**
     * Defaults only; every ARK_CHARGE cue overwrites both from its value, with floors of 20 and 1.
     */
    private static int chargeTicks = 100;
    private static int freezeTicks = 80;
    /**
     * Aim point the charge ray points at; it follows the target until the freeze tick and then
     * stays put.
     */
    private static @Nullable Vec3 frozen;

    private static Vec3 beamFrom = Vec3.ZERO;
    private static Vec3 beamTo = Vec3.ZERO;
    /**
     * Same -1000 sentinel as chargeStart, so no beam shows before the first ARK_BEAM cue.
     */
    private static double beamAt = -1000;

    private static double phaseAt = -1000;
    private static double surrenderAt = -1000;

    /* The ark the bar follows, and its live turret and motor counts. */
    private static int barArk = -1;
    /**
     * Throttle time shared by real(), for rescans, and count(), for recounts; each method writes
     * it.
     */
    private static long barChecked = Long.MIN_VALUE;
    private static int turrets;
    private static int motors;
    /**
     * Eased toward the ark's health by 10% of the gap per HUD draw: from 1.0 toward 0.5 it reads
     * 0.95, then 0.905.
     */
    private static float shownHull = 1F;

    /** The ghost mesh, built once from the registry kind. */
    private static @Nullable VoxelMesh ghostMesh;

    /** Per-face brightness for the ghost mesh. */
    private static final float[] GHOST_SHADE = { 0.34F, 1F, 0.76F, 0.76F, 0.56F, 0.56F };

    /** Beyond this distance the ghost is drawn at this distance, scaled down. */
    private static final double GHOST_NEAR = 100;

    /** What the ghost did last frame, for debugging. */
    static String ghostState = "-";
    /**
     * Written by ghost() after a draw and read by feed(), which adds a glow for three ticks after
     * it.
     */
    private static @Nullable Vec3 ghostAt;
    private static long ghostTick = Long.MIN_VALUE;

    static {
        // Registers feed() when the class first loads, so frame effects start only once something
        // touches ArkFx.
        Stage.source(ArkFx::feed);
    }

    private ArkFx() {
    }

    /** The live ark entity on this client, if any; rescanned at most once a second while none is known. */
    private static @Nullable RaiderEntity real(ClientLevel level) {
        // Trusts the cached id while it still names a live raider; otherwise rescans the render
        // list at most every 20 ticks and keeps the first raider whose kind id is "ark".
        long now = level.getGameTime();
        @Nullable RaiderEntity ghost = barArk < 0 ? null
            : level.getEntity(barArk) instanceof RaiderEntity e && e.isAlive() ? e : null;
        if (ghost == null && Since.passed(now, barChecked, 20)) {
            barChecked = now;
            // Cleared before the scan so a failed scan leaves no ark known.
            barArk = -1;
            for (Entity entity : level.entitiesForRendering()) {
                if (entity instanceof RaiderEntity r && r.isAlive()
                    && r.kind() != null && r.kind().id().equals("ark")) {
                    ghost = r;
                    barArk = r.getId();
                    // Cleared after a find so the shared throttle time from this scan does not
                    // carry over into count().
                    barChecked = Long.MIN_VALUE;
                    break;
                }
            }
        }
        return ghost;
    }

    /** Whether the real ark is close enough to the camera to be drawn by its own renderer. */
    public static boolean visible(ClientLevel level, Vec3 camera) {
        @Nullable RaiderEntity ghost = real(level);
        // Compares squared distances, so the Quality-adjusted range is squared as well.
        double near = Quality.far(300);
        return ghost != null && ghost.at(level.getGameTime()).distanceToSqr(camera) < near * near;
    }

    /** Draw the ghost hull: at the real ark if known, else at the latest ark mark, pulled in to the near band. */
    static void ghost(SubmitNodeCollector out, PoseStack pose, CameraRenderState camera, ClientLevel level,
        float partial, float time) {
        Vec3 view = camera.pos;
        // The real ark in range is drawn by its own renderer, and the ghost is not drawn in the
        // shadow pass.
        if (visible(level, view) || RenderCompat.shadowPass()) {
            ghostState = "real visible";
            return;
        }
        RaiderKind kind = RaiderKind.of("ark");
        if (kind == null) {
            ghostState = "no kind";
            return;
        }
        @Nullable RaiderEntity real = real(level);
        @Nullable Vec3 at = null;
        Quaternionf att = new Quaternionf();
        long now = level.getGameTime();
        // A known ark gives its position and attitude at the partial tick; otherwise the last
        // unexpired "ark_mark" in RaiderFx's list wins and the hull keeps an identity rotation.
        if (real != null) {
            at = real.at((double) now + partial);
            Quaterniond q = real.turn((double) now + partial, new Quaterniond());
            att.set((float) q.x, (float) q.y, (float) q.z, (float) q.w);
        } else {
            for (RaiderFx.Mark mark : RaiderFx.marks()) {
                if (mark.label().equals("ark_mark") && mark.until() >= now) {
                    at = mark.at();
                }
            }
        }
        if (at == null) {
            ghostState = "no mark";
            return;
        }
        Vec3 delta = at.subtract(view);
        double dist = delta.length();
        // Under a block away nothing is drawn and ghostState keeps its last text.
        if (dist < 1) {
            return;
        }
        double scale = 1.0;
        Vec3 drawFrom = at;
        // A far ghost is moved onto the same sight line at GHOST_NEAR and shrunk so its on-screen
        // size matches: at 400 blocks the scale is 0.25 and it is drawn 100 blocks out.
        if (dist > GHOST_NEAR) {
            scale = GHOST_NEAR / dist;
            drawFrom = view.add(delta.scale(scale));
        }
        /* Far away the ghost is drawn up to 60% larger than its true scale. */
        scale *= 1 + 0.6 * Mth.clamp((dist - 240) / 560, 0, 1);
        // Built on first use and then kept for the life of the class, so it reflects the kind's
        // cells at that moment.
        if (ghostMesh == null) {
            ghostMesh = VoxelMesh.coarse("ark_ghost", kind.sizeX(), kind.sizeY(), kind.sizeZ(),
                (x, y, z) -> kind.palette()[kind.cell(x, y, z)]);
        }
        // Translate to the draw point relative to the camera, scale, rotate, then shift by half
        // the hull so the rotation turns about its centre.
        pose.pushPose();
        pose.translate(drawFrom.x - view.x, drawFrom.y - view.y, drawFrom.z - view.z);
        pose.scale((float) scale, (float) scale, (float) scale);
        pose.rotate(att);
        pose.translate(-kind.sizeX() * 0.5F, -kind.sizeY() * 0.5F, -kind.sizeZ() * 0.5F);
        // 0xF000F0 is Minecraft's packed full-bright light, so the ghost ignores world lighting.
        ghostMesh.submit(pose, out, 0xF000F0, GHOST_SHADE);
        ghostAt = at;
        ghostTick = now;
        ghostState = String.format(Locale.ROOT,
            "drawn at %.0f %.0f %.0f dist=%.0f scale=%.2f quads=%d real=%b", at.x, at.y, at.z,
            dist, scale, ghostMesh.quads(), real != null);
        // The pose is restored before the glows, which work out their own world positions.
        pose.popPose();

        /* Every third engine glows. */
        int turn = 0;
        // Each point is offset from the hull centre, turned by the same attitude, scaled, and
        // placed relative to drawFrom, so it sits on the drawn ghost.
        for (Vec3 engine : kind.engines()) {
            Vec3 centered = engine.subtract(kind.sizeX() * 0.5, kind.sizeY() * 0.5, kind.sizeZ() * 0.5);
            Vector3f turned = att.transform(new Vector3f((float) centered.x, (float) centered.y, (float) centered.z));
            Vec3 lit = view.add(drawFrom.subtract(view)).add(new Vec3(turned.x(), turned.y(), turned.z()).scale(scale));
            // The counter rises after the test, so engines 0, 3, 6 and so on glow; seeds run 9101
            // upward.
            if (turn++ % 3 == 0) {
                GunFx.ember(out, pose, camera, lit, 0xFF7A40,
                    (float) (2.4 * Math.max(scale, 0.6)), 0.9F, 9100 + turn, time);
            }
        }
        /* Running lights blink, each at its own phase. */
        for (Vec3 light : kind.lights()) {
            Vec3 centered = light.subtract(kind.sizeX() * 0.5, kind.sizeY() * 0.5, kind.sizeZ() * 0.5);
            Vector3f turned = att.transform(new Vector3f((float) centered.x, (float) centered.y, (float) centered.z));
            Vec3 lit = view.add(drawFrom.subtract(view)).add(new Vec3(turned.x(), turned.y(), turned.z()).scale(scale));
            // The counter carries on from the engines, so light seeds and phases do not collide
            // with theirs; each light is bright for the first fifth of a cycle about 22 time units
            // long.
            float phase = (time * 0.045F + turn * 0.37F) % 1F;
            GunFx.ember(out, pose, camera, lit, 0xFF4038,
                (float) (1.6 * Math.max(scale, 0.4)),
                phase < 0.2F ? 1F : 0.4F, 9200 + turn++, time);
        }
    }

    /**
     * Dispatches one combat cue; source is the cue's world point and now the client tick.
     */
    static void receive(CombatCuePayload cue, ClientLevel level, long now, Vec3 source) {
        switch (cue.kind()) {
            case ARK_SEEN -> {
                /* Low 20 bits: a count; bit 20 set suppresses the notice. */
                int count = cue.value() & 0xFFFFF;
                if ((cue.value() & 1 << 20) == 0) {
                    CometClient.post(Component.translatable(KEY + "ark_seen"),
                        Component.translatable(KEY + "ark_seen_line", count), RED, 9000);
                    sound(level, ModSounds.of("ship.alarm.bell"), 0.8F, 0.6F);
                    sound(level, ModSounds.of("ship.comm"), 0.8F, 0.7F);
                }
                RaiderFx.mark(source, now + count * 1000L, "ark_mark", RED);
            }
            case ARK_CHARGE -> {
                arkId = cue.source();
                chargeTarget = cue.target();
                chargeStart = now;
                // Low byte is the charge length and the next byte the freeze tick: value 0x5064
                // gives 100 and 80.
                chargeTicks = Math.max(20, cue.value() & 0xFF);
                freezeTicks = Math.max(1, (cue.value() >> 8) & 0xFF);
                // Cleared so feed() picks up the new target's position before the freeze.
                frozen = null;
                if (level.getEntity(arkId) instanceof RaiderEntity ark) {
                    Vec3 at = ark.at(now);
                    level.playLocalSound(at.x, at.y, at.z, ModSounds.of("act.ark.charge"),
                        SoundSource.HOSTILE, 6, 0.5F, false);
                    level.playLocalSound(at.x, at.y, at.z,
                        ModSounds.layer(SoundEvents.RESPAWN_ANCHOR_CHARGE), SoundSource.HOSTILE, 6, 0.6F, false);
                }
                // The extra cockpit alarm plays only when the targeted ship is piloted here.
                if (mine(level, chargeTarget)) {
                    sound(level, ModSounds.of("ship.alarm"), 1F, 0.8F);
                }
            }
            case ARK_BEAM -> {
                /* The beam leaves from the ark's prow as seen here, else from the cue's point. */
                RaiderEntity ark = level.getEntity(cue.source()) instanceof RaiderEntity e ? e : null;
                RaiderKind kind = ark == null ? null : ark.kind();
                beamFrom = kind != null && kind.prow() != null
                    ? ark.spot(kind.prow(), now) : source;
                beamTo = source;
                beamAt = now;
                // Firing ends the charge window that feed() and hud() test.
                chargeStart = -1000;
                GunFx.flash(beamFrom, 0xFFFFFF, 9, now, 8);
                GunFx.flash(beamTo, BEAM, 8, now, 14);
                // Quality scales the spark count; each spark sits at a random point along the
                // beam, and every third is white.
                for (int i = 0; i < Quality.cues(26); i++) {
                    Vec3 at = beamFrom.lerp(beamTo, RANDOM.nextDouble());
                    level.addParticle(new BossParticle(BossParticle.Kind.SPARK,
                        i % 3 == 0 ? 0xFFFFFF : BEAM, 1.3F + RANDOM.nextFloat()),
                        at.x, at.y, at.z,
                        RANDOM.nextGaussian() * 0.5, RANDOM.nextGaussian() * 0.5, RANDOM.nextGaussian() * 0.5);
                }
            }
            case ARK_PHASE -> {
                phaseAt = now;
                arkId = cue.source();
                CometClient.post(Component.translatable(KEY + "ark_open"),
                    Component.translatable(KEY + "ark_open_line"), GOLD, 6000);
                sound(level, ModSounds.layer(SoundEvents.BELL_RESONATE), 0.9F, 0.7F);
                sound(level, ModSounds.of("ship.comm"), 0.9F, 1F);
                if (level.getEntity(arkId) instanceof RaiderEntity ark) {
                    Vec3 at = ark.at(now);
                    GunFx.flash(at, 0xFFFFFF, 14, now, 12);
                    GunFx.flash(at, BEAM, 22, now, 30);
                    level.addParticle(new BossParticle(BossParticle.Kind.RING, BEAM, 9),
                        at.x, at.y, at.z, 0, 0, 0);
                }
            }
            case ARK_SURRENDER -> {
                surrenderAt = now;
                arkId = cue.source();
                // A surrender cancels any charge in progress.
                chargeStart = -1000;
                CometClient.post(Component.translatable(KEY + "ark_surrender"),
                    Component.translatable(KEY + "ark_surrender_line"), 0xFFE8F0FF, 9000);
                CometClient.post(Component.translatable(KEY + "ark_stores"),
                    Component.translatable(KEY + (cue.value() != 0 ? "ark_stores_line" : "ark_stores_none")),
                    GOLD, 9000);
                sound(level, ModSounds.of("ship.comm"), 1F, 0.6F);
                sound(level, ModSounds.layer(SoundEvents.BEACON_DEACTIVATE), 0.9F, 0.6F);
                GunFx.flash(source, 0xFFFFFF, 18, now, 20);
                level.addParticle(new BossParticle(BossParticle.Kind.RING, 0xFFFFFF, 10),
                    source.x, source.y, source.z, 0, 0, 0);
                /* A non-zero value means there are spoils to mark. */
                if (cue.value() != 0) {
                    // The spoils mark lasts 14000 ticks.
                    RaiderFx.mark(source, now + 14000, "spoils_mark", 0);
                }
            }
            default -> {
            }
        }
    }

    /** Whether the entity with this id is a ship piloted by the local player. */
    private static boolean mine(ClientLevel level, int id) {
        // Compares the pilot by identity with the local player.
        return level.getEntity(id) instanceof ShipEntity s
            && s.pilot() == Minecraft.getInstance().player;
    }

    private static void sound(ClientLevel level, SoundEvent cue, float volume, float pitch) {
        // Played at the player's own position so it is heard whatever the event's distance; it is
        // skipped with no player.
        Entity at = Minecraft.getInstance().player;
        if (at != null) {
            level.playLocalSound(at.getX(), at.getY(), at.getZ(), cue, SoundSource.NEUTRAL, volume, pitch, false);
        }
    }

    /** True once the raider has surrendered (mode 3). */
    public static boolean surrendered(RaiderEntity raider) {
        // Mode 3 is the surrender state; shielded() and hud() test the same value.
        return raider.mode() == 3;
    }

    /** True while an ark that has not surrendered still has live turrets. */
    public static boolean shielded(RaiderEntity ark) {
        // Non-arks and surrendered arks are never shielded; otherwise the throttled recount
        // decides.
        RaiderKind kind = ark.kind();
        if (kind == null || !kind.id().equals("ark") || ark.mode() == 3) {
            return false;
        }
        count(ark);
        return turrets > 0;
    }

    /** Recount the ark's live turrets (damaging wings) and motors, at most every five ticks. */
    private static void count(RaiderEntity ark) {
        // A different ark id always forces a recount; the same ark is recounted at most every five
        // ticks.
        long now = ark.level().getGameTime();
        if (barArk == ark.getId() && Since.within(now, barChecked, 5)) {
            return;
        }
        barArk = ark.getId();
        barChecked = now;
        turrets = 0;
        motors = 0;
        // Outside a client level the counts stay at zero.
        if (ark.level() instanceof ClientLevel level) {
            for (Entity entity : level.entitiesForRendering()) {
                // Wings are live raiders hosted by this ark; those that deal damage count as
                // turrets and the rest as motors.
                if (entity instanceof RaiderEntity wing && wing.isAlive()
                    && wing.host() == ark && wing.kind() != null) {
                    if (wing.kind().damage() > 0) {
                        turrets++;
                    } else {
                        motors++;
                    }
                }
            }
        }
    }

    /**
     * Runs each frame; every effect window compares frame.time with a tick stamped by receive().
     */
    private static void feed(Stage.Frame frame) {
        ClientLevel level = frame.level;
        if (level == null) {
            return;
        }
        /* The ghost's glow, while it was drawn recently. */
        if (ghostAt != null && Since.within(level.getGameTime(), ghostTick, 3)) {
            double dist = ghostAt.distanceTo(frame.camera);
            float flick = 0.75F + 0.25F * Mth.sin((float) frame.time * 0.3F);
            frame.star(new Stage.Star(ghostAt, 0xFF5A40, (float) (dist * 0.03), 0.55F * flick));
            frame.star(new Stage.Star(ghostAt, 0xFFFFFF, (float) (dist * 0.008), 0.6F * flick));
        }
        double now = frame.time;
        RaiderEntity ark = arkId < 0 ? null
            : level.getEntity(arkId) instanceof RaiderEntity r && r.isAlive() ? r : null;
        RaiderKind kind = ark == null ? null : ark.kind();
        double t = now - chargeStart;
        // The charge effects run four ticks past the charge length, up to the beam.
        if (ark != null && kind != null && kind.prow() != null && t >= 0 && t < chargeTicks + 4) {
            Vec3 prow = ark.spot(kind.prow(), now);
            // Charge fraction: with 100 charge ticks, t = 50 gives 0.5.
            float charge = (float) Math.min(1, t / chargeTicks);
            /* Past the freeze beat the aim is locked on the target's last position. */
            boolean locked = t >= freezeTicks;
            Entity prey = level.getEntity(chargeTarget);
            // Before the freeze the aim follows the target's mid-height each frame; once locked it
            // keeps the last point, and a missing target also leaves it unchanged.
            if (frozen == null || !locked) {
                frozen = prey == null ? frozen
                    : prey.getPosition(frame.partial).add(0, prey.getBbHeight() * 0.5, 0);
            }
            float wobble = locked ? 0.7F + 0.3F * Mth.sin((float) t * 1.6F) : 1;
            frame.star(new Stage.Star(prow, 0xFFFFFF, 4 + 16 * charge, (0.45F + 0.55F * charge) * wobble));
            frame.star(new Stage.Star(prow, BEAM, 9 + 34 * charge, 0.85F));
            frame.embers(new Stage.Embers(prow, "spark", BEAM, 0xFFFFFF,
                Quality.cues(28), 9 - 6 * charge, 6, -0.04F, 0.3F,
                0.4F + 0.6F * charge, ark.getId()));
            if (frozen != null) {
                Vec3 shot = frozen.subtract(prow);
                // No ray while the target is within two blocks of the prow.
                if (shot.lengthSqr() > 4) {
                    Vec3 grain = shot.normalize();
                    // The ray runs 40 blocks past the target and at least 120 blocks.
                    double reach = Math.max(shot.length() + 40, 120);
                    /* Stop the aim ray short of a 13-block sphere round the camera. */
                    Vec3 toEye = frame.camera.subtract(prow);
                    // along is how far the camera lies along the ray and off its distance from the
                    // ray; when the ray passes within 13 blocks ahead, it is cut where it enters
                    // that sphere. With along 50 and off 5 the cut is 50 - 12 = 38.
                    double along = toEye.dot(grain);
                    double off = Math.sqrt(Math.max(0, toEye.lengthSqr() - along * along));
                    if (off < 13 && along > 0) {
                        reach = Math.max(6, Math.min(reach, along - Math.sqrt(169 - off * off)));
                    }
                    Vec3 end = prow.add(grain.scale(reach));
                    frame.ray(new Stage.Ray(prow, end, locked ? 0xFFFFFF : BEAM, 0.25F,
                        locked ? 1.6F : 0.7F, (locked ? 0.75F : 0.25F + 0.3F * charge) * wobble));
                    if (locked) {
                        // A locked aim gets a second, wider and fainter ray as a glow.
                        frame.ray(new Stage.Ray(prow, end, BEAM, 0.6F, 3.4F, 0.35F * wobble));
                    }
                }
            }
        }
        double age = now - beamAt;
        if (age >= 0 && age < BEAM_LIFE) {
            float fade = age < 10 ? 1 : (float) (1 - (age - 10) / 14);
            // Width starts at half and reaches full by age 3.
            float grow = age < 3 ? (float) (0.5 + age / 6) : 1;
            frame.beam(new Stage.Beam(beamFrom, beamTo, "column_star", BEAM, 2.4F * grow,
                fade, (float) age + 2, false, 0, true, 0x100B));
            frame.star(new Stage.Star(beamFrom, 0xFFFFFF, 12 * fade, fade));
            frame.star(new Stage.Star(beamTo, BEAM, 10 * fade, fade * 0.8F));
            frame.light(new Stage.Light(beamTo, 26, BEAM, 0.8F * fade));
            if (age < 14) {
                // The shock ring grows 7 blocks a tick over its first 14 ticks while fading.
                frame.shock(new Stage.Shock(beamFrom, 6 + (float) age * 7, (float) (1 - age / 14) * 0.8F, BEAM));
            }
            // Embers fill a radius of half the beam's length around its midpoint.
            frame.embers(new Stage.Embers(beamFrom.lerp(beamTo, 0.5), "spark", BEAM, 0xFFFFFF,
                Quality.cues(40), (float) beamFrom.distanceTo(beamTo) * 0.5F, 5, 0.06F, 0.3F, fade, 0x100C));
        }
        double open = now - phaseAt;
        // The phase burst needs the ark alive on this client and lasts 30 ticks.
        if (ark != null && open >= 0 && open < 30) {
            float fade = (float) (1 - open / 30);
            Vec3 at = ark.at(now);
            frame.shock(new Stage.Shock(at, 10 + (float) open * 5, fade * 0.9F, BEAM));
            frame.embers(new Stage.Embers(at, "spark", BEAM, 0xFFE8B0,
                Quality.cues(48), 12 + (float) open, 10, 0.08F, 0.34F, fade, 0x100D));
        }
        double quit = now - surrenderAt;
        // The surrender burst lasts 60 ticks, with a star 14 blocks above the ark.
        if (ark != null && quit >= 0 && quit < 60) {
            float fade = (float) (1 - quit / 60);
            Vec3 at = ark.at(now);
            frame.shock(new Stage.Shock(at, 8 + (float) quit * 4, fade * 0.7F, 0xFFFFFF));
            frame.star(new Stage.Star(at.add(0, 14, 0), 0xFFFFFF, 20 * fade, fade));
        }
    }

    /** Draw the ark's bar and, while it charges, the gun alarm. Returns whether the alarm was for the local pilot. */
    static boolean hud(GuiGraphicsExtractor gui, Ui.View view, ShipEntity ship, float partial) {
        // Returns false, drawing nothing, unless a known ark is within 300 blocks of the ship.
        if (!(ship.level() instanceof ClientLevel level)) {
            return false;
        }
        long now = level.getGameTime();
        RaiderEntity ark = real(level);
        if (ark == null || ark.kind() == null) {
            return false;
        }
        if (ark.at((double) now + partial).distanceToSqr(ship.position()) > 300 * 300) {
            return false;
        }
        count(ark);
        // Three states: surrendered, open once no turrets remain, otherwise shielded; each has its
        // own tone.
        boolean gave = ark.mode() == 3;
        boolean open = turrets == 0 && !gave;
        shownHull += (ark.health() - shownHull) * 0.1F;
        int cx = view.width() / 2;
        int top = HudTop.stackTop();
        // Half-width is capped at 150 and leaves 70 px either side; clock is in seconds and wraps
        // every 4096 ticks.
        int half = Math.min(150, view.width() / 2 - 70);
        float clock = (now % 4096L + partial) / 20.0F;
        int tone = gave ? 0xFFE8F0FF : open ? GOLD : RED;
        MutableComponent title = Component.literal(Component.translatable("raider.unbound.class.ark")
            .getString().toUpperCase(Locale.ROOT));
        // Double size only when the title leaves 120 px of slack within half the screen.
        int titleScale = Ui.width(title, 2) + 120 < view.width() / 2 ? 2 : 1;
        Ui.textCentered(gui, title, cx, top, tone, titleScale);
        int barH = 6;
        int barY = top + (titleScale == 2 ? 20 : 15);
        int lineY = barY + barH + 5;
        int pipY = lineY + 4;
        // Slot counts come from the kind; the first live-count pips are lit, so a pip does not
        // name a particular turret or motor.
        int turretSlots = ark.kind().turrets().size();
        int motorSlots = ark.kind().motors().size();
        /* Turret pips: diamonds from the left, filled while alive. */
        for (int k = 0; k < turretSlots; k++) {
            float px = cx - half + 6 + k * 11;
            boolean alive = k < turrets;
            int colour = alive ? RED : Ui.alpha(Ui.TEXT_DIM, 0.5F);
            float r = 3.5F;
            Ui.line(gui, px - r, pipY, px, pipY - r, 1.5F, colour);
            Ui.line(gui, px, pipY - r, px + r, pipY, 1.5F, colour);
            Ui.line(gui, px + r, pipY, px, pipY + r, 1.5F, colour);
            Ui.line(gui, px, pipY + r, px - r, pipY, 1.5F, colour);
            if (alive) {
                gui.fill(Math.round(px) - 1, pipY - 1, Math.round(px) + 1, pipY + 1, colour);
            }
        }
        /* Motor pips: boxes from the right, filled while alive. */
        for (int k = 0; k < motorSlots; k++) {
            int px = cx + half - 12 - k * 11;
            boolean alive = k < motors;
            int colour = alive ? HOT : Ui.alpha(Ui.TEXT_DIM, 0.5F);
            gui.fill(px, pipY - 3, px + 7, pipY - 2, colour);
            gui.fill(px, pipY + 2, px + 7, pipY + 3, colour);
            gui.fill(px, pipY - 3, px + 1, pipY + 3, colour);
            gui.fill(px + 6, pipY - 3, px + 7, pipY + 3, colour);
            if (alive) {
                gui.fill(px + 2, pipY - 1, px + 5, pipY + 1, colour);
            }
        }
        // Dark backing, top and bottom rules in the tone, then chevrons at both ends.
        gui.fill(cx - half - 1, barY - 1, cx + half + 1, barY + barH + 1, Ui.alpha(0xFF050814, 0.75F));
        gui.fill(cx - half - 1, barY - 1, cx + half + 1, barY, Ui.alpha(tone, 0.7F));
        gui.fill(cx - half - 1, barY + barH, cx + half + 1, barY + barH + 1, Ui.alpha(tone, 0.7F));
        for (int side = -1; side <= 1; side += 2) {
            float ex = cx + side * (half + 2);
            Ui.line(gui, ex, barY - 3, ex + side * 6, barY + barH * 0.5F, 1.5F, tone);
            Ui.line(gui, ex + side * 6, barY + barH * 0.5F, ex, barY + barH + 3, 1.5F, tone);
        }
        if (gave) {
            gui.fill(cx - half, barY, cx + half, barY + barH,
                Ui.alpha(0xFFE8F0FF, 0.25F + 0.1F * Mth.sin(clock * 3.0F)));
        } else if (!open) {
            /* Shielded: moving stripes instead of a hull bar. */
            for (int x = cx - half - 8 + (int) (clock * 10.0F) % 8; x < cx + half; x += 8) {
                int from = Math.max(cx - half, x);
                int to = Math.min(cx + half, x + 4);
                if (to > from) {
                    gui.fill(from, barY, to, barY + barH, Ui.alpha(0xFF7AD4FF, 0.45F));
                }
            }
        } else {
            // With half 150 and hull 0.4 the fill is 120 px; a white edge marks its end, with
            // ticks at the quarter points.
            int filled = Math.round(2 * half * Mth.clamp(shownHull, 0.0F, 1.0F));
            gui.fill(cx - half, barY, cx - half + filled, barY + barH,
                Ui.alpha(Ui.mix(RED, GOLD, shownHull), 0.95F));
            gui.fill(cx - half + filled - 1, barY, cx - half + filled, barY + barH, -1);
            for (int k = 1; k < 4; k++) {
                int x = cx - half + half * k / 2;
                gui.fill(x, barY, x + 1, barY + barH, Ui.alpha(0xFF050814, 0.6F));
            }
        }
        // The open text shows the hull value; the shielded text shows live turrets out of slots.
        Ui.textCentered(gui,
            gave ? Component.translatable(KEY + "ark_bar_gave")
                : open ? Component.translatable(KEY + "ark_bar_open", Math.round(ark.hull()))
                : Component.translatable(KEY + "ark_bar_closed", turrets, turretSlots),
            cx, lineY, Ui.alpha(Ui.mix(Ui.TEXT, tone, 0.4F), 0.95F), 1);
        int bottom = lineY + 12;
        // Reports the bar's extent so other HUD elements stack below it.
        HudTop.bars(bottom, half + 10);
        HudTop.report(new HudTop.Box("ark bar", cx - half - 10, top, 2 * half + 20, bottom - top));
        double t = (double) now + partial - chargeStart;
        // The alarm shows only during the charge window of this same ark, unless it has
        // surrendered.
        if (!gave && t >= 0 && t <= chargeTicks && arkId == ark.getId()) {
            boolean mine = mine(level, chargeTarget);
            boolean locked = t >= freezeTicks;
            MutableComponent alarm = !mine ? Component.translatable(KEY + "ark_gun_other")
                : locked ? Component.translatable(KEY + "ark_gun_locked")
                : Component.translatable(KEY + "ark_gun",
                    String.format(Locale.ROOT, "%.1f", (chargeTicks - t) / 20.0));
            int scale = mine && Ui.width(alarm, 2) + 60 < view.width() / 2 ? 2 : 1;
            int halfW = Ui.width(alarm, scale) / 2 + 8;
            // Placed below the bar but never lower than 40 px above the screen centre.
            int y = Math.min(view.height() / 2 - 40, bottom + 6 + 46);
            int textH = scale == 2 ? 18 : 11;
            // Blinks faster once the aim is locked.
            boolean blink = Util.getMillis() / (locked ? 150L : 400L) % 2L == 0L;
            int colour = mine ? locked ? -1 : RED : HOT;
            int headroom = Ui.headroom(alarm, scale, 3);
            HudLayout.Slot slot = HudLayout.claim(HudLayout.Zone.TOP, "ark gun alarm", 18, cx, y - 3,
                2 * halfW, textH + 6 + headroom);
            // With no free HUD slot the alarm is not drawn, but the return still says whether it
            // was for the local pilot.
            if (slot == null) {
                return mine;
            }
            int textY = slot.y() + 3 + headroom;
            gui.fill(cx - halfW, textY - 3 - headroom, cx + halfW, textY + textH + 3, Ui.alpha(0xFF050814, 0.6F));
            Ui.textCentered(gui, alarm, cx, textY, blink ? colour : Ui.alpha(colour, 0.6F), scale);
            // A progress strip under the text fills as the charge runs.
            gui.fill(cx - halfW, textY + textH,
                cx - halfW + Math.round((float) (2 * halfW) * (float) Mth.clamp(t / chargeTicks, 0.0, 1.0)),
                textY + textH + 2, colour);
            return mine;
        }
        return false;
    }

    /**
     * Debug text with the cached ark id, counts and the charge and beam stamps.
     */
    public static String state() {
        return "ark=" + barArk + " turrets=" + turrets + " motors=" + motors
            + " charge_from=" + chargeStart + " beam_at=" + beamAt;
    }
}
