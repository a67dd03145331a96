/*
 * Starts the emulator and checks that the game reaches screen 3, the main menu, with loading at
 * zero and the first background image read.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theLoopPassesTheSplashAndLoadingScreensToTheMainMenu() throws Exception {
        GameCanvas canvas = Emulator.start();
        assertTrue("the game's canvas is shown", canvas != null);
        assertTrue("the main menu is reached", Emulator.waitForScreen(3));
        assertTrue("the image pack was read", canvas.loading == 0 && canvas.backgroundImages[0] != null);
    }
}
