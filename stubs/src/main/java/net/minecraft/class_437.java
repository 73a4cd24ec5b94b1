// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Minecraft's Screen (intermediary class_437): opened by the client with its size, it builds its
 * widgets in init, draws them and hands them the mouse and keyboard; close sets the client's screen to none.
 */
public abstract class class_437 implements class_4069, class_4068 {
    protected final class_2561 field_22785; // title
    protected class_310 field_22787; // client
    public int field_22789; // width
    public int field_22790; // height
    protected class_327 field_22793; // textRenderer
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private class_364 focused;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** Called by the client when the screen opens or the window is resized. */
    public void method_25423(class_310 client, int width, int height) { // init
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_41843();
    }

    protected void method_25426() { // init
    }

    public void method_41843() { // clearAndInit
        children.clear();
        drawables.clear();
        method_25395(null);
        method_25426();
    }

    public <T extends class_364 & class_4068> T method_37063(T child) { // addDrawableChild
        drawables.add(child);
        children.add(child);
        return child;
    }

    public void method_37066(class_364 child) { // remove
        children.remove(child);
        drawables.remove(child);
        if (focused == child) {
            method_25395(null);
        }
    }

    @Override
    public List<class_364> method_25396() { // children
        return List.copyOf(children);
    }

    @Override
    public class_364 method_25399() { // getFocused
        return focused;
    }

    @Override
    public void method_25395(class_364 element) { // setFocused
        if (focused != null) {
            focused.method_25365(false);
        }
        focused = element;
        if (element != null) {
            element.method_25365(true);
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) { // render
        for (class_4068 drawable : List.copyOf(drawables)) {
            drawable.method_25394(context, mouseX, mouseY, deltaTicks);
        }
    }

    public void method_25393() { // tick
    }

    public boolean method_25421() { // shouldPause
        return true;
    }

    public class_2561 method_25440() { // getTitle
        return field_22785;
    }

    public void method_25419() { // close
        field_22787.method_1507(null);
    }
}
