/*
 * Draws and drives the game's front-end screen: a title image, the main menu, help pages, options,
 * an about page, a scrolling intro and a new-game confirmation. The constructor resets the toggles
 * and loads any saved game, which decides the starting menu entry and hasSave. It then loads the
 * images. Each tick, getNextState increments counter, and paint uses it to time the title, scroll
 * the intro and pulse the confirmation frame. paint and onKey both branch on the inherited state;
 * onKey changes state and returns 100, 101 or 150 to its caller, and getNextState returns 150 once
 * the intro has run.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenuScreen extends Screen {

    private static final String introText
            = "战争只是/刚刚开始.../ 曹操 开始/按照他的意愿/统制中国.../并且他想/成为中国/的皇帝.../..谁能阻止/他.. 谁...]";

    public int menuIndex; // currently highlighted main-menu entry  
    /**
     * Index into game.helpTexts; onKey keeps it at 0 or 1 and resets it to 0 when leaving help.
     */
    public int helpPage;
    
    /**
     * 1 when loadGame returned 1; then New game asks for confirmation first and Continue returns
     * 150.
     */
    public int hasSave;

    public Image titleImage; // /title.png  
    /**
     * Confirmation selection: 0 marks the left answer, 1 the right one; selecting with 1 starts a
     * new game.
     */
    public int choice;
    /**
     * Row highlighted in the options state; up and down move it within 0 to 2.
     */
    public int optionIndex;
    
    public MainMenuScreen(GameMain game, int skipTitle) {
        this.game = game;
        counter = 0;
        choice = 0;
        optionIndex = 0;
        helpPage = 0;
        menuIndex = 0;
        hasSave = 0;
        // Sound, light and vibration are switched back on every time this screen is built.
        GameMain.soundOn = 1;
        GameMain.lightOn = 1;
        GameMain.vibrateOn = 1;
        if (this.game.loadGame() == 1) {
            // With a save, the menu opens with the game's itemContinue entry highlighted instead
            // of entry 0.
            menuIndex = this.game.itemContinue;
            hasSave = 1;
        }
        // skipTitle 0 opens on the title image; any other value goes straight to the menu.
        if (skipTitle == 0) {
            state = 0;
        } else {
            state = 1;
        }
        // If an image fails to load, the exception is printed and construction continues without
        // that image.
        try {
            this.game.backImage = Image.createImage("/keyboard.png");
            this.titleImage = Image.createImage("/title.png");
        } catch (Exception e) {
            System.out.println(e);
        }
        setup();
    }

    public void setup() {
    }

    @Override
    public int getNextState() {
        // The frame delay is set to 50 on every tick, not once.
        this.game.setFrameDelay(50);
        ++counter;
        // counter is set to -1 when the intro starts, so this fires on the 151st tick of the intro
        // and ends it with 150.
        if (state == 7 && counter >= 150) {
            return 150;
        }
        return 100;
    }

    @Override
    public void paint(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        // Font.getFont(0, 0, 8) asks for the system face, plain style, small size.
        g.setFont(Font.getFont(0, 0, 8));
        // Cleared on every frame and set again only while the main menu is shown.
        this.game.menuActive = false;
        
        // state is the screen state: 0 title, 1 main menu, 2 help pages, 3 options, 5 about, 7
        // intro scroll, 8 new-game confirmation. onKey switches on the same values, so a new state
        // needs a case in both.
        switch (state) {
            case 0:
                // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen centre.
                g.drawImage(this.titleImage, GameMain.centerX, GameMain.centerY, 3);
                // Advances to the menu without a key after 16 ticks; any key in onKey advances
                // sooner.
                if (counter > 15) {
                    state = 1;
                }
                break;
            case 1:
                this.game.menuActive = true;
                g.drawImage(this.titleImage, GameMain.centerX, GameMain.centerY, 3);
                drawSoftKeys(g);
                this.game.drawFrame(g);
                g.drawString("主菜单", GameMain.centerX - 32, GameMain.centerY - 27, 4 | 16);
                // Draws four names, from two above the highlighted entry to one below it. Example:
                // menuIndex 0 gives (i + 5) % 5 = 3, 4, 0, 1. The +5 keeps the sum non-negative
                // before %, and the rows sit 15 pixels apart starting at centerY - 10.
                for (int i = -2; i < 2; ++i) {
                    // The highlighted row (i == 0) is drawn in black and the others in white.
                    if (i != 0) {
                        g.setColor(255, 255, 255);
                    } else {
                        g.setColor(0, 0, 0);
                    }
                    // entries around the highlighted one, wrapping over the list  
                    g.drawString(GameMain.mainMenuNames[(i + 5 + menuIndex) % 5],
                            GameMain.centerX - 32, GameMain.centerY + 12 - 4 + 4 + i * 15 + 8, 4 | 16);
                }
                break;
            case 2:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                g.setColor(255, 255, 255);
                this.game.drawLines(g, this.game.helpTexts[helpPage], -60, -60, 16);
                // Anchor 8 | 32 is RIGHT | BOTTOM, and 4 | 32 in the next line is LEFT | BOTTOM,
                // placing the labels in the bottom corners.
                g.drawString("下一屏", GameMain.screenWidth - 2, GameMain.screenHeight - 2, 8 | 32);
                g.drawString("返回", 2, GameMain.screenHeight - 2, 4 | 32);
                break;
            case 3:
                g.drawImage(this.titleImage, GameMain.centerX, GameMain.centerY, 3);
                this.game.drawOptions(g, optionIndex);
                drawSoftKeys(g);
                break;
            case 5:
                this.game.drawAbout(g);
                break;
            case 7:
                g.setColor(156, 18, 4);
                g.fillRect(0, 0, GameMain.screenWidth, GameMain.centerY * 2);
                g.setColor(255, 255, 255);
                // Passing -counter as the y offset moves the text up one pixel per tick, starting
                // at 0.
                this.game.drawLines(g, introText, -60, -counter, 13);
                // These black bands at the top (15 px) and bottom (17 px) cover the scrolled text
                // there and give the skip label a background.
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, GameMain.screenWidth, 15);
                g.fillRect(0, GameMain.screenHeight - 17, GameMain.screenWidth, 17);
                g.setColor(255, 255, 255);
                g.drawString("跳过", 2, GameMain.screenHeight - 2, 4 | 32);
                break;
            case 8:
                g.drawImage(this.titleImage, GameMain.centerX, GameMain.centerY, 3);
                g.setColor(0);
                g.fillRect(GameMain.centerX - 62, GameMain.centerY, 123, 67);
                g.setColor(0xFFFFFF);
                g.drawRect(GameMain.centerX - 63, GameMain.centerY, 124, 67);
                g.drawString("你想", GameMain.centerX - 60, GameMain.centerY + 3, 4 | 16);
                g.drawString("开始", GameMain.centerX - 60, GameMain.centerY + 17, 4 | 16);
                g.drawString("新游戏?", GameMain.centerX - 60, GameMain.centerY + 31, 4 | 16);
                // With choice 0, the left answer is drawn red (255, 0, 0) and the right one white;
                // with choice 1 the colours swap.
                g.setColor(255, 255 * choice, 255 * choice);
                g.drawString("否", GameMain.centerX - 55, GameMain.centerY + 45 + 3, 4 | 16);
                g.setColor(255, 255 - 255 * choice, 255 - 255 * choice);
                g.drawString("是", GameMain.centerX + 0, GameMain.centerY + 45 + 3, 4 | 16);
                g.setColor(0);
                g.fillRect(0, GameMain.screenHeight - 17, GameMain.screenWidth, 17);
                g.setColor(0xFFFFFF);
                g.drawString("选择", GameMain.screenWidth - 2, GameMain.screenHeight - 2, 8 | 32);
                // The frame pulses: counter % 10 * 25 runs from 0 to 225, so green and blue fade
                // and reset every 10 ticks. Its x steps by 55 per choice.
                g.setColor(255, 255 - counter % 10 * 25, 255 - counter % 10 * 25);
                // The frame's x is centerX - 58 for the left answer and centerX - 3 for the right
                // one.
                g.drawRect(GameMain.centerX - 58 + 55 * choice, GameMain.centerY + 49, 20, 16);
        }
        // Drawn with LEFT | TOP at y = screenHeight, so its top edge lies on the bottom of the
        // screen, after every state's drawing.
        g.drawImage(this.game.backImage, 0, GameMain.screenHeight, 4 | 16);
    }

    /** draws the bottom soft-key bar */
    private void drawSoftKeys(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, GameMain.screenHeight - 17, GameMain.screenWidth, 17);
        g.setColor(0xFFFFFF);
        g.drawString("选择", GameMain.screenWidth - 2, GameMain.screenHeight - 2, 8 | 32);
        // The main menu has no back label; every other state that calls this gets one on the left.
        if (state != 1) {
            g.drawString("返回", 2, GameMain.screenHeight - 2, 4 | 32);
        }
    }

    @Override
    public int onKey(int keyCode, int gameAction) {
        // Most branches return 100 after a state or page change and 101 otherwise; 150 is returned
        // for Continue with a save and for skipping the intro.
        switch (state) {
            case 0:
                // Any key on the title goes to the menu.
                state = 1;
                return 100;
            case 1:
                switch (keyCode) {
                    case 13: // select
                    case -7:
                    // 53 is the key code for the 5 key in MIDP.
                    case 53: {
                        switch (menuIndex) {
                            case 0: {
                                // With a save, New game asks for confirmation first; without one,
                                // it starts the intro at once.
                                if (hasSave == 1) {
                                    state = 8;
                                    return 101;
                                }
                                // Set to -1 so the next ++counter in getNextState brings it to 0,
                                // and the intro scroll offset (-counter) starts at 0.
                                counter = -1;
                                state = 7;
                                this.game.resetState();
                                return 100;
                            }
                            case 1: {
                                // Continue only acts when a save was loaded; otherwise the key is
                                // ignored and 101 is returned.
                                if (hasSave == 1) {
                                    return 150;
                                }
                                return 101;
                            }
                            case 2: {
                                state = 2;
                                return 100;
                            }
                            case 3: {
                                state = 5;
                                return 100;
                            }
                            case 4: {
                                // After exitApp() the switch falls out to return 101.
                                this.game.exitApp();
                            }
                        }
                        return 101;
                    }
                    case -1: { // up
                        // Adding 4 and taking % 5 is a step back with wrap-around: 0 becomes 4.
                        menuIndex = (menuIndex + 4) % 5;
                        return 100;
                    }
                    case -2: { // down
                        // Step forward with wrap-around: 4 becomes 0.
                        menuIndex = (menuIndex + 1) % 5;
                        return 100;
                    }
                }
                return 101;
            case 2:
                switch (keyCode) {
                    case 13: // next page
                    case -7:
                        // Only two help pages exist; % 2 cycles 0, 1, 0. Going back resets to page
                        // 0.
                        helpPage = (helpPage + 1) % 2;
                        return 100;
                    case -6: // back
                        state = 1;
                        helpPage = 0;
                        return 100;
                }
                // Other keys leave the page unchanged but still return 100.
                return 100;
            case 3:
                switch (keyCode) {
                    case 53: // toggles the current option
                    case -6: {
                        // Each toggle sets a flag of 1 to 0 and any other value to 1; these
                        // GameMain fields are static, so the change reaches the rest of the game.
                        switch (optionIndex) {
                            case 0: { // light  
                                if (GameMain.lightOn == 1) {
                                    GameMain.lightOn = 0;
                                } else {
                                    GameMain.lightOn = 1;
                                }
                                return 100;
                            }
                            case 1: { // sound  
                                if (GameMain.soundOn == 1) {
                                    GameMain.soundOn = 0;
                                } else {
                                    GameMain.soundOn = 1;
                                }
                                return 100;
                            }
                            case 2: { // vibration  
                                if (GameMain.vibrateOn == 1) {
                                    GameMain.vibrateOn = 0;
                                } else {
                                    GameMain.vibrateOn = 1;
                                }
                                return 100;
                            }
                            case 3: { // back  
                                state = 1;
                                return 100;
                            }
                        }
                        // Reached only when optionIndex is outside 0 to 3.
                        state = 1;
                        return 101;
                    }
                    case -2: { // down
                        // Down stops at 2 and up stops at 0; the index does not wrap.
                        if (optionIndex < 2) {
                            ++optionIndex;
                        }
                        return 101;
                    }
                    case -1: { // up
                        if (optionIndex > 0) {
                            --optionIndex;
                        }
                        return 101;
                    }
                    // Leaves the options state without changing any toggle.
                    case -7: {
                        state = 1;
                        return 101;
                    }
                }
                return 101;
            case 5:
                if (keyCode == -6) {
                    state = 1;
                    return 100;
                }
                return 101;
            case 7:
                // Skipping returns the same 150 that getNextState gives when the intro ends, and
                // state stays 7.
                if (keyCode == -6 || keyCode == 53 || keyCode == 13) {
                    return 150;
                }
                return 101;
            case 8:
                switch (keyCode) {
                    case 53:
                    case 13:
                    case -7: {
                        // Choosing the right answer follows the same path as a new game without a
                        // save: counter -1, state 7, resetState.
                        if (choice == 1) {
                            counter = -1;
                            state = 7;
                            this.game.resetState();
                            return 100;
                        }
                        // Declining returns to the menu with the continue entry highlighted again.
                        menuIndex = this.game.itemContinue;
                        state = 1;
                        return 101;
                    }
                    case -3:
                    case -4: { // left/right toggle Y/N
                        // The increment then % 2 flips choice between 0 and 1.
                        choice = (++choice % 2);
                        return 101;
                    }
                    case -6: {
                        // Back cancels the same way as declining.
                        menuIndex = this.game.itemContinue;
                        state = 1;
                        return 101;
                    }
                }
                return 101;
        }
        return 101;
    }
}
