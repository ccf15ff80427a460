// Stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes: the game's particle types the mod names.
package net.minecraft.core.particles;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public final class ParticleTypes {
    public static final ParticleType<BlockParticleOption> BLOCK = register("block", new ParticleType<BlockParticleOption>(false) {
        @Override
        public MapCodec<BlockParticleOption> codec() {
            return BlockParticleOption.codec(this);
        }

        @Override
        public StreamCodec<? super RegistryFriendlyByteBuf, BlockParticleOption> streamCodec() {
            return BlockParticleOption.streamCodec(this);
        }
    });
    public static final SimpleParticleType END_ROD = register("end_rod", new SimpleParticleType(false));
    public static final SimpleParticleType UNDERWATER = register("underwater", new SimpleParticleType(false));

    /**
     * Sends the type's identifier before the type's own encoding, where the game's stream codec
     * sends the particle type as its numeric registry id.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ParticleOptions> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ParticleOptions decode(RegistryFriendlyByteBuf buffer) {
            Identifier id = buffer.readIdentifier();
            ParticleType<?> type = BuiltInRegistries.PARTICLE_TYPE.getValue(id);
            if (type == null) throw new IllegalStateException("Unknown particle type: " + id);
            return type.streamCodec().decode(buffer);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, ParticleOptions value) {
            Identifier id = BuiltInRegistries.PARTICLE_TYPE.getKey(value.getType());
            if (id == null) throw new IllegalStateException("Unregistered particle type: " + value.getType());
            buffer.writeIdentifier(id);
            encodeWith(value.getType(), buffer, value);
        }
    };

    @SuppressWarnings("unchecked")
    private static <T extends ParticleOptions> void encodeWith(ParticleType<T> type, RegistryFriendlyByteBuf buffer, ParticleOptions value) {
        type.streamCodec().encode(buffer, (T) value);
    }

    private static <T extends ParticleType<?>> T register(String name, T type) {
        return net.minecraft.core.Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace(name), type);
    }
}
