/*
 * Stand-in for the M3G (JSR-184) renderer, written for this project. It draws nothing:
 * it only keeps the values the game sets, with the JSR-184 names and constant values.
 */
package javax.microedition.m3g;

/** Abstract index buffer (JSR-184 IndexBuffer); TriangleStripArray is the only subclass. */
public abstract class IndexBuffer extends Object3D {

    IndexBuffer() {
    }
}
