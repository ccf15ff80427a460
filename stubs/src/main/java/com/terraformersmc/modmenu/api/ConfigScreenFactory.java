// Stand-in for the host type com.terraformersmc.modmenu.api.ConfigScreenFactory (skeleton; members come from the callers).
package com.terraformersmc.modmenu.api;

public class ConfigScreenFactory<T> {
}
