// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's ButtonWidget (intermediary class_4185): runs its action when clicked. */
public class class_4185 extends class_339 {
    private final class_4241 onPress;

    public class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /** What a button does when pressed. */
    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) { // builder
        return new class_7840(message, onPress);
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) { // onClick
        onPress.onPress(this);
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float deltaTicks) { // renderWidget
        int x = method_46426();
        int y = method_46427();
        // The stub paints flat fills (0xFF303030 disabled, 0xFF707070 hovered, 0xFF505050
        // otherwise) with a white or black outline, where Minecraft's button draws its textured
        // button sprites.
        int bg = !field_22763 ? 0xFF303030 : method_49606() ? 0xFF707070 : 0xFF505050;
        context.method_25294(x, y, x + method_25368(), y + method_25364(), bg);
        context.method_73198(x, y, method_25368(), method_25364(), method_49606() ? 0xFFFFFFFF : 0xFF000000);
        class_327 font = class_310.method_1551().field_1772;
        context.method_27534(font, method_25369(), x + method_25368() / 2, y + (method_25364() - font.field_2000) / 2,
                field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    /** Builds a button: 150 × 20 at 0, 0 unless told otherwise. */
    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public class_7840 method_46433(int x, int y) { // position
            this.x = x;
            this.y = y;
            return this;
        }

        public class_7840 method_46437(int width, int height) { // size
            this.width = width;
            this.height = height;
            return this;
        }

        public class_7840 method_46434(int x, int y, int width, int height) { // dimensions
            return method_46433(x, y).method_46437(width, height);
        }

        public class_4185 method_46431() { // build
            return new class_4185(x, y, width, height, message, onPress);
        }
    }
}
