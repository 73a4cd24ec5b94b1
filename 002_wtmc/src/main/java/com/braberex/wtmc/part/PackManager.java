/*
 * Scans a packs directory and turns each subdirectory or .wtpack file into a PartPack. For each
 * one it reads and checks pack.json, parses every JSON file under parts/ through PartDefParser,
 * and keeps one pack per id, choosing between duplicates by version. Each failure is added to the
 * issues list instead of being thrown, so a bad pack or part stops only itself. The packs and
 * issues lists are instance state: loadAll rebuilds both, checks dependencies against the final
 * set, and the accessors then return copies.
 */
package com.braberex.wtmc.part;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.braberex.wtmc.core.JsonUtils;
import com.braberex.wtmc.core.ValidationIssue;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pack discovery, dependency validation, and aggregate load/quarantine manager.
 *
 * Scans the packs directory; each first-level entry is either a directory
 * (multifile) or ends in {@code .wtpack}. For each pack we read
 * {@code pack.json} and the JSON files listed under {@code parts/}. After all
 * packs are loaded, {@link #validateDependencies()} cross-checks the manifest
 * dependencies and emits E002 for missing/incompatible versions.
 *
 * <p>This class is intentionally lossy: any single broken pack / part does not
 * stop other packs from loading. The aggregated {@link #issues()} list is the
 * authoritative report for callers wanting a build-log assessment.
 */
public final class PackManager {

    /**
     * Ids must start with a lowercase ASCII letter, followed only by lowercase letters, digits or
     * underscores: "hull_2" passes, while "2hull" and "Hull" are rejected.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("[a-z][a-z0-9_]*");
    /**
     * This is used with matches() on the trimmed requirement, so the whole string must have this
     * form: ">= 1.4.0" passes, but "^1.4.0", ">=1.4" and ">=1.4.0 <2" fail.
     */
    private static final Pattern DEP_PATTERN = Pattern.compile(">=\\s*(\\d+)\\.(\\d+)\\.(\\d+)");

    /**
     * Top-level pack.json keys we recognize. Anything else is reported via
     * {@link ValidationIssue#unknownKey(String, String)} so typos surface at
     * load time without hard-failing the pack.
     */
    private static final Set<String> PACK_KNOWN_KEYS = Set.of(
            "format", "id", "version", "name", "authors",
            "description", "dependencies", "license"
    );

    private final Path packsDir;
    private final List<PartPack> packs = new ArrayList<>();
    private final List<ValidationIssue> issues = new ArrayList<>();

    /**
     * A null path is accepted here; loadAll then finishes with both lists empty.
     */
    public PackManager(Path packsDir) {
        this.packsDir = packsDir;
    }

    /**
     * Both accessors return unmodifiable snapshots of the last loadAll, so callers cannot change
     * the manager's state through them.
     */
    public List<PartPack> packs() { return List.copyOf(packs); }
    public List<ValidationIssue> issues() { return List.copyOf(issues); }

    /** Scan the packs directory and populate {@link #packs()} + {@link #issues()}. */
    public void loadAll() throws IOException {
        // Clearing first lets loadAll be called again without results from an earlier scan piling
        // up.
        packs.clear();
        issues.clear();
        // A missing directory is not an error and adds no issue.
        if (packsDir == null || !Files.isDirectory(packsDir)) return;

        // Group loaded packs by id so duplicates can be resolved by manifest version.
        Map<String, PartPack> byId = new LinkedHashMap<>();

        // DirectoryStream gives entries in no fixed order, so when two copies of a pack share id
        // and version, which one is kept depends on that order.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(packsDir)) {
            for (Path entry : stream) {
                // The extension check ignores case, so "Tanks.WTPACK" counts; any other plain file
                // is skipped with no issue.
                boolean isPack = Files.isDirectory(entry)
                        || entry.toString().toLowerCase().endsWith(".wtpack");
                if (!isPack) continue;
                loadOnePack(entry, byId);
            }
        }

        // Only the winning pack for each id is added; ids keep the order they were first seen,
        // even when a later, higher version replaces the value.
        packs.addAll(byId.values());
        // Dependency check across the loaded set.
        validateDependencies();
    }

    private void loadOnePack(Path entry, Map<String, PartPack> byId) {
        String displayName = entry.getFileName().toString();
        PackSource source;
        try {
            source = PackSource.open(entry);
        } catch (IOException e) {
            // The id is not known yet, so the issue is filed under the entry's file name.
            issues.add(ValidationIssue.e010(displayName, "failed to open pack: " + e.getMessage()));
            return;
        }

        try {
            if (!source.exists("pack.json")) {
                issues.add(ValidationIssue.e010(displayName, "missing pack.json"));
                return;
            }
            JsonObject packJson;
            // getAsJsonObject throws if the top level is not an object; the catch-all below turns
            // that into E010.
            try (InputStream in = source.open("pack.json")) {
                packJson = JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)
                ).getAsJsonObject();
            }

            // pack.jsonのformat fieldが現行対応外(format > 1)ならパック丸ごとskip。
            // format欠損時は1とみなす。
            int format = JsonUtils.getInt(packJson, "format", 1);
            if (format > 1) {
                issues.add(new ValidationIssue("E007", ValidationIssue.Severity.SPAWN_BLOCK,
                        displayName,
                        "pack.json format " + format + " is newer than supported (max 1); skipping pack"));
                return;
            }

            // Unknown top-level keys are ignored, but reported so misspellings surface.
            warnUnknownKeys(packJson, PACK_KNOWN_KEYS, displayName);

            // Until the id has been checked, issues are filed under the file name; from the
            // version check on, they use the id.
            String id = JsonUtils.getString(packJson, "id", null);
            if (id == null || id.isEmpty()) {
                issues.add(ValidationIssue.e010(displayName, "missing required field 'id'"));
                return;
            }
            if (!ID_PATTERN.matcher(id).matches()) {
                issues.add(ValidationIssue.e010(displayName,
                        "pack id '" + id + "' violates naming rule [a-z][a-z0-9_]*"));
                return;
            }
            String version = JsonUtils.getString(packJson, "version", null);
            if (version == null || version.isEmpty()) {
                issues.add(ValidationIssue.e010(id, "missing required field 'version'"));
                return;
            }
            String name = JsonUtils.getString(packJson, "name", null);
            if (name == null || name.isEmpty()) {
                issues.add(ValidationIssue.e010(id, "missing required field 'name'"));
                return;
            }
            List<String> authors = new ArrayList<>();
            // A missing or non-array authors value gives an empty list; entries that are not
            // primitives, such as objects or JSON null, are dropped.
            if (packJson.has("authors") && packJson.get("authors").isJsonArray()) {
                for (JsonElement el : packJson.getAsJsonArray("authors")) {
                    if (el.isJsonPrimitive()) authors.add(el.getAsString());
                }
            }
            String description = JsonUtils.getString(packJson, "description", "");
            String license = JsonUtils.getString(packJson, "license", "");

            Map<String, String> dependencies = new LinkedHashMap<>();
            JsonObject depsObj = JsonUtils.getJsonObject(packJson, "dependencies", null);
            if (depsObj != null) {
                for (Map.Entry<String, JsonElement> e : depsObj.entrySet()) {
                    // Non-primitive values are dropped, and numbers become strings: {"core": 1} is
                    // stored as "1", which later fails DEP_PATTERN.
                    if (e.getValue().isJsonPrimitive()) {
                        dependencies.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            }

            // Parts are parsed before the duplicate check, so a copy that loses still has its part
            // issues reported.
            Map<String, PartDef> parts = loadParts(source, id);

            PartPack pack = new PartPack(
                    id, version, name, authors, description, dependencies, license,
                    source, parts
            );
            PartPack existing = byId.get(id);
            if (existing == null) {
                byId.put(id, pack);
            } else {
                // Duplicate pack id: resolve by manifest version (semver major.minor.patch).
                int cmp = compareSemver(version, existing.version());
                if (cmp > 0) {
                    issues.add(new ValidationIssue("W101", ValidationIssue.Severity.WARN, id,
                            "duplicate pack id; using version " + version + " over " + existing.version()));
                    byId.put(id, pack);
                } else if (cmp == 0) {
                    // Same id at same version → irreconcilable.
                    issues.add(ValidationIssue.e010(id,
                            "duplicate pack id with identical version " + version));
                } else {
                    issues.add(new ValidationIssue("W101", ValidationIssue.Severity.WARN, id,
                            "duplicate pack id; keeping existing version " + existing.version()
                                    + " over " + version));
                }
            }
        } catch (Exception e) {
            // Any exception not handled above, including I/O errors while listing or reading
            // parts, becomes one E010 under the file name, and the pack is not registered.
            issues.add(ValidationIssue.e010(displayName, "failed to load pack: " + e.getMessage()));
        }
    }

    private Map<String, PartDef> loadParts(PackSource source, String packId) throws IOException {
        Map<String, PartDef> out = new LinkedHashMap<>();
        List<String> files = source.listFiles("parts", false);
        for (String relPath : files) {
            // The suffix test ignores case, and cutting ".json".length() characters works for any
            // casing: "parts/Turret_A.JSON" gives baseId "Turret_A" and target
            // "<packId>:Turret_A".
            if (!relPath.toLowerCase().endsWith(".json")) continue;
            // Use the file basename minus extension as the local part id.
            String fileName = relPath.substring(relPath.lastIndexOf('/') + 1);
            String baseId = fileName.substring(0, fileName.length() - ".json".length());
            String target = packId + ":" + baseId;
            JsonObject partJson;
            try (InputStream in = source.open(relPath)) {
                partJson = JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)
                ).getAsJsonObject();
            } catch (Exception e) {
                // A broken part file skips only that file; the other parts in the pack still load.
                issues.add(ValidationIssue.e010(target, "failed to parse JSON: " + e.getMessage()));
                continue;
            }
            List<ValidationIssue> partIssues = new ArrayList<>();
            // Issues from the part parser are passed on whatever the outcome; a null result means
            // the part was rejected.
            PartDef def = PartDefParser.parse(partJson, baseId, source, partIssues);
            issues.addAll(partIssues);
            if (def != null) {
                // The map is keyed by the id the parser returns, not by baseId, so two files that
                // resolve to the same id leave only the later one.
                out.put(def.id(), def);
            }
        }
        return out;
    }

    private void validateDependencies() {
        // packs already holds one pack per id, so this lookup gives exactly the packs that are
        // loaded.
        Map<String, PartPack> byId = new LinkedHashMap<>();
        for (PartPack p : packs) byId.put(p.id(), p);
        for (PartPack pack : packs) {
            for (Map.Entry<String, String> dep : pack.dependencies().entrySet()) {
                String depId = dep.getKey();
                String requirement = dep.getValue();
                PartPack depPack = byId.get(depId);
                if (depPack == null) {
                    // A missing dependency is reported before its requirement text is checked, so
                    // a bad expression on a missing pack yields only this error.
                    issues.add(new ValidationIssue("E002", ValidationIssue.Severity.SPAWN_BLOCK,
                            pack.id(), "requires pack '" + depId + "' " + requirement + " but it is not loaded"));
                    continue;
                }
                Matcher m = DEP_PATTERN.matcher(requirement.trim());
                if (!m.matches()) {
                    issues.add(new ValidationIssue("E002", ValidationIssue.Severity.SPAWN_BLOCK,
                            pack.id(), "dependency requirement '" + requirement + "' on '" + depId
                                    + "' is not a supported '>=x.y.z' expression"));
                    continue;
                }
                // The captured digits are joined back into a plain version: ">= 01.2.3" becomes
                // "01.2.3", which compares as 1.2.3.
                String required = m.group(1) + "." + m.group(2) + "." + m.group(3);
                // Equal versions meet the requirement; loaded "1.2.0" against required "1.3.0"
                // compares below and raises E002.
                if (compareSemver(depPack.version(), required) < 0) {
                    issues.add(new ValidationIssue("E002", ValidationIssue.Severity.SPAWN_BLOCK,
                            pack.id(), "requires pack '" + depId + "' " + requirement
                                    + " but loaded version is " + depPack.version()));
                }
            }
        }
    }

    /**
     * Compares two semver strings {@code major.minor.patch} numerically.
     * Negative if {@code a < b}, positive if {@code a > b}, zero if equal.
     * Missing or non-numeric components are treated as 0.
     */
    private static int compareSemver(String a, String b) {
        int[] va = parseSemver(a);
        int[] vb = parseSemver(b);
        // Components are compared in order and the first difference decides, so "2.0.0" is above
        // "1.99.99".
        for (int i = 0; i < 3; i++) {
            int cmp = Integer.compare(va[i], vb[i]);
            if (cmp != 0) return cmp;
        }
        return 0;
    }

    private static int[] parseSemver(String s) {
        int[] out = {0, 0, 0};
        if (s == null) return out;
        String[] parts = s.trim().split("\\.");
        for (int i = 0; i < Math.min(3, parts.length); i++) {
            try {
                // Everything from the first non-digit on is removed, so "3-beta" gives 3, while
                // "beta", "-1" or a value too large for an int end up as 0.
                out[i] = Integer.parseInt(parts[i].replaceAll("[^0-9].*$", ""));
            } catch (NumberFormatException ignored) {
                out[i] = 0;
            }
        }
        return out;
    }

    /** Reports each JSON key in {@code obj} that is not in {@code knownKeys}. */
    private void warnUnknownKeys(JsonObject obj, Set<String> knownKeys, String target) {
        // This runs before the id is checked, so unknown keys are reported under the file name,
        // even for a pack that is rejected later.
        for (String key : obj.keySet()) {
            if (!knownKeys.contains(key)) {
                issues.add(ValidationIssue.unknownKey(target, key));
            }
        }
    }
}
