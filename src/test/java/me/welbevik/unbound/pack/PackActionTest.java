package me.welbevik.unbound.pack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.machine.Mark;
import me.welbevik.unbound.menu.BackpackMenu;
import me.welbevik.unbound.network.ClientBench;
import me.welbevik.unbound.network.NoticePayload;
import me.welbevik.unbound.network.PackOpenPayload;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModComfort;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class PackActionTest {

    /** J41 packs: the pack key pressed on the client sends PackOpen; the server opens the first backpack in the inventory as a menu. */
    @Test
    void j41_packKeyOpensTheCarriedBackpack() {
        ServerBench stage = new ServerBench();
        ClientBench client = new ClientBench(stage);
        ItemStack pack = new ItemStack(ModComfort.backpack(Mark.CRAFTED.getFirst()).get());
        stage.player.getInventory().setItem(5, pack);
        stage.player.getInventory().setItem(7, new ItemStack(ModComfort.backpack(Mark.CRAFTED.getLast()).get()));
        ModKeys.PACK.setDown(true);
        client.mc.tick();
        ModKeys.PACK.setDown(false);
        assertEquals(List.of(new PackOpenPayload()), client.relay());
        assertInstanceOf(BackpackMenu.class, stage.player.containerMenu);
        assertSame(pack, Packs.active(stage.player).stack());
    }

    /** With no backpack carried or worn the key is answered with a refusal notice, and the screen stays as it was. */
    @Test
    void packKeyWithoutAPackIsRefused() {
        ServerBench stage = new ServerBench();
        var before = stage.player.containerMenu;
        stage.send(new PackOpenPayload());
        assertSame(before, stage.player.containerMenu);
        NoticePayload notice = stage.sent(NoticePayload.class).getLast();
        assertEquals(Notice.Kind.DENY, notice.kind());
        assertEquals(Component.translatable("item.unbound.backpack.none").getString(), notice.text().getString());
    }
}
