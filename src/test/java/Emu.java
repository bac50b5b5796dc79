/*
 * Runs the MIDlet in one MicroEmulator inside the test JVM and gives tests ways to drive it and
 * read its state. boot starts the headless emulator once and waits for the MIDlet and a display
 * image. restart quits and relaunches the MIDlet in that same emulator. The key, get/set and call
 * helpers then act on whichever MIDlet is current. Lookups go through classes loaded by the
 * MIDlet's class loader, so cls and everything built on it needs boot to have set midlet first.
 * Everything printed to System.out is also copied into a buffer, so output lets callers search
 * text printed after a known offset.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test driver: runs the MIDlet in MicroEmulator inside the test's JVM and reaches it through the
 * emulator. The emulator loads the MIDlet classes itself, so state is read by reflection on
 * those classes, never through the test's own copies.
 */
public final class Emu {
	/**
	 * Written by the System.out wrapper and read by output, both locked on this buffer, since
	 * printing and reading can happen on different threads.
	 */
	private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
	/**
	 * Stays null until boot finds a running MIDlet; once set, boot does nothing and startGame
	 * takes the restart path.
	 */
	private static MIDlet midlet;
	/**
	 * Set by hide and put back by show, so show is only meaningful after hide.
	 */
	private static Displayable hidden;

	public static synchronized void boot() {
		if (midlet != null) {
			return;
		}
		// Set before the emulator starts, so AWT is already headless when the emulator uses it.
		System.setProperty("java.awt.headless", "true");
		final PrintStream out = System.out;
		// Each byte goes to the buffer and then to the original stream, so output stays visible on
		// the console while tests search it.
		System.setOut(new PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				synchronized (log) {
					log.write(b);
				}
				out.write(b);
			}
		}, true));
		Headless.main(new String[] { "--logCallLocation", "false", "--resizableDevice", "240", "320",
				"--impl", "javax.microedition.sensor.Accelerometer",
				"SellaNia.GloftGLMH", "--propertiesjad", "app.jad" });
		// Polls up to 200 times at 50 ms (about 10 s) for the MIDlet, then as long again for a
		// display image; a timeout is not reported, and midlet can stay null.
		for (int i = 0; i < 200 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++) {
			sleep(50);
		}
		for (int i = 0; i < 200 && screen() == null; i++) {
			sleep(50);
		}
	}

	/** Quits the MIDlet if it runs and starts it anew in the same emulator (record stores stay). */
	public static synchronized void restart() {
		boot();
		// old is the instance to replace; quit is called only when it is this game, followed by up
		// to 5 s for it to stop being current.
		Object old = MIDletBridge.getCurrentMIDlet();
		if (old.getClass().getName().equals("SellaNia.GloftGLMH")) {
			call(get("SellaNia.GloftGLMH", "instance"), "quit", null);
			for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == old; i++) {
				sleep(50);
			}
		}
		((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		// Waits for a current MIDlet that is a different instance of the game class; on timeout m
		// may still be old or another class.
		MIDlet m = null;
		for (int i = 0; i < 100 && ((m = MIDletBridge.getCurrentMIDlet()) == old
				|| !m.getClass().getName().equals("SellaNia.GloftGLMH")); i++) {
			sleep(50);
		}
		midlet = m;
		for (int i = 0; i < 100 && launcher() == null; i++) {
			sleep(50);
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static void press(int code) {
		display().keyPressed(code);
	}

	public static void release(int code) {
		display().keyReleased(code);
	}

	/**
	 * The 150 ms pauses after press and after release give each event time to be handled before
	 * the next call.
	 */
	public static void key(int code) {
		press(code);
		sleep(150);
		release(code);
		sleep(150);
	}

	/**
	 * Loads and initializes the class through the MIDlet's loader, so statics read here belong to
	 * the emulated game; before boot, midlet is null and this throws NullPointerException.
	 */
	public static Class cls(String name) {
		try {
			return Class.forName(name, true, midlet.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Walks from the class up through its superclasses and takes the nearest declared field of
	 * that name, whatever its access, so inherited private fields are found too.
	 */
	private static Field field(Class c, String name) {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new RuntimeException("no field " + name);
	}

	public static Object get(String className, String name) {
		try {
			return field(cls(className), name).get(null);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public static Object get(Object obj, String name) {
		try {
			return field(obj.getClass(), name).get(obj);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public static void set(String className, String name, Object v) {
		try {
			field(cls(className), name).set(null, v);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public static void set(Object obj, String name, Object v) {
		try {
			field(obj.getClass(), name).set(obj, v);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Matches on name and argument count only and takes the first match from the class upward, so
	 * overloads with equal counts are not told apart. A null obj restricts the search to static
	 * methods. An exception thrown by the target is rethrown wrapped around its own cause.
	 */
	private static Object invoke(Class c, Object obj, String name, Object[] args) {
		int n = args == null ? 0 : args.length;
		for (; c != null; c = c.getSuperclass()) {
			Method[] ms = c.getDeclaredMethods();
			for (int i = 0; i < ms.length; i++) {
				if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == n
						&& (obj != null || Modifier.isStatic(ms[i].getModifiers()))) {
					try {
						ms[i].setAccessible(true);
						return ms[i].invoke(obj, args);
					} catch (java.lang.reflect.InvocationTargetException e) {
						throw new RuntimeException(e.getCause());
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		throw new RuntimeException("no method " + name + "/" + n);
	}

	public static Object call(String className, String name, Object[] args) {
		return invoke(cls(className), null, name, args);
	}

	public static Object call(Object obj, String name, Object[] args) {
		return invoke(obj.getClass(), obj, name, args);
	}

	/**
	 * Gives null unless the launcher canvas is on screen; callers poll for that null to see that a
	 * game replaced it.
	 */
	public static Object launcher() {
		Object c = current();
		return c != null && c.getClass().getName().equals("SellaNia.GameCanvas") ? c : null;
	}

	public static Displayable current() {
		return display().getCurrent();
	}

	/**
	 * A throwaway Form takes the canvas off the display, and the game is given 300 ms to react.
	 */
	public static void hide() {
		hidden = current();
		display().setCurrent(new Form("x"));
		sleep(300);
	}

	public static void show() {
		display().setCurrent(hidden);
		sleep(300);
	}

	/**
	 * Compares with equals, so expected must be boxed in the field's type: Integer.valueOf(3) for
	 * an int field, never a Long. Checks every 50 ms and gives false once timeoutMs has passed.
	 */
	public static boolean waitUntil(String className, String name, Object expected, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!expected.equals(get(className, name))) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			sleep(50);
		}
		return true;
	}

	public static boolean waitUntil(Object obj, String name, Object expected, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!expected.equals(get(obj, name))) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			sleep(50);
		}
		return true;
	}

	public static BufferedImage screen() {
		Object img = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		return img == null ? null : (BufferedImage) ((J2SEMutableImage) img).getImage();
	}

	public static String output() {
		synchronized (log) {
			return log.toString();
		}
	}

	/**
	 * Sound on, then "try" on list row {@code row}: from a fresh boot, language SP first; later
	 * by a new start of the MIDlet, whose language is stored.
	 */
	public static void startGame(int row) {
		// Decided before boot sets midlet. A fresh boot also answers screen 13 with FIRE (-5).
		// Every run then answers screen 0 with SOFT1 (-6) and moves DOWN (-2) row times in list
		// state 2. It selects through states 3 and 9, where UP (-1) then FIRE picks try.
		boolean first = midlet == null;
		if (first) {
			boot();
		} else {
			restart();
		}
		Object canvas = launcher();
		if (first) {
			reach(canvas, 13, 20000);
			key(-5);
		}
		reach(canvas, 0, 20000);
		key(-6);
		reach(canvas, 2, 5000);
		for (int i = 0; i < row; i++) {
			key(-2);
		}
		key(-5);
		reach(canvas, 3, 5000);
		key(-5);
		reach(canvas, 9, 5000);
		key(-1);
		key(-5);
		// Gives the launcher up to 10 s to leave the display; if it is still showing, the game did
		// not start.
		for (int i = 0; i < 200 && launcher() != null; i++) {
			sleep(50);
		}
		if (launcher() != null) {
			throw new AssertionError("game " + row + " did not start");
		}
	}

	private static void reach(Object canvas, int state, long timeoutMs) {
		if (!waitUntil(canvas, "screenState", Integer.valueOf(state), timeoutMs)) {
			throw new AssertionError("launcher screen " + state + " not reached");
		}
	}
}
