import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {

    GameState[] players = new GameState[4];
    int screenWidth = 240;
    int screenHeight = 320;

    // map layers read by loadMap
    short[][] tileMap;
    short[][] mapLayer1;
    short[][] events;
    short[][] effectObjects;
    short[][] cardSlots = new short[3][2];
    Vector mapObjects;
    int mapWidth;
    int mapHeight;
    int cameraX;
    int cameraY;
    byte index;
    byte subState;
    byte[] selections = {0, 0, 0};

    // images filled by readPack
    Image failImage;
    Image digitsImage;
    Image[] backgroundImages;
    Image[] imagesL;
    Image[] altTileImages;
    Image[] effectFrames;
    Image[] iconImages;
    Image[] frameImages;
    Image[] bandImages;
    Image[] cornerImages;
    Image[] chestFrames;
    Image[] diceImages;
    Image[] iconFrames;
    Image[] buttonFrames;
    Image[] gemFrames;
    Image[] cardImages;
    Image[] cardFrames;
    Image[] barImages;
    Image[] goldPowderImages;
    Image[] arrowImages;
    Image bannerImage;
    Image secondBoardImage;
    Image cardImage;
    Image card1Image;
    Image bubbleImage;
    Image bonusImage;
    Image bonusImage2;
    Image backImage;
    Image arrowImage;
    Image attackSprite;
    Image upFogImage;
    Image goldImage;
    Image imgEnemy;
    Image alertImage;
    Image forkImage;
    Image[] fireImages;
    Image backdrop;
    Image frameImage2;
    Image bubbleImage2;
    Image bloodBarImage;
    Image imgRune;
    Image controlImage;
    Image computerImage;
    Image banner;
    Image glowImage;
    Image angryImage;
    String text;

    // others
    int state = 0;
    int counter = 0;
    int lives = 6;
    int frameCounter = 0;
    int imagesLoaded = 0;
    int objectCount = 0;
    int running = 0;
    int hitTimer = 0;
    int enemyTimer = 0;
    int effectCount = 0;
    short currentTile = 0;
    byte selected = -1;
    int cursorY = 0;
    boolean loaded;

    // loads the image pack in the background
    static class ImageLoader extends Thread {
        private final GameCanvas canvas;

        ImageLoader(GameCanvas canvas) {
            this.canvas = canvas;
        }

        public void run() {
            canvas.readPack("image.pak");
            // loadingState is cleared only after readPack returns, which happens both when the
            // pack finishes and when it fails.
            canvas.loadingState = 0;
        }
    }

    public int readPack(String string1) {
        try {
            // the pack stores PNGs without signature and IEND chunk; they are added back here
            byte[] PNG = {-119, 80, 78, 71, 13, 10, 26, 10};
            byte[] ending = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
            InputStream is = this.getClass().getResourceAsStream(string1);
            DataInputStream inputStream = new DataInputStream(is);
            // The leading long counts the whole pack including itself, so its 8 bytes are taken
            // off before comparing against the summed record lengths.
            long packageLength = inputStream.readLong() - 8;
            long numRead = 0L;

            while (numRead < packageLength) {
                int length = inputStream.readInt();

                // numRead grows by the full record length before the record is consumed, so the
                // loop ends once the records add up to packageLength. A count that is too large
                // runs into end of stream, and the catch below ends the load.
                numRead += length;
                int nameLength = inputStream.readUnsignedByte();
                // The body is the record length less the name and the 5 header bytes. The buffer
                // adds room for the signature in front and the ending behind. For example, length
                // 100 with a 4-byte name gives a 91-byte body and a 111-byte buffer.
                byte[] buffer = new byte[length + PNG.length + ending.length - nameLength - 5];

                // The signature goes at the start, the ending at the very end, and the body is
                // read into the gap between them.
                for (int i = PNG.length - 1; i >= 0; --i) {
                    buffer[i] = PNG[i];
                }

                for (int i = ending.length - 1; i >= 0; --i) {
                    buffer[buffer.length - ending.length + i] = ending[i];
                }

                String imageName = "";

                // The loop counts down, but each byte is appended, so the name keeps the order it
                // has in the stream.
                for (int i = nameLength - 1; i >= 0; --i) {
                    imageName = new StringBuffer().append(imageName).append((char) inputStream.readUnsignedByte()).toString();
                }

                // The body lands right after the signature. It fills the buffer exactly up to the
                // ending, because the buffer size was worked out from the same length.
                inputStream.readFully(buffer, PNG.length, length - nameLength - 5);
                // This counts records as they are read, whether or not a name below matches, so it
                // can serve as load progress.
                ++this.imagesLoaded;
                // Every target array must already be allocated, with enough slots, before readPack
                // runs. This method only fills slots and never creates the arrays.
                if (imageName.equals("sound0")) {
                    chestFrames[0] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("sound1")) {
                    chestFrames[1] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("b1")) {
                    bandImages[0] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("b2")) {
                    bandImages[1] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("b3")) {
                    bandImages[2] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("back")) {
                    backImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("dice0")) {
                    diceImages[0] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("dice1")) {
                    diceImages[1] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("dice2")) {
                    diceImages[2] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("useCard0")) {
                    cardFrames[0] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("useCard1")) {
                    cardFrames[1] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("useCard2")) {
                    cardFrames[2] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("arrow0")) {
                    arrowImages[0] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("arrow1")) {
                    arrowImages[1] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("arrow2")) {
                    arrowImages[2] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("sword0")) {
                    fireImages[0] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("sword1")) {
                    fireImages[1] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("stone0")) {
                    buttonFrames[0] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("stone1")) {
                    buttonFrames[1] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("venom0")) {
                    gemFrames[0] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("venom1")) {
                    gemFrames[1] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("roar0")) {
                    cardImages[0] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("roar1")) {
                    cardImages[1] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("goldPowder0")) {
                    goldPowderImages[0] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("goldPowder1")) {
                    goldPowderImages[1] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("bar0")) {
                    barImages[0] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("bar1")) {
                    barImages[1] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("board1")) {
                    bannerImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("board2")) {
                    secondBoardImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("card")) {
                    cardImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("card1")) {
                    card1Image = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("bubble")) {
                    bubbleImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("grid")) {
                    bonusImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("broom")) {
                    bonusImage2 = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("hand")) {
                    arrowImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("fog")) {
                    attackSprite = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("upFog")) {
                    upFogImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("moneyBag")) {
                    goldImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("tree")) {
                    imgEnemy = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("spray")) {
                    alertImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("fork")) {
                    forkImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("slingshot")) {
                    backdrop = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("beat")) {
                    frameImage2 = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("flag")) {
                    bubbleImage2 = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("bloodBar")) {
                    bloodBarImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("noSelect")) {
                    imgRune = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("player")) {
                    controlImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("pc")) {
                    computerImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("end")) {
                    banner = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("fail")) {
                    failImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("number")) {
                    digitsImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("shield")) {
                    glowImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("angry")) {
                    angryImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("m1")) {
                    frameImages[0] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("m2")) {
                    frameImages[1] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("m3")) {
                    frameImages[2] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("m4")) {
                    frameImages[3] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("m5")) {
                    frameImages[4] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("m6")) {
                    frameImages[5] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("m7")) {
                    frameImages[6] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("m8")) {
                    frameImages[7] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("m9")) {
                    frameImages[8] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("m10")) {
                    frameImages[9] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("logo0")) {
                    iconFrames[0] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("logo1")) {
                    iconFrames[1] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("logo2")) {
                    iconFrames[2] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("c0")) {
                    cornerImages[0] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("c1")) {
                    cornerImages[1] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("c2")) {
                    cornerImages[2] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("c3")) {
                    cornerImages[3] = Image.createImage(buffer, 0, buffer.length);
                } else if (Integer.parseInt(imageName) <= 43) {
                    // Numbers 1 to 43 map to backgroundImages[0..42]. Each later range is offset
                    // by its base, so 101 goes to imagesL[0] and 163 to imagesL[62].
                    backgroundImages[Integer.parseInt(imageName) - 1] = Image.createImage(buffer, 0, buffer.length);
                } else if (Integer.parseInt(imageName) <= 163) {
                    imagesL[Integer.parseInt(imageName) - 101] = Image.createImage(buffer, 0, buffer.length);
                } else if (Integer.parseInt(imageName) <= 237) {
                    altTileImages[Integer.parseInt(imageName) - 201] = Image.createImage(buffer, 0, buffer.length);
                } else if (Integer.parseInt(imageName) <= 316) {
                    // 301 to 316 fill effectFrames[0..15], and 401 to 416 fill iconImages[0..15].
                    // Numbers above 416, and those between the ranges' ends and the next base,
                    // only fail when the index falls outside the array.
                    effectFrames[Integer.parseInt(imageName) - 301] = Image.createImage(buffer, 0, buffer.length);
                } else if (Integer.parseInt(imageName) <= 416) {
                    iconImages[Integer.parseInt(imageName) - 401] = Image.createImage(buffer, 0, buffer.length);
                }
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append(ex).append(" *** readPack error!").toString());
        }

        return 0;
    }

    // used to load map
    public void loadMap(int levelIndex) {
        // layerIndex, actorindex and effectIndex are separate write cursors into mapLayer1, events
        // and effectObjects. points and blocks carry over between actors.
        int layerIndex = 0, actorindex = 0, effectIndex = 0, points = 0, blocks = 0;

        try {
            InputStream inputStream = this.getClass().getResourceAsStream(new StringBuffer().append(levelIndex).append(".map").toString());
            DataInputStream dataInputStream = new DataInputStream(inputStream);

            if (dataInputStream != null) {

                if (this.mapObjects == null) {
                    this.mapObjects = new Vector();
                }

                // The header is six ints: width and height in pixels, then the record counts for
                // the grid, mapLayer1, events and effectObjects, in that order.
                this.mapWidth = dataInputStream.readInt();
                this.mapHeight = dataInputStream.readInt();
                this.running = dataInputStream.readInt();
                this.hitTimer = dataInputStream.readInt();
                this.enemyTimer = dataInputStream.readInt();
                this.effectCount = dataInputStream.readInt();
                // Every record starts with a tile code. The sum gives the number of records to
                // read, and each kind must match its own count, or the arrays below overflow.
                this.objectCount = this.running + this.hitTimer + this.enemyTimer + this.effectCount;
                // Old layers are dropped first, so a kind with a zero count stays null for the new
                // map.
                this.tileMap = null;
                this.mapLayer1 = null;
                this.events = null;
                this.effectObjects = null;

                if (this.running != 0) {
                    // The grid has one cell per 32-pixel square, plus one in each direction. A
                    // 240x320 map gives 11 columns and 11 rows.
                    this.tileMap = new short[this.mapHeight / 32 + 1][this.mapWidth / 32 + 1];
                }

                if (this.hitTimer != 0) {
                    this.mapLayer1 = new short[this.hitTimer][3];
                }

                // The events array exists only for levels above 1. On level 1 and below, codes 401
                // to 415 go straight into players instead.
                if (this.enemyTimer != 0 && levelIndex > 1) {
                    this.events = new short[this.enemyTimer][3];
                }

                if (this.effectCount != 0) {
                    this.effectObjects = new short[this.effectCount][3];
                }

                for (int i = 0; i < this.objectCount; i++) {
                    this.currentTile = dataInputStream.readShort();

                    // tiles in these ranges are placed on the grid, everything else is an object with coordinates
                    if (this.currentTile > 19
                            && (this.currentTile < 43 || this.currentTile > 57)
                            && (this.currentTile < 101 || this.currentTile > 147)
                            && (this.currentTile < 201 || this.currentTile > 231)) {

                        // Codes 234 to 237 are effect records. Codes 401 to 415 are actors, and
                        // everything else outside the grid ranges is a mapLayer1 object.
                        if ((this.currentTile < 234) || (this.currentTile > 237)) {

                            if ((this.currentTile < 401) || (this.currentTile > 415)) {
                                this.mapLayer1[layerIndex][0] = this.currentTile;
                                this.mapLayer1[layerIndex][1] = dataInputStream.readShort();
                                this.mapLayer1[layerIndex][2] = dataInputStream.readShort();

                                // Codes 163 to 165 also record their position in cardSlots rows 0
                                // to 2. A later record with the same code overwrites the earlier
                                // one.
                                if ((this.currentTile >= 163) && (this.currentTile <= 165)) {
                                    this.cardSlots[this.currentTile - 163][0] = this.mapLayer1[layerIndex][1];
                                    this.cardSlots[this.currentTile - 163][1] = this.mapLayer1[layerIndex][2];
                                }

                                ++layerIndex;
                            } else {

                                if (levelIndex <= 1) {
                                    // Positions snap to the 32-pixel cell and then shift by a
                                    // fixed margin. A raw x of 75 becomes 64 + 4 = 68. The player
                                    // slot is the code minus 412, so codes 412 to 415 fill slots 0
                                    // to 3.
                                    this.players[this.currentTile - 412].x = dataInputStream.readShort() / 32 * 32 + 4;
                                    this.players[this.currentTile - 412].y = dataInputStream.readShort() / 32 * 32 - 4;
                                    // The camera centres on player 0 only, once its position is
                                    // known.
                                    if (this.currentTile == 412) {
                                        this.cameraX = this.computeCameraX((byte) 0, 0);
                                        this.cameraY = this.computeCameraY((byte) 0, 0);
                                    }
                                } else {
                                    this.events[actorindex][0] = this.currentTile;
                                    this.events[actorindex][1] = dataInputStream.readShort();
                                    this.events[actorindex][2] = dataInputStream.readShort();
                                    if ((this.currentTile >= 412) && (this.currentTile <= 415)) {
                                        // On later levels, any of codes 412 to 415 moves the
                                        // current player, players[index], rather than the slot the
                                        // code names.
                                        this.players[this.index].x = this.events[actorindex][1] / 32 * 32 + 4;
                                        this.players[this.index].y = this.events[actorindex][2] / 32 * 32 + 8;
                                        // While counter is 4 or less, the camera stays at the top
                                        // row instead of following the player vertically.
                                        if (this.counter <= 4) {
                                            this.cameraY = 0;
                                        } else {
                                            this.cameraY = this.computeCameraY(this.index, 0);
                                        }
                                        this.cameraX = this.computeCameraX(this.index, 0);
                                    } else if (this.currentTile == 401) {
                                        // Actor y values snap to the cell with an offset that
                                        // depends on the code: 401 sits 3 pixels above the cell
                                        // top, and 403 to 407 sit 10 pixels below it.
                                        this.events[actorindex][2] = (short) (this.events[actorindex][2] / 32 * 32 - 3);
                                    } else if (this.currentTile == 403 || this.currentTile == 404 || this.currentTile == 405 || this.currentTile == 406 || this.currentTile == 407) {
                                        this.events[actorindex][2] = (short) (this.events[actorindex][2] / 32 * 32 + 10);
                                    }

                                    // Only non-player actors become GameState entries. The
                                    // original position is passed twice, once as the current and
                                    // once as the start position.
                                    if (this.currentTile < 412) {
                                        if (this.currentTile == 401) {
                                            points = 10;
                                            blocks = 2;
                                        } else if (this.currentTile == 402) {
                                            points = 20;
                                            blocks = 2;
                                        } else if (this.currentTile == 403) {
                                            points = 50;
                                            blocks = 3;
                                        } else if (this.currentTile == 404) {
                                            points = 50;
                                            blocks = 3;
                                        } else if (this.currentTile == 405) {
                                            points = 120;
                                            blocks = 5;
                                        } else if (this.currentTile == 406) {
                                            points = 180;
                                            blocks = 6;
                                        } else if (this.currentTile == 407) {
                                            points = 200;
                                            blocks = 6;
                                        } else if (this.currentTile == 408) {
                                            points = 1;
                                            blocks = 3;
                                        }
                                        // Codes 409 to 411 match no branch above, so they take the
                                        // points and blocks of the previous actor, or 0 and 0 if
                                        // none came before.
                                        this.mapObjects.addElement(new GameState(this.events[actorindex][0], this.events[actorindex][1], this.events[actorindex][2], this.events[actorindex][1], this.events[actorindex][2], 0, 0, 0, 0, 0, 0, 0, 0, points, 0, false, false, blocks));
                                    }

                                    ++actorindex;
                                }
                            }
                        } else {
                            this.effectObjects[effectIndex][0] = this.currentTile;
                            this.effectObjects[effectIndex][1] = dataInputStream.readShort();
                            this.effectObjects[effectIndex][2] = dataInputStream.readShort();
                            ++effectIndex;
                        }
                    } else {
                        short tileX = dataInputStream.readShort();
                        short tileY = dataInputStream.readShort();

                        // some tiles share a cell with an earlier one and are combined into one code
                        if ((this.currentTile >= 132) && (this.currentTile <= 136)) {
                            if (this.tileMap[tileY][tileX] == 130) {
                                this.tileMap[tileY][tileX] = (short) (170 + (this.currentTile - 132));
                            } else {
                                this.tileMap[tileY][tileX] = this.currentTile;
                            }
                        } else if ((this.currentTile >= 101) && (this.currentTile <= 121)) {
                            if ((this.tileMap[tileY][tileX] >= 143) && (this.tileMap[tileY][tileX] <= 147)) {
                                // A code from 101 to 121 combined with 143 to 147 becomes code*10
                                // plus the offset. For example, 105 and 145 become 1052.
                                this.tileMap[tileY][tileX] = (short) (this.currentTile * 10 + this.tileMap[tileY][tileX] - 143);
                            } else {
                                this.tileMap[tileY][tileX] = this.currentTile;
                            }
                        } else if ((this.currentTile >= 143) && (this.currentTile <= 147)) {
                            if ((this.tileMap[tileY][tileX] >= 101) && (this.tileMap[tileY][tileX] <= 121)) {
                                this.tileMap[tileY][tileX] = (short) (this.tileMap[tileY][tileX] * 10 + this.currentTile - 143);
                            } else {
                                this.tileMap[tileY][tileX] = this.currentTile;
                            }
                        } else if (this.currentTile <= 10) {
                            if ((this.tileMap[tileY][tileX] >= 43) && (this.tileMap[tileY][tileX] <= 57)) {
                                // Codes up to 10 combined with 43 to 57 become code*60 plus the
                                // other code. For example, 3 and 45 become 225.
                                this.tileMap[tileY][tileX] = (short) (this.currentTile * 60 + this.tileMap[tileY][tileX]);
                            } else {
                                this.tileMap[tileY][tileX] = this.currentTile;
                            }
                        } else if ((this.currentTile >= 43) && (this.currentTile <= 57)) {
                            // An empty cell holds 0, which also passes this test, so 0*60 plus the
                            // code leaves the code itself.
                            if (this.tileMap[tileY][tileX] <= 10) {
                                this.tileMap[tileY][tileX] = (short) (this.tileMap[tileY][tileX] * 60 + this.currentTile);
                            } else {
                                this.tileMap[tileY][tileX] = this.currentTile;
                            }
                        } else {
                            this.tileMap[tileY][tileX] = this.currentTile;
                        }

                        // Some tiles span two cells and write a fixed code into the neighbour to
                        // the right or below. These writes overwrite whatever that cell held and
                        // need the neighbour to lie inside the grid.
                        if (this.currentTile == 11) {
                            this.tileMap[tileY][tileX + 1] = 50;
                        } else if (this.currentTile == 142) {
                            this.tileMap[tileY][tileX + 1] = 45;
                        } else if (this.currentTile == 132) {
                            this.tileMap[tileY + 1][tileX] = 176;
                        } else if ((this.currentTile != 136) && (this.currentTile != 174)) {
                            if (this.currentTile == 231) {
                                this.tileMap[tileY][tileX + 1] = 48;
                            }
                        } else {
                            this.tileMap[tileY + 1][tileX] = 175;
                        }
                    }
                }

                dataInputStream.close();
                dataInputStream = null;
            }
        } catch (Exception ex) {
            System.out.println("error in readmap");
        }
    }

    // draw arrows
    public void drawArrows(Graphics g) {
        // Each arrow appears only while the camera can still scroll that way. frameCounter%2
        // alternates between 0 and 1 to make the arrow bob by 2 pixels.
        if (this.cameraX > 0) {
            // The clip picks one 4x8 frame out of the arrow strip. The image is drawn shifted left
            // so the wanted frame falls inside the clip.
            g.setClip(0 + this.frameCounter % 2 * 2, (this.screenHeight - 8) / 2, 4, 8);
            // Anchor 20 is TOP|LEFT, so the coordinates give the image's top-left corner.
            g.drawImage(this.arrowImages[0], this.frameCounter % 2 * 2 - this.frameCounter % 2 * 4, (this.screenHeight - 8) / 2, 20);
        }

        // The right edge is reached when cameraX equals mapWidth minus the screen width. A map
        // narrower than the screen never shows this arrow.
        if (this.cameraX < this.mapWidth - this.screenWidth) {
            g.setClip(this.screenWidth - 4 - this.frameCounter % 2 * 2, (this.screenHeight - 8) / 2, 4, 8);
            g.drawImage(this.arrowImages[0], this.screenWidth - 12 - this.frameCounter % 2 * 4 - this.frameCounter % 2 * 2, (this.screenHeight - 8) / 2, 20);
        }

        if (this.cameraY > 0) {
            // The vertical arrows use 7x5 frames from arrowImages[2], shifted by 7 pixels per
            // frame.
            g.setClip((this.screenWidth - 7) / 2, this.frameCounter % 2 * 2, 7, 5);
            g.drawImage(this.arrowImages[2], (this.screenWidth - 7) / 2 - this.frameCounter % 2 * 7, this.frameCounter % 2 * 2, 20);
        }

        if (this.cameraY < this.mapHeight - this.screenHeight) {
            g.setClip((this.screenWidth - 7) / 2, this.screenHeight - 5 - this.frameCounter % 2 * 2, 7, 5);
            // The down arrow uses a frame two places further along the strip than the up arrow.
            g.drawImage(this.arrowImages[2], (this.screenWidth - 7) / 2 - 7 - 7 - this.frameCounter % 2 * 7, this.screenHeight - 5 - this.frameCounter % 2 * 2, 20);
        }
    }

    // draw the background
    public void drawBackground(Graphics g) {
        // The clip is reset to the full screen, because earlier drawing such as drawArrows may
        // have left a narrow clip in place.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.drawImage(this.backImage, 0, 0, 20);
        this.drawDirectImage(g, this.backImage, this.screenWidth / 2, 0, 8192);
        this.drawTiledBackground(g);
    }
}
