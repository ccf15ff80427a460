/*
 * Keeps the shipyard console's state: a busy deadline stored as an absolute game time, a work
 * value that only counts while that deadline is ahead, and a 135-slot item store. Until the layout
 * is complete, the server tick polls ShipyardStructure.missing and hands assembly to the block.
 * After that, while busy, it plays work sounds over the deck. The client tick runs the client hook
 * only while the console is assembled and busy. occupy sets the deadline and pushes it to clients
 * through the update tag, which carries busy_until and work but not the storage; the full save
 * carries all three.
 */
package me.welbevik.unbound.space.yard;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.model.Motion;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.registry.ModYard;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * The core of the shipyard. It checks periodically whether the structure around it is complete, runs the busy clock,
 * and holds the console's storage.
 *
 * <p>Busy state is stored as an end game-time with the work in flight, and read relative to {@code gameTime}.
 */
public final class ShipyardBlockEntity extends BlockEntity implements GeoBlockEntity {

    /**
     * Looped animations: the main controller uses idle or work depending on busy(), and spin has
     * its own controller that plays regardless of state.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WORK = RawAnimation.begin().thenLoop("work");
    private static final RawAnimation SPIN = RawAnimation.begin().thenLoop("spin");


    /**
     * Interval in ticks between structure checks while the console is unassembled; each console
     * checks once per interval.
     */
    private static final int CHECK = 20;


    public static final int STORAGE = 135;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Absolute game time at which the current job ends; the console is busy while the game time is
     * below it, so a value of 0 means idle.
     */
    private long busyUntil;


    /**
     * Work value of the job in flight; it stays stored after the job ends, but work() hides it
     * once busy() turns false.
     */
    private int work;


    /**
     * Overriding setChanged forwards every container edit to the block entity, so item changes
     * mark it dirty and get saved.
     */
    private final SimpleContainer storage = new SimpleContainer(STORAGE) {
        @Override
        public void setChanged() {
            super.setChanged();
            ShipyardBlockEntity.this.setChanged();
        }
    };

    public ShipyardBlockEntity(BlockPos pos, BlockState state) {
        super(ModYard.CONSOLE_ENTITY.get(), pos, state);
    }

    public long busyUntil() {
        return busyUntil;
    }

    public boolean busy() {
        // False when there is no level yet. Example: with busyUntil at 1200, game time 1199 is
        // busy and 1200 is not.
        return level != null && level.getGameTime() < busyUntil;
    }


    public int work() {
        return busy() ? work : 0;
    }


    public boolean assembled() {
        return getBlockState().hasProperty(ShipyardBlock.ASSEMBLED) && getBlockState().getValue(ShipyardBlock.ASSEMBLED);
    }

    public Direction facing() {
        return getBlockState().getValue(ShipyardBlock.FACING);
    }

    public SimpleContainer storage() {
        return storage;
    }

    /**
     * Counts occupied slots, not items: a slot holding 64 counts as 1, so the result ranges from 0
     * to STORAGE.
     */
    public int stored() {
        int count = 0;

        for (ItemStack stack : storage.getItems()) {
            if (!stack.isEmpty()) {
                count++;
            }
        }

        return count;
    }


    /**
     * duration is in ticks from now; a new call replaces any job in flight rather than extending
     * it, and does nothing without a level.
     */
    public void occupy(int duration, int work) {
        if (level == null) {
            return;
        }

        busyUntil = level.getGameTime() + duration;
        this.work = work;
        setChanged();
        // Flag 3 notifies neighbours and sends the change to clients, which then receive
        // getUpdateTag with the new deadline and work, so their busy() and animations agree.
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }


    public static void serverTick(Level level, BlockPos pos, BlockState state, ShipyardBlockEntity yard) {
        // Returns early on any non-server level; serverLevel is needed for the block's assemble
        // call.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }


        // The ASSEMBLED state flag switches between polling the layout and running work effects.
        if (!yard.assembled()) {

            // Spread the structure check across ticks by position.
            if ((level.getGameTime() + pos.asLong()) % CHECK != 0L) {
                // Example: if pos.asLong() plus the game time is 20, the sum is divisible by 20,
                // so this console checks at that tick and every 20 ticks after.
                return;
            }


            // Assembly is requested only when every piece's expected block stands in place for the
            // current facing.
            if (state.getBlock() instanceof ShipyardBlock block && ShipyardStructure.missing(level, pos, state.getValue(ShipyardBlock.FACING)).isEmpty()) {
                block.assemble(serverLevel, pos, state);
            }

            return;
        }


        // Every 24 ticks of world time while busy, one of two work sounds is picked at random. It
        // plays one block above the point slip returns, at volume 0.35 and a pitch between 0.8 and
        // 1.2.
        if (yard.busy() && level.getGameTime() % 24L == 0L) {
            Vec3 slip = ShipyardStructure.slip(pos, yard.facing());
            RandomSource random = level.getRandom();

            level.playSound(
                    null,
                    slip.x,
                    slip.y + 1.0D,
                    slip.z,
                    random.nextBoolean() ? ModSounds.of("act.yard.work") : ModSounds.of("act.yard.work.smith"),
                    SoundSource.BLOCKS,
                    0.35F,
                    0.8F + random.nextFloat() * 0.4F
            );
        }
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, ShipyardBlockEntity yard) {
        // busy() here depends on the busyUntil value synced from the server.
        if (yard.assembled() && yard.busy()) {
            ModCommon.client().shipyardTick(yard);
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("main", 10, test -> {
            ShipyardBlockEntity yard = (ShipyardBlockEntity) test.animatable();
            // The WORK or IDLE choice is re-evaluated from busy() each time the controller runs.
            return Motion.play(test, yard.busy() ? WORK : IDLE, 10);
        }));

        // Spin has no transition and does not depend on state.
        controllers.add(new AnimationController<>("spin", 0, test -> Motion.start(test, SPIN)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }


    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putLong("busy_until", busyUntil);
        output.putInt("work", work);
        // With false, a completely empty store writes no item list; loadAdditional handles that
        // through childOrEmpty.
        ContainerHelper.saveAllItems(output.child("storage"), storage.getItems(), false);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        busyUntil = input.getLongOr("busy_until", 0L);
        work = input.getIntOr("work", 0);
        // Clearing first matters because loadAllItems only fills the slots present in the data;
        // without it, slots emptied since the last save would keep stale stacks.
        storage.clearContent();
        ContainerHelper.loadAllItems(input.childOrEmpty("storage"), storage.getItems());
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (level != null) {
            // Drops the whole store at the console's position when it is removed.
            Containers.dropContents(level, pos, storage);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        // Built fresh rather than from the full save, so clients get the deadline and work but not
        // the storage contents.
        CompoundTag tag = new CompoundTag();
        tag.putLong("busy_until", busyUntil);
        tag.putInt("work", work);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet carries getUpdateTag and follows the block update sent by occupy.
        return ClientboundBlockEntityDataPacket.create(this);
    }


    public static BossParticle spark(RandomSource random) {
        // One time in five it returns a GLEAM of size 1.1; otherwise a SPARK of size 0.9 in one of
        // two colours, chosen evenly.
        return random.nextInt(5) == 0
                ? new BossParticle(BossParticle.Kind.GLEAM, 0xFFFFFF, 1.1F)
                : new BossParticle(BossParticle.Kind.SPARK, random.nextBoolean() ? 0xFFC060 : 0x9CF0FF, 0.9F);
    }
}
