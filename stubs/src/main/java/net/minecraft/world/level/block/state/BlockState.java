// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: one block with one set of property values.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Every combination of property values gets one shared state, which the factory makes on first
 * request and then caches; Minecraft instead builds every combination when the definition is
 * created.
 */
public class BlockState extends BlockBehaviour.BlockStateBase {
    /** Writes {"Name": block id, "Properties": {name: value}} and reads it back through the block registry. */
    public static final Codec<BlockState> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BlockState state) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            if (id == null) {
                return DataResult.error(() -> "Unregistered block " + state.getBlock());
            }
            Map<String, T> entries = new LinkedHashMap<>();
            entries.put("Name", ops.createString(id.toString()));
            if (!state.getValues().isEmpty()) {
                Map<String, T> properties = new LinkedHashMap<>();
                for (Map.Entry<Property<?>, Comparable<?>> entry : state.getValues().entrySet()) {
                    properties.put(entry.getKey().getName(), ops.createString(nameOf(entry.getKey(), entry.getValue())));
                }
                entries.put("Properties", ops.createMap(properties));
            }
            return DataResult.success(ops.createMap(entries));
        }

        @Override
        public <T> DataResult<BlockState> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                T name = map.get("Name");
                if (name == null) {
                    return DataResult.error(() -> "Block state without a Name: " + input);
                }
                return ops.getStringValue(name).flatMap(text -> {
                    Block block = BuiltInRegistries.BLOCK.getOptional(Identifier.parse(text)).orElse(null);
                    if (block == null) {
                        return DataResult.error(() -> "Unknown block " + text);
                    }
                    BlockState state = block.defaultBlockState();
                    T properties = map.get("Properties");
                    if (properties != null) {
                        Map<String, T> values = ops.getMap(properties).result().orElse(Map.of());
                        for (Map.Entry<String, T> entry : values.entrySet()) {
                            Property<?> property = block.getStateDefinition().getProperty(entry.getKey());
                            String value = ops.getStringValue(entry.getValue()).result().orElse(null);
                            if (property != null && value != null) {
                                state = withParsed(state, property, value);
                            }
                        }
                    }
                    return DataResult.success(state);
                });
            });
        }
    };

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values, StateDefinition<Block, BlockState> definition) {
        super(owner, values, definition);
    }

    @Override
    protected BlockState asState() {
        return this;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String nameOf(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    private static <T extends Comparable<T>> BlockState withParsed(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(parsed -> state.setValue(property, parsed)).orElse(state);
    }
}
