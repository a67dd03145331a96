/*
 * Runs the game's single update loop. Each pass it advances a shared frame counter and sleeps a
 * delay chosen by screen. It then either steps a screen transition or handles input for the
 * current screen, and finally clears the key flags and repaints. Almost all state lives in fields
 * of the GameCanvas it is given: this thread reads the key flags set there and writes screen,
 * cursor, menu and game fields back. A screen change is requested by setting queuedScreen and
 * transitionPhase, and advancePhase then swaps the music and applies the new screen in the fixed
 * order 3, 2, 1. controlMusic manages one MIDI Player, and the loop ends when screen 99 clears
 * engineRunning and calls the midlet's exit.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Holds only a few fields of its own (music flag, player, reveal counter, timing). Everything the
 * screens share is read from and written to the canvas, so changes here must keep the canvas field
 * meanings used by its drawing code.
 */
public class GameLoopThread extends Thread {


  /**
   * Source of every key flag and of all screen and game state. run dereferences it on its first
   * check, so it must be set before the thread starts.
   */
  GameCanvas canvas = null;
  /**
   * Used only to call exit() once screen 99 has stopped and released the music.
   */
  Game midlet = null;
  /**
   * Created when a finished game has ended with canvas.ended still false. The screen then switches
   * straight to 11 while the form is shown.
   */
  NameEntryForm nameEntryForm;

  /** 帧间睡眠间隔 */
  int sleepInterval = 80;
  /**
   * Counts frames while a memory-game pair is revealed. It is reset to 0 after 3 frames, so the
   * reveal lasts three loop passes.
   */
  int revealTicks = 0;

  /**
   * Timestamp kept by throttle between calls. It starts at 0, so the first throttle call sees a
   * huge gap and sleeps only 1 ms.
   */
  long lastTime;
  long currentTime;

  /**
   * The one loaded track, or null when none is loaded. Commands 0 and 4 assign a new player, and
   * command 3 releases it and sets it back to null.
   */
  Player player = null;
  /**
   * Changed only by the music setting screen 10. Command 1 checks it before starting playback, and
   * advancePhase reads it to place that screen's cursor.
   */
  boolean musicEnabled = true;

  /**
   * Only stores the two references. The loop begins when the caller invokes start(), which runs
   * run() on this thread.
   */
  public GameLoopThread(GameCanvas canvas,Game midlet)
  {
    this.canvas = canvas;
    this.midlet = midlet;
  }


  /**
   * Handles five commands: 0 and 4 load one of two MIDI resources, 1 starts the loaded track
   * looping, 2 stops it and 3 releases it. Any other value does nothing. Every exception is
   * printed and swallowed, so a missing resource or audio failure never stops the game loop.
   */
  public void controlMusic(int command)
  {
    try
    {
      switch(command)
      {
        case 0:   //加载当前地图背景音乐
        {
          // realize and prefetch acquire the decoder and data now, so a later command 1 can start
          // without that delay. advancePhase sends 2 and 3 just before a load, so the previous
          // player is released first.
          player = Manager.createPlayer(this.getClass().getResourceAsStream("/gameBack.mid"), "audio/midi");
          player.realize();
          player.prefetch();
          break;
        }

        case 1:   //播放并循环背景音乐
        {
          // With no track loaded this is a no-op. With musicEnabled false the prefetched track
          // stays silent, and run will ask again on later frames.
          if(player != null)
          {
            if(musicEnabled)
            {
              // A loop count of -1 makes the Player repeat without end until stopped.
              player.setLoopCount(-1);
              player.start();
            }
          }
          break;
        }

        case 2:   //停止背景音乐
        {
          // Only a player in the STARTED state is stopped. A null or merely prefetched player is
          // left alone.
          if( (player != null) && (player.getState() == Player.STARTED))
            player.stop();
          break;
        }

        case 3:   //卸载音乐
        {
          if(player != null)
          {
            // deallocate then close frees the decoder and the resource. The null makes later
            // commands 1 and 2 do nothing until a new load.
            player.deallocate();
            player.close();
            player = null;
            // Only a hint to the VM to reclaim the released player now.
            System.gc();
          }
          break;
        }

        case 4:   //战斗音乐
        {
          // Same load sequence as command 0 with the other resource. advancePhase picks this one
          // when the target is the game screen during a battle (gameState above 1, stage not 2).
          player = Manager.createPlayer(this.getClass().getResourceAsStream("/game1.mid"), "audio/midi");
          player.realize();
          player.prefetch();
          break;
        }
      }
    }
    catch(Exception e) {System.out.println(e.toString());}

  }

  /**
   * Sleeps the calling thread for the given time. An interruption is printed and ignored, so the
   * loop always continues. run calls this once per frame with a fixed delay, so frame time is that
   * delay plus the frame's own work.
   */
  public void pause(long millisec) {
    try {
      Thread.currentThread().sleep(millisec);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Sleeps so that calls come about sleepInterval ms apart, counting the time since the previous
   * call. It shares lastTime and currentTime with nothing else in this class.
   */
  protected void throttle()
  {
    currentTime = System.currentTimeMillis();
    // Elapsed time above sleepInterval gives a 1 ms sleep, otherwise the remainder. Example with
    // sleepInterval 80: last call at 1000 and now 1030 gives 80 - 30 = 50 ms; 1100 gives 1 ms;
    // exactly 1080 gives 0.
    int sleepTime = ((currentTime-lastTime) > sleepInterval) ? 1 : sleepInterval - (int)(currentTime-lastTime);
    try
    {
      Thread.currentThread().sleep(sleepTime);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // lastTime takes the time read before sleeping, so the sleep itself is counted in the next
    // call's elapsed time.
    lastTime = currentTime;
  }



  // Screen transition: phase 3 counts up and swaps the music, phase 2 applies the
  // requested state, phase 1 counts down until the transition ends.
  public void advancePhase()
  {
    // Phase 3 takes 17 frames. transitionTick goes from 1 to 17, and the test above 16 passes on
    // the 17th frame. The tick is assumed to start at 0, which phases 2 and 1 leave behind.
    if(canvas.transitionPhase == 3){
      canvas.transitionTick++;
      if (canvas.transitionTick == 1)
      {
        // The music swap happens once, on the first frame of phase 3. The current track is stopped
        // and released for every target, so a target other than 1 ends up with no player loaded.
        controlMusic(2);
        controlMusic(3);
        // Only the game screen (1) gets a new track. Battles outside stage 2 use the battle
        // resource (command 4), and everything else uses the background one (command 0). The track
        // is only prefetched here, and the game screen starts it later through command 1.
        if(canvas.queuedScreen == 1)
        {
          if(canvas.gameState > 1 && canvas.stage!=2)
            controlMusic(4);
          else
            controlMusic(0);
        }
      }
      // transitionTick is not reset on leaving phase 3. Phase 2 clears it on the next frame.
      if (canvas.transitionTick >16)
        canvas.transitionPhase--;
    }
    else if (canvas.transitionPhase == 2){
      // Phase 2 lasts exactly one frame. It prepares the target screen's fields before that
      // screen's first input pass.
      canvas.transitionPhase--;
      // Target state 0 ends the transition at once and skips the phase 1 count, because the
      // transitionPhase-- above is overwritten.
      if (canvas.queuedScreen == 0)
      {
        canvas.transitionPhase = 0;
      }
      else if(canvas.queuedScreen == 3)
      {
        // Entering the main menu always stops any slide and selects the first item. The menu entry
        // delay comes from screenTick, which callers set to 0 separately.
        canvas.menuSlideDir = 0;
        canvas.mainMenuItem = 0;
      }
      else if(canvas.queuedScreen == 5)
      {
        // Screens 5 and 6 in locked state (mode 0) show a message instead of a list, wrapped into
        // pages of 4 lines with width argument 107. Menu items 5 and 6 set the mode to 1 before
        // the transition when unlockedModes allows it, and then this wrap is skipped.
        if(canvas.challengeMode == 0)
        {
          canvas.linesPerPage = 4;
          canvas.wrapText(canvas.modeLockedText,107);
        }
      }
      else if(canvas.queuedScreen == 6)
      {
        if(canvas.casualMode  == 0)
        {
          canvas.linesPerPage = 4;
          canvas.wrapText(canvas.idleLockedText,107);
        }
      }
      else if(canvas.queuedScreen == 8)
      {
        // The text set by menu item 3 is wrapped here, on the last frame before screen 8 becomes
        // current, with the same 4-line page and width 107.
        canvas.linesPerPage = 4;
        canvas.wrapText(canvas.title,107);
      }
      else if(canvas.queuedScreen == 10)//music setting
      {
        // Cursor 0 stands for music on and 1 for off. Screen 10 writes musicEnabled back from the
        // cursor the same way.
        if(musicEnabled)
          canvas.cursor2 = 0;
        else
          canvas.cursor2 = 1;
      }
      else if(canvas.queuedScreen == 20)
      {
        // Cursor 0 is shown for hintsOn 1, and any other value shows cursor 1.
        if(canvas.hintsOn == 1)
          canvas.cursor2 = 0;
        else
          canvas.cursor2 = 1;
      }

      // queuedScreen becomes the current state only here. Setting it to -1 marks that no transition
      // is pending.
      canvas.currentScreen = canvas.queuedScreen;
      canvas.queuedScreen = -1;
      // Phase 1 counts up from this 0.
      canvas.transitionTick = 0;
    }
    else if (canvas.transitionPhase == 1){
      // Phase 1 also takes 17 frames. A full transition is therefore 17 + 1 + 17 = 35 loop passes,
      // except one to screen 0, which ends after phase 2. Clearing the tick leaves it at 0 for the
      // next phase 3.
      canvas.transitionTick++;
      if(canvas.transitionTick >16){
        canvas.transitionTick = 0;
        canvas.transitionPhase--;
      }
    }
  }


  /**
   * Each pass runs four steps in order: frame counter, sleep, then a transition step or the
   * current screen's input handling, then key reset and repaint. Keeping the key reset after the
   * handling is what lets each screen see the flags for this frame.
   */
  public void run() {
    // engineRunning is checked once per pass. Screen 99 clears it and also returns at once, so
    // nothing after it runs.
    while (canvas.engineRunning) {
      // The shared frame counter freezes while systemPaused is set. Values derived from it, such as
      // the frameCounter % 3 picks below, then stay fixed.
      if(!canvas.systemPaused)
        canvas.frameCounter++;
      // The counter wraps to 0 once it passes 9999, so code reading it sees 0 to 9999. The check
      // runs even while paused, when the counter does not move.
      if(canvas.frameCounter > 9999)
        canvas.frameCounter = 0;
      // Splash screens -3 to -1 sleep sleepInterval (80 ms), and every other screen sleeps 20 ms.
      // The exception is gameState above 1, which sleeps 30 ms and is tested regardless of screen,
      // so menus opened from a battle also use 30 ms.
      if((canvas.currentScreen == -3) || (canvas.currentScreen == -2) || (canvas.currentScreen == -1))
        pause(sleepInterval);
      else if(canvas.gameState > 1)
        pause(30);
      else
        pause(20);
      // While a transition runs, no screen handles input. resetKeys at the end of the pass still
      // clears the flags, so presses during the 35 transition frames are dropped.
      if (canvas.transitionPhase != 0) {
        advancePhase();
      } else {
        // Screen 99 is set directly by main menu item 7 and acts on the next pass outside a
        // transition. The order matters: music is stopped and released before the midlet exits.
        if (canvas.currentScreen == 99) {
          // 关闭所有音乐并退出游戏
          controlMusic(2);
          controlMusic(3);
          canvas.engineRunning = false;
          // The return skips resetKeys and repaint for this last pass, and the thread ends.
          midlet.exit();
          return;
        }
        // A system pause overrides every screen: only the right soft key clears it, and all other
        // keys are ignored until then.
        if (canvas.systemPaused)
        {
          if (canvas.rightSoftKeyPressed == 1)
          {
            canvas.systemPaused = false;
          }
        }
        else if (canvas.currentScreen == -3) {
          // The splash chain reuses screenTick as a frame counter. It shows -3 for 21 frames, -2
          // for 11 and -1 for 16, then starts a transition to state 0.
          canvas.screenTick++;
          if (canvas.screenTick > 20) {
            canvas.currentScreen = -2;
            canvas.screenTick = 0;
          }
        }
        else if (canvas.currentScreen == -2) {
          canvas.screenTick++;
          if (canvas.screenTick > 10) {
            canvas.currentScreen = -1;
            canvas.screenTick = 0;
          }
        } else if (canvas.currentScreen == -1) {
          canvas.screenTick++;
          if (canvas.screenTick > 15) {
            // Screen 0 is reached through a phase 3 transition, so the splash track slot is
            // released and 17 frames pass before loading begins.
            canvas.queuedScreen = 0;
            // screenTick is left at -1 here. State 0 ignores it, and the transition to state 3
            // sets it back to 0.
            canvas.screenTick = -1;
            canvas.transitionPhase = 3;
          }
        } else if (canvas.currentScreen == 0) {
          //游戏加载画面
          if(canvas.loading > 0)
          {
            // Loading runs while canvas.loading is above 0. loaderStarted makes sure
            // imageLoader.start() is called only once, however many frames the load takes.
            if(!canvas.loaderStarted)
            {
              canvas.loaderStarted = true;
              canvas.imageLoader.start();
            }
          }
          else
          {
            // When loading is 0 or below, the loader reference is dropped and the main menu is
            // queued at phase 2. This skips phase 3, so no fade-out and no music swap happen on
            // this step.
            canvas.imageLoader = null;
            canvas.queuedScreen = 3;
            canvas.screenTick = 0;
            canvas.transitionPhase = 2;
          }
        } else if (canvas.currentScreen == 3) {
          // main menu: the menu scrolls one item per animation run
          if(canvas.screenTick < 7)
            canvas.screenTick++;
          // menuSlideDir 1 scrolls left and 2 scrolls right. Each frame moves one step and sets
          // menuSlideX/menuCursorLift as the animation offsets: 15/15, then 30/25, then 40/15, then
          // 46/0.
          if (canvas.menuSlideDir > 0) {
            // During a slide screenTick goes from 7 to 11, one step per frame. At 11 the reset
            // block below runs in the same pass, so menuSlideX and menuCursorLift are back to 0
            // before repaint, while menuCursorFrame keeps 1 or 3.
            canvas.screenTick++;
            if (canvas.screenTick == 8) {
              canvas.menuSlideX = 15;
              canvas.menuCursorLift = 15;
            } else if (canvas.screenTick == 9) {
              canvas.menuSlideX = 30;
              canvas.menuCursorLift = 25;
            } else if (canvas.screenTick == 10) {
              canvas.menuSlideX = 40;
              canvas.menuCursorLift = 15;
            } else if (canvas.screenTick == 11) {
              canvas.menuSlideX = 46;
              canvas.menuCursorLift = 0;
            }
            // menuCursorFrame picks the arrow image. Values 0 and 2 are shown while moving, and 1 and 3
            // on the last frame.
            if (canvas.screenTick < 11) {
              if (canvas.menuSlideDir == 1) {
                canvas.menuCursorFrame = 0;
              } else {
                canvas.menuCursorFrame = 2;
              }
            } else {
              if (canvas.menuSlideDir == 1) {
                canvas.menuCursorFrame = 1;
              } else {
                canvas.menuCursorFrame = 3;
              }
            }
          }
          // The slide ends by moving mainMenuItem with wraparound. The number of reachable items
          // depends on state: all menuItems while a game runs and isIdle() is true, one fewer
          // while a game runs otherwise, and three fewer with no game. Example with 10 entries: no
          // game reaches items 0 to 7, a game reaches 0 to 8, and an idle game reaches 0 to 9.
          if (canvas.screenTick >= 11) {
            canvas.menuSlideX = 0;
            canvas.menuCursorLift = 0;
            canvas.screenTick = 7;
            if (canvas.menuSlideDir == 1)
            {
              // Moving left from item 0 wraps to the last reachable item. Example with 10 entries
              // and no game running: 0 becomes 7.
              canvas.mainMenuItem--;
              if(canvas.gameInProgress)
              {
                if(canvas.mainMenuItem <0)
                {
                  if(canvas.isIdle())
                    canvas.mainMenuItem = canvas.menuItems.length-1;
                  else
                    canvas.mainMenuItem = canvas.menuItems.length-2;
                }
              }
              else
              {
                if(canvas.mainMenuItem < 0)
                  canvas.mainMenuItem = canvas.menuItems.length-3;
              }
            }
            else if (canvas.menuSlideDir == 2) {
              canvas.mainMenuItem++;
              if(canvas.gameInProgress)
              {
                if(canvas.isIdle() && (canvas.mainMenuItem > (canvas.menuItems.length-1)))
                  canvas.mainMenuItem = 0;
                else if((!canvas.isIdle()) && (canvas.mainMenuItem > (canvas.menuItems.length-2)))
                  canvas.mainMenuItem = 0;
              }
              else
              {
                if(canvas.mainMenuItem > (canvas.menuItems.length-3))
                  canvas.mainMenuItem = 0;
              }
            }
            // Clearing menuSlideDir allows the next left or right press to start a new animation.
            canvas.menuSlideDir = 0;
          } else if ((canvas.leftPressed == 1)&&(canvas.screenTick == 7)) {
            // A slide starts only when the menu is at rest (screenTick 7). Keys pressed during the
            // entry delay or mid-slide are therefore dropped.
            canvas.menuSlideDir = 1;
            canvas.screenTick = 7;
          } else if ((canvas.rightPressed == 1)&&(canvas.screenTick == 7)) {
            canvas.menuSlideDir = 2;
            canvas.screenTick = 7;
          } else if (((canvas.leftSoftKeyPressed != 1)&&(canvas.firePressed != 1))||(canvas.screenTick != 7)) {
            // back to the running game
            if (canvas.gameInProgress && canvas.rightSoftKeyPressed == 1) {
              // This branch runs when no confirm key is pressed, or while the menu is not at rest.
              // Only the right soft key acts then, and only with a game in progress: it returns to
              // the game screen without resetting it.
              canvas.queuedScreen = 1;
              canvas.transitionPhase = 3;
              // Stage 2 resets the cursor and actions. Other stages restore the cursor and action
              // values saved when the menu was opened (lineCursor, savedSlideDir, savedPanelSlide).
              if(canvas.stage == 2)
              {
                canvas.cursor2 = 0;
                canvas.panelSlideDir = 0;
                canvas.panelSlide = -1;
              }
              else
              {
                // For board play (stage 0) the game's text is wrapped again before returning,
                // because screens opened from the menu may have called wrapText. A help phase uses
                // 10-line pages at width 165 and helpTexts[phase - 3]; for example, phase 5 shows
                // helpTexts[2]. When no help phase is active and the text panel is open, the game
                // message is rewrapped with 5-line pages at width 107.
                if (canvas.stage == 0) {
                  if (canvas.phase != 0) {
                    canvas.linesPerPage = 10;
                    if (canvas.phase != 28 && canvas.phase != 35) {
                      canvas.wrapText(canvas.helpTexts[canvas.phase - 3],165);
                    } else {
                      canvas.wrapText(canvas.helpTexts[4],165);
                    }
                  } else if (!canvas.isVisible) {
                    canvas.linesPerPage = 5;
                    canvas.wrapText(canvas.message,107);
                  }
                }
                canvas.cursor2 = canvas.lineCursor;
                canvas.panelSlideDir = canvas.savedSlideDir;
                canvas.panelSlide = canvas.savedPanelSlide;
              }
            }
          } else if (canvas.mainMenuItem == 0) {
            // Confirm on a resting menu picks the screen by item: 0 new game, 1 screen 13, 2
            // settings screen 21, 3 text screen 8, 4 screen 11, 5 and 6 the mode lists, 7 exit, 8
            // back to the game, 9 screen 12. Every item except 7 goes through a phase 3
            // transition.
            canvas.panelSlideDir = 0;
            canvas.panelSlide = -1;
            canvas.queuedScreen = 1;
            // resetState() runs before the transition, so a new game is set up when the game screen
            // is applied.
            canvas.resetState();
            canvas.transitionPhase = 3;
          } else if (canvas.mainMenuItem == 1) {
            canvas.queuedScreen = 13;
            canvas.cursor2 = 0;
            canvas.panelSlideDir = 0;
            canvas.panelSlide = -1;
            canvas.transitionPhase = 3;
          } else if (canvas.mainMenuItem == 2) {
            canvas.panelSlideDir = 0;
            canvas.panelSlide = -1;
            canvas.queuedScreen = 21;
            canvas.transitionPhase = 3;
            canvas.cursor2 = 0;
          } else if (canvas.mainMenuItem == 3) {
            canvas.panelSlideDir = 0;
            canvas.panelSlide = -1;
            // The text for screen 8 is put into canvas.title here, advancePhase wraps it on the
            // phase 2 frame, and leaving screen 8 sets title back to null.
            canvas.queuedScreen = 8;
            canvas.transitionPhase = 3;
            canvas.title = "【背景故事】\n   相传，有一只神奇的棋盘，只有玩到终点的人，才是真正的勇者…\n【按键指南】\n2、4、6、8：四向移动/四向选择\n5：攻击/摇骰子/使用卡片\n7：卡片类型选择\n0：查看棋盘全局\n#：快速存档\n右功能键：卡片菜单\n左功能键：返回主菜单\n【棋格介绍】\n     ：冒险关卡，是个充满卡片、金钱和危险的地方。\n     ：小游戏点，只要完成游戏，就有相应奖励。\n     ：冒险关卡跳跃点，关卡的出口对应不同的跳跃点。\n     ：奖励点，只要运气够好，会送上非常丰厚的奖励。\n     ：惩罚点，运气很糟的话，会遇上很不幸的事。\n     ：树妖的卡片店，可进行卡片买卖。\n     ：棋子在冒险关卡中死亡，或者在棋盘上进入死亡点，都会返回上一个死亡点。\n服务电话：\n0000-0000000\n000000000000\n服务邮箱：\nservice@company.example";
          } else if (canvas.mainMenuItem == 4) {
            canvas.panelSlideDir = 0;
            canvas.panelSlide = -1;
            canvas.queuedScreen = 11;
            canvas.transitionPhase = 3;
            canvas.menuCursor = 0;
          } else if (canvas.mainMenuItem == 5) {
            canvas.panelSlideDir = 0;
            canvas.panelSlide = -1;
            canvas.queuedScreen = 5;
            canvas.transitionPhase = 3;
            canvas.cursor2 = 0;
            // unlockedModes 1 or 3 opens this screen with its list unlocked. Values 2 or 3 do the
            // same for state 6.
            if ((canvas.unlockedModes == 1)||(canvas.unlockedModes == 3)) {
              canvas.challengeMode = 1;
            }
          } else if (canvas.mainMenuItem == 6) {
            canvas.panelSlideDir = 0;
            canvas.panelSlide = -1;
            canvas.queuedScreen = 6;
            canvas.transitionPhase = 3;
            canvas.cursor2 = 0;
            if ((canvas.unlockedModes == 2)||(canvas.unlockedModes == 3)) {
              canvas.casualMode = 1;
            }
          } else if (canvas.mainMenuItem == 7) {
            // Exit uses no transition. The next pass sees screen 99, stops and releases the music,
            // and calls the midlet's exit.
            canvas.currentScreen = 99;
          } else if (canvas.mainMenuItem == 8) {
            canvas.queuedScreen = 1;
            canvas.transitionPhase = 3;
            // Same as returning with the right soft key, but without rewrapping the stage 0 text.
            if(canvas.stage == 2)
            {
              canvas.cursor2 = 0;
              canvas.panelSlideDir = 0;
              canvas.panelSlide = -1;
            }
            else
            {
              canvas.cursor2 = canvas.lineCursor;
              canvas.panelSlideDir = canvas.savedSlideDir;
              canvas.panelSlide = canvas.savedPanelSlide;
            }
          } else if (canvas.mainMenuItem == 9) {
            canvas.panelSlideDir = 0;
            canvas.panelSlide = -1;
            canvas.cursor2 = 0;
            canvas.queuedScreen = 12;
            canvas.transitionPhase = 3;
          }
        } else if (canvas.currentScreen == 5) {
          // The list in state 5 has six entries (0 to 5) and wraps at both ends. Up/down work only
          // when challengeMode is 1.
          if ((canvas.upPressed == 1)&&(canvas.challengeMode == 1)) {
            if (canvas.cursor2 <= 0) {
              canvas.cursor2 = 5;
            } else {
              canvas.cursor2--;
            }
          } else if ((canvas.downPressed == 1)&&(canvas.challengeMode == 1)) {
            if (canvas.cursor2 >= 5) {
              canvas.cursor2 = 0;
            } else {
              canvas.cursor2++;
            }
          } else if (canvas.rightSoftKeyPressed == 1) {
            // Leaving resets challengeMode to 0, so the next visit recomputes the lock from
            // unlockedModes in menu item 5.
            canvas.queuedScreen = 3;
            canvas.transitionPhase = 3;
            canvas.challengeMode = 0;
          } else if (((canvas.leftSoftKeyPressed == 1)||(canvas.firePressed == 1))&&(canvas.challengeMode == 1)) {
            // The cursor maps to gameState as 0 to 2, 1 to 4, 2 to 3, and 3, 4 and 5 to 5, 6 and
            // 7. Each value is above 1, so the stage runs as a battle: 30 ms frames, battle music
            // and the adventure input branch.
            if (canvas.cursor2 == 1) {
              canvas.gameState = 4;
            } else if (canvas.cursor2 == 2) {
              canvas.gameState = 3;
            } else {
              canvas.gameState = canvas.cursor2+2;
            }
            // A challenge is single-player. The player slots are cleared before restartLevel,
            // which is then expected to fill players[0], as the next lines write to it.
            canvas.playerCount = 1;
            canvas.createLists();
            for (byte i = 0; i < 4; i++) {
              if (canvas.players[i] != null) {
                canvas.players[i] = null;
              }
            }
            canvas.restartLevel();
            for (byte i = 0; i < 3; i++) {
              canvas.exitOpen[i] = 0;
            }
            // tutorialSeen 1 skips the tutorial-text state that the adventure input branch handles
            // while it is 0.
            canvas.players[0].tutorialSeen = 1;
            canvas.bandOffset = 0;
            canvas.horizonY = 80;
            canvas.isVisible = true;
            canvas.queuedScreen = 1;
            canvas.transitionPhase = 3;
            canvas.animFrame = 0;
            canvas.phase = 0;
          }
        } else if (canvas.currentScreen == 6) {
          if ((canvas.upPressed == 1)&&(canvas.casualMode == 1)) {
            if (canvas.cursor2 <= 0) {
              canvas.cursor2 = 3;
            } else {
              canvas.cursor2--;
            }
          } else if ((canvas.downPressed == 1)&&(canvas.casualMode == 1)) {
            if (canvas.cursor2 >= 3) {
              canvas.cursor2 = 0;
            } else {
              canvas.cursor2++;
            }
          } else if (canvas.rightSoftKeyPressed == 1) {
            canvas.queuedScreen = 3;
            canvas.transitionPhase = 3;
            canvas.casualMode = 0;
          } else if (((canvas.leftSoftKeyPressed == 1)||(canvas.firePressed == 1))&&(canvas.casualMode == 1)) {
            // Casual games run as board mode (gameState 1) with 2 players. The mini game flags are
            // set after restartLevel.
            canvas.gameState = 1;
            canvas.playerCount = 2;
            canvas.createLists();
            for (byte i = 0; i < 4; i++) {
              if (canvas.players[i] != null) {
                canvas.players[i] = null;
              }
            }
            canvas.restartLevel();
            // The cursor picks the mini game. Each one sets its own flag (inLinkGame, inMemoryGame,
            // inCoinGame, inFishGame) before its setup call. Later code decides which game is
            // running from these flags.
            if (canvas.cursor2 == 0) {
              canvas.inLinkGame = true;
              canvas.startLinkGame();
            } else if (canvas.cursor2 == 1) {
              canvas.inMemoryGame = true;
              canvas.startMemoryGame();
            } else if (canvas.cursor2 == 2) {
              canvas.inCoinGame = true;
              canvas.startCoinGame();
            } else if (canvas.cursor2 == 3) {
              canvas.inFishGame = true;
              canvas.startFishGame();
            }
            // Phase, animation counters and visibility are cleared after the mini game setup, so
            // the game screen starts with no help dialog open.
            canvas.phase = 0;
            canvas.animFrame = 0;
            canvas.frame = 0;
            canvas.isVisible = true;
            canvas.queuedScreen = 1;
            canvas.transitionPhase = 3;
          }
        } else if ((canvas.currentScreen != 8)&&(canvas.currentScreen != 11)) {
          if (canvas.currentScreen == 10)//music setting
          {
            // Left and right toggle the cursor between 0 (on) and 1 (off). The toggle and a soft
            // key can act in the same pass.
            if((canvas.leftPressed == 1) || (canvas.rightPressed == 1))
              canvas.cursor2 = ++canvas.cursor2 % 2;
            // Back leaves musicEnabled unchanged and returns to the settings screen 21.
            if (canvas.rightSoftKeyPressed == 1) {
              canvas.cursor2 = 0;
              canvas.queuedScreen = 21;
              canvas.transitionPhase = 3;
            } else if ((canvas.leftSoftKeyPressed == 1)||(canvas.firePressed == 1))
            {
              canvas.queuedScreen = 21;
              canvas.transitionPhase = 3;
              // Only the flag changes here. The track is loaded and started later by the game
              // screen through command 1, which checks this flag.
              if(canvas.cursor2 == 0)
                musicEnabled = true;
              else
                musicEnabled = false;

              canvas.cursor2 = 0;
            }
          }
          else if (canvas.currentScreen == 20)
          {
            // Unlike screen 10, a left or right press here blocks the soft keys for that pass,
            // because the toggle takes its else branch.
            if((canvas.leftPressed != 1) && (canvas.rightPressed != 1))
            {
              if (canvas.rightSoftKeyPressed == 1) {
                canvas.cursor2 = 0;
                canvas.queuedScreen = 21;
                canvas.transitionPhase = 3;
              } else if ((canvas.leftSoftKeyPressed == 1)||(canvas.firePressed == 1))
              {
                canvas.queuedScreen = 21;
                canvas.transitionPhase = 3;
                // Cursor 0 selects hintsOn 1 and cursor 1 selects 0. This is the reverse of how
                // the cursor was set in advancePhase.
                if(canvas.cursor2 == 0)
                  canvas.hintsOn = 1;
                else
                  canvas.hintsOn = 0;

                canvas.cursor2 = 0;
              }
            }
            else
            {
              canvas.cursor2 = ++canvas.cursor2 % 2;
            }
          }
          else if (canvas.currentScreen == 21)//游戏设置
          {
            // Settings has two rows. Up or down toggles the cursor with % 2, and confirm is
            // ignored in a pass where either is pressed.
            if((canvas.downPressed != 1) && (canvas.upPressed != 1))
            {
              if (canvas.rightSoftKeyPressed == 1) {
                canvas.queuedScreen = 3;
                canvas.transitionPhase = 3;
              } else if ((canvas.leftSoftKeyPressed == 1)||(canvas.firePressed == 1))
              {
                canvas.transitionPhase = 3;
                // Cursor 0 opens the music setting (10) and 1 opens the hints setting (20).
                if(canvas.cursor2 == 0)
                  canvas.queuedScreen = 10;
                else
                  canvas.queuedScreen = 20;

                canvas.cursor2 = 0;
              }
            }
            else
            {
              canvas.cursor2 = ++canvas.cursor2 % 2;
            }
          }
          else if ((canvas.currentScreen != 12)&&(canvas.currentScreen != 13))
          {
            if (canvas.currentScreen == 1) {
              if (canvas.systemPaused)
              {
                if (canvas.rightSoftKeyPressed == 1) {
                  canvas.systemPaused = false;
                }
              }
              else if (canvas.stage == 2) {
                // Stage 2 is the game setup panel, with row 0 for the player count and row 1 for
                // the level. Its confirm acts only once panelSlide has reached 6.
                if ((canvas.leftSoftKeyPressed != 1)&&(canvas.firePressed != 1)) {
                  if (canvas.rightSoftKeyPressed == 1) {
                    // Backing out of setup clears gameInProgress, which removes the return and
                    // save items from the main menu's reachable range.
                    canvas.gameInProgress = false;
                    canvas.subCursor = 0;
                    canvas.panelSlideDir = 0;
                    canvas.queuedScreen = 3;
                    canvas.screenTick = 0;
                    canvas.transitionPhase = 3;
                  } else if ((canvas.upPressed != 1)&&(canvas.downPressed != 1)) {
                    // Left and right change the value of the row under subCursor, and up or down
                    // switch rows.
                    if ((canvas.leftPressed == 1)||(canvas.rightPressed == 1)) {
                      if (canvas.subCursor == 0) {
                        if(canvas.leftPressed == 1)
                        {
                          // The player count cycles through 2, 3 and 4. Example: 2 pressed left
                          // becomes 1, which wraps to 4.
                          canvas.playerCount--;
                          if (canvas.playerCount < 2) {
                            canvas.playerCount = 4;
                          }
                        }
                        else
                        {
                          canvas.playerCount++;
                          if (canvas.playerCount > 4) {
                            canvas.playerCount = 2;
                          }
                        }
                      } else if (canvas.subCursor == 1) {
                        // The level toggles between 0 and 1, and gameState copies it, so setup
                        // always leaves board mode (gameState 1 or below).
                        canvas.level++;
                        canvas.level %= 2;
                        canvas.gameState = canvas.level;
                      }
                    }
                  } else {
                    canvas.subCursor++;
                    canvas.subCursor %= 2;
                  }
                } else if (canvas.panelSlide == 6) {
                  // Confirm stores the opening message, which stage 1 wraps on its own confirm.
                  // panelSlideDir 1 is set along with fresh slots from resetSlots.
                  canvas.panelSlideDir = 1;
                  canvas.resetSlots();
                  canvas.subCursor = 0;
                  canvas.message = " 欢迎进入勇敢者的游戏世界。这片丛林，只有突破所有难题，到达终点，才是真正的勇者。游戏轮流进行，轮到你的时候，你可以使用骰子前进或者选择使用卡片，但，选择只有一次。起点的勇者们啊，当丢出骰子，游戏正式启动，今后你们必须学会自己面对困难...";
                }
              } else if (canvas.stage == 1) {
                if ((canvas.leftSoftKeyPressed != 1)&&(canvas.firePressed != 1)) {
                  if (canvas.rightSoftKeyPressed == 1) {
                    // Stage 1 is the player setup list. subCursor picks a player row from 0 to
                    // playerCount - 1, and right soft clears the row and sets panelSlideDir 1.
                    canvas.panelSlideDir = 1;
                    canvas.subCursor = 0;
                  }
                  else if (canvas.upPressed == 1) {
                    // Up from row 0 wraps to the last player row.
                    canvas.subCursor--;
                    if (canvas.subCursor < 0) {
                      canvas.subCursor = (byte) (canvas.playerCount-1);
                    }
                  } else if (canvas.downPressed == 1) {
                    canvas.subCursor++;
                    if (canvas.subCursor >= canvas.playerCount) {
                      canvas.subCursor = 0;
                    }
                  }
                  // 角色选择：检查是否有重复角色，有则跳过并重新匹配
                  else if (canvas.leftPressed == 1) {
                    // playerColors holds -1 to 3, and -1 marks a player who gets an AI type on
                    // confirm. Moving left to -1 is skipped when every player would then be -1,
                    // which keeps at least one player not at -1. Example with 2 players where
                    // player 1 is -1: player 0 moving from 0 reaches -1, is pushed to -2, and
                    // wraps to 3.
                    canvas.playerColors[canvas.subCursor]--;
                    if (canvas.playerColors[canvas.subCursor] == -1) {
                      for (int k = 0; k < canvas.playerCount && canvas.playerColors[k] == -1; k++) {
                        if (k == canvas.playerCount - 1) {
                          canvas.playerColors[canvas.subCursor]--;
                        }
                      }
                    }
                    // Below -1 wraps to 3.
                    if (canvas.playerColors[canvas.subCursor] < -1) {
                      canvas.playerColors[canvas.subCursor] = 3;
                    }
                    if (canvas.subCursor > 0) {
                      // Later rows skip values already used by earlier rows, though -1 may repeat.
                      // k = -1 restarts the scan from row 0 after each step, and -2 wraps to 3.
                      // Example: row 0 holds 2 and row 1 moves left from 3 to 2, which clashes and
                      // becomes 1.
                      for (int k = 0; k < canvas.subCursor; k++) {
                        if (canvas.playerColors[canvas.subCursor] == canvas.playerColors[k] && canvas.playerColors[canvas.subCursor] != -1) {
                          canvas.playerColors[canvas.subCursor]--;
                          k = -1;
                        }
                        if (canvas.playerColors[canvas.subCursor] < -1) {
                          canvas.playerColors[canvas.subCursor] = 3;
                        }
                      }
                    }
                    canvas.fixDuplicateControl();
                  } else if (canvas.rightPressed == 1) {
                    // Right mirrors left: the value rises, 4 wraps to -1, and -1 is skipped when
                    // all players would then be -1.
                    canvas.playerColors[canvas.subCursor]++;
                    if (canvas.playerColors[canvas.subCursor] > 3) {
                      canvas.playerColors[canvas.subCursor] = -1;
                    }
                    // If every player row from 0 up reads -1, the value is pushed from -1 to 0.
                    if (canvas.playerColors[canvas.subCursor] == -1) {
                      for (int k = 0; k < canvas.playerCount && canvas.playerColors[k] == -1; k++) {
                        if (k == canvas.playerCount - 1) {
                          canvas.playerColors[canvas.subCursor]++;
                        }
                      }
                    }
                    if (canvas.subCursor > 0) {
                      // Clashes with earlier rows push the value up, and 4 wraps to -1, where a
                      // shared -1 is allowed.
                      for (int k = 0; k < canvas.subCursor; k++) {
                        if (canvas.playerColors[canvas.subCursor] == canvas.playerColors[k] && canvas.playerColors[canvas.subCursor] != -1) {
                          canvas.playerColors[canvas.subCursor]++;
                          k = -1;
                        }
                        if (canvas.playerColors[canvas.subCursor] > 3) {
                          canvas.playerColors[canvas.subCursor] = -1;
                        }
                      }
                    }
                    canvas.fixDuplicateControl();
                  }
                } else if (canvas.panelSlide == 6) {
                  // The message stored by stage 2 is wrapped into 5-line pages at width 117 before
                  // the level restarts.
                  canvas.linesPerPage = 5;
                  canvas.wrapText(canvas.message,117);
                  canvas.restartLevel();
                  for (byte i = 0; i < canvas.playerCount; i++) {
                    if (canvas.playerColors[i] == -1) {
                      canvas.playerColors[i] = 0;
                      // nextInt() % 3 lies in -2 to 2, so abs plus 1 gives an AI type from 1 to 3.
                      canvas.aiTypes[i] = (byte) (Math.abs(canvas.random.nextInt()%3)+1);
                      for (byte k = 0; k < canvas.playerCount; k++) {
                        // playerColors[i] is bumped until no other player has the same value. k = -1
                        // restarts the check from player 0 after each bump.
                        if (k != i && canvas.playerColors[i] == canvas.playerColors[k]) {
                          canvas.playerColors[i]++;
                          k = -1;
                        }
                      }
                      if (canvas.aiTypes[i] != 0) {
                        // The AI type is moved until no other player shares it. Values wrap from 4
                        // back to 1, and k = -1 restarts the scan after each move.
                        for (byte k = 0; k < canvas.playerCount; k++) {
                          if (k != i && canvas.aiTypes[i] == canvas.aiTypes[k]) {
                            canvas.aiTypes[i]++;
                            // aiTypes are kept within 1 to 3 and wrap from 4 back to 1 while
                            // a free value is searched for.
                            if (canvas.aiTypes[i] >= 4) {
                              canvas.aiTypes[i] = 1;
                            }
                            k = -1;
                          }
                        }
                      }
                    }
                  }
                }
              } else if ((canvas.stage == 0)&&(!canvas.nameEntryOpen)) {
                // gameFinished means the game has ended. screenTick counts the frames left before
                // the end screen, and any back or confirm key skips the wait.
                if (canvas.gameFinished) {
                  // Music is stopped on every pass of the end countdown. screenTick was set
                  // elsewhere and counts down by 1 per pass here.
                  controlMusic(2);
                  canvas.screenTick--;
                  if ((canvas.screenTick <= 0)||(canvas.rightSoftKeyPressed == 1) ||
                      (canvas.leftSoftKeyPressed == 1)||(canvas.firePressed == 1))
                  {
                    canvas.screenTick = 0;
                    // With ended false, the name entry form opens and the screen switches straight
                    // to 11 without a transition. Otherwise 11 is queued at phase 2 with its
                    // cursors reset, which skips the music swap.
                    if (!canvas.ended) {
                      canvas.nameEntryOpen = true;
                      // The form receives the canvas's display and the canvas itself, and
                      // nameEntryOpen keeps this stage 0 branch from running while it is shown.
                      nameEntryForm = new NameEntryForm(canvas.display,canvas);
                      nameEntryForm.show();
                      canvas.currentScreen = 11;
                    } else {
                      canvas.queuedScreen = 11;
                      canvas.panelSlideDir = 0;
                      canvas.panelSlide = -1;
                      canvas.menuCursor = 0;
                      canvas.cursor2 = 0;
                      canvas.gameFinished = false;
                      canvas.transitionPhase = 2;
                    }
                    // Clearing gameInProgress removes the continue and save entries from the main menu, as
                    // the menu length rules above show.
                    canvas.gameInProgress = false;
                  }
                } else if (!canvas.isVisible && canvas.leftSoftKeyPressed != 1) {
                  // With the text panel showing (isVisible false), up and down scroll it and right
                  // soft starts closing it. A left soft press skips this branch, so the menu
                  // branch below can still open.
                  if (canvas.upPressed == 1) {
                    canvas.scrollUp();
                  } else if (canvas.downPressed == 1) {
                    canvas.scrollDown();
                  } else if (canvas.rightSoftKeyPressed == 1) {
                    canvas.panelSlideDir = 1;
                    canvas.cursor2 = 0;
                  }
                }
                else if ((canvas.hintsOn == 1)&&(canvas.phase != 0)&&(canvas.phase != 99)&&(canvas.leftSoftKeyPressed != 1))//系统对话框
                {
                  // The track prefetched during the transition starts on the first pass that
                  // reaches here, if one is loaded and not already playing.
                  if(player != null && player.getState() != Player.STARTED)
                    controlMusic(1);
                  if ((canvas.rightSoftKeyPressed == 1)||(canvas.firePressed == 1)) {
                    if (canvas.phase == 3) {
                      canvas.panelSlideDir = 0;
                    }
                    // Confirm walks a chain: 28 goes to 4, 35 to 5 and 22 to 7, wrapping helpTexts
                    // 1, 2 and 4. These match the phase - 3 rule used when returning from the
                    // menu, so the same page comes back. Any other phase closes the dialog.
                    if (canvas.phase == 28) {
                      canvas.phase = 4;
                      canvas.wrapText(canvas.helpTexts[1],165);
                    } else if (canvas.phase == 35) {
                      canvas.phase = 5;
                      canvas.wrapText(canvas.helpTexts[2],165);
                    } else if (canvas.phase == 22) {
                      canvas.phase = 7;
                      canvas.messageTimer = 70;
                      canvas.wrapText(canvas.helpTexts[4],165);
                    } else {
                      canvas.phase = 0;
                    }
                  }
                }
                else if ((canvas.hintsOn == 0)&&(canvas.phase == 3))
                {
                  // With hints off, phase 3 is dropped at once, with the same panelSlideDir reset
                  // the dialog would make on closing.
                  canvas.panelSlideDir = 0;
                  canvas.phase = 0;
                }
                else if (canvas.quickSavePressed == 1) {
                  // Quick save works only in board mode. When isIdle() is true the state is packed
                  // into slot 3, the same slot the save screen lists last, and frame becomes 1.
                  // Otherwise nothing is saved and frame becomes 2.
                  if (canvas.gameState <= 1) {
                    if (canvas.isIdle()) {
                      canvas.frame = 1;
                      canvas.animFrame = 1;
                      canvas.packState();
                      canvas.saveGameSlot(3);
                      canvas.recordTime(3);
                    } else {
                      canvas.frame = 2;
                      canvas.animFrame = 1;
                    }
                  }
                } else if ((canvas.leftSoftKeyPressed == 1)&&(((canvas.gameState <= 1)&&(!canvas.paused)&&(canvas.choice == 0))||
                    ((canvas.gameState > 1)&&(canvas.players[canvas.playerIndex].tutorialSeen != 0)&&(!canvas.paused)))) {
                  // Opening the menu during play stores cursor2, panelSlideDir and panelSlide.
                  // Returning from the menu restores them.
                  if ((!canvas.inMemoryGame)&&(!canvas.inLinkGame)&&(!canvas.inCoinGame)&&(!canvas.inFishGame)) {
                    controlMusic(2);
                    canvas.queuedScreen = 3;
                    canvas.screenTick = 0;
                    canvas.transitionPhase = 3;
                    canvas.lineCursor = canvas.cursor2;
                    canvas.savedSlideDir = canvas.panelSlideDir;
                    canvas.savedPanelSlide = canvas.panelSlide;
                  } else if (canvas.resultState == 0) {
                    // Inside a mini game the left soft key does not open the menu. While
                    // resultState is 0 it sets bonusDelay 9 and timeLeft 1 and ticks the mini game
                    // timer once.
                    canvas.bonusDelay = 9;
                    canvas.timeLeft = 1;
                    canvas.tickMiniGameTimer();
                  }
                } else if (canvas.rightSoftKeyPressed == 1) {
                  // A right soft press first clears the card-blocked mark, whichever branch then
                  // acts.
                  canvas.cardBlocked = false;
                  if (canvas.gameState > 1) {
                    // In battle, back switches the card menu open or closed. It does nothing in
                    // player state 12 or when tutorialSeen is 0.
                    if ((canvas.players[canvas.playerIndex].actorState != 12)&&(canvas.players[canvas.playerIndex].tutorialSeen != 0)) {
                      // Right soft toggles the battle card menu. Opening it selects cursor 1 in
                      // card group 0.
                      if (!canvas.paused) {
                        canvas.cursor2 = 1;
                        canvas.paused = true;
                        canvas.cardGroup = 0;
                      } else {
                        canvas.paused = false;
                      }
                    }
                  } else if ((!canvas.inMemoryGame)&&(!canvas.inLinkGame)&&(!canvas.inCoinGame)&&(!canvas.inFishGame)) {
                    // In board mode, right soft backs out one level at a time. The shop (choice 2)
                    // or sell list (choice 3) returns to the three-option menu, target selection
                    // is cancelled with the camera recentred on the current player, and otherwise
                    // the card menu toggles.
                    if (canvas.choice == 3) {
                      canvas.choice = 1;
                      canvas.cursor2 = 0;
                    } else if (canvas.choice == 2) {
                      canvas.choice = 1;
                      canvas.cursor2 = 0;
                    } else if (canvas.selectingTarget) {
                      canvas.panelSlideDir = 0;
                      canvas.selectingTarget = false;
                      canvas.clearMarks();
                      canvas.cameraX = canvas.computeCameraX(canvas.playerIndex,0);
                      canvas.cameraY = canvas.computeCameraY(canvas.playerIndex,0);
                    } else if (!canvas.paused) {
                      // The card menu opens only while the current player can act: no dice choice
                      // pending, not moving, panelSlide at 6, actorState not 12, no good or bad
                      // event running, no turns to skip and the game not ended.
                      if ((canvas.choice != 1)&&(canvas.diceChoicePhase == 0)&&(!canvas.isMoving)&&
                          (canvas.panelSlide == 6)&&(canvas.players[canvas.playerIndex].actorState != 12)&&(canvas.badEventPhase == 0)&&
                          (canvas.goodEventPhase == 0)&&(canvas.players[canvas.playerIndex].skipTurns <= 0)&&(!canvas.ended)) {
                        canvas.subCursor = 1;
                        canvas.cursor2 = 1;
                        canvas.paused = true;
                        canvas.cardGroup = 2;
                      }
                    } else {
                      canvas.paused = false;
                    }
                  } else if (canvas.resultState == 0) {
                    // In mini games the card menu opens on group 1.
                    if (!canvas.paused) {
                      canvas.cursor2 = 1;
                      canvas.paused = true;
                      canvas.cardGroup = 1;
                    } else {
                      canvas.paused = false;
                    }
                  }
                }
                else {
                  // This is the default branch for game-screen keys, and it also restarts a
                  // stopped track when one is loaded.
                  if(player != null && player.getState() != Player.STARTED)
                    controlMusic(1);
                  // The card menu handles both paused use and selling (choice 3). Either sends
                  // control to the final else below.
                  if (!canvas.paused && canvas.choice != 3) {
                    // choice 1 is a three-option row with cursor 0 to 2, wrapping at both ends.
                    // Confirm opens the shop on 0, the sell list on 1, and on 2 clears the choice
                    // and passes the turn.
                    if (canvas.choice == 1) {
                      if (canvas.leftPressed == 1) {
                        canvas.cursor2--;
                        if (canvas.cursor2 < 0) {
                          canvas.cursor2 = 2;
                        }
                      } else if (canvas.rightPressed == 1) {
                        canvas.cursor2++;
                        if (canvas.cursor2 > 2) {
                          canvas.cursor2 = 0;
                        }
                      } else if ((canvas.firePressed == 1)||(canvas.leftSoftKeyPressed == 1)) {
                        if (canvas.cursor2 == 0) {
                          canvas.choice = 2;
                          canvas.cardGroup = 2;
                        } else if (canvas.cursor2 == 1) {
                          canvas.choice = 3;
                          canvas.cardGroup = 2;
                          canvas.findSelectedCard();
                        } else {
                          canvas.choice = 0;
                          canvas.nextTurn();
                        }
                      }
                    } else if (canvas.choice == 2) {
                      // card shop
                      if (canvas.leftPressed == 1) {
                        // The shop shows 3 groups of 10 slots in two rows of 5. Left and right
                        // wrap from 0 to 9 within a group.
                        canvas.cursor2 = (canvas.cursor2 > 0) ? canvas.cursor2-1 : 9;
                      } else if (canvas.upPressed == 1) {
                        // Up from the top row (cursor below 5) moves to the previous group,
                        // wrapping 0 to 2, and resets the cursor to 0.
                        if (canvas.cursor2 >= 5) {
                          canvas.cursor2 -= 5;
                        } else {
                          if (canvas.cardGroup > 0) {
                            canvas.cardGroup--;
                          } else {
                            canvas.cardGroup = 2;
                          }
                          canvas.cursor2 = 0;
                        }
                      } else if (canvas.rightPressed == 1) {
                        canvas.cursor2 = (canvas.cursor2 < 9) ? canvas.cursor2+1 : 0;
                      } else if (canvas.downPressed == 1) {
                        if (canvas.cursor2 < 5) {
                          canvas.cursor2 += 5;
                        } else {
                          if (canvas.cardGroup < 2) {
                            canvas.cardGroup++;
                          } else {
                            canvas.cardGroup = 0;
                          }
                          canvas.cursor2 = 0;
                        }
                      } else if ((canvas.firePressed != 1)&&(canvas.leftSoftKeyPressed != 1)) {
                        // With no confirm key pressed, the card type key cycles the groups 0 to 2.
                        if (canvas.cardTypePressed == 1) {
                          if (canvas.cardGroup < 2) {
                            canvas.cardGroup++;
                          } else {
                            canvas.cardGroup = 0;
                          }
                          canvas.cursor2 = 0;
                        }
                      } else if ((canvas.shopStock[canvas.cardGroup*10+canvas.cursor2] != 0)
                          &&(canvas.players[canvas.playerIndex].money >= canvas.buyPrices[canvas.cardGroup*10+canvas.cursor2])
                          &&(canvas.players[canvas.playerIndex].cardCounts[canvas.cardGroup*10+canvas.cursor2] < 99)) {
                        // A slot is bought only if it still has stock, the player can pay its
                        // price and holds fewer than 99 of it. Index = cardGroup*10 + cursor2, so
                        // group 1 with cursor 7 is slot 17. Buying clears that slot's stock, so
                        // each slot sells once.
                        canvas.shopStock[canvas.cardGroup*10+canvas.cursor2] = 0;
                        if (canvas.players[canvas.playerIndex].cardCounts[canvas.cardGroup*10+canvas.cursor2] == 0) {
                          // groupKindCounts counts the different cards owned per group, so it
                          // rises only with the first copy.
                          canvas.players[canvas.playerIndex].groupKindCounts[canvas.cardGroup]++;
                        }
                        canvas.players[canvas.playerIndex].cardCounts[canvas.cardGroup*10+canvas.cursor2]++;
                        canvas.players[canvas.playerIndex].money -= canvas.buyPrices[canvas.cardGroup*10+canvas.cursor2];
                      }
                    } else if (canvas.gameState <= 1) {
                      if (!canvas.inMemoryGame && !canvas.inLinkGame)
                      {
                        if (canvas.inCoinGame)
                        {
                          if (canvas.resultState == 0)
                          {
                            // In the coin game the jump and drop flags are cleared every pass
                            // while resultState is 0.
                            if (canvas.matched || canvas.dropping) {
                              canvas.matched = false;
                              canvas.dropping = false;
                            }
                            // Left beats right when both are pressed or held. Each calls move with
                            // 0 or 2 and sets level to match, and no key leaves actorState 0.
                            if (!canvas.stunned) {
                              if ((canvas.leftKeyHeld != 1)&&(canvas.leftPressed != 1)) {
                                if ((canvas.rightKeyHeld != 1)&&(canvas.rightPressed != 1)) {
                                  canvas.players[canvas.playerIndex].actorState = 0;
                                } else {
                                  canvas.players[canvas.playerIndex].actorState = 1;
                                  canvas.players[canvas.playerIndex].level = 2;
                                  canvas.move(2, canvas.playerIndex);
                                }
                              } else {
                                canvas.players[canvas.playerIndex].actorState = 1;
                                canvas.players[canvas.playerIndex].level = 0;
                                canvas.move(0, canvas.playerIndex);
                              }
                            } else if (canvas.stunTimer >= 30) {
                              // A stun lasts 31 passes: stunTimer counts 0 to 29 in the else
                              // branch, and the 31st pass, at 30, clears it.
                              canvas.stunned = false;
                              canvas.stunTimer = 0;
                              canvas.players[canvas.playerIndex].actorState = 0;
                            } else {
                              canvas.stunTimer++;
                            }
                          }
                          // The coin game timer ticks every pass, including after a result is set.
                          canvas.tickMiniGameTimer();
                        } else if (canvas.inFishGame) {
                          if (canvas.resultState == 0) {
                            // In the fish game, fire resets hero.level to 1 when it is above 2,
                            // before updatePlayer runs.
                            if (canvas.hero.level > 2 && canvas.firePressed == 1) {
                              canvas.hero.level = 1;
                            }
                            canvas.updatePlayer();
                          }
                          canvas.tickMiniGameTimer();
                        } else if (canvas.mapViewPressed == 1) {
                          // toggle the board overview
                          if (canvas.viewingMap) {
                            // Closing the overview recentres the camera on the current player.
                            canvas.viewingMap = false;
                            canvas.panelSlideDir = 0;
                            canvas.cameraX = canvas.computeCameraX(canvas.playerIndex,0);
                            canvas.cameraY = canvas.computeCameraY(canvas.playerIndex,0);
                          } else if ((canvas.diceChoicePhase == 0)&&(canvas.badEventPhase == 0)
                              &&(canvas.goodEventPhase == 0)&&(!canvas.isMoving)&&(canvas.panelSlide == 6)
                              &&(canvas.players[canvas.playerIndex].skipTurns <= 0)&&(!canvas.ended)
                              &&(!canvas.viewingMap)) {
                            // The overview opens only under the same idle conditions as the card
                            // menu, without the actorState check.
                            canvas.viewingMap = true;
                            canvas.panelSlideDir = 1;
                          }
                        } else {
                          // Board mode arrow keys serve three uses in priority order: scroll the
                          // map overview by 32, move the target cell, or change the dice choice
                          // and step count. Held keys repeat the first two, while the third needs
                          // a fresh press and panelSlide at 6.
                          if ((canvas.leftPressed == 1)||(canvas.leftKeyHeld == 1)) {
                            if (canvas.viewingMap) {
                              canvas.cameraX -= 32;
                              if (canvas.cameraX < 0) {
                                canvas.cameraX = 0;
                              }
                            } else if (canvas.selectingTarget) {
                              // The target moves only onto a cell whose tile is non-zero and
                              // outside 12 to 22. For example, tile 15 blocks the move and tile 23
                              // allows it. The camera moves one 32-pixel cell with the target
                              // under the test below.
                              if (canvas.targetCol > 0
                                  && canvas.tileMap[canvas.targetRow][canvas.targetCol - 1] != 0
                                  && (canvas.tileMap[canvas.targetRow][canvas.targetCol - 1] < 12
                                  || canvas.tileMap[canvas.targetRow][canvas.targetCol - 1] > 22)) {
                                canvas.targetCol--;
                                if (canvas.targetCol * 32 <= canvas.mapWidth - canvas.screenWidth / 2) {
                                  canvas.cameraX -= 32;
                                  if (canvas.cameraX < 0) {
                                    canvas.cameraX = 0;
                                  }
                                }
                              }
                            } else if ((canvas.leftPressed == 1)&&(canvas.panelSlide == 6)) {
                              // Before the dice choice, left toggles subCursor between dice (0)
                              // and card (1). During it, stepsLeft cycles 1 to 6, so 1 pressed
                              // left becomes 6.
                              if (canvas.diceChoicePhase == 0) {
                                canvas.subCursor++;
                                canvas.subCursor %= 2;
                              } else {
                                canvas.stepsLeft--;
                                if (canvas.stepsLeft < 1) {
                                  canvas.stepsLeft = 6;
                                }
                              }
                            }
                          } else if ((canvas.rightPressed == 1)||(canvas.rightKeyHeld == 1)) {
                            if (canvas.viewingMap) {
                              canvas.cameraX += 32;
                              // Scrolling right is clamped so cameraX never passes mapWidth -
                              // screenWidth.
                              if (canvas.cameraX + canvas.screenWidth > canvas.mapWidth) {
                                canvas.cameraX = canvas.mapWidth - canvas.screenWidth;
                              }
                            } else if (canvas.selectingTarget) {
                              if (canvas.targetCol < canvas.mapWidth / 32
                                  && canvas.tileMap[canvas.targetRow][canvas.targetCol + 1] != 0
                                  && (canvas.tileMap[canvas.targetRow][canvas.targetCol + 1] < 12
                                  || canvas.tileMap[canvas.targetRow][canvas.targetCol + 1] > 22)) {
                                canvas.targetCol++;
                                if (canvas.targetCol * 32 >= canvas.screenWidth / 2) {
                                  canvas.cameraX += 32;
                                  if (canvas.cameraX + canvas.screenWidth > canvas.mapWidth) {
                                    canvas.cameraX = canvas.mapWidth - canvas.screenWidth;
                                  }
                                }
                              }
                            } else if ((canvas.rightPressed == 1)&&(canvas.panelSlide == 6)) {
                              if (canvas.diceChoicePhase == 0) {
                                canvas.subCursor++;
                                canvas.subCursor %= 2;
                              } else {
                                canvas.stepsLeft++;
                                if (canvas.stepsLeft > 6) {
                                  canvas.stepsLeft = 1;
                                }
                              }
                            }
                          } else if ((canvas.upPressed == 1)||(canvas.upKeyHeld == 1)) {
                            if (canvas.viewingMap) {
                              canvas.cameraY -= 32;
                              if (canvas.cameraY < 0) {
                                canvas.cameraY = 0;
                              }
                            } else if (canvas.selectingTarget && canvas.targetRow > 0
                                && canvas.tileMap[canvas.targetRow - 1][canvas.targetCol] != 0
                                && (canvas.tileMap[canvas.targetRow - 1][canvas.targetCol] < 12
                                || canvas.tileMap[canvas.targetRow - 1][canvas.targetCol] > 22)) {
                              canvas.targetRow--;
                              if (canvas.targetRow * 32 <= canvas.mapHeight - canvas.screenHeight / 2) {
                                canvas.cameraY -= 32;
                                if (canvas.cameraY < 0) {
                                  canvas.cameraY = 0;
                                }
                              }
                            }
                          } else if ((canvas.downPressed == 1)||(canvas.downKeyHeld == 1)) {
                            if (canvas.viewingMap) {
                              canvas.cameraY += 32;
                              if (canvas.cameraY + canvas.screenHeight > canvas.mapHeight) {
                                canvas.cameraY = canvas.mapHeight - canvas.screenHeight;
                              }
                            } else if (canvas.selectingTarget
                                && canvas.targetRow < canvas.mapHeight / 32
                                && canvas.tileMap[canvas.targetRow + 1][canvas.targetCol] != 0
                                && (canvas.tileMap[canvas.targetRow + 1][canvas.targetCol] < 12
                                || canvas.tileMap[canvas.targetRow + 1][canvas.targetCol] > 22)) {
                              canvas.targetRow++;
                              if (canvas.targetRow * 32 > canvas.screenHeight / 2) {
                                canvas.cameraY += 32;
                                if (canvas.cameraY + canvas.screenHeight > canvas.mapHeight) {
                                  canvas.cameraY = canvas.mapHeight - canvas.screenHeight;
                                }
                              }
                            }
                          } else if (canvas.firePressed == 1) {
                            // Confirming a target uses the card only if the cell passes its rule,
                            // and otherwise nothing happens. Cards 26 and 29 need a tile from
                            // 15000 to 15999 with occupantAt 0. All other cards need a tile of at
                            // least 15000 with occupantAt 1.
                            if (canvas.selectingTarget) {
                              if (canvas.selectedCard != 26 && canvas.selectedCard != 29) {
                                if (canvas.occupantAt(canvas.targetRow, canvas.targetCol) == 1
                                    && canvas.tileMap[canvas.targetRow][canvas.targetCol] >= 15000) {
                                  canvas.selectingTarget = false;
                                  canvas.clearMarks();
                                  canvas.consumeCard();
                                }
                              } else if (canvas.tileMap[canvas.targetRow][canvas.targetCol] >= 15000
                                  && canvas.tileMap[canvas.targetRow][canvas.targetCol] < 16000
                                  && canvas.occupantAt(canvas.targetRow, canvas.targetCol) == 0) {
                                canvas.selectingTarget = false;
                                canvas.clearMarks();
                                canvas.consumeCard();
                              }
                            } else if ((canvas.panelSlide == 6)&&(!canvas.ended)
                                &&(canvas.players[canvas.playerIndex].skipTurns == 0)) {
                              // Fire checks in order: a pending dice choice starts the roll once,
                              // then a good or bad event waiting at step 2 moves on, then a plain
                              // roll or card menu by subCursor.
                              if (canvas.diceChoicePhase == 2) {
                                if (!canvas.diceRolling) {
                                  canvas.diceRolling = true;
                                  canvas.panelSlideDir = 1;
                                }
                              } else if (canvas.goodEventPhase == 2) {
                                canvas.goodEventPhase = 1;
                                // The event pick is frameCounter % 3, so it depends on the pass
                                // the key lands in. For example, counter 7 gives cursor 1.
                                canvas.cursor2 = canvas.frameCounter % 3;
                              } else if (canvas.badEventPhase == 2) {
                                canvas.badEventPhase = 1;
                                canvas.cursor2 = canvas.frameCounter % 3;
                              } else if ((canvas.badEventPhase != 1)&&(canvas.goodEventPhase != 1)) {
                                // A roll starts only with no steps left and the piece still. Card
                                // choice 1 opens the card menu in group 2 unless actorState is 12.
                                if ((!canvas.isMoving)&&(canvas.stepsLeft == 0)&&(canvas.subCursor == 0)) {
                                  canvas.diceRolling = true;
                                  canvas.panelSlideDir = 1;
                                } else if ((canvas.subCursor == 1)
                                    &&(canvas.players[canvas.playerIndex].actorState != 12)&&(!canvas.isMoving)) {
                                  canvas.cardGroup = 2;
                                  canvas.paused = true;
                                  canvas.cursor2 = 1;
                                }
                              }
                            }
                          }
                          // After the keys, remaining steps advance the piece through tickPlayer.
                          // Otherwise a running move pans the camera using the absolute pan
                          // distances.
                          if (canvas.stepsLeft > 0) {
                            canvas.tickPlayer();
                          } else if (canvas.isMoving) {
                            canvas.panCamera(canvas.panStepX, canvas.panStepY,
                                Math.abs(canvas.panDistanceX), Math.abs(canvas.panDistanceY));
                          }
                          // The camera follows the current player every pass while steps remain or
                          // actorState is 12.
                          if ((canvas.stepsLeft > 0)||(canvas.players[canvas.playerIndex].actorState == 12)) {
                            canvas.cameraX = canvas.computeCameraX(canvas.playerIndex,0);
                            canvas.cameraY = canvas.computeCameraY(canvas.playerIndex,0);
                          }
                        }
                      } else {
                        // grid mini games
                        if (canvas.resultState == 0) {
                          // Grid cursors wrap on every side. Example with 4 columns: column 0
                          // moved left becomes 3.
                          if (canvas.leftPressed == 1) {
                            canvas.gridCol--;
                            if (canvas.gridCol < 0) {
                              canvas.gridCol = (byte) (canvas.gridCols - 1);
                            }
                          } else if (canvas.upPressed == 1) {
                            canvas.gridRow--;
                            if (canvas.gridRow < 0) {
                              canvas.gridRow = (byte) (canvas.gridRows - 1);
                            }
                          } else if (canvas.rightPressed == 1) {
                            canvas.gridCol++;
                            if (canvas.gridCol >= canvas.gridCols) {
                              canvas.gridCol = 0;
                            }
                          } else if (canvas.downPressed == 1) {
                            canvas.gridRow++;
                            if (canvas.gridRow >= canvas.gridRows) {
                              canvas.gridRow = 0;
                            }
                          } else if (canvas.firePressed == 1) {
                            // A memory pick reads the face at index row * gridCols + col. Only a
                            // cell whose cardState is 99 is taken, and picks are ignored during a
                            // reveal.
                            if (canvas.inMemoryGame) {
                              if (!canvas.revealing) {
                                canvas.rewardId = canvas.cardFaces[canvas.gridRow * canvas.gridCols + canvas.gridCol];
                                if (canvas.cardState[canvas.gridRow * canvas.gridCols + canvas.gridCol] == 99) {
                                  canvas.cardState[canvas.gridRow * canvas.gridCols + canvas.gridCol] = canvas.rewardId;
                                  canvas.selectCard((int) canvas.gridCol, (int) canvas.gridRow, canvas.rewardId);
                                }
                              }
                            } else if (canvas.inLinkGame) {
                              // A link pick is stored as the first or second pick, and a third
                              // press is ignored while two are pending.
                              if (canvas.pickCount == 0) {
                                canvas.pickCount = 1;
                                canvas.firstPickCol = canvas.gridCol;
                                canvas.firstPickRow = canvas.gridRow;
                              } else if (canvas.pickCount == 1) {
                                canvas.pickCount = 2;
                                canvas.secondPickCol = canvas.gridCol;
                                canvas.secondPickRow = canvas.gridRow;
                              }
                            }
                          }
                          if (canvas.inMemoryGame) {
                            if (canvas.revealing) {
                              // keep the revealed cells visible for a few frames
                              revealTicks++;
                              // After 3 reveal passes a matched pair is marked, and the selection
                              // is cleared either way so the next pick can start.
                              if (revealTicks >= 3) {
                                if (canvas.pairMatched) {
                                  canvas.markSelectedMatched();
                                }
                                canvas.revealing = false;
                                canvas.resetSelection();
                                revealTicks = 0;
                              }
                            }
                            // The completion check runs on every pass of the memory game, whether
                            // or not a key was pressed.
                            canvas.checkAllMatched();
                          } else if (canvas.inLinkGame && canvas.pickCount > 0) {
                            // One pending pick is passed on per pass. Two picks shift so the
                            // second becomes the first, and one pick is used and cleared. Since
                            // the fire branch above sets only one pick per pass, a pick is
                            // normally used in the same pass it is made.
                            if (canvas.pickCount == 2) {
                              canvas.pickCount = 1;
                              canvas.firstPickCol = canvas.secondPickCol;
                              canvas.firstPickRow = canvas.secondPickRow;
                            } else {
                              canvas.pickCount = 0;
                            }
                            int pickCol = canvas.firstPickCol;
                            int pickRow = canvas.firstPickRow;
                            if (pickCol >= 0 && pickCol < canvas.gridCols && pickRow >= 0
                                && pickRow < canvas.gridRows) {
                              // The cell is handed on one higher in each axis. Example: grid cell
                              // (0, 2) becomes selectedCol 1, selectedRow 3. The bounds test keeps
                              // the stored cursor within the grid first.
                              canvas.selectedCol = pickCol + 1;
                              canvas.selectedRow = pickRow + 1;
                              canvas.selectCell();
                            }
                          }
                        }
                        // resultState values other than 0 and 2 mean the mini game is over. Steps 0
                        // and 2 keep the intro ticking.
                        if (canvas.resultState != 0 && canvas.resultState != 2) {
                          canvas.waitAndEnd();
                        } else {
                          canvas.tickMiniGameTimer();
                        }
                      }
                    } else if (!canvas.isWaitingInput) {
                      // side-scrolling adventure stage
                      if (canvas.players[canvas.playerIndex].tutorialSeen == 0) {
                        // While tutorialSeen is 0 only scrolling the tutorial text works, and confirm
                        // moves on when panelSlide is 6.
                        if (canvas.leftSoftKeyPressed != 1 && canvas.firePressed != 1) {
                          if (canvas.upPressed == 1) {
                            canvas.scrollUp();
                          } else if (canvas.downPressed == 1) {
                            canvas.scrollDown();
                          }
                        } else if (canvas.panelSlide == 6) {
                          canvas.panelSlideDir = 1;
                        }
                      } else if (canvas.players[canvas.playerIndex].actorState <= 4) {
                        // The move codes used below are 0 left, 1 up, 2 right, 3 down, 4 while
                        // matched and 5 while dropping. An up-type key is handled first, and a
                        // left or right key can still act in the same pass.
                        if (canvas.upKeyHeld == 1 || canvas.upPressed == 1 || canvas.upLeftKeyHeld == 1
                            || canvas.upLeftPressed == 1 || canvas.upRightKeyHeld == 1
                            || canvas.upRightPressed == 1) {
                          // actorState 4 climbs with a plain up press or hold, and a diagonal key
                          // only takes part through the left and right checks below.
                          if (canvas.players[canvas.playerIndex].actorState == 4) {
                            if (canvas.upLeftKeyHeld != 1 && canvas.upLeftPressed != 1
                                && canvas.upRightKeyHeld != 1 && canvas.upRightPressed != 1) {
                              if (canvas.canMove(1)) {
                                canvas.move(1, canvas.playerIndex);
                              } else {
                                canvas.advanceWalkFrame(canvas.playerIndex);
                              }
                            }
                          } else if (canvas.isAtOpenExit()
                              && (canvas.upKeyHeld == 1 || canvas.upPressed == 1)) {
                            // Plain up at an open exit sets isWaitingInput, which stops this whole
                            // adventure branch from running while it stays set.
                            canvas.isWaitingInput = true;
                          } else {
                            // Otherwise up starts a jump. Off a ladder and not stunned it sets
                            // matched, which move(4) continues below. In a ladder zone, or while
                            // stunned, it climbs one step or animates in place.
                            canvas.crouching = false;
                            if (!canvas.matched && !canvas.dropping
                                && canvas.players[canvas.playerIndex].actorState != 3
                                && !canvas.isInLadderZone() && !canvas.stunned) {
                              canvas.dialogStage = 1;
                              canvas.effectX = canvas.players[canvas.playerIndex].height + 4;
                              canvas.effectY = canvas.players[canvas.playerIndex].gravity + 17;
                            }
                            // actorState becomes 1 on any up press outside states 4 and the open
                            // exit, even when the jump cannot start.
                            canvas.players[canvas.playerIndex].actorState = 1;
                            if (!canvas.isInLadderZone() && !canvas.stunned) {
                              if (!canvas.matched && !canvas.dropping) {
                                canvas.matched = true;
                              }
                            } else if (canvas.canMove(1)) {
                              canvas.move(1, canvas.playerIndex);
                            } else {
                              canvas.advanceWalkFrame(canvas.playerIndex);
                            }
                          }
                        }
                        if (canvas.leftKeyHeld == 1 || canvas.leftPressed == 1 || canvas.upLeftKeyHeld == 1
                            || canvas.upLeftPressed == 1) {
                          // level records the facing: 0 after left, 2 after right. A blocked step
                          // only advances the walk frame.
                          canvas.players[canvas.playerIndex].level = 0;
                          if (canvas.canMove(0)) {
                            canvas.move(0, canvas.playerIndex);
                          } else {
                            canvas.advanceWalkFrame(canvas.playerIndex);
                          }
                          // Walking off an edge starts a fall. With no jump running, off a ladder
                          // and canMove(3) true, dropping is set and move(5) runs below.
                          if (canvas.players[canvas.playerIndex].actorState != 3
                              && canvas.players[canvas.playerIndex].actorState != 4 && !canvas.stunned) {
                            canvas.players[canvas.playerIndex].actorState = 1;
                            canvas.crouching = false;
                            if (!canvas.matched && !canvas.isInLadderZone()
                                && canvas.canMove(3)) {
                              canvas.dropping = true;
                            }
                          }
                        } else if (canvas.rightKeyHeld == 1 || canvas.rightPressed == 1 || canvas.upRightKeyHeld == 1
                            || canvas.upRightPressed == 1) {
                          canvas.players[canvas.playerIndex].level = 2;
                          if (canvas.canMove(2)) {
                            canvas.move(2, canvas.playerIndex);
                          } else {
                            canvas.advanceWalkFrame(canvas.playerIndex);
                          }
                          if (canvas.players[canvas.playerIndex].actorState != 3
                              && canvas.players[canvas.playerIndex].actorState != 4
                              && !canvas.stunned) {
                            canvas.players[canvas.playerIndex].actorState = 1;
                            canvas.crouching = false;
                            if (!canvas.matched && !canvas.isInLadderZone()
                                && canvas.canMove(3)) {
                              canvas.dropping = true;
                            }
                          }
                        } else if (canvas.downKeyHeld == 1 || canvas.downPressed == 1) {
                          // Down depends on state. On a ladder (actorState 3) with the shop closed
                          // it only animates. Normal ground in a ladder zone climbs down. A fresh
                          // press first crouches (actorState 2) and a second press drops. Falling
                          // turns a press into a crouching drop.
                          if (canvas.players[canvas.playerIndex].actorState == 3
                              && !canvas.isShopOpen) {
                            canvas.advanceWalkFrame(canvas.playerIndex);
                          } else if (canvas.players[canvas.playerIndex].actorState != 4
                              && (!canvas.isShopOpen
                              || canvas.players[canvas.playerIndex].actorState != 3)
                              && !canvas.stunned) {
                            // A ladder zone takes down as a climb step, even from a crouch.
                            if (canvas.isInLadderZone()) {
                              canvas.players[canvas.playerIndex].actorState = 1;
                              canvas.move(3, canvas.playerIndex);
                            } else if (canvas.downPressed == 1 && !canvas.matched
                                && !canvas.dropping) {
                              // Crouch and drop need a fresh press, not a held key, and no jump or
                              // drop already running.
                              if (canvas.falling) {
                                canvas.crouching = true;
                                canvas.dropping = true;
                              } else if (!canvas.crouching && !canvas.dropping) {
                                canvas.crouching = true;
                                canvas.players[canvas.playerIndex].actorState = 2;
                              } else {
                                canvas.dropping = true;
                              }
                            }
                          } else if (canvas.canMove(3)) {
                            canvas.move(3, canvas.playerIndex);
                          } else {
                            canvas.advanceWalkFrame(canvas.playerIndex);
                          }
                        } else if (canvas.firePressed == 1 && !canvas.stunned) {
                          // Fire starts an attack from any state but 3 and 4. Weapons up to 3 use
                          // actorState 10 and higher ones 11, and spriteFrame restarts at 0.
                          canvas.players[canvas.playerIndex].spriteFrame = 0;
                          if (canvas.players[canvas.playerIndex].actorState != 3
                              && canvas.players[canvas.playerIndex].actorState != 4) {
                            if (canvas.players[canvas.playerIndex].weapon <= 3) {
                              canvas.players[canvas.playerIndex].actorState = 10;
                            } else {
                              canvas.players[canvas.playerIndex].actorState = 11;
                            }
                            if (canvas.direction != -1) {
                              canvas.updateCooldown();
                            }
                          }
                        } else if (canvas.upKeyHeld == 0
                            && (canvas.players[canvas.playerIndex].actorState == 3
                            || canvas.players[canvas.playerIndex].actorState == 4)) {
                          // On a ladder, releasing up still advances the walk frame each pass.
                          canvas.advanceWalkFrame(canvas.playerIndex);
                        }
                        // A running jump or drop forces actorState 1, except for attacks (10 and
                        // up) and state 6.
                        if ((canvas.matched || canvas.dropping)
                            && canvas.players[canvas.playerIndex].actorState < 10
                            && canvas.players[canvas.playerIndex].actorState != 6) {
                          canvas.players[canvas.playerIndex].actorState = 1;
                        }
                        // A ladder zone cancels both jump and drop. Otherwise the jump wins over
                        // the drop and one move step runs per pass.
                        if (canvas.isInLadderZone()) {
                          canvas.matched = false;
                          canvas.dropping = false;
                        } else if (canvas.matched) {
                          canvas.move(4, canvas.playerIndex);
                        } else if (canvas.dropping) {
                          canvas.move(5, canvas.playerIndex);
                        }
                      } else if (canvas.players[canvas.playerIndex].actorState >= 10) {
                        // Attacks do not stop a jump or drop that is already running.
                        if (canvas.matched) {
                          canvas.move(4, canvas.playerIndex);
                        } else if (canvas.dropping) {
                          canvas.move(5, canvas.playerIndex);
                        }
                      }
                      // The card effect countdown ticks only with the menu closed and a card
                      // active, where -1 and 14 are excluded.
                      if (!canvas.paused && canvas.currentCard != -1 && canvas.currentCard != 14) {
                        canvas.tickCountdown();
                      }
                    }
                  } else {
                    // card menu (use or sell)
                    if (canvas.players[canvas.playerIndex].groupKindCounts[canvas.cardGroup] == 0) {
                      // The card menu has groups 0 to 3 and a 1-based cursor over the kinds owned,
                      // laid out 5 per row. An empty group only allows moving to another group,
                      // and the cursor lands on 1.
                      if (canvas.upPressed == 1) {
                        if (canvas.cardGroup > 0) {
                          canvas.cardGroup--;
                        } else {
                          canvas.cardGroup = 3;
                        }
                        canvas.cursor2 = 1;
                      } else if (canvas.downPressed == 1 || canvas.cardTypePressed == 1) {
                        if (canvas.cardGroup < 3) {
                          canvas.cardGroup++;
                        } else {
                          canvas.cardGroup = 0;
                        }
                        canvas.cursor2 = 1;
                      }
                    } else if (canvas.leftPressed == 1) {
                      canvas.cardBlocked = false;
                      // Left and right wrap within the owned kinds. Example with 4 kinds: cursor 1
                      // moved left becomes 4, and 4 moved right becomes 1.
                      canvas.cursor2 = (canvas.cursor2 > 1) ? canvas.cursor2 - 1
                          : canvas.players[canvas.playerIndex].groupKindCounts[canvas.cardGroup];
                    } else if (canvas.upPressed == 1) {
                      canvas.cardBlocked = false;
                      if (canvas.cursor2 > 5) {
                        canvas.cursor2 -= 5;
                      } else {
                        if (canvas.cardGroup > 0) {
                          canvas.cardGroup--;
                        } else {
                          canvas.cardGroup = 3;
                        }
                        canvas.cursor2 = 1;
                      }
                    } else if (canvas.rightPressed == 1) {
                      canvas.cardBlocked = false;
                      // Any move clears cardBlocked, so a refused card's mark lasts only until the
                      // next move.
                      canvas.cursor2 = (canvas.cursor2 < canvas.players[canvas.playerIndex].groupKindCounts[canvas.cardGroup])
                          ? canvas.cursor2 + 1 : 1;
                    } else if (canvas.downPressed == 1) {
                      canvas.cardBlocked = false;
                      // Down goes from the first row to the second when the group has more than 5
                      // kinds, clamped to the last. Example with 7 kinds: cursor 4 would reach 9,
                      // so it becomes 7. From the second row it goes to the next group.
                      if (canvas.cursor2 <= 5 && canvas.players[canvas.playerIndex].groupKindCounts[canvas.cardGroup] > 5) {
                        if (canvas.cursor2 + 5 > canvas.players[canvas.playerIndex].groupKindCounts[canvas.cardGroup]) {
                          canvas.cursor2 = canvas.players[canvas.playerIndex].groupKindCounts[canvas.cardGroup];
                        } else {
                          canvas.cursor2 += 5;
                        }
                      } else {
                        if (canvas.cardGroup < 3) {
                          canvas.cardGroup++;
                        } else {
                          canvas.cardGroup = 0;
                        }
                        canvas.cursor2 = 1;
                      }
                    } else if (canvas.firePressed != 1 && canvas.leftSoftKeyPressed != 1) {
                      // The card type key cycles all four groups and resets the cursor to 1.
                      if (canvas.cardTypePressed == 1) {
                        canvas.cardBlocked = false;
                        if (canvas.cardGroup < 3) {
                          canvas.cardGroup++;
                        } else {
                          canvas.cardGroup = 0;
                        }
                        canvas.cursor2 = 1;
                      }
                    } else {
                      // Confirm first turns the cursor into selectedCard. Use applies while
                      // paused; selling applies with choice 3 and the menu not paused.
                      canvas.findSelectedCard();
                      if (canvas.paused) {
                        // A playable card is applied by board rules, or by the mini game time
                        // bonus, and the menu closes.
                        if (canvas.canPlayCard(canvas.selectedCard)) {
                          canvas.cardUsed = true;
                          if (!canvas.inMemoryGame && !canvas.inLinkGame && !canvas.inCoinGame
                              && !canvas.inFishGame) {
                            // In board mode with the card picked during the turn (subCursor 1),
                            // most cards need a target cell. Cards 20, 23 and 28 are applied at
                            // once, and battle cards are always applied at once.
                            if (canvas.gameState <= 1 && canvas.subCursor == 1) {
                              canvas.panelSlideDir = 1;
                              if (canvas.selectedCard != 20 && canvas.selectedCard != 23
                                  && canvas.selectedCard != 28) {
                                // the card needs a target cell on the board
                                canvas.targetRow = (short) ((canvas.players[canvas.playerIndex].gravity + 4) / 32);
                                // The starting target is the player's own cell in 32-pixel units.
                                // Example: gravity 60 and height 100 give row (60+4)/32 = 2 and
                                // column 100/32 = 3.
                                canvas.targetCol = (short) (canvas.players[canvas.playerIndex].height / 32);
                                canvas.fillDepth = 0;
                                // floodFill starts from depth 0 and is called before target
                                // selection begins, so the movement checks above have it done.
                                canvas.floodFill(canvas.targetRow, canvas.targetCol);
                                canvas.selectingTarget = true;
                              } else {
                                canvas.consumeCard();
                              }
                            } else {
                              canvas.consumeCard();
                            }
                          } else {
                            // During a mini game a card adds 30 to timeLeft, with a cap at 99.
                            canvas.timeLeft += 30;
                            if (canvas.timeLeft > 99) {
                              canvas.timeLeft = 99;
                            }
                          }
                          // The menu closes only for a played card. A blocked card leaves it open
                          // with the mark shown.
                          canvas.paused = false;
                        } else {
                          // cardBlocked marks a card that cannot be used now. Any navigation key
                          // clears it again.
                          canvas.cardBlocked = true;
                        }
                      } else if (canvas.choice == 3) {
                        // sell the selected card
                        canvas.players[canvas.playerIndex].cardCounts[canvas.selectedCard]--;
                        // Selling the last copy removes the kind from its group. The cursor steps
                        // back if it now points past the end: with 3 kinds and cursor 3, it
                        // becomes 2.
                        if (canvas.players[canvas.playerIndex].cardCounts[canvas.selectedCard] == 0) {
                          canvas.players[canvas.playerIndex].groupKindCounts[canvas.cardGroup]--;
                          if (canvas.cursor2 > canvas.players[canvas.playerIndex].groupKindCounts[canvas.cardGroup]) {
                            canvas.cursor2--;
                          }
                        }
                        // The sale price is added to money, with a cap at 9999.
                        canvas.players[canvas.playerIndex].money += canvas.sellPrices[canvas.selectedCard];
                        if (canvas.players[canvas.playerIndex].money > 9999) {
                          canvas.players[canvas.playerIndex].money = 9999;
                        }
                      }
                    }
                    // In the sell list, selectedCard is refreshed after any move, so the shown
                    // card follows the cursor in the same pass.
                    if (canvas.choice == 3 && (canvas.upPressed == 1 || canvas.downPressed == 1
                        || canvas.leftPressed == 1 || canvas.rightPressed == 1 || canvas.cardTypePressed == 1)) {
                      canvas.findSelectedCard();
                    }
                  }
                }
              }
            }
          } else if (canvas.upPressed == 1) {
            // save / load slot selection
            if (canvas.cursor2 <= 0) {
              // Screens 12 (save) and 13 (load) share a 4-slot list, 0 to 3, that wraps at both
              // ends. Slot 3 is also the quick-save slot.
              canvas.cursor2 = 3;
            } else {
              canvas.cursor2--;
            }
          } else if (canvas.downPressed == 1) {
            if (canvas.cursor2 >= 3) {
              canvas.cursor2 = 0;
            } else {
              canvas.cursor2++;
            }
          } else if (canvas.rightSoftKeyPressed == 1) {
            canvas.queuedScreen = 3;
            canvas.transitionPhase = 3;
          } else if (canvas.leftSoftKeyPressed == 1 || canvas.firePressed == 1) {
            // Saving packs the live state before writing the slot and its time. The screen stays
            // open afterwards.
            if (canvas.currentScreen == 12) {
              canvas.packState();
              canvas.saveGameSlot(canvas.cursor2);
              canvas.recordTime(canvas.cursor2);
            } else {
              // Loading resets the mode lock flags before anything else.
              canvas.challengeMode = 0;
              canvas.casualMode = 0;
              // Loading goes ahead only when the slot's saveNames entry differs from the string
              // compared here. Otherwise the press does nothing.
              if (!canvas.saveNames[canvas.cursor2].equals("0000-00-00 00:00")) {
                for (byte i = 0; i < 4; i++) {
                  if (canvas.players[i] != null) {
                    canvas.players[i] = null;
                  }
                }
                canvas.resetPlayState();
                canvas.stage = 0;
                canvas.isVisible = true;
                canvas.gameFinished = false;
                canvas.gameInProgress = true;
                canvas.systemPaused = false;
                // The order matters: play state is cleared first, the slot is read, unpacked into
                // the game fields, and then the turn is reset.
                canvas.loadGameSlot(canvas.cursor2);
                canvas.unpackState();
                canvas.resetTurn();
                canvas.panelSlideDir = 0;
                canvas.panelSlide = -1;
                // Because the game screen is reached through phase 3, its track is picked at tick
                // 1 from the gameState just restored.
                canvas.queuedScreen = 1;
                canvas.transitionPhase = 3;
              }
            }
          }
        } else if (canvas.upPressed == 1) {
          // Screens 8 and 11 take the last branch: up and down scroll the wrapped text, and right
          // soft returns to the main menu.
          canvas.scrollUp();
        } else if (canvas.downPressed == 1) {
          canvas.scrollDown();
        } else if (canvas.rightSoftKeyPressed == 1) {
          // Leaving clears title, so the text screen 8 shows is set again on the next visit from
          // menu item 3.
          canvas.title = null;
          canvas.queuedScreen = 3;
          canvas.transitionPhase = 3;
        }
      }
      // Key flags are cleared after each pass, so a press acts in at most one pass.
      // serviceRepaints waits for the requested paint to finish, so each frame is drawn from the
      // state this pass left before the next pass begins.
      canvas.resetKeys();
      canvas.repaint();
      canvas.serviceRepaints();
    }
  }
}
