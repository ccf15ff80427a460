// Stand-in for NeoForge's net.neoforged.neoforge.client.settings.KeyConflictContext: where a key mapping is active, so same-key mappings elsewhere don't conflict.
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext {
    GUI
}
