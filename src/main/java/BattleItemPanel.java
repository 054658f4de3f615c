/*
 * Shows the hero's equipment screen during battle: six item slots on a grid around the screen
 * centre, the hero image, the stats, and a caption for the selected slot. Each slot's content is
 * read from game.vars[64..69], where 99 marks an empty slot. The host loop calls getNextState,
 * which flags a redraw and advances the blink counter, and then paint, which draws once and
 * reopens key input. onKey acts on at most one key per paint: it moves the cursor, toggles an info
 * view (state 1), or releases the images and returns 200 on back. The constructor loads all images
 * before it calls game.onStart.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleItemPanel
extends Screen
{
    public GameCanvas game;
    private Font font = Font.getDefaultFont();
    /**
     * Set to 1 by paint and cleared by onKey, so keys pressed before the next paint return 101 and
     * are ignored.
     */
    public int keyReady;
    /**
     * Set to 1 by getNextState and cleared by paint, so paint only redraws once per state step.
     */
    public int needsRedraw;

    public int getNextState()
    {
        // The counter only advances if the previous step was painted. The cursor blink and the
        // hero frame alternation therefore follow drawn frames rather than skipped steps.
        if (this.needsRedraw == 0) counter++;
        this.needsRedraw = 1;
        return (100);
    }



    public void paint(Graphics gfx)
    {
        this.graphics = gfx;
        // Painting with needsRedraw at 0 draws nothing and leaves whatever is already on screen.
        if (this.needsRedraw == 1) drawContent();
        this.keyReady = 1;
        this.needsRedraw = 0;
    }

    public void drawContent()
    {
        game.drawBackground(graphics);
        graphics.setFont(font);
        int i;
        //--------------------
        // draws a rectangle at each item position
        for (i=0; i < 6; i++)
        {
            graphics.setColor(0xAA00AA);
            // Each slot's top-left corner is the centre plus slotX/slotY. For example, slot 4 sits
            // at (centerX-14, centerY-3), with the frame starting 2 px higher.
            graphics.fillRect(game.centerX + slotX[i], game.centerY + slotY[i]-2, 14,17);
            graphics.setColor(0);
            graphics.fillRect(game.centerX + slotX[i]+1, game.centerY + slotY[i]+12, 12,2);
            if (game.vars[64+i] != 99)
            {
                graphics.setColor(0x00FF00);
                graphics.fillRect(game.centerX + slotX[i]+1, game.centerY + slotY[i]-1,12,12);
                graphics.setColor(0xFF0000);
                // The red bar's width is 2*(1+v%5), so it ranges from 2 to 10 px inside the 12-px
                // strip. For v=7, 7%5=2, which gives a width of 6.
                graphics.fillRect(game.centerX + slotX[i]+1, game.centerY + slotY[i]+12,2*(1+(game.vars[64+i] % 5)),2);
            }
            else
            {
                graphics.setColor(0x700000);
                graphics.fillRect(game.centerX + slotX[i]+1, game.centerY + slotY[i]-1,12,12);
            }
        }
        //--------------------
        // draws the items images
        for (i=0; i < 6; i++)
        {
            graphics.drawImage(itemImages[i],
                game.centerX + slotX[i]+1, game.centerY + slotY[i]-1,
                Graphics.LEFT|Graphics.TOP);
        }
        //--------------------
        // if not viewing an info item screen, draws the cursor
        if ( (state==0) && (counter % 2 == 0) )
        {
            graphics.setColor(0xFFFF00);
            graphics.drawRect(game.centerX + slotX[selected], game.centerY + slotY[selected]-2,13,13);
        }
        //--------------------
        // draws hero image
        graphics.drawImage(heroImages[counter % 2],
            game.centerX - 40 + 3*(counter % 2), game.centerY - 10,
            Graphics.LEFT|Graphics.TOP);
        //--------------------
        // draws hero stats identifiers
        graphics.setColor(0xFFFFFF);
        graphics.drawString("级别",
            game.centerX + 5+5-8, game.centerY - 33-6-5-2-5,
            Graphics.LEFT|Graphics.TOP);
        graphics.drawString("体力",
            game.centerX + 5+5-8, game.centerY - 22-4-5-5,
            Graphics.LEFT|Graphics.TOP);
        graphics.drawString("经验",
            game.centerX + 5+5-8, game.centerY - 5-3,
            Graphics.LEFT|Graphics.TOP);
        graphics.drawString("能量",
            game.centerX + 5+5-8, game.centerY + 22+2-5-2,
            Graphics.LEFT|Graphics.TOP);
        graphics.drawString("准确率",
            game.centerX + 5+5-8, game.centerY + 33+4-5+2,
            Graphics.LEFT|Graphics.TOP);
        //--------------------
        // draws hero stats
        game.recountUnits();
        int energy = game.stats[3]+game.vars[72];
        int accuracy = game.stats[4]+game.vars[73];
        graphics.setColor(0xFFFF00);
        graphics.drawString(new Integer(game.stats[5]).toString(),
            game.centerX + 58+3, game.centerY - 33-5-7-5,
            Graphics.RIGHT|Graphics.TOP);
        graphics.drawString(new Integer(game.stats[0]).toString(),
            game.centerX + 58+3, game.centerY  - 22-7-5,
            Graphics.RIGHT|Graphics.TOP);
        graphics.drawString("/ " + new Integer(game.stats[6]).toString(),
            game.centerX + 58+3, game.centerY  - 11-5-5,
            Graphics.RIGHT|Graphics.TOP);
        // This shows stats[9] as a percentage of stats[10], using integer division. For example,
        // 45*100/90 gives 50. stats[10] must be nonzero, or the division throws.
        graphics.drawString(new Integer(game.stats[9]*100/game.stats[10]).toString(),
            game.centerX + 58+3, game.centerY - 5-3,
            Graphics.RIGHT|Graphics.TOP);
        graphics.drawString("/ 100",
            game.centerX + 58+3, game.centerY + 11-5-1,
            Graphics.RIGHT|Graphics.TOP);
        game.recountUnits();
        graphics.drawString(new Integer(energy).toString(),
            game.centerX + 58+3, game.centerY  + 22-5+1,
            Graphics.RIGHT|Graphics.TOP);
        graphics.drawString(new Integer(accuracy).toString(),
            game.centerX + 58+3, game.centerY  + 33-5+5,
            Graphics.RIGHT|Graphics.TOP);
        //--------------------
        // draws item identifier rectangle
        graphics.setColor(0);
        graphics.drawRect(game.centerX - 40, game.centerY + 23, 39,17);
        graphics.setColor(0x800080);
        graphics.drawRect(game.centerX - 40, game.centerY + 24, 39,15);
        graphics.setColor(0xFF80FF);
        graphics.fillRect(game.centerX - 40, game.centerY + 25, 40,14);
        graphics.setColor(0);
        // selected indexes itemNames, slotX and slotY alike. Navigation only moves it between 0
        // and 5, so all three lookups stay in range.
        graphics.drawString(itemNames[selected],
            game.centerX - 20, game.centerY + 28-2-2,
            Graphics.HCENTER|Graphics.TOP);
        //--------------------
        // draws the bottom bar
        graphics.setColor(0);
        graphics.fillRect(0, game.centerY + 65-10, game.screenWidth, 25);
        //--------------------
        // draws item info, or the ok and back buttons
        if (state == 1) drawItemInfo();
        else
        {
            graphics.setColor(0xFFFFFF);
            graphics.drawImage(game.okImage,
                game.screenWidth, game.screenHeight,
                Graphics.RIGHT|Graphics.BOTTOM);
            graphics.drawImage(game.backImage,
                0, game.screenHeight,
                Graphics.LEFT|Graphics.BOTTOM);
        }
    }

    public void drawItemInfo()
    {
        if (game.vars[64+selected] != 99)
        {
            graphics.setColor(0xFFCC00);
            graphics.drawRect(game.centerX - 59,1,118,24);
            graphics.setColor(0x700000);
            graphics.fillRect(game.centerX - 58,2,117,22);
            // setCaption must run before game.caption is read, because the string drawn is
            // whatever that call leaves there.
            game.setCaption(game.vars[64+selected]);
            graphics.setColor(0xFFCC00);
            graphics.drawString(game.caption,
                game.centerX - 50-5,3,
                Graphics.LEFT|Graphics.TOP);
            // The bonus shown is 1+v%5, the same step count as the red bar in the slot. For v=7
            // the text reads +3.
            String text = new Integer(1+(game.vars[64+selected] % 5)).toString();
            switch(selected)
            {
                // Slots 0, 2 and 3 show the first bonus label. Slots 1, 4 and 5 fall to the
                // default label, which is drawn 5 px further left.
                case 0: // 宝器
                case 2: // 矛枪
                case 3: // 金甲
                    graphics.setColor(0xFFCC00);
                    graphics.drawString("体能+" + text,
                        game.centerX + 14,3,
                        Graphics.LEFT|Graphics.TOP);
                    break;
                default:
                    graphics.setColor(0xFFCC00);
                    graphics.drawString("准确+" + text,
                        game.centerX + 14-5,3,
                        Graphics.LEFT|Graphics.TOP);
            }
            graphics.drawImage(game.okImage,
                game.screenWidth-1, game.screenHeight-1,
                Graphics.RIGHT|Graphics.BOTTOM);

        }
        else
        {
            graphics.setColor(0xFFCC00);
            graphics.drawRect(game.centerX - 22,game.centerY-8,44,20);
            graphics.setColor(0x700000);
            graphics.fillRect(game.centerX - 21,game.centerY-7,43,19);
            graphics.setColor(0);
            // The same text is drawn twice, first in black offset by one pixel and then in white,
            // to give a shadow.
            graphics.drawString(" 空 ",
                game.centerX - 15,game.centerY-1-3,
                Graphics.LEFT|Graphics.TOP);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(" 空 ",
                game.centerX - 16,game.centerY-2-3,
                Graphics.LEFT|Graphics.TOP);
            // The empty notice counts its drawn frames. On the third draw it returns to state 0,
            // which closes the view without a key.
            emptyTicks++;
            if (emptyTicks == 3)
            {
                state = 0;
                emptyTicks = 0;
            }
        }
    }

    /**
     * Returns 100 after a handled key and 200 after back. It returns 101 when the key is unhandled,
     * which reopens keyReady, or arrives before the next paint.
     */
    public int onKey(int keyCode, int repetitions)
    {
        // Only one key is handled per paint. A key that no case handles restores keyReady below,
        // so the next key can still act.
        if (keyReady == 1)
        {
            keyReady = 0;
            switch(state)
            {
                case 0:
                    switch(keyCode)
                    {
                        case -5: // right
                        // 54, 52, 56 and 50 are the MIDP keypad codes for 6, 4, 8 and 2. They
                        // mirror the direction keys.
                        case 54:
                            // Slots 0–2 form the top row, 3–4 the middle row and 5 the bottom.
                            // Right only moves from 0, 1 and 3, so the cursor never wraps or
                            // leaves the grid.
                            switch(selected)
                            {
                                case 0:
                                case 1:
                                case 3:
                                    game.onStop();
                                    selected++;
                                    break;
                            }
                            return (100);
                        case -2: // left
                        case 52:
                            switch(selected)
                            {
                                case 1:
                                case 2:
                                case 4:
                                    selected--;
                                    game.onStop();
                                    break;
                            }
                            return (100);
                        case -6: // down
                        case 56:
                            // Down goes from 0 to 3, from 2 to 4, and from both 3 and 4 to 5. Slot
                            // 1 has no slot below it, and there down does nothing but still
                            // returns 100.
                            switch(selected)
                            {
                                case 0:
                                    selected = 3;
                                    game.onStop();
                                    break;
                                case 2:
                                    selected = 4;
                                    game.onStop();
                                    break;
                                case 3:
                                case 4:
                                    selected = 5;
                                    game.onStop();
                                    break;
                            }
                            return (100);
                        case -1: // up
                        case 50:
                            // Up reverses the down moves. The exception is slot 5, which always
                            // goes back to 3, even if the cursor came from 4.
                            switch(selected)
                            {
                                case 3:
                                    selected = 0;
                                    game.onStop();
                                    break;
                                case 4:
                                    selected = 2;
                                    game.onStop();
                                    break;
                                case 5:
                                    selected = 3;
                                    game.onStop();
                                    break;
                            }
                            return (100);
                        case -21: // back
                            game.onPause();
                            // The images are dropped before returning 200, so a later screen will
                            // not find them loaded again. A new panel must be constructed to show
                            // them.
                            for (int i=0; i < 2; i++) heroImages[i] = null;
                            for (int i=0; i < 6; i++) itemImages[i] = null;
                            System.gc();
                            return (200);
                        case -20: // show item info
                        case -22:
                        // 53 is the keypad 5 code. Opening the info view is allowed on an empty
                        // slot too; drawItemInfo then shows the empty notice.
                        case 53:
                            game.onPause();
                            state=1;
                            return (100);
                    }
                    break;
                case 1:
                    switch(keyCode)
                    {
                        // Only -22 leaves the info view. Clearing emptyTicks means a later empty
                        // notice starts its three-frame count from zero.
                        case -22: // return to viewing items
                            game.onPause();
                            state=0;
                            emptyTicks = 0;
                            return (100);
                    }
                    break;
            }
            keyReady = 1;
        }
        // 101 means the key was ignored. It covers both keys that arrive before the next paint and
        // keys that no case handles.
        return (101);
    }

    //====================
    public int emptyTicks;
    /**
     * These are offsets from the screen centre for slots 0–5. They are static, so they are shared
     * by every panel.
     */
    public static int[] slotX = {-58,-36,-14,-58,-14,-58};
    public static int[] slotY = {-31,-31,-31,-3,-3,25};
    public int selected;
    public Image[] heroImages = new Image[2];
    public Image[] itemImages = new Image[6];
    /**
     * The names are listed in slot order and must stay aligned with the vars[64+i] slots and the
     * itemImages indices.
     */
    public String[] itemNames = {"宝器","头盔","矛枪","金甲","铠甲","长靴"};

    public void loadImages()
    {
        InputStream is = null;
        try
        {
            is = getClass().getResourceAsStream("/battle/img_shero.dat");
            byte[] rawData = new byte[2225];
            // The loop keeps reading until the stream ends or the 2225-byte buffer is full. When
            // the buffer is full, read is asked for 0 bytes and returns 0, which also stops the
            // loop.
            for (int got = 0, r; (r = is.read(rawData, got, rawData.length - got)) > 0; got += r) { }
            is.close();
            // Both hero images are decoded from byte ranges inside the one buffer, so the offsets
            // and lengths must lie within the bytes read.
            heroImages[0] = Image.createImage(rawData,1419,399);
            heroImages[1] = Image.createImage(rawData,1818,407);
        }
        catch (Exception error)
        {
        }
        finally
        {
            try
            {
                if (is != null) is.close();
            }
            catch (Exception error)
            {
            }
        }
    }


    //--------------------------------------------------
    public BattleItemPanel(GameCanvas game)
    {
        //--------------------
        this.game = game;
        counter = 0;
        selected = 0;
        emptyTicks = 0;
        // These fields are set before any drawing, so the first getNextState and paint start from
        // slot 0 with the counter at zero.
        this.game.sleepTime = 100;
        this.game.loadImageSet(itemImages,"/img_items.dat",9);
        loadImages();
        // game.onStart runs only after the item images and hero images have both been requested.
        this.game.onStart();
    }
}
