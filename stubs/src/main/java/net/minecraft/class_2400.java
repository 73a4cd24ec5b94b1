// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's SimpleParticleType (intermediary class_2400): a particle with no parameters. */
public class class_2400 extends class_2396<class_2400> implements class_2394 {
    public class_2400(String name) {
        super(name);
    }

    @Override
    public class_2396<?> method_10295() {
        return this;
    }
}
