/*
 * Swaps in a screen whose update always throws, then checks that the game loop stops behind an
 * Alert titled "fatal error!".
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** A failure in the loop stops the game behind the "fatal error!" alert. */
public class FatalErrorTest {
	@Test
	public void aFailureInTheLoopShowsTheFatalErrorAlert() throws Exception {
		Phone.mainMenu();
		// Replacing the menu with this screen makes the running loop call its update, which fails
		// at once.
		Phone.canvas.setScreen(new Screen() {
			public void update() throws Exception {
				throw new Exception("broken level");
			}

			public void render(Graphics g) {
			}

			public void release() {
			}
		});
		Phone.waitUntil("the alert shows", new Phone.Check() {
			public boolean holds() {
				return Phone.current() instanceof Alert;
			}
		});
		Alert alert = (Alert) Phone.current();
		assertEquals("fatal error!", alert.getTitle());
		// The alert text is the exception's toString: class name, colon, then message.
		assertEquals("java.lang.Exception: broken level", alert.getString());
	}
}
