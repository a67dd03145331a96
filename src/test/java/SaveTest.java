/*
 * Checks saving and loading through the 存档 and 读档 screens, the '#' quick save and the stored mode
 * unlock. Tests change a game, save it, start a different one and load the save back. They then
 * compare a snapshot taken by copy with the restored players. Each check reads saveNames or
 * unlockedModes after the record store has been reread, so it covers what was stored and not only
 * the fields in memory. The emulator and its stores carry over between tests, so NAME_ASCENDING
 * keeps the order in which slots are written.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 存档, 读档, the '#' quick save and the mode unlocks, each kept in its record store. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * The text the saveNames entry of a slot shows while nothing has been saved to it.
     */
    private static final String EMPTY = "0000-00-00 00:00";

    /** From the board, opens 存档 (save) or 读档 (load) and moves down to the slot. */
    private static void openSlot(int menuItem, int screen, int slot) throws InterruptedException {
        Emulator.openMenuItem(menuItem);
        assertTrue(Emulator.waitForScreen(screen));
        for (int i = 0; i < slot; i++) {
            Emulator.press(-2);
        }
        assertEquals(slot, Emulator.canvas.cursor2);
    }

    private static boolean idle() throws InterruptedException {
        // Waits until the canvas reports itself idle, which the tests wait for before changing
        // state.
        return Emulator.waitFor(() -> Emulator.canvas.isIdle());
    }

    @Test
    public void aSavedGameLoadsBackItsPlayersPositionsMoneyCardsAndTurn() throws Exception {
        GameCanvas canvas = Emulator.start();
        Emulator.startBoardGame(false);
        // One step onto column 7, row 4, a cell with no effect, so the turn passes to the second
        // player.
        Emulator.walk(6, 4, 2, 1);
        assertTrue("a plain cell passes the turn", Emulator.waitFor(() -> canvas.playerIndex == 1));
        assertTrue(idle());
        canvas.players[0].money = 1234;
        canvas.players[1].money = 56;
        canvas.players[1].cardCounts[5] = 2;
        canvas.players[1].groupKindCounts[0] = 1;
        // The snapshot is taken before saving, so the load can be compared with the values that
        // were saved.
        GameState[] saved = {copy(canvas.players[0]), copy(canvas.players[1])};

        openSlot(9, 12, 1);
        Emulator.press(-5);
        assertTrue("slot 1 shows the time", Emulator.waitFor(() -> !canvas.saveNames[1].equals(EMPTY)));

        Emulator.press(-7);
        // The second game differs from the saved one in its computer player, its turn and its
        // money, so each restored value shows it came from the load.
        Emulator.startBoardGame(true);
        assertEquals("a new game", 0, canvas.playerIndex);
        assertNotEquals("with a computer player", 0, canvas.aiTypes[1]);
        assertNotEquals(1234, canvas.players[0].money);
        openSlot(9, 12, 0);
        Emulator.press(-5);
        assertTrue("saving the new game to slot 0 also overwrites the packed cellData",
                Emulator.waitFor(() -> !canvas.saveNames[0].equals(EMPTY)));
        Emulator.press(-7);

        // Loads slot 1 back while the second game is running, and the asserts below compare each
        // player with the snapshot.
        openSlot(1, 13, 1);
        Emulator.press(-5);
        assertTrue("back to the loaded game", Emulator.waitForScreen(1));
        assertEquals(0, canvas.stage);
        assertEquals(2, canvas.playerCount);
        assertEquals("the second player is human again", 0, canvas.aiTypes[1]);
        assertEquals("turn", 1, canvas.playerIndex);
        for (int i = 0; i < 2; i++) {
            GameState p = canvas.players[i];
            assertEquals("column of " + i, saved[i].height, p.height);
            assertEquals("row of " + i, saved[i].gravity, p.gravity);
            assertEquals("money of " + i, saved[i].money, p.money);
            assertArrayEquals("cards of " + i, saved[i].cardCounts, p.cardCounts);
            assertArrayEquals("card groups of " + i, saved[i].groupKindCounts, p.groupKindCounts);
        }
    }

    @Test
    public void anEmptySlotLoadsNothing() throws Exception {
        GameCanvas canvas = Emulator.start();
        Emulator.startBoardGame(false);
        assertEquals(EMPTY, canvas.saveNames[2]);
        GameState first = canvas.players[0];
        openSlot(1, 13, 2);
        Emulator.press(-5);
        // Nothing should change, so a fixed pause is used instead of waiting for a condition.
        Thread.sleep(300);
        assertEquals("still on 读档", 13, canvas.currentScreen);
        // The running player is compared by identity, since a load would replace the players with
        // new objects.
        assertTrue("the running game is kept", first == canvas.players[0]);
        Emulator.press(-7);
    }

    @Test
    public void hashOnTheIdleBoardQuickSavesToSlot3() throws Exception {
        GameCanvas canvas = Emulator.start();
        Emulator.startBoardGame(false);
        assertEquals(EMPTY, canvas.saveNames[3]);
        assertTrue(idle());
        // Key 35 is the '#' key, pressed only once the board is idle.
        Emulator.press(35);
        assertEquals("存档成功 shows", 1, canvas.frame);
        assertNotEquals("slot 3 has a time", EMPTY, canvas.saveNames[3]);
        String time = canvas.saveNames[3];
        // loadTimes rereads the times from the record store, so an equal value shows that the time
        // was stored and not only set in memory.
        canvas.loadTimes();
        assertEquals("the time is in its store", time, canvas.saveNames[3]);
    }

    @Test
    public void holdingSIMAUnlocksTheChallengeModeAndTheStoreKeepsIt() throws Exception {
        GameCanvas canvas = Emulator.start();
        Emulator.startBoardGame(false);
        // Clears the unlock, then puts cards 30 to 33 in the current player's hand, which the loop
        // detects and answers by unlocking the mode.
        canvas.unlockedModes = 0;
        for (int card = 30; card <= 33; card++) {
            canvas.players[canvas.playerIndex].cardCounts[card] = 1;
        }
        assertTrue("闯关模式已激活", Emulator.waitFor(() -> canvas.modeNotice == 1 || canvas.modeNotice == 10));
        assertEquals(1, canvas.unlockedModes);
        canvas.unlockedModes = 0;
        // loadMode reads the unlock back from the store, after the field has been reset to 0.
        canvas.loadMode();
        assertEquals("read back from simacheModesave", 1, canvas.unlockedModes);
    }

    private static GameState copy(GameState p) {
        // Copies only the fields the load test compares; the card arrays are cloned so that later
        // changes to the live player do not alter the snapshot.
        GameState c = new GameState();
        c.height = p.height;
        c.gravity = p.gravity;
        c.money = p.money;
        c.cardCounts = p.cardCounts.clone();
        c.groupKindCounts = p.groupKindCounts.clone();
        return c;
    }
}
