/*
 * Passes its stored energy to nearby sink devices on each work tick. Every LOOK work ticks, or
 * right after a field button press, refresh() scans the loaded chunks under the field and rebuilds
 * the fed list of sinks inside it, nearest first. work() then offers up to the smaller of energy
 * and rate, handing it out round-robin from a start index that moves one place each tick. Each
 * delivered unit costs appetite divided by 0.75. The fed list goes into the update tag as flat x,
 * y, z triples, and loadAdditional reads it back.
 */
package me.welbevik.unbound.machine.device;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.DevicePanels;
import me.welbevik.unbound.machine.Field;
import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.machine.energy.Beams;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.menu.Panel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

// Feeds its stored energy without wires to the sink devices inside its field.
public final class InductorBlockEntity extends DeviceBlockEntity implements Field.Host {

    public static final int VALUE_FED = 5;
    public static final int VALUE_FIELD = 6;
    public static final Vec3 CROWN = Kind.knob(0.0, 15.0, 0.0);
    /**
     * Share of the energy spent that arrives at the receiver.
     */
    private static final float YIELD = 0.75F;
    /**
     * Work ticks between rescans of the field.
     */
    private static final int LOOK = 20;

    private final Field field = new Field(this, 4);
    private final List<BlockPos> fed = new ArrayList<>();
    /**
     * look counts down to the next rescan and starts at 0, so the first work tick scans. turn is
     * the rotating start index into fed.
     */
    private int look, turn;

    public InductorBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 0);
    }

    @Override public Field field() { return field; }
    // the field takes the beam colour of the mark
    @Override public int fieldColor() { return Beams.color(mark.number()); }

    @Override
    public EnergyNode.Role role() { return EnergyNode.Role.SINK; }

    @Override
    protected int baseCapacity() { return 4000; }

    @Override
    protected int baseRate() { return 120; }

    /**
     * CROWN turned to match the block's facing.
     */
    public Vec3 crown() { return turned(CROWN); }

    public List<BlockPos> fed() { return fed; }

    @Override
    protected boolean work(ServerLevel level) {
        // Pre-decrement: after a scan look is 20, and the 20th work tick after it brings look to 0
        // and scans again.
        if (--look <= 0) {
            look = LOOK;
            refresh(level);
        }
        if (fed.isEmpty()) return false;

        // A tick never gives more than the stored energy or the transfer rate.
        int offer = Math.min(energy(), rate());
        // a 75% yield means each unit delivered costs 1/0.75
        float per = appetite() / YIELD;
        int spent = 0;
        // start one member further along each tick, so no machine starves
        int n = fed.size();
        // n is above 0 because of the empty check, and the modulo keeps turn in range even if fed
        // has just shrunk.
        turn = (turn + 1) % n;
        for (int k = 0; k < n && spent < offer; k++) {
            // Skips positions whose block entity is gone or is not a device, and skips this
            // inductor itself.
            if (!(level.getBlockEntity(fed.get((turn + k) % n)) instanceof DeviceBlockEntity other)
                    || other == this) continue;
            // Each unit costs about 4/3 at appetite 1, so an offer of 120 allows at most 90 units,
            // paid as about 120 once rounded up. The amount is also capped by what the receiver
            // can take.
            int take = Math.min(other.canTake(), (int) ((offer - spent) / per));
            if (take <= 0) continue;
            other.give(take);
            spent += (int) Math.ceil(take * per);
        }
        // Nothing delivered, e.g. every member is full, counts as not working, and no energy is
        // spent.
        if (spent <= 0) return false;
        // Rounding up each cost can push spent past the stored energy, so the spend is capped at
        // what is stored, and never below 0.
        spend(Math.min(spent, Math.max(0, energy())));
        return true;
    }

    // scans the loaded chunks under the field for visible sink devices,
    // nearest first
    private void refresh(ServerLevel level) {
        List<BlockPos> found = new ArrayList<>();
        // One block past the radius, so the chunk range reaches the field's edge.
        int reach = field.radius() + 1;
        ChunkPos lo = ChunkPos.containing(worldPosition.offset(-reach, 0, -reach));
        ChunkPos hi = ChunkPos.containing(worldPosition.offset(reach, 0, reach));
        for (int cx = lo.x(); cx <= hi.x(); cx++)
            for (int cz = lo.z(); cz <= hi.z(); cz++) {
                // Unloaded chunks are skipped, not loaded.
                if (!level.hasChunk(cx, cz)) continue;
                for (BlockEntity entity : level.getChunk(cx, cz).getBlockEntities().values()) {
                    if (!(entity instanceof DeviceBlockEntity device)) continue;
                    // Other inductors are excluded, so inductors never feed one another.
                    if (device == this || device.kind() == Kind.INDUCTOR
                            || device.role() != EnergyNode.Role.SINK || !device.visible()) continue;
                    // Coverage is tested at the block's centre.
                    if (field.covers(Vec3.atCenterOf(entity.getBlockPos())))
                        found.add(entity.getBlockPos().immutable());
                }
            }
        found.sort(Comparator.comparingDouble(p -> p.distSqr(worldPosition)));
        // List equality depends on order, so changed() fires when membership or the nearest-first
        // order changes, not on every scan.
        if (!found.equals(fed)) {
            fed.clear();
            fed.addAll(found);
            changed();
        }
    }

    @Override
    public void pressed(ServerPlayer player, int button) {
        if (field.pressed(button)) {
            // Setting look to 0 forces a rescan on the next work tick with the new field settings.
            look = 0;
            changed();
        }
    }

    @Override
    public Panel panel() {
        return DevicePanels.of(kind);
    }

    @Override
    public int signal() { return working() ? 15 : 0; }

    @Override
    public int value(int index) {
        if (index == VALUE_FED) return fed.size();
        return (index >= VALUE_FIELD && index < VALUE_FIELD + Field.VALUES)
                ? field.value(index - VALUE_FIELD)
                : super.value(index);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        tag.putInt("radius", field.radius());
        // Three ints per fed position, in list order.
        int[] flat = new int[fed.size() * 3];
        for (int i = 0; i < fed.size(); i++) {
            flat[i * 3] = fed.get(i).getX();
            flat[i * 3 + 1] = fed.get(i).getY();
            flat[i * 3 + 2] = fed.get(i).getZ();
        }
        tag.putIntArray("fed", flat);
        return tag;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        field.save(output);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        field.load(input);
        input.getIntArray("fed").ifPresent(flat -> {
            fed.clear();
            // The i + 2 bound drops a trailing incomplete triple.
            for (int i = 0; i + 2 < flat.length; i += 3)
                fed.add(new BlockPos(flat[i], flat[i + 1], flat[i + 2]));
        });
    }
}
