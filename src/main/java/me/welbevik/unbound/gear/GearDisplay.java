package me.welbevik.unbound.gear;

import com.mojang.math.Transformation;

import me.welbevik.unbound.mixin.DisplayAccessor;
import me.welbevik.unbound.registry.ModEntities;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A short-lived item display used for gear effects. It carries an item,
 * moves with the display's interpolation, and discards itself on the server
 * once it has not been kept alive for long enough.
 */
public class GearDisplay extends Display.ItemDisplay {

    /** Ticks a display lives without being re-armed. */
    private static final int FORGOTTEN = 40;

    private int age;
    private int life = FORGOTTEN;

    public GearDisplay(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** Places a fresh display holding one of {@code item} and adds it to the level. */
    public static GearDisplay spawn(ServerLevel level, Vec3 pos, ItemStack item, Transformation from) {
        GearDisplay display = new GearDisplay(ModEntities.GEAR_FX.get(), level);
        display.setPos(pos.x, pos.y, pos.z);
        display.getSlot(0).set(item.copyWithCount(1));
        DisplayAccessor accessor = (DisplayAccessor) display;
        accessor.unbound$setTransformation(from);
        accessor.unbound$setViewRange(2f);
        accessor.unbound$setPosRotInterpolationDuration(1);
        level.addFreshEntity(display);
        return display;
    }

    /** Moves the display to {@code pos}, interpolating to {@code to} over one tick. */
    public void fly(Vec3 pos, Transformation to) {
        setPos(pos.x, pos.y, pos.z);
        DisplayAccessor accessor = (DisplayAccessor) this;
        accessor.unbound$setInterpolationDelay(0);
        accessor.unbound$setInterpolationDuration(1);
        accessor.unbound$setTransformation(to);
        keepAlive(FORGOTTEN);
    }

    /** Resets the self-destruct clock; the next visit must come within this. */
    public void keepAlive(int within) {
        life = age + Math.max(1, within);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;
        if (++age >= life) discard();
    }
}
