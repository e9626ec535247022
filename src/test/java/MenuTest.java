/*
 * Drives the main menu the way a player does, through Phone's key presses and softkey commands.
 * The tests cover opening the menu from the title, wrapping the pointer, and storing music and
 * sound in the "settings" record store. They also check the high-score view, the Help and About
 * forms, and the load list with its empty slots. The menu indexes checked here are the ones
 * Phone.pick walks to in the other tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The main menu's items, each as a player picks it. */
public class MenuTest {
	@Test
	public void startShowsTheTitleThenAKeyOpensTheMainMenu() throws Exception {
		Phone.start();
		MenuScreen menu = Phone.mainMenu();
		// Opened from the title, the menu has no level paused behind it.
		assertEquals(null, menu.pausedScreen);
		// Seven items, New game at 0 through Exit at 6, so the indexes picked below follow from
		// this.
		assertEquals(7, menu.menuItems.length);
		assertEquals("New game", menu.menuItems[0]);
		assertEquals("Exit", menu.menuItems[6]);
	}

	@Test
	public void upAndDownWrapThePointer() throws Exception {
		MenuScreen menu = Phone.mainMenu();
		// Steps up to the first item, so the next up has to wrap.
		while (menu.selectedIndex != 0) {
			Phone.press(Canvas.KEY_NUM2);
		}
		Phone.press(Canvas.KEY_NUM2);
		// Up from 0 wraps to the last index, 6, and down from 6 wraps back to 0.
		assertEquals(6, menu.selectedIndex);
		Phone.press(Canvas.KEY_NUM8);
		assertEquals(0, menu.selectedIndex);
	}

	@Test
	public void optionsDoneStoresMusicAndSoundAndTheyLoadAgain() throws Exception {
		MenuScreen menu = Phone.mainMenu();
		// Item 3 opens the options form, which replaces the canvas.
		Phone.pick(menu, 3);
		assertSame(menu.optionsForm, Phone.current());
		// The fire press that opened the form has left no key bit set on the canvas.
		assertEquals(0, Phone.canvas.keyState);
		// Only the second choice stays set, so the stored byte tells the two flags apart.
		menu.optionsGroup.setSelectedIndex(0, false);
		menu.optionsGroup.setSelectedIndex(1, true);
		Phone.command(menu.doneCommand);
		assertSame(Phone.canvas, Phone.current());
		RecordStore rs = RecordStore.openRecordStore("settings", false);
		// With only the second choice set, the first byte of record 1 is 2.
		assertEquals(2, rs.getRecord(1)[0]);
		rs.closeRecordStore();

		// The flags are set against the stored choices, so loadSettings has to overwrite both.
		GameCanvas.musicEnabled = true;
		GameCanvas.sfxEnabled = false;
		MenuScreen.loadSettings();
		assertFalse(GameCanvas.musicEnabled);
		assertTrue(GameCanvas.sfxEnabled);
	}

	@Test
	public void highScoreShowsTheSavedBestAndAKeyReturns() throws Exception {
		MenuScreen menu = Phone.mainMenu();
		MenuScreen.saveHighScore(42);
		// Zeroed first, so 42 can only come back from the record store.
		MenuScreen.highScore = 0;
		MenuScreen.loadSettings();
		assertEquals(42, MenuScreen.highScore);

		// Item 2 shows the score on the canvas itself, with Back in place of Select among the
		// commands.
		Phone.pick(menu, 2);
		assertTrue(menu.showingHighScore);
		assertTrue(Phone.commands().contains(menu.backCommand));
		// Any key, here 6, leaves the view and brings Select back.
		Phone.press(Canvas.KEY_NUM6);
		assertFalse(menu.showingHighScore);
		assertTrue(Phone.commands().contains(menu.selectCommand));
		assertFalse(Phone.commands().contains(menu.backCommand));
	}

	@Test
	public void helpAndAboutOpenTheirFormsAndBackReturns() throws Exception {
		MenuScreen menu = Phone.mainMenu();
		String[] titles = { "Help", "About" };
		// Help joins strings 25 and 45 with a blank line; About is string 26 alone.
		String[] texts = { Strings.get(25) + "\n\n" + Strings.get(45), Strings.get(26) };
		for (int i = 0; i < 2; i++) {
			Phone.pick(menu, 4 + i);
			Form form = (Form) Phone.current();
			assertEquals(titles[i], form.getTitle());
			assertEquals(texts[i], ((StringItem) form.get(0)).getText());
			// Back returns to the canvas, so the second pass starts from the menu again.
			Phone.command(menu.backCommand);
			assertSame(Phone.canvas, Phone.current());
		}
	}

	@Test
	public void loadGameWithEmptySlotsStaysOnTheListAndBackReturns() throws Exception {
		MenuScreen menu = Phone.mainMenu();
		// Item 1 opens the load list through a SaveSlotsScreen.
		Phone.pick(menu, 1);
		SaveSlotsScreen slots = Phone.waitFor(SaveSlotsScreen.class);
		List list = (List) Phone.current();
		assertEquals("Load game", list.getTitle());
		assertEquals("1. Empty", list.getString(0));
		// Selecting an empty slot loads nothing, so the same list stays current.
		Phone.command(List.SELECT_COMMAND);
		assertSame(list, Phone.current());
		// Cancel goes back to a MenuScreen shown on the canvas.
		Phone.command(slots.cancelCommand);
		assertSame(menu, Phone.waitFor(MenuScreen.class));
		assertSame(Phone.canvas, Phone.current());
	}
}
