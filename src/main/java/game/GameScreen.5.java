package game;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Main game screen. Each player character takes 15 ints in {@code players};
 * entities are kept in parallel arrays indexed by entity id.
 */
public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public long timerStart;
    public long timerLast;
    public StringBuffer textBuffer = null;
    public int soundSetting = 1;
    public int keyState;
    public int keyPressed;
    public int stepCount;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int stage = 0;
    public int frameCounter = 0;
    public boolean walking = true;
    public boolean arrived = false;
    public int offsetStep;
    public boolean busy = false;
    public int pendingScreen;
    public int sectionIndex;
    public int sectionCount;
    public int stateFlags = 0;
    public int messageId;
    public int grabAnim;
    public int[] players;
    public byte[] stats;
    public int activePlayer = 0;
    public int effectFlags = 0;
    public int actionFlags = 0;
    public int[] trail;
    public int moveX;
    public int moveY;
    public byte moveSpeed;
    public int[] tileCoords;
    public int[] animTable;
    public int[] dirTable;
    public byte scanCount;
    public short[] entX;
    public short[] entY;
    public short[] entAlert;
    public short[] entTimer;
    public byte[] entType;
    public byte[] entFlags;
    public byte[] entFrame;
    public byte[] entState;
    public byte[] entDir;
    public short[] entLink;
    public short[] entAnim;
    public byte[] entMode;
    public byte[] entHealth;
    public byte listCount;
    public byte[] entList;
    public int[] stageData;
    public byte entBase;
    public int targetEntity;
    public byte power = 0;
    public byte savedPower = 0;
    public byte difficulty = 0;
    public long endTime = -1L;
    public long hitCooldown = -1L;
    public long damageCooldown = -1L;
    public int lastLink;
    public int pendingIndex = -1;
    public int grabbedEntity = -1;

    /** Moves the active player through the link entity {@code index} to its destination. */
    public void enterLink(int index) {
        byte type = entType[index];
        if (power >= 100) {
            return;
        }
        if ((stateFlags & 2) != 0) {
            players[activePlayer * 15 + 4] = players[activePlayer * 15 + 0];
            players[activePlayer * 15 + 5] = players[activePlayer * 15 + 1];
            stateFlags |= 1;
            stateFlags &= ~2;
        }
        if ((stateFlags & 1) == 0) {
            // reset enemies that are on screen or close to the player
            for (int n = 0; n < listCount; n++) {
                byte ent = entList[n];
                if (24 <= entType[ent] && entType[ent] <= 29) {
                    int distY = Math.abs(entY[ent] - players[activePlayer * 15 + 1]);
                    int relY = entY[ent] - viewY;
                    int relX = entX[ent] - viewX;
                    if (0 <= relY && relY < 176 && 0 <= relX && relX < 132 || distY <= 32) {
                        if (entState[ent] == 5) {
                            if (entLink[ent] == -1) {
                                entAnim[ent] = 0;
                                entState[ent] = 0;
                            } else {
                                entAnim[ent] = 1;
                                entState[ent] = 1;
                                int linked = (entLink[ent] & 0x7f) + entBase;
                                entDir[ent] = 2;
                                if (entX[linked] < entX[ent]) {
                                    entDir[ent] = 0;
                                }
                            }
                            entFlags[ent] &= ~0x40;
                            entFrame[ent] = 0;
                            entAlert[ent] = 100;
                        } else if (entState[ent] >= 8) {
                            entFlags[ent] |= 1;
                        }
                    }
                }
            }
        }
        short dest = entLink[index];
        int heightKey = entState[dest] + stageData[stage << 2];
        if (entMode[dest] == 0) {
            heightKey = entState[dest] + 1179648;
        }
        if ((entFlags[dest] & 0x80) != 0 && (stateFlags & 1) == 0) {
            sectionIndex++;
            if (sectionIndex >= sectionCount) {
                sectionIndex = sectionCount - 1;
            } else {
                playSound(3, 0, soundSetting, 1);
                savedPower = power;
                players[26] = players[25];
                players[11] = players[10];
                players[13] = players[12];
                stats[7] = stats[1];
                stats[9] = stats[4];
                stats[8] = stats[3];
                stats[10] = stats[2];
                stats[6] = stats[0];
                stats[11] = stats[5];
            }
        }
        players[activePlayer * 15 + 0] = entX[dest] + players[activePlayer * 15 + 0] - entX[index];
        if (type == 2 && (entFlags[index] & 0x20) != 0 && (stateFlags & 1) != 0) {
            players[activePlayer * 15 + 0] += 32;
        }
        if (type != 9) {
            players[activePlayer * 15 + 1] = entY[dest] + groundOffset(heightKey);
            updateView(true);
        }
        if (type == 5) {
            entFlags[index] |= 0x40;
            entFlags[index] &= ~1;
            entTimer[index] = 0;
            pendingScreen = 9;
            arrived = true;
            offsetStep = 0;
        } else if (type != 2 && type != 20) {
            setPlayerPos(players[activePlayer * 15 + 0], players[activePlayer * 15 + 1]);
        } else {
            int count = 0;
            int offset = offsetStep * dirTable[players[activePlayer * 15 + 8]];
            if (entDir[dest] == players[activePlayer * 15 + 8]) {
                arrived = true;
                offsetStep = 0;
            }
            setPlayerPos(players[activePlayer * 15 + 0] + offset, players[activePlayer * 15 + 1]);
            if ((stateFlags & 1) == 0 && type != 5) {
                entFlags[dest] |= 1;
            }
            lastLink = dest;
            stateFlags |= 0xc000;
            pendingIndex = -1;
        }
        if ((stateFlags & 1) == 0) {
            // the partner follows right behind the active player
            players[(activePlayer + 1 & 1) * 15 + 0] = players[activePlayer * 15 + 0];
            players[(activePlayer + 1 & 1) * 15 + 1] = players[activePlayer * 15 + 1];
            players[(activePlayer + 1 & 1) * 15 + 8] = players[activePlayer * 15 + 8] = entDir[dest];
            int sign = 1;
            if (players[activePlayer * 15 + 8] == 0) {
                sign = -1;
            }
            players[activePlayer * 15 + 14] = 3;
            players[(activePlayer + 1 & 1) * 15 + 14] = 0;
            for (int n = 0; n < 3; n++) {
                trail[n * 3 + 0] = players[activePlayer * 15 + 0] - (2 - n) * 4 * sign;
                trail[n * 3 + 1] = players[activePlayer * 15 + 1];
                trail[n * 3 + 2] = entDir[dest];
            }
            players[(activePlayer + 1 & 1) * 15 + 0] = players[activePlayer * 15 + 0] - 12 * sign;
            return;
        }
    }

    /** Updates the inactive character, which walks along the active player's trail. */
    public void updatePartner(int following) {
        int partner = activePlayer + 1 & 1;
        int anim = players[partner * 15 + 7];
        int mode = players[partner * 15 + 9];
        int frame = players[partner * 15 + 6];
        int dir = players[partner * 15 + 8];
        int x = players[partner * 15 + 0];
        int y = players[partner * 15 + 1];
        int trailPos = players[partner * 15 + 14];
        int prevAnim = anim;
        toTile(x, y, tileCoords);
        byte tile = tileFlags(tileCoords[0], tileCoords[1], tileCoords[2]);
        int newAnim;
        int newMode;
        if ((stateFlags & 0x800) != 0 && players[partner * 15 + 10] <= 0) {
            newAnim = 6;
            newMode = 8;
            if (prevAnim != newAnim) {
                frame = 0;
            } else if (frame != 1) {
                frame++;
            }
        } else if (following != 0) {
            x = trail[trailPos * 3 + 0];
            y = trail[trailPos * 3 + 1];
            dir = trail[trailPos * 3 + 2];
            if ((tile & 2) != 0 && (tile & 1) == 0) {
                newAnim = 4;
            } else {
                newAnim = 1;
            }
            newMode = 1;
            if ((frameCounter & 1) == 0) {
                frame++;
            }
            if (frame >= animTable[(newAnim << 1) + 1] || prevAnim != newAnim) {
                frame = 0;
            }
            trailPos = trailPos + 1 & 0x1f;
            if ((actionFlags & 1) != 0) {
                stateFlags &= ~0x20;
                players[19] = 0;
            }
        } else {
            if ((actionFlags & 1) != 0 && players[9] == 0) {
                stateFlags &= ~0x20;
                dir = 0;
                if (x < entX[grabbedEntity]) {
                    dir = 2;
                }
                if (players[19] < 24) {
                    players[19] += 2;
                } else {
                    if (entType[grabbedEntity] != 17) {
                        entAnim[grabbedEntity] = 2;
                        entState[grabbedEntity] = 9;
                        entAlert[grabbedEntity] = 0;
                    } else {
                        entFlags[grabbedEntity] |= 1;
                        entDir[grabbedEntity] = -1;
                    }
                    if ((entFlags[grabbedEntity] & 0x40) != 0) {
                        entFlags[grabbedEntity] &= ~0x40;
                        stats[3]++;
                    }
                    if ((entFlags[grabbedEntity] & 0x80) != 0) {
                        stateFlags |= 0x40;
                        pendingScreen = 8;
                        messageId = 196609;
                    }
                    if (entType[grabbedEntity] == 29) {
                        stats[5]++;
                    }
                    grabbedEntity = -1;
                }
            }
            if ((actionFlags & 1) == 0) {
                players[19] = 0;
            }
            if ((tile & 2) != 0 && (tile & 1) == 0) {
                newAnim = 3;
            } else {
                newAnim = 0;
            }
            newMode = 0;
            frame = 0;
        }
        players[partner * 15 + 7] = newAnim;
        players[partner * 15 + 9] = newMode;
        players[partner * 15 + 6] = frame;
        players[partner * 15 + 8] = dir;
        players[partner * 15 + 0] = x;
        players[partner * 15 + 1] = y;
        players[partner * 15 + 14] = trailPos;
    }

    /** Handles input, movement and attacks of the active player. */
    public void updatePlayer() {
        toTile(this.players[activePlayer * 15 + 0], this.players[activePlayer * 15 + 1], tileCoords);
        byte tile = tileFlags(tileCoords[0], tileCoords[1], tileCoords[2]);
        moveY = 0;
        moveX = 0;
        targetEntity = -1;
        int dir = this.players[activePlayer * 15 + 8];
        int anim = this.players[activePlayer * 15 + 7];
        int mode = this.players[activePlayer * 15 + 9];
        int frame = this.players[activePlayer * 15 + 6];
        int oldX = this.players[activePlayer * 15 + 0];
        int oldY = this.players[activePlayer * 15 + 1];
        int prevAnim = anim;
        if ((stateFlags & 0x800) != 0) {
            anim = 6;
            mode = 8;
        } else if (mode != 6) {
            if ((keyState & 3) != 0 && (tile & 1) != 0) {
                dir = 1;
                if ((keyState & 1) != 0) {
                    dir--;
                } else if ((keyState & 2) != 0) {
                    dir++;
                }
                moveX = dirTable[dir * 3];
                moveY = dirTable[dir * 3 + 1];
                anim = 1;
                mode = 1;
            } else if ((keyState & 0xc) != 0) {
                if ((keyState & 4) != 0) {
                    moveY = -1;
                } else if ((keyState & 8) != 0) {
                    moveY = 1;
                }
                anim = 4;
                mode = 1;
            } else if ((stateFlags & 1) == 0) {
                if ((keyState & 0x10) == 0 && (keyPressed & 0x800) == 0 || anim == 4 || anim == 3) {
                    if ((tile & 2) != 0 && (tile & 1) == 0) {
                        anim = 3;
                    } else {
                        anim = 0;
                    }
                    mode = 0;
                } else {
                    if ((keyPressed & 0x800) != 0) {
                        if (activePlayer == 0) {
                            anim = 2;
                            mode = 3;
                        } else {
                            anim = 0;
                            mode = 0;
                        }
                    } else if ((keyState & 0x10) != 0) {
                        anim = 0;
                        mode = 2;
                        if (activePlayer == 0) {
                            power += 2;
                        }
                        if (power > 100) {
                            power = 100;
                        }
                    }
                    if (mode != 0) {
                        // find the nearest enemy in the facing direction
                        int nearest = 32767;
                        for (int n = 0; n < scanCount; n++) {
                            byte ent = entList[n];
                            if (24 <= entType[ent] && entType[ent] <= 29 && (entFlags[ent] & 1) == 0) {
                                int dx = entX[ent] - oldX;
                                int dist = Math.abs(dx);
                                int facing;
                                if (dir == 0) {
                                    facing = -1;
                                } else {
                                    facing = 1;
                                }
                                if (dist < nearest && (facing ^ dx) >> 31 == 0 && entState[ent] != 5) {
                                    nearest = dist;
                                    targetEntity = ent;
                                }
                            }
                        }
                        if (targetEntity != -1 && entState[targetEntity] >= 5) {
                            targetEntity = -1;
                        }
                        if (targetEntity != -1) {
                            int onScreen = 0;
                            int edge = entX[targetEntity] - 26;
                            if (edge <= viewX + viewWidth) {
                                edge += 52;
                                if (edge >= viewX) {
                                    onScreen = 1;
                                    if (entX[targetEntity] - oldX > 0 && dir == 0 || entX[targetEntity] - oldX < 0 && dir == 2) {
                                        targetEntity = -1;
                                    }
                                }
                            }
                            int distY = Math.abs(entY[targetEntity] - oldY);
                            if (onScreen == 0 || activePlayer == 1 && nearest > 48 || distY > 16) {
                                targetEntity = -1;
                            }
                            if (targetEntity != -1) {
                                if (mode == 3) {
                                    entTimer[targetEntity] = 1;
                                    if (entState[targetEntity] <= 5 && entAlert[targetEntity] < 100 && entDir[targetEntity] != dir && (keyPressed & 0x800) != 0
                                            && entType[targetEntity] != 29 && 6 < entX[targetEntity] - viewX && entX[targetEntity] - viewX < 126) {
                                        entAlert[targetEntity] -= 30;
                                    }
                                } else if (mode == 2) {
                                    entTimer[targetEntity] = -1;
                                    if (frameCounter > hitCooldown) {
                                        entHealth[targetEntity]--;
                                        hitCooldown = frameCounter + 6;
                                        damageCooldown = frameCounter + 9;
                                    }
                                    if (entHealth[targetEntity] < 1) {
                                        stats[4]++;
                                        entTimer[targetEntity] = 0;
                                    }
                                    if (activePlayer == 1 && entType[targetEntity] != 29) {
                                        entAnim[targetEntity] = 0;
                                        entState[targetEntity] = 5;
                                        entFlags[targetEntity] |= 0x40;
                                        entFrame[targetEntity] = -1;
                                    }
                                    if (entType[targetEntity] == 29) {
                                        entFrame[targetEntity] = 0;
                                        entHealth[targetEntity] = -1;
                                        entAnim[targetEntity] = 0;
                                        entState[targetEntity] = 8;
                                        if (endTime == -1L) {
                                            endTime = frameCounter + 20;
                                        }
                                        stateFlags |= 0x900;
                                        messageId = 196614;
                                        this.players[10] = 0;
                                        this.players[25] = 0;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        this.players[activePlayer * 15 + 2] = oldX;
        this.players[activePlayer * 15 + 3] = oldY;
        moveSpeed = 4;
        if ((stateFlags & 1) != 0) {
            moveSpeed = 8;
        }
        if ((effectFlags & 0x60) != 0) {
            moveSpeed >>= 1;
        }
        this.players[activePlayer * 15 + 0] += moveX * moveSpeed;
        this.players[activePlayer * 15 + 1] += moveY * moveSpeed;
        int moved = tryMove();
        if (moved == 0 && (stateFlags & 0x800) == 0) {
            anim = 0;
            mode = 0;
        }
        walking = false;
        if ((stateFlags & 1) == 0) {
            if (anim == 1 && moved != 0) {
                walking = true;
            }
            if (moved != 0 && (keyState & 0xf) != 0) {
                // record the position for the partner to follow
                trail[this.players[activePlayer * 15 + 14] * 3 + 0] = this.players[activePlayer * 15 + 0];
                trail[this.players[activePlayer * 15 + 14] * 3 + 1] = this.players[activePlayer * 15 + 1];
                trail[this.players[activePlayer * 15 + 14] * 3 + 2] = dir;
                this.players[activePlayer * 15 + 14] = this.players[activePlayer * 15 + 14] + 1 & 0x1f;
            }
            if (this.players[activePlayer * 15 + 0] == this.players[(activePlayer + 1 & 1) * 15 + 0]
                    && this.players[activePlayer * 15 + 1] == this.players[(activePlayer + 1 & 1) * 15 + 1]) {
                this.players[(activePlayer + 1 & 1) * 15 + 14] = this.players[activePlayer * 15 + 14];
            }
            if (mode == 3) {
                if (frame != 1) {
                    frame++;
                }
            } else if (mode == 8) {
                if (frame != 1) {
                    frame++;
                }
            } else {
                if ((frameCounter & 1) == 0) {
                    frame++;
                }
                if (mode == 6 && frame == 5) {
                    anim = 0;
                    mode = 0;
                    if ((stateFlags & 2) != 0) {
                        if (grabbedEntity != -1) {
                            stateFlags |= 0x400;
                            setEntityAnim(grabbedEntity, grabAnim, -1);
                            entFlags[grabbedEntity] |= 1;
                            dir = entDir[grabbedEntity];
                        } else {
                            stateFlags |= 0x400;
                        }
                    }
                }
            }
            if (frame >= animTable[(anim << 1) + 1] || prevAnim != anim) {
                frame = 0;
            }
        }
        this.players[activePlayer * 15 + 8] = dir;
        this.players[activePlayer * 15 + 7] = anim;
        this.players[activePlayer * 15 + 9] = mode;
        this.players[activePlayer * 15 + 6] = frame;
    }

    /** Updates the enemy entity {@code index}: patrol, detection and attack. */
    public void updateEnemy(int index) {
        int reaction = 0;
        byte state = entState[index];
        byte type = entType[index];
        byte frame = entFrame[index];
        byte flags = entFlags[index];
        short alert = entAlert[index];
        short x = entX[index];
        short y = entY[index];
        short anim = entAnim[index];
        byte dir = entDir[index];
        int playerX = this.players[activePlayer * 15 + 0];
        effectFlags &= ~0x60;
        if (state >= 8) {
            if (state == 8) {
                if (type != 29) {
                    if (frame < 1) {
                        frame++;
                    }
                } else if (frame >= 2) {
                    flags |= 1;
                } else if ((frameCounter & 3) == 0) {
                    frame++;
                }
            } else {
                frame = 0;
            }
            alert++;
            if (alert >= 20) {
                flags |= 1;
                if ((flags & 0x80) != 0) {
                    if (entHealth[index] <= 0) {
                        stateFlags |= 0x100;
                        messageId = 196615;
                    } else {
                        if ((flags & 0x40) != 0) {
                            entFlags[index] &= ~0x40;
                            stats[3]++;
                        }
                        stateFlags |= 0x40;
                        pendingScreen = 8;
                        messageId = 196609;
                    }
                }
            }
        } else if (state == 5) {
            if (anim != 0) {
                frame = 0;
            } else if (frame < 1) {
                frame++;
            }
        } else {
            int relY = y - viewY;
            int relX = x - viewX;
            if ((stateFlags & 0x1000) != 0) {
                int distY = Math.abs(y - this.players[activePlayer * 15 + 1]);
                if (0 <= relY && relY < 176 && 0 <= relX && relX < 132 || distY <= 32) {
                    reaction = 2;
                }
            }
            if (reaction != 2) {
                if (index == targetEntity) {
                    if (entTimer[index] == 0) {
                        entAnim[index] = entTimer[index];
                        entAlert[index] = 0;
                        entState[index] = 8;
                        entFrame[index] = 0;
                        return;
                    }
                    reaction = 1;
                }
                if ((stateFlags & 1) == 0 && (stateFlags & 0x80) == 0 && (stateFlags & 0x200) == 0 && (stateFlags & 0x400) == 0 && reaction != 1
                        && Math.abs(y - this.players[activePlayer * 15 + 1]) <= 32) {
                    short startX = x;
                    int screenX = x - viewX;
                    if (6 <= screenX && screenX < 126) {
                        byte facing = dir;
                        if (x - playerX > 0 && facing == 0 || x - playerX < 0 && facing == 2 || Math.abs(x - playerX) < 40) {
                            reaction = 1;
                        }
                    }
                }
                if (reaction == 1) {
                    dir = 0;
                    if (x - playerX < 0) {
                        dir = 2;
                    }
                }
            }
            if (reaction == 1) {
                if (alert >= 0) {
                    if (alert < 100) {
                        alert += 6 + difficulty;
                    }
                    if (alert >= 100) {
                        if (type != 29) {
                            if (this.players[activePlayer * 15 + 8] != dir) {
                                effectFlags |= 0x20;
                            } else {
                                effectFlags |= 0x40;
                            }
                        }
                        alert = 100;
                        short prevAnim = anim;
                        anim = 2;
                        state = 2;
                        if ((frameCounter & 1) == 0) {
                            frame++;
                        }
                        if (type != 29) {
                            if (frame >= animTable[(anim << 1) + 1] || prevAnim != anim) {
                                frame = 0;
                                if (frameCounter > damageCooldown) {
                                    this.players[activePlayer * 15 + 10]--;
                                    hitCooldown = frameCounter + 6;
                                    damageCooldown = frameCounter + 9;
                                }
                                if (this.players[activePlayer * 15 + 10] < 1) {
                                    if (endTime == -1L) {
                                        endTime = frameCounter + 20;
                                    }
                                    stateFlags |= 0x900;
                                    messageId = 196613;
                                }
                            }
                        } else if (prevAnim != anim) {
                            frame = 0;
                        } else if (frame >= animTable[(anim << 1) + 1]) {
                            entHealth[index] = -1;
                            anim = 0;
                            frame = 0;
                            state = 8;
                            if (endTime == -1L) {
                                endTime = frameCounter + 20;
                            }
                            stateFlags |= 0x900;
                            messageId = 196614;
                            this.players[10] = 0;
                            this.players[25] = 0;
                        }
                    } else {
                        anim = 0;
                        state = 0;
                        frame = 0;
                    }
                } else {
                    anim = 1;
                    state = 5;
                    flags |= 0x40;
                }
            } else if (reaction != 2 && state != 7) {
                if (entLink[index] != -1) {
                    // walk towards the linked waypoint
                    int waypoint = (entLink[index] & 0x7f) + entBase;
                    dir = 2;
                    if (entX[waypoint] - x < 0) {
                        dir = 0;
                    }
                    if (reachedEntity(waypoint, index) != 0) {
                        entLink[index] = entAnim[waypoint];
                        short next = entLink[waypoint];
                        if (next != -1) {
                            byte nextState = entState[next];
                            x = entX[next];
                            if (entDir[waypoint] == 4) {
                                y += 128;
                            } else if (entDir[waypoint] == 3) {
                                y -= 128;
                            }
                        }
                        int nextWaypoint = (entLink[index] & 0x7f) + entBase;
                        if (entX[nextWaypoint] - x < 0) {
                            dir = 0;
                        } else {
                            dir = 2;
                        }
                    } else {
                        short prevAnim = anim;
                        anim = 1;
                        state = 1;
                        if ((frameCounter & 1) == 0) {
                            frame++;
                        }
                        if (frame >= animTable[(anim << 1) + 1] || prevAnim != anim) {
                            frame = 0;
                        }
                        int step;
                        if (dir == 0) {
                            step = -1;
                        } else {
                            step = 1;
                        }
                        x += step * 2;
                    }
                } else {
                    anim = 0;
                    state = 0;
                    frame = 0;
                    entTimer[index]++;
                    // turn around after standing still for a while
                    if (entTimer[index] == 35) {
                        entTimer[index] = 0;
                        if (dir == 0) {
                            dir = 2;
                        } else {
                            dir = 0;
                        }
                    }
                }
            } else {
                short prevAnim = anim;
                anim = 0;
                state = 5;
                flags |= 0x40;
                if (prevAnim != anim) {
                    frame = 0;
                }
            }
        }
        entState[index] = state;
        entFrame[index] = frame;
        entFlags[index] = flags;
        entAlert[index] = alert;
        entX[index] = x;
        entY[index] = y;
        entAnim[index] = anim;
        entDir[index] = dir;
    }
}
