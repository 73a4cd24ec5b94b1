// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's Element (intermediary class_364): a GUI part that takes mouse and keyboard input. */
public interface class_364 {
    default boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) { // mouseScrolled
        return false;
    }

    default boolean method_25402(class_11909 click, boolean doubled) { // mouseClicked
        return false;
    }

    default boolean method_25406(class_11909 click) { // mouseReleased
        return false;
    }

    default boolean method_25405(double mouseX, double mouseY) { // isMouseOver
        return false;
    }

    /** A typed character (the stand-in passes the character and the modifier keys). */
    default boolean method_25400(char chr, int modifiers) { // charTyped
        return false;
    }

    default void method_25365(boolean focused) { // setFocused
    }

    default boolean method_25370() { // isFocused
        return false;
    }
}
