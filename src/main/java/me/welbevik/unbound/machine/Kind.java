/*
 * Lists every device kind with what the rest of the machine code needs to build and describe it:
 * the marks it is offered in, a factory for its block entity, a factory for its block, its cable
 * terminal points, a light level and pose names. The piped, fuelled and powered tests and the
 * outline shape are not stored per constant; they are identity checks against fixed sets of
 * constants, so a new kind has to be placed in each of those tests. Ids are the lowercase constant
 * name, joined to a mark's id for each variant.
 */
package me.welbevik.unbound.machine;

import java.util.List;
import java.util.Locale;

import me.welbevik.unbound.machine.air.BioreactorBlockEntity;
import me.welbevik.unbound.machine.air.DomeBlockEntity;
import me.welbevik.unbound.machine.air.OxygenTankBlockEntity;
import me.welbevik.unbound.machine.air.SuitStationBlockEntity;
import me.welbevik.unbound.machine.air.VentBlockEntity;
import me.welbevik.unbound.machine.assembly.AssemblerBlockEntity;
import me.welbevik.unbound.machine.device.AcidScrubberBlockEntity;
import me.welbevik.unbound.machine.device.BatteryBlock;
import me.welbevik.unbound.machine.device.BatteryBlockEntity;
import me.welbevik.unbound.machine.device.CoalGeneratorBlockEntity;
import me.welbevik.unbound.machine.device.ConverterBlockEntity;
import me.welbevik.unbound.machine.device.CrusherBlockEntity;
import me.welbevik.unbound.machine.device.ElectricFurnaceBlockEntity;
import me.welbevik.unbound.machine.device.GravityGeneratorBlockEntity;
import me.welbevik.unbound.machine.device.InductorBlockEntity;
import me.welbevik.unbound.machine.device.MeltPumpBlockEntity;
import me.welbevik.unbound.machine.device.SolarPanelBlockEntity;
import me.welbevik.unbound.machine.device.SpectralLabBlock;
import me.welbevik.unbound.machine.device.SpectralLabBlockEntity;
import me.welbevik.unbound.machine.drone.DroneNestBlockEntity;
import me.welbevik.unbound.machine.fuel.FuelDepotBlockEntity;
import me.welbevik.unbound.machine.fuel.GantryBlockEntity;
import me.welbevik.unbound.machine.fuel.LiquefierBlockEntity;
import me.welbevik.unbound.machine.jump.JumpPadBlock;
import me.welbevik.unbound.machine.jump.JumpPadBlockEntity;
import me.welbevik.unbound.machine.lift.LiftBlockEntity;
import me.welbevik.unbound.machine.mail.MailStationBlock;
import me.welbevik.unbound.machine.mail.MailStationBlockEntity;
import me.welbevik.unbound.machine.storage.StorageCellBlockEntity;
import me.welbevik.unbound.machine.storage.StorageTerminalBlockEntity;
import me.welbevik.unbound.machine.storage.TerminalBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The kinds of device: the block entity factory, the block factory, the
 * marks each kind comes in, its cable terminals, its light and its poses.
 */
public enum Kind {
    /**
     * Kinds given Mark.ALL, such as this one, also come in the CREATIVE mark, while Mark.CRAFTED
     * stops at MK4. knob(4.0, 18.0, 4.0) puts the terminal at (0.25, 1.125, 0.75) in block units,
     * above the top face.
     */
    COAL_GENERATOR(Mark.ALL, CoalGeneratorBlockEntity::new, DeviceBlock::new,
            List.of(knob(4.0, 18.0, 4.0)), 10, List.of("work_off")),
    SOLAR_PANEL(Mark.CRAFTED, SolarPanelBlockEntity::new, DeviceBlock::new,
            List.of(knob(0.0, 17.0, 0.0)), 0, List.of("work_off")),
    /**
     * The battery is the only kind with two terminals, mirrored about the centre: knob(-3, 17, 0)
     * gives x 0.6875 and knob(3, 17, 0) gives x 0.3125, both at height 1.0625.
     */
    BATTERY(Mark.ALL, BatteryBlockEntity::new, BatteryBlock::new,
            List.of(knob(-3.0, 17.0, 0.0), knob(3.0, 17.0, 0.0)), 4, List.of("charge_0")),
    ELECTRIC_FURNACE(Mark.CRAFTED, ElectricFurnaceBlockEntity::new, DeviceBlock::new,
            List.of(knob(0.0, 17.0, 0.0)), 10, List.of("work_off")),
    BIOREACTOR(Mark.CRAFTED, BioreactorBlockEntity::new, DeviceBlock::new,
            List.of(knob(5.0, 17.0, 5.0)), 8, List.of("work_off")),
    OXYGEN_TANK(Mark.ALL, OxygenTankBlockEntity::new, DeviceBlock::new,
            List.of(knob(0.0, 17.0, 0.0)), 0, List.of("level_0")),
    OXYGEN_DOME(Mark.CRAFTED, DomeBlockEntity::new, DeviceBlock::new,
            List.of(knob(5.0, 7.0, 5.0)), 12, List.of("item")),
    OXYGEN_VENT(Mark.CRAFTED, VentBlockEntity::new, DeviceBlock::new,
            List.of(knob(5.0, 17.0, 5.0)), 4, List.of("work_off")),
    CONVERTER(Mark.CRAFTED, ConverterBlockEntity::new, DeviceBlock::new,
            List.of(knob(5.0, 7.0, 5.0)), 6, List.of("work_off")),
    SUIT_STATION(Mark.CRAFTED, SuitStationBlockEntity::new, DeviceBlock::new,
            List.of(knob(0.0, 17.0, 4.0)), 6, List.of("work_off")),
    FUEL_DEPOT(Mark.ALL, FuelDepotBlockEntity::new, DeviceBlock::new,
            List.of(knob(6.0, 5.0, 6.0)), 0, List.of("level_0")),
    /**
     * Both gantries build a GantryBlockEntity and share the MAST outline; this terminal sits at
     * height 32/16 = 2.0, the top of the mast box.
     */
    LAUNCH_GANTRY(Mark.CRAFTED, GantryBlockEntity::new, DeviceBlock::new,
            List.of(knob(5.0, 32.0, 5.0)), 4, List.of("work_off")),
    CHARGING_GANTRY(Mark.CRAFTED, GantryBlockEntity::new, DeviceBlock::new,
            List.of(knob(7.0, 22.0, 0.0)), 4, List.of("work_off")),
    GRAVITY_GENERATOR(Mark.CRAFTED, GravityGeneratorBlockEntity::new, DeviceBlock::new,
            List.of(knob(0.0, 7.0, 5.0)), 10, List.of("work_off")),
    ACID_SCRUBBER(Mark.CRAFTED, AcidScrubberBlockEntity::new, DeviceBlock::new,
            List.of(knob(6.0, 17.0, 6.0)), 8, List.of("work_off")),
    /**
     * PEARL_LIQUEFIER and CRYO_STILL share LiquefierBlockEntity, so the block entity class alone
     * does not tell them apart.
     */
    PEARL_LIQUEFIER(Mark.CRAFTED, LiquefierBlockEntity::new, DeviceBlock::new,
            List.of(knob(4.0, 12.0, 4.0)), 9, List.of("work_off")),
    CRYO_STILL(Mark.CRAFTED, LiquefierBlockEntity::new, DeviceBlock::new,
            List.of(knob(-5.0, 12.0, 3.0)), 6, List.of("work_off")),
    CRUSHER(Mark.CRAFTED, CrusherBlockEntity::new, DeviceBlock::new,
            List.of(knob(6.0, 18.0, 6.0)), 0, List.of("work_off")),
    MELT_PUMP(Mark.CRAFTED, MeltPumpBlockEntity::new, DeviceBlock::new,
            List.of(knob(-5.0, 10.0, 5.0)), 6, List.of("work_off")),
    INDUCTOR(Mark.CRAFTED, InductorBlockEntity::new, DeviceBlock::new,
            List.of(knob(6.0, 6.0, 6.0)), 9, List.of("work_off")),
    SPECTRAL_LAB(Mark.CRAFTED, SpectralLabBlockEntity::new, SpectralLabBlock::new,
            List.of(knob(-5.0, 17.0, 6.0)), 9, List.of("item")),
    /**
     * The mail station is the only kind with two pose names.
     */
    MAIL_STATION(Mark.CRAFTED, MailStationBlockEntity::new, MailStationBlock::new,
            List.of(knob(6.0, 16.0, 6.0)), 5, List.of("work_off", "lamp_idle")),
    STORAGE_CELL(Mark.CRAFTED, StorageCellBlockEntity::new, DeviceBlock::new,
            List.of(knob(0.0, 16.0, 0.0)), 0, List.of("level_2")),
    STORAGE_TERMINAL(Mark.CRAFTED, StorageTerminalBlockEntity::new, TerminalBlock::new,
            List.of(knob(-5.0, 17.0, 6.0)), 7, List.of("work_off")),
    ASSEMBLER(Mark.CRAFTED, AssemblerBlockEntity::new, DeviceBlock::new,
            List.of(knob(0.0, 18.0, 6.0)), 6, List.of("work_off")),
    LIFT(Mark.CRAFTED, LiftBlockEntity::new, DeviceBlock::new,
            List.of(knob(6.0, 14.0, 5.0)), 4, List.of("work_off")),
    JUMP_PAD(Mark.CRAFTED, JumpPadBlockEntity::new, JumpPadBlock::new,
            List.of(knob(6.5, 16.0, 6.5)), 12, List.of("work_off")),
    DRONE_NEST(Mark.CRAFTED, DroneNestBlockEntity::new, DeviceBlock::new,
            List.of(knob(6.0, 13.0, 6.0)), 5, List.of("work_off"));

    /**
     * Builds a kind's block entity; each constant passes a constructor reference taking (BlockPos,
     * BlockState).
     */
    @FunctionalInterface
    public interface Factory {
        DeviceBlockEntity create(BlockPos pos, BlockState state);
    }

    /**
     * Builds a kind's block at its starting mark; the constructor references given to the
     * constants must accept (Kind, Mark, Properties).
     */
    @FunctionalInterface
    public interface Shape {
        DeviceBlock create(Kind kind, Mark starting, BlockBehaviour.Properties props);
    }

    // the solar panel: a foot, a post and the panel on top
    private static final VoxelShape PANEL = Shapes.or(
            Block.box(3, 0, 3, 13, 2, 13),    // mount foot
            Block.box(6, 2, 6, 10, 11, 10),   // post
            Block.box(0, 11, 0, 16, 13, 16)); // panel
    /**
     * The gantries' outline: a full block plus a 12-pixel-wide column from y 16 to 32, so the
     * selection box reaches one block up.
     */
    private static final VoxelShape MAST = Shapes.or(
            Shapes.block(),
            Block.box(2, 16, 2, 14, 32, 14)); //  the mast, reaching into the block above

    /** A terminal position from pixel offsets: x mirrored about the centre, z out from it. */
    public static Vec3 knob(double x, double y, double z) {
        // Pixel offsets are divided by 16 to give block units; x is subtracted from the centre and
        // z added to it. Example: knob(5.0, 7.0, 5.0) gives (0.1875, 0.4375, 0.8125).
        return new Vec3(0.5 - x / 16, y / 16, 0.5 + z / 16);
    }

    private final List<Mark> marks;
    private final Factory factory;
    private final Shape shape;
    private final List<Vec3> terminals;
    private final int light;
    private final List<String> pose;

    /**
     * The lists are stored as given; every constant passes List.of results, which cannot be
     * modified through the getters.
     */
    Kind(List<Mark> marks, Factory factory, Shape shape, List<Vec3> terminals,
         int light, List<String> pose) {
        this.marks = marks;
        this.factory = factory;
        this.shape = shape;
        this.terminals = terminals;
        this.light = light;
        this.pose = pose;
    }

    public String id() {
        // Locale.ROOT keeps lowercasing independent of the default locale, so COAL_GENERATOR
        // always yields coal_generator.
        return name().toLowerCase(Locale.ROOT);
    }

    /** The id of one case: {@code coal_generator_mk1}. */
    public String id(Mark mark) {
        return id() + "_" + mark.id();
    }

    public List<Mark> marks() {
        return marks;
    }

    public Factory factory() {
        return factory;
    }

    public Shape shape() {
        return shape;
    }

    /** Piped to the air network. */
    public boolean piped() {
        // An identity test against five constants; a new air device is not piped until it is named
        // here.
        return this == BIOREACTOR || this == OXYGEN_TANK || this == OXYGEN_DOME
                || this == OXYGEN_VENT || this == SUIT_STATION;
    }

    /** Handles fuel. */
    public boolean fuelled() {
        return this == FUEL_DEPOT || this == LAUNCH_GANTRY
                || this == PEARL_LIQUEFIER || this == CRYO_STILL;
    }

    /** Draws power to operate. */
    public boolean powered() {
        // Written as an exclusion list, so any kind not named here, new ones included, counts as
        // powered; the charging gantry is powered while the launch gantry is not.
        return this != OXYGEN_TANK && this != FUEL_DEPOT && this != LAUNCH_GANTRY
                && this != STORAGE_CELL;
    }

    public VoxelShape outline() {
        // Only the solar panel and the two gantries have their own shapes; every other kind uses a
        // full cube.
        return this == SOLAR_PANEL ? PANEL
                : this == LAUNCH_GANTRY || this == CHARGING_GANTRY ? MAST : Shapes.block();
    }

    /** The cable terminal positions. */
    public List<Vec3> terminals() {
        return terminals;
    }

    /** The light level of this kind; 0 gives none. */
    public int light() {
        // Values across the constants run from 0 to 12.
        return light;
    }

    /** The pose names of this kind. */
    public List<String> pose() {
        // A one-element list for every kind but the mail station.
        return pose;
    }
}
