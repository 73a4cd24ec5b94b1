// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * Stand-in for Minecraft's MutableText (intermediary class_5250). A translatable text reads its pattern from the
 * language that the host loaded, falling back to the key, as the game shows an untranslated key.
 */
public class class_5250 implements class_2561 {
    private final String content;
    private final Object[] args;
    private final boolean translatable;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String content, Object[] args, boolean translatable) {
        this.content = content;
        this.args = args;
        this.translatable = translatable;
    }

    public class_5250 method_27692(class_124 formatting) {
        style = style.withFormatting(formatting);
        return this;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> styler) {
        style = styler.apply(style);
        return this;
    }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    public class_2583 style() {
        return style;
    }

    /** The translation key, or null for a literal. */
    public String key() {
        return translatable ? content : null;
    }

    public Object[] args() {
        return args.clone();
    }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(content, args, translatable);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(translatable ? standin.Lang.translate(content, args) : content);
        for (class_2561 sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
