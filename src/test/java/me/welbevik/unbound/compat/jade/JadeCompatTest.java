/*
 * Checks the Jade plugin that fabric.mod.json declares. The test reads the first "jade"
 * entrypoint, builds that class by reflection, lets it register into a fresh registration, and
 * takes the first server data provider keyed on AirPipeBlock. It then places blocks in a
 * CommandHost level and asks the provider, through accessors from looking, whether it wants data
 * and what it writes.
 */
package me.welbevik.unbound.compat.jade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import me.welbevik.unbound.command.CommandHost;
import me.welbevik.unbound.machine.air.AirPipeBlock;
import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModScript;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;

class JadeCompatTest {

    /**
     * Reads the block state and block entity from the level when called, so the block must already
     * be placed; the server data handed in starts as an empty tag.
     */
    private static BlockAccessor looking(CommandHost host, ServerPlayer player, BlockPos pos) {
        return new BlockAccessor.Builder().level(host.level).player(player).serverData(new CompoundTag())
                .blockState(host.level.getBlockState(pos)).blockEntity(host.level.getBlockEntity(pos)).position(pos).build();
    }

    /** J50 Jade: the "jade" entry of fabric.mod.json registers a server data provider that sends a pipe's meter reading. */
    @Test
    void j50_jadePluginSendsThePipeReading() throws Exception {
        CommandHost host = new CommandHost();
        JsonObject mod;
        try (var in = getClass().getClassLoader().getResourceAsStream("fabric.mod.json")) {
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        // Only the first class named under "jade" is used; an absent key or empty array fails
        // here.
        String entry = mod.getAsJsonObject("entrypoints").getAsJsonArray("jade").get(0).getAsString();
        IWailaPlugin plugin = (IWailaPlugin) Class.forName(entry).getConstructor().newInstance();
        IWailaCommonRegistration registration = new IWailaCommonRegistration();
        plugin.register(registration);
        // The provider is found by the block class AirPipeBlock, so the oxygen pipe placed below
        // is expected to be that class or to be served by it.
        IServerDataProvider<BlockAccessor> provider = registration.getBlockDataProviders().get(AirPipeBlock.class).getFirst();

        BlockPos pipe = new BlockPos(2, 64, 0);
        host.level.setBlockAndUpdate(pipe, ModBlocks.OXYGEN_PIPE.get().defaultBlockState());
        host.player.setPos(0, 64, 0);
        BlockAccessor accessor = looking(host, host.player, pipe);
        assertTrue(provider.shouldRequestData(accessor));
        CompoundTag sent = new CompoundTag();
        provider.appendServerData(sent, accessor);
        // If the "unbound" tag is missing this yields an empty tag, so the asserts below pick
        // defaults unlike the expected values: 0 against -1 for "pf" and 1 against 0 for "ph", so
        // missing keys fail the test.
        CompoundTag data = sent.getCompoundOrEmpty("unbound");
        // a lone pipe holds nothing: no fluid, none held
        assertEquals(-1, data.getIntOr("pf", 0));
        assertEquals(0L, data.getLongOr("ph", 1L));

        // out of reach (24 blocks) the server tells nothing; plain stone is never asked about
        host.player.setPos(100, 64, 0);
        CompoundTag far = new CompoundTag();
        // With the player at x=100 and the pipe at x=2, the distance is 98 blocks, well past the
        // 24-block reach, so no "unbound" entry may be written.
        provider.appendServerData(far, looking(host, host.player, pipe));
        assertFalse(far.contains("unbound"));
        BlockPos stone = new BlockPos(3, 64, 0);
        host.level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        assertFalse(provider.shouldRequestData(looking(host, host.player, stone)));
        // an open niche is asked about, so its line can come
        BlockPos niche = new BlockPos(4, 64, 0);
        host.level.setBlockAndUpdate(niche, ModScript.NICHE.get().defaultBlockState());
        assertTrue(provider.shouldRequestData(looking(host, host.player, niche)));
    }
}
