/*
 * Drives the game through the Emulator with key presses and screen waits, then reads or sets
 * GameCanvas fields directly to check settings, help, name entry and pausing. Each test starts its
 * own emulator before acting. Two helpers stand in for the name entry dialog and look up a win
 * count by name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.media.Player;
import org.junit.Test;

public class SideScreensTest {
    @Test
    public void settingsTurnTheMusicOffAndToggleTheHelpDialogs() throws Exception {
        GameCanvas canvas = Emulator.start();
        Emulator.openMenuItem(2);
        assertTrue(Emulator.waitForScreen(21));
        Emulator.press(-5);
        assertTrue("音乐", Emulator.waitForScreen(10));
        Emulator.press(-4);
        Emulator.press(-5);
        assertTrue(Emulator.waitForScreen(21));
        List<String> calls = new ArrayList<>();
        // Swaps in a recording Player: each call's method name goes into calls, any int-returning
        // call such as getState answers PREFETCHED, and every other call returns null.
        canvas.engine.player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
                new Class[]{Player.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getReturnType() == int.class ? Player.PREFETCHED : null;
                });
        // With music switched off in the settings, this call must leave start unrecorded.
        canvas.engine.controlMusic(1);
        assertFalse("music off starts nothing", calls.contains("start"));

        Emulator.press(-2);
        Emulator.press(-5);
        assertTrue("提示", Emulator.waitForScreen(20));
        Emulator.press(-4);
        Emulator.press(-5);
        assertTrue(Emulator.waitForScreen(21));
        assertEquals("help dialogs off", 0, canvas.hintsOn);
        Emulator.press(-7);
        assertTrue(Emulator.waitForScreen(3));
    }

    @Test
    public void helpScrollsItsPagesAndBackLeavesIt() throws Exception {
        GameCanvas canvas = Emulator.start();
        Emulator.openMenuItem(3);
        assertTrue(Emulator.waitForScreen(8));
        int first = canvas.pageIndex;
        Emulator.press(-2);
        assertNotEquals("DOWN scrolls the text", first, canvas.pageIndex);
        Emulator.press(-7);
        assertTrue(Emulator.waitForScreen(3));
    }

    @Test
    public void theNameEnteredForTheWinnerIsStoredAndCounted() throws Exception {
        GameCanvas canvas = Emulator.start();
        Emulator.waitForScreen(3);
        // A whitespace-only name and an empty name are both expected to land under 玩家, so the two
        // entries raise that count by two.
        int before = count(canvas, "玩家");
        enterName(canvas, "  ");
        enterName(canvas, "");
        assertTrue(Emulator.waitForScreen(11));
        // Reloads the score tables so the count reflects what loadScores reads back.
        canvas.loadScores();
        assertEquals("a blank name is stored as 玩家, once a win", before + 2, count(canvas, "玩家"));
    }

    @Test
    public void aNewNameTakesTheLastPlaceWhenEverySlotIsTaken() throws Exception {
        GameCanvas canvas = Emulator.start();
        Emulator.waitForScreen(3);
        // Giving every slot a nonzero win fills the table, so the new name finds no empty slot to
        // take.
        for (int i = 0; i < canvas.heroWins.length; i++) {
            canvas.heroWins[i] = 1;
            canvas.heroNames[i] = "n" + i;
        }
        enterName(canvas, "新人");
        assertTrue(Emulator.waitForScreen(11));
        assertEquals(1, count(canvas, "新人"));
        assertEquals("n0", canvas.heroNames[0]);
    }

    @Test
    public void hidingTheGamePausesItAndTheSoftKeyResumes() throws Exception {
        GameCanvas canvas = Emulator.start();
        Emulator.waitForScreen(3);
        canvas.hideNotify();
        assertTrue(canvas.systemPaused);
        int frames = canvas.frameCounter;
        // The counter is compared across a 200 ms sleep, and any frame counted in that time would
        // change it.
        Thread.sleep(200);
        assertEquals("the frame counter stands still", frames, canvas.frameCounter);
        Emulator.press(-7);
        assertFalse(canvas.systemPaused);
    }

    private static void enterName(GameCanvas canvas, String name) {
        // Sets the entry flag first, builds the form on the canvas's display, fills the field,
        // then fires okCommand as if the player had confirmed.
        canvas.nameEntryOpen = true;
        NameEntryForm form = new NameEntryForm(canvas.display, canvas);
        form.nameField.setString(name);
        form.commandAction(form.okCommand, form);
    }

    private static int count(GameCanvas canvas, String name) {
        // Scans only the leading run of slots with nonzero wins: for wins {3, 2, 0} and names
        // {"a", "b", "c"}, "b" gives 2 and "c" gives 0, because the scan stops at the zero.
        for (int i = 0; i < canvas.heroNames.length && canvas.heroWins[i] != 0; i++) {
            if (canvas.heroNames[i].equals(name)) {
                return canvas.heroWins[i];
            }
        }
        return 0;
    }
}
