package com.braberex.wtmc.part;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

/**
 * 部品ごとの {@link MeshBaker.Baked} を連結して、頂点 byte バッファに詰める。
 *
 * <p>フォーマット（サイズ 36 byte、little-endian packed）:
 * <pre>
 * offset  size  element
 *   0     +12   POSITION  float × 3
 *  12     + 4   COLOR     ubyte × 4 (normalized)
 *  16     + 8   UV0       float × 2
 *  24     + 4   UV1       short × 2 (overlay)
 *  28     + 4   UV2       short × 2 (light)
 *  32     + 4   NORMAL    byte × 4 (normalized, w=0)
 * </pre>
 *
 * <p>色は pack 時に焼き込む。overlay は固定値 (0, 10)、light は {@link #pack} の引数で渡す。
 */
public final class GpuVertexPacker {

	private GpuVertexPacker() {}

	public static final int BYTES_PER_VERTEX = 36;

	private static final int OFFSET_POSITION = 0;
	private static final int OFFSET_COLOR = 12;
	private static final int OFFSET_UV0 = 16;
	private static final int OFFSET_UV1_OVERLAY = 24;
	private static final int OFFSET_UV2_LIGHT = 28;
	private static final int OFFSET_NORMAL = 32;

	/**
	 * Overlay (UV1) の既定値。u=0, v=10 を 1 つの int に詰めたもの。
	 */
	public static final int DEFAULT_OVERLAY_UV = (10 << 16);

	/**
	 * 頂点総数を返す。vertex buffer サイズ計算に使う。
	 * 順序は結果に影響しない。
	 */
	public static int totalVertexCount(Map<String, MeshBaker.Baked> groups) {
		int total = 0;
		for (MeshBaker.Baked b : groups.values()) total += b.vertexCount();
		return total;
	}

	/**
	 * 各グループが連結 buffer の中でどの頂点範囲に該当するかを返す。
	 * 値は {開始頂点, 頂点数}。
	 */
	public static Map<String, int[]> groupRanges(Map<String, MeshBaker.Baked> groups) {
		// The ranges follow the iteration order of groups. They line up with the buffer only when
		// pack is given the same map.
		Map<String, int[]> ranges = new java.util.LinkedHashMap<>();
		int firstVertex = 0;
		for (Map.Entry<String, MeshBaker.Baked> e : groups.entrySet()) {
			int count = e.getValue().vertexCount();
			ranges.put(e.getKey(), new int[] { firstVertex, count });
			firstVertex += count;
		}
		return ranges;
	}

	/**
	 * 各部品グループの MeshBaker.Baked を連結 buffer に詰める前に並べ替える。
	 *
	 * <p>順序: {@code LinkedHashMap} で挿入順を保つ。
	 *   1. 履帯スクロール系でも回転系でもないグループを入力順で挿入
	 *   2. その後に回転系グループを入力順で挿入
	 * 履帯スクロール系グループは結果に含めない。
	 *
	 * @param allBakedGroups bakeAll で生成された {group name → Baked}
	 * @return 並び替えた Map
	 */
	public static Map<String, MeshBaker.Baked> orderForGpuBuffer(
		Map<String, MeshBaker.Baked> allBakedGroups
	) {
		return orderForGpuBuffer(allBakedGroups, java.util.Set.of());
	}

	/**
	 * extraRotatingGroups に含まれるグループも回転系として末尾に集める版。
	 */
	public static Map<String, MeshBaker.Baked> orderForGpuBuffer(
		Map<String, MeshBaker.Baked> allBakedGroups,
		java.util.Set<String> extraRotatingGroups
	) {
		return orderForGpuBuffer(allBakedGroups, extraRotatingGroups, java.util.Set.of());
	}

	public static Map<String, MeshBaker.Baked> orderForGpuBuffer(
		Map<String, MeshBaker.Baked> allBakedGroups,
		java.util.Set<String> extraRotatingGroups,
		java.util.Set<String> extraTrackScrollGroups
	) {
		// The insertion order of this map is the order the groups take in the buffer and in
		// groupRanges.
		Map<String, MeshBaker.Baked> ordered = new java.util.LinkedHashMap<>();
		// 履帯スクロール系・回転系以外
		for (Map.Entry<String, MeshBaker.Baked> e : allBakedGroups.entrySet()) {
			String name = e.getKey();
			if (MobilitySpinGroups.isTrackScrollGroup(name)) continue;
			if (extraTrackScrollGroups.contains(name)) continue;
			if (isRotatingGroup(name, extraRotatingGroups)) continue;
			ordered.put(name, e.getValue());
		}
		// rotation 系（sprocket / wheel / idler / roller / return / prop_ / rotor_
		// / extraRotatingGroups）は最後に集める。
		for (Map.Entry<String, MeshBaker.Baked> e : allBakedGroups.entrySet()) {
			String name = e.getKey();
			// The second pass skips track-scroll groups and otherwise tests the rotating
			// condition, so rotating groups keep their input order among themselves.
			if (MobilitySpinGroups.isTrackScrollGroup(name) || extraTrackScrollGroups.contains(name)) continue;
			if (isRotatingGroup(name, extraRotatingGroups)) {
				ordered.put(name, e.getValue());
			}
		}
		return ordered;
	}

	/**
	 * rotation 系グループ判定の共通ヘルパ。MobilitySpinGroups の rotation 判定に加えて
	 * extraRotatingGroups（caller が指定）も含める。
	 */
	private static boolean isRotatingGroup(String name, java.util.Set<String> extraRotatingGroups) {
		return MobilitySpinGroups.isRotationOnlyGroup(name)
			|| extraRotatingGroups.contains(name);
	}

	/**
	 * 複数の Baked を 1 本の ByteBuffer に連結する。
	 *
	 * @param groups Map の iteration 順のまま詰める
	 * @param dest 書き込み先 ByteBuffer（position から BYTES_PER_VERTEX × total 詰まる）
	 * @param tint 全頂点共通の RGB (0..1)
	 * @param alpha 全頂点共通の alpha (0..1)
	 * @param light light UV (packed 0xVVVVUUUU)
	 * @return 実際に書き込んだ頂点数
	 */
	public static int pack(
		Map<String, MeshBaker.Baked> groups,
		ByteBuffer dest,
		float[] tint,
		float alpha,
		int light
	) {
		int r = clampByte(tint[0]);
		int g = clampByte(tint[1]);
		int b = clampByte(tint[2]);
		int a = clampByte(alpha);
		// The light int is split into low 16 bits as u and high 16 bits as v. For example,
		// 0x00F000F0 gives u=240 and v=240. The mask after the arithmetic shift keeps a negative
		// light value from smearing its sign bit into v.
		short lightU = (short) (light & 0xFFFF);
		short lightV = (short) ((light >> 16) & 0xFFFF);
		short uOverlay = 0;
		short vOverlay = 10;
		int written = 0;
		for (MeshBaker.Baked baked : groups.values()) {
			int vCount = baked.vertexCount();
			float[] pos = baked.positions;
			float[] uv = baked.uvs;
			float[] nrm = baked.normals;
			for (int v = 0; v < vCount; v++) {
				int pi = v * 3;
				int ti = v * 2;
				// Each put uses an absolute index and leaves the position where it was. The
				// position moves forward one stride per vertex further down. dest must have
				// BYTES_PER_VERTEX × total bytes remaining, or an absolute put throws
				// IndexOutOfBoundsException partway through the loop.
				int base = dest.position();
				dest.putFloat(base + OFFSET_POSITION, pos[pi]);
				dest.putFloat(base + OFFSET_POSITION + 4, pos[pi + 1]);
				dest.putFloat(base + OFFSET_POSITION + 8, pos[pi + 2]);
				dest.put(base + OFFSET_COLOR, (byte) r);
				dest.put(base + OFFSET_COLOR + 1, (byte) g);
				dest.put(base + OFFSET_COLOR + 2, (byte) b);
				dest.put(base + OFFSET_COLOR + 3, (byte) a);
				dest.putFloat(base + OFFSET_UV0, uv[ti]);
				dest.putFloat(base + OFFSET_UV0 + 4, uv[ti + 1]);
				dest.putShort(base + OFFSET_UV1_OVERLAY, uOverlay);
				dest.putShort(base + OFFSET_UV1_OVERLAY + 2, vOverlay);
				dest.putShort(base + OFFSET_UV2_LIGHT, lightU);
				dest.putShort(base + OFFSET_UV2_LIGHT + 2, lightV);
				// The w byte is never written. It reads 0 only where dest was zero-filled
				// beforehand, as ByteBuffer.allocate does.
				dest.put(base + OFFSET_NORMAL, floatToByte(nrm[pi]));
				dest.put(base + OFFSET_NORMAL + 1, floatToByte(nrm[pi + 1]));
				dest.put(base + OFFSET_NORMAL + 2, floatToByte(nrm[pi + 2]));
				// last byte is w=0 padding (not written here)
				dest.position(base + BYTES_PER_VERTEX);
				written++;
			}
		}
		return written;
	}

	/** 頂点数 × BYTES_PER_VERTEX のサイズで ByteBuffer を確保。little-endian。 */
	public static ByteBuffer allocate(int vertexCount) {
		// vertexCount × 36 must stay within int range. A negative size makes allocate throw
		// IllegalArgumentException. The byte order is set here because pack writes multi-byte
		// fields through this buffer's order.
		ByteBuffer buf = ByteBuffer.allocate(vertexCount * BYTES_PER_VERTEX);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		return buf;
	}

	private static int clampByte(float f) {
		// This truncates instead of rounding, so 0.5 becomes 127 and 1.0 becomes 255. NaN casts to
		// 0.
		int i = (int) (f * 255f);
		if (i < 0) return 0;
		if (i > 255) return 255;
		return i;
	}

	private static byte floatToByte(float f) {
		float clamped = Math.max(-1f, Math.min(1f, f));
		// The value is clamped to [-1, 1], then truncated toward zero. For example, -1 becomes
		// -127 (0x81), 1 becomes 127, and 0.5 becomes 63.
		return (byte) (((int) (clamped * 127f)) & 0xFF);
	}
}
