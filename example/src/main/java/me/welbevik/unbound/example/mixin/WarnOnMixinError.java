package me.welbevik.unbound.example.mixin;

import org.spongepowered.asm.mixin.extensibility.IMixinConfig;
import org.spongepowered.asm.mixin.extensibility.IMixinErrorHandler;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/// The stand-ins lack most members the mod's injections aim at: such a mixin is reported and left out
/// instead of stopping the start.
public final class WarnOnMixinError implements IMixinErrorHandler {
    @Override
    public ErrorAction onPrepareError(IMixinConfig config, Throwable th, IMixinInfo mixin, ErrorAction action) {
        System.err.println("[mixinstart] prepare failed " + mixin.getName() + ": " + th.getMessage());
        return ErrorAction.WARN;
    }

    @Override
    public ErrorAction onApplyError(String target, Throwable th, IMixinInfo mixin, ErrorAction action) {
        System.err.println("[mixinstart] apply failed " + mixin.getName() + " -> " + target + ": " + th.getMessage());
        return ErrorAction.WARN;
    }
}
