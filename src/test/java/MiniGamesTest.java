/*
 * Plays each of the four casual games from the casual list with keys, placing cells, cards, coins
 * and fish directly on the canvas so that outcomes are fixed. start returns to the list, giving up
 * any running game, and opens the chosen game. giveUp ends it and waits for the list. The canvas
 * is static and shared, so every test leaves the emulator on the list screen or in a game that the
 * next start gives up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The four casual games (休闲), each started from its list with the keys. */
@SuppressWarnings("unchecked")
public class MiniGamesTest {
    private static GameCanvas canvas;

    @Test
    public void linkingAPairEmptiesBothCellsAndAnEmptyBoardWins() throws Exception {
        // Clears columns 1 to 5 and rows 1 to 4, then places one matching pair (value 5) at (1, 1)
        // and (3, 1), so removing it empties the board.
        start(0);
        for (int col = 1; col <= 5; col++) {
            for (int row = 1; row <= 4; row++) {
                canvas.setCell(col, row, -1);
            }
        }
        canvas.setCell(1, 1, 5);
        canvas.setCell(3, 1, 5);
        Emulator.press(-5);
        // The first select picks the cell under the starting cursor. The cursor then moves to grid
        // position (2, 0) and the second select picks there.
        moveTo(2, 0);
        Emulator.press(-5);
        assertTrue("the pair vanishes", Emulator.waitFor(() -> canvas.getCell(1, 1) == -1 && canvas.getCell(3, 1) == -1));
        assertTrue("won", Emulator.waitFor(() -> canvas.resultState == 1));
        assertTrue("back to the list", Emulator.waitForScreen(6));
    }

    @Test
    public void aMatchedPairStaysOpenAndAnUnmatchedPairTurnsBack() throws Exception {
        start(1);
        // i is card 0 and j its first card with the same face. k is the first index other than 0
        // and j. l is the first index after k that is not j and whose face differs from k's. For
        // example, with faces 3, 5, 3, 7: j = 2, k = 1, and l = 3.
        int i = 0;
        int j = 1;
        while (canvas.cardFaces[j] != canvas.cardFaces[i]) {
            j++;
        }
        int k = 1;
        while (k == j) {
            k++;
        }
        int l = k + 1;
        while (l == j || canvas.cardFaces[l] == canvas.cardFaces[k]) {
            l++;
        }
        pick(i);
        pick(j);
        // These copies are effectively final, so the waitFor lambdas can use them.
        int fi = i;
        int fj = j;
        assertTrue("matched (100)", Emulator.waitFor(() -> canvas.cardState[fi] == 100 && canvas.cardState[fj] == 100));
        pick(k);
        int fk = k;
        assertTrue("a picked card shows its face", Emulator.waitFor(() -> canvas.cardState[fk] == canvas.cardFaces[fk]));
        pick(l);
        int fl = l;
        // A pair that does not match turns both cards back to 99 and resets selectedCards[0][0] to
        // 99, while the matched pair keeps 100.
        assertTrue("face down again (99)", Emulator.waitFor(() -> canvas.selectedCards[0][0] == 99
                && canvas.cardState[fk] == 99 && canvas.cardState[fl] == 99));
        assertEquals(100, canvas.cardState[i]);
        giveUp();
    }

    @Test
    public void walkingUnderACoinCatchesIt() throws Exception {
        start(2);
        GameState player = canvas.players[canvas.playerIndex];
        // Adds a coin at GameState(0, 0, 0, 0), which the asserts treat as a type 0 coin worth 10.
        canvas.items.addElement(new GameState(0, 0, 0, 0));
        // LEFT is held until the catcher's x reaches 0, under the coin, and is released only after
        // that.
        canvas.keyPressed(-3);
        assertTrue("walks to the left edge", Emulator.waitFor(() -> player.height == 0));
        canvas.keyReleased(-3);
        assertTrue("caught", Emulator.waitFor(() -> canvas.coinsCaught != 0));
        assertEquals("a type 0 coin is worth 10", 10, canvas.coinsCaught);
        assertEquals(0, canvas.items.size());
        giveUp();
    }

    @Test
    public void divingOnAFishCountsIt() throws Exception {
        start(3);
        addStillFishEverywhere();
        Emulator.press(-5);
        assertTrue("the fork dives", Emulator.waitFor(() -> canvas.hero.level == 1 || canvas.holdingFish));
        assertTrue("one fish counted", Emulator.waitFor(() -> canvas.caughtFishCount == 1 && canvas.hero.level > 2));
        // The pause is there to show that the single catch is counted once and not again on later
        // frames.
        Thread.sleep(300);
        assertEquals(1, canvas.caughtFishCount);
        giveUp();
    }

    @Test
    public void aFishStillHeldWhenTheGameIsGivenUpLeavesTheNextGamesFirstDiveFreeToCatch() throws Exception {
        start(3);
        addStillFishEverywhere();
        Emulator.press(-5);
        assertTrue("a fish is caught", Emulator.waitFor(() -> canvas.holdingFish));
        // The left soft key is pressed while a fish is still held, and released only after the
        // list shows.
        canvas.keyPressed(-6);
        assertTrue(Emulator.waitForScreen(6));
        canvas.keyReleased(-6);
        start(3);
        addStillFishEverywhere();
        Emulator.press(-5);
        assertTrue("the next game's first dive catches", Emulator.waitFor(() -> canvas.caughtFishCount == 1));
        giveUp();
    }

    @Test
    public void theTimerRunningOutEndsTheGameAndReturnsToTheList() throws Exception {
        start(0);
        // With only 2 left on timeLeft the timer runs out almost at once, giving resultState 2.
        canvas.timeLeft = 2;
        assertTrue("time up is shown", Emulator.waitFor(() -> canvas.resultState == 2));
        assertTrue("back to the list", Emulator.waitForScreen(6));
        assertTrue(!canvas.inLinkGame && canvas.resultState == 0);
    }

    /** Opens the casual list (unlocked) and starts the game of the given index with the keys. */
    private static void start(int game) throws InterruptedException {
        // A game still running (screen 1) is given up first. The list is opened with unlockedModes
        // set to 2 when it is not already showing, and DOWN is pressed at most 8 times to put
        // cursor2 on the game.
        canvas = Emulator.start();
        if (canvas.currentScreen == 1) {
            giveUp();
        }
        if (canvas.currentScreen != 6) {
            canvas.unlockedModes = 2;
            Emulator.openMenuItem(6);
        }
        assertTrue(Emulator.waitForScreen(6));
        canvas.dropInterval = -1; // the coin game's catcher drops nothing by itself
        for (int i = 0; i < 8 && canvas.cursor2 != game; i++) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> canvas.currentScreen == 1 && canvas.transitionPhase == 0));
        assertEquals(0, canvas.resultState);
    }

    /** Still fish every 8 pixels along the fish row, so any dive catches one. */
    private static void addStillFishEverywhere() {
        // 21 still fish at x 40, 48, up to 200, all at y 145.
        for (int x = 40; x <= 200; x += 8) {
            canvas.swimmingFish.addElement(new GameState(x, 145, 0, 0, 0));
        }
    }

    /** The left soft key gives the game up, which ends it and returns to the list. */
    private static void giveUp() throws InterruptedException {
        Emulator.press(-6);
        assertTrue(Emulator.waitForScreen(6));
    }

    private static void pick(int card) throws InterruptedException {
        // Turns a card index into grid coordinates with card % gridCols and card / gridCols; with
        // 6 columns, for example, card 8 is at (2, 1).
        moveTo(card % canvas.gridCols, card / canvas.gridCols);
        Emulator.press(-5);
    }

    private static void moveTo(int col, int row) throws InterruptedException {
        // Only RIGHT and DOWN are pressed, at most 10 and 8 times. A column or row behind the
        // cursor is reached only if the cursor wraps, and otherwise the assert fails.
        for (int i = 0; i < 10 && canvas.gridCol != col; i++) {
            Emulator.press(-4);
        }
        for (int i = 0; i < 8 && canvas.gridRow != row; i++) {
            Emulator.press(-2);
        }
        assertTrue("the cursor is on the cell", canvas.gridCol == col && canvas.gridRow == row);
    }
}
