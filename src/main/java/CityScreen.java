/*
 * Runs the world-map screen, where the player walks a hero over a map of 15 cities, may heal by
 * chance while walking, and picks a city to attack or opens a pause menu. getNextState asks for a
 * map redraw. paint then draws the map layer, the city status line and the hero, adds the pause
 * menu whenever game.mode is 1, and unlocks input. onKey handles one press per paint: it moves the
 * hero or steps through menu state kept in game.menuDepth and game.pendingAction, and returns a
 * next-state code. Position, stats, mode and settings live in the shared GameMain object and its
 * static fields.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CityScreen extends Screen {
  /**
   * renderState 1 asks the next paint to redraw the map; counter counts activations that arrive
   * after a paint has already reset it.
   */
  public int getNextState() {
    if (this.renderState == 0)
      this.counter++; 
    this.renderState = 1;
    return 100;
  }
  
  /**
   * Anchors are MIDP Graphics bit sets: 3 centres an image on its point, 17 hangs text centred
   * below its point, 36 and 40 set text on its bottom-left and bottom-right corner, and 33 stands
   * an image on its bottom centre.
   */
  public void paint(Graphics graphics) {
    this.graphics = graphics;
    // The map layer is drawn only after getNextState(); the panel below is drawn on every paint.
    if (this.renderState == 1) {
      // Find the city the hero stands on; -1 when none is close enough
      for (int index = 0; index < 15; index++) {
        // Hero counts as on a city when within 6 px either side horizontally and the city's y lies
        // strictly between hero y-15 and y+2; e.g. a city at x 90 matches hero x 84 to 96.
        if (this.game.mapX - 7 < cityX[index] && this.game.mapX + 7 > cityX[index]) {
          // The loop keeps the first match and stops; a city whose x window fits but whose y does
          // not leaves GameMain.city as the previous iteration set it, while an x miss resets it
          // to -1.
          if (this.game.mapY + 2 > cityY[index] && this.game.mapY - 15 < cityY[index]) {
            GameMain.city = index + 1;
            break;
          }
        } else {
          GameMain.city = -1;
        }
      }
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
      // The map picture is centred 2 px left of screen centre and 8 px below it, then moved up by
      // mapScroll.
      this.graphics.drawImage(this.mapImage, this.game.centerX - 2, this.game.centerY - this.game.mapScroll + 16 - 8, 3);
      // Black strip with an orange frame, 20 px tall, behind the status line.
      drawMenuBox(0, 0, 20);
      this.graphics.setFont(Font.getFont(0, 0, 8));
      // 16777215 is 0xFFFFFF, white; font 0, 0, 8 is the system face, plain style, small size.
      this.graphics.setColor(16777215);
      // City 15 stays locked until exp reaches 189, the same threshold onKey checks before
      // entering it.
      if (GameMain.city == -1) {
        this.graphics.drawString("这里不是一个战场 ", this.game.centerX, 2, 17);
      } else if (GameMain.city == 15 && this.game.exp < 189) {
        this.graphics.drawString("你还不能攻此城 ", this.game.centerX, 2, 17);
      } else {
        if (GameMain.city != 15) {
          // Map coordinates become screen coordinates by adding spriteOffsetX 30 and spriteOffsetY
          // -14, subtracting mapScroll and adding 16 plus scrollOffset; e.g. city 1 at (17, 194)
          // with mapScroll 0 and scrollOffset 16 lands at (46, 212), after the extra 1 px left
          // shift.
          this.graphics.drawImage(this.castleImageEnemy, cityX[GameMain.city - 1] - 1 + spriteOffsetX, cityY[GameMain.city - 1] - this.game.mapScroll + 16 + this.scrollOffset + spriteOffsetY, 3);
        } else {
          // City 15 uses castleImageFriendly and skips the 1 px left shift.
          this.graphics.drawImage(this.castleImageFriendly, cityX[GameMain.city - 1] + spriteOffsetX, cityY[GameMain.city - 1] - this.game.mapScroll + 16 + this.scrollOffset + spriteOffsetY, 3);
        }
        this.cityName = GameMain.cityNames[GameMain.city - 1];
        this.graphics.setFont(Font.getFont(0, 0, 8));
        this.graphics.setColor(255, 255, 255);
        this.graphics.drawString(this.cityName, this.game.centerX, 2, 17);
        // The select label shows only when the hero stands on a city that can be entered.
        this.graphics.drawString("选择", this.game.screenWidth - 2, this.game.screenHeight - 2, 40);
      }
      this.graphics.drawString("菜单", 2, this.game.screenHeight - 2, 36);
      // Same transform as the castles, but the hero is anchored by its bottom centre.
      this.graphics.drawImage(this.heroImage, this.game.mapX + spriteOffsetX, this.game.mapY + this.scrollOffset - this.game.mapScroll + 16 + spriteOffsetY, 33);
      // animStep 1 to 7 draws the dumpling 3 px higher each frame, then returns to 0, so one
      // heal shows seven frames.
      if (this.animStep > 0) {
        // Unlike the hero, this ignores scrollOffset; at step 1 the picture stands at mapY -
        // mapScroll + 20.
        this.graphics.drawImage(this.dumplingImage, this.game.mapX + spriteOffsetX, this.game.mapY - this.game.mapScroll + 23 - this.animStep * 3, 33);
        if (this.animStep == 7) {
          this.animStep = 0;
        } else {
          this.animStep++;
        }
      }
    }
    // The pause menu is drawn on every paint, over the map layer left from an earlier paint.
    if (this.game.mode == 1) {
      this.game.menuActive = true;
      this.game.drawPage(this.graphics, this.game.menuDepth, this.game.pendingAction, 1);
    } else {
      this.game.menuActive = false;
    }
    // Reopens input, so onKey acts on at most one press per paint.
    this.inputReady = true;
    // Clearing this makes later paints skip the map layer until getNextState is called again.
    renderState = 0;
  }
  
  public void drawMenuBox(int x, int y, int height) {
    this.graphics.setColor(0, 0, 0);
    // The fill is screenWidth - 4 wide; the outline is 2 px wider and 1 px shorter than the given
    // height.
    this.graphics.fillRect(x, y, this.game.screenWidth - 4, height);
    this.graphics.setColor(255, 192, 0);
    this.graphics.drawRect(x, y, this.game.screenWidth - 2, height - 1);
  }
  
  public int onKey(int keyCode, int gameAction) {
    // A press arriving before the next paint falls through to return 101 unhandled.
    if (this.inputReady) {
      this.inputReady = false;
      if (this.game.mode == 0) {
        switch (keyCode) {
          case 53:
          case 13:
          case -7:
            // The save runs on every select in map mode, before the city check, so it also happens
            // when the result is 101.
            this.game.saveGame();
            // Cities fall into three groups by index; city 15 falls through to 101 while exp
            // is below 189.
            switch (GameMain.city) {
              case 1:
              case 2:
              case 3:
              case 4:
              case 5:
                return 160;
              case 6:
              case 7:
              case 8:
              case 9:
              case 10:
              case 11:
                return 161;
              case 12:
              case 13:
              case 14:
                return 162;
              case 15:
                if (this.game.exp >= 189)
                  return 162; 
                // A locked city 15 leaves both switches and ends at return 101.
                break;
            } 
            break;
          case 50:
          case -1:
            // Each step moves first, then rolls the heal chance.
            moveUp();
            heal();
            return 100;
          case 56:
          case -2:
            moveDown();
            heal();
            return 100;
          case 52:
          case -3:
            moveLeft();
            heal();
            return 100;
          case 54:
          case -4:
            moveRight();
            heal();
            return 100;
          // Opens the pause menu; onPause is an empty hook.
          case -6:
            this.game.onPause();
            this.game.mode = 1;
            return 100;
        } 
      } else {
        // menuDepth picks the open panel; pendingAction is the cursor row inside it.
        switch (this.game.menuDepth) {
          case 0:
            switch (keyCode) {
              case 53:
              case 13:
              case -7:
                // Rows: 0 closes the menu, 1 calls onPause and returns 170, 2 opens panel 2 at row
                // 0, 3 opens panel 3 keeping the cursor, and 4 calls exitApp and then falls
                // through to 101.
                switch (this.game.pendingAction) {
                  case 0:
                    this.game.mode = 0;
                    return 100;
                  case 1:
                    this.game.onPause();
                    return 170;
                  case 2:
                    this.game.menuDepth = 2;
                    this.game.pendingAction = 0;
                    return 100;
                  case 3:
                    this.game.menuDepth = 3;
                    return 100;
                  case 4:
                    this.game.exitApp();
                    break;
                } 
                break;
              case 56:
              case -2:
                // The five rows wrap: down from 4 gives 0, and adding 4 modulo 5 moves up, so up
                // from 0 gives 4.
                this.game.pendingAction = (this.game.pendingAction + 1) % 5;
                break;
              case 50:
              case -1:
                this.game.pendingAction = (this.game.pendingAction + 4) % 5;
                break;
            } 
            break;
          case 1:
            switch (keyCode) {
              case 53:
              case 13:
              case -6:
                // Here -6 selects, not -7. Rows 0 to 2 flip lightOn, soundOn and vibrateOn between
                // 0 and 1 and stay in the panel; any other row returns to panel 0, row 0.
                switch (this.game.pendingAction) {
                  case 0:
                    if (GameMain.lightOn == 1) {
                      GameMain.lightOn = 0;
                    } else {
                      GameMain.lightOn = 1;
                    } 
                    return 100;
                  case 1:
                    if (GameMain.soundOn == 1) {
                      GameMain.soundOn = 0;
                    } else {
                      GameMain.soundOn = 1;
                    } 
                    return 100;
                  case 2:
                    if (GameMain.vibrateOn == 1) {
                      GameMain.vibrateOn = 0;
                    } else {
                      GameMain.vibrateOn = 1;
                    } 
                    return 100;
                  case 3:
                    break;
                } 
                this.game.menuDepth = 0;
                this.game.pendingAction = 0;
                return 100;
              case 56:
              case -2:
                // The cursor is clamped to 0 to 2 without wrapping.
                if (this.game.pendingAction < 2)
                  this.game.pendingAction++; 
                break;
              case 50:
              case -1:
                if (this.game.pendingAction > 0)
                  this.game.pendingAction--; 
                break;
              case -7:
                this.game.menuDepth = 0;
                this.game.pendingAction = 0;
                return 100;
            } 
            break;
          case 2:
            switch (keyCode) {
              case 13:
              case -7:
                // Select keys flip the cursor between rows 0 and 1; every key in panel 2 returns
                // 100.
                this.game.pendingAction = (this.game.pendingAction + 1) % 2;
                break;
              case -6:
                this.game.menuDepth = 0;
                this.game.pendingAction = 0;
                break;
            } 
            return 100;
          case 3:
            // Only -6 leaves panel 3, and the cursor keeps its row.
            if (keyCode == -6) {
              this.game.menuDepth = 0;
              return 100;
            } 
            break;
        } 
      } 
    } 
    return 101;
  }
  
  public int onKeyRepeated(int keyCode) {
    // No inputReady check here, so a held key moves the hero on every repeat event; repeats are
    // ignored while the menu is open.
    if (this.game.mode == 0) {
      switch (keyCode) {
        case 50:
        case -1:
          moveUp();
          heal();
          return 100;
        case 54:
        case -4:
          moveRight();
          heal();
          return 100;
        case 52:
        case -3:
          moveLeft();
          heal();
          return 100;
        case 56:
        case -2:
          moveDown();
          heal();
          return 100;
      } 
    } 
    return 101;
  }
  
  private void moveUp() {
    this.game.onExit();
    // Steps are 5 px while above the limit, so from 27 the hero reaches 22 and the next press pins
    // it to 25; x is kept in 5 to 165 and y in 25 to 205 the same way.
    if (this.game.mapY > 25) {
      this.game.mapY -= 5;
    } else {
      this.game.mapY = 25;
    } 
  }
  
  private void moveDown() {
    this.game.onExit();
    if (this.game.mapY < 205) {
      this.game.mapY += 5;
    } else {
      this.game.mapY = 205;
    } 
  }
  
  private void moveLeft() {
    this.game.onExit();
    if (this.game.mapX > 5) {
      this.game.mapX -= 5;
    } else {
      this.game.mapX = 5;
    } 
  }
  
  private void moveRight() {
    this.game.onExit();
    if (this.game.mapX < 165) {
      this.game.mapX += 5;
    } else {
      this.game.mapX = 165;
    } 
  }
  
  /**
   * On a 3% chance: adds 30 to stats[0], capped at stats[6], e.g. 180 with cap 200 gives 200,
   * then calls the empty onPause hook and starts the dumpling frames.
   */
  public void heal() {
    if (this.game.chance(3)) {
      this.animStep = 1;
      this.game.stats[0] = this.game.stats[0] + 30;
      if (this.game.stats[0] > this.game.stats[6])
        this.game.stats[0] = this.game.stats[6]; 
      this.game.onPause();
    } 
  }
  
  /**
   * Parallel arrays indexed by city - 1; e.g. city 15 sits at (79, 15).
   */
  private static int[] cityX = new int[] { 17, 90, 153, 106, 48, 20, 90, 153, 124, 73, 21, 
      42, 111, 155, 79 };
  
  private static int[] cityY = new int[] { 194, 191, 190, 158, 152, 122, 118, 114, 86, 75, 72, 
      33, 36, 30, 15 };
  
  /**
   * Set by paint and cleared by onKey, so at most one press is taken per frame.
   */
  public boolean inputReady;
  
  /**
   * 1 while a map redraw is pending; getNextState sets it and paint clears it.
   */
  public int renderState;
  
  public CityScreen(GameMain game, int mode) {
    this.game = game;
    // game.mode 1 opens the screen with the pause menu shown, 0 with the map.
    this.game.mode = mode;
    this.game.pendingAction = 0;
    // A city of 0 is treated as city 1.
    if (GameMain.city == 0)
      GameMain.city = 1; 
    this.counter = 0;
    this.game.frameDelay = 50;
    this.animStep = 0;
    renderState = 0;
    // Screens taller than 128 px push the sprites 16 px further down.
    if (this.game.screenHeight > 128) {
      this.scrollOffset = 16;
    } else {
      this.scrollOffset = 0;
    } 
    // E.g. stats[5] of 10 gives 10 * 3 * 110 / 2 = 1650.
    this.game.stats[10] = this.game.stats[5] * 3 * (this.game.stats[5] + 100) / 2;
    // A negative city, as paint leaves when off a city, puts the hero on city 1.
    if (GameMain.city > 0) {
      this.game.mapX = cityX[GameMain.city - 1];
      this.game.mapY = cityY[GameMain.city - 1];
    } else {
      this.game.mapX = cityX[0];
      this.game.mapY = cityY[0];
    } 
    InputStream inputStream = null;
    try {
      this.heroImage = Image.createImage("/jang1.png");
      this.mapImage = Image.createImage("/map.png");
      this.castleImageFriendly = Image.createImage("/castle2.png");
      this.castleImageEnemy = Image.createImage("/castle1.png");
    } catch (Exception exception) {
      // A failed load is printed and leaves the remaining images unassigned; a failure on the
      // dumpling picture is dropped silently.
      System.out.println(exception);
    } finally {
      try {
        if (inputStream != null)
          inputStream.close(); 
      } catch (Exception exception) {}
    } 
    inputStream = null;
    try {
      this.dumplingImage = Image.createImage("/battle/img_dumpling.png");
    } catch (Exception exception) {
    } finally {
      try {
        if (inputStream != null)
          inputStream.close(); 
      } catch (Exception exception) {}
    } 
    // onEnter runs last, after the position and the images are set.
    this.game.onEnter();
  }
  
  private final byte defaultFlag = 0;
  
  private final byte defaultOne = 1;
  
  public int scrollOffset;
  
  /**
   * 0 means no dumpling is shown; 1 to 7 is the current frame.
   */
  public int animStep;
  
  private final int spriteOffsetX = 30;
  
  private final int spriteOffsetY = -14;
  
  public Image mapImage;
  
  public Image heroImage;
  
  public Image castleImageFriendly;
  
  public Image castleImageEnemy;
  
  public Image dumplingImage;
  
  public String cityName;
}
