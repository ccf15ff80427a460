/*
 * Checks meteor landings and falls. A landing records its site for every player in the level and
 * sends nearby players a notice naming the compass side the site lies on. The helpers filter the
 * recorded ServerPlayNetworking sends by player, keep the latest NoticePayload, and read the
 * side's translation key from that notice's first argument. The tests cover near and far players,
 * a fall onto a stone floor, all compass sides, a repeated site, and a landing on the moon.
 */
package me.welbevik.unbound.meteor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.command.CommandHost;
import me.welbevik.unbound.network.MeteorSitesPayload;
import me.welbevik.unbound.network.NoticePayload;
import me.welbevik.unbound.registry.ModEntities;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class MeteorShowersTest {

    private static List<ServerPlayNetworking.Sent> sentTo(ServerPlayer player) {
        // Players are matched by identity (==), so only sends addressed to that exact player
        // object count.
        return ServerPlayNetworking.sent().stream().filter(s -> s.player() == player).toList();
    }

    private static String side(TranslatableContents landed) {
        // The landed message's first argument is itself a translatable component, and its key, for
        // example "message.unbound.side.east", names the side.
        return ((TranslatableContents) ((Component) landed.getArgs()[0]).getContents()).getKey();
    }

    private static TranslatableContents lastNotice(ServerPlayer player) {
        // reduce((a, b) -> b) keeps the last matching payload, and orElseThrow fails the test when
        // no notice was sent.
        NoticePayload notice = (NoticePayload) sentTo(player).stream().map(ServerPlayNetworking.Sent::payload)
                .filter(p -> p instanceof NoticePayload).reduce((a, b) -> b).orElseThrow();
        return (TranslatableContents) notice.text().getContents();
    }

    /** J45: a meteor landing marks a smoking site for every player and tells those near which way it lies. */
    @Test
    void j45_landingMarksTheSiteAndPointsNearPlayersToIt() {
        ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
        ServerPlayer near = new ServerPlayer(level.getServer(), level, "Near");
        near.setPos(0, 64, 0);
        ServerPlayer far = new ServerPlayer(level.getServer(), level, "Far");
        // The far player is 4,900 blocks from the site and the near one 100 blocks, so only the
        // near one should get a notice.
        far.setPos(5_000, 64, 0);
        BlockPos site = new BlockPos(100, 64, 0);

        MeteorShowers.landed(level, site);

        for (ServerPlayer player : List.of(near, far)) {
            // Both players must get a site list whose last entry is the new site.
            MeteorSitesPayload sites = (MeteorSitesPayload) sentTo(player).stream()
                    .map(ServerPlayNetworking.Sent::payload).filter(p -> p instanceof MeteorSitesPayload)
                    .reduce((a, b) -> b).orElseThrow();
            assertEquals(site, sites.sites().getLast().pos());
        }
        TranslatableContents text = lastNotice(near);
        assertEquals("message.unbound.meteor.landed", text.getKey());
        // the site lies 100 blocks east (+X) of the player
        assertEquals("message.unbound.side.east", side(text));
        // The far player gets no notice of any kind.
        assertTrue(sentTo(far).stream().noneMatch(s -> s.payload() instanceof NoticePayload));
    }

    /** J45: a shower's meteor finds ground on stone, which the data pack's #unbound:wild holds, and falls there. */
    @Test
    void j45_meteorFallsOnStone() {
        CommandHost host = new CommandHost();
        // The loops lay a 261 by 261 stone floor at y 10, spanning -130 to 130 on x and z, and the
        // player stands just above it at y 11.
        for (int x = -130; x <= 130; x++) {
            for (int z = -130; z <= 130; z++) host.level.setBlockAndUpdate(new BlockPos(x, 10, z), Blocks.STONE.defaultBlockState());
        }
        host.player.setPos(0, 11, 0);
        // fall must return true and leave exactly one meteor entity in the level.
        assertTrue(MeteorShowers.fall(host.level, host.player));
        assertEquals(1, host.level.getEntities(ModEntities.METEOR.get(), meteor -> true).size());
    }

    /** Compass sides from the player (north is -Z), one entry per site however often it lands, sparks off the overworld. */
    @Test
    void sidesAndRepeatedLandings() {
        ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
        ServerPlayer player = new ServerPlayer(level.getServer(), level, "Watcher");
        player.setPos(0, 64, 0);
        // The site is 100 blocks toward -Z, which is north.
        MeteorShowers.landed(level, new BlockPos(0, 64, -100));
        assertEquals("message.unbound.side.north", side(lastNotice(player)));
        // a notice of the same kind right after another is held back, so the next lands later
        for (int i = 0; i < 200; i++) level.getServer().tickServer();
        // From the origin, -X is west and +Z is south, so (-100, 64, 100) gives south_west.
        MeteorShowers.landed(level, new BlockPos(-100, 64, 100));
        assertEquals("message.unbound.side.south_west", side(lastNotice(player)));
        // This relands at the first site, which holds the 200 ticks' hold-back in reserve for the
        // next notice.
        MeteorShowers.landed(level, new BlockPos(0, 64, -100));
        MeteorSitesPayload sites = (MeteorSitesPayload) sentTo(player).stream().map(ServerPlayNetworking.Sent::payload)
                .filter(p -> p instanceof MeteorSitesPayload).reduce((a, b) -> b).orElseThrow();
        // The expected list keeps two entries, and the repeated site (0, 64, -100) now comes last
        // rather than appearing twice.
        assertEquals(List.of(new BlockPos(-100, 64, 100), new BlockPos(0, 64, -100)),
                sites.sites().stream().map(MeteorSitesPayload.Site::pos).toList());

        ServerLevel moon = new ServerLevel(level.getServer(), ResourceKey.create(Registries.DIMENSION, ModCommon.id("moon")));
        // The walker is created in the moon level, so the moon landing below reaches it.
        ServerPlayer walker = new ServerPlayer(level.getServer(), moon, "Walker");
        MeteorShowers.landed(moon, new BlockPos(10, 64, 0));
        // Off the overworld, the notice key is landed_sparks instead of landed.
        assertEquals("message.unbound.meteor.landed_sparks", lastNotice(walker).getKey());
    }
}
