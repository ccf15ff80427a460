package me.welbevik.unbound.mc.sound;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** Helpers for sound event ids and copying a sound event's range behaviour. */
public final class Sounds {
	private Sounds() {
	}

	public static Identifier id(SoundEvent event) {
		return event.location();
	}

	public static SoundEvent like(SoundEvent source, Identifier id) {
		// A fixed-range event reports the same range at any volume. A variable one grows with
		// volume (32 at 2, 64 at 4), so a mismatch means variable.
		float fixedRange = source.getRange(2);
		if (fixedRange != source.getRange(4)) {
			return SoundEvent.createVariableRangeEvent(id);
		}

		return SoundEvent.createFixedRangeEvent(id, fixedRange);
	}
}
