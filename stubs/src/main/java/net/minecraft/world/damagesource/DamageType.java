// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageType: a kind of damage by message id.
package net.minecraft.world.damagesource;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record DamageType(String msgId, float exhaustion) {
    /** A damage type as a data pack writes it; its scaling and effects stay unread, the stand-in deals no difficulty scaling. */
    public static final Codec<DamageType> DIRECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("message_id").forGetter(DamageType::msgId),
            Codec.FLOAT.fieldOf("exhaustion").forGetter(DamageType::exhaustion)
    ).apply(instance, DamageType::new));
}
