// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.List;

/** Stand-in for Minecraft's ParentElement (intermediary class_4069): passes input on to its children. */
public interface class_4069 extends class_364 {
    List<? extends class_364> method_25396(); // children

    class_364 method_25399(); // getFocused

    void method_25395(class_364 focused); // setFocused

    /** The first child that takes the click gets the focus. */
    @Override
    default boolean method_25402(class_11909 click, boolean doubled) { // mouseClicked
        for (class_364 child : List.copyOf(method_25396())) {
            if (child.method_25402(click, doubled)) {
                method_25395(child);
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean method_25406(class_11909 click) { // mouseReleased
        class_364 focused = method_25399();
        return focused != null && focused.method_25406(click);
    }

    @Override
    default boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) { // mouseScrolled
        for (class_364 child : List.copyOf(method_25396())) {
            if (child.method_25405(mouseX, mouseY) && child.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)) {
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean method_25400(char chr, int modifiers) { // charTyped
        class_364 focused = method_25399();
        return focused != null && focused.method_25400(chr, modifiers);
    }
}
