/*
 * Server-side handling of the linking tool. click runs a two-click handshake: the first click
 * stores the node's position in the held item's TUNING component. A second click on another node
 * in the same dimension prunes stale links, checks refusal, and writes the link on both nodes. A
 * tuning carried to a different entangled node that the Entanglement map knows pairs the two
 * through entangle instead. strip cuts every link of a node, unlinking the far ends that are
 * loaded.
 */
package me.welbevik.unbound.machine.energy;

import java.util.List;

import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModComponents;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Linking and stripping of beams between energy nodes. */
public final class Wires {

    /** Progress key granted when two nodes are linked. */
    public static final String LINKED = "beam/linked";
    /** Progress key granted when two entangled nodes are paired. */
    public static final String ENTANGLED = "beam/entangled";

    private Wires() {
    }

    /** The node acting for the block entity at {@code pos}, or {@code null} if there is none. */
    public static @Nullable EnergyNode node(Level level, BlockPos pos) {
        // Returns the node that acts for the block entity, which may sit at a position other than
        // pos; callers therefore use its nodePos rather than pos.
        return level.getBlockEntity(pos) instanceof EnergyNode node ? node.acting() : null;
    }

    /** Starts a link, completes it on a second node, or drops it when clicked on its own start. */
    public static InteractionResult click(Level level, BlockPos pos, Player player, ItemStack held) {
        EnergyNode node = node(level, pos);
        // Clients and blocks without a node get SUCCESS with no change, so the interaction is
        // consumed either way.
        if (!(player instanceof ServerPlayer sp) || node == null) {
            return InteractionResult.SUCCESS;
        }
        BlockPos here = node.nodePos();
        GlobalPos tuning = held.get(ModComponents.TUNING.get());

        // A tuning taken from another known entangled node pairs the two.
        if (tuning != null && node instanceof EntangledBlockEntity nearest && level instanceof ServerLevel sl) {
            GlobalPos mine = GlobalPos.of(level.dimension(), here);
            Entanglement map = Entanglement.of(sl.getServer());
            // A tuning that points at this very eye, or at an eye the map does not know, falls
            // through to ordinary linking.
            if (!tuning.equals(mine) && map.known(tuning)) {
                return entangle(sl, sp, held, tuning, mine, nearest);
            }
        }

        // A tuning from another dimension resolves to no origin and ends up starting a fresh link
        // here.
        EnergyNode origin = tuning != null && tuning.dimension().equals(level.dimension())
            ? node(level, tuning.pos()) : null;

        // Drop stale links on both ends before checking.
        Beams.prune(level, node);
        if (origin != null) {
            Beams.prune(level, origin);
        }

        // The stored position must still resolve to a node acting for itself; otherwise the tuning
        // is stale and is overwritten below.
        if (origin != null && origin.nodePos().equals(tuning.pos())) {
            // Clicking the start node again clears the tuning instead of linking a node to itself.
            if (tuning.pos().equals(here)) {
                held.remove(ModComponents.TUNING.get());
                Notice.send(sp, Notice.Kind.HINT, message("dropped"));
                level.playSound(null, here, ModSounds.of("net.pick"), SoundSource.BLOCKS, 0.7f, 0.9f);
                return InteractionResult.SUCCESS;
            }

            String refuse = refusal(level, origin, node);
            if (refuse != null) {
                // The arguments follow the refusal: the clicked node's counts for full, the start
                // node's counts for full_start, and the beam reach truncated to an int for the
                // others.
                Notice.send(sp, Notice.Kind.DENY, message(refuse,
                    "full".equals(refuse) ? new Object[]{node.links().size(), node.maxBeams()}
                        : "full_start".equals(refuse) ? new Object[]{origin.links().size(), origin.maxBeams()}
                        : new Object[]{(int) Beams.reach(origin, node)}));
                level.playSound(null, here, ModSounds.of("net.deny"), SoundSource.BLOCKS, 0.6f, 0.7f);
                return InteractionResult.SUCCESS;
            }

            origin.link(here);
            node.link(tuning.pos());
            held.remove(ModComponents.TUNING.get());
            Notice.send(sp, Notice.Kind.DONE, message("linked"));

            // Light the new beam at both ends.
            if (level instanceof ServerLevel server) {
                // The beam's tint comes from the grade that Beams.grade derives from both ends.
                int tint = Beams.color(Beams.grade(origin, node));
                Vec3 yours = end(origin, node);
                Vec3 theirs = end(node, origin);
                Beams.lit(server, yours, tint, 1.3f);
                Beams.lit(server, theirs, tint, 1.3f);
                level.playSound(null, yours.x, yours.y, yours.z,
                    ModSounds.of("net.link"), SoundSource.BLOCKS, 1.0f, 1.1f);
                level.playSound(null, theirs.x, theirs.y, theirs.z,
                    ModSounds.of("net.on"), SoundSource.BLOCKS, 0.45f, 1.7f);
            }
            ProgressManager.grant(sp, LINKED);
            return InteractionResult.SUCCESS;
        }

        // No free beam slot to start a link from.
        if (node.links().size() >= node.maxBeams()) {
            Notice.send(sp, Notice.Kind.DENY, message("full", node.links().size(), node.maxBeams()));
            return InteractionResult.SUCCESS;
        }

        held.set(ModComponents.TUNING.get(), GlobalPos.of(level.dimension(), here.immutable()));
        Notice.send(sp, Notice.Kind.HINT, message("started"));
        level.playSound(null, here, ModSounds.of("net.pick"), SoundSource.BLOCKS, 1.0f, 1.6f);
        return InteractionResult.SUCCESS;
    }

    private static InteractionResult entangle(ServerLevel level, ServerPlayer player, ItemStack held,
                                              GlobalPos from, GlobalPos to, EntangledBlockEntity near) {
        // The tuning's eye and the clicked eye become a pair, and the tuning is used up.
        Entanglement.of(level.getServer()).pair(from, to);
        held.remove(ModComponents.TUNING.get());
        // Repair both ends right away.
        near.repaired();
        ServerLevel other = level.getServer().getLevel(from.dimension());
        // The remote eye is repaired only if its dimension exists, its position is loaded and it
        // still holds an entangled block entity; otherwise only the clicked end is repaired.
        if (other != null && other.isLoaded(from.pos())
            && other.getBlockEntity(from.pos()) instanceof EntangledBlockEntity eye) {
            eye.repaired();
        }

        Notice.send(player, Notice.Kind.DONE, message("entangled"));
        // Both flashes and both sounds play at the clicked eye's crystal.
        Vec3 eye = Vec3.atLowerCornerOf(to.pos()).add(EntangledBlockEntity.CRYSTAL);
        Beams.lit(level, eye, 0x6CF0FF, 1.6f);
        Beams.lit(level, eye, 0xFF6AE0, 1.2f);
        level.playSound(null, to.pos(), ModSounds.of("net.link"), SoundSource.BLOCKS, 1.0f, 0.6f);
        level.playSound(null, to.pos(), ModSounds.of("net.tune"), SoundSource.BLOCKS, 0.8f, 1.4f);
        ProgressManager.grant(player, ENTANGLED);
        return InteractionResult.SUCCESS;
    }

    public static InteractionResult strip(Level level, BlockPos pos, Player player) {
        EnergyNode node = node(level, pos);
        if (!(player instanceof ServerPlayer sp) || node == null) {
            return InteractionResult.SUCCESS;
        }
        BlockPos here = node.nodePos();
        Beams.prune(level, node);
        int cut = 0;

        // Iterates over a copy because unlink changes the list being walked. The far end is
        // unlinked only when it is loaded, but the near end always is, so cut counts every link
        // this node held.
        for (BlockPos out : List.copyOf(node.links())) {
            if (level.isLoaded(out) && level.getBlockEntity(out) instanceof EnergyNode other) {
                other.unlink(here);
            }
            node.unlink(out);
            cut++;
        }

        // With cut at 0, the player gets a DENY with the bare message and no sound plays.
        Notice.send(sp, cut > 0 ? Notice.Kind.DONE : Notice.Kind.DENY, message(cut > 0 ? "stripped" : "bare", cut));
        if (cut > 0) {
            level.playSound(null, here, ModSounds.of("net.off"), SoundSource.BLOCKS, 0.6f, 1.6f);
            level.playSound(null, here, ModSounds.of("net.break"), SoundSource.BLOCKS, 0.7f, 1.3f);
        }
        return InteractionResult.SUCCESS;
    }

    /** Why a beam between these two cannot be made right now, or {@code null} if it can. */
    private static @Nullable String refusal(Level level, EnergyNode origin, EnergyNode source) {
        // The checks run in this order, so a duplicate reports twice even when both ends are full,
        // and capacity is reported before sight is traced.
        if (origin.links().contains(source.nodePos())) {
            return "twice";
        }
        if (origin.links().size() >= origin.maxBeams()) {
            return "full_start";
        }
        if (source.links().size() >= source.maxBeams()) {
            return "full";
        }
        Beam.Sight sight = Beams.sight(level, origin, source);
        if (sight == Beam.Sight.FAR) {
            return "far";
        }
        // Any sight other than OPEN or FAR counts as blocked.
        return sight == Beam.Sight.OPEN ? null : "blocked";
    }

    /** Where {@code node}'s beam stands, leaning toward {@code other}. */
    public static Vec3 end(EnergyNode node, EnergyNode other) {
        // The centre-to-centre direction tells terminal which side to use, and the block-relative
        // point is then moved into world space. For example, a through relay facing north at (0,
        // 64, 0), with the other node at (0, 64, -4), ends at (0.5, 64.5, -0.1875).
        Vec3 dir = Vec3.atCenterOf(other.nodePos()).subtract(Vec3.atCenterOf(node.nodePos()));
        return Vec3.atLowerCornerOf(node.nodePos()).add(node.terminal(dir));
    }

    private static Component message(String key, Object... values) {
        // All wire messages share the message.unbound.wire. translation prefix.
        return Component.translatable("message.unbound.wire." + key, values);
    }
}
