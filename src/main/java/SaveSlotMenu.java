/*
 * Drives a native List of five save slots in load mode (mode 1) or save mode (mode 0). The static
 * slotLabels and slotData caches are filled once by loadSlots from the "gamesave" record store,
 * where records 1 to 5 hold slots 0 to 4. A used slot holds 8 bytes (version 1, level, lives,
 * health, fruit, ammo, then a two-byte score), and an empty slot holds a single 0 byte. Command
 * callbacks set finished, and the game loop's update sees it and moves to a LoadingScreen. The
 * static saved* fields are a shared scratch area that parseSave fills, serialize reads and the
 * GameScreen statics are copied to and from.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

public class SaveSlotMenu extends GameState implements CommandListener {
	public Command selectCommand;
	public Command loadCommand = new Command( Strings.get( 31 ),
			Command.SCREEN, 1 );
	public Command deleteCommand = new Command( Strings.get( 32 ),
			Command.BACK, 1 );
	public Command backCommand = new Command( Strings.get( 33 ),
			Command.BACK, 1 );
	public Command closeCommand = new Command( Strings.get( 33 ),
			Command.BACK, 1 );

	public byte mode; // 0 = save 1 = load
	public List slotList;
	public short selectedIndex = 0;

	public static String [] slotLabels;
	public static byte [][] slotData = new byte[5][];

	public Form infoForm;

	public GameState returnState;
	public Displayable returnDisplayable;
	public GameScreen playerData;
	
	public SaveSlotMenu(GameState returnState, Displayable returnDisplayable, GameScreen playerData, byte mode)
	throws Exception {
		this.mode = mode;
		this.returnState = returnState;
		this.returnDisplayable = returnDisplayable;
		this.playerData = playerData;

		infoForm = new Form( Strings.get( 35 ) );
		infoForm.append( new StringItem( "", Strings.get( 36 ) ) );
		infoForm.addCommand( loadCommand );
		infoForm.addCommand( deleteCommand ); 
		infoForm.setCommandListener( this );

		if (mode == 1) {
			slotList = new List( Strings.get( 44 ), Choice.IMPLICIT, slotLabels, null );
			selectCommand = new Command( Strings.get( 44 ), Command.SCREEN, 1 );
		}
		else {
			slotList = new List( Strings.get( 43 ), Choice.IMPLICIT, slotLabels, null );  
			selectCommand = new Command( Strings.get( 43 ), Command.SCREEN, 1 );
		}
		slotList.addCommand( selectCommand );
		slotList.addCommand( backCommand );
		slotList.setCommandListener( this );
		
		game.display.setCurrent( slotList );
	}



	/**
	 * If the store does not hold exactly five records, it is rebuilt with five one-byte empty
	 * records, and all five cache entries share that one array. Otherwise a slot whose first byte
	 * is 1 is parsed so that its label can show the level. For example, a saved level 2 is shown
	 * as 3.
	 */
	public static void loadSlots() {
		slotLabels = new String[5];
		for (int i = 0; i < 5; i++)
			slotLabels[i] = (i + 1) + ". " + Strings.get(34);

		// Initialize the save slot data
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore( "gamesave", true );

			//check to insure that there are the correct number of records
			//delete old data if new format
			if (rs.getNumRecords() != 5) {
				rs.closeRecordStore();
				RecordStore.deleteRecordStore( "gamesave" );
				rs = RecordStore.openRecordStore( "gamesave", true );
				byte [] record = new byte[] { 0, };
				for (int i = 0; i < 5; i++) {
					slotData[i] = record;
					rs.addRecord( record, 0, 1 );
				}
			}
			else {
				slotData = new byte[5][];
				for (int i = 0; i < 5; i++) {
					slotData[i] = rs.getRecord( i + 1 );
					if (slotData[i][0] == 1) {
						// Slot not empty
						parseSave(slotData[i]);
						slotLabels[i] = (i + 1) + ". " + Strings.format(48,
								new String[] { (savedLevel + 1) + ""});
					}
				}
			}
		}
		catch (Exception e) { e.printStackTrace(); }
		try {
			if (rs != null)
				rs.closeRecordStore();
		}
		catch (Exception e) {}
	}
	public static short savedScore;
	public static byte savedLevel, savedLives, savedHealth, savedAmmo, savedFruit;
	/**
	 * Returns false for an empty slot, because its version byte is 0, and for any record too short
	 * for readShort, which throws. On success every saved* static field holds that slot's values.
	 */
	public static boolean parseSave(byte [] data) {
		try {

			DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(data)
			);

			int dataVersion = dis.read();
			if (dataVersion != 1) return false;
			savedLevel = (byte) dis.read();
			savedLives = (byte) dis.read();
			savedHealth = (byte) dis.read();
			savedFruit = (byte) dis.read();
			savedAmmo = (byte) dis.read();
			savedScore = dis.readShort();

			dis.close();
		}
		catch (Exception e) {
			return false;
		}
		return true;
	}
	public byte[] serialize() throws Exception {
		ByteArrayOutputStream baos =
			new ByteArrayOutputStream();
		DataOutputStream dos =
			new DataOutputStream( baos );
		byte [] data = new byte[7];

		dos.writeByte(1); // data version
		dos.writeByte(savedLevel);
		dos.writeByte(savedLives);
		dos.writeByte(savedHealth);
		dos.writeByte(savedFruit);
		dos.writeByte(savedAmmo);
		dos.writeShort(savedScore);
		return baos.toByteArray();
	}
	/**
	 * Copies the live GameScreen values into the scratch fields, then updates the cache, record
	 * slotId + 1 and the list label before the confirmation message returns to the list. On
	 * failure the store is closed and an error message is shown instead.
	 */
	public void saveToSlot(int slotId) {
		RecordStore rs = null;
		try {
			savedLevel = GameScreen.levelIndex;
			savedAmmo = GameScreen.weaponLevel;
			savedScore = GameScreen.score;
			savedLives = GameScreen.lives;
			savedHealth = GameScreen.shieldLevel;
			savedFruit = GameScreen.coins;
			byte [] data = serialize();
			slotData[slotId] = data;
			rs = RecordStore.openRecordStore( "gamesave", true );
			rs.setRecord( slotId + 1, data, 0, data.length );
			slotLabels[slotId] = (slotId + 1) + ". " + Strings.format(48,
					new String[] { (GameScreen.levelIndex + 1) + "" });
			slotList.set(slotId, slotLabels[slotId], null);
			rs.closeRecordStore();
			game.showMessage( Strings.get( 37 ), Strings.get( 38 ), slotList );
		}
		catch (Exception e) {
			try {
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception e2) {}
			game.showMessage( Strings.get( 37 ), Strings.get( 39 ), slotList );
			e.printStackTrace();
		}
	}
	private boolean finished = false; 
	/**
	 * Callbacks arrive on the UI thread, so leaving the state goes through finished and is handled
	 * in update. Back from the main menu (null playerData) restores the menu directly. When opened
	 * with player data, Back ends this state as well.
	 */
	public void commandAction( Command command, Displayable displayable ) {
		if ( command == backCommand ) {
			if (playerData == null) {
				game.currentState = returnState;
				game.display.setCurrent( returnDisplayable );
			} else {
				finished = true;
			}
		}
		else if ( command == loadCommand ) {
			// On the info form, which is shown only for an occupied slot in save mode, this
			// overwrites the selected slot with the current game.
			saveToSlot(selectedIndex);
		}
		else if ( command == deleteCommand ) {
			game.display.setCurrent( slotList );
		}
		else if ( command == closeCommand ) {
			game.display.setCurrent( slotList );
		}
		else if ( command == selectCommand || command == List.SELECT_COMMAND) {
 			selectedIndex = (short) slotList.getSelectedIndex();
 			if (mode == 1) {
 				if (parseSave(slotData[selectedIndex])) {
 					GameScreen.levelIndex = savedLevel;
 					GameScreen.weaponLevel 	= savedAmmo;
 					GameScreen.score = savedScore;
 					GameScreen.lives = savedLives;
 					GameScreen.shieldLevel = savedHealth;
 					GameScreen.coins = savedFruit;
 					
 					// Load the data and move on!
 					finished = true;
 				}
 			} else if (mode == 0) {
 				if (slotData[selectedIndex][0] == 1) {
 					game.display.setCurrent( infoForm );
 				} else {
 					saveToSlot(selectedIndex);
 				}
 			}
		}
	}

	/**
	 * Frees the menu that opened this state before the loading screen takes over the canvas.
	 */
	public void update() throws Exception {
		// End this game state
		if (finished == true) {
			release();
			game.currentState = new LoadingScreen();
			game.display.setCurrent( game );
		}
	}
	public void render( Graphics g ) {
	}
	public void release() {
		returnState.release();
		playerData = null;
		returnState = null;
		infoForm = null;
		returnDisplayable = null;
	}
}
