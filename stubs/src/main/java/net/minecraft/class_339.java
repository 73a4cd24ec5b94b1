// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/**
 * Stand-in for Minecraft's ClickableWidget (intermediary class_339): a widget with a place, a size and a message,
 * clicked with the left button when active and visible.
 */
public abstract class class_339 implements class_4068, class_364, class_8021 {
    public boolean field_22763 = true; // active
    public boolean field_22764 = true; // visible
    private int x;
    private int y;
    private int width;
    private int height;
    private class_2561 message;
    private boolean hovered;
    private boolean focused;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    @Override
    public int method_46426() { // getX
        return x;
    }

    @Override
    public int method_46427() { // getY
        return y;
    }

    @Override
    public int method_25368() { // getWidth
        return width;
    }

    @Override
    public int method_25364() { // getHeight
        return height;
    }

    @Override
    public void method_46419(int y) { // setY
        this.y = y;
    }

    /** Sets the place and size at once (the stand-in's helper for lists). */
    protected void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public class_2561 method_25369() { // getMessage
        return message;
    }

    public void method_25355(class_2561 message) { // setMessage
        this.message = message;
    }

    public boolean method_49606() { // isHovered
        return hovered;
    }

    @Override
    public void method_25365(boolean focused) { // setFocused
        this.focused = focused;
    }

    @Override
    public boolean method_25370() { // isFocused
        return focused;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) { // render
        if (field_22764) {
            hovered = method_25405(mouseX, mouseY);
            method_48579(context, mouseX, mouseY, deltaTicks);
        }
    }

    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float deltaTicks); // renderWidget

    @Override
    public boolean method_25405(double mouseX, double mouseY) { // isMouseOver
        return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) { // mouseClicked
        if (click.button() != 0 || !method_25405(click.comp_4798(), click.comp_4799())) {
            return false;
        }
        method_25348(click, doubled);
        return true;
    }

    @Override
    public boolean method_25406(class_11909 click) { // mouseReleased
        if (click.button() != 0) {
            return false;
        }
        method_25357(click);
        return true;
    }

    public void method_25348(class_11909 click, boolean doubled) { // onClick
    }

    public void method_25357(class_11909 click) { // onRelease
    }

    /** What the widget narrates (the stand-in's helper for the console). */
    public String narration() {
        StringBuilder out = new StringBuilder();
        method_47399((part, text) -> out.append(out.length() > 0 ? " " : "").append(text.getString()));
        return out.toString();
    }

    protected void method_47399(class_6382 builder) { // appendClickableNarrations
        builder.method_37034(class_6381.field_33788, message);
    }
}
