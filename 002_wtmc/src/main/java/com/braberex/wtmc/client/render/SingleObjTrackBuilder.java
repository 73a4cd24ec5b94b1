/*
 * Turns a single-OBJ track mesh into a belt band for one side of a vehicle. build asks
 * SingleObjTrackGroups for BeltBandGeometry, applying the track's width, thickness, offset and
 * margin overrides, then copies each quad into BeltMeshBuilder form. buildCached keeps one band
 * per entity id and side. It rebuilds only when the mesh instance, the override key or the alias
 * map's hash changes.
 */
package com.braberex.wtmc.client.render;

import com.braberex.wtmc.part.BeltBandGeometry;
import com.braberex.wtmc.part.ObjMesh;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.SingleObjTrackGroups;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class SingleObjTrackBuilder {

    private SingleObjTrackBuilder() {}

    @Environment(EnvType.CLIENT)
    public enum Side { LEFT, RIGHT }

    @Environment(EnvType.CLIENT)
    private record CachedBand(int meshIdentity, String overrideKey, BeltMeshBuilder.Band band) {}

    /**
     * Keyed by packKey; each entry remembers the inputs its band was built from.
     */
    private static final Map<Long, CachedBand> CACHE = new HashMap<>();

    private static long packKey(int entityId, Side side) {
        // The entity id fills the high 32 bits and the side ordinal the low bits, e.g. entity 5 on
        // RIGHT gives 5 × 2^32 + 1 = 21474836481.
        return ((long) entityId << 32) | (side.ordinal() & 0xFFFF_FFFFL);
    }

    public static BeltMeshBuilder.Band buildCached(int entityId, Side side, ObjMesh mesh, PartDef.Track track) {
        return buildCached(entityId, side, mesh, track, Map.of());
    }

    public static BeltMeshBuilder.Band buildCached(int entityId, Side side, ObjMesh mesh, PartDef.Track track,
                                                   Map<String, List<String>> groupAliases) {
        if (mesh == null) return null;
        long key = packKey(entityId, side);
        // Identity hash rather than equals, so a reloaded mesh object counts as changed even with
        // identical content.
        int identity = System.identityHashCode(mesh);
        // Aliases enter the key only through their hash code; an empty map contributes 0.
        String ovKey = overrideKey(track) + ";alias=" + Objects.hashCode(groupAliases);
        CachedBand prev = CACHE.get(key);
        if (prev != null && prev.meshIdentity() == identity && prev.overrideKey().equals(ovKey)) {
            return prev.band();
        }
        BeltMeshBuilder.Band band = build(mesh, side, track, groupAliases);
        CACHE.put(key, new CachedBand(identity, ovKey, band));
        return band;
    }

    public static BeltMeshBuilder.Band build(ObjMesh mesh, Side side, PartDef.Track track) {
        return build(mesh, side, track, Map.of());
    }

    public static BeltMeshBuilder.Band build(ObjMesh mesh, Side side, PartDef.Track track,
                                             Map<String, List<String>> groupAliases) {
        // A null track means automatic sizing, with null width and thickness and zero offset and
        // margin.
        Double widthOv = track == null ? null : track.widthM();
        Double thicknessOv = track == null ? null : track.thicknessM();
        double offsetXOv = track == null ? 0.0 : track.offsetXM();
        double marginM = track == null ? 0.0 : track.marginM();
        BeltBandGeometry.Band g = SingleObjTrackGroups.buildBand(
                mesh, side == Side.LEFT, widthOv, thicknessOv, offsetXOv, marginM, groupAliases);
        if (g == null) return null;

        List<BeltMeshBuilder.Quad> quads = new ArrayList<>(g.quads().size());
        for (BeltBandGeometry.Quad q : g.quads()) {
            quads.add(new BeltMeshBuilder.Quad(q.p0(), q.p1(), q.p2(), q.p3(), q.arc0(), q.arc1(), q.normal()));
        }
        return new BeltMeshBuilder.Band(quads, g.totalArcLengthM());
    }

    /**
     * Width and thickness appear at full precision, and "null" when absent. Offset and margin are
     * rounded to millimetres, so 0.1234 m becomes 123 and changes under half a millimetre reuse
     * the cached band.
     */
    private static String overrideKey(PartDef.Track t) {
        if (t == null) return "auto";
        return "w=" + t.widthM() + ";th=" + t.thicknessM()
                + ";ox=" + Math.round(t.offsetXM() * 1000.0)
                + ";mg=" + Math.round(t.marginM() * 1000.0);
    }
}
