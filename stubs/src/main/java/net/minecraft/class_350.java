// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for Minecraft's EntryListWidget (intermediary class_350): a scrolling column of entries, each as wide as
 * the list and one item height high; a click goes to the entry under the mouse.
 */
public abstract class class_350<E extends class_350.class_351<E>> extends class_339 implements class_4069 {
    private final int itemHeight;
    private final List<E> entries = new ArrayList<>();
    private double scrollY;
    private E focused;

    public class_350(int width, int height, int y, int itemHeight) {
        super(0, y, width, height, class_2561.method_43473());
        this.itemHeight = itemHeight;
    }

    public List<E> entries() {
        return List.copyOf(entries);
    }

    public void method_25314(Collection<E> newEntries) { // replaceEntries
        entries.clear();
        entries.addAll(newEntries);
        focused = null;
        scroll(0);
    }

    public void method_73369(int width, int height, int x, int y) { // setDimensionsAndPosition
        setBounds(x, y, width, height);
        scroll(0);
    }

    public E method_25336() { // getFocused, as an entry
        return focused;
    }

    @Override
    public class_364 method_25399() { // getFocused
        return method_25336();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void method_25395(class_364 element) { // setFocused
        if (focused != null) {
            focused.method_25365(false);
        }
        focused = (E) element;
        if (focused != null) {
            focused.method_25365(true);
        }
    }

    @Override
    public List<E> method_25396() { // children
        return entries();
    }

    private double maxScroll() {
        return Math.max(0, entries.size() * itemHeight - method_25364());
    }

    /** Scrolls by the amount (clamped) and lays the entries out below the top edge. */
    private void scroll(double amount) {
        scrollY = Math.max(0, Math.min(maxScroll(), scrollY + amount));
        for (int i = 0; i < entries.size(); i++) {
            E entry = entries.get(i);
            entry.x = method_46426();
            entry.y = method_46427() + i * itemHeight - (int) scrollY;
            entry.width = method_25368();
            entry.height = itemHeight;
        }
    }

    /** Scrolls just enough for the whole entry to show. */
    public void method_25324(E entry) { // ensureVisible
        scroll(0);
        if (entry.y < method_46427()) {
            scroll(entry.y - method_46427());
        } else if (entry.y + itemHeight > method_46427() + method_25364()) {
            scroll(entry.y + itemHeight - method_46427() - method_25364());
        }
    }

    /** True when the whole entry lies inside the list's viewport. */
    public boolean shows(E entry) {
        scroll(0);
        return entry.y >= method_46427() && entry.y + itemHeight <= method_46427() + method_25364();
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) { // mouseScrolled
        scroll(-verticalAmount * itemHeight / 2.0);
        return true;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) { // mouseClicked
        if (click.button() != 0 || !method_25405(click.comp_4798(), click.comp_4799())) {
            return false;
        }
        scroll(0);
        for (E entry : entries()) {
            if (entry.method_25405(click.comp_4798(), click.comp_4799()) && entry.method_25402(click, doubled)) {
                method_25395(entry);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float deltaTicks) { // renderWidget
        scroll(0);
        int top = method_46427();
        int bottom = top + method_25364();
        context.method_44379(method_46426(), top, method_46426() + method_25368(), bottom);
        for (E entry : entries()) {
            if (entry.y + itemHeight > top && entry.y < bottom) {
                boolean hovered = method_25405(mouseX, mouseY) && entry.method_25405(mouseX, mouseY);
                entry.method_25343(context, mouseX, mouseY, hovered, deltaTicks);
            }
        }
        context.method_44380();
    }

    /** One row of the list; the list sets its place and size. */
    public abstract static class class_351<E extends class_351<E>> implements class_364, class_8021 {
        int x;
        int y;
        int width;
        int height;
        private boolean focused;

        public class_351() {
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

        @Override
        public boolean method_25405(double mouseX, double mouseY) { // isMouseOver
            return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        }

        @Override
        public void method_25365(boolean focused) { // setFocused
            this.focused = focused;
        }

        @Override
        public boolean method_25370() { // isFocused
            return focused;
        }

        public abstract void method_25343(class_332 context, int mouseX, int mouseY, boolean hovered, float deltaTicks); // render
    }
}
