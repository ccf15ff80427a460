package me.welbevik.unbound.space.yard;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.network.ShipyardActionPayload;
import me.welbevik.unbound.network.ShipyardPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipForm;
import me.welbevik.unbound.space.rescue.Rescue;
import me.welbevik.unbound.space.rescue.Salvages;
import me.welbevik.unbound.space.ship.ShipBlueprintItem;
import me.welbevik.unbound.space.ship.ShipUpkeep;
import me.welbevik.unbound.space.ship.ShipYardWork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The server side of the Shipyard table.
 */
public final class ShipyardWork {
    /** How far from the table's centre a player may use its menu, in blocks. */
    private static final double REACH = 8;
    /** Tick cost of an in-place class upgrade (6 s at 20 tps). */
    private static final int UPGRADE_TICKS = 120;
    /** Tick cost of scrapping a trophy hull for parts (5 s). */
    private static final int SCRAP_TICKS = 100;
    /** Tick cost of a dismantle. */
    public static final int DISMANTLE_TICKS = 160;

    private ShipyardWork() {
    }

    /** Open the table's UI for a player who right-clicked at ship scale. */
    public static void open(ServerPlayer player, BlockPos pos) {
        // The sound plays only when the table synced, so a broken column stays silent.
        if (send(player, pos)) player.level().playSound(null, pos,
                me.welbevik.unbound.registry.ModSounds.of("act.yard.open"), net.minecraft.sounds.SoundSource.BLOCKS, 0.5f, 1.6f);
    }

    /**
     * Sync the table to {@code player} - what they know, which hull (if any) is
     * on the slip, the stored reserve, the table's busy timer. False when
     * the column isn't a built table any more.
     */
    private static boolean send(ServerPlayer player, BlockPos pos) {
        // A block entity whose structure isn't assembled counts as no table.
        if (!(player.level().getBlockEntity(pos) instanceof ShipyardBlockEntity yard) || !yard.assembled()) return false;
        List<String> known = new ArrayList<>();
        for (ShipForm form : ShipCatalog.FORMS) {
            if (ShipBlueprintItem.known(player, form)) known.add(form.id());
        }
        ShipEntity hull = onSlip(player.level(), pos, yard.facing());
        // A parked trophy is only reported when no hull is on the slip.
        me.welbevik.unbound.space.combat.RaiderEntity trophy = hull == null
                ? trophyOnSlip(player.level(), pos, yard.facing()) : null;
        // Format is kind id, health as a whole percent, and entity id joined by ';', e.g.
        // "x;40;123". It is empty when there is no trophy or it has no kind.
        String nameplate = trophy == null || trophy.kind() == null ? "" : trophy.kind().id()
                + ";" + Math.round(trophy.health() * 100f) + ";" + trophy.getId();
        // filled slots of the hull's hold
        int filled = 0;
        if (hull != null) {
            net.minecraft.world.Container hold = me.welbevik.unbound.space.ship.ShipRecords.hold(hull);
            // Counts occupied slots, not the items in them.
            for (int i = 0; i < hold.getContainerSize(); i++) {
                filled += hold.getItem(i).isEmpty() ? 0 : 1;
            }
        }
        // With no hull on the slip the payload carries -1, "" and class 0, and the pilot and crew
        // flags are false.
        Services.NETWORK.sendToPlayer(player, new ShipyardPayload(pos, known,
                hull == null ? -1 : hull.getId(), hull == null ? "" : hull.base().id(),
                hull == null ? 0 : hull.kit().shipClass(),
                hull != null && ShipUpkeep.mayPilot(hull, player), yard.busyUntil(),
                yard.stored(), filled, hull != null && crewed(hull), nameplate));
        return true;
    }

    /** The hull on the slip: the first ship inside the slip's bed. */
    public static @Nullable ShipEntity onSlip(ServerLevel level, BlockPos pos, net.minecraft.core.Direction facing) {
        // If several ships overlap the bed, the first one the level returns counts as the hull.
        List<ShipEntity> ships = level.getEntitiesOfClass(ShipEntity.class, ShipyardStructure.bed(pos, facing));
        return ships.isEmpty() ? null : ships.getFirst();
    }

    /**
     * A derelict trophy standing near the slip. Trophies have no owner:
     * anyone may scrap or re-class them.
     */
    public static me.welbevik.unbound.space.combat.@Nullable RaiderEntity trophyOnSlip(ServerLevel level, BlockPos pos,
                                                                                     net.minecraft.core.Direction facing) {
        // Boxed bigger than the hull test: the bed inflated by 8 blocks.
        net.minecraft.world.phys.AABB bed = ShipyardStructure.bed(pos, facing).inflate(8.0);
        // Only derelict raiders whose kind has a trophy form count.
        List<me.welbevik.unbound.space.combat.RaiderEntity> trophies = level.getEntitiesOfClass(
                me.welbevik.unbound.space.combat.RaiderEntity.class, bed, entity ->
                        entity.derelict() && entity.kind() != null && ShipCatalog.trophyForm(entity.kind()) != null);
        return trophies.isEmpty() ? null : trophies.getFirst();
    }

    /**
     * Scrap a parked trophy for parts: half to all of its scrap bill, scaled by
     * its health, goes into the reserve, and the trophy is salvaged.
     */
    private static void scrapTrophy(ServerPlayer player, ShipyardBlockEntity yard) {
        ServerLevel level = player.level();
        BlockPos pos = yard.getBlockPos();
        // Unlike refit, scrapping is refused here without a notice.
        if (onSlip(level, pos, yard.facing()) != null) return; // a hull on the slip takes precedence
        me.welbevik.unbound.space.combat.RaiderEntity body = trophyOnSlip(level, pos, yard.facing());
        ShipForm form = body == null ? null : ShipCatalog.trophyForm(body.kind());
        ShipCatalog.Trophy trophy = form == null ? null : ShipCatalog.trophy(form.id());
        // A trophy here implies body and form were found, so the uses of body below can't meet
        // null.
        if (trophy == null) return; // no trophy, or no scrap bill for it
        // With health from 0 to 1 this factor runs from 0.5 to 1.0, so a trophy at 40 % health
        // yields 0.7 of each bill line.
        float condition = 0.5f + 0.5f * body.health(); // a hulk scraps cheaper than a flagship
        int parts = 0;
        for (ShipForm.Cost cost : trophy.scrap()) {
            // nextDouble() is in [0, 1), so the added term stays below 0.999 and never lifts a
            // whole product by one. Only the fractional part rounds up, with about that fraction
            // as its chance. With count 3 and health 0.5, 3 × 0.75 = 2.25 gives 3 in roughly a
            // quarter of scraps and 2 otherwise; with count 10 and health 0.4 it is always 7.
            int amount = (int) Math.floor(cost.count() * condition
                    + level.getRandom().nextDouble() * 0.999); // random rounding of the fraction
            Item item = item(cost.item());
            // Skips lines that rounded to nothing and item ids that resolve to air.
            if (amount <= 0 || item == Items.AIR) continue;
            ItemStack rest = yard.storage().addItem(new ItemStack(item, amount));
            // what the reserve can't hold goes to the player, or drops at their feet
            if (!rest.isEmpty() && !player.getInventory().add(rest)) player.spawnAtLocation(level, rest);
            // parts counts the whole amount, including what went to the player or was dropped.
            parts += amount;
        }
        yard.storage().setChanged();
        // Position and colour are read before salvaged(), so the effects use the trophy as it
        // stood.
        Vec3 at = body.at(level.getGameTime());
        // Keeps the low 24 bits as an RGB colour, e.g. 0xFF3366CC becomes 0x3366CC.
        int paint = body.kind().colour() & 0xFFFFFF;
        body.salvaged();
        yard.occupy(SCRAP_TICKS, 3);
        level.playSound(null, at.x, at.y, at.z, me.welbevik.unbound.registry.ModSounds.of("act.yard.scrap"), net.minecraft.sounds.SoundSource.BLOCKS, 0.9f, 0.7f);
        level.playSound(null, at.x, at.y, at.z, me.welbevik.unbound.registry.ModSounds.layer(net.minecraft.sounds.SoundEvents.SMITHING_TABLE_USE), net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 0.6f);
        level.sendParticles(new me.welbevik.unbound.creature.boss.BossParticle(
                me.welbevik.unbound.creature.boss.BossParticle.Kind.RING, paint, 4f), at.x, at.y, at.z, 1, 0, 0, 0, 0);
        level.sendParticles(new me.welbevik.unbound.creature.boss.BossParticle(
                me.welbevik.unbound.creature.boss.BossParticle.Kind.SPARK, paint, 1f), at.x, at.y, at.z, 40, 2.0, 1.0, 2.0, 0.08);
        me.welbevik.unbound.notice.Notice.send(player, me.welbevik.unbound.notice.Notice.Kind.DONE,
                ShipUpkeep.message("yard_trophy_scrapped", parts));
        ModCommon.LOGGER.debug("Shipyard at {} scraps trophy {} for {}: {} items",
                pos.toShortString(), form.id(), player.getName().getString(), parts);
    }

    /**
     * Re-class a parked trophy into the playable form of its family, paying the
     * full build bill. The new hull is framed on the slip like a fresh build.
     */
    private static void refitTrophy(ServerPlayer player, ShipyardBlockEntity yard) {
        ServerLevel level = player.level();
        BlockPos pos = yard.getBlockPos();
        net.minecraft.core.Direction facing = yard.facing();
        if (onSlip(level, pos, facing) != null) {
            me.welbevik.unbound.notice.Notice.send(player, me.welbevik.unbound.notice.Notice.Kind.DENY,
                    ShipUpkeep.message("yard_busy"));
            return;
        }
        me.welbevik.unbound.space.combat.RaiderEntity body = trophyOnSlip(level, pos, facing);
        ShipForm form = body == null ? null : ShipCatalog.trophyForm(body.kind());
        // form is null when there is no trophy or its kind has no trophy form.
        if (form == null) return; // no trophy to refit
        if (me.welbevik.unbound.space.aboard.Aboard.is(level)) {
            me.welbevik.unbound.notice.Notice.send(player, me.welbevik.unbound.notice.Notice.Kind.DENY,
                    net.minecraft.network.chat.Component.translatable("aboard.unbound.no_ship_inside"));
            return; // no ship is framed inside a ship interior
        }
        java.util.List<ShipForm.Cost> costs = form.extras().nodes();
        // Creative players skip both the check and the payment.
        if (!player.getAbilities().instabuild) {
            net.minecraft.network.chat.Component lacking = lacking(player, costs, form.road());
            if (lacking != null) {
                me.welbevik.unbound.notice.Notice.send(player, me.welbevik.unbound.notice.Notice.Kind.DENY,
                        ShipUpkeep.message("yard_need", lacking));
                return;
            }
            pay(player, costs, form.road());
        }
        Vec3 from = body.at(level.getGameTime());
        // The trophy is spent before the new hull is created and placed.
        body.salvaged(); // the trophy is spent
        ShipEntity hull = ModEntities.SHIP.get().create(level, net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
        if (hull == null) return;
        hull.setForm(form);
        hull.kit().setOwner(player.getUUID(), player.getName().getString());
        hull.kit().setFuel(0); // framed with an empty tank
        // build() is in seconds and ×20 gives ticks, e.g. 30 s → 600 ticks. The same tick count
        // drives both the assembly and the table's busy timer.
        int seconds = form.extras().build() * 20;
        hull.kit().startAssembly(level.getGameTime(), seconds);
        hull.syncKit(true);
        Vec3 mouth = ShipyardStructure.slip(pos, facing);
        hull.snapTo(mouth, ShipyardStructure.yaw(facing), 0);
        level.addFreshEntity(hull);
        me.welbevik.unbound.space.ship.ShipRecords.update(hull, true);
        yard.occupy(seconds, 1);
        int paint = form.extras().accent() & 0xFFFFFF;
        level.playSound(null, mouth.x, mouth.y, mouth.z, me.welbevik.unbound.registry.ModSounds.of("act.yard.refit"), net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 0.6f);
        level.playSound(null, mouth.x, mouth.y, mouth.z, me.welbevik.unbound.registry.ModSounds.layer(net.minecraft.sounds.SoundEvents.ANVIL_USE), net.minecraft.sounds.SoundSource.BLOCKS, 0.8f, 0.8f);
        level.sendParticles(new me.welbevik.unbound.creature.boss.BossParticle(
                me.welbevik.unbound.creature.boss.BossParticle.Kind.RING, paint, 3.5f), mouth.x, mouth.y + 0.1, mouth.z, 1, 0, 0, 0, 0);
        level.sendParticles(new me.welbevik.unbound.creature.boss.BossParticle(
                me.welbevik.unbound.creature.boss.BossParticle.Kind.SPARK, paint, 1f), from.x, from.y, from.z, 24, 1.5, 0.8, 1.5, 0.05);
        me.welbevik.unbound.notice.Notice.send(player, me.welbevik.unbound.notice.Notice.Kind.DONE,
                ShipUpkeep.message("yard_trophy_refit",
                        net.minecraft.network.chat.Component.translatable("item.unbound." + form.item())));
        ModCommon.LOGGER.debug("Shipyard at {} refits a {} trophy into {} for {} ({} s)",
                pos.toShortString(), body.kind().id(), form.id(), player.getName().getString(),
                form.extras().build());
    }

    /**
     * Apply one menu press: {@code 0} build, {@code 1} upgrade, {@code 2} dismantle, {@code 3} take,
     * {@code 4} scrap trophy, {@code 5} refit trophy.
     */
    public static void act(ServerPlayer player, ShipyardActionPayload payload) {
        BlockPos pos = payload.pos();
        // Squared distance from the block centre against 8² = 64, which avoids a square root.
        if (player.distanceToSqr(Vec3.atCenterOf(pos)) > REACH * REACH) return;
        if (!(player.level().getBlockEntity(pos) instanceof ShipyardBlockEntity yard) || !yard.assembled()) return;
        // The busy check comes before dispatch, so every action, take included, is refused while
        // the timer runs.
        if (yard.busy()) { // the table's own clock decides, not the player's screen
            me.welbevik.unbound.notice.Notice.send(player, me.welbevik.unbound.notice.Notice.Kind.DENY,
                    ShipUpkeep.message("yard_busy"));
            return;
        }
        // An action code outside 0 to 5 does nothing but still gets the resync below.
        switch (payload.action()) {
            case 0 -> build(player, yard, payload.form());
            case 1 -> upgrade(player, yard);
            case 2 -> dismantle(player, yard);
            case 3 -> take(player, yard);
            case 4 -> scrapTrophy(player, yard);
            case 5 -> refitTrophy(player, yard);
        }
        // Runs after refusals too, so the screen always shows the table's real state.
        send(player, pos); // resync the client after every press
    }

    /**
     * Whether anyone is in the hull: a passenger riding it, or anyone aboard
     * its deck.
     */
    public static boolean crewed(ShipEntity hull) {
        // A passenger settles it at once. Off a server level there is no deck registry, and
        // isVehicle() is false there.
        if (hull.isVehicle() || !(hull.level() instanceof ServerLevel level)) return hull.isVehicle();
        net.minecraft.server.MinecraftServer server = level.getServer();
        var deck = me.welbevik.unbound.space.aboard.Decks.of(server).of(hull.getUUID());
        return deck != null && !me.welbevik.unbound.space.aboard.Boarding.aboard(server, deck).isEmpty();
    }

    /**
     * Dismantle the owner's docked hull: drain its tank and cut it apart over
     * {@link #DISMANTLE_TICKS}. Refused for someone else's hull (unless the
     * player is a game master), a crewed hull, or one with salvage cargo.
     */
    private static void dismantle(ServerPlayer player, ShipyardBlockEntity yard) {
        ServerLevel level = player.level();
        ShipEntity hull = onSlip(level, yard.getBlockPos(), yard.facing());
        // A hull still being framed can't be dismantled.
        if (hull == null || hull.kit().assembling(level.getGameTime())) return; // no hull, or still on the slip
        // Game masters may dismantle another player's hull, but upgrade allows no such bypass.
        if (!ShipUpkeep.mayPilot(hull, player)
                && !player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
            Notice.send(player, Notice.Kind.DENY, ShipUpkeep.message("not_yours", hull.kit().ownerName()));
            return;
        }
        if (crewed(hull)) {
            Notice.send(player, Notice.Kind.DENY, ShipUpkeep.message("yard_crew"));
            return;
        }
        if (Salvages.hasCargo(level.getServer(), hull.getUUID())) {
            Notice.send(player, Notice.Kind.DENY, Rescue.message("yard_cargo"));
            return;
        }
        // The tank is drained before the cut starts, and the drained amount goes into the notice.
        int drained = ShipYardWork.drain(player, hull);
        hull.kit().startDismantle(level.getGameTime(), DISMANTLE_TICKS);
        ShipYardWork.mark(hull, player, yard.getBlockPos());
        hull.kit().setBeaming(false);
        hull.syncKit(true);
        me.welbevik.unbound.space.ship.ShipRecords.update(hull, true);
        yard.occupy(DISMANTLE_TICKS, 3);
        Vec3 around = hull.position();
        level.playSound(null, around.x, around.y, around.z, me.welbevik.unbound.registry.ModSounds.of("act.yard.dismantle"), net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 0.7f);
        level.playSound(null, around.x, around.y, around.z, me.welbevik.unbound.registry.ModSounds.layer(net.minecraft.sounds.SoundEvents.ANVIL_USE), net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 0.6f);
        level.sendParticles(new me.welbevik.unbound.creature.boss.BossParticle(
                me.welbevik.unbound.creature.boss.BossParticle.Kind.RING, 0xFF7050, 3f), around.x, around.y + 0.1, around.z, 1, 0, 0, 0, 0);
        Notice.send(player, Notice.Kind.DONE, ShipUpkeep.message("yard_dismantling",
                net.minecraft.network.chat.Component.translatable(
                        "item.unbound." + hull.base().item()), drained));
        ModCommon.LOGGER.debug("Shipyard at {} dismantles {} for {} ({} buckets drained)",
                yard.getBlockPos().toShortString(), hull.base().id(), player.getName().getString(), drained);
    }

    /**
     * Move every reserve stack into the player's inventory; what doesn't fit
     * stays in the reserve, and the notice says so.
     */
    public static void take(ServerPlayer player, ShipyardBlockEntity yard) {
        net.minecraft.world.SimpleContainer reserve = yard.storage();
        int moved = 0;
        boolean kept = false;
        for (int slot = 0; slot < reserve.getContainerSize(); slot++) {
            ItemStack stack = reserve.getItem(slot);
            if (stack.isEmpty()) continue;
            int before = stack.getCount();
            // moved is measured by how far the reserve stack shrank, because add takes from the
            // stack it is given.
            player.getInventory().add(stack);
            moved += before - stack.getCount();
            // Set once any stack keeps items, which switches the notice to a warning.
            kept |= !stack.isEmpty();
        }
        reserve.setChanged();
        // The sound needs at least one moved item, but the notice is sent even when nothing moved.
        if (moved > 0) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    me.welbevik.unbound.registry.ModSounds.layer(net.minecraft.sounds.SoundEvents.ITEM_PICKUP), net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 0.9f);
        }
        Notice.send(player, kept ? Notice.Kind.WARN : Notice.Kind.DONE,
                ShipUpkeep.message(kept ? "yard_taken_part" : "yard_taken", moved));
    }

    /** Build a known ship: pay its bill and frame the hull on the slip with an empty tank. */
    private static void build(ServerPlayer player, ShipyardBlockEntity yard, String id) {
        ServerLevel level = player.level();
        // An unknown form id is ignored without a notice.
        ShipForm form = ShipCatalog.form(id);
        net.minecraft.core.Direction facing = yard.facing();
        if (form == null) {
            return;
        }
        // Every refusal comes before pay(), so a denied build costs nothing.
        if (me.welbevik.unbound.space.aboard.Aboard.is(level)) {
            Notice.send(player, Notice.Kind.DENY,
                    net.minecraft.network.chat.Component.translatable("aboard.unbound.no_ship_inside"));
            return; // no ship is framed inside a ship interior
        }
        if (!ShipBlueprintItem.known(player, form)) {
            Notice.send(player, Notice.Kind.DENY, ShipUpkeep.message("yard_unknown"));
            return;
        }
        if (onSlip(level, yard.getBlockPos(), facing) != null) {
            Notice.send(player, Notice.Kind.DENY, ShipUpkeep.message("yard_busy"));
            return; // one hull per slip
        }
        java.util.List<ShipForm.Cost> costs = form.extras().nodes();
        if (!player.getAbilities().instabuild) {
            net.minecraft.network.chat.Component lacking = lacking(player, costs, form.road());
            if (lacking != null) {
                Notice.send(player, Notice.Kind.DENY, ShipUpkeep.message("yard_need", lacking));
                return;
            }
            pay(player, costs, form.road());
        }
        ShipEntity hull = ModEntities.SHIP.get().create(level, net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
        if (hull == null) {
            return;
        }
        hull.setForm(form);
        hull.kit().setOwner(player.getUUID(), player.getName().getString());
        hull.kit().setFuel(0); // framed with an empty tank
        int seconds = form.extras().build() * 20;
        hull.kit().startAssembly(level.getGameTime(), seconds); // framing is work, not instant
        hull.syncKit(true); // sync the kit to clients now
        // Park the frame at the slip mouth, facing along the yard.
        Vec3 mouth = ShipyardStructure.slip(yard.getBlockPos(), facing);
        hull.snapTo(mouth, ShipyardStructure.yaw(facing), 0);
        level.addFreshEntity(hull);
        me.welbevik.unbound.space.ship.ShipRecords.update(hull, true);
        yard.occupy(seconds, 1);
        level.playSound(null, mouth.x, mouth.y, mouth.z, me.welbevik.unbound.registry.ModSounds.of("act.yard.build"), net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 0.7f);
        level.sendParticles(new me.welbevik.unbound.creature.boss.BossParticle(
                me.welbevik.unbound.creature.boss.BossParticle.Kind.RING,
                form.extras().accent() & 0xFFFFFF, 3f),
                mouth.x, mouth.y + 0.1, mouth.z, 1, 0, 0, 0, 0);
        ModCommon.LOGGER.debug("Shipyard at {} builds {} for {} ({} s)",
                yard.getBlockPos().toShortString(), form.id(), player.getName().getString(), form.extras().build());
    }

    /**
     * Raise the owner's docked hull one class along its own road. The top class
     * additionally needs trust level 3 with a station of the hull's space.
     */
    private static void upgrade(ServerPlayer player, ShipyardBlockEntity yard) {
        ServerLevel level = player.level();
        ShipEntity hull = onSlip(level, yard.getBlockPos(), yard.facing());
        if (hull == null || hull.kit().assembling(level.getGameTime())) {
            return; // no hull to lift, or still being built
        }
        if (!ShipUpkeep.mayPilot(hull, player)) { // your berth, your machine shop
            Notice.send(player, Notice.Kind.DENY, ShipUpkeep.message("not_yours", hull.kit().ownerName()));
            return;
        }
        // Classes index into ShipCatalog.CLASSES. With four classes, 3 is the top one and the
        // trust gate applies only when next is 3.
        int next = hull.kit().shipClass() + 1;
        if (next >= ShipCatalog.CLASSES.size()) {
            return; // already the top class
        }
        // The top class is gated by station trust; creative players skip the gate.
        if (next == ShipCatalog.CLASSES.size() - 1 && !player.getAbilities().instabuild
                && me.welbevik.unbound.space.station.order.StationOrders.best(player,
                        hull.base().road().equals("space") ? me.welbevik.unbound.space.SpaceMap.SOLAR_SYSTEM
                                : me.welbevik.unbound.space.realm.RealmSpaces.spaceOfRoad(hull.base().road())) < 3) {
            Notice.send(player, Notice.Kind.DENY, net.minecraft.network.chat.Component.translatable(
                    "station.unbound.dock.trust_s",
                    net.minecraft.network.chat.Component.translatable("station.unbound.trust.3")));
            return;
        }
        // An empty bill passes lacking() and pays nothing, so such an upgrade is free.
        java.util.List<ShipForm.Cost> costs = upgradeCost(hull.base(), next);
        if (!player.getAbilities().instabuild) {
            net.minecraft.network.chat.Component lacking = lacking(player, costs, hull.base().road());
            if (lacking != null) {
                Notice.send(player, Notice.Kind.DENY, ShipUpkeep.message("yard_need", lacking));
                return;
            }
            pay(player, costs, hull.base().road());
        }
        // The class changes before setHull, so hull.form() below reads the raised class's hull
        // points.
        hull.kit().setShipClass(next);
        hull.kit().setWrecked(false); // an upgrade also repairs
        // Refill the hull to the new form's full hull points.
        hull.setHull(hull.form().hull());
        hull.syncKit(true);
        me.welbevik.unbound.space.ship.ShipRecords.update(hull, true);
        yard.occupy(UPGRADE_TICKS, 2);
        Vec3 around = hull.position();
        ShipCatalog.ShipClass shipClass = ShipCatalog.shipClass(next);
        level.playSound(null, around.x, around.y, around.z, me.welbevik.unbound.registry.ModSounds.of("act.yard.upgrade"), net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 0.8f);
        level.playSound(null, around.x, around.y, around.z, me.welbevik.unbound.registry.ModSounds.layer(net.minecraft.sounds.SoundEvents.SMITHING_TABLE_USE), net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 1.0f);
        level.sendParticles(new me.welbevik.unbound.creature.boss.BossParticle(
                me.welbevik.unbound.creature.boss.BossParticle.Kind.RING, shipClass.colour() & 0xFFFFFF, 3.5f),
                around.x, around.y + 0.2, around.z, 1, 0, 0, 0, 0);
        level.sendParticles(new me.welbevik.unbound.creature.boss.BossParticle(
                me.welbevik.unbound.creature.boss.BossParticle.Kind.GLEAM, shipClass.colour() & 0xFFFFFF, 1.2f), around.x, around.y + 1.0, around.z,
                30, hull.form().width() * 0.5, 0.6, hull.form().width() * 0.5, 0.05); // the ship shines
        Notice.send(player, Notice.Kind.DONE, ShipUpkeep.message("yard_upgraded",
                net.minecraft.network.chat.Component.translatable("item.unbound." + hull.base().item()),
                shipClass.letter()));
        ModCommon.LOGGER.debug("Shipyard at {} raises {} to class {}",
                yard.getBlockPos().toShortString(), hull.base().id(), shipClass.letter());
    }

    /**
     * The bill of raising a stock hull to the given class, read off the hull's
     * own road; empty when the road or class is out of range.
     */
    public static java.util.List<ShipForm.Cost> upgradeCost(ShipForm stock, int target) {
        ShipCatalog.Road road = ShipCatalog.road(stock.road());
        // Class 0 is the stock hull and never has an upgrade bill.
        if (road == null || target <= 0 || target >= ShipCatalog.CLASSES.size()) return java.util.List.of();
        // A road with no entry for the target class yields an empty bill.
        return road.upgrades().getOrDefault(ShipCatalog.shipClass(target).id(), java.util.List.of());
    }

    /** The first missing line of a bill, as a player-facing name; null when paid in full. */
    private static net.minecraft.network.chat.@Nullable Component lacking(ServerPlayer player, java.util.List<ShipForm.Cost> costs, String roadId) {
        // Lines are checked in bill order, and only the first shortfall is reported.
        for (ShipForm.Cost cost : costs) {
            java.util.function.Predicate<ItemStack> match = matcher(cost.item(), roadId);
            int held = count(player.getInventory(), match);
            if (held < cost.count()) {
                // Names the shortfall, e.g. needing 5 while holding 2 reads "3 × " and the item
                // name.
                return net.minecraft.network.chat.Component.literal((cost.count() - held) + " \u00d7 ")
                        .append(name(cost.item(), roadId));
            }
        }
        return null;
    }

    /** Deduct a paid bill, stack by stack. Caller established it can be met. */
    private static void pay(ServerPlayer player, java.util.List<ShipForm.Cost> costs, String roadId) {
        net.minecraft.world.entity.player.Inventory inventory = player.getInventory();
        for (ShipForm.Cost cost : costs) {
            java.util.function.Predicate<ItemStack> match = matcher(cost.item(), roadId);
            int todo = cost.count();
            // Stops at the first slot where the line is covered.
            for (int i = 0; i < inventory.getContainerSize() && todo > 0; i++) {
                ItemStack stack = inventory.getItem(i);
                if (match.test(stack)) {
                    int take = Math.min(todo, stack.getCount());
                    stack.shrink(take);
                    todo -= take;
                }
            }
        }
        inventory.setChanged();
    }

    /** What "one of kind C" means right now - {@code #hearts} = whatever heart the road teaches. */
    public static java.util.function.Predicate<ItemStack> matcher(String kind, String roadId) {
        // "#hearts" is a sentinel bill entry. It matches any heart item listed for the road.
        if (kind.equals("#hearts")) {
            ShipCatalog.Road road = ShipCatalog.road(roadId);
            // An unknown road gives no hearts, so a hearts line then matches nothing.
            java.util.List<String> hearts = road == null ? java.util.List.of() : road.hearts();
            // The road's heart list is read once, when the matcher is built.
            return stack -> !stack.isEmpty() && hearts.stream().anyMatch(id -> stack.is(item(id)));
        }
        Item item = item(kind);
        return stack -> !stack.isEmpty() && stack.is(item);
    }

    /**
     * Sums stack sizes over every slot that matches.
     */
    public static int count(net.minecraft.world.entity.player.Inventory inventory, java.util.function.Predicate<ItemStack> match) {
        int total = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (match.test(stack)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    public static Item item(String entry) {
        // Namespaced ids pass untouched; bare ids belong to this mod
        net.minecraft.resources.Identifier id = entry.contains(":")
                ? net.minecraft.resources.Identifier.parse(entry)
                : net.minecraft.resources.Identifier.fromNamespaceAndPath("unbound", entry);
        return BuiltInRegistries.ITEM.getValue(id);
    }

    public static Component name(String entry, String roadId) {
        // The hearts sentinel has no single item, so it gets a generic label.
        if (entry.equals("#hearts")) {
            return Component.translatable("gui.unbound.shipyard.any_heart");
        }
        // Unknown ids resolve to air and show air's name.
        return item(entry).getName(new ItemStack(item(entry)));
    }
}
