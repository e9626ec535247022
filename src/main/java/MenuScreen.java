/*
 * Runs the main menu and the pause menu on the game canvas, and keeps the sound settings and the
 * high score in record stores. update reads canvas.keyState each frame. The up and down flags move
 * a wrapping selection. The fire flag, or a keyState of exactly 256, activates the selected item.
 * A keyState of 512, sent by the Back command, resumes the paused screen. commandAction mostly
 * turns softkeys into these flags so that update handles them on the game thread. Options, help
 * and about open as separate Forms, while the high-score view is drawn on the canvas. The settings
 * record holds one byte: bit 1 is music, bit 2 is sound effects and bit 4 is option4.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/** Generic screen for navigating menus. */
public class MenuScreen extends Screen implements CommandListener {
	private Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** Select command. */
	public Command selectCommand = new Command(Strings.get(24), Command.SCREEN, 1);

	/** Press Back for previous screen. */
	public Command backCommand = new Command(Strings.get(33), Command.BACK, 1);
	public Command doneCommand = new Command(Strings.get(22), Command.BACK, 1);

	/** Game options in default order. */
	public String[] menuItems = { Strings.get(15), Strings.get(16),Strings.get(17), Strings.get(18), Strings.get(19),Strings.get(20) , Strings.get(21)
			};

	/** Menu background art. */
	public static Sprite scrollSprite;

	/** Selection pointer sprite. */
	public static Sprite pointerSprite;

	/** Pixel distance between menu items. */
	public int itemGap;

	/** Vertical offset of the first menu item. */
	public int topOffset;

	/** Position of selection pointer relative to menu item. */
	public int pointerOffset;

	/** If the screen needs to be repainted. */
	public boolean needsRepaint;

	/** To display selection pointer ONLY. */
	public boolean selectionMoved;

	public ChoiceGroup optionsGroup;
	
	public Form optionsForm;
	
	/**
	 * Screen that paused the game. Null if menu is main menu from the start.
	 */
	public Screen pausedScreen;

	public Displayable returnDisplay;
	
	public static int highScore = 0;

	public boolean showingHighScore = false;
	
	public int selectedIndex = 0;
	/**
	 * If is paused, reference to the paused screen.
	 */
	public MenuScreen(Screen pausedScreen, Displayable returnDisplay) throws Exception {
		this.pausedScreen = pausedScreen;
		this.returnDisplay = returnDisplay;

		if (scrollSprite == null || pointerSprite == null) {
			ResourceArchive.loadArchive("/res0.pak");

			scrollSprite = new Sprite("scroll.png");
			pointerSprite = new Sprite("pointer.png");
		}
		String[] optionsItems = { Strings.get(28), Strings.get(29) };
		optionsGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE,
				optionsItems, null);
		optionsGroup.setSelectedIndex(0, GameCanvas.musicEnabled);
		optionsGroup.setSelectedIndex(1, GameCanvas.sfxEnabled);
		
		optionsForm = new Form(Strings.get(18));
		optionsForm.append(optionsGroup);
		optionsForm.addCommand(doneCommand);
		optionsForm.setCommandListener(this);
		
		// Drops any key still held from the screen that opened this menu.
		canvas.keyState = 0;


		// calculate menu position offset so items centre evenly
		itemGap = (137 - menuFont.getHeight() * menuItems.length)
				/ (menuItems.length + 1);

		// Items share a 137-pixel band with equal gaps: itemGap = (137 - fontHeight * 7) / 8,
		// which is 4 for a 14-pixel font. This line then centres the block: (137 - 18 * 7 + 4) / 2
		// = 7, so item i sits at y = 13 + 7 + 18 * i.
		topOffset = (137 - (menuFont.getHeight() + itemGap)
				* menuItems.length + itemGap) / 2;

		// calculate selection pointer offset so it's centred with text
		pointerOffset = (menuFont.getHeight() - pointerSprite.height) / 2;

		// make sure menu repaints when first shown
		needsRepaint = true;
	}

	public void onShow() {
		canvas.addCommand(selectCommand);

		// Back is offered only when there is a paused game to return to.
		if (pausedScreen != null) {
			canvas.addCommand(backCommand);

			canvas.setCommandListener(this);

		} else {
			canvas.removeCommand(backCommand);
			canvas.setCommandListener(this);
		}
	}

	public void onHide() {
		canvas.removeCommand(selectCommand);
		canvas.removeCommand(backCommand);
		canvas.setCommandListener(null);
	}

	public void saveOptions() {
		// Writes only when a checkbox changed. Record 1 is the one that loadSettings creates.
		if ((optionsGroup.isSelected(0) != GameCanvas.musicEnabled)
				|| (optionsGroup.isSelected(1) != GameCanvas.sfxEnabled)) {
			GameCanvas.musicEnabled= optionsGroup.isSelected(0);
			GameCanvas.sfxEnabled = optionsGroup.isSelected(1);

			try {
				RecordStore rs = RecordStore.openRecordStore("settings", true);
				byte[] data = { 0 };
				
				if (GameCanvas.musicEnabled){
					data[0] |= 1;
				}
				
				if (GameCanvas.sfxEnabled){
					data[0] |= 2;
				}
				
				rs.setRecord(1, data, 0, 1);
				rs.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void saveHighScore(int score) {
		if (score > highScore) {
			highScore = score;

			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeShort(score);
				byte[] data = baos.toByteArray();
				RecordStore rs = RecordStore.openRecordStore("highscore", true);
				// The first save adds record 1, and later saves overwrite it.
				if (rs.getNumRecords() == 0){
					rs.addRecord(data, 0, data.length);
				} else {
					rs.setRecord(1, data, 0, data.length);
				}
				rs.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void loadSettings() {
		try {
			RecordStore rs = RecordStore.openRecordStore("settings", true);
			byte[] data;
			// A new store gets the default value 7, with all three bits on.
			if (rs.getNumRecords() == 0) {
				data = new byte[1];
				data[0] = 7;
				rs.addRecord(data, 0, 1);
			} else {
				data = rs.getRecord(1);
			}

			rs.closeRecordStore();
			GameCanvas.musicEnabled = (data[0] & 1) != 0;
			GameCanvas.sfxEnabled = (data[0] & 2) != 0;
			GameCanvas.option4Enabled = (data[0] & 4) != 0;

			rs = RecordStore.openRecordStore("highscore", true);
			// The value is stored as a short by saveHighScore. With no record, the high score
			// stays 0.
			if (rs.getNumRecords() == 1) {
				data = rs.getRecord(1);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
				highScore = dis.readShort();
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}
	
	public void commandAction(Command c, Displayable d) {
		try {
			if (c == backCommand) {
				// While the high-score view is up, Back only returns to the list, and onShow
				// restores the softkeys.
				if (showingHighScore) {
					showingHighScore = false;
					needsRepaint = true;
					onShow();
				} else {
					// From the canvas, Back becomes flag 512 for update to handle. From a help or
					// about Form, it just shows the canvas again.
					if (d == canvas) {
						canvas.pressKey(512);
					} else {
						canvas.display.setCurrent(canvas);
					}
				}
			} else if (c == doneCommand) {
				saveOptions();
				if (GameCanvas.musicEnabled == false){
					GameCanvas.stopTheme();
					} else {
					   // Track 9 plays on the main menu and track 10 when a game is paused behind
					   // the menu; both loop.
					   if (pausedScreen == null){
						GameCanvas.playSound(9, 0);
					} else {
						GameCanvas.playSound(10, 0);
					}
					}
				canvas.display.setCurrent(canvas);
			} else if (c == selectCommand) {
				canvas.pressKey(16);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void update() throws Exception {
		// Does nothing while a Form or List is on the display, so keys meant for that display are
		// not acted on here.
		if(canvas.display.getCurrent() != canvas)
			return;
		if(showingHighScore){
			// Any key leaves the high-score view.
			if(canvas.keyState != 0){
				showingHighScore = false;
				canvas.keyState = 0;
				onShow();
				canvas.repaint();
				canvas.serviceRepaints();
			}
			return;
		}
		// menu items updating
		if (canvas.keyState != 256 && (canvas.keyState & 16) == 0) {
			if (canvas.keyState == 512) {
				if (pausedScreen != null) {
					canvas.setScreen(pausedScreen);
					canvas.keyState = 0;
					canvas.showNotify();
				}
			} else if ((canvas.keyState & 1) != 0) {
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = menuItems.length - 1;
				}
				canvas.keyState = 0;
				needsRepaint = true;
				selectionMoved = true;
			} else if ((canvas.keyState & 2) != 0) {
				selectedIndex++;
				if (selectedIndex >= menuItems.length) {
					selectedIndex = 0;
				}
				canvas.keyState = 0;
				needsRepaint = true;
				selectionMoved = true;
			}
		} else {
			// Reached when the fire bit is set or keyState is exactly 256; the selected index
			// picks the action.
			switch (selectedIndex) {
			case 0:
				// For a new game, any paused game is released and progress is reset before the
				// credits screen. The return skips the repaint below.
				release();
				GameScreen.resetProgress();
				canvas.setScreen(new CreditsScreen((byte) 0));
				/* START GAME */
				return;
			case 1:
				// Opens in load mode; the SaveSlotsScreen constructor puts its List on the
				// display.
				canvas.setScreen(new SaveSlotsScreen(this, canvas, null, (byte) 1));
				break;
			case 2:
				showingHighScore = true;
				canvas.keyState = 0;
				// Swaps Select for Back so the view can be left with a softkey.
				canvas.removeCommand(selectCommand);
				canvas.addCommand(backCommand);
				canvas.repaint();
				canvas.serviceRepaints();
				break;
			case 3:
				canvas.keyState = 0;
				canvas.display.setCurrent(optionsForm);
				break;
			case 4:
				Form helpForm = new Form(Strings.get(19));
				helpForm.append(Strings.get(25) + "\n\n" + Strings.get(45));
				helpForm.addCommand(backCommand);
				helpForm.setCommandListener(this);
				canvas.keyState = 0;
				canvas.display.setCurrent(helpForm);
				break;
			case 5:
				Form aboutForm = new Form(Strings.get(20));
				aboutForm.append(Strings.get(26));
				aboutForm.addCommand(backCommand);
				aboutForm.setCommandListener(this);
				canvas.keyState = 0;
				canvas.display.setCurrent(aboutForm);
				break;
			case 6:
				GameMidlet.instance.notifyDestroyed();
				return;


			}				
		}

		// The repaint is serviced at once, so render sees selectionMoved before it is cleared.
		if (needsRepaint) {
			canvas.repaint();
			canvas.serviceRepaints();
			needsRepaint = false;
			selectionMoved = false;
		}
	}

	public void render(Graphics g) {
		// Pointer-only pass: the clip is the pointer's column, so redrawing the scroll there
		// erases the old pointer without repainting the text.
		if (selectionMoved) {
			// clear the old selection pointer and paint the new one.
			g.setColor(156, 138, 115);

			g.setClip(30, 13, pointerSprite.width, scrollSprite.height-13-30);
			scrollSprite.draw(g, 0, 0);
			pointerSprite.draw(g, 30, 13 + topOffset + selectedIndex
					* (menuFont.getHeight() + itemGap) + pointerOffset);
		} else {
			scrollSprite.draw(g, 0, 0);
			if (showingHighScore) {
				g.setColor(0xFF000000);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
						Font.SIZE_MEDIUM));
				g.drawString(Strings.get(17), canvas.width / 2, canvas.height / 2,
						Graphics.BOTTOM | Graphics.HCENTER);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
						Font.SIZE_SMALL));
				g.drawString(Strings.get(27) + " " + highScore,
						canvas.width / 2, canvas.height / 2 + 10, Graphics.TOP | Graphics.HCENTER
								);
			} else {
				g.setFont(menuFont);
				g.setColor(0xFF000000);
				// Items start 13 pixels down plus topOffset and are spaced by font height plus
				// itemGap, the same formula the pointer uses.
				for (int i = 0, y = 13 + topOffset; i < menuItems.length; i++, y += menuFont
						.getHeight()
						+ itemGap) {
					g.drawString(menuItems[i], 38, y, Graphics.LEFT
							| Graphics.TOP);
				}

				// display selection pointer at selected item
				pointerSprite.draw(g, 30, 13 + topOffset + selectedIndex
						* (menuFont.getHeight() + itemGap) + pointerOffset);
			}
		}
	}

	/**
	 * Frees the paused game behind this menu, if there is one.
	 */
	public void release() {
		if (pausedScreen != null) {
			pausedScreen.release();
		}
	}
}
