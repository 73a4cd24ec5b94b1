// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.Optional;
import java.util.function.Predicate;

/** Stand-in for Minecraft's ProjectileUtil (intermediary class_1675). */
public final class class_1675 {
    private class_1675() {
    }

    /**
     * The nearest entity (other than the shooter) inside box, matching the filter, whose box (grown by its targeting
     * margin) the segment from..to passes through within the squared distance maxSq; null when none.
     */
    public static class_3966 method_18075(class_1297 shooter, class_243 from, class_243 to, class_238 box,
                                          Predicate<class_1297> filter, double maxSq) { // raycast
        double best = maxSq;
        class_1297 hit = null;
        class_243 hitPos = null;
        for (class_1297 e : shooter.method_73183().method_8333(shooter, box, filter)) {
            class_238 b = e.method_5829().method_1014(e.method_5871());
            if (b.method_1006(from)) {
                if (best >= 0) {
                    best = 0;
                    hit = e;
                    hitPos = from;
                }
                continue;
            }
            Optional<class_243> p = b.method_992(from, to);
            if (p.isPresent() && from.method_1025(p.get()) < best) {
                best = from.method_1025(p.get());
                hit = e;
                hitPos = p.get();
            }
        }
        return hit == null ? null : new class_3966(hit, hitPos);
    }
}
