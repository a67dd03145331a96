import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the game screens. Every draw method here is called once per frame and advances its
 * own counter, so each banner animation plays out over consecutive paint calls rather than in one
 * call.
 */
public class GameCanvas extends FullCanvas {
    GameState[] players = new GameState[4];
    int screenWidth = 240;
    int screenHeight = 320;
    byte playerIndex;
    byte cursor;
    byte frame = 0;
    byte[] inventory = new byte[10];
    Image[] backgroundImages;
    Image[] frameImages;
    Image cardImage;
    int counter = 0;
    byte animFrame = 0;
    byte attackPhase = 0;
    int ammo = 0;
    byte bonus = 0;
    byte actorA = 0;
    byte actorB = 0;
    int deltaX = 0;
    byte arrowState = 0;
    byte effectIndex = 0;

    /**
     * Paints a fixed background scene. Every drawImage uses anchor 20, which is Graphics.TOP |
     * Graphics.LEFT, so the coordinates are the top-left corners of the images. Drawing order sets
     * the layering, so later images cover earlier ones.
     */
    public void drawScene2(Graphics graphics) {
        // The clip is reset to the full screen first because the Graphics clip persists from
        // whatever was painted before this call.
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(7927880);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(4557296);
        // Two solid bands over the base fill: rows 0 to 5, then rows 6 to 20.
        graphics.fillRect(0, 0, this.screenWidth, 6);
        graphics.setColor(6725616);
        graphics.fillRect(0, 6, this.screenWidth, 15);
        graphics.drawImage(this.backgroundImages[27], 155, 48, 20);
        graphics.drawImage(this.backgroundImages[28], 62, 56, 20);
        graphics.drawImage(this.backgroundImages[28], 0, 71, 20);
        graphics.drawImage(this.backgroundImages[27], 10, 128, 20);
        graphics.drawImage(this.backgroundImages[27], 100, 138, 20);
        graphics.drawImage(this.backgroundImages[28], 136, 86, 20);
        graphics.drawImage(this.backgroundImages[28], 136, 300, 20);
        graphics.drawImage(this.backgroundImages[27], 50, 290, 20);
        graphics.drawImage(this.backgroundImages[28], 190, 295, 20);
        graphics.drawImage(this.backgroundImages[25], -14, -24, 20);
        graphics.drawImage(this.backgroundImages[26], 55, -2, 20);
        graphics.drawImage(this.backgroundImages[25], 113, -28, 20);
        graphics.drawImage(this.backgroundImages[25], 195, -20, 20);
        // Tile 7 is drawn at x = 0, 32, 64, 96, 128, 160, 192 and 224 (the loop covers the six
        // middle positions). That is eight 32-pixel steps reaching x = 256, so the row spans the
        // 240-pixel width.
        graphics.drawImage(this.backgroundImages[7], 0, 8, 20);
        for (int i = 0; i < 3; i++) {
            graphics.drawImage(this.backgroundImages[7], 32 + (i * 32), 8, 20);
            graphics.drawImage(this.backgroundImages[7], 128 + (i * 32), 8, 20);
        }
        graphics.drawImage(this.backgroundImages[7], 224, 8, 20);
        graphics.drawImage(this.backgroundImages[34], 6, 60, 20);
        graphics.drawImage(this.backgroundImages[34], 190, 74, 20);
        graphics.drawImage(this.backgroundImages[35], 180, 180, 20);
        // Each 15x7 clip crops the following image to a small window at its own top-left corner,
        // so only that part of the image shows.
        graphics.setClip(20, 59, 15, 7);
        graphics.drawImage(this.backgroundImages[39], 20, 59, 20);
        graphics.setClip(190, 71, 15, 7);
        graphics.drawImage(this.backgroundImages[40], 190, 71, 20);
        graphics.setClip(180, 220, 15, 7);
        graphics.drawImage(this.backgroundImages[39], 180, 220, 20);
        graphics.setClip(30, 280, 15, 7);
        graphics.drawImage(this.backgroundImages[40], 30, 280, 20);
        graphics.setClip(120, 290, 15, 7);
        graphics.drawImage(this.backgroundImages[40], 30, 290, 20);
        // The clip must go back to the full screen here, or the remaining images would be cut to
        // the last 15x7 window.
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(this.backgroundImages[31], -10, 205, 20);
        graphics.drawImage(this.backgroundImages[31], 18, 216, 20);
        graphics.drawImage(this.backgroundImages[31], 215, 205, 20);
        graphics.drawImage(this.backgroundImages[31], 186, 216, 20);
        graphics.drawImage(this.backgroundImages[31], 51, 232, 20);
        graphics.drawImage(this.backgroundImages[31], 160, 225, 20);
        graphics.drawImage(this.backgroundImages[31], 91, 238, 20);
        graphics.drawImage(this.backgroundImages[31], 125, 238, 20);
    }

    /**
     * Shows a sliding banner whose text depends on frame: 1 selects the first message and any
     * other value selects the second. attackPhase is the frame counter. It runs 0 to 13, is reset
     * to 0 after the last frame, and frame is cleared with it.
     */
    public void drawArchiveResult(Graphics graphics) {
        String str;
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        String str2 = " ";
        if (this.frame == 1) {
            str = "\u5b58\u6863\u6210\u529f";
        } else {
            str = "\u5b58\u6863\u5931\u8d25";
        }
        // The banner timeline is shared by every banner method in this class. Frames up to 4 slide
        // in 20 px per frame, frames 5 to 10 hold still, and frames 11 to 13 slide out. With width
        // 240, the left edge is 160 at frame 4, stays at 160 while held, and is 188 at frame 11
        // and 228 at frame 13.
        if (this.attackPhase <= 4) {
            graphics.drawImage(this.frameImages[2], this.screenWidth - (this.attackPhase * 20), 45, 20);
            graphics.drawImage(this.frameImages[0], (this.screenWidth + 15) - (this.attackPhase * 20), 45, 20);
            graphics.drawImage(this.frameImages[0], (this.screenWidth + 75) - (this.attackPhase * 20), 45, 20);
            drawText(graphics, str, ((this.screenWidth + 15) - (this.attackPhase * 20)) - 6, 52);
        } else if (this.attackPhase > 10) {
            graphics.drawImage(this.frameImages[2], (this.screenWidth - 72) + ((this.attackPhase - 10) * 20), 45, 20);
            graphics.drawImage(this.frameImages[0], ((this.screenWidth - 72) + 15) + ((this.attackPhase - 10) * 20), 45, 20);
            graphics.drawImage(this.frameImages[0], ((this.screenWidth - 72) + 75) + ((this.attackPhase - 10) * 20), 45, 20);
            drawText(graphics, str, (((this.screenWidth - 72) + 15) + ((this.attackPhase - 10) * 20)) - 6, 52);
        } else {
            graphics.drawImage(this.frameImages[2], this.screenWidth - 80, 45, 20);
            graphics.drawImage(this.frameImages[0], (this.screenWidth + 15) - 80, 45, 20);
            graphics.drawImage(this.frameImages[0], (this.screenWidth + 75) - 80, 45, 20);
            drawText(graphics, str, ((this.screenWidth + 15) - 80) - 6, 52);
        }
        // Stepping one frame per call means a full banner takes 14 calls when started from 0.
        if (this.attackPhase < 13) {
            this.attackPhase = (byte) (this.attackPhase + 1);
            return;
        }
        this.attackPhase = (byte) 0;
        this.frame = (byte) 0;
    }

    /**
     * Announces one gained item per run. A slot value of -1 marks an empty slot. The first
     * non-empty slot among the 10 is chosen, its index is kept in ammo while the banner plays, and
     * the slot is emptied when the banner ends. Later calls then pick the next item. If every slot
     * is -1, nothing is drawn.
     */
    public void drawItemGain(Graphics graphics) {
        if (this.animFrame == 0) {
            for (int i = 0; i < 10; i++) {
                if (this.inventory[i] != -1) {
                    this.animFrame = 1;
                    this.ammo = i;
                    break;
                }
            }
        }
        if (this.animFrame > 0) {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            if (this.animFrame <= 4) {
                graphics.drawImage(this.frameImages[2], this.screenWidth - (this.animFrame * 20), 45, 20);
                graphics.drawImage(this.frameImages[0], (this.screenWidth + 15) - (this.animFrame * 20), 45, 20);
                graphics.drawImage(this.frameImages[0], (this.screenWidth + 75) - (this.animFrame * 20), 45, 20);
                // The card image is a sprite sheet with 6 columns of 20x26 cells. The 20x26 clip
                // shows one cell, and the image is shifted left by (id % 6) * 20 and up by (id /
                // 6) * 26. For example, id 8 gives column 2 and row 1, a shift of 40 left and 26
                // up.
                graphics.setClip(((this.screenWidth + 15) - (this.animFrame * 20)) + 40, 48, 20, 26);
                graphics.drawImage(this.cardImage, (((this.screenWidth + 15) - (this.animFrame * 20)) + 40) - ((this.inventory[this.ammo] % 6) * 20), 48 - ((this.inventory[this.ammo] / 6) * 26), 20);
                drawText(graphics, "\u83b7\u5f97:", ((this.screenWidth + 15) - (this.animFrame * 20)) + 4, 52);
            } else if (this.animFrame > 10) {
                graphics.drawImage(this.frameImages[2], (this.screenWidth - 72) + ((this.animFrame - 10) * 20), 45, 20);
                graphics.drawImage(this.frameImages[0], ((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20), 45, 20);
                graphics.drawImage(this.frameImages[0], ((this.screenWidth - 72) + 75) + ((this.animFrame - 10) * 20), 45, 20);
                graphics.setClip((((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20)) + 40, 48, 20, 26);
                graphics.drawImage(this.cardImage, ((((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20)) + 40) - ((this.inventory[this.ammo] % 6) * 20), 48 - ((this.inventory[this.ammo] / 6) * 26), 20);
                drawText(graphics, "\u83b7\u5f97:", (((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20)) + 4, 52);
            } else {
                graphics.drawImage(this.frameImages[2], this.screenWidth - 80, 45, 20);
                graphics.drawImage(this.frameImages[0], (this.screenWidth + 15) - 80, 45, 20);
                graphics.drawImage(this.frameImages[0], (this.screenWidth + 75) - 80, 45, 20);
                graphics.setClip(((this.screenWidth + 15) - 80) + 40, 48, 20, 26);
                graphics.drawImage(this.cardImage, (((this.screenWidth + 15) - 80) + 40) - ((this.inventory[this.ammo] % 6) * 20), 48 - ((this.inventory[this.ammo] / 6) * 26), 20);
                drawText(graphics, "\u83b7\u5f97:", ((this.screenWidth + 15) - 80) + 4, 52);
            }
            if (this.animFrame < 13) {
                this.animFrame = (byte) (this.animFrame + 1);
                return;
            }
            this.animFrame = (byte) 0;
            // Emptying the slot only after frame 13 keeps the same item on screen for the whole
            // banner.
            this.inventory[this.ammo] = -1;
        }
    }

    /**
     * Plays the shared banner timeline with the caller's text, reusing animFrame as the counter.
     * After the final frame it ends the turn.
     */
    public void drawMessage(Graphics graphics, String str) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.animFrame <= 4) {
            graphics.drawImage(this.frameImages[2], this.screenWidth - (this.animFrame * 20), 45, 20);
            graphics.drawImage(this.frameImages[0], (this.screenWidth + 15) - (this.animFrame * 20), 45, 20);
            graphics.drawImage(this.frameImages[0], (this.screenWidth + 75) - (this.animFrame * 20), 45, 20);
            drawText(graphics, str, ((this.screenWidth + 15) - (this.animFrame * 20)) - 6, 52);
        } else if (this.animFrame > 10) {
            graphics.drawImage(this.frameImages[2], (this.screenWidth - 72) + ((this.animFrame - 10) * 20), 45, 20);
            graphics.drawImage(this.frameImages[0], ((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20), 45, 20);
            graphics.drawImage(this.frameImages[0], ((this.screenWidth - 72) + 75) + ((this.animFrame - 10) * 20), 45, 20);
            drawText(graphics, str, (((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20)) - 6, 52);
        } else {
            graphics.drawImage(this.frameImages[2], this.screenWidth - 80, 45, 20);
            graphics.drawImage(this.frameImages[0], (this.screenWidth + 15) - 80, 45, 20);
            graphics.drawImage(this.frameImages[0], (this.screenWidth + 75) - 80, 45, 20);
            drawText(graphics, str, ((this.screenWidth + 15) - 80) - 6, 52);
        }
        if (this.animFrame < 13) {
            this.animFrame = (byte) (this.animFrame + 1);
            return;
        }
        this.animFrame = (byte) 0;
        // Velocity is only reduced while it is positive and effectIndex is 0. effectIndex is then
        // cleared either way, so it affects only this one banner.
        if (this.players[this.playerIndex].velocity > 0 && this.effectIndex == 0) {
            this.players[this.playerIndex].velocity--;
        }
        this.effectIndex = (byte) 0;
        nextTurn();
    }

    /**
     * Shows the outcome of an effect on player b, based on flags. In this method ammo holds either
     * a slot index 0 to 2 or one of the marker codes -2, -22 or -3. Markers -2 and -22 are only
     * checked in slot 0, and -3 only in slot 3. A slot value of -1 means empty.
     */
    public void drawPlayerEffect(Graphics graphics, byte b) {
        if (this.animFrame == 0) {
            if (this.players[b].flags[0] == -2) {
                this.ammo = -2;
                this.animFrame = 1;
            } else if (this.players[b].flags[0] == -22) {
                this.ammo = -22;
                this.animFrame = 1;
            } else if (this.players[b].flags[3] != -3) {
                for (int i = 0; i < 3; i++) {
                    if (this.players[b].flags[i] != -1) {
                        this.animFrame = 1;
                        this.ammo = i;
                        break;
                    } else if (i == 2) {
                        if (this.arrowState == 0) {
                            this.bonus = 2;
                            focusOnPlayer(this.actorA);
                            return;
                        } else if (this.arrowState == -1) {
                            this.bonus = 0;
                            nextTurn();
                            return;
                        }
                    }
                }
            } else {
                this.ammo = -3;
                this.animFrame = 1;
            }
        }
        if (this.animFrame > 0) {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            if (this.animFrame <= 4) {
                graphics.drawImage(this.frameImages[2], this.screenWidth - (this.animFrame * 20), 45, 20);
                graphics.drawImage(this.frameImages[0], (this.screenWidth + 15) - (this.animFrame * 20), 45, 20);
                graphics.drawImage(this.frameImages[0], (this.screenWidth + 75) - (this.animFrame * 20), 45, 20);
                graphics.setClip((((this.screenWidth + 15) - (this.animFrame * 20)) + 40) - 6, 48, 20, 26);
                // Marker codes show only a text label. A slot index draws that card from the
                // sprite sheet through the clip set above.
                if (this.ammo == -2) {
                    drawText(graphics, "\u5821\u5792\u62b5\u6297", (this.screenWidth + 15) - (this.animFrame * 20), 52);
                } else if (this.ammo == -22) {
                    drawText(graphics, "\u5077\u7a83\u5931\u8d25", (this.screenWidth + 15) - (this.animFrame * 20), 52);
                } else if (this.ammo == -3) {
                    drawText(graphics, "\u4f7f\u7528\u9b54\u955c", (this.screenWidth + 15) - (this.animFrame * 20), 52);
                } else {
                    graphics.drawImage(this.cardImage, (((this.screenWidth + 15) - (this.animFrame * 20)) + 40) - ((this.players[b].flags[this.ammo] % 6) * 20), 48 - ((this.players[b].flags[this.ammo] / 6) * 26), 20);
                    drawText(graphics, "\u83b7\u5f97:", ((this.screenWidth + 15) - (this.animFrame * 20)) + 2, 52);
                }
            } else if (this.animFrame > 10) {
                graphics.drawImage(this.frameImages[2], (this.screenWidth - 72) + ((this.animFrame - 10) * 20), 45, 20);
                graphics.drawImage(this.frameImages[0], ((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20), 45, 20);
                graphics.drawImage(this.frameImages[0], ((this.screenWidth - 72) + 75) + ((this.animFrame - 10) * 20), 45, 20);
                graphics.setClip((((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20)) + 40, 48, 20, 26);
                if (this.ammo == -2) {
                    drawText(graphics, "\u5821\u5792\u62b5\u6297", ((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20), 52);
                } else if (this.ammo == -22) {
                    drawText(graphics, "\u5077\u7a83\u5931\u8d25", ((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20), 52);
                } else if (this.ammo == -3) {
                    drawText(graphics, "\u4f7f\u7528\u9b54\u955c", ((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20), 52);
                } else {
                    graphics.drawImage(this.cardImage, ((((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20)) + 40) - ((this.players[b].flags[this.ammo] % 6) * 20), 48 - ((this.players[b].flags[this.ammo] / 6) * 26), 20);
                    drawText(graphics, "\u83b7\u5f97:", (((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20)) + 2, 52);
                }
            } else {
                graphics.drawImage(this.frameImages[2], this.screenWidth - 80, 45, 20);
                graphics.drawImage(this.frameImages[0], (this.screenWidth + 15) - 80, 45, 20);
                graphics.drawImage(this.frameImages[0], (this.screenWidth + 75) - 80, 45, 20);
                graphics.setClip(((this.screenWidth + 15) - 80) + 40, 48, 20, 26);
                if (this.ammo == -2) {
                    drawText(graphics, "\u5821\u5792\u62b5\u6297", (this.screenWidth + 15) - 80, 52);
                } else if (this.ammo == -22) {
                    drawText(graphics, "\u5077\u7a83\u5931\u8d25", (this.screenWidth + 15) - 80, 52);
                } else if (this.ammo == -3) {
                    drawText(graphics, "\u4f7f\u7528\u9b54\u955c", (this.screenWidth + 15) - 80, 52);
                } else {
                    graphics.drawImage(this.cardImage, (((this.screenWidth + 15) - 80) + 40) - ((this.players[b].flags[this.ammo] % 6) * 20), 48 - ((this.players[b].flags[this.ammo] / 6) * 26), 20);
                    drawText(graphics, "\u83b7\u5f97:", ((this.screenWidth + 15) - 80) + 2, 52);
                }
            }
            if (this.animFrame < 13) {
                this.animFrame = (byte) (this.animFrame + 1);
                return;
            }
            // Clearing the flag after the last frame stops the same effect from replaying. Marker
            // -2 hands focus to actorA and -22 ends the turn. The other cases leave the flow to
            // the caller.
            this.animFrame = (byte) 0;
            if (this.ammo == -2) {
                this.players[b].flags[0] = -1;
                focusOnPlayer(this.actorA);
            } else if (this.ammo == -22) {
                this.players[b].flags[0] = -1;
                nextTurn();
            } else if (this.ammo == -3) {
                this.players[b].flags[3] = -1;
            } else {
                this.players[b].flags[this.ammo] = -1;
            }
        }
    }

    /**
     * This is the loss-side counterpart of drawPlayerEffect, reading caseFlags instead. It
     * recognises only the markers -2 (slot 0) and -3 (slot 3). When slots 0 to 2 are all empty,
     * the arrowState outcomes are reversed: 0 ends the turn with bonus 0, and -1 sets bonus 1 and
     * focuses actorB.
     */
    public void drawLossEffect(Graphics graphics, byte b) {
        if (this.animFrame == 0) {
            if (this.players[b].caseFlags[0] == -2) {
                this.ammo = -2;
                this.animFrame = 1;
            } else if (this.players[b].caseFlags[3] != -3) {
                for (int i = 0; i < 3; i++) {
                    if (this.players[b].caseFlags[i] != -1) {
                        this.animFrame = 1;
                        this.ammo = i;
                        break;
                    } else if (i == 2) {
                        if (this.arrowState == 0) {
                            this.bonus = 0;
                            nextTurn();
                            return;
                        } else if (this.arrowState == -1) {
                            this.bonus = 1;
                            focusOnPlayer(this.actorB);
                            return;
                        }
                    }
                }
            } else {
                this.ammo = -3;
                this.animFrame = 1;
            }
        }
        if (this.animFrame > 0) {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            if (this.animFrame <= 4) {
                graphics.drawImage(this.frameImages[2], this.screenWidth - (this.animFrame * 20), 45, 20);
                graphics.drawImage(this.frameImages[0], (this.screenWidth + 15) - (this.animFrame * 20), 45, 20);
                graphics.drawImage(this.frameImages[0], (this.screenWidth + 75) - (this.animFrame * 20), 45, 20);
                graphics.setClip((((this.screenWidth + 15) - (this.animFrame * 20)) + 40) - 6, 48, 20, 26);
                if (this.ammo == -2) {
                    drawText(graphics, "\u4f7f\u7528\u5821\u5792", ((this.screenWidth + 15) - (this.animFrame * 20)) - 6, 52);
                } else if (this.ammo == -3) {
                    drawText(graphics, "\u9b54\u955c\u53cd\u5c04", ((this.screenWidth + 15) - (this.animFrame * 20)) - 6, 52);
                } else {
                    graphics.drawImage(this.cardImage, (((this.screenWidth + 15) - (this.animFrame * 20)) + 40) - ((this.players[b].caseFlags[this.ammo] % 6) * 20), 48 - ((this.players[b].caseFlags[this.ammo] / 6) * 26), 20);
                    drawText(graphics, "\u5931\u53bb:", (((this.screenWidth + 15) - (this.animFrame * 20)) + 2) - 6, 52);
                }
            } else if (this.animFrame > 10) {
                graphics.drawImage(this.frameImages[2], (this.screenWidth - 72) + ((this.animFrame - 10) * 20), 45, 20);
                graphics.drawImage(this.frameImages[0], ((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20), 45, 20);
                graphics.drawImage(this.frameImages[0], ((this.screenWidth - 72) + 75) + ((this.animFrame - 10) * 20), 45, 20);
                graphics.setClip((((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20)) + 40, 48, 20, 26);
                if (this.ammo == -2) {
                    drawText(graphics, "\u4f7f\u7528\u5821\u5792", ((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20), 52);
                } else if (this.ammo == -3) {
                    drawText(graphics, "\u9b54\u955c\u53cd\u5c04", ((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20), 52);
                } else {
                    graphics.drawImage(this.cardImage, ((((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20)) + 40) - ((this.players[b].caseFlags[this.ammo] % 6) * 20), 48 - ((this.players[b].caseFlags[this.ammo] / 6) * 26), 20);
                    drawText(graphics, "\u5931\u53bb:", (((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20)) + 2, 52);
                }
            } else {
                graphics.drawImage(this.frameImages[2], this.screenWidth - 80, 45, 20);
                graphics.drawImage(this.frameImages[0], (this.screenWidth + 15) - 80, 45, 20);
                graphics.drawImage(this.frameImages[0], (this.screenWidth + 75) - 80, 45, 20);
                graphics.setClip(((this.screenWidth + 15) - 80) + 40, 48, 20, 26);
                if (this.ammo == -2) {
                    drawText(graphics, "\u4f7f\u7528\u5821\u5792", (this.screenWidth + 15) - 80, 52);
                } else if (this.ammo == -3) {
                    drawText(graphics, "\u9b54\u955c\u53cd\u5c04", (this.screenWidth + 15) - 80, 52);
                } else {
                    graphics.drawImage(this.cardImage, (((this.screenWidth + 15) - 80) + 40) - ((this.players[b].caseFlags[this.ammo] % 6) * 20), 48 - ((this.players[b].caseFlags[this.ammo] / 6) * 26), 20);
                    drawText(graphics, "\u5931\u53bb:", ((this.screenWidth + 15) - 80) + 2, 52);
                }
            }
            if (this.animFrame < 13) {
                this.animFrame = (byte) (this.animFrame + 1);
                return;
            }
            // After the last frame the shown slot is set to -1. Marker -2 also ends the turn.
            this.animFrame = (byte) 0;
            if (this.ammo == -2) {
                this.players[b].caseFlags[0] = -1;
                nextTurn();
            } else if (this.ammo == -3) {
                this.players[b].caseFlags[3] = -1;
            } else {
                this.players[b].caseFlags[this.ammo] = -1;
            }
        }
    }

    // Loads the image pack in the background and clears the loading flag when done.
    static class ImageLoader extends Thread {
        private final GameCanvas owner;

        ImageLoader(GameCanvas canvas) {
            this.owner = canvas;
        }

        /**
         * loading is cleared only after readPack returns. If readPack throws an unchecked
         * exception, the thread ends and loading keeps its earlier value.
         */
        @Override
        public void run() {
            this.owner.readPack("image.pak");
            this.owner.loading = 0;
        }
    }
}
