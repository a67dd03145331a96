import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas
{
  byte loading = 1;
  Random random;
  GameState[] players = new GameState[4];
  int screenWidth = 240;
  int screenHeight = 320;
  short[] cellData = new short[450];
  short[][] tileMap;
  Vector effects;
  int cameraX;
  int cameraY;
  byte playerIndex;
  byte cursor;
  boolean ending;
  boolean bossMode;
  boolean isPaused;
  boolean attacking;
  boolean isAttacking;
  byte hitFlash;
  byte[] cardIds = new byte[4];
  byte[] actionStates = new byte[4];
  byte[] targetIds = new byte[4];
  int[] cardCooldowns = new int[4];
  int[] cardTimers = new int[4];
  Image[] iconImages;
  Image[] cardFrames;
  Image[] goldPowderImages;
  Image card1Image;
  Image bubbleImage;
  Image imgWeapon;
  Image alertImage;
  Image[] fireImages;
  Image backdrop;
  Image frameImage2;
  Image glowImage;
  Image angryImage;
  int frame2 = 0;
  int extraCounter = 0;
  int gameState = 0;
  int frameCounter = 0;
  byte animStep2 = 0;
  boolean busy = false;
  int delay2 = 0;
  int timer = 0;
  int effectX = 0;
  int effectY = 0;
  byte dialogStage = 0;
  byte direction = -1;
  byte currentCard = -1;
  boolean caught = false;
  boolean falling = false;
  byte bossStage = 0;
  byte attackStep = -1;
  public int delay3;
  boolean loaded;
  boolean active = false;
  int counter = 0;

  // Loads the image pack in the background, then clears the loading flag.
  static class ImageLoader extends Thread
  {
    private final GameCanvas owner;

    ImageLoader(GameCanvas le)
    {
      owner = le;
    }

    public void run()
    {
      owner.readPack("image.pak");
      owner.loading = 0;
    }
  }

  // Draws the sprite of the player at the given index with its current action frame and overlays.
  public void drawSprite(Graphics graphics, int index)
  {
    int screenX = players[index].height - cameraX;
    int screenY = players[index].gravity - cameraY;
    int direction = players[index].level;
    int pose = 0;
    if ((gameState <= 1) && (attacking == false))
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
      // While finished is set, gotoIndex counts 1..7 and then resets, clearing finished. On every
      // even count the bonus steps down, wrapping from 1 to 4, and the method returns without
      // drawing, so the sprite blinks.
      if (players[index].finished) {
        if (players[index].gotoIndex <= 6) {
          players[index].gotoIndex += 1;
        } else {
          players[index].gotoIndex = 0;
          players[index].finished = false;
        }
        if (players[index].gotoIndex % 2 == 0) {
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
    if ((delay2 > 0) && (!busy) && (index == playerIndex) && (gameState <= 1)) {
      // Levels 0 and 2 use the same frame column with a 24-pixel row difference. Levels 1 and 3
      // use a two-frame column from x=168, hence pose % 2.
      if (direction == 0)
        graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - 72 - pose * 24, screenY, 20);
      else if (direction == 1)
        graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - 168 - pose % 2 * 24, screenY - 24, 20);
      else if (direction == 2)
        graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - 72 - pose * 24, screenY - 24, 20);
      else if (direction == 3)
        graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - 168 - pose % 2 * 24, screenY, 20);
    }
    else if ((((gameState <= 1) && (!attacking)) || (players[index].voidCount == 0)) && (players[index].voidCount != 12)) {
      if (falling) {
        // The row is picked by direction / 2: levels 0 and 1 use row 0, levels 2 and 3 use row 1
        // (24 pixels up).
        graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - 48, screenY - 24 * (direction / 2), 20);
      }
      else if ((gameState > 1) || (attacking != false) || (playerIndex != index) || (frameCounter % 6 != 4)) {
        // The player who is the current boss target is not drawn until attackStep passes 6. At
        // step 6 the tile under the player loses its marker offset.
        if ((targetIds[bossStage] == index) && (attackStep <= 6)) {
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
          players[index].walkFrame %= 4;
          int frame = players[index].walkFrame;
          if (frame == 3) frame = 1;

          if (gameState <= 1) {
            byte target = indexOfCode((byte)index);
            // A nonzero stored position in cardCooldowns/cardTimers for this player's slot
            // overrides the world position for drawing. The clip must be reset to match it.
            if ((target != -1) && ((cardCooldowns[target] != 0) || (cardTimers[target] != 0))) {
              screenX = (cardCooldowns[target] - cameraX);
              screenY = (cardTimers[target] - cameraY);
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
              graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - frame * 24, screenY, 20);
            }
          }
          else if (direction == 1)
            graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - 144, screenY - 24, 20);
          else if (direction == 2) {
            if ((isPaused) && (gameState > 1)) {
              if (isInLadderZone())
                graphics.drawImage(iconImages[15], screenX - 192, screenY - 24, 20);
              else
                graphics.drawImage(iconImages[15], screenX - 72 - frame % 2 * 24, screenY - 24, 20);
            }
            else {
              graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - frame * 24, screenY - 24, 20);
            }
          }
          else if (direction == 3) {
            graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - 144, screenY, 20);
          }
          players[index].walkFrame++;
        }
      }
    }
    else if (players[index].voidCount == 1) {
      // voidCount 1 is a one-shot state, cleared here so the next frame takes the normal walking
      // path.
      players[index].voidCount = 0;
      if (falling)
        graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - 48, screenY - 24 * (direction / 2), 20);
      else if ((ending) || (bossMode)) {
        // With ending or bossMode set, only levels 0 and 2 are drawn. Other levels draw nothing in
        // this state.
        if (direction == 0) {
          if (isPaused)
            graphics.drawImage(iconImages[15], screenX - 336, screenY, 20);
          else
            graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - 144, screenY - 48, 20);
        } else if (direction == 2) {
          if (isPaused)
            graphics.drawImage(iconImages[15], screenX - 336, screenY - 24, 20);
          else
            graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - 144, screenY - 72, 20);
        }
      }
      else if (direction == 0) {
        if (isPaused) {
          if (isInLadderZone())
            graphics.drawImage(iconImages[15], screenX - 192 - pose % 2 * 24, screenY, 20);
          else
            graphics.drawImage(iconImages[15], screenX - pose * 24, screenY, 20);
        }
        else graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - 72 - pose * 24, screenY, 20);
      }
      else if (direction == 2) {
        if (isPaused) {
          if (isInLadderZone())
            graphics.drawImage(iconImages[15], screenX - 192 - pose % 2 * 24, screenY - 24, 20);
          else
            graphics.drawImage(iconImages[15], screenX - pose * 24, screenY - 24, 20);
        }
        else graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - 72 - pose * 24, screenY - 24, 20);
      }
    }
    else if (players[index].voidCount == 2) {
      if (direction == 0)
        graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - 72, screenY - 48, 20);
      else if (direction == 2)
        graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - 72, screenY - 72, 20);
    }
    else if (players[index].voidCount == 3) {
      // Entering state 3 cancels a pause and clears the current card before drawing.
      if (isPaused) {
        isPaused = false;
        currentCard = -1;
      }
      // A nonzero ifCount overrides the state pose with a fixed frame plus the status icon, and
      // returns early. Later overlays such as falling dust and glow are skipped for that frame.
      if (players[index].ifCount != 0) {
        graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - 240, screenY - direction / 2 * 24, 20);
        drawStatusIcon(graphics, index, screenX, screenY);
        return;
      }
      // Being caught shifts the sprite 5 pixels down for this frame only and starts the alert
      // animation by setting delta to at least 1.
      if (caught) {
        screenY += 5;
        caught = false;
        graphics.setClip(screenX, screenY, 24, 24);
        players[index].delta += 1;
      }
      if (direction == 0)
        graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - 168 - pose * 24, screenY - 48, 20);
      else if (direction == 2) {
        graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - 168 - pose * 24, screenY - 72, 20);
      }
      if (players[index].delta >= 1) {
        // The alert is anchored to the tile row below the player's feet: (gravity + 24) rounded
        // down to a multiple of 32, minus 12. It runs through two 42-pixel frames; delta goes back
        // to 0 once it exceeds 2.
        graphics.setClip(screenX - 9, (players[index].gravity + 24) / 32 * 32 - cameraY - 12, 42, 19);
        graphics.drawImage(alertImage, screenX - 42 * (players[index].delta - 1) - 9, (players[index].gravity + 24) / 32 * 32 - cameraY - 12, 20);
        players[index].delta += 1;
        if (players[index].delta > 2)
          players[index].delta = 0;
      }
    }
    else if (players[index].voidCount == 4) {
      if (players[index].ifCount != 0) {
        graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - 240, screenY - direction / 2 * 24, 20);
        drawStatusIcon(graphics, index, screenX, screenY);
        return;
      }
      if (direction == 0) {
        // Tile value 143 just below the player, with the feet still above that tile's top edge,
        // selects the standing frame and resets the idle count. Otherwise the idle count grows.
        if ((tileMap[((players[index].gravity + 24) / 32)][(players[index].height / 32)] == 143) && (players[index].gravity + 4 < (players[index].gravity + 24) / 32 * 32))
        {
          graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - 168 - pose * 24, screenY - 48, 20);
          players[index].moves = 0;
        } else {
          graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - 264 - pose * 24, screenY, 20);
          players[index].moves++;
        }

        // After 40 idle frames, an eight-step bubble animation runs using delta 0..7. The
        // animation then resets both delta and moves, so it repeats every 40 idle frames.
        if (players[index].moves >= 40) {
          switch (players[index].delta) {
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

          players[index].delta++;
          if (players[index].delta >= 8) {
            players[index].delta = 0;
            players[index].moves = 0;
          }
        }
      } else if (direction == 2) {
        if ((tileMap[((players[index].gravity + 24) / 32)][(players[index].height / 32)] == 143) && (players[index].gravity + 4 < (players[index].gravity + 24) / 32 * 32))
        {
          graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - 168 - pose * 24, screenY - 72, 20);
          players[index].moves = 0;
        } else {
          graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - 264 - pose * 24, screenY - 24, 20);
          players[index].moves++;
        }

        if (players[index].moves >= 40) {
          switch (players[index].delta) {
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

          players[index].delta++;
          if (players[index].delta >= 8) {
            players[index].delta = 0;
            players[index].moves = 0;
          }
        }
      }
    }
    else if (players[index].voidCount == 5) {
      if (isPaused)
        graphics.drawImage(iconImages[15], screenX - 264 - players[index].delta * 24, screenY - direction / 2 * 24, 20);
      else {
        graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - 96, screenY - 48 - players[index].delta * 24, 20);
      }
      // delta toggles between 0 and 1, alternating two frames of this pose.
      if (players[index].delta > 0) {
        players[index].delta = 0;
      }
      else players[index].delta++;

    }
    else if (players[index].voidCount == 6) {
      if (isPaused)
        graphics.drawImage(iconImages[15], screenX - 240, screenY - direction / 2 * 24, 20);
      else {
        graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - 216, screenY - direction / 2 * 24, 20);
      }
      if (players[index].ifCount != 0) {
        drawStatusIcon(graphics, index, screenX, screenY);
      }
    }
    else if (players[index].voidCount == 10) {
      int offset = 0;
      // The timer values 1..3 choose the flame frame's horizontal offset in fireImages: 0, 10 or
      // 21 pixels. The clip widens by one pixel per step.
      if (players[index].timer == 1) offset = 0; else if (players[index].timer == 2) offset = 10; else if (players[index].timer == 3) offset = 21;

      if (direction == 0) {
        if (isPaused)
          graphics.drawImage(iconImages[15], screenX - 24 * (5 + players[index].delta / 2), screenY, 20);
        else {
          graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - 24 * (12 + players[index].delta / 2), screenY - 48, 20);
          if (players[index].timer != 0) {
            graphics.setClip(screenX - 1 - (players[index].timer - 1) - players[index].delta / 2 * 9, screenY + 9, 10 + (players[index].timer - 1), 10);
            graphics.drawImage(fireImages[1], screenX - 1 - (players[index].timer - 1) - players[index].delta / 2 * 9 - offset, screenY + 9, 20);
          }
        }
      }
      else if (direction == 2) {
        if (isPaused)
          graphics.drawImage(iconImages[15], screenX - 24 * (5 + players[index].delta / 2), screenY - 24, 20);
        else {
          graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - 24 * (12 + players[index].delta / 2), screenY - 72, 20);
          if (players[index].timer != 0) {
            graphics.setClip(screenX + 15 + players[index].delta / 2 * 9, screenY + 9, 10 + (players[index].timer - 1), 10);
            graphics.drawImage(fireImages[0], screenX + 15 + players[index].delta / 2 * 9 - offset, screenY + 9, 20);
          }
        }

      }

      // States 10 and 11 last four frames (delta 0..3). They then return to voidCount 0.
      if (players[index].delta > 2) {
        players[index].voidCount = 0;
        players[index].delta = 0;
      } else {
        players[index].delta++;
      }
      // Mid-animation (delta 2) a projectile effect is spawned 12 pixels right and 5 down from the
      // player. It moves at -6 or +6 per step depending on whether the level is 0.
      if ((isPaused) && (players[index].delta == 2))
        effects.addElement(new GameState(0, players[index].height + 12, players[index].gravity + 5, direction, direction == 0 ? -6 : 6, false));
    }
    else if (players[index].voidCount == 11) {
      int offset = 0;
      // timer 4..6 selects a vertical offset in backdrop of 0, 6 or 13 pixels. The clip grows by
      // one pixel per step.
      if (players[index].timer == 4) offset = 0; else if (players[index].timer == 5) offset = 6; else if (players[index].timer == 6) offset = 13;

      if (direction == 0) {
        graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - 24 * (players[index].delta / 2), screenY - 48, 20);
        if (players[index].timer != 0) {
          graphics.setClip(screenX, screenY + 5, 7, 6 + (players[index].timer - 4));
          graphics.drawImage(backdrop, screenX, screenY + 5 - offset, 20);
        }
      } else if (direction == 2) {
        graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - 24 * (players[index].delta / 2), screenY - 72, 20);
        if (players[index].timer != 0) {
          graphics.setClip(screenX + 17, screenY + 5, 7, 6 + (players[index].timer - 4));
          graphics.drawImage(backdrop, screenX + 17, screenY + 5 - offset, 20);
        }
      }

      if (players[index].delta > 2) {
        players[index].voidCount = 0;
        players[index].delta = 0;
      } else {
        players[index].delta++;
      }
      // Unlike state 10, this spawn does not depend on isPaused.
      if (players[index].delta == 2)
        effects.addElement(new GameState(0, players[index].height + 12, players[index].gravity + 7, direction, direction == 0 ? -6 : 6, false));
    }
    else if (players[index].voidCount == 12) {
      if (players[index].delta <= 3) {
        graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - 240, screenY - 48 - direction / 2 * 24, 20);
        graphics.setClip(screenX - 5 + 24 * (direction / 2), screenY - 6, 10, 15);
        graphics.drawImage(card1Image, screenX - 5 + 24 * (direction / 2), screenY - 6, 20);
      } else {
        graphics.drawImage(iconImages[(11 + cardIds[index])], screenX - 264, screenY - 48 - direction / 2 * 24, 20);
        // Frames 4..7 expand the card effect: the clip grows each step while the image is offset
        // to pick the matching sub-frame. 22 * (direction / 2) moves it to the right side for
        // levels 2 and 3.
        if (players[index].delta == 4) { graphics.setClip(screenX - 4 + 22 * (direction / 2), screenY - 5, 8, 8); graphics.drawImage(cardFrames[0], screenX - 4 + 22 * (direction / 2), screenY - 5, 20); } else if (players[index].delta == 5) { graphics.setClip(screenX - 8 + 22 * (direction / 2), screenY - 24, 15, 24); graphics.drawImage(cardFrames[0], screenX - 8 - 8 + 22 * (direction / 2), screenY - 24, 20); } else if (players[index].delta == 6) { graphics.setClip(screenX - 13 + 22 * (direction / 2), screenY - 36, 27, 34); graphics.drawImage(cardFrames[0], screenX - 13 + 22 * (direction / 2), screenY - 36 - 24, 20); } else if (players[index].delta == 7) { graphics.setClip(screenX - 19 + 22 * (direction / 2), screenY - 52, 39, 58); graphics.drawImage(cardFrames[0], screenX - 19 - 27 + 22 * (direction / 2), screenY, 20); }
        if (players[index].delta >= 5) {
          graphics.setClip(screenX - 4, screenY, 29, 25); graphics.drawImage(cardFrames[1], screenX - 4 - (players[index].delta - 5) * 29, screenY, 20);
        }
      }

      // State 12 runs for delta 0..7, then resolves the pending event for the local player. The
      // order matters: direction or current card is set first, then applyEvent, then turn advance.
      if (players[index].delta >= 8) {
        players[index].voidCount = 0;
        players[index].delta = 0;
        if (index == playerIndex) {
          isAttacking = false;
          if (gameState > 1) {
            // In later phases hitFlash 0..5 becomes the new movement direction. 6..11, 14, 18 and
            // 19 become the active card. An existing card other than 11 is finished first.
            if ((hitFlash >= 0) && (hitFlash <= 5)) {
              this.direction = hitFlash;
            }
            else if ((hitFlash >= 6) && (hitFlash <= 11) || (hitFlash == 14) || (hitFlash == 18) || (hitFlash == 19)) {
              if (currentCard != 11)
                finishAction();
              currentCard = hitFlash;
            }

            if ((!falling) && (checkCollision(3))) bossMode = true;

          }

          applyEvent(hitFlash);
          if (gameState <= 1)
            if ((actionStates[playerIndex] != 3) || (hitFlash != 28)) {
              if ((hitFlash == 20) || (hitFlash == 22) || (hitFlash == 28) || (hitFlash == 21) || (hitFlash == 24));
              else nextTurn();
            }
            else {
              delay2 = 6;
              busy = true;
            }
        }
      }
      else players[index].delta++;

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
    if ((gameState > 1) && (isAttacking) && (players[playerIndex].voidCount != 12)) {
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
      if (players[playerIndex].yOffset > 0) {
        // The glow cycles over six frames, drawing only on frames 0..3. Frames 2 and 3 layer two
        // clipped pieces.
        if (frameCounter % 6 == 0) {
          graphics.setClip(screenX + 9, screenY + 9, 5, 6);
          graphics.drawImage(glowImage, screenX + 9, screenY + 9, 20);
        } else if (frameCounter % 6 == 1) {
          graphics.setClip(screenX + 3, screenY + 5, 15, 15);
          graphics.drawImage(glowImage, screenX - 2, screenY + 5, 20);
        } else if (frameCounter % 6 == 2) {
          graphics.setClip(screenX - 2, screenY - 1, 25, 25);
          graphics.drawImage(glowImage, screenX - 2, screenY - 16, 20);
          graphics.setClip(screenX + 9, screenY + 9, 5, 6);
          graphics.drawImage(glowImage, screenX + 9, screenY + 9, 20);
        } else if (frameCounter % 6 == 3) {
          graphics.setClip(screenX + 3, screenY + 5, 15, 15);
          graphics.drawImage(glowImage, screenX - 2, screenY + 5, 20);
          graphics.setClip(screenX - 6, screenY - 5, 33, 33);
          graphics.drawImage(glowImage, screenX - 31, screenY - 5, 20);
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
        graphics.drawImage(imgWeapon, effectX - (dialogStage - 1) / 2 * 16 - cameraX, effectY - cameraY, 20);
        if (dialogStage < 3)
          dialogStage = (byte)(dialogStage + 1);
        else
          dialogStage = 0;
      }
    }
  }
}
