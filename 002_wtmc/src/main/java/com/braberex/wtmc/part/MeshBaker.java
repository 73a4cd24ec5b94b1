/*
 * Turns each visible, non-empty, non-judgement group of an ObjMesh into flat position, UV and
 * normal arrays in which every face gets its own vertices instead of sharing indices. bakeAll
 * walks the groups and calls bakeGroup, which counts the output vertices first so the arrays are
 * sized once, then fills them through writeVertex and the pick helpers. Normals come from the OBJ
 * normal index, else from computedVertexNormals (only present if NormalCalculator.compute ran on
 * the mesh first), else straight up.
 */
package com.braberex.wtmc.part;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {@link ObjMesh.Face} を、GPU 転送用 float 配列（頂点ストライド = 3/2/3）に焼き込む。
 * 1 グループあたり 1 つの {@link Baked} を生成する。
 *
 * 出力は全て quad (4 頂点) 単位:
 *   - quad (4 頂点) はそのまま 4 頂点
 *   - それ以外の多角形は fan で三角形に分け、各三角形を最後の頂点を重複させた縮退 quad にする
 */
public final class MeshBaker {

	private MeshBaker() {}

	/**
	 * The three arrays are indexed by the same vertex number; vertexCount reads positions alone,
	 * so the others must be sized to match.
	 */
	public static final class Baked {
		/** 頂点あたり 3 floats (x, y, z) の連続配列。頂点数 = positions.length / 3。 */
		public final float[] positions;
		/** 頂点あたり 2 floats (u, v) の連続配列。positions と同じ頂点数。 */
		public final float[] uvs;
		/** 頂点あたり 3 floats (nx, ny, nz) の連続配列。positions と同じ頂点数。 */
		public final float[] normals;

		/**
		 * Stores the given arrays as they are, without copying them.
		 */
		Baked(float[] positions, float[] uvs, float[] normals) {
			this.positions = positions;
			this.uvs = uvs;
			this.normals = normals;
		}

		public int vertexCount() {
			// For example, 12 position floats give 4 vertices.
			return positions.length / 3;
		}
	}

	/** judgement 専用グループ・空グループ・非表示グループを skip し、残りの Baked を返す */
	public static Map<String, Baked> bakeAll(ObjMesh mesh) {
		// LinkedHashMap keeps the groups in the mesh's iteration order, so callers that
		// concatenate the results see a stable order.
		Map<String, Baked> result = new LinkedHashMap<>();
		for (ObjMesh.Group g : mesh.groups.values()) {
			if (!g.visible) continue;
			if (g.faces.isEmpty()) continue;
			if (ObjMesh.isJudgementOnlyGroup(g.name)) continue;
			result.put(g.name, bakeGroup(g, mesh));
		}
		return result;
	}

	/**
	 * 1 グループを、面ごとに独立頂点化して焼く。
	 * quad はそのまま、頂点数 3 未満の面は skip、それ以外は fan (0, i, i+1) の各三角形を
	 * 縮退 quad (0, i, i+1, i+1) として出力する。
	 */
	public static Baked bakeGroup(ObjMesh.Group group, ObjMesh mesh) {
		// 1) まず出力 total 頂点数を算出
		int vertCount = 0;
		// This counting loop must treat faces exactly as the writing loop below does; a mismatch
		// leaves the arrays too short or partly zero.
		for (ObjMesh.Face f : group.faces) {
			int n = f.positionIdx.length;
			if (n == 4) {
				vertCount += 4; // quad そのまま
			} else if (n >= 3) {
				// A polygon with n vertices yields n-2 fan triangles of 4 output vertices each: a
				// triangle gives 4, a pentagon 12. Faces with fewer than 3 vertices add nothing.
				vertCount += (n - 2) * 4;
			}
		}

		float[] pos = new float[vertCount * 3];
		float[] uv = new float[vertCount * 2];
		float[] nrm = new float[vertCount * 3];

		int outVertex = 0;
		for (ObjMesh.Face face : group.faces) {
			int n = face.positionIdx.length;
			if (n < 3) continue;

			if (n == 4) {
				for (int vIdx = 0; vIdx < 4; vIdx++) {
					writeVertex(face, vIdx, mesh, pos, uv, nrm, outVertex++);
				}
			} else {
				// For a pentagon this writes (0,1,2,2), (0,2,3,3) and (0,3,4,4).
				for (int i = 1; i < n - 1; i++) {
					int a = 0, b = i, c = i + 1;
					writeVertex(face, a, mesh, pos, uv, nrm, outVertex++);
					writeVertex(face, b, mesh, pos, uv, nrm, outVertex++);
					writeVertex(face, c, mesh, pos, uv, nrm, outVertex++);
					writeVertex(face, c, mesh, pos, uv, nrm, outVertex++); // degenerate quad
				}
			}
		}

		return new Baked(pos, uv, nrm);
	}

	private static void writeVertex(
		ObjMesh.Face face,
		int vIdx,
		ObjMesh mesh,
		float[] pos,
		float[] uv,
		float[] nrm,
		int outVertex
	) {
		// The values are copied into the output arrays, so the returned arrays, which may be the
		// mesh's own lists or the shared constants, are never written to.
		float[] p = pickPos(face, vIdx, mesh);
		float[] t = pickUv(face, vIdx, mesh);
		float[] r = pickNrm(face, vIdx, mesh);
		int pi = outVertex * 3;
		int ui = outVertex * 2;
		pos[pi] = p[0];
		pos[pi + 1] = p[1];
		pos[pi + 2] = p[2];
		uv[ui] = t[0];
		uv[ui + 1] = t[1];
		nrm[pi] = r[0];
		nrm[pi + 1] = r[1];
		nrm[pi + 2] = r[2];
	}

	private static final float[] ZERO3 = { 0f, 0f, 0f };
	private static final float[] ZERO2 = { 0f, 0f };
	private static final float[] NORMAL_UP = { 0f, 1f, 0f };

	private static float[] pickPos(ObjMesh.Face face, int vIdx, ObjMesh mesh) {
		int idx = face.positionIdx[vIdx];
		// OBJ indices start at 1; zero, negative or out-of-range indices fall back to the origin.
		if (idx <= 0 || idx > mesh.positions.size()) return ZERO3;
		return mesh.positions.get(idx - 1);
	}

	private static float[] pickUv(ObjMesh.Face face, int vIdx, ObjMesh mesh) {
		int idx = face.texCoordIdx[vIdx];
		if (idx <= 0 || idx > mesh.texCoords.size()) return ZERO2;
		float[] uv = mesh.texCoords.get(idx - 1);
		// With flipV set, v becomes 1 - v, so 0.25 is stored as 0.75.
		float v = mesh.flipV ? 1f - uv[1] : uv[1];
		return new float[] { uv[0], v };
	}

	private static float[] pickNrm(ObjMesh.Face face, int vIdx, ObjMesh mesh) {
		int idx = face.normalIdx[vIdx];
		if (idx > 0 && idx <= mesh.normals.size()) {
			return mesh.normals.get(idx - 1);
		}
		// 計算済みの頂点法線があれば、それを使う
		if (face.computedVertexNormals != null && vIdx < face.computedVertexNormals.length && face.computedVertexNormals[vIdx] != null) {
			return face.computedVertexNormals[vIdx];
		}
		return NORMAL_UP;
	}
}
