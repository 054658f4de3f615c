/*
 * Shows an equipment and status screen: six slots read from game.vars[64..69], a blinking cursor,
 * a two-frame hero portrait, stat rows and a detail overlay for the selected slot. The field state
 * picks the mode: 0 lets the cursor move across the slot grid, and 1 shows the overlay.
 * getNextState, paint and onKey share the flags drawPending and inputReady, so each frame steps
 * the counter once, redraws once and accepts at most one key. The constructor passes the item
 * images to the game, loads the portrait frames and then calls game.onEnter.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EquipmentScreen extends Screen {

    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);            // 字体

    public int inputReady;      // 1: 处理输入事件
    
    public int drawPending;                // 1: 需要重绘
    /**
     * Counts overlay redraws while an empty slot is selected; on the third one the screen returns
     * to state 0 and this resets to 0.
     */
    public int emptyTicks;
    /**
     * Offsets from game.centerX/centerY for slots 0..5, with slotY below. They form a grid: slots
     * 0, 1 and 2 in the top row, 3 and 4 at the left and right of the middle row, and 5 alone at
     * the bottom left. The key handling in onKey follows this grid.
     */
    public static int[] slotX = { -58, -36, -14, -58, -14, -58 };
    public static int[] slotY = { -31, -31, -31, -3, -3, 25 };
    /**
     * Index 0..5 into slotX, slotY, equipNames and game.vars[64 + i].
     */
    public int selectedSlot;
    /**
     * Two portrait frames cut from one resource; drawEquipPanel picks between them by counter % 2.
     */
    public Image[] heroImages = new Image[2];
    public Image[] itemImages = new Image[6];
    /**
     * Label drawn in the box under the portrait for the selected slot, so its order must match the
     * slot indices.
     */
    public String[] equipNames = { "宝器", "头盔", "矛枪", "金甲", "铠甲", "长靴" };
    
    // 加载战斗人物头像资源
    public void loadBattleImages() {
        InputStream is = null;
        try {
        	// The size equals the end of the second image range (1818 + 407 = 2225), so the buffer
        	// holds exactly both frames.
        	byte[] buffer = new byte[2225];
            is = getClass().getResourceAsStream("/battle/img_shero.dat");
            // Fills the buffer in pieces, as one read may return fewer bytes. The loop ends on -1
            // at end of stream, or on 0 once got reaches buffer.length, because the requested
            // length is then zero.
            for (int got = 0, r; (r = is.read(buffer, got, buffer.length - got)) > 0; got += r) { }
            // The two frames lie back to back in the buffer: bytes 1419..1817, then 1818..2224.
            // Any exception leaves the portrait entries null.
            is.close();
            
            // 获取第一个图片
            heroImages[0] = Image.createImage(buffer, 1419, 399);
            // 获取第二个图片
            heroImages[1] = Image.createImage(buffer, 1818, 407);
        } catch (Exception e) {
        } finally {
            // Closes the stream again when an exception skipped the close inside the try; any
            // error from close is ignored.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * counter advances only when the previous request has been painted, so it steps at most once
     * per frame. Its parity drives the cursor blink and the portrait swap.
     */
    public int getNextState() {
        if (drawPending == 0) {
            counter++;
        }
        drawPending = 1;
        return 100;
    }

    /**
     * 重绘回调函数
     */
    public void paint(Graphics g) {
        // The helper draw methods read this inherited field, so it must be stored before
        // drawEquipPanel runs.
        graphics = g;
        // The panel is only redrawn after getNextState requested it. Input is re-enabled either way.
        if (drawPending == 1) {
            drawEquipPanel();
        }
        inputReady = 1;
        drawPending = 0;
    }


    public void drawEquipPanel() {
        game.drawBackground(graphics);
        graphics.setFont(font);

        // The title is drawn twice: first in black, 2 pixels right and down, then in yellow on
        // top, which gives a drop shadow.
        graphics.setColor(0);
        graphics.drawString("状态", game.centerX + 2, game.centerY - 46,
                Graphics.HCENTER | Graphics.BOTTOM);

        graphics.setColor(0xffff00);
        graphics.drawString("状态", game.centerX, game.centerY - 48,
                Graphics.HCENTER | Graphics.BOTTOM);

        // Each slot has a purple 14x17 frame and a black 12x2 track along its bottom. An id of 99
        // marks an empty slot, which is filled dark red. Any other id gets a green fill and a red
        // bar 2 * (id % 5 + 1) pixels wide on the track; for example id 7 gives 7 % 5 + 1 = 3, so
        // 6 of 12 pixels.
        for (int i = 0; i < 6; i++) {
            graphics.setColor(0xaa00aa);
            graphics.fillRect(game.centerX + slotX[i], game.centerY + slotY[i] - 2, 14, 17);
            graphics.setColor(0);
            graphics.fillRect(game.centerX + slotX[i] + 1, game.centerY + slotY[i] + 12, 12, 2);
            if (game.vars[i + 64] != 99) {
                graphics.setColor(0x00ff00);
                graphics.fillRect(game.centerX + slotX[i] + 1, game.centerY + slotY[i] - 1, 12, 12);
                graphics.setColor(0xff0000);
                graphics.fillRect(game.centerX + slotX[i] + 1,
                        game.centerY + slotY[i] + 12, 2 * (game.vars[i + 64] % 5 + 1), 2);
            } else {
                graphics.setColor(0x700000);
                graphics.fillRect(game.centerX + slotX[i] + 1, game.centerY + slotY[i] - 1, 12, 12);
            }
        }

        // Item images are drawn over every slot, the empty ones included, one pixel inside the
        // frame.
        int i = 0;
        while (i < 6) {
            graphics.drawImage(itemImages[i], game.centerX + slotX[i] + 1,
                    game.centerY + slotY[i] - 1, Graphics.LEFT | Graphics.TOP);
            i++;
        }

        // The cursor shows only in state 0 on even counter values, so it blinks as counter steps
        // each frame and is hidden under the overlay.
        if (state == 0 && counter % 2 == 0) {
            graphics.setColor(0xffff00);
            graphics.drawRect(game.centerX + slotX[selectedSlot],
                    game.centerY + slotY[selectedSlot] - 2, 13, 13);
        }

        // The frame index and x shift both follow the parity of counter: at counter 5 it draws
        // heroImages[1] at centerX - 37, and at counter 6 it draws heroImages[0] at centerX - 40.
        graphics.drawImage(heroImages[counter % 2], game.centerX - 40 + 3 * (counter % 2), game.centerY - 10,
                Graphics.LEFT | Graphics.TOP);

        graphics.setColor(0);

        // The labels and values below use the same shadow as the title: a black pass one pixel
        // right and down, then a coloured pass.
        graphics.drawString("级别", game.centerX + 6 + 5, game.centerY - 32 - 6,
                Graphics.LEFT | Graphics.TOP);
        graphics.drawString("体力", game.centerX + 6 + 5, game.centerY - 21 - 4,
                Graphics.LEFT | Graphics.TOP);
        graphics.drawString("经验值", game.centerX + 6 + 5, game.centerY + 1,
                Graphics.LEFT | Graphics.TOP);
        graphics.drawString("能量", game.centerX + 6 + 5, game.centerY + 23 + 2,
                Graphics.LEFT | Graphics.TOP);
        graphics.drawString("准确率", game.centerX + 6 + 5, game.centerY + 34 + 4,
                Graphics.LEFT | Graphics.TOP);

        graphics.setColor(0xffffff);
        graphics.drawString("级别", game.centerX + 5 + 5, game.centerY - 33 - 6,
                Graphics.LEFT | Graphics.TOP);
        graphics.drawString("体力", game.centerX + 5 + 5, game.centerY - 22 - 4,
                Graphics.LEFT | Graphics.TOP);
        graphics.drawString("经验值", game.centerX + 5 + 5, game.centerY,
                Graphics.LEFT | Graphics.TOP);
        graphics.drawString("能量", game.centerX + 5 + 5, game.centerY + 22 + 2,
                Graphics.LEFT | Graphics.TOP);
        graphics.drawString("准确率", game.centerX + 5 + 5, game.centerY + 33 + 4,
                Graphics.LEFT | Graphics.TOP);

        graphics.setColor(0);
        // On the level row stats[5] is shown; on the stamina row stats[0] sits over "/ stats[6]".
        graphics.drawString(new Integer(game.stats[5]).toString(), game.centerX + 88,
                game.centerY - 32 - 6, Graphics.RIGHT | Graphics.TOP);
        graphics.drawString(new Integer(game.stats[0]).toString(), game.centerX + 89, game.centerY - 23,
                Graphics.RIGHT | Graphics.TOP);
        graphics.drawString("/ " + new Integer(game.stats[6]).toString(),
                game.centerX + 89, game.centerY - 12, Graphics.RIGHT | Graphics.TOP);
        // This shows the experience percentage with integer division, e.g. 45 * 100 / 120 = 37.
        // stats[10] must be non-zero, or the division throws ArithmeticException.
        graphics.drawString(new Integer(game.stats[9] * 100 / game.stats[10]).toString(),
                game.centerX + 89, game.centerY + 1, Graphics.RIGHT | Graphics.TOP);
        graphics.drawString("/ 100", game.centerX + 89, game.centerY + 12, Graphics.RIGHT
                | Graphics.TOP);

        // The stats are refreshed before reading stats[3] and [4]. Energy and accuracy shown
        // include the bonuses kept in vars[72] and [73].
        game.updateCounts();
        // The yellow pass reuses these locals, so the second updateCounts call does not change the
        // energy and accuracy it draws.
        int energy = game.stats[3] + game.vars[72];
        graphics.drawString(new Integer(energy).toString(), game.centerX + 89, game.centerY + 23,
                Graphics.RIGHT | Graphics.TOP);
        int accuracy = game.stats[4] + game.vars[73];
        graphics.drawString(new Integer(accuracy).toString(), game.centerX + 89, game.centerY + 34 + 4,
                Graphics.RIGHT | Graphics.TOP);

        graphics.setColor(0xffff00);
        graphics.drawString(new Integer(game.stats[5]).toString(), game.centerX + 88,
                game.centerY - 31 - 6, Graphics.RIGHT | Graphics.TOP);
        graphics.drawString(new Integer(game.stats[0]).toString(), game.centerX + 88,
                game.centerY - 22, Graphics.RIGHT | Graphics.TOP);
        graphics.drawString("/ " + new Integer(game.stats[6]).toString(),
                game.centerX + 88, game.centerY - 11, Graphics.RIGHT | Graphics.TOP);
        graphics.drawString(new Integer(game.stats[9] * 100 / game.stats[10]).toString(),
                game.centerX + 88, game.centerY, Graphics.RIGHT | Graphics.TOP);
        graphics.drawString("/ 100", game.centerX + 88, game.centerY + 11, Graphics.RIGHT
                | Graphics.TOP);

        game.updateCounts();
        graphics.drawString(new Integer(energy).toString(), game.centerX + 88, game.centerY + 22,
                Graphics.RIGHT | Graphics.TOP);
        graphics.drawString(new Integer(accuracy).toString(), game.centerX + 88,
                game.centerY + 33 + 4, Graphics.RIGHT | Graphics.TOP);

        // A name box under the portrait, drawn as a black outline, then purple, then a pink fill
        // 40 pixels wide from centerX - 40. The slot name below is centred at centerX - 20, the
        // middle of that box.
        graphics.setColor(0);
        graphics.drawRect(game.centerX - 40, game.centerY + 23, 39, 17);
        graphics.setColor(0x800080);
        graphics.drawRect(game.centerX - 40, game.centerY + 24, 39, 15);
        graphics.setColor(0xff80ff);
        graphics.fillRect(game.centerX - 40, game.centerY + 25, 40, 14);

        graphics.setColor(0);
        graphics.drawString(equipNames[selectedSlot], game.centerX - 20, game.centerY + 28 - 5,
                Graphics.HCENTER | Graphics.TOP);

        graphics.setColor(0);
        // A black strip 17 pixels high across the bottom holds the soft-key labels.
        graphics.fillRect(0, game.screenHeight - 17, game.screenWidth, 17);

        // In state 1 the overlay replaces the "选项" and "返回" labels; drawSlotDetail draws its own
        // "返回" only for a filled slot.
        if (state == 1) {
            drawSlotDetail();
        } else {
            graphics.setColor(0xffffff);
            graphics.drawString("选项", game.screenWidth - 2, game.screenHeight - 2,
                    Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawString("返回", 2, game.screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    /**
     * 绘制某个装备栏详情
     */
    public void drawSlotDetail() {
        // Uses the same sentinel 99 as the slot grid to tell a filled slot from an empty one.
        if (game.vars[selectedSlot + 64] != 99) {
            // 已装备：显示装备信息
            graphics.setColor(0xffcc00);
            graphics.drawRect(game.centerX - 59, game.centerY - 59, 118, 35);
            graphics.setColor(0x700000);
            graphics.fillRect(game.centerX - 58, game.centerY - 58, 117, 34);
            // setHint fills game.hint for this item id, so it must run before the name is
            // drawn.
            game.setHint(game.vars[selectedSlot + 64]);
            graphics.setColor(0xffcc00);
            graphics.drawString(game.hint, game.centerX - 55, game.centerY - 44,
                    Graphics.LEFT | Graphics.BOTTOM);

            // Bonus level, found as in the slot bar: id % 5 + 1. For example id 12 gives 3, shown
            // as "+3", and a red bar 6 pixels wide.
            String levelTxt = new Integer(game.vars[selectedSlot + 64] % 5 + 1)
                    .toString();
            // Slots 0, 2 and 3 show a 体能 bonus; slots 1, 4 and 5, and any other index, show an
            // accuracy bonus.
            switch (selectedSlot) {
            case 0:
            case 2:
            case 3:
                graphics.setColor(0xffcc00);
                graphics.drawString("体能+" + levelTxt, game.centerX,
                        game.centerY - 31 + 5, Graphics.LEFT | Graphics.BOTTOM);
                break;
            case 1:
            case 4:
            case 5:
            default:
                graphics.setColor(0xffcc00);
                graphics.drawString("准确率+" + levelTxt, game.centerX, game.centerY - 31 + 5,
                        Graphics.LEFT | Graphics.BOTTOM);
                break;
            }
            graphics.setFont(font);
            graphics.setColor(0xffff00);
            graphics.drawString("返回", game.screenWidth - 2, game.screenHeight - 2,
                    Graphics.RIGHT | Graphics.BOTTOM);
        } else {
            // 空槽位
            graphics.setColor(0xffcc00);
            // An empty slot gets a small " 空 " box and no soft-key label. Each draw counts toward
            // emptyTicks, so after three redraws the overlay closes by itself without a key press.
            graphics.drawRect(game.centerX - 22, game.centerY - 8 + 3, 44, 20);
            graphics.setColor(0x700000);
            graphics.fillRect(game.centerX - 21, game.centerY - 7 + 3, 43, 19);
            graphics.setColor(0xffffff);
            graphics.drawString(" 空 ", game.centerX - 13, game.centerY - 4,
                    Graphics.LEFT | Graphics.TOP);
            emptyTicks++;
            if (emptyTicks == 3) {
                state = 0;
                emptyTicks = 0;
            }
        }
    }

    /**
     * 按键回调函数
     */
    public int onKey(int key, int extra) {
        // Only one key is taken per painted frame. The flag is cleared here, and paint sets it
        // again. A handled key returns 100 with input still blocked. An ignored key falls through,
        // restores the flag and returns 101; a key before the next paint just returns 101.
        if (inputReady == 1) {
        	inputReady = 0;
            // In state 0 the arrow keys, as keypad digits or the negative codes, move the cursor
            // only where the grid has a neighbour in that direction. A press that leaves
            // selectedSlot unchanged still returns 100 and still blocks input.
            switch (state) {	//	初始状态0
                case 0:
                    switch (key) {
                        case Canvas.KEY_NUM6:
                        case -4:
                            // Right moves only 0→1, 1→2 and 3→4; from 2, 4 or 5 nothing changes.
                            switch (selectedSlot) {
                                case 0:
                                case 1:
                                case 3:
                                    game.onExit();
                                    selectedSlot++;
                                    break;
                            }
                            return 100;
                        case Canvas.KEY_NUM4:
                        case -3:
                            // Left moves only 1→0, 2→1 and 4→3.
                            switch (selectedSlot) {
                                case 1:
                                case 2:
                                case 4:
                                    selectedSlot--;
                                    game.onExit();
                                    break;
                            }
                            return 100;
                        case Canvas.KEY_NUM2:
                        case -1:
                            // Up moves 3→0, 4→2 and 5→3; the top row has nowhere to go.
                            switch (selectedSlot) {
                                case 3:
                                    selectedSlot = 0;
                                    game.onExit();
                                    break;
                                case 4:
                                    selectedSlot = 2;
                                    game.onExit();
                                    break;
                                case 5:
                                    selectedSlot = 3;
                                    game.onExit();
                                    break;
                            }
                            return 100;
                        case Canvas.KEY_NUM8:
                        case -2:
                            // Down moves 0→3, 2→4, and 3 or 4→5; slot 1 has no slot below it in
                            // the grid.
                            switch (selectedSlot) {
                                case 0:
                                    selectedSlot = 3;
                                    game.onExit();
                                    break;
                                case 2:
                                    selectedSlot = 4;
                                    game.onExit();
                                    break;
                                case 3:
                                case 4:
                                    selectedSlot = 5;
                                    game.onExit();
                                    break;
                            }
                            return 100;
                        case -6:
                            // This key returns 200 instead of 100 and drops the references to both
                            // image arrays before System.gc. inputReady stays 0, so later calls
                            // return 101 until paint runs.
                            game.onPause();
                            int j = 0;
                            while (j < 2) {
                                heroImages[j] = null;
                                j++;
                            }
                            j = 0;
                            while (j < 6) {
                                itemImages[j] = null;
                                j++;
                            }
                            System.gc();
                            return 200;
                        // These keys open the detail overlay for the selected slot (state 1).
                        case -7:
                        case 13:
                        case Canvas.KEY_NUM5:
                            game.onPause();
                            state = 1;
                            return 100;
                    }
                    break;
                // In the overlay only key -7 is handled. It returns to browsing and clears
                // emptyTicks, so the next empty-slot overlay counts its three redraws from zero.
                case 1:
                    switch (key) {
                        case -7:
                            game.onPause();
                            state = 0;
                            emptyTicks = 0;
                            return 100;
                    }
                    break;
            }
            inputReady = 1;
        }
        return 101;
    }

    /**
     * Stores the game before anything else, since the image loading and game.onEnter below go
     * through it.
     */
    public EquipmentScreen(GameMain game) {
        this.game = game;        
        counter = 0;        
        selectedSlot = 0;
        emptyTicks = 0;

        game.frameDelay = 50;
        
        // 加载图片资源
        game.loadSprites(itemImages, "/img_items.dat", 9);
        // 加载战斗人物头像资源
        loadBattleImages();
        
        
        game.onEnter();
    }
}
