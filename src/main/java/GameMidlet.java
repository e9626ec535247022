import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: MicroEmulator creates this MIDlet, and startApp shows the one GameCanvas.
 */
public class GameMidlet extends MIDlet {
	public static GameMidlet instance;

	private GameCanvas canvas;

	public GameMidlet() {
		instance = this;
	}

	public void startApp() {
		if (canvas == null) {
			Display display = Display.getDisplay(this);
			try {
				canvas = new GameCanvas(this);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			// A start that failed has already put up the fatal error alert.
			if (display.getCurrent() == null) {
				display.setCurrent(canvas);
			}
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
}
