package com.braberex.wtmc.combat;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A vehicle's shell supply for one gun: the ammo racks whose caliber matches the
 * gun, each holding an ordered list of loaded shell names.
 *
 * A rack is identified by its module key ({@code partKey/slotId}); its capacity
 * is the size of that slot on the part, unlimited if the slot has no size.
 */
public final class AmmoSupply {

    /**
     * Racks keep the iteration order of the Blueprint's modules. Both consuming and adding always
     * start from the first rack.
     */
    private final List<Rack> racks;
    private final List<String> shellOrder;
    private String selected;

    private static final class Rack {
        final List<String> load;
        final int capacity;

        Rack(List<String> load) {
            this(load, Integer.MAX_VALUE);
        }

        Rack(List<String> load, int capacity) {
            // The load is copied, so consuming or adding rounds never changes the Blueprint's
            // list.
            this.load = new ArrayList<>(load);
            this.capacity = capacity;
        }

        boolean consumeFirstOf(String shellName) {
            // List.remove(Object) removes only the first matching round.
            return load.remove(shellName);
        }

        int countOf(String shellName) {
            int n = 0;
            for (String s : load) {
                if (s.equals(shellName)) n++;
            }
            return n;
        }
    }

    private AmmoSupply(List<Rack> racks, List<String> shellOrder) {
        this.racks = racks;
        this.shellOrder = shellOrder;
        this.selected = shellOrder.isEmpty() ? null : shellOrder.get(0);
    }

    /** Collects the racks matching the gun's caliber; shell order = first appearance in the loads. */
    public static AmmoSupply build(Blueprint bp, PartRegistry registry, double gunCaliberMm) {
        List<Rack> racks = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        List<String> order = new ArrayList<>();
        if (bp != null && registry != null) {
            for (Map.Entry<String, Blueprint.ModuleEntry> e : bp.modules().entrySet()) {
                Blueprint.ModuleEntry entry = e.getValue();
                PartDef def = registry.resolve(entry.module());
                if (def == null || def.ammo() == null
                        || Double.compare(def.ammo().caliberMm(), gunCaliberMm) != 0) continue;
                List<String> load = entry.load();
                if (load == null) load = List.of();
                // Capacity is not checked against the initial load, so a rack loaded past its size
                // keeps all its rounds and only refuses new ones.
                racks.add(new Rack(load, rackCapacity(bp, registry, e.getKey())));
                for (String shell : load) {
                    if (seen.add(shell)) order.add(shell);
                }
            }
        }
        return new AmmoSupply(racks, order);
    }

    /** Adds up to {@code count} rounds into racks with free space; returns how many were added. */
    public int addRounds(String shellName, int count) {
        int added = 0;
        for (Rack r : racks) {
            // Fills each rack to capacity before moving to the next. Example: racks holding 2 of 3
            // and 5 of 5 with count 4 accept 1 round, and the method returns 1.
            for (; added < count && r.load.size() < r.capacity; added++) {
                r.load.add(shellName);
            }
            if (added >= count) break;
        }
        // A new shell type is recorded only if at least one round fitted. It becomes selected only
        // when nothing was selected before.
        if (added > 0 && !shellOrder.contains(shellName)) {
            shellOrder.add(shellName);
            if (selected == null) selected = shellName;
        }
        return added;
    }

    /** Size of the slot named by {@code moduleKey} ("partKey/slotId"); unlimited if unknown. */
    private static int rackCapacity(Blueprint bp, PartRegistry registry, String moduleKey) {
        // The split is at the last slash, so "hull/front/rack1" gives part "hull/front" and slot
        // "rack1".
        int slash = moduleKey.lastIndexOf('/');
        if (slash < 0) return Integer.MAX_VALUE;
        Blueprint.PartEntry pe = bp.parts().get(moduleKey.substring(0, slash));
        PartDef def = pe == null ? null : registry.resolve(pe.part());
        if (def == null) return Integer.MAX_VALUE;
        String slotId = moduleKey.substring(slash + 1);
        for (PartDef.Slot s : def.slots()) {
            if (slotId.equals(s.id())) {
                // A fractional size truncates (7.9 becomes 7). A negative size gives 0, so
                // addRounds never fills that rack.
                return s.size() != null ? (int) Math.max(0.0, s.size().doubleValue()) : Integer.MAX_VALUE;
            }
        }
        return Integer.MAX_VALUE;
    }

    public boolean isEmpty() {
        return totalRemaining() == 0;
    }

    public String selectedShell() {
        return selected;
    }

    public int selectedRemaining() {
        // selected can stay set while its count is 0. Consuming then fails without switching to
        // another shell.
        return selected == null ? 0 : remainingOf(selected);
    }

    public int remainingOf(String shellName) {
        int n = 0;
        for (Rack r : racks) n += r.countOf(shellName);
        return n;
    }

    public int totalRemaining() {
        int n = 0;
        for (Rack r : racks) n += r.load.size();
        return n;
    }

    /** Removes one round of the selected shell from the first rack holding it. */
    public boolean consumeSelected() {
        if (selected == null) return false;
        for (Rack r : racks) {
            if (r.consumeFirstOf(selected)) return true;
        }
        return false;
    }

    /** Cycles to the next known shell type (needs at least two). */
    public void selectNextShell() {
        // selected always comes from shellOrder, so indexOf finds it. The modulo wraps the last
        // shell back to the first.
        if (shellOrder.size() < 2 || selected == null) return;
        int idx = shellOrder.indexOf(selected);
        selected = shellOrder.get((idx + 1) % shellOrder.size());
    }

    public void selectShell(String shellName) {
        // Names that were never loaded or added are ignored.
        if (shellOrder.contains(shellName)) selected = shellName;
    }

    public List<String> knownShells() {
        return List.copyOf(shellOrder);
    }
}
