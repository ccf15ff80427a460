// Stand-in for the host type net.minecraft.tags.EntityTypeTags (skeleton; members come from the callers).
package net.minecraft.tags;

public class EntityTypeTags {
}
