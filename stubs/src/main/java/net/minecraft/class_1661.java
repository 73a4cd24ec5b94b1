// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's PlayerInventory (intermediary class_1661): 36 slots, the first 9 the hotbar. */
public class class_1661 implements class_1263 {
    private final class_1799[] stacks = new class_1799[36];
    private int selected;

    public class_1661() {
        java.util.Arrays.fill(stacks, class_1799.field_8037);
    }

    @Override
    public class_1799 method_5438(int slot) { // getStack
        return stacks[slot];
    }

    public void setStack(int slot, class_1799 stack) {
        stacks[slot] = stack;
    }

    @Override
    public int method_5439() { // size
        return stacks.length;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void method_61496(int slot) { // setSelectedSlot
        this.selected = slot;
    }

    public class_1799 method_7391() { // getMainHandStack
        return stacks[selected];
    }

    /**
     * Puts the stack in: first onto stacks of the same item and components (up to the item's stack size), then into
     * the first empty slots. What fits is taken from the given stack; true when something was taken.
     */
    public boolean method_7394(class_1799 stack) { // insertStack
        if (stack.method_7960()) return false;
        int before = stack.method_7947();
        int max = stack.method_7909().maxCount();
        for (int i = 0; i < stacks.length && !stack.method_7960(); i++) {
            class_1799 s = stacks[i];
            if (!s.method_7960() && s.method_7909() == stack.method_7909() && s.components().equals(stack.components())) {
                int moved = Math.min(stack.method_7947(), max - s.method_7947());
                if (moved > 0) {
                    s.setCount(s.method_7947() + moved);
                    stack.method_7934(moved);
                }
            }
        }
        for (int i = 0; i < stacks.length && !stack.method_7960(); i++) {
            if (stacks[i].method_7960()) {
                class_1799 put = stack.copy();
                put.setCount(Math.min(stack.method_7947(), max));
                stacks[i] = put;
                stack.method_7934(put.method_7947());
            }
        }
        return stack.method_7947() < before;
    }
}
