// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Minecraft's SoundManager (intermediary class_1144). Plays no audio: a sound played prints
 * "[sound] <id>"; a tickable one is ticked each client tick until it is done, then prints "[sound] stop <id>".
 */
public class class_1144 {
    private final List<class_1117> ticking = new ArrayList<>();

    public void method_4873(class_1113 sound) { // play
        if (sound instanceof class_1117 tickable) {
            if (tickable.method_4793()) {
                return;
            }
            ticking.add(tickable);
        }
        System.out.println("[sound] " + sound.method_4775());
    }

    /** Plays a sound event once at a place. */
    public void play(class_3414 event, class_3419 category, double x, double y, double z, float volume, float pitch) {
        class_1102 sound = new class_1102(event, category, null) { };
        sound.field_5439 = x;
        sound.field_5450 = y;
        sound.field_5449 = z;
        sound.field_5442 = volume;
        sound.field_5441 = pitch;
        method_4873(sound);
    }

    /** Ticks the playing tickable sounds and stops those that are done. */
    public void tick() {
        for (class_1117 sound : List.copyOf(ticking)) {
            sound.method_16896();
            if (sound.method_4793()) {
                ticking.remove(sound);
                System.out.println("[sound] stop " + sound.method_4775());
            }
        }
    }

    /** Stops every playing sound (leaving the world). */
    public void stopAll() {
        ticking.clear();
    }
}
