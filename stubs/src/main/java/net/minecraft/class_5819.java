// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's Random (intermediary class_5819): a source of random numbers. */
public interface class_5819 {
    static class_5819 method_43047() { // create
        java.util.Random random = new java.util.Random();
        return new class_5819() {
            @Override
            public float method_43057() {
                return random.nextFloat();
            }

            @Override
            public double method_43058() {
                return random.nextDouble();
            }
        };
    }

    float method_43057(); // nextFloat in [0, 1)

    double method_43058(); // nextDouble in [0, 1)
}
