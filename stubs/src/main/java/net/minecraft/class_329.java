// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's InGameHud (intermediary class_329): of the vanilla HUD, only the hotbar is drawn. */
public class class_329 {
    public class_329() {
    }

    /** The hotbar: a 182 × 22 bar at the bottom centre with the player's first nine inventory stacks. */
    public void method_1759(class_332 context, class_9779 tickCounter) { // renderHotbar
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) {
            return;
        }
        int left = context.method_51421() / 2 - 91;
        int top = context.method_51443() - 22;
        context.method_25294(left, top, left + 182, top + 22, 0x80000000);
        class_1661 inventory = player.method_31548();
        for (int i = 0; i < 9; i++) {
            context.method_51427(inventory.method_5438(i), left + 3 + i * 20, top + 3);
        }
    }
}
