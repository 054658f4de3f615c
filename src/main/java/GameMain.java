/*
 * Runs the game's full-screen canvas: a loop that reschedules itself through Display.callSerially
 * shows a logo and a title image, then hands painting and input to one current Screen, replaced
 * whenever a screen returns a screen id. Key presses and touches become key codes for that screen;
 * a returned 100 asks for a repaint, 101 changes nothing, and any other value goes to openScreen.
 * Shared game state sits in the stats and vars arrays, gold, exp, storyStep and the static city
 * and settings bytes, which saveGame and loadGame pack into one 53-byte record. Shared drawing
 * helpers and sprite loading live here too.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Both the Canvas the platform paints and the Runnable passed to callSerially, so each run() call
 * is one frame of the loop.
 */
public class GameMain extends Canvas implements Runnable{
	/**
	 * True only while the main menu page is drawn; findMenuHit tests its touch areas only then and
	 * clears it on a touch outside them.
	 */
	public boolean menuActive=true;
	public Image backImage=null;
	public final int cellSize=33;
	/**
	 * Splash phase: 1 and 2 show logoImage, 3 shows titleImage, and 0 hands painting and frames to
	 * currentScreen; it starts at 1.
	 */
	public int screenState ;
	public Image logoImage;
	public Image titleImage;
	/**
	 * Frames counted during the splash; run moves screenState to 2 at 5, to 3 at 10 and to 0 once
	 * it passes 15, then resets it to 0.
	 */
	public  int stateTimer ;
	private  Screen currentScreen ;
	private Display display ;
	private  Jangbi midlet ;
	public RecordStore recordStore;
	public Random random;
	public int menuIndex;
	/**
	 * Milliseconds run sleeps per frame; set to 50 in the constructor and changeable through
	 * setFrameDelay.
	 */
	public int frameDelay;
	/**
	 * Saved in a single record byte; resetState sets it to 1.
	 */
	public static int city;
	/**
	 * Settings flags drawn by drawOptions, where 1 selects the first row of toggleLabels and any
	 * other value the second; saved in the last three record bytes.
	 */
	public static byte soundOn;
	public static byte vibrateOn;
	public static byte lightOn;
	/**
	 * screenWidth comes from getWidth, while screenHeight is fixed at 229 in the constructor; most
	 * touch buttons in findButton lie below that height.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Centre of the 229-pixel area; menu, option and help layouts are all placed relative to it.
	 */
	public static int centerX; 
	public static int centerY; 
	/**
	 * When nonzero, drawSoftKeys also draws the left soft-key label.
	 */
	public int menuDepth;
	public int mode;
	public int pendingAction;
	public final byte itemNewGame=0;
	public final byte itemContinue=1;
	public final byte itemHelp=2;
	public final byte itemAbout=3;
	public String hint;
	/**
	 * Indexed game state: resetState seeds selected slots and saveGame persists some of them,
	 * while vars[64] to vars[69] hold six slot codes in which 99 marks an empty slot.
	 */
	public int[] stats;
	/**
	 * vars[72] to vars[77] also serve as outputs of updateCounts and decodeIndex, so those methods
	 * return their results through this array.
	 */
	public int[] vars;
	public int shownGold;
	public int gold;
	public int resultStep;
	public int exp;
	public int storyStep;
	public int mapX;
	public int mapY;
	public int mapScroll;
	public int frameCounter;
	
	public static String cityNames[]= {"\u65b0\u91ce","\u5408\u80a5","\u5f18\u519c","\u5b9b\u57ce","\u6c5f\u590f","\u6c5f\u9675","\u6210\u90fd","\u6b66\u9675","\u6842\u9633","\u957f\u5b89","\u8944\u9633","\u5bff\u6625","\u5efa\u4e1a","\u6c49\u4e2d","\u6d1b\u9633"};
	public static String mainMenuNames[]=new String[]{"\u65b0\u6e38\u620f","\u7ee7\u7eed\u6e38\u620f","\u5e2e\u52a9","\u5173\u4e8e","\u9000\u51fa"};
	public String[][] menuItems;
	public String[] helpTexts;
	/**
	 * Row 0 holds the labels shown when a setting equals 1, row 1 the labels for any other value;
	 * each row has one entry for light, sound and vibrate in that order.
	 */
	private String[][] toggleLabels;
	public String[] itemNames;
	/**
	 * frameLengths[s][i] is the byte length of the i-th image packed in sprite resource s, and
	 * frameIndices[s][i] is the frameImages slot it goes to; the two rows for one sprite must have
	 * equal length.
	 */
	private short[][] frameLengths;
	private short[][] frameIndices;
	
	public GameMain(Jangbi midlet) {
		super();
		
		this.screenState = 1;
		this.logoImage = null;
		this.titleImage = null;
		this.stateTimer = 0;
	    this.currentScreen = null;
	    this.stats = new int[18];
	    this.vars = new int[79];
	    // Row 0 (four entries) is the main menu used with menuType 0, row 1 (five entries) with
	    // menuType 1; drawPage's menuSize of 4 + menuType must match the row length.
	    this.menuItems = new String[][]{
	    	new String[]{
			    		  "\u7ee7\u7eed\u6e38\u620f",
			    		  "\u5e2e\u52a9",
			    		  "\u5173\u4e8e",
			    		  "\u9000\u51fa"},
			    new String[]{"\u7ee7\u7eed\u6e38\u620f",
			    		  "\u72b6\u6001",
			    		  "\u5e2e\u52a9",
			    		  "\u5173\u4e8e",
			    		  "\u9000\u51fa"}};
	    // Help pages for drawLines: '/' ends a line, '//' leaves a blank line, and ']' ends the
	    // page; drawPage accepts only indices 0 and 1.
	    this.helpTexts = new String[]{
    		"\u5730\u56fe\u79fb\u52a8\u90e8\u5206/\u0020\u0020\u0020\u4e0b\u79fb \uff1a \u4e0b\u952e /\u0020\u0020\u0020\u4e0a\u79fb \uff1a \u4e0a\u952e /\u0020\u0020\u0020\u5de6\u79fb \uff1a \u5de6\u952e /\u0020\u0020\u0020\u53f3\u79fb \uff1a \u53f3\u952e//" +	    				
    		"\u683c\u6597\u90e8\u5206/\u0020\u0020\u0020\u8f7b\u51fb : \u8f7b\u91cf\u7ea7\u7684\u6253\u51fb/\u0020\u0020\u0020\u91cd\u51fb : \u8f83\u91cd\u7684\u6253\u51fb]",
     		"\u84c4\u0020\u0020\u6c14 : \u84c4\u79ef\u4f53\u529b\u4ee5/\u4f7f\u7528\u5fc5\u6740\u6280//" +	    				
     		"\u5fc5\u6740\u6280: \u5bf9\u5355\u4e2a\u6216\u591a/\u4e2a\u654c\u4eba\u7684\u81f4\u547d\u6253\u51fb//" +
    		"\u7bad\u0020\u0020\u6280\u0020: \u5bf9\u654c\u4eba\u7684\u96c6/\u4f53\u6253\u51fb]"    				
    		};
	   this.toggleLabels = new String[][]{
	    		new String[]{
	    				"\u706f\u0020\u0020\u5f00",
		    		    "\u58f0\u97f3\u0020\u0020\u5f00",
		    		    "\u632f\u52a8\u0020\u0020\u5f00"},
		    	new String[]{
		    			"\u706f\u0020\u0020\u5173",
		        		"\u58f0\u97f3\u0020\u0020\u5173",
		        		"\u632f\u52a8\u0020\u0020\u5173"}};
		// Thirty names looked up by setHint, which rejects indices outside 0 to 29.
		this.itemNames = new String[]{
				"\u529b\u9524",
				"\u5934\u9f99\u5dfe",
				"\u9e92\u9e9f\u7259",
				"\u6fc0\u9f99",
				"\u708e\u7384\u6bec",
				"\u5175\u5352\u94c1\u5e3d",
				"\u5c06\u519b\u94c1\u5e3d",
				"\u5c06\u519b\u94c1\u5e3d",
				"\u5c06\u519b\u94c1\u5e3d",
				"\u5c06\u519b\u94c1\u5e3d",
				"\u5175\u5352\u67aa",
				"\u94c1\u67aa",
				"\u53cc\u94c1\u86c7\u77db",
				"\u957f\u67aa",
				"\u7834\u541b\u86c7\u77db",
				"\u91d1\u7532",
				"\u91d1\u624b\u7532",
				"\u91d1\u624b\u7532",
				"\u7d2b\u6731\u7532",
				"\u7d2b\u6731\u7532",
				"\u5175\u5352\u94e0\u7532",
				"\u5c06\u519b\u94e0\u7532",
				"\u5175\u5352\u94e0\u7532",
				"\u5c06\u519b\u94e0\u7532",
				"\u85e4\u7532\u94e0",
				"\u5175\u5352\u94c1\u9774",
				"\u5c06\u519b\u94f6\u9774",
				"\u5c06\u519b\u91d1\u9774",
				"\u5c06\u519b\u94dc\u9774",
				"\u5c06\u519b\u957f\u9774" };									    
				    
	  	// The sum of a row must fit the 10000-byte buffer in loadSprites; for example row 2 totals
	  	// 494 + 484 + 441 + 399 + 407 = 2225 bytes.
	  	this.frameLengths = new short[][]{
	  		    new short[] { 217, 220 },
	  		    new short[] {  292, 277, 244, 210, 213, 220, 220 },
	  		    new short[] {  494, 484, 441, 399, 407 },
	  		    new short[] {
	                        181, 180, 205, 198, 199, 
	                        201, 198, 189, 191, 181, 
	                        189
	  		    },
	  		    new short[] {  218, 213, 193 },
	  		    new short[] {  244, 245 },
	  		    new short[] {  0, 0, 0 },
	  		    new short[] {  180, 175, 188, 187, 
	                        153, 172, 204, 187, 188, 
	                        190, 185, 185, 179, 180, 
	                        187
	  		    },
	  		    new short[] {
	                        194, 199, 198, 196, 198, 
	                        198, 197, 202, 195, 198, 
	   		                197
	   		    },
	   		  new short[] {  194, 220, 234, 227, 220, 205, 220 }						    
		    																						    
		     };
		 // Row 1 sends the first 292-byte image to slot 6, the next 277 bytes to slot 5, and so
		 // on, so resource order differs from frame order.
		 this.frameIndices = new short[][]{
		    		new short[] { 0, 1},
		    		new short[]{ 6, 5, 4, 0, 1, 2, 3},
		    		new short[]{3, 4, 2, 0, 1 },
		    		new short[]{ 0, 1, 10, 2, 3, 4, 5, 6, 7, 8, 9 },
		    		new short[]{ 0, 1, 2},
		    		new short[]{ 0, 1 },
		    		new short[]{  0, 0, 0},
		    		new short[]{ 0, 1, 10, 11, 12, 13, 14, 2, 3, 4, 5, 6, 7, 8, 9},
		    		new short[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 },
		    		new short[]{ 0, 5, 4, 1, 3, 2, 6},

			 };
	    
	    setFullScreenMode(true);
		this.midlet = midlet;
		this.screenWidth = getWidth();
		this.screenHeight = 229;
		this.centerX = this.screenWidth / 2;
		this.centerY = this.screenHeight / 2;
		this.random = new Random();
		this.menuIndex = 0;
		this.frameDelay = 50;
		// resetState needs stats and vars allocated above; a new game starts from these values and
		// loadGame overwrites the saved ones.
		resetState();
	    // Start on the main menu with menuType 0, the four-entry row.
	    this.currentScreen = new MainMenuScreen(this, 0);
	}
	
	public void onEnter() {
	}
	
	public void onExit() {
	}
	
	public void onPause() {
	}

	/**
	 * During the splash (states 1 to 3) a frame only repaints; afterwards it asks the current
	 * screen for its next state and acts on 100, 101 or a screen id as keyPressed does. It then
	 * sleeps frameDelay, advances the splash timer and queues itself again, so it needs display,
	 * which showSplash sets.
	 */
	public void run() {
		int screenCommand = 0;
	    if(screenState != 1&&screenState != 2&&screenState != 3){
	    	screenCommand = currentScreen.getNextState();
	    	if(screenCommand == 100){
	    		repaint();
	    	}else if(screenCommand != 101){
	    			openScreen(screenCommand);
	    	}
	    }else{
	    	repaint();
	    }
	    
		if(frameCounter++ > 100){
			try {
				frameCounter = 0;
			}
			catch(Exception exception){} 
		}
	    try{
	    	Thread.sleep(this.frameDelay);
	    	// Example: stateTimer 5 to 9 shows the logo in state 2, 10 to 15 the title in state 3,
	    	// and the 16th tick switches to the game screen; at frameDelay 50 the splash lasts at
	    	// least 0.8 seconds.
	    	if(screenState != 0){
	    		stateTimer++;
	    		if((this.stateTimer >= 5) && (this.stateTimer < 10)){
	    			screenState=2;
	    		}
	    		if((this.stateTimer >= 10) &&(this.stateTimer < 15)){
	    			screenState=3;
	    		}
	    		if(this.stateTimer>15){
	    			screenState=0;
	                stateTimer=0; 
	    		}
	    	}
	    }catch(Exception exception){}
	    // Queuing only after the sleep keeps frames at least frameDelay apart, and callSerially
	    // runs the next frame after pending repaints are serviced.
	    this.display.callSerially(this);
	}

	/**
	 * White fill plus centred logo for states 1 and 2, title for state 3; the images may still be
	 * null if loading has not finished or failed, and then only the fill shows.
	 */
	public void paint(Graphics g){
	    if( (screenState == 1 )|| (screenState == 2) ){
	    	g.setColor(16777215);
	    	g.fillRect(0,0,getWidth(),getHeight());
	    	if(this.logoImage != null) {
	    		g.drawImage(this.logoImage, 
	    				(screenWidth - this.logoImage.getWidth()) / 2, 
	    				(screenHeight - this.logoImage.getHeight()) / 2, 4 | 0x10);
	    	}
	    }
	    else if(screenState==3){
	    	g.setColor(16777215);
	    	g.fillRect(0,0,getWidth(),getHeight());
	    	if(this.titleImage != null) {
	    		g.drawImage(this.titleImage, 
	    				(screenWidth - this.titleImage.getWidth()) / 2, 
	    				(screenHeight - this.titleImage.getHeight()) / 2, 4 | 0x10);
	    	}
	    }    
	    else{
	      currentScreen.paint(g);
	    }
	}

	/**
	 * Must run before the first run(): it stores display, which run needs to reschedule itself,
	 * and starts the loop. The images are loaded after the loop is queued, and a load failure is
	 * swallowed, leaving the splash plain white.
	 */
	public void showSplash(){
	    this.display = Display.getDisplay(this.midlet);
	    this.display.setCurrent(this);
	    this.display.callSerially(this);
	    try{
	      this.logoImage = Image.createImage("/cmcc.png");
	      this.titleImage = Image.createImage("/bbx.png");
	    }
	    catch (Exception e)	{}
	  }

	/**
	 * Returns a value from min to max - 1, so max must exceed min; randomRange(0, 101) gives 0 to
	 * 100.
	 */
	public int randomRange(int min, int max) {
	    return min + Math.abs(this.random.nextInt()) % (max - min);
	  }

	/**
	 * Any key ends the splash at once by forcing screenState 0 and clearing stateTimer. The key
	 * then goes to the current screen with a second argument of 0, and the returned code is
	 * handled as in run.
	 */
	public void keyPressed(int keyCode){
		int screenCommand = 0;
	    if(this.stateTimer <= 15){
	      this.screenState = 0;
	      this.stateTimer = 0;
	    }
	
	    if (this.currentScreen == null) {
	      return;
	    }
	
	    screenCommand = this.currentScreen.onKey(keyCode, 0);
	
	    if (screenCommand == 100) {
	      return;
	    }
	
	    if (screenCommand != 101) {
	      openScreen(screenCommand);
	    }
		  }
	  

	  /**
	   * Turns a touch into key codes: first the main-menu areas, then the soft-key and keypad
	   * buttons, each found code being sent through keyPressed.
	   */
	  public void pointerPressed(int Gx, int Gy) {
	    if (this.stateTimer <= 15) {
	      this.screenState = 0;
	      this.stateTimer = 0;
	    }
	
	    int hitCode = findMenuHit(Gx, Gy);
	
	    if (hitCode != 1000) {
	      keyPressed(hitCode);
	    }
	
	    hitCode = findButton(Gx, Gy);
	
	    if (hitCode != 1000) {
	      keyPressed(hitCode);
	    }
	  }

	  /**
	   * Maps a touch to a key code, or 1000 for none. The first two rectangles are 25x20 soft-key
	   * corners at the bottom of the 229-pixel area; the rest lie below it and give 53, 42, 49,
	   * 55, 48 (Canvas KEY_NUM5, KEY_STAR, KEY_NUM1, KEY_NUM7, KEY_NUM0) and -1 to -4. The first
	   * matching rectangle wins.
	   */
	  public int findButton(int GpX, int GpY){
	    int action = 1000;
	
	    if (inRect(GpX, GpY, 0, screenHeight - 20, 25, 20)) {
	      action = -6;
	    } else if (inRect(GpX, GpY, this.screenWidth - 25, screenHeight - 20, 25, 20)) {
	      action = -7;
	    } else if (inRect(GpX, GpY, 15, screenHeight + 15, 45, 25)) {
	      action = 53;
	    } else if (inRect(GpX, GpY, 15, screenHeight + 50, 45, 25)) {
	      action = 42;
	    } else if (inRect(GpX, GpY, 180, screenHeight + 7, 45, 20)) {
	      action = 49;
	    } else if (inRect(GpX, GpY, 160, screenHeight + 32, 50, 25)) {
	      action = 55;
	    } else if (inRect(GpX, GpY, 180, screenHeight + 64, 45, 20)) {
	      action = 48;
	    } else if (inRect(GpX, GpY, 100, screenHeight + 7, 30, 25)) {
	      action = -1;
	    } else if (inRect(GpX, GpY, 100, screenHeight + 63, 30, 25)) {
	      action = -2;
	    } else if (inRect(GpX, GpY, 75, screenHeight + 30, 25, 30)) {
	      action = -3;
	    } else if (inRect(GpX, GpY, 130, screenHeight + 30, 25, 30)) {
	      action = -4;
	    }
	
	    return action;
	  }

	  /**
	   * Strict comparisons exclude the border: with x 0 and w 25, px 0 and px 25 both miss and
	   * only 1 to 24 hit.
	   */
	  public boolean inRect(int px, int py, int x, int y, int w, int h){
	    if ((px > x) && (px < x + w) && (py > y) && (py < y + h)){
	      return true;
	    }
	    return false;
	  }

	/**
	 * Held keys only ever repaint; unlike keyPressed, a returned screen id is ignored, so repeats
	 * never change screens.
	 */
	public void keyRepeated(int keyCode) {
	    if (this.currentScreen == null) {
	      return;
	    }
	
	    if (this.currentScreen.onKeyRepeated(keyCode) == 100) {
	      repaint();
	      return;
	    }
	  }

	  /**
	   * Replaces the current screen by id, the second constructor argument picking a variant. An
	   * id not listed leaves currentScreen null, and keyPressed then ignores keys.
	   */
	  public void openScreen(int screenId)  {
	    this.currentScreen = null;
	    switch (screenId)
	    {
	    case 10:
	      this.currentScreen = new MainMenuScreen(this, 0);
	      break;
	    case 20:
	      this.currentScreen = new MainMenuScreen(this, 1);
	      break;
	    case 150:
	      this.currentScreen = new CityScreen(this, 0);
	      break;
	    case 160:
	      this.currentScreen = new BattleScreen(this, 1);
	      break;
	    case 161:
	      this.currentScreen = new BattleScreen(this, 2);
	      break;
	    case 162:
	      this.currentScreen = new BattleScreen(this, 3);
	      break;
	    case 170:
	      this.currentScreen = new EquipmentScreen(this);
	      break;
	    case 200:
	      this.currentScreen = new CityScreen(this, 1);
	    }
	  }

	  /**
	   * Sets new-game values; slots not written here keep whatever they held.
	   */
	  public void resetState() {
	    stats[0] = 120;
	    stats[2] = 120;
	    stats[3] = 15;
	    stats[4] = 0;
	    stats[5] = 1;
	    stats[6] = 120;
	    stats[7] = 0;
	    stats[8] = 0;
	    stats[9] = 0;
	    stats[11] = 0;
	    stats[13] = 0;
	    stats[15] = 500;
	    stats[16] = 3;
	    stats[17] = 50;

	    this.vars[6] = 99;
	    this.vars[43] = 99;
	    this.vars[44] = 0;
	    // 99 marks each of the six slots vars[64] to vars[69] empty; updateCounts skips such
	    // slots.
	    for (int idx = 0; idx < 6; idx++) {
	      this.vars[64 + idx] = 99;
	    }
	
	    this.city = 1;
	    this.exp = 0;
	    this.storyStep = 0;
	    this.gold = 0;
	  }

	  public void setFrameDelay(int value) {
	    this.frameDelay = value;
	  }

	  /**
	   * randomRange(0, 101) gives 0 to 100, so chance(30) succeeds for the 30 values 0 to 29, and
	   * any probability of 101 or more always succeeds.
	   */
	  public boolean chance(int probability) {
	    if (randomRange(0,101) < probability)
	        return true;
	     else 
	        return false;
	  }

	  /**
	   * Draws text as lines split at '/', stopping at the first ']'; each line's top-left is
	   * centerX + drawX, centerY + drawY plus lineSpacing per line. Characters after the last
	   * separator are never drawn, so text must end in '/' or ']'. Example: "ab/c]" draws "ab" at
	   * offset 0 and "c" one lineSpacing lower.
	   */
	  public void drawLines(Graphics g, String text, int drawX, int drawY, int lineSpacing)  {
	    int textIndex = 0;
	    int textLength = 0;
	    int c = 0;
	    int vOffset = 0;
	    int lineStart = -1;
	
	    textLength = text.length();
	
	    if (textLength == 0)
	      return;
	    do
	    {
	      c = text.charAt(textIndex);
	      // lineStart is -1 between lines, so the first character after a separator starts the
	      // next line; with '//' that line is empty and leaves a blank row.
	      if (lineStart == -1) {
	        lineStart = textIndex;
	      }
	      if (c == 47) {           // '/'
	        g.drawString(text.substring(lineStart, textIndex), centerX + drawX, centerY+ drawY + vOffset * lineSpacing, 20);
	        vOffset++;
	        lineStart = -1;
	      } else if (c == 93){     // ']'
	        g.drawString(text.substring(lineStart, textIndex), centerX + drawX, centerY + drawY + vOffset * lineSpacing, 20);
	        vOffset++;
	        lineStart = -1;
	        break;
	      }textIndex++;
	    } while (textIndex <= textLength - 1);
	
	    vOffset++;
	    lineStart = -1;
	  }

	  /**
	   * Draws the main-menu box: a title strip 16 high at centerY - 27, a body below it, and a
	   * filled white bar from centerY + 21, 14 high, behind the selected row.
	   */
	  public void drawFrame(Graphics g) {
		    g.setColor(0, 0, 0);
		    g.fillRect(centerX - 35, centerY - 30 + 3, 70, 84);//黑框
		    g.setColor(255, 255, 255);
		    g.drawRect(centerX - 35, centerY - 30 + 3, 70, 16); // 白框
		    g.drawRect(centerX - 35, centerY - 13 + 3, 70, 67);
		    g.fillRect(centerX - 34, centerY + 18 + 3, 70, 14);
	}

	  /**
	   * Touch areas follow drawFrame's layout: the body above the white bar gives -1, the bar
	   * itself 13, the area under it -2. A touch outside all three clears menuActive, so later
	   * touches skip this test until drawPage shows the menu again.
	   */
	  public int findMenuHit(int pX, int pY)  {
	    if (this.menuActive) {
	      if (inRect(pX, pY, centerX - 35, centerY - 13 + 3, 67, 31)) {
	        return -1;
	      }
	      if (inRect(pX, pY, centerX - 35, centerY + 18 + 14 + 3, 67, 22))   {
	        return -2;
	      }
	      if (inRect(pX, pY, centerX - 35, centerY + 18 + 3, 67, 14)) {
	        return 13;
	      }
	      this.menuActive = false;
	    }
	    
	    return 1000;
	  }

	  /**
	   * Draws the options box; the row at optionId has its label drawn black on the white
	   * highlight bar while the other rows are drawn white.
	   */
	  public void drawOptions(Graphics g, int optionId){
	    int[] states = new int[4];
	    states[0] = this.lightOn;
	    states[1] = this.soundOn;
	    states[2] = this.vibrateOn;
	    states[3] = 0; 
	    
	    g.setColor(0, 0, 0);
	    g.fillRect(centerX - 35, centerY - 5 - 13, 73, 66);
	    g.fillRect(0, this.screenHeight - 12, this.screenWidth, 12);
	    g.setColor(255, 255, 255);
	    g.drawRect(centerX - 35, centerY - 5 - 13, 73, 13);
	    g.drawRect(centerX - 35, centerY + 8 - 13, 73, 53);
	    // The highlight for optionId 0 sits at centerY - 4, and each further option moves it 13
	    // pixels down, matching the label spacing below.
	    g.fillRect(centerX - 35, centerY - 4 + optionId * 13, 73, 13);
	    drawSoftKeys(g);
	    g.drawString("\u9009\u9879", centerX - 32, centerY - 2 - 13, 4 | 0x10);
	    
	    for (int i = 0; i < 3; i++) {
	      if (optionId == i) {
	             g.setColor(0, 0, 0);
	      } else{
	        g.setColor(255, 255, 255);
	      }
	      if (states[i] == 1){
	          g.drawString(this.toggleLabels[0][i], centerX - 32, centerY + 12 - 13 + i * 13, 4 | 0x10);
	      } else {
	          g.drawString(this.toggleLabels[1][i], centerX - 32, centerY + 12 - 13 + i * 13, 4 | 0x10);
	      }
	    }
	  }
	  
	  /**
	   * Black 17-pixel strip along the bottom of the 229-pixel area; the right label is always
	   * drawn, anchored at the bottom-right corner.
	   */
	  public void drawSoftKeys(Graphics g){
		    g.setColor(0);
		    g.fillRect(0, this.screenHeight - 17, this.screenWidth, 17);
		    g.setColor(16777215);
		    g.drawString("\u9009\u62e9", this.screenWidth - 2, this.screenHeight - 2, 8 | 0x20);
		    if (this.menuDepth != 0) {
		      g.drawString("\u8fd4\u56de", 2, this.screenHeight - 2, 4 | 0x20);
		    }
	  }
	     
	  /**
	   * Static text, centred horizontally (HCENTER | TOP) on a black fill, plus the left soft-key
	   * label.
	   */
	  public void drawAbout(Graphics g){
	    g.setColor(0, 0, 0);
	    g.fillRect(0, 0, screenWidth, screenHeight);//黑色底
	    g.setColor(255, 255, 255);
	    g.drawString("Copyrights(C) 2003", centerX, centerY - 40, 1 | 0x10);
	    g.drawString("Sample Games", centerX, centerY - 25, 1 | 0x10);   
	    g.drawString("\u7248\u6743\u4fdd\u7559.", centerX, centerY - 10, 1 | 0x10);
	    g.drawString("\u7535\u8bdd:12345678", centerX, centerY + 5, 1 | 0x10);   
	    g.drawString("\u90ae\u7bb1:help@", centerX, centerY + 20, 1 | 0x10);   
	    g.drawString("studio.example", centerX, centerY + 35, 1 | 0x10);   
	    g.drawString("\u8fd4\u56de", 2, this.screenHeight - 2, 4 | 0x20);
	  }

	  /**
	   * Draws one page: 0 the main menu, 1 options, 2 help, 3 about. lastSelectedItem is the
	   * selected row, option or help page, and menuType picks the menu row. menuActive is cleared
	   * first and set again only for page 0, so findMenuHit's touch areas work only while the menu
	   * shows.
	   */
	  public void drawPage(Graphics g, int pageIndex, int lastSelectedItem, int menuType) {
	    menuActive = false;
	    // Font.getFont(FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL) for every page.
	    g.setFont(Font.getFont(0, 0, 8));
	    switch (pageIndex)
	    {
	    case 0:
	      menuActive = true;
	      int menuSize = 4 + menuType;
	      drawFrame(g);
	      g.setColor(0, 0, 0);
	      g.fillRect(0, this.screenHeight - 17, this.screenWidth, 17); //黑矩形部分
	      g.setColor(255, 255, 255);
	      drawSoftKeys(g);
	      g.drawString("\u4e3b\u83dc\u5355", centerX - 32, centerY - 30 + 3, 4 | 0x10);
	      
	      // Shows four rows around the selection, idx 0 being the selected one drawn black on
	      // drawFrame's white bar. Indices wrap: with menuType 0 and lastSelectedItem 0, idx -2
	      // gives (-2 + 4 + 0) % 4 = 2 and idx -1 gives 3.
	      for (int idx = -2; idx < 2; idx++) {
	        if (idx != 0){
	         g.setColor(255, 255, 255);
	        }else
	          g.setColor(0, 0, 0);
	        g.drawString(this.menuItems[menuType][(idx + menuSize + lastSelectedItem) % menuSize], centerX - 32, centerY + 12 + idx * 15 + 8, 4 | 0x10);
	      }
	      
	      break;
	    case 1:
	      drawOptions(g, lastSelectedItem);
	      break;
	    case 2:
	      g.setColor(0, 0, 0);
	      g.fillRect(0, 0, screenWidth, screenHeight);//黑背景
	      // Only help pages 0 and 1 exist, so any other index falls back to page 0.
	      if ((lastSelectedItem >= 2) || (lastSelectedItem < 0)) {
	        lastSelectedItem = 0;
	      }
	      g.setColor(255, 255, 255);
	      drawLines(g, this.helpTexts[lastSelectedItem], -60, -60, 16);
	      g.drawString("\u8fd4\u56de", 2, this.screenHeight - 2, 4 | 0x20);
	      g.drawString("\u4e0b\u4e00\u5c4f", this.screenWidth - 2, this.screenHeight - 2, 8 | 0x20);
	      
	      break;
	    case 3:
	      drawAbout(g);
	      
	    }
	  }
	  
	  /**
	   * Packs the game into one 53-byte record: bytes 0-17 hold stats one byte each, 18-23
	   * vars[64] to vars[69], 24 city, then four-byte little-endian fields for stats[9] (25),
	   * stats[13] (29), gold (33), exp (37), stats[0] (42) and stats[6] (46), byte 41 storyStep
	   * and bytes 50-52 sound, light and vibrate. An open failure returns with nothing written.
	   */
	  public void saveGame() {
		  this.recordStore = null;
		    byte[] data = new byte[53];
		    int idx = 0;
		    int mask = 0xFF;
		    try
		    {
		      this.recordStore = RecordStore.openRecordStore("store", true);
		    } catch (Exception e) {
		      System.out.println(e);
		      return;
		    }
		
		    
		    for (idx = 0; idx < 18; idx++) {
		      switch (idx){
		      // These stats have four-byte fields further on, so their one-byte slot is left 0.
		      case 0:
		      case 6:
		      case 9:
		      case 13:
		        data[idx] = 0;
		        break;
		      default:
		        // One-byte slots keep only the low byte, so only values from -128 to 127 come back
		        // unchanged; 200, for example, reloads as -56.
		        data[idx] = ((byte)this.stats[idx]);
		      }
		    }
		
		    for (idx = 18; idx < 24; idx++) {
		      // idx 18 to 23 maps to vars[64] to vars[69], the six slot codes.
		      data[idx] = ((byte)this.vars[46 + idx]);
		    }
		
		    data[24] = ((byte)this.city);
		
		    for (idx = 0; idx < 4; idx++) {
		      // mask selects byte idx before the shift: for gold 0x1234 and idx 1, mask 0xFF00
		      // gives 0x1200, shifted right 8 to 0x12.
		      data[(25 + idx)] = ((byte)((this.stats[9] & mask) >> 8 * idx));
		      data[(29 + idx)] = ((byte)((this.stats[13] & mask) >> 8 * idx));
		      data[(33 + idx)] = ((byte)((this.gold & mask) >> 8 * idx));
		      data[(37 + idx)] = ((byte)((this.exp & mask) >> 8 * idx));
		      data[(42 + idx)] = ((byte)((this.stats[0] & mask) >> 8 * idx));
		      data[(46 + idx)] = ((byte)((this.stats[6] & mask) >> 8 * idx));
		
		      mask <<= 8;
		    }
		
		    data[41] = ((byte)this.storyStep);
		
		    data[50] = this.soundOn;
		    data[51] = this.lightOn;
		    data[52] = this.vibrateOn;
		
		    try
		    {
		      // getNextRecordID is 1 only while no record has ever been added, so the first save
		      // adds record 1 and later saves overwrite it.
		      if (this.recordStore.getNextRecordID() == 1)
		        this.recordStore.addRecord(data, 0, 53);
		      else {
		        this.recordStore.setRecord(1, data, 0, 53);
		      }
		    } catch (RecordStoreException e) {
		      System.out.println(e);
		    }
		    try
		    {
		      this.recordStore.closeRecordStore();
		    } catch (RecordStoreException e) {
		      System.out.println(e);
		    }
	  }

	  /**
	   * Rebuilds the state written by saveGame and returns 1, or 0 when no record exists or
	   * reading fails. Values the record does not hold, such as stats[15], keep their current
	   * values.
	   */
	  public int loadGame(){
		  	byte[] data = new byte[53];
		    int idx = 0;
		    int mask = 0xFF;
		
		    try
		    {
		      // With create set to true a missing store is made empty, which the next-ID check
		      // then reports as no save.
		      this.recordStore = RecordStore.openRecordStore("store", true);
		
		      if (this.recordStore.getNextRecordID() == 1) {
		        this.recordStore.closeRecordStore();
		        return 0;
		      }
		
		      this.recordStore.getRecord(1, data, 0);
		    } catch (RecordStoreException e) {
		      System.out.println(e);
		      return 0;
		    }
		
		    for (idx = 0; idx < 18; idx++) {
		      switch (idx){
		      case 0:
		      case 6:
		      case 9:
		      case 13:
		        // Cleared because the four-byte fields below are OR-ed in and need a zero start;
		        // gold and exp are cleared for the same reason.
		        this.stats[idx] = 0;
		        break;
		      case 15:
		        // 500 does not fit its byte; stats[15] keeps the value resetState gave it.
		        break;
		      default:
		        this.stats[idx] = data[idx];
		      }
		    }
		
		    for (idx = 18; idx < 24; idx++) {
		      this.vars[46 + idx] = data[idx];
		    }
		
		    this.city = data[24];
		    this.gold = this.exp = 0;
		
		    for (idx = 0; idx < 4; idx++) {
		      // Each byte is shifted into place and masked, which drops the sign extension of
		      // negative bytes: byte 0xFF at idx 1 becomes 0xFFFFFF00 after the shift, and mask
		      // 0xFF00 leaves 0xFF00.
		      this.stats[9] |= (data[(25 + idx)] << 8 * idx & mask);
		      this.stats[13] |= (data[(29 + idx)] << 8 * idx & mask);
		      this.gold |= (data[(33 + idx)] << 8 * idx & mask);
		      this.exp |= (data[(37 + idx)] << 8 * idx & mask);
		      this.stats[0] |= (data[(42 + idx)] << 8 * idx & mask);
		      this.stats[6] |= (data[(46 + idx)] << 8 * idx & mask);
		
		      mask <<= 8;
		    }
		
		    this.storyStep = data[41];
		
		    this.soundOn = data[50];
		    this.lightOn = data[51];
		    this.vibrateOn = data[52];
		
		    try
		    {
		      this.recordStore.closeRecordStore();
		    } catch (RecordStoreException e) {
		      System.out.println(e);
		    }
	
		    // stats[10] is derived from stats[5] rather than stored: with stats[5] = 1 it is 1 * 3
		    // * 101 / 2 = 151 by integer division.
		    this.stats[10] = ((this.stats[5] * 3 * (this.stats[5] + 100)) / 2);
		    return 1;
	  }

	  /**
	   * Sums over the six occupied slots: each code adds code % 5 + 1 to vars[72] when code / 5 is
	   * 0, 2 or 3, otherwise to vars[73]. Example: code 12 gives 12 % 5 = 2 and 12 / 5 = 2, adding
	   * 3 to vars[72].
	   */
	  public void updateCounts() {
	    this.vars[72] = 0;
	    this.vars[73] = 0;
	    for (int idx = 0; idx < 6; idx++) {
	      if (this.vars[64 + idx] != 99) {
	        this.vars[76] = 0;
	        decodeIndex(this.vars[64 + idx]);
	
	        switch (this.vars[77])
	        {
	        case 0:
	        case 2:
	        case 3:
	          this.vars[72] += this.vars[76] + 1;
	          break;
	        default:
	          this.vars[73] += this.vars[76] + 1;
	        }
	      }
	    }
	  }

	  /**
	   * Splits a slot code into code % 5 in vars[76] and code / 5 in vars[77], keeping the code in
	   * vars[75]; callers read the results from vars.
	   */
	  public void decodeIndex(int code)  {
	    this.vars[76] = code % 5;
	    this.vars[75] = code;
	    this.vars[77] = (this.vars[75] / 5);
	  }

	  public void drawBackground(Graphics g){
	    g.setColor(30, 30, 155);
	    g.fillRect(0, 0, screenWidth, screenHeight);
	  }

	  /**
	   * Calls the MIDlet's destroyApp before notifyDestroyed, so its cleanup runs before the
	   * platform is told the application has ended.
	   */
	  public void exitApp(){
	    this.midlet.destroyApp(false);
	    this.midlet.notifyDestroyed();
	  }

	  public void setHint(int item)
	  {
	    // Indices outside 0 to 29 leave hint unchanged.
	    if ((item < 0) || (item > 29)) {
	      return;
	    }
	    this.hint = this.itemNames[item];
	  }

	  /**
	   * Reads resource res whole into a 10000-byte buffer, then cuts it into consecutive images
	   * using frameLengths[spriteIndex] and stores each in frameImages at
	   * frameIndices[spriteIndex]. frameImages must cover the highest index, e.g. 15 slots for
	   * sprite 7. Any exception is swallowed, leaving slots not yet filled unchanged.
	   */
	  public void loadSprites(Image[] frameImages, String res, int spriteIndex)  {
	    byte[] imgData = new byte[10000];
	    InputStream inputStream = null;

	    short[] lengthArray = this.frameLengths[spriteIndex];
	    short[] indexArray = this.frameIndices[spriteIndex];

	    int offset = 0;
	    try {
	      try
	      {
	        inputStream = getClass().getResourceAsStream(res);
	        // read may return fewer bytes than asked, so the loop repeats until it returns 0 or
	        // -1; once the buffer is full the requested length is 0, which also ends the loop.
	        for (int got = 0, r; (r = inputStream.read(imgData, got, imgData.length - got)) > 0; got += r) { }
	        inputStream.close();
	        for (int idx = 0; idx < indexArray.length; idx++) {
	          // offset advances by each length, so images must be stored back to back in the same
	          // order as the rows.
	          frameImages[indexArray[idx]] = Image.createImage(imgData, offset, lengthArray[idx]);
	          offset += lengthArray[idx];
	        }
	      } finally {
	        try {
	          if (inputStream != null)
	            inputStream.close();
	        }
	        catch (Exception exception) { }
	      }
	    }
	    catch (Exception ex)
	    {
	      try
	      {
	        if (inputStream != null)
	          inputStream.close();
	      }
	      catch (Exception exception) { }
	    }
	  }

	}
