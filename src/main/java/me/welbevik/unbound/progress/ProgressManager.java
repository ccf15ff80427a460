package me.welbevik.unbound.progress;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.addon.JournalHooks;
import me.welbevik.unbound.block.gate.GateRules;
import me.welbevik.unbound.block.telescope.ObservingSession;
import me.welbevik.unbound.block.telescope.TelescopeBlock;
import me.welbevik.unbound.creature.CreatureRoster;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.life.SuitLayer;
import me.welbevik.unbound.network.SyncProgressPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.radio.RadioWork;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModVillagers;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.sky.AddonSky;
import me.welbevik.unbound.sky.SkyMap;
import me.welbevik.unbound.sky.TelescopeTier;
import me.welbevik.unbound.space.SpaceProgress;
import me.welbevik.unbound.space.anomaly.Anomaly;
import me.welbevik.unbound.space.anomaly.BlindSpots;
import me.welbevik.unbound.space.depths.DepthsAnomalies;
import me.welbevik.unbound.space.epilogue.Epilogue;
import me.welbevik.unbound.space.mystery.Mystery;
import me.welbevik.unbound.space.rift.RiftAnomalies;
import me.welbevik.unbound.space.small.SmallWorlds;
import me.welbevik.unbound.worldgen.DeepDungeon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Observes the world and grants {@link GuideNode}s. */
public final class ProgressManager {
    /** Ticks between goal rescans. */
    private static final int CHECK_INTERVAL = 20;

    /** An observing session ends when the player walks this far from its telescope. */
    private static final double SESSION_REACH = 9;

    /** Delay in ticks before the first-join notice. */
    private static final int WELCOME_DELAY = 60;

    /** Players awaiting the welcome notice, and the tick it is due on. */
    private static final Map<ServerPlayer, Integer> WELCOME = new WeakHashMap<>();

    private ProgressManager() {}

    /**
     * Every ServerPlayer passed here must implement ProgressHolder, or the cast throws
     * ClassCastException.
     */
    public static Progress of(ServerPlayer player) {
        return ((ProgressHolder) player).unbound$progress();
    }

    /** Per-tick progress work for one player. */
    public static void tick(ServerPlayer player) {
        var holder = (ProgressHolder) player;
        // Scans run once every 20 ticks. The order matters: checkGoals runs after the other
        // checks, so nodes they grant this tick already count as parents. checkSession runs last.
        if (player.tickCount % CHECK_INTERVAL == 0) {
            giveJournal(player);
            welcome(player);
            checkPlaces(player);
            checkTrade(player);
            SpaceProgress.check(player);
            SmallWorlds.check(player);
            RadioWork.check(player);
            Mystery.check(player);
            Epilogue.check(player);
            checkGoals(player);
            checkSession(player, holder);
        }

        // The sync runs every tick, so grants from events between scans reach the client without
        // waiting for a scan. While there is no connection, the flag stays set and the send is
        // retried on the next tick.
        if (holder.unbound$needsSync() && player.connection != null) {
            holder.unbound$setNeedsSync(false);
            Services.NETWORK.sendToPlayer(player, new SyncProgressPayload(of(player).copy()));
        }
    }

    /**
     * Grants {@code id} if its guide node, when there is one, is available.
     * {@code false} when the node is not available or {@code id} is already held.
     */
    public static boolean grant(ServerPlayer player, String id) {
        var progress = of(player);
        var node = Guide.node(id);
        // Ids without a guide node (boss/, structure/, trade/ and so on) skip the availability
        // check and are granted whenever they are not already held.
        if (node != null && node.state(progress) != GuideNode.State.AVAILABLE) return false;
        // add is false for an id already held, so a duplicate neither syncs nor logs.
        if (!progress.add(id)) return false;

        ((ProgressHolder) player).unbound$setNeedsSync(true);
        ModCommon.LOGGER.debug("{} reached {}", player.getScoreboardName(), id);
        JournalHooks.granted(player, id);
        return true;
    }

    /**
     * Grants {@code node} after first reaching each missing parent whose goal is
     * met. With {@code byHolding}, parents with item goals are not checked for it.
     */
    private static boolean reach(ServerPlayer player, GuideNode node, boolean byHolding) {
        var progress = of(player);
        // A held node counts as reached, which ends the recursion at held ancestors.
        if (progress.has(node.id())) return true;
        for (var parentId : node.parents()) {
            var parent = Guide.node(parentId);
            // A missing parent blocks the grant when its id has no node, or when its goal is unmet
            // (item goals excuse this with byHolding), or when it cannot itself be reached.
            // Parents granted before a later parent fails stay granted.
            if (!progress.has(parentId) && (parent == null
                    || (!byHolding || !parent.goal().byItem()) && !met(player, parent.goal())
                    || !reach(player, parent, byHolding))) {
                return false;
            }
        }
        // Still goes through the availability check in grant, so this can be false even when every
        // parent is held.
        return grant(player, node.id());
    }

    /**
     * Only a Holding goal, or an Either with a held branch, counts here. Alone is not unwrapped,
     * so an Alone around a Holding gives false.
     */
    private static boolean held(ServerPlayer player, Goal goal) {
        return switch (goal) {
            case Goal.Holding h -> met(player, h);
            case Goal.Either e -> e.goals().stream().anyMatch(g -> held(player, g));
            default -> false;
        };
    }

    /** Reaches the node of every tier that {@code tier} reaches. */
    private static void reachTelescope(ServerPlayer player, TelescopeTier tier) {
        // Tiers whose id has no guide node are skipped.
        for (var other : TelescopeTier.values()) {
            var node = Guide.node(other.id());
            if (tier.reaches(other) && node != null) reach(player, node, true);
        }
    }

    /** Resets progress to the journal alone, or to every node when {@code full}. */
    public static void rewrite(ServerPlayer player, boolean full) {
        var progress = of(player);
        progress.clear();
        // The journal id is kept so giveJournal does not hand out a second journal item after a
        // reset.
        progress.add("journal");
        if (full) Guide.NODES.forEach(node -> progress.add(node.id()));
        ((ProgressHolder) player).unbound$setNeedsSync(true);
    }

    public static void startObserving(ServerPlayer player, ObservingSession session) {
        ((ProgressHolder) player).unbound$setSession(session);
        // Tier nodes are reached before first_light, so any of them among its parents are already
        // held when its availability is checked.
        reachTelescope(player, session.tier());
        grant(player, "first_light");
    }

    public static void stopObserving(ServerPlayer player) {
        ((ProgressHolder) player).unbound$setSession(null);
    }

    /** Whether a player other than {@code player} is observing through the telescope at {@code pos}. */
    public static boolean observedByOther(ServerLevel level, BlockPos pos, ServerPlayer player) {
        // Scans every online player on the server; a session matches only on the same dimension
        // and the same position.
        for (var watcher : level.getServer().getPlayerList().getPlayers()) {
            var held = session(watcher);
            if (watcher != player && held != null && held.dimension().equals(level.dimension())
                    && held.pos().equals(pos)) return true;
        }
        return false;
    }

    public static @Nullable ObservingSession session(ServerPlayer player) {
        return ((ProgressHolder) player).unbound$session();
    }

    public static void completeConstellation(ServerPlayer player, String group) {
        var constellation = SkyMap.constellation(group);

        var observing = session(player);
        if (constellation == null || observing == null
                || !observing.tier().reaches(constellation.tier())) {
            return;
        }

        // Stardust is paid only on the first grant, so a repeated completion gives nothing.
        // Example: a tier with ordinal 0 pays 3.
        if (grant(player, constellation.progressId())) {
            give(player, ModItems.STARDUST.get(), Stardust.reward(constellation));
            AddonSky.completed(player, constellation, key -> grant(player, key));
        }
    }

    /** A sky body discovered through the telescope: granted, then paid in stardust. */
    public static void discoverBody(ServerPlayer player, String id) {
        var body = SkyMap.body(id);

        var observing = session(player);
        if (body == null || observing == null || !observing.tier().reaches(body.tier())) {
            return;
        }

        // Only bodies visible from the current world count.
        if (!SkyMap.bodiesFrom(SkyMap.world(player.level().dimension())).contains(body)) return;

        // A body may need its constellation found first.
        var needs = body.requires() == null ? null : SkyMap.constellation(body.requires());
        // A body whose requires names no known constellation has no prerequisite.
        if (needs != null && !of(player).has(needs.progressId())) return;

        if (grant(player, body.progressId())) {
            give(player, ModItems.STARDUST.get(),
                    Stardust.reward(body, Events.isActive(player.level(), "planet_parade")));
            AddonSky.discovered(player, body, key -> grant(player, key));
        }
    }

    public static void buyHint(ServerPlayer player, String group) {
        var constellation = SkyMap.constellation(group);

        var observing = session(player);
        if (constellation == null || observing == null
                || !observing.tier().reaches(constellation.tier())) return;

        // Free in creative and during a supernova.
        if (player.hasInfiniteMaterials()
                || Events.isActive(player.level(), Stardust.SUPERNOVA)) return;

        ContainerHelper.clearOrCountMatchingItems(
                player.getInventory(), stack -> stack.is(ModItems.STARDUST.get()),
                Stardust.hintCost(constellation), false);
    }

    /** A meteor caught through a star telescope: one stardust. */
    public static void catchMeteor(ServerPlayer player, String id) {
        if (catchTransient(player, id, TelescopeTier.Sky.STARS, Stardust.slot(player.level().getGameTime()))) {
            give(player, ModItems.STARDUST.get(), Stardust.METEOR_REWARD);
        }
    }

    /**
     * A supernova seen through a star telescope while it still shines: stardust
     * and a nova shard, once per occurrence.
     */
    public static void discoverEvent(ServerPlayer player, String id) {
        var observing = session(player);
        var event = Events.get(id);
        var active = Events.find(player.level(), id);
        if (observing == null || event == null || active == null
                || observing.tier().sky() != TelescopeTier.Sky.STARS
                || !Stardust.SUPERNOVA.equals(id)
                || active.strength(player.level().getGameTime()) <= 0) return;

        // The mark is keyed by the event's start tick, so each supernova occurrence pays once and
        // a later one pays again. Sync is requested here because mark does not go through grant.
        if (of(player).mark("event/" + id + "/", Long.toString(active.start()))) {
            ((ProgressHolder) player).unbound$setNeedsSync(true);
            give(player, ModItems.STARDUST.get(), Stardust.NOVA_REWARD);
            give(player, ModItems.NOVA_SHARD.get(), 1);
        }
    }

    /** A crack caught through a void telescope: one void shard. */
    public static void catchCrack(ServerPlayer player, String id) {
        if (catchTransient(player, id, TelescopeTier.Sky.VOID, VoidShards.slot(player.level().getGameTime()))) {
            give(player, ModItems.VOID_SHARD.get(), VoidShards.CRACK_REWARD);
        }
    }

    /** A bubble caught through a magma telescope: one deep ember. */
    public static void catchBubble(ServerPlayer player, String id) {
        if (catchTransient(player, id, TelescopeTier.Sky.MAGMA, Embers.slot(player.level().getGameTime()))) {
            give(player, ModItems.DEEP_EMBER.get(), 1);
        }
    }

    /**
     * Credits a transient sighting at most once per slot: the slot named by
     * {@code id} must be within one of {@code now} and newer than the last one
     * credited, unless that record lies ahead of {@code now}.
     */
    private static boolean catchTransient(ServerPlayer player, String id, TelescopeTier.Sky sky, long now) {
        var holder = (ProgressHolder) player;

        long slot;
        // A non-numeric id is never credited.
        try { slot = Long.parseLong(id); } catch (NumberFormatException e) { return false; }

        var observing = session(player);
        // Example: at now = 10, slots 9, 10 and 11 are accepted. A slot at or below the last
        // credited one is refused while that record is not ahead of now. If game time has moved
        // behind the record, the record is ignored. All three skies share this one record.
        if (observing == null || observing.tier().sky() != sky
                || Math.abs(slot - now) > 1
                || (slot <= holder.unbound$lastMeteor()
                    && holder.unbound$lastMeteor() <= now)) return false;

        // The caught slot is stored, not now.
        holder.unbound$setLastMeteor(slot);
        return true;
    }

    /** Observing the void sky from the End. */
    private static boolean huntingRifts(ServerPlayer player) {
        var observing = session(player);
        return observing != null
                && observing.tier().sky() == TelescopeTier.Sky.VOID
                && observing.dimension() == Level.END;
    }

    /** A rift discovered: granted, then a few void shards. */
    public static void discoverRift(ServerPlayer player, String id) {
        var rift = SkyMap.rift(id);
        if (rift == null || !huntingRifts(player)) return;

        if (grant(player, rift.progressId())) {
            give(player, ModItems.VOID_SHARD.get(), VoidShards.reward(rift));
        }
    }

    /**
     * An anomaly observed: blind spots go to the realm being watched, other
     * anomalies to the rift or depths handler.
     */
    public static void observeAnomaly(ServerPlayer player, String id) {
        if (id.equals(Anomaly.BLIND_SPOT.id())) {
            // A blind spot seen outside rift hunting or vent sounding is ignored.
            var realm = huntingRifts(player) ? BlindSpots.Realm.RIFT
                    : soundingVents(player) ? BlindSpots.Realm.DEPTHS : null;
            if (realm != null) BlindSpots.observe(player, realm);
            return;
        }

        if (huntingRifts(player)) RiftAnomalies.observe(player, id);
        else if (soundingVents(player)) DepthsAnomalies.observe(player, id);
    }

    /** Takes void shards for a call while hunting rifts, except in creative. */
    public static void buyCall(ServerPlayer player) {
        if (!huntingRifts(player) || player.hasInfiniteMaterials()) return;

        ContainerHelper.clearOrCountMatchingItems(
                player.getInventory(), stack -> stack.is(ModItems.VOID_SHARD.get()),
                VoidShards.CALL_COST, false);
    }

    /** Observing the magma sky from the Nether. */
    private static boolean soundingVents(ServerPlayer player) {
        var observing = session(player);
        return observing != null
                && observing.tier().sky() == TelescopeTier.Sky.MAGMA
                && observing.dimension() == Level.NETHER;
    }

    /** A vent discovered: granted, then a few deep embers. */
    public static void discoverVent(ServerPlayer player, String id) {
        var vent = SkyMap.vent(id);
        if (vent == null || !soundingVents(player)) return;

        if (grant(player, vent.progressId())) {
            give(player, ModItems.DEEP_EMBER.get(), Embers.reward(vent));
        }
    }

    /** Takes three deep embers as a toll while sounding vents, except in creative. */
    public static void buyToll(ServerPlayer player) {
        if (!soundingVents(player) || player.hasInfiniteMaterials()) return;

        ContainerHelper.clearOrCountMatchingItems(
                player.getInventory(), stack -> stack.is(ModItems.DEEP_EMBER.get()),
                3, false);
    }

    /**
     * Credits every online fighter with the boss; those newly credited with a
     * gate's boss are told so.
     */
    public static void defeatBoss(ServerLevel level, String id, Collection<UUID> fighters) {
        // Computed once for the boss, not once per fighter.
        var gate = guardsGate(id);

        for (var uuid : fighters) {
            var player = level.getServer().getPlayerList().getPlayer(uuid);
            // Offline fighters get nothing. Fighters already credited get no message.
            if (player == null || !grant(player, "boss/" + id)) continue;

            if (gate) player.sendSystemMessage(
                    Component.translatable("message.unbound.gate.victory"));
        }
    }

    /** Is this boss the one that guards its world's gate? */
    private static boolean guardsGate(String id) {
        try {
            // An unknown creature id makes CreatureRoster.of throw, as the catch shows. A creature
            // whose world is unknown is not a gate guardian.
            var world = Worlds.byId(CreatureRoster.of(id).world());
            return world != null && GateRules.rule(world) != null
                    && id.equals(GateRules.boss(world));
        } catch (IllegalArgumentException e) {
            return false; // Unknown creature: not a gate guardian.
        }
    }

    /** Credits every online fighter with the elite and tells those newly credited. */
    public static void defeatElite(ServerLevel level, String variant, Collection<UUID> fighters) {
        for (var uuid : fighters) {
            var player = level.getServer().getPlayerList().getPlayer(uuid);
            if (player != null && grant(player, "elite/" + variant)) {
                player.sendSystemMessage(
                        Component.translatable("message.unbound.elite.victory"));
            }
        }
    }

    /** Every living non-spectator in {@code level} survived it. */
    public static void survived(ServerLevel level, String id) {
        for (var player : level.players()) {
            // grant ignores ids already held, so repeated calls are harmless.
            if (!player.isSpectator() && player.isAlive()) grant(player, "survived/" + id);
        }
    }

    /** Every living non-spectator in {@code level} witnessed the weather. */
    public static void witnessed(ServerLevel level, String weather) {
        for (var player : level.players()) {
            if (!player.isSpectator() && player.isAlive()) grant(player, "weather/" + weather);
        }
    }

    private static void give(ServerPlayer player, Item item, int count) {
        var stack = new ItemStack(item, count);
        // With vanilla placeItemBackInInventory, whatever does not fit in the inventory is dropped
        // at the player.
        player.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
    }

    /** Gives the star journal once and schedules the welcome notice. */
    private static void giveJournal(ServerPlayer player) {
        // Runs once per progress. Because rewrite keeps "journal", a reset never gives a second
        // journal.
        if (of(player).has("journal")) return;
        grant(player, "journal");

        var stack = new ItemStack(ModItems.STAR_JOURNAL.get());
        player.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
        // Weak keys keep this map from holding players alive. The deadline is in the player's own
        // tickCount.
        WELCOME.put(player, player.tickCount + WELCOME_DELAY);
    }

    /** Points a freshly given journal's owner at the key that opens it. */
    private static void welcome(ServerPlayer player) {
        var deadline = WELCOME.get(player);
        // The journal is given on a scan tick t, and the deadline t + 60 is also a scan tick, so
        // the notice goes out exactly then: given at 40, sent at 100. The entry is removed first,
        // so the notice fires once.
        if (deadline == null || player.tickCount < deadline) return;
        WELCOME.remove(player);

        Notice.send(player, Notice.Kind.HINT,
                Component.translatable("message.unbound.journal.given", Component.keybind("key.use")));
    }

    private static void checkGoals(ServerPlayer player) {
        var progress = of(player);
        for (var node : Guide.NODES) {
            if (progress.has(node.id()) || !met(player, node.goal())) continue;

            // Telescope nodes are reached through their tier.
            var telescope = tier(node);
            if (telescope != null) {
                reachTelescope(player, telescope);
            } else {
                // When the node's goal is held, parents with item goals are reached without
                // checking them.
                reach(player, node, held(player, node.goal()));
            }
        }
    }

    private static boolean met(ServerPlayer player, Goal goal) {
        return switch (goal) {
            // Only ever granted directly.
            case Goal.Granted g -> false;
            // Counts both the inventory and every suit slot.
            case Goal.Holding h -> player.getInventory().contains(h.test())
                    || SuitLayer.SLOTS.stream().anyMatch(slot -> h.test().test(SuitLayer.get(player, slot)));
            case Goal.Known k -> of(player).all().stream().anyMatch(k::matches);
            case Goal.Either e -> e.goals().stream().anyMatch(g -> met(player, g));
            // Met as its inner goal; held() above treats it differently.
            case Goal.Alone a -> met(player, a.goal());
            case Goal.Custom c -> c.test().test(player);
        };
    }

    /** Credits the mod structure, and dungeon, a player is standing in. */
    private static void checkPlaces(ServerPlayer player) {
        var level = player.level();
        // Only structures in the "unbound" namespace are considered.
        var start = level.structureManager().getStructureWithPieceAt(player.blockPosition(),
                holder -> holder.unwrapKey()
                        .map(key -> key.identifier().getNamespace().equals("unbound"))
                        .orElse(false));
        if (!start.isValid()) return;

        // Null when the structure is not in the registry; nothing is granted then.
        var id = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(start.getStructure());
        if (id == null) return;
        grant(player, "structure/" + id.getPath());

        // Dungeons: jigsaws starting from a "dungeon/" pool, or a deep dungeon.
        var jigsaw = start.getStructure() instanceof JigsawStructure j ? j : null;
        var dungeon = jigsaw != null && jigsaw.getStartPool().unwrapKey()
                .map(key -> key.identifier().getPath().startsWith("dungeon/")).orElse(false)
                || start.getStructure() instanceof DeepDungeon;
        if (dungeon) {
            // Credited per world where there is one, else per structure.
            var world = Worlds.of(level.dimension());
            // A dungeon in a known world is credited under that world's id. Otherwise it is
            // credited under the structure's path, so each such structure counts separately.
            grant(player, "dungeon/" + (world != null ? world.id() : id.getPath()));
        }
    }

    /** A villager answered a trade window: that profession was met. */
    private static void checkTrade(ServerPlayer player) {
        if (!(player.containerMenu instanceof MerchantMenu)) return;

        // Only villagers within 8 blocks whose trading player is this player count.
        var box = player.getBoundingBox().inflate(8);
        for (var villager : player.level().getEntitiesOfClass(Villager.class, box,
                v -> v.getTradingPlayer() == player)) {
            villager.getVillagerData().profession().unwrapKey()
                .filter(ModVillagers::ours)
                .ifPresent(profession -> grant(player, "trade/" + profession.identifier().getPath()));
        }
    }

    /** The telescope tier sharing this node's id, if any. */
    private static @Nullable TelescopeTier tier(GuideNode node) {
        for (var tier : TelescopeTier.values()) {
            // The first tier with a matching id wins.
            if (tier.id().equals(node.id())) return tier;
        }
        return null;
    }

    private static void checkSession(ServerPlayer player, ProgressHolder holder) {
        var session = holder.unbound$session();
        if (session == null) return;

        // Ends the session once the player dies, leaves its dimension or range,
        // or the telescope is gone.
        if (!player.isAlive()
                || !player.level().dimension().equals(session.dimension())
                || !player.position().closerThan(Vec3.atCenterOf(session.pos()), SESSION_REACH)
                || !(player.level().getBlockState(session.pos()).getBlock() instanceof TelescopeBlock)) {
            TelescopeBlock.finishObserving(player);
        }
    }
}
