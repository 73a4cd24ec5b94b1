/*
 * Loads two pack directories into one registry, then drives BlueprintEditor through attach,
 * detach, module, belt, mirror, view and whole-design edits, checking the returned issue lists and
 * the design afterwards. Each editor call returns a list of issues that is empty on success, and
 * first() turns its head into "code message" text for substring checks. Refused edits leave the
 * parts unchanged and, in the attach test, leave nothing to undo. codes() sends hand-written JSON
 * through BlueprintIO and BlueprintValidator and flattens each issue to "code severity target", so
 * prefix checks there depend on the order in which the validator reports issues.
 */
package com.braberex.wtmc.blueprint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberex.wtmc.core.ValidationIssue;
import com.braberex.wtmc.part.PackManager;
import com.braberex.wtmc.part.PartPack;
import com.braberex.wtmc.part.PartRegistry;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The editor's rules (E2–E6, E17) and the validator's (E22), on the bundled pack and the wheeled test pack. */
class EditRulesTest {
    /**
     * Spans both packs, so part ids from the wtmc_test and wheels namespaces both resolve.
     */
    static PartRegistry registry;

    @BeforeAll
    static void loadPacks() throws Exception {
        List<PartPack> packs = new ArrayList<>();
        // Packs from both directories are added to one list before the registry is built, so one
        // registry holds the parts of both.
        for (String dir : List.of("/wtmc_bundled/packs", "/wheels_pack")) {
            PackManager manager = new PackManager(Path.of(EditRulesTest.class.getResource(dir).toURI()));
            manager.loadAll();
            packs.addAll(manager.packs());
        }
        registry = new PartRegistry(packs);
    }

    /** Hull n0, turret n1 on its ring, gun n2 on the turret. */
    static BlueprintEditor tank() {
        // Node keys follow creation order: the root is n0, the turret n1 and the gun n2, and later
        // tests use these keys directly.
        BlueprintEditor ed = BlueprintEditor.createNew("wtmc_test:tank_hull", registry);
        ed.attach("n0", "turret_ring", "wtmc_test:tank_turret");
        ed.attach("n1", "gun", "wtmc_test:tank_gun_100");
        return ed;
    }

    static String first(List<ValidationIssue> issues) {
        // Gives an empty string when there are no issues, so a startsWith or contains check on an
        // edit that passed fails the assertion instead of throwing.
        return issues.isEmpty() ? "" : issues.get(0).code() + " " + issues.get(0).message();
    }

    static String codes(String json) throws Exception {
        Blueprint bp = BlueprintIO.load(new StringReader(json));
        return BlueprintValidator.validate(bp, registry, Limits.defaults()).stream()
                .map(i -> i.code() + " " + i.severity() + " " + i.target()).collect(Collectors.joining(", "));
    }

    @Test
    void attachChecksPartParentMountTypeAndOccupancyLeavingDesignAsItWas() {
        BlueprintEditor ed = BlueprintEditor.createNew("wtmc_test:tank_hull", registry);
        // An unknown part id is reported with code E001.
        assertTrue(first(ed.attach("n0", "turret_ring", "wtmc_test:nope")).startsWith("E001"));
        // The refusals each name what failed: an unknown parent key, a part without a 'mount'
        // node, an unknown parent node id, and a node of the wrong type ('attach_s' for
        // era_front).
        assertTrue(first(ed.attach("n9", "turret_ring", "wtmc_test:tank_turret")).contains("parent node key 'n9'"));
        assertTrue(first(ed.attach("n0", "turret_ring", "wtmc_test:boat_hull")).contains("no 'mount' node"));
        assertTrue(first(ed.attach("n0", "nope", "wtmc_test:tank_turret")).contains("parent node id 'nope'"));
        assertTrue(first(ed.attach("n0", "era_front", "wtmc_test:tank_turret")).contains("parent node type 'attach_s'"));
        // None of the five refused attaches left a step to undo.
        assertFalse(ed.canUndo());
        assertEquals(List.of(), ed.attach("n0", "turret_ring", "wtmc_test:tank_turret"));
        // The turret_ring of n0 is already taken by the first turret, so a second attach there is
        // refused and the message names the occupant, n1.
        assertTrue(first(ed.attach("n0", "turret_ring", "wtmc_test:tank_turret")).contains("already occupied by node 'n1'"));
        assertEquals(Set.of("n0", "n1"), ed.parts().keySet());
    }

    @Test
    void detachTakesSubtreeAndItsModulesRootRefusedUndoIsOneStep() {
        BlueprintEditor ed = tank();
        // Module keys take the form "nodeKey/slotId"; this one sits on the turret and goes away
        // with it.
        ed.setModule("n1/gunner", "wtmc_test:crew", null);
        ed.setModule("n0/engine", "wtmc_test:engine_diesel", null);
        assertTrue(first(ed.detach("n0")).contains("root node cannot be detached"));
        // Detaching the turret also removes the gun n2 beneath it and the n1/gunner module, while
        // the engine on the root stays.
        assertEquals(List.of(), ed.detach("n1"));
        assertEquals(Set.of("n0"), ed.parts().keySet());
        assertEquals(Set.of("n0/engine"), ed.modules().keySet());
        // One undo restores the whole detach: all three parts and both modules. After it, undo
        // returns false, so the earlier attaches and setModule calls in this test are not undone
        // by further calls.
        assertTrue(ed.undo());
        assertEquals(Set.of("n0", "n1", "n2"), ed.parts().keySet());
        assertEquals(2, ed.modules().size());
        assertFalse(ed.undo());
    }

    @Test
    void setModuleChecksSlotAndCategoryReplacesAndRemoves() {
        BlueprintEditor ed = BlueprintEditor.createNew("wtmc_test:tank_hull", registry);
        // A slot key without a slash is refused with a message that quotes the expected
        // 'nodeKey/slotId' form.
        assertTrue(first(ed.setModule("engine", "wtmc_test:engine_diesel", null)).contains("'nodeKey/slotId'"));
        assertTrue(first(ed.setModule("n0/nope", "wtmc_test:engine_diesel", null)).contains("slot id 'nope'"));
        assertTrue(first(ed.setModule("n0/engine", "wtmc_test:crew", null)).contains("category 'crew' is not accepted"));
        ed.setModule("n0/engine", "wtmc_test:engine_diesel", null);
        // Setting a module on a slot that already has one replaces it without raising an issue.
        assertEquals(List.of(), ed.setModule("n0/engine", "wtmc_test:engine_piston", null));
        assertEquals("wtmc_test:engine_piston", ed.modules().get("n0/engine").module());
        // A null module id removes the entry.
        assertEquals(List.of(), ed.setModule("n0/engine", null, null));
        assertTrue(ed.modules().isEmpty());
    }

    @Test
    void ammoLoadDefaultsToAFullRackOfOneShellAndIsChecked() {
        // 7.62 mm ammo is accepted on a bare hull that has no gun yet, and the same module is
        // refused by caliber once the tank's gun is present.
        assertEquals(List.of(), BlueprintEditor.createNew("wtmc_test:tank_hull", registry)
                .setModule("n0/ammo", "wtmc_test:ammo_762", null)); // before any gun
        BlueprintEditor ed = tank();
        // A null load fills the slot to capacity with one shell type: 40 rounds, all of the same
        // kind.
        ed.setModule("n0/ammo", "wtmc_test:ammo_100", null);
        List<String> load = ed.modules().get("n0/ammo").load();
        assertEquals(40, load.size());
        assertEquals(1, Set.copyOf(load).size());
        // 41 copies of "AP" are one more than the slot capacity of 40.
        assertTrue(first(ed.setModule("n0/ammo", "wtmc_test:ammo_100", Collections.nCopies(41, "AP")))
                .contains("41 rounds but slot capacity is 40"));
        assertTrue(first(ed.setModule("n0/ammo", "wtmc_test:ammo_100", List.of("Ball"))).contains("shell type 'Ball'"));
        assertTrue(first(ed.setModule("n0/ammo", "wtmc_test:ammo_762", null)).contains("caliber 7.62mm does not match"));
    }

    @Test
    void beltNeedsTwoWheelsOnOneSideItsSettingsAreClamped() {
        BlueprintEditor ed = BlueprintEditor.createNew("wheels:wheel_hull", registry);
        // Wheels are attached in list order, so l1 becomes n1, l2 becomes n2 and r1 becomes n3.
        for (String node : List.of("l1", "l2", "r1")) ed.attach("n0", node, "wheels:wheel");
        // A belt with one wheel, a belt that includes the hull n0, and a belt spanning n1 (left)
        // and n3 (right) are each refused; the two left wheels n1 and n2 are accepted.
        assertTrue(first(ed.addBelt(List.of("n1"))).contains("at least 2"));
        assertTrue(first(ed.addBelt(List.of("n0", "n1"))).contains("expected 'wheel'"));
        assertTrue(first(ed.addBelt(List.of("n1", "n3"))).contains("both sides"));
        assertEquals(List.of(), ed.addBelt(List.of("n1", "n2")));
        // The setters clamp their values: offset 9 becomes 3.0, width 0 becomes 0.05 and thickness
        // 1 becomes 0.5, as the assertion below reads back.
        ed.setBeltOffsetX(0, 9);
        ed.setBeltWidth(0, 0);
        ed.setBeltThickness(0, 1);
        Blueprint.BeltEntry belt = ed.belts().get(0);
        assertEquals(List.of(3.0, 0.05, 0.5), List.of(belt.offsetX(), belt.width(), belt.thickness()));
        // The belt index is checked against the belt count, and a negative index in removeBelt
        // gives E011.
        assertTrue(first(ed.setBeltWidth(1, 1)).contains("belt index 1 does not exist (have 1)"));
        assertTrue(first(ed.removeBelt(-1)).startsWith("E011"));
        assertEquals(List.of(), ed.removeBelt(0));
        assertTrue(ed.belts().isEmpty());
    }

    @Test
    void mirrorRefusesRootViewsGrowClampAndClear() {
        BlueprintEditor ed = tank();
        // The root n0 cannot be mirrored, and an unknown key is refused; the gun n2 can be.
        assertTrue(first(ed.setMirror("n0", true)).contains("root part cannot be mirrored"));
        assertTrue(first(ed.setMirror("n5", true)).contains("'n5' does not exist"));
        ed.setMirror("n2", true);
        assertTrue(ed.isMirrored("n2"));
        // Setting the position of view 2 on a design with no views grows the list to three views,
        // each with distance 4.
        ed.setViewPos(2, new Vector3f(0, 3, 0));
        assertEquals(List.of(4f, 4f, 4f), ed.views().stream().map(Blueprint.View::dist).toList());
        // A distance of 0.1 is raised to 0.5, and the position set before is kept.
        ed.setViewDist(2, 0.1f);
        assertEquals(0.5f, ed.views().get(2).dist());
        assertEquals(3f, ed.views().get(2).pos().y());
        // Removing the out-of-range index 9 changes nothing, and removing index 0 leaves two
        // views.
        ed.removeView(9);
        ed.removeView(0);
        assertEquals(2, ed.views().size());
        ed.clearView();
        assertTrue(ed.views().isEmpty());
        // Undoing clearView brings back both remaining views.
        assertTrue(ed.undo());
        assertEquals(2, ed.views().size());
    }

    @Test
    void replaceAllIsUndoableAndToBlueprintCollectsRequires() throws Exception {
        BlueprintEditor ed = BlueprintEditor.createNew("wtmc_test:boat_hull", registry);
        // Replaces the boat design with the bundled tank, and the tank's own node keys come with
        // it, so the root key becomes "hull".
        ed.replaceAll(BlueprintIO.load(EditRulesTest.class.getResourceAsStream("/wtmc_bundled/blueprints/tank.wtbp")));
        assertEquals("hull", ed.root());
        // The first argument becomes the meta name, and requires is filled from the namespaces of
        // the parts in use, here wtmc_test at >=1.0.0.
        Blueprint out = ed.toBlueprint("mine", "me", "ground", null);
        assertEquals(Map.of("wtmc_test", ">=1.0.0"), out.requires());
        assertEquals("mine", out.meta().name());
        // replaceAll is undone as one step, which restores the original boat hull at n0.
        assertTrue(ed.undo());
        assertEquals("wtmc_test:boat_hull", ed.parts().get("n0").part());
    }

    @Test
    void validatorStopsAtNewerFormatAndChecksRequiresAndReferences() throws Exception {
        // A format of 2 yields exactly one issue, E007, so the unknown part x:y is not checked at
        // all.
        assertEquals("E007 SAVE_BLOCK format", codes("{\"format\":2,\"root\":\"n0\",\"parts\":{\"n0\":{\"part\":\"x:y\"}}}"));
        // The unknown pack "nope" gives E001, the unmet >=2.0.0 version of wtmc_test gives E002,
        // and the unknown module id gives E001 on its slot key, in that order.
        String found = codes("{\"format\":1,\"requires\":{\"nope\":\">=1.0.0\",\"wtmc_test\":\">=2.0.0\"},\"root\":\"n0\","
                + "\"parts\":{\"n0\":{\"part\":\"wtmc_test:tank_hull\"}},\"modules\":{\"n0/engine\":{\"module\":\"wtmc_test:nope\"}}}");
        assertTrue(found.startsWith("E001 SPAWN_BLOCK nope, E002 SPAWN_BLOCK wtmc_test, E001 SPAWN_BLOCK n0/engine"), found);
    }

    @Test
    void validatorChecksTreeSlotsAmmoBeltsAndRequiredParts() throws Exception {
        // A second turret on the occupied turret_ring (n2) and a plate with no parent (n3) each
        // give E004. A module on the missing node n7 and crew in the fuel slot each give E008. The
        // load has 40 "HE", entries plus one more, 41 rounds in all, which gives E009. The missing
        // crew and engine each give E006, and n1/gunner gets W101.
        String tree = codes("{\"format\":1,\"root\":\"n0\",\"parts\":{\"n0\":{\"part\":\"wtmc_test:tank_hull\"},"
                + "\"n1\":{\"part\":\"wtmc_test:tank_turret\",\"at\":[\"n0\",\"turret_ring\"]},"
                + "\"n2\":{\"part\":\"wtmc_test:tank_turret\",\"at\":[\"n0\",\"turret_ring\"]},"
                + "\"n3\":{\"part\":\"wtmc_test:era_plate\"}},"
                + "\"modules\":{\"n7/engine\":{\"module\":\"wtmc_test:engine_diesel\"},\"n0/fuel\":{\"module\":\"wtmc_test:crew\"},"
                + "\"n0/ammo\":{\"module\":\"wtmc_test:ammo_100\",\"load\":[" + "\"HE\",".repeat(40) + "\"HE\"]}}}");
        for (String code : List.of("E004 SAVE_BLOCK n2", "E004 SAVE_BLOCK n3", "E008 SPAWN_BLOCK n7/engine",
                "E008 SPAWN_BLOCK n0/fuel", "E009 SPAWN_BLOCK n0/ammo", "E006 SPAWN_BLOCK crew", "E006 SPAWN_BLOCK engine",
                "W101 WARN n1/gunner")) {
            assertTrue(tree.contains(code), code + " in " + tree);
        }
        // A belt joining a left wheel (l1) and a right wheel (r1) gives E011 on n2, and the hull
        // also lacks mobility, which gives E006.
        String belts = codes("{\"format\":1,\"root\":\"n0\",\"parts\":{\"n0\":{\"part\":\"wheels:wheel_hull\"},"
                + "\"n1\":{\"part\":\"wheels:wheel\",\"at\":[\"n0\",\"l1\"]},\"n2\":{\"part\":\"wheels:wheel\",\"at\":[\"n0\",\"r1\"]}},"
                + "\"belts\":[{\"wheels\":[\"n1\",\"n2\"]}]}");
        assertTrue(belts.contains("E011 SAVE_BLOCK n2") && belts.contains("E006 SPAWN_BLOCK mobility"), belts);
    }
}
