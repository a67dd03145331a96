/*
 * Checks what the first player's piece does on each kind of board-0 cell. Each test restarts the
 * game through Emulator and walks the piece onto the cell. It then polls fields of GameCanvas and
 * GameState until the cell's effect shows. The frame loop runs in another thread, so every check
 * goes through Emulator.waitFor instead of reading the state once. The stopOn helper covers the
 * cells reached in one step from a neighbour; the trap and the other-player cases set up their own
 * walk.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * What each kind of cell on board 0 does when the first player stops on it. Each test starts a new
 * game from the main menu; the mini game, which leaves no way back to the menu, comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardCellsTest {
    private GameCanvas canvas;

    /**
     * Starts one cell back along the walking direction so that one step ends on (col, row): dir 2
     * backs up a column and dir 3 a row, so stopOn(2, 4, 2) starts at column 1, row 4. Any other
     * dir starts on the target itself. The final wait needs stepsLeft at 0 and bonus back at 0,
     * which walk had set to 1.
     */
    private void stopOn(int col, int row, int dir) throws InterruptedException {
        canvas = Emulator.start();
        Emulator.startBoardGame(false);
        int fromCol = dir == 2 ? col - 1 : col;
        int fromRow = dir == 3 ? row - 1 : row;
        Emulator.walk(fromCol, fromRow, dir, 1);
        assertTrue(Emulator.waitFor(() -> canvas.stepsLeft == 0 && canvas.players[0].bonus == 0));
    }

    @Test
    public void aRewardCellOffersADraw() throws Exception {
        stopOn(2, 4, 2);
        // Phase 4 with a nonzero goodEventPhase is the state this test takes as the draw being
        // offered.
        assertTrue(Emulator.waitFor(() -> canvas.phase == 4 && canvas.goodEventPhase > 0));
    }

    @Test
    public void aPenaltyCellTakesSomething() throws Exception {
        stopOn(5, 4, 2);
        // Phase 5 with a nonzero badEventPhase is taken as the penalty being applied.
        assertTrue(Emulator.waitFor(() -> canvas.phase == 5 && canvas.badEventPhase > 0));
    }

    @Test
    public void aTrapSendsThePlayerBackToTheLastDeathPoint() throws Exception {
        canvas = Emulator.start();
        Emulator.startBoardGame(false);
        // Five steps in direction 2 from column 3, row 4, so the trap is met on the way rather
        // than from a single step.
        Emulator.walk(3, 4, 2, 5);
        assertTrue(Emulator.waitFor(() -> canvas.phase == 6));
        // The piece must come to x 132, which is column 4 under the col * 32 + 4 mapping that walk
        // uses.
        assertTrue(Emulator.waitFor(() -> canvas.players[0].height == 4 * 32 + 4));
    }

    @Test
    public void anotherPlayersCellSendsThatPlayerBack() throws Exception {
        canvas = Emulator.start();
        Emulator.startBoardGame(false);
        // Parks the second piece on column 7, row 4 (x 228, y 124) with phase 1, so the first
        // player's one step from column 6 lands on it.
        canvas.players[1].height = 7 * 32 + 4;
        canvas.players[1].gravity = 4 * 32 - 4;
        canvas.players[1].phase = 1;
        Emulator.walk(6, 4, 2, 1);
        assertTrue(Emulator.waitFor(() -> canvas.players[1].height != 7 * 32 + 4));
        // Only the second piece moves; the first stays on column 7, at x 228.
        assertEquals(7 * 32 + 4, canvas.players[0].height);
    }

    @Test
    public void theMiniGameCellStartsAMiniGame() throws Exception {
        stopOn(3, 4, 2);
        assertTrue(Emulator.waitFor(() -> canvas.inMemoryGame || canvas.inLinkGame || canvas.inCoinGame
                || canvas.inFishGame));
    }

    @Test
    public void theAdventureCellEntersALevel() throws Exception {
        // Direction 3 moves along rows, so the piece starts at column 13, row 4 and steps down to
        // row 5.
        stopOn(13, 5, 3);
        assertTrue(Emulator.waitFor(() -> canvas.gameState == 2));
    }

    @Test
    public void aShopCellOpensTheShop() throws Exception {
        stopOn(6, 4, 2);
        // A choice of 1 is the shop's opening dialog, the same check that CardsTest.enterShop
        // waits for.
        assertTrue(Emulator.waitFor(() -> canvas.choice == 1));
        Emulator.leaveShop();
        assertTrue("离开 leaves the shop and ends the turn", Emulator.waitFor(() -> canvas.playerIndex == 1));
    }

}
