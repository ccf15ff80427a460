package me.welbevik.unbound.block.gate;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.addon.GateHooks;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.moment.Moments;
import me.welbevik.unbound.network.GateTravelPayload;
import me.welbevik.unbound.network.OpenGatesPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.space.TransferTick;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Moves the player through a gate to whichever other gate in the network they choose. */
public final class GateTravel {

    /**
     * Compared against a squared distance, so this allows up to 10 blocks from the core's centre
     * (100 squared).
     */
    private static final double REACH = 10.0;
    /**
     * Progress keys are this prefix plus the destination world's id, as in "visit/" followed by
     * that id.
     */
    public static final String VISIT = "visit/";

    private GateTravel() {}

    /** Open the gates menu listing every other gate in the network, in any dimension, with the toll
     * charged for leaving this world. */
    public static void offer(ServerPlayer player, ServerLevel level, BlockPos core, Direction facing) {
        List<OpenGatesPayload.Entry> targets = new ArrayList<>();
        for (GateNetwork.Entry e : GateNetwork.of(level.getServer()).all()) {
            // The gate in use never lists itself.
            if (e.same(level.dimension(), core)) continue;
            World world = Worlds.of(e.dimension());
            // A dimension with no World is sent with an empty world id.
            targets.add(new OpenGatesPayload.Entry(
                    e.dimension().identifier().toString(), e.pos(), world == null ? "" : world.id()));
        }
        World from = Worlds.of(level.dimension());
        // No toll is shown when this level has no World or the rules make it free.
        ItemStack fee = from == null || GateRules.free(level) ? ItemStack.EMPTY : GateRules.toll(from);
        Services.NETWORK.sendToPlayer(player, new OpenGatesPayload(core, from == null ? "" : from.id(), fee, targets));
    }

    /** {@link GateTravelPayload} — act on the choice. */
    public static void travel(ServerPlayer player, GateTravelPayload payload) {
        ServerLevel level = player.level();

        // The player must still be within reach of an active, loaded core they chose from.
        if (player.distanceToSqr(Vec3.atCenterOf(payload.core())) > REACH * REACH
                || !level.isLoaded(payload.core())
                || !(level.getBlockEntity(payload.core()) instanceof GateBlockEntity gate) || !gate.active()) {
            Notice.send(player, Notice.Kind.DENY, GateCoreBlock.message("too_far"));
            return;
        }

        MinecraftServer server = level.getServer();
        // The dimension text comes from the client, so a malformed id gives null here rather than
        // an exception.
        Identifier id = Identifier.tryParse(payload.dimension());
        if (id == null) {
            Notice.send(player, Notice.Kind.DENY, GateCoreBlock.message("gone"));
            return;
        }
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
        GateNetwork network = GateNetwork.of(server);

        // Only a core the network still remembers is a real gate — the menu can't be talked into
        // carrying the player anywhere else.
        if (!network.has(key, payload.target())) {
            Notice.send(player, Notice.Kind.DENY, GateCoreBlock.message("gone"));
            return;
        }
        ServerLevel to = server.getLevel(key);

        // The destination column might not be loaded yet — ask for it, come back.
        if (to != null && TransferTick.await(player, to, payload.target().getX() + 0.5, payload.target().getZ() + 0.5,
                p -> travel(p, payload))) {
            level.playSound(null, payload.core(), ModSounds.layer(SoundEvents.PORTAL_TRIGGER),
                    SoundSource.BLOCKS, 0.35F, 1.7F);
            return;
        }
        if (to == null || !(to.getBlockEntity(payload.target()) instanceof GateBlockEntity destination)
                || !destination.active()) {
            // Something dropped it since the menu opened. Forget it.
            network.unregister(key, payload.target());
            Notice.send(player, Notice.Kind.DENY, GateCoreBlock.message("gone"));
            return;
        }

        World hence = Worlds.of(level.dimension());
        // The toll is set by the world the player leaves from.
        if (hence != null && !player.getAbilities().instabuild && !GateRules.free(level)) {
            ItemStack unpaid = take(player, List.of(GateRules.toll(hence)));
            if (unpaid != null) {
                Notice.send(player, Notice.Kind.DENY, GateCoreBlock.message("toll",
                        unpaid.getCount(), unpaid.getHoverName()));
                return;
            }
        }

        Direction out = destination.facing();
        BlockPos mouth = GateStructure.centre(payload.target());
        // Lands 2.5 blocks out of the gate's front, at the core's height. For example, a core at
        // x=10 facing east lands at x=13.0.
        Vec3 land = new Vec3(payload.target().getX() + 0.5 + out.getStepX() * 2.5,
                payload.target().getY(), payload.target().getZ() + 0.5 + out.getStepZ() * 2.5);

        level.playSound(null, payload.core(), ModSounds.of("act.gate.go"), SoundSource.BLOCKS, 1.0F, 0.6F);
        // The departure burst takes the colour of the world being left, and the arrival burst
        // takes the colour of the world reached.
        flash(level, player.position(), hence);
        // Zero velocity drops any momentum carried in, and the yaw faces out of the destination
        // gate.
        player.teleport(new TeleportTransition(to, land, Vec3.ZERO, out.toYRot(), 0.0F,
                TeleportTransition.DO_NOTHING));
        World there = Worlds.of(key);
        // Record the visit for progression.
        if (there != null) ProgressManager.grant(player, VISIT + there.id());
        GateHooks.traveled(player, level, payload.core(), to, payload.target());
        to.playSound(null, mouth, ModSounds.layer(SoundEvents.ENDERMAN_TELEPORT), SoundSource.BLOCKS, 1.0F, 0.8F);
        flash(to, land, Worlds.of(key));
    }

    /** The fold on both ends — ring, burst, and a drift of gleams off the riders. */
    private static void flash(ServerLevel level, Vec3 at, @Nullable World gate) {
        // Keeps only the RGB bits, dropping anything above them.
        int colour = GateRules.colour(gate) & 0xFFFFFF;
        // The Moment follows the world's route; a level without a world uses the space one.
        String route = gate == null ? "space" : switch (gate.tier().route()) {
            case SPACE -> "space";
            case RIFT -> "rift";
            case VENT -> "vent";
        };
        Moments.play(level, "gate_pass/" + route, at, colour, 0.0F, null, null, 0);
        level.sendParticles(new BossParticle(BossParticle.Kind.RING, colour, 1.7F),
                at.x, at.y + 1.0, at.z, 1, 0, 0, 0, 0);
        level.sendParticles(new BossParticle(BossParticle.Kind.SPARK, colour, 1.3F),
                at.x, at.y + 1.0, at.z, 26, 0.4, 0.7, 0.4, 0.12);

        BossParticle drift = new BossParticle(BossParticle.Kind.GLEAM, colour, 1.1F);
        RandomSource rng = level.getRandom();
        // With a count of 0 each gleam is sent alone, and the three offsets act as its motion. The
        // motion runs along the circle's tangent (-sin, cos), so gleams spiral around the radius
        // 0.35–0.65 while rising 0.12–0.24.
        for (int i = 0; i < 16; i++) {
            double ang = rng.nextDouble() * Math.PI * 2.0;
            double r = 0.35 + rng.nextDouble() * 0.3;
            level.sendParticles(drift, at.x + Math.cos(ang) * r, at.y + rng.nextDouble() * 0.6,
                    at.z + Math.sin(ang) * r, 0,
                    -Math.sin(ang) * 0.04, 0.12 + rng.nextDouble() * 0.12, Math.cos(ang) * 0.04, 1.0);
        }
    }

    /** Take a toll from the inventory — the shortfall if it can't be covered, {@code null} if paid. */
    static @Nullable ItemStack take(Player player, List<ItemStack> tolls) {
        // Two passes: every toll is checked before any item is taken, so a shortfall leaves the
        // inventory untouched.
        if (player.getAbilities().instabuild) return null;
        for (ItemStack toll : tolls) {
            int held = 0;
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (stack.is(toll.getItem())) held += stack.getCount();
            }
            // Reports only the first toll that can't be met. For example, owing 8 while holding 5
            // returns a stack of 3.
            if (held < toll.getCount()) return new ItemStack(toll.getItem(), toll.getCount() - held);
        }
        for (ItemStack toll : tolls) {
            int owed = toll.getCount();
            for (int i = 0; i < player.getInventory().getContainerSize() && owed > 0; i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (!stack.is(toll.getItem())) continue;
                int taken = Math.min(owed, stack.getCount());
                // Shrinks the slot's own stack, so the inventory itself loses the items.
                stack.shrink(taken);
                owed -= taken;
            }
        }
        return null;
    }
}
