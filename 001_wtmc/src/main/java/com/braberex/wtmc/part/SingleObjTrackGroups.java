package com.braberex.wtmc.part;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToDoubleFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared helpers for detecting and bucketing per-side wheel groups in a
 * single-mesh .obj tank and building the track belt band from them.
 *
 * <p><b>Canonical role names.</b> Two role tiers:
 * <ul>
 *   <li>No-digit shorthand: {@code sprocket_l / sprocket_r / idler_l /
 *       idler_r}.</li>
 *   <li>Digit-bearing rollers: {@code roller_l / roller_r / return_l /
 *       return_r} followed by a wheel number.</li>
 * </ul>
 *
 * <p>The id includes the digit tag so it is distinct per real wheel within
 * a side. Real names that don't match any of these can be bucketed via an
 * explicit role-keyed alias map.
 */
public final class SingleObjTrackGroups {

    private SingleObjTrackGroups() {}

    /** Sensible fallback for "default circle" radius floor (m). */
    public static final float MIN_AXLE_RADIUS = 0.05f;

    /** Default track-belt ribbon thickness on single-OBJ tanks (m). */
    public static final double DEFAULT_THICKNESS_M = 0.12;

    /**
     * Per-wheel canonical role ids. A real {@code <mesh>.obj} group like
     * {@code sprocket_l} collapses to the id {@code sprocket_l} for belt
     * bucketing so each side has a single sprocket / idler anchor. Multi-group
     * wheels like {@code roller_l08_g0 + roller_l08_a0 + roller_l08_b0}
     * collapse to {@code roller_l08}, {@code roller_r07} etc. — so separate
     * real groups of the same wheel are merged into the same bucket.
     */
    private static final Pattern CANONICAL_WHEEL_ID = Pattern.compile(
            "^(sprocket_[lr]|idler_[lr]|(?:roller|return)_[lr]\\d+)"
    );

    /** Map {@code sprocket_l} / {@code roller_l06_b0} / {@code return_r02} ->
     *  canonical role id, or {@code null} for non-wheel groups. */
    public static String canonicalWheelId(String name) {
        if (name == null) return null;
        // Anchored at the start and read with find(), so any suffix is ignored: roller_l08_b0
        // gives roller_l08, and sprocket_left gives sprocket_l. Roller and return names need at
        // least one digit, so a bare roller_l gives null.
        Matcher m = CANONICAL_WHEEL_ID.matcher(name);
        return m.find() ? m.group(1) : null;
    }

    /** No-digit alias roles: the matched alias itself is the wheel id. */
    private static final List<String> NO_DIGIT_ALIAS_ROLES = List.of(
            "sprocket_l", "sprocket_r",
            "idler_l", "idler_r"
    );

    /** Digit-bearing alias roles: the matched alias plus its wheel number is the id. */
    private static final List<String> DIGIT_ALIAS_ROLES = List.of(
            "roller_l", "roller_r",
            "return_l", "return_r"
    );

    /**
     * Overload that consults a roleName-keyed alias map for group names that
     * the canonical-wheel regex doesn't match.
     *
     * <p>Behaviour:
     * <ul>
     *   <li>If the name matches {@link #CANONICAL_WHEEL_ID} the bare canonical
     *       id is returned (same as the 1-arg method).</li>
     *   <li>Otherwise the aliases of the no-digit roles are checked for a
     *       prefix match; on match the alias itself is the id.</li>
     *   <li>Then the aliases of the digit-bearing roles are checked; on a
     *       prefix match followed by digits the id is the alias plus those
     *       digits.</li>
     * </ul>
     * The alias map is never written to.
     */
    public static String canonicalWheelId(String name, Map<String, List<String>> aliases) {
        // The regex always wins. Aliases are consulted only for names it rejects.
        String canonical = canonicalWheelId(name);
        if (canonical != null) return canonical;
        if (name == null || aliases == null || aliases.isEmpty()) return null;
        // Try no-digit fallback aliases first ("sprocket_l" / "idler_l" / ...).
        for (String role : NO_DIGIT_ALIAS_ROLES) {
            // Roles are tried in list order and aliases in each role's list order. The first
            // prefix match wins, and null or empty aliases are skipped.
            for (String alias : aliases.getOrDefault(role, List.of())) {
                if (alias == null || alias.isEmpty()) continue;
                // The alias itself is returned, not the role name. An alias "drive_L" and a name
                // "drive_L_hub" give "drive_L".
                if (name.startsWith(alias)) return alias;
            }
        }
        // Then the digit-bearing roles ("roller_l" / "return_r" / ...).
        for (String role : DIGIT_ALIAS_ROLES) {
            for (String alias : aliases.getOrDefault(role, List.of())) {
                if (alias == null || alias.isEmpty()) continue;
                if (name.startsWith(alias)) {
                    // The id is the alias prefix plus the digits directly after it.
                    Matcher m = Pattern.compile("^" + Pattern.quote(alias) + "(\\d+)").matcher(name);
                    if (m.find()) return alias + m.group(1);
                }
            }
        }
        return null;
    }

    /**
     * Group wheel groups on one side by canonical wheel id, so each
     * real wheel (incl. its residual groups) maps to exactly one entry.
     * Equivalent to the alias-aware overload with an empty alias map.
     */
    public static Map<String, List<String>> bucketWheelGroupsBySide(
            Iterable<String> meshGroupNames, boolean left) {
        return bucketWheelGroupsBySide(meshGroupNames, left, Map.of());
    }

    /**
     * Alias-aware overload. Consults the alias map exactly like
     * {@link #canonicalWheelId(String, Map)}, so the bucket key follows a
     * modeler's custom prefix when an alias matches.
     */
    public static Map<String, List<String>> bucketWheelGroupsBySide(
            Iterable<String> meshGroupNames, boolean left,
            Map<String, List<String>> aliases) {
        // Buckets keep the order in which each wheel id is first seen in the group names. This is
        // also the order of the circles handed to BeltPath.
        Map<String, List<String>> buckets = new LinkedHashMap<>();
        if (meshGroupNames == null) return buckets;
        for (String name : meshGroupNames) {
            // Reuse the axle spin detector so the side-wheel set and the
            // spin-wheel set can never drift apart.
            if (!MobilitySpinGroups.isAxleSpinGroup(name, aliases)) continue;
            boolean matchesSide = left
                    ? MobilitySpinGroups.isLeftSideGroup(name, aliases)
                    : MobilitySpinGroups.isRightSideGroup(name, aliases);
            if (!matchesSide) continue;
            String canonical = canonicalWheelId(name, aliases);
            if (canonical == null) continue;
            // Each bucket lists its real group names in iteration order.
            buckets.computeIfAbsent(canonical, k -> new ArrayList<>()).add(name);
        }
        return buckets;
    }

    /**
     * Side-wheel circles for the belt loop, plus average centre X and wheel
     * width.
     */
    public record SideWheels(List<BeltPath.Circle> circles, double centerX, double width) {}

    /**
     * Compute the per-wheel circles used to draw the single-OBJ track belt.
     *
     * <p>Radius comes from {@link WheelSpin#radiusFromAabb} with a
     * {@link #MIN_AXLE_RADIUS} floor. Position is the (Y, Z) centre of the
     * union AABB of the wheel's groups.
     */
    public static SideWheels computeSideWheels(ObjMesh mesh, boolean left) {
        return computeSideWheels(mesh, left, Map.of());
    }

    /** Alias-aware overload (default zero per-wheel offset). */
    public static SideWheels computeSideWheels(ObjMesh mesh, boolean left,
                                               Map<String, List<String>> aliases) {
        return computeSideWheels(mesh, left, aliases, NO_WHEEL_OFFSET);
    }

    /**
     * Per-wheel Y-offset variant. The circles are computed from the rest
     * mesh; {@code wheelOffsetY} supplies a Y delta per real group name,
     * averaged over the groups of each wheel (non-finite values are skipped)
     * and added to the circle centre. A {@code null} function means no offset.
     *
     * <p>Returns an empty {@link SideWheels} if no canonical wheel groups
     * exist on this side.
     */
    public static SideWheels computeSideWheels(ObjMesh mesh, boolean left,
                                               Map<String, List<String>> aliases,
                                               ToDoubleFunction<String> wheelOffsetY) {
        if (mesh == null) return new SideWheels(List.of(), 0, 0);
        Map<String, List<String>> buckets = bucketWheelGroupsBySide(mesh.groups.keySet(), left, aliases);
        if (buckets.isEmpty()) return new SideWheels(List.of(), 0, 0);

        ToDoubleFunction<String> offsets = wheelOffsetY == null ? NO_WHEEL_OFFSET : wheelOffsetY;
        List<BeltPath.Circle> circles = new ArrayList<>(buckets.size());
        double sumCenterX = 0, sumWidth = 0;
        for (List<String> realNames : buckets.values()) {
            // A set copy gives constant-time lookup for the AABB predicate.
            Set<String> nameSet = Set.copyOf(realNames);
            ObjMesh.Aabb aabb = mesh.unionGroupAabb(nameSet::contains);
            // The radius comes from the union box of all of the wheel's groups, floored at
            // MIN_AXLE_RADIUS.
            float r = WheelSpin.radiusFromAabb(aabb, MIN_AXLE_RADIUS);
            // Per-wheel Y compensation — defaults to 0 (rest-BBox only).
            // Averaged across all real groups that bucketed to this wheel.
            double dy = 0;
            int dyCount = 0;
            for (String gn : realNames) {
                double v = offsets.applyAsDouble(gn);
                // Offsets 0.1, 0.2 and NaN give dy 0.15. If every value is non-finite, dy stays 0.
                if (Double.isFinite(v)) { dy += v; dyCount++; }
            }
            if (dyCount > 0) dy /= dyCount;
            // Circles lie in the Y-Z plane, with Y as height and Z along the hull. X is the
            // sideways axis, reported separately.
            circles.add(new BeltPath.Circle(aabb.centerY() + dy, aabb.centerZ(), r));
            sumCenterX += aabb.centerX();
            // Width is summed once per wheel, not per group. Widths 0.4 and 0.6 average to 0.5.
            sumWidth += (aabb.maxX - aabb.minX);
        }
        int n = buckets.size();
        // n is at least 1 here, because empty buckets returned earlier.
        return new SideWheels(circles, sumCenterX / n, sumWidth / n);
    }

    /** No-op per-wheel Y-offset fallback — preserves the rest-BBox circle if
     *  the caller does not supply a live pose. */
    private static final ToDoubleFunction<String> NO_WHEEL_OFFSET = s -> 0;

    /**
     * Convenience: build a {@link BeltBandGeometry.Band} for a single-OBJ
     * side with zero margin and no alias map. Returns {@code null} if no
     * canonical wheel groups match the side.
     *
     * @param widthOverride optional width override; {@code null} -> measure
     * @param thicknessOverride optional thickness override; {@code null} -> {@link #DEFAULT_THICKNESS_M}
     * @param offsetXM sideways offset added to the measured wheel centre X
     */
    public static BeltBandGeometry.Band buildBand(ObjMesh mesh, boolean left,
                                                  Double widthOverride, Double thicknessOverride,
                                                  double offsetXM) {
        return buildBand(mesh, left, widthOverride, thicknessOverride, offsetXM, 0.0, Map.of());
    }

    /** Alias-aware overload (zero wheel margin). */
    public static BeltBandGeometry.Band buildBand(ObjMesh mesh, boolean left,
                                                  Double widthOverride, Double thicknessOverride,
                                                  double offsetXM,
                                                  Map<String, List<String>> aliases) {
        return buildBand(mesh, left, widthOverride, thicknessOverride, offsetXM, 0.0, aliases);
    }

    /** Full overload — see {@link #buildBand(ObjMesh, boolean, Double, Double, double, double, Map, ToDoubleFunction)}
     *  for the live-pose variant. No per-wheel Y compensation by default. */
    public static BeltBandGeometry.Band buildBand(ObjMesh mesh, boolean left,
                                                  Double widthOverride, Double thicknessOverride,
                                                  double offsetXM, double marginM,
                                                  Map<String, List<String>> aliases) {
        return buildBand(mesh, left, widthOverride, thicknessOverride, offsetXM, marginM, aliases, NO_WHEEL_OFFSET);
    }

    /**
     * Live-pose-aware overload of {@link #buildBand}. Offsets each real wheel's
     * circle centre by the function's value (in metres, positive = up) so the
     * belt loop follows the wheel.
     * See {@link #computeSideWheels(ObjMesh, boolean, Map, ToDoubleFunction)}.
     */
    public static BeltBandGeometry.Band buildBand(ObjMesh mesh, boolean left,
                                                  Double widthOverride, Double thicknessOverride,
                                                  double offsetXM, double marginM,
                                                  Map<String, List<String>> aliases,
                                                  ToDoubleFunction<String> wheelOffsetY) {
        SideWheels sw = computeSideWheels(mesh, left, aliases, wheelOffsetY);
        if (sw.circles().isEmpty()) return null;
        // The offset is added to the measured centre, while a width override replaces the measured
        // width.
        double effectiveOffsetX = sw.centerX() + offsetXM;
        double effectiveWidth = widthOverride != null ? widthOverride : sw.width();
        double effectiveThickness = thicknessOverride != null ? thicknessOverride : DEFAULT_THICKNESS_M;
        // Apply marginM + thickness at the route level: every wheel circle is
        // inflated by that amount (radius floored at MIN_AXLE_RADIUS) before
        // the belt loop is computed.
        List<BeltPath.Circle> circles = sw.circles();
        // Radius 0.3 with margin 0 and default thickness 0.12 becomes 0.42.
        double inflate = marginM + effectiveThickness;
        if (inflate != 0.0) {
            java.util.List<BeltPath.Circle> inflated = new java.util.ArrayList<>(circles.size());
            for (BeltPath.Circle c : circles) {
                // The floor only applies when a negative margin would shrink a radius below
                // MIN_AXLE_RADIUS.
                inflated.add(new BeltPath.Circle(c.y(), c.z(),
                        Math.max(MIN_AXLE_RADIUS, c.r() + inflate)));
            }
            circles = inflated;
        }
        // Compute belt loop first, then build the band along it.
        List<BeltPath.Point> loop = BeltPath.compute(circles);
        // Fewer than two loop points cannot form a band, so null is returned, just as for a side
        // without wheels.
        if (loop.size() < 2) return null;
        // The band gets the thickness on its own, in addition to the inflation already applied to
        // the circles.
        return BeltBandGeometry.build(loop, effectiveOffsetX, effectiveWidth, effectiveThickness);
    }
}
