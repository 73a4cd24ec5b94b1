// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

/** Stand-in for Minecraft's GameOptions (intermediary class_315): the vanilla key bindings and the options read. */
public class class_315 {
    private static final class_304.class_11900 MOVEMENT = category("movement");
    private static final class_304.class_11900 GAMEPLAY = category("gameplay");
    private static final class_304.class_11900 INVENTORY = category("inventory");

    public boolean field_1842; // hudHidden
    public final class_304 field_1894 = key("key.forward", GLFW.GLFW_KEY_W, MOVEMENT); // forwardKey
    public final class_304 field_1913 = key("key.left", GLFW.GLFW_KEY_A, MOVEMENT); // leftKey
    public final class_304 field_1881 = key("key.back", GLFW.GLFW_KEY_S, MOVEMENT); // backKey
    public final class_304 field_1849 = key("key.right", GLFW.GLFW_KEY_D, MOVEMENT); // rightKey
    public final class_304 field_1903 = key("key.jump", GLFW.GLFW_KEY_SPACE, MOVEMENT); // jumpKey
    public final class_304 field_1832 = key("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, MOVEMENT); // sneakKey
    public final class_304 field_1886 = new class_304("key.attack", class_3675.class_307.field_1672, GLFW.GLFW_MOUSE_BUTTON_LEFT, GAMEPLAY); // attackKey
    public final class_304 field_1904 = new class_304("key.use", class_3675.class_307.field_1672, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GAMEPLAY); // useKey
    public final class_304[] field_1852 = new class_304[9]; // hotbarKeys
    public final class_304[] field_1839; // allKeys (vanilla)
    private final class_7172<Integer> fov = new class_7172<>("options.fov", 70);
    private class_5498 perspective = class_5498.field_26664;

    public class_315() {
        for (int i = 0; i < 9; i++) {
            field_1852[i] = key("key.hotbar." + (i + 1), GLFW.GLFW_KEY_1 + i, INVENTORY);
        }
        class_304[] movementAndUse = {field_1894, field_1913, field_1881, field_1849, field_1903, field_1832, field_1886, field_1904};
        // Holds only these 17 bindings, where Minecraft's array also has the chat, inventory, drop
        // and other vanilla keys, and Fabric's key binding API appends registered mod bindings to
        // it.
        field_1839 = new class_304[movementAndUse.length + 9];
        System.arraycopy(movementAndUse, 0, field_1839, 0, movementAndUse.length);
        System.arraycopy(field_1852, 0, field_1839, movementAndUse.length, 9);
    }

    private static class_304 key(String name, int glfwKey, class_304.class_11900 category) {
        return new class_304(name, class_3675.class_307.field_1668, glfwKey, category);
    }

    private static class_304.class_11900 category(String name) {
        return class_304.class_11900.method_74698(class_2960.method_60655("minecraft", name));
    }

    public class_5498 method_31044() { // getPerspective
        return perspective;
    }

    public void method_31043(class_5498 perspective) { // setPerspective
        this.perspective = perspective;
    }

    public class_7172<Integer> method_41808() { // getFov
        return fov;
    }
}
