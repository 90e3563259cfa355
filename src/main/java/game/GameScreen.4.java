package game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

	public long startTime;
	public boolean paused2 = false;

	public long frameStart;

	public StringBuffer leftLabel = null;

	public Graphics bufferGraphics;
	public Graphics screenGraphics;

	public int barPos = 0;

	public byte lastKey = 0;

	public byte[] script;
	public byte[][] soundData;

	public int actorIndex;


	public int[] cursorPath;

	public int keysPressed;
	public int lastKey2;
	public int cameraX;
	public int cameraY;

	public int currentLevel = 0;

	public int frameCounter = 0;
	public int scrollX;
	public int cursorY;
	public int mapX;
	public int mapY;

	public int minScrollX = 0;
	public int endIndex = 0;


	public boolean paused = false;


	public int animState;

	public int cellH;

	public int flags = 0;

	public int lastUiFlags = -1;
	public int eventCode;

	public int menuY;

	public int aimDir;
	public int[] actorData;


	public int activeSide = 0;

	public int cooldown = 0;
	public int[] cursorPos;


	public byte actorCount;
	public short[] unitX;
	public short[] unitY;
	public short[] health;

	public short[] spriteFlags;

	public byte[] unitType;

	public byte[] unitFlags;

	public byte[] actorCounter;

	public byte[] actorState;
	public byte[] actorDir;

	public short[] actorLink;
	public short[] actorMode;

	public byte[] ammo;

	public byte activeCount;
	public byte[] actionData;
	public int[] levelData;


	public byte dirX = 0;
	public byte dirZ = 0;
	public long animTimeA = -1;
	public long animTimeB = -1;
	public long animTimeC = -1;
	public long animTimeD = -1;
	public int bonusCounter = -1;
	public int cellIndex;
	public boolean hasScript;
	public int attackerIndex = -1;
	public int activeUnit = -1;
	public int lastIndexG = -1;
	public short[][] frameTable;

	public byte fadeLevel = 0;

	public void drawBoard() {

		int reticleX = -1;
		short reticleY = -1;
		byte reticleUnit = 0;

		for (int idx = 0; idx < activeCount; idx++) {
			byte unit = actionData[idx];

			byte type = unitType[unit];
			byte uf = unitFlags[unit];

			if ((type & 128) == 0 && ((uf & 4) == 0)) {

				if ((type == 2 || type == 20 || type == 5) && (uf & 128) != 0) {
					reticleX = unitX[unit] + 16;
					reticleY = unitY[unit];
					reticleUnit = unit;
				}
				if (((uf & 1) == 0) && !(24 <= type && type <= 29)) {
					drawObject(unit);
				}

			}
		}

		if ((flags & 1) == 0 && overlaps(cellH, reticleUnit) != 0 && reticleX != -1 && reticleY != -1) {
			drawSprite(reticleX - cameraX, reticleY - 8 - cameraY,
					851998 + ((frameCounter >> 1) & 3),
					this.bufferGraphics, this.screenGraphics);
		}

		if (animState != 9) {

			if ((flags & 1) == 0 && (flags & 512) == 0) {
				toTileCoords(this.actorData[(activeSide + 1 & 1) * 15 + 0],
						this.actorData[(activeSide + 1 & 1) * 15 + 1] + 32, this.cursorPos);
				if ((tileAt(cursorPos[0], cursorPos[1], cursorPos[2]) & 2) != 0 && (this.actorData[(activeSide + 1 & 1) * 15 + 7] == 3 || this.actorData[(activeSide + 1 & 1) * 15 + 7] == 4)) {
					drawUnitFrame(0 + this.activeSide);
					drawUnitFrame(0 + (activeSide + 1) & 1);
				} else {
					drawUnitFrame(0 + (activeSide + 1) & 1);
					drawUnitFrame(0 + this.activeSide);
				}
			}


			for (int idx = 0; idx < activeCount; idx++) {
				byte unit = actionData[idx];

				byte type = unitType[unit];

				if (24 <= type && type <= 29) {
					int i = type - 24 + 2;
					drawUnitSprites(unit, i);
				}
			}
		}
		if ((flags & (1024)) != 0 && (flags & (512 + 2)) != 0) {
			byte dir = 1;
			boolean advancing;
			if (this.actorData[this.activeSide * 15 + 8] == 0) {
				if (36 < this.menuY - this.cameraX) {
					advancing = true;
				} else {
					advancing = false;
				}
				dir = -1;
			} else {
				if (this.menuY - this.cameraX < 96) {
					advancing = true;
				} else {
					advancing = false;
				}
			}

			if (advancing) {
				drawSprite(this.menuY - this.cameraX, this.aimDir - this.cameraY, 851969, this.bufferGraphics, this.screenGraphics);
				this.menuY += 6 * dir;
			} else {
				if (this.animTimeD == -1) {
					this.animTimeD = this.frameCounter + 16;
					if ((this.flags & 8) != 0) {
						this.animTimeD = this.frameCounter + 16;
					}
				}
				this.flags |= 4096;
			}
		}

		if ((flags & 4096) != 0 && (flags & 1024) != 0 && (flags & 8) == 0) {
			if (bonusCounter == -1) {
				bonusCounter = 917504;
			} else {
				bonusCounter++;
			}

			if (bonusCounter <= 917504) {
				drawSprite(this.menuY - cameraX, this.actorData[this.activeSide * 15 + 1] - cameraY, bonusCounter, this.bufferGraphics, this.screenGraphics);
			} else {
				drawSprite(this.menuY - cameraX, this.actorData[this.activeSide * 15 + 1] - cameraY, 917505 + (((frameCounter >> 1) % 2)), this.bufferGraphics, this.screenGraphics);
			}
		}

		for (int idx = 0; idx < this.activeCount; idx++) {
			byte unit = this.actionData[idx];

			byte type = this.unitType[unit];

			byte uf = this.unitFlags[unit];

			if ((type & 128) == 0 && (uf & 4) != 0 && !(24 <= type && type <= 29)) {
				drawObject(unit);
			}
		}
		if ((this.flags & 128) == 0 && (this.flags & 512) == 0 && (this.flags & 1) == 0) {


			if ((flags & 8192) != 0) {
				dirX = 0;
			} else {
				drawSprite(2, 6, 851970, bufferGraphics, screenGraphics);
			}
			if (dirX < 100) {
				drawSprite(2, 6, 851971, bufferGraphics, screenGraphics, 0, 0, 51 * dirX / 100, 16);

			} else if ((frameCounter & 3) == 0) {
				drawSprite(2, 6, 851971, bufferGraphics, screenGraphics);

			}

			if (this.activeSide == 0 && this.actorData[12] > 0) {
				drawSprite(4, 23, 851982, bufferGraphics, screenGraphics);
				drawSprite(7, 26, this.actorData[27], bufferGraphics, screenGraphics);
				int livesIndex = this.actorData[12] - 1;
				if (livesIndex >= 0) {
					drawSprite(26, 29, 851985 + livesIndex, bufferGraphics, screenGraphics);
				}
			}

			int barY = 27;
			if (this.activeSide == 0) {
				barY = 8;
			}

			drawSprite(92, 8, 852008, bufferGraphics, screenGraphics);
			drawSprite(92, 27, 852008, bufferGraphics, screenGraphics);


			drawSprite(92, 8, 852009, bufferGraphics, screenGraphics, 0, 0, 38 * (5 - this.actorData[10]) / 5, 11);
			drawSprite(92, 27, 852009, bufferGraphics, screenGraphics, 0, 0, 38 * (3 - this.actorData[25]) / 3, 11);

			drawSprite(86, barY + 56 - 4, 393228, bufferGraphics, screenGraphics);
		} else {
			drawSprite(0, 0, 852010, bufferGraphics, screenGraphics);
			drawSprite(0, 122, 852011, bufferGraphics, screenGraphics);
			drawSprite(132, 0, 852012, bufferGraphics, screenGraphics);
			drawSprite(132, 122, 852013, bufferGraphics, screenGraphics);
		}

		if ((this.flags & 4096) != 0 && (this.flags & 1024) != 0 && (this.flags & 8) != 0) {
			this.bufferGraphics.setColor(16777215);
			this.bufferGraphics.fillRect(0, 0, 132, 157);
		}

	}

	public void updateTargetFlag(int actor, int isLocked) {
		byte unit = unitType[actor];
		byte unitFlag = unitFlags[actor];
		if ((unitFlag & 1) == 0) {
			if (isLocked != 0) {
				if ((unitFlag & 64) != 0) {
					this.flags |= 32;
					if (activeSide == 0) {
						if ((24 <= unit && unit <= 29) || unit == 13 || unit == 18 || unit == 23 || unit == 22 || unit == 17) {
							this.flags &= -33;
						}
					} else {

						if (unit == 22) {

							if (this.actorDir[actor] != this.actorData[23]) {
								if (this.actorDir[actor] == 2 && this.actorData[this.activeSide * 15 + 0] > this.unitX[actor]) {
									this.flags &= -33;
								}
								if (this.actorDir[actor] == 0 && this.actorData[this.activeSide * 15 + 0] < this.unitX[actor]) {
									this.flags &= -33;
								}
							}
						}
						if ((24 <= unit && unit < 29) && (this.ammo[actor] < 1 || this.actorState[actor] >= 8)) {
							this.flags &= -33;
						}
					}
				}
			}
		}
	}

	public void updateUnits() {
		int isLocked = 0;
		byte targetUnit = -1;
		int inputBlocked = 1;
		int hadCooldown = 0;


		this.hasScript = false;
		if ((this.cooldown & 1) != 0) {
			hadCooldown = 1;
		}
		this.lastUiFlags = this.flags;

		this.flags &= -33;
		this.cooldown &= -2;

		if ((this.flags & 512) == 0 && (this.flags & 1) == 0 && (this.flags & 128) == 0) {
			inputBlocked = 0;
		}

		int actor;
		byte unit;
		if (this.activeSide == 1) {
			byte unitFlag;
			for (actor = 0; actor < this.activeCount; ++actor) {
				unit = this.actionData[actor];
				unitFlag = this.unitType[unit];
				if (24 <= unitFlag && unitFlag < 29) {
					unitFlag = this.unitFlags[unit];
					if ((unitFlag & 64) != 0) {
						isLocked = this.hitsPlayer(unit);
						if (isLocked != 0) {
							targetUnit = (byte) unit;
							this.flags |= 32;
							break;
						}
					}
				}
			}
		}

		for (actor = 0; actor < this.activeCount; ++actor) {
			unit = this.actionData[actor];
			byte unitFlag1 = this.unitType[unit];
			short unitPosX = this.unitX[unit];
			byte unitDir = this.actorDir[unit];
			byte unitState = this.actorState[unit];
			byte unitFlagBits = this.unitFlags[unit];
			short unitMode = this.actorMode[unit];
			if ((unitFlag1 & 128) == 0) {
				if (inputBlocked == 0) {
					isLocked = this.hitsPlayer(unit);

					if (targetUnit == -1) {
						updateTargetFlag(unit, isLocked);
						if (this.lastIndexG != -1) {
							this.updateTargetFlag(this.lastIndexG, 1);
						}
					}


					if (this.activeSide == 0 && ((24 <= unitFlag1 && unitFlag1 <= 29 && unitState == 5 && (this.cooldown & 1) == 0) || unitFlag1 == 17)) {
						this.activeSide = this.activeSide + 1 & 1;
						if (this.hitsPlayer(unit) != 0) {
							this.cooldown |= 1;
							this.flags &= -33;
							this.activeUnit = unit;
						}

						this.activeSide = this.activeSide + 1 & 1;
					}
				}

				if ((this.keysPressed & 32) != 0 && (this.flags & 32) != 0 && (this.flags & 2048) == 0 && inputBlocked == 0 && (this.cooldown & 1) == 0 && hadCooldown == 0) {
					if (targetUnit != -1 && unit != targetUnit) {
						continue;
					}
					setText(getTextLine(3), getTextLine(4));


					this.animState = 6;
					this.attackerIndex = -1;
					this.activeUnit = unit;
					if (this.lastIndexG != -1) {
						this.activeUnit = this.lastIndexG;
					}

					this.keysPressed = 0;
					this.actorIndex = 0;
				} else {
					if (inputBlocked == 0) {
						if (unitFlag1 != 2 && unitFlag1 != 10 && unitFlag1 != 20 && (unitFlag1 != 5 || this.animState == 9)) {
							if (unitFlag1 == 22) {
								if (isLocked != 0) {
									if (unitDir == 2 && this.actorData[this.activeSide * 15 + 0] > unitPosX - 7 || unitDir == 0 && this.actorData[this.activeSide * 15 + 0] < unitPosX + 7) {
										this.flags |= 2304;

										this.eventCode = 196613;

										if (this.animTimeA == -1) {
											this.animTimeA = this.frameCounter + 20;
										}

										if ((unitFlagBits & 4) == 0) {
											this.bonusCounter = -1;
										}

										this.unitFlags[unit] = (byte) (this.unitFlags[unit] | 4);
										this.unitFlags[unit] = (byte) (this.unitFlags[unit] & -65);
										this.actorData[10] = 0;
										this.actorData[25] = 0;
									}
								}
							}
						} else {
							if ((unitFlagBits & 1) == 0 || unitFlag1 == 5) {


								if (unitFlag1 != 20) {
									this.updateUnitState(unit);
								}
							}

							if (isLocked != 0 && unitFlag1 != 10) {
								if ((this.keysPressed & 4) != 0 && (this.flags & 1) == 0) {
									byte shouldUpdate = 1;
									if ((unitFlagBits & 1) == 0) {
										shouldUpdate = 0;
									}

									if (shouldUpdate != 0 && (this.flags & 2048) == 0 && inputBlocked == 0 && (this.cooldown & 1) == 0) {

										if (hadCooldown == 0) {
											if (unitFlag1 != 5 && this.dirX < 100) {
												this.bufferGraphics.setClip(0, 0, 132, 157);
												this.bufferGraphics.setColor(0);
												this.bufferGraphics.fillRect(0, 0, 132, 157);
											}

											this.updateActor((int) unit);
										}
									}
								}
							}

						}
					}

					if (unitFlag1 == 12 || unitFlag1 == 19 || unitFlag1 == 21) {
						if (inputBlocked == 0) {
							this.activeSide = this.activeSide + 1 & 1;
							int otherHit = this.hitsPlayer(unit);
							this.activeSide = this.activeSide + 1 & 1;
							if ((isLocked != 0 || otherHit != 0) && unitMode == -1) {
								this.dirX = 100;
							}
						}
						// moving units walk back and forth between their bounds
						if (unitFlag1 != 12 && unitMode == -1) {
							int nextX = unitPosX + unitDir * 2;
							if (unitDir > 0) {
								if (nextX >= this.spriteFlags[unit]) {
									unitDir = -1;
								}
							} else if (nextX <= this.health[unit]) {
								unitDir = 1;
							}
							unitPosX += unitDir * 2;
						}
					}
				}
			} else if (inputBlocked == 0) {
				isLocked = this.hitsPlayer(unit);
				if ((unitFlag1 & 127) == 11 && unitState != -1 && isLocked != 0 && (this.flags & 641) == 0) {
					this.fadeLevel = 0;
					this.animState = 8;


					this.eventCode = this.levelData[(this.currentLevel << 2) + 1] + unitState;

					if (this.eventCode == 327684) {
						if (this.animTimeA == -1) {
							this.animTimeA = this.frameCounter + 20;
						}

						this.flags |= 256;
					}

					this.actorState[unit] = -1;
				}
			}

			this.unitX[unit] = unitPosX;
			this.actorDir[unit] = unitDir;
		}

		if (this.paused) {
			this.animTimeB = this.frameCounter + 6;
			this.animTimeC = this.frameCounter + 9;
		}

		if (this.dirX >= 100 && (this.flags & 64) == 0) {

			if (this.animTimeA == -1) {
				this.animTimeA = this.frameCounter + 20;
			}

			this.flags |= 256;
			this.eventCode = 196616;
		}

		if (this.dirX < 100) {

			for (int quarter = 1; quarter <= 4; ++quarter) {
				if (this.dirX < quarter * 25) {
					this.dirZ = (byte) (quarter - 1);
					break;
				}
			}
		}

		if ((this.flags & 256) != 0 && (this.frameCounter > this.animTimeA || this.paused)) {
			this.animState = 8;
		}

		if (this.animTimeD != -1L) {
			if ((this.flags & 512) != 0 && (this.frameCounter > this.animTimeD || this.paused)) {
				this.flags &= -5635;
				this.scrollX = this.mapX;
				this.cursorY = this.mapY;
				this.actorData[this.activeSide * 15 + 0] = this.actorData[this.activeSide * 15 + 4];
				this.actorData[this.activeSide * 15 + 1] = this.actorData[this.activeSide * 15 + 5];
				this.clampScroll(this.scrollX, this.cursorY);
				this.paintLayers();
				this.hasScript = true;
				this.animTimeD = -1;

				if ((this.flags & 32) != 0 && (this.cooldown & 1) == 0) {
					setText(getTextLine(131087), getTextLine(0));
				} else {
					setText(null, getTextLine(0));
				}

				this.bonusCounter = -1;
				return;
			}

			if (this.frameCounter <= this.animTimeD && !this.paused) {
				if (this.cellIndex != -1 && (this.flags & 2) == 0) {
					if (this.frameCounter < this.animTimeD - 8) {
						if (this.unitType[this.cellIndex] == 20) {
							if ((this.frameCounter & 1) == 0) {
								this.unitFlags[this.cellIndex] = (byte) (this.unitFlags[this.cellIndex] | 1);
							} else {
								this.unitFlags[this.cellIndex] = (byte) (this.unitFlags[this.cellIndex] & -2);
							}
						} else if (this.unitType[this.cellIndex] != 16) {
							if ((this.frameCounter & 1) == 0) {
								this.actorMode[this.cellIndex] = 0;
							} else {
								this.actorMode[this.cellIndex] = -1;
							}
						}
					} else if (this.frameCounter > this.animTimeD - 16) {
						if (this.unitType[this.cellIndex] == 20) {
							this.unitFlags[this.cellIndex] = (byte) (this.unitFlags[this.cellIndex] | 1);
						} else if (this.unitType[this.cellIndex] != 16) {
							this.actorMode[this.cellIndex] = 0;
						}

						this.cellIndex = -1;
					}
				}
			} else {
				this.flags &= -5123;
				this.animTimeD = -1L;
			}
		}

	}

	public void markNearbyUnits(int targetActor, boolean forceEnemy) {
		for (int unitIndex = 0; unitIndex < this.actorCount; ++unitIndex) {
			byte unitFlag = this.unitFlags[unitIndex];
			if ((this.unitType[unitIndex] & 127) == 3) {
				if (overlaps(unitIndex, targetActor) != 0) {
					if (Math.abs(this.unitX[unitIndex] - this.unitX[targetActor]) < Math.abs(this.unitX[unitIndex] + this.health[unitIndex] - this.unitX[targetActor])) {
						if (forceEnemy) {
							unitFlag = (byte) (unitFlag | 4);
						} else {
							unitFlag = (byte) (unitFlag & -5);
						}
					} else if (forceEnemy) {
						unitFlag = (byte) (unitFlag | 8);
					} else {
						unitFlag = (byte) (unitFlag & -9);
					}
				}
			}

			this.unitFlags[unitIndex] = unitFlag;
		}

	}

	public void updateUnitState(int unitIndex) {
		byte unitType = this.unitType[unitIndex];
		short actorMode = this.actorMode[unitIndex];
		byte unitFlag = this.unitFlags[unitIndex];
		byte actorState = this.actorState[unitIndex];
		short spriteFlags = this.spriteFlags[unitIndex];
		short actorHealth = this.health[unitIndex];
		if ((actorMode & 2) != 0) {

			actorMode = (short) (actorMode & -3);
			if (unitType != 5) {
				unitFlag = (byte) (unitFlag & -65);
			}

			if (unitType == 10) {
				this.markNearbyUnits(unitIndex, true);
			}

			spriteFlags = 1;
			actorHealth = (short) actorState;
			if (unitType == 5) {
				++actorState;
			} else {
				actorState = (byte) (actorState + 2);
			}

		} else if ((actorMode & (4)) != 0) {

			actorMode = (short) (actorMode & -5);
			actorMode = (short) (actorMode | 8);

			actorCounter[unitIndex] = (byte) (actorCounter[unitIndex] | 16);

			unitFlag = (byte) (unitFlag | 4);
			this.flags |= 2048;

			if (unitType == 2) {
				this.unitX[unitIndex] += getSpriteWidth(actorState + this.levelData[this.currentLevel << 2]) >> 1;
			}

			this.unitY[unitIndex] = (short) this.actorData[this.activeSide * 15 + 1];

			actorHealth = 0;
			actorState = 0;

			if (unitType == 10) {
				this.ammo[unitIndex] = -1;

			}
		}

		if ((actorMode & 8) != 0) {

			++spriteFlags;
			if (spriteFlags % 6 == 0) {
				actorState = (byte) (actorState + 1);
				if (actorState == actorHealth + 2) {
					unitFlag = (byte) (unitFlag | 1);
					unitFlag = (byte) (unitFlag & -5);
				}
			}

			if (spriteFlags > 80) {

				actorMode = (short) (actorMode & -9);
				this.flags |= 256;
				this.animState = 8;
				this.eventCode = 196613;
			}
		} else if (spriteFlags > 0) {
			++spriteFlags;
			if (spriteFlags % 10 == 0) {
				if (actorState < actorHealth + 4) {
					if (unitType == 5) {
						actorState = (byte) (actorState + 1);
					} else {
						actorState = (byte) (actorState + 2);
					}
				}
			}

			if (spriteFlags > 20) {
				actorState = (byte) actorHealth;
				unitFlag = (byte) (unitFlag | 1);
			}
		}

		this.actorMode[unitIndex] = actorMode;
		this.actorState[unitIndex] = actorState;
		this.unitFlags[unitIndex] = unitFlag;
		this.spriteFlags[unitIndex] = spriteFlags;
		this.health[unitIndex] = actorHealth;

	}

	public void beginMove(int unitIndex, int direction, int orbitUnit) {
		if ((this.flags & 2) != 0) {

			this.flags |= 512;
			this.flags &= -3;
			setText(null, null);
			this.mapX = this.scrollX;
			this.mapY = this.cursorY;
			this.actorData[this.activeSide * 15 + 4] = this.actorData[this.activeSide * 15 + 0];
			this.actorData[this.activeSide * 15 + 5] = this.actorData[this.activeSide * 15 + 1];
			this.activeSide = this.activeSide + 1 & 1;


			this.actorData[this.activeSide * 15 + 4] = this.actorData[this.activeSide * 15 + 0];
			this.actorData[this.activeSide * 15 + 5] = this.actorData[this.activeSide * 15 + 1];


			this.activeSide = this.activeSide + 1 & 1;


			int mapRefSecondX = this.actorData[this.activeSide * 15 + 0];
			int mapRefSecondY = this.actorData[this.activeSide * 15 + 1];

			this.scrollX = this.unitX[unitIndex];
			short unitX = this.unitX[unitIndex];

			if (direction == 4) {

				this.cursorY += 128;
				mapRefSecondY += 128;
			} else if (direction == 3) {

				this.cursorY -= 128;
				mapRefSecondY -= 128;
			} else if (direction == 1) {
				if (orbitUnit != -1) {
					this.cursorY = mapRefSecondY + this.unitY[unitIndex] - this.unitY[orbitUnit];
					mapRefSecondY = mapRefSecondY + this.unitY[unitIndex] - this.unitY[orbitUnit];
				} else {
					this.cursorY = mapRefSecondY;
				}
			} else {
				this.cursorY = direction;
				mapRefSecondY = direction;
			}

			if ((this.flags & 1024) == 0) {
				this.animTimeD = this.frameCounter + 32;
			}

			this.clampScroll(this.scrollX, this.cursorY);
			this.paintLayers();
			this.actorData[this.activeSide * 15 + 0] = unitX;
			this.actorData[this.activeSide * 15 + 1] = mapRefSecondY;
		}
	}

	public void beginSelection(int unitIndex) {
		if ((this.flags & 2) != 0) {
			short targetGoalX = this.actorLink[unitIndex];

			this.flags |= 128;
			this.flags &= -3;
			this.minScrollX = this.unitX[targetGoalX];
			this.endIndex = this.unitX[targetGoalX] + this.health[targetGoalX];
			this.mapX = this.scrollX;
			this.mapY = this.cursorY;

			if (this.actorDir[unitIndex] == 0) {
				this.scrollX = this.minScrollX + 16;
			} else {
				this.scrollX = this.endIndex - 48;
			}

			this.cursorY = this.actorData[this.activeSide * 15 + 1];

			this.markNearbyUnits(unitIndex, true);
		}

	}

}
