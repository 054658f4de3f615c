/*
 * Runs one battle on a MIDP canvas. While state is 13, paint loads resources one step per frame
 * under a loading bar, then shows a story screen (phase 0), then drives a battle state machine in
 * which state picks what each frame updates and draws. onKey takes at most one key per paint that
 * reaches its end, because inputPending gates it; the key either changes state directly or is
 * pushed into a five-slot queue that updatePlayer reads through applyCommand. getNextState and
 * paint share drawFlag so that counter, the frame clock each state uses, advances once per drawn
 * frame. Player stats and much scratch data live in the shared GameCanvas vars and stats arrays.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends Screen
{
    /**
     * Shared game object whose vars array serves as scratch storage for this class and whose stats
     * array holds the persistent player numbers: HP in 0, gauge in 2, attack in 3, damage
     * reduction in 4, level in 5, max HP in 6, experience in 9 and 10, kills in 13 and charges in
     * 16.
     */
    public GameCanvas game;
    /**
     * These hooks and onImpact are empty here and are called at fixed moments: onRefresh at load
     * step 0, onFinish and onHit on leaving the story screen, onEnter when a level-up popup
     * starts, onTick at frame 3 of the long combo, onLeave after the star special's damage frame,
     * onStageClear when all 15 foes are down, and onReset on the game-over screen. A subclass can
     * override them.
     */
    public void onEnter() {}
    public void onTick() {}
    public void onReset() {}
    public void onLeave() {}
    public void onStageClear() {}
    public void onRefresh() {}
    public void onHit() {}
    public void onFinish() {}

    static {
        // The default font is fetched once, when the class loads. The loading, story, game-over,
        // result and save screens reuse it.
        BattleCanvas.defaultFont = Font.getDefaultFont();
    }
    
    /**
     * queueSize is the index of the last stored command, so -1 means empty. Old entries stay in
     * commandQueue until later enqueues overwrite them.
     */
    public void clearQueue() {
        this.queueSize = -1;
    }
    
    /**
     * The count is queueSize + 1, because queueSize is the index of the last entry and not a
     * length.
     */
    public int queueCount() {
        return this.queueSize + 1;
    }
    
    /**
     * A press is dropped once 5 commands are waiting. Example: with queueSize 4 the count is 5,
     * and key is ignored.
     */
    public void enqueue(final int key) {
        if (this.queueCount() < 5) {
            // The pre-increment moves queueSize to the next free slot before the store. The guard
            // above keeps the index at 4 or less, which also fits the byte type of queueSize.
            this.commandQueue[++this.queueSize] = key;
        }
    }
    
    /**
     * Removes and returns the head. 99 is the empty sentinel, and applyCommand reads it as no new
     * command. Example: a queue of [30, 30, 70] with queueSize 2 returns 30 and leaves [30, 70]
     * with queueSize 1.
     */
    public int dequeue() {
        if (this.queueCount() <= 0) {
            return 99;
        }
        // The head is copied into vars[0] before the shift below overwrites slot 0, and that copy
        // is what the method returns.
        this.game.vars[0] = this.commandQueue[0];
        --this.queueSize;
        // Shifts each later entry one slot toward the front. The highest slot read is the old
        // queueSize, at most 4, so the loop stays inside the five-entry array.
        for (int n = 0; n <= this.queueSize; ++n) {
            this.commandQueue[n] = this.commandQueue[n + 1];
        }
        return this.game.vars[0];
    }
    
    /**
     * Same lookup as dequeue without removing the head, so applyCommand can decide whether a press
     * is consumed or left queued to drive the next step of a chain. It also leaves the head in
     * vars[0].
     */
    public int peekQueue() {
        if (this.queueCount() <= 0) {
            return 99;
        }
        return this.game.vars[0] = this.commandQueue[0];
    }
    
    /**
     * paint calls this at the end of each frame. onKey clears the flag, so one key is handled per
     * frame and keys that arrive in between are dropped.
     */
    public void setInputPending() {
        this.inputPending = true;
    }
    
    /**
     * Reads one packed resource into a fixed buffer and cuts it into PNG images by offset and
     * length. The slices follow one another: 0 + 900 = 900, 900 + 168 = 1068, and so on up to 2623
     * + 190 = 2813, which is the buffer size. Any exception, including a missing resource, is
     * swallowed, and the fields not yet assigned keep their earlier value.
     */
    public void loadBattleImages() {
        InputStream resourceAsStream = null;
        try {
            resourceAsStream = this.getClass().getResourceAsStream("/battle/img_battleTotal.dat");
            final byte[] b = new byte[2813];
            // A single read may return fewer bytes than asked, so the loop keeps reading at offset
            // got. It stops when read returns 0, which happens once the buffer is full and the
            // request length is 0, or -1 at end of stream.
            for (int got = 0, r; (r = resourceAsStream.read(b, got, b.length - got)) > 0; got += r) { }
            resourceAsStream.close();
            this.groundImage = Image.createImage(b, 0, 900);
            this.shadowImage = Image.createImage(b, 900, 168);
            this.heroSpriteImages[0] = Image.createImage(b, 1068, 388);
            this.heroSpriteImages[1] = Image.createImage(b, 1456, 663);
            this.hudImages[0] = Image.createImage(b, 2119, 279);
            this.hudImages[1] = Image.createImage(b, 2398, 225);
            this.lifeIcon = Image.createImage(b, 2623, 190);
            // The counter icon shown next to the kill count comes from its own PNG, not from the
            // packed file.
            this.countImage = Image.createImage("/count.png");
        }
        catch (Exception ex) {}
        finally {
            // The stream is closed again here so that an exception thrown before the close in the
            // try block does not leave it open. Errors from closing are ignored.
            try {
                if (resourceAsStream != null) {
                    resourceAsStream.close();
                }
            }
            catch (Exception ex3) {}
        }
    }
    
    /**
     * Packed slices run back to back from offset 0 to 3883, inside the 5115-byte buffer. The pack
     * supplies the pieces that drawEnemySprite draws for side 0 with top-left anchors. Separate
     * PNG files supply the pieces it draws for side 1 with top-right anchors, so each list index
     * pairs a pack image with a file image.
     */
    public void loadEnemyImages() {
        InputStream resourceAsStream = null;
        try {
            resourceAsStream = this.getClass().getResourceAsStream("/battle/img_enemyTotal.dat");
            final byte[] b = new byte[5115];
            for (int got = 0, r; (r = resourceAsStream.read(b, got, b.length - got)) > 0; got += r) { }
            resourceAsStream.close();
            // Slices 0 to 177 and 177 to 379. These are the first back pieces drawn for walking
            // poses, indexed by kind 0 or 1.
            this.enemyHeadImages[0] = Image.createImage(b, 0, 177);
            this.enemyHeadImages[1] = Image.createImage(b, 177, 202);
            this.weaponImages[0] = Image.createImage("/weapon0.png");
            this.weaponImages[1] = Image.createImage("/weapon1.png");
            // Body slices per pose 0 to 3: walk frames 0 and 1, pose 2 for hit or down, pose 3 for
            // attack.
            this.enemyBodyFrontImages[0] = Image.createImage(b, 379, 316);
            this.enemyBodyFrontImages[1] = Image.createImage(b, 695, 311);
            this.enemyBodyFrontImages[2] = Image.createImage(b, 1006, 312);
            this.enemyBodyFrontImages[3] = Image.createImage(b, 1318, 347);
            this.enemyBodyImages[0] = Image.createImage("/body0.png");
            this.enemyBodyImages[1] = Image.createImage("/body1.png");
            this.enemyBodyImages[2] = Image.createImage("/body2.png");
            this.enemyBodyImages[3] = Image.createImage("/body3.png");
            // Arm slices indexed by headFrame / 2 in drawEnemySprite. Head frames 4 and 5 give 2,
            // 2 and 3 give 1, and 0 and 1 give 0.
            this.armImages[0] = Image.createImage(b, 1665, 211);
            this.armImages[1] = Image.createImage(b, 1876, 204);
            this.armImages[2] = Image.createImage(b, 2080, 186);
            this.bladeImages[0] = Image.createImage("/blade0.png");
            this.bladeImages[1] = Image.createImage("/blade1.png");
            this.bladeImages[2] = Image.createImage("/blade2.png");
            // Six slices, one per headFrame value, which drawBattlefield picks by enemy type and
            // action.
            this.bladeFrontImages[0] = Image.createImage(b, 2266, 262);
            this.bladeFrontImages[1] = Image.createImage(b, 2528, 282);
            this.bladeFrontImages[2] = Image.createImage(b, 2810, 268);
            this.bladeFrontImages[3] = Image.createImage(b, 3078, 288);
            this.bladeFrontImages[4] = Image.createImage(b, 3366, 249);
            this.bladeFrontImages[5] = Image.createImage(b, 3615, 268);
            this.headImages[0] = Image.createImage("/head0.png");
            this.headImages[1] = Image.createImage("/head1.png");
            this.headImages[2] = Image.createImage("/head2.png");
            this.headImages[3] = Image.createImage("/head3.png");
            this.headImages[4] = Image.createImage("/head4.png");
            this.headImages[5] = Image.createImage("/head5.png");
        }
        catch (Exception ex) {}
        finally {
            try {
                if (resourceAsStream != null) {
                    resourceAsStream.close();
                }
            }
            catch (Exception ex3) {}
        }
    }
    
    /**
     * Called from drawBattlefield on every frame while the pickup is on the field, so the image is
     * rebuilt from the resource each time. The pickup code in paint sets the field to null after
     * collection.
     */
    public void loadSpecialImage() {
        try {
            this.specialImage = Image.createImage("/battle/img_dumpling.png");
        }
        catch (Exception ex) {}
    }
    
    /**
     * Two slices, 0 to 449 and 449 to 708, fill the buffer exactly. Load step 0 calls this before
     * the loading screen draws, so both images exist on the first frame.
     */
    public void loadLoadingImages() {
        InputStream resourceAsStream = null;
        try {
            resourceAsStream = this.getClass().getResourceAsStream("/loading.dat");
            final byte[] b = new byte[708];
            for (int got = 0, r; (r = resourceAsStream.read(b, got, b.length - got)) > 0; got += r) { }
            resourceAsStream.close();
            this.loadingImages[0] = Image.createImage(b, 0, 449);
            this.loadingImages[1] = Image.createImage(b, 449, 259);
        }
        catch (Exception ex) {}
        finally {
            try {
                if (resourceAsStream != null) {
                    resourceAsStream.close();
                }
            }
            catch (Exception ex3) {}
        }
    }
    
    /**
     * Reads the whole shared file on every call, even for idx = 2, which loads a separate PNG. idx = 1
     * is bytes 0 to 265, idx = 0 is 265 to 580, and any other idx is 792 to 1029, ending at the buffer
     * size. The previous effectImage is replaced, so only one effect image is held at a time.
     */
    public void loadEffectImage(final int idx) {
        InputStream resourceAsStream = null;
        try {
            resourceAsStream = this.getClass().getResourceAsStream("/battle/img_tempuse.dat");
            final byte[] b = new byte[1029];
            for (int got = 0, r; (r = resourceAsStream.read(b, got, b.length - got)) > 0; got += r) { }
            resourceAsStream.close();
            // Callers choose the slice: 0 at load step 1 for the flash of state 1, 1 for the
            // level-up popup, 2 for the pickup animation and 4, which falls to default, for the
            // sparks of the star special.
            switch (idx) {
                case 0: {
                    this.effectImage = Image.createImage(b, 265, 315);
                    break;
                }
                case 1: {
                    this.effectImage = Image.createImage(b, 0, 265);
                    break;
                }
                case 2: {
                    this.effectImage = Image.createImage("/battle/img_dumpling.png");
                    break;
                }
                default: {
                    this.effectImage = Image.createImage(b, 792, 237);
                    break;
                }
            }
        }
        catch (Exception ex) {}
        finally {
            try {
                if (resourceAsStream != null) {
                    resourceAsStream.close();
                }
            }
            catch (Exception ex3) {}
        }
    }
    
    /**
     * Three slices fill the 771-byte buffer exactly. Slot 1 is the face beside the hero's HP bar.
     * Slots 0 and 2 are the faces for the targeted enemy, chosen by enemy type in paint.
     */
    public void loadFaceImages() {
        InputStream resourceAsStream = null;
        try {
            resourceAsStream = this.getClass().getResourceAsStream("/battle/img_face.dat");
            final byte[] b = new byte[771];
            for (int got = 0, r; (r = resourceAsStream.read(b, got, b.length - got)) > 0; got += r) { }
            resourceAsStream.close();
            // The middle slice goes to index 2 and the last to index 1. Code elsewhere reads them
            // by these indexes, so the order matters.
            this.faceImages[0] = Image.createImage(b, 0, 262);
            this.faceImages[2] = Image.createImage(b, 262, 250);
            this.faceImages[1] = Image.createImage(b, 512, 259);
        }
        catch (Exception ex) {}
        finally {
            try {
                if (resourceAsStream != null) {
                    resourceAsStream.close();
                }
            }
            catch (Exception ex3) {}
        }
    }
    
    /**
     * Advances the frame clock only when paint has consumed the last frame. drawFlag 0 means paint
     * has run, so counter steps once and drawFlag 1 asks paint to draw. A second call before paint
     * leaves counter alone.
     */
    public int getNextState() {
        this.game.setSleepTime(50);
        if (this.drawFlag == 0) {
            ++this.counter;
            this.drawFlag = 1;
        }
        // 100 is also the code that most handled keys in onKey return. 101 is returned there when
        // a key ends in no screen decision.
        return 100;
    }
    
    /**
     * Dispatches one key by phase and state. Branches that leave the battle or open a menu page
     * return 150, 20 or 100. Every other path returns 101. Digit keys arrive as their character
     * codes (53 is '5', 42 is '*', 48 is '0'), as in MIDP's Canvas key codes.
     */
    public int onKey(final int key, final int keyState) {
        // Clearing the flag makes any further key before the next paint fall through to the return
        // of 101 with no effect.
        if (this.inputPending) {
            this.inputPending = false;
            // phase 0 with state 0 is the story screen shown before the fight.
            if (this.phase == 0 && this.state == 0) {
                switch (key) {
                    case -22:
                    case -20:
                    case 53: {
                        // Starts the fight. counter -1 makes the first counted frame 0, which
                        // state 1 needs for its flash on frames 0 and 2.
                        this.phase = 1;
                        this.counter = -1;
                        this.onFinish();
                        this.setState(1);
                        this.onHit();
                        return 100;
                    }
                    // Leaves the battle from the story screen. resultStep is reset so the result
                    // screen starts fresh next time.
                    case -21: {
                        this.onFinish();
                        System.gc();
                        this.game.resultStep = 0;
                        return 150;
                    }
                }
            }
            else {
                // The label lets the menu handlers below leave the whole state switch at once.
                stateSwitch:
                switch (this.state) {
                    case 2: {
                        // No battle key is taken while the hero is being hit (action 2) or is
                        // knocked down (action 3).
                        if (this.actionCode[0] == 2 || this.actionCode[0] == 3) {
                            break;
                        }
                        switch (key) {
                            case -21: {
                                if (this.state != 15 && this.state != 1) {
                                    this.game.pendingCommand = 0;
                                    this.setState(15);
                                    break;
                                }
                                this.setState(2);
                                this.effectImage = null;
                                break;
                            }
                            // Direction keys clear the queue first, so one move replaces any
                            // pending attack chain. Commands 0 to 3 move right, left, up and down
                            // in updatePlayer. '6' maps to right, '4' to left, '2' to up and '8'
                            // to down.
                            case 54:
                            case -5: {
                                this.clearQueue();
                                this.enqueue(0);
                                break;
                            }
                            case 52:
                            case -2: {
                                this.clearQueue();
                                this.enqueue(1);
                                break;
                            }
                            case 50:
                            case -1: {
                                this.clearQueue();
                                this.enqueue(2);
                                break;
                            }
                            case 56:
                            case -6: {
                                this.clearQueue();
                                this.enqueue(3);
                                break;
                            }
                            // '1' and '3' queue 30 without clearing, so presses pile up and
                            // applyCommand walks the chain 30, 31, 32, 33 as long as queued
                            // presses remain.
                            case 49:
                            case 51: {
                                this.game.onStop();
                                this.enqueue(30);
                                break;
                            }
                            // '7' and '9' feed the second chain, which starts at 70. After a 31
                            // from the first chain it branches to the 76 to 80 finisher.
                            case 55:
                            case 57: {
                                this.game.onPause();
                                this.enqueue(70);
                                break;
                            }
                            // The star key spends one of the stats[16] charges, which drawLives
                            // shows as icons, on the screen-wide attack in state 6. counter is set
                            // to -1 because updateFinale increments before it switches, so its
                            // first frame is 0. The key is refused with no charges or while
                            // knocked down.
                            case 42: {
                                if (this.game.stats[16] == 0 || this.actionCode[0] == 3) {
                                    break;
                                }
                                this.loadEffectImage(4);
                                this.setState(6);
                                this.actionCode[0] = 52;
                                this.game.stats[16]--;
                                this.counter = -1;
                                break;
                            }
                            // '5' right after a move (chain position 0 to 5) queues 6, which stops
                            // the walk. Otherwise it queues 7, which charges the gauge stats[2] by
                            // one per frame up to 120.
                            case 53: {
                                if (this.pendingAction[1] >= 0 && this.pendingAction[1] <= 5) {
                                    this.enqueue(6);
                                    break;
                                }
                                this.game.onStop();
                                this.enqueue(7);
                                break;
                            }
                            // '0' opens combo input only with at least 40 gauge and while the hero
                            // is standing. Each code 0 to 3 is one key symbol for state 11 to
                            // check.
                            case 48: {
                                if (this.game.stats[2] < 40 || this.actionCode[0] == 3) {
                                    break;
                                }
                                // The gauge is capped at 120, so the quotient is 1 to 3. Example:
                                // stats[2] = 95 gives 95 / 40 = 2, so five slots. 40 to 79 gives
                                // three slots.
                                switch (this.game.stats[2] / 40) {
                                    case 1: {
                                        this.slotCount = 3;
                                        break;
                                    }
                                    case 2:
                                    case 3: {
                                        this.slotCount = 5;
                                        break;
                                    }
                                }
                                // pendingSelect 1 marks the input as still valid. A mismatch in
                                // state 11 clears it so the success branch there does not run.
                                this.pendingSelect = 1;
                                this.counter = 0;
                                this.actionCode[0] = 100;
                                // Starts at -1 because state 11 raises slotIndex before each
                                // stored key, so the first key lands in slot 0.
                                this.slotIndex = -1;
                                // randomRange(0, 4) gives target symbols 0 to 3. Slots 55 to 59
                                // hold 99 until the player enters a key there, and the draw code
                                // waits for vars[55] to change.
                                for (int i = 0; i < 5; ++i) {
                                    this.game.vars[50 + i] = this.randomRange(0, 4);
                                    this.game.vars[55 + i] = 99;
                                }
                                this.game.onStop();
                                this.setState(11);
                                break;
                            }
                        }
                        break;
                    }
                    case 15: {
                        // menuDepth selects the menu page. Page 0 is the main list, page 1
                        // toggles the GameCanvas light, sound and vibrate flags, and pages 2 and 3
                        // are opened from the main list.
                        switch (this.game.menuDepth) {
                            case 0: {
                                switch (key) {
                                    case -6:
                                    case 56: {
                                        // Moves down the four entries with wrap-around. Example:
                                        // from entry 3, (3 + 1) % 4 = 0.
                                        this.game.pendingCommand = (this.game.pendingCommand + 1) % 4;
                                        break;
                                    }
                                    case -1:
                                    case 50: {
                                        // Adding 3 modulo 4 steps back one entry without going
                                        // negative. Example: from 0, (0 + 3) % 4 = 3.
                                        this.game.pendingCommand = (this.game.pendingCommand + 3) % 4;
                                        break;
                                    }
                                    case -22:
                                    case -20:
                                    case 53: {
                                        // Entry 0 resumes the battle, 1 opens page 2 with its
                                        // cursor reset, 2 opens page 3 and keeps the cursor, and 3
                                        // exits the application.
                                        switch (this.game.pendingCommand) {
                                            case 0: {
                                                this.setState(2);
                                                return 100;
                                            }
                                            case 1: {
                                                this.game.menuDepth = 2;
                                                this.game.pendingCommand = 0;
                                                return 100;
                                            }
                                            case 2: {
                                                this.game.menuDepth = 3;
                                                return 100;
                                            }
                                            case 3: {
                                                this.game.exitApp();
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            case 1: {
                                // Key -22 breaks only this key switch, so control reaches the
                                // lines after it, which return to page 0. The keys in the next
                                // case toggle the flag under the cursor.
                                switch (key) {
                                    case -22: {
                                        break;
                                    }
                                    case -21:
                                    case -20:
                                    case 53: {
                                        switch (this.game.pendingCommand) {
                                            case 0: {
                                                if (GameCanvas.lightOn == 1) {
                                                    GameCanvas.lightOn = 0;
                                                }
                                                else {
                                                    GameCanvas.lightOn = 1;
                                                }
                                                return 100;
                                            }
                                            case 1: {
                                                if (GameCanvas.soundOn == 1) {
                                                    GameCanvas.soundOn = 0;
                                                }
                                                else {
                                                    GameCanvas.soundOn = 1;
                                                }
                                                return 100;
                                            }
                                            case 2: {
                                                if (GameCanvas.vibrateOn == 1) {
                                                    GameCanvas.vibrateOn = 0;
                                                }
                                                else {
                                                    GameCanvas.vibrateOn = 1;
                                                }
                                                return 100;
                                            }
                                            case 3: {
                                                this.game.menuDepth = 0;
                                                this.game.pendingCommand = 0;
                                                return 100;
                                            }
                                        }
                                        break;
                                    }
                                    case -1:
                                    case 50: {
                                        // The cursor stays within entries 0 to 2 on this page.
                                        if (this.game.pendingCommand > 0) {
                                            --this.game.pendingCommand;
                                        }
                                        // The labelled break leaves the whole state switch. A plain
                                        // break would only leave this key switch and drop into the
                                        // lines below, which send the menu back to page 0.
                                        break stateSwitch;
                                    }
                                    case -6:
                                    case 56: {
                                        if (this.game.pendingCommand < 2) {
                                            ++this.game.pendingCommand;
                                        }
                                        break stateSwitch;
                                    }
                                    default: {
                                        break stateSwitch;
                                    }
                                }
                                // Reached by key -22, or by a confirm while the cursor is past
                                // entry 3. Both return the menu to page 0 with the cursor on entry
                                // 0.
                                this.game.menuDepth = 0;
                                this.game.pendingCommand = 0;
                                return 100;
                            }
                            case 2: {
                                // Page 2 has three entries that wrap. -21 returns to page 0 and
                                // every other key just redraws.
                                switch (key) {
                                    case -21: {
                                        this.game.menuDepth = 0;
                                        this.game.pendingCommand = 0;
                                        break;
                                    }
                                    case -22:
                                    case -20: {
                                        this.game.pendingCommand = (this.game.pendingCommand + 1) % 3;
                                        break;
                                    }
                                }
                                return 100;
                            }
                            case 3: {
                                // Only -22 leaves page 3. The main-list cursor stays on entry 2,
                                // the entry that opened this page.
                                switch (key) {
                                    case -22: {
                                        this.game.menuDepth = 0;
                                        return 100;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 10: {
                        // Game-over choices: -22 or -20 resets and reloads the saved game, then
                        // returns 150. -21 resets and returns 20.
                        switch (key) {
                            case -22:
                            case -20: {
                                this.game.resetGame();
                                this.game.loadGame();
                                return 150;
                            }
                            case -21: {
                                this.game.resetGame();
                                return 20;
                            }
                        }
                        break;
                    }
                    case 11: {
                        // slotIndex is raised before the store so each key fills the next slot.
                        // The check stops it from growing past slotCount.
                        if (this.slotIndex < this.slotCount) {
                            ++this.slotIndex;
                        }
                        this.game.onStop();
                        // Keys map to symbols 0 to 3 to match the targets. Any other key stores 4,
                        // which can never match a target because targets are drawn from 0 to 3, so
                        // a wrong key fails the combo.
                        switch (key) {
                            case 50:
                            case -1: {
                                this.game.vars[55 + this.slotIndex] = 0;
                                return 100;
                            }
                            case 52:
                            case -2: {
                                this.game.vars[55 + this.slotIndex] = 1;
                                return 100;
                            }
                            case 56:
                            case -6: {
                                this.game.vars[55 + this.slotIndex] = 2;
                                return 100;
                            }
                            case 54:
                            case -5: {
                                this.game.vars[55 + this.slotIndex] = 3;
                                return 100;
                            }
                            default: {
                                this.game.vars[55 + this.slotIndex] = 4;
                                break;
                            }
                        }
                        break;
                    }
                    case 12: {
                        // Phase 0 is the new-item box on the result screen. A confirm closes it
                        // and equips the item when it is at least as good as what is in its slot.
                        if (this.itemSelectPhase == 0) {
                            switch (key) {
                                case -22:
                                case -21:
                                case -20:
                                case 53: {
                                    this.itemSelectPhase = 1;
                                    // Item codes hold slot and grade: code / 5 picks the slot
                                    // (vars[64] onward) and code % 5 the grade. Example: code 17
                                    // is slot 3, grade 2.
                                    int current = this.game.vars[64 + this.game.vars[43] / 5] % 5;
                                    // An empty slot holds 99, and 99 % 5 = 4 would read as a top
                                    // grade, so an empty slot is treated as grade 0.
                                    if (this.game.vars[64 + this.game.vars[43] / 5] == 99) {
                                        current = 0;
                                    }
                                    // Example: the new code 17 (grade 2) replaces a stored 15
                                    // (grade 0). vars[43] then becomes 99 so the money formula
                                    // adds no item value. A weaker item leaves vars[43] unchanged.
                                    if (current <= this.game.vars[43] % 5) {
                                        this.game.vars[64 + this.game.vars[43] / 5] = this.game.vars[43];
                                        this.game.vars[43] = 99;
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        // resultStep tracks the result screen's stages: 0 means rewards not yet
                        // rolled, 1 money counting up, 2 done. A confirm during counting skips to
                        // the final value.
                        if (this.game.resultStep < 2) {
                            switch (key) {
                                case -22:
                                case -21:
                                case -20:
                                case 53: {
                                    this.game.shownMoney = this.game.money;
                                    this.game.resultStep = 2;
                                    break;
                                }
                            }
                            break;
                        }
                        // A third confirm, after the count has finished, moves to state 16. That
                        // state saves the game once counter passes 3.
                        System.gc();
                        this.game.resultStep = 0;
                        this.state = 16;
                        this.counter = 0;
                        break;
                    }
                }
            }
        }
        return 101;
    }
    
    public void paint(final Graphics graphics) {
        // The first Graphics passed in is kept and used for all later frames and for every helper
        // that draws.
        if (this.graphics == null) {
            this.graphics = graphics;
        }
        if (this.state == 13) {
            // resources are loaded one step per frame while the loading bar is drawn
            switch (this.initStep++) {
                // Step 0 resets the per-battle fields, puts the hero at the center facing right,
                // sets the chain to idle (pendingAction 6 with position 99) and picks the enemy
                // mix.
                case 0: {
                    this.targetIndex = 0;
                    this.game.vars[43] = 99;
                    this.itemSelectPhase = 1;
                    this.facing = 0;
                    this.slotCount = 0;
                    this.slotIndex = 0;
                    this.idleTicks = 0;
                    this.game.vars[20] = 0;
                    this.bonusVisible = 0;
                    this.game.vars[31] = 0;
                    this.game.vars[37] = 0;
                    this.game.vars[35] = 0;
                    this.game.vars[19] = 0;
                    this.onRefresh();
                    this.loadLoadingImages();
                    this.actorX[0] = GameCanvas.centerX;
                    this.actorY[0] = GameCanvas.centerY + 20;
                    this.actionCode[0] = 0;
                    this.facing = 0;
                    this.pendingAction[1] = 99;
                    this.pendingAction[0] = 6;
                    this.clearQueue();
                    // A fresh instance has every enemy position at zero, so every slot starts free
                    // with HP -1. Only slots 0 to 4 are used on the field. enemyKind has 15
                    // entries, one per spawn in order.
                    for (int i = 0; i < 15; ++i) {
                        if (this.enemyX[i] == 0 && this.enemyY[i] == 0) {
                            this.enemyHp[i] = -1;
                        }
                        this.enemyHitFlag[i] = 0;
                    }
                    for (int j = 0; j < 15; ++j) {
                        this.enemyKind[j] = 0;
                    }
                    // Kind 2 and 3 spawns read the stronger columns of the HP and attack tables.
                    // Levels 1 and 6 make spawns 6 and 13 kind 2.
                    if (GameCanvas.level == 1 || GameCanvas.level == 6) {
                        this.enemyKind[6] = 2;
                        this.enemyKind[13] = 2;
                    }
                    else if (GameCanvas.level == 5 || GameCanvas.level == 10 || GameCanvas.level == 15) {
                        // Five kind-2 picks, then four kind-3 picks. Picks may land on the same
                        // spawn, and a later pick overwrites an earlier one, so the counts are
                        // upper limits.
                        for (int n = 0; n < 5; ++n) {
                            this.enemyKind[this.randomRange(0, 14)] = 2;
                        }
                        for (int i = 0; i < 4; ++i) {
                            this.enemyKind[this.randomRange(0, 14)] = 3;
                        }
                        // Level 15 always makes the last of the 15 spawns kind 3.
                        if (GameCanvas.level == 15) {
                            this.enemyKind[14] = 3;
                        }
                    }
                    else {
                        // Other levels get 1 to 3 kind-2 picks and 0 to 2 kind-3 picks, since
                        // randomRange excludes its upper bound.
                        for (int count = this.randomRange(1, 4), k = 0; k < count; ++k) {
                            this.enemyKind[this.randomRange(0, 14)] = 2;
                        }
                        for (int count = this.randomRange(0, 3), l = 0; l < count; ++l) {
                            this.enemyKind[this.randomRange(0, 14)] = 3;
                        }
                    }
                    // The kill count, 1 to 14, at which a bonus charge icon appears. updateEnemies
                    // compares it with vars[5] after each kill.
                    this.waveTarget = this.randomRange(1, 15);
                    // The kill count, 1 to 14, at which the healing pickup appears, also checked
                    // in updateEnemies.
                    this.game.vars[30] = this.randomRange(1, 15);
                    break;
                }
                case 1: {
                    this.loadEffectImage(0);
                    break;
                }
                case 2: {
                    // Each step loads a small batch, so the load is spread over frames and the bar
                    // can advance between them.
                    this.game.loadImageSet(this.swordSideImages, "/battle/img_sgumgi.dat", 1);
                    try {
                        this.swordImages[0] = Image.createImage("/sword0.png");
                        this.swordImages[1] = Image.createImage("/sword1.png");
                        this.swordImages[2] = Image.createImage("/sword2.png");
                        this.swordImages[3] = Image.createImage("/sword3.png");
                        this.swordImages[4] = Image.createImage("/sword4.png");
                        this.swordImages[5] = Image.createImage("/sword5.png");
                        this.swordImages[6] = Image.createImage("/sword6.png");
                    }
                    catch (Exception ex) {}
                    break;
                }
                case 3: {
                    this.game.loadImageSet(this.heroSideImages, "/battle/img_shero.dat", 2);
                    try {
                        this.heroImages[0] = Image.createImage("/jang0.png");
                        this.heroImages[1] = Image.createImage("/jang1.png");
                        this.heroImages[2] = Image.createImage("/jang2.png");
                        this.heroImages[3] = Image.createImage("/jang3.png");
                        this.heroImages[4] = Image.createImage("/jang4.png");
                    }
                    catch (Exception ex2) {}
                    break;
                }
                case 4: {
                    this.game.loadImageSet(this.numberImages, "/img_LargeNum.dat", 3);
                    break;
                }
                case 5: {
                    this.game.loadImageSet(this.damageImages, "/battle/img_damage.dat", 5);
                    break;
                }
                case 6: {
                    this.game.loadImageSet(this.explodeImages, "/battle/img_explode.dat", 0);
                    this.game.loadImageSet(this.comboImages, "/battle/img_DDR.dat", 4);
                    break;
                }
                case 7: {
                    this.loadEnemyImages();
                    break;
                }
                case 8: {
                    this.loadBattleImages();
                    break;
                }
                case 9: {
                    this.loadFaceImages();
                    this.setState(0);
                    break;
                }
            }
            // The loading screen is a red fill over the play area, a black track 100 px wide, a
            // white outline and a green fill 10 px per finished step.
            this.graphics.setColor(229, 0, 0);
            this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.centerY + 64);
            this.graphics.setColor(0);
            this.graphics.fillRect(GameCanvas.centerX - 49, GameCanvas.centerY + 28, 100, 4);
            this.graphics.setColor(16777215);
            this.graphics.setFont(BattleCanvas.defaultFont);
            // 16 | 4 is TOP | LEFT in MIDP Graphics anchor terms. The same values appear
            // throughout this class.
            this.graphics.drawString("正在加载...", GameCanvas.centerX - 50, GameCanvas.centerY + 14 - 5, 16 | 4);
            this.graphics.drawRect(GameCanvas.centerX - 50, GameCanvas.centerY + 27, 101, 5);
            this.graphics.setColor(0, 255, 0);
            this.graphics.fillRect(GameCanvas.centerX - 49, GameCanvas.centerY + 28, this.initStep * 10, 4);
            // 1 | 0x2 is HCENTER | VCENTER, so both images are centered on the given point.
            this.graphics.drawImage(this.loadingImages[0], GameCanvas.centerX, GameCanvas.centerY - 25, 1 | 0x2);
            this.graphics.drawImage(this.loadingImages[1], GameCanvas.centerX, GameCanvas.centerY + 50, 1 | 0x2);
        }
        else if (this.drawFlag == 1) {
            // Phase 0 is the story screen. It shows the city name, a two-frame hero animation and
            // either a fixed line or a random line.
            if (this.phase == 0) {
                if (this.loadingImages != null) {
                    this.loadingImages = null;
                }
                this.drawBackground();
                this.drawPanel(GameCanvas.centerX - 63, GameCanvas.centerY - 63 + 5, 20);
                // cityNames is indexed from 0 while level starts at 1, hence level - 1.
                this.currentText = GameCanvas.cityNames[GameCanvas.level - 1];
                this.graphics.setFont(Font.getDefaultFont());
                this.graphics.setColor(255, 255, 255);
                this.graphics.drawString(this.currentText, GameCanvas.centerX, GameCanvas.centerY - 61 - 1 + 5, 16 | 1);
                // Odd frames use hero image 1 and shift 3 px left, which makes the hero bob.
                this.graphics.drawImage(this.heroImages[this.counter % 2], GameCanvas.centerX - 3 * (this.counter % 2), GameCanvas.centerY - 15, 1 | 0x2);
                this.graphics.setColor(0);
                this.graphics.fillRect(0, GameCanvas.centerY + 52, GameCanvas.screenWidth, 28);
                this.graphics.setFont(BattleCanvas.defaultFont);
                this.graphics.setColor(16777215);
                // 40 is RIGHT | BOTTOM and 36 is LEFT | BOTTOM, which pins the two soft-key images
                // to the bottom corners.
                this.graphics.drawImage(this.game.okImage, GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
                this.graphics.drawImage(this.game.backImage, 0, GameCanvas.screenHeight, 36);
                if (GameCanvas.level == 15) {
                    this.drawPanel(GameCanvas.centerX - 63, GameCanvas.centerY + 33 - 12, 30);
                    this.graphics.setFont(Font.getDefaultFont());
                    this.graphics.setColor(255, 255, 255);
                    this.currentText = "最后一关你准备好了吗?";
                    this.graphics.drawString(this.currentText, GameCanvas.centerX + 1, GameCanvas.centerY + 39 - 3, 16 | 1);
                }
                else {
                    // storyStep is clamped to 0 to 14 because it indexes levelThresholds and the 15
                    // speakerLines.
                    if (this.game.storyStep > 14) {
                        this.game.storyStep = 14;
                    }
                    if (this.game.storyStep < 0) {
                        this.game.storyStep = 0;
                    }
                    // A battle whose experience count lands exactly on a threshold shows the fixed
                    // line for that threshold instead of a random one. Example: experience 14 with
                    // storyStep 1 becomes 15 in the constructor, and 15 equals levelThresholds[1], so
                    // speakerLines[1] is shown. The next constructor then sees the match and
                    // raises storyStep to 2.
                    if (this.game.experience == this.levelThresholds[this.game.storyStep]) {
                        int textX;
                        int textY;
                        // Steps 2 and 6 use a taller panel placed higher, since their lines need
                        // more room.
                        switch (this.game.storyStep) {
                            case 2:
                            case 6: {
                                this.drawPanel(GameCanvas.centerX - 63, GameCanvas.centerY + 7, 44);
                                textX = -60;
                                textY = 10;
                                break;
                            }
                            default: {
                                this.drawPanel(GameCanvas.centerX - 63, GameCanvas.centerY + 21, 35);
                                textX = -60;
                                textY = 24;
                                break;
                            }
                        }
                        this.graphics.setFont(Font.getDefaultFont());
                        this.graphics.setColor(255, 255, 255);
                        this.game.drawWrappedText(this.graphics, BattleCanvas.speakerLines[this.game.storyStep], textX, textY, 16);
                    }
                    else {
                        // The random line is chosen once per battle, and lineChosen keeps it
                        // stable across frames. Values outside 0 to 28 are forced to 28.
                        if (this.lineChosen == 0) {
                            this.lineIndex = this.game.randomRange(0, 27);
                            this.lineChosen = 1;
                            if (this.lineIndex > 28 || this.lineIndex < 0) {
                                this.lineIndex = 28;
                            }
                        }
                        this.drawPanel(GameCanvas.centerX - 63, GameCanvas.centerY + 21, 35);
                        this.graphics.setFont(Font.getDefaultFont());
                        this.graphics.setColor(255, 255, 255);
                        this.game.drawWrappedText(this.graphics, BattleCanvas.dialogueLines[this.lineIndex], -60, 22, 16);
                    }
                }
            }
            else {
                switch (this.state) {
                    // Intro flash: effectImage is drawn on frames 0 and 2 and blanked on frame 1.
                    // From frame 3 the image is dropped, the spawn counter vars[4] and kill
                    // counter vars[5] are reset and the battle proper starts.
                    case 1: {
                        this.drawBackground();
                        if (this.counter < 3) {
                            if (this.counter % 2 == 0) {
                                this.graphics.drawImage(this.effectImage, GameCanvas.centerX, GameCanvas.centerY, 0x21);
                            }
                            break;
                        }
                        this.effectImage = null;
                        this.game.vars[4] = 0;
                        this.game.vars[5] = 0;
                        this.setState(2);
                        break;
                    }
                    case 2: {
                        this.drawBackground();
                        // vars[3] counts free slots among the five on the field. The spawn check
                        // below uses it.
                        this.game.vars[3] = 0;
                        for (int i = 0; i < 5; ++i) {
                            if (this.enemyHp[i] == -1) {
                                ++this.game.vars[3];
                            }
                        }
                        // Defeat waits until the knockdown has played past frame 9. It rolls the
                        // score back to its value at battle start, takes 20% of the level-up
                        // threshold off experience, refills HP and charges and saves. Example:
                        // stats[10] = 300 removes 60 experience, floored at 0.
                        if (this.game.stats[0] <= 0 && this.animFrame[0] > 9) {
                            this.onImpact();
                            this.game.vars[44] = 1;
                            for (int i = 0; i < 5; ++i) {
                                this.enemyHp[i] = -1;
                                this.enemyAction[i] = (this.game.chance(50) ? 0 : 1);
                            }
                            this.actionCode[0] = 3;
                            this.drawBattlefield();
                            this.game.stats[13] = this.initialScore;
                            this.game.stats[9] -= this.game.stats[10] * 2 / 10;
                            if (this.game.stats[9] < 0) {
                                this.game.stats[9] = 0;
                            }
                            this.game.stats[0] = this.game.stats[6];
                            this.game.stats[16] = 3;
                            this.game.saveGame();
                            this.counter = 0;
                            // The early return skips the HUD and the end of paint, so drawFlag
                            // stays 1 and the next paint draws state 10 without waiting for
                            // getNextState.
                            this.setState(10);
                            return;
                        }
                        // Spawning runs while a slot is free or nothing has spawned yet, and fewer
                        // than 15 are dead. Each free slot takes the next entry of enemyKind,
                        // indexed by the spawn count vars[4].
                        if (this.game.vars[3] != 0 || this.game.vars[4] == 0) {
                            if (this.game.vars[5] < 15) {
                                for (int i = 0; i < 5; ++i) {
                                    if (this.enemyHp[i] == -1) {
                                        // Stops once the 15th enemy has spawned, so at most 15
                                        // enemies appear per battle.
                                        if (this.game.vars[4] == 15) {
                                            break;
                                        }
                                        // Starts the enemy 30 px outside the walking band on a
                                        // random side. The wander target is at the band's edge, so
                                        // the enemy walks in.
                                        this.enemyX[i] = (this.game.chance(50) ? (this.minX - 30) : (this.maxX + 30));
                                        this.enemyY[i] = this.randomRange(this.minY, this.maxY);
                                        this.enemyWanderX[i] = (this.game.chance(50) ? this.minX : this.maxX);
                                        this.enemyWanderY[i] = this.randomRange(this.minY, this.maxY);
                                        this.enemyAction[i] = (this.game.chance(50) ? 0 : 1);
                                        this.enemyPhase[i] = 0;
                                        this.spawnEnemy(this.enemyKind[this.game.vars[4]], i);
                                        ++this.game.vars[4];
                                    }
                                }
                                this.idleTicks = 0;
                            }
                            else if (this.game.vars[5] == 15 && this.checkWaveReady() == 1) {
                                this.onStageClear();
                                this.setState(12);
                                return;
                            }
                        }
                        // vars[20] is the frame count of the level-up popup. While it runs, the
                        // hero and the enemies are frozen.
                        if (this.game.vars[20] == 0) {
                            this.updatePlayer();
                            this.updateEnemies();
                        }
                        this.drawBattlefield();
                        // vars[21] is zeroed by each kill in updateEnemies, so the kill count
                        // appears at the top right for 5 frames after every kill.
                        if (this.game.vars[21] < 5) {
                            ++this.game.vars[21];
                            this.drawNumber(GameCanvas.screenWidth - 28, GameCanvas.centerY + 24, this.game.stats[13]);
                            this.graphics.drawImage(this.countImage, GameCanvas.screenWidth - 18, GameCanvas.centerY + 27, 16 | 4);
                        }
                        // stats[14] holds the id of the last landed move (1 to 7). Ids 3 to 7 are
                        // latched into vars[8] for display, and vars[9] = 1 starts a fade.
                        if (this.game.stats[14] != 0 && this.game.stats[14] != 1 && this.game.stats[14] != 2) {
                            for (int i = 0; i < 4; ++i) {
                                this.graphics.drawImage(this.numberImages[10], 11 - i * 3, 17, 16 | 4);
                            }
                            this.game.vars[8] = this.game.stats[14];
                            this.game.vars[9] = 1;
                            this.drawCoinIcon();
                            this.drawStatusNumber();
                        }
                        else {
                            // After the hits stop, vars[9] steps 1, 2, 3, 4 over four frames, so
                            // the last id lingers before vars[8], vars[9] and stats[14] are
                            // cleared.
                            switch (this.game.vars[9]) {
                                case 1: {
                                    this.graphics.drawImage(this.numberImages[10], 11, 17, 16 | 4);
                                    this.drawCoinIcon();
                                    this.drawStatusNumber();
                                    this.game.vars[9] = 2;
                                    break;
                                }
                                case 2: {
                                    this.drawCoinIcon();
                                    this.drawStatusNumber();
                                    this.game.vars[9] = 3;
                                    break;
                                }
                                case 3: {
                                    this.drawCoinIcon();
                                    this.drawStatusNumber();
                                    this.game.vars[9] = 4;
                                    break;
                                }
                                case 4: {
                                    this.drawCoinIcon();
                                    this.drawStatusNumber();
                                    this.game.vars[8] = 0;
                                    this.game.vars[9] = 0;
                                    this.game.stats[14] = 0;
                                    break;
                                }
                            }
                        }
                        this.drawStatusIcons();
                        // vars[19] is set on level-up. The popup rises 5 px per frame for its
                        // first five frames and then holds for three more, eight frames in all.
                        if (this.game.vars[19] == 1) {
                            if (this.game.vars[20] == 0) {
                                this.onEnter();
                                this.animTick = 0;
                            }
                            // animTick reaches 5 by the fifth frame, so the image ends 25 px above
                            // its start.
                            if (this.game.vars[20] < 5) {
                                ++this.animTick;
                            }
                            this.loadEffectImage(1);
                            // Near either screen edge the image is anchored to that edge (RIGHT |
                            // TOP or LEFT | TOP) instead of centered on the hero, so it stays on
                            // screen.
                            if (this.actorX[0] > GameCanvas.screenWidth - 30) {
                                this.graphics.drawImage(this.effectImage, GameCanvas.screenWidth, this.animTick * -5 + this.actorY[0] - 5, 8 | 0x10);
                            }
                            else if (this.actorX[0] < 30) {
                                this.graphics.drawImage(this.effectImage, 0, this.animTick * -5 + this.actorY[0] - 5, 4 | 0x10);
                            }
                            else {
                                this.graphics.drawImage(this.effectImage, this.actorX[0], this.animTick * -5 + this.actorY[0] - 5, 1 | 0x10);
                            }
                            ++this.game.vars[20];
                            if (this.game.vars[20] == 8) {
                                this.game.vars[19] = 0;
                                this.effectImage = null;
                                this.game.vars[20] = 0;
                            }
                        }
                        // Touching the pickup heals 30 HP, capped at max HP, and starts its
                        // three-frame rising animation through vars[35].
                        if (this.game.vars[31] == 1 && this.isInHitZone(this.game.vars[33], this.game.vars[34])) {
                            this.game.vars[35] = 1;
                            this.game.vars[31] = 0;
                            this.specialImage = null;
                            this.game.stats[0] += 30;
                            if (this.game.stats[0] > this.game.stats[6]) {
                                this.game.stats[0] = this.game.stats[6];
                            }
                        }
                        // The bonus icon gives one charge for the star special, up to 3.
                        if (this.bonusVisible == 1 && this.isInHitZone(this.bonusX, this.bonusY)) {
                            this.bonusVisible = 0;
                            if (this.game.stats[16] < 3) {
                                ++this.game.stats[16];
                            }
                        }
                        // The pickup image rises 5 px per frame over vars[36] = 0, 1 and 2, then
                        // clears.
                        if (this.game.vars[35] == 1) {
                            this.loadEffectImage(2);
                            this.graphics.drawImage(this.effectImage, this.actorX[0], -5 * this.game.vars[36] + (this.actorY[0] - 30), 16 | 4);
                            ++this.game.vars[36];
                            if (this.game.vars[36] == 3) {
                                this.game.vars[35] = 0;
                                this.effectImage = null;
                                this.game.vars[36] = 0;
                            }
                        }
                        break;
                    }
                    // Short combo (state 3, set from state 11): enemies still move and
                    // updateCombat plays the lunge. There is no updatePlayer, so queued keys wait.
                    case 3: {
                        this.drawBackground();
                        this.updateEnemies();
                        this.drawBattlefield();
                        this.updateCombat();
                        this.drawStatusIcons();
                        break;
                    }
                    // Long combo (state 4): enemies are frozen and updateMovement plays the
                    // sequence.
                    case 4: {
                        this.drawBackground();
                        this.drawBattlefield();
                        this.updateMovement();
                        break;
                    }
                    // Star special: updateFinale draws before the battlefield, so the sparks lie
                    // under the characters.
                    case 6: {
                        this.drawBackground();
                        this.drawLives();
                        this.updateFinale();
                        this.drawBattlefield();
                        break;
                    }
                    // A type-3 enemy's dash runs inside drawBattlefield. It sets state 2 again
                    // when the dash ends.
                    case 8: {
                        this.drawBackground();
                        this.drawBattlefield();
                        break;
                    }
                    case 10: {
                        // onReset runs once on entering the game-over screen; gameOverCount stays 1
                        // afterward.
                        if (this.gameOverCount == 0) {
                            this.onReset();
                            ++this.gameOverCount;
                        }
                        // Game-over text sits in the top bar. The soft-key strip below the play
                        // area shows the two choices.
                        this.drawTopBar();
                        this.graphics.setColor(255, 255, 255);
                        this.graphics.setFont(BattleCanvas.defaultFont);
                        this.graphics.drawString("哦...我的天哪...", 8, GameCanvas.centerY - 56, 16 | 4);
                        this.graphics.setColor(0);
                        this.graphics.fillRect(0, GameCanvas.centerY + 52 + 5 - 10, GameCanvas.screenWidth, 28);
                        this.graphics.setColor(16777215);
                        this.graphics.drawImage(this.game.okImage, GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
                        this.graphics.drawImage(this.game.backImage, 0, GameCanvas.screenHeight, 36);
                        break;
                    }
                    case 11: {
                        this.drawBackground();
                        this.drawTopBar();
                        // Slot icons are 18 px apart and centered. Three slots start at centerX -
                        // 18, which puts the middle one at centerX. Five slots start at centerX -
                        // 36, which gives -36, -18, 0, +18 and +36.
                        for (int i = 0; i < this.slotCount; ++i) {
                            if (this.game.vars[50 + i] == 0) {
                                this.drawImage(this.comboImages[0], GameCanvas.centerX - ((this.slotCount == 3) ? 18 : 36) + i * 18, 10, 1 | 0x2);
                            }
                            if (this.game.vars[50 + i] == 1) {
                                this.drawRegion(this.comboImages[0], GameCanvas.centerX - ((this.slotCount == 3) ? 18 : 36) + i * 18, 10, 1 | 0x2, 6);
                            }
                            if (this.game.vars[50 + i] == 2) {
                                this.drawRegion(this.comboImages[0], GameCanvas.centerX - ((this.slotCount == 3) ? 18 : 36) + i * 18, 10, 1 | 0x2, 3);
                            }
                            if (this.game.vars[50 + i] == 3) {
                                this.drawRegion(this.comboImages[0], GameCanvas.centerX - ((this.slotCount == 3) ? 18 : 36) + i * 18, 10, 1 | 0x2, 5);
                            }
                            if (this.game.vars[50 + i] == 4) {
                                this.drawImage(this.comboImages[0], GameCanvas.centerX - ((this.slotCount == 3) ? 18 : 36) + i * 18, 10, 1 | 0x2);
                            }
                        }
                        // Once the first key is in, every entered slot is compared with its
                        // target. A match is drawn with the highlight image over the plain icon.
                        if (this.game.vars[55] != 99) {
                            for (int i = 0; i < this.slotIndex + 1; ++i) {
                                if (this.game.vars[50 + i] == this.game.vars[55 + i]) {
                                    if (this.game.vars[55 + i] == 0) {
                                        this.drawImage(this.comboImages[1], GameCanvas.centerX - ((this.slotCount == 3) ? 18 : 36) + i * 18, 10, 1 | 0x2);
                                    }
                                    if (this.game.vars[55 + i] == 1) {
                                        this.drawRegion(this.comboImages[1], GameCanvas.centerX - ((this.slotCount == 3) ? 18 : 36) + i * 18, 10, 1 | 0x2, 6);
                                    }
                                    if (this.game.vars[55 + i] == 2) {
                                        this.drawRegion(this.comboImages[1], GameCanvas.centerX - ((this.slotCount == 3) ? 18 : 36) + i * 18, 10, 1 | 0x2, 3);
                                    }
                                    if (this.game.vars[55 + i] == 3) {
                                        this.drawRegion(this.comboImages[1], GameCanvas.centerX - ((this.slotCount == 3) ? 18 : 36) + i * 18, 10, 1 | 0x2, 5);
                                    }
                                    if (this.game.vars[55 + i] == 4) {
                                        this.drawImage(this.comboImages[1], GameCanvas.centerX - ((this.slotCount == 3) ? 18 : 36) + i * 18, 10, 1 | 0x2);
                                    }
                                }
                                else {
                                    // A mismatch cancels the combo: retreat animation, back to
                                    // state 2, 40 gauge spent if available. pendingSelect 0 keeps
                                    // the success branch below from running.
                                    this.beginRetreat();
                                    this.pendingSelect = 0;
                                    if (this.game.stats[2] >= 40) {
                                        this.game.stats[2] -= 40;
                                    }
                                }
                            }
                        }
                        // The last slot entered with no mismatch completes the combo. 60 or more
                        // gauge buys the long move (state 4) and less buys the short one (state
                        // 3). Example: stats[2] = 50 gives state 3 and leaves 10.
                        if (this.slotIndex == this.slotCount - 1 && this.pendingSelect == 1) {
                            if (this.game.stats[2] >= 60) {
                                this.pendingSelect = 0;
                                this.setState(4);
                                this.actionCode[0] = 50;
                                this.counter = -1;
                                this.game.stats[2] -= 60;
                            }
                            else {
                                this.pendingSelect = 0;
                                this.setState(3);
                                this.actionCode[0] = 51;
                                this.counter = 0;
                                this.game.stats[2] -= 40;
                            }
                        }
                        // counter was zeroed when input opened, so a combo still unfinished after
                        // 15 frames times out and costs 40 gauge like a mismatch.
                        if (this.counter == 15) {
                            this.beginRetreat();
                            if (this.game.stats[2] >= 40) {
                                this.game.stats[2] -= 40;
                            }
                        }
                        this.drawBattlefield();
                        break;
                    }
                    case 12: {
                        this.graphics.setFont(BattleCanvas.defaultFont);
                        this.game.drawBackground(this.graphics);
                        this.graphics.setColor(255, 255, 255);
                        // Rewards are rolled once, on the first frame with resultStep 0. The level
                        // band (stats[5] - 1) / 4, capped at 4, picks the item chance in percent
                        // from itemChanceTable. Rolls up to 16 give grade 0; higher rolls add
                        // rewardBonusTable[roll - 16]. Example: level 9 is band 2 with chance 28.
                        // A roll of 20 gives an item of grade 1, worth (1 + 1) * 10 = 20 extra
                        // money.
                        if (this.game.resultStep == 0) {
                            // randomRange(0, 100) gives 0 to 99, so the chance table values act as
                            // percentages.
                            final int roll = this.randomRange(0, 100);
                            int band = (this.game.stats[5] - 1) / 4;
                            if (band > 4) {
                                band = 4;
                            }
                            if (roll < BattleCanvas.itemChanceTable[band]) {
                                final int itemBase = this.randomRange(0, 6) * 5;
                                this.game.vars[43] = itemBase;
                                if (roll > 16) {
                                    this.game.vars[43] = itemBase + BattleCanvas.rewardBonusTable[roll - 16];
                                }
                                this.game.vars[37] = 1;
                                this.itemSelectPhase = 0;
                            }
                            // shownMoney starts at the old money and counts up one per frame to
                            // the new total for display. Money always gains 15 plus the item
                            // value.
                            this.game.shownMoney = this.game.money;
                            this.pendingScore = ((this.game.vars[43] != 99) ? ((this.game.vars[43] % 5 + 1) * 10) : 0);
                            this.game.money = this.game.money + 15 + this.pendingScore;
                            this.game.resultStep = 1;
                            // Progress is experience as a percentage of 189. Example: experience
                            // 63 gives 6300 / 189 = 33%.
                            this.percentDone = this.game.experience * 100 / 189;
                        }
                        // The count waits for the item box to be closed. With no item rolled,
                        // itemSelectPhase keeps the 1 from load step 0, so counting starts at
                        // once.
                        if (this.itemSelectPhase == 1) {
                            if (this.game.money > this.game.shownMoney) {
                                ++this.game.shownMoney;
                            }
                            else {
                                this.game.resultStep = 2;
                            }
                        }
                        this.graphics.drawString("杀敌", GameCanvas.centerX - 50, 45, 16 | 4);
                        this.graphics.drawString("道具", GameCanvas.centerX - 50, 62, 16 | 4);
                        this.graphics.drawString("得分", GameCanvas.centerX - 50, 79, 16 | 4);
                        this.graphics.drawString("进度", GameCanvas.centerX - 50, 96, 16 | 4);
                        this.graphics.setColor(255, 255, 0);
                        this.graphics.drawString("总分", GameCanvas.centerX, 24, 16 | 1);
                        // 16 | 8 is TOP | RIGHT, so the numbers are right-aligned at centerX + 45.
                        // Item value and money are shown times 10.
                        this.graphics.drawString(new Integer(this.game.stats[13]).toString(), GameCanvas.centerX + 45, 45, 16 | 8);
                        this.graphics.drawString(new Integer(this.pendingScore * 10).toString(), GameCanvas.centerX + 45, 62, 16 | 8);
                        this.graphics.drawString(new Integer(this.game.shownMoney * 10).toString(), GameCanvas.centerX + 45, 79, 16 | 8);
                        this.graphics.drawString(new Integer(this.percentDone).toString() + "%", GameCanvas.centerX + 45, 96, 16 | 8);
                        this.graphics.setColor(16777215);
                        this.graphics.drawString("请按5键...", GameCanvas.centerX, 4, 16 | 1);
                        if (this.itemSelectPhase == 0) {
                            this.graphics.setColor(192, 160, 0);
                            this.graphics.drawRect(GameCanvas.centerX - 55, GameCanvas.centerY - 13, 108, 24);
                            this.graphics.setColor(255, 255, 0);
                            this.graphics.drawRect(GameCanvas.centerX - 56, GameCanvas.centerY - 14, 110, 26);
                            this.graphics.setColor(0, 64, 128);
                            this.graphics.fillRect(GameCanvas.centerX - 54, GameCanvas.centerY - 12, 107, 23);
                            // Rolled codes are at most 25 + 4 = 29, so this keeps the caption
                            // lookup in 0 to 29.
                            if (this.game.vars[43] < 0 || this.game.vars[43] > 29) {
                                this.game.vars[43] = 1;
                            }
                            this.game.setCaption(this.game.vars[43]);
                            this.graphics.setColor(255, 255, 255);
                            this.graphics.drawString(this.game.caption, GameCanvas.centerX, GameCanvas.centerY - 4 - 5, 16 | 1);
                        }
                        break;
                    }
                    // The pause menu is drawn over a frozen battlefield. No update methods run in
                    // this state.
                    case 15: {
                        this.drawBackground();
                        this.drawBattlefield();
                        this.game.drawScreen(this.graphics, this.game.menuDepth, this.game.pendingCommand, 0);
                        break;
                    }
                    case 16: {
                        // The save message is drawn for frames 0 to 3. On the first frame after 3
                        // the game saves and the next screen is set.
                        if (this.counter > 3) {
                            this.game.saveGame();
                            this.game.setScreen(150);
                        }
                        this.clearScreen();
                        this.graphics.setColor(16777215);
                        this.graphics.setFont(BattleCanvas.defaultFont);
                        this.graphics.drawString("游戏保存", GameCanvas.centerX - 29, GameCanvas.centerY - 9 + 15, 16 | 4);
                        break;
                    }
                    // Any state without its own case switches to the result screen.
                    default: {
                        this.setState(12);
                        break;
                    }
                }
                if (this.state == 2 || this.state == 3 || this.state == 8) {
                    if (this.state != 1 && this.state != 10) {
                        // The HP bar is 1 px per 5 HP. Above 500 the bar shows the rest and a
                        // number counts the full 500s. Example: HP 730 gives 230 * 10 / 50 = 46 px
                        // and a multiplier of 1.
                        if (this.game.stats[0] >= 0) {
                            if (this.game.stats[0] > 500) {
                                this.game.vars[15] = this.game.stats[0] % 500 * 10 / 50;
                                this.game.vars[16] = this.game.stats[0] / 500;
                            }
                            else {
                                this.game.vars[15] = this.game.stats[0] * 10 / 50;
                                this.game.vars[16] = 0;
                            }
                            // The frame of the bar grows with max HP but stops at 100 px, the
                            // width of 500 HP.
                            if (this.game.stats[6] > 500) {
                                this.game.vars[14] = 100;
                            }
                            else {
                                this.game.vars[14] = this.game.stats[6] * 10 / 50;
                            }
                            this.graphics.setColor(128, 0, 0);
                            this.graphics.fillRect(17, GameCanvas.centerY + 39, this.game.vars[14], 2);
                            // While the hero is being hit the bar turns orange. Otherwise it is
                            // cyan over a blue line.
                            if (this.actionCode[0] == 2) {
                                this.graphics.setColor(255, 64, 0);
                                this.graphics.fillRect(17, GameCanvas.centerY + 39, this.game.vars[15], 2);
                            }
                            else {
                                this.graphics.setColor(0, 255, 255);
                                this.graphics.fillRect(17, GameCanvas.centerY + 39, this.game.vars[15], 2);
                                this.graphics.setColor(0, 0, 255);
                                this.graphics.fillRect(17, GameCanvas.centerY + 40, this.game.vars[15], 1);
                            }
                            this.graphics.setColor(0, 0, 0);
                            this.graphics.drawRect(17, GameCanvas.centerY + 38, this.game.vars[14], 3);
                            this.graphics.drawImage(this.faceImages[1], 3, GameCanvas.centerY + 38, 16 | 4);
                            if (this.game.vars[16] != 0) {
                                this.drawNumber(GameCanvas.screenWidth - 8, GameCanvas.centerY + 48, this.game.vars[16]);
                            }
                            this.graphics.drawRect(2, GameCanvas.centerY + 37, 13, 13);
                        }
                        // The gauge (0 to 120) maps to 0 to 30 px, with the colour rising every 10
                        // px. Example: stats[2] = 60 gives 15 px, drawn in the middle tier with
                        // the first 10 px repainted in the lowest-tier colours.
                        this.game.vars[17] = this.game.stats[2] * 30 / 120;
                        if (this.game.vars[17] < 10) {
                            this.graphics.setColor(255, 255, 255);
                            this.graphics.drawLine(18, GameCanvas.centerY + 46, 17 + this.game.vars[17], GameCanvas.centerY + 46);
                            this.graphics.setColor(255, 255, 0);
                            this.graphics.fillRect(18, GameCanvas.centerY + 47, this.game.vars[17] - 1, 1);
                        }
                        else if (this.game.vars[17] < 20) {
                            this.graphics.setColor(255, 255, 0);
                            this.graphics.drawLine(18, GameCanvas.centerY + 46, 17 + this.game.vars[17], GameCanvas.centerY + 46);
                            this.graphics.setColor(255, 160, 0);
                            this.graphics.fillRect(18, GameCanvas.centerY + 47, this.game.vars[17] - 1, 1);
                            this.graphics.setColor(255, 255, 255);
                            this.graphics.drawLine(18, GameCanvas.centerY + 46, 27, GameCanvas.centerY + 46);
                            this.graphics.setColor(255, 255, 0);
                            this.graphics.fillRect(18, GameCanvas.centerY + 47, 9, 1);
                            if (this.counter % 2 == 0) {}
                        }
                        else if (this.game.vars[17] <= 30) {
                            this.graphics.setColor(255, 160, 0);
                            this.graphics.drawLine(18, GameCanvas.centerY + 46, 17 + this.game.vars[17], GameCanvas.centerY + 46);
                            this.graphics.setColor(255, 0, 0);
                            this.graphics.fillRect(18, GameCanvas.centerY + 47, this.game.vars[17] - 1, 1);
                            this.graphics.setColor(255, 255, 0);
                            this.graphics.drawLine(28, GameCanvas.centerY + 46, 37, GameCanvas.centerY + 46);
                            this.graphics.setColor(255, 160, 0);
                            this.graphics.fillRect(28, GameCanvas.centerY + 64 - 17, 9, 1);
                            this.graphics.setColor(255, 255, 255);
                            this.graphics.drawLine(18, GameCanvas.centerY + 46, 27, GameCanvas.centerY + 46);
                            this.graphics.setColor(255, 255, 0);
                            this.graphics.fillRect(18, GameCanvas.centerY + 47, 9, 1);
                        }
                        this.graphics.setColor(0, 0, 0);
                        this.graphics.drawRect(17, GameCanvas.centerY + 45, 30, 3);
                        this.graphics.setColor(128, 0, 0);
                        this.graphics.fillRect(97, GameCanvas.centerY + 46, 20, 2);
                        // The experience bar is 20 px wide and scaled by stats[10], so stats[10]
                        // must not be zero. Example: 150 of 300 gives 10 px. stats[11] serves as
                        // scratch for the width.
                        if (this.game.stats[9] > 0) {
                            this.game.stats[11] = this.game.stats[9] * 20 / this.game.stats[10];
                            this.graphics.setColor(192, 255, 0);
                            this.graphics.drawLine(97, GameCanvas.centerY + 64 - 18, 97 + this.game.stats[11], GameCanvas.centerY + 64 - 18);
                            this.graphics.setColor(0, 192, 0);
                            this.graphics.fillRect(97, GameCanvas.centerY + 64 - 17, this.game.stats[11], 1);
                        }
                        this.graphics.setColor(0, 0, 0);
                        this.graphics.drawRect(97, GameCanvas.centerY + 64 - 19, 20, 3);
                        // The target's bar uses current HP at index i and the maximum at i + 15,
                        // at 1 px per 5 HP. Example: a type-2 enemy with 120 of 200 gets a 40 px
                        // frame filled 24 px.
                        if (this.enemyHp[this.targetIndex] >= 0) {
                            this.game.vars[11] = this.enemyHp[this.targetIndex] * 10 / 50;
                            this.game.vars[10] = this.enemyHp[this.targetIndex + 15] * 10 / 50;
                            // Types 0 and 1 use face 0. Types 2 and 3 use face 2.
                            switch (this.enemyType[this.targetIndex]) {
                                case 0:
                                case 1: {
                                    this.game.vars[13] = 0;
                                    break;
                                }
                                case 2:
                                case 3: {
                                    this.game.vars[13] = 2;
                                    break;
                                }
                            }
                            this.graphics.setColor(128, 0, 0);
                            this.graphics.fillRect(17, GameCanvas.centerY - 64 + 2 + 7, this.game.vars[10], 4);
                            this.graphics.setColor(255, 160, 0);
                            this.graphics.drawLine(17, GameCanvas.centerY - 64 + 3 + 7, 17 + this.game.vars[11], GameCanvas.centerY - 64 + 3 + 7);
                            this.graphics.setColor(255, 0, 0);
                            this.graphics.fillRect(17, GameCanvas.centerY - 64 + 4 + 7, this.game.vars[11], 1);
                            this.graphics.setColor(0, 0, 0);
                            this.graphics.drawRect(17, GameCanvas.centerY - 64 + 2 + 7, this.game.vars[10], 4);
                            this.graphics.drawImage(this.faceImages[this.game.vars[13]], 3, GameCanvas.centerY - 64 + 2 + 7, 16 | 4);
                            this.graphics.drawRect(2, GameCanvas.centerY - 64 + 1 + 7, 13, 13);
                        }
                    }
                    this.drawLives();
                }
            }
            // Zeroing drawFlag lets getNextState advance counter again. A paint without a pending
            // frame draws nothing.
            this.drawFlag = 0;
        }
        // Re-arms input for the next key, so keys are taken in step with drawn frames.
        this.setInputPending();
    }

    /**
     * kind is the spawn kind (0 to 3) and idx the slot. The stat row is (difficulty - 1) * 3, so
     * difficulty must be 1 to 3 for the 9-entry tables. Kinds 0 and 1 pick type 0 or 1 at random
     * and share column 0. Example: difficulty 2, kind 2 reads enemyHpTable[4] = 200. The maximum
     * is copied to index idx + 15 for the HP bar.
     */
    public void spawnEnemy(final int kind, final int idx) {
        // The position is rolled again off-screen on a random side, and the action resets to
        // walking frame 0.
        this.enemyX[idx] = (this.game.chance(50) ? (this.minX - 30) : (this.maxX + 30));
        this.enemyY[idx] = this.randomRange(this.minY, this.maxY);
        this.enemyAction[idx] = 0;
        final int row = (this.difficulty - 1) * 3;
        switch (kind) {
            case 0:
            case 1: {
                if (this.game.chance(50)) {
                    this.enemyType[idx] = 1;
                }
                else {
                    this.enemyType[idx] = 0;
                }
                this.enemyHp[idx] = BattleCanvas.enemyHpTable[row];
                this.enemyHp[idx + 15] = BattleCanvas.enemyHpTable[row];
                break;
            }
            case 2: {
                this.enemyType[idx] = 2;
                this.enemyHp[idx] = BattleCanvas.enemyHpTable[row + 1];
                this.enemyHp[idx + 15] = BattleCanvas.enemyHpTable[row + 1];
                break;
            }
            case 3: {
                this.enemyType[idx] = 3;
                this.enemyHp[idx] = BattleCanvas.enemyHpTable[row + 2];
                this.enemyHp[idx + 15] = BattleCanvas.enemyHpTable[row + 2];
                break;
            }
        }
    }
    
    /**
     * Action 60 shows a short dot animation in updatePlayer. Both pendingAction entries are 60, so
     * with an empty queue applyCommand keeps the hero in it until updatePlayer resets him after
     * frame 2.
     */
    public void beginRetreat() {
        this.setState(2);
        this.animFrame[0] = 0;
        this.actionCode[0] = 60;
        this.pendingAction[1] = 60;
        this.pendingAction[0] = 60;
    }
    
    /**
     * A black strip with an outline, used for text on the game-over and combo-input screens.
     */
    public void drawTopBar() {
        this.graphics.setColor(0, 0, 0);
        this.graphics.fillRect(2, 1, GameCanvas.screenWidth - 4, 19);
        this.graphics.setColor(255, 192, 128);
        this.graphics.drawRect(2, 1, GameCanvas.screenWidth - 4, 19);
    }
    
    /**
     * Draws the scene as horizontal colour bands from centerY - 64 downward, with the ground image
     * at centerY - 43.
     */
    public void drawBackground() {
        this.graphics.setColor(0, 0, 255);
        this.graphics.fillRect(0, GameCanvas.centerY - 64, GameCanvas.screenWidth, 10);
        this.graphics.setColor(0, 64, 255);
        this.graphics.fillRect(0, GameCanvas.centerY - 64 + 10, GameCanvas.screenWidth, 10);
        this.graphics.setColor(0, 128, 255);
        this.graphics.fillRect(0, GameCanvas.centerY - 64 + 20, GameCanvas.screenWidth, 25);
        this.graphics.drawImage(this.groundImage, 0, GameCanvas.centerY - 43, 16 | 4);
        this.graphics.setColor(0, 128, 0);
        this.graphics.fillRect(0, GameCanvas.centerY - 64 + 45, GameCanvas.screenWidth, 20);
        this.graphics.setColor(0, 160, 0);
        this.graphics.fillRect(0, GameCanvas.centerY - 64 + 65, GameCanvas.screenWidth, 40);
        this.graphics.setColor(0, 192, 0);
        this.graphics.fillRect(0, GameCanvas.centerY - 64 + 105, GameCanvas.screenWidth, 50);
        this.graphics.setColor(128, 224, 0);
        // The last band starts at centerY + 91 and is centerY - 91 tall, so it ends at 2 *
        // centerY.
        this.graphics.fillRect(0, GameCanvas.centerY - 64 + 155, GameCanvas.screenWidth, GameCanvas.centerY + 64 - 155);
        this.graphics.drawImage(this.game.backImage, 0, GameCanvas.screenHeight, 36);
    }
    
    public void drawCoinIcon() {
        this.graphics.drawImage(this.hudImages[0], 28, GameCanvas.centerY - 45, 16 | 4);
    }
    
    /**
     * The move id in vars[8] is drawn with its last digit at x 16.
     */
    public void drawStatusNumber() {
        this.drawNumber(16, GameCanvas.centerY - 64 + 17, this.game.vars[8]);
    }
    
    /**
     * vars[22] is the hit count of the current attack. It is shown while nonzero and copied to
     * vars[23].
     */
    public void drawStatusIcons() {
        if (this.game.vars[22] != 0) {
            for (int i = 0; i < 4; ++i) {
                this.graphics.drawImage(this.numberImages[10], 11 - i * 3, GameCanvas.centerY - 64 + 32, 16 | 4);
            }
            this.game.vars[23] = this.game.vars[22];
            this.drawSecondIcon();
            this.drawComboNumberBottom();
        }
        else if (this.game.vars[23] != 0) {
            this.graphics.drawImage(this.numberImages[10], 11, GameCanvas.centerY - 64 + 32, 16 | 4);
            this.drawSecondIcon();
            this.drawComboNumberBottom();
            this.game.vars[23] = 0;
            this.game.vars[22] = 0;
        }
    }
    
    public void drawSecondIcon() {
        this.graphics.drawImage(this.hudImages[1], 28, GameCanvas.centerY - 33, 16 | 4);
    }
    
    public void drawComboNumberBottom() {
        this.drawNumber(16, GameCanvas.centerY - 64 + 32, this.game.vars[23]);
    }
    
    /**
     * Returns 1 unless the healing pickup (vars[31]) or a rolled item (vars[37]) is pending. In
     * that case idleTicks counts calls and 1 comes back only on the call where it reaches exactly
     * 20.
     */
    public int checkWaveReady() {
        this.game.vars[78] = 1;
        if (this.game.vars[31] == 1 || this.game.vars[37] == 1) {
            ++this.idleTicks;
            if (this.idleTicks == 20) {
                this.game.vars[78] = 1;
            }
            else {
                this.game.vars[78] = 0;
            }
        }
        return this.game.vars[78];
    }

    /**
     * Runs once per battle frame. A retreat or knockdown is handled first and ends the frame.
     * Otherwise the head of the queue becomes pendingAction, the chosen action moves the hero, and
     * any attack action is tested against each of the five enemies.
     */
    public void updatePlayer() {
        // Retreat: draws one to three dots over the hero on frames 0 to 2 and then returns to
        // idle. The queue is cleared each frame, so presses made during it are dropped.
        if (this.actionCode[0] == 60) {
            if (this.animFrame[0] > 2) {
                this.animFrame[0] = 0;
                this.resetAction();
            }
            else {
                for (int i = 0; i < this.animFrame[0] + 1; ++i) {
                    this.graphics.drawImage(this.comboImages[2], this.actorX[0] - 10 + i * 5, this.actorY[0] - 40, 16 | 4);
                }
            }
            // Clearing here drops any key pressed during the retreat.
            this.clearQueue();
        }
        else if (this.actionCode[0] == 3 || this.actionCode[0] == 2 && this.animFrame[0] >= 3) {
            if (this.animFrame[0] == 6) {
                this.actionCode[0] = 3;
            }
            else if (this.animFrame[0] > 15) {
                this.animFrame[0] = 0;
                this.actionCode[0] = 0;
            }
            ++this.animFrame[0];
            this.clearQueue();
            return;
        }
        // Peeks instead of dequeuing because applyCommand decides whether the press is consumed,
        // cleared or kept to drive the next chain step.
        this.applyCommand(this.peekQueue());
        switch (this.pendingAction[0]) {
            case 0: {
                // A press against the current facing only turns the hero while standing or
                // walking. The next press moves him.
                if (this.facing == 1 && (this.actionCode[0] == 0 || this.actionCode[0] == 1)) {
                    this.facing = 0;
                    break;
                }
                // Steps 5 px and clamps to the band. The action toggles between 0 and 1 each step
                // to alternate two walk frames.
                if (this.actorX[0] + 5 < this.maxX) {
                    this.actorX[0] += 5;
                }
                else {
                    this.actorX[0] = this.maxX;
                }
                this.facing = 0;
                if (this.actionCode[0] == 0) {
                    this.actionCode[0] = 1;
                }
                else {
                    this.actionCode[0] = 0;
                }
                this.animFrame[0] = 0;
                break;
            }
            case 1: {
                if (this.facing == 0 && (this.actionCode[0] == 0 || this.actionCode[0] == 1)) {
                    this.facing = 1;
                    break;
                }
                if (this.actorX[0] - 5 > this.minX) {
                    this.actorX[0] -= 5;
                }
                else {
                    this.actorX[0] = this.minX;
                }
                this.facing = 1;
                if (this.actionCode[0] == 0) {
                    this.actionCode[0] = 1;
                }
                else {
                    this.actionCode[0] = 0;
                }
                this.animFrame[0] = 0;
                break;
            }
            case 2: {
                // Vertical steps are 4 px, clamped to minY and maxY.
                if (this.actorY[0] - 4 > this.minY) {
                    this.actorY[0] -= 4;
                }
                else {
                    this.actorY[0] = this.minY;
                }
                if (this.actionCode[0] == 0) {
                    this.actionCode[0] = 1;
                }
                else {
                    this.actionCode[0] = 0;
                }
                this.animFrame[0] = 0;
                break;
            }
            case 3: {
                if (this.actorY[0] + 4 < this.maxY) {
                    this.actorY[0] += 4;
                }
                else {
                    this.actorY[0] = this.maxY;
                }
                if (this.actionCode[0] == 0) {
                    this.actionCode[0] = 1;
                }
                else {
                    this.actionCode[0] = 0;
                }
                this.animFrame[0] = 0;
                break;
            }
            // Stop keeps action 20 and otherwise returns to standing.
            case 6: {
                if (this.actionCode[0] != 20) {
                    this.actionCode[0] = 0;
                }
                break;
            }
            // Charging: the gauge rises at the end of this method.
            case 7: {
                this.actionCode[0] = 7;
                break;
            }
            // Attack steps lunge the hero forward by 4, 7 or 12 px through the step helpers. The
            // chosen code becomes actionCode, which the hit test below reads.
            case 30: {
                this.actionCode[0] = 30;
                this.stepHeroSmall();
                break;
            }
            case 31: {
                this.actionCode[0] = 31;
                this.stepHeroMedium();
                break;
            }
            case 32: {
                this.actionCode[0] = 32;
                this.stepHeroLarge();
                break;
            }
            case 70: {
                this.actionCode[0] = 70;
                this.stepHeroSmall();
                break;
            }
            case 71: {
                this.actionCode[0] = 71;
                this.stepHeroMedium();
                break;
            }
            case 72: {
                this.actionCode[0] = 72;
                this.stepHeroMedium();
                break;
            }
            // 73 sets no lunge and, like 72, is absent from the hit list below, so neither deals
            // damage.
            case 73: {
                this.actionCode[0] = 73;
                break;
            }
            case 76: {
                this.actionCode[0] = 76;
                this.stepHeroLarge();
                break;
            }
            case 77: {
                this.actionCode[0] = 77;
                this.stepHeroMedium();
                break;
            }
            case 78: {
                this.actionCode[0] = 78;
                this.stepHeroMedium();
                break;
            }
            case 79: {
                this.actionCode[0] = 79;
                this.stepHeroMedium();
                break;
            }
            case 80: {
                this.actionCode[0] = 80;
                this.stepHeroLarge();
                break;
            }
        }
        // Only these codes hit. Each frame that an attack code is active, the test runs for every
        // one of the five slots.
        switch (this.actionCode[0]) {
            case 30:
            case 31:
            case 32:
            case 70:
            case 71:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80: {
                for (int i = 0; i < 5; ++i) {
                    // An enemy counts as hit when it is within 4 px of the hero's y and from 10 px
                    // behind to 35 px ahead of him. Example: facing right at x 60, enemies at x 50
                    // to 94 are hit.
                    if (this.enemyHp[i] != 0 && (this.enemyAction[i] != 3 || this.actionCode[0] == 21 || this.actionCode[0] == 22 || this.actionCode[0] == 23 || this.actionCode[0] == 24)
                            && this.enemyY[i] >= this.actorY[0] - 2 - 2 && this.enemyY[i] <= this.actorY[0] + 2 + 2
                            && (this.facing == 1 && this.enemyX[i] <= this.actorX[0] + 10 && this.enemyX[i] >= this.actorX[0] - 35
                            || this.facing == 0 && this.enemyX[i] >= this.actorX[0] - 10 && this.enemyX[i] < this.actorX[0] + 35)) {
                        switch (this.actionCode[0]) {
                            case 30:
                            case 70: {
                                // Knockback by move: 4 px for the light hits, 12 px for the middle
                                // hits, 7 px for 76 and 80, always away from the hero.
                                this.enemyX[i] = ((this.facing == 1) ? (this.enemyX[i] - 4) : (this.enemyX[i] + 4));
                                break;
                            }
                            case 31:
                            case 32:
                            case 71:
                            case 77:
                            case 78:
                            case 79: {
                                this.enemyX[i] = ((this.facing == 1) ? (this.enemyX[i] - 12) : (this.enemyX[i] + 12));
                                break;
                            }
                            case 76:
                            case 80: {
                                this.enemyX[i] = ((this.facing == 1) ? (this.enemyX[i] - 7) : (this.enemyX[i] + 7));
                                break;
                            }
                        }
                        // vars[62] briefly holds the slot index and is then overwritten with the
                        // damage.
                        this.game.vars[62] = i;
                        this.targetIndex = i;
                        this.game.recountUnits();
                        switch (this.actionCode[0]) {
                            case 30:
                            case 31:
                            case 32: {
                                // The first chain's moves deal half of stats[3]. The rest deal the
                                // full value. vars[72] is added after recountUnits has run.
                                // Example: stats[3] = 21 and vars[72] = 4 give 10 + 4 = 14 or 21 +
                                // 4 = 25. HP is floored at 0.
                                this.game.vars[62] = this.game.stats[3] / 2;
                                this.game.vars[62] += this.game.vars[72];
                                this.enemyHp[i] -= this.game.vars[62];
                                if (this.enemyHp[i] <= 0) {
                                    this.enemyHp[i] = 0;
                                }
                                break;
                            }
                            default: {
                                this.game.vars[62] = this.game.stats[3];
                                this.game.vars[62] += this.game.vars[72];
                                this.enemyHp[i] -= this.game.vars[62];
                                if (this.enemyHp[i] <= 0) {
                                    this.enemyHp[i] = 0;
                                }
                                break;
                            }
                        }
                        // Each landed hit adds one gauge point, up to 120.
                        if (this.game.stats[2] < 120) {
                            ++this.game.stats[2];
                        }
                        this.enemyAction[i] = 2;
                        // Flag 1 (moves 30 and 32) makes drawEnemyFlash end the hit pose with no
                        // spark. Flag 0 shows a spark for one frame.
                        switch (this.actionCode[0]) {
                            case 30:
                            case 32: {
                                this.enemyHitFlag[i] = 1;
                                ++this.enemyHitCount[i];
                                ++this.game.vars[22];
                                break;
                            }
                            default: {
                                this.enemyHitFlag[i] = 0;
                                ++this.enemyHitCount[i];
                                ++this.game.vars[22];
                                break;
                            }
                        }
                        // Records the move id for the HUD number. The finisher 80 also adds 20
                        // gauge, capped at 120.
                        switch (this.actionCode[0]) {
                            case 30: {
                                this.game.stats[14] = 1;
                                break;
                            }
                            case 31: {
                                this.game.stats[14] = 2;
                                break;
                            }
                            case 76: {
                                this.game.stats[14] = 3;
                                break;
                            }
                            case 77: {
                                this.game.stats[14] = 4;
                                break;
                            }
                            case 78: {
                                this.game.stats[14] = 5;
                                break;
                            }
                            case 79: {
                                this.game.stats[14] = 6;
                                break;
                            }
                            case 80: {
                                this.game.stats[14] = 7;
                                this.game.stats[2] += 20;
                                if (this.game.stats[2] > 120) {
                                    this.game.stats[2] = 120;
                                }
                                break;
                            }
                        }
                        // The third hit on a living enemy staggers it (state 3). Moves 31 and 76
                        // to 79 stagger at once. Moves 32, 71 and 80 also knock down (action 3). A
                        // kill always knocks down. Anything else leaves it unstaggered.
                        if (this.enemyHitCount[i] > 2 && this.enemyHp[i] != 0) {
                            this.enemyState[i] = 3;
                            this.enemyHitCount[i] = 0;
                        }
                        else if (this.enemyHitCount[i] < 3 && this.enemyHp[i] != 0 && (this.actionCode[0] == 31 || this.actionCode[0] == 90 || this.actionCode[0] == 76 || this.actionCode[0] == 77
                                || this.actionCode[0] == 78 || this.actionCode[0] == 79)) {
                            this.enemyState[i] = 3;
                            this.enemyHitCount[i] = 0;
                        }
                        else if (this.enemyHitCount[i] < 3 && this.enemyHp[i] != 0 && (this.actionCode[0] == 32 || this.actionCode[0] == 91 || this.actionCode[0] == 71 || this.actionCode[0] == 80)) {
                            this.enemyState[i] = 3;
                            this.enemyAction[i] = 3;
                        }
                        else if (this.enemyHp[i] == 0) {
                            this.enemyState[i] = 3;
                            this.enemyAction[i] = 3;
                        }
                        else {
                            this.enemyState[i] = 0;
                        }
                    }
                }
                break;
            }
            // No attack active: the move id and hit count are cleared, which ends the HUD number
            // and hit display.
            default: {
                this.game.stats[14] = 0;
                this.game.vars[22] = 0;
                break;
            }
        }
        // Charging adds one gauge point per frame. A full gauge ends the charge and returns the
        // hero to standing.
        if (this.actionCode[0] == 7) {
            if (this.game.stats[2] < 120) {
                ++this.game.stats[2];
            }
            else if (this.actionCode[0] == 7) {
                this.actionCode[0] = 0;
            }
        }
        // The frame counter advances every frame that gets this far. The retreat and knockdown
        // branches use it as their timer.
        ++this.animFrame[0];
    }

    /**
     * Turns the head of the queue into pendingAction. [0] is what updatePlayer runs this frame,
     * and [1] remembers the chain position for the next press. cmd == 99 means the queue is empty.
     */
    public void applyCommand(final int cmd) {
        if (cmd != 99) {
            // Any command except 20 to 23 resets vars[6] to 99. drawHitEffect compares vars[6]
            // with slot 0 to 4, so the explosion cannot show after an ordinary command.
            if (cmd != 20 && cmd != 21 && cmd != 22 && cmd != 23) {
                this.game.vars[6] = 99;
            }
            switch (cmd) {
                // Moves, stop and charge clear the queue, so each move press gives one change of
                // direction and extra presses are dropped.
                case 0: {
                    this.pendingAction[1] = 0;
                    this.pendingAction[0] = 0;
                    this.clearQueue();
                    break;
                }
                case 1: {
                    this.pendingAction[1] = 1;
                    this.pendingAction[0] = 1;
                    this.clearQueue();
                    break;
                }
                case 2: {
                    this.pendingAction[1] = 2;
                    this.pendingAction[0] = 2;
                    this.clearQueue();
                    break;
                }
                case 3: {
                    this.pendingAction[1] = 3;
                    this.pendingAction[0] = 3;
                    this.clearQueue();
                    break;
                }
                case 6: {
                    this.pendingAction[1] = 99;
                    this.pendingAction[0] = 6;
                    this.clearQueue();
                    break;
                }
                case 7: {
                    this.pendingAction[1] = 7;
                    this.pendingAction[0] = 7;
                    this.clearQueue();
                    break;
                }
                // With three presses queued: 30 is taken and dequeued, then 31 is taken and
                // dequeued, then the last press stays at the head and drives 32, 33 and the end of
                // the combo over three more frames. With only two presses, the empty queue after
                // 31 resets to idle.
                case 30: {
                    switch (this.pendingAction[1]) {
                        case 30: {
                            // Only the first two steps consume a press. Later steps advance on the
                            // press still waiting at the head.
                            this.pendingAction[1] = 31;
                            this.pendingAction[0] = 31;
                            this.dequeue();
                            break;
                        }
                        case 31: {
                            // Without a dequeue the same press keeps advancing the chain every
                            // frame until endCombo clears it.
                            this.pendingAction[1] = 32;
                            this.pendingAction[0] = 32;
                            break;
                        }
                        case 32: {
                            this.pendingAction[1] = 33;
                            this.pendingAction[0] = 33;
                            break;
                        }
                        case 33: {
                            this.endCombo();
                            break;
                        }
                        default: {
                            this.pendingAction[1] = 30;
                            this.pendingAction[0] = 30;
                            this.dequeue();
                            break;
                        }
                    }
                    break;
                }
                case 60: {
                    this.pendingAction[1] = 60;
                    this.pendingAction[0] = 60;
                    this.clearQueue();
                    break;
                }
                // After a 31 from the first chain, a second-chain press branches into the finisher
                // 76 to 80. Otherwise the chain runs 70, 71, 72, 73 and ends like the first.
                case 70: {
                    switch (this.pendingAction[1]) {
                        // Checked before the default case, so a 70 press during the 31 step
                        // switches chains instead of restarting at 70.
                        case 31: {
                            this.pendingAction[1] = 76;
                            this.pendingAction[0] = 76;
                            break;
                        }
                        case 70: {
                            this.pendingAction[1] = 71;
                            this.pendingAction[0] = 71;
                            this.dequeue();
                            break;
                        }
                        case 71: {
                            this.pendingAction[1] = 72;
                            this.pendingAction[0] = 72;
                            break;
                        }
                        case 72: {
                            this.pendingAction[1] = 73;
                            this.pendingAction[0] = 73;
                            break;
                        }
                        case 73: {
                            this.endCombo();
                            break;
                        }
                        case 76: {
                            this.pendingAction[1] = 77;
                            this.pendingAction[0] = 77;
                            break;
                        }
                        case 77: {
                            this.pendingAction[1] = 78;
                            this.pendingAction[0] = 78;
                            break;
                        }
                        case 78: {
                            this.pendingAction[1] = 79;
                            this.pendingAction[0] = 79;
                            break;
                        }
                        // The finisher ends at 80 and clears the queue, so presses left over
                        // cannot start a new chain at once.
                        case 79: {
                            this.pendingAction[1] = 80;
                            this.pendingAction[0] = 80;
                            this.clearQueue();
                            break;
                        }
                        default: {
                            this.pendingAction[1] = 70;
                            this.pendingAction[0] = 70;
                            this.dequeue();
                            break;
                        }
                    }
                    break;
                }
            }
        }
        else {
            // The queue is empty. Moves 0 to 5 keep pendingAction, so the hero keeps walking until
            // '5' or another command. Charge and retreat are likewise held. Any other state
            // returns to idle.
            switch (this.pendingAction[1]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5: {
                    break;
                }
                // actionCode is zeroed, but pendingAction 7 makes updatePlayer set it to 7 again
                // in the same frame, so the charge continues.
                case 7: {
                    this.actionCode[0] = 0;
                    this.pendingAction[1] = 7;
                    this.pendingAction[0] = 7;
                    break;
                }
                case 60: {
                    this.actionCode[0] = 60;
                    this.pendingAction[1] = 60;
                    this.pendingAction[0] = 60;
                    break;
                }
                // A finished or broken chain with no further press falls back to standing.
                default: {
                    this.resetAction();
                    break;
                }
            }
        }
    }

    /**
     * Moves 4 px in the facing direction (facing 1 is toward smaller x), clamps to the band and
     * restarts the animation frame. The medium and large helpers below do the same with 7 and 12
     * px.
     */
    public void stepHeroSmall() {
        if (this.facing == 1) {
            if (this.actorX[0] - 4 > this.minX) {
                this.actorX[0] -= 4;
            }
            else {
                this.actorX[0] = this.minX;
            }
        }
        else if (this.actorX[0] + 4 < this.maxX) {
            this.actorX[0] += 4;
        }
        else {
            this.actorX[0] = this.maxX;
        }
        this.animFrame[0] = 0;
    }

    public void stepHeroMedium() {
        if (this.facing == 1) {
            if (this.actorX[0] - 7 > this.minX) {
                this.actorX[0] -= 7;
            }
            else {
                this.actorX[0] = this.minX;
            }
        }
        else if (this.actorX[0] + 7 < this.maxX) {
            this.actorX[0] += 7;
        }
        else {
            this.actorX[0] = this.maxX;
        }
        this.animFrame[0] = 0;
    }

    public void stepHeroLarge() {
        if (this.facing == 1) {
            if (this.actorX[0] - 12 > this.minX) {
                this.actorX[0] -= 12;
            }
            else {
                this.actorX[0] = this.minX;
            }
        }
        else if (this.actorX[0] + 12 < this.maxX) {
            this.actorX[0] += 12;
        }
        else {
            this.actorX[0] = this.maxX;
        }
        this.animFrame[0] = 0;
    }

    /**
     * Leaves a knockdown (action 3) in place so the fall animation is not cut short. Only the
     * queue is cleared then.
     */
    public void resetAction() {
        this.clearQueue();
        if (this.actionCode[0] != 3) {
            this.actionCode[0] = 0;
            this.pendingAction[1] = 99;
            this.pendingAction[0] = 6;
        }
    }

    /**
     * Position 99 and pendingAction 99 match no case in updatePlayer, so the hero stays idle until
     * a new press arrives.
     */
    public void endCombo() {
        this.clearQueue();
        this.pendingAction[1] = 99;
        this.pendingAction[0] = 99;
        this.actionCode[0] = 0;
    }

    /**
     * Maps facing 0 to 1 and 1 to 0.
     */
    public int flipDirection(final int direction) {
        return (direction + 1) % 2;
    }

    /**
     * Chooses the hero pose and sword effect for the current action. Example: 31 draws overlay
     * pose 1 (heroImages[4]) with sword frame 1. Attack poses use hero images 3 and 4. Idle, walk
     * and hit use images 0 to 2.
     */
    public void drawPlayerAction() {
        switch (this.actionCode[0]) {
            case 7: {
                this.drawHeroIdle();
                this.drawHeroEffect(this.counter % 3);
                break;
            }
            case 30: {
                this.drawHeroOverlay(0, 0);
                this.drawWeaponEffect(0);
                break;
            }
            case 31: {
                this.drawHeroOverlay(1, 0);
                this.drawWeaponEffect(1);
                break;
            }
            case 32: {
                this.drawHeroOverlay(0, 0);
                this.drawWeaponEffect(6);
                break;
            }
            // The long combo draws no hero here. updateMovement draws him instead.
            case 50: {
                break;
            }
            case 51: {
                this.drawHeroIdle();
                break;
            }
            case 52: {
                this.drawHeroIdle();
                break;
            }
            case 60: {
                this.drawHeroOverlay(1, 0);
                break;
            }
            case 70: {
                this.drawHeroOverlay(0, 0);
                this.drawWeaponEffect(4);
                break;
            }
            case 71: {
                this.drawHeroOverlay(1, 0);
                this.drawWeaponEffect(5);
                break;
            }
            case 72: {
                this.drawHeroOverlay(0, 0);
                this.drawWeaponEffect(6);
                break;
            }
            case 73: {
                this.drawHeroIdle();
                break;
            }
            case 76: {
                this.drawHeroOverlay(0, 0);
                this.drawWeaponEffect(0);
                break;
            }
            case 77: {
                this.drawHeroOverlay(1, 0);
                this.drawWeaponEffect(1);
                break;
            }
            case 78: {
                this.drawHeroOverlay(0, 0);
                this.drawWeaponEffect(4);
                break;
            }
            case 79: {
                this.drawHeroOverlay(1, 0);
                this.drawWeaponEffect(5);
                break;
            }
            case 80: {
                this.drawHeroOverlay(0, 0);
                this.drawWeaponEffect(6);
                break;
            }
            case 100: {
                this.drawHeroOverlay(1, 0);
                break;
            }
            default: {
                // Codes 0 to 2 use the matching hero frame. The knockdown code 3 reuses frame 2.
                if (this.actionCode[0] != 7) {
                    switch (this.actionCode[0]) {
                        case 0:
                        case 1:
                        case 2: {
                            if (this.facing == 0) {
                                // Facing 0 anchors the image at its bottom-right corner and facing
                                // 1 at its bottom-left, with the offset sign flipped, so the
                                // sprite mirrors around actorX. Example: offset -14 puts the right
                                // edge at actorX + 14 or the left edge at actorX - 14.
                                this.graphics.drawImage(this.heroImages[this.actionCode[0]], this.actorX[0] - this.heroXOffsets[this.actionCode[0]], this.actorY[0], 8 | 0x20);
                                break;
                            }
                            this.graphics.drawImage(this.heroSideImages[this.actionCode[0]], this.actorX[0] + this.heroXOffsets[this.actionCode[0]], this.actorY[0], 4 | 0x20);
                            break;
                        }
                        case 3: {
                            if (this.facing == 0) {
                                this.graphics.drawImage(this.heroImages[2], this.actorX[0] - this.heroXOffsets[2], this.actorY[0], 8 | 0x20);
                                break;
                            }
                            this.graphics.drawImage(this.heroSideImages[2], this.actorX[0] + this.heroXOffsets[2], this.actorY[0], 4 | 0x20);
                            break;
                        }
                    }
                }
                // While hit, a spark is drawn beside the hero, alternating between two frames.
                if (this.actionCode[0] == 2) {
                    this.drawHitSpark(this.facing, this.actorX[0], this.actorY[0], this.counter % 2);
                }
                break;
            }
        }
    }

    /**
     * Standing frame 0, mirrored by facing with the same anchors as the walk frames.
     */
    public void drawHeroIdle() {
        if (this.facing == 0) {
            this.graphics.drawImage(this.heroImages[0], this.actorX[0] - this.heroXOffsets[0], this.actorY[0], 8 | 0x20);
        }
        else {
            this.graphics.drawImage(this.heroSideImages[0], this.actorX[0] + this.heroXOffsets[0], this.actorY[0], 4 | 0x20);
        }
    }

    /**
     * Flag 3 keeps the spark on each frame and keeps the enemy in its hit pose until
     * markEnemiesDown knocks it over at the end of the special.
     */
    public void markEnemiesHit() {
        for (int i = 0; i < 5; ++i) {
            if (this.enemyHp[i] > 0) {
                this.enemyAction[i] = 2;
                this.enemyHitFlag[i] = 3;
                this.enemyState[i] = 3;
            }
        }
    }

    /**
     * Ends a screen-wide special by knocking down every enemy still alive. updateEnemies then
     * counts them toward standing up or removal.
     */
    public void markEnemiesDown() {
        for (int i = 0; i < 5; ++i) {
            if (this.enemyHp[i] > 0) {
                this.enemyAction[i] = 3;
            }
        }
    }

    /**
     * One icon per charge, 5 px apart from x 65, in the lower HUD row.
     */
    public void drawLives() {
        if (this.game.stats[16] > 0) {
            for (int n = 0; n < this.game.stats[16]; ++n) {
                this.graphics.drawImage(this.lifeIcon, 65 + n * 5, GameCanvas.centerY + 64 - 19, 16 | 4);
            }
        }
    }

    /**
     * Ends a special: the idle hero is drawn for this frame and the next frame runs state 2.
     */
    public void resetToIdle() {
        this.drawHeroIdle();
        this.setState(2);
        this.actionCode[0] = 0;
    }

    /**
     * Only frames 0 and 1 are drawn; a larger frame draws nothing.
     */
    public void drawHeroEffect(final int frame) {
        if (frame < 2) {
            if (this.facing == 0) {
                this.graphics.drawImage(this.explodeImages[frame], this.actorX[0], this.actorY[0], 0x21);
            }
            else {
                this.graphics.drawImage(this.explodeImages[frame], this.actorX[0], this.actorY[0], 0x21);
            }
            if (this.flipDirection(this.facing) == 1) {
                this.graphics.drawImage(this.explodeImages[frame], this.actorX[0], this.actorY[0], 0x21);
            }
            else {
                this.graphics.drawImage(this.explodeImages[frame], this.actorX[0], this.actorY[0], 0x21);
            }
        }
    }

    /**
     * state holds the battle state number.
     */
    public void setState(final int state) {
        this.state = state;
    }

    /**
     * Black over the play area. drawBattlefield alternates this with fillWhite by counter parity
     * to flash the screen.
     */
    public void clearScreen() {
        this.graphics.setColor(0, 0, 0);
        this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.centerY + 64);
    }

    public void fillWhite() {
        this.graphics.setColor(255, 255, 255);
        this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.centerY + 64);
    }

    /**
     * pose selects hero frame pose + 3, and dx shifts it away from the facing side.
     */
    public void drawHeroOverlay(final int pose, final int dx) {
        if (this.facing == 0) {
            this.graphics.drawImage(this.heroImages[pose + 3], this.actorX[0] - dx - this.heroXOffsets[pose + 3], this.actorY[0], 8 | 0x20);
        }
        else {
            this.graphics.drawImage(this.heroSideImages[pose + 3], this.actorX[0] + dx + this.heroXOffsets[pose + 3], this.actorY[0], 4 | 0x20);
        }
    }

    /**
     * frame picks the sword image and its offset pair, 0 to 6. Facing 0 anchors at top-right and
     * facing 1 at top-left.
     */
    public void drawWeaponEffect(final int frame) {
        if (this.facing == 0) {
            this.graphics.drawImage(this.swordImages[frame], this.actorX[0] - this.effectXOffsets[frame], this.actorY[0] + this.effectYOffsets[frame], 8 | 0x10);
        }
        else {
            this.graphics.drawImage(this.swordSideImages[frame], this.actorX[0] + this.effectXOffsets[frame], this.actorY[0] + this.effectYOffsets[frame], 4 | 0x10);
        }
    }

    /**
     * Short combo timeline by counter: frames 0 to 2 wind up, frames 3 to 9 lunge 7 px and hit
     * every enemy ahead, and later frames return to idle.
     */
    public void updateCombat() {
        switch (this.counter) {
            case 0: {
                this.drawHeroOverlay(0, 0);
                this.drawHeroEffect(0);
                this.game.vars[22] = 0;
                break;
            }
            case 1: {
                this.drawHeroOverlay(0, 0);
                this.drawHeroEffect(1);
                break;
            }
            case 2: {
                this.drawHeroOverlay(0, 0);
                this.drawHeroEffect(2);
                break;
            }
            // Frames 3 to 8 have no break and fall into case 9, so they call both onStop and
            // onPause, while frame 9 calls only onPause.
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                this.game.onStop();
            }
            case 9: {
                this.game.onPause();
                this.stepHeroMedium();
                // frameTable is indexed by counter 3 to 9. Row 0 alternates poses 0 and 1, and row
                // 1 steps the sword through frames 0 to 6.
                this.drawHeroOverlay(BattleCanvas.frameTable[0][this.counter], 0);
                this.drawWeaponEffect(BattleCanvas.frameTable[1][this.counter]);
                for (int n = 0; n < 5; ++n) {
                    // Hits living enemies not down that are within 4 px of y and from 0 to 42 px
                    // ahead of the hero. The same enemy can be hit on each of these seven frames.
                    if (this.enemyHp[n] >= 0 && this.enemyAction[n] != 3 && this.enemyY[n] >= this.actorY[0] - 2 - 2 && this.enemyY[n] <= this.actorY[0] + 2 + 2
                            && (this.facing == 1 && this.enemyX[n] <= this.actorX[0] && this.enemyX[n] >= this.actorX[0] - 7 - 35
                            || this.facing == 0 && this.enemyX[n] >= this.actorX[0] && this.enemyX[n] <= this.actorX[0] + 7 + 35)) {
                        this.game.vars[62] = n;
                        this.targetIndex = n;
                        ++this.game.vars[22];
                        this.enemyAction[n] = 2;
                        this.enemyX[n] = ((this.facing == 1) ? (this.enemyX[n] - 7) : (this.enemyX[n] + 7));
                        this.game.recountUnits();
                        // Each frame deals half of stats[3] plus vars[72]. HP is floored at 0, and
                        // an enemy at 0 is knocked down.
                        this.game.vars[61] = this.game.stats[3] / 2;
                        this.game.vars[61] += this.game.vars[72];
                        if (this.enemyHp[n] - this.game.vars[61] > 0) {
                            this.enemyHp[n] -= this.game.vars[61];
                        }
                        else {
                            this.enemyHp[n] = 0;
                        }
                        if (this.enemyHp[n] == 0) {
                            this.enemyAction[n] = 3;
                        }
                    }
                }
                break;
            }
            // Past frame 9 the sequence ends and state 2 resumes.
            default: {
                this.resetToIdle();
                break;
            }
        }
    }

    /**
     * Returns a value from min to max - 1; max must be greater than min.
     */
    public int randomRange(final int min, final int max) {
        return min + Math.abs(this.random.nextInt()) % (max - min);
    }

    /**
     * The zone is 30 px wide, starting 12 px behind the hero, and 3 px either side of his y
     * (strict bounds). Example: facing right at x 100 it covers x 89 to 117. Facing left it covers
     * 83 to 111.
     */
    public boolean isInHitZone(final int x, final int y) {
        if (((this.facing == 1 && x > this.actorX[0] - 18 && x < this.actorX[0] + 12) || (this.facing == 0 && x < this.actorX[0] + 18 && x > this.actorX[0] - 12)) && y > this.actorY[0] - 4 && y < this.actorY[0] + 4) {
            return true;
        }
        return false;
    }

    /**
     * counter is advanced once per frame by getNextState. A star key that lands between
     * getNextState and paint leaves -1 for the first frame, drawn as frame 0. Frame 4 is the only
     * damage frame: 10 plus the hero level to every living enemy.
     */
    public void updateFinale() {
        switch (this.counter) {
            case -1:
            case 0: {
                this.drawHeroEffect(0);
                break;
            }
            case 1: {
                this.drawHeroEffect(1);
                break;
            }
            case 2: {
                this.drawHeroEffect(2);
                break;
            }
            case 3: {
                this.onImpact();
                this.drawSparks(5);
                break;
            }
            case 4: {
                this.drawSparks(10);
                this.markEnemiesHit();
                for (int n = 0; n < 5; ++n) {
                    if (this.enemyHp[n] > 0) {
                        this.enemyHp[n] -= 10 + this.game.stats[5];
                        if (this.enemyHp[n] < 0) {
                            this.enemyHp[n] = 0;
                        }
                    }
                }
                this.onLeave();
                break;
            }
            case 5:
            case 6:
            case 7: {
                this.drawSparks(15);
                break;
            }
            default: {
                this.markEnemiesDown();
                this.resetToIdle();
                this.effectImage = null;
                break;
            }
        }
    }

    /**
     * Draws count copies of effectImage at random points over the play area.
     */
    public void drawSparks(final int count) {
        for (int i = 0; i < count; ++i) {
            this.game.vars[26] = this.randomRange(0, GameCanvas.screenWidth);
            this.game.vars[27] = this.randomRange(0, GameCanvas.centerY + 64);
            this.graphics.drawImage(this.effectImage, this.game.vars[26], this.game.vars[27], 0x21);
        }
    }

    /**
     * Long combo timeline by counter: wind-up on 0 to 2, sprite frames on 3 and 4, three damage
     * passes on 5, 7 and 9 with afterimages between them, the hero back near the center on 11, and
     * the end after that.
     */
    public void updateMovement() {
        switch (this.counter) {
            case 0: {
                this.drawHeroOverlay(0, 0);
                this.drawHeroEffect(0);
                break;
            }
            case 1: {
                this.drawHeroOverlay(0, 0);
                this.drawHeroEffect(1);
                break;
            }
            case 2: {
                this.drawHeroOverlay(0, 0);
                this.drawHeroEffect(2);
                break;
            }
            // onTick fires once, on the first frame of the dash.
            case 3: {
                this.drawHeroOverlay(1, 0);
                this.onTick();
                this.drawHeroSprite(0, 0, 0);
                break;
            }
            case 4: {
                this.drawHeroSprite(1, 0, 0);
                break;
            }
            // Each pass flips facing and places the hero at a random y from minY + 10 to centerY +
            // 53, then deals stats[17] to every living enemy. Example: stats[17] = 30 gives 90
            // over the three passes.
            case 5:
            case 7:
            case 9: {
                this.onImpact();
                this.facing = this.flipDirection(this.facing);
                this.actorY[0] = this.randomRange(this.minY + 10, GameCanvas.centerY + 64 - 10);
                if (this.facing == 0) {
                    this.drawHeroSprite(1, -25, 0);
                }
                else {
                    this.drawHeroSprite(1, GameCanvas.screenWidth + 25, 0);
                }
                this.markEnemiesHit();
                for (int i = 0; i < 5; ++i) {
                    if (this.enemyHp[i] > 0) {
                        this.game.vars[61] = this.game.stats[17];
                        this.enemyHp[i] -= this.game.vars[61];
                        if (this.enemyHp[i] < 0) {
                            this.enemyHp[i] = 0;
                        }
                    }
                }
                break;
            }
            // Three afterimages 20 px apart at a random distance of 40 to 69 px, measured from the
            // band edge on the facing side.
            case 6:
            case 8: {
                for (int j = 0; j < 3; ++j) {
                    if (this.facing == 1) {
                        this.drawHeroSprite(1, this.actorX[0] - this.minX - this.randomRange(40, 70) + j * 20, 0);
                    }
                    else {
                        this.drawHeroSprite(1, -this.actorX[0] + this.maxX - this.randomRange(40, 70) + j * 20, 0);
                    }
                }
                break;
            }
            case 10: {
                this.drawHeroSprite(1, (this.facing == 1) ? (this.actorX[0] - GameCanvas.screenWidth) : 0, 0);
                break;
            }
            // The hero is placed 10 px from the center on the side that faces toward the middle.
            case 11: {
                this.actorX[0] = ((this.facing == 1) ? (GameCanvas.centerX + 10) : (GameCanvas.centerX - 10));
                this.drawHeroOverlay(1, 0);
                this.drawHeroSprite(0, 0, 0);
                break;
            }
            // Past frame 11 every living enemy is knocked down and state 2 resumes.
            default: {
                this.markEnemiesDown();
                this.resetToIdle();
                break;
            }
        }
    }

    /**
     * frame selects heroSpriteImages, dx shifts along the facing direction and dy shifts vertically.
     */
    public void drawHeroSprite(final int frame, final int dx, final int dy) {
        if (this.facing == 0) {
            this.graphics.drawImage(this.heroSpriteImages[frame], this.actorX[0] + dx - this.spriteXOffsets[frame], this.actorY[0] + this.spriteYOffsets[frame] + dy, 8 | 0x10);
        }
        else {
            this.graphics.drawImage(this.heroSpriteImages[frame], this.actorX[0] - dx + this.spriteXOffsets[frame], this.actorY[0] + this.spriteYOffsets[frame] + dy, 4 | 0x10);
        }
    }

    /**
     * Draws value right-aligned at 10 px per digit, with x as the x of the last digit. Leading zeros
     * are skipped, and 0 draws a single 0. Example: 305 draws 3 at x - 20, 0 at x - 10 and 5 at x.
     * Values below 0 or above 9999 draw nothing.
     */
    public void drawNumber(final int x, final int y, final int value) {
        boolean started = false;
        this.splitDigits(value);
        if (value == 0) {
            this.graphics.drawImage(this.numberImages[0], x, y, 4 | 0x10);
            return;
        }
        for (int i = 0; i < 4; ++i) {
            if (!started) {
                if (this.digits[i] > 0) {
                    this.graphics.drawImage(this.numberImages[this.digits[i]], x - (3 - i) * 10, y, 4 | 0x10);
                    started = true;
                }
            }
            else {
                this.graphics.drawImage(this.numberImages[this.digits[i]], x - (3 - i) * 10, y, 4 | 0x10);
            }
        }
    }

    /**
     * Fills thousands, hundreds, tens and ones from left to right. Example: 305 gives 0, 3, 0, 5.
     * A negative value or one of 10000 or more leaves all four at 0.
     */
    public void splitDigits(final int value) {
        for (int i = 0; i < 4; ++i) {
            this.digits[i] = 0;
        }
        if (value < 0) {
            return;
        }
        if (value >= 10000) {
            return;
        }
        this.digits[0] = value / 1000;
        int rest = value - this.digits[0] * 1000;
        this.digits[1] = rest / 100;
        rest -= this.digits[1] * 100;
        this.digits[2] = rest / 10;
        rest -= this.digits[2] * 10;
        this.digits[3] = rest;
    }
    
    /**
     * A black 126 px box with a 125 by (h - 1) outline, so the border lies just inside the fill.
     */
    public void drawPanel(final int x, final int y, final int h) {
        this.graphics.setColor(0, 0, 0);
        this.graphics.fillRect(x, y, 126, h);
        this.graphics.setColor(255, 192, 0);
        this.graphics.drawRect(x, y, 125, h - 1);
    }

    /**
     * Empty hook, called on defeat, on frame 3 of the star special and on each pass of the long
     * combo.
     */
    public void onImpact() {}
    
    /**
     * The walking band is centerY - 15 to centerY + 45, and x runs from 5 to screenWidth - 5.
     * counter starts at -1 so the first drawn frame is 0. The starting kill count is kept for the
     * rollback on defeat. The threshold check runs before experience is raised, so storyStep advances
     * in the battle after the one that landed on a threshold.
     */
    public BattleCanvas(final GameCanvas game, final int difficulty) {
        this.minY = GameCanvas.centerY - 15;
        this.maxY = GameCanvas.centerY + 45;
        this.minX = 5;
        this.maxX = GameCanvas.screenWidth - 5;
        this.lineChosen = 0;
        this.random = new Random();
        this.phase = 0;
        this.initStep = 0;
        this.gameOverCount = 0;
        this.difficulty = difficulty;
        this.game = game;
        this.game.vars[19] = 0;
        this.drawFlag = 0;
        this.counter = -1;
        this.game.setSleepTime(50);
        this.initialScore = this.game.stats[13];
        if (this.game.experience == this.levelThresholds[this.game.storyStep]) {
            ++this.game.storyStep;
        }
        ++this.game.experience;
        this.setInputPending();
        this.setState(13);
    }
    
    /**
     * Used to step enemies one unit toward or away from a point on each axis.
     */
    public int signOf(final int value) {
        if (value > 0) {
            return 1;
        }
        if (value == 0) {
            return 0;
        }
        return -1;
    }
    
    /**
     * First pass: advances each occupied slot's timers, resolves recovery, death, rewards and
     * level-ups. Second pass: lets each living enemy that is not hit or down attack the hero and
     * walk, either chasing him or wandering to a random point.
     */
    public void updateEnemies() {
        for (int i = 0; i < 5; ++i) {
            if (this.enemyHp[i] >= 0) {
                // An enemy that is not hit or down is reset to walk frame 0 here. The frame toggle
                // below then alternates it.
                if (this.actionCode[0] != 20 && this.actionCode[0] != 21 && this.actionCode[0] != 22 && this.actionCode[0] != 23 && this.enemyAction[i] != 3 && this.enemyAction[i] != 2) {
                    this.enemyAction[i] = 0;
                }
                // A hit enemy recovers as soon as the hero is back in an ordinary state (0 to 5).
                if (this.enemyAction[i] == 2 && this.enemyHp[i] > 0 && (this.actionCode[0] == 1 || this.actionCode[0] == 0 || this.actionCode[0] == 2 || this.actionCode[0] == 3 || this.actionCode[0] == 4 || this.actionCode[0] == 5)) {
                    this.enemyAction[i] = 0;
                }
                // enemyState counts frames. At 1 it is set to -1, and the increment at the end
                // makes it 0, so the walk frame toggles every other frame.
                if (this.enemyAction[i] != 3 && (this.enemyAction[i] != 2 || this.enemyState[i] < 3)) {
                    if (this.enemyState[i] == 1) {
                        this.enemyState[i] = -1;
                        if (this.enemyAction[i] == 0) {
                            this.enemyAction[i] = 1;
                        }
                        else if (this.enemyAction[i] != 2) {
                            this.enemyAction[i] = 0;
                        }
                    }
                    else if (this.enemyState[i] == 2) {
                        this.enemyState[i] = -1;
                    }
                }
                else {
                    // A staggered or downed enemy counts up from 3. At 5 it is forced down, and at
                    // 15 it either dies or stands up, so it lies down for about ten frames.
                    switch (this.enemyState[i]) {
                        case 5: {
                            this.enemyAction[i] = 3;
                            break;
                        }
                        // An enemy that reaches 15 with HP 0 frees its slot (HP -1) and counts
                        // toward the 15 kills.
                        case 15: {
                            if (this.enemyHp[i] <= 0) {
                                this.enemyHp[i] = -1;
                                this.enemyState[i] = -1;
                                ++this.game.vars[5];
                                // The kill that reaches vars[30] drops the healing pickup at a
                                // random spot in the lower half of the field.
                                if (this.game.vars[5] == this.game.vars[30]) {
                                    this.game.vars[32] = 0;
                                    this.game.vars[31] = 1;
                                    this.game.vars[33] = this.randomRange(5, this.maxX - 5);
                                    this.game.vars[34] = this.randomRange(GameCanvas.centerY, GameCanvas.centerY + 64 - 25);
                                }
                                // Experience reward by difficulty row and enemy type, from the
                                // same 3 by 3 layout as the HP table.
                                final int row = (this.difficulty - 1) * 3;
                                switch (this.enemyType[i]) {
                                    case 0:
                                    case 1: {
                                        this.game.vars[18] = BattleCanvas.rewardPerLevel[row];
                                        break;
                                    }
                                    case 2: {
                                        this.game.vars[18] = BattleCanvas.rewardPerLevel[row + 1];
                                        break;
                                    }
                                    case 3: {
                                        this.game.vars[18] = BattleCanvas.rewardPerLevel[row + 2];
                                        break;
                                    }
                                }
                                // A level-up takes the threshold off experience, raises the level,
                                // raises max HP by 10 to 15 with a full heal, and shows the popup
                                // through vars[19].
                                this.game.stats[9] += this.game.vars[18];
                                if (this.game.stats[9] >= this.game.stats[10]) {
                                    this.game.stats[9] -= this.game.stats[10];
                                    if (this.game.stats[9] < 0) {
                                        this.game.stats[9] = 0;
                                    }
                                    ++this.game.stats[5];
                                    this.game.vars[19] = 1;
                                    this.game.stats[6] += this.randomRange(10, 16);
                                    this.game.stats[0] = this.game.stats[6];
                                    // Attack rises by one on each odd new level, and damage
                                    // reduction (stats[4]) by one every fifth level.
                                    this.game.stats[3] += this.game.stats[5] % 2 * 1;
                                    if (this.game.stats[5] % 5 == 0) {
                                        ++this.game.stats[4];
                                    }
                                    // Next threshold is level * 3 * (level + 100) / 2. Example:
                                    // new level 2 gives 2 * 3 * 102 / 2 = 306.
                                    this.game.stats[10] = this.game.stats[5] * 3 * (this.game.stats[5] + 100) / 2;
                                }
                                this.game.vars[76] = 0;
                                // stats[13] is the running kill count that paint shows. Zeroing
                                // vars[21] restarts its five-frame display.
                                ++this.game.stats[13];
                                this.game.vars[21] = 0;
                                // The kill matching waveTarget drops the bonus charge icon.
                                if (this.game.vars[5] == this.waveTarget) {
                                    this.bonusVisible = 1;
                                    this.bonusX = this.randomRange(5, this.maxX - 5);
                                    this.bonusY = this.randomRange(GameCanvas.centerY, GameCanvas.centerY + 64 - 25);
                                }
                                break;
                            }
                            // A surviving enemy stands up and walks again. The increment below
                            // turns -1 into 0.
                            this.enemyAction[i] = 0;
                            this.enemyState[i] = -1;
                            break;
                        }
                    }
                }
                // Advances every occupied slot's timer each frame, including the value just reset.
                ++this.enemyState[i];
            }
        }
        // Only living enemies in a walk frame (action 0 or 1) attack or move.
        for (int j = 0; j < 5; ++j) {
            if (this.enemyHp[j] > 0 && this.enemyAction[j] <= 1) {
                this.setEnemyRange(j);
                // Each frame the enemy attacks with vars[24] percent chance when the hero is in
                // its lane (±2 px of y) and within vars[25] + 13 px on either side. Example: type
                // 1 at difficulty 2 attacks with 25% chance and reaches 30 px.
                if (this.game.chance(this.game.vars[24]) && this.actionCode[0] != 3 && this.actionCode[0] != 2 && this.actorY[0] >= this.enemyY[j] - 2 && this.actorY[0] <= this.enemyY[j] + 2 && ((this.actorX[0] >= this.enemyX[j] - this.game.vars[25] - 13 && this.actorX[0] < this.enemyX[j]) || (this.actorX[0] <= this.enemyX[j] + this.game.vars[25] + 13 && this.actorX[0] > this.enemyX[j]))) {
                    this.enemyAction[j] = 4;
                    this.enemyState[j] = 0;
                    if (this.game.stats[0] > 0 && this.actionCode[0] != 3 && this.actionCode[0] != 2 && this.actorY[0] >= this.enemyY[j] - 2 && this.actorY[0] <= this.enemyY[j] + 2 && ((this.actorX[0] >= this.enemyX[j] - this.game.vars[25] - 13 && this.actorX[0] < this.enemyX[j]) || (this.actorX[0] <= this.enemyX[j] + this.game.vars[25] + 13 && this.actorX[0] > this.enemyX[j]))) {
                        this.enemyState[j] = 0;
                        // Damage lands only when the hero is standing, walking, retreating or
                        // charging, so attacks and knockdowns cannot be interrupted.
                        if (this.actionCode[0] <= 1 || this.actionCode[0] == 60 || this.actionCode[0] == 7) {
                            this.actionCode[0] = 2;
                            this.setEnemyDamage(j);
                            this.applyDamage(j);
                            // The first two hits in a row start a short hit animation. The third,
                            // or a hit that drops HP to 0, goes straight to knockdown at frame 3
                            // and resets the hit count.
                            if (++this.comboCount[0] <= 2 && this.game.stats[0] != 0) {
                                this.animFrame[0] = 0;
                            }
                            else {
                                this.animFrame[0] = 3;
                                this.comboCount[0] = 0;
                                this.actionCode[0] = 3;
                            }
                        }
                    }
                }
                // Snapshots the hero position into work[5] and work[6] for the distance checks
                // that follow.
                this.saveTargetPosition();
                // enemyWanderY 0 marks chase mode. When the hero leaves a box of ±10 px in y and
                // ±65 px in x, the enemy picks a random wander point, and a type-3 enemy starts
                // its dash (state 8, action 6, counter 0).
                if (this.enemyWanderY[j] == 0) {
                    if (this.work[6] < this.enemyY[j] - 10 || this.work[6] > this.enemyY[j] + 10 || this.work[5] < this.enemyX[j] - 65 || this.work[5] > this.enemyX[j] + 65) {
                        this.enemyWanderX[j] = this.randomRange(this.minX, this.maxX + 1);
                        this.enemyWanderY[j] = this.randomRange(this.minY, this.maxY + 1);
                        this.enemyAction[j] = 4;
                        switch (this.enemyType[j]) {
                            case 3: {
                                if (this.enemyAction[j] != 5) {
                                    this.setState(8);
                                    this.enemyAction[j] = 6;
                                    this.counter = 0;
                                }
                                break;
                            }
                        }
                    }
                }
                else if (this.work[6] >= this.enemyY[j] - 8 && this.work[6] <= this.enemyY[j] + 8 && this.work[5] >= this.enemyX[j] - 52 && this.work[5] <= this.enemyX[j] + 52) {
                    this.enemyWanderY[j] = 0;
                }
                else if (Math.abs(this.enemyWanderX[j] - this.enemyX[j]) + Math.abs(this.enemyWanderY[j] - this.enemyY[j]) < 10) {
                    this.enemyWanderX[j] = this.randomRange(this.minX, this.maxX + 1);
                    this.enemyWanderY[j] = this.randomRange(this.minY, this.maxY + 1);
                    this.enemyAction[j] = 4;
                    switch (this.enemyType[j]) {
                        case 3: {
                            if (this.enemyAction[j] != 5) {
                                this.setState(8);
                                this.enemyAction[j] = 6;
                                this.counter = 0;
                            }
                            break;
                        }
                    }
                }
                // Wander points are kept inside the band. A y of 0 is left alone because it is the
                // chase-mode marker.
                if (this.enemyWanderX[j] < this.minX) {
                    this.enemyWanderX[j] = this.minX;
                }
                else if (this.enemyWanderX[j] > this.maxX) {
                    this.enemyWanderX[j] = this.maxX;
                }
                if (this.enemyWanderY[j] < this.minY && this.enemyWanderY[j] != 0) {
                    this.enemyWanderY[j] = this.minY;
                }
                else if (this.enemyWanderY[j] > this.maxY) {
                    this.enemyWanderY[j] = this.maxY;
                }
                // While the hero is knocked down, enemies back off 3 px in x and 2 px in y.
                if (this.actionCode[0] == 3) {
                    this.enemyTargetX[j] = this.enemyX[j] - this.signOf(this.actorX[0] - this.enemyX[j]) * 3;
                    this.enemyTargetY[j] = this.enemyY[j] - this.signOf(this.actorY[0] - this.enemyY[j]) * 2;
                }
                else if (this.enemyWanderY[j] == 0) {
                    // Chasing aims slot 0 at 22 px left of the hero and the other slots at 22 px
                    // right, so the enemies close in from both sides at 3 px in x and 2 px in y
                    // per frame.
                    final int sideOffset = (j > 0) ? 22 : -22;
                    this.enemyTargetX[j] = this.enemyX[j] + this.signOf(this.actorX[0] + sideOffset - this.enemyX[j]) * 3;
                    this.enemyTargetY[j] = this.enemyY[j] + this.signOf(this.actorY[0] - this.enemyY[j]) * 2;
                }
                else {
                    // Wandering is slower, at 2 px in x and 1 px in y per frame.
                    this.enemyTargetX[j] = this.enemyX[j] + this.signOf(this.enemyWanderX[j] - this.enemyX[j]) * 2;
                    this.enemyTargetY[j] = this.enemyY[j] + this.signOf(this.enemyWanderY[j] - this.enemyY[j]) * 1;
                }
                // The new y is kept within the walking band.
                if (this.enemyTargetY[j] < this.minY) {
                    this.enemyTargetY[j] = this.minY;
                }
                else if (this.enemyTargetY[j] > this.maxY) {
                    this.enemyTargetY[j] = this.maxY;
                }
                // Cancels the vertical step when the target lies within 1 px of y and 13 px of x
                // of the point in vars[1] and vars[2].
                if (this.game.vars[2] >= this.enemyTargetY[j] - 1 && this.game.vars[2] <= this.enemyTargetY[j] + 1 && this.game.vars[1] >= this.enemyTargetX[j] - 13 && this.game.vars[1] <= this.enemyTargetX[j] + 13) {
                    this.enemyTargetY[j] = this.enemyY[j];
                }
                this.enemyX[j] = this.enemyTargetX[j];
                this.enemyY[j] = this.enemyTargetY[j];
            }
        }
    }
    
    /**
     * Sets the attack chance in percent (vars[24]) and the reach in px (vars[25]) for one enemy.
     * Both are zeroed first, so a type outside 0 to 3 never attacks.
     */
    public void setEnemyRange(final int idx) {
        this.game.vars[24] = 0;
        this.game.vars[25] = 0;
        switch (this.enemyType[idx]) {
            case 0: {
                // The chance grows by 5 per difficulty step. Example: difficulty 3 gives 25 for
                // type 0.
                this.game.vars[24] = this.difficulty * 5 + 10;
                this.game.vars[25] = 16;
                break;
            }
            case 1: {
                this.game.vars[24] = this.difficulty * 5 + 15;
                this.game.vars[25] = 17;
                break;
            }
            case 2: {
                this.game.vars[24] = this.difficulty * 5 + 20;
                this.game.vars[25] = 18;
                break;
            }
            // Type 3 has a fixed chance and reach, whatever the difficulty.
            case 3: {
                this.game.vars[24] = 70;
                this.game.vars[25] = 20;
                break;
            }
        }
    }
    
    /**
     * Base attack for one enemy from the difficulty row and type column of attackPower, stored in
     * vars[46] for applyDamage.
     */
    public void setEnemyDamage(final int idx) {
        final int row = (this.difficulty - 1) * 3;
        switch (this.enemyType[idx]) {
            case 0:
            case 1: {
                this.game.vars[46] = BattleCanvas.attackPower[row];
                break;
            }
            case 2: {
                this.game.vars[46] = BattleCanvas.attackPower[row + 1];
                break;
            }
            case 3: {
                this.game.vars[46] = BattleCanvas.attackPower[row + 2];
                break;
            }
        }
    }
    
    /**
     * Applies one enemy hit to the hero's HP, reduced by a percentage and floored at 0.
     */
    public void applyDamage(final int idx) {
        this.game.recountUnits();
        // stats[4] plus vars[73] is the reduction in percent. Example: base 20 with a total of 5
        // gives 20 * 95 / 100 = 19.
        this.game.vars[48] = this.game.vars[46] * (100 - (this.game.stats[4] + this.game.vars[73])) / 100;
        if (this.game.stats[0] - this.game.vars[48] <= 0) {
            this.game.stats[0] = 0;
        }
        else {
            this.game.stats[0] -= this.game.vars[48];
        }
    }
    
    /**
     * work[5] and work[6] hold the hero position for the AI distance checks and the facing choice
     * in drawBattlefield.
     */
    public void saveTargetPosition() {
        this.work[5] = this.actorX[0];
        this.work[6] = this.actorY[0];
    }
    
    /**
     * Draws the field in depth order. Thirteen ids (0 to 4 enemies, 9 hero, 11 bonus, 12 pickup)
     * are sorted by a y key so that lower objects cover higher ones. The screen may flash black
     * and white first during the long combo or an enemy dash.
     */
    public void drawBattlefield() {
        // work[0] is the number of ids. Their y keys sit at order[30] onward, matched to ids in
        // order[0] onward.
        this.work[0] = 13;
        this.work[1] = 0;
        this.work[2] = 0;
        this.work[3] = 0;
        for (int j = 0; j < 5; ++j) {
            this.order[j + 30] = this.enemyY[j];
            this.order[j] = j;
        }
        this.order[5] = 5;
        this.order[6] = 6;
        this.order[7] = 7;
        this.order[38] = this.game.vars[39];
        this.order[8] = 8;
        this.order[39] = this.actorY[0];
        this.order[9] = 9;
        this.order[40] = this.actorY[0];
        this.order[10] = 10;
        this.order[41] = this.actorY[0];
        this.order[11] = 11;
        this.order[42] = this.game.vars[34];
        this.order[12] = 12;
        // selection sort of the draw order by y so nearer objects are drawn last
        for (int k = 0; k < this.work[0] - 1; ++k) {
            // work[1] tracks the position of the smallest key found so far, work[2] the key and
            // work[3] its id. The swap below moves that pair to position k.
            this.work[1] = k;
            this.work[2] = this.order[k + 30];
            this.work[3] = this.order[k];
            for (int m = k + 1; m < this.work[0]; ++m) {
                if (this.work[2] > this.order[m + 30]) {
                    this.work[2] = this.order[m + 30];
                    this.work[3] = this.order[m];
                    this.work[1] = m;
                }
            }
            this.order[this.work[1] + 30] = this.order[k + 30];
            this.order[this.work[1]] = this.order[k];
            this.order[k + 30] = this.work[2];
            this.order[k] = this.work[3];
        }
        // During the long combo the background flashes black and white on alternate frames.
        if (this.actionCode[0] == 50) {
            if (this.counter % 2 == 0) {
                this.clearScreen();
            }
            else {
                this.fillWhite();
            }
        }
        // Any enemy in dash action 5 or 6 flashes the screen the same way.
        for (int i = 0; i < this.work[0]; ++i) {
            this.work[4] = this.order[i];
            if (this.work[4] >= 0 && this.work[4] <= 8 && (this.enemyAction[this.work[4]] == 5 || this.enemyAction[this.work[4]] == 6)) {
                if (this.counter % 2 == 0) {
                    this.clearScreen();
                }
                else {
                    this.fillWhite();
                }
            }
        }
        for (int i = 0; i < this.work[0]; ++i) {
            this.work[4] = this.order[i];
            switch (this.work[4]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4: {
                    // vars[44] is set on defeat and hides all enemies. Free slots (HP -1) are
                    // skipped.
                    if (this.game.vars[44] == 0 && this.enemyHp[this.work[4]] != -1) {
                        this.saveTargetPosition();
                        // work[7] is 0 when the enemy stands right of the hero and 1 otherwise,
                        // and it picks which mirrored image set drawEnemySprite uses.
                        this.work[7] = ((this.work[5] < this.enemyX[this.work[4]]) ? 0 : 1);
                        // Anchor 3 is HCENTER | VCENTER, so the shadow centers on the enemy's foot
                        // point.
                        this.graphics.drawImage(this.shadowImage, this.enemyX[this.work[4]], this.enemyY[this.work[4]], 3);
                        // Each type uses its own head frames (4 and 5 for types 0 and 1, 2 and 3
                        // for type 2, 0 and 1 for type 3) and picks pose by action: walk 0 or 1,
                        // hit or down 2, attack 3.
                        switch (this.enemyType[this.work[4]]) {
                            case 0:
                            case 1: {
                                switch (this.enemyAction[this.work[4]]) {
                                    case 0:
                                    case 1: {
                                        this.drawEnemySprite(this.work[7], this.enemyType[this.work[4]], 4, this.enemyAction[this.work[4]], this.work[4], 0, 0);
                                        break;
                                    }
                                    case 2:
                                    case 3: {
                                        this.drawEnemySprite(this.work[7], this.enemyType[this.work[4]], 5, 2, this.work[4], 0, 0);
                                        break;
                                    }
                                    case 4: {
                                        this.drawEnemySprite(this.work[7], this.enemyType[this.work[4]], 4, 3, this.work[4], 0, 0);
                                        break;
                                    }
                                }
                                this.drawEnemyFlash();
                                this.drawHitEffect();
                                break;
                            }
                            case 2: {
                                switch (this.enemyAction[this.work[4]]) {
                                    case 0:
                                    case 1: {
                                        this.drawEnemySprite(this.work[7], 0, 2, this.enemyAction[this.work[4]], this.work[4], 0, 0);
                                        break;
                                    }
                                    case 2:
                                    case 3: {
                                        this.drawEnemySprite(this.work[7], 0, 3, 2, this.work[4], 0, 0);
                                        break;
                                    }
                                    case 4: {
                                        this.drawEnemySprite(this.work[7], 0, 2, 3, this.work[4], 0, 0);
                                        break;
                                    }
                                }
                                this.drawEnemyFlash();
                                this.drawHitEffect();
                                break;
                            }
                            // Action 5 draws nothing. Action 6 is the dash: wind-up with explosion
                            // frames on counter 0 to 2, a jump to x 30 or screenWidth - 30 on 3,
                            // afterimages on 4, and the strike on 5 and later.
                            case 3: {
                                switch (this.enemyAction[this.work[4]]) {
                                    case 5: {
                                        this.game.vars[28] = this.work[4];
                                        this.game.vars[29] = this.work[7];
                                        continue;
                                    }
                                    case 6: {
                                        this.game.vars[28] = this.work[4];
                                        this.game.vars[29] = this.work[7];
                                        switch (this.counter) {
                                            case 0:
                                            case 1:
                                            case 2: {
                                                this.drawEnemySprite(this.game.vars[29], 0, 0, 3, this.game.vars[28], 0, 0);
                                                if (this.counter < 2) {
                                                    if (this.facing == 0) {
                                                        this.graphics.drawImage(this.explodeImages[this.counter], this.enemyX[this.game.vars[28]], this.enemyY[this.game.vars[28]], 0x21);
                                                    }
                                                    else {
                                                        this.graphics.drawImage(this.explodeImages[this.counter], this.enemyX[this.game.vars[28]], this.enemyY[this.game.vars[28]], 0x21);
                                                    }
                                                    if (this.flipDirection(this.facing) == 0) {
                                                        this.graphics.drawImage(this.explodeImages[this.counter], this.enemyX[this.game.vars[28]], this.enemyY[this.game.vars[28]], 0x21);
                                                    }
                                                    else {
                                                        this.graphics.drawImage(this.explodeImages[this.counter], this.enemyX[this.game.vars[28]], this.enemyY[this.game.vars[28]], 0x21);
                                                    }
                                                }
                                                continue;
                                            }
                                            case 3: {
                                                this.drawEnemySprite(this.game.vars[29], 0, 0, 3, this.game.vars[28], -5, 0);
                                                this.drawEnemySprite(this.game.vars[29], 0, 0, 3, this.game.vars[28], -10, 0);
                                                // vars[60] keeps the x before the jump. The lane
                                                // from there to the screen edge the enemy jumped
                                                // toward is the strike zone.
                                                this.game.vars[60] = this.enemyX[this.game.vars[28]];
                                                if (this.game.vars[29] == 0) {
                                                    this.enemyX[this.game.vars[28]] = 30;
                                                    continue;
                                                }
                                                this.enemyX[this.game.vars[28]] = GameCanvas.screenWidth - 30;
                                                continue;
                                            }
                                            case 4: {
                                                this.drawEnemySprite(this.game.vars[29], 0, 0, 3, this.game.vars[28], 15, 0);
                                                this.drawEnemySprite(this.game.vars[29], 0, 0, 3, this.game.vars[28], 5, 0);
                                                this.drawEnemySprite(this.game.vars[29], 0, 0, 3, this.game.vars[28], -5, 0);
                                                continue;
                                            }
                                            default: {
                                                this.drawEnemySprite(this.game.vars[29], 0, 0, 3, this.game.vars[28], 10, 0);
                                                this.drawEnemySprite(this.game.vars[29], 0, 0, 3, this.game.vars[28], 5, 0);
                                                this.drawEnemySprite(this.game.vars[29], 0, 0, 3, this.game.vars[28], 0, 0);
                                                // the dash hits the hero if he stands in the lane it crossed
                                                if (this.game.stats[0] != -1 && this.actionCode[0] != 3 && this.actionCode[0] != 2 && this.actorY[0] >= this.enemyY[this.game.vars[28]] - 2 && this.actorY[0] <= this.enemyY[this.game.vars[28]] + 2
                                                        && ((this.game.vars[29] == 0 && this.actorX[0] >= 0 && this.actorX[0] <= this.game.vars[60]) || (this.game.vars[29] == 1 && this.actorX[0] >= this.game.vars[60] && this.actorX[0] <= GameCanvas.screenWidth))) {
                                                    // The strike has a fixed base of 40, reduced by the
                                                    // same percentage as applyDamage, and knocks the
                                                    // hero down.
                                                    this.game.vars[46] = 40;
                                                    this.game.vars[45] = this.game.vars[46] * (100 - (this.game.stats[4] + this.game.vars[73])) / 100;
                                                    if (this.game.stats[0] - this.game.vars[45] < 0) {
                                                        this.game.stats[0] = 0;
                                                    }
                                                    else {
                                                        this.game.stats[0] -= this.game.vars[45];
                                                    }
                                                    this.animFrame[0] = 3;
                                                    this.comboCount[0] = 0;
                                                    this.actionCode[0] = 3;
                                                }
                                                // The dash ends with the enemy back in walk frame 0
                                                // and the battle back in state 2.
                                                this.enemyAction[this.game.vars[28]] = 0;
                                                this.setState(2);
                                                continue;
                                            }
                                        }
                                    }
                                    default: {
                                        switch (this.enemyAction[this.work[4]]) {
                                            case 0:
                                            case 1: {
                                                this.drawEnemySprite(this.work[7], 0, 0, this.enemyAction[this.work[4]], this.work[4], 0, 0);
                                                break;
                                            }
                                            case 2:
                                            case 3: {
                                                this.drawEnemySprite(this.work[7], 0, 1, 2, this.work[4], 0, 0);
                                                break;
                                            }
                                            case 4: {
                                                this.drawEnemySprite(this.work[7], 0, 0, 3, this.work[4], 0, 0);
                                                break;
                                            }
                                        }
                                        this.drawEnemyFlash();
                                        this.drawHitEffect();
                                        continue;
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                // The hero's shadow and sprite are drawn at its place in the depth order.
                case 9: {
                    this.graphics.drawImage(this.shadowImage, this.actorX[0], this.actorY[0], 3);
                    this.drawPlayerAction();
                    break;
                }
                case 11: {
                    // The bonus icon blinks, hidden on every fourth frame.
                    if (this.bonusVisible == 1 && this.counter % 4 != 0) {
                        this.graphics.drawImage(this.lifeIcon, this.bonusX, this.bonusY, 0x21);
                    }
                    break;
                }
                case 12: {
                    // The pickup also blinks, hidden on every fourth frame.
                    if (this.game.vars[31] == 1) {
                        this.loadSpecialImage();
                        if (this.counter % 4 != 0) {
                            this.graphics.drawImage(this.specialImage, this.game.vars[33], this.game.vars[34], 0x21);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Builds an enemy from layered parts around its foot point: a back piece for walking poses,
     * the head by headFrame, the body by pose, and an arm or sword for the attack pose. Side 0
     * uses the packed images with top-left anchors and offsets added. Side 1 uses the file images
     * with top-right anchors and offsets subtracted, which mirrors the layout.
     */
    public void drawEnemySprite(final int side, final int kind, final int headFrame, final int pose, final int index, final int dx, final int dy) {
        if (pose == 0 || pose == 1) {
            if (kind == 0) {
                if (side == 0) {
                    this.graphics.drawImage(this.enemyHeadImages[kind], this.enemyX[index] + 9 + dx, this.enemyY[index] - 13 + dy, 16 | 4);
                }
                else {
                    this.graphics.drawImage(this.weaponImages[kind], this.enemyX[index] - 9 - dx, this.enemyY[index] - 13 + dy, 8 | 0x10);
                }
            }
            else if (side == 0) {
                this.graphics.drawImage(this.enemyHeadImages[kind], this.enemyX[index] - 19 + dx, this.enemyY[index] - 9 + dy, 16 | 4);
            }
            else {
                this.graphics.drawImage(this.weaponImages[kind], this.enemyX[index] - 9 - dx - 4, this.enemyY[index] - 13 + dy + 3, 16 | 4);
            }
        }
        // The head layer, indexed by headFrame and placed by the blade offset arrays for the pose.
        if (side == 0) {
            this.graphics.drawImage(this.bladeFrontImages[headFrame], this.enemyX[index] + this.bladeXOffsets[pose] + dx, this.enemyY[index] + this.bladeYOffsets[pose] + dy, 16 | 4);
        }
        else {
            this.graphics.drawImage(this.headImages[headFrame], this.enemyX[index] - this.bladeXOffsets[pose] - dx, this.enemyY[index] + this.bladeYOffsets[pose] + dy, 8 | 0x10);
        }
        if (side == 0) {
            this.graphics.drawImage(this.enemyBodyFrontImages[pose], this.enemyX[index] + this.bodyXOffsets[pose] + dx, this.enemyY[index] + this.bodyYOffsets[pose] + dy, 16 | 4);
        }
        else {
            this.graphics.drawImage(this.enemyBodyImages[pose], this.enemyX[index] - this.bodyXOffsets[pose] - dx, this.enemyY[index] + this.bodyYOffsets[pose] + dy, 8 | 0x10);
        }
        // Attack pose: kind 0 adds an arm by headFrame / 2. Other kinds add sword image 3 drawn 30
        // px out from the enemy.
        if (pose == 3) {
            if (kind == 0) {
                if (side == 0) {
                    this.graphics.drawImage(this.armImages[headFrame / 2], this.enemyX[index] + this.headXOffsets[headFrame / 2] + dx, this.enemyY[index] + this.headYOffsets[headFrame / 2] + dy, 16 | 4);
                }
                else {
                    this.graphics.drawImage(this.bladeImages[headFrame / 2], this.enemyX[index] - this.headXOffsets[headFrame / 2] - dx, this.enemyY[index] + this.headYOffsets[headFrame / 2] + dy, 8 | 0x10);
                }
            }
            else if (side == 0) {
                this.graphics.drawImage(this.swordSideImages[3], this.enemyX[index] - 30 + dx, this.enemyY[index] - 20 + dy, 16 | 4);
            }
            else {
                this.graphics.drawImage(this.swordImages[3], this.enemyX[index] + 30 - dx, this.enemyY[index] - 20 + dy, 8 | 0x10);
            }
        }
    }

    /**
     * Ends or keeps an enemy's hit pose according to the flag set by the move that hit it.
     */
    public void drawEnemyFlash() {
        if (this.enemyAction[this.work[4]] == 2) {
            // Flag 1 ends the pose at once with no spark. Flag 2 keeps it with no spark. Flag 3
            // sparks every frame and keeps the pose. Any other flag sparks once and then ends it.
            switch (this.enemyHitFlag[this.work[4]]) {
                case 1: {
                    this.enemyAction[this.work[4]] = 0;
                    break;
                }
                case 2: {
                    break;
                }
                case 3: {
                    this.drawHitSpark(this.work[7], this.enemyX[this.work[4]], this.enemyY[this.work[4]], this.counter % 2);
                    break;
                }
                default: {
                    this.drawHitSpark(this.work[7], this.enemyX[this.work[4]], this.enemyY[this.work[4]], this.counter % 2);
                    this.enemyAction[this.work[4]] = 0;
                    break;
                }
            }
        }
    }

    /**
     * frame & 1 keeps the spark index at 0 or 1 also on a frame drawn while counter is -1 (the frame
     * on which the arrow special has just reset it).
     */
    public void drawHitSpark(final int side, final int x, final int y, final int frame) {
        if (side == 1) {
            this.graphics.drawImage(this.damageImages[frame & 1], x - 13, y, 0x21);
        }
        else {
            this.graphics.drawImage(this.damageImages[frame & 1], x + 13, y, 0x21);
        }
    }
    
    /**
     * A single explosion frame when this slot is down, vars[7] is 1 and vars[6] names this slot.
     * vars[7] is cleared right away.
     */
    public void drawHitEffect() {
        if (this.enemyAction[this.work[4]] == 3 && this.game.vars[7] == 1 && this.game.vars[6] == this.work[4]) {
            this.graphics.drawImage(this.explodeImages[0], this.enemyX[this.work[4]], this.enemyY[this.work[4]], 0x21);
            this.graphics.drawImage(this.explodeImages[0], this.enemyX[this.work[4]], this.enemyY[this.work[4]], 0x21);
            this.game.vars[7] = 0;
        }
    }

    /**
     * Horizontal offsets for hero images 0 to 4, negated for facing 1 so the sprite mirrors around
     * actorX.
     */
    public int[] heroXOffsets = { -14, -9, -12, -19, -26 };
    public int[] heroYOffsets = { -28, -27, -27, -26, -27 };
    /**
     * Offsets for sword frames 0 to 6, indexed like the sword image arrays.
     */
    public int[] effectXOffsets = { -32, -26, -28, -31, -35, -39, -38 };
    public int[] effectYOffsets = { -20, -22, -20, -20, -18, -36, -21 };
    /**
     * Offsets for the two sprites used by the long combo.
     */
    public int[] spriteXOffsets = { -23, -54 };
    public int[] spriteYOffsets = { -25, -29 };
    /**
     * Enemy body offsets per pose 0 to 3.
     */
    public int[] bodyXOffsets = { -10, -10, -11, -14 };
    public int[] bodyYOffsets = { -14, -14, -19, -20 };
    /**
     * Arm offsets indexed by headFrame / 2.
     */
    public int[] headXOffsets = { -28, -28, -23 };
    public int[] headYOffsets = { -15, -17, -16 };
    /**
     * Head-layer offsets per pose 0 to 3.
     */
    public int[] bladeXOffsets = { -9, -9, -15, -11 };
    public int[] bladeYOffsets = { -22, -22, -22, -21 };
    public String currentText;
    public Random random;
    /**
     * 0 while the new-item box is open on the result screen, and 1 once it is closed or when no
     * item was rolled.
     */
    public int itemSelectPhase;
    /**
     * 1 while combo input is still valid. A mismatch or the success branch sets it to 0.
     */
    public int pendingSelect;
    /**
     * 1 to 3. It picks the row (difficulty - 1) * 3 of the enemy tables.
     */
    public int difficulty;
    public int waveTarget;
    public int bonusVisible;
    public int bonusX;
    public int bonusY;
    /**
     * The slot whose HP bar the HUD shows. Each landed hit updates it.
     */
    public int targetIndex;
    /**
     * 0 means the hero faces and moves toward larger x, 1 toward smaller x.
     */
    public int facing;
    public int gameOverCount;
    /**
     * Number of combo slots: 3 or 5, chosen from the gauge when input opens.
     */
    public int slotCount;
    public int slotIndex;
    /**
     * Frames counted by checkWaveReady while a pickup or item is pending after the last kill.
     * Spawning resets it.
     */
    public int idleTicks;
    public int[] digits = new int[4];
    public final int minY;
    public final int maxY;
    public final int minX;
    public final int maxX;
    public int pendingScore;
    public int phase;
    /**
     * Indexed by game.storyStep. The final -1 never equals a non-negative experience count.
     */
    private final int[] levelThresholds = { 7, 15, 24, 34, 45, 57, 70, 84, 99, 115, 132, 150, 169, 189, 220, -1 };
    /**
     * Scratch for the depth sort and AI: 0 holds the id count, 1 to 3 the sort state, 4 the
     * current id, 5 and 6 the hero position, 7 the enemy side.
     */
    public int[] work = new int[8];
    /**
     * Entries 0 to 12 hold draw ids and entries 30 to 42 their y keys.
     */
    public int[] order = new int[80];
    /**
     * One-element arrays hold the hero's action code, animation frame, consecutive-hit count and
     * position.
     */
    public int[] actionCode = new int[1];
    public int[] animFrame = new int[1];
    public int[] comboCount = new int[1];
    public int[] actorX = new int[1];
    public int[] actorY = new int[1];
    public int initialScore;
    public int initStep;
    public int[] enemyType = new int[15];
    /**
     * Entries 0 to 14 hold current HP, with -1 for a free slot. Entries 15 to 29 hold each slot's
     * maximum for the HP bar.
     */
    public int[] enemyHp = new int[30];
    public int[] enemyHitFlag = new int[15];
    public int[] enemyPhase = new int[15];
    /**
     * Kind per spawn number (0 to 14), chosen at load step 0 and read in spawn order.
     */
    public int[] enemyKind = new int[15];
    /**
     * Frame timer per slot: walk toggling below 3, stagger and down from 3 up to 15.
     */
    public int[] enemyState = new int[15];
    public int[] enemyHitCount = new int[15];
    /**
     * 0 and 1 are walk frames, 2 hit, 3 down, 4 alerted or attacking, and 5 and 6 the type-3 dash.
     */
    public int[] enemyAction = new int[15];
    public int[] enemyX = new int[15];
    public int[] enemyY = new int[15];
    public int[] enemyTargetX = new int[15];
    public int[] enemyTargetY = new int[15];
    public int[] enemyWanderX = new int[15];
    /**
     * 0 marks chase mode. Other values are the y of a random wander point.
     */
    public int[] enemyWanderY = new int[15];
    public int[] commandQueue = new int[5];
    /**
     * Index of the last queued command, -1 when the queue is empty.
     */
    public byte queueSize;
    /**
     * [0] is the action updatePlayer runs this frame. [1] is the chain position used to pick the
     * next step.
     */
    public int[] pendingAction = new int[2];
    /**
     * Set at the end of each paint and cleared by onKey, which limits input to one key per frame.
     */
    public boolean inputPending;
    /**
     * 1 when getNextState has advanced counter and paint still has to draw that frame. 0 after
     * paint has drawn it.
     */
    public byte drawFlag;
    public int percentDone;
    public byte animTick;
    public byte lineChosen;
    public int lineIndex;
    public Image[] enemyHeadImages = new Image[2];
    public Image[] weaponImages = new Image[2];
    public Image[] enemyBodyFrontImages = new Image[4];
    public Image[] enemyBodyImages = new Image[4];
    public Image[] armImages = new Image[3];
    public Image[] bladeImages = new Image[3];
    public Image[] bladeFrontImages = new Image[6];
    public Image[] headImages = new Image[6];
    public Image[] damageImages = new Image[2];
    public Image[] heroSideImages = new Image[5];
    public Image[] heroImages = new Image[5];
    public Image[] swordSideImages = new Image[7];
    public Image[] swordImages = new Image[7];
    public Image[] faceImages = new Image[3];
    public Image shadowImage;
    public Image lifeIcon;
    public Image countImage;
    public Image[] loadingImages = new Image[2];
    public Image[] numberImages = new Image[11];
    public Image[] hudImages = new Image[3];
    public Image effectImage;
    public Image groundImage;
    public Image specialImage;
    public Image[] heroSpriteImages = new Image[2];
    public Image[] explodeImages = new Image[6];
    public Image[] comboImages = new Image[9];
    private static String[] speakerLines;
    private static String[] dialogueLines;
    private static final int[][] frameTable;
    /**
     * Item chance in percent per level band 0 to 4.
     */
    private static final byte[] itemChanceTable;
    /**
     * Indexed by roll - 16. A roll must be below the band's chance, at most 31, so it is at most
     * 30 and the index at most 14, which fits the 15 entries. Example: roll 28 gives index 12, a
     * grade bonus of 3.
     */
    private static final byte[] rewardBonusTable;
    /**
     * These three tables hold three rows of three: the row is (difficulty - 1) * 3 and the column
     * is 0 for types 0 and 1, 1 for type 2 and 2 for type 3.
     */
    private static final byte[] attackPower;
    private static final short[] enemyHpTable;
    private static final byte[] rewardPerLevel;
    private static Font defaultFont;
    
    static {
        // One line per storyStep value, 0 to 14.
        BattleCanvas.speakerLines = new String[] { "\u590f\u5019\u6566:\u4f60\u5c31\u662f\u4e07/\u592b\u83ab\u654c\u7684\u5f20\u98de\u5417]", "\u5f20\u8fbd:\u9601\u4e0b\u5c31\u662f\u5f20/\u98de\u547d\u4e5f\u5230\u6b64\u4e3a\u6b62]", "\u90ed\u6c5c:\u4f60\u5c31\u662f\u4e09\u5144/\u5f1f\u4e2d\u7684\u5f20\u98de\u5417]", "\u5415\u5e03:\u6211\u53eb\u5415\u5e03\u5949/\u7236\u547d\u6765\u62ff\u4f60\u7684\u4eba\u5934]", "\u674e\u5112:\u5929\u8fd0\u638c\u63e1\u5728/\u8463\u4e1e\u76f8\u624b\u91cc]", "\u8bb8\u891a:\u4ef2\u5eb7\u8bb8\u891a\u6ca1/\u542c\u8bf4\u8fc7\uff1f]", "\u5f90\u6643:\u6211\u5c31\u662f\u9b4f\u56fd/\u5de6\u5c06\u519b\u5f90\u6643]", "\u66f9\u5f70:\u5bf9\u6297\u9b4f\u56fd\u4e0d/\u4f1a\u6709\u597d\u4e0b\u573a]", "\u5178\u97e6:\u4f11\u5f97\u7316\u72c2\u5148/\u628a\u6211\u6253\u5012\u518d\u8d70\u5427]", "\u66f9\u6d2a:\u4e0d\u7b80\u5355\u6211\u4e0d/\u4f1a\u7ed9\u4f60\u5360\u4fbf\u5b9c\u6765]", "\u8cc8\u96e8:\u65e0\u540d\u5c0f\u5352\u7adf/\u6562\u51fa\u9762?]", "\u66f9\u6d2a:\u5475\u5475\u6765\u4e86\u4e00/\u5806]", "\u590f\u5019\u6566:\u53c8\u89c1\u5230\u4f60/\u4e86\u5f20\u98de]", "\u4eb2\u536b\u5175\u961f\u957f:\u4e3e\u4e16/\u95fb\u540d\u7684\u5f20\u98de]", "\u66f9\u64cd:\u4e0d\u6127\u662f\u4e07\u592b/\u83ab\u654c\u7684\u5f20\u98de]" };
        // Random pre-battle lines. The story screen picks one index from 0 to 26 per battle.
        BattleCanvas.dialogueLines = new String[] { "\u58eb\u5175:\u5f20\u5c06\u519b\u6765\u4e86/\u5927\u5bb6\u4e0d\u8981\u62c5\u5fc3]", "\u5f20\u98de:\u5feb\u653e\u9a6c\u8fc7\u6765]", "\u5f20\u98de:\u5509\u592a\u9ebb\u70e6\u4e86/\u4f60\u4eec\u4e00\u8d77\u4e0a\u5427]", "\u5f20\u98de:\u53c8\u6765\u4e86\u5feb\u62ff/\u9152\u6765]", "\u58eb\u5175:\u5f20\u5c06\u519b\u53c8\u9189/\u4e86]", "\u5f20\u98de:\u4f60\u5b8c\u4e86]", "\u5f20\u98de:\u6211\u5c31\u662f\u5f20\u7ffc/\u5fb7]", "\u58eb\u5175:\u5f20\u5c06\u519b\u8bf7\u60a8/\u5fcd\u4e00\u5fcd]", "\u5178\u97e6:\u4f11\u60f3\u5f97\u5bf8\u8fdb/\u5c3a]", "\u5218\u5907:\u54c8\u54c8\u5144\u5f1f/\u4f60\u771f\u662f\u529b\u5927\u554a]", "\u5f20\u98de:\u8700\u56fd\u7684\u547d/\u8fd0\u5c31\u4ea4\u7ed9\u6211\u4e86]", "\u9b4f\u519b:\u5929\u554a\u5f20\u98de\u54e6]", "\u5f20\u98de:\u8fc7\u6765\u53d7\u6b7b\u5427]", "\u5f20\u98de:\u6765\u6765\u6211\u81ea/\u5df1\u6765\u89e3\u51b3]", "\u8bf8\u845b\u4eae:\u654c\u4eba\u4e5f\u662f/\u4eba\u4e0d\u8981\u592a\u72e0\u4e86]", "\u5f20\u98de:\u6295\u964d\u8005\u514d\u6b7b]", "\u58eb\u5175:\u8be5\u6b7b\u7684\u6218\u4e89/\u5feb\u70b9\u7ed3\u675f]", "\u9b4f\u519b\u504f\u5c06:\u4e0a\u4e0d\u8981/\u8ba9\u4ed6\u8fc7\u6765]", "\u9b4f\u519b\u504f\u5c06:\u5e72\u6389\u5f20/\u98de\u626c\u540d\u56db\u6d77]", "\u5f20\u98de:\u53ea\u6709\u5e72\u6389/\u9b4f\u519b\u624d\u80fd\u559d]", "\u5f20\u98de:\u5c0f\u95ee\u9898\u5168\u90fd/\u4ea4\u7ed9\u6211\u4e86]", "\u5f20\u98de:\u62ff\u6211\u7684\u86c7/\u77db\u6765]", "\u5173\u7fbd:\u53c8\u559d\u9189\u4e86\u5417/\u8282\u5236\u4e00\u70b9\u5427]", "\u8bf8\u845b\u4eae:\u6211\u76f8\u4fe1/\u5c06\u519b\u7684\u52c7\u731b]", "\u5f20\u98de:\u6211\u662f\u71d5\u4eba/\u5f20\u76ca\u5fb7]", "\u9b4f\u519b\u504f\u5c06:\u7ed3\u5c40/\u53ef\u6ca1\u90a3\u4e48\u5bb9\u6613]", "\u5f20\u98de:\u53eb\u6211\u9152\u9b3c\u6211/\u53ef\u662f\u9152\u795e\u554a]", "\u9b4f\u519b\u504f\u5c06:\u7ec8\u4e8e\u6709/\u673a\u4f1a\u626c\u540d\u56db\u6d77\u4e86]", "\u9b4f\u519b\u88e8\u5c06:\u4f60\u4e5f\u592a/\u4e0d\u81ea\u91cf\u4e86]", "\u9b4f\u519b\u504f\u5c06:\u628a\u90a3\u5bb6/\u4f19\u6293\u5230\u6709\u8d4f]", "\u9b4f\u519b\u88e8\u5c06:\u771f\u4e0d\u8d70/\u8fd0\u649e\u5230\u5f20\u98de\u4e86]", "\u9b4f\u519b\u7985\u5c06:\u5f20\u98de/\u4e5f\u4e0d\u8fc7\u5982\u6b64\u4e0a]", "\u9b4f\u519b\u53c2\u8c0b:\u6218\u4e89\u4e0d/\u80fd\u5355\u9760\u6b66\u529b\u7684]" };
        // Row 0 gives the hero pose and row 1 the sword frame for each counter value of
        // updateCombat. Only entries 3 to 9 are read.
        frameTable = new int[][] { { 0, 1, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1 }, { 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 0, 0, 0 } };
        itemChanceTable = new byte[] { 16, 24, 28, 30, 31 };
        rewardBonusTable = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 4 };
        attackPower = new byte[] { 12, 15, 20, 15, 20, 30, 25, 40, 50 };
        // Example: difficulty 3, type 3 reads index 6 + 2 = 8, giving 500 HP.
        enemyHpTable = new short[] { 50, 100, 200, 100, 200, 300, 250, 350, 500 };
        rewardPerLevel = new byte[] { 12, 15, 20, 15, 20, 30, 25, 40, 50 };
    }
}
