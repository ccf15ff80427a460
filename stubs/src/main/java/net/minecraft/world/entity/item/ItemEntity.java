// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: an item stack lying in the world.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    private @Nullable UUID thrower;
    private @Nullable UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(level, x, y, z, item, 0.0, 0.0, 0.0);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item, double dx, double dy, double dz) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        setOldPosAndRot();
        setDeltaMovement(dx, dy, dz);
        setItem(item);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    public int getAge() {
        return age;
    }

    public void setDefaultPickUpDelay() {
        this.pickupDelay = 10;
    }

    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    public boolean hasPickUpDelay() {
        return pickupDelay > 0;
    }

    public void setThrower(Entity entity) {
        this.thrower = entity.getUUID();
    }

    public void setTarget(@Nullable UUID target) {
        this.target = target;
    }

    /// Slows the item's motion by the fluid's factor.
    public void setFluidMovement(float factor) {
        setDeltaMovement(getDeltaMovement().scale(factor));
    }

    /// A player touching the item picks it up once its delay is over, if it is meant for them.
    @Override
    public void playerTouch(Player player) {
        if (level().isClientSide() || pickupDelay != 0 || target != null && !target.equals(player.getUUID())) {
            return;
        }
        int count = item.getCount();
        if (player.getInventory().add(item)) {
            player.take(this, count - item.getCount());
            if (item.isEmpty()) {
                discard();
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0 && pickupDelay != 32767) {
            pickupDelay--;
        }
        // Age only counts up here, so an item never despawns, while Minecraft removes it once it
        // reaches 6000 ticks and never advances an age of -32768.
        age++;
        if (item.isEmpty()) {
            discard();
        }
    }
}
