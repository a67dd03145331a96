import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

// Game canvas: player movement, tile collision and scripted camera pans
public class GameCanvas extends FullCanvas {
    Random random;
    GameState[] players = new GameState[4];
    int canvasWidth = 240;
    int canvasHeight = 320;
    short[][] map;                 // Tile map, indexed [row][column]
    int mapWidth;
    int mapHeight;
    int camX;
    int camY;
    byte currentPlayerIndex;
    byte turn;
    boolean jumping;
    boolean falling;
    boolean dropping;
    boolean landed;
    boolean climbing;
    boolean screenLocked;          // Horizontal movement is bounded by the screen instead of the map
    byte phase = 0;
    byte[] panEvents = new byte[4];    // -1 when a pan has no pause/event attached
    int[] panOffsetX = new int[4];
    int[] panOffsetY = new int[4];
    int panDoneX;
    int panDoneY;
    Image background;              // Background image
    Image[] buttonFrames;          // Button frame images
    int gameState = 0;             // Current game state
    protected boolean isRunning = false;  // Whether running
    int msgTimer = 0;              // Message timer
    byte anim = 0;                 // Animation frame
    int selValue = 0;              // Selection value
    byte actionType = 0;           // Action type
    byte action = 0;               // Action code
    short objX = 0;
    short objY = 80;
    int angleIdx = 0;              // Aiming angle index
    boolean climbDown = false;
    boolean reachedLadder = false;
    boolean collideDown = false;
    boolean panning = false;
    int tick = 0;
    byte switchState = 0;
    byte gateState = 0;
    byte pendingAction = 0;        // Event code run once the camera pan ends
    byte panIndex = 0;
    byte panWait = -1;             // Pause counter while a pan waits on its event
    boolean ready;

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

    // Moves the camera by (stepX, stepY) per call until targetX/targetY have been covered
    public void panCamera(int stepX, int stepY, int targetX, int targetY) {
        // While the current pan has an event attached, the camera holds still for six calls first;
        // when the counter reaches 6 the stored pan offsets are cleared before any movement
        // starts.
        if (panEvents[panIndex] != -1 && panWait <= 5) {
            panWait++;
            if (panWait == 6) {
                panOffsetX[panIndex] = 0;
                panOffsetY[panIndex] = 0;
            }
        } else {
            if (panDoneX < targetX) {
                // The last step is clipped so the distance covered never overshoots the target.
                // With a step of -8, a target of 20 and 16 already covered, the step becomes -4.
                if (panDoneX + Math.abs(stepX) > targetX) {
                    stepX = sign(stepX) * (targetX - panDoneX);
                }
                camX += stepX;
                // Distance covered is counted as an absolute value, so targets are positive
                // magnitudes whatever the direction of travel.
                panDoneX += Math.abs(stepX);
            }
            if (panDoneY < targetY) {
                if (panDoneY + Math.abs(stepY) > targetY) {
                    stepY = sign(stepY) * (targetY - panDoneY);
                }
                camY += stepY;
                panDoneY += Math.abs(stepY);
            }
            // After arriving, a pan with an event waits six more calls, with the counter running
            // from 6 to 12, before it finishes.
            if (panDoneX == targetX && panDoneY == targetY) {
                if (panEvents[panIndex] != -1 && panWait <= 11 && panWait >= 6) {
                    panWait++;
                } else {
                    panWait = -1;
                    panning = false;
                    if (panEvents[panIndex] != -1) {
                        panEvents[panIndex] = -1;
                        // When no further pan follows, the index resets to 0 and the method
                        // returns before the message is shown. A pending action then refocuses on
                        // the current player instead of ending the pan.
                        if (!nextPan()) {
                            panIndex = 0;
                            if (pendingAction != 0) {
                                focusPlayer(currentPlayerIndex);
                            } else {
                                endPan();
                            }
                            return;
                        }
                        phase = 7;
                        msgTimer = 80;
                        showMessage(messages[4], 165);
                    } else if (pendingAction != 0) {
                        // The pending action code is consumed here and cleared afterwards, so each
                        // code runs once per finished pan.
                        switch (pendingAction) {
                            case 43:
                                onPanEvent43();
                                break;
                            case 44:
                                onPanEvent44();
                                break;
                            case 46:
                                switchState = 3;
                                break;
                            case 48:
                                gateState = 3;
                                break;
                            case 49:
                                onPanEvent49();
                                break;
                            default:
                                break;
                        }
                        pendingAction = 0;
                    } else if (players[currentPlayerIndex].energy > 0) {
                        anim = 1;
                    } else if (actionType == 0) {
                        action = 0;
                    }
                }
            }
        }
    }

    // Moves a player one step: 0 left, 1 up, 2 right, 3 down, 4 jump, 5 fall, 6/7 diagonal jumps
    public void movePlayer(int dir, int index) {
        // The default limit of 10 is at least as large as every step below, so a step is only
        // shortened when a collision or bound lowers the limit. Collision limits apply only when
        // gameState is above 1 or the screen is locked.
        int limit = 10;
        if (gameState > 1 || screenLocked) {
            if (players[index].frame >= 4) {
                players[index].frame = 1;
            } else {
                players[index].frame++;
            }
            // Near the bottom of the map the tile lookups are skipped, so row indexes past the map
            // are never read.
            if (players[index].y + 24 >= mapHeight) {
                limit = 10;
            } else if (dir == 0) {
                if (players[index].x <= 4) {
                    limit = players[index].x;
                } else if (players[index].x / 32 == 0) {
                    limit = 10;
                } else if (players[index].y >= 32) {
                    short topTile = map[players[index].y / 32][players[index].x / 32 - 1];
                    short bottomTile = map[(players[index].y + 23) / 32][players[index].x / 32 - 1];
                    if (topTile >= 101 && topTile <= 121 || bottomTile >= 101 && bottomTile <= 121) {
                        // Solid tiles in the 101..121 range to the left cap the move, so the
                        // player stops 4 pixels inside the current column. At x = 70 the limit is
                        // 70 + 4 - 64 = 10.
                        limit = players[index].x + 4 - players[index].x / 32 * 32;
                    }
                }
            } else if (dir == 2) {
                if (screenLocked) {
                    // With the screen locked, the right bound is the canvas width rather than the
                    // map width. The player is treated as 24 pixels wide.
                    if (players[index].x + 24 >= canvasWidth - 4) {
                        limit = canvasWidth - players[index].x - 24;
                    }
                } else if (players[index].x + 24 >= mapWidth - 4) {
                    limit = mapWidth - players[index].x - 24;
                } else if ((players[index].x + 24) / 32 >= mapWidth / 32) {
                    limit = 10;
                } else if (players[index].y >= 32) {
                    short topTile = map[players[index].y / 32][(players[index].x + 24) / 32 + 1];
                    short bottomTile = map[(players[index].y + 23) / 32][(players[index].x + 24) / 32 + 1];
                    if (topTile >= 101 && topTile <= 121 || bottomTile >= 101 && bottomTile <= 121) {
                        // The player may move up to 4 pixels past the edge of the next column when
                        // it holds a 101..121 tile. Tiles above 1000 stop the player flush at that
                        // edge instead.
                        limit = ((players[index].x + 24) / 32 + 1) * 32 - players[index].x - 24 + 4;
                    } else if (topTile > 1000 || bottomTile > 1000) {
                        limit = ((players[index].x + 24) / 32 + 1) * 32 - players[index].x - 24;
                    }
                }
            } else if (dir == 4) {
                if (players[index].y >= 32) {
                    // Head checks sample columns x+11 and x+15 in the row above, so the limit
                    // stops a jump at the top of the current row.
                    short leftTile = map[players[index].y / 32 - 1][(players[index].x + 11) / 32];
                    short rightTile = map[players[index].y / 32 - 1][(players[index].x + 15) / 32];
                    if (leftTile > 1000 || leftTile >= 101 && leftTile <= 118 || leftTile >= 201 && leftTile <= 215 || rightTile > 1000 || rightTile >= 101 && rightTile <= 118
                            || rightTile >= 201 && rightTile <= 215) {
                        limit = players[index].y - players[index].y / 32 * 32;
                    }
                }
            } else if (dir == 5) {
                // The player is 24 pixels tall, so feet sit at y+24. The three probe pairs sample
                // the row below at foot, lower and middle heights.
                short footLeft = map[(players[index].y + 24) / 32 + 1][(players[index].x + 11) / 32];
                short footRight = map[(players[index].y + 24) / 32 + 1][(players[index].x + 15) / 32];
                short lowLeft = map[(players[index].y + 18) / 32 + 1][(players[index].x + 11) / 32];
                short lowRight = map[(players[index].y + 18) / 32 + 1][(players[index].x + 15) / 32];
                short midLeft = map[(players[index].y + 12) / 32 + 1][(players[index].x + 11) / 32];
                short midRight = map[(players[index].y + 12) / 32 + 1][(players[index].x + 15) / 32];
                // Tiles 124 and 127 at the lower probe give a resting height 6 pixels into the
                // tile. Tile 143 at the middle probe gives a resting height 12 pixels into the
                // tile.
                if (lowLeft != 124 && lowLeft != 127 && lowRight != 124 && lowRight != 127) {
                    if (midLeft == 143 && midRight == 143) {
                        limit = ((players[index].y + 12) / 32 + 1) * 32 + 12 - players[index].y - 24;
                    } else if (footLeft > 1000 || footLeft >= 101 && footLeft <= 131 || footLeft >= 201 && footLeft <= 215 || footLeft >= 170 && footLeft <= 174
                            || footLeft == 231 || footLeft == 48 || footRight > 1000 || footRight >= 101 && footRight <= 131 || footRight >= 201 && footRight <= 215
                            || footRight >= 170 && footRight <= 174 || footRight == 231 || footRight == 48) {
                        limit = ((players[index].y + 24) / 32 + 1) * 32 - players[index].y - 24;
                    }
                } else {
                    limit = ((players[index].y + 18) / 32 + 1) * 32 + 6 - players[index].y - 24;
                }
            }
        }
        switch (dir) {
            case 0:
                if (limit < 4) {
                    players[index].x -= limit;
                    break;
                }
                players[index].x -= 4;
                // The objX and objY counters follow player motion only while the current player is
                // away from the map edges by half a screen, where the view scrolls.
                if (players[currentPlayerIndex].x >= canvasWidth / 2 && players[currentPlayerIndex].x < mapWidth - canvasWidth / 2) {
                    objX++;
                }
                break;
            case 1:
                if (players[index].y >= 4) {
                    players[index].y -= 4;
                    if (players[currentPlayerIndex].y > canvasHeight / 2 && players[currentPlayerIndex].y < mapHeight - canvasHeight / 2) {
                        objY++;
                    }
                }
                break;
            case 2:
                if (limit < 4) {
                    players[index].x += limit;
                    break;
                }
                players[index].x += 4;
                if (players[currentPlayerIndex].x >= canvasWidth / 2 && players[currentPlayerIndex].x < mapWidth - canvasWidth / 2) {
                    objX--;
                }
                break;
            case 3:
                if (!climbing && !collideDown) {
                    // While climbing down, movement stops once the feet would reach the map
                    // bottom.
                    if (climbDown && players[index].y + 28 >= mapHeight) {
                        break;
                    }
                    players[index].y += 4;
                    if (players[currentPlayerIndex].y > canvasHeight / 2 && players[currentPlayerIndex].y < mapHeight - canvasHeight / 2) {
                        objY--;
                    }
                    break;
                }
                if (players[index].y + 28 >= mapHeight) {
                    break;
                }
                // Landing on a 101..118 or 201..215 tile snaps the player so the feet rest on top
                // of that tile.
                if (map[(players[index].y + 28) / 32][(players[index].x + 11) / 32] >= 101
                        && map[(players[index].y + 28) / 32][(players[index].x + 11) / 32] <= 118 || map[(players[index].y + 28) / 32][(players[index].x
                        + 11) / 32] >= 201 && map[(players[index].y + 28) / 32][(players[index].x + 11) / 32] <= 215) {
                    players[index].y = (players[index].y + 28) / 32 * 32 - 24;
                    break;
                }
                players[index].y += 4;
                if (players[currentPlayerIndex].y > canvasHeight / 2 && players[currentPlayerIndex].y < mapHeight - canvasHeight / 2) {
                    objY--;
                }
                break;
            case 4:
                // Rising part of a jump: steps shrink 10, 7, 5, 3
                if (players[index].airStep < 7 && canMove(1)) {
                    if (players[index].airStep <= 1) {
                        if (limit < 10) {
                            players[index].y -= limit;
                        } else {
                            players[index].y -= 10;
                        }
                    } else if (players[index].airStep <= 2) {
                        if (limit < 7) {
                            players[index].y -= limit;
                        } else {
                            players[index].y -= 7;
                        }
                    } else if (players[index].airStep <= 5) {
                        if (limit < 5) {
                            players[index].y -= limit;
                        } else {
                            players[index].y -= 5;
                        }
                    } else if (limit < 3) {
                        players[index].y -= limit;
                    } else {
                        players[index].y -= 3;
                    }
                    if (players[currentPlayerIndex].y >= canvasHeight / 2 && players[currentPlayerIndex].y < mapHeight - canvasHeight / 2) {
                        if (players[index].airStep <= 2) {
                            objY += 2;
                        } else {
                            objY++;
                        }
                    }
                    players[index].airStep++;
                    break;
                }
                jumping = false;
                falling = true;
                if (!canMove(1)) {
                    // A jump that ends because the head is blocked mirrors airStep, 7 - n, so the
                    // fall starts at a speed matching how far the rise got. A jump that reaches
                    // its peak starts falling from 0.
                    players[index].airStep = 7 - players[index].airStep;
                    break;
                }
                players[index].airStep = 0;
                break;
            case 5:
                // Falling: steps grow 3, 5, 7, 10
                if (!canMove(3) && !dropping) {
                    falling = false;
                    players[index].airStep = 0;
                    break;
                }
                if (players[currentPlayerIndex].y > canvasHeight / 2 && players[currentPlayerIndex].y <= mapHeight - canvasHeight / 2) {
                    if (players[index].airStep < 4) {
                        objY--;
                    } else if (limit >= 7) {
                        objY -= 2;
                    } else if (limit >= 4) {
                        objY--;
                    }
                }
                if (players[index].airStep <= 0) {
                    dropping = false;
                    if (limit < 3) {
                        players[index].y += limit;
                    } else {
                        players[index].y += 3;
                    }
                } else if (players[index].airStep <= 3) {
                    if (limit < 5) {
                        players[index].y += limit;
                    } else {
                        players[index].y += 5;
                    }
                } else if (players[index].airStep <= 4) {
                    if (limit < 7) {
                        players[index].y += limit;
                    } else {
                        players[index].y += 7;
                    }
                } else if (limit < 10) {
                    players[index].y += limit;
                    landed = true;
                } else {
                    players[index].y += 10;
                }
                players[index].airStep++;
                break;
            case 6:
                // Diagonal jumps move exactly one 32-pixel tile on each axis with no collision
                // check.
                players[index].x -= 32;
                players[index].y -= 32;
                break;
            case 7:
                players[index].x += 32;
                players[index].y -= 32;
                break;
            default:
                break;
        }
    }

    // Tile collision check for the current player: 0 left, 1 up, 2 right, 3 down
    public boolean canMove(int dir) {
        int x = players[currentPlayerIndex].x;
        int y = players[currentPlayerIndex].y;
        int checkL1 = 0;
        int checkL2 = 0;
        int checkL3 = 0;
        int checkL4 = 0;
        int checkL5 = 0;
        int checkL6 = 0;
        int checkL7 = 0;
        int checkL8 = 0;
        int checkL9 = 0;
        if (dir == 0) {
            if (x >= 32 && y >= 0) {
                short hereTop = map[y / 32][x / 32];
                short hereBottom = map[(y + 23) / 32][x / 32];
                short leftMidTop = map[(y + 10) / 32][x / 32 - 1];
                short leftMidBottom = map[(y + 14) / 32][x / 32 - 1];
                short leftTop = map[y / 32][x / 32 - 1];
                short leftBottom = map[(y + 23) / 32][x / 32 - 1];
                if (hereTop >= 101 && hereTop <= 118 || hereTop >= 201 && hereTop <= 215 || hereBottom >= 101 && hereBottom <= 118 || hereBottom >= 201 && hereBottom <= 215) {
                    // The current column holds a solid 101..118 or 201..215 tile. The x + 4 test
                    // against the end of that column always holds for non-negative x, so this
                    // branch blocks.
                    if (x + 4 <= x / 32 * 32 + 32) {
                        return false;
                    }
                } else if (hereBottom >= 1190) {
                    if (x <= x / 32 * 32 + 32) {
                        return false;
                    }
                } else if (leftMidTop <= 1000 && leftMidBottom <= 1000) {
                    if (leftTop >= 1000) {
                        // The left side is open at mid height, but a tile above 1000 at the top or
                        // bottom corner nudges y to step the player around the corner.
                        players[currentPlayerIndex].y += 28 - players[currentPlayerIndex].y % 32;
                    } else if (leftBottom > 1000) {
                        players[currentPlayerIndex].y -= (players[currentPlayerIndex].y + 20) % 32;
                    }
                } else if (x == x / 32 * 32) {
                    // At a column boundary a tile of 1190 or more at mid height only blocks when
                    // the player is at least 20 pixels into the row.
                    if (leftMidTop >= 1190 && leftMidBottom < 1000 && y >= y / 32 * 32 + 20) {
                        return true;
                    }
                    return false;
                }
                return true;
            }
            return true;
        }
        if (dir == 1) {
            // In the top row there is no row above to test, so upward movement is allowed.
            if (y < 32) {
                return true;
            }
            short aboveLeft = map[y / 32 - 1][(x + 5) / 32];
            short aboveRight = map[y / 32 - 1][(x + 19) / 32];
            short aboveEdgeLeft = map[y / 32 - 1][x / 32];
            short aboveEdgeRight = map[y / 32 - 1][(x + 23) / 32];
            short rowLeft = map[y / 32][x / 32];
            short rowRight = map[y / 32][(x + 23) / 32];
            short rowMidLeft = map[y / 32][(x + 11) / 32];
            short rowMidRight = map[y / 32][(x + 15) / 32];
            short bottomLeft = map[(y + 23) / 32][x / 32];
            if (rowMidLeft <= 1000 && (aboveLeft < 101 || aboveLeft > 118) && (aboveLeft < 201 || aboveLeft > 215) && rowMidRight <= 1000 && (aboveRight < 101 || aboveRight > 118)
                    && (aboveRight < 201 || aboveRight > 215)) {
                if (rowLeft >= 1000) {
                    // Open headroom above. A corner tile above 1000 shifts x to line the player up
                    // with the opening.
                    players[currentPlayerIndex].x += 32 - players[currentPlayerIndex].x % 32;
                } else if (rowRight > 1000) {
                    players[currentPlayerIndex].x -= (players[currentPlayerIndex].x + 24) % 32;
                }
            } else if (rowMidLeft < 1190 && rowMidRight < 1190) {
                if (rowMidLeft > 1000 && rowMidLeft < 1190 || rowMidRight > 1000 && rowMidRight < 1190) {
                    if (y <= y / 32 * 32 + 28) {
                        return false;
                    }
                } else if (y == y / 32 * 32) {
                    return false;
                }
            } else if (y <= y / 32 * 32 + 20) {
                return false;
            }
            // On a 143 ladder tile at its 12-pixel resting height, a player in moveState 4 is
            // switched to 3 and blocked.
            if (bottomLeft == 143 && y + 24 == (y + 24) / 32 * 32 + 12 && players[currentPlayerIndex].moveState == 4) {
                players[currentPlayerIndex].moveState = 3;
                return false;
            }
            return true;
        }
        if (dir == 2) {
            // At the right edge of the map, and for negative y, no tiles are tested and movement
            // is allowed.
            if (x + 24 < mapWidth - 4 && y >= 0) {
                short edgeTop = map[y / 32][(x + 24) / 32];
                short edgeBottom = map[(y + 23) / 32][(x + 24) / 32];
                short edgeMidTop = map[(y + 10) / 32][(x + 24) / 32];
                short edgeMidBottom = map[(y + 14) / 32][(x + 24) / 32];
                short cornerTop = map[y / 32][(x + 24) / 32];
                short cornerBottom = map[(y + 23) / 32][(x + 24) / 32];
                if (edgeTop >= 101 && edgeTop <= 118 || edgeTop >= 201 && edgeTop <= 215 || edgeBottom >= 101 && edgeBottom <= 118 || edgeBottom >= 201 && edgeBottom <= 215) {
                    if (players[currentPlayerIndex].moveState != 3 && players[currentPlayerIndex].moveState != 4) {
                        // In moveStates 3 and 4 the right check blocks at any offset. Otherwise it
                        // allows 4 pixels of overlap.
                        if (x + 24 - 4 >= (x + 24) / 32 * 32) {
                            return false;
                        }
                    } else if (x + 24 >= (x + 24) / 32 * 32) {
                        return false;
                    }
                } else if (edgeBottom >= 1190) {
                    if (x + 24 <= (x + 24) / 32 * 32) {
                        return false;
                    }
                } else if (edgeMidTop <= 1000 && edgeMidBottom <= 1000) {
                    if (cornerTop >= 1000) {
                        players[currentPlayerIndex].y += 28 - players[currentPlayerIndex].y % 32;
                    } else if (cornerBottom > 1000) {
                        players[currentPlayerIndex].y -= (players[currentPlayerIndex].y + 20) % 32;
                    }
                } else if (x + 24 >= (x + 24) / 32 * 32) {
                    if (edgeMidTop >= 1190 && edgeMidBottom < 1000 && y >= y / 32 * 32 + 20) {
                        return true;
                    }
                    return false;
                }
                return true;
            }
            return true;
        }
        if (dir == 3) {
            // Once the feet fall below the map, the player dies only after going 10 pixels further
            // than the map height.
            if (y + 24 < mapHeight && y + 24 >= 0) {
                short footMidLeft = map[(y + 24) / 32][(x + 11) / 32];
                short footMidRight = map[(y + 24) / 32][(x + 15) / 32];
                short footLeft = map[(y + 24) / 32][(x + 4) / 32];
                short footRight = map[(y + 24) / 32][(x + 20) / 32];
                short footEdgeLeft = map[(y + 24) / 32][x / 32];
                short footEdgeRight = map[(y + 24) / 32][(x + 23) / 32];
                if (footMidLeft <= 1000 && (footMidLeft < 101 || footMidLeft > 131) && (footMidLeft < 201 || footMidLeft > 215) && (footMidLeft < 170 || footMidLeft > 174) && footMidLeft != 231
                        && footMidLeft != 48 && footMidLeft != 555 && footMidRight <= 1000 && (footMidRight < 101 || footMidRight > 131) && (footMidRight < 201 || footMidRight > 215)
                        && (footMidRight < 170 || footMidRight > 174) && footMidRight != 231 && footMidRight != 48 && footMidRight != 555) {
                    // Tiles 142 and 45 under the feet set health to 0.
                    if (footMidLeft == 142 || footMidLeft == 45 || footMidRight == 142 || footMidRight == 45) {
                        players[currentPlayerIndex].health = 0;
                        return false;
                    }
                    if (footLeft >= 101 && footLeft <= 118 || footLeft >= 201 && footLeft <= 215) {
                        // Tiles partly under the feet shift x so the player drops through the gap
                        // between them.
                        players[currentPlayerIndex].x += 32 - (players[currentPlayerIndex].x + 4) % 32;
                    } else if (footRight >= 101 && footRight <= 118 || footRight >= 201 && footRight <= 215) {
                        players[currentPlayerIndex].x -= (players[currentPlayerIndex].x + 20) % 32;
                    } else if (footEdgeLeft > 1000) {
                        players[currentPlayerIndex].x += 32 - players[currentPlayerIndex].x % 32;
                    } else if (footEdgeRight > 1000) {
                        players[currentPlayerIndex].x -= (players[currentPlayerIndex].x + 24) % 32;
                    } else if (footEdgeLeft == 143 && footEdgeRight == 143) {
                        if (players[currentPlayerIndex].moveState != 3 && players[currentPlayerIndex].moveState != 4) {
                            // Standing on 143 tiles at a 12-pixel offset grabs the ladder.
                            // moveState 3 holds the player and moveState 4 is climbing down.
                            if (y + 24 == (y + 24) / 32 * 32 + 12) {
                                reachedLadder = true;
                                players[currentPlayerIndex].moveState = 3;
                                return false;
                            }
                        } else if (y + 24 == (y + 24) / 32 * 32 + 12 && players[currentPlayerIndex].moveState != 4) {
                            if (climbDown) {
                                players[currentPlayerIndex].moveState = 4;
                            } else {
                                players[currentPlayerIndex].moveState = 3;
                            }
                            return false;
                        }
                    }
                } else {
                    if (collideDown) {
                        // With collideDown set, only solid 101..118 or 201..215 tiles at an exact
                        // row boundary stop the player.
                        if ((footMidLeft >= 101 && footMidLeft <= 118 || footMidLeft >= 201 && footMidLeft <= 215 || footMidRight >= 101 && footMidRight <= 118
                                || footMidRight >= 201 && footMidRight <= 215) && y + 24 == (y + 24) / 32 * 32) {
                            return false;
                        }
                        return true;
                    }
                    if (dropping && (footMidLeft > 1000 || footMidLeft >= 101 && footMidLeft <= 118 || footMidLeft >= 201 && footMidLeft <= 215 || footMidRight > 1000
                            || footMidRight >= 101 && footMidRight <= 118 || footMidRight >= 201 && footMidRight <= 215)) {
                        dropping = false;
                        if (!climbing) {
                            players[currentPlayerIndex].moveState = 2;
                        }
                    }
                    // Tiles 170..174 let the player pass when the body centre is 14..19 pixels
                    // into the tile.
                    if (footMidLeft >= 170 && footMidLeft <= 174 && (x + 12) % 32 >= 14 && (x + 12) % 32 <= 19) {
                        return true;
                    }
                    if (footMidLeft != 127 && footMidRight != 127 && footMidLeft != 124 && footMidRight != 124) {
                        if (footMidLeft > 1000 && footMidLeft < 1190 || footMidRight > 1000 && footMidRight < 1190) {
                            // Tiles from 1001 to 1189 stop the player 4 pixels early. Other tiles
                            // stop the player at the exact boundary.
                            if (y + 20 >= (y + 24) / 32 * 32) {
                                return false;
                            }
                        } else if (y + 24 == (y + 24) / 32 * 32) {
                            return false;
                        }
                    } else if (y + 24 == (y + 24) / 32 * 32 + 6) {
                        return false;
                    }
                }
                return true;
            }
            if (y + 10 >= mapHeight) {
                players[currentPlayerIndex].health = 0;
            }
            return true;
        }
        return true;
    }

    // True while climbing and both tiles at the player's middle row are climbable
    public boolean isOnClimbTile() {
        if (!climbing) {
            return false;
        }
        int x = players[currentPlayerIndex].x;
        int y = players[currentPlayerIndex].y;
        // Positions touching the map border always report false, so the tile lookups stay inside
        // the map.
        if (y > 0 && y + 24 < mapHeight && x > 0 && x + 24 < mapWidth) {
            short leftTile = map[(y + 12) / 32][x / 32];
            short rightTile = map[(y + 12) / 32][(x + 20) / 32];
            // Both sample points must be in the same range, either 132..136 or 170..176.
            if (leftTile >= 132 && leftTile <= 136 && rightTile >= 132 && rightTile <= 136 || leftTile >= 170 && leftTile <= 176 && rightTile >= 170 && rightTile <= 176) {
                return true;
            }
            return false;
        }
        return false;
    }

    // Cycles the player's animation frame through 1..4
    public void nextFrame(int index) {
        if (players[index].frame >= 4) {
            players[index].frame = 1;
        } else {
            players[index].frame++;
        }
    }

    public int sign(int value) {
        if (value > 0) {
            return 1;
        }
        if (value < 0) {
            return -1;
        }
        return 0;
    }
}
