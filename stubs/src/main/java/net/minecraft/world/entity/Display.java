// Stand-in for Minecraft's net.minecraft.world.entity.Display: display entities showing an item or a block state.
package net.minecraft.world.entity;

import com.mojang.math.Transformation;
import net.minecraft.util.Brightness;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import org.jspecify.annotations.Nullable;

public abstract class Display extends Entity {
    /**
     * Nothing in this stub sets this field, so it stays null. Minecraft builds it on the client
     * from the display's synced data.
     */
    private @Nullable RenderState renderState;
    private @Nullable Transformation transformation;
    private int transformationInterpolationDuration;
    private int transformationInterpolationDelay;
    private @Nullable Brightness brightnessOverride;
    private float viewRange = 1.0F;
    private int posRotInterpolationDuration;

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public @Nullable RenderState renderState() {
        return renderState;
    }

    private void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    private void setTransformationInterpolationDuration(int ticks) {
        this.transformationInterpolationDuration = ticks;
    }

    private void setTransformationInterpolationDelay(int ticks) {
        this.transformationInterpolationDelay = ticks;
    }

    private void setBrightnessOverride(@Nullable Brightness brightness) {
        this.brightnessOverride = brightness;
    }

    private void setViewRange(float range) {
        this.viewRange = range;
    }

    private void setPosRotInterpolationDuration(int ticks) {
        this.posRotInterpolationDuration = ticks;
    }

    public enum BillboardConstraints {
        FIXED,
        VERTICAL,
        HORIZONTAL,
        CENTER
    }

    @FunctionalInterface
    public interface GenericInterpolator<T> {
        static <T> GenericInterpolator<T> constant(T value) {
            return progress -> value;
        }

        T get(float progress);
    }

    @FunctionalInterface
    public interface FloatInterpolator {
        static FloatInterpolator constant(float value) {
            return progress -> value;
        }

        float get(float progress);
    }

    public record RenderState(GenericInterpolator<Transformation> transformation, BillboardConstraints billboardConstraints,
            int brightnessOverride, FloatInterpolator shadowRadius, FloatInterpolator shadowStrength, int glowColorOverride) {
    }

    public static class ItemDisplay extends Display {
        private ItemStack itemStack = ItemStack.EMPTY;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public ItemStack getItemStack() {
            return itemStack;
        }

        public void setItemStack(ItemStack itemStack) {
            this.itemStack = itemStack;
        }

        @Override
        public SlotAccess getSlot(int slot) {
            if (slot != 0) {
                return super.getSlot(slot);
            }
            return new SlotAccess() {
                @Override
                public ItemStack get() {
                    return itemStack;
                }

                @Override
                public boolean set(ItemStack stack) {
                    setItemStack(stack);
                    return true;
                }
            };
        }
    }

    public static class BlockDisplay extends Display {
        /**
         * This starts as null in this stub. In Minecraft a new block display holds air.
         */
        private @Nullable BlockState blockState;

        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public @Nullable BlockState getBlockState() {
            return blockState;
        }

        public void setBlockState(BlockState blockState) {
            this.blockState = blockState;
        }
    }

    public static class TextDisplay extends Display {
        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }
    }
}
