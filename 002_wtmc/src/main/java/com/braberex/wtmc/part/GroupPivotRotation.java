package com.braberex.wtmc.part;

import org.joml.Matrix4f;

/**
 * Group 単位 pivot 回転用の matrix 合成ヘルパ。
 *
 * <p>JOML {@link Matrix4f} を直接合成して pivot 中心まわりの rotation を表現する。
 * 依存は JOML のみ。
 */
public final class GroupPivotRotation {

	private GroupPivotRotation() {}

	/**
	 * pivot (cx, cy, cz) まわりに yaw (Y 軸) → pitch (X 軸) で回転し、
	 * pivot が point (cx, cy, cz) に留まる matrix を返す。
	 *
	 * <p>合成順 (translate → rotateY → rotateX → translate(-pivot)): 回転対象の点 p は
	 * {@code M · p = T_pivot · Ry · Rx · T_{-pivot} · p}
	 *
	 * <p>invariant: {@code M · [cx, cy, cz, 1]^T = [cx, cy, cz, 1]^T}
	 *
	 * @param cx pivot x
	 * @param cy pivot y
	 * @param cz pivot z
	 * @param yawRad Y 軸回転角 (rad)。0 ならこの回転を省略
	 * @param pitchRad X 軸回転角 (rad)。0 ならこの回転を省略
	 * @return 合成した matrix
	 */
	public static Matrix4f aroundCenter(float cx, float cy, float cz, float yawRad, float pitchRad) {
		Matrix4f m = new Matrix4f();
		// JOML post-multiplies, so a point is transformed in reverse call order. It is first moved
		// so the pivot sits at the origin, then rotated about X, then about Y, then moved back.
		m.translate(cx, cy, cz);
		// Skipping a zero angle gives the same matrix as rotating by 0.
		if (yawRad != 0f) m.rotateY(yawRad);
		if (pitchRad != 0f) m.rotateX(pitchRad);
		m.translate(-cx, -cy, -cz);
		return m;
	}

	/**
	 * pivot まわりの Z 軸回転 (roll 用)。
	 */
	public static Matrix4f aroundCenterZ(float cx, float cy, float cz, float rollRad) {
		Matrix4f m = new Matrix4f();
		m.translate(cx, cy, cz);
		if (rollRad != 0f) m.rotateZ(rollRad);
		m.translate(-cx, -cy, -cz);
		return m;
	}

	/**
	 * pivot まわりの Y 軸回転 (spin 用)。
	 */
	public static Matrix4f aroundCenterY(float cx, float cy, float cz, float spinRad) {
		Matrix4f m = new Matrix4f();
		m.translate(cx, cy, cz);
		if (spinRad != 0f) m.rotateY(spinRad);
		m.translate(-cx, -cy, -cz);
		return m;
	}
}
