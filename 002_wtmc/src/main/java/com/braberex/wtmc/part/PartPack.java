/*
 * Holds a loaded pack's manifest fields, the PackSource its files come from, and its parts keyed
 * by part id, behind read-only accessors. The constructor stores unmodifiable copies of the
 * authors list and both maps, so later changes to the caller's collections do not show through.
 * The source is kept as the given reference, so closing it through either holder affects both.
 */
package com.braberex.wtmc.part;

import java.util.List;
import java.util.Map;

/** A loaded part pack: its manifest metadata plus its part records. */
public final class PartPack {
    private final String id;
    private final String version;
    private final String name;
    private final List<String> authors;
    private final String description;
    private final Map<String, String> dependencies;
    private final String license;
    private final PackSource source;
    private final Map<String, PartDef> parts;

    public PartPack(String id, String version, String name, List<String> authors, String description,
            Map<String, String> dependencies, String license, PackSource source, Map<String, PartDef> parts) {
        this.id = id;
        this.version = version;
        this.name = name;
        // List.copyOf and Map.copyOf throw NullPointerException on a null collection or a null
        // element, key or value, so callers must pass non-null collections with no null entries.
        this.authors = List.copyOf(authors);
        this.description = description;
        this.dependencies = Map.copyOf(dependencies);
        this.license = license;
        this.source = source;
        // The iteration order of a Map.copyOf result is unspecified, so code reading parts must
        // not depend on the order they were inserted.
        this.parts = Map.copyOf(parts);
    }

    public String id() {
        return id;
    }

    public String version() {
        return version;
    }

    public String name() {
        return name;
    }

    public List<String> authors() {
        return authors;
    }

    public String description() {
        return description;
    }

    public Map<String, String> dependencies() {
        return dependencies;
    }

    public String license() {
        return license;
    }

    public PackSource source() {
        return source;
    }

    public Map<String, PartDef> parts() {
        return parts;
    }
}
