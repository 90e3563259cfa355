package game;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.*;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.*;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the real {@link GameMidlet} in MicroEmulator 2.0.4's headless host, in this JVM, on the device
 * profile stubs/org/microemu/device/default/phone.xml. One harness at a time per JVM.
 */
public final class GameHarness {
    /**
     * Key codes of the buttons in phone.xml; button() looks each one up there and throws for a
     * code the profile lacks.
     */
    public static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, SOFT_LEFT = -1, SOFT_RIGHT = -4;
    public static final long TIMEOUT_MS = 10000;
    private static final String DEVICE = "org/microemu/device/default/phone.xml";
    /**
     * Values of the game's non-final statics. The first resetStatics() in the JVM fills this map,
     * and every later harness reuses it.
     */
    private static final Map<Field, Object> STATICS = new HashMap<>();

    static { System.setProperty("java.awt.headless", "true"); }

    private final RecordStoreManager store;
    private volatile int frames;
    private volatile BufferedImage lastFrame;
    private GameMidlet midlet;

    private GameHarness(RecordStoreManager store) { this.store = store; }

    /** Starts the MIDlet in a fresh emulator with an empty record store (kept in memory, never on disk). */
    public static GameHarness start() {
        GameHarness h = new GameHarness(new MemoryRecordStoreManager());
        // If launch fails, stop() ends whatever began, and the failure is rethrown. stop() returns
        // at once when the MIDlet was never reached.
        try {
            h.launch();
        } catch (RuntimeException | Error e) {
            h.stop();
            throw e;
        }
        return h;
    }

    /** Stops the MIDlet and starts it again in a fresh emulator that keeps this harness's record store. */
    public void restart() { stop(); launch(); }

    private void launch() {
        // Reset so that waitFrames() and screenImage() only see paints of this launch.
        frames = 0;
        lastFrame = null;
        Common emulator;
        try {
            // A Headless is built only to take its Common; the Headless itself is never started.
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            emulator = (Common) f.get(new Headless());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        emulator.setRecordStoreManager(store); // initParams makes a new store only when none is set
        // --usesystemclassloader loads GameMidlet from the test class path, so the game shares
        // classes and statics with the test. The instanceof check below depends on that.
        emulator.initParams(new ArrayList<>(Arrays.asList("--usesystemclassloader", "--device", DEVICE, GameMidlet.class.getName())),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Confirms that initParams loaded the requested descriptor rather than the default device
        // entry.
        if (!DEVICE.equals(((DeviceImpl) DeviceFactory.getDevice()).getDescriptorLocation()))
            throw new AssertionError(DEVICE + " is not on the test class path");
        // runs on the event thread after each paint of the current Displayable
        ((NoUiDisplayComponent) DeviceImpl.getEmulatorContext().getDisplayComponent()).addDisplayRepaintListener(image -> {
            BufferedImage src = (BufferedImage) ((J2SEMutableImage) image).getImage();
            // Copies the raster, so a later paint into the emulator's image leaves a frame already
            // handed out unchanged.
            lastFrame = new BufferedImage(src.getColorModel(), src.copyData(null), false, null);
            frames++;
        });
        // Done before initMIDlet, so the MIDlet's constructor and startApp() see fresh statics.
        resetStatics();
        emulator.initMIDlet(true); // constructs the MIDlet and calls startApp() on this thread
        Object m = MIDletBridge.getCurrentMIDlet();
        if (!(m instanceof GameMidlet))
            throw new AssertionError("GameMidlet did not start (see the log), current MIDlet: " + m);
        midlet = (GameMidlet) m;
        // Keys are sent only once the game's canvas is the current Displayable.
        waitFor(() -> midlet.display.getCurrent() == midlet.canvas);
    }

    /** Destroys the MIDlet as the emulator does and waits until the game's threads have ended. */
    public void stop() {
        // This makes stop() a no-op after a launch that failed before the MIDlet was found, and on
        // a second call.
        if (midlet == null)
            return;
        MIDletContext context = MIDletBridge.getMIDletContext(midlet); // null once the game has exited itself
        try {
            if (context != null)
                context.getMIDletAccess().destroyApp(true);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The worker is told to stop here, apart from destroyApp.
        if (midlet.canvas != null && midlet.canvas.worker != null)
            midlet.canvas.worker.running = false;
        // The flag is set again on every poll, not once, so each wait of the loop finds it set.
        waitFor(() -> {
            GameScreen.painted = true; // the game loop waits for a paint that the destroyed display never does
            return !gameThreadsAlive();
        });
        Common.dispose(); // ends the launcher MIDlet that the game's notifyDestroyed() started
        // Cleared last, so a stop() that threw above can be called again.
        midlet = null;
    }

    public GameMidlet midlet() { return midlet; }

    public GameScreen screen() { return midlet.canvas; }

    /** Presses a phone key through the device's input method, as MicroEmulator does for a real key. */
    public void press(int keyCode) { input().buttonPressed(button(keyCode), '\0'); }

    /** Releases a key; MicroEmulator delivers the release 50 ms later, so this waits that out. */
    public void release(int keyCode) {
        input().buttonReleased(button(keyCode), '\0');
        // 100 ms is twice the 50 ms delay, so the release has been delivered when this returns.
        LockSupport.parkNanos(100000000);
    }

    /** Presses and releases a key. */
    public void key(int keyCode) { press(keyCode); release(keyCode); }

    /** Waits until the menu of a screen takes keys. */
    public void menu(int screen) {
        waitFor(() -> screen().currentScreen == screen && screen().menuPhase == 1, 20000);
    }

    /** Moves the cursor down to an item of the menu of a screen and selects it. */
    public void choose(int screen, int item) {
        menu(screen);
        // Each DOWN waits for the focus to move, so no key is counted before the game has handled
        // it.
        while (screen().focusIndex != item) {
            int focus = screen().focusIndex;
            key(DOWN);
            waitFor(() -> screen().focusIndex != focus);
        }
        key(FIRE);
        // The choice counts only when the screen changes; an item that keeps the same screen times
        // out here.
        waitFor(() -> screen().currentScreen != screen);
    }

    /** From the start: language English, sound off (item 1) or on (item 2), then past the title to the main menu. */
    public void toMainMenu(int sound) {
        // Item 0 of screen 10 is English. Screen 2 is the title, which FIRE leaves.
        choose(10, 0);
        choose(16, sound);
        menu(2);
        key(FIRE);
        menu(3);
    }

    public void waitFor(BooleanSupplier condition) { waitFor(condition, TIMEOUT_MS); }

    public void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is tested before the deadline, so one that is already true returns without
        // waiting. Polls every 5 ms.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            LockSupport.parkNanos(5000000);
        }
    }

    /** Waits until the emulator has painted the screen n more times. */
    public void waitFrames(int n) {
        // Counted from the paints seen now; an n of 0 or less returns at once.
        int target = frames + n;
        waitFor(() -> frames >= target);
    }

    /** Paints since the start. */
    public int frames() { return frames; }

    /** Copy of the 176x220 device screen after the last paint (null before it); full screen: game at (0, 0). */
    public BufferedImage screenImage() { return lastFrame; }

    private static J2SEInputMethod input() { return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod(); }

    private static J2SEButton button(int keyCode) {
        for (Object b : DeviceFactory.getDevice().getButtons())
            if (((J2SEButton) b).getKeyCode() == keyCode)
                return (J2SEButton) b;
        throw new IllegalArgumentException("no button with key code " + keyCode + " in " + DEVICE);
    }

    private static boolean gameThreadsAlive() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement f : e.getKey() == Thread.currentThread() ? new StackTraceElement[0] : e.getValue())
                if (f.getClassName().equals(GameScreen.class.getName()) || f.getClassName().equals(WorkerTask.class.getName()))
                    return true;
        return false;
    }

    /** Gives the game's static fields the values they had after class initialisation, as in a new VM (arrays not copied). */
    private static void resetStatics() {
        try {
            // Reading a static initialises its class. This first call comes before the MIDlet is
            // constructed, so the snapshot holds the values straight after class initialisation.
            if (STATICS.isEmpty())
                for (Class<?> c : new Class<?>[] {GameMidlet.class, GameScreen.class, WorkerTask.class})
                    for (Field f : c.getDeclaredFields())
                        if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                            f.setAccessible(true);
                            STATICS.put(f, f.get(null));
                        }
            // Arrays are restored as the same objects, so element changes made by an earlier run
            // stay in them.
            for (Map.Entry<Field, Object> e : STATICS.entrySet())
                e.getKey().set(null, e.getValue());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
