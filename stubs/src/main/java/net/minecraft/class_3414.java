// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's SoundEvent (intermediary class_3414): a sound, by id. */
public class class_3414 {
    private final class_2960 id;

    private class_3414(class_2960 id) {
        this.id = id;
    }

    public static class_3414 method_47908(class_2960 id) { // of
        return new class_3414(id);
    }

    public class_2960 method_14833() { // getId
        return id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
