// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import org.lwjgl.glfw.GLFW;

/** Stand-in for Minecraft's InputUtil (intermediary class_3675): kinds of keys, and their shown names. */
public class class_3675 {
    private class_3675() {
    }

    /** The name of a key as the controls show it: "Y", "Left Alt", "Right Button". */
    public static String name(class_307 type, int code) {
        if (type == class_307.field_1672) {
            return switch (code) {
                case GLFW.GLFW_MOUSE_BUTTON_LEFT -> "Left Button";
                case GLFW.GLFW_MOUSE_BUTTON_RIGHT -> "Right Button";
                case GLFW.GLFW_MOUSE_BUTTON_MIDDLE -> "Middle Button";
                default -> "Button " + (code + 1);
            };
        }
        for (Field f : GLFW.class.getFields()) {
            try {
                if (f.getName().startsWith("GLFW_KEY_") && Modifier.isStatic(f.getModifiers()) && f.getInt(null) == code) {
                    String[] words = f.getName().substring(9).toLowerCase().split("_");
                    StringBuilder out = new StringBuilder();
                    for (String w : words) {
                        out.append(out.length() == 0 ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
                    }
                    return out.toString();
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return "Key " + code;
    }

    /** Keyboard key (GLFW key code) or mouse button (GLFW button number). */
    public enum class_307 {
        field_1668, // KEYSYM
        field_1672; // MOUSE
    }
}
