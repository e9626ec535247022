import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet once per test JVM under MicroEmulator's Headless, and drives the running
 * canvas as a player does: phone keys and screen commands.
 */
public class Phone {
	public static GameCanvas canvas;

	public static void start() throws Exception {
		if (canvas == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
			canvas = Screen.canvas;
			waitFor(SplashScreen.class);
		}
	}

	public static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		return access().getCurrent();
	}

	public static Screen screen() throws Exception {
		Field field = GameCanvas.class.getDeclaredField("screen");
		field.setAccessible(true);
		return (Screen) field.get(canvas);
	}

	public static <T> T waitFor(Class<T> type) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			Screen s = screen();
			if (type.isInstance(s)) {
				return type.cast(s);
			}
		}
		throw new AssertionError("no " + type.getName() + ", still " + screen());
	}

	public interface Check {
		boolean holds() throws Exception;
	}

	public static void waitUntil(String what, Check check) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !check.holds(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting until " + what);
			}
		}
	}

	/** Presses and releases a phone key, such as Canvas.KEY_NUM5. */
	public static void press(int keyCode) throws Exception {
		access().keyPressed(keyCode);
		Thread.sleep(150);
		access().keyReleased(keyCode);
		Thread.sleep(150);
	}

	public static void hold(int keyCode) {
		access().keyPressed(keyCode);
	}

	public static void release(int keyCode) throws Exception {
		access().keyReleased(keyCode);
		Thread.sleep(100);
	}

	/** The commands the canvas shows on its softkeys. */
	public static Vector commands() throws Exception {
		Method method = Displayable.class.getDeclaredMethod("getCommands");
		method.setAccessible(true);
		return (Vector) method.invoke(canvas);
	}

	/** Presses a softkey command on whatever is shown. */
	public static void command(Command c) throws Exception {
		access().commandAction(c, current());
		Thread.sleep(150);
	}

	/**
	 * From the title a key opens the main menu; in a level the Menu command opens it over the
	 * level.
	 */
	public static MenuScreen mainMenu() throws Exception {
		start();
		if (screen() instanceof GameScreen) {
			command(((GameScreen) screen()).menuCommand);
		}
		waitUntil("the title shows", new Check() {
			public boolean holds() throws Exception {
				return !(screen() instanceof SplashScreen) || ((SplashScreen) screen()).introStarted;
			}
		});
		if (screen() instanceof SplashScreen) {
			press(Canvas.KEY_NUM5);
		}
		return waitFor(MenuScreen.class);
	}

	/** Moves the pointer to item and picks it with fire. */
	public static void pick(MenuScreen menu, int item) throws Exception {
		while (menu.selectedIndex != item) {
			press(Canvas.KEY_NUM8);
		}
		press(Canvas.KEY_NUM5);
	}

	/** Starts the level the way a loaded game does, through the loading screen. */
	public static GameScreen level(int index) throws Exception {
		final MenuScreen menu = mainMenu();
		GameScreen.resetProgress();
		GameScreen.levelIndex = (byte) index;
		menu.release();
		canvas.setScreen(new LoadingScreen());
		final GameScreen game = waitFor(GameScreen.class);
		waitUntil("the player has control", new Check() {
			public boolean holds() {
				return !game.followingIntro && game.player.queue == game.activeActors;
			}
		});
		return game;
	}

	/**
	 * Runs setup while a form covers the canvas, which holds the level still, then shows the level
	 * again.
	 */
	public static void holdingStill(Runnable setup) throws Exception {
		access().setCurrent(new Form(""));
		Thread.sleep(200);
		setup.run();
		access().setCurrent(canvas);
		Thread.sleep(100);
	}
}
