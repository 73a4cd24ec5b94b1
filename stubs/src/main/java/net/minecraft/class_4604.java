// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

/** Stand-in for Minecraft's Frustum (intermediary class_4604): what the camera sees, for culling boxes. */
public class class_4604 {
    private final FrustumIntersection intersection;
    private double x;
    private double y;
    private double z;

    /** The frustum of a view (camera rotation) and projection matrix. */
    public class_4604(Matrix4f view, Matrix4f projection) {
        this.intersection = new FrustumIntersection(new Matrix4f(projection).mul(view));
    }

    public void method_23088(double cameraX, double cameraY, double cameraZ) { // setPosition
        this.x = cameraX;
        this.y = cameraY;
        this.z = cameraZ;
    }

    public boolean method_23093(class_238 box) { // isVisible
        return intersection.testAab((float) (box.field_1323 - x), (float) (box.field_1322 - y), (float) (box.field_1321 - z),
                (float) (box.field_1320 - x), (float) (box.field_1325 - y), (float) (box.field_1324 - z));
    }
}
