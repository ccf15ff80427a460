package me.welbevik.unbound.client.star;

import me.welbevik.unbound.client.gui.ConsoleArt;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.hud.HudLayout;
import me.welbevik.unbound.gear.GearCatalog;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Weapons;
import me.welbevik.unbound.gear.WowCompass;
import me.welbevik.unbound.item.ArtifactItem;
import me.welbevik.unbound.item.GearArmorItem;
import me.welbevik.unbound.item.GearWeaponItem;
import me.welbevik.unbound.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** HUD das estrelas:
 *  - pulso do Pulsar: anel de ritmo que fecha no centro, com palavra de acerto/erro abaixo;
 *  - barra de direção da bússola buscadora, com a marca do alvo; a agulha treme quando há
 *    armadura magnética por perto. */
public final class StarHud {
   private static @Nullable Vec3 target; // null antes do primeiro aviso
   private static long until;
   private static String name = "";

   /** Tipo do aviso recebido do servidor. */
   private static int kind;
   private static long beatShown = -100;
   private static boolean beatHit;
   private static int streak;

   private StarHud() {
   }

   static void bearing(Vec3 dest, long expire, String seek, int pullKind) {
      target = dest;
      until = expire;
      name = seek;
      kind = pullKind;
   }

   static void pulse(long time, boolean hit, int streakNow) {
      beatShown = time;
      beatHit = hit;
      streak = streakNow;
   }

   public static void draw(GuiGraphicsExtractor graphics) {
      Minecraft minecraft = Minecraft.getInstance();
      LocalPlayer player = minecraft.player;
      ClientLevel level = minecraft.level;
      // Nothing is drawn while the HUD is hidden or a screen is open.
      if (player == null || level == null || minecraft.gui.hud.isHidden() || minecraft.gui.screen() != null) return;

      // O pulso aparece enquanto uma arma de pulso está na mão principal; a barra, enquanto há bússola buscadora
      ItemStack hand = player.getMainHandItem();
      boolean pulsing = hand.getItem() instanceof GearWeaponItem weapon && weapon.spec().ability().kind().equals("pulse");
      ItemStack compass = compass(player);
      if (!pulsing && compass == null) return;
      float tick = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
      Ui.View view = Ui.begin(graphics, 0, 0);
      if (pulsing) beat(graphics, view, (GearWeaponItem) hand.getItem(), hand, tick);
      if (compass != null) bearing(graphics, view, player, compass, level, tick);
      Ui.end(graphics);
   }

   /** Anel do pulso: fecha até o centro a cada período (period/window dos params); o anel interno
    *  fica branco dentro da janela. */
   private static void beat(GuiGraphicsExtractor graphics, Ui.View view, GearWeaponItem weapon, ItemStack stack, float tick) {
      Params params = Weapons.level(weapon.spec(), stack).params();
      // The period is at least 4 ticks and the window is never negative.
      int period = Math.max(4, params.whole("period", 16));
      int window = Math.max(0, params.whole("window", 2));
      // The game time plus partial tick, taken modulo the period. With period 16 and game time 20,
      // f = 4 / 16 = 0.25.
      ClientLevel level = Minecraft.getInstance().level;
      long now = level == null ? 0L : level.getGameTime();
      float f = (now % period + tick) / period; // 0 = o instante da nota
      float cx = view.width() / 2F;
      float cy = view.height() / 2F;
      // Hit when within window ticks of the beat on either side. With period 16 and window 2, that
      // is f * period in [0, 2] or [14, 16).
      boolean hit = f * period <= window || f * period >= period - window;
      int color = params.color("color", 0x9FD8FF) | 0xFF000000;
      float grow = 1 - f; // o anel externo que fecha no alvo
      // The outer ring's radius goes from 32 just after the beat down to 8 at the next one, where
      // it meets the inner ring.
      ConsoleArt.ring(graphics, cx, cy, 8F + 24F * grow, Ui.alpha(color, 0.25F + 0.55F * (1 - grow)));
      ConsoleArt.ring(graphics, cx, cy, 8F, hit ? 0xFFFFFFFF : Ui.alpha(color, 0.55F));
      if (hit) ConsoleArt.disc(graphics, cx, cy, 13, Ui.alpha(color, 0.12F));
      // With no level, t = 99 keeps the text hidden. The word shows for 0.8 s, rising 8 px and
      // fading out.
      float t = level == null ? 99F : (level.getGameTime() - beatShown) / 20F; // segundos desde o último aviso
      if (t < 0.8F)
         Ui.textCentered(graphics, beatHit
                   ? Component.translatable("hud.unbound.pulsar.beat", Math.max(1, streak))
                   : Component.translatable("hud.unbound.pulsar.miss"),
               Math.round(cx), Math.round(cy + 28 - t * 8), Ui.alpha(beatHit ? 0xFFFFFFFF : 0xFFFF8A6A, 1 - t / 0.8F), 1);
   }

   private static @Nullable ItemStack compass(LocalPlayer player) {
      // Search order is main hand, offhand, then worn artifacts. The first seeker found wins.
      for (ItemStack stack : new ItemStack[] {player.getMainHandItem(), player.getOffhandItem()})
         if (seeker(stack)) return stack;
      for (ItemStack stack : Services.ARTIFACTS.worn(player))
         if (seeker(stack)) return stack;
      return null;
   }

   private static boolean seeker(ItemStack stack) {
      if (!(stack.getItem() instanceof ArtifactItem worn)) return false;
      // An artifact counts as a seeker if any of its perks has kind "seek".
      for (GearCatalog.Perk perk : worn.spec().perks()) if (perk.kind().equals("seek")) return true;
      return false;
   }

   private static void bearing(GuiGraphicsExtractor graphics, Ui.View view, LocalPlayer player, ItemStack stack, ClientLevel level, float tick) {
      LodestoneTracker tracker = stack.get(DataComponents.LODESTONE_TRACKER);
      long expire = WowCompass.until(stack);
      // Só enquanto a busca não expirou
      if (tracker == null || tracker.target().isEmpty() || expire <= level.getGameTime()) return;
      GlobalPos pos = tracker.target().get();
      // The bar is hidden when the target is in another dimension.
      if (!pos.dimension().equals(level.dimension())) return;

      // Alvo exato do servidor se estiver a menos de 2 blocos do rastreado; senão o centro do bloco
      Vec3 goal = target != null && target.distanceToSqr(Vec3.atCenterOf(pos.pos())) < 4
            ? target : Vec3.atCenterOf(pos.pos());
      Vec3 delta = goal.subtract(player.getEyePosition(tick));
      // atan2(-dx, dz) é o yaw de mundo até o alvo; menos o yaw do olhar dá o ângulo relativo
      float bearing = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
      // Wrapped into [-180, 180) so that the ±90° checks below work.
      float angle = Mth.wrapDegrees(bearing - player.getViewYRot(tick));
      boolean jammed = jammed(player);
      if (jammed) // interferência: a agulha oscila de forma irregular
         angle += Mth.sin(level.getGameTime() * 0.7F) * 60F + Mth.sin(level.getGameTime() * 1.9F) * 25F;

      float centerX = view.width() / 2F;
      // The bar maps ±90° onto ±halfWidth, capped at 230 px or 30% of the screen width.
      float halfWidth = Math.min(230F, view.width() * 0.3F);

      MutableComponent line = jammed ? Component.translatable("hud.unbound.wow_compass.jammed")
            : Component.translatable("hud.unbound.wow_compass.bearing",
                  name.isEmpty() ? Component.translatable("hud.unbound.wow_compass.unknown") : Component.translatable(name));

      // Texto em escala 2 se couber na largura da barra, senão 1
      int lines = Ui.width(line, 2) <= 2 * halfWidth ? 2 : 1;
      int boxWidth = Math.round(2 * halfWidth) + 44;
      int boxHeight = 30 + 9 * lines;
      HudLayout.Slot box = HudLayout.claim(HudLayout.Zone.TOP, "wow compass", 5, Math.round(centerX), Math.round(34F) - 14, boxWidth, boxHeight);
      // The box is skipped when the TOP zone has no room for it.
      if (box == null) return;
      float y = box.y() + 14;
      int ink = Ui.GOLD;   // dourado da barra
      int spark = 0xFFF06A50; // marcador do alvo
      float gutter = 0.75F + 0.25F * Mth.sin((level.getGameTime() + (double) tick) * 0.25F); // pulsação

      // Fundo e cantoneiras
      int left = Math.round(centerX - halfWidth - 18);
      int right = Math.round(centerX + halfWidth + 18);
      int boxTop = Math.round(y - 12);
      int boxBottom = Math.round(y + 12 + 9 * lines);
      graphics.fill(left, boxTop, right, boxBottom, Ui.alpha(0xFF0C0A12, 0.55F));
      for (int side = 0; side < 2; side++) { // cantoneiras
         int x0 = side == 0 ? left : right - 8;
         int x1 = side == 0 ? left : right - 1;
         graphics.fill(x0, boxTop, x0 + 8, boxTop + 1, Ui.alpha(ink, 0.8F));
         graphics.fill(x0, boxBottom - 1, x0 + 8, boxBottom, Ui.alpha(ink, 0.8F));
         graphics.fill(x1, boxTop, x1 + 1, boxTop + 6, Ui.alpha(ink, 0.8F));
         graphics.fill(x1, boxBottom - 6, x1 + 1, boxBottom, Ui.alpha(ink, 0.8F));
      }
      Ui.line(graphics, centerX - halfWidth, y, centerX + halfWidth, y, 2.5F, Ui.alpha(ink, 0.7F));

      // Régua: marcas de -90° a +90°, maiores a cada 45°
      for (int step = -8; step <= 8; step++) {
         float x = centerX + halfWidth * step / 8;
         // Each of the 16 steps is 11.25°. Multiples of 4 mark 45° and multiples of 2 mark 22.5°.
         float length = step == 0 ? 0 : step % 4 == 0 ? 8 : step % 2 == 0 ? 5 : 3;
         if (length <= 0) continue; // o centro fica com o pino
         Ui.line(graphics, x, y - length, x, y, 1.5F, Ui.alpha(ink, step % 4 == 0 ? 0.75F : 0.45F));
      }

      // Pino central: a direção do olhar
      for (int row = 0; row < 5; row++)
         graphics.fill(Math.round(centerX - 5 + row), Math.round(y - 11 + row),
               Math.round(centerX + 5 - row), Math.round(y - 10 + row), Ui.alpha(ink, 0.95F));

      // With angle 45 and halfWidth 200, the marker sits 100 px right of the center.
      float dialX = centerX + halfWidth * Mth.clamp(angle / 90F, -1, 1);
      boolean off = Math.abs(angle) > 90; // alvo fora de ±90°: setas na borda
      if (off) {
         float edge = Math.signum(angle);
         for (int p = 0; p < 2; p++) {
            // Two arrows 8 px apart, placed just beyond the bar's end on the target's side.
            float px = centerX + edge * (halfWidth + 8 + 8 * p);
            int color = Ui.alpha(spark, (p == 0 ? 1 : 0.6F) * gutter);
            Ui.line(graphics, px - 8 * edge, y - 8, px, y, 3, color);
            Ui.line(graphics, px - 8 * edge, y + 8, px, y, 3, color);
         }
      } else {
         Ui.centered(graphics, "observatory/glow", dialX, y, Math.round(40 + 10 * gutter), Ui.alpha(spark, 0.55F * gutter));
         Ui.line(graphics, dialX, y - 10, dialX, y + 10, 2, Ui.alpha(spark, 0.9F));
         ConsoleArt.disc(graphics, dialX, y, 6.5F, spark);
         ConsoleArt.ring(graphics, dialX, y, 11, Ui.alpha(spark, 0.7F));
      }
      Ui.textCentered(graphics, line, Math.round(centerX), Math.round(y + 10), jammed ? spark : Ui.alpha(ink, 0.95F), lines);
   }

   /** Algum jogador a até 8 blocos (inclusive o próprio) com armadura magnética. */
   public static boolean jammed(Player player) {
      for (Player near : player.level().players())
         if (near.distanceToSqr(player) <= 64 && magnetic(near))
            return true;
      return false;
   }

   private static boolean magnetic(Player player) {
      int tiered = 0;
      for (EquipmentSlot slot : new EquipmentSlot[] {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
      }) {
         if (player.getItemBySlot(slot).getItem() instanceof GearArmorItem armor)
            for (GearCatalog.Tier tier : armor.set().tiers())
               for (GearCatalog.Perk perk : tier.perks())
                  if (perk.kind().equals("magnetic")) tiered++;
      }
      // Counts every magnetic perk in any tier of each worn piece's set, so a single piece can
      // reach two.
      return tiered >= 2; // dois perks magnéticos bastam
   }
}
