package com.braberex.wtmc.client.input;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.client.edit.EditClientState;
import com.braberex.wtmc.client.gui.NodeEditScreen;
import com.braberex.wtmc.client.gui.PartCatalogScreen;
import com.braberex.wtmc.client.render.EditNodeOverlay;
import com.braberex.wtmc.combat.RayObb;
import com.braberex.wtmc.networking.EditAttachPayload;
import com.braberex.wtmc.networking.EditDetachPayload;
import com.braberex.wtmc.networking.EditUndoPayload;
import com.braberex.wtmc.networking.NodeAdjustModeTogglePayload;
import com.braberex.wtmc.networking.NodeAdjustPayload;
import com.braberex.wtmc.networking.NodeAdjustSelectPayload;
import com.braberex.wtmc.networking.NodeRemovePayload;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;
import com.braberex.wtmc.vehicle.NodeAiming;
import com.braberex.wtmc.vehicle.VehicleEntity;
import com.braberex.wtmc.vehicle.VehicleHitboxes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3966;
import net.minecraft.class_5575;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Edit-mode click dispatch: right-click an aimed free node to attach, shift+left-click a part to detach.
 *
 * <p>All math runs in vehicle-local space; the vehicle's yaw is used to rotate the world-space
 * view ray into that space.
 */
@Environment(EnvType.CLIENT)
public final class EditInputHandler {

	private EditInputHandler() {
	}

	public static void register() {
		UseEntityCallback.EVENT.register(EditInputHandler::onUse);
		AttackEntityCallback.EVENT.register(EditInputHandler::onAttack);
		ClientTickEvents.END_CLIENT_TICK.register(EditInputHandler::onTick);
	}

	private static class_1269 onUse(class_1657 player, class_1937 world, class_1268 hand,
										   class_1297 entity, class_3966 hitResult) {
		// Only non-vehicles and vehicles not in edit mode get field_5811. Every other path in this
		// handler returns field_21466, including no-ops.
		if (!(entity instanceof VehicleEntity vehicle) || !vehicle.isEditing()) {
			return class_1269.field_5811;
		}
		// Each use event fires once per hand: main hand runs the full handler, off-hand is ignored (prevents offhand double-fire).
		if (hand != class_1268.field_5808) {
			// Off-hand calls return the same result as a handled click, so nothing else acts on
			// the second event.
			return class_1269.field_21466;
		}
		// Ctrl + right-click on a wheel -> toggle wheel selection for belts.
		if (isCtrlHeld()) {
			// Ctrl is checked before node-adjust mode, so Ctrl+right-click in that mode reaches
			// the warning in toggleBeltSelectionForAimedWheel.
			return toggleBeltSelectionForAimedWheel(player, vehicle);
		}
		// Node-adjust mode: right-click selects or deselects a part (no attach).
		if (EditClientState.isNodeAdjustModeEnabled()) {
			return selectPartForNodeAdjust(player, vehicle);
		}
		EditNodeOverlay.FreeNodeInstance aimed = aimedInstanceOn(vehicle);
		if (aimed == null) {
			return class_1269.field_21466;
		}
		ClientPlayNetworking.send(new EditAttachPayload(aimed.node.parentNodeKey, aimed.node.nodeId));
		return class_1269.field_21466;
	}

	/**
	 * Right-click part selection for node adjustment.
	 * Raycast against all part OBBs. Right-click an already-selected part again to deselect. The root is selected without a movable target.
	 */
	private static class_1269 selectPartForNodeAdjust(class_1657 player, VehicleEntity vehicle) {
		Blueprint bp = vehicle.getBlueprint();
		if (bp == null) {
			return class_1269.field_21466;
		}
		// Shift + right-click on an aimed node opens NodeEditScreen (only without a selection and outside remove mode).
		if (!EditClientState.isNodeRemoveModeEnabled() && !EditClientState.hasAdjustSelection() && isShiftHeld(class_310.method_1551())) {
			EditNodeOverlay.AnyNodeInstance aimedNode = aimedAnyNodeInstanceOn(vehicle);
			if (aimedNode != null) {
				openNodeEditScreen(player, vehicle, aimedNode);
				return class_1269.field_21466;
			}
		}
		String hitNodeKey = raycastPartObb(vehicle, player);
		if (hitNodeKey == null) {
			return class_1269.field_21466;
		}
		// 既に選択済みの同じ part を右クリック -> deselect (debounce 中は無視 = ホールド時の再発火抑止)
		if (hitNodeKey.equals(EditClientState.adjustSelectedNodeKey())
				&& vehicle.method_5628() == EditClientState.adjustSelectedEntityId()
				&& EditClientState.adjustSelectionDebounceElapsed()) {
			EditClientState.clearAdjustSelection();
			ClientPlayNetworking.send(NodeAdjustSelectPayload.cleared());
			player.method_7353(class_2561.method_43470("[wtmc] 選択解除。"), true);
			return class_1269.field_21466;
		}
		// A repeat hit on the selected part before the debounce has elapsed falls through to here.
		// It re-selects the same part and sends the select payload again.
		Blueprint.PartEntry entry = bp.parts().get(hitNodeKey);
		if (entry == null) {
			return class_1269.field_21466;
		}
		PartRegistry registry = WTMCMod.partRegistry();
		PartDef def = registry.resolve(entry.part());
		String partName = def != null && def.name() != null ? def.name() : entry.part();
		if (!hitNodeKey.equals(bp.root()) && entry.at() != null) {
			// Attached non-root part: selected together with the parent node it hangs from.
			EditClientState.setAdjustSelection(vehicle.method_5628(), hitNodeKey, entry.parentNodeKey(), entry.parentNodeId(), partName);
			// Only non-root parts with a resolved "at" get their parent node as a movable target.
			ClientPlayNetworking.send(new NodeAdjustSelectPayload(hitNodeKey));
			return class_1269.field_21466;
		}
		// The root, or a part without "at", is selected with a null parent. The movement tick then
		// refuses to move it and shows the root message.
		EditClientState.setAdjustSelection(vehicle.method_5628(), hitNodeKey, null, null, partName);
		ClientPlayNetworking.send(new NodeAdjustSelectPayload(hitNodeKey));
		player.method_7353(class_2561.method_43470("[wtmc] 選択中: " + partName + " (移動は不可 — /wtmc edit addnode <type> でノード追加可、例: addnode wheel_mount)"), false);
		return class_1269.field_21466;
	}

	/** Returns the aimed node instance on this vehicle from the last known node list, or null if not aiming one. */
	private static EditNodeOverlay.AnyNodeInstance aimedAnyNodeInstanceOn(VehicleEntity vehicle) {
		String aimedKey = EditClientState.aimedAnyNodeKey();
		if (aimedKey == null) {
			return null;
		}
		// The node list can hold nodes of several vehicles, so the entity id has to match as well
		// as the key.
		for (EditNodeOverlay.AnyNodeInstance instance : EditClientState.lastAllNodes()) {
			if (instance.entityId == vehicle.method_5628() && aimedKey.equals(instance.key())) {
				return instance;
			}
		}
		return null;
	}

	/** Shift + right-click -> open NodeEditScreen with the aimed node's existing params. */
	private static void openNodeEditScreen(class_1657 player, VehicleEntity vehicle, EditNodeOverlay.AnyNodeInstance aimedNode) {
		Blueprint bp = vehicle.getBlueprint();
		if (bp == null) {
			return;
		}
		Blueprint.PartEntry entry = bp.parts().get(aimedNode.parentNodeKey);
		if (entry == null) {
			return;
		}
		PartRegistry registry = WTMCMod.partRegistry();
		PartDef def = registry.resolve(entry.part());
		if (def == null) {
			return;
		}
		PartDef.Node node = null;
		for (PartDef.Node n : def.nodes()) {
			if (aimedNode.nodeId.equals(n.id())) {
				node = n;
				break;
			}
		}
		if (node == null) {
			return;
		}
		String partName = def.name() != null ? def.name() : entry.part();
		class_310 client = class_310.method_1551();
		PartDef.Node nodeFinal = node;
		client.method_63588(() -> client.method_1507(new NodeEditScreen(aimedNode.parentNodeKey, partName, nodeFinal)));
	}

	/** Returns true if Ctrl (left or right) is held. Ctrl + right-click on a wheel toggles its belt selection. */
	private static boolean isCtrlHeld() {
		long handle = class_310.method_1551().method_22683().method_4490();
		return GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS
				|| GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_RIGHT_CONTROL) == GLFW.GLFW_PRESS;
	}

	/** Ctrl+right-click a wheel to toggle its belt selection. */
	private static class_1269 toggleBeltSelectionForAimedWheel(class_1657 player, VehicleEntity vehicle) {
		Blueprint bp = vehicle.getBlueprint();
		if (bp == null) {
			return class_1269.field_21466;
		}
		if (EditClientState.isNodeAdjustModeEnabled()) {
			// Belt selection is a separate UX; do not interfere with N-mode part selection.
			player.method_7353(class_2561.method_43470("[wtmc] ベルト選択は N (ノード調整モード) を解除してから行ってください。"), true);
			return class_1269.field_21466;
		}

		PartRegistry registry = WTMCMod.partRegistry();
		// First try an exact ray hit on a wheel OBB (live turret yaw / gun pitch so the OBB matches what you see).
		String hitNodeKey = raycastWheelObb(vehicle, player, bp, registry);
		if (hitNodeKey == null) {
			// Fallback: nearest wheel center along the ray within radius.
			hitNodeKey = nearestWheelWithinFallback(vehicle, player, bp, registry);
		}
		if (hitNodeKey == null) {
			return class_1269.field_21466;
		}

		Blueprint.PartEntry entry = bp.parts().get(hitNodeKey);
		if (entry == null) {
			return class_1269.field_21466;
		}
		// A deselect returns without a message; only a new selection reports the count.
		boolean nowSelected = EditClientState.toggleBeltSelection(vehicle.method_5628(), hitNodeKey);
		if (!nowSelected) {
			return class_1269.field_21466;
		}
		// The count is taken after the toggle, so it includes the wheel just added.
		int count = EditClientState.beltSelectedNodeKeys().size();
		player.method_7353(class_2561.method_43470(
				"[wtmc] ベルト用に " + count + " 輪選択中 -- /wtmcc makebelt"), true);
		return class_1269.field_21466;
	}

	/** Ray vs every wheel part OBB; nearest hit wins. Null if no wheel OBB is under the ray. */
	private static String raycastWheelObb(VehicleEntity vehicle, class_1657 player, Blueprint bp, PartRegistry registry) {
		class_243 eye = player.method_33571();
		class_243 look = player.method_5720();
		class_243 toWorldPoint = eye.method_1019(look.method_1021(DETACH_REACH));

		org.joml.Quaternionf invRot = new org.joml.Quaternionf().rotateY((float) Math.toRadians(vehicle.method_36454()));
		Vector3f origin = new Vector3f((float) vehicle.method_23317(), (float) vehicle.method_23318(), (float) vehicle.method_23321());
		Vector3f fromLocal = invRot.transform(new Vector3f((float) eye.field_1352, (float) eye.field_1351, (float) eye.field_1350).sub(origin));
		Vector3f toLocal = invRot.transform(new Vector3f((float) toWorldPoint.field_1352, (float) toWorldPoint.field_1351, (float) toWorldPoint.field_1350).sub(origin));

		// This uses the live turret yaw and gun pitch, as the part pick does, so that wheels on
		// turned parts line up with what is drawn.
		java.util.List<VehicleHitboxes.PartObb> obbs = VehicleHitboxes.build(bp, registry, vehicle.getTurretYaw(), vehicle.getGunPitch());
		String bestKey = null;
		double bestDist = Double.MAX_VALUE;
		for (VehicleHitboxes.PartObb obb : obbs) {
			if (!isWheelNode(bp, registry, obb.nodeKey())) {
				continue;
			}
			var hit = RayObb.raycast(obb, fromLocal, toLocal);
			// The nearest wheel hit wins. There is no volume rule here, unlike raycastPartObb.
			if (hit != null && hit.distance() < bestDist) {
				bestDist = hit.distance();
				bestKey = obb.nodeKey();
			}
		}
		return bestKey;
	}

	/**
	 * Fallback wheel selection: the wheel center nearest along the view ray, within
	 * BELT_SELECT_FALLBACK_MAX_DIST_M of the ray and DETACH_REACH_F along it. Null if no wheel qualifies.
	 */
	private static String nearestWheelWithinFallback(VehicleEntity vehicle, class_1657 player, Blueprint bp, PartRegistry registry) {
		class_243 look = player.method_5720();
		class_243 eye = player.method_33571();
		org.joml.Quaternionf invRot = new org.joml.Quaternionf().rotateY((float) Math.toRadians(vehicle.method_36454()));
		Vector3f origin = new Vector3f((float) vehicle.method_23317(), (float) vehicle.method_23318(), (float) vehicle.method_23321());
		Vector3f fromLocal = invRot.transform(new Vector3f((float) eye.field_1352, (float) eye.field_1351, (float) eye.field_1350).sub(origin));
		class_243 lookToWorldPoint = eye.method_1019(look);
		// Rotating the point one block ahead of the eye and subtracting fromLocal gives the
		// rotated look direction. Its length stays 1 because a rotation keeps lengths.
		Vector3f dirLocal = invRot.transform(new Vector3f((float) lookToWorldPoint.field_1352, (float) lookToWorldPoint.field_1351, (float) lookToWorldPoint.field_1350).sub(origin)).sub(fromLocal);

		java.util.List<VehicleHitboxes.PartObb> obbs = VehicleHitboxes.build(bp, registry, vehicle.getTurretYaw(), vehicle.getGunPitch());
		java.util.List<NodeAiming.NodeCandidate> candidates = new java.util.ArrayList<>();
		for (VehicleHitboxes.PartObb obb : obbs) {
			if (!isWheelNode(bp, registry, obb.nodeKey())) {
				continue;
			}
			candidates.add(new NodeAiming.NodeCandidate(obb.nodeKey(), obb.center()));
		}
		NodeAiming.NodeCandidate nearest = NodeAiming.nearest(
				candidates, fromLocal, dirLocal,
				BELT_SELECT_FALLBACK_MAX_DIST_M, DETACH_REACH_F);
		return nearest == null ? null : nearest.nodeKey();
	}

	private static boolean isWheelNode(Blueprint bp, PartRegistry registry, String nodeKey) {
		Blueprint.PartEntry entry = bp.parts().get(nodeKey);
		if (entry == null) {
			return false;
		}
		PartDef def = registry.resolve(entry.part());
		return def != null && "wheel".equals(def.category());
	}


	private static class_1269 onAttack(class_1657 player, class_1937 world, class_1268 hand,
											  class_1297 entity, class_3966 hitResult) {
		if (!(entity instanceof VehicleEntity vehicle) || !vehicle.isEditing()) {
			return class_1269.field_5811;
		}
		// Node remove mode: left-click to remove the added node under the crosshair.
		if (EditClientState.isNodeAdjustModeEnabled() && EditClientState.isNodeRemoveModeEnabled()) {
			return removeAimedNode(vehicle);
		}
		// Left-clicks on an editing vehicle are always answered here, so the vehicle cannot be hit
		// while it is being edited.
		if (!player.method_5715()) {
			// Plain left-click in edit mode: do not attack the vehicle. Node removal is mode + left-click above.
			return class_1269.field_21466;
		}
		// Guard against shift + held left-click spamming detach.
		long now = System.nanoTime();
		// The timestamp is refreshed even when the click is suppressed, so holding the button
		// keeps extending the quiet window. Example: clicks at 0 s, 0.3 s and 0.6 s. Only the
		// first fires, because each later click comes within 0.5 s of the one before it.
		boolean heldRepeat = now - lastDetachNanos < DETACH_REPEAT_DEBOUNCE_NS;
		// Store the time before checking heldRepeat; moving this below the early return would let
		// a held button fire again every 0.5 s.
		lastDetachNanos = now;
		if (heldRepeat) {
			return class_1269.field_21466;
		}
		String hitNodeKey = raycastPartObb(vehicle, player);
		String root = vehicle.getBlueprint() != null ? vehicle.getBlueprint().root() : null;
		// The line-based fallback also runs when the ray hits the root, because a large root box
		// often screens the attached parts in front of it.
		if (hitNodeKey == null || hitNodeKey.equals(root)) {
			// "Hit" alone is not good enough: wheel hulls, wide plates etc. often screen the real target.
			// Use the ray line inflated by a perpendicular tolerance and pick the nearest part along the ray.
			String fallback = nearestDetachablePartByRay(vehicle, player);
			if (fallback != null) {
				hitNodeKey = fallback;
			}
		}
		if (hitNodeKey == null) {
			return class_1269.field_21466;
		}
		// The root check must come after the fallback, which may have replaced a root hit with an
		// attached part.
		if (hitNodeKey.equals(root)) {
			player.method_7353(class_2561.method_43470("[wtmc] The root part cannot be detached."), true);
			return class_1269.field_21466;
		}
		ClientPlayNetworking.send(new EditDetachPayload(hitNodeKey));
		return class_1269.field_21466;
	}

	/**
	 * Line-oriented detach pick for shift+left. Treats view forward as a line and returns the part whose
	 * center is nearest to that line, bounded by DETACH_PERP_TOLERANCE_M and DETACH_REACH. Root is excluded.
	 * Parts without a resolved "at" cannot be detached by the server and are skipped.
	 */
	private static String nearestDetachablePartByRay(VehicleEntity vehicle, class_1657 player) {
		PartRegistry registry = WTMCMod.partRegistry();
		Blueprint bp = vehicle.getBlueprint();
		if (bp == null) {
			return null;
		}
		class_243 eye = player.method_33571();
		class_243 look = player.method_5720();
		org.joml.Quaternionf invRot = new org.joml.Quaternionf().rotateY((float) Math.toRadians(vehicle.method_36454()));
		Vector3f origin = new Vector3f((float) vehicle.method_23317(), (float) vehicle.method_23318(), (float) vehicle.method_23321());
		Vector3f fromLocal = invRot.transform(new Vector3f((float) eye.field_1352, (float) eye.field_1351, (float) eye.field_1350).sub(origin));
		// A direction is only rotated; subtracting the origin here would distort it.
		Vector3f dirLocal = invRot.transform(new Vector3f((float) look.field_1352, (float) look.field_1351, (float) look.field_1350));
		String root = bp.root();

		java.util.List<NodeAiming.NodeCandidate> candidates = new java.util.ArrayList<>();
		for (VehicleHitboxes.PartObb obb : VehicleHitboxes.build(bp, registry, vehicle.getTurretYaw(), vehicle.getGunPitch())) {
			String key = obb.nodeKey();
			// Root parts and parts without "at" are filtered out here, so the fallback can never
			// return a part the server would refuse to detach.
			if (key == null || key.equals(root)) {
				continue;
			}
			Blueprint.PartEntry entry = bp.parts().get(key);
			if (entry == null || entry.at() == null) {
				continue; // not detachable by the server
			}
			// A copy of the center is passed so the candidate does not share the OBB's vector.
			candidates.add(new NodeAiming.NodeCandidate(key, new Vector3f(obb.center())));
		}
		NodeAiming.NodeCandidate best = NodeAiming.nearest(candidates, fromLocal, dirLocal, DETACH_PERP_TOLERANCE_M, DETACH_REACH_F);
		return best != null ? best.nodeKey() : null;
	}

	/** Reach of the edit pick rays. */
	private static final double DETACH_REACH = 6.0;
	/**
	 * This float copy exists for NodeAiming.nearest, which takes float distances.
	 */
	private static final float DETACH_REACH_F = (float) DETACH_REACH;
	/** Right-click belt selection fallback: max perpendicular distance from ray to wheel center. */
	private static final float BELT_SELECT_FALLBACK_MAX_DIST_M = 0.60F;
	/** Extra depth allowance for parts hidden behind larger nearer boxes (e.g. wheel hull vs arms). */
	private static final double ENCLOSED_PART_SLACK_M = 0.5;
	/** Time (ns) of the last shift+left-click detach attempt; suppresses held-left-click repeats from firing detach. */
	private static long lastDetachNanos;
	private static final long DETACH_REPEAT_DEBOUNCE_NS = 500_000_000L; // 0.5s
	/** Perpendicular distance tolerance from view line for shift+left detach (bigger than the belt wheel fallback tolerance). */
	private static final float DETACH_PERP_TOLERANCE_M = 1.2F;

	/** Node-edit hotkeys + action-bar display timer. */
	private static void onTick(class_310 client) {
		if (client.field_1724 == null) {
			return;
		}
		// Each while loop drains every queued press. The continue still consumes the press, so
		// presses made away from a vehicle do not pile up and fire later.
		while (EditKeyBindings.UNDO.method_1436()) {
			if (!hasNearbyEditingVehicle(client)) {
				continue;
			}
			ClientPlayNetworking.send(new EditUndoPayload());
		}
		while (EditKeyBindings.CATALOG.method_1436()) {
			if (!hasNearbyEditingVehicle(client)) {
				continue;
			}
			// The catalog opens only when no other screen is showing; the press is consumed either
			// way.
			if (client.field_1755 == null) {
				client.method_1507(new PartCatalogScreen());
			}
		}
		while (EditKeyBindings.XRAY.method_1436()) {
			if (!hasNearbyEditingVehicle(client)) {
				continue;
			}
			EditClientState.toggleXray();
		}
		while (EditKeyBindings.NODE_ADJUST_TOGGLE.method_1436()) {
			// Keep vehicle editing guard behavior consistent with other hotkeys.
			if (!hasNearbyEditingVehicle(client)) {
				continue;
			}
			ClientPlayNetworking.send(new NodeAdjustModeTogglePayload());
		}
		if (EditClientState.isNodeAdjustModeEnabled()) {
			tickNodeAdjustMovement(client);
			tickNodeAdjustActionBar(client);
		} else {
			// Resetting to 0 makes the hint appear on the first tick after the mode is enabled.
			actionBarCooldown = 0;
		}
	}

	/** Movement keys (I/K, J/L, U/O) in node-adjust mode -> send NodeAdjustPayload. Shift held = 0.25m steps. */
	private static final double NODE_ADJUST_STEP_M = 0.05;       // per key press
	/**
	 * Holding Shift selects this step, the larger of the two. Example: two presses of the +Z key
	 * and one of the -Z key without Shift give dz = 0.05.
	 */
	private static final double NODE_ADJUST_STEP_COARSE_M = 0.25;
	private static void tickNodeAdjustMovement(class_310 client) {
		if (!EditClientState.hasAdjustSelection()) {
			// With no selection, presses are still consumed. Otherwise they would move the next
			// part selected.
			drainNodeMoveKeys();
			return;
		}
		// Shift is read once per tick, so all presses queued in this tick use the same step.
		double step = isShiftHeld(client) ? NODE_ADJUST_STEP_COARSE_M : NODE_ADJUST_STEP_M;
		double dx = 0;
		double dy = 0;
		double dz = 0;
		while (EditKeyBindings.NODE_MOVE_Z_PLUS.method_1436()) dz += step;
		while (EditKeyBindings.NODE_MOVE_Z_MINUS.method_1436()) dz -= step;
		while (EditKeyBindings.NODE_MOVE_X_MINUS.method_1436()) dx -= step;
		while (EditKeyBindings.NODE_MOVE_X_PLUS.method_1436()) dx += step;
		while (EditKeyBindings.NODE_MOVE_Y_PLUS.method_1436()) dy += step;
		while (EditKeyBindings.NODE_MOVE_Y_MINUS.method_1436()) dy -= step;
		// Opposite presses that cancel out send nothing.
		if (dx == 0 && dy == 0 && dz == 0) {
			return;
		}
		// The keys have already been drained above, so a refused move does not replay on the next
		// tick.
		if (EditClientState.adjustTargetNodeKey() == null) {
			if (client.field_1724 != null) {
				client.field_1724.method_7353(class_2561.method_43470("[wtmc] ルートパーツは移動できません (addnode でのノード追加は可能)。"), true);
			}
			return;
		}
		ClientPlayNetworking.send(new NodeAdjustPayload(EditClientState.adjustTargetNodeKey(),
				EditClientState.adjustTargetNodeId(), dx, dy, dz));
	}

	/** Action-bar hint, refreshed every ACTION_BAR_REFRESH_TICKS ticks. */
	private static final int ACTION_BAR_REFRESH_TICKS = 20;
	private static int actionBarCooldown;
	private static void tickNodeAdjustActionBar(class_310 client) {
		if (client.field_1724 == null) {
			return;
		}
		if (actionBarCooldown > 0) {
			actionBarCooldown--;
			return;
		}
		// The cooldown counts down 20 ticks before the next refresh, so the hint is resent every
		// 21 ticks.
		actionBarCooldown = ACTION_BAR_REFRESH_TICKS;
		if (!EditClientState.hasAdjustSelection()) {
			client.field_1724.method_7353(class_2561.method_43470("パーツを右クリックで選択 / ノードを Shift+右クリックで編集"), true);
		} else if (EditClientState.adjustTargetIsAddedNode()) {
			client.field_1724.method_7353(class_2561.method_43470("選択中: " + EditClientState.adjustSelectedPartName() + " -- 新規ノード調整中 (I/K:前後 J/L:左右 U/O:上下, Shift=0.25m, removenode で取消可)"), true);
		} else {
			client.field_1724.method_7353(class_2561.method_43470("選択中: " + EditClientState.adjustSelectedPartName() + " (I/K:前後 J/L:左右 U/O:上下, Shift=0.25m / addnode <type> でノード追加)"), true);
		}
	}

	/** No-selection tick: still drain click counts so stale presses do not fire on the next selection. */
	private static void drainNodeMoveKeys() {
		while (EditKeyBindings.NODE_MOVE_Z_PLUS.method_1436()) {
		}
		while (EditKeyBindings.NODE_MOVE_Z_MINUS.method_1436()) {
		}
		while (EditKeyBindings.NODE_MOVE_X_MINUS.method_1436()) {
		}
		while (EditKeyBindings.NODE_MOVE_X_PLUS.method_1436()) {
		}
		while (EditKeyBindings.NODE_MOVE_Y_PLUS.method_1436()) {
		}
		while (EditKeyBindings.NODE_MOVE_Y_MINUS.method_1436()) {
		}
	}

	private static boolean isShiftHeld(class_310 client) {
		long handle = client.method_22683().method_4490();
		return GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS
				|| GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS;
	}

	/** True if an editing vehicle is inside a 64-block box centered on the player. */
	private static boolean hasNearbyEditingVehicle(class_310 client) {
		if (client.field_1687 == null || client.field_1724 == null) {
			return false;
		}
		// The box is centered on the player's position. A vehicle outside it makes every edit
		// hotkey a no-op.
		class_238 box = class_238.method_30048(client.field_1724.method_73189(), 64.0, 64.0, 64.0);
		java.util.List<VehicleEntity> editing = client.field_1687.method_18023(
				class_5575.method_31795(VehicleEntity.class), box, VehicleEntity::isEditing);
		return !editing.isEmpty();
	}

	/**
	 * Runs the view ray through the part OBBs (in vehicle-local space). Among parts hit within ENCLOSED_PART_SLACK_M
	 * of the nearest hit, returns the smallest by volume (ties: the nearer one). null if no part is under the ray.
	 */
	private static String raycastPartObb(VehicleEntity vehicle, class_1657 player) {
		PartRegistry registry = WTMCMod.partRegistry();
		Blueprint bp = vehicle.getBlueprint();
		if (bp == null) {
			return null;
		}
		class_243 eye = player.method_33571();
		class_243 look = player.method_5720();
		class_243 toWorldPoint = eye.method_1019(look.method_1021(DETACH_REACH));

		// Subtract the vehicle origin first, then rotate about Y by the vehicle yaw. Rotating
		// before subtracting would turn the point about the world origin instead of the vehicle.
		org.joml.Quaternionf invRot = new org.joml.Quaternionf().rotateY((float) Math.toRadians(vehicle.method_36454()));
		Vector3f origin = new Vector3f((float) vehicle.method_23317(), (float) vehicle.method_23318(), (float) vehicle.method_23321());
		Vector3f fromLocal = invRot.transform(new Vector3f((float) eye.field_1352, (float) eye.field_1351, (float) eye.field_1350).sub(origin));
		Vector3f toLocal = invRot.transform(new Vector3f((float) toWorldPoint.field_1352, (float) toWorldPoint.field_1351, (float) toWorldPoint.field_1350).sub(origin));

		// Use live turret yaw + gun pitch so the pick OBBs match the rendered parts.
		java.util.List<VehicleHitboxes.PartObb> obbs = VehicleHitboxes.build(bp, registry, vehicle.getTurretYaw(), vehicle.getGunPitch());
		record Candidate(String nodeKey, double dist, double volume) {
		}
		java.util.List<Candidate> hits = new java.util.ArrayList<>();
		double nearest = Double.MAX_VALUE;
		for (VehicleHitboxes.PartObb obb : obbs) {
			RayObb.Hit hit = RayObb.raycast(obb, fromLocal, toLocal);
			if (hit == null) {
				continue;
			}
			// This is the product of the half-extents, one eighth of the box volume. Only the
			// comparison in the second pass uses it, so the constant factor does not change which
			// part wins.
			double volume = (double) obb.halfExtent().x * obb.halfExtent().y * obb.halfExtent().z;
			hits.add(new Candidate(obb.nodeKey(), hit.distance(), volume));
			nearest = Math.min(nearest, hit.distance());
		}
		String bestKey = null;
		double bestDist = Double.MAX_VALUE;
		double bestVolume = Double.MAX_VALUE;
		for (Candidate c : hits) {
			// The slack lets a small part tucked inside a bigger, nearer box still win. Example:
			// the nearest hit is at 2.0, so any hit up to 2.5 stays in play; a hit at 2.6 is
			// dropped.
			if (c.dist() > nearest + ENCLOSED_PART_SLACK_M) {
				continue;
			}
			// The smallest volume wins, and distance only breaks exact ties. Example: an arm with
			// volume 0.1 hit at 2.3 beats a hull with volume 1.0 hit at 2.0.
			if (c.volume() < bestVolume || (c.volume() == bestVolume && c.dist() < bestDist)) {
				bestVolume = c.volume();
				bestDist = c.dist();
				bestKey = c.nodeKey();
			}
		}
		return bestKey;
	}

	/**
	 * Returns the FreeNodeInstance for the crosshair nodeKey on this vehicle (from last render-time state). null if no aim or no match.
	 */
	private static EditNodeOverlay.FreeNodeInstance aimedInstanceOn(VehicleEntity vehicle) {
		String aimedKey = EditClientState.aimedNodeKey();
		if (aimedKey == null) {
			return null;
		}
		// This entity id check is needed for the same reason as the one in aimedAnyNodeInstanceOn.
		for (EditNodeOverlay.FreeNodeInstance instance : EditClientState.lastFreeNodes()) {
			if (instance.entityId == vehicle.method_5628() && aimedKey.equals(instance.key())) {
				return instance;
			}
		}
		return null;
	}

	/** Left-click: sends NodeRemovePayload for the crosshair-aimed added node. */
	private static class_1269 removeAimedNode(VehicleEntity vehicle) {
		EditNodeOverlay.AnyNodeInstance aimed = aimedAnyNodeInstanceOn(vehicle);
		if (aimed == null) {
			return class_1269.field_21466;
		}
		ClientPlayNetworking.send(new NodeRemovePayload(aimed.parentNodeKey, aimed.nodeId));
		return class_1269.field_21466;
	}
}
