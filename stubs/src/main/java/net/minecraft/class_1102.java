// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's AbstractSoundInstance (intermediary class_1102): a sound event with place, volume, pitch. */
public abstract class class_1102 implements class_1113 {
    protected final class_3414 sound;
    protected final class_3419 category;
    public double field_5439; // x
    public double field_5450; // y
    public double field_5449; // z
    public float field_5442 = 1.0f; // volume
    public float field_5441 = 1.0f; // pitch
    public boolean field_5446; // repeat
    public int field_5451; // repeatDelay
    public class_1113.class_1114 field_5440 = class_1113.class_1114.field_5476; // attenuationType

    public class_1102(class_3414 sound, class_3419 category, class_5819 random) {
        this.sound = sound;
        this.category = category;
    }

    @Override
    public class_2960 method_4775() { // getId
        return sound.method_14833();
    }
}
