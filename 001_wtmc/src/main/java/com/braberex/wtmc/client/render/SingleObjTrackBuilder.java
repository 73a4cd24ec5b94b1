/*
 * Builds a BeltMeshBuilder.Band for one side of a single-OBJ track and caches the last band per
 * entity and side. buildCached forms a key from the mesh's identity hash, the override values, the
 * alias map's hash and quantized average wheel offsets per group, and calls build only when that
 * key changes. build reads the override fields, gets geometry from SingleObjTrackGroups.buildBand
 * and copies its quads into BeltMeshBuilder's quad type. The cache is a static HashMap that
 * BeltMeshBuilder.pruneRemovedEntities trims on misses.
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
import java.util.function.ToDoubleFunction;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * 単一 OBJ履帯の BeltBand 構築 + entity 単位キャッシュ。
 *
 * <p>{@link com.braberex.wtmc.part.SingleObjTrackGroups#buildBand} を side に応じて呼び、
 * 結果を {@link BeltMeshBuilder.Band} に詰める。
 *
 * <p><b>起伏連動</b>: 本キャッシュはモデル差替 (mesh identity) と寸法変化 (override/サスペンションのキー) の
 * 両方を見て、変化時のみ Band を再構築する。サスペンションキーは各輪グループ平均オフセットを 5mm 単位で
 * 量子化して作るため、起伏中に毎回再構築し続けない。
 */
@Environment(EnvType.CLIENT)
public final class SingleObjTrackBuilder {

    private SingleObjTrackBuilder() {}

    /** 左右区別。 */
    @Environment(EnvType.CLIENT)
    public enum Side {
        LEFT,
        RIGHT
    }

    /**
     * Band may be null when buildBand found no geometry; that null is cached and returned like any
     * band.
     */
    @Environment(EnvType.CLIENT)
    private record CachedBand(int meshIdentity, String cacheKey, BeltMeshBuilder.Band band) {}

    /** packKey(entityId, side) → 直近の (mesh 同定, override, Band)。 */
    private static final Map<Long, CachedBand> CACHE = new HashMap<>();

    /**
     * Entity id goes in the high 32 bits and the side ordinal in the low 32. Example: entity 5,
     * RIGHT gives (5 << 32) | 1 = 21474836481.
     */
    private static long packKey(int entityId, Side side) {
        return ((long) entityId << 32) | (side.ordinal() & 0xFFFFFFFFL);
    }

    /**
     * キャッシュ経由で Band を取得する (パーツの track セクション上書き対応版、既定 groups)。
     */
    public static BeltMeshBuilder.Band buildCached(int entityId, Side side, ObjMesh mesh,
                                                    PartDef.Track override) {
        // Passes an empty alias map, whose Objects.hashCode is 0, so it shares cache entries with
        // a caller passing any other empty map.
        return buildCached(entityId, side, mesh, override, Map.of());
    }

    /**
     * キャッシュ経由で Band を取得する (上書き + 輪グループ別名上書き対応版)。
     *
     * @param override       パーツの track セクション上書き (null = 自動算出)
     * @param groupAliases   グループ名 → 実 OBJ グループ名リストのマップ
     */
    public static BeltMeshBuilder.Band buildCached(int entityId, Side side, ObjMesh mesh,
                                                    PartDef.Track override,
                                                    Map<String, List<String>> groupAliases) {
        // Uses zero offsets for every group, so each group quantizes to 0 in the key.
        return buildCached(entityId, side, mesh, override, groupAliases, name -> 0.0);
    }

    /**
     * キャッシュ経由で Band を取得する (車輪オフセット対応版)。
     *
     * @param mesh         OBJ mesh (null なら null)
     * @param wheelOffsetY 輪グループ名 → Y への加算量。値が変わるとキャッシュキーが変わり再構築される。
     */
    public static BeltMeshBuilder.Band buildCached(int entityId, Side side, ObjMesh mesh,
                                                    PartDef.Track override,
                                                    Map<String, List<String>> groupAliases,
                                                    ToDoubleFunction<String> wheelOffsetY) {
        // A null mesh returns null without reading or changing the cache.
        if (mesh == null) return null;
        long k = packKey(entityId, side);
        // Identifies the mesh object rather than its contents, so a new mesh instance changes the
        // key while the same instance keeps it.
        int identity = System.identityHashCode(mesh);
        // override + 別名 + 量子化したサスペンションオフセットをまとめてキャッシュキーにする
        String key = overrideKey(override) + ";alias=" + Objects.hashCode(groupAliases)
                + suspensionKey(mesh, side, groupAliases, wheelOffsetY);
        CachedBand cached = CACHE.get(k);
        // Pruning runs only when this entity and side have no entry, so steady frames with a hit
        // skip it.
        if (cached == null) BeltMeshBuilder.pruneRemovedEntities(CACHE);
        // Both the mesh identity and the full string key must match to reuse the band.
        if (cached != null && cached.meshIdentity() == identity
                && cached.cacheKey().equals(key)) {
            return cached.band();
        }
        BeltMeshBuilder.Band band = build(mesh, side, override, groupAliases, wheelOffsetY);
        // Replaces any earlier entry, so there is at most one band per entity and side.
        CACHE.put(k, new CachedBand(identity, key, band));
        return band;
    }

    /** 強制ビルド (キャッシュ無し、パーツ track 上書き、既定 groups)。 */
    public static BeltMeshBuilder.Band build(ObjMesh mesh, Side side, PartDef.Track override) {
        return build(mesh, side, override, Map.of());
    }

    /** 強制ビルド (キャッシュ無し、パーツ track 上書き + 輪グループ別名)。 */
    public static BeltMeshBuilder.Band build(ObjMesh mesh, Side side, PartDef.Track override,
                                              Map<String, List<String>> groupAliases) {
        return build(mesh, side, override, groupAliases, name -> 0.0);
    }

    /** 強制ビルド (キャッシュ無し、パーツ track 上書き + 輪グループ別名 + 車輪オフセット)。 */
    public static BeltMeshBuilder.Band build(ObjMesh mesh, Side side, PartDef.Track override,
                                              Map<String, List<String>> groupAliases,
                                              ToDoubleFunction<String> wheelOffsetY) {
        // A null override leaves width and thickness null for automatic sizing and uses 0 for
        // offset and margin.
        Double widthOverrideM = (override == null) ? null : override.widthM();
        Double thicknessOverrideM = (override == null) ? null : override.thicknessM();
        double offsetXM = (override == null) ? 0.0 : override.offsetXM();
        double marginM = (override == null) ? 0.0 : override.marginM();
        BeltBandGeometry.Band b = SingleObjTrackGroups.buildBand(mesh, side == Side.LEFT,
                widthOverrideM, thicknessOverrideM, offsetXM, marginM, groupAliases, wheelOffsetY);
        // A null geometry result is passed on as null.
        if (b == null) return null;
        // BeltBandGeometry.Quad と BeltMeshBuilder.Quad は同シグネチャだが Java 上は別型。 境界で詰め替え。
        List<BeltMeshBuilder.Quad> quads = new ArrayList<>(b.quads().size());
        for (BeltBandGeometry.Quad q : b.quads()) {
            quads.add(new BeltMeshBuilder.Quad(q.p0(), q.p1(), q.p2(), q.p3(), q.arc0(), q.arc1(), q.normal()));
        }
        return new BeltMeshBuilder.Band(quads, b.totalArcLengthM());
    }

    /**
     * 車輪オフセットを 5mm 単位で量子化して文字列キー化する (ラムダは equals 不可なので値で束ねる)。
     *
     * <p>この side の各輪グループの平均オフセット量子化値を並べてキーにする。
     */
    private static String suspensionKey(ObjMesh mesh, Side side, Map<String, List<String>> groupAliases,
                                         ToDoubleFunction<String> wheelOffsetY) {
        // A null offset function is treated as zero for every group.
        if (wheelOffsetY == null) wheelOffsetY = name -> 0.0;
        StringBuilder sb = new StringBuilder(";sy=");
        Map<String, List<String>> bySide =
                SingleObjTrackGroups.bucketWheelGroupsBySide(mesh.groups.keySet(), side == Side.LEFT, groupAliases);
        for (Map.Entry<String, List<String>> e : bySide.entrySet()) {
            double sum = 0.0;
            int n = 0;
            for (String real : e.getValue()) {
                double dy = wheelOffsetY.applyAsDouble(real);
                if (!Double.isFinite(dy)) continue; // 非有限値は集約から除外
                sum += dy;
                n++;
            }
            double avg = (n == 0) ? 0.0 : sum / n;
            // Multiplying by 200 gives 5 mm steps: average 0.013 m gives 2.6, rounded to 3, and
            // 0.011 m gives 2.2, rounded to 2. A group whose offsets are all non-finite averages
            // 0.
            sb.append(e.getKey()).append(':').append(Math.round(avg * 200.0)).append(',');
        }
        return sb.toString();
    }

    /**
     * Width and thickness go in as their full double text, null included, so any change forces a
     * rebuild; offset and margin are rounded to millimetres, so 0.0124 and 0.0121 both give 12.
     */
    private static String overrideKey(PartDef.Track o) {
        if (o == null) return "auto";
        return "w=" + o.widthM() + ";th=" + o.thicknessM()
                + ";ox=" + Math.round(o.offsetXM() * 1000.0) + ";mg=" + Math.round(o.marginM() * 1000.0);
    }
}
