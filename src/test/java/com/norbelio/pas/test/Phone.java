package com.norbelio.pas.test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts one MIDlet in MicroEmulator's headless mode, as the phone would, and drives it through
 * the MIDP API: the current screen, its commands, and key events on canvases.
 */
public final class Phone {

	/** What the MIDlet printed since it started. */
	public static final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public final MIDlet midlet;

	private Phone(MIDlet midlet) {
		this.midlet = midlet;
	}

	/**
	 * Starts className on the 240x320 resizable device with an in-memory record store, with
	 * appProperties as "name: value" lines (the suite's JAD). One MIDlet runs per test JVM.
	 */
	public static Phone start(final String className, String jad) throws Exception {
		java.util.ArrayList args = new java.util.ArrayList();
		args.add("--rms");
		args.add("memory");
		args.add("--device");
		args.add("org/microemu/device/resizable/device.xml");
		args.add("--resizableDevice");
		args.add("240");
		args.add("320");
		if (jad != null) {
			java.io.File file = java.io.File.createTempFile("suite", ".jad");
			file.deleteOnExit();
			java.io.FileWriter writer = new java.io.FileWriter(file);
			writer.write(jad);
			writer.close();
			args.add("--propertiesjad");
			args.add(file.getPath());
		}
		args.add("--appclassloader");
		args.add("system");
		args.add(className);
		final String[] argv = (String[]) args.toArray(new String[args.size()]);
		System.setProperty("java.awt.headless", "true");
		System.setOut(new PrintStream(new Tee(System.out), true));
		Thread thread = new Thread() {
			public void run() {
				Headless.main(argv);
			}
		};
		thread.setDaemon(true);
		thread.start();
		final MIDlet[] started = new MIDlet[1];
		waitFor(new Condition() {
			public boolean holds() {
				started[0] = MIDletBridge.getCurrentMIDlet();
				return started[0] != null && started[0].getClass().getName().equals(className);
			}
		}, 20000);
		return new Phone(started[0]);
	}

	/**
	 * The MIDlet's current screen; null until the MIDlet has made its display. Display.getDisplay
	 * makes one when there is none, and made here it can take the place of the one the MIDlet's
	 * startApp makes at the same time, leaving the MIDlet's screens on a display no one reads.
	 */
	public Displayable current() {
		if (MIDletBridge.getMIDletAccess(midlet).getDisplayAccess() == null)
			return null;
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits until the current screen is of the given type, and returns it. */
	public Displayable waitForScreen(final Class type) {
		waitFor(new Condition() {
			public boolean holds() {
				return type.isInstance(current());
			}
		}, 10000);
		return current();
	}

	/** Waits until the current screen has this title, and returns it. */
	public javax.microedition.lcdui.Screen waitForTitle(final String title) {
		waitFor(new Condition() {
			public boolean holds() {
				Displayable screen = current();
				return screen instanceof javax.microedition.lcdui.Screen
						&& title.equals(((javax.microedition.lcdui.Screen) screen).getTitle());
			}
		}, 10000, "title " + title);
		return (javax.microedition.lcdui.Screen) current();
	}

	/** Fires the current screen's command with this label, as its soft key would. */
	public void command(String label) throws Exception {
		Displayable screen = current();
		Command command = findCommand(screen, label);
		if (command == null)
			throw new AssertionError("no command " + label + " on " + screen);
		listener(screen).commandAction(command, screen);
	}

	/** Picks row index of the current implicit list, as the select key would. */
	public void select(int index) throws Exception {
		List list = (List) current();
		list.setSelectedIndex(index, true);
		listener(list).commandAction(List.SELECT_COMMAND, list);
	}

	/** Presses and releases a key on the current canvas. */
	public void key(int keyCode) throws Exception {
		Canvas canvas = (Canvas) current();
		invoke(canvas, "keyPressed", keyCode);
		invoke(canvas, "keyReleased", keyCode);
	}

	public void press(int keyCode) throws Exception {
		invoke((Canvas) current(), "keyPressed", keyCode);
	}

	public void release(int keyCode) throws Exception {
		invoke((Canvas) current(), "keyReleased", keyCode);
	}

	public static Command findCommand(Displayable screen, String label) throws Exception {
		java.util.Vector commands = (java.util.Vector) method(Displayable.class, "getCommands").invoke(screen, new Object[0]);
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label))
				return c;
		}
		return null;
	}

	public static CommandListener listener(Displayable screen) throws Exception {
		return (CommandListener) field(Displayable.class, "listener").get(screen);
	}

	public static Object get(Object target, String name) throws Exception {
		Class type = target instanceof Class ? (Class) target : target.getClass();
		return field(type, name).get(target instanceof Class ? null : target);
	}

	public static void set(Object target, String name, Object value) throws Exception {
		Class type = target instanceof Class ? (Class) target : target.getClass();
		field(type, name).set(target instanceof Class ? null : target, value);
	}

	private static Field field(Class type, String name) throws NoSuchFieldException {
		for (Class c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static java.lang.reflect.Method method(Class type, String name) throws Exception {
		java.lang.reflect.Method m = type.getDeclaredMethod(name, new Class[0]);
		m.setAccessible(true);
		return m;
	}

	private static void invoke(Canvas canvas, String method, int keyCode) throws Exception {
		java.lang.reflect.Method m = Canvas.class.getDeclaredMethod(method, new Class[] { int.class });
		m.setAccessible(true);
		m.invoke(canvas, new Object[] { new Integer(keyCode) });
	}

	/**
	 * Reads what the MIDlet stores while its own thread runs. MicroEmulator's record stores keep
	 * no open count, so a close on the MIDlet's thread can cut a read here short: it is tried again.
	 */
	public static <T> T stored(java.util.concurrent.Callable<T> read) throws Exception {
		for (int i = 0;; i++) {
			try {
				return read.call();
			} catch (Exception e) {
				if (i == 50 || !(e instanceof NullPointerException
						|| e instanceof javax.microedition.rms.RecordStoreException))
					throw e;
				Thread.sleep(20);
			}
		}
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Polls until the condition holds; fails after timeoutMillis. */
	public void waitFor(Condition condition, long timeoutMillis, String what) {
		try {
			waitFor(condition, timeoutMillis);
		} catch (AssertionError e) {
			Displayable screen = current();
			throw new AssertionError("timed out waiting for " + what + "; showing " + screen
					+ (screen instanceof javax.microedition.lcdui.Screen
							? " " + ((javax.microedition.lcdui.Screen) screen).getTitle() : ""));
		}
	}

	public static void waitFor(Condition condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		try {
			while (!condition.holds()) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out waiting");
				Thread.sleep(20);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static String printed() {
		synchronized (out) {
			return out.toString();
		}
	}

	private static final class Tee extends java.io.OutputStream {
		private final PrintStream target;

		Tee(PrintStream target) {
			this.target = target;
		}

		public void write(int b) {
			synchronized (out) {
				out.write(b);
			}
			target.write(b);
		}
	}
}
