/*
 * Runs a 240x320 MIDP game screen from one background thread. Each pass of run() takes the latest
 * key, advances the logic of the current state, repaints synchronously and sleeps to keep roughly
 * 20 ms per frame. A static state number selects both the per-tick logic in run() and the drawing
 * in drawState(). setState() loads and releases cached images, the dialog, the text box and the
 * MapScene before a state is shown, and state 9 runs a wipe over the incoming state before
 * switching to it. The main menu, its lists, the cave map, the pause menu and the ending each keep
 * their own sub-state and counters in shared fields, which rely on the font, help text and message
 * box created by initGame(). Progress and best results persist as a fixed byte layout in the
 * record "kmzpsd" through ResourceStore.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so this object is also the body of the single loop thread that startThread()
 * creates.
 */
public final class GameCanvas extends Canvas implements Runnable {
    // 按键处理
    private int keyCode;

    /**
     * Animation tick that cycles through 0..6, one step per loop pass; drawing code divides it by
     * 3 to get slow blinking and swaying offsets.
     */
    private int frame;
    // 背景相关变量
    private int menuCave;
    /**
     * Off-screen 240x88 image that setState(2) rebuilds from the chosen cave picture and that
     * drawBackground() draws at y 16; it is set to null whenever the menu is left.
     */
    private Image background;
    /**
     * Selects the 2-pixel strip that drawBackground() cuts from cache slot 72 at source y =
     * scrollY * 2; setState(2) sets it to menuCave, so menuCave 3 draws source rows 6 and 7.
     */
    private int scrollY;
    private int scrollTarget; // 菜单条停靠的纵坐标
    /**
     * Moves in steps of 3: menu screen 7 pushes it down until it reaches the screen height, and
     * screen 11 pulls it back and clamps it to scrollTarget.
     */
    private int barY; // 菜单条当前纵坐标
    // 背景图片相关 尺寸
    private int bgHeight; // 背景图片高度
    // 菜单相关变量
    private int menuIndex;
    /**
     * Horizontal slide step of the menu label (-1, 0 or 1), multiplied by 30 pixels in
     * drawMenuItems; screens 4 and 5 walk it through all three values to slide one label out and
     * the next one in.
     */
    private int cursor;
    /**
     * Tick counter that each menu sub-screen reuses for its own wait; every switch into a screen
     * that counts resets it to 0.
     */
    private int delayCounter;
    /**
     * Number of extra list rows visible, 0..3; the drawing loops use j <= shownItems, so row 0 is
     * visible from the first frame and all four rows at 3.
     */
    private int shownItems;
    /**
     * Highlighted row 0..3 in the start-option and settings lists; it wraps at both ends.
     */
    private int selection;
    /**
     * Pause menu sub-screen (0 list, 2 help text, 3 settings, 4 quit prompt) and the row cursor
     * used inside it.
     */
    private int subState, subCursor;
    /**
     * Main menu sub-screen: 0 idle, 2/3 arrow held, 4/5 label sliding, 6 text, 7 bar leaving, 8
     * settings, 9 exit prompt, 11 bar returning, 12/21 rows retracting, 15 records, 20 start
     * options.
     */
    private int screenState;
    /**
     * Screen that screen 7 switches to once the bar has left the view: 20 for start options, 8 for
     * settings.
     */
    private int targetScreen;
    /**
     * Heading that drawMessageBox() centers at the top, taken from menuLabels.
     */
    private String title;
    // 过渡效果结束后进入的状态
    private int nextState;
    // 对话框
    private MessageBox textBox;
    // 音效和震动
    private boolean vibrateOn;
    // 存档数据
    public int gate, level, bestScore, bestLevel, score, gaugeA, gaugeB;
    /**
     * While anim[1] is above zero it counts down each tick; anim[0] moves toward 1 until anim[3]
     * becomes 1 at the tick anim[1] reaches 4, and after that it moves toward 4.
     */
    private int[] anim = new int[4];
    /**
     * Seven {x, width} pairs that locate each main menu label in the 15-pixel-high strip in cache
     * slot 2; menuIndex selects a pair, and its position here decides what confirm does in run().
     */
    private int[][] menuLayouts;
    /**
     * Four {x, y, width, height} source rectangles for the start-option rows drawn from cache slot
     * 4 on screens 20 and 21.
     */
    private int[][] optionLayouts;
    /**
     * Titles for the text screens; this class reads only indexes 0 (help) and 1 (about).
     */
    private String[] menuLabels;
    /**
     * Top-level state shared by run() and paint(): 1 splash, 2 main menu, 3 playing, 4 cave map, 5
     * pause, 6 ending, 8 resume prompt, 9 wipe transition.
     */
    private static int state;
    // 中断前的状态
    private int prevState;
    // 关卡选择
    private int[][] cavePos;
    /**
     * Source rectangles {x, y, width, height} of each cave in cache slot 2 on the map, paired by
     * index with the top-left positions in cavePos.
     */
    private int[][] caveSrc;
    /**
     * Source rectangles in cache slot 0 for pause menu rows: 0..4 form the pause list and 5..7 the
     * quit prompt.
     */
    private int[][] uiRects;
    /**
     * menuY is the y of the first list row, stage is the cave map phase (0 before the dialog, 1
     * with it), and caveIndex is the cave the map marks, which is also the last cave drawn.
     */
    private int menuY, stage, caveIndex;
    private boolean suspended;
    // 游戏主类
    private MapScene game;
    // 菜单框原点
    private int originX, originY;

    /**
     * Owner MIDlet, used for notifyDestroyed on exit and to get the Display for vibration.
     */
    private MainPro midlet;
    /**
     * Target frame length in milliseconds used by the pacing at the end of each pass in run().
     */
    private static int frameDelay = 20;
    /**
     * Checked after every loop pass; once it is true, run() returns and the loop thread ends.
     */
    private static boolean exiting;
    /**
     * Guards startThread() so that repeated showNotify calls start only one loop thread.
     */
    private static boolean started;
    /**
     * Set at the start of each paint call and read by all drawing helpers, so they only draw
     * correctly while paint is running.
     */
    public static Graphics graphics;
    /**
     * End time of the previous pass; 0 means no pass has run yet, which skips the sleep on the
     * first frame.
     */
    private long lastTime = 0L;
    /**
     * Small system font from initGame(), used for drawing text and measuring it for centering.
     */
    private Font font;
    private UrlLauncher urlLauncher;
    /**
     * Decimal digits of bestScore and how many of them are used, filled by splitDigitsCapped when
     * the records screen opens; the arrays hold five entries, matching the cap passed there.
     */
    private int[] bestScoreDigits = new int[5];
    private int bestScoreDigitCount;
    private int[] bestLevelDigits = new int[5];
    private int bestLevelDigitCount;
    /**
     * Lines read from /dia/help.kmz; the text screens read indexes 0..7, so the file needs at
     * least eight lines.
     */
    private String[] helpLines;
    /**
     * Ticks spent on the ending screen after its last page; setState(6) resets it.
     */
    private int waitCounter;
    /**
     * Drawn centered on the resume prompt of state 8.
     */
    private String pressKeyText = "按5键继续";
    private String touchHint = "点击屏幕继续";

    // 构造函数
    public GameCanvas(MainPro midlet) {
        // The flag is static, so it is reset here to let a new canvas start its own loop thread.
        started = false;
        this.midlet = midlet;
        // Passed to a new Thread when the second main menu entry is confirmed.
        urlLauncher = new UrlLauncher(this.midlet);
        suspended = false;
        vibrateOn = true;
        this.setFullScreenMode(true);
        // The screen size is fixed rather than read from the canvas; layout math throughout, such
        // as originX 48 and originY 78 in initGame(), assumes 240x320.
        NumberUtil.screenWidth = 240;
        NumberUtil.screenHeight = 320;
        // Height of the off-screen background; drawn at y 16, it covers rows 16 to 103.
        bgHeight = 88;
        // Top of the option and settings lists; rows are 30 px apart, so the four rows sit at 150,
        // 180, 210 and 240.
        menuY = 150;
        scrollTarget = 280;
        // Vertical band used by the cave map dialog: it starts at y 132 and is 66 px tall.
        NumberUtil.dialogY = 132;
        NumberUtil.dialogHeight = 66;
        menuLayouts = new int[7][];
        menuLayouts[0] = new int[] { 0, 63 };
        menuLayouts[1] = new int[] { 426, 63 };
        menuLayouts[2] = new int[] { 63, 31 };
        menuLayouts[3] = new int[] { 126, 63 };
        menuLayouts[4] = new int[] { 189, 61 };
        menuLayouts[5] = new int[] { 96, 30 };
        menuLayouts[6] = new int[] { 250, 63 };
        optionLayouts = new int[4][];
        optionLayouts[0] = new int[] { 0, 0, 62, 16 };
        optionLayouts[1] = new int[] { 62, 0, 63, 16 };
        optionLayouts[2] = new int[] { 125, 0, 62, 16 };
        optionLayouts[3] = new int[] { 187, 0, 62, 16 };
        menuLabels = new String[] { "帮助信息", "关于信息", "无存档" };
        // Top-left map positions of the seven caves; the marker and the picture above each cave
        // are centered on x plus half of that cave's caveSrc width.
        cavePos = new int[][] { { 16, 233 }, { 44, 53 }, { 109, 48 }, { 190, 61 }, { 84, 111 }, { 187, 237 }, { 94, 197 } };
        caveSrc = new int[7][];
        caveSrc[0] = new int[] { 66, 0, 21, 42 };
        caveSrc[1] = new int[] { 33, 0, 33, 29 };
        caveSrc[2] = new int[] { 0, 0, 33, 33 };
        caveSrc[3] = new int[] { 27, 33, 31, 33 };
        caveSrc[4] = new int[] { 58, 42, 31, 24 };
        caveSrc[5] = new int[] { 0, 33, 27, 33 };
        caveSrc[6] = new int[] { 89, 0, 37, 54 };
        uiRects = new int[8][];
        uiRects[0] = new int[] { 0, 0, 63, 16 };
        uiRects[1] = new int[] { 63, 0, 63, 16 };
        uiRects[2] = new int[] { 127, 0, 63, 16 };
        uiRects[3] = new int[] { 191, 0, 63, 16 };
        uiRects[4] = new int[] { 285, 0, 79, 16 };
        uiRects[5] = new int[] { 285, 0, 88, 16 };
        uiRects[6] = new int[] { 256, 0, 14, 16 };
        uiRects[7] = new int[] { 270, 0, 14, 16 };
    }

    // 触摸事件
    protected final void pointerDragged(int x, int y) {
    }

    protected final synchronized void keyReleased(int keyCode) {
    }

    protected final void pointerReleased(int x, int y) {
    }

    protected final void pointerPressed(int x, int y) {
    }

    // 输入处理：转换为内部键值 1上 2左 3下 4右 5确认 6左软键 7右软键
    protected final synchronized void keyPressed(int keyCode) {
        // 启动画面时任意键都视为确认
        if (GameCanvas.state == 1) {
            // On the splash screen any key, soft keys included, becomes confirm.
            this.keyCode = 5;
            return;
        }
        // Raw codes -6 and -7 map to the internal soft key values 6 and 7 before the keypad switch
        // is checked.
        if (keyCode == -6) {
            this.keyCode = 6;
            return;
        }
        if (keyCode == -7) {
            this.keyCode = 7;
            return;
        }
        // Keypad keys map directly. Keys 3, 7, 9, 0, star and pound get values 8 to 13, which no
        // switch in this class handles; they reach MapScene.tick and Dialog.update unchanged.
        switch (keyCode) {
        case Canvas.KEY_POUND:
            this.keyCode = 10;
            return;
        case Canvas.KEY_STAR:
            this.keyCode = 9;
            return;
        case Canvas.KEY_NUM0:
            this.keyCode = 11;
            return;
        case Canvas.KEY_NUM2:
            this.keyCode = 1;
            return;
        case Canvas.KEY_NUM3:
            this.keyCode = 8;
            return;
        case Canvas.KEY_NUM4:
            this.keyCode = 2;
            return;
        case Canvas.KEY_NUM5:
            this.keyCode = 5;
            return;
        case Canvas.KEY_NUM6:
            this.keyCode = 4;
            return;
        case Canvas.KEY_NUM7:
            this.keyCode = 13;
            return;
        case Canvas.KEY_NUM8:
            this.keyCode = 3;
            return;
        case Canvas.KEY_NUM9:
            this.keyCode = 12;
            return;
        default:
            break;
        }
        // Keys with no keypad match fall back to the device's game actions, so arrows and fire
        // give the same values as 2, 4, 8, 6 and 5; an unmapped key leaves keyCode as it was.
        switch (getGameAction(keyCode)) {
        case Canvas.UP:
            this.keyCode = 1;
            break;
        case Canvas.LEFT:
            this.keyCode = 2;
            break;
        case Canvas.RIGHT:
            this.keyCode = 4;
            break;
        case Canvas.DOWN:
            this.keyCode = 3;
            break;
        case Canvas.FIRE:
            this.keyCode = 5;
            break;
        default:
            break;
        }
    }

    // 初始化游戏
    public final boolean initGame() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        helpLines = ResourceStore.getInstance().readLines("/dia/help.kmz");
        SoundPlayer.createInstance();
        textBox = new MessageBox();
        // Fills gate, level and the records from the save before any screen shows them; the
        // boolean result is ignored here.
        loadGateData();
        // Slots 80, 82..86 and 88 are loaded once and setState never releases them, because its
        // release loops cover only slots 0..19, 70..79 and 100..109; the menus, digits, arrows and
        // frame draw from them in every later state.
        ImageCache.loadImage(80, 59);
        ImageCache.loadImage(88, 58);
        for (int i = 2; i < 7; i++) {
            ImageCache.loadImage(80 + i, 2 + i);
        }
        new Splash();
        System.out.println("len=" + helpLines.length);
        // Centers a 144 by 164 menu area: (240 - 144) / 2 = 48 and (320 - 164) / 2 = 78.
        originX = (NumberUtil.screenWidth - 144) / 2;
        originY = (NumberUtil.screenHeight - 164) / 2;
        // Enters the splash directly, without a wipe, after setState loads the splash images into
        // slots 0 and 1.
        setState(1, true, 0, 0);
        return true;
    }

    /**
     * The flag is set first so the loop stops after its current pass, then the platform is told
     * the MIDlet is finished.
     */
    final void exit() {
        exiting = true;
        this.midlet.notifyDestroyed();
    }

    // 主循环
    public final void run() {
        // Each pass runs the logic for one state, repaints, paces itself, and then checks exiting;
        // an exception inside a pass is printed and the loop goes on to the next pass.
        while (true) {
            int keyPressed;
            synchronized (this) {
                // keyCode works as a one-slot latch: keyPressed writes it and this block reads and
                // clears it under the same lock, so only the last press between two frames is
                // acted on.
                keyPressed = keyCode;
                keyCode = 0;
            }
            try {
                // 1. 动画帧序列
                if (frame < 6) {
                    frame++;
                } else {
                    frame = 0;
                }
                // Countdown-driven animation: while anim[1] runs down, anim[0] moves one step per
                // tick within 1..4, reversing direction once anim[1] has reached 4.
                if (anim[1] > 0) {
                    anim[1]--;
                    if (anim[1] == 4) {
                        anim[3] = 1;
                    }
                    if (anim[3] == 0 && anim[0] > 1) {
                        anim[0]--;
                    }
                    if (anim[3] == 1 && anim[0] < 4) {
                        anim[0]++;
                    }
                }
                // The banner advances every tick in every state, which matches its paint on every
                // frame.
                MessageBanner.getInstance().update();
                // 2. 根据状态处理输入
                switch (state) {
                // 欢迎界面处理
                case 1:
                    // Splash confirm goes to the main menu through setState(9, true, 2, 0), which
                    // prepares state 2 and then runs the wipe.
                    if (keyPressed == 5) {
                        setState(9, true, 2, 0);
                    }
                    break;
                case 2:
                    // When idle, left and right only start the arrow-held animation; the label
                    // changes later in screens 4 and 5.
                    if (screenState == 0) {
                        switch (keyPressed) {
                        case 2:
                            screenState = 2;
                            delayCounter = 0;
                            cursor = 0;
                            break;
                        case 4:
                            screenState = 3;
                            delayCounter = 0;
                            break;
                        case 5:
                            // menuIndex is a position in menuLayouts, so these case numbers must
                            // follow that array's order.
                            switch (menuIndex) {
                            case 0:
                                targetScreen = 20;
                                screenState = 7;
                                shownItems = 0;
                                selection = 0;
                                break;
                            case 1:
                                // The link is opened on its own thread so the loop keeps rendering
                                // meanwhile.
                                new Thread(urlLauncher).start();
                                break;
                            case 2:
                                screenState = 6;
                                title = menuLabels[0];
                                textBox.reset();
                                textBox.setBounds(4, 40, NumberUtil.screenWidth - 8, NumberUtil.screenHeight - 50, 50);
                                textBox.setText(helpLines[0] + "&" + helpLines[1]);
                                textBox.show();
                                break;
                            case 3:
                                screenState = 7;
                                shownItems = 0;
                                selection = 0;
                                targetScreen = 8;
                                break;
                            case 4:
                                screenState = 15;
                                // Digits are recomputed from the current records each time this
                                // screen opens.
                                bestScoreDigitCount = NumberUtil.splitDigitsCapped(bestScore, bestScoreDigits, 5);
                                bestLevelDigitCount = NumberUtil.splitDigitsCapped(bestLevel, bestLevelDigits, 5);
                                break;
                            case 5:
                                screenState = 6;
                                title = menuLabels[1];
                                textBox.reset();
                                textBox.setBounds(4, 40, NumberUtil.screenWidth - 8, NumberUtil.screenHeight - 50, 50);
                                textBox.setText(helpLines[2]);
                                textBox.show();
                                break;
                            case 6:
                                screenState = 9;
                                break;
                            default:
                                break;
                            }
                            break;
                        default:
                            break;
                        }
                    } else if (screenState == 2) {
                        // The pressed arrow is shown for five ticks (delayCounter 0 to 4, then the
                        // switch) before the slide starts.
                        if (delayCounter < 4) {
                            delayCounter++;
                        } else {
                            screenState = 4;
                        }
                    } else if (screenState == 3) {
                        if (delayCounter < 4) {
                            delayCounter++;
                        } else {
                            screenState = 5;
                        }
                    } else if (screenState == 4) {
                        // A left slide takes three ticks. Cursor 0 becomes -1 (label 30 px left);
                        // then menuIndex advances, wrapping from 6 to 0, and cursor jumps to 1
                        // (new label 30 px right); then cursor returns to 0 and the menu is idle
                        // again.
                        switch (cursor) {
                        case -1:
                            if (menuIndex < menuLayouts.length - 1) {
                                menuIndex++;
                            } else {
                                menuIndex = 0;
                            }
                            cursor = 1;
                            break;
                        case 0:
                            cursor = -1;
                            break;
                        case 1:
                            cursor = 0;
                            screenState = 0;
                            break;
                        default:
                            break;
                        }
                    } else if (screenState == 5) {
                        // The mirror of screen 4: cursor goes 0 to 1, then menuIndex steps back (0
                        // wraps to 6) with cursor -1, then returns to 0 and idle.
                        switch (cursor) {
                        case -1:
                            cursor = 0;
                            screenState = 0;
                            break;
                        case 0:
                            cursor = 1;
                            break;
                        case 1:
                            if (menuIndex > 0) {
                                menuIndex--;
                            } else {
                                menuIndex = menuLayouts.length - 1;
                            }
                            cursor = -1;
                            break;
                        default:
                            break;
                        }
                    } else if (screenState == 6) {
                        // Up and down scroll the text; confirm or either soft key closes it and
                        // returns to the idle menu.
                        switch (keyPressed) {
                        case 1:
                            textBox.scrollUp();
                            break;
                        case 3:
                            textBox.scrollDown();
                            break;
                        case 5:
                        case 6:
                        case 7:
                            screenState = 0;
                            textBox.hide();
                            break;
                        }
                    } else if (screenState == 15) {
                        switch (keyPressed) {
                        case 5:
                        case 6:
                        case 7:
                            screenState = 0;
                            break;
                        default:
                            break;
                        }
                    } else if (screenState == 7) {
                        // From 280, fourteen steps of 3 reach 322, the first value not below 320;
                        // the target screen then starts with delayCounter at 0.
                        if (barY < NumberUtil.screenHeight) {
                            barY += 3;
                        } else {
                            screenState = targetScreen;
                            delayCounter = 0;
                        }
                    } else if (screenState == 20) {
                        // A new row appears every four ticks (delayCounter 0..3, then it resets),
                        // so all four rows show after 12 ticks; keys are ignored until then.
                        if (shownItems < 3) {
                            if (delayCounter < 3) {
                                delayCounter++;
                            } else {
                                delayCounter = 0;
                                shownItems++;
                            }
                        } else {
                            switch (keyPressed) {
                            case 1:
                                if (selection > 0) {
                                    selection--;
                                } else {
                                    selection = 3;
                                }
                                break;
                            case 3:
                                if (selection < 3) {
                                    selection++;
                                } else {
                                    selection = 0;
                                }
                                break;
                            case 5:
                                // Row 0 starts a new run on the first cave map. Row 1 reloads the
                                // save and continues in the game with arg 1, or takes the new-run
                                // path when gate and level are both 0. Row 2 starts the game with
                                // arg 3, and row 3 retracts the rows.
                                if (selection == 0) {
                                    setState(9, true, 4, 0);
                                } else if (selection == 1) {
                                    loadGateData();
                                    if (gate == 0 && level == 0) {
                                        setState(9, true, 4, 0);
                                    } else {
                                        setState(9, true, 3, 1);
                                    }
                                } else if (selection == 2) {
                                    setState(9, true, 3, 3);
                                } else {
                                    screenState = 21;
                                    delayCounter = 0;
                                }
                                break;
                            default:
                                break;
                            }
                        }
                    } else if (screenState == 21) {
                        // Rows hide one per six ticks here (delayCounter 0..5, then it resets); at
                        // zero rows the bar returns.
                        if (shownItems > 0) {
                            if (delayCounter < 5) {
                                delayCounter++;
                            } else {
                                delayCounter = 0;
                                shownItems--;
                            }
                        } else {
                            screenState = 11;
                        }
                    } else if (screenState == 8) {
                        if (shownItems < 3) {
                            if (delayCounter < 3) {
                                delayCounter++;
                            } else {
                                delayCounter = 0;
                                shownItems++;
                            }
                        } else {
                            switch (keyPressed) {
                            case 1:
                                if (selection > 0) {
                                    selection--;
                                } else {
                                    selection = 3;
                                }
                                break;
                            case 3:
                                if (selection < 3) {
                                    selection++;
                                } else {
                                    selection = 0;
                                }
                                break;
                            case 5:
                                if (selection == 0) {
                                    // Each toggle takes effect at once and its icon updates on the
                                    // next frame; the vibration toggle calls vibrate(), which only
                                    // buzzes when vibration has just been turned on.
                                    SoundPlayer.instance.setMusicMuted(!SoundPlayer.musicMuted);
                                } else if (selection == 1) {
                                    SoundPlayer.setEffectsMuted(!SoundPlayer.effectsMuted);
                                } else if (selection == 2) {
                                    vibrateOn = !vibrateOn;
                                    vibrate();
                                } else {
                                    screenState = 12;
                                    delayCounter = 0;
                                }
                                break;
                            default:
                                break;
                            }
                        }
                    } else if (screenState == 11) {
                        // The bar rises 3 px per tick and snaps to scrollTarget, so from 322 it
                        // lands exactly on 280 after 14 ticks and the menu goes idle.
                        if (barY > scrollTarget) {
                            barY -= 3;
                        }
                        if (barY <= scrollTarget) {
                            barY = scrollTarget;
                            screenState = 0;
                        }
                    } else if (screenState == 12) {
                        // The counter rises to 5 and is reset in the same tick, so each row hides
                        // after five ticks, one fewer than screen 21.
                        if (shownItems > 0) {
                            if (delayCounter < 5) {
                                delayCounter++;
                            }
                            if (delayCounter == 5) {
                                delayCounter = 0;
                                shownItems--;
                            }
                        } else {
                            screenState = 11;
                        }
                    } else if (screenState == 9) {
                        // In the exit prompt the right soft key goes back and the left soft key
                        // ends the MIDlet, just as exit() does.
                        if (keyPressed == 7) {
                            screenState = 0;
                        } else if (keyPressed == 6) {
                            exiting = true;
                            this.midlet.notifyDestroyed();
                        }
                    }
                    break;
                // 游戏画面
                case 3:
                    // The right soft key pauses before the game tick, so MapScene never sees that
                    // key.
                    if (keyPressed == 7) {
                        setState(5, true, 0, 0);
                        break;
                    }
                    // The scene advances once per pass with this frame's key, and its phase then
                    // decides whether this canvas tears it down.
                    game.tick(keyPressed);
                    switch (game.phase) {
                    case MapScene.PHASE_GAME_OVER:
                        endGame();
                        break;
                    case MapScene.PHASE_GATE_CLEAR:
                        // The scene is disposed and dropped before the wipe. Gate 6 leads to the
                        // ending; any other gate leads to the map with the next cave and its
                        // dialog (gate 2 marks cave 3), and caveIndex stays within the seven
                        // cavePos rows when gate is 0..5.
                        game.dispose();
                        game = null;
                        if (gate == 6) {
                            setState(6, true, 0, 0);
                        } else {
                            caveIndex = gate + 1;
                            setState(9, true, 4, 1);
                        }
                        break;
                    case MapScene.PHASE_EXIT:
                        endGame();
                        break;
                    default:
                        break;
                    }
                    break;
                // 关卡选择
                case 4:
                    // The wipe into this state draws stage 0, the map without the dialog; the
                    // first tick here switches to stage 1 so the dialog appears.
                    if (stage == 0) {
                        stage = 1;
                    }
                    if (stage == 1) {
                        // The right soft key skips the dialog; skipping or finishing it starts the
                        // game with arg 0 for the first cave and arg 2 for later caves.
                        if (keyPressed == 7) {
                            Dialog.getInstance().close();
                            setState(9, true, 3, caveIndex == 0 ? 0 : 2);
                        } else if (Dialog.finished) {
                            Dialog.getInstance().close();
                            setState(9, true, 3, caveIndex == 0 ? 0 : 2);
                        } else {
                            Dialog.getInstance().update(keyPressed);
                        }
                    }
                    break;
                // 暂停菜单
                case 5:
                    // The pause list has five rows, and the cursor wraps between 0 and 4.
                    if (subState == 0) {
                        switch (keyPressed) {
                        case 1:
                            if (subCursor > 0) {
                                subCursor--;
                            } else {
                                subCursor = 4;
                            }
                            break;
                        case 3:
                            if (subCursor < 4) {
                                subCursor++;
                            } else {
                                subCursor = 0;
                            }
                            break;
                        case 5:
                            switch (subCursor) {
                            // Row 0 returns to play directly; row 1 calls game.restoreState()
                            // before returning.
                            case 0:
                                GameCanvas.state = 3;
                                break;
                            case 1:
                                GameCanvas.state = 3;
                                game.restoreState();
                                break;
                            case 2:
                                subState = 2;
                                title = menuLabels[0];
                                textBox.reset();
                                textBox.setBounds(4, 40, NumberUtil.screenWidth - 8, NumberUtil.screenHeight - 50, 50);
                                textBox.setText(helpLines[3] + "&" + helpLines[1]);
                                textBox.show();
                                break;
                            case 3:
                                // Settings open with the cursor on the first of four rows; the
                                // last row resumes the game.
                                subState = 3;
                                subCursor = 0;
                                break;
                            case 4:
                                // The quit prompt opens on row 1, the first of its two selectable
                                // rows.
                                subState = 4;
                                subCursor = 1;
                                break;
                            default:
                                break;
                            }
                            break;
                        // The right soft key resumes play and frees the pause images.
                        case 7:
                            resumeGame();
                            break;
                        default:
                            break;
                        }
                    } else if (subState == 2) {
                        switch (keyPressed) {
                        case 1:
                            textBox.scrollUp();
                            break;
                        case 3:
                            textBox.scrollDown();
                            break;
                        case 5:
                        case 6:
                        case 7:
                            subState = 0;
                            textBox.hide();
                            break;
                        default:
                            break;
                        }
                    } else if (subState == 3) {
                        switch (keyPressed) {
                        case 1:
                            if (subCursor > 0) {
                                subCursor--;
                            } else {
                                subCursor = 3;
                            }
                            break;
                        case 3:
                            if (subCursor < 3) {
                                subCursor++;
                            } else {
                                subCursor = 0;
                            }
                            break;
                        case 5:
                            switch (subCursor) {
                            case 0:
                                SoundPlayer.instance.setMusicMuted(!SoundPlayer.musicMuted);
                                break;
                            case 1:
                                SoundPlayer.setEffectsMuted(!SoundPlayer.effectsMuted);
                                break;
                            case 2:
                                vibrateOn = !vibrateOn;
                                vibrate();
                                break;
                            case 3:
                                resumeGame();
                                break;
                            default:
                                break;
                            }
                            break;
                        case 7:
                            resumeGame();
                            break;
                        default:
                            break;
                        }
                    } else if (subState == 4) {
                        switch (keyPressed) {
                        case 1:
                        case 3:
                            // Only rows 1 and 2 can be chosen, so up and down both toggle between
                            // them.
                            if (subCursor == 1) {
                                subCursor = 2;
                            } else {
                                subCursor = 1;
                            }
                            break;
                        case 5:
                            switch (subCursor) {
                            case 1:
                                endGame();
                                break;
                            case 2:
                                resumeGame();
                                break;
                            default:
                                break;
                            }
                            break;
                        case 7:
                            resumeGame();
                            break;
                        default:
                            break;
                        }
                    }
                    break;
                // 剧情
                case 6:
                    // Confirm or either soft key ends the ending at once. Otherwise the box
                    // animates, then turns pages, and after the last page waits 130 more ticks
                    // (about 2.6 s at the 20 ms pace) before returning to the menu.
                    if (keyPressed == 5 || keyPressed == 7 || 
                        keyPressed == 6) {
                        textBox.hide();
                        setState(9, true, 2, 0);
                    } else if (textBox.isAnimating()) {
                        textBox.animate();
                    } else if (textBox.hasNext()) {
                        textBox.nextPage();
                    } else if (waitCounter < 130) {
                        waitCounter++;
                    } else {
                        textBox.hide();
                        setState(9, true, 2, 0);
                    }
                    break;
                // 中断后的继续提示
                case 8:
                    // Returning from an interruption during play goes through the pause menu
                    // rather than straight back into the game; any other state is restored as it
                    // was, without running setState again.
                    if (keyPressed == 5) {
                        switch (prevState) {
                        case 3:
                            setState(5, true, 0, 0);
                            break;
                        default:
                            GameCanvas.state = prevState;
                            break;
                        }
                    }
                    break;
                case 9:
                    // setState(9, ...) has already prepared nextState, so once the wipe ends,
                    // switching only assigns the state.
                    WipeEffect.getInstance().step();
                    if (WipeEffect.getInstance().isFinished()) {
                        WipeEffect.getInstance().clear();
                        GameCanvas.state = nextState;
                    }
                    break;
                }
                // 3. 重绘+节奏控制
                this.repaint();
                // serviceRepaints blocks until paint has run, so logic and drawing never overlap
                // within a pass.
                this.serviceRepaints();
                // delta covers the logic and paint of this pass: 12 ms of work leads to an 8 ms
                // sleep, while 25 ms leads to no sleep and simply a longer frame.
                if (lastTime != 0) {
                    long now = System.currentTimeMillis();
                    long delta = now - lastTime;
                    if (delta < frameDelay) {
                        Thread.sleep(frameDelay - delta);
                    }
                }
                lastTime = System.currentTimeMillis();
                // 4. 音乐播放控制
                if (!SoundPlayer.playing && !SoundPlayer.musicMuted) {
                    // The music is asked to play again only in the splash, menu and map states,
                    // whenever the player has stopped and music is not muted; other states stay
                    // silent.
                    switch (GameCanvas.state) {
                    case 1:
                    case 2:
                    case 4:
                        SoundPlayer.instance.play(0,true,false);
                        break;
                    default:
                        break;
                    }
                }
            } catch (Exception e) {
                // Exceptions are caught per pass, so the exiting check below still runs after a
                // failing frame.
                e.printStackTrace();
            }
            // 5. 判断是否退出
            if (exiting) {
                return;
            }
        }
    }

    // 结束当前游戏并返回主菜单
    private void endGame() {
    	// Needs a live scene; it is called only from states 3 and 5, whose scene setState(3)
    	// created.
    	this.game.dispose();
    	this.game = null;
    	this.setState(9, true, 2, 0);
    }

    /**
     * Releases the two pause images that setState(5) loaded, then returns to play.
     */
    private static void resumeGame() {
        ImageCache.releaseImage(0);
        ImageCache.releaseImage(1);
        GameCanvas.state = 3;
    }

    private void drawMessageBox() {
        // Clears to black and centers the title at y 5 before painting the box; the 7-pixel arrows
        // at source y 0 and 7 in slot 88 mark earlier and later pages.
        ImageCache.fillClipBlack(graphics);
        graphics.setColor(255, 255, 0);
        graphics.drawString(title, 
            (NumberUtil.screenWidth - font.stringWidth(title)) / 2, 5, 0);
        graphics.setColor(255, 255, 255);
        textBox.paint(graphics);
        // When both directions are available the two arrows sit 20 px apart around the center (x
        // 110 and 130); when only one is, that arrow alone is placed at x (240 - 7) / 2 = 116.
        if (textBox.hasNext() && textBox.hasPrev()) {
            ImageCache.drawImageRegion(graphics, 88, 0, 0, 7, 7, 0, 
                (NumberUtil.screenWidth - 20) / 2, NumberUtil.screenHeight - 4, 36);
            ImageCache.drawImageRegion(graphics, 88, 0, 7, 7, 7, 0, 
                (NumberUtil.screenWidth - 20) / 2 + 20, NumberUtil.screenHeight - 4, 40);
        } else {
            if (textBox.hasPrev()) {
                ImageCache.drawImageRegion(graphics, 88, 0, 0, 7, 7, 0, 
                    (NumberUtil.screenWidth - 7) / 2, NumberUtil.screenHeight - 4, 36);
            }
            if (textBox.hasNext()) {
                ImageCache.drawImageRegion(graphics, 88, 0, 7, 7, 7, 0, 
                    (NumberUtil.screenWidth - 7) / 2, NumberUtil.screenHeight - 4, 36);
            }
        }
    }

    private void drawBackground() {
        // Later images overlap earlier ones: the base image, the off-screen background at y 16,
        // the cave picture at (180, 88), a 2-pixel strip across the width at y 14, the side image
        // at y 104, and the strip again at y 102.
        ImageCache.drawImageAnchored(graphics, 3, 0, 0, 0);
        graphics.drawImage(background, 0, 16, 0);
        ImageCache.drawImageAnchored(graphics, 73, 180, 88, 0);
        ImageCache.drawImageRegion(graphics, 72, 0, scrollY << 1, 
            NumberUtil.screenWidth, 2, 0, 0, 14, 0);
        ImageCache.drawImageAnchored(graphics, 71, 0, 104, 36);
        ImageCache.drawImageRegion(graphics, 72, 0, scrollY << 1, 
            NumberUtil.screenWidth, 2, 0, 0, 102, 0);
    }

    private void drawMenuItems(int leftArrowFrame, int rightArrowFrame) {
        // leftArrowFrame and rightArrowFrame pick a 22-pixel-high frame of each arrow from slot 82
        // (0 normal, 1 held); the arrows sit 100 px to either side of center at barY.
        ImageCache.drawImageAnchored(graphics, 1, NumberUtil.screenWidth / 2, 
            barY, Graphics.TOP | Graphics.HCENTER);
        ImageCache.drawImageRegion(graphics, 82, 0, 0 + leftArrowFrame * 22, 19, 22, 0, 
            NumberUtil.screenWidth / 2 - 100, barY, Graphics.TOP | Graphics.LEFT);
        ImageCache.drawImageRegion(graphics, 82, 19, 0 + rightArrowFrame * 22, 19, 22, 0, 
            NumberUtil.screenWidth / 2 + 100, barY, Graphics.TOP | Graphics.RIGHT);
        // A 100x24 clip centered on screen cuts the label at the window edges while cursor * 30
        // slides it; the full-screen clip is restored afterwards for later drawing.
        graphics.setClip(NumberUtil.screenWidth / 2 - 50, barY, 100, 24);
        ImageCache.drawImageRegion(graphics, 2, menuLayouts[menuIndex][0], 0, 
            menuLayouts[menuIndex][1], 15, 0, NumberUtil.screenWidth / 2 + cursor * 30, 
            barY + 3, Graphics.TOP | Graphics.HCENTER);
        graphics.setClip(0, 0, NumberUtil.screenWidth, NumberUtil.screenHeight);
    }

    public final void vibrate() {
        // Vibrates for 1000 ms, and only when the setting is on.
        System.out.println("iVb=" + vibrateOn);
        if (vibrateOn) {
            Display disp = Display.getDisplay(midlet);
            disp.vibrate(1000);
        }
    }

    /**
     * Prepares the resources for newState and, only when isMainTransition is true, makes it
     * current. State 9 uses a false call to prepare its target arg, with nextArg as that target's
     * own arg, and then becomes current itself. Setup exceptions are printed, and the state
     * changes anyway.
     */
    private void setState(int newState, boolean isMainTransition, 
                         int arg, int nextArg) {
        int i;
        try {
            switch (newState) {
            case 1:
                // Loads the two splash images into slots 0 and 1.
                for (i = 0; i < 2; i++) {
                    ImageCache.loadImage(i, i);
                }
                break;
            case 2:
                // The bar starts docked and slots 0..4 from earlier states are freed; menuCave
                // from NumberUtil.randomInt(7) then picks the background, side image, strip row
                // and cave picture, so menuCave 2 uses resources 12 and 22 and /cave2.png.
                barY = scrollTarget;
                for (i = 0; i < 5; i++) {
                    ImageCache.releaseImage(i);
                }
                background = null;
                menuCave = NumberUtil.randomInt(7);
                background = Image.createImage(NumberUtil.screenWidth, bgHeight);
                // Slot 70 is drawn once into the off-screen image 16 px up and then released, so
                // only the composed 240x88 copy is kept.
                Graphics bgGraphics = background.getGraphics();
                ImageCache.loadImage(70, 10 + menuCave);
                ImageCache.drawImageAnchored(bgGraphics, 70, 0, -16, 0);
                ImageCache.releaseImage(70);
                ImageCache.loadImage(71, 20 + menuCave);
                ImageCache.loadImage(72, 30);
                ImageCache.loadImageFromPath(73, "/cave" + String.valueOf(menuCave) + ".png");
                scrollY = menuCave;
                for (i = 1; i < 3; i++) {
                    ImageCache.loadImage(i, i + 30);
                }
                ImageCache.loadImage(3, 2);
                ImageCache.loadImage(4, 64);
                screenState = 0;
                menuIndex = 0;
                // Resets the shared wipe to cover the full screen before the state 9 steps run.
                WipeEffect.getInstance().init(0, 0, 0, NumberUtil.screenWidth, 
                    NumberUtil.screenHeight, 24);
                cursor = 0;
                break;
            case 3:
                // Stops playback and frees the menu, map and option images before the scene is
                // created. arg 1 reloads the save so a continue starts from stored progress, arg 3
                // also loads slot 7, and the same arg is passed to MapScene.
                SoundPlayer.instance.stopPlayback();
                for (i = 0; i < 20; i++) {
                    ImageCache.releaseImage(i);
                }
                for (i = 0; i < 10; i++) {
                    ImageCache.releaseImage(i + 100);
                }
                for (i = 0; i < 10; i++) {
                    ImageCache.releaseImage(i + 70);
                }
                background = null;
                if (arg == 1) {
                    loadGateData();
                }
                if (arg  == 3) {
                    ImageCache.loadImage(7, 67);
                }
                game = null;
                game = new MapScene(this, arg);
                game.start();
                break;
            case 4:
                // Frees the images of the previous state and loads the seven cave pictures from
                // /cave0.png to /cave6.png into slots 100..106, the slots drawState(4) draws above
                // each cave.
                for (i = 0; i < 20; i++) {
                    ImageCache.releaseImage(i);
                }
                WipeEffect.getInstance().init(0, 0, 0, NumberUtil.screenWidth, 
                    NumberUtil.screenHeight, 24);
                for (i = 0; i < 10; i++) {
                    ImageCache.releaseImage(i + 70);
                }
                background = null;
                for (i = 0; i < 7; i++) {
                    ImageCache.loadImageFromPath(i + 100, "/cave" + String.valueOf(i) + ".png");
                }
                // A non-zero arg (after a gate clear) opens the dialog for the current caveIndex;
                // arg 0 (a new run) restarts the map at cave 0.
                if (arg != 0) {
                    for (i = 0; i < 4; i++) {
                        ImageCache.releaseImage(i);
                    }
                    Dialog.getInstance().open(1, caveIndex, 0, 0, 
                        NumberUtil.dialogY, NumberUtil.screenWidth, NumberUtil.dialogHeight);
                } else {
                    caveIndex = 0;
                    Dialog.getInstance().open(1, 0, 0, 0, 
                        NumberUtil.dialogY, NumberUtil.screenWidth, NumberUtil.dialogHeight);
                }
                // Stage 0 keeps the dialog hidden during the wipe; slots 0..3 are reloaded after
                // the releases because drawState(4) draws from all four.
                stage = 0;
                for (i = 0; i < 3; i++) {
                    ImageCache.loadImage(i, i + 33);
                }
                ImageCache.loadImage(3, 61);
                break;
            case 5:
                // Images for the pause list, which resumeGame() releases again.
                ImageCache.loadImage(0, 55);
                ImageCache.loadImage(1, 56);
                subState = 0;
                subCursor = 0;
                break;
            case 6:
                // The ending text box sits below the picture, from y 160 with a height of 140, and
                // starts animating at once.
                waitCounter = 0;
                for (i = 0; i < 20; i++) {
                    ImageCache.releaseImage(i);
                }
                ImageCache.loadImage(0, 60);
                textBox.reset();
                textBox.setBounds(4, 160, NumberUtil.screenWidth - 8, 
                    NumberUtil.screenHeight - 180, 20);
                textBox.setText(helpLines[4]);
                textBox.show();
                textBox.start(3, 1);
                break;
            case 8:
                // Stores the interrupted state for the resume prompt to return to.
                prevState = arg;
                break;
            case 9:
                // The target is recorded first so that drawState(9) and the wipe's end both know
                // it, then it is prepared without being made current.
                nextState = arg;
                setState(nextState, false, nextArg, 0);
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isMainTransition) {
            GameCanvas.state = newState;
        }
    }

    // 每帧绘制
    protected final void paint(Graphics g) {
        try {
            // Drawing helpers read the static graphics field, so it must be set before any of them
            // runs.
            graphics = g;
            g.setFont(font);
            // Requests garbage collection on any frame where free heap is below 250000 bytes.
            if (Runtime.getRuntime().freeMemory() < 250000L) {
                System.gc();
            }
            // The banner is painted after the state so it stays on top.
            drawState(GameCanvas.state);
            MessageBanner.getInstance().paint(graphics, font);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("paint error=" + e.toString());
        }
    }

    /**
     * Draws one state. State 9 calls this again with nextState so the wipe overlays the incoming
     * screen that setState has already prepared.
     */
    private void drawState(int shownState) {
        switch (shownState) {
        case 1:
            ImageCache.fillClipColor(graphics);
            ImageCache.drawImageAnchored(graphics, 0, 0, 0, 0);
            // The second splash image blinks: it shows while frame is 4, 5 or 6, three ticks out
            // of every seven.
            if (frame > 3) {
                ImageCache.drawImageAnchored(graphics, 1, 
                    NumberUtil.screenWidth / 2, NumberUtil.screenHeight - 5, 
                    Graphics.BOTTOM | Graphics.HCENTER);
            }
            break;
        case 2:
            // Screens 2 and 3 show the held left or right arrow; screen 15 draws the records box
            // over the menu; screen 6 replaces the whole menu with the text screen.
            switch (screenState) {
            case 0:
            case 4:
            case 5:
            case 7:
            case 11:
                drawBackground();
                drawMenuItems(0, 0);
                break;
            case 2:
                drawBackground();
                drawMenuItems(1, 0);
                break;
            case 3:
                drawBackground();
                drawMenuItems(0, 1);
                break;
            case 6:
                drawMessageBox();
                break;
            case 15:
                drawBackground();
                drawMenuItems(0, 1);
                drawMenuFrame();
                ImageCache.drawImageRegion(graphics, 2, 313, 0, 47, 15, 0, 
                    NumberUtil.screenWidth / 2, originY + 38, 
                    Graphics.TOP | Graphics.HCENTER);
                ImageCache.drawImageRegion(graphics, 2, 360, 0, 61, 15, 0, 
                    NumberUtil.screenWidth / 2, originY + 89, 
                    Graphics.TOP | Graphics.HCENTER);
                // The digit rows are centered on their count: three digits start at (240 - 30) / 2
                // = 105 and sit at 105, 115 and 125, each cut from slot 80 at source x digit * 8.
                for (int j = 0; j < bestScoreDigitCount; j++) {
                    ImageCache.drawImageRegion(graphics, 80, bestScoreDigits[j] << 3, 
                        0, 8, 12, 0, 
                        (NumberUtil.screenWidth - 10 * bestScoreDigitCount) / 2 + j * 10, 
                        originY + 63, 0);
                }
                for (int j = 0; j < bestLevelDigitCount; j++) {
                    ImageCache.drawImageRegion(graphics, 80, bestLevelDigits[j] << 3, 
                        0, 8, 12, 0, 
                        (NumberUtil.screenWidth - 10 * bestLevelDigitCount) / 2 + j * 10, 
                        originY + 114, 0);
                }
                break;
            case 8:
            case 12:
                drawBackground();
                // Row labels come from slot 86 at source y j * 15. Rows 0..2 add an on/off icon
                // from source y 60 at x 0 or 15; vibration uses x 0 when on, and the mute flags
                // use x 15 when muted, so x 0 means enabled for all three.
                for (int j = 0; j <= shownItems; j++) {
                    ImageCache.drawImageRegion(graphics, 86, 0, j * 15, 31, 
                        15, 0, 90, menuY + j * 30, 0);
                    if (j == 0) {
                        ImageCache.drawImageRegion(graphics, 86, 
                            SoundPlayer.musicMuted ? 15 : 0, 60, 15, 15, 
                            0, 130, menuY + j * 30, 0);
                    }
                    if (j == 1) {
                        ImageCache.drawImageRegion(graphics, 86, 
                            SoundPlayer.effectsMuted ? 15 : 0, 60, 15, 15, 
                            0, 130, menuY + j * 30, 0);
                    }
                    if (j == 2) {
                        ImageCache.drawImageRegion(graphics, 86, 
                            vibrateOn ? 0 : 15, 60, 15, 15, 0, 130, 
                            menuY + j * 30, 0);
                    }
                }
                // The pointer appears once all rows are in and sways: 56 - frame / 3 gives x 56,
                // 55 or 54 over the frame cycle.
                if (shownItems == 3) {
                    ImageCache.drawImageAnchored(graphics, 85, 
                        56 - frame / 3, menuY + 2 + 30 * selection, 0);
                }
                break;
            case 9:
                graphics.setColor(0);
                graphics.fillRect(0, 0, NumberUtil.screenWidth, NumberUtil.screenHeight);
                graphics.setColor(255, 255, 255);
                // The exit prompt centers one line and puts two labels in the bottom-left and
                // bottom-right corners, 2 px above the bottom edge.
                graphics.drawString(helpLines[5], 
                    (NumberUtil.screenWidth - font.stringWidth(helpLines[5])) / 2, 
                    (NumberUtil.screenHeight - font.getHeight()) / 2, 0);
                graphics.drawString(helpLines[6], 1, 
                    NumberUtil.screenHeight - font.getHeight() - 2, 0);
                graphics.drawString(helpLines[7], 
                    NumberUtil.screenWidth - font.stringWidth(helpLines[7]) - 1, 
                    NumberUtil.screenHeight - font.getHeight() - 2, 0);
                break;
            case 20:
            case 21:
                drawBackground();
                for (int j = 0; j <= shownItems; j++) {
                    ImageCache.drawImageRegion(graphics, 4, 
                        optionLayouts[j][0], optionLayouts[j][1], 
                        optionLayouts[j][2], optionLayouts[j][3], 0, 
                        90, menuY + j * 30, 0);
                }
                if (shownItems == 3) {
                    ImageCache.drawImageAnchored(graphics, 85, 
                        56 - frame / 3, menuY + 2 + 30 * selection, 0);
                }
                break;
            default:
                break;
            }
            break;
        case 3:
            drawGame();
            break;
        case 4:
            ImageCache.drawImageAnchored(graphics, 0, 0, 0, 0);
            // Only caves 0..caveIndex are drawn, so the map shows progress up to the current cave,
            // while all seven pictures in slots 100..106 are drawn above their caves.
            for (int j = 0; j <= caveIndex; j++) {
                ImageCache.drawImageRegion(graphics, 2, 
                    caveSrc[j][0], caveSrc[j][1], 
                    caveSrc[j][2], caveSrc[j][3], 0, 
                    cavePos[j][0], cavePos[j][1], 0);
            }
            for (int j = 0; j < 7; j++) {
                ImageCache.drawImageAnchored(graphics, j + 100, 
                    cavePos[j][0] + caveSrc[j][2] / 2, 
                    cavePos[j][1] - 5, 
                    Graphics.BOTTOM | Graphics.HCENTER);
            }
            switch (stage) {
            case 0:
                // The marker bobs above the current cave: 2 * frame / 3 gives 0, 0, 1, 2, 2, 3, 4,
                // so it rises by up to 4 px.
                ImageCache.drawImageAnchored(graphics, 1, 
                    cavePos[caveIndex][0] + caveSrc[caveIndex][2] / 2, 
                    cavePos[caveIndex][1] - 15 - 2 * frame / 3, 
                    Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case 1:
                ImageCache.drawImageAnchored(graphics, 1, 
                    cavePos[caveIndex][0] + caveSrc[caveIndex][2] / 2, 
                    cavePos[caveIndex][1] - 15 - 2 * frame / 3, 
                    Graphics.BOTTOM | Graphics.HCENTER);
                // The slot 3 image is anchored to the bottom-right corner before the dialog is
                // painted over the band.
                ImageCache.drawImageAnchored(graphics, 3, 
                    NumberUtil.screenWidth, NumberUtil.screenHeight, 
                    Graphics.RIGHT | Graphics.BOTTOM);
                Dialog.getInstance().paint(graphics);
                break;
            default:
                break;
            }
            break;
        case 5:
            switch (subState) {
            case 0:
                drawGame();
                drawMenuFrame();
                // Five rows 20 px apart start at originY + 34 (112 with originY 78); the selected
                // row gets the slot 1 pointer 15 px left of its label.
                for (int j = 0; j < 5; j++) {
                    ImageCache.drawImageRegion(graphics, 0, 
                        uiRects[j][0], uiRects[j][1], 
                        uiRects[j][2], uiRects[j][3], 0, 
                        (NumberUtil.screenWidth - uiRects[j][2]) / 2, 
                        originY + j * 20 + 34, 0);
                    if (subCursor == j) {
                        ImageCache.drawImageAnchored(graphics, 1, 
                            (NumberUtil.screenWidth - uiRects[j][2]) / 2 - 15, 
                            originY + j * 20 + 34 + 3, 0);
                    }
                }
                break;
            case 1:
            case 2:
                drawMessageBox();
                break;
            case 3:
                drawGame();
                graphics.setColor(0, 0, 0);
                // The band is 130 px tall and centered: top = (320 - 130) / 2 = 95, with white
                // lines at 95 and 225 and rows at 105, 135, 165 and 195.
                int top = (NumberUtil.screenHeight - 130) / 2;
                graphics.fillRect(0, top, NumberUtil.screenWidth, 130);
                graphics.setColor(255, 255, 255);
                graphics.drawLine(0, top, NumberUtil.screenWidth, top);
                graphics.drawLine(0, top + 130, NumberUtil.screenWidth, top + 130);
                for (int j = 0; j < 4; j++) {
                    ImageCache.drawImageRegion(graphics, 86, 0, j * 15, 31, 15, 
                        0, 90, top + 10 + j * 30, 0);
                    if (j == 0) {
                        ImageCache.drawImageRegion(graphics, 86, 
                            SoundPlayer.musicMuted ? 15 : 0, 60, 15, 15, 
                            0, 130, top + 10 + j * 30, 0);
                    }
                    if (j == 1) {
                        ImageCache.drawImageRegion(graphics, 86, 
                            SoundPlayer.effectsMuted ? 15 : 0, 60, 15, 15, 
                            0, 130, top + 10 + j * 30, 0);
                    }
                    if (j == 2) {
                        ImageCache.drawImageRegion(graphics, 86, 
                            vibrateOn ? 0 : 15, 60, 15, 15, 0, 130, 
                            top + 10 + j * 30, 0);
                    }
                }
                ImageCache.drawImageAnchored(graphics, 85, 
                    56 - frame / 3, top + 10 + 2 + 30 * subCursor, 0);
                break;
            case 4:
                drawGame();
                drawMenuFrame();
                // Row j uses uiRects[j + 5]; since subCursor is only 1 or 2 in this sub-screen,
                // row 0 never gets the pointer.
                for (int j = 0; j < 3; j++) {
                    ImageCache.drawImageRegion(graphics, 0, 
                        uiRects[j + 5][0], uiRects[j + 5][1], 
                        uiRects[j + 5][2], uiRects[j + 5][3], 0, 
                        (NumberUtil.screenWidth - uiRects[j + 5][2]) / 2, 
                        originY + 55 + j * 20, 0);
                    if (subCursor == j) {
                        ImageCache.drawImageAnchored(graphics, 1, 
                            (NumberUtil.screenWidth - uiRects[j + 5][2]) / 2 - 15, 
                            originY + j * 20 + 55 + 3, 0);
                    }
                }
                break;
            default:
                break;
            }
            break;
        case 6:
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, NumberUtil.screenWidth, NumberUtil.screenHeight);
            // The ending picture is drawn at y 50, above the text box that starts at y 160.
            ImageCache.drawImageAnchored(graphics, 0, 0, 50, 0);
            textBox.paint(graphics);
            break;
        case 8:
            // Resume prompt shown after hideNotify; only confirm leaves it.
            ImageCache.fillClipColor(graphics);
            graphics.setColor(255, 255, 255);
            graphics.drawString(pressKeyText, 
                (NumberUtil.screenWidth - font.stringWidth(pressKeyText)) / 2, 
                NumberUtil.screenHeight / 2, 0);
            break;
        case 9:
            // Draws the target state first so the wipe is painted over it.
            drawState(nextState);
            WipeEffect.getInstance().paint(graphics);
            break;
        default:
            break;
        }
    }

    private void drawMenuFrame() {
        // Builds the frame from slot 83 drawn four times, at offsets 0 and 73 across and 0 and 82
        // down from the origin: plain at top-left and with transform codes 2, 1 and 3 at the other
        // corners.
        ImageCache.drawImageAnchored(graphics, 83, originX, originY, 0);
        ImageCache.drawImageTransformed(graphics, 83, originX + 73, originY, 2, 0);
        ImageCache.drawImageTransformed(graphics, 83, originX, originY + 82, 1, 0);
        ImageCache.drawImageTransformed(graphics, 83, originX + 73, originY + 82, 3, 0);
    }

    // 暂停游戏
    public final void pauseGame() {
        // Skipped while already on the resume prompt, so prevState keeps the interrupted state
        // instead of becoming 8; playback is stopped, and the music rule in run() only asks it to
        // play again in the splash, menu and map states.
        if (GameCanvas.state != 8) {
            SoundPlayer.instance.stopPlayback();
            setState(8, true, GameCanvas.state, 0);
        }
    }

    // 隐藏事件
    protected final void hideNotify() {
        // Leaving the screen always sends the game to the resume prompt.
        this.pauseGame();
    }

    protected final void showNotify() {
        // Showing the canvas starts the loop if it is not already running; it does not leave state
        // 8 by itself.
        this.startThread();
    }

    public final void startThread() {
        // Only the first call starts a thread; later calls do nothing while the flag stays set.
        if (!started) {
            started = true;
            new Thread(this).start();
        }
    }

    private void drawGame() {
        // Needs game to be non-null; states 3 and 5 draw it as the base layer.
        this.game.paint(graphics);
    }

    // 存档相关方法
    private boolean loadGateData() {
        // Every field is zeroed first, so a missing record leaves a clean new-game state.
        gaugeB = 0;
        gaugeA = 0;
        score = 0;
        bestLevel = 0;
        bestScore = 0;
        level = 0;
        gate = 0;
        byte[] data = ResourceStore.loadRecord("kmzpsd");
        System.out.println(" iGate="+gate+" iLevel="+level);
        if(data==null) {
        	return false;
        }
        // Layout: byte 0 is gate, byte 1 is level, then little-endian 16-bit pairs at 2/3
        // bestScore, 4/5 bestLevel, 6/7 score, 8/9 gaugeA and 10/11 gaugeB. & 0xff keeps each byte
        // unsigned, so bytes 0xC8 and 0x01 read as 200 + 256 = 456.
        gate = data[0]&0xff;
        level = data[1]&0xff;
        System.out.println(" iGate="+gate+" iLevel="+level);
        bestScore = data[2]&0xff;
        bestScore += (data[3] &0xff) << 8;
        
        bestLevel = data[4]&0xff;
        bestLevel += (data[5]&0xff) << 8;

        score = data[6]&0xff;
        score += (data[7]&0xff) << 8;
        
        gaugeA = data[8]&0xff;
        gaugeA += (data[9]&0xff) << 8;
        
        gaugeB = data[10]&0xff;
        gaugeB += (data[11]&0xff) << 8;
        
        // A record with gate and level both 0 counts as no save; the start-options screen uses
        // this to turn continue into a new run.
        if(gate == 0 && level ==0) {
        	return false;
        }else {
        	return true;
        }
}

    public final boolean saveData() {
        // Writes the same layout into a 20-byte buffer whose bytes 12..19 stay zero. The casts
        // keep only the low 8 bits of gate and level and the low 16 bits of the rest, so a score
        // of 70000 reads back as 4464.
        byte[] data = new byte[20];
        System.out.println(" save         iGAte="+gate+" iLevel="+level);
        data[0] = (byte)gate;
        data[1] = (byte)level;
        data[2] = (byte)bestScore;
        data[3] = (byte)(bestScore >> 8);
        data[4] = (byte)bestLevel;
        data[5] = (byte)(bestLevel >> 8);
        data[6] = (byte)score;
        data[7] = (byte)(score >> 8);
        data[8] = (byte)gaugeA;
        data[9] = (byte)(gaugeA >> 8);
        data[10] = (byte)gaugeB;
        data[11] = (byte)(gaugeB >> 8);
        return ResourceStore.saveRecord("kmzpsd", data);
    }

    public final void saveMaxData() {
        // Reads the stored record and rewrites only bytes 2..5, so the progress saved earlier
        // stays as it was; with no record a zeroed 20-byte buffer is written, so progress then
        // reads back as no save.
        byte[] data = ResourceStore.loadRecord("kmzpsd");
        if (data == null) {
            data = new byte[20];
        }
        System.out.println(" max  iGAte="+gate+" iLevel="+level);
        data[2] = (byte)bestScore;
        data[3] = (byte)(bestScore >> 8);
        data[4] = (byte)bestLevel;
        data[5] = (byte)(bestLevel >> 8);
        ResourceStore.saveRecord("kmzpsd", data);
    }
}
