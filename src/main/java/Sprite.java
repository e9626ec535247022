import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image, or one tile of a shared image, drawn at its top-left corner.
 */
public class Sprite {
  /** Loads a sprite from a file. */
  public Sprite( String filename ) throws Exception {
    image = Image.createImage("/res/" + filename);
    width = (short) image.getWidth();
    if (width < 0) width = (short) -width;
    height = (short) image.getHeight();
    if (height < 0) height = (short) -height;
    clipped = false;
  }
  /** Creates a sprite based on a region of another sprite. */
  public Sprite(Sprite sprite, int tx, int ty, int tw, int th) {
    width = (short) tw;
    height = (short) th;
    // tx and ty are tile indices, not pixels. Digit 3 of a 7x9 strip starts at offsetX 21.
    offsetX = (short) (tx * tw);
    offsetY = (short) (ty * th);
    image = sprite.image;
    clipped = true;
  }
  /** Creates a flipped version of an existing sprite */
  public Sprite(Sprite sprite, int transform) {
    image = sprite.image;
    offsetX = sprite.offsetX;
    offsetY = sprite.offsetY;
    width = sprite.width;
    height = sprite.height;
    clipped = sprite.clipped;
    int mask = 0;
    // flags holds the MIDP transform that draw passes to drawRegion; both flips make TRANS_ROT180.
    if ((transform & 1) != 0) mask |= 2; // flip horizontally (TRANS_MIRROR)
    if ((transform & 2) != 0) mask |= 1; // flip vertically (TRANS_MIRROR_ROT180)
    flags = mask;
  }
  
  /** Render the image at position (x, y). */
  public void draw( Graphics g, int x, int y ) {
    
    // A flipped sprite draws its region through the transform the constructor stored.
    if (flags != 0) {
      g.drawRegion( image, offsetX, offsetY, width, height, flags, x, y,
          Graphics.LEFT | Graphics.TOP );
    } else if (clipped) {
      // clipRect intersects with the caller's clip, which is then restored unchanged.
      int oX = g.getClipX();
      int oY = g.getClipY();
      int oW = g.getClipWidth();
      int oH = g.getClipHeight();
      g.clipRect(x, y, width, height);
      // Shifting by the offset puts the chosen tile exactly at (x, y).
      g.drawImage( image, x - offsetX, y - offsetY, Graphics.LEFT | Graphics.TOP );
      g.setClip(oX, oY, oW, oH);
    } else {
      g.drawImage( image, x, y, Graphics.LEFT | Graphics.TOP );
    }
  }
  
  public Image image;
  public short width, height;
  private boolean clipped;
  private short offsetX, offsetY;
  private int flags = 0;
}
