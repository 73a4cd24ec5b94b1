/*
 * Writes pack and part files into a per-test temporary root, runs PackManager.loadAll over it, and
 * matches the reported issues against expected text prefixes. The broken-pack cases only need some
 * issue to start with the given prefix. The broken-part cases put a good sibling part beside the
 * broken one and require exactly one issue, the sibling still resolving, and one part left in the
 * pack. Two further tests cover an animated group with a bad pivot, and unknown keys, a duplicate
 * pack id and a zipped pack loading side by side.
 */
package com.braberex.wtmc.part;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** What PackManager and PartDefParser report for a broken pack or part file, and what still loads beside it. */
class PackRulesTest {

    /**
     * PACK and CREW are valid templates, and each case derives its broken file from them by plain
     * string replacement. A replace target that does not appear verbatim leaves the file unchanged
     * and valid, and the case then fails.
     */
    static final String PACK = "{\"format\":1,\"id\":\"demo\",\"version\":\"1.0.0\",\"name\":\"Demo\"}";
    static final String CREW = "{\"id\":\"crew\",\"name\":\"Crew\",\"category\":\"crew\",\"mass_kg\":80,\"crew\":{}}";

    /**
     * JUnit gives each test invocation a fresh instance and a fresh folder here, so parameterized
     * cases never see each other's files.
     */
    @TempDir
    Path packs;

    /**
     * Keys are paths relative to packs, and their first segment becomes a pack folder. Parent
     * folders are created before each write, and the manager is returned after loadAll so callers
     * can read issues() and packs().
     */
    PackManager load(Map<String, String> files) throws Exception {
        for (Map.Entry<String, String> f : files.entrySet()) {
            Path p = packs.resolve(f.getKey());
            Files.createDirectories(p.getParent());
            Files.writeString(p, f.getValue());
        }
        PackManager manager = new PackManager(packs);
        manager.loadAll();
        return manager;
    }

    /**
     * Each case pairs a file map with the prefix of one expected issue. In the first five cases
     * the bracket holds the folder name "p"; from the missing-version case on it holds the pack id
     * "demo". "[1]" is a JSON array, not an object, so only the text up to "failed to load pack: "
     * is compared and the error detail after it is not.
     */
    static Stream<Arguments> brokenPacks() {
        return Stream.of(
                Arguments.of(Map.of("p/parts/crew.json", CREW), "E010 [p] missing pack.json"),
                Arguments.of(Map.of("p/pack.json", PACK.replace("\"format\":1", "\"format\":2")),
                        "E007 [p] pack.json format 2 is newer than supported (max 1); skipping pack"),
                Arguments.of(Map.of("p/pack.json", PACK.replace("demo", "Demo-1")), "E010 [p] pack id 'Demo-1' violates naming rule"),
                Arguments.of(Map.of("p/pack.json", PACK.replace("\"version\":\"1.0.0\",", "")), "E010 [demo] missing required field 'version'"),
                Arguments.of(Map.of("p/pack.json", "[1]"), "E010 [p] failed to load pack: "),
                Arguments.of(Map.of("p/pack.json", PACK.replace("}", ",\"dependencies\":{\"base\":\">=1.0.0\"}}")),
                        "E002 [demo] requires pack 'base' >=1.0.0 but it is not loaded"),
                Arguments.of(Map.of("p/pack.json", PACK.replace("}", ",\"dependencies\":{\"base\":\"^1.0\"}}"),
                        "b/pack.json", PACK.replace("demo", "base")), "E002 [demo] dependency requirement '^1.0' on 'base' is not a supported"),
                Arguments.of(Map.of("p/pack.json", PACK.replace("}", ",\"dependencies\":{\"base\":\">= 1.2.0\"}}"),
                        "b/pack.json", PACK.replace("demo", "base")), "E002 [demo] requires pack 'base' >= 1.2.0 but loaded version is 1.0.0"),
                Arguments.of(Map.of("p/pack.json", PACK, "q/pack.json", PACK), "E010 [demo] duplicate pack id with identical version 1.0.0"));
    }

    @ParameterizedTest
    @MethodSource
    void brokenPacks(Map<String, String> files, String issue) throws Exception {
        PackManager manager = load(files);
        // startsWith lets a case leave out trailing text such as the parser's own message.
        assertTrue(manager.issues().stream().anyMatch(i -> i.toString().startsWith(issue)), manager.issues().toString());
    }

    /**
     * Each case gives a part file name, its JSON and the start of the single expected issue. In
     * every case the bracket holds the file name: "gunner" is reported under the file even though
     * the JSON says crew.
     */
    static Stream<Arguments> brokenParts() {
        return Stream.of(
                Arguments.of("crew", CREW.replaceFirst("\\{", "{\"format\":2,"), "E007 [crew] format 2 is newer than supported (max 1); skipping file"),
                Arguments.of("crew", CREW.replace("\"id\":\"crew\",", ""), "E010 [crew] missing required field 'id'"),
                Arguments.of("gunner", CREW, "E010 [gunner] file name 'gunner' does not match internal id 'crew'"),
                Arguments.of("Crew", CREW.replace("\"crew\",\"name", "\"Crew\",\"name"), "E010 [Crew] id 'Crew' violates naming rule"),
                Arguments.of("crew", CREW.replace("\"category\":\"crew\",", ""), "E010 [crew] missing required field 'category'"),
                Arguments.of("crew", CREW.replace("\"category\":\"crew\"", "\"category\":\"hull\""), "E010 [crew] category 'hull' requires 'model'"),
                Arguments.of("crew", CREW.replaceFirst("\\{", "{\"model\":\"models/none.obj\","),
                        "E010 [crew] referenced model 'models/none.obj' does not exist in pack"),
                Arguments.of("crew", CREW.replaceFirst("\\{", "{\"model\":\"models/m.obj\","), "E010 [crew] 'model' is set but 'texture' is missing"),
                Arguments.of("crew", CREW.replaceFirst("\\{", "{\"model\":\"models/m.obj\",\"texture\":\"t.png\","),
                        "E010 [crew] referenced texture 't.png' does not exist in pack"));
    }

    @ParameterizedTest
    @MethodSource
    void brokenParts(String file, String json, String issue) throws Exception {
        // loader.json is the good sibling: the id is rewritten from crew to loader and the name
        // stays "Crew". The one-line models/m.obj is what lets model references resolve.
        PackManager manager = load(Map.of("demo/pack.json", PACK, "demo/models/m.obj", "v 0 0 0\n",
                "demo/parts/" + file + ".json", json, "demo/parts/loader.json", CREW.replace("crew\",\"name", "loader\",\"name")));
        // The broken file's issue must come first and be the only one, so a good sibling adds no
        // warnings.
        assertTrue(manager.issues().get(0).toString().startsWith(issue), manager.issues().toString());
        assertEquals(1, manager.issues().size(), manager.issues().toString());
        // Comparing these one-entry maps comes down to comparing the loader's name with "Crew".
        assertEquals(Map.of("loader", "Crew"), Map.of("loader", new PartRegistry(manager.packs()).resolve("demo:loader").name()));
        // demo is the only pack written. One part left means the broken file was dropped whole and
        // only loader stayed.
        assertEquals(1, manager.packs().get(0).parts().size());
    }

    /**
     * A pivot of 0 is a number, not a three-element array. E014 is reported, and the part still
     * resolves but with no animated groups.
     */
    @Test
    void anAnimatedGroupWhosePivotIsNoArrayIsRefusedWhileThePartLoads() throws Exception {
        PackManager manager = load(Map.of("demo/pack.json", PACK, "demo/parts/crew.json",
                CREW.replaceFirst("\\{", "{\"animated_groups\":{\"gun\":{\"kind\":\"pitch\",\"pivot\":0}},")));
        assertEquals("E014 [crew] animated_groups['gun'].pivot must have exactly 3 elements", manager.issues().get(0).toString());
        assertTrue(new PartRegistry(manager.packs()).resolve("demo:crew").animatedGroups().isEmpty());
    }

    @Test
    void unknownKeysWarnAndTheNewerDuplicateAndZippedPacksLoad() throws Exception {
        // The zip is written straight into the packs root as zipped.wtpack, with pack.json and
        // parts/crew.json at the archive root. It is closed at the end of the try, which writes
        // its central directory, before load reads the folder.
        try (OutputStream out = Files.newOutputStream(packs.resolve("zipped.wtpack")); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String[] f : new String[][] {{"pack.json", PACK.replace("demo", "zipped")}, {"parts/crew.json", CREW}}) {
                zip.putNextEntry(new ZipEntry(f[0]));
                zip.write(f[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // Folders a and b both declare id demo, at versions 1.10.0 and 1.9.3. a's pack.json gains
        // the key colour and a's crew part gains shiny.
        PackManager manager = load(Map.of("a/pack.json", PACK.replace("1.0.0", "1.10.0").replace("}", ",\"colour\":\"red\"}"),
                "b/pack.json", PACK.replace("1.0.0", "1.9.3"), "a/parts/crew.json", CREW.replaceFirst("\\{", "{\"shiny\":true,")));
        PartRegistry registry = new PartRegistry(manager.packs());
        // 1.10.0 must win over 1.9.3, so versions are compared by numeric segment (10 > 9);
        // compared as text, "1.10.0" would sort first.
        assertEquals("1.10.0", registry.packsById().get("demo").version());
        assertEquals("Crew", registry.resolve("demo:crew").name());
        assertEquals("Crew", registry.resolve("zipped:crew").name());
        // The pack-level warning carries the folder "[a]" and the part-level one the file
        // "[crew]".
        assertTrue(manager.issues().stream().map(Object::toString).toList().containsAll(java.util.List.of(
                "W101 [a] unknown key 'colour' ignored", "W101 [crew] unknown key 'shiny' ignored")), manager.issues().toString());
        assertTrue(manager.issues().stream().anyMatch(i -> i.toString().startsWith("W101 [demo] duplicate pack id;")
                && i.toString().contains("1.10.0 over 1.9.3")), manager.issues().toString());
    }
}
