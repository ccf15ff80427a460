package me.welbevik.unbound.client.star;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.ability.PalmAbility;
import me.welbevik.unbound.network.StarGearCuePayload;
import me.welbevik.unbound.util.Rgb;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Efeito cliente das estrelas da Palma: o servidor anuncia só o início (mais a duração e a trajetória).
 *  A posição é recalculada a cada quadro por PalmAbility.star e a trilha é desenhada como uma ribbon
 *  das posições passadas. Some sozinho depois da duração + nova. */
final class PalmStarFx {
   /** Estrela ativa anunciada pelo servidor. */
   private record Star(int entity, int count, float radius, long start, int duration, int color,
                       float speed, float height, float nova) {
   }

   private static final List<Star> STARS = new ArrayList<>();
   private static final RandomSource RANDOM = RandomSource.create();

   private PalmStarFx() {
   }

   static boolean cue(StarGearCuePayload cue) {
      if (cue.kind() != 140) return false;
      // Only one star group per entity: a new cue replaces the old one, even if it hasn't
      // finished.
      STARS.removeIf(star -> star.entity() == cue.entity()); // troca pela nova
      // count is clamped to 1..4. b is rounded to the duration in ticks. x, y and z carry speed,
      // height and nova rather than a position.
      STARS.add(new Star(cue.entity(), Mth.clamp(cue.other(), 1, 4), cue.a(), cue.time(),
            Math.round(cue.b()), cue.color(), (float) cue.x(), (float) cue.y(), (float) cue.z()));
      return true;
   }

   static void clear() {
      STARS.clear();
   }

   static boolean active() {
      return !STARS.isEmpty();
   }

   /** Brasas em volta de cada estrela, a cada tick. */
   static void tick(ClientLevel level, long now, Vec3 camera) {
      // Stars are kept 16 ticks past their duration so that the 14-tick nova in submit can finish
      // before removal.
      STARS.removeIf(star -> now - star.start() > star.duration() + 16L);
      double far = Quality.far(64.0);
      for (Star star : STARS) {
         Entity entity = level.getEntity(star.entity());
         long age = now - star.start();
         // Pula entidades ausentes, estrelas já encerradas ou longe da câmera
         if (entity == null || age > star.duration() || entity.position().distanceTo(camera) > far) {
            continue;
         }

         // Sem partículas colado à câmera
         for (int index = 0; index < star.count(); index++) {
            Vec3 head = PalmAbility.star(entity.position(), age, index, star.count(),
                  star.radius(), star.height(), star.speed());
            // Squared comparison against 1.6 blocks.
            if (head.distanceToSqr(camera) < 1.6 * 1.6) continue;
            int trail = Quality.particles(2);
            while (trail-- > 0) {
               level.addParticle(GearFx.particle(RANDOM.nextInt(3) == 0 ? "flicker" : "ember",
                           Rgb.mix(star.color(), 0xFFFFFF, RANDOM.nextFloat() * 0.5F), 0.45F + RANDOM.nextFloat() * 0.3F),
                     head.x + (RANDOM.nextDouble() - 0.5) * 0.3, head.y + (RANDOM.nextDouble() - 0.5) * 0.3,
                     head.z + (RANDOM.nextDouble() - 0.5) * 0.3,
                     0.0, -0.01 - RANDOM.nextDouble() * 0.02, 0.0);
            }
         }
      }
   }

   /** Desenha as estrelas vivas (trilha, brilho e raios de lente) e, depois da duração, a nova. */
   static void submit(Glows glows, ClientLevel level, Vec3 camera, float time, float partial) {
      double far = Quality.far(64.0);
      for (Star star : STARS) {
         Entity entity = level.getEntity(star.entity());
         if (entity == null || entity.position().distanceTo(camera) > far) continue;
         Vec3 origin = entity.getPosition(partial);
         float age = time - star.start();
         // Negative when the cue's start is ahead of the client's clock.
         if (age < 0) continue; // ainda não começou

         if (age > star.duration()) {
            // A nova: anel que cresce e clarão que some
            float t = (age - star.duration()) / 14.0F;
            if (star.nova() > 0 && t < 1) {
               Vec3 center = origin.add(0, star.height(), 0);
               glows.billboard(StarFx.RING, center, 0.6F + star.nova() * t, 0, star.color(), (1 - t) * 0.8F);
               glows.billboard(StarFx.GLOW, center, 1.2F + t, 0, 0xFFFFFF, (1 - t) * 0.4F * near(center, camera, 2.5));
            }
            continue;
         }

         // Entrada em 5 ticks, saída nos últimos 8 ticks
         float env = Mth.clamp(age / 5.0F, 0, 1) * Mth.clamp((star.duration() - age) / 8.0F, 0, 1);
         for (int index = 0; index < star.count(); index++) {
            Vec3 head = PalmAbility.star(origin, age, index, star.count(),
                  star.radius(), star.height(), star.speed());
            float fade = env * near(head, camera, 1.4);
            if (fade <= 0.01F) continue;
            float pulse = 1 + 0.14F * Mth.sin(age * 0.55F + index * 1.7F);

            // Trilha: posições passadas da curva, 0,9 tick entre os nós
            int steps = Quality.layers(3) * 4;
            List<Vec3> points = new ArrayList<>(steps + 1);
            float[] widths = new float[steps + 1];
            float[] alphas = new float[steps + 1];
            for (int i = 0; i <= steps; i++) {
               Vec3 node = PalmAbility.star(origin, Math.max(0, age - i * 0.9F), index,
                     star.count(), star.radius(), star.height(), star.speed());
               float along = i / (float) steps;
               points.add(node);
               widths[i] = 0.34F * (1 - along) + 0.04F; // grossa na cabeça, afilando para trás
               // Alpha falls quadratically: halfway along, a node has a quarter of the head's
               // alpha.
               alphas[i] = fade * 0.75F * (1 - along) * (1 - along) * near(node, camera, 1.4);
            }
            glows.ribbon(StarFx.ARC, points, widths, alphas, star.color(), true, -age * 0.08F);

            if (Quality.glow()) glows.billboard(StarFx.GLOW, head, 1.05F * pulse, 0, star.color(), fade * 0.55F);
            // Núcleo: cor clareada e miolo branco
            glows.billboard(StarFx.GLOW, head, 0.5F * pulse, 0, Rgb.mix(star.color(), 0xFFFFFF, 0.6F), fade * 0.9F);
            glows.billboard(StarFx.GLOW, head, 0.22F, 0, 0xFFFFFF, fade);

            // Raios de lente em cruz, voltados para a câmera
            Vec3 toCamera = camera.subtract(head);
            // Guards the normalization below against a zero vector.
            if (toCamera.lengthSqr() < 0.0001) continue;
            Vec3 front = toCamera.normalize();
            Vec3 side = front.cross(new Vec3(0, 1, 0));
            // When looking straight up or down, the cross product with world up vanishes, so the X
            // axis is used instead.
            side = side.lengthSqr() < 0.0001 ? new Vec3(1, 0, 0) : side.normalize();
            Vec3 upAxis = side.cross(front).normalize();
            ray(glows, head, side, 1.25F * pulse, 0.13F, fade);
            ray(glows, head, upAxis, 1.6F * pulse, 0.13F, fade);
            if (Quality.layers(2) > 1) {
               ray(glows, head, side.add(upAxis).normalize(), 0.7F * pulse, 0.08F, fade * 0.7F);
               ray(glows, head, side.subtract(upAxis).normalize(), 0.7F * pulse, 0.08F, fade * 0.7F);
            }
         }
      }
   }

   /** Um raio de lente: faixa branco-quente afilada que some nas pontas. */
   private static void ray(Glows glows, Vec3 center, Vec3 dir, float len, float width, float a) {
      // Three nodes with zero alpha at both ends, so the ray fades out at its tips.
      glows.ribbon(StarFx.STREAK, List.of(center.subtract(dir.scale(len)), center, center.add(dir.scale(len))),
            new float[] {0.01F, width, 0.01F}, new float[] {0, a, 0}, 0xFFF6DC, true, 0);
   }

   private static float near(Vec3 point, Vec3 camera, double range) {
      // Returns 0 within 0.5 blocks and 1 at range or beyond. With range 1.4 and distance 0.95 it
      // gives 0.5.
      return (float) Mth.clamp((point.distanceTo(camera) - 0.5) / (range - 0.5), 0, 1);
   }
}
