/*
 * Stores weapon mastery as an immutable xp and level pair, with save and network codecs.
 */
package me.welbevik.unbound.gear;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.ExtraCodecs;

/**
 * The mastery state carried on a gear weapon: accumulated xp and the
 * current level.
 */
public record Mastery(int xp, int level) {

    /**
     * This matches the codec defaults, so a saved entry missing both fields decodes equal to
     * FRESH.
     */
    public static final Mastery FRESH = new Mastery(0, 1);

    /**
     * Saved data must have xp of 0 or more and level of 1 or more. Missing fields default to 0 and
     * 1.
     */
    public static final Codec<Mastery> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("xp", 0).forGetter(Mastery::xp),
            ExtraCodecs.POSITIVE_INT.optionalFieldOf("level", 1).forGetter(Mastery::level))
            .apply(instance, Mastery::new));

    /**
     * Network form: xp first, then level, as var ints.
     */
    public static final StreamCodec<ByteBuf, Mastery> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, Mastery::xp,
            ByteBufCodecs.VAR_INT, Mastery::level,
            Mastery::new);
}
