/*
 * Computes a normal for each face and a smoothed normal for each of its vertices, storing both on
 * the face so MeshBaker can use them where the OBJ gives no normal index. Work is done group by
 * group, so smoothing never crosses a group boundary. Each group goes through three passes in
 * order: all face normals, then a map from position index to the faces using it, then per-vertex
 * sums, which need the first two finished.
 */
package com.braberex.wtmc.part;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 頂点法線の自動計算。
 * - facet angle (deg) を cos 閾値に変換し、同じ頂点を共有する面との法線内積が閾値以上なら
 *   その頂点法線に寄与させる。
 * - 閾値内の面同士は smooth、閾値を超える edge では面ごとの法線を維持して段差を出す。
 *
 * ObjMesh を破壊的に書き換え、各 Group 配下の {@link ObjMesh.Face} に
 * {@code computedVertexNormals} / {@code computedFaceNormal} を保持させる。
 */
public final class NormalCalculator {

	/** 既定の facet angle (deg)。 */
	public static final float DEFAULT_FACET_DEGREES = 59.5f;

	private NormalCalculator() {}

	public static void compute(ObjMesh mesh) {
		compute(mesh, DEFAULT_FACET_DEGREES);
	}

	public static void compute(ObjMesh mesh, float facetDegrees) {
		if (mesh == null) return;
		// The default 59.5 degrees gives a cosine of about 0.508; a neighbour counts only if its
		// normal's dot product with this face's normal is at least that.
		float facetCos = (float) Math.cos(Math.toRadians(facetDegrees));

		for (ObjMesh.Group g : mesh.groups.values()) {
			// 1) 面法線を計算
			for (ObjMesh.Face f : g.faces) {
				f.computedFaceNormal = computeFaceNormal(f, mesh);
			}
			// 2) 頂点位置 → その頂点を共有する面リスト
			Map<Integer, List<ObjMesh.Face>> facesAtVertex = new HashMap<>();
			for (ObjMesh.Face f : g.faces) {
				for (int pi : f.positionIdx) {
					// A face that lists the same position twice is added twice and so counts
					// double at that vertex.
					facesAtVertex.computeIfAbsent(pi, k -> new ArrayList<>()).add(f);
				}
			}
			// 3) 各面の各頂点について、閾値未満の面を除いて面法線を合算・正規化
			for (ObjMesh.Face f : g.faces) {
				int n = f.positionIdx.length;
				f.computedVertexNormals = new float[n][];
				for (int i = 0; i < n; i++) {
					int pi = f.positionIdx[i];
					float[] sum = {0f, 0f, 0f};
					boolean any = false;
					// The face itself is in this list, and its dot with its own normal is normally
					// 1, so it contributes to its own sum.
					for (ObjMesh.Face nb : facesAtVertex.getOrDefault(pi, List.of())) {
						if (nb.computedFaceNormal == null) continue;
						float dot = dot3(f.computedFaceNormal, nb.computedFaceNormal);
						if (dot >= facetCos) {
							sum[0] += nb.computedFaceNormal[0];
							sum[1] += nb.computedFaceNormal[1];
							sum[2] += nb.computedFaceNormal[2];
							any = true;
						}
					}
					if (any) {
						normalize3(sum);
						// Each smoothed vertex gets a new array, while the fallback branch shares
						// the face normal array itself.
						f.computedVertexNormals[i] = sum;
					} else {
						// smooth に含められる面がこの頂点に何もない → 自面の面法線を使う
						f.computedVertexNormals[i] = f.computedFaceNormal;
					}
				}
			}
		}
	}

	private static float[] computeFaceNormal(ObjMesh.Face f, ObjMesh mesh) {
		if (f.positionIdx.length < 3) return new float[] { 0, 1, 0 };
		float[] a = pos(mesh, f.positionIdx[0]);
		float[] b = pos(mesh, f.positionIdx[1]);
		float[] c = pos(mesh, f.positionIdx[2]);
		// Uses only the first three vertices; by the right-hand rule, counter-clockwise winding
		// seen from outside points the normal outward.
		float ex = b[0] - a[0], ey = b[1] - a[1], ez = b[2] - a[2];
		float fx = c[0] - a[0], fy = c[1] - a[1], fz = c[2] - a[2];
		float nx = ey * fz - ez * fy;
		float ny = ez * fx - ex * fz;
		float nz = ex * fy - ey * fx;
		float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
		// Collinear or coincident points give a near-zero cross product, so the normal falls back
		// to up.
		if (len < 1e-6f) return new float[] { 0, 1, 0 };
		return new float[] { nx / len, ny / len, nz / len };
	}

	private static float[] pos(ObjMesh mesh, int idx) {
		if (idx <= 0 || idx > mesh.positions.size()) return new float[] { 0, 0, 0 };
		return mesh.positions.get(idx - 1);
	}

	private static float dot3(float[] a, float[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	private static void normalize3(float[] v) {
		float len = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		// Opposing normals can cancel to zero length, e.g. two faces meeting back to back, so the
		// vertex falls back to up.
		if (len < 1e-6f) {
			v[0] = 0; v[1] = 1; v[2] = 0;
		} else {
			v[0] /= len; v[1] /= len; v[2] /= len;
		}
	}
}
