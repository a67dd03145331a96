import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {
	byte loading = 1;
	Random random;
	int roll = 0;
	GameState[] players = new GameState[4];
	int screenWidth = 240;
	short[] cellData = new short[450];
	short[][] tileMap;
	short cardSlot2cardSlots[][] = new short[3][2];
	Vector effects, effects2;
	int mapWidth, mapHeight;
	int cameraX, cameraY;
	byte level;
	byte playerIndex;
	byte playerCount;
	byte cursor;
	boolean ending, bossMode, isPaused, flagAlpha, flagBeta, attacking, bonusPending;
	byte phase = 0;
	byte difficulty2 = 0;
	byte bonusMode = 0;
	byte menuIndex = 0;
	boolean dialogOpen3, dialogOpen;
	byte hitFlash, cardSlot2;
	byte[] targetIds = new byte[4];
	byte[] flags = { 0, 0, 0 };
	byte pressedKey;
	byte[] inventory = new byte[10];
	int bonusDelay = 0;
	boolean initialized = false;
	protected int nextState = -1;
	protected int lastTouchX = 0;
	GameLoopThread engine;
	int cursor2cursor2 = 0;
	int animFrameanimFrame2 = 0;
	int cardsPerLevel = 4;
	Image digitsImage;
	Image[] buttonFrames;
	Image[] cardImages;
	Image cardImage, backdrop, bloodBarImage;

	int counter = 0;
	int frame2 = 0;
	int gameState = 0;
	int lives = 6;
	protected boolean active = false;
	int messageTimer = 0;
	byte animFrame = 0;
	byte animStep2 = 0;
	byte actorA = 0, actorB = 0;
	short arrowRow = 0, arrowCol = 0;
	byte actionState = 0, actionType = -1;
	boolean ended = false;
	short bandOffset = 0;
	short horizonY = 80;
	boolean busy = false;
	int deltaX = 0;
	int timer = 0;
	byte dialogStage = 0;
	int displayCount = 0;
	byte direction = -1;
	byte currentCard = -1;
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
	byte ambientType = 0;
	byte attackStep = -1;
	boolean loaded;
	byte hitDelay;
	boolean carMoving = false;

	class ResourceLoader extends Thread {
		public void run() {
			loadPak("image.pak");
			loading = 0;
		}
	}

	/**
	 * Returns the first index below playerCount whose target id equals code, or -1 when none
	 * matches.
	 */
	public byte indexOfCode(byte code) {
		for (byte i = 0; i < playerCount; i++) {
			if (targetIds[i] == code) {
				return i;
			}
		}
		return -1;
	}

	public void resetLevel() {
		animFrame = 0;
		arrowCol = 0;
		arrowRow = 0;
		lastTouchX = 3;
		nextState = 1;
		bandOffset = 0;
		horizonY = 80;
		for (byte slot = 0; slot < 10; slot++) {
			inventory[slot] = -1;
		}
		// Row is taken from gravity+4 and column from height, both in 32-pixel tiles. The same
		// mapping is used wherever a player's cell is looked up.
		detectZoneType((players[playerIndex].gravity + 4) / 32, players[playerIndex].height / 32);

		setZoneFlags();
		createLists();
		// The saved height, gravity and level are restored by nextRound when a round ends.
		for (int i = 0; i < 4; i++) {
			players[i].oCount = players[i].height;
			players[i].total = players[i].gravity;
			players[i].errors = players[i].level;
		}
		// Tiles above 1000 carry an overlay; they are stored in effects2 so nextRound can write
		// them back after loadMap reloads the map.
		for (int row = 0; row <= mapHeight / 32; row++) {
			for (int col = 0; col <= mapWidth / 32; col++) {
				if (tileMap[row][col] > 1000) {
					effects2.addElement(new GameState(tileMap[row][col], row, col));
				}
			}
		}
		loadMap(gameState);
		hitDelay = 0;
		players[playerIndex].voidCount = 0;
		players[playerIndex].bonus = 0;
		players[playerIndex].x = 0;
		players[playerIndex].level = 2;
		players[playerIndex].width = 30;

		if (players[playerIndex].intensity == 0) {
			actionState = 0;
			actionType = -1;
			cardsPerLevel = 5;
			wrapText(introMessage, 135);
		}

	}

	public void nextRound() {
		if (menuIndex == 0) {
			// The round is lost when width has dropped to zero or below, or when pressedKey is
			// paired with one of its listed gameStates; otherwise it is won.
			if (players[playerIndex].width <= 0
					|| ((pressedKey == 0
							&& (gameState == 2 || gameState == 6))
							|| (pressedKey == 1
									&& (gameState == 3 || gameState == 7))
							|| (pressedKey == 2
									&& (gameState == 4 || gameState == 5)))) {
				messageTimer = 60;
				phase = 9;
				wrapText(roundMessages[6], 165);
			} else {
				messageTimer = 60;
				phase = 8;
				wrapText(roundMessages[5], 165);
			}
			ending = false;
			bossMode = false;
			dialogStage = 0;
			lastTouchX = 3;
			nextState = 1;
			resetTurn();
			loadMap(level);
			for (int i = 0; i < playerCount; i++) {
				players[i].height = players[i].oCount;
				players[i].gravity = players[i].total;
				players[i].level = players[i].errors;
			}
			for (int i = 0; i < effects2.size(); i++) {
				// The overlay tiles saved by resetLevel are written back into the freshly loaded
				// map.
				tileMap[((GameState) effects2.elementAt(i)).height][((GameState) effects2
						.elementAt(i)).gravity] = (short) ((GameState) effects2
								.elementAt(i)).zone;
			}
			placeZoneTarget();

			gameState = level;
			players[playerIndex].x = 0;
			players[playerIndex].voidCount = 0;
			hitDelay = 0;
			players[playerIndex].bonus = 0;
			cameraX = computeCameraX(playerIndex, 0);
			cameraY = computeCameraY(playerIndex, 0);

		} else {
			engine.controlMusic(2);

			resetTurn();
			cursor2cursor2 = 0;
			lastTouchX = 3;
			nextState = 5;
			active = false;
		}
		dialogOpen3 = false;
		releaseLists();
	}

	public void resetTurn() {
		isShopOpen = false;
		caught = false;
		hasPending = false;
		falling = false;
		explodeActive = false;
		isCheatOn = false;
		flipped = false;
		isPaused = false;
		arrowState = 0;
		direction = -1;
		currentCard = -1;
		players[playerIndex].timer = 0;
		players[playerIndex].yOffset = 0;
		players[playerIndex].units = 10;
		for (byte slot = 0; slot < 10; slot++) {
			inventory[slot] = -1;
		}
	}


	public void finishAction() {

		currentCard = -1;
		players[playerIndex].yOffset = 0;
		setMoveDistance(0);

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
		if ((displayCount > 0 && players[playerIndex].timer <= 3)
				|| (displayCount > 1 && players[playerIndex].timer > 3)) {
			displayCount--;
		} else {
			direction = -1;
			players[playerIndex].timer = 0;
			// When the count runs out, the movement set by card 6 or 7 is put back.
			if (currentCard == 6) {
				setMoveDistance(1);
			} else if (currentCard == 7) {
				setMoveDistance(2);
			} else {
				setMoveDistance(0);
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
				if (checkCollision(3)) {
					bossMode = true;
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
		for (byte k = 0; k < exitIndex; k++) {
			// Cells are packed as row*100+col, so the map is assumed to be under 100 columns wide;
			// e.g. 705 is row 7, col 5.
			if (tileMap[markedCells[k] / 100][markedCells[k] % 100] > 15000) {
				tileMap[markedCells[k] / 100][markedCells[k] % 100] -= 15000;
			}
		}
		exitIndex = 0;
	}

	public void floodFill(int row, int col) {
		if (row < 0 || row > mapHeight / 32 || col < 0 || col > mapWidth / 32) {
			return;
		}
		carry = tileMap[row][col];
		if (carry >= 15000 || carry <= 0) {
			return;
		}
		// Recursion is capped at about six levels deep, so a fill never spreads more than six
		// cells from its start.
		if (depth > 5) {
			return;
		}
		depth++;
		// The 1000 and 2000 overlays from events 26 and 29 are removed first, so the switch below
		// sees the base tile code.
		if (carry > 2000) {
			carry -= 2000;
		} else if (carry > 1000) {
			carry -= 1000;
		}
		// Values of 60 or more are divided by 60, so a code such as 120 is treated as shape 2.
		if (carry >= 60) {
			carry /= 60;
		}
		// This loop runs once; each branch ends with break, and it picks whether this cell is
		// marked. The cells at row 4 on level 0 and row 3 on level 1, both in column 0, are never
		// marked.
		for (;;) {
			if ((level != 0 || row != 4 || col != 0)
					&& (level != 1 || row != 3 || col != 0)) {
				if ((!isAreaClear(col * 32, row * 32, 32, 32))
						|| (!(explodeActive || ended))) {
					// Adding 15000 marks the cell visited; the check at the top of floodFill stops
					// any cell at or above 15000 from being entered twice, and clearMarks removes
					// the mark.
					tileMap[row][col] += 15000;
					if (!ended) {
						// Only fills run while not ended are recorded for clearMarks, and
						// markedCells holds 20 entries; exitIndex is a byte.
						markedCells[exitIndex] = (short) (row * 100 + col);
						exitIndex++;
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
					if (playerStateAt(row, col) == 1) {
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
		// and down, and 7 to 10 branch three ways. Any code with no case keeps depth raised, which
		// lowers the cap for the cells still to be visited.
		switch (carry) {
		case 1:
		case 11:
		case 50:
			floodFill(row, col + 1);
			floodFill(row, col - 1);
			depth--;
			break;
		case 2:
			floodFill(row, col - 1);
			floodFill(row + 1, col);
			depth--;
			break;
		case 3:
			floodFill(row - 1, col);
			floodFill(row, col + 1);
			depth--;
			break;
		case 4:
			floodFill(row, col - 1);
			floodFill(row - 1, col);
			depth--;
			break;
		case 5:
			floodFill(row, col + 1);
			floodFill(row + 1, col);
			depth--;
			break;
		case 6:
			floodFill(row - 1, col);
			floodFill(row + 1, col);
			depth--;
			break;
		case 7:
			floodFill(row, col - 1);
			floodFill(row - 1, col);
			floodFill(row + 1, col);
			depth--;
			break;
		case 8:
			floodFill(row, col + 1);
			floodFill(row - 1, col);
			floodFill(row + 1, col);
			depth--;
			break;
		case 9:
			floodFill(row, col - 1);
			floodFill(row, col + 1);
			floodFill(row - 1, col);
			depth--;
			break;
		case 10:
			floodFill(row, col - 1);
			floodFill(row, col + 1);
			floodFill(row + 1, col);
			depth--;
			break;
		}
	}

	public boolean canPlayCard(int card) {
		if (gameState <= 1) {
			// While any of these flags is set, only card 11 can be played, and playing it uses up
			// one copy.
			if (flagAlpha || flagBeta || attacking || bonusPending) {
				if (card == 11) {
					players[playerIndex].cells[card]--;
					if (players[playerIndex].cells[card] == 0) {
						players[playerIndex].keys[cardSlot2]--;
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
			if (players[playerIndex].voidCount == 3
					|| players[playerIndex].voidCount == 4) {
				return false;
			}
			if ((card >= 15) && (card <= 17)) {

				// Cards 15 to 17 need the player's 24-pixel box inside the matching slot area,
				// with 3 pixels to spare; on success the slot's flag is set.
				if ((players[playerIndex].height < (cardSlot2cardSlots[card - 15][0] - 3))
						|| ((players[playerIndex].height + 24) > (cardSlot2cardSlots[card
								- 15][0] + 31))
						|| (players[playerIndex].gravity < (cardSlot2cardSlots[card - 15][1] - 3))
						|| ((players[playerIndex].gravity + 24) > (cardSlot2cardSlots[card - 15][1] + 36))) {

					return false;
				}

				flags[card - 15] = 1;

			}

			return true;
		}

		return false;
	}

	public void distributeCards(byte from, byte to, byte count) {
		byte total = 0;
		int idx = 0;
		// Counts cards held, capped at count; e.g. with 2 held and count 3, total becomes 2.
		for (byte j = 0; j < 40; j++) {
			total += players[from].cells[j];
			if (total >= count) {
				total = count;
				break;
			}
		}
		if (total == 0) {
			if (ambientType > 0) {
				roll = -1;
			} else {
				players[to].flags[0] = -22;
			}
			return;
		}
		for (byte j = 0; j < total; j++) {

			// From a random start it steps forward, wrapping at 40, to the next held card. Since
			// total holds no more than what is owned, a card is always found.
			roll = Math.abs(this.random.nextInt() % 40);

			for (byte k = 0; k < 40
					&& players[from].cells[roll] <= 0; k++) {
				roll++;
				roll %= 40;
			}

			players[from].cells[roll]--;
			if (players[from].cells[roll] == 0) {
				// keys counts how many kinds of card are held in each group of ten cells; it drops
				// when a kind runs out.
				players[from].keys[roll / 10]--;
			}
			if (to != -1) {
				players[from].caseFlags[j] = (byte) roll;

				players[to].flags[j] = (byte) roll;
				incrementCount(to, roll);
			}

		}

	}

	public void useAbility(byte ability) {
		switch (ability) {
		case 1:
			if (players[playerIndex].cells[24] > 0 || players[playerIndex].cells[22] > 0 || players[playerIndex].cells[21] > 0) {
				depth = 0;

				floodFill(
						(players[playerIndex].gravity + 4) / 32,
						players[playerIndex].height / 32);

				this.roll = Math.abs(this.random.nextInt() % playerCount);

				// Players are checked from a random start, so no player is always chosen first.
				for (int idx = this.roll; idx < this.roll + playerCount; idx++) {

					if (idx % playerCount != playerIndex) {
						if (players[idx % playerCount].velocity <= 0) {
							if (tileMap[(players[idx % playerCount].gravity + 4)
									/ 32][players[idx % playerCount].height / 32] > 15000) {
								// Taking the mark off here lets clearMarks skip this cell.
								tileMap[(players[idx % playerCount].gravity + 4) / 32][players[idx
										% playerCount].height / 32] -= 15000;
								if (players[idx % playerCount].keys[0] != 0
										|| players[idx % playerCount].keys[1] != 0
										|| players[idx % playerCount].keys[2] != 0
										|| players[idx % playerCount].keys[3] != 0) {
									arrowCol = (short) (players[idx
											% playerCount].height / 32);
									arrowRow = (short) ((players[idx
											% playerCount].gravity + 4) / 32);
									if (players[playerIndex].cells[24] > 0) {
										hitFlash = 24;
									} else if (players[playerIndex].cells[22] > 0) {
										hitFlash = 22;
									} else if (players[playerIndex].cells[21] > 0) {
										hitFlash = 21;
									}
									consumeSlot();
									return;
								}

							}
						}
					}
				}

			}
			// The arrow goes one tile in the facing direction given by level (0 right, 1 down, 2
			// left, 3 up) and stops at the map edge.
			if (players[playerIndex].cells[26] > 0) {
				arrowCol = (short) (players[playerIndex].height / 32);
				arrowRow = (short) ((players[playerIndex].gravity + 4) / 32);
				if (players[playerIndex].level == 0) {
					arrowCol++;
					if (arrowCol > mapWidth / 32) {
						arrowCol = (short) (mapWidth / 32);
					}
				} else if (players[playerIndex].level == 1) {
					arrowRow++;
					if (arrowRow > mapHeight / 32) {
						arrowRow = (short) (mapHeight / 32);
					}
				} else if (players[playerIndex].level == 2) {
					arrowCol--;
					if (arrowCol < 0) {
						arrowCol = 0;
					}
				} else if (players[playerIndex].level == 3) {
					arrowRow--;
					if (arrowRow < 0) {
						arrowRow = 0;
					}
				}

				if (arrowCol < 0 || arrowCol > mapWidth / 32 || arrowRow < 0
						|| arrowRow > mapHeight / 32) {
					busy = true;
					break;
				}

				// The target must be empty of the listed kinds: zero, an overlay above 1000, codes
				// 12 to 22, or a cell holding a player.
				if (!(tileMap[arrowRow][arrowCol] == 0
						|| tileMap[arrowRow][arrowCol] > 1000
						|| playerStateAt(arrowRow, arrowCol) == 1 || ((tileMap[arrowRow][arrowCol] >= 12) && (tileMap[arrowRow][arrowCol] <= 22)))) {

					hitFlash = 26;
					consumeSlot();

					break;
				} else {
					busy = true;
					break;
				}
			}
			busy = true;
			break;
		case 2:
			busy = true;
			break;
		case 3:
			if (players[playerIndex].cells[28] > 0) {
				hitFlash = 28;

				consumeSlot();
			} else if ((players[playerIndex].cells[23] > 0)
					&& (players[playerIndex].charIndex == 0)) {
				hitFlash = 23;

				consumeSlot();
			} else {
				busy = true;
			}
			break;
		}
	}

	public void incrementCount(int owner, int cell) {
		if (players[owner].cells[cell] == 0) {
			players[owner].keys[cell / 10]++;
		}
		// Each count stops at 99; keys only goes up when a count leaves zero.
		if (players[owner].cells[cell] < 99) {
			players[owner].cells[cell]++;
		}
	}

	public void applyEvent(int event) {
		switch (event) {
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
				players[playerIndex].timer = event + 1;
				if (currentCard == 6) {
					setMoveDistance(1);
				} else if (currentCard == 7) {
					setMoveDistance(2);
				} else {
					setMoveDistance(0);
				}
				if (players[playerIndex].timer <= 3) {
					// Shorter values count for longer; e.g. timer 1 gives 20 and timer 4 gives 20.
					displayCount = ((3 - players[playerIndex].timer) * 5) + 10;
				} else {
					displayCount = ((6 - players[playerIndex].timer) * 5) + 10;
				}
				break;

			case 6:
				setMoveDistance(1);
				bonusDelay = 150;
				break;
			case 7:
				setMoveDistance(2);
				bonusDelay = 150;
				break;
			case 8:
				players[playerIndex].yOffset = 1;
				bonusDelay = 150;
				break;
			case 9:
				players[playerIndex].yOffset = 2;
				bonusDelay = 150;
				break;
			case 10:
				displayCount = 0;
				direction = -1;
				players[playerIndex].timer = 0;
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
				depth = 0;
				floodFill((players[playerIndex].gravity + 4) / 32, players[playerIndex].height / 32);
				break;
			case 21:
				for (int k = 0; k < playerCount; k++) {
					// Only the first player on the arrow's cell is hit; card 27 bounces the hit
					// back to the player using it, and card 25 blocks it.
					if (players[k].height / 32 == arrowCol && (players[k].gravity + 4) / 32 == arrowRow) {
						if (players[k].cells[27] > 0) {
							effectIndex = 1;
							players[k].voidCount = 12;
							int usedCard = 27;
							players[playerIndex].velocity++;
							players[k].cells[27]--;
							if (players[k].cells[27] == 0) {
								players[k].keys[2]--;
							}
						} else if (players[k].cells[25] > 0) {
							effectIndex = 2;
							players[k].voidCount = 12;
							int usedCard = 25;
							players[k].cells[25]--;
							if (players[k].cells[25] == 0) {
								players[k].keys[2]--;
							}
						} else {
							effectIndex = 3;
							players[k].velocity++;
						}
						break;
					}
				}
				break;

			case 22:
				for (byte target = 0; target < playerCount; target++) {

					if (players[target].height / 32 == arrowCol && (players[target].gravity + 4) / 32 == arrowRow) {

						if (players[target].cells[27] > 0) {
							actorA = playerIndex;
							actorB = target;
							arrowState = 3;
							players[playerIndex].caseFlags[3] = -3;
							players[target].flags[3] = -3;
							players[target].voidCount = 12;
							int usedCard = 27;
							distributeCards(playerIndex, target, (byte) 3);
							players[target].cells[27]--;
							if (players[target].cells[27] == 0) {
								players[target].keys[2]--;
							}
						} else if (players[target].cells[25] > 0) {
							actorA = target;
							actorB = playerIndex;
							arrowState = 2;
							players[playerIndex].flags[0] = -2;
							players[target].caseFlags[0] = -2;
							players[target].voidCount = 12;
							int usedCard = 25;
							players[target].cells[25]--;
							if (players[target].cells[25] == 0) {
								players[target].keys[2]--;
							}
						} else {
							actorA = target;
							actorB = playerIndex;
							arrowState = 1;
							distributeCards(target, playerIndex, (byte) 3);
						}

						break;
					}
				}
				break;
			case 23:
				if (players[playerIndex].charIndex == 1) {
					players[playerIndex].charIndex = 3;
				} else {
					players[playerIndex].charIndex = 2;
				}
				break;

			case 24:
				for (int k = 0; k < playerCount; k++) {
					if (players[k].height / 32 == arrowCol && (players[k].gravity + 4) / 32 == arrowRow) {
						if (players[k].cells[27] > 0) {
							effectIndex = 1;
							players[k].voidCount = 12;
							int usedCard = 27;
							players[playerIndex].velocity += 3;
							players[k].cells[27]--;
							if (players[k].cells[27] == 0) {
								players[k].keys[2]--;
							}
						} else if (players[k].cells[25] > 0) {
							effectIndex = 2;
							players[k].voidCount = 12;
							int usedCard = 25;
							players[k].cells[25]--;
							if (players[k].cells[25] == 0) {
								players[k].keys[2]--;
							}
						} else {
							effectIndex = 3;
							players[k].velocity += 3;
						}
						break;
					}
				}
				break;
			case 26:
				// An overlay is only added when the tile has none yet and no flood mark, so the
				// value stays below the mark range.
				if (!(tileMap[arrowRow][arrowCol] >= 1000 && tileMap[arrowRow][arrowCol] < 15000)) {
					tileMap[arrowRow][arrowCol] += 1000;
				}
				break;
			case 28:
				this.actionPhase = 3;
				break;
			case 29:
				if (!(tileMap[arrowRow][arrowCol] >= 2000 && tileMap[arrowRow][arrowCol] < 15000)) {
					tileMap[arrowRow][arrowCol] += 2000;
				}
				break;

		}
	}
}
