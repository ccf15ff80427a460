// Stand-in for Minecraft's net.minecraft.data.AtlasIds: the ids of the texture atlases the mod draws from.
package net.minecraft.data;

import net.minecraft.resources.Identifier;

public final class AtlasIds {
    public static final Identifier BLOCKS = Identifier.withDefaultNamespace("blocks");
    public static final Identifier CELESTIALS = Identifier.withDefaultNamespace("celestials");
    public static final Identifier GUI = Identifier.withDefaultNamespace("gui");
    public static final Identifier PARTICLES = Identifier.withDefaultNamespace("particles");
}
