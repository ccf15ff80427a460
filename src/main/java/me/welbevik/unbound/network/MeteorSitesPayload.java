package me.welbevik.unbound.network;

import java.util.List;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A list of meteor sites, capped in length by the codec. */
public record MeteorSitesPayload(List<Site> sites) implements CustomPacketPayload {

	/** One site: where it is, its age and life, and whether it is airless. */
	public record Site(BlockPos pos, int age, int life, boolean airless) {
		static final StreamCodec<RegistryFriendlyByteBuf, Site> CODEC = StreamCodec.composite(
				BlockPos.STREAM_CODEC, Site::pos,
				ByteBufCodecs.VAR_INT, Site::age,
				ByteBufCodecs.VAR_INT, Site::life,
				ByteBufCodecs.BOOL, Site::airless,
				Site::new);
	}

	/** Most sites a packet carries. */
	public static final int MOST = 24;

	public static final Type<MeteorSitesPayload> TYPE = new Type<>(ModCommon.id("meteor_sites"));
	/**
	 * The capped list codec checks the count at both ends. Encoding more than 24 sites throws, so
	 * senders must trim first, and a longer incoming count fails decoding.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, MeteorSitesPayload> CODEC = StreamCodec.composite(
			Site.CODEC.apply(ByteBufCodecs.list(MOST)), MeteorSitesPayload::sites,
			MeteorSitesPayload::new);

	@Override public Type<MeteorSitesPayload> type() { return TYPE; }
}
