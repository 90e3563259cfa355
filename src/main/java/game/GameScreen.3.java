package game;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas
  implements Runnable, PlayerListener
{
  public long startTime;
  public long lastTime;
  public StringBuffer text = null;
  public Graphics offG;
  public Graphics dispG;
  public int tick = 0;
  public byte stateByte = 0;
  public byte modeByte;
  public byte[] byteData;
  public short[] shortData;
  public byte[][] byteTables;
  public static Font font;
  public static StringBuffer[] textLines;
  public int frameCounter2;
  public int keysPressed;
  public int counter;
  public int viewX;
  public int viewY;
  public int viewWidth;
  public int viewHeight;
  public int chapterIndex;
  public int stateValue;
  public int mapCellCount;
  public byte[] imageTable;
  public byte[] mapCellMap;
  public byte[] sceneBytes;
  public Image tileImage;
  public int currentLevel = 0;
  public int scrollX;
  public int cursorY;
  public int mapX;
  public int mapY;
  public int minScrollX = 0;
  public int endIndex = 0;
  public boolean paused = false;
  public int animState;
  public int animDir;
  public int flags = 0;
  public int eventCode;
  public int[] actorData;
  public byte[] levelCounters;
  public int activeSide = 0;
  public int animFlags = 0;
  public int cooldown = 0;
  public int extra;
  public byte animFrame;
  public int[] cursorPos;
  public int[] intData;
  public byte[] actSeq2s;
  public byte actSeq;
  public byte actCode;
  public short[] winX;
  public short[] winY;
  public short[] objectWidth;
  public short[] objectHeight;
  public byte[] units;
  public byte[] unitFlags;
  public byte[] unitFrame;
  public byte[] skirmishPlayerIndex;
  public short[] linkPrev;
  public short[] levelEvents;
  public byte[] groups;
  public byte[] hitBoxes;
  public byte activeCount;
  public byte[] actionData;
  public int[] levelFrames;
  public int[] actionParams;
  public int activeUnit = -1;
  public int lastIndexG = -1;
  public short[][] shortTables;

  // Tests whether unit i overlaps the active actor's body.
  public int haveHit(int i)
  {
    int j = actorData[activeSide * 15 + 0];
    int k = actorData[activeSide * 15 + 1] - 18;
    if((units[i] & 0x80) == 0 && (24 > units[i] || units[i] > 29))
    {
      int i1 = unitFrame[i] + levelFrames[currentLevel << 2];
      if(groups[i] == 0)
        i1 = unitFrame[i] + 1179648;
      int l1 = unitFrame[i] << 2;
      if(groups[i] == 1)
        l1 += 136;
      else
      if(groups[i] == 2)
        l1 += 280;
      int l = winX[i] - getSpriteX(i1);
      if(l - hitBoxes[l1 + 0] <= j && l + getSpriteWidth(i1) + hitBoxes[l1 + 1] >= j)
      {
        int t = winY[i] - getSpriteY(i1);
        if(t - hitBoxes[l1 + 2] <= k + 23 && t + getSpriteHeight(i1) + hitBoxes[l1 + 3] >= k - 23)
          return 1;
      }
    } else
    {
      short j1 = objectHeight[i];
      short i2 = objectWidth[i];
      int j2 = winX[i];
      if((units[i] & 0x80) == 0)
      {
        j1 = 52;
        i2 = 52;
        j2 = winX[i] - 26;
      }
      if(j2 <= j && j2 + i2 >= j)
      {
        int k2 = winY[i];
        if((units[i] & 0x80) == 0)
          k2 = winY[i] - 26;
        if(k2 <= k + 23 && k2 + j1 >= k - 23)
          return 1;
      }
    }
    return 0;
  }

  // Tests whether the point (j, k) lies inside unit i's hit box.
  public int containsPoint(int i, int j, int k)
  {
    if((units[i] & 0x80) == 0)
    {
      int i1 = unitFrame[i] + levelFrames[currentLevel << 2];
      if(groups[i] == 0)
        i1 = unitFrame[i] + 1179648;
      int k1 = unitFrame[i] << 2;
      if(groups[i] == 1)
        k1 += 136;
      else
      if(groups[i] == 2)
        k1 += 280;
      int l = j - (winX[i] - getSpriteX(i1) - hitBoxes[k1 + 0]);
      if(l >= 0 && l <= getSpriteWidth(i1) + hitBoxes[k1 + 0] + hitBoxes[k1 + 1])
      {
        int m = k - (winY[i] - getSpriteY(i1) - hitBoxes[k1 + 2]);
        if(m >= 0 && m <= getSpriteHeight(i1) + hitBoxes[k1 + 2] + hitBoxes[k1 + 3])
          return 1;
      }
    } else
    {
      int j1 = j - winX[i];
      if(j1 >= 0 && j1 <= objectWidth[i])
      {
        int k1 = k - winY[i];
        if(k1 >= 0 && k1 <= objectHeight[i])
          return 1;
      }
    }
    return 0;
  }

  // Tests whether the bounding boxes of units i and j overlap.
  public int overlaps(int i, int j)
  {
    int offsetX1;
    int offsetY1;
    int width1;
    int height1;
    short posX1;
    short posY1;
    if(24 <= units[i] && units[i] <= 29)
    {
      if(levelEvents[i] == 0)
      {
        offsetX1 = 21;
        offsetY1 = 4;
      } else
      {
        offsetX1 = 13;
        offsetY1 = 11;
      }
      width1 = 26;
      height1 = 26;
      posX1 = winX[i];
      posY1 = winY[i];
    } else
    if((units[i] & 0x80) != 0)
    {
      offsetY1 = 0;
      offsetX1 = 0;
      width1 = objectWidth[i];
      height1 = objectHeight[i];
      posX1 = winX[i];
      posY1 = winY[i];
    } else
    {
      int frame1 = unitFrame[i] + levelFrames[currentLevel << 2];
      if(groups[i] == 0)
        frame1 = unitFrame[i] + 1179648;
      offsetX1 = getSpriteX(frame1);
      offsetY1 = getSpriteY(frame1);
      width1 = getSpriteWidth(frame1);
      height1 = getSpriteHeight(frame1);
      posX1 = winX[i];
      posY1 = winY[i];
    }
    int offsetX2;
    int offsetY2;
    int width2;
    int height2;
    short posX2;
    short posY2;
    if(24 <= units[j] && units[j] <= 29)
    {
      if(levelEvents[j] == 0)
      {
        offsetX2 = 21;
        offsetY2 = 4;
      } else
      {
        offsetX2 = 13;
        offsetY2 = 11;
      }
      width2 = 26;
      height2 = 26;
      posX2 = winX[j];
      posY2 = winY[j];
    } else
    if((units[j] & 0x80) != 0)
    {
      offsetY2 = 0;
      offsetX2 = 0;
      width2 = objectWidth[j];
      height2 = objectHeight[j];
      posX2 = winX[j];
      posY2 = winY[j];
    } else
    {
      int frame2 = unitFrame[j] + levelFrames[currentLevel << 2];
      if(groups[j] == 0)
        frame2 = unitFrame[j] + 1179648;
      offsetX2 = getSpriteX(frame2);
      offsetY2 = getSpriteY(frame2);
      width2 = getSpriteWidth(frame2);
      height2 = getSpriteHeight(frame2);
      posX2 = winX[j];
      posY2 = winY[j];
    }
    int left = posX1 - offsetX1;
    if(left <= posX2 + (width2 - offsetX2) && left + width1 >= posX2 - offsetX2)
    {
      int top = posY1 - offsetY1;
      if(top <= posY2 + (height2 - offsetY2) && top + height1 >= posY2 - offsetY2)
        return 1;
    }
    return 0;
  }

  // Splits a pixel position into block index, cell within the block and offset within the cell.
  public void toCellPos(int i, int j, int ai[])
  {
    int k = i >> 4;
    int l = j >> 4;
    int i1 = k & 3;
    int j1 = l & 3;
    int block = (k >> 2) + (l >> 2) * chapterIndex;
    int offsetX = i & 0xf;
    int offsetY = j & 0xf;
    ai[0] = block;
    ai[1] = i1;
    ai[2] = j1;
    ai[3] = offsetX;
    ai[4] = offsetY;
  }

  // Returns the collision bits of a cell; positions outside the map count as solid (4).
  public byte tile(int i, int j, int k)
  {
    int outside = 4;
    if(j < 0)
    {
      i--;
      j = 4 + j;
    } else
    if(j >= 4)
    {
      i++;
      j -= 4;
    }
    if(k < 0)
    {
      i -= chapterIndex;
      k = 4 + k;
    } else
    if(k >= 4)
    {
      i += chapterIndex;
      k -= 4;
    }
    if(i < 0)
      return (byte)outside;
    if(i >= mapCellCount)
      return (byte)outside;
    int l = mapCellMap[i];
    if(l < 0)
      l += 256;
    return (byte)(sceneBytes[imageTable[(l << 4) + j + (k << 2)]] & 0xf);
  }

  public void drawSky()
  {
    int i = actionParams[currentLevel * 7 + 3];
    offG.setColor(6471934);
    offG.fillRect(0, 0, 132, i);
    for(int j = 0; j < 132;)
    {
      drawSprite(j, i, 0xd0000, offG, dispG);
      j += getSpriteWidth(851968);
    }

  }

  public int getUnitWidth(int i)
  {
    int j;
    if(24 <= units[i] && units[i] <= 29)
      j = 0;
    else
    {
      int k = unitFrame[i] + levelFrames[currentLevel << 2];
      if(groups[i] == 0)
        k = unitFrame[i] + 1179648;
      j = getSpriteWidth(k);
    }
    return j;
  }

  // Resolves the active actor's movement against the map and blocking units.
  public int ladderTest()
  {
    toCellPos(actorData[activeSide * 15 + 0], actorData[activeSide * 15 + 1], cursorPos);
    byte tileBits = tile(cursorPos[0], cursorPos[1], cursorPos[2]);
    if((tileBits & 1) == 0 && actorData[activeSide * 15 + 2] != actorData[activeSide * 15 + 0])
    {
      actorData[activeSide * 15 + 0] = actorData[activeSide * 15 + 2];
      return 0;
    }
    if((tileBits & 2) == 0 && actorData[activeSide * 15 + 3] != actorData[activeSide * 15 + 1])
    {
      actorData[activeSide * 15 + 1] = actorData[activeSide * 15 + 3];
      return 0;
    }
    toCellPos(actorData[activeSide * 15 + 0], actorData[activeSide * 15 + 1] - 4, cursorPos);
    if((tile(cursorPos[0], cursorPos[1], cursorPos[2]) & 2) == 0 && actorData[activeSide * 15 + 3] != actorData[activeSide * 15 + 1])
    {
      actorData[activeSide * 15 + 1] = actorData[activeSide * 15 + 3];
      return 0;
    }
    toCellPos(actorData[activeSide * 15 + 0], actorData[activeSide * 15 + 1] + 8, cursorPos);
    if((tile(cursorPos[0], cursorPos[1], cursorPos[2]) & 2) == 0 && actorData[activeSide * 15 + 3] != actorData[activeSide * 15 + 1])
    {
      actorData[activeSide * 15 + 1] = actorData[activeSide * 15 + 3];
      return 0;
    }
    if((tileBits & 2) == 0)
    {
      int i;
      if(actorData[activeSide * 15 + 8] == 2)
        i = animFrame << 2;
      else
        i = -(animFrame << 2);
      toCellPos(actorData[activeSide * 15 + 0] + i, actorData[activeSide * 15 + 1], cursorPos);
      tileBits = tile(cursorPos[0], cursorPos[1], cursorPos[2]);
      if((tileBits & 1) == 0)
      {
        actorData[activeSide * 15 + 0] = actorData[activeSide * 15 + 2];
        return 0;
      }
    }
    lastIndexG = -1;
    for(int j = 0; j < activeCount; j++)
    {
      byte k = actionData[j];
      if(units[k] == 10 && (unitFlags[k] & 1) == 0 && haveHit(k) != 0)
      {
        actorData[activeSide * 15 + 0] = actorData[activeSide * 15 + 2];
        lastIndexG = k;
        return 0;
      }
    }

    if((tileBits & 1) != 0 && (tileBits & 2) == 0 && actorData[activeSide * 15 + 0] != actorData[activeSide * 15 + 2])
      snapSpriteEX(false);
    if((tileBits & 2) != 0 && (tileBits & 1) == 0)
      snapSpriteX();
    for(int l = 0; l < activeCount; l++)
    {
      byte i1 = actionData[l];
      if(units[i1] == 10 && (unitFlags[i1] & 1) == 0)
      {
        if(containsPoint(i1, actorData[activeSide * 15 + 0] + animFrame, actorData[activeSide * 15 + 1]) != 0)
        {
          lastIndexG = i1;
          return 1;
        }
        if(containsPoint(i1, actorData[activeSide * 15 + 0] - animFrame, actorData[activeSide * 15 + 1]) != 0)
        {
          lastIndexG = i1;
          return 1;
        }
      }
    }

    return 1;
  }

  public void snapSpriteX()
  {
    int i = actorData[activeSide * 15 + 0] >> 4;
    int j = i & 3;
    int k = i >> 2;
    toCellPos(actorData[activeSide * 15 + 0] - 16, actorData[activeSide * 15 + 1], cursorPos);
    byte byte0 = tile(cursorPos[0], cursorPos[1], cursorPos[2]);
    int l = actorData[activeSide * 15 + 0];
    if((byte0 & 2) == 0)
      l += 16;
    l = l & 0xfffffff0;
    if(actorData[activeSide * 15 + 0] < l)
      actorData[activeSide * 15 + 0]++;
    else
    if(actorData[activeSide * 15 + 0] > l)
      actorData[activeSide * 15 + 0]--;
  }

  public void snapSpriteEX(boolean flag)
  {
    int i = actorData[activeSide * 15 + 1];
    int j = i >> 4;
    int k = j & 3;
    int l = j >> 2;
    l = l << 6;
    int j1 = (k << 4) + l + 4;
    if(i != j1)
      if(i < j1)
        i++;
      else
        i--;
    if(flag)
      i = j1;
    actorData[activeSide * 15 + 1] = i;
  }

  public void doSpriteEX(int i)
  {
    int j = winY[i] >> 4;
    int k = j & 3;
    int l = j >> 2;
    l = l << 6;
    int i1 = (k << 4) + l + 4;
    winY[i] = (short)i1;
  }

  // Adds the visible units of group i to the active list.
  public void enSide(int i)
  {
    int j = 0;
    byte k = 0;
    for(int l = 0; l < actSeq; l++)
    {
      if((actSeq2s[l] & 0x80) != 0 && i == (actSeq2s[l] & 0x7f))
      {
        k = actSeq2s[++l];
        l++;
        j = l;
        break;
      }
    }

    for(int i1 = j; i1 < j + k; i1++)
    {
      byte j1 = actSeq2s[i1];
      byte type = units[j1];
      if((type & 0x80) == 0)
      {
        if((unitFlags[j1] & 1) == 0)
        {
          if(24 <= type && type <= 29 || type == 19 || type == 21)
            actionData[activeCount++] = j1;
          else
          {
            int k3 = unitFrame[j1] + levelFrames[currentLevel << 2];
            if(groups[j1] == 0)
              k3 = unitFrame[j1] + 1179648;
            int left = winX[j1] - getSpriteX(k3);
            if(left <= viewX + viewWidth && left + getSpriteWidth(k3) >= viewX)
            {
              int top = winY[j1] - getSpriteY(k3);
              if(top <= viewY + viewHeight && top + getSpriteHeight(k3) >= viewY)
                actionData[activeCount++] = j1;
            }
          }
          if(type == 20 && (unitFlags[j1] & 0x80) != 0)
            unitFlags[j1] |= 1;
        } else
        if(type == 2 || type == 20)
          actionData[activeCount++] = j1;
      } else
      if((unitFlags[j1] & 1) == 0 && ((type & 0x7f) == 11 || (type & 0x7f) == 6))
        actionData[activeCount++] = j1;
    }

  }

  // Per-frame update of the units, the view and the player's input.
  public void state()
  {
    byte i = 0;
    if(animState == 0 || animState == 9)
    {
      int j = 0;
      int k = 0;
      activeCount = 0;
      for(byte byte0 = 0; byte0 < actCode; byte0++)
      {
        byte type = units[byte0];
        if((type & 0x7f) == 3)
        {
          int hit;
          if((flags & 1) != 0)
            hit = containsPoint(byte0, actorData[activeSide * 15 + 0], actorData[activeSide * 15 + 1]);
          else
            hit = haveHit(byte0);
          if(hit != 0)
          {
            i = byte0;
            animDir = i;
          }
        } else
        if(type != 2 && type != 5)
        {
          if(type == 17)
          {
            if(skirmishPlayerIndex[byte0] != -1)
              j++;
          } else
          if(24 <= type && type <= 29 && (unitFlags[byte0] & 1) == 0)
            k++;
        } else
        {
          int l = unitFrame[byte0] + levelFrames[currentLevel << 2];
          if(groups[byte0] == 0)
            l = unitFrame[byte0] + 1179648;
          int left = winX[byte0] - getSpriteX(l);
          if(left <= viewX + viewWidth && left + getSpriteWidth(l) >= viewX)
          {
            int top = winY[byte0] - getSpriteY(l);
            if(top <= viewY + viewHeight && top + getSpriteHeight(l) >= viewY)
              actionData[activeCount++] = byte0;
          }
        }
      }

      if(levelCounters[4] + levelCounters[3] == actionParams[currentLevel * 7 + 0])
        flags |= 0x2000;
      if(j == 0 && currentLevel == 1
              || levelCounters[2] == 2 && currentLevel == 2
              || levelCounters[5] == 3 && currentLevel == 4
              || levelCounters[0] == 2 && currentLevel == 5
              || levelCounters[0] == 1 && currentLevel == 6 && levelCounters[2] == 3)
      {
        flags |= 0x40;
        animState = 8;
        eventCode = 0x30001;
      }
      if(animState == 9)
        return;
      short i1;
      for(i1 = i; (unitFlags[i1] & 4) != 0; i1 = linkPrev[i1]) {}
      enSide(i1);
      while((unitFlags[i1] & 8) != 0)
      {
        i1 = levelEvents[i1];
        enSide(i1);
      }

      if((flags & 0x4000) != 0)
        return;
      updateUnits();
      if((flags & 0x80) == 0 && (flags & 0x200) == 0 && (flags & 0x400) == 0)
        planMovement();
      else
      if((flags & 0x80) != 0)
        if((frameCounter2 & 2) != 0)
        {
          if(scrollX + 8 < endIndex)
            scrollX += 8;
        } else
        if((frameCounter2 & 1) != 0 && scrollX - 8 > minScrollX)
          scrollX -= 8;
      if((flags & 1) == 0 && (flags & 0x200) == 0)
      {
        int l1 = actorData[activeSide * 15 + 0] - actorData[(activeSide + 1 & 1) * 15 + 0];
        int i2 = actorData[activeSide * 15 + 1] - actorData[(activeSide + 1 & 1) * 15 + 1];
        if(actorData[activeSide * 15 + 7] == 0)
        {
          if(Math.abs(l1) < 36 && Math.abs(i2) < 16)
            advanceNextState(0);
          else
            advanceNextState(1);
        } else
        {
          int j2 = 40;
          if((animFlags & 0x60) != 0)
            j2 = 16;
          if(Math.abs(l1) < j2 && Math.abs(i2) < 32)
            advanceNextState(0);
          else
            advanceNextState(1);
        }
      }
      if((keysPressed & 0x90) != 0 && (flags & 0x81) != 0)
      {
        if((flags & 1) != 0)
        {
          flags &= -2;
          actorData[activeSide * 15 + 0] = actorData[activeSide * 15 + 4];
          actorData[activeSide * 15 + 1] = actorData[activeSide * 15 + 5];
          actorData[activeSide * 15 + 8] = actorData[(activeSide + 1 & 1) * 15 + 8];
          clampScroll(actorData[activeSide * 15 + 0], actorData[activeSide * 15 + 1]);
          redo();
        } else
        {
          flags &= -129;
          scrollX = mapX;
          cursorY = mapY;
          markNearbyUnits(activeUnit, false);
          setText(getTextLine(131087), getTextLine(0));
          clampScroll(scrollX, cursorY);
        }
      } else
      if((keysPressed & 0x1000) != 0 && (flags & 1) == 0 && (flags & 0x80) == 0 && (flags & 0x200) == 0 && actorData[activeSide * 15 + 7] == 0 && actorData[(activeSide + 1 & 1) * 15 + 7] == 0 && (cooldown & 1) == 0)
      {
        // Swap the two actors, keeping position, slot 14 and facing with the previously active one.
        int savedX = actorData[activeSide * 15 + 0];
        int savedSlot = actorData[activeSide * 15 + 14];
        int savedFacing = actorData[activeSide * 15 + 8];
        actorData[activeSide * 15 + 0] = actorData[(activeSide + 1 & 1) * 15 + 0];
        actorData[activeSide * 15 + 14] = actorData[(activeSide + 1 & 1) * 15 + 14];
        actorData[activeSide * 15 + 8] = actorData[(activeSide + 1 & 1) * 15 + 8];
        activeSide = activeSide + 1 & 1;
        actorData[activeSide * 15 + 0] = savedX;
        actorData[activeSide * 15 + 14] = savedSlot;
        actorData[activeSide * 15 + 8] = savedFacing;
        snapSpriteEX(true);
      }
      for(byte byte1 = 0; byte1 < activeCount; byte1++)
      {
        byte j4 = actionData[byte1];
        if(24 <= units[j4] && units[j4] <= 29)
          stepEnemy(j4);
      }
    }
  }
}
