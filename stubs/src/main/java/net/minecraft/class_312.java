// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's Mouse (intermediary class_312): cursor motion turns the player's look; the wheel scrolls. */
public class class_312 {
    /** Degrees of look per count of mouse motion, as at the default sensitivity. */
    private static final double DEGREES_PER_COUNT = 0.15;
    private final class_310 client;
    private double cursorX;
    private double cursorY;
    private double cursorDeltaX;
    private double cursorDeltaY;

    public class_312(class_310 client) {
        this.client = client;
        int scale = client.method_22683().scaleFactor();
        cursorX = client.method_22683().method_4486() * scale / 2.0;
        cursorY = client.method_22683().method_4502() * scale / 2.0;
    }

    /** The cursor moved by (dx, dy) counts since the last frame. */
    public void move(double dx, double dy) {
        cursorX += dx;
        cursorY += dy;
        cursorDeltaX += dx;
        cursorDeltaY += dy;
    }

    /** Turns the player by the motion gathered since the last call, unless a screen has the cursor. */
    public void updateMouse() {
        class_746 player = client.field_1724;
        if (client.field_1755 == null && player != null) {
            player.method_36456((float) (player.method_36454() + cursorDeltaX * DEGREES_PER_COUNT));
            player.method_36457((float) Math.max(-90.0, Math.min(90.0, player.method_36455() + cursorDeltaY * DEGREES_PER_COUNT)));
        }
        cursorDeltaX = 0;
        cursorDeltaY = 0;
    }

    /** The wheel: scrolls the open screen, else steps the selected hotbar slot (up = the slot to the left). */
    public void method_1598(long window, double horizontal, double vertical) { // onMouseScroll
        if (window != client.method_22683().method_4490()) {
            return;
        }
        if (client.field_1755 != null) {
            int scale = client.method_22683().scaleFactor();
            client.field_1755.method_25401(cursorX / scale, cursorY / scale, horizontal, vertical);
        } else if (client.field_1724 != null && vertical != 0) {
            class_1661 inventory = client.field_1724.method_31548();
            inventory.method_61496(Math.floorMod(inventory.getSelectedSlot() - (int) Math.signum(vertical), 9));
        }
    }
}
