package com.braberex.wtmc.part;

/**
 * 足回りの「回転すべき輪系グループ」 / 「スクロールする履帯グループ」 / 左右判定を、
 * グループ名の命名規約 (startsWith / regex) と、任意の role → prefix alias で判定する。
 */
public final class MobilitySpinGroups {

	private MobilitySpinGroups() {}

	/** 輪系ロール名 (alias の key)。 */
	private static final java.util.Set<String> AXLE_ALIAS_ROLES = java.util.Set.of(
		"sprocket_l", "sprocket_r",
		"idler_l", "idler_r",
		"roller_l", "roller_r",
		"return_l", "return_r",
		"wheel"
	);
	/** 左側ロール名 (alias の key)。 */
	private static final java.util.Set<String> LEFT_ALIAS_ROLES = java.util.Set.of(
		"track_left", "sprocket_l", "idler_l", "roller_l", "return_l"
	);
	/** 右側ロール名 (alias の key)。 */
	private static final java.util.Set<String> RIGHT_ALIAS_ROLES = java.util.Set.of(
		"track_right", "sprocket_r", "idler_r", "roller_r", "return_r"
	);
	/** 履帯ロール名 (alias の key)。 */
	private static final java.util.Set<String> TRACK_ALIAS_ROLES = java.util.Set.of(
		"track_left", "track_right"
	);

	/**
	 * roles のいずれかに対応する alias prefix のどれかでグループ名が始まるか判定する。
	 * name が null、aliases が null / 空なら false。
	 */
	private static boolean matchesAlias(String name, java.util.Map<String, java.util.List<String>> aliases, java.util.Set<String> roles) {
		if (name == null) return false;
		if (aliases == null || aliases.isEmpty()) return false;
		for (String role : roles) {
			java.util.List<String> prefixes = aliases.get(role);
			if (prefixes == null) continue;
			for (String prefix : prefixes) {
				// An empty prefix is skipped because startsWith("") is true for every name.
				if (prefix != null && !prefix.isEmpty() && name.startsWith(prefix)) return true;
			}
		}
		return false;
	}

	/** 回転のみで動くグループ: 輪系 + prop / rotor 群。 */
	public static boolean isRotationOnlyGroup(String name) {
		// This overload ignores aliases, so groups renamed through aliases are not counted as
		// rotating here.
		return isAxleSpinGroup(name) || isPropRotorSpinGroup(name);
	}

	/**
	 * alias 版。輪系は命名規約または alias で判定、prop / rotor は命名規約のみ。
	 */
	public static boolean isRotationOnlyGroup(String name, java.util.Map<String, java.util.List<String>> aliases) {
		// prop_ and rotor_ are matched by prefix only. Aliases never make a group count as prop or
		// rotor.
		return isAxleSpinGroup(name, aliases) || isPropRotorSpinGroup(name);
	}

	/**
	 * 輪系 (sprocket / idler / roller / return / wheel) name 判定。
	 * 命名規約:
	 *   sprocket_l* / sprocket_r*
	 *   idler_l* / idler_r*
	 *   roller_l&lt;数字&gt;* / roller_r&lt;数字&gt;*
	 *   return_l&lt;数字&gt;* / return_r&lt;数字&gt;*
	 *   wheel_&lt;数字&gt;*
	 */
	public static boolean isAxleSpinGroup(String name) {
		if (name == null) return false;
		return name.startsWith("sprocket_l")
			|| name.startsWith("sprocket_r")
			|| name.startsWith("idler_l")
			|| name.startsWith("idler_r")
			|| name.matches("roller_[lr]\\d+.*")
			|| name.matches("return_[lr]\\d+.*")
			|| name.matches("wheel_\\d+.*");
	}

	/** alias 版。 */
	public static boolean isAxleSpinGroup(String name, java.util.Map<String, java.util.List<String>> aliases) {
		return isAxleSpinGroup(name) || matchesAlias(name, aliases, AXLE_ALIAS_ROLES);
	}

	/** prop / rotor 系 spin group 判定。 */
	public static boolean isPropRotorSpinGroup(String name) {
		return name != null && (name.startsWith("prop_") || name.startsWith("rotor_"));
	}

	/**
	 * 左側グループ名判定。左側の輪系 (wheel_* を除く) + belt_l*。
	 */
	public static boolean isLeftSideGroup(String name) {
		if (name == null) return false;
		return name.startsWith("sprocket_l")
			|| name.startsWith("idler_l")
			|| name.matches("(roller|return)_l\\d+.*")
			|| name.startsWith("belt_l");
	}

	/**
	 * alias 版。
	 */
	public static boolean isLeftSideGroup(String name, java.util.Map<String, java.util.List<String>> aliases) {
		return isLeftSideGroup(name) || matchesAlias(name, aliases, LEFT_ALIAS_ROLES);
	}

	/** 右側グループ名判定。 */
	public static boolean isRightSideGroup(String name) {
		if (name == null) return false;
		return name.startsWith("sprocket_r")
			|| name.startsWith("idler_r")
			|| name.matches("(roller|return)_r\\d+.*")
			|| name.startsWith("belt_r");
	}

	/** alias 版。 */
	public static boolean isRightSideGroup(String name, java.util.Map<String, java.util.List<String>> aliases) {
		return isRightSideGroup(name) || matchesAlias(name, aliases, RIGHT_ALIAS_ROLES);
	}

	/**
	 * 履帯スクロールグループ判定。{@code track_left} / {@code track_right} / {@code belt_l} / {@code belt_r} で始まる名前。
	 */
	public static boolean isTrackScrollGroup(String name) {
		if (name == null) return false;
		// These are prefix matches, so "track_left2" and "belt_lower" also count as track-scroll
		// groups.
		return name.startsWith("track_left")
			|| name.startsWith("track_right")
			|| name.startsWith("belt_l")
			|| name.startsWith("belt_r");
	}

	/** alias 版。 */
	public static boolean isTrackScrollGroup(String name, java.util.Map<String, java.util.List<String>> aliases) {
		return isTrackScrollGroup(name) || matchesAlias(name, aliases, TRACK_ALIAS_ROLES);
	}

	private static final java.util.Set<String> WHEEL_NO_SIDE_ALIAS_ROLE = java.util.Set.of("wheel");

	/**
	 * 左右の区別を持たない輪グループ判定。
	 * 命名規約 `wheel_<数字>*`、または "wheel" ロールの alias で判定する。
	 */
	public static boolean isNoSideWheelGroup(String name, java.util.Map<String, java.util.List<String>> aliases) {
		// A null name skips the regex and then gets false from matchesAlias.
		if (name != null && name.matches("wheel_\\d+.*")) return true;
		return matchesAlias(name, aliases, WHEEL_NO_SIDE_ALIAS_ROLE);
	}
}
