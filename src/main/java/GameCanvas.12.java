import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {
	Random random;
	int roll = 0;

	GameState[] players = new GameState[4];
	// visible screen size in pixels
	int screenWidth = 240;
	int screenHeight = 320;
	short[] cellData = new short[450];
	// map tiles as [row][column], 32 pixels per tile
	short[][] tileMap;
	Vector mapObjects, bullets, effects;
	// map width in pixels
	int mapWidth;
	// camera offset
	int cameraX;
	int cameraY;
	byte playerIndex;
	byte radius;
	boolean ending;
	boolean bossMode;
	boolean isPaused;
	byte type = 0;
	boolean redraw = false;
	Image background, backgroundImage;
	Image frameImage2;
	int slideX = 0;
	int slideY = 0;
	int jumpState = 6;
	int dropType = -1;
	int moveSpeed = 0;
	int deltaX = 0;
	int deltaY = 0;
	int floorY = 0;
	byte oldPick = -1;
	short queue = 0;
	int playerStage = 0;
	boolean holding;
	byte[] stageLayer = {2, 3, 4, 5};
	boolean loaded = false;

	static class ImageLoader extends Thread {
		private final GameCanvas canvas;

		ImageLoader(GameCanvas game) {
			canvas = game;
		}

		public void run() {
			/* 加载image.pak */
			canvas.readPack("image.pak");

			canvas.loading = 0;
		}
	}

	/**
	 * The attacker's height is compared with the target's to set ifCount: 1 when the attacker is
	 * to the left, 2 otherwise. drawStatusIcon reads ifCount to choose which side the hit icon
	 * goes on.
	 */
	public void applyDamage(GameState attacker, GameState target) {
		if (attacker.height < target.height)
			target.ifCount = 1;
		else
			target.ifCount = 2;

		// finished blocks a second hit until it is cleared. For enemies, updateEnemy clears it
		// once the player's delta is not 3, which lets a single swing deal damage only once.
		if (!target.finished) {
			// yOffset 1 takes three quarters of the damage and yOffset 2 takes half, using integer
			// division. With units = 10, the loss is 7 or 5; any other yOffset takes the full 10.
			if (target.yOffset == 1) {
				target.width -= (attacker.units * 3) / 4;
			} else if (target.yOffset == 2) {
				target.width -= attacker.units / 2;
			} else {
				target.width -= attacker.units;
			}

			target.finished = true;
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
	public void spawnDrop(int enemyType, int height, int gravity) {
		// rollDrop overwrites the shared field roll each time it is called.
		dropType = rollDrop(enemyType);
		if (dropType != -1) {
			bullets.addElement(new GameState(dropType, height, gravity, 0, 0, false));
		}
		dropType = rollDrop(enemyType);
		if (dropType != -1) {
			bullets.addElement(new GameState(dropType + 3, height + 13, gravity, 0, 0, false));
		}
	}

	/**
	 * This is one tick of AI for an enemy. The first part resolves hits in both directions for the
	 * current player, and the switch then moves the enemy according to zone and state voidCount.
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
				range = weaponRange(players[playerIndex].timer);
				if (entity.finished && players[playerIndex].delta != 3) {
					entity.finished = false;
				}
				// the player's attack hits this enemy
				if (hitsSprite(entity.height, entity.gravity, 24, 24, players[playerIndex].height, players[playerIndex].gravity + 2, range)
						&& players[playerIndex].voidCount == 10 && !isPaused && players[playerIndex].delta >= 2) {
					applyDamage(players[playerIndex], entity);
					if (entity.width <= 0) {
						spawnDrop(403, entity.height, entity.gravity);
						// voidCount 7 is the dying state. For zones 403 to 406, the check after
						// the hit section returns early on 7, so a dead enemy stops moving.
						entity.voidCount = 7;
					}
					entity.waitTicks = 0;
					return;
				}
			} else if (entity.zone == 404) {
				if (entity.width <= 0) {
					return;
				}
				range = weaponRange(players[playerIndex].timer);
				if (entity.finished && players[playerIndex].delta != 3) {
					entity.finished = false;
				}
				if (players[playerIndex].voidCount == 10 && !isPaused && players[playerIndex].delta >= 2
						&& hitsSprite(entity.height, entity.gravity, 24, 25, players[playerIndex].height, players[playerIndex].gravity + 2, range)) {
					applyDamage(players[playerIndex], entity);
					if (entity.width <= 0) {
						spawnDrop(404, entity.height, entity.gravity);
						entity.voidCount = 7;
					}
					entity.waitTicks = 0;
					return;
				}
				// Touching a living enemy of zone 404 damages the player. It also puts the player
				// in voidCount 6, which drawStatusIcon resets to 0.
				if (!players[playerIndex].finished && intersects(entity.height, entity.gravity, 24, 25, players[playerIndex].height + 2, players[playerIndex].gravity + 2, 20, 20)) {
					applyDamage(entity, players[playerIndex]);
					players[playerIndex].voidCount = 6;
				} else if (!players[playerIndex].finished && entity.voidCount == 2 && entity.waitTicks >= 2) {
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
					if (intersects(entity.direction == 0 ? entity.height - spriteWidth : entity.height + 24, entity.gravity + 24 - spriteHeight, spriteWidth, spriteHeight, players[playerIndex].height + 2, players[playerIndex].gravity + 2, 20, 20)) {
						applyDamage(entity, players[playerIndex]);
						players[playerIndex].voidCount = 6;
					}
				}
			} else if (entity.zone == 405) {
				if (entity.width <= 0) {
					return;
				}
				range = weaponRange(players[playerIndex].timer);
				if (entity.finished && players[playerIndex].delta != 3) {
					entity.finished = false;
				}
				if (players[playerIndex].voidCount == 10 && !isPaused && players[playerIndex].delta >= 2
						&& hitsSprite(entity.height, entity.gravity, 24, 24, players[playerIndex].height, players[playerIndex].gravity + 2, range)) {
					applyDamage(players[playerIndex], entity);
					if (entity.width <= 0) {
						// This snaps the corpse to the tile grid: a gravity of 50 becomes (60 /
						// 32) * 32 + 10 = 42. The snap happens before spawnDrop, so the items
						// appear at the snapped row.
						entity.gravity = (entity.gravity + 10) / 32 * 32 + 10;
						spawnDrop(405, entity.height, entity.gravity);
						entity.voidCount = 7;
					}
					entity.waitTicks = 0;
					return;
				}
				if (!players[playerIndex].finished && entity.voidCount == 2
						&& intersects(entity.height, entity.gravity, 24, 24, players[playerIndex].height + 2, players[playerIndex].gravity + 2, 20, 20)) {
					applyDamage(entity, players[playerIndex]);
					players[playerIndex].voidCount = 6;
				}
			} else if (entity.zone == 406) {
				// In zone 406, score counts defeats, and the enemy is inactive once 6 are reached.
				// At the sixth defeat there is a one in two chance of one extra item numbered 1 to
				// 3.
				if (entity.score >= 6) {
					return;
				}
				range = weaponRange(players[playerIndex].timer);
				if (entity.finished && players[playerIndex].delta != 3) {
					entity.finished = false;
				}
				if (players[playerIndex].voidCount == 10 && !isPaused && players[playerIndex].delta >= 2
						&& (range != 0 && hitsSprite(entity.height, entity.gravity, 36, 22, players[playerIndex].height, players[playerIndex].gravity + 2, range)
						|| range == 0 && hitsSprite(entity.direction == 0 ? entity.height + 10 : entity.height, entity.gravity, 26, 22, players[playerIndex].height, players[playerIndex].gravity + 2, 0))) {
					if (!entity.finished) {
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
					// The voidCount != 7 test stops a second call to spawnDrop while the body is
					// still being hit.
					if (entity.width <= 0 && entity.voidCount != 7) {
						spawnDrop(406, entity.height, entity.gravity);
						entity.voidCount = 7;
					}
					entity.waitTicks = 0;
					return;
				}
				if (!players[playerIndex].finished && entity.width > 0
						&& intersects(entity.direction == 0 ? entity.height : entity.height + 26, entity.gravity, 10, 22, players[playerIndex].height + 1, players[playerIndex].gravity + 2, 22, 22)) {
					applyDamage(entity, players[playerIndex]);
					players[playerIndex].voidCount = 6;
				}
			} else if (entity.zone == 407) {
				// For zone 407, bullets plays the role that score plays for 406: the enemy is
				// inactive after 6 defeats. Its dead marker is voidCount 10 rather than 7.
				if (entity.bullets >= 6) {
					return;
				}
				range = weaponRange(players[playerIndex].timer);
				if (entity.finished && players[playerIndex].delta != 3) {
					entity.finished = false;
				}
				if (players[playerIndex].voidCount == 10 && !isPaused && players[playerIndex].delta >= 2
						&& (range != 0 && hitsSprite(entity.height, entity.gravity, 48, 24, players[playerIndex].height, players[playerIndex].gravity + 2, range)
						|| range == 0 && hitsSprite(entity.direction == 0 ? entity.height + 10 : entity.height, entity.gravity, 38, 24, players[playerIndex].height, players[playerIndex].gravity + 2, 0))) {
					if (!entity.finished) {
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
					if (entity.width <= 0 && entity.voidCount != 10) {
						spawnDrop(407, entity.height, entity.gravity);
						entity.voidCount = 10;
					}
				} else if (!players[playerIndex].finished && entity.width > 0
						&& intersects(entity.direction == 0 ? entity.height - 5 : entity.height + 38, entity.gravity, 15, 24, players[playerIndex].height, players[playerIndex].gravity + 2, 24, 22)) {
					// States 3 to 5 deal normal damage. State 2 instead subtracts units directly
					// and sets the player to voidCount 5, bypassing applyDamage and its yOffset
					// reduction. Case 407 resets the player from 5 to 0 when waitTicks reaches 11.
					if (entity.voidCount >= 3 && entity.voidCount <= 5) {
						applyDamage(entity, players[playerIndex]);
						players[playerIndex].voidCount = 6;
					} else if (entity.voidCount == 2) {
						players[playerIndex].voidCount = 5;
						players[playerIndex].finished = true;
						players[playerIndex].width -= entity.units;
					}
				}
			} else if (entity.zone == 408 && !players[playerIndex].finished
					&& intersects(entity.height, entity.gravity + 6, 20, 9, players[playerIndex].height + 1, players[playerIndex].gravity + 6, 22, 14)) {
				applyDamage(entity, players[playerIndex]);
				entity.voidCount = 4;
			}
		} else {
			range = weaponRange(players[playerIndex].timer);
			if (entity.finished && players[playerIndex].delta != 3) {
				entity.finished = false;
			}
			if (players[playerIndex].voidCount == 10 && !isPaused && players[playerIndex].delta >= 2
					&& hitsSprite(entity.height, entity.gravity + 4, 20, 13, players[playerIndex].height, players[playerIndex].gravity + 2, range)) {
				applyDamage(players[playerIndex], entity);
				if (entity.width <= 0) {
					entity.voidCount = 7;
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
			if (!players[playerIndex].finished && (entity.voidCount == 2 || entity.voidCount == 3)
					&& intersects(entity.height, entity.gravity + 4, 20, 13, players[playerIndex].height + 1, players[playerIndex].gravity + 2, 20, 22)) {
				applyDamage(entity, players[playerIndex]);
				players[playerIndex].voidCount = 6;
				entity.voidCount = 4;
			}
		}
		// Dead enemies skip movement here, except 401 and 402, which must reach states 7 and 8 to
		// fall and then be removed.
		if (entity.zone >= 403 && entity.zone <= 406) {
			if (entity.voidCount == 7) {
				return;
			}
		} else if (entity.zone == 407 && entity.voidCount == 10) {
			return;
		}
		switch (entity.zone) {
		case 401:
			// The enemy wakes when the player is within 100 pixels on both axes. Once it has left
			// state 0, it keeps running even when the player is far away.
			if (distX <= 100 && distY <= 100 || entity.voidCount != 0) {
				// An approaching enemy gives up and heads home (state 6) in any of these cases:
				// the player's voidCount is 3 or 4, the enemy has strayed 170 pixels or more from
				// home, or it has left the screen.
				if (entity.voidCount == 1 && (players[playerIndex].voidCount == 3 || players[playerIndex].voidCount == 4
						|| Math.abs(entity.height - entity.forward) >= 170 || Math.abs(entity.gravity - entity.downward) >= 170
						|| isAreaClear(entity.height, entity.gravity, 20, 20))) {
					entity.voidCount = 6;
				} else if (entity.voidCount < 4) {
					// Within 40 pixels it dives at speed 8. On the first such tick it stores the
					// player's position in score and rows as a fixed target; it then keeps diving
					// (state 3) until its box meets that spot, and switches to the retreat (state
					// 4).
					if (distX <= 40 && distY <= 40) {
						moveSpeed = 8;
						if (entity.voidCount == 1) {
							entity.voidCount = 2;
							entity.score = players[playerIndex].height;
							entity.rows = players[playerIndex].gravity;
						} else if (intersects(entity.height, entity.gravity + 4, 20, 13, entity.score + 2, entity.rows + 2, 20, 22)) {
							entity.voidCount = 4;
						} else {
							entity.voidCount = 3;
						}
					} else {
						entity.voidCount = 1;
						moveSpeed = 6;
					}
				} else if (entity.voidCount == 4) {
					if (distX >= 50 || distY >= 50) {
						entity.voidCount = 5;
						return;
					}
				} else if (entity.voidCount == 5) {
					if (entity.height >= players[playerIndex].height) {
						entity.direction = 0;
					} else {
						entity.direction = 1;
					}
					entity.waitTicks++;
					if (entity.waitTicks <= 20) {
						return;
					}
					entity.waitTicks = 0;
					entity.voidCount = 1;
				} else if (entity.voidCount == 7) {
					// The enemy falls until the tile below its feet (26 pixels down) is non-zero,
					// then snaps to 15 pixels into that tile row. An entity whose gravity is 40
					// lands at 32 + 15 = 47.
					if (tileMap[(entity.gravity + 26) / 32][entity.height / 32] != 0) {
						entity.gravity = entity.gravity / 32 * 32 + 15;
						entity.voidCount = 8;
						entity.waitTicks = 2;
						return;
					}
					// The first falling tick gives it a drift of 2 pixels away from its facing
					// side and a drop of 6 pixels per tick.
					if (entity.waitTicks == 0) {
						entity.bullets = 6;
						if (entity.direction == 0) {
							entity.count = 2;
						} else {
							entity.count = -2;
						}
					}
					if (entity.waitTicks < 2) {
						entity.waitTicks++;
					}
				} else if (entity.voidCount == 8) {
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
				if (entity.voidCount != 7) {
					if (entity.voidCount != 4 && entity.voidCount != 6) {
						if (entity.voidCount < 3) {
							// The +12, -10 and -5 offsets aim the centre of the enemy at the
							// centre of the player's sprite.
							deltaX = players[playerIndex].height + 12 - entity.height - 10;
							deltaY = players[playerIndex].gravity + 12 - entity.gravity - 5;
						} else if (entity.voidCount == 3) {
							deltaX = entity.score + 12 - entity.height - 10;
							deltaY = entity.rows + 12 - entity.gravity - 5;
						}
					} else {
						deltaX = entity.forward - entity.height;
						deltaY = entity.downward - entity.gravity;
						// Reaching home exactly turns the retreat into a hover (state 5) or a
						// return to idle (state 0). The clamp below makes sure the step lands
						// exactly on zero.
						if (deltaX == 0 && deltaY == 0) {
							if (entity.voidCount == 4) {
								entity.voidCount = 5;
							} else {
								entity.voidCount = 0;
							}
						}
					}
					if (entity.voidCount != 3) {
						computeVelocity(entity, moveSpeed, deltaX, deltaY, 0);
					}
					// The step is clamped so that it never overshoots the target. Only one axis is
					// clamped per tick, and X is checked first.
					if (Math.abs(deltaX) < Math.abs(entity.count)) {
						entity.count = deltaX;
					} else if (Math.abs(deltaY) < Math.abs(entity.bullets)) {
						entity.bullets = deltaY;
					}
					// In state 4 the enemy faces away from its direction of travel, so it backs
					// off while still facing the player.
					if (entity.count > 0) {
						if (entity.voidCount == 4) {
							entity.direction = 0;
						} else {
							entity.direction = 1;
						}
					} else if (entity.count != 0) {
						if (entity.voidCount == 4) {
							entity.direction = 1;
						} else {
							entity.direction = 0;
						}
					}
				}
				entity.height += entity.count;
				entity.gravity += entity.bullets;
			}
			break;
		case 402:
			// Zone 402 follows the same state machine as 401, with an idle patrol of ±50 pixels
			// around forward and a wake range of 70. In state 7 it falls for one tick before
			// landing, where 401 takes two.
			if (entity.voidCount == 1 && (players[playerIndex].voidCount == 3 || players[playerIndex].voidCount == 4)) {
				entity.voidCount = 6;
			}
			if (entity.voidCount == 0) {
				if (distX <= 70 && distY <= 70) {
					entity.voidCount = 1;
					break;
				}
				// patrol back and forth around the start point
				if (entity.direction == 0) {
					entity.height -= 5;
				} else {
					entity.height += 5;
				}
				if (Math.abs(entity.height - entity.forward) >= 50) {
					entity.direction = 1 - entity.direction;
				}
				break;
			}
			if (entity.voidCount < 4) {
				if (distX <= 40 && distY <= 40) {
					moveSpeed = 8;
					if (entity.voidCount == 1) {
						entity.voidCount = 2;
						entity.score = players[playerIndex].height;
						entity.rows = players[playerIndex].gravity;
					} else if (intersects(entity.height, entity.gravity + 4, 18, 15, entity.score + 2, entity.rows + 2, 20, 22)) {
						entity.voidCount = 4;
					} else {
						entity.voidCount = 3;
					}
				} else {
					entity.voidCount = 1;
					moveSpeed = 6;
				}
			} else if (entity.voidCount == 4) {
				if (distX >= 50 || distY >= 50) {
					entity.voidCount = 5;
					return;
				}
			} else if (entity.voidCount == 5) {
				if (entity.height >= players[playerIndex].height) {
					entity.direction = 0;
				} else {
					entity.direction = 1;
				}
				entity.waitTicks++;
				if (entity.waitTicks <= 20) {
					return;
				}
				entity.waitTicks = 0;
				entity.voidCount = 1;
			} else if (entity.voidCount == 7) {
				if (tileMap[(entity.gravity + 26) / 32][entity.height / 32] != 0) {
					entity.gravity = entity.gravity / 32 * 32 + 15;
					entity.voidCount = 8;
					entity.waitTicks = 1;
					return;
				}
				if (entity.waitTicks == 0) {
					entity.bullets = 6;
					if (entity.direction == 0) {
						entity.count = 2;
					} else {
						entity.count = -2;
					}
				}
				if (entity.waitTicks < 1) {
					entity.waitTicks++;
				}
			} else if (entity.voidCount == 8) {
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
			if (entity.voidCount != 7) {
				if (entity.voidCount != 4 && entity.voidCount != 6) {
					if (entity.voidCount < 3) {
						deltaX = players[playerIndex].height + 12 - entity.height - 10;
						deltaY = players[playerIndex].gravity + 12 - entity.gravity - 5;
					} else if (entity.voidCount == 3) {
						deltaX = entity.score + 12 - entity.height - 10;
						deltaY = entity.rows + 12 - entity.gravity - 5;
					}
				} else {
					deltaX = entity.forward - entity.height;
					deltaY = entity.downward - entity.gravity;
					if (deltaX == 0 && deltaY == 0) {
						if (entity.voidCount == 4) {
							entity.voidCount = 5;
						} else {
							entity.voidCount = 0;
						}
					}
				}
				if (entity.voidCount != 3) {
					computeVelocity(entity, moveSpeed, deltaX, deltaY, 0);
				}
				if (Math.abs(deltaX) < Math.abs(entity.count)) {
					entity.count = deltaX;
				} else if (Math.abs(deltaY) < Math.abs(entity.bullets)) {
					entity.bullets = deltaY;
				}
			}
			if (entity.count > 0) {
				if (entity.voidCount == 4) {
					entity.direction = 0;
				} else {
					entity.direction = 1;
				}
			} else if (entity.count != 0) {
				if (entity.voidCount == 4) {
					entity.direction = 1;
				} else {
					entity.direction = 0;
				}
			}
			entity.height += entity.count;
			entity.gravity += entity.bullets;
			break;
		case 403:
			// Zone 403 stays idle until some part of its 24 by 24 box is on screen.
			if (entity.voidCount == 0) {
				if (!isAreaClear(entity.height, entity.gravity, 24, 24)) {
					entity.voidCount = 1;
				}
				break;
			}
			// floorY follows the player's gravity. While ending or bossMode is set, the last value
			// is kept.
			if (!ending && !bossMode) {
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
					entity.direction = 22;
				} else {
					entity.direction = 23;
				}
				entity.voidCount = 1;
			} else if (entity.voidCount == 1) {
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
									if (entity.direction == 0) {
										break;
									}
									entity.direction = 2;
									break;
								}
								entity.direction = 1;
								break;
							}
							if (tileMap[(entity.gravity + 22) / 32][firstCol] == 0) {
								if (entity.height / 32 == firstCol) {
									if (entity.direction == 0) {
										break;
									}
									entity.direction = 2;
									break;
								}
								entity.direction = 1;
								break;
							}
							if (tileMap[(entity.gravity + 22) / 32][lastCol] >= 170 && tileMap[(entity.gravity + 22) / 32][lastCol] <= 176
									|| tileMap[(entity.gravity + 22) / 32][lastCol] >= 133 && tileMap[(entity.gravity + 22) / 32][lastCol] <= 136) {
								if ((entity.height + 24) / 32 == lastCol) {
									if (entity.direction == 1) {
										break;
									}
									entity.direction = 2;
									break;
								}
								entity.direction = 0;
								break;
							}
							if (tileMap[(entity.gravity + 22) / 32][lastCol] == 0) {
								if ((entity.height + 24) / 32 == lastCol) {
									if (entity.direction == 1) {
										break;
									}
									entity.direction = 2;
									break;
								}
								entity.direction = 0;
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
									if (entity.direction == 0) {
										break;
									}
									entity.direction = 3;
									break;
								}
								entity.direction = 1;
								break;
							}
							if (tileMap[entity.gravity / 32][lastCol] >= 170 && tileMap[entity.gravity / 32][lastCol] <= 176
									|| tileMap[entity.gravity / 32][lastCol] >= 133 && tileMap[entity.gravity / 32][lastCol] <= 136) {
								if ((entity.height + 24) / 32 == lastCol) {
									if (entity.direction != 1 && entity.direction != 23) {
										entity.direction = 3;
										break;
									}
									entity.direction = 1;
									break;
								}
								entity.direction = 0;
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
						entity.direction = 0;
					} else {
						entity.direction = 1;
					}
					// Within 70 pixels on the same floor, the enemy fires a shot moving 6 pixels
					// per tick toward the player, then backs away through states 2 to 4.
					if (distX <= 70) {
						entity.voidCount = 2;
						bullets.addElement(new GameState(0, entity.height + 12, entity.gravity + 5, entity.direction, entity.direction == 0 ? -6 : 6, false));
					}
				}
			} else if (entity.voidCount == 2) {
				entity.waitTicks++;
				if (entity.waitTicks <= 2) {
					return;
				}
				if (entity.height > players[playerIndex].height) {
					entity.direction = 1;
				} else {
					entity.direction = 0;
				}
				entity.waitTicks = 0;
				entity.voidCount = 3;
			} else if (entity.voidCount == 3) {
				if (entity.height > players[playerIndex].height) {
					entity.direction = 1;
				} else {
					entity.direction = 0;
				}
				if (distX >= 100) {
					entity.voidCount = 4;
				}
			} else if (entity.voidCount == 4) {
				entity.waitTicks++;
				if (entity.waitTicks <= 20) {
					return;
				}
				if (entity.height > players[playerIndex].height) {
					entity.direction = 0;
				} else {
					entity.direction = 1;
				}
				entity.waitTicks = 0;
				entity.voidCount = 1;
			}
			if (entity.direction == 0) {
				entity.count = -6;
				entity.bullets = 0;
			} else if (entity.direction == 1) {
				entity.count = 6;
				entity.bullets = 0;
			} else if (entity.direction != 2 && entity.direction < 22) {
				if (entity.direction == 3) {
					entity.count = 0;
					entity.bullets = -4;
				}
			} else {
				entity.count = 0;
				if (tileMap[(entity.gravity + 26) / 32][entity.height / 32] != 0
						&& (tileMap[(entity.gravity + 26) / 32][entity.height / 32] < 170 || tileMap[(entity.gravity + 26) / 32][entity.height / 32] > 176)) {
					entity.bullets = 4;
				} else {
					entity.bullets = 8;
				}
			}
			// Movement is skipped entirely if the new x would leave 0 to mapWidth - 24. The long
			// test below stops horizontal motion at walls (101..118, 201..215) and at ledges.
			if (entity.height + entity.count >= 0 && entity.height + entity.count <= mapWidth - 24) {
				if ((entity.direction == 0 || entity.direction == 1)
						&& (tileMap[entity.gravity / 32][(entity.height + 24 + entity.count) / 32] >= 101
						&& tileMap[entity.gravity / 32][(entity.height + 24 + entity.count) / 32] <= 118
						|| tileMap[entity.gravity / 32][(entity.height + 24 + entity.count) / 32] >= 201
						&& tileMap[entity.gravity / 32][(entity.height + 24 + entity.count) / 32] <= 215
						|| tileMap[entity.gravity / 32][(entity.height + entity.count) / 32] >= 101
						&& tileMap[entity.gravity / 32][(entity.height + entity.count) / 32] <= 118
						|| tileMap[entity.gravity / 32][(entity.height + entity.count) / 32] >= 201
						&& tileMap[entity.gravity / 32][(entity.height + entity.count) / 32] <= 215
						|| tileMap[(entity.gravity + 22) / 32][(entity.height + entity.count) / 32] == 0
						&& (tileMap[(entity.gravity + 22) / 32][(entity.height + 24) / 32] >= 101
						&& tileMap[(entity.gravity + 22) / 32][(entity.height + 24) / 32] <= 118
						|| tileMap[(entity.gravity + 22) / 32][(entity.height + 24) / 32] >= 201
						&& tileMap[(entity.gravity + 22) / 32][(entity.height + 24) / 32] <= 215)
						|| tileMap[(entity.gravity + 22) / 32][(entity.height + entity.count + 24) / 32] == 0
						&& (tileMap[(entity.gravity + 22) / 32][entity.height / 32] >= 101
						&& tileMap[(entity.gravity + 22) / 32][entity.height / 32] <= 118
						|| tileMap[(entity.gravity + 22) / 32][entity.height / 32] >= 201
						&& tileMap[(entity.gravity + 22) / 32][entity.height / 32] <= 215)
						|| entity.height + entity.count <= 0 || entity.height + entity.count >= mapWidth)) {
					entity.count = 0;
					if (entity.voidCount == 3) {
						entity.voidCount = 4;
					}
				}
				entity.height += entity.count;
				entity.gravity += entity.bullets;
			}
			break;
		case 404:
			if (!ending && !bossMode) {
				floorY = players[playerIndex].gravity;
			}
			if (entity.voidCount == 0) {
				if (!isAreaClear(entity.height, entity.gravity, 24, 25) && entity.gravity - 2 == floorY) {
					entity.voidCount = 1;
					break;
				}
				// A patrolling 404 turns around at walls, at gaps under either foot, and at the
				// map edges.
				if (tileMap[entity.gravity / 32][(entity.height + 24 + entity.count) / 32] >= 101 && tileMap[entity.gravity / 32][(entity.height + 24 + entity.count) / 32] <= 118
						|| tileMap[entity.gravity / 32][(entity.height + 24 + entity.count) / 32] >= 201 && tileMap[entity.gravity / 32][(entity.height + 24 + entity.count) / 32] <= 215
						|| tileMap[entity.gravity / 32][(entity.height + entity.count) / 32] >= 101 && tileMap[entity.gravity / 32][(entity.height + entity.count) / 32] <= 118
						|| tileMap[entity.gravity / 32][(entity.height + entity.count) / 32] >= 201 && tileMap[entity.gravity / 32][(entity.height + entity.count) / 32] <= 215
						|| tileMap[(entity.gravity + 22) / 32][(entity.height + entity.count) / 32] == 0
						|| tileMap[(entity.gravity + 22) / 32][(entity.height + entity.count + 24) / 32] == 0
						|| entity.height + entity.count <= 0 || entity.height + entity.count >= mapWidth) {
					entity.direction = 1 - entity.direction;
				}
				if (entity.direction == 0) {
					entity.count = -3;
				} else {
					entity.count = 3;
				}
				entity.height += entity.count;
				break;
			}
			if (entity.voidCount == 1) {
				if (entity.gravity - 2 == floorY) {
					if (entity.height > players[playerIndex].height) {
						entity.count = -3;
					} else {
						entity.count = 3;
					}
					if (distX <= 35) {
						entity.count = 0;
						entity.voidCount = 2;
					}
				} else {
					entity.voidCount = 0;
				}
			} else if (entity.voidCount == 2) {
				entity.waitTicks++;
				if (entity.waitTicks <= 5) {
					return;
				}
				entity.waitTicks = 0;
				entity.voidCount = 3;
			} else if (entity.voidCount == 3) {
				entity.waitTicks++;
				if (entity.waitTicks <= 20) {
					// keep a distance of 45 to 50 from the player
					if (distX < 45) {
						if (entity.height > players[playerIndex].height) {
							entity.count = 3;
						} else {
							entity.count = -3;
						}
					} else {
						if (distX <= 50) {
							return;
						}
						if (entity.height > players[playerIndex].height) {
							entity.count = -3;
						} else {
							entity.count = 3;
						}
					}
				} else {
					entity.waitTicks = 0;
					entity.voidCount = 1;
				}
			}
			if (tileMap[entity.gravity / 32][(entity.height + 24 + entity.count) / 32] >= 101 && tileMap[entity.gravity / 32][(entity.height + 24 + entity.count) / 32] <= 118
					|| tileMap[entity.gravity / 32][(entity.height + 24 + entity.count) / 32] >= 201 && tileMap[entity.gravity / 32][(entity.height + 24 + entity.count) / 32] <= 215
					|| tileMap[entity.gravity / 32][(entity.height + entity.count) / 32] >= 101 && tileMap[entity.gravity / 32][(entity.height + entity.count) / 32] <= 118
					|| tileMap[entity.gravity / 32][(entity.height + entity.count) / 32] >= 201 && tileMap[entity.gravity / 32][(entity.height + entity.count) / 32] <= 215
					|| tileMap[(entity.gravity + 22) / 32][(entity.height + entity.count) / 32] == 0
					|| tileMap[(entity.gravity + 22) / 32][(entity.height + entity.count + 24) / 32] == 0
					|| entity.height + entity.count <= 0 || entity.height + entity.count >= mapWidth) {
				entity.count = 0;
			}
			if (entity.height > players[playerIndex].height) {
				entity.direction = 0;
			} else {
				entity.direction = 1;
			}
			if (entity.height + entity.count >= 0 && entity.height + entity.count <= mapWidth - 24) {
				entity.height += entity.count;
			}
			break;
		case 405:
			if (!ending && !bossMode) {
				floorY = players[playerIndex].gravity;
			}
			if (entity.voidCount == 0) {
				if (!isAreaClear(entity.height, entity.gravity, 24, 24) && entity.gravity - 2 == floorY) {
					entity.voidCount = 1;
					break;
				}
				if (tileMap[(entity.gravity + 10) / 32][(entity.height + 24 + entity.count) / 32] >= 101 && tileMap[(entity.gravity + 10) / 32][(entity.height + 24 + entity.count) / 32] <= 118
						|| tileMap[(entity.gravity + 10) / 32][(entity.height + 24 + entity.count) / 32] >= 201 && tileMap[(entity.gravity + 10) / 32][(entity.height + 24 + entity.count) / 32] <= 215
						|| tileMap[(entity.gravity + 10) / 32][(entity.height + entity.count) / 32] >= 101 && tileMap[(entity.gravity + 10) / 32][(entity.height + entity.count) / 32] <= 118
						|| tileMap[(entity.gravity + 10) / 32][(entity.height + entity.count) / 32] >= 201 && tileMap[(entity.gravity + 10) / 32][(entity.height + entity.count) / 32] <= 215
						|| tileMap[(entity.gravity + 28) / 32][(entity.height + entity.count) / 32] == 0
						|| tileMap[(entity.gravity + 28) / 32][(entity.height + entity.count + 24) / 32] == 0
						|| tileMap[(entity.gravity + 28) / 32][(entity.height + entity.count) / 32] == 143
						|| tileMap[(entity.gravity + 28) / 32][(entity.height + entity.count + 24) / 32] == 143
						|| tileMap[(entity.gravity + 28) / 32][(entity.height + entity.count) / 32] == 140
						|| tileMap[(entity.gravity + 28) / 32][(entity.height + entity.count + 24) / 32] == 140
						|| entity.height + entity.count <= 0 || entity.height + entity.count >= mapWidth) {
					entity.direction = 1 - entity.direction;
				}
				if (entity.direction == 0) {
					entity.count = -5;
				} else {
					entity.count = 5;
				}
				// hop up and down while moving
				if (entity.bullets == -6) {
					entity.bullets = 6;
				} else {
					entity.bullets = -6;
				}
				entity.height += entity.count;
				entity.gravity += entity.bullets;
				break;
			}
			if (entity.voidCount == 1) {
				if (entity.gravity - 2 == floorY) {
					if (entity.height > players[playerIndex].height) {
						entity.count = -5;
					} else {
						entity.count = 5;
					}
					entity.bullets = -6;
				} else {
					// gravity + 4 == floorY is the lower half of a hop. Any other height means the
					// floor was lost, so the enemy goes idle and snaps to its grid row.
					if (entity.gravity + 4 != floorY) {
						entity.voidCount = 0;
						entity.gravity = (entity.gravity + 10) / 32 * 32 + 10;
						entity.bullets = 6;
						return;
					}
					if (entity.height > players[playerIndex].height) {
						entity.count = -5;
					} else {
						entity.count = 5;
					}
					entity.bullets = 6;
					if (distX < 29) {
						entity.voidCount = 2;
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
				if (entity.voidCount == 2) {
					if (entity.waitTicks >= entity.rows) {
						entity.waitTicks = 0;
						entity.voidCount = 3;
					} else {
						entity.waitTicks++;
					}
					return;
				}
				if (entity.voidCount == 3) {
					if (entity.gravity - 2 == floorY) {
						if (entity.height > players[playerIndex].height) {
							entity.count = 5;
						} else {
							entity.count = -5;
						}
						entity.bullets = -6;
						if (distX >= 74) {
							entity.voidCount = 1;
						}
					} else {
						if (entity.gravity + 4 != floorY) {
							entity.voidCount = 0;
							entity.gravity = (entity.gravity + 10) / 32 * 32 + 10;
							entity.bullets = 6;
							return;
						}
						if (entity.height > players[playerIndex].height) {
							entity.count = 5;
						} else {
							entity.count = -5;
						}
						entity.bullets = 6;
						if (distX > 74) {
							entity.voidCount = 1;
						}
					}
				}
			}
			if (tileMap[(entity.gravity + 10) / 32][(entity.height + 24 + entity.count) / 32] >= 101 && tileMap[(entity.gravity + 10) / 32][(entity.height + 24 + entity.count) / 32] <= 118
					|| tileMap[(entity.gravity + 10) / 32][(entity.height + 24 + entity.count) / 32] >= 201 && tileMap[(entity.gravity + 10) / 32][(entity.height + 24 + entity.count) / 32] <= 215
					|| tileMap[(entity.gravity + 10) / 32][(entity.height + entity.count) / 32] >= 101 && tileMap[(entity.gravity + 10) / 32][(entity.height + entity.count) / 32] <= 118
					|| tileMap[(entity.gravity + 10) / 32][(entity.height + entity.count) / 32] >= 201 && tileMap[(entity.gravity + 10) / 32][(entity.height + entity.count) / 32] <= 215
					|| tileMap[(entity.gravity + 28) / 32][(entity.height + entity.count) / 32] == 0
					|| tileMap[(entity.gravity + 28) / 32][(entity.height + entity.count + 24) / 32] == 0
					|| tileMap[(entity.gravity + 28) / 32][(entity.height + entity.count) / 32] == 143
					|| tileMap[(entity.gravity + 28) / 32][(entity.height + entity.count + 24) / 32] == 143
					|| tileMap[(entity.gravity + 28) / 32][(entity.height + entity.count) / 32] == 140
					|| tileMap[(entity.gravity + 28) / 32][(entity.height + entity.count + 24) / 32] == 140
					|| entity.height + entity.count <= 0 || entity.height + entity.count >= mapWidth) {
				entity.count = 0;
				// A blocked step cancels the move and re-snaps the enemy to the grid, using the
				// same formula as on death.
				entity.gravity = (entity.gravity + 10) / 32 * 32 + 10;
				entity.voidCount = 1;
				return;
			}
			if (entity.height > players[playerIndex].height) {
				entity.direction = 0;
			} else {
				entity.direction = 1;
			}
			entity.height += entity.count;
			entity.gravity += entity.bullets;
			break;
		case 406:
			if (!ending && !bossMode) {
				floorY = players[playerIndex].gravity;
			}
			if (entity.voidCount == 0) {
				if (entity.height <= cameraX + screenWidth && entity.gravity >= cameraY && entity.gravity - 2 == floorY) {
					entity.voidCount = 1;
				}
			} else if (entity.gravity - 2 != floorY) {
				entity.voidCount = 0;
			} else if (distX < 56 && entity.height <= players[playerIndex].height || distX < 44 && entity.height > players[playerIndex].height) {
				entity.voidCount = 2;
			} else {
				entity.voidCount = 1;
			}
			if (tileMap[entity.gravity / 32][(entity.height + 36 + entity.count) / 32] >= 101 && tileMap[entity.gravity / 32][(entity.height + 36 + entity.count) / 32] <= 118
					|| tileMap[entity.gravity / 32][(entity.height + 36 + entity.count) / 32] >= 201 && tileMap[entity.gravity / 32][(entity.height + 36 + entity.count) / 32] <= 215
					|| tileMap[entity.gravity / 32][(entity.height + entity.count) / 32] >= 101 && tileMap[entity.gravity / 32][(entity.height + entity.count) / 32] <= 118
					|| tileMap[entity.gravity / 32][(entity.height + entity.count) / 32] >= 201 && tileMap[entity.gravity / 32][(entity.height + entity.count) / 32] <= 215
					|| tileMap[(entity.gravity + 22) / 32][(entity.height + entity.count) / 32] == 0
					|| tileMap[(entity.gravity + 22) / 32][(entity.height + entity.count + 36) / 32] == 0
					|| tileMap[(entity.gravity + 22) / 32][(entity.height + entity.count) / 32] == 142
					|| tileMap[(entity.gravity + 22) / 32][(entity.height + entity.count + 36) / 32] == 142
					|| entity.height + entity.count <= 0 || entity.height + entity.count >= mapWidth) {
				entity.direction = 1 - entity.direction;
			}
			if (entity.direction == 0) {
				if (entity.voidCount == 0) {
					entity.count = -4;
				} else if (entity.voidCount == 1) {
					entity.count = -6;
				} else {
					entity.count = -10;
				}
			} else if (entity.voidCount == 0) {
				entity.count = 4;
			} else if (entity.voidCount == 1) {
				entity.count = 6;
			} else {
				entity.count = 10;
			}
			entity.height += entity.count;
			break;
		case 407:
			if (!ending && !bossMode) {
				floorY = players[playerIndex].gravity;
			}
			if (entity.voidCount == 0) {
				if (entity.height <= cameraX + screenWidth && entity.gravity >= cameraY && entity.gravity - 2 == floorY) {
					entity.voidCount = 1;
				}
			} else if (entity.gravity - 2 != floorY) {
				entity.voidCount = 0;
			} else if (entity.voidCount == 1 && intersects(entity.direction == 0 ? entity.height : entity.height + 38, entity.gravity, 10, 24, players[playerIndex].height, players[playerIndex].gravity, 24, 24)) {
				// pick the next attack at random
				entity.score = Math.abs(random.nextInt() % 100);
				if (entity.score < 30) {
					entity.voidCount = 2;
					entity.rows = Math.abs(random.nextInt() % 100);
				} else {
					entity.voidCount = 3;
					entity.rows = 1;
				}
			} else if (entity.voidCount == 2) {
				entity.waitTicks++;
				if (entity.waitTicks > 4) {
					entity.waitTicks = 0;
					// Second roll: 0..9 gives state 4 for 7 ticks, 10..39 gives state 5 for 4
					// ticks, 40..79 gives state 3 for 1 tick, and 80..99 gives state 7 for 20
					// ticks. Every attack then ends with a 10-tick recovery in state 6.
					if (entity.rows < 10) {
						entity.rows = 7;
						entity.voidCount = 4;
					} else if (entity.rows < 40) {
						entity.rows = 4;
						entity.voidCount = 5;
					} else if (entity.rows < 80) {
						entity.rows = 1;
						entity.voidCount = 3;
					} else {
						entity.voidCount = 7;
						entity.rows = 20;
					}
				}
			} else if (entity.voidCount >= 3 && entity.voidCount <= 5) {
				entity.waitTicks++;
				if (entity.waitTicks > entity.rows) {
					entity.waitTicks = 0;
					entity.voidCount = 6;
					entity.rows = 10;
				}
			} else if (entity.voidCount >= 6) {
				entity.waitTicks++;
				if (entity.waitTicks > entity.rows) {
					if (entity.waitTicks == 11 && players[playerIndex].voidCount == 5) {
						players[playerIndex].voidCount = 0;
					}
					entity.waitTicks = 0;
					entity.voidCount = 1;
					return;
				}
			}
			if (entity.voidCount != 0 && entity.voidCount != 1) {
				break;
			}
			if (tileMap[entity.gravity / 32][(entity.height + 48 + entity.count) / 32] >= 101 && tileMap[entity.gravity / 32][(entity.height + 48 + entity.count) / 32] <= 118
					|| tileMap[entity.gravity / 32][(entity.height + 48 + entity.count) / 32] >= 201 && tileMap[entity.gravity / 32][(entity.height + 48 + entity.count) / 32] <= 215
					|| tileMap[entity.gravity / 32][(entity.height + entity.count) / 32] >= 101 && tileMap[entity.gravity / 32][(entity.height + entity.count) / 32] <= 118
					|| tileMap[entity.gravity / 32][(entity.height + entity.count) / 32] >= 201 && tileMap[entity.gravity / 32][(entity.height + entity.count) / 32] <= 215
					|| tileMap[(entity.gravity + 22) / 32][(entity.height + entity.count) / 32] == 0
					|| tileMap[(entity.gravity + 22) / 32][(entity.height + entity.count + 48) / 32] == 0
					|| entity.height + entity.count <= 0 || entity.height + entity.count >= mapWidth) {
				entity.direction = 1 - entity.direction;
			}
			if (entity.direction == 0) {
				if (entity.voidCount == 0) {
					entity.count = -3;
				} else if (entity.voidCount == 1) {
					entity.count = -6;
				}
			} else if (entity.voidCount == 0) {
				entity.count = 3;
			} else if (entity.voidCount == 1) {
				entity.count = 6;
			}
			entity.height += entity.count;
			break;
		case 408:
			// After a hit, state 4 counts width up to 3, then resets width to 1 and goes back to
			// idle.
			if (entity.voidCount == 4) {
				entity.width++;
				if (entity.width > 2) {
					entity.voidCount = 0;
					entity.width = 1;
				}
			}
			if (entity.direction == 0) {
				// A 30-tick cycle: speed 3 for ticks 1 to 20, then 6 for ticks 21 to 30.
				entity.waitTicks++;
				if (entity.waitTicks <= 20) {
					entity.count = -3;
				} else if (entity.waitTicks <= 30) {
					entity.count = -6;
					if (entity.waitTicks == 30) {
						entity.waitTicks = 0;
					}
				}
				// turn around when leaving tiles 143..147
				if (tileMap[entity.gravity / 32][(entity.height + entity.count) / 32] < 143 || tileMap[entity.gravity / 32][(entity.height + entity.count) / 32] > 147
						|| tileMap[(entity.gravity + 18) / 32][(entity.height + entity.count) / 32] < 143
						|| tileMap[(entity.gravity + 18) / 32][(entity.height + entity.count) / 32] > 147) {
					entity.count = -entity.count;
					entity.direction = 1;
				}
			} else {
				entity.waitTicks++;
				if (entity.waitTicks <= 20) {
					entity.count = 3;
				} else if (entity.waitTicks <= 30) {
					entity.count = 6;
					if (entity.waitTicks == 30) {
						entity.waitTicks = 0;
					}
				}
				if (tileMap[entity.gravity / 32][(entity.height + 20 + entity.count) / 32] < 143 || tileMap[entity.gravity / 32][(entity.height + 20 + entity.count) / 32] > 147
						|| tileMap[(entity.gravity + 18) / 32][(entity.height + 20 + entity.count) / 32] < 143
						|| tileMap[(entity.gravity + 18) / 32][(entity.height + 20 + entity.count) / 32] > 147) {
					entity.count = -entity.count;
					entity.direction = 0;
				}
			}
			entity.height += entity.count;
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
	public boolean isAreaClear(int x, int y, int width, int height) {
		// The on-screen test uses strict inequalities, so a box that only touches the screen edge
		// counts as clear.
		return (x + width > cameraX && x < cameraX + screenWidth
				&& y + height > cameraY && y < cameraY + screenHeight) ? false : true;
	}

	/**
	 * The icon is clipped to a 17 by 16 area, on the left of the sprite when ifCount is 1 and on
	 * the right otherwise. The drawImage anchor 20 is TOP | LEFT.
	 */
	public void drawStatusIcon(Graphics graphics, int index, int x, int y) {
		if (players[index].ifCount == 1) {
			graphics.setClip(x - 10, y + 2, 17, 16);
			graphics.drawImage(this.frameImage2, x - 10, y, 20);
		} else {
			graphics.setClip(x + 14, y + 2, 17, 16);
			graphics.drawImage(this.frameImage2, x + 14 - 17, y, 20);
		}
		// Drawing also consumes the hit: ifCount, gotoIndex and delta are cleared, and the hurt
		// state 6 returns to 0. This is why delta drops below 2 and a new swing is needed.
		players[index].ifCount = 0;
		players[index].gotoIndex = 0;
		players[index].delta = 0;
		if (players[index].voidCount == 6) {
			players[index].voidCount = 0;
		}
	}
}
