import javax.microedition.lcdui.Graphics;

// Abstract GameState class
public abstract class GameState extends Screen {
  // This method is called every frame by the game loop.
  // For best results, this method should run as fast as possible, no lengthy processing!
  public abstract void update() throws Exception ;
  
  // Called when the canvas is displayed.
  public void onShow() {}
  // Called when the canvas stops being displayed.
  public void onHide() {}
  
  // Called when the screen is redrawn.
  public abstract void render( Graphics g);
  
  // Called when the screen object is deleted to free up memory.
  public abstract void release();
  
  // Pointer to the main canvas.
  public static MainCanvas game;
}
