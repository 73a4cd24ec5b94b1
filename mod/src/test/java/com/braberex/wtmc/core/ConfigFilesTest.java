package com.braberex.wtmc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The five tuning files (P6/P7): a missing file is written with the defaults; an edited file is read back, keys it
 * leaves out keeping their defaults; an empty or malformed file gives the defaults and is left as the user wrote it.
 */
class ConfigFilesTest {

    @TempDir
    Path dir;

    @ParameterizedTest
    @CsvSource({
        "com.braberex.wtmc.vehicle.RamBlocksConfig, ram_blocks.json, enabled, false",
        "com.braberex.wtmc.combat.DamageModelConfig, damage_model.json, wreckDespawnTicks, 100",
        "com.braberex.wtmc.battle.BattleConfig, battle.json, startTickets, 7",
        "com.braberex.wtmc.client.hud.ClientHudConfig, client_hud.json, show_speed, false",
        "com.braberex.wtmc.client.render.gpu.ClientPerfConfig, client_perf.json, back_face_culling, false"})
    void writtenWithDefaultsAndReadBackWhenEdited(String className, String fileName, String key, String edited) throws Exception {
        Method load = Class.forName(className).getDeclaredMethod("loadOrCreateDefault", Path.class);
        load.setAccessible(true);
        Gson gson = new Gson();
        JsonElement defaults = gson.toJsonTree(load.invoke(null, dir));
        Path file = dir.resolve(fileName);
        assertEquals(defaults, JsonParser.parseString(Files.readString(file)));

        Files.writeString(file, "{\"" + key + "\": " + edited + "}");
        JsonObject expected = defaults.getAsJsonObject().deepCopy();
        expected.add(key, JsonParser.parseString(edited));
        assertEquals(expected, gson.toJsonTree(load.invoke(null, dir)));

        for (String bad : new String[] {"", "{ not json"}) {
            Files.writeString(file, bad);
            assertEquals(defaults, gson.toJsonTree(load.invoke(null, dir)), bad);
            assertEquals(bad, Files.readString(file));
        }
    }
}
