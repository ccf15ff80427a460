/*
 * Draws rescue effects on the client from two sources: persistent per-ship effects read each frame
 * from RescueClient.ACTIVE and each ship's rescue spec string, and one-shot cues that cue() stores
 * with a lifetime in ticks while playing a matching sound. The static initializer hands feed to
 * Stage and scene to MomentScene, so both run from the first use of the class. feed draws the
 * persistent effects, drops expired cues, and passes each remaining cue to a drawer chosen by its
 * kind, with progress t equal to age over lifetime clamped to [0,1]. scene reads the same list to
 * add full-screen grading, rumble and flash to cues that involve the local player.
 */
package me.welbevik.unbound.client.space.rescue;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.moment.MomentScene;
import me.welbevik.unbound.client.moment.Stage;
import me.welbevik.unbound.network.RescueCuePayload;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.rescue.Salvage;
import me.welbevik.unbound.space.rescue.Salvages;
import me.welbevik.unbound.space.ship.ShipBeam;
import me.welbevik.unbound.util.Rgb;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * 구조 시각 연출.
 *
 * <p>한 번짜리 신호({@link RescueCuePayload})와, 구조선이 잡고 있는/감고 있는 동안 매 프레임
 * 그려야 하는 것들을 함께 다룬다. 지속 연출의 프로토콜:
 *
 * <ul>
 *   <li>{@code C<id>,<startTick>,...,<stowed>} — 캡처 연출. 네 번째 값이 {@code 1}이면 이미
 *       받아 넣은 상태다.</li>
 *   <li>{@code T<id>} — 갈고리. 구조선 선수에서 잡은 표적으로 밧줄이 이어진다.</li>
 * </ul>
 */
public final class RescueFx {

    /**
     * Only static members are used, so no instance is ever made.
     */
    private RescueFx() {}

    /**
     * Drops every pending one-shot cue; persistent effects are unaffected because feed rebuilds
     * them from RescueClient.ACTIVE each frame.
     */
    static void clear() {
        CUES.clear();
    }

    /** 한 번짜리 신호와 그 수명(틱). */
    private record Cue(RescueCuePayload payload, long start, int ticks) {}

    /**
     * Pending one-shot cues in arrival order: cue() appends and trims to the newest 24, feed
     * removes expired ones, and both feed and scene iterate it.
     */
    private static final List<Cue> CUES = new ArrayList<>();

    static {
        // Registering in the static initializer ties the hooks to class initialization, which
        // happens on the first call to cue() or clear().
        Stage.source(RescueFx::feed);
        MomentScene.source(RescueFx::scene);
    }

    /** 화면 전체 연출 — 내가 탄 도약(kind=7)과 내가 탄 구조선의 수납(kind=1). */
    private static void scene(MomentScene.Mix mix, ClientLevel level, Vec3 camera, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || CUES.isEmpty()) return;
        // Fractional ticks (game time plus partial) let fades move smoothly between ticks.
        double now = level.getGameTime() + partial;
        for (Cue c : CUES) {
            RescueCuePayload p = c.payload();
            float age = (float) (now - c.start());
            if (p.kind() == 7 && p.a() == mc.player.getId()) {
                // The guard keeps the jump midpoint at least 1, so a zero or negative b still
                // gives defined fade and flash windows.
                int mid = Math.max(1, p.b());
                // Fades in over the first 6 ticks and out over the 4 ticks before mid; with mid
                // 20, age 3 gives 0.5, age 18 gives 0.5, and any age from 20 on gives 0.
                float on = Mth.clamp(age / 6f, 0f, 1f) * Mth.clamp((mid - age) / 4f, 0f, 1f);
                mix.grade(0.25f * on, 0.55f * on, p.colour());
                mix.rumble(0.12f * on);
                if (age >= mid - 2 && age < mid + 10) {
                    // The flash starts at 0.7 two ticks before mid and falls linearly to 0 at
                    // mid+10, where the window also closes; with mid 20, age 24 gives 0.35.
                    mix.flash(0.7f * (1f - Mth.clamp((age - mid + 2f) / 12f, 0f, 1f)), 0xffffff);
                }
                continue;
            }
            // A pack cue whose a matches the id of the vehicle the player rides gives a 10-tick
            // flash, 0.3 falling linearly (0.15 at age 5), tinted 60% toward white.
            if (p.kind() == 1
                    && mc.player.getVehicle() != null
                    && mc.player.getVehicle().getId() == p.a()
                    && age < 10f) {
                mix.flash(0.3f * (1f - age / 10f), Rgb.lerp(p.colour(), 0xffffff, 0.6f));
            }
        }
    }

    public static void cue(RescueCuePayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no client level the cue is dropped and no sound plays.
        if (level == null) return;
        // Lifetime in ticks by kind; kinds 3, 4, 5 and any unknown kind get 14.
        int ticks =
                switch (payload.kind()) {
                    case 1 -> 26;
                    case 2 -> 30;
                    case 6 -> 16;
                    // 도약 시간 + 닫히기까지의 여유.
                    case 7 -> payload.b() + 10;
                    default -> 14;
                };
        // The start is stamped with whole game ticks, and expiry in feed is measured against it.
        CUES.add(new Cue(payload, level.getGameTime(), ticks));
        // Once there are more than 24 cues the oldest is dropped, so a burst cannot grow the list
        // without limit.
        if (CUES.size() > 24) CUES.removeFirst();
        Vec3 at = payload.from();
        // Only kinds 1, 6 and 7 play a sound, each at the cue's from point; the rest are silent.
        switch (payload.kind()) {
            case 1 ->
                level.playLocalSound(
                        at.x,
                        at.y,
                        at.z,
                        ModSounds.of("act.rescue.packed"),
                        SoundSource.NEUTRAL,
                        1.0f,
                        0.7f,
                        false);
            case 6 ->
                level.playLocalSound(
                        at.x,
                        at.y,
                        at.z,
                        ModSounds.of("act.rescue.snapped"),
                        SoundSource.NEUTRAL,
                        0.8f,
                        1.8f,
                        false);
            case 7 ->
                level.playLocalSound(
                        at.x,
                        at.y,
                        at.z,
                        ModSounds.of("act.rescue.sleeve"),
                        SoundSource.PLAYERS,
                        1.0f,
                        1.2f,
                        false);
            default -> {}
        }
    }

    private static void feed(Stage.Frame frame) {
        var level = frame.level;
        double now = frame.time;

        // 지속 연출.
        for (var e : new ArrayList<>(RescueClient.ACTIVE.entrySet())) {
            var ship = e.getKey();
            // Ships already removed, or in a different level than the frame, are skipped.
            if (ship.isRemoved() || ship.level() != level) continue;
            String spec = ship.kit().rescue();
            // The first character of the spec picks the effect; any other prefix draws nothing.
            if (spec.startsWith("C")) capture(frame, ship, spec);
            else if (spec.startsWith("T")) rope(frame, ship, spec);
        }

        // 한 번짜리 신호 — 수명이 끝난 것은 먼저 버린다.
        long gameTime = level.getGameTime();
        // Expiry uses whole ticks: a 14-tick cue started at tick 100 is still drawn at tick 114
        // and removed at 115.
        CUES.removeIf(c -> gameTime - c.start() > c.ticks());
        for (Cue c : CUES) {
            // Age uses the fractional frame time, so t moves between ticks too.
            float age = (float) (now - c.start());
            float t = Mth.clamp(age / c.ticks(), 0f, 1f);
            // Kinds with no case here, such as 0, stay in the list until they expire but draw
            // nothing.
            switch (c.payload().kind()) {
                case 1 -> packed(frame, c.payload(), t, age);
                case 2 -> unpacked(frame, c.payload(), t, age);
                case 3 -> broken(frame, c.payload(), t);
                case 4, 5 -> tied(frame, c.payload(), t);
                case 6 -> snapped(frame, c.payload(), t, age);
                case 7 -> sleeve(frame, c.payload(), age);
            }
        }
    }

    /** 함선 뒤쪽, 높이의 절반 — 밧줄이 걸리는 자리. */
    private static Vec3 hold(ShipEntity ship, float p) {
        // Yaw with zero pitch gives a horizontal forward vector; scaling by minus 0.45 of the
        // width places the point behind the centre, 4.5 blocks back for a width of 10, then raised
        // by half the height.
        Vec3 fwd = Vec3.directionFromRotation(0, ship.getYRot(p)).scale(-ship.form().width() * 0.45);
        return ship.getPosition(p).add(fwd.x, ship.form().height() * 0.5, fwd.z);
    }

    /** 포착 연출 — 구조물을 감싸는 껍질과, 아직 받아 넣기 전이면 구조선으로 이어지는 광선. */
    private static void capture(Stage.Frame frame, ShipEntity ship, String spec) {
        // After the leading C the fields are split on commas: the target id, the start tick, and
        // the stowed flag in the fourth field; fewer than four fields draws nothing.
        String[] p = spec.substring(1).split(",");
        if (p.length < 4) return;
        var target = frame.level.getEntity(Integer.parseInt(p[0]));
        Salvage sv = Salvages.of(target);
        // Without a Salvage for the target entity nothing is drawn.
        if (sv == null) return;
        // 네 번째 값이 1이면 이미 받아 둔 상태 — 시간 대신 고정값으로 그린다.
        boolean stowed = p[3].equals("1");
        float age = stowed ? 0f : (float) (frame.time - Long.parseLong(p[1]));
        float t = Mth.clamp(age / 120f, 0f, 1f);
        // Smoothstep over a 120-tick capture: t 0.25 eases to about 0.156, and t 0.5 stays 0.5.
        float eased = t * t * (3f - 2f * t);

        int c = sv.salvageColour();
        float reach = sv.salvageReach();
        // The box centre is shifted by the gap between the interpolated and current positions, so
        // the effect follows the target between ticks.
        Vec3 at = target.getBoundingBox().getCenter().add(target.getPosition(frame.partial).subtract(target.position()));
        Vec3 mouth = ShipBeam.origin(ship, frame.partial);

        // 껍질 — 받아 넣은 뒤에는 느린 맥박만 남는다.
        float pulse = 0.5f + 0.5f * Mth.sin((float) frame.time * (stowed ? 0.25f : 0.45f + t));
        float grow = Mth.clamp(age / 10f, 0f, 1f);
        // Base size is reach times 3.6 with a floor of 4; it grows from 30% to full over the first
        // 10 ticks and shrinks to 58% as eased reaches 1; with reach 2, 2.16 at age 0 and about
        // 4.18 at age 120.
        float shell = Math.max(4f, reach * 3.6f) * (1f - 0.42f * eased) * (0.30f + 0.70f * grow);
        float a = stowed ? 0.30f + 0.20f * pulse : (0.55f + 0.45f * eased) * grow;
        frame.sign(new Stage.Sign(at, "hexshell", c, shell, a, (float) frame.time * 1.6f, false));
        if (Quality.glow()) {
            // Only with glow enabled: a counter-rotating whitened inner layer and an outer layer
            // that shrinks from 1.9x to 1x while fading out.
            frame.sign(new Stage.Sign(at, "hexshell", Rgb.lerp(c, 0xffffff, 0.5f), shell * 0.8f, a * 0.6f, -(float) frame.time * 2.3f, false));
            frame.sign(new Stage.Sign(at, "hexshell", c, shell * (1.9f - 0.9f * eased), a * 0.35f * (1f - eased), (float) frame.time * 0.7f, false));
        }
        frame.light(new Stage.Light(at, Math.min(10f, reach + 4f), c, 0.35f + 0.6f * eased));

        if (stowed) return;

        // 포착 광선.
        frame.beam(new Stage.Beam(mouth, at, "column_star", c, 0.3f + 0.45f * eased, 0.55f + 0.45f * eased, age, false, 0f, false, ship.getId() * 31));

        // 구조물을 감싸고 구조선 쪽으로 흘러가는 나선 입자.
        int n = Quality.particles(18);
        // The next lines build a frame around the axis from target to beam mouth; when that axis
        // is near vertical its cross product with up vanishes, so the x axis stands in.
        Vec3 along = mouth.subtract(at);
        Vec3 side = along.cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() < 1.0E-4) side = new Vec3(1, 0, 0);
        side = side.normalize();
        Vec3 up = side.cross(along).normalize();
        for (int i = 0; i < n; i++) {
            // Each particle's phase loops in [0,1) over time with even offsets; f 0 is at the
            // target and f 1 at the mouth.
            float f = (float) ((frame.time * (0.012 + 0.02 * eased) + (double) i / n) % 1.0);
            // The spiral radius shrinks to zero as particles reach the mouth.
            float r = reach * (1f - f) * (0.7f + 0.3f * eased);
            float ph = f * 9f + i * 0.7f + (float) frame.time * 0.12f;
            Vec3 p2 = at.add(along.scale(f)).add(side.scale(Mth.cos(ph) * r)).add(up.scale(Mth.sin(ph) * r));
            // Brightness follows sin(f·π), so particles fade at both ends of the path.
            frame.star(new Stage.Star(p2, Rgb.lerp(c, 0xffffff, f), 0.45f + 0.35f * eased, (0.5f + 0.5f * eased) * Mth.sin(f * Mth.PI)));
        }

        frame.embers(new Stage.Embers(at.subtract(0, reach, 0), "spark", c, 0xffffff, 40, reach * 1.2f, reach * 2.0f, 0.06f, 0.20f, 0.4f + 0.5f * eased, ship.getId()));

        // 거의 찼을 때 안쪽에서 하얗게.
        if (t > 0.85f) frame.star(new Stage.Star(at, 0xffffff, reach * 2.0f * (t - 0.85f) / 0.15f, (t - 0.85f) / 0.15f * 0.8f));
    }

    /** kind=1 수납. 구조물 자리에서 터지고, 입자가 목적지로 모여든다. */
    private static void packed(Stage.Frame frame, RescueCuePayload c, float t, float age) {
        Vec3 at = c.from();
        Vec3 hq = c.to();
        int col = c.colour();
        float sz = c.size();
        // Quadratic fade: t 0.5 gives 0.25.
        float fade = (1f - t) * (1f - t);
        frame.star(new Stage.Star(at, 0xffffff, sz * 5.5f * (0.5f + 0.5f * t), fade));
        frame.star(new Stage.Star(at, col, sz * 9f * t, fade * 0.6f));
        frame.light(new Stage.Light(at, Math.min(10f, sz + 6f), col, fade));
        // The shock is sent only in the first 2 ticks of age.
        if (age < 2f) frame.shock(new Stage.Shock(at, sz * 5f, 1f, col));
        frame.sign(new Stage.Sign(at, "hexshell", Rgb.lerp(col, 0xffffff, 0.4f), sz * (2f + 7f * t), fade * 0.7f, age * 4f, false));
        frame.embers(new Stage.Embers(at.subtract(0, sz, 0), "spark", col, 0xffffff, 70, sz * 2f, sz * 2f, 0.18f, 0.26f, fade, c.a() * 7));
        // The travelling core reaches the destination at t of about 0.71 (1/1.4) and stays there.
        Vec3 core = at.lerp(hq, Math.min(1f, t * 1.4f));
        frame.sign(new Stage.Sign(core, "hexshell", col, sz * 1.6f * (1f - t), (1f - t) * 0.9f, age * 9f, false));
        int n = Quality.particles(24);
        for (int i = 0; i < n; i++) {
            // Particle starts are staggered by up to half the run: with n 24, particle 12 leaves
            // at t 1/6 and arrives at t 5/6, while particle 0 arrives at t 2/3.
            float f = Mth.clamp(t * 1.5f - i / (float) n * 0.5f, 0f, 1f);
            float ph = i * 2.4f + f * 7f;
            // Orbit radius shrinks to zero as each particle arrives.
            float r = sz * (1f - f);
            Vec3 p = at.lerp(hq, f).add(Mth.cos(ph) * r, Mth.sin(ph * 1.3f) * r * 0.6f, Mth.sin(ph) * r);
            frame.star(new Stage.Star(p, Rgb.lerp(col, 0xffffff, 0.5f), 0.45f, (1f - f) * (1f - t * 0.5f)));
        }
        frame.star(new Stage.Star(hq, col, 2.4f * fade + 0.6f, Math.min(1f, t * 3f) * (1f - t)));
    }

    /** kind=2 꺼내 놓기. 입자가 출발점에서 퍼져 나가 도착점에서 껍질이 열린다. */
    private static void unpacked(Stage.Frame frame, RescueCuePayload c, float t, float age) {
        Vec3 hq = c.from();
        Vec3 at = c.to();
        int col = c.colour();
        float sz = c.size();
        // The shell reaches full size at t of about 0.56.
        float done = Math.min(1f, t * 1.8f);
        frame.sign(new Stage.Sign(at, "hexshell", col, sz * 2.7f * (0.4f + 0.6f * done), (1f - t) * 0.85f, -age * 4f, false));
        frame.light(new Stage.Light(at, Math.min(10f, sz + 4f), col, (1f - t) * 0.8f));
        int n = Quality.particles(18);
        for (int i = 0; i < n; i++) {
            // Staggered like packed but outward: particle 0 arrives at t 0.625, and its orbit
            // radius grows with f.
            float f = Mth.clamp(t * 1.6f - i / (float) n * 0.6f, 0f, 1f);
            float ph = i * 2.4f + f * 6f;
            float r = sz * f;
            Vec3 p = hq.lerp(at, f).add(Mth.cos(ph) * r, Mth.sin(ph * 1.3f) * r * 0.6f, Mth.sin(ph) * r);
            frame.star(new Stage.Star(p, Rgb.lerp(col, 0xffffff, 0.4f), 0.4f, Mth.sin(f * Mth.PI) * (1f - t * 0.4f)));
        }
        // 도착 순간에만 한 번 번쩍인다.
        if (t > 0.45f && t < 0.6f) frame.shock(new Stage.Shock(at, sz * 3f, 0.6f, col));
        // The white star peaks at t 0.5 and is fully transparent when t is 0.25 or less, or 0.75
        // or more.
        frame.star(new Stage.Star(at, 0xffffff, sz * 2.4f, Math.max(0f, 1f - Math.abs(t - 0.5f) * 4f)));
    }

    /** kind=3 부서짐 — 불티와 사그라드는 빛. */
    private static void broken(Stage.Frame frame, RescueCuePayload c, float t) {
        Vec3 p = c.from();
        frame.embers(new Stage.Embers(p, "spark", c.colour(), 0xffffff, Quality.particles(30), 3f, 3f, 0.12f, 0.22f, 1f - t, 77));
        frame.star(new Stage.Star(p, c.colour(), 3f, (1f - t) * 0.7f));
    }

    /** 갈고리 — 구조선 뒤쪽에서 잡은 구조물로 밧줄을 긋는다. 처짐은 길이와 도달 거리의 차로 정한다. */
    private static void rope(Stage.Frame frame, ShipEntity ship, String spec) {
        Entity e;
        try {
            // Id text that does not parse draws nothing.
            e = frame.level.getEntity(Integer.parseInt(spec.substring(1)));
        } catch (NumberFormatException nfe) {
            return;
        }
        Salvage sv = Salvages.of(e);
        if (sv == null) return;
        Vec3 hq = hold(ship, frame.partial);
        Vec3 at = e.getBoundingBox().getCenter().add(e.getPosition(frame.partial).subtract(e.position()));
        // 구조물 쪽 끝은 구조선을 향해 도달 거리만큼 당겨 둔다.
        Vec3 toShip = hq.subtract(at);
        double d = toShip.length();
        // The salvage end is pulled toward the ship by its reach but never by more than 40% of the
        // distance: d 30 with reach 5 moves it 5, d 10 moves it 4.
        Vec3 reach = toShip.normalize().scale(Math.min(d * 0.4, sv.salvageReach()));
        // Slack passed on is the distance minus reach; the accent is masked to its low 24 RGB
        // bits.
        ropeBetween(frame, hq, at.add(reach), ship.form().extras().accent() & 0xFFFFFF, (float) (d - sv.salvageReach()), ship.getId());
    }

    /** 밧줄 하나. 느슨할수록 가운데가 처지고, 팽팽할수록 밝고 굵어진다. */
    private static void ropeBetween(Stage.Frame frame, Vec3 from, Vec3 to, int col, float slack, int phaseId) {
        // eff is 0 when slack is 12 or less and 1 at 16 or more; slack 14 gives 0.5, a width of
        // 0.19 and a highlight 55% toward white.
        float eff = Mth.clamp((slack - 12f) / 4f, 0f, 1f);
        int hi = Rgb.lerp(col, 0xffffff, 0.25f + 0.6f * eff);
        float w = 0.14f + 0.10f * eff;
        // 나선을 감을 기준축.
        Vec3 span = to.subtract(from);
        Vec3 s = span.cross(new Vec3(0, 1, 0));
        if (s.lengthSqr() < 1.0E-4) s = new Vec3(1, 0, 0);
        s = s.normalize();
        Vec3 a = s.cross(span).normalize();
        // Sag: slack 0 gives min(2.5, 2.4) = 2.4, slack 14 gives 0.36, and from 16 on there is
        // none; negative slack stays capped at 2.5.
        float h = (1f - eff) * Math.min(2.5f, (20f - slack) * 0.12f);

        frame.ray(new Stage.Ray(from, to, col, 0.5f, 0.5f, 0.25f + 0.2f * eff));
        // 저사양에서는 나선 대신 중심선 하나만 긋는다.
        int arcs = Quality.low() ? 1 : Quality.high() ? 14 : 8;
        if (arcs == 1) {
            frame.ray(new Stage.Ray(from, to, hi, w * 1.5f, w * 1.5f, 0.9f));
        } else {
            // 두 가닥이 나선을 그리며 같은 양단을 잇는다.
            for (int k = 0; k < 2; k++) {
                Vec3 prev = null;
                // arcs+1 points make arcs segments per strand, and the two strands are offset by
                // π.
                for (int i = 0; i <= arcs; i++) {
                    float f = i / (float) arcs;
                    // 12 radians along the length is just under two turns.
                    float ph = f * 12f + k * Mth.PI + (float) frame.time * 0.08f;
                    float r = 0.28f * Mth.sin(f * Mth.PI) + 0.06f; // 양 끝에서 좁고 한가운데에서 퍼진다
                    // The sin(f·π) sag is greatest at the middle and zero at both ends.
                    Vec3 p = from.add(span.scale(f)).add(s.scale(Mth.cos(ph) * r)).add(a.scale(Mth.sin(ph) * r)).add(0, -h * Mth.sin(f * Mth.PI), 0);
                    if (prev != null) frame.ray(new Stage.Ray(prev, p, hi, w, w, 0.85f + 0.15f * eff));
                    prev = p;
                }
            }
        }
        // 밧줄을 따라 흐르는 빛 알갱이. 카메라에 가까우면 흐려진다.
        int n = Math.max(1, Quality.particles(4));
        for (int i = 0; i < n; i++) {
            // At 0.045 per tick each grain crosses the full length in about 22 ticks.
            float f = (float) ((frame.time * 0.045 + (double) i / n) % 1.0);
            Vec3 p = from.lerp(to, f).add(0, -h * Mth.sin(f * Mth.PI), 0);
            // Grains are invisible within 4 blocks of the camera and fully lit from 10.
            float live = Mth.clamp(((float) p.distanceTo(frame.camera) - 4f) / 6f, 0f, 1f);
            frame.star(new Stage.Star(p, Rgb.lerp(col, 0xffffff, 0.6f), 0.3f + 0.25f * eff, 0.7f * live * Mth.sin(f * Mth.PI)));
        }

        // 양 끝.
        float alive = Mth.clamp(((float) from.distanceTo(frame.camera) - 4f) / 6f, 0f, 1f);
        frame.star(new Stage.Star(from, col, 0.8f, 0.6f * alive));
        frame.star(new Stage.Star(to, col, 0.8f, 0.6f));
        frame.light(new Stage.Light(from, 3f, col, 0.2f + 0.4f * eff));
    }

    /** kind=4, 5 묶임 — 양 끝의 빛과 그 사이의 선이 사그라든다. */
    private static void tied(Stage.Frame frame, RescueCuePayload c, float t) {
        // Linear fade over the 14-tick default lifetime.
        float a = 1f - t;
        frame.star(new Stage.Star(c.from(), 0xffffff, 2.2f, a));
        frame.star(new Stage.Star(c.to(), c.colour(), c.size() * 1.8f, a * 0.8f));
        frame.ray(new Stage.Ray(c.from(), c.to(), Rgb.lerp(c.colour(), 0xffffff, 0.5f), 0.3f, 0.6f, a * 0.7f));
    }

    /** kind=6 끊김. 팽팽하던 줄이 풀려 꼬리를 긋고 사라진다. */
    private static void snapped(Stage.Frame frame, RescueCuePayload c, float t, float age) {
        Vec3 at = c.from();
        Vec3 pull = c.to();
        // The tip runs from the pull point back to the origin, arriving at t 0.625, while bouncing
        // vertically with amplitude 2(1−t).
        Vec3 tip = pull.lerp(at, Math.min(1f, t * 1.6f)).add(0, Mth.sin(t * 14f) * (1f - t) * 2f, 0);
        // The line itself is drawn only during the first 60% of t.
        if (t < 0.6f) frame.ray(new Stage.Ray(at, tip, 0xffffff, 0.25f * (1f - t), 0.35f * (1f - t), 1f));
        // 줄이 있던 자리에서 흩어지며 떨어지는 파편.
        int n = Quality.particles(16);
        for (int i = 0; i < n; i++) {
            // Debris is spaced evenly from origin to pull point (the max(1, n−1) guard covers n
            // 1), drifts by a fixed per-index pattern that grows with t, and drops by 2t².
            Vec3 p = at.lerp(pull, i / (float) Math.max(1, n - 1)).add(Mth.sin(i * 3.1f) * t * 2f, Mth.cos(i * 1.7f) * t * 1.5f - t * t * 2f, Mth.sin(i * 2.3f) * t * 2f);
            frame.star(new Stage.Star(p, Rgb.lerp(c.colour(), 0xFFB050, 0.5f), 0.5f, (1f - t) * 0.9f * near(frame, p)));
        }
        // 처음 한 번의 충격.
        if (age < 2f) frame.shock(new Stage.Shock(at, 6f, 0.5f, c.colour()));
        // The tip star is dimmed near the camera by near().
        frame.star(new Stage.Star(tip, 0xffffff, 1.6f, (1f - t) * near(frame, tip)));
    }

    /** kind=7 도약. 두 점 사이에 통로가 열리고, 빛이 그 통로를 따라 건너간 뒤 닫힌다. */
    private static void sleeve(Stage.Frame frame, RescueCuePayload c, float age) {
        // Same midpoint guard as scene, so both stay in step for b of zero or less.
        int mid = Math.max(1, c.b());
        Vec3 ship = c.from();
        Vec3 hq = c.to();
        // 처음 6틱에 열리고, 도약이 끝난 뒤 8틱에 걸쳐 닫힌다.
        float open = Mth.clamp(age / 6f, 0f, 1f);
        // Fully open until mid+2 and closed at mid+10, which matches the lifetime cue() gives kind
        // 7; with mid 20, age 26 gives 0.5.
        float shut = Mth.clamp((mid + 10f - age) / 8f, 0f, 1f);
        float on = open * shut;
        int col = c.colour();

        frame.beam(new Stage.Beam(ship, hq, "column_star", col, 1.1f * on, on, age, age < 6f, Math.min(12f, age * 2f), false, c.a() * 17));
        // 통로를 따라 흐르는 고리.
        int deed = Quality.low() ? 3 : Quality.high() ? 8 : 5;
        for (int i = 0; i < deed; i++) {
            // At 0.05 per tick the rings loop every 20 ticks.
            float f = (float) ((age * 0.05 + (double) i / deed) % 1.0);
            frame.sign(new Stage.Sign(ship.lerp(hq, f), "ring", Rgb.lerp(col, 0xffffff, 0.3f), 2.8f, 0.85f * on * Mth.sin(f * Mth.PI), age * 6f + i * 40f, false));
        }
        frame.light(new Stage.Light(ship, 5f, col, 0.8f * on));
        frame.light(new Stage.Light(hq, 5f, col, 0.8f * on));
        frame.star(new Stage.Star(ship, col, 2.2f, 0.7f * on * near(frame, ship)));
        frame.star(new Stage.Star(hq, col, 2.2f, 0.7f * on * near(frame, hq)));

        // 이동.
        float run = Mth.clamp((age - 6f) / Math.max(1f, mid - 8f), 0f, 1f);
        float e = run * run * (3f - 2f * run); // easeInOut
        if (run > 0f && run < 1f) {
            Vec3 at = ship.lerp(hq, e);
            frame.star(new Stage.Star(at, 0xffffff, 2.8f, near(frame, at)));
            frame.sign(new Stage.Sign(at, "soft", col, 4.5f, 0.8f * near(frame, at), 0f, false));
            // 뒤따르는 잔상 — 뒤로 갈수록 작고 흐리다.
            int tail = Quality.particles(10);
            for (int i = 1; i <= tail; i++) {
                // Trail copies sit 0.03 apart behind the eased position, clamped at the start
                // point.
                float f = Math.max(0f, e - i * 0.03f);
                frame.star(new Stage.Star(ship.lerp(hq, f), Rgb.lerp(col, 0xffffff, 0.3f), 1.6f - i * 0.1f, 0.75f * (1f - i / (float) (tail + 1))));
            }
        }

        // 도착.
        if (run >= 1f && age < mid + 4f) {
            frame.shock(new Stage.Shock(hq, 5f, 0.6f, col));
            frame.star(new Stage.Star(hq, 0xffffff, 4f, shut * near(frame, hq)));
        }
    }

    /** 카메라에 가까울수록 0에 가까워진다 — 눈앞에서 번쩍이지 않게. */
    private static float near(Stage.Frame frame, Vec3 at) {
        // Zero within 3 blocks of the camera and 1 from 10 blocks on; 6.5 blocks gives 0.5.
        return Mth.clamp(((float) at.distanceTo(frame.camera) - 3f) / 7f, 0f, 1f);
    }
}
