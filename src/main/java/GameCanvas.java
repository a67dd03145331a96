import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas {
    // Reads the image pack in the background and clears the loading flag when done.
    static class ImageLoader extends Thread {
        private final GameCanvas owner;

        ImageLoader(GameCanvas owner) {
            this.owner = owner;
        }

        public void run() {
            owner.readPack("image.pak");
            // Cleared only after readPack returns, so 0 means the pack has been read. If readPack
            // throws, the flag stays at 1.
            owner.loading = 0;
        }
    }

    /**
     * 1 while image.pak is being read and 0 once imageLoader has finished.
     */
    byte loading = 1;
    /**
     * Created here but not started, so the constructor shown does not begin loading.
     */
    ImageLoader imageLoader = new ImageLoader(this);
    Random random;
    int roll = 0;
    DirectGraphics directGraphics = null;
    /**
     * Four player slots, all null until assigned.
     */
    GameState[] players = new GameState[4];
    /**
     * Default full-screen size of 240x320.
     */
    int screenWidth = 240;
    int screenHeight = 320;
    boolean stateFlag = false;
    byte mode = 0;
    /**
     * 450 map cells, all zero until filled.
     */
    short[] cellData = new short[450];
    byte stage;
    short[][] tileMap;
    short[][] mapLayer1;
    short[][] events;
    short[][] effectObjects;
    /**
     * Three slots of two shorts each.
     */
    short[][] exitPositions = new short[3][2];
    Vector mapObjects;
    Vector bullets;
    Vector effects;
    Vector effects2;
    int mapWidth;
    int mapHeight;
    int cameraX;
    int cameraY;
    byte level;
    byte playerIndex;
    byte playerCount;
    byte cursor;
    boolean ending;
    boolean bossMode;
    boolean dirty;
    boolean fastFall;
    boolean isPaused;
    boolean inMemoryGame;
    boolean inLinkGame;
    boolean inCoinGame;
    boolean inFishGame;
    boolean isVisible = false;
    byte hintsOn = 1;
    byte phase = 0;
    byte frame = 0;
    byte difficulty2 = 0;
    byte bonusMode = 0;
    byte challengeMode = 0;
    byte casualMode = 0;
    byte menuSlideX = 0;
    byte menuCursorLift = 0;
    /**
     * Starts at 3, the last valid index into the four-slot arrays.
     */
    byte menuCursorFrame = 3;
    boolean dialogOpen3;
    byte choice;
    boolean isAttacking;
    boolean cardBlocked;
    boolean viewingMap;
    byte selectedCard;
    byte cardGroup;
    /**
     * playerColors, aiTypes, sentBackPlayers, sentBackX and sentBackY each hold four entries,
     * indexed by the same 0..3 slot.
     */
    byte[] playerColors = new byte[4];
    byte[] aiTypes = new byte[4];
    byte[] sentBackPlayers = new byte[4];
    int[] sentBackX = new int[4];
    int[] sentBackY = new int[4];
    /**
     * Three flags, all starting at 0.
     */
    byte[] exitOpen = new byte[]{0, 0, 0};
    byte chosenExit;
    /**
     * Holds 40 entries, the same count as itemNames, sellPrices and flavorTexts, and each value
     * falls in 0..39. It reads as an ordering of item indices, so its values can index those
     * arrays.
     */
    byte[] dropTable = new byte[]{
      0, 3, 13, 38, 1, 4, 6, 8, 10, 12, 14, 15, 16, 17, 19, 21, 25, 26, 29,37, 2, 5, 7, 9, 11, 18, 20, 22, 23, 24, 27, 28, 30, 31, 32, 33, 34, 35, 36, 39};
    byte[] itemGainQueue = new byte[10];
    String[] flavorTexts = new String[]{
      "\u867d\u662f\u7b80\u5355\u7684\u6b66\u5668\uff0c\u4e5f\u5411\u654c\u4eba\u5ba3\u6218\uff01",
      "\u950b\u5229\u7684\u5200\u950b,\u8ba9\u654c\u4eba\u80c6\u98a4\u5fc3\u60ca\u3002",
      "\u5251\u9f7f\u864e\u7684\u6495\u54ac\u4e4b\u529b\uff0c\u81f4\u547d\u4e00\u51fb\u3002",
      "\u55e4\uff01\u503e\u542c\u5229\u7bad\u7834\u7a7a\u4e4b\u58f0\uff01",
      "\u957f\u5f13\u5728\u624b\uff0c\u6ee1\u5f26\u5f2f\u5f13\uff0c\u7bad\u5982\u6d41\u661f\u3002",
      "\u6765\u81ea\u5929\u9645\uff0c\u7ed9\u4f60\u7684\u654c\u4eba\u4ee5\u706b\u7684\u60e9\u6212\uff01",
      "\u6124\u6012\u5427\uff01\u8ba9\u6012\u6c14\u4e00\u8d77\u503e\u6cfb\uff01",
      "\u66b4\u98ce\u96e8\u822c\u7684\u72c2\u6012\uff0c\u5e26\u6765\u529b\u91cf\u3002",
      "\u8584\u8584\u7684\u4e00\u5c42\uff0c\u80fd\u51cf\u8f7b\u5bf9\u4f60\u7684\u4f24\u5bb3\u3002",
      "\u4ee5\u6211\u7684\u8eab\u8eaf\uff0c\u963b\u6321\u4e07\u822c\u82e6\u96be\u3002",
      "\u6211\u4ee5\u65e0\u8fb9\u7684\u6cd5\u529b\uff0c\u8d50\u4f60\u4e3a\u6211\u7684\u5b50\u6c11\uff01",
      "\u5f53\u7ec6\u6c99\u6162\u6162\u6d41\u5411\uff0c\u65f6\u95f4\u7531\u6211\u638c\u63a7\uff01",
      "\u963f\u59ae\u5a1c\u6c34\u8fb9\u7684\u6210\u719f\u679c\u5b9e,\u5a07\u8273\u6b32\u6ef4",
      "\u963f\u59ae\u5a1c\u6c34\u8fb9\u7684\u5c0f\u679c\u5b9e,\u82ac\u82b3\u6251\u9f3b",
      "\u5f53\u4f60\u53ec\u5524\u6211\uff0c\u6211\u4fbf\u5e26\u4f60\u8fdb\u5165\u3002",
      "\u7528\u6c34\u6676\u5f00\u542f\u5e7d\u84dd\u4e4b\u95e8\u3002",
      "\u7528\u7130\u5fc3\u5f00\u542f\u8840\u7ea2\u4e4b\u95e8\u3002",
      "\u7528\u679d\u6860\u5f00\u542f\u9e45\u9ec4\u4e4b\u95e8\u3002",
      "\u548c\u6211\u7b7e\u4e0b\u5951\u7ea6\uff0c\u5171\u5bf9\u654c\u4eba\u3002",
      "\u7cbe\u7075\u7684\u821e\u8e48\uff0c\u5e26\u4f60\u98de\u7fd4\u5929\u9645\u3002",
      "\u4ee5\u5723\u7075\u4e4b\u540d\uff0c\u626b\u6e05\u6240\u6709\u969c\u788d\u3002",
      "\u6bcf\u4e2a\u7ecf\u8fc7\u7684\u52c7\u8005\uff0c\u5c06\u6df1\u9677\u4e8e\u6211\uff01",
      "\u6211\u5c3e\u968f\u4ed6\uff0c\u4e3a\u4f60\u732e\u4e0a\u4ed6\u7684\u5b9d\u8d1d\u3002",
      "\u4ed6\u80fd\u7ed9\u4f60\u7684,\u6211\u4e5f\u80fd,\u56e0\u6b64\u4f60\u5f97\u5230\u53cc\u4efd\u3002",
      "\u6765\u5427\u52c7\u8005,\u6211\u633d\u7559\u4f60,\u6c38\u5c45\u5893\u5ba4\u4e2d\uff01",
      "\u575a\u5b9e\u7684\u5821\u5792,\u963b\u9694\u9634\u8c0b\u8be1\u8ba1\u3002",
      "\u52c7\u8005\u554a\uff0c\u56de\u5934\u662f\u5cb8\uff01",
      "\u9b54\u955c\u9b54\u955c\uff0c\u8bf7\u5c06\u4f24\u5bb3\uff0c\u8fd8\u65bd\u5f7c\u8eab\u3002",
      "\u5f53\u6211\u9644\u8eab\u9ab0\u5b50\uff0c\u70b9\u6570\u7531\u4f60\u3002",
      "\u505c\u4e0b\u5427\uff0c\u5728\u6b64\u5730\u7a0d\u4e8b\u4f11\u61a9\uff1f",
      "\u5947\u602a\u7684\u7b26\u53f7\uff0c\u8574\u542b\u795e\u79d8\u7684\u529b\u91cf\u3002",
      "\u5947\u602a\u7684\u7b26\u53f7\uff0c\u8574\u542b\u795e\u79d8\u7684\u529b\u91cf\u3002",
      "\u5947\u602a\u7684\u7b26\u53f7\uff0c\u8574\u542b\u795e\u79d8\u7684\u529b\u91cf\u3002",
      "\u5947\u602a\u7684\u7b26\u53f7\uff0c\u8574\u542b\u795e\u79d8\u7684\u529b\u91cf\u3002",
      "\u5947\u602a\u7684\u7b26\u53f7\uff0c\u8574\u542b\u795e\u79d8\u7684\u529b\u91cf\u3002",
      "\u5947\u602a\u7684\u7b26\u53f7\uff0c\u8574\u542b\u795e\u79d8\u7684\u529b\u91cf\u3002",
      "\u5947\u602a\u7684\u7b26\u53f7\uff0c\u8574\u542b\u795e\u79d8\u7684\u529b\u91cf\u3002",
      "\u94f6\u5149\u95ea\u8000\uff0c\u8c6a\u5bcc\u4e4b\u8def\u5df2\u6253\u901a\uff01",
      "\u94dc\u5149\u95ea\u8000\uff0c\u8d22\u5bcc\u4e4b\u8def\u5df2\u6253\u901a\uff01",
      "\u91d1\u5149\u95ea\u8000\uff0c\u5de8\u5bcc\u4e4b\u8def\u5df2\u6253\u901a\uff01"};
    String[] itemNames = new String[]{"\u77ed\u5200", "\u5229\u5203", "\u767d\u864e", "\u77ed\u5f13", "\u957f\u5f13", "\u7ea2\u9f99",
      "\u6012\u6c14", "\u66b4\u6012", "\u9f9f\u7532", "\u5723\u5149", "\u7334\u738b", "\u6c99\u6f0f",
      "\u5927\u84dd\u679c", "\u5c0f\u84dd\u679c", "\u6c34\u6bcd", "\u6c34\u6676", "\u7130\u5fc3", "\u679d\u6860",
      "\u9ec4\u8702", "\u7cbe\u7075", "\u9b54\u5e1a", "\u6ce5\u6f6d", "\u9b3c\u624b", "\u53cc\u5b50",
      "\u6cd5\u8001", "\u5821\u5792", "\u8def\u6807", "\u9b54\u955c", "\u9ab0\u7075", "\u56f0\u517d", "S", "I",
      "M", "A", "C", "H", "E", "\u94f6\u5757", "\u94dc\u5757", "\u91d1\u5757"};
    String[] cardNames = new String[]{"\u8fde\u8fde\u770b", "\u5361\u7247\u8bb0\u5fc6", "\u63a5\u91d1\u5e01", "\u53c9\u5a03\u5a03\u9c7c"};
    String[] chapterNames = new String[]{"\u9057\u5fd8\u4e1b\u6797\u4e00", "\u9057\u5fd8\u4e1b\u6797\u4e8c", "\u545c\u54bd\u6d1e\u7a9f\u4e00",
      "\u545c\u54bd\u6d1e\u7a9f\u4e8c", "\u6c34\u5996\u6e56\u6cca\u4e00", "\u6c34\u5996\u6e56\u6cca\u4e8c"};
    String[] helpTexts = new String[]{"5\uff1a\u63b7\u9ab0\u5b50/\u9009\u62e9\u5361\u7247\n0\uff1a\u67e5\u770b\u5730\u56fe\n#\uff1a\u5373\u65f6\u5b58\u6863\n\u53f3\u529f\u80fd\u952e\uff1a\u67e5\u770b\u5361\u7247\n\u5de6\u529f\u80fd\u952e\uff1a\u56de\u4e3b\u83dc\u5355\n\u5982\u4e0d\u9700\u63d0\u793a\u4fe1\u606f\u8bf7\u5230\u6e38\u620f\u8bbe\u7f6e\u5173\u95ed\u63d0\u793a\uff0c\u795d\u60a8\u6e38\u620f\u6109\u5feb\uff01",
      "\u606d\u559c\u60a8\uff0c\u8e29\u5230\u5956\u52b1\u70b9\uff0c\u8bf7\u62bd\u53d6\u5956\u52b1\uff01",
      "\u771f\u5012\u9709,\u8e29\u5230\u60e9\u7f5a\u70b9,\u60a8\u5c06\u627f\u53d7\u67d0\u4e9b\u635f\u5931\uff01",
      "\u5760\u5165\u9677\u9631\uff0c\u8fd4\u56de\u524d\u4e00\u6b7b\u4ea1\u70b9\u3002",
      "\u6e38\u620f\u4e2d\u5f53\u4eba\u7269\u8d70\u5230\u7684\u683c\u5b50\u5df2\u6709\u5176\u4ed6\u73a9\u5bb6\uff0c\u5c06\u5176\u6253\u56de\u524d\u4e00\u6b7b\u4ea1\u70b9",
      "\u606d\u559c\u60a8\u901a\u8fc7\u8003\u9a8c\uff0c\u4f20\u9001\u5230\u8df3\u8dc3\u70b9\uff01",
      "\u5f88\u9057\u61be,\u60a8\u6ca1\u6709\u901a\u8fc7\u8003\u9a8c,\u8fd4\u56de\u524d\u4e00\u6b7b\u4ea1\u70b9\uff01"};
    int menuOffset;
    int menuScroll;
    byte cardWidth = 23;
    byte cardHeight = 32;
    int timeLeft = 30;
    int bonusDelay = 0;
    byte cardCount = 40;
    /**
     * Sized from cardCount at field-initialization time, so it holds 40 entries; changing
     * cardCount after construction does not resize it.
     */
    byte[] cardOrder = new byte[cardCount];
    boolean revealing = false;
    boolean matched = false;
    boolean pairMatched = false;
    byte gridCols = 5;
    byte gridRows = 4;
    byte gridCol = 0;
    byte gridRow = 0;
    /**
     * Computed once during field initialization from the initial gridCols and gridRows, giving 5 *
     * 4 = 20. Later changes to the grid size do not update it.
     */
    int cellTotal = gridCols * gridRows;
    byte[] shopStock = new byte[30];
    /**
     * Holds 30 entries, the same length as shopStock. It matches the first 30 item entries,
     * which are the ones priced above 1 apart from the last three.
     */
    byte[] buyPrices = new byte[]{5, 10, 20, 8, 15, 25, 15, 30, 15, 30, 15, 20, 15, 5, 15, 15, 15, 15, 30, 15, 20, 15, 30, 25, 30, 15, 15,
      30, 30, 15};
    /**
     * Holds one price per item, 40 entries lined up with itemNames. Values are stored as bytes, so
     * any price above 127 would wrap to a negative number.
     */
    byte[] sellPrices = new byte[]{3, 5, 10, 4, 8, 13, 8, 15, 8, 15, 8, 10, 8, 3, 8, 8, 8, 8, 15, 8, 10, 8, 15, 13, 15, 8, 8, 15, 15, 8,
      1, 1, 1, 1, 1, 1, 1, 20, 10, 30};
    /**
     * Sized by cellTotal, so it has 20 entries. It must be declared after cellTotal, because Java
     * runs field initializers in source order and an earlier use would see 0.
     */
    byte[] cardFaces = new byte[cellTotal];
    /**
     * Has the same length as cardFaces, so one index addresses both a card's face and its state.
     */
    byte[] cardState = new byte[cellTotal];
    byte[][] pathTable = new byte[2][3];
    /**
     * -3 is the initial value, set before any key arrives.
     */
    protected int currentScreen = -3;
    /**
     * -1 means no state has been queued yet.
     */
    protected int queuedScreen = -1;
    protected int transitionPhase = 0;
    protected int transitionTick = 0;
    Game game;
    GameLoopThread engine;
    Display display;
    int mainMenuItem = 0;
    String[] colorNames = new String[]{"\u84dd\u8272", "\u7ea2\u8272", "\u7eff\u8272", "\u9752\u8272"};
    String[] menuItems = new String[]{"\u5f00\u59cb", "\u8bfb\u6863", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u6587\u4e66", "\u95ef\u5173",
      "\u4f11\u95f2", "\u9000\u51fa", "\u8fd4\u56de", "\u5b58\u6863"};
    int menuSlideDir = 0;
    int cursor2 = 0;
    int lineCursor = 0;
    /**
     * Fixed at 80 lines. An index beyond 79 throws.
     */
    String[] lines = new String[80];
    int charIndex = 0;
    int itemCount = 0;
    int animFrame2 = 0;
    int linesPerPage = 4;
    Image imgBackground;
    Image boxImage;
    Image background;
    Image splashLogo;
    Image splashFooter;
    Image failImage;
    Image pauseSign;
    Image backgroundImage;
    Image digitsImage;
    Image[] backgroundImages;
    Image[] imagesL;
    Image[] altTileImages;
    Image[] effectFrames;
    Image[] iconImages;
    Image[] frameImages;
    Image[] bandImages;
    Image[] cornerImages;
    Image[] soundToggleImages;
    Image[] diceImages;
    Image[] iconFrames;
    Image[] stoneImages;
    Image[] venomImages;
    Image[] roarImages;
    Image[] cardFrames;
    Image[] barImages;
    Image[] goldPowderImages;
    Image[] arrowImages;
    Image bannerImage;
    Image tileImage;
    Image cardImage;
    Image card1Image;
    Image bubbleImage;
    Image bonusImage;
    Image broomImage;
    Image backImage;
    Image handImage;
    Image fogImage;
    Image upperFogImage;
    Image moneyBagImage;
    Image treeImage;
    Image sprayImage;
    Image forkImage;
    Image[] swordImages;
    Image slingshotImage;
    Image beatImage;
    Image flagImage;
    Image bloodBarImage;
    Image imgRune;
    Image playerColorIcons;
    Image computerImage;
    Image banner;
    Image shieldImage;
    Image angryImage;
    String title;
    String message;
    String tutorialText = "2/4/6/8:\u56db\u5411\u79fb\u52a8\n5:\u653b\u51fb/\u5361\u7247\u4f7f\u7528\n\u53f3\u529f\u80fd\u952e:\u5361\u7247\u680f\n\u5bfb\u627e\u9003\u751f\u4e4b\u95e8,\u5b83\u5c06\u5f15\u5bfc\u4f60\u524d\u5f80\u5f7c\u65b9\u3002\u5728\u5c0f\u6e38\u620f\u4e2d\u7ea2\u8272\u4e0e\u7eff\u8272\u5361\u7247\u4e3a\u60a8\u5f00\u542f\uff0c\u7075\u6d3b\u7684\u4f7f\u7528\u5b83\u4eec\u624d\u80fd\u987a\u5229\u8fc7\u5173\u3002";
    String modeLockedText = "\u95ef\u5173\u6a21\u5f0f\u5c1a\u672a\u6fc0\u6d3b\uff0c\u8bf7\u6536\u96c6\u9f50\u201cS\u201d\uff0c\u201cI\u201d\uff0c\u201cM\u201d,\u201cA\u201d\uff0c\u56db\u5f20\u5361\u7247";
    String idleLockedText = "\u4f11\u95f2\u6a21\u5f0f\u5c1a\u672a\u6fc0\u6d3b\uff0c\u8bf7\u6536\u96c6\u9f50\u201cC\u201d\uff0c\u201cH\u201d\uff0c\u201cE\u201d\uff0c\u4e09\u5f20\u5361\u7247";
    int leftKeyHeld = 0;
    int rightKeyHeld = 0;
    int upKeyHeld = 0;
    int rightHeld = 0;
    int counter = 0;
    int fireKeyHeld = 0;
    int frame2 = 0;
    int upLeftKeyHeld = 0;
    int cardTypeKeyHeld = 0;
    int upRightKeyHeld = 0;
    int upPressed = 0;
    int rightPressed = 0;
    int downPressed = 0;
    int leftPressed = 0;
    int delayTimer = 0;
    int leftSoftKeyPressed = 0;
    int firePressed = 0;
    int rightSoftKeyPressed = 0;
    int quickSavePressed = 0;
    int mapViewPressed = 0;
    int upLeftPressed = 0;
    int cardTypePressed = 0;
    int upRightPressed = 0;
    /**
     * heroNames and heroWins both hold 99 entries and share an index range.
     */
    String[] heroNames = new String[99];
    byte[] heroWins = new byte[99];
    int gameState = 0;
    int lives = 6;
    int roundNumber = 0;
    int frameCounter = 0;
    int screenTick = 0;
    protected boolean gameFinished = false;
    protected boolean nameEntryOpen = false;
    protected boolean engineRunning = true;
    protected boolean systemPaused = false;
    protected boolean gameInProgress = false;
    /**
     * The arguments 32, 1 and 8 map to the MIDP constants FACE_PROPORTIONAL, STYLE_BOLD and
     * SIZE_LARGE.
     */
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Depends on font, so it must stay declared after it. For example, a font height of 16 gives a
     * line step of 12.
     */
    int lineHeight = font.getHeight() - 4;
    int barWidth = 182;
    int messageTimer = 0;
    /**
     * Four names, one per save slot.
     */
    String[] saveNames = new String[4];
    int mapRecordCount = 0;
    int gridCellCount = 0;
    int layerObjectCount = 0;
    int eventCount = 0;
    int effectCount = 0;
    short currentTile = 0;
    byte animFrame = 0;
    byte attackPhase = 0;
    int bannerSlot = 0;
    int timer2 = 0;
    int drawY = 0;
    int drawX = 0;
    int spriteWidth = 0;
    byte animStep2 = 0;
    boolean isDead = false;
    boolean isHurt = false;
    boolean isStunned = false;
    boolean isCharging = false;
    byte transferPanel = 0;
    byte losingPlayer = 0;
    byte gainingPlayer = 0;
    short targetRow = 0;
    short targetCol = 0;
    byte panelSlideDir = 0;
    /**
     * -1 means no action has been chosen; the same convention applies to savedPanelSlide, direction,
     * currentCard and attackStep.
     */
    byte panelSlide = -1;
    byte savedSlideDir = 0;
    byte savedPanelSlide = -1;
    byte subCursor = 0;
    boolean ended = false;
    boolean isWaitingInput = false;
    short bandOffset = 0;
    /**
     * Starts at 80 pixels.
     */
    short horizonY = 80;
    /**
     * -1 before the first step.
     */
    int animStep = -1;
    boolean diceRolling = false;
    int stepsLeft = 0;
    int menuTimer = 0;
    int cursorTimer = 0;
    int lastSpawnType = -1;
    int lastHeroX = 0;
    int deltaX = 0;
    int timer = 0;
    int floorY = 0;
    int effectX = 0;
    int effectY = 0;
    byte dialogStage = 0;
    int displayCount = 0;
    byte direction = -1;
    byte currentCard = -1;
    boolean selectingTarget = false;
    byte fillDepth = 0;
    short fillTileShape = 0;
    short[] markedCells = new short[61];
    byte markedCount = 0;
    boolean isShopOpen = false;
    boolean caught = false;
    boolean hasPending = false;
    boolean falling = false;
    boolean explodeActive = false;
    boolean movingBackward = false;
    boolean reverseCancelled = false;
    byte arrowState = 0;
    byte diceChoicePhase = 0;
    byte effectIndex = 0;
    boolean paused = false;
    int panStepX = 0;
    int panStepY = 0;
    int panDistanceX = 0;
    int panDistanceY = 0;
    byte goodEventPhase = 0;
    byte badEventPhase = 0;
    byte pendingTileEvent = 0;
    byte bossStage = 0;
    byte attackStep = -1;
    byte counterB = 0;
    int mapOffsetX = 0;
    int mapOffsetY = 0;
    int hudAlpha = 0;
    int menuCursor = 0;
    int damageTaken = 0;
    public int cardTotal;
    int selectedCol;
    int selectedRow;
    private int heldCol;
    private int heldRow;
    private int[][] board;
    public int verticalMark;
    public int horizontalMark;
    public int edgeMarkBase;
    public int cornerLeftDown;
    public int cornerLeftUp;
    public int cornerRightDown;
    public int cornerRightUp;
    Vector items = new Vector<>();
    ImageLoader backgroundLoader = null;
    short cardSlot = 0;
    boolean stunned;
    byte stunTimer;
    int dropInterval = 0;
    int dropCounter = 0;
    Vector swimmingFish = new Vector<>();
    GameState hero = null;
    /**
     * Four frame indices, 2 through 5, used in order.
     */
    byte[] animFrames = new byte[]{2, 3, 4, 5};
    byte caughtFishCount = 0;
    boolean holdingFish = false;
    int heldFishX = 0;
    int heldFishY = 0;
    int heldFishType = 0;
    /**
     * Set once the loading screen has started imageLoader, which can be started only once.
     */
    boolean loaderStarted = false;
    /**
     * The link game's picks, queued by the frame loop: how many wait, and the first and second
     * picked cells.
     */
    byte pickCount = 0;
    byte firstPickCol = 0;
    byte firstPickRow = 0;
    byte secondPickCol = 0;
    byte secondPickRow = 0;
    /**
     * Set while the adventure hero crouches.
     */
    boolean crouching = false;
    /**
     * Set by the frame loop when a card is played.
     */
    boolean cardUsed = false;

    /**
     * Runs in this order: start the engine thread, allocate the image arrays, then run the init
     * steps. The engine is already running before the arrays and state exist, so anything it reads
     * must tolerate fields that are still null or unset.
     */
    public GameCanvas(Game game, Display display) {
        this.game = game;
        this.display = display;
        engine = new GameLoopThread(this, game);
        // Started from inside the constructor, so the engine can observe this canvas before
        // construction has finished.
        engine.start();
        // Each array is created empty here; its images are filled in later, and every slot stays
        // null until then.
        backgroundImages = new Image[43];
        tileImages = new Image[63];
        altTileImages = new Image[37];
        effectFrames = new Image[16];
        iconImages = new Image[16];
        frameImages = new Image[10];
        bandImages = new Image[3];
        cornerImages = new Image[4];
        soundToggleImages = new Image[2];
        diceImages = new Image[3];
        iconFrames = new Image[3];
        swordImages = new Image[2];
        arrowImages = new Image[3];
        stoneImages = new Image[2];
        venomImages = new Image[2];
        roarImages = new Image[2];
        cardFrames = new Image[3];
        goldPowderImages = new Image[2];
        barImages = new Image[2];
        // Created here, after engine.start(), so the engine thread can briefly see random as null.
        random = new Random();
        // loadImages, loadScores, resetState, loadMode and loadTimes run in this fixed order. Later
        // steps may depend on state set up by earlier ones.
        loadImages();
        loadScores();
        resetState();
        loadMode();
        loadTimes();
    }

    /**
     * Makes this canvas the current screen on the stored Display.
     */
    public void show() {
        display.setCurrent(this);
    }

  int SCREEN_W = 240;
  int SCREEN_H = 320;
  
  byte selectedIndex;
  boolean isMoving;
  boolean atBottom;
  boolean atTop;
  boolean isFalling;
  boolean nearBottom;
  boolean nearTop;
  boolean isHit;
  boolean isDefending;
  
  byte animTimer = 0;
  byte phaseTransAnimType = 0;
  byte phaseIndex = 0;
  boolean isVisible2;
  byte curTurnType;
  boolean isActing;
  boolean actionCreated;
  byte hitCheckDelay;
  
  byte[] portraitFlags = new byte[30];
  byte[] playerPortraits = { 5, 10, 20, 8, 15, 25, 15, 30, 15, 30, 15, 20, 15, 5, 15, 15, 15, 15, 30, 15, 20, 15, 30, 25, 30, 15, 15, 30, 30, 15 };
  
  int text_offset = 0;
  int lastLine = 0;
  int textIndex = 0;
  byte[] pageData = new byte[99];
  protected boolean inputLocked = false;
  
  
  byte marker = 0;
  short scrollX = 0;
  short moveCounter = 0;
  byte turnStep = 0;
  boolean turnStarted = false;
  int moveEntry = -1;
  boolean hasMoved = false;
  int stepCount = 0;
  boolean isWaiting = false;
  byte chainCount = 0;
  boolean finished;
  
  
  public void resetState()
  {
    phase = 0;
    attackStep = ((byte)-1);
    bossStage = 0;
    targetCol = 0;
    targetRow = 0;
    stage = 2;
    attackPhase = 0;
    frame = 0;
    animFrame = 0;
    savedSlideDir = 0;
    savedPanelSlide = ((byte)-1);
    lineCursor = 0;
    for (byte n = 0; n < 4; n = (byte)(n + 1)) {
      // Dropping the players lets resetPlayState rebuild them. Until then, anything reading players
      // will see null.
      if (players[n] != null) {
        players[n] = null;
      }
    }
    level = 0;
    playerCount = 2;
  }
  
  public void resetSlots()
  {
    // Each slot's card id starts equal to its slot number. Only the first playerCount slots are
    // touched, and playerCount must not exceed 4.
    for (byte n = 0; n < playerCount; n = (byte)(n + 1))
    {
      playerColors[n] = n;
      aiTypes[n] = 0;
    }
  }
  
  public void resetPlayState()
  {
    badEventPhase = 0;
    goodEventPhase = 0;
    animStep2 = 0;
    transferPanel = 0;
    losingPlayer = 0;
    gainingPlayer = 0;
    effectIndex = 0;
    selectingTarget = false;
    
    resultState = 0;
    pendingTileEvent = 0;
    panelSlideDir = 0;
    this.diceChoicePhase = 0;
    stage = 0;
    cameraX = 0;
    cameraY = 0;
    // Turn and state fields are reset only in modes 1 and 13. gameState is copied from level so
    // that restartLevel loads that map.
    if ((currentScreen == 1) || (currentScreen == 13))
    {
      animStep = -1;
      diceRolling = false;
      ended = false;
      gameState = level;
      isVisible = false;
      panelSlide = -1;
      subCursor = 0;
      challengeMode = 0;
      casualMode = 0;
    }
    playerIndex = 0;
    stepsLeft = 0;
    state = -1;
    isMoving = false;
    matched = false;
    dropping = false;
    atTop = false;
    landed = false;
    isPaused = false;
    inMemoryGame = false;
    inLinkGame = false;
    inCoinGame = false;
    inFishGame = false;
    paused = false;
    choice = 0;
    isAttacking = false;
    cardBlocked = false;
    selectedCard = 0;
    cardGroup = 0;
    panDoneX = 0;
    panDoneY = 0;
    for (byte n = 0; n < 10; n = (byte)(n + 1)) {
      itemGainQueue[n] = -1;
    }
    // Mode 5 creates only players[0], using the byte constructor. Every other mode fills all four
    // slots.
    if (currentScreen == 5) {
      players[0] = new GameState((byte)9);
    } else {
      for (byte n = 0; n < 4; n = (byte)(n + 1)) {
        players[n] = new GameState();
      }
    }
    for (byte n = 0; n < 4; n = (byte)(n + 1))
    {
      sentBackPlayers[n] = -1;
      sentBackX[n] = 0;
      sentBackY[n] = 0;
    }
  }
  
  public void restartLevel()
  {
    resetPlayState();
    gameFinished = false;
    gameInProgress = true;
    systemPaused = false;
    dialogStage = 0;
    loadMap(gameState);
    
    if (currentScreen == 1)
    {
      cursor2 = 2;
      // In mode 1 each player's path starts at its current position. This relies on loadMap having
      // set posX and posY, and on players being non-null up to playerCount.
      for (int idx = 0; idx < playerCount; idx++)
      {
        players[idx].pathX[0] = players[idx].height;
        players[idx].pathY[0] = players[idx].gravity;
      }
    }
    resetTurn();
  }
  
  public void releaseLists()
  {
    mapObjects = null;
    bullets = null;
    effects = null;
    effects2 = null;
  }
  
  public void createLists()
  {
    mapObjects = new Vector();
    bullets = new Vector();
    effects = new Vector();
    effects2 = new Vector();
  }
  
  public void loadImages()
  {
    try
    {
      pauseSign = Image.createImage("/pause.png");
      backgroundImage = Image.createImage("/pause2.png");
      splashImage = Image.createImage("/monternet.png");
      boxImage = Image.createImage("/mbox.png");
      logoSheet = Image.createImage("/flash.png");
      splashLogo = Image.createImage("/xinreli.png");
      splashFooter = Image.createImage("/simlife.png");
    }
    catch (IOException ex)
    {
      // A missing image only prints the stack trace. The images loaded before the failure stay
      // set, and the later ones remain null.
      ex.printStackTrace();
    }
  }
  
  public void releaseImages()
  {
    splashImage = null;
    boxImage = null;
    logoSheet = null;
    splashLogo = null;
    splashFooter = null;
  }
  
  public void scrollUp()
  {
    // Never lets the page index go below zero. scrollDown has no matching upper bound outside mode
    // 11; drawTextPage clamps it when drawing.
    if (pageIndex > 0) {
      pageIndex--;
    }
  }
  
  public void scrollDown()
  {
    pageIndex++;
    // In mode 11 paging stops at page 25 or at a page whose first entry is empty
    if ((currentScreen == 11) && ((pageIndex == 25) || (heroWins[(pageIndex * 4)] == 0))) {
      pageIndex--;
    }
  }
  
  public void drawTextPage(Graphics graphics, int x, int y, int lineGap)
  {
    graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
    String text = "";
    // If the page would start past the last wrapped line, snap back to the page that holds
    // lastLine. With 4 rows per page and lastLine 9, index 3 becomes 2, showing rows 8 and 9.
    if (pageIndex * linesPerPage > lastLine) {
      pageIndex = lastLine / linesPerPage;
    }
    for (int row = pageIndex * linesPerPage; (row < (pageIndex + 1) * linesPerPage) && (row <= lastLine); row++) {
      // Shows at most linesPerPage rows of the current page, stopping at lastLine; each row steps
      // down by lineHeight plus lineGap. Anchor 20 is TOP|LEFT.
      graphics.drawString(lines[row], x, y + (row - pageIndex * linesPerPage) * (lineHeight + lineGap), 20);
    }
  }
  
  public void wrapText(String text, int width)
  {
    for (int n = 0; n < lines.length; n++) {
      lines[n] = "";
    }
    text_offset = 0;
    lastLine = 0;
    // lines holds 80 entries, so text that wraps to more than 80 lines throws
    // ArrayIndexOutOfBoundsException. A null text throws NullPointerException here.
    while (text_offset < text.length()) {
      if (text.charAt(text_offset) == '\n')
      {
        // Each newline starts a new line. Consecutive newlines leave empty lines, which later
        // count as rows on a page.
        lastLine += 1;
      }
      else
      {
        // Builds the current line one character at a time, so a line is only known to be too wide
        // after the character that overflowed has been added. That character stays on the line
        // that breaks.
        lines[lastLine] = new StringBuffer().append(lines[lastLine]).append(text.charAt(text_offset)).toString();
        // The line breaks once its width exceeds width minus a 10 pixel margin. There is no word
        // boundary handling, so words can split mid-word.
        if (font.stringWidth(lines[lastLine]) > width - 10)
        {
          lastLine += 1;
          // a newline right after a wrap would otherwise leave an empty line
          if ((text_offset + 1 < text.length()) && (text.charAt(text_offset + 1) == '\n')) {
            text_offset += 1;
          }
        }
      }
      text_offset += 1;
    }
    // A fresh wrap always starts display at the first page.
    pageIndex = 0;
  }
  
  // Draws alternating bars that slide in from both sides (mode 0) or out (other modes) as progress grows
  public void drawBlinds(Graphics graphics, int mode, int progress)
  {
    int cellCount = 8;
    // 320 / 8 gives 40-pixel bars that exactly tile the screen height.
    int cellHeight = SCREEN_H / cellCount;
    int[] xs = new int[2];
    int[] rgb = new int[3];
    int rStep = 21;
    int gStep = 31;
    int bStep = 2;
    if (mode == 0)
    {
      // In mode 0 the bars start 176 pixels off-screen and meet at x 0 when progress reaches 16.
      // Each step moves them 11 pixels, so progress 8 puts them at -88 and 88.
      xs[0] = (progress * 11 - 176);
      xs[1] = (176 - progress * 11);
      if (progress == 16)
      {
        rgb[0] = 0;
        rgb[1] = 0;
        rgb[2] = 0;
      }
      else if (progress > 8)
      {
        // From progress 9 to 15 the outline fades from its base colour toward black. At progress
        // 15 that is red 168-21*7 = 21, green 248-31*7 = 31 and blue 16-2*7 = 2. Progress 16 is
        // set to pure black explicitly.
        rgb[0] = (168 - rStep * (progress - 8));
        rgb[1] = (248 - gStep * (progress - 8));
        rgb[2] = (16 - bStep * (progress - 8));
      }
      else
      {
        rgb[0] = 168;
        rgb[1] = 248;
        rgb[2] = 16;
      }
      // Even rows slide with xs[0] and odd rows with xs[1], so neighbouring bars move in opposite
      // directions. The 4 and -4 in the y offset cancel out.
      for (int row = 0; row < cellCount - 1; row += 2)
      {
        graphics.setColor(0);
        graphics.fillRoundRect(xs[0], 4 + row * cellHeight - 4, SCREEN_W, cellHeight, 8, 8);
        graphics.setColor(rgb[0], rgb[1], rgb[2]);
        graphics.drawRoundRect(xs[0], 4 + row * cellHeight - 4, SCREEN_W, cellHeight, 8, 8);
      }
      for (int row = 1; row < cellCount; row += 2)
      {
        graphics.setColor(0);
        graphics.fillRoundRect(xs[1], 4 + row * cellHeight - 4, SCREEN_W, cellHeight, 8, 8);
        graphics.setColor(rgb[0], rgb[1], rgb[2]);
        graphics.drawRoundRect(xs[1], 4 + row * cellHeight - 4, SCREEN_W, cellHeight, 8, 8);
      }
    }
    else
    {
      // In the other modes the bars slide apart from the centre by 11 pixels per step. The outline
      // brightens by the same per-step amounts and reaches the full base colour at progress 8.
      xs[0] = (-progress * 11);
      xs[1] = (progress * 11);
      if (progress >= 8)
      {
        rgb[0] = 168;
        rgb[1] = 248;
        rgb[2] = 16;
      }
      else
      {
        rgb[0] = (rStep * progress);
        rgb[1] = (gStep * progress);
        rgb[2] = (bStep * progress);
      }
      for (int row = 0; row < cellCount - 1; row += 2)
      {
        graphics.setColor(0);
        graphics.fillRoundRect(xs[0], 4 + row * cellHeight - 4, SCREEN_W, cellHeight, 8, 8);
        graphics.setColor(rgb[0], rgb[1], rgb[2]);
        graphics.drawRoundRect(xs[0], 4 + row * cellHeight - 4, SCREEN_W, cellHeight, 8, 8);
      }
      for (int row = 1; row < cellCount; row += 2)
      {
        graphics.setColor(0);
        graphics.fillRoundRect(xs[1], 4 + row * cellHeight - 4, SCREEN_W, cellHeight, 8, 8);
        graphics.setColor(rgb[0], rgb[1], rgb[2]);
        graphics.drawRoundRect(xs[1], 4 + row * cellHeight - 4, SCREEN_W, cellHeight, 8, 8);
      }
    }
  }
  
  public void drawLoading(Graphics graphics)
  {
    graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
    graphics.setColor(0);
    // transitionPhase here selects the loading screen mode and transitionTick carries the blinds progress,
    // not touch coordinates.
    if (transitionPhase == 3)
    {
      drawBlinds(graphics, 0, transitionTick);
    }
    else if (transitionPhase == 2)
    {
      graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
      String text = "载入中．．．";
      drawOutlinedText(graphics, text, (SCREEN_W - font.stringWidth(text)) / 2, (SCREEN_H - 15) / 2, 38655, 15198183);
    }
    else if (transitionPhase == 1)
    {
      drawBlinds(graphics, 1, transitionTick);
    }
  }
  
  // An x of 999 centers the text horizontally
  public void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int fillColor)
  {
    // Centering uses the canvas font's width, so text drawn with a different font would be
    // off-centre.
    if (x == 999) {
      x = (SCREEN_W - font.stringWidth(text)) / 2;
    }
    graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
    graphics.setColor(outlineColor);
    // Drawing the text four times at one-pixel offsets before the fill gives a one-pixel outline.
    // The fill must come last so it sits on top.
    graphics.drawString(text, x - 1, y, 20);
    graphics.drawString(text, x + 1, y, 20);
    graphics.drawString(text, x, y - 1, 20);
    graphics.drawString(text, x, y + 1, 20);
    graphics.setColor(fillColor);
    graphics.drawString(text, x, y, 20);
  }
  
  public void drawText(Graphics graphics, String text, int x, int y)
  {
    drawOutlinedText(graphics, text, x, y, 0, 16777215);
  }

    int canvasW = 240;
    int canvasH = 320;
    short[] boardData = new short[450];
    byte gamePhase;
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
    boolean arrowGame;
    byte[] playerFlags = new byte[4];
    byte[] settings = {0, 0, 0};
    byte rewardId = 0;
    byte boardCols = 5;
    byte boardRows = 4;
    byte[] cardStates = new byte[cellTotal];
    protected int nextScreen = -1;
    protected int overlayState = 0;
    MusicPlayer music;
    int slideDirection = 0;
    int pageIndex = 0;
    int pageSize = 4;
    Image splashImage;
    Image logoSheet;
    Image titleImage;
    Image footerImage;
    Image pauseImage;
    Image pauseTile;
    Image[] spriteImages;
    Image[] tileImages;
    Image[] menuImages;
    Image cursorImage;
    Image extraImage;
    int listOffset = 0;
    byte[] recordData = new byte[99];
    int moveStep = 0;
    int stepLimit = 6;
    protected boolean failShown = false;
    protected boolean suspended = false;
    protected boolean inGame = false;
    int dialogWidth = 182;
    int dialogHeight = 0;
    byte effectType = 0;
    byte lossEffect = 0;
    byte gainEffect = 0;
    byte subGameId = 0;
    byte itemId = -1;
    short bonusPoints = 0;
    int delayTicks = 0;
    int tickCount = 0;
    byte selectedSlot = -1;
    int waitCounter = 0;
    byte targetIndex = -1;
    byte resultState = 0;
    public int tileTypes;
    private int pickCol;
    private int pickRow;
    public int tileBase;
    GameState catcher = null;
    short coinsCaught = 0;
    boolean waiting;
    byte fishCaught = 0;
    boolean throwing = false;
    int popupX = 0;
    int popupScore = 0;
    int popupY = 0;


    public void paint(Graphics g1) {
        g1.setFont(font);
        if (transitionPhase != 3) {
            g1.setClip(0, 0, canvasW, canvasH);
            g1.setColor(16777215);
            g1.fillRect(0, 0, canvasW, canvasH);
        }
        if (transitionPhase != 2 && transitionPhase != 3) {
            if (currentScreen == -3) {
                g1.setClip(0, (canvasH - splashImage.getHeight()) / 2, canvasW, 55);

                if (screenTick > 10) {
                    // Before tick 11 only the 55-pixel top band of the splash is drawn, and only
                    // once screenTick passes 10.
                    g1.drawImage(splashImage, (canvasW - splashImage.getWidth()) / 2, (canvasH - splashImage.getHeight()) / 2, 20);
                }
                // The 40-pixel strip under the top band is revealed left to right, 10 pixels per
                // tick. At screenTick 5 the clip is 50 pixels wide, and at 0 nothing of it shows.
                g1.setClip((canvasW - splashImage.getWidth()) / 2, (canvasH - splashImage.getHeight()) / 2 + 55, screenTick * 10, 40);
                g1.drawImage(splashImage, (canvasW - splashImage.getWidth()) / 2, (canvasH - splashImage.getHeight()) / 2, 20);
            } else if (currentScreen == -2) {
                g1.drawImage(boxImage, (canvasW - boxImage.getWidth()) / 2, (canvasH - boxImage.getHeight()) / 2, 20);
            } else if (currentScreen == -1) {
                g1.setColor(14474460);
                g1.fillRect(0, 0, canvasW, canvasH);
                g1.setColor(0);
                g1.drawRect(0, 0, canvasW - 1, canvasH - 1);

                g1.drawImage(splashFooter, (canvasW - splashFooter.getWidth()) / 2, canvasH - 20, 20);
                int offset = 0;
                int logoY;

                // The title slides down during the first frames.
                if (screenTick < 5) {
                    // The drop is 16 pixels per tick, from y 0 at tick 0 to y 64 at tick 4, and
                    // tick 5 onward rests at 61. Tick 4 gives 64, so the last sliding frame sits 3
                    // pixels lower than the resting spot.
                    logoY = 64 - (4 - screenTick) * 16;
                } else {
                    logoY = 61;
                }
                g1.drawImage(splashLogo, (canvasW - splashLogo.getWidth()) / 2, logoY, 20);

                // This is a fixed 8x9 window, 54 pixels into the title. Each tick from 6 on moves
                // logoSheet so a different 8x9 cell shows through it: columns step by -8 and rows
                // by -9.
                int clipX = (canvasW - splashLogo.getWidth()) / 2 + 54;
                int clipY = 64;
                if (screenTick == 6) {
                    g1.setClip(clipX, clipY, 8, 9);
                    g1.drawImage(logoSheet, clipX, clipY, 20);
                } else if (screenTick == 7) {
                    g1.setClip(clipX, clipY, 8, 9);
                    g1.drawImage(logoSheet, clipX - 8, clipY, 20);
                } else if (screenTick == 8) {
                    g1.setClip(clipX, clipY, 8, 9);
                    g1.drawImage(logoSheet, clipX, clipY - 9, 20);
                } else if (screenTick == 9) {
                    // Tick 9 uses a window 11 pixels tall that starts one pixel higher, so this
                    // frame shows 1 extra pixel above and below its cell.
                    g1.setClip(clipX, clipY - 1, 8, 11);
                    g1.drawImage(logoSheet, clipX, clipY - 1 - 18, 20);
                } else if (screenTick == 10) {
                    g1.setClip(clipX, clipY, 8, 9);
                    g1.drawImage(logoSheet, clipX - 8, clipY - 9, 20);
                } else if (screenTick == 11) {
                    g1.setClip(clipX, clipY, 8, 9);
                    g1.drawImage(logoSheet, clipX - 8, clipY - 18, 20);
                } else if (screenTick > 11) {
                    g1.setClip(clipX, clipY, 8, 9);
                    g1.drawImage(logoSheet, clipX - 8, clipY - 27, 20);
                }
            } else if (currentScreen == 0) {
                g1.setColor(0);
                g1.fillRect(0, 0, canvasW, canvasH);

                int textX = (canvasW - font.stringWidth("载入中．．．")) / 2;
                int centerY = (canvasH - 15) / 2;

                int barWidth = 90;

                if (screenTick <= 215) {
                    // The bar fills in step with screenTick up to 215. The percentage is taken first
                    // and then applied to 90 pixels, so at tick 107 it is 107*100/215 = 49
                    // percent, which gives 90*49/100 = 44 pixels.
                    Rect bar = new Rect(74, centerY + 40, barWidth * (screenTick * 100 / 215) / 100, 2);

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
            } else if (currentScreen == 3) {
                String label = "";
                g1.drawImage(iconFrames[0], 0, 0, 20);
                g1.setClip(0, 0, canvasW, canvasH);
                // The menu overlay scrolls up 10 pixels per tick, starting at tick 1, and is
                // capped at 30 pixels of lift.
                g1.drawImage(iconFrames[1], 0, -((screenTick - 1) * 10 < 30 ? (screenTick - 1) * 10 : 30), 20);

                // This draws one column to the left of menuOffset and six more to its right, so
                // columns slide into view during a slide. The column at i - menuOffset == 1 is the
                // highlighted one.
                for (int i = mainMenuItem - 1; i <= 5 + mainMenuItem; i++) {
                    // Each column rises 20 pixels per tick, staggered by its position, and settles
                    // 82 pixels above the bottom once screenTick reaches 7. The offset from
                    // menuSlide follows slideDirection: 1 pushes right and 2 pushes left.
                    g1.drawImage(iconFrames[2], 1 + (i - mainMenuItem) * 46 + ((menuSlideDir == 1) ? (int) menuSlideX : ((menuSlideDir == 2) ? -menuSlideX : 0)), canvasH - ((screenTick >= 7) ? 82 : ((screenTick - (i - mainMenuItem)) * 20 < 80 ? (screenTick - i + mainMenuItem) * 20 : 82)), 20);
                    drawDirectImage(g1, iconFrames[2], 19 + (i - mainMenuItem) * 46 + ((menuSlideDir == 1) ? (int) menuSlideX : ((menuSlideDir == 2) ? -menuSlideX : 0)), canvasH - ((screenTick >= 7) ? 82 : ((screenTick - (i - mainMenuItem)) * 20 < 80 ? (screenTick - i + mainMenuItem) * 20 : 82)), 8192);
                    for (int charIndex = 0; charIndex < 2; charIndex++) {
                        String itemName, ch;
                        // Outside a game the last two entries are hidden.
                        if (gameInProgress) {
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
                        if (i - mainMenuItem == 1) {
                            drawOutlinedText(g1, ch, 11 + (i - mainMenuItem) * 46 + ((menuSlideDir == 1) ? (int) menuSlideX : ((menuSlideDir == 2) ? -menuSlideX : 0)), canvasH - ((screenTick >= 7) ? 82 : ((screenTick - (i - mainMenuItem)) * 20 < 82 ? (screenTick - i + mainMenuItem) * 20 : 82)) + 34 + (charIndex) * 22, 9460916, 6942929);
                        } else {
                            drawOutlinedText(g1, ch, 11 + (i - mainMenuItem) * 46 + ((menuSlideDir == 1) ? (int) menuSlideX : ((menuSlideDir == 2) ? -menuSlideX : 0)), canvasH - ((screenTick >= 7) ? 82 : ((screenTick - (i - mainMenuItem)) * 20 < 82 ? (screenTick - i + mainMenuItem) * 20 : 82)) + 34 + (charIndex) * 22, 7943796, 5775692);
                        }
                    }
                    if (i - mainMenuItem == 1) {
                        // The cursor sprite is clipped to a 24x24 cell. cursorFrame / 2 picks the
                        // row in iconImages[11], and frames 1 and 4 nudge it 4 pixels to the
                        // right.
                        g1.setClip(52 + (menuCursorFrame % 3 == 1 ? 4 : 0), canvasH - 24 - ((screenTick >= 7) ? 82 : ((screenTick - (i - mainMenuItem)) * 20 < 80 ? (screenTick - (i - mainMenuItem)) * 20 : 80)) - menuCursorLift, 24, 24);
                        if (menuCursorFrame != 3 && menuCursorFrame != 1) {
                            // For frames other than 1 and 3, the sheet is shifted 144 pixels left
                            // and 48 pixels up, which selects a second block of cursor cells.
                            g1.drawImage(iconImages[11], 52 + (menuCursorFrame % 3 == 1 ? 4 : 0) - 144, canvasH - 24 - ((screenTick >= 7) ? 82 : ((screenTick - (i - mainMenuItem)) * 20 < 80 ? (screenTick - (i - mainMenuItem)) * 20 : 80)) - menuCursorLift - 48 - (menuCursorFrame / 2) * 24, 20);
                        } else {
                            g1.drawImage(iconImages[11], 52 + (menuCursorFrame % 3 == 1 ? 4 : 0), canvasH - 24 - ((screenTick >= 7) ? 82 : ((screenTick - (i - mainMenuItem)) * 20 < 80 ? (screenTick - (i - mainMenuItem)) * 20 : 80)) - menuCursorLift - (menuCursorFrame / 2) * 24, 20);
                        }
                        g1.setClip(0, 0, canvasW, canvasH);
                    }
                }
            } else if (currentScreen == 5) {
                drawBackground(g1);
                paintMenu(g1, 5);
                if (panelSlide == 6 && challengeMode == 1) {
                    g1.drawImage(frameImages[9], (canvasW - 38) / 2, 173, 20);
                    // An arrow blinks on even frames only. Each arrow is clipped to 7x5 out of the
                    // shared arrow sheet. The up arrow appears when an earlier slot exists, and
                    // the down arrow while cursor2 is below the last load slot, 5.
                    if (cursor2 > 0 && frameCounter % 2 == 0) {
                        g1.setClip(117, 175, 7, 5);
                        g1.drawImage(arrowImages[2], 110, 175, 20);
                    }
                    if (cursor2 < 5 && frameCounter % 2 == 0) {
                        g1.setClip(117, 182, 7, 5);
                        g1.drawImage(arrowImages[2], 103, 182, 20);
                    }
                }
            } else if (currentScreen == 6) {
                drawBackground(g1);
                paintMenu(g1, 5);
                if (panelSlide == 6 && casualMode == 1) {
                    g1.drawImage(frameImages[9], (canvasW - 38) / 2, 173, 20);
                    if (cursor2 > 0 && frameCounter % 2 == 0) {
                        g1.setClip(117, 175, 7, 5);
                        g1.drawImage(arrowImages[2], 110, 175, 20);
                    }
                    // The save list stops at index 3, not 5 as in the load list.
                    if (cursor2 < 3 && frameCounter % 2 == 0) {
                        g1.setClip(117, 182, 7, 5);
                        g1.drawImage(arrowImages[2], 103, 182, 20);
                    }
                }
            } else if (currentScreen == 8) {
                drawBackground(g1);
                paintMenu(g1, 5);

                if (panelSlide == 6) {
                    g1.drawImage(frameImages[9], (canvasW - 38) / 2, 173, 20);
                    if (pageIndex > 0 && frameCounter % 2 == 0) {
                        g1.setClip(117, 175, 7, 5);
                        g1.drawImage(arrowImages[2], 110, 175, 20);
                    }
                    // The down arrow shows only while another page follows. With pageSize 4 and
                    // itemCount 9, page 1 (items 4 to 7) still shows it, and page 2 does not.
                    if ((pageIndex + 1) * linesPerPage < lastLine && frameCounter % 2 == 0) {
                        g1.setClip(117, 182, 7, 5);
                        g1.drawImage(arrowImages[2], 103, 182, 20);
                    }
                }
                // Help pages 5 to 11 each show one 18x22 cell of spriteImages[42], picked by x
                // offset. The vertical offset alternates between two rows every frame. Page 8
                // steps by 36 rather than 18, and page 11 uses a different spot on the sheet.
                if (pageIndex == 5) {
                    g1.setClip(64, 115, 18, 22);
                    g1.drawImage(backgroundImages[42], 64, 115 - (frameCounter % 2) * 22, 20);
                } else if (pageIndex == 6) {
                    g1.setClip(64, 115, 18, 22);
                    g1.drawImage(backgroundImages[42], 46, 115 - (frameCounter % 2) * 22, 20);
                } else if (pageIndex == 7) {
                    g1.setClip(64, 115, 18, 22);
                    g1.drawImage(backgroundImages[42], 28, 115 - (frameCounter % 2) * 22, 20);
                } else if (pageIndex == 8) {
                    g1.setClip(64, 115, 18, 22);
                    g1.drawImage(backgroundImages[42], 10, 115 - (frameCounter % 2) * 22, 20);
                } else if (pageIndex == 9) {
                    g1.setClip(64, 115, 18, 22);
                    g1.drawImage(backgroundImages[42], -26, 115 - (frameCounter % 2) * 22, 20);
                } else if (pageIndex == 10) {
                    g1.setClip(64, 115, 18, 22);
                    g1.drawImage(backgroundImages[42], -44, 115 - (frameCounter % 2) * 22, 20);
                } else if (pageIndex == 11) {
                    g1.setClip(64, 83, 18, 22);
                    g1.drawImage(backgroundImages[42], -8, 83 - (frameCounter % 2) * 22, 20);
                }
            } else if (currentScreen == 11) {
                // The paint code forces menuOffset to 4 every time this screen is drawn.
                mainMenuItem = 4;
                drawBackground(g1);
                paintMenu(g1, 5);
                if (panelSlide == 6) {
                    g1.drawImage(frameImages[9], (canvasW - 38) / 2, 173, 20);
                    if (pageIndex > 0 && frameCounter % 2 == 0) {
                        g1.setClip(117, 175, 7, 5);
                        g1.drawImage(arrowImages[2], 110, 175, 20);
                    }
                    // Each record takes 4 bytes in recordData. A non-zero first byte of the next
                    // record means there is another page. The page cap of 24 keeps (pageIndex + 1)
                    // * 4 within the 99-byte array.
                    if (pageIndex < 24 && heroWins[(pageIndex + 1) * 4] != 0 && frameCounter % 2 == 0) {
                        g1.setClip(117, 182, 7, 5);
                        g1.drawImage(arrowImages[2], 103, 182, 20);
                    }
                }
            } else if (currentScreen == 10 || currentScreen == 20 || currentScreen == 21) {
                drawBackground(g1);
                paintMenu(g1, 4);
            } else if (currentScreen == 1) {
                if (stage == 2) {
                    drawBackground(g1);
                    drawBoardPanel(g1, panelSlideDir);
                } else if (stage == 1) {
                    drawBackground(g1);
                    drawBoardPanel(g1, panelSlideDir);
                } else if (stage == 0) {
                    // unlockedModes is a 2-bit set: 1 means stage, 2 means casual, and 3 means
                    // both. Only one mode can be unlocked per frame, and stage is checked first.
                    // The result is saved at once and the notice is queued.
                    if (unlockedModes != 3) {
                        // Cards 30 to 33 unlock the stage mode, cards 34 to 36 the casual mode.
                        if (unlockedModes != 1 && players[playerIndex].cardCounts[30] > 0 && players[playerIndex].cardCounts[31] > 0
                                && players[playerIndex].cardCounts[32] > 0 && players[playerIndex].cardCounts[33] > 0) {
                            if (unlockedModes == 0) {
                                unlockedModes = 1;
                            } else if (unlockedModes == 2) {
                                unlockedModes = 3;
                            }
                            saveMode();
                            modeNotice = 1;
                        } else if (unlockedModes != 2 && players[playerIndex].cardCounts[34] > 0
                                && players[playerIndex].cardCounts[35] > 0 && players[playerIndex].cardCounts[36] > 0) {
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
                    if (gameState > 1) {
                        if (gameState <= 4) {
                            cameraY = 0;
                        } else {
                            cameraY = computeCameraY(playerIndex, 0);
                        }
                        cameraX = computeCameraX(playerIndex, 0);
                    }
                    if (!inCoinGame && !inFishGame && !inMemoryGame && !inLinkGame) {
                        // A save request leaves the board from inside paint. It switches to screen
                        // 6 through the overlay, frees the lists, and returns early, so nothing
                        // else is drawn in this frame.
                        if (casualMode == 1) {
                            engine.controlMusic(2);
                            cursor2 = 0;
                            transitionPhase = 3;
                            queuedScreen = 6;
                            gameInProgress = false;
                            releaseLists();
                            drawBackground(g1);
                            return;
                        }
                        renderFrame(g1);
                    } else if (inMemoryGame || inLinkGame) {
                        drawBackground(g1);
                    }
                    // While a move is in progress, the piece is drawn here rather than by
                    // drawItemGain's branch.
                    if (diceRolling && gameState <= 1) {
                        drawDice(g1);
                    }
                    drawHud(g1);
                    if (gameState > 1) {
                        drawItemGain(g1);
                    } else if (gameState <= 1) {
                        if (!isMoving) {
                            if (transferPanel == 1) {
                                drawGainEffect(g1, gainingPlayer);
                            } else if (transferPanel == 2) {
                                drawLossEffect(g1, losingPlayer);
                            }
                            // Only one status message shows at a time. Effect results take
                            // priority over the skip-turns count.
                            if (effectIndex == 1) {
                                drawMessage(g1, "魔镜反射");
                            } else if (effectIndex == 2) {
                                drawMessage(g1, "堡垒抵抗");
                            } else if (effectIndex == 3) {
                                drawMessage(g1, "使用成功");
                            } else if (players[playerIndex].skipTurns > 0) {
                                drawMessage(g1, "停" + (players[playerIndex].skipTurns) + "回合");
                            }
                            if (frame != 0) {
                                drawSaveResult(g1);
                            }
                        }
                        if (choice == 1) {
                            drawShopMainPage(g1);
                        } else if (choice == 2) {
                            drawShopBuyPage(g1);
                        } else if (choice == 3) {
                            drawSellPage(g1);
                        } else if (!inMemoryGame && !inLinkGame) {
                            if (inCoinGame) {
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
                                g1.drawImage(frameImages[1], 0, canvasH - 22, 20);
                                g1.drawImage(frameImages[5], canvasW - 42, canvasH - 22, 20);
                                drawOutlinedText(g1, "接金币", 999, 14, 16448209, 6629904);
                                drawOutlinedText(g1, "放弃", 5, canvasH - 20, 16448209, 6629904);
                                drawOutlinedText(g1, "卡片", canvasW - 35, canvasH - 20, 16448209, 6629904);
                                if (resultState == 0) {
                                    drawTwoDigits(g1, 106, 142);
                                }
                                drawMoneyCounter(g1, 135, 15, coinsCaught);
                                drawSprite(g1, playerIndex);
                                if (!paused && !systemPaused && transitionPhase == 0) {
                                    bounce(catcher);
                                    hopCoinDropper(catcher);
                                }
                                if (resultState == 0) {
                                    drawFallingItems(g1);
                                }
                                drawCoinDropper(g1, catcher);

                                if (resultState == 2) {
                                    drawBox(g1, 72, 138, 100, 35, 16485126, 16777215, 8540161);
                                    if (frameCounter % 2 == 0) {
                                        drawOutlinedText(g1, "获得" + coinsCaught + "金币", 999, 146, 0, 16711680);
                                    } else {
                                        drawOutlinedText(g1, "获得" + coinsCaught + "金币", 999, 146, 16448209, 6629904);
                                    }
                                }
                            } else if (inFishGame) {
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
                                g1.drawImage(effectFrames[7], 5 - 27 * (frameCounter % 3), 159, 20);
                                g1.setClip(149, 159, 27, 77);
                                g1.drawImage(effectFrames[7], 149 - 27 * (frameCounter % 3), 159, 20);
                                g1.setClip(0, 0, canvasW, canvasH);
                                for (int sy = 0; sy < 8; sy++) {
                                    g1.drawImage(tileImages[9], sy * 32, canvasH - 96, 20);
                                    g1.drawImage(tileImages[16], sy * 32, canvasH - 64, 20);
                                    g1.drawImage(tileImages[16], sy * 32, canvasH - 32, 20);
                                }
                                g1.drawImage(frameImages[2], canvasW / 2 - 75, 288, 20);
                                g1.drawImage(frameImages[2], canvasW / 2 + 45, 288, 20);
                                g1.drawImage(frameImages[0], canvasW / 2 - 60, 288, 20);
                                g1.drawImage(frameImages[0], canvasW / 2, 288, 20);
                                drawOutlinedText(g1, "叉娃娃鱼", 999, 296, 16448209, 6629904);
                                g1.drawImage(frameImages[1], 0, canvasH - 22, 20);
                                g1.drawImage(frameImages[5], canvasW - 42, canvasH - 22, 20);
                                drawOutlinedText(g1, "放弃", 5, canvasH - 20, 16448209, 6629904);
                                drawOutlinedText(g1, "卡片", canvasW - 35, canvasH - 20, 16448209, 6629904);
                                g1.drawImage(effectFrames[3], 5, 211, 20);
                                g1.drawImage(effectFrames[0], 150, 213, 20);
                                if (resultState == 0) {
                                    drawTwoDigits(g1, 106, 70);
                                }
                                drawSmallNumber(g1, 178, 22, caughtFishCount);
                                g1.setClip(159, 21, 20, 20);
                                g1.drawImage(iconImages[7], 159, 21, 20);
                                g1.setClip(0, 0, canvasW, canvasH);
                                drawOutlinedText(g1, ":", 182, 23, 0, 16777215);
                                updateFish();
                                g1.drawImage(forkImage, hero.height, hero.gravity, 20);
                                drawFish(g1);

                                if (heldFishY != 0) {
                                    drawCaughtFish(g1, heldFishX, heldFishY, heldFishType);
                                    if (resultState == 0) {
                                        animateCaughtFish();
                                    }
                                }
                                // The alert graphic depends on the hero's y position: 105 shows
                                // the first 42-pixel half and 110 shows the second. Any other y
                                // position shows nothing.
                                if (hero.level == 1) {
                                    g1.setClip(hero.height - 13, 112, 42, 19);
                                    if (hero.gravity == 105) {
                                        g1.drawImage(sprayImage, hero.height - 13, 112, 20);
                                    } else if (hero.gravity == 110) {
                                        g1.drawImage(sprayImage, hero.height - 55, 112, 20);
                                    }
                                }
                                g1.setClip(36, 38, 24, 24);
                                int offset = 0;
                                // walkFrame is wrapped to 0 to 3 and written back. Frame 3 reuses
                                // frame 1, so the cycle runs 0, 1, 2, 1.
                                players[playerIndex].waitTicks = players[playerIndex].waitTicks % 4;
                                int frameIndex = players[playerIndex].waitTicks;
                                if (frameIndex == 3) {
                                    frameIndex = 1;
                                }
                                g1.drawImage(iconImages[11 + playerColors[playerIndex]], 36 - frameIndex * 24, 14, 20);
                                if (resultState == 2) {
                                    int reward = 0;
                                    // The fish reward comes in tiers. 20 or more pays 100, 15 or
                                    // more pays 50, 10 or more pays 30, 1 or more pays 10, and 0
                                    // pays 0.
                                    if (caughtFishCount >= 20) {
                                        reward = 100;
                                    } else if (caughtFishCount >= 15) {
                                        reward = 50;
                                    } else if (caughtFishCount >= 10) {
                                        reward = 30;
                                    } else if (caughtFishCount >= 1) {
                                        reward = 10;
                                    }
                                    drawBox(g1, 72, 90, 100, 35, 16485126, 16777215, 8540161);
                                    if (frameCounter % 2 == 0) {
                                        drawOutlinedText(g1, "获得" + (reward) + " 金币", 999, 98, 0, 16711680);
                                    } else {
                                        drawOutlinedText(g1, "获得" + (reward) + " 金币", 999, 98, 16448209, 6629904);
                                    }
                                }
                            } else if (viewingMap) {
                                drawArrows(g1);
                            }
                        } else {
                            // Board of the card memory and the link-up games.
                            for (int i = 0; i < 5; i++) {
                                if (i == 0) {
                                    g1.drawImage(frameImages[2], (canvasW - 150) / 2, 17, 20);
                                    g1.drawImage(frameImages[2], canvasW / 2 + 45, 17, 20);
                                } else {
                                    g1.drawImage(frameImages[3], (canvasW - 150) / 2, 17 + i * 32, 20);
                                    g1.drawImage(frameImages[3], canvasW / 2 + 45, 17 + i * 32, 20);
                                }
                                g1.drawImage(frameImages[0], canvasW / 2 - 60, 17 + i * 32, 20);
                                g1.drawImage(frameImages[0], canvasW / 2, 17 + i * 32, 20);
                            }
                            g1.drawImage(frameImages[4], canvasW / 2 - 68, -35, 20);
                            g1.drawImage(frameImages[4], canvasW / 2 + 58, -35, 20);
                            g1.drawImage(frameImages[1], 0, canvasH - 22, 20);
                            g1.drawImage(frameImages[5], canvasW - 42, canvasH - 22, 20);
                            if (inMemoryGame) {
                                drawOutlinedText(g1, "卡片记忆", 999, 27, 16448209, 6629904);
                            } else if (inLinkGame) {
                                drawOutlinedText(g1, "连连看", 999, 27, 16448209, 6629904);
                            }
                            drawOutlinedText(g1, "放弃", 5, canvasH - 20, 16448209, 6629904);
                            drawOutlinedText(g1, "卡片", canvasW - 32, canvasH - 20, 16448209, 6629904);
                            int boardTop = 52;
                            int boardLeft = 64;
                            for (int row = 0; row < boardRows; row++) {
                                for (int col = 0; col < boardCols; col++) {
                                    g1.setClip(boardLeft + col * cardWidth, row * cardHeight + boardTop, 20, 26);
                                    if (inMemoryGame) {
                                        // 99 marks a card that is still face down.
                                        if (cardState[row * boardCols + col] == 99) {
                                            if (col == gridCol && row == gridRow) {
                                                // The face-down card back comes from cell -100 /
                                                // -156 when the cursor is on it, and from -80 / -156
                                                // when it is not.
                                                g1.drawImage(cardImage, boardLeft - 100 + col * cardWidth, row * cardHeight + boardTop - 156,
                                                        20);
                                            } else {
                                                g1.drawImage(cardImage, boardLeft - 80 + col * cardWidth, row * cardHeight + boardTop - 156, 20);
                                            }
                                        } else if (cardState[row * boardCols + col] == cardFaces[row * boardCols + col] || cardState[row * boardCols + col] == 100) {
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
                                    } else if (inLinkGame) {
                                        int cell = getCell(col + 1, row + 1);
                                        // Values below tileBase*100 are folded back to a tile
                                        // index. Only indexes in 0 to tileTypes-1 are drawn, and
                                        // every other cell is left blank.
                                        if (cell < edgeMarkBase * 100) {
                                            cell = -cell % 100 + edgeMarkBase;
                                        }
                                        if (cell >= 0 && cell < cardTotal) {
                                            g1.drawImage(cardImage, boardLeft + col * cardWidth - cell % 6 * 20,
                                                    row * cardHeight + boardTop - cell / 6 * 26, 20);
                                        }
                                    }
                                }
                            }
                            if (frameCounter % 2 == 0 && resultState == 0) {
                                g1.setClip(boardLeft + gridCol * cardWidth, gridRow * cardHeight + boardTop, 20, 26);
                                g1.drawImage(cursorImage, boardLeft - 1 + gridCol * cardWidth, gridRow * cardHeight + boardTop - 1, 20);
                                // pickCol and pickRow are 1-based, matching getCell(col + 1, row +
                                // 1). A pickCol of -1 means no tile is held.
                                if (inLinkGame && heldCol != -1) {
                                    g1.setClip(boardLeft - 1 + (heldCol - 1) * cardWidth, (heldRow - 1) * cardHeight + boardTop - 1, 20, 26);
                                    g1.drawImage(cursorImage, boardLeft - 1 + (heldCol - 1) * cardWidth, (heldRow - 1) * cardHeight + boardTop - 1, 20);
                                }
                            }
                            if (resultState != 2) {
                                drawTwoDigits(g1, 106, 180);
                            }
                            if (resultState == 2) {
                                drawBox(g1, 57, 90, 130, 35, 16485126, 16777215, 8540161);
                                if (frameCounter % 2 == 0) {
                                    drawOutlinedText(g1, "游戏失败", 999, 98, 0, 16711680);
                                } else {
                                    drawOutlinedText(g1, "游戏失败", 999, 98, 16448209, 6629904);
                                }
                            } else if (resultState == 1) {
                                drawBox(g1, 57, 90, 130, 35, 16485126, 16777215, 8540161);
                                if (frameCounter % 2 == 0) {
                                    // Rewards 30 to 36 are mode cards and get the card suffix.
                                    if (rewardId >= 30 && rewardId <= 36) {
                                        drawOutlinedText(g1, "获得： " + itemNames[rewardId] + " 卡", 999, 98, 0, 16711680);
                                    } else {
                                        drawOutlinedText(g1, "获得：" + itemNames[rewardId], 999, 98, 0, 16711680);
                                    }
                                } else if (rewardId >= 30 && rewardId <= 36) {
                                    drawOutlinedText(g1, "获得： " + itemNames[rewardId] + " 卡", 999, 98, 16448209, 6629904);
                                } else {
                                    drawOutlinedText(g1, "获得：" + itemNames[rewardId], 999, 98, 16448209, 6629904);
                                }
                            } else if (resultState == 3) {
                                drawBox(g1, 57, 90, 130, 35, 16485126, 16777215, 8540161);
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
                    if (paused) {
                        drawTiledBackground(g1);
                        g1.drawImage(frameImages[1], 0, canvasH - 22, 20);
                        drawOutlinedText(g1, "使用", 4, canvasH - 20, 16448209, 6629904);
                        g1.drawImage(frameImages[5], canvasW - 42, canvasH - 22, 20);
                        drawOutlinedText(g1, "返回", canvasW - 35, canvasH - 20, 16448209, 6629904);
                        drawFourDigits(g1, players[playerIndex].money, 85, 9);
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
                                drawBox(g1, 52, 55, 140, 35, 16485126, 16777215, 8540161);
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
                            drawBox(g1, 52, 55, 140, 35, 16485126, 16777215, 8540161);
                            drawOutlinedText(g1, "闯关模式已激活", 999, 66, 0, 16711680);
                        }
                    }
                    if (gameFinished && screenTick <= 15) {
                        g1.setClip((canvasW - 80) / 2, (canvasH - 72) / 2, 80, 72);
                        g1.drawImage(failImage, (canvasW - 80) / 2, (canvasH - 72) / 2, 20);
                    }
                    if (phase != 0 && hintsOn == 1) {
                        // Tips 8, 9 and 22 are drawn only when no overlay is active. Tip 99 draws
                        // no panel, but the continue button still appears.
                        if (phase == 8 || phase == 9 || phase == 22) {
                            if (transitionPhase == 0) {
                                drawBox(g1, (canvasW - dialogWidth) / 2, (canvasH - messageTimer) / 2 - 10, dialogWidth, messageTimer, 10574130, 15652214, 8540161);
                                g1.setColor(7951399);
                                drawTextPage(g1, (canvasW - dialogWidth) / 2 + 10 - 3, (canvasH - messageTimer) / 2, 2);
                            }
                        } else if (phase != 99) {
                            drawBox(g1, (canvasW - dialogWidth) / 2, (canvasH - messageTimer) / 2 - 10, dialogWidth, messageTimer, 10574130, 15652214, 8540161);
                            g1.setColor(7951399);
                            drawTextPage(g1, (canvasW - dialogWidth) / 2 + 10 - 3, (canvasH - messageTimer) / 2, 2);
                        }

                        g1.drawImage(frameImages[5], canvasW - 42, canvasH - 22, 20);
                        drawOutlinedText(g1, "继续", canvasW - 35, canvasH - 20, 16448209, 6629904);
                    } else if (hintsOn == 0 && phase != 3) {
                        phase = 0;
                    }
                }
            } else if (currentScreen == 12 || currentScreen == 13) {
                drawBackground(g1);
                paintMenu(g1, 5);
                if (panelSlide == 6) {
                    g1.drawImage(frameImages[9], (canvasW - 38) / 2, 173, 20);
                    if (cursor2 > 0 && frameCounter % 2 == 0) {
                        g1.setClip(117, 175, 7, 5);
                        g1.drawImage(arrowImages[2], 110, 175, 20);
                    }
                    if (cursor2 < 3 && frameCounter % 2 == 0) {
                        g1.setClip(117, 182, 7, 5);
                        g1.drawImage(arrowImages[2], 103, 182, 20);
                    }
                }
            }
        }
        if (transitionPhase != 0) {
            drawLoading(g1);
        }
        if (systemPaused) {
            g1.setClip(0, 0, canvasW, canvasH);
            // This tiles an 8x10 grid of 32-pixel tiles, 256x320, so it covers the 240x320 screen.
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 10; j++) {
                    g1.drawImage(backgroundImage, i * 32, j * 32, 20);
                }
            }
            g1.drawImage(pauseSign, canvasW / 2 - pauseSign.getWidth() / 2, canvasH / 2 - pauseSign.getHeight() / 2, 20);
        }
    }


    Image iconImage;
    int downKeyHeld=0;
    byte subState=0;

 


    /**
     * Only sets flags, which the game loop reads later. Each direction sets two fields: one
     * mirrors whether the key is held, and keyReleased clears it. The other latches the press
     * until resetKeys runs.
     */
    public void keyPressed(int i)
    {
        // -6: left soft key, -5: select key, -7: right soft key
        if(i==-6)
        {
            leftSoftKeyPressed =1;
        }
        else if (i == -5)
        {
            firePressed =1;
            fireKeyHeld =1;
        }
        else if(i==-7)
        {
            rightSoftKeyPressed =1;
        }
        else
        {
            switch (getGameAction(i))
            {
            case Canvas.UP:
                upKeyHeld =1;
                upPressed =1;
                break;
            case Canvas.LEFT:
                leftKeyHeld=1;
                leftPressed =1;
                break;
            case Canvas.RIGHT:
                rightKeyHeld=1;
                rightPressed =1;
                break;
            case Canvas.DOWN:
                downKeyHeld =1;
                downPressed=1;
                break;
            case Canvas.FIRE:
                fireKeyHeld =1;
                firePressed =1;
                break;
            }
            // Digit, star and pound keys report positive codes, while soft keys are negative, so
            // only positive codes are checked against the KEY_ constants.
            if (i > 0) {
                switch (i)
                {
                    case Canvas.KEY_POUND:
                        quickSavePressed=1;
                        break;
                    case Canvas.KEY_NUM0:
                        mapViewPressed=1;
                        break;
                    case Canvas.KEY_NUM1:
                        upLeftKeyHeld=1;
                        upLeftPressed=1;
                        break;
                    case Canvas.KEY_NUM3:
                        upRightPressed=1;
                        upRightKeyHeld=1;
                        break;
                    case Canvas.KEY_NUM7:
                        cardTypeKeyHeld =1;
                        cardTypePressed=1;break;
                }
            }
        }
    }

    public void keyReleased(int i)
    {
        // The select key clears only its held flag and returns early, so it never reaches the
        // game-action mapping.
        if(i==-5)
        {
            fireKeyHeld = 0;
            return;
        }
        switch (getGameAction (i))
        {
        case Canvas.UP:
            upKeyHeld = 0;
            break;
        case Canvas.LEFT:
            leftKeyHeld = 0;
            break;
        case Canvas.RIGHT:
            rightKeyHeld = 0;
            break;
        case Canvas.DOWN:
            downKeyHeld = 0;
            break;
        case Canvas.FIRE:
            fireKeyHeld =0;
            break;
        }
        if (i > 0) {
            switch (i)
            {
                case Canvas.KEY_NUM1:
                    upLeftKeyHeld=0;
                    break;
                case Canvas.KEY_NUM3:
                    upRightKeyHeld=0;
                    break;
                case Canvas.KEY_NUM7:
                    cardTypeKeyHeld=0;
                    break ;
            }
        }
    }

    public void resetKeys() {
        upPressed=0;
        downPressed=0;
        leftPressed=0;
        rightPressed=0;
        leftSoftKeyPressed=0;
        firePressed =0;
        rightSoftKeyPressed =0;
        quickSavePressed =0;
        mapViewPressed=0;
        upLeftPressed=0;
        cardTypePressed=0;
        upRightPressed=0;
    }

    /**
     * Clears the latched presses and held keys as well, so a key released while the canvas was
     * hidden does not stay stuck down.
     */
    public void showNotify() {
        resetKeys();
        upKeyHeld=0;
        downKeyHeld=0;
        leftKeyHeld=0;
        rightKeyHeld=0;
        fireKeyHeld=0;
        upLeftKeyHeld=0;
        upRightKeyHeld=0;
        cardTypeKeyHeld=0;
    }

    /**
     * Losing the screen, for example to a call, always pauses the game and its music.
     */
    public void hideNotify() {
        pauseGame();
    }

    public void pauseGame()
    {
        engine.controlMusic(2);
        systemPaused =true;
        
    }

    /**
     * Zeroes every entry before reading, so a missing store, or a failed read, leaves a blank
     * table rather than stale data. Because the catch swallows the error, a short record can leave
     * the table part-loaded.
     */
    void loadScores() {
        for (int i = 0; i < heroWins.length; i++) {
            heroWins[i] = 0;
            heroNames [i] = "";
        }
        try {
            RecordStore database = RecordStore.openRecordStore("simachesave", true);
            RecordEnumeration records = database.enumerateRecords(null, null, true);
            // Each store holds a single record. The enumeration fetches that record without
            // assuming its record id. An empty store leaves the defaults set above.
            if (records.hasNextElement()) {
                int recordId = records.nextRecordId();
                ByteArrayInputStream record = new ByteArrayInputStream(database.getRecord(recordId));
                DataInputStream reader = new DataInputStream(record);

                for (int i = 0; i < heroWins.length; i++) {
                    heroWins[i] = reader.readByte();
                    heroNames [i] = reader.readUTF();
                }
            }
            records.destroy();
            database.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("error in loadData--" + ex.toString());
        }
    }

    void saveScores() {
        // The table is sorted before it is written, so the stored record is always in ranking
        // order.
        sortScores();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream writer = new DataOutputStream(out);
            for (int i = 0; i < heroWins.length; i++) {
                writer.writeByte(heroWins[i]);
                writer.writeUTF(heroNames [i]);
            }
            byte[] data = out.toByteArray();
            RecordStore database = RecordStore.openRecordStore("simachesave", true);
            RecordEnumeration dbEnum = database.enumerateRecords(null, null, true);
            // Overwrites the existing record if there is one, or adds the first one, so the store
            // never grows past one record.
            dbEnum.reset();
            if (dbEnum.hasNextElement()) {
                database.setRecord(dbEnum.nextRecordId(), data, 0, data.length);
            } else {
                database.addRecord(data, 0, data.length);
            }
            dbEnum.destroy();
            database.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("error in storeData--" + ex.toString());
        }
    }

    /**
     * Bubble sort, highest heroWins first, that swaps each entry's message with it so the
     * pairs stay matched. Equal values keep their order.
     */
    void sortScores() {
        for (int backup = 0; backup < heroWins.length - 1; backup++) {
            for (int i = 0; i < heroWins.length - 1 - backup; i++) {
                if (heroWins[i] < heroWins[i + 1]) {
                    byte tempKills = heroWins[i];
                    String tempName = heroNames [i];
                    heroWins[i] = heroWins[i + 1];
                    heroNames [i] = heroNames [i + 1];
                    heroWins[i + 1] = tempKills;
                    heroNames [i + 1] = tempName;
                }
            }
        }
    }

    public void loadMode() {
        try {
            RecordStore database = RecordStore.openRecordStore("simacheModesave", true);
            RecordEnumeration records = database.enumerateRecords(null, null, true);
            if (records.hasNextElement()) {
                int recordId = records.nextRecordId();
                ByteArrayInputStream record = new ByteArrayInputStream(database.getRecord(recordId));
                DataInputStream reader = new DataInputStream(record);
                unlockedModes = reader.readByte();
            }
            records.destroy();
            database.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("error in loadData--" + ex.toString());
        }
    }


    public void saveMode() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream writer = new DataOutputStream(out);
            writer.writeByte(unlockedModes);
            byte[] data = out.toByteArray();
            RecordStore database = RecordStore.openRecordStore("simacheModesave", true);
            RecordEnumeration dbEnum = database.enumerateRecords(null, null, true);
            dbEnum.reset();
            if (dbEnum.hasNextElement()) {
                database.setRecord(dbEnum.nextRecordId(), data, 0, data.length);
            } else {
                database.addRecord(data, 0, data.length);
            }
            dbEnum.destroy();
            database.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("error in storeData--" + ex.toString());
        }
    }



    /**
     * Builds "YYYY-MM-DD HH:MM" with each field zero-padded to two digits. For example, (2, 9, 5,
     * 7) gives "2-09-05 07:..." for the year 2, because only month, day, hour and minute are
     * padded.
     */
    public void setTimestamp(int index, int year, int month, int day, int hour, int minute) {
        String syear = "" + year;
        String smonth = "" + month;
        if (month < 10) {
            smonth = "0" + month;
        } else {
            smonth = "" + month;
        }
        String sday = "" + day;
        if (day < 10) {
            sday = "0" + day;
        } else {
            sday = "" + day;
        }
        String shour = "" + hour;
        if (hour < 10) {
            shour = "0" + hour;
        } else {
            shour = "" + hour;
        }
        String sminute = "" + minute;
        if (minute < 10) {
            sminute = "0" + minute;
        } else {
            sminute = "" + minute;
        }
        saveNames[index] = syear + "-" + smonth + "-" + sday + " " + shour + ":" + sminute;
    }

    public void recordTime(int index) {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTime(new Date(System.currentTimeMillis()));
        // Calendar.MONTH is zero-based
        setTimestamp(index, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream writer = new DataOutputStream(out);
            // All four slot times are rewritten together, so every entry of saveNames must be
            // non-null here. loadTimes fills them with placeholders first.
            for (int i = 0; i < 4; i++) {
                writer.writeUTF(saveNames[i]);
            }
            byte[] data = out.toByteArray();
            RecordStore database = RecordStore.openRecordStore("simachesaveTime", true);
            RecordEnumeration dbEnum = database.enumerateRecords(null, null, true);
            dbEnum.reset();
            if (dbEnum.hasNextElement()) {
                database.setRecord(dbEnum.nextRecordId(), data, 0, data.length);
            } else {
                database.addRecord(data, 0, data.length);
            }
            dbEnum.destroy();
            database.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("error in storeData--" + ex.toString());
        }
    }


    public void loadTimes() {
        for (int i = 0; i < 4; i++) {
            // Placeholder shown for slots that have never been saved. It is also what remains if
            // the store is empty.
            saveNames[i] = "0000-00-00 00:00";
        }
        try {
            RecordStore database = RecordStore.openRecordStore("simachesaveTime", true);
            RecordEnumeration records = database.enumerateRecords(null, null, true);
            if (records.hasNextElement()) {
                int recordId = records.nextRecordId();
                ByteArrayInputStream record = new ByteArrayInputStream(database.getRecord(recordId));
                DataInputStream reader = new DataInputStream(record);
                for (int i = 0; i < 4; i++) {
                    saveNames[i] = reader.readUTF();
                }
            }
            records.destroy();
            database.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("error in loadData--" + ex.toString());
        }
    }


    public void saveGameSlot(int index) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream writer = new DataOutputStream(out);
            for (int i = 0; i < cellData.length; i++) {
                writer.writeShort(cellData[i]);
            }
            byte[] data = out.toByteArray();
            // Each save slot has its own store, named by the slot index appended to the base name.
            // Slot indices must therefore not collide with the name used by the score store.
            RecordStore database = RecordStore.openRecordStore("simachesave" + index, true);
            RecordEnumeration dbEnum = database.enumerateRecords(null, null, true);
            dbEnum.reset();
            if (dbEnum.hasNextElement()) {
                database.setRecord(dbEnum.nextRecordId(), data, 0, data.length);
            } else {
                database.addRecord(data, 0, data.length);
            }
            dbEnum.destroy();
            database.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("error in storeData--" + ex.toString());
        }
    }


    public void loadGameSlot(int index) {

        try {
            RecordStore database = RecordStore.openRecordStore("simachesave" + index, true);
            RecordEnumeration records = database.enumerateRecords(null, null, true);
            if (records.hasNextElement()) {
                int recordId = records.nextRecordId();
                ByteArrayInputStream record = new ByteArrayInputStream(database.getRecord(recordId));
                DataInputStream reader = new DataInputStream(record);
                // Reads exactly cellData.length shorts. A shorter record throws, and the catch
                // leaves cellData partly overwritten.
                for (int i = 0; i < cellData.length; i++) {
                    cellData[i] = reader.readShort();
                }
            }
            records.destroy();
            database.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("error in loadData--" + ex.toString());
        }
    }


    public boolean isIdle ()
    {
        // True only when no mode, dialog, animation, attack or pause flag is active and gameState
        // is 0 or 1. Any new blocking state must be added here as well.
        if(stage==0&&gameState<=1&&!ended &&casualMode==0&&stepsLeft==0&& !diceRolling &&!isMoving &&!paused &&choice==0&&badEventPhase==0&&goodEventPhase==0&&!inMemoryGame
                &&!inLinkGame&&!inCoinGame&&!inFishGame&&transferPanel==0&&effectIndex==0&& !viewingMap &&!selectingTarget )
            return true;
        return false;
    }


    /**
     * Flattens the game state into cellData in a fixed order that unpackState must read back field
     * for field. Adding or reordering a field here without the same change there shifts every
     * later value. Each player takes 11 + 40 + 4 + 40 = 95 slots, so four players use 380 of the
     * 450 slots after the 7-slot header. That leaves 62 slots, enough for 20 changed-tile triples
     * plus the marker.
     */
    public void packState()
    {
        int pos=0;
        cellData[pos++]=level;
        cellData[pos++]=playerIndex;
        cellData[pos++]=playerCount;
        cellData[pos++]=(short)cameraX;
        cellData[pos++]=(short)cameraY;
        cellData[pos++]=phase;
        cellData[pos++]=hintsOn;
        for(int i=0;i<playerCount;i++)
        {
            cellData[pos++]=playerColors[i];
            cellData[pos++]=aiTypes[i];
            cellData[pos++]=(short)players[i].phase;
            cellData[pos++]=(short)players[i].tutorialSeen;
            cellData[pos++]=(short)players[i].height;
            cellData[pos++]=(short)players[i].gravity;
            cellData[pos++]=(short)players[i].level;
            cellData[pos++]=(short)players[i].extraTurnState;
            cellData[pos++]=(short)players[i].skipTurns;
            cellData[pos++]=players[i].money;
            cellData[pos++]=(short)players[i].pathLength;
            for(int k=0;k<40;k++)
                cellData[pos++]=(short)players[i].cardCounts[k];
            for(int k=0;k<4;k++)cellData[pos++]=(short)players[i].groupKindCounts[k];
            for(int k=0;k<20;k++)
            {
                cellData[pos++]=(short)players[i].pathX[k];
                cellData[pos++]=(short)players[i].pathY[k];
            }

        }

        // changed tiles are stored as (row, column, value) triples
        for(int i=0;i<=mapHeight /32;i++)
            for(int j=0;j<=mapWidth /32;j++)
            {
                // Only tiles above 1000 count as changed and are saved. All others come back from
                // loadMap on load.
                if(tileMap[i][j]>1000)
                {
                    cellData[pos++]=(short)i;
                    cellData[pos++]=(short)j;
                    cellData[pos++]=tileMap[i][j];
                }
            }
        // end-of-data marker
        cellData[pos]=-10018;
    }

    public void unpackState()
    {
        int pos=0;
        level=(byte)cellData[pos++];
        gameState=level;
        playerIndex=(byte)cellData[pos++];
        playerCount=(byte)cellData[pos++];
        // loadMap must run before the tile triples are applied, and gameState must already hold
        // the saved level, so that tileMap is rebuilt at the right size before the saved changes
        // overwrite it.
        loadMap(gameState);
        cameraX=cellData[pos++];
        cameraY=cellData[pos++];
        phase=(byte)cellData[pos++];
        hintsOn=(byte)cellData[pos++];
        for(int i=0;i<playerCount;i++)
        {
            playerColors[i]=(byte)cellData[pos++];
            aiTypes[i]=(byte)cellData[pos++];
            players[i].phase=(byte)cellData[pos++];
            players[i].tutorialSeen=(byte)cellData[pos++];
            players[i].height=cellData[pos++];
            players[i].gravity=cellData[pos++];
            players[i].level=cellData[pos++];
            players[i].extraTurnState=(byte)cellData[pos++];
            players[i].skipTurns=(byte)cellData[pos++];
            players[i].money=cellData[pos++];
            players[i].pathLength=(byte)cellData[pos++];
            for(int k=0;k<40;k++)
                players[i].cardCounts[k]=(byte)cellData[pos++];
            for(int k=0;k<4;k++)players[i].groupKindCounts[k]=(byte)cellData[pos++];
            for(int k=0;k<20;k++)
            {
                players[i].pathX[k]=cellData[pos++];
                players[i].pathY[k]=cellData[pos++];
            }

        }

        // Reads (row, column, value) triples until the -10018 marker written by packState. Java
        // evaluates the three cellData[pos++] operands left to right, so the row, then the column,
        // then the value are read in that order. With no marker the loop runs off the end of
        // cellData.
        while(cellData[pos]!=-10018)
        {
            tileMap[cellData[pos++]][cellData[pos++]]=cellData[pos++];
        }
    }





    byte index;
    byte[] selections = {0, 0, 0};

    Image secondBoardImage;
    Image upFogImage;
    String text;

    // others
    int state = 0;
    byte selected = -1;


    public int readPack(String packName) {
        try {
            // the pack stores PNGs without signature and IEND chunk; they are added back here
            byte[] PNG = {-119, 80, 78, 71, 13, 10, 26, 10};
            byte[] ending = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
            InputStream is = this.getClass().getResourceAsStream(packName);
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
                ++this.screenTick;
                // Every target array must already be allocated, with enough slots, before readPack
                // runs. This method only fills slots and never creates the arrays.
                if (imageName.equals("sound0")) {
                    soundToggleImages[0] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("sound1")) {
                    soundToggleImages[1] = Image.createImage(buffer, 0, buffer.length);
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
                    swordImages[0] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("sword1")) {
                    swordImages[1] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("stone0")) {
                    stoneImages[0] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("stone1")) {
                    stoneImages[1] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("venom0")) {
                    venomImages[0] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("venom1")) {
                    venomImages[1] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("roar0")) {
                    roarImages[0] = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("roar1")) {
                    roarImages[1] = Image.createImage(buffer, 0, buffer.length);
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
                    cursorImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("card")) {
                    cardImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("card1")) {
                    card1Image = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("bubble")) {
                    bubbleImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("grid")) {
                    flashImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("broom")) {
                    broomImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("hand")) {
                    handImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("fog")) {
                    fogImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("upFog")) {
                    upperFogImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("moneyBag")) {
                    moneyBagImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("tree")) {
                    treeImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("spray")) {
                    sprayImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("fork")) {
                    forkImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("slingshot")) {
                    slingshotImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("beat")) {
                    beatImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("flag")) {
                    flagImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("bloodBar")) {
                    bloodBarImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("noSelect")) {
                    imgRune = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("player")) {
                    playerColorIcons = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("pc")) {
                    computerImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("end")) {
                    iRcTextFlash = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("fail")) {
                    failImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("number")) {
                    digitsImage = Image.createImage(buffer, 0, buffer.length);
                } else if (imageName.equals("shield")) {
                    shieldImage = Image.createImage(buffer, 0, buffer.length);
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
                    tileImages[Integer.parseInt(imageName) - 101] = Image.createImage(buffer, 0, buffer.length);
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
            inputStream.close();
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
                this.gridCellCount = dataInputStream.readInt();
                this.layerObjectCount = dataInputStream.readInt();
                this.eventCount = dataInputStream.readInt();
                this.effectCount = dataInputStream.readInt();
                // Every record starts with a tile code. The sum gives the number of records to
                // read, and each kind must match its own count, or the arrays below overflow.
                this.mapRecordCount = this.gridCellCount + this.layerObjectCount + this.eventCount + this.effectCount;
                // Old layers are dropped first, so a kind with a zero count stays null for the new
                // map.
                this.tileMap = null;
                this.mapLayer1 = null;
                this.events = null;
                this.effectObjects = null;

                if (this.gridCellCount != 0) {
                    // The grid has one cell per 32-pixel square, plus one in each direction. A
                    // 240x320 map gives 11 columns and 11 rows.
                    this.tileMap = new short[this.mapHeight / 32 + 1][this.mapWidth / 32 + 1];
                }

                if (this.layerObjectCount != 0) {
                    this.mapLayer1 = new short[this.layerObjectCount][3];
                }

                // The events array exists only for levels above 1. On level 1 and below, codes 401
                // to 415 go straight into players instead.
                if (this.eventCount != 0 && levelIndex > 1) {
                    this.events = new short[this.eventCount][3];
                }

                if (this.effectCount != 0) {
                    this.effectObjects = new short[this.effectCount][3];
                }

                for (int i = 0; i < this.mapRecordCount; i++) {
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

                                // Codes 163 to 165 also record their position in exitPositions rows 0
                                // to 2. A later record with the same code overwrites the earlier
                                // one.
                                if ((this.currentTile >= 163) && (this.currentTile <= 165)) {
                                    this.exitPositions[this.currentTile - 163][0] = this.mapLayer1[layerIndex][1];
                                    this.exitPositions[this.currentTile - 163][1] = this.mapLayer1[layerIndex][2];
                                }

                                ++layerIndex;
                            } else {

                                if (levelIndex <= 1) {
                                    // Positions snap to the 32-pixel cell and then shift by a
                                    // fixed margin. A raw x of 75 becomes 64 + 4 = 68. The player
                                    // slot is the code minus 412, so codes 412 to 415 fill slots 0
                                    // to 3.
                                    this.players[this.currentTile - 412].height = dataInputStream.readShort() / 32 * 32 + 4;
                                    this.players[this.currentTile - 412].gravity = dataInputStream.readShort() / 32 * 32 - 4;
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
                                        this.players[this.playerIndex].height = this.events[actorindex][1] / 32 * 32 + 4;
                                        this.players[this.playerIndex].gravity = this.events[actorindex][2] / 32 * 32 + 8;
                                        // While counter is 4 or less, the camera stays at the top
                                        // row instead of following the player vertically.
                                        if (this.gameState <= 4) {
                                            this.cameraY = 0;
                                        } else {
                                            this.cameraY = this.computeCameraY(this.playerIndex, 0);
                                        }
                                        this.cameraX = this.computeCameraX(this.playerIndex, 0);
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

    /**
     * Paints a fixed background scene. Every drawImage uses anchor 20, which is Graphics.TOP |
     * Graphics.LEFT, so the coordinates are the top-left corners of the images. Drawing order sets
     * the layering, so later images cover earlier ones.
     */
    public void drawShopBackground(Graphics graphics) {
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
        graphics.drawImage(this.backgroundImages[40], 120, 290, 20);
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
    public void drawSaveResult(Graphics graphics) {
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
     * non-empty slot among the 10 is chosen, its index is kept in bannerSlot while the banner plays, and
     * the slot is emptied when the banner ends. Later calls then pick the next item. If every slot
     * is -1, nothing is drawn.
     */
    public void drawItemGain(Graphics graphics) {
        if (this.animFrame == 0) {
            for (int i = 0; i < 10; i++) {
                if (this.itemGainQueue[i] != -1) {
                    this.animFrame = 1;
                    this.bannerSlot = i;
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
                graphics.drawImage(this.cardImage, (((this.screenWidth + 15) - (this.animFrame * 20)) + 40) - ((this.itemGainQueue[this.bannerSlot] % 6) * 20), 48 - ((this.itemGainQueue[this.bannerSlot] / 6) * 26), 20);
                drawText(graphics, "\u83b7\u5f97:", ((this.screenWidth + 15) - (this.animFrame * 20)) + 4, 52);
            } else if (this.animFrame > 10) {
                graphics.drawImage(this.frameImages[2], (this.screenWidth - 72) + ((this.animFrame - 10) * 20), 45, 20);
                graphics.drawImage(this.frameImages[0], ((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20), 45, 20);
                graphics.drawImage(this.frameImages[0], ((this.screenWidth - 72) + 75) + ((this.animFrame - 10) * 20), 45, 20);
                graphics.setClip((((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20)) + 40, 48, 20, 26);
                graphics.drawImage(this.cardImage, ((((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20)) + 40) - ((this.itemGainQueue[this.bannerSlot] % 6) * 20), 48 - ((this.itemGainQueue[this.bannerSlot] / 6) * 26), 20);
                drawText(graphics, "\u83b7\u5f97:", (((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20)) + 4, 52);
            } else {
                graphics.drawImage(this.frameImages[2], this.screenWidth - 80, 45, 20);
                graphics.drawImage(this.frameImages[0], (this.screenWidth + 15) - 80, 45, 20);
                graphics.drawImage(this.frameImages[0], (this.screenWidth + 75) - 80, 45, 20);
                graphics.setClip(((this.screenWidth + 15) - 80) + 40, 48, 20, 26);
                graphics.drawImage(this.cardImage, (((this.screenWidth + 15) - 80) + 40) - ((this.itemGainQueue[this.bannerSlot] % 6) * 20), 48 - ((this.itemGainQueue[this.bannerSlot] / 6) * 26), 20);
                drawText(graphics, "\u83b7\u5f97:", ((this.screenWidth + 15) - 80) + 4, 52);
            }
            if (this.animFrame < 13) {
                this.animFrame = (byte) (this.animFrame + 1);
                return;
            }
            this.animFrame = (byte) 0;
            // Emptying the slot only after frame 13 keeps the same item on screen for the whole
            // banner.
            this.itemGainQueue[this.bannerSlot] = -1;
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
        if (this.players[this.playerIndex].skipTurns > 0 && this.effectIndex == 0) {
            this.players[this.playerIndex].skipTurns--;
        }
        this.effectIndex = (byte) 0;
        nextTurn();
    }

    /**
     * Shows the outcome of an effect on player gainer, based on gainedCards. In this method bannerSlot holds either
     * a slot index 0 to 2 or one of the marker codes -2, -22 or -3. Markers -2 and -22 are only
     * checked in slot 0, and -3 only in slot 3. A slot value of -1 means empty.
     */
    public void drawGainEffect(Graphics graphics, byte gainer) {
        if (this.animFrame == 0) {
            if (this.players[gainer].gainedCards[0] == -2) {
                this.bannerSlot = -2;
                this.animFrame = 1;
            } else if (this.players[gainer].gainedCards[0] == -22) {
                this.bannerSlot = -22;
                this.animFrame = 1;
            } else if (this.players[gainer].gainedCards[3] != -3) {
                for (int i = 0; i < 3; i++) {
                    if (this.players[gainer].gainedCards[i] != -1) {
                        this.animFrame = 1;
                        this.bannerSlot = i;
                        break;
                    } else if (i == 2) {
                        if (this.arrowState == 0) {
                            this.transferPanel = 2;
                            focusOnPlayer(this.losingPlayer);
                            return;
                        } else if (this.arrowState == -1) {
                            this.transferPanel = 0;
                            nextTurn();
                            return;
                        }
                    }
                }
            } else {
                this.bannerSlot = -3;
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
                if (this.bannerSlot == -2) {
                    drawText(graphics, "\u5821\u5792\u62b5\u6297", (this.screenWidth + 15) - (this.animFrame * 20), 52);
                } else if (this.bannerSlot == -22) {
                    drawText(graphics, "\u5077\u7a83\u5931\u8d25", (this.screenWidth + 15) - (this.animFrame * 20), 52);
                } else if (this.bannerSlot == -3) {
                    drawText(graphics, "\u4f7f\u7528\u9b54\u955c", (this.screenWidth + 15) - (this.animFrame * 20), 52);
                } else {
                    graphics.drawImage(this.cardImage, (((this.screenWidth + 15) - (this.animFrame * 20)) + 40) - ((this.players[gainer].gainedCards[this.bannerSlot] % 6) * 20), 48 - ((this.players[gainer].gainedCards[this.bannerSlot] / 6) * 26), 20);
                    drawText(graphics, "\u83b7\u5f97:", ((this.screenWidth + 15) - (this.animFrame * 20)) + 2, 52);
                }
            } else if (this.animFrame > 10) {
                graphics.drawImage(this.frameImages[2], (this.screenWidth - 72) + ((this.animFrame - 10) * 20), 45, 20);
                graphics.drawImage(this.frameImages[0], ((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20), 45, 20);
                graphics.drawImage(this.frameImages[0], ((this.screenWidth - 72) + 75) + ((this.animFrame - 10) * 20), 45, 20);
                graphics.setClip((((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20)) + 40, 48, 20, 26);
                if (this.bannerSlot == -2) {
                    drawText(graphics, "\u5821\u5792\u62b5\u6297", ((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20), 52);
                } else if (this.bannerSlot == -22) {
                    drawText(graphics, "\u5077\u7a83\u5931\u8d25", ((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20), 52);
                } else if (this.bannerSlot == -3) {
                    drawText(graphics, "\u4f7f\u7528\u9b54\u955c", ((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20), 52);
                } else {
                    graphics.drawImage(this.cardImage, ((((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20)) + 40) - ((this.players[gainer].gainedCards[this.bannerSlot] % 6) * 20), 48 - ((this.players[gainer].gainedCards[this.bannerSlot] / 6) * 26), 20);
                    drawText(graphics, "\u83b7\u5f97:", (((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20)) + 2, 52);
                }
            } else {
                graphics.drawImage(this.frameImages[2], this.screenWidth - 80, 45, 20);
                graphics.drawImage(this.frameImages[0], (this.screenWidth + 15) - 80, 45, 20);
                graphics.drawImage(this.frameImages[0], (this.screenWidth + 75) - 80, 45, 20);
                graphics.setClip(((this.screenWidth + 15) - 80) + 40, 48, 20, 26);
                if (this.bannerSlot == -2) {
                    drawText(graphics, "\u5821\u5792\u62b5\u6297", (this.screenWidth + 15) - 80, 52);
                } else if (this.bannerSlot == -22) {
                    drawText(graphics, "\u5077\u7a83\u5931\u8d25", (this.screenWidth + 15) - 80, 52);
                } else if (this.bannerSlot == -3) {
                    drawText(graphics, "\u4f7f\u7528\u9b54\u955c", (this.screenWidth + 15) - 80, 52);
                } else {
                    graphics.drawImage(this.cardImage, (((this.screenWidth + 15) - 80) + 40) - ((this.players[gainer].gainedCards[this.bannerSlot] % 6) * 20), 48 - ((this.players[gainer].gainedCards[this.bannerSlot] / 6) * 26), 20);
                    drawText(graphics, "\u83b7\u5f97:", ((this.screenWidth + 15) - 80) + 2, 52);
                }
            }
            if (this.animFrame < 13) {
                this.animFrame = (byte) (this.animFrame + 1);
                return;
            }
            // Clearing the flag after the last frame stops the same effect from replaying. Marker
            // -2 hands focus to losingPlayer and -22 ends the turn. The other cases leave the flow to
            // the caller.
            this.animFrame = (byte) 0;
            if (this.bannerSlot == -2) {
                this.players[gainer].gainedCards[0] = -1;
                focusOnPlayer(this.losingPlayer);
            } else if (this.bannerSlot == -22) {
                this.players[gainer].gainedCards[0] = -1;
                nextTurn();
            } else if (this.bannerSlot == -3) {
                this.players[gainer].gainedCards[3] = -1;
            } else {
                this.players[gainer].gainedCards[this.bannerSlot] = -1;
            }
        }
    }

    /**
     * This is the loss-side counterpart of drawGainEffect, reading lostCards instead. It
     * recognises only the markers -2 (slot 0) and -3 (slot 3). When slots 0 to 2 are all empty,
     * the arrowState outcomes are reversed: 0 ends the turn with transferPanel 0, and -1 sets transferPanel 1 and
     * focuses gainingPlayer.
     */
    public void drawLossEffect(Graphics graphics, byte loser) {
        if (this.animFrame == 0) {
            if (this.players[loser].lostCards[0] == -2) {
                this.bannerSlot = -2;
                this.animFrame = 1;
            } else if (this.players[loser].lostCards[3] != -3) {
                for (int i = 0; i < 3; i++) {
                    if (this.players[loser].lostCards[i] != -1) {
                        this.animFrame = 1;
                        this.bannerSlot = i;
                        break;
                    } else if (i == 2) {
                        if (this.arrowState == 0) {
                            this.transferPanel = 0;
                            nextTurn();
                            return;
                        } else if (this.arrowState == -1) {
                            this.transferPanel = 1;
                            focusOnPlayer(this.gainingPlayer);
                            return;
                        }
                    }
                }
            } else {
                this.bannerSlot = -3;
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
                if (this.bannerSlot == -2) {
                    drawText(graphics, "\u4f7f\u7528\u5821\u5792", ((this.screenWidth + 15) - (this.animFrame * 20)) - 6, 52);
                } else if (this.bannerSlot == -3) {
                    drawText(graphics, "\u9b54\u955c\u53cd\u5c04", ((this.screenWidth + 15) - (this.animFrame * 20)) - 6, 52);
                } else {
                    graphics.drawImage(this.cardImage, (((this.screenWidth + 15) - (this.animFrame * 20)) + 40) - ((this.players[loser].lostCards[this.bannerSlot] % 6) * 20), 48 - ((this.players[loser].lostCards[this.bannerSlot] / 6) * 26), 20);
                    drawText(graphics, "\u5931\u53bb:", (((this.screenWidth + 15) - (this.animFrame * 20)) + 2) - 6, 52);
                }
            } else if (this.animFrame > 10) {
                graphics.drawImage(this.frameImages[2], (this.screenWidth - 72) + ((this.animFrame - 10) * 20), 45, 20);
                graphics.drawImage(this.frameImages[0], ((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20), 45, 20);
                graphics.drawImage(this.frameImages[0], ((this.screenWidth - 72) + 75) + ((this.animFrame - 10) * 20), 45, 20);
                graphics.setClip((((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20)) + 40, 48, 20, 26);
                if (this.bannerSlot == -2) {
                    drawText(graphics, "\u4f7f\u7528\u5821\u5792", ((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20), 52);
                } else if (this.bannerSlot == -3) {
                    drawText(graphics, "\u9b54\u955c\u53cd\u5c04", ((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20), 52);
                } else {
                    graphics.drawImage(this.cardImage, ((((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20)) + 40) - ((this.players[loser].lostCards[this.bannerSlot] % 6) * 20), 48 - ((this.players[loser].lostCards[this.bannerSlot] / 6) * 26), 20);
                    drawText(graphics, "\u5931\u53bb:", (((this.screenWidth - 72) + 15) + ((this.animFrame - 10) * 20)) + 2, 52);
                }
            } else {
                graphics.drawImage(this.frameImages[2], this.screenWidth - 80, 45, 20);
                graphics.drawImage(this.frameImages[0], (this.screenWidth + 15) - 80, 45, 20);
                graphics.drawImage(this.frameImages[0], (this.screenWidth + 75) - 80, 45, 20);
                graphics.setClip(((this.screenWidth + 15) - 80) + 40, 48, 20, 26);
                if (this.bannerSlot == -2) {
                    drawText(graphics, "\u4f7f\u7528\u5821\u5792", (this.screenWidth + 15) - 80, 52);
                } else if (this.bannerSlot == -3) {
                    drawText(graphics, "\u9b54\u955c\u53cd\u5c04", (this.screenWidth + 15) - 80, 52);
                } else {
                    graphics.drawImage(this.cardImage, (((this.screenWidth + 15) - 80) + 40) - ((this.players[loser].lostCards[this.bannerSlot] % 6) * 20), 48 - ((this.players[loser].lostCards[this.bannerSlot] / 6) * 26), 20);
                    drawText(graphics, "\u5931\u53bb:", ((this.screenWidth + 15) - 80) + 2, 52);
                }
            }
            if (this.animFrame < 13) {
                this.animFrame = (byte) (this.animFrame + 1);
                return;
            }
            // After the last frame the shown slot is set to -1. Marker -2 also ends the turn.
            this.animFrame = (byte) 0;
            if (this.bannerSlot == -2) {
                this.players[loser].lostCards[0] = -1;
                nextTurn();
            } else if (this.bannerSlot == -3) {
                this.players[loser].lostCards[3] = -1;
            } else {
                this.players[loser].lostCards[this.bannerSlot] = -1;
            }
        }
    }


    //=== Screen ================

    int w = 240;
    int h = 320;
    // Bitmap map
    int bitmapW;
    int bitmapH;


    byte playerId;

    // Cursor
    byte iCorner;
    byte iCornerTemp = 0;
    byte[] iBonusCounter = new byte[4];
    // Images
    Image mapImage;

    Image kartImage;
    Image flashImage;
    Image kartImage2;
    Image dropImage;
    Image iRcTextFlash;

    int nMatchstate = 0;
    // Counter (frame #)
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


    public void paintMap(Graphics g) {
        Image[] bgImages = backgroundImages, otherImages = tileImages;
        short[][] bitmap = tileMap;
        int frameP = frameCounter, iCamDiffX = cameraX, iCamDiffY = cameraY, iMapState = gameState;

        g.setClip(0, 0, w, h);
        rows:
        for (int i = iCamDiffY / 32; i <= (iCamDiffY + h) / 32; i++) {
            for (int j = iCamDiffX / 32; j <= (iCamDiffX + w) / 32; j++) {

                // A map still being loaded draws nothing; the loader thread resets its own flag
                // when the pack is read, so this check runs per cell rather than once.
                if (gridCellCount == 0) {
                    break rows;
                }
                // rows below the map repeat a fixed row of the bitmap
                if (i >= mapHeight / 32) {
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
                } else if (j > mapWidth / 32) {
                    break;
                } else {
                    type_w = bitmap[i][j];
                }
                if (iMapState <= 1) {
                    // values from 15000 up carry a marker on top of the tile value
                    if (type_w >= 15000) {
                        type_w -= 15000;
                        if (explodeActive) {
                            if (animStep2 >= 6) {
                                if (type_w > 2000) {
                                    type_w -= 2000;
                                } else if (type_w > 1000) {
                                    type_w -= 1000;
                                }
                                // This writes into the shared bitmap, so drawTargetFlash and
                                // drawTargetArrow stop seeing a value over 15000 for this cell.
                                bitmap[i][j] = type_w;
                            } else if (type_w > 1000) {
                                nTurnFlag = true;
                            }
                        } else if (!selectingTarget) {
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
                        isHurt = true;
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

                    if (isHurt) {

                        g.setClip(j * 32 - iCamDiffX + 6, i * 32 - iCamDiffY + 3, 20, 26);

                        g.drawImage(cardImage, j * 32 - iCamDiffX + 6 - 40, i * 32 - iCamDiffY + 3 - 104, 0x14);

                        isHurt = false;

                        g.setClip(0, 0, w, h);

                    } else if (nStunFlag) {

                        g.setClip(j * 32 - iCamDiffX + 6, i * 32 - iCamDiffY + 3, 20, 26);

                        g.drawImage(cardImage, j * 32 - iCamDiffX + 6 - 100, i * 32 - iCamDiffY + 3 - 104, 0x14);

                        nStunFlag = false;

                        g.setClip(0, 0, w, h);

                    }

                    if (nTurnFlag) {

                        // animCounter runs from 0 to 6 during a boost; the values 0 to 5 give
                        // three clip windows, 21, 8 and 21 pixels wide, that show parts of
                        // kartImage2. At 6, animCounter/2 is 3, no clip is set, and the full image
                        // is drawn.
                        if (animStep2 / 2 == 0) {
                            g.setClip(j * 32 - iCamDiffX - 9, i
                                    * 32
                                    - iCamDiffY, 0x15, 0x1B);
                        } else if (animStep2 / 2 == 1) {
                            g.setClip(j
                                    * 32
                                    - iCamDiffX - 9 + 21, i * 32
                                    - iCamDiffY, 8, 0x1B);
                        } else if (animStep2 / 2 == 2) {
                            g.setClip(j
                                    * 32
                                    - iCamDiffX - 9 + 29, i * 32
                                    - iCamDiffY, 0x15, 0x1B);
                        }

                        g.drawImage(broomImage, j * 32 - iCamDiffX - 9, i * 32 - iCamDiffY, 0x14);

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
        if (explodeActive) {
            if (animStep2 >= 6) {
                explodeActive = false;
                animStep2 = 0;
                nextTurn();
            } else {
                animStep2 += 1;
            }
        }
        // The drop slides 8 pixels per frame for 9 frames. It then sets nNumBonus to 2 for drop
        // state 3 and to 1 otherwise; state 3 leaves iDropState at -1, which stops it from running
        // again.
        if (arrowState > 0) {
            if (animStep2 > 8) {
                if (arrowState == 3) {
                    transferPanel = 2;
                    arrowState = -1;
                } else {
                    transferPanel = 1;
                    arrowState = 0;
                }
                animStep2 = 0;
            } else {
                if (frameP % 2 == 0) {
                    g.setClip((targetCol - 1) * 32 - iCamDiffX + animStep2 * 8 - 4, targetRow * 32 - iCamDiffY, 17 * 2, 23);
                } else {
                    g.setClip((targetCol - 1) * 32 - iCamDiffX + animStep2 * 8 - 4, targetRow * 32 - iCamDiffY, 19 * 2, 23);
                }
                g.drawImage(handImage, (targetCol - 1) * 32 - iCamDiffX + animStep2 * 8 - frameP % 2 * 34 - 4, targetRow * 32 - iCamDiffY, 0x14);
                animStep2 += 1;
            }
        }
        // noblock is the row and nRowIndex the column of the bonus cell.
        if ((iMapState <= 1) && !explodeActive) {
            drawTargetFlash(g, targetRow, targetCol);
        }

    }

    /**
     * Flips the current player's level by tile type: 2 and 3 map l to 3-l, 4 maps l to 1-l, 5 maps
     * l to 5-l, and anything else adds 2 modulo 4. Types 60 and up are first reduced to type/60.
     */
    public void reversePlayerDirection(int tileType) {

        if (tileType == 2 || tileType / 60 == 2) {
            players[playerIndex].level = 3 - players[playerIndex].level;
        } else if (tileType == 3 || tileType / 60 == 3) {
            players[playerIndex].level = 3 - players[playerIndex].level;
        } else if (tileType == 4 || tileType / 60 == 4) {

            players[playerIndex].level = 1 - players[playerIndex].level;

        } else if (tileType == 5 || tileType / 60 == 5) {

            players[playerIndex].level = 5 - players[playerIndex].level;

        } else {
            players[playerIndex].level = (players[playerIndex].level + 2) % 4;
        }
    }

    /**
     * When a later slot holds the same value as the selected one (-1 means none), that slot is
     * cleared to 0 and raised until it matches no other slot. Setting j to -1 restarts the scan
     * after each raise. Only the first clash is handled.
     */
    public void fixDuplicateControl() {
        if (subCursor < playerCount - 1 && playerColors[subCursor] != -1) {
            for (int i = subCursor + 1; i < playerCount; i++) {
                if (!(playerColors[subCursor] != playerColors[i])) {
                    playerColors[i] = 0;
                    for (int j = 0; j < playerCount; j++) {
                        if (!(i == j || playerColors[i] != playerColors[j])) {
                            playerColors[i] = (byte) (playerColors[i] + 1);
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
    public byte occupantAt(int tileRow, int tileCol) {

        for (byte i = 0; i < playerCount; i = (byte) (i + 1)) {

            if ((players[i].height / 32 == tileCol) && ((players[i].gravity + 4) / 32 == tileRow)) {

                if (i == playerIndex) {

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
    public void drawTargetFlash(Graphics graphics, int flashRow, int flashCol) {
        short[][] bitmap = tileMap;
        int frameP = frameCounter, iCamDiffX = cameraX, iCamDiffY = cameraY;

        if (bitmap[flashRow][flashCol] > 15000) {

            if (frameP % 4 <= 1) {

                graphics.setClip(flashCol * 32 - iCamDiffX, flashRow * 32 - iCamDiffY, 32, 32);

                graphics.drawImage(flashImage, flashCol * 32 - iCamDiffX - 32, flashRow * 32 - iCamDiffY, 0x14);

                drawDirectImage(graphics, flashImage, flashCol * 32 - iCamDiffX - 32, flashRow * 32 - iCamDiffY + 16, 16384);
            }
        }

    }

    /**
     * The second argument is the row and the third the column. The arrow is offset and shifted
     * within the clip depending on which player, if any, stands on the cell.
     */
    public void drawTargetArrow(Graphics graphics, int markRow, int markCol) {
        short[][] bitmap = tileMap;
        int frameP = frameCounter, iCamDiffX = cameraX, iCamDiffY = cameraY;

        if (bitmap[markRow][markCol] > 15000) {

            if (occupantAt(markRow, markCol) == 1) {

                graphics.setClip(markCol * 32 + 9 - iCamDiffX, markRow * 32 - 16 - iCamDiffY + (frameP % 2) * 2, 9, 11);

                graphics.drawImage(arrowImages[1], markCol * 32 + 9 - iCamDiffX - 9, markRow * 32 - 16 - iCamDiffY + (frameP % 2) * 2, 0x14);

            } else if (occupantAt(markRow, markCol) == 2) {

                graphics.setClip(markCol * 32 + 9 - iCamDiffX, markRow * 32 - 16 - iCamDiffY + (frameP % 2) * 2, 9, 11);

                graphics.drawImage(arrowImages[1], markCol * 32 + 9 - iCamDiffX, markRow * 32 - 16 - iCamDiffY + (frameP % 2) * 2, 0x14);

            } else {

                graphics.setClip(markCol * 32 + 11 - iCamDiffX, markRow * 32 - iCamDiffY + (frameP % 2) * 2, 9, 11);

                graphics.drawImage(arrowImages[1], markCol * 32 + 11 - iCamDiffX - 9, markRow * 32 - iCamDiffY + (frameP % 2) * 2, 0x14);

            }

        } else if (occupantAt(markRow, markCol) >= 1) {

            graphics.setClip(markCol * 32 + 9 - iCamDiffX, markRow * 32 - 16 - iCamDiffY + (frameP % 2) * 2, 9, 11);

            graphics.drawImage(arrowImages[1], markCol * 32 + 9 - iCamDiffX, markRow * 32 - 16 - iCamDiffY + (frameP % 2) * 2, 0x14);

        } else {

            graphics.setClip(markCol * 32 + 11 - iCamDiffX, markRow * 32 - iCamDiffY + (frameP % 2) * 2, 9, 11);

            graphics.drawImage(arrowImages[1], markCol * 32 + 11 - iCamDiffX, markRow * 32 - iCamDiffY + (frameP % 2) * 2, 0x14);

        }

    }

    public void paintOverlay(Graphics g) {
        int frameP = frameCounter;
        Image[] otherImages = tileImages;
        g.setClip(0, 0, this.screenWidth, this.screenHeight);

        // Render across screen bounds
        for (int i = this.cameraY / 32; i <= (this.cameraY + this.screenHeight) / 32; i++) {
            for (int j = this.cameraX / 32; j <= (this.cameraX + this.screenWidth) / 32; j++) {
                if (this.gridCellCount == 0) return;

                // Row 143 is drawn as 144 and 142 as a green fill (99) when the fill row is
                // repeated.
                if (i >= this.mapHeight / 32) {
                    if (this.gameState == 2)
                        this.type_w = this.tileMap[7][j];
                    else if (this.gameState == 3)
                        this.type_w = this.tileMap[8][j];
                    else if (this.gameState == 4)
                        this.type_w = this.tileMap[7][j];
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
                    if (j < this.mapWidth / 32) {
                        this.type_w = this.tileMap[i][j];
                    } else break;
                }
                if (this.type_w != 0) {
                    if (this.type_w >= 144 && this.type_w <= 147) {
                        g.drawImage(this.tileImages[this.type_w - 101], j * 32 - this.cameraX, i * 32 - this.cameraY, 0x14);
                        continue;
                    }
                    if (this.type_w == 142) {
                        // A three-frame strip of 64-pixel frames, chosen by frameP%3.
                        g.setClip(j * 32 - this.cameraX, i * 32 - this.cameraY, 32 * 2, 32);
                        g.drawImage(this.tileImages[this.type_w - 101],
                                j * 32 - this.cameraX - 32 * 2 * (this.frameCounter % 3), i * 32 - this.cameraY, 0x14);
                        g.setClip(0, 0, this.screenWidth, this.screenHeight);
                        continue;
                    }
                    if (this.type_w == 99) {
                        g.setColor(0xFF00);
                        g.fillRect(j * 32 - this.cameraX, i * 32 - this.cameraY, 32, 32);
                        continue;
                    }
                    if (this.type_w == 45) {
                        if (j * 32 - this.cameraX <= 0) {
                            g.setClip(j * 32 - this.cameraX, i * 32 - this.cameraY, 32 * 2, 32);
                            g.drawImage(this.tileImages[41],
                                    (j - 1) * 32 -
                                            this.cameraX - 32 * 2 * (this.frameCounter % 3), i * 32 - this.cameraY, 0x14);
                            g.setClip(0, 0, this.screenWidth, this.screenHeight);
                        }
                        continue;
                    }
                    if (this.type_w == 143) {
                        g.setClip(j * 32 - this.cameraX, i * 32 - this.cameraY, 32, 32);
                        g.drawImage(this.tileImages[this.type_w - 101],
                                j * 32 - this.cameraX - 32 * (this.frameCounter % 3), i * 32 - this.cameraY, 0x14);
                        g.setClip(0, 0, this.screenWidth, this.screenHeight);
                        continue;
                    }
                    // Values over 1000 pack an image index times 10 plus a sub-frame. Example:
                    // 1423 draws otherImages[45] and then otherImages[142-101 = 41]. A sub-frame
                    // of 0 plays the three-frame animation from otherImages[42].
                    if (this.type_w > 1000) {
                        if (this.type_w % 10 == 0) {
                            g.setClip(j * 32 - this.cameraX, i * 32 - this.cameraY, 32, 32);
                            g.drawImage(this.tileImages[42],
                                    j * 32 - this.cameraX - 32 * (this.frameCounter % 3), i * 32 - this.cameraY, 0x14);
                            g.setClip(0, 0, this.screenWidth, this.screenHeight);
                        } else {
                            g.drawImage(this.tileImages[this.type_w % 10 + 42], j * 32 - this.cameraX, i * 32 - this.cameraY, 0x14);
                        }
                        g.drawImage(this.tileImages[this.type_w / 10 - 101], j * 32 - this.cameraX, i * 32 - this.cameraY, 0x14);
                        continue;
                    }
                }
            }
        }
    }

    byte sellIndex;
    int spriteHeight = 0;
    boolean showMarker = false;
    int stepCounter = 0;

    /**
     * Paints the map objects in mapLayer1 order and slips each player in just before the first
     * object whose bottom edge lies below the player's feet (y + 24). Each player's drawn flag is
     * set once it is placed and cleared again at the end, so it must start false on every frame.
     */
    public void drawMapObjects(Graphics graphics) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

        int i;
        // Only the first layerObjectCount rows of mapLayer1 are drawn. Each row holds {tile id, x, y} in
        // world coordinates.
        for(i = 0; i < this.layerObjectCount; ++i) {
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
                    this.spriteWidth = this.tileImages[62].getWidth() / 3;
                    this.spriteHeight = this.tileImages[62].getHeight();
                } else {
                    this.spriteWidth = this.tileImages[this.currentTile - 101].getWidth();
                    this.spriteHeight = this.tileImages[this.currentTile - 101].getHeight();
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
                    if (!this.players[i1].drawnThisFrame && this.drawY + this.spriteHeight > this.players[i1].gravity + 24) {
                        // Players in state 12 are drawn even when off camera. All others are
                        // culled against the 24x24 box at their position.
                        if (this.players[i1].actorState == 12) {
                            this.drawSprite(graphics, i1);
                            // drawSprite may leave a narrower clip, so the full-screen clip is
                            // restored before the next tile.
                            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        } else if (this.players[i1].height + 24 > this.cameraX && this.players[i1].height < this.cameraX + this.screenWidth && this.players[i1].gravity + 24 > this.cameraY && this.players[i1].gravity <= this.cameraY + this.screenHeight) {
                            this.drawSprite(graphics, i1);
                            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        }

                        // Marked even when culled, so the player is not considered again for later
                        // tiles on this frame.
                        this.players[i1].drawnThisFrame = true;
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
                        this.drawDirectImage(graphics, this.backgroundImages[8], this.drawX - this.cameraX, this.drawY - this.cameraY, 270);
                        graphics.setColor(754681);
                        graphics.fillRect(this.drawX - this.cameraX, this.drawY - this.cameraY + 8, 32, 24);
                    } else if (this.currentTile == 22) {
                        this.drawDirectImage(graphics, this.backgroundImages[8], this.drawX - this.cameraX + 24, this.drawY - this.cameraY, 8192);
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
                            graphics.drawImage(this.tileImages[62], this.drawX - this.cameraX - this.spriteWidth * (this.currentTile - 163), this.drawY - this.cameraY, 20);
                            // exitOpen holds three entries, one for each of tiles 163-165. A value of
                            // 1 blacks out a 14x19 area of that tile.
                            if (this.exitOpen[this.currentTile - 163] == 1) {
                                graphics.setColor(0, 0, 0);
                                graphics.fillRect(this.drawX - this.cameraX + 7, this.drawY - this.cameraY + 15, 14, 19);
                            }

                            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        } else {
                            graphics.drawImage(this.tileImages[this.currentTile - 101], this.drawX - this.cameraX, this.drawY - this.cameraY, 20);
                        }
                    } else {
                        graphics.setClip(this.drawX - this.cameraX, this.drawY - this.cameraY, this.spriteWidth, this.spriteHeight);
                        graphics.drawImage(this.tileImages[this.currentTile - 101], this.drawX - this.cameraX - this.spriteWidth * (this.frameCounter % 2), this.drawY - this.cameraY, 20);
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
                if (!this.players[i].drawnThisFrame) {
                    if (this.players[i].actorState == 12) {
                        this.drawSprite(graphics, i);
                    } else if (this.players[i].height + 24 > this.cameraX && this.players[i].height < this.cameraX + this.screenWidth && this.players[i].gravity + 24 > this.cameraY && this.players[i].gravity <= this.cameraY + this.screenHeight) {
                        this.drawSprite(graphics, i);
                    }
                }

                // Cleared for every player, drawn or culled, so the next drawScene starts fresh.
                this.players[i].drawnThisFrame = false;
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
     * chosenExit value in 0-2 before moving on to the next round and turn.
     */
    public void drawActivePlayer(Graphics graphics) {
        this.paintSprites(graphics);
        this.drawSprite(graphics, this.playerIndex);
        if (this.players[this.playerIndex].width <= 0) {
            this.stepsLeft = 0;
            switch(this.gameState) {
                case 2:
                    this.chosenExit = 0;
                    break;
                case 3:
                    this.chosenExit = 1;
                    break;
                case 4:
                    this.chosenExit = 2;
                    break;
                case 5:
                    this.chosenExit = 2;
                    break;
                case 6:
                    this.chosenExit = 0;
                    break;
                case 7:
                    this.chosenExit = 1;
            }

            // leaveLevel runs before nextTurn, the same order drawAttackEffect uses when gameState
            // > 1.
            this.leaveLevel();
            this.nextTurn();
        }

    }

    /**
     * gameState 0-1 is the map view, where players are depth-sorted in drawScene. Higher states
     * use the arena layout, which draws the active player separately.
     */
    public void renderFrame(Graphics graphics) {
        if (this.gameState <= 1) {
            this.drawScene(graphics, this.gameState);
            this.paintMap(graphics);
            this.drawMapObjects(graphics);
            if (this.selectingTarget) {
                this.drawTargetArrow(graphics, this.targetRow, this.targetCol);
            }

            if (!this.isVisible) {
                this.drawTiledBackground(graphics);
                this.paintMenu(graphics, 5);
            } else {
                if (this.aiTypes[this.playerIndex] == 0) {
                    this.drawBoardPanel(graphics, this.panelSlideDir);
                } else if (!this.ended && !this.isMoving) {
                    // ended is set before useAbility, so the ability fires only once per turn even
                    // though this runs on every frame.
                    this.ended = true;
                    if (this.players[this.playerIndex].skipTurns == 0) {
                        this.useAbility(this.aiTypes[this.playerIndex]);
                    }
                }

                if (this.diceRolling) {
                    this.updateDiceRoll();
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
                    if (this.goodEventPhase > 0 || this.badEventPhase > 0) {
                        this.drawBoardPanel(graphics, this.panelSlideDir);
                    }

                    // For action 6 a counter of 2 drops to 1 on a frame divisible by 15 and picks
                    // a random cursor2 in 0-2. Math.abs of nextInt() % 3 is always 0, 1 or 2.
                    if (this.panelSlide == 6 && (this.goodEventPhase == 2 || this.badEventPhase == 2) && this.frameCounter % 15 == 0) {
                        if (this.goodEventPhase == 2) {
                            this.goodEventPhase = (byte)(this.goodEventPhase - 1);
                            this.roll = Math.abs(this.random.nextInt() % 3);
                            this.cursor2 = this.roll;
                        } else if (this.badEventPhase == 2) {
                            this.badEventPhase = (byte)(this.badEventPhase - 1);
                            this.roll = Math.abs(this.random.nextInt() % 3);
                            this.cursor2 = this.roll;
                        }
                    }
                }
            }

            if (this.isWaitingInput && !this.isMoving && this.ended) {
                // The effect frame is 33x42 and is offset by (-5, -18) from the player's position
                // so it sits over the sprite.
                this.drawAttackEffect(graphics, this.players[this.playerIndex].height - this.cameraX - 5, this.players[this.playerIndex].gravity - this.cameraY - 18);
            }
        } else {
            this.drawScene(graphics, this.gameState);
            this.drawEffectObjects(graphics);
            this.paintOverlay(graphics);
            this.drawMapObjects(graphics);
            this.paintMap(graphics);
            this.drawActivePlayer(graphics);
            this.drawHealthBar(graphics);
            if (this.players[this.playerIndex].tutorialSeen == 0) {
                this.drawTiledBackground(graphics);
                this.paintMenu(graphics, 5);
            } else if (this.isWaitingInput) {
                this.drawAttackEffect(graphics, this.players[this.playerIndex].height - this.cameraX - 5, this.players[this.playerIndex].gravity - this.cameraY - 18);
            }
        }

    }

    /**
     * bloodBarImage holds an empty bar at x 0 and a full bar at x 32. The full bar is revealed
     * from the bottom up: its clip top moves down by 30 - width. A width of 30 shows it whole, and
     * a width of 0 shows it only in the bottom 2 px of the 32 px clip.
     */
    public void drawHealthBar(Graphics graphics) {
        graphics.setClip(7, 6, 32, 32);
        graphics.drawImage(this.bloodBarImage, 7, 6, 20);
        graphics.setClip(7, 6 + (30 - this.players[this.playerIndex].width), 32, 32);
        graphics.drawImage(this.bloodBarImage, -25, 6, 20);
        graphics.setClip(15, 15, 16, 14);
        // playerColorIcons is a row of 16x14 icons indexed by card id.
        graphics.drawImage(this.playerColorIcons, 15 - this.playerColors[this.playerIndex] * 16, 15, 20);
    }

    public void drawAttackEffect(Graphics graphics, int x, int y) {
        // Draws frames 0-5 of the 33 px wide fogImage, one per call. The seventh call ends the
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
                this.stepsLeft = 0;
                this.leaveLevel();
            }

            this.nextTurn();
        } else {
            graphics.setClip(x, y, 33, 42);
            graphics.drawImage(this.fogImage, x - this.animStep2 * 33, y, 20);
            ++this.animStep2;
        }

    }

    public void drawProjectileAnim(Graphics graphics) {
        // sentBackY and sentBackX are read here as the x and y of the animation for entry
        // bossStage.
        graphics.setClip(this.sentBackX[this.bossStage] - this.cameraX - 5, this.sentBackY[this.bossStage] - this.cameraY - 18, 33, 42);
        graphics.drawImage(this.fogImage, this.sentBackX[this.bossStage] - this.cameraX - 5 - this.attackStep * 33, this.sentBackY[this.bossStage] - this.cameraY - 18, 20);
    }

    public void drawMonsterAttackAnim(Graphics graphics) {
        graphics.setClip(this.players[this.sentBackPlayers[this.bossStage]].height - this.cameraX - 5, this.players[this.sentBackPlayers[this.bossStage]].gravity - this.cameraY - 18, 33, 42);
        // attackStep 7-12 maps to frames 0-5 by subtracting 7.
        graphics.drawImage(this.fogImage, this.players[this.sentBackPlayers[this.bossStage]].height - this.cameraX - 5 - (this.attackStep - 7) * 33, this.players[this.sentBackPlayers[this.bossStage]].gravity - this.cameraY - 18, 20);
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
                graphics.drawImage(this.playerColorIcons, this.screenWidth - this.playerCount * 16 + i * 16 - this.playerColors[(this.playerIndex + i) % this.playerCount] * 16, this.screenHeight - 14, 20);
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
        graphics.drawImage(this.moneyBagImage, x - 20 - this.frameCounter % 3 * 20, y, 20);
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

    public void drawShopMainPage(Graphics graphics) {
        this.drawShopBackground(graphics);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(this.treeImage, 82, 41, 20);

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
        this.drawMoneyCounter(graphics, 102, 206, this.players[this.playerIndex].money);
    }

    public void drawShopBuyPage(Graphics graphics) {
        this.drawShopBackground(graphics);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(this.treeImage, 82, 20, 20);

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
        this.drawMoneyCounter(graphics, 76, 125, this.players[this.playerIndex].money);
        // Items are indexed cardGroup * 10 + cursor2. shopStock and buyPrices have 30 entries,
        // so cardGroup stays in 0-2 and cursor2 in 0-9. A price is shown only for unlocked
        // items.
        if (this.shopStock[this.cardGroup * 10 + this.cursor2] != 0) {
            this.drawSmallNumber(graphics, 144, 127, this.buyPrices[this.cardGroup * 10 + this.cursor2]);
        }

        this.drawBox(graphics, 44, 150, 150, 74, 16485126, 16777215, 8540161);
        graphics.setClip(58, 62, 18, 80);
        graphics.drawImage(this.barImages[1], 58, 62, 20);
        // The page marker blinks: visible for 4 of every 8 frames, 23 px lower for each page.
        if (this.frameCounter % 8 <= 3) {
            graphics.setClip(62, 68 + this.cardGroup * 23, 10, 23);
            graphics.drawImage(this.barImages[1], 44, 62, 20);
        }

        // ten cards per page, laid out in two rows of five
        int index = this.cardGroup * 10;

        // The loop runs on index over the ten items of the page. slot counts 0-9 alongside it.
        for(int slot = 0; index < (this.cardGroup + 1) * 10; ++slot) {
            graphics.setClip(77 + 21 * (slot % 5), 57 + 32 * (slot < 5 ? 0 : 1), 20, 26);
            if (this.shopStock[index] != 0) {
                // cardImage is a grid six cards wide with 20x26 cells. Item index picks column
                // index % 6 and row index / 6. For example, item 13 is column 1, row 2.
                graphics.drawImage(this.cardImage, 77 + 21 * (slot % 5) - index % 6 * 20, 57 + 32 * (slot < 5 ? 0 : 1) - index / 6 * 26, 20);
            } else {
                // Locked items all show the cell at (100, 156), which is column 5, row 6 of the
                // same grid.
                graphics.drawImage(this.cardImage, 77 + 21 * (slot % 5) - 100, 57 + 32 * (slot < 5 ? 0 : 1) - 156, 20);
            }

            if (this.cursor2 == slot) {
                if (this.cardGroup == 0) {
                    graphics.setColor(16726442);
                } else if (this.cardGroup == 1) {
                    graphics.setColor(26624);
                } else if (this.cardGroup == 2) {
                    graphics.setColor(7112410);
                }

                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                graphics.drawString(this.itemNames[index], 52, 157, 20);
                // Items 12 and 13 get a wider leading indent before the count and text.
                if (index != 12 && index != 13) {
                    this.wrapText("         \u3010\u00d7" + this.players[this.playerIndex].cardCounts[index] + "\u3011\uff1a" + this.flavorTexts[index], 135);
                } else {
                    this.wrapText("            \u3010\u00d7" + this.players[this.playerIndex].cardCounts[index] + "\u3011\uff1a" + this.flavorTexts[index], 135);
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
        this.drawShopBackground(graphics);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(this.treeImage, 88, 20, 20);
        graphics.drawImage(this.frameImages[8], 167, 23, 20);
        graphics.drawImage(this.frameImages[1], 0, this.screenHeight - 22, 20);
        this.drawOutlinedText(graphics, "出售", 4, this.screenHeight - 20, 16448209, 6629904);
        graphics.drawImage(this.frameImages[5], this.screenWidth - 42, this.screenHeight - 22, 20);
        this.drawOutlinedText(graphics, "离开", this.screenWidth - 35, this.screenHeight - 20, 16448209, 6629904);
        this.drawCardPanel(graphics, 20);
        this.drawMoneyCounter(graphics, 37, 24, this.players[this.playerIndex].money);
        // When the player holds no key in this slot, the price shows 0. Otherwise it shows
        // sellPrices[sellIndex].
        if (this.players[this.playerIndex].groupKindCounts[this.cardGroup] == 0) {
            this.drawSmallNumber(graphics, 169, 25, (byte)0);
        } else {
            this.drawSmallNumber(graphics, 169, 25, this.sellPrices[this.selectedCard]);
        }

    }


    Image selectImage;


    public void drawCardPanel(Graphics g, int yOffset) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(bannerImage, 39, 30 + yOffset, 20);
        drawDirectImage(g, bannerImage, 120, 30 + yOffset, 8192);

        drawBox(g, 44, 128 + yOffset, 150, 74, 16485126, 16777215, 8540161);

        g.setClip(83, 106 + yOffset, 72, 10);
        g.drawImage(barImages[0], 83, 96 + yOffset, 20);
        if ((frameCounter % 8) <= 3) {
            g.setClip(83 + (cardGroup * 18), 106 + yOffset, 18, 10);
            g.drawImage(barImages[0], 83, 106 + yOffset, 20);
        }

        // Each card page covers ten consecutive cell indices: page 0 is cells 0-9, page 3 is cells
        // 30-39. count only advances for cells the player owns, so owned cards pack left to right
        // with no gaps.
        int cardIndex = cardGroup * 10;
        int count = 0;
        while (cardIndex < (cardGroup + 1) * 10) {
            if (players[playerIndex].cardCounts[cardIndex] != 0) {
                // Cards lay out in a 5-wide grid of 25x33 cells: count 7 lands in column 2, row 1,
                // at x=109 and y=74 plus yOffset.
                g.setClip(59 + ((count % 5) * 25), 41 + ((count < 5 ? 0 : 1) * 33) + yOffset, 20, 26);
                // While any of these four flags is set, every card except index 11 is drawn with
                // the fixed sprite at (100,156), the same one drawIcon uses for the card icon.
                if (((inMemoryGame || inLinkGame) || (inCoinGame || inFishGame)) && cardIndex != 11) {
                    g.drawImage(cardImage, 59 + ((count % 5) * 25) - (100), 41 + yOffset + ((count < 5 ? 0 : 1) * 33) - (156), 20);
                } else {
                    // The sprite sheet is 6 cards wide, each 20x26, so card 14 is taken from
                    // column 2, row 2, shifting the image by (-40,-52).
                    g.drawImage(cardImage, 59 + ((count % 5) * 25) - ((cardIndex % 6) * 20), 41 + yOffset + ((count < 5 ? 0 : 1) * 33) - ((cardIndex / 6) * 26), 20);
                }


                // cursor2 is 1-based against count, so 0 selects nothing on this page.
                if ((cursor2) - 1 == count) {
                    if (cardGroup == 0) {
                        g.setColor(16726442);
                    } else if (cardGroup == 1) {
                        g.setColor(26624);
                    } else if (cardGroup == 2) {
                        g.setColor(7112410);
                    } else if (cardGroup == 3) {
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
                        wrapText(new StringBuffer().append("            【×").append(players[playerIndex].cardCounts[cardIndex]).append("】：").append(descriptiveText).toString(), 135);
                    } else if (cardIndex < 30 || cardIndex > 36) {
                        wrapText(new StringBuffer().append("         【×").append(players[playerIndex].cardCounts[cardIndex]).append("】：").append(descriptiveText).toString(), 135);
                    } else {
                        wrapText(new StringBuffer().append("     【×").append(players[playerIndex].cardCounts[cardIndex]).append("】：").append(descriptiveText).toString(), 135);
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
        if (((frameCounter % 2) == 1) && (players[playerIndex].groupKindCounts[cardGroup] != 0)) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(cursorImage, 59 + ((((cursor2) - 1) % 5) * 25), 41 + yOffset + ((((cursor2) <= 5 ? 0 : 1)) * 33), 20);
        }
    }

    /**
     * i picks the event result icon: 0 is a move, 1 is gold, 2 is a card. The clip rectangle keeps
     * each sprite-sheet image down to one frame.
     */
    public void drawEventIcon(Graphics g, int i, int xOffset, int yOffset) {
        if (i == 0) {
            g.setClip(xOffset + 48, yOffset + 4, 24, 24);
            // Icon sheet offset (72,24) selects column 3, row 1 of the 24x24 icon at index 11 plus
            // the player's card id.
            g.drawImage(iconImages[11 + playerColors[playerIndex]], xOffset + 48 - (72), yOffset + 4 - (24), 20);
        } else if (i == 1) {
            g.setClip(xOffset + 49, yOffset + 8, 20, 17);
            g.drawImage(moneyBagImage, xOffset + 49 - (20), yOffset + 8, 20);
        } else if (i == 2) {
            g.setClip(xOffset + 50, yOffset + 3, 20, 26);
            g.drawImage(cardImage, xOffset + 50 - (100), yOffset + 3 - (156), 20);
        }
    }

    /**
     * Builds the result text from roll after applyEventOutcome has set it. A roll of -1 means the player
     * had nothing to lose.
     */
    public void drawResultText(Graphics g, int resultKind, int xOffset, int yOffset) {
        String text = "";
        if (resultKind == 0) {
            if (goodEventPhase > 0) {
                text = new StringBuffer().append(":前进").append(roll).append("步").toString();
            } else {
                text = new StringBuffer().append(":后退").append(roll).append("步").toString();
            }
        } else if (resultKind == 1) {
            if (goodEventPhase > 0) {
                text = new StringBuffer().append(":获得").append(roll).append("金").toString();
            } else if (roll == -1) {
                text = "身无分文";
            } else {
                text = new StringBuffer().append(":失去").append(roll).append("金").toString();
            }
        } else if (resultKind == 2) {
            if (goodEventPhase > 0) {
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
    public void applyEventOutcome(int outcomeKind) {
        if (outcomeKind == 0) {
            // Moves 3 to 6 steps. Math.abs is applied after %, so negative nextInt values still
            // give 0-3.
            roll = Math.abs(random.nextInt() % 4) + 3;
            players[playerIndex].bonus = 0;
        } else if (outcomeKind == 1) {
            // Gold is 20, 30 or 40.
            roll = (Math.abs(random.nextInt() % 3) + 2) * 10;
            if (goodEventPhase > 0) {
                players[playerIndex].money += roll;
                // Gold is capped at 9999, presumably to fit the display.
                if (players[playerIndex].money > 9999) {
                    players[playerIndex].money = 9999;
                }
            } else if (badEventPhase > 0) {
                players[playerIndex].money -= roll;
                // On a loss below zero, gold is clamped to 0 and roll is set to -1 so the text
                // reads as having no money, not as the amount lost.
                if (players[playerIndex].money < 0) {
                    roll = -1;
                    players[playerIndex].money = 0;
                }
            }
        } else if (outcomeKind == 2) {
            if (goodEventPhase > 0) {
                // Gains a random item index from 0 to 39, which must stay within cells and
                // itemNames.
                roll = Math.abs(random.nextInt() % 40);
                addCard(playerIndex, roll);
            } else if (badEventPhase > 0) {
                transferRandomCards(playerIndex, (byte) -1, (byte) 1);
            }
        }
    }

    /**
     * Called every frame. slideState is the slide direction: 0 grows panelSlide toward 6 to open the panel,
     * 1 shrinks it and acts on close when it reaches 0.
     */
    public void drawBoardPanel(Graphics g, byte slideState) {
        int baseX = (screenWidth / 2) - 60;
        int baseY = 0;
        g.setClip(0, 0, screenWidth, screenHeight);
        if (stage == 0) {
            // A phase value of 3 means the panel was just requested. It is stepped down to 2 and
            // panelSlideDir is cleared, so this reset only happens on the first frame.
            if (diceChoicePhase == 3) {
                diceChoicePhase--;
                panelSlideDir = 0;
                stepsLeft = 1;
            } else if (goodEventPhase == 3) {
                goodEventPhase--;
                panelSlideDir = 0;
            } else if (badEventPhase == 3) {
                badEventPhase--;
                panelSlideDir = 0;
            }
            if (panelSlide > 0) {
                if (panelSlide <= 3) {
                    // Slide-in offsets: steps 1-3 move baseY from -12 to 28, then 4-6 overshoot to
                    // 35 and settle back to 28.
                    baseY = -32 + (panelSlide * 20);
                } else if (panelSlide == 4) {
                    baseY = 35;
                } else if (panelSlide == 5) {
                    baseY = 22;
                } else if (panelSlide == 6) {
                    baseY = 28;
                }

                g.drawImage(frameImages[2], (baseX - 5), baseY, 20);
                g.drawImage(frameImages[2], baseX + 95, baseY, 20);
                g.drawImage(frameImages[0], baseX + (10), baseY, 20);
                g.drawImage(frameImages[0], baseX + (50), baseY, 20);
                g.drawImage(frameImages[4], baseX + 10, baseY - 53, 20);
                g.drawImage(frameImages[4], baseX + 100, baseY - 53, 20);

                if (diceChoicePhase > 0) {
                    g.setClip(baseX + 52, baseY + 9, 16, 16);
                    // The dice face comes from stepsLeft (1-based), with each face 16 px wide in
                    // diceImages[2].
                    g.drawImage(diceImages[2], baseX + 52 - (stepsLeft - 1) * 16, baseY + 9, 20);
                    g.setClip(baseX + 43, baseY + 14, 4, 8);
                    g.drawImage(arrowImages[0], baseX + 43 - (frameCounter % 2) * 4, baseY + 14, 20);
                    g.setClip(baseX + 73, baseY + 14, 4, 8);
                    g.drawImage(arrowImages[0], baseX + 73 - 8 - (frameCounter % 2) * 4, baseY + 14, 20);
                } else if (goodEventPhase == 2 || badEventPhase == 2) {
                    // While the event is still waiting for a choice, the icon cycles through the
                    // three event types every frame.
                    drawEventIcon(g, frameCounter % 3, baseX, baseY);
                } else if (goodEventPhase == 1 || badEventPhase == 1) {
                    // Steps 0-5 hold the chosen icon, 6-10 slide it left by 5 px per step to
                    // baseX-30, and the effect is applied exactly once at step 10. After that the
                    // result text appears, and panelSlideDir is set at step 20.
                    if (animStep2 <= 5) {
                        drawEventIcon(g, cursor2, baseX, baseY);
                    } else if (animStep2 <= 10) {
                        drawEventIcon(g, cursor2, baseX - 5 - (animStep2 - 5) * 5, baseY);
                        if (animStep2 == 10) {
                            applyEventOutcome(cursor2);
                        }
                    } else {
                        drawEventIcon(g, cursor2, baseX - 30, baseY);
                        drawResultText(g, cursor2, baseX - 30, baseY);
                    }
                    animStep2++;
                    if (animStep2 == 20) {
                        panelSlideDir = 1;
                    }
                } else {
                    // currentSlot chooses between the two options, and the arrow sits 35 px
                    // further right for slot 1.
                    if (subCursor == 0) {
                        g.setClip(baseX + 30, baseY + 4, 24, 24);
                        g.drawImage(iconImages[11 + playerColors[playerIndex]], baseX + 30 - (3 + (frameCounter % 2)) * 24, baseY + 4 - 24, 20);
                        g.setClip(baseX + 68, baseY + 3, 20, 26);
                        g.drawImage(cardImage, baseX + 68 - 100 + 20, baseY + 3 - 156, 20);
                    } else if (subCursor == 1) {
                        g.drawImage(imgRune, baseX + (30), baseY + 5, 20);
                        g.setClip(baseX + 68, baseY + 3, 20, 26);
                        g.drawImage(cardImage, baseX + (68) - (80) - (frameCounter % 2) * 20, baseY + 3 - 156, 20);
                    }
                    g.setClip(baseX + (24) + subCursor * 35, baseY + 14, 4, 8);
                    g.drawImage(arrowImages[0], baseX + (24) - (8) + subCursor * 35 - (frameCounter % 2) * 4, baseY + 14, 20);
                }
            }
        } else if (stage == 2) {
            if (panelSlide <= 3) {
                // The settings panel slides in the same way: steps 1-3 reach 80, then overshoot to
                // 102 and settle at 92.
                baseY = -40 + (panelSlide * 40);
            } else if (panelSlide == 4) {
                baseY = 102;
            } else if (panelSlide == 5) {
                baseY = 82;
            } else if (panelSlide == 6) {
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
            g.drawImage(frameImages[1], -36 + (panelSlide * 6), screenHeight - 22, 20);
            g.drawImage(frameImages[5], (screenWidth - 6) - (panelSlide * 6), screenHeight - 22, 20);
            drawOutlinedText(g, "继续", -38 + (panelSlide * 6) + 3, screenHeight - 20, 16448209, 6629904);
            drawOutlinedText(g, "返回", screenWidth + 4 - 3 - (panelSlide * 6), screenHeight - 20, 16448209, 6629904);
            drawText(g, new StringBuffer().append("").append(playerCount).toString(), 134, baseY - 43);
            if (level == 0) {
                drawText(g, "大", 132, baseY + 8);
            } else {
                drawText(g, "小", 132, baseY + 8);
            }
            g.setClip(110, baseY - 43 + 6, 4, 8);
            if (subCursor == 0) {
                g.drawImage(arrowImages[0], 110 - (frameCounter % 2) * 4, baseY - 43 + 6, 20);
            } else {
                g.drawImage(arrowImages[0], 110, baseY - 43 + 6, 20);
            }
            g.setClip(163, baseY - 43 + 6, 4, 8);
            if (subCursor == 0) {
                g.drawImage(arrowImages[0], 155 - (frameCounter % 2) * 4, baseY - 43 + 6, 20);
            } else {
                g.drawImage(arrowImages[0], 155, baseY - 43 + 6, 20);
            }
            g.setClip(110, baseY + 13, 4, 8);
            if (subCursor == 1) {
                g.drawImage(arrowImages[0], 110 - (frameCounter % 2) * 4, baseY + 13, 20);
            } else {
                g.drawImage(arrowImages[0], 110, baseY + 13, 20);
            }
            g.setClip(163, baseY + 13, 4, 8);
            if (subCursor == 1) {
                g.drawImage(arrowImages[0], 155 - (frameCounter % 2) * 4, baseY + 13, 20);
            } else {
                g.drawImage(arrowImages[0], 155, baseY + 13, 20);
            }
            if (panelSlide == 6) {
                drawBox(g, (screenWidth - barWidth) / 2, screenHeight - 70, barWidth, 45, 10574130, 15652214, 8540161);
                if (subCursor == 0) {
                    // An x of 999 is passed as-is to drawOutlinedText.
                    drawOutlinedText(g, "参与游戏的玩家数", 999, screenHeight - 70 + 11, 16448209, 6629904);
                } else {
                    drawOutlinedText(g, "游戏地图大小选择", 999, screenHeight - 70 + 11, 16448209, 6629904);
                }
            }

        } else if (stage == 1) {
            if (panelSlide <= 3) {
                // The player list steps up to 83, then overshoots to 133 and settles at 123. Rows
                // sit 32 px apart above baseY, so row 3 is at baseY.
                baseY = -32 + (panelSlide * 41);
            } else if (panelSlide == 4) {
                baseY = 133;
            } else if (panelSlide == 5) {
                baseY = 113;
            } else if (panelSlide == 6) {
                baseY = 123;
            }
            if (panelSlide == 6) {
                drawBox(g, (screenWidth - barWidth) / 2, screenHeight - 65, barWidth, 45, 10574130, 15652214, 8540161);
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
                if (playerColors[i8] == -1) {
                    g.drawImage(computerImage, 135, baseY + 9 - (3 - i8) * 32, 20);
                } else {
                    g.setClip(134, baseY + 10 - (3 - i8) * 32, 16, 14);
                    g.drawImage(playerColorIcons, 134 - playerColors[i8] * 16, baseY + 10 - (3 - i8) * 32, 20);
                }
                if (subCursor == i8) {
                    g.setClip(115, baseY + 13 - (3 - i8) * 32, 4, 8);
                    g.drawImage(arrowImages[0], 115 - (frameCounter % 2) * 4, baseY + 13 - (3 - i8) * 32, 20);
                    g.setClip(168, baseY + 13 - (3 - i8) * 32, 4, 8);
                    g.drawImage(arrowImages[0], 160 - (frameCounter % 2) * 4, baseY + 13 - (3 - i8) * 32, 20);
                    if (panelSlide == 6) {
                        if (playerColors[i8] == -1) {
                            drawOutlinedText(g, new StringBuffer().append("玩家").append(i8 + 1).append("：电脑控制").toString(),
                                    999, screenHeight - 65 + 11, 16448209, 6629904);
                        } else {
                            drawOutlinedText(g, new StringBuffer().append("玩家").append(i8 + 1).append("：控制").append(colorNames[playerColors[i8]]).toString(),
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
            g.drawImage(frameImages[1], -36 + (panelSlide * 6), screenHeight - 22, 20);
            g.drawImage(frameImages[5], (screenWidth - 6) - (panelSlide * 6), screenHeight - 22, 20);
            drawOutlinedText(g, "继续", -38 + (panelSlide * 6) + 3, screenHeight - 20, 16448209, 6629904);
            drawOutlinedText(g, "返回", screenWidth + 4 - 3 - (panelSlide * 6), screenHeight - 20, 16448209, 6629904);
        }
        // Slide steps are only taken while transitionTick is 0.
        if (transitionTick == 0) {
            if (slideState == 0 && panelSlide < 6) {
                panelSlide++;
            } else if (slideState == 1 && panelSlide > 0) {
                panelSlide--;
                if (panelSlide == 0) {
                    if (stage == 0) {
                        if (diceChoicePhase == 2) {
                            diceChoicePhase--;
                        } else if (goodEventPhase > 0 || badEventPhase > 0) {
                            // For a gold or card event (cursor2 not 0) the turn simply ends. For a
                            // move event, roll is handed to stepsLeft as the steps to walk.
                            if (cursor2 != 0) {
                                nextTurn();
                            } else {
                                stepsLeft = roll;
                                if (badEventPhase > 0) {
                                    movingBackward = true;
                                    // On a backward move, the player's tile is looked up in 32 px
                                    // cells, with 4 px added to gravity before dividing.
                                    reversePlayerDirection(tileMap[(players[playerIndex].gravity + 4) / 32][players[playerIndex].height / 32]);
                                }
                                players[playerIndex].bonus = 1;
                            }
                            goodEventPhase = 0;
                            badEventPhase = 0;
                            animStep2 = 0;
                        }
                    } else if (stage == 1) {
                        // Closing the player menu opens the settings menu and the reverse. Both
                        // clear panelSlideDir so the next panel starts fresh.
                        stage = 2;
                        panelSlideDir = 0;
                    } else if (stage == 2) {
                        stage = 1;
                        panelSlideDir = 0;
                    }
                }
            }
        }
    }


	public void drawSignboard(Graphics graphics, int originX, int originY) {
		// Anchor 20 is TOP|LEFT, so the coordinates are the image's top-left corner.
		graphics.drawImage(frameImages[2], originX, originY, 20);
		graphics.drawImage(frameImages[2], originX + 120, originY, 20);

		for (int dx = 0; dx < 2; dx += 1)
			graphics.drawImage(frameImages[0], originX + 15 + dx * 60, originY, 20);
	}

	public void drawScene(Graphics graphics, int sceneType) {
		graphics.setClip(0, 0, screenWidth, screenHeight);

		if (sceneType <= 1) {
			graphics.setColor(0x78f848);
			graphics.fillRect(0, 0, screenWidth, screenHeight);

			// The sky strips sit at map top; they are drawn only while the camera is close enough
			// for them to be visible.
			if (cameraY < 56) {
				graphics.setColor(0x4589f0);
				graphics.fillRect(0, -cameraY, screenWidth, 6);
				graphics.setColor(0x669ff0);
				graphics.fillRect(0, -cameraY + 6, screenWidth, 50);
			}
		} else {
			if (sceneType == 2 || sceneType == 4 || sceneType == 6 || sceneType == 7) {
				// Caps horizonY at 110 so the bands drawn below stay in their place on screen.
				if (horizonY >= 110) horizonY = 110;

				graphics.setColor(0xf1aca4);
				graphics.fillRect(0, 0, screenWidth, 11);

				graphics.setColor(0xf0b2ac);
				graphics.fillRect(0, 11, screenWidth, 9);

				graphics.setColor(0xf2bab4);
				graphics.fillRect(0, 20, screenWidth, 10);

				graphics.setColor(0xf0c2bb);
				graphics.fillRect(0, 30, screenWidth, 17);

				graphics.setColor(0xeec9c3);
				graphics.fillRect(0, 47, screenWidth, 100);

				graphics.setColor(0xd6929c);
				graphics.fillRect(0, horizonY + 63, screenWidth, 7);

				graphics.setColor(0xcd8892);
				graphics.fillRect(0, horizonY + 70, screenWidth, 10);

				graphics.setColor(0xbd7c87);
				graphics.fillRect(0, horizonY + 80, screenWidth, 8);

				graphics.setColor(0xb06a75);
				graphics.fillRect(0, horizonY + 88, screenWidth, 9);

				graphics.setColor(0xa25763);
				graphics.fillRect(0, horizonY + 97, screenWidth, 11);

				graphics.setColor(0x93424e);
				graphics.fillRect(0, horizonY + 108, screenWidth, screenHeight);

				// Nine 88-px tiles, starting 36 px left of a screen width to the left, cover the
				// view as bandOffset moves across plus or minus screenWidth.
				for (byte i = 0; i < 9; ++i)
					graphics.drawImage(bandImages[i % 2], bandOffset - screenWidth - 36 + i * 88, horizonY, 20);

				// Wraps the offset back to 0 once it has moved a full screen width in either
				// direction, so the tiles never run out.
				if (bandOffset >= screenWidth)
					bandOffset = 0;
				else if (bandOffset <= -screenWidth)
					bandOffset = 0;

			} else if (sceneType == 3 || sceneType == 5) {
				for (byte i = 0; i < 5; i += 1) {
					graphics.drawImage(bandImages[2], 0, i * 73, 20);
					graphics.drawImage(bandImages[2], 176, i * 73, 20);
				}
			}
		}

	}

	public void drawTiledBackground(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);

		// 8 x 10 tiles of 32 px cover the 240 x 320 screen.
		for (int x = 0; x < 8; x += 1) {
			for (int y = 0; y < 10; y += 1)
				graphics.drawImage(backgroundImage, x * 32, y * 32, 20);
		}
	}

	public void drawDice(Graphics graphics) {
		// Steps 0-3 show growing sections of diceImages[0] through moving clips. Steps 4-8 move
		// across five 21-px frames of diceImages[1]. Later steps show face stepsLeft from
		// diceImages[2] in 16-px cells, where face 1 is at offset 0.
		if (animStep < 4) {
			if (animStep == 0) {
				menuTimer = 21;
				cursorTimer = 88;

				graphics.setClip(menuTimer, cursorTimer, 38, 38);
			} else if (animStep == 1) {
				menuTimer = 13;
				cursorTimer = 90;

				graphics.setClip(menuTimer + 38, cursorTimer, 30, 38);
			} else if (animStep == 2) {
				menuTimer = -9;
				cursorTimer = 90;

				graphics.setClip(menuTimer + 68, cursorTimer, 24, 38);
			} else if (animStep == 3) {
				menuTimer = -15;
				cursorTimer = 93;

				graphics.setClip(menuTimer + 92, cursorTimer, 20, 38);
			}

			graphics.drawImage(diceImages[0], menuTimer, cursorTimer, 20);
		} else if (animStep >= 4 && animStep < 9) {
			graphics.setClip(77, 94, 21, 21);
			// At step 6 the image shifts left by 42, which shows the third frame.
			graphics.drawImage(diceImages[1], 77 - 21 * (animStep - 4), 94, 20);
		} else {
			graphics.setClip(80, 97, 16, 16);
			graphics.drawImage(diceImages[2], 80 - 16 * (stepsLeft - 1), 97, 20);
		}
	}

	/**
	 * Tile numbers outside those listed leave the previous sprite size unchanged.
	 */
	public void setSpriteSize(int tileNumber) {
		if (tileNumber == 401 || tileNumber == 402) {
			spriteWidth = 20;
			spriteHeight = 20;
		} else if (tileNumber == 403 || tileNumber == 405) {
			spriteWidth = 24;
			spriteHeight = 24;
		} else if (tileNumber == 404) {
			spriteWidth = 24;
			spriteHeight = 25;
		} else if (tileNumber == 406) {
			spriteWidth = 36;
			spriteHeight = 22;
		} else if (tileNumber == 407) {
			spriteWidth = 48;
			spriteHeight = 24;
		} else if (tileNumber == 408) {
			spriteWidth = 20;
			spriteHeight = 20;
		}
	}

	public void drawEnemyHitIcon(Graphics graphics, int width, int mode, int x, int y) {
		if (mode == 1) {
			// Mode 1 puts the icon left of x and shows the strip cell at 34 px. Any other mode
			// puts it past x+width and shows the cell at 51 px. Both are given in map coordinates
			// minus the camera position.
			graphics.setClip(x - 10 - cameraX, y - cameraY + 2, 17, 16);
			graphics.drawImage(beatImage, x - 10 - cameraX - 34, y - cameraY, 20);
		} else {
			graphics.setClip(x + width - 7 - cameraX, y - cameraY + 2, 17, 16);
			graphics.drawImage(beatImage, x + width - 7 - cameraX - 51, y - cameraY, 20);
		}
	}

	public void drawTwoDigits(Graphics graphics, int x, int y) {
		graphics.setClip(x, y, 14, 20);
		// Digit strips hold glyphs side by side, 14 px apart; the clip shows one glyph and the
		// image is shifted left by digit*14. For timeLeft 30, the tens cell shifts by 42 and the
		// units cell by 0. Only values 0..99 map to a single glyph per cell.
		graphics.drawImage(frameImages[6], x - timeLeft / 10 * 14, y, 20);
		graphics.setClip(x + 14, y, 14, 20);
		graphics.drawImage(frameImages[6], x + 14 - timeLeft % 10 * 14, y, 20);
	}

	/**
	 * Leading zeros are suppressed, but the last digit is always drawn, so 0 shows as a single "0"
	 * at x+27. For value 305, the cells show blank, 3, 0, 5. Values of 10000 or more or below zero
	 * do not map to one glyph per cell.
	 */
	public void drawFourDigits(Graphics graphics, int value, int x, int y) {
		if (value / 1000 != 0) {
			graphics.setClip(x, y, 9, 15);
			graphics.drawImage(frameImages[7], x - value / 1000 * 9, y, 20);
		}

		if (value / 1000 != 0 || value % 1000 / 100 != 0) {
			graphics.setClip(x + 9, y, 9, 15);
			graphics.drawImage(frameImages[7], x + 9 - value % 1000 / 100 * 9, y, 20);
		}

		if (value / 1000 != 0 || value % 1000 / 100 != 0 || value % 100 / 10 != 0) {
			graphics.setClip(x + 18, y, 9, 15);
			graphics.drawImage(frameImages[7], x + 18 - value % 100 / 10 * 9, y, 20);
		}

		graphics.setClip(x + 27, y, 9, 15);
		graphics.drawImage(frameImages[7], x + 27 - value % 10 * 9, y, 20);
	}

	// Advances the dice roll animation

	public void updateDiceRoll() {
		// At step 8 a new face is drawn on every pass unless diceChoicePhase is set; a set phase is
		// cleared here so the held face stays for just one step.
		if (animStep == 8) {
			if (diceChoicePhase == 0)
				stepsLeft = Math.abs(random.nextInt() % 6) + 1;	// Display random dice number
			else
				diceChoicePhase = 0;
		} else if (animStep >= 14) {
			// This is -2 rather than -1 because the increment below runs in the same call, which
			// leaves animStep at -1, the idle value.
			animStep = -2;
			diceRolling = false;

			// Dice roll finished: update the current player's state
			if (players[playerIndex].phase == 1)
				players[playerIndex].bonus = 1;
			else if (players[playerIndex].phase == 0) {
				players[playerIndex].phase = 1;
				players[playerIndex].bonus = 1;
			}
		}

		// Runs on every call, including the reset path above.
		animStep += 1;
	}

	// Draw a filled box with a double border
	public void drawBox(Graphics graphics, int x, int y, int width, int height, int topColor, int bottomColor, int borderColor) {
		// Resets the clip, because earlier digit and icon drawing leaves a narrow clip in place.
		graphics.setClip(0, 0, screenWidth, screenHeight);

		graphics.setColor(topColor);
		graphics.fillRect(x + 1, y + 1, width - 2, height - 2);

		graphics.setColor(bottomColor);
		graphics.fillRect(x + 4, y + 4, width - 8, height - 8);

		graphics.setColor(borderColor);
		graphics.fillRect(x + 2, y, width - 4, 1);
		graphics.fillRect(x + 2, y + height - 1, width - 4, 1);
		graphics.fillRect(x, y + 2, 1, height - 4);
		graphics.fillRect(x + width - 1, y + 2, 1, height - 4);
		graphics.fillRect(x + 5, y + 3, width - 10, 1);
		graphics.fillRect(x + 5, y + height - 4, width - 10, 1);
		graphics.fillRect(x + 3, y + 5, 1, height - 10);
		graphics.fillRect(x + width - 4, y + 5, 1, height - 10);

		// Single pixels round off the corners inside the outer and inner border lines.
		graphics.fillRect(x + 1, y + 1, 1, 1);
		graphics.fillRect(x + width - 2, y + 1, 1, 1);
		graphics.fillRect(x + 4, y + 4, 1, 1);
		graphics.fillRect(x + width - 5, y + 4, 1, 1);
		graphics.fillRect(x + 4, y + height - 5, 1, 1);
		graphics.fillRect(x + width - 5, y + height - 5, 1, 1);
		graphics.fillRect(x + 1, y + height - 2, 1, 1);
		graphics.fillRect(x + width - 2, y + height - 2, 1, 1);
	}


	int width = 240;

	int count = 0;


	public void paintSprites(Graphics g) {
		int i8 = 0;
		Object cursorObj = null;
		Object cursorObj3 = null;
		Object cursorObj4 = null;

		// Dead entries are removed before any list is walked, so the loops below never touch
		// entries flagged killed on the previous frame.
		purgeDead();

		// Each effect is either a zone 10 companion that flies between the player and enemies, or
		// a shot moving along x; zone 11 marks a companion that is leaving the screen.
		for (int i = 0; i < effects.size(); i++) {
			GameState cursorObj2 = ((GameState) effects.elementAt(i));
			if (cursorObj2.zone == 10) {
				// While bonusDelay is 1 or less, the companion is switched to zone 11 and starts
				// to leave.
				if (bonusDelay > 1) {
					for (int j = 0; j < mapObjects.size(); j++) {
						GameState cursorObj5 = ((GameState) mapObjects.elementAt(j));
						if (cursorObj5.zone == 408)
							continue;
						setSpriteSize(cursorObj5.zone);

						// The companion state in actorState is 0 for following the player, 1 for
						// chasing an on-screen live enemy and 2 for returning. A companion in
						// state 2 ignores enemies until it is back at the player.
						if ((cursorObj2.actorState != 2) && (!isOffScreen(cursorObj5.height, cursorObj5.gravity, spriteWidth, spriteHeight)) && (cursorObj5.width > 0)) {
							if (cursorObj2.actorState == 0) {
								cursorObj2.actorState = 1;
							} else if (cursorObj2.actorState == 1) {
								// Steers toward the enemy at speed 10. Level is the facing row of
								// the sprite sheet: 0 when the enemy lies to the left, 1 when it
								// lies to the right.
								computeVelocity(cursorObj2, 10, cursorObj5.height - cursorObj2.height, cursorObj5.gravity - cursorObj2.gravity, 0);
								if (cursorObj2.height >= cursorObj5.height) {
									cursorObj2.level = 0;
								} else {
									cursorObj2.level = 1;
								}
								// The hit test uses the next x position (height + count), so
								// contact is found one step ahead of the move.
								if (intersects(cursorObj2.height + cursorObj2.velocityX, cursorObj2.gravity, 20, 20,
										cursorObj5.height, cursorObj5.gravity, spriteWidth, spriteHeight)) {
									cursorObj2.actorState = 2;
									applyDamage(cursorObj2, cursorObj5);
									// An enemy with no width left is put into its dying state: 10
									// for zone 407, 7 for all others. Zones 401 and 402 give no
									// drop.
									if (cursorObj5.width <= 0) {
										if (cursorObj5.zone == 407) {
											cursorObj5.actorState = 10;
										} else {
											cursorObj5.actorState = 7;
										}
										if ((cursorObj5.zone != 401) && (cursorObj5.zone != 402)) {
											spawnDrop(cursorObj5.zone, cursorObj5.height, cursorObj5.gravity);
										}
									}
									// Resetting x restarts the animation counter of the hit enemy,
									// except for zone 407.
									if (cursorObj5.zone != 407) {
										cursorObj5.waitTicks = 0;
									}
									// Zones 401 and 402 are knocked 15 pixels away from the
									// companion.
									if ((cursorObj5.zone == 401) || (cursorObj5.zone == 402)) {
										if (cursorObj5.height > cursorObj2.height) {
											cursorObj5.height += 15;
										} else {
											cursorObj5.height -= 15;
										}
									}
									// Only one enemy is handled per frame, and the first on-screen
									// live enemy in list order takes the companion's attention.
									break;
								}
								// Once the companion is off screen it gives up the chase, returns
								// and flips its facing.
								if (isOffScreen(cursorObj2.height, cursorObj2.gravity, 20, 20)) {
									cursorObj2.actorState = 2;
									cursorObj2.level = 1 - cursorObj2.level;
								}
							}
							// This break also stops the scan after the first enemy that is visible
							// and alive, whether or not it was hit.
							break;
						} else {
							if (isOffScreen(cursorObj2.height, cursorObj2.gravity, 20, 20)) {
								cursorObj2.actorState = 2;
								cursorObj2.level = 1 - cursorObj2.level;
							}
							if (cursorObj2.actorState == 2 || cursorObj2.actorState == 0) {
								// The companion homes on a point 30 pixels above the player. Once
								// it is inside a 10 by 10 box around that point, it goes back to
								// following.
								computeVelocity(cursorObj2, 10, players[playerIndex].height
										- cursorObj2.height, players[playerIndex].gravity - 30
										- cursorObj2.gravity, 0);
								if (intersects(cursorObj2.height + cursorObj2.velocityX, cursorObj2.gravity,
										20, 20, players[playerIndex].height - 5,
										players[playerIndex].gravity - 35, 10, 10)) {
									cursorObj2.actorState = 0;
								}
								if (cursorObj2.actorState == 0) {
									cursorObj2.level = players[playerIndex].level / 2;
								}
							}
						}

					}

					// The companion only moves by its velocity while no dialog is open. In the
					// follow state it is pinned above the player and shifts by one pixel each
					// frame, so it appears to hover.
					if (cursorObj2.actorState != 0) {
						if (!paused && !systemPaused) {
							cursorObj2.height += cursorObj2.velocityX;
							cursorObj2.gravity += cursorObj2.bullets;
						}
					} else {
						cursorObj2.height = players[playerIndex].height;
						cursorObj2.gravity = players[playerIndex].gravity - 30;
						if (frameCounter % 2 == 0) {
							cursorObj2.height++;
						} else {
							cursorObj2.height--;
						}
					}
					// The sprite sheet has 20 by 20 frames. Columns 0 and 1 alternate for flying
					// and column 2 is the chase frame, while the row is chosen by level.
					if ((cursorObj2.actorState == 0) || (cursorObj2.actorState == 2)) {
						g.setClip(cursorObj2.height - cameraX, cursorObj2.gravity - cameraY, 20, 20);
						g.drawImage(iconImages[9], cursorObj2.height - cameraX - ((frameCounter % 2) * 20), cursorObj2.gravity - cameraY - (20 * cursorObj2.level), 20);
					} else if (cursorObj2.actorState == 1) {
						g.setClip(cursorObj2.height - cameraX, cursorObj2.gravity - cameraY, 20, 20);
						g.drawImage(iconImages[9], cursorObj2.height - cameraX - 40, cursorObj2.gravity - cameraY - (20 * cursorObj2.level), 20);
					}
				} else {
					cursorObj2.zone = 11;
					g.setClip(cursorObj2.height - cameraX, cursorObj2.gravity - cameraY, 20, 20);
					g.drawImage(iconImages[9], cursorObj2.height - cameraX - ((frameCounter % 2) * 20), cursorObj2.gravity - cameraY - (20 * cursorObj2.level), 20);
				}
			} else {
				// Player shots move by count each frame and die when they hit an enemy, leave the
				// screen or enter a tile in the range 101 to 118 or 201 to 215.
				if (cursorObj2.zone != 11) {
					cursorObj2.height += cursorObj2.velocityX;
					for (int j = 0; j < mapObjects.size(); j++) {
						GameState cursorObj5 = ((GameState) mapObjects.elementAt(j));
						setSpriteSize(cursorObj5.zone);
						if ((!isOffScreen(cursorObj5.height, cursorObj5.gravity, spriteWidth, spriteHeight)) && (cursorObj5.width > 0) && (intersects(cursorObj2.height + cursorObj2.velocityX, cursorObj2.gravity, 7, 5, cursorObj5.height, cursorObj5.gravity, spriteWidth, spriteHeight))) {
							// The shot takes the player's current attackPower as its damage before
							// applyDamage is called.
							cursorObj2.attackPower = players[playerIndex].attackPower;
							applyDamage(cursorObj2, cursorObj5);
							if (cursorObj5.width <= 0) {
								if (cursorObj5.zone == 407) {
									cursorObj5.actorState = 10;
								} else {
									cursorObj5.actorState = 7;
								}
								if ((cursorObj5.zone != 401) && (cursorObj5.zone != 402)) {
									spawnDrop(cursorObj5.zone, cursorObj5.height, cursorObj5.gravity);
								}
							}
							if (cursorObj5.zone != 407) {
								cursorObj5.waitTicks = 0;
							}
							if ((cursorObj5.zone == 401) || (cursorObj5.zone == 402)) {
								if (cursorObj5.height > cursorObj2.height) {
									cursorObj5.height += 15;
								} else {
									cursorObj5.height -= 15;
								}
							}
							cursorObj2.killed = true;
						}
						if (isOffScreen(cursorObj2.height, cursorObj2.gravity, 7, 5)) {
							cursorObj2.killed = true;
						} else if (((tileMap[(cursorObj2.gravity + 2) / 32][(cursorObj2.height + 3) / 32] >= 101) &&
								(tileMap[(cursorObj2.gravity + 2) / 32][(cursorObj2.height + 3) / 32] <= 118)) ||
								((tileMap[(cursorObj2.gravity + 2) / 32][(cursorObj2.height + 3) / 32] >= 201) &&
										(tileMap[(cursorObj2.gravity + 2) / 32][(cursorObj2.height + 3) / 32] <= 215))
								) {
							cursorObj2.killed = true;
						}
						if (cursorObj2.killed) {
							break;
						}
						// The shot is drawn inside the enemy loop, so it is drawn once for each
						// enemy checked before it stops. When mapObjects is empty it is moved but
						// not drawn.
						g.setClip(cursorObj2.height - cameraX, cursorObj2.gravity - cameraY, 7, 5);
						g.drawImage(stoneImages[cursorObj2.level / 2], cursorObj2.height - cameraX, cursorObj2.gravity - cameraY - 5, 20);
					}
					if (mapObjects.size() == 0 && isOffScreen(cursorObj2.height, cursorObj2.gravity, 7, 5)) {
						cursorObj2.killed = true;
					}
				}
				else {
					// A leaving companion drifts 8 pixels up and 8 sideways each frame, away from
					// its facing, and is removed once it is off screen.
					if (isOffScreen(cursorObj2.height, cursorObj2.gravity, 20, 20)) {
						// Removing it here shifts the next effect into index i, and that effect is
						// then skipped for this frame.
						effects.removeElementAt(i);
					} else {
						g.setClip(cursorObj2.height - cameraX, cursorObj2.gravity - cameraY, 20, 20);
						g.drawImage(iconImages[9], cursorObj2.height - cameraX - ((frameCounter % 2) * 20), cursorObj2.gravity - cameraY - (20 * cursorObj2.level), 20);
						if (cursorObj2.level == 0) {
							cursorObj2.height -= 8;
						} else {
							cursorObj2.height += 8;
						}
						cursorObj2.gravity -= 8;
					}
				}
			}
		}

		Enumeration enemies = mapObjects.elements();

		while (enemies.hasMoreElements()) {
			GameState enemy = (GameState) enemies.nextElement();
			// Enemy logic is frozen while a dialog is open or while the player's tutorialSeen is 0,
			// but enemies are still drawn.
			if (!paused && !systemPaused && players[playerIndex].tutorialSeen != 0) {
				updateEnemy(enemy);
			}
			setSpriteSize(enemy.zone);
			// An enemy in a dying state (7, or 10 for zone 407) that has left the screen is
			// flagged for removal instead of being drawn.
			if (((enemy.actorState != 7) && (enemy.actorState != 10)) || !isOffScreen(enemy.height, enemy.gravity, spriteWidth, spriteHeight)) {
				if (!isOffScreen(enemy.height, enemy.gravity, spriteWidth, spriteHeight)) {
					switch (enemy.zone) {

						// Each case clips to a single frame and then offsets the strip image by
						// column × frame width, with level selecting the row. A nonzero hitSide
						// draws the hurt frame plus an icon and is cleared after drawing.
						case 402:
							g.setClip(enemy.height - cameraX, enemy.gravity - cameraY, 20, 20);

							if (enemy.hitSide == 0) {
								if (enemy.actorState == 7) {
									g.drawImage(iconImages[1], enemy.height - 80 - (enemy.waitTicks * 20) - cameraX, enemy.gravity - (enemy.level * 20) - cameraY, 20);
								} else if (enemy.actorState == 8) {
									if (enemy.waitTicks % 2 == 1) {
										g.drawImage(iconImages[1], enemy.height - 100 - cameraX, enemy.gravity - (enemy.level * 20) - cameraY, 20);
									}
								} else if ((enemy.actorState <= 1) || (enemy.actorState >= 4)) {
									g.drawImage(iconImages[1], enemy.height - (enemy.spriteFrame * 20) - cameraX, enemy.gravity - (enemy.level * 20) - cameraY, 20);
								} else {
									if (enemy.actorState == 2) {
										g.drawImage(iconImages[1], enemy.height - 40 - cameraX, enemy.gravity - (enemy.level * 20) - cameraY, 20);
									} else if (enemy.actorState == 3) {
										g.drawImage(iconImages[1], enemy.height - 60 - cameraX, enemy.gravity - (enemy.level * 20) - cameraY, 20);
									}
								}
							} else {
								g.drawImage(iconImages[1], enemy.height - 80 - cameraX, enemy.gravity - (enemy.level * 20) - cameraY, 20);
								drawEnemyHitIcon(g, 20, enemy.hitSide, enemy.height, enemy.gravity);
							}
							enemy.spriteFrame++;
							enemy.spriteFrame %= 2;
							break;
						case 408:
							enemy.spriteFrame %= 2;
							g.setClip(enemy.height - cameraX, enemy.gravity - cameraY, 20, 20);
							if (enemy.actorState == 4) {
								g.drawImage(iconImages[7], enemy.height - (enemy.spriteFrame * 20) - 40 - cameraX, enemy.gravity - (enemy.level * 20) - cameraY, 20);
							} else {
								g.drawImage(iconImages[7], enemy.height - (enemy.spriteFrame * 20) - cameraX, enemy.gravity - (enemy.level * 20) - cameraY, 20);
							}
							enemy.spriteFrame++;
							break;
						case 406:
							g.setClip(enemy.height - cameraX, enemy.gravity - cameraY, 36, 22);
							if (enemy.hitSide == 0) {
								enemy.spriteFrame %= 2;
								if (enemy.actorState == 7) {
									if (enemy.waitTicks == 0) {
										enemy.waitTicks++;
										g.drawImage(iconImages[5], enemy.height - 144 - cameraX, enemy.gravity - (enemy.level * 22) - cameraY, 20);
									} else {
										g.drawImage(iconImages[5], enemy.height - 180 - cameraX, enemy.gravity - (enemy.level * 22) - cameraY, 20);
									}
								} else if (enemy.actorState == 0) {
									g.drawImage(iconImages[5], enemy.height - (enemy.spriteFrame * 36) - cameraX, enemy.gravity - (enemy.level * 22) - cameraY, 20);
								} else if (enemy.actorState == 1) {
									g.drawImage(iconImages[5], enemy.height - 36 - (enemy.spriteFrame * 36) - cameraX, enemy.gravity - (enemy.level * 22) - cameraY, 20);
								} else {
									g.drawImage(iconImages[5], enemy.height - 72 - cameraX, enemy.gravity - (enemy.level * 22) - cameraY, 20);
								}
								enemy.spriteFrame++;
							} else {
								g.drawImage(iconImages[5], enemy.height - 108 - cameraX, enemy.gravity - (enemy.level * 22) - cameraY, 20);
								drawEnemyHitIcon(g, 36, enemy.hitSide, enemy.height, enemy.gravity);
							}
							break;
						case 403:
							// A 4-step counter is mapped to the frames 0, 1, 2, 1, so the walk
							// cycle swings back and forth.
							enemy.spriteFrame %= 4;
							int v3 = enemy.spriteFrame;
							if (v3 == 3) {
								v3 = 1;
							}

							enemy.spriteFrame++;
							g.setClip(enemy.height - cameraX, enemy.gravity - cameraY, 24, 24);
							if (enemy.hitSide == 0) {
								if (enemy.actorState == 1) {
									if (enemy.level <= 1) {
										g.drawImage(iconImages[2], enemy.height - (v3 * 24) - cameraX, enemy.gravity - (enemy.level * 24) - cameraY, 20);
									} else if (enemy.level <= 3) {
										g.drawImage(iconImages[2], enemy.height - 168 - (v3 * 24) - cameraX, enemy.gravity - cameraY, 20);
									} else {
										// At level 22 or 23 the row is level − 22, so 22 gives row
										// 0 and 23 gives row 1.
										g.drawImage(iconImages[2], enemy.height - 336 - cameraX, enemy.gravity - ((enemy.level - 22) * 24) - cameraY, 20);
									}
								} else if (enemy.actorState == 2) {
									g.drawImage(iconImages[2], enemy.height - 120 - ((enemy.waitTicks % 2) * 24) - cameraX, enemy.gravity - (enemy.level * 24) - cameraY, 20);
								} else if (enemy.actorState == 3) {
									g.drawImage(iconImages[2], enemy.height - (v3 * 24) - cameraX, enemy.gravity - ((1 - enemy.level) * 24) - cameraY, 20);
								} else if (enemy.actorState == 4) {
									g.drawImage(iconImages[2], enemy.height - 72 - ((v3 % 2) * 24) - cameraX, enemy.gravity - ((1 - enemy.level) * 24) - cameraY, 20);
								} else if (enemy.actorState == 7) {
									g.drawImage(iconImages[2], enemy.height - 264 - ((v3 % 2) * 24) - cameraX, enemy.gravity - ((enemy.level % 2) * 24) - cameraY, 20);
								}
							} else {
								if ((enemy.level != 22) && (enemy.level != 23)) {
									g.drawImage(iconImages[2], enemy.height - 240 - cameraX, enemy.gravity - (enemy.level * 24) - cameraY, 20);
								} else {
									g.drawImage(iconImages[2], enemy.height - 240 - cameraX, enemy.gravity - ((enemy.level - 22) * 24) - cameraY, 20);
								}
								drawEnemyHitIcon(g, 24, enemy.hitSide, enemy.height, enemy.gravity);
							}
							break;
						case 404:
							enemy.spriteFrame %= 4;
							int v4 = enemy.spriteFrame;
							if (v4 == 3) {
								v4 = 1;
							}

							enemy.spriteFrame++;
							g.setClip(enemy.height - cameraX, enemy.gravity - cameraY, 24, 25);
							if (enemy.hitSide == 0) {
								if ((enemy.actorState <= 1) || (enemy.actorState == 3)) {
									g.drawImage(iconImages[3], enemy.height - (v4 * 24) - cameraX, enemy.gravity - (enemy.level * 25) - cameraY, 20);
								} else {
									if (enemy.actorState == 2) {
										// The attack frame column is capped at 3, and from x = 2
										// on a projectile frame is drawn beside the enemy on the
										// side given by level.
										g.drawImage(iconImages[3], enemy.height - 72 - (((enemy.waitTicks < 3) ? enemy.waitTicks : 3) * 24) - cameraX, enemy.gravity - (enemy.level * 25) - cameraY, 20);

										if (enemy.waitTicks == 2) {
											if (enemy.level == 0) {
												g.setClip(enemy.height - cameraX - 17, enemy.gravity - cameraY + 12, 15, 9);
												g.drawImage(venomImages[0], enemy.height - cameraX - 17, enemy.gravity - cameraY + 12, 20);
											} else {
												g.setClip(enemy.height - cameraX + 26, enemy.gravity - cameraY + 12, 15, 9);
												g.drawImage(venomImages[1], enemy.height - cameraX + 26, enemy.gravity - cameraY + 12, 20);
											}
										} else if (enemy.waitTicks == 3) {
											if (enemy.level == 0) {
												g.setClip(enemy.height - cameraX - 23, enemy.gravity - cameraY + 16, 19, 9);
												g.drawImage(venomImages[0], enemy.height - cameraX - 38, enemy.gravity - cameraY + 16, 20);
											} else {
												g.setClip(enemy.height - cameraX + 28, enemy.gravity - cameraY + 16, 19, 9);
												g.drawImage(venomImages[1], enemy.height - cameraX + 24 - 11, enemy.gravity - cameraY + 16, 20);
											}
										} else if (enemy.waitTicks > 3) {
											if (enemy.level == 0) {
												g.setClip(enemy.height - cameraX - 28, enemy.gravity - cameraY + 15, 24, 9);
												g.drawImage(venomImages[0], enemy.height - cameraX - 62, enemy.gravity - cameraY + 15, 20);
											} else {
												g.setClip(enemy.height - cameraX + 28, enemy.gravity - cameraY + 15, 24, 9);
												g.drawImage(venomImages[1], enemy.height - cameraX + 24 - 30, enemy.gravity - cameraY + 15, 20);
											}
										}
									} else if (enemy.actorState == 7) {
										// After 5 dying frames, with x from 0 to 4, the enemy
										// flags itself as killed. The break leaves only the
										// switch.
										if (enemy.waitTicks > 4) {
											enemy.killed = true;
											break;
										}
										g.drawImage(iconImages[3], enemy.height - 192 - (enemy.waitTicks * 24) - cameraX, enemy.gravity - (enemy.level * 25) - cameraY, 20);
										enemy.waitTicks++;
									}
								}
							} else {
								g.drawImage(iconImages[3], enemy.height - 168 - cameraX, enemy.gravity - (enemy.level * 25) - cameraY, 20);
								drawEnemyHitIcon(g, 24, enemy.hitSide, enemy.height, enemy.gravity);
							}
							break;
						case 405:
							g.setClip(enemy.height - cameraX, enemy.gravity - cameraY, 24, 24);

							if (enemy.hitSide == 0) {
								if ((enemy.actorState <= 1) || (enemy.actorState == 3)) {
									// The standing frame is used only when y − 10 falls on the
									// 32-pixel grid, for example y = 42. Any other y shows the
									// airborne frame.
									if ((enemy.gravity - 10) % 32 == 0) {
										g.drawImage(iconImages[4], enemy.height - cameraX, enemy.gravity - (enemy.level * 24) - cameraY, 20);
									} else {
										g.drawImage(iconImages[4], enemy.height - 192 - cameraX, enemy.gravity - (enemy.level * 24) - cameraY, 20);
									}
								} else if (enemy.actorState == 2) {
									switch (enemy.score) {
										case 0:
											g.drawImage(iconImages[4], enemy.height - 72 - (enemy.waitTicks * 24) - cameraX, enemy.gravity - (enemy.level * 24) - cameraY, 20);
											break;
										case 1:
											g.drawImage(iconImages[4], enemy.height - 120 - (enemy.waitTicks * 24) - cameraX, enemy.gravity - (enemy.level * 24) - cameraY, 20);
											break;
										case 2:
											g.drawImage(iconImages[4], enemy.height - 72 - (enemy.waitTicks * 24) - cameraX, enemy.gravity - (enemy.level * 24) - cameraY, 20);
											break;
										case 3:
											g.drawImage(iconImages[4], enemy.height - 72 - (((enemy.waitTicks <= 1) ? enemy.waitTicks : enemy.waitTicks - 2) % 4 * 24) - cameraX,
													enemy.gravity - (enemy.level * 24) - cameraY, 20);
											break;
									}
								} else if (enemy.actorState == 7) {
									// The dying frame is snapped to a grid row, for example y = 50
									// becomes (60 / 32) × 32 + 10 = 42.
									g.setClip(enemy.height - cameraX, (enemy.gravity + 10) / 32 * 32 + 10 - cameraY, 34, 24);
									g.drawImage(iconImages[4], enemy.height - cameraX - 240, (enemy.gravity + 10) / 32 * 32 + 10 - (enemy.level * 24) - cameraY, 20);
								}
							} else {
								g.drawImage(iconImages[4], enemy.height - 216 - cameraX, enemy.gravity - (enemy.level * 24) - cameraY, 20);
								drawEnemyHitIcon(g, 24, enemy.hitSide, enemy.height, enemy.gravity);
							}
							break;
						case 407:
							if ((enemy.actorState <= 2) || (enemy.actorState >= 6)) {
								g.setClip(enemy.height - cameraX, enemy.gravity - cameraY, 48, 24);
							} else {
								g.setClip(enemy.height - cameraX, enemy.gravity - cameraY, 53, 24);
							}
							if (enemy.hitSide == 0) {
								if (enemy.actorState == 10) {
									g.drawImage(iconImages[6], (enemy.height - ((frameCounter % 2) * 48)) - cameraX, enemy.gravity - 48 - (enemy.level * 24) - cameraY, 20);
									g.setClip(enemy.height - 4 - cameraX + (frameCounter % 2) * 7 + (enemy.level * 40), enemy.gravity - cameraY, 7, 8);
									g.drawImage(flagImage, enemy.height - 4 - cameraX + (enemy.level * 40), enemy.gravity - cameraY, 20);
								} else if ((enemy.actorState == 0) || (enemy.actorState == 1)) {
									g.drawImage(iconImages[6], (enemy.height - 144 - ((frameCounter % 2) * 48)) - cameraX, enemy.gravity - (enemy.level * 24) - cameraY, 20);
								} else if (enemy.actorState == 2) {
									g.drawImage(iconImages[6], enemy.height - ((enemy.waitTicks > 2 ? 2 : enemy.waitTicks) * 48) - cameraX, enemy.gravity - (enemy.level * 24) - cameraY, 20);
									if (enemy.waitTicks == 3) {
										// For x from 3 to 5 the card overlay grows step by step,
										// and its offset is mirrored by level using the per-step
										// spans 56, 73 and 85.
										g.setClip(enemy.height - cameraX - 13 + (enemy.level * (13 + 12 + 31)), enemy.gravity - cameraY - 14, 18, 46);
										g.drawImage(roarImages[enemy.level], enemy.height - cameraX - 13 + (enemy.level * (13 + 12 + 31)), enemy.gravity - cameraY - 14, 20);
									} else if (enemy.waitTicks == 4) {
										g.setClip(enemy.height - cameraX - 13 - 8 + (enemy.level * 73), enemy.gravity - cameraY - 14, 17, 46);
										g.drawImage(roarImages[enemy.level], enemy.height - cameraX - 13 - 8 - 18 + (enemy.level * 73), enemy.gravity - cameraY - 14, 20);
									} else if (enemy.waitTicks == 5) {
										g.setClip(enemy.height - cameraX - 13 - 15 + (enemy.level * 85), enemy.gravity - cameraY - 14, 19, 46);
										g.drawImage(roarImages[enemy.level], enemy.height - cameraX - 13 - 15 - 35 + (enemy.level * 85), enemy.gravity - cameraY - 14, 20);
									}
								} else if ((enemy.actorState >= 3) && (enemy.actorState <= 5)) {
									g.drawImage(iconImages[6], enemy.height - 96 - ((enemy.waitTicks % 3) * 53) - cameraX, enemy.gravity - 48 - (enemy.level * 24) - cameraY, 20);
								} else if (enemy.actorState >= 6) {
									g.drawImage(iconImages[6], enemy.height - cameraX, enemy.gravity - (enemy.level * 24) - cameraY, 20);
								}
							} else {
								g.drawImage(iconImages[6], enemy.height - 240 - cameraX, enemy.gravity - (enemy.level * 24) - cameraY, 20);
								drawEnemyHitIcon(g, 48, enemy.hitSide, enemy.height, enemy.gravity);
							}
							break;
						case 401:
							enemy.spriteFrame %= 4;
							int v1 = enemy.spriteFrame;
							if (v1 == 3) {
								v1 = 1;
							}

							enemy.spriteFrame++;
							g.setClip(enemy.height - cameraX, enemy.gravity - cameraY, 20, 20);
							if (enemy.actorState == 0) {
								// The clip and the image are both shifted by v1 pixels, so the
								// frame wobbles slightly in place.
								g.setClip(enemy.height - cameraX + v1, enemy.gravity - cameraY, 20, 20);
								g.drawImage(iconImages[0], enemy.height - (v1 * 20) - cameraX + v1, enemy.gravity - (enemy.level * 20) - cameraY, 20);
							} else if (enemy.actorState == 7) {
								g.drawImage(iconImages[0], enemy.height - 160 - enemy.waitTicks * 20 - cameraX, enemy.gravity - (enemy.level * 20) - cameraY, 20);
							} else if (enemy.actorState == 8) {
								if (enemy.waitTicks % 2 == 1) {
									g.drawImage(iconImages[0], enemy.height - 200 - cameraX, enemy.gravity - (enemy.level * 20) - cameraY, 20);
								}
							} else if ((enemy.actorState != 1) && (enemy.actorState < 4)) {
								if (enemy.actorState == 2) {
									g.drawImage(iconImages[0], enemy.height - 120 - cameraX, enemy.gravity - (enemy.level * 20) - cameraY, 20);
								} else if (enemy.actorState == 3) {
									g.drawImage(iconImages[0], enemy.height - 140 - cameraX, enemy.gravity - (enemy.level * 20) - cameraY, 20);
								}
							} else {
								g.drawImage(iconImages[0], enemy.height - ((v1 + 3) * 20) - cameraX, enemy.gravity - (enemy.level * 20) - cameraY, 20);
							}

							if (enemy.hitSide != 0) {
								drawEnemyHitIcon(g, 20, enemy.hitSide, enemy.height, enemy.gravity);
							}
							break;
					}
				}
				enemy.hitSide = 0;
			} else {
				enemy.killed = true;
			}
		}

		Enumeration cursor3 = bullets.elements();
		while (cursor3.hasMoreElements()) {
			GameState item = (GameState) cursor3.nextElement();
			// Zone 0 is an enemy shot. It deals fixed damage 3 to the player and sets the player
			// to state 6 (hit).
			if (item.zone == 0) {
				item.height += item.velocityX;

				if (intersects(item.height, item.gravity, 7, 5, players[playerIndex].height + 2, players[playerIndex].gravity + 2, 20, 22)) {
					item.attackPower = 3;
					applyDamage(item, players[playerIndex]);
					players[playerIndex].actorState = 6;
					item.killed = true;
				} else if (isOffScreen(item.height, item.gravity, 7, 5)) {
					item.killed = true;
				} else {
					g.setClip(item.height - cameraX, item.gravity - cameraY, 7, 5);
					g.drawImage(stoneImages[item.level], item.height - cameraX, item.gravity - cameraY, 20);
				}
			} else if (item.zone >= 1 && !item.killed) {

				// Zones 1 to 3 are bonus tiers. Each picks an index in its slice of dropTable: 0
				// to 3, 4 to 19 and 20 to 39. Math.abs keeps negative results of nextInt from
				// going out of range.
				if (item.zone <= 3 && intersects(item.height + 2, item.gravity + 2, 6, 13, players[playerIndex].height + 2, players[playerIndex].gravity + 2, 20, 22)) {
					if (item.zone == 1) {
						roll = Math.abs(random.nextInt() % 4);
					} else if (item.zone == 2) {
						roll = Math.abs(random.nextInt() % 16) + 4;
					} else if (item.zone == 3) {
						roll = Math.abs(random.nextInt() % 20) + 20;
					}
					roll = dropTable[roll];
					addCard(playerIndex, roll);
					// The bonus fills the first empty slot (-1). If all 10 are full it is counted
					// but not stored, and the pickup is consumed either way.
					for (int i9 = 0; i9 < 10; i9++) {
						if (itemGainQueue[i9] == -1) {
							itemGainQueue[i9] = (byte) roll;
							item.killed = true;
							break;
						}
					}
					item.killed = true;
				} else if (item.zone == 4 && intersects(item.height + 1, item.gravity + 1, 8, 8, players[playerIndex].height + 2, players[playerIndex].gravity + 2, 20, 22)) {
					// Zones 4 to 6 add 1, 5 or 10 to money. The total is capped at 9999 below.
					players[playerIndex].money += 1;
					item.killed = true;
				} else if (item.zone == 5 && intersects(item.height + 2, item.gravity + 1, 10, 12, players[playerIndex].height + 2, players[playerIndex].gravity + 2, 20, 22)) {
					players[playerIndex].money += 5;
					item.killed = true;
				} else if (item.zone == 6 && intersects(item.height + 2, item.gravity + 1, 13, 15, players[playerIndex].height + 2, players[playerIndex].gravity + 2, 20, 22)) {
					players[playerIndex].money += 10;
					item.killed = true;
				} else if (item.zone >= 1 && item.zone <= 3) {
					g.setClip(item.height - cameraX, item.gravity - cameraY, 10, 15);
					// An uncollected bonus cycles through 5 frames 10 pixels wide, and the other
					// pickups through 3 frames.
					g.drawImage(card1Image, item.height - cameraX - item.level * 10, item.gravity - cameraY, 20);
					item.level++;
					item.level %= 5;
				} else if (item.zone >= 4) {
					if (item.zone == 4) {
						g.setClip(item.height - cameraX, item.gravity - cameraY, 10, 10);
						g.drawImage(cornerImages[2], item.height - cameraX - item.level * 10, item.gravity - cameraY, 20);
					} else if (item.zone == 5) {
						g.setClip(item.height - cameraX, item.gravity - cameraY, 14, 14);
						g.drawImage(cornerImages[1], item.height - cameraX - item.level * 14, item.gravity - cameraY, 20);
					} else if (item.zone == 6) {
						g.setClip(item.height - cameraX, item.gravity - cameraY, 17, 17);
						g.drawImage(cornerImages[0], item.height - cameraX - item.level * 17, item.gravity - cameraY, 20);
					}
					item.level++;
					item.level %= 3;
				}

				if (players[playerIndex].money > 9999) {
					players[playerIndex].money = 9999;
				}
			}
		}
	}



	byte radius;
	byte type = 0;
	boolean redraw = false;
	int slideX = 0;
	int slideY = 0;
	int jumpState = 6;
	int dropType = -1;
	int moveSpeed = 0;
	int deltaY = 0;
	byte oldPick = -1;
	short queue = 0;
	int playerStage = 0;
	boolean holding;
	byte[] stageLayer = {2, 3, 4, 5};


	/**
	 * The attacker's height is compared with the target's to set hitSide: 1 when the attacker is
	 * to the left, 2 otherwise. drawStatusIcon reads hitSide to choose which side the hit icon
	 * goes on.
	 */
	public void applyDamage(GameState attacker, GameState target) {
		if (attacker.height < target.height)
			target.hitSide = 1;
		else
			target.hitSide = 2;

		// invulnerable blocks a second hit until it is cleared. For enemies, updateEnemy clears it
		// once the player's spriteFrame is not 3, which lets a single swing deal damage only once.
		if (!target.invulnerable) {
			// yOffset 1 takes three quarters of the damage and yOffset 2 takes half, using integer
			// division. With attackPower = 10, the loss is 7 or 5; any other shieldLevel takes the full 10.
			if (target.shieldLevel == 1) {
				target.width -= (attacker.attackPower * 3) / 4;
			} else if (target.shieldLevel == 2) {
				target.width -= attacker.attackPower / 2;
			} else {
				target.width -= attacker.attackPower;
			}

			target.invulnerable = true;
		}
	}

	// extra reach of the player's attack in hit tests
	public int weaponRange(int ammoType) {
		if (ammoType == 0) {
			return 0;
		} else if (ammoType == 1) {
			return 10;
		} else if (ammoType == 2) {
			return 11;
		}
		return 12;
	}

	public int rollDrop(int enemyType) {
		// nextInt() can be negative, so the remainder lies in -99..99 and Math.abs folds it to
		// 0..99; 0 is hit from both signs, so 0 is about twice as likely as any other value.
		roll = Math.abs(random.nextInt() % 100);
		// The result is 1, 2 or 3, or -1 for no drop. Each threshold is cumulative: for 402, rolls
		// 0..24 give 1, 25..39 give 2, 40..44 give 3, and the other 55 give -1.
		if (enemyType == 401) {
			if (roll < 30) {
				return 1;
			} else if (roll < 40) {
				return 2;
			}
		} else if (enemyType == 402) {
			if (roll < 25) {
				return 1;
			} else if (roll < 40) {
				return 2;
			} else if (roll < 45) {
				return 3;
			}
		} else if (enemyType == 403) {
			if (roll < 20) {
				return 1;
			} else if (roll < 40) {
				return 2;
			} else if (roll < 50) {
				return 3;
			}
		} else if (enemyType == 404) {
			if (roll < 15) {
				return 1;
			} else if (roll < 40) {
				return 2;
			} else if (roll < 55) {
				return 3;
			}
		} else if (enemyType == 405) {
			if (roll < 10) {
				return 1;
			} else if (roll < 30) {
				return 2;
			} else if (roll < 60) {
				return 3;
			}
		} else if (enemyType == 406) {
			if (roll < 10) {
				return 1;
			} else if (roll < 30) {
				return 2;
			} else if (roll < 65) {
				return 3;
			}
		} else if (enemyType == 407) {
			if (roll < 5) {
				return 1;
			} else if (roll < 30) {
				return 2;
			} else if (roll < 70) {
				return 3;
			}
		}

		return -1;
	}

	/**
	 * Two independent rolls are made, so one kill can leave zero, one or two items. The second
	 * item is numbered dropType + 3 and is placed 13 pixels to the right of the first.
	 */
	public void spawnDrop(int enemyType, int dropX, int dropY) {
		// rollDrop overwrites the shared field roll each time it is called.
		dropType = rollDrop(enemyType);
		if (dropType != -1) {
			bullets.addElement(new GameState(dropType, dropX, dropY, 0, 0, false));
		}
		dropType = rollDrop(enemyType);
		if (dropType != -1) {
			bullets.addElement(new GameState(dropType + 3, dropX + 13, dropY, 0, 0, false));
		}
	}

	/**
	 * This is one tick of AI for an enemy. The first part resolves hits in both directions for the
	 * current player, and the switch then moves the enemy according to zone and state actorState.
	 * distX and distY are taken before anything moves this tick.
	 */
	public void updateEnemy(GameState entity) {
		int distX = Math.abs(entity.height - players[playerIndex].height);
		int distY = Math.abs(entity.gravity - players[playerIndex].gravity);
		int range;
		if (entity.zone != 401 && entity.zone != 402) {
			if (entity.zone == 403) {
				if (entity.width <= 0) {
					return;
				}
				range = weaponRange(players[playerIndex].weapon);
				if (entity.invulnerable && players[playerIndex].spriteFrame != 3) {
					entity.invulnerable = false;
				}
				// the player's attack hits this enemy
				if (hitsSprite(entity.height, entity.gravity, 24, 24, players[playerIndex].height, players[playerIndex].gravity + 2, range)
						&& players[playerIndex].actorState == 10 && !isPaused && players[playerIndex].spriteFrame >= 2) {
					applyDamage(players[playerIndex], entity);
					if (entity.width <= 0) {
						spawnDrop(403, entity.height, entity.gravity);
						// actorState 7 is the dying state. For zones 403 to 406, the check after
						// the hit section returns early on 7, so a dead enemy stops moving.
						entity.actorState = 7;
					}
					entity.waitTicks = 0;
					return;
				}
			} else if (entity.zone == 404) {
				if (entity.width <= 0) {
					return;
				}
				range = weaponRange(players[playerIndex].weapon);
				if (entity.invulnerable && players[playerIndex].spriteFrame != 3) {
					entity.invulnerable = false;
				}
				if (players[playerIndex].actorState == 10 && !isPaused && players[playerIndex].spriteFrame >= 2
						&& hitsSprite(entity.height, entity.gravity, 24, 25, players[playerIndex].height, players[playerIndex].gravity + 2, range)) {
					applyDamage(players[playerIndex], entity);
					if (entity.width <= 0) {
						spawnDrop(404, entity.height, entity.gravity);
						entity.actorState = 7;
					}
					entity.waitTicks = 0;
					return;
				}
				// Touching a living enemy of zone 404 damages the player. It also puts the player
				// in actorState 6, which drawStatusIcon resets to 0.
				if (!players[playerIndex].invulnerable && intersects(entity.height, entity.gravity, 24, 25, players[playerIndex].height + 2, players[playerIndex].gravity + 2, 20, 20)) {
					applyDamage(entity, players[playerIndex]);
					players[playerIndex].actorState = 6;
				} else if (!players[playerIndex].invulnerable && entity.actorState == 2 && entity.waitTicks >= 2) {
					// reach of the attack grows with the attack frame
					int spriteHeight, spriteWidth;
					if (entity.waitTicks == 2) {
						spriteWidth = 17;
					} else if (entity.waitTicks == 3) {
						spriteWidth = 23;
					} else {
						spriteWidth = 28;
					}
					spriteHeight = entity.waitTicks > 3 ? 3 : 9;
					if (intersects(entity.level == 0 ? entity.height - spriteWidth : entity.height + 24, entity.gravity + 24 - spriteHeight, spriteWidth, spriteHeight, players[playerIndex].height + 2, players[playerIndex].gravity + 2, 20, 20)) {
						applyDamage(entity, players[playerIndex]);
						players[playerIndex].actorState = 6;
					}
				}
			} else if (entity.zone == 405) {
				if (entity.width <= 0) {
					return;
				}
				range = weaponRange(players[playerIndex].weapon);
				if (entity.invulnerable && players[playerIndex].spriteFrame != 3) {
					entity.invulnerable = false;
				}
				if (players[playerIndex].actorState == 10 && !isPaused && players[playerIndex].spriteFrame >= 2
						&& hitsSprite(entity.height, entity.gravity, 24, 24, players[playerIndex].height, players[playerIndex].gravity + 2, range)) {
					applyDamage(players[playerIndex], entity);
					if (entity.width <= 0) {
						// This snaps the corpse to the tile grid: a gravity of 50 becomes (60 /
						// 32) * 32 + 10 = 42. The snap happens before spawnDrop, so the items
						// appear at the snapped row.
						entity.gravity = (entity.gravity + 10) / 32 * 32 + 10;
						spawnDrop(405, entity.height, entity.gravity);
						entity.actorState = 7;
					}
					entity.waitTicks = 0;
					return;
				}
				if (!players[playerIndex].invulnerable && entity.actorState == 2
						&& intersects(entity.height, entity.gravity, 24, 24, players[playerIndex].height + 2, players[playerIndex].gravity + 2, 20, 20)) {
					applyDamage(entity, players[playerIndex]);
					players[playerIndex].actorState = 6;
				}
			} else if (entity.zone == 406) {
				// In zone 406, score counts defeats, and the enemy is inactive once 6 are reached.
				// At the sixth defeat there is a one in two chance of one extra item numbered 1 to
				// 3.
				if (entity.score >= 6) {
					return;
				}
				range = weaponRange(players[playerIndex].weapon);
				if (entity.invulnerable && players[playerIndex].spriteFrame != 3) {
					entity.invulnerable = false;
				}
				if (players[playerIndex].actorState == 10 && !isPaused && players[playerIndex].spriteFrame >= 2
						&& (range != 0 && hitsSprite(entity.height, entity.gravity, 36, 22, players[playerIndex].height, players[playerIndex].gravity + 2, range)
						|| range == 0 && hitsSprite(entity.level == 0 ? entity.height + 10 : entity.height, entity.gravity, 26, 22, players[playerIndex].height, players[playerIndex].gravity + 2, 0))) {
					if (!entity.invulnerable) {
						applyDamage(players[playerIndex], entity);
						if (entity.width <= 0) {
							entity.score++;
							if (entity.score == 6) {
								roll = Math.abs(random.nextInt() % 2);
								if (roll == 1) {
									roll = Math.abs(random.nextInt() % 3) + 1;
									bullets.addElement(new GameState(roll, entity.height + 33, entity.gravity, 0, 0, false));
								}
							}
						}
					}
					// The actorState != 7 test stops a second call to spawnDrop while the body is
					// still being hit.
					if (entity.width <= 0 && entity.actorState != 7) {
						spawnDrop(406, entity.height, entity.gravity);
						entity.actorState = 7;
					}
					entity.waitTicks = 0;
					return;
				}
				if (!players[playerIndex].invulnerable && entity.width > 0
						&& intersects(entity.level == 0 ? entity.height : entity.height + 26, entity.gravity, 10, 22, players[playerIndex].height + 1, players[playerIndex].gravity + 2, 22, 22)) {
					applyDamage(entity, players[playerIndex]);
					players[playerIndex].actorState = 6;
				}
			} else if (entity.zone == 407) {
				// For zone 407, bullets plays the role that score plays for 406: the enemy is
				// inactive after 6 defeats. Its dead marker is actorState 10 rather than 7.
				if (entity.bullets >= 6) {
					return;
				}
				range = weaponRange(players[playerIndex].weapon);
				if (entity.invulnerable && players[playerIndex].spriteFrame != 3) {
					entity.invulnerable = false;
				}
				if (players[playerIndex].actorState == 10 && !isPaused && players[playerIndex].spriteFrame >= 2
						&& (range != 0 && hitsSprite(entity.height, entity.gravity, 48, 24, players[playerIndex].height, players[playerIndex].gravity + 2, range)
						|| range == 0 && hitsSprite(entity.level == 0 ? entity.height + 10 : entity.height, entity.gravity, 38, 24, players[playerIndex].height, players[playerIndex].gravity + 2, 0))) {
					if (!entity.invulnerable) {
						applyDamage(players[playerIndex], entity);
						if (entity.width <= 0) {
							entity.bullets++;
							if (entity.bullets == 6) {
								roll = Math.abs(random.nextInt() % 2);
								if (roll == 1) {
									roll = Math.abs(random.nextInt() % 3) + 1;
									bullets.addElement(new GameState(roll, entity.height + 35, entity.gravity, 0, 0, false));
								}
							}
						}
					}
					if (entity.width <= 0 && entity.actorState != 10) {
						spawnDrop(407, entity.height, entity.gravity);
						entity.actorState = 10;
					}
				} else if (!players[playerIndex].invulnerable && entity.width > 0
						&& intersects(entity.level == 0 ? entity.height - 5 : entity.height + 38, entity.gravity, 15, 24, players[playerIndex].height, players[playerIndex].gravity + 2, 24, 22)) {
					// States 3 to 5 deal normal damage. State 2 instead subtracts attackPower directly
					// and sets the player to actorState 5, bypassing applyDamage and its shieldLevel
					// reduction. Case 407 resets the player from 5 to 0 when waitTicks reaches 11.
					if (entity.actorState >= 3 && entity.actorState <= 5) {
						applyDamage(entity, players[playerIndex]);
						players[playerIndex].actorState = 6;
					} else if (entity.actorState == 2) {
						players[playerIndex].actorState = 5;
						players[playerIndex].invulnerable = true;
						players[playerIndex].width -= entity.attackPower;
					}
				}
			} else if (entity.zone == 408 && !players[playerIndex].invulnerable
					&& intersects(entity.height, entity.gravity + 6, 20, 9, players[playerIndex].height + 1, players[playerIndex].gravity + 6, 22, 14)) {
				applyDamage(entity, players[playerIndex]);
				entity.actorState = 4;
			}
		} else {
			range = weaponRange(players[playerIndex].weapon);
			if (entity.invulnerable && players[playerIndex].spriteFrame != 3) {
				entity.invulnerable = false;
			}
			if (players[playerIndex].actorState == 10 && !isPaused && players[playerIndex].spriteFrame >= 2
					&& hitsSprite(entity.height, entity.gravity + 4, 20, 13, players[playerIndex].height, players[playerIndex].gravity + 2, range)) {
				applyDamage(players[playerIndex], entity);
				if (entity.width <= 0) {
					entity.actorState = 7;
				}
				entity.waitTicks = 0;
				// knock the enemy back
				if (entity.height > players[playerIndex].height) {
					entity.height += 15;
				} else {
					entity.height -= 15;
				}
				return;
			}
			// A contact hit from 401 or 402 only lands in the diving states 2 and 3. Afterwards
			// the enemy goes to state 4, which retreats to its home point (forward, downward).
			if (!players[playerIndex].invulnerable && (entity.actorState == 2 || entity.actorState == 3)
					&& intersects(entity.height, entity.gravity + 4, 20, 13, players[playerIndex].height + 1, players[playerIndex].gravity + 2, 20, 22)) {
				applyDamage(entity, players[playerIndex]);
				players[playerIndex].actorState = 6;
				entity.actorState = 4;
			}
		}
		// Dead enemies skip movement here, except 401 and 402, which must reach states 7 and 8 to
		// fall and then be removed.
		if (entity.zone >= 403 && entity.zone <= 406) {
			if (entity.actorState == 7) {
				return;
			}
		} else if (entity.zone == 407 && entity.actorState == 10) {
			return;
		}
		switch (entity.zone) {
		case 401:
			// The enemy wakes when the player is within 100 pixels on both axes. Once it has left
			// state 0, it keeps running even when the player is far away.
			if (distX <= 100 && distY <= 100 || entity.actorState != 0) {
				// An approaching enemy gives up and heads home (state 6) in any of these cases:
				// the player's actorState is 3 or 4, the enemy has strayed 170 pixels or more from
				// home, or it has left the screen.
				if (entity.actorState == 1 && (players[playerIndex].actorState == 3 || players[playerIndex].actorState == 4
						|| Math.abs(entity.height - entity.homeX) >= 170 || Math.abs(entity.gravity - entity.homeY) >= 170
						|| isOffScreen(entity.height, entity.gravity, 20, 20))) {
					entity.actorState = 6;
				} else if (entity.actorState < 4) {
					// Within 40 pixels it dives at speed 8. On the first such tick it stores the
					// player's position in score and rows as a fixed target; it then keeps diving
					// (state 3) until its box meets that spot, and switches to the retreat (state
					// 4).
					if (distX <= 40 && distY <= 40) {
						moveSpeed = 8;
						if (entity.actorState == 1) {
							entity.actorState = 2;
							entity.score = players[playerIndex].height;
							entity.rows = players[playerIndex].gravity;
						} else if (intersects(entity.height, entity.gravity + 4, 20, 13, entity.score + 2, entity.rows + 2, 20, 22)) {
							entity.actorState = 4;
						} else {
							entity.actorState = 3;
						}
					} else {
						entity.actorState = 1;
						moveSpeed = 6;
					}
				} else if (entity.actorState == 4) {
					if (distX >= 50 || distY >= 50) {
						entity.actorState = 5;
						return;
					}
				} else if (entity.actorState == 5) {
					if (entity.height >= players[playerIndex].height) {
						entity.level = 0;
					} else {
						entity.level = 1;
					}
					entity.waitTicks++;
					if (entity.waitTicks <= 20) {
						return;
					}
					entity.waitTicks = 0;
					entity.actorState = 1;
				} else if (entity.actorState == 7) {
					// The enemy falls until the tile below its feet (26 pixels down) is non-zero,
					// then snaps to 15 pixels into that tile row. An entity whose gravity is 40
					// lands at 32 + 15 = 47.
					if (tileMap[(entity.gravity + 26) / 32][entity.height / 32] != 0) {
						entity.gravity = entity.gravity / 32 * 32 + 15;
						entity.actorState = 8;
						entity.waitTicks = 2;
						return;
					}
					// The first falling tick gives it a drift of 2 pixels away from its facing
					// side and a drop of 6 pixels per tick.
					if (entity.waitTicks == 0) {
						entity.bullets = 6;
						if (entity.level == 0) {
							entity.velocityX = 2;
						} else {
							entity.velocityX = -2;
						}
					}
					if (entity.waitTicks < 2) {
						entity.waitTicks++;
					}
				} else if (entity.actorState == 8) {
					entity.waitTicks++;
					// After more than 7 ticks of lying in state 8, the body is flagged killed and
					// purgeDead removes it.
					if (entity.waitTicks > 7) {
						// no drop when the body lies on a wall tile
						if ((tileMap[entity.gravity / 32][(entity.height + 12) / 32] < 101 || tileMap[entity.gravity / 32][(entity.height + 12) / 32] > 118)
								&& (tileMap[entity.gravity / 32][(entity.height + 12) / 32] < 201 || tileMap[entity.gravity / 32][(entity.height + 12) / 32] > 215)) {
							spawnDrop(401, entity.height, entity.gravity);
						}
						entity.killed = true;
					}
					return;
				}
				if (entity.actorState != 7) {
					if (entity.actorState != 4 && entity.actorState != 6) {
						if (entity.actorState < 3) {
							// The +12, -10 and -5 offsets aim the centre of the enemy at the
							// centre of the player's sprite.
							deltaX = players[playerIndex].height + 12 - entity.height - 10;
							deltaY = players[playerIndex].gravity + 12 - entity.gravity - 5;
						} else if (entity.actorState == 3) {
							deltaX = entity.score + 12 - entity.height - 10;
							deltaY = entity.rows + 12 - entity.gravity - 5;
						}
					} else {
						deltaX = entity.homeX - entity.height;
						deltaY = entity.homeY - entity.gravity;
						// Reaching home exactly turns the retreat into a hover (state 5) or a
						// return to idle (state 0). The clamp below makes sure the step lands
						// exactly on zero.
						if (deltaX == 0 && deltaY == 0) {
							if (entity.actorState == 4) {
								entity.actorState = 5;
							} else {
								entity.actorState = 0;
							}
						}
					}
					if (entity.actorState != 3) {
						computeVelocity(entity, moveSpeed, deltaX, deltaY, 0);
					}
					// The step is clamped so that it never overshoots the target. Only one axis is
					// clamped per tick, and X is checked first.
					if (Math.abs(deltaX) < Math.abs(entity.velocityX)) {
						entity.velocityX = deltaX;
					} else if (Math.abs(deltaY) < Math.abs(entity.bullets)) {
						entity.bullets = deltaY;
					}
					// In state 4 the enemy faces away from its direction of travel, so it backs
					// off while still facing the player.
					if (entity.velocityX > 0) {
						if (entity.actorState == 4) {
							entity.level = 0;
						} else {
							entity.level = 1;
						}
					} else if (entity.velocityX != 0) {
						if (entity.actorState == 4) {
							entity.level = 1;
						} else {
							entity.level = 0;
						}
					}
				}
				entity.height += entity.velocityX;
				entity.gravity += entity.bullets;
			}
			break;
		case 402:
			// Zone 402 follows the same state machine as 401, with an idle patrol of ±50 pixels
			// around forward and a wake range of 70. In state 7 it falls for one tick before
			// landing, where 401 takes two.
			if (entity.actorState == 1 && (players[playerIndex].actorState == 3 || players[playerIndex].actorState == 4)) {
				entity.actorState = 6;
			}
			if (entity.actorState == 0) {
				if (distX <= 70 && distY <= 70) {
					entity.actorState = 1;
					break;
				}
				// patrol back and forth around the start point
				if (entity.level == 0) {
					entity.height -= 5;
				} else {
					entity.height += 5;
				}
				if (Math.abs(entity.height - entity.homeX) >= 50) {
					entity.level = 1 - entity.level;
				}
				break;
			}
			if (entity.actorState < 4) {
				if (distX <= 40 && distY <= 40) {
					moveSpeed = 8;
					if (entity.actorState == 1) {
						entity.actorState = 2;
						entity.score = players[playerIndex].height;
						entity.rows = players[playerIndex].gravity;
					} else if (intersects(entity.height, entity.gravity + 4, 18, 15, entity.score + 2, entity.rows + 2, 20, 22)) {
						entity.actorState = 4;
					} else {
						entity.actorState = 3;
					}
				} else {
					entity.actorState = 1;
					moveSpeed = 6;
				}
			} else if (entity.actorState == 4) {
				if (distX >= 50 || distY >= 50) {
					entity.actorState = 5;
					return;
				}
			} else if (entity.actorState == 5) {
				if (entity.height >= players[playerIndex].height) {
					entity.level = 0;
				} else {
					entity.level = 1;
				}
				entity.waitTicks++;
				if (entity.waitTicks <= 20) {
					return;
				}
				entity.waitTicks = 0;
				entity.actorState = 1;
			} else if (entity.actorState == 7) {
				if (tileMap[(entity.gravity + 26) / 32][entity.height / 32] != 0) {
					entity.gravity = entity.gravity / 32 * 32 + 15;
					entity.actorState = 8;
					entity.waitTicks = 1;
					return;
				}
				if (entity.waitTicks == 0) {
					entity.bullets = 6;
					if (entity.level == 0) {
						entity.velocityX = 2;
					} else {
						entity.velocityX = -2;
					}
				}
				if (entity.waitTicks < 1) {
					entity.waitTicks++;
				}
			} else if (entity.actorState == 8) {
				entity.waitTicks++;
				if (entity.waitTicks > 7) {
					// no drop when the body lies on a wall tile
					if ((tileMap[entity.gravity / 32][(entity.height + 12) / 32] < 101 || tileMap[entity.gravity / 32][(entity.height + 12) / 32] > 118)
							&& (tileMap[entity.gravity / 32][(entity.height + 12) / 32] < 201 || tileMap[entity.gravity / 32][(entity.height + 12) / 32] > 215)) {
						spawnDrop(402, entity.height, entity.gravity);
					}
					entity.killed = true;
				}
				return;
			}
			if (entity.actorState != 7) {
				if (entity.actorState != 4 && entity.actorState != 6) {
					if (entity.actorState < 3) {
						deltaX = players[playerIndex].height + 12 - entity.height - 10;
						deltaY = players[playerIndex].gravity + 12 - entity.gravity - 5;
					} else if (entity.actorState == 3) {
						deltaX = entity.score + 12 - entity.height - 10;
						deltaY = entity.rows + 12 - entity.gravity - 5;
					}
				} else {
					deltaX = entity.homeX - entity.height;
					deltaY = entity.homeY - entity.gravity;
					if (deltaX == 0 && deltaY == 0) {
						if (entity.actorState == 4) {
							entity.actorState = 5;
						} else {
							entity.actorState = 0;
						}
					}
				}
				if (entity.actorState != 3) {
					computeVelocity(entity, moveSpeed, deltaX, deltaY, 0);
				}
				if (Math.abs(deltaX) < Math.abs(entity.velocityX)) {
					entity.velocityX = deltaX;
				} else if (Math.abs(deltaY) < Math.abs(entity.bullets)) {
					entity.bullets = deltaY;
				}
			}
			if (entity.velocityX > 0) {
				if (entity.actorState == 4) {
					entity.level = 0;
				} else {
					entity.level = 1;
				}
			} else if (entity.velocityX != 0) {
				if (entity.actorState == 4) {
					entity.level = 1;
				} else {
					entity.level = 0;
				}
			}
			entity.height += entity.velocityX;
			entity.gravity += entity.bullets;
			break;
		case 403:
			// Zone 403 stays idle until some part of its 24 by 24 box is on screen.
			if (entity.actorState == 0) {
				if (!isOffScreen(entity.height, entity.gravity, 24, 24)) {
					entity.actorState = 1;
				}
				break;
			}
			// floorY follows the player's gravity. While ending or bossMode is set, the last value
			// is kept.
			if (!matched && !dropping) {
				floorY = players[playerIndex].gravity;
			}
			// nothing solid underfoot: fall
			if (tileMap[(entity.gravity + 22) / 32][(entity.height + 20) / 32] == 0
					&& tileMap[(entity.gravity + 22) / 32][entity.height / 32] == 0
					|| tileMap[(entity.gravity + 22) / 32][(entity.height + 20) / 32] >= 128
					&& tileMap[(entity.gravity + 22) / 32][(entity.height + 20) / 32] <= 131
					&& tileMap[(entity.gravity + 22) / 32][entity.height / 32] >= 128
					&& tileMap[(entity.gravity + 22) / 32][entity.height / 32] <= 131
					&& entity.gravity + 22 > (entity.gravity + 22) / 32 * 32) {
				if (entity.height > players[playerIndex].height) {
					entity.level = 22;
				} else {
					entity.level = 23;
				}
				entity.actorState = 1;
			} else if (entity.actorState == 1) {
				// gravity - 2 == floorY means the enemy stands on the player's floor. When it does
				// not, it scans columns outward from both foot columns for a ladder tile (170..176
				// or 133..136) or a gap.
				if (entity.gravity - 2 != floorY) {
					// search outward for a way down or up to the player's floor
					if (entity.gravity - 2 < floorY) {
						int firstCol = entity.height / 32;
						int lastCol = (entity.height + 24) / 32;
						do {
							if (tileMap[(entity.gravity + 22) / 32][firstCol] >= 170 && tileMap[(entity.gravity + 22) / 32][firstCol] <= 176
									|| tileMap[(entity.gravity + 22) / 32][firstCol] >= 133 && tileMap[(entity.gravity + 22) / 32][firstCol] <= 136) {
								if ((entity.height - 4) / 32 == firstCol) {
									if (entity.level == 0) {
										break;
									}
									entity.level = 2;
									break;
								}
								entity.level = 1;
								break;
							}
							if (tileMap[(entity.gravity + 22) / 32][firstCol] == 0) {
								if (entity.height / 32 == firstCol) {
									if (entity.level == 0) {
										break;
									}
									entity.level = 2;
									break;
								}
								entity.level = 1;
								break;
							}
							if (tileMap[(entity.gravity + 22) / 32][lastCol] >= 170 && tileMap[(entity.gravity + 22) / 32][lastCol] <= 176
									|| tileMap[(entity.gravity + 22) / 32][lastCol] >= 133 && tileMap[(entity.gravity + 22) / 32][lastCol] <= 136) {
								if ((entity.height + 24) / 32 == lastCol) {
									if (entity.level == 1) {
										break;
									}
									entity.level = 2;
									break;
								}
								entity.level = 0;
								break;
							}
							if (tileMap[(entity.gravity + 22) / 32][lastCol] == 0) {
								if ((entity.height + 24) / 32 == lastCol) {
									if (entity.level == 1) {
										break;
									}
									entity.level = 2;
									break;
								}
								entity.level = 0;
								break;
							}
							// The scan widens by one column per side per pass and stops once it
							// reaches column mapWidth/32 on the right and column 0 on the left.
							if (firstCol < mapWidth / 32) {
								firstCol++;
							}
							if (lastCol > 0) {
								lastCol--;
							}
						} while (firstCol != mapWidth / 32 || lastCol != 0);
					} else {
						int firstCol = entity.height / 32;
						int lastCol = (entity.height + 24) / 32;
						do {
							if (tileMap[entity.gravity / 32][firstCol] >= 170 && tileMap[entity.gravity / 32][firstCol] <= 176
									|| tileMap[entity.gravity / 32][firstCol] >= 133 && tileMap[entity.gravity / 32][firstCol] <= 136) {
								if ((entity.height - 4) / 32 == firstCol) {
									if (entity.level == 0) {
										break;
									}
									entity.level = 3;
									break;
								}
								entity.level = 1;
								break;
							}
							if (tileMap[entity.gravity / 32][lastCol] >= 170 && tileMap[entity.gravity / 32][lastCol] <= 176
									|| tileMap[entity.gravity / 32][lastCol] >= 133 && tileMap[entity.gravity / 32][lastCol] <= 136) {
								if ((entity.height + 24) / 32 == lastCol) {
									if (entity.level != 1 && entity.level != 23) {
										entity.level = 3;
										break;
									}
									entity.level = 1;
									break;
								}
								entity.level = 0;
								break;
							}
							if (firstCol < mapWidth / 32) {
								firstCol++;
							}
							if (lastCol > 0) {
								lastCol--;
							}
						} while (firstCol != mapWidth / 32 || lastCol != 0);
					}
				} else {
					if (entity.height > players[playerIndex].height) {
						entity.level = 0;
					} else {
						entity.level = 1;
					}
					// Within 70 pixels on the same floor, the enemy fires a shot moving 6 pixels
					// per tick toward the player, then backs away through states 2 to 4.
					if (distX <= 70) {
						entity.actorState = 2;
						bullets.addElement(new GameState(0, entity.height + 12, entity.gravity + 5, entity.level, entity.level == 0 ? -6 : 6, false));
					}
				}
			} else if (entity.actorState == 2) {
				entity.waitTicks++;
				if (entity.waitTicks <= 2) {
					return;
				}
				if (entity.height > players[playerIndex].height) {
					entity.level = 1;
				} else {
					entity.level = 0;
				}
				entity.waitTicks = 0;
				entity.actorState = 3;
			} else if (entity.actorState == 3) {
				if (entity.height > players[playerIndex].height) {
					entity.level = 1;
				} else {
					entity.level = 0;
				}
				if (distX >= 100) {
					entity.actorState = 4;
				}
			} else if (entity.actorState == 4) {
				entity.waitTicks++;
				if (entity.waitTicks <= 20) {
					return;
				}
				if (entity.height > players[playerIndex].height) {
					entity.level = 0;
				} else {
					entity.level = 1;
				}
				entity.waitTicks = 0;
				entity.actorState = 1;
			}
			if (entity.level == 0) {
				entity.velocityX = -6;
				entity.bullets = 0;
			} else if (entity.level == 1) {
				entity.velocityX = 6;
				entity.bullets = 0;
			} else if (entity.level != 2 && entity.level < 22) {
				if (entity.level == 3) {
					entity.velocityX = 0;
					entity.bullets = -4;
				}
			} else {
				entity.velocityX = 0;
				if (tileMap[(entity.gravity + 26) / 32][entity.height / 32] != 0
						&& (tileMap[(entity.gravity + 26) / 32][entity.height / 32] < 170 || tileMap[(entity.gravity + 26) / 32][entity.height / 32] > 176)) {
					entity.bullets = 4;
				} else {
					entity.bullets = 8;
				}
			}
			// Movement is skipped entirely if the new x would leave 0 to mapWidth - 24. The long
			// test below stops horizontal motion at walls (101..118, 201..215) and at ledges.
			if (entity.height + entity.velocityX >= 0 && entity.height + entity.velocityX <= mapWidth - 24) {
				if ((entity.level == 0 || entity.level == 1)
						&& (tileMap[entity.gravity / 32][(entity.height + 24 + entity.velocityX) / 32] >= 101
						&& tileMap[entity.gravity / 32][(entity.height + 24 + entity.velocityX) / 32] <= 118
						|| tileMap[entity.gravity / 32][(entity.height + 24 + entity.velocityX) / 32] >= 201
						&& tileMap[entity.gravity / 32][(entity.height + 24 + entity.velocityX) / 32] <= 215
						|| tileMap[entity.gravity / 32][(entity.height + entity.velocityX) / 32] >= 101
						&& tileMap[entity.gravity / 32][(entity.height + entity.velocityX) / 32] <= 118
						|| tileMap[entity.gravity / 32][(entity.height + entity.velocityX) / 32] >= 201
						&& tileMap[entity.gravity / 32][(entity.height + entity.velocityX) / 32] <= 215
						|| tileMap[(entity.gravity + 22) / 32][(entity.height + entity.velocityX) / 32] == 0
						&& (tileMap[(entity.gravity + 22) / 32][(entity.height + 24) / 32] >= 101
						&& tileMap[(entity.gravity + 22) / 32][(entity.height + 24) / 32] <= 118
						|| tileMap[(entity.gravity + 22) / 32][(entity.height + 24) / 32] >= 201
						&& tileMap[(entity.gravity + 22) / 32][(entity.height + 24) / 32] <= 215)
						|| tileMap[(entity.gravity + 22) / 32][(entity.height + entity.velocityX + 24) / 32] == 0
						&& (tileMap[(entity.gravity + 22) / 32][entity.height / 32] >= 101
						&& tileMap[(entity.gravity + 22) / 32][entity.height / 32] <= 118
						|| tileMap[(entity.gravity + 22) / 32][entity.height / 32] >= 201
						&& tileMap[(entity.gravity + 22) / 32][entity.height / 32] <= 215)
						|| entity.height + entity.velocityX <= 0 || entity.height + entity.velocityX >= mapWidth)) {
					entity.velocityX = 0;
					if (entity.actorState == 3) {
						entity.actorState = 4;
					}
				}
				entity.height += entity.velocityX;
				entity.gravity += entity.bullets;
			}
			break;
		case 404:
			if (!matched && !dropping) {
				floorY = players[playerIndex].gravity;
			}
			if (entity.actorState == 0) {
				if (!isOffScreen(entity.height, entity.gravity, 24, 25) && entity.gravity - 2 == floorY) {
					entity.actorState = 1;
					break;
				}
				// A patrolling 404 turns around at walls, at gaps under either foot, and at the
				// map edges.
				if (tileMap[entity.gravity / 32][(entity.height + 24 + entity.velocityX) / 32] >= 101 && tileMap[entity.gravity / 32][(entity.height + 24 + entity.velocityX) / 32] <= 118
						|| tileMap[entity.gravity / 32][(entity.height + 24 + entity.velocityX) / 32] >= 201 && tileMap[entity.gravity / 32][(entity.height + 24 + entity.velocityX) / 32] <= 215
						|| tileMap[entity.gravity / 32][(entity.height + entity.velocityX) / 32] >= 101 && tileMap[entity.gravity / 32][(entity.height + entity.velocityX) / 32] <= 118
						|| tileMap[entity.gravity / 32][(entity.height + entity.velocityX) / 32] >= 201 && tileMap[entity.gravity / 32][(entity.height + entity.velocityX) / 32] <= 215
						|| tileMap[(entity.gravity + 22) / 32][(entity.height + entity.velocityX) / 32] == 0
						|| tileMap[(entity.gravity + 22) / 32][(entity.height + entity.velocityX + 24) / 32] == 0
						|| entity.height + entity.velocityX <= 0 || entity.height + entity.velocityX >= mapWidth) {
					entity.level = 1 - entity.level;
				}
				if (entity.level == 0) {
					entity.velocityX = -3;
				} else {
					entity.velocityX = 3;
				}
				entity.height += entity.velocityX;
				break;
			}
			if (entity.actorState == 1) {
				if (entity.gravity - 2 == floorY) {
					if (entity.height > players[playerIndex].height) {
						entity.velocityX = -3;
					} else {
						entity.velocityX = 3;
					}
					if (distX <= 35) {
						entity.velocityX = 0;
						entity.actorState = 2;
					}
				} else {
					entity.actorState = 0;
				}
			} else if (entity.actorState == 2) {
				entity.waitTicks++;
				if (entity.waitTicks <= 5) {
					return;
				}
				entity.waitTicks = 0;
				entity.actorState = 3;
			} else if (entity.actorState == 3) {
				entity.waitTicks++;
				if (entity.waitTicks <= 20) {
					// keep a distance of 45 to 50 from the player
					if (distX < 45) {
						if (entity.height > players[playerIndex].height) {
							entity.velocityX = 3;
						} else {
							entity.velocityX = -3;
						}
					} else {
						if (distX <= 50) {
							return;
						}
						if (entity.height > players[playerIndex].height) {
							entity.velocityX = -3;
						} else {
							entity.velocityX = 3;
						}
					}
				} else {
					entity.waitTicks = 0;
					entity.actorState = 1;
				}
			}
			if (tileMap[entity.gravity / 32][(entity.height + 24 + entity.velocityX) / 32] >= 101 && tileMap[entity.gravity / 32][(entity.height + 24 + entity.velocityX) / 32] <= 118
					|| tileMap[entity.gravity / 32][(entity.height + 24 + entity.velocityX) / 32] >= 201 && tileMap[entity.gravity / 32][(entity.height + 24 + entity.velocityX) / 32] <= 215
					|| tileMap[entity.gravity / 32][(entity.height + entity.velocityX) / 32] >= 101 && tileMap[entity.gravity / 32][(entity.height + entity.velocityX) / 32] <= 118
					|| tileMap[entity.gravity / 32][(entity.height + entity.velocityX) / 32] >= 201 && tileMap[entity.gravity / 32][(entity.height + entity.velocityX) / 32] <= 215
					|| tileMap[(entity.gravity + 22) / 32][(entity.height + entity.velocityX) / 32] == 0
					|| tileMap[(entity.gravity + 22) / 32][(entity.height + entity.velocityX + 24) / 32] == 0
					|| entity.height + entity.velocityX <= 0 || entity.height + entity.velocityX >= mapWidth) {
				entity.velocityX = 0;
			}
			if (entity.height > players[playerIndex].height) {
				entity.level = 0;
			} else {
				entity.level = 1;
			}
			if (entity.height + entity.velocityX >= 0 && entity.height + entity.velocityX <= mapWidth - 24) {
				entity.height += entity.velocityX;
			}
			break;
		case 405:
			if (!matched && !dropping) {
				floorY = players[playerIndex].gravity;
			}
			if (entity.actorState == 0) {
				if (!isOffScreen(entity.height, entity.gravity, 24, 24) && entity.gravity - 2 == floorY) {
					entity.actorState = 1;
					break;
				}
				if (tileMap[(entity.gravity + 10) / 32][(entity.height + 24 + entity.velocityX) / 32] >= 101 && tileMap[(entity.gravity + 10) / 32][(entity.height + 24 + entity.velocityX) / 32] <= 118
						|| tileMap[(entity.gravity + 10) / 32][(entity.height + 24 + entity.velocityX) / 32] >= 201 && tileMap[(entity.gravity + 10) / 32][(entity.height + 24 + entity.velocityX) / 32] <= 215
						|| tileMap[(entity.gravity + 10) / 32][(entity.height + entity.velocityX) / 32] >= 101 && tileMap[(entity.gravity + 10) / 32][(entity.height + entity.velocityX) / 32] <= 118
						|| tileMap[(entity.gravity + 10) / 32][(entity.height + entity.velocityX) / 32] >= 201 && tileMap[(entity.gravity + 10) / 32][(entity.height + entity.velocityX) / 32] <= 215
						|| tileMap[(entity.gravity + 28) / 32][(entity.height + entity.velocityX) / 32] == 0
						|| tileMap[(entity.gravity + 28) / 32][(entity.height + entity.velocityX + 24) / 32] == 0
						|| tileMap[(entity.gravity + 28) / 32][(entity.height + entity.velocityX) / 32] == 143
						|| tileMap[(entity.gravity + 28) / 32][(entity.height + entity.velocityX + 24) / 32] == 143
						|| tileMap[(entity.gravity + 28) / 32][(entity.height + entity.velocityX) / 32] == 140
						|| tileMap[(entity.gravity + 28) / 32][(entity.height + entity.velocityX + 24) / 32] == 140
						|| entity.height + entity.velocityX <= 0 || entity.height + entity.velocityX >= mapWidth) {
					entity.level = 1 - entity.level;
				}
				if (entity.level == 0) {
					entity.velocityX = -5;
				} else {
					entity.velocityX = 5;
				}
				// hop up and down while moving
				if (entity.bullets == -6) {
					entity.bullets = 6;
				} else {
					entity.bullets = -6;
				}
				entity.height += entity.velocityX;
				entity.gravity += entity.bullets;
				break;
			}
			if (entity.actorState == 1) {
				if (entity.gravity - 2 == floorY) {
					if (entity.height > players[playerIndex].height) {
						entity.velocityX = -5;
					} else {
						entity.velocityX = 5;
					}
					entity.bullets = -6;
				} else {
					// gravity + 4 == floorY is the lower half of a hop. Any other height means the
					// floor was lost, so the enemy goes idle and snaps to its grid row.
					if (entity.gravity + 4 != floorY) {
						entity.actorState = 0;
						entity.gravity = (entity.gravity + 10) / 32 * 32 + 10;
						entity.bullets = 6;
						return;
					}
					if (entity.height > players[playerIndex].height) {
						entity.velocityX = -5;
					} else {
						entity.velocityX = 5;
					}
					entity.bullets = 6;
					if (distX < 29) {
						entity.actorState = 2;
						// The pause before the attack is 1 tick for draws 0 and 1, 3 ticks for 2,
						// and 5 ticks for 3.
						entity.score = Math.abs(random.nextInt() % 4);
						switch (entity.score) {
						case 0:
						case 1:
							entity.rows = 1;
							break;
						case 2:
							entity.rows = 3;
							break;
						case 3:
							entity.rows = 5;
							break;
						default:
							break;
						}
					}
				}
			} else {
				if (entity.actorState == 2) {
					if (entity.waitTicks >= entity.rows) {
						entity.waitTicks = 0;
						entity.actorState = 3;
					} else {
						entity.waitTicks++;
					}
					return;
				}
				if (entity.actorState == 3) {
					if (entity.gravity - 2 == floorY) {
						if (entity.height > players[playerIndex].height) {
							entity.velocityX = 5;
						} else {
							entity.velocityX = -5;
						}
						entity.bullets = -6;
						if (distX >= 74) {
							entity.actorState = 1;
						}
					} else {
						if (entity.gravity + 4 != floorY) {
							entity.actorState = 0;
							entity.gravity = (entity.gravity + 10) / 32 * 32 + 10;
							entity.bullets = 6;
							return;
						}
						if (entity.height > players[playerIndex].height) {
							entity.velocityX = 5;
						} else {
							entity.velocityX = -5;
						}
						entity.bullets = 6;
						if (distX > 74) {
							entity.actorState = 1;
						}
					}
				}
			}
			if (tileMap[(entity.gravity + 10) / 32][(entity.height + 24 + entity.velocityX) / 32] >= 101 && tileMap[(entity.gravity + 10) / 32][(entity.height + 24 + entity.velocityX) / 32] <= 118
					|| tileMap[(entity.gravity + 10) / 32][(entity.height + 24 + entity.velocityX) / 32] >= 201 && tileMap[(entity.gravity + 10) / 32][(entity.height + 24 + entity.velocityX) / 32] <= 215
					|| tileMap[(entity.gravity + 10) / 32][(entity.height + entity.velocityX) / 32] >= 101 && tileMap[(entity.gravity + 10) / 32][(entity.height + entity.velocityX) / 32] <= 118
					|| tileMap[(entity.gravity + 10) / 32][(entity.height + entity.velocityX) / 32] >= 201 && tileMap[(entity.gravity + 10) / 32][(entity.height + entity.velocityX) / 32] <= 215
					|| tileMap[(entity.gravity + 28) / 32][(entity.height + entity.velocityX) / 32] == 0
					|| tileMap[(entity.gravity + 28) / 32][(entity.height + entity.velocityX + 24) / 32] == 0
					|| tileMap[(entity.gravity + 28) / 32][(entity.height + entity.velocityX) / 32] == 143
					|| tileMap[(entity.gravity + 28) / 32][(entity.height + entity.velocityX + 24) / 32] == 143
					|| tileMap[(entity.gravity + 28) / 32][(entity.height + entity.velocityX) / 32] == 140
					|| tileMap[(entity.gravity + 28) / 32][(entity.height + entity.velocityX + 24) / 32] == 140
					|| entity.height + entity.velocityX <= 0 || entity.height + entity.velocityX >= mapWidth) {
				entity.velocityX = 0;
				// A blocked step cancels the move and re-snaps the enemy to the grid, using the
				// same formula as on death.
				entity.gravity = (entity.gravity + 10) / 32 * 32 + 10;
				entity.actorState = 1;
				return;
			}
			if (entity.height > players[playerIndex].height) {
				entity.level = 0;
			} else {
				entity.level = 1;
			}
			entity.height += entity.velocityX;
			entity.gravity += entity.bullets;
			break;
		case 406:
			if (!matched && !dropping) {
				floorY = players[playerIndex].gravity;
			}
			if (entity.actorState == 0) {
				if (entity.height <= cameraX + screenWidth && entity.gravity >= cameraY && entity.gravity - 2 == floorY) {
					entity.actorState = 1;
				}
			} else if (entity.gravity - 2 != floorY) {
				entity.actorState = 0;
			} else if (distX < 56 && entity.height <= players[playerIndex].height || distX < 44 && entity.height > players[playerIndex].height) {
				entity.actorState = 2;
			} else {
				entity.actorState = 1;
			}
			if (tileMap[entity.gravity / 32][(entity.height + 36 + entity.velocityX) / 32] >= 101 && tileMap[entity.gravity / 32][(entity.height + 36 + entity.velocityX) / 32] <= 118
					|| tileMap[entity.gravity / 32][(entity.height + 36 + entity.velocityX) / 32] >= 201 && tileMap[entity.gravity / 32][(entity.height + 36 + entity.velocityX) / 32] <= 215
					|| tileMap[entity.gravity / 32][(entity.height + entity.velocityX) / 32] >= 101 && tileMap[entity.gravity / 32][(entity.height + entity.velocityX) / 32] <= 118
					|| tileMap[entity.gravity / 32][(entity.height + entity.velocityX) / 32] >= 201 && tileMap[entity.gravity / 32][(entity.height + entity.velocityX) / 32] <= 215
					|| tileMap[(entity.gravity + 22) / 32][(entity.height + entity.velocityX) / 32] == 0
					|| tileMap[(entity.gravity + 22) / 32][(entity.height + entity.velocityX + 36) / 32] == 0
					|| tileMap[(entity.gravity + 22) / 32][(entity.height + entity.velocityX) / 32] == 142
					|| tileMap[(entity.gravity + 22) / 32][(entity.height + entity.velocityX + 36) / 32] == 142
					|| entity.height + entity.velocityX <= 0 || entity.height + entity.velocityX >= mapWidth) {
				entity.level = 1 - entity.level;
			}
			if (entity.level == 0) {
				if (entity.actorState == 0) {
					entity.velocityX = -4;
				} else if (entity.actorState == 1) {
					entity.velocityX = -6;
				} else {
					entity.velocityX = -10;
				}
			} else if (entity.actorState == 0) {
				entity.velocityX = 4;
			} else if (entity.actorState == 1) {
				entity.velocityX = 6;
			} else {
				entity.velocityX = 10;
			}
			entity.height += entity.velocityX;
			break;
		case 407:
			if (!matched && !dropping) {
				floorY = players[playerIndex].gravity;
			}
			if (entity.actorState == 0) {
				if (entity.height <= cameraX + screenWidth && entity.gravity >= cameraY && entity.gravity - 2 == floorY) {
					entity.actorState = 1;
				}
			} else if (entity.gravity - 2 != floorY) {
				entity.actorState = 0;
			} else if (entity.actorState == 1 && intersects(entity.level == 0 ? entity.height : entity.height + 38, entity.gravity, 10, 24, players[playerIndex].height, players[playerIndex].gravity, 24, 24)) {
				// pick the next attack at random
				entity.score = Math.abs(random.nextInt() % 100);
				if (entity.score < 30) {
					entity.actorState = 2;
					entity.rows = Math.abs(random.nextInt() % 100);
				} else {
					entity.actorState = 3;
					entity.rows = 1;
				}
			} else if (entity.actorState == 2) {
				entity.waitTicks++;
				if (entity.waitTicks > 4) {
					entity.waitTicks = 0;
					// Second roll: 0..9 gives state 4 for 7 ticks, 10..39 gives state 5 for 4
					// ticks, 40..79 gives state 3 for 1 tick, and 80..99 gives state 7 for 20
					// ticks. Every attack then ends with a 10-tick recovery in state 6.
					if (entity.rows < 10) {
						entity.rows = 7;
						entity.actorState = 4;
					} else if (entity.rows < 40) {
						entity.rows = 4;
						entity.actorState = 5;
					} else if (entity.rows < 80) {
						entity.rows = 1;
						entity.actorState = 3;
					} else {
						entity.actorState = 7;
						entity.rows = 20;
					}
				}
			} else if (entity.actorState >= 3 && entity.actorState <= 5) {
				entity.waitTicks++;
				if (entity.waitTicks > entity.rows) {
					entity.waitTicks = 0;
					entity.actorState = 6;
					entity.rows = 10;
				}
			} else if (entity.actorState >= 6) {
				entity.waitTicks++;
				if (entity.waitTicks > entity.rows) {
					if (entity.waitTicks == 11 && players[playerIndex].actorState == 5) {
						players[playerIndex].actorState = 0;
					}
					entity.waitTicks = 0;
					entity.actorState = 1;
					return;
				}
			}
			if (entity.actorState != 0 && entity.actorState != 1) {
				break;
			}
			if (tileMap[entity.gravity / 32][(entity.height + 48 + entity.velocityX) / 32] >= 101 && tileMap[entity.gravity / 32][(entity.height + 48 + entity.velocityX) / 32] <= 118
					|| tileMap[entity.gravity / 32][(entity.height + 48 + entity.velocityX) / 32] >= 201 && tileMap[entity.gravity / 32][(entity.height + 48 + entity.velocityX) / 32] <= 215
					|| tileMap[entity.gravity / 32][(entity.height + entity.velocityX) / 32] >= 101 && tileMap[entity.gravity / 32][(entity.height + entity.velocityX) / 32] <= 118
					|| tileMap[entity.gravity / 32][(entity.height + entity.velocityX) / 32] >= 201 && tileMap[entity.gravity / 32][(entity.height + entity.velocityX) / 32] <= 215
					|| tileMap[(entity.gravity + 22) / 32][(entity.height + entity.velocityX) / 32] == 0
					|| tileMap[(entity.gravity + 22) / 32][(entity.height + entity.velocityX + 48) / 32] == 0
					|| entity.height + entity.velocityX <= 0 || entity.height + entity.velocityX >= mapWidth) {
				entity.level = 1 - entity.level;
			}
			if (entity.level == 0) {
				if (entity.actorState == 0) {
					entity.velocityX = -3;
				} else if (entity.actorState == 1) {
					entity.velocityX = -6;
				}
			} else if (entity.actorState == 0) {
				entity.velocityX = 3;
			} else if (entity.actorState == 1) {
				entity.velocityX = 6;
			}
			entity.height += entity.velocityX;
			break;
		case 408:
			// After a hit, state 4 counts width up to 3, then resets width to 1 and goes back to
			// idle.
			if (entity.actorState == 4) {
				entity.width++;
				if (entity.width > 2) {
					entity.actorState = 0;
					entity.width = 1;
				}
			}
			if (entity.level == 0) {
				// A 30-tick cycle: speed 3 for ticks 1 to 20, then 6 for ticks 21 to 30.
				entity.waitTicks++;
				if (entity.waitTicks <= 20) {
					entity.velocityX = -3;
				} else if (entity.waitTicks <= 30) {
					entity.velocityX = -6;
					if (entity.waitTicks == 30) {
						entity.waitTicks = 0;
					}
				}
				// turn around when leaving tiles 143..147
				if (tileMap[entity.gravity / 32][(entity.height + entity.velocityX) / 32] < 143 || tileMap[entity.gravity / 32][(entity.height + entity.velocityX) / 32] > 147
						|| tileMap[(entity.gravity + 18) / 32][(entity.height + entity.velocityX) / 32] < 143
						|| tileMap[(entity.gravity + 18) / 32][(entity.height + entity.velocityX) / 32] > 147) {
					entity.velocityX = -entity.velocityX;
					entity.level = 1;
				}
			} else {
				entity.waitTicks++;
				if (entity.waitTicks <= 20) {
					entity.velocityX = 3;
				} else if (entity.waitTicks <= 30) {
					entity.velocityX = 6;
					if (entity.waitTicks == 30) {
						entity.waitTicks = 0;
					}
				}
				if (tileMap[entity.gravity / 32][(entity.height + 20 + entity.velocityX) / 32] < 143 || tileMap[entity.gravity / 32][(entity.height + 20 + entity.velocityX) / 32] > 147
						|| tileMap[(entity.gravity + 18) / 32][(entity.height + 20 + entity.velocityX) / 32] < 143
						|| tileMap[(entity.gravity + 18) / 32][(entity.height + 20 + entity.velocityX) / 32] > 147) {
					entity.velocityX = -entity.velocityX;
					entity.level = 0;
				}
			}
			entity.height += entity.velocityX;
			break;
		default:
			break;
		}
	}

	/**
	 * Removing at index i shifts the next element into slot i, and i++ then skips it. An object
	 * flagged right after another dead one survives until the next call.
	 */
	public void purgeDead() {
		int i;
		Object temp = null;
		for (i = 0; i < mapObjects.size(); i++) {
			if (((GameState) (mapObjects.elementAt(i))).killed) {
				mapObjects.removeElementAt(i);
			}
		}
		for (i = 0; i < bullets.size(); i++) {
			if (((GameState) (bullets.elementAt(i))).killed) {
				bullets.removeElementAt(i);
			}
		}
		for (i = 0; i < effects.size(); i++) {
			if (((GameState) (effects.elementAt(i))).killed) {
				effects.removeElementAt(i);
			}
		}
	}

	// true when the rectangle lies outside the visible screen
	public boolean isOffScreen(int x, int y, int width, int height) {
		// The on-screen test uses strict inequalities, so a box that only touches the screen edge
		// counts as clear.
		return (x + width > cameraX && x < cameraX + screenWidth
				&& y + height > cameraY && y < cameraY + screenHeight) ? false : true;
	}

	/**
	 * The icon is clipped to a 17 by 16 area, on the left of the sprite when hitSide is 1 and on
	 * the right otherwise. The drawImage anchor 20 is TOP | LEFT.
	 */
	public void drawStatusIcon(Graphics graphics, int index, int x, int y) {
		if (players[index].hitSide == 1) {
			graphics.setClip(x - 10, y + 2, 17, 16);
			graphics.drawImage(this.beatImage, x - 10, y, 20);
		} else {
			graphics.setClip(x + 14, y + 2, 17, 16);
			graphics.drawImage(this.beatImage, x + 14 - 17, y, 20);
		}
		// Drawing also consumes the hit: hitSide, blinkTicks and spriteFrame are cleared, and the hurt
		// state 6 returns to 0. This is why spriteFrame drops below 2 and a new swing is needed.
		players[index].hitSide = 0;
		players[index].blinkTicks = 0;
		players[index].spriteFrame = 0;
		if (players[index].actorState == 6) {
			players[index].actorState = 0;
		}
	}

  // Draws the sprite of the player at the given index with its current action frame and overlays.
  public void drawSprite(Graphics graphics, int index)
  {
    int screenX = players[index].height - cameraX;
    int screenY = players[index].gravity - cameraY;
    int direction = players[index].level;
    int pose = 0;
    if ((gameState <= 1) && (inCoinGame == false))
    {
      if (players[index].bonus > 0) {
        // Pose repeats over bonus 2,3,4,5 as 0,1,2,1. A result of 3 or a negative remainder, when
        // bonus is 1, falls back to the middle frame 1.
        pose = (players[index].bonus - 2) % 4;
        if ((pose < 0) || (pose == 3)) pose = 1;
      }
      if ((direction > 3) || (direction < 0)) {
        // Out-of-range level is rebuilt from the tile under the player's lower-left point: tile
        // value mod 60, minus 54. A value of 55 gives 1 and 114 gives 0. Only tiles whose value
        // mod 60 lies in 54..57 give a level that the branches below draw.
        players[index].level = (byte)(tileMap[((players[index].gravity + 4) / 32)][((players[index].height - 4) / 32)] % 60 - 54);
        direction = players[index].level;
      }
    } else {
      // Outside the normal turn phase the cycle is shifted by one, so bonus 1,2,3,4 maps to pose
      // 0,1,2,1.
      pose = (players[index].bonus - 1) % 4;
      if (pose == 3) pose = 1;
      // While invulnerable is set, blinkTicks counts 1..7 and then resets, clearing invulnerable. On every
      // even count the bonus steps down, wrapping from 1 to 4, and the method returns without
      // drawing, so the sprite blinks.
      if (players[index].invulnerable) {
        if (players[index].blinkTicks <= 6) {
          players[index].blinkTicks += 1;
        } else {
          players[index].blinkTicks = 0;
          players[index].invulnerable = false;
        }
        if (players[index].blinkTicks % 2 == 0) {
          if (players[index].bonus <= 1)
            players[index].bonus = 4;
          else
            players[index].bonus -= 1;
          return;
        }
      }
    }
    // Every sprite cell is 24x24. The strip is drawn shifted left or up so only one cell shows
    // through this clip. Anchor 20 is TOP|LEFT.
    graphics.setClip(screenX, screenY, 24, 24);
    if ((stepsLeft > 0) && (!diceRolling) && (index == playerIndex) && (gameState <= 1)) {
      // Levels 0 and 2 use the same frame column with a 24-pixel row difference. Levels 1 and 3
      // use a two-frame column from x=168, hence pose % 2.
      if (direction == 0)
        graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - 72 - pose * 24, screenY, 20);
      else if (direction == 1)
        graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - 168 - pose % 2 * 24, screenY - 24, 20);
      else if (direction == 2)
        graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - 72 - pose * 24, screenY - 24, 20);
      else if (direction == 3)
        graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - 168 - pose % 2 * 24, screenY, 20);
    }
    else if ((((gameState <= 1) && (!inCoinGame)) || (players[index].actorState == 0)) && (players[index].actorState != 12)) {
      if (falling) {
        // The row is picked by direction / 2: levels 0 and 1 use row 0, levels 2 and 3 use row 1
        // (24 pixels up).
        graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - 48, screenY - 24 * (direction / 2), 20);
      }
      else if ((gameState > 1) || (inCoinGame != false) || (playerIndex != index) || (frameCounter % 6 != 4)) {
        // The player who is the current boss target is not drawn until attackStep passes 6. At
        // step 6 the tile under the player loses its marker offset.
        if ((sentBackPlayers[bossStage] == index) && (attackStep <= 6)) {
          // Strip the marker offset from the tile under the player
          if (attackStep == 6) {
            // Tile values above 2000 or 1000 carry a marker added to the base tile. Only one
            // offset is removed per pass, the larger first. For example 2143 becomes 143.
            if (tileMap[((players[index].gravity + 4) / 32)][(players[index].height / 32)] > 2000)
              tileMap[((players[index].gravity + 4) / 32)][(players[index].height / 32)] = ((short)(tileMap[((players[index].gravity + 4) / 32)][(players[index].height / 32)] - 2000));
            else if (tileMap[((players[index].gravity + 4) / 32)][(players[index].height / 32)] > 1000) {
              tileMap[((players[index].gravity + 4) / 32)][(players[index].height / 32)] = ((short)(tileMap[((players[index].gravity + 4) / 32)][(players[index].height / 32)] - 1000));
            }
          }
        }
        else {
          int offset = 0;

          // walkFrame is kept in 0..3 here and incremented after drawing. Frame 3 is shown as
          // frame 1, giving a 0,1,2,1 walk cycle.
          players[index].waitTicks %= 4;
          int frame = players[index].waitTicks;
          if (frame == 3) frame = 1;

          if (gameState <= 1) {
            byte target = indexOfCode((byte)index);
            // A nonzero stored position in sentBackX/sentBackY for this player's slot
            // overrides the world position for drawing. The clip must be reset to match it.
            if ((target != -1) && ((sentBackX[target] != 0) || (sentBackY[target] != 0))) {
              screenX = (sentBackX[target] - cameraX);
              screenY = (sentBackY[target] - cameraY);
              graphics.setClip(screenX, screenY, 24, 24);
            }
          }
          if (direction == 0) {
            if ((isPaused) && (gameState > 1)) {
              // Paused in a later phase, the alternate sheet iconImages[15] is used. Inside the
              // ladder zone a fixed frame at x=192 is shown instead of walking frames.
              if (isInLadderZone())
                graphics.drawImage(iconImages[15], screenX - 192, screenY, 20);
              else
                graphics.drawImage(iconImages[15], screenX - 72 - frame % 2 * 24, screenY, 20);
            }
            else {
              graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - frame * 24, screenY, 20);
            }
          }
          else if (direction == 1)
            graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - 144, screenY - 24, 20);
          else if (direction == 2) {
            if ((isPaused) && (gameState > 1)) {
              if (isInLadderZone())
                graphics.drawImage(iconImages[15], screenX - 192, screenY - 24, 20);
              else
                graphics.drawImage(iconImages[15], screenX - 72 - frame % 2 * 24, screenY - 24, 20);
            }
            else {
              graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - frame * 24, screenY - 24, 20);
            }
          }
          else if (direction == 3) {
            graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - 144, screenY, 20);
          }
          players[index].waitTicks++;
        }
      }
    }
    else if (players[index].actorState == 1) {
      // actorState 1 is a one-shot state, cleared here so the next frame takes the normal walking
      // path.
      players[index].actorState = 0;
      if (falling)
        graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - 48, screenY - 24 * (direction / 2), 20);
      else if ((matched) || (dropping)) {
        // With ending or bossMode set, only levels 0 and 2 are drawn. Other levels draw nothing in
        // this state.
        if (direction == 0) {
          if (isPaused)
            graphics.drawImage(iconImages[15], screenX - 336, screenY, 20);
          else
            graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - 144, screenY - 48, 20);
        } else if (direction == 2) {
          if (isPaused)
            graphics.drawImage(iconImages[15], screenX - 336, screenY - 24, 20);
          else
            graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - 144, screenY - 72, 20);
        }
      }
      else if (direction == 0) {
        if (isPaused) {
          if (isInLadderZone())
            graphics.drawImage(iconImages[15], screenX - 192 - pose % 2 * 24, screenY, 20);
          else
            graphics.drawImage(iconImages[15], screenX - pose * 24, screenY, 20);
        }
        else graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - 72 - pose * 24, screenY, 20);
      }
      else if (direction == 2) {
        if (isPaused) {
          if (isInLadderZone())
            graphics.drawImage(iconImages[15], screenX - 192 - pose % 2 * 24, screenY - 24, 20);
          else
            graphics.drawImage(iconImages[15], screenX - pose * 24, screenY - 24, 20);
        }
        else graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - 72 - pose * 24, screenY - 24, 20);
      }
    }
    else if (players[index].actorState == 2) {
      if (direction == 0)
        graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - 72, screenY - 48, 20);
      else if (direction == 2)
        graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - 72, screenY - 72, 20);
    }
    else if (players[index].actorState == 3) {
      // Entering state 3 cancels a pause and clears the current card before drawing.
      if (isPaused) {
        isPaused = false;
        currentCard = -1;
      }
      // A nonzero hitSide overrides the state pose with a fixed frame plus the status icon, and
      // returns early. Later overlays such as falling dust and glow are skipped for that frame.
      if (players[index].hitSide != 0) {
        graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - 240, screenY - direction / 2 * 24, 20);
        drawStatusIcon(graphics, index, screenX, screenY);
        return;
      }
      // Being caught shifts the sprite 5 pixels down for this frame only and starts the alert
      // animation by setting spriteFrame to at least 1.
      if (caught) {
        screenY += 5;
        caught = false;
        graphics.setClip(screenX, screenY, 24, 24);
        players[index].spriteFrame += 1;
      }
      if (direction == 0)
        graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - 168 - pose * 24, screenY - 48, 20);
      else if (direction == 2) {
        graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - 168 - pose * 24, screenY - 72, 20);
      }
      if (players[index].spriteFrame >= 1) {
        // The alert is anchored to the tile row below the player's feet: (gravity + 24) rounded
        // down to a multiple of 32, minus 12. It runs through two 42-pixel frames; spriteFrame goes back
        // to 0 once it exceeds 2.
        graphics.setClip(screenX - 9, (players[index].gravity + 24) / 32 * 32 - cameraY - 12, 42, 19);
        graphics.drawImage(sprayImage, screenX - 42 * (players[index].spriteFrame - 1) - 9, (players[index].gravity + 24) / 32 * 32 - cameraY - 12, 20);
        players[index].spriteFrame += 1;
        if (players[index].spriteFrame > 2)
          players[index].spriteFrame = 0;
      }
    }
    else if (players[index].actorState == 4) {
      if (players[index].hitSide != 0) {
        graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - 240, screenY - direction / 2 * 24, 20);
        drawStatusIcon(graphics, index, screenX, screenY);
        return;
      }
      if (direction == 0) {
        // Tile value 143 just below the player, with the feet still above that tile's top edge,
        // selects the standing frame and resets the idle count. Otherwise the idle count grows.
        if ((tileMap[((players[index].gravity + 24) / 32)][(players[index].height / 32)] == 143) && (players[index].gravity + 4 < (players[index].gravity + 24) / 32 * 32))
        {
          graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - 168 - pose * 24, screenY - 48, 20);
          players[index].idleFrames = 0;
        } else {
          graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - 264 - pose * 24, screenY, 20);
          players[index].idleFrames++;
        }

        // After 40 idle frames, an eight-step bubble animation runs using spriteFrame 0..7. The
        // animation then resets both spriteFrame and idleFrames, so it repeats every 40 idle frames.
        if (players[index].idleFrames >= 40) {
          switch (players[index].spriteFrame) {
          case 0:
            // Each case clips a small window of the bubble strip and offsets the image so one
            // bubble frame lands in it. The clip and draw offsets must change together.
            graphics.setClip(screenX - 7, screenY + 9, 3, 5);
            graphics.drawImage(bubbleImage, screenX - 7, screenY + 9, 20);
            break;
          case 1:
            graphics.setClip(screenX - 5, screenY + 13, 3, 5);
            graphics.drawImage(bubbleImage, screenX - 5, screenY + 13, 20);
            graphics.setClip(screenX - 6, screenY + 4, 4, 5);
            graphics.drawImage(bubbleImage, screenX - 9, screenY + 13, 20);
            break;
          case 2:
            graphics.setClip(screenX - 8, screenY + 9, 4, 5);
            graphics.drawImage(bubbleImage, screenX - 11, screenY + 9, 20);
            graphics.setClip(screenX - 5, screenY - 2, 5, 5);
            graphics.drawImage(bubbleImage, screenX - 12, screenY - 2, 20);
            break;
          case 3:
            graphics.setClip(screenX - 4, screenY + 15, 3, 5);
            graphics.drawImage(bubbleImage, screenX - 4, screenY + 15, 20);
            graphics.setClip(screenX - 11, screenY + 4, 5, 5);
            graphics.drawImage(bubbleImage, screenX - 18, screenY + 4, 20);
            graphics.setClip(screenX - 5, screenY - 7, 4, 5);
            graphics.drawImage(bubbleImage, screenX - 8, screenY - 7, 20);
            break;
          case 4:
            graphics.setClip(screenX - 7, screenY + 10, 4, 5);
            graphics.drawImage(bubbleImage, screenX - 10, screenY + 10, 20);
            graphics.setClip(screenX - 8, screenY - 1, 4, 5);
            graphics.drawImage(bubbleImage, screenX - 11, screenY - 1, 20);
            graphics.setClip(screenX - 2, screenY - 9, 3, 5);
            graphics.drawImage(bubbleImage, screenX - 2, screenY - 9, 20);
            break;
          case 5:
            graphics.setClip(screenX - 5, screenY + 3, 5, 5);
            graphics.drawImage(bubbleImage, screenX - 12, screenY + 3, 20);
            graphics.setClip(screenX - 6, screenY - 8, 3, 5);
            graphics.drawImage(bubbleImage, screenX - 6, screenY - 8, 20);
            break;
          case 6:
            graphics.setClip(screenX - 6, screenY - 3, 4, 5);
            graphics.drawImage(bubbleImage, screenX - 9, screenY - 3, 20);
            break;
          case 7:
            graphics.setClip(screenX - 8, screenY - 8, 3, 5);
            graphics.drawImage(bubbleImage, screenX - 8, screenY - 8, 20);
          }

          players[index].spriteFrame++;
          if (players[index].spriteFrame >= 8) {
            players[index].spriteFrame = 0;
            players[index].idleFrames = 0;
          }
        }
      } else if (direction == 2) {
        if ((tileMap[((players[index].gravity + 24) / 32)][(players[index].height / 32)] == 143) && (players[index].gravity + 4 < (players[index].gravity + 24) / 32 * 32))
        {
          graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - 168 - pose * 24, screenY - 72, 20);
          players[index].idleFrames = 0;
        } else {
          graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - 264 - pose * 24, screenY - 24, 20);
          players[index].idleFrames++;
        }

        if (players[index].idleFrames >= 40) {
          switch (players[index].spriteFrame) {
          case 0:
            // This mirrors the level 0 bubbles on the right side of the 24-pixel cell, hence
            // screenX + 24.
            graphics.setClip(screenX + 24 + 7, screenY + 9, 3, 5);
            graphics.drawImage(bubbleImage, screenX + 24 + 7, screenY + 9, 20);
            break;
          case 1:
            graphics.setClip(screenX + 24 + 5, screenY + 13, 3, 5);
            graphics.drawImage(bubbleImage, screenX + 24 + 5, screenY + 13, 20);
            graphics.setClip(screenX + 24 + 6, screenY + 4, 4, 5);
            graphics.drawImage(bubbleImage, screenX + 24 + 3, screenY + 13, 20);
            break;
          case 2:
            graphics.setClip(screenX + 24 + 8, screenY + 9, 4, 5);
            graphics.drawImage(bubbleImage, screenX + 24 + 5, screenY + 9, 20);
            graphics.setClip(screenX + 24 + 5, screenY - 2, 5, 5);
            graphics.drawImage(bubbleImage, screenX + 24 - 2, screenY - 2, 20);
            break;
          case 3:
            graphics.setClip(screenX + 24 + 4, screenY + 15, 3, 5);
            graphics.drawImage(bubbleImage, screenX + 24 + 4, screenY + 15, 20);
            graphics.setClip(screenX + 24 + 11, screenY + 4, 5, 5);
            graphics.drawImage(bubbleImage, screenX + 24 + 4, screenY + 4, 20);
            graphics.setClip(screenX + 24 + 5, screenY - 7, 4, 5);
            graphics.drawImage(bubbleImage, screenX + 24 + 2, screenY - 7, 20);
            break;
          case 4:
            graphics.setClip(screenX + 24 + 7, screenY + 10, 4, 5);
            graphics.drawImage(bubbleImage, screenX + 24 + 4, screenY + 10, 20);
            graphics.setClip(screenX + 24 + 8, screenY - 1, 4, 5);
            graphics.drawImage(bubbleImage, screenX + 24 + 5, screenY - 1, 20);
            graphics.setClip(screenX + 24 + 2, screenY - 9, 3, 5);
            graphics.drawImage(bubbleImage, screenX + 24 + 2, screenY - 9, 20);
            break;
          case 5:
            graphics.setClip(screenX + 24 + 5, screenY + 3, 5, 5);
            graphics.drawImage(bubbleImage, screenX + 24 - 2, screenY + 3, 20);
            graphics.setClip(screenX + 24 + 6, screenY - 8, 3, 5);
            graphics.drawImage(bubbleImage, screenX + 24 + 6, screenY - 8, 20);
            break;
          case 6:
            graphics.setClip(screenX + 24 + 6, screenY - 3, 4, 5);
            graphics.drawImage(bubbleImage, screenX + 24 + 3, screenY - 3, 20);
            break;
          case 7:
            graphics.setClip(screenX + 24 + 8, screenY - 8, 3, 5);
            graphics.drawImage(bubbleImage, screenX + 24 + 8, screenY - 8, 20);
          }

          players[index].spriteFrame++;
          if (players[index].spriteFrame >= 8) {
            players[index].spriteFrame = 0;
            players[index].idleFrames = 0;
          }
        }
      }
    }
    else if (players[index].actorState == 5) {
      if (isPaused)
        graphics.drawImage(iconImages[15], screenX - 264 - players[index].spriteFrame * 24, screenY - direction / 2 * 24, 20);
      else {
        graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - 96, screenY - 48 - players[index].spriteFrame * 24, 20);
      }
      // spriteFrame toggles between 0 and 1, alternating two frames of this pose.
      if (players[index].spriteFrame > 0) {
        players[index].spriteFrame = 0;
      }
      else players[index].spriteFrame++;

    }
    else if (players[index].actorState == 6) {
      if (isPaused)
        graphics.drawImage(iconImages[15], screenX - 240, screenY - direction / 2 * 24, 20);
      else {
        graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - 216, screenY - direction / 2 * 24, 20);
      }
      if (players[index].hitSide != 0) {
        drawStatusIcon(graphics, index, screenX, screenY);
      }
    }
    else if (players[index].actorState == 10) {
      int offset = 0;
      // The weapon values 1..3 choose the sword frame's horizontal offset in swordImages: 0, 10 or
      // 21 pixels. The clip widens by one pixel per step.
      if (players[index].weapon == 1) offset = 0; else if (players[index].weapon == 2) offset = 10; else if (players[index].weapon == 3) offset = 21;

      if (direction == 0) {
        if (isPaused)
          graphics.drawImage(iconImages[15], screenX - 24 * (5 + players[index].spriteFrame / 2), screenY, 20);
        else {
          graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - 24 * (12 + players[index].spriteFrame / 2), screenY - 48, 20);
          if (players[index].weapon != 0) {
            graphics.setClip(screenX - 1 - (players[index].weapon - 1) - players[index].spriteFrame / 2 * 9, screenY + 9, 10 + (players[index].weapon - 1), 10);
            graphics.drawImage(swordImages[1], screenX - 1 - (players[index].weapon - 1) - players[index].spriteFrame / 2 * 9 - offset, screenY + 9, 20);
          }
        }
      }
      else if (direction == 2) {
        if (isPaused)
          graphics.drawImage(iconImages[15], screenX - 24 * (5 + players[index].spriteFrame / 2), screenY - 24, 20);
        else {
          graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - 24 * (12 + players[index].spriteFrame / 2), screenY - 72, 20);
          if (players[index].weapon != 0) {
            graphics.setClip(screenX + 15 + players[index].spriteFrame / 2 * 9, screenY + 9, 10 + (players[index].weapon - 1), 10);
            graphics.drawImage(swordImages[0], screenX + 15 + players[index].spriteFrame / 2 * 9 - offset, screenY + 9, 20);
          }
        }

      }

      // States 10 and 11 last four frames (spriteFrame 0..3). They then return to actorState 0.
      if (players[index].spriteFrame > 2) {
        players[index].actorState = 0;
        players[index].spriteFrame = 0;
      } else {
        players[index].spriteFrame++;
      }
      // Mid-animation (spriteFrame 2) a projectile effect is spawned 12 pixels right and 5 down from the
      // player. It moves at -6 or +6 per step depending on whether the level is 0.
      if ((isPaused) && (players[index].spriteFrame == 2))
        effects.addElement(new GameState(0, players[index].height + 12, players[index].gravity + 5, direction, direction == 0 ? -6 : 6, false));
    }
    else if (players[index].actorState == 11) {
      int offset = 0;
      // weapon 4..6 selects a vertical offset in slingshotImage of 0, 6 or 13 pixels. The clip grows by
      // one pixel per step.
      if (players[index].weapon == 4) offset = 0; else if (players[index].weapon == 5) offset = 6; else if (players[index].weapon == 6) offset = 13;

      if (direction == 0) {
        graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - 24 * (players[index].spriteFrame / 2), screenY - 48, 20);
        if (players[index].weapon != 0) {
          graphics.setClip(screenX, screenY + 5, 7, 6 + (players[index].weapon - 4));
          graphics.drawImage(slingshotImage, screenX, screenY + 5 - offset, 20);
        }
      } else if (direction == 2) {
        graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - 24 * (players[index].spriteFrame / 2), screenY - 72, 20);
        if (players[index].weapon != 0) {
          graphics.setClip(screenX + 17, screenY + 5, 7, 6 + (players[index].weapon - 4));
          graphics.drawImage(slingshotImage, screenX + 17, screenY + 5 - offset, 20);
        }
      }

      if (players[index].spriteFrame > 2) {
        players[index].actorState = 0;
        players[index].spriteFrame = 0;
      } else {
        players[index].spriteFrame++;
      }
      // Unlike state 10, this spawn does not depend on isPaused.
      if (players[index].spriteFrame == 2)
        effects.addElement(new GameState(0, players[index].height + 12, players[index].gravity + 7, direction, direction == 0 ? -6 : 6, false));
    }
    else if (players[index].actorState == 12) {
      if (players[index].spriteFrame <= 3) {
        graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - 240, screenY - 48 - direction / 2 * 24, 20);
        graphics.setClip(screenX - 5 + 24 * (direction / 2), screenY - 6, 10, 15);
        graphics.drawImage(card1Image, screenX - 5 + 24 * (direction / 2), screenY - 6, 20);
      } else {
        graphics.drawImage(iconImages[(11 + playerColors[index])], screenX - 264, screenY - 48 - direction / 2 * 24, 20);
        // Frames 4..7 expand the card effect: the clip grows each step while the image is offset
        // to pick the matching sub-frame. 22 * (direction / 2) moves it to the right side for
        // levels 2 and 3.
        if (players[index].spriteFrame == 4) { graphics.setClip(screenX - 4 + 22 * (direction / 2), screenY - 5, 8, 8); graphics.drawImage(cardFrames[0], screenX - 4 + 22 * (direction / 2), screenY - 5, 20); } else if (players[index].spriteFrame == 5) { graphics.setClip(screenX - 8 + 22 * (direction / 2), screenY - 24, 15, 24); graphics.drawImage(cardFrames[0], screenX - 8 - 8 + 22 * (direction / 2), screenY - 24, 20); } else if (players[index].spriteFrame == 6) { graphics.setClip(screenX - 13 + 22 * (direction / 2), screenY - 36, 27, 34); graphics.drawImage(cardFrames[0], screenX - 13 + 22 * (direction / 2), screenY - 36 - 24, 20); } else if (players[index].spriteFrame == 7) { graphics.setClip(screenX - 19 + 22 * (direction / 2), screenY - 52, 39, 58); graphics.drawImage(cardFrames[0], screenX - 19 - 27 + 22 * (direction / 2), screenY, 20); }
        if (players[index].spriteFrame >= 5) {
          graphics.setClip(screenX - 4, screenY, 29, 25); graphics.drawImage(cardFrames[1], screenX - 4 - (players[index].spriteFrame - 5) * 29, screenY, 20);
        }
      }

      // State 12 runs for spriteFrame 0..7, then resolves the pending event for the local player. The
      // order matters: direction or current card is set first, then applyCardEffect, then turn advance.
      if (players[index].spriteFrame >= 8) {
        players[index].actorState = 0;
        players[index].spriteFrame = 0;
        if (index == playerIndex) {
          isAttacking = false;
          if (gameState > 1) {
            // In later phases selectedCard 0..5 becomes the new movement direction. 6..11, 14, 18 and
            // 19 become the active card. An existing card other than 11 is finished first.
            if ((selectedCard >= 0) && (selectedCard <= 5)) {
              this.direction = selectedCard;
            }
            else if ((selectedCard >= 6) && (selectedCard <= 11) || (selectedCard == 14) || (selectedCard == 18) || (selectedCard == 19)) {
              if (currentCard != 11)
                finishAction();
              currentCard = selectedCard;
            }

            if ((!falling) && (canMove(3))) dropping = true;

          }

          applyCardEffect(selectedCard);
          if (gameState <= 1)
            if ((aiTypes[playerIndex] != 3) || (selectedCard != 28)) {
              if ((selectedCard == 20) || (selectedCard == 22) || (selectedCard == 28) || (selectedCard == 21) || (selectedCard == 24));
              else nextTurn();
            }
            else {
              stepsLeft = 6;
              diceRolling = true;
            }
        }
      }
      else players[index].spriteFrame++;

    }

    if (falling) {
      graphics.setClip(screenX + 3, screenY - 15, 20, 18);
      // The falling overlay alternates two 20-pixel frames every frame. The powder cycles three
      // 25-pixel frames and sits on the side facing the level.
      graphics.drawImage(iconImages[8], screenX + 3 - 20 * (frameCounter % 2), screenY - 15 - 18 * (direction / 2), 20);

      if (direction == 0) {
        graphics.setClip(screenX + 20 - 7, screenY - 8, 25, 16);
        graphics.drawImage(goldPowderImages[1], screenX + 20 - 7 - 25 * (frameCounter % 3), screenY - 8, 20);
      }
      else if (direction == 2) {
        graphics.setClip(screenX - 18, screenY - 8, 25, 16);
        graphics.drawImage(goldPowderImages[0], screenX - 18 - 25 * (frameCounter % 3), screenY - 8, 20);
      }

    }

    // The attack overlay runs animStep2 0..5 once and then clears isAttacking. It is skipped while
    // the local player is in state 12, which draws its own card effect.
    if ((gameState > 1) && (isAttacking) && (players[playerIndex].actorState != 12)) {
      if (animStep2 <= 2) {
        graphics.setClip(screenX + 7, screenY - 20, 10, 15);
        graphics.drawImage(card1Image, screenX + 7, screenY - 20, 20);
      }
      if (animStep2 == 2) {
        graphics.setColor(7402226);
        // The clip is widened to the full screen before drawing lines, since the previous clip was
        // only the card's 10x15 window.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawLine(screenX + 12, screenY - 28, screenX + 12, screenY - 18);
        graphics.drawLine(screenX + 11, screenY - 18, screenX + 11, screenY - 16);
        graphics.drawLine(screenX + 12, screenY - 16, screenX + 12, screenY - 6);
        graphics.drawLine(screenX + 11, screenY - 6, screenX + 11, screenY - 4);
      }
      else if (animStep2 == 3) {
        graphics.setClip(screenX + 3, screenY - 21, 17, 18);
        graphics.drawImage(cardFrames[2], screenX + 3, screenY - 21, 20);
      } else if (animStep2 == 4) {
        graphics.setClip(screenX - 1, screenY - 21, 25, 18);
        graphics.drawImage(cardFrames[2], screenX - 18, screenY - 21, 20);
      } else if (animStep2 == 5) {
        graphics.setClip(screenX + 2, screenY - 21, 19, 18);
        graphics.drawImage(cardFrames[2], screenX + 2 - 43, screenY - 21, 20);
      }
      if (animStep2 >= 5) {
        animStep2 = 0;
        isAttacking = false;
      } else { animStep2++; }
    }

    if (gameState > 1) {
      if (players[playerIndex].shieldLevel > 0) {
        // The glow cycles over six frames, drawing only on frames 0..3. Frames 2 and 3 layer two
        // clipped pieces.
        if (frameCounter % 6 == 0) {
          graphics.setClip(screenX + 9, screenY + 9, 5, 6);
          graphics.drawImage(shieldImage, screenX + 9, screenY + 9, 20);
        } else if (frameCounter % 6 == 1) {
          graphics.setClip(screenX + 3, screenY + 5, 15, 15);
          graphics.drawImage(shieldImage, screenX - 2, screenY + 5, 20);
        } else if (frameCounter % 6 == 2) {
          graphics.setClip(screenX - 2, screenY - 1, 25, 25);
          graphics.drawImage(shieldImage, screenX - 2, screenY - 16, 20);
          graphics.setClip(screenX + 9, screenY + 9, 5, 6);
          graphics.drawImage(shieldImage, screenX + 9, screenY + 9, 20);
        } else if (frameCounter % 6 == 3) {
          graphics.setClip(screenX + 3, screenY + 5, 15, 15);
          graphics.drawImage(shieldImage, screenX - 2, screenY + 5, 20);
          graphics.setClip(screenX - 6, screenY - 5, 33, 33);
          graphics.drawImage(shieldImage, screenX - 31, screenY - 5, 20);
        }
      } else if ((currentCard == 6) || (currentCard == 7)) {
        if (frameCounter % 6 == 0) {
          graphics.setClip(screenX + 2, screenY, 16, 27);
          graphics.drawImage(angryImage, screenX + 2, screenY, 20);
        } else if (frameCounter % 6 == 1) {
          graphics.setClip(screenX + 1, screenY, 18, 27);
          graphics.drawImage(angryImage, screenX - 15, screenY, 20);
        } else if (frameCounter % 6 == 2) {
          graphics.setClip(screenX, screenY, 25, 27);
          graphics.drawImage(angryImage, screenX - 34, screenY, 20);
        } else if (frameCounter % 6 == 3) {
          graphics.setClip(screenX, screenY - 4, 28, 27);
          graphics.drawImage(angryImage, screenX - 59, screenY - 4, 20);
        } else if (frameCounter % 6 == 4) {
          graphics.setClip(screenX - 2, screenY, 22, 27);
          graphics.drawImage(angryImage, screenX - 89, screenY, 20);
        } else if (frameCounter % 6 == 5) {
          graphics.setClip(screenX, screenY + 2, 17, 27);
          graphics.drawImage(angryImage, screenX - 109, screenY + 2, 20);
        }
      }

      // dialogStage counts 1..3 then returns to 0. The image shifts 16 pixels per two stages:
      // stages 1 and 2 use x offset 0, stage 3 uses 16.
      if (dialogStage > 0) {
        graphics.setClip(effectX - cameraX, effectY - cameraY, 16, 11);
        graphics.drawImage(upperFogImage, effectX - (dialogStage - 1) / 2 * 16 - cameraX, effectY - cameraY, 20);
        if (dialogStage < 3)
          dialogStage = (byte)(dialogStage + 1);
        else
          dialogStage = 0;
      }
    }
  }

	short cardSlot2cardSlots[][] = new short[3][2];
	int cursor2cursor2 = 0;
	int animFrameanimFrame2 = 0;



	/**
	 * Returns the first index below playerCount whose target id equals code, or -1 when none
	 * matches.
	 */
	public byte indexOfCode(byte code) {
		for (byte i = 0; i < playerCount; i++) {
			if (sentBackPlayers[i] == code) {
				return i;
			}
		}
		return -1;
	}

	public void enterLevel() {
		animFrame = 0;
		targetCol = 0;
		targetRow = 0;
		transitionPhase = 3;
		queuedScreen = 1;
		bandOffset = 0;
		horizonY = 80;
		for (byte slot = 0; slot < 10; slot++) {
			itemGainQueue[slot] = -1;
		}
		// Row is taken from gravity+4 and column from height, both in 32-pixel tiles. The same
		// mapping is used wherever a player's cell is looked up.
		detectZoneType((players[playerIndex].gravity + 4) / 32, players[playerIndex].height / 32);

		setOpenExits();
		createLists();
		// The saved height, gravity and level are restored by leaveLevel when a round ends.
		for (int i = 0; i < 4; i++) {
			players[i].savedX = players[i].height;
			players[i].savedY = players[i].gravity;
			players[i].savedDirection = players[i].level;
		}
		// Tiles above 1000 carry an overlay; they are stored in effects2 so leaveLevel can write
		// them back after loadMap reloads the map.
		for (int row = 0; row <= mapHeight / 32; row++) {
			for (int col = 0; col <= mapWidth / 32; col++) {
				if (tileMap[row][col] > 1000) {
					effects2.addElement(new GameState(tileMap[row][col], row, col));
				}
			}
		}
		loadMap(gameState);
		stunTimer = 0;
		players[playerIndex].actorState = 0;
		players[playerIndex].bonus = 0;
		players[playerIndex].waitTicks = 0;
		players[playerIndex].level = 2;
		players[playerIndex].width = 30;

		if (players[playerIndex].tutorialSeen == 0) {
			panelSlideDir = 0;
			panelSlide = -1;
			linesPerPage = 5;
			wrapText(tutorialText, 135);
		}

	}

	public void leaveLevel() {
		if (challengeMode == 0) {
			// The round is lost when width has dropped to zero or below, or when chosenExit is
			// paired with one of its listed gameStates; otherwise it is won.
			if (players[playerIndex].width <= 0
					|| ((chosenExit == 0
							&& (gameState == 2 || gameState == 6))
							|| (chosenExit == 1
									&& (gameState == 3 || gameState == 7))
							|| (chosenExit == 2
									&& (gameState == 4 || gameState == 5)))) {
				messageTimer = 60;
				phase = 9;
				wrapText(helpTexts[6], 165);
			} else {
				messageTimer = 60;
				phase = 8;
				wrapText(helpTexts[5], 165);
			}
			matched = false;
			dropping = false;
			dialogStage = 0;
			transitionPhase = 3;
			queuedScreen = 1;
			resetTurn();
			loadMap(level);
			for (int i = 0; i < playerCount; i++) {
				players[i].height = players[i].savedX;
				players[i].gravity = players[i].savedY;
				players[i].level = players[i].savedDirection;
			}
			for (int i = 0; i < effects2.size(); i++) {
				// The overlay tiles saved by enterLevel are written back into the freshly loaded
				// map.
				tileMap[((GameState) effects2.elementAt(i)).height][((GameState) effects2
						.elementAt(i)).gravity] = (short) ((GameState) effects2
								.elementAt(i)).zone;
			}
			placeZoneTarget();

			gameState = level;
			players[playerIndex].waitTicks = 0;
			players[playerIndex].actorState = 0;
			stunTimer = 0;
			players[playerIndex].bonus = 0;
			cameraX = computeCameraX(playerIndex, 0);
			cameraY = computeCameraY(playerIndex, 0);

		} else {
			engine.controlMusic(2);

			resetTurn();
			cursor2 = 0;
			transitionPhase = 3;
			queuedScreen = 5;
			gameInProgress = false;
		}
		paused = false;
		releaseLists();
	}

	public void resetTurn() {
		isShopOpen = false;
		caught = false;
		hasPending = false;
		falling = false;
		explodeActive = false;
		movingBackward = false;
		reverseCancelled = false;
		isPaused = false;
		arrowState = 0;
		direction = -1;
		currentCard = -1;
		players[playerIndex].weapon = 0;
		players[playerIndex].shieldLevel = 0;
		players[playerIndex].attackPower = 10;
		for (byte slot = 0; slot < 10; slot++) {
			itemGainQueue[slot] = -1;
		}
	}


	public void finishAction() {

		currentCard = -1;
		players[playerIndex].shieldLevel = 0;
		setAttackPower(0);

		if (hasPending == true) {
			hasPending = false;
			// Only the first effect in zone 10 is moved to zone 11, matching the single zone-10
			// effect added by event 18.
			for (int i = 0; i < effects.size(); i++) {
				if (((GameState) effects.elementAt(i)).zone == 10) {
					((GameState) effects.elementAt(i)).zone = 11;
					break;
				}
			}
		} else {
			isShopOpen = false;
			falling = false;
			isPaused = false;
		}
	}

	public void updateCooldown() {
		// Above timer 3 the count stops at 1 instead of 0.
		if ((displayCount > 0 && players[playerIndex].weapon <= 3)
				|| (displayCount > 1 && players[playerIndex].weapon > 3)) {
			displayCount--;
		} else {
			direction = -1;
			players[playerIndex].weapon = 0;
			// When the count runs out, the movement set by card 6 or 7 is put back.
			if (currentCard == 6) {
				setAttackPower(1);
			} else if (currentCard == 7) {
				setAttackPower(2);
			} else {
				setAttackPower(0);
			}
		}
	}

	
	public void tickCountdown() {
		// Once bonusDelay reaches 1 the card ends; cards 19 and 10 may then set bossMode if
		// checkCollision(3) holds.
		if (bonusDelay > 1) {
			bonusDelay--;
		} else {
			if ((currentCard == 19) || (currentCard == 10)) {
				if (canMove(3)) {
					dropping = true;
				}
			}

			finishAction();
		}
	}

	public void drawHud(Graphics graphics) {
		if (displayCount > 0 && direction != -1) {
			graphics.setClip(44, 8, 20, 26);
			// The sheets are grids six frames wide, 20x26 for cards and 5x7 for digits. The clip
			// shows one frame, e.g. card 8 is column 2, row 1, drawn at x=4 and y=-18.
			graphics.drawImage(cardImage, 44 - (direction % 6) * 20, 8
					- (direction / 6) * 26, 20);
			graphics.setClip(58, 26, 5, 7);
			graphics.drawImage(digitsImage, 58 - (displayCount % 10) * 5, 26,
					20);
			if (displayCount >= 10) {
				graphics.setClip(53, 26, 5, 7);
				graphics.drawImage(digitsImage, 53 - (displayCount / 10) * 5,
						26, 20);
			}
		}
		if (currentCard != -1) {
			graphics.setClip(67, 8, 20, 26);
			graphics.drawImage(cardImage, 67 - (currentCard % 6) * 20, 8
					- (currentCard / 6) * 26, 20);
			if (currentCard == 14) {
			} else {
				graphics.setClip(81, 26, 5, 7);
				// Shows bonusDelay in tens, rounded up; e.g. 150 shows as 16, and the tens digit
				// appears from 90 upwards.
				graphics.drawImage(digitsImage, 81 - (bonusDelay / 10 + 1) % 10
						* 5, 26, 20);
				if (bonusDelay / 10 >= 9) {
					graphics.setClip(76, 26, 5, 7);
					graphics.drawImage(digitsImage, 76 - (bonusDelay / 10 + 1)
							/ 10 * 5, 26, 20);
				}
			}
		}
	}

	// cells marked during a flood fill carry an extra 15000
	public void clearMarks() {
		for (byte k = 0; k < markedCount; k++) {
			// Cells are packed as row*100+col, so the map is assumed to be under 100 columns wide;
			// e.g. 705 is row 7, col 5.
			if (tileMap[markedCells[k] / 100][markedCells[k] % 100] > 15000) {
				tileMap[markedCells[k] / 100][markedCells[k] % 100] -= 15000;
			}
		}
		markedCount = 0;
	}

	public void floodFill(int row, int col) {
		if (row < 0 || row > mapHeight / 32 || col < 0 || col > mapWidth / 32) {
			return;
		}
		fillTileShape = tileMap[row][col];
		if (fillTileShape >= 15000 || fillTileShape <= 0) {
			return;
		}
		// Recursion is capped at about six levels deep, so a fill never spreads more than six
		// cells from its start.
		if (fillDepth > 5) {
			return;
		}
		fillDepth++;
		// The 1000 and 2000 overlays from events 26 and 29 are removed first, so the switch below
		// sees the base tile code.
		if (fillTileShape > 2000) {
			fillTileShape -= 2000;
		} else if (fillTileShape > 1000) {
			fillTileShape -= 1000;
		}
		// Values of 60 or more are divided by 60, so a code such as 120 is treated as shape 2.
		if (fillTileShape >= 60) {
			fillTileShape /= 60;
		}
		// This loop runs once; each branch ends with break, and it picks whether this cell is
		// marked. The cells at row 4 on level 0 and row 3 on level 1, both in column 0, are never
		// marked.
		for (;;) {
			if ((level != 0 || row != 4 || col != 0)
					&& (level != 1 || row != 3 || col != 0)) {
				if ((!isOffScreen(col * 32, row * 32, 32, 32))
						|| (!(explodeActive || ended))) {
					// Adding 15000 marks the cell visited; the check at the top of floodFill stops
					// any cell at or above 15000 from being entered twice, and clearMarks removes
					// the mark.
					tileMap[row][col] += 15000;
					if (!ended) {
						// Only fills run while not ended are recorded for clearMarks, and
						// markedCells holds the 61 cells within five steps of the start.
						markedCells[markedCount] = (short) (row * 100 + col);
						markedCount++;
					}
					break;
				}
				if (explodeActive) {
					if (tileMap[row][col] > 2000) {
						tileMap[row][col] -= 2000;
					} else if (tileMap[row][col] > 1000) {
						tileMap[row][col] -= 1000;
					}
					break;
				} else if (ended) {
					if (occupantAt(row, col) == 1) {
						tileMap[row][col] += 15000;
						break;
					} else {
						break;
					}
				} else {
					break;
				}
			} else {
				break;
			}
		}
		// The tile code decides which neighbours are connected; e.g. 2 goes left and down, 6 up
		// and down, and 7 to 10 branch three ways. Any code with no case keeps fillDepth raised, which
		// lowers the cap for the cells still to be visited.
		switch (fillTileShape) {
		case 1:
		case 11:
		case 50:
			floodFill(row, col + 1);
			floodFill(row, col - 1);
			fillDepth--;
			break;
		case 2:
			floodFill(row, col - 1);
			floodFill(row + 1, col);
			fillDepth--;
			break;
		case 3:
			floodFill(row - 1, col);
			floodFill(row, col + 1);
			fillDepth--;
			break;
		case 4:
			floodFill(row, col - 1);
			floodFill(row - 1, col);
			fillDepth--;
			break;
		case 5:
			floodFill(row, col + 1);
			floodFill(row + 1, col);
			fillDepth--;
			break;
		case 6:
			floodFill(row - 1, col);
			floodFill(row + 1, col);
			fillDepth--;
			break;
		case 7:
			floodFill(row, col - 1);
			floodFill(row - 1, col);
			floodFill(row + 1, col);
			fillDepth--;
			break;
		case 8:
			floodFill(row, col + 1);
			floodFill(row - 1, col);
			floodFill(row + 1, col);
			fillDepth--;
			break;
		case 9:
			floodFill(row, col - 1);
			floodFill(row, col + 1);
			floodFill(row - 1, col);
			fillDepth--;
			break;
		case 10:
			floodFill(row, col - 1);
			floodFill(row, col + 1);
			floodFill(row + 1, col);
			fillDepth--;
			break;
		}
	}

	public boolean canPlayCard(int card) {
		if (gameState <= 1) {
			// While any of these flags is set, only card 11 can be played, and playing it uses up
			// one copy.
			if (inMemoryGame || inLinkGame || inCoinGame || inFishGame) {
				if (card == 11) {
					players[playerIndex].cardCounts[card]--;
					if (players[playerIndex].cardCounts[card] == 0) {
						players[playerIndex].groupKindCounts[card / 10]--;
					}

					return true;
				}
			} else {

				if (card >= 20 && card <= 29) {
					if (card == 25 || card == 27) {
						return false;
					}

					return true;
				}
			}
		} else if ((gameState > 1) && (card >= 0) && (card <= 19)
				&& (card != 11)) {
			if (players[playerIndex].actorState == 3
					|| players[playerIndex].actorState == 4) {
				return false;
			}
			if ((card >= 15) && (card <= 17)) {

				// Cards 15 to 17 need the player's 24-pixel box inside the matching slot area,
				// with 3 pixels to spare; on success the slot's flag is set.
				if ((players[playerIndex].height < (exitPositions[card - 15][0] - 3))
						|| ((players[playerIndex].height + 24) > (exitPositions[card
								- 15][0] + 31))
						|| (players[playerIndex].gravity < (exitPositions[card - 15][1] - 3))
						|| ((players[playerIndex].gravity + 24) > (exitPositions[card - 15][1] + 36))) {

					return false;
				}

				exitOpen[card - 15] = 1;

			}

			return true;
		}

		return false;
	}

	public void transferRandomCards(byte from, byte to, byte count) {
		byte total = 0;
		int idx = 0;
		// Counts cards held, capped at count; e.g. with 2 held and count 3, total becomes 2.
		for (byte j = 0; j < 40; j++) {
			total += players[from].cardCounts[j];
			if (total >= count) {
				total = count;
				break;
			}
		}
		if (total == 0) {
			if (badEventPhase > 0) {
				roll = -1;
			} else {
				players[to].gainedCards[0] = -22;
			}
			return;
		}
		for (byte j = 0; j < total; j++) {

			// From a random start it steps forward, wrapping at 40, to the next held card. Since
			// total holds no more than what is owned, a card is always found.
			roll = Math.abs(this.random.nextInt() % 40);

			for (byte k = 0; k < 40
					&& players[from].cardCounts[roll] <= 0; k++) {
				roll++;
				roll %= 40;
			}

			players[from].cardCounts[roll]--;
			if (players[from].cardCounts[roll] == 0) {
				// keys counts how many kinds of card are held in each group of ten cells; it drops
				// when a kind runs out.
				players[from].groupKindCounts[roll / 10]--;
			}
			if (to != -1) {
				players[from].lostCards[j] = (byte) roll;

				players[to].gainedCards[j] = (byte) roll;
				addCard(to, roll);
			}

		}

	}

	public void useAbility(byte ability) {
		switch (ability) {
		case 1:
			if (players[playerIndex].cardCounts[24] > 0 || players[playerIndex].cardCounts[22] > 0 || players[playerIndex].cardCounts[21] > 0) {
				fillDepth = 0;

				floodFill(
						(players[playerIndex].gravity + 4) / 32,
						players[playerIndex].height / 32);

				this.roll = Math.abs(this.random.nextInt() % playerCount);

				// Players are checked from a random start, so no player is always chosen first.
				for (int idx = this.roll; idx < this.roll + playerCount; idx++) {

					if (idx % playerCount != playerIndex) {
						if (players[idx % playerCount].skipTurns <= 0) {
							if (tileMap[(players[idx % playerCount].gravity + 4)
									/ 32][players[idx % playerCount].height / 32] > 15000) {
								// Taking the mark off here lets clearMarks skip this cell.
								tileMap[(players[idx % playerCount].gravity + 4) / 32][players[idx
										% playerCount].height / 32] -= 15000;
								if (players[idx % playerCount].groupKindCounts[0] != 0
										|| players[idx % playerCount].groupKindCounts[1] != 0
										|| players[idx % playerCount].groupKindCounts[2] != 0
										|| players[idx % playerCount].groupKindCounts[3] != 0) {
									targetCol = (short) (players[idx
											% playerCount].height / 32);
									targetRow = (short) ((players[idx
											% playerCount].gravity + 4) / 32);
									if (players[playerIndex].cardCounts[24] > 0) {
										selectedCard = 24;
									} else if (players[playerIndex].cardCounts[22] > 0) {
										selectedCard = 22;
									} else if (players[playerIndex].cardCounts[21] > 0) {
										selectedCard = 21;
									}
									consumeCard();
									return;
								}

							}
						}
					}
				}

			}
			// The arrow goes one tile in the facing direction given by level (0 right, 1 down, 2
			// left, 3 up) and stops at the map edge.
			if (players[playerIndex].cardCounts[26] > 0) {
				targetCol = (short) (players[playerIndex].height / 32);
				targetRow = (short) ((players[playerIndex].gravity + 4) / 32);
				if (players[playerIndex].level == 0) {
					targetCol++;
					if (targetCol > mapWidth / 32) {
						targetCol = (short) (mapWidth / 32);
					}
				} else if (players[playerIndex].level == 1) {
					targetRow++;
					if (targetRow > mapHeight / 32) {
						targetRow = (short) (mapHeight / 32);
					}
				} else if (players[playerIndex].level == 2) {
					targetCol--;
					if (targetCol < 0) {
						targetCol = 0;
					}
				} else if (players[playerIndex].level == 3) {
					targetRow--;
					if (targetRow < 0) {
						targetRow = 0;
					}
				}

				if (targetCol < 0 || targetCol > mapWidth / 32 || targetRow < 0
						|| targetRow > mapHeight / 32) {
					diceRolling = true;
					break;
				}

				// The target must be empty of the listed kinds: zero, an overlay above 1000, codes
				// 12 to 22, or a cell holding a player.
				if (!(tileMap[targetRow][targetCol] == 0
						|| tileMap[targetRow][targetCol] > 1000
						|| occupantAt(targetRow, targetCol) == 1 || ((tileMap[targetRow][targetCol] >= 12) && (tileMap[targetRow][targetCol] <= 22)))) {

					selectedCard = 26;
					consumeCard();

					break;
				} else {
					diceRolling = true;
					break;
				}
			}
			diceRolling = true;
			break;
		case 2:
			diceRolling = true;
			break;
		case 3:
			if (players[playerIndex].cardCounts[28] > 0) {
				selectedCard = 28;

				consumeCard();
			} else if ((players[playerIndex].cardCounts[23] > 0)
					&& (players[playerIndex].extraTurnState == 0)) {
				selectedCard = 23;

				consumeCard();
			} else {
				diceRolling = true;
			}
			break;
		}
	}

	public void addCard(int owner, int gainedCard) {
		if (players[owner].cardCounts[gainedCard] == 0) {
			players[owner].groupKindCounts[gainedCard / 10]++;
		}
		// Each count stops at 99; keys only goes up when a count leaves zero.
		if (players[owner].cardCounts[gainedCard] < 99) {
			players[owner].cardCounts[gainedCard]++;
		}
	}

	public void applyCardEffect(int cardId) {
		switch (cardId) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				if (isPaused == true) {
					currentCard = -1;
					bonusDelay = 0;
					isPaused = false;
				}
				players[playerIndex].weapon = cardId + 1;
				if (currentCard == 6) {
					setAttackPower(1);
				} else if (currentCard == 7) {
					setAttackPower(2);
				} else {
					setAttackPower(0);
				}
				if (players[playerIndex].weapon <= 3) {
					// Shorter values count for longer; e.g. timer 1 gives 20 and timer 4 gives 20.
					displayCount = ((3 - players[playerIndex].weapon) * 5) + 10;
				} else {
					displayCount = ((6 - players[playerIndex].weapon) * 5) + 10;
				}
				break;

			case 6:
				setAttackPower(1);
				bonusDelay = 150;
				break;
			case 7:
				setAttackPower(2);
				bonusDelay = 150;
				break;
			case 8:
				players[playerIndex].shieldLevel = 1;
				bonusDelay = 150;
				break;
			case 9:
				players[playerIndex].shieldLevel = 2;
				bonusDelay = 150;
				break;
			case 10:
				displayCount = 0;
				direction = -1;
				players[playerIndex].weapon = 0;
				isPaused = true;
				bonusDelay = 200;
				break;
			case 12:
				players[playerIndex].width = 30;
				break;
			case 13:
				players[playerIndex].width += 15;
				if (players[playerIndex].width > 30) {
					players[playerIndex].width = 30;
				}
				break;
			case 14:
				isShopOpen = true;
				break;
			case 18:
				hasPending = true;
				bonusDelay = 150;
				for (int k = 0; k < effects.size(); k++) {
					if (((GameState) effects.elementAt(k)).zone == 10) {
						((GameState) effects.elementAt(k)).zone = 11;
						break;
					}
				}
				effects.addElement(new GameState(
						10,
						players[playerIndex].height,
						players[playerIndex].gravity - 30,
						players[playerIndex].level,
						0,
						0,
						0,
						false));
				break;
			case 19:
				falling = true;
				bonusDelay = 150;
				break;
			case 20:
				explodeActive = true;
				fillDepth = 0;
				floodFill((players[playerIndex].gravity + 4) / 32, players[playerIndex].height / 32);
				break;
			case 21:
				for (int k = 0; k < playerCount; k++) {
					// Only the first player on the arrow's cell is hit; card 27 bounces the hit
					// back to the player using it, and card 25 blocks it.
					if (players[k].height / 32 == targetCol && (players[k].gravity + 4) / 32 == targetRow) {
						if (players[k].cardCounts[27] > 0) {
							effectIndex = 1;
							players[k].actorState = 12;
							int usedCard = 27;
							players[playerIndex].skipTurns++;
							players[k].cardCounts[27]--;
							if (players[k].cardCounts[27] == 0) {
								players[k].groupKindCounts[2]--;
							}
						} else if (players[k].cardCounts[25] > 0) {
							effectIndex = 2;
							players[k].actorState = 12;
							int usedCard = 25;
							players[k].cardCounts[25]--;
							if (players[k].cardCounts[25] == 0) {
								players[k].groupKindCounts[2]--;
							}
						} else {
							effectIndex = 3;
							players[k].skipTurns++;
						}
						break;
					}
				}
				break;

			case 22:
				for (byte target = 0; target < playerCount; target++) {

					if (players[target].height / 32 == targetCol && (players[target].gravity + 4) / 32 == targetRow) {

						if (players[target].cardCounts[27] > 0) {
							losingPlayer = playerIndex;
							gainingPlayer = target;
							arrowState = 3;
							players[playerIndex].lostCards[3] = -3;
							players[target].gainedCards[3] = -3;
							players[target].actorState = 12;
							int usedCard = 27;
							transferRandomCards(playerIndex, target, (byte) 3);
							players[target].cardCounts[27]--;
							if (players[target].cardCounts[27] == 0) {
								players[target].groupKindCounts[2]--;
							}
						} else if (players[target].cardCounts[25] > 0) {
							losingPlayer = target;
							gainingPlayer = playerIndex;
							arrowState = 2;
							players[playerIndex].gainedCards[0] = -2;
							players[target].lostCards[0] = -2;
							players[target].actorState = 12;
							int usedCard = 25;
							players[target].cardCounts[25]--;
							if (players[target].cardCounts[25] == 0) {
								players[target].groupKindCounts[2]--;
							}
						} else {
							losingPlayer = target;
							gainingPlayer = playerIndex;
							arrowState = 1;
							transferRandomCards(target, playerIndex, (byte) 3);
						}

						break;
					}
				}
				break;
			case 23:
				if (players[playerIndex].extraTurnState == 1) {
					players[playerIndex].extraTurnState = 3;
				} else {
					players[playerIndex].extraTurnState = 2;
				}
				break;

			case 24:
				for (int k = 0; k < playerCount; k++) {
					if (players[k].height / 32 == targetCol && (players[k].gravity + 4) / 32 == targetRow) {
						if (players[k].cardCounts[27] > 0) {
							effectIndex = 1;
							players[k].actorState = 12;
							int usedCard = 27;
							players[playerIndex].skipTurns += 3;
							players[k].cardCounts[27]--;
							if (players[k].cardCounts[27] == 0) {
								players[k].groupKindCounts[2]--;
							}
						} else if (players[k].cardCounts[25] > 0) {
							effectIndex = 2;
							players[k].actorState = 12;
							int usedCard = 25;
							players[k].cardCounts[25]--;
							if (players[k].cardCounts[25] == 0) {
								players[k].groupKindCounts[2]--;
							}
						} else {
							effectIndex = 3;
							players[k].skipTurns += 3;
						}
						break;
					}
				}
				break;
			case 26:
				// An overlay is only added when the tile has none yet and no flood mark, so the
				// value stays below the mark range.
				if (!(tileMap[targetRow][targetCol] >= 1000 && tileMap[targetRow][targetCol] < 15000)) {
					tileMap[targetRow][targetCol] += 1000;
				}
				break;
			case 28:
				this.diceChoicePhase = 3;
				break;
			case 29:
				if (!(tileMap[targetRow][targetCol] >= 2000 && tileMap[targetRow][targetCol] < 15000)) {
					tileMap[targetRow][targetCol] += 2000;
				}
				break;

		}
	}

    Image[] frames;
    Image panelImage;
    Image overlayImage;
    int count2 = 0;
    int offsetX = 0;
    int offsetY = 0;


    public void consumeCard() {
        players[playerIndex].spriteFrame = 0;
        players[playerIndex].actorState = 12;
        // Takes one item out of cell selectedCard; selectedCard must already point at a non-empty cell, or
        // the count drops below zero.
        players[playerIndex].cardCounts[selectedCard]--;
        // The group counter in keys falls only when a cell empties, so keys[g] counts the occupied
        // cells of group g, the cards g*10 to g*10+9.
        if (players[playerIndex].cardCounts[selectedCard] == 0) {
            players[playerIndex].groupKindCounts[selectedCard / 10]--;
        }
    }

    // Finds the cursor2-th non-empty cell of the current group and stores its index in selectedCard.
    public void findSelectedCard() {
        // Groups are 10 consecutive cells, so group 2 covers cells 20 to 29. With cursor2 at 0 the
        // first cell always matches, empty or not, and if fewer than cursor2 cells are filled,
        // selectedCard keeps its old value.
        int currentViewSlot = 0;
        for (int currentConfigSlot = 0; currentConfigSlot < 10; currentConfigSlot++) {
            if (players[playerIndex].cardCounts[cardGroup * 10 + currentConfigSlot] != 0) {
                currentViewSlot++;
            }
            if (currentViewSlot >= cursor2) {
                selectedCard = (byte) (cardGroup * 10 + currentConfigSlot);
                break;
            }
        }
    }

    /**
     * Attack power grows with the player's weapon and with the option: weapon 2 gives 30, 45 or
     * 60. Weapons 4 to 6 share the values of 1 to 3. Any other weapon or option leaves attackPower
     * unchanged.
     */
    public void setAttackPower(int option) {
        switch (players[playerIndex].weapon) {
            case 0:
                if (option == 0) {
                    players[playerIndex].attackPower = 10;
                } else if (option == 1) {
                    players[playerIndex].attackPower = 15;
                } else if (option == 2) {
                    players[playerIndex].attackPower = 20;
                }
                break;
            case 1:
            case 4:
                if (option == 0) {
                    players[playerIndex].attackPower = 20;
                } else if (option == 1) {
                    players[playerIndex].attackPower = 30;
                } else if (option == 2) {
                    players[playerIndex].attackPower = 40;
                }
                break;
            case 2:
            case 5:
                if (option == 0) {
                    players[playerIndex].attackPower = 30;
                } else if (option == 1) {
                    players[playerIndex].attackPower = 45;
                } else if (option == 2) {
                    players[playerIndex].attackPower = 60;
                }
                break;
            case 3:
            case 6:
                if (option == 0) {
                    players[playerIndex].attackPower = 40;
                } else if (option == 1) {
                    players[playerIndex].attackPower = 60;
                } else if (option == 2) {
                    players[playerIndex].attackPower = 80;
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
        state.velocityX = sign(denom) * (int) xPart;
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
                if (!movingBackward) {
                    // Going forward, the position is pushed onto the history arrays so collisions
                    // can later send the player back one step. In the other mode the history
                    // shrinks instead, never below 1.
                    players[playerIndex].pathX[players[playerIndex].pathLength] = players[playerIndex].height;
                    players[playerIndex].pathY[players[playerIndex].pathLength] = players[playerIndex].gravity;
                    players[playerIndex].pathLength++;
                } else {
                    GameState[] gameStateArray = players;
                    int n = playerIndex;
                    gameStateArray[n].pathLength--;
                    if (players[playerIndex].pathLength == 0) {
                        players[playerIndex].pathLength = 1;
                    }
                }
            }
        }
        if (players[playerIndex].bonus > 0) {
            players[playerIndex].bonus++;
            move(players[playerIndex].level, playerIndex);
        }
        if (players[playerIndex].bonus >= 9) {
            --stepsLeft;
            // These end cells are fixed for each level. The game finishes when the move ends
            // exactly there. If steps remain, the player turns around through movingBackward and level
            // 1 and keeps moving.
            if (level == 0 && (players[playerIndex].gravity + 4) / 32 == 31 && players[playerIndex].height / 32 == 1 || level == 1 && (players[playerIndex].gravity + 4) / 32 == 19 && players[playerIndex].height / 32 == 15) {
                if (stepsLeft == 0) {
                    this.gameFinished = true;
                    this.screenTick = 30;
                    return;
                }
                players[playerIndex].bonus = 1;
                movingBackward = true;
                players[playerIndex].level = 1;
                return;
            }
            // These cells are fixed for each level. Arriving here stops the player (phase 0) and
            // hands the turn on at once, even with steps left.
            if (level == 0 && (players[playerIndex].gravity + 4) / 32 == 4 && players[playerIndex].height / 32 == 0 || level == 1 && (players[playerIndex].gravity + 4) / 32 == 3 && players[playerIndex].height / 32 == 0) {
                players[playerIndex].phase = 0;
                stepsLeft = 0;
                players[playerIndex].bonus = 0;
                endReverseMove(currentTile);
                nextTurn();
                return;
            }
            currentTile = tileMap[(players[playerIndex].gravity + 4) / 32][players[playerIndex].height / 32];
            // A code above 2000 or above 1000 marks a one-shot overlay. It is stripped on contact
            // so it fires only once. Above 2000 the rest of the move is cancelled.
            if (currentTile > 2000) {
                stepsLeft = 0;
                tileMap[(players[playerIndex].gravity + 4) / 32][players[playerIndex].height / 32] = currentTile -= 2000;
                players[playerIndex].level = (byte) getTileExit(players[playerIndex].height, players[playerIndex].gravity, players[playerIndex].level);
            } else if (currentTile > 1000) {
                tileMap[(players[playerIndex].gravity + 4) / 32][players[playerIndex].height / 32] = currentTile -= 1000;
                players[playerIndex].level = (byte) getTileExit(players[playerIndex].height, players[playerIndex].gravity, players[playerIndex].level);
                // A marker above 1000 turns the player only mid-move. The first turn sets
                // movingBackward, and a second one sets reverseCancelled so that endReverseMove does not rotate the
                // player again.
                if (stepsLeft != 0) {
                    if (!movingBackward) {
                        movingBackward = true;
                    } else {
                        reverseCancelled = true;
                    }
                    reversePlayerDirection(currentTile);
                }
            } else {
                players[playerIndex].level = (byte) getTileExit(players[playerIndex].height, players[playerIndex].gravity, players[playerIndex].level);
            }
            // Any steps left start the next 32-pixel step. At zero the landing effects of the cell
            // apply.
            if (stepsLeft > 0) {
                players[playerIndex].bonus = 1;
            } else if (stepsLeft == 0) {
                players[playerIndex].bonus = 0;
                // Landing on an occupied path cell pushes the other player back. While reversing,
                // this player also drops one history entry, never below 1.
                if (resolveCollision(playerIndex) && currentTile % 60 >= 54) {
                    if (currentTile % 60 >= 54 && movingBackward) {
                        GameState[] gameStateArray = players;
                        int n = playerIndex;
                        gameStateArray[n].pathLength--;
                        if (players[playerIndex].pathLength == 0) {
                            players[playerIndex].pathLength = 1;
                        }
                    }
                } else if (currentTile >= 60) {
                    if (currentTile % 60 == 44) {
                        // ended selects the item reward. Otherwise, with no queued knock-back
                        // target, the effect runs at once. If a target is queued, the effect is
                        // stored in pendingTileEvent so the camera can first show the targets.
                        if (ended) {
                            giveRandomCard(aiTypes[playerIndex]);
                        } else {
                            if (sentBackPlayers[0] == -1) {
                                endReverseMove(currentTile);
                                startRandomMiniGame();
                                return;
                            }
                            pendingTileEvent = 44;
                        }
                    } else if (currentTile % 60 == 43) {
                        if (ended) {
                            giveRandomCard(aiTypes[playerIndex]);
                            giveRandomCard(aiTypes[playerIndex]);
                            endReverseMove(currentTile);
                            detectZoneType((players[playerIndex].gravity + 4) / 32, players[playerIndex].height / 32);
                            // While gameState is 2, exit 1 is not available (see setOpenExits), so
                            // rolls 1 and 2 both map to exit 2.
                            roll = Math.abs(random.nextInt() % 3);
                            if (gameState == 2) {
                                if (roll == 0) {
                                    chosenExit = 0;
                                } else {
                                    chosenExit = 2;
                                }
                            } else {
                                this.chosenExit = (byte) roll;
                            }
                            placeZoneTarget();
                            focusOnPlayer((playerIndex));
                            this.isWaitingInput = true;
                            // Sets gameState to the level here. This only works because
                            // detectZoneType read gameState as the level index before it was
                            // overwritten.
                            gameState = level;
                            return;
                        } else if (sentBackPlayers[0] == -1) {
                            endReverseMove(currentTile);
                            enterLevel();
                            return;
                        } else {
                            pendingTileEvent = 43;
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
                        if (sentBackPlayers[0] == -1) {
                            endReverseMove(currentTile);
                            goodEventPhase = 3;
                            return;
                        } else {
                            pendingTileEvent = 46;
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
                        if (sentBackPlayers[0] == -1) {
                            endReverseMove(currentTile);
                            badEventPhase = 3;
                            return;
                        } else {
                            pendingTileEvent = 48;
                        }
                    } else if (currentTile % 60 == 49) {
                        if (ended) {
                            giveRandomCard(aiTypes[playerIndex]);
                            giveRandomCard(aiTypes[playerIndex]);
                        } else if (sentBackPlayers[0] == -1) {
                            endReverseMove(currentTile);
                            openCardShop();
                            return;
                        } else {
                            pendingTileEvent = 49;
                        }
                    } else if (currentTile % 60 >= 54) {
                        if (!ended) {
                            phase = 6;
                            messageTimer = 60;
                            wrapText(helpTexts[3], 165);
                        }
                        if (movingBackward) {
                            players[playerIndex].pathLength--;
                            if (players[playerIndex].pathLength == 0) {
                                players[playerIndex].pathLength = 1;
                            }
                        }
                        endReverseMove(currentTile);
                        // A special cell also costs the player one history step, and the player is
                        // queued in sentBackPlayers like a player who was knocked back.
                        sentBackPlayers[bossStage] = playerIndex;
                        sentBackX[bossStage] = players[playerIndex].height;
                        sentBackY[bossStage] = players[playerIndex].gravity;
                        ++bossStage;
                        players[playerIndex].pathLength--;
                        players[playerIndex].height = players[playerIndex].pathX[players[playerIndex].pathLength];
                        players[playerIndex].gravity = players[playerIndex].pathY[players[playerIndex].pathLength];
                        // Going back to the start of the history means the player is out. The
                        // entry at index 0 is kept by restoring step to 1.
                        if (players[playerIndex].pathLength == 0) {
                            players[playerIndex].level = 2;
                            players[playerIndex].pathLength++;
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
                endReverseMove(currentTile);
                // The cell just before each level's end cell forces direction 3, which leads into
                // that end cell.
                if (level == 0 && (players[playerIndex].gravity + 4) / 32 == 30 && players[playerIndex].height / 32 == 1 || level == 1 && (players[playerIndex].gravity + 4) / 32 == 18 && players[playerIndex].height / 32 == 15) {
                    if (players[playerIndex].level != 3) {
                        players[playerIndex].level = 3;
                    }
                }
                // With no player knocked back the turn passes on. Otherwise the camera first pans
                // to the first target, and bossStage is reset to read the queue from the start.
                if (sentBackPlayers[0] == -1) {
                    nextTurn();
                } else {
                    bossStage = 0;
                    this.focusOnPlayer(sentBackPlayers[0]);
                }
            }
        }
    }

    public void startRandomMiniGame() {
        // Math.abs runs before the modulo here, unlike elsewhere. For Integer.MIN_VALUE it stays
        // negative, which gives -0 and so still hits case 0.
        switch (Math.abs(random.nextInt()) % 4) {
            case 0: {
                inMemoryGame = true;
                startMemoryGame();
                break;
            }
            case 1: {
                inLinkGame = true;
                startLinkGame();
                break;
            }
            case 2: {
                inCoinGame = true;
                startCoinGame();
                break;
            }
            case 3: {
                inFishGame = true;
                startFishGame();
            }
        }
        transitionPhase = 3;
        queuedScreen = 1;
    }

    public void openCardShop() {
        choice = 1;
        cursor2 = 0;
        cardGroup = 0;
        for (byte i = 0; i < 30; ++i) {
            shopStock[i] = 1;
        }
    }

    public boolean handlePendingPlayer() {
        // Index 0 has already been handled by tickPlayer, so this moves on to the next queued
        // knock-back target, if there is one.
        for (byte i = 1; i < playerCount; ++i) {
            if (sentBackPlayers[i] != -1) {
                bossStage = i;
                focusOnPlayer(sentBackPlayers[i]);
                return true;
            }
        }
        return false;
    }

    /**
     * Marks which of the three exits in exitPositions are open for each zone. Any other gameState
     * keeps the previous exitOpen.
     */
    public void setOpenExits() {
        switch (gameState) {
            case 2: {
                exitOpen[0] = 1;
                exitOpen[1] = 0;
                exitOpen[2] = 1;
                break;
            }
            case 3: {
                exitOpen[0] = 1;
                exitOpen[1] = 1;
                exitOpen[2] = 0;
                break;
            }
            case 4: {
                exitOpen[0] = 0;
                exitOpen[1] = 1;
                exitOpen[2] = 1;
                break;
            }
            case 5: {
                exitOpen[0] = 1;
                exitOpen[1] = 0;
                exitOpen[2] = 1;
                break;
            }
            case 6: {
                exitOpen[0] = 1;
                exitOpen[1] = 0;
                exitOpen[2] = 0;
                break;
            }
            case 7: {
                exitOpen[0] = 0;
                exitOpen[1] = 1;
                exitOpen[2] = 0;
                break;
            }
        }
    }

    public boolean isAtOpenExit() {
        for (byte i = 0; i < 3; ++i) {
            // The player's 24-pixel box must fit in the slot box with a 3-pixel margin, or the
            // slot is skipped. The first open slot that matches sets chosenExit.
            if (exitOpen[i] == 0 || players[playerIndex].height < exitPositions[i][0] - 3 || players[playerIndex].height + 24 > exitPositions[i][0] + 31 || players[playerIndex].gravity < exitPositions[i][1] - 3 || players[playerIndex].gravity + 24 > exitPositions[i][1] + 36) continue;
            chosenExit = i;
            return true;
        }
        return false;
    }

    /**
     * Note the axes: col goes into gravity (y) and row into height (x). The same offsets of +4 and
     * -4 are used that the rest of the class assumes.
     */
    public void placePlayer(int cellRow, int cellCol, int direction) {
        players[playerIndex].height = cellCol * 32 + 4;
        players[playerIndex].gravity = cellRow * 32 - 4;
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
        if (currentTile % 60 >= 54 && players[playerIndex].pathLength > 1) {
            GameState[] gameStateArray = players;
            int n = playerIndex;
            gameStateArray[n].pathLength--;
        }
        resolveCollision(playerIndex);
    }

    /**
     * Places the player at the exit for this zone, level and chosenExit. Combinations not listed
     * leave the player where it was.
     */
    public void placeZoneTarget() {
        switch (gameState) {
            case 2: {
                if (chosenExit == 0) {
                    if (level == 0) {
                        placePlayer(6, 8, 2);
                        break;
                    }
                    placePlayer(4, 4, 3);
                    break;
                }
                if (chosenExit != 2) break;
                if (level == 0) {
                    placePlayer(4, 20, 2);
                    break;
                }
                placePlayer(3, 13, 3);
                break;
            }
            case 3: {
                if (chosenExit == 0) {
                    if (level == 0) {
                        placePlayer(15, 10, 0);
                        break;
                    }
                    placePlayer(11, 9, 0);
                    break;
                }
                if (chosenExit == 1) {
                    if (level == 0) {
                        placePlayer(11, 15, 2);
                        break;
                    }
                    placePlayer(10, 16, 3);
                    break;
                }
                if (chosenExit != 2) break;
                if (level == 0) {
                    placePlayer(17, 12, 3);
                    break;
                }
                placePlayer(9, 9, 1);
                break;
            }
            case 4: {
                if (chosenExit == 0) {
                    if (level == 0) {
                        placePlayer(15, 1, 3);
                        break;
                    }
                    placePlayer(15, 5, 2);
                    break;
                }
                if (chosenExit == 1) {
                    if (level == 0) {
                        placePlayer(20, 2, 0);
                        break;
                    }
                    placePlayer(14, 4, 0);
                    break;
                }
                if (chosenExit != 2) break;
                if (level == 0) {
                    placePlayer(11, 0, 3);
                    break;
                }
                placePlayer(7, 4, 0);
                break;
            }
            case 5: {
                if (chosenExit == 0) {
                    if (level == 0) {
                        placePlayer(19, 14, 2);
                        break;
                    }
                    placePlayer(16, 13, 2);
                    break;
                }
                if (chosenExit == 1) {
                    if (level == 0) {
                        placePlayer(21, 16, 2);
                        break;
                    }
                    placePlayer(17, 13, 0);
                    break;
                }
                if (chosenExit != 2) break;
                if (level == 0) {
                    placePlayer(23, 8, 2);
                    break;
                }
                placePlayer(16, 3, 3);
                break;
            }
            case 6: {
                if (chosenExit == 0) {
                    placePlayer(23, 18, 3);
                    break;
                }
                if (chosenExit == 1) {
                    placePlayer(29, 20, 3);
                    break;
                }
                if (chosenExit != 2) break;
                placePlayer(28, 18, 1);
                break;
            }
            case 7: {
                if (chosenExit == 0) {
                    placePlayer(27, 7, 0);
                    break;
                }
                if (chosenExit == 1) {
                    placePlayer(29, 15, 0);
                    break;
                }
                if (chosenExit != 2) break;
                placePlayer(30, 9, 0);
                break;
            }
        }
    }

    /**
     * Works only while gameState still holds the level, 0 or 1. A col and row that match no entry
     * leave it unchanged.
     */
    public void detectZoneType(int playerRow, int playerCol) {
        if (gameState == 0) {
            if (playerRow == 5 && playerCol == 13) {
                gameState = 2;
            } else if (playerRow == 16 && playerCol == 17) {
                gameState = 3;
            } else if (playerRow == 15 && playerCol == 5) {
                gameState = 4;
            } else if (playerRow == 21 && playerCol == 12) {
                gameState = 5;
            } else if (playerRow == 26 && playerCol == 14) {
                gameState = 6;
            } else if (playerRow == 28 && playerCol == 13) {
                gameState = 7;
            }
        } else if (gameState == 1) {
            if (playerRow == 3 && playerCol == 7) {
                gameState = 2;
            } else if (playerRow == 10 && playerCol == 14) {
                gameState = 3;
            } else if (playerRow == 12 && playerCol == 2) {
                gameState = 4;
            } else if (playerRow == 18 && playerCol == 8) {
                gameState = 5;
            }
        }
    }

    /**
     * Ends a reverse move. The player is rotated back unless a mid-move turn has already cancelled
     * it (reverseCancelled).
     */
    public void endReverseMove(int landedTile) {
        if (movingBackward) {
            movingBackward = false;
            if (!reverseCancelled) {
                reversePlayerDirection(landedTile);
            } else {
                reverseCancelled = false;
            }
        }
    }

    /**
     * Kind 1 gives one of five items, and kinds 2 and 3 give one of two. Any other kind gives
     * nothing.
     */
    public void giveRandomCard(int kind) {
        switch (kind) {
            case 1: {
                roll = Math.abs(random.nextInt()) % 5;
                if (roll == 0) {
                    addCard(playerIndex, 21);
                    break;
                }
                if (roll == 1) {
                    addCard(playerIndex, 22);
                    break;
                }
                if (roll == 2) {
                    addCard(playerIndex, 24);
                    break;
                }
                if (roll == 3) {
                    addCard(playerIndex, 26);
                    break;
                }
                addCard(playerIndex, 29);
                break;
            }
            case 2: {
                roll = Math.abs(random.nextInt()) % 2;
                if (roll == 0) {
                    addCard(playerIndex, 25);
                    break;
                }
                if (roll == 1) {
                    addCard(playerIndex, 27);
                    break;
                }
                break;
            }
            case 3: {
                roll = Math.abs(random.nextInt()) % 2;
                if (roll == 0) {
                    addCard(playerIndex, 23);
                    break;
                }
                if (roll == 1) {
                    addCard(playerIndex, 28);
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
                if (aiTypes[i] == 0 || aiTypes[slot] == 0) {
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
                sentBackPlayers[bossStage] = i;
                sentBackX[bossStage] = players[i].height;
                sentBackY[bossStage] = players[i].gravity;
                ++bossStage;
            }
            players[i].pathLength--;
            players[i].height = players[i].pathX[players[i].pathLength];
            players[i].gravity = players[i].pathY[players[i].pathLength];
            if (players[i].pathLength == 0) {
                players[i].level = 2;
                players[i].pathLength++;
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
     * Stores the distance still to pan in panDistanceX and panDistanceY, to be covered at 18 pixels a
     * frame in the direction of its sign.
     */
    public void focusOnPlayer(byte slot) {
        this.isMoving = true;
        this.panDistanceX = this.computeCameraX(slot, this.cameraX);
        this.panDistanceY = this.computeCameraY(slot, this.cameraY);
        this.panStepX = this.sign(this.panDistanceX) * 18;
        this.panStepY = this.sign(this.panDistanceY) * 18;
        this.panDoneX = 0;
        this.panDoneY = 0;
    }

    public void nextTurn() {
        // charIndex 1 and 3 mark an extra turn: the same player plays again, and the value steps
        // down to 0 or 2. At 0 or 2 the turn passes to the next player, wrapping at playerCount,
        // and 2 becomes 1.
        if (players[playerIndex].extraTurnState != 0 && players[playerIndex].extraTurnState != 2) {
            if (players[playerIndex].extraTurnState == 3) {
                panelSlideDir = 0;
                players[playerIndex].extraTurnState = 2;
            } else {
                panelSlideDir = 0;
                players[playerIndex].extraTurnState = 0;
            }
        } else {
            if (players[playerIndex].extraTurnState == 2) {
                players[playerIndex].extraTurnState = 1;
            }
            if (++playerIndex >= playerCount) {
                playerIndex = (byte) 0;
            }
        }
        focusOnPlayer(playerIndex);
        subCursor = 0;
        ended = false;
        if (markedCount != 0) {
            markedCount = 0;
        }
    }

    int canvasWidth = 240;
    int canvasHeight = 320;
    int camX;
    int camY;
    byte turn;
    boolean jumping;
    boolean dropping;
    boolean landed;
    boolean climbing;
    boolean screenLocked;          // Horizontal movement is bounded by the screen instead of the map
    byte[] panEvents = new byte[4];    // -1 when a pan has no pause/event attached
    int[] panOffsetX = new int[4];
    int[] panOffsetY = new int[4];
    int panDoneX;
    int panDoneY;
    protected boolean isRunning = false;  // Whether running
    int msgTimer = 0;              // Message timer
    byte anim = 0;                 // Animation frame
    int selValue = 0;              // Selection value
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


    // Moves the camera by (stepX, stepY) per call until targetX/targetY have been covered
    public void panCamera(int stepX, int stepY, int targetX, int targetY) {
        byte currentPlayerIndex = playerIndex;
        // While the current pan has an event attached, the camera holds still for six calls first;
        // when the counter reaches 6 the stored pan offsets are cleared before any movement
        // starts.
        if (sentBackPlayers[bossStage] != -1 && attackStep <= 5) {
            attackStep++;
            if (attackStep == 6) {
                sentBackX[bossStage] = 0;
                sentBackY[bossStage] = 0;
            }
        } else {
            if (panDoneX < targetX) {
                // The last step is clipped so the distance covered never overshoots the target.
                // With a step of -8, a target of 20 and 16 already covered, the step becomes -4.
                if (panDoneX + Math.abs(stepX) > targetX) {
                    stepX = sign(stepX) * (targetX - panDoneX);
                }
                cameraX += stepX;
                // Distance covered is counted as an absolute value, so targets are positive
                // magnitudes whatever the direction of travel.
                panDoneX += Math.abs(stepX);
            }
            if (panDoneY < targetY) {
                if (panDoneY + Math.abs(stepY) > targetY) {
                    stepY = sign(stepY) * (targetY - panDoneY);
                }
                cameraY += stepY;
                panDoneY += Math.abs(stepY);
            }
            // After arriving, a pan with an event waits six more calls, with the counter running
            // from 6 to 12, before it finishes.
            if (panDoneX == targetX && panDoneY == targetY) {
                if (sentBackPlayers[bossStage] != -1 && attackStep <= 11 && attackStep >= 6) {
                    attackStep++;
                } else {
                    attackStep = -1;
                    isMoving = false;
                    if (sentBackPlayers[bossStage] != -1) {
                        sentBackPlayers[bossStage] = -1;
                        // When no further pan follows, the index resets to 0 and the method
                        // returns before the message is shown. A pending action then refocuses on
                        // the current player instead of ending the pan.
                        if (!handlePendingPlayer()) {
                            bossStage = 0;
                            if (pendingTileEvent != 0) {
                                focusOnPlayer(currentPlayerIndex);
                            } else {
                                nextTurn();
                            }
                            return;
                        }
                        phase = 7;
                        messageTimer = 80;
                        wrapText(helpTexts[4], 165);
                    } else if (pendingTileEvent != 0) {
                        // The pending action code is consumed here and cleared afterwards, so each
                        // code runs once per finished pan.
                        switch (pendingTileEvent) {
                            case 43:
                                enterLevel();
                                break;
                            case 44:
                                startRandomMiniGame();
                                break;
                            case 46:
                                goodEventPhase = 3;
                                break;
                            case 48:
                                badEventPhase = 3;
                                break;
                            case 49:
                                openCardShop();
                                break;
                            default:
                                break;
                        }
                        pendingTileEvent = 0;
                    } else if (players[currentPlayerIndex].skipTurns > 0) {
                        animFrame = 1;
                    } else if (panelSlide == 0) {
                        panelSlideDir = 0;
                    }
                }
            }
        }
    }

    // Moves a player one step: 0 left, 1 up, 2 right, 3 down, 4 jump, 5 fall, 6/7 diagonal jumps
    public void move(int dir, int index) {
        byte currentPlayerIndex = playerIndex;
        short[][] map = tileMap;
        // The default limit of 10 is at least as large as every step below, so a step is only
        // shortened when a collision or bound lowers the limit. Collision limits apply only when
        // gameState is above 1 or the screen is locked.
        int limit = 10;
        if (gameState > 1 || inCoinGame) {
            if (players[index].bonus >= 4) {
                players[index].bonus = 1;
            } else {
                players[index].bonus++;
            }
            // Near the bottom of the map the tile lookups are skipped, so row indexes past the map
            // are never read.
            if (players[index].gravity + 24 >= mapHeight) {
                limit = 10;
            } else if (dir == 0) {
                if (players[index].height <= 4) {
                    limit = players[index].height;
                } else if (players[index].height / 32 == 0) {
                    limit = 10;
                } else if (players[index].gravity >= 32) {
                    short topTile = map[players[index].gravity / 32][players[index].height / 32 - 1];
                    short bottomTile = map[(players[index].gravity + 23) / 32][players[index].height / 32 - 1];
                    if (topTile >= 101 && topTile <= 121 || bottomTile >= 101 && bottomTile <= 121) {
                        // Solid tiles in the 101..121 range to the left cap the move, so the
                        // player stops 4 pixels inside the current column. At x = 70 the limit is
                        // 70 + 4 - 64 = 10.
                        limit = players[index].height + 4 - players[index].height / 32 * 32;
                    }
                }
            } else if (dir == 2) {
                if (inCoinGame) {
                    // With the screen locked, the right bound is the canvas width rather than the
                    // map width. The player is treated as 24 pixels wide.
                    if (players[index].height + 24 >= canvasWidth - 4) {
                        limit = canvasWidth - players[index].height - 24;
                    }
                } else if (players[index].height + 24 >= mapWidth - 4) {
                    limit = mapWidth - players[index].height - 24;
                } else if ((players[index].height + 24) / 32 >= mapWidth / 32) {
                    limit = 10;
                } else if (players[index].gravity >= 32) {
                    short topTile = map[players[index].gravity / 32][(players[index].height + 24) / 32 + 1];
                    short bottomTile = map[(players[index].gravity + 23) / 32][(players[index].height + 24) / 32 + 1];
                    if (topTile >= 101 && topTile <= 121 || bottomTile >= 101 && bottomTile <= 121) {
                        // The player may move up to 4 pixels past the edge of the next column when
                        // it holds a 101..121 tile. Tiles above 1000 stop the player flush at that
                        // edge instead.
                        limit = ((players[index].height + 24) / 32 + 1) * 32 - players[index].height - 24 + 4;
                    } else if (topTile > 1000 || bottomTile > 1000) {
                        limit = ((players[index].height + 24) / 32 + 1) * 32 - players[index].height - 24;
                    }
                }
            } else if (dir == 4) {
                if (players[index].gravity >= 32) {
                    // Head checks sample columns x+11 and x+15 in the row above, so the limit
                    // stops a jump at the top of the current row.
                    short leftTile = map[players[index].gravity / 32 - 1][(players[index].height + 11) / 32];
                    short rightTile = map[players[index].gravity / 32 - 1][(players[index].height + 15) / 32];
                    if (leftTile > 1000 || leftTile >= 101 && leftTile <= 118 || leftTile >= 201 && leftTile <= 215 || rightTile > 1000 || rightTile >= 101 && rightTile <= 118
                            || rightTile >= 201 && rightTile <= 215) {
                        limit = players[index].gravity - players[index].gravity / 32 * 32;
                    }
                }
            } else if (dir == 5) {
                // The player is 24 pixels tall, so feet sit at y+24. The three probe pairs sample
                // the row below at foot, lower and middle heights.
                short footLeft = map[(players[index].gravity + 24) / 32 + 1][(players[index].height + 11) / 32];
                short footRight = map[(players[index].gravity + 24) / 32 + 1][(players[index].height + 15) / 32];
                short lowLeft = map[(players[index].gravity + 18) / 32 + 1][(players[index].height + 11) / 32];
                short lowRight = map[(players[index].gravity + 18) / 32 + 1][(players[index].height + 15) / 32];
                short midLeft = map[(players[index].gravity + 12) / 32 + 1][(players[index].height + 11) / 32];
                short midRight = map[(players[index].gravity + 12) / 32 + 1][(players[index].height + 15) / 32];
                // Tiles 124 and 127 at the lower probe give a resting height 6 pixels into the
                // tile. Tile 143 at the middle probe gives a resting height 12 pixels into the
                // tile.
                if (lowLeft != 124 && lowLeft != 127 && lowRight != 124 && lowRight != 127) {
                    if (midLeft == 143 && midRight == 143) {
                        limit = ((players[index].gravity + 12) / 32 + 1) * 32 + 12 - players[index].gravity - 24;
                    } else if (footLeft > 1000 || footLeft >= 101 && footLeft <= 131 || footLeft >= 201 && footLeft <= 215 || footLeft >= 170 && footLeft <= 174
                            || footLeft == 231 || footLeft == 48 || footRight > 1000 || footRight >= 101 && footRight <= 131 || footRight >= 201 && footRight <= 215
                            || footRight >= 170 && footRight <= 174 || footRight == 231 || footRight == 48) {
                        limit = ((players[index].gravity + 24) / 32 + 1) * 32 - players[index].gravity - 24;
                    }
                } else {
                    limit = ((players[index].gravity + 18) / 32 + 1) * 32 + 6 - players[index].gravity - 24;
                }
            }
        }
        switch (dir) {
            case 0:
                if (limit < 4) {
                    players[index].height -= limit;
                    break;
                }
                players[index].height -= 4;
                // The objX and objY counters follow player motion only while the current player is
                // away from the map edges by half a screen, where the view scrolls.
                if (players[currentPlayerIndex].height >= canvasWidth / 2 && players[currentPlayerIndex].height < mapWidth - canvasWidth / 2) {
                    bandOffset++;
                }
                break;
            case 1:
                if (players[index].gravity >= 4) {
                    players[index].gravity -= 4;
                    if (players[currentPlayerIndex].gravity > canvasHeight / 2 && players[currentPlayerIndex].gravity < mapHeight - canvasHeight / 2) {
                        horizonY++;
                    }
                }
                break;
            case 2:
                if (limit < 4) {
                    players[index].height += limit;
                    break;
                }
                players[index].height += 4;
                if (players[currentPlayerIndex].height >= canvasWidth / 2 && players[currentPlayerIndex].height < mapWidth - canvasWidth / 2) {
                    bandOffset--;
                }
                break;
            case 3:
                if (!isPaused && !falling) {
                    // While climbing down, movement stops once the feet would reach the map
                    // bottom.
                    if (isShopOpen && players[index].gravity + 28 >= mapHeight) {
                        break;
                    }
                    players[index].gravity += 4;
                    if (players[currentPlayerIndex].gravity > canvasHeight / 2 && players[currentPlayerIndex].gravity < mapHeight - canvasHeight / 2) {
                        horizonY--;
                    }
                    break;
                }
                if (players[index].gravity + 28 >= mapHeight) {
                    break;
                }
                // Landing on a 101..118 or 201..215 tile snaps the player so the feet rest on top
                // of that tile.
                if (map[(players[index].gravity + 28) / 32][(players[index].height + 11) / 32] >= 101
                        && map[(players[index].gravity + 28) / 32][(players[index].height + 11) / 32] <= 118 || map[(players[index].gravity + 28) / 32][(players[index].height
                        + 11) / 32] >= 201 && map[(players[index].gravity + 28) / 32][(players[index].height + 11) / 32] <= 215) {
                    players[index].gravity = (players[index].gravity + 28) / 32 * 32 - 24;
                    break;
                }
                players[index].gravity += 4;
                if (players[currentPlayerIndex].gravity > canvasHeight / 2 && players[currentPlayerIndex].gravity < mapHeight - canvasHeight / 2) {
                    horizonY--;
                }
                break;
            case 4:
                // Rising part of a jump: steps shrink 10, 7, 5, 3
                if (players[index].jumpStep < 7 && canMove(1)) {
                    if (players[index].jumpStep <= 1) {
                        if (limit < 10) {
                            players[index].gravity -= limit;
                        } else {
                            players[index].gravity -= 10;
                        }
                    } else if (players[index].jumpStep <= 2) {
                        if (limit < 7) {
                            players[index].gravity -= limit;
                        } else {
                            players[index].gravity -= 7;
                        }
                    } else if (players[index].jumpStep <= 5) {
                        if (limit < 5) {
                            players[index].gravity -= limit;
                        } else {
                            players[index].gravity -= 5;
                        }
                    } else if (limit < 3) {
                        players[index].gravity -= limit;
                    } else {
                        players[index].gravity -= 3;
                    }
                    if (players[currentPlayerIndex].gravity >= canvasHeight / 2 && players[currentPlayerIndex].gravity < mapHeight - canvasHeight / 2) {
                        if (players[index].jumpStep <= 2) {
                            horizonY += 2;
                        } else {
                            horizonY++;
                        }
                    }
                    players[index].jumpStep++;
                    break;
                }
                matched = false;
                dropping = true;
                if (!canMove(1)) {
                    // A jump that ends because the head is blocked mirrors airStep, 7 - n, so the
                    // fall starts at a speed matching how far the rise got. A jump that reaches
                    // its peak starts falling from 0.
                    players[index].jumpStep = 7 - players[index].jumpStep;
                    break;
                }
                players[index].jumpStep = 0;
                break;
            case 5:
                // Falling: steps grow 3, 5, 7, 10
                if (!canMove(3) && !atTop) {
                    dropping = false;
                    players[index].jumpStep = 0;
                    break;
                }
                if (players[currentPlayerIndex].gravity > canvasHeight / 2 && players[currentPlayerIndex].gravity <= mapHeight - canvasHeight / 2) {
                    if (players[index].jumpStep < 4) {
                        horizonY--;
                    } else if (limit >= 7) {
                        horizonY -= 2;
                    } else if (limit >= 4) {
                        horizonY--;
                    }
                }
                if (players[index].jumpStep <= 0) {
                    atTop = false;
                    if (limit < 3) {
                        players[index].gravity += limit;
                    } else {
                        players[index].gravity += 3;
                    }
                } else if (players[index].jumpStep <= 3) {
                    if (limit < 5) {
                        players[index].gravity += limit;
                    } else {
                        players[index].gravity += 5;
                    }
                } else if (players[index].jumpStep <= 4) {
                    if (limit < 7) {
                        players[index].gravity += limit;
                    } else {
                        players[index].gravity += 7;
                    }
                } else if (limit < 10) {
                    players[index].gravity += limit;
                    landed = true;
                } else {
                    players[index].gravity += 10;
                }
                players[index].jumpStep++;
                break;
            case 6:
                // Diagonal jumps move exactly one 32-pixel tile on each axis with no collision
                // check.
                players[index].height -= 32;
                players[index].gravity -= 32;
                break;
            case 7:
                players[index].height += 32;
                players[index].gravity -= 32;
                break;
            default:
                break;
        }
    }

    // Tile collision check for the current player: 0 left, 1 up, 2 right, 3 down
    public boolean canMove(int dir) {
        byte currentPlayerIndex = playerIndex;
        short[][] map = tileMap;
        int x = players[currentPlayerIndex].height;
        int y = players[currentPlayerIndex].gravity;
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
                        players[currentPlayerIndex].gravity += 28 - players[currentPlayerIndex].gravity % 32;
                    } else if (leftBottom > 1000) {
                        players[currentPlayerIndex].gravity -= (players[currentPlayerIndex].gravity + 20) % 32;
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
                    players[currentPlayerIndex].height += 32 - players[currentPlayerIndex].height % 32;
                } else if (rowRight > 1000) {
                    players[currentPlayerIndex].height -= (players[currentPlayerIndex].height + 24) % 32;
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
            if (bottomLeft == 143 && y + 24 == (y + 24) / 32 * 32 + 12 && players[currentPlayerIndex].actorState == 4) {
                players[currentPlayerIndex].actorState = 3;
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
                    if (players[currentPlayerIndex].actorState != 3 && players[currentPlayerIndex].actorState != 4) {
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
                        players[currentPlayerIndex].gravity += 28 - players[currentPlayerIndex].gravity % 32;
                    } else if (cornerBottom > 1000) {
                        players[currentPlayerIndex].gravity -= (players[currentPlayerIndex].gravity + 20) % 32;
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
                        players[currentPlayerIndex].width = 0;
                        return false;
                    }
                    if (footLeft >= 101 && footLeft <= 118 || footLeft >= 201 && footLeft <= 215) {
                        // Tiles partly under the feet shift x so the player drops through the gap
                        // between them.
                        players[currentPlayerIndex].height += 32 - (players[currentPlayerIndex].height + 4) % 32;
                    } else if (footRight >= 101 && footRight <= 118 || footRight >= 201 && footRight <= 215) {
                        players[currentPlayerIndex].height -= (players[currentPlayerIndex].height + 20) % 32;
                    } else if (footEdgeLeft > 1000) {
                        players[currentPlayerIndex].height += 32 - players[currentPlayerIndex].height % 32;
                    } else if (footEdgeRight > 1000) {
                        players[currentPlayerIndex].height -= (players[currentPlayerIndex].height + 24) % 32;
                    } else if (footEdgeLeft == 143 && footEdgeRight == 143) {
                        if (players[currentPlayerIndex].actorState != 3 && players[currentPlayerIndex].actorState != 4) {
                            // Standing on 143 tiles at a 12-pixel offset grabs the ladder.
                            // moveState 3 holds the player and moveState 4 is climbing down.
                            if (y + 24 == (y + 24) / 32 * 32 + 12) {
                                caught = true;
                                players[currentPlayerIndex].actorState = 3;
                                return false;
                            }
                        } else if (y + 24 == (y + 24) / 32 * 32 + 12 && players[currentPlayerIndex].actorState != 4) {
                            if (isShopOpen) {
                                players[currentPlayerIndex].actorState = 4;
                            } else {
                                players[currentPlayerIndex].actorState = 3;
                            }
                            return false;
                        }
                    }
                } else {
                    if (falling) {
                        // With collideDown set, only solid 101..118 or 201..215 tiles at an exact
                        // row boundary stop the player.
                        if ((footMidLeft >= 101 && footMidLeft <= 118 || footMidLeft >= 201 && footMidLeft <= 215 || footMidRight >= 101 && footMidRight <= 118
                                || footMidRight >= 201 && footMidRight <= 215) && y + 24 == (y + 24) / 32 * 32) {
                            return false;
                        }
                        return true;
                    }
                    if (atTop && (footMidLeft > 1000 || footMidLeft >= 101 && footMidLeft <= 118 || footMidLeft >= 201 && footMidLeft <= 215 || footMidRight > 1000
                            || footMidRight >= 101 && footMidRight <= 118 || footMidRight >= 201 && footMidRight <= 215)) {
                        atTop = false;
                        if (!isPaused) {
                            players[currentPlayerIndex].actorState = 2;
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
                players[currentPlayerIndex].width = 0;
            }
            return true;
        }
        return true;
    }

    // True while climbing and both tiles at the player's middle row are climbable
    public boolean isInLadderZone() {
        byte currentPlayerIndex = playerIndex;
        short[][] map = tileMap;
        if (!isPaused) {
            return false;
        }
        int x = players[currentPlayerIndex].height;
        int y = players[currentPlayerIndex].gravity;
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
    public void advanceWalkFrame(int index) {
        if (players[index].bonus >= 4) {
            players[index].bonus = 1;
        } else {
            players[index].bonus++;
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

    int screenX, screenY;
    /**
     * This stays -1 until an arrow tile sets a direction, and nextDirection clears it again once
     * the direction is used.
     */
    byte subPhase = 0;
    byte lastCellValue = 0;
    // 两张已翻开的牌：[0]-牌面(99 表示空)，[1]-列，[2]-行
    byte[][] selectedCards = new byte[2][3];

    int scrollOffset = 0;
    byte pageMode = 0;
    int timerValue = 0;
    boolean reversed = false;
    boolean directionLocked = false;
    byte hintFlag = 0;
    Vector collectedItems = new Vector();
    short collectedValue = 0;
    Vector caughtItems = new Vector();
    byte[] levelOptions = {2, 3, 4, 5};
    byte catchCount = 0;


    // 根据所在地图格计算新的移动方向，-1 表示不改变
    public int getTileExit(int x, int y, int dir) {
        int result = -1;
        short tile = tileMap[(y + 4) / 32][(x - 4) / 32];
        if (tile > 60) {
            // 余数 50~53 为箭头格
            if (tile % 60 >= 50 && tile % 60 <= 53) {
                state = (byte) (tile % 60 - 50);
                if (reverseCancelled) {
                    state = state;
                } else if (movingBackward) {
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
            // Tiles 2 to 5 are corners. Each one turns exactly two incoming directions and leaves
            // -1 for any other, so the current heading is kept.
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
        return result == -1 ? dir : result;
    }

    public void paintMenu(Graphics g, int rowCount) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int intOffset = 0;
        // The panel's base y depends on which group of menus is open and on panelSlide. panelSlide
        // slides from 0 to 6 while opening. For example, panelSlide 3 in the second group gives
        // -32 + 150 = 118.
        if(currentScreen == 10 || currentScreen == 20 || currentScreen ==21){
            if (panelSlide <= 3) {
                intOffset = -32 + panelSlide * 41;
            } else if (panelSlide == 4) {
                intOffset = 133;
            } else if (panelSlide == 5) {
                intOffset = 113;
            } else if (panelSlide == 6) {
                intOffset = 123;
            }
        } else if(currentScreen == 5 ||currentScreen == 6|| currentScreen ==8||currentScreen ==11||currentScreen ==12||currentScreen ==13||currentScreen ==1) {
            if (panelSlide <= 3) {
                intOffset = -32 + panelSlide * 50;
            } else if (panelSlide == 4) {
                intOffset = 151;
            } else if (panelSlide == 5) {
                intOffset = 131;
            } else if (panelSlide == 6) {
                intOffset = 141;
            }
        }

        for (int i = 0; i < rowCount; i++) {
            g.drawImage(frameImages[2], screenWidth / 2 - 80, intOffset - (rowCount - 1 - i) * 32, 20);
            g.drawImage(frameImages[2], screenWidth / 2 + 50, intOffset - (rowCount - 1 - i) * 32, 20);
            g.drawImage(frameImages[0], screenWidth / 2 - 65, intOffset - (rowCount - 1 - i) * 32, 20);
            g.drawImage(frameImages[0], screenWidth / 2 - 55, intOffset - (rowCount - 1 - i) * 32, 20);
            g.drawImage(frameImages[0], screenWidth / 2 + 5, intOffset - (rowCount - 1 - i) * 32, 20);
        }

        if(currentScreen == 10 || currentScreen ==20 || currentScreen ==21){
            g.drawImage(frameImages[4], screenWidth / 2 - 68, intOffset - 147, 20);
            g.drawImage(frameImages[4], screenWidth / 2 + 58, intOffset - 147, 20);
        } else if(currentScreen == 5 ||currentScreen == 6|| currentScreen ==8||currentScreen ==11||currentScreen ==12||currentScreen ==13||currentScreen ==1){
            g.drawImage(frameImages[4], screenWidth / 2 - 68, intOffset - 177, 20);
            g.drawImage(frameImages[4], screenWidth / 2 + 58, intOffset - 177, 20);
        }

        if(currentScreen!=1||gameState<=1) {
            g.drawImage(frameImages[5], (screenWidth - 6) - panelSlide * 6, screenHeight - 22, 20);
        }

        // The load menu hides the confirm button while the chosen slot still holds the empty
        // placeholder text.
        if (
                ((currentScreen == 5 && challengeMode == 1) ||
                        (currentScreen == 6 && casualMode == 1) ||
                        (currentScreen == 10) ||
                        (currentScreen == 20) ||
                        (currentScreen == 21) ||
                        (currentScreen == 12) ||
                        (currentScreen == 13)||
                        (currentScreen == 1))
                && !(currentScreen == 13 && saveNames[cursor2].equals("0000-00-00 00:00"))
        ) {
            if(currentScreen!=1) {
                g.drawImage(frameImages[1], (-36) + panelSlide * 6, screenHeight - 22, 20);
                drawOutlinedText(g, "确定", (-36) + panelSlide * 6, screenHeight - 20, 16448209, 6629904);
            }else{
                if(gameState>1) {
                    g.drawImage(frameImages[1], (-36) + panelSlide * 6, screenHeight - 22, 20);
                    drawOutlinedText(g, "开始", (-36) + panelSlide * 6 + 3, screenHeight - 20, 16448209, 6629904);
                }
                g.drawImage(frameImages[9], (screenWidth - 38) / 2, intOffset + 32, 20);
                // The up arrow appears only when the page number is above 0.
                if (pageIndex > 0 && frameCounter % 2 == 0) {
                    g.setClip((screenWidth - 38) / 2 + 16, intOffset + 34, 7, 5);
                    g.drawImage(arrowImages[2], (screenWidth - 38) / 2 + 16 - 7, intOffset + 34, 20);
                }
                // The down arrow blinks only when items remain beyond the current page. For
                // example, page 0 with 10 per page and 12 items gives 10 < 12, so the arrow is
                // shown.
                if ((pageIndex + 1) * linesPerPage < lastLine && frameCounter % 2 == 0) {
                    g.setClip((screenWidth - 38) / 2 + 16, intOffset + 41, 7, 5);
                    g.drawImage(arrowImages[2], (screenWidth - 38) / 2 + 16 - 14, intOffset + 41, 20);
                }
            }
        }

        if (currentScreen ==1) {
            if(gameState<=1) {
                drawOutlinedText(g, "开始", screenWidth + 4 - panelSlide * 6-3, screenHeight - 20, 16448209, 6629904);
                g.drawImage(frameImages[9], (screenWidth - 38) / 2, intOffset + 32, 20);
                if (pageIndex > 0) {
                    if (frameCounter % 2 == 0) {
                        g.setClip((screenWidth - 38) / 2 + 16, intOffset + 34, 7, 5);
                        g.drawImage(arrowImages[2], (screenWidth - 38) / 2 + 16 - 7, intOffset + 34, 20);
                    }
                }

                if ((pageIndex + 1) * linesPerPage < lastLine) {
                    if (frameCounter % 2 == 0) {
                        g.setClip((screenWidth - 38) / 2 + 16, intOffset + 41, 7, 5);
                        g.drawImage(arrowImages[2], (screenWidth - 38) / 2 + 16 - 14, intOffset + 41, 20);
                    }
                }
            }
        } else {
            drawOutlinedText(g, "返回", (screenWidth + 4) - 3 - panelSlide * 6, screenHeight - 20, 16448209, 6629904);
        }

        if (currentScreen != 10 && currentScreen != 20) {
            if (currentScreen == 21) {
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
            } else if (currentScreen == 5) {
                drawOutlinedText(g, "闯关模式", 999, intOffset - 128 + 10, 16511943, 4593412);
                if (challengeMode == 0) {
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
            } else if (currentScreen == 6) {
                drawOutlinedText(g, "休闲模式", 999, intOffset - 128 + 10, 16511943, 4593412);
                if (casualMode == 0) {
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
            } else if (currentScreen == 8) {
                drawOutlinedText(g, "游戏帮助", 999, intOffset - 128 + 10, 16511943, 4593412);
                g.setColor(6629904);
                drawTextPage(g, 66, intOffset - 88, 14);
            } else if (currentScreen == 11) {
                drawOutlinedText(g, "勇者文书", 999, intOffset - 121, 16511943, 4593412);
                g.setColor(6629904);
                if (heroWins[0] == 0) {
                    drawOutlinedText(g, "尚无勇者诞生", 999, intOffset - 121 + 32, 16511943, 4593412);
                } else {
                    // Four records are shown per page. The list stops at index 99 or at the first
                    // entry with a zero count, so entries after a gap are never drawn.
                    for (int i = pageIndex * 4; i < (pageIndex + 1) * 4; i++) {
                        if (i >= 99) {
                            break;
                        }

                        if (heroWins[i] == 0) {
                            break;
                        }

                        g.drawString(heroNames[i], 74, intOffset - 85 + i % 4 * 32, 20);
                        g.drawString("" + heroWins[i], 147, intOffset - 85 + i % 4 * 32, 20);
                    }
                }
            } else if (currentScreen == 12) {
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
            } else if (currentScreen == 13) {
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
            } else if (currentScreen == 1) {
                g.setColor(6629904);
                drawTextPage(g, 57, intOffset - 120, 14);
            }
        } else {
            if (currentScreen == 10) {
                drawOutlinedText(g, "音效开关", 999, intOffset - 96 + 9, 16511943, 4593412);
                g.setClip(75, intOffset - 32 + 8, 23, 18);
                g.drawImage(soundToggleImages[0], 75 - (cursor2 == 0 ? 23 * (frameCounter % 2) : 0), intOffset - 32 + 8, 20);
                g.setClip(144, intOffset - 32 + 8, 17, 18);
                g.drawImage(soundToggleImages[1], 144 - (cursor2 == 1 ? 17 * (frameCounter % 2) : 0), intOffset - 32 + 8, 20);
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

        // The slide runs only when no overlay is active. State 0 opens the panel up to panelSlide
        // 6, and state 1 closes it down to -1.
        if (transitionPhase == 0) {
            if(panelSlideDir == 0 && panelSlide<6){
                panelSlide++;
            }else if(panelSlideDir ==1 && panelSlide>=0) {
                panelSlide--;
                // The help text is shown once, the first time the panel finishes closing, because
                // isVisible stays true after that.
                if (!isVisible && panelSlide <= 0) { //接下来检测是否首次游戏，添加help文档
                    messageTimer = 180;
                    isVisible = true;
                    message = null;
                    phase = 3;
                    linesPerPage = 10;
                    wrapText(helpTexts[0], 165);
                } else if (gameState > 1 && players[playerIndex].tutorialSeen == 0 && panelSlide <= 0) {
                    players[playerIndex].tutorialSeen = 1;
                }
            }
        }
    }

    // 等待一段时间后结束小游戏
    public void waitAndEnd() {
        // This ends the mini game after 21 calls. Only the first active flag of inMemoryGame and
        // inLinkGame is cleared.
        if (bonusDelay < 20) {
            bonusDelay++;
        } else {
            resultState = 0;
            if (inMemoryGame) {
                inMemoryGame = false;
            } else if (inLinkGame) {
                inLinkGame = false;
            }
            endMiniGame();
        }
    }

    // Ends a mini game. On the board the camera returns to the player and the turn passes on; in
    // casual mode paint leaves for the game list once no mini game flag is set.
    public void endMiniGame() {
        bonusDelay = 0;
        if (casualMode == 0) {
            cameraX = computeCameraX(playerIndex, 0);
            cameraY = computeCameraY(playerIndex, 0);
            nextTurn();
        }
    }

    // 小游戏倒计时，时间到后结算奖励
    public void tickMiniGameTimer() {
        // timeLeft drops by one every 10 calls. At 0 the result switches to 2 (time up), and the
        // settlement runs only when timeLeft reaches -2. That gives the result screen two more steps
        // before the game ends.
        if (bonusDelay < 9) {
            bonusDelay++;
        } else {
            bonusDelay = 0;
            timeLeft--;
            if (timeLeft == 0) {
                resultState = 2;
            } else if (timeLeft < -1) {
                resultState = 0;
                if (inMemoryGame) {
                    inMemoryGame = false;
                } else if (inLinkGame) {
                    inLinkGame = false;
                } else if (inCoinGame) {
                    // The money is capped at 9999 after every reward. The player's position,
                    // direction and camera are then restored to the values saved before the mini
                    // game.
                    players[playerIndex].money += coinsCaught;
                    if (players[playerIndex].money > 9999) {
                        players[playerIndex].money = 9999;
                    }
                    items.removeAllElements();
                    inCoinGame = false;
                    players[playerIndex].height = players[playerIndex].savedX;
                    players[playerIndex].gravity = players[playerIndex].savedY;
                    players[playerIndex].level = players[playerIndex].savedDirection;
                    players[playerIndex].bonus = 0;
                    cameraX = computeCameraX(playerIndex, 0);
                    cameraY = computeCameraY(playerIndex, 0);
                } else if (inFishGame) {
                    // The reward tiers are 20 or more catches for 100, 15 or more for 50, 10 or
                    // more for 30, and at least one for 10. Zero catches give nothing.
                    if (caughtFishCount >= 20) {
                        players[playerIndex].money += 100;
                    } else if (caughtFishCount >= 15) {
                        players[playerIndex].money += 50;
                    } else if (caughtFishCount >= 10) {
                        players[playerIndex].money += 30;
                    } else if (caughtFishCount >= 1) {
                        players[playerIndex].money += 10;
                    }
                    if (players[playerIndex].money > 9999) {
                        players[playerIndex].money = 9999;
                    }
                    swimmingFish.removeAllElements();
                    inFishGame = false;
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
    public boolean hitsSprite(int x, int y, int w, int h, int px, int py, int reach) {
        if (players[playerIndex].level == 0) {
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
    public void startMemoryGame() {
        pairMatched = false;
        gridCol = 0;
        gridRow = 0;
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
        timeLeft = 40;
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
                revealing = true;
            } else if (selectedCards[0][0] == face) {
                selectedCards[1][0] = face;
                selectedCards[1][1] = (byte) col;
                selectedCards[1][2] = (byte) row;
                pairMatched = true;
                revealing = true;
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
            if (!pairMatched && selectedCards[i][0] < 99) {
                cardState[row * gridCols + col] = 99;
            }
            selectedCards[i][0] = 99;
            selectedCards[i][1] = 0;
            selectedCards[i][2] = 0;
        }
        pairMatched = false;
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
        addCard(playerIndex, rewardId);
    }

	GameState piece = null;


	short frameCount = 0;


	public void startLinkGame() {
		timeLeft = 25;
		bonusDelay = 0;

		this.gridCol = 0;
		this.gridRow = 0;
		selectedCol = 1;
		selectedRow = 1;

		heldCol = -1;
		heldRow = -1;

		this.cardTotal = 40;

		verticalMark = -10;
		horizontalMark = -11;
		edgeMarkBase = -10;
		cornerLeftDown = -12;
		cornerLeftUp = -13;
		cornerRightDown = -14;
		cornerRightUp = -15;

	    board = new int[5][4];

	    shuffleCardOrder();

	    int turn = 0;
	    byte cardValue = 0;
	    int lastPush = 0;

	    // every card value is placed twice in a row
	    for (int c = 0; c < gridCols; c++) {
	    	for (int d = 0; d < gridRows; d++) {
	    		turn ^= 1;

	    		if (turn == 1) {
	    			// Two consecutive cells share one value, because turn flips on every cell.
	    			// lastPush wraps at 12, so cardOrder indices stay in 0..5 and the 20 cells
	    			// repeat the first values.
	    			cardValue = cardOrder[lastPush / 2];
	    		}

	    		board[c][d] = cardValue;

	    		lastPush++;
    			if (lastPush >= 12) { lastPush = 0; }
    		}
    	}

	    shuffleBoard();
	}

	public void shuffleBoard() {
		this.clearLinkMarks();

	    for (int c = 0; c < gridCols; c++) {
	    	for (int d = 0; d < gridRows; d++) {
	    		// Each cell is swapped with a random cell. The randomRow name indexes columns
	    		// here, since it uses gridCols.
	    		int randomRow = java.lang.Math.abs(random.nextInt()) % gridCols;
	    		int randomCol = java.lang.Math.abs(random.nextInt()) % gridRows;

	    		int buffer = board[c][d];
	    		board[c][d] = board[randomRow][randomCol];
	    		board[randomRow][randomCol] = buffer;
    		}
    	}
	}

	public void clearLinkMarks() {
		for (int x = 0; x < gridCols; x++) {
	        for (int y = 0; y < gridRows; y++) {
	            if (board[x][y] < -1) { board[x][y] = -1; }
	        }
	    }
	}

	/** Lê o valor em coluna, linha (indexados de 1). Retorna -1 se vazio/saiu. */
	public int getCell(int col, int row) {
	    // getCell takes 1-based coordinates; anything outside the board reads as -1, the same as
	    // empty.
	    if (col > gridCols || col < 1 || row > gridRows || row < 1) { return -1; }
	    return board[col-1][row-1];
	}

	public int setCell(int col, int row, int value)  {
	    if (col > gridCols || col < 1 || row > gridRows || row < 1) { return 0; }
	    board[col-1][row-1] = value;
	    return 1;
	}

	// retorna 10 (reto), 20 (1 curva), 50 (2 curvas) ou 0 se nao ha caminho
	public int tryLink(int col, int row, int col2, int row2, boolean apply) {
	    col -= 1;
	    row -= 1;
	    col2 -= 1;
	    row2 -= 1;

	    if (col == col2 && row == row2) { return 0; }
	    if (col < 0 || col > gridCols - 1 || row < 0 || row > gridRows - 1
	    	|| col2 < 0 || col2 > gridCols - 1 || row2 < 0 || row2 > gridRows - 1
	    	) { return 0; }
	    // The pair must hold the same value; cells cleared by a match are -1 and path markers are
	    // below -1, so any negative value is not a card.
	    if (board[col][row] != board[col2][row2]) { return 0; }
	    if (board[col][row] < 0) { return 0; }
	    if (board[col2][row2] < 0) { return 0; }

	    // REGRA 1: mesma linha, caminho livre
	    if (col == col2) {
	        if (row > row2) {
	        	int auxRow = row; row = row2; row2 = auxRow;
	        }

	        int sumRow = 0;

	        for (int z = row + 1; z < row2; z++) {
	        	sumRow += board[col][z];
	        }
	        // A stretch is free only if every cell in it is -1, so its sum equals minus its
	        // length. Example: rows 1..4 with rows 2 and 3 empty give sum -2 and row2 - row - 1 =
	        // 2. Path markers are all below -1, so a marked cell breaks this equality.
	        if (-sumRow == row2 - row - 1) {
	            if (apply) { for (int z = row + 1; z < row2; z++) { board[col][z] = verticalMark; } }
	            return 10;
	        }
	    }

	    // REGRA 2: mesma coluna, caminho livre
	    if (row == row2) {
	        if (col > col2) { int auxCol = col; col = col2; col2 = auxCol; }
	        int sumCol = 0;

	        for (int y = col + 1; y < col2; y++) { sumCol += board[y][row]; }

	        if (-sumCol == col2 - col - 1) {
	            if (apply) { for (int y = col + 1; y < col2; y++) { board[y][row] = horizontalMark; } }
	            return 10;
	        }
	    }

	    // REGRA 3: 1 curva (L) — canto (col2, row) ou canto (col, row2)

	    int sum2 = 0;
        int col3;
        int row3;

	    // Swaps both coordinates together so col <= col2 for the L and two-turn tests while
	    // keeping each point intact.
	    if (col > col2) { int c = col; col = col2; col2 = c; int r = row; row = row2; row2 = r; }

	    if (row < row2) {
	    	// Canto (col2, row)
	        for (col3 = col + 1; col3 <= col2; col3++) { sum2 += board[col3][row]; }

	        for (row3 = row + 1; row3 < row2; row3++) { sum2 += board[col2][row3]; }

	        // The L path covers (col2 - col) + (row2 - row) - 1 cells, corner included. Example:
	        // from (0,0) to (2,3) it checks 2 cells along row 0 and 2 down col2, so 4 = 2 + 3 - 1.
	        if (-sum2 == ((col2 - col) + (row2 - row)) - 1) {
	            if (apply) {
	                for (col3 = col + 1; col3 <= col2; col3++) { board[col3][row] = horizontalMark; }
	                for (row3 = row + 1; row3 < row2; row3++) { board[col2][row3] = verticalMark; }

	                board[col2][row] = cornerLeftDown;
	            }
	            return 20;
	        }

	    	// Canto (col, row2)
	        sum2 = 0;
	        // For this corner the horizontal run starts at col itself, because (col, row2) is the
	        // corner and must be empty too.
	        for (col3 = col; col3 < col2; col3++) { sum2 += board[col3][row2]; }
	        for (row3 = row + 1; row3 < row2; row3++) { sum2 += board[col][row3]; }

	        if (-sum2 == ((col2 - col) + (row2 - row)) - 1) {
	            if (apply) {
	                for (col3 = col; col3 < col2; col3++) { board[col3][row2] = horizontalMark; }
	                for (row3 = row + 1; row3 < row2; row3++) { board[col][row3] = verticalMark; }
	                board[col][row2] = cornerRightUp;
	            }
	            return 20;
	        }

	    } else {
	    	// Canto (col2, row)
	        for (col3 = col + 1; col3 <= col2; col3++) { sum2 += board[col3][row]; }

	        for (row3 = row2 + 1; row3 < row; row3++) { sum2 += board[col2][row3]; }

	        if (-sum2 == ((col2 - col) + (row - row2)) - 1) {
	            if (apply) {
	                for (col3 = col + 1; col3 <= col2; col3++) { board[col3][row] = horizontalMark; }

	                for (row3 = row2 + 1; row3 < row; row3++) { board[col2][row3] = verticalMark; }

	                board[col2][row] = cornerLeftUp;
	            }
	            return 20;
	        }

	    	// Canto (col, row2)
	        sum2 = 0;
	        for (col3 = col; col3 < col2; col3++) { sum2 += board[col3][row2]; }

	        for (row3 = row2 + 1; row3 < row; row3++) { sum2 += board[col][row3]; }

	        if (-sum2 == ((col2 - col) + (row - row2)) - 1) {
	            if (apply) {
	                for (col3 = col; col3 < col2; col3++) { board[col3][row2] = horizontalMark; }

	                for (row3 = row2 + 1; row3 < row; row3++) {
	                    board[col][row3] = verticalMark;
	                }
	                board[col][row2] = cornerRightDown;
	            }
	            return 20;
	        }

	    }

	    // REGRA 4: 2 curvas — via coluna intermediária, testando deslocamentos 1, -1, 2, -2, ...
	    int min;
	    int max;

	    if (row > row2) {
	    	min = row2; max = row;
	    } else {
	    	min = row; max = row2;
	    }

        int col4 = col;

	    int start = 0;

	    // Offsets are tried in the order 1, -1, 2, -2, ..., so the nearest intermediate column
	    // wins. Offsets that fall off the board are skipped, but they still advance start, so the
	    // loop ends once |start| reaches gridCols.
	    while (Math.abs(start) < gridCols) {
	        start = -start;
	        if (start >= 0) { start = start + 1; }

	        int col5 = col + start;

	        if (col5 >= gridCols || col5 < 0) { continue; }

	        // A coluna intermediária deve estar livre entre as duas linhas
	        sum2 = 0;
	        // The intermediate column must be empty across the whole span min..max, both ends
	        // included. Both turns of the path lie in it.
	        for (row3 = min; row3 <= max; row3++) { sum2 += board[col5][row3]; }
	        if (-sum2 != (max - min) + 1) { continue; }

	        // Caminho de col até col5 na linha row deve estar livre
	        sum2 = 0;

	        if (col > col5) {
	            for (col3 = col5; col3 < col; col3++) { sum2 += board[col3][row]; }
	        } else {
	            for (col3 = col + 1; col3 <= col5; col3++) { sum2 += board[col3][row]; }
	        }

	        // The horizontal leg from the first card to the turn includes col5 and excludes col,
	        // so it must be free for |col - col5| cells.
	        if (-sum2 != Math.abs(col - col5)) { continue; }

	        // Caminho de col2 até col5 na linha row2 deve estar livre
	        sum2 = 0;
	        if (col2 > col5) {
	            for (col3 = col5; col3 < col2; col3++) { sum2 += board[col3][row2]; }
	        } else {
	            for (col3 = col2 + 1; col3 <= col5; col3++) { sum2 += board[col3][row2]; }
	        }

	        if (-sum2 != Math.abs(col2 - col5)) { continue; }

	        if (apply) {
	            if (col > col5) {
	                for (col3 = col5; col3 < col; col3++) { board[col3][row] = horizontalMark; }
	                if (row < row2) {
	                	board[col5][row] = cornerRightDown;
	                } else {
	                	board[col5][row] = cornerRightUp;
	                }
	            } else {
	                for (col3 = col + 1; col3 <= col5; col3++) { board[col3][row] = horizontalMark; }
	                if (row < row2) {
	                	board[col5][row] = cornerLeftDown;
	                } else {
	                	board[col5][row] = cornerLeftUp;
	                }
	            }
	            if (col2 > col5) {
	            	for (col3 = col5; col3 < col2; col3++) { board[col3][row2] = horizontalMark; }

	                if (row < row2) {
	                	board[col5][row2] = cornerRightUp;
	                } else {
	                	board[col5][row2] = cornerRightDown;
	                }
	            } else {
	                for (col3 = col2 + 1; col3 <= col5; col3++) { board[col3][row2] = horizontalMark; }
	                if (row < row2) {
	                	board[col5][row2] = cornerLeftUp;
	                } else {
	                	board[col5][row2] = cornerLeftDown;
	                }
	            }

	            // The turn cells on col5 already got corner markers above, so only the cells
	            // strictly between the rows are marked vertical.
	            for (row3 = min + 1; row3 < max; row3++) { board[col5][row3] = verticalMark; }
	        }
	        return 50;
	    }

	    // Saída pela borda antes da primeira coluna
	    sum2 = 0;
	    // Path that leaves the board on the left: every cell left of each card in its own row must
	    // be empty. For col 0 the sum is 0, which matches the -sum2 == col test.
	    for (col3 = 0; col3 < col; col3++) { sum2 += board[col3][row]; }

	    if (-sum2 == col) {
	    	sum2 = 0;
	    	for (col3 = 0; col3 < col2; col3++) { sum2 += board[col3][row2]; }

	    	if (-sum2 == col2) {
	    		if (apply) {
	    			for (col3 = 0; col3 < col; col3++) { board[col3][row] = horizontalMark; }
	    			if (col == 0) {
	    				// When a card is on the edge column there are no cells to mark, so the
	    				// card's own cell gets an encoded edge marker. After the match it is
	    				// overwritten with -1 in selectCell.
	    				board[0][row] = -board[0][row] + edgeMarkBase + horizontalMark * 100;
	    			}
	    			for (col3 = 0; col3 < col2; col3++) { board[col3][row2] = horizontalMark; }
	    			if (col2 == 0) {
	    				board[0][row2] = -board[0][row2] + edgeMarkBase + horizontalMark * 100;
	    			}
	    		}
	    		return 50;
	    	}
	    }

	    // Saída pela borda depois da última coluna
	    sum2 = 0;
	    for (col3 = col + 1; col3 < gridCols; col3++) { sum2 += board[col3][row]; }

	    if (-sum2 == gridCols - col - 1) {
	    	sum2 = 0;
	    	for (col3 = col2 + 1; col3 < gridCols; col3++) { sum2 += board[col3][row2]; }

	    	if (-sum2 == gridCols - col2 - 1) {
	    		if (apply) {
	    			for (col3 = col + 1; col3 < gridCols; col3++) { board[col3][row] = horizontalMark; }
	    			if (col == gridCols - 1) {
	    				board[col][row] = -board[col][row] + edgeMarkBase + horizontalMark * 100;
	    			}
	    			for (col3 = col2 + 1; col3 < gridCols; col3++) { board[col3][row2] = horizontalMark; }
	    			if (col2 == gridCols - 1) {
	    				board[col2][row2] = -board[col2][row2] + edgeMarkBase + horizontalMark * 100;
	    			}
	    		}
	    		return 50;
	    	}
	    }

	    // REGRA 4 (cont.): 2 curvas — via linha intermediária
	    if (col > col2) { min = col2; max = col; } else { min = col; max = col2; }

	    int row4 = row;
	    start = 0;

	    // This mirrors the intermediate-column search with rows and columns swapped, using the
	    // same offset order 1, -1, 2, -2, ... from row.
	    while (Math.abs(start) < gridRows) {
	        start = -start;
	        if (start >= 0) { start = start + 1; }

	        int row5 = row + start;

	        if (row5 >= gridRows || row5 < 0) { continue; }

	        // A linha intermediária deve estar livre entre as duas colunas
	        sum2 = 0;
	        for (col3 = min; col3 <= max; col3++) { sum2 += board[col3][row5]; }

	        if (-sum2 != (max - min) + 1) { continue; }

	        // Caminho de row até row5 na coluna col deve estar livre
	        sum2 = 0;

	        if (row > row5) {
	            for (row3 = row5; row3 < row; row3++) { sum2 += board[col][row3]; }
	        } else {
	            for (row3 = row + 1; row3 <= row5; row3++) { sum2 += board[col][row3]; }
	        }

	        if (-sum2 != Math.abs(row - row5)) { continue; }

	        // Caminho de row2 até row5 na coluna col2 deve estar livre
	        sum2 = 0;
	        if (row2 > row5) {
	        	for (row3 = row5; row3 < row2; row3++) { sum2 += board[col2][row3]; }
	        } else {
	            for (row3 = row2 + 1; row3 <= row5; row3++) { sum2 += board[col2][row3]; }
	        }

	        if (-sum2 != Math.abs(row2 - row5)) { continue; }

	        if (apply) {
	            if (row > row5) {
	                for (row3 = row5; row3 < row; row3++) { board[col][row3] = verticalMark; }
	                if (col < col2) {
	                	board[col][row5] = cornerRightDown;
	                } else {
	                	board[col][row5] = cornerLeftDown;
	                }
	            } else {
	                for (row3 = row + 1; row3 <= row5; row3++) { board[col][row3] = verticalMark; }
	                if (col < col2) {
	                	board[col][row5] = cornerRightUp;
	                } else {
	                	board[col][row5] = cornerLeftUp;
	                }
	            }

	            if (row2 > row5) {
	                for (row3 = row5; row3 < row2; row3++) { board[col2][row3] = verticalMark; }
	                if (col < col2) {
	                	board[col2][row5] = cornerLeftDown;
	                } else {
	                	board[col2][row5] = cornerRightDown;
	                }
	            } else {
	                for (row3 = row2 + 1; row3 <= row5; row3++) { board[col2][row3] = verticalMark; }
	                if (col < col2) {
	                	board[col2][row5] = cornerLeftUp;
	                } else {
	                	board[col2][row5] = cornerRightUp;
	                }
	            }

	            for (col3 = min + 1; col3 < max; col3++) { board[col3][row5] = horizontalMark; }
	        }
	        return 50;
	    }

	    // Saída pela borda antes da primeira linha
	    sum2 = 0;
	    for (row3 = 0; row3 < row; row3++) { sum2 += board[col][row3]; }

	    if (-sum2 == row) {
	    	sum2 = 0;
	    	for (row3 = 0; row3 < row2; row3++) { sum2 += board[col2][row3]; }

	    	if (-sum2 == row2) {
	    		if (apply) {
	    			for (row3 = 0; row3 < row; row3++) { board[col][row3] = verticalMark; }
	    			if (row == 0) {
	    				// The vertical edge-exit marker is built from verticalMark instead of
	    				// horizontalMark, so it can be told apart from the horizontal one.
	    				board[col][0] = -board[col][0] + edgeMarkBase + verticalMark * 100;
	    			}
	    			for (row3 = 0; row3 < row2; row3++) { board[col2][row3] = verticalMark; }
	    			if (row2 == 0) {
	    				board[col2][0] = -board[col2][0] + edgeMarkBase + verticalMark * 100;
	    			}
	    		}
	    		return 50;
	    	}
	    }

	    // Saída pela borda depois da última linha
	    sum2 = 0;
	    for (row3 = row + 1; row3 < gridRows; row3++) { sum2 += board[col][row3]; }

	    if (-sum2 == gridRows - row - 1) {
	    	sum2 = 0;
	    	for (row3 = row2 + 1; row3 < gridRows; row3++) { sum2 += board[col2][row3]; }

	    	if (-sum2 == gridRows - row2 - 1) {
	    		if (apply) {
	    			for (row3 = row + 1; row3 < gridRows; row3++) { board[col][row3] = verticalMark; }
	    			if (row == gridRows - 1) {
	    				board[col][row] = -board[col][row] + edgeMarkBase + verticalMark * 100;
	    			}
	    			for (row3 = row2 + 1; row3 < gridRows; row3++) { board[col2][row3] = verticalMark; }
	    			if (row2 == gridRows - 1) {
	    				board[col2][row2] = -board[col2][row2] + edgeMarkBase + verticalMark * 100;
	    			}
	    		}
	    		return 50;
	    	}
	    }

	    // The move is tried as straight, then one turn, then two turns, then leaving by an edge.
	    // The first rule that fits decides both the score and which cells get marked.
	    return 0;
	}

	public int findHint() {
	    int totalCells = gridCols * gridRows;

	    // Cells are scanned in row-major order, cell index = (row-1)*gridCols + (col-1), and only
	    // pairs with d > c are tried. The first pair found is returned as c*1000 + d, so 0 also
	    // comes back for a pair with c = 0 and d = 0; since d > c, a real pair never gives that
	    // value.
	    for (int c = 0, d = c + 1; c < totalCells; c++, d = c + 1) {
	        if (getCell(c % gridCols + 1, c / gridCols + 1) < 0) { continue; }

	        for (; d < totalCells; d++) {
	            if (tryLink(c % gridCols + 1, c / gridCols + 1, d % gridCols + 1, d / gridCols + 1, false) > 0) {
	                // Example: a hint between cells 3 and 17 returns 3017.
	                return c * 1000 + d;
	            }
	        }
	    }

	    return 0;
	}

	public int countFilledCells() {
	    int count = 0;

	    for (int c = 0; c < gridCols; c++) {
	        for (int d = 0; d < gridRows; d++) {
	            if (board[c][d] >= 0) {
	            	count++;

	            	// Records the value of the second non-negative cell met in column-major order.
	            	// It is only stored when at least two such cells exist.
	            	if (count == 2) {
	            		rewardId = (byte)board[c][d];
	            	}
	            }
	        }
	    }

	    return count;
	}

	public void selectCell() {
		if (getCell(selectedCol, selectedRow) < 0) { return; }

		// Selecting the already-held cell a second time deselects it.
		if (heldCol == selectedCol && heldRow == selectedRow) {
			heldCol = -1;
			heldRow = -1;
		}
		else {
			if (heldCol < 0 || heldRow < 0) {
				heldCol = selectedCol;
				heldRow = selectedRow;
        		return;
        	} else {
        		if (tryLink(selectedCol, selectedRow, heldCol, heldRow, true) > 0) {
        			// The path markers are written by tryLink before both cards are cleared.
        			// clearLinkMarks then turns every marker below -1 back into -1 so later sums work
        			// again.
        			setCell(selectedCol, selectedRow, -1);
        			setCell(heldCol, heldRow, -1);

        			heldCol = -1;
        			heldRow = -1;
        			clearLinkMarks();

        			// With no cards left the round is won. If cards remain but findHint finds no
        			// linkable pair, the game is stuck and resultState is set to 3.
        			if (this.countFilledCells() == 0) {
        				addCard(playerIndex, rewardId);
        				resultState = 1;
        				bonusDelay = 0;
        			} else if (findHint() == 0) {
				    		resultState = 3;
				    		bonusDelay = 0;
					}
        		} else {
        			heldCol = -1;
        			heldRow = -1;
        		}
        	}
        }
	}

	// resets the round state and the current player's jump position
	public void startCoinGame() {
		stunTimer = 0;
		stunned = false;
		timeLeft = 30;
		bonusDelay = 0;
		coinsCaught = 0;

		// Saves the current height, gravity and level as the previous values before they are reset
		// to the starting values.
		players[playerIndex].savedX = players[playerIndex].height;
		players[playerIndex].savedY = players[playerIndex].gravity;
		players[playerIndex].savedDirection = players[playerIndex].level;
		players[playerIndex].height = 104;
		players[playerIndex].gravity = 201;
		players[playerIndex].level = 2;
		players[playerIndex].actorState = 0;

		cameraX = 0;
		cameraY = 0;

		catcher = new GameState(410, 88, 82, 2, 0, 0, 2, 0);
		items.removeAllElements();
	}

	public void bounce(GameState player) {
		// Only runs once the jump has finished: actorState is 3 or 4 and phase is 4.
		if (player.actorState < 3 || player.phase != 4) {
			return;
		}

		// Maps 3 to 1 and 4 to 2, which returns to the two moving states used in hopCoinDropper.
		player.actorState /= 2;

		// Near the lower limit the piece is forced to move the other way: actorState 1 decreases
		// height, 2 increases it. Near the top (height <= 36) it is sent back down.
		if (player.height + 24 >= (screenWidth) - 10) {
			if (player.actorState == 2) {
				player.actorState = 1;
			}
		} else if (player.height <= 36) {
			if (player.actorState == 1) {
				player.actorState = 2;
			}
		}
	}

	public void hopCoinDropper(GameState player) {
	    // States 1 and 2 play a 12-step jump arc. The gravity changes add up to zero: -6 - 8 - 6 +
	    // 6 + 8 + 6 = 0, so gravity ends where it started.
	    if (player.actorState <= 2) {
	        if (player.jumpStep >= 12) {
	            // chegou ao topo / voltou ao chão: pronto para bounce
	            player.jumpStep = 0;
	            if (player.actorState == 1) {
	                player.actorState = 3;
	            } else if (player.actorState == 2) {
	                player.actorState = 4;
	            }
	            player.phase = 4;
	            return;
	        }
	        // parábola: começa na velocidade base, desacelera até o topo, acelera ao cair
	        if      (player.jumpStep == 0)               player.gravity -= 6;
	        else if (player.jumpStep <= 2)               player.gravity -= 4;
	        else if (player.jumpStep <= 5)               player.gravity -= 2;
	        else if (player.jumpStep <= 8)               player.gravity += 2;
	        else if (player.jumpStep <= 10)              player.gravity += 4;
	        else if (player.jumpStep <= 11)              player.gravity += 6;
	        player.jumpStep++;
	    }
	    // Height moves 2 per frame, within 36..screenWidth - 28. States 3 and 4 do not move it.
	    if (player.actorState == 1) { player.level = 0; if (player.height >= 36) { player.height -= 2; }
	    } else if (player.actorState == 2) { player.level = 2; if (player.height <= screenWidth - 28) { player.height += 2; }}
	}


    /**
     * Draws one vehicle from the sprite sheet in iconImages[4] through a 24x24 clip, then, unless
     * a dialog is open or a touch is pending, counts down to dropping an item below it.
     */
    public void drawCoinDropper(Graphics g, GameState vehicle) {
        g.setClip(vehicle.height, vehicle.gravity, 24, 24);
        switch(vehicle.actorState) {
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
                vehicle.waitTicks %= 4;
                frame = vehicle.waitTicks;
                if (frame == 3) {
                    frame = 1;
                }

                if (vehicle.level == 0) {
                    g.drawImage(this.iconImages[4], vehicle.height - frame * 24, vehicle.gravity, 20);
                } else if (vehicle.level == 2) {
                    g.drawImage(this.iconImages[4], vehicle.height - frame * 24, vehicle.gravity - 24, 20);
                }

                ++vehicle.waitTicks;
        }

        if (!this.paused && !this.systemPaused && this.transitionPhase == 0) {
            // When the counter reaches the target, the drop happens and a new target of 5 to 9
            // calls is drawn; Math.abs of nextInt()%5 lies in 0..4.
            if (this.dropCounter - this.dropInterval == 0) {
                this.dropCounter = 0;
                this.dropInterval = Math.abs(this.random.nextInt() % 5) + 5;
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
                ++this.dropCounter;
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
            // Type 3 items stop falling once their animation has started (spriteFrame > 0); higher types
            // fall faster, e.g. type 2 moves 6 pixels per frame.
            if (!this.paused && !this.systemPaused && (item.zone != 3 || item.spriteFrame <= 0)) {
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
                // a hit sets the player's actorState to 5 and starts the animation only once, while
                // spriteFrame is still 0.
                if (item.gravity > this.screenHeight || item.spriteFrame >= 3) {
                    this.items.removeElementAt(index);
                } else if (item.spriteFrame == 0 && this.intersects(item.height + 5, item.gravity + 7, 20, 17, this.players[this.playerIndex].height + 4, this.players[this.playerIndex].gravity + 2, 16, 22)) {
                    this.stunned = true;
                    this.stunTimer = 0;
                    this.players[this.playerIndex].actorState = 5;
                    ++item.spriteFrame;
                } else if (item.spriteFrame > 0) {
                    ++item.spriteFrame;
                }

                g.setClip(item.height, item.gravity, itemWidth, itemHeight);
                g.drawImage(this.cornerImages[item.zone], item.height - item.spriteFrame * itemWidth, item.gravity, 20);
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
                                this.coinsCaught = (short)(this.coinsCaught + 10);
                                break;
                            case 1:
                                this.coinsCaught = (short)(this.coinsCaught + 5);
                                break;
                            case 2:
                                ++this.coinsCaught;
                        }

                        this.items.removeElementAt(index);
                    }
                } else {
                    g.setClip(item.height, item.gravity, itemWidth, itemHeight);
                    g.drawImage(this.cornerImages[item.zone], item.height - item.spriteFrame * itemWidth, item.gravity, 20);
                }

                // spriteFrame here is the 0..2 sprite column of the spinning item, not a counter.
                ++item.spriteFrame;
                if (item.spriteFrame >= 3) {
                    item.spriteFrame = 0;
                }
            }
        }

    }

    /**
     * Puts six cars on the row at y=145 with alternating level and direction values, and places
     * the hero at (79,95) in state 3.
     */
    public void startFishGame() {
        this.timeLeft = 30;
        this.bonusDelay = 0;
        this.caughtFishCount = 0;
        this.heldFishY = 0;
        this.holdingFish = false;
        int[] startX = new int[]{4, 38, 66, 99, 128, 155};
        this.swimmingFish.removeAllElements();

        for(int i = 0; i < 6; ++i) {
            this.swimmingFish.addElement(new GameState(startX[i], 145, i % 2, this.animFrames[i % 4], i % 2));
        }

        this.hero = new GameState(79, 95, 3, 0, 0);
    }

    public void updateFish() {
        GameState car = null;

        for(int index = this.swimmingFish.size() - 1; index >= 0; --index) {
            car = (GameState)this.swimmingFish.elementAt(index);
            // Toggles each car's sprite column between 0 and 1 on every call.
            if (car.spriteFrame > 0) {
                car.spriteFrame = 0;
            } else {
                ++car.spriteFrame;
            }

            // Only one car can be picked up at a time; holdingFish blocks further pickups until
            // updatePlayer finishes the hero's down-and-up move.
            if (!this.holdingFish && this.intersects(this.hero.height + 2, this.hero.gravity + 20, 11, 9, car.height + 5, car.gravity + 4, 10, 16)) {
                this.swimmingFish.removeElementAt(index);
                this.heldFishX = car.height;
                // The first pickup after a reset does not count, because heldFishY is still 0
                // then.
                if (this.heldFishY != 0) {
                    ++this.caughtFishCount;
                }

                this.heldFishY = car.gravity;
                this.heldFishType = car.level;
                this.holdingFish = true;
                // Replacements alternate sides with the parity of the count, entering from the
                // right edge or from x=-20.
                if (this.caughtFishCount % 2 == 0) {
                    this.spawnFish(this.screenWidth, 0, 0);
                } else {
                    this.spawnFish(-20, 1, 1);
                }
            } else if (car.level == 0) {
                // Level 0 cars drive left and level 1 cars drive right; a car that leaves the
                // screen is replaced on the opposite side.
                car.height -= car.bonus;
                if (car.height <= -20) {
                    this.swimmingFish.removeElementAt(index);
                    this.spawnFish(this.screenWidth, 0, 0);
                }
            } else {
                car.height += car.bonus;
                if (car.height >= this.screenWidth) {
                    this.swimmingFish.removeElementAt(index);
                    this.spawnFish(-20, 1, 1);
                }
            }
        }

        // Once all 20 cars are used up and none remain, this sets timeLeft and bonusDelay to 1 and 9,
        // only the first time since timeLeft is then no longer above 1.
        if (this.swimmingFish.size() == 0 && this.caughtFishCount >= 20 && this.timeLeft > 1) {
            this.timeLeft = 1;
            this.bonusDelay = 9;
        }

    }

    public void spawnFish(int x, int level, int direction) {
        // Caps the total of counted plus present cars at 20, reserving one slot for the car being
        // carried while holdingFish is set.
        if (!this.holdingFish && this.caughtFishCount + this.swimmingFish.size() < 20 || this.holdingFish && this.caughtFishCount + this.swimmingFish.size() < 19) {
            int frameIndex = Math.abs(this.random.nextInt() % 4);
            this.swimmingFish.addElement(new GameState(x, 145, level, this.animFrames[frameIndex], direction));
        }

    }

    public void drawFish(Graphics g) {
        GameState car = null;

        for(int index = this.swimmingFish.size() - 1; index >= 0; --index) {
            car = (GameState)this.swimmingFish.elementAt(index);
            g.setClip(car.height, car.gravity, 20, 20);
            g.drawImage(this.iconImages[7], car.height - car.spriteFrame * 20, car.gravity - car.level * 20, 20);
        }

    }

    public void drawCaughtFish(Graphics g, int x, int y, int carType) {
        g.setClip(x, y, 20, 20);
        // Alternates between sheet columns 2 and 3 on even and odd frames.
        g.drawImage(this.iconImages[7], x - 2 * 20 - 20 * (this.frameCounter % 2), y - carType * 20, 20);
    }

    public void animateCaughtFish() {
        if (this.heldFishY > 105) {
            this.heldFishY -= 5;
        } else {
            // Moves heldFishX toward 179 in steps of at most 15, e.g. 170 becomes 179 rather than
            // 185.
            if (179 - this.heldFishX > 15) {
                this.heldFishX += 15;
            } else {
                this.heldFishX += 179 - this.heldFishX;
            }

            // Lowers heldFishY by 20 while more than 41 remains, then counts the car and sets it
            // to 0.
            if (this.heldFishY - 21 > 20) {
                this.heldFishY -= 20;
            } else {
                ++this.caughtFishCount;
                this.heldFishY = 0;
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
                this.holdingFish = false;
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
