package me.welbevik.unbound.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import me.welbevik.unbound.neoforge.energy.NeoForgeEnergy;
import me.welbevik.unbound.neoforge.fluid.NeoForgeFluids;
import me.welbevik.unbound.neoforge.platform.NeoForgeArtifacts;
import me.welbevik.unbound.neoforge.platform.NeoForgeItems;
import me.welbevik.unbound.neoforge.platform.NeoForgeLooks;
import me.welbevik.unbound.neoforge.platform.NeoForgeMenus;
import me.welbevik.unbound.neoforge.platform.NeoForgeNetwork;
import me.welbevik.unbound.neoforge.platform.NeoForgePlatform;
import me.welbevik.unbound.neoforge.platform.NeoForgeRenderMods;
import me.welbevik.unbound.platform.Services;

import org.junit.jupiter.api.Test;

/** J3 platform services on NeoForge: every backend is NeoForge's. */
class NeoForgeServicesTest {

    @Test
    void j3_servicesFindTheNeoForgeBackends() {
        assertInstanceOf(NeoForgePlatform.class, Services.PLATFORM);
        assertInstanceOf(NeoForgeNetwork.class, Services.NETWORK);
        assertInstanceOf(NeoForgeMenus.class, Services.MENUS);
        assertInstanceOf(NeoForgeEnergy.class, Services.ENERGY);
        assertInstanceOf(NeoForgeFluids.class, Services.FLUIDS);
        assertInstanceOf(NeoForgeItems.class, Services.ITEMS);
        assertInstanceOf(NeoForgeArtifacts.class, Services.ARTIFACTS);
        assertInstanceOf(NeoForgeLooks.class, Services.LOOKS);
        assertInstanceOf(NeoForgeRenderMods.class, Services.RENDER);
        assertEquals("NeoForge", Services.PLATFORM.name());
    }
}
