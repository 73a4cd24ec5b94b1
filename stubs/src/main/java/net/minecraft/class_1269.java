// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's ActionResult (intermediary class_1269): the outcome of a use or attack. */
public interface class_1269 {
    class_9859 field_5811 = new class_9859();
    class_9860 field_5812 = new class_9860(true);
    class_9857 field_5814 = new class_9857();
    class_9860 field_21466 = new class_9860(false);

    /** True when the action happened (so nothing else is asked). */
    boolean isAccepted();

    /** Nothing was done; the next handler is asked. */
    final class class_9859 implements class_1269 {
        @Override
        public boolean isAccepted() {
            return false;
        }

        @Override
        public String toString() {
            return "PASS";
        }
    }

    /** The action happened; swingsHand tells SUCCESS from CONSUME. */
    record class_9860(boolean swingsHand) implements class_1269 {
        @Override
        public boolean isAccepted() {
            return true;
        }

        @Override
        public String toString() {
            return swingsHand ? "SUCCESS" : "CONSUME";
        }
    }

    /** The action was refused. */
    final class class_9857 implements class_1269 {
        @Override
        public boolean isAccepted() {
            return false;
        }

        @Override
        public String toString() {
            return "FAIL";
        }
    }
}
