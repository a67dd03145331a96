import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas
  extends FullCanvas
{
  GameState[] players = new GameState[4];
  
  int SCREEN_W = 240;
  int SCREEN_H = 320;
  
  byte stage;
  Vector mapObjects;
  Vector bullets;
  Vector effects;
  Vector effects2;
  int mapWidth;
  int cameraX;
  int cameraY;
  byte level;
  byte playerIndex;
  byte playerCount;
  byte selectedIndex;
  boolean isMoving;
  boolean atBottom;
  boolean atTop;
  boolean isFalling;
  boolean nearBottom;
  boolean nearTop;
  boolean isHit;
  boolean isDefending;
  boolean isAttacking;
  boolean isVisible = false;
  
  byte phase = 0;
  byte animTimer = 0;
  byte phaseTransAnimType = 0;
  byte phaseIndex = 0;
  boolean isVisible2;
  byte curTurnType;
  boolean isActing;
  boolean actionCreated;
  byte currentSlot;
  byte hitCheckDelay;
  byte[] cardIds = new byte[4];
  byte[] actionStates = new byte[4];
  byte[] targetIds = new byte[4];
  int[] cardCooldowns = new int[4];
  int[] cardTimers = new int[4];
  byte[] inventory = new byte[10];
  
  int menuOffset = 0;
  int menuScroll = 0;
  byte[] portraitFlags = new byte[30];
  byte[] playerPortraits = { 5, 10, 20, 8, 15, 25, 15, 30, 15, 30, 15, 20, 15, 5, 15, 15, 15, 15, 30, 15, 20, 15, 30, 25, 30, 15, 15, 30, 30, 15 };
  
  protected int lastKey = -3;
  protected int lastTouchX = 0;
  protected int lastTouchY = 0;
  int cursor2 = 0;
  int lineCursor = 0;
  String[] lines = new String[80];
  int text_offset = 0;
  int lastLine = 0;
  int textIndex = 0;
  int cardsPerLevel = 4;
  Image imgBackground;
  Image boxImage;
  Image background;
  Image coinIcon;
  Image frameImage;
  Image imgCard;
  Image backgroundImage;
  Image bonusImage;
  Image frameImage2;
  int counter = 0;
  byte[] pageData = new byte[99];
  int gameState = 0;
  int lives = 6;
  protected boolean isKeyHeld = false;
  protected boolean inputLocked = false;
  protected boolean active = false;
  
  Font font = Font.getFont(32, 1, 8);
  int lineHeight = font.getHeight() - 4;
  
  byte animFrame = 0;
  byte attackPhase = 0;
  byte animStep = 0;
  byte bonus = 0;
  byte marker = 0;
  byte actorB = 0;
  short scrollX = 0;
  short moveCounter = 0;
  byte actionState = 0;
  byte actionType = -1;
  byte hint = 0;
  byte lastDir = -1;
  byte turnStep = 0;
  boolean turnStarted = false;
  short timer = 0;
  int moveEntry = -1;
  boolean hasMoved = false;
  int stepCount = 0;
  byte dialogStage = 0;
  boolean isLocked = false;
  byte actionPhase = 0;
  byte effectIndex = 0;
  boolean isWaiting = false;
  byte combo = 0;
  byte ambientType = 0;
  byte chainCount = 0;
  byte bossStage = 0;
  byte attackStep = -1;
  byte counterB = 0;
  boolean finished;
  
  static class ImageLoader
    extends Thread
  {
    private final GameCanvas owner;
    
    ImageLoader(GameCanvas le)
    {
      this.owner = le;
    }
    
    public void run()
    {
      this.owner.readPack("image.pak");
      // Clears loading only after readPack returns, so other code can poll it to know the pack is
      // read.
      this.owner.loading = 0;
    }
  }
  
  public void resetState()
  {
    phase = 0;
    attackStep = ((byte)-1);
    bossStage = 0;
    moveCounter = 0;
    scrollX = 0;
    stage = 2;
    attackPhase = 0;
    animTimer = 0;
    animFrame = 0;
    hint = 0;
    lastDir = ((byte)-1);
    lineCursor = 0;
    for (byte n = 0; n < 4; n = (byte)(n + 1)) {
      // Dropping the players lets resetGame2 rebuild them. Until then, anything reading players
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
      cardIds[n] = n;
      actionStates[n] = 0;
    }
  }
  
  public void resetGame2()
  {
    ambientType = 0;
    combo = 0;
    animStep = 0;
    bonus = 0;
    marker = 0;
    actorB = 0;
    effectIndex = 0;
    isLocked = false;
    
    counterB = 0;
    chainCount = 0;
    actionState = 0;
    this.actionPhase = 0;
    stage = 0;
    cameraX = 0;
    cameraY = 0;
    // Turn and state fields are reset only in modes 1 and 13. gameState is copied from level so
    // that restartLevel loads that map.
    if ((lastKey == 1) || (lastKey == 13))
    {
      moveEntry = -1;
      hasMoved = false;
      turnStarted = false;
      gameState = level;
      isVisible = false;
      actionType = -1;
      turnStep = 0;
      phaseTransAnimType = 0;
      phaseIndex = 0;
    }
    playerIndex = 0;
    stepCount = 0;
    selectedIndex = -1;
    isWaiting = false;
    isMoving = false;
    atBottom = false;
    atTop = false;
    isFalling = false;
    nearBottom = false;
    nearTop = false;
    isHit = false;
    isDefending = false;
    isAttacking = false;
    isVisible2 = false;
    curTurnType = 0;
    isActing = false;
    actionCreated = false;
    currentSlot = 0;
    hitCheckDelay = 0;
    menuOffset = 0;
    menuScroll = 0;
    for (byte n = 0; n < 10; n = (byte)(n + 1)) {
      inventory[n] = -1;
    }
    // Mode 5 creates only players[0], using the byte constructor. Every other mode fills all four
    // slots.
    if (lastKey == 5) {
      players[0] = new GameState((byte)9);
    } else {
      for (byte n = 0; n < 4; n = (byte)(n + 1)) {
        players[n] = new GameState();
      }
    }
    for (byte n = 0; n < 4; n = (byte)(n + 1))
    {
      targetIds[n] = -1;
      cardCooldowns[n] = 0;
      cardTimers[n] = 0;
    }
  }
  
  public void restartLevel()
  {
    resetGame2();
    isKeyHeld = false;
    active = true;
    inputLocked = false;
    dialogStage = 0;
    loadMap(gameState);
    
    if (lastKey == 1)
    {
      cursor2 = 2;
      // In mode 1 each player's path starts at its current position. This relies on loadMap having
      // set posX and posY, and on players being non-null up to playerCount.
      for (int idx = 0; idx < playerCount; idx++)
      {
        players[idx].pathX[0] = players[idx].posX;
        players[idx].pathY[0] = players[idx].posY;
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
      imgCard = Image.createImage("/pause.png");
      backgroundImage = Image.createImage("/pause2.png");
      imgBackground = Image.createImage("/monternet.png");
      boxImage = Image.createImage("/mbox.png");
      background = Image.createImage("/flash.png");
      coinIcon = Image.createImage("/xinreli.png");
      frameImage = Image.createImage("/simlife.png");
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
    imgBackground = null;
    boxImage = null;
    background = null;
    coinIcon = null;
    frameImage = null;
  }
  
  public void scrollUp()
  {
    // Never lets the page index go below zero. scrollDown has no matching upper bound outside mode
    // 11; drawTextPage clamps it when drawing.
    if (textIndex > 0) {
      textIndex--;
    }
  }
  
  public void scrollDown()
  {
    textIndex++;
    // In mode 11 paging stops at page 25 or at a page whose first entry is empty
    if ((lastKey == 11) && ((textIndex == 25) || (pageData[(textIndex * 4)] == 0))) {
      textIndex--;
    }
  }
  
  public void drawTextPage(Graphics graphics, int x, int y, int lineGap)
  {
    graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
    String text = "";
    // If the page would start past the last wrapped line, snap back to the page that holds
    // lastLine. With 4 rows per page and lastLine 9, index 3 becomes 2, showing rows 8 and 9.
    if (textIndex * cardsPerLevel > lastLine) {
      textIndex = lastLine / cardsPerLevel;
    }
    for (int row = textIndex * cardsPerLevel; (row < (textIndex + 1) * cardsPerLevel) && (row <= lastLine); row++) {
      // Shows at most cardsPerLevel rows of the current page, stopping at lastLine; each row steps
      // down by lineHeight plus lineGap. Anchor 20 is TOP|LEFT.
      graphics.drawString(lines[row], x, y + (row - textIndex * cardsPerLevel) * (lineHeight + lineGap), 20);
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
    textIndex = 0;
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
    // lastTouchX here selects the loading screen mode and lastTouchY carries the blinds progress,
    // not touch coordinates.
    if (lastTouchX == 3)
    {
      drawBlinds(graphics, 0, lastTouchY);
    }
    else if (lastTouchX == 2)
    {
      graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
      String text = "载入中．．．";
      drawOutlinedText(graphics, text, (SCREEN_W - font.stringWidth(text)) / 2, (SCREEN_H - 15) / 2, 38655, 15198183);
    }
    else if (lastTouchX == 1)
    {
      drawBlinds(graphics, 1, lastTouchY);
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
}
