/*
 * Client REI plugin for NeoForge; all behaviour comes from ReiCompat.
 */
package me.welbevik.unbound.neoforge.compat;

import me.welbevik.unbound.compat.rei.ReiCompat;
import me.shedaniel.rei.forge.REIPluginClient;

@REIPluginClient
public final class NeoForgeRei extends ReiCompat {}
