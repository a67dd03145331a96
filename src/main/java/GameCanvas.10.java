import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas.
 * <p>
 * Draws the scene backgrounds, boxes, digits, icons and the dice roll
 * animation.
 */
public class GameCanvas extends FullCanvas {
	/** Random number generator used for dice rolls. */
	Random random;

	/** States of all possible players/characters. */
	GameState[] players = new GameState[4];

	/** Width of the device screen in pixels. */
	int screenWidth = 240;

	/** Height of the device screen in pixels. */
	int screenHeight = 320;

	short[] cellData = new short[450];

	/** Camera X coordinate relative to the map origin. */
	int cameraX;

	/** Camera Y coordinate relative to the map origin. */
	int cameraY;

	/** Index of the current player. */
	byte playerIndex;

	byte cursor;

	/** Two-digit value drawn by drawTwoDigits. */
	int delay = 30;

	/** Tile drawn across the whole background. */
	Image backgroundImage;

	/** UI images: signboard parts and digit strips. */
	Image[] frameImages;

	/** Band images for the scrolling scene strip and side borders. */
	Image[] bandImages;

	/** Dice images used to draw the rolling dice animation. */
	Image[] diceImages;

	/** Icon strip drawn by drawIcon. */
	Image frameImage2;

	int counter = 0,
			/** Width of the sprite currently being drawn. */
			spriteWidth = 0,
			/** Height of the sprite currently being drawn. */
			spriteHeight = 0;

	/** Offset for scrolling bands. */
	short bandOffset = 0;

	/** Y position of the horizon line. */
	short horizonY = 80;

	/** Index of the current dice animation stage. */
	int animStep = -1;

	/** Whether a dice animation is currently running. */
	boolean busy = false;

	/** Dice face currently shown (1-6). */
	int delay2 = 0;

	/** X position of the dice sprite. */
	int menuTimer = 0;

	/** Y position of the dice sprite. */
	int cursorTimer = 0;

	byte dialogStage = 0;

	/** Nonzero keeps the current dice face for one roll step. */
	byte actionPhase = 0;

	public int activeFlag;

	/**
	 * Thread that loads the image pack and then clears the loading flag.
	 */
	static class ImageLoader extends Thread {
		private final GameCanvas canvas;

		ImageLoader(GameCanvas canvas) {
			super();
			this.canvas = canvas;
		}

		/**
		 * loading is cleared only after readPack returns, so a reader that sees 0 can rely on the
		 * pack having been read.
		 */
		public void run() {
			canvas.readPack("image.pak");
			canvas.loading = 0;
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
			if (cameraY < 32) {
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

	public void drawPiece(Graphics graphics) {
		// Steps 0-3 show growing sections of diceImages[0] through moving clips. Steps 4-8 move
		// across five 21-px frames of diceImages[1]. Later steps show face delay2 from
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
			graphics.drawImage(diceImages[2], 80 - 16 * (delay2 - 1), 97, 20);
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

	public void drawIcon(Graphics graphics, int width, int mode, int x, int y) {
		if (mode == 1) {
			// Mode 1 puts the icon left of x and shows the strip cell at 34 px. Any other mode
			// puts it past x+width and shows the cell at 51 px. Both are given in map coordinates
			// minus the camera position.
			graphics.setClip(x - 10 - cameraX, y - cameraY + 2, 17, 16);
			graphics.drawImage(frameImage2, x - 10 - cameraX - 34, y - cameraY, 20);
		} else {
			graphics.setClip(x + width - 7 - cameraX, y - cameraY + 2, 17, 16);
			graphics.drawImage(frameImage2, x + width - 7 - cameraX - 51, y - cameraY, 20);
		}
	}

	public void drawTwoDigits(Graphics graphics, int x, int y) {
		graphics.setClip(x, y, 14, 20);
		// Digit strips hold glyphs side by side, 14 px apart; the clip shows one glyph and the
		// image is shifted left by digit*14. For delay 30, the tens cell shifts by 42 and the
		// units cell by 0. Only values 0..99 map to a single glyph per cell.
		graphics.drawImage(frameImages[6], x - delay / 10 * 14, y, 20);
		graphics.setClip(x + 14, y, 14, 20);
		graphics.drawImage(frameImages[6], x + 14 - delay % 10 * 14, y, 20);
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

	public void updateAnimation() {
		// At step 8 a new face is drawn on every pass unless actionPhase is set; a set phase is
		// cleared here so the held face stays for just one step.
		if (animStep == 8) {
			if (actionPhase == 0)
				delay2 = Math.abs(random.nextInt() % 6) + 1;	// Display random dice number
			else
				actionPhase = 0;
		} else if (animStep >= 14) {
			// This is -2 rather than -1 because the increment below runs in the same call, which
			// leaves animStep at -1, the idle value.
			animStep = -2;
			busy = false;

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

}
