import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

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
     * Four slots typed as the loader thread class, all null until assigned.
     */
    ImageLoader[] players = new ImageLoader[4];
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
    short[][] cardSlots = new short[3][2];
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
    boolean flagAlpha;
    boolean flagBeta;
    boolean attacking;
    boolean bonusPending;
    boolean isVisible = false;
    byte difficulty = 1;
    byte phase = 0;
    byte frame = 0;
    byte difficulty2 = 0;
    byte bonusMode = 0;
    byte menuIndex = 0;
    byte actionIndex = 0;
    byte cardIndex = 0;
    byte dragOffset = 0;
    /**
     * Starts at 3, the last valid index into the four-slot arrays.
     */
    byte handIndex = 3;
    boolean dialogOpen3;
    byte choice;
    boolean isAttacking;
    boolean cardBlocked;
    boolean dialogOpen;
    byte hitFlash;
    byte cardSlot2;
    /**
     * cardIds, actionStates, targetIds, cardCooldowns and cardTimers each hold four entries,
     * indexed by the same 0..3 slot.
     */
    byte[] cardIds = new byte[4];
    byte[] actionStates = new byte[4];
    byte[] targetIds = new byte[4];
    int[] cardCooldowns = new int[4];
    int[] cardTimers = new int[4];
    /**
     * Three flags, all starting at 0.
     */
    byte[] flags = new byte[]{0, 0, 0};
    byte pressedKey;
    /**
     * Holds 40 entries, the same count as itemNames, itemPrices and flavorTexts, and each value
     * falls in 0..39. It reads as an ordering of item indices, so its values can index those
     * arrays.
     */
    byte[] dropTable = new byte[]{
      0, 3, 13, 38, 1, 4, 6, 8, 10, 12, 14, 15, 16, 17, 19, 21, 25, 26, 29,37, 2, 5, 7, 9, 11, 18, 20, 22, 23, 24, 27, 28, 30, 31, 32, 33, 34, 35, 36, 39};
    byte[] inventory = new byte[10];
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
    byte emptySlots = 0;
    int delay = 30;
    int bonusDelay = 0;
    byte cardCount = 40;
    /**
     * Sized from cardCount at field-initialization time, so it holds 40 entries; changing
     * cardCount after construction does not resize it.
     */
    byte[] cardOrder = new byte[cardCount];
    boolean initialized = false;
    boolean matched = false;
    byte gridCols = 5;
    byte gridRows = 4;
    byte cursorCol = 0;
    byte cursorRow = 0;
    /**
     * Computed once during field initialization from the initial gridCols and gridRows, giving 5 *
     * 4 = 20. Later changes to the grid size do not update it.
     */
    int cellTotal = gridCols * gridRows;
    byte[] levelUnlocked = new byte[30];
    /**
     * Holds 30 entries, the same length as levelUnlocked. It matches the first 30 item entries,
     * which are the ones priced above 1 apart from the last three.
     */
    byte[] durations = new byte[]{5, 10, 20, 8, 15, 25, 15, 30, 15, 30, 15, 20, 15, 5, 15, 15, 15, 15, 30, 15, 20, 15, 30, 25, 30, 15, 15,
      30, 30, 15};
    /**
     * Holds one price per item, 40 entries lined up with itemNames. Values are stored as bytes, so
     * any price above 127 would wrap to a negative number.
     */
    byte[] itemPrices = new byte[]{3, 5, 10, 4, 8, 13, 8, 15, 8, 15, 8, 10, 8, 3, 8, 8, 8, 8, 15, 8, 10, 8, 15, 13, 15, 8, 8, 15, 15, 8,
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
    protected int lastKey = -3;
    /**
     * -1 means no state has been queued yet.
     */
    protected int nextState = -1;
    protected int lastTouchX = 0;
    protected int lastTouchY = 0;
    Game game;
    Engine engine;
    Display display;
    int loadProgress = 0;
    String[] colorNames = new String[]{"\u84dd\u8272", "\u7ea2\u8272", "\u7eff\u8272", "\u9752\u8272"};
    String[] menuItems = new String[]{"\u5f00\u59cb", "\u8bfb\u6863", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u6587\u4e66", "\u95ef\u5173",
      "\u4f11\u95f2", "\u9000\u51fa", "\u8fd4\u56de", "\u5b58\u6863"};
    int saveSlot = 0;
    int cursor2 = 0;
    int lineCursor = 0;
    /**
     * Fixed at 80 lines. An index beyond 79 throws.
     */
    String[] lines = new String[80];
    int charIndex = 0;
    int itemCount = 0;
    int animFrame2 = 0;
    int cardsPerLevel = 4;
    Image imgBackground;
    Image boxImage;
    Image background;
    Image coinIcon;
    Image frameImage;
    Image failImage;
    Image imgCard;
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
    Image tileImage;
    Image cardImage;
    Image card1Image;
    Image bubbleImage;
    Image bonusImage;
    Image bonusImage2;
    Image backImage;
    Image arrowImage;
    Image attackSprite;
    Image imgWeapon;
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
    String title;
    String message;
    String tutorialText = "2/4/6/8:\u56db\u5411\u79fb\u52a8\n5:\u653b\u51fb/\u5361\u7247\u4f7f\u7528\n\u53f3\u529f\u80fd\u952e:\u5361\u7247\u680f\n\u5bfb\u627e\u9003\u751f\u4e4b\u95e8,\u5b83\u5c06\u5f15\u5bfc\u4f60\u524d\u5f80\u5f7c\u65b9\u3002\u5728\u5c0f\u6e38\u620f\u4e2d\u7ea2\u8272\u4e0e\u7eff\u8272\u5361\u7247\u4e3a\u60a8\u5f00\u542f\uff0c\u7075\u6d3b\u7684\u4f7f\u7528\u5b83\u4eec\u624d\u80fd\u987a\u5229\u8fc7\u5173\u3002";
    String modeLockedText = "\u95ef\u5173\u6a21\u5f0f\u5c1a\u672a\u6fc0\u6d3b\uff0c\u8bf7\u6536\u96c6\u9f50\u201cS\u201d\uff0c\u201cI\u201d\uff0c\u201cM\u201d,\u201cA\u201d\uff0c\u56db\u5f20\u5361\u7247";
    String idleLockedText = "\u4f11\u95f2\u6a21\u5f0f\u5c1a\u672a\u6fc0\u6d3b\uff0c\u8bf7\u6536\u96c6\u9f50\u201cC\u201d\uff0c\u201cH\u201d\uff0c\u201cE\u201d\uff0c\u4e09\u5f20\u5361\u7247";
    int downHeld = 0;
    int bonusCount = 0;
    int damageDealt = 0;
    int rightHeld = 0;
    int counter = 0;
    int bossKills = 0;
    int frame2 = 0;
    int key1Held = 0;
    int coinCount = 0;
    int gemCount = 0;
    int turnCount = 0;
    int rightPressed = 0;
    int downPressed = 0;
    int delayTimer = 0;
    int shakeOffset = 0;
    int fadeAlpha = 0;
    int extraCounter = 0;
    int dialogIndex = 0;
    int enemyCount = 0;
    int itemCount2 = 0;
    int bulletCount = 0;
    int key3 = 0;
    /**
     * messages and levelCleared both hold 99 entries and share an index range.
     */
    String[] messages = new String[99];
    byte[] levelCleared = new byte[99];
    int gameState = 0;
    int lives = 6;
    int roundNumber = 0;
    int frameCounter = 0;
    int imagesLoaded = 0;
    protected boolean isKeyHeld = false;
    protected boolean isTouchHeld = false;
    protected boolean isActive = true;
    protected boolean dialogOpen2 = false;
    protected boolean active = false;
    /**
     * The arguments 32, 1 and 8 map to the MIDP constants FACE_PROPORTIONAL, STYLE_BOLD and
     * SIZE_LARGE.
     */
    Font font = Font.getFont(32, 1, 8);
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
    int objectCount = 0;
    int running = 0;
    int hitTimer = 0;
    int enemyTimer = 0;
    int effectCount = 0;
    short currentTile = 0;
    byte animFrame = 0;
    byte attackPhase = 0;
    int ammo = 0;
    int timer2 = 0;
    int drawY = 0;
    int drawX = 0;
    int spriteWidth = 0;
    byte animStep2 = 0;
    boolean isDead = false;
    boolean isHurt = false;
    boolean isStunned = false;
    boolean isCharging = false;
    byte bonus = 0;
    byte actorA = 0;
    byte actorB = 0;
    short arrowRow = 0;
    short arrowCol = 0;
    byte actionState = 0;
    /**
     * -1 means no action has been chosen; the same convention applies to lastDir, direction,
     * currentCard and attackStep.
     */
    byte actionType = -1;
    byte hint = 0;
    byte lastDir = -1;
    byte currentSlot = 0;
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
    boolean busy = false;
    int delay2 = 0;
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
    boolean isLocked = false;
    byte depth = 0;
    short carry = 0;
    short[] markedCells = new short[20];
    byte exitIndex = 0;
    boolean isShopOpen = false;
    boolean caught = false;
    boolean hasPending = false;
    boolean falling = false;
    boolean explodeActive = false;
    boolean isCheatOn = false;
    boolean flipped = false;
    byte arrowState = 0;
    byte actionPhase = 0;
    byte effectIndex = 0;
    boolean paused = false;
    int cursorX = 0;
    int cursorY = 0;
    int focusX = 0;
    int comboTimer = 0;
    byte attackPhase2 = 0;
    byte ambientType = 0;
    byte combo = 0;
    byte bossStage = 0;
    byte attackStep = -1;
    byte counterB = 0;
    int mapOffsetX = 0;
    int mapOffsetY = 0;
    int hudAlpha = 0;
    int menuCursor = 0;
    int damageTaken = 0;
    public int cardTotal;
    int cursorCol2;
    int cursorRow2;
    private int matchCol;
    private int matchRow;
    private int[][] board;
    public int delay3;
    public int activeFlag;
    public int cameraOffset;
    public int cornerMarkA;
    public int cornerMarkB;
    public int blinkTimer;
    public int cornerMarkD;
    Vector items = new Vector<>();
    ImageLoader backgroundLoader = null;
    short cardSlot = 0;
    boolean loaded;
    byte hitDelay;
    int emptySlots2 = 0;
    int lastDamage = 0;
    Vector bonusItems = new Vector<>();
    ImageLoader hero = null;
    /**
     * Four frame indices, 2 through 5, used in order.
     */
    byte[] animFrames = new byte[]{2, 3, 4, 5};
    byte bonusCount2 = 0;
    boolean carMoving = false;
    int effectId = 0;
    int armorCount = 0;
    int effectValue = 0;

    /**
     * Runs in this order: start the engine thread, allocate the image arrays, then run the init
     * steps. The engine is already running before the arrays and state exist, so anything it reads
     * must tolerate fields that are still null or unset.
     */
    public GameCanvas(Game game, Display display) {
        this.game = game;
        this.display = display;
        engine = new Engine(this, game);
        // Started from inside the constructor, so the engine can observe this canvas before
        // construction has finished.
        engine.start();
        // Each array is created empty here; its images are filled in later, and every slot stays
        // null until then.
        backgroundImages = new Image[43];
        imagesL = new Image[63];
        altTileImages = new Image[37];
        effectFrames = new Image[16];
        iconImages = new Image[16];
        frameImages = new Image[10];
        bandImages = new Image[3];
        cornerImages = new Image[4];
        chestFrames = new Image[2];
        diceImages = new Image[3];
        iconFrames = new Image[3];
        fireImages = new Image[2];
        arrowImages = new Image[3];
        buttonFrames = new Image[2];
        gemFrames = new Image[2];
        cardImages = new Image[2];
        cardFrames = new Image[3];
        goldPowderImages = new Image[2];
        barImages = new Image[2];
        // Created here, after engine.start(), so the engine thread can briefly see random as null.
        random = new Random();
        // initialize, initData, resetState and prepare run in this fixed order. Later steps may
        // depend on state set up by earlier ones.
        initialize();
        initData();
        resetState();
        prepare();
    }

    /**
     * Makes this canvas the current screen on the stored Display.
     */
    public void show() {
        display.setCurrent(this);
    }
}
