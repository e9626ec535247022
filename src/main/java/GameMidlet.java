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
			try {
				canvas = new GameCanvas(this);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
}
