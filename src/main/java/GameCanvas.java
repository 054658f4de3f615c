/*
 * Runs a MIDP game loop on the display's serial event queue: loadImages installs the canvas and
 * queues run, which repaints or swaps screens, sleeps sleepTime milliseconds and queues itself
 * again. For the first frames it paints a logo and then a title image. After that it hands
 * painting and key events to the current Screen. The Screen's return codes (100 and 101 handled in
 * place, anything else a screen id for setScreen) decide when the screen changes. Game progress
 * lives in the stats and vars arrays and a few int fields, which resetGame fills and saveGame and
 * loadGame copy to and from one 53-byte record. The remaining methods draw menus, options, help
 * text and backgrounds for the screens.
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

public class GameCanvas extends Canvas
		implements Runnable
{
	

	public void onStart()
	{
	}
	
	public void onPause()
	{
	}
	
	public void onStop()
	{
	}
	
	/**
	 * Current screen object; setScreen leaves it null for an id it does not know, and both key
	 * handlers return early in that case.
	 */
	private Screen screen;
	
	/**
	 * Set only by loadImages, so run, which requeues itself through this display, works only after
	 * loadImages has been called.
	 */
	private Display display;
	
	private Jangbi midlet;
	
	public RecordStore recordStore;
	public Random random;
	public int menuIndex;
	/**
	 * Delay in milliseconds between frames; the constructor sets 100.
	 */
	public int sleepTime;
	public static int level;
	/**
	 * These three settings bytes are saved and loaded with the game and shown by drawOptionsMenu,
	 * where 1 means on.
	 */
	public static byte soundOn;
	public static byte vibrateOn;
	public static byte lightOn;
	
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;
	
	/**
	 * drawSoftKeys shows the back image only while this is nonzero.
	 */
	public int menuDepth;
	public int pendingCommand;
	public int mode;
	
	
	public final int frameInterval = 33;
	
	/**
	 * Splash phase: 1 and 2 paint the logo, 3 paints the title image, and 0 hands painting to the
	 * current screen; run advances it from stateTimer.
	 */
	public int state = 1;
	public Image logoImage = null;
	public Image titleImage = null;
	public Image okImage = null;
	public Image backImage = null;
	public int stateTimer = 0;
	
	
	public final byte modeNewGame = 0;
	public final byte modeContinue = 1;
	public final byte modeHelp = 2;
	public final byte modeAbout = 3;
	
	public String caption;
	
	/**
	 * Indexes 0, 6, 9 and 13 are saved as four full bytes, index 15 is not saved, and the rest
	 * keep only their low byte; see saveGame.
	 */
	public int[]	stats = new int[18];
	
	
	/**
	 * Slots 64 to 69 hold six unit codes with 99 marking an empty slot, and slots 72 to 77 are
	 * outputs and scratch for recountUnits and decodeUnit.
	 */
	public int[]	vars = new int[79];
	

	public void run()
	{
		// During the splash phases only a repaint is needed; otherwise the screen reports 100 to
		// request a repaint, 101 to stay unchanged, or an id to switch to.
		if (state != 1 && state != 2 && state != 3) 
		{
			int screenCommand = screen.getNextState();
			if (screenCommand == 100)
				repaint();
			else if (screenCommand != 101)
				setScreen(screenCommand);
		} 
		else 
		{
			repaint();
		}
		
		
		// Counts frames and wraps back to 0 on the frame after it passes 100.
		if(frameCount++ > 100) {
			try {
				frameCount = 0;
			} catch (Exception e) {
			}
		}
		
		
		
		try {
			Thread.sleep(sleepTime);
			
			// stateTimer counts frames: 5 to 9 show state 2, 10 to 15 show state 3, and at 16 the
			// game starts in state 0 with the timer cleared. At 100 ms per frame the splash lasts
			// at least about 1.6 seconds.
			if (state != 0) {
				stateTimer++;
				if (stateTimer >= 5 && stateTimer < 10) {
					state = 2;
				}
				if (stateTimer >= 10 && stateTimer < 15) {
					state = 3;
				}
				if (stateTimer > 15) {
					state = 0;
					stateTimer = 0;
				}
			}
		} catch (Exception e) {
		}
		
		
		// Requeues this method after pending events, which keeps the loop on the UI thread with no
		// separate thread of its own.
		display.callSerially(this);
	}



	public void paint(Graphics g)
	{
		if (state == 1 || state == 2) {
			g.setColor(0xffffffff);
			g.fillRect(0, 0, getWidth(), getHeight());
			if (logoImage != null) {
				g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2,
						(screenHeight - logoImage.getHeight()) / 2,
						Graphics.LEFT | Graphics.TOP);
			}
		} else if (state == 3) {
			g.setColor(0xffffffff);
			g.fillRect(0, 0, getWidth(), getHeight());
			if (titleImage != null) {
				g.drawImage(titleImage, (screenWidth - titleImage.getWidth()) / 2,
						(screenHeight - titleImage.getHeight()) / 2,
						Graphics.LEFT | Graphics.TOP);
			}
		} else {
			// With the 116-pixel height set in the constructor these black bars are skipped;
			// taller screens get bars above and below the 128-pixel play area.
			if (screenHeight > 128) {
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, 10);
				g.fillRect(0, centerY + 64, screenWidth, 16);
			}
			screen.paint(g);
			
		}
	}



	public void loadImages() {
		display = Display.getDisplay(midlet);
		display.setCurrent(this);
		// Queues the first run before the images exist; paint checks the logo and title images for
		// null, so an early frame is just white.
		display.callSerially(this);

		try {
			logoImage = Image.createImage("/cmcc.png");
			titleImage = Image.createImage("/bbx.png");
			okImage = Image.createImage("/ok.png");
			backImage = Image.createImage("/back.png");
		} catch (Exception e) {
		}
	}

	public int randomRange(int min, int max)
	{
		// Returns a value from min to max - 1, and max must exceed min or the modulo divides by
		// zero. For example randomRange(0, 101) gives 0 to 100.
		return min + Math.abs(random.nextInt()) % (max-min);
	}
	
	public void keyPressed(int keyCode) {
		if (screen == null) {
			return ;
		}
		// Passes both the raw key code and its game action. 100 and 101 both mean no screen change
		// here; painting for 100 comes from run or the screen.
		int screenCommand = screen.onKey(keyCode, this.getGameAction(keyCode));
		if (screenCommand == 100)
			return;
		else if (screenCommand != 101)
			setScreen(screenCommand);
	}

	public void keyRepeated(int keyCode) {
		if (screen == null) {
			return ;
		}
		// Only a 100 result matters for repeats: it triggers a repaint, and repeated keys never
		// switch screens.
		if (screen.onKeyRepeated(keyCode) == 100) {
			repaint();
			return ;
		}
	}

	/**
	 * Maps screen ids to new Screen objects with their mode argument; ids 10 and 20 give the two
	 * main menu variants, and any other id leaves screen null.
	 */
	public void setScreen(int screenId) {
	
		
		screen = null;
		
		switch (screenId) {
		default:
			break;
		case 10:
			screen = new MenuScreen(this, 0);
			break;
		case 20:
			screen = new MenuScreen(this, 1);
			break;
		case 200:
			screen = new BattleMenu(this, 1);
			break;
		case 150:
			screen = new BattleMenu(this, 0);
			break;
		case 160:
			screen = new BattleCanvas(this, 1);
			break;
		case 161:
			screen = new BattleCanvas(this, 2);
			break;
		case 162:
			screen = new BattleCanvas(this, 3);
			break;
		case 170:
			screen = new BattleItemPanel(this);
			break;
		}
	}

	public void resetGame() {
		// Starting values for a new game; stats[15] = 500 is never read back by loadGame, so it is
		// kept from here.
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
		// 99 is the empty marker, applied here to vars[6], vars[43] and all six unit slots.
		vars[6] = 99;
		vars[43] = 99;
		vars[44] = 0;
		for (int i = 0; i < 6; i++) {
			vars[64 + i] = 99;
		}
		level = 1;
		experience = 0;
		storyStep = 0;
		money = 0;
	}

	public void setSleepTime(int sleepTime) {
		this.sleepTime = sleepTime;
	}

	public boolean chance(int probability) {
		// randomRange yields 0 to 100, so chance(30) is true for 30 of the 101 values, just under
		// 30 percent.
		return randomRange(0, 101) < probability;
	}

	// '/' ends a line, ']' ends the text
	public void drawWrappedText(Graphics g, String s, int x, int y, int lineHeight) {
		// start position
		int line = -1;
		int i = 0; // character index
		int k = 0;
		int j = s.length();
		if (j == 0) return;
		do
		{
			char c;
			// This empty loop runs its update once only when line is -1, so a segment starts at
			// the current character.
			for (c = s.charAt(i); line == -1; line = i) {
			}
			// Each segment is drawn at centerX + x and centerY + y + k * lineHeight; with a
			// trailing '/' and no ']', the text after the last separator is not drawn.
			if (c == '/') {
				g.drawString(s.substring(line, i), centerX + x, centerY + y + k
						* lineHeight, Graphics.TOP | Graphics.LEFT);
				k++;
				line = -1;
			} else if (c == ']') {
				g.drawString(s.substring(line, i), centerX + x, centerY + y + k
						* lineHeight, Graphics.TOP | Graphics.LEFT);
				k++;
				line = -1;
				return;
			}
			i++;
		} while (i <= j - 1);
		k++;
		line = -1;
	}
	
	
	public void drawDialogFrame(Graphics g) {
		g.setColor(0, 0, 0);
		// Black box 70 wide and 84 high from centerY - 32, with outlines for the title and the
		// body drawn in white.
		g.fillRect(centerX - 35, centerY - 30 - 2, 70, 84);
		g.setColor(255, 255, 255);
		g.drawRect(centerX - 35, centerY - 30 - 4, 70, 16);
		g.drawRect(centerX - 35, centerY - 17 - 1, 70, 67);
		// White bar from centerY + 11, 15 high; drawScreen puts the selected main menu row (text
		// at centerY + 12) on it in black.
		g.fillRect(centerX - 34, centerY + 9 - 4 + 4 + 2, 70, 15);
	}

	public void drawOptionsMenu(Graphics g, int lastSelectedItem) {
		int menuItemHeight = 13;
		int x0 = centerX - 35;
		int y0 = centerY - 5;
		int mTitleHeight = 13;
		String mTitle = "选项";

		int states[] = new int[4];
		states[0] = lightOn;
		states[1] = soundOn;
		states[2] = vibrateOn;
		states[3] = 0;

		g.setColor(0, 0, 0);
		g.fillRect(x0, y0 - mTitleHeight, 73, 66);
		g.fillRect(0, screenHeight - 12, screenWidth, 12);

		g.setColor(255, 255, 255);
		g.drawRect(x0, y0 - mTitleHeight, 73, mTitleHeight);
		g.drawRect(x0, centerY + 8 - mTitleHeight, 73, 53);

		// Highlight bar for the selected row, 13 pixels per row starting at centerY - 4; the row
		// text below begins 3 pixels lower, at centerY - 1 + item * 13.
		g.fillRect(x0, centerY - 4 + lastSelectedItem * mTitleHeight, 73, mTitleHeight);

		drawSoftKeys(g);

		g.drawString(mTitle, x0 + 3, centerY - 2 - mTitleHeight,
				Graphics.LEFT | Graphics.TOP);
		for (int item = 0; item < 3; item++) {
			if (lastSelectedItem == item) {
				g.setColor(0, 0, 0);
			} else {
				g.setColor(255, 255, 255);
			}

			// Column 0 of toggleLabels holds the on labels and column 1 the off labels, so any
			// value other than 1 shows as off.
			if (states[item] == 1) {
				g.drawString(toggleLabels[0][item], x0 + 3, centerY + 12 - mTitleHeight + item
						* menuItemHeight, Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawString(toggleLabels[1][item], x0 + 3, centerY + 12 - mTitleHeight + item
						* menuItemHeight, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	
	public void drawSoftKeys(Graphics g)
	{
		// Anchor 40 is RIGHT | BOTTOM, pinning the OK image to the bottom-right corner; 36 is LEFT
		// | BOTTOM for the back image.
		g.drawImage(okImage, screenWidth - 1, screenHeight - 1, 40);
		if( menuDepth != 0 )
			g.drawImage(backImage, 1, screenHeight - 1, 36);
	}
	
	
	

	public void drawCopyright(Graphics g) {
		// Centred white lines spaced 15 pixels apart, starting at centerY - 40, over whatever
		// background is already drawn.
		g.setColor(255, 255, 255);
		g.drawString("Copyrights(C) 2003", centerX, centerY - 30 - 10,
				Graphics.HCENTER | Graphics.TOP);
		g.drawString("Example Studio", centerX, centerY - 15 - 10,
				Graphics.HCENTER | Graphics.TOP);
		g.drawString("版权保留.", centerX, centerY - 10,
				Graphics.HCENTER | Graphics.TOP);
		g.drawString("电话:010－55550100", centerX, centerY + 15 - 10,
				Graphics.HCENTER | Graphics.TOP);
		g.drawString("邮箱:help@", centerX, centerY + 30 - 10,
				Graphics.HCENTER | Graphics.TOP);
		g.drawString("studio.example", centerX, centerY + 45 - 10,
				Graphics.HCENTER | Graphics.TOP);

		g.drawImage(backImage, 0, screenHeight, 36);
	}

	public void drawScreen(Graphics g, int screenType, int lastSelectedItem, int menuType) {
		
		g.setFont(Font.getDefaultFont());
		
		int menuItemHeight;
		switch (screenType) {
		default:
			break;

		case 0:
			menuItemHeight = 15;
			// menuItems has 4 entries in row 0 and 5 in row 1, so menuType selects both the row
			// and its length.
			int menuItemCount = 4 + menuType; // length of the chosen menu
			String mTitle = "主菜单";

			drawDialogFrame(g);

			g.setColor(0, 0, 0);
			g.fillRect(0, centerY + 54, screenWidth, 30);
			g.setColor(255, 255, 255);

			
			drawSoftKeys(g);
			
			g.drawString(mTitle, centerX - 32, centerY - 27 - 4 - 2,
					Graphics.LEFT | Graphics.TOP);

			// Shows four rows around the selection. The row for item 0 is the selected entry, in
			// black on the white bar. Adding menuItemCount keeps the index positive. Example: four
			// entries with entry 0 selected show indexes 2, 3, 0, 1 from top to bottom.
			for (int item = -2; item < 2; item++) {
				if (item != 0) {
					g.setColor(255, 255, 255);
				} else {
					g.setColor(0, 0, 0);
				}

				g.drawString(menuItems[menuType][(item + menuItemCount + lastSelectedItem)
						% menuItemCount], centerX - 32, centerY + 12 + item
						* menuItemHeight, Graphics.LEFT | Graphics.TOP);
			}
			break;

		case 1:
			drawOptionsMenu(g, lastSelectedItem);
			break;

		case 2:
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenWidth, centerY + 64 - 12);
			// helpText has two pages, so any other value falls back to page 0.
			if (lastSelectedItem >= 2 || lastSelectedItem < 0)
				lastSelectedItem = 0;
			g.setColor(255, 255, 255);
			drawWrappedText(g, helpText[lastSelectedItem], -60, -60, 16);
			g.setColor(0, 0, 0);
			
			g.fillRect(0, centerY + 64 - 12, screenWidth, 38);
			
			g.setColor(255, 255, 255);
			
			g.drawImage(backImage, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
			g.drawImage(okImage, screenWidth, screenHeight, 40);
			break;

		case 3:
			drawCopyright(g);
			break;
		}
	}

	

	public void saveGame()
	{
		recordStore = null;
		// Record layout, 53 bytes: 0-17 low bytes of stats, 18-23 the six unit slots, 24 level,
		// 25-28 stats[9], 29-32 stats[13], 33-36 money, 37-40 experience, 41 storyStep, 42-45
		// stats[0], 46-49 stats[6], 50-52 sound, light and vibrate.
		byte[] rms = new byte[53];
		try {
			// Passing true creates the store named "store" when it does not exist yet.
			recordStore = RecordStore.openRecordStore("store", true);
			
		} catch (Exception e) {
			System.out.println(e);
			return;
		}
		
		for (int i = 0; i < 18; i++)
		{
			switch( i )
			{
			case 0:
			case 6:
			case 9:
			case 13:
				rms[i] = 0;
				break;
			
			default:
				// Only the low 8 bits survive, and loadGame reads them back sign-extended, so
				// these stats must stay within -128..127 (stats[15] is not read back).
				rms[i] = (byte)this.stats[i];
				break;
			}
		}
		
		for (int i = 18; i < 24; i++)
		{
			switch( i )
			{
				default:
					// Stores unit slots vars[64] to vars[69]; the empty marker 99 fits in a byte.
					rms[i] = (byte)this.vars[46 + i];
					break;
			}
		}
		
		// level and storyStep also keep one byte each and read back sign-extended, so they must
		// stay within -128..127.
		rms[24] = (byte)this.level;
		
		// 32-bit values are stored little-endian, one byte per pass
		int mask = 0xFF;
		for ( int i = 0; i < 4; i++)
		{
			// The mask moves up 8 bits per pass and the shift brings that byte down. Example:
			// money 300 gives bytes 44, 1, 0, 0.
			rms[25 + i] = (byte)((this.stats[9] & mask) >> i * 8);
			rms[29 + i] = (byte)((this.stats[13] & mask) >> i * 8);
			
			rms[33 + i] = (byte)((this.money & mask) >> i * 8);
			rms[37 + i] = (byte)((this.experience & mask) >> i * 8);
			rms[42 + i] = (byte)((this.stats[0] & mask) >> i * 8);
			rms[46 + i] = (byte)((this.stats[6] & mask) >> i * 8);
			
			mask = mask << 8;
		}
		

		rms[41] = (byte)this.storyStep;
		
		rms[50] = soundOn;
		rms[51] = lightOn;
		rms[52] = vibrateOn;
		
		try
		{
			// A next record id of 1 means the store has no records yet, so the first save adds
			// record 1 and later saves overwrite it.
			if( recordStore.getNextRecordID() == 1 )
			{
				recordStore.addRecord(rms, 0, rms.length);
			} else {
				recordStore.setRecord(1, rms, 0, rms.length);
			}
		} catch (RecordStoreException e) {
			System.out.println(e);
		}
		try
		{
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
			System.out.println(e);
		}
	}

	/**
	 * Returns 1 after loading record 1, or 0 when the store is empty or cannot be read, in which
	 * case the fields keep their current values.
	 */
	public int loadGame()
	{
		byte[] rms = new byte[53];
		try
		{
			recordStore = RecordStore.openRecordStore("store", true);
			if( recordStore.getNextRecordID()  == 1 )
			{
				// Closes the new empty store before reporting that there is no save.
				recordStore.closeRecordStore();
				return 0;
			}
			recordStore.getRecord(1, rms, 0);
		} catch (RecordStoreException e) {
			System.out.println(e);
			return 0;
		}
		
		
		for (int i = 0; i < 18; i++)
		{
			switch( i )
			{
			case 0:
			case 6:
			case 9:
			case 13:
				this.stats[i] = 0;
				break;
			case 15:
				// 500 does not fit its byte; stats[15] keeps the value resetGame gave it.
				break;
				
			default:
				this.stats[i] = rms[i];
			}
		}
		
		
		for (int i = 18; i < 24; i++)
		{
			switch( i )
			{
			default:
				this.vars[46 + i] = rms[i];
			}
		}
		
		
		this.level = rms[24];
		this.money = this.experience = 0;
			
		
		int mask = 0xFF;
		for ( int i = 0; i < 4; i++)
		{
			// stats[9], stats[13], stats[0] and stats[6] were zeroed by the first loop, and money
			// and experience just above, so these ORs start from a clean value. Masking after the
			// shift drops the sign extension of each byte: a stored 0xC8 reads back as 200 in its
			// own byte, not -56.
			this.stats[9] |= (rms[25 + i] << i * 8) & mask;
			this.stats[13] |= (rms[29 + i] << i * 8) & mask;
			
			this.money |= (rms[33 + i] << i * 8) & mask;
			this.experience |= (rms[37 + i] << i * 8) & mask;
			this.stats[0] |= (rms[42 + i] << i * 8) & mask;
			this.stats[6] |= (rms[46 + i] << i * 8) & mask;
			
			mask = mask << 8;
		}
		

		this.storyStep = rms[41];
		
		this.soundOn = rms[50];
		this.lightOn = rms[51];
		this.vibrateOn = rms[52];
		
		try
		{
			recordStore.closeRecordStore();

		} catch (RecordStoreException e) {
			System.out.println(e);
		}
		
		
		
		// stats[10] is rebuilt from stats[5] instead of being saved. Example: stats[5] = 1 gives 1
		// * 3 * 101 / 2 = 151.
		this.stats[10] = (this.stats[5] * 3 * (this.stats[5] + 100) / 2);
		
		return 1;
		
	}

	/**
	 * Sums the occupied unit slots into two totals. Units whose group is 0, 2 or 3 add 1 + tier to
	 * vars[72], and all other groups add to vars[73]. Example: unit code 12 has group 2 and tier
	 * 2, so vars[72] grows by 3.
	 */
	public void recountUnits() {
		vars[72] = 0;
		vars[73] = 0;
		for (int unit = 0; unit < 6; unit++) {
			if (vars[64 + unit] != 99) {
				vars[76] = 0;
				decodeUnit(vars[64 + unit]);
				switch (vars[77]) {
				case 0:
				case 2:
				case 3:
					vars[72] += 1 + vars[76];
					break;
				default:
					vars[73] += 1 + vars[76];
					break;
				}
			}
		}
	}

	/**
	 * Splits a unit code into tier = code % 5 in vars[76] and group = code / 5 in vars[77],
	 * keeping the code itself in vars[75]; codes 0 to 29 match the five-name runs in unitNames.
	 */
	public void decodeUnit(int unit) {
		vars[76] = unit % 5;
		vars[75] = unit;
		vars[77] = vars[75] / 5;
	}

	
	public static String[] cityNames = 
	{ 
		"新野", "合肥", "弘农", "宛城", "江夏", "江陵", "成都", 
		"武陵", "桂阳", "长安", "襄阳", "寿春", "建业", "汉中", "洛阳" 
	};

	
	public int frameCount;
	
	public static String[] mainMenuNames = { "新游戏", "继续游戏", "帮助", "关于", "退出" };
	
	public String[][] menuItems = { 
			{ "继续游戏", "帮助", "关于", "退出"}, 
			{ "继续游戏", "状态", "帮助", "关于", "退出"} };

	public String[] helpText = 
	{
			"-地图移动部分/   向下 ： 向下 8/   向上： 向上 2/   左移: 4 右移: 6//- 格斗部分/   轻拳 : 按 1, 3]", 
			"   重拳 : 按 7, 9/  蓄气 : 按  5/   必杀技 : 按 0/   射箭支援 : */连续技:1-1-1,3-3-3/   1-1-7, 3-3-7]" 
	};

	private String[][] toggleLabels = 
	{
			{ "灯  开", "声音  开", "振动  开" }, 
			{ "灯  关", "声音  关", "振动  关" } };

	
	public String[] unitNames = { 
			"激龙", "激龙", "激龙", "激龙", "激龙", "将军铁帽", "将军铁帽", "将军铁帽", "将军铁帽", "将军铁帽", 
			"兵卒枪", "兵卒枪", "兵卒枪", "兵卒枪", "兵卒枪", "兵卒装甲", "兵卒装甲", "兵卒装甲", "兵卒装甲", "兵卒装甲", 
			"将军铠甲", "将军铠甲", "将军铠甲", "将军铠甲", "将军铠甲", "将军长靴", "将军长靴", "将军长靴", "将军长靴", "将军长靴"};

	public int experience;
	public int storyStep;

	public int shownMoney;

	public int money;
	public int resultStep;
	
	public int mapX;
	public int mapY;
	public int mapScroll;

	// byte length of each image packed in a resource file
	private short imageLengths[][] =
	{
		{217, 220 },
		{292, 277, 244, 210, 213, 220, 220 },
		{494, 484, 441, 399, 407 },
		{181, 180, 205, 198, 199, 201, 198, 189, 191, 181, 189 },
		{218, 213, 193 },	
		{244, 245 },
		{  0, 0, 0 },
		{180, 175, 188, 187, 153, 172, 204, 187, 188, 190, 185, 185, 179, 180, 187 },
		{194, 199, 198, 196, 198, 198, 197, 202, 195, 198, 197 },
		{194, 220, 234, 227, 220, 205, 220 },
	};
	
	// target slot in the image array for each packed image
	private short imageIndexes[][] =
	{
		{     0, 1 },
		{ 6, 5, 4, 0, 1, 2, 3 },
		{ 3, 4, 2, 0, 1 },
		{ 0, 1, 10, 2, 3, 4, 5, 6, 7, 8, 9 },
		{ 0, 1, 2 }, 
		{ 0, 1 },
		{  0, 0, 0 },
		{ 0, 1, 10, 11, 12, 13, 14, 2, 3, 4, 5, 6, 7, 8, 9 },
		{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 },
		{ 0, 5, 4, 1, 3, 2, 6 },
	};
	
	

	public void loadImageSet(Image images[], String filename, int imageSet)
 {

  // The whole resource must fit in 10000 bytes; reading stops at end of stream or when the buffer
  // is full.
  byte imageData[] = new byte[10000];
	InputStream is = null;
	
	short[] lengthArray  = imageLengths[imageSet];	
	short[] indexArray  = imageIndexes[imageSet];
	int dataIndex = 0;

  int imageLength = 0;

  try
  {
    is = getClass().getResourceAsStream( filename);
    // Reads in a loop because one read call may return fewer bytes than are available.
    for (int got = 0, r; (r = is.read(imageData, got, imageData.length - got)) > 0; got += r) { }
    is.close();

    // Cuts the buffer into consecutive images by length and stores each in the slot named by
    // imageIndexes. Example: set 1 puts its first 292 bytes in images[6] and the next 277 in
    // images[5]. On any exception the loop stops and later slots keep their old contents.
    for (int imageCount = 0; imageCount < indexArray.length; imageCount++) 
    {
		imageLength = lengthArray[imageCount];

		images[indexArray[imageCount]] = Image.createImage(imageData, dataIndex, imageLength);
		
		dataIndex += imageLength;
    }
  } catch (Exception e) {
  } finally {
	try {
	if (is != null) 
	{
		is.close();
	}
	} catch (Exception e) {
	}
  }

}
  
  
  
  

	public void setCaption(int unit) {
		// Accepts only 0 to 29, the indexes of unitNames; other values leave caption unchanged.
		if (unit < 0 || unit > 29)
			return;
		caption = unitNames[unit];
	}

	
	public void drawBackground(Graphics g) {
		int lastRectHeight = 0;
		
		for (int i = 0; i < 8; i++) 
		{
			// Band heights are 10 + 2 * i * i, so 10, 12, 18, 28, 42, 60, 82 and 108, for 360
			// pixels in total; the part below the canvas is clipped.
			int gap = i * 2 * i;
			// Each band darkens by 8 in red and green and by 16 in blue, from (86, 88, 255) down
			// to (30, 32, 143).
			g.setColor(((86 - i * 8)), ((88 - i * 8)),
					(255 - i * 16)) ;
			g.fillRect(0, lastRectHeight, screenWidth, 10 + gap);
			lastRectHeight += 10 + gap;
		
		}
		
	}
	

	public void exitApp() {
		// Lets the midlet run its own cleanup before the platform is told it has ended.
		midlet.destroyApp(false);
		midlet.notifyDestroyed();
	}
	
	
	public GameCanvas(Jangbi midlet)
	{
		// Uses a fixed logical size of 128 by 116 instead of the canvas size, which gives centerX
		// 64 and centerY 58 for all drawing.
		setFullScreenMode(true);
		this.midlet = midlet;
		
		
		screenWidth = 128;
		screenHeight = 116;
		System.out.println(screenWidth);
		System.out.println(screenHeight);
		
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
		
		random = new Random();
		menuIndex = 0;
		sleepTime = 100;
		// Game state is initialised before the first menu screen is built, so the screen sees
		// valid stats and vars.
		resetGame();
		screen =  new MenuScreen(this, 0);
	}
	

}
