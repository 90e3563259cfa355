/*
 * Runs the MIDlet lifecycle: the constructor builds the screen and starts it on its own thread,
 * startApp shows it, and pauseApp marks it hidden.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public Display display;
    public GameScreen canvas;
    public byte state = 1;

    public GameMidlet() {
        display = Display.getDisplay(this);
        if (state == 1) {
            canvas = new GameScreen(this);
            canvas.initialize();
            new Thread(canvas).start();
        }
    }

    public void startApp() {
        // Shows the canvas only on the first start, because state becomes 2, so later resumes skip
        // this.
        if (state == 1) {
            display.setCurrent(canvas);
            state = 2;
        }
    }

    public void pauseApp() {
        canvas.hiddenOnce = true;
    }

    public void destroyApp(boolean unconditional) {
        state = 0;
    }
}
