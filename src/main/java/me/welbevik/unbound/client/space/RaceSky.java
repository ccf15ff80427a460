/*
 * Adds the race visuals to a SkyMesh each frame. Ship pennants are always drawn first. The race
 * layers follow only when RaceClient holds a track and station in this space and the phase is
 * nonzero: the rings with the head ring highlighted, the start-gate waves, the pass burst and the
 * finish rays. Colours depend on the space: the solar system, a space whose path contains "rift",
 * or any other space. Every shape comes from rim and streamer, which split curves into short
 * strips drawn with AnomalySky.soft, each oriented across the view by side.
 */
package me.welbevik.unbound.client.space;

import java.util.List;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.network.RacePayload;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.station.Station;
import me.welbevik.unbound.space.station.order.Gifts;
import me.welbevik.unbound.space.station.order.RingRace;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder; the private constructor prevents instances.
 */
final class RaceSky {
   private static final int GOLD = 16766814;
   private static final int PASSED = 7139488;

   private RaceSky() {
   }

   static void draw(SkyMesh quads, ResourceKey<Level> space, Vec3 camera, Vec3 up, Vec3 forward, double horizon) {
      // Util.getMillis is in milliseconds, so t counts 50 ms steps, 20 per second, and is the
      // clock for every animation below.
      double t = Util.getMillis() / 50.0;
      boolean nebula = !SpaceMap.SOLAR_SYSTEM.equals(space) && space.identifier().getPath().contains("rift");
      boolean sigil = !SpaceMap.SOLAR_SYSTEM.equals(space) && !nebula;
      int main = nebula ? 11044095 : (sigil ? 16747056 : 5031157);
      int accent = nebula ? 15918847 : (sigil ? 16773312 : 15400447);
      // Drawn before the race checks, so ribbons and banners show even when no race is active.
      pennants(quads, camera, t, main, accent);
      RingRace.Track track = RaceClient.track();
      Station station = RaceClient.station();
      RacePayload state = RaceClient.state();
      if (track != null && station != null && state.phase() != 0 && station.space().equals(space)) {
         boolean low = Quality.low();
         boolean done = state.phase() == 3;
         // After the finish (phase 3), drawing continues only while since() is at most 9000, and
         // fade drops linearly; since() 4500 gives fade 0.5.
         if (!done || RaceClient.since() <= 9000L) {
            float fade = done ? Mth.clamp(1.0F - (float)RaceClient.since() / 9000.0F, 0.0F, 1.0F) : 1.0F;
            boolean run = state.phase() == 2;
            // Outside phase 2, next is 0, so before the finish ring 0 is the head ring.
            int next = run ? state.next() : 0;
            double tube = RaceClient.radius();

            for(int i = 0; i < track.size(); ++i) {
               Vec3 c = track.rings()[i];
               double distance = c.distanceTo(camera);
               // Rings more than 4200 from the camera are skipped entirely.
               if (!(distance > 4200.0)) {
                  boolean head = !done && i == next;
                  // Every ring counts as passed once done; while running, only rings before next
                  // do.
                  boolean passed = done || run && i < next;
                  // The near boost falls with distance: distance 0 gives 1.15, clamped to 1.0;
                  // 1600 gives 0.65; beyond 2720 it holds at the 0.3 floor.
                  float nearby = (float)Mth.clamp(1.15 - distance / 3200.0, 0.3, 1.0);
                  Vec3 tangent = track.headings()[i];
                  // A nearly vertical tangent would be almost parallel to the y helper, and the
                  // cross product would vanish, so the x axis is used instead.
                  Vec3 helper = Math.abs(tangent.y) > 0.95 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
                  // axA and axB span the ring's plane, perpendicular to its heading.
                  Vec3 axA = tangent.cross(helper).normalize();
                  Vec3 axB = tangent.cross(axA).normalize();
                  if (!head) {
                     // Alpha is 0.3 for passed rings, 0.62 while running and 0.5 otherwise. Close
                     // rings in normal quality get 28 segments. Detail is only for unpassed rings
                     // nearer than 1500. The i * 7 offset keeps each ring's wobble out of step
                     // with the others.
                     look(quads, camera, c, axA, axB, tangent, tube, passed ? PASSED : main, passed ? PASSED : accent, (passed ? 0.3F : (run ? 0.62F : 0.5F)) * nearby * fade, !low && !(distance > 1200.0) ? 28 : 16, nebula, sigil, false, t + (double)i * 7.0, !passed && !low && distance < 1500.0);
                  } else {
                     // The pulse swings between 0.8 and 1.0 and is scaled by the finish fade.
                     float pulse = (float)(0.8 + 0.2 * Math.sin(t * 0.4)) * fade;
                     int seg = low ? 20 : 40;
                     // Nonzero only when the ring just passed flashed; a fresh flash with age 0
                     // gives arrival 1. The first rim then starts at 0.25 tube and grows to full
                     // size as arrival falls, since inv = 1 - arrival².
                     float arrival = run && (RaceClient.flashRing() == i - 1) ? 1.0F - RaceClient.flashAge() : 0.0F;
                     if (arrival > 0.0F) {
                        double inv = 1.0 - arrival * arrival;
                        rim(quads, camera, c, axA, axB, tube * (0.25 + 0.75 * inv), 1.4, accent, arrival, seg, 0.0, 0.0);
                        rim(quads, camera, c, axA, axB, tube + 0.6, 7.0, main, 0.45F * arrival, seg, 0.0, 0.0);
                     }

                     if (Quality.glow()) {
                        rim(quads, camera, c, axA, axB, tube + 0.6, 5.5, main, 0.3F * pulse, seg, 0.0, 0.0);
                     }

                     look(quads, camera, c, axA, axB, tangent, tube, main, accent, pulse, seg, nebula, sigil, true, t, true);
                     if (!low) {
                        int spirals = 12;

                        // Twelve spikes stand just outside the ring and turn slowly at 0.012 rad
                        // per step, each with a length swinging between 1.1 and 3.7.
                        for(int s = 0; s < spirals; ++s) {
                           double ang = Math.PI * 2 * (double)s / (double)spirals + t * 0.012;
                           Vec3 out = axA.scale(Math.cos(ang)).add(axB.scale(Math.sin(ang)));
                           double length = 2.4 + 1.3 * Math.sin(t * 0.21 + (double)s * 2.1);
                           Vec3 rootAir = c.add(out.scale(tube + 2.6));
                           Vec3 tip = c.add(out.scale(tube + 2.6 + length));
                           // side returns null when the spike points at the camera; such spikes
                           // are skipped.
                           Vec3 p = side(out, rootAir, camera);
                           if (p != null) {
                              AnomalySky.soft(quads, camera, rootAir, tip, p.scale(0.42), p.scale(0.06), accent, 0.7F * pulse, 0.0F);
                           }
                        }
                     }

                     int trail = low ? 1 : 3;
                     // roll cycles from 0 to 1 about every 14.3 steps, so each echo slides from
                     // behind the ring toward it.
                     double roll = t * 0.07 % 1.0;

                     for(int k = 0; k < trail; ++k) {
                        double pos = (double)k + 1.0 - roll;
                        // Each echo sits 20 * pos behind along the heading and is 17% wider per
                        // unit of pos. Its alpha falls with pos; with trail 3 and pos 1 it is 0.5
                        // * (1 - 1/3.4) ≈ 0.35.
                        rim(quads, camera, c.subtract(tangent.scale(20.0 * pos)), axA, axB, tube * (1.0 + 0.17 * pos), 0.5, accent, (float)(0.5 * (1.0 - pos / ((double)trail + 0.4))) * pulse, low ? 16 : 28, 0.0, 0.0);
                     }

                     // The beam to the following ring is drawn only when one exists; the last ring
                     // has none.
                     if (i + 1 < track.size()) {
                        Vec3 n = track.rings()[i + 1];
                        Vec3 span = n.subtract(c);
                        Vec3 p = side(span, c, camera);
                        if (p != null) {
                           // Both widths grow with distance so the beam stays visible far away,
                           // with floors of 0.9 and 0.25.
                           double widthA = Math.max(0.9, distance * 0.0022);
                           double widthB = Math.max(0.25, n.distanceTo(camera) * 0.0012);
                           AnomalySky.soft(quads, camera, c, n, p.scale(widthA), p.scale(widthB), main, 0.6F * pulse, 0.1F * pulse);
                           int motes = low ? 1 : 3;

                           for(int k = 0; k < motes; ++k) {
                              // Each mote travels along the span at 0.03 per step, offset by
                              // k/motes. It covers 7% of the span, clamped at the far ring, and
                              // dims as it advances.
                              double move = (t * 0.03 + (double)k / (double)motes) % 1.0;
                              AnomalySky.soft(quads, camera, c.add(span.scale(move)), c.add(span.scale(Math.min(1.0, move + 0.07))), p.scale(widthA * 0.8), p.scale(widthA * 0.5), accent, 0.0F, (float)(0.9 * (1.0 - move)) * pulse);
                           }
                        }
                     }
                  }
               }
            }

            // In phases 1 and 4, three waves wait behind the first ring, at 138, 92 and 46 along
            // its reversed heading.
            if (state.phase() == 1 || state.phase() == 4) {
               Vec3 gate = track.rings()[0];
               Vec3 aim = track.headings()[0];
               if (gate.distanceTo(camera) < 1600.0) {
                  Vec3 ax = aim.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
                  Vec3 bx = aim.cross(ax).normalize();
                  // lit steps through 0 to 3 every 9 steps; the value 3 matches no wave, which
                  // leaves a dark beat in the sequence.
                  int lit = (int)(t / 9.0) % 4;

                  for(int g = 0; g < 3; ++g) {
                     Vec3 wave = gate.subtract(aim.scale(46.0 * (double)(3 - g)));
                     boolean on = lit == g;
                     // Wave radius shrinks from 1.5 tube for the farthest wave to 1.14 tube for
                     // the nearest.
                     double fit = tube * (1.5 - 0.18 * (double)g);
                     rim(quads, camera, wave, ax, bx, fit, on ? 1.5 : 0.6, main, on ? 0.9F : 0.22F, low ? 14 : 24, 0.0, 0.0);
                     if (on) {
                        rim(quads, camera, wave, ax, bx, fit, 0.5, accent, 1.0F, low ? 14 : 24, 0.0, 0.0);
                     }
                  }
               }
            }

            // The burst is drawn for any in-range flash index, whether or not that ring is the
            // head.
            int index = RaceClient.flashRing();
            if (index >= 0 && index < track.size()) {
               burst(quads, camera, track, index, RaceClient.flashKind(), RaceClient.flashAge(), tube, main, accent, t);
            }

            // The finish glow lasts through since() 6000, fading as washout rises from 0 to 1.
            if (done && RaceClient.since() < 6000L) {
               float washout = (float)RaceClient.since() / 6000.0F;
               Vec3 depth = station.center();
               // out points from the camera toward the station centre. The 16 floor shortens it
               // below unit length when the camera is within 16 of the centre.
               double range = Math.max(16.0, depth.distanceTo(camera));
               Vec3 out = depth.subtract(camera).scale(1.0 / range);
               // This removes from the camera's up vector its component along out. If up is
               // parallel to out, nothing is left and the glow is skipped.
               Vec3 flat = up.subtract(out.scale(up.dot(out)));
               if (flat.lengthSqr() > 1.0E-8) {
                  Vec3 ortho = flat.normalize();
                  Vec3 side = out.cross(ortho).normalize();
                  int rays = low ? 9 : 18;
                  int col = state.fresh() ? GOLD : accent;
                  float left = 1.0F - washout;

                  for(int r = 0; r < rays; ++r) {
                     double ang = Math.PI * 2 * (double)r / (double)rays + t * 0.004 + Math.sin(t * 0.02 + (double)r) * 0.05;
                     // Ray length reaches its full 0.77 by washout 0.25, starting from 0.22. Odd
                     // rays are 60% as long, and each ray wavers slightly in angle.
                     quads.ray(out, ortho, side, ang, 0.012, (0.22 + 0.55 * Math.min(1.0, (double)washout * 4.0)) * (r % 2 == 0 ? 1.0 : 0.6), 0.014, 0.001, SkyMesh.argb(col, 0.75F * left), SkyMesh.argb(col, 0.0F));
                  }

                  // The central disc shrinks from radius 0.06 to 0.01 while fading out.
                  quads.annulus(out, ortho, side, 0.0, 0.05 * (double)left + 0.01, SkyMesh.argb(16777215, 0.9F * left), SkyMesh.argb(col, 0.0F), low ? 10 : 18);
               }
            }
         }
      }
   }

   /**
    * Draws a ring in one of three styles. Nebula gives two five-lobed wobbling rims in opposite
    * phase plus chords across the ring. Sigil gives a wobbling outer rim, an inner rim at 0.93
    * tube and flames swept backward. The default is a plain rim, adding a fine accent rim only
    * with detail or boss. Boss widens the rims and adds more chords or flames.
    */
   private static void look(SkyMesh quads, Vec3 camera, Vec3 c, Vec3 axA, Vec3 axB, Vec3 tangent, double tube, int main, int accent, float alpha, int seg, boolean nebula, boolean sigil, boolean boss, double t, boolean detail) {
      double outer = boss ? 1.9 : 1.0;
      double fine = boss ? 0.62 : 0.32;
      if (nebula) {
         rim(quads, camera, c, axA, axB, tube, outer * 0.7, main, alpha * 0.7F, seg, 0.9, t * 0.11);
         rim(quads, camera, c, axA, axB, tube, fine, accent, alpha, seg, 0.9, t * 0.11 + Math.PI);
         if (detail) {
            int motes = boss ? 9 : 5;

            for(int s = 0; s < motes; ++s) {
               double a0 = Math.PI * 2 * (double)s / (double)motes + (boss ? Math.sin(t * 0.11 + (double)s) * 0.08 : 0.0);
               // Each chord spans 0.62π, 0.72π or 0.82π of the ring, cycling with s % 3.
               double a1 = a0 + Math.PI * (0.62 + 0.1 * (double)(s % 3));
               Vec3 pa = c.add(axA.scale(Math.cos(a0) * tube)).add(axB.scale(Math.sin(a0) * tube));
               Vec3 pb = c.add(axA.scale(Math.cos(a1) * tube)).add(axB.scale(Math.sin(a1) * tube));
               Vec3 p = side(pb.subtract(pa), pa, camera);
               if (p != null) {
                  double wdt = Math.max(0.22, pa.distanceTo(camera) * 0.0012);
                  AnomalySky.soft(quads, camera, pa, pb, p.scale(wdt), p.scale(wdt), accent, alpha * 0.5F, alpha * 0.22F);
               }
            }
         }
      } else if (sigil) {
         rim(quads, camera, c, axA, axB, tube, outer * 1.15, main, alpha * 0.95F, seg, 0.8, t * 0.3);
         rim(quads, camera, c, axA, axB, tube * 0.93, fine, accent, alpha, seg, 0.0, 0.0);
         if (detail) {
            int flames = boss ? 14 : 8;

            for(int s = 0; s < flames; ++s) {
               double ang = Math.PI * 2 * (double)s / (double)flames + Math.sin((double)s * 3.1) * 0.12;
               Vec3 out = axA.scale(Math.cos(ang)).add(axB.scale(Math.sin(ang)));
               // Flame height swings between 2.0 and 4.6.
               double lift = 2.0 + 2.6 * (0.5 + 0.5 * Math.sin(t * 0.33 + (double)s * 1.9));
               Vec3 rootAir = c.add(out.scale(tube + 0.4));
               // The tip is pulled back along the heading by 0.6 times its height, so flames lean
               // against the direction of travel.
               Vec3 tip = c.add(out.scale(tube + 0.4 + lift)).add(tangent.scale(-0.6 * lift));
               Vec3 p = side(out, rootAir, camera);
               if (p != null) {
                  AnomalySky.soft(quads, camera, rootAir, tip, p.scale(0.8), p.scale(0.08), 16734748, alpha * 0.8F, 0.0F);
               }
            }
         }
      } else {
         rim(quads, camera, c, axA, axB, tube, outer, main, alpha * 0.9F, seg, 0.0, 0.0);
         if (detail || boss) {
            rim(quads, camera, c, axA, axB, tube, fine, accent, alpha, seg, 0.0, 0.0);
         }
      }
   }

   /**
    * Plays a flash on one ring as age runs from 0 to 1, drawing nothing from age 1 on. Kinds 1 and
    * 2 pick fixed colours; other kinds reuse the ring colours. Kind 1 draws only two expanding
    * rims. Other kinds add a wide rim, spikes, a streak to the next ring, motes and a view glow.
    * Kind 2 also adds three rings ahead.
    */
   private static void burst(SkyMesh quads, Vec3 camera, RingRace.Track track, int index, int kind, float age, double tube, int main, int accent, double t) {
      if (!(age >= 1.0F)) {
         boolean low = Quality.low();
         Vec3 c = track.rings()[index];
         Vec3 tangent = track.headings()[index];
         Vec3 helper = Math.abs(tangent.y) > 0.95 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
         Vec3 axA = tangent.cross(helper).normalize();
         Vec3 axB = tangent.cross(axA).normalize();
         int hot = kind == 1 ? 16747130 : (kind == 2 ? 16773808 : accent);
         int pale = kind == 1 ? 16730682 : (kind == 2 ? GOLD : main);
         float washed = 1.0F - age;
         // spread eases out as 1 - (1 - age)²; age 0.5 gives 0.75.
         double spread = 1.0 - (double)(washed * washed);
         int seg = low ? 18 : 36;
         rim(quads, camera, c, axA, axB, tube * (1.0 + 0.85 * spread), 2.4 * (double)washed + 0.3, pale, 0.95F * washed, seg, 0.0, 0.0);
         rim(quads, camera, c, axA, axB, tube * (1.0 + 0.85 * spread), 0.8 * (double)washed + 0.12, hot, washed, seg, 0.0, 0.0);
         if (kind != 1) {
            rim(quads, camera, c, axA, axB, tube * (1.0 + 2.2 * spread), 1.3 * (double)washed + 0.2, pale, 0.5F * washed, seg, 0.0, 0.0);
            int flashes = low ? 8 : (kind == 2 ? 24 : 16);

            for(int s = 0; s < flashes; ++s) {
               double ang = Math.PI * 2 * (double)s / (double)flashes + (double)index * 0.37;
               Vec3 out = axA.scale(Math.cos(ang)).add(axB.scale(Math.sin(ang)));
               Vec3 air = c.add(out.scale(tube * (1.1 + 0.85 * spread)));
               Vec3 tip = c.add(out.scale(tube * (1.5 + (2.0 + (double)(s % 3) * 0.6) * spread)));
               Vec3 p = side(out, air, camera);
               if (p != null) {
                  AnomalySky.soft(quads, camera, air, tip, p.scale(0.6 * (double)washed + 0.1), p.scale(0.05), hot, 0.85F * washed, 0.0F);
               }
            }

            if (index + 1 < track.size()) {
               Vec3 next = track.rings()[index + 1];
               // The lead reaches the next ring at age ≈ 0.417 (1/2.4), and mid trails it by 0.16
               // of the span. The streak disappears once reach is 1.
               double reach = Math.min(1.0, (double)age * 2.4);
               Vec3 mid = c.lerp(next, Math.max(0.0, reach - 0.16));
               Vec3 lead = c.lerp(next, reach);
               Vec3 p = side(next.subtract(c), lead, camera);
               if (p != null && reach < 1.0) {
                  double wdt = Math.max(1.1, lead.distanceTo(camera) * 0.004);
                  AnomalySky.soft(quads, camera, mid, lead, p.scale(wdt * 0.3), p.scale(wdt), hot, 0.0F, 0.95F * washed);
               }
            }

            if (!low) {
               Minecraft client = Minecraft.getInstance();
               // The local player's vehicle speed sets how fast the motes rush ahead, with 3.0
               // used when there is none; rush is never below 70.
               double relative = client.player != null && client.player.getVehicle() != null ? client.player.getVehicle().getDeltaMovement().length() : 3.0;
               double rush = Math.max(70.0, relative * (double)(kind == 2 ? 56 : 28));
               // Mote count scales with the particle setting but never drops below 8.
               int motes = Math.max(8, Math.round((float)(kind == 2 ? 44 : 26) * Quality.particles()));

               for(int m = 0; m < motes; ++m) {
                  // Stepping by the golden angle (≈ 2.4 rad) spreads the motes evenly round the
                  // ring.
                  double ang = (double)m * 2.399963 + (double)index;
                  // hash depends only on mote and ring index, so each mote keeps the same random
                  // offsets every frame.
                  double a = hash(m * 3 + index * 11);
                  double b = hash(m * 3 + 1 + index * 11);
                  double gate = hash(m * 3 + 2 + index * 11);
                  Vec3 out = axA.scale(Math.cos(ang)).add(axB.scale(Math.sin(ang)));
                  Vec3 drift = out.scale(5.0 + 26.0 * a).add(tangent.scale(rush * (1.05 + 0.9 * b)));
                  Vec3 tip = c.add(out.scale(tube)).add(drift.scale(spread));
                  Vec3 invis = drift.normalize();
                  // The streak behind each mote shortens as the flash fades, leaving at least 0.6.
                  Vec3 air = tip.subtract(invis.scale((3.0 + 8.0 * gate) * (double)washed + 0.6));
                  Vec3 p = side(invis, tip, camera);
                  if (p != null) {
                     float px = AnomalySky.near(tip.distanceTo(camera), 2.0, 8.0);
                     AnomalySky.soft(quads, camera, air, tip, p.scale(0.08), p.scale(0.34), m % 3 == 0 ? 16777215 : hot, 0.0F, 0.95F * washed * px);
                  }
               }
            }

            double sky = Math.max(4.0, c.distanceTo(camera));
            Vec3 out = c.subtract(camera).scale(1.0 / sky);
            Vec3[] basis = SkyMesh.basis(out);
            // Glow size is the ring's angular size clamped to 0.02–0.22; tube 10 at distance 200
            // gives 0.08.
            double size = Mth.clamp(tube * 1.6 / sky, 0.02, 0.22);
            float light = washed * washed * AnomalySky.near(sky, 6.0, 40.0) * (kind == 2 ? 0.7F : 0.5F);
            quads.annulus(out, basis[0], basis[1], 0.0, size * (0.7 + 0.8 * (double)age), SkyMesh.argb(hot, light), SkyMesh.argb(pale, 0.0F), low ? 12 : 24);
            if (kind == 2) {
               for(int p = 1; p <= 3; ++p) {
                  // Ring p, sitting 70 * p ahead, swells and fades as sin(π x), where x = (age -
                  // 0.1p)/0.5; ring 1 shows from age 0.1 to 0.6.
                  float brake = (float)Math.sin(Math.PI * (double)Mth.clamp((age - 0.1F * (float)p) / 0.5F, 0.0F, 1.0F));
                  if (brake > 0.01F) {
                     Vec3 take = c.add(tangent.scale(70.0 * (double)p));
                     rim(quads, camera, take, axA, axB, tube * (1.2 + 0.5 * (double)p), 2.0, GOLD, 0.8F * brake, seg, 0.0, 0.0);
                     rim(quads, camera, take, axA, axB, tube * (1.2 + 0.5 * (double)p), 0.6, 16777215, brake, seg, 0.0, 0.0);
                  }
               }
            }
         }
      }
   }

   /**
    * Gives each player piloting a ShipEntity, as its first passenger, streamers behind the ship.
    * The local player in a running race gets three streamers. Anyone else gets a banner and ribbon
    * only if those are set. Ships farther than 360 (√129600) from the camera are skipped.
    */
   private static void pennants(SkyMesh quads, Vec3 camera, double t, int race, int accent) {
      Minecraft client = Minecraft.getInstance();
      if (client.level != null) {
         // The partial tick interpolates position and view between ticks, so pennants follow the
         // ship smoothly.
         float partial = client.getDeltaTracker().getGameTimeDeltaPartialTick(false);
         int seg = Quality.low() ? 5 : 10;

         for(AbstractClientPlayer player : client.level.players()) {
            if (player.getVehicle() instanceof ShipEntity ship && ship.getFirstPassenger() == player) {
               boolean free = player == client.player && RaceClient.running();
               int ribbon = ship.ribbon();
               int sigil = ship.banner();
               if (free || ribbon != 0 || sigil != 0) {
                  Vec3 wing = ship.getPosition(partial).add(0.0, (double)ship.getBbHeight() * 0.5, 0.0);
                  if (!(wing.distanceToSqr(camera) > 129600.0)) {
                     Vec3 front = ship.getViewVector(partial);
                     // side is horizontal and across the heading, falling back to the x axis when
                     // the ship points straight up or down; base is perpendicular to both.
                     Vec3 up = front.cross(new Vec3(0.0, 1.0, 0.0));
                     Vec3 side = up.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : up.normalize();
                     Vec3 base = side.cross(front).normalize();
                     Vec3 tail = front.scale(-1.0);
                     Vec3 pin = wing.add(tail.scale(ship.getBbWidth() * 0.55));
                     double speed = ship.getDeltaMovement().length();
                     // Ribbon value 2 uses GOLD; any other ribbon uses the race colour.
                     int lit = ribbon == 2 ? GOLD : race;
                     if (free) {
                        // Race streamers lengthen with speed, as 10 + 6 * speed, capped at 34.
                        double len = Math.min(34.0, 10.0 + speed * 6.0);
                        double spread = (double)ship.getBbWidth() * 0.5;
                        streamer(quads, camera, pin.add(side.scale(spread)), tail, base, len, 0.26, 0.05, accent, 0.75F, t, 0.35, seg);
                        streamer(quads, camera, pin.add(side.scale(-spread)), tail, base, len, 0.26, 0.05, accent, 0.75F, t + 9.0, 0.35, seg);
                        streamer(quads, camera, pin, tail, base, len * 0.8, 0.5, 0.08, lit, 0.6F, t + 4.0, 0.6, seg);
                     } else {
                        // Banner and ribbon length is 5 plus speed, topping out at 9.
                        double len = 5.0 + Math.min(4.0, speed);
                        if (sigil > 0) {
                           int fabric = Gifts.colour(sigil);
                           Vec3 root = pin.add(base.scale(-ship.getBbHeight() * 0.2));
                           Vec3 fall = tail.scale(0.8).add(base.scale(-0.6)).normalize();
                           streamer(quads, camera, root, fall, side, len * 1.4, 0.75, 0.3, fabric, 0.85F, t + 13.0, 1.5, seg);
                           streamer(quads, camera, root, fall, side, len * 1.4, 0.2, 0.06, 16777215, 0.75F, t + 13.0, 1.5, seg);
                        }

                        if (ribbon != 0) {
                           Vec3 root = pin.add(base.scale((double)ship.getBbHeight() * 0.6));
                           Vec3 fall = tail.scale(0.72).add(base.scale(0.7)).normalize();
                           streamer(quads, camera, root, fall, side, len, 0.42, 0.14, lit, 0.9F, t, 1.3, seg);
                           streamer(quads, camera, root.add(side.scale(0.25)), fall, side, len * 0.85, 0.16, 0.05, 16777215, 0.8F, t, 1.3, seg);
                        }
                     }
                  }
               }
            }
         }

      }
   }

   /**
    * Builds a ribbon as a chain of segments from tip along air for len. A sideways sine wave
    * travels with time, and its amplitude grows toward the free end. Width moves from widthA to
    * widthB but is capped at 0.035 times the distance to the camera. Alpha falls linearly to zero
    * at the end and is also scaled by AnomalySky.near.
    */
   private static void streamer(SkyMesh quads, Vec3 camera, Vec3 tip, Vec3 air, Vec3 side, double len, double widthA, double widthB, int color, float alpha, double time, double waver, int segments) {
      Vec3 last = tip;

      for(int step = 1; step <= segments; ++step) {
         double ta = (double)(step - 1) / (double)segments;
         double tb = (double)step / (double)segments;
         Vec3 point = tip.add(air.scale(len * tb)).add(side.scale(Math.sin(time * 0.5 - tb * 6.0) * waver * tb));
         Vec3 p = side(point.subtract(last), last, camera);
         if (p != null) {
            double ka = last.distanceTo(camera);
            double kb = point.distanceTo(camera);
            float k0 = AnomalySky.near(ka, 2.5, 4.0);
            float k1 = AnomalySky.near(kb, 2.5, 4.0);
            // Skips segments whose ends both get a zero near factor.
            if (k0 > 0.0F || k1 > 0.0F) {
               AnomalySky.soft(quads, camera, last, point, p.scale(Math.min(Mth.lerp(ta, widthA, widthB), ka * 0.035)), p.scale(Math.min(Mth.lerp(tb, widthA, widthB), kb * 0.035)), color, alpha * (float)(1.0 - ta) * k0, alpha * (float)(1.0 - tb) * k1);
            }
         }

         // Advanced even for skipped segments, so the chain stays continuous.
         last = point;
      }

   }

   // Unit vector across a segment as seen from the camera, or null when the segment points at the camera.
   private static Vec3 side(Vec3 direction, Vec3 point, Vec3 camera) {
      Vec3 cross = direction.cross(point.subtract(camera));
      // The 1.0E-9 threshold on squared length catches segments almost in line with the view.
      return cross.lengthSqr() < 1.0E-9 ? null : cross.normalize();
   }

   /**
    * Returns the fractional part of a large scaled sine, a repeatable value in [0, 1) for each
    * seed.
    */
   private static double hash(int seed) {
      double value = Math.sin((double)seed * 12.9898 + 4.1) * 43758.5453;
      return value - Math.floor(value);
   }

   /**
    * Draws a circle of radius around c in the axA/axB plane as seg straight strips. Alpha at or
    * below 0.004 draws nothing. Width never drops below 0.0016 of the distance. The segment count
    * is raised toward radius * 1.7 (up to 72), then capped by the ring's apparent size (at least
    * 10). For example, radius 12, distance 600 and segments 28 give tight 10, so seg is 10; at
    * distance 20, tight is 156 and seg is 28.
    */
   private static void rim(SkyMesh quads, Vec3 camera, Vec3 c, Vec3 axA, Vec3 axB, double radius, double width, int color, float alpha, int segments, double wobble, double time) {
      if (!(alpha <= 0.004F)) {
         double distance = c.distanceTo(camera);
         double w = Math.max(width, distance * 0.0016);
         int tight = Math.max(10, (int)(radius / Math.max(1.0, distance) * 260.0));
         int seg = Math.min(Math.max(segments, Math.min(72, (int)(radius * 1.7))), tight);
         Vec3 last = null;
         Vec3 out = null;

         // s runs up to seg inclusive, so the last strip closes the loop at 2π.
         for(int s = 0; s <= seg; ++s) {
            double ang = Math.PI * 2 * (double)s / (double)seg;
            // A nonzero wobble adds five lobes that rotate with time.
            double fit = wobble > 0.0 ? radius + Math.sin(time + ang * 5.0) * wobble : radius;
            Vec3 d = axA.scale(Math.cos(ang)).add(axB.scale(Math.sin(ang)));
            Vec3 p = c.add(d.scale(fit));
            if (last != null) {
               float k = AnomalySky.near(p.distanceTo(camera), 2.0, 10.0);
               if (k > 0.0F) {
                  // The strip ends are widened along the radial directions out and d, so the band
                  // lies in the ring's plane.
                  AnomalySky.soft(quads, camera, last, p, out.scale(w), d.scale(w), color, alpha * k, alpha * k);
               }
            }

            last = p;
            out = d;
         }
      }
   }
}
