// Stand-in for Trinkets' eu.pb4.trinkets.api.TrinketsApi: gives each entity its trinket attachment.
package eu.pb4.trinkets.api;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

public final class TrinketsApi {
    private static final Map<LivingEntity, TrinketAttachment> ATTACHMENTS = Collections.synchronizedMap(new WeakHashMap<>());

    public static @Nullable TrinketAttachment getAttachment(LivingEntity entity) {
        return ATTACHMENTS.computeIfAbsent(entity, wearer -> new TrinketAttachment());
    }
}
