/*
 * Runs the title sequence: an optional logo on white for 1500 ms, then the title image on black
 * with an "any key" prompt that blinks 600 ms on and 200 ms off. Each update counts as 50 ms. Any
 * key pressed once the title shows switches to MenuScreen. Without the intro, the constructor
 * starts directly on the title and plays its sound immediately.
 */
import javax.microedition.lcdui.Graphics;

public class SplashScreen extends GameState {
   
    public byte state;

    public Sprite logo;

    public Sprite splashImage;
    
    public Sprite anyKeyImage;
    
    public int elapsed;
    
    /**
     * Keys are ignored until this is set, so the logo can't be skipped.
     */
    public boolean introStarted = false;
    
    /**
     * The elapsed time when the current logo or blink phase began.
     */
    public int stateStart;
    public boolean blinkOn = true;

    public SplashScreen(boolean hasIntro) throws Exception {
        anyKeyImage = new Sprite("anykey.png");
        splashImage = new Sprite("splash.png");

        if(hasIntro) {
            state = 0;
            logo = new Sprite("ms_logo.png");
        } else {
            // With stateStart still 0, the first blink is timed from the start of the screen.
            state = 1;
            introStarted = true;
            GameCanvas.playSound(9, 0); 
        }
    }

    public void update() throws Exception {
        elapsed += 50;        
        // Any key leaves the splash once the title screen is showing
        if (canvas.keyState != 0 && introStarted) {
            // The splash is released only once paints go to the menu.
            canvas.setScreen(new MenuScreen(null, null));

            // Released only after setScreen, so paints already go to the menu and no longer use
            // these sprites.
            this.release();

            return;
        }

        switch (state) {
        case 0:
            if (elapsed >= 1500) {
                // The logo is dropped before the repaint because state 1 never draws it.
                logo = null;
                state = 1;
                introStarted = true;
                canvas.repaint();
                canvas.serviceRepaints();
                GameCanvas.playSound(9, 0);
                stateStart = elapsed;
            }
            break;

        case 1:
            // Blink the "any key" prompt
            if (blinkOn) {
                // At 50 per update, the prompt stays on for 12 updates and off for 4.
                if ((elapsed - stateStart) >= 600) { 
                    blinkOn = false;
                    canvas.repaint();
                    canvas.serviceRepaints();
                    stateStart = elapsed;
                }
            } else {
                if ((elapsed - stateStart) >= 200) {
                    blinkOn = true;
                    canvas.repaint();
                    canvas.serviceRepaints();
                    stateStart = elapsed;
                }
            }
            break;
        }
    }

    public void render(Graphics g) {
        switch (state) {
        case 0:
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, canvas.width, canvas.height);
            logo.draw(g, (canvas.width - logo.width) / 2,
                    (canvas.height - logo.height) / 2);
            break;

        case 1:
            g.setColor(0);
            g.fillRect(0, 0, canvas.width, canvas.height);

            splashImage.draw(g, (canvas.width - splashImage.width) / 2,
                    (canvas.height - splashImage.height) / 2);

            if (blinkOn) {
                // The prompt is centred horizontally, 2 pixels below the top.
                anyKeyImage.draw(g, (canvas.width - anyKeyImage.width) / 2, 2);
            }
            break;
        }
    }

    public void release() {
        logo = null;
        splashImage = null;        
    }
}
