import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the Game MIDlet once in MicroEmulator, headless, in the tests' own JVM, and gives its
 * canvas and keys to the tests.
 */
class Emulator {
    /**
     * The canvas is found once and shared by every test in the JVM; later calls return it even
     * after its game has ended.
     */
    static GameCanvas canvas;

    static synchronized GameCanvas start() throws InterruptedException {
        if (canvas == null) {
            // The system class loader gives the MIDlet the same GameCanvas class as the tests, so
            // the cast below holds. The thread is a daemon, so the JVM may exit when the tests
            // end.
            Thread host = new Thread(() -> Headless.main(new String[]{"--appclassloader", "system", "Game"}));
            host.setDaemon(true);
            host.start();
            // Polls for up to 15 s (300 × 50 ms) and returns null if no GameCanvas shows.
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

    /** Waits until the loop shows the given screen with no transition gridCellCount. */
    static boolean waitForScreen(int screen) throws InterruptedException {
        return waitFor(() -> canvas.currentScreen == screen && canvas.transitionPhase == 0);
    }

    static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Waits up to 10 s (400 × 25 ms) and returns false on time-out. Callers that drop the
        // result go on regardless, so a missed wait shows only at a later assert.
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
        if (canvas.currentScreen == 1) {
            if (canvas.gameState > 1 && canvas.players[canvas.playerIndex].tutorialSeen == 0) {
                // a level opens with its story, which select closes
                waitFor(() -> canvas.panelSlide == 6);
                press(-5);
                waitFor(() -> canvas.players[canvas.playerIndex].tutorialSeen != 0);
            }
            if (canvas.inMemoryGame || canvas.inLinkGame || canvas.inCoinGame || canvas.inFishGame) {
                press(-6); // gives a mini game up
                waitFor(() -> !canvas.inMemoryGame && !canvas.inLinkGame && !canvas.inCoinGame && !canvas.inFishGame);
            }
            if (canvas.choice != 0) {
                leaveShop();
            }
            press(-6);
        }
        waitForScreen(3);
        waitFor(() -> canvas.screenTick == 7);
        // Waits between presses until the slide has ended, so no press falls mid-slide; at most 12
        // presses are made.
        for (int i = 0; i < 12 && canvas.mainMenuItem != index; i++) {
            press(-4);
            waitFor(() -> canvas.screenTick == 7 && canvas.menuSlideDir == 0);
        }
        press(-5);
    }

    /**
     * Starts a two-player game on board 0 from the main menu with the keys; the second player is
     * the computer when asked. Returns once the first player may roll.
     */
    static void startBoardGame(boolean computer) throws InterruptedException {
        openMenuItem(0);
        waitFor(() -> canvas.stage == 2 && canvas.panelSlide == 6);
        press(-5);
        waitFor(() -> canvas.stage == 1 && canvas.panelSlide == 6);
        if (computer) {
            press(-2);
            for (int i = 0; i < 5 && canvas.playerColors[1] != -1; i++) {
                press(-3);
            }
        }
        press(-5);
        waitFor(() -> canvas.stage == 0 && !canvas.isVisible && canvas.panelSlide == 6);
        press(-7);
        waitFor(() -> canvas.isVisible && canvas.phase == 3);
        press(-7);
        waitFor(() -> canvas.phase == 0 && canvas.panelSlide == 6);
    }

    /** Puts the current player on a board cell facing dir, and walks it the given steps. */
    static void walk(int col, int row, int dir, int steps) {
        GameState player = canvas.players[canvas.playerIndex];
        player.height = col * 32 + 4;
        player.gravity = row * 32 - 4;
        player.level = dir;
        canvas.stepsLeft = steps;
        // This is set last: bonus 1 starts the walk from the fields above.
        player.bonus = 1;
    }

    /** From any page of the shop, chooses 离开, which ends the turn. */
    static void leaveShop() throws InterruptedException {
        for (int i = 0; i < 3 && canvas.choice > 1; i++) {
            press(-7);
        }
        // 离开 is option 2 of the shop's first page.
        for (int i = 0; i < 3 && canvas.cursor2 != 2; i++) {
            press(-3);
        }
        press(-5);
        waitFor(() -> canvas.choice == 0);
    }

    /** Presses and releases a key as the phone does, then gives the loop time to see it. */
    static void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(120);
        canvas.keyReleased(keyCode);
        Thread.sleep(60);
    }
}
