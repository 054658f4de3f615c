/*
 * A menu front end for the game that keeps an integer state and switches on it in both paint and
 * onKey: title (0), main menu (1), help (2), options (3), the screen drawn by drawCopyright (5),
 * the intro cutscene (7) and a new-game confirmation (8). Key handlers change state and return a
 * code to the caller (100, 101 or 150). getNextState advances the shared counter on each tick.
 * Paint uses that counter for the title timeout, the cutscene scroll and the confirmation blink.
 * Sound, light and vibrate live as statics on GameCanvas and are flipped here.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends Screen {
    public GameCanvas game;
    // Static intro text for new game cutscene
    private static String introText = "战争只是/刚刚开始.../ 曹操 开始/按照他的意愿/统制中国.../并且他想/成为中国/的皇帝.../..谁能阻止/他.. 谁...]";
    
    /**
     * Main-menu cursor, kept in 0..4 by the modulo-5 arithmetic in onKey. It is reset to
     * game.modeContinue whenever a save exists or the confirmation prompt is left.
     */
    public int selectedIndex;
    /**
     * Help page shown in state 2; it only ever holds 0 or 1.
     */
    public int helpPage;
    /**
     * Set to 1 only when loadGame reports 1. It gates Continue and decides whether New game first
     * asks for confirmation.
     */
    public int hasSave;
    /**
     * Confirmation answer in state 8, toggled between 0 and 1; 1 starts a new game. It is not
     * reset on entry, so the prompt reopens on the last answer.
     */
    public int choice;
    /**
     * Options cursor. Up and Down clamp it to 0..2.
     */
    public int settingIndex;
    /**
     * Backdrop for the title, menu, options and confirmation screens. It stays null if loading
     * fails.
     */
    public Image titleImage;

    /**
     * A nonzero skipTitle starts at the main menu (state 1) instead of the title (state 0).
     */
    public MenuScreen(GameCanvas game, int skipTitle) {
        this.game = game;
        this.counter = 0;
        this.choice = 0;
        this.settingIndex = 0;
        this.helpPage = 0;
        this.selectedIndex = 0;
        this.hasSave = 0;
        
        // All three toggles are switched on every time a menu is built, before the save is read.
        GameCanvas.soundOn = 1;
        GameCanvas.lightOn = 1;
        GameCanvas.vibrateOn = 1;
        
        // With a save present, the cursor starts on game.modeContinue rather than on entry 0.
        if (this.game.loadGame() == 1) {
            this.selectedIndex = this.game.modeContinue;
            this.hasSave = 1;
        }
        
        if (skipTitle == 0) {
            this.state = 0;
        } else {
            this.state = 1;
        }
        
        try {
            this.titleImage = Image.createImage("/title.png");
        } catch (Exception e) {
            // A missing or bad image is only printed, and construction goes on with titleImage
            // null.
            System.out.println(e);
        }
        
        this.init();
    }

    public void init() {
    }

    /**
     * Called once per tick. It fixes the frame delay at 50 and advances counter. It returns 150
     * only when the cutscene has run 150 ticks; every other tick returns 100.
     */
    public int getNextState() {
        this.game.setSleepTime(50);
        this.counter++;
        
        // Entering state 7 sets counter to -1, so the first tick brings it to 0. The cutscene then
        // returns 150 on its 151st tick.
        if (this.state == 7 && this.counter >= 150) {
            return 150;
        }
        return 100;
    }

    public void paint(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setFont(Font.getDefaultFont());
        
        switch (this.state) {
            case 0: // Title/Logo
                g.drawImage(this.titleImage, GameCanvas.centerX, GameCanvas.centerY, Graphics.VCENTER | Graphics.HCENTER);
                // The title leaves by itself once counter passes 15, unless a key in onKey has
                // already moved it on.
                if (this.counter > 15) {
                    this.state = 1;
                }
                break;
                
            case 1: // Main Menu
                g.drawImage(this.titleImage, GameCanvas.centerX, GameCanvas.centerY, Graphics.VCENTER | Graphics.HCENTER);
                this.renderBottomBar(g);
                this.game.drawDialogFrame(g);
                
                g.drawString("主菜单", GameCanvas.centerX - 32, GameCanvas.centerY - 27 - 4 - 2, Graphics.LEFT | Graphics.TOP);
                
                // This draws four rows: two labels above the selection, the selection at i == 0 in
                // black, and one below. For selectedIndex 0 the label indices are 3, 4, 0, 1. The
                // +5 keeps the index non-negative, so mainMenuNames needs at least 5 entries.
                for (int i = -2; i < 2; i++) {
                    if (i != 0) {
                        g.setColor(255, 255, 255);
                    } else {
                        g.setColor(0, 0, 0);
                    }
                    
                    g.drawString(
                        GameCanvas.mainMenuNames[(i + 5 + this.selectedIndex) % 5],
                        GameCanvas.centerX - 32,
                        GameCanvas.centerY + 12 - 4 + 4 + i * 15,
                        Graphics.LEFT | Graphics.TOP
                    );
                }
                break;
                
            // Clears only the area above the bottom bar band; the band itself is left black by the
            // full-screen fill above.
            case 2: // Help Screen
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.centerY + 64 - 12);
                
                g.setColor(255, 255, 255);
                // helpPage only toggles between 0 and 1, so helpText needs at least two entries.
                this.game.drawWrappedText(g, this.game.helpText[this.helpPage], -60, -60, 16);
                
                g.setColor(255, 255, 255);
                g.drawImage(this.game.okImage, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawImage(this.game.backImage, 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                break;
                
            case 3: // Options Screen
                g.drawImage(this.titleImage, GameCanvas.centerX, GameCanvas.centerY, Graphics.VCENTER | Graphics.HCENTER);
                this.game.drawOptionsMenu(g, this.settingIndex);
                this.renderBottomBar(g);
                break;
                
            case 5:
                this.game.drawCopyright(g);
                break;
                
            case 7: // Intro Cutscene
                g.setColor(156, 18, 4);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.centerY * 2);
                
                g.setColor(255, 255, 255);
                // The y argument is the negated counter, so the text moves up one pixel per tick
                // as counter climbs from 0 toward 150.
                this.game.drawWrappedText(g, introText, -60, -this.counter, 13);
                
                g.setColor(0, 0, 0);
                // A 30-pixel black strip starts 17 pixels above centerY*2 and covers the scrolling
                // text behind the skip label.
                g.fillRect(0, GameCanvas.centerY * 2 - 17, GameCanvas.screenWidth, 30);
                
                g.setColor(255, 255, 255);
                g.drawString("跳过", 2, GameCanvas.centerY * 2 - 17, Graphics.LEFT | Graphics.TOP);
                break;
                
            case 8: // New game confirmation prompt
                g.drawImage(this.titleImage, GameCanvas.centerX, GameCanvas.centerY, Graphics.VCENTER | Graphics.HCENTER);
                g.setColor(0);
                g.fillRect(GameCanvas.centerX - 62, GameCanvas.centerY, 123, 60);
                
                g.setColor(0xFFFFFF);
                g.drawRect(GameCanvas.centerX - 63, GameCanvas.centerY, 124, 58);
                
                g.drawString("你想开始", GameCanvas.centerX - 60, GameCanvas.centerY + 1, Graphics.LEFT | Graphics.TOP);
                g.drawString("新游戏?", GameCanvas.centerX - 60, GameCanvas.centerY + 17, Graphics.LEFT | Graphics.TOP);
                
                // Highlight by colour. With choice 0 the first label gets (255,0,0), red, and the
                // second gets (255,255,255), white. With choice 1 the two colours swap.
                int noColor = this.choice * 255;
                g.setColor(255, noColor, noColor);
                g.drawString("否", GameCanvas.centerX - 55, GameCanvas.centerY + 45 + 4 - 10, Graphics.LEFT | Graphics.TOP);
                
                int yesColor = 255 - this.choice * 255;
                g.setColor(255, yesColor, yesColor);
                g.drawString("是", GameCanvas.centerX, GameCanvas.centerY + 45 + 4 - 10, Graphics.LEFT | Graphics.TOP);
                
                // counter%10*25 runs 0, 25, …, 225. Green and blue therefore fall from 255 to 30
                // and jump back every ten ticks, which makes the frame pulse between white and
                // red.
                int blinkColor = this.counter % 10 * 25;
                g.setColor(255, 255 - blinkColor, 255 - blinkColor);
                // The frame follows choice. Choice 0 gives x = centerX-58 and width 18. Choice 1
                // gives x = centerX-3 and width 25, so it sits around the second label drawn at
                // centerX.
                g.drawRect(
                    GameCanvas.centerX - 58 + 55 * this.choice,
                    GameCanvas.centerY + 42 + 4 + 1 - 10,
                    18 + this.choice * 7,
                    22
                );
                break;
        }
    }

    /**
     * Draws the black band 52 pixels below centerY with the OK image at bottom right. The back
     * image at bottom left is left off only in state 1.
     */
    private void renderBottomBar(Graphics g) {
        g.setColor(0);
        g.fillRect(0, GameCanvas.centerY + 64 - 12, GameCanvas.screenWidth, 36);
        g.setColor(0xFFFFFF);
        g.drawImage(this.game.okImage, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        
        if (this.state != 1) {
            g.drawImage(this.game.backImage, 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Only handles keys for the current state. Unhandled keys, and branches that break out, end at
     * the final return of 101, while a visible state change mostly returns 100.
     */
    public int onKey(int key, int gameAction) {
        switch (this.state) {
            case 0: // On title screen - press any key to continue
                this.state = 1;
                return 100;
                
            case 1: // Main menu
                switch (key) {
                    case -22:
                    case -20:
                    case 53:
                        // Items 0 to 4 run in the same order as mainMenuNames, as drawn in paint.
                        switch (this.selectedIndex) {
                            case 0: // New game
                                // With a save, New game asks first through state 8 and returns 101
                                // with nothing reset yet. Without one it resets the game and
                                // starts the cutscene at once.
                                if (this.hasSave == 1) {
                                    this.state = 8;
                                } else {
                                    // -1 so that the next getNextState brings counter to 0, the
                                    // cutscene's starting scroll offset.
                                    this.counter = -1;
                                    this.state = 7;
                                    this.game.resetGame();
                                    return 100;
                                }
                                break;
                                
                            case 1: // Continue
                                if (this.hasSave == 1) {
                                    // Continue returns 150 only when a save was loaded; otherwise
                                    // the selection does nothing and falls through to 101.
                                    return 150;
                                }
                                break;
                                
                            case 2: // Help
                                this.state = 2;
                                return 100;
                                
                            case 3:
                                this.state = 5;
                                return 100;
                                
                            case 4: // Exit
                                this.game.exitApp();
                                // Exit uses the shared return of 101 below, after exitApp.
                                break;
                        }
                        return 101;
                        
                    case -6: // Down
                        // For example, index 4 becomes (4+1)%5 = 0, so Down wraps to the top.
                        this.selectedIndex = (this.selectedIndex + 1) % 5;
                        return 100;
                        
                    case -1: // Up
                        // Adding 4 before the modulo steps back by one without going negative:
                        // index 0 becomes (0+4)%5 = 4.
                        this.selectedIndex = (this.selectedIndex + 4) % 5;
                        return 100;
                }
                break;
                
            case 2: // Help screen
                switch (key) {
                    case -22:
                    case -20:
                        // Either select key flips between the two help pages. -21 leaves, and page
                        // 0 is restored so the next visit starts at the first page.
                        this.helpPage = (this.helpPage + 1) % 2;
                        break;
                    case -21:
                        this.state = 1;
                        this.helpPage = 0;
                        break;
                }
                return 100;
                
            case 3: // Options screen
                switch (key) {
                    case -22:
                        this.state = 1;
                        break;
                        
                    case -21:
                    case 53:
                        // Each toggle flips a static GameCanvas flag between 1 and 0 and stays in
                        // the options screen.
                        switch (this.settingIndex) {
                            case 0: // Light
                                if (GameCanvas.lightOn == 1) {
                                    GameCanvas.lightOn = 0;
                                } else {
                                    GameCanvas.lightOn = 1;
                                }
                                return 100;
                                
                            case 1: // Sound
                                if (GameCanvas.soundOn == 1) {
                                    GameCanvas.soundOn = 0;
                                } else {
                                    GameCanvas.soundOn = 1;
                                }
                                return 100;
                                
                            case 2: // Vibrate
                                if (GameCanvas.vibrateOn == 1) {
                                    GameCanvas.vibrateOn = 0;
                                } else {
                                    GameCanvas.vibrateOn = 1;
                                }
                                return 100;
                                
                            case 3: // Back
                                this.state = 1;
                                return 100;
                        }
                        // An index outside 0..3 falls back to the main menu.
                        this.state = 1;
                        break;
                        
                    case -6: // Down
                        // The cursor is clamped to 0..2 rather than wrapped.
                        if (this.settingIndex < 2) {
                            this.settingIndex++;
                        }
                        break;
                        
                    case -1: // Up
                        if (this.settingIndex > 0) {
                            this.settingIndex--;
                        }
                        break;
                }
                break;
                
            case 5:
                // Only -21 leaves this screen; any other key returns 101.
                if (key == -21) {
                    this.state = 1;
                    return 100;
                }
                break;
                
            case 7: // Intro cutscene
                // These three keys skip the cutscene by returning the same 150 that getNextState
                // returns when it ends.
                if (key == -21 || key == 53 || key == -20) {
                    return 150;
                }
                break;
                
            case 8: // New game confirmation prompt
                switch (key) {
                    case -22:
                        // Backing out restores the menu cursor to modeContinue rather than to the
                        // New game entry that opened the prompt.
                        this.selectedIndex = this.game.modeContinue;
                        this.state = 1;
                        break;
                        
                    case -20:
                    case -21:
                    case 53:
                        // Only choice 1 goes on to reset the game and play the cutscene, the same
                        // way as the no-save path in the main menu. Choice 0 returns to the menu.
                        if (this.choice == 1) {
                            this.counter = -1;
                            this.state = 7;
                            this.game.resetGame();
                            return 100;
                        }
                        this.selectedIndex = this.game.modeContinue;
                        this.state = 1;
                        break;
                        
                    case -2:
                    case -5:
                        // Both keys flip the answer, so either direction moves between the two
                        // options.
                        this.choice = (this.choice + 1) % 2;
                        break;
                }
                break;
        }
        
        return 101;
    }
}
