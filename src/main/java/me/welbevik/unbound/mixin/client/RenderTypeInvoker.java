/*
 * Exposes RenderType's create(name, setup) factory as a static call for mod code.
 */
package me.welbevik.unbound.mixin.client;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RenderType.class)
public interface RenderTypeInvoker {

    @Invoker("create")
    static RenderType unbound$create(String name, RenderSetup setup) {
        // Mixin replaces this body, so reaching the throw means the invoker was not applied.
        throw new AssertionError();
    }
}
