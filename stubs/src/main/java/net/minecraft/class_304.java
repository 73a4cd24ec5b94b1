// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's KeyBinding (intermediary class_304): a named action bound to a key, held or pressed. */
public class class_304 {
    private final String translationKey;
    private final class_3675.class_307 type;
    private final int code;
    private final class_11900 category;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.translationKey = translationKey;
        this.type = type;
        this.code = code;
        this.category = category;
    }

    public String method_1431() { // getTranslationKey
        return translationKey;
    }

    public class_11900 category() {
        return category;
    }

    /** True when this binding's key is the given key or mouse button. */
    public boolean isBoundTo(class_3675.class_307 type, int code) {
        return this.type == type && this.code == code;
    }

    /** Holds or releases the key; going down counts one press. */
    public void method_23481(boolean down) { // setPressed
        if (down && !pressed) {
            timesPressed++;
        }
        pressed = down;
    }

    public boolean method_1434() { // isPressed
        return pressed;
    }

    /** Takes one counted press, if any is left. */
    public boolean method_1436() { // wasPressed
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    public class_2561 method_16007() { // getBoundKeyLocalizedText
        return class_2561.method_43470(class_3675.name(type, code));
    }

    /** A group of key bindings in the controls screen. */
    public static class class_11900 {
        private final class_2960 id;

        public class_11900(class_2960 id) {
            this.id = id;
        }

        public class_2960 id() {
            return id;
        }

        public static class_304.class_11900 method_74698(class_2960 id) { // create
            return new class_11900(id);
        }
    }
}
