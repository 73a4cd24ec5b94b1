// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's MovingSoundInstance (intermediary class_1101): a ticked sound that ends when set done. */
public abstract class class_1101 extends class_1102 implements class_1117 {
    private boolean done;

    public class_1101(class_3414 sound, class_3419 category, class_5819 random) {
        super(sound, category, random);
    }

    @Override
    public boolean method_4793() { // isDone
        return done;
    }

    protected final void method_24876() { // setDone
        done = true;
    }
}
