/*
 * Picks Exit from the main menu with phone keys, then waits until MicroEmulator reports no running
 * MIDlet.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet. */
public class ExitTest {
	@Test
	public void exitEndsTheMidlet() throws Exception {
		Phone.mainMenu();
		// Up wraps the pointer from the first item to Exit, the last.
		Phone.press(Canvas.KEY_NUM2);
		Phone.hold(Canvas.KEY_NUM5);
		Phone.waitUntil("the MIDlet has ended", new Phone.Check() {
			public boolean holds() {
				return MIDletBridge.getMIDletAccess() == null;
			}
		});
	}
}
