/*
 * Shows a framed text box on a MIDP Graphics canvas, with an optional portrait that slides in
 * beside it, and steps through a chain of text rows. open picks the row table and text source for
 * the mode. selectState copies the chosen row into current, and showPage hands that row's line to
 * the MessageBox. The host calls update once per tick with the pressed key and paint each frame;
 * update moves state from portrait loading (0) through sliding (1) to reading (2). advance follows
 * each row's next column until it is 0 and then sets finished, which like state is static and so
 * shared by every user of the single instance.
 */
import javax.microedition.lcdui.Graphics;

public final class Dialog
{
    /**
     * Set to false by open and to true by close or by advance at the end of a chain; paint and
     * update do nothing while it is true, so callers can poll it to learn the dialog is over.
     */
    public static boolean finished;
    private static Dialog instance = null;
    /**
     * Row index into storyTable or tipTable of the row being shown; advance overwrites it with
     * that row's third column.
     */
    private int nextId;
    private byte[] storyFirstRows = { 0, 19, 31, 41, 50, 58, 69 };
    /**
     * File number per chapter, indexed in step with storyFirstRows, so chapter 1 reads
     * /dia/d2.kmz.
     */
    private byte[] storyFileIds = { 0, 2, 4, 6, 8, 10, 12 };
    
    // Each row: row in portraits, text line index, next row (0 ends the dialog)
    private int[][] storyTable = {
                    { 1, 0, 1 }, { 2, 1, 2 }, { 1, 2, 3 }, { 3, 3, 4 }, { 1, 4, 5 }, { 2, 5, 6 }, { 7, 6, 7 },
                    { 0, 7, 8 }, { 9, 8, 9 }, { 9, 9, 10 }, { 0, 10, 11 }, { 1, 11, 12 }, { 2, 12, 13 }, { 1, 13, 14 }, { 0, 14, 0 }, { 3, 0, 16 }, { 1, 1, 0 }, { 3, 2, 18 }, { 2, 3, 0 },
                    { 1, 0, 20 }, { 2, 1, 21 }, { 1, 2, 22 }, { 4, 3, 23 }, { 0, 4, 24 }, { 8, 5, 25 }, { 2, 6, 26 }, { 1, 7, 0 }, { 4, 0, 28 }, { 1, 1, 0 }, { 4, 2, 30 }, { 2, 3, 0 },
                    { 5, 0, 32 }, { 2, 1, 33 }, { 1, 2, 34 }, { 0, 3, 35 }, { 5, 4, 36 }, { 2, 5, 0 }, { 5, 0, 38 }, { 1, 1, 0 }, { 5, 2, 40 }, { 2, 3, 0 },
                    { 1, 0, 42 }, { 2, 1, 43 }, { 0, 2, 44 }, { 6, 3, 45 }, { 1, 4, 0 }, { 6, 0, 47 }, { 1, 1, 0 }, { 6, 2, 49 }, { 2, 3, 0 },
                    { 2, 0, 51 }, { 1, 1, 52 }, { 7, 2, 53 }, { 2, 3, 54 }, { 0, 4, 0 }, { 7, 0, 56 }, { 2, 1, 57 }, { 1, 2, 0 }, { 2, 0, 59 }, { 1, 1, 60 }, { 2, 2, 61 }, { 7, 3, 62 },
                    { 8, 4, 63 }, { 1, 5, 64 }, { 0, 6, 65 }, { 2, 7, 66 }, { 0, 8, 0 }, { 8, 0, 68 }, { 2, 1, 0 }, { 2, 0, 70 }, { 1, 1, 71 }, { 2, 2, 72 }, { 8, 3, 73 },
                    { 7, 4, 0 }, { 9, 0, 75 }, { 1, 1, 0 }, { 9, 2, 77 }, { 2, 3, 78 }, { 9, 4, 0 }, { 10, 0, 80 }, { 1, 1, 81 },
                    { 1, 2, 82 }, { 10, 3, 83 }, { 1, 4, 84 }, { 0, 5, 0 }, { 1, 6, 0 }, { 1, 7, 0 }, { 1, 8, 0 }, { 10, 0, 0 }, { 1, 1, 90 }, { 1, 2, 0 }, { 1, 3, 92 }, { 1, 4, 93 }, { 1, 5, 0 }, { 1, 6, 0 }, 
                    { 1, 7, 0 }, { 1, 8, 0 }, { 10, 0, 98 }, { 1, 1, 99 }, { 1, 2, 0 }, { 10, 3, 101 }, { 1, 4, 0 }, { 1, 5, 103 }, { 10, 6, 104 }, { 0, 7, 0 }
    };

    // Each row: portrait image number, draw transform, side it slides in from
    private int[][] portraits =  {{0, 0, 0}, {8, 0, 0}, {9, 0, 0}, {1, 0, 1}, {2, 0, 1}, {3, 2, 1}, 
             {4, 2, 1}, {5, 2, 1}, {6, 2, 1}, {7, 2, 1}, {9, 2, 1}
            };
    
    /**
     * Rows in the same three-column form as storyTable, used in modes 2 and 3, where the middle
     * column indexes the tips lines instead of a story file.
     */
    private int[][] tipTable =  {{1, 28, 1}, {2, 29, 2}, {1, 30, 0}, {1, 18, 0},
            {2, 18, 0}, {1, 2, 6}, {2, 3, 7}, {0, 4, 8}, {0, 5, 0},  
            {6, 31, 10}, {2, 32, 11}, {1, 33, 0}, {8, 34, 13}, {2, 35, 0}
            };

    
    /**
     * 0 draws only the frame; 1 and 4 take text from a /dia/d file, 2 and 3 from tips, 5 from the
     * cached lesson lines.
     */
    private int mode;
    /**
     * Fixed cache slots, 90 for the frame image and 91 for whichever portrait is loaded; update
     * reloads slot 91 for every row that has a portrait.
     */
    private static int portraitImageId;
    private static int borderImageId;
    /**
     * 0 waits to load the portrait, 1 slides it, 2 shows text; showPage resets it to 0 for each
     * new row.
     */
    private static int state;
    /**
     * Counts slide steps up to 4; slideX moves by slideStep each tick, a quarter of the portrait
     * width, so four steps cover the whole width.
     */
    private int stepCount;
    private int slideX;
    private int slideStep;
    /**
     * Idle ticks on a fully shown page; at waitLimit (40) the page or row advances without a key
     * press.
     */
    private int waitTicks;
    private int waitLimit;
    private MessageBox panel;
    private String[] lines;
    private String[] tips;
    private String[] lessonLines;
    /**
     * Copy of the shown row: portrait row, text line, next row.
     */
    private int[] current;
    /**
     * Frame geometry from open: x, y, width and height, then derived values; entries 7 and 8 are
     * the count of 12-pixel side tiles and the leftover height, 9 and 10 the same for the top and
     * bottom edges.
     */
    private int[] layout;
    
    /**
     * Loads the frame image and the tip lines once; getInstance creates the single instance on
     * first use.
     */
    public Dialog()
    {
        this.lessonLines = null;
        this.waitLimit = 40;
        Dialog.borderImageId = 90;
        ImageCache.loadImageFromPath(Dialog.borderImageId, "/dialog.png");
        Dialog.portraitImageId = 91;
        this.current = new int[3];
        this.tips = ResourceStore.getInstance().readLines("/dia/tip.kmz");
    }
    
    public static Dialog getInstance() {
        if (Dialog.instance == null) {
            Dialog.instance = new Dialog();
        }
        return Dialog.instance;
    }
    
    /**
     * Starts a dialog in the given box; in mode 1 nextId is a chapter index, in modes 2 to 5 a
     * table row. textIndex picks the file number in modes 4 and 5 and, in mode 3, replaces the
     * row's tip line when it is not negative. An exception is printed and leaves the dialog as far
     * as it got.
     */
    public final void open(final int mode, final int nextId, final int textIndex, final int x, final int y, final int width, final int height) {
        try {
            this.mode = mode;
            // Only mode 0 keeps an existing panel; every other mode starts with a fresh
            // MessageBox, as does any open after close, because close clears the panel.
            if (mode != 0 || this.panel == null) {
                this.panel = new MessageBox();
            }
            this.layout = new int[11];
            this.layout[0] = x;
            this.layout[1] = y;
            this.layout[2] = width;
            this.layout[3] = height;
            this.layout[4] = (height - 6) / 30;
            this.layout[5] = (height - 6) % 30;
            this.layout[6] = ImageCache.getImageWidth(Dialog.borderImageId) - 4;
            // Side edges leave 6 pixels at each end for the corners, top and bottom edges 7; with
            // height 60 and width 100 that gives 4 side tiles with 0 left over and 7 edge tiles
            // with 2 left over, since 100 - 14 = 86 = 7 * 12 + 2.
            this.layout[7] = (height - 12) / 12;
            this.layout[8] = (height - 12) % 12;
            this.layout[9] = (width - 14) / 12;
            this.layout[10] = (width - 14) % 12;
            Dialog.finished = false;
            Dialog.state = 0;
            this.lines = null;
            switch (this.mode) {
                // Chapter 2, for example, reads /dia/d4.kmz and starts at row 31.
                case 1: {
                    this.lines = ResourceStore.getInstance().readLines("/dia/d" + this.storyFileIds[nextId] + ".kmz");
                    this.nextId = this.storyFirstRows[nextId];
                    break;
                }
                
                case 4:
                	this.lines = ResourceStore.getInstance().readLines("/dia/d" + textIndex + ".kmz");
                	this.nextId = nextId;
                	break;
                case 2:
                case 3: {
                    this.nextId = nextId;
                    break;
                }
                
                case 5: {
                    // Lesson lines are read once and kept across opens, so a different textIndex
                    // has no effect until releaseLessonLines clears them.
                    if (this.lessonLines == null) {
                        this.lessonLines = ResourceStore.getInstance().readLines("/dia/t" + textIndex + ".kmz");
                    }
                    this.nextId = nextId;
                    break;
                }
            }
            this.selectState(textIndex);
            this.showPage();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Copies the three columns of row nextId into current, from storyTable in modes 1, 4 and 5 and
     * from tipTable in modes 2 and 3; mode 0 leaves current as it was. A tipLine of -1, as advance
     * passes, keeps the row's own line in mode 3.
     */
    private void selectState(final int tipLine) {
        switch (this.mode) {
            case 1:
            case 4:
            case 5: {	
            for (int i = 0; i < 3; ++i) {
                      this.current[i] = this.storyTable[this.nextId][i];
             }
                    break;
            }   
            case 2: {
                    for (int j = 0; j < 3; ++j) {
                                this.current[j] = this.tipTable[this.nextId][j];
                    }
                break;
            }
                
            case 3: {
                for (int k = 0; k < 3; ++k) {
                    this.current[k] = this.tipTable[this.nextId][k];
                }
                if (tipLine >= 0) {
                    this.current[1] = tipLine;
                }
                break;
            }
        }
        for (int l = 0; l < 3; ++l) {
            System.out.println("i=" + l + " iCurrent[i]=" + this.current[l] + " iNextId=" + this.nextId);
        }
    }
    
    /**
     * Resets state and the idle counter so update reloads the portrait for the new row, then
     * places the panel 7 pixels in from each side and 5 from top and bottom, and gives it the
     * row's line from the text set chosen by mode.
     */
    private void showPage() {
        final int line = this.current[1];
        Dialog.state = 0;
        this.waitTicks = 0;
        this.panel.show();
        this.panel.setColor(255, 255, 255);
        this.panel.setBounds(this.layout[0] + 7, this.layout[1] + 5, this.layout[2] - 14, this.layout[3] - 10, 10);
       	
        switch (this.mode) {
            case 1: 
            case 4: {
                this.panel.setText(this.lines[line]);
                break;
            }
            
            case 2:
            case 3: {
                this.panel.setText(this.tips[line]);
                break;
            }
            
            case 5: {
                this.panel.setText(this.lessonLines[line]);
                break;
            }
        }
        this.panel.start(1, 0);
    }
    
    /**
     * The portrait appears only after update has loaded it (state above 0) and only when the row's
     * portrait column is not 0; it is drawn before the frame, so the frame covers it where they
     * overlap.
     */
    public final void paint(final Graphics graphics) {
        if (Dialog.finished) {
            return;
        }
        if (this.mode == 0) {
            this.drawFrame(graphics);
            return;
        }
        if (Dialog.state == 3) {
            return;
        }
        if (Dialog.state > 0 && this.current[0] > 0) {
            if (this.portraits[this.current[0]][1] == 0) {
                // The last argument 36 equals Graphics.BOTTOM | Graphics.LEFT, and y is the top of
                // the frame.
                ImageCache.drawImageAnchored(graphics, Dialog.portraitImageId, this.slideX, this.layout[1], 36);
            }
            else {
                ImageCache.drawImageTransformed(graphics, Dialog.portraitImageId, this.slideX, this.layout[1], this.portraits[this.current[0]][1], 36);
            }
        }
        this.drawFrame(graphics);
        this.panel.paint(graphics);
    }
    
    /**
     * Frees the portrait slot and drops text, layout and panel; finished makes paint and update
     * return at once, so they do not touch the cleared fields until open runs again.
     */
    public final void close() {
        ImageCache.releaseImage(Dialog.portraitImageId);
        this.lines = null;
        this.layout = null;
        this.panel = null;
        Dialog.finished = true;
    }
    
    public final void releaseLessonLines() {
        this.lessonLines = null;
    }
    
    /**
     * Called once per tick with the pressed key code; keys 5 and 3 skip ahead while text is shown.
     */
    public final void update(final int key) {
        if (Dialog.finished) {
            return;
        }
        switch (Dialog.state) {
            case 0: {
                if (this.mode > 0) {
                    // A portrait column of 0 means no portrait, so text starts at once.
                    if (this.current[0] > 0) {
                        this.stepCount = 0;
                        ImageCache.loadImageFromPath(Dialog.portraitImageId, "/man" + this.portraits[this.current[0]][0] + ".png");
                        final int width = ImageCache.getImageWidth(Dialog.portraitImageId);
                        // Side 0 starts the portrait fully left of the frame and moves it right;
                        // any other side starts at the frame's right edge and moves left. A
                        // 64-pixel portrait steps 16, so after four ticks it rests at x, or from
                        // the right at x + width - 64.
                        if (this.portraits[this.current[0]][2] == 0) {
                            this.slideStep = width / 4;
                            this.slideX = this.layout[0] - width;
                        }
                        else {
                            this.slideStep = -width / 4;
                            this.slideX = this.layout[0] + this.layout[2];
                        }
                        Dialog.state = 1;
                        return;
                    }
                    Dialog.state = 2;
                    return;
                }
                break;
            }
            
            case 1: {
                // The fifth tick after loading only switches to state 2.
                if (this.stepCount < 4) {
                    this.slideX += this.slideStep;
                    ++this.stepCount;
                    return;
                }
                Dialog.state = 2;
                return;
            }
            
            case 2: {
                // A key turns the page if the panel has more; otherwise it moves to the next row
                // or ends the dialog.
                if (key == 5 || key == 3) {
                    if (this.panel.hasNext()) {
                        this.panel.nextPage();
                        return;
                    }
                    this.advance();
                    return;
                }
                else {
                    // Without a key, the text animation runs first; only after it ends do idle
                    // ticks count toward waitLimit.
                    if (this.panel.isAnimating()) {
                        this.panel.animate();
                        return;
                    }
                    if (this.waitTicks >= this.waitLimit) {
                        this.waitTicks = 0;
                        if (this.panel.hasNext()) {
                            this.panel.nextPage();
                            return;
                        }
                        this.advance();
                        return;
                    }
                    else {
                        ++this.waitTicks;
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * A next column of 0 ends the dialog, so row 0 can be a starting row but is never reached
     * through advance.
     */
    private void advance() {
        if (this.current[2] > 0) {
            this.nextId = this.current[2];
            this.selectState(-1);
            this.showPage();
            return;
        }
        Dialog.finished = true;
    }
    
    /**
     * Fills the inside black 3 pixels in, tiles the side edges with 4 x 12 pieces from the image's
     * left column and the top and bottom edges with 12 x 4 pieces from column 11, adds a partial
     * piece for any remainder, then draws the 7 x 6 corners last; the right corners reuse the left
     * pieces with transform 2.
     */
    private void drawFrame(final Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(this.layout[0] + 3, this.layout[1] + 3, this.layout[2] - 6, this.layout[3] - 6);
        for (int i = 0; i < this.layout[7]; ++i) {
            ImageCache.drawImageRegion(graphics, Dialog.borderImageId, 0, 0, 4, 12, 0, this.layout[0], this.layout[1] + 6 + i * 12, 0);
            ImageCache.drawImageRegion(graphics, Dialog.borderImageId, 0, 0, 4, 12, 0, this.layout[0] + this.layout[2] - 4, this.layout[1] + 6 + i * 12, 0);
        }
        if (this.layout[8] > 0) {
            ImageCache.drawImageRegion(graphics, Dialog.borderImageId, 0, 0, 4, this.layout[8], 0, this.layout[0], this.layout[1] + 6 + 12 * this.layout[7], 0);
            ImageCache.drawImageRegion(graphics, Dialog.borderImageId, 0, 0, 4, this.layout[8], 0, this.layout[0] + this.layout[2] - 4, this.layout[1] + 6 + 12 * this.layout[7], 0);
        }
        for (int j = 0; j < this.layout[9]; ++j) {
            ImageCache.drawImageRegion(graphics, Dialog.borderImageId, 11, 0, 12, 4, 0, this.layout[0] + 7 + j * 12, this.layout[1], 0);
            ImageCache.drawImageRegion(graphics, Dialog.borderImageId, 11, 8, 12, 4, 0, this.layout[0] + 7 + j * 12, this.layout[1] + this.layout[3] - 4, 0);
        }
        if (this.layout[10] > 0) {
            ImageCache.drawImageRegion(graphics, Dialog.borderImageId, 11, 0, this.layout[10], 4, 0, 7 + this.layout[0] + 12 * this.layout[9], this.layout[1], 0);
            ImageCache.drawImageRegion(graphics, Dialog.borderImageId, 11, 8, this.layout[10], 4, 0, 7 + this.layout[0] + 12 * this.layout[9], this.layout[1] + this.layout[3] - 4, 0);
        }
        ImageCache.drawImageRegion(graphics, Dialog.borderImageId, 4, 0, 7, 6, 0, this.layout[0], this.layout[1], 0);
        ImageCache.drawImageRegion(graphics, Dialog.borderImageId, 4, 6, 7, 6, 0, this.layout[0], this.layout[1] + this.layout[3], 36);
        ImageCache.drawImageRegion(graphics, Dialog.borderImageId, 4, 0, 7, 6, 2, this.layout[0] + this.layout[2], this.layout[1], 24);
        ImageCache.drawImageRegion(graphics, Dialog.borderImageId, 4, 6, 7, 6, 2, this.layout[0] + this.layout[2], this.layout[1] + this.layout[3], 40);
    }
}
