import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the Game MIDlet once in MicroEmulator, headless, in the tests' own JVM, and gives its
 * canvas and keys to the tests.
 */
class Emulator {
    static GameCanvas canvas;

    static synchronized GameCanvas start() throws InterruptedException {
        if (canvas == null) {
            Thread host = new Thread(() -> Headless.main(new String[]{"--appclassloader", "system", "Game"}));
            host.setDaemon(true);
            host.start();
            for (int i = 0; i < 300 && canvas == null; i++) {
                Thread.sleep(50);
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameCanvas) {
                    canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
                }
            }
        }
        return canvas;
    }

    /** Waits until the loop shows the given screen with no transition running. */
    static boolean waitForScreen(int screen) throws InterruptedException {
        return waitFor(() -> canvas.lastKey == screen && canvas.lastTouchX == 0);
    }

    static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    /** From the main menu, moves to the item of the given index and selects it. */
    static void openMenuItem(int index) throws InterruptedException {
        waitForScreen(3);
        waitFor(() -> canvas.imagesLoaded == 7);
        while (canvas.loadProgress != index) {
            press(-4);
            waitFor(() -> canvas.imagesLoaded == 7 && canvas.saveSlot == 0);
        }
        press(-5);
    }

    /** Presses and releases a key as the phone does, then gives the loop time to see it. */
    static void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(120);
        canvas.keyReleased(keyCode);
        Thread.sleep(60);
    }
}
