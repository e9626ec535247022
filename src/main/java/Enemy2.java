/**
 * An enemy that stands guard: a target for the player's axes that hurts the player on contact and
 * blinks after a hit. Types 20 to 23 show their own frame of the npc sheet. At no hit points it
 * leaves smoke and is removed; a boss instead becomes game.focusEnemy and sinks out of the map,
 * then ends the game with state 3.
 */
public class Enemy2 extends Actor {
  public byte hitsLeft;
  public boolean boss;
  private boolean blinking;
  private long lastHit;
  /** Pixels a sinking boss moves down each update. */
  private static final int SINK_STEP = 2;

  public Enemy2(byte type, int x, int y, int hitPoints, boolean boss) {
    super(type, 0, 2, x, y);
    this.hitsLeft = (byte) hitPoints;
    this.boss = boss;
    if (!boss) {
      setFrame(type - 20);
    }
    this.playerTarget = true;
  }

  public void act(int dt) {
    if (game.focusEnemy == this) {
      // Game time stands still while the boss sinks, so it moves by updates.
      setPosition(this.worldX, this.worldY + SINK_STEP);
      if (this.worldY >= game.mapPixelH) {
        game.focusEnemy = null;
        remove();
        game.state = 3;
      }
      return;
    }
    if (this.blinking) {
      if (game.time - this.lastHit >= 400L) {
        this.blinking = false;
        this.visible = true;
      } else {
        this.visible = !this.visible;
      }
    }
    if (collidesWith(game.player)) {
      game.player.onHit(this.worldX, this.worldY);
    }
  }

  public void onHit(int x, int y) {
    if (game.focusEnemy == this) {
      return;
    }
    this.hitsLeft--;
    if (this.hitsLeft > 0) {
      this.blinking = true;
      this.lastHit = game.time;
    } else if (this.boss) {
      this.visible = true;
      game.focusEnemy = this;
    } else {
      Actor.createTimed((byte) 29, this.worldX, this.worldY, 150);
      remove();
    }
  }
}
