// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Stand-in for Minecraft's MatrixStack (intermediary class_4587): a stack of position and normal matrices. */
public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.push(new class_4665(new Matrix4f(), new Matrix3f()));
    }

    public void method_22903() { // push
        class_4665 top = stack.peek();
        stack.push(new class_4665(new Matrix4f(top.position), new Matrix3f(top.normal)));
    }

    public void method_22909() { // pop
        if (stack.size() == 1) {
            throw new IllegalStateException("matrix stack underflow");
        }
        stack.pop();
    }

    public class_4665 method_23760() { // peek
        return stack.peek();
    }

    public void method_22904(double x, double y, double z) { // translate
        stack.peek().position.translate((float) x, (float) y, (float) z);
    }

    public void method_22907(Quaternionf rotation) { // multiply
        stack.peek().position.rotate(rotation);
        stack.peek().normal.rotate(rotation);
    }

    public void method_34425(Matrix4f matrix) { // multiplyPositionMatrix
        stack.peek().position.mul(matrix);
        stack.peek().normal.mul(matrix.normal(new Matrix3f()));
    }

    /** One level of the stack: where vertices go and how normals turn. */
    public static final class class_4665 {
        private final Matrix4f position;
        private final Matrix3f normal;

        public class_4665(Matrix4f position, Matrix3f normal) {
            this.position = position;
            this.normal = normal;
        }

        public Matrix4f method_23761() { // getPositionMatrix
            return position;
        }

        public Matrix3f method_23762() { // getNormalMatrix
            return normal;
        }

        public class_4665 copy() {
            return new class_4665(new Matrix4f(position), new Matrix3f(normal));
        }
    }
}
