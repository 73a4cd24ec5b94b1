/*
 * Checks how BlueprintIO reads and writes blueprints, as files and as share codes, and which
 * issues BlueprintValidator raises. Blueprints are compared by the JSON that save writes, not
 * field by field. The bundled pack registry is loaded once. Each validator case starts from a
 * fresh load of the bundled tank, makes one change and looks for the expected issue code, subject
 * and severity.
 */
package com.braberex.wtmc.blueprint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberex.wtmc.core.ValidationIssue;
import com.braberex.wtmc.part.PackManager;
import com.braberex.wtmc.part.PartRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** BlueprintIO's file and share-code forms and their errors; BlueprintValidator's blocking issues on a changed tank. */
class BlueprintRulesTest {

    static PartRegistry registry;

    @BeforeAll
    static void loadPack() throws Exception {
        PackManager manager = new PackManager(Path.of(BlueprintRulesTest.class.getResource("/wtmc_bundled/packs").toURI()));
        manager.loadAll();
        registry = new PartRegistry(manager.packs());
    }

    static Blueprint tank() throws Exception {
        return BlueprintIO.load(Path.of(BlueprintRulesTest.class.getResource("/wtmc_bundled/blueprints/tank.wtbp").toURI()));
    }

    /**
     * Saving to a string gives one canonical text, so two blueprints count as equal when their
     * saved JSON matches.
     */
    static String json(Blueprint bp) throws IOException {
        StringWriter out = new StringWriter();
        BlueprintIO.save(bp, out);
        return out.toString();
    }

    @Test
    void shareCodeGzipFileAndSavedFileReadBackTheSameBlueprint(@TempDir Path dir) throws Exception {
        Blueprint tank = tank();
        String expected = json(tank);
        // Whitespace and newlines around a share code are tolerated.
        assertEquals(expected, json(BlueprintIO.fromShareCode("\n " + BlueprintIO.toShareCode(tank) + " \n")));
        // The sub folder does not exist yet, so this save must create parent directories for the
        // load below to work.
        BlueprintIO.save(tank, dir.resolve("sub/tank.wtbp"));
        assertEquals(expected, json(BlueprintIO.load(dir.resolve("sub/tank.wtbp"))));
        // A gzip-compressed copy of the same JSON loads to the same blueprint, so load accepts
        // both plain and gzip input.
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(expected.getBytes(StandardCharsets.UTF_8));
        }
        Files.write(dir.resolve("packed.wtbp"), gz.toByteArray());
        assertEquals(expected, json(BlueprintIO.load(dir.resolve("packed.wtbp"))));
    }

    @Test
    void badInputIsRefusedAndUnknownKeysOnlyWarn() throws Exception {
        // Text that is not Base64 fails with IllegalArgumentException. Valid Base64 of a plain {}
        // fails with IOException instead.
        assertThrows(IllegalArgumentException.class, () -> BlueprintIO.fromShareCode("not a code!"));
        String plain = Base64.getEncoder().encodeToString("{}".getBytes(StandardCharsets.UTF_8));
        assertThrows(IOException.class, () -> BlueprintIO.fromShareCode(plain));
        // An empty stream and a JSON array at the top each fail with their own message.
        assertEquals("empty blueprint input",
                assertThrows(IOException.class, () -> BlueprintIO.load(new ByteArrayInputStream(new byte[0]))).getMessage());
        assertTrue(assertThrows(IOException.class, () -> BlueprintIO.load(new ByteArrayInputStream("[1]".getBytes())))
                .getMessage().startsWith("failed to parse blueprint JSON"));
        // Unknown keys at the top level, in meta, in a part and in a view only add W101 warnings.
        // The warnings appear in the order the keys are read.
        Blueprint bp = BlueprintIO.load(new ByteArrayInputStream(
                "{\"colour\":1,\"meta\":{\"nick\":\"x\"},\"parts\":{\"a\":{\"part\":\"p:a\",\"size\":2},\"b\":{\"part\":\"p:b\",\"at\":[null,\"x\"]}},\"view\":[{\"pos\":[1,2,3],\"zoom\":1},5]}"
                        .getBytes(StandardCharsets.UTF_8)));
        assertEquals(List.of("W101 [blueprint] unknown key 'colour' ignored", "W101 [meta] unknown key 'nick' ignored",
                "W101 [parts/a] unknown key 'size' ignored", "W101 [view] unknown key 'zoom' ignored"),
                bp.loadWarnings().stream().map(Object::toString).toList());
        // The entry 5 in view is not an object and is dropped. The kept view has no dist, so dist
        // falls back to 4.
        assertEquals(List.of(1, 4f), List.of(bp.views().size(), bp.views().get(0).dist()));
        assertNull(bp.parts().get("b").at()); // an "at" with a null entry counts as none
    }

    /**
     * Each case pairs one change to the tank with the start of the expected issue text and the
     * severity it must carry. This keeps SAVE_BLOCK issues apart from SPAWN_BLOCK ones with the
     * same code, as with E001 and E004.
     */
    static Stream<Arguments> blockers() {
        return Stream.of(
                Arguments.of((Consumer<Blueprint>) bp -> bp.setFormat(2), "E007 [format]", ValidationIssue.Severity.SAVE_BLOCK),
                Arguments.of((Consumer<Blueprint>) bp -> bp.setRequires(Map.of("ghost", ">=1.0.0")), "E001 [ghost]",
                        ValidationIssue.Severity.SPAWN_BLOCK),
                Arguments.of((Consumer<Blueprint>) bp -> bp.setRequires(Map.of("wtmc_test", ">=1.1.0")), "E002 [wtmc_test]",
                        ValidationIssue.Severity.SPAWN_BLOCK),
                Arguments.of((Consumer<Blueprint>) bp -> bp.parts().put("mg", new Blueprint.PartEntry("wtmc_test:nothing",
                        new String[] {"turret", "roof"}, null)), "E001 [mg]", ValidationIssue.Severity.SPAWN_BLOCK),
                Arguments.of((Consumer<Blueprint>) bp -> bp.parts().put("mg", new Blueprint.PartEntry("wtmc_test:mg_762", null, null)),
                        "E004 [mg] non-root node has no 'at'", ValidationIssue.Severity.SAVE_BLOCK),
                Arguments.of((Consumer<Blueprint>) bp -> bp.setRoot("nope"), "E004 [root]", ValidationIssue.Severity.SAVE_BLOCK),
                Arguments.of((Consumer<Blueprint>) bp -> bp.modules().remove("hull/driver"), "E006 [crew]",
                        ValidationIssue.Severity.SPAWN_BLOCK));
    }

    @ParameterizedTest
    @MethodSource
    void blockers(Consumer<Blueprint> change, String issue, ValidationIssue.Severity severity) throws Exception {
        Blueprint bp = tank();
        change.accept(bp);
        List<ValidationIssue> issues = BlueprintValidator.validate(bp, registry, Limits.defaults());
        // Other issues may appear as well. Only one issue with the matching prefix and severity is
        // required, and the full list is printed if it is missing.
        assertTrue(issues.stream().anyMatch(i -> i.toString().startsWith(issue) && i.severity() == severity), issues.toString());
    }

    @Test
    void limitsBlockTooManyPartsAndTooMuchMass() throws Exception {
        // The tank counts 14 parts and modules and weighs more than 1000, so limits of 13 and 1000
        // trip both E005 checks.
        List<String> issues = BlueprintValidator.validate(tank(), registry, new Limits(13, 1000, 300, 8, 16, 32)).stream()
                .map(Object::toString).toList();
        assertEquals(List.of("E005 [parts] total part+module count 14 exceeds limit 13"),
                issues.stream().filter(i -> i.startsWith("E005 [parts]")).toList());
        assertTrue(issues.stream().anyMatch(i -> i.startsWith("E005 [mass] total mass ")), issues.toString());
        // A part limit of exactly 14 passes, so only a count above the limit is reported.
        assertTrue(BlueprintValidator.validate(tank(), registry, new Limits(14, 60_000_000d, 300, 8, 16, 32)).stream()
                .noneMatch(i -> i.code().equals("E005")));
    }
}
