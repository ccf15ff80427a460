// Stand-in for Minecraft's net.minecraft.sounds.SoundSource: the volume category a sound plays in.
package net.minecraft.sounds;

public enum SoundSource {
    WEATHER("weather"),
    BLOCKS("blocks"),
    HOSTILE("hostile"),
    NEUTRAL("neutral"),
    PLAYERS("players"),
    AMBIENT("ambient");

    private final String name;

    SoundSource(String name) {
        this.name = name;
    }
}
