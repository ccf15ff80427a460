package me.welbevik.unbound.api;

import net.minecraft.resources.Identifier;

/**
 * Контекст аддона: из этого объекта берётся его пространство имён. Регистратор разворачивает
 * пути в {@code ResourceLocation} через {@link #id}. Контекст принимает регистрации только во время
 * своего вызова {@link UnboundAddon#register}.
 */
public interface AddonContext {
    /** Пространство имён аддона. */
    String namespace();

    /** Собирает {@code ResourceLocation} путь в пространстве имён этого аддона. */
    default Identifier id(String path) {
        // Throws for a path that ResourceLocation rejects. The namespace always comes from this
        // context, so an addon cannot build ids in another namespace.
        return Identifier.fromNamespaceAndPath(namespace(), path);
    }
}
