/*
 * Reads the wtmc.mixins.json resource with Gson and checks that its package field equals this
 * test's own package. It then compares the config's client list with the top-level class files in
 * the directory that holds CameraMixin.class, and expects exactly 12 names. Each listed name is
 * loaded by name, so an entry with no matching class fails the test.
 */
package com.braberex.wtmc.client.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** U16: wtmc.mixins.json joins every mixin of the mod's mixin package, each a class that loads. */
class MixinConfigTest {

    @Test
    void configListsEveryMixinOfThePackageAndEachLoads() throws Exception {
        JsonObject config;
        try (var in = new InputStreamReader(getClass().getResourceAsStream("/wtmc.mixins.json"), StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(in).getAsJsonObject();
        }
        String pkg = config.get("package").getAsString();
        assertEquals(getClass().getPackageName(), pkg);
        List<String> listed = new ArrayList<>();
        config.getAsJsonArray("client").forEach(e -> listed.add(e.getAsString()));
        File dir = new File(CameraMixin.class.getResource("CameraMixin.class").toURI()).getParentFile();
        // Names containing a dollar sign are nested classes, so they are dropped. The directory
        // comes from a file URI, so this listing only works while the compiled classes sit
        // unpacked on disk.
        List<String> inPackage = new ArrayList<>(Arrays.stream(dir.list()).filter(n -> n.endsWith(".class") && !n.contains("$"))
                .map(n -> n.substring(0, n.length() - ".class".length())).sorted().toList());
        assertEquals(12, listed.size());
        assertEquals(inPackage, listed.stream().sorted().toList());
        for (String name : listed) {
            Class.forName(pkg + "." + name, false, getClass().getClassLoader());
        }
    }
}
