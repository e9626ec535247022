/**
 * The player. Keys come from the canvas key bits: 4/8 walk, 1 jumps, 64/128 jump left/right, and
 * 16 or 32 throw the current axe. playerState is 0 on the ground, 1 in the air and 5 while dying.
 * Tiles whose property 0 is set are floors and walls; the boats in game.leftBound and
 * game.rightBound carry the player with its feet 8 px below their top.
 */
public class Player2 extends Actor {
  public byte playerState;
  /** 4 facing left, 8 facing right, as the key bits. */
  public int facing;
  /** The boat the player stands on, or null. */
  public Bounds boat;
  /** Key bits that walk the player on its own, ignoring keys, gravity and tiles; 0 for none. */
  private int autoKeys;
  private Actor shot;
  private boolean blinking;
  private long hurtTime;
  private byte[] currentSequence;
  private static final byte[] standRight = {0};
  private static final byte[] walkRight = {0, 1, 0, 2};
  private static final byte[] standLeft = {3};
  private static final byte[] walkLeft = {3, 4, 3, 5};
  private static final byte[] jumpRight = {6};
  private static final byte[] jumpLeft = {7};
  /** A ledge this many pixels above the feet is stepped onto rather than blocking. */
  private static final int STEP = 8;
  private static final int THROW_SPEED = 80;

  public Player2(int x, int y) {
    super((byte) 0, 0, 4, x, y);
    this.facing = Enemy.DIR_RIGHT;
    this.enemyTarget = true;
  }

  /**
   * 0 stands and hands control to the keys; 8 walks right on its own until beginRun.
   */
  public void setAnimation(int keys) {
    this.autoKeys = keys;
    this.facing = Enemy.DIR_RIGHT;
    showFrames(keys == 0 ? standRight : walkRight);
  }

  public void beginRun() {
    setAnimation(0);
  }

  /** Lets the next throw go at once, even while the old axe is still in play. */
  public void resetShot() {
    this.shot = null;
  }

  private void showFrames(byte[] frames) {
    if (this.currentSequence != frames) {
      setFrameSequence(frames);
      this.currentSequence = frames;
    } else if (frames.length > 1) {
      nextFrame();
    }
  }

  public void act(int dt) {
    if (this.playerState == 5) {
      // Dying: the hop and the fall pass through everything.
      fall();
      return;
    }
    if (this.autoKeys != 0) {
      this.pixelX += ACCEL_LIMIT;
      this.worldX = (short) (this.pixelX >> 4);
      showFrames(walkRight);
      return;
    }
    if (this.blinking) {
      if (game.time - this.hurtTime >= 1000L) {
        this.blinking = false;
        this.visible = true;
      } else {
        this.visible = !this.visible;
      }
    }

    int keys = Screen.canvas.keyState;
    this.velocityX = 0;
    if ((keys & (4 | 64)) != 0) {
      this.velocityX = (short) -ACCEL_LIMIT;
      this.facing = Enemy.DIR_LEFT;
    } else if ((keys & (8 | 128)) != 0) {
      this.velocityX = ACCEL_LIMIT;
      this.facing = Enemy.DIR_RIGHT;
    }
    if ((keys & (1 | 64 | 128)) != 0 && this.playerState == 0) {
      this.velocityY = (short) -MAX_RISE;
      this.playerState = 1;
    }
    if ((keys & (16 | 32)) != 0 && (this.shot == null || !this.shot.active)) {
      // The axe leaves low, so its arc passes through enemies of the player's height.
      byte axe = GameScreen.weaponSprites[GameScreen.weaponLevel];
      this.shot = Actor.createFollower(axe, this, this.worldX, this.worldY + height() - game.spriteFor(axe).height());
      this.shot.launch(this.facing == Enemy.DIR_RIGHT ? THROW_SPEED : -THROW_SPEED, true);
      GameCanvas.playTrack(0, 1);
    }

    moveSideways();
    int feet = this.worldY + height();
    fall();
    land(feet);

    if (this.playerState == 1) {
      showFrames(this.facing == Enemy.DIR_RIGHT ? jumpRight : jumpLeft);
    } else if (this.velocityX == 0) {
      showFrames(this.facing == Enemy.DIR_RIGHT ? standRight : standLeft);
    } else {
      showFrames(this.facing == Enemy.DIR_RIGHT ? walkRight : walkLeft);
    }
  }

  /**
   * Stops at a solid tile in the leading column, checked over the body down to STEP px above the
   * feet, and at the map's left edge.
   */
  private void moveSideways() {
    int nextX = this.pixelX + this.velocityX;
    if (this.velocityX == 0 || (this.velocityX < 0 && nextX < 0)) {
      return;
    }
    int edge = this.velocityX < 0 ? (nextX >> 4) : ((nextX >> 4) + width() - 1);
    int col = edge >> 4;
    for (int row = this.worldY >> 4; row <= (this.worldY + height() - 1 - STEP) >> 4; row++) {
      if (game.isSolid((byte) 0, col, row)) {
        return;
      }
    }
    this.pixelX = nextX;
    this.worldX = (short) (nextX >> 4);
  }

  private void fall() {
    this.pixelY += this.velocityY;
    this.worldY = (short) (this.pixelY >> 4);
    this.velocityY += RISE_STEP;
    if (this.velocityY > MAX_FALL) {
      this.velocityY = MAX_FALL;
    }
  }

  /**
   * Puts the feet on the highest floor they crossed since oldFeet: the top of a solid tile under
   * either foot, reached from at most STEP px below it, or the deck of a boat.
   */
  private void land(int oldFeet) {
    this.boat = null;
    int feet = this.worldY + height();
    int ground = Integer.MAX_VALUE;
    if (this.velocityY >= 0) {
      int row = feet >> 4;
      if (oldFeet - STEP <= row << 4 && (game.isSolid((byte) 0, this.worldX >> 4, row) || game.isSolid((byte) 0, (this.worldX + width() - 1) >> 4, row))) {
        ground = row << 4;
      }
      ground = deck(game.leftBound, oldFeet, feet, ground);
      ground = deck(game.rightBound, oldFeet, feet, ground);
    }
    if (ground == Integer.MAX_VALUE) {
      this.playerState = 1;
    } else {
      setPosition(this.worldX, ground - height());
      this.velocityY = 0;
      this.playerState = 0;
    }
  }

  private int deck(Bounds bounds, int oldFeet, int feet, int ground) {
    if (bounds != null && this.worldX < bounds.worldX + bounds.width() && this.worldX + width() > bounds.worldX) {
      int top = bounds.worldY + 8;
      if (oldFeet <= top && top <= feet && top < ground) {
        this.boat = bounds;
        return top;
      }
    }
    return ground;
  }

  /**
   * Called each frame an enemy touches the player. A shield level above 1 takes the hit;
   * otherwise the player hops up and falls out of the level.
   */
  public void onHit(int x, int y) {
    if (this.playerState == 5 || this.blinking) {
      return;
    }
    if (GameScreen.shieldLevel > 1) {
      GameScreen.shieldLevel--;
      GameCanvas.playTrack(2, 1);
      this.blinking = true;
      this.hurtTime = game.time;
    } else {
      this.playerState = 5;
      this.velocityY = (short) -MAX_RISE;
      GameCanvas.playTrack(6, 1);
    }
  }
}
