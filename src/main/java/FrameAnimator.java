/**
 * Cycles frames into world.tileSprites[slot]. Frame 0 stays for intervalMs and every later frame for
 * 200 ms, then it returns to 0. frames needs at least two entries, since the first step shows
 * frames[1].
 */
public class FrameAnimator {
    private GameScreen world;
    public Sprite[] frames;
    private long lastTime;
    private byte slot;
    private byte frameIndex = 0;
    private int intervalMs;

    public FrameAnimator(GameScreen world, Sprite[] frames, byte slot, int intervalMs) {
        this.frames = frames;
        this.world = world;
        this.slot = slot;
        this.intervalMs = intervalMs;
        this.lastTime = world.time;
    }

    public void advance() {
        if (frameIndex == 0) {
            if (world.time - lastTime >= intervalMs) {
                frameIndex++;
                world.tileSprites[slot] = frames[frameIndex];
                lastTime = world.time;
            }
        } else if (world.time - lastTime >= 200L) {
            frameIndex = (byte) ((frameIndex + 1) % frames.length);
            world.tileSprites[slot] = frames[frameIndex];
            lastTime = world.time;
        }
    }
}
