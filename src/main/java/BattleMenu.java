/*
 * Runs a scrollable world map of fifteen battlefield markers: the player moves a cursor with keys,
 * the marker under it is found each frame and stored in GameCanvas.level, and confirming a marker
 * returns a code chosen by level group. A pause menu with several pages shares the same key
 * handler and is switched in by game.mode. getNextState, paint and onKey form a cycle:
 * getNextState arms a frame, paint draws it and sets drawn, and onKey handles at most one key per
 * painted frame. Cursor moves can also call heal, which raises stats[0] and starts a short rising
 * dumpling animation.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleMenu extends Screen
{
    /**
     * Hides Screen.game, which is typed GameMain, so code in this class reaches the canvas through
     * this GameCanvas field.
     */
    public GameCanvas game;
    /**
     * Marker centres for the fifteen battlefields; index i belongs to level i + 1 and pairs with
     * yPositions at the same index.
     */
    private static byte[] xPositions = {22, 69, 107, 85, 41, 26, 58, 101, 110, 75, 24, 52, 83, 114, 64};
    private static byte[] yPositions = {117, 114, 106, 94, 91, 76, 71, 70, 53, 45, 31, 25, 24, 14, 10};
    /**
     * Set by paint and cleared by onKey, so a key pressed before the next frame is drawn is
     * dropped and onKey returns 101.
     */
    public boolean drawn;
    /**
     * 1 means getNextState has armed a frame that paint must draw; paint resets it to 0.
     */
    public int renderState;
    /**
     * Extra vertical shift of 16 on screens taller than 128 pixels, set in the constructor.
     */
    public int yOffset;
    /**
     * Frame index of the dumpling animation: 0 is idle, 1 to 7 are drawn frames.
     */
    public int animStep;
    private final byte zeroValue = 0;
    private final byte oneValue = 1;
    public Image mapImage;
    public Image iconImage;
    public Image grassImage;
    public Image spriteImage;
    public Image dumplingImage;
    public String cityName;

    public int getNextState()
    {
        // Counts a frame only if paint has run since the last call, so repeated calls without a
        // paint don't raise counter. Setting renderState to 1 then arms paint to draw the map.
        if (renderState == 0)
        {
            counter++;
        }
        renderState = 1;
        return 100;
    }

    public void paint(Graphics g)
    {
        graphics = g;

        drawMap:
        {
            // The map is drawn only on frames armed by getNextState; otherwise paint just draws
            // the menu overlay, if any, and still sets drawn.
            if (renderState == 1)
            {
                // Find the battlefield marker under the cursor
                for (int i = 0; i < 15; i++)
                {
                    // Hit test: the cursor must be strictly within 7 pixels of the marker
                    // horizontally and satisfy yPos − 2 < mapY < yPos + 15. For example, mapX 25
                    // and mapY 120 hit marker 0 at (22, 117), giving level 1. A horizontal miss
                    // sets level to -1, and a vertical miss leaves level as it was.
                    if ((game.mapX - 7 >= xPositions[i]) || (game.mapX + 7 <= xPositions[i]))
                    {
                        GameCanvas.level = -1;
                        continue;
                    }
                    if ((game.mapY + 2 > yPositions[i]) && (game.mapY - 15 < yPositions[i]))
                    {
                        GameCanvas.level = oneValue + i;
                        break;
                    }
                }

                // Everything on the map is shifted up by mapScroll, the vertical scroll, which
                // ranges from 0 to 28.
                graphics.drawImage(mapImage, GameCanvas.centerX, -game.mapScroll + 22 + GameCanvas.centerY, 2 | 0x1);
                // Black top bar 20 pixels high with an orange border, behind the title text drawn
                // at y 2 with anchor TOP|HCENTER.
                drawPanel(0, 0, 20);
                graphics.setColor(0);
                // Black band 36 pixels tall across the full width, starting 54 pixels below
                // centerY.
                graphics.fillRect(0, 52 + 2 + GameCanvas.centerY, GameCanvas.screenWidth, 36);
                graphics.setFont(Font.getDefaultFont());
                graphics.setColor(16777215);
                if (GameCanvas.level == -1)
                {
                    graphics.drawString("这里不是一个战场 ", GameCanvas.centerX, 2, 16 | 1);
                }
                else
                {
                    // Level 15 stays locked until experience reaches 189; onKey applies the same
                    // threshold before returning a code for it.
                    if ((GameCanvas.level == 15) && (game.experience < 189))
                    {
                        graphics.drawString("你仍然不能 ", GameCanvas.centerX, 2, 16 | 1);
                    }
                    else
                    {
                        if (GameCanvas.level != 15)
                        {
                            // Highlights the chosen marker using the same scroll and yOffset terms
                            // as the cursor; level 15 uses grassImage instead, drawn without the
                            // one-pixel left shift.
                            graphics.drawImage(spriteImage, xPositions[(GameCanvas.level - oneValue)] - 1, -game.mapScroll + 16 + yPositions[(GameCanvas.level - oneValue)] + yOffset, 2 | 0x1);
                        }
                        else
                        {
                            graphics.drawImage(grassImage, xPositions[(GameCanvas.level - oneValue)], -game.mapScroll + 16 + yPositions[(GameCanvas.level - oneValue)] + yOffset, 2 | 0x1);
                        }
                        // cityNames is indexed like the position tables, at level − 1.
                        cityName = GameCanvas.cityNames[(GameCanvas.level - oneValue)];
                        graphics.setFont(Font.getDefaultFont());
                        graphics.setColor(255, 255, 255);
                        graphics.drawString(cityName, GameCanvas.centerX, 2, 16 | 1);
                        // The OK image is anchored RIGHT|BOTTOM at the bottom-right corner; the
                        // back image below uses LEFT|BOTTOM at the bottom-left.
                        graphics.drawImage(game.okImage, GameCanvas.screenWidth, GameCanvas.screenHeight, 8 | 0x20);
                    }
                }
                graphics.drawImage(game.backImage, 0, GameCanvas.screenHeight, 4 | 0x20);
                // Cursor icon anchored HCENTER|BOTTOM, so its bottom edge sits at mapY plus 16 and
                // yOffset, minus the scroll.
                graphics.drawImage(iconImage, game.mapX, game.mapY + yOffset - game.mapScroll + 16, 1 | 0x20);
                if (animStep > 0)
                {
                    // The dumpling rises 3 pixels per frame from 23 below mapY, minus the scroll.
                    // At step 7 it is 21 pixels higher, and the animation then ends.
                    graphics.drawImage(dumplingImage, game.mapX, game.mapY - game.mapScroll + 23 - 3 * animStep, 1 | 0x20);
                    if (animStep == 7)
                    {
                        animStep = zeroValue;
                        // Skips the increment so animStep stays 0.
                        break drawMap;
                    }
                    animStep++;
                }
            }
        }
        // In menu mode the current menu page, chosen by menuDepth and pendingCommand, is drawn
        // over the map.
        if (game.mode == oneValue)
            game.drawScreen(graphics, game.menuDepth, game.pendingCommand, oneValue);
        // Setting drawn lets onKey accept one key. Resetting renderState makes the next getNextState
        // count a new frame.
        drawn = true;
        renderState = zeroValue;
    }

    /**
     * Fills a 126-wide black rectangle and outlines it in orange. drawRect covers width + 1 by
     * height + 1 pixels, so the border spans 128 columns and exactly height rows.
     */
    public void drawPanel(int x, int y, int height)
    {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(x, y, 126, height);
        graphics.setColor(255, 192, 0);
        graphics.drawRect(x, y, 127, height - oneValue);
    }

    public int onKey(int keyCode, int gameAction)
    {
        if (drawn)
        {
            drawn = false;
            // Mode 0 is map navigation. The number keys 2, 4, 6 and 8 (codes 50, 52, 54, 56) and
            // the matching negative codes move the cursor.
            if (game.mode == 0)
            {
                switch (keyCode)
                {
                    default:
                        break;
                    case -22:
                    case -20:
                    case 53:
                        // Enter the selected battlefield
                        game.saveGame();
                        // Levels 1 to 5 return 160, 6 to 11 return 161, and 12 to 14 return 162.
                        // Level 15 returns 162 only with experience of at least 189; anything else
                        // ends at 101.
                        switch (GameCanvas.level)
                        {
                            default:
                                break;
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
                                if (game.experience >= 189)
                                    return 162;
                                break;
                        }
                        break;
                    case -21:
                    {
                        // Pauses and switches to menu mode, keeping the current menuDepth and
                        // pendingCommand.
                        game.onPause();
                        game.mode = oneValue;
                        return 100;
                    }
                    case -6:
                    case 56:
                    {
                        // Each direction key moves the cursor 5 pixels, then heal may trigger;
                        // onKeyRepeated repeats these same moves while a key is held.
                        moveDown();
                        heal();
                        return 100;
                    }
                    case -5:
                    case 54:
                    {
                        moveRight();
                        heal();
                        return 100;
                    }
                    case -2:
                    case 52:
                    {
                        moveLeft();
                        heal();
                        return 100;
                    }
                    case -1:
                    case 50:
                    {
                        moveUp();
                        heal();
                        return 100;
                    }
                }
            }
            else
            {
                // menuDepth picks the open menu page: 0 is main, 1 is settings, 2 cycles among
                // three entries, and 3 is closed by -22. pendingCommand is the highlighted item.
                menuSwitch:
                switch (game.menuDepth)
                {
                    default:
                        break;
                    case 0:
                        switch (keyCode)
                        {
                            default:
                                break;
                            case -22:
                            case -20:
                            case 53:
                                // Main page items: 0 returns to the map, 1 pauses and returns 170,
                                // and 2 opens page 2 at its first entry. Item 3 opens page 3, and
                                // item 4 calls exitApp and then reaches the final return of 101.
                                switch (game.pendingCommand)
                                {
                                    default:
                                        break;
                                    case 0:
                                        game.mode = 0;
                                        return 100;
                                    case 1:
                                        game.onPause();
                                        return 170;
                                    case 2:
                                        game.menuDepth = 2;
                                        game.pendingCommand = 0;
                                        return 100;
                                    case 3:
                                        game.menuDepth = 3;
                                        return 100;
                                    case 4:
                                        game.exitApp();
                                        break;
                                }
                                break;
                            case -6:
                            case 56:
                                // Down wraps forward through the five items. Up adds 4 mod 5,
                                // which steps back with wrapping, so 0 becomes 4.
                                game.pendingCommand = (1 + game.pendingCommand) % 5;
                                break;
                            case -1:
                            case 50:
                                game.pendingCommand = (4 + game.pendingCommand) % 5;
                                break;
                        }
                        break;
                    // Settings page. Up and down move the highlight within 0 to 2 and keep the
                    // page open. -22, or a confirm key on an item with no action, falls through to
                    // the code that closes the page.
                    case 1:
                        switch (keyCode)
                        {
                            case -22:
                                break;
                            case -21:
                            case -20:
                            case 53:
                                switch (game.pendingCommand)
                                {
                                    default:
                                        break;
                                    case 0:
                                        // Each toggle flips between 1 and 0; any value other than
                                        // 1 becomes 1.
                                        if (GameCanvas.lightOn == oneValue)
                                            GameCanvas.lightOn = 0;
                                        else
                                            GameCanvas.lightOn = oneValue;
                                        return 100;
                                    case 1:
                                        if (GameCanvas.soundOn == oneValue)
                                            GameCanvas.soundOn = 0;
                                        else
                                            GameCanvas.soundOn = oneValue;
                                        return 100;
                                    case 2:
                                        if (GameCanvas.vibrateOn == oneValue)
                                            GameCanvas.vibrateOn = 0;
                                        else
                                            GameCanvas.vibrateOn = oneValue;
                                        return 100;
                                    case 3:
                                        // Item 3 returns to the main page with the first item
                                        // highlighted.
                                        game.menuDepth = 0;
                                        game.pendingCommand = 0;
                                        return 100;
                                }
                                break;
                            case -6:
                            case 56:
                                if (game.pendingCommand < 2)
                                    game.pendingCommand += oneValue;
                                break menuSwitch;
                            case -1:
                            case 50:
                                if (game.pendingCommand > 0)
                                    game.pendingCommand -= oneValue;
                                break menuSwitch;
                            default:
                                break menuSwitch;
                        }
                        // Leave the settings menu
                        game.menuDepth = 0;
                        game.pendingCommand = 0;
                        return 100;
                    // Page 2: -22 and -20 cycle the highlight 0→1→2→0, -21 returns to the main
                    // page, and every key returns 100.
                    case 2:
                        switch (keyCode)
                        {
                            default:
                                break;
                            case -22:
                            case -20:
                                game.pendingCommand = (1 + game.pendingCommand) % 3;
                                break;
                            case -21:
                                game.menuDepth = 0;
                                game.pendingCommand = 0;
                                break;
                        }
                        return 100;
                    case 3:
                        // Page 3 closes only on -22 and keeps pendingCommand as it was; other keys
                        // return 101.
                        if (keyCode == -22)
                        {
                            game.menuDepth = 0;
                            return 100;
                        }
                        break;
                }
            }
        }
        return 101;
    }

    public int onKeyRepeated(int keyCode)
    {
        // Held keys move the cursor in map mode only and skip the drawn check, so repeats don't
        // wait for a paint; menus ignore repeats.
        if (game.mode == 0)
            switch (keyCode)
            {
                default:
                    break;
                case -6:
                case 56:
                {
                    moveDown();
                    heal();
                    return 100;
                }
                case -5:
                case 54:
                {
                    moveRight();
                    heal();
                    return 100;
                }
                case -2:
                case 52:
                {
                    moveLeft();
                    heal();
                    return 100;
                }
                case -1:
                case 50:
                {
                    moveUp();
                    heal();
                    return 100;
                }
            }
        return 101;
    }

    private void moveUp()
    {
        game.onStop();
        // Steps up 5 while above 20, and at 20 or below sets mapY to 20. A step that starts above
        // 20 can end below it, so 22 becomes 17.
        if (game.mapY > 20)
            game.mapY -= 5;
        else
            game.mapY = 20;
        // The scroll follows the cursor as mapY − 50 between 51 and 78, so 65 gives 15. It is 0 at
        // 50 or below and 28 at 79 or above, which matches 78 − 50, so there is no jump.
        if ((game.mapY > 50) && (game.mapY < 79))
            game.mapScroll = game.mapY - 50;
        else if (game.mapY <= 50)
            game.mapScroll = 0;
        else
            game.mapScroll = 28;
    }

    private void moveDown()
    {
        game.onStop();
        // Mirror of moveUp: steps down 5 while below 120, otherwise sets mapY to 120. The scroll
        // rule is the same.
        if (game.mapY < 120)
            game.mapY += 5;
        else
            game.mapY = 120;
        if ((game.mapY > 50) && (game.mapY < 79))
            game.mapScroll = game.mapY - 50;
        else if (game.mapY <= 50)
            game.mapScroll = 0;
        else
            game.mapScroll = 28;
    }

    private void moveLeft()
    {
        game.onStop();
        // Horizontal moves change only mapX and leave the scroll alone.
        if (game.mapX > 5)
            game.mapX -= 5;
        else
            game.mapX = 5;
    }

    private void moveRight()
    {
        game.onStop();
        if (game.mapX < 120)
            game.mapX += 5;
        else
            game.mapX = 120;
    }

    public void heal()
    {
        // When game.chance(3) is true, stats[0] gains 30, capped at stats[6], so 80 with a cap of
        // 100 ends at 100. The dumpling animation then restarts at frame 1.
        if(game.chance(3))
        {
            animStep = 1;
            game.stats[0] += 30;
            if (game.stats[0] > game.stats[6])
                game.stats[0] = game.stats[6];
            game.onPause();
        }
    }

    /**
     * mode becomes game.mode, so passing 1 opens the screen with the pause menu showing.
     */
    public BattleMenu(GameCanvas canvas, int mode)
    {
        game = canvas;
        game.mode = mode;
        game.pendingCommand = 0;
        // Level 0 is treated as level 1, so the cursor starts on the first marker.
        if (GameCanvas.level == 0)
            GameCanvas.level = oneValue;
        counter = 0;
        game.sleepTime = 50;
        animStep = 0;
        renderState = 0;
        if (GameCanvas.screenHeight > 128)
            yOffset = 16;
        else
            yOffset = 0;
        // stats[10] is derived from stats[5] with integer division: stats[5] = 2 gives 2·3·102/2 =
        // 306.
        game.stats[10] = (game.stats[5] * 3 * (game.stats[5] + 100) / 2);
        if (GameCanvas.level > 0)
        {
            // Places the cursor on the current level's marker. Levels 9 to 15 sit at y 53 or less,
            // so the scroll starts at 0; other levels start at the maximum of 28.
            game.mapX = xPositions[(GameCanvas.level - oneValue)];
            game.mapY = yPositions[(GameCanvas.level - oneValue)];
            if (GameCanvas.level > 8)
                game.mapScroll = 0;
            else
                game.mapScroll = 28;
        }
        InputStream inputStream = null;
        try {
            // map.dat is read into one 3625-byte buffer. The map comes from bytes 0 to 2946,
            // grassImage from 294 bytes at 2947, and spriteImage from 186 bytes at 3439.
            inputStream = getClass().getResourceAsStream("/map.dat");
            byte[] buffer = new byte[3625];
            // Reads until the buffer is full or read returns 0 or less; a short file leaves the
            // rest of the buffer zero.
            for (int got = 0, r; (r = inputStream.read(buffer, got, buffer.length - got)) > 0; got += r) { }
            inputStream.close();
            mapImage = Image.createImage(buffer, 0, 2947);
            grassImage = Image.createImage(buffer, 2947, 294);
            iconImage = Image.createImage("/icon.png");
            spriteImage = Image.createImage(buffer, 3439, 186);
        } catch (Exception exception) {
            // Any failure is printed and loading stops there, so the images not yet created stay
            // null.
            System.out.println(exception);
        }
        finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception ignored) {
            }
        }
        InputStream itemImgStream = null;
        try {
            try {
                // The dumpling image is optional: a failure to load it is swallowed and
                // dumplingImage stays null.
                dumplingImage = Image.createImage("/battle/img_dumpling.png");
            }
            finally {
                try {
                    if (itemImgStream != null)
                        itemImgStream.close();
                } catch (Exception ignored) {
                }
            }

        }
        catch (Exception ignored)
        {

        }
        // onStart runs last, after all loading has been tried.
        game.onStart();
    }
}
