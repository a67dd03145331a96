/*
 * Drives the main menu with the arrow keys and checks that the selection wraps around. The test
 * then selects 退出 and checks that the frame loop stops and the MIDlet's engine is cleared. The
 * screen must be idle before each press: screenTick must be 7 first, and a 300 ms pause follows
 * each press. The test ends the running MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void theArrowsScrollAndWrapTheMenuAndExitEndsTheGame() throws Exception {
        GameCanvas canvas = Emulator.start();
        assertTrue(Emulator.waitForScreen(3));
        assertEquals(0, canvas.mainMenuItem);
        Emulator.waitFor(() -> canvas.screenTick == 7);
        Emulator.press(-4);
        Thread.sleep(300);
        assertEquals("RIGHT moves to the next item", 1, canvas.mainMenuItem);
        // Two LEFT presses from item 1: the first reaches item 0 and the second wraps around to
        // the end of the list.
        Emulator.press(-3);
        Thread.sleep(300);
        Emulator.press(-3);
        Thread.sleep(300);
        // menuItems.length - 3 is the last item shown while no game is running, as the assert
        // message states.
        int last = canvas.menuItems.length - 3;
        assertEquals("LEFT from the first item wraps to 退出, the last item with no game running", last,
                canvas.mainMenuItem);
        assertEquals("退出", canvas.menuItems[last]);
        Emulator.press(-5);
        // Polls engineRunning for at most 100 × 20 ms, about 2 s.
        for (int i = 0; i < 100 && canvas.engineRunning; i++) {
            Thread.sleep(20);
        }
        assertEquals(99, canvas.currentScreen);
        assertFalse("the frame loop has stopped", canvas.engineRunning);
        assertNull("the MIDlet was destroyed", canvas.game.engine);
    }
}
