/*
 * Runs the client side of lift cabins each tick, called from ComfortClient.tick. For each cabin in
 * the render list it tests whether the local player rides it, shifts riders and nearby players by
 * the cabin's per-tick step, plays motion effects, and fires change effects when the cabin's state
 * differs from last tick. New jump or sneak presses near the boarded cabin become requests to the
 * server. Static fields hold this between ticks: SEEN by entity id, inside and away for the
 * remembered cabin, asked for the cooldown, and the held flags for press edges.
 */
package me.welbevik.unbound.client.comfort;

public final class LiftClient {
    private LiftClient() {}

    /**
     * Key states from the previous tick, so a held key acts only on the tick it goes down.
     */
    private static boolean jumpHeld, sneakHeld;
    /**
     * Set to 12 when a request is sent and counted down once per tick.
     */
    private static int asked; // cooldown against request spam
    /**
     * -1 means no cabin is remembered.
     */
    private static int inside = -1, away; // the cabin we are treating as ours, and how long we have been gone
    private static final java.util.Map<Integer, double[]> SEEN = new java.util.HashMap<>(); // cabin id -> {last velocity, last state}

    public static void tick(net.minecraft.client.Minecraft mc) {
        net.minecraft.client.player.LocalPlayer player = mc.player;
        net.minecraft.client.multiplayer.ClientLevel level = mc.level;
        // Clearing while paused or out of a world means state changes that happened meanwhile are
        // not replayed as effects.
        if (player == null || level == null || mc.isPaused()) { SEEN.clear(); return; }
        boolean jump = mc.options.keyJump.isDown();
        boolean sneak = mc.options.keyShift.isDown();
        int boarded = -1;
        if (asked > 0) asked--;
        // Only entities in the render list are checked, so cabins outside render range are
        // ignored.
        for (net.minecraft.world.entity.Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof me.welbevik.unbound.machine.lift.LiftCabin cabin)) continue;
            double floor = cabin.getY() + 0.125;
            // standing on the cabin floor and not rising
            boolean riding = within(cabin, player) && Math.abs(player.getY() - floor) < 0.3
                    && player.getDeltaMovement().y <= 0.05;
            double velocity = cabin.velocity();
            // The value returned by advance() is used as this tick's vertical offset; zero means
            // the cabin is not moving.
            double rate = cabin.advance();
            if (rate != 0) {
                if (riding) {
                    player.setPos(player.getX(), player.getY() + rate, player.getZ());
                    // Resetting fall distance keeps the distance the cabin carried the player from
                    // counting as a fall.
                    player.resetFallDistance();
                }
                // carry other players standing on the cabin along with it
                for (net.minecraft.client.player.AbstractClientPlayer other : level.players()) {
                    if (other == player) continue;
                    // Other players within 1.5 blocks horizontally and 1.6 vertically of the new
                    // floor are snapped onto it. Passengers are skipped because their mount
                    // positions them.
                    if (Math.abs(other.getX() - cabin.getX()) > 1.5 || Math.abs(other.getZ() - cabin.getZ()) > 1.5) continue;
                    if (Math.abs(other.getY() - (floor + rate)) < 1.6 && !other.isPassenger())
                        other.setPos(other.getX(), floor + rate, other.getZ());
                }
                effects(level, cabin, rate);
            }
            // react to state changes since the last tick
            double[] seen = SEEN.computeIfAbsent(cabin.getId(), ignored -> new double[]{0, cabin.state()});
            if (seen[1] != cabin.state()) {
                changed(level, cabin, (int) seen[1], riding);
                seen[1] = cabin.state();
            }
            seen[0] = velocity;
            if (riding) boarded = cabin.getId();
            // Keys are also accepted near the remembered cabin when not strictly riding. A jump
            // lifts vertical motion above 0.05, which clears riding, but the player stays within
            // reach of the cabin they were just on.
            if (riding || (cabin.getId() == inside && within(cabin, player) && Math.abs(player.getY() - floor) < 1.6))
                keys(cabin, jump && !jumpHeld, sneak && !sneakHeld);
        }
        // The hint shows only on the tick the player boards a cabin other than the remembered one.
        if (boarded >= 0 && boarded != inside)
            me.welbevik.unbound.notice.Notice.showHeld(me.welbevik.unbound.notice.Notice.Kind.HINT,
                    net.minecraft.network.chat.Component.translatable("lift.unbound.keys",
                            net.minecraft.network.chat.Component.keybind("key.jump"),
                            net.minecraft.network.chat.Component.keybind("key.sneak")));
        // keep the last boarded cabin until we have been off every cabin for more than 12 ticks
        if (boarded >= 0) { inside = boarded; away = 0; }
        else if (++away > 12) inside = -1;
        jumpHeld = jump;
        sneakHeld = sneak;
        // Caps the map by clearing it entirely past 64 entries; the cabins still present are
        // re-seeded on the next tick.
        if (SEEN.size() > 64) SEEN.clear();
    }

    private static boolean within(me.welbevik.unbound.machine.lift.LiftCabin cabin, net.minecraft.world.entity.Entity entity) {
        // horizontal reach around the cabin
        return Math.abs(entity.getX() - cabin.getX()) <= 1.8 && Math.abs(entity.getZ() - cabin.getZ()) <= 1.8;
    }

    private static void keys(me.welbevik.unbound.machine.lift.LiftCabin cabin, boolean jump, boolean sneak) {
        if (asked > 0 || (!jump && !sneak)) return;
        int state = cabin.state();
        int action;
        // Sneak in state 3 is checked first. In states 0 or 2, jump sends -3 and a sneak alone
        // sends -4. Any other state sends nothing and starts no cooldown.
        if (state == 3 && sneak) {
            action = -1; // bring it down
        } else if (state == 0 || state == 2) {
            action = jump ? -3 : -4;
        } else return;
        // A 12-tick cooldown blocks repeated requests while the server responds.
        asked = 12;
        me.welbevik.unbound.platform.Services.NETWORK.sendToServer(
                new me.welbevik.unbound.network.RosterActionPayload(0, cabin.home(), action));
    }

    private static void effects(net.minecraft.client.multiplayer.ClientLevel level, me.welbevik.unbound.machine.lift.LiftCabin cabin, double rate) {
        net.minecraft.util.RandomSource random = level.getRandom();
        // sparks at the back of the cabin
        net.minecraft.core.Direction away = cabin.facing().getOpposite();
        // The point 1.45 blocks behind the cabin, opposite its facing, is shared by the sparks and
        // the chain sound.
        double backX = cabin.getX() + away.getStepX() * 1.45, backZ = cabin.getZ() + away.getStepZ() * 1.45;
        double speed = Math.abs(rate);
        // Spark chance scales with speed, and the quality check also has to pass. Example: a step
        // of 0.2 blocks per tick gives a 0.44 chance.
        if (random.nextFloat() < speed * 2.2f && me.welbevik.unbound.client.Quality.particle(random))
            level.addParticle(new me.welbevik.unbound.creature.boss.BossParticle(me.welbevik.unbound.creature.boss.BossParticle.Kind.SPARK,
                            cabin.state() == 4 ? 0xFF7A48 : 0xFFD080, 0.45f),
                    backX + random.nextGaussian() * 0.12, cabin.getY() + 0.5 + random.nextDouble() * 0.6,
                    backZ + random.nextGaussian() * 0.12, random.nextGaussian() * 0.03,
                    -Math.signum(rate) * 0.08, random.nextGaussian() * 0.03);
        // wind streaks along the cabin's sides when it moves fast near the player
        net.minecraft.client.Minecraft local = net.minecraft.client.Minecraft.getInstance();
        // Streaks need a speed above 0.12 and the player within the quality-scaled 24 blocks.
        if (speed > 0.12 && local.player != null && local.player.distanceToSqr(cabin) < me.welbevik.unbound.client.Quality.far(24) * me.welbevik.unbound.client.Quality.far(24)) {
            int streaks = me.welbevik.unbound.client.Quality.particles(speed > 0.3 ? 3 : 2);
            for (int index = 0; index < streaks; index++) {
                boolean side = random.nextBoolean();
                // Each streak sits on one of the two ±1.58 side planes, on the x or z axis, and is
                // spread ±1.5 along it. It appears above the cabin when rising and below it when
                // falling.
                double edge = side ? 1.58 : -1.58;
                double across = (random.nextDouble() * 2 - 1) * 1.5;
                boolean vertical = random.nextBoolean();
                level.addParticle(new me.welbevik.unbound.creature.boss.BossParticle(me.welbevik.unbound.creature.boss.BossParticle.Kind.MOTE,
                                cabin.state() == 4 ? 0xFF9A5C : 0xBFE6FF, 0.3f),
                        cabin.getX() + (vertical ? edge : across), cabin.getY() + (rate > 0 ? 2.6 : -0.4) + random.nextDouble() * 0.6,
                        cabin.getZ() + (vertical ? across : edge), 0, 0, 0);
            }
        }
        // chain sound, more often the faster the cabin moves
        if ((level.getGameTime() + cabin.getId()) % (speed > 0.3 ? 3 : speed > 0.15 ? 5 : 8) == 0)
            level.playLocalSound(backX, cabin.getY() + 1, backZ,
                    me.welbevik.unbound.registry.ModSounds.layer(net.minecraft.sounds.SoundEvents.CHAIN_STEP),
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.25f, 0.7f + (float) speed * 1.6f, false);
    }

    /**
     * Receives the previous state, and whether the local player was riding this cabin this tick.
     */
    private static void changed(net.minecraft.client.multiplayer.ClientLevel level, me.welbevik.unbound.machine.lift.LiftCabin cabin, int before, boolean yours) {
        // entering state 3 from state 1 or 4: a spark spray at the back, and a jolt for the rider
        if (cabin.state() == 3
                && (before == 1
                    || before == 4)) {
            net.minecraft.util.RandomSource random = level.getRandom();
            net.minecraft.core.Direction away = cabin.facing().getOpposite();
            for (int index = 0; index < me.welbevik.unbound.client.Quality.particles(14); index++) {
                level.addParticle(new me.welbevik.unbound.creature.boss.BossParticle(
                                me.welbevik.unbound.creature.boss.BossParticle.Kind.SPARK, 0xFFB648, 0.6f),
                        cabin.getX() + away.getStepX() * 1.45 + random.nextGaussian() * 0.2,
                        cabin.getY() + 0.8, cabin.getZ() + away.getStepZ() * 1.45 + random.nextGaussian() * 0.2,
                        random.nextGaussian() * 0.08, random.nextDouble() * 0.12, random.nextGaussian() * 0.08);
            }
            // Only the rider feels the jolt.
            if (yours) ComfortClient.jolt(0.5f);
        }
    }
}
