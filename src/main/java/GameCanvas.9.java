import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas: draws the board overlays, card panel, event animations and the player/settings
 * menus, and advances menu state from paintMenu.
 */
public class GameCanvas extends FullCanvas {
    byte[] cardIds = new byte[4];
    short[][] tileMap;
    boolean loaded;
    Image background;
    Image backgroundImage;
    Image[] iconImages;
    Image[] frameImages;
    Image[] diceImages;
    Image[] barImages;
    Image[] arrowImages;
    Image bannerImage;
    Image selectImage;
    Image cardImage;
    Image goldImage;
    Image frameImage2;
    Image imgRune;
    Image controlImage;
    Image computerImage;
    int screenWidth = 240;
    int screenHeight = 320;
    int gameState = 0;
    int frameCounter = 0;
    int barWidth = 182;
    int cursor2 = 0;
    byte stage; // 0=游戏中, 1=选择玩家, 2=选择游戏设置
    byte level;
    byte playerIndex;
    byte playerCount;
    byte cursor;
    boolean flagAlpha;
    boolean flagBeta;
    boolean attacking;
    boolean bonusPending;
    boolean cardBlocked;
    byte cardSlot2;
    byte animStep2 = 0;
    byte actionState = 0;
    byte actionType = -1;
    byte currentSlot = 0;
    int roll = 0;
    int delay2 = 0;
    boolean isCheatOn = false;
    byte actionPhase = 0;
    boolean paused = false;
    byte attackPhase2 = 0;
    byte ambientType = 0;
    byte attackStep = -1;
    GameState[] players = new GameState[4];
    protected int lastTouchY = 0;
    String[] colorNames = {"蓝色", "红色", "绿色", "青色"};
    Random random;

    // Loads image.pak in the background
    static class ResourceLoader extends Thread {
        private final GameCanvas canvas;

        ResourceLoader(GameCanvas canvas) {
            this.canvas = canvas;
        }

        public void run() {
            canvas.loadPackage("image.pak");
            canvas.loading = 0;
        }
    }

    public void drawCardPanel(Graphics g, int yOffset) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(bannerImage, 39, 30 + yOffset, 20);
        drawDirectImage(g, bannerImage, 120, 30 + yOffset, 8192);

        drawPanel(g, 44, 128 + yOffset, 150, 74, 16485126, 16777215, 8540161);

        g.setClip(83, 106 + yOffset, 72, 10);
        g.drawImage(barImages[0], 83, 96 + yOffset, 20);
        if ((frameCounter % 8) <= 3) {
            g.setClip(83 + (cardSlot2 * 18), 106 + yOffset, 18, 10);
            g.drawImage(barImages[0], 83, 106 + yOffset, 20);
        }

        // Each card page covers ten consecutive cell indices: page 0 is cells 0-9, page 3 is cells
        // 30-39. count only advances for cells the player owns, so owned cards pack left to right
        // with no gaps.
        int cardIndex = cardSlot2 * 10;
        int count = 0;
        while (cardIndex < (cardSlot2 + 1) * 10) {
            if (players[playerIndex].cells[cardIndex] != 0) {
                // Cards lay out in a 5-wide grid of 25x33 cells: count 7 lands in column 2, row 1,
                // at x=109 and y=74 plus yOffset.
                g.setClip(59 + ((count % 5) * 25), 41 + ((count < 5 ? 0 : 1) * 33) + yOffset, 20, 26);
                // While any of these four flags is set, every card except index 11 is drawn with
                // the fixed sprite at (100,156), the same one drawIcon uses for the card icon.
                if (((flagAlpha || flagBeta) || (attacking || bonusPending)) && cardIndex != 11) {
                    g.drawImage(cardImage, 59 + ((count % 5) * 25) - (100), 41 + yOffset + ((count < 5 ? 0 : 1) * 33) - (156), 20);
                } else {
                    // The sprite sheet is 6 cards wide, each 20x26, so card 14 is taken from
                    // column 2, row 2, shifting the image by (-40,-52).
                    g.drawImage(cardImage, 59 + ((count % 5) * 25) - ((cardIndex % 6) * 20), 41 + yOffset + ((count < 5 ? 0 : 1) * 33) - ((cardIndex / 6) * 26), 20);
                }


                // cursor2 is 1-based against count, so 0 selects nothing on this page.
                if ((cursor2) - 1 == count) {
                    if (cardSlot2 == 0) {
                        g.setColor(16726442);
                    } else if (cardSlot2 == 1) {
                        g.setColor(26624);
                    } else if (cardSlot2 == 2) {
                        g.setColor(7112410);
                    } else if (cardSlot2 == 3) {
                        g.setColor(16744471);
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawString(itemNames[cardIndex], 53, yOffset + 135, 20);
                    String descriptiveText = flavorTexts[cardIndex];
                    if (cardBlocked) {
                        descriptiveText = "该处无法使用此卡片";
                    }
                    // The leading spaces vary by card range so the wrapped text clears the name
                    // drawn at the start of the same line.
                    if (cardIndex == 12 || cardIndex == 13) {
                        wrapText(new StringBuffer().append("            【×").append(players[playerIndex].cells[cardIndex]).append("】：").append(descriptiveText).toString(), 135);
                    } else if (cardIndex < 30 || cardIndex > 36) {
                        wrapText(new StringBuffer().append("         【×").append(players[playerIndex].cells[cardIndex]).append("】：").append(descriptiveText).toString(), 135);
                    } else {
                        wrapText(new StringBuffer().append("     【×").append(players[playerIndex].cells[cardIndex]).append("】：").append(descriptiveText).toString(), 135);
                    }
                    g.setColor(8540161);
                    drawTextPage(g, 50, 135 + yOffset, 2);
                }
                count++;
            }
            cardIndex++;
        }
        // Blinking selection frame, drawn on odd frames only and only when the player has a key
        // for this page. Its row uses cursor2 <= 5, which matches count < 5 once the 1-based
        // offset is taken into account.
        if (((frameCounter % 2) == 1) && (players[playerIndex].keys[cardSlot2] != 0)) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(selectImage, 59 + ((((cursor2) - 1) % 5) * 25), 41 + yOffset + ((((cursor2) <= 5 ? 0 : 1)) * 33), 20);
        }
    }

    /**
     * i picks the event result icon: 0 is a move, 1 is gold, 2 is a card. The clip rectangle keeps
     * each sprite-sheet image down to one frame.
     */
    public void drawIcon(Graphics g, int i, int xOffset, int yOffset) {
        if (i == 0) {
            g.setClip(xOffset + 48, yOffset + 4, 24, 24);
            // Icon sheet offset (72,24) selects column 3, row 1 of the 24x24 icon at index 11 plus
            // the player's card id.
            g.drawImage(iconImages[11 + cardIds[playerIndex]], xOffset + 48 - (72), yOffset + 4 - (24), 20);
        } else if (i == 1) {
            g.setClip(xOffset + 49, yOffset + 8, 20, 17);
            g.drawImage(goldImage, xOffset + 49 - (20), yOffset + 8, 20);
        } else if (i == 2) {
            g.setClip(xOffset + 50, yOffset + 3, 20, 26);
            g.drawImage(cardImage, xOffset + 50 - (100), yOffset + 3 - (156), 20);
        }
    }

    /**
     * Builds the result text from roll after applyEvent2 has set it. A roll of -1 means the player
     * had nothing to lose.
     */
    public void drawResultText(Graphics g, int i, int xOffset, int yOffset) {
        String text = "";
        if (i == 0) {
            if (attackPhase2 > 0) {
                text = new StringBuffer().append(":前进").append(roll).append("步").toString();
            } else {
                text = new StringBuffer().append(":后退").append(roll).append("步").toString();
            }
        } else if (i == 1) {
            if (attackPhase2 > 0) {
                text = new StringBuffer().append(":获得").append(roll).append("金").toString();
            } else if (roll == -1) {
                text = "身无分文";
            } else {
                text = new StringBuffer().append(":失去").append(roll).append("金").toString();
            }
        } else if (i == 2) {
            if (attackPhase2 > 0) {
                // Items 30-36 get spaces and a trailing card suffix, matching the range treated
                // specially in drawCardPanel.
                if (roll < 30 || roll > 36) {
                    text = new StringBuffer().append(":获得").append(itemNames[roll]).toString();
                } else {
                    text = new StringBuffer().append(":获得 ").append(itemNames[roll]).append(" 卡").toString();
                }
            } else if (roll == -1) {
                text = "身无卡片";
            } else if (roll < 30 || roll > 36) {
                text = new StringBuffer().append(":失去").append(itemNames[roll]).toString();
            } else {
                text = new StringBuffer().append(":失去 ").append(itemNames[roll]).append(" 卡").toString();
            }
        }
        drawOutlinedText(g, text, xOffset + 48 + 25, yOffset + 7, 16448209, 6629904);
    }

    /**
     * Resolves an event once its animation reaches step 10, storing the outcome in roll for
     * drawResultText.
     */
    public void applyEvent2(int i) {
        if (i == 0) {
            // Moves 3 to 6 steps. Math.abs is applied after %, so negative nextInt values still
            // give 0-3.
            roll = Math.abs(random.nextInt() % 4) + 3;
            players[playerIndex].bonus = 0;
        } else if (i == 1) {
            // Gold is 20, 30 or 40.
            roll = (Math.abs(random.nextInt() % 3) + 2) * 10;
            if (attackPhase2 > 0) {
                players[playerIndex].speed += roll;
                // Gold is capped at 9999, presumably to fit the display.
                if (players[playerIndex].speed > 9999) {
                    players[playerIndex].speed = 9999;
                }
            } else if (ambientType > 0) {
                players[playerIndex].speed -= roll;
                // On a loss below zero, gold is clamped to 0 and roll is set to -1 so the text
                // reads as having no money, not as the amount lost.
                if (players[playerIndex].speed < 0) {
                    roll = -1;
                    players[playerIndex].speed = 0;
                }
            }
        } else if (i == 2) {
            if (attackPhase2 > 0) {
                // Gains a random item index from 0 to 39, which must stay within cells and
                // itemNames.
                roll = Math.abs(random.nextInt() % 40);
                incrementCount(playerIndex, roll);
            } else if (ambientType > 0) {
                distributeCards(playerIndex, (byte) -1, (byte) 1);
            }
        }
    }

    /**
     * Called every frame. b is the slide direction: 0 grows actionType toward 6 to open the panel,
     * 1 shrinks it and acts on close when it reaches 0.
     */
    public void paintMenu(Graphics g, byte b) {
        int baseX = (screenWidth / 2) - 60;
        int baseY = 0;
        g.setClip(0, 0, screenWidth, screenHeight);
        if (stage == 0) {
            // A phase value of 3 means the panel was just requested. It is stepped down to 2 and
            // actionState is cleared, so this reset only happens on the first frame.
            if (actionPhase == 3) {
                actionPhase--;
                actionState = 0;
                delay2 = 1;
            } else if (attackPhase2 == 3) {
                attackPhase2--;
                actionState = 0;
            } else if (ambientType == 3) {
                ambientType--;
                actionState = 0;
            }
            if (actionType > 0) {
                if (actionType <= 3) {
                    // Slide-in offsets: steps 1-3 move baseY from -12 to 28, then 4-6 overshoot to
                    // 35 and settle back to 28.
                    baseY = -32 + (actionType * 20);
                } else if (actionType == 4) {
                    baseY = 35;
                } else if (actionType == 5) {
                    baseY = 22;
                } else if (actionType == 6) {
                    baseY = 28;
                }

                g.drawImage(frameImages[2], (baseX - 5), baseY, 20);
                g.drawImage(frameImages[2], baseX + 95, baseY, 20);
                g.drawImage(frameImages[0], baseX + (10), baseY, 20);
                g.drawImage(frameImages[0], baseX + (50), baseY, 20);
                g.drawImage(frameImages[4], baseX + 10, baseY - 53, 20);
                g.drawImage(frameImages[4], baseX + 100, baseY - 53, 20);

                if (actionPhase > 0) {
                    g.setClip(baseX + 52, baseY + 9, 16, 16);
                    // The dice face comes from delay2 (1-based), with each face 16 px wide in
                    // diceImages[2].
                    g.drawImage(diceImages[2], baseX + 52 - (delay2 - 1) * 16, baseY + 9, 20);
                    g.setClip(baseX + 43, baseY + 14, 4, 8);
                    g.drawImage(arrowImages[0], baseX + 43 - (frameCounter % 2) * 4, baseY + 14, 20);
                    g.setClip(baseX + 73, baseY + 14, 4, 8);
                    g.drawImage(arrowImages[0], baseX + 73 - 8 - (frameCounter % 2) * 4, baseY + 14, 20);
                } else if (attackPhase2 == 2 || ambientType == 2) {
                    // While the event is still waiting for a choice, the icon cycles through the
                    // three event types every frame.
                    drawIcon(g, frameCounter % 3, baseX, baseY);
                } else if (attackPhase2 == 1 || ambientType == 1) {
                    // Steps 0-5 hold the chosen icon, 6-10 slide it left by 5 px per step to
                    // baseX-30, and the effect is applied exactly once at step 10. After that the
                    // result text appears, and actionState is set at step 20.
                    if (animStep2 <= 5) {
                        drawIcon(g, cursor2, baseX, baseY);
                    } else if (animStep2 <= 10) {
                        drawIcon(g, cursor2, baseX - 5 - (animStep2 - 5) * 5, baseY);
                        if (animStep2 == 10) {
                            applyEvent2(cursor2);
                        }
                    } else {
                        drawIcon(g, cursor2, baseX - 30, baseY);
                        drawResultText(g, cursor2, baseX - 30, baseY);
                    }
                    animStep2++;
                    if (animStep2 == 20) {
                        actionState = 1;
                    }
                } else {
                    // currentSlot chooses between the two options, and the arrow sits 35 px
                    // further right for slot 1.
                    if (currentSlot == 0) {
                        g.setClip(baseX + 30, baseY + 4, 24, 24);
                        g.drawImage(iconImages[11 + cardIds[playerIndex]], baseX + 30 - (3 + (frameCounter % 2)) * 24, baseY + 4 - 24, 20);
                        g.setClip(baseX + 68, baseY + 3, 20, 26);
                        g.drawImage(cardImage, baseX + 68 - 100 + 20, baseY + 3 - 156, 20);
                    } else if (currentSlot == 1) {
                        g.drawImage(imgRune, baseX + (30), baseY + 5, 20);
                        g.setClip(baseX + 68, baseY + 3, 20, 26);
                        g.drawImage(cardImage, baseX + (68) - (80) - (frameCounter % 2) * 20, baseY + 3 - 156, 20);
                    }
                    g.setClip(baseX + (24) + currentSlot * 35, baseY + 14, 4, 8);
                    g.drawImage(arrowImages[0], baseX + (24) - (8) + currentSlot * 35 - (frameCounter % 2) * 4, baseY + 14, 20);
                }
            }
        } else if (stage == 2) {
            if (actionType <= 3) {
                // The settings panel slides in the same way: steps 1-3 reach 80, then overshoot to
                // 102 and settle at 92.
                baseY = -40 + (actionType * 40);
            } else if (actionType == 4) {
                baseY = 102;
            } else if (actionType == 5) {
                baseY = 82;
            } else if (actionType == 6) {
                baseY = 92;
            }
            g.drawImage(frameImages[2], (screenWidth - 150) / 2, baseY, 20);
            g.drawImage(frameImages[2], (screenWidth / 2) + 45, baseY, 20);
            g.drawImage(frameImages[0], (screenWidth / 2) - 60, baseY, 20);
            g.drawImage(frameImages[0], (screenWidth / 2), baseY, 20);
            g.drawImage(frameImages[4], (screenWidth / 2) - 60, baseY - 50, 20);
            g.drawImage(frameImages[4], (screenWidth / 2) + 50, baseY - 50, 20);

            g.drawImage(frameImages[2], (screenWidth - 150) / 2, baseY - 50, 20);
            g.drawImage(frameImages[2], (screenWidth / 2) + 45, baseY - 50, 20);
            g.drawImage(frameImages[0], (screenWidth / 2) - 60, baseY - 50, 20);
            g.drawImage(frameImages[0], (screenWidth / 2), baseY - 50, 20);
            g.drawImage(frameImages[4], (screenWidth / 2) - 60, baseY - 100, 20);
            g.drawImage(frameImages[4], (screenWidth / 2) + 50, baseY - 100, 20);
            g.setColor(6629904);
            g.drawString("人数:", 70, baseY - 43, 20);
            g.drawString("地图:", 70, baseY + 7, 20);
            g.drawImage(frameImages[8], 119, baseY - 43, 20);
            g.drawImage(frameImages[8], 119, baseY + 7, 20);
            // The continue and back tabs slide in from opposite screen edges, 6 px per step.
            g.drawImage(frameImages[1], -36 + (actionType * 6), screenHeight - 22, 20);
            g.drawImage(frameImages[5], (screenWidth - 6) - (actionType * 6), screenHeight - 22, 20);
            drawOutlinedText(g, "继续", -38 + (actionType * 6) + 3, screenHeight - 20, 16448209, 6629904);
            drawOutlinedText(g, "返回", screenWidth + 4 - 3 - (actionType * 6), screenHeight - 20, 16448209, 6629904);
            drawText(g, new StringBuffer().append("").append(playerCount).toString(), 134, baseY - 43);
            if (level == 0) {
                drawText(g, "大", 132, baseY + 8);
            } else {
                drawText(g, "小", 132, baseY + 8);
            }
            g.setClip(110, baseY - 43 + 6, 4, 8);
            if (currentSlot == 0) {
                g.drawImage(arrowImages[0], 110 - (frameCounter % 2) * 4, baseY - 43 + 6, 20);
            } else {
                g.drawImage(arrowImages[0], 110, baseY - 43 + 6, 20);
            }
            g.setClip(163, baseY - 43 + 6, 4, 8);
            if (currentSlot == 0) {
                g.drawImage(arrowImages[0], 155 - (frameCounter % 2) * 4, baseY - 43 + 6, 20);
            } else {
                g.drawImage(arrowImages[0], 155, baseY - 43 + 6, 20);
            }
            g.setClip(110, baseY + 13, 4, 8);
            if (currentSlot == 1) {
                g.drawImage(arrowImages[0], 110 - (frameCounter % 2) * 4, baseY + 13, 20);
            } else {
                g.drawImage(arrowImages[0], 110, baseY + 13, 20);
            }
            g.setClip(163, baseY + 13, 4, 8);
            if (currentSlot == 1) {
                g.drawImage(arrowImages[0], 155 - (frameCounter % 2) * 4, baseY + 13, 20);
            } else {
                g.drawImage(arrowImages[0], 155, baseY + 13, 20);
            }
            if (actionType == 6) {
                drawPanel(g, (screenWidth - barWidth) / 2, screenHeight - 70, barWidth, 45, 10574130, 15652214, 8540161);
                if (currentSlot == 0) {
                    // An x of 999 is passed as-is to drawOutlinedText.
                    drawOutlinedText(g, "参与游戏的玩家数", 999, screenHeight - 70 + 11, 16448209, 6629904);
                } else {
                    drawOutlinedText(g, "游戏地图大小选择", 999, screenHeight - 70 + 11, 16448209, 6629904);
                }
            }

        } else if (stage == 1) {
            if (actionType <= 3) {
                // The player list steps up to 83, then overshoots to 133 and settles at 123. Rows
                // sit 32 px apart above baseY, so row 3 is at baseY.
                baseY = -32 + (actionType * 41);
            } else if (actionType == 4) {
                baseY = 133;
            } else if (actionType == 5) {
                baseY = 113;
            } else if (actionType == 6) {
                baseY = 123;
            }
            if (actionType == 6) {
                drawPanel(g, (screenWidth - barWidth) / 2, screenHeight - 65, barWidth, 45, 10574130, 15652214, 8540161);
            }
            g.setColor(6629904);
            for (int i8 = 0; i8 < playerCount; i8++) {
                g.drawImage(frameImages[2], (screenWidth - 150) / 2, baseY - (3 - i8) * 32, 20);
                g.drawImage(frameImages[2], (screenWidth / 2) + 45, baseY - (3 - i8) * 32, 20);
                g.drawImage(frameImages[0], (screenWidth / 2) - 60, baseY - (3 - i8) * 32, 20);
                g.drawImage(frameImages[0], (screenWidth / 2), baseY - (3 - i8) * 32, 20);
                g.drawImage(frameImages[8], 124, baseY + 7 - (3 - i8) * 32, 20);
                g.drawString(new StringBuffer().append("玩家").append(i8 + 1).append(":").toString(),
                        65, baseY + 7 - (3 - i8) * 32, 20);
                // A card id of -1 marks a computer player. Any other value indexes the control
                // sprite and colorNames, so it must be 0-3.
                if (cardIds[i8] == -1) {
                    g.drawImage(computerImage, 135, baseY + 9 - (3 - i8) * 32, 20);
                } else {
                    g.setClip(134, baseY + 10 - (3 - i8) * 32, 16, 14);
                    g.drawImage(controlImage, 134 - cardIds[i8] * 16, baseY + 10 - (3 - i8) * 32, 20);
                }
                if (currentSlot == i8) {
                    g.setClip(115, baseY + 13 - (3 - i8) * 32, 4, 8);
                    g.drawImage(arrowImages[0], 115 - (frameCounter % 2) * 4, baseY + 13 - (3 - i8) * 32, 20);
                    g.setClip(168, baseY + 13 - (3 - i8) * 32, 4, 8);
                    g.drawImage(arrowImages[0], 160 - (frameCounter % 2) * 4, baseY + 13 - (3 - i8) * 32, 20);
                    if (actionType == 6) {
                        if (cardIds[i8] == -1) {
                            drawOutlinedText(g, new StringBuffer().append("玩家").append(i8 + 1).append("：电脑控制").toString(),
                                    999, screenHeight - 65 + 11, 16448209, 6629904);
                        } else {
                            drawOutlinedText(g, new StringBuffer().append("玩家").append(i8 + 1).append("：控制").append(colorNames[cardIds[i8]]).toString(),
                                    999, screenHeight - 65 + 11, 16448209, 6629904);
                        }
                    }
                } else {
                    g.setClip(115, baseY + 13 - (3 - i8) * 32, 4, 8);
                    g.drawImage(arrowImages[0], 115, baseY + 13 - (3 - i8) * 32, 20);
                    g.setClip(168, baseY + 13 - (3 - i8) * 32, 4, 8);
                    g.drawImage(arrowImages[0], 160, baseY + 13 - (3 - i8) * 32, 20);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            g.drawImage(frameImages[4], (screenWidth / 2) - 60, baseY - 147, 20);
            g.drawImage(frameImages[4], (screenWidth / 2) + 50, baseY - 147, 20);
            g.drawImage(frameImages[1], -36 + (actionType * 6), screenHeight - 22, 20);
            g.drawImage(frameImages[5], (screenWidth - 6) - (actionType * 6), screenHeight - 22, 20);
            drawOutlinedText(g, "继续", -38 + (actionType * 6) + 3, screenHeight - 20, 16448209, 6629904);
            drawOutlinedText(g, "返回", screenWidth + 4 - 3 - (actionType * 6), screenHeight - 20, 16448209, 6629904);
        }
        // Slide steps are only taken while lastTouchY is 0.
        if (lastTouchY == 0) {
            if (b == 0 && actionType < 6) {
                actionType++;
            } else if (b == 1 && actionType > 0) {
                actionType--;
                if (actionType == 0) {
                    if (stage == 0) {
                        if (actionPhase == 2) {
                            actionPhase--;
                        } else if (attackPhase2 > 0 || ambientType > 0) {
                            // For a gold or card event (cursor2 not 0) the turn simply ends. For a
                            // move event, roll is handed to delay2 as the steps to walk.
                            if (cursor2 != 0) {
                                nextTurn();
                            } else {
                                delay2 = roll;
                                if (ambientType > 0) {
                                    isCheatOn = true;
                                    // On a backward move, the player's tile is looked up in 32 px
                                    // cells, with 4 px added to gravity before dividing.
                                    rotatePlayer(tileMap[(players[playerIndex].gravity + 4) / 32][players[playerIndex].height / 32]);
                                }
                                players[playerIndex].bonus = 1;
                            }
                            attackPhase2 = 0;
                            ambientType = 0;
                            animStep2 = 0;
                        }
                    } else if (stage == 1) {
                        // Closing the player menu opens the settings menu and the reverse. Both
                        // clear actionState so the next panel starts fresh.
                        stage = 2;
                        actionState = 0;
                    } else if (stage == 2) {
                        stage = 1;
                        actionState = 0;
                    }
                }
            }
        }
    }

}
