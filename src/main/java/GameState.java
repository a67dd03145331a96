/**
 * Plain data holder whose package-private fields cover position, physics, combat, score, card
 * counts, money and a recorded path; it has no methods, so other code reads and writes the fields
 * directly. Each constructor sets a different subset of fields and leaves the rest at their
 * declared defaults, so the choice of constructor decides which values start non-zero.
 */
public class GameState {

    byte phase = 0;
    int zone = 0;
    int height = 0;
    int gravity = 0;
    int homeX = 0;
    int homeY = 0;
    /**
     * Constructors that do not take level, width or attackPower keep these starting values of 2,
     * 30 and 10.
     */
    int level = 2;
    int width = 30;
    int bonus = 0;
    int jumpStep = 0;
    int blinkTicks = 0;
    int waitTicks = 0;
    int actorState = 0;
    int weapon = 0;
    int shieldLevel = 0;
    int spriteFrame = 0;
    int idleFrames = 0;
    int velocityX = 0;
    int bullets = 0;
    int score = 0;
    int rows = 0;
    int attackPower = 10;
    byte extraTurnState = 0;
    byte skipTurns = 0;
    boolean drawnThisFrame = false;
    boolean killed = false;
    boolean invulnerable = false;
    byte tutorialSeen = 0;
    int hitSide = 0;
    /**
     * Forty card counters; the byte constructor fills only indexes 0 to 19.
     */
    byte[] cardCounts = new byte[40];
    /**
     * Four kind counters; the byte constructor sets only the first two to 10.
     */
    byte[] groupKindCounts = new byte[4];
    /**
     * Money starts at 100 and, being a short, cannot exceed 32767.
     */
    short money = 100;
    /**
     * The path length starts at 1, while pathX and pathY each hold 20 coordinates.
     */
    byte pathLength = 1;
    int[] pathX = new int[20];
    int[] pathY = new int[20];
    /**
     * Four slots each, set to -1 only by the first two constructors.
     */
    byte[] gainedCards = new byte[4];
    byte[] lostCards = new byte[4];
    int savedX = 0;
    int savedY = 0;
    int savedDirection = 0;

    /**
     * Marks all four gained and lost slots with -1 and zeroes every card and kind count, matching
     * the counts' initial values.
     */
    public GameState() {
        for (byte i = 0; i < 4; i++) {
            gainedCards[i] = -1;
            lostCards[i] = -1;
        }
        for (byte i = 0; i < 40; i++) {
            cardCounts[i] = 0;
        }
        for (byte i = 0; i < 4; i++) {
            groupKindCounts[i] = 0;
        }
    }

    /**
     * Gives the first 20 card counts the passed value and the first two kind counts 10, leaving
     * cardCounts[20..39] and groupKindCounts[2..3] at 0; for example, value 3 yields twenty 3s
     * followed by twenty 0s.
     */
    public GameState(byte value) {
        for (byte i = 0; i < 4; i++) {
            gainedCards[i] = -1;
            lostCards[i] = -1;
        }
        for (byte i = 0; i < 20; i++) {
            cardCounts[i] = value;
        }
        for (byte i = 0; i < 2; i++) {
            groupKindCounts[i] = 10;
        }
    }

    /**
     * Constructors that take no flag arrays leave gainedCards and lostCards at 0, not -1 as the first
     * two constructors do.
     */
    public GameState(int zone, int height, int gravity) {
        this.zone = zone;
        this.height = height;
        this.gravity = gravity;
    }

    /**
     * The xPos argument is stored in waitTicks, as in the full snapshot constructor.
     */
    public GameState(int zone, int height, int gravity, int level, int jumpStep, int xPos, int actorState, int spriteFrame) {
        this.zone = zone;
        this.height = height;
        this.gravity = gravity;
        this.level = level;
        this.jumpStep = jumpStep;
        this.waitTicks = xPos;
        this.actorState = actorState;
        this.spriteFrame = spriteFrame;
    }

    public GameState(int zone, int height, int gravity, int spriteFrame) {
        this.zone = zone;
        this.height = height;
        this.gravity = gravity;
        this.spriteFrame = spriteFrame;
    }

    /**
     * Takes no zone, so zone stays 0.
     */
    public GameState(int height, int gravity, int level, int bonus, int spriteFrame) {
        this.height = height;
        this.gravity = gravity;
        this.bonus = bonus;
        this.level = level;
        this.spriteFrame = spriteFrame;
    }

    /**
     * Full snapshot constructor; arrays, money, pathLength and the other unnamed fields keep their
     * defaults.
     */
    public GameState(int zone, int homeX, int homeY, int height, int gravity, int score, int rows, int level, int spriteFrame, int xPos, int actorState, int velocityX, int bullets, int width, int hitSide, boolean killed, boolean invulnerable, int attackPower) {
        this.zone = zone;
        this.homeX = homeX;
        this.homeY = homeY;
        this.height = height;
        this.gravity = gravity;
        this.score = score;
        this.rows = rows;
        this.level = level;
        this.spriteFrame = spriteFrame;
        this.waitTicks = xPos;
        this.actorState = actorState;
        this.velocityX = velocityX;
        this.bullets = bullets;
        this.width = width;
        this.hitSide = hitSide;
        this.killed = killed;
        this.invulnerable = invulnerable;
        this.attackPower = attackPower;
    }

    /**
     * Sets only movement and the killed flag; bullets and actorState stay 0.
     */
    public GameState(int zone, int height, int gravity, int level, int velocityX, boolean killed) {
        this.zone = zone;
        this.height = height;
        this.gravity = gravity;
        this.level = level;
        this.velocityX = velocityX;
        this.killed = killed;
    }

    /**
     * Like the previous constructor, but also sets bullets and actorState.
     */
    public GameState(int zone, int height, int gravity, int level, int velocityX, int bullets, int actorState, boolean killed) {
        this.zone = zone;
        this.height = height;
        this.gravity = gravity;
        this.level = level;
        this.velocityX = velocityX;
        this.bullets = bullets;
        this.actorState = actorState;
        this.killed = killed;
    }
}
