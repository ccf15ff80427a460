/*
 * Handles a player's work on their own station: panel hints, putting modules into sockets, raising
 * the station level, the effects when a module arrives, and setting respawn from a bunk. Each
 * entry point finds the station within 4 blocks of the clicked block, and socketAt maps that block
 * to a socket; a station node block with no socket counts as a shaft. install and raise check
 * ownership, whether OwnBuilder is busy and the tier limits, then save an updated OwnStation with
 * a new pending entry and queue the same entry in OwnBuilder. Creative players (instabuild) skip
 * the ownership, trust and cost checks and keep their item.
 */
package me.welbevik.unbound.space.station.own;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.network.EmitterCuePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.emitter.EmitterRules;
import me.welbevik.unbound.space.station.Station;
import me.welbevik.unbound.space.station.StationLayout;
import me.welbevik.unbound.space.station.Stations;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Модули и уровни собственной станции, а также койка владельца.
 */
public final class OwnModules {

    private OwnModules() {}

    /**
     * Prefixes the key, so text("bunk_set") becomes the translation key
     * "station.unbound.own.bunk_set".
     */
    static Component text(String key, Object... args) {
        return Component.translatable("station.unbound.own." + key, args);
    }

    /** Сокет, от узла которого позиция не дальше 1 блока по каждой оси, либо {@code null}. */
    static @Nullable String socketAt(Station station, BlockPos pos) {
        // Without a known OwnStation record, the socket list for level 0 is used.
        OwnStation own = OwnStations.known(station.id());
        for (String name : OwnLayouts.sockets(own == null ? 0 : own.level())) {
            OwnLayouts.Mount mount = OwnLayouts.mount(name);
            if (mount == null) continue;
            Vec3i out = mount.outward();
            // The anchor is one block above the mount block and one step against its outward
            // direction. Mount block (4,0,0) with outward (1,0,0) gives local (3,1,0) before
            // conversion to world coordinates.
            BlockPos at = station.toWorldBlock(mount.block().getX() - out.getX(), mount.block().getY() + 1, mount.block().getZ() - out.getZ());
            // The test forms a 3×3×3 cube around the anchor, and the first socket in list order
            // whose cube holds pos wins.
            if (Math.abs(pos.getX() - at.getX()) <= 1 && Math.abs(pos.getY() - at.getY()) <= 1
                    && Math.abs(pos.getZ() - at.getZ()) <= 1) return name;
        }
        // Reached when no socket's cube contains pos.
        return null;
    }

    /** Подсказка панели: шахта, свободный сокет либо исчерпанный лимит. */
    public static void hint(ServerPlayer player, BlockPos pos) {
        if (!(player.level() instanceof ServerLevel level)) return;
        // The station is searched within 4 blocks of the block centre, and a click away from any
        // station shows nothing.
        OwnStation own = OwnStations.at(level.dimension(), Vec3.atCenterOf(pos), 4.0);
        if (own == null) return;
        if (shaft(level, pos)) {
            // At level 3 or above the shaft reports the top tier; below that it hints that the
            // level can be raised there.
            Notice.send(player, Notice.Kind.HINT, own.level() >= 3
                    ? text("tier_most") : text("shaft_hint"));
            return;
        }
        // The cap comes from the tier of the current level, and a full station turns the message
        // into a DENY with the cap number.
        int cap = EmitterRules.tier(own.level()).modules();
        Notice.send(player, own.modules().size() >= cap ? Notice.Kind.DENY : Notice.Kind.HINT,
                own.modules().size() >= cap ? text("socket_cap", cap) : text("socket_free"));
    }

    /**
     * Блок узла станции, не отвечающий ни одному сокету, — это шахта.
     */
    public static boolean shaft(Level level, BlockPos pos) {
        // The block class is compared exactly, so subclasses of StationSocketBlock never count as
        // shafts.
        if (level.getBlockState(pos).getBlock().getClass() != StationSocketBlock.class) return false;
        OwnStation own = OwnStations.at(level.dimension(), Vec3.atCenterOf(pos), 4.0);
        Station station = own == null ? null : Stations.byId(own.id());
        // A shaft also needs the station to resolve by id; otherwise the result is false.
        return station != null && socketAt(station, pos) == null;
    }

    /** Повышение уровня станции: проверка доверия и ресурсов, постановка частей в очередь постройки. */
    private static boolean raise(ServerPlayer player, ServerLevel level,
                                 OwnStations stations, OwnStation own, BlockPos pos, ItemStack stack) {
        // Each deny call sends the notice, plays the deny sound and returns false, so raise fails
        // here without changing anything.
        if (!own.owner().equals(player.getUUID()) && !player.getAbilities().instabuild)
            return deny(player, level, pos, text("socket_foreign"));
        if (OwnBuilder.building(own.id())) return deny(player, level, pos, text("socket_busy"));
        // Level 3 is the ceiling; the raise is also refused when the layout for the "tier" part
        // cannot be found.
        if (own.level() >= 3 || StationLayout.of(OwnLayouts.part("tier")) == null)
            return deny(player, level, pos, text("tier_most"));
        int next = own.level() + 1;
        EmitterRules.Tier tier = EmitterRules.tier(next);
        if (!player.getAbilities().instabuild) {
            // Нужное доверие должно быть у достаточного числа народов экипажа.
            int promoted = 0;
            // Counts the crew peoples for whom the player holds the advancement
            // "trust/<people>/<trust>". A tier with trust 0 counts none and skips the check. With
            // peoples 2 and one people promoted, the player is told 1 of 2.
            for (String people : EmitterRules.crewPeoples())
                promoted += tier.trust() > 0 && ProgressManager.of(player)
                        .has("trust/" + people + "/" + tier.trust()) ? 1 : 0;
            if (tier.trust() > 0 && promoted < tier.peoples())
                return deny(player, level, pos, text("grow_trust",
                        Component.translatable("station.unbound.trust." + tier.trust()),
                        promoted, tier.peoples()));
            // scale is 1, so each required count is just need.count().
            float scale = 1f;
            // Station storage counts only when the station has the storage module; it is fetched
            // through OwnWorks.hold with index 0.
            SimpleContainer storage = own.has("storage")
                    ? OwnWorks.hold(level, stations, own.id(), 0) : null;
            MutableComponent missing = Component.empty();
            boolean first = true;
            // This first pass only counts inventory plus storage and builds a list such as "3 ×
            // Iron Ingot, 1 × Diamond". Nothing is removed until every need is met, so a refused
            // raise costs nothing.
            for (EmitterRules.Cost need : tier.needs()) {
                int count = Mth.ceil(need.count() * scale);
                int have = count(player.getInventory(), need.item())
                        + (storage == null ? 0 : count(storage, need.item()));
                if (have < count) {
                    missing.append(first ? "" : ", ").append("" + (count - have)).append(" × ")
                            .append(need.item().getName(new ItemStack(need.item())));
                    first = false;
                }
            }
            if (!first) return deny(player, level, pos, text("grow_needs",
                    Component.translatable(tier.nameKey()), missing));
            // Сначала из инвентаря, недостачу — из хранилища станции.
            for (EmitterRules.Cost need : tier.needs()) {
                int count = Mth.ceil(need.count() * scale);
                // take returns the shortfall, which the storage then covers; the earlier pass has
                // checked that the two together hold enough.
                int left = take(player.getInventory(), need.item(), count);
                if (left > 0 && storage != null) take(storage, need.item(), left);
            }
        }
        // The tier part, and for level 3 the ring after it, are added to pending in the same order
        // they are queued in OwnBuilder, so the ring is built last.
        List<String> pending = new ArrayList<>(own.pending());
        pending.add(OwnLayouts.tierPart(next));
        // Кольцо — последним.
        if (next >= 3) pending.add("ring");
        // The new level and pending list are saved in one put before the builder entries are
        // queued.
        stations.put(own.withLevel(next).withPending(pending));
        OwnBuilder.enqueue(own.id(), OwnLayouts.tierPart(next));
        if (next >= 3) OwnBuilder.enqueue(own.id(), "ring");
        // The item is used up only after every check has passed and the record is saved.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        level.playSound(null, pos, ModSounds.of("act.station.tier"), SoundSource.BLOCKS, 1f, 0.7f);
        Notice.send(player, Notice.Kind.DONE, text("tier_raised",
                Component.translatable(EmitterRules.tier(next).nameKey()), EmitterRules.tier(next).modules()));
        // The advancement is per tier, e.g. "own_station/tier_2" when going from level 1 to 2.
        ProgressManager.grant(player, "own_station/tier_" + next);
        return true;
    }

    /**
     * Adds up the counts of every stack of the item in all slots.
     */
    private static int count(Container container, net.minecraft.world.item.Item item) {
        int total = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            total += stack.is(item) ? stack.getCount() : 0;
        }
        return total;
    }

    /** Убирает {@code want}, возвращает недостачу. */
    private static int take(Container container, net.minecraft.world.item.Item item, int want) {
        // Walks the slots in order and takes from each matching stack until want reaches 0. Want 5
        // against stacks of 3 and 4 leaves 0 and 2 and returns 0.
        for (int slot = 0; slot < container.getContainerSize() && want > 0; slot++) {
            ItemStack stack = container.getItem(slot);
            if (!stack.is(item)) continue;
            int cut = Math.min(want, stack.getCount());
            stack.shrink(cut);
            want -= cut;
        }
        // Marks the container changed even when nothing matched.
        container.setChanged();
        return want;
    }

    /** Ставит модуль в сокет у панели либо повышает уровень станции ({@code "tier"}). */
    public static boolean install(ServerPlayer player, BlockPos menu, String part, ItemStack stack) {
        if (!(player.level() instanceof ServerLevel level)) return false;
        // 64 is 8 squared, so the player must be within 8 blocks of the panel centre.
        if (player.distanceToSqr(Vec3.atCenterOf(menu)) > 64.0) return false;
        OwnStation placed = OwnStations.at(level.dimension(), Vec3.atCenterOf(menu), 4.0);
        OwnStations stations = OwnStations.of(level.getServer());
        // The record is read again from the server's saved store by id, so the checks below use
        // its stored modules and level.
        OwnStation own = placed == null ? null : stations.get(placed.id());
        Station station = own == null ? null : Stations.byId(own.id());
        // "tier" goes straight to raise and never looks up a module.
        if (part.equals("tier"))
            return own != null && station != null && raise(player, level, stations, own, menu, stack);
        EmitterRules.Module module = EmitterRules.module(part);
        // The part must be a known module with built() set and a layout for its part.
        if (own == null || station == null || module == null || !module.built()
                || StationLayout.of(OwnLayouts.part(part)) == null) return false;
        String socket = socketAt(station, menu);
        if (socket == null) {
            // Узел станции без сокета — шахта.
            if (level.getBlockState(menu).getBlock().getClass() == StationSocketBlock.class)
                return deny(player, level, menu, text("shaft_hint"));
            return false;
        }
        // An occupied socket returns false without a deny notice.
        if (own.modules().containsKey(socket)) return false;
        if (!own.owner().equals(player.getUUID()) && !player.getAbilities().instabuild)
            return deny(player, level, menu, text("socket_foreign"));
        if (OwnBuilder.building(own.id())) return deny(player, level, menu, text("socket_busy"));
        if (own.has(part)) return deny(player, level, menu, text("socket_has"));
        int cap = EmitterRules.tier(own.level()).modules();
        // Refused both when the module cap is reached and when the module needs a higher station
        // level than the current one.
        if (own.modules().size() >= cap || module.level() > own.level())
            return deny(player, level, menu, text("socket_cap", cap));
        List<String> pending = new ArrayList<>(own.pending());
        // The socket name, not the part name, goes into pending and the builder queue; built later
        // finds the part again through modules().
        pending.add(socket);
        stations.put(own.withModule(socket, part).withPending(pending));
        OwnBuilder.enqueue(own.id(), socket);
        if (!player.getAbilities().instabuild) stack.shrink(1);
        // Сигнал о въезде модуля игрокам в радиусе 160 блоков.
        OwnLayouts.Mount mount = OwnLayouts.mount(socket);
        StationLayout layout = StationLayout.of(OwnLayouts.part(part));
        if (mount != null && layout != null) {
            // The cue point sits at the mount point, moved back by half the layout reach; reach 6
            // gives a local z of 0.5 − 3 = −2.5.
            Vec3 rig = station.toWorld(mount.point(0.5, 2.0, 0.5 - layout.reach() * 0.5));
            // Distance is compared squared, so 25600 means 160 blocks; the reach travels as the x
            // of the vector.
            for (ServerPlayer near : level.players())
                if (near.distanceToSqr(rig) < 160.0 * 160.0)
                    Services.NETWORK.sendToPlayer(near, new EmitterCuePayload(5,
                            BlockPos.containing(rig), own.body(), own.slot(),
                            level.getGameTime(), new Vec3(layout.reach(), 0, 0)));
        }
        level.playSound(null, menu, ModSounds.of("act.station.module"), SoundSource.BLOCKS, 1f, 1.2f);
        level.playSound(null, menu, ModSounds.layer(SoundEvents.PISTON_EXTEND), SoundSource.BLOCKS, 0.8f, 0.6f);
        ProgressManager.grant(player, "own_station/module");
        ProgressManager.grant(player, "own_station/module/" + part);
        return true;
    }

    /**
     * Always returns false so callers can return its result directly.
     */
    private static boolean deny(ServerPlayer player, ServerLevel level, BlockPos menu, Component why) {
        Notice.send(player, Notice.Kind.DENY, why);
        level.playSound(null, menu, ModSounds.of("act.station.deny"), SoundSource.BLOCKS, 0.7f, 0.6f);
        return false;
    }

    /** Модуль въехал: вспышка и тост. */
    static void built(ServerLevel level, Station station, OwnStation own, String socket) {
        // Nothing happens when the socket has no module recorded or its mount is unknown.
        String kind = own.modules().get(socket);
        OwnLayouts.Mount mount = OwnLayouts.mount(socket);
        if (kind == null || mount == null) return;
        Vec3 at = station.toWorld(mount.point(0.5, 1.5, 0.5));
        int tint = station.accent();
        // A ring in the station's accent colour, then 30 white sparks spread 1.2 blocks on each
        // axis.
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, tint, 3f),
                at.x, at.y, at.z, 2, 0, 0.6, 0, 0);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SPARK, 0xFFFFFF, 1.2f),
                at.x, at.y, at.z, 30, 1.2, 1.2, 1.2, 0.1);
        level.playSound(null, BlockPos.containing(at), ModSounds.of("act.station.module.built"),
                SoundSource.BLOCKS, 1f, 0.6f);
        level.playSound(null, BlockPos.containing(at), ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE),
                SoundSource.BLOCKS, 1f, 0.8f);
        Component built = text("module_built", Component.translatable("station.unbound.module." + kind));
        // Every player within 96 blocks gets the toast, not only the one who installed the module.
        for (ServerPlayer near : level.players())
            if (near.distanceToSqr(at) < 96.0 * 96.0) Notice.send(near, Notice.Kind.DONE, built);
    }

    /**
     * Койка ставит респаун владельцу (или игроку в творческом режиме) в его станции.
     */
    public static void bunk(ServerPlayer player, BlockPos pos, BlockState state, Direction facing) {
        if (!(player.level() instanceof ServerLevel level)) return;
        OwnStation own = OwnStations.at(level.dimension(), Vec3.atCenterOf(pos), 4.0);
        // An unknown station and a foreign owner both give the same bunk_foreign notice.
        if (own == null || (!own.owner().equals(player.getUUID()) && !player.getAbilities().instabuild)) {
            Notice.send(player, Notice.Kind.DENY, text("bunk_foreign"));
            return;
        }
        // Свободное место рядом: сначала по направлению, затем по бокам и сзади.
        BlockPos stand = null;
        // Sides are tried in front, clockwise, counter-clockwise, then behind. The first one with
        // two air blocks above a block whose top face is sturdy becomes the respawn spot.
        for (Direction side : new Direction[]{facing, facing.getClockWise(),
                facing.getCounterClockWise(), facing.getOpposite()}) {
            BlockPos foot = pos.relative(side);
            if (level.getBlockState(foot).isAir() && level.getBlockState(foot.above()).isAir()
                    && level.getBlockState(foot.below()).isFaceSturdy(level, foot.below(), Direction.UP)) {
                stand = foot;
                break;
            }
        }
        // With no free spot, the method returns without any notice.
        if (stand == null) return;
        // The respawn yaw follows the bunk's facing, with pitch 0, in the current dimension.
        player.setRespawnPosition(new ServerPlayer.RespawnConfig(
                LevelData.RespawnData.of(level.dimension(), stand, facing.toYRot(), 0), true), false);
        Notice.send(player, Notice.Kind.DONE, text("bunk_set"));
        level.playSound(null, pos, ModSounds.of("act.station.bunk"), SoundSource.BLOCKS, 0.8f, 1.2f);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.GLEAM, 0xFFE0A0, 1f),
                pos.getX() + 0.5, pos.getY() + 0.9, pos.getZ() + 0.5, 12, 0.4, 0.2, 0.4, 0);
        ProgressManager.grant(player, "own_station/bunk");
    }
}
