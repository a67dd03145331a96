/*
 * Runs the challenge mode (闯关) levels through keys and direct field writes. In this mode the
 * GameState field height holds the hero's x, gravity its y and width its health. play opens a
 * chapter and returns the hero. The helpers hold keys for set times, find enemies by their zone
 * code, wait for a landing and play cards. Tests are ordered by letter prefix so that each starts
 * from the chapter list, which is where a finished level returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * 闯关 on the shipped levels: chapter 0 is level 2 (ground row 7, walkway with a ladder hole at
 * column 5, enemies 401 and 404, exits 163..165 at columns 19..23) and chapter 4 is level 6 (ground
 * row 9, a pool at columns 13..15). Each test starts its chapter from the menus.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    private GameCanvas canvas;

    /**
     * Opens the chapter list only when it is not already showing, so a test after a win or a loss
     * starts from that screen. unlockedModes is set to 1 before menu item 5 is opened.
     */
    private GameState play(int chapter) throws InterruptedException {
        canvas = Emulator.start();
        if (canvas.currentScreen != 5) {
            canvas.unlockedModes = 1;
            Emulator.openMenuItem(5);
        }
        assertTrue(Emulator.waitForScreen(5));
        // DOWN moves cursor2; at most six presses are made, and a chapter that is never reached
        // leaves the cursor where it stopped.
        for (int i = 0; i < 6 && canvas.cursor2 != chapter; i++) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> canvas.currentScreen == 1 && canvas.transitionPhase == 0));
        GameState hero = canvas.players[0];
        if (hero.tutorialSeen == 0) {
            Emulator.press(-5); // closes a story text; 闯关 sets tutorialSeen 1 at once today
        }
        // tutorialSeen 1 means the story is closed and play has begun.
        assertTrue(Emulator.waitFor(() -> hero.tutorialSeen == 1));
        return hero;
    }

    /**
     * Finds the first map object whose zone equals the code. An absent code raises AssertionError
     * so the test fails with the code named.
     */
    private GameState enemy(int code) {
        for (Object o : canvas.mapObjects) {
            if (((GameState) o).zone == code) {
                return (GameState) o;
            }
        }
        throw new AssertionError("no enemy " + code);
    }

    /**
     * Unlike Emulator.press, which holds for 120 ms, this keeps the key down for the given time so
     * that walking or climbing lasts long enough. It then waits 100 ms after release.
     */
    private void hold(int keyCode, int millis) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(millis);
        canvas.keyReleased(keyCode);
        Thread.sleep(100);
    }

    /**
     * The hero has landed when it is at y and neither matched nor dropping is set, so a jump
     * passing through y does not count.
     */
    private boolean standsAt(GameState hero, int y) throws InterruptedException {
        return Emulator.waitFor(() -> hero.gravity == y && !canvas.matched && !canvas.dropping);
    }

    /** Opens the card menu, picks the card at the given place of its group and plays it. */
    private void playCard(int group, int place) throws InterruptedException {
        // Opens the card menu, presses key 55 once per group to change group, then presses RIGHT
        // place - 1 times; place counts from 1.
        Emulator.press(-7);
        for (int i = 0; i < group; i++) {
            Emulator.press(55);
        }
        for (int i = 1; i < place; i++) {
            Emulator.press(-4);
        }
        Emulator.press(-5);
        // Waits until the menu has closed and actorState has moved off 12.
        assertTrue(Emulator.waitFor(() -> !canvas.paused && canvas.players[0].actorState != 12));
    }

    @Test
    public void aWalkingMovesTheHeroAndThePoolBankStopsIt() throws Exception {
        GameState hero = play(4);
        // The hero starts on the walkway at y 5 * 32 + 8 = 168.
        assertEquals("level 6, on the walkway", 5 * 32 + 8, hero.gravity);
        hold(-4, 300);
        assertTrue("RIGHT walks", hero.height > 132);
        int x = hero.height;
        hold(-3, 300);
        assertTrue("LEFT walks back", hero.height < x);

        // Puts the hero at column 13 (x 420), y 9 * 32 + 12 - 24 = 276, in the pool that spans
        // columns 13 to 15.
        hero.height = 13 * 32 + 4;
        hero.gravity = 9 * 32 + 12 - 24;
        hold(-4, 1200);
        x = hero.height;
        // x + 24 is taken as the hero's right edge, and it must stop between 480 and 516, at the
        // bank of column 16.
        assertTrue("the ground at column 16 stops the hero", x + 24 > 15 * 32 && x + 24 <= 16 * 32 + 4);
        hold(-4, 400);
        // Another 400 ms of RIGHT must not move the hero at all, which shows it is blocked rather
        // than slowed.
        assertEquals(x, hero.height);
    }

    @Test
    public void bAJumpRisesAndLands() throws Exception {
        GameState hero = play(0);
        int y = hero.gravity;
        Emulator.press(-1);
        // The jump must rise at least 40 px above the starting y.
        assertTrue("rises", Emulator.waitFor(() -> hero.gravity <= y - 40));
        assertTrue("lands on the walkway again", standsAt(hero, y));
    }

    @Test
    public void cDownDropsThroughTheLadderHoleAndTheMonkeyClimbsBackUp() throws Exception {
        GameState hero = play(0);
        // Column 5 (x 164) is the ladder hole in the walkway of chapter 0.
        hero.height = 5 * 32 + 4;
        Emulator.press(-2);
        assertEquals("the first DOWN crouches", 2, hero.actorState);
        Emulator.press(-2);
        // The ground of row 7 puts the hero's y at 7 * 32 - 24 = 200.
        assertTrue("the second drops to the ground", standsAt(hero, 7 * 32 - 24));
        Emulator.press(-1);
        // Without the monkey card, UP at the ladder foot is a jump; the check below shows that it
        // lands again.
        assertTrue("UP at the ladder foot jumps", hero.gravity < 7 * 32 - 24);
        assertTrue(standsAt(hero, 7 * 32 - 24));

        playCard(1, 1);
        assertTrue("card 10, 猴王", canvas.isPaused);
        // The key stays down until the hero is at least 40 px above the ground (y 160 or less).
        canvas.keyPressed(-1);
        assertTrue("UP climbs the ladder", Emulator.waitFor(() -> hero.gravity <= 7 * 32 - 24 - 40));
        canvas.keyReleased(-1);
        Thread.sleep(100);
        int y = hero.gravity;
        Thread.sleep(300);
        // The y read 100 ms after release must be unchanged 300 ms later, so the hero is neither
        // falling nor still climbing.
        assertEquals("and the hero hangs on it", y, hero.gravity);
        hold(-2, 300);
        assertTrue("DOWN climbs down", hero.gravity > y);
    }

    @Test
    public void dAnAttackInReachHurtsTheEnemyUntilItDies() throws Exception {
        GameState hero = play(0);
        // The third card of group 0 is the sword that sets weapon to 3.
        playCard(0, 3);
        assertEquals("card 2, a sword of reach 12", 3, hero.weapon);
        GameState enemy = enemy(404);
        // The hero stands at x 560, y 200 facing direction 2, and enemy 404 is placed at x 640, 80
        // px to the right.
        hero.height = 560;
        hero.gravity = 200;
        hero.level = 2;
        enemy.height = 640;
        boolean hurt = false;
        // At most 20 strikes, each made when the enemy's actorState is 2. The loop stops as soon
        // as the enemy's width, its health, drops to 0 or below.
        for (int i = 0; i < 20 && enemy.width > 0; i++) {
            // it stands still to strike once it is within 35 px, inside the sword's reach
            Emulator.waitFor(() -> enemy.actorState == 2);
            Emulator.press(-5);
            // Any round that leaves the enemy's width between 1 and 49 counts as a hit that hurt
            // but did not kill it.
            hurt |= enemy.width > 0 && enemy.width < 50;
        }
        assertTrue("a hit hurts it", hurt);
        assertTrue("more hits kill it", enemy.width <= 0);
        assertEquals("dying", 7, enemy.actorState);
    }

    @Test
    public void eAnEnemyHitTakesHealthAndNoneLeftEndsTheLevel() throws Exception {
        GameState hero = play(0);
        GameState enemy = enemy(404);
        hero.height = 560;
        hero.gravity = 200;
        enemy.height = 640;
        assertTrue(Emulator.waitFor(() -> hero.width < 30));
        // The asserts take the hero's health as 30 at the start, so one hit from enemy 404 leaves
        // 27.
        assertEquals("404 hits for 3", 27, hero.width);
        // With health set to 3, the next hit of 3 empties it and ends the level.
        hero.width = 3;
        assertTrue("lost: back to the chapter list", Emulator.waitFor(() -> canvas.currentScreen == 5));
        assertTrue(hero.width <= 0);
    }

    @Test
    public void fTheExitOpenedWithItsKeyCardWinsTheLevel() throws Exception {
        GameState hero = play(0);
        // Moves enemy 404 to x 40, away from the exit, so that it cannot hurt the hero during the
        // test.
        enemy(404).height = 40;
        // x 608 is column 19, the first column of the exits.
        hero.height = 19 * 32;
        hero.gravity = 200;
        Emulator.press(-1);
        // While the exit is closed, UP only jumps; standsAt then waits for the hero to land back
        // at y 200.
        assertTrue("UP in the closed exit jumps", hero.gravity < 200);
        assertTrue(standsAt(hero, 200));

        // The sixth card of group 1, card 15, sets exitOpen[0] to 1, and after that UP at the exit
        // wins the level.
        playCard(1, 6);
        assertEquals("card 15, 水晶, opens exit 0", 1, canvas.exitOpen[0]);
        Emulator.press(-1);
        assertTrue("won: back to the chapter list", Emulator.waitFor(() -> canvas.currentScreen == 5));
        assertTrue(hero.width > 0);
    }
}
