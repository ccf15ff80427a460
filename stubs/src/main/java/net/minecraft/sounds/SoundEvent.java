// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent: a sound's id and how far it carries.
package net.minecraft.sounds;

import java.util.Optional;
import net.minecraft.resources.Identifier;

/**
 * Unlike Minecraft's record, carries no codecs for saving or network sync.
 */
public record SoundEvent(Identifier location, Optional<Float> fixedRange) {
    private static final float DEFAULT_RANGE = 16.0F;

    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location, Optional.empty());
    }

    public static SoundEvent createFixedRangeEvent(Identifier location, float range) {
        return new SoundEvent(location, Optional.of(range));
    }

    public float getRange(float volume) {
        return fixedRange.orElse(volume > 1.0F ? DEFAULT_RANGE * volume : DEFAULT_RANGE);
    }
}
