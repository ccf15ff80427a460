// Stand-in for Sodium's net.caffeinemc.mods.sodium.api.config.ConfigEntryPointForge: marks a NeoForge config entry point with its mod id.
package net.caffeinemc.mods.sodium.api.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigEntryPointForge {
    String value();
}
