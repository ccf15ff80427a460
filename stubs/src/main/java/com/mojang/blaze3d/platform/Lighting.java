// Stand-in for the host type com.mojang.blaze3d.platform.Lighting (skeleton; members come from the callers).
package com.mojang.blaze3d.platform;

public class Lighting {
}
