package me.welbevik.unbound.client.render;

import com.geckolib.cache.GeckoLibResources;

import java.util.HashMap;
import java.util.Map;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.Field;
import me.welbevik.unbound.machine.device.InductorBlockEntity;
import me.welbevik.unbound.machine.energy.Beam;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.machine.energy.EntangledBlockEntity;
import me.welbevik.unbound.machine.fuel.GantryBlockEntity;
import me.welbevik.unbound.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Util;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

/**
 * Decides whether a block entity's model can be on screen.
 *
 * <p>Its model has to be consulted: a culling box that covers only the block would hide
 * parts of the model that stick out of it.
 */
public final class NodeBox {
    /**
     * Margin kept around each point a beam reaches.
     */
    private static final double RAY = 1.5;

    /**
     * Re-read a model's reach this long after it was cached.
     */
    private static final long FRESH = 5_000L;

    /**
     * The cached reach of a model, with the time in milliseconds it was read.
     */
    private record Known(ModelReach reach, long stamp) {
    }

    /**
     * Keyed by model name, so every block sharing a model shares one entry.
     */
    private static final Map<String, Known> REACH = new HashMap<>();

    private NodeBox() {
    }

    /**
     * Is there even a chance this block can appear on screen?
     */
    public static boolean inFrame(BlockEntity self) {
        // While probing models, or under a shader pack, everything is drawn.
        if (ModelReach.probe == 2 || RenderCompat.shaderPack()) return true;

        // Devices whose models reach far beyond their block are always drawn.
        if (self instanceof GantryBlockEntity
                || self instanceof InductorBlockEntity
                || self instanceof EntangledBlockEntity) {
            return true;
        }

        var at = self.getBlockPos();
        var minecraft = Minecraft.getInstance();

        // Holding a tuner shows every device.
        var player = minecraft.player;
        if (player != null
                && (player.getMainHandItem().is(ModItems.TUNER.get())
                    || player.getOffhandItem().is(ModItems.TUNER.get()))) {
            return true;
        }

        var reach = reach(self).block(at);
        // A field host reaches out across its field.
        if (self instanceof Field.Host host) {
            // The box grows on every side by 1.25 times the field's widest extent plus 3. For
            // example, widest 8 inflates it by 13.
            reach = reach.inflate(host.field().widest() * 1.25 + 3);
        }
        // Enclose the node's beams as well.
        if (self instanceof EnergyNode node && !node.links().isEmpty()) {
            double minX = reach.minX, minY = reach.minY, minZ = reach.minZ;
            double maxX = reach.maxX, maxY = reach.maxY, maxZ = reach.maxZ;
            for (var other : node.links()) {
                // A blocked beam is enclosed up to the far node, an open one up to its middle.
                double t = node.beam(other).sight() == Beam.Sight.BLOCKED ? 1 : 0.5;
                double ox = at.getX() + 0.5 + (other.getX() + 0.5 - at.getX() - 0.5) * t;
                double oy = at.getY() + 0.5 + (other.getY() + 0.5 - at.getY() - 0.5) * t;
                double oz = at.getZ() + 0.5 + (other.getZ() + 0.5 - at.getZ() - 0.5) * t;
                minX = Math.min(minX, ox - RAY);
                minY = Math.min(minY, oy - RAY);
                minZ = Math.min(minZ, oz - RAY);
                maxX = Math.max(maxX, ox + RAY);
                maxY = Math.max(maxY, oy + RAY);
                maxZ = Math.max(maxZ, oz + RAY);
            }
            // Only built when the node has links. An unlinked node keeps the model or field box.
            reach = new AABB(minX, minY, minZ, maxX, maxY, maxZ);
        }

        return minecraft.gameRenderer.mainCamera().getCullFrustum().isVisible(reach);
    }

    private static ModelReach reach(BlockEntity self) {
        var name = self instanceof DeviceBlockEntity device ? device.modelName()
                : BuiltInRegistries.BLOCK.getKey(self.getBlockState().getBlock()).getPath();
        long now = Util.getMillis();
        var known = REACH.get(name);
        // An entry older than 5 seconds is read again from the baked model, so reloaded models are
        // picked up.
        if (known == null || now - known.stamp() > FRESH) {
            // The model is looked up under "machine/" plus the device's model name, or plus the
            // block's registry path.
            known = new Known(ModelReach.of(GeckoLibResources.getBakedModels()
                    .getModel(ModCommon.id("machine/" + name))), now);
            REACH.put(name, known);
        }
        return known.reach();
    }
}
