// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's AlwaysSelectedEntryListWidget (intermediary class_4280): the focused entry is the selected one. */
public abstract class class_4280<E extends class_4280.class_4281<E>> extends class_350<E> {
    private E selected;

    public class_4280(class_310 client, int width, int height, int y, int itemHeight) {
        super(width, height, y, itemHeight);
    }

    public E method_25334() { // getSelectedOrNull
        return selected;
    }

    public void method_25313(E entry) { // setSelected
        this.selected = entry;
    }

    @Override
    public void method_25314(java.util.Collection<E> entries) { // replaceEntries
        super.method_25314(entries);
        selected = null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void method_25395(class_364 element) { // setFocused
        super.method_25395(element);
        if (element != null) {
            method_25313((E) element);
        }
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float deltaTicks) { // renderWidget
        super.method_48579(context, mouseX, mouseY, deltaTicks);
        if (selected != null && shows(selected)) {
            context.method_73198(selected.method_46426(), selected.method_46427(), selected.method_25368(), selected.method_25364(), 0xFFFFFFFF);
        }
    }

    /** A row that can be selected; it tells what it is through its narration. */
    public abstract static class class_4281<E extends class_4281<E>> extends class_350.class_351<E> {
        public class_4281() {
        }

        public abstract class_2561 method_37006(); // getNarration
    }
}
