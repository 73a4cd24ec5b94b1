// Stand-in host (Minecraft, not to be had here): the language that translatable texts read.
package standin;

import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

/** The loaded translations (assets/<namespace>/lang/en_us.json), as the game's language. */
public final class Lang {
    private static final Map<String, String> TRANSLATIONS = new HashMap<>();

    private Lang() {
    }

    public static void putAll(Map<String, String> translations) {
        TRANSLATIONS.putAll(translations);
    }

    public static boolean has(String key) {
        return TRANSLATIONS.containsKey(key);
    }

    /** The pattern for key with %s / %1$s filled from args; the key itself when there is no translation. */
    public static String translate(String key, Object... args) {
        String pattern = TRANSLATIONS.get(key);
        if (pattern == null) {
            return key;
        }
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof com.mojang.brigadier.Message m ? m.getString() : args[i];
        }
        try {
            return String.format(pattern, shown);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }
}
