import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas that runs the game loop on its own thread and routes paint and key events to
 * currentState. Keys are kept as a bit mask in keyState, not as key codes.
 */
public class MainCanvas extends FullCanvas
  implements Runnable, CommandListener
{
  
  public Display display;            // the Display object
  private boolean running;         // true while the main game loop is running

  public GameState currentState;
  
  public int screenWidth; // screen width
  public int screenHeight; // screen height
  
  public MainCanvas(MIDlet midlet) throws Exception {
    super();
    running = false;
    //set up the canvas
    screenWidth = getWidth();
    screenHeight = getHeight();
    display = Display.getDisplay( midlet );
    // This must be set before any state is built, because states reach the canvas only through
    // GameState.game.
    GameState.game = this;
    // Load the localized strings
    Strings.load("/local.bin");
	
    // The label comes from the strings table, so this has to follow Strings.load.
    backCommand = new Command( Strings.get(33), Command.BACK, 1 );
    
    //run the game in its own thread
    new Thread( this ).start();
  }
  
  public static int identity(int x)
  {
  	return x;
  }
  
  /**
   * Clearing keyState stops a key that was down when focus left from staying pressed.
   */
  public void showNotify() {
    //gets called when the screen gets the focus, usually
    //when the game switches back from another app
    //like the phone menu
    keyState = 0;
    if (currentState != null) {
      currentState.onShow();
    }
  }
  
  public void hideNotify() {
    //gets called when the screen stops having focus, usually
    //when the game switches to another app like the phone menu
    if (currentState != null) {
      currentState.onHide();
    }
  }
  
  private Sprite [] digitSprites;
  
  /**
   * Every character must be '0' to '9', or the array index goes out of range. Glyphs sit 7 px
   * apart, so "120" draws at x, x+7 and x+14.
   */
  public void drawDigits( Graphics g, String s, int x, int y ) {
    //draw the string by using the digit sprites
  	int n = s.length();
  	for (int i = 0, off = 0; i < n; i++, off++) {
  		digitSprites[s.charAt(off) - '0'].draw(g, x, y);
  		x += 7;
  	}
  }
  
  // Renders the game onto the phone screen
  public void paint( Graphics g ) {
    // Until run() has finished loading, and again after halt(), only string 42 is drawn, centred
    // on a white screen.
    if ( !running ) {
      g.setColor( 0xFFFFFF );
      g.fillRect( 0, 0, screenWidth, screenHeight );
      g.setColor( 0 );
      g.drawString( Strings.get( 42 ),
          screenWidth / 2,
          ( screenHeight - g.getFont().getHeight() ) / 2,
          Graphics.TOP | Graphics.HCENTER );
    }
    else {
      currentState.render( g );
    }
  }
  
  
  /**
   * Set once in run() from the microedition.platform property.
   */
  public static byte platform = 0; // 1 = Nokia 3650, 2 = N-Gage
  public Displayable returnScreen;
  public Command backCommand;
  public void showMessage( String title, String message, Displayable next ) {
    returnScreen = next;
    Form f = new Form( title );
    f.append( message );
    f.setCommandListener( this );
    f.addCommand( backCommand );
    
    display.setCurrent( f );
  }
  
  public void commandAction( Command c, Displayable d ) {
    if ( c == backCommand ) {
      //returned from a form, just go back to the game!
      display.setCurrent( (Displayable) returnScreen );
    }
  }
  
  
  public static boolean soundEnabled = true;
  public static boolean musicEnabled = true;
  public static boolean optionFlag = true;
  
  
  //keyboard input, mapped onto key state bits
  public int getGameAction( int keyCode ) {
    switch ( keyCode ) {
      case -7: // right softkey
        return 512;
      case -6: // left softkey
        return 256;
    }
    
    switch ( platform ) {
    
      case 0:
      default:
        switch ( keyCode ) {
          case '7':
          case '0':
            return 32;
          case '1':
            return 64;
          case '3':
            return 128;
        }
        break;
        
        
      // Nokia 3650
      case 1:
        switch ( keyCode ) {
          case '5':
          case '#':
            return 16;
          case '9':
          case '6':
            return 32;
        }
        break;
    }
    
    switch ( super.getGameAction( keyCode ) ) {
      case UP:
        return 1;
      case LEFT:
        return 4;
      case RIGHT:
        return 8;
      case DOWN:
        return 2;
      case FIRE:
        return 16;
      default:
        return 1024;
    }
  }
  
  // GLOBAL KEY STATE
  // bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 256 left softkey, 512 right softkey
  public int keyState = 0;
  
  public void keyPressed( int keyCode ) {
    // Bits are ORed in, so several keys can be held at once.
    keyState |= getGameAction( keyCode );
  }
  
  public void keyReleased( int keyCode ) {
    releaseKey( getGameAction( keyCode ) );
  }
  
  /**
   * The argument is a key-state bit mask, not a key code. Bits outside the mask stay set.
   */
  public void releaseKey( int keyCode ) {
    keyState &= ~keyCode;
  }
  
  
  // Report an unrecoverable error and exit
  public void showFatalError( String error ) {
    // The loop is stopped first so no further update runs behind the alert.
    halt();
    Alert alert = new Alert("fatal error!", error, null, AlertType.ERROR );
    alert.setTimeout( Alert.FOREVER );
    display.setCurrent( alert );
  }
  
  // Stop the game loop
  public void halt() {
    running = false;
    System.gc();
  }
  
  // The game loop
  public void run()  {
    try {
      // "3650" anywhere in the property gives 1, and "n-gage" in any case gives 2. A missing
      // property leaves 0.
      String p = System.getProperty( "microedition.platform" );
      if ( p != null ) {
        p = p.trim();
        if ( p.indexOf( "3650" ) != -1 )
          platform = 1;
        else if ( p.toLowerCase().indexOf( "n-gage" ) != -1 )
          platform = 2;
      }
      
      playTheme();
      loadSounds();
      
      // Get the save slots from the RMS
      SaveSlotMenu.loadSlots();
      
      // Get settings and high score, then the digit sprites
      MainMenu.loadSettings();
      Sprite digits = new Sprite( "numbers.png" );
      digitSprites = new Sprite[10];
      for (int i = 0; i < digitSprites.length; i++)
      	digitSprites[i] = new Sprite( digits, i, 0, 7, 9 );
            
      currentState = new SplashScreen( true );
      // This is set only after all loading, so paint switches from the loading text to the state's
      // render.
      running = true;
      repaint();
      serviceRepaints();
      // Frames last at least 65 ms: an update that takes 20 ms is followed by a 45 ms sleep.
      // Slower frames are not made up. States trigger their own repaints.
      while ( running ) {
        long startTime = System.currentTimeMillis();
        
        
        // Get input and update game state
        currentState.update();
        // Sleep if the update-render cycle was very quick
        int timeTaken = (int) ( System.currentTimeMillis() - startTime );
        if ( timeTaken < 65 ) {
          try {
            Thread.sleep( 65 - timeTaken );
          }
          catch (Exception e) {}
        }
      }
      
    }
    catch (Exception e) {
      // Any exception from loading or from an update ends the game with a fatal alert.
      showFatalError( e.toString() );
    }
  }
  
  
  // Sound code
  
  public static void noOp(int value)
  {
  }
  
  public static void playSound(int sound, int repeat)
  {
  	playTrack(sound, repeat);
  }
  
  public static void stopSound(int sound) 
  {
  	stopTrack(sound);
  }
  public static void stopThemeTrack()
  {
  	stopSound(9);
  }
  /**
   * Indices 0 to 8 are sound effects and 9 is the theme. An entry stays null if loading failed.
   */
  public static Player [] players = new Player[10];
  public static Player currentPlayer;
  public static String [] soundNames = {
		  "throw_axe",
		  "hit_enemy",
		  "get_hit",
		  "pick_up_fruit",
		  "powerup",
		  "finish_level",
		  "die",
		  "extra_life",
		  "kill_enemy",	
		  "theme", // Music
	};
  // Loads sound samples from the resources when the game starts
  public void loadSounds() {
    // Only the effects are loaded here; the theme is loaded in playTheme. A failed file is skipped
    // and its slot left null.
    for (int i = 0; i < 9; i++)
    {
      try {
        InputStream is = openResource(soundNames[i] + ".mid");
        players[i] = Manager.createPlayer(is, "audio/midi");
        players[i].realize();
        players[i].prefetch();
      }
      catch (Exception e) {}
    }
  }
  
  public static void playTheme()
  {
  	try
  	{
  		InputStream is = openResource(soundNames[9] + ".mid");
  		players[9] = Manager.createPlayer(
      		is,    "audio/midi");
      	        
      	// No need to start playing immediately
      	players[9].realize();
       players[9].prefetch();
       // Set audio volume to 80%.
       VolumeControl vc = (VolumeControl) 	players[9].getControl("VolumeControl");
       if (vc != null) {
            vc.setLevel(80);
      }
  	}
  	catch (Exception e) { e.printStackTrace(); }
  }
  public static void playTrack(int track, int loop)
  {
  	try
  	{
  		// Only one player sounds at a time. Any new track stops and rewinds the previous one,
  		// theme included.
  		if (currentPlayer != null)
  		{
  			currentPlayer.stop();
  			currentPlayer.setMediaTime(0L);
  		}
  		// track 9 is the music theme, the others are sound effects
  		if ((track == 9 && musicEnabled) ||
  				(track != 9 && soundEnabled))
  		{
	  		// A loop value of 0 means repeat forever, because -1 is the endless loop count.
	  		currentPlayer = players[track];
	  		if (loop == 0)
	  			currentPlayer.setLoopCount(-1);
	  		else
	  			currentPlayer.setLoopCount(loop);
	  		currentPlayer.start();
  		}
  	}
  	catch (Exception e) {}
  }
  public static void stopTrack(int track)
  {
  	try
  	{
	  	players[track].stop();
	  	players[track].setMediaTime(0L);
	  	// This is cleared only if the track is current, so a later playTrack does not stop it
	  	// again.
	  	if (currentPlayer == players[track])
	  		currentPlayer = null;
  	}
  	catch (Exception e) {}
  }
  // Opens a resource from the /res/ folder of the jar
  public static InputStream openResource(String name) throws Exception
  {
  	return GameMidlet.instance.getClass().getResourceAsStream("/res/" + name);
  }
}
