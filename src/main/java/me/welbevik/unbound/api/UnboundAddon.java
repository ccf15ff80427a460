package me.welbevik.unbound.api;

/**
 * Точка входа аддона Unbound. Вызывается один раз при загрузке; регистрации через API возможны
 * только внутри этого вызова.
 */
public interface UnboundAddon {
    /**
     * Registration calls accept the context only until this method returns.
     */
    void register(AddonContext context);
}
