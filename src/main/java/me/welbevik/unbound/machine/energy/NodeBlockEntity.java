/*
 * Keeps a node's links to other positions and a beam state for each link, saves and syncs them,
 * and tells the level's Grids when wiring changes so the grids are rebuilt on the next tick.
 * Linking and unlinking edit the link list and beam map together, then mark the entity changed and
 * call rewire on the server. Registration in the Grids index goes through join, which runs once
 * until leave, setRemoved or clearRemoved resets the joined flag. The recheck flag is a one-shot
 * request that the recheck method reads and clears.
 */
package me.welbevik.unbound.machine.energy;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * The base block entity for energy nodes: links, beams and grid membership.
 */
public abstract class NodeBlockEntity extends BlockEntity implements EnergyNode {
    /**
     * Links are saved as a plain list of positions, and beams as (target, beam) entries.
     */
    private static final Codec<List<BlockPos>> LINKS = BlockPos.CODEC.listOf();
    private static final Codec<List<Beam.Entry>> BEAMS = Beam.Entry.CODEC.listOf();

    /**
     * The beam map's keys stay within the link list; a position with no entry reads as Beam.OPEN.
     */
    private final List<BlockPos> links = new ArrayList<>();
    private final Map<BlockPos, Beam> beams = new HashMap<>();
    private boolean joined;
    private boolean recheck = true;

    protected NodeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public BlockPos nodePos() {
        return this.worldPosition;
    }

    @Override
    public List<BlockPos> links() {
        return this.links;
    }

    @Override
    public void link(BlockPos pos) {
        // Duplicate and self links are dropped, so the list holds distinct other positions;
        // loadAdditional keeps the same rule.
        if (this.links.contains(pos) || pos.equals(this.worldPosition)) {
            return;
        }
        // An immutable copy is stored because a mutable position used as a list item or map key
        // would change under it.
        this.links.add(pos.immutable());
        this.beams.put(pos.immutable(), Beam.OPEN);
        this.recheck = true;
        this.rewired();
    }

    @Override
    public void unlink(BlockPos pos) {
        // Beams are touched and the grids rewired only if something was actually removed.
        if (this.links.removeIf(pos::equals)) {
            this.beams.remove(pos);
            this.rewired();
        }
    }

    @Override
    public Beam beam(BlockPos pos) {
        // Grids.carries reads both ends through this, so a link with no stored beam counts as
        // open.
        return this.beams.getOrDefault(pos, Beam.OPEN);
    }

    @Override
    public void beam(BlockPos pos, Beam beam) {
        // Beams for unlinked positions are ignored, which keeps the beam map a subset of the
        // links.
        if (!this.links.contains(pos)) {
            return;
        }
        // Nothing to do when the beam is unchanged
        var shown = this.beam(pos);
        if (shown.equals(beam)) {
            return;
        }
        this.beams.put(pos.immutable(), beam);
        // A change in sight or a clear change in cut is saved; anything
        // else is only sent to clients
        if (shown.sight() != beam.sight() || Math.abs(shown.cut() - beam.cut()) > 0.05f) {
            this.changed();
        } else {
            this.shown();
        }
    }

    /**
     * Asks for a recheck and a rebuild of the grids.
     */
    protected void retune() {
        this.recheck = true;
        this.changed();
        if (this.level instanceof ServerLevel serverLevel) {
            Grids.of(serverLevel).rewire();
        }
    }

    /**
     * Whether a recheck was asked for; clears the request.
     */
    public boolean recheck() {
        // A second call returns false until link, retune or loadAdditional sets the flag again.
        boolean once = this.recheck;
        this.recheck = false;
        return once;
    }

    private void rewired() {
        this.changed();
        if (this.level instanceof ServerLevel serverLevel) {
            Grids.of(serverLevel).rewire();
        }
    }

    protected void join(ServerLevel level) {
        if (!this.joined) {
            this.joined = true;
            Grids.of(level).join(this);
        }
    }

    protected void leave(ServerLevel level) {
        Grids.of(level).leave(this);
        this.joined = false;
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (this.level instanceof ServerLevel serverLevel) {
            Grids.of(serverLevel).leave(this);
        }
        this.joined = false;
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        this.joined = false;
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (this.level == null) {
            return;
        }
        // Unlink the far ends that are loaded
        for (BlockPos link : List.copyOf(this.links)) {
            if (this.level.isLoaded(link) && this.level.getBlockEntity(link) instanceof EnergyNode node) {
                node.unlink(pos);
            }
        }
        // This clears the links without calling rewired; the node leaves the Grids index through
        // setRemoved.
        this.links.clear();
        this.beams.clear();
    }

    // Write and repaint
    protected void changed() {
        this.setChanged();
        this.shown();
    }

    // Sends the block to clients without marking it changed
    protected void shown() {
        // Flag 2 sends the update to clients without a neighbour update.
        if (this.level != null && !this.level.isClientSide()) {
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 2);
        }
    }

    @Override
    public Vec3 terminal(Vec3 from) {
        // This returns the same offset (0.5, 1.0, 0.5) whatever from is.
        return new Vec3(0.5, 1.0, 0.5);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.store("links", LINKS, this.links);
        // Every link writes an entry, even one whose beam is only the OPEN default.
        output.store("beams", BEAMS, this.links.stream().map(pos -> new Beam.Entry(pos, this.beam(pos))).toList());
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        this.links.clear();
        // Self links and duplicates are filtered out, as link does, so saved data cannot break the
        // list rule.
        input.read("links", LINKS)
                .ifPresent(links -> links.stream()
                        .filter(pos -> !pos.equals(this.worldPosition))
                        .distinct()
                        .forEach(this.links::add));
        this.beams.clear();
        input.read("beams", BEAMS)
                .ifPresent(beams -> beams.forEach(e -> this.beams.put(e.to(), e.beam())));
        // Beam entries whose target is no longer linked are dropped.
        this.beams.keySet().retainAll(this.links);
        this.recheck = true;
        // Already on a grid: rebuild with the loaded links
        if (this.level instanceof ServerLevel serverLevel && this.joined) {
            Grids.of(serverLevel).rewire();
        }
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        // Clients get the same links and beams that are written to disk.
        return this.saveCustomOnly(provider);
    }
}
