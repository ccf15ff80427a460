// Stand-in for the host type net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry (skeleton; members come from the callers).
package net.fabricmc.fabric.api.object.builder.v1.entity;

public class FabricDefaultAttributeRegistry {
}
