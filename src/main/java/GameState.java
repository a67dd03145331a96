/**
 * Plain holder of game values; each constructor fills only the fields it names and leaves the rest
 * at their declared defaults.
 */
public class GameState {

    byte phase = 0;
    int zone = 0;
    int height = 0;
    int gravity = 0;
    int forward = 0;
    int downward = 0;
    int level = 2;
    int width = 30;
    int bonus = 0;
    int jumpHeight = 0;
    int gotoIndex = 0;
    int waitTicks = 0;
    int voidCount = 0;
    int timer = 0;
    int yOffset = 0;
    int delta = 0;
    int moves = 0;
    int count = 0;
    int bullets = 0;
    int score = 0;
    int rows = 0;
    int units = 10;
    byte charIndex = 0;
    byte velocity = 0;
    boolean paused = false;
    boolean killed = false;
    boolean finished = false;
    byte intensity = 0;
    int ifCount = 0;
    byte[] cells = new byte[40];
    byte[] keys = new byte[4];
    short speed = 100;
    byte step = 1;
    int[] heights = new int[20];
    int[] longValues = new int[20];
    byte[] flags = new byte[4];
    byte[] caseFlags = new byte[4];
    int oCount = 0;
    int total = 0;
    int errors = 0;

    public GameState() {
        // Flag slots start at -1 rather than 0, so a cleared flag is distinguishable from a stored
        // 0.
        for (byte i = 0; i < 4; i++) {
            flags[i] = -1;
            caseFlags[i] = -1;
        }
        for (byte i = 0; i < 40; i++) {
            cells[i] = 0;
        }
        for (byte i = 0; i < 4; i++) {
            keys[i] = 0;
        }
    }

    /**
     * Fills only the first 20 of the 40 cells with the given value and sets only the first two
     * keys to 10; the remaining entries stay 0.
     */
    public GameState(byte value) {
        for (byte i = 0; i < 4; i++) {
            flags[i] = -1;
            caseFlags[i] = -1;
        }
        for (byte i = 0; i < 20; i++) {
            cells[i] = value;
        }
        for (byte i = 0; i < 2; i++) {
            keys[i] = 10;
        }
    }

    /**
     * Constructors that take no flag arrays leave flags and caseFlags at 0, not -1 as the first
     * two constructors do.
     */
    public GameState(int zone, int height, int gravity) {
        this.zone = zone;
        this.height = height;
        this.gravity = gravity;
    }

    public GameState(int zone, int height, int gravity, int level, int jumpHeight, int xPos, int voidCount, int delta) {
        this.zone = zone;
        this.height = height;
        this.gravity = gravity;
        this.level = level;
        this.jumpHeight = jumpHeight;
        this.waitTicks = xPos;
        this.voidCount = voidCount;
        this.delta = delta;
    }

    public GameState(int zone, int height, int gravity, int delta) {
        this.zone = zone;
        this.height = height;
        this.gravity = gravity;
        this.delta = delta;
    }

    public GameState(int height, int gravity, int level, int bonus, int delta) {
        this.height = height;
        this.gravity = gravity;
        this.bonus = bonus;
        this.level = level;
        this.delta = delta;
    }

    /**
     * Full snapshot constructor; arrays, speed, step and the other unnamed fields keep their
     * defaults.
     */
    public GameState(int zone, int forward, int downward, int height, int gravity, int score, int rows, int level, int delta, int xPos, int voidCount, int count, int bullets, int width, int ifCount, boolean killed, boolean finished, int units) {
        this.zone = zone;
        this.forward = forward;
        this.downward = downward;
        this.height = height;
        this.gravity = gravity;
        this.score = score;
        this.rows = rows;
        this.level = level;
        this.delta = delta;
        this.waitTicks = xPos;
        this.voidCount = voidCount;
        this.count = count;
        this.bullets = bullets;
        this.width = width;
        this.ifCount = ifCount;
        this.killed = killed;
        this.finished = finished;
        this.units = units;
    }

    public GameState(int zone, int height, int gravity, int level, int count, boolean killed) {
        this.zone = zone;
        this.height = height;
        this.gravity = gravity;
        this.level = level;
        this.count = count;
        this.killed = killed;
    }

    public GameState(int zone, int height, int gravity, int level, int count, int bullets, int voidCount, boolean killed) {
        this.zone = zone;
        this.height = height;
        this.gravity = gravity;
        this.level = level;
        this.count = count;
        this.bullets = bullets;
        this.voidCount = voidCount;
        this.killed = killed;
    }
}
