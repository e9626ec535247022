/**
 * The dragon at the end of the last level, a boss on a neck. Once on screen it holds the camera
 * for the fight and breathes a fireball along the ground every 1500 ms of game time.
 */
public class Exit extends Enemy2 {
  public Actor neck;
  private long lastShot;
  private static final int FIRE_SPEED = 48;

  public Exit(int x, int y, int hitPoints) {
    super((byte) 25, x, y, hitPoints, true);
    this.neck = new Actor((byte) 26, 0, 1, x, y + height());
    this.lastShot = game.time;
  }

  public void act(int dt) {
    super.act(dt);
    if (game.focusEnemy == null && this.worldX + width() + game.camX <= GameCanvas.screenWidth) {
      game.lockX = true;
      if (game.time - this.lastShot >= 1500L) {
        Actor.createFollower((byte) 31, this, this.worldX, this.worldY + height()).launch(-FIRE_SPEED, false);
        this.lastShot = game.time;
      }
    }
    // The neck goes with the head, also while it sinks and when it is removed.
    this.neck.setPosition(this.worldX, this.worldY + height());
    if (!this.active) {
      this.neck.remove();
    }
  }
}
