package me.welbevik.unbound.machine.device;

import me.welbevik.unbound.machine.DeviceBlock;
import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.machine.Mark;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The battery. Placed next to batteries of the same mark it grows into a bank, a full cube of them
 * run from its corner block (see {@link BatteryBank}); the other blocks of the cube become parts.
 */
public class BatteryBlock extends DeviceBlock {

    /** What a battery block is: on its own, the corner (heart) of a bank, or a part of one. */
    public enum Form implements StringRepresentable {
        SINGLE("single", 1, 4, 1),
        /**
         * A part holds nothing of its own: no charge bars and no power, so its capacity and rate
         * read 0 and the heart answers for it.
         */
        PART("part", 1, 0, 0),
        /** A 2×2×2 bank: eight cells' worth of buffer and rate. */
        BIG("big", 2, 8, 8),
        /** A 3×3×3 bank: twenty-seven cells' worth. */
        HUGE("huge", 3, 12, 27);

        private final String name;
        private final int size;
        private final int bars;
        private final int power;

        Form(String name, int size, int bars, int power) {
            this.name = name;
            this.size = size;
            this.bars = bars;
            this.power = power;
        }

        /** The edge length of the cube this form fills, in blocks. */
        public int size() {
            return size;
        }

        /** The charge bars its model shows; 0 for a part, which is not drawn. */
        public int bars() {
            return bars;
        }

        /**
         * The multiplier on a single battery's capacity and rate. A bank gets one share per block,
         * so merging and splitting neither create nor lose room for charge.
         */
        public int power() {
            return power;
        }

        /** Whether this is the heart of a bank. */
        public boolean bank() {
            return size > 1;
        }

        @Override
        public String getSerializedName() {
            // Also the prefix of the bank's animations and model names, e.g. "big_charge_3".
            return name;
        }
    }

    public static final EnumProperty<Form> FORM = EnumProperty.create("form", Form.class);

    public BatteryBlock(Kind kind, Mark mark, BlockBehaviour.Properties properties) {
        super(kind, mark, properties);
        registerDefaultState(defaultBlockState().setValue(FORM, Form.SINGLE));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FORM);
    }

    /** A newly placed battery joins the biggest bank its neighbours allow. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Runs here rather than in onPlace because the bank is read through the block entities,
        // and this one exists only once the block is set.
        if (level instanceof ServerLevel server) {
            BatteryBank.merge(server, pos);
        }
    }

    /** A part opens the panel of its bank's heart, which holds the slots and the charge. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (state.getValue(FORM) == Form.PART && level.getBlockEntity(pos) instanceof BatteryBlockEntity cell) {
            BlockPos heart = cell.heart();
            BlockState core = level.getBlockState(heart);
            // A part whose heart is gone (or not yet known) opens its own, empty panel.
            if (!heart.equals(pos) && core.is(this)) {
                return super.useWithoutItem(core, level, heart, player, hit);
            }
        }
        return super.useWithoutItem(state, level, pos, player, hit);
    }
}
