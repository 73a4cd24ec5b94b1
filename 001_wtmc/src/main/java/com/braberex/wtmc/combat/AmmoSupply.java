/*
 * Tracks the rounds available to one gun across several racks, each holding its own copy of a list
 * of shell names and a capacity. build walks the blueprint's modules whose ammo part has exactly
 * the gun's caliber, and makes each module's load a rack capped by the size of the slot the module
 * sits in; it also records shell names in first-seen order, and single makes a one-round supply.
 * Firing removes one selected round from the first rack that holds it. Refilling appends into
 * racks that have free space, in rack order. Selection moves within shellOrder, which only ever
 * grows.
 */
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
 * 車載ラック群の弾薬残量と、現在選択中の弾種を管理する。
 *
 *  - ラック = {@link Blueprint.ModuleEntry#load()} の所持弾リスト。発射で1発を消費し、
 *    0発なら発射棄却、{@link #addRounds(String, int)} で容量の空きまで補給する。
 *  - 本クラスは「その砲の全ラック」を束ねて扱う。
 *
 * 構築は {@link #single(String)}（単一弾種の供給源）と
 * {@link #build(Blueprint, PartRegistry, double)}（車体から復元）。0発のときは {@link #isEmpty()} が true。
 */
public final class AmmoSupply {

    /**
     * Capacity limits only refills, so a load already larger than its capacity is kept whole.
     */
    private static final class Rack {
        final List<String> load;
        final int capacity;

        Rack(List<String> load) { this(load, Integer.MAX_VALUE); }

        Rack(List<String> load, int capacity) {
            this.load = new ArrayList<>(load);
            this.capacity = capacity;
        }

        /**
         * List.remove(Object) deletes just the first equal element and reports whether one
         * existed, so each call removes exactly one round or nothing.
         */
        boolean consumeFirstOf(String shellName) { return load.remove(shellName); }

        int countOf(String shellName) {
            int n = 0;
            for (String s : load) if (s.equals(shellName)) n++;
            return n;
        }
    }

    private final List<Rack> racks;
    private final List<String> shellOrder;
    /**
     * Null only while no shell name is known; otherwise it is always an element of shellOrder,
     * because selectShell, addRounds and the constructor only assign known names.
     */
    private String selected;

    private AmmoSupply(List<Rack> racks, List<String> shellOrder) {
        this.racks = racks;
        this.shellOrder = shellOrder;
        this.selected = shellOrder.isEmpty() ? null : shellOrder.get(0);
    }

    /** 単一ラック・単一弾種の供給源。shellName が null/空なら empty。 */
    public static AmmoSupply single(String shellName) {
        // The order list here is immutable, which holds because with no racks addRounds never
        // loads anything and so never adds to it.
        if (shellName == null || shellName.isEmpty()) {
            return new AmmoSupply(new ArrayList<>(), List.of());
        }
        List<Rack> racks = new ArrayList<>();
        // Capacity 1 with one round already loaded means addRounds loads nothing until that round
        // has been fired.
        racks.add(new Rack(List.of(shellName), 1));
        return new AmmoSupply(racks, new ArrayList<>(List.of(shellName)));
    }

    /**
     * 車体から供給源を復元: 口径が一致するモジュールの `load` をそれぞれラックとし、最初に現れた弾種を選択。
     * 該当なしなら空 AmmoSupply（発射不可）。
     */
    public static AmmoSupply build(Blueprint bp, PartRegistry registry, double gunCaliberMm) {
        List<Rack> racks = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        List<String> order = new ArrayList<>();
        if (bp == null || registry == null) return new AmmoSupply(racks, order);

        for (Map.Entry<String, Blueprint.ModuleEntry> e : bp.modules().entrySet()) {
            Blueprint.ModuleEntry entry = e.getValue();
            PartDef def = registry.resolve(entry.module());
            if (def == null || def.ammo() == null) continue;
            // The comparison is exact, so a 75.0 mm gun does not match 75.0001 mm ammo.
            if (Double.compare(def.ammo().caliberMm(), gunCaliberMm) != 0) continue;
            List<String> load = entry.load() != null ? entry.load() : List.of();
            // A module with a null load still becomes an empty rack, so refills can land in it.
            racks.add(new Rack(load, rackCapacity(bp, registry, e.getKey())));
            for (String shell : load) {
                // LinkedHashSet.add returns false for repeats, so loads [AP, HE] then [HE, APDS]
                // give the order AP, HE, APDS.
                if (seen.add(shell)) order.add(shell);
            }
        }
        return new AmmoSupply(racks, order);
    }

    /** 指定弾種を容量の空きまで追加する。実際に積めた発数を返す。 */
    public int addRounds(String shellName, int count) {
        int added = 0;
        for (Rack r : racks) {
            // Racks are filled in order until count is reached; for example, with racks of
            // capacity 3 holding 2 and capacity 5 holding 5, a request for 4 adds 1 and returns 1.
            // A count of zero or less adds nothing.
            while (added < count && r.load.size() < r.capacity) {
                r.load.add(shellName);
                added++;
            }
            if (added >= count) break;
        }
        // A name becomes known only if at least one round was actually loaded, and it becomes
        // selected if the supply had none.
        if (added > 0 && !shellOrder.contains(shellName)) {
            shellOrder.add(shellName);
            if (selected == null) selected = shellName;
        }
        return added;
    }

    /** 格納モジュールが載るスロットのサイズを弾数容量とみなす。取得できなければ無制限。 */
    private static int rackCapacity(Blueprint bp, PartRegistry registry, String moduleKey) {
        // Module keys are read as "<partKey>/<slotId>" and split at the last slash, so
        // "hull/turret/rack1" looks up part "hull/turret" and slot "rack1".
        int slash = moduleKey.lastIndexOf('/');
        if (slash < 0) return Integer.MAX_VALUE;
        Blueprint.PartEntry pe = bp.parts().get(moduleKey.substring(0, slash));
        PartDef def = pe == null ? null : registry.resolve(pe.part());
        if (def == null) return Integer.MAX_VALUE;
        String slotId = moduleKey.substring(slash + 1);
        for (PartDef.Slot s : def.slots()) {
            if (slotId.equals(s.id())) {
                // Negative sizes become 0, and fractional sizes are truncated toward zero, so 12.7
                // gives 12.
                return s.size() == null ? Integer.MAX_VALUE : (int) Math.max(0, s.size().doubleValue());
            }
        }
        return Integer.MAX_VALUE;
    }

    /** 全ラック合計残量が0なら true。 */
    public boolean isEmpty() { return totalRemaining() == 0; }

    /** 現在選択中の弾種名（供給源が空なら null）。 */
    public String selectedShell() { return selected; }

    /** 現在選択中の弾種の残量（全ラック合算）。 */
    public int selectedRemaining() { return selected == null ? 0 : remainingOf(selected); }

    /** 指定弾種の全ラック合算残量。 */
    public int remainingOf(String shellName) {
        int n = 0;
        for (Rack r : racks) n += r.countOf(shellName);
        return n;
    }

    /** 全ラック・全弾種の合計残量。 */
    public int totalRemaining() {
        int n = 0;
        // Counts every round in every rack, whatever its shell type.
        for (Rack r : racks) n += r.load.size();
        return n;
    }

    /** 発射: 選択中の弾種を1発、その弾種が残っている最初のラックから消費する。残り0なら false（発射棄却）。 */
    public boolean consumeSelected() {
        if (selected == null) return false;
        for (Rack r : racks) {
            if (r.consumeFirstOf(selected)) return true;
        }
        return false;
    }

    /** 選択弾種を次の種類へ循環させる。残量0の種も循環対象に入り、発射時に棄却される。 */
    public void selectNextShell() {
        // idx is never -1 here, because selected always belongs to shellOrder. With [AP, HE, APDS]
        // and APDS selected, (2+1)%3 = 0 selects AP.
        if (shellOrder.size() < 2 || selected == null) return;
        int idx = shellOrder.indexOf(selected);
        selected = shellOrder.get((idx + 1) % shellOrder.size());
    }

    /** 弾種を指定名に切替（既知の弾種の場合のみ）。 */
    public void selectShell(String shellName) {
        // Unknown names leave the current selection unchanged.
        if (shellOrder.contains(shellName)) selected = shellName;
    }

    /** 既知弾種名のスナップショット（出現順）。 */
    public List<String> knownShells() { return List.copyOf(shellOrder); }
}
