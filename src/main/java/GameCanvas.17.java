import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {

    int screenWidth = 240, screenHeight = 320;
    Random random;
    /**
     * This holds four player states. playerIndex selects the one being changed.
     */
    GameState players[] = new GameState[4];
    short[][] tileMap;
    short[][] cardSlots = new short[3][2];
    int screenX, screenY;
    byte playerIndex;
    /**
     * This stays -1 until an arrow tile sets a direction, and nextDirection clears it again once
     * the direction is used.
     */
    byte state; //箭头格给出的方向，-1 表示没有
    boolean flagAlpha;
    boolean flagBeta;
    boolean attacking, bonusPending;
    boolean isVisible = false;
    byte phase = 0;
    byte subPhase = 0;
    byte menuIndex = 0; //0-显示文字，1-选择关卡
    byte actionIndex = 0; //选择休闲模式及子选项
    byte flags[] = {0, 0, 0};
    String[] cardNames = {"连连看", "卡片记忆", "接金币", "叉娃娃鱼"};
    byte lastCellValue = 0;
    int delay = 30;
    int bonusDelay = 0;
    byte cardCount = 40;
    byte[] cardOrder = new byte[cardCount];
    boolean initialized = false;
    boolean matched = false;
    byte gridCols = 5;
    byte cursorCol = 0;
    byte cursorRow = 0;
    int cellTotal = gridCols * gridRows;
    byte[] cardFaces = new byte[cellTotal];
    byte[] cardState = new byte[cellTotal];
    // 两张已翻开的牌：[0]-牌面(99 表示空)，[1]-列，[2]-行
    byte[][] selectedCards = new byte[2][3];
    protected int lastKey = -3;
    protected int overlayState = 0;
    int cursor2 = 0;
    int itemCount = 0;
    int animFrame2 = 0;
    int cardsPerLevel = 4;

    Image background;
    Image[] iconImages;
    Image[] frameImages;
    Image[] chestFrames;
    Image[] arrowImages;
    Image frameImage2;
    String message;
    int tickCount = 0;
    String[] messages = new String[99];
    byte[] levelCleared = new byte[99];
    int gameState = 0;
    int frameCounter = 0;
    int messageTimer = 0;
    String[] saveNames = new String[4];
    int scrollOffset = 0;
    byte pageMode = 0;
    byte actionState = 0;
    byte actionType = -1;
    int timerValue = 0;
    byte selectedIndex = -1;
    boolean reversed = false;
    boolean directionLocked = false;
    byte hintFlag = 0;
    int offsetX = 0;
    int offsetY = 0;
    byte resultState = 0;
    Vector collectedItems = new Vector();
    short collectedValue = 0;
    boolean paused;
    Vector caughtItems = new Vector();
    byte[] levelOptions = {2, 3, 4, 5};
    byte catchCount = 0;

    static class ImageLoader extends Thread {
        private final GameCanvas canvas;

        ImageLoader(GameCanvas canvas) {
            this.canvas = canvas;
        }

        /**
         * loading is cleared only after loadPack returns, so it stays nonzero while the pack is
         * being read on this thread.
         */
        public void run() {
            canvas.loadPack("image.pak");
            canvas.loading = 0;
        }
    }

    // 根据所在地图格计算新的移动方向，-1 表示不改变
    public int nextDirection(int x, int y, int dir) {
        int result = -1;
        short tile = tileMap[(y + 4) / 32][(x - 4) / 32];
        if (tile > 60) {
            // 余数 50~53 为箭头格
            if (tile % 60 >= 50 && tile % 60 <= 53) {
                state = (byte) (tile % 60 - 50);
                if (directionLocked) {
                    state = state;
                } else if (reversed) {
                    // Reversal turns the arrow by half of the four directions, so 1 becomes 3 and
                    // 3 becomes 1.
                    state = (byte) ((state + 2) % 4);
                }
            }
            // Note that a base tile of 1 (values 61 to 119) is not above 60 after division, so the
            // switch sees 1 and keeps the direction.
            tile /= 60;
        }
        switch (tile) {
            case 1:
            case 6:
            case 11:
            case 50:
                result = dir;
                break;
            // Tiles 2 to 5 are corners. Each one turns exactly two incoming directions and returns
            // -1 for any other, so the caller keeps its current heading.
            case 2:
                if (dir == 2) {
                    result = 3;
                    break;
                }
                if (dir == 1) {
                    result = 0;
                }
                break;
            case 3:
                if (dir == 3) {
                    result = 2;
                    break;
                }
                if (dir == 0) {
                    result = 1;
                }
                break;
            case 4:
                if (dir == 2) {
                    result = 1;
                    break;
                }
                if (dir == 3) {
                    result = 0;
                }
                break;
            case 5:
                if (dir == 1) {
                    result = 2;
                    break;
                }
                if (dir == 0) {
                    result = 3;
                }
                break;
            // These tiles use the pending arrow direction once and then clear it to -1. With no
            // arrow seen since the last use, the result is -1 and the heading is kept.
            case 7:
            case 8:
            case 9:
            case 10:
                result = state;
                state = -1;
                break;
            default:
                break;
        }
        return result;
    }

    public void paintMenu(Graphics g, int flags) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int intOffset = 0;
        // The panel's base y depends on which group of menus is open and on actionType. actionType
        // slides from 0 to 6 while opening. For example, actionType 3 in the second group gives
        // -32 + 150 = 118.
        if(lastKey == 10 || lastKey == 20 || lastKey ==21){
            if (actionType <= 3) {
                intOffset = -32 + actionType * 41;
            } else if (actionType == 4) {
                intOffset = 133;
            } else if (actionType == 5) {
                intOffset = 113;
            } else if (actionType == 6) {
                intOffset = 123;
            }
        } else if(lastKey == 5 ||lastKey == 6|| lastKey ==8||lastKey ==11||lastKey ==12||lastKey ==13||lastKey ==1) {
            if (actionType <= 3) {
                intOffset = -32 + actionType * 50;
            } else if (actionType == 4) {
                intOffset = 151;
            } else if (actionType == 5) {
                intOffset = 131;
            } else if (actionType == 6) {
                intOffset = 141;
            }
        }

        for (int i = 0; i < flags; i++) {
            g.drawImage(frameImages[2], screenWidth / 2 - 80, intOffset - (flags - 1 - i) * 32, 20);
            g.drawImage(frameImages[2], screenWidth / 2 + 50, intOffset - (flags - 1 - i) * 32, 20);
            g.drawImage(frameImages[0], screenWidth / 2 - 65, intOffset - (flags - 1 - i) * 32, 20);
            g.drawImage(frameImages[0], screenWidth / 2 - 55, intOffset - (flags - 1 - i) * 32, 20);
            g.drawImage(frameImages[0], screenWidth / 2 + 5, intOffset - (flags - 1 - i) * 32, 20);
        }

        if(lastKey == 10 || lastKey ==20 || lastKey ==21){
            g.drawImage(frameImages[4], screenWidth / 2 - 68, intOffset - 147, 20);
            g.drawImage(frameImages[4], screenWidth / 2 + 58, intOffset - 147, 20);
        } else if(lastKey == 5 ||lastKey == 6|| lastKey ==8||lastKey ==11||lastKey ==12||lastKey ==13||lastKey ==1){
            g.drawImage(frameImages[4], screenWidth / 2 - 68, intOffset - 177, 20);
            g.drawImage(frameImages[4], screenWidth / 2 + 58, intOffset - 177, 20);
        }

        if(lastKey!=1||gameState<=1) {
            g.drawImage(frameImages[5], (screenWidth - 6) - actionType * 6, screenHeight - 22, 20);
        }

        // The load menu hides the confirm button while the chosen slot still holds the empty
        // placeholder text.
        if (
                ((lastKey == 5 && menuIndex == 1) ||
                        (lastKey == 6 && actionIndex == 1) ||
                        (lastKey == 10) ||
                        (lastKey == 20) ||
                        (lastKey == 21) ||
                        (lastKey == 12) ||
                        (lastKey == 13)||
                        (lastKey == 1))
                && !(lastKey == 13 && saveNames[cursor2].equals("0000-00-00 00:00"))
        ) {
            if(lastKey!=1) {
                g.drawImage(frameImages[1], (-36) + actionType * 6, screenHeight - 22, 20);
                drawOutlinedText(g, "确定", (-36) + actionType * 6, screenHeight - 20, 16448209, 6629904);
            }else{
                if(gameState>1) {
                    g.drawImage(frameImages[1], (-36) + actionType * 6, screenHeight - 22, 20);
                    drawOutlinedText(g, "开始", (-36) + actionType * 6 + 3, screenHeight - 20, 16448209, 6629904);
                }
                g.drawImage(frameImages[9], (screenWidth - 38) / 2, intOffset + 32, 20);
                // The up arrow appears only when the page number is above 0.
                if (animFrame2 > 0 && frameCounter % 2 == 0) {
                    g.setClip((screenWidth - 38) / 2 + 16, intOffset + 34, 7, 5);
                    g.drawImage(arrowImages[2], (screenWidth - 38) / 2 + 16 - 7, intOffset + 34, 20);
                }
                // The down arrow blinks only when items remain beyond the current page. For
                // example, page 0 with 10 per page and 12 items gives 10 < 12, so the arrow is
                // shown.
                if ((animFrame2 + 1) * cardsPerLevel < itemCount && frameCounter % 2 == 0) {
                    g.setClip((screenWidth - 38) / 2 + 16, intOffset + 41, 7, 5);
                    g.drawImage(arrowImages[2], (screenWidth - 38) / 2 + 16 - 14, intOffset + 41, 20);
                }
            }
        }

        if (lastKey ==1) {
            if(gameState<=1) {
                drawOutlinedText(g, "开始", screenWidth + 4 - actionType * 6-3, screenHeight - 20, 16448209, 6629904);
                g.drawImage(frameImages[9], (screenWidth - 38) / 2, intOffset + 32, 20);
                if (animFrame2 > 0) {
                    if (frameCounter % 2 == 0) {
                        g.setClip((screenWidth - 38) / 2 + 16, intOffset + 34, 7, 5);
                        g.drawImage(arrowImages[2], (screenWidth - 38) / 2 + 16 - 7, intOffset + 34, 20);
                    }
                }

                if ((animFrame2 + 1) * cardsPerLevel < itemCount) {
                    if (frameCounter % 2 == 0) {
                        g.setClip((screenWidth - 38) / 2 + 16, intOffset + 41, 7, 5);
                        g.drawImage(arrowImages[2], (screenWidth - 38) / 2 + 16 - 14, intOffset + 41, 20);
                    }
                }
            }
        } else {
            drawOutlinedText(g, "返回", (screenWidth + 4) - 3 - actionType * 6, screenHeight - 20, 16448209, 6629904);
        }

        if (lastKey != 10 && lastKey != 20) {
            if (lastKey == 21) {
                drawOutlinedText(g, "游戏设置", 999, intOffset - 96 + 9, 16511943, 4593412);

                g.setClip(108, intOffset - 64 + 4, 24, 24);
                g.drawImage(iconImages[11], -12, intOffset - 64 + 4 - 72, 20);
                drawOutlinedText(g, "音效开关", 999, intOffset - 32 + 8, 16511943, 6629904);
                drawOutlinedText(g, "提示开关", 999, intOffset + 8, 16511943, 6629904);
                if (frameCounter % 8 < 4) {
                    if (cursor2 == 0) {
                        drawOutlinedText(g, "音效开关", 999, intOffset - 32 + 8, 16502471, 14848614);
                    } else {
                        drawOutlinedText(g, "提示开关", 999, intOffset + 8, 16502471, 14848614);
                    }
                }
                g.setClip(75, intOffset - 20 + cursor2 * 32, 4, 8);
                g.drawImage(arrowImages[0], 67 - frameCounter % 2 * 4, intOffset - 20 + cursor2 * 32, 20);
            } else if (lastKey == 5) {
                drawOutlinedText(g, "闯关模式", 999, intOffset - 128 + 10, 16511943, 4593412);
                if (menuIndex == 0) {
                    g.setColor(6629904);
                    drawTextPage(g, 66, intOffset - 88, 14);
                } else {
                    if(cursor2<=3){
                        for (int i = 0; i < 4; i++) {
                            g.setColor(6629904);
                            g.drawString(chapterNames[i], 77, intOffset - 88 + i * 32, 20);

                            if (cursor2 == i) {
                                if (frameCounter % 2 == 0) {
                                    g.setColor(16711680);
                                    g.drawString(chapterNames[i], 77, intOffset - 88 + i * 32, 20);
                                }
                            }
                        }
                    }else {
                        for (int i = 0; i < 2; i++) {
                            g.setColor(6629904);
                            g.drawString(chapterNames[i+4], 77, intOffset - 88 + i * 32, 20);

                            if (cursor2 == i+4) {
                                if (frameCounter % 2 == 0) {
                                    g.setColor(16711680);
                                    g.drawString(chapterNames[i+4], 77, intOffset - 88 + i * 32, 20);
                                }
                            }
                        }
                    }
                }
            } else if (lastKey == 6) {
                drawOutlinedText(g, "休闲模式", 999, intOffset - 128 + 10, 16511943, 4593412);
                if (actionIndex == 0) {
                    g.setColor(6629904);
                    drawTextPage(g, 66, intOffset - 88, 14);
                } else {
                    for (int i = 0; i < 4; i++) {
                        g.setColor(6629904);
                        g.drawString(cardNames[i], 72 + 5, intOffset - 88 + i * 32, 20);

                        if (cursor2 == i && frameCounter % 2 == 0) {
                            g.setColor(16711680);
                            g.drawString(cardNames[i], 72 + 5, intOffset - 88 + i * 32, 20);
                        }
                    }
                }
            } else if (lastKey == 8) {
                drawOutlinedText(g, "游戏帮助", 999, intOffset - 128 + 10, 16511943, 4593412);
                g.setColor(6629904);
                drawTextPage(g, 66, intOffset - 88, 14);
            } else if (lastKey == 11) {
                drawOutlinedText(g, "勇者文书", 999, intOffset - 121, 16511943, 4593412);
                g.setColor(6629904);
                if (levelCleared[0] == 0) {
                    drawOutlinedText(g, "尚无勇者诞生", 999, intOffset - 121 + 32, 16511943, 4593412);
                } else {
                    // Four records are shown per page. The list stops at index 99 or at the first
                    // entry with a zero count, so entries after a gap are never drawn.
                    for (int i = animFrame2 * 4; i < (animFrame2 + 1) * 4; i++) {
                        if (i >= 99) {
                            break;
                        }

                        if (levelCleared[i] == 0) {
                            break;
                        }

                        g.drawString(messages[i], 74, intOffset - 85 + i % 4 * 32, 20);
                        g.drawString("" + levelCleared[i], 147, intOffset - 85 + i % 4 * 32, 20);
                    }
                }
            } else if (lastKey == 12) {
                drawOutlinedText(g, "储存游戏", 999, intOffset - 121, 16511943, 4593412);

                for (int i = 0; i < 4; i++) {
                    // The fourth slot is drawn in a different colour from the first three.
                    if (i == 3) {
                        g.setColor(255);
                    } else {
                        g.setColor(6629904);
                    }
                    g.drawString(saveNames[i], 66 - 8, intOffset - 88 + i * 32, 20);
                    if (cursor2 == i) {
                        if (frameCounter % 2 == 0) {
                            g.setColor(16711680);
                            g.drawString(saveNames[i], 66 - 8, intOffset - 88 + i * 32, 20);
                        }
                    }
                }
            } else if (lastKey == 13) {
                drawOutlinedText(g, "读取记录", 999, intOffset - 121, 16511943, 4593412);
                g.setColor(6629904);
                for (int i = 0; i < 4; i++) {
                    if (i == 3) {
                        g.setColor(255);
                    } else {
                        g.setColor(0);
                    }
                    g.drawString(saveNames[i], 66 - 8, intOffset - 88 + i * 32, 20);

                    if (cursor2 == i) {
                        if (frameCounter % 2 == 0) {
                            g.setColor(16711680);
                            g.drawString(saveNames[i], 66 - 8, intOffset - 88 + i * 32, 20);
                        }
                    }
                }
            } else if (lastKey == 1) {
                g.setColor(6629904);
                drawTextPage(g, 57, intOffset - 120, 14);
            }
        } else {
            if (lastKey == 10) {
                drawOutlinedText(g, "音效开关", 999, intOffset - 96 + 9, 16511943, 4593412);
                g.setClip(75, intOffset - 32 + 8, 23, 18);
                g.drawImage(chestFrames[0], 75 - (cursor2 == 0 ? 23 * (frameCounter % 2) : 0), intOffset - 32 + 8, 20);
                g.setClip(144, intOffset - 32 + 8, 17, 18);
                g.drawImage(chestFrames[1], 144 - (cursor2 == 1 ? 17 * (frameCounter % 2) : 0), intOffset - 32 + 8, 20);
            } else {
                drawOutlinedText(g, "提示开关", 999, intOffset - 96 + 9, 16511943, 4593412);
                drawOutlinedText(g, "开", 82, intOffset - 32 + 8, 16511943, 6629904);
                drawOutlinedText(g, "关", 142, intOffset - 32 + 8, 16511943, 6629904);
                if (frameCounter % 8 < 4) {
                    if (cursor2 == 0) {
                        drawOutlinedText(g, "开", 82, intOffset - 32 + 8, 16502471, 14848614);
                    } else {
                        drawOutlinedText(g, "关", 142, intOffset - 32 + 8, 16502471, 14848614);
                    }
                }
            }
            g.setClip(108, intOffset - 64 + 4, 24, 24);
            g.drawImage(iconImages[11], -12, intOffset - 64 + 4 - 72, 20);
            g.setClip(84 + cursor2 * 64, intOffset + 10, 7, 5);
            g.drawImage(arrowImages[2], 84 - frameCounter % 2 * 7 + cursor2 * 64, intOffset + 10, 20);
        }

        // The slide runs only when no overlay is active. State 0 opens the panel up to actionType
        // 6, and state 1 closes it down to -1.
        if (overlayState == 0) {
            if(actionState == 0 && actionType<6){
                actionType++;
            }else if(actionState ==1 && actionType>=0) {
                actionType--;
                // The help text is shown once, the first time the panel finishes closing, because
                // isVisible stays true after that.
                if (!isVisible && actionType <= 0) { //接下来检测是否首次游戏，添加help文档
                    messageTimer = 180;
                    isVisible = true;
                    message = null;
                    phase = 3;
                    cardsPerLevel = 10;
                    wrapText(helpTexts[0], 165);
                } else if (gameState > 1 && players[playerIndex].intensity == 0 && actionType <= 0) {
                    players[playerIndex].intensity = 1;
                }
            }
        }
    }

    // 等待一段时间后结束小游戏
    public void waitAndEnd() {
        // This ends the mini game after 21 calls. Only the first active flag of flagAlpha and
        // flagBeta is cleared.
        if (bonusDelay < 20) {
            bonusDelay++;
        } else {
            resultState = 0;
            if (flagAlpha) {
                flagAlpha = false;
            } else if (flagBeta) {
                flagBeta = false;
            }
            endMiniGame();
        }
    }

    // 小游戏倒计时，时间到后结算奖励
    public void tickMiniGameTimer() {
        // delay drops by one every 10 calls. At 0 the result switches to 2 (time up), and the
        // settlement runs only when delay reaches -2. That gives the result screen two more steps
        // before the game ends.
        if (bonusDelay < 9) {
            bonusDelay++;
        } else {
            bonusDelay = 0;
            delay--;
            if (delay == 0) {
                resultState = 2;
            } else if (delay < -1) {
                resultState = 0;
                if (flagAlpha) {
                    flagAlpha = false;
                } else if (flagBeta) {
                    flagBeta = false;
                } else if (attacking) {
                    // The score is capped at 9999 after every reward. The player's position,
                    // direction and camera are then restored to the values saved before the mini
                    // game.
                    players[playerIndex].score += collectedValue;
                    if (players[playerIndex].score > 9999) {
                        players[playerIndex].score = 9999;
                    }
                    collectedItems.removeAllElements();
                    attacking = false;
                    players[playerIndex].x = players[playerIndex].savedX;
                    players[playerIndex].y = players[playerIndex].savedY;
                    players[playerIndex].direction = players[playerIndex].savedDirection;
                    players[playerIndex].frame = 0;
                    screenX = computeScreenX(playerIndex, 0);
                    screenY = computeScreenY(playerIndex, 0);
                } else if (bonusPending) {
                    // The reward tiers are 20 or more catches for 100, 15 or more for 50, 10 or
                    // more for 30, and at least one for 10. Zero catches give nothing.
                    if (catchCount >= 20) {
                        players[playerIndex].score += 100;
                    } else if (catchCount >= 15) {
                        players[playerIndex].score += 50;
                    } else if (catchCount >= 10) {
                        players[playerIndex].score += 30;
                    } else if (catchCount >= 1) {
                        players[playerIndex].score += 10;
                    }
                    if (players[playerIndex].score > 9999) {
                        players[playerIndex].score = 9999;
                    }
                    caughtItems.removeAllElements();
                    bonusPending = false;
                }
                endMiniGame();
            }
        }
    }

    /**
     * The comparisons are strict, so rectangles that only touch at an edge do not intersect.
     */
    public boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (x1 + w1 > x2 && x2 + w2 > x1 && y1 + h1 > y2 && y2 + h2 > y1) {
            return true;
        }
        return false;
    }

    // 按角色朝向检测矩形是否在其前方范围内
    public boolean inAttackRange(int x, int y, int w, int h, int px, int py, int reach) {
        if (players[playerIndex].direction == 0) {
            if (intersects(x, y, w, h, px - reach, py, 10 + reach, 16)) {
                return true;
            }
        } else if (intersects(x, y, w, h, px + 14, py, 10 + reach, 16)) {
            return true;
        }
        return false;
    }

    /**
     * This resets both open-card slots to the empty value 99 after dealing, so the first pick
     * always fills slot 0.
     */
    public void initMemoryGame() {
        matched = false;
        cursorCol = 0;
        cursorRow = 0;
        clearCards();
        dealCards();
        for (int i = 0; i < 2; i++) {
            selectedCards[i][0] = 99;
            selectedCards[i][1] = 0;
            selectedCards[i][2] = 0;
        }
    }

    /**
     * State 99 is face-down. checkAllMatched needs every cell to reach 100, so no cell may be left
     * at another value.
     */
    public void clearCards() {
        for (int i = 0; i < cardCount; i++) {
            cardOrder[i] = 0;
        }
        for (int i = 0; i < cellTotal; i++) {
            cardFaces[i] = 0;
            cardState[i] = 99;
        }
    }

    /**
     * dealCards sets a countdown of 40 steps, and bonusDelay restarts the tick counter for it.
     */
    public void dealCards() {
        shuffleCardOrder();
        layoutCards();
        delay = 40;
        bonusDelay = 0;
    }

    /**
     * This resets cardOrder to 0 to cardCount - 1 and then swaps each position with a random one.
     * Only the first entries are used as faces by layoutCards.
     */
    public void shuffleCardOrder() {
        for (int i = 0; i < cardCount; i++) {
            cardOrder[i] = (byte) i;
        }
        for (int i = 0; i < cardCount; i++) {
            int other = Math.abs(random.nextInt()) % cardCount;
            if (i != other) {
                byte tmp = cardOrder[i];
                cardOrder[i] = cardOrder[other];
                cardOrder[other] = tmp;
            }
        }
    }

    // 每行 20 格按两张一组放入牌面，然后整体打乱
    public void layoutCards() {
        int placed = 0;
        int row = 0;
        while (placed < cellTotal) {
            int col = 0;
            while (col < 20 && placed < cellTotal) {
                int pair = 0;
                for (; pair < 2 && placed < cellTotal; placed++, pair++) {
                    cardFaces[row * 20 + col] = cardOrder[col / 2];
                    col++;
                }
            }
            row++;
        }
        for (int i = 0; i < cellTotal; i++) {
            int other = Math.abs(random.nextInt()) % cellTotal;
            if (other != i) {
                byte tmp = cardFaces[other];
                cardFaces[other] = cardFaces[i];
                cardFaces[i] = tmp;
            }
        }
    }

    // 记录翻开的牌，第二张牌牌面相同时置 matched
    public void selectCard(int col, int row, byte face) {
        if (selectedCards[0][0] == 99) {
            selectedCards[0][0] = face;
            selectedCards[0][1] = (byte) col;
            selectedCards[0][2] = (byte) row;
        } else if (selectedCards[0][0] != 99) {
            if (selectedCards[0][0] != face) {
                selectedCards[1][0] = face;
                selectedCards[1][1] = (byte) col;
                selectedCards[1][2] = (byte) row;
                initialized = true;
            } else if (selectedCards[0][0] == face) {
                selectedCards[1][0] = face;
                selectedCards[1][1] = (byte) col;
                selectedCards[1][2] = (byte) row;
                matched = true;
                initialized = true;
            }
        }
    }

    /**
     * State 100 marks a cell as cleared. The cell index is row * gridCols + col, the same layout
     * used by resetSelection and checkAllMatched.
     */
    public void markSelectedMatched() {
        byte col0 = selectedCards[0][1];
        byte row0 = selectedCards[0][2];
        byte col1 = selectedCards[1][1];
        byte row1 = selectedCards[1][2];
        cardState[row0 * gridCols + col0] = 100;
        cardState[row1 * gridCols + col1] = 100;
    }

    /**
     * A card goes back to face-down (99) only when the pair did not match and the slot really held
     * a face (below 99). A matched pair keeps the state set by markSelectedMatched. Both slots are
     * then returned to the empty value 99.
     */
    public void resetSelection() {
        for (int i = 0; i < 2; i++) {
            byte col = selectedCards[i][1];
            byte row = selectedCards[i][2];
            if (!matched && selectedCards[i][0] < 99) {
                cardState[row * gridCols + col] = 99;
            }
            selectedCards[i][0] = 99;
            selectedCards[i][1] = 0;
            selectedCards[i][2] = 0;
        }
        matched = false;
    }

    /**
     * This returns at the first cell not yet cleared. The win result and the reward are applied
     * only when every cell is 100.
     */
    public void checkAllMatched() {
        for (int i = 0; i < cellTotal; i++) {
            if (cardState[i] != 100) {
                return;
            }
        }
        resultState = 1;
        bonusDelay = 0;
        finishMiniGame(playerIndex, lastCellValue);
    }
}
