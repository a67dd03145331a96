import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

// Game canvas: board movement, tile effects, collisions, camera placement and turn order.
public class GameCanvas extends FullCanvas {
    Random random;
    int roll = 0;

    GameState[] players = new GameState[4];
    int screenWidth = 240;
    int screenHeight = 320;
    short[] cellData = new short[450];
    short[][] tileMap;
    short[][] cardSlots = new short[3][2];
    int mapWidth;
    int mapHeight;
    int cameraX;
    int cameraY;
    byte level;
    byte playerIndex;
    byte playerCount;
    byte cursor;
    boolean flagAlpha;
    boolean flagBeta;
    boolean attacking;
    boolean bonusPending;
    byte phase = 0;
    byte difficulty2 = 0;
    byte bonusMode = 0;
    byte choice;
    byte hitFlash;
    byte cardSlot2;
    byte[] actionStates = new byte[4];
    byte[] targetIds = new byte[4];
    int[] cardCooldowns = new int[4];
    int[] cardTimers = new int[4];
    byte[] flags = {0, 0, 0};
    byte pressedKey;
    int menuOffset;
    int menuScroll;
    byte[] levelUnlocked = new byte[30];
    protected int nextState = -1;
    protected int lastTouchX = 0;
    int cursor2 = 0;
    int animFrame2 = 0;
    Image background;
    Image[] frames;
    Image panelImage;
    Image overlayImage;
    int counter = 0;
    int gameState = 0;
    int count2 = 0;
    protected boolean finished = false;
    protected boolean active = false;
    int messageTimer = 0;
    short currentTile = 0;
    int offsetX = 0;
    int offsetY = 0;
    byte actionState = 0;
    byte currentSlot = 0;
    boolean ended = false;
    boolean isWaitingInput = false;
    int delay2 = 0;
    int timer = 0;
    byte direction = -1;
    short carry = 0;
    byte exitIndex = 0;
    boolean isCheatOn = false;
    boolean flipped = false;
    byte actionPhase = 0;
    boolean paused = false;
    int cursorX = 0;
    int cursorY = 0;
    int focusX = 0;
    int comboTimer = 0;
    byte attackPhase2 = 0;
    byte ambientType = 0;
    byte combo = 0;
    byte bossStage = 0;
    byte attackStep = -1;
    public int activeFlag;
    boolean loaded;
    int emptySlots = 0;

    /**
     * Runs the pack read off the UI thread and clears owner.loading only after readPack returns,
     * so a zero loading value means the read has finished.
     */
    static class ImageLoader extends Thread {
        private final GameCanvas owner;

        ImageLoader(GameCanvas canvas) {
            this.owner = canvas;
        }

        public void run() {
            this.owner.readPack("image.pak");
            this.owner.loading = 0;
        }
    }

    public void consumeSlot() {
        players[playerIndex].delta = 0;
        players[playerIndex].voidCount = 12;
        // Takes one item out of cell hitFlash; hitFlash must already point at a non-empty cell, or
        // the count drops below zero.
        players[playerIndex].cells[hitFlash]--;
        // The group counter in keys falls only when a cell empties, so keys[cardSlot2] counts the
        // occupied cells of group cardSlot2.
        if (players[playerIndex].cells[hitFlash] == 0) {
            players[playerIndex].keys[cardSlot2]--;
        }
    }

    // Finds the cursor2-th non-empty cell of the current group and stores its index in hitFlash.
    public void findSlotInGroup() {
        // Groups are 10 consecutive cells, so group 2 covers cells 20 to 29. With cursor2 at 0 the
        // first cell always matches, empty or not, and if fewer than cursor2 cells are filled,
        // hitFlash keeps its old value.
        int currentViewSlot = 0;
        for (int currentConfigSlot = 0; currentConfigSlot < 10; currentConfigSlot++) {
            if (players[playerIndex].cells[cardSlot2 * 10 + currentConfigSlot] != 0) {
                currentViewSlot++;
            }
            if (currentViewSlot >= cursor2) {
                hitFlash = (byte) (cardSlot2 * 10 + currentConfigSlot);
                break;
            }
        }
    }

    /**
     * Distance grows with the player's timer value and with the option: timer 2 gives 30, 45 or
     * 60. Timers 4 to 6 share the values of 1 to 3. Any other timer or option leaves units
     * unchanged.
     */
    public void setMoveDistance(int option) {
        switch (players[playerIndex].timer) {
            case 0:
                if (option == 0) {
                    players[playerIndex].units = 10;
                } else if (option == 1) {
                    players[playerIndex].units = 15;
                } else if (option == 2) {
                    players[playerIndex].units = 20;
                }
                break;
            case 1:
            case 4:
                if (option == 0) {
                    players[playerIndex].units = 20;
                } else if (option == 1) {
                    players[playerIndex].units = 30;
                } else if (option == 2) {
                    players[playerIndex].units = 40;
                }
                break;
            case 2:
            case 5:
                if (option == 0) {
                    players[playerIndex].units = 30;
                } else if (option == 1) {
                    players[playerIndex].units = 45;
                } else if (option == 2) {
                    players[playerIndex].units = 60;
                }
                break;
            case 3:
            case 6:
                if (option == 0) {
                    players[playerIndex].units = 40;
                } else if (option == 1) {
                    players[playerIndex].units = 60;
                } else if (option == 2) {
                    players[playerIndex].units = 80;
                }
                break;
        }
    }

    /**
     * Splits magnitude into an x part (count) and a y part (bullets) along the direction
     * num/denom, turned by angleOffset degrees.
     */
    public void computeVelocity(GameState state, int magnitude, int denom, int num, int angleOffset) {
        int index = 0;
        long ratio = 0;
        // The ratio is the tangent scaled by 10000, so num 1 over denom 1 gives 10000, the scaled
        // tangent of 45 degrees. A zero denom is taken as straight up or down at 90 degrees, with
        // the magnitude one lower.
        if (denom != 0) {
            ratio = Math.abs(num * 10000 / denom);
        } else {
            index = 90;
            magnitude--;
        }
        // Picks the first table step whose tangent is not below the ratio, so the angle is rounded
        // up to that step. A ratio beyond the table leaves index at 0.
        for (int k = 0; k < TrigTables.tanTable.length; k++) {
            if (index == 90) {
                break;
            }
            if (ratio <= (long) TrigTables.tanTable[k]) {
                index = k;
                break;
            }
        }
        int angle = index + angleOffset;
        // A negative angle is mirrored across the x axis by flipping num, and the table is read
        // with its absolute value. At 90 or more the angle is folded to 180 minus it and denom is
        // flipped, which keeps it inside the cosine and sine tables.
        if (angle < 0) {
            num = -num;
        } else if (angle >= 90) {
            denom = -denom;
            angle = 180 - angle;
        }
        // The table values are scaled by 10000, so magnitude 100 at a cosine entry of 7071 gives
        // about 70. The shift by 8 before the divide and the shift back after leave the quotient
        // unchanged.
        long xPart = ((long) (magnitude * TrigTables.cosTable[Math.abs(angle)]) << 8) / 10000L >>> 8;
        state.count = sign(denom) * (int) xPart;
        long yPart = ((long) (magnitude * TrigTables.sinTable[Math.abs(angle)]) << 8) / 10000L >>> 8;
        state.bullets = sign(num) * (int) yPart;
    }

    /**
     * Advances the current player one frame along the board. bonus counts frames inside a 32-pixel
     * step, and at 9 or more the player is on the next cell and that cell's effect is applied.
     */
    public void tickPlayer() {
        if (players[playerIndex].bonus == 1) {
            // Cells are 32 pixels wide. The +4 undoes the -4 offset that placePlayer adds to
            // gravity, so both axes land on the cell index. Codes whose value mod 60 is 54 or more
            // mark path cells.
            currentTile = tileMap[(players[playerIndex].gravity + 4) / 32][players[playerIndex].height / 32];
            if (currentTile % 60 >= 54) {
                if (!isCheatOn) {
                    // Going forward, the position is pushed onto the history arrays so collisions
                    // can later send the player back one step. In the other mode the history
                    // shrinks instead, never below 1.
                    players[playerIndex].heights[players[playerIndex].step] = players[playerIndex].height;
                    players[playerIndex].longValues[players[playerIndex].step] = players[playerIndex].gravity;
                    players[playerIndex].step++;
                } else {
                    GameState[] gameStateArray = players;
                    int n = playerIndex;
                    gameStateArray[n].step--;
                    if (players[playerIndex].step == 0) {
                        players[playerIndex].step = 1;
                    }
                }
            }
        }
        if (players[playerIndex].bonus > 0) {
            players[playerIndex].bonus++;
            computeCameraX(players[playerIndex].level, playerIndex);
        }
        if (players[playerIndex].bonus >= 9) {
            --delay2;
            // These end cells are fixed for each level. The game finishes when the move ends
            // exactly there. If steps remain, the player turns around through isCheatOn and level
            // 1 and keeps moving.
            if (level == 0 && (players[playerIndex].gravity + 4) / 32 == 31 && players[playerIndex].height / 32 == 1 || level == 1 && (players[playerIndex].gravity + 4) / 32 == 19 && players[playerIndex].height / 32 == 15) {
                if (delay2 == 0) {
                    this.finished = true;
                    this.count2 = 30;
                    return;
                }
                players[playerIndex].bonus = 1;
                isCheatOn = true;
                players[playerIndex].level = 1;
                return;
            }
            // These cells are fixed for each level. Arriving here stops the player (phase 0) and
            // hands the turn on at once, even with steps left.
            if (level == 0 && (players[playerIndex].gravity + 4) / 32 == 4 && players[playerIndex].height / 32 == 0 || level == 1 && (players[playerIndex].gravity + 4) / 32 == 3 && players[playerIndex].height / 32 == 0) {
                players[playerIndex].phase = 0;
                delay2 = 0;
                players[playerIndex].bonus = 0;
                resumeMove(currentTile);
                nextTurn();
                return;
            }
            currentTile = tileMap[(players[playerIndex].gravity + 4) / 32][players[playerIndex].height / 32];
            // A code above 2000 or above 1000 marks a one-shot overlay. It is stripped on contact
            // so it fires only once. Above 2000 the rest of the move is cancelled.
            if (currentTile > 2000) {
                delay2 = 0;
                tileMap[(players[playerIndex].gravity + 4) / 32][players[playerIndex].height / 32] = currentTile -= 2000;
                players[playerIndex].level = (byte) getTileExit(players[playerIndex].height, players[playerIndex].gravity, players[playerIndex].level);
            } else if (currentTile > 1000) {
                tileMap[(players[playerIndex].gravity + 4) / 32][players[playerIndex].height / 32] = currentTile -= 1000;
                players[playerIndex].level = (byte) getTileExit(players[playerIndex].height, players[playerIndex].gravity, players[playerIndex].level);
                // A marker above 1000 turns the player only mid-move. The first turn sets
                // isCheatOn, and a second one sets flipped so that resumeMove does not rotate the
                // player again.
                if (delay2 != 0) {
                    if (!isCheatOn) {
                        isCheatOn = true;
                    } else {
                        flipped = true;
                    }
                    rotatePlayer(currentTile);
                }
            } else {
                players[playerIndex].level = (byte) getTileExit(players[playerIndex].height, players[playerIndex].gravity, players[playerIndex].level);
            }
            // Any steps left start the next 32-pixel step. At zero the landing effects of the cell
            // apply.
            if (delay2 > 0) {
                players[playerIndex].bonus = 1;
            } else if (delay2 == 0) {
                players[playerIndex].bonus = 0;
                // Landing on an occupied path cell pushes the other player back. While reversing,
                // this player also drops one history entry.
                if (resolveCollision(playerIndex) && currentTile % 60 >= 54) {
                    if (currentTile % 60 >= 54 && isCheatOn) {
                        GameState[] gameStateArray = players;
                        int n = playerIndex;
                        gameStateArray[n].step--;
                    }
                } else if (currentTile >= 60) {
                    if (currentTile % 60 == 44) {
                        // ended selects the item reward. Otherwise, with no queued knock-back
                        // target, the effect runs at once. If a target is queued, the effect is
                        // stored in combo so the camera can first show the targets.
                        if (ended) {
                            spawnRandomItem(actionStates[playerIndex]);
                        } else {
                            if (targetIds[0] == -1) {
                                resumeMove(currentTile);
                                chooseRandomAction();
                                return;
                            }
                            combo = 44;
                        }
                    } else if (currentTile % 60 == 43) {
                        if (ended) {
                            spawnRandomItem(actionStates[playerIndex]);
                            spawnRandomItem(actionStates[playerIndex]);
                            resumeMove(currentTile);
                            detectZoneType((players[playerIndex].gravity + 4) / 32, players[playerIndex].height / 32);
                            // While gameState is 2, exit 1 is not available (see setZoneFlags), so
                            // rolls 1 and 2 both map to exit 2.
                            roll = Math.abs(random.nextInt() % 3);
                            if (gameState == 2) {
                                if (roll == 0) {
                                    pressedKey = 0;
                                } else {
                                    pressedKey = 2;
                                }
                            } else {
                                this.pressedKey = (byte) roll;
                            }
                            placeZoneTarget();
                            focusOnPlayer((playerIndex));
                            this.isWaitingInput = true;
                            // Sets gameState to the level here. This only works because
                            // detectZoneType read gameState as the level index before it was
                            // overwritten.
                            gameState = level;
                            return;
                        } else if (targetIds[0] == -1) {
                            resumeMove(currentTile);
                            resetLevel();
                            return;
                        } else {
                            combo = 43;
                        }
                    } else if (currentTile % 60 == 46) {
                        if (!ended) {
                            if (phase == 7) {
                                messageTimer = 80;
                                phase = 28;
                                wrapText(helpTexts[4], 165);
                            } else {
                                messageTimer = 60;
                                phase = 4;
                                wrapText(helpTexts[1], 165);
                            }
                        }
                        if (targetIds[0] == -1) {
                            resumeMove(currentTile);
                            attackPhase2 = 3;
                            return;
                        } else {
                            combo = 46;
                        }
                    } else if (currentTile % 60 == 48) {
                        if (!ended) {
                            if (phase == 7) {
                                messageTimer = 80;
                                phase = 35;
                                wrapText(helpTexts[4], 165);
                            } else {
                                messageTimer = 60;
                                phase = 5;
                                wrapText(helpTexts[2], 165);
                            }
                        }
                        if (targetIds[0] == -1) {
                            resumeMove(currentTile);
                            ambientType = 3;
                            return;
                        } else {
                            combo = 48;
                        }
                    } else if (currentTile % 60 == 49) {
                        if (ended) {
                            spawnRandomItem(actionStates[playerIndex]);
                            spawnRandomItem(actionStates[playerIndex]);
                        } else if (targetIds[0] == -1) {
                            resumeMove(currentTile);
                            initLevel();
                            return;
                        } else {
                            combo = 49;
                        }
                    } else if (currentTile % 60 >= 54) {
                        if (!ended) {
                            phase = 6;
                            messageTimer = 60;
                            wrapText(helpTexts[3], 165);
                        }
                        if (isCheatOn) {
                            players[playerIndex].step--;
                            if (players[playerIndex].step == 0) {
                                players[playerIndex].step = 1;
                            }
                        }
                        resumeMove(currentTile);
                        // A special cell also costs the player one history step, and the player is
                        // queued in targetIds like a player who was knocked back.
                        targetIds[bossStage] = playerIndex;
                        cardCooldowns[bossStage] = players[playerIndex].height;
                        cardTimers[bossStage] = players[playerIndex].gravity;
                        ++bossStage;
                        players[playerIndex].step--;
                        players[playerIndex].height = players[playerIndex].heights[players[playerIndex].step];
                        players[playerIndex].gravity = players[playerIndex].longValues[players[playerIndex].step];
                        // Going back to the start of the history means the player is out. The
                        // entry at index 0 is kept by restoring step to 1.
                        if (players[playerIndex].step == 0) {
                            players[playerIndex].level = 2;
                            players[playerIndex].step++;
                            players[playerIndex].phase = 0;
                        } else {
                            // The direction on arrival is taken from the path code: the value mod
                            // 60, minus 54, gives a direction from 0 to 5.
                            players[playerIndex].level = (byte) (tileMap[(players[playerIndex].gravity + 4) / 32][(players[playerIndex].height - 4) / 32] % 60 - 54);
                        }
                        resolveCollision(playerIndex);
                        if (ended) {
                            phase = 0;
                        }
                    }
                }
                resumeMove(currentTile);
                // The cell just before each level's end cell forces direction 3, which leads into
                // that end cell.
                if (level == 0 && (players[playerIndex].gravity + 4) / 32 == 30 && players[playerIndex].height / 32 == 1 || level == 1 && (players[playerIndex].gravity + 4) / 32 == 18 && players[playerIndex].height / 32 == 15) {
                    if (players[playerIndex].level != 3) {
                        players[playerIndex].level = 3;
                    }
                }
                // With no player knocked back the turn passes on. Otherwise the camera first pans
                // to the first target, and bossStage is reset to read the queue from the start.
                if (targetIds[0] == -1) {
                    nextTurn();
                } else {
                    bossStage = 0;
                    this.focusOnPlayer(targetIds[0]);
                }
            }
        }
    }

    public void chooseRandomAction() {
        // Math.abs runs before the modulo here, unlike elsewhere. For Integer.MIN_VALUE it stays
        // negative, which gives -0 and so still hits case 0.
        switch (Math.abs(random.nextInt()) % 4) {
            case 0: {
                flagAlpha = true;
                resetBoard();
                break;
            }
            case 1: {
                flagBeta = true;
                initGame();
                break;
            }
            case 2: {
                attacking = true;
                restart();
                break;
            }
            case 3: {
                bonusPending = true;
                resetGame();
            }
        }
        lastTouchX = 3;
        nextState = 1;
    }

    public void initLevel() {
        choice = 1;
        cursor2 = 0;
        cardSlot2 = 0;
        for (byte i = 0; i < 30; ++i) {
            levelUnlocked[i] = 1;
        }
    }

    public boolean handlePendingPlayer() {
        // Index 0 has already been handled by tickPlayer, so this moves on to the next queued
        // knock-back target, if there is one.
        for (byte i = 1; i < playerCount; ++i) {
            if (targetIds[i] != -1) {
                bossStage = i;
                focusOnPlayer(targetIds[i]);
                return true;
            }
        }
        return false;
    }

    /**
     * Marks which of the three exits in cardSlots are open for each zone. Any other gameState
     * keeps the previous flags.
     */
    public void setZoneFlags() {
        switch (gameState) {
            case 2: {
                flags[0] = 1;
                flags[1] = 0;
                flags[2] = 1;
                break;
            }
            case 3: {
                flags[0] = 1;
                flags[1] = 1;
                flags[2] = 0;
                break;
            }
            case 4: {
                flags[0] = 0;
                flags[1] = 1;
                flags[2] = 1;
                break;
            }
            case 5: {
                flags[0] = 1;
                flags[1] = 0;
                flags[2] = 1;
                break;
            }
            case 6: {
                flags[0] = 1;
                flags[1] = 0;
                flags[2] = 0;
                break;
            }
            case 7: {
                flags[0] = 0;
                flags[1] = 1;
                flags[2] = 0;
                break;
            }
        }
    }

    public boolean isInZone() {
        for (byte i = 0; i < 3; ++i) {
            // The player's 24-pixel box must fit in the slot box with a 3-pixel margin, or the
            // slot is skipped. The first open slot that matches sets pressedKey.
            if (flags[i] == 0 || players[playerIndex].height < cardSlots[i][0] - 3 || players[playerIndex].height + 24 > cardSlots[i][0] + 31 || players[playerIndex].gravity < cardSlots[i][1] - 3 || players[playerIndex].gravity + 24 > cardSlots[i][1] + 36) continue;
            pressedKey = i;
            return true;
        }
        return false;
    }

    /**
     * Note the axes: col goes into gravity (y) and row into height (x). The same offsets of +4 and
     * -4 are used that the rest of the class assumes.
     */
    public void placePlayer(int col, int row, int direction) {
        players[playerIndex].height = row * 32 + 4;
        players[playerIndex].gravity = col * 32 - 4;
        players[playerIndex].level = (byte) direction;
        currentTile = tileMap[(players[playerIndex].gravity + 4) / 32][players[playerIndex].height / 32];
        // Strips the overlay markers (15000, then 2000 or 1000) from the cell, so it arrives as a
        // plain cell. The later checks need the reduced value.
        if (currentTile > 15000) {
            tileMap[(players[playerIndex].gravity + 4) / 32][players[playerIndex].height / 32] = currentTile -= (short) 15000;
        }
        if (currentTile > 2000) {
            tileMap[(players[playerIndex].gravity + 4) / 32][players[playerIndex].height / 32] = currentTile -= (short) 2000;
        } else if (currentTile > 1000) {
            tileMap[(players[playerIndex].gravity + 4) / 32][players[playerIndex].height / 32] = currentTile -= (short) 1000;
        }
        // The history is never shrunk below 1, so the entry at index 0 survives.
        if (currentTile % 60 >= 54 && players[playerIndex].step > 1) {
            GameState[] gameStateArray = players;
            int n = playerIndex;
            gameStateArray[n].step--;
        }
        resolveCollision(playerIndex);
    }

    /**
     * Places the player at the exit for this zone, level and pressedKey. Combinations not listed
     * leave the player where it was.
     */
    public void placeZoneTarget() {
        switch (gameState) {
            case 2: {
                if (pressedKey == 0) {
                    if (level == 0) {
                        placePlayer(6, 8, 2);
                        break;
                    }
                    placePlayer(4, 4, 3);
                    break;
                }
                if (pressedKey != 2) break;
                if (level == 0) {
                    placePlayer(4, 20, 2);
                    break;
                }
                placePlayer(3, 13, 3);
                break;
            }
            case 3: {
                if (pressedKey == 0) {
                    if (level == 0) {
                        placePlayer(15, 10, 0);
                        break;
                    }
                    placePlayer(11, 9, 0);
                    break;
                }
                if (pressedKey == 1) {
                    if (level == 0) {
                        placePlayer(11, 15, 2);
                        break;
                    }
                    placePlayer(10, 16, 3);
                    break;
                }
                if (pressedKey != 2) break;
                if (level == 0) {
                    placePlayer(17, 12, 3);
                    break;
                }
                placePlayer(9, 9, 1);
                break;
            }
            case 4: {
                if (pressedKey == 0) {
                    if (level == 0) {
                        placePlayer(15, 1, 3);
                        break;
                    }
                    placePlayer(15, 5, 2);
                    break;
                }
                if (pressedKey == 1) {
                    if (level == 0) {
                        placePlayer(20, 2, 0);
                        break;
                    }
                    placePlayer(14, 4, 0);
                    break;
                }
                if (pressedKey != 2) break;
                if (level == 0) {
                    placePlayer(11, 0, 3);
                    break;
                }
                placePlayer(7, 4, 0);
                break;
            }
            case 5: {
                if (pressedKey == 0) {
                    if (level == 0) {
                        placePlayer(19, 14, 2);
                        break;
                    }
                    placePlayer(16, 13, 2);
                    break;
                }
                if (pressedKey == 1) {
                    if (level == 0) {
                        placePlayer(21, 16, 2);
                        break;
                    }
                    placePlayer(17, 13, 0);
                    break;
                }
                if (pressedKey != 2) break;
                if (level == 0) {
                    placePlayer(23, 8, 2);
                    break;
                }
                placePlayer(16, 3, 3);
                break;
            }
            case 6: {
                if (pressedKey == 0) {
                    placePlayer(23, 18, 3);
                    break;
                }
                if (pressedKey == 1) {
                    placePlayer(29, 20, 3);
                    break;
                }
                if (pressedKey != 2) break;
                placePlayer(28, 18, 1);
                break;
            }
            case 7: {
                if (pressedKey == 0) {
                    placePlayer(27, 7, 0);
                    break;
                }
                if (pressedKey == 1) {
                    placePlayer(29, 15, 0);
                    break;
                }
                if (pressedKey != 2) break;
                placePlayer(30, 9, 0);
                break;
            }
        }
    }

    /**
     * Works only while gameState still holds the level, 0 or 1. A col and row that match no entry
     * leave it unchanged.
     */
    public void detectZoneType(int col, int row) {
        if (gameState == 0) {
            if (col == 5 && row == 13) {
                gameState = 2;
            } else if (col == 16 && row == 17) {
                gameState = 3;
            } else if (col == 15 && row == 5) {
                gameState = 4;
            } else if (col == 21 && row == 12) {
                gameState = 5;
            } else if (col == 26 && row == 14) {
                gameState = 6;
            } else if (col == 28 && row == 13) {
                gameState = 7;
            }
        } else if (gameState == 1) {
            if (col == 3 && row == 7) {
                gameState = 2;
            } else if (col == 10 && row == 14) {
                gameState = 3;
            } else if (col == 12 && row == 2) {
                gameState = 4;
            } else if (col == 18 && row == 8) {
                gameState = 5;
            }
        }
    }

    /**
     * Ends a reverse move. The player is rotated back unless a mid-move turn has already cancelled
     * it (flipped).
     */
    public void resumeMove(int value) {
        if (isCheatOn) {
            isCheatOn = false;
            if (!flipped) {
                rotatePlayer(value);
            } else {
                flipped = false;
            }
        }
    }

    /**
     * Kind 1 gives one of five items, and kinds 2 and 3 give one of two. Any other kind gives
     * nothing.
     */
    public void spawnRandomItem(int kind) {
        switch (kind) {
            case 1: {
                roll = Math.abs(random.nextInt()) % 5;
                if (roll == 0) {
                    incrementCount(playerIndex, 21);
                    break;
                }
                if (roll == 1) {
                    incrementCount(playerIndex, 22);
                    break;
                }
                if (roll == 2) {
                    incrementCount(playerIndex, 24);
                    break;
                }
                if (roll == 3) {
                    incrementCount(playerIndex, 26);
                    break;
                }
                incrementCount(playerIndex, 29);
                break;
            }
            case 2: {
                roll = Math.abs(random.nextInt()) % 2;
                if (roll == 0) {
                    incrementCount(playerIndex, 25);
                    break;
                }
                if (roll == 1) {
                    incrementCount(playerIndex, 27);
                    break;
                }
                break;
            }
            case 3: {
                roll = Math.abs(random.nextInt()) % 2;
                if (roll == 0) {
                    incrementCount(playerIndex, 23);
                    break;
                }
                if (roll == 1) {
                    incrementCount(playerIndex, 28);
                }
            }
        }
    }

    /**
     * Only players who are active (phase not 0) and sit exactly on the same pixel collide. The
     * player hit is sent back one history step, and the check repeats from its new cell, which can
     * chain into further knock-backs. bossStage must stay within the 4 queue slots.
     */
    public boolean resolveCollision(int slot) {
        for (byte i = 0; i < playerCount; ++i) {
            if (i == slot || players[i].phase == 0 || players[i].height != players[slot].height || players[i].gravity != players[slot].gravity) continue;
            if (phase == 0) {
                if (actionStates[i] == 0 || actionStates[slot] == 0) {
                    if (ended && gameState > 1) {
                        phase = 99;
                    } else {
                        phase = 7;
                        messageTimer = 80;
                        wrapText(helpTexts[4], 165);
                    }
                }
            } else if (phase == 8 || phase == 9) {
                phase = 22;
            }
            if (gameState <= 1) {
                attackStep = -1;
                targetIds[bossStage] = i;
                cardCooldowns[bossStage] = players[i].height;
                cardTimers[bossStage] = players[i].gravity;
                ++bossStage;
            }
            players[i].step--;
            players[i].height = players[i].heights[players[i].step];
            players[i].gravity = players[i].longValues[players[i].step];
            if (players[i].step == 0) {
                players[i].level = 2;
                players[i].step++;
                players[i].phase = 0;
            } else if (tileMap[(players[i].gravity + 4) / 32][(players[i].height - 4) / 32] > 2000) {
                players[i].level = (byte)((tileMap[(players[i].gravity + 4) / 32][(players[i].height - 4) / 32] - 2000) % 60 - 54);
                if (gameState > 1) {
                    tileMap[(players[i].gravity + 4) / 32][players[i].height / 32] -= 2000;
                }
            } else if (tileMap[(players[i].gravity + 4) / 32][(players[i].height - 4) / 32] > 1000) {
                players[i].level = (byte)((tileMap[(players[i].gravity + 4) / 32][(players[i].height - 4) / 32] - 1000) % 60 - 54);
                if (gameState > 1) {
                    tileMap[(players[i].gravity + 4) / 32][players[i].height / 32] -= 1000;
                }
            } else {
                players[i].level = (byte)(tileMap[(players[i].gravity + 4) / 32][(players[i].height - 4) / 32] % 60 - 54);
            }
            // A direction above 3 cannot be used, so it is read again from the raw cell value.
            if (players[i].level > 3) {
                players[i].level = (byte) (tileMap[(players[i].gravity + 4) / 32][(players[i].height - 4) / 32] % 60 - 54);
            }
            resolveCollision(i);
            return true;
        }
        return false;
    }

    /**
     * Keeps the camera inside the map: the player is centred unless within half a screen of an
     * edge. With a screen width of 240, x = 50 gives 0 minus the offset.
     */
    public int computeCameraX(byte slot, int offset) {
        int x;
        int start = 0;
        if (players[slot].height >= this.mapWidth - this.screenWidth / 2) {
            x = this.mapWidth - this.screenWidth - offset;
        } else if (players[slot].height < this.screenWidth / 2) {
            x = 0 - offset;
        } else {
            x = players[slot].height - this.screenWidth / 2 - offset;
        }
        return x;
    }

    public int computeCameraY(byte slot, int offset) {
        int y;
        int start = 0;
        if (players[slot].gravity >= this.mapHeight - this.screenHeight / 2) {
            y = this.mapHeight - this.screenHeight - offset;
        } else if (players[slot].gravity < this.screenHeight / 2) {
            y = 0 - offset;
        } else {
            y = players[slot].gravity - this.screenHeight / 2 - offset;
        }
        return y;
    }

    /**
     * Stores the distance still to pan in focusX and comboTimer, to be covered at 18 pixels a
     * frame in the direction of its sign.
     */
    public void focusOnPlayer(byte slot) {
        this.paused = true;
        this.focusX = this.computeCameraX(slot, this.cameraX);
        this.comboTimer = this.computeCameraY(slot, this.cameraY);
        this.cursorX = this.sign(this.focusX) * 18;
        this.cursorY = this.sign(this.comboTimer) * 18;
        this.menuOffset = 0;
        this.menuScroll = 0;
    }

    public void nextTurn() {
        // charIndex 1 and 3 mark an extra turn: the same player plays again, and the value steps
        // down to 0 or 2. At 0 or 2 the turn passes to the next player, wrapping at playerCount,
        // and 2 becomes 1.
        if (players[playerIndex].charIndex != 0 && players[playerIndex].charIndex != 2) {
            if (players[playerIndex].charIndex == 3) {
                actionState = 0;
                players[playerIndex].charIndex = 2;
            } else {
                actionState = 0;
                players[playerIndex].charIndex = 0;
            }
        } else {
            if (players[playerIndex].charIndex == 2) {
                players[playerIndex].charIndex = 1;
            }
            if (++playerIndex >= playerCount) {
                playerIndex = (byte) 0;
            }
        }
        focusOnPlayer(playerIndex);
        currentSlot = 0;
        ended = false;
        if (exitIndex != 0) {
            exitIndex = 0;
        }
    }
}
