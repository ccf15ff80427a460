/*
 * Names UnboundMixinService to Mixin by class name; bootstrap has nothing to do.
 */
package me.welbevik.unbound.example.mixin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

/// Names the start's Mixin service.
public final class UnboundMixinBootstrap implements IMixinServiceBootstrap {
    @Override public String getName() { return "Unbound start"; }
    @Override public String getServiceClassName() { return UnboundMixinService.class.getName(); }
    @Override public void bootstrap() {}
}
