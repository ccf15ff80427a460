// Stand-in for Minecraft's net.minecraft.network.chat.ComponentSerialization: codecs that write components as text-component data.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component value) {
            return DataResult.success(encode(ops, value));
        }

        @Override
        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            return decode(ops, input);
        }
    };
    /**
     * Sends the component as a length-prefixed JSON string, whereas Minecraft's stream codecs send
     * it as NBT through the codec. The trusted codec below is the same object here.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(
            (buf, component) -> buf.writeUtf(encode(JsonOps.INSTANCE, component).toString(), Integer.MAX_VALUE),
            buf -> {
                JsonElement json = JsonParser.parseString(buf.readUtf(Integer.MAX_VALUE));
                return decode(JsonOps.INSTANCE, json).getOrThrow();
            });
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = STREAM_CODEC;

    private static <T> T encode(DynamicOps<T> ops, Component component) {
        Map<String, T> map = new LinkedHashMap<>();
        ComponentContents contents = component.getContents();
        if (contents instanceof TranslatableContents t) {
            map.put("translate", ops.createString(t.getKey()));
            if (t.getFallback() != null) map.put("fallback", ops.createString(t.getFallback()));
            if (t.getArgs().length > 0) {
                List<T> args = new ArrayList<>();
                for (Object arg : t.getArgs()) {
                    // Non-component arguments are written as strings here, while Minecraft writes
                    // numbers and booleans as such.
                    args.add(arg instanceof Component c ? encode(ops, c) : ops.createString(String.valueOf(arg)));
                }
                map.put("with", ops.createList(args.stream()));
            }
        } else if (contents instanceof KeybindContents k) {
            map.put("keybind", ops.createString(k.name()));
        } else {
            map.put("text", ops.createString(contents instanceof ComponentContents.Literal l ? l.text() : ""));
        }
        // Click and hover events are never written here, and bold, italic and underlined only when
        // true. Minecraft keeps the events and explicit false values.
        Style style = component.getStyle();
        if (style.getColor() != null) map.put("color", ops.createString(style.getColor().toString()));
        if (style.isBold()) map.put("bold", ops.createBoolean(true));
        if (style.isItalic()) map.put("italic", ops.createBoolean(true));
        if (style.isUnderlined()) map.put("underlined", ops.createBoolean(true));
        if (style.getInsertion() != null) map.put("insertion", ops.createString(style.getInsertion()));
        if (!component.getSiblings().isEmpty()) {
            map.put("extra", ops.createList(component.getSiblings().stream().map(sibling -> encode(ops, sibling))));
        }
        return ops.createMap(map);
    }

    private static <T> DataResult<Component> decode(DynamicOps<T> ops, T input) {
        Optional<String> plain = ops.getStringValue(input).result();
        if (plain.isPresent()) return DataResult.success(Component.literal(plain.get()));
        Optional<Map<String, T>> found = ops.getMap(input).result();
        if (found.isEmpty()) return DataResult.error(() -> "Not a text component: " + input);
        Map<String, T> map = found.get();
        MutableComponent out;
        if (map.containsKey("translate")) {
            String key = string(ops, map.get("translate"));
            String fallback = map.containsKey("fallback") ? string(ops, map.get("fallback")) : null;
            List<Object> args = new ArrayList<>();
            if (map.containsKey("with")) {
                for (T arg : ops.getStream(map.get("with")).result().orElse(Stream.empty()).toList()) {
                    args.add(decode(ops, arg).result().orElse(Component.empty()));
                }
            }
            out = Component.translatableWithFallback(key, fallback, args.toArray());
        } else if (map.containsKey("keybind")) {
            out = Component.keybind(string(ops, map.get("keybind")));
        } else {
            out = Component.literal(map.containsKey("text") ? string(ops, map.get("text")) : "");
        }
        Style style = Style.EMPTY;
        if (map.containsKey("color")) {
            String color = string(ops, map.get("color"));
            // Only colours that start with # are read, so a named colour such as red is dropped
            // here, while Minecraft accepts it.
            if (color.startsWith("#")) style = style.withColor(Integer.parseInt(color.substring(1), 16));
        }
        if (flag(ops, map.get("bold"))) style = style.withBold(true);
        if (flag(ops, map.get("italic"))) style = style.withItalic(true);
        if (flag(ops, map.get("underlined"))) style = style.withUnderlined(true);
        if (map.containsKey("insertion")) style = style.withInsertion(string(ops, map.get("insertion")));
        out.setStyle(style);
        if (map.containsKey("extra")) {
            for (T sibling : ops.getStream(map.get("extra")).result().orElse(Stream.empty()).toList()) {
                decode(ops, sibling).result().ifPresent(out::append);
            }
        }
        return DataResult.success(out);
    }

    private static <T> String string(DynamicOps<T> ops, T value) {
        return ops.getStringValue(value).result().orElse("");
    }

    private static <T> boolean flag(DynamicOps<T> ops, T value) {
        return value != null && ops.getBooleanValue(value).result().orElse(false);
    }
}
