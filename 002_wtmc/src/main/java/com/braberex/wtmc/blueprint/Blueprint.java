package com.braberex.wtmc.blueprint;

import com.google.gson.JsonElement;
import com.braberex.wtmc.core.ValidationIssue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector3f;

/**
 * The blueprint model: a mutable data structure that is loaded, edited and
 * saved back.
 *
 * <h3>Format</h3>
 * Versioned: {@link #format()} starts at 1.
 *
 * <p>Holds meta / requires / root / parts / modules / paint / belts /
 * sounds / views.
 */
public final class Blueprint {

    /** Current blueprint format version. */
    public static final int CURRENT_FORMAT = 1;

    private int format = CURRENT_FORMAT;
    private Meta meta = new Meta();
    /**
     * Like sounds, requires is a linked map, so its entries keep insertion order.
     */
    private Map<String, String> requires = new LinkedHashMap<>();
    private String root = null;
    /** Insertion-ordered: parts iterate in the order they were added. */
    private final LinkedHashMap<String, PartEntry> parts = new LinkedHashMap<>();
    private final LinkedHashMap<String, ModuleEntry> modules = new LinkedHashMap<>();
    private JsonElement paint = null;
    private final List<BeltEntry> belts = new ArrayList<>();
    /** Saved views (bookmarked camera placements). The first entry is the
     *  default view. */
    private List<View> views = new ArrayList<>();
    private Map<String, String> sounds = new LinkedHashMap<>();

    /** Load-time warnings that don't block loading. */
    private final List<ValidationIssue> loadWarnings = new ArrayList<>();

    public int format() { return format; }
    public void setFormat(int f) { this.format = f; }

    public Meta meta() { return meta; }
    /**
     * This accepts null. copy() and the hangar's messages both handle a null meta.
     */
    public void setMeta(Meta m) { this.meta = m; }

    public Map<String, String> requires() { return requires; }
    /**
     * The map is copied, so later changes to the caller's map do not reach this blueprint. A null
     * map throws here, whereas setViews and setSounds treat null as empty.
     */
    public void setRequires(Map<String, String> r) { this.requires = new LinkedHashMap<>(r); }

    public String root() { return root; }
    public void setRoot(String r) { this.root = r; }

    public LinkedHashMap<String, PartEntry> parts() { return parts; }
    public LinkedHashMap<String, ModuleEntry> modules() { return modules; }

    public JsonElement paint() { return paint; }
    public void setPaint(JsonElement p) { this.paint = p; }

    public List<BeltEntry> belts() { return belts; }

    // ---- Views (saved camera placements) ---------------------------------

    /** Default view (first entry, or null if no views saved). */
    public View view() { return views.isEmpty() ? null : views.get(0); }
    /**
     * This replaces every saved view with at most one. A null view clears them all.
     */
    public void setView(View v) {
        this.views = new ArrayList<>();
        if (v != null) views.add(v);
    }
    /** Insertion-ordered, read-only list of saved views. Empty by default. */
    public List<View> views() { return Collections.unmodifiableList(views); }
    public void setViews(List<View> list) {
        // The list is copied in, and views() returns a read-only wrapper, so the stored list
        // changes only through these setters.
        this.views = (list == null) ? new ArrayList<>() : new ArrayList<>(list);
    }

    public Map<String, String> sounds() { return sounds; }
    public void setSounds(Map<String, String> s) {
        this.sounds = (s == null) ? new LinkedHashMap<>() : new LinkedHashMap<>(s);
    }

    /** Mutable list of load-time warnings. Empty on freshly-built
     *  Blueprints. */
    public List<ValidationIssue> loadWarnings() { return loadWarnings; }

    /** Copy this blueprint into new collections and a new meta; entries and
     *  paint are shared with the original. */
    public Blueprint copy() {
        Blueprint out = new Blueprint();
        out.format = this.format;
        // The meta fields go into a new Meta, so renaming the copy leaves the original's meta
        // unchanged.
        out.meta = this.meta == null ? null : new Meta(
                this.meta.name, this.meta.author, this.meta.created,
                this.meta.vehicleClass, this.meta.description);
        out.setRequires(this.requires);
        out.root = this.root;
        // Part, module and belt entries are immutable, so sharing them lets neither blueprint
        // change the other through them.
        out.parts.putAll(this.parts);
        out.modules.putAll(this.modules);
        // Paint is the same JsonElement object in both blueprints, so changing it inside one shows
        // in the other.
        out.paint = this.paint;
        out.belts.addAll(this.belts);
        out.views = new ArrayList<>(this.views);
        out.sounds = new LinkedHashMap<>(this.sounds);
        out.loadWarnings.addAll(this.loadWarnings);
        return out;
    }

    /** Descriptive metadata. */
    public static final class Meta {
        private String name;
        private String author;
        private String created;
        private String vehicleClass;
        private String description;

        public Meta() {}

        public Meta(String name, String author, String created, String vehicleClass, String description) {
            this.name = name; this.author = author; this.created = created;
            this.vehicleClass = vehicleClass; this.description = description;
        }

        public String name() { return name; }
        public void setName(String v) { this.name = v; }
        public String author() { return author; }
        public void setAuthor(String v) { this.author = v; }
        public String created() { return created; }
        public void setCreated(String v) { this.created = v; }
        public String vehicleClass() { return vehicleClass; }
        public void setVehicleClass(String v) { this.vehicleClass = v; }
        public String description() { return description; }
        public void setDescription(String v) { this.description = v; }
    }

    /** Per-part instance. {@code at} is the parent attachment point as
     *  [parent node key, parent node id]; {@code mirror} (default false)
     *  marks a mirrored instance. */
    public static final class PartEntry {
        private final String part;
        private final String[] at;
        private final String id;
        private final boolean mirror;

        public PartEntry(String part, String[] at, String id) {
            this(part, at, id, false);
        }
        public PartEntry(String part, String[] at, String id, boolean mirror) {
            this.part = part;
            // The array is cloned on the way in and out, so callers cannot change the stored
            // attachment. When it is non-null, parentNodeId reads index 1, so it is expected to
            // hold two elements.
            this.at = at == null ? null : at.clone();
            this.id = id;
            this.mirror = mirror;
        }
        public String part() { return part; }
        public String[] at() { return at == null ? null : at.clone(); }
        /** Convenience: first element of {@code at}, or null. */
        public String parentNodeKey() { return at == null ? null : at[0]; }
        /** Convenience: second element of {@code at}, or null. */
        public String parentNodeId() { return at == null ? null : at[1]; }
        public String id() { return id; }
        /** True if this instance is mirrored. */
        public boolean mirror() { return mirror; }
        /** Copy of this entry with a different mirror flag. */
        public PartEntry withMirror(boolean v) { return new PartEntry(part, at, id, v); }
    }

    /** Module reference with optional load args. */
    public static final class ModuleEntry {
        private final String module;
        private final List<String> load;

        public ModuleEntry(String module, List<String> load) {
            this.module = module;
            // A null load stays null rather than becoming empty. List.copyOf throws on null
            // elements.
            this.load = load == null ? null : List.copyOf(load);
        }
        public String module() { return module; }
        public List<String> load() { return load; }
    }

    /** Track belt spec over a list of wheels. */
    public static final class BeltEntry {
        public static final double DEFAULT_OFFSET_X = 0.0;
        public static final double DEFAULT_WIDTH = 0.5;
        public static final double DEFAULT_THICKNESS = 0.0;

        private final List<String> wheels;
        private final double offsetX;
        private final double width;
        private final double thickness;

        public BeltEntry(List<String> wheels) {
            this(wheels, DEFAULT_OFFSET_X, DEFAULT_WIDTH, DEFAULT_THICKNESS);
        }

        public BeltEntry(List<String> wheels, double offsetX, double width, double thickness) {
            // Null wheels become an empty list. This differs from ModuleEntry, which keeps a null
            // load.
            this.wheels = wheels == null ? List.of() : List.copyOf(wheels);
            this.offsetX = offsetX;
            this.width = width;
            this.thickness = thickness;
        }

        public List<String> wheels() { return wheels; }
        public double offsetX() { return offsetX; }
        public double width() { return width; }
        public double thickness() { return thickness; }

        /** Copies with one field changed (return a new entry). */
        public BeltEntry withOffsetX(double v) { return new BeltEntry(wheels, v, width, thickness); }
        public BeltEntry withWidth(double v) { return new BeltEntry(wheels, offsetX, v, thickness); }
        public BeltEntry withThickness(double v) { return new BeltEntry(wheels, offsetX, width, v); }
    }

    /** A saved camera view: a position and a distance. The first entry in
     *  {@link Blueprint#views()} is the default view. */
    public static final class View {
        private final Vector3f pos;
        private final float dist;

        public View(Vector3f pos, float dist) {
            // Vector3f is mutable, so it is copied on the way in and in pos(), and a View cannot
            // be changed after construction.
            this.pos = new Vector3f(pos);
            this.dist = dist;
        }

        public Vector3f pos() { return new Vector3f(pos); }
        public float dist() { return dist; }
    }
}
