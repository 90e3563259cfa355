/*
 * Wraps the screen's sprite-bank loading in a busy flag, while its run loop only yields until
 * running is cleared.
 */
package game;

public class WorkerTask implements Runnable {
    public GameScreen canvas;
    public volatile boolean running = true;
    public boolean busy = false;

    public WorkerTask(GameScreen screen) {
        canvas = screen;
    }

    public void run() {
        while (running) {
            Thread.yield();
        }
    }

    public boolean isBusy() {
        return busy;
    }

    public void requireSpriteBank(int bank) {
        // busy stays true while the screen loads the bank, and stays true if that call throws.
        busy = true;
        canvas.requireSpriteBank(bank);
        busy = false;
    }
}
