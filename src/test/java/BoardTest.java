/*
 * Plays whole turns of a two-player game on board 0 with only the keys. rollOnPlainCells repeats
 * the same roll each time: it waits for the panel, places the piece and presses select. It then
 * checks that the piece went left by exactly the dice value. The tests check that the turn
 * alternates by watching playerIndex, also with a computer opponent. NAME_ASCENDING keeps the
 * game-ending goal test last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A two-player game on board 0; the goal, which ends the game, comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardTest {
    @Test
    public void aRollOntoPlainCellsPassesTheTurnToTheNextPlayersRoll() throws Exception {
        GameCanvas canvas = Emulator.start();
        Emulator.startBoardGame(false);
        assertEquals(2, canvas.playerCount);
        // The first player rolls from column 8, row 9 and the second from column 20, row 8; the
        // helper expects both stretches to be plain cells running left for any dice value.
        rollOnPlainCells(canvas, 0, 8, 9);
        assertTrue(Emulator.waitFor(() -> canvas.playerIndex == 1));
        rollOnPlainCells(canvas, 1, 20, 8);
        assertTrue("and back to the first player", Emulator.waitFor(() -> canvas.playerIndex == 0));
        rollOnPlainCells(canvas, 0, 8, 9);
    }

    @Test
    public void aComputerPlayerTakesItsTurnWithNoKeyPressed() throws Exception {
        GameCanvas canvas = Emulator.start();
        Emulator.startBoardGame(true);
        assertNotEquals("the second player is the computer", 0, canvas.aiTypes[1]);
        // Sets the computer's piece on column 20, row 8, facing direction 0, so that its own roll
        // also stays on plain cells.
        canvas.players[1].height = 20 * 32 + 4;
        canvas.players[1].gravity = 8 * 32 - 4;
        canvas.players[1].level = 0;
        rollOnPlainCells(canvas, 0, 8, 9);
        assertTrue(Emulator.waitFor(() -> canvas.playerIndex == 1));
        assertTrue("the computer moves by itself", Emulator.waitFor(() -> canvas.players[1].height != 20 * 32 + 4));
        assertTrue("the turn comes back", Emulator.waitFor(() -> canvas.playerIndex == 0));
        rollOnPlainCells(canvas, 0, 8, 9);
    }

    /**
     * Once the player's panel has opened, puts its piece on a stretch of plain cells that run left,
     * and rolls with select: the piece walks the dice value and stays on the row.
     */
    static void rollOnPlainCells(GameCanvas canvas, int index, int col, int row) throws InterruptedException {
        GameState player = canvas.players[index];
        // The roll is only taken once the piece has stopped and panelSlide has reached 6, the
        // open-panel value that the other helpers also wait for.
        assertTrue("the panel opens", Emulator.waitFor(() -> !canvas.isMoving && canvas.panelSlide == 6));
        player.height = col * 32 + 4;
        player.gravity = row * 32 - 4;
        // level is the direction field that Emulator.walk also sets; 0 is the direction used for
        // these left-running stretches.
        player.level = 0;
        Emulator.press(-5);
        assertTrue("select rolls", Emulator.waitFor(() -> player.bonus > 0));
        // stepsLeft is read as soon as bonus turns positive, while it still holds the dice roll.
        // For example, a roll of 3 from column 8 must end at x (8 - 3) * 32 + 4 = 164.
        int steps = canvas.stepsLeft;
        assertTrue(Emulator.waitFor(() -> canvas.stepsLeft == 0 && player.bonus == 0));
        assertEquals((col - steps) * 32 + 4, player.height);
    }

    @Test
    public void theGoalEndsTheGame() throws Exception {
        GameCanvas canvas = Emulator.start();
        Emulator.startBoardGame(false);
        // One step in direction 3 from column 1, row 30 lands on row 31, which is the goal of
        // board 0.
        Emulator.walk(1, 30, 3, 1);
        assertTrue("the winner is named", Emulator.waitFor(() -> canvas.gameFinished));
        assertTrue("the name entry follows", Emulator.waitFor(() -> canvas.nameEntryOpen));
    }
}
