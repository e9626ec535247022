/*
 * Handles five saved-game slots, kept as records 1 to 5 of the "gamesave" store. loadSlots runs at
 * startup and fills the static slotData cache and the labels shown in the List. In load mode,
 * picking a filled slot copies its values into GameScreen's statics. In save mode, GameScreen's
 * values are written to the slot, after a confirmation Form if the slot is already filled. The
 * static saved fields are scratch space shared by parseSave, buildSave and their callers.
 * Finishing only sets a flag; update, on the game-loop thread, then releases the screens and moves
 * to LoadingScreen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

public class SaveSlotsScreen extends Screen implements CommandListener {

	private boolean finished = false;
	
	public Command overwriteCommand = new Command(Strings.get(31), Command.SCREEN, 1);
	public Command backCommand = new Command(Strings.get(32), Command.BACK, 1);
	public Command cancelCommand = new Command(Strings.get(33), Command.BACK, 1);
	public Command returnCommand = new Command(Strings.get(33), Command.BACK, 1);
	public Command selectCommand;
			
	public List slotList;
	
	public short selectedSlot = 0;
	
	public static byte[][] slotData = new byte[5][];

	public static String[] slotLabels;
	
	public Form confirmForm;
	
	public Screen previousScreen;
	public Displayable returnDisplay;
	
	/**
	 * 0 - save
	 * 1 - load
	 */
	public byte mode;
	
	public GameScreen gameState;
	
	public static void loadSlots(){
		slotLabels = new String[5];
		for(int i = 0; i < slotLabels.length; i++){
			// Every slot starts with the default label, and filled slots are relabelled below.
			slotLabels[i] = (i + 1) + ". " + Strings.get(34);
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("gamesave", true);
			int numRecords = rs.getNumRecords();
			// Any record count other than five resets the store to five one-byte records holding
			// 0, which parseSave treats as empty. All five cache entries share that one array.
			if (numRecords != slotLabels.length){
				rs.closeRecordStore();
				RecordStore.deleteRecordStore("gamesave");
				rs = RecordStore.openRecordStore("gamesave", true);
				byte[] data = {0};
				for (int i = 0; i < slotLabels.length; i++){
					slotData[i] = data;
					rs.addRecord(data, 0, 1);
				}
			} else {
				slotData = new byte[5][];
				for (int i = 0; i < slotLabels.length; i++) {
					slotData[i] = rs.getRecord(i + 1);
					if (slotData[i][0] == 1){
						parseSave(slotData[i]);
						// Labels show the level counted from 1, so a saved level of 2 shows as 3.
						slotLabels[i] = (i + 1) + ". "
								+ Strings.format(48, new String[] {"" + (savedLevel + 1)});
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} 

		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}
	
	public static short savedScore;
	public static byte savedLevel;
	public static byte savedLives;
	public static byte savedWeapon;
	public static byte savedCoins;
	public static byte savedHealth;
	
	/**
	 * Layout is flag 1, then level, lives, weapon, health, coins as one byte each, then the score
	 * as a short: 8 bytes. Fills the static saved fields as a side effect. It returns false for an
	 * empty slot or when readShort runs out of data.
	 */
	public static boolean parseSave(byte[] data){
		try{
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			int gamePresent = dis.read();
			if(gamePresent != 1) return false;
			savedLevel = (byte) dis.read();
			savedLives = (byte) dis.read();
			savedWeapon = (byte) dis.read();
			savedHealth = (byte) dis.read();
			savedCoins = (byte) dis.read();
			savedScore = dis.readShort();
			dis.close();
			return true;
		}catch (Exception e) {}
		return false;
	}
	
	
	/**
	 * Writes the eight-byte layout that parseSave reads, in the same order.
	 */
	public byte[] buildSave() throws Exception{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		dos.writeByte(1);
		
		dos.writeByte(SaveSlotsScreen.savedLevel);
		dos.writeByte(SaveSlotsScreen.savedLives);
		dos.writeByte(SaveSlotsScreen.savedWeapon);
		dos.writeByte(SaveSlotsScreen.savedHealth);
		dos.writeByte(SaveSlotsScreen.savedCoins);
		
		dos.writeShort(SaveSlotsScreen.savedScore);
		
		return baos.toByteArray();
	}
	
	public void saveSlot(int slot){
		RecordStore rs = null;
		try{
			// shieldLevel goes into the health byte. The shared saved fields are overwritten here.
			SaveSlotsScreen.savedLevel = GameScreen.levelIndex;
			SaveSlotsScreen.savedCoins = GameScreen.coins;
			SaveSlotsScreen.savedScore = GameScreen.score;
			SaveSlotsScreen.savedLives = GameScreen.lives;
			SaveSlotsScreen.savedWeapon = GameScreen.weaponLevel;
			SaveSlotsScreen.savedHealth = GameScreen.shieldLevel;
			byte[] data = buildSave();
			slotData[slot] = data;
			rs = RecordStore.openRecordStore("gamesave", true);
			// Record ids start at 1, so slot 0 is record 1.
			rs.setRecord(slot + 1, data, 0, data.length);
			slotLabels[slot] = (slot + 1) + ". "
					+ Strings.format(48, new String[] {"" + (GameScreen.levelIndex + 1)});
			slotList.set(slot, slotLabels[slot], null);
			rs.closeRecordStore();
			// The alert returns to the slot list after its one-second timeout.
			canvas.showAlert(Strings.get(37), Strings.get(38), slotList);
		}catch (Exception e) {
			// The store is closed on this path too.
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e2) {
				}
			}
			canvas.showAlert(Strings.get(37), Strings.get(39), slotList);
			e.printStackTrace();
		}
	}
	
	public SaveSlotsScreen(Screen previousScreen, Displayable returnDisplay, GameScreen gameState, byte mode) throws Exception {
		this.mode = mode;
		this.previousScreen = previousScreen;
		this.returnDisplay = returnDisplay;
		this.gameState = gameState;
		
		confirmForm = new Form(Strings.get(35));
		confirmForm.append(new StringItem("", Strings.get(36)));
		confirmForm.addCommand(overwriteCommand);
		confirmForm.addCommand(backCommand);
		confirmForm.setCommandListener(this);
		
		// Mode 1 loads and mode 0 saves; only the title and the select label differ.
		if(mode == 1){
			slotList = new List(Strings.get(44), List.IMPLICIT, slotLabels, null);
			selectCommand = new Command(Strings.get(44), Command.SCREEN, 1);
		} else {
			slotList = new List(Strings.get(43), List.IMPLICIT, slotLabels, null);
			selectCommand = new Command(Strings.get(43), Command.SCREEN, 1);
		}
		slotList.addCommand(selectCommand);
		slotList.addCommand(cancelCommand);
		slotList.setCommandListener(this);
		
		
		// The List replaces the canvas at once, and render draws nothing while it is shown.
		canvas.display.setCurrent(slotList);
		
	}
	
	public void commandAction(Command c, Displayable d) {
		if (c == cancelCommand) {
			// When opened from the menu (no gameState), cancel restores the previous screen
			// directly. When opened from a game, cancel takes the finished path to LoadingScreen,
			// like a completed action.
			if(gameState == null){ 
				canvas.setScreen(previousScreen);
				canvas.display.setCurrent(returnDisplay);
			} else {
				finished = true;
			}
		} else if (c == overwriteCommand) {
			saveSlot(selectedSlot);
		} else if (c == backCommand) {
			canvas.display.setCurrent(slotList);
		} else if (c == returnCommand) {
			canvas.display.setCurrent(slotList);
		} else if (c == selectCommand || c == List.SELECT_COMMAND) {
			selectedSlot = (short) slotList.getSelectedIndex();
			if (mode == 1) {
				// For an empty slot, parseSave returns false, so nothing happens and the list
				// stays up.
				if (parseSave(slotData[selectedSlot])) {
					GameScreen.levelIndex = savedLevel;
					GameScreen.coins = savedCoins;
					GameScreen.score = savedScore;
					GameScreen.lives = savedLives;
					GameScreen.weaponLevel = savedWeapon;
					GameScreen.shieldLevel = savedHealth;
					finished = true;
				}
			} else if (mode == 0){
				// A first byte of 1 marks a filled slot, which needs the overwrite confirmation.
				if (slotData[selectedSlot][0] == 1) {
					canvas.display.setCurrent(confirmForm);
				} else {
					saveSlot(selectedSlot);
				}
			}
		} 
	}
	
	public void render(Graphics g) {}

	public void update() throws Exception {
		if(finished){
			// Runs before the switch, so previousScreen must still be set here.
			release();
			canvas.setScreen(new LoadingScreen());
			canvas.display.setCurrent(canvas);
		}
		
	}
	
	public void release() {
		// For a MenuScreen, this in turn releases the game it paused.
		previousScreen.release();
		gameState = null;
		previousScreen = null;
		confirmForm = null;
		returnDisplay = null;
	}

}
