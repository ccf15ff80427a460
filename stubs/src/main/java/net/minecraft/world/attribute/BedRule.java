// Stand-in for Minecraft's net.minecraft.world.attribute.BedRule: whether beds let players sleep and set spawn in a dimension.
package net.minecraft.world.attribute;

import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public record BedRule(Rule canSleep, Rule canSetSpawn, boolean destroyOnUse, boolean destroyOnLeave,
        Optional<Component> errorMessage) {
    public boolean canSetSpawn(Level level) {
        return canSetSpawn.test(level);
    }

    public enum Rule {
        ALWAYS,
        WHEN_DARK,
        NEVER;

        public boolean test(Level level) {
            return switch (this) {
                case ALWAYS -> true;
                case WHEN_DARK -> !level.isBrightOutside();
                case NEVER -> false;
            };
        }
    }
}
