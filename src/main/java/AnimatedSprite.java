/*
 * Loads a sprite-sheet image and a binary spec with the same base name, cuts the sheet into equal
 * cells and builds an indexed frame list in which each frame is either a cell or a transformed
 * copy of one. A byte sequence of frame indices picks which frame draw shows, and nextFrame walks
 * that sequence. Position, visibility, current sequence index and tag are public fields that
 * collidesWith and draw read directly. The copy constructor shares the frames and sequence arrays,
 * so sprites loaded once can be placed many times under different tags.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class AnimatedSprite {
    private byte[] sequence;
    private Sprite[] frames;

    public short frameIndex = 0;
    public short posX = 0;
    public short posY = 0;
    public boolean visible = true;

    public short tag = 0;

    /**
     * Axis-aligned box overlap using each sprite's first-frame size; both tests are strict, so
     * boxes that only touch edges (this.posY + height == other.posY) do not collide.
     */
    public boolean collidesWith(AnimatedSprite other) {
        if (this.posY < (other.posY + other.height())
                && (this.posY + this.height()) > other.posY) {
            if (this.posX < (other.posX + other.width())
                    && (this.posX + this.width()) > other.posX) {
                return true;
            }
        }
        return false;
    }

    /**
     * The frames and sequence arrays are shared with other, not cloned; setFrameSequence later
     * replaces only this instance's reference, while position, frame index and visibility are
     * independent copies.
     */
    public AnimatedSprite(AnimatedSprite other, short newTag) {
        frames = other.frames;
        sequence = other.sequence;
        frameIndex = other.frameIndex;
        posX = other.posX;
        posY = other.posY;
        visible = other.visible;
        tag = newTag;
    }

    /**
     * The spec holds three header bytes (frame count, cell width, cell height) followed by two
     * bytes per frame: a sheet cell index and a transform code.
     */
    public AnimatedSprite(String filenameBase) throws Exception {
        Sprite image = new Sprite(filenameBase + ".png");
        InputStream specFile = MainCanvas.openResource(filenameBase + ".sprite");

        try {
            byte frameCount = (byte)specFile.read();
            byte frameWidth = (byte)specFile.read();
            byte frameHeight = (byte)specFile.read();

            // The sheet is sliced row by row. A 64x32 sheet with 16x16 frames gives 4x2 = 8 cells,
            // numbered left to right, then down. The frames may use only some of the cells.
            int horiFrames = image.width / frameWidth;
            int vertFrames = image.height / frameHeight;
            short totalImageFrames = (short) (horiFrames * vertFrames);

            Sprite[] imageFrames = new Sprite[totalImageFrames];

            int f = 0;
            for (int y = 0; y < vertFrames; y++) {
                for (int x = 0; x < horiFrames; x++) {
                    imageFrames[f] = new Sprite(image, x, y, frameWidth, frameHeight);
                    f++;
                }
            }

            // Frames follow spec order, not sheet order: a pair (5, 0) makes frame i the sixth
            // cell itself, while a nonzero transform wraps that cell in a new Sprite.
            frames = new Sprite[frameCount];

            // Each frame: source frame index, then a transform (0 = none)
            for (int i = 0; i < frameCount; ++i) {
                int frameId = specFile.read();

                int trans = specFile.read();
                if (trans == 0) {
                    frames[i] = imageFrames[frameId];
                } else {
                    frames[i] = new Sprite(imageFrames[frameId], trans);
                }
            }

            // The default sequence plays every frame once in order, 0, 1, ..., frameCount - 1.
            sequence = new byte[frameCount];
            for (byte i = 0; i < frameCount; ++i) {
                sequence[i] = i;
            }
        } finally {
            // Closing in finally releases the stream even when a read or the slicing throws.
            specFile.close();
        }
    }

    public short frameCount() {
        return (short) sequence.length;
    }

    /**
     * Width and height come from frame 0 alone, and that size is used for collisions and
     * off-screen culling.
     */
    public short width() {
        return (short) frames[0].width;
    }

    public short height() {
        return (short) frames[0].height;
    }

    public void setFrame(int i) {
        frameIndex = (byte)i;
    }

    public void setPosition(int x, int y) {
        posX = (short)x;
        posY = (short)y;
    }

    /**
     * Wraps back to the first entry: with a 3-entry sequence the index runs 0, 1, 2, 0.
     */
    public void nextFrame() {
        ++frameIndex;
        if (frameIndex >= sequence.length) {
            frameIndex = 0;
        }
    }

    public void setFrameSequence(byte[] seq) {
        sequence = seq;
        // Resetting to 0 keeps an index left over from a longer sequence from pointing past the
        // end of the new one.
        frameIndex = 0;
    }

    public void draw(Graphics g, int xo, int yo) {
        if (!visible) {
            return;
        }

        // xo and yo shift the sprite's own position, so one sprite can be drawn relative to any
        // origin.
        int absX = posX + xo;
        int absY = posY + yo;

        // Skip drawing when outside the 176x176 screen
        if (absX >= 176 || absY >= 176
                || (absX + width()) <= 0 || (absY + height()) <= 0) {
            return;
        }

        // Two lookups: frameIndex picks a sequence entry, and that entry's value picks the frame.
        frames[sequence[frameIndex]].draw(g, absX, absY);
    }
}
