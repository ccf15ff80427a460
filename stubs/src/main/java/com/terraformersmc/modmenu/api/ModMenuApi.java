// Stand-in for the host type com.terraformersmc.modmenu.api.ModMenuApi (skeleton; members come from the callers).
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
}
