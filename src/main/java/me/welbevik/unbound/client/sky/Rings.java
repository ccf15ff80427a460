/*
 * Ring settings; record equality decides whether RingSky rebuilds geometry.
 */
package me.welbevik.unbound.client.sky;

import net.minecraft.resources.Identifier;

public record Rings(Identifier sprite, float inner, float outer, float latitude, float brightness) {}
