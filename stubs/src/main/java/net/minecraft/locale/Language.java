// Stand-in for Minecraft's net.minecraft.locale.Language: the loaded translation table.
package net.minecraft.locale;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Language {
    /**
     * The shared instance starts with an empty table and nothing here replaces it, so getOrDefault
     * on it returns the fallback for every key, unlike the game, which starts from its bundled
     * English table.
     */
    private static Language instance = new Language(Map.of());

    private final Map<String, String> table;

    public Language(Map<String, String> table) {
        this.table = Map.copyOf(table);
    }

    public static Language getInstance() {
        return instance;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return table.getOrDefault(key, fallback);
    }

    public boolean has(String key) {
        return table.containsKey(key);
    }

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        return FormattedCharSequence.of(text);
    }

    public List<FormattedCharSequence> getVisualOrder(List<FormattedText> texts) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (FormattedText text : texts) out.add(getVisualOrder(text));
        return out;
    }
}
