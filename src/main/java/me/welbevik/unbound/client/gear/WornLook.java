/*
 * Renders a worn item attached to a named part of an entity model, using the item's usual model.
 * Layout entries are parsed from a JSON render list once per item and cached. On each call, submit
 * applies the model root's and the part's transforms, centres on the part's cube box, shifts by
 * the entry's offset, flips into item space and queues the item for drawing. Items outside this
 * mod's namespace, or without a layout file, draw nothing.
 */
package me.welbevik.unbound.client.gear;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Transformation;
import com.mojang.serialization.JsonOps;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.ModCommon;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * Draws a worn item on a model part as the item's own model.
 *
 * <p>The layout is read from {@code trinkets/<item>.json} in this mod's resources, in the render
 * list form Trinkets uses. Only the item render type is supported; other types are skipped with a
 * warning.
 */
public final class WornLook {
    /**
     * One render list entry: the model part's name, an offset in half-box units, an optional extra
     * transform and the item display context.
     */
    private record Element(
        String part,
        Vector3f offset,
        Optional<Transformation> transformation,
        ItemDisplayContext context
    ) {
    }

    /** Read once per item and never cleared. */
    private static final Map<Item, List<Element>> LOOKS = new ConcurrentHashMap<>();

    private WornLook() {
    }

    public static void submit(
        Model<?> model,
        ItemStack stack,
        LivingEntity holder,
        PoseStack pose,
        SubmitNodeCollector nodes,
        int light,
        int color
    ) {
        // Empty lists are cached too, so a missing or broken file is looked up only once.
        List<Element> elements = LOOKS.computeIfAbsent(stack.getItem(), WornLook::read);
        if (elements.isEmpty()) {
            return;
        }
        ModelPart root = model.root();
        for (Element element : elements) {
            // An entry naming a part this model lacks is skipped without a warning.
            if (!root.hasChild(element.part())) {
                continue;
            }
            ModelPart part = root.getChild(element.part());
            pose.pushPose();
            // The root's transform, then the part's own.
            root.translateAndRotate(pose);
            part.translateAndRotate(pose);
            // Centre on the part's box, then shift by the offset measured in box sizes.
            float[] bounds = bounds(part);
            Vector3f offset = element.offset();
            // Cube bounds are in sixteenths of a block, so dividing by 32 halves and converts in
            // one step: the centre is (min+max)/32, and an offset of 1 moves half the box. For
            // example, a Y box from 0 to 12 has centre 0.375, and offset.y 1 moves it to 0, the
            // box's top edge, since Y points down. The Y and Z terms are subtracted to match the
            // flip below.
            pose.translate(
                (bounds[0] + bounds[3]) / 32 + (bounds[3] - bounds[0]) / 32 * offset.x(),
                (bounds[1] + bounds[4]) / 32 - (bounds[4] - bounds[1]) / 32 * offset.y(),
                (bounds[2] + bounds[5]) / 32 - (bounds[5] - bounds[2]) / 32 * offset.z()
            );
            // Flip Y and Z into item model space.
            pose.scale(1.0f, -1.0f, -1.0f);
            element.transformation().ifPresent(pose::mulPose);

            // A fresh render state for each entry is filled from the item's model for this holder
            // and display context, then queued at the current pose.
            ItemStackRenderState render = new ItemStackRenderState();
            Minecraft.getInstance()
                .getItemModelResolver()
                .updateForLiving(render, stack, element.context(), holder);
            render.submit(pose, nodes, light, OverlayTexture.NO_OVERLAY, color);
            pose.popPose();
        }
    }

    /**
     * The box of the part's own cubes as min x, y, z then max x, y, z; if the part has no cubes of its
     * own, the box of its children's cubes; zeros if there are none at all.
     */
    private static float[] bounds(ModelPart part) {
        // Minimum slots start at positive infinity and maximum slots at negative infinity, so the
        // first cube sets them; afterwards, min <= max shows that a cube was seen.
        float[] base = {
            Float.POSITIVE_INFINITY,
            Float.POSITIVE_INFINITY,
            Float.POSITIVE_INFINITY,
            Float.NEGATIVE_INFINITY,
            Float.NEGATIVE_INFINITY,
            Float.NEGATIVE_INFINITY
        };
        // base gathers only the part's own cubes, and drawn gathers every cube, children included.
        float[] drawn = base.clone();
        part.visit(
            new PoseStack(),
            (pose, path, index, cube) -> {
                // An empty path means the cube belongs to the part itself rather than to a child.
                for (float[] box : path.isEmpty() ? new float[][] { base, drawn } : new float[][] { drawn }) {
                    box[0] = Math.min(box[0], cube.minX);
                    box[1] = Math.min(box[1], cube.minY);
                    box[2] = Math.min(box[2], cube.minZ);
                    box[3] = Math.max(box[3], cube.maxX);
                    box[4] = Math.max(box[4], cube.maxY);
                    box[5] = Math.max(box[5], cube.maxZ);
                }
            }
        );
        // With no cubes at all, the zeros place the item at the part's origin, where the offset
        // has no effect.
        return base[0] <= base[3] ? base : (drawn[0] <= drawn[3] ? drawn : new float[6]);
    }

    private static List<Element> read(Item item) {
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        // Only items registered under this namespace get a layout.
        if (!id.getNamespace().equals("unbound")) {
            return List.of();
        }
        Optional<Resource> file = Minecraft.getInstance()
            .getResourceManager()
            .getResource(ModCommon.id("trinkets/" + id.getPath() + ".json"));
        if (file.isEmpty()) {
            return List.of();
        }
        List<Element> out = new ArrayList<>();
        // Any failure, such as bad JSON, a missing render array, an offset with fewer than three
        // values or a missing model_part, discards every entry for the item, not just the bad one.
        try (Reader reader = file.get().openAsReader()) {
            JsonArray render = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("render");
            for (JsonElement entry : render) {
                JsonObject obj = entry.getAsJsonObject();
                // An entry without a type counts as an item entry.
                String type = obj.has("type") ? obj.get("type").getAsString() : "item";
                if (!type.equals("item") && !type.equals("trinkets:item")) {
                    ModCommon.LOGGER.warn("Worn look of {}: render type {} is not supported outside Trinkets", id, type);
                    continue;
                }
                Vector3f offset = new Vector3f();
                if (obj.has("offset")) {
                    JsonArray array = obj.getAsJsonArray("offset");
                    offset.set(
                        array.get(0).getAsFloat(),
                        array.get(1).getAsFloat(),
                        array.get(2).getAsFloat()
                    );
                }
                // A transformation that fails to parse is dropped and the entry is drawn without
                // it; a display context that fails to parse falls back to NONE.
                Optional<Transformation> transformation = obj.has("transformation")
                    ? Transformation.EXTENDED_CODEC
                        .parse(JsonOps.INSTANCE, obj.get("transformation"))
                        .result()
                    : Optional.empty();
                ItemDisplayContext context = obj.has("display_context")
                    ? ItemDisplayContext.CODEC
                        .parse(JsonOps.INSTANCE, obj.get("display_context"))
                        .result()
                        .orElse(ItemDisplayContext.NONE)
                    : ItemDisplayContext.NONE;
                out.add(new Element(obj.get("model_part").getAsString(), offset, transformation, context));
            }
        } catch (Exception e) {
            ModCommon.LOGGER.warn("Worn look of {} is broken: {}", id, e.toString());
            return List.of();
        }
        // The cached list is an unmodifiable copy, so callers cannot change the stored entries.
        return List.copyOf(out);
    }
}
