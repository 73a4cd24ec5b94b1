package com.braberex.wtmc.combat;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.part.ObjMesh;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;
import com.braberex.wtmc.vehicle.VehicleEntity;
import com.braberex.wtmc.vehicle.VehicleHitboxes;

import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * 弾の swept ray と車両の判定面 (部品ごとの OBB + armor 三角) の交差判定。
 *
 * <p>各部品の OBB ({@link VehicleHitboxes#build}) に ray/OBB 交差 ({@link RayObb#raycast}) を取り、
 * 近い OBB から順に、その部品の armor 三角 ({@link RayTriangle#raycastTriangles}) を部品モデル座標で試す。
 * 三角に命中すればそれを返し、armor 三角で判定できない OBB は OBB-only ヒットとして面名を計算して返す。</p>
 */
public final class VehicleSweep {

    private VehicleSweep() {}

    /** Margin added around the ray's bounding box when searching for vehicles. */
    private static final double SWEEP_MARGIN = 6.0;
    /** Additional search margin for large hulls. */
    private static final double LARGE_HULL_MARGIN = 160.0;

    /**
     * 命中結果 1 件。armor 三角ヒット / OBB-only ヒットの両方をこれに統合して返す。
     *
     * @param vehicle      命中車両
     * @param nodeKey      命中部品 nodeKey (例: {@code "body_main"})
     * @param distance     ソースからの距離
     * @param worldPos     命中ワールド座標
     * @param localNormal  命中面の法線 (車両局所)。三角ヒットは三角法線、OBB-only は OBB ヒットの法線。
     * @param armorGroupName 三角のときは armor group 名。OBB-only は null。
     * @param canonicalFace OBB-only のときの OBB 面名。三角のときは null。
     * @param animatedGroupName OBB-only のときの命中 OBB の group 名。三角のときは null。
     */
    public record Hit(
            VehicleEntity vehicle,
            String nodeKey,
            double distance,
            class_243 worldPos,
            Vector3f localNormal,
            String armorGroupName,
            String canonicalFace,
            String animatedGroupName) {}

    /**
     * 近傍車両に対し {@code from -> to} の swept ray で判定面を調べ、最も近いヒットを返す。無ければ null。
     */
    public static Hit sweep(class_3218 world, class_243 from, class_243 to, class_1297 projectile,
            VehicleEntity shooterVehicle) {
        // The from–to box is grown by 166 on every side so that a long hull whose origin lies far
        // from the ray is still gathered. Each candidate is then tested exactly against its OBBs.
        class_238 region = new class_238(from, to).method_1014(SWEEP_MARGIN + LARGE_HULL_MARGIN);
        VehicleEntity best = null;
        String bestNodeKey = null;
        class_243 bestWorldPos = null;
        Vector3f bestLocalNormal = null;
        String bestArmorGroupName = null;
        String bestCanonicalFace = null;
        String bestAnimatedGroupName = null;
        // Squared distances are compared per vehicle, and the square root is taken only once, for
        // the returned hit.
        double bestDistSq = Double.POSITIVE_INFINITY;

        for (VehicleEntity vehicle : world.method_8390(
                VehicleEntity.class, region, v -> v != projectile)) {
            // Dead, removed and editing vehicles are skipped, so a returned hit never refers to
            // one of them.
            if (!vehicle.method_5805() || vehicle.method_31481() || vehicle.isEditing()) {
                continue;
            }
            // A projectile never hits the vehicle that fired it.
            if (shooterVehicle != null && vehicle.method_5667().equals(shooterVehicle.method_5667())) {
                continue;
            }
            Blueprint bp = vehicle.getBlueprint();
            if (bp == null) continue;

            // 現在の砲塔 yaw / 砲 pitch / 平滑化した車体 yaw で OBB を組む。
            PartRegistry sweepRegistry = WTMCMod.partRegistry();
            List<VehicleHitboxes.PartObb> obbs = VehicleHitboxes.build(
                    bp, sweepRegistry,
                    vehicle.getTurretYaw(),
                    vehicle.getGunPitch(),
                    vehicle.advanceAndGetSmoothedYaw());
            if (obbs.isEmpty()) {
                continue;
            }

            // ray を車両局所 (OBB と同じ座標系) へ持ち込む。
            Vector3f localFrom = worldToVehicleLocal(vehicle, from);
            Vector3f localTo = worldToVehicleLocal(vehicle, to);

            PerPartHit hit = closestPartHit(bp, sweepRegistry, obbs, localFrom, localTo);
            if (hit == null) continue;

            // 局所変換は回転と平行移動のみなので距離は world でも同じ。from -> to 上を補間する。
            class_243 worldHitPos = from.method_1019(to.method_1020(from).method_1021(
                    from.method_1022(to) > 1e-9 ? hit.distance / from.method_1022(to) : 0));
            double distSq = from.method_1025(worldHitPos);
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                best = vehicle;
                bestNodeKey = hit.nodeKey;
                bestWorldPos = worldHitPos;
                bestLocalNormal = hit.localNormal;
                bestArmorGroupName = hit.armorGroupName;
                bestCanonicalFace = hit.canonicalFace;
                bestAnimatedGroupName = hit.animatedGroupName;
            }
        }
        if (best == null) return null;
        return new Hit(best, bestNodeKey, Math.sqrt(bestDistSq), bestWorldPos, bestLocalNormal, bestArmorGroupName, bestCanonicalFace, bestAnimatedGroupName);
    }

    /**
     * 部品単位の命中 1 件。armor 三角ヒットでは armorGroupName が、OBB-only ヒットでは
     * canonicalFace と animatedGroupName が入る。distance は車両局所 ray の始点からの距離。
     */
    record PerPartHit(
            String nodeKey,
            double distance,
            Vector3f localNormal,
            String armorGroupName,
            String canonicalFace,
            String animatedGroupName) {}

    /**
     * OBB セット + 部品の armor 三角で最も近い命中部品を返す。
     *
     * <p>2 段処理:
     * <ol>
     *   <li>各 OBB に {@link RayObb#raycast} し、命中した OBB を近い順にソート</li>
     *   <li>近い OBB から順に: その部品の armor 三角で {@link RayTriangle#raycastTriangles} を試し、
     *       命中すれば <b>即返す</b>。三角が外れた部品は、メッシュに判定用以外のジオメトリが無ければ次の OBB へ進み、
     *       あれば OBB-only ヒットを返す。armor 三角の無い部品は OBB-only ヒットを返す。</li>
     * </ol></p>
     */
    static PerPartHit closestPartHit(
            Blueprint bp, PartRegistry registry,
            List<VehicleHitboxes.PartObb> obbs, Vector3f localFrom, Vector3f localTo) {
        // 各 OBB ヒットを距離の昇順に並べ、近い OBB から armor 三角を試す。
        java.util.List<ObbCandidate> candidates = new java.util.ArrayList<>();
        // Every OBB is tested first, and armor triangles are tried only for boxes the ray actually
        // enters.
        for (VehicleHitboxes.PartObb obb : obbs) {
            RayObb.Hit oh = RayObb.raycast(obb, localFrom, localTo);
            if (oh != null) candidates.add(new ObbCandidate(obb, oh));
        }
        if (candidates.isEmpty()) return null;
        // Nearest box first, so the first part that yields a hit is returned and farther boxes are
        // not examined.
        candidates.sort(java.util.Comparator.comparingDouble(c -> c.hit.distance()));

        for (ObbCandidate c : candidates) {
            String nodeKey = c.obb.nodeKey();
            PartDef part = resolvePart(bp, registry, nodeKey);
            ObjMesh mesh = part == null ? null : registry.getOrLoadMesh(part);

            // 判定対象は命中 OBB と同じ可動ブロック (animatedGroup) に属する armor_* 三角に絞る。
            String boxGroup = c.obb.groupName();
            List<RayTriangle.ArmorTriangle> armorTriangles = scopedArmorTriangles(mesh, part, boxGroup);
            if (!armorTriangles.isEmpty()) {
                Matrix4f m = c.obb.transform();
                if (m != null) {
                    // ray を部品モデル座標へ逆変換する。
                    Matrix4f inv = new Matrix4f(m).invert();
                    Vector3f partFrom = inv.transformPosition(new Vector3f(localFrom), new Vector3f());
                    Vector3f partTo = inv.transformPosition(new Vector3f(localTo), new Vector3f());

                    RayTriangle.Hit armorHit = RayTriangle.raycastTriangles(armorTriangles, partFrom, partTo);
                    if (armorHit != null) {
                        // 命中点を部品座標で求め、車両局所へ戻して距離を測る。
                        Vector3f partHitPoint = new Vector3f(partTo).sub(partFrom);
                        Vector3f partHitPointWorld = new Vector3f(partFrom).add(
                                partHitPoint.mul((float) (armorHit.distance() / partFrom.distance(partTo))));
                        Vector3f localHitPoint = m.transformPosition(new Vector3f(partHitPointWorld), new Vector3f());
                        double localDist = localFrom.distance(localHitPoint);
                        // 法線は正方向 transform で車両局所へ写す。
                        Vector3f localNormal = m.transformDirection(new Vector3f(armorHit.normal()), new Vector3f()).normalize();
                        return new PerPartHit(nodeKey, localDist, localNormal, armorHit.groupName(),
                                null, null);
                    }
                }
                // Reached when the triangles were missed or the box has no transform. If the mesh
                // holds only judgement geometry, the ray crosses empty box space and the next box
                // is tried; otherwise the box itself counts as the hit.
                if (mesh == null || !mesh.hasNonJudgementGeometry()) {
                    continue;
                }
            }

            // armor 三角で判定できない OBB: OBB-only ヒットとして OBB 軸基準の面名を返す。
            String face = ArmorResolver.canonicalFaceInObbFrame(
                    c.hit.normal(), c.obb.axisX(), c.obb.axisY(), c.obb.axisZ());
            // An OBB-only hit keeps the OBB hit's own distance and normal and carries no armor
            // group.
            return new PerPartHit(nodeKey, c.hit.distance(), c.hit.normal(), null, face, boxGroup);
        }
        // Reached only when every entered box had triangles, none of them was hit, and each mesh
        // held only judgement geometry.
        return null;
    }

    /**
     * 命中 OBB の group (= 可動ブロック名) を所属先とする armor_* 三角だけを返す。部品に animatedGroups が
     * 無い場合は、boxGroup が null なら全 armor 三角を、そうでなければ空を返す。
     *
     * <p>所属の判定は {@link #owningAnimatedGroup} による名前の前方一致で行う。</p>
     */
    private static java.util.List<RayTriangle.ArmorTriangle> scopedArmorTriangles(
            ObjMesh mesh, PartDef part, String boxGroup) {
        if (mesh == null) return java.util.List.of();
        java.util.List<RayTriangle.ArmorTriangle> all = mesh.armorTriangles();
        if (all.isEmpty()) return java.util.List.of();
        // An unresolved part is treated as having no animated groups.
        java.util.Set<String> animated = part == null ? java.util.Set.of() : part.animatedGroups().keySet();
        if (animated.isEmpty()) {
            // 可動ブロックの無い部品: group 無しの OBB だけが全 armor 三角を使う。
            return boxGroup == null ? all : java.util.List.of();
        }
        java.util.List<RayTriangle.ArmorTriangle> scoped = new java.util.ArrayList<>();
        for (var t : all) {
            String owner = owningAnimatedGroup(t.groupName(), animated);
            // Objects.equals lets triangles owned by no group match an OBB whose group is null.
            if (java.util.Objects.equals(owner, boxGroup)) {
                scoped.add(t);
            }
        }
        return scoped;
    }

    /**
     * armor group 名 (先頭の {@code armor_} を除いたもの) が animatedGroup 名と一致するか、
     * {@code 名_} / {@code 名.} で始まるとき、その group に属するとみなす。属さなければ null を返す。
     * 複数の group が一致する場合は最も長い (= 最も具体的な) ものを優先する。
     */
    static String owningAnimatedGroup(String armorGroupName, java.util.Set<String> animatedGroups) {
        if (armorGroupName == null) return null;
        // A name without the "armor_" prefix is matched as it stands.
        String rest = armorGroupName.startsWith("armor_")
                ? armorGroupName.substring("armor_".length()) : armorGroupName;
        String best = null;
        for (String g : animatedGroups) {
            if (g == null || g.isEmpty()) continue;
            // A separator is required. With the groups "turret" and "turret_gun",
            // "armor_turret_gun_mantlet" matches both and resolves to the longer "turret_gun",
            // while "armor_turretx" matches neither.
            if (rest.equals(g) || rest.startsWith(g + "_") || rest.startsWith(g + ".")) {
                if (best == null || g.length() > best.length()) best = g;
            }
        }
        return best;
    }

    /**
     * OBB ヒット 1 件 (OBB + ヒット)。近い OBB から順に armor 三角を試すための距離ソート用データ。
     */
    private record ObbCandidate(VehicleHitboxes.PartObb obb, RayObb.Hit hit) {}

    private static PartDef resolvePart(Blueprint bp, PartRegistry registry, String nodeKey) {
        Blueprint.PartEntry entry = bp.parts().get(nodeKey);
        // A node key absent from the blueprint gives a null part, hence no mesh and an OBB-only
        // hit.
        if (entry == null) return null;
        return registry.resolve(entry.part());
    }

    /**
     * ワールド座標を車両局所 frame (= 車両位置を原点とし、yaw のみを打ち消した OBB と同じ座標系) に変換する。
     */
    private static Vector3f worldToVehicleLocal(VehicleEntity vehicle, class_243 worldPos) {
        // The subtraction is done in double before the float cast, so precision near the vehicle
        // is kept even at large world coordinates.
        Vector3f pos = new Vector3f(
                (float) (worldPos.field_1352 - vehicle.method_23317()),
                (float) (worldPos.field_1351 - vehicle.method_23318()),
                (float) (worldPos.field_1350 - vehicle.method_23321()));
        // Only yaw is removed, because the OBBs are built in this yaw-only frame.
        return rotateYawInverse(pos, vehicle.method_36454());
    }

    /**
     * 点の車両局所 frame 変換 {@link #worldToVehicleLocal} の公開版。
     */
    public static Vector3f worldPointToVehicleLocal(VehicleEntity vehicle, class_243 worldPos) {
        return worldToVehicleLocal(vehicle, worldPos);
    }

    /**
     * 車両局所ベクトル (yaw のみを打ち消した frame) を車両 yaw で回し、ワールド向きに戻す
     * ({@link #rotateYawInverse} の逆回転)。
     */
    public static Vector3f rotateYawForward(Vector3f v, float yawDeg) {
        // Rotating by −yaw undoes rotateYawInverse: at yaw 90, local (0,0,−1) returns to world
        // (1,0,0).
        float y1 = (float) Math.toRadians(-yawDeg);
        float cy = (float) Math.cos(y1), sy = (float) Math.sin(y1);
        float x = v.x * cy + v.z * sy;
        float y = v.y;
        float z = -v.x * sy + v.z * cy;
        return new Vector3f(x, y, z);
    }

    /**
     * ワールド向きのベクトルから車両 yaw を打ち消し、車両局所 frame に写す。
     *
     * @param v ワールド向きのベクトル
     * @param yawDeg 車両 yaw (deg)
     * @return 車両局所 frame のベクトル
     */
    public static Vector3f rotateYawInverse(Vector3f v, float yawDeg) {
        float y1 = (float) Math.toRadians(yawDeg);
        float cy = (float) Math.cos(y1), sy = (float) Math.sin(y1);
        // This is a rotation about the Y axis, so y is unchanged; at yaw 90, world (1,0,0) becomes
        // local (0,0,−1).
        return new Vector3f(v.x * cy + v.z * sy, v.y, -v.x * sy + v.z * cy);
    }
}
