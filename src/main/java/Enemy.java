/**
 * One class covers four behaviours, picked by the flag the factory sets: patrolling walks, guarding
 * shoots, bouncing moves up and down beside a wall, and flying hops. dropCount is both the hit
 * points restored on respawn and the number of pickups dropped, capped at 3.
 */
public class Enemy extends Actor {
  /**
   * Hit points left; each init routine resets it from dropCount and onHit lowers it.
   */
  public byte hitsLeft;
  public short idleDelay;
  /**
   * Meaning depends on behaviour: 0 is idle or walking; 1 is hit recovery for walkers and guards
   * but the hop for flyers; 2 is the attack for guards but death for walkers.
   */
  public byte state;
  public short speed;
  public long stateTime;
  /**
   * One of the DIR_ bit values; walkers also use 0 for standing still.
   */
  public int facingDir;
  public boolean patrolling;
  /**
   * Compared by reference with the static arrays to tell when setFrameSequence must be called
   * again.
   */
  private byte[] currentSequence;
  public byte dropCount;
  public boolean dropped;
  /**
   * The left and right arrays have equal contents but are separate objects, and the reference
   * checks rely on that to notice a turn.
   */
  private static final byte[] idleLeft = {0};
  private static final byte[] idleRight = {0};
  private static final byte[] attackLeft = {1, 1, 2};
  private static final byte[] attackRight = {1, 1, 2};
  /**
   * Guard timings in ms: 2000 idle before an attack and 200 per attack frame. shotSpeed 80 is 5 px
   * per call.
   */
  private short attackDelay;
  private short attackFrameDelay;
  private short shotSpeed;
  private long idleSince;
  private long lastAttackFrame;
  private long lastHit;
  public boolean guarding;
  private static final byte[] walkLeftFrames = {0, 1, 0, 2};
  private static final byte[] walkRightFrames = {3, 4, 3, 5};
  private static final byte[] leftSwing = {0, 1};
  private static final byte[] rightSwing = {2, 3};
  private static final byte[] leftRun = {4, 5};
  private static final byte[] rightRun = {6, 7};
  public static final short CLIMB_SPEED;
  public boolean bouncing;
  public int startDir;
  public int bounceDir;
  public boolean waiting;
  public long lastFlip;
 public static final byte DIR_LEFT = 4;
  public static final byte DIR_RIGHT = 8;
  public static final byte DIR_UP = 1;
  public static final byte DIR_DOWN = 2;
  /**
   * Indexed by sprite ID minus 15, so createFlyer needs sprite IDs 15 to 17.
   */
  public static final byte[][] DIR_FRAMES;
  public static final short MAX_LIFT;
  public static final int GRAVITY_STEP;
  public boolean flying;

  /**
   * Built only through the create factories, which set the behaviour flag and then call respawn to
   * run that behaviour's init.
   */
  private Enemy(byte startSprite, int originX, int originY) {
    super(startSprite, 1, 2, originX, originY);
    this.hitsLeft = 1;
    this.idleDelay = 400;
    this.state = 0;
    this.speed = 16;
    this.dropped = false;
    this.patrolling = false;
    this.attackDelay = 2000;
    this.attackFrameDelay = 200;
    this.shotSpeed = 80;
    this.guarding = false;
    this.bouncing = false;
    this.flying = false;
  }

  /**
   * Only the first flag that is set runs. Each behaviour then reports a touch to player.onHit with
   * the enemy's position.
   */
  public void act(int dt) {
    if (this.patrolling) {
      walk(dt);
    } else if (this.guarding) {
      guard(dt);
    } else if (this.bouncing) {
      bounce(dt);
    } else if (this.flying) {
      fly(dt);
    }
    if (collidesWith(game.player)) {
      game.player.onHit(this.worldX, this.worldY);
    }
  }

  /**
   * super.respawn restores position and visibility first; then the behaviour's init resets hit
   * points and timers.
   */
  public void respawn() {
    super.respawn();
    if (this.patrolling) {
      resetState();
    } else if (this.guarding) {
      initGuard();
    } else if (this.bouncing) {
      initBouncer();
    } else if (this.flying) {
      initFlyer();
    }
  }

  public static Enemy createPatroller(byte spriteIndex, int startX, int startY, int spawnCount, int hitPoints) {
    Enemy enemy = new Enemy(spriteIndex, startX, startY);
    enemy.patrolling = true;
    enemy.dropCount = (byte)hitPoints;
    enemy.startDir = DIR_LEFT;
    enemy.playerTarget = true;
    enemy.enemyTarget = false;
    enemy.respawn();
    return enemy;
  }

  public static Enemy createGuard(byte spriteIndex, int startX, int startY, int hitPoints) {
    Enemy guard = new Enemy(spriteIndex, startX, startY);
    guard.guarding = true;
    guard.dropCount = (byte)hitPoints;
    guard.playerTarget = true;
    guard.enemyTarget = false;
    guard.respawn();
    return guard;
  }

  public static Enemy createFlyer(byte spriteIndex, int startX, int startY, int hitPoints) {
    Enemy flyer = new Enemy(spriteIndex, startX, startY);
    flyer.flying = true;
    flyer.setFrameSequence(DIR_FRAMES[spriteIndex - 15]);
    flyer.dropCount = (byte)hitPoints;
    flyer.playerTarget = true;
    flyer.enemyTarget = false;
    flyer.respawn();
    return flyer;
  }

  public static Enemy createBouncer(byte spriteIndex, int startX, int startY, int axis, int hitPoints) {
    Enemy bouncer = new Enemy(spriteIndex, startX, startY);
    bouncer.bouncing = true;
    // axis is DIR_UP or DIR_DOWN, and initBouncer picks the run or swing frames from it.
    bouncer.startDir = axis;
    bouncer.dropCount = (byte)hitPoints;
    bouncer.playerTarget = true;
    bouncer.enemyTarget = false;
    bouncer.respawn();
    return bouncer;
  }

  /**
   * Setting state 0 also revives a walker that died in state 2.
   */
  public void resetState() {
    this.stateTime = game.time;
    this.state = 0;
    this.facingDir = this.startDir;
    this.hitsLeft = this.dropCount;
  }

  /**
   * Both timers start now, so the first shot comes attackDelay (2000 ms) after spawn.
   */
  public void initGuard() {
    this.state = 0;
    this.currentSequence = idleLeft;
    setFrameSequence(this.currentSequence);
    setFrame(0);
    this.hitsLeft = this.dropCount;
    this.facingDir = DIR_LEFT;
    this.idleSince = game.time;
    this.lastAttackFrame = game.time;
  }

  public void guard(int dt) {
    byte[] newSequence;
    // Idle.
    switch (this.state) {
      case 0:
        newSequence = this.currentSequence;
        // Attack once the waiting time is over.
        if (game.time - this.idleSince >= this.attackDelay) {
          if (this.facingDir == DIR_LEFT) {
            newSequence = attackLeft;
          } else if (this.facingDir == DIR_RIGHT) {
            newSequence = attackRight;
          }
          this.state = 2;
          this.idleSince = game.time;
          this.lastAttackFrame = game.time;
        } else if (game.player.worldX < this.worldX) {  // Player is to the left.
          this.facingDir = DIR_LEFT;
          newSequence = idleLeft;
        } else if (game.player.worldX > this.worldX) {  // Player is to the right.
          this.facingDir = DIR_RIGHT;
          newSequence = idleRight;
        }
        // Only a changed sequence restarts at frame 0, so the idle frame is not reset on every
        // call.
        if (this.currentSequence != newSequence) {
          setFrameSequence(newSequence);
          setFrame(0);
          this.currentSequence = newSequence;
        }
        break;
      // Recover from a hit.
      case 1:
        // Toggles visibility each call until idleDelay (400 ms) after the hit, then idles with
        // fresh timers, so the next attack waits a full attackDelay.
        if (game.time - this.lastHit >= this.idleDelay) {
          this.visible = true;
          this.state = 0;
          this.idleSince = game.time;
          this.lastAttackFrame = game.time;
        } else {
          this.visible = !this.visible;
        }
        break;
      // Attack.
      case 2:
        // Shows one attack frame every attackFrameDelay (200 ms). The last position fires a shot, and
        // the wrap to 0 ends the attack.
        if (game.time - this.lastAttackFrame >= this.attackFrameDelay) {
          nextFrame();
          if (this.frameIndex == 0) {
            this.state = 0;
          } else if (this.frameIndex == this.currentSequence.length - 1) { // Just about to repeat.
            // The guard is the owner rather than the player, so move tests the shot against
            // enemyTarget actors.
            Actor bullet = Actor.createFollower((byte) 30, this, this.worldX, this.worldY);
            if (this.facingDir == DIR_LEFT) {
              // The shot arcs.
              bullet.launch(- this.shotSpeed, true);
            } else if (this.facingDir == DIR_RIGHT) {
              bullet.launch(this.shotSpeed, true);
            }
          }
          this.lastAttackFrame = game.time;
        }
        break;
    }
  }

  /**
   * Looks for a layer-4 wall beside the start tile. A wall to the right gives the left-side frames
   * and bounceDir DIR_LEFT, and a wall to the left gives the right-side ones. With neither,
   * bounceDir keeps its old value.
   */
  public void initBouncer() {
    this.lastFlip = game.time;
    this.hitsLeft = this.dropCount;
    this.facingDir = this.startDir;
    int col = this.worldX / 16;
    int row = this.worldY / 16;
    if (game.isSolid((byte)4, col + 1, row)) {
      if (this.facingDir == DIR_UP) {
        this.currentSequence = leftRun;
      } else if (this.facingDir == DIR_DOWN) {
        this.currentSequence = leftSwing;
      }
      this.bounceDir = DIR_LEFT;
      setFrameSequence(this.currentSequence);
    } else if (game.isSolid((byte)4, col - 1, row)) {
      if (this.facingDir == DIR_UP) {
        this.currentSequence = rightRun;
      } else if (this.facingDir == DIR_DOWN) {
        this.currentSequence = rightSwing;
      }
      this.bounceDir = DIR_RIGHT;
      setFrameSequence(this.currentSequence);
    }
  }

  public void bounce(int dt) {
    // After a hit, blinks for 400 ms from lastFlip before moving again.
    if (this.waiting) {
      if (game.time - this.lastFlip >= 400L) {
        this.visible = true;
        this.waiting = false;
      } else {
        this.visible = !this.visible;
      }
      return;
    }

    int col = this.worldX / 16;
    int row = this.worldY / 16;
    // Turns happen only on exact tile rows. At CLIMB_SPEED 16 (1 px per call), worldY passes every
    // multiple of 16, so no row is skipped.
    if (this.worldY % 16 == 0) {
      if (this.facingDir == DIR_DOWN) {
        if (game.isSolid((byte)0, col, row + 1)) {
          this.facingDir = DIR_UP;
        }
      } else if (this.facingDir == DIR_UP) {
        // The map's top row also sends it back down.
        if (row <= 0 || game.isSolid((byte)0, col, row - 1)) {
          this.facingDir = DIR_DOWN;
        }
      }
      // If the wall tile on its side is gone, the side flips without checking the other side.
      if (this.bounceDir == DIR_LEFT) {
        if (!game.isSolid((byte)4, col + 1, row)) {
          this.bounceDir = DIR_RIGHT;
        }
      } else if (this.bounceDir == DIR_RIGHT && !game.isSolid((byte)4, col - 1, row)) {
        this.bounceDir = DIR_LEFT;
      }
    }

    byte[] newSeq = null;
    if (this.bounceDir == DIR_LEFT) {
      if (this.facingDir == DIR_UP) {
        this.velocityY = (short) (- CLIMB_SPEED);
        newSeq = leftRun;
      } else if (this.facingDir == DIR_DOWN) {
        this.velocityY = CLIMB_SPEED;
        newSeq = leftSwing;
      }
    } else if (this.bounceDir == DIR_RIGHT) {
      if (this.facingDir == DIR_UP) {
        this.velocityY = (short) (- CLIMB_SPEED);
        newSeq = rightRun;
      } else if (this.facingDir == DIR_DOWN) {
        this.velocityY = CLIMB_SPEED;
        newSeq = rightSwing;
      }
    }

    // A direction change restarts the two-frame sequence; otherwise the frame steps every 200 ms.
    if (this.currentSequence != newSeq) {
      setFrameSequence(newSeq);
      this.currentSequence = newSeq;
      setFrame(0);
      this.lastFlip = game.time;
    } else if (game.time - this.lastFlip >= 200L) {
      nextFrame();
      this.lastFlip = game.time;
    }

    this.pixelX += this.velocityX;
    this.pixelY += this.velocityY;
    this.worldX = (short)(this.pixelX >> 4);
    this.worldY = (short)(this.pixelY >> 4);
  }

  /**
   * lastFlip starts now, so the first hop comes 1000 ms after spawn.
   */
  public void initFlyer() {
    this.state = 0;
    this.waiting = false;
    this.hitsLeft = this.dropCount;
    this.lastFlip = game.time;
  }

  /**
   * State 0 rests for 1000 ms. State 1 is the hop: it starts at -MAX_LIFT and gains GRAVITY_STEP
   * on each call until it is back at startY. Frame 0 shows while rising and frame 1 while
   * falling.
   */
  public void fly(int dt) {
    switch (this.state) {
      case 0:
        if (game.time - this.lastFlip >= 1000L) {
          this.velocityY = (short) - MAX_LIFT;
          this.state = 1;
          this.lastFlip = game.time;
        }
        break;
      case 1:
        // The blink after a hit runs during the hop, since onHit counts hits only in state 1.
        if (this.waiting) {
          if (game.time - this.lastFlip >= 200L) {
            this.waiting = false;
            this.visible = true;
          } else {
            this.visible = !this.visible;
          }
        }
        // From -160, the speed reaches 0 on the 10th call after rising 720 sixteenths (45 px). It
        // takes 9 more calls falling at 16 to 144 to drop the same 720, landing on call 19.
        this.velocityY += GRAVITY_STEP;
        this.pixelY += this.velocityY;
        this.worldY = (short)(this.pixelY >> 4);
        if (this.worldY >= this.startY) {
          this.worldY = this.startY;
          this.pixelY = (short) (this.worldY << 4);
          this.state = 0;
          this.lastFlip = game.time;
        }
        // The peak call has velocity 0, so frame 0 also shows at the top.
        if (this.velocityY <= 0) {
          setFrame(0);
        } else {
          setFrame(1);
        }
        break;
    }
  }

  public void walk(int dt) {
    // State 2 is set on death; walk does nothing until resetState clears it.
    if (this.state == 2) {
      return;
    }
    // Hit recovery: blinks for idleDelay (400 ms) from stateTime, then walks again.
    if (this.state == 1) {
      if (game.time - this.stateTime >= this.idleDelay) {
        this.visible = true;
        this.state = 0;
      } else {
        this.visible = !this.visible;
      }
      return;
    }

    // On a tile edge, tests the floor tile two rows down in the next column. For example, worldX
    // 48, worldY 32 facing right tests column 4, row 4, and a missing tile there turns it back.
    if (this.worldX % 16 == 0) {
      int col = this.worldX / 16;
      int row = this.worldY / 16;
      if (this.facingDir == DIR_RIGHT) {
        if (!game.isSolid((byte)0, col + 1, row + 2)) {
          this.facingDir = DIR_LEFT;
        }
      } else if (this.facingDir == DIR_LEFT) {
        if (!game.isSolid((byte)0, col - 1, row + 2)) {
          this.facingDir = DIR_RIGHT;
        }
      } else {
        // Any other value sets 0, which stays until respawn, since this branch keeps it at 0.
        this.facingDir = 0;
      }
    }

    // speed 16 is 1 px per call, so worldX hits every multiple of 16 and the edge check above
    // never skips a tile.
    this.velocityY = 0;
    switch (this.facingDir) {
      case DIR_LEFT:
        this.velocityX = (short) -this.speed;
        this.facingDir = DIR_LEFT;
        break;
      case DIR_RIGHT:
        this.velocityX = this.speed;
        this.facingDir = DIR_RIGHT;
        break;
      case 0:
      default:
        this.velocityX = 0;
        break;
    }

    this.pixelX += this.velocityX;
    this.pixelY += this.velocityY;
    this.worldX = (short)(this.pixelX >> 4);
    this.worldY = (short)(this.pixelY >> 4);

    byte[] newFrames = this.currentSequence;
    if (this.facingDir == DIR_LEFT) {
      newFrames = walkLeftFrames;
    } else if (this.facingDir == DIR_RIGHT) {
      newFrames = walkRightFrames;
    }
    if (this.currentSequence != newFrames) {
      setFrameSequence(newFrames);
      this.currentSequence = newFrames;
      setFrame(0);
      this.stateTime = game.time;
    } else if (game.time - this.stateTime >= 300L) {
      nextFrame();
      this.stateTime = game.time;
    }
  }

  public void onHit(int attackerX, int attackerY){
    // Flyers only lose hit points while in the air.
    if (!this.flying || this.state == 1) {
      this.hitsLeft--;
    }
    if (this.hitsLeft <= 0) {
      this.visible = false;
      this.active = false;
      // Only walkers record death in state; the others are stopped by active being false.
      if (this.patrolling) {
        this.state = 2;
      }
      Actor.createTimed((byte) 29, this.worldX, this.worldY, 150);
      // dropped is never cleared, so pickups come only from the first death, even after respawns.
      if (!this.dropped) {
        // For example, dropCount 5 drops 3 pickups and dropCount 2 drops 2. Since dropCount also
        // sets hit points, tougher enemies drop more, up to the cap.
        byte dropCopy = (this.dropCount < 3) ? this.dropCount: 3;
        for (int j = 0; j < dropCopy; j++) {
          // random % width keeps the sign of nextInt, so pickups spread up to width - 1 px either
          // side of worldX.
          Pickup.spawnPickup(this.worldX + (game.random.nextInt() % width()), this.worldY);
        }
        this.dropped = true;
      }
    } else if (!this.flying || this.state == 1) {
      // Each behaviour times its recovery from a different one of these stamps. Bouncers and
      // flyers blink while waiting; the others blink in state 1.
      if (this.bouncing || this.flying) {
        this.waiting = true;
      } else {
        this.state = 1;  // Hit.
      }
      this.stateTime = game.time;
      this.lastFlip = game.time;
      this.lastHit = game.time;
    }
  }

  static {
    CLIMB_SPEED = 16;
		DIR_FRAMES = new byte[][] {
			{0, 1}, // up, down
			{2, 3}, // up, down
			{4, 5}, // up, down
		};
    MAX_LIFT = 160;
    GRAVITY_STEP = 16;
  }
}
