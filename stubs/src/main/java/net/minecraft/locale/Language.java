// Stand-in for the host type net.minecraft.locale.Language (skeleton; members come from the callers).
package net.minecraft.locale;

public class Language {
}
