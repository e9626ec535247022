import javax.microedition.lcdui.Graphics;

public class LoadingScreen extends GameState implements Runnable {
    private long lastFrame = 0;
    private long elapsed = 0;

    private Sprite backImg;
    private Sprite dragonImg;
    private AnimatedSprite snore;

    /**
     * Position of the "z" animation for each frame, indexed by frameIndex. There must be a row for
     * every frame of that sprite.
     */
    private static final short[][] frameOffsets = { { 50, 145 }, { 60, 130 },
            { 45, 110 } };

    private int backTop;

    private boolean gfxMade = false;

    public Screen nextScreen;

    private boolean loadingDone = false;
    
    private byte state = 0;

    public LoadingScreen() throws Exception {
        GameCanvas.stopTheme();
        
        backImg = new Sprite("loading.png");
        dragonImg = new Sprite("sleepdragon.png");
        snore = new AnimatedSprite("z");
        snore.setPosition(frameOffsets[snore.frameIndex][0],
                frameOffsets[snore.frameIndex][1]);

        // Only the band above backTop is cleared on later renders. The dragon area below it is
        // painted once and never repainted.
        backTop = canvas.height - dragonImg.height;

        // Load the game screen in the background
        new Thread(this).start();
    }

    public void update() {
        elapsed += 50L;
        if (!loadingDone) {
            // Frames advance every 200 of counted time, which is every 4 updates.
            if ((elapsed - lastFrame) >= 200L) {
                snore.nextFrame();
                snore.setPosition(frameOffsets[snore.frameIndex][0],
                        frameOffsets[snore.frameIndex][1]);
                canvas.repaint();
                canvas.serviceRepaints();
                lastFrame = elapsed;
            }
        } else {
            // run sets nextScreen before loadingDone, so nextScreen is already assigned here. The
            // sprites are released only once paints go to the next screen.
            canvas.setScreen(nextScreen);

            release();
        }
    }

    public void render(Graphics g) {
        g.setClip(0, 0, canvas.width, canvas.height);
        g.setColor(0);

        // The sleeping dragon is drawn once into the bottom-right corner
        if (!gfxMade) {
            g.fillRect(0, 0, canvas.width, canvas.height);
            
            dragonImg.draw(g, canvas.width - dragonImg.width, canvas.height - dragonImg.height);
            // The image is only needed for the single draw, so it is dropped afterwards.
            dragonImg = null;
            
            gfxMade = true;
        }

        g.fillRect(0, 0, canvas.width, backTop);
        
        backImg.draw(g, (canvas.width - backImg.width) / 2, 10);

        snore.draw(g, 0, 0);
    }

    public void release() {
        snore = null;
        dragonImg = null;
    }

    /**
     * Runs on its own thread and sets this screen's nextScreen, then loadingDone, which update
     * picks up. On failure loadingDone stays false and the animation keeps running.
     */
    public void run() {
        try {
            nextScreen = new GameScreen();
            loadingDone = true;
        } catch (Exception e) {
            canvas.showFatalError(e.toString());
        }
    }
}
