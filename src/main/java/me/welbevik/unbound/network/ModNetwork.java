/*
 * Declares every custom packet this mod sends, each as a payload type id paired with the stream
 * codec that writes and reads it, in two unmodifiable lists. TO_CLIENT holds only the type and
 * codec of each message, because no handler for those messages lives here. TO_SERVER wraps each
 * Message in a ServerBound that also carries the function called with the decoded payload and the
 * ServerPlayer who sent it. Most of those handlers are lambdas that pull fields out of the payload
 * and forward them to one game system. Where a method already takes (payload, player), a method
 * reference is used directly, and onObservation splits one payload across many systems by its
 * kind.
 */
package me.welbevik.unbound.network;

import java.util.List;
import java.util.function.BiConsumer;

import me.welbevik.unbound.block.gate.GateTravel;
import me.welbevik.unbound.block.telescope.TelescopeBlock;
import me.welbevik.unbound.compat.viewer.Samples;
import me.welbevik.unbound.gear.perk.GlidePerk;
import me.welbevik.unbound.gear.perk.LeapPerk;
import me.welbevik.unbound.item.TitanWingsItem;
import me.welbevik.unbound.machine.assembly.AssemblerBlockEntity;
import me.welbevik.unbound.mc.entity.Friction;
import me.welbevik.unbound.menu.StorageMenu;
import me.welbevik.unbound.natives.NativeTalk;
import me.welbevik.unbound.natives.quest.Quests;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.radio.RadioWork;
import me.welbevik.unbound.rocket.Flight;
import me.welbevik.unbound.script.Scribe;
import me.welbevik.unbound.script.Tablets;
import me.welbevik.unbound.space.ShipJump;
import me.welbevik.unbound.space.aboard.Boarding;
import me.welbevik.unbound.space.anomaly.Anomalies;
import me.welbevik.unbound.space.anomaly.BootesVoid;
import me.welbevik.unbound.space.autopilot.Autopilot;
import me.welbevik.unbound.space.belt.Perch;
import me.welbevik.unbound.space.combat.ShipArsenal;
import me.welbevik.unbound.space.combat.ShipGuns;
import me.welbevik.unbound.space.combat.WeaveRigs;
import me.welbevik.unbound.space.emitter.EmitterWork;
import me.welbevik.unbound.space.far.FarGesture;
import me.welbevik.unbound.space.far.FarRecords;
import me.welbevik.unbound.space.focus.SewnRoads;
import me.welbevik.unbound.space.rescue.Rescue;
import me.welbevik.unbound.space.research.Observatory;
import me.welbevik.unbound.space.scan.ShipScanner;
import me.welbevik.unbound.space.ship.ShipBeam;
import me.welbevik.unbound.space.ship.ShipUpkeep;
import me.welbevik.unbound.space.station.StationService;
import me.welbevik.unbound.space.station.order.StationOrders;
import me.welbevik.unbound.space.stellar.Interferometer;
import me.welbevik.unbound.space.stellar.StarDrive;
import me.welbevik.unbound.space.stellar.StarRecords;
import me.welbevik.unbound.space.yard.ShipyardWork;
import me.welbevik.unbound.spectral.Analyst;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Every packet, registered, in both directions, in one place, with the server-side handlers
 * for client-bound... server-bound messages.
 */
public final class ModNetwork {

    /**
     * Private so nothing creates an instance; the class only holds static tables and one private
     * handler.
     */
    private ModNetwork() {}

    /**
     * The shared type parameter ties the codec to the same payload class as the type id, so
     * pairing a type with another payload's codec fails to compile.
     */
    public record Message<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type, StreamCodec<RegistryFriendlyByteBuf, T> codec) {}

    /**
     * Because the handler shares T with the message, it receives exactly the class the codec
     * decodes, with no cast, together with the player the packet came from.
     */
    public record ServerBound<T extends CustomPacketPayload>(
            Message<T> message, BiConsumer<T, ServerPlayer> handler) {}

    /**
     * List.of gives an unmodifiable list, so the entries are fixed when the class loads; a new
     * client-bound payload must be added here, next to its TYPE and CODEC, or nothing will know
     * how to encode it.
     */
    public static final List<Message<?>> TO_CLIENT = List.of(
            new Message<>(SyncProgressPayload.TYPE, SyncProgressPayload.CODEC),
            new Message<>(NoticePayload.TYPE, NoticePayload.CODEC),
            new Message<>(EnvDataPayload.TYPE, EnvDataPayload.CODEC),
            new Message<>(Friction.Payload.TYPE, Friction.Payload.CODEC),
            new Message<>(OpenObservatoryPayload.TYPE, OpenObservatoryPayload.CODEC),
            new Message<>(OpenStarMapPayload.TYPE, OpenStarMapPayload.CODEC),
            new Message<>(SpaceFlightPayload.TYPE, SpaceFlightPayload.CODEC),
            new Message<>(ClimatePayload.TYPE, ClimatePayload.CODEC),
            new Message<>(OpenGatesPayload.TYPE, OpenGatesPayload.CODEC),
            new Message<>(GateWakePayload.TYPE, GateWakePayload.CODEC),
            new Message<>(EdgeRingPayload.TYPE, EdgeRingPayload.CODEC),
            new Message<>(CruciblePayload.TYPE, CruciblePayload.CODEC),
            new Message<>(LoomPayload.TYPE, LoomPayload.CODEC),
            new Message<>(WorldEventsPayload.TYPE, WorldEventsPayload.CODEC),
            new Message<>(WeatherPayload.TYPE, WeatherPayload.CODEC),
            new Message<>(NativeDialogPayload.TYPE, NativeDialogPayload.CODEC),
            new Message<>(QuestMarksPayload.TYPE, QuestMarksPayload.CODEC),
            new Message<>(QuestLogPayload.TYPE, QuestLogPayload.CODEC),
            new Message<>(LexiconPayload.TYPE, LexiconPayload.CODEC),
            new Message<>(InscriptionPayload.TYPE, InscriptionPayload.CODEC),
            new Message<>(TabletPayload.TYPE, TabletPayload.CODEC),
            new Message<>(SpectrumPayload.TYPE, SpectrumPayload.CODEC),
            new Message<>(SpectrumVerdictPayload.TYPE, SpectrumVerdictPayload.CODEC),
            new Message<>(RadioStatePayload.TYPE, RadioStatePayload.CODEC),
            new Message<>(RadioVerdictPayload.TYPE, RadioVerdictPayload.CODEC),
            new Message<>(OreScanPayload.TYPE, OreScanPayload.CODEC),
            new Message<>(DeckStatusPayload.TYPE, DeckStatusPayload.CODEC),
            new Message<>(DeckCuePayload.TYPE, DeckCuePayload.CODEC),
            new Message<>(StationDockPayload.TYPE, StationDockPayload.CODEC),
            new Message<>(SewnPayload.TYPE, SewnPayload.CODEC),
            new Message<>(StationBoardPayload.TYPE, StationBoardPayload.CODEC),
            new Message<>(StationOrderMarksPayload.TYPE, StationOrderMarksPayload.CODEC),
            new Message<>(ConvoyPointPayload.TYPE, ConvoyPointPayload.CODEC),
            new Message<>(RacePayload.TYPE, RacePayload.CODEC),
            new Message<>(SunderedRecordPayload.TYPE, SunderedRecordPayload.CODEC),
            new Message<>(ScanPayload.TYPE, ScanPayload.CODEC),
            new Message<>(BeltFieldsPayload.TYPE, BeltFieldsPayload.CODEC),
            new Message<>(ShipyardPayload.TYPE, ShipyardPayload.CODEC),
            new Message<>(EmitterPayload.TYPE, EmitterPayload.CODEC),
            new Message<>(ObservatoryPayload.TYPE, ObservatoryPayload.CODEC),
            new Message<>(EmitterCuePayload.TYPE, EmitterCuePayload.CODEC),
            new Message<>(OwnStationsPayload.TYPE, OwnStationsPayload.CODEC),
            new Message<>(ParticleBatchPayload.TYPE, ParticleBatchPayload.CODEC),
            new Message<>(PlumeCuePayload.TYPE, PlumeCuePayload.CODEC),
            new Message<>(AnomalyStatePayload.TYPE, AnomalyStatePayload.CODEC),
            new Message<>(StarCuePayload.TYPE, StarCuePayload.CODEC),
            new Message<>(TabbyPayload.TYPE, TabbyPayload.CODEC),
            new Message<>(FarCuePayload.TYPE, FarCuePayload.CODEC),
            new Message<>(FarSightPayload.TYPE, FarSightPayload.CODEC),
            new Message<>(AnomalyCuePayload.TYPE, AnomalyCuePayload.CODEC),
            new Message<>(BlindSpotPayload.TYPE, BlindSpotPayload.CODEC),
            new Message<>(MomentPayload.TYPE, MomentPayload.CODEC),
            new Message<>(MeteorSitesPayload.TYPE, MeteorSitesPayload.CODEC),
            new Message<>(SpaceCuePayload.TYPE, SpaceCuePayload.CODEC),
            new Message<>(DriftCellsPayload.TYPE, DriftCellsPayload.CODEC),
            new Message<>(FaunaPayload.TYPE, FaunaPayload.CODEC),
            new Message<>(CombatCuePayload.TYPE, CombatCuePayload.CODEC),
            new Message<>(RaiderLegPayload.TYPE, RaiderLegPayload.CODEC),
            new Message<>(WeaveRigPayload.TYPE, WeaveRigPayload.CODEC),
            new Message<>(RosterPayload.TYPE, RosterPayload.CODEC),
            new Message<>(MailCapsulePayload.TYPE, MailCapsulePayload.CODEC),
            new Message<>(StoragePayload.TYPE, StoragePayload.CODEC),
            new Message<>(RescueCuePayload.TYPE, RescueCuePayload.CODEC),
            new Message<>(RescueAskPayload.TYPE, RescueAskPayload.CODEC),
            new Message<>(RescueHoldPayload.TYPE, RescueHoldPayload.CODEC),
            new Message<>(StarGearCuePayload.TYPE, StarGearCuePayload.CODEC));

    /**
     * Each handler gets the payload as the client sent it, plus the sending player. This table
     * does no range or state checks of its own: values such as payload.strength(),
     * payload.target() or payload.body() are passed straight to the called system, which decides
     * what to do with them.
     */
    public static final List<ServerBound<?>> TO_SERVER = List.of(
            new ServerBound<>(new Message<>(ObservationPayload.TYPE, ObservationPayload.CODEC), ModNetwork::onObservation),
            new ServerBound<>(new Message<>(LaunchPayload.TYPE, LaunchPayload.CODEC),
                    (payload, player) -> Flight.launch(player, payload.core(), payload.destination())),
            new ServerBound<>(new Message<>(GateTravelPayload.TYPE, GateTravelPayload.CODEC),
                    (payload, player) -> GateTravel.travel(player, payload)),
            new ServerBound<>(new Message<>(NativeAnswerPayload.TYPE, NativeAnswerPayload.CODEC),
                    (payload, player) -> NativeTalk.answer(player, payload)),
            new ServerBound<>(new Message<>(GearLeapPayload.TYPE, GearLeapPayload.CODEC),
                    (payload, player) -> LeapPerk.leap(player)),
            new ServerBound<>(new Message<>(TitanFlapPayload.TYPE, TitanFlapPayload.CODEC),
                    (payload, player) -> TitanWingsItem.flap(player)),
            new ServerBound<>(new Message<>(QuestTrackPayload.TYPE, QuestTrackPayload.CODEC),
                    (payload, player) -> Quests.track(player, payload.quest())),
            new ServerBound<>(new Message<>(GlyphGuessPayload.TYPE, GlyphGuessPayload.CODEC),
                    (payload, player) -> Scribe.guess(player, payload)),
            new ServerBound<>(new Message<>(TabletHintPayload.TYPE, TabletHintPayload.CODEC),
                    (payload, player) -> Tablets.hint(player, payload.tablet(), payload.line())),
            new ServerBound<>(new Message<>(SpectrumSubmitPayload.TYPE, SpectrumSubmitPayload.CODEC),
                    (payload, player) -> Analyst.submit(player, payload)),
            new ServerBound<>(new Message<>(RadioActionPayload.TYPE, RadioActionPayload.CODEC),
                    (payload, player) -> RadioWork.action(player, payload)),
            new ServerBound<>(new Message<>(TabbyActionPayload.TYPE, TabbyActionPayload.CODEC),
                    (payload, player) -> Interferometer.action(player, payload)),
            new ServerBound<>(new Message<>(SewnChoosePayload.TYPE, SewnChoosePayload.CODEC),
                    (payload, player) -> SewnRoads.choose(payload, player)),
            new ServerBound<>(new Message<>(StarBeaconPayload.TYPE, StarBeaconPayload.CODEC),
                    (payload, player) -> StarDrive.beacon(player)),
            new ServerBound<>(new Message<>(ShipJumpPayload.TYPE, ShipJumpPayload.CODEC),
                    (payload, player) -> ShipJump.request(player, payload.body())),
            new ServerBound<>(new Message<>(ShipAutopilotPayload.TYPE, ShipAutopilotPayload.CODEC),
                    (payload, player) -> Autopilot.request(player, payload)),
            new ServerBound<>(new Message<>(ShipAboardPayload.TYPE, ShipAboardPayload.CODEC),
                    (payload, player) -> Boarding.fromCockpit(player)),
            new ServerBound<>(new Message<>(SeamTracePayload.TYPE, SeamTracePayload.CODEC), SeamTracePayload::handle),
            new ServerBound<>(new Message<>(FarActionPayload.TYPE, FarActionPayload.CODEC), FarGesture::handle),
            new ServerBound<>(new Message<>(StationDockActionPayload.TYPE, StationDockActionPayload.CODEC),
                    (payload, player) -> StationService.act(player, payload)),
            new ServerBound<>(new Message<>(StationBoardActionPayload.TYPE, StationBoardActionPayload.CODEC),
                    (payload, player) -> StationOrders.act(player, payload)),
            new ServerBound<>(new Message<>(ShipHitPayload.TYPE, ShipHitPayload.CODEC),
                    (payload, player) -> ShipUpkeep.hit(player, payload.strength())),
            new ServerBound<>(new Message<>(ShipBeamPayload.TYPE, ShipBeamPayload.CODEC),
                    (payload, player) -> ShipBeam.receive(player, payload.active())),
            new ServerBound<>(new Message<>(PerchPayload.TYPE, PerchPayload.CODEC),
                    (payload, player) -> Perch.request(player, payload)),
            new ServerBound<>(new Message<>(RescueActionPayload.TYPE, RescueActionPayload.CODEC),
                    (payload, player) -> Rescue.receive(player, payload)),
            new ServerBound<>(new Message<>(ShipFirePayload.TYPE, ShipFirePayload.CODEC),
                    (payload, player) -> ShipGuns.receive(player, payload.firing())),
            new ServerBound<>(new Message<>(ShipSalvoPayload.TYPE, ShipSalvoPayload.CODEC),
                    (payload, player) -> {
                        // Only a target of exactly -3 is sent to WeaveRigs.twin, and that call
                        // gets no target at all. Every other value, including other negatives,
                        // goes to ShipArsenal.salvo unchanged: target 2 becomes salvo(player, 2),
                        // and -3 becomes twin(player).
                        if (payload.target() == -3) {
                            WeaveRigs.twin(player);
                        } else {
                            ShipArsenal.salvo(player, payload.target());
                        }
                    }),
            new ServerBound<>(new Message<>(EmitterActionPayload.TYPE, EmitterActionPayload.CODEC),
                    (payload, player) -> EmitterWork.act(player, payload)),
            new ServerBound<>(new Message<>(ObservatoryActionPayload.TYPE, ObservatoryActionPayload.CODEC),
                    (payload, player) -> Observatory.act(player, payload)),
            new ServerBound<>(new Message<>(ShipyardActionPayload.TYPE, ShipyardActionPayload.CODEC),
                    (payload, player) -> ShipyardWork.act(player, payload)),
            new ServerBound<>(new Message<>(ScanRequestPayload.TYPE, ScanRequestPayload.CODEC),
                    (payload, player) -> ShipScanner.pulse(player)),
            new ServerBound<>(new Message<>(AnomalyActionPayload.TYPE, AnomalyActionPayload.CODEC),
                    (payload, player) -> Anomalies.action(player, payload)),
            new ServerBound<>(new Message<>(AssemblerCardPayload.TYPE, AssemblerCardPayload.CODEC),
                    (payload, player) -> AssemblerBlockEntity.card(player, payload)),
            new ServerBound<>(new Message<>(ViewerSamplePayload.TYPE, ViewerSamplePayload.CODEC),
                    (payload, player) -> Samples.place(player, payload)),
            new ServerBound<>(new Message<>(RosterActionPayload.TYPE, RosterActionPayload.CODEC), RosterActionPayload::handle),
            new ServerBound<>(new Message<>(PackOpenPayload.TYPE, PackOpenPayload.CODEC), PackOpenPayload::handle),
            new ServerBound<>(new Message<>(StarGearActionPayload.TYPE, StarGearActionPayload.CODEC), (payload, player) -> {
                // Only kind 1 does anything, and any other kind is dropped without effect. Its
                // value becomes a flag: value 1 calls glide(player, true), and any other value,
                // such as 0 or 2, calls glide(player, false).
                if (payload.kind() == 1) GlidePerk.glide(player, payload.value() == 1);
            }),
            new ServerBound<>(new Message<>(StorageActionPayload.TYPE, StorageActionPayload.CODEC), (payload, player) -> {
                // The action is applied only when the player's open menu is a StorageMenu whose
                // containerId matches the payload. A packet that names a menu already closed or
                // replaced is ignored, so it is never applied to whatever menu is open now.
                if (player.containerMenu instanceof StorageMenu menu && menu.containerId == payload.containerId()) {
                    menu.act(player, payload);
                }
            }));

    /**
     * Sends one observation to its system by kind, passing the player and, for most kinds, the
     * subject. This is a switch statement, so an enum constant with no case here does nothing.
     */
    private static void onObservation(ObservationPayload payload, ServerPlayer player) {
        switch (payload.kind()) {
            case CONSTELLATION -> ProgressManager.completeConstellation(player, payload.subject());
            // BootesVoid gets the first claim on a sighted subject. StarRecords.observe runs only
            // when BootesVoid.observe returns false, so each sighting is recorded by at most one
            // of the two.
            case SIGHT -> { if (!BootesVoid.observe(player, payload.subject())) StarRecords.observe(player, payload.subject()); }
            case BODY -> ProgressManager.discoverBody(player, payload.subject());
            // Closing the view ends the telescope session; this kind ignores the subject.
            case CLOSED -> TelescopeBlock.finishObserving(player);
            case HINT -> ProgressManager.buyHint(player, payload.subject());
            case METEOR -> ProgressManager.catchMeteor(player, payload.subject());
            case RIFT -> ProgressManager.discoverRift(player, payload.subject());
            case CRACK -> ProgressManager.catchCrack(player, payload.subject());
            // CALL and TOLL are the purchase kinds that take no subject; the payload's subject is
            // dropped for them.
            case CALL -> ProgressManager.buyCall(player);
            case VENT -> ProgressManager.discoverVent(player, payload.subject());
            case BUBBLE -> ProgressManager.catchBubble(player, payload.subject());
            case TOLL -> ProgressManager.buyToll(player);
            case EVENT -> ProgressManager.discoverEvent(player, payload.subject());
            case ANOMALY -> ProgressManager.observeAnomaly(player, payload.subject());
            // Patterns are the only kind recorded through FarRecords and not through
            // ProgressManager or the star systems.
            case PATTERN -> FarRecords.observe(player, payload.subject());
        }
    }
}
