/*
 * Stand-in for the M3G (JSR-184) renderer, written for this project. It draws nothing:
 * it only keeps the values the game sets, with the JSR-184 names and constant values.
 */
package javax.microedition.m3g;

/** A scene graph node (JSR-184 Node). Only Camera extends it here. */
public abstract class Node extends Object3D {

    Node() {
    }
}
