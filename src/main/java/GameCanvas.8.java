import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {
    Random random;
    int roll = 0;
    GameState[] players = new GameState[4];
    int screenWidth = 240;
    int screenHeight = 320;
    short[][] mapLayer1;
    short[][] effectObjects;
    int cameraX;
    int cameraY;
    byte playerIndex;
    byte playerCount;
    byte cursor;
    boolean isVisible = false;
    byte phase = 0;
    byte actionIndex = 0;
    byte sellIndex;
    byte cardSlot;
    byte[] cardIds = new byte[4];
    byte[] actionStates = new byte[4];
    byte[] targetIds = new byte[4];
    int[] cardTimers = new int[4];
    int[] cardCooldowns = new int[4];
    byte[] flags = new byte[]{0, 0, 0};
    byte pressedKey;
    byte[] levelUnlocked = new byte[30];
    byte[] durations = new byte[]{5, 10, 20, 8, 15, 25, 15, 30, 15, 30, 15, 20, 15, 5, 15, 15, 15, 15, 30, 15, 20, 15, 30, 25, 30, 15, 15, 30, 30, 15};
    byte[] itemPrices = new byte[]{3, 5, 10, 4, 8, 13, 8, 15, 8, 15, 8, 10, 8, 3, 8, 8, 8, 8, 15, 8, 10, 8, 15, 13, 15, 8, 8, 15, 15, 8, 1, 1, 1, 1, 1, 1, 1, 20, 10, 30};
    int cursor2 = 0;
    Image backgroundImage;
    Image[] backgroundImages;
    Image[] imagesL;
    Image[] altTileImages;
    Image[] effectFrames;
    Image[] frameImages;
    Image[] barImages;
    Image[] arrowImages;
    Image cursorImage;
    Image cardImage;
    Image attackSprite;
    Image goldImage;
    Image imgEnemy;
    Image frameImage2;
    Image bloodBarImage;
    Image controlImage;
    int counter = 0;
    int extraCounter = 0;
    int gameState = 0;
    int frameCounter = 0;
    int messageTimer = 0;
    int hitTimer = 0;
    int effectCount = 0;
    short currentTile = 0;
    int drawX = 0;
    int drawY = 0;
    int spriteWidth = 0;
    int spriteHeight = 0;
    byte animStep2 = 0;
    short cursorX = 0;
    short cursorY = 0;
    byte actionState = 0;
    byte actionType = -1;
    boolean ended = false;
    boolean isWaitingInput = false;
    boolean busy = false;
    int delay2 = 0;
    int deltaX = 0;
    byte dialogStage = 0;
    boolean showMarker = false;
    boolean paused = false;
    int stepCounter = 0;
    byte attackPhase2 = 0;
    byte ambientType = 0;
    byte bossStage = 0;
    byte attackStep = -1;
    public int delay3;
    boolean loaded;

    /**
     * Paints the map objects in mapLayer1 order and slips each player in just before the first
     * object whose bottom edge lies below the player's feet (y + 24). Each player's drawn flag is
     * set once it is placed and cleared again at the end, so it must start false on every frame.
     */
    public void drawScene(Graphics graphics) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

        int i;
        // Only the first hitTimer rows of mapLayer1 are drawn. Each row holds {tile id, x, y} in
        // world coordinates.
        for(i = 0; i < this.hitTimer; ++i) {
            this.drawX = this.mapLayer1[i][1];
            this.drawY = this.mapLayer1[i][2];
            this.currentTile = this.mapLayer1[i][0];
            // Tile ids pick their image set by hundreds: 1-100 use backgroundImages[id-1], 101-200
            // use imagesL[id-101], 201-300 use altTileImages[id-201] and 301-400 use
            // effectFrames[id-301]. Ids above 400 keep the size of the previous tile and are never
            // drawn.
            if (this.currentTile <= 100) {
                // Tiles 20-22 all draw backgroundImages[8] in different orientations, so they get
                // a fixed 32x32 box instead of an image size.
                if (this.currentTile >= 20 && this.currentTile <= 22) {
                    this.spriteWidth = 32;
                    this.spriteHeight = 32;
                } else if (this.currentTile == 23 || this.currentTile == 24) {
                    // tiles 23 and 24 share one two-frame strip
                    this.spriteWidth = this.backgroundImages[22].getWidth() / 2;
                    this.spriteHeight = this.backgroundImages[22].getHeight();
                } else {
                    this.spriteWidth = this.backgroundImages[this.currentTile - 1].getWidth();
                    this.spriteHeight = this.backgroundImages[this.currentTile - 1].getHeight();
                }

                // Tiles 40 and 41 are two-frame strips, so the visible width is half the image.
                if (this.currentTile == 40 || this.currentTile == 41) {
                    this.spriteWidth /= 2;
                }
            } else if (this.currentTile <= 200) {
                // Tiles 163-165 are the three frames of imagesL[62]. Tile 163 shows frame 0 and
                // tile 165 shows frame 2.
                if (this.currentTile >= 163 && this.currentTile <= 165) {
                    this.spriteWidth = this.imagesL[62].getWidth() / 3;
                    this.spriteHeight = this.imagesL[62].getHeight();
                } else {
                    this.spriteWidth = this.imagesL[this.currentTile - 101].getWidth();
                    this.spriteHeight = this.imagesL[this.currentTile - 101].getHeight();
                }

                if (this.currentTile == 153 || this.currentTile == 154) {
                    this.spriteWidth /= 2;
                }
            } else if (this.currentTile <= 300) {
                this.spriteWidth = this.altTileImages[this.currentTile - 201].getWidth();
                this.spriteHeight = this.altTileImages[this.currentTile - 201].getHeight();
                // Tile 233 and tile 308 are three-frame strips that cycle with frameCounter.
                if (this.currentTile == 233) {
                    this.spriteWidth /= 3;
                }
            } else if (this.currentTile <= 400) {
                this.spriteWidth = this.effectFrames[this.currentTile - 301].getWidth();
                this.spriteHeight = this.effectFrames[this.currentTile - 301].getHeight();
                if (this.currentTile == 308) {
                    this.spriteWidth /= 3;
                }
            }

            // draw players that stand behind this tile before the tile itself
            if (this.gameState <= 1) {
                for(int i1 = 0; i1 < this.playerCount; ++i1) {
                    // The size worked out above is needed here, so it must be set before this
                    // test. A player whose feet are above the tile's bottom edge stands behind it.
                    if (!this.players[i1].drawn && this.drawY + this.spriteHeight > this.players[i1].y + 24) {
                        // Players in state 12 are drawn even when off camera. All others are
                        // culled against the 24x24 box at their position.
                        if (this.players[i1].state == 12) {
                            this.drawSprite(graphics, i1);
                            // drawSprite may leave a narrower clip, so the full-screen clip is
                            // restored before the next tile.
                            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        } else if (this.players[i1].x + 24 > this.cameraX && this.players[i1].x < this.cameraX + this.screenWidth && this.players[i1].y + 24 > this.cameraY && this.players[i1].y <= this.cameraY + this.screenHeight) {
                            this.drawSprite(graphics, i1);
                            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        }

                        // Marked even when culled, so the player is not considered again for later
                        // tiles on this frame.
                        this.players[i1].drawn = true;
                    }
                }
            }

            // Tiles are culled against the camera rectangle. The bottom test uses <=, so a tile
            // starting exactly on the lower screen edge still passes.
            if (this.drawX + this.spriteWidth > this.cameraX && this.drawX < this.cameraX + this.screenWidth && this.drawY + this.spriteHeight > this.cameraY && this.drawY <= this.cameraY + this.screenHeight) {
                if (this.currentTile <= 100) {
                    if (this.currentTile == 20) {
                        // Anchor 20 is Graphics.TOP | LEFT (16 + 4), used for every image drawn in
                        // this class.
                        graphics.drawImage(this.backgroundImages[8], this.drawX - this.cameraX, this.drawY - this.cameraY, 20);
                        graphics.setColor(754681);
                        graphics.fillRect(this.drawX - this.cameraX + 8, this.drawY - this.cameraY, 24, 32);
                    } else if (this.currentTile == 21) {
                        this.drawRotatedImage(graphics, this.backgroundImages[8], this.drawX - this.cameraX, this.drawY - this.cameraY, 270);
                        graphics.setColor(754681);
                        graphics.fillRect(this.drawX - this.cameraX, this.drawY - this.cameraY + 8, 32, 24);
                    } else if (this.currentTile == 22) {
                        this.drawRotatedImage(graphics, this.backgroundImages[8], this.drawX - this.cameraX + 24, this.drawY - this.cameraY, 8192);
                        graphics.setColor(754681);
                        graphics.fillRect(this.drawX - this.cameraX, this.drawY - this.cameraY, 24, 32);
                    } else if (this.currentTile != 23 && this.currentTile != 24) {
                        if (this.currentTile != 40 && this.currentTile != 41) {
                            graphics.drawImage(this.backgroundImages[this.currentTile - 1], this.drawX - this.cameraX, this.drawY - this.cameraY, 20);
                        } else {
                            graphics.setClip(this.drawX - this.cameraX, this.drawY - this.cameraY, this.spriteWidth, this.spriteHeight);
                            // Strip frames are chosen by shifting the image left by frame * width
                            // under a clip one frame wide. For example, with a 20-wide frame on an
                            // odd frameCounter, the image is drawn 20 px to the left.
                            graphics.drawImage(this.backgroundImages[this.currentTile - 1], this.drawX - this.cameraX - this.frameCounter % 2 * this.spriteWidth, this.drawY - this.cameraY, 20);
                            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        }
                    } else {
                        graphics.setClip(this.drawX - this.cameraX, this.drawY - this.cameraY, this.spriteWidth, this.spriteHeight);
                        // Tile 23 shows the left half of backgroundImages[22] and tile 24 the
                        // right half.
                        graphics.drawImage(this.backgroundImages[22], this.drawX - this.cameraX - this.spriteWidth * (this.currentTile - 23), this.drawY - this.cameraY, 20);
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    }
                } else if (this.currentTile <= 200) {
                    if (this.currentTile != 153 && this.currentTile != 154) {
                        if (this.currentTile >= 163 && this.currentTile <= 165) {
                            graphics.setClip(this.drawX - this.cameraX, this.drawY - this.cameraY, this.spriteWidth, this.spriteHeight);
                            graphics.drawImage(this.imagesL[62], this.drawX - this.cameraX - this.spriteWidth * (this.currentTile - 163), this.drawY - this.cameraY, 20);
                            // flags holds three entries, one for each of tiles 163-165. A value of
                            // 1 blacks out a 14x19 area of that tile.
                            if (this.flags[this.currentTile - 163] == 1) {
                                graphics.setColor(0, 0, 0);
                                graphics.fillRect(this.drawX - this.cameraX + 7, this.drawY - this.cameraY + 15, 14, 19);
                            }

                            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        } else {
                            graphics.drawImage(this.imagesL[this.currentTile - 101], this.drawX - this.cameraX, this.drawY - this.cameraY, 20);
                        }
                    } else {
                        graphics.setClip(this.drawX - this.cameraX, this.drawY - this.cameraY, this.spriteWidth, this.spriteHeight);
                        graphics.drawImage(this.imagesL[this.currentTile - 101], this.drawX - this.cameraX - this.spriteWidth * (this.frameCounter % 2), this.drawY - this.cameraY, 20);
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    }
                } else if (this.currentTile <= 300) {
                    if (this.currentTile == 233) {
                        graphics.setClip(this.drawX - this.cameraX, this.drawY - this.cameraY, this.spriteWidth, this.spriteHeight);
                        graphics.drawImage(this.altTileImages[this.currentTile - 201], this.drawX - this.cameraX - this.spriteWidth * (this.frameCounter % 3), this.drawY - this.cameraY, 20);
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    } else {
                        graphics.drawImage(this.altTileImages[this.currentTile - 201], this.drawX - this.cameraX, this.drawY - this.cameraY, 20);
                    }
                } else if (this.currentTile <= 400) {
                    if (this.currentTile == 308) {
                        graphics.setClip(this.drawX - this.cameraX, this.drawY - this.cameraY, this.spriteWidth, this.spriteHeight);
                        graphics.drawImage(this.effectFrames[this.currentTile - 301], this.drawX - this.cameraX - this.spriteWidth * (this.frameCounter % 3), this.drawY - this.cameraY, 20);
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    } else {
                        graphics.drawImage(this.effectFrames[this.currentTile - 301], this.drawX - this.cameraX, this.drawY - this.cameraY, 20);
                    }
                }
            }
        }

        // players not yet drawn are in front of every tile
        if (this.gameState <= 1) {
            for(i = 0; i < this.playerCount; ++i) {
                if (!this.players[i].drawn) {
                    if (this.players[i].state == 12) {
                        this.drawSprite(graphics, i);
                    } else if (this.players[i].x + 24 > this.cameraX && this.players[i].x < this.cameraX + this.screenWidth && this.players[i].y + 24 > this.cameraY && this.players[i].y <= this.cameraY + this.screenHeight) {
                        this.drawSprite(graphics, i);
                    }
                }

                // Cleared for every player, drawn or culled, so the next drawScene starts fresh.
                this.players[i].drawn = false;
            }
        }

    }

    /**
     * Draws effectCount rows of effectObjects. Every id must be in 201-300 because only
     * altTileImages is indexed. These objects are not culled or sorted against players.
     */
    public void drawEffectObjects(Graphics graphics) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

        for(int i = 0; i < this.effectCount; ++i) {
            this.drawX = this.effectObjects[i][1];
            this.drawY = this.effectObjects[i][2];
            this.currentTile = this.effectObjects[i][0];
            this.spriteWidth = this.altTileImages[this.currentTile - 201].getWidth();
            this.spriteHeight = this.altTileImages[this.currentTile - 201].getHeight();
            graphics.drawImage(this.altTileImages[this.currentTile - 201], this.drawX - this.cameraX, this.drawY - this.cameraY, 20);
        }

    }

    /**
     * Once the active player's width falls to 0 or below, the turn ends. gameState 2-7 selects a
     * pressedKey value in 0-2 before moving on to the next round and turn.
     */
    public void drawActivePlayer(Graphics graphics) {
        this.paintSprites(graphics);
        this.drawSprite(graphics, this.playerIndex);
        if (this.players[this.playerIndex].width <= 0) {
            this.delay2 = 0;
            switch(this.gameState) {
                case 2:
                    this.pressedKey = 0;
                    break;
                case 3:
                    this.pressedKey = 1;
                    break;
                case 4:
                    this.pressedKey = 2;
                    break;
                case 5:
                    this.pressedKey = 2;
                    break;
                case 6:
                    this.pressedKey = 0;
                    break;
                case 7:
                    this.pressedKey = 1;
            }

            // nextRound runs before nextTurn, the same order drawAttackEffect uses when gameState
            // > 1.
            this.nextRound();
            this.nextTurn();
        }

    }

    /**
     * gameState 0-1 is the map view, where players are depth-sorted in drawScene. Higher states
     * use the arena layout, which draws the active player separately.
     */
    public void renderFrame(Graphics graphics) {
        if (this.gameState <= 1) {
            this.drawStageBackground(graphics, this.gameState);
            this.paintMap(graphics);
            this.drawScene(graphics);
            if (this.showMarker) {
                this.paintPlayerMarker(graphics, this.cursorX, this.cursorY);
            }

            if (!this.isVisible) {
                this.drawTiledBackground(graphics);
                this.drawHint(graphics, 5);
            } else {
                if (this.actionStates[this.playerIndex] == 0) {
                    this.paintMenu(graphics, this.actionState);
                } else if (!this.ended && !this.paused) {
                    // ended is set before useAbility, so the ability fires only once per turn even
                    // though this runs on every frame.
                    this.ended = true;
                    if (this.players[this.playerIndex].velocity == 0) {
                        this.useAbility(this.actionStates[this.playerIndex]);
                    }
                }

                if (this.busy) {
                    this.updateAnimation();
                }

                this.drawPartyIcons(graphics);
                // attackStep 0-5 plays the projectile frames and 7-12 the six frames over the
                // target. 6 and any other value draw nothing.
                if (this.attackStep >= 0 && this.attackStep <= 5) {
                    this.drawProjectileAnim(graphics);
                } else if (this.attackStep >= 7 && this.attackStep <= 12) {
                    this.drawMonsterAttackAnim(graphics);
                }

                if (this.ended) {
                    if (this.attackPhase2 > 0 || this.ambientType > 0) {
                        this.paintMenu(graphics, this.actionState);
                    }

                    // For action 6 a counter of 2 drops to 1 on a frame divisible by 15 and picks
                    // a random cursor2 in 0-2. Math.abs of nextInt() % 3 is always 0, 1 or 2.
                    if (this.actionType == 6 && (this.attackPhase2 == 2 || this.ambientType == 2) && this.frameCounter % 15 == 0) {
                        if (this.attackPhase2 == 2) {
                            this.attackPhase2 = (byte)(this.attackPhase2 - 1);
                            this.roll = Math.abs(this.random.nextInt() % 3);
                            this.cursor2 = this.roll;
                        } else if (this.ambientType == 2) {
                            this.ambientType = (byte)(this.ambientType - 1);
                            this.roll = Math.abs(this.random.nextInt() % 3);
                            this.cursor2 = this.roll;
                        }
                    }
                }
            }

            if (this.isWaitingInput && !this.paused && this.ended) {
                // The effect frame is 33x42 and is offset by (-5, -18) from the player's position
                // so it sits over the sprite.
                this.drawAttackEffect(graphics, this.players[this.playerIndex].x - this.cameraX - 5, this.players[this.playerIndex].y - this.cameraY - 18);
            }
        } else {
            this.drawStageBackground(graphics, this.gameState);
            this.drawEffectObjects(graphics);
            this.drawArena(graphics);
            this.drawScene(graphics);
            this.paintMap(graphics);
            this.drawActivePlayer(graphics);
            this.drawPlayerPortrait(graphics);
            if (this.players[this.playerIndex].active == 0) {
                this.drawTiledBackground(graphics);
                this.drawHint(graphics, 5);
            } else if (this.isWaitingInput) {
                this.drawAttackEffect(graphics, this.players[this.playerIndex].x - this.cameraX - 5, this.players[this.playerIndex].y - this.cameraY - 18);
            }
        }

    }

    /**
     * bloodBarImage holds an empty bar at x 0 and a full bar at x 32. The full bar is revealed
     * from the bottom up: its clip top moves down by 30 - width. A width of 30 shows it whole, and
     * a width of 0 shows it only in the bottom 2 px of the 32 px clip.
     */
    public void drawPlayerPortrait(Graphics graphics) {
        graphics.setClip(7, 6, 32, 32);
        graphics.drawImage(this.bloodBarImage, 7, 6, 20);
        graphics.setClip(7, 6 + (30 - this.players[this.playerIndex].width), 32, 32);
        graphics.drawImage(this.bloodBarImage, -25, 6, 20);
        graphics.setClip(15, 15, 16, 14);
        // controlImage is a row of 16x14 icons indexed by card id.
        graphics.drawImage(this.controlImage, 15 - this.cardIds[this.playerIndex] * 16, 15, 20);
    }

    public void drawAttackEffect(Graphics graphics, int x, int y) {
        // Draws frames 0-5 of the 33 px wide attackSprite, one per call. The seventh call ends the
        // effect, resets animStep2 and advances the turn instead of drawing.
        if (this.animStep2 > 5) {
            // Phase 99 becomes phase 7 with an 80-tick message from helpTexts[4], wrapped at 165
            // px.
            if (this.phase == 99) {
                this.phase = 7;
                this.messageTimer = 80;
                this.wrapText(this.helpTexts[4], 165);
            }

            this.animStep2 = 0;
            this.isWaitingInput = false;
            if (this.gameState > 1) {
                this.delay2 = 0;
                this.nextRound();
            }

            this.nextTurn();
        } else {
            graphics.setClip(x, y, 33, 42);
            graphics.drawImage(this.attackSprite, x - this.animStep2 * 33, y, 20);
            ++this.animStep2;
        }

    }

    public void drawProjectileAnim(Graphics graphics) {
        // cardTimers and cardCooldowns are read here as the x and y of the animation for entry
        // bossStage.
        graphics.setClip(this.cardTimers[this.bossStage] - this.cameraX - 5, this.cardCooldowns[this.bossStage] - this.cameraY - 18, 33, 42);
        graphics.drawImage(this.attackSprite, this.cardTimers[this.bossStage] - this.cameraX - 5 - this.attackStep * 33, this.cardCooldowns[this.bossStage] - this.cameraY - 18, 20);
    }

    public void drawMonsterAttackAnim(Graphics graphics) {
        graphics.setClip(this.players[this.targetIds[this.bossStage]].x - this.cameraX - 5, this.players[this.targetIds[this.bossStage]].y - this.cameraY - 18, 33, 42);
        // attackStep 7-12 maps to frames 0-5 by subtracting 7.
        graphics.drawImage(this.attackSprite, this.players[this.targetIds[this.bossStage]].x - this.cameraX - 5 - (this.attackStep - 7) * 33, this.players[this.targetIds[this.bossStage]].y - this.cameraY - 18, 20);
    }

    /**
     * Icons are laid out right-aligned along the bottom edge. Slot i shows player (playerIndex +
     * i) % playerCount, so the current player always comes first.
     */
    public void drawPartyIcons(Graphics graphics) {
        for(int i = 0; i < this.playerCount; ++i) {
            // the current player's icon blinks
            if (i != 0 || this.frameCounter % 2 != 0) {
                graphics.setClip(this.screenWidth - this.playerCount * 16 + i * 16, this.screenHeight - 14, 16, 14);
                graphics.drawImage(this.controlImage, this.screenWidth - this.playerCount * 16 + i * 16 - this.cardIds[(this.playerIndex + i) % this.playerCount] * 16, this.screenHeight - 14, 20);
            }
        }

    }

    /**
     * Draws a three-frame animated coin and four digits from the 9x15 digit strip frameImages[7].
     * The thousands digit is value / 1000, so only values 0-9999 map onto digit frames. For
     * example, 1234 shows 1, 2, 3, 4.
     */
    public void drawMoneyCounter(Graphics graphics, int x, int y, short value) {
        graphics.setClip(x, y, 20, 24);
        graphics.drawImage(this.goldImage, x - 20 - this.frameCounter % 3 * 20, y, 20);
        graphics.setClip(x + 24, y + 2, 9, 15);
        graphics.drawImage(this.frameImages[7], x + 24 - value / 1000 * 9, y + 2, 20);
        graphics.setClip(x + 24 + 9, y + 2, 9, 15);
        graphics.drawImage(this.frameImages[7], x + 24 + 9 - value % 1000 / 100 * 9, y + 2, 20);
        graphics.setClip(x + 24 + 18, y + 2, 9, 15);
        graphics.drawImage(this.frameImages[7], x + 24 + 18 - value % 1000 % 100 / 10 * 9, y + 2, 20);
        graphics.setClip(x + 24 + 27, y + 2, 9, 15);
        graphics.drawImage(this.frameImages[7], x + 24 + 27 - value % 1000 % 100 % 10 * 9, y + 2, 20);
    }

    /**
     * Draws a full-width dollar sign and two digits, so value must be in 0-99. For example, 57
     * shows frame 5, then frame 7.
     */
    public void drawSmallNumber(Graphics graphics, int x, int y, byte value) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(15718267);
        graphics.drawString("\uff04", x, y, 20);
        graphics.setClip(x + 13, y, 9, 15);
        graphics.drawImage(this.frameImages[7], x + 13 - value / 10 * 9, y, 20);
        graphics.setClip(x + 13 + 9, y, 9, 15);
        graphics.drawImage(this.frameImages[7], x + 13 + 9 - value % 10 * 9, y, 20);
    }

    public void drawSellConfirmPage(Graphics graphics) {
        this.drawScene2(graphics);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(this.imgEnemy, 82, 41, 20);

        for(int i = 0; i < 4; ++i) {
            graphics.drawImage(this.frameImages[2], (this.screenWidth - 150) / 2, 75 + i * 32, 20);
            graphics.drawImage(this.frameImages[2], this.screenWidth / 2 + 45, 75 + i * 32, 20);
            graphics.drawImage(this.frameImages[0], this.screenWidth / 2 - 60, 75 + i * 32, 20);
            graphics.drawImage(this.frameImages[0], this.screenWidth / 2, 75 + i * 32, 20);
        }

        graphics.drawImage(this.frameImages[1], 0, this.screenHeight - 22, 20);
        this.drawOutlinedText(graphics, "确定", 4, this.screenHeight - 20, 16448209, 6629904);
        this.drawOutlinedText(graphics, "树妖的卡片店", 999, 84, 16511943, 4593412);
        graphics.setColor(6629904);
        graphics.drawString("乐意为您效劳", 72, 115, 20);
        graphics.drawString("购买", 66, 147, 20);
        graphics.drawString("售出", 108, 147, 20);
        graphics.drawString("离开", 146, 147, 20);
        // Redraws the selected option outlined over its plain label. cursor2 0, 1 and 2 stand for
        // the three options, 38 px apart.
        if (this.cursor2 == 0) {
            this.drawOutlinedText(graphics, "购买", 66, 147, 16448209, 6629904);
        } else if (this.cursor2 == 1) {
            this.drawOutlinedText(graphics, "售出", 108, 147, 16448209, 6629904);
        } else if (this.cursor2 == 2) {
            this.drawOutlinedText(graphics, "离开", 146, 147, 16448209, 6629904);
        }

        graphics.setClip(80 + this.cursor2 * 38, 178, 7, 5);
        graphics.drawImage(this.arrowImages[2], 80 - this.frameCounter % 2 * 7 + this.cursor2 * 38, 178, 20);
        this.drawSmallNumber(graphics, 102, 206, this.players[this.playerIndex].speed);
    }

    public void drawItemShopPage(Graphics graphics) {
        this.drawScene2(graphics);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(this.imgEnemy, 82, 20, 20);

        for(int i = 0; i < 3; ++i) {
            graphics.drawImage(this.frameImages[2], (this.screenWidth - 150) / 2, 54 + i * 32, 20);
            graphics.drawImage(this.frameImages[2], this.screenWidth / 2 + 45, 54 + i * 32, 20);
            graphics.drawImage(this.frameImages[0], this.screenWidth / 2 - 60, 54 + i * 32, 20);
            graphics.drawImage(this.frameImages[0], this.screenWidth / 2, 54 + i * 32, 20);
        }

        graphics.drawImage(this.frameImages[8], 142, 125, 20);
        graphics.drawImage(this.frameImages[1], 0, this.screenHeight - 22, 20);
        this.drawOutlinedText(graphics, "购买", 4, this.screenHeight - 20, 16448209, 6629904);
        graphics.drawImage(this.frameImages[5], this.screenWidth - 42, this.screenHeight - 22, 20);
        this.drawOutlinedText(graphics, "离开", this.screenWidth - 35, this.screenHeight - 20, 16448209, 6629904);
        this.drawSmallNumber(graphics, 76, 125, this.players[this.playerIndex].speed);
        // Items are indexed cardSlot * 10 + cursor2. levelUnlocked and durations have 30 entries,
        // so cardSlot stays in 0-2 and cursor2 in 0-9. A duration is shown only for unlocked
        // items.
        if (this.levelUnlocked[this.cardSlot * 10 + this.cursor2] != 0) {
            this.drawSmallNumber(graphics, 144, 127, this.durations[this.cardSlot * 10 + this.cursor2]);
        }

        this.drawBox(graphics, 44, 150, 150, 74, 16485126, 16777215, 8540161);
        graphics.setClip(58, 62, 18, 80);
        graphics.drawImage(this.barImages[1], 58, 62, 20);
        // The page marker blinks: visible for 4 of every 8 frames, 23 px lower for each page.
        if (this.frameCounter % 8 <= 3) {
            graphics.setClip(62, 68 + this.cardSlot * 23, 10, 23);
            graphics.drawImage(this.barImages[1], 44, 62, 20);
        }

        // ten cards per page, laid out in two rows of five
        int index = this.cardSlot * 10;

        // The loop runs on index over the ten items of the page. slot counts 0-9 alongside it.
        for(int slot = 0; index < (this.cardSlot + 1) * 10; ++slot) {
            graphics.setClip(77 + 21 * (slot % 5), 57 + 32 * (slot < 5 ? 0 : 1), 20, 26);
            if (this.levelUnlocked[index] != 0) {
                // cardImage is a grid six cards wide with 20x26 cells. Item index picks column
                // index % 6 and row index / 6. For example, item 13 is column 1, row 2.
                graphics.drawImage(this.cardImage, 77 + 21 * (slot % 5) - index % 6 * 20, 57 + 32 * (slot < 5 ? 0 : 1) - index / 6 * 26, 20);
            } else {
                // Locked items all show the cell at (100, 156), which is column 5, row 6 of the
                // same grid.
                graphics.drawImage(this.cardImage, 77 + 21 * (slot % 5) - 100, 57 + 32 * (slot < 5 ? 0 : 1) - 156, 20);
            }

            if (this.cursor2 == slot) {
                if (this.cardSlot == 0) {
                    graphics.setColor(16726442);
                } else if (this.cardSlot == 1) {
                    graphics.setColor(26624);
                } else if (this.cardSlot == 2) {
                    graphics.setColor(7112410);
                }

                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                graphics.drawString(this.itemNames[index], 52, 157, 20);
                // Items 12 and 13 get a wider leading indent before the count and text.
                if (index != 12 && index != 13) {
                    this.wrapText("         \u3010\u00d7" + this.players[this.playerIndex].cells[index] + "\u3011\uff1a" + this.flavorTexts[index], 135);
                } else {
                    this.wrapText("            \u3010\u00d7" + this.players[this.playerIndex].cells[index] + "\u3011\uff1a" + this.flavorTexts[index], 135);
                }

                graphics.setColor(8540161);
                this.drawTextPage(graphics, 49, 157, 2);
            }

            ++index;
        }

        // The selection cursor is visible on 2 of every 4 frames.
        if (this.frameCounter % 4 <= 1) {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.cursorImage, 76 + 21 * (this.cursor2 % 5), 56 + 32 * (this.cursor2 < 5 ? 0 : 1), 20);
        }

    }

    public void drawSellPage(Graphics graphics) {
        this.drawScene2(graphics);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(this.imgEnemy, 88, 20, 20);
        graphics.drawImage(this.frameImages[8], 167, 23, 20);
        graphics.drawImage(this.frameImages[1], 0, this.screenHeight - 22, 20);
        this.drawOutlinedText(graphics, "出售", 4, this.screenHeight - 20, 16448209, 6629904);
        graphics.drawImage(this.frameImages[5], this.screenWidth - 42, this.screenHeight - 22, 20);
        this.drawOutlinedText(graphics, "离开", this.screenWidth - 35, this.screenHeight - 20, 16448209, 6629904);
        this.drawCardPanel(graphics, 20);
        this.drawSmallNumber(graphics, 37, 24, this.players[this.playerIndex].speed);
        // When the player holds no key in this slot, the price shows 0. Otherwise it shows
        // itemPrices[sellIndex].
        if (this.players[this.playerIndex].keys[this.cardSlot] == 0) {
            this.drawSmallNumber(graphics, 169, 25, (byte)0);
        } else {
            this.drawSmallNumber(graphics, 169, 25, this.itemPrices[this.sellIndex]);
        }

    }

    // loads the image pack off the UI thread
    static class ImageLoader extends Thread {
        private final GameCanvas canvas;

        ImageLoader(GameCanvas canvas) {
            this.canvas = canvas;
        }

        public void run() {
            this.canvas.readPack("image.pak");
            this.canvas.loading = 0;
        }
    }
}
