/*
 * Stand-in for JSR-184 javax.microedition.m3g.World: the root the Loader returns; its children, active
 * camera and background are its references.
 */
package javax.microedition.m3g;

public class World extends Transformable {
}
