/*
 * Base for game screens: GameCanvas calls update each frame, render on paint, and onShow or onHide
 * on switches.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Screen {
	public static GameCanvas canvas;

	public void onShow() {
	}

	public void onHide() {
	}

	public abstract void update() throws Exception;

	public abstract void render(Graphics g);

	public abstract void release();
}
