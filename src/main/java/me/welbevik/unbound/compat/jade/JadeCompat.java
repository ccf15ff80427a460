/*
 * Entry point of the Jade plugin. Common registration attaches one server data provider to each
 * type in Probe.ASKED. That provider collects Probe data into a compound under "unbound", which
 * JadeClient reads back for the block tooltip. Client registration is handed entirely to
 * JadeClient.
 */
package me.welbevik.unbound.compat.jade;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.compat.probe.Probe;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

/** Jade plugin: sends the probe's server data for blocks and registers the client tooltips. */
@WailaPlugin
public final class JadeCompat implements IWailaPlugin {

	/**
	 * BLOCK is also used as the uid of the client block component in JadeClient.
	 */
	static final Identifier BLOCK = ModCommon.id("block");
	static final Identifier ENTITY = ModCommon.id("entity");

	@Override
	public void register(IWailaCommonRegistration reg) {
		var provider = new IServerDataProvider<BlockAccessor>() {
			@Override public Identifier getUid() { return BLOCK; }
			@Override
			public void appendServerData(CompoundTag tag, BlockAccessor accessor) {
				// Nothing is appended unless the code runs on a server level for a server player.
				if (!(accessor.getLevel() instanceof ServerLevel level) ||
					!(accessor.getPlayer() instanceof ServerPlayer player))
						return;
				var data = new CompoundTag();
				Probe.tell(level, accessor.getPosition(), player, data);
				// When the probe adds no data, the tag is left without the key, so the client sees
				// an empty compound.
				if (!data.isEmpty()) tag.put("unbound", data);
			}
			@Override
			public boolean shouldRequestData(BlockAccessor accessor) {
				// Probe.asked decides, block by block, whether the client requests server data at
				// all.
				return Probe.asked(accessor.getBlockState(), accessor.getBlockEntity());
			}
		};
		// The same provider instance is registered once for each entry in Probe.ASKED.
		for (var type : Probe.ASKED)
			reg.registerBlockDataProvider(provider, type);
	}

	@Override
	public void registerClient(IWailaClientRegistration reg) {
		JadeClient.register(reg);
	}
}
