/*
 * Checks that the platform service lookup gives the Fabric implementation for each of the nine
 * service fields on Services, that the platform reports its name as "Fabric", and that asking for
 * a type with no provider throws.
 */
package me.welbevik.unbound.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import me.welbevik.unbound.fabric.platform.FabricArtifacts;
import me.welbevik.unbound.fabric.platform.FabricForeignEnergy;
import me.welbevik.unbound.fabric.platform.FabricForeignFluids;
import me.welbevik.unbound.fabric.platform.FabricForeignItems;
import me.welbevik.unbound.fabric.platform.FabricLooks;
import me.welbevik.unbound.fabric.platform.FabricMenus;
import me.welbevik.unbound.fabric.platform.FabricNetwork;
import me.welbevik.unbound.fabric.platform.FabricPlatform;
import me.welbevik.unbound.fabric.platform.FabricRenderMods;

import org.junit.jupiter.api.Test;

/** J3 platform services on Fabric: every backend is Fabric's; a service nobody provides fails plainly. */
class ServicesTest {

    @Test
    void j3_servicesFindTheFabricBackends() {
        assertInstanceOf(FabricPlatform.class, Services.PLATFORM);
        assertInstanceOf(FabricNetwork.class, Services.NETWORK);
        assertInstanceOf(FabricMenus.class, Services.MENUS);
        assertInstanceOf(FabricForeignEnergy.class, Services.ENERGY);
        assertInstanceOf(FabricForeignFluids.class, Services.FLUIDS);
        assertInstanceOf(FabricForeignItems.class, Services.ITEMS);
        assertInstanceOf(FabricArtifacts.class, Services.ARTIFACTS);
        assertInstanceOf(FabricLooks.class, Services.LOOKS);
        assertInstanceOf(FabricRenderMods.class, Services.RENDER);
        // The platform backend's name() is expected to be exactly "Fabric".
        assertEquals("Fabric", Services.PLATFORM.name());
        // Runnable stands for a type that no backend provides, so the lookup must fail with an
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> Services.load(Runnable.class));
    }
}
