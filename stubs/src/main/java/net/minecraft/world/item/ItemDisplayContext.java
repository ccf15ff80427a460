// Stand-in for Minecraft's net.minecraft.world.item.ItemDisplayContext: where an item model is shown.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import java.util.Locale;

public enum ItemDisplayContext {
    NONE,
    THIRD_PERSON_LEFT_HAND,
    THIRD_PERSON_RIGHT_HAND,
    FIRST_PERSON_LEFT_HAND,
    FIRST_PERSON_RIGHT_HAND,
    HEAD,
    GUI,
    GROUND,
    FIXED,
    ON_SHELF;

    /**
     * Lowercased enum names; Minecraft writes thirdperson_lefthand and the like.
     */
    public static final Codec<ItemDisplayContext> CODEC = Codec.STRING.xmap(
            name -> valueOf(name.toUpperCase(Locale.ROOT)), context -> context.name().toLowerCase(Locale.ROOT));
}
