package com.braberex.wtmc.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberex.wtmc.Game;

import org.junit.jupiter.api.Test;

/** The start: the mod's init lines, the bundle extracted on first start, /wtmc parts answering with the loaded pack. */
class StartTest {

    @Test
    void startExtractsBundleAndListsPacks() throws Exception {
        Game game = Game.boot();
        assertTrue(game.bootLog().contains("[wtmc] common init"), game.bootLog());
        assertTrue(game.bootLog().contains("[wtmc] client init"), game.bootLog());
        assertTrue(game.bootLog().contains("Loaded 1 pack(s), 25 part(s) total, 0 validation issue(s)."), game.bootLog());
        assertTrue(java.nio.file.Files.isRegularFile(game.gameDir.resolve("wtmc/blueprints/tank.wtbp")));
        String out = game.run("/wtmc parts");
        assertTrue(out.contains("wtmc_test v1.0.0"), out);
    }
}
