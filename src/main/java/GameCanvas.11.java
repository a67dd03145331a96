import com.nokia.mid.ui.FullCanvas;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {
	Random random;
	int roll = 0;
	GameState[] players = new GameState[4];
	int width = 240;
	short[] cellData = new short[10 * 45];
	short[][] tileMap;
	Vector mapObjects;
	Vector bullets, effects;
	int cameraX, cameraY;
	byte playerIndex;
	byte cursor;
	boolean dialogOpen3;
	// bonus ids: the first 4 for tier 1, the next 16 for tier 2, the last 20 for tier 3
	byte[] dropTable = { 0, 3, 13, 38, 1, 4, 6, 8, 10, 12, 14, 15, 16, 17, 19, 21, 25, 26, 29, 37, 2, 5, 7, 9, 11, 18, 20, 22, 23, 24, 27, 28, 30, 31, 32, 33, 34, 35, 36, 39 };
	byte[] inventory = new byte[10];
	int bonusDelay = 0;
	boolean initialized = false;
	Image background;
	Image backgroundImage;
	Image[] iconImages;
	Image[] cornerImages;
	Image[] buttonFrames;
	Image[] gemFrames;
	Image[] cardImages;
	Image card1Image;
	Image bonusImage2;
	Image frameImage2;
	Image bubbleImage2;

	int gameState = 0;
	int count = 0;
	protected boolean dialogOpen2 = false;
	int spriteWidth = 0;
	int spriteHeight = 0;
	byte animStep2 = 0;
	byte direction = -1;
	short carry = 0;

	int cursorX = 0;
	boolean loaded;
	boolean carMoving = false;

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

						// The companion state in voidCount is 0 for following the player, 1 for
						// chasing an on-screen live enemy and 2 for returning. A companion in
						// state 2 ignores enemies until it is back at the player.
						if ((cursorObj2.voidCount != 2) && (!isAreaClear(cursorObj5.height, cursorObj5.gravity, spriteWidth, spriteHeight)) && (cursorObj5.width > 0)) {
							if (cursorObj2.voidCount == 0) {
								cursorObj2.voidCount = 1;
							} else if (cursorObj2.voidCount == 1) {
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
								if (intersects(cursorObj2.height + cursorObj2.count, cursorObj2.gravity, 20, 20,
										cursorObj5.height, cursorObj5.gravity, spriteWidth, spriteHeight)) {
									cursorObj2.voidCount = 2;
									applyDamage(cursorObj2, cursorObj5);
									// An enemy with no width left is put into its dying state: 10
									// for zone 407, 7 for all others. Zones 401 and 402 give no
									// drop.
									if (cursorObj5.width <= 0) {
										if (cursorObj5.zone == 407) {
											cursorObj5.voidCount = 10;
										} else {
											cursorObj5.voidCount = 7;
										}
										if ((cursorObj5.zone != 401) && (cursorObj5.zone != 402)) {
											spawnDrop(cursorObj5.zone, cursorObj5.height, cursorObj5.gravity);
										}
									}
									// Resetting x restarts the animation counter of the hit enemy,
									// except for zone 407.
									if (cursorObj5.zone != 407) {
										cursorObj5.x = 0;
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
								if (isAreaClear(cursorObj2.height, cursorObj2.gravity, 20, 20)) {
									cursorObj2.voidCount = 2;
									cursorObj2.level = 1 - cursorObj2.level;
								}
							}
							// This break also stops the scan after the first enemy that is visible
							// and alive, whether or not it was hit.
							break;
						} else {
							if (isAreaClear(cursorObj2.height, cursorObj2.gravity, 20, 20)) {
								cursorObj2.voidCount = 2;
								cursorObj2.level = 1 - cursorObj2.level;
							}
							if (cursorObj2.voidCount == 2 || cursorObj2.voidCount == 0) {
								// The companion homes on a point 30 pixels above the player. Once
								// it is inside a 10 by 10 box around that point, it goes back to
								// following.
								computeVelocity(cursorObj2, 10, players[playerIndex].height
										- cursorObj2.height, players[playerIndex].gravity - 30
										- cursorObj2.gravity, 0);
								if (intersects(cursorObj2.height + cursorObj2.count, cursorObj2.gravity,
										20, 20, players[playerIndex].height - 5,
										players[playerIndex].gravity - 35, 10, 10)) {
									cursorObj2.voidCount = 0;
								}
								if (cursorObj2.voidCount == 0) {
									cursorObj2.level = players[playerIndex].level / 2;
								}
							}
						}

					}

					// The companion only moves by its velocity while no dialog is open. In the
					// follow state it is pinned above the player and shifts by one pixel each
					// frame, so it appears to hover.
					if (cursorObj2.voidCount != 0) {
						if (!dialogOpen3 && !dialogOpen2) {
							cursorObj2.height += cursorObj2.count;
							cursorObj2.gravity += cursorObj2.bullets;
						}
					} else {
						cursorObj2.height = players[playerIndex].height;
						cursorObj2.gravity = players[playerIndex].gravity - 30;
						if (count % 2 == 0) {
							cursorObj2.height++;
						} else {
							cursorObj2.height--;
						}
					}
					// The sprite sheet has 20 by 20 frames. Columns 0 and 1 alternate for flying
					// and column 2 is the chase frame, while the row is chosen by level.
					if ((cursorObj2.voidCount == 0) || (cursorObj2.voidCount == 2)) {
						g.setClip(cursorObj2.height - cameraX, cursorObj2.gravity - cameraY, 20, 20);
						g.drawImage(iconImages[9], cursorObj2.height - cameraX - ((count % 2) * 20), cursorObj2.gravity - cameraY - (20 * cursorObj2.level), 20);
					} else if (cursorObj2.voidCount == 1) {
						g.setClip(cursorObj2.height - cameraX, cursorObj2.gravity - cameraY, 20, 20);
						g.drawImage(iconImages[9], cursorObj2.height - cameraX - 40, cursorObj2.gravity - cameraY - (20 * cursorObj2.level), 20);
					}
				} else {
					cursorObj2.zone = 11;
					g.setClip(cursorObj2.height - cameraX, cursorObj2.gravity - cameraY, 20, 20);
					g.drawImage(iconImages[9], cursorObj2.height - cameraX - ((count % 2) * 20), cursorObj2.gravity - cameraY - (20 * cursorObj2.level), 20);
				}
			} else {
				// Player shots move by count each frame and die when they hit an enemy, leave the
				// screen or enter a tile in the range 101 to 118 or 201 to 215.
				if (cursorObj2.zone != 11) {
					cursorObj2.height += cursorObj2.count;
					for (int j = 0; j < mapObjects.size(); j++) {
						GameState cursorObj5 = ((GameState) mapObjects.elementAt(j));
						setSpriteSize(cursorObj5.zone);
						if ((!isAreaClear(cursorObj5.height, cursorObj5.gravity, spriteWidth, spriteHeight)) && (cursorObj5.width > 0) && (intersects(cursorObj2.height + cursorObj2.count, cursorObj2.gravity, 7, 5, cursorObj5.height, cursorObj5.gravity, spriteWidth, spriteHeight))) {
							// The shot takes the player's current units as its damage before
							// applyDamage is called.
							cursorObj2.units = players[playerIndex].units;
							applyDamage(cursorObj2, cursorObj5);
							if (cursorObj5.width <= 0) {
								if (cursorObj5.zone == 407) {
									cursorObj5.voidCount = 10;
								} else {
									cursorObj5.voidCount = 7;
								}
								if ((cursorObj5.zone != 401) && (cursorObj5.zone != 402)) {
									spawnDrop(cursorObj5.zone, cursorObj5.height, cursorObj5.gravity);
								}
							}
							if (cursorObj5.zone != 407) {
								cursorObj5.x = 0;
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
						if (isAreaClear(cursorObj2.height, cursorObj2.gravity, 7, 5)) {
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
						g.drawImage(buttonFrames[cursorObj2.level / 2], cursorObj2.height - cameraX, cursorObj2.gravity - cameraY - 5, 20);
					}
				}
				else {
					// A leaving companion drifts 8 pixels up and 8 sideways each frame, away from
					// its facing, and is removed once it is off screen.
					if (isAreaClear(cursorObj2.height, cursorObj2.gravity, 20, 20)) {
						// Removing it here shifts the next effect into index i, and that effect is
						// then skipped for this frame.
						effects.removeElementAt(i);
					} else {
						g.setClip(cursorObj2.height - cameraX, cursorObj2.gravity - cameraY, 20, 20);
						g.drawImage(iconImages[9], cursorObj2.height - cameraX - ((count % 2) * 20), cursorObj2.gravity - cameraY - (20 * cursorObj2.level), 20);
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
			// Enemy logic is frozen while a dialog is open or while the player's intensity is 0,
			// but enemies are still drawn.
			if (!dialogOpen3 && !dialogOpen2 && players[playerIndex].intensity != 0) {
				updateEnemy(enemy);
			}
			setSpriteSize(enemy.zone);
			// An enemy in a dying state (7, or 10 for zone 407) that has left the screen is
			// flagged for removal instead of being drawn.
			if (((enemy.voidCount != 7) && (enemy.voidCount != 10)) || !isAreaClear(enemy.height, enemy.gravity, spriteWidth, spriteHeight)) {
				if (!isAreaClear(enemy.height, enemy.gravity, spriteWidth, spriteHeight)) {
					switch (enemy.zone) {

						// Each case clips to a single frame and then offsets the strip image by
						// column × frame width, with level selecting the row. A nonzero ifCount
						// draws the hurt frame plus an icon and is cleared after drawing.
						case 402:
							g.setClip(enemy.height - cameraX, enemy.gravity - cameraY, 20, 20);

							if (enemy.ifCount == 0) {
								if (enemy.voidCount == 7) {
									g.drawImage(iconImages[1], enemy.height - 80 - (enemy.x * 20) - cameraX, enemy.gravity - (enemy.level * 20) - cameraY, 20);
								} else if (enemy.voidCount == 8) {
									if (enemy.x % 2 == 1) {
										g.drawImage(iconImages[1], enemy.height - 100 - cameraX, enemy.gravity - (enemy.level * 20) - cameraY, 20);
									}
								} else if ((enemy.voidCount <= 1) || (enemy.voidCount >= 4)) {
									g.drawImage(iconImages[1], enemy.height - (enemy.delta * 20) - cameraX, enemy.gravity - (enemy.level * 20) - cameraY, 20);
								} else {
									if (enemy.voidCount == 2) {
										g.drawImage(iconImages[1], enemy.height - 40 - cameraX, enemy.gravity - (enemy.level * 20) - cameraY, 20);
									} else if (enemy.voidCount == 3) {
										g.drawImage(iconImages[1], enemy.height - 60 - cameraX, enemy.gravity - (enemy.level * 20) - cameraY, 20);
									}
								}
							} else {
								g.drawImage(iconImages[1], enemy.height - 80 - cameraX, enemy.gravity - (enemy.level * 20) - cameraY, 20);
								drawIcon(g, 20, enemy.ifCount, enemy.height, enemy.gravity);
							}
							enemy.delta++;
							enemy.delta %= 2;
							break;
						case 408:
							enemy.delta %= 2;
							g.setClip(enemy.height - cameraX, enemy.gravity - cameraY, 20, 20);
							if (enemy.voidCount == 4) {
								g.drawImage(iconImages[7], enemy.height - (enemy.delta * 20) - 40 - cameraX, enemy.gravity - (enemy.level * 20) - cameraY, 20);
							} else {
								g.drawImage(iconImages[7], enemy.height - (enemy.delta * 20) - cameraX, enemy.gravity - (enemy.level * 20) - cameraY, 20);
							}
							enemy.delta++;
							break;
						case 406:
							g.setClip(enemy.height - cameraX, enemy.gravity - cameraY, 36, 22);
							if (enemy.ifCount == 0) {
								enemy.delta %= 2;
								if (enemy.voidCount == 7) {
									if (enemy.x == 0) {
										enemy.x++;
										g.drawImage(iconImages[5], enemy.height - 144 - cameraX, enemy.gravity - (enemy.level * 22) - cameraY, 20);
									} else {
										g.drawImage(iconImages[5], enemy.height - 180 - cameraX, enemy.gravity - (enemy.level * 22) - cameraY, 20);
									}
								} else if (enemy.voidCount == 0) {
									g.drawImage(iconImages[5], enemy.height - (enemy.delta * 36) - cameraX, enemy.gravity - (enemy.level * 22) - cameraY, 20);
								} else if (enemy.voidCount == 1) {
									g.drawImage(iconImages[5], enemy.height - 36 - (enemy.delta * 36) - cameraX, enemy.gravity - (enemy.level * 22) - cameraY, 20);
								} else {
									g.drawImage(iconImages[5], enemy.height - 72 - cameraX, enemy.gravity - (enemy.level * 22) - cameraY, 20);
								}
								enemy.delta++;
							} else {
								g.drawImage(iconImages[5], enemy.height - 108 - cameraX, enemy.gravity - (enemy.level * 22) - cameraY, 20);
								drawIcon(g, 36, enemy.ifCount, enemy.height, enemy.gravity);
							}
							break;
						case 403:
							// A 4-step counter is mapped to the frames 0, 1, 2, 1, so the walk
							// cycle swings back and forth.
							enemy.delta %= 4;
							int v3 = enemy.delta;
							if (v3 == 3) {
								v3 = 1;
							}

							enemy.delta++;
							g.setClip(enemy.height - cameraX, enemy.gravity - cameraY, 24, 24);
							if (enemy.ifCount == 0) {
								if (enemy.voidCount == 1) {
									if (enemy.level <= 1) {
										g.drawImage(iconImages[2], enemy.height - (v3 * 24) - cameraX, enemy.gravity - (enemy.level * 24) - cameraY, 20);
									} else if (enemy.level <= 3) {
										g.drawImage(iconImages[2], enemy.height - 168 - (v3 * 24) - cameraX, enemy.gravity - cameraY, 20);
									} else {
										// At level 22 or 23 the row is level − 22, so 22 gives row
										// 0 and 23 gives row 1.
										g.drawImage(iconImages[2], enemy.height - 336 - cameraX, enemy.gravity - ((enemy.level - 22) * 24) - cameraY, 20);
									}
								} else if (enemy.voidCount == 2) {
									g.drawImage(iconImages[2], enemy.height - 120 - ((enemy.x % 2) * 24) - cameraX, enemy.gravity - (enemy.level * 24) - cameraY, 20);
								} else if (enemy.voidCount == 3) {
									g.drawImage(iconImages[2], enemy.height - (v3 * 24) - cameraX, enemy.gravity - ((1 - enemy.level) * 24) - cameraY, 20);
								} else if (enemy.voidCount == 4) {
									g.drawImage(iconImages[2], enemy.height - 72 - ((v3 % 2) * 24) - cameraX, enemy.gravity - ((1 - enemy.level) * 24) - cameraY, 20);
								} else if (enemy.voidCount == 7) {
									g.drawImage(iconImages[2], enemy.height - 264 - ((v3 % 2) * 24) - cameraX, enemy.gravity - ((enemy.level % 2) * 24) - cameraY, 20);
								}
							} else {
								if ((enemy.level != 22) && (enemy.level != 23)) {
									g.drawImage(iconImages[2], enemy.height - 240 - cameraX, enemy.gravity - (enemy.level * 24) - cameraY, 20);
								} else {
									g.drawImage(iconImages[2], enemy.height - 240 - cameraX, enemy.gravity - ((enemy.level - 22) * 24) - cameraY, 20);
								}
								drawIcon(g, 24, enemy.ifCount, enemy.height, enemy.gravity);
							}
							break;
						case 404:
							enemy.delta %= 4;
							int v4 = enemy.delta;
							if (v4 == 3) {
								v4 = 1;
							}

							enemy.delta++;
							g.setClip(enemy.height - cameraX, enemy.gravity - cameraY, 24, 25);
							if (enemy.ifCount == 0) {
								if ((enemy.voidCount <= 1) || (enemy.voidCount == 3)) {
									g.drawImage(iconImages[3], enemy.height - (v4 * 24) - cameraX, enemy.gravity - (enemy.level * 25) - cameraY, 20);
								} else {
									if (enemy.voidCount == 2) {
										// The attack frame column is capped at 3, and from x = 2
										// on a projectile frame is drawn beside the enemy on the
										// side given by level.
										g.drawImage(iconImages[3], enemy.height - 72 - (((enemy.x < 3) ? enemy.x : 3) * 24) - cameraX, enemy.gravity - (enemy.level * 25) - cameraY, 20);

										if (enemy.x == 2) {
											if (enemy.level == 0) {
												g.setClip(enemy.height - cameraX - 17, enemy.gravity - cameraY + 12, 15, 9);
												g.drawImage(gemFrames[0], enemy.height - cameraX - 17, enemy.gravity - cameraY + 12, 20);
											} else {
												g.setClip(enemy.height - cameraX + 26, enemy.gravity - cameraY + 12, 15, 9);
												g.drawImage(gemFrames[1], enemy.height - cameraX + 26, enemy.gravity - cameraY + 12, 20);
											}
										} else if (enemy.x == 3) {
											if (enemy.level == 0) {
												g.setClip(enemy.height - cameraX - 23, enemy.gravity - cameraY + 16, 19, 9);
												g.drawImage(gemFrames[0], enemy.height - cameraX - 38, enemy.gravity - cameraY + 16, 20);
											} else {
												g.setClip(enemy.height - cameraX + 28, enemy.gravity - cameraY + 16, 19, 9);
												g.drawImage(gemFrames[1], enemy.height - cameraX + 24 - 11, enemy.gravity - cameraY + 16, 20);
											}
										} else if (enemy.x > 3) {
											if (enemy.level == 0) {
												g.setClip(enemy.height - cameraX - 28, enemy.gravity - cameraY + 15, 24, 9);
												g.drawImage(gemFrames[0], enemy.height - cameraX - 62, enemy.gravity - cameraY + 15, 20);
											} else {
												g.setClip(enemy.height - cameraX + 28, enemy.gravity - cameraY + 15, 24, 9);
												g.drawImage(gemFrames[1], enemy.height - cameraX + 24 - 30, enemy.gravity - cameraY + 15, 20);
											}
										}
									} else if (enemy.voidCount == 7) {
										// After 5 dying frames, with x from 0 to 4, the enemy
										// flags itself as killed. The break leaves only the
										// switch.
										if (enemy.x > 4) {
											enemy.killed = true;
											break;
										}
										g.drawImage(iconImages[3], enemy.height - 192 - (enemy.x * 24) - cameraX, enemy.gravity - (enemy.level * 25) - cameraY, 20);
										enemy.x++;
									}
								}
							} else {
								g.drawImage(iconImages[3], enemy.height - 168 - cameraX, enemy.gravity - (enemy.level * 25) - cameraY, 20);
								drawIcon(g, 24, enemy.ifCount, enemy.height, enemy.gravity);
							}
							break;
						case 405:
							g.setClip(enemy.height - cameraX, enemy.gravity - cameraY, 24, 24);

							if (enemy.ifCount == 0) {
								if ((enemy.voidCount <= 1) || (enemy.voidCount == 3)) {
									// The standing frame is used only when y − 10 falls on the
									// 32-pixel grid, for example y = 42. Any other y shows the
									// airborne frame.
									if ((enemy.gravity - 10) % 32 == 0) {
										g.drawImage(iconImages[4], enemy.height - cameraX, enemy.gravity - (enemy.level * 24) - cameraY, 20);
									} else {
										g.drawImage(iconImages[4], enemy.height - 192 - cameraX, enemy.gravity - (enemy.level * 24) - cameraY, 20);
									}
								} else if (enemy.voidCount == 2) {
									switch (enemy.score) {
										case 0:
											g.drawImage(iconImages[4], enemy.height - 72 - (enemy.x * 24) - cameraX, enemy.gravity - (enemy.level * 24) - cameraY, 20);
											break;
										case 1:
											g.drawImage(iconImages[4], enemy.height - 120 - (enemy.x * 24) - cameraX, enemy.gravity - (enemy.level * 24) - cameraY, 20);
											break;
										case 2:
											g.drawImage(iconImages[4], enemy.height - 72 - (enemy.x * 24) - cameraX, enemy.gravity - (enemy.level * 24) - cameraY, 20);
											break;
										case 3:
											g.drawImage(iconImages[4], enemy.height - 72 - (((enemy.x <= 1) ? enemy.x : enemy.x - 2) % 4 * 24) - cameraX,
													enemy.gravity - (enemy.level * 24) - cameraY, 20);
											break;
									}
								} else if (enemy.voidCount == 7) {
									// The dying frame is snapped to a grid row, for example y = 50
									// becomes (60 / 32) × 32 + 10 = 42.
									g.setClip(enemy.height - cameraX, (enemy.gravity + 10) / 32 * 32 + 10 - cameraY, 34, 24);
									g.drawImage(iconImages[4], enemy.height - cameraX - 240, (enemy.gravity + 10) / 32 * 32 + 10 - (enemy.level * 24) - cameraY, 20);
								}
							} else {
								g.drawImage(iconImages[4], enemy.height - 216 - cameraX, enemy.gravity - (enemy.level * 24) - cameraY, 20);
								drawIcon(g, 24, enemy.ifCount, enemy.height, enemy.gravity);
							}
							break;
						case 407:
							if ((enemy.voidCount <= 2) || (enemy.voidCount >= 6)) {
								g.setClip(enemy.height - cameraX, enemy.gravity - cameraY, 48, 24);
							} else {
								g.setClip(enemy.height - cameraX, enemy.gravity - cameraY, 53, 24);
							}
							if (enemy.ifCount == 0) {
								if (enemy.voidCount == 10) {
									g.drawImage(iconImages[6], (enemy.height - ((count % 2) * 48)) - cameraX, enemy.gravity - 48 - (enemy.level * 24) - cameraY, 20);
									g.setClip(enemy.height - 4 - cameraX + (count % 2) * 7 + (enemy.level * 40), enemy.gravity - cameraY, 7, 8);
									g.drawImage(bubbleImage2, enemy.height - 4 - cameraX + (enemy.level * 40), enemy.gravity - cameraY, 20);
								} else if ((enemy.voidCount == 0) || (enemy.voidCount == 1)) {
									g.drawImage(iconImages[6], (enemy.height - 144 - ((count % 2) * 48)) - cameraX, enemy.gravity - (enemy.level * 24) - cameraY, 20);
								} else if (enemy.voidCount == 2) {
									g.drawImage(iconImages[6], enemy.height - ((enemy.x > 2 ? 2 : enemy.x) * 48) - cameraX, enemy.gravity - (enemy.level * 24) - cameraY, 20);
									if (enemy.x == 3) {
										// For x from 3 to 5 the card overlay grows step by step,
										// and its offset is mirrored by level using the per-step
										// spans 56, 73 and 85.
										g.setClip(enemy.height - cameraX - 13 + (enemy.level * (13 + 12 + 31)), enemy.gravity - cameraY - 14, 18, 46);
										g.drawImage(cardImages[enemy.level], enemy.height - cameraX - 13 + (enemy.level * (13 + 12 + 31)), enemy.gravity - cameraY - 14, 20);
									} else if (enemy.x == 4) {
										g.setClip(enemy.height - cameraX - 13 - 8 + (enemy.level * 73), enemy.gravity - cameraY - 14, 17, 46);
										g.drawImage(cardImages[enemy.level], enemy.height - cameraX - 13 - 8 - 18 + (enemy.level * 73), enemy.gravity - cameraY - 14, 20);
									} else if (enemy.x == 5) {
										g.setClip(enemy.height - cameraX - 13 - 15 + (enemy.level * 85), enemy.gravity - cameraY - 14, 19, 46);
										g.drawImage(cardImages[enemy.level], enemy.height - cameraX - 13 - 15 - 35 + (enemy.level * 85), enemy.gravity - cameraY - 14, 20);
									}
								} else if ((enemy.voidCount >= 3) && (enemy.voidCount <= 5)) {
									g.drawImage(iconImages[6], enemy.height - 96 - ((enemy.x % 3) * 53) - cameraX, enemy.gravity - 48 - (enemy.level * 24) - cameraY, 20);
								} else if (enemy.voidCount >= 6) {
									g.drawImage(iconImages[6], enemy.height - cameraX, enemy.gravity - (enemy.level * 24) - cameraY, 20);
								}
							} else {
								g.drawImage(iconImages[6], enemy.height - 240 - cameraX, enemy.gravity - (enemy.level * 24) - cameraY, 20);
								drawIcon(g, 48, enemy.ifCount, enemy.height, enemy.gravity);
							}
							break;
						case 401:
							enemy.delta %= 4;
							int v1 = enemy.delta;
							if (v1 == 3) {
								v1 = 1;
							}

							enemy.delta++;
							g.setClip(enemy.height - cameraX, enemy.gravity - cameraY, 20, 20);
							if (enemy.voidCount == 0) {
								// The clip and the image are both shifted by v1 pixels, so the
								// frame wobbles slightly in place.
								g.setClip(enemy.height - cameraX + v1, enemy.gravity - cameraY, 20, 20);
								g.drawImage(iconImages[0], enemy.height - (v1 * 20) - cameraX + v1, enemy.gravity - (enemy.level * 20) - cameraY, 20);
							} else if (enemy.voidCount == 7) {
								g.drawImage(iconImages[0], enemy.height - 160 - enemy.x * 20 - cameraX, enemy.gravity - (enemy.level * 20) - cameraY, 20);
							} else if (enemy.voidCount == 8) {
								if (enemy.x % 2 == 1) {
									g.drawImage(iconImages[0], enemy.height - 200 - cameraX, enemy.gravity - (enemy.level * 20) - cameraY, 20);
								}
							} else if ((enemy.voidCount != 1) && (enemy.voidCount < 4)) {
								if (enemy.voidCount == 2) {
									g.drawImage(iconImages[0], enemy.height - 120 - cameraX, enemy.gravity - (enemy.level * 20) - cameraY, 20);
								} else if (enemy.voidCount == 3) {
									g.drawImage(iconImages[0], enemy.height - 140 - cameraX, enemy.gravity - (enemy.level * 20) - cameraY, 20);
								}
							} else {
								g.drawImage(iconImages[0], enemy.height - ((v1 + 3) * 20) - cameraX, enemy.gravity - (enemy.level * 20) - cameraY, 20);
							}

							if (enemy.ifCount != 0) {
								drawIcon(g, 20, enemy.ifCount, enemy.height, enemy.gravity);
							}
							break;
					}
				}
				enemy.ifCount = 0;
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
				item.height += item.count;

				if (intersects(item.height, item.gravity, 7, 5, players[playerIndex].height + 2, players[playerIndex].gravity + 2, 20, 22)) {
					item.units = 3;
					applyDamage(item, players[playerIndex]);
					players[playerIndex].voidCount = 6;
					item.killed = true;
				} else if (isAreaClear(item.height, item.gravity, 7, 5)) {
					item.killed = true;
				} else {
					g.setClip(item.height - cameraX, item.gravity - cameraY, 7, 5);
					g.drawImage(buttonFrames[item.level], item.height - cameraX, item.gravity - cameraY, 20);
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
					incrementCount(playerIndex, roll);
					// The bonus fills the first empty slot (-1). If all 10 are full it is counted
					// but not stored, and the pickup is consumed either way.
					for (int i9 = 0; i9 < 10; i9++) {
						if (inventory[i9] == -1) {
							inventory[i9] = (byte) roll;
							item.killed = true;
							break;
						}
					}
					item.killed = true;
				} else if (item.zone == 4 && intersects(item.height + 1, item.gravity + 1, 8, 8, players[playerIndex].height + 2, players[playerIndex].gravity + 2, 20, 22)) {
					// Zones 4 to 6 add 1, 5 or 10 to speed. The total is capped at 9999 below.
					players[playerIndex].speed += 1;
					item.killed = true;
				} else if (item.zone == 5 && intersects(item.height + 2, item.gravity + 1, 10, 12, players[playerIndex].height + 2, players[playerIndex].gravity + 2, 20, 22)) {
					players[playerIndex].speed += 5;
					item.killed = true;
				} else if (item.zone == 6 && intersects(item.height + 2, item.gravity + 1, 13, 15, players[playerIndex].height + 2, players[playerIndex].gravity + 2, 20, 22)) {
					players[playerIndex].speed += 10;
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

				if (players[playerIndex].speed > 9999) {
					players[playerIndex].speed = 9999;
				}
			}
		}
	}


	static class ImageLoader extends Thread {
		private final GameCanvas canvas;

		ImageLoader(GameCanvas canvas) {
			this.canvas = canvas;
		}

		/**
		 * Loads the resource pack on its own thread and sets loading to 0 when readPack returns,
		 * so the canvas can tell that loading has finished.
		 */
		public void run() {
			canvas.readPack("image.pak");
			canvas.loading = 0;
		}
	}
}
