import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {

    byte loading = 1;
    Random random;
    DirectGraphics directGraphics = null;
    GameState[] players = new GameState[4];
    int screenWidth = 240;
    int screenHeight = 320;
    byte playerIndex;
    byte cursor;
    boolean dialogOpen3;
    int delay = 30;
    int bonusDelay = 0;
    boolean initialized = false;
    protected int lastTouchX = 0;
    Image[] iconImages;
    Image[] cornerImages;
    int counter = 0;
    int gameState = 0;
    int frameCounter = 0;
    protected boolean dialogOpen2 = false;
    int spriteHeight = 0;
    int timer = 0;
    Vector items = new Vector<GameState>();
    short cardSlot = 0;
    boolean loaded = false;
    byte hitDelay = 0;
    int emptySlots = 0;
    int lastDamage = 0;
    Vector bonusItems = new Vector<GameState>();
    GameState hero = null;
    byte[] animFrames = {2, 3, 4, 5};
    byte bonusCount2 = 0;
    boolean carMoving = false;
    int effectId = 0;
    int armorCount = 0;
    int effectValue = 0;

    static class ImageLoader extends Thread {
        ImageLoader(GameCanvas canvas) {
            this.owner = canvas;
        }

        public void run() {
            this.owner.readPack("image.pak");
            this.owner.loading = 0;
        }

        private final GameCanvas owner;
    }
    /**
     * Draws one vehicle from the sprite sheet in iconImages[4] through a 24x24 clip, then, unless
     * a dialog is open or a touch is pending, counts down to dropping an item below it.
     */
    public void drawVehicle(Graphics g, GameState vehicle) {
        g.setClip(vehicle.height, vehicle.gravity, 24, 24);
        switch(vehicle.voidCount) {
            case 1:
                g.drawImage(this.iconImages[4], vehicle.height - 192, vehicle.gravity, 20);
                break;
            case 2:
                g.drawImage(this.iconImages[4], vehicle.height - 192, vehicle.gravity - 24, 20);
                break;
            case 3:
            case 4:
                int frame = 0;
                // Keeps frame in 0..3 and maps step 3 back to 1, so the cycle runs 0,1,2,1 and the
                // clip only ever shows columns 0 to 2 of the sheet.
                vehicle.frame %= 4;
                frame = vehicle.frame;
                if (frame == 3) {
                    frame = 1;
                }

                if (vehicle.level == 0) {
                    g.drawImage(this.iconImages[4], vehicle.height - frame * 24, vehicle.gravity, 20);
                } else if (vehicle.level == 2) {
                    g.drawImage(this.iconImages[4], vehicle.height - frame * 24, vehicle.gravity - 24, 20);
                }

                ++vehicle.frame;
        }

        if (!this.dialogOpen3 && !this.dialogOpen2 && this.lastTouchX == 0) {
            // When the counter reaches the target, the drop happens and a new target of 5 to 9
            // calls is drawn; Math.abs of nextInt()%5 lies in 0..4.
            if (this.lastDamage - this.emptySlots == 0) {
                this.lastDamage = 0;
                this.emptySlots = Math.abs(this.random.nextInt() % 5) + 5;
                int roll = Math.abs(this.random.nextInt() % 100);
                // item type by chance: 10% / 20% / 50% / 20%
                int itemType = 0;
                if (roll < 10) {
                    itemType = 0;
                } else if (roll < 30) {
                    itemType = 1;
                } else if (roll < 80) {
                    itemType = 2;
                } else {
                    itemType = 3;
                }

                // The item starts at the vehicle's x and 12 pixels below its top; its type goes
                // into the field read back as zone.
                this.items.addElement(new GameState(itemType, vehicle.height, vehicle.gravity + 12, 0));
            } else {
                ++this.lastDamage;
            }
        }

    }

    public void drawFallingItems(Graphics g) {
        int itemWidth = 0;
        int itemHeight = 0;
        GameState item = null;

        // Walks backwards so removeElementAt does not skip the element that shifts into the freed
        // index.
        for(int index = this.items.size() - 1; index >= 0; --index) {
            item = (GameState)this.items.elementAt(index);
            // Type 3 items stop falling once their animation has started (delta > 0); higher types
            // fall faster, e.g. type 2 moves 6 pixels per frame.
            if (!this.dialogOpen3 && !this.dialogOpen2 && (item.zone != 3 || item.delta <= 0)) {
                item.gravity += 4 + item.zone;
            }

            switch(item.zone) {
                case 0:
                    itemWidth = 17;
                    itemHeight = 17;
                    break;
                case 1:
                    itemWidth = 14;
                    itemHeight = 14;
                    break;
                case 2:
                    itemWidth = 10;
                    itemHeight = 10;
                    break;
                case 3:
                    itemWidth = 30;
                    itemHeight = 30;
            }

            if (item.zone == 3) {
                // Type 3 is removed after three animation steps or once it passes the bottom edge;
                // a hit sets the player's voidCount to 5 and starts the animation only once, while
                // delta is still 0.
                if (item.gravity > this.screenHeight || item.delta >= 3) {
                    this.items.removeElementAt(index);
                } else if (item.delta == 0 && this.intersects(item.height + 5, item.gravity + 7, 20, 17, this.players[this.playerIndex].height + 4, this.players[this.playerIndex].gravity + 2, 16, 22)) {
                    this.loaded = true;
                    this.hitDelay = 0;
                    this.players[this.playerIndex].voidCount = 5;
                    ++item.delta;
                } else if (item.delta > 0) {
                    ++item.delta;
                }

                g.setClip(item.height, item.gravity, itemWidth, itemHeight);
                g.drawImage(this.cornerImages[item.zone], item.height - item.delta * itemWidth, item.gravity, 20);
            } else {
                // The player's hit box is 16x22, inset 4 pixels from the left and 2 from the top
                // of the sprite.
                if (this.intersects(item.height, item.gravity, itemWidth, itemHeight, this.players[this.playerIndex].height + 4, this.players[this.playerIndex].gravity + 2, 16, 22) || item.gravity > this.screenHeight) {
                    if (item.gravity > this.screenHeight) {
                        this.items.removeElementAt(index);
                    } else {
                        switch(item.zone) {
                            case 0:
                                // Scores 10, 5 or 1 for types 0, 1 and 2; the cast to short wraps
                                // silently past 32767.
                                this.cardSlot = (short)(this.cardSlot + 10);
                                break;
                            case 1:
                                this.cardSlot = (short)(this.cardSlot + 5);
                                break;
                            case 2:
                                ++this.cardSlot;
                        }

                        this.items.removeElementAt(index);
                    }
                } else {
                    g.setClip(item.height, item.gravity, itemWidth, itemHeight);
                    g.drawImage(this.cornerImages[item.zone], item.height - item.delta * itemWidth, item.gravity, 20);
                }

                // delta here is the 0..2 sprite column of the spinning item, not a counter.
                ++item.delta;
                if (item.delta >= 3) {
                    item.delta = 0;
                }
            }
        }

    }

    /**
     * Puts six cars on the row at y=145 with alternating level and direction values, and places
     * the hero at (79,95) in state 3.
     */
    public void resetGame() {
        this.delay = 30;
        this.bonusDelay = 0;
        this.bonusCount2 = 0;
        this.armorCount = 0;
        int[] startX = new int[]{4, 38, 66, 99, 128, 155};
        this.bonusItems.removeAllElements();

        for(int i = 0; i < 6; ++i) {
            this.bonusItems.addElement(new GameState(startX[i], 145, i % 2, this.animFrames[i % 4], i % 2));
        }

        this.hero = new GameState(79, 95, 3, 0, 0);
    }

    public void updateTraffic() {
        GameState car = null;

        for(int index = this.bonusItems.size() - 1; index >= 0; --index) {
            car = (GameState)this.bonusItems.elementAt(index);
            // Toggles each car's sprite column between 0 and 1 on every call.
            if (car.delta > 0) {
                car.delta = 0;
            } else {
                ++car.delta;
            }

            // Only one car can be picked up at a time; carMoving blocks further pickups until
            // updatePlayer finishes the hero's down-and-up move.
            if (!this.carMoving && this.intersects(this.hero.height + 2, this.hero.gravity + 20, 11, 9, car.height + 5, car.gravity + 4, 10, 16)) {
                this.bonusItems.removeElementAt(index);
                this.effectId = car.height;
                // The first pickup after a reset does not count, because armorCount is still 0
                // then.
                if (this.armorCount != 0) {
                    ++this.bonusCount2;
                }

                this.armorCount = car.gravity;
                this.effectValue = car.level;
                this.carMoving = true;
                // Replacements alternate sides with the parity of the count, entering from the
                // right edge or from x=-20.
                if (this.bonusCount2 % 2 == 0) {
                    this.spawnCar(this.screenWidth, 0, 0);
                } else {
                    this.spawnCar(-20, 1, 1);
                }
            } else if (car.level == 0) {
                // Level 0 cars drive left and level 1 cars drive right; a car that leaves the
                // screen is replaced on the opposite side.
                car.height -= car.bonus;
                if (car.height <= -20) {
                    this.bonusItems.removeElementAt(index);
                    this.spawnCar(this.screenWidth, 0, 0);
                }
            } else {
                car.height += car.bonus;
                if (car.height >= this.screenWidth) {
                    this.bonusItems.removeElementAt(index);
                    this.spawnCar(-20, 1, 1);
                }
            }
        }

        // Once all 20 cars are used up and none remain, this sets delay and bonusDelay to 1 and 9,
        // only the first time since delay is then no longer above 1.
        if (this.bonusItems.size() == 0 && this.bonusCount2 >= 20 && this.delay > 1) {
            this.delay = 1;
            this.bonusDelay = 9;
        }

    }

    public void spawnCar(int x, int level, int direction) {
        // Caps the total of counted plus present cars at 20, reserving one slot for the car being
        // carried while carMoving is set.
        if (!this.carMoving && this.bonusCount2 + this.bonusItems.size() < 20 || this.carMoving && this.bonusCount2 + this.bonusItems.size() < 19) {
            int frameIndex = Math.abs(this.random.nextInt() % 4);
            this.bonusItems.addElement(new GameState(x, 145, level, this.animFrames[frameIndex], direction));
        }

    }

    public void drawCars(Graphics g) {
        GameState car = null;

        for(int index = this.bonusItems.size() - 1; index >= 0; --index) {
            car = (GameState)this.bonusItems.elementAt(index);
            g.setClip(car.height, car.gravity, 20, 20);
            g.drawImage(this.iconImages[7], car.height - car.delta * 20, car.gravity - car.level * 20, 20);
        }

    }

    public void drawCarIcon(Graphics g, int x, int y, int carType) {
        g.setClip(x, y, 20, 20);
        // Alternates between sheet columns 2 and 3 on even and odd frames.
        g.drawImage(this.iconImages[7], x - 2 * 20 - 20 * (this.frameCounter % 2), y - carType * 20, 20);
    }

    public void animateScore() {
        if (this.armorCount > 105) {
            this.armorCount -= 5;
        } else {
            // Moves effectId toward 179 in steps of at most 15, e.g. 170 becomes 179 rather than
            // 185.
            if (179 - this.effectId > 15) {
                this.effectId += 15;
            } else {
                this.effectId += 179 - this.effectId;
            }

            // Lowers armorCount by 20 while more than 41 remains, then counts the car and sets it
            // to 0.
            if (this.armorCount - 21 > 20) {
                this.armorCount -= 20;
            } else {
                ++this.bonusCount2;
                this.armorCount = 0;
            }
        }

    }

    public void updatePlayer() {
        // States 1 and 2 move the hero down to y=125 and back up to y=95; states 3 and 4 pace it
        // left and right between a third and two thirds of the screen width.
        if (this.hero.level == 1) {
            this.hero.gravity += 5;
            if (this.hero.gravity >= 125) {
                this.hero.level = 2;
            }
        } else if (this.hero.level == 2) {
            this.hero.gravity -= 5;
            if (this.hero.gravity <= 95) {
                // Picks the next pacing direction from the frame parity and frees the hero for the
                // next pickup.
                this.hero.level = this.frameCounter % 2 + 3;
                this.carMoving = false;
            }
        } else if (this.hero.level == 3) {
            if (this.hero.height >= this.screenWidth / 3) {
                this.hero.height -= 2;
            } else {
                this.hero.level = 4;
            }
        } else if (this.hero.level == 4) {
            if (this.hero.height + 15 <= this.screenWidth * 2 / 3) {
                this.hero.height += 2;
            } else {
                this.hero.level = 3;
            }
        }

    }

    public void drawDirectImage(Graphics g, Image img, int x, int y, int anchor) {
        // Gets a DirectGraphics wrapper on every call, because g may differ between calls.
        this.directGraphics = DirectUtils.getDirectGraphics(g);
        this.directGraphics.drawImage(img, x, y, 0, anchor);
    }
}
