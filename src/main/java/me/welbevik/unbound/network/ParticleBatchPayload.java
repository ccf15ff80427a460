/*
 * Packs many vanilla level-particle packets into one custom payload and unpacks them again. write
 * stores the floored block of the first item's position once. Each item then follows as a control
 * byte, an optional flags byte and its particle: given in full, as a palette index, or implied as
 * the previous one. Position and spread come next, as fixed-point short offsets or as floats, then
 * speed, count, and either ring or clearance fields. read must take these fields in exactly the
 * order write emits them and grow its palette the same way. expand turns a decoded Ring back into
 * one packet per point.
 */
package me.welbevik.unbound.network;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.util.Mth;

/** Particle packets packed together into one send. */
public record ParticleBatchPayload(List<Item> items) implements CustomPacketPayload {
    /**
     * Largest item count that read accepts before it throws a DecoderException.
     */
    public static final int MAX = 2048;
    /**
     * Cap on ring points, used both in expand and on the wire, where the point count is a single
     * byte.
     */
    public static final int RING_MAX = 255;
    public static final Type<ParticleBatchPayload> TYPE =
            new Type<>(ModCommon.id("fx"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ParticleBatchPayload> CODEC =
            StreamCodec.of(ParticleBatchPayload::write, ParticleBatchPayload::read);

    /**
     * Low two bits of the control byte say how the particle is given: TYPE_SAME reuses the
     * previous item's particle, TYPE_NEW encodes it in full and may add it to the palette,
     * TYPE_INDEX sends a one-byte palette index.
     */
    private static final int TYPE_SAME = 0;
    private static final int TYPE_NEW = 1;
    private static final int TYPE_INDEX = 2;
    /**
     * Control bits 2, 3 and 4 carry the limiter override, the always-show flag and whether any
     * spread value is nonzero.
     */
    private static final int LIMITER = 4;
    private static final int ALWAYS = 8;
    private static final int SPREAD = 16;
    /**
     * Speed mode in control bits 5 and 6: all zero, all one, one shared float, or three floats.
     */
    private static final int SPEED_ZERO = 0;
    private static final int SPEED_ONE = 1;
    private static final int SPEED_EVEN = 2;
    private static final int SPEED_EACH = 3;
    /**
     * Control bit 7 means a flags byte follows.
     */
    private static final int MORE = 128;
    /**
     * Flags byte bits mark a ring item, a clearance value and float encoding; bits 3 and 4 hold
     * the randomization type's ordinal.
     */
    private static final int RING = 1;
    private static final int CLEAR = 2;
    private static final int EXACT = 4;
    /**
     * Position offsets travel as shorts in 1/32 block, so they reach about ±1023.97; write
     * switches to floats from 1000 on.
     */
    private static final float PLACE = 32.0F;
    /**
     * Spread values travel as shorts in 1/1024, reaching about ±31.99; write switches to floats
     * from 31 on.
     */
    private static final float FINE = 1024.0F;
    /**
     * Palette size cap, which keeps every index within one unsigned byte; both sides stop adding
     * at this size, so their indices stay aligned.
     */
    private static final int PALETTE = 255;

    /**
     * Both item kinds carry a full packet; the kind only decides which trailing fields follow it
     * on the wire.
     */
    public sealed interface Item permits Dot, Ring {
        ClientboundLevelParticlesPacket packet();
    }

    /** One packet, with a clearance that is only sent when above zero. */
    public record Dot(ClientboundLevelParticlesPacket packet, float clear) implements Item {
    }

    /** One packet repeated at points evenly spaced around a circle, starting at the given angle. */
    public record Ring(ClientboundLevelParticlesPacket packet, float radius, int points, float angle) implements Item {
    }

    public Type<ParticleBatchPayload> type() {
        return TYPE;
    }

    /** Hand every ring point to the given consumer as its own packet. */
    public static void expand(
            Ring ring,
            Consumer<ClientboundLevelParticlesPacket> sink
    ) {
        ClientboundLevelParticlesPacket packet = ring.packet();
        // A point count of zero or below yields no packets; above RING_MAX, only RING_MAX points
        // are spread around the circle.
        int n = Math.min(RING_MAX, ring.points());
        for (int j = 0; j < n; j++) {
            // Point j sits at the start angle plus j/n of a full turn; with 4 points and angle 0
            // that gives 0, π/2, π and 3π/2.
            double angle = ring.angle() + (Math.PI * 2.0) * j / n;
            double ux = Math.cos(angle);
            double uz = Math.sin(angle);
            double x = packet.x() + ux * ring.radius();
            double z = packet.z() + uz * ring.radius();
            // With count zero, the x and z spread pair is rotated by the point's angle, so it
            // turns with the point around the ring; other counts copy the spread unchanged.
            if (packet.count() == 0) {
                sink.accept(new ClientboundLevelParticlesPacket(
                        packet.particle(),
                        packet.overrideLimiter(),
                        packet.alwaysShow(),
                        x,
                        packet.y(),
                        z,
                        (float)(ux * packet.xDist() - uz * packet.zDist()),
                        packet.yDist(),
                        (float)(uz * packet.xDist() + ux * packet.zDist()),
                        packet.xMaxSpeed(),
                        packet.yMaxSpeed(),
                        packet.zMaxSpeed(),
                        0,
                        packet.randomizationType()
                ));
            } else {
                sink.accept(new ClientboundLevelParticlesPacket(
                        packet.particle(),
                        packet.overrideLimiter(),
                        packet.alwaysShow(),
                        x,
                        packet.y(),
                        z,
                        packet.xDist(),
                        packet.yDist(),
                        packet.zDist(),
                        packet.xMaxSpeed(),
                        packet.yMaxSpeed(),
                        packet.zMaxSpeed(),
                        packet.count(),
                        packet.randomizationType()
                ));
            }
        }
    }

    /** The first packet's block once, every position as an offset from it, and a particle type only when it changes. */
    private static void write(
            RegistryFriendlyByteBuf buffer,
            ParticleBatchPayload payload
    ) {
        List<Item> items = payload.items();
        // The count goes first even for an empty batch, so read can stop at zero without expecting
        // a base position.
        buffer.writeVarInt(items.size());
        if (items.isEmpty()) {
            return;
        }
        ClientboundLevelParticlesPacket first = items.getFirst().packet();
        // The base is the floored first position: for a first item at x 100.7 the base is 100, and
        // an item at 101.5 is stored as offset 1.5, which is short 48.
        int x = Mth.floor(first.x());
        int y = Mth.floor(first.y());
        int z = Mth.floor(first.z());
        buffer.writeVarInt(zig(x));
        buffer.writeVarInt(zig(y));
        buffer.writeVarInt(zig(z));
        Map<ParticleOptions, Integer> palette = new HashMap<>();
        ParticleOptions last = null;
        for (Item item : items) {
            ClientboundLevelParticlesPacket packet = item.packet();
            boolean spread = packet.xDist() != 0.0F || packet.yDist() != 0.0F || packet.zDist() != 0.0F;
            int speed = speed(packet);
            float px = (float) (packet.x() - x);
            float py = (float) (packet.y() - y);
            float pz = (float) (packet.z() - z);
            // One far offset or one wide spread value switches both position and spread to floats,
            // since the two share the single EXACT flag.
            boolean exact = Math.abs(px) >= 1000.0F
                    || Math.abs(py) >= 1000.0F
                    || Math.abs(pz) >= 1000.0F
                    || Math.abs(packet.xDist()) >= 31.0F
                    || Math.abs(packet.yDist()) >= 31.0F
                    || Math.abs(packet.zDist()) >= 31.0F;
            // Only Dot items carry clearance, clamped to 0..31 so that 31 × 8 = 248 fits one byte.
            float clear = item instanceof Dot dot ? Math.min(31.0F, Math.max(0.0F, dot.clear())) : 0.0F;
            // A nonzero randomization ordinal alone makes flags nonzero and so sends the flags
            // byte.
            int flags = (item instanceof Ring ? RING : 0)
                    | (clear > 0.0F ? CLEAR : 0)
                    | (exact ? EXACT : 0)
                    | packet.randomizationType().ordinal() << 3;
            Integer index = palette.get(packet.particle());
            // Repeating the previous particle costs no bytes, a palette hit costs one byte, and
            // anything else is encoded in full.
            int type = last != null && last.equals(packet.particle())
                    ? TYPE_SAME
                    : index != null ? TYPE_INDEX : TYPE_NEW;
            buffer.writeByte(type
                    | (packet.overrideLimiter() ? LIMITER : 0)
                    | (packet.alwaysShow() ? ALWAYS : 0)
                    | (spread ? SPREAD : 0)
                    | speed << 5
                    | (flags != 0 ? MORE : 0));
            if (flags != 0) {
                buffer.writeByte(flags);
            }
            if (type == TYPE_NEW) {
                ParticleTypes.STREAM_CODEC.encode(buffer, packet.particle());
                // Once the palette is full, new particles are still sent in full each time but get
                // no index; read applies the same cap.
                if (palette.size() < PALETTE) {
                    palette.put(packet.particle(), palette.size());
                }
            } else if (type == TYPE_INDEX) {
                buffer.writeByte(index);
            }
            // last follows every item, including those sent by index, so a later TYPE_SAME refers
            // to the item just before it.
            last = packet.particle();
            if (exact) {
                buffer.writeFloat(px);
                buffer.writeFloat(py);
                buffer.writeFloat(pz);
            } else {
                buffer.writeShort(Math.round(px * PLACE));
                buffer.writeShort(Math.round(py * PLACE));
                buffer.writeShort(Math.round(pz * PLACE));
            }
            if (spread && exact) {
                buffer.writeFloat(packet.xDist());
                buffer.writeFloat(packet.yDist());
                buffer.writeFloat(packet.zDist());
            } else if (spread) {
                buffer.writeShort(Math.round(packet.xDist() * FINE));
                buffer.writeShort(Math.round(packet.yDist() * FINE));
                buffer.writeShort(Math.round(packet.zDist() * FINE));
            }
            if (speed == SPEED_EVEN) {
                buffer.writeFloat(packet.xMaxSpeed());
            } else if (speed == SPEED_EACH) {
                buffer.writeFloat(packet.xMaxSpeed());
                buffer.writeFloat(packet.yMaxSpeed());
                buffer.writeFloat(packet.zMaxSpeed());
            }
            buffer.writeVarInt(packet.count());
            if (item instanceof Ring ring) {
                // Radius is clamped to 0..255 and stored in 1/256 units, so 255 becomes 65280 and
                // fits an unsigned short.
                buffer.writeShort(Math.round(Mth.clamp(ring.radius(), 0.0F, 255.0F) * 256.0F));
                // Points are clamped to one byte; on the next line, an angle just under a full
                // turn that rounds to 65536 is masked to 0, the same direction.
                buffer.writeByte(Math.min(RING_MAX, Math.max(0, ring.points())));
                // the angle within one turn, as an unsigned short
                buffer.writeShort(Math.round(Mth.positiveModulo(ring.angle(), Mth.TWO_PI) / Mth.TWO_PI * 65536.0F) & 0xFFFF);
            }
            if (clear > 0.0F) {
                // Clearance travels in eighths, so 2.3 is sent as 18 and read back as 2.25.
                buffer.writeByte(Math.round(clear * 8.0F));
            }
        }
    }

    /**
     * Zigzag mapping keeps small negative numbers short as varints: 0→0, -1→1, 1→2, -2→3.
     */
    private static int zig(int value) {
        return (value << 1) ^ (value >> 31);
    }

    /**
     * Inverse of zig: 1→-1, 2→1, 3→-2.
     */
    private static int zag(int value) {
        return (value >>> 1) ^ -(value & 1);
    }

    /**
     * Picks the cheapest speed mode; any axis that differs forces three floats, while (0.1, 0.1,
     * 0.1) sends one float and (1, 1, 1) sends none.
     */
    private static int speed(ClientboundLevelParticlesPacket packet) {
        float x = packet.xMaxSpeed();
        if (x != packet.yMaxSpeed() || x != packet.zMaxSpeed()) {
            return SPEED_EACH;
        }
        return x == 0.0F ? SPEED_ZERO : x == 1.0F ? SPEED_ONE : SPEED_EVEN;
    }

    private static ParticleBatchPayload read(RegistryFriendlyByteBuf buffer) {
        int size = buffer.readVarInt();
        // The count is checked against 0..MAX before it sizes the list.
        if (size < 0 || size > MAX) {
            throw new DecoderException("Particle batch of " + size);
        }
        List<Item> items = new ArrayList<>(size);
        if (size == 0) {
            return new ParticleBatchPayload(items);
        }
        int x = zag(buffer.readVarInt());
        int y = zag(buffer.readVarInt());
        int z = zag(buffer.readVarInt());
        ClientboundLevelParticlesPacket.RandomizationType[] shapes = ClientboundLevelParticlesPacket.RandomizationType.values();
        List<ParticleOptions> palette = new ArrayList<>();
        ParticleOptions last = null;
        for (int i = 0; i < size; i++) {
            int control = buffer.readUnsignedByte();
            int flags = (control & MORE) != 0 ? buffer.readUnsignedByte() : 0;
            ParticleOptions particle;
            // A repeat with no earlier item fails. Codes 2 and 3 both read a palette index, which
            // must already exist.
            switch (control & 3) {
                case TYPE_SAME -> {
                    if (last == null) {
                        throw new DecoderException("Particle batch repeats nothing");
                    }
                    particle = last;
                }
                case TYPE_NEW -> {
                    particle = ParticleTypes.STREAM_CODEC.decode(buffer);
                    // Same cap as in write, so a given index names the same particle on both
                    // sides.
                    if (palette.size() < PALETTE) {
                        palette.add(particle);
                    }
                }
                default -> {
                    int ix = buffer.readUnsignedByte();
                    if (ix >= palette.size()) {
                        throw new DecoderException("Particle batch names kind " + ix + " of " + palette.size());
                    }
                    particle = palette.get(ix);
                }
            }
            last = particle;
            boolean exact = (flags & EXACT) != 0;
            // Offsets are added to the integer base in double precision; short offsets come back
            // in 1/32 steps.
            double px = x + (exact ? buffer.readFloat() : buffer.readShort() / PLACE);
            double py = y + (exact ? buffer.readFloat() : buffer.readShort() / PLACE);
            double pz = z + (exact ? buffer.readFloat() : buffer.readShort() / PLACE);
            float dx = 0.0F;
            float dy = 0.0F;
            float dz = 0.0F;
            if ((control & SPREAD) != 0) {
                dx = exact ? buffer.readFloat() : buffer.readShort() / FINE;
                dy = exact ? buffer.readFloat() : buffer.readShort() / FINE;
                dz = exact ? buffer.readFloat() : buffer.readShort() / FINE;
            }
            float xs;
            float ys;
            float zs;
            switch ((control >> 5) & 3) {
                case SPEED_ZERO -> {
                    xs = ys = zs = 0.0F;
                }
                case SPEED_ONE -> {
                    xs = ys = zs = 1.0F;
                }
                case SPEED_EVEN -> xs = ys = zs = buffer.readFloat();
                default -> {
                    xs = buffer.readFloat();
                    ys = buffer.readFloat();
                    zs = buffer.readFloat();
                }
            }
            int count = buffer.readVarInt();
            // The randomization ordinal is clamped to the last known type, so a two-bit value
            // never indexes past the array.
            ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(
                    particle,
                    (control & LIMITER) != 0,
                    (control & ALWAYS) != 0,
                    px,
                    py,
                    pz,
                    dx,
                    dy,
                    dz,
                    xs,
                    ys,
                    zs,
                    count,
                    shapes[Math.min((flags >> 3) & 3, shapes.length - 1)]
            );
            // Ring items carry radius, points and angle but never a clearance; for example, an
            // angle short of 16384 reads back as π/2. Other items read a clearance only when CLEAR
            // is set.
            if ((flags & RING) != 0) {
                float radius = buffer.readUnsignedShort() / 256.0F;
                int points = buffer.readUnsignedByte();
                float angle = buffer.readUnsignedShort() / 65536.0F * Mth.TWO_PI;
                items.add(new Ring(packet, radius, points, angle));
            } else {
                float clear = (flags & CLEAR) != 0 ? buffer.readUnsignedByte() / 8.0F : 0.0F;
                items.add(new Dot(packet, clear));
            }
        }
        return new ParticleBatchPayload(items);
    }
}
