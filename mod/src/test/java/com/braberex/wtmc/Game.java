package com.braberex.wtmc;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.Launcher;

/**
 * The program as the README starts it, for job tests: the stand-in host booted in a fresh game folder, driven by
 * console lines, with what the player would see captured. One game per JVM (surefire forks a JVM per test class).
 */
public final class Game {
    private static Game game;

    public final Path gameDir;
    private final Launcher launcher;

    private Game(Path gameDir, Launcher launcher) {
        this.gameDir = gameDir;
        this.launcher = launcher;
    }

    /** Boots the host once for this JVM. */
    public static synchronized Game boot() throws Exception {
        if (game == null) {
            Path dir = Files.createTempDirectory("wtmc-game");
            String out = capture(() -> {
                try {
                    game = new Game(dir, Launcher.boot(dir));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            game.bootLog = out;
        }
        return game;
    }

    private String bootLog = "";

    /** What the start printed (the log and the host's lines). */
    public String bootLog() {
        return bootLog;
    }

    /** Performs the console lines in order and returns what they printed. */
    public String run(String... lines) {
        return capture(() -> {
            for (String line : lines) {
                launcher.perform(line);
            }
        });
    }

    private static String capture(Runnable action) {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(old);
        }
        String out = bytes.toString(StandardCharsets.UTF_8);
        old.print(out);
        return out;
    }
}
