/*
 * Gives each game object a place in the world grid and a per-frame tick. The constructor registers
 * the actor with the shared GameScreen, which must be assigned first. tick runs act and then
 * copies worldX/worldY to the drawn sprite. The base act drives one-shot effects through
 * updateTimed and shots through move, which tests hits against game.activeActors and the tiles
 * ahead. remove queues the actor in game.removedActors; subclasses override act, respawn and
 * onHit.
 */
import java.util.Vector;

/**
 * Base class for game objects. worldX/worldY are the drawn position, and pixelX/pixelY hold the same
 * position times 16 so velocities can move by fractions of a pixel. A timed actor plays its frames
 * once; a following one flies as a shot.
 */
public class Actor extends AnimatedSprite {
  public boolean playerTarget;
  public boolean enemyTarget;
  public boolean active;
  public short worldX;
  public short worldY;
  public short startX;
  public short startY;
  public int pixelX;
  public int pixelY;
  public short velocityX;
  public short velocityY;
  public Vector queue;
  public byte layer;
  private long lastTick;
  private short frameTime;
  public boolean timed;
  public static final short MAX_FALL;
  public static final short ACCEL_LIMIT;
  public static final short MAX_RISE;
  public static final int RISE_STEP;
  public Actor owner;
  public short offsetX;
  public short offsetY;
  public boolean arcing;
  public boolean stuck;
  private boolean exploding;
  private long explodeStart;
  public boolean following;
  public static GameScreen game;

  public Actor(byte spriteID, int frameIndex, int layer, int x, int y) {
    super(game.spriteFor(spriteID), (short) frameIndex);
    this.playerTarget = false;
    this.enemyTarget = false;
    this.active = true;
    this.queue = null;
    this.timed = false;
    this.offsetX = 0;
    this.offsetY = 0;
    this.stuck = false;
    this.exploding = false;
    this.following = false;
    this.startX = (short) x;
    this.startY = (short) y;
    setPosition(this.startX, this.startY);
    this.layer = (byte) layer;
    game.addToGrid(this);
  }

  /**
   * Keeps worldX/worldY, the 16x pixel fields and the sprite in step, e.g. (20, 8) gives pixelX
   * 320 and pixelY 128. A teleport that wrote only worldX/worldY would be undone by the next move,
   * which rebuilds worldX from pixelX.
   */
  public void setPosition(int x, int y) {
    this.worldX = (short) x;
    this.worldY = (short) y;
    this.pixelX = x << 4;
    this.pixelY = y << 4;
    super.setPosition(x, y);
  }

  public void tick() {
    if (this.active) {
      act(0);
      // act changes only the world fields, so the sprite position is brought up to date
      // afterwards.
      super.setPosition(this.worldX, this.worldY);
    }
    // Resets only when both the current and the starting rectangle lie fully outside the view, so
    // an actor is not reset while its home spot is on screen.
    if ((this.worldX > game.viewRight || this.worldY > game.viewBottom || this.worldX + width() < game.viewLeft || this.worldY + height() < game.viewTop) && (this.startX > game.viewRight || this.startY > game.viewBottom || this.startX + width() < game.viewLeft || this.startY + height() < game.viewTop)) {
      respawn();
      if (this.queue == game.activeActors) {
        game.addToGrid(this);
        game.removedActors.addElement(this);
      }
    }
  }

  /**
   * Clearing queue is what tick compares against game.activeActors.
   */
  public void remove() {
    this.queue = null;
    this.visible = false;
    this.active = false;
    game.removedActors.addElement(this);
  }

  /**
   * Timed effects and shots are removed instead of reset; other actors go back to their start
   * point, visible and active.
   */
  public void respawn() {
    if (this.timed) {
      expire();
    } else if (this.following) {
      updateFollower();
    } else {
      setPosition(this.startX, this.startY);
      this.visible = true;
      this.active = true;
    }
  }

  public void onHit(int x, int y) {}

  public void act(int dt) {
    if (this.timed) {
      updateTimed();
    } else if (this.following) {
      move();
    }
  }

  /**
   * Shows each frame for duration ms. The actor starts at frame 1 and is removed when
   * nextFrame wraps back to 0.
   */
  public static Actor createTimed(byte spriteID, int x, int y, int duration) {
    Actor actor = new Actor(spriteID, 1, 5, x, y);
    actor.timed = true;
    actor.frameTime = (short)duration;
    actor.lastTick = game.time;
    actor.playerTarget = false;
    actor.enemyTarget = false;
    return actor;
  }

  public void expire() {
    remove();
  }

  public void updateTimed() {
    // Compares the gap since the last frame change, so a late tick still advances only one frame.
    if (game.time - this.lastTick >= this.frameTime) {
      nextFrame();
      if (this.frameIndex == 0) {
        remove();
      }
      this.lastTick = game.time;
    }
  }

  public static Actor createFollower(byte spriteID, Actor owner, int x, int y) {
    Actor actor = new Actor(spriteID, 6, 3, x, y);
    actor.following = true;
    actor.owner = owner;
    actor.playerTarget = false;
    actor.enemyTarget = false;
    actor.explodeStart = game.time;
    return actor;
  }

  public void updateFollower() {
    remove();
  }

  /**
   * A directional shot starts rising at MAX_RISE (96, six pixels per call) and arcs; a flat shot
   * keeps velocityY 0, since move adds RISE_STEP only while arcing.
   */
  public void launch(int horizontalSpeed, boolean directional) {
    this.stuck = false;
    this.velocityX = (short) horizontalSpeed;
    this.arcing = directional;
    if (directional) {
      this.velocityY = (short) (-MAX_RISE);
    } else {
      this.velocityY = 0;
    }
  }

  public void move() {
    // A player's shot that hit the ground stays in place for 2000 ms before removal.
    if (this.exploding) {
      if (game.time - this.explodeStart >= 2000L) {
        remove();
      }
      return;
    }

    if (!this.stuck) {
      int i = 0;
      while (i < game.activeActors.size()) {
        Actor other = (Actor)game.activeActors.elementAt(i);
        if (other == this) {
          i++;
        } else if (!other.active) {
          i++;
        } else if (owner == game.player) {
          if (other.playerTarget && other.collidesWith(this)) {
            remove();
            other.onHit(worldX, worldY);
            // Centres the effect sprite on the shot, e.g. shot width 16 and effect width 8 give dx
            // 4.
            int dx = (width() - game.spriteFor((byte) 27).width()) / 2;
            int dy = (height() - game.spriteFor((byte) 27).height()) / 2;
            Actor.createTimed((byte) 27, worldX + dx, worldY + dy, 100);
            // Track 1 plays if the target is still active after onHit, track 8 if onHit
            // deactivated it.
            if (other.active) {
              GameCanvas.playTrack(1, 1);
            } else {
              GameCanvas.playTrack(8, 1);
            }
            return;
          }
          i++;
        } else if (other.enemyTarget && other.collidesWith(this)) {
          remove();
          other.onHit(worldX, worldY);
          int dx = (width() - game.spriteFor((byte) 27).width()) / 2;
          int dy = (height() - game.spriteFor((byte) 27).height()) / 2;
          Actor.createTimed((byte) 27, worldX + dx, worldY + dy, 100);
          return;
        } else {
          i++;
        }
      }

      if (this.arcing) {
        // From -96 it takes 16 calls of +16 to reach the MAX_FALL cap of 160.
        this.velocityY += RISE_STEP;
        if (this.velocityY > MAX_FALL) {
          this.velocityY = MAX_FALL;
        }
      }

      if (this.worldX >= game.mapPixelW || this.worldX + 16 < 0 || this.worldY >= game.mapPixelH) {
        remove();
        return;
      }

      // Ground is tested only while falling. One tile is 256 in 1/16 px units, and w/h are the
      // sprite size in those units minus one, reaching its last pixel.
      if (this.velocityY > 0) {
        int xUnit = 256;
        int yUnit = 256;
        short w = (short)((width() << 4) - 1);
        short h = (short)((height() << 4) - 1);

        int nextY = this.pixelY + this.velocityY;
        // Lands only when the bottom edge crosses into a new row, e.g. pixelY 3800 with h 255 is
        // row 15, and velocity 160 makes it row 16.
        short tileBefore = (short)((this.pixelY + h) / yUnit);
        short tileAfter = (short)((nextY + h) / yUnit);

        int nextX = this.pixelX + this.velocityX;
        short xL = (short)(nextX / xUnit);
        short xR = (short)((nextX + w) / xUnit);

        if (tileBefore != tileAfter && (game.isSolid((byte) 0, xL, tileAfter) || game.isSolid((byte) 0, xR, tileAfter))) {
          this.exploding = true;
          int nextTileX = nextX >> 4;
          int nextTileY = nextY >> 4;
          int dx = (width() - game.spriteFor((byte) 27).width()) / 2;
          int dy = (height() - game.spriteFor((byte) 27).height()) / 2;
          Actor.createTimed((byte) 27, nextTileX + dx, nextTileY + dy, 100);
          this.explodeStart = game.time;

          // Only a player's shot goes on to the 2000 ms wait; any other shot is removed here.
          if (this.owner != game.player) {
            remove();
            return;
          }
        }
      }

      nextFrame();
      this.pixelX += this.velocityX;
      this.pixelY += this.velocityY;
      this.worldX = (short)(this.pixelX >> 4);
      this.worldY = (short)(this.pixelY >> 4);
    } else {
      this.worldX = (short)(this.owner.worldX + this.offsetX);
      this.worldY = (short)(this.owner.worldY + this.offsetY);
      this.pixelX = this.worldX << 4;
      this.pixelY = this.worldY << 4;
    }
  }

  static {
    // Speeds are in 1/16 px per call: MAX_FALL 160 is 10 px, MAX_RISE 96 is 6 px.
    MAX_FALL = 160;
    ACCEL_LIMIT = 48;
    MAX_RISE = 96;
    RISE_STEP = 16;
  }
}
