// Stand-in for Minecraft's net.minecraft.world.entity.EntityReference: a saved reference to an entity by UUID.
package net.minecraft.world.entity;

import java.util.UUID;

public final class EntityReference<T extends Entity> {
    private final UUID uuid;

    private EntityReference(UUID uuid) {
        this.uuid = uuid;
    }

    public static <T extends Entity> EntityReference<T> of(UUID uuid) {
        return new EntityReference<>(uuid);
    }

    public UUID getUUID() {
        return uuid;
    }

    public boolean matches(Entity entity) {
        return uuid.equals(entity.getUUID());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EntityReference<?> other && other.uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
