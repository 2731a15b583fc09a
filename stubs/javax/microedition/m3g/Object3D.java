/*
 * Stand-in for the M3G (JSR-184) renderer, written for this project. It draws nothing:
 * it only keeps the values the game sets, with the JSR-184 names and constant values.
 */
package javax.microedition.m3g;

/** Base class of the scene objects (JSR-184 Object3D). Carries no state here. */
public abstract class Object3D {

    Object3D() {
    }
}
