/*
 * Runs one level of an 8-by-8 cell game on a MIDP Graphics canvas. Cells rise into place, and the
 * player walks or jumps between standing cells. Each cell wears and then crumbles after being
 * left, and the level is cleared when the only standing cell left is the player's. The constructor
 * builds fixed tables and copies progress from GameCanvas according to a mode; start or
 * restoreState then calls loadMap to read the level file and resetPlayer to place the player.
 * tick(key) steps the phase machine and, while playing or in the tutorial script, the player state
 * machine in processGame, which works through tryMove, afterMove, finishMove and applyItem;
 * paint(g) draws from the same shared state. Two gauges, a countdown, a score and pickup items
 * feed a result banner and a Dialog overlay, and nextPhase decides where play goes when that
 * dialog finishes.
 */
import javax.microedition.lcdui.Graphics;

public class MapScene {

    /**
     * Pixel spacing between neighbouring cell positions, the y of row 0's cells, and the top of
     * the HUD strip drawn below the field.
     */
    private static final int CELL_W      = 30;
    private static final int CELL_H      = 24;
    private static final int FIELD_TOP_Y = 60;
    private static final int HUD_Y       = 266;

    /**
     * Values for phase, which tick and paint dispatch on. ENTER (cell jitter) leads to APPEAR
     * (cells rise and unlisted cells drop away), then to PLAY, or to SCRIPT in tutorial mode.
     * RESULT shows the banner and then lets the Dialog overlay hand over to nextPhase, such as
     * LOST, NEXT_LEVEL or GATE_CLEAR.
     */
    private static final int PHASE_ENTER   = 0;
    private static final int PHASE_APPEAR  = 1;
    private static final int PHASE_PLAY    = 2;
    private static final int PHASE_LOST    = 3;
    /**
     * tick moves here from PHASE_LOST after its short count and has no phase branch of its own for
     * this value.
     */
    static final int PHASE_GAME_OVER = 4;
    private static final int PHASE_NEXT_LEVEL   = 5;
    /**
     * Entered as nextPhase after clearing level 14, or directly through the 9,10,12,13,10 key
     * sequence; tick does nothing further in this phase.
     */
    static final int PHASE_GATE_CLEAR    = 6;
    private static final int PHASE_RESULT    = 8;
    private static final int PHASE_SCRIPT  = 9;
    /**
     * Set when the tutorial script ends on level 3; neither tick nor paint has a case for it.
     */
    static final int PHASE_EXIT    = 10;
    public  int   phase;

    // playerState 下标: [0]状态 [1]动画行 [2]动画帧 [3]所在格子
    private static final int SV_CELL  = 3;
    /**
     * playerState indexes. SV_LEFT and SV_TOP hold the player's current pixel position. The DEST
     * entries hold the target cell and its pixel position: tryMove sets them and finishMove copies
     * them. SV_DIR is the facing: 1 up, 2 left, 3 down, 4 right, which are cell offsets -8, -1, +8
     * and +1. Element [0] holds the state that processGame switches on.
     */
    private static final int SV_LEFT  = 4;
    private static final int SV_TOP   = 5;
    private static final int SV_DEST_CELL = 6;
    private static final int SV_DEST_L= 7;
    private static final int SV_DEST_T= 8;
    private static final int SV_DIR   = 9;

    private GameCanvas canvas;

    /**
     * Per-cell pixel jitter rerolled during PHASE_ENTER; paint adds shakeX and subtracts shakeY.
     * resetPlayer reallocates both arrays.
     */
    private int[] shakeX;
    private int[] shakeY;
    private int   cellWidth;
    private int   cellHeight;
    /**
     * shakeSteps counts jitter rerolls, and shakeDelay makes a reroll happen on every second tick.
     * Twenty-one rerolls (shakeSteps 0 to 20), about 42 ticks, end PHASE_ENTER.
     */
    private int   shakeSteps;
    private int   shakeDelay;
    /**
     * Toggles between 0 and 1 on each animateCells call. Unlisted cells (type 0) start crumbling
     * only on calls where it is 0, so they drop at half the rate.
     */
    private int   preFlipInterval;
    /**
     * X of column 0's cells, chosen so the eight columns sit centred on the screen; with a
     * 240-pixel screen it is (240 - 240) / 2 + 15 = 15.
     */
    private int   gridStartX;
    private int   gridStartY;
    /**
     * Per-tick pixel step for the current move. For walks and jumps it is a quarter of the
     * distance to the target; for a fall it is the drift and fall speed set by afterMove.
     */
    private int   stepX;
    private int   stepY;
    // 按键秘技序列的进度
    private int   codeProgress;
    /**
     * Five digits of shownScore for the HUD, refreshed through NumberUtil.splitDigits.
     */
    private int[] scoreDigits;
    private int   level;
    private int[] playerState;
    /**
     * [0] and [1] are the two sides' gauges, indexed by side and kept in 0..40 by changeGauge.
     * Gate 4 holds [1] at 0 and gate 5 holds [0] at 0.
     */
    private int[] gauges;
    /**
     * Sub-step counter shared by player states 1, 4, 7 and 8; each of those states sets it on
     * entry.
     */
    private int   specialTimer;
    /**
     * Phase that tick switches to once the open Dialog reports finished.
     */
    private int   nextPhase;
    /**
     * Glyph index for the second level digit above level 10, computed as (level - 1) % 10; level
     * 13 gives 2.
     */
    private int   levelDigit;
    /**
     * Idle animation counter 0..7. Frames 0-3 draw the second column of the idle row and frames
     * 4-7 draw the first.
     */
    private int   animFrame;
    /**
     * Source rectangles for side 0 on image slot 10, laid out as {x, y, frame width, height, ...}.
     * Rows 0-3 walk facing dir - 1, rows 4-7 stand facing dir + 3, row 8 falls, and rows 9-12 idle
     * (standing row + 5). A frame is selected by adding width times the frame number to x.
     */
    private int[][] sideAFrames;
    /**
     * Extra per-frame jump arc. Row 0 shifts x when facing up, row 1 shifts y when facing left or
     * down, and row 2 shifts x when facing right. finishMove snaps to the target afterwards, so
     * the arc does not need to sum to zero.
     */
    private byte[][] jumpOffsets;
    /**
     * Same layout as sideAFrames, drawn from image slot 11 while side is 1.
     */
    private int[][] sideBFrames;
    /**
     * Ticks spent standing still. At 100 idling starts; at 300 it stops and the counter wraps to
     * 0. Any key resets it.
     */
    private int   idleCounter;
    private int   animCounter;
    private boolean idling;
    /**
     * Number of 43-pixel result banner pieces shown so far, from 0 to 4.
     */
    private int   resultPieces;
    /**
     * Ticks left before the next result banner step.
     */
    private int   timer;
    // 道具: [0]x [1]y [2]宽 [3]高 [4]效果类型 [5][6]效果值 [7]存在时间 [8]1=不消失
    private int[][] itemConfig;
    /**
     * Item pools per side. The final dig of a treasure cell may award a random entry from the
     * active side's row through applyItem.
     */
    private byte[][] treasureItems;
    /**
     * Cycles 0..8. Timed items lose one unit of lifetime when it equals 3, which happens once
     * every 9 ticks.
     */
    private int   checkFrame;
    /**
     * Cell the player starts on, read from byte 1 of the map file.
     */
    private int   startCell;
    private int   hudY;
    // 格子: [0]类型 [1]当前帧 [2]目标帧
    private int[][] cellState;
    private int   cellCount;
    /**
     * Pixel position of each cell, filled once in the constructor.
     */
    private int[] screenX;
    private int[] screenY;
    /**
     * Column (0..7) and row (0..7) of each cell index.
     */
    private byte[] gridCol;
    private byte[] gridRow;
    /**
     * Active character, 0 or 1. It picks which gauge moves cost, the sprite table, the tip rows
     * and the treasure pool; player state 7 toggles it.
     */
    private int   side;
    /**
     * Frame of the entry and side-switch animation in states 1 and 7, which drawPlayer reads.
     */
    private int   stepCount;
    // 格子上的道具: [0]1=放置 2=拾取上升中 [1]道具编号 [2]计数 [3]剩余时间
    private int[][] cellItems;
    /**
     * Score as displayed. PLAY raises it by 1 per tick until it reaches score.
     */
    private int   shownScore;
    /**
     * First scriptSteps index for tutorial levels 1, 2 and 3.
     */
    private byte[] scriptStart;
    /**
     * Source x of the key glyph drawn in the prompt, indexed by expectedKey.
     */
    private byte[] keyIconOffsets;
    /**
     * Type 1 opens dialog row [1] and waits for it; type 2 waits for key [1] with a prompt at cell
     * [4]; type 3 pauses with a pointer at cell [4]. [3] is the eventStep these set (11, 12 or
     * 13), and a [2] of 0 ends the level's script. Only type 2 and 3 rows carry [4..6].
     */
    private byte[][] scriptSteps;
    /**
     * Current row of scriptSteps.
     */
    private int   eventIndex;
    /**
     * Script sub-step: 0-9 let the player enter, 10 runs the current row, 11 advances after a
     * dialog, 12 waits for a key, 13 pauses, and 20-30 let a scripted move play out.
     */
    private int   eventStep;
    /**
     * Key the current type 2 step waits for; it also indexes keyIconOffsets.
     */
    private int   expectedKey;
    private boolean keyPromptShown;
    /**
     * Bob counter 0..6 for the prompt and pointer. Values above 2 draw one frame and values 0-2
     * draw the other.
     */
    private int   eventAnimRemain;
    /**
     * Ticks spent paused in a type 3 step. Reaching 80 advances the script, and key 5 sets it
     * straight to 80.
     */
    private int   eventAnimValue;
    /**
     * Per gate: the loss dialog row for side 0, the row for side 1, and a third value passed to
     * Dialog.open.
     */
    private byte[][] gameOverTable;
    /**
     * [side] is the base of a random clear tip row; [2 + side] is the tip shown after level 14.
     */
    private byte[] rewardTable;
    /**
     * Per gate, the dialog row opened when both gauges are empty.
     */
    private byte[] exhaustedDialogTable;
    private boolean overlayOpen;
    /**
     * Auto-play steps read from the map file. [1] is 0 for a walk and 1 for a jump; [2] is the
     * direction to face first.
     */
    private byte[][] pathSteps;
    /**
     * Step count, read as two bytes with the low byte first.
     */
    private int   pathLength;
    // 自动寻路时下一条 pathSteps 记录
    private int   pathIndex;
    /**
     * Set by the key sequence. While true, changeGauge ignores losses and tick feeds pathSteps in
     * place of keys.
     */
    private boolean autoPlaying;
    /**
     * Set by the first successful move; auto-play is refused after that.
     */
    private boolean hasMoved;
    /**
     * Countdown set to 200 + 10 * level and lowered once per slow clock step. At 0, a standing
     * player loses.
     */
    private int   timeLeft;
    /**
     * animDelay counts from 0 up to animPeriod, so the slow clock steps once every 21 ticks in
     * PLAY.
     */
    private int   animDelay;
    private int   animPeriod;
    private int[] timeDigits;
    /**
     * 16-step cycle on the slow clock that drives gauge drain.
     */
    private int   ringFrame;
    // 飘字特效: [0]使用中 [1]类型 [2]帧 [3]数值 [4]x [5]y
    private int[][] particles;
    private int   particleCount;
    /**
     * Computed as 14 * gate + level; used for the map file name and the best-level record.
     */
    private int   levelNumber;
    private boolean tutorial;
    /**
     * Number of 300-point thresholds already rewarded. addScore refills both gauges when the score
     * crosses the next one.
     */
    private int   bonusLevel;
    private int   gate;
    private int   score;
    private String[] strings;

    /**
     * Mode 0 starts a new game, 1 continues from the canvas's saved gate, level, score and gauges,
     * 2 enters the next gate, and 3 starts the tutorial without touching canvas fields. The tables
     * are filled first, and loadImages runs last because what it loads depends on gate and
     * tutorial.
     */
    public MapScene(GameCanvas canvas, int mode) {
        this.sideAFrames = new int[][] {
            { 0, 96, 30, 32, 4 },
            { 0, 32, 30, 32, 4 },
            { 0, 0, 30, 32, 4 },
            { 0, 64, 30, 32, 4 },
            { 91, 128, 30, 32, 1 },
            { 2, 128, 28, 30, 1 },
            { 61, 128, 30, 32, 1 },
            { 31, 128, 28, 30, 1 },
            { 0, 160, 31, 32, 3 },
            { 44, 224, 23, 32, 2 },
            { 0, 192, 27, 32, 2 },
            { 0, 224, 22, 32, 2 },
            { 54, 192, 26, 32, 2 }
        };
        this.jumpOffsets = new byte[][] { { 1, 2, -1 }, { -3, -6, 3 }, { -1, -2, 1 } };
        this.sideBFrames = new int[][] {
            { 0, 96, 31, 32, 4 },
            { 0, 31, 31, 33, 4 },
            { 0, 0, 31, 31, 4 },
            { 0, 64, 31, 32, 4 },
            { 95, 128, 27, 32, 1 },
            { 0, 128, 30, 32, 1 },
            { 62, 128, 31, 32, 1 },
            { 32, 128, 29, 32, 1 },
            { 0, 160, 31, 32, 3 },
            { 67, 224, 27, 32, 2 },
            { 0, 192, 29, 32, 2 },
            { 0, 224, 31, 32, 2 },
            { 64, 192, 29, 32, 2 }
        };
        this.itemConfig = new int[][] {
            { 0, 1, 23, 22, 0, 8, 5, 80, 0 },
            { 23, 0, 24, 23, 0, 5, 2, 200, 0 },
            { 47, 0, 23, 23, 0, 12, 8, 150, 0 },
            { 70, 0, 24, 22, 0, 10, 7, 100, 0 },
            { 94, 0, 24, 23, 0, 15, 15, 300, 0 },
            { 118, 3, 23, 19, 0, 16, 16, 400, 0 },
            { 141, 4, 24, 19, 1, 50, 50, 0, 1 },
            { 165, 3, 25, 18, 0, -5, 20, 220, 0 },
            { 190, 1, 24, 21, 0, -6, 10, 340, 0 },
            { 214, 0, 23, 22, 0, -5, 15, 420, 0 },
            { 238, 0, 18, 23, 2, 50, 50, 999, 1 },
            { 256, 0, 20, 22, 3, 0, 0, 999, 1 },
            { 276, 0, 28, 15, 0, -8, 30, 500, 0 },
            { 304, 0, 12, 13, 1, 10, 10, 999, 1 },
            { 315, 0, 20, 20, 1, 10, 10, 999, 1 }
        };
        this.treasureItems = new byte[][] {
            { 0, 1, 2, 3, 4, 5, 10, 7, 10 },
            { 4, 5, 6, 7, 8, 9, 10, 2, 3, 6 }
        };
        this.scriptStart = new byte[] { 0, 7, 27 };
        this.keyIconOffsets = new byte[] { 48, 0, 16, 40, 32, 24, 32, 0, 8, 40, 40, 48, 40 };
        // 引导脚本: [0]类型 [1]参数 [2]下一条 [3]下一步骤 [4]格子 [5]x偏移 [6]y偏移
        this.scriptSteps = new byte[][] {
            { 1, 79, 1, 11, 0, 0, 0 },
            { 2, 4, 2, 12, 34, 0, 50 },
            { 1, 85, 3, 11 },
            { 2, 4, 4, 12, 35, 0, 30 },
            { 1, 86, 5, 11 },
            { 2, 5, 6, 12, 37, 0, 30 },
            { 1, 87, 0, 11 },
            { 1, 88, 8, 11 },
            { 3, 30, 9, 13, 22, 0, 20 },
            { 3, 30, 10, 13, 38, 0, 20 },
            { 1, 89, 11, 11 },
            { 2, 11, 12, 12, 26, 0, 50 },
            { 1, 91, 13, 11 },
            { 2, 4, 14, 12, 26, 0, 50 },
            { 2, 5, 15, 12, 28, 0, 20 },
            { 1, 94, 16, 11 },
            { 2, 8, 17, 12, 28, 0, 50 },
            { 1, 95, 18, 11 },
            { 2, 5, 19, 12, 30, 0, 20 },
            { 2, 3, 20, 12, 30, 0, 50 },
            { 2, 5, 21, 12, 46, 0, 20 },
            { 2, 5, 22, 12, 62, 0, 20 },
            { 2, 2, 23, 12, 62, 0, 50 },
            { 2, 2, 24, 12, 61, 0, 20 },
            { 2, 5, 25, 12, 59, 0, 20 },
            { 2, 5, 26, 12, 57, 0, 20 },
            { 1, 96, 0, 11 },
            { 1, 97, 28, 11 },
            { 2, 2, 29, 12, 35, 0, 50 },
            { 2, 2, 30, 12, 34, 0, 20 },
            { 1, 100, 31, 11 },
            { 2, 4, 32, 12, 34, 0, 50 },
            { 2, 5, 33, 12, 36, 0, 20 },
            { 2, 2, 34, 12, 36, 0, 50 },
            { 2, 2, 35, 12, 35, 0, 20 },
            { 2, 3, 36, 12, 35, 0, 50 },
            { 2, 3, 37, 12, 43, 0, 20 },
            { 2, 1, 38, 12, 43, 0, 50 },
            { 2, 1, 39, 12, 35, 0, 20 },
            { 2, 1, 40, 12, 27, 0, 50 },
            { 2, 3, 41, 12, 27, 0, 50 },
            { 2, 3, 42, 12, 35, 0, 20 },
            { 1, 102, 0, 11 }
        };
        this.gameOverTable = new byte[][] { { 15, 17, 1 }, { 27, 29, 3 }, { 37, 39, 5 }, { 46, 48, 7 }, { 55, 55, 9 }, { 67, 67, 11 }, { 74, 76, 13 } };
        this.rewardTable = new byte[] { 6, 12, 11, 17 };
        this.exhaustedDialogTable = new byte[] { 5, 5, 5, 5, 9, 12, 5 };
        this.strings = new String[] { "危险!!危险!!妖精正在快速逼近", "亲，游戏已开始，不能自动寻路", "无自动寻路数据", "按5号键略过对话", "金币让您荣光焕发" };
        this.canvas        = canvas;
        this.animPeriod      = 20;
        this.particleCount   = 5;
        this.cellWidth       = CELL_W;
        this.cellHeight      = CELL_H;
        this.hudY            = HUD_Y;
        this.scoreDigits = new int[5];
        this.timeDigits = new int[3];
        this.gridStartX = (NumberUtil.screenWidth - (this.cellWidth << 3)) / 2 + this.cellWidth / 2;
        this.gridStartY = FIELD_TOP_Y;
        this.cellCount   = 64;
        this.screenX   = new int[this.cellCount];
        this.screenY   = new int[this.cellCount];
        this.gridCol = new byte[this.cellCount];
        this.gridRow = new byte[this.cellCount];
        // Cells are laid out row-major, so cell i = row * 8 + col. For example, cell 19 is column
        // 3, row 2, placed at gridStartX + 90 and 60 + 48.
        for (int i = 0; i < this.cellCount; i++) {
            this.gridCol[i] = (byte)(i % 8);
            this.gridRow[i] = (byte)(i / 8);
            this.screenX[i] = this.gridStartX + this.gridCol[i] * this.cellWidth;
            this.screenY[i] = this.gridStartY + this.gridRow[i] * this.cellHeight;
        }
        this.side = 0;
        this.gauges = new int[] { 40, 40, 0, 0 };
        this.tutorial = false;
        switch (mode) {
            // 新游戏
            case 0:
                this.score = 0;
                this.shownScore = 0;
                this.canvas.score = 0;
                this.canvas.gaugeA = 40;
                this.canvas.gaugeB = 40;
                this.gate = 0;
                this.canvas.gate = 0;
                this.level = 1;
                this.canvas.level = 1;
                break;
            // 继续游戏
            case 1:
                this.gate      = this.canvas.gate;
                this.level      = this.canvas.level;
                this.score = this.shownScore = this.canvas.score;
                // Gate 0 with level 0 on the canvas is treated as having no saved game, so play
                // starts at level 1 with full gauges; gauges keeps the 40s set above.
                if (this.gate == 0 && this.level == 0) {
                    this.canvas.gaugeB = 40;
                    this.canvas.gaugeA = 40;
                    this.level = 1;
                    this.canvas.level = 1;
                    this.canvas.score = 0;
                    this.shownScore = 0;
                    this.score = 0;
                    break;
                }
                this.gauges[0] = this.canvas.gaugeA;
                this.gauges[1] = this.canvas.gaugeB;
                // Gate 5 plays side 1 and gate 4 plays side 0, matching the gauge that changeGauge
                // keeps above 0 in those gates.
                if (this.gate == 5) {
                    this.side = 1;
                }
                if (this.gate == 4) {
                    this.side = 0;
                }
                break;
            // 过关
            case 2:
                // The canvas gate is advanced first so this scene and the canvas agree. Gate 4
                // then empties gauge B and gate 5 empties gauge A, in both copies.
                this.canvas.gate++;
                this.gate     = this.canvas.gate;
                this.level     = 1;
                this.canvas.level = 1;
                this.score = this.shownScore = this.canvas.score;
                this.gauges[0]  = this.canvas.gaugeA;
                this.gauges[1]  = this.canvas.gaugeB;
                if (this.gate == 4) {
                    this.canvas.gaugeB = 0;
                    this.gauges[1] = 0;
                }
                if (this.gate == 4) {
                    this.side = 0;
                }
                if (this.gate == 5) {
                    this.canvas.gaugeA = 0;
                    this.gauges[0] = 0;
                }
                if (this.gate == 5) {
                    this.side = 1;
                }
                break;
            // The tutorial changes no canvas fields, and saveProgress returns early for it, so
            // saved progress stays as it was.
            case 3:
                this.tutorial = true;
                this.gate     = 0;
                this.level     = 1;
                this.keyPromptShown = false;
                this.shownScore = 0;
                this.score = 0;
                break;
            default:
                break;
        }
        // Needs gate and tutorial, which the switch above has set.
        loadImages();
    }

    /**
     * Call after construction. Saves progress for any level except the first of gate 0, then tops
     * up both gauges; the tutorial skips both steps.
     */
    public final void start() {
        loadMap();
        resetPlayer();
        if (!this.tutorial) {
            if (this.gate != 0 || this.level != 1) {
                saveProgress();
            }
            refillGauges();
        }
    }

    /**
     * Adds 15 to each gauge, capped at 40 by changeGauge. On level 1 of gate 4 or 5, the playable
     * gauge is filled to 40 while changeGauge keeps the other at 0.
     */
    private void refillGauges() {
        for (int i = 0; i < 2; i++) {
            changeGauge(i, 15);
        }
        if (this.gate == 4 && this.level == 1) {
            changeGauge(0, 40);
        }
        if (this.gate == 5 && this.level == 1) {
            changeGauge(1, 40);
        }
    }

    /**
     * Restarts the current level from the canvas copy of progress. The tutorial instead restarts
     * its level with a zero score and no key prompt.
     */
    public final void restoreState() {
        if (!this.tutorial) {
            this.gate = this.canvas.gate;
            this.level = this.canvas.level;
            this.score = this.shownScore = this.canvas.score;
            this.gauges[0] = this.canvas.gaugeA;
            this.gauges[1] = this.canvas.gaugeB;
            loadMap();
            resetPlayer();
            refillGauges();
            return;
        }
        this.shownScore = 0;
        this.score = 0;
        loadMap();
        resetPlayer();
        this.keyPromptShown = false;
    }

    /**
     * 设置地图数据
     */
    private void loadMap() {
        // Map file layout: byte 1 is the start cell and byte 8 the count of listed cells, followed
        // by (cell, target frame) pairs. Next come an item count and (cell, item id) pairs, then a
        // two-byte path length and three bytes per path step. dataIndex starts at 1, and the += 7
        // and ++ below move it to 9, just past the count.
        this.cellState = new int[this.cellCount][3];
        this.particles = new int[this.particleCount][6];
        this.phase = PHASE_ENTER;
        // The tutorial reads yd files and play reads psd files, both numbered by levelNumber; gate
        // 1 level 3 gives /map/psd17.map.
        this.levelNumber = 14 * this.gate + this.level;
        byte[] data;
        if (this.tutorial) {
            data = ResourceStore.getInstance().readResource("/map/yd" + (14 * this.gate + this.level) + ".map");
        } else {
            data = ResourceStore.getInstance().readResource("/map/psd" + (14 * this.gate + this.level) + ".map");
        }
        int dataIndex = 1;
        // For example, level 5 gives 250.
        this.timeLeft = 200 + 10 * this.level;
        NumberUtil.splitDigits(this.timeLeft, this.timeDigits, 3);
        NumberUtil.splitDigits(this.shownScore, this.scoreDigits, 5);
        this.startCell = data[1] & 0xFF;
        dataIndex += 7;
        this.autoPlaying = false;
        this.hasMoved = false;
        dataIndex++;
        int mapnum = data[8] & 0xFF;
        System.out.println("mapnum=" + mapnum);
        // Listed cells become rising cells (type 4) that stop at their target frame.
        for (int i = 0; i < mapnum; i++) {
            int index = data[dataIndex++] & 0xFF;
            this.cellState[index][0] = 4;
            this.cellState[index][2] = data[dataIndex++] & 0xFF;
        }
        // Each unlisted cell becomes type 0 at frame 3, the frame crumbling starts from, so
        // animateCells can hand it straight to crumbling.
        for (int i = 0; i < this.cellCount; i++) {
            if (this.cellState[i][0] == 0) {
                this.cellState[i][1] = 3;
            }
        }

        // A fresh item grid for each level.
        this.cellItems = new int[this.cellCount][4];
        int num = data[dataIndex++] & 0xFF;
        for (int i = 0; i < num; i++) {
            int index = data[dataIndex++] & 0xFF;
            this.cellItems[index][0] = 1;
            this.cellItems[index][1] = data[dataIndex++] & 0xFF;
            // Items whose [8] is 0 get their table lifetime plus randomInt(30). Item 14 instead
            // gets 5 + randomInt(5) digs.
            if (this.itemConfig[this.cellItems[index][1]][8] == 0) {
                this.cellItems[index][3] = this.itemConfig[this.cellItems[index][1]][7] + NumberUtil.randomInt(30);
            }
            if (this.cellItems[index][1] == 14) {
                this.cellItems[index][3] = 5 + NumberUtil.randomInt(5);
            }
        }

        // 自动寻路数据
        this.pathSteps = null;
        // Read with the low byte first: 0x2C followed by 0x01 gives 300 steps.
        this.pathLength = data[dataIndex++] & 0xFF;
        this.pathLength += (data[dataIndex++] & 0xFF) << 8;
        if (this.pathLength > 0) {
            this.pathSteps = new byte[this.pathLength][3];
            for (int i = 0; i < this.pathLength; i++) {
                this.pathSteps[i][0] = data[dataIndex++];
                this.pathSteps[i][1] = data[dataIndex++];
                this.pathSteps[i][2] = data[dataIndex++];
            }
        } else {
            System.out.println("未记录");
        }
        // levelDigit keeps its last value for levels 1 to 10, where paint does not read it.
        if (this.level > 10) {
            this.levelDigit = (this.level - 1) % 10;
        }
        // Counts thresholds the current score has already reached, so addScore does not pay the
        // bonus again for old points.
        this.bonusLevel = this.score / 300;
        this.idling = false;
    }

    /**
     * Takes the first free slot; when all five are busy, slot 0 is overwritten. Type 0 shows
     * amount, clamped to 99 so two digits are enough. Type 3 starts 20 pixels lower and keeps the
     * item id in [3] for paint.
     */
    private void addParticle(int type, int item, int amount, int x, int y) {
        int index = 0;

        for (int i = 0; i < this.particleCount; i++) {
            if (this.particles[i][0] == 0) {
                index = i;
                break;
            }
        }

        this.particles[index][0] = 1;
        this.particles[index][1] = type;
        this.particles[index][2] = 0;
        this.particles[index][4] = x;
        this.particles[index][5] = y;
        switch (type) {
            case 0:
                this.particles[index][3] = amount;
                if (this.particles[index][3] >= 100) {
                    this.particles[index][3] = 99;
                    return;
                }
                break;
            case 1:
                return;
            case 2:
                return;
            case 3:
                this.particles[index][5] += 20;
                this.particles[index][3] = item;
                break;
            default:
                break;
        }
    }

    /**
     * Puts the player at startCell in state 0, facing down with standing row 6 (3 + 3). Also
     * clears the jitter arrays, clears the overlay flag and starts the screen wipe.
     */
    private void resetPlayer() {
        this.shakeX = new int[this.cellCount];
        this.shakeY = new int[this.cellCount];
        this.shakeSteps = 0;
        this.shakeDelay = 0;

        int start = this.startCell;
        this.playerState = new int[10];
        this.playerState[1] = 6;
        this.playerState[SV_CELL] = start;
        this.playerState[SV_LEFT] = this.screenX[start];
        this.playerState[SV_TOP] = this.screenY[start];
        this.playerState[SV_DIR] = 3;

        this.overlayOpen = false;
        WipeEffect.getInstance().init(0, 0, 0, NumberUtil.screenWidth, NumberUtil.screenHeight, 24);
    }

    /**
     * level must rise before loadMap, which builds the file name from it, and before saveProgress,
     * which stores it. shownScore jumps to score so no count-up carries over.
     */
    private void nextLevel() {
        this.level++;
        this.shownScore = this.score;
        loadMap();
        saveProgress();
        refillGauges();
        resetPlayer();
    }

    /**
     * Copies level, score and gauges to the canvas and raises its best score and best level if
     * beaten, then calls saveData. Tutorial progress is not written.
     */
    private void saveProgress() {
        if (this.tutorial) {
            return;
        }
        this.canvas.level = this.level;
        this.canvas.score = this.score;

        if (this.score > this.canvas.bestScore) {
            this.canvas.bestScore = this.score;
        }

        if (this.levelNumber > this.canvas.bestLevel) {
            this.canvas.bestLevel = this.levelNumber;
        }

        this.canvas.gaugeA = this.gauges[0];
        this.canvas.gaugeB = this.gauges[1];

        this.canvas.saveData();
    }

    /**
     * Drops the grid arrays, releases image slots 0 to 39, and closes the dialog along with its
     * lesson lines.
     */
    public final void dispose() {
        this.cellState = null;
        this.shakeX = null;
        for (int i = 0; i < 40; i++) {
            ImageCache.releaseImage(i);
        }
        Dialog.getInstance().close();
        Dialog.getInstance().releaseLessonLines();
        ImageCache.releaseImage(5);
    }

    /**
     * Slots 10 to 23 take resources 40 to 53. Outside the tutorial, slot 25 loads a per-gate
     * picture; slot 30 loads a per-gate resource in all modes.
     */
    private void loadImages() {
        for (int i = 0; i < 14; i++) {
            ImageCache.loadImage(i + 10, i + 40);
        }
        ImageCache.loadImage(24, 62);
        if (!this.tutorial) {
            ImageCache.loadImageFromPath(25, "/cave" + this.gate + ".png");
        }
        ImageCache.loadImage(30, 10 + this.gate);
    }

    /**
     * Draws in layers: background and level label, then the field for the current phase,
     * particles, HUD gauges and digits, and the overlay. Last comes either the result banner,
     * which ends painting, or the tutorial prompts.
     */
    public final void paint(Graphics g) {
        ImageCache.drawImageAnchored(g, 30, 0, 0, 0);
        ImageCache.drawImageAnchored(g, 17, 0, 0, 0);

        if (!this.tutorial) {
            // Levels above 10 draw a fixed glyph plus levelDigit, with the label moved 20 pixels
            // left. Lower levels draw a single glyph at index level - 1.
            if (this.level > 10) {
                ImageCache.drawImageAnchored(g, 25, 128, 7 + (this.gate == 0 ? 2 : 0), 0);
                ImageCache.drawImageRegion(g, 24, 162, 0, 18, 12, 0, 182, 8, 0);
                ImageCache.drawImageRegion(g, 24, this.levelDigit * 18, 0, 18, 12, 0, 202, 8, 0);
            } else {
                ImageCache.drawImageAnchored(g, 25, 148, 7 + (this.gate == 0 ? 2 : 0), 0);
                ImageCache.drawImageRegion(g, 24, (this.level - 1) * 18, 0, 18, 12, 0, 202, 8, 0);
            }
            ImageCache.drawImageRegion(g, 24, 180, 0, 15, 12, 0, 222, 8, 0);
        }

        switch (this.phase) {
            case PHASE_ENTER:
                // While entering, every cell is drawn with frame 0 at its jittered position.
                for (int i = 0; i < this.cellCount; i++) {
                    ImageCache.drawImageRegion(g, 21, 0, 0, 38, 28, 0,
                            this.screenX[i] + this.shakeX[i], this.screenY[i] - this.shakeY[i], 3);
                }
                break;
            case PHASE_APPEAR:
                drawCells(g);
                break;
            case PHASE_PLAY:
            case PHASE_LOST:
            case PHASE_GAME_OVER:
            case PHASE_SCRIPT:
            case PHASE_RESULT:
                drawCells(g);
                drawPlayer(g);
                break;
            default:
                break;
        }

        for (int i = 0; i < this.particleCount; i++) {
            if (this.particles[i][0] == 1) {
                switch (this.particles[i][1]) {
                    case 0:
                        // Two-digit amounts draw the prefix glyph, then tens and units around x;
                        // 23 puts the 2 at x - 5 and the 3 at x + 5. One-digit amounts use x - 11
                        // for the prefix and x for the digit.
                        if (this.particles[i][3] >= 10) {
                            ImageCache.drawImageRegion(g, 80, 80, 0, 8, 12, 0, this.particles[i][4] - 14, this.particles[i][5], 0);
                            ImageCache.drawImageRegion(g, 80, this.particles[i][3] / 10 << 3, 0, 8, 12, 0, this.particles[i][4] - 5, this.particles[i][5], 0);
                            ImageCache.drawImageRegion(g, 80, this.particles[i][3] % 10 << 3, 0, 8, 12, 0, this.particles[i][4] + 5, this.particles[i][5], 0);
                            break;
                        }
                        ImageCache.drawImageRegion(g, 80, 80, 0, 8, 12, 0, this.particles[i][4] - 11, this.particles[i][5], 0);
                        ImageCache.drawImageRegion(g, 80, this.particles[i][3] << 3, 0, 8, 12, 0, this.particles[i][4], this.particles[i][5], 0);
                        break;
                    case 1:
                        ImageCache.drawImageRegion(g, 18, this.itemConfig[13][0],
                                this.itemConfig[13][1],
                                this.itemConfig[13][2],
                                this.itemConfig[13][3],
                                0, this.particles[i][4],
                                this.particles[i][5], 3);
                        break;
                    case 3:
                        ImageCache.drawImageRegion(g, 18, this.itemConfig[this.particles[i][3]][0],
                                this.itemConfig[this.particles[i][3]][1],
                                this.itemConfig[this.particles[i][3]][2],
                                this.itemConfig[this.particles[i][3]][3],
                                0, this.particles[i][4],
                                this.particles[i][5], 33);
                        break;
                    default:
                        break;
                }
            }
        }

        ImageCache.drawImageAnchored(g, 14, 0, this.hudY, 0);
        ImageCache.drawImageAnchored(g, 16, 49, this.hudY + 22, 0);
        ImageCache.drawImageAnchored(g, 15, 162, this.hudY + 22, 0);
        g.setColor(255, 0, 0);
        // In gate 5, gauge A is shown as a full blue bar; otherwise its red width equals the gauge
        // value.
        if (this.gate == 5) {
            g.setColor(0, 0, 255);
            g.fillRect(56, this.hudY + 43, 40, 7);
        } else {
            g.fillRect(56, this.hudY + 43, this.gauges[0], 7);
        }
        ImageCache.drawImageAnchored(g, 20, 28, this.hudY + 40, 0);
        g.setColor(255, 0, 0);
        if (this.gate == 4) {
            g.setColor(0, 0, 255);
            g.fillRect(144, this.hudY + 43, 40, 7);
        } else {
            // Gauge B's bar grows from the right edge: a value of 25 starts at 159 and ends at
            // 184.
            g.fillRect(144 + (40 - this.gauges[1]), this.hudY + 43, this.gauges[1], 7);
        }
        ImageCache.drawImageRegion(g, 20, 0, 0, 79, 13, 2, 134, this.hudY + 40, 0);
        ImageCache.drawImageAnchored(g, 12, -6, this.hudY - 2, 0);
        ImageCache.drawImageAnchored(g, 13, 182, this.hudY - 2, 0);
        // Score and time digits are 5 pixels wide and placed 7 pixels apart.
        for (int i = 0; i < 5; i++) {
            ImageCache.drawImageRegion(g, 23, 5 * this.scoreDigits[i], 0, 5, 8, 0, 72 + i * 7, this.hudY + 29, 0);
        }
        for (int i = 0; i < 3; i++) {
            ImageCache.drawImageRegion(g, 23, 5 * this.timeDigits[i], 0, 5, 8, 0, 138 + i * 7, this.hudY + 29, 0);
        }

        if (this.overlayOpen) {
            // 对话框和新闻字幕
            Dialog.getInstance().paint(g);
        }

        // The result banner is drawn last and returns, so tutorial prompts are hidden while it
        // shows.
        if (this.phase == PHASE_RESULT) {
            for (int i = 0; i < this.resultPieces; i++) {
                ImageCache.drawImageRegion(g, 5, i * 43, 0, 43, 29, 0, 34 + i * 43, 100, 0);
            }
            return;
        }
        if (this.phase == PHASE_SCRIPT) {
            // The prompt is drawn at the current script row's cell, shifted by its [5] and [6]
            // offsets. eventAnimRemain picks the bob frame and a lift of one or four pixels.
            if (this.keyPromptShown) {
                ImageCache.drawImageRegion(g, 7, (this.eventAnimRemain > 2 ? 0 : 1) * 24, 0, 24, 20, 0,
                        this.screenX[this.scriptSteps[this.eventIndex][4]] + this.scriptSteps[this.eventIndex][5],
                        this.screenY[this.scriptSteps[this.eventIndex][4]] - this.scriptSteps[this.eventIndex][6], 3);
                ImageCache.drawImageRegion(g, 7, this.keyIconOffsets[this.expectedKey], 25, 8, 8, 0,
                        this.screenX[this.scriptSteps[this.eventIndex][4]] + this.scriptSteps[this.eventIndex][5],
                        this.screenY[this.scriptSteps[this.eventIndex][4]] - this.scriptSteps[this.eventIndex][6] - 3 - (this.eventAnimRemain > 2 ? 0 : 1), 3);
                ImageCache.drawImageRegion(g, 7, 49, 0, 18, 24, 0,
                        this.screenX[this.scriptSteps[this.eventIndex][4]] + this.scriptSteps[this.eventIndex][5],
                        this.screenY[this.scriptSteps[this.eventIndex][4]] - this.scriptSteps[this.eventIndex][6] - 24 - ((this.eventAnimRemain > 2 ? 0 : 1) << 2), 3);
            }
            // The type 3 pointer uses the row's cell and x offset, but not its y offset.
            if (this.eventStep == 13) {
                ImageCache.drawImageRegion(g, 7, 49, 0, 18, 24, 0,
                        this.screenX[this.scriptSteps[this.eventIndex][4]] + this.scriptSteps[this.eventIndex][5],
                        this.screenY[this.scriptSteps[this.eventIndex][4]] - 24 - ((this.eventAnimRemain > 2 ? 0 : 1) << 2), 3);
            }
        }
    }

    /**
     * Cells of types 1, 2 and 4 draw tile frame [1] from a strip 38 pixels per frame; type 0 uses
     * frame 0 and type 3 draws nothing. Each cell's item is then drawn above it, lifted by a
     * per-item amount.
     */
    private void drawCells(Graphics g) {
        for (int i = 0; i < this.cellCount; i++) {
            switch (this.cellState[i][0]) {
                case 0:
                    ImageCache.drawImageRegion(g, 21, 0, 0, 38, 28, 0, this.screenX[i], this.screenY[i], 3);
                    break;
                case 1:
                case 4:
                    ImageCache.drawImageRegion(g, 21, 38 * this.cellState[i][1], 0, 38, 28, 0, this.screenX[i], this.screenY[i], 3);
                    break;
                case 2:
                    ImageCache.drawImageRegion(g, 21, 38 * this.cellState[i][1], 0, 38, 28, 0, this.screenX[i], this.screenY[i], 3);
                    break;
                default:
                    break;
            }
            // Item 13 alternates its two frames using [3]. Item 14 has no picture here.
            if (this.cellItems[i][0] == 1) {
                switch (this.cellItems[i][1]) {
                    case 7:
                    case 9:
                        paintItem(g, i, 4);
                        break;
                    case 11:
                        paintItem(g, i, 8);
                        break;
                    case 12:
                        paintItem(g, i, 6);
                        break;
                    case 13:
                        ImageCache.drawImageRegion(g, 18, this.itemConfig[13][0] + this.itemConfig[13][2] * this.cellItems[i][3],
                                this.itemConfig[13][1],
                                this.itemConfig[13][2],
                                this.itemConfig[13][3],
                                0, this.screenX[i],
                                this.screenY[i] - 40, 3);
                        break;
                    case 14:
                        break;
                    default:
                        paintItem(g, i, 10);
                        break;
                }
            } else if (this.cellItems[i][0] == 2) {
                // A collected item rises by its [2] counter until tick removes it.
                ImageCache.drawImageRegion(g, 18, this.itemConfig[this.cellItems[i][1]][0],
                        this.itemConfig[this.cellItems[i][1]][1],
                        this.itemConfig[this.cellItems[i][1]][2],
                        this.itemConfig[this.cellItems[i][1]][3],
                        0, this.screenX[i],
                        this.screenY[i] - 10 - this.cellItems[i][2], 3);
            }
        }
    }

    /**
     * Timed items (table [8] of 0) blink near the end: they are drawn while more than 10 units
     * remain, or when the remainder mod 3 is not 0, so they are hidden at 9, 6 and 3. Permanent
     * items are drawn on every call.
     */
    private void paintItem(Graphics g, int cell, int lift) {
        if (this.itemConfig[this.cellItems[cell][1]][8] == 0) {
            // 快消失时闪烁
            if (this.cellItems[cell][3] > 10 || this.cellItems[cell][3] % 3 > 0) {
                ImageCache.drawImageRegion(g, 18, this.itemConfig[this.cellItems[cell][1]][0],
                        this.itemConfig[this.cellItems[cell][1]][1],
                        this.itemConfig[this.cellItems[cell][1]][2],
                        this.itemConfig[this.cellItems[cell][1]][3],
                        0, this.screenX[cell], this.screenY[cell] - lift, 3);
                return;
            }
        } else {
            ImageCache.drawImageRegion(g, 18, this.itemConfig[this.cellItems[cell][1]][0],
                    this.itemConfig[this.cellItems[cell][1]][1],
                    this.itemConfig[this.cellItems[cell][1]][2],
                    this.itemConfig[this.cellItems[cell][1]][3],
                    0, this.screenX[cell], this.screenY[cell] - lift, 3);
        }
    }

    /**
     * Runs one animation step over the cells, scanned from cell 63 back to 0. Returns true only
     * when no cell is type 0, 2 or 4. fallingStructCount limits how many type 0 and type 4 cells
     * advance per call: the first one found advances, and each later one advances only while the
     * count is below a fresh random bound.
     */
    private boolean animateCells() {
        boolean settled = true;
        int fallingStructCount = 0;    // 下降砖头数
        // Flips between 0 and 1.
        if (this.preFlipInterval <= 0) {
            this.preFlipInterval++;
        } else {
            this.preFlipInterval = 0;
        }
        for (int i = this.cellCount - 1; i >= 0; i--) {
            switch (this.cellState[i][0]) {
                case 0:
                    if (settled) {
                        settled = false;
                    }

                    if (this.preFlipInterval == 0) {
                        int a = 1 + NumberUtil.randomInt(3);
                        // With the count at 1, a bound of 1 blocks and 2 or 3 let the cell pass.
                        // After the first cell, each further one is a random chance that shrinks
                        // as the count grows.
                        if (fallingStructCount > 0 && fallingStructCount < a) {
                            this.cellState[i][0] = 2;
                            this.cellState[i][1] = 3;

                            fallingStructCount++;
                        } else if (fallingStructCount == 0) {
                            fallingStructCount++;
                            this.cellState[i][0] = 2;
                            this.cellState[i][1] = 3;
                        }
                    }
                    break;
                // Crumbling runs through frames 3 to 6, and then the cell is gone.
                case 2:
                    if (settled) {
                        settled = false;
                    }
                    if (this.cellState[i][1] < 6) {
                        this.cellState[i][1]++;
                    } else {
                        this.cellState[i][0] = 3;
                    }
                    break;
                case 4: {
                    if (settled) {
                        settled = false;
                    }

                    // Rising cells share the same counter. A cell whose frame has reached its
                    // target becomes standing on its next turn; a target of 2 goes 0, 1, 2, then
                    // type 1.
                    int a = 1 + NumberUtil.randomInt(4);
                    if (fallingStructCount > 0 && fallingStructCount < a) {
                        if (this.cellState[i][1] < this.cellState[i][2]) {
                            this.cellState[i][1]++;
                        } else {
                            this.cellState[i][0] = 1;
                        }
                        fallingStructCount++;
                    } else if (fallingStructCount == 0) {
                        fallingStructCount++;
                        if (this.cellState[i][1] < this.cellState[i][2]) {
                            this.cellState[i][1]++;
                        } else {
                            this.cellState[i][0] = 1;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        return settled;
    }

    /**
     * Starts the current row. Type 1 opens a dialog and returns to PHASE_SCRIPT through nextPhase
     * when it finishes; type 2 shows the key prompt; type 3 resets the pause counter. Each type
     * sets eventStep from [3] for tick.
     */
    private void runScriptStep() {
        switch (this.scriptSteps[this.eventIndex][0]) {
            case 1:
                this.overlayOpen = true;
                Dialog.getInstance().open(5, this.scriptSteps[this.eventIndex][1], this.level, 0, NumberUtil.dialogY + 80, NumberUtil.screenWidth, NumberUtil.dialogHeight);
                this.nextPhase = PHASE_SCRIPT;
                this.eventStep = this.scriptSteps[this.eventIndex][3];
                return;
            case 2:
                this.expectedKey = this.scriptSteps[this.eventIndex][1];
                this.eventStep = this.scriptSteps[this.eventIndex][3];
                this.keyPromptShown = true;
                this.eventAnimRemain = 0;
                return;
            case 3:
                this.eventStep = this.scriptSteps[this.eventIndex][3];
                this.eventAnimRemain = 0;
                this.eventAnimValue = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Follows [2], where 0 ends the level's script. After tutorial level 3 it exits; otherwise it
     * loads the next tutorial level, whose script start is set once its cells settle.
     */
    private void nextScriptStep() {
        if (this.scriptSteps[this.eventIndex][2] == 0) {
            Dialog.getInstance().releaseLessonLines();
            if (this.level == 3) {
                this.phase = PHASE_EXIT;
                return;
            }
            nextLevel();
            return;
        }
        this.eventIndex = this.scriptSteps[this.eventIndex][2];
        runScriptStep();
    }

    /**
     * Starts the banner after a 10-tick delay and clears the overlay flag until all pieces are
     * shown. Failure and success load different banner images into slot 5.
     */
    private void showResult(boolean failed) {
        this.timer = 10;
        this.resultPieces = 0;
        this.overlayOpen = false;
        this.phase = PHASE_RESULT;
        if (failed) {
            ImageCache.loadImage(5, 66);
            return;
        }
        ImageCache.loadImage(5, 65);
    }

    /**
     * Opens dialog mode 3 with a row and tip number in the standard dialog band.
     */
    private static void openTip(int row, int tip) {
        Dialog.getInstance().open(3, row, tip, 0,
                NumberUtil.dialogY, NumberUtil.screenWidth, NumberUtil.dialogHeight);
    }

    /**
     * Opens dialog mode 2 with just a row, in the same band.
     */
    private static void openTipRow(int row) {
        Dialog.getInstance().open(2, row, 0, 0,
                NumberUtil.dialogY, NumberUtil.screenWidth, NumberUtil.dialogHeight);
    }

    /**
     * The result and enter phases return before anything else. Otherwise particles and item timers
     * update on every tick, an open overlay takes the key and blocks the phase logic, and only
     * after that does the current phase run.
     */
    public final void tick(int key) {
        if (this.phase == PHASE_RESULT) {
            if (this.timer > 0) {
                this.timer--;
                return;
            }
            // Timing: 10 ticks, piece 1, 10 ticks, piece 2, 10 ticks, piece 3, 10 ticks, piece 4,
            // then 30 ticks before the overlay opens.
            if (this.resultPieces < 4) {
                this.resultPieces++;
                if (this.resultPieces == 4) {
                    this.timer = 30;
                    return;
                }
                this.timer = 10;
                return;
            }
            // Phase becomes PLAY, but the open overlay holds back the play logic; when the dialog
            // finishes, tick switches to nextPhase.
            this.overlayOpen = true;
            ImageCache.releaseImage(5);
            this.phase = PHASE_PLAY;
            return;
        }
        if (this.phase == PHASE_ENTER) {
            if (this.shakeDelay <= 0) {
                this.shakeDelay++;
                return;
            }
            this.shakeDelay = 0;
            for (int i = 0; i < this.cellCount; i++) {
                this.shakeY[i] = NumberUtil.randomInt(3);
                this.shakeX[i] = NumberUtil.randomInt(3);
            }
            if (this.shakeSteps < 20) {
                this.shakeSteps++;
                return;
            }
            this.phase = PHASE_APPEAR;
            return;
        }
        // Each live particle of type 0, 1 or 3 rises for five frames, 3 pixels per frame for types
        // 0 and 1 or 4 pixels for type 3, then frees its slot.
        for (int i = 0; i < this.particleCount; i++) {
            if (this.particles[i][0] == 1) {
                switch (this.particles[i][1]) {
                    case 0:
                    case 1:
                        if (this.particles[i][2] < 5) {
                            this.particles[i][2]++;
                            this.particles[i][5] -= 3;
                            break;
                        }
                        this.particles[i][0] = 0;
                        break;
                    case 3:
                        if (this.particles[i][2] < 5) {
                            this.particles[i][2]++;
                            this.particles[i][5] -= 4;
                            break;
                        }
                        this.particles[i][0] = 0;
                        break;
                    default:
                        break;
                }
            }
        }
        if (this.checkFrame < 8) {
            this.checkFrame++;
        } else {
            this.checkFrame = 0;
        }
        for (int i = 0; i < this.cellCount; i++) {
            if (this.cellItems[i][0] == 2) {
                // Collected items rise 6 pixels per tick; once the counter reaches 54 after nine
                // steps, the next tick removes them.
                if (this.cellItems[i][2] < 50) {
                    this.cellItems[i][2] += 6;
                } else {
                    this.cellItems[i][0] = 0;
                }
            }
            if (this.cellItems[i][0] == 1) {
                // Item 13 flips its shown frame every fourth tick.
                if (this.cellItems[i][1] == 13) {
                    if (this.cellItems[i][2] < 3) {
                        this.cellItems[i][2]++;
                    } else {
                        this.cellItems[i][2] = 0;
                        if (this.cellItems[i][3] == 0) {
                            this.cellItems[i][3] = 1;
                        } else {
                            this.cellItems[i][3] = 0;
                        }
                    }
                }
                // Lifetime drops once per 9 ticks, and reaching 0 removes the item.
                if (this.checkFrame == 3
                        && this.itemConfig[this.cellItems[i][1]][8] == 0) {
                    if (this.cellItems[i][3] > 0) {
                        this.cellItems[i][3]--;
                    }
                    if (this.cellItems[i][3] == 0) {
                        this.cellItems[i][0] = 0;
                    }
                }
            }
        }
        // When Dialog.finished is set, the overlay closes and phase moves to nextPhase; otherwise
        // the key goes only to the dialog.
        if (this.overlayOpen) {
            if (Dialog.finished) {
                this.overlayOpen = false;
                this.phase = this.nextPhase;
                Dialog.getInstance().close();
                return;
            }
            Dialog.getInstance().update(key);
            return;
        }

        // Once every cell has settled, the tutorial starts its script at scriptStart[level - 1]
        // and normal play enters PHASE_PLAY.
        if (this.phase == PHASE_APPEAR) {
            if (animateCells()) {
                SoundPlayer.instance.play(4, false, true);
                this.canvas.vibrate();
                if (this.tutorial) {
                    this.phase = PHASE_SCRIPT;
                    this.eventStep = 0;
                    this.eventIndex = this.scriptStart[this.level - 1];
                    return;
                }
                this.phase = PHASE_PLAY;
            }
            return;
        }
        if (this.phase == PHASE_SCRIPT) {
            // Ticks 0 to 9 run the player's entry, and tick 9 shows the skip-dialog banner.
            if (this.eventStep < 10) {
                animateCells();
                processGame(0);
                this.eventStep++;
                if (this.eventStep == 9) {
                    MessageBanner.getInstance().show(this.strings[3], 1, false);
                    return;
                }
            } else {
                // Step 10 runs the current row; runScriptStep overwrites the 11 set here.
                if (this.eventStep == 10) {
                    this.eventStep++;
                    runScriptStep();
                    return;
                }
                if (this.eventStep == 11) {
                    nextScriptStep();
                    return;
                }
                // Only the expected key moves the script on; the move then plays out over
                // eventStep 20 to 30.
                if (this.eventStep == 12) {
                    if (this.eventAnimRemain < 6) {
                        this.eventAnimRemain++;
                    } else {
                        this.eventAnimRemain = 0;
                    }
                    if (key == this.expectedKey) {
                        this.eventStep = 20;
                        animateCells();
                        processGame(key);
                        this.keyPromptShown = false;
                        return;
                    }
                } else {
                    if (this.eventStep == 13) {
                        if (this.eventAnimRemain < 6) {
                            this.eventAnimRemain++;
                        } else {
                            this.eventAnimRemain = 0;
                        }
                        // Key 5 ends the pause at once; otherwise it lasts 80 ticks.
                        if (key == 5) {
                            this.eventAnimValue = 80;
                        }
                        if (this.eventAnimValue < 80) {
                            this.eventAnimValue++;
                            return;
                        }
                        nextScriptStep();
                        this.eventAnimValue = 0;
                        return;
                    }
                    // Ten ticks of animation with no input let the move finish before the next row
                    // starts.
                    if (this.eventStep >= 20 && this.eventStep <= 30) {
                        animateCells();
                        processGame(0);
                        this.eventStep++;
                        if (this.eventStep == 30) {
                            nextScriptStep();
                        }
                    }
                }
            }
            return;
        }
        if (this.phase == PHASE_PLAY) {
            // Counts the shown score up by one per tick toward the real score.
            if (this.shownScore < this.score) {
                this.shownScore++;
                NumberUtil.splitDigits(this.shownScore, this.scoreDigits, 5);
            }
            // 只剩玩家脚下一格时过关
            int standing = 0;
            // Counts standing cells, stopping at two because only a single survivor matters.
            int lastStanding = 0;
            for (int i = 0; i < this.cellCount; i++) {
                if (this.cellState[i][0] == 1) {
                    standing++;
                    lastStanding = i;
                    if (standing > 1) {
                        break;
                    }
                }
            }
            int cleared = 0;
            if (standing == 1 && lastStanding == this.playerState[SV_CELL]) {
                cleared = 1;
            }
            if (cleared != 0) {
                // Records go to the canvas, and saveMaxData is called, only when the score or the
                // level number beats the stored best.
                if (this.score > this.canvas.bestScore
                        || this.levelNumber > this.canvas.bestLevel) {
                    if (this.score > this.canvas.bestScore) {
                        this.canvas.bestScore = this.score;
                    }
                    if (this.levelNumber > this.canvas.bestLevel) {
                        this.canvas.bestLevel = this.levelNumber;
                    }
                    this.canvas.saveMaxData();
                }
                showResult(false);
                // Level 14 leads to PHASE_GATE_CLEAR and other levels to the next level, once the
                // dialog ends.
                if (this.level == 14) {
                    this.nextPhase = PHASE_GATE_CLEAR;
                } else {
                    this.nextPhase = PHASE_NEXT_LEVEL;
                }
                // Tip choice: gates 4 and 5 use their own rows; gate 6 shows a fixed row after
                // level 14. Other gates show a fixed rewardTable tip after level 14 and a random
                // one after any other level.
                if (this.gate == 4) {
                    openTip(3, 20 + NumberUtil.randomInt(4));
                    return;
                }
                if (this.gate == 5) {
                    openTip(4, 24 + NumberUtil.randomInt(4));
                    return;
                }
                if (this.gate == 6) {
                    if (this.level == 14) {
                        openTipRow(0);
                        return;
                    }
                    openTip(3 + this.side, this.rewardTable[this.side] + NumberUtil.randomInt(5));
                    return;
                }
                if (this.level == 14) {
                    openTip(3 + this.side, this.rewardTable[2 + this.side]);
                    return;
                }
                openTip(3 + this.side, this.rewardTable[this.side] + NumberUtil.randomInt(5));
                return;
            }
            // Crumbling also runs during play, so cells left behind finish falling.
            animateCells();
            if (this.autoPlaying) {
                // Auto-play acts only while the player stands. A step whose direction differs from
                // the facing is used first as a turn; the next standing tick walks in that
                // direction or jumps with key 5, and pathIndex advances. Other ticks pass 0 so
                // that moves keep animating.
                if (this.pathIndex < this.pathLength && this.playerState[0] == 2) {
                    if (this.playerState[SV_DIR] != this.pathSteps[this.pathIndex][2]) {
                        processGame(this.pathSteps[this.pathIndex][2]);
                    } else {
                        if (this.pathSteps[this.pathIndex][1] == 0) {
                            processGame(this.pathSteps[this.pathIndex][2]);
                        }
                        if (this.pathSteps[this.pathIndex][1] == 1) {
                            processGame(5);
                        }
                        this.pathIndex++;
                    }
                } else {
                    processGame(0);
                }
            } else {
                processGame(key);
            }
            // Slow clock: one step every 21 ticks.
            if (this.animDelay < this.animPeriod) {
                this.animDelay++;
            } else {
                this.animDelay = 0;
                if (this.ringFrame < 15) {
                    this.ringFrame++;
                } else {
                    this.ringFrame = 0;
                }

                // Over 16 clock steps, the active side's gauge loses 3 and the other side's gains
                // 1.
                if (this.ringFrame == 3 || this.ringFrame == 5 || this.ringFrame == 15) {
                    changeGauge(this.side, -1);
                }
                if (this.ringFrame == 15) {
                    changeGauge(1 - this.side, 1);
                }

                // Time stops at 0, and the warning banner shows when it reaches 10.
                if (this.timeLeft > 0) {
                    this.timeLeft--;
                }
                if (this.timeLeft == 10) {
                    MessageBanner.getInstance().show(this.strings[0], 2, false);
                }
                NumberUtil.splitDigits(this.timeLeft, this.timeDigits, 3);
            }

            // In gates 4 and 5 one gauge is held at 0, so emptying the playable gauge alone ends
            // the level there.
            if (this.gauges[0] == 0
                    && this.gauges[1] == 0) {
                this.nextPhase = PHASE_LOST;
                showResult(true);
                openTipRow(this.exhaustedDialogTable[this.gate]);
            }
            return;
        }
        // Counts from 0 to 4; the next tick moves to PHASE_GAME_OVER and resets the count.
        if (this.phase == PHASE_LOST) {
            if (this.animCounter == 4) {
                this.phase = PHASE_GAME_OVER;
            }
            if (this.animCounter < 4) {
                this.animCounter++;
                return;
            }
            this.animCounter = 0;
            return;
        }
        // A cleared level's dialog leads here, and the next level loads on the following tick.
        if (this.phase == PHASE_NEXT_LEVEL) {
            nextLevel();
            return;
        }
        if (this.phase == PHASE_GATE_CLEAR) {
            return;
        }
    }

    /**
     * Adds amount to gauge i, clamped to 0..40; auto-play ignores losses. After any change, gates
     * 4 and 5 set the other side's gauge back to 0.
     */
    private void changeGauge(int i, int amount) {
        if (this.autoPlaying && amount < 0) {
            return;
        }
        this.gauges[i] += amount;
        if (this.gauges[i] > 40) {
            this.gauges[i] = 40;
        }
        if (this.gauges[i] < 0) {
            this.gauges[i] = 0;
        }

        if (this.gate == 4 && this.gauges[1] != 0) {
            this.gauges[1] = 0;
        }
        if (this.gate == 5 && this.gauges[0] != 0) {
            this.gauges[0] = 0;
        }
    }

    /**
     * Opens a tip over play and returns to PHASE_PLAY when it closes.
     */
    private void showTip(int row, int tip) {
        this.nextPhase = PHASE_PLAY;
        this.overlayOpen = true;
        openTip(row, tip);
    }

    /**
     * Steps the player state in playerState[0]: 0 waits for PLAY or SCRIPT, 1 enters, 2 stands and
     * reads keys, 3 walks, 4 falls, 5 jumps, 6 loses, 7 switches side, and 8 performs the action
     * on the current cell. A key of 0 means no input and just advances animations.
     */
    private void processGame(int key) {
        // Direction and action keys break any key sequence in progress.
        if (key > 0 && key < 9) {
            this.codeProgress = 0;
        }
        switch (this.playerState[0]) {
            case 0:
                if (this.phase != PHASE_PLAY && this.phase != PHASE_SCRIPT) {
                    break;
                }
                this.playerState[0] = 1;
                this.specialTimer = 0;
                this.stepCount = 0;
                return;
            // Three calls raise specialTimer and three more raise stepCount, so entry frames 0 to
            // 3 take seven calls before the player stands.
            case 1:
                if (this.specialTimer < 3) {
                    this.specialTimer++;
                    return;
                }
                if (this.stepCount < 3) {
                    this.stepCount++;
                    return;
                }
                this.playerState[0] = 2;
                this.stepCount = 0;
                return;
            case 2:
                // Running out of time while standing is a loss.
                if (this.timeLeft <= 0) {
                    this.playerState[0] = 6;
                    return;
                }
                // After 100 quiet ticks the idle animation starts. It runs until tick 300, and
                // then the counter restarts; any key resets it.
                if (key > 0) {
                    this.idling = false;
                    this.idleCounter = 0;
                }
                // 长时间不操作时播放待机动画
                if (this.idleCounter < 100) {
                    this.idleCounter++;
                    if (this.idleCounter == 100) {
                        this.idling = true;
                    }
                } else if (this.idleCounter >= 100 && this.idleCounter < 300) {
                    this.idleCounter++;
                    if (this.idleCounter == 300) {
                        this.idling = false;
                    }
                    if (this.idleCounter >= 300) {
                        this.idleCounter = 0;
                    }
                }
                if (this.idling) {
                    if (this.animFrame < 7) {
                        this.animFrame++;
                    } else {
                        this.animFrame = 0;
                    }
                }

                // Gates 4 and 5 refuse side switching with a tip. Elsewhere, an empty active gauge
                // refuses moving, jumping and the action key.
                if (this.gate == 4) {
                    if (key == 11) {
                        showTip(3, 18);
                        return;
                    }
                } else if (this.gate == 5) {
                    if (key == 11) {
                        showTip(4, 19);
                        return;
                    }
                } else if (this.gauges[this.side] == 0
                        && (key > 0 && key <= 5 || key == 8)) {
                    showTip(3 + this.side, this.side);
                    return;
                }

                // The first press of a new direction only turns the player, setting standing row
                // key + 3; the next press in that direction moves.
                if (key > 0 && key <= 4) {
                    if (this.playerState[SV_DIR] != key) {
                        this.playerState[1] = key + 3;
                        this.playerState[SV_DIR] = key;
                        return;
                    }
                    afterMove(tryMove(this.playerState[SV_DIR]));
                    return;
                }
                // Jumps two cells in the facing direction.
                if (key == 5) {
                    afterMove(tryMove(5));
                    return;
                }
                // The action starts at specialTimer 1, which state 8 treats as the rising half.
                if (key == 8) {
                    this.playerState[0] = 8;
                    this.specialTimer = 1;
                    return;
                }
                // Key 9 starts every key sequence.
                if (key == 9) {
                    this.codeProgress = 1;
                    return;
                }
                if (key == 10) {
                    // Key 10 completes a sequence at progress 4, 6 or 7, and advances one at
                    // progress 1.
                    if (this.codeProgress == 4) {
                        for (int i = 0; i < this.cellCount; i++) {
                            if (i != this.playerState[SV_CELL]) {
                                this.cellState[i][0] = 3;
                            }
                        }
                        this.codeProgress = 0;
                        return;
                    }
                    if (this.codeProgress == 1) {
                        this.codeProgress = 2;
                        return;
                    }
                    if (this.codeProgress == 6) {
                        this.phase = PHASE_GATE_CLEAR;
                        this.codeProgress = 0;
                        return;
                    }
                    if (this.codeProgress == 7) {
                        // Auto-play needs a player who has not moved and a recorded path. A path
                        // whose first step has [1] of 0 is reported as missing; otherwise
                        // auto-play starts at step 0.
                        if (!this.hasMoved && this.pathLength != 0) {
                            if (this.pathSteps[0][1] == 0) {
                                MessageBanner.getInstance().show(this.strings[2], 1, false);
                            } else {
                                this.pathIndex = 0;
                                this.autoPlaying = true;
                            }
                        } else {
                            if (this.hasMoved) {
                                MessageBanner.getInstance().show(this.strings[1], 1, false);
                            }
                            if (this.pathLength == 0) {
                                MessageBanner.getInstance().show(this.strings[2], 1, false);
                            }
                        }
                        this.codeProgress = 0;
                        return;
                    }
                    this.codeProgress = 0;
                    return;
                }
                // Key 13 advances progress 2 to 3, 5 to 6, and 3 to 7.
                if (key == 13) {
                    if (this.codeProgress == 2) {
                        this.codeProgress = 3;
                        return;
                    }
                    if (this.codeProgress == 5) {
                        this.codeProgress = 6;
                        return;
                    }
                    if (this.codeProgress == 3) {
                        this.codeProgress = 7;
                        return;
                    }
                    this.codeProgress = 0;
                    return;
                }
                // Key 11 starts the side switch animation.
                if (key == 11) {
                    this.stepCount = 0;
                    this.playerState[0] = 7;
                    this.specialTimer = 0;
                    return;
                }
                // Key 12 advances progress 3 to 4 and 2 to 5.
                if (key == 12) {
                    if (this.codeProgress == 3) {
                        this.codeProgress = 4;
                        return;
                    }
                    if (this.codeProgress == 2) {
                        this.codeProgress = 5;
                        return;
                    }
                    this.codeProgress = 0;
                    return;
                }
                break;
            // Walk: three quarter steps, then finishMove snaps to the target. For a 30-pixel step
            // right, x moves by 7, 14 and 21, then lands on 30.
            case 3:
                if (this.playerState[2] < 3) {
                    this.playerState[2]++;
                    this.playerState[SV_LEFT] += this.stepX;
                    this.playerState[SV_TOP] += this.stepY;
                    return;
                }
                finishMove();
                return;
            // Fall: moves stepY (10) per tick plus sideways drift. The frame advances every four
            // ticks up to 2, and passing the bottom of the screen is a loss.
            case 4:
                this.playerState[SV_LEFT] += this.stepX;
                this.playerState[SV_TOP] += this.stepY;
                if (this.specialTimer < 3) {
                    this.specialTimer++;
                } else {
                    this.specialTimer = 0;
                    if (this.playerState[2] < 2) {
                        this.playerState[2]++;
                    }
                }
                if (this.playerState[SV_TOP] > NumberUtil.screenHeight) {
                    this.playerState[0] = 6;
                    return;
                }
                break;
            // Jump: like a walk, but each of the three steps also adds the arc from jumpOffsets
            // for the facing.
            case 5:
                if (this.playerState[2] < 3) {
                    switch (this.playerState[SV_DIR]) {
                        case 1:
                            this.playerState[SV_LEFT] += this.jumpOffsets[0][this.playerState[2]];
                            break;
                        case 2:
                        case 3:
                            this.playerState[SV_TOP] += this.jumpOffsets[1][this.playerState[2]];
                            break;
                        case 4:
                            this.playerState[SV_LEFT] += this.jumpOffsets[2][this.playerState[2]];
                            break;
                        default:
                            break;
                    }
                    this.playerState[2]++;
                    this.playerState[SV_LEFT] += this.stepX;
                    this.playerState[SV_TOP] += this.stepY;
                    return;
                }
                finishMove();
                return;
            // Loss: shows the failure banner and then the gate's loss dialog for the active side,
            // with PHASE_LOST next. The RESULT phase keeps tick from reaching this state again.
            case 6: {
                this.nextPhase = PHASE_LOST;
                this.animCounter = 0;
                showResult(true);
                byte row = this.gameOverTable[this.gate][this.side];
                byte file = this.gameOverTable[this.gate][2];
                Dialog.getInstance().open(4, row, file, 0,
                        NumberUtil.dialogY, NumberUtil.screenWidth, NumberUtil.dialogHeight);
                return;
            }
            // Same timing as state 1, after which the active side flips.
            case 7:
                if (this.specialTimer < 3) {
                    this.specialTimer++;
                    return;
                }
                if (this.stepCount < 3) {
                    this.stepCount++;
                    return;
                }
                this.playerState[0] = 2;
                this.stepCount = 0;
                if (this.side == 0) {
                    this.side = 1;
                    return;
                }
                this.side = 0;
                return;
            case 8:
                // Ticks 1 to 5 lift the player 7 pixels each, 28 in total; at 5 the item
                // underneath pays out. Ticks 5 to 9 lower the player back, and then the player
                // stands again.
                if (this.specialTimer > 0 && this.specialTimer < 5) {
                    this.specialTimer++;
                    this.playerState[SV_TOP] -= 7;
                    if (this.specialTimer == 5
                            && this.cellItems[this.playerState[SV_CELL]][0] == 1) {
                        if (this.cellItems[this.playerState[SV_CELL]][1] == 13) {
                            this.cellItems[this.playerState[SV_CELL]][0] = 0;
                            addScore(this.itemConfig[this.cellItems[this.playerState[SV_CELL]][1]][5]);
                            addParticle(0, 0, this.itemConfig[this.cellItems[this.playerState[SV_CELL]][1]][5], this.playerState[SV_LEFT], this.playerState[SV_TOP] - 30);
                            return;
                        }
                        // Treasure: each dig pays item 13's score with a coin particle. b stays 0
                        // before the last dig, so only the last dig can roll 1 or 3 and give a
                        // random treasureItems entry instead. The last dig also removes the
                        // treasure.
                        if (this.cellItems[this.playerState[SV_CELL]][1] == 14) {
                            this.cellItems[this.playerState[SV_CELL]][3]--;
                            int b = 0;
                            if (this.cellItems[this.playerState[SV_CELL]][3] == 0) {
                                b = NumberUtil.randomInt(5);
                            }
                            if (b != 1 && b != 3) {
                                addScore(this.itemConfig[13][5]);
                                addParticle(1, 0, 0, this.playerState[SV_LEFT], this.playerState[SV_TOP] - 30);
                            } else {
                                int a = NumberUtil.randomInt(this.treasureItems[this.side].length);
                                byte item = this.treasureItems[this.side][a];
                                applyItem(item, false);
                                addParticle(3, item, 0, this.playerState[SV_LEFT], this.playerState[SV_TOP] - 30);
                            }
                            if (this.cellItems[this.playerState[SV_CELL]][3] == 0) {
                                this.cellItems[this.playerState[SV_CELL]][0] = 0;
                                return;
                            }
                        }
                    }
                    break;
                }
                if (this.specialTimer >= 5 && this.specialTimer < 9) {
                    this.specialTimer++;
                    this.playerState[SV_TOP] += 7;
                    return;
                }
                this.specialTimer = 0;
                this.playerState[0] = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Clamps the score at 99999. bonusLevel rises by one per call, so a gain that crosses two
     * thresholds refills once now and again on the next call. For example, 290 + 50 = 340 passes
     * 300 and fills both gauges.
     */
    private void addScore(int add) {
        this.score += add;
        if (this.score > 99999) {
            this.score = 99999;
        }
        // 每 300 分补满两条体力
        if (this.score / 300 > this.bonusLevel) {
            this.bonusLevel++;
            for (int i = 0; i < 2; i++) {
                changeGauge(i, 40);
            }
            MessageBanner.getInstance().show(this.strings[4], 1, false);
            return;
        }
    }

    /**
     * Ends a walk or jump: snaps to the target, makes it the current cell, sets the standing row
     * for the facing (dir + 3), and applies any placed item. Items 13 and 14 wait for the action
     * key instead.
     */
    private void finishMove() {
        this.playerState[0] = 2;
        this.playerState[2] = 0;

        this.playerState[SV_LEFT] = this.playerState[SV_DEST_L];
        this.playerState[SV_TOP] = this.playerState[SV_DEST_T];

        this.playerState[SV_CELL] = this.playerState[SV_DEST_CELL];
        this.playerState[1] = 4 + this.playerState[SV_DIR] - 1;

        if (this.cellItems[this.playerState[SV_CELL]][0] == 1) {
            switch (this.cellItems[this.playerState[SV_CELL]][1]) {
                case 11: {
                    // 随机道具不会再变成随机道具
                    int num;
                    // Item 11 becomes the id returned by randomInt(13), with 11 mapped to 6 so it
                    // cannot repeat.
                    if ((num = NumberUtil.randomInt(13)) == 11) {
                        num = 6;
                    }
                    this.cellItems[this.playerState[SV_CELL]][1] = num;
                    break;
                }
                case 13:
                    return;
                case 14:
                    return;
                default:
                    break;
            }
            applyItem(this.playerState[SV_CELL], true);
        }
    }

    /**
     * With onCell, index is a cell whose item is marked collected and then applied. Otherwise
     * index is itself an item id, as in treasure payouts.
     */
    private void applyItem(int index, boolean onCell) {
        int item = index;
        if (onCell) {
            this.cellItems[index][0] = 2;
            item = this.cellItems[index][1];
        }
        switch (this.itemConfig[item][4]) {
            case 0:
                changeGauge(this.side, this.itemConfig[item][5 + this.side]);
                return;
            case 1:
                addScore(this.itemConfig[item][5]);
                return;
            case 2:
                this.timeLeft += this.itemConfig[item][5];
                NumberUtil.splitDigits(this.timeLeft, this.timeDigits, 3);
                break;
            default:
                break;
        }
    }

    /**
     * Finds the target cell for directions 1-4, or a two-cell jump (5) in the facing direction.
     * Returns false with a bump sound when the target is off the grid or not standing. On success
     * it costs 1 from the active gauge if any remains, and sets the walk (3) or jump (5) state and
     * the per-step delta.
     */
    private boolean tryMove(int dir) {
        int cellIndex = -1;
        switch (dir) {
            case 1:
                // Moving up from row 0 gives a negative index, which is caught below.
                cellIndex = this.playerState[SV_CELL] - 8;
                break;
            case 2:
                if (this.gridCol[this.playerState[SV_CELL]] > 0) {
                    cellIndex = this.playerState[SV_CELL] - 1;
                } else {
                    cellIndex = -1;
                }
                break;
            case 3:
                cellIndex = this.playerState[SV_CELL] + 8;
                if (cellIndex > this.cellCount - 1) {
                    cellIndex = -1;
                }
                break;
            case 4:
                if (this.gridCol[this.playerState[SV_CELL]] < 7) {
                    cellIndex = this.playerState[SV_CELL] + 1;
                } else {
                    cellIndex = -1;
                }
                break;
            case 5:
                // 跳跃: 沿当前方向跨两格
                switch (this.playerState[SV_DIR]) {
                    case 1:
                        cellIndex = this.playerState[SV_CELL] - 16;
                        break;
                    case 2:
                        // Left jumps need column 2 or more and right jumps column 5 or less; for
                        // example, cell 9 (column 1) cannot jump left.
                        if (this.gridCol[this.playerState[SV_CELL]] > 1) {
                            cellIndex = this.playerState[SV_CELL] - 2;
                        } else {
                            cellIndex = -1;
                        }
                        break;
                    case 3:
                        cellIndex = this.playerState[SV_CELL] + 16;
                        if (cellIndex > this.cellCount - 1) {
                            cellIndex = -1;
                        }
                        break;
                    case 4:
                        if (this.gridCol[this.playerState[SV_CELL]] < 6) {
                            cellIndex = this.playerState[SV_CELL] + 2;
                        } else {
                            cellIndex = -1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        if (cellIndex < 0) {
            SoundPlayer.instance.play(3, false, true);
            return false;
        }
        if (this.cellState[cellIndex][0] != 1) {
            SoundPlayer.instance.play(3, false, true);
            return false;
        }

        if (this.gauges[this.side] > 0) {
            changeGauge(this.side, -1);
        }

        this.playerState[SV_DEST_CELL] = cellIndex;
        if (dir == 5) {
            this.playerState[0] = 5;
            SoundPlayer.instance.play(1, false, true);
        } else {
            this.playerState[0] = 3;
            SoundPlayer.instance.play(2, false, true);
        }
        this.playerState[2] = 0;
        this.playerState[SV_DEST_L] = this.screenX[cellIndex];
        this.playerState[SV_DEST_T] = this.screenY[cellIndex];
        // A quarter of the distance; 60 pixels gives 15.
        this.stepX = (this.playerState[SV_DEST_L] - this.playerState[SV_LEFT]) / 4;
        this.stepY = (this.playerState[SV_DEST_T] - this.playerState[SV_TOP]) / 4;

        // Walking row for the facing, dir - 1.
        this.playerState[1] = this.playerState[SV_DIR] - 1;
        return true;
    }

    /**
     * On success, the cell being left gains wear; it is still in SV_CELL because finishMove has
     * not run yet. A cell at frame 3 starts crumbling, so a cell that rose to frame 1 survives two
     * departures and crumbles on the third. On failure the player falls, drifting 2 pixels
     * sideways when facing left or right, and canvas.vibrate is called.
     */
    private void afterMove(boolean moved) {
        if (moved) {
            // 离开的格子碎裂一级
            if (this.cellState[this.playerState[SV_CELL]][1] == 3) {
                this.cellState[this.playerState[SV_CELL]][0] = 2;
            } else if (this.cellState[this.playerState[SV_CELL]][1] < 3) {
                this.cellState[this.playerState[SV_CELL]][1]++;
            }
            if (!this.hasMoved) {
                this.hasMoved = true;
                return;
            }
        } else {
            this.playerState[0] = 4;
            this.playerState[1] = 8;
            this.playerState[2] = 0;

            this.stepX = 0;
            this.stepY = 10;
            this.specialTimer = 0;
            switch (this.playerState[SV_DIR]) {
                case 2:
                    this.stepX = -2;
                    break;
                case 4:
                    this.stepX = 2;
                    break;
                default:
                    break;
            }
            this.canvas.vibrate();
        }
    }

    /**
     * States 1 and 7 draw the entry/switch strip from image slot 22 at frame stepCount. States 2,
     * 3, 4, 5 and 8 draw from the active side's table, using idle frames while standing. States 0
     * and 6 draw nothing.
     */
    private void drawPlayer(Graphics g) {
        int row = this.playerState[1];
        if (this.playerState[0] != 1 && this.playerState[0] != 7) {
            if (this.side == 0) {
                switch (this.playerState[0]) {
                    case 2:
                        if (this.idling) {
                            int idle = this.playerState[1] + 5;
                            ImageCache.drawImageRegion(g, 10, this.sideAFrames[idle][0] + this.sideAFrames[idle][2] * (this.animFrame > 3 ? 0 : 1),
                                    this.sideAFrames[idle][1], this.sideAFrames[idle][2], this.sideAFrames[idle][3], 0,
                                    this.playerState[SV_LEFT], this.playerState[SV_TOP] - 2, 33);
                            return;
                        }
                        ImageCache.drawImageRegion(g, 10, this.sideAFrames[row][0] + this.sideAFrames[row][2] * this.playerState[2],
                                this.sideAFrames[row][1], this.sideAFrames[row][2], this.sideAFrames[row][3], 0,
                                this.playerState[SV_LEFT], this.playerState[SV_TOP] - 2, 33);
                        return;
                    case 3:
                    case 4:
                    case 5:
                    case 8:
                        ImageCache.drawImageRegion(g, 10, this.sideAFrames[row][0] + this.sideAFrames[row][2] * this.playerState[2],
                                this.sideAFrames[row][1], this.sideAFrames[row][2], this.sideAFrames[row][3], 0,
                                this.playerState[SV_LEFT], this.playerState[SV_TOP] - 2, 33);
                        break;
                    default:
                        break;
                }
                return;
            }
            switch (this.playerState[0]) {
                case 2:
                    if (this.idling) {
                        int idle = this.playerState[1] + 5;
                        ImageCache.drawImageRegion(g, 11, this.sideBFrames[idle][0] + this.sideBFrames[idle][2] * (this.animFrame > 3 ? 0 : 1),
                                this.sideBFrames[idle][1], this.sideBFrames[idle][2], this.sideBFrames[idle][3], 0,
                                this.playerState[SV_LEFT], this.playerState[SV_TOP] - 2, 33);
                        return;
                    }
                    ImageCache.drawImageRegion(g, 11, this.sideBFrames[row][0] + this.sideBFrames[row][2] * this.playerState[2],
                            this.sideBFrames[row][1], this.sideBFrames[row][2], this.sideBFrames[row][3], 0,
                            this.playerState[SV_LEFT], this.playerState[SV_TOP] - 2, 33);
                    return;
                case 3:
                case 4:
                case 5:
                case 8:
                    ImageCache.drawImageRegion(g, 11, this.sideBFrames[row][0] + this.sideBFrames[row][2] * this.playerState[2],
                            this.sideBFrames[row][1], this.sideBFrames[row][2], this.sideBFrames[row][3], 0,
                            this.playerState[SV_LEFT], this.playerState[SV_TOP] - 2, 33);
                    break;
                default:
                    break;
            }
            return;
        }
        // 出场和换人的动画
        ImageCache.drawImageRegion(g, 22, 34 * this.stepCount, 0, 34, 28, 0,
                this.playerState[SV_LEFT], this.playerState[SV_TOP] - 4, 33);
    }
}
