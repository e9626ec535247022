/**
 * A boat on the bottom row. While the player stands on it, it moves right speed px an update and
 * carries the player, until the bottom-row tile ahead of its front is solid.
 */
public class Bounds extends Actor {
  public int speed;

  public Bounds(int x, int y, int frame, int layer, int speed) {
    super((byte) 24, frame, layer, x, y);
    this.speed = speed;
  }

  public void act(int dt) {
    Player2 player = game.player;
    if (player.boat == this && !game.isSolid((byte) 0, (this.worldX + width()) >> 4, game.mapRows - 1)) {
      setPosition(this.worldX + this.speed, this.worldY);
      player.setPosition(player.worldX + this.speed, player.worldY);
    }
  }
}
