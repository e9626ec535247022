/*
 * Hosts the game: it sizes the play area and loads strings, resources, sounds, save slots and
 * settings. It then starts a thread that calls the current Screen's update about every 65 ms,
 * while paint forwards to that screen's render. Key events become bit flags OR-ed into keyState,
 * which screens read and clear. Sound is shared static state: a Player array filled at startup is
 * indexed like soundNames, soundVolumes and soundTypes, and playTrack stops any currentPlayer
 * before starting another. setScreen calls onHide on the old screen before onShow on the new one,
 * and shutdown ends the loop.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable {

	public Display display;

	private boolean running = true;

	private Screen screen;

	public int height,width;
	
	public int keyState = 0;
	
	public static short screenWidth;
	public static short playHeight;
	public static short halfWidth;
	public static short halfHeight;
	public static short rightX;
	
	public static boolean sfxEnabled = true;
	public static boolean musicEnabled = true;
	public static boolean option4Enabled = true;

	/** Font Sprite for numbers. */
	private Sprite[] digitSprites;

	/**
	 * Per-track VolumeControl levels, indexed like soundNames: the nine effects are at 60 and the
	 * two music tracks at 30.
	 */
	public static int[] soundVolumes = {
		60,
		60,
		60,
		60,
		60,
		60,
		60,
		60,
		60,
		30,
		30
	};
	
	public static int sfxType = 0;
	public static int musicType = 1;
	
	public static int[] soundTypes = {
		sfxType,
		sfxType,
		sfxType,
		sfxType,
		sfxType,
		sfxType,
		sfxType,
		sfxType,
		sfxType,
		musicType,
		musicType,
	};
	
	public static String[] soundNames = {
		"throw_axe",
		"hit_enemy",
	    "get_hit",
	    "pick_up_fruit",
	    "powerup",
	    "finish_level",
		"die",
		"extra_life",
		"kill_enemy",
	    "theme",
	    "background"
	};
	
	public static boolean[] soundLoaded = new boolean[soundNames.length];
	
	public static Player[] players = new Player[soundNames.length];
	public static Player currentPlayer;
	
	
	public static void playSound(int id, int times){
		playTrack(id, times);
	}
	
	public static void silenceTrack(int id){
		stopSound(id);
	}
	
	public static void stopTheme(){
		silenceTrack(9);
	}
	
	public GameCanvas(MIDlet midlet) throws Exception {
		try {
			
			width = getWidth();
			height = getHeight();
			screenWidth = (short) width;
			// The bottom 32 pixels are kept out of the play area, so a 176x208 screen gives
			// playHeight 176 and halfHeight 88.
			playHeight = (short) (height - 32);
			halfWidth = (short) (screenWidth / 2);
			halfHeight = (short) (playHeight / 2);
			rightX = screenWidth;

			

			display = Display.getDisplay(midlet);
			// Must be set before any Screen is built, because screens reach the canvas through
			// this static.
			Screen.canvas = this;

			Strings.load("/local.bin");

			// The archive must be in memory before loadSounds, which reads the .mid entries from
			// it.
			ResourceArchive.loadArchive("/res0.pak");
			
			loadSounds();


			SaveSlotsScreen.loadSlots();
			
			MenuScreen.loadSettings();

			// load numeric sprites
			Sprite imgNumbers = new Sprite("numbers.png");
			digitSprites = new Sprite[10];
			for (int i = 0; i < digitSprites.length; i++)
				digitSprites[i] = new Sprite(imgNumbers, i, 0, 7, 9);

			screen = new SplashScreen(true);

			// Started last, so the loop never runs with a null screen.
			new Thread(this).start();
		} catch (Exception e) {
			showFatalError(e.toString());
		}
	}

	public void setScreen(Screen newScreen) {
		screen.onHide();
		newScreen.onShow();
		screen = newScreen;
	}

	public void showAlert(String title, String message, Displayable nextScreen) {
		Alert alert = new Alert(title, message, null, AlertType.ERROR);
		alert.setTimeout(1000);
		display.setCurrent(alert, nextScreen);
	}

	public void showNotify() {
		// Clears held keys so that a key released while the canvas was hidden does not stay set.
		keyState = 0;
		screen.onShow();
	}

	public void hideNotify() {
		screen.onHide();
	}

	public void drawDigits(Graphics g, String s, int x, int y) {
		// Each character maps to a digit sprite by subtracting '0' (48), and each is drawn 7
		// pixels right of the last. For "42", sprite 4 is drawn at x and sprite 2 at x+7. s must
		// hold only digits.
		for (int i = 0, len = s.length(), j = 0; i < len; i++, x += 7, j++)
			digitSprites[s.charAt(j) - 48].draw(g, x, y);
	}

	public void paint(Graphics g) {
		screen.render(g);
	}
	
	public int getGameAction(int keyCode)
			{
				// Number keys are checked first, so they win over any platform mapping. Other keys
				// fall back to the standard directions and FIRE, and anything else yields 1024.
				switch (keyCode)
				{
					case KEY_NUM2:
						return 1;
					case KEY_NUM4:
						return 4;
					case KEY_NUM6:
						return 8;
					case KEY_NUM8:
						return 2;
					case KEY_NUM5:
						return 16;
					case KEY_NUM0:
						return 32;
					case KEY_NUM1:
						return 64;
					case KEY_NUM3:
						return 128;
				}

				switch (super.getGameAction(keyCode))
				{
					case UP:
						return 1;
					case DOWN:
						return 2;
					case LEFT:
						return 4;
					case RIGHT:
						return 8;
					case FIRE: 
						return 16;
						
				}

				return 1024;

			}
	
	public void keyPressed(int keyCode){
		pressKey(getGameAction(keyCode));
	}
	
	public void keyReleased(int keyCode){
		releaseKey(getGameAction(keyCode));
	}
	
	public void releaseKey(int flag){
		keyState &= ~flag;
	}
	
	public void pressKey(int flag){
		keyState |= flag;
	}

	public void showFatalError(String message) {
		shutdown();
		// display any Error encountered
		Alert alert = new Alert("fatal error!", message, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert);
	}

	public void shutdown() {
		running = false;
		System.gc();
	}

	public void run() {
		try {
			while(running){
				long beginTime = System.currentTimeMillis();

				screen.update();

				int frameTime = (int)(System.currentTimeMillis() - beginTime);
				// Keeps each frame at least 65 ms long: an update taking 20 ms is followed by a 45
				// ms sleep, and one taking 70 ms by none.
				if (frameTime < 65) {
					try{
						Thread.sleep(65 - frameTime);
					}catch (Exception e) {
					}
				}

			}
		} catch (Exception e) {
			showFatalError(e.toString());
		}
	}
	
	public void loadSounds(){
		for(int i = 0; i < soundNames.length; i++){
			// Set before the attempt so that a failure creating the player can clear it. A missing
			// volume control is ignored and leaves the track marked loaded.
			soundLoaded[i] = true;
			try{
				InputStream is = ResourceArchive.openResource(soundNames[i] + ".mid");
				players[i] = Manager.createPlayer(is,"audio/midi");
				players[i].realize();
				try{
			        VolumeControl lc = (VolumeControl)players[i].getControl("VolumeControl");
			        if (lc != null)
			            lc.setLevel(soundVolumes[i]);
				}catch (Exception e) {
				}
			}catch(Exception e){
				soundLoaded[i] = false;
			}
		}
	}

	public static void playTrack(int id, int num){
		if(!soundLoaded[id]) return;
		try{
		// Whatever was playing is stopped and deallocated first, even when the new track is then
		// muted by its setting.
		if(currentPlayer != null){
			currentPlayer.stop();
			currentPlayer.deallocate();
			
		}
			if(soundTypes[id] == musicType && musicEnabled||
				soundTypes[id] == sfxType && sfxEnabled){
				currentPlayer = players[id];
				// A count of 0 means loop forever (-1), so playSound(9, 0) loops the theme.
				if(num==0){
					currentPlayer.setLoopCount(-1);
				}else{
					currentPlayer.setLoopCount(num);
				}
			currentPlayer.start();
			}			
		}catch (Exception e) {
		}
		
	}
	
	public static void stopSound(int id){
		if(!soundLoaded[id]) return;
		try{		
			// Stops whichever player is current, whatever the id, once that id's track has loaded.
			if(currentPlayer != null){
				currentPlayer.stop();
				currentPlayer.deallocate();
				currentPlayer = null;
			}
		}catch (Exception e) {
		}
		
	}
	
}
