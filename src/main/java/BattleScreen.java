/*
 * Runs one battle of a MIDP game: a staged resource load, an intro card, a real-time fight against
 * fifteen spawned enemies held in five active slots, a special-move prompt, then game-over, result
 * and save pages. getNextState advances the inherited counter once per painted frame. onKey turns
 * key codes into queued commands or phase changes. paint both draws and runs that frame's logic,
 * chosen by the phase set through setPhase. Keys wait in a five-slot queue that updateHeroAnim
 * peeks each frame and applyCommand turns into heroCmd and heroAction codes. Hero values persist
 * in game.stats, while game.vars serves every method as shared registers and flags.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen extends Screen
{
    private final int baseY = -145;
    private final int baseX = -10;
    /**
     * Font.getFont(0, 0, 8) asks for the system face, plain style and small size in MIDP
     * constants; the same call also appears inline in several draw paths.
     */
    private static Font smallFont = Font.getFont(0, 0, 8);
    /**
     * Per-pose x offsets for hero images 0 to 4. With facing 0 the offset is subtracted and the
     * image anchored BOTTOM|RIGHT (40); with facing 1 it is added and anchored BOTTOM|LEFT (36),
     * which mirrors the placement around heroX.
     */
    public int[] heroOffsetX = { -14, -9, -12, -19, -26 };
    public int[] heroOffsetY = { -28, -27, -27, -26, -27 };
    /**
     * Sword frame offsets 0 to 6 read by drawWeapon. x is negated for facing 0, where the image is
     * anchored TOP|RIGHT (24) instead of TOP|LEFT (20); y is added the same way for both facings.
     */
    public int[] swordOffsetX = { -32, -26, -28, -31, -35, -39, -38 };
    public int[] swordOffsetY = { -20, -22, -20, -20, -18, -36, -21 };
    /**
     * Offsets for comboImgs 0 and 1, applied by drawComboImage relative to the hero's position.
     */
    public int[] comboOffsetX = { -23, -54 };
    public int[] comboOffsetY = { -25, -29 };
    /**
     * Body offsets indexed by the part argument of drawEnemySprite: parts 0 and 1 are the two
     * walking poses, 2 the hit pose and 3 the attack pose, as drawSprites picks them from
     * enemyMode.
     */
    public int[] bodyOffsetX = { -10, -10, -11, -14 };
    public int[] bodyOffsetY = { -14, -14, -19, -20 };
    /**
     * Offsets for the three blade images, read at head index / 2, so heads 0-1, 2-3 and 4-5 use
     * blades 0, 1 and 2.
     */
    public int[] bladeOffsetX = { -28, -28, -23 };
    public int[] bladeOffsetY = { -15, -17, -16 };
    /**
     * Head offsets indexed by body part like bodyOffsetX, so the head follows the body's pose.
     */
    public int[] headOffsetX = { -9, -9, -15, -11 };
    public int[] headOffsetY = { -22, -22, -22, -21 };
    /**
     * Text last drawn on the intro card, either the city name or the last-stage notice.
     */
    public String infoText;
    public Random random;
    /**
     * 0 while the result page shows the item popup and waits for a confirm key, 1 otherwise. paint
     * sets it to 0 only when the item roll succeeds.
     */
    public int statusPhase;
    /**
     * 1 from the moment the special prompt opens until the entered sequence is judged, fails or
     * times out. paint launches the attack only while it is still 1.
     */
    public int pendingAttack;
    /**
     * 1-based. The nine-entry tables are read at (difficulty - 1) * 3 plus 0, 1 or 2 for the enemy
     * kind, so values 1 to 3 stay in range.
     */
    public int difficulty;
    /**
     * Kill count (1 to 14) at which the bonus item that restores a finale charge appears.
     */
    public int eventKillTarget;
    /**
     * 1 while the bonus item lies on the field at bonusX, bonusY; cleared when the hero touches
     * it.
     */
    public int bonusActive;
    public int bonusX;
    public int bonusY;
    /**
     * Enemy slot whose HP bar the HUD shows; set to the last enemy an attack hit.
     */
    public int selectedEnemy;
    /**
     * 0 faces increasing x and 1 faces decreasing x, as the step methods move the hero;
     * flipDirection swaps the two.
     */
    public int facing;
    /**
     * Counts game-over frames so onLose fires only on the first frame of phase 10.
     */
    public int gameOverCount;
    /**
     * Number of prompts in the special sequence: 3 when stats[2] is 40 to 79, 5 from 80.
     */
    public int maxSlots;
    /**
     * Index of the last entered prompt slot. It is -1 when the prompt opens, so the first key
     * lands in slot 0.
     */
    public int slotIndex;
    /**
     * Frames counted by checkWaitTimer after the fifteenth kill while an item flag is set; reset
     * to 0 on each frame that spawning runs.
     */
    public int idleTicks;
    /**
     * Thousands, hundreds, tens and ones of the last value passed to splitDigits.
     */
    public int[] digits = new int[4];
    /**
     * Field bounds set in the constructor (y 107 to 210, x 5 to screen width - 5). Hero steps
     * clamp to them, and enemy rows and wander targets are drawn from them.
     */
    public final int minY;
    public final int maxY;
    public final int minX;
    public final int maxX;
    /**
     * Gold bonus from the rolled item, (item level + 1) * 10, or 0 without an item; shown
     * multiplied by ten on the result page.
     */
    public int scoreBonus;
    /**
     * 0 while the intro card is shown, 1 once a confirm key starts the fight.
     */
    public int battleState;
    /**
     * Indexed by game.storyStep. The intro shows a scripted line when exp equals the
     * entry. The trailing -1 never equals a non-negative progress, so storyStep stops advancing
     * once it reaches 15.
     */
    private final int[] levelThresholds = {7, 15, 24, 34, 45, 57, 70, 84, 99, 115, 132, 150, 169, 189, 220, -1};
    /**
     * Working registers: 0 holds the sprite count 13, 1 to 3 the selection-sort minimum (position,
     * key, id), 4 the sprite id being drawn, 5 and 6 a copy of the hero's x and y, 7 the side used
     * to mirror an enemy.
     */
    public int[] scratch = new int[8];
    /**
     * Sprite ids 0 to 12 sit at indexes 0 to 12 with their y keys at 30 to 42. drawSprites sorts
     * the pairs together so sprites with lower y are drawn first.
     */
    public int[] sortKeys = new int[80];
    /**
     * Hero action code in a one-element array: 0 and 1 walk poses, 2 hurt, 3 knocked down, 7
     * charging, 30 to 33 and 70 to 80 combo steps, 50 to 52 specials, 60 recovery, 100 waiting on
     * the prompt.
     */
    public int[] heroAction = new int[1];
    /**
     * itemChanceTable is indexed by (stats[5] - 1) / 4, capped at 4. rewardBonusTable is indexed
     * by roll - 16, and only when the roll is above 16 and below the threshold, so the index is at
     * most 31 - 17 = 14, its last entry.
     */
    private static final byte[] rewardBonusTable = {1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 4};
    /**
     * Example: stats[5] 9 gives band (9 - 1) / 4 = 2 and a threshold of 28, so rolls 0 to 27 award
     * an item.
     */
    private static final byte[] itemChanceTable = {16, 24, 28, 30, 31};
    /**
     * Frames spent in the current hero action. updateHeroAnim increments it every frame, and
     * movement or attack steps reset it to 0.
     */
    public int[] actionTicks = new int[1];
    /**
     * Hits taken since the last knockdown; the third one knocks the hero down and clears it.
     */
    public int[] comboCount = new int[1];
    /**
     * Hero position in one-element arrays. y is the feet line, since hero images are anchored at
     * their bottom.
     */
    public int[] heroX = new int[1];
    public int[] heroY = new int[1];
    /**
     * Value of stats[13] when the battle began. A loss restores it, discarding the kills counted
     * in this battle.
     */
    public int startScore;
    /**
     * Next loading step 0 to 9 in phase 13; also sets the progress bar width at 10 px per step.
     */
    public int drawStep;
    // row 0: hero pose per sweep frame, row 1: weapon frame per sweep frame
    private static final int[][] frameTable = {{0, 1, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1}, {0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 0, 0, 0}};
    /**
     * Enemy kind 0 to 3 per slot. It selects head, weapon, attack chance, reach, HP, hit power and
     * experience row.
     */
    public int[] enemyKind = new int[15];
    /**
     * Current HP of slot i at index i and its starting HP at i + 15 for the HUD bar. -1 marks an
     * empty or removed slot; 0 marks an enemy that is down but not yet removed.
     */
    public int[] enemyHp = new int[30];
    /**
     * How drawEnemyHitFx treats a hit enemy: 1 returns it to mode 0 without a spark, 3 keeps
     * sparking, any other value sparks once and returns it to mode 0.
     */
    public int[] enemyHitType = new int[15];
    public int[] enemyFrame = new int[15];
    /**
     * Kind to spawn for each of the fifteen spawns in order, set up in loading step 0; 0 becomes
     * kind 0 or 1 at random in initEnemy.
     */
    public int[] enemyPlan = new int[15];
    /**
     * Per-enemy timer counted up on every update. The walk cycle uses 0 and 1; a staggered enemy
     * goes down when it reads 5, and a downed one is resolved when it reads 15.
     */
    public int[] enemyState = new int[15];
    /**
     * Hits landed on the enemy since its last stagger; the third hit staggers it.
     */
    public int[] enemyHitCount = new int[15];
    /**
     * Enemy behaviour and pose: 0 and 1 walking poses, 2 hit, 3 knocked down, 4 attacking, 5 and 6
     * the dash of kind-3 enemies.
     */
    public int[] enemyMode = new int[15];
    public int[] enemyX = new int[15];
    public int[] enemyY = new int[15];
    /**
     * Next position, computed in the movement step before being copied into enemyX and enemyY.
     */
    public int[] enemyTargetX = new int[15];
    public int[] enemyTargetY = new int[15];
    /**
     * Wander destination. enemyWanderY 0 doubles as the flag for chasing the hero, which is why
     * the y clamp in updateEnemies leaves 0 alone.
     */
    public int[] enemyWanderX = new int[15];
    public int[] enemyWanderY = new int[15];
    /**
     * Experience added to stats[9] on a kill, in rows of three by difficulty and columns by kind
     * group (0-1, 2, 3). Example: difficulty 3, kind 2 reads index 7, 40.
     */
    private static final byte[] scoreGainTable = {12, 15, 20, 15, 20, 30, 25, 40, 50};
    /**
     * Enemy hit power before the hero's damage reduction, laid out like scoreGainTable.
     */
    private static final byte[] attackPowerTable = {12, 15, 20, 15, 20, 30, 25, 40, 50};
    /**
     * Starting HP per difficulty row and kind group. Example: difficulty 1, kind 3 reads index 2,
     * 200.
     */
    private static final short[] enemyHpTable = {50, 100, 200, 100, 200, 300, 250, 350, 500};
    /**
     * Pending command codes, oldest at index 0. keyQueueLen is the index of the newest and -1 when
     * the queue is empty.
     */
    public int[] keyQueue = new int[5];
    public byte keyQueueLen;
    /**
     * heroCmd[0] is the command updateHeroAnim executes this frame. heroCmd[1] is the last step
     * reached, which applyCommand reads to advance attack chains; 99 there means no command.
     */
    public int[] heroCmd = new int[2];
    /**
     * Set by paint and consumed by onKey, so at most one key is handled per painted frame and any
     * others are dropped.
     */
    public boolean redrawPending;
    public byte frameDrawn;
    /**
     * exp * 100 / 189, computed once per result page.
     */
    public int clearPercent;
    /**
     * Rise of the level-up effect in 5 px steps; it counts to 5 and stays there.
     */
    public byte animFrame;
    public byte introLinePicked;
    /**
     * Index into randomLines for this intro; randomRange(0, 27) yields 0 to 26.
     */
    public int introLineIndex;

    /**
     * Enemy parts come in pairs. The *Front arrays are sliced from packed data and drawn TOP|LEFT
     * when the hero is left of the enemy; the others are separate PNGs drawn TOP|RIGHT with
     * mirrored x offsets.
     */
    public Image[] weaponFrontImgs = new Image[2];
    public Image[] weaponImgs = new Image[2];
    public Image[] bodyImgs = new Image[4];
    public Image[] bodyAltImgs = new Image[4];
    public Image[] bladeFrontImgs = new Image[3];
    public Image[] bladeImgs = new Image[3];
    public Image[] headFrontImgs = new Image[6];
    public Image[] headImgs = new Image[6];
    public Image[] hitFxImgs = new Image[2];
    /**
     * Hero poses 0 to 4. Facing 0 draws heroBackImgs and facing 1 draws heroFrontImgs; poses 3 and
     * 4 are the attack overlay poses.
     */
    public Image[] heroFrontImgs = new Image[5];
    public Image[] heroBackImgs = new Image[5];
    /**
     * Sword frames 0 to 6 for the hero; frame 3 also serves as the weapon of kind-1 enemies.
     */
    public Image[] swordFrontImgs = new Image[7];
    public Image[] swordImgs = new Image[7];
    /**
     * Portraits beside the HP bars: 1 next to the hero's bar, 0 or 2 next to an enemy's bar by
     * kind.
     */
    public Image[] faceImgs = new Image[3];
    public Image shadowImg;
    public Image lifeImg;
    public Image countImg;
    public Image titleImg;
    public Image[] loadingImgs = new Image[2];
    /**
     * Digits 0 to 9, plus a mark at index 10 that is drawn left of the combo counts.
     */
    public Image[] numberImgs = new Image[11];
    public Image[] panelImgs = new Image[3];
    /**
     * Single shared slot for the active effect image. loadTempImage refills it, and each effect
     * sets it to null when it ends.
     */
    public Image effectImg;

    public Image bgImg;
    public Image dumplingImg;
    public Image[] comboImgs = new Image[2];
    public Image[] explodeImgs = new Image[6];
    /**
     * attackImgs[2] supplies the marks drawn during recovery; loadDdrImages releases entries 0 and
     * 1.
     */
    public Image[] attackImgs = new Image[9];
    /**
     * Prompt arrows 0 to 3, with their matched versions in pddrImgs; a prompt value v shows
     * ddrImgs[v % 4].
     */
    public Image[] ddrImgs = new Image[4];
    public Image[] pddrImgs = new Image[4];
    /**
     * Scripted intro lines indexed by game.storyStep; 15 entries, matching the clamp to 0..14 in
     * paint.
     */
    private static String[] stageLines = new String[]{
            "\u590f\u5019\u6566:\u4f60\u5c31\u662f\u4e07/\u592b\u83ab\u654c\u7684\u5f20\u98de\u5417]",
            "\u5f20\u8fbd:\u9601\u4e0b\u5c31\u662f\u5f20/\u98de\u547d\u4e5f\u5230\u6b64\u4e3a\u6b62]",
            "\u90ed\u6c5c:\u4f60\u5c31\u662f\u4e09\u5144/\u5f1f\u4e2d\u7684\u5f20\u98de\u5417]",
            "\u5415\u5e03:\u6211\u53eb\u5415\u5e03\u5949/\u7236\u547d\u6765\u62ff\u4f60\u7684\u4eba\u5934]",
            "\u674e\u5112:\u5929\u8fd0\u638c\u63e1\u5728/\u8463\u4e1e\u76f8\u624b\u91cc]",
            "\u8bb8\u891a:\u4ef2\u5eb7\u8bb8\u891a\u6ca1/\u542c\u8bf4\u8fc7\uff1f]",
            "\u5f90\u6643:\u6211\u5c31\u662f\u9b4f\u56fd/\u5de6\u5c06\u519b\u5f90\u6643]",
            "\u66f9\u5f70:\u5bf9\u6297\u9b4f\u56fd\u4e0d/\u4f1a\u6709\u597d\u4e0b\u573a]",
            "\u5178\u97e6:\u4f11\u5f97\u7316\u72c2\u5148/\u628a\u6211\u6253\u5012\u518d\u8d70\u5427]",
            "\u66f9\u6d2a:\u4e0d\u7b80\u5355\u6211\u4e0d/\u4f1a\u7ed9\u4f60\u5360\u4fbf\u5b9c\u6765]",
            "\u8cc8\u96e8:\u65e0\u540d\u5c0f\u5352\u7adf/\u6562\u51fa\u9762?]",
            "\u66f9\u6d2a:\u5475\u5475\u6765\u4e86\u4e00/\u5806]",
            "\u590f\u5019\u6566:\u53c8\u89c1\u5230\u4f60/\u4e86\u5f20\u98de]",
            "\u4eb2\u536b\u5175\u961f\u957f:\u4e3e\u4e16/\u95fb\u540d\u7684\u5f20\u98de]",
            "\u66f9\u64cd:\u4e0d\u6127\u662f\u4e07\u592b/\u83ab\u654c\u7684\u5f20\u98de]"
    };

    /**
     * Random intro lines; the pick in paint only reaches indexes 0 to 26.
     */
    private static String[] randomLines = new String[]{
            "\u58eb\u5175:\u5f20\u5c06\u519b\u6765\u4e86/\u5927\u5bb6\u4e0d\u8981\u62c5\u5fc3]",
            "\u5f20\u98de:\u5feb\u653e\u9a6c\u8fc7\u6765]",
            "\u5f20\u98de:\u5509\u592a\u9ebb\u70e6\u4e86/\u4f60\u4eec\u4e00\u8d77\u4e0a\u5427]",
            "\u5f20\u98de:\u53c8\u6765\u4e86\u5feb\u62ff/\u9152\u6765]",
            "\u58eb\u5175:\u5f20\u5c06\u519b\u53c8\u9189/\u4e86]",
            "\u5f20\u98de:\u4f60\u5b8c\u4e86]",
            "\u5f20\u98de:\u6211\u5c31\u662f\u5f20\u7ffc/\u5fb7]",
            "\u58eb\u5175:\u5f20\u5c06\u519b\u8bf7\u60a8/\u5fcd\u4e00\u5fcd]",
            "\u5178\u97e6:\u4f11\u60f3\u5f97\u5bf8\u8fdb/\u5c3a]",
            "\u5218\u5907:\u54c8\u54c8\u5144\u5f1f\u4f60/\u771f\u662f\u529b\u5927\u554a]",
            "\u5f20\u98de:\u8700\u56fd\u7684\u547d\u8fd0/\u5c31\u4ea4\u7ed9\u6211\u4e86]",
            "\u9b4f\u519b:\u5929\u554a\u5f20\u98de\u54e6]",
            "\u5f20\u98de:\u8fc7\u6765\u53d7\u6b7b\u5427]",
            "\u5f20\u98de:\u6765\u6765\u6211\u81ea\u5df1/\u6765\u89e3\u51b3]",
            "\u8bf8\u845b\u4eae:\u654c\u4eba\u4e5f\u662f/\u4eba\u4e0d\u8981\u592a\u72e0\u4e86]",
            "\u5f20\u98de:\u6295\u964d\u8005\u514d\u6b7b]",
            "\u58eb\u5175:\u8be5\u6b7b\u7684\u6218\u4e89/\u5feb\u70b9\u7ed3\u675f]",
            "\u9b4f\u519b\u504f\u5c06:\u4e0a\u4e0d\u8981/\u8ba9\u4ed6\u8fc7\u6765]",
            "\u9b4f\u519b\u504f\u5c06:\u5e72\u6389\u5f20/\u98de\u626c\u540d\u56db\u6d77]",
            "\u5f20\u98de:\u53ea\u6709\u5e72\u6389\u9b4f/\u519b\u624d\u80fd\u559d]",
            "\u5f20\u98de:\u5c0f\u95ee\u9898\u5168\u90fd/\u4ea4\u7ed9\u6211\u4e86]",
            "\u5f20\u98de:\u62ff\u6211\u7684\u86c7\u77db/\u6765]",
            "\u5173\u7fbd:\u53c8\u559d\u9189\u4e86\u5417/\u8282\u5236\u4e00\u70b9\u5427]",
            "\u8bf8\u845b\u4eae:\u6211\u76f8\u4fe1\u5c06/\u519b\u7684\u52c7\u731b]",
            "\u5f20\u98de:\u6211\u662f\u71d5\u4eba\u5f20/\u76ca\u5fb7]",
            "\u9b4f\u519b\u504f\u5c06:\u7ed3\u5c40\u53ef/\u6ca1\u90a3\u4e48\u5bb9\u6613]",
            "\u5f20\u98de:\u53eb\u6211\u9152\u9b3c\u6211/\u53ef\u662f\u9152\u795e\u554a]",
            "\u9b4f\u519b\u504f\u5c06:\u7ec8\u4e8e\u6709/\u673a\u4f1a\u626c\u540d\u56db\u6d77\u4e86]",
            "\u9b4f\u519b\u88e8\u5c06:\u4f60\u4e5f\u592a/\u4e0d\u81ea\u91cf\u4e86]",
            "\u9b4f\u519b\u504f\u5c06:\u628a\u90a3\u5bb6/\u4f19\u6293\u5230\u6709\u8d4f]",
            "\u9b4f\u519b\u88e8\u5c06:\u771f\u4e0d\u8d70/\u8fd0\u649e\u5230\u5f20\u98de\u4e86]",
            "\u9b4f\u519b\u7985\u5c06:\u5f20\u98de\u4e5f/\u4e0d\u8fc7\u5982\u6b64\u4e0a]",
            "\u9b4f\u519b\u53c2\u8c0b:\u6218\u4e89\u4e0d/\u80fd\u5355\u9760\u6b66\u529b\u7684]"
    };


    /**
     * Loads the four prompt arrows and their matched versions from 1-based PNG names. attackImgs 0
     * and 1 are dropped first and a collection is requested to free heap. On an exception it
     * prints it and stops, leaving the remaining slots unloaded.
     */
    public void loadDdrImages()
    {
        this.attackImgs[0] = null;
        this.attackImgs[1] = null;
        System.gc();
        int i = 0;

        try
        {
            for (; i < 4; i++)
            {
                // i 0 loads ddr_1 and pddr_1. Both land at index i, so a matched arrow lines up
                // with its prompt.
                this.ddrImgs[i] = Image.createImage("/battle/ddr_" + (1 + i) + ".png");
                this.pddrImgs[i] = Image.createImage("/battle/pddr_" + (1 + i) + ".png");
            }
        }
        catch (Exception _ex)
        {
            System.out.println(_ex);
        }
    }

    /**
     * Empty hook; paint calls it on the first frame of the level-up effect.
     */
    public void onRelease()
    {

    }

    /**
     * Empty hook, called on frame 3 of the ending attack as the first combo image is drawn.
     */
    public void onSpecialAttack()
    {

    }

    /**
     * Empty hook, called once on entering the game-over page, guarded by gameOverCount.
     */
    public void onLose()
    {

    }

    /**
     * Empty hook, called after the finale has dealt its damage.
     */
    public void onFinaleHit()
    {

    }

    /**
     * Empty hook, called just before the result page opens.
     */
    public void onWin()
    {

    }

    /**
     * Empty hook, called in loading step 0 after per-battle values are reset.
     */
    public void onBattleStart()
    {

    }

    /**
     * Empty hook, called when a confirm key starts the fight from the intro card.
     */
    public void onTick()
    {

    }

    /**
     * Empty hook, called when the fight starts and when the intro card is left with the back key.
     */
    public void clearState()
    {

    }

    /**
     * Empties the queue; the next push pre-increments -1 to 0.
     */
    public void clearKeyQueue()
    {
        this.keyQueueLen = -1;
    }

    /**
     * Number of queued commands, 0 when empty.
     */
    public int keyCount()
    {
        return this.keyQueueLen + 1;
    }

    /**
     * Appends a command if fewer than five are queued; a sixth is dropped without notice.
     */
    public void pushKey(int key)
    {
        if (this.keyCount() < 5)
        {
            this.keyQueue[++this.keyQueueLen] = key;
        }
    }

    /**
     * Removes and returns the oldest command, or 99 when the queue is empty. The value passes
     * through game.vars[0], which is left holding it. Example: queue 30, 70 returns 30 and leaves
     * 70 at index 0 with keyQueueLen 0.
     */
    public int popKey()
    {
        if (this.keyCount() <= 0)
        {
            return 99;
        }

        game.vars[0] = this.keyQueue[0];
        --this.keyQueueLen;

        // Shifts the rest left by one. After the decrement the loop reads up to index keyQueueLen
        // + 1, which is at most 4.
        for (int i = 0; i <= this.keyQueueLen; i++)
        {
            this.keyQueue[i] = this.keyQueue[i + 1];
        }

        return game.vars[0];
    }

    /**
     * Returns the oldest command without removing it, or 99 when empty; it also leaves the value
     * in game.vars[0].
     */
    public int peekKey()
    {
        if (this.keyCount() <= 0)
        {
            return 99;
        }

        game.vars[0] = this.keyQueue[0];
        return game.vars[0];
    }

    /**
     * Arms onKey to accept one more key.
     */
    public void requestRedraw()
    {
        this.redrawPending = true;
    }

    /**
     * Reads the 2813-byte battle pack into memory and cuts PNG images out of it by offset and
     * length. Each slice starts where the previous one ended (900, 1068, 1456, ... 2623 + 190 =
     * 2813). The background, count icon and title come from their own files. Any exception is
     * swallowed, leaving the later images null.
     */
    public void loadBattleImages()
    {
        InputStream inputstream = null;

        try
        {
            inputstream = this.getClass().getResourceAsStream("/battle/img_battleTotal.dat");
            byte[] data = new byte[2813];
            // Keeps reading until the buffer is full or the stream ends. Once got reaches the
            // length, read is asked for 0 bytes and returns 0, which ends the loop.
            for (int got = 0, r; (r = inputstream.read(data, got, data.length - got)) > 0; got += r) { }
            inputstream.close();
            this.bgImg = Image.createImage("/gameBg.png");
            this.shadowImg = Image.createImage(data, 900, 168);
            this.comboImgs[0] = Image.createImage(data, 1068, 388);
            this.comboImgs[1] = Image.createImage(data, 1456, 663);
            this.panelImgs[0] = Image.createImage(data, 2119, 279);
            this.panelImgs[1] = Image.createImage(data, 2398, 225);
            this.lifeImg = Image.createImage(data, 2623, 190);
            this.countImg = Image.createImage("/count.png");
            this.titleImg = Image.createImage("/gametitle.png");
        }
        catch (Exception _ex)
        {
        }
        finally
        {
            // Closes the stream for the case where an exception skipped the close above.
            try
            {
                if (inputstream != null)
                {
                    inputstream.close();
                }
            }
            catch (Exception _ex)
            {
            }
        }
    }

    /**
     * Reads the enemy pack and slices the Front images from consecutive ranges starting at 0 (0 +
     * 177 = 177, 177 + 202 = 379, and so on to 3615 + 268). The mirrored counterparts come from
     * separate PNGs. Exceptions are swallowed, leaving the later images null.
     */
    public void loadEnemyImages()
    {
        InputStream inputstream = null;

        try
        {
            inputstream = this.getClass().getResourceAsStream("/battle/img_enemyTotal.dat");
            byte[] data = new byte[5115];
            for (int got = 0, r; (r = inputstream.read(data, got, data.length - got)) > 0; got += r) { }
            inputstream.close();
            this.weaponFrontImgs[0] = Image.createImage(data, 0, 177);
            this.weaponFrontImgs[1] = Image.createImage(data, 177, 202);
            this.weaponImgs[0] = Image.createImage("/weapon0.png");
            this.weaponImgs[1] = Image.createImage("/weapon1.png");
            this.bodyImgs[0] = Image.createImage(data, 379, 316);
            this.bodyImgs[1] = Image.createImage(data, 695, 311);
            this.bodyImgs[2] = Image.createImage(data, 1006, 312);
            this.bodyImgs[3] = Image.createImage(data, 1318, 347);
            this.bodyAltImgs[0] = Image.createImage("/body0.png");
            this.bodyAltImgs[1] = Image.createImage("/body1.png");
            this.bodyAltImgs[2] = Image.createImage("/body2.png");
            this.bodyAltImgs[3] = Image.createImage("/body3.png");
            this.bladeFrontImgs[0] = Image.createImage(data, 1665, 211);
            this.bladeFrontImgs[1] = Image.createImage(data, 1876, 204);
            this.bladeFrontImgs[2] = Image.createImage(data, 2080, 186);
            this.bladeImgs[0] = Image.createImage("/blade0.png");
            this.bladeImgs[1] = Image.createImage("/blade1.png");
            this.bladeImgs[2] = Image.createImage("/blade2.png");
            this.headFrontImgs[0] = Image.createImage(data, 2266, 262);
            this.headFrontImgs[1] = Image.createImage(data, 2528, 282);
            this.headFrontImgs[2] = Image.createImage(data, 2810, 268);
            this.headFrontImgs[3] = Image.createImage(data, 3078, 288);
            this.headFrontImgs[4] = Image.createImage(data, 3366, 249);
            this.headFrontImgs[5] = Image.createImage(data, 3615, 268);
            this.headImgs[0] = Image.createImage("/head0.png");
            this.headImgs[1] = Image.createImage("/head1.png");
            this.headImgs[2] = Image.createImage("/head2.png");
            this.headImgs[3] = Image.createImage("/head3.png");
            this.headImgs[4] = Image.createImage("/head4.png");
            this.headImgs[5] = Image.createImage("/head5.png");
        }
        catch (Exception _ex)
        {
        }
        finally
        {
            try
            {
                if (inputstream != null)
                {
                    inputstream.close();
                }
            }
            catch (Exception _ex)
            {
            }
        }
    }

    /**
     * Decodes the healing item image. drawSprites calls this on every frame the item is on the
     * field, so it is decoded again each time; a failure leaves dumplingImg as it was.
     */
    public void loadDumplingImage()
    {
        try
        {
            this.dumplingImg = Image.createImage("/battle/img_dumpling.png");
        }
        catch (Exception _ex)
        {
        }
    }

    /**
     * Loads the two loading-screen images from one 708-byte pack, bytes 0 to 449 and 449 to 708.
     */
    public void loadLoadingImages()
    {
        InputStream inputstream = null;

        try
        {
            inputstream = this.getClass().getResourceAsStream("/loading.dat");
            byte[] data = new byte[708];
            for (int got = 0, r; (r = inputstream.read(data, got, data.length - got)) > 0; got += r) { }
            inputstream.close();
            this.loadingImgs[0] = Image.createImage(data, 0, 449);
            this.loadingImgs[1] = Image.createImage(data, 449, 259);
        }
        catch (Exception _ex)
        {
        }
        finally
        {
            try
            {
                if (inputstream != null)
                {
                    inputstream.close();
                }
            }
            catch (Exception _ex)
            {
            }
        }
    }

    /**
     * Fills effectImg with one effect image, rereading the pack on each call. 0 is the entry
     * flash, 1 the level-up effect, 2 the healing effect from its own PNG, and any other value (4
     * for the finale) the spark that drawSparks scatters.
     */
    public void loadTempImage(int idx)
    {
        InputStream inputstream = null;

        try
        {
            inputstream = this.getClass().getResourceAsStream("/battle/img_tempuse.dat");
            byte[] data = new byte[1029];
            for (int got = 0, r; (r = inputstream.read(data, got, data.length - got)) > 0; got += r) { }
            inputstream.close();
            if (idx == 0)
            {
                this.effectImg = Image.createImage(data, 265, 315);
            }
            else if (idx == 1)
            {
                this.effectImg = Image.createImage(data, 0, 265);
            }
            else if (idx == 2)
            {
                this.effectImg = Image.createImage("/battle/img_dumpling.png");
            }
            else
            {
                this.effectImg = Image.createImage(data, 792, 237);
            }
        }
        catch (Exception _ex)
        {
        }
        finally
        {
            try
            {
                if (inputstream != null)
                {
                    inputstream.close();
                }
            }
            catch (Exception _ex)
            {
            }
        }
    }

    /**
     * Loads the three portraits. The pack stores them in the order 0, 2, 1, so the second range
     * fills faceImgs[2].
     */
    public void loadFaceImages()
    {
        InputStream inputstream = null;

        try
        {
            inputstream = this.getClass().getResourceAsStream("/battle/img_face.dat");
            byte[] data = new byte[771];
            for (int got = 0, r; (r = inputstream.read(data, got, data.length - got)) > 0; got += r) { }
            inputstream.close();
            this.faceImgs[0] = Image.createImage(data, 0, 262);
            this.faceImgs[2] = Image.createImage(data, 262, 250);
            this.faceImgs[1] = Image.createImage(data, 512, 259);
        }
        catch (Exception _ex)
        {
        }
        finally
        {
            try
            {
                if (inputstream != null)
                {
                    inputstream.close();
                }
            }
            catch (Exception _ex)
            {
            }
        }
    }

    /**
     * getNextState and paint take turns. Here counter advances only when frameDrawn is 0 and then sets it
     * to 1. paint draws only while frameDrawn is 1 and clears it afterwards. So counter moves exactly
     * once per painted frame.
     */
    public int getNextState()
    {
        // Requests a 50 ms frame delay on every call, the same delay the constructor sets.
        game.setFrameDelay(50);

        if (this.frameDrawn == 0)
        {
            ++this.counter;
            this.frameDrawn = 1;
        }

        return 100;
    }

    /**
     * Handles one key per painted frame, dispatched on battleState and the phase in state. Returns
     * 100 when the key was used and the screen stays, 101 when nothing happened, and 150 or 20
     * when the battle is being left; 150 is also the screen id paint opens after saving.
     */
    public int onKey(int key, int keyState)
    {
        game.menuActive = false;
        if (this.redrawPending)
        {
            this.redrawPending = false;
            if (this.battleState == 0 && this.state == 0)
            {
                // Codes 48 to 57 are the digit keys and 42 is *, as in MIDP. Negative codes are
                // device keys, paired below with digits: -1/50 up, -2/56 down, -3/52 left, -4/54
                // right.
                switch (key)
                {
                    case -7:
                    case 13:
                    case 53:
                        // Starting the fight: counter -1 makes the next frame count 0, and phase 1
                        // plays the entry flash before the fight phase.
                        this.battleState = 1;
                        this.counter = -1;
                        this.clearState();
                        this.setPhase(1);
                        this.onTick();
                        return 100;
                    // The back key leaves without fighting; resultStep is reset so the next result
                    // page starts from its first step.
                    case -6:
                        this.clearState();
                        System.gc();
                        game.resultStep = 0;
                        return 150;
                    default:
                        break;
                }
            }
            else
            {
                // Labelled so the options menu can leave every nested switch at once and skip the
                // menu reset that follows it.
                phaseSwitch:
                switch (this.state)
                {

                case 2:
                    // Keys are ignored while the hero is hurt (2) or knocked down (3).
                    if ((this.heroAction[0] == 2) || (this.heroAction[0] == 3))
                    {
                        break;
                    }
                    switch (key)
                    {
                    // Keys 7 and 9 queue 70, the start or next step of the second attack chain;
                    // keys 1 and 3 below queue 30 for the first chain. applyCommand advances each
                    // chain from heroCmd[1].
                    case -13:
                    case 55:
                    case 57:
                        game.onPause();
                        this.pushKey(70);
                        break;
                    case -12:
                    case 49:
                    case 51:
                        game.onExit();
                        this.pushKey(30);
                        break;
                    // Key 0 opens the special prompt when at least 40 charge is stored. The code
                    // that raises stats[2] caps it at 120, so stats[2] / 40 is 1 to 3: 40 to 79
                    // give three prompts, 80 and up five. Example: 85 / 40 = 2, five prompts.
                    case -11:
                    case 48:
                        if ((game.stats[2] >= 40)
                                && (this.heroAction[0] != 3))
                        {
                            switch (game.stats[2] / 40) {
                                case 1:
                                    this.maxSlots = 3;
                                    break;
                                case 2:
                                case 3:
                                    this.maxSlots = 5;
                                    break;
                                default:
                                    break;
                            }

                            // Prompt setup: counter restarts for the 15-frame timeout, heroAction
                            // 100 holds the waiting pose, targets go to vars[50..54] and entries
                            // to vars[55..59], where 99 means not entered.
                            this.pendingAttack = 1;
                            this.counter = 0;
                            this.heroAction[0] = 100;
                            this.slotIndex = -1;

                            for (int i2 = 0; i2 < 5; i2++)
                            {
                                // randomRange(0, 4) yields 0 to 3, one of the four arrow images.
                                game.vars[50 + i2] = this.randomRange(0, 4);
                                game.vars[55 + i2] = 99;
                            }

                            game.onExit();
                            this.setPhase(11);
                        }
                        break;
                    // Key 5 stops a movement in progress by queuing 6; a heroCmd[1] of 0 to 5
                    // keeps the hero walking every frame. Otherwise it queues 7 to start charging.
                    case -10:
                    case 53:
                        if ((this.heroCmd[1] >= 0) && (this.heroCmd[1] <= 5))
                        {
                            this.pushKey(6);
                            break;
                        }
                        game.onExit();
                        this.pushKey(7);
                        break;
                    case -6:
                        // Inside this case state is 2, so this branch runs and opens the options
                        // menu at its first entry.
                        if ((this.state != 15) && (this.state != 1))
                        {
                            game.pendingAction = 0;
                            this.setPhase(15);
                            break;
                        }
                        this.setPhase(2);
                        this.effectImg = null;
                        break;
                    case -4:
                    case 54:
                        // Direction keys replace anything queued so movement takes effect at once:
                        // right 0, left 1, up 2, down 3.
                        this.clearKeyQueue();
                        this.pushKey(0);
                        break;
                    case -3:
                    case 52:
                        this.clearKeyQueue();
                        this.pushKey(1);
                        break;
                    case -2:
                    case 56:
                        this.clearKeyQueue();
                        this.pushKey(3);
                        break;
                    case -1:
                    case 50:
                        this.clearKeyQueue();
                        this.pushKey(2);
                        break;
                    case 42:
                        // The * key spends one finale charge unless the hero is down. Effect image
                        // 4 is loaded for the sparks, and counter -1 makes the next frame count 0.
                        if ((game.stats[16] != 0) && (this.heroAction[0] != 3))
                        {
                            this.loadTempImage(4);
                            this.setPhase(6);
                            this.heroAction[0] = 52;
                            game.stats[16]--;
                            this.counter = -1;
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                case 10:
                    // Game-over page: confirm reloads the saved game and leaves with 150; the back
                    // key resets and leaves with 20.
                    switch (key) {
                        case -7:
                        case 13:
                            game.resetState();
                            game.loadGame();
                            return 150;
                        case -6:
                            game.resetState();
                            return 20;
                        default:
                            break;
                    }
                    break;
                case 11:
                    // slotIndex moves to the next slot before the key is stored and stops growing
                    // at maxSlots.
                    if (this.slotIndex < this.maxSlots)
                    {
                        ++this.slotIndex;
                    }
                    game.onExit();
                    // Keys map to prompt values 0 up, 1 left, 2 down, 3 right. Any other key
                    // stores 4, which no target 0 to 3 equals, so it counts as a wrong entry.
                    switch (key)
                    {
                        case -4:
                        case 54:
                            game.vars[55 + this.slotIndex] = 3;
                            return 100;
                        case -3:
                        case 52:
                            game.vars[55 + this.slotIndex] = 1;
                            return 100;
                        case -2:
                        case 56:
                            game.vars[55 + this.slotIndex] = 2;
                            return 100;
                        case -1:
                        case 50:
                            game.vars[55 + this.slotIndex] = 0;
                            return 100;
                        default:
                            game.vars[55 + this.slotIndex] = 4;
                            break;
                    }
                    break;
                case 12:
                    // Item popup: a confirm key closes it and files the rolled item into its slot
                    // vars[64 + id / 5].
                    if (this.statusPhase == 0)
                    {
                        switch (key)
                        {
                            case -7:
                            case -6:
                            case 13:
                            case 53:
                                this.statusPhase = 1;
                                // An item id is slot * 5 + level, and the slot keeps the better
                                // item: the new one goes in when its level is at least the stored
                                // one's. 99 marks an empty slot, and 99 % 5 is 4, so it is read as
                                // level 0 instead. Example: id 12 goes to vars[66]; stored 11 has
                                // level 1 and 12 has level 2, so 12 replaces it.
                                int current = game.vars[64 + game.vars[43] / 5] % 5;
                                if (game.vars[64 + game.vars[43] / 5] == 99)
                                {
                                    current = 0;
                                }

                                if (current <= game.vars[43] % 5)
                                {
                                    game.vars[64 + game.vars[43] / 5] = game.vars[43];
                                    game.vars[43] = 99;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }

                    // While gold is still counting up, a confirm key jumps it to the final value.
                    if (game.resultStep < 2)
                    {
                        switch (key)
                        {
                            case -7:
                            case -6:
                            case 13:
                            case 53:
                                game.shownGold = game.gold;
                                game.resultStep = 2;
                                break;
                            default:
                                break;
                        }
                        break;
                    }

                    // A further confirm goes to the save page, which waits on counter before
                    // saving.
                    System.gc();
                    game.resultStep = 0;
                    this.state = 16;
                    this.counter = 0;
                    break;
                case 15:
                    // Options menu. menuActive was cleared at the top of onKey and is set again
                    // here while the menu is open.
                    game.menuActive = true;
                    switch (game.menuDepth)
                    {
                        // Main list of four entries; up and down wrap with + 3 and + 1 modulo 4.
                        // Entry 0 resumes, 1 and 2 open sub-pages 2 and 3, 3 exits the
                        // application.
                        case 0:
                            switch (key) {
                                case -7:
                                case 13:
                                case 53:
                                    switch (game.pendingAction) {
                                        case 0:
                                            this.setPhase(2);
                                            return 100;
                                        case 1:
                                            game.menuDepth = 2;
                                            game.pendingAction = 0;
                                            return 100;
                                        case 2:
                                            game.menuDepth = 3;
                                            return 100;
                                        case 3:
                                            game.exitApp();
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case -2:
                                case 56:
                                    game.pendingAction = (game.pendingAction + 1) % 4;
                                    break;
                                case -1:
                                case 50:
                                    game.pendingAction = (game.pendingAction + 3) % 4;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            // Settings page: confirm toggles one of GameMain's lightOn, soundOn or
                            // vibrateOn flags between 0 and 1.
                            switch (key)
                            {
                            case -7:
                                // -7 breaks only the key switch, so it reaches the reset below and
                                // returns to the main list.
                                break;
                            case -6:
                            case 13:
                            case 53:
                                switch (game.pendingAction)
                                {
                                case 0:
                                    if (GameMain.lightOn == 1)
                                    {
                                        GameMain.lightOn = 0;
                                    }
                                    else
                                    {
                                        GameMain.lightOn = 1;
                                    }
                                    return 100;
                                case 1:
                                    if (GameMain.soundOn == 1)
                                    {
                                        GameMain.soundOn = 0;
                                    }
                                    else
                                    {
                                        GameMain.soundOn = 1;
                                    }
                                    return 100;
                                case 2:
                                    if (GameMain.vibrateOn == 1)
                                    {
                                        GameMain.vibrateOn = 0;
                                    }
                                    else
                                    {
                                        GameMain.vibrateOn = 1;
                                    }
                                    return 100;
                                case 3:
                                    game.menuDepth = 0;
                                    game.pendingAction = 0;
                                    return 100;
                                default:
                                    break;
                                }
                                break;
                            case -2:
                            case 56:
                                // The cursor moves between entries 0 and 2 here; the labelled
                                // break leaves without resetting the menu.
                                if (game.pendingAction < 2)
                                {
                                    ++game.pendingAction;
                                }
                                break phaseSwitch;
                            case -1:
                            case 50:
                                if (game.pendingAction > 0)
                                {
                                    --game.pendingAction;
                                }
                                break phaseSwitch;
                            default:
                                break phaseSwitch;
                            }
                            game.menuDepth = 0;
                            game.pendingAction = 0;
                            return 100;
                        case 2:
                            // Sub-page 2 toggles its selection between 0 and 1 with confirm keys;
                            // the back key returns to the main list.
                            switch (key)
                            {
                            case -7:
                            case 13:
                                game.pendingAction = (game.pendingAction + 1) % 2;
                                break;
                            case -6:
                                game.menuDepth = 0;
                                game.pendingAction = 0;
                                break;
                            default:
                                break;
                            }
                            return 100;
                        case 3:
                            // Sub-page 3 only waits for the back key.
                            if (key == -6)
                            {
                                game.menuDepth = 0;
                                return 100;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
                }
            }
        }
        // 101 tells the caller the key changed nothing, which also covers every key that arrives
        // before the next paint.
        return 101;
    }


    /**
     * Draws one frame and runs that frame's game logic. The loading phase 13 draws on every call.
     * All other phases run only when frameDrawn is 1, once per counter step, and clear it at the
     * end. Every call ends by re-arming onKey.
     */
    public void paint(Graphics gfx) {
        // Later draw helpers use this.graphics, so they only work after the first paint has stored
        // it.
        if (this.graphics == null)
        {
            this.graphics = gfx;
        }

        if (this.state == 13)
        {
            // One loading step per paint. drawStep is incremented here, so the bar drawn below
            // already counts the step just run.
            switch (this.drawStep++)
            {
                case 0:
                    // Step 0 resets the per-battle state, places the hero 20 px below the screen
                    // centre and plans the fifteen spawns.
                    this.selectedEnemy = 0;
                    game.vars[43] = 99;
                    this.statusPhase = 1;
                    this.facing = 0;
                    this.maxSlots = 0;
                    this.slotIndex = 0;
                    this.idleTicks = 0;
                    game.vars[20] = 0;
                    this.bonusActive = 0;
                    game.vars[31] = 0;
                    game.vars[37] = 0;
                    game.vars[35] = 0;
                    game.vars[19] = 0;
                    this.onBattleStart();
                    this.loadLoadingImages();
                    this.heroX[0] = game.centerX;
                    this.heroY[0] = game.centerY + 20;
                    this.heroAction[0] = 0;
                    this.facing = 0;
                    this.heroCmd[1] = 99;
                    this.heroCmd[0] = 6;
                    this.clearKeyQueue();

                    // A slot still at 0,0 has never been placed, so it is marked empty with -1; on
                    // the first battle every slot starts this way.
                    for (int i = 0; i < 15; i++)
                    {
                        if (this.enemyX[i] == 0 && this.enemyY[i] == 0)
                        {
                            this.enemyHp[i] = -1;
                        }

                        this.enemyHitType[i] = 0;
                    }

                    for (int i = 0; i < 15; i++)
                    {
                        this.enemyPlan[i] = 0;
                    }

                    // Spawn plans by city. 1 and 6 put kind 2 at spawns 6 and 13. 5, 10 and 15
                    // write five kind-2 and four kind-3 entries at random spawns, where repeats
                    // overwrite, and 15 also makes the last spawn kind 3. Other cities write 1 to
                    // 3 kind-2 and 0 to 2 kind-3 entries.
                    if (GameMain.city == 1 || GameMain.city == 6)
                    {
                        this.enemyPlan[6] = 2;
                        this.enemyPlan[13] = 2;
                    }
                    else if (GameMain.city != 5 && GameMain.city != 10 && GameMain.city != 15)
                    {
                        int kind2Count = this.randomRange(1, 4);

                        for (int j = 0; j < kind2Count; j++)
                        {
                            // randomRange(0, 14) yields 0 to 13, so spawn 14 is set only by the
                            // city 15 rule.
                            this.enemyPlan[this.randomRange(0, 14)] = 2;
                        }

                        int kind3Count = this.randomRange(0, 3);

                        for (int j = 0; j < kind3Count; j++)
                        {
                            this.enemyPlan[this.randomRange(0, 14)] = 3;
                        }
                    }
                    else
                    {
                        for (int i = 0; i < 5; i++)
                        {
                            this.enemyPlan[this.randomRange(0, 14)] = 2;
                        }

                        for (int ix = 0; ix < 4; ix++)
                        {
                            this.enemyPlan[this.randomRange(0, 14)] = 3;
                        }

                        if (GameMain.city == 15)
                        {
                            this.enemyPlan[14] = 3;
                        }
                    }

                    // The bonus item and the healing item each appear on a random kill count from
                    // 1 to 14.
                    this.eventKillTarget = this.randomRange(1, 15);
                    game.vars[30] = this.randomRange(1, 15);
                    break;
                case 1:
                    this.loadTempImage(0);
                    break;
                case 2:
                    // Steps 2 to 9 each load one group of images, spreading the decoding over ten
                    // frames; game.loadSprites fills the Front sets from packs and the mirrored
                    // sets come from PNGs.
                    game.loadSprites(this.swordFrontImgs, "/battle/img_sgumgi.dat", 1);

                    try
                    {
                        this.swordImgs[0] = Image.createImage("/sword0.png");
                        this.swordImgs[1] = Image.createImage("/sword1.png");
                        this.swordImgs[2] = Image.createImage("/sword2.png");
                        this.swordImgs[3] = Image.createImage("/sword3.png");
                        this.swordImgs[4] = Image.createImage("/sword4.png");
                        this.swordImgs[5] = Image.createImage("/sword5.png");
                        this.swordImgs[6] = Image.createImage("/sword6.png");
                    }
                    catch (Exception _ex)
                    {
                    }
                    break;
                case 3:
                    game.loadSprites(this.heroFrontImgs, "/battle/img_shero.dat", 2);

                    try
                    {
                        this.heroBackImgs[0] = Image.createImage("/jang0.png");
                        this.heroBackImgs[1] = Image.createImage("/jang1.png");
                        this.heroBackImgs[2] = Image.createImage("/jang2.png");
                        this.heroBackImgs[3] = Image.createImage("/jang3.png");
                        this.heroBackImgs[4] = Image.createImage("/jang4.png");
                    }
                    catch (Exception _ex)
                    {
                    }
                    break;
                case 4:
                    game.loadSprites(this.numberImgs, "/img_LargeNum.dat", 3);
                    break;
                case 5:
                    game.loadSprites(this.hitFxImgs, "/battle/img_damage.dat", 5);
                    break;
                case 6:
                    game.loadSprites(this.explodeImgs, "/battle/img_explode.dat", 0);
                    game.loadSprites(this.attackImgs, "/battle/img_DDR.dat", 4);
                    // loadDdrImages then drops attackImgs 0 and 1, which the line above has just
                    // filled.
                    this.loadDdrImages();
                    break;
                case 7:
                    this.loadEnemyImages();
                    break;
                case 8:
                    this.loadBattleImages();
                    break;
                case 9:
                    this.loadFaceImages();
                    // The last step hands over to phase 0, the intro card. This frame still draws
                    // the loading screen, since the branch was chosen above.
                    this.setPhase(0);
                    break;
                default:
                    break;
            }

            this.graphics.setColor(229, 0, 0);
            this.graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
            this.graphics.setColor(0);
            this.graphics.fillRect(game.centerX - 49, game.centerY + 28, 100, 4);
            this.graphics.setColor(16777215);
            this.graphics.setFont(smallFont);
            this.graphics.drawString("\u6b63\u5728\u52a0\u8f7d...", game.centerX - 50, game.centerY + 14 - 5, 20);
            this.graphics.drawRect(game.centerX - 50, game.centerY + 27, 101, 5);
            this.graphics.setColor(0, 255, 0);
            // 10 px per step run, so the bar fills its 100 px after step 9.
            this.graphics.fillRect(game.centerX - 49, game.centerY + 28, this.drawStep * 10, 4);
            this.graphics.drawImage(this.loadingImgs[0], game.centerX, game.centerY - 25, 3);
            this.graphics.drawImage(this.loadingImgs[1], game.centerX, game.centerY + 50, 3);
        }
        else if (this.frameDrawn == 1)
        {
            if (this.battleState == 0)
            {
                // The loading images are released once the intro card shows.
                if (this.loadingImgs != null)
                {
                    this.loadingImgs = null;
                }

                this.drawBackground();
                this.drawMenuBox(game.centerX - 63, game.centerY - 63, 16);
                // GameMain.city is 1-based here.
                this.infoText = GameMain.cityNames[GameMain.city - 1];
                this.graphics.setFont(Font.getFont(0, 0, 8));
                this.graphics.setColor(255, 255, 255);
                this.graphics.drawString(
                        this.infoText,
                        game.centerX,
                        game.centerY - 61 - 3,
                        17);
                // The hero alternates images 0 and 1 with counter parity, shifting 3 px left on
                // odd frames.
                this.graphics.drawImage(
                        this.heroBackImgs[this.counter % 2],
                        game.centerX - 3 * (this.counter % 2),
                        game.centerY - 15,
                        3);
                this.graphics.setColor(0);
                this.graphics.fillRect(0, game.screenHeight - 17, game.screenWidth, 17);
                this.graphics.setFont(smallFont);
                this.graphics.setColor(16777215);
                // Anchor 40 is BOTTOM|RIGHT and 36 BOTTOM|LEFT, which put the two soft-key labels
                // in the bottom corners.
                this.graphics.drawString(
                        "\u9009\u62e9",
                        game.screenWidth - 2,
                        game.screenHeight - 2,
                        40);
                this.graphics.drawString("\u8fd4\u56de", 2, game.screenHeight - 2, 36);

                // City 15 replaces the dialogue line with a fixed notice.
                if (GameMain.city == 15)
                {
                    this.drawMenuBox(game.centerX - 63, game.centerY + 33 - 12, 30);
                    this.graphics.setFont(Font.getFont(0, 0, 8));
                    this.graphics.setColor(255, 255, 255);
                    this.infoText = "\u6700\u540e\u4e00\u5173\u4f60\u51c6\u5907\u597d\u4e86\u5417?";
                    this.graphics.drawString(
                            this.infoText,
                            game.centerX + 1,
                            game.centerY + 39 - 3,
                            17);
                }
                else
                {
                    // Clamps storyStep into the 15 stageLines entries.
                    if (game.storyStep > 14)
                    {
                        game.storyStep = 14;
                    }

                    if (game.storyStep < 0)
                    {
                        game.storyStep = 0;
                    }

                    if (game.exp == this.levelThresholds[game.storyStep])
                    {
                        switch (game.storyStep)
                        {
                            case 2:
                            case 6:
                            default:
                                this.drawMenuBox(game.centerX - 63, game.centerY + 21, 35);
                                this.graphics.setFont(Font.getFont(0, 0, 8));
                                this.graphics.setColor(255, 255, 255);
                                game.drawLines(this.graphics, stageLines[game.storyStep], -60, 21, 16);
                                break;
                        }
                    }
                    else
                    {
                        // introLinePicked latches the random intro line, so it is chosen once and not
                        // re-rolled on every paint.
                        if (this.introLinePicked == 0)
                        {
                            this.introLineIndex = game.randomRange(0, 27);
                            this.introLinePicked = 1;
                            // Any index outside 0 to 28 falls back to entry 28.
                            if (this.introLineIndex > 28 || this.introLineIndex < 0)
                            {
                                this.introLineIndex = 28;
                            }
                        }

                        this.drawMenuBox(game.centerX - 63, game.centerY + 21, 35);
                        this.graphics.setFont(Font.getFont(0, 0, 8));
                        this.graphics.setColor(255, 255, 255);
                        game.drawLines(this.graphics, randomLines[this.introLineIndex], -60, 22, 16);
                    }
                }
            }
            else
            {
                switch (this.state)
                {
                    case 1:
                        this.drawBackground();
                        // Entry flash: the effect shows on counter 0 and 2 and is hidden on 1. At
                        // 3 it is released, and the spawn and kill counters vars[4] and vars[5]
                        // are reset before the fight phase.
                        if (this.counter < 3)
                        {
                            if (this.counter % 2 == 0)
                            {
                                this.graphics.drawImage(
                                        this.effectImg,
                                        game.centerX,
                                        game.centerY,
                                        33);
                            }
                        }
                        else
                        {
                            this.effectImg = null;
                            game.vars[4] = 0;
                            game.vars[5] = 0;
                            this.setPhase(2);
                        }
                        break;
                    case 2:
                        this.drawBackground();
                        // vars[3] counts empty slots among the five active ones; spawning below
                        // runs when it is non-zero.
                        game.vars[3] = 0;

                        for (int i = 0; i < 5; i++)
                        {
                            if (this.enemyHp[i] == -1)
                            {
                                game.vars[3]++;
                            }
                        }

                        // Defeat waits until the hurt animation has run past 9 ticks. It hides
                        // enemies through vars[44], discards this battle's kills and removes 20%
                        // of the experience needed for the next level from stats[9] (example:
                        // stats[10] 306 takes 61). It then refills HP, resets finale charges to 3,
                        // saves and opens the game-over page.
                        if (game.stats[0] <= 0 && this.actionTicks[0] > 9)
                        {
                            this.onEffectFrame();
                            game.vars[44] = 1;

                            for (int i = 0; i < 5; i++)
                            {
                                this.enemyHp[i] = -1;
                                this.enemyMode[i] = game.chance(50) ? 0 : 1;
                            }

                            this.heroAction[0] = 3;
                            this.drawSprites();
                            game.stats[13] = this.startScore;
                            game.stats[9] -= game.stats[10] * 2 / 10;
                            if (game.stats[9] < 0)
                            {
                                game.stats[9] = 0;
                            }

                            game.stats[0] = game.stats[6];
                            game.stats[16] = 3;
                            game.saveGame();
                            this.counter = 0;
                            this.setPhase(10);
                            return;
                        }

                        // Spawning fills each empty slot with the next planned kind until fifteen
                        // enemies have spawned (vars[4]); vars[5] counts kills.
                        if (game.vars[3] != 0 || game.vars[4] == 0)
                        {
                            if (game.vars[5] < 15)
                            {
                                for (int i = 0; i < 5; i++)
                                {
                                    if (this.enemyHp[i] == -1)
                                    {
                                        if (game.vars[4] == 15)
                                        {
                                            break;
                                        }

                                        // initEnemy below sets enemyX, enemyY and enemyMode again,
                                        // so of these writes only the wander target and frame
                                        // remain.
                                        this.enemyX[i] = game.chance(50)
                                                ? this.minX - 30
                                                : this.maxX + 30;
                                        this.enemyY[i] = this.randomRange(
                                                this.minY,
                                                this.maxY);
                                        this.enemyWanderX[i] = game.chance(50)
                                                ? this.minX
                                                : this.maxX;
                                        this.enemyWanderY[i] = this.randomRange(
                                                this.minY,
                                                this.maxY);
                                        this.enemyMode[i] = game.chance(50) ? 0 : 1;
                                        this.enemyFrame[i] = 0;
                                        this.initEnemy(this.enemyPlan[game.vars[4]], i);
                                        game.vars[4]++;
                                    }
                                }

                                this.idleTicks = 0;
                            }
                            else if (game.vars[5] == 15 && this.checkWaitTimer() == 1)
                            {
                                this.onWin();
                                this.setPhase(12);
                                return;
                            }
                        }

                        // vars[20] counts frames of the level-up effect; hero and enemies freeze
                        // while it runs.
                        if (game.vars[20] == 0)
                        {
                            this.updateHeroAnim();
                            this.updateEnemies();
                        }

                        this.drawSprites();
                        // A kill resets vars[21] to 0, so the kill count shows for five frames
                        // after each kill.
                        if (game.vars[21] < 5)
                        {
                            game.vars[21]++;
                            this.drawNumber(
                                    game.screenWidth - 28,
                                    game.centerY + 24,
                                    game.stats[13]);
                            this.graphics.drawImage(
                                    this.countImg,
                                    game.screenWidth - 18,
                                    game.centerY + 27,
                                    20);
                        }

                        // stats[14] records which chain step landed last, 3 to 7 for the longer
                        // chain. While it is 3 or more, the upper panel shows that value. Once it
                        // falls back, vars[9] counts 1 to 4 to keep the panel for four more
                        // frames, then clears it.
                        if (game.stats[14] != 0
                                && game.stats[14] != 1
                                && game.stats[14] != 2)
                        {
                            for (int i = 0; i < 4; i++)
                            {
                                this.graphics.drawImage(
                                        this.numberImgs[10],
                                        11 - i * 3,
                                        17,
                                        20);
                            }

                            game.vars[8] = game.stats[14];
                            game.vars[9] = 1;
                            this.drawLeftPanel();
                            this.drawComboNumber();
                        }
                        else
                        {
                            switch (game.vars[9])
                            {
                                case 1:
                                    this.graphics.drawImage(
                                            this.numberImgs[10],
                                            11,
                                            17,
                                            20);
                                    this.drawLeftPanel();
                                    this.drawComboNumber();
                                    game.vars[9] = 2;
                                    break;
                                case 2:
                                    this.drawLeftPanel();
                                    this.drawComboNumber();
                                    game.vars[9] = 3;
                                    break;
                                case 3:
                                    this.drawLeftPanel();
                                    this.drawComboNumber();
                                    game.vars[9] = 4;
                                    break;
                                case 4:
                                    this.drawLeftPanel();
                                    this.drawComboNumber();
                                    game.vars[8] = 0;
                                    game.vars[9] = 0;
                                    game.stats[14] = 0;
                                    break;
                                default:
                                    break;
                            }
                        }

                        this.drawComboBanner();
                        // Level-up effect, started by a level gain. It runs eight frames (vars[20]
                        // 0 to 7), rising 5 px per frame for the first five. Near a screen edge it
                        // is anchored to that edge (24 TOP|RIGHT, 20 TOP|LEFT) instead of centred
                        // (17 HCENTER|TOP).
                        if (game.vars[19] == 1)
                        {
                            if (game.vars[20] == 0)
                            {
                                this.onRelease();
                                this.animFrame = 0;
                            }

                            if (game.vars[20] < 5)
                            {
                                ++this.animFrame;
                            }

                            // effectImg is shared with other effects, so the image is reloaded on
                            // each frame of this one.
                            this.loadTempImage(1);
                            if (this.heroX[0] > game.screenWidth - 30)
                            {
                                this.graphics.drawImage(
                                        this.effectImg,
                                        game.screenWidth,
                                        this.animFrame * -5 + this.heroY[0] - 5,
                                        24);
                            }
                            else if (this.heroX[0] < 30)
                            {
                                this.graphics.drawImage(
                                        this.effectImg,
                                        0,
                                        this.animFrame * -5 + this.heroY[0] - 5,
                                        20);
                            }
                            else
                            {
                                this.graphics.drawImage(
                                        this.effectImg,
                                        this.heroX[0],
                                        this.animFrame * -5 + this.heroY[0] - 5,
                                        17);
                            }

                            game.vars[20]++;
                            if (game.vars[20] == 8)
                            {
                                game.vars[19] = 0;
                                this.effectImg = null;
                                game.vars[20] = 0;
                            }
                        }

                        // Healing item pickup (vars[31], position vars[33], vars[34]): restores 30
                        // HP up to the maximum in stats[6] and starts the 3-frame heal effect.
                        if (game.vars[31] == 1
                                && this.isHitAt(game.vars[33], game.vars[34]))
                        {
                            game.vars[35] = 1;
                            game.vars[31] = 0;
                            this.dumplingImg = null;
                            game.stats[0] += 30;
                            if (game.stats[0] > game.stats[6])
                            {
                                game.stats[0] = game.stats[6];
                            }
                        }

                        // The bonus pickup gives back one finale charge, up to 3.
                        if (this.bonusActive == 1 && this.isHitAt(this.bonusX, this.bonusY))
                        {
                            this.bonusActive = 0;
                            if (game.stats[16] < 3)
                            {
                                game.stats[16]++;
                            }
                        }

                        // Heal effect: three frames, rising 5 px each, above the hero.
                        if (game.vars[35] == 1)
                        {
                            this.loadTempImage(2);
                            this.graphics.drawImage(
                                    this.effectImg,
                                    this.heroX[0],
                                    -5 * game.vars[36] + (this.heroY[0] - 30),
                                    20);
                            game.vars[36]++;
                            if (game.vars[36] == 3)
                            {
                                game.vars[35] = 0;
                                this.effectImg = null;
                                game.vars[36] = 0;
                            }
                        }
                        break;
                    case 3:
                        // Phase 3 is the sweep attack after a completed prompt with less than 60
                        // charge; enemies keep moving while it plays.
                        this.drawBackground();
                        this.updateEnemies();
                        this.drawSprites();
                        this.updateAttackSweep();
                        this.drawComboBanner();
                        break;
                    case 4:
                        // Phase 4 is the ending attack after a completed prompt with 60 charge or
                        // more; enemies stay still.
                        this.drawBackground();
                        this.drawSprites();
                        this.updateEnding();
                        break;
                    case 6:
                        // Phase 6 is the finale started with the * key.
                        this.drawBackground();
                        this.drawLifeIcons();
                        this.updateFinale();
                        this.drawSprites();
                        break;
                    case 8:
                        // Phase 8 covers a kind-3 dash; drawSprites plays it and returns to phase
                        // 2.
                        this.drawBackground();
                        this.drawSprites();
                        break;
                    case 10:
                        this.drawBackground();
                        this.drawSprites();
                        if (this.gameOverCount == 0)
                        {
                            this.onLose();
                            ++this.gameOverCount;
                        }

                        this.drawTopBar();
                        this.graphics.setColor(255, 255, 255);
                        this.graphics.setFont(smallFont);
                        this.graphics.drawString("\u54e6...\u6211\u7684\u5929\u54ea...",
                                8, game.centerY - 61, 20);
                        this.graphics.drawImage(this.titleImg,
                                (game.screenWidth - this.titleImg.getWidth()) / 2, 2, 20);
                        this.graphics.setColor(0);
                        this.graphics.fillRect(0, game.screenHeight - 17, game.screenWidth,
                                17);
                        this.graphics.setColor(16777215);
                        this.graphics.drawString("\u7ee7\u7eed",
                                game.screenWidth - 2, game.screenHeight - 2, 40);
                        this.graphics.drawString("\u83dc\u5355", 2, game.screenHeight - 2,
                                36);
                        break;
                    case 11:
                        this.drawBackground();
                        this.drawTopBar();

                        // Prompt arrows are 18 px apart and centred: three start 18 px left of
                        // centre, five start 36 px left.
                        for (int i = 0; i < this.maxSlots; i++)
                        {
                            this.drawImage(
                                    this.ddrImgs[game.vars[50 + i] % 4],
                                    game.centerX
                                            - (this.maxSlots == 3 ? 18 : 36)
                                            + i * 18,
                                    62,
                                    3);
                        }

                        // Once a first entry exists, entered slots are compared with their
                        // targets. A match is drawn highlighted; a mismatch cancels the prompt,
                        // puts the hero in recovery and takes 40 charge.
                        if (game.vars[55] != 99)
                        {
                            for (int i = 0; i < this.slotIndex + 1; i++)
                            {
                                if (game.vars[50 + i] == game.vars[55 + i])
                                {
                                    this.drawImage(
                                            this.pddrImgs[game.vars[55 + i] % 4],
                                            game.centerX
                                                    - (this.maxSlots == 3 ? 18 : 36)
                                                    + i * 18,
                                            62,
                                            3);
                                }
                                else
                                {
                                    this.setHeroIdle();
                                    this.pendingAttack = 0;
                                    if (game.stats[2] >= 40)
                                    {
                                        game.stats[2] -= 40;
                                    }
                                }
                            }
                        }

                        // Once every slot is entered while the prompt is still pending, the attack
                        // launches: 60 or more charge buys the ending attack (phase 4) for 60,
                        // less buys the sweep (phase 3) for 40. Example: 50 charge gives the sweep
                        // and leaves 10.
                        if (this.slotIndex == this.maxSlots - 1
                                && this.pendingAttack == 1)
                        {
                            if (game.stats[2] >= 60)
                            {
                                this.pendingAttack = 0;
                                this.setPhase(4);
                                this.heroAction[0] = 50;
                                this.counter = -1;
                                game.stats[2] -= 60;
                            }
                            else
                            {
                                this.pendingAttack = 0;
                                this.setPhase(3);
                                this.heroAction[0] = 51;
                                this.counter = 0;
                                game.stats[2] -= 40;
                            }
                        }

                        // The prompt times out 15 frames after it opened, costing 40 charge.
                        if (this.counter == 15)
                        {
                            this.setHeroIdle();
                            if (game.stats[2] >= 40)
                            {
                                game.stats[2] -= 40;
                            }
                        }

                        this.drawSprites();
                        break;
                    case 12:
                        this.graphics.setFont(smallFont);
                        game.drawBackground(this.graphics);
                        this.graphics.setColor(255, 255, 255);
                        // Rewards are computed once, on the first result frame.
                        if (game.resultStep == 0)
                        {
                            // Item roll: roll 0 to 99 against a threshold set by stats[5]. An item
                            // id is a multiple of 5 from 0 to 25. Rolls above 16 add a level from
                            // rewardBonusTable.
                            int roll = this.randomRange(0, 100);
                            int band = (game.stats[5] - 1) / 4;
                            if (band > 4)
                            {
                                band = 4;
                            }

                            // Example: level 17 is band 4 with threshold 31. A roll of 20 adds
                            // rewardBonusTable[4] = 1, so base 10 becomes item 11; a roll of 16
                            // keeps the base.
                            if (roll < itemChanceTable[band])
                            {
                                int itemBase = this.randomRange(0, 6) * 5;
                                game.vars[43] = itemBase;
                                if (roll > 16)
                                {
                                    game.vars[43] = itemBase + rewardBonusTable[roll - 16];
                                }

                                // vars[37] marks that an item was awarded; checkWaitTimer reads
                                // it, and loading step 0 clears it.
                                game.vars[37] = 1;
                                this.statusPhase = 0;
                            }

                            game.shownGold = game.gold;
                            int bonus = 0;
                            if (game.vars[43] != 99)
                            {
                                // Example: item 12 has level 2, a bonus of 30, so gold grows by 15
                                // + 30 = 45.
                                bonus = (game.vars[43] % 5 + 1) * 10;
                            }

                            this.scoreBonus = bonus;
                            game.gold = game.gold + 15 + this.scoreBonus;
                            game.resultStep = 1;
                            // Progress is exp as a percentage of 189. Example: 95 gives
                            // 50.
                            this.clearPercent = game.exp * 100 / 189;
                        }

                        // After the popup, the shown gold counts up by one per frame to the new
                        // value, then resultStep 2 lets a key move on.
                        if (this.statusPhase == 1)
                        {
                            if (game.gold > game.shownGold)
                            {
                                game.shownGold++;
                            }
                            else
                            {
                                game.resultStep = 2;
                            }
                        }

                        this.graphics.drawString("\u6740\u654c",
                                game.centerX - 50, 50, 20);
                        this.graphics.drawString("\u9053\u5177",
                                game.centerX - 50, 67, 20);
                        this.graphics.drawString("\u5f97\u5206",
                                game.centerX - 50, 84, 20);
                        this.graphics.drawString("\u8fdb\u5ea6",
                                game.centerX - 50, 101, 20);
                        this.graphics.setColor(255, 255, 0);
                        this.graphics.drawString("\u603b\u5206", game.centerX, 24, 17);
                        // Score and gold values are drawn with anchor 24, right-aligned at centreX
                        // + 45; the two gold figures are shown multiplied by ten.
                        this.graphics.drawString(new Integer(game.stats[13]).toString(),
                                game.centerX + 45, 50, 24);
                        this.graphics.drawString(new Integer(this.scoreBonus * 10).toString(),
                                game.centerX + 45, 67, 24);
                        this.graphics.drawString(new Integer(game.shownGold * 10).toString(),
                                game.centerX + 45, 84, 24);
                        this.graphics.drawString(
                                new Integer(this.clearPercent).toString() + "%",
                                game.centerX + 45, 101, 24);
                        this.graphics.setColor(16777215);
                        this.graphics.drawString(
                                "\u6309\u4efb\u610f\u952e\u7ee7\u7eed",
                                game.centerX, game.centerY * 2,
                                33);

                        // The popup covers the whole page until it is confirmed.
                        if (this.statusPhase == 0)
                        {
                            this.graphics.setColor(0);
                            this.graphics
                                    .fillRect(0, 0, game.screenWidth, game.screenHeight);
                            this.graphics.setColor(192, 160, 0);
                            this.graphics
                                    .drawRect(game.centerX - 55, game.centerY - 13, 108, 24);
                            this.graphics.setColor(255, 255, 0);
                            this.graphics
                                    .drawRect(game.centerX - 56, game.centerY - 14, 110, 26);
                            this.graphics.setColor(0, 64, 128);
                            this.graphics
                                    .fillRect(game.centerX - 54, game.centerY - 12, 107, 23);
                            // Item ids outside 0 to 29 are replaced by 1 before the hint text is
                            // looked up.
                            if (game.vars[43] < 0 || game.vars[43] > 29)
                            {
                                game.vars[43] = 1;
                            }

                            game.setHint(game.vars[43]);
                            this.graphics.setColor(255, 255, 255);
                            this.graphics.drawString(game.hint,
                                    game.centerX, game.centerY - 4 - 5, 17);
                            this.graphics.setColor(16777215);
                            this.graphics.drawString(
                                    "\u6309\u84c4\u6c14\u952e\u7ee7\u7eed",
                                    game.centerX, game.centerY * 2,
                                    33);
                        }
                        break;
                    case 15:
                        game.menuActive = true;
                        this.drawBackground();
                        this.drawSprites();
                        game.drawPage(this.graphics, game.menuDepth, game.pendingAction, 0);
                        break;
                    case 16:
                        // Save page, entered with counter 0. When counter passes 3 the game saves
                        // and opens screen 150; until then the saving text shows.
                        if (this.counter > 3)
                        {
                            game.saveGame();
                            game.openScreen(150);
                        }

                        this.fillBlack();
                        this.graphics.setColor(16777215);
                        this.graphics.setFont(smallFont);
                        this.graphics
                                .drawString("\u6e38\u620f\u4fdd\u5b58",
                                        game.centerX - 29,
                                        game.centerY - 9 + 15,
                                        20);
                        break;
                    default:
                        // An unknown phase falls to the result page.
                        this.setPhase(12);
                        break;
                }

                // HUD drawn over the fight phases 2, 3 and 8.
                if (this.state == 2 || this.state == 3 || this.state == 8)
                {
                    if (this.state != 1 && this.state != 10)
                    {
                        if (game.stats[0] >= 0)
                        {
                            // HP bar at 10 px per 50 HP, wrapping every 500 HP with the number of
                            // full 500s drawn as a count. Example: 730 HP gives a 46 px bar and a
                            // count of 1. The frame width vars[14] stops at 100 px once the
                            // maximum exceeds 500.
                            if (game.stats[0] > 500)
                            {
                                game.vars[15] = game.stats[0] % 500 * 10 / 50;
                                game.vars[16] = game.stats[0] / 500;
                            }
                            else
                            {
                                game.vars[15] = game.stats[0] * 10 / 50;
                                game.vars[16] = 0;
                            }

                            if (game.stats[6] > 500)
                            {
                                game.vars[14] = 100;
                            }
                            else
                            {
                                game.vars[14] = game.stats[6] * 10 / 50;
                            }

                            // Shifts HUD drawing down 15 px. The shift is undone before the
                            // enemy-bar branch below.
                            this.graphics.translate(0, 15);
                            this.graphics.setColor(128, 0, 0);
                            this.graphics.fillRect(17, game.centerY + 39 - 145,
                                    game.vars[14], 2);
                            // A hurt hero's bar turns orange instead of cyan with a blue
                            // underline.
                            if (this.heroAction[0] == 2)
                            {
                                this.graphics.setColor(255, 64, 0);
                                this.graphics.fillRect(17, game.centerY + 39 - 145,
                                        game.vars[15], 2);
                            }
                            else
                            {
                                this.graphics.setColor(0, 255, 255);
                                this.graphics.fillRect(17, game.centerY + 39 - 145,
                                        game.vars[15], 2);
                                this.graphics.setColor(0, 0, 255);
                                this.graphics.fillRect(17, game.centerY + 40 - 145,
                                        game.vars[15], 1);
                            }

                            this.graphics.setColor(0, 0, 0);
                            this.graphics.drawRect(17, game.centerY + 38 - 145,
                                    game.vars[14], 3);
                            this.graphics.drawImage(this.faceImgs[1],
                                    3, game.centerY + 38 - 145, 20);

                            if (game.vars[16] != 0)
                            {
                                this.drawNumber(
                                        game.screenWidth - 8,
                                        game.centerY + 48 - 145,
                                        game.vars[16]);
                            }

                            this.graphics.drawRect(2, game.centerY + 37 - 145, 13, 13);
                        }

                        // Charge bar: 0 to 120 charge maps to 0 to 30 px, so each 10 px tier
                        // equals 40 charge, the cost of a special. Below 10 px it is white over
                        // yellow; 10 to 19 px is yellow over orange beside a full white first
                        // tier; 20 to 30 px is orange over red beside white and yellow tiers.
                        // Example: 50 charge gives 12 px.
                        game.vars[17] = game.stats[2] * 30 / 120;
                        if (game.vars[17] < 10)
                        {
                            this.graphics.setColor(255, 255, 255);
                            this.graphics.drawLine(
                                    18,
                                    game.centerY + 46 - 145,
                                    17 + game.vars[17],
                                    game.centerY + 46 - 145);
                            this.graphics.setColor(255, 255, 0);
                            this.graphics
                                    .fillRect(18, game.centerY + 47 - 145,
                                            game.vars[17] - 1, 1);
                        }
                        else if (game.vars[17] < 20)
                        {
                            this.graphics.setColor(255, 255, 0);
                            this.graphics.drawLine(
                                    18,
                                    game.centerY + 46 - 145,
                                    17 + game.vars[17],
                                    game.centerY + 46 - 145);
                            this.graphics.setColor(255, 160, 0);
                            this.graphics
                                    .fillRect(18, game.centerY + 47 - 145,
                                            game.vars[17] - 1, 1);
                            this.graphics.setColor(255, 255, 255);
                            this.graphics.drawLine(
                                    18,
                                    game.centerY + 46 - 145,
                                    27,
                                    game.centerY + 46 - 145);
                            this.graphics.setColor(255, 255, 0);
                            this.graphics.fillRect(18, game.centerY + 47 - 145, 9,
                                    1);
                            if (this.counter % 2 == 0)
                            {
                            }
                        }
                        else if (game.vars[17] <= 30)
                        {
                            this.graphics.setColor(255, 160, 0);
                            this.graphics.drawLine(
                                    18,
                                    game.centerY + 46 - 145,
                                    17 + game.vars[17],
                                    game.centerY + 46 - 145);
                            this.graphics.setColor(255, 0, 0);
                            this.graphics
                                    .fillRect(18, game.centerY + 47 - 145,
                                            game.vars[17] - 1, 1);
                            this.graphics.setColor(255, 255, 0);
                            this.graphics.drawLine(
                                    28,
                                    game.centerY + 46 - 145,
                                    37,
                                    game.centerY + 46 - 145);
                            this.graphics.setColor(255, 160, 0);
                            this.graphics.fillRect(28,
                                    game.centerY + 64 - 17 - 145, 9, 1);
                            this.graphics.setColor(255, 255, 255);
                            this.graphics.drawLine(
                                    18,
                                    game.centerY + 46 - 145,
                                    27,
                                    game.centerY + 46 - 145);
                            this.graphics.setColor(255, 255, 0);
                            this.graphics.fillRect(18, game.centerY + 47 - 145, 9,
                                    1);
                        }

                        this.graphics.setColor(0, 0, 0);
                        this.graphics.drawRect(17, game.centerY + 45 - 145, 30, 3);
                        this.graphics.setColor(128, 0, 0);
                        this.graphics.fillRect(97, game.centerY + 46 - 145, 20, 2);
                        // Experience bar of 20 px, stats[9] * 20 / stats[10]. Example: 150 of 306
                        // gives 9 px.
                        if (game.stats[9] > 0)
                        {
                            game.stats[11] = game.stats[9] * 20 / game.stats[10];
                            this.graphics.setColor(192, 255, 0);
                            this.graphics.drawLine(
                                    97,
                                    game.centerY + 64 - 18 - 145,
                                    97 + game.stats[11],
                                    game.centerY + 64 - 18 - 145);
                            this.graphics.setColor(0, 192, 0);
                            this.graphics
                                    .fillRect(97, game.centerY + 64 - 17
                                            - 145,
                                            game.stats[11], 1);
                        }

                        this.graphics.setColor(0, 0, 0);
                        this.graphics
                                .drawRect(97, game.centerY + 64 - 19 - 145, 20, 3);
                        // translate is cumulative, so translating by minus the current y returns
                        // the origin to 0 before the enemy bar.
                        this.graphics.translate(0, -this.graphics.getTranslateY());
                        if (this.enemyHp[this.selectedEnemy] >= 0)
                        {
                            // Enemy bar for the last enemy hit: current HP in vars[11], starting
                            // HP in vars[10], both at 10 px per 50 HP. The portrait is 0 for kinds
                            // 0 and 1 and 2 for kinds 2 and 3.
                            game.vars[11] = this.enemyHp[this.selectedEnemy] * 10 / 50;
                            game.vars[10] = this.enemyHp[this.selectedEnemy + 15] * 10 / 50;
                            switch (this.enemyKind[this.selectedEnemy])
                            {
                                case 0:
                                case 1:
                                    game.vars[13] = 0;
                                    break;
                                case 2:
                                case 3:
                                    game.vars[13] = 2;
                                    break;
                                default:
                                    break;
                            }

                            this.graphics.setColor(128, 0, 0);
                            this.graphics
                                    .fillRect(17, game.centerY - 64 + 2 - 10,
                                            game.vars[10], 4);
                            this.graphics.setColor(255, 160, 0);
                            this.graphics.drawLine(
                                    17,
                                    game.centerY - 64 + 3 - 10,
                                    17 + game.vars[11],
                                    game.centerY - 64 + 3 - 10);
                            this.graphics.setColor(255, 0, 0);
                            this.graphics
                                    .fillRect(17, game.centerY - 64 + 4 - 10,
                                            game.vars[11], 1);
                            this.graphics.setColor(0, 0, 0);
                            this.graphics
                                    .drawRect(17, game.centerY - 64 + 2 - 10,
                                            game.vars[10], 4);
                            this.graphics.drawImage(
                                    this.faceImgs[game.vars[13]],
                                    3,
                                    game.centerY - 64 + 2 - 10,
                                    20);
                            this.graphics
                                    .drawRect(2, game.centerY - 64 + 1 - 10, 13, 13);
                        }
                    }

                    this.drawLifeIcons();
                }
            }

            // Lets getNextState advance counter again.
            this.frameDrawn = 0;
        }

        this.requestRedraw();
    }


    /**
     * Places the enemy just outside the field, 30 px past minX or maxX, on a random row, in mode
     * 0. Kinds 0 and 1 randomly become kind 0 or 1 and share the first hp entry. Example:
     * difficulty 2, kind 2 gives enemyHpTable[4], 200 hp current and max.
     */
    public void initEnemy(int kind, int idx)
    {
        this.enemyX[idx] = game.chance(50) ? this.minX - 30 : this.maxX + 30;
        this.enemyY[idx] = this.randomRange(this.minY, this.maxY);
        this.enemyMode[idx] = 0;
        int row = (this.difficulty - 1) * 3;
        switch (kind)
        {

            case 0:
            case 1:
                if (game.chance(50))
                {
                    this.enemyKind[idx] = 1;
                }
                else
                {
                    this.enemyKind[idx] = 0;
                }

                this.enemyHp[idx] = enemyHpTable[row];
                // The copy at idx + 15 is the starting HP that sets the HUD bar's frame width.
                this.enemyHp[idx + 15] = enemyHpTable[row];
                break;
            case 2:
                this.enemyKind[idx] = 2;
                this.enemyHp[idx] = enemyHpTable[row + 1];
                this.enemyHp[idx + 15] = enemyHpTable[row + 1];
                break;
            case 3:
                this.enemyKind[idx] = 3;
                this.enemyHp[idx] = enemyHpTable[row + 2];
                this.enemyHp[idx + 15] = enemyHpTable[row + 2];
                break;
            default:
                break;
        }
    }


    /**
     * Returns to the fight phase in recovery action 60. updateHeroAnim then draws growing marks
     * for three ticks, clears keys and resets the hero to standing.
     */
    public void setHeroIdle()
    {
        this.setPhase(2);
        this.actionTicks[0] = 0;
        this.heroAction[0] = 60;
        this.heroCmd[1] = 60;
        this.heroCmd[0] = 60;
    }

    /**
     * Black box with a light border across the top, used on the game-over page and the prompt.
     */
    public void drawTopBar()
    {
        this.graphics.setColor(0, 0, 0);
        this.graphics.fillRect(2, game.centerY - 62, game.screenWidth - 4, 19);
        this.graphics.setColor(255, 192, 128);
        this.graphics.drawRect(2, game.centerY - 62, game.screenWidth - 4, 19);
    }

    /**
     * Draws the field background from y 20, a black 20 px title bar with the centred title, and a
     * black 17 px bottom bar with the menu label at the bottom left.
     */
    public void drawBackground()
    {
        this.graphics.drawImage(this.bgImg, 0, 20, 20);
        this.drawRegion(this.bgImg, this.bgImg.getWidth(), 20, 20, 2);
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, game.screenWidth, 20);
        this.graphics.drawImage(
                this.titleImg,
                (game.screenWidth - this.titleImg.getWidth()) / 2,
                1,
                20);
        // The colour is still black from above; drawImage does not change it.
        this.graphics.fillRect(0, game.screenHeight - 17, game.screenWidth, 17);
        this.graphics.setFont(Font.getFont(0, 0, 8));
        this.graphics.setColor(16777215);
        this.graphics.drawString("\u83dc\u5355", 2, game.screenHeight - 2, 36);
    }

    public void drawLeftPanel()
    {
        this.graphics.drawImage(
                this.panelImgs[0],
                28,
                game.centerY - 45,
                20);
    }

    public void drawComboNumber()
    {
        this.drawNumber(16, game.centerY - 64 + 17, game.vars[8]);
    }

    /**
     * Shows the hit count of the current attack (vars[22]) with the lower panel while it is
     * non-zero. vars[23] keeps the last count, so the panel shows for one more frame after the
     * count resets, then both are cleared.
     */
    public void drawComboBanner()
    {
        if (game.vars[22] != 0)
        {
            for (int i = 0; i < 4; i++)
            {
                this.graphics.drawImage(
                        this.numberImgs[10],
                        11 - i * 3,
                        game.centerY - 64 + 32,
                        20);
            }

            game.vars[23] = game.vars[22];
            this.drawRightPanel();
            this.drawComboNumberBottom();
        }
        else if (game.vars[23] != 0)
        {
            this.graphics.drawImage(
                    this.numberImgs[10],
                    11,
                    game.centerY - 64 + 32,
                    20);
            this.drawRightPanel();
            this.drawComboNumberBottom();
            game.vars[23] = 0;
            game.vars[22] = 0;
        }
    }

    public void drawRightPanel()
    {
        this.graphics.drawImage(
                this.panelImgs[1],
                28,
                game.centerY - 33,
                20);
    }

    public void drawComboNumberBottom()
    {
        this.drawNumber(16, game.centerY - 64 + 32, game.vars[23]);
    }

    /**
     * Returns 1 at once when neither the healing item (vars[31]) nor vars[37] is set. Otherwise it
     * returns 1 only on the call where idleTicks reaches exactly 20.
     */
    public int checkWaitTimer()
    {
        // vars[78] holds the result. It starts at 1, so with neither flag set the win proceeds at
        // once.
        game.vars[78] = 1;
        if (game.vars[31] == 1 || game.vars[37] == 1)
        {
            ++this.idleTicks;
            if (this.idleTicks == 20)
            {
                game.vars[78] = 1;
            }
            else
            {
                game.vars[78] = 0;
            }
        }

        return game.vars[78];
    }

    /**
     * Runs the hero for one frame. Recovery and hurt states count out their ticks and discard
     * keys. Otherwise the oldest queued command is applied, heroCmd[0] moves or poses the hero,
     * attack actions test each active enemy for a hit, and charging fills stats[2].
     */
    public void updateHeroAnim()
    {
        // Recovery: one more mark is drawn each tick (1 to 3) above the hero, then the hero
        // returns to standing.
        if (this.heroAction[0] == 60)
        {
            if (this.actionTicks[0] > 2)
            {
                this.actionTicks[0] = 0;
                this.resetAction();
            }
            else
            {
                for (int i = 0; i < this.actionTicks[0] + 1; i++)
                {
                    this.graphics.drawImage(
                            this.attackImgs[2],
                            this.heroX[0] - 10 + i * 5,
                            this.heroY[0] - 40,
                            20);
                }
            }

            this.clearKeyQueue();
        }
        else if (this.heroAction[0] == 3
                || this.heroAction[0] == 2 && this.actionTicks[0] >= 3)
        {
            if (this.actionTicks[0] == 6)
            {
                this.heroAction[0] = 3;
            }
            else if (this.actionTicks[0] > 15)
            {
                this.actionTicks[0] = 0;
                this.heroAction[0] = 0;
            }

            this.actionTicks[0]++;
            this.clearKeyQueue();
            return;
        }

        // The command is peeked, not popped; applyCommand decides whether it leaves the queue.
        this.applyCommand(this.peekKey());
        switch (this.heroCmd[0])
        {
            case 0:
                // When facing left while standing or walking, the first right command only turns
                // the hero. Later frames step 5 px right, clamped to maxX, and toggle poses 0 and
                // 1.
                if (this.facing == 1
                        && (this.heroAction[0] == 0 || this.heroAction[0] == 1))
                {
                    this.facing = 0;
                }
                else
                {
                    if (this.heroX[0] + 5 < this.maxX)
                    {
                        this.heroX[0] += 5;
                    }
                    else
                    {
                        this.heroX[0] = this.maxX;
                    }

                    this.facing = 0;
                    if (this.heroAction[0] == 0)
                    {
                        this.heroAction[0] = 1;
                    }
                    else
                    {
                        this.heroAction[0] = 0;
                    }

                    this.actionTicks[0] = 0;
                }
                break;
            case 1:
                if (this.facing == 0
                        && (this.heroAction[0] == 0 || this.heroAction[0] == 1))
                {
                    this.facing = 1;
                }
                else
                {
                    if (this.heroX[0] - 5 > this.minX)
                    {
                        this.heroX[0] -= 5;
                    }
                    else
                    {
                        this.heroX[0] = this.minX;
                    }

                    this.facing = 1;
                    if (this.heroAction[0] == 0)
                    {
                        this.heroAction[0] = 1;
                    }
                    else
                    {
                        this.heroAction[0] = 0;
                    }

                    this.actionTicks[0] = 0;
                }
                break;
            case 2:
                // Up and down move 4 px per frame, clamped to the field, without changing facing.
                if (this.heroY[0] - 4 > this.minY)
                {
                    this.heroY[0] -= 4;
                }
                else
                {
                    this.heroY[0] = this.minY;
                }

                if (this.heroAction[0] == 0)
                {
                    this.heroAction[0] = 1;
                }
                else
                {
                    this.heroAction[0] = 0;
                }

                this.actionTicks[0] = 0;
                break;
            case 3:
                if (this.heroY[0] + 4 < this.maxY)
                {
                    this.heroY[0] += 4;
                }
                else
                {
                    this.heroY[0] = this.maxY;
                }

                if (this.heroAction[0] == 0)
                {
                    this.heroAction[0] = 1;
                }
                else
                {
                    this.heroAction[0] = 0;
                }

                this.actionTicks[0] = 0;
                break;
            case 6:
                if (this.heroAction[0] != 20)
                {
                    this.heroAction[0] = 0;
                }
                break;
            case 7:
                this.heroAction[0] = 7;
                break;
            // Attack steps set the matching action and lunge 4, 7 or 12 px along the facing.
            case 30:
                this.heroAction[0] = 30;
                this.stepHeroSmall();
                break;
            case 31:
                this.heroAction[0] = 31;
                this.stepHeroMedium();
                break;
            case 32:
                this.heroAction[0] = 32;
                this.stepHeroLarge();
                break;
            case 70:
                this.heroAction[0] = 70;
                this.stepHeroSmall();
                break;
            case 71:
                this.heroAction[0] = 71;
                this.stepHeroMedium();
                break;
            case 72:
                this.heroAction[0] = 72;
                this.stepHeroMedium();
                break;
            case 73:
                this.heroAction[0] = 73;
                break;
            case 76:
                this.heroAction[0] = 76;
                this.stepHeroLarge();
                break;
            case 77:
                this.heroAction[0] = 77;
                this.stepHeroMedium();
                break;
            case 78:
                this.heroAction[0] = 78;
                this.stepHeroMedium();
                break;
            case 79:
                this.heroAction[0] = 79;
                this.stepHeroMedium();
                break;
            case 80:
                this.heroAction[0] = 80;
                this.stepHeroLarge();
                break;
            default:
                break;
        }

        switch (this.heroAction[0])
        {
            case 30:
            case 31:
            case 32:
            case 70:
            case 71:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
                // Hit test for each active slot: within 4 px of the hero's row and from 10 px
                // behind to 35 px ahead.
                for (int i = 0; i < 5; i++)
                {
                    if (this.enemyHp[i] != 0)
                    {
                        // Knocked-down enemies (mode 3) are not hit again by these attacks.
                        if (this.enemyMode[i] == 3
                                && this.heroAction[0] != 21
                                && this.heroAction[0] != 22
                                && this.heroAction[0] != 23
                                && this.heroAction[0] != 24)
                        {
                            continue;
                        }

                        if (this.enemyY[i] >= this.heroY[0] - 2 - 2
                                && this.enemyY[i] <= this.heroY[0] + 2 + 2
                                && (this.facing == 1
                                        && this.enemyX[i] <= this.heroX[0] + 10
                                        && this.enemyX[i] >= this.heroX[0] - 35
                                        || this.facing == 0
                                        && this.enemyX[i] >= this.heroX[0] - 10
                                        && this.enemyX[i] < this.heroX[0] + 35))
                        {
                            // Knockback is 4 px for 30 and 70, 12 px for the middle steps, 7 px
                            // for 76 and 80.
                            switch (this.heroAction[0])
                            {
                                case 30:
                                case 70:
                                    this.enemyX[i] = this.facing == 1
                                            ? this.enemyX[i] - 4
                                            : this.enemyX[i] + 4;
                                    break;
                                case 31:
                                case 32:
                                case 71:
                                case 77:
                                case 78:
                                case 79:
                                    this.enemyX[i] = this.facing == 1
                                            ? this.enemyX[i] - 12
                                            : this.enemyX[i] + 12;
                                    break;
                                case 76:
                                case 80:
                                    this.enemyX[i] = this.facing == 1
                                            ? this.enemyX[i] - 7
                                            : this.enemyX[i] + 7;
                                    break;
                                default:
                                    break;
                            }

                            game.vars[62] = i;
                            this.selectedEnemy = i;
                            game.updateCounts();
                            switch (this.heroAction[0]) {
                                case 30:
                                case 31:
                                case 32:
                                    // Damage is stats[3] / 2 + vars[72] for steps 30 to 32 and
                                    // stats[3] + vars[72] for the rest, with vars[72] as
                                    // game.updateCounts leaves it. Example: stats[3] 21 and
                                    // vars[72] 4 deal 14 or 25. HP stops at 0.
                                    game.vars[62] = game.stats[3] / 2;
                                    game.vars[62] += game.vars[72];
                                    this.enemyHp[i] -= game.vars[62];
                                    if (this.enemyHp[i] <= 0) {
                                        this.enemyHp[i] = 0;
                                    }
                                    break;
                                default:
                                    game.vars[62] = game.stats[3];
                                    game.vars[62] += game.vars[72];
                                    this.enemyHp[i] -= game.vars[62];
                                    if (this.enemyHp[i] <= 0) {
                                        this.enemyHp[i] = 0;
                                    }
                                    break;
                            }

                            // Each hit adds 1 charge up to 120; step 80 adds 20 more.
                            if (game.stats[2] < 120) {
                                game.stats[2]++;
                            }

                            this.enemyMode[i] = 2;
                            // Steps 30 and 32 let the enemy recover without a spark; the others
                            // show one spark. Each hit counts toward the stagger and toward the
                            // combo count vars[22].
                            switch (this.heroAction[0]) {
                                case 30:
                                case 32:
                                    this.enemyHitType[i] = 1;
                                    this.enemyHitCount[i]++;
                                    game.vars[22]++;
                                    break;
                                default:
                                    this.enemyHitType[i] = 0;
                                    this.enemyHitCount[i]++;
                                    game.vars[22]++;
                                    break;
                            }
                            // stats[14] records which chain step landed, for the combo panel.
                            switch (this.heroAction[0]) {
                                case 30:
                                    game.stats[14] = 1;
                                    break;
                                case 31:
                                    game.stats[14] = 2;
                                    break;
                                case 76:
                                    game.stats[14] = 3;
                                    break;
                                case 77:
                                    game.stats[14] = 4;
                                    break;
                                case 78:
                                    game.stats[14] = 5;
                                    break;
                                case 79:
                                    game.stats[14] = 6;
                                    break;
                                case 80:
                                    game.stats[14] = 7;
                                    game.stats[2] += 20;
                                    if (game.stats[2] > 120) {
                                        game.stats[2] = 120;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Stagger rules, first match wins. A third hit, or steps 31 or 76 to
                            // 79, stagger a living enemy and restart its hit count. Steps 32, 71
                            // and 80 knock it down. An enemy at 0 HP goes down. Otherwise its
                            // timer restarts at 0. State 3 starts the timer that updateEnemies
                            // resolves.
                            if (this.enemyHitCount[i] > 2
                                    && this.enemyHp[i] != 0) {
                                this.enemyState[i] = 3;
                                this.enemyHitCount[i] = 0;
                            } else if (this.enemyHitCount[i] < 3
                                    && this.enemyHp[i] != 0
                                    && (this.heroAction[0] == 31
                                    || this.heroAction[0] == 90
                                    || this.heroAction[0] == 76
                                    || this.heroAction[0] == 77
                                    || this.heroAction[0] == 78
                                    || this.heroAction[0] == 79)) {
                                this.enemyState[i] = 3;
                                this.enemyHitCount[i] = 0;
                            } else if (this.enemyHitCount[i] < 3
                                    && this.enemyHp[i] != 0
                                    && (this.heroAction[0] == 32
                                    || this.heroAction[0] == 91
                                    || this.heroAction[0] == 71
                                    || this.heroAction[0] == 80)) {
                                this.enemyState[i] = 3;
                                this.enemyMode[i] = 3;
                            } else if (this.enemyHp[i] == 0) {
                                this.enemyState[i] = 3;
                                this.enemyMode[i] = 3;
                            } else {
                                this.enemyState[i] = 0;
                            }
                        }
                    }
                }
                break;
            default:
                // Outside attack actions, the combo code and hit count are cleared.
                game.stats[14] = 0;
                game.vars[22] = 0;
                break;
        }

        // Charging adds 1 charge per frame until 120.
        if (this.heroAction[0] == 7)
        {
            if (game.stats[2] < 120)
            {
                game.stats[2]++;
            }
            else if (this.heroAction[0] == 7)
            {
                this.heroAction[0] = 0;
            }
        }

        this.actionTicks[0]++;
    }

    /**
     * Turns the oldest queued command into heroCmd. Moves, stop, charge and recovery clear the
     * queue, while chain commands step through heroCmd[1]. With an empty queue (99), a movement
     * keeps running, charge and recovery continue, and anything else, such as a finished chain,
     * returns the hero to standing.
     */
    public void applyCommand(int cmd)
    {
        if (cmd != 99)
        {
            // vars[6] is reset to 99 for every command except 20 to 23. drawHitEffect compares
            // vars[6] with an enemy slot.
            if (cmd != 20 && cmd != 21 && cmd != 22 && cmd != 23)
            {
                game.vars[6] = 99;
            }

            switch (cmd)
            {
                case 0:
                    this.heroCmd[1] = 0;
                    this.heroCmd[0] = 0;
                    this.clearKeyQueue();
                    break;
                case 1:
                    this.heroCmd[1] = 1;
                    this.heroCmd[0] = 1;
                    this.clearKeyQueue();
                    break;
                case 2:
                    this.heroCmd[1] = 2;
                    this.heroCmd[0] = 2;
                    this.clearKeyQueue();
                    break;
                case 3:
                    this.heroCmd[1] = 3;
                    this.heroCmd[0] = 3;
                    this.clearKeyQueue();
                    break;
                case 6:
                    this.heroCmd[1] = 99;
                    this.heroCmd[0] = 6;
                    this.clearKeyQueue();
                    break;
                case 7:
                    this.heroCmd[1] = 7;
                    this.heroCmd[0] = 7;
                    this.clearKeyQueue();
                    break;
                // Repeated 30 keys climb the steps 30, 31, 32 and 33. Only the first two steps pop
                // the key. In steps 31 and 32 the key stays at the head, so the chain advances one
                // step per frame until step 33 calls endCombo, which empties the queue.
                case 30:
                    switch (this.heroCmd[1])
                    {
                        case 30:
                            this.heroCmd[1] = 31;
                            this.heroCmd[0] = 31;
                            this.popKey();
                            break;
                        case 31:
                            this.heroCmd[1] = 32;
                            this.heroCmd[0] = 32;
                            break;
                        case 32:
                            this.heroCmd[1] = 33;
                            this.heroCmd[0] = 33;
                            break;
                        case 33:
                            this.endCombo();
                            break;
                        default:
                            this.heroCmd[1] = 30;
                            this.heroCmd[0] = 30;
                            this.popKey();
                            break;
                    }
                    break;
                case 60:
                    this.heroCmd[1] = 60;
                    this.heroCmd[0] = 60;
                    this.clearKeyQueue();
                    break;
                case 70:
                    // Second chain: 70 pops to 71; 72 and 73 follow one per frame while the key
                    // stays at the head; at 73 endCombo empties the queue. Pressing 70 during step
                    // 31 of the first chain branches into 76; 77 to 80 then advance per frame, and
                    // 80 clears the queue.
                    switch (this.heroCmd[1])
                    {
                        case 31:
                            this.heroCmd[1] = 76;
                            this.heroCmd[0] = 76;
                            break;
                        case 70:
                            this.heroCmd[1] = 71;
                            this.heroCmd[0] = 71;
                            this.popKey();
                            break;
                        case 71:
                            this.heroCmd[1] = 72;
                            this.heroCmd[0] = 72;
                            break;
                        case 72:
                            this.heroCmd[1] = 73;
                            this.heroCmd[0] = 73;
                            break;
                        case 73:
                            this.endCombo();
                            break;
                        case 76:
                            this.heroCmd[1] = 77;
                            this.heroCmd[0] = 77;
                            break;
                        case 77:
                            this.heroCmd[1] = 78;
                            this.heroCmd[0] = 78;
                            break;
                        case 78:
                            this.heroCmd[1] = 79;
                            this.heroCmd[0] = 79;
                            break;
                        case 79:
                            this.heroCmd[1] = 80;
                            this.heroCmd[0] = 80;
                            this.clearKeyQueue();
                            break;
                        default:
                            this.heroCmd[1] = 70;
                            this.heroCmd[0] = 70;
                            this.popKey();
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        else
        {
            // Empty queue: heroCmd keeps its value for movements 0 to 5, so the hero keeps walking
            // every frame until a stop or another key.
            switch (this.heroCmd[1])
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    break;
                case 7:
                    this.heroAction[0] = 0;
                    this.heroCmd[1] = 7;
                    this.heroCmd[0] = 7;
                    break;
                case 60:
                    this.heroAction[0] = 60;
                    this.heroCmd[1] = 60;
                    this.heroCmd[0] = 60;
                    break;
                default:
                    this.resetAction();
                    break;
            }
        }
    }

    /**
     * Moves 4 px along the facing, clamped to the field, and restarts actionTicks.
     */
    public void stepHeroSmall()
    {
        if (this.facing == 1)
        {
            if (this.heroX[0] - 4 > this.minX)
            {
                this.heroX[0] -= 4;
            }
            else
            {
                this.heroX[0] = this.minX;
            }
        }
        else if (this.heroX[0] + 4 < this.maxX)
        {
            this.heroX[0] += 4;
        }
        else
        {
            this.heroX[0] = this.maxX;
        }

        this.actionTicks[0] = 0;
    }

    /**
     * Moves 7 px along the facing, clamped to the field, and restarts actionTicks.
     */
    public void stepHeroMedium()
    {
        if (this.facing == 1)
        {
            if (this.heroX[0] - 7 > this.minX)
            {
                this.heroX[0] -= 7;
            }
            else
            {
                this.heroX[0] = this.minX;
            }
        }
        else if (this.heroX[0] + 7 < this.maxX)
        {
            this.heroX[0] += 7;
        }
        else
        {
            this.heroX[0] = this.maxX;
        }

        this.actionTicks[0] = 0;
    }

    /**
     * Moves 12 px along the facing, clamped to the field, and restarts actionTicks; used by steps
     * 32, 76 and 80.
     */
    public void stepHeroLarge()
    {
        if (this.facing == 1)
        {
            if (this.heroX[0] - 12 > this.minX)
            {
                this.heroX[0] -= 12;
            }
            else
            {
                this.heroX[0] = this.minX;
            }
        }
        else if (this.heroX[0] + 12 < this.maxX)
        {
            this.heroX[0] += 12;
        }
        else
        {
            this.heroX[0] = this.maxX;
        }

        this.actionTicks[0] = 0;
    }

    /**
     * Returns the hero to standing unless knocked down; the queue is cleared either way.
     */
    public void resetAction()
    {
        this.clearKeyQueue();
        if (this.heroAction[0] != 3)
        {
            this.heroAction[0] = 0;
            this.heroCmd[1] = 99;
            this.heroCmd[0] = 6;
        }
    }

    /**
     * Ends a chain: the queue is emptied and both heroCmd entries set to 99, a value that no
     * command case in updateHeroAnim handles, so the hero stands until the next key.
     */
    public void endCombo()
    {
        this.clearKeyQueue();
        this.heroCmd[1] = 99;
        this.heroCmd[0] = 99;
        this.heroAction[0] = 0;
    }

    /**
     * Swaps 0 and 1.
     */
    public int flipDirection(int v)
    {
        return (v + 1) % 2;
    }

    /**
     * Runs the five active slots for one frame. The first pass advances each enemy's timer: the
     * walk cycle, hit recovery, knockdown, and, when a downed enemy's timer reaches 15, its
     * removal with kill rewards and level-up. The second pass lets each living enemy in a walking
     * mode attack the hero if in range, then move by chasing, wandering or backing away.
     */
    public void updateEnemies()
    {
        for (int i = 0; i < 5; ++i)
        {
            if (this.enemyHp[i] >= 0)
            {
                // While the hero is not in actions 20 to 23, any enemy not hit or down is reset to
                // mode 0 here, so mode 1 or 4 lasts only for the frame it was set.
                if (this.heroAction[0] != 20
                        && this.heroAction[0] != 21
                        && this.heroAction[0] != 22
                        && this.heroAction[0] != 23
                        && this.enemyMode[i] != 3
                        && this.enemyMode[i] != 2)
                {
                    this.enemyMode[i] = 0;
                }

                // A hit enemy that still has HP recovers once the hero is back in a plain action
                // (0 to 5).
                if (this.enemyMode[i] == 2 && this.enemyHp[i] > 0
                        && (this.heroAction[0] == 1
                        || this.heroAction[0] == 0
                        || this.heroAction[0] == 2
                        || this.heroAction[0] == 3
                        || this.heroAction[0] == 4
                        || this.heroAction[0] == 5))
                {
                    this.enemyMode[i] = 0;
                }

                if (this.enemyMode[i] == 3
                        || this.enemyMode[i] == 2
                        && this.enemyState[i] >= 3)
                {
                    int row;
                    // A staggered enemy starts from state 3 and goes down when its timer reads 5,
                    // as long as mode 2 survives the recovery check above. A downed enemy is
                    // resolved when the timer reads 15, twelve updates after a knockdown that set
                    // it to 3.
                    switch (this.enemyState[i])
                    {
                        case 5:
                            this.enemyMode[i] = 3;
                            break;
                        case 15:
                            if (this.enemyHp[i] <= 0)
                            {
                                // The slot is freed (-1), which lets the spawner refill it.
                                this.enemyHp[i] = -1;
                                this.enemyState[i] = -1;
                                game.vars[5]++;
                                // On the kill count chosen at loading, the healing item drops at x
                                // 5 to maxX - 6 and y centerY to centerY + 38.
                                if (game.vars[5] == game.vars[30])
                                {
                                    game.vars[32] = 0;
                                    game.vars[31] = 1;
                                    game.vars[33] = this
                                            .randomRange(5, this.maxX - 5);
                                    game.vars[34] = this.randomRange(
                                            game.centerY,
                                            game.centerY + 64 - 25);
                                }

                                row = (this.difficulty - 1) * 3;
                                switch (this.enemyKind[i])
                                {
                                    case 0:
                                    case 1:
                                        game.vars[18] = scoreGainTable[row];
                                        break;
                                    case 2:
                                        game.vars[18] = scoreGainTable[row + 1];
                                        break;
                                    case 3:
                                        game.vars[18] = scoreGainTable[row + 2];
                                        break;
                                    default:
                                        break;
                                }

                                game.stats[9] += game.vars[18];
                                // Level up: the surplus carries over, maximum HP grows by 10 to 15
                                // and HP refills, attack rises on odd levels, stats[4] on every
                                // fifth level, and the next requirement becomes level * 3 * (level
                                // + 100) / 2. Example: level 2 needs 2 * 3 * 102 / 2 = 306.
                                if (game.stats[9] >= game.stats[10])
                                {
                                    game.stats[9] -= game.stats[10];
                                    if (game.stats[9] < 0)
                                    {
                                        game.stats[9] = 0;
                                    }

                                    game.stats[5]++;
                                    game.vars[19] = 1;
                                    game.stats[6] += this.randomRange(10, 16);
                                    game.stats[0] = game.stats[6];
                                    game.stats[3] += game.stats[5] % 2 * 1;
                                    if (game.stats[5] % 5 == 0)
                                    {
                                        game.stats[4]++;
                                    }

                                    game.stats[10] = game.stats[5] * 3
                                            * (game.stats[5] + 100) / 2;
                                }

                                game.vars[76] = 0;
                                // Each kill raises stats[13] and shows the count again for five
                                // frames.
                                game.stats[13]++;
                                game.vars[21] = 0;
                                if (game.vars[5] == this.eventKillTarget)
                                {
                                    this.bonusActive = 1;
                                    this.bonusX = this.randomRange(5, this.maxX - 5);
                                    this.bonusY = this.randomRange(
                                            game.centerY,
                                            game.centerY + 64 - 25);
                                }
                            }
                            else
                            {
                                this.enemyMode[i] = 0;
                                this.enemyState[i] = -1;
                            }
                            break;
                        default:
                            break;
                    }
                }
                else if (this.enemyState[i] == 1)
                {
                    this.enemyState[i] = -1;
                    if (this.enemyMode[i] == 0)
                    {
                        this.enemyMode[i] = 1;
                    }
                    else if (this.enemyMode[i] != 2)
                    {
                        this.enemyMode[i] = 0;
                    }
                }
                else if (this.enemyState[i] == 2)
                {
                    this.enemyState[i] = -1;
                }

                // Incremented after every branch, so the -1 written above becomes 0.
                ++this.enemyState[i];
            }
        }

        for (int i = 0; i < 5; i++)
        {
            // Only living enemies in a walking mode act.
            if (this.enemyHp[i] > 0 && this.enemyMode[i] <= 1)
            {
                this.setEnemyStats(i);
                // Attack check: a roll with game.chance(vars[24]), a hero who is not hurt or down,
                // on the enemy's row within 2 px, and within reach vars[25] + 13 px on either
                // side. Example: kind 0 reaches 16 + 13 = 29 px.
                if (game.chance(game.vars[24])
                        && this.heroAction[0] != 3
                        && this.heroAction[0] != 2
                        && this.heroY[0] >= this.enemyY[i] - 2
                        && this.heroY[0] <= this.enemyY[i] + 2
                        && (this.heroX[0] >= this.enemyX[i]
                        - game.vars[25] - 13 && this.heroX[0]
                        < this.enemyX[i] || this.heroX[0] <= this.enemyX[i]
                        + game.vars[25] + 13 && this.heroX[0]
                        > this.enemyX[i]))
                {
                    // The enemy shows its attack pose even when the hit below does not land.
                    this.enemyMode[i] = 4;
                    this.enemyState[i] = 0;

                    if (game.stats[0] > 0
                            && this.heroAction[0] != 3
                            && this.heroAction[0] != 2
                            && this.heroY[0] >= this.enemyY[i] - 2
                            && this.heroY[0] <= this.enemyY[i] + 2
                            && (this.heroX[0] >= this.enemyX[i]
                            - game.vars[25] - 13 && this.heroX[0]
                            < this.enemyX[i] || this.heroX[0] <= this.enemyX[i]
                            + game.vars[25] + 13 && this.heroX[0]
                            > this.enemyX[i]))
                    {
                        this.enemyState[i] = 0;
                        // Damage lands only while the hero stands, walks, recovers or charges;
                        // during combo steps the attack shows but does nothing.
                        if (this.heroAction[0] <= 1
                                || this.heroAction[0] == 60
                                || this.heroAction[0] == 7)
                        {
                            this.heroAction[0] = 2;
                            this.setEnemyDamage(i);
                            this.applyEnemyHit(i);
                            // The first two hits stun the hero briefly. The third since the last
                            // knockdown, or one that empties HP, knocks the hero down with ticks
                            // at 3.
                            if (++this.comboCount[0] <= 2 && game.stats[0] != 0)
                            {
                                this.actionTicks[0] = 0;
                            }
                            else
                            {
                                this.actionTicks[0] = 3;
                                this.comboCount[0] = 0;
                                this.heroAction[0] = 3;
                            }
                        }
                    }
                }

                this.syncHeroPos();
                // Chasing (wander y 0): when the hero is more than 10 px away in y or 65 px in x,
                // the enemy picks a random wander target in the field. A kind-3 enemy starts its
                // dash instead, switching to phase 8 with counter 0.
                if (this.enemyWanderY[i] == 0)
                {
                    if (this.scratch[6] < this.enemyY[i] - 10
                            || this.scratch[6] > this.enemyY[i] + 10
                            || this.scratch[5] < this.enemyX[i] - 65
                            || this.scratch[5] > this.enemyX[i] + 65)
                    {
                        this.enemyWanderX[i] = this.randomRange(this.minX, this.maxX + 1);
                        this.enemyWanderY[i] = this.randomRange(this.minY, this.maxY + 1);
                        this.enemyMode[i] = 4;
                        switch (this.enemyKind[i]) {
                            case 3:
                                if (this.enemyMode[i] != 5) {
                                    this.setPhase(8);
                                    this.enemyMode[i] = 6;
                                    this.counter = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                else if (this.scratch[6] >= this.enemyY[i] - 8
                        && this.scratch[6] <= this.enemyY[i] + 8
                        && this.scratch[5] >= this.enemyX[i] - 52
                        && this.scratch[5] <= this.enemyX[i] + 52)
                {
                    this.enemyWanderY[i] = 0;
                }
                else if (Math.abs(this.enemyWanderX[i] - this.enemyX[i])
                        + Math.abs(this.enemyWanderY[i] - this.enemyY[i]) < 10)
                {
                    this.enemyWanderX[i] = this.randomRange(this.minX, this.maxX + 1);
                    this.enemyWanderY[i] = this.randomRange(this.minY, this.maxY + 1);
                    this.enemyMode[i] = 4;
                    switch (this.enemyKind[i]) {
                        case 3:
                            if (this.enemyMode[i] != 5) {
                                this.setPhase(8);
                                this.enemyMode[i] = 6;
                                this.counter = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Wander targets are clamped to the field; y 0 is kept because it is the chase
                // flag.
                if (this.enemyWanderX[i] < this.minX)
                {
                    this.enemyWanderX[i] = this.minX;
                }
                else if (this.enemyWanderX[i] > this.maxX)
                {
                    this.enemyWanderX[i] = this.maxX;
                }

                if (this.enemyWanderY[i] < this.minY
                        && this.enemyWanderY[i] != 0)
                {
                    this.enemyWanderY[i] = this.minY;
                }
                else if (this.enemyWanderY[i] > this.maxY)
                {
                    this.enemyWanderY[i] = this.maxY;
                }

                // While the hero is down, enemies back away 3 px in x and 2 px in y per frame.
                if (this.heroAction[0] == 3)
                {
                    this.enemyTargetX[i] = this.enemyX[i]
                            - this.signum(this.heroX[0] - this.enemyX[i]) * 3;
                    this.enemyTargetY[i] = this.enemyY[i]
                            - this.signum(this.heroY[0] - this.enemyY[i]) * 2;
                }
                else if (this.enemyWanderY[i] == 0)
                {
                    int sideOffset;
                    // Chasers aim 22 px beside the hero, slot 0 on the left and the others on the
                    // right, stepping 3 px in x and 2 px in y.
                    if (i > 0)
                    {
                        sideOffset = 22;
                    }
                    else
                    {
                        sideOffset = -22;
                    }

                    this.enemyTargetX[i] = this.enemyX[i]
                            + this.signum(this.heroX[0] + sideOffset - this.enemyX[i]) * 3;
                    this.enemyTargetY[i] = this.enemyY[i]
                            + this.signum(this.heroY[0] - this.enemyY[i]) * 2;
                }
                else
                {
                    // Wanderers step 2 px in x and 1 px in y toward the target.
                    this.enemyTargetX[i] = this.enemyX[i]
                            + this.signum(this.enemyWanderX[i] - this.enemyX[i])
                            * 2;
                    this.enemyTargetY[i] = this.enemyY[i]
                            + this.signum(this.enemyWanderY[i] - this.enemyY[i])
                            * 1;
                }

                if (this.enemyTargetY[i] < this.minY)
                {
                    this.enemyTargetY[i] = this.minY;
                }
                else if (this.enemyTargetY[i] > this.maxY)
                {
                    this.enemyTargetY[i] = this.maxY;
                }

                // When the point held in vars[1], vars[2] is within 13 px in x and 1 px in y of
                // the new spot, the enemy keeps its row.
                if (game.vars[2] >= this.enemyTargetY[i] - 1
                        && game.vars[2] <= this.enemyTargetY[i] + 1
                        && game.vars[1] >= this.enemyTargetX[i] - 13
                        && game.vars[1] <= this.enemyTargetX[i] + 13)
                {
                    this.enemyTargetY[i] = this.enemyY[i];
                }

                this.enemyX[i] = this.enemyTargetX[i];
                this.enemyY[i] = this.enemyTargetY[i];
            }
        }
    }

    /**
     * Sign of v as 1, 0 or -1; movement multiplies it by the step size.
     */
    public int signum(int v)
    {
        if (v > 0)
        {
            return 1;
        }
        if (v == 0)
        {
            return 0;
        }
        return -1;
    }

    /**
     * Sets vars[24], the chance passed to game.chance for an attack, and vars[25], the reach, by
     * kind. Example: difficulty 2, kind 1 gives 25 and 17. Kind 3 ignores difficulty.
     */
    public void setEnemyStats(int idx)
    {
        game.vars[24] = 0;
        game.vars[25] = 0;
        switch (this.enemyKind[idx])
        {
            case 0:
                game.vars[24] = this.difficulty * 5 + 10;
                game.vars[25] = 16;
                break;
            case 1:
                game.vars[24] = this.difficulty * 5 + 15;
                game.vars[25] = 17;
                break;
            case 2:
                game.vars[24] = this.difficulty * 5 + 20;
                game.vars[25] = 18;
                break;
            case 3:
                game.vars[24] = 70;
                game.vars[25] = 20;
                break;
            default:
                break;
        }
    }


    /**
     * Puts the kind's hit power in vars[46] for applyEnemyHit, using the same row layout as the HP
     * table.
     */
    public void setEnemyDamage(int idx)
    {
        int row = (this.difficulty - 1) * 3;
        switch (this.enemyKind[idx])
        {
            case 0:
            case 1:
                game.vars[46] = attackPowerTable[row];
                break;
            case 2:
                game.vars[46] = attackPowerTable[row + 1];
                break;
            case 3:
                game.vars[46] = attackPowerTable[row + 2];
                break;
            default:
                break;
        }
    }

    /**
     * Reduces the power by the percentage stats[4] + vars[73] and takes it from HP, stopping at 0.
     * Example: power 20 with a 10% reduction deals 18.
     */
    public void applyEnemyHit(int idx)
    {
        game.updateCounts();
        game.vars[48] = game.vars[46] * (100 - (game.stats[4] + game.vars[73])) / 100;
        if (game.stats[0] - game.vars[48] <= 0)
        {
            game.stats[0] = 0;
        }
        else
        {
            game.stats[0] -= game.vars[48];
        }
    }

    /**
     * Copies the hero position into scratch[5] and scratch[6], which the AI and the mirroring test
     * read.
     */
    public void syncHeroPos()
    {
        this.scratch[5] = this.heroX[0];
        this.scratch[6] = this.heroY[0];
    }

    /**
     * Draws enemies, hero and pickups in order of y, so lower sprites overlap higher ones. Kind-3
     * enemies in the dash modes are also run from here, and the ending attack or a dash flashes
     * the screen black and white behind the sprites.
     */
    public void drawSprites()
    {
        this.scratch[0] = 13;
        this.scratch[1] = 0;
        this.scratch[2] = 0;
        this.scratch[3] = 0;

        for (int i = 0; i < 5; i++)
        {
            // Ids 0 to 4 are the enemies keyed by their y; 8 is keyed by vars[39], 9 to 11 by the
            // hero's y, and 12 by the healing item's y. Only ids 0 to 4, 9, 11 and 12 draw
            // anything below.
            this.sortKeys[i + 30] = this.enemyY[i];
            this.sortKeys[i] = i;
        }

        this.sortKeys[5] = 5;
        this.sortKeys[6] = 6;
        this.sortKeys[7] = 7;
        this.sortKeys[38] = game.vars[39];
        this.sortKeys[8] = 8;
        this.sortKeys[39] = this.heroY[0];
        this.sortKeys[9] = 9;
        this.sortKeys[40] = this.heroY[0];
        this.sortKeys[10] = 10;
        this.sortKeys[41] = this.heroY[0];
        this.sortKeys[11] = 11;
        this.sortKeys[42] = game.vars[34];
        this.sortKeys[12] = 12;

        // selection sort of sprite ids by their y coordinate
        for (int i = 0; i < this.scratch[0] - 1; i++)
        {
            this.scratch[1] = i;
            this.scratch[2] = this.sortKeys[i + 30];
            this.scratch[3] = this.sortKeys[i];

            for (int j = i + 1; j < this.scratch[0]; j++)
            {
                if (this.scratch[2] > this.sortKeys[j + 30])
                {
                    this.scratch[2] = this.sortKeys[j + 30];
                    this.scratch[3] = this.sortKeys[j];
                    this.scratch[1] = j;
                }
            }

            this.sortKeys[this.scratch[1] + 30] = this.sortKeys[i + 30];
            this.sortKeys[this.scratch[1]] = this.sortKeys[i];
            this.sortKeys[i + 30] = this.scratch[2];
            this.sortKeys[i] = this.scratch[3];
        }

        // During the ending attack the screen alternates black and white each frame.
        if (this.heroAction[0] == 50)
        {
            if (this.counter % 2 == 0)
            {
                this.fillBlack();
            }
            else
            {
                this.fillWhite();
            }
        }

        for (int i = 0; i < this.scratch[0]; i++)
        {
            this.scratch[4] = this.sortKeys[i];
            if (this.scratch[4] >= 0
                    && this.scratch[4] <= 8
                    && (this.enemyMode[this.scratch[4]] == 5 || this.enemyMode[this.scratch[4]] == 6))
            {
                if (this.counter % 2 == 0)
                {
                    this.fillBlack();
                }
                else
                {
                    this.fillWhite();
                }
            }
        }

        for (int i = 0; i < this.scratch[0]; i++)
        {
            this.scratch[4] = this.sortKeys[i];
            switch (this.scratch[4])
            {

                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    // Enemies are hidden after defeat (vars[44]) and in empty slots.
                    if (game.vars[44] == 0 && this.enemyHp[this.scratch[4]] != -1)
                    {
                        this.syncHeroPos();
                        // scratch[7] is 0 when the hero is left of the enemy and 1 otherwise.
                        // drawEnemySprite uses it to pick the image set and mirror the offsets.
                        this.scratch[7] = this.scratch[5] < this.enemyX[this.scratch[4]] ? 0
                                : 1;
                        this.graphics.drawImage(
                                this.shadowImg,
                                this.enemyX[this.scratch[4]],
                                this.enemyY[this.scratch[4]],
                                3);
                        // Kinds 0 and 1 use heads 4 and 5 with their own weapon image. The mode
                        // picks the body: walking poses 0 and 1, part 2 when hit or down, part 3
                        // when attacking.
                        switch (this.enemyKind[this.scratch[4]])
                        {

                            case 0:
                            case 1:
                                switch (this.enemyMode[this.scratch[4]])
                                {
                                    case 0:
                                    case 1:
                                        this.drawEnemySprite(this.scratch[7],
                                                this.enemyKind[this.scratch[4]],
                                                4, this.enemyMode[this.scratch[4]],
                                                this.scratch[4], 0, 0);
                                        break;
                                    case 2:
                                    case 3:
                                        this.drawEnemySprite(this.scratch[7],
                                                this.enemyKind[this.scratch[4]], 5, 2,
                                                this.scratch[4], 0, 0);
                                        break;
                                    case 4:
                                        this.drawEnemySprite(this.scratch[7],
                                                this.enemyKind[this.scratch[4]], 4, 3,
                                                this.scratch[4], 0, 0);
                                        break;
                                    default:
                                        break;
                                }

                                this.drawEnemyHitFx();
                                this.drawHitEffect();
                                break;

                            // Kind 2 uses heads 2 and 3 with the blade.
                            case 2:
                                switch (this.enemyMode[this.scratch[4]])
                                {
                                    case 0:
                                    case 1:
                                        this.drawEnemySprite(this.scratch[7], 0, 2,
                                                this.enemyMode[this.scratch[4]],
                                                this.scratch[4], 0, 0);
                                        break;
                                    case 2:
                                    case 3:
                                        this.drawEnemySprite(this.scratch[7], 0, 3, 2,
                                                this.scratch[4], 0, 0);
                                        break;
                                    case 4:
                                        this.drawEnemySprite(this.scratch[7], 0, 2, 3,
                                                this.scratch[4], 0, 0);
                                        break;
                                    default:
                                        break;
                                }

                                this.drawEnemyHitFx();
                                this.drawHitEffect();
                                break;

                            case 3:
                                switch (this.enemyMode[this.scratch[4]])
                                {
                                    // Mode 5 records the enemy in vars[28] and vars[29] and draws
                                    // nothing; continue moves on to the next sprite.
                                    case 5:
                                        game.vars[28] = this.scratch[4];
                                        game.vars[29] = this.scratch[7];
                                        continue;
                                    case 6:
                                        game.vars[28] = this.scratch[4];
                                        game.vars[29] = this.scratch[7];
                                        // Dash sequence keyed on counter, restarted at 0 when the
                                        // dash began. 0 to 2 wind up, with explosions on 0 and 1.
                                        // 3 leaves afterimages and jumps to 30 px from the edge on
                                        // the hero's side, keeping the start x in vars[60]. 4
                                        // draws afterimages, and from 5 on the enemy lands.
                                        switch (this.counter)
                                        {
                                            case 0:
                                            case 1:
                                            case 2:
                                                this.drawEnemySprite(game.vars[29], 0, 0, 3,
                                                        game.vars[28], 0, 0);
                                                if (this.counter < 2)
                                                {
                                                    if (this.facing == 0)
                                                    {
                                                        this.graphics.drawImage(
                                                                this.explodeImgs[this.counter],
                                                                this.enemyX[game.vars[28]],
                                                                this.enemyY[game.vars[28]],
                                                                33);
                                                    }
                                                    else
                                                    {
                                                        this.graphics.drawImage(
                                                                this.explodeImgs[this.counter],
                                                                this.enemyX[game.vars[28]],
                                                                this.enemyY[game.vars[28]],
                                                                33);
                                                    }

                                                    if (this.flipDirection(this.facing) == 0)
                                                    {
                                                        this.graphics.drawImage(
                                                                this.explodeImgs[this.counter],
                                                                this.enemyX[game.vars[28]],
                                                                this.enemyY[game.vars[28]],
                                                                33);
                                                        continue;
                                                    }

                                                    this.graphics.drawImage(
                                                            this.explodeImgs[this.counter],
                                                            this.enemyX[game.vars[28]],
                                                            this.enemyY[game.vars[28]],
                                                            33);
                                                }
                                                continue;
                                            case 3:
                                                this.drawEnemySprite(
                                                        game.vars[29], 0, 0, 3, game.vars[28],
                                                        -5, 0);
                                                this.drawEnemySprite(game.vars[29], 0, 0, 3,
                                                        game.vars[28], -10, 0);
                                                game.vars[60] = this.enemyX[game.vars[28]];
                                                if (game.vars[29] == 0)
                                                {
                                                    this.enemyX[game.vars[28]] = 30;
                                                    continue;
                                                }

                                                this.enemyX[game.vars[28]] = game.screenWidth - 30;
                                                continue;
                                            case 4:
                                                this.drawEnemySprite(game.vars[29], 0, 0, 3,
                                                        game.vars[28], 15, 0);
                                                this.drawEnemySprite(game.vars[29], 0, 0, 3,
                                                        game.vars[28], 5, 0);
                                                this.drawEnemySprite(game.vars[29], 0, 0, 3,
                                                        game.vars[28], -5, 0);
                                                continue;
                                            default:
                                                this.drawEnemySprite(game.vars[29], 0, 0, 3,
                                                        game.vars[28], 10, 0);
                                                this.drawEnemySprite(game.vars[29], 0, 0, 3,
                                                        game.vars[28], 5, 0);
                                                this.drawEnemySprite(game.vars[29], 0, 0, 3,
                                                        game.vars[28], 0, 0);
                                                // The dash hits a hero on its row anywhere between
                                                // the start x and the edge it jumped to, for 40
                                                // power reduced like other hits, and knocks the hero
                                                // down. The enemy then walks again and the fight
                                                // phase resumes.
                                                if (game.stats[0] != -1
                                                        && this.heroAction[0] != 3
                                                        && this.heroAction[0] != 2
                                                        && this.heroY[0] >= this.enemyY[game.vars[28]]
                                                        - 2
                                                        && this.heroY[0] <= this.enemyY[game.vars[28]]
                                                        + 2)
                                                {
                                                    if (game.vars[29] == 0
                                                            && this.heroX[0] >= 0
                                                            && this.heroX[0] <= game.vars[60]
                                                            || game.vars[29] == 1
                                                            && this.heroX[0] >= game.vars[60]
                                                            && this.heroX[0] <= game.screenWidth)
                                                    {
                                                        game.vars[46] = 40;
                                                        game.vars[45] = game.vars[46]
                                                                * (100 - (game.stats[4]
                                                                + game.vars[73]))
                                                                / 100;
                                                        if (game.stats[0] - game.vars[45] < 0)
                                                        {
                                                            game.stats[0] = 0;
                                                        }
                                                        else
                                                        {
                                                            game.stats[0] -= game.vars[45];
                                                        }

                                                        this.actionTicks[0] = 3;
                                                        this.comboCount[0] = 0;
                                                        this.heroAction[0] = 3;
                                                    }
                                                }

                                                this.enemyMode[game.vars[28]] = 0;
                                                this.setPhase(2);
                                                continue;
                                        }
                                    default:
                                        switch (this.enemyMode[this.scratch[4]])
                                        {
                                            case 0:
                                            case 1:
                                                this.drawEnemySprite(this.scratch[7], 0, 0,
                                                        this.enemyMode[this.scratch[4]],
                                                        this.scratch[4], 0, 0);
                                                break;
                                            case 2:
                                            case 3:
                                                this.drawEnemySprite(this.scratch[7], 0, 1, 2,
                                                        this.scratch[4], 0, 0);
                                                break;
                                            case 4:
                                                this.drawEnemySprite(this.scratch[7], 0, 0, 3,
                                                        this.scratch[4], 0, 0);
                                                break;
                                            default:
                                                break;
                                        }

                                        this.drawEnemyHitFx();
                                        this.drawHitEffect();
                                        continue;
                                }
                            default:
                                break;
                        }
                    }
                    break;
                case 9:
                    // The hero, with a shadow under the feet.
                    this.graphics.drawImage(
                            this.shadowImg,
                            this.heroX[0],
                            this.heroY[0],
                            3);
                    this.drawHeroAction();
                    break;
                case 11:
                    // The bonus item blinks, hidden on every fourth frame; the healing item below
                    // does the same.
                    if (this.bonusActive == 1 && this.counter % 4 != 0)
                    {
                        this.graphics
                                .drawImage(this.lifeImg, this.bonusX, this.bonusY, 33);
                    }
                    break;
                case 12:
                    if (game.vars[31] == 1)
                    {
                        this.loadDumplingImage();
                        if (this.counter % 4 != 0)
                        {
                            this.graphics.drawImage(
                                    this.dumplingImg,
                                    game.vars[33],
                                    game.vars[34],
                                    33);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws one enemy from parts: a weapon in walking poses, then the head, the body pose, and in
     * the attack pose a blade (kind 0) or sword frame 3 (kind 1); drawSprites passes kind 0 for
     * enemy kinds 2 and 3. Side 0 uses the Front images anchored TOP|LEFT with offsets added; side
     * 1 uses the mirrored images anchored TOP|RIGHT with x offsets subtracted. dx shifts along the
     * facing and dy down, for dash afterimages.
     */
    public void drawEnemySprite(int side, int kind, int idx, int part, int enemy, int dx, int dy)
    {
        if (part == 0 || part == 1)
        {
            if (kind == 0)
            {
                if (side == 0)
                {
                    this.graphics
                            .drawImage(this.weaponFrontImgs[kind],
                                    this.enemyX[enemy] + 9 + dx, this.enemyY[enemy]
                                            - 13 + dy,
                                    20);
                }
                else
                {
                    this.graphics.drawImage(
                            this.weaponImgs[kind],
                            this.enemyX[enemy] - 9 - dx,
                            this.enemyY[enemy] - 13 + dy,
                            24);
                }
            }
            else if (side == 0)
            {
                this.graphics.drawImage(
                        this.weaponFrontImgs[kind],
                        this.enemyX[enemy] - 19 + dx,
                        this.enemyY[enemy] - 9 + dy,
                        20);
            }
            else
            {
                this.graphics.drawImage(
                        this.weaponImgs[kind],
                        this.enemyX[enemy] - 9 - dx - 4,
                        this.enemyY[enemy] - 13 + dy + 3,
                        20);
            }
        }

        if (side == 0)
        {
            this.graphics.drawImage(
                    this.headFrontImgs[idx],
                    this.enemyX[enemy] + this.headOffsetX[part] + dx,
                    this.enemyY[enemy] + this.headOffsetY[part] + dy,
                    20);
        }
        else
        {
            this.graphics.drawImage(
                    this.headImgs[idx],
                    this.enemyX[enemy] - this.headOffsetX[part] - dx,
                    this.enemyY[enemy] + this.headOffsetY[part] + dy,
                    24);
        }

        if (side == 0)
        {
            this.graphics.drawImage(
                    this.bodyImgs[part],
                    this.enemyX[enemy] + this.bodyOffsetX[part] + dx,
                    this.enemyY[enemy] + this.bodyOffsetY[part] + dy,
                    20);
        }
        else
        {
            this.graphics.drawImage(
                    this.bodyAltImgs[part],
                    this.enemyX[enemy] - this.bodyOffsetX[part] - dx,
                    this.enemyY[enemy] + this.bodyOffsetY[part] + dy,
                    24);
        }

        if (part == 3)
        {
            if (kind == 0)
            {
                if (side == 0)
                {
                    // idx / 2 maps heads 0-1, 2-3 and 4-5 to blades 0, 1 and 2.
                    this.graphics.drawImage(
                            this.bladeFrontImgs[idx / 2],
                            this.enemyX[enemy] + this.bladeOffsetX[idx / 2] + dx,
                            this.enemyY[enemy] + this.bladeOffsetY[idx / 2] + dy,
                            20);
                }
                else
                {
                    this.graphics.drawImage(
                            this.bladeImgs[idx / 2],
                            this.enemyX[enemy] - this.bladeOffsetX[idx / 2] - dx,
                            this.enemyY[enemy] + this.bladeOffsetY[idx / 2] + dy,
                            24);
                }
            }
            else if (side == 0)
            {
                this.graphics.drawImage(
                        this.swordFrontImgs[3],
                        this.enemyX[enemy] - 30 + dx,
                        this.enemyY[enemy] - 20 + dy,
                        20);
            }
            else
            {
                this.graphics.drawImage(
                        this.swordImgs[3],
                        this.enemyX[enemy] + 30 - dx,
                        this.enemyY[enemy] - 20 + dy,
                        24);
            }
        }
    }

    /**
     * For the sprite being drawn (scratch[4]) in hit mode, follows enemyHitType: 1 recovers
     * quietly, 2 does nothing, 3 sparks on every frame, any other value sparks once and recovers.
     */
    public void drawEnemyHitFx()
    {
        if (this.enemyMode[this.scratch[4]] == 2)
        {
            switch (this.enemyHitType[this.scratch[4]])
            {

                case 1:
                    this.enemyMode[this.scratch[4]] = 0;
                    break;
                case 2:
                    break;
                case 3:
                    this.drawHitSpark(
                            this.scratch[7],
                            this.enemyX[this.scratch[4]],
                            this.enemyY[this.scratch[4]],
                            this.counter % 2);
                    break;
                default:
                    this.drawHitSpark(
                            this.scratch[7],
                            this.enemyX[this.scratch[4]],
                            this.enemyY[this.scratch[4]],
                            this.counter % 2);
                    this.enemyMode[this.scratch[4]] = 0;
                    break;
            }
        }
    }

    /**
     * frame & 1 keeps the spark index at 0 or 1 also on a frame drawn while counter is -1 (the
     * frame on which the arrow special or the finale has just reset it).
     */
    public void drawHitSpark(int side, int x, int y, int frame)
    {
        // The spark sits 13 px from the point, toward the side given by side.
        if (side == 1)
        {
            this.graphics.drawImage(
                    this.hitFxImgs[frame & 1],
                    x - 13,
                    y,
                    33);
        }
        else
        {
            this.graphics.drawImage(
                    this.hitFxImgs[frame & 1],
                    x + 13,
                    y,
                    33);
        }
    }

    /**
     * Draws an explosion over a downed enemy when vars[7] is 1 and vars[6] names this slot, then
     * clears vars[7] so it shows once.
     */
    public void drawHitEffect()
    {
        if (this.enemyMode[this.scratch[4]] == 3
                && game.vars[7] == 1
                && game.vars[6] == this.scratch[4])
        {
            this.graphics.drawImage(
                    this.explodeImgs[0],
                    this.enemyX[this.scratch[4]],
                    this.enemyY[this.scratch[4]],
                    33);
            this.graphics.drawImage(
                    this.explodeImgs[0],
                    this.enemyX[this.scratch[4]],
                    this.enemyY[this.scratch[4]],
                    33);
            game.vars[7] = 0;
        }
    }

    /**
     * Draws the hero for the current action. Combo steps use attack pose 3 or 4 with a sword
     * frame, charging adds explosions, and plain actions 0 to 3 use poses 0 to 2, with down
     * sharing the hurt pose.
     */
    public void drawHeroAction()
    {
        switch (this.heroAction[0])
        {

            case 7:
                this.drawHeroIdle();
                this.drawHeroEffect(this.counter % 3);
                break;
            case 30:
                this.drawHeroOverlay(0, 0);
                this.drawWeapon(0);
                break;
            case 31:
                this.drawHeroOverlay(1, 0);
                this.drawWeapon(1);
                break;
            case 32:
                this.drawHeroOverlay(0, 0);
                this.drawWeapon(6);
                break;
            case 50:
                break;
            case 51:
                this.drawHeroIdle();
                break;
            case 52:
                this.drawHeroIdle();
                break;
            case 60:
                this.drawHeroOverlay(1, 0);
                break;
            case 70:
                this.drawHeroOverlay(0, 0);
                this.drawWeapon(4);
                break;
            case 71:
                this.drawHeroOverlay(1, 0);
                this.drawWeapon(5);
                break;
            case 72:
                this.drawHeroOverlay(0, 0);
                this.drawWeapon(6);
                break;
            case 73:
                this.drawHeroIdle();
                break;
            case 76:
                this.drawHeroOverlay(0, 0);
                this.drawWeapon(0);
                break;
            case 77:
                this.drawHeroOverlay(1, 0);
                this.drawWeapon(1);
                break;
            case 78:
                this.drawHeroOverlay(0, 0);
                this.drawWeapon(4);
                break;
            case 79:
                this.drawHeroOverlay(1, 0);
                this.drawWeapon(5);
                break;
            case 80:
                this.drawHeroOverlay(0, 0);
                this.drawWeapon(6);
                break;
            case 100:
                this.drawHeroOverlay(1, 0);
                break;
            default:
                if (this.heroAction[0] != 7)
                {
                    switch (this.heroAction[0])
                    {
                        case 0:
                        case 1:
                        case 2:
                            if (this.facing == 0)
                            {
                                this.graphics.drawImage(
                                        this.heroBackImgs[this.heroAction[0]],
                                        this.heroX[0] - this.heroOffsetX[this.heroAction[0]],
                                        this.heroY[0],
                                        40);
                                break;
                            }
                            this.graphics.drawImage(
                                    this.heroFrontImgs[this.heroAction[0]],
                                    this.heroX[0] + this.heroOffsetX[this.heroAction[0]],
                                    this.heroY[0],
                                    36);
                            break;
                        case 3:
                            if (this.facing == 0)
                            {
                                this.graphics.drawImage(
                                        this.heroBackImgs[2],
                                        this.heroX[0] - this.heroOffsetX[2],
                                        this.heroY[0],
                                        40);
                                break;
                            }
                            this.graphics.drawImage(
                                    this.heroFrontImgs[2],
                                    this.heroX[0] + this.heroOffsetX[2],
                                    this.heroY[0],
                                    36);
                            break;
                        default:
                            break;
                    }
                }

                // A hurt hero shows the hit spark, alternating between its two images with counter
                // parity.
                if (this.heroAction[0] == 2)
                {
                    this.drawHitSpark(
                            this.facing,
                            this.heroX[0],
                            this.heroY[0],
                            this.counter % 2);
                }
                break;
        }
    }

    public void drawHeroIdle()
    {
        if (this.facing == 0)
        {
            this.graphics.drawImage(
                    this.heroBackImgs[0],
                    this.heroX[0] - this.heroOffsetX[0],
                    this.heroY[0],
                    40);
        }
        else
        {
            this.graphics.drawImage(
                    this.heroFrontImgs[0],
                    this.heroX[0] + this.heroOffsetX[0],
                    this.heroY[0],
                    36);
        }
    }


    /**
     * Staggers every living enemy with a lasting spark (hitType 3) and starts its timer at 3.
     */
    public void markEnemiesHit()
    {
        for (int i = 0; i < 5; i++)
        {
            if (this.enemyHp[i] > 0)
            {
                this.enemyMode[i] = 2;
                this.enemyHitType[i] = 3;
                this.enemyState[i] = 3;
            }
        }
    }

    /**
     * Puts every living enemy down; updateEnemies then resolves each one when its timer reaches
     * 15.
     */
    public void knockDownEnemies()
    {
        for (int i = 0; i < 5; i++)
        {
            if (this.enemyHp[i] > 0)
            {
                this.enemyMode[i] = 3;
            }
        }
    }


    /**
     * One icon per finale charge, 5 px apart from x 65.
     */
    public void drawLifeIcons()
    {
        if (game.stats[16] > 0)
        {
            for (int i = 0; i < game.stats[16]; i++)
            {
                this.graphics.drawImage(
                        this.lifeImg,
                        65 + i * 5,
                        game.centerY + 64 - 5 - 145,
                        20);
            }
        }
    }

    /**
     * Ends a special: draws the standing hero, returns to the fight phase and clears the action.
     */
    public void resetToIdle()
    {
        this.drawHeroIdle();
        this.setPhase(2);
        this.heroAction[0] = 0;
    }

    /**
     * Draws the explosion frame at the hero for frames 0 and 1; frame 2 draws nothing.
     */
    public void drawHeroEffect(int frame)
    {
        if (frame < 2)
        {
            if (this.facing == 0)
            {
                this.graphics.drawImage(
                        this.explodeImgs[frame],
                        this.heroX[0],
                        this.heroY[0],
                        33);
            }
            else
            {
                this.graphics.drawImage(
                        this.explodeImgs[frame],
                        this.heroX[0],
                        this.heroY[0],
                        33);
            }

            if (this.flipDirection(this.facing) == 1)
            {
                this.graphics.drawImage(
                        this.explodeImgs[frame],
                        this.heroX[0],
                        this.heroY[0],
                        33);
            }
            else
            {
                this.graphics.drawImage(
                        this.explodeImgs[frame],
                        this.heroX[0],
                        this.heroY[0],
                        33);
            }
        }
    }

    public void setPhase(int newPhase)
    {
        this.state = newPhase;
    }

    public void fillBlack()
    {
        this.graphics.setColor(0, 0, 0);
        this.graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
    }

    public void fillWhite()
    {
        this.graphics.setColor(255, 255, 255);
        this.graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
    }

    /**
     * Draws attack pose 3 (pose 0) or 4 (pose 1), mirrored by facing like the plain poses.
     */
    public void drawHeroOverlay(int pose, int dx)
    {
        if (this.facing == 0)
        {
            this.graphics
                    .drawImage(
                            this.heroBackImgs[pose + 3],
                            this.heroX[0] - dx
                                    - this.heroOffsetX[pose + 3],
                            this.heroY[0],
                            40);
        }
        else
        {
            this.graphics.drawImage(
                    this.heroFrontImgs[pose + 3],
                    this.heroX[0] + dx
                            + this.heroOffsetX[pose + 3],
                    this.heroY[0],
                    36);
        }
    }

    /**
     * Draws sword frame 0 to 6 at its offset, mirrored by facing.
     */
    public void drawWeapon(int frame) {
        if (this.facing == 0) {
            this.graphics.drawImage(
                    this.swordImgs[frame],
                    this.heroX[0] - this.swordOffsetX[frame],
                    this.heroY[0] + this.swordOffsetY[frame],
                    24);
        } else {
            this.graphics.drawImage(
                    this.swordFrontImgs[frame],
                    this.heroX[0] + this.swordOffsetX[frame],
                    this.heroY[0] + this.swordOffsetY[frame],
                    20);
        }
    }

    /**
     * Sweep attack keyed on counter. 0 to 2 wind up; 3 to 9 lunge 7 px per frame with sword frames
     * 0 to 6 and hit the enemies in front; 10 and later end it. Frames 3 to 8 call game.onExit and
     * fall through to 9, which calls game.onPause.
     */
    public void updateAttackSweep() {
        switch (this.counter) {
            case 0:
                this.drawHeroOverlay(0, 0);
                this.drawHeroEffect(0);
                // Restarts the hit count shown by the combo banner.
                game.vars[22] = 0;
                break;
            case 1:
                this.drawHeroOverlay(0, 0);
                this.drawHeroEffect(1);
                break;
            case 2:
                this.drawHeroOverlay(0, 0);
                this.drawHeroEffect(2);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                game.onExit();
            case 9:
                game.onPause();
                this.stepHeroMedium();
                // Over ticks 3 to 9 the frameTable rows give poses 0,1,0,1,0,1,0 and weapon
                // frames 0 to 6.
                this.drawHeroOverlay(frameTable[0][this.counter], 0);
                this.drawWeapon(frameTable[1][this.counter]);

                // Hits enemies within 4 px of the row and up to 42 px ahead, except those already
                // down. An enemy is hit again on each frame it stays in range, taking stats[3] / 2
                // + vars[72] with 7 px knockback, and goes down at 0 HP.
                for (int i = 0; i < 5; i++) {
                    if (this.enemyHp[i] >= 0 && this.enemyMode[i] != 3
                            && this.enemyY[i] >= this.heroY[0] - 2 - 2
                            && this.enemyY[i] <= this.heroY[0] + 2 + 2
                            && (this.facing == 1
                            && this.enemyX[i] <= this.heroX[0]
                            && this.enemyX[i] >= this.heroX[0] - 7 - 35
                            || this.facing == 0
                            && this.enemyX[i] >= this.heroX[0]
                            && this.enemyX[i] <= this.heroX[0] + 7 + 35)) {
                        game.vars[62] = i;
                        this.selectedEnemy = i;
                        game.vars[22]++;
                        this.enemyMode[i] = 2;
                        this.enemyX[i] = this.facing == 1 ? this.enemyX[i] - 7
                                : this.enemyX[i] + 7;
                        game.updateCounts();
                        game.vars[61] = game.stats[3] / 2;
                        game.vars[61] += game.vars[72];
                        if (this.enemyHp[i] - game.vars[61] > 0) {
                            this.enemyHp[i] -= game.vars[61];
                        } else {
                            this.enemyHp[i] = 0;
                        }

                        if (this.enemyHp[i] == 0) {
                            this.enemyMode[i] = 3;
                        }
                    }
                }
                break;
            default:
                this.resetToIdle();
                break;
        }

    }

    /**
     * Returns a value from min up to max - 1; max must exceed min, since equal bounds divide by
     * zero. Example: randomRange(1, 4) gives 1 to 3.
     */
    public int randomRange(int min, int max)
    {
        return min + Math.abs(this.random.nextInt()) % (max - min);
    }


    /**
     * Pickup test: within 3 px of the hero's row, and from 12 px behind to 18 px ahead along the
     * facing, with every bound exclusive.
     */
    public boolean isHitAt(int x, int y)
    {
        if ((this.facing == 1 && x > this.heroX[0] - 18 && x < this.heroX[0] + 12
                || this.facing == 0 && x < this.heroX[0] + 18 && x > this.heroX[0] - 12)
                && y > this.heroY[0] - 4 && y < this.heroY[0] + 4)
        {
            return true;
        }
        return false;
    }

    /**
     * counter is advanced once per frame by getNextState. A * key that lands between getNextState
     * and paint leaves -1 for the first frame, drawn as frame 0. Any value past 7 ends the finale,
     * sets mode 3 on living enemies and returns to phase 2.
     */
    public void updateFinale()
    {
        switch (this.counter)
        {

            case -1:
            case 0:
                this.drawHeroEffect(0);
                return;
            case 1:
                this.drawHeroEffect(1);
                return;
            case 2:
                this.drawHeroEffect(2);
                return;
            case 3:
                // Frame 3 calls onEffectFrame and scatters 5 sparks; frames 5 to 7 scatter 15
                // each.
                this.onEffectFrame();
                this.drawSparks(5);
                return;
            case 4:
                this.drawSparks(10);
                // Frame 4 staggers all living enemies and deals 10 + level damage, stopping at 0.
                // Example: level 6 deals 16.
                this.markEnemiesHit();

                for (int i = 0; i < 5; i++)
                {
                    if (this.enemyHp[i] > 0)
                    {
                        this.enemyHp[i] -= 10 + game.stats[5];
                        if (this.enemyHp[i] < 0)
                        {
                            this.enemyHp[i] = 0;
                        }
                    }
                }

                this.onFinaleHit();
                return;
            case 5:
            case 6:
            case 7:
                this.drawSparks(15);
                return;
            default:
                break;
        }

        // After frame 7, every living enemy goes down and the hero stands.
        this.knockDownEnemies();
        this.resetToIdle();
        this.effectImg = null;
    }

    /**
     * Scatters count copies of effectImg at random spots across the screen width and from y 30 to
     * centerY + 63.
     */
    public void drawSparks(int count)
    {
        for (int i1 = 0; i1 < count; i1++)
        {
            game.vars[26] = this.randomRange(0, game.screenWidth);
            game.vars[27] = this.randomRange(30, game.centerY + 64);
            this.graphics
                    .drawImage(
                            this.effectImg,
                            game.vars[26],
                            game.vars[27],
                            33);
        }
    }

    /**
     * Ending attack keyed on counter 0 to 11: wind-up, two combo images, then three dash frames
     * (5, 7, 9) that turn the hero, move it to a random row, slash from off-screen and deal
     * stats[17] to every living enemy, with random slashes between them (6, 8), a last slash (10)
     * and a recentred hero (11). After that every living enemy goes down. Example: stats[17] 40
     * deals up to 120.
     */
    public void updateEnding()
    {
        switch (this.counter)
        {

            case 0:
                this.drawHeroOverlay(0, 0);
                this.drawHeroEffect(0);
                return;
            case 1:
                this.drawHeroOverlay(0, 0);
                this.drawHeroEffect(1);
                return;
            case 2:
                this.drawHeroOverlay(0, 0);
                this.drawHeroEffect(2);
                return;
            case 3:
                this.drawHeroOverlay(1, 0);
                this.onSpecialAttack();
                this.drawComboImage(0, 0, 0);
                return;
            case 4:
                this.drawComboImage(1, 0, 0);
                return;
            case 5:
            case 7:
            case 9:
                this.onEffectFrame();
                // For facing values 0 and 1, flipDirection returns the other value.
                this.facing = this.flipDirection(this.facing);
                // randomRange excludes its upper bound, so y lands from minY + 10 to centerY + 53.
                this.heroY[0] = this.randomRange(this.minY + 10, game.centerY
                        + 64 - 10);
                if (this.facing == 0)
                {
                    this.drawComboImage(1, -25, 0);
                }
                else
                {
                    this.drawComboImage(1, game.screenWidth + 25, 0);
                }

                this.markEnemiesHit();

                for (int i1 = 0; i1 < 5; i1++)
                {
                    if (this.enemyHp[i1] > 0)
                    {
                        game.vars[61] = game.stats[17];
                        this.enemyHp[i1] -= game.vars[61];
                        if (this.enemyHp[i1] < 0)
                        {
                            this.enemyHp[i1] = 0;
                        }
                    }
                }
                return;
            case 6:
            case 8:
                for (int i = 0; i < 3; i++)
                {
                    if (this.facing == 1)
                    {
                        this.drawComboImage(
                                1,
                                this.heroX[0] - this.minX - this.randomRange(40, 70) + i
                                        * 20,
                                0);
                    }
                    else
                    {
                        this.drawComboImage(
                                1,
                                -this.heroX[0] + this.maxX - this.randomRange(40, 70)
                                        + i * 20,
                                0);
                    }
                }
                return;
            case 10:
                int dx;
                if (this.facing == 1)
                {
                    dx = this.heroX[0] - game.screenWidth;
                }
                else
                {
                    dx = 0;
                }

                this.drawComboImage(1, dx, 0);
                return;
            case 11:
                // The hero ends 10 px from the centre, on the side behind its facing.
                this.heroX[0] = this.facing == 1 ? game.centerX + 10 : game.centerX
                        - 10;
                this.drawHeroOverlay(1, 0);
                this.drawComboImage(0, 0, 0);
                return;
            default:
                break;
        }

        this.knockDownEnemies();
        this.resetToIdle();
    }

    /**
     * frame 0 or 1 selects the combo image. dx shifts along the facing direction and dy down.
     */
    public void drawComboImage(int frame, int dx, int dy)
    {
        if (this.facing == 0)
        {
            this.graphics.drawImage(
                    this.comboImgs[frame],
                    this.heroX[0] + dx - this.comboOffsetX[frame],
                    this.heroY[0] + this.comboOffsetY[frame] + dy,
                    24);
        }
        else
        {
            this.graphics.drawImage(
                    this.comboImgs[frame],
                    this.heroX[0] - dx + this.comboOffsetX[frame],
                    this.heroY[0] + this.comboOffsetY[frame] + dy,
                    20);
        }
    }

    /**
     * Draws value right-aligned with its ones digit at x and 10 px per digit, skipping leading
     * zeros; 0 draws a single 0. Values below 0 or from 10000 leave every digit at 0 and draw
     * nothing. Example: 407 draws 4 at x - 20, 0 at x - 10 and 7 at x.
     */
    public void drawNumber(int x, int y, int value)
    {
        boolean flag = false;
        this.splitDigits(value);
        if (value == 0)
        {
            this.graphics.drawImage(
                    this.numberImgs[0],
                    x,
                    y,
                    20);
            return;
        }

        for (int i = 0; i < 4; i++)
        {
            if (!flag)
            {
                if (this.digits[i] > 0)
                {
                    this.graphics.drawImage(
                            this.numberImgs[this.digits[i]],
                            x - (3 - i) * 10,
                            y,
                            20);
                    flag = true;
                }
            }
            else
            {
                this.graphics.drawImage(
                        this.numberImgs[this.digits[i]],
                        x - (3 - i) * 10,
                        y,
                        20);
            }
        }
    }

    /**
     * Splits 0 to 9999 into four digits; other values leave all four at 0. Example: 407 gives 0,
     * 4, 0, 7.
     */
    public void splitDigits(int value)
    {
        for (int i1 = 0; i1 < 4; i1++)
        {
            this.digits[i1] = 0;
        }

        if (value < 0)
        {
            return;
        }
        else if (value >= 10000)
        {
            return;
        }
        else
        {
            this.digits[0] = value / 1000;
            int lastThree = value - this.digits[0] * 1000;
            this.digits[1] = lastThree / 100;
            int lastTwo = lastThree - this.digits[1] * 100;
            this.digits[2] = lastTwo / 10;
            this.digits[3] = lastTwo - this.digits[2] * 10;
        }
    }

    /**
     * Black box 126 px wide, outlined in gold along its edge.
     */
    public void drawMenuBox(int x, int y, int h)
    {
        this.graphics.setColor(0, 0, 0);
        this.graphics.fillRect(x, y, 126, h);
        this.graphics.setColor(255, 192, 0);
        this.graphics.drawRect(x, y, 125, h - 1);
    }

    /**
     * Empty hook, called when defeat begins, on finale frame 3 and on each dash frame of the
     * ending attack.
     */
    public void onEffectFrame()
    {

    }

    /**
     * Sets the field bounds, keeps difficulty and the score at entry, advances the story step and
     * exp for this battle, and starts in loading phase 13.
     */
    public BattleScreen(GameMain game, int difficulty)
    {
        this.minY = 107;
        this.maxY = 210;
        this.minX = 5;
        this.maxX = GameMain.screenWidth - 5;
        this.introLinePicked = 0;
        this.random = new Random();
        this.battleState = 0;
        this.drawStep = 0;
        this.gameOverCount = 0;
        this.difficulty = difficulty;
        this.game = game;
        this.game.vars[19] = 0;
        this.frameDrawn = 0;
        // counter -1 makes the first advance land on 0.
        this.counter = -1;
        this.game.setFrameDelay(50);
        this.startScore = this.game.stats[13];
        // Example with storyStep 0 and exp 6: 6 is not 7, so progress becomes 7 and the
        // intro then shows scripted line 0. On the next battle 7 equals 7, so storyStep moves to 1
        // before progress becomes 8.
        if (this.game.exp == this.levelThresholds[this.game.storyStep])
        {
            this.game.storyStep++;
        }

        // exp grows by one each battle; the intro check and the result percentage read the new
        // value.
        this.game.exp++;
        this.requestRedraw();
        this.setPhase(13);
    }
}
