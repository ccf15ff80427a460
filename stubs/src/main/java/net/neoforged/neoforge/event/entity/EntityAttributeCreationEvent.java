// Stand-in for the host type net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent (skeleton; members come from the callers).
package net.neoforged.neoforge.event.entity;

public class EntityAttributeCreationEvent {
}
