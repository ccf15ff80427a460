// Stand-in for the host type net.minecraft.world.entity.ai.village.poi.PoiTypes (skeleton; members come from the callers).
package net.minecraft.world.entity.ai.village.poi;

public class PoiTypes {
}
