/**
 * Collectible item. Kinds 8 and 9 swap the axe, 6 adds to the score, 7 raises the shield, and
 * any other kind counts as a coin.
 */
public class Pickup extends Actor {
  public byte kind;
  public boolean falling;
  public boolean released;
  /**
   * This is static, so every new Pickup restarts the 3000 ms countdown of all released ones.
   */
  public static long spawnTime;
  public static short bobPhase;
  public static long lastBob;

  public static final int GRAVITY_STEP = 14;
  public static final short POP_SPEED = -80;
  public static final short DROP_SPEED = 32;

  public Pickup(byte kind, int startX, int startY, boolean falling, boolean released) {
    super(kind, 1, 6, startX, startY);
    this.falling = false;
    this.released = false;
    this.kind = kind;
    this.falling = falling;
    this.released = released;
    if (falling) {
      velocityY = POP_SPEED;
    }
    // Other kinds use frame kind - 1, e.g. kind 3 shows frame 2.
    if (kind == 8 || kind == 9 || kind == 32) {
      setFrame(0);
    } else {
      setFrame(kind - 1);
    }
    playerTarget = false;
    enemyTarget = false;
    lastBob = game.time;
    spawnTime = game.time;
  }

  public static void spawnPickup(int x, int y) {
    // For any random value except Integer.MIN_VALUE this gives a kind from 1 to 5, all of which
    // take the coin branch in act.
    int kind = (byte) (Math.abs(game.random.nextInt()) % 5 + 1);
    new Pickup((byte) kind, x, y, true, false);
  }

  public void act(int dt) {
    // Released pickups blink and expire after 3000 ms. Because they take this branch, the player
    // can never collect them.
    if (released) {
      if (game.time - spawnTime >= 3000L) {
        remove();
        return;
      }
      visible = !visible;
    } else if (game.player.playerState != 5 && collidesWith(game.player)) {
      game.hudDirty = true;
      switch (kind) {
        case 8:
          // Throws the replaced axe out behind the player as a released pickup.
          byte oldAxe = GameScreen.weaponSprites[GameScreen.weaponLevel];
          Actor pickup = new Pickup(oldAxe, game.player.worldX, game.player.worldY, true, true);
          if (game.player.facing == Enemy.DIR_RIGHT) {
            pickup.velocityX = (short) - DROP_SPEED;
          } else {
            pickup.velocityX = DROP_SPEED;
          }
          GameScreen.weaponLevel = 1;
          game.player.resetShot();
          GameCanvas.playTrack(4, 1);
          break;
        case 9:
          byte oldAxe2 = GameScreen.weaponSprites[GameScreen.weaponLevel];
          Actor pickup2 = new Pickup(oldAxe2, game.player.worldX, game.player.worldY, true, true);
          if (game.player.facing == Enemy.DIR_RIGHT) {
            pickup2.velocityX = (short) - DROP_SPEED;
          } else {
            pickup2.velocityX = DROP_SPEED;
          }
          GameScreen.weaponLevel = 2;
          game.player.resetShot();
          GameCanvas.playTrack(4, 1);
          break;
				case 6:
					GameScreen.score++;
					GameCanvas.playTrack(4, 1);
					break;
				case 7:
					GameScreen.shieldLevel++;
					GameCanvas.playTrack(4, 1);
					break;
        default:
          GameScreen.coins++;
					// Every 100th coin plays track 7 and adds a life instead of the normal coin
					// sound.
					if (GameScreen.coins % 100 == 0) {
						GameCanvas.playTrack(7, 1);
						GameScreen.lives++;
					} else {
          	GameCanvas.playTrack(3, 1);
					}
          break;
      }
      // remove only flags the actor, so the movement below still runs on this call.
      remove();
      createTimed((byte) 28, worldX, worldY, 100);
    }
    if (falling) {
      velocityY += GRAVITY_STEP;
      // pixelX/pixelY hold worldX/worldY times 16; e.g. pixelY 328 gives worldY 20.
      pixelY += velocityY;
      pixelX += velocityX;
      worldY = (short)(pixelY >> 4);
      worldX = (short)(pixelX >> 4);
      if (worldX >= game.mapPixelW || worldX + 16 < 0 || worldY >= game.mapPixelH) {
        remove();
        return;
      }
      if (!released) {
        // Tests the tiles under both bottom corners; e.g. worldY 30 with height 16 puts the bottom
        // pixel in row 45 / 16 = 2.
        short bottomTile = (short)((worldY + height() - 1) / 16);
        short leadingTile = (short)(worldX / 16);
        short trailingTile = (short)((worldX + width() - 1) / 16);
        if (game.isSolid((byte) 0, leadingTile, bottomTile) || game.isSolid((byte) 0, trailingTile, bottomTile)) {
          // Snaps the pickup to rest one tile row above the solid one.
          startY = (short) ((bottomTile - 1) * 16);
          worldY = startY;
          falling = false;
        }
      } else if (worldX + game.camX >= GameCanvas.screenWidth || worldX + game.camX < 0 || worldY + game.camY >= GameCanvas.playHeight || worldY + game.camY < 0) {
        remove();
        return;
      }
    } else {
      // Resting pickups bob by the shared bobPhase (0 or 1 px).
      worldY = (short) (startY + bobPhase);
    }
  }

  /**
   * Flips bobPhase every 600 ms; since it is shared, one call moves every resting pickup at
   * once.
   */
  public static void toggleBob() {
    if (game.time - lastBob >= 600L) {
      if (bobPhase == 0) {
        bobPhase = 1;
      } else {
        bobPhase = 0;
      }
      lastBob = game.time;
    }
  }
}
