package me.welbevik.unbound.compat.culling;

import dev.tr7zw.entityculling.EntityCullingModBase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.airlock.AirlockBlockEntity;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.CreatureKind;
import me.welbevik.unbound.creature.boss.BossCreature;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Keeps big bosses, ships and other entities of the mod, and airlock block
 * entities, out of Entity Culling's occlusion culling.
 */
public final class CullingCompat {

	// whether an entity type belongs to the mod, cached per type
	private static final Map<EntityType<?>, Boolean> OURS = new ConcurrentHashMap<>();

	private CullingCompat() {}

	public static void init() {
		var mod = EntityCullingModBase.instance;
		// The plugin is loaded but has no instance yet; nothing is registered, so its culling
		// applies to everything.
		if (mod == null) {
			ModCommon.LOGGER.warn("Entity Culling is loaded but not started: big bosses and ships may be culled behind walls");
			return;
		}
		mod.addDynamicEntityWhitelist(CullingCompat::bigLook);
		mod.addDynamicBlockEntityWhitelist(be -> be instanceof AirlockBlockEntity);
		ModCommon.LOGGER.info("Entity Culling: big bosses, ships and beams of the mod are kept out of occlusion culling");
	}

	public static boolean bigLook(Entity entity) {
		// Creatures are judged by shape, not namespace, so small creatures of the mod stay
		// cullable.
		if (entity instanceof Creature creature)
			// bosses, drifters and wide swimmers are never culled; other creatures stay cullable
			return creature instanceof BossCreature
				|| creature.kind().move() == CreatureKind.Move.DRIFT
				|| creature.kind().move() == CreatureKind.Move.SWIM && creature.getBbWidth() >= 2.5f;
		// Other entities are kept out of culling when their registry namespace is "unbound". The
		// namespace of a type never changes, so caching per type is enough.
		return OURS.computeIfAbsent(entity.getType(),
			type -> BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace()
				.equals("unbound"));
	}
}
