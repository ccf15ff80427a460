// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributes: the vanilla environment attributes the mod names.
package net.minecraft.world.attribute;

import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.biome.MobSpawnSettings;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class EnvironmentAttributes {
    public static final EnvironmentAttribute<Vector3fc> FOG_COLOR = color(0.75F, 0.85F, 1.0F);
    public static final EnvironmentAttribute<Float> FOG_START_DISTANCE = number(0.0F);
    public static final EnvironmentAttribute<Float> FOG_END_DISTANCE = number(1024.0F);
    public static final EnvironmentAttribute<Float> SKY_FOG_END_DISTANCE = number(512.0F);
    public static final EnvironmentAttribute<Vector3fc> SKY_COLOR = color(0.47F, 0.65F, 1.0F);
    public static final EnvironmentAttribute<Vector3fc> SKY_LIGHT_COLOR = color(1.0F, 1.0F, 1.0F);
    public static final EnvironmentAttribute<Float> SKY_LIGHT_FACTOR = number(1.0F);
    public static final EnvironmentAttribute<Float> SKY_LIGHT_LEVEL = number(15.0F);
    public static final EnvironmentAttribute<Float> STAR_BRIGHTNESS = number(0.0F);
    public static final EnvironmentAttribute<Float> SUN_ANGLE = number(0.0F);
    public static final EnvironmentAttribute<Float> CLOUD_HEIGHT = number(192.33F);
    public static final EnvironmentAttribute<Boolean> MONSTERS_BURN = flag(false);
    public static final EnvironmentAttribute<Boolean> RESPAWN_ANCHOR_WORKS = flag(false);
    /** Beds let one sleep in the dark and set the spawn at any time, as in the overworld. */
    public static final EnvironmentAttribute<BedRule> BED_RULE = EnvironmentAttribute.builder(AttributeTypes.BED_RULE)
            .defaultValue(new BedRule(BedRule.Rule.WHEN_DARK, BedRule.Rule.ALWAYS, false, false,
                    Optional.of(Component.translatable("block.minecraft.bed.no_sleep")))).build();
    public static final EnvironmentAttribute<MobSpawnSettings> NATURAL_MOB_SPAWNS =
            EnvironmentAttribute.builder(new AttributeType<MobSpawnSettings>("mob_spawns")).defaultValue(MobSpawnSettings.EMPTY).notPositional().build();

    private static EnvironmentAttribute<Vector3fc> color(float r, float g, float b) {
        return EnvironmentAttribute.builder(AttributeTypes.RGB_COLOR).defaultValue((Vector3fc) new Vector3f(r, g, b)).build();
    }

    private static EnvironmentAttribute<Float> number(float value) {
        return EnvironmentAttribute.builder(AttributeTypes.FLOAT).defaultValue(value).build();
    }

    private static EnvironmentAttribute<Boolean> flag(boolean value) {
        return EnvironmentAttribute.builder(AttributeTypes.BOOLEAN).defaultValue(value).notPositional().build();
    }
}
