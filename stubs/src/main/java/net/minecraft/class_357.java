// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/**
 * Stand-in for Minecraft's SliderWidget (intermediary class_357): a value from 0 to 1 set by where the slider is
 * clicked along its track (4 px in from each end); a change applies the value and updates the message.
 */
public abstract class class_357 extends class_339 {
    public double field_22753; // value

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    protected abstract void method_25344(); // applyValue

    protected abstract void method_25346(); // updateMessage

    @Override
    public void method_25348(class_11909 click, boolean doubled) { // onClick
        double value = (click.comp_4798() - (method_46426() + 4)) / (method_25368() - 8);
        double old = field_22753;
        field_22753 = Math.max(0.0, Math.min(1.0, value));
        if (old != field_22753) {
            method_25344();
        }
        method_25346();
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float deltaTicks) { // renderWidget
        int x = method_46426();
        int y = method_46427();
        context.method_25294(x, y, x + method_25368(), y + method_25364(), 0xFF303030);
        int handle = x + (int) (field_22753 * (method_25368() - 8));
        context.method_25294(handle, y, handle + 8, y + method_25364(), method_49606() ? 0xFFFFFFFF : 0xFFA0A0A0);
        class_327 font = class_310.method_1551().field_1772;
        context.method_27534(font, method_25369(), x + method_25368() / 2, y + (method_25364() - font.field_2000) / 2,
                field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
