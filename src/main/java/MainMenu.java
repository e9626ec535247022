/*
 * Runs the main menu as a game state: each frame update reads the shared key-state bits from the
 * canvas, moves a pointer over seven menu items or acts on the selected one, and render draws the
 * scroll, the items and the pointer. Repaints happen only when needsRedraw is set, so an idle menu
 * does not redraw every frame. Music and sound choices are made on a native options form and kept
 * as a bitmask in the "settings" record store, and the high score is kept as a short in the
 * "highscore" store. The static loadSettings runs at startup before any menu exists, so those
 * static values are ready when the menu is built.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * When returnState is non-null the menu was opened over a running game, which enables the
 * right-softkey return and the "back" label.
 */
public class MainMenu extends GameState implements CommandListener {
  public Command backCommand = new Command( Strings.get( 33 ),
      Command.BACK, 1 );
  public Command saveCommand = new Command( Strings.get( 22 ),
      Command.BACK, 1 );
  
  //menu item strings
  public String [] menuItems = {
    Strings.get( 15 ),
    Strings.get( 16 ),
    Strings.get( 17 ),
    Strings.get( 18 ),
    Strings.get( 19 ),
    Strings.get( 20 ),
    Strings.get( 21 ),
  };
  
  public Sprite scrollSprite, pointerSprite;
  public ChoiceGroup optionsGroup;
  public Form optionsForm;
  
  public GameState returnState;
  public Displayable returnScreen;
  
  public MainMenu( GameState returnState, Displayable returnScreen )
      throws Exception {
    this.returnState = returnState;
    this.returnScreen = returnScreen;
    //load sprites
    scrollSprite = new Sprite( "scroll.png" );
    pointerSprite = new Sprite( "pointer.png" );
    
    String [] optionList = {
        Strings.get( 28 ),
        Strings.get( 29 ),
    };
    // Checkbox 0 is music and checkbox 1 is sound; saveOptions and commandAction depend on this
    // index order.
    optionsGroup = new ChoiceGroup( "", Choice.MULTIPLE, optionList, null );
    optionsGroup.setSelectedIndex( 0, MainCanvas.musicEnabled );
    optionsGroup.setSelectedIndex( 1, MainCanvas.soundEnabled );
    //sets up the options screen
    optionsForm = new Form( Strings.get( 18 ) );
    optionsForm.append( optionsGroup );
    optionsForm.addCommand( saveCommand );
    optionsForm.setCommandListener( this );
    
    // Clearing the key bits keeps the key press that opened the menu from acting as a selection on
    // the first update.
    game.keyState = 0;
    
    needsRedraw = true;
  }
  
  /**
   * The canvas is shown again after a native form is closed, so the whole scroll must be
   * repainted.
   */
  public void onShow() {
    needsRedraw = true;
  }
  
  /**
   * Writes only when a checkbox differs from the current flags. The store is deleted and rebuilt
   * so that it holds exactly one record, which loadSettings reads as record 1. With music and
   * sound both on, the byte is 1 | 2 = 3. Bit 4 is not written here, so the next loadSettings
   * reads optionFlag as false.
   */
  public void saveOptions() {
    if ( optionsGroup.isSelected( 0 ) != MainCanvas.musicEnabled
        || optionsGroup.isSelected( 1 ) != MainCanvas.soundEnabled ) {
     MainCanvas.musicEnabled = optionsGroup.isSelected( 0 );
      MainCanvas.soundEnabled = optionsGroup.isSelected( 1 );
      try {
        RecordStore.deleteRecordStore( "settings" );
        RecordStore rs = RecordStore.openRecordStore( "settings", true );
        byte [] record = { 0, };
        if ( MainCanvas.musicEnabled ) record[0] |= 1;
        if ( MainCanvas.soundEnabled ) record[0] |= 2;

        rs.addRecord( record, 0, 1 );
        rs.closeRecordStore();
      }
      catch ( Exception e ) {
        e.printStackTrace();
      }
    }
  }

  public static int highScore = 0;
  /**
   * Only a score above the current highScore is stored. writeShort keeps the low 16 bits, giving a
   * two-byte record that loadSettings reads back with readShort.
   */
  public static void saveHighScore(int score) {
    if (score > highScore) {
    	highScore = score;
  	try {
      ByteArrayOutputStream baos =
        new ByteArrayOutputStream();
      DataOutputStream dos =
        new DataOutputStream( baos );
  
      dos.writeShort(score);
      
      byte [] data = baos.toByteArray();
      //delete store if it exists already
      try {
      	// Deleting first leaves the reopened store with a single record at id 1. The failure when
      	// no store exists yet is ignored.
      	RecordStore.deleteRecordStore( "highscore" );
      } catch (Exception e) {}
      
      RecordStore rs = RecordStore.openRecordStore( "highscore", true );
      rs.addRecord( data, 0, data.length );
      rs.closeRecordStore();
    }
  	catch (Exception e) {
  		e.printStackTrace(); 
  	}
    }    
  }
  
  /**
   * On first run the store is empty, so a default byte of 7 (bits 1, 2 and 4) is written and
   * music, sound and optionFlag all start on. The high score is read only when its store holds
   * exactly one record. Any exception leaves the static defaults unchanged.
   */
  public static void loadSettings() {
    try {
      RecordStore rs = RecordStore.openRecordStore( "settings", true );
      
      byte [] settings;
      if ( rs.getNumRecords() == 0 ) {
        settings = new byte[1];
        settings[0] = 7;
        rs.addRecord( settings, 0, 1 );
      }
      else {
        settings = rs.getRecord( 1 );
      }
      
      rs.closeRecordStore();
      MainCanvas.musicEnabled = ( settings[0] & 1 ) != 0;
      
      MainCanvas.soundEnabled = ( settings[0] & 2 ) != 0;
      MainCanvas.optionFlag = ( settings[0] & 4 ) != 0;
      
      RecordStore rs2 = RecordStore.openRecordStore( "highscore", true );
      if (rs2.getNumRecords() == 1) {
        DataInputStream dis = new DataInputStream(
            new ByteArrayInputStream( rs2.getRecord( 1 ) )
        );
        highScore = dis.readShort();
      }
      rs2.closeRecordStore();
    }
    catch (Exception e) {}
  }
  
  /**
   * Handles commands from the help, about and options forms. Making the canvas current again
   * triggers its showNotify, which calls onShow and forces a redraw.
   */
  public void commandAction( Command c, Displayable d ) {
    try {
      if ( c == backCommand ) {
        game.display.setCurrent( game );
      }
      else if ( c == saveCommand ) {
        //save the user options
        saveOptions();
        
        // The theme is started again only when no game is waiting behind the menu. playSound with
        // loop 0 sets an endless loop count.
        if (!MainCanvas.musicEnabled) {
        	// Stop theme if running and not playing game...
        	MainCanvas.stopThemeTrack();
        } else if (returnState == null) {
        	// Play theme if not already running and not playing game
        	MainCanvas.playSound(9, 0);
        }
        
        game.display.setCurrent( game );
      }
    }
    catch ( Exception e ) {
      e.printStackTrace();
    }
  }
  
  // Menu option selector variables
  public boolean showingScore = false;
  public boolean needsRedraw = false;
  public boolean pointerMoved = false;
  public int selectedItem = 0;
  
  /**
   * Does nothing while a native form covers the canvas. Only one input branch runs per frame, and
   * each branch clears keyState so that a held key acts once.
   */
  public void update() throws Exception {
    if ( game.display.getCurrent() != game ) return;
    
    if ( showingScore ) {
      // right softkey closes the high score display
      if ( ( game.keyState & 512 ) != 0 ) {
        showingScore = false;
        game.keyState = 0;
        game.repaint();
        game.serviceRepaints();
      }
      return;
    }
    // left softkey or fire selects
    else if ( game.keyState == 256 || ( game.keyState & 16 ) != 0 ) {
      // Select current menu item.
      switch ( selectedItem ) {
        // Start new game
        case 0:
        	// Frees the menu sprites before starting level 0. The return skips the redraw at the
        	// end, because this menu is no longer current.
        	release(); 
        	GameScreen.levelIndex = 0;
        	game.currentState = new ScrollTextScreen((byte)0);
        	return;
        // Load from saved game slot
        case 1:
        	// Opens the slot list in load mode with this menu as its return state. The constructor
        	// of the slot menu makes its List the current display.
        	game.currentState = new SaveSlotMenu( this, game, null, (byte)1 );
        	break;
        // View current high score.
        case 2:
          showingScore = true;
          game.keyState = 0;
          game.repaint();
          game.serviceRepaints();
          break;
        // Go to options menu.
        case 3:
          game.keyState = 0;
          game.display.setCurrent( optionsForm );
          break;
        // View help instructions.
        case 4:
          Form help = new Form( Strings.get( 19 ) );
          if ( MainCanvas.platform == 1 ) {
            help.append( Strings.get( 25 ) + "\n\n" + Strings.get( 46 ) );
          }
          else {
            help.append( Strings.get( 25 ) + "\n\n" + Strings.get( 47 ) );
          }
          help.addCommand( backCommand );
          help.setCommandListener( this );
          game.keyState = 0;
          game.display.setCurrent( help );
          break;
        // View "about" page.
        case 5:
          Form aboutScreen = new Form( Strings.get( 20 ) );
          Form about = aboutScreen;
          String aboutString = Strings.get( 10 ) + "\n" + ((MIDlet) GameMidlet.instance).getAppProperty("MIDlet-Version") + "\n\n" + Strings.get( 26 ) ;
          String optional = ((MIDlet) GameMidlet.instance).getAppProperty("Macrospace-About-Extra");
          if (optional != null)
          	aboutString += "\n\n" + optional;
          about.append( aboutString );
          about.addCommand( backCommand );
          about.setCommandListener( this );
          game.keyState = 0;
          game.display.setCurrent( about );
          break;
        // Exit game
        case 6:
          ((MIDlet) GameMidlet.instance).notifyDestroyed();
          return;
      }
    }
    //right softkey went back to game
    else if ( game.keyState == 512 ) {
      // showNotify clears keyState again and calls the game state's onShow, so it resumes as if
      // the canvas had just been shown.
      if ( returnState != null ) {
        game.currentState = returnState;
        game.keyState = 0;
        game.showNotify();
      }
    }
    else if ( ( game.keyState & 1 ) != 0 ) {
      // Moving up from item 0 wraps to item 6, and moving down from item 6 wraps to item 0.
      selectedItem--;
      if ( selectedItem < 0 ) selectedItem = menuItems.length - 1;
      game.keyState = 0;
      needsRedraw = true;
      pointerMoved = true;
    }
    else if ( ( game.keyState & 2 ) != 0 ) {
      selectedItem++;
      if ( selectedItem >= menuItems.length ) selectedItem = 0;
      game.keyState = 0;
      needsRedraw = true;
      pointerMoved = true;
    }
      // This is the only place update repaints for pointer moves. serviceRepaints blocks until
      // render has run, so both flags can be cleared safely afterward.
      if ( needsRedraw ) {
        game.repaint();
        game.serviceRepaints();
        needsRedraw = false;
        pointerMoved = false;
      }
    }
   
   
   
  public void render( Graphics g ) {
    Font f = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    
    // After a pointer move only a column at x = 30, from y = 45 down to 45 pixels above the
    // bottom, is redrawn. The scroll covers the old pointer there and the pointer is drawn at its
    // new row. With a 12-pixel font and item 2 selected, the pointer y is 45 + 2 * 15 + 2 = 77.
    if (pointerMoved == true) {
      g.setColor(156, 138, 115);
      g.setClip( 30, 45, pointerSprite.width, game.screenHeight - 90 );
      
      scrollSprite.draw( g, 0, 0 );
      pointerSprite.draw( g, 30, 45 + selectedItem * (f.getHeight() + 3) + 2 );
    } else {
      scrollSprite.draw( g, 0, 0 );
    
      if ( showingScore ) {
        g.setColor( 0x000000 );
        g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM ) );
        g.drawString(Strings.get( 17 ), game.screenWidth / 2, game.screenHeight / 2,
            Graphics.BOTTOM | Graphics.HCENTER );
        
        g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
      
        g.drawString( Strings.get( 27 ) + " " + highScore, game.screenWidth / 2, game.screenHeight / 2 + 10,
            Graphics.TOP | Graphics.HCENTER );
        g.setColor( 0xFFFFFF );
      // Draw "back" label
      g.drawString(Strings.get( 33 ), game.screenWidth, game.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT );
        
      } else {
      int y = 45;
      g.setFont( f );
      
      // Rows are spaced at the font height plus 3 pixels, matching the pointer formula so that the
      // pointer lines up with its item.
      for ( int i = 0; i < menuItems.length; ++i ) {
        //draw each menu item
        g.drawString( menuItems[i], 38, y, Graphics.TOP | Graphics.LEFT );
        y += f.getHeight() + 3;
      }
      g.setColor( 0xFFFFFF);
      // Draw "select" label
      g.drawString(Strings.get( 24 ), 0, game.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT );
      
      if (returnState != null )
        // Draw "back" label
        g.drawString(Strings.get( 33 ), game.screenWidth, game.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT );
      
      pointerSprite.draw( g, 30, 45 + selectedItem * (f.getHeight() + 3) + 2 );
      }
    }
  }
  
  
  /**
   * Also releases the game state this menu would return to, because starting a new game abandons
   * it.
   */
  public void release() {
    scrollSprite = null;
    pointerSprite = null;
    
    if ( returnState != null )
      returnState.release();
  }
}
