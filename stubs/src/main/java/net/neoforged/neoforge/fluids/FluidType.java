// Stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidType: a fluid's shared properties (name, density, sounds, ...), kept as given.
package net.neoforged.neoforge.fluids;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.pathfinder.PathType;
import net.neoforged.neoforge.common.SoundAction;

import org.jspecify.annotations.Nullable;

/**
 * Unlike NeoForge's FluidType, this stub keeps the properties without exposing them: it has no
 * getters such as getDensity or getViscosity, so nothing reads them back.
 */
public class FluidType {
    private final Properties properties;

    public FluidType(Properties properties) {
        this.properties = properties;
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
        /**
         * Both path types start as null here, where NeoForge defaults them to PathType.WATER and
         * PathType.WATER_BORDER.
         */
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
