/*
 * Drives the shop and the card menu on board 0 with key presses. Money and hands are written
 * straight into the first player's GameState, and the results are read back from card counts,
 * group counts, money and canvas flags. newGame, enterShop and openCardMenu must run in that order
 * within a test. Each shop test ends by leaving the shop and waiting for the turn to pass to the
 * second player, so every test finishes in a state the next newGame can start from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Buying and selling cards in the shop of board 0, and playing cards from the card menu. Each test
 * starts a new two-player game from the main menu; money and cards in hand are set up directly.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CardsTest {
    private GameCanvas canvas;
    private GameState first;

    /** Starts a game in which the first player holds one copy of the given card, if any. */
    private void newGame(int card) throws InterruptedException {
        canvas = Emulator.start();
        Emulator.startBoardGame(false);
        first = canvas.players[0];
        // A negative card means an empty hand. The group count is indexed by card / 10, so card 22
        // also sets group 2.
        if (card >= 0) {
            first.cardCounts[card] = 1;
            first.groupKindCounts[card / 10] = 1;
        }
    }

    /** Walks the first player onto the shop cell and waits for the shop's dialog. */
    private void enterShop() throws InterruptedException {
        // One step in direction 2 from column 5, row 4 lands on column 7's neighbour, column 6,
        // which is the shop cell that BoardCellsTest uses.
        Emulator.walk(5, 4, 2, 1);
        assertTrue(Emulator.waitFor(() -> canvas.choice == 1));
    }

    /** Opens the card menu with the right soft key, once the player may act. */
    private void openCardMenu() throws InterruptedException {
        assertTrue(Emulator.waitFor(() -> !canvas.isMoving && canvas.panelSlide == 6));
        // Key -7 opens the menu; cardGroup 2 is where the tested cards 21, 23 and 25 sit (each
        // card / 10 = 2).
        Emulator.press(-7);
        assertTrue("the card menu opens", Emulator.waitFor(() -> canvas.paused && canvas.cardGroup == 2));
    }

    @Test
    public void aBuyTakesThePriceAndNoMoneyBuysNothing() throws Exception {
        newGame(-1);
        first.money = 100;
        enterShop();
        Emulator.press(-5);
        assertTrue("the first option opens the card shop", Emulator.waitFor(() -> canvas.choice == 2));
        // The card shop opens with cursor2 on 0, and the asserts below expect card 20 at that
        // position.
        assertEquals(0, canvas.cursor2);
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> first.cardCounts[20] == 1));
        assertEquals(1, first.groupKindCounts[2]);
        // The price is read from the canvas's own buyPrices table, so the check holds whatever
        // card 20 costs.
        assertEquals(100 - canvas.buyPrices[20], first.money);

        first.money = 0;
        // With money set to 0, RIGHT moves cursor2 to 1, which is card 21.
        Emulator.press(-4);
        assertEquals(1, canvas.cursor2);
        Emulator.press(-5);
        // A purchase that must not happen gives nothing to wait for, so a fixed pause lets the
        // loop handle the press first.
        Thread.sleep(300);
        assertEquals("no money, no card", 0, first.cardCounts[21]);
        assertEquals(1, first.groupKindCounts[2]);
        assertEquals(0, first.money);
        // The shop's stock of card 21 must stay at 1, so a refused purchase takes nothing from the
        // shop.
        assertEquals(1, canvas.shopStock[21]);
        Emulator.leaveShop();
        assertTrue(Emulator.waitFor(() -> canvas.playerIndex == 1));
    }

    @Test
    public void aSaleAddsTheSalePrice() throws Exception {
        newGame(22);
        first.money = 50;
        enterShop();
        // RIGHT moves to the second dialog option, the sale, and the first card offered for sale
        // is the only card held, 22.
        Emulator.press(-4);
        Emulator.press(-5);
        assertTrue("the second option opens the sale", Emulator.waitFor(() -> canvas.choice == 3));
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> first.cardCounts[22] == 0));
        assertEquals(0, first.groupKindCounts[2]);
        // The sale adds sellPrices[22] to the starting 50 and empties group 2 again.
        assertEquals(50 + canvas.sellPrices[22], first.money);
        Emulator.leaveShop();
        assertTrue(Emulator.waitFor(() -> canvas.playerIndex == 1));
    }

    @Test
    public void aTargetCardHitsThePlayerOnTheChosenCell() throws Exception {
        newGame(21);
        GameState second = canvas.players[1];
        // Puts the second player's piece on column 2, row 4 (x 68, y 124), which is the cell the
        // target is moved onto.
        second.height = 2 * 32 + 4;
        second.gravity = 4 * 32 - 4;
        openCardMenu();
        Emulator.press(-5);
        assertTrue("a target is asked for", Emulator.waitFor(() -> canvas.selectingTarget));
        assertEquals(21, canvas.selectedCard);
        // tileMap is indexed [row][col]; marked cells are raised to at least 15000, so row 4,
        // columns 1 and 2 must both be marked.
        assertTrue("the next cells are marked", canvas.tileMap[4][1] >= 15000 && canvas.tileMap[4][2] >= 15000);
        // a held arrow moves the target every frame, so each step is a press released at once
        for (int i = 0; i < 10 && canvas.targetCol < 2; i++) {
            // Each press moves targetCol once. The loop stops as soon as it reaches 2, and tries
            // at most 10 times.
            canvas.keyPressed(-4);
            canvas.keyReleased(-4);
            Thread.sleep(60);
        }
        assertEquals(2, canvas.targetCol);
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> !canvas.selectingTarget && first.cardCounts[21] == 0));
        assertEquals(0, first.groupKindCounts[2]);
        assertTrue("the marks are cleared", canvas.tileMap[4][1] < 15000 && canvas.tileMap[4][2] < 15000);
        assertTrue("the second player must skip a turn", Emulator.waitFor(() -> second.skipTurns == 1));
        // effectIndex 3 is the effect this test expects from card 21 on the hit player.
        assertEquals(3, canvas.effectIndex);
        assertTrue(Emulator.waitFor(() -> canvas.playerIndex == 1));
    }

    @Test
    public void anImmediateCardAppliesAtOnce() throws Exception {
        newGame(23);
        openCardMenu();
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> first.cardCounts[23] == 0));
        assertFalse("no target is asked for", canvas.selectingTarget);
        assertTrue(canvas.cardUsed);
        // Card 23 keeps an extra turn in extraTurnState = 1, and the turn still passes to the
        // second player at once.
        assertTrue("an extra turn is kept and the turn passes", Emulator.waitFor(() -> first.extraTurnState == 1
                && canvas.playerIndex == 1));
    }

    @Test
    public void aCardThatCannotBeUsedNowIsRefused() throws Exception {
        newGame(25);
        openCardMenu();
        Emulator.press(-5);
        // Card 25 cannot be used at this point. It sets cardBlocked instead of being played, and
        // the counts, paused and actorState below show that nothing was spent.
        assertTrue(Emulator.waitFor(() -> canvas.cardBlocked));
        assertEquals("the card stays in the hand", 1, first.cardCounts[25]);
        assertEquals(1, first.groupKindCounts[2]);
        assertTrue("the menu stays open", canvas.paused);
        assertEquals(0, first.actorState);
        Emulator.press(-7);
        // The right soft key closes both the refusal and the menu.
        assertTrue(Emulator.waitFor(() -> !canvas.paused && !canvas.cardBlocked));
    }
}
