/*
 * Runs one level of a tile-based side-scroller on a Java ME canvas. It loads tile properties, the
 * background and the map from resource archives, builds pickups, enemies and exits from the map's
 * entity records, and on each update advances game time, wakes nearby actors, ticks them and
 * checks for level end, death and game over. Dormant actors wait in a coarse spatial grid and move
 * into activeActors and the layer-sorted drawList once they come within 250 pixels of the player;
 * removals are applied only after every tick has run. render paints in a fixed order using
 * camX/camY from setCamera, and static fields carry level, score and lives across screens until
 * resetProgress restores them.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Screen implements CommandListener {
   /**
    * Selecting this command injects key code 256 through canvas.pressKey, which is one of the two
    * codes update checks before opening the menu.
    */
   public Command menuCommand = new Command(Strings.get(14), Command.SCREEN, 1);
   public short panelHeight;
   /**
    * These defaults are replaced in loadLevel, where a cell spans the full map height and the
    * width is split into entityCount / 5 + 1 columns.
    */
   public static int gridCellW = 150;
   public static int gridCellH = 150;
   public static int gridCols;
   public static int gridRows;
   public AnimatedSprite[] spriteCache;
   public static final String[] spriteNames = new String[]{"anime0", "pickups", "axe1", "axe2", "troll0", "troll1", "spider0", "spider1", "spider2", "fish", "shooter0", "shooter1", "npc", "boat", "explosion", "pickupfx", "smoke", "shot", "dragonhead", "dragonneck", "fireball", "axe0"};
   /**
    * Indexed by actor type 0 to 32, giving the slot in spriteNames and spriteCache. Several types
    * share a slot: types 1 to 7 all map to slot 1.
    */
   public static final byte[] spriteSlots = new byte[]{0, 1, 1, 1, 1, 1, 1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 9, 9, 10, 11, 12, 12, 12, 12, 13, 18, 19, 14, 15, 16, 17, 20, 21};
   /**
    * Indexed by weaponLevel 0 to 2; these are actor types, so they pass through spriteSlots before
    * a sprite file is chosen.
    */
   public static final byte[] weaponSprites = new byte[]{32, 8, 9};
   public static final String[] tileNames = new String[]{"tiles0", "tiles0", "tiles1"};
   public static final String[] bgNames = new String[]{"bg0", "bg1", "bg2"};
   public static final String[] themeNames = new String[]{Strings.get(11), Strings.get(12), Strings.get(13)};
   /**
    * One pair per theme: the first color fills the band above the background strip and the second
    * fills the area below it.
    */
   public static final int[][] themeColors = new int[][]{{-4726536, -16036986}, {-7566493, -15972482}, {-15194040, -512}};
   /**
    * Per theme, the two tile indices that the wheel animators alternate between.
    */
   public static final byte[][] wheelTiles = new byte[][]{{14, 15}, {14, 15}, {12, 13}};
   /**
    * Maps the nine levels to themes, three consecutive levels per theme, so level % 3 gives the
    * stage within a theme.
    */
   public static final byte[] levelTheme = new byte[]{0, 0, 0, 1, 1, 1, 2, 2, 2};
   public byte currentTheme = -1;
   /**
    * Indexed as solid[tileValue][property]. Row tileCount is the border row, used for map cells
    * stored as -1.
    */
   public boolean[][] solid;
   public static final boolean[] outsideSolid = new boolean[]{false, false, false, true, false};
   /**
    * The number of real tile types. It is also the value stored for -1 map cells, and drawing
    * skips any value at or above it.
    */
   public static byte tileCount;
   public static final boolean[] borderSolid = new boolean[]{false, false, false, true, false};
   public short viewWidth;
   public short viewHeight;
   public short originX;
   public short originY;
   public short centerX;
   public short centerY;
   public short mapPixelW;
   public short mapPixelH;
   public short camX;
   public short camY;
   public short hudLeft;
   public short hudTop;
   public short hudW;
   public short hudH;
   public short tileW = 16;
   public short tileH = 16;
   public short halfTileW;
   public short halfTileH;
   public short mapCols;
   public short mapRows;
   private Font menuFont;
   private Sprite sunset;
   private Image bgImage;
   public Sprite panel;
   public Sprite gameOver;
   public Sprite[] tileSprites;
   public boolean hudDirty = true;
   public Random random;
   public byte[][] tiles;
   /**
    * update treats 3 as finished, opening credits; 2 as the end zone having been reached; and 1 as
    * game over.
    */
   public byte state;
   private int counter = 0;
   public long startTime = 0L;
   /**
    * Game time in milliseconds, which advances 50 per update rather than following the wall clock.
    */
   public long time = 0L;
   public static byte levelIndex = 0;
   public static short score = 0;
   public static byte shieldLevel = 1;
   public static byte weaponLevel = 0;
   public static byte coins = 0;
   public static byte lives = 2;
   public FrameAnimator wheelLeft;
   public FrameAnimator wheelRight;
   public Player2 player;
   public Bounds leftBound;
   public Bounds rightBound;
   public Vector pendingSprites = new Vector();
   /**
    * While non-null, update ticks only this enemy, and render draws it after every other actor.
    */
   public Enemy2 focusEnemy = null;
   public boolean showingMessage = false;
   public String[] messageLines = new String[0];
   public int messageDuration = 1500;
   public long messageStart;
   public boolean followingIntro = false;
   /**
    * Indexed as grid[col][row]. Each cell is a Vector of dormant actors that have not yet come
    * within range of the player.
    */
   public Vector[][] grid;
   public long gameOverStart;
   public Vector activeActors = new Vector();
   public Vector drawList = new Vector();
   public Vector removedActors = new Vector();
   /**
    * The activation window, which spans 250 pixels in each direction around the player's worldX
    * and worldY.
    */
   public int viewLeft;
   public int viewRight;
   public int viewTop;
   public int viewBottom;
   private Actor cameraTarget;
   /**
    * While true, setCamera leaves camX unchanged and only moves the camera vertically.
    */
   public boolean lockX = false;

   /**
    * Actor.game is assigned before loadLevel, which creates the level's actors. The level loaded
    * is the static levelIndex, so a new screen resumes the saved progress.
    */
   public GameScreen() throws Exception {
      this.random = new Random();
      this.menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      Actor.game = this;
      ResourceArchive.loadArchive("/res2.pak");
      this.gameOver = new Sprite("gameover.png");
      this.panel = new Sprite("panel.png");
      this.viewWidth = GameCanvas.screenWidth;
      this.viewHeight = GameCanvas.playHeight;
      this.halfTileW = (short)(this.tileW / 2);
      this.halfTileH = (short)(this.tileH / 2);
      this.loadLevel(levelIndex, false);
      this.state = 0;
      this.startTime = System.currentTimeMillis();
   }

   public static void resetProgress() {
      levelIndex = 0;
      score = 0;
      shieldLevel = 1;
      weaponLevel = 0;
      coins = 0;
      lives = 2;
   }

   public void onShow() {
      canvas.addCommand(this.menuCommand);
      canvas.setCommandListener(this);
      this.hudDirty = true;
   }

   public void onHide() {
      canvas.removeCommand(this.menuCommand);
      canvas.setCommandListener(null);
   }

   public void commandAction(Command command, Displayable displayable) {
      if(command == this.menuCommand) {
         canvas.pressKey(256);
      }

   }

   /**
    * queue records which Vector currently holds the actor, which prevents a second insertion into
    * the same cell. An actor positioned outside the grid is left where it is.
    */
   public void addToGrid(Actor actor) {
      Vector cell = this.gridCellAt(actor.worldX, actor.worldY);
      if(cell != null && actor.queue != cell) {
         actor.queue = cell;
         cell.addElement(actor);
      }

   }

   /**
    * The actor is inserted before the first element whose layer is greater than or equal to its
    * own. For example, adding layer 2 to layers [1,2,2,3] puts it at index 1, ahead of the
    * existing 2s. An empty list simply appends it.
    */
   private void insertSorted(Vector list, Actor actor) {
      int size = list.size();
      for(int index = 0; index < size; ++index) {
         Actor other = (Actor)list.elementAt(index);
         if(actor.layer <= other.layer) {
            list.insertElementAt(actor, index);
            return;
         }
      }

      list.addElement(actor);
   }

   private void insertDrawSorted(Actor actor) {
      int size = this.drawList.size();

      for(int index = 0; index < size; ++index) {
         Actor other = (Actor)this.drawList.elementAt(index);
         if(actor.layer <= other.layer) {
            this.drawList.insertElementAt(actor, index);
            return;
         }
      }

      this.drawList.addElement(actor);
   }

   /**
    * Java integer division truncates toward zero, so an x from -149 to -1 still maps to column 0;
    * null is returned only once the cell index actually falls outside the grid.
    */
   public Vector gridCellAt(int x, int y) {
      int col = x / gridCellW;
      int row = y / gridCellH;
      return col >= 0 && row >= 0 && col < this.grid.length && row < this.grid[0].length?this.grid[col][row]:null;
   }

   /**
    * Returns null for a type whose slot has not yet been filled by loadSprite.
    */
   public AnimatedSprite spriteFor(byte type) {
      return this.spriteCache[spriteSlots[type]];
   }

   /**
    * Each slot is loaded lazily and only once. spriteCache is replaced only when the theme
    * changes, so within a theme, sprites loaded for earlier levels are reused.
    */
   public void loadSprite(byte type) throws Exception {
      byte slot = spriteSlots[type];
      if(this.spriteCache[slot] == null) {
         this.spriteCache[slot] = new AnimatedSprite(spriteNames[slot]);
      }

   }

   public void loadLevel(int level, boolean respawn) throws Exception {
      // All actor lists are emptied so that no actor carries over. respawn is true when reloading
      // after a death, which suppresses upgrade pickups the player already has.
      this.activeActors.removeAllElements();
      this.drawList.removeAllElements();
      this.removedActors.removeAllElements();
      this.pendingSprites.removeAllElements();
      this.grid = null;
      ResourceArchive.loadArchive("/res2.pak");
      // Theme assets (tile properties, tile images, background and wheel animators) are rebuilt
      // only when the theme changes.
      if(this.currentTheme != levelTheme[level]) {
         this.spriteCache = new AnimatedSprite[spriteNames.length];
         byte theme = levelTheme[level];
         // The file holds a short tile-type count, then a short property count that is one less
         // than propCount, then one byte per tile for each property except the last.
         DataInputStream propStream = new DataInputStream(ResourceArchive.openResource(tileNames[theme] + ".prop"));
         short tileTypes = propStream.readShort();
         tileCount = (byte)tileTypes;
         // The final property column is not read from the file: it is true only for tiles 4 and 7.
         // For example, if the file gives 3, propCount becomes 4 and column 3 is built here.
         short propCount = (short)(propStream.readShort() + 1);
         this.solid = new boolean[tileTypes + 1][propCount];

         short index;
         for(index = 0; index < tileTypes; ++index) {
            for(short prop = 0; prop < propCount; ++prop) {
               if(prop == propCount - 1) {
                  if(index != 4 && index != 7) {
                     this.solid[index][prop] = false;
                  } else {
                     this.solid[index][prop] = true;
                  }
               } else {
                  this.solid[index][prop] = propStream.readByte() != 0;
               }
            }
         }

         // The border row is replaced by the shared static array, so writing into solid[tileCount]
         // would also change borderSolid.
         this.solid[tileCount] = borderSolid;
         Sprite background = new Sprite(bgNames[theme] + ".png");
         this.bgImage = null;
         // bgImage is as wide as the screen and tiles the background at 32-pixel steps.
         // screenWidth / 32 + 1 copies cover the partial last step: a width of 176 draws 6 copies
         // spanning 192 pixels.
         this.bgImage = Image.createImage(GameCanvas.screenWidth, background.height);
         Graphics bgGraphics = this.bgImage.getGraphics();

         for(index = 0; index < GameCanvas.screenWidth / 32 + 1; ++index) {
            background.draw(bgGraphics, index * 32, 0);
         }

         // panelHeight is the height of the sky band that drawBackground fills above the
         // background strip.
         if(theme == 1) {
            this.panelHeight = 86;
         } else {
            this.panelHeight = 118;
         }

         this.tileSprites = new Sprite[tileTypes];

         for(index = 0; index < tileTypes; ++index) {
            this.tileSprites[index] = new Sprite(tileNames[theme] + "_" + index + ".png");
         }

         // The two frame lists are in opposite order, so the left and right animators always show
         // different tiles.
         this.wheelLeft = new FrameAnimator(this, new Sprite[]{this.tileSprites[wheelTiles[theme][0]], this.tileSprites[wheelTiles[theme][1]]}, wheelTiles[theme][0], 200);
         this.wheelRight = new FrameAnimator(this, new Sprite[]{this.tileSprites[wheelTiles[theme][1]], this.tileSprites[wheelTiles[theme][0]]}, wheelTiles[theme][1], 200);
         this.currentTheme = theme;
      }

      // The map holds an int column count and an int row count, then one byte per cell in
      // column-major order, then an int count of 4-byte records that are skipped, then the entity
      // count and entity records.
      DataInputStream mapStream = new DataInputStream(ResourceArchive.openResource(level + ".map"));
      this.mapCols = (short)mapStream.readInt();
      this.mapRows = (short)mapStream.readInt();
      this.tiles = null;
      this.tiles = new byte[this.mapCols][this.mapRows];

      for(short col = 0; col < this.mapCols; ++col) {
         for(short row = 0; row < this.mapRows; ++row) {
            this.tiles[col][row] = mapStream.readByte();
            if(this.tiles[col][row] == -1) {
               this.tiles[col][row] = tileCount;
            }
         }
      }

      // The factor of 16 matches tileW.
      this.mapPixelW = (short)(this.mapCols * 16);
      this.mapPixelH = (short)(this.mapRows * 16);
      mapStream.skip(mapStream.readInt() * 4);
      int entityCount = mapStream.readInt();
      // For example, a 640-pixel-wide map with 12 entities gives cellCount 3 and gridCellW 213.
      // Since 640 % 213 is 1, gridCols becomes 4. The map must be at least cellCount pixels wide,
      // or gridCellW is 0 and the division below throws.
      int cellCount = entityCount / 5 + 1;
      gridCellH = this.mapPixelH;
      gridCellW = this.mapPixelW / cellCount;
      gridCols = this.mapPixelW / gridCellW;
      if(this.mapPixelW % gridCellW != 0) {
         ++gridCols;
      }

      gridRows = this.mapPixelH / gridCellH;
      if(this.mapPixelH % gridCellH != 0) {
         ++gridRows;
      }

      this.grid = new Vector[gridCols][gridRows];

      for(int col = 0; col < gridCols; ++col) {
         for(int row = 0; row < gridRows; ++row) {
            this.grid[col][row] = new Vector();
         }
      }

      // The sprites for the player, the current weapon and the shared effect types are loaded
      // whatever entities the map lists.
      ResourceArchive.loadArchive("/res1.pak");
      this.loadSprite((byte)0);
      this.loadSprite(weaponSprites[weaponLevel]);
      this.loadSprite((byte)27);
      this.loadSprite((byte)28);
      this.loadSprite((byte)1);
      this.loadSprite((byte)30);
      this.loadSprite((byte)29);

      // Each record is a byte type and two shorts for position. Enemy types and type 25 read one
      // more short, so record lengths depend on type and must match the file exactly.
      for(short index = 0; index < entityCount; ++index) {
         byte type = mapStream.readByte();
         short x = mapStream.readShort();
         short y = mapStream.readShort();
         this.loadSprite(type);
         switch(type) {
         case 1:
            new Pickup(type, x, y, false, false);
            break;
         case 2:
         case 3:
         case 4:
            new Pickup(type, x, y, false, false);
            break;
         case 5:
         case 6:
            new Pickup(type, x, y, false, false);
            break;
         case 7:
            // On a respawn, each upgrade pickup is placed again only if the player lacks that
            // level: shield still at 1, or weapon below 1 or 2.
            if(!respawn || shieldLevel == 1) {
               new Pickup(type, x, y, false, false);
            }
            break;
         case 8:
            if(!respawn || weaponLevel < 1) {
               new Pickup(type, x, y, false, false);
            }
            break;
         case 9:
            if(!respawn || weaponLevel < 2) {
               new Pickup(type, x, y, false, false);
            }
            break;
         default:
            switch(type) {
            case 10:
            case 11:
               Enemy.createPatroller(type, x, y, 8, mapStream.readShort());
               break;
            case 12:
            case 13:
            case 14:
               Enemy.createBouncer(type, x, y, Enemy.DIR_DOWN, mapStream.readShort());
               break;
            case 15:
            case 16:
            case 17:
               Enemy.createFlyer(type, x, y, mapStream.readShort());
               break;
            case 18:
            case 19:
               Enemy.createGuard(type, x, y, mapStream.readShort());
               break;
            case 20:
            case 21:
            case 22:
            case 23:
               new Enemy2(type, x, y, mapStream.readShort(), false);
               break;
            default:
               switch(type) {
               case 25:
                  // The exit also needs sprite types 26 and 31. After creating it, control falls
                  // through to the break. Types 24 and 26 to 32 read no extra data.
                  this.loadSprite((byte)26);
                  this.loadSprite((byte)31);
                  new Exit(x, y, mapStream.readShort());
               case 26:
               case 27:
               case 28:
               case 29:
               case 30:
               case 31:
               default:
                  break;
               case 32:
               }
            }
         }
      }

      // The sunset sprite exists only in theme 1 and is kept between levels of that theme.
      if(this.currentTheme == 1) {
         if(this.sunset == null) {
            this.sunset = new Sprite("sunset.png");
         }
      } else {
         this.sunset = null;
      }

      this.followingIntro = false;
      this.leftBound = null;
      this.rightBound = null;
      // The first stage of a theme places the player on the left boundary marker and shows the
      // theme name. Later stages start the player just off the left edge, walking with
      // followingIntro set, and show the name with the stage number, so level 4 shows the theme 1
      // name with " . 2".
      if(level % 3 == 0) {
         this.loadSprite((byte)24);
         this.leftBound = new Bounds(-this.spriteFor((byte)24).width(), (this.mapRows - 1) * this.tileH - 4, 0, 1, 1);
         this.player = new Player2(this.leftBound.worldX, this.leftBound.worldY - this.spriteFor((byte)0).height() + 8);
         this.player.setAnimation(0);
         this.showMessage(themeNames[this.currentTheme]);
      } else {
         // Stage 3 of each theme, except level 8, also gets a right boundary five tiles before the
         // right end.
         if(level != 8 && level % 3 == 2) {
            this.loadSprite((byte)24);
            this.rightBound = new Bounds((this.mapCols - 5) * 16, (this.mapRows - 1) * this.tileH - 4, 0, 1, 1);
         }

         this.player = new Player2(-this.spriteFor((byte)0).width() + 1, (this.mapRows - 1) * this.tileH - this.spriteFor((byte)0).height());
         this.player.setAnimation(8);
         this.followingIntro = true;
         this.showMessage(themeNames[this.currentTheme] + " . " + (level % 3 + 1));
      }

      this.cameraTarget = this.player;
      // The archive is released only after all sprites and entities have been loaded.
      ResourceArchive.unload();
      this.hudH = 32;
      this.hudW = (short)canvas.width;
      this.originX = 0;
      this.originY = 0;
      this.centerX = (short)(this.viewWidth / 2);
      this.centerY = (short)(this.viewHeight / 2);
      this.hudLeft = this.originX;
      // The HUD is a 32-pixel strip along the bottom of the canvas.
      this.hudTop = (short)(canvas.height - this.hudH);
      this.lockX = false;
      // Centering here means the first frame is already clamped to the map.
      this.centerCamera();
      GameCanvas.playSound(10, 0);
   }

   /**
    * Lines are wrapped to the screen width in the menu font. Timing uses game time, so the default
    * 1500 ms lasts 30 updates.
    */
   public void showMessage(String text) {
      this.showingMessage = true;
      this.messageLines = CreditsScreen.wrapText(text, GameCanvas.screenWidth, this.menuFont);
      this.messageStart = this.time;
   }

   public void update() throws Exception {
      // Nothing advances while another displayable is current.
      if(canvas.display.getCurrent() == canvas) {
         if(this.state == 3) {
            MenuScreen.saveHighScore(score);
            this.release();
            canvas.setScreen(new CreditsScreen((byte)1));
            return;
         } else if(this.focusEnemy != null) {
            this.focusEnemy.tick();
         } else {
            // Each update counts as 50 ms of game time. Message, game-over and state timers all
            // run on time, so they pause while a focus enemy ticks alone.
            this.time += 50L;
            // The menu is handed this screen so that play can be resumed.
            if(canvas.keyState == 256 || canvas.keyState == 512) {
               canvas.setScreen(new MenuScreen(this, canvas));
               return;
            }

            if(this.showingMessage && this.time - this.messageStart >= this.messageDuration) {
               this.showingMessage = false;
            }

            this.viewLeft = this.player.worldX - 250;
            this.viewRight = this.player.worldX + 250;
            this.viewTop = this.player.worldY - 250;
            this.viewBottom = this.player.worldY + 250;
            // Cell indices are clamped to the grid, since the window can extend past the map on
            // any side.
            int firstCol = this.viewLeft / gridCellW;
            if(firstCol < 0) {
               firstCol = 0;
            }

            int firstRow = this.viewTop / gridCellH;
            if(firstRow < 0) {
               firstRow = 0;
            }

            int lastCol = this.viewRight / gridCellW;
            if(lastCol >= gridCols) {
               lastCol = gridCols - 1;
            }

            int lastRow = this.viewBottom / gridCellH;
            if(lastRow >= gridRows) {
               lastRow = gridRows - 1;
            }

            // Actors that come within range of the player move from their grid cell to the active list
            for(int col = firstCol; col <= lastCol; ++col) {
               for(int row = firstRow; row <= lastRow; ++row) {
                  Vector cell = this.grid[col][row];
                  int cellSize = cell.size();

                  for(int index = 0; index < cellSize; ++index) {
                     Actor actor = (Actor)cell.elementAt(index);
                     // This is an overlap test between the window and the actor's bounding box.
                     if(this.viewRight > actor.worldX && this.viewBottom > actor.worldY && this.viewLeft < actor.worldX + actor.width() && this.viewTop < actor.worldY + actor.height()) {
                        actor.queue.removeElement(actor);
                        this.insertSorted(this.activeActors, actor);
                        this.insertDrawSorted(actor);
                        actor.queue = this.activeActors;
                        // removeElement shifts later elements down, so stepping back keeps the
                        // next actor from being skipped. An activated actor is not returned to the
                        // grid here.
                        --cellSize;
                        --index;
                     }
                  }
               }
            }

            // The count is taken before the loop, so actors added during ticks are first ticked on
            // the next update. removedActors is applied only after the loop, which keeps these
            // indices valid.
            int activeCount = this.activeActors.size();

            for(int index = 0; index < activeCount; ++index) {
               ((Actor)this.activeActors.elementAt(index)).tick();
            }

            int removedCount = this.removedActors.size();

            for(int index = 0; index < removedCount; ++index) {
               Actor removed = (Actor)this.removedActors.elementAt(index);
               this.activeActors.removeElement(removed);
               this.drawList.removeElement(removed);
            }

            this.removedActors.removeAllElements();
            this.wheelLeft.advance();
            this.wheelRight.advance();
            Pickup.toggleBob();
            // The intro walk ends, and running begins, once worldX reaches 32.
            if(this.followingIntro && this.player.worldX >= 32) {
               this.player.beginRun();
               this.followingIntro = false;
            }

            // Moving two tiles past the right edge of the map completes the level: levelIndex
            // advances and the save-slot screen opens.
            if(this.player.worldX >= (this.mapCols + 2) * 16) {
               ++levelIndex;
               canvas.setScreen(new SaveSlotsScreen(this, canvas, this, (byte)0));
               this.startTime = this.time;
               return;
            }

            // The end zone is the last two columns within the bottom three rows, and only while
            // playerState is 0. Setting state 2 makes it fire once. State 2 does not block the
            // fall check below, which tests only for state 1.
            if(this.state != 2 && this.player.playerState == 0 && this.player.worldY >= (this.mapRows - 3) * 16 && this.player.worldX >= (this.mapCols - 2) * 16) {
               GameCanvas.stopTheme();
               GameCanvas.playTrack(5, 1);
               this.showMessage(Strings.get(41));
               this.state = 2;
               this.player.setAnimation(8);
               this.startTime = this.time;
            }

            if(this.state != 1) {
               // playHeight - camY is the world y of the bottom of the play area: with camY -64
               // and playHeight 160, the player dies at y 224. Coins are reset on every death.
               if(this.player.worldY >= GameCanvas.playHeight - this.camY) {
                  GameCanvas.stopTheme();
                  if(this.player.playerState != 5) {
                     GameCanvas.silenceTrack(10);
                     GameCanvas.playTrack(6, 1);
                  }

                  this.hudDirty = true;
                  coins = 0;
                  if(lives > 0) {
                     --lives;
                     // Repainting before the reload shows the reduced life count while the level
                     // reloads at the same index, with respawn true.
                     canvas.repaint();
                     canvas.serviceRepaints();
                     this.loadLevel(levelIndex, true);
                     return;
                  }

                  MenuScreen.saveHighScore(score);
                  this.state = 1;
                  this.gameOverStart = this.time;
               }
            } else if(this.time - this.gameOverStart >= 2000L) {
               canvas.setScreen(new MenuScreen(null, null));
               return;
            }

            // The camera stays where it is while playerState is 5.
            if(this.player.playerState != 5) {
               this.centerCamera();
            }
         }

         canvas.repaint();
         canvas.serviceRepaints();
      }

   }

   /**
    * The camera is centered on the middle of the target's bounding box.
    */
   private void centerCamera() {
      this.setCamera(this.cameraTarget.worldX + this.cameraTarget.width() / 2, this.cameraTarget.worldY + this.cameraTarget.height() / 2);
   }

   /**
    * camX and camY are added to world coordinates when drawing, and are clamped to the range from
    * viewSize - mapSize up to 0 so the view stays inside the map. For example, viewWidth 176, a
    * 640-pixel map and a target x of 600 give -512, which is clamped to -464.
    */
   public void setCamera(int x, int y) {
      if(!this.lockX) {
         this.camX = (short)(this.centerX - x);
         if(this.camX > 0) {
            this.camX = 0;
         } else if(this.camX < this.viewWidth - this.mapPixelW) {
            this.camX = (short)(this.viewWidth - this.mapPixelW);
         }
      }

      this.camY = (short)(this.centerY - y);
      if(this.camY > 0) {
         this.camY = 0;
      } else if(this.camY < this.viewHeight - this.mapPixelH) {
         this.camY = (short)(this.viewHeight - this.mapPixelH);
      }

   }

   /**
    * Three horizontal bands are painted top to bottom: the sky color up to panelHeight, bgImage,
    * and then the ground color down to viewHeight.
    */
   private void drawBackground(Graphics g) {
      g.setColor(themeColors[this.currentTheme][0]);
      g.fillRect(0, 0, this.viewWidth, this.panelHeight);
      g.setColor(themeColors[this.currentTheme][1]);
      int groundTop = this.panelHeight + this.bgImage.getHeight();
      g.fillRect(0, groundTop, this.viewWidth, this.viewHeight - groundTop);
      g.drawImage(this.bgImage, 0, this.panelHeight, Graphics.TOP | Graphics.LEFT);
      if(this.sunset != null) {
         this.sunset.draw(g, 10, 112);
      }

   }

   private void drawTiles(Graphics g) {
      // The range of visible tiles includes one extra column and row to cover partly visible
      // tiles.
      short firstCol = (short)(-this.camX / this.tileW);
      short firstRow = (short)(-this.camY / this.tileH);
      if(firstCol < 0) {
         firstCol = 0;
      }

      if(firstRow < 0) {
         firstRow = 0;
      }

      short lastCol = (short)(firstCol + this.viewWidth / this.tileW + 1);
      short lastRow = (short)(firstRow + this.viewHeight / this.tileH + 1);
      if(lastCol >= this.mapCols) {
         lastCol = (short)(this.mapCols - 1);
      }

      // The bottom row is drawn separately, over the actors
      if(lastRow >= this.mapRows - 1) {
         lastRow = (short)(this.mapRows - 2);
      }

      int startX;
      if(this.camX < 0) {
         // Java's % keeps the sign of camX, so camX -37 gives firstCol 2 and startX -5, which is
         // where column 2 lands (2 * 16 - 37).
         startX = this.camX % this.tileW + this.originX;
      } else {
         startX = this.camX + this.originX;
      }

      int drawY;
      if(this.camY < 0) {
         drawY = this.camY % this.tileH + this.originY;
      } else {
         drawY = this.camY + this.originY;
      }

      for(short row = firstRow; row <= lastRow; ++row) {
         int drawX = startX;

         for(short col = firstCol; col <= lastCol; ++col) {
            // Values at or above tileCount, which are border cells, are not drawn.
            if(this.tiles[col][row] < tileCount) {
               this.tileSprites[this.tiles[col][row]].draw(g, drawX, drawY);
            }

            drawX += this.tileW;
         }

         drawY += this.tileH;
      }

   }

   private void drawBottomRow(Graphics g) {
      // row is the map row at the bottom of the screen. Anything is drawn only once the view
      // reaches the last map row, and because this runs after the actors, they pass behind that
      // row.
      short row = (short)((this.viewHeight - this.camY) / this.tileH);
      if(row >= this.mapRows - 1) {
         row = (short)(this.mapRows - 1);
         short firstCol = (short)(-this.camX / this.tileW);
         if(firstCol < 0) {
            firstCol = 0;
         }

         short lastCol = (short)(firstCol + this.viewWidth / this.tileW + 1);
         if(lastCol >= this.mapCols) {
            lastCol = (short)(this.mapCols - 1);
         }

         int drawX;
         if(this.camX < 0) {
            drawX = this.camX % this.tileW + this.originX;
         } else {
            drawX = this.camX + this.originX;
         }

         int drawY = row * this.tileH + this.camY;

         for(short col = firstCol; col <= lastCol; ++col) {
            if(this.tiles[col][row] < tileCount) {
               this.tileSprites[this.tiles[col][row]].draw(g, drawX, drawY);
            }

            drawX += this.tileW;
         }

      }
   }

   /**
    * Drawing order sets the layering. The background comes first, then the tiles, then the actors
    * in layer order, then the focus enemy on top, then the bottom row, then the HUD and overlays.
    */
   public void render(Graphics g) {
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.playHeight);
      this.drawBackground(g);
      this.drawTiles(g);
      // drawList is kept in layer order, so lower layers are painted first.
      int size = this.drawList.size();

      for(int index = 0; index < size; ++index) {
         AnimatedSprite sprite = (AnimatedSprite)this.drawList.elementAt(index);
         if(sprite != this.focusEnemy) {
            sprite.draw(g, this.camX, this.camY);
         }
      }

      if(this.focusEnemy != null) {
         this.focusEnemy.draw(g, this.camX, this.camY);
      }

      this.drawBottomRow(g);
      // The HUD sits outside the play clip and is repainted only when hudDirty, which is set on
      // show and on each death, and then cleared.
      if(this.hudDirty) {
         this.drawHud(g);
         this.hudDirty = false;
      }

      if(this.state == 1) {
         // The clip is reset because drawHud narrows it to the HUD strip.
         g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.playHeight);
         this.gameOver.draw(g, (GameCanvas.screenWidth - this.gameOver.width) / 2, (GameCanvas.playHeight - this.gameOver.height) / 2);
      } else if(this.showingMessage) {
         g.setFont(this.menuFont);
         g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.playHeight);
         // The block of text is centered vertically in the play area.
         int lineY = (GameCanvas.playHeight - this.messageLines.length * this.menuFont.getHeight()) / 2;

         for(int line = 0; line < this.messageLines.length; ++line) {
            // Black text is drawn first, then white 1 px up and to the left, which gives a drop
            // shadow.
            g.setColor(-16777216);
            g.drawString(this.messageLines[line], GameCanvas.screenWidth / 2, lineY, Graphics.HCENTER | Graphics.TOP);
            g.setColor(-1);
            g.drawString(this.messageLines[line], GameCanvas.screenWidth / 2 - 1, lineY - 1, Graphics.HCENTER | Graphics.TOP);
            lineY += this.menuFont.getHeight();
         }
      }

   }

   public void drawHud(Graphics g) {
      g.setClip(this.hudLeft, this.hudTop, this.hudW, this.hudH);
      this.panel.draw(g, this.hudLeft, this.hudTop);
      // Digit positions are fixed offsets from the panel's left edge and top.
      canvas.drawDigits(g, "" + lives, 161, 13 + this.hudTop);
      String scoreText = new String();
      // Only the last two digits of the score are shown, zero-padded: 1234 shows "34" and 7 shows
      // "07".
      int shownScore = score % 100;
      if(shownScore < 10) {
         scoreText = "0";
      }

      scoreText = scoreText + shownScore;
      canvas.drawDigits(g, scoreText, 35, 13 + this.hudTop);
      canvas.drawDigits(g, "" + coins, 106, 13 + this.hudTop);
   }

   /**
    * Cells outside the map take their value from outsideSolid, which allows property indices 0 to
    * 4; inside the map, the value comes from the row for the cell's tile.
    */
   public boolean isSolid(byte property, int col, int row) {
      return row < 0 || row >= this.mapRows || col < 0 || col >= this.mapCols?outsideSolid[property]:this.solid[this.tiles[col][row]][property];
   }

   /**
    * Drops the command and references before update switches to the credits screen. update and
    * render cannot be used afterwards.
    */
   public void release() {
      canvas.removeCommand(this.menuCommand);
      canvas.setCommandListener(null);
      this.solid = null;
      this.menuFont = null;
      this.sunset = null;
      this.random = null;
      this.tiles = null;
      this.player = null;
      this.pendingSprites = null;
      this.spriteCache = null;
      this.bgImage = null;
      this.tileSprites = null;
      this.grid = null;
      this.activeActors = null;
   }

}
