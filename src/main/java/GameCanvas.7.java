import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {

    // Players
    GameState[] players = new GameState[4];

    //=== Screen ================

    int w = 240;
    int h = 320;
    // Bitmap map
    short[][] bitmap;
    int bitmapW;
    int bitmapH;

    int iCamDiffX;
    int iCamDiffY;

    byte playerId;
    byte playerCount;

    // Cursor
    byte iCorner;
    byte iCornerTemp = 0;
    byte[] iBonusCounter = new byte[4];
    // Images
    Image mapImage;

    Image[] bgImages;
    Image[] otherImages;
    Image[] altTileImages;
    Image[] arrowImages;
    Image kartImage;
    Image flashImage;
    Image kartImage2;
    Image dropImage;
    Image iRcTextFlash;

    int nMatchstate = 0;
    int iMapState = 0;
    // Counter (frame #)
    int frameP = 0;
    int mapLoaded = 0;
    short type_w = 0;
    byte animCounter = 0;
    // Bitmap state
    boolean nHurtAns = false;
    boolean nHurtFlag = false;
    boolean nStunFlag = false;
    boolean nTurnFlag = false;
    byte nNumBonus = 0;
    short noblock = 0;
    short nRowIndex = 0;
    byte iSelection = 0;
    int timeLimit = 0;
    byte nMatchResult = -1;
    boolean nTurnAns = false;
    boolean nBoostAns = false;
    // Animations
    byte iDropState = 0;
    byte nActionState = 0;
    boolean isTurned;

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

    public void paintMap(Graphics g) {

        g.setClip(0, 0, w, h);
        rows:
        for (int i = iCamDiffY / 32; i <= (iCamDiffY + h) / 32; i++) {
            for (int j = iCamDiffX / 32; j <= (iCamDiffX + w) / 32; j++) {

                // A map still being loaded draws nothing; the loader thread resets its own flag
                // when the pack is read, so this check runs per cell rather than once.
                if (mapLoaded == 0) {
                    break rows;
                }
                // rows below the map repeat a fixed row of the bitmap
                if (i >= bitmapH / 32) {
                    if (iMapState == 2) {
                        type_w = bitmap[7][j];
                    } else if (iMapState == 3) {
                        type_w = bitmap[8][j];
                    } else if (iMapState == 4) {
                        type_w = bitmap[7][j];
                    } else {
                        break rows;
                    }
                    // Some values from the repeated row are swapped for others (116 to 117, 115 to
                    // 107, 118 to 108), so the fill never shows those exact values.
                    if (type_w == 116) {
                        type_w = 117;
                    } else if (type_w == 115) {
                        type_w = 107;
                    } else if (type_w == 118) {
                        type_w = 108;
                    }
                } else if (i < 0) {
                    continue;
                } else if (j > bitmapW / 32) {
                    break;
                } else {
                    type_w = bitmap[i][j];
                }
                if (iMapState <= 1) {
                    // values from 15000 up carry a marker on top of the tile value
                    if (type_w >= 15000) {
                        type_w -= 15000;
                        if (nBoostAns) {
                            if (animCounter >= 6) {
                                if (type_w > 2000) {
                                    type_w -= 2000;
                                } else if (type_w > 1000) {
                                    type_w -= 1000;
                                }
                                // This writes into the shared bitmap, so paintBonus and
                                // paintPlayerMarker stop seeing a value over 15000 for this cell.
                                bitmap[i][j] = type_w;
                            } else if (type_w > 1000) {
                                nTurnFlag = true;
                            }
                        } else if (!nTurnAns) {
                            bitmap[i][j] = type_w;
                        } else if (type_w != 0) {
                            nHurtAns = true;
                        }
                    }

                    // Offsets over 2000 mark a stun and over 1000 a hurt. The flags stay set only
                    // until the overlay for this cell is drawn, so they never carry over to the
                    // next cell.
                    if (type_w > 2000) {
                        type_w -= 2000;
                        nStunFlag = true;
                    } else if (type_w > 1000) {
                        type_w -= 1000;
                        nHurtFlag = true;
                    }
                    if (type_w == 0) {
                        continue;

                    }
                    // Values of 60 and up use value/60 to pick the base tile; for example 125
                    // gives 125/60 = 2, drawn as bgImages[1]. The remainder, value%60, picks the
                    // overlay below.
                    if (type_w == 1 || type_w / 60 == 1) {

                        g.drawImage(bgImages[0], j * 32 - iCamDiffX, i * 32 - iCamDiffY, 0x14);

                    } else if (type_w == 2 || type_w / 60 == 2) {

                        g.drawImage(bgImages[1], j * 32 - iCamDiffX, i * 32 - iCamDiffY, 0x14);

                    } else if (type_w == 3 || type_w / 60 == 3) {

                        drawDirectImage(g, bgImages[1], j * 32 - iCamDiffX, i * 32 - iCamDiffY, 180);

                    } else if (type_w == 4 || type_w / 60 == 4) {

                        drawDirectImage(g, bgImages[1], j * 32 - iCamDiffX, i * 32 - iCamDiffY, 270);

                    } else if (type_w == 5 || type_w / 60 == 5) {

                        drawDirectImage(g, bgImages[1], j * 32 - iCamDiffX, i * 32 - iCamDiffY, 90);

                    } else if (type_w == 6 || type_w / 60 == 6) {

                        drawDirectImage(g, bgImages[0], j * 32 - iCamDiffX, i * 32 - iCamDiffY, 270);

                    } else if (type_w == 7 || type_w / 60 == 7) {

                        g.drawImage(bgImages[2], j * 32 - iCamDiffX, i * 32 - iCamDiffY, 0x14);

                    } else if (type_w == 8 || type_w / 60 == 8) {

                        // This rotation argument is not in degrees like the others; it is passed
                        // through to drawDirectImage as given.
                        drawDirectImage(g, bgImages[2], j * 32 - iCamDiffX, i * 32 - iCamDiffY, 8192);

                    } else if (type_w == 9 || type_w / 60 == 9) {

                        drawDirectImage(g, bgImages[2], j * 32 - iCamDiffX, i * 32 - iCamDiffY, 270);

                    } else if (type_w == 10 || type_w / 60 == 10) {

                        drawDirectImage(g, bgImages[2], j * 32 - iCamDiffX, i * 32 - iCamDiffY, 90);

                    } else if (type_w == 11 || type_w / 60 == 11) {

                        g.drawImage(bgImages[3], j * 32 - iCamDiffX, i * 32 - iCamDiffY - 2, 0x14);

                    } else if (type_w == 12) {

                        g.drawImage(bgImages[4], j * 32 - iCamDiffX, i * 32 - iCamDiffY, 0x14);

                    } else if (type_w == 13) {

                        drawDirectImage(g, bgImages[4], j * 32 - iCamDiffX, i * 32 - iCamDiffY, 8192);

                    } else if (type_w == 14) {

                        g.setColor(0xB83F9);

                        g.fillRect(j * 32 - iCamDiffX, i * 32 - iCamDiffY, 32, 32);

                    } else if (type_w == 15) {

                        g.drawImage(bgImages[5], j * 32 - iCamDiffX, i * 32 - iCamDiffY, 0x14);

                    } else if (type_w == 16) {

                        drawDirectImage(g, bgImages[5], j * 32 - iCamDiffX, i * 32 - iCamDiffY, 8192);

                    } else if (type_w == 17) {

                    } else if (type_w == 18 || type_w == 19) {

                        g.drawImage(bgImages[7], j * 32 - iCamDiffX, i * 32 - iCamDiffY, 0x14);

                    } else if (type_w == 50 || type_w / 60 == 50) {

                        drawDirectImage(g, bgImages[3], j * 32 - iCamDiffX, i * 32 - iCamDiffY - 2, 8192);

                    }

                    // The overlay is cut from a sheet in bgImages[42]: frames 18 by 22 pixels,
                    // with the row chosen by frameP%2. Remainders 50 to 53 have no overlay.
                    // Example: remainder 45 selects column (45-43)*18 = 36 pixels in.
                    if (type_w >= 60 && (type_w % 60 <= 49 || type_w % 60 >= 54)) {

                        g.setClip(j * 32 - iCamDiffX + 7, i * 32 - iCamDiffY + 5, 18, 22);

                        if (type_w % 60 >= 54) {

                            g.drawImage(bgImages[42], j * 32 - iCamDiffX + 7 - 72, i * 32 - iCamDiffY + 5 - (frameP % 2) * 22, 0x14);

                        } else {

                            g.drawImage(bgImages[42], j * 32 - iCamDiffX + 7 - ((type_w % 60) - 43) * 18, i * 32 - iCamDiffY + 5 - (frameP % 2) * 22, 0x14);

                        }
                        // Each clipped draw resets the clip to the full screen, because later
                        // tiles are drawn unclipped.
                        g.setClip(0, 0, w, h);

                    }

                    if (nHurtFlag) {

                        g.setClip(j * 32 - iCamDiffX + 6, i * 32 - iCamDiffY + 3, 20, 26);

                        g.drawImage(kartImage, j * 32 - iCamDiffX + 6 - 40, i * 32 - iCamDiffY + 3 - 104, 0x14);

                        nHurtFlag = false;

                        g.setClip(0, 0, w, h);

                    } else if (nStunFlag) {

                        g.setClip(j * 32 - iCamDiffX + 6, i * 32 - iCamDiffY + 3, 20, 26);

                        g.drawImage(kartImage, j * 32 - iCamDiffX + 6 - 100, i * 32 - iCamDiffY + 3 - 104, 0x14);

                        nStunFlag = false;

                        g.setClip(0, 0, w, h);

                    }

                    if (nTurnFlag) {

                        // animCounter runs from 0 to 6 during a boost; the values 0 to 5 give
                        // three clip windows, 21, 8 and 21 pixels wide, that show parts of
                        // kartImage2. At 6, animCounter/2 is 3, no clip is set, and the full image
                        // is drawn.
                        if (animCounter / 2 == 0) {
                            g.setClip(j * 32 - iCamDiffX - 9, i
                                    * 32
                                    - iCamDiffY, 0x15, 0x1B);
                        } else if (animCounter / 2 == 1) {
                            g.setClip(j
                                    * 32
                                    - iCamDiffX - 9 + 21, i * 32
                                    - iCamDiffY, 8, 0x1B);
                        } else if (animCounter / 2 == 2) {
                            g.setClip(j
                                    * 32
                                    - iCamDiffX - 9 + 29, i * 32
                                    - iCamDiffY, 0x15, 0x1B);
                        }

                        g.drawImage(kartImage2, j * 32 - iCamDiffX - 9, i * 32 - iCamDiffY, 0x14);

                        nTurnFlag = false;

                        g.setClip(0, 0, w, h);

                    }

                    if (nHurtAns) {

                        g.setClip(j * 32 - iCamDiffX, i * 32 - iCamDiffY, 32, 32);

                        g.drawImage(flashImage, j * 32 - iCamDiffX, i * 32 - iCamDiffY, 0x14);
                        drawDirectImage(g, flashImage, j * 32 - iCamDiffX, i * 32 - iCamDiffY + 16, 16384);

                        g.setClip(0, 0, w, h);

                        nHurtAns = false;

                    }

                } else {
                    if (type_w == 0) {
                        continue;
                    } else if (type_w == 128) {
                        g.drawImage(otherImages[27], j * 32 - iCamDiffX - 4, i * 32 - iCamDiffY, 0x14);
                    } else if (type_w == 176) {
                        // Tall pieces are drawn from the cell below and reach one row up. Only the
                        // one at the top edge, where the cell above is off-screen, draws it, so
                        // the piece is not drawn twice.
                        if (i * 32 - iCamDiffY <= 0) {
                            g.drawImage(otherImages[31], j * 32 - iCamDiffX, (i - 1) * 32 - iCamDiffY, 0x14);
                        }
                    } else if (type_w == 136) {
                        g.drawImage(otherImages[35], j * 32 - iCamDiffX - 15, i * 32 - iCamDiffY, 0x14);
                    } else if (type_w == 175) {
                        if (i * 32 - iCamDiffY <= 0) {
                            g.drawImage(otherImages[35], j * 32 - iCamDiffX - 15, (i - 1) * 32 - iCamDiffY, 0x14);
                        }
                    } else if (type_w >= 101 && type_w <= 141) {
                        g.drawImage(otherImages[type_w - 101], j * 32 - iCamDiffX, i * 32 - iCamDiffY, 0x14);
                    } else if (type_w >= 170 && type_w <= 174) {
                        g.drawImage(otherImages[29], j * 32 - iCamDiffX, i * 32 - iCamDiffY, 0x14);
                        if (type_w == 174) {
                            g.drawImage(otherImages[35], j * 32 - iCamDiffX - 15, i * 32 - iCamDiffY, 0x14);
                        } else {
                            g.drawImage(otherImages[type_w - 170 + 31], j * 32 - iCamDiffX, i * 32 - iCamDiffY, 0x14);
                        }
                    } else if (type_w == 48) {

                        // Wide piece drawn one column left, and only when that column is
                        // off-screen, so it is not drawn twice.
                        if (j * 32 - iCamDiffX <= 0) {
                            g.drawImage(altTileImages[30], (j - 1) * 32 - iCamDiffX, i * 32 - iCamDiffY, 0x14);
                        }
                    } else if (type_w >= 201 && type_w <= 231) {
                        g.drawImage(altTileImages[type_w - 201], j * 32 - iCamDiffX, i * 32 - iCamDiffY, 0x14);
                    } else if (type_w == 555) {
                        g.drawImage(otherImages[25], j * 32 - iCamDiffX, i * 32 - iCamDiffY, 0x14);

                    }
                }

            }
        }
        // Fixed flashing text spot for map states 0 and 1, shown only when the camera is near
        // those tile coordinates. The clip set here is left in place for the drop and bonus
        // drawing below.
        if (iMapState == 0) {
            if (iCamDiffY / 32 >= 21 && iCamDiffX / 32 <= 3) {
                g.setClip(32 * 0 + iCamDiffX * (-1) + 12, 32 * 31 + iCamDiffY * (-1), 75, 25);
                g.drawImage(iRcTextFlash, iCamDiffX * (-1) + 12, 32 * 31 + iCamDiffY * (-1) - (frameP % 2) * 25, 0x14);
            }
        } else if (iMapState == 1) {
            if (iCamDiffY / 32 >= 9 && (iCamDiffX + w) / 32 <= 17 && (iCamDiffX + w) / 32 >= 14) {
                g.setClip(32 * 14 + iCamDiffX * (-1) + 12, 32 * 19 + iCamDiffY * (-1), 75, 25);
                g.drawImage(iRcTextFlash, iCamDiffX * (-1) + 12 + 32 * 14, 32 * 19 + iCamDiffY * (-1) - (frameP % 2) * 25, 0x14);
            }
        }
        // The boost animation ends after animCounter reaches 6; only then does the turn pass on.
        // animCounter is shared with the drop animation, so the two must not run at the same time.
        if (nBoostAns) {
            if (animCounter >= 6) {
                nBoostAns = false;
                animCounter = 0;
                nextTurn();
            } else {
                animCounter += 1;
            }
        }
        // The drop slides 8 pixels per frame for 9 frames. It then sets nNumBonus to 2 for drop
        // state 3 and to 1 otherwise; state 3 leaves iDropState at -1, which stops it from running
        // again.
        if (iDropState > 0) {
            if (animCounter > 8) {
                if (iDropState == 3) {
                    nNumBonus = 2;
                    iDropState = -1;
                } else {
                    nNumBonus = 1;
                    iDropState = 0;
                }
                animCounter = 0;
            } else {
                if (frameP % 2 == 0) {
                    g.setClip((nRowIndex - 1) * 32 - iCamDiffX + animCounter * 8 - 4, noblock * 32 - iCamDiffY, 17 * 2, 23);
                } else {
                    g.setClip((nRowIndex - 1) * 32 - iCamDiffX + animCounter * 8 - 4, noblock * 32 - iCamDiffY, 19 * 2, 23);
                }
                g.drawImage(dropImage, (nRowIndex - 1) * 32 - iCamDiffX + animCounter * 8 - frameP % 2 * 34 - 4, noblock * 32 - iCamDiffY, 0x14);
                animCounter += 1;
            }
        }
        // noblock is the row and nRowIndex the column of the bonus cell.
        if ((iMapState <= 1) && !nBoostAns) {
            paintBonus(g, noblock, nRowIndex);
        }

    }

    /**
     * Flips the current player's level by tile type: 2 and 3 map l to 3-l, 4 maps l to 1-l, 5 maps
     * l to 5-l, and anything else adds 2 modulo 4. Types 60 and up are first reduced to type/60.
     */
    public void rotatePlayer(int id) {

        if (id == 2 || id / 60 == 2) {
            players[playerId].level = 3 - players[playerId].level;
        } else if (id == 3 || id / 60 == 3) {
            players[playerId].level = 3 - players[playerId].level;
        } else if (id == 4 || id / 60 == 4) {

            players[playerId].level = 1 - players[playerId].level;

        } else if (id == 5 || id / 60 == 5) {

            players[playerId].level = 5 - players[playerId].level;

        } else {
            players[playerId].level = (players[playerId].level + 2) % 4;
        }
    }

    /**
     * When a later slot holds the same value as the selected one (-1 means none), that slot is
     * cleared to 0 and raised until it matches no other slot. Setting j to -1 restarts the scan
     * after each raise. Only the first clash is handled.
     */
    public void fixDuplicateSlot() {
        if (iSelection < playerCount - 1 && iBonusCounter[iSelection] != -1) {
            for (int i = iSelection + 1; i < playerCount; i++) {
                if (!(iBonusCounter[iSelection] != iBonusCounter[i])) {
                    iBonusCounter[i] = 0;
                    for (int j = 0; j < playerCount; j++) {
                        if (!(i == j || iBonusCounter[i] != iBonusCounter[j])) {
                            iBonusCounter[i] = (byte) (iBonusCounter[i] + 1);
                            j = -1;
                        }
                    }
                    return;
                }
            }

        }
    }

    /**
     * Returns 2 if the current player stands on tile (x, y), 1 if another player does, and 0 if no
     * one does. The first match in player order decides. The x position is shifted 4 pixels before
     * it is divided.
     */
    public byte playerStateAt(int type_x, int type_y) {

        for (byte i = 0; i < playerCount; i = (byte) (i + 1)) {

            if ((players[i].height / 32 == type_y) && ((players[i].gravity + 4) / 32 == type_x)) {

                if (i == playerId) {

                    return 2;

                } else {

                    return 1;

                }

            }

        }

        return 0;
    }

    /**
     * The second argument is the row and the third the column, whatever the names say. Flashes
     * every other pair of frames on a cell whose stored value is still over 15000.
     */
    public void paintBonus(Graphics graphics, int playerId2, int playerState2) {

        if (bitmap[playerId2][playerState2] > 15000) {

            if (frameP % 4 <= 1) {

                graphics.setClip(playerState2 * 32 - iCamDiffX, playerId2 * 32 - iCamDiffY, 32, 32);

                graphics.drawImage(flashImage, playerState2 * 32 - iCamDiffX - 32, playerId2 * 32 - iCamDiffY, 0x14);

                drawDirectImage(graphics, flashImage, playerState2 * 32 - iCamDiffX - 32, playerId2 * 32 - iCamDiffY + 16, 16384);
            }
        }

    }

    /**
     * The second argument is the row and the third the column. The arrow is offset and shifted
     * within the clip depending on which player, if any, stands on the cell.
     */
    public void paintPlayerMarker(Graphics graphics, int type_w, int playerId2) {

        if (bitmap[type_w][playerId2] > 15000) {

            if (playerStateAt(type_w, playerId2) == 1) {

                graphics.setClip(playerId2 * 32 + 9 - iCamDiffX, type_w * 32 - 16 - iCamDiffY + (frameP % 2) * 2, 9, 11);

                graphics.drawImage(arrowImages[1], playerId2 * 32 + 9 - iCamDiffX - 9, type_w * 32 - 16 - iCamDiffY + (frameP % 2) * 2, 0x14);

            } else if (playerStateAt(type_w, playerId2) == 2) {

                graphics.setClip(playerId2 * 32 + 9 - iCamDiffX, type_w * 32 - 16 - iCamDiffY + (frameP % 2) * 2, 9, 11);

                graphics.drawImage(arrowImages[1], playerId2 * 32 + 9 - iCamDiffX, type_w * 32 - 16 - iCamDiffY + (frameP % 2) * 2, 0x14);

            } else {

                graphics.setClip(playerId2 * 32 + 11 - iCamDiffX, type_w * 32 - iCamDiffY + (frameP % 2) * 2, 9, 11);

                graphics.drawImage(arrowImages[1], playerId2 * 32 + 11 - iCamDiffX - 9, type_w * 32 - iCamDiffY + (frameP % 2) * 2, 0x14);

            }

        } else if (playerStateAt(type_w, playerId2) >= 1) {

            graphics.setClip(playerId2 * 32 + 9 - iCamDiffX, type_w * 32 - 16 - iCamDiffY + (frameP % 2) * 2, 9, 11);

            graphics.drawImage(arrowImages[1], playerId2 * 32 + 9 - iCamDiffX, type_w * 32 - 16 - iCamDiffY + (frameP % 2) * 2, 0x14);

        } else {

            graphics.setClip(playerId2 * 32 + 11 - iCamDiffX, type_w * 32 - iCamDiffY + (frameP % 2) * 2, 9, 11);

            graphics.drawImage(arrowImages[1], playerId2 * 32 + 11 - iCamDiffX, type_w * 32 - iCamDiffY + (frameP % 2) * 2, 0x14);

        }

    }

    public void paintOverlay(Graphics g) {
        g.setClip(0, 0, this.w, this.h);

        // Render across screen bounds
        for (int i = this.iCamDiffY / 32; i <= (this.iCamDiffY + this.h) / 32; i++) {
            for (int j = this.iCamDiffX / 32; j <= (this.iCamDiffX + this.w) / 32; j++) {
                if (this.mapLoaded == 0) return;

                // Row 143 is drawn as 144 and 142 as a green fill (99) when the fill row is
                // repeated.
                if (i >= this.bitmapH / 32) {
                    if (this.iMapState == 2)
                        this.type_w = this.bitmap[7][j];
                    else if (this.iMapState == 3)
                        this.type_w = this.bitmap[8][j];
                    else if (this.iMapState == 4)
                        this.type_w = this.bitmap[7][j];
                    else
                        return;
                    if (this.type_w == 143) {
                        this.type_w = 144;
                    } else if (this.type_w == 142) {
                        this.type_w = 99;
                    }
                } else {
                    if (i < 0) continue;
                    // This uses < where paintMap uses >, so the last partial column is skipped
                    // here but read in paintMap.
                    if (j < this.bitmapW / 32) {
                        this.type_w = this.bitmap[i][j];
                    } else break;
                }
                if (this.type_w != 0) {
                    if (this.type_w >= 144 && this.type_w <= 147) {
                        g.drawImage(this.otherImages[this.type_w - 101], j * 32 - this.iCamDiffX, i * 32 - this.iCamDiffY, 0x14);
                        continue;
                    }
                    if (this.type_w == 142) {
                        // A three-frame strip of 64-pixel frames, chosen by frameP%3.
                        g.setClip(j * 32 - this.iCamDiffX, i * 32 - this.iCamDiffY, 32 * 2, 32);
                        g.drawImage(this.otherImages[this.type_w - 101],
                                j * 32 - this.iCamDiffX - 32 * 2 * (this.frameP % 3), i * 32 - this.iCamDiffY, 0x14);
                        g.setClip(0, 0, this.w, this.h);
                        continue;
                    }
                    if (this.type_w == 99) {
                        g.setColor(0xFF00);
                        g.fillRect(j * 32 - this.iCamDiffX, i * 32 - this.iCamDiffY, 32, 32);
                        continue;
                    }
                    if (this.type_w == 45) {
                        if (j * 32 - this.iCamDiffX <= 0) {
                            g.setClip(j * 32 - this.iCamDiffX, i * 32 - this.iCamDiffY, 32 * 2, 32);
                            g.drawImage(this.otherImages[41],
                                    (j - 1) * 32 -
                                            this.iCamDiffX - 32 * 2 * (this.frameP % 3), i * 32 - this.iCamDiffY, 0x14);
                            g.setClip(0, 0, this.w, this.h);
                        }
                        continue;
                    }
                    if (this.type_w == 143) {
                        g.setClip(j * 32 - this.iCamDiffX, i * 32 - this.iCamDiffY, 32, 32);
                        g.drawImage(this.otherImages[this.type_w - 101],
                                j * 32 - this.iCamDiffX - 32 * (this.frameP % 3), i * 32 - this.iCamDiffY, 0x14);
                        g.setClip(0, 0, this.w, this.h);
                        continue;
                    }
                    // Values over 1000 pack an image index times 10 plus a sub-frame. Example:
                    // 1423 draws otherImages[45] and then otherImages[142-101 = 41]. A sub-frame
                    // of 0 plays the three-frame animation from otherImages[42].
                    if (this.type_w > 1000) {
                        if (this.type_w % 10 == 0) {
                            g.setClip(j * 32 - this.iCamDiffX, i * 32 - this.iCamDiffY, 32, 32);
                            g.drawImage(this.otherImages[42],
                                    j * 32 - this.iCamDiffX - 32 * (this.frameP % 3), i * 32 - this.iCamDiffY, 0x14);
                            g.setClip(0, 0, this.w, this.h);
                        } else {
                            g.drawImage(this.otherImages[this.type_w % 10 + 42], j * 32 - this.iCamDiffX, i * 32 - this.iCamDiffY, 0x14);
                        }
                        g.drawImage(this.otherImages[this.type_w / 10 - 101], j * 32 - this.iCamDiffX, i * 32 - this.iCamDiffY, 0x14);
                        continue;
                    }
                }
            }
        }
    }
}
