/*
 * Client startup runs onInitializeClient once, and it hooks every client-side piece of the mod
 * into Fabric. It binds renderer factories to the vehicle, seat and shell entity types. It then
 * calls the static register method of each edit, drive, aim, view, sound, HUD, overlay, command,
 * networking and GPU rendering class in turn, logging progress in between. The method stores no
 * state of its own; each registered class keeps its own hooks.
 */
package com.braberex.wtmc.client;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.client.command.WTMCClientCommands;
import com.braberex.wtmc.client.command.WTMCClientEditCommands;
import com.braberex.wtmc.client.hud.AirHud;
import com.braberex.wtmc.client.hud.BattleHud;
import com.braberex.wtmc.client.hud.DrivingHud;
import com.braberex.wtmc.client.hud.EditStatusHud;
import com.braberex.wtmc.client.hud.GaugeHud;
import com.braberex.wtmc.client.input.AirDriveHandler;
import com.braberex.wtmc.client.input.AirKeyBindings;
import com.braberex.wtmc.client.input.EditInputHandler;
import com.braberex.wtmc.client.input.EditKeyBindings;
import com.braberex.wtmc.client.input.ShipDriveHandler;
import com.braberex.wtmc.client.input.VehicleAimHandler;
import com.braberex.wtmc.client.input.VehicleDriveHandler;
import com.braberex.wtmc.client.input.VehicleViewHandler;
import com.braberex.wtmc.client.networking.BattleClientNetworking;
import com.braberex.wtmc.client.networking.EditClientNetworking;
import com.braberex.wtmc.client.networking.HitMarkerClientNetworking;
import com.braberex.wtmc.client.networking.LoadUiClientNetworking;
import com.braberex.wtmc.client.render.CcipMarkerOverlay;
import com.braberex.wtmc.client.render.EditNodeOverlay;
import com.braberex.wtmc.client.render.GunAimMarkerOverlay;
import com.braberex.wtmc.client.render.SeatRenderer;
import com.braberex.wtmc.client.render.ShellRenderer;
import com.braberex.wtmc.client.render.VehicleRenderer;
import com.braberex.wtmc.client.render.XrayModuleOverlay;
import com.braberex.wtmc.client.render.gpu.StaticMeshGpuCache;
import com.braberex.wtmc.client.render.gpu.StaticVehicleGpuRenderer;
import com.braberex.wtmc.client.render.gpu.compat.iris.IrisStaticVehicleGpuRenderer;
import com.braberex.wtmc.client.sound.EngineSoundManager;
import com.braberex.wtmc.vehicle.WTMCEntities;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;

/**
 * Client-side entrypoint. Registers entity renderers, input handlers, HUDs,
 * overlays, client commands and client networking.
 */
@Environment(EnvType.CLIENT)
public class WTMCClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        WTMCMod.LOGGER.info("[wtmc] client init (Phase 1 Task C2)");
        // Each constructor reference acts as the renderer factory for its entity type, so the
        // registry builds the renderer itself rather than receiving a ready instance.
        EntityRendererRegistry.register(WTMCEntities.VEHICLE, VehicleRenderer::new);
        EntityRendererRegistry.register(WTMCEntities.SEAT, SeatRenderer::new);
        EntityRendererRegistry.register(WTMCEntities.SHELL, ShellRenderer::new);
        // The edit receivers, key bindings, node overlay and input handler are registered together
        // because editing needs all of them; the later X-ray overlay and status HUD add to the
        // same edit view.
        EditClientNetworking.register();
        EditKeyBindings.register();
        EditNodeOverlay.register();
        EditInputHandler.register();
        WTMCMod.LOGGER.info("[wtmc] Edit node overlay + input handlers registered (Phase 2 Task E1).");
        XrayModuleOverlay.register();
        WTMCMod.LOGGER.info("[wtmc] X-ray module overlay registered (Phase 5 Task H5).");
        EditStatusHud.register();
        // The two command classes each register a literal "wtmcc" node, and Brigadier merges
        // same-named literals, so import, makebelt and removebelt all end up under one root
        // command.
        WTMCClientCommands.register();
        // /wtmcc makebelt + /wtmcc removebelt。
        WTMCClientEditCommands.register();
        WTMCMod.LOGGER.info("[wtmc] Edit status HUD + client commands registered (Phase 2 Task E2 / B1b makebelt).");
        // The ground vehicle aim and drive handlers come before the air and ship handlers, and the
        // matching HUDs follow each group.
        VehicleAimHandler.register();
        VehicleDriveHandler.register();
        WTMCMod.LOGGER.info("[wtmc] Vehicle drive + aim handlers registered (Phase 3 Task F2 / Phase 4 Task G2).");
        AirKeyBindings.register();
        AirDriveHandler.register();
        WTMCMod.LOGGER.info("[wtmc] Air vehicle keybindings + drive handler registered (Phase 6 Task J3).");
        VehicleViewHandler.register();
        EngineSoundManager.register();
        ShipDriveHandler.register();
        WTMCMod.LOGGER.info("[wtmc] Ship drive handler registered (Phase 6 Task J4b).");
        DrivingHud.register();
        WTMCMod.LOGGER.info("[wtmc] Driving HUD registered (Phase 4 Task G2).");
        AirHud.register();
        WTMCMod.LOGGER.info("[wtmc] Air HUD registered (Phase 6 Task J3).");
        CcipMarkerOverlay.register();
        GunAimMarkerOverlay.register();
        WTMCMod.LOGGER.info("[wtmc] CCIP bomb-impact marker overlay registered (Phase 6 Task J5b).");
        GaugeHud.register();
        WTMCMod.LOGGER.info("[wtmc] Throttle/speed gauge HUD registered (Phase 6 Task J3a).");
        // The hit-marker, battle status and load UI receivers are client packet handlers; the HUDs
        // registered beside them show what those receivers take in.
        HitMarkerClientNetworking.register();
        WTMCMod.LOGGER.info("[wtmc] Hit-marker receiver registered (Phase 4 Task G3).");
        BattleHud.register();
        BattleClientNetworking.register();
        LoadUiClientNetworking.register();
        WTMCMod.LOGGER.info("[wtmc] Battle HUD + status receiver registered (Phase 7 Task I2).");
        // Three GPU rendering hooks are registered here: the static vehicle renderer, its mesh
        // cache, and the variant for the Iris shader pipeline.
        StaticVehicleGpuRenderer.register();
        StaticMeshGpuCache.register();
        IrisStaticVehicleGpuRenderer.register();
        WTMCMod.LOGGER.info("[wtmc] GPU-resident vanilla + Iris vehicle renderers registered (Perf plan R5/Iris compat).");
    }
}
