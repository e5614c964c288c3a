import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts SpeedUpMidlet in MicroEmulator in-process (each test class in a JVM of its own) and
 * drives the canvas through its own key and pointer handlers, as a player would.
 */
public abstract class GameTest {
	static GameCanvas canvas;
	static ScreenManager menu;
	static boolean openingSeen;

	@BeforeClass
	public static void start() {
		// The tap points in the tests, such as (200, 120) and (200, 239), assume this 400 x 240
		// screen.
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "400", "240", "SpeedUpMidlet" });
		waitFor("the canvas shown", () -> {
			Displayable current = SpeedUpMidlet.instance == null ? null
					: Display.getDisplay(SpeedUpMidlet.instance).getCurrent();
			return current instanceof GameCanvas && current.isShown();
		});
		canvas = (GameCanvas) Display.getDisplay(SpeedUpMidlet.instance).getCurrent();
		menu = canvas.screenManager;
		// This is read before the wait, to catch the opening (state 0) before the menu replaces
		// it.
		openingSeen = menu.state == 0;
		waitFor("the main menu", () -> menu.state == 1);
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// After 10 seconds the assertion fails the test instead of letting it hang.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			pause(20);
		}
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Holds a key for a few frames, then lets it go. */
	static void key(int keyCode) {
		canvas.keyPressed(keyCode);
		// 150 ms keeps the key down across several frames, so held-key logic sees it.
		pause(150);
		canvas.keyReleased(keyCode);
		pause(70);
	}

	static void tap(int x, int y) {
		canvas.pointerPressed(x, y);
		// Press and release at the same point, so Button.handleRelease counts it as a click.
		canvas.pointerReleased(x, y);
		pause(70);
	}

	static void tap(Button button) {
		// A button with no loaded images has size 0, and this point then misses it.
		tap(button.x + button.width / 2, button.y + button.height / 2);
	}

	/** Reads or writes the canvas's private run state, which no handler reaches. */
	static Object get(String name) {
		try {
			return field(name).get(canvas);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static void set(String name, Object value) {
		try {
			// Field.set only widens values, so byte fields need (byte) values; a plain Integer
			// throws IllegalArgumentException.
			field(name).set(canvas, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(String name) {
		try {
			Field field = GameCanvas.class.getDeclaredField(name);
			// Only fields declared on GameCanvas itself are found, not inherited ones.
			field.setAccessible(true);
			return field;
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}
}
