/*
 * Holds the fixed list of node type strings and tests membership through a set copy of it; null
 * and unlisted strings both give false.
 */
package com.braberex.wtmc.part;

import java.util.List;
import java.util.Set;

/**
 * マウントポイント（node）の種別。
 */
public final class NodeTypes {

	private NodeTypes() {}

	/** 既知の種別文字列。 */
	public static final List<String> KNOWN_TYPES = List.of(
		"turret_ring",
		"gun_mount",
		"tracks",
		"wheel_mount",
		"attach_s",
		"attach_m",
		"attach_l",
		"wing_root",
		"pylon"
	);

	private static final Set<String> KNOWN_TYPES_SET = Set.copyOf(NodeTypes.KNOWN_TYPES);

	public static boolean isKnown(String type) {
		return type != null && KNOWN_TYPES_SET.contains(type);
	}

}
