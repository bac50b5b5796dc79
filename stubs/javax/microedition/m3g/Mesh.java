/*
 * Stand-in for JSR-184 javax.microedition.m3g.Mesh: its vertex buffer (references: vertex buffer, then
 * each submesh's index buffer and appearance).
 */
package javax.microedition.m3g;

public class Mesh extends Transformable {
	VertexBuffer vertexBuffer;

	public VertexBuffer getVertexBuffer() {
		return vertexBuffer;
	}
}
