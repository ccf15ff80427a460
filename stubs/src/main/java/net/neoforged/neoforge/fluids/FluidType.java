// Stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidType: a fluid's shared properties (name, density, sounds, ...), kept as given.
package net.neoforged.neoforge.fluids;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.pathfinder.PathType;
import net.neoforged.neoforge.common.SoundAction;

import org.jspecify.annotations.Nullable;

public class FluidType {
    private final Properties properties;

    public FluidType(Properties properties) {
        this.properties = properties;
    }

    public String getDescriptionId() {
        return properties.descriptionId;
    }

    public int getLightLevel() {
        return properties.lightLevel;
    }

    public int getDensity() {
        return properties.density;
    }

    public int getTemperature() {
        return properties.temperature;
    }

    public int getViscosity() {
        return properties.viscosity;
    }

    public boolean isLighterThanAir() {
        return properties.density <= 0;
    }

    public boolean canSwim() {
        return properties.canSwim;
    }

    public boolean canDrown() {
        return properties.canDrown;
    }

    public boolean canExtinguish() {
        return properties.canExtinguish;
    }

    public boolean canPushEntity() {
        return properties.canPushEntity;
    }

    public boolean supportsBoating() {
        return properties.supportsBoating;
    }

    public boolean canHydrate() {
        return properties.canHydrate;
    }

    public boolean isWaterLike() {
        return properties.waterLike;
    }

    public double getMotionScale() {
        return properties.motionScale;
    }

    public float getFallDistanceModifier() {
        return properties.fallDistanceModifier;
    }

    public @Nullable PathType getPathType() {
        return properties.pathType;
    }

    public @Nullable PathType getAdjacentPathType() {
        return properties.adjacentPathType;
    }

    public @Nullable SoundEvent getSound(SoundAction action) {
        return properties.sounds.get(action);
    }

    // How an item entity drifts in this fluid; movement is physics, so the plain type leaves it as it is.
    public void setItemMovement(ItemEntity entity) {
    }

    public static final class Properties {
        private String descriptionId = "";
        private int lightLevel;
        private int density = 1000;
        private int temperature = 300;
        private int viscosity = 1000;
        private boolean canSwim = true;
        private boolean canDrown;
        private boolean canExtinguish;
        private boolean canPushEntity = true;
        private boolean supportsBoating;
        private boolean canHydrate;
        private boolean waterLike;
        private double motionScale = 0.014D;
        private float fallDistanceModifier = 0.5F;
        private @Nullable PathType pathType;
        private @Nullable PathType adjacentPathType;
        private final Map<SoundAction, SoundEvent> sounds = new LinkedHashMap<>();

        private Properties() {
        }

        public static Properties create() {
            return new Properties();
        }

        public Properties descriptionId(String descriptionId) {
            this.descriptionId = descriptionId;
            return this;
        }

        public Properties lightLevel(int lightLevel) {
            this.lightLevel = lightLevel;
            return this;
        }

        public Properties density(int density) {
            this.density = density;
            return this;
        }

        public Properties temperature(int temperature) {
            this.temperature = temperature;
            return this;
        }

        public Properties viscosity(int viscosity) {
            this.viscosity = viscosity;
            return this;
        }

        public Properties canSwim(boolean canSwim) {
            this.canSwim = canSwim;
            return this;
        }

        public Properties canDrown(boolean canDrown) {
            this.canDrown = canDrown;
            return this;
        }

        public Properties canExtinguish(boolean canExtinguish) {
            this.canExtinguish = canExtinguish;
            return this;
        }

        public Properties canPushEntity(boolean canPushEntity) {
            this.canPushEntity = canPushEntity;
            return this;
        }

        public Properties supportsBoating(boolean supportsBoating) {
            this.supportsBoating = supportsBoating;
            return this;
        }

        public Properties canHydrate(boolean canHydrate) {
            this.canHydrate = canHydrate;
            return this;
        }

        public Properties isWaterLike(boolean waterLike) {
            this.waterLike = waterLike;
            return this;
        }

        public Properties motionScale(double motionScale) {
            this.motionScale = motionScale;
            return this;
        }

        public Properties fallDistanceModifier(float fallDistanceModifier) {
            this.fallDistanceModifier = fallDistanceModifier;
            return this;
        }

        public Properties pathType(@Nullable PathType pathType) {
            this.pathType = pathType;
            return this;
        }

        public Properties adjacentPathType(@Nullable PathType adjacentPathType) {
            this.adjacentPathType = adjacentPathType;
            return this;
        }

        public Properties sound(SoundAction action, SoundEvent sound) {
            sounds.put(action, sound);
            return this;
        }
    }
}
