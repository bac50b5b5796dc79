/*
 * Stand-in for JSR-184 javax.microedition.m3g.Loader. Reads an uncompressed .m3g file (JSR-184 file
 * format) and builds the object types the game uses (World, Camera, Background, Mesh, VertexBuffer,
 * Appearance, Texture2D, PolygonMode, CompositingMode) with their user IDs and references; other object
 * types are skipped. Returns the objects no other object refers to.
 */
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class Loader {
	private static final byte[] IDENTIFIER = { (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A };
	private byte[] data;
	private int pos;
	private Vector objects = new Vector();

	public static Object3D[] load(String name) throws IOException {
		InputStream in = Loader.class.getResourceAsStream(name);
		if (in == null && Thread.currentThread().getContextClassLoader() != null) {
			in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name.substring(1));
		}
		if (in == null) {
			throw new IOException("not found: " + name);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return new Loader().read(out.toByteArray());
	}

	private Object3D[] read(byte[] bytes) throws IOException {
		data = bytes;
		for (int i = 0; i < IDENTIFIER.length; i++) {
			if (i >= data.length || data[i] != IDENTIFIER[i]) {
				throw new IOException("not an M3G file");
			}
		}
		objects.addElement(null); // index 0 is the null reference
		for (int section = IDENTIFIER.length; section < data.length;) {
			pos = section;
			int compression = u8();
			int total = u32();
			int end = u32() + section + 9;
			if (compression != 0) {
				throw new IOException("compressed M3G section");
			}
			while (pos < end) {
				int type = u8();
				int next = u32() + pos;
				objects.addElement(object(type));
				pos = next;
			}
			section += total;
		}
		Vector roots = new Vector();
		for (int i = 1; i < objects.size(); i++) {
			if (objects.elementAt(i) != null) {
				roots.addElement(objects.elementAt(i));
			}
		}
		for (int i = 1; i < objects.size(); i++) {
			Object3D o = (Object3D) objects.elementAt(i);
			for (int r = 0; o != null && r < o.references.length; r++) {
				roots.removeElement(o.references[r]);
			}
		}
		Object3D[] result = new Object3D[roots.size()];
		roots.copyInto(result);
		return result;
	}

	private Object3D object(int type) {
		Object3D o;
		switch (type) {
		case 3: {
			Appearance a = new Appearance();
			object3D(a);
			u8(); // layer
			a.compositingMode = (CompositingMode) ref(a);
			ref(a); // fog
			a.polygonMode = (PolygonMode) ref(a);
			ref(a); // material
			for (int i = 0, n = u32(); i < n; i++) {
				a.textures[i] = (Texture2D) ref(a);
			}
			return a;
		}
		case 4: {
			Background b = new Background();
			object3D(b);
			pos += 4; // colour
			ref(b); // image
			pos += 2 + 16 + 1; // image modes, crop, depth clear
			b.colorClear = u8() != 0;
			return b;
		}
		case 5: {
			Camera c = new Camera();
			node(c);
			c.projection = u8();
			for (int i = 0; i < (c.projection == 48 ? 16 : 4); i++) {
				float f = f32();
				if (i < 4) {
					c.params[i] = f;
				}
			}
			return c;
		}
		case 6: {
			CompositingMode c = new CompositingMode();
			object3D(c);
			pos += 4; // depth test, depth write, colour write, alpha write
			c.blending = u8();
			return c;
		}
		case 8: {
			PolygonMode p = new PolygonMode();
			object3D(p);
			p.culling = u8();
			return p;
		}
		case 14: {
			Mesh m = new Mesh();
			node(m);
			m.vertexBuffer = (VertexBuffer) ref(m);
			for (int i = 0, n = u32(); i < n; i++) {
				ref(m); // index buffer
				ref(m); // appearance
			}
			return m;
		}
		case 17: {
			Texture2D t = new Texture2D();
			transformable(t);
			ref(t); // image
			pos += 3; // blend colour
			t.blending = u8();
			pos += 2; // wrapping
			t.levelFilter = u8();
			t.imageFilter = u8();
			return t;
		}
		case 21: {
			VertexBuffer v = new VertexBuffer();
			object3D(v);
			v.defaultColor = u8() << 16 | u8() << 8 | u8() | u8() << 24; // RGBA
			return v;
		}
		case 22: {
			World w = new World();
			node(w);
			for (int i = 0, n = u32(); i < n; i++) {
				ref(w); // children
			}
			ref(w); // active camera
			ref(w); // background
			return w;
		}
		default:
			o = null;
		}
		return o;
	}

	private void object3D(Object3D o) {
		o.userID = u32();
		for (int i = 0, n = u32(); i < n; i++) {
			ref(o); // animation tracks
		}
		for (int i = 0, n = u32(); i < n; i++) {
			u32();
			pos += u32();
		}
	}

	private void transformable(Transformable t) {
		object3D(t);
		if (u8() != 0) {
			for (int i = 0; i < 3; i++) {
				t.translation[i] = f32();
			}
			pos += 7 * 4; // scale, orientation angle and axis
		}
		if (u8() != 0) {
			pos += 16 * 4;
		}
	}

	private void node(Transformable n) {
		transformable(n);
		pos += 1 + 1 + 1 + 4; // rendering, picking, alpha factor, scope
		if (u8() != 0) {
			pos += 2 + 8; // alignment targets and references
		}
	}

	// Reads an object index and adds the object it names to o's references.
	private Object3D ref(Object3D o) {
		int index = u32();
		Object3D target = index > 0 && index < objects.size() ? (Object3D) objects.elementAt(index) : null;
		if (target != null) {
			Object3D[] grown = new Object3D[o.references.length + 1];
			System.arraycopy(o.references, 0, grown, 0, o.references.length);
			grown[o.references.length] = target;
			o.references = grown;
		}
		return target;
	}

	private int u8() {
		return data[pos++] & 0xFF;
	}

	private int u32() {
		return u8() | u8() << 8 | u8() << 16 | u8() << 24;
	}

	private float f32() {
		return Float.intBitsToFloat(u32());
	}
}
