// Stand-in host (Minecraft with Fabric Loader, not to be had here): the start.
package standin;

/** Starts the stand-in host and the mod's entrypoints; reads console actions from standard input. */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) {
        System.out.println("[host] the launcher is not written yet");
    }
}
