// Stand-in for GeckoLib's com.geckolib.util.RenderUtil: the glowmask texture beside a texture.
package com.geckolib.util;

import net.minecraft.resources.Identifier;

public final class RenderUtil {
    // "textures/x.png" gives "textures/x_glowmask.png".
    public static Identifier getEmissiveResource(Identifier texture) {
        String path = texture.getPath();
        int dot = path.lastIndexOf('.');
        return texture.withPath(dot < 0 ? path + "_glowmask" : path.substring(0, dot) + "_glowmask" + path.substring(dot));
    }
}
