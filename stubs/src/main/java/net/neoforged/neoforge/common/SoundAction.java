// Stand-in for NeoForge's net.neoforged.neoforge.common.SoundAction: names a moment a fluid plays a sound at.
package net.neoforged.neoforge.common;

public record SoundAction(String name) {
}
