package me.welbevik.unbound.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.junit.jupiter.api.Test;

/** The codecs ModNetwork.TO_SERVER pairs with the player-action payloads (J23-J32) read back what they write. */
class ServerBoundCodecTest {

    @Test
    void playerActionPayloadsRoundTrip() {
        ServerBench bench = new ServerBench();
        BlockPos far = new BlockPos(-30_000_000 + 1, -64, 29_999_999);
        List<CustomPacketPayload> sent = List.of(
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
                new StationDockActionPayload(far, 2));
        for (CustomPacketPayload payload : sent) {
            assertEquals(payload, bench.wire(payload), payload.type().id().toString());
        }
    }
}
