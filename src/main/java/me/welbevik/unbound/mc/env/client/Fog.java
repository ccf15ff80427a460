package me.welbevik.unbound.mc.env.client;

import net.minecraft.client.renderer.fog.FogData;

/**
 * One frame's fog: the environmental, render-distance, sky and cloud distances and the colour,
 * held in the host's own fog values.
 *
 * <p>Built by {@link Fogs#frame}, changed by whichever fog applies, then installed by {@link Fogs#apply}.</p>
 */
public final class Fog extends FogData {
}
