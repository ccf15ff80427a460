package me.welbevik.unbound.client.flight.fx;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.RenderCompat;

/// Render-path gates shared by the effect paths that have a lighter variant.
final class FxCompat {
    /// Set by [FlightFx#pretendShaderPack]: act as if a shader pack were installed.
    static boolean forced;

    private FxCompat() {
    }

    /// Whether post effects stay off: turned off in the quality settings, or a shader pack is in use.
    static boolean noPost() {
        // Post effects stay off when the quality settings disable them or a shader pack is
        // present, real or forced.
        return !Quality.post() || shaderPack();
    }

    static boolean shaderPack() {
        // When forced is set, the real shader-pack check is never made.
        return forced || RenderCompat.shaderPack();
    }
}
