// Stand-in host (Minecraft's renderer, not to be had here): PLACEHOLDER until the render helper's ClientRender lands.
package standin;

/** Placeholder: handles no console line. */
public final class ClientRender {
    private ClientRender() {
    }

    public static boolean handle(String line) {
        return false;
    }
}
