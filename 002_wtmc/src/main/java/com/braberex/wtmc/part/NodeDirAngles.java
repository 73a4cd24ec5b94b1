package com.braberex.wtmc.part;

/**
 * node の {@code dir} (yaw, pitch) (度) と方向ベクトル間の変換ユーティリティ。
 *
 * <p>dir は方向を 2 軸角度で与える (yaw → pitch の Y-then-X オイラー順)。
 *
 * <p>外部 API に依存しない純粋な math ヘルパ。
 */
public final class NodeDirAngles {

	private NodeDirAngles() {}

	/**
	 * dir 角度 (yaw, pitch) [deg] → 単位ベクトル (forward)。
	 *
	 * <p>0° で +Z。yaw 正で +X 寄り、pitch 正で +Y 寄りに tilt する。
	 */
	public static double[] toDir(double yawDeg, double pitchDeg) {
		double yaw = Math.toRadians(yawDeg);
		double pitch = Math.toRadians(pitchDeg);
		double afterPitchX = 0;
		double afterPitchY = Math.sin(pitch);
		double afterPitchZ = Math.cos(pitch);
		// yaw 90, pitch 0 gives (1, 0, 0). pitch 90 gives (0, 1, 0). The result always has length
		// 1.
		double x = Math.cos(yaw) * afterPitchX + Math.sin(yaw) * afterPitchZ;
		double y = afterPitchY;
		double z = -Math.sin(yaw) * afterPitchX + Math.cos(yaw) * afterPitchZ;
		return new double[]{x, y, z};
	}

	/**
	 * 方向ベクトル → dir 角度 [deg]。{@code toDir} の逆関数。
	 *
	 * @return {yaw, pitch} 配列。垂直方向 (±Y) で yaw が未定義の場合は {0, pitch}、長さ 0 なら {0, 0}。
	 */
	public static double[] toYawPitch(double[] dir) {
		return toYawPitch(dir[0], dir[1], dir[2]);
	}

	public static double[] toYawPitch(double dirX, double dirY, double dirZ) {
		double len = Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
		if (len < 1e-12) return new double[]{0.0, 0.0};
		double x = dirX / len;
		double y = dirY / len;
		double z = dirZ / len;
		// The clamp keeps asin from returning NaN when rounding pushes y slightly past ±1.
		double pitch = Math.toDegrees(Math.asin(clamp(y, -1.0, 1.0)));
		double yaw;
		if (Math.abs(x) < 1e-9 && Math.abs(z) < 1e-9) {
			// 垂直方向、yaw は未定義。0 にする
			yaw = 0.0;
		} else {
			// atan2(x, z) measures from +Z toward +X. The result lies in (−180, 180], which
			// matches the yaw sign used in toDir.
			yaw = Math.toDegrees(Math.atan2(x, z));
		}
		return new double[]{yaw, pitch};
	}

	private static double clamp(double v, double min, double max) {
		return Math.max(min, Math.min(max, v));
	}
}
