import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main canvas: paints the splash, title, loading bar, menus, the board and the mini-games.
public class GameCanvas extends FullCanvas {

    Actor[] players = new Actor[4];
    int canvasW = 240;
    int canvasH = 320;
    short[] boardData = new short[450];
    byte gamePhase;
    int cameraX;
    int cameraY;
    byte playerIndex;
    byte actionCode;
    boolean memoryGame;
    boolean matchGame;
    boolean coinGame;
    boolean fishGame;
    byte tipsEnabled = 1;
    byte tipId = 0;
    byte resultCode = 0;
    byte unlockedModes = 0;
    byte modeNotice = 0;
    byte loadPrompt = 0;
    byte savePrompt = 0;
    byte menuSlide = 0;
    byte dragY = 0;
    byte cursorFrame = 3;
    boolean itemPanelOpen;
    byte choice;
    boolean arrowGame;
    byte[] cardIds = new byte[4];
    byte[] playerFlags = new byte[4];
    byte[] settings = {0, 0, 0};
    byte cardWidth = 23;
    byte cardHeight = 32;
    byte rewardId = 0;
    byte boardCols = 5;
    byte boardRows = 4;
    byte cursorCol = 0;
    byte cursorRow = 0;
    byte[] cardFaces = new byte[cellTotal];
    byte[] cardStates = new byte[cellTotal];
    protected int screen = -3;
    protected int nextScreen = -1;
    protected int overlayState = 0;
    MusicPlayer music;
    int menuOffset = 0;
    String[] menuItems = {"开始", "读档", "设置", "帮助", "文书", "闯关",
            "休闲", "退出", "返回", "存档"};
    int slideDirection = 0;
    int menuIndex = 0;
    int itemCount = 0;
    int pageIndex = 0;
    int pageSize = 4;
    Image splashImage;
    Image boxImage;
    Image logoSheet;
    Image titleImage;
    Image footerImage;
    Image failImage;
    Image pauseImage;
    Image pauseTile;
    Image[] spriteImages;
    Image[] tileImages;
    Image[] effectFrames;
    Image[] iconImages;
    Image[] buttonImages;
    Image[] bandImages;
    Image[] menuImages;
    Image[] arrowImages;
    Image cursorImage;
    Image cardImage;
    Image alertImage;
    Image forkImage;
    Image extraImage;
    int counter = 0;
    int listOffset = 0;
    byte[] recordData = new byte[99];
    int moveStep = 0;
    int stepLimit = 6;
    int frameCounter = 0;
    int animTick = 0;
    protected boolean failShown = false;
    protected boolean suspended = false;
    protected boolean inGame = false;
    Font font = Font.getFont(32, 1, 8);
    int dialogWidth = 182;
    int dialogHeight = 0;
    byte effectType = 0;
    byte lossEffect = 0;
    byte gainEffect = 0;
    byte subGameId = 0;
    byte itemId = -1;
    short bonusPoints = 0;
    boolean busy = false;
    int delayTicks = 0;
    int tickCount = 0;
    byte selectedSlot = -1;
    byte effectIndex = 0;
    boolean paused = false;
    int waitCounter = 0;
    byte targetIndex = -1;
    byte resultState = 0;
    public int tileTypes;
    private int pickCol;
    private int pickRow;
    public int tileBase;
    Actor catcher = null;
    short coinsCaught = 0;
    boolean waiting;
    Actor hero = null;
    byte fishCaught = 0;
    boolean throwing = false;
    int popupX = 0;
    int popupScore = 0;
    int popupY = 0;

    // Loads the image pack in the background and clears the loading state when done.
    static class PackLoader extends Thread {
        private final GameCanvas canvas;

        PackLoader(GameCanvas canvas) {
            this.canvas = canvas;
        }

        public void run() {
            canvas.readPack("image.pak");
            canvas.loadState = 0;
        }
    }

    public void paint(Graphics g1) {
        g1.setFont(font);
        if (overlayState != 3) {
            g1.setClip(0, 0, canvasW, canvasH);
            g1.setColor(16777215);
            g1.fillRect(0, 0, canvasW, canvasH);
        }
        if (overlayState != 2 && overlayState != 3) {
            if (screen == -3) {
                g1.setClip(0, (canvasH - splashImage.getHeight()) / 2, canvasW, 55);

                if (animTick > 10) {
                    // Before tick 11 only the 55-pixel top band of the splash is drawn, and only
                    // once animTick passes 10.
                    g1.drawImage(splashImage, (canvasW - splashImage.getWidth()) / 2, (canvasH - splashImage.getHeight()) / 2, 20);
                }
                // The 40-pixel strip under the top band is revealed left to right, 10 pixels per
                // tick. At animTick 5 the clip is 50 pixels wide, and at 0 nothing of it shows.
                g1.setClip((canvasW - splashImage.getWidth()) / 2, (canvasH - splashImage.getHeight()) / 2 + 55, animTick * 10, 40);
                g1.drawImage(splashImage, (canvasW - splashImage.getWidth()) / 2, (canvasH - splashImage.getHeight()) / 2, 20);
            } else if (screen == -2) {
                g1.drawImage(boxImage, (canvasW - boxImage.getWidth()) / 2, (canvasH - boxImage.getHeight()) / 2, 20);
            } else if (screen == -1) {
                g1.setColor(14474460);
                g1.fillRect(0, 0, canvasW, canvasH);
                g1.setColor(0);
                g1.drawRect(0, 0, canvasW - 1, canvasH - 1);

                g1.drawImage(footerImage, (canvasW - footerImage.getWidth()) / 2, canvasH - 20, 20);
                int offset = 0;
                int logoY;

                // The title slides down during the first frames.
                if (animTick < 5) {
                    // The drop is 16 pixels per tick, from y 0 at tick 0 to y 64 at tick 4, and
                    // tick 5 onward rests at 61. Tick 4 gives 64, so the last sliding frame sits 3
                    // pixels lower than the resting spot.
                    logoY = 64 - (4 - animTick) * 16;
                } else {
                    logoY = 61;
                }
                g1.drawImage(titleImage, (canvasW - titleImage.getWidth()) / 2, logoY, 20);

                // This is a fixed 8x9 window, 54 pixels into the title. Each tick from 6 on moves
                // logoSheet so a different 8x9 cell shows through it: columns step by -8 and rows
                // by -9.
                int clipX = (canvasW - titleImage.getWidth()) / 2 + 54;
                int clipY = 64;
                if (animTick == 6) {
                    g1.setClip(clipX, clipY, 8, 9);
                    g1.drawImage(logoSheet, clipX, clipY, 20);
                } else if (animTick == 7) {
                    g1.setClip(clipX, clipY, 8, 9);
                    g1.drawImage(logoSheet, clipX - 8, clipY, 20);
                } else if (animTick == 8) {
                    g1.setClip(clipX, clipY, 8, 9);
                    g1.drawImage(logoSheet, clipX, clipY - 9, 20);
                } else if (animTick == 9) {
                    // Tick 9 uses a window 11 pixels tall that starts one pixel higher, so this
                    // frame shows 1 extra pixel above and below its cell.
                    g1.setClip(clipX, clipY - 1, 8, 11);
                    g1.drawImage(logoSheet, clipX, clipY - 1 - 18, 20);
                } else if (animTick == 10) {
                    g1.setClip(clipX, clipY, 8, 9);
                    g1.drawImage(logoSheet, clipX - 8, clipY - 9, 20);
                } else if (animTick == 11) {
                    g1.setClip(clipX, clipY, 8, 9);
                    g1.drawImage(logoSheet, clipX - 8, clipY - 18, 20);
                } else if (animTick > 11) {
                    g1.setClip(clipX, clipY, 8, 9);
                    g1.drawImage(logoSheet, clipX - 8, clipY - 27, 20);
                }
            } else if (screen == 0) {
                g1.setColor(0);
                g1.fillRect(0, 0, canvasW, canvasH);

                int textX = (canvasW - font.stringWidth("载入中．．．")) / 2;
                int centerY = (canvasH - 15) / 2;

                int barWidth = 90;

                if (animTick <= 215) {
                    // The bar fills in step with animTick up to 215. The percentage is taken first
                    // and then applied to 90 pixels, so at tick 107 it is 107*100/215 = 49
                    // percent, which gives 90*49/100 = 44 pixels.
                    Rect bar = new Rect(74, centerY + 40, barWidth * (animTick * 100 / 215) / 100, 2);

                    g1.setColor(15194045);
                    g1.drawRoundRect(bar.x - 6, bar.y - 7, barWidth + 12, 16, 8, 8);
                    g1.setColor(2168914);
                    // The bar is layered from the outline inward, each layer one pixel tighter,
                    // and the white fill is painted last so it sits on top. Changing the order
                    // hides the inner layers.
                    g1.fillRoundRect(bar.x - 4, bar.y - 5, bar.width + 8, bar.height + 10, 8, 8);
                    g1.setColor(3615099);
                    g1.fillRoundRect(bar.x - 3, bar.y - 4, bar.width + 6, bar.height + 8, 8, 8);
                    g1.setColor(6507982);
                    g1.fillRoundRect(bar.x - 2, bar.y - 3, bar.width + 4, bar.height + 6, 8, 8);
                    g1.setColor(8086007);
                    g1.fillRect(bar.x - 1, bar.y - 2, bar.width + 2, bar.height + 4);
                    g1.setColor(16777215);
                    g1.fillRect(bar.x, bar.y, bar.width, bar.height);
                } else {
                    // Once loading is past tick 215 the bar is drawn full width. It is placed from
                    // the text's x, not the fixed 74 used while filling, so the bar may shift
                    // sideways when it completes.
                    Rect bar = new Rect(textX - 23, centerY + 40, barWidth, 2);
                    g1.setColor(15194045);
                    g1.drawRoundRect(bar.x - 6, bar.y - 7, barWidth + 12, 16, 8, 8);
                    g1.setColor(2168914);
                    g1.fillRoundRect(bar.x - 4, bar.y - 5, bar.width + 8, bar.height + 10, 8, 8);
                    g1.setColor(3615099);
                    g1.fillRoundRect(bar.x - 3, bar.y - 4, bar.width + 6, bar.height + 8, 8, 8);
                    g1.setColor(6507982);
                    g1.fillRoundRect(bar.x - 2, bar.y - 3, bar.width + 4, bar.height + 6, 8, 8);
                    g1.setColor(8086007);
                    g1.fillRect(bar.x - 1, bar.y - 2, bar.width + 2, bar.height + 4);
                    g1.setColor(16777215);
                    g1.fillRect(bar.x, bar.y, bar.width, bar.height);
                }

                int boxWidth = 110;
                int boxHeight = 35;

                int boxX = (canvasW - boxWidth) / 2;
                int boxY = (canvasH - boxHeight) / 2;

                g1.setColor(6507982);
                g1.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 8, 8);
                g1.setColor(15194045);
                g1.drawRoundRect(boxX, boxY, boxWidth, boxHeight, 8, 8);
                g1.setColor(16777215);
                // The dots advance every 2 frames and cycle through 0 to 3 dots, so one full cycle
                // takes 8 frames.
                if ((frameCounter / 2) % 4 == 0) {
                    drawText(g1, "载入中", textX, boxY + 12);
                } else if ((frameCounter / 2) % 4 == 1) {
                    drawText(g1, "载入中．", textX, boxY + 12);
                } else if ((frameCounter / 2) % 4 == 2) {
                    drawText(g1, "载入中．．", textX, boxY + 12);
                } else if ((frameCounter / 2) % 4 == 3) {
                    drawText(g1, "载入中．．．", textX, boxY + 12);
                }
            } else if (screen == 3) {
                String label = "";
                g1.drawImage(menuImages[0], 0, 0, 20);
                g1.setClip(0, 0, canvasW, canvasH);
                // The menu overlay scrolls up 10 pixels per tick, starting at tick 1, and is
                // capped at 30 pixels of lift.
                g1.drawImage(menuImages[1], 0, -((animTick - 1) * 10 < 30 ? (animTick - 1) * 10 : 30), 20);

                // This draws one column to the left of menuOffset and six more to its right, so
                // columns slide into view during a slide. The column at i - menuOffset == 1 is the
                // highlighted one.
                for (int i = menuOffset - 1; i <= 5 + menuOffset; i++) {
                    // Each column rises 20 pixels per tick, staggered by its position, and settles
                    // 82 pixels above the bottom once animTick reaches 7. The offset from
                    // menuSlide follows slideDirection: 1 pushes right and 2 pushes left.
                    g1.drawImage(menuImages[2], 1 + (i - menuOffset) * 46 + ((slideDirection == 1) ? (int) menuSlide : ((slideDirection == 2) ? -menuSlide : 0)), canvasH - ((animTick >= 7) ? 82 : ((animTick - (i - menuOffset)) * 20 < 80 ? (animTick - i + menuOffset) * 20 : 82)), 20);
                    drawDirectImage(g1, menuImages[2], 19 + (i - menuOffset) * 46 + ((slideDirection == 1) ? (int) menuSlide : ((slideDirection == 2) ? -menuSlide : 0)), canvasH - ((animTick >= 7) ? 82 : ((animTick - (i - menuOffset)) * 20 < 80 ? (animTick - i + menuOffset) * 20 : 82)), 8192);
                    for (int charIndex = 0; charIndex < 2; charIndex++) {
                        String itemName, ch;
                        // Outside a game the last two entries are hidden.
                        if (inGame) {
                            if (isIdle()) {
                                itemName = menuItems[(i - 1 + menuItems.length) % menuItems.length];
                            } else {
                                itemName = menuItems[(i - 1 + menuItems.length - 1) % (menuItems.length - 1)];
                            }
                        } else {
                            itemName = menuItems[(i - 1 + menuItems.length - 2) % (menuItems.length - 2)];
                        }
                        // Each menu label must be at least two characters long, because one
                        // character is drawn per row.
                        ch = itemName.substring(charIndex, charIndex + 1);
                        if (i - menuOffset == 1) {
                            drawOutlinedText(g1, ch, 11 + (i - menuOffset) * 46 + ((slideDirection == 1) ? (int) menuSlide : ((slideDirection == 2) ? -menuSlide : 0)), canvasH - ((animTick >= 7) ? 82 : ((animTick - (i - menuOffset)) * 20 < 82 ? (animTick - i + menuOffset) * 20 : 82)) + 34 + (charIndex) * 22, 9460916, 6942929);
                        } else {
                            drawOutlinedText(g1, ch, 11 + (i - menuOffset) * 46 + ((slideDirection == 1) ? (int) menuSlide : ((slideDirection == 2) ? -menuSlide : 0)), canvasH - ((animTick >= 7) ? 82 : ((animTick - (i - menuOffset)) * 20 < 82 ? (animTick - i + menuOffset) * 20 : 82)) + 34 + (charIndex) * 22, 7943796, 5775692);
                        }
                    }
                    if (i - menuOffset == 1) {
                        // The cursor sprite is clipped to a 24x24 cell. cursorFrame / 2 picks the
                        // row in iconImages[11], and frames 1 and 4 nudge it 4 pixels to the
                        // right.
                        g1.setClip(52 + (cursorFrame % 3 == 1 ? 4 : 0), canvasH - 24 - ((animTick >= 7) ? 82 : ((animTick - (i - menuOffset)) * 20 < 80 ? (animTick - (i - menuOffset)) * 20 : 80)) - dragY, 24, 24);
                        if (cursorFrame != 3 && cursorFrame != 1) {
                            // For frames other than 1 and 3, the sheet is shifted 144 pixels left
                            // and 48 pixels up, which selects a second block of cursor cells.
                            g1.drawImage(iconImages[11], 52 + (cursorFrame % 3 == 1 ? 4 : 0) - 144, canvasH - 24 - ((animTick >= 7) ? 82 : ((animTick - (i - menuOffset)) * 20 < 80 ? (animTick - (i - menuOffset)) * 20 : 80)) - dragY - 48 - (cursorFrame / 2) * 24, 20);
                        } else {
                            g1.drawImage(iconImages[11], 52 + (cursorFrame % 3 == 1 ? 4 : 0), canvasH - 24 - ((animTick >= 7) ? 82 : ((animTick - (i - menuOffset)) * 20 < 80 ? (animTick - (i - menuOffset)) * 20 : 80)) - dragY - (cursorFrame / 2) * 24, 20);
                        }
                        g1.setClip(0, 0, canvasW, canvasH);
                    }
                }
            } else if (screen == 5) {
                drawBackground(g1);
                paintMenu(g1, 5);
                if (itemId == 6 && loadPrompt == 1) {
                    g1.drawImage(buttonImages[9], (canvasW - 38) / 2, 173, 20);
                    // An arrow blinks on even frames only. Each arrow is clipped to 7x5 out of the
                    // shared arrow sheet. The up arrow appears when an earlier slot exists, and
                    // the down arrow while menuIndex is below the last load slot, 5.
                    if (menuIndex > 0 && frameCounter % 2 == 0) {
                        g1.setClip(117, 175, 7, 5);
                        g1.drawImage(arrowImages[2], 110, 175, 20);
                    }
                    if (menuIndex < 5 && frameCounter % 2 == 0) {
                        g1.setClip(117, 182, 7, 5);
                        g1.drawImage(arrowImages[2], 103, 182, 20);
                    }
                }
            } else if (screen == 6) {
                drawBackground(g1);
                paintMenu(g1, 5);
                if (itemId == 6 && savePrompt == 1) {
                    g1.drawImage(buttonImages[9], (canvasW - 38) / 2, 173, 20);
                    if (menuIndex > 0 && frameCounter % 2 == 0) {
                        g1.setClip(117, 175, 7, 5);
                        g1.drawImage(arrowImages[2], 110, 175, 20);
                    }
                    // The save list stops at index 3, not 5 as in the load list.
                    if (menuIndex < 3 && frameCounter % 2 == 0) {
                        g1.setClip(117, 182, 7, 5);
                        g1.drawImage(arrowImages[2], 103, 182, 20);
                    }
                }
            } else if (screen == 8) {
                drawBackground(g1);
                paintMenu(g1, 5);

                if (itemId == 6) {
                    g1.drawImage(buttonImages[9], (canvasW - 38) / 2, 173, 20);
                    if (pageIndex > 0 && frameCounter % 2 == 0) {
                        g1.setClip(117, 175, 7, 5);
                        g1.drawImage(arrowImages[2], 110, 175, 20);
                    }
                    // The down arrow shows only while another page follows. With pageSize 4 and
                    // itemCount 9, page 1 (items 4 to 7) still shows it, and page 2 does not.
                    if ((pageIndex + 1) * pageSize < itemCount && frameCounter % 2 == 0) {
                        g1.setClip(117, 182, 7, 5);
                        g1.drawImage(arrowImages[2], 103, 182, 20);
                    }
                }
                // Help pages 5 to 11 each show one 18x22 cell of spriteImages[42], picked by x
                // offset. The vertical offset alternates between two rows every frame. Page 8
                // steps by 36 rather than 18, and page 11 uses a different spot on the sheet.
                if (pageIndex == 5) {
                    g1.setClip(64, 115, 18, 22);
                    g1.drawImage(spriteImages[42], 64, 115 - (frameCounter % 2) * 22, 20);
                } else if (pageIndex == 6) {
                    g1.setClip(64, 115, 18, 22);
                    g1.drawImage(spriteImages[42], 46, 115 - (frameCounter % 2) * 22, 20);
                } else if (pageIndex == 7) {
                    g1.setClip(64, 115, 18, 22);
                    g1.drawImage(spriteImages[42], 28, 115 - (frameCounter % 2) * 22, 20);
                } else if (pageIndex == 8) {
                    g1.setClip(64, 115, 18, 22);
                    g1.drawImage(spriteImages[42], 10, 115 - (frameCounter % 2) * 22, 20);
                } else if (pageIndex == 9) {
                    g1.setClip(64, 115, 18, 22);
                    g1.drawImage(spriteImages[42], -26, 115 - (frameCounter % 2) * 22, 20);
                } else if (pageIndex == 10) {
                    g1.setClip(64, 115, 18, 22);
                    g1.drawImage(spriteImages[42], -44, 115 - (frameCounter % 2) * 22, 20);
                } else if (pageIndex == 11) {
                    g1.setClip(64, 83, 18, 22);
                    g1.drawImage(spriteImages[42], -8, 83 - (frameCounter % 2) * 22, 20);
                }
            } else if (screen == 11) {
                // The paint code forces menuOffset to 4 every time this screen is drawn.
                menuOffset = 4;
                drawBackground(g1);
                paintMenu(g1, 5);
                if (itemId == 6) {
                    g1.drawImage(buttonImages[9], (canvasW - 38) / 2, 173, 20);
                    if (pageIndex > 0 && frameCounter % 2 == 0) {
                        g1.setClip(117, 175, 7, 5);
                        g1.drawImage(arrowImages[2], 110, 175, 20);
                    }
                    // Each record takes 4 bytes in recordData. A non-zero first byte of the next
                    // record means there is another page. The page cap of 24 keeps (pageIndex + 1)
                    // * 4 within the 99-byte array.
                    if (pageIndex < 24 && recordData[(pageIndex + 1) * 4] != 0 && frameCounter % 2 == 0) {
                        g1.setClip(117, 182, 7, 5);
                        g1.drawImage(arrowImages[2], 103, 182, 20);
                    }
                }
            } else if (screen == 10 || screen == 20 || screen == 21) {
                drawBackground(g1);
                paintMenu(g1, 4);
            } else if (screen == 1) {
                if (gamePhase == 2) {
                    drawBackground(g1);
                    paintSubGame(g1, subGameId);
                } else if (gamePhase == 1) {
                    drawBackground(g1);
                    paintSubGame(g1, subGameId);
                } else if (gamePhase == 0) {
                    // unlockedModes is a 2-bit set: 1 means stage, 2 means casual, and 3 means
                    // both. Only one mode can be unlocked per frame, and stage is checked first.
                    // The result is saved at once and the notice is queued.
                    if (unlockedModes != 3) {
                        // Cards 30 to 33 unlock the stage mode, cards 34 to 36 the casual mode.
                        if (unlockedModes != 1 && players[playerIndex].cards[30] > 0 && players[playerIndex].cards[31] > 0
                                && players[playerIndex].cards[32] > 0 && players[playerIndex].cards[33] > 0) {
                            if (unlockedModes == 0) {
                                unlockedModes = 1;
                            } else if (unlockedModes == 2) {
                                unlockedModes = 3;
                            }
                            saveMode();
                            modeNotice = 1;
                        } else if (unlockedModes != 2 && players[playerIndex].cards[34] > 0
                                && players[playerIndex].cards[35] > 0 && players[playerIndex].cards[36] > 0) {
                            if (unlockedModes == 0) {
                                unlockedModes = 2;
                            } else if (unlockedModes == 1) {
                                unlockedModes = 3;
                            }
                            saveMode();
                            modeNotice = 2;
                        }
                    }

                    // The camera follows the player only while a move is in progress. moveStep
                    // values of 4 or less pin the vertical scroll to the top.
                    if (moveStep > 1) {
                        if (moveStep <= 4) {
                            cameraY = 0;
                        } else {
                            cameraY = computeCameraY(playerIndex, 0);
                        }
                        cameraX = computeCameraX(playerIndex, 0);
                    }
                    if (!coinGame && !fishGame && !memoryGame && !matchGame) {
                        // A save request leaves the board from inside paint. It switches to screen
                        // 6 through the overlay, frees the lists, and returns early, so nothing
                        // else is drawn in this frame.
                        if (savePrompt == 1) {
                            music.play(2);
                            menuIndex = 0;
                            overlayState = 3;
                            nextScreen = 6;
                            inGame = false;
                            releaseLists();
                            drawBackground(g1);
                            return;
                        }
                        renderFrame(g1);
                    } else if (memoryGame || matchGame) {
                        drawBackground(g1);
                    }
                    // While a move is in progress, the piece is drawn here rather than by
                    // drawItemGain's branch.
                    if (busy && moveStep <= 1) {
                        drawPiece(g1);
                    }
                    drawHud(g1);
                    if (moveStep > 1) {
                        drawItemGain(g1);
                    } else if (moveStep <= 1) {
                        if (!paused) {
                            if (effectType == 1) {
                                drawPlayerEffect(g1, gainEffect);
                            } else if (effectType == 2) {
                                drawLossEffect(g1, lossEffect);
                            }
                            // Only one status message shows at a time. Effect results take
                            // priority over the skip-turns count.
                            if (effectIndex == 1) {
                                drawMessage(g1, "魔镜反射");
                            } else if (effectIndex == 2) {
                                drawMessage(g1, "堡垒抵抗");
                            } else if (effectIndex == 3) {
                                drawMessage(g1, "使用成功");
                            } else if (players[playerIndex].stopTurns > 0) {
                                drawMessage(g1, "停" + (players[playerIndex].stopTurns) + "回合");
                            }
                            if (resultCode != 0) {
                                drawArchiveResult(g1);
                            }
                        }
                        if (choice == 1) {
                            drawChoiceMenu(g1);
                        } else if (choice == 2) {
                            drawChoiceDialog(g1);
                        } else if (choice == 3) {
                            drawChoiceList(g1);
                        } else if (!memoryGame && !matchGame) {
                            if (coinGame) {
                                g1.setClip(0, 0, canvasW, canvasH);
                                g1.setColor(15838372);
                                g1.fillRect(0, 0, canvasW, 11);
                                g1.setColor(15774380);
                                g1.fillRect(0, 11, canvasW, 9);
                                g1.setColor(15907508);
                                g1.fillRect(0, 20, canvasW, 10);
                                g1.setColor(15778491);
                                g1.fillRect(0, 30, canvasW, 17);
                                g1.setColor(15649219);
                                g1.fillRect(0, 47, canvasW, canvasH);
                                g1.drawImage(bandImages[1], 0, 115, 20);
                                g1.drawImage(bandImages[0], 88, 115, 20);
                                g1.drawImage(bandImages[1], 176, 115, 20);
                                drawSignboard(g1, canvasW / 2 - 75, 5);
                                g1.drawImage(tileImages[35], -14, 162, 20);
                                g1.drawImage(tileImages[33], 0, 130, 20);
                                g1.drawImage(tileImages[32], 0, 98, 20);
                                g1.drawImage(tileImages[33], 0, 66, 20);
                                g1.drawImage(tileImages[31], 0, 2, 20);
                                // This loop covers x from 23 to 183 in 32-pixel steps, and a
                                // single end piece is placed at 215.
                                for (int sy = 0; sy < 6; sy++) {
                                    g1.drawImage(tileImages[28], sy * 32 + 23, 106, 20);
                                }
                                g1.drawImage(tileImages[30], 215, 106, 20);
                                for (int sy = 0; sy < 8; sy++) {
                                    g1.drawImage(tileImages[15], sy * 32, 224, 20);
                                    g1.drawImage(tileImages[16], sy * 32, 256, 20);
                                    g1.drawImage(tileImages[16], sy * 32, 288, 20);
                                }
                                g1.drawImage(buttonImages[1], 0, canvasH - 22, 20);
                                g1.drawImage(buttonImages[5], canvasW - 42, canvasH - 22, 20);
                                drawOutlinedText(g1, "接金币", 999, 14, 16448209, 6629904);
                                drawOutlinedText(g1, "放弃", 5, canvasH - 20, 16448209, 6629904);
                                drawOutlinedText(g1, "卡片", canvasW - 35, canvasH - 20, 16448209, 6629904);
                                if (resultState == 0) {
                                    drawTwoDigits(g1, 106, 142);
                                }
                                drawMoneyCounter(g1, coinsCaught, 135, 15);
                                drawSprite(g1, playerIndex);
                                if (!itemPanelOpen && !suspended && overlayState == 0) {
                                    bounce(catcher);
                                    animatePiece(catcher);
                                }
                                if (resultState == 0) {
                                    drawFallingItems(g1);
                                }
                                drawCatcher(g1, catcher);

                                if (resultState == 2) {
                                    drawPanel(g1, 72, 138, 100, 35, 16485126, 16777215, 8540161);
                                    if (frameCounter % 2 == 0) {
                                        drawOutlinedText(g1, "获得" + coinsCaught + "金币", 999, 146, 0, 16711680);
                                    } else {
                                        drawOutlinedText(g1, "获得" + coinsCaught + "金币", 999, 146, 16448209, 6629904);
                                    }
                                }
                            } else if (fishGame) {
                                g1.setClip(0, 0, canvasW, canvasH);
                                g1.setColor(15126220);
                                g1.fillRect(0, 0, canvasW, canvasH);
                                g1.drawImage(bandImages[1], 0, 68, 20);
                                g1.drawImage(bandImages[0], 88, 68, 20);
                                g1.drawImage(bandImages[1], 176, 68, 20);
                                g1.drawImage(tileImages[19], 0, 59, 20);
                                g1.drawImage(tileImages[18], 32, 59, 20);
                                // Animated water strip, three frames per tile.
                                for (int sy = 0; sy < 8; sy++) {
                                    g1.setClip(sy * 32, 128, 32, 96);
                                    // Each water tile picks one of three 32-pixel frames. Adding
                                    // sy offsets the phase, so neighbouring tiles do not animate
                                    // in step.
                                    g1.drawImage(tileImages[42], sy * 32 - 32 * ((frameCounter + sy) % 3), 128, 20);
                                    g1.drawImage(tileImages[43], sy * 32, 160, 20);
                                    g1.drawImage(tileImages[44], sy * 32, 192, 20);
                                }
                                g1.setClip(0, 0, canvasW, canvasH);
                                g1.drawImage(effectFrames[6], 13, 212, 20);
                                g1.drawImage(effectFrames[6], 176, 212, 20);
                                g1.drawImage(effectFrames[4], 88, 206, 20);
                                g1.drawImage(effectFrames[14], 120, 200, 20);
                                g1.drawImage(effectFrames[12], 100, 175, 20);
                                g1.drawImage(effectFrames[12], 180, 175, 20);
                                g1.drawImage(effectFrames[11], 20, 175, 20);
                                g1.drawImage(effectFrames[14], 30, 200, 20);
                                g1.setClip(5, 159, 27, 77);
                                // This is a three-frame animation, 27 pixels per frame, clipped to
                                // a 27x77 window.
                                g1.drawImage(effectFrames[7], 15 - 27 * (frameCounter % 3), 159, 20);
                                g1.setClip(149, 159, 27, 77);
                                g1.drawImage(effectFrames[7], 149 - 27 * (frameCounter % 3), 159, 20);
                                g1.setClip(0, 0, canvasW, canvasH);
                                for (int sy = 0; sy < 8; sy++) {
                                    g1.drawImage(tileImages[9], sy * 32, canvasH - 96, 20);
                                    g1.drawImage(tileImages[16], sy * 32, canvasH - 64, 20);
                                    g1.drawImage(tileImages[16], sy * 32, canvasH - 32, 20);
                                }
                                g1.drawImage(buttonImages[2], canvasW / 2 - 75, 288, 20);
                                g1.drawImage(buttonImages[2], canvasW / 2 + 45, 288, 20);
                                g1.drawImage(buttonImages[0], canvasW / 2 - 60, 288, 20);
                                g1.drawImage(buttonImages[0], canvasW / 2, 288, 20);
                                drawOutlinedText(g1, "叉娃娃鱼", 999, 296, 16448209, 6629904);
                                g1.drawImage(buttonImages[1], 0, canvasH - 22, 20);
                                g1.drawImage(buttonImages[5], canvasW - 42, canvasH - 22, 20);
                                drawOutlinedText(g1, "放弃", 5, canvasH - 20, 16448209, 6629904);
                                drawOutlinedText(g1, "卡片", canvasW - 35, canvasH - 20, 16448209, 6629904);
                                g1.drawImage(effectFrames[3], 5, 211, 20);
                                g1.drawImage(effectFrames[0], 150, 213, 20);
                                if (resultState == 0) {
                                    drawTwoDigits(g1, 106, 70);
                                }
                                drawSmallNumber(g1, fishCaught, 178, 22);
                                g1.setClip(159, 21, 20, 20);
                                g1.drawImage(iconImages[7], 159, 21, 20);
                                g1.setClip(0, 0, canvasW, canvasH);
                                drawOutlinedText(g1, ":", 182, 23, 0, 16777215);
                                updateFish();
                                g1.drawImage(forkImage, hero.posX, hero.posY, 20);
                                drawFish(g1);

                                if (popupScore != 0) {
                                    drawScorePopup(g1, popupX, popupScore, popupY);
                                    if (resultState == 0) {
                                        animateScore();
                                    }
                                }
                                // The alert graphic depends on the hero's y position: 105 shows
                                // the first 42-pixel half and 110 shows the second. Any other y
                                // position shows nothing.
                                if (hero.state == 1) {
                                    g1.setClip(hero.posX - 13, 112, 42, 19);
                                    if (hero.posY == 105) {
                                        g1.drawImage(alertImage, hero.posX - 13, 112, 20);
                                    } else if (hero.posY == 110) {
                                        g1.drawImage(alertImage, hero.posX - 55, 112, 20);
                                    }
                                }
                                g1.setClip(36, 38, 24, 24);
                                int offset = 0;
                                // walkFrame is wrapped to 0 to 3 and written back. Frame 3 reuses
                                // frame 1, so the cycle runs 0, 1, 2, 1.
                                players[playerIndex].walkFrame = players[playerIndex].walkFrame % 4;
                                int frameIndex = players[playerIndex].walkFrame;
                                if (frameIndex == 3) {
                                    frameIndex = 1;
                                }
                                g1.drawImage(iconImages[11 + cardIds[playerIndex]], 36 - frameIndex * 24, 14, 20);
                                if (resultState == 2) {
                                    int reward = 0;
                                    // The fish reward comes in tiers. 20 or more pays 100, 15 or
                                    // more pays 50, 10 or more pays 30, 1 or more pays 10, and 0
                                    // pays 0.
                                    if (fishCaught >= 20) {
                                        reward = 100;
                                    } else if (fishCaught >= 15) {
                                        reward = 50;
                                    } else if (fishCaught >= 10) {
                                        reward = 30;
                                    } else if (fishCaught >= 1) {
                                        reward = 10;
                                    }
                                    drawPanel(g1, 72, 90, 100, 35, 16485126, 16777215, 8540161);
                                    if (frameCounter % 2 == 0) {
                                        drawOutlinedText(g1, "获得" + (reward) + " 金币", 999, 98, 0, 16711680);
                                    } else {
                                        drawOutlinedText(g1, "获得" + (reward) + " 金币", 999, 98, 16448209, 6629904);
                                    }
                                }
                            } else if (arrowGame) {
                                drawArrows(g1);
                            }
                        } else {
                            // Board of the card memory and the link-up games.
                            for (int i = 0; i < 5; i++) {
                                if (i == 0) {
                                    g1.drawImage(buttonImages[2], (canvasW - 150) / 2, 17, 20);
                                    g1.drawImage(buttonImages[2], canvasW / 2 + 45, 17, 20);
                                } else {
                                    g1.drawImage(buttonImages[3], (canvasW - 150) / 2, 17 + i * 32, 20);
                                    g1.drawImage(buttonImages[3], canvasW / 2 + 45, 17 + i * 32, 20);
                                }
                                g1.drawImage(buttonImages[0], canvasW / 2 - 60, 17 + i * 32, 20);
                                g1.drawImage(buttonImages[0], canvasW / 2, 17 + i * 32, 20);
                            }
                            g1.drawImage(buttonImages[4], canvasW / 2 - 68, -35, 20);
                            g1.drawImage(buttonImages[4], canvasW / 2 + 58, -35, 20);
                            g1.drawImage(buttonImages[1], 0, canvasH - 22, 20);
                            g1.drawImage(buttonImages[5], canvasW - 42, canvasH - 22, 20);
                            if (memoryGame) {
                                drawOutlinedText(g1, "卡片记忆", 999, 27, 16448209, 6629904);
                            } else if (matchGame) {
                                drawOutlinedText(g1, "连连看", 999, 27, 16448209, 6629904);
                            }
                            drawOutlinedText(g1, "放弃", 5, canvasH - 20, 16448209, 6629904);
                            drawOutlinedText(g1, "卡片", canvasW - 32, canvasH - 20, 16448209, 6629904);
                            int boardTop = 52;
                            int boardLeft = 64;
                            for (int row = 0; row < boardRows; row++) {
                                for (int col = 0; col < boardCols; col++) {
                                    g1.setClip(boardLeft + col * cardWidth, row * cardHeight + boardTop, 20, 26);
                                    if (memoryGame) {
                                        // 99 marks a card that is still face down.
                                        if (cardStates[row * boardCols + col] == 99) {
                                            if (col == cursorCol && row == cursorRow) {
                                                // The face-down card back comes from cell -100 /
                                                // -156 when the cursor is on it, and from -80 / -156
                                                // when it is not.
                                                g1.drawImage(cardImage, boardLeft - 100 + col * cardWidth, row * cardHeight + boardTop - 156,
                                                        20);
                                            } else {
                                                g1.drawImage(cardImage, boardLeft - 80 + col * cardWidth, row * cardHeight + boardTop - 156, 20);
                                            }
                                        } else if (cardStates[row * boardCols + col] == cardFaces[row * boardCols + col]) {
                                            // Faces are numbered from 0 on a sheet 6 wide, with
                                            // cells of 20x26. Face 0 gives column 1 and row 1, and
                                            // face 5 gives column 6 and row 1. Face 6 gives column
                                            // 1 and row 2, because the row is bumped whenever the
                                            // remainder is non-zero.
                                            int faceCol = (cardFaces[row * boardCols + col] + 1) % 6;
                                            int faceRow = (cardFaces[row * boardCols + col] + 1) / 6;
                                            if (faceCol > 0) {
                                                faceRow++;
                                            }
                                            if (faceCol == 0) {
                                                faceCol = 6;
                                            }
                                            g1.drawImage(cardImage, boardLeft + col * cardWidth - (faceCol - 1) * 20,
                                                    row * cardHeight + boardTop - (faceRow - 1) * 26, 20);
                                        }
                                    } else if (matchGame) {
                                        int cell = getCell(col + 1, row + 1);
                                        // Values below tileBase*100 are folded back to a tile
                                        // index. Only indexes in 0 to tileTypes-1 are drawn, and
                                        // every other cell is left blank.
                                        if (cell < tileBase * 100) {
                                            cell = -cell % 100 + tileBase;
                                        }
                                        if (cell >= 0 && cell < tileTypes) {
                                            g1.drawImage(cardImage, boardLeft + col * cardWidth - cell % 6 * 20,
                                                    row * cardHeight + boardTop - cell / 6 * 26, 20);
                                        }
                                    }
                                }
                            }
                            if (frameCounter % 2 == 0 && resultState == 0) {
                                g1.setClip(boardLeft + cursorCol * cardWidth, cursorRow * cardHeight + boardTop, 20, 26);
                                g1.drawImage(cursorImage, boardLeft - 1 + cursorCol * cardWidth, cursorRow * cardHeight + boardTop - 1, 20);
                                // pickCol and pickRow are 1-based, matching getCell(col + 1, row +
                                // 1). A pickCol of -1 means no tile is held.
                                if (matchGame && pickCol != -1) {
                                    g1.setClip(boardLeft - 1 + (pickCol - 1) * cardWidth, (pickRow - 1) * cardHeight + boardTop - 1, 20, 26);
                                    g1.drawImage(cursorImage, boardLeft - 1 + (pickCol - 1) * cardWidth, (pickRow - 1) * cardHeight + boardTop - 1, 20);
                                }
                            }
                            if (resultState != 2) {
                                drawTwoDigits(g1, 106, 180);
                            }
                            if (resultState == 2) {
                                drawPanel(g1, 57, 90, 130, 35, 16485126, 16777215, 8540161);
                                if (frameCounter % 2 == 0) {
                                    drawOutlinedText(g1, "游戏失败", 999, 98, 0, 16711680);
                                } else {
                                    drawOutlinedText(g1, "游戏失败", 999, 98, 16448209, 6629904);
                                }
                            } else if (resultState == 1) {
                                drawPanel(g1, 57, 90, 130, 35, 16485126, 16777215, 8540161);
                                if (frameCounter % 2 == 0) {
                                    // Rewards 30 to 36 are mode cards and get the card suffix.
                                    if (rewardId >= 30 && rewardId <= 36) {
                                        drawOutlinedText(g1, "获得： " + rewardNames[rewardId] + " 卡", 999, 98, 0, 16711680);
                                    } else {
                                        drawOutlinedText(g1, "获得：" + rewardNames[rewardId], 999, 98, 0, 16711680);
                                    }
                                } else if (rewardId >= 30 && rewardId <= 36) {
                                    drawOutlinedText(g1, "获得： " + rewardNames[rewardId] + " 卡", 999, 98, 16448209, 6629904);
                                } else {
                                    drawOutlinedText(g1, "获得：" + rewardNames[rewardId], 999, 98, 16448209, 6629904);
                                }
                            } else if (resultState == 3) {
                                drawPanel(g1, 57, 90, 130, 35, 16485126, 16777215, 8540161);
                                if (frameCounter % 2 == 0) {
                                    drawOutlinedText(g1, "无解，游戏失败", 999, 98, 0,
                                            16711680);
                                } else {
                                    drawOutlinedText(g1, "无解，游戏失败", 999, 98, 16448209,
                                            6629904);
                                }
                            }
                        }
                    }
                    if (itemPanelOpen) {
                        drawTiledBackground(g1);
                        g1.drawImage(buttonImages[1], 0, canvasH - 22, 20);
                        drawOutlinedText(g1, "使用", 4, canvasH - 20, 16448209, 6629904);
                        g1.drawImage(buttonImages[5], canvasW - 42, canvasH - 22, 20);
                        drawOutlinedText(g1, "返回", canvasW - 35, canvasH - 20, 16448209, 6629904);
                        drawFourDigits(g1, 85, 9, players[playerIndex].gold);
                        drawCardPanel(g1, 0);
                    }
                    // Blinking notice after a mode has been unlocked.
                    if (modeNotice != 1 && modeNotice != 10) {
                        if (modeNotice == 2 || modeNotice == 11) {
                            if (frameCounter % 6 == 0) {
                                modeNotice = 11;
                            } else if (modeNotice == 11 && frameCounter % 6 == 5) {
                                modeNotice = 0;
                            }
                            if (modeNotice == 11 && frameCounter % 2 == 0) {
                                drawPanel(g1, 52, 55, 140, 35, 16485126, 16777215, 8540161);
                                drawOutlinedText(g1, "休闲模式已激活", 999, 66, 0, 16711680);
                            }
                        }
                    } else {
                        if (frameCounter % 6 == 0) {
                            modeNotice = 10;
                        } else if (modeNotice == 10 && frameCounter % 6 == 5) {
                            modeNotice = 0;
                        }
                        if (modeNotice == 10 && frameCounter % 2 == 0) {
                            drawPanel(g1, 52, 55, 140, 35, 16485126, 16777215, 8540161);
                            drawOutlinedText(g1, "闯关模式已激活", 999, 66, 0, 16711680);
                        }
                    }
                    if (failShown && animTick <= 15) {
                        g1.setClip((canvasW - 80) / 2, (canvasH - 72) / 2, 80, 72);
                        g1.drawImage(failImage, (canvasW - 80) / 2, (canvasH - 72) / 2, 20);
                    }
                    if (tipId != 0 && tipsEnabled == 1) {
                        // Tips 8, 9 and 22 are drawn only when no overlay is active. Tip 99 draws
                        // no panel, but the continue button still appears.
                        if (tipId == 8 || tipId == 9 || tipId == 22) {
                            if (overlayState == 0) {
                                drawPanel(g1, (canvasW - dialogWidth) / 2, (canvasH - dialogHeight) / 2 - 10, dialogWidth, dialogHeight, 10574130, 15652214, 8540161);
                                g1.setColor(7951399);
                                drawTextPage(g1, (canvasW - dialogWidth) / 2 + 10 - 3, (canvasH - dialogHeight) / 2, 2);
                            }
                        } else if (tipId != 99) {
                            drawPanel(g1, (canvasW - dialogWidth) / 2, (canvasH - dialogHeight) / 2 - 10, dialogWidth, dialogHeight, 10574130, 15652214, 8540161);
                            g1.setColor(7951399);
                            drawTextPage(g1, (canvasW - dialogWidth) / 2 + 10 - 3, (canvasH - dialogHeight) / 2, 2);
                        }

                        g1.drawImage(buttonImages[5], canvasW - 42, canvasH - 22, 20);
                        drawOutlinedText(g1, "继续", canvasW - 35, canvasH - 20, 16448209, 6629904);
                    } else if (tipsEnabled == 0 && tipId != 3) {
                        tipId = 0;
                    }
                }
            } else if (screen == 12 || screen == 13) {
                drawBackground(g1);
                paintMenu(g1, 5);
                if (itemId == 6) {
                    g1.drawImage(buttonImages[9], (canvasW - 38) / 2, 173, 20);
                    if (menuIndex > 0 && frameCounter % 2 == 0) {
                        g1.setClip(117, 175, 7, 5);
                        g1.drawImage(arrowImages[2], 110, 175, 20);
                    }
                    if (menuIndex < 3 && frameCounter % 2 == 0) {
                        g1.setClip(117, 182, 7, 5);
                        g1.drawImage(arrowImages[2], 103, 182, 20);
                    }
                }
            }
        }
        if (overlayState != 0) {
            drawLoading(g1);
        }
        if (suspended) {
            g1.setClip(0, 0, canvasW, canvasH);
            // This tiles an 8x10 grid of 32-pixel tiles, 256x320, so it covers the 240x320 screen.
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 10; j++) {
                    g1.drawImage(pauseTile, i * 32, j * 32, 20);
                }
            }
            g1.drawImage(pauseImage, canvasW / 2 - pauseImage.getWidth() / 2, canvasH / 2 - pauseImage.getHeight() / 2, 20);
        }
    }

}
