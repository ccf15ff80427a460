/*
 * Round-trips the mod's player-action payloads through ServerBench.wire, which encodes and decodes
 * each one with the server-bound codec the mod registered and fails on leftover bytes, then checks
 * that the decoded value equals the original. A hand-written buffer checks that
 * AnomalyActionPayload's codec clamps an out-of-range kind ordinal. The last test checks
 * ModNetwork's two direction lists for duplicate types or ids.
 */
package me.welbevik.unbound.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import io.netty.buffer.Unpooled;

import me.welbevik.unbound.machine.Mark;
import me.welbevik.unbound.registry.ModComfort;
import me.welbevik.unbound.space.focus.Focus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The wire the player actions J23-J41 rest on: ModNetwork's payload lists and the codecs they pair with the payloads. */
class PlayerActionCodecTest {

    @Test
    void actionPayloadsReadBackWhatTheyWrite() {
        ServerBench stage = new ServerBench();
        // X is one block inside the -30,000,000 world limit, Z is just under +30,000,000 and Y is
        // -64, so positions with extreme coordinates must survive the codecs.
        BlockPos far = new BlockPos(-30_000_000 + 1, -64, 29_999_999);
        // The values sit at the edges: empty and long strings, a 256-character id from unbound:
        // plus 248 letters, Float.MAX_VALUE, Long.MIN_VALUE, Integer.MIN_VALUE, negative numbers
        // and an empty Optional, so any cap or sign a codec applies is tested.
        List<CustomPacketPayload> sent = new ArrayList<>(List.of(
                new ObservationPayload(ObservationPayload.Kind.PATTERN, "x".repeat(64)),
                new ObservationPayload(ObservationPayload.Kind.CONSTELLATION, ""),
                new ObservatoryActionPayload(far, ObservatoryActionPayload.REFRESH, "optics"),
                new LaunchPayload(far, "moon"),
                new GateTravelPayload(far, "unbound:moon", BlockPos.ZERO),
                new NativeAnswerPayload(1234, "greet", NativeAnswerPayload.CLOSED),
                new QuestTrackPayload(""),
                new GlyphGuessPayload(Optional.of(far), "sun", "light"),
                new GlyphGuessPayload(Optional.empty(), "sun", ""),
                new TabletHintPayload("t1", 3),
                new SpectrumSubmitPayload(far, "vega", SpectrumSubmitPayload.IDENTIFY, List.of("h", "he"), -0.25F, 1.5F,
                        List.of(410.5F, 656.3F)),
                new RadioActionPayload(far, RadioActionPayload.NOTCH, Float.MAX_VALUE, -1F, Long.MIN_VALUE),
                new ShipJumpPayload("mars"),
                new StationDockActionPayload(far, 2),
                new GearLeapPayload(),
                new StarGearActionPayload(StarGearActionPayload.GLIDE, -1),
                new AssemblerCardPayload(7, "unbound:" + "a".repeat(248)),
                new SeamTracePayload(far, 1, 31),
                new FarActionPayload(FarActionPayload.WORK, "x".repeat(96), -5),
                new EmitterActionPayload(far, EmitterActionPayload.LAUNCH),
                new TabbyActionPayload(TabbyActionPayload.HOLD, -0.5F, Float.MAX_VALUE),
                new StarBeaconPayload(),
                new AnomalyActionPayload(AnomalyActionPayload.Kind.CLOUD_CACHE, "planet_nine", Integer.MIN_VALUE),
                new RescueActionPayload(RescueActionPayload.FRIEND, 42, -1, "y".repeat(64)),
                new ScanRequestPayload(),
                new ShipyardActionPayload(far, ShipyardActionPayload.TROPHY_REFIT, "wayfarer"),
                new PackOpenPayload(),
                new RosterActionPayload(3, far, RosterActionPayload.CONSOLE),
                new TitanFlapPayload(),
                new PerchPayload(9, -13.5F, 0F, 13.5F, 359.9F)));
        // every road a sewn console offers fits the road's wire cap
        for (String road : Focus.ROADS) sent.add(new SewnChoosePayload(far, road));
        // Each assertion fails with the payload's type id, so a mismatch names the payload whose
        // codec lost or changed a value.
        for (CustomPacketPayload payload : sent) {
            assertEquals(payload, stage.wire(payload), payload.type().id().toString());
        }
        // ItemStack has no value equality: compare what the storage action carries field by field
        ItemStack pack = new ItemStack(ModComfort.backpack(Mark.MK2).get());
        StorageActionPayload take = stage.wire(new StorageActionPayload(3, StorageActionPayload.TAKE, pack, 64, far));
        assertTrue(ItemStack.matches(pack, take.item()));
        // The action must come back as 0, the value of TAKE, along with container id 3, amount 64
        // and the far station.
        assertEquals(List.of(3, 0, 64, far), List.of(take.containerId(), take.action(), take.amount(), take.station()));
        // An empty stack with amount 0 and the origin position must decode to an empty stack.
        StorageActionPayload console = stage.wire(new StorageActionPayload(3, StorageActionPayload.CONSOLE, ItemStack.EMPTY, 0, BlockPos.ZERO));
        assertTrue(console.item().isEmpty());
    }

    @Test
    void anomalyKindOrdinalsOutOfRangeAreClamped() {
        ServerBench stage = new ServerBench();
        // Ordinals outside the enum's range must be clamped, -3 to NOTICE and 99 to CLOUD_CACHE;
        // the string and value after the ordinal still read as bootes_void and 12, so the clamp
        // reads exactly one VarInt.
        assertEquals(AnomalyActionPayload.Kind.NOTICE, readAnomaly(stage, -3).kind());
        AnomalyActionPayload high = readAnomaly(stage, 99);
        assertEquals(AnomalyActionPayload.Kind.CLOUD_CACHE, high.kind());
        assertEquals("bootes_void", high.anomaly());
        assertEquals(12, high.value());
    }

    @Test
    void everyPayloadTypeIsListedOnceInOneDirection() {
        // A type listed twice, or listed in both directions, fails its add here; the id set below
        // then catches two distinct type objects that share one id.
        Set<CustomPacketPayload.Type<?>> seen = new HashSet<>();
        ModNetwork.TO_CLIENT.forEach(message -> assertTrue(seen.add(message.type()), message.type().id().toString()));
        ModNetwork.TO_SERVER.forEach(bound -> assertTrue(seen.add(bound.message().type()), bound.message().type().id().toString()));
        Set<Object> ids = new HashSet<>();
        seen.forEach(type -> assertTrue(ids.add(type.id()), type.id().toString()));
    }

    private static AnomalyActionPayload readAnomaly(ServerBench stage, int ordinal) {
        // The fields are written by hand, ordinal then string then value, because an enum-kind
        // payload cannot hold an out-of-range ordinal; the decode calls the codec directly, so no
        // leftover-byte check runs here.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), stage.server.registryAccess());
        ByteBufCodecs.VAR_INT.encode(buf, ordinal);
        ByteBufCodecs.STRING_UTF8.encode(buf, "bootes_void");
        ByteBufCodecs.VAR_INT.encode(buf, 12);
        return AnomalyActionPayload.CODEC.decode(buf);
    }
}
