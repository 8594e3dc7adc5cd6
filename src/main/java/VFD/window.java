/*
 * Keeps a character grid for one window of a line display and turns it into byte commands written
 * through a LineDisplay object, whose writes can fail with jssc's SerialPortException. setST
 * stores text in the windowData cells, handling wrapping, CR and LF, right-to-left reordering and
 * two-cell wide characters, but sends nothing. outputdata then writes each changed, visible run of
 * cells and keeps cmpdata as the copy of what was last sent. scrollText, the four marquee tasks
 * and the blink task move or hide cells by rewriting each cell's display row, column and show
 * flag, and then rely on outputdata to draw them. Setcommport must be called before any of these
 * methods, because every write and every lock goes through vfddisplay, and the timer tasks share
 * this object's fields with callers under that one lock.
 */
package VFD;

import java.io.UnsupportedEncodingException;
import java.text.Bidi;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jpos.LineDisplayConst;

import jssc.SerialPortException;

/**
 * Coordinates come in two kinds here. A cell's index in windowData follows window coordinates,
 * row-major and counted from startRow and startColumn. Each cell's own startRow and startColumn
 * fields hold its current 0-based display position after any scroll or marquee offset. Position
 * commands add 1 to these display values before sending them.
 */
class window {

    /**
     * Display row and column, 0-based, of the viewport's top-left corner. setST takes startR and
     * startC in these same coordinates, so before any scrolling a cell in window row r sits on
     * display row startRow + r.
     */
    final int startRow;
    final int startColumn;
    final int ViewRow;   // view area rows
    final int ViewColumn; // view area columns
    final int windowRow; // set data area rows
    final int windowColumn; // set data area columns
    final int DeviceRows;
    final int DeviceColumns;
    /**
     * One processData per window cell, stored row-major at index (row - startRow) * windowColumn +
     * (column - startColumn), plus one spare empty cell at the end. That spare keeps the t + 1
     * look-ahead in outputdata and the blink task inside the array when t is the last real cell,
     * and it presents a hidden, empty neighbour there. For a 2 x 20 window the grid uses indices
     * 0..39 and index 40 is the spare.
     */
    processData windowData[]; // window data
    /**
     * setST moves these to the position where the next character would go, but only while
     * CursorUpdate is true. They start at the viewport's top-left corner.
     */
    int CursorColumn;
    int CursorRow;
    boolean CursorUpdate; // false: no update cursor position, true: update cursor position
    int CursorType;
    /**
     * Chooses the branch in marqueestart. A value other than the four direction constants makes
     * marqueestart do nothing.
     */
    int MarqueeType;
    /**
     * The marquee tasks compare this only with DISP_MF_PLACE. Every other value, including the
     * default DISP_MF_WALK, takes their walk branch.
     */
    int MarqueeFormat;		 //0: non marquee format,1:marquee format
    /**
     * Both are delays in milliseconds passed to Timer.schedule. MarqueeUnitWait comes before the
     * first marquee step and between steps. MarqueeRepeatWait comes after a finished pass, before
     * the next pass starts.
     */
    int MarqueeUnitWait;
    int MarqueeRepeatWait;
    int InterCharacterWait;
    /**
     * How many rows and columns scrollText has moved a window that is larger than its viewport.
     * For non-negative amounts, scrollrow stays in 0..windowRow - ViewRow and scrollcol in
     * 0..windowColumn - ViewColumn, because scrollText ignores any step that would leave that
     * range. setST subtracts these offsets to get each new cell's display position.
     */
    int scrollrow;
    int scrollcol;
    private LineDisplay vfddisplay;
    /**
     * Milliseconds between blink phases. Each blinkdataTask run schedules the next run this far
     * ahead.
     */
    int BlinkRate;
    /**
     * Timers that run the blink and marquee steps. Each task schedules its successor on the same
     * timer after it finishes. A task checks for a null field before rescheduling, so setting the
     * field to null ends the chain.
     */
    private Timer blinkt;
    private Timer marqueet;
    /**
     * True between blinkstart and blinkstop. blinkstart does nothing while it is set, and the
     * blink task stops rescheduling once it is false.
     */
    boolean blinkflag;
    /**
     * True while a marquee runs. While it is set, outputdata resends every cell and does not copy
     * windowData into cmpdata. The marquee tasks therefore keep computing positions from the
     * layout that was shown before the marquee began.
     */
    boolean marqueeflag;
    /**
     * Same size as windowData. It holds what outputdata last sent for each cell, and a difference
     * in text or group id marks a cell for resending. setST resets it to empty cells when the
     * window shifts up, so that every shifted cell counts as changed.
     */
    private processData cmpdata[]; // compare window data
    private static boolean Debug = false;
    /**
     * Step counters for the marquee tasks. marqueestart sets them, and each task resets them when
     * a pass ends.
     */
    private int marqueeCol;
    private int marqueeRow;
    /**
     * True during the blink phase in which blinking cells are drawn as spaces. The left marquee
     * skips outputdata while it is true.
     */
    private boolean blinkblack;
    /**
     * Boundary of the part revealed so far in the place-format reveal phases. It moves by one row
     * or column per step.
     */
    private int tempviewcol;
    private int tempviewrow;
    boolean chrowflag;
    boolean reverseFlag;
    /**
     * Selects the text encoding for every write. 998 gives US-ASCII; 997 gives UTF-16LE, with a
     * five-byte prefix in most places; 932, 9320 and 10001 give Shift_JIS; any other number n uses
     * the Java charset named "Cpn", so the default 437 becomes Cp437. A number with no such
     * charset makes getBytes throw UnsupportedEncodingException, which is printed, and that write
     * is skipped.
     */
    private int CharacterSet;
    int jumpCol;
    /**
     * Picks the fourth byte of the prefix written before UTF-16LE text. It also makes marqueestart
     * hand left and right marquees to CommandScroll instead of a timer.
     */
    private boolean flag0f;
    /**
     * Set by setST when writing past the last row shifts the window up. The next run written by
     * outputdata or by the blink task first blanks the whole viewport and then clears this flag,
     * so it takes effect once.
     */
    private boolean clearFlag;
    /**
     * Either flag makes the next outputdata resend every visible cell instead of only the changed
     * ones. outputdata clears both at its end, so each request covers exactly one call.
     */
    private boolean scrollTextFlag;
    private boolean refreshWindowFlag;
    /**
     * Turns on two-cell handling. setST gives every character that isHalfWidth rejects two
     * adjacent cells, and outputdata sends two bytes per cell.
     */
    private boolean fullwidthchar;
    /**
     * Makes setST reorder the text with bidiReorder and fill cells leftward from the start column.
     */
    private boolean righttoleft;

    /**
     * Both arrays get windowRow * windowColumn + 1 empty cells, each with group id -1 and not
     * shown. The cursor starts at the viewport's top-left corner. vfddisplay is still null here,
     * so Setcommport must run before any output. Example: a viewport at (0, 0) with a 2 x 20 view
     * and a 2 x 40 window gives arrays of 81 cells.
     */
    public window(int viewportRow, int viewportColumn, int viewportHeight,
            int viewportWidth, int windowHeight, int windowWidth, int DeviceRow, int DeviceColumn) {
        startRow = viewportRow;	//window top left position (row,column) 
        startColumn = viewportColumn;
        ViewRow = viewportHeight;
        ViewColumn = viewportWidth;
        windowRow = windowHeight;
        windowColumn = windowWidth;
        DeviceRows = DeviceRow;
        DeviceColumns = DeviceColumn;
        ///current cursor position		
        CursorColumn = startColumn;
        CursorRow = startRow;
        CursorUpdate = true;
        CursorType = 0;
        MarqueeType = LineDisplayConst.DISP_MT_NONE;
        MarqueeFormat = LineDisplayConst.DISP_MF_WALK;
        MarqueeUnitWait = 500;
        MarqueeRepeatWait = 500;
        InterCharacterWait = 0;
        scrollrow = 0;
        scrollcol = 0;
        BlinkRate = 500;
        blinkflag = false;
        marqueeflag = false;
        blinkblack = false;
        // The extra element is the spare cell that sits past the grid, as described at windowData.
        windowData = new processData[windowRow * windowColumn + 1];
        cmpdata = new processData[windowRow * windowColumn + 1];
        if(Debug) System.out.println("WindowRow:" + windowRow + " WindowCol:" + windowColumn + " startRow:" + startRow + " startCol:"
                + startColumn + " viewRows:" + ViewRow + " viewColumns:" + ViewColumn);
        //Default data
        for (int t = 0; t < cmpdata.length; t++) {
            // Each slot gets its own object because later code changes cell fields in place. A
            // single shared instance would let a change to one cell show up in every other cell.
            processData tempWprocess = new processData("", false, false, -1, -1, -1, false, false);
            processData tempCprocess = new processData("", false, false, -1, -1, -1, false, false);
            windowData[t] = tempWprocess;
            cmpdata[t] = tempCprocess;
        }
        jumpCol = 0;
        CharacterSet = 437;
        clearFlag = false;
        chrowflag = false;
        scrollTextFlag = false;
        refreshWindowFlag = false;
        flag0f = false;
        fullwidthchar = false;
        righttoleft = false;
    }

    public void setRighttoleft(boolean flag) {
        righttoleft = flag;
    }

    public void setfullwidthchar(boolean flag) {
        fullwidthchar = flag;
    }

    /**
     * Requests a full resend: the next outputdata writes every visible cell, not only those that
     * differ from cmpdata.
     */
    public void setRefreshWindow(boolean flag) {
        refreshWindowFlag = flag;
    }

    public int getCursorColumn() {
        return CursorColumn;
    }

    public int getCursorRow() {
        return CursorRow;
    }

    public void setCharacterSet(int setting) {
        CharacterSet = setting;
    }

    public void setflag0f(boolean flag) {
        this.flag0f = flag;
    }

    /**
     * Empties every cell in both arrays, so the next outputdata has nothing to send until setST
     * fills cells again. It then blanks each viewport row on the device: it sends the non-reverse
     * command, moves to the row's first column and writes ViewColumn spaces in the current
     * encoding. Unlike the other blanking code here, the 997 branch sends its UTF-16LE spaces
     * without the five-byte prefix.
     */
    public void clearText() {
        for (int i = 0; i < windowData.length; i++) {
            processData tempWprocess = new processData("", false, false, -1, -1, -1, false, false);
            processData tempCprocess = new processData("", false, false, -1, -1, -1, false, false);
            windowData[i] = tempWprocess;
            cmpdata[i] = tempCprocess;
        }
        if(Debug) System.out.println("ViewRow: " + ViewRow + "  startRow: " + startRow);
        for (int i = startRow; i < ViewRow + startRow; i++) {
            // Position command that takes a 1-based column and row, built from the 0-based
            // viewport coordinates. For startColumn 0 and row 1 it carries 1 and 2.
            byte[] sendCommand = {0x1f, 0x24, (byte) (startColumn + 1), (byte) (i + 1)};

            try {
                // The display object is the lock shared with the timer tasks. Holding it keeps a
                // row's non-reverse command, position command and spaces together, so no marquee
                // or blink step can write between them.
                synchronized (vfddisplay) {
                    // The same three-byte command with 0x00 is sent wherever a run is not
                    // reversed. Sending it here keeps the blanks from being drawn in the reverse
                    // setting of the last run.
                    byte[] commandByte = {0x1f, 0x72, 0x00};
                    vfddisplay.writeBytes(commandByte);
                    vfddisplay.writeBytes(sendCommand);
                    // A new char array holds only '\0' characters, so replacing them gives
                    // ViewColumn spaces; for a 20-column view that is 20 spaces.
                    String space = new String(new char[ViewColumn]).replace("\0", " ");
                    if (CharacterSet == 998) {
                        vfddisplay.writeBytes(space.getBytes("US-ASCII"));
                    } else if (CharacterSet == 997) {
                        vfddisplay.writeBytes(space.getBytes("UTF-16LE"));
                    } else if (CharacterSet == 932 || CharacterSet == 9320 || CharacterSet == 10001) {
                        vfddisplay.writeBytes(space.getBytes("Shift_JIS"));
                    } else {
                        vfddisplay.writeBytes(space.getBytes("Cp" + Integer.toString(CharacterSet)));
                    }
                }
            } catch (SerialPortException e) {
                // Write and encoding failures are only printed. The loop goes on with the next
                // row, and the cell arrays are already empty whatever happens on the device.
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    // reorders the text for right-to-left output
    private String bidiReorder(String inputST) {
        // Returns the text in the order setST writes it, which is leftward from the start column.
        // Text without right-to-left characters takes the first branch: each word is reversed, but
        // words and spaces keep their order. For example, "ab cd" becomes "ba dc", which setST
        // lays out leftward so that it reads "cd ab" on screen. Text that needs bidi is split into
        // directional runs by java.text.Bidi and rebuilt in the second branch.
        String final_ST = "";
        if (inputST == null || !Bidi.requiresBidi(inputST.toCharArray(), 0, inputST.length())) {
            // no bidi needed: reverse each word, keep the spaces between them
            StringBuilder string_temp = new StringBuilder();
            // Holds the reversed words and the space runs in their original order. The join loop
            // below stops at the first null slot.
            String[] new_string = new String[256];
            int i = 0;
            // itemp is where the current word starts, and j is one past the last letter seen so
            // far. A word is closed when a space follows letters, or when the text ends.
            int itemp = 0;
            int j = 0;
            int index = 0;
            for (i = 0; i < inputST.length(); i++) {
                char char_temp = inputST.charAt(i);
                if(Debug) System.out.println("startIndex:" + itemp + " endIndex:" + j + " i: " + i + " char: " + char_temp);
                // Spaces collect in string_temp and are emitted as one run when the next letter
                // arrives, so the run stays between the two words it separated. Tracing "ab cd":
                // the space at index 2 closes "ab" as "ba", and the letter at index 3 then flushes
                // " ".
                if (char_temp == ' ') {
                    string_temp.append(char_temp);
                    if (j > itemp) {
                        new_string[index] = new StringBuilder(inputST.substring(itemp, j)).reverse().toString();
                        index++;
                    }
                    itemp = i + 1;
                } else {
                    // A letter first flushes any waiting space run, so that run lands after the
                    // previous reversed word in new_string.
                    if (string_temp.length() > 0) {
                        new_string[index] = string_temp.toString();
                        index++;
                    }
                    string_temp.setLength(0);
                    j = i + 1;
                }
            }
            if (Debug) System.out.println("startIndex:" + itemp + " endIndex:" + j);
            // The last word has no following space to close it, so it is closed here. In "ab cd",
            // this turns "cd" into "dc".
            if (j > itemp) {
                new_string[index] = new StringBuilder(inputST.substring(itemp, j)).reverse().toString();
                index++;
            }
            // Concatenates the pieces in order; the first empty slot marks the end of what was
            // stored.
            for (i = 0; i < new_string.length; i++) {
                if (new_string[i] == null) {
                    break;
                } else {
                    final_ST = final_ST + new_string[i];
                }
            }
        } else {
            // DIRECTION_DEFAULT_LEFT_TO_RIGHT takes the paragraph direction from the first strong
            // character, and uses left to right when the text has none.
            Bidi bidi = new Bidi(inputST, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
            if (Debug) System.out.println("Bidi debug: " + bidi.toString());
            // One entry per directional run: its embedding level, and the substring between its
            // start and limit.
            byte[] levels = new byte[bidi.getRunCount()];
            String[] strings = new String[levels.length];
            StringBuilder strings1;
            strings1 = new StringBuilder();

            for (int index = 0; index < levels.length; index++) {
                int startPos = bidi.getRunStart(index);
                int endPos = bidi.getRunLimit(index);
                int byte_level = bidi.getRunLevel(index);
                String string = inputST.substring(startPos, endPos);

                levels[index] = (byte) byte_level;
                strings[index] = string;

            }
            // The copy keeps the runs in logical order. reorderVisually rearranges the strings
            // array but leaves levels as it is, so afterwards levels[p] no longer belongs to
            // strings[p].
            String strings_clone[] = strings.clone();
            for (int test = 0; test < strings.length; test++) {
                if (Debug) System.out.println("Data:" + strings[test]);
            }
            // Puts the run strings into visual left-to-right order according to their levels.
            Bidi.reorderVisually(levels, 0, strings, 0, levels.length);
            for (int test = 0; test < levels.length; test++) {
                if (Debug) System.out.println("abyte:" + levels[test]);
            }

            //Join the runs back together
            for (int p = 0; p < strings.length; p++) {
                byte byteNewLevel = levels[p];
                // Finds each visual run's real level by matching its text against the logical
                // copy. When two runs have identical text, the level of the first match is used.
                for (int k = 0; k < strings_clone.length; k++) {
                    if (strings_clone[k].equals(strings[p])) {
                        byteNewLevel = levels[k];
                        break;
                    }
                }
                // Even levels are left-to-right runs. Such a run is reversed character by
                // character, with '(' and ')' swapped so each parenthesis keeps its opening or
                // closing role after the reversal; for example, "(ab)" becomes "(ba)". Odd,
                // right-to-left runs are appended unchanged.
                if ((byteNewLevel & 1) != 1) {

                    int startIndex = 0;
                    for (int i1 = strings[p].length() - 1; i1 >= 0; i1--) {
                        if (Debug) System.out.println("astring: " + strings[p]);
                        char char_obj = strings[p].charAt(i1);
                        if (char_obj == '(') {
                            char_obj = ')';
                        } else if (char_obj == ')') {
                            char_obj = '(';
                        }
                        if (Debug) System.out.println("startIndex:" + startIndex + " i: " + p + " i1: " + i1 + " char: " + char_obj);
                        strings1.append(char_obj);
                    }
                } else {

                    strings1.append(strings[p]);
                    if (Debug) System.out.println("detect flag");
                }
            }


            final_ST = strings1.toString();


        }
        return final_ST;
    }

    /**
     * Stores datalength characters of inputST as cells, starting at window position (startR,
     * startC), and sends nothing; outputdata must be called afterwards to show them. datalength
     * must not exceed inputST.length(), after reordering when righttoleft is set, since every
     * index below it is read with charAt. Each new cell copies blink and reverse. id becomes the
     * group id of the cells on the first row, and each later row gets a new random id.
     */
    public void setST(String inputST, int datalength, boolean blink, boolean reverse,
            int startR, int startC, int id) {
        // Current write position in display coordinates. It advances per character and ends up as
        // the cursor position.
        int tempRow = startR;
        int tempCol = startC;
        // Set when a wide character does not fit in the current row. It forces the wrap test at
        // the top of the loop on the next pass.
        boolean changerowflag = false;

        if (righttoleft) {
            if(Debug) System.out.println("tempCol:" + tempCol);
            // **************Begin of BIDI Code*************************
            
            inputST = bidiReorder(inputST);

            // *************** end of BIDI Code **********************
            if(Debug) System.out.println("bidi:" + inputST);
            if (Debug) System.out.println("newST length: " + inputST.length());
            // Right-to-left layout: characters fill cells from startC toward startColumn, one cell
            // each. Wide characters get no two-cell handling in this path.
            for (int i = 0; i < datalength; i++) {

                // Moving left past the first window column wraps to the last column of the next
                // row. Example: with startColumn 0 and windowColumn 20, writing at column 0 leaves
                // tempCol at -1, so the next character goes to column 19 one row down.
                if (tempCol < startColumn) { //next line
                    tempRow++;

                    // Writing below the last window row keeps tempRow on that row and shifts the
                    // whole window up by one row instead.
                    if (tempRow == windowRow + startRow) {
                        tempRow--;
                        // Shift up by one row. Cell t takes the non-empty cell one row below it,
                        // index t + windowColumn, with its display row reduced by 1 and its
                        // visibility rechecked against the viewport. The last row is emptied, and
                        // a one-row window is emptied completely. cmpdata is reset to empty cells
                        // so outputdata treats every shifted cell as changed, and clearFlag makes
                        // outputdata blank the viewport first. Example: with windowColumn 20 and
                        // windowRow 2, cell 5 takes cell 25 and cells 20..39 become empty.
                        for (int t = 0; t < windowRow * windowColumn; t++) {
                            processData tempprocess = new processData("", false, false, -1, -1, -1, false, false);
                            cmpdata[t] = tempprocess;
                            if (windowRow > 1) {
                                if (t < (windowRow - 1) * windowColumn) {
                                    if (windowData[windowColumn + t].groupid != -1) {
                                        processData temp = new processData(windowData[windowColumn + t].signalST,
                                                windowData[windowColumn + t].blinkflag, windowData[windowColumn + t].reverseflag,
                                                windowData[windowColumn + t].startRow - 1, windowData[windowColumn + t].startColumn,
                                                windowData[windowColumn + t].groupid, windowData[windowColumn + t].showFlag, windowData[windowColumn + t].fullwidthFlag);
                                        if (((temp.startRow < (ViewRow + startRow)) & (temp.startColumn < (ViewColumn + startColumn)) & (temp.startColumn >= startColumn) & (temp.startRow >= startRow))) {
                                            temp.showFlag = true;

                                        } else {
                                            temp.showFlag = false;
                                        }

                                        windowData[t] = temp;
                                    }
                                } else {
                                    windowData[t] = tempprocess;
                                }
                            } else {
                                windowData[t] = tempprocess;
                            }
                        }

                        clearFlag = true;

                    }
                    // Each new row starts a new group with a random id from 1 to 100. outputdata
                    // ends a run where the group changes, so one row's text is written separately
                    // from the next.
                    int groupid = (int) ((Math.random() * 100) + 1);
                    tempCol = startColumn + windowColumn - 1; //change to last column
                    id = groupid;

                }
                // CR moves to the window's first column without changing rows, and it takes no
                // cell. With CursorUpdate set, the cursor follows at once.
                if (inputST.charAt(i) == 0x0d) {     //CR
                    if(Debug) System.out.println("Back to column startColumn.");
                    tempCol = startColumn;
                    if (CursorUpdate == true) {
                        CursorColumn = tempCol;
                        CursorRow = tempRow;
                    }
                } else if (inputST.charAt(i) == 0x0a) { //LF
                    if(Debug) System.out.println("Change Row.");
                    tempRow++;
                    if (tempRow == windowRow + startRow) { // from first row
                        tempRow = startRow;
                    }
                    if (CursorUpdate == true) {
                        CursorColumn = tempCol;
                        CursorRow = tempRow;
                    }
                } else {
                    // A cell is hidden when its scrolled position falls below or to the right of
                    // the viewport. It is still stored, with showFlag false, so a later scroll can
                    // bring it into view. Its position fields get tempRow - scrollrow and tempCol
                    // - scrollcol, its display position under the current scroll.
                    if ((tempRow - scrollrow) > ((ViewRow - 1) + startRow) | (tempCol - scrollcol) > (ViewColumn - 1) + startColumn) {
                        processData tempData = new processData(inputST.substring(i, i + 1), blink, reverse, tempRow - scrollrow, tempCol - scrollcol, id, false, false);
                        // The index uses unscrolled window coordinates. An existing cell is
                        // replaced only if its text, blink flag or reverse flag differs. An
                        // identical cell keeps its object, so its group id and position fields
                        // stay as they were.
                        if (windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn] != null) {
                            if (!windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn].signalST.equals(tempData.signalST)) {
                                windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn] = tempData;
                            } else {
                                if ((windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn].blinkflag != tempData.blinkflag)
                                        | (windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn].reverseflag != tempData.reverseflag)) {
                                    windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn] = tempData;
                                }
                            }
                        } else {
                            windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn] = tempData;
                        }
                    } else {
                        processData tempData = new processData(inputST.substring(i, i + 1), blink, reverse, tempRow - scrollrow, tempCol - scrollcol, id, true, false);
                        if (windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn] != null) {
                            if (!windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn].signalST.equals(tempData.signalST)) {
                                windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn] = tempData;
                            } else {
                                if ((windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn].blinkflag != tempData.blinkflag)
                                        | (windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn].reverseflag != tempData.reverseflag)) {
                                    windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn] = tempData;
                                }
                            }
                        } else {
                            windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn] = tempData;
                        }
                    }
                    tempCol--;
                }
            }
            // Leaves the cursor where the next character would go, which is one cell to the left
            // of the last character written.
            if (CursorUpdate == true) {
                CursorColumn = tempCol;
                CursorRow = tempRow;
            }
            return;
        }




        // Left-to-right layout: one cell per character, or two cells for a wide character when
        // fullwidthchar is set.
        for (int i = 0; i < datalength; i++) {

            // Wraps when the column passes the window's last column, or when a wide character did
            // not fit. Example: with startColumn 0 and windowColumn 20, writing at column 19
            // leaves tempCol at 20, so the next character goes to column 0 of the next row.
            if (tempCol == windowColumn + startColumn | changerowflag == true) { //next line
                tempRow++;
                if (tempRow == windowRow + startRow) {
                    tempRow--;
                    // Same one-row shift as in the right-to-left path. Rows move up, the last row
                    // is emptied, cmpdata is reset and clearFlag is set, so the next output
                    // redraws the whole viewport.
                    for (int t = 0; t < windowRow * windowColumn; t++) {
                        processData tempprocess = new processData("", false, false, -1, -1, -1, false, false);
                        cmpdata[t] = tempprocess;
                        if (windowRow > 1) {
                            if (t < (windowRow - 1) * windowColumn) {
                                if (windowData[windowColumn + t].groupid != -1) {
                                    processData temp = new processData(windowData[windowColumn + t].signalST,
                                            windowData[windowColumn + t].blinkflag, windowData[windowColumn + t].reverseflag,
                                            windowData[windowColumn + t].startRow - 1, windowData[windowColumn + t].startColumn,
                                            windowData[windowColumn + t].groupid, windowData[windowColumn + t].showFlag, windowData[windowColumn + t].fullwidthFlag);
                                    if (((temp.startRow < (ViewRow + startRow)) & (temp.startColumn < (ViewColumn + startColumn)) & (temp.startColumn >= startColumn) & (temp.startRow >= startRow))) {
                                        temp.showFlag = true;

                                    } else {
                                        temp.showFlag = false;
                                    }

                                    windowData[t] = temp;
                                }
                            } else {
                                windowData[t] = tempprocess;
                            }
                        } else {
                            windowData[t] = tempprocess;
                        }
                    }
                    clearFlag = true;
                }
                // New random group id from 1 to 100 for the cells of the new row. The wrap also
                // returns tempCol to the first window column.
                int groupid = (int) ((Math.random() * 100) + 1);
                tempCol = startColumn; //change to first column
                id = groupid;
                // Cleared here so that a wrap forced by a wide character happens only once.
                changerowflag = false;
            }

            if (inputST.charAt(i) == 0x0d) {     //CR
                if(Debug) System.out.println("Back to column startColumn.");
                tempCol = startColumn;
                if (CursorUpdate == true) {
                    CursorColumn = tempCol;
                    CursorRow = tempRow;
                }
            } else if (inputST.charAt(i) == 0x0a) { //LF
                if(Debug) System.out.println("Change Row.");
                tempRow++;
                if (tempRow == windowRow + startRow) { // from first row
                    tempRow = startRow;
                }
                if (CursorUpdate == true) {
                    CursorColumn = tempCol;
                    CursorRow = tempRow;
                }
            } else if (fullwidthchar & (!isHalfWidth(inputST.charAt(i)))) {
                // Not enough room for both cells: the flag is set and i is stepped back, so the
                // same character is handled again at the start of the next row. Example: with
                // windowColumn 20, startColumn 0 and tempCol 19, the test 19 + 2 > 20 holds, so
                // the character moves to column 0 one row down.
                if ((tempCol + 2) > windowColumn + startColumn) {
                    changerowflag = true;
                    i--;
                } else {
                    // Visibility is decided once for the whole pair. Both halves hold the same
                    // character, the second one column to the right, and both are marked
                    // fullwidth, which outputdata and scrollText rely on to treat them as a unit.
                    if (((tempRow - scrollrow) > (ViewRow - 1 + startRow)) | (tempCol + 2 - scrollcol) > (ViewColumn - 1 + startColumn)) {
                        processData tempData1 = new processData(inputST.substring(i, i + 1), blink, reverse, tempRow - scrollrow, tempCol - scrollcol, id, false, true);
                        processData tempData2 = new processData(inputST.substring(i, i + 1), blink, reverse, tempRow - scrollrow, tempCol - scrollcol + 1, id, false, true);
                        // Replacement follows the same rule as for single cells, judged on the
                        // first half only. When it applies, both halves are written together.
                        if (windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn] != null) {
                            if (!windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn].signalST.equals(tempData1.signalST)) {
                                windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn] = tempData1;
                                windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn + 1] = tempData2;
                            } else {
                                if ((windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn].blinkflag != tempData1.blinkflag)
                                        | (windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn].reverseflag != tempData1.reverseflag)) {
                                    windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn] = tempData1;
                                    windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn + 1] = tempData2;
                                }
                            }
                        } else {
                            windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn] = tempData1;
                            windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn + 1] = tempData2;
                        }
                    } else {
                        processData tempData1 = new processData(inputST.substring(i, i + 1), blink, reverse, tempRow - scrollrow, tempCol - scrollcol, id, true, true);
                        processData tempData2 = new processData(inputST.substring(i, i + 1), blink, reverse, tempRow - scrollrow, tempCol - scrollcol + 1, id, true, true);
                        if (windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn] != null) {
                            if (!windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn].signalST.equals(tempData1.signalST)) {
                                windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn] = tempData1;
                                windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn + 1] = tempData2;
                            } else {
                                if ((windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn].blinkflag != tempData1.blinkflag)
                                        | (windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn].reverseflag != tempData1.reverseflag)) {
                                    windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn] = tempData1;
                                    windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn + 1] = tempData2;
                                }
                            }
                        } else {
                            windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn] = tempData1;
                            windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn + 1] = tempData2;
                        }
                    }
                    // Advances past both cells of the pair.
                    tempCol = tempCol + 2;
                }

            } else {
                // Same hidden-or-shown split and replacement rule as in the right-to-left path,
                // but the column then moves right.
                if (((tempRow - scrollrow) > (ViewRow - 1 + startRow)) | (tempCol - scrollcol) > (ViewColumn - 1 + startColumn)) {
                    processData tempData = new processData(inputST.substring(i, i + 1), blink, reverse, tempRow - scrollrow, tempCol - scrollcol, id, false, false);
                    if (windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn] != null) {
                        if (!windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn].signalST.equals(tempData.signalST)) {
                            windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn] = tempData;
                        } else {
                            if ((windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn].blinkflag != tempData.blinkflag)
                                    | (windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn].reverseflag != tempData.reverseflag)) {
                                windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn] = tempData;
                            }
                        }
                    } else {
                        windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn] = tempData;
                    }
                } else {
                    processData tempData = new processData(inputST.substring(i, i + 1), blink, reverse, tempRow - scrollrow, tempCol - scrollcol, id, true, false);
                    if (windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn] != null) {
                        if (!windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn].signalST.equals(tempData.signalST)) {
                            windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn] = tempData;
                        } else {
                            if ((windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn].blinkflag != tempData.blinkflag)
                                    | (windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn].reverseflag != tempData.reverseflag)) {
                                windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn] = tempData;
                            }
                        }
                    } else {
                        windowData[((tempRow - startRow) * windowColumn) + tempCol - startColumn] = tempData;
                    }
                }
                tempCol++;
            }

        }
        // The final cursor is the cell after the last character written. A column equal to
        // windowColumn + startColumn means the next character will wrap.
        if (CursorUpdate == true) {
            CursorColumn = tempCol;
            CursorRow = tempRow;
        }
    }

    /**
     * Moves the window content by amount rows or columns in the given direction and blanks the
     * viewport, but draws nothing. It only updates each cell's display position and show flag and
     * sets scrollTextFlag, so the next outputdata resends every visible cell. When the window is
     * no larger than the viewport in that direction, the step drops the row or column at the
     * leading edge and moves the rest by one, ignoring amount. Unknown directions do nothing.
     */
    public void scrollText(int direction, int amount) {
        switch (direction) {
            case LineDisplayConst.DISP_ST_UP:
                synchronized (vfddisplay) {
                    // When the window is no taller than the viewport, there is nothing hidden to
                    // scroll to. Its first row is dropped and every other row moves up one, whatever
                    // amount is.
                    if (windowRow <= ViewRow) {
                        scrollTextFlag = true;
                        for (int i = 0; i < windowRow * windowColumn; i++) {
                            // Cells on the viewport's top display row are emptied, and every other
                            // non-empty cell moves up one display row.
                            if (windowData[i].startRow == startRow) {
                                processData tempprocess = new processData("", false, false, -1, -1, -1, false, false);
                                windowData[i] = tempprocess;
                            } else if (windowData[i].startRow != -1) {
                                if (windowData[i].startRow > 0) {
                                    windowData[i].startRow--;
                                }
                            }
                        }
                        // Blanks the viewport with raw 0x20 bytes, one per column, rather than the
                        // encoded spaces used in the left and right cases.
                        try {
                            byte[] commandByte = {0x1f, 0x72, 0x00};
                            vfddisplay.writeBytes(commandByte);
                            for (int i = startRow; i < ViewRow + startRow; i++) {
                                byte[] sendCommand = {0x1f, 0x24, (byte) (startColumn + 1), (byte) (i + 1)};
                                vfddisplay.writeBytes(sendCommand);
                                for (int times = 0; times < ViewColumn; times++) {
                                    vfddisplay.writeByte((byte) (0x20));
                                }
                            }
                        } catch (SerialPortException e) {
                            e.printStackTrace();
                        }
                        break;
                    } else {
                        // The step is taken only if the new offset still fits. With windowRow 4,
                        // ViewRow 2 and scrollrow 0, an amount of 1 or 2 is accepted, while 3 is
                        // ignored and leaves everything unchanged.
                        if ((windowRow - ViewRow) - (scrollrow + amount) >= 0) {
                            scrollrow = scrollrow + amount;
                            scrollTextFlag = true;
                            for (int i = 0; i < windowRow * windowColumn; i++) {
                                // Every cell, including empty ones, shifts up by amount. A cell is
                                // shown only if it lands inside the viewport rows.
                                windowData[i].startRow = windowData[i].startRow - amount;
                                if (((windowData[i].startRow < (ViewRow + startRow)) & windowData[i].startRow >= startRow)) {
                                    windowData[i].showFlag = true;
                                } else {
                                    windowData[i].showFlag = false;
                                }
                            }
                            try {
                                byte[] commandByte = {0x1f, 0x72, 0x00};
                                vfddisplay.writeBytes(commandByte);
                                for (int i = startRow; i < ViewRow + startRow; i++) {
                                    // Same blanking as the short-window case, one position command
                                    // and ViewColumn raw spaces per viewport row.
                                    byte[] sendCommand = {0x1f, 0x24, (byte) (startColumn + 1), (byte) (i + 1)};
                                    vfddisplay.writeBytes(sendCommand);
                                    for (int times = 0; times < ViewColumn; times++) {
                                        vfddisplay.writeByte((byte) (0x20));
                                    }
                                }
                            } catch (SerialPortException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                }
            case LineDisplayConst.DISP_ST_DOWN:
                synchronized (vfddisplay) {
                    // The offset decreases only while it stays at 0 or above, and the cell rows
                    // are shifted only together with it.
                    if (windowRow > ViewRow) {
                        // Down is refused at offset 0 and whenever the step would take the offset
                        // below 0. From scrollrow 2, an amount of 1 or 2 works, while 3 is
                        // ignored.
                        if ((scrollrow > 0) && ((scrollrow - amount) >= 0)) {
                            scrollrow = scrollrow - amount;
                            scrollTextFlag = true;
                            for (int i = 0; i < windowRow * windowColumn; i++) {
                                // Cells move down by amount and are shown only inside the viewport
                                // rows, mirroring the up step.
                                windowData[i].startRow = windowData[i].startRow + amount;
                                if (((windowData[i].startRow < (ViewRow + startRow)) & windowData[i].startRow >= startRow)) {
                                    windowData[i].showFlag = true;
                                } else {
                                    windowData[i].showFlag = false;
                                }
                            }
                            try {
                                byte[] commandByte = {0x1f, 0x72, 0x00};
                                vfddisplay.writeBytes(commandByte);
                                for (int i = startRow; i < ViewRow + startRow; i++) {
                                    byte[] sendCommand = {0x1f, 0x24, (byte) (startColumn + 1), (byte) (i + 1)};
                                    vfddisplay.writeBytes(sendCommand);
                                    for (int times = 0; times < ViewColumn; times++) {
                                        vfddisplay.writeByte((byte) (0x20));
                                    }
                                }
                            } catch (SerialPortException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    } else {
                        scrollTextFlag = true;
                        for (int i = 0; i < windowRow * windowColumn; i++) {
                            // Cells on the window's bottom display row are emptied, and every
                            // other non-empty cell moves down one display row.
                            if (windowData[i].startRow == startRow + windowRow - 1) {
                                processData tempprocess = new processData("", false, false, -1, -1, -1, false, false);
                                windowData[i] = tempprocess;
                            } else if (windowData[i].startRow != -1) {
                                if (windowData[i].startRow < startRow + windowRow) {
                                    windowData[i].startRow++;
                                }
                            }
                        }
                        try {
                            byte[] commandByte = {0x1f, 0x72, 0x00};
                            vfddisplay.writeBytes(commandByte);
                            for (int i = startRow; i < ViewRow + startRow; i++) {
                                byte[] sendCommand = {0x1f, 0x24, (byte) (startColumn + 1), (byte) (i + 1)};
                                vfddisplay.writeBytes(sendCommand);
                                for (int times = 0; times < ViewColumn; times++) {
                                    vfddisplay.writeByte((byte) (0x20));
                                }
                            }
                        } catch (SerialPortException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            case LineDisplayConst.DISP_ST_LEFT:
                synchronized (vfddisplay) {
                    // Cells in display column 0 are emptied, both halves of a wide character
                    // together, and every other non-empty cell moves left one column. The test
                    // compares with 0, not with startColumn.
                    if (windowColumn <= ViewColumn) {
                        scrollTextFlag = true;
                        for (int i = 0; i < windowRow * windowColumn; i++) {
                            if (windowData[i].startColumn == 0) {
                                processData tempprocess = new processData("", false, false, -1, -1, -1, false, false);
                                // The same empty cell object goes into both slots of a wide pair,
                                // and the pre-increment makes the loop skip the second half.
                                if (windowData[i].fullwidthFlag) {
                                    windowData[i] = tempprocess;
                                    windowData[++i] = tempprocess;
                                } else {
                                    windowData[i] = tempprocess;
                                }
                            } else if (windowData[i].startColumn != -1) {
                                if (windowData[i].startColumn > 0) {
                                    windowData[i].startColumn--;
                                }
                            }
                        }
                        try {
                            byte[] commandByte = {0x1f, 0x72, 0x00};
                            vfddisplay.writeBytes(commandByte);
                            for (int i = startRow; i < ViewRow + startRow; i++) {
                                byte[] sendCommand = {0x1f, 0x24, (byte) (startColumn + 1), (byte) (i + 1)};
                                vfddisplay.writeBytes(sendCommand);
                                String space = new String(new char[ViewColumn]).replace("\0", " ");
                                if (CharacterSet == 998) {
                                    vfddisplay.writeBytes(space.getBytes("US-ASCII"));
                                } else if (CharacterSet == 997) {
                                    // For 997 the spaces go out behind a five-byte prefix: 0x1b,
                                    // 0x74, 0xff, then 0x0f or 0x0e depending on flag0f, then
                                    // 0x20. The array is two bytes longer than prefix plus text,
                                    // so two zero bytes follow the spaces.
                                    byte[] outstByte = space.getBytes("UTF-16LE");
                                    byte[] tempdata = new byte[outstByte.length + 7];
                                    tempdata[0] = 0x1b;
                                    tempdata[1] = 0x74;
                                    tempdata[2] = (byte) 0xff;

                                    if (flag0f) {
                                        tempdata[3] = 0x0f;
                                        tempdata[4] = 0x20;
                                    } else {
                                        tempdata[3] = 0x0e;
                                        tempdata[4] = 0x20;
                                    }
                                    System.arraycopy(outstByte, 0, tempdata, 5, outstByte.length);
                                    outstByte = tempdata;
                                    vfddisplay.writeBytes(outstByte);
                                } else if (CharacterSet == 932 || CharacterSet == 9320 || CharacterSet == 10001) {
                                    vfddisplay.writeBytes(space.getBytes("Shift_JIS"));
                                } else {
                                    vfddisplay.writeBytes(space.getBytes("Cp" + Integer.toString(CharacterSet)));
                                }
                            }
                        } catch (SerialPortException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        break;
                    } else {
                        // Same bounds rule as scrolling up: scrollcol + amount may not exceed
                        // windowColumn - ViewColumn. With windowColumn 40, ViewColumn 20 and
                        // scrollcol 15, an amount of 5 works and 6 is ignored.
                        if ((windowColumn - ViewColumn) - (scrollcol + amount) >= 0) {
                            scrollcol = scrollcol + amount;
                            scrollTextFlag = true;
                            for (int i = 0; i < windowRow * windowColumn; i++) {
                                // A wide pair moves as a unit. Both halves shift and share one
                                // visibility decision taken from the first half, and the index
                                // then skips the second half.
                                if (windowData[i].fullwidthFlag) {
                                    windowData[i].startColumn = windowData[i].startColumn - amount;
                                    windowData[i + 1].startColumn = windowData[i + 1].startColumn - amount;
                                    if (((windowData[i].startColumn < (ViewColumn + startColumn)) & windowData[i].startColumn >= startColumn)) {
                                        windowData[i].showFlag = true;
                                        windowData[i + 1].showFlag = true;
                                    } else {
                                        windowData[i].showFlag = false;
                                        windowData[i + 1].showFlag = false;
                                    }
                                    i++;
                                } else {
                                    windowData[i].startColumn = windowData[i].startColumn - amount;
                                    if (((windowData[i].startColumn < (ViewColumn + startColumn)) & windowData[i].startColumn >= startColumn)) {
                                        windowData[i].showFlag = true;
                                    } else {
                                        windowData[i].showFlag = false;
                                    }
                                }

                            }
                            try {
                                byte[] commandByte = {0x1f, 0x72, 0x00};
                                vfddisplay.writeBytes(commandByte);
                                for (int i = startRow; i < ViewRow + startRow; i++) {
                                    byte[] sendCommand = {0x1f, 0x24, (byte) (startColumn + 1), (byte) (i + 1)};
                                    vfddisplay.writeBytes(sendCommand);
                                    String space = new String(new char[ViewColumn]).replace("\0", " ");
                                    if (CharacterSet == 998) {
                                        vfddisplay.writeBytes(space.getBytes("US-ASCII"));
                                    } else if (CharacterSet == 997) {
                                        byte[] outstByte = space.getBytes("UTF-16LE");
                                        byte[] tempdata = new byte[outstByte.length + 7];
                                        tempdata[0] = 0x1b;
                                        tempdata[1] = 0x74;
                                        tempdata[2] = (byte) 0xff;
                                        if (flag0f) {
                                            tempdata[3] = 0x0f;
                                            tempdata[4] = 0x20;
                                        } else {
                                            tempdata[3] = 0x0e;
                                            tempdata[4] = 0x20;
                                        }
                                        System.arraycopy(outstByte, 0, tempdata, 5, outstByte.length);
                                        outstByte = tempdata;
                                        vfddisplay.writeBytes(outstByte);
                                    } else if (CharacterSet == 932 || CharacterSet == 9320 || CharacterSet == 10001) {
                                        vfddisplay.writeBytes(space.getBytes("Shift_JIS"));
                                    } else {
                                        vfddisplay.writeBytes(space.getBytes("Cp" + Integer.toString(CharacterSet)));
                                    }
                                }
                            } catch (SerialPortException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                }
            case LineDisplayConst.DISP_ST_RIGHT:
                synchronized (vfddisplay) {
                    // Cells whose display column equals windowColumn - 1 are emptied, with wide
                    // pairs emptied together, and every other non-empty cell moves right one
                    // column.
                    if (windowColumn <= ViewColumn) {
                        scrollTextFlag = true;
                        for (int i = 0; i < windowRow * windowColumn; i++) {
                            if (windowData[i].startColumn == windowColumn - 1) {
                                processData tempprocess = new processData("", false, false, -1, -1, -1, false, false);
                                if (windowData[i].fullwidthFlag) {
                                    windowData[i] = tempprocess;
                                    windowData[++i] = tempprocess;
                                } else {
                                    windowData[i] = tempprocess;
                                }
                            } else if (windowData[i].startColumn != -1) {
                                if (windowData[i].startColumn < windowColumn) {
                                    windowData[i].startColumn++;
                                }
                            }
                        }
                        try {
                            byte[] commandByte = {0x1f, 0x72, 0x00};
                            vfddisplay.writeBytes(commandByte);
                            for (int i = startRow; i < ViewRow + startRow; i++) {
                                byte[] sendCommand = {0x1f, 0x24, (byte) (startColumn + 1), (byte) (i + 1)};
                                vfddisplay.writeBytes(sendCommand);
                                for (int times = 0; times < ViewColumn; times++) {
                                    vfddisplay.writeByte((byte) (0x20));
                                }
                            }

                        } catch (SerialPortException e) {
                            e.printStackTrace();
                        }
                        break;
                    } else {
                        // The reverse of the left step; it needs scrollcol to stay at 0 or above.
                        // From scrollcol 3, amounts up to 3 work.
                        if (scrollcol > 0 && (scrollcol - amount) >= 0) {
                            scrollcol = scrollcol - amount;
                            scrollTextFlag = true;
                            // Cells shift right by amount, with wide pairs moved and shown as a
                            // unit as in the left step.
                            for (int i = 0; i < windowRow * windowColumn; i++) {
                                if (windowData[i].fullwidthFlag) {
                                    windowData[i].startColumn = windowData[i].startColumn + amount;
                                    windowData[i + 1].startColumn = windowData[i + 1].startColumn + amount;
                                    if (((windowData[i].startColumn < (ViewColumn + startColumn)) & windowData[i].startColumn >= startColumn)) {
                                        windowData[i].showFlag = true;
                                        windowData[i + 1].showFlag = true;
                                    } else {
                                        windowData[i].showFlag = false;
                                        windowData[i + 1].showFlag = false;
                                    }
                                    i++;
                                } else {
                                    windowData[i].startColumn = windowData[i].startColumn + amount;
                                    if (((windowData[i].startColumn < (ViewColumn + startColumn)) & windowData[i].startColumn >= startColumn)) {
                                        windowData[i].showFlag = true;
                                    } else {
                                        windowData[i].showFlag = false;
                                    }
                                }

                            }
                            try {
                                byte[] commandByte = {0x1f, 0x72, 0x00};
                                vfddisplay.writeBytes(commandByte);
                                for (int i = startRow; i < ViewRow + startRow; i++) {
                                    byte[] sendCommand = {0x1f, 0x24, (byte) (startColumn + 1), (byte) (i + 1)};
                                    vfddisplay.writeBytes(sendCommand);
                                    String space = new String(new char[ViewColumn]).replace("\0", " ");
                                    if (CharacterSet == 998) {
                                        vfddisplay.writeBytes(space.getBytes("US-ASCII"));

                                    } else if (CharacterSet == 997) {
                                        byte[] outstByte = space.getBytes("UTF-16LE");
                                        byte[] tempdata = new byte[outstByte.length + 7];
                                        tempdata[0] = 0x1b;
                                        tempdata[1] = 0x74;
                                        tempdata[2] = (byte) 0xff;

                                        if (flag0f) {
                                            tempdata[3] = 0x0f;
                                            tempdata[4] = 0x20;
                                        } else {
                                            tempdata[3] = 0x0e;
                                            tempdata[4] = 0x20;
                                        }
                                        System.arraycopy(outstByte, 0, tempdata, 5, outstByte.length);
                                        outstByte = tempdata;
                                        vfddisplay.writeBytes(outstByte);
                                    } else if (CharacterSet == 932 || CharacterSet == 9320 || CharacterSet == 10001) {
                                        vfddisplay.writeBytes(space.getBytes("Shift_JIS"));
                                    } else {
                                        vfddisplay.writeBytes(space.getBytes("Cp" + Integer.toString(CharacterSet)));
                                    }
                                }
                            } catch (SerialPortException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                }
            default:
                break;
        }

    }

    /**
     * Starts the marquee for MarqueeType. It sets marqueeflag and the step counters, then
     * schedules the first step on a new Timer after MarqueeUnitWait, and each step schedules the
     * next. With flag0f set, left and right marquees go to the device through CommandScroll and
     * marqueet is not set here. Because marqueeflag is set, outputdata resends every cell and
     * leaves cmpdata untouched for the whole run.
     */
    public void marqueestart() {
        switch (MarqueeType) {
            case LineDisplayConst.DISP_MT_UP:
                marqueeflag = true;
                // Up: marqueeRow starts at ViewRow. In place format, tempviewrow starts one row
                // below the top, so the first step shows only the top row.
                marqueeRow = ViewRow;
                tempviewrow = startRow + 1;
                marqueet = new Timer();
                marqueet.schedule(new marqueeupTask(this), MarqueeUnitWait);
                break;
            case LineDisplayConst.DISP_MT_DOWN:
                marqueeflag = true;
                // Down: marqueeRow counts down from windowRow, and tempviewrow counts down from
                // ViewRow - 1.
                marqueeRow = windowRow;
                tempviewrow = ViewRow - 1;
                marqueet = new Timer();
                marqueet.schedule(new maruqeedownTask(this), MarqueeUnitWait);
                break;
            case LineDisplayConst.DISP_MT_LEFT:
                marqueeflag = true;
                // Left: marqueeCol counts down from ViewColumn, and tempviewcol starts one past
                // the first viewport column, so the first place-format step shows one column.
                marqueeCol = ViewColumn;
                tempviewcol = startColumn + 1;
                if (flag0f) {
                    CommandScroll(1);
                } else {
                    marqueet = new Timer();
                    marqueet.schedule(new marqueeleftTask(this), MarqueeUnitWait);
                }
                break;
            case LineDisplayConst.DISP_MT_RIGHT:
                marqueeflag = true;
                // Right: marqueeCol counts down from windowColumn, and tempviewcol counts down
                // from ViewColumn - 1.
                marqueeCol = windowColumn;
                tempviewcol = ViewColumn - 1;
                if (flag0f) {
                    CommandScroll(2);
                } else {
                    marqueet = new Timer();
                    marqueet.schedule(new marqueerightTask(this), MarqueeUnitWait);
                }
                break;
            default:
                break;
        }
    }

    // marquee scrolling up, one step per run
    //run after MarqueeUnitWait
    static class marqueeupTask extends TimerTask {
        final window outer;

        marqueeupTask(window outer) { this.outer = outer; }

        @Override
        public void run() {
            // One up step, run while holding the display lock. Walk format places each non-empty
            // cell at its cmpdata row plus marqueeRow - 1. With ViewRow 2 and windowRow 4 the
            // offsets are +1, 0, -1 and -2 over four steps, so the text enters at the bottom and
            // leaves at the top, and the pass ends when marqueeRow reaches ViewRow - windowRow.
            // Place format first reveals rows from the top, one per step, and then moves the text
            // up one row per step.
            if (Debug) System.out.println("marquee thread Start");
            synchronized (outer.vfddisplay) {
                if (outer.MarqueeFormat == LineDisplayConst.DISP_MF_PLACE) {
                    // Reveal phase of place format: only rows above tempviewrow are shown, one
                    // more row on each step. When the bottom viewport row is reached, marqueeRow
                    // is set to startRow, which moves the next step into the moving phase.
                    if (outer.marqueeRow == outer.ViewRow) {
                        for (int i = 0; i < outer.windowRow * outer.windowColumn; i++) {
                            if (outer.windowData[i].groupid != -1) {
                                outer.windowData[i].showFlag = false;
                                if (((outer.windowData[i].startRow < (outer.tempviewrow)) & (outer.windowData[i].startRow >= outer.startRow))) {
                                    outer.windowData[i].showFlag = true;
                                }
                            }
                        }
                        // Every step blanks the viewport and then lets outputdata redraw the shown
                        // cells. Because marqueeflag is set, outputdata resends all of them, not
                        // only changed ones.
                        try {
                            byte[] commandByte = {0x1f, 0x72, 0x00};
                            outer.vfddisplay.writeBytes(commandByte);
                            for (int i = outer.startRow; i < outer.ViewRow + outer.startRow; i++) {
                                byte[] sendCommand = {0x1f, 0x24, (byte) (outer.startColumn + 1), (byte) (i + 1)};
                                outer.vfddisplay.writeBytes(sendCommand);
                                for (int times = 0; times < outer.ViewColumn; times++) {
                                    outer.vfddisplay.writeByte((byte) (0x20));
                                }
                            }
                        } catch (SerialPortException e) {
                            e.printStackTrace();
                        }
                        outer.outputdata();
                        if (outer.tempviewrow == outer.ViewRow + outer.startRow) {
                            outer.marqueeRow = outer.startRow;
                        }
                        outer.tempviewrow++;
                    } else {
                        if (Debug) System.out.println("marquee set data");
                        for (int i = 0; i < outer.windowRow * outer.windowColumn; i++) {
                            if (outer.windowData[i].groupid != -1) {
                                outer.windowData[i].showFlag = false;
                                // Moving phase: each non-empty cell goes up one display row from
                                // where it is now, not from its cmpdata row.
                                outer.windowData[i].startRow--;
                                if (((outer.windowData[i].startRow < (outer.ViewRow + outer.startRow)) & (outer.windowData[i].startRow >= outer.startRow))) {
                                    outer.windowData[i].showFlag = true;
                                }
                            }
                        }
                        try {
                            byte[] commandByte = {0x1f, 0x72, 0x00};
                            outer.vfddisplay.writeBytes(commandByte);
                            for (int i = outer.startRow; i < outer.ViewRow + outer.startRow; i++) {
                                byte[] sendCommand = {0x1f, 0x24, (byte) (outer.startColumn + 1), (byte) (i + 1)};
                                outer.vfddisplay.writeBytes(sendCommand);
                                for (int times = 0; times < outer.ViewColumn; times++) {
                                    outer.vfddisplay.writeByte((byte) (0x20));
                                }
                            }
                        } catch (SerialPortException e) {
                            e.printStackTrace();
                        }
                        outer.outputdata();
                        if (Debug) System.out.println("marquee Row --");
                        outer.marqueeRow--;
                    }
                } else {
                    if (Debug) System.out.println("marquee set data");
                    for (int i = 0; i < outer.windowRow * outer.windowColumn; i++) {
                        if (outer.windowData[i].groupid != -1) {
                            outer.windowData[i].showFlag = false;
                            // Computed from cmpdata rather than from the previous step, so each
                            // step's rows depend only on marqueeRow.
                            outer.windowData[i].startRow = (outer.cmpdata[i].startRow + outer.marqueeRow) - 1;
                            if (((outer.windowData[i].startRow < (outer.ViewRow + outer.startRow)) & (outer.windowData[i].startRow >= outer.startRow))) {
                                outer.windowData[i].showFlag = true;
                            }
                        }
                    }
                    try {
                        byte[] commandByte = {0x1f, 0x72, 0x00};
                        outer.vfddisplay.writeBytes(commandByte);
                        for (int i = outer.startRow; i < outer.ViewRow + outer.startRow; i++) {
                            byte[] sendCommand = {0x1f, 0x24, (byte) (outer.startColumn + 1), (byte) (i + 1)};
                            outer.vfddisplay.writeBytes(sendCommand);
                            for (int times = 0; times < outer.ViewColumn; times++) {
                                outer.vfddisplay.writeByte((byte) (0x20));
                            }
                        }
                    } catch (SerialPortException e) {
                        e.printStackTrace();
                    }
                    outer.outputdata();
                    if (Debug) System.out.println("marquee row --");
                    outer.marqueeRow--;
                }
            }
            // End of pass: the counters are reset, every cell is restored from cmpdata, and the
            // next pass waits MarqueeRepeatWait; otherwise the next step follows after
            // MarqueeUnitWait. Scheduling only while marqueet is non-null lets marqueestop end the
            // chain.
            if (outer.marqueeRow == outer.ViewRow - outer.windowRow) {
                outer.marqueeRow = outer.ViewRow;
                outer.tempviewrow = outer.startRow + 1;
                if (outer.marqueet != null) {
                    outer.marqueet.schedule(new marqueeupTask(outer), outer.MarqueeRepeatWait);
                    for (int i = 0; i < outer.windowRow * outer.windowColumn; i++) {
                        // Fresh copies are stored because later steps edit windowData cells in
                        // place. Sharing the cmpdata objects would let those edits change cmpdata
                        // too.
                        processData copydata = new processData(outer.cmpdata[i].signalST, outer.cmpdata[i].blinkflag,
                                outer.cmpdata[i].reverseflag, outer.cmpdata[i].startRow,
                                outer.cmpdata[i].startColumn, outer.cmpdata[i].groupid, outer.cmpdata[i].showFlag,
                                outer.cmpdata[i].fullwidthFlag);
                        outer.windowData[i] = copydata;
                    }
                }
                if (Debug) System.out.println("Marquee Repeat");
            } else {
                if (outer.marqueet != null) {
                    outer.marqueet.schedule(new marqueeupTask(outer), outer.MarqueeUnitWait);
                }
                if (Debug) System.out.println("Marquee row:" + outer.marqueeRow);
            }
        }
    }

    // marquee scrolling down, one step per run
    //run after MarqueeUnitWait
    static class maruqeedownTask extends TimerTask {
        final window outer;

        maruqeedownTask(window outer) { this.outer = outer; }

        @Override
        public void run() {
            // One down step, run while holding the display lock; a negative marqueeRow is first
            // set to windowRow - 1. Walk format places each non-empty cell at its cmpdata row
            // minus marqueeRow plus 1. With windowRow 3 the offsets are -2, -1 and 0, so the text
            // slides in from the top and stops on its own rows, and the pass ends when marqueeRow
            // reaches 0. Place format aligns the window's bottom with the viewport's bottom,
            // reveals rows from the top, and then moves cells down one row per step.
            if (Debug) System.out.println("marquee thread Start");
            synchronized (outer.vfddisplay) {
                if (outer.marqueeRow < 0) {
                    outer.marqueeRow = outer.windowRow - 1;
                }
                if (outer.MarqueeFormat == LineDisplayConst.DISP_MF_PLACE) {
                    // Reveal phase: rows above ViewRow - tempviewrow + startRow are shown, one
                    // more row each step as tempviewrow falls. With ViewRow 2, the first step
                    // shows one row and the second shows two.
                    if (outer.tempviewrow >= 0) {
                        for (int i = 0; i < outer.windowRow * outer.windowColumn; i++) {
                            if (outer.windowData[i].groupid != -1) {
                                outer.windowData[i].showFlag = false;
                                outer.windowData[i].startRow = outer.cmpdata[i].startRow - (outer.windowRow - outer.ViewRow);
                                if (((outer.windowData[i].startRow < (outer.ViewRow - outer.tempviewrow + outer.startRow)) & (outer.windowData[i].startRow >= outer.startRow))) {
                                    outer.windowData[i].showFlag = true;
                                }
                            }
                        }
                        try {
                            byte[] commandByte = {0x1f, 0x72, 0x00};
                            outer.vfddisplay.writeBytes(commandByte);
                            for (int i = outer.startRow; i < outer.ViewRow + outer.startRow; i++) {
                                byte[] sendCommand = {0x1f, 0x24, (byte) (outer.startColumn + 1), (byte) (i + 1)};
                                outer.vfddisplay.writeBytes(sendCommand);
                                for (int times = 0; times < outer.ViewColumn; times++) {
                                    outer.vfddisplay.writeByte((byte) (0x20));
                                }
                            }
                        } catch (SerialPortException e) {
                            e.printStackTrace();
                        }
                        outer.outputdata();
                        outer.tempviewrow--;
                        outer.marqueeRow--;
                    } else {
                        if (Debug) System.out.println("marquee set data");
                        for (int i = 0; i < outer.windowRow * outer.windowColumn; i++) {
                            if (outer.windowData[i].groupid != -1) {
                                outer.windowData[i].showFlag = false;
                                // Moving phase: each non-empty cell goes down one display row from
                                // its current position.
                                outer.windowData[i].startRow++;
                                if (((outer.windowData[i].startRow < (outer.ViewRow + outer.startRow)) & (outer.windowData[i].startRow >= outer.startRow))) {
                                    outer.windowData[i].showFlag = true;
                                }
                            }
                        }
                        try {
                            byte[] commandByte = {0x1f, 0x72, 0x00};
                            outer.vfddisplay.writeBytes(commandByte);
                            for (int i = outer.startRow; i < outer.ViewRow + outer.startRow; i++) {
                                byte[] sendCommand = {0x1f, 0x24, (byte) (outer.startColumn + 1), (byte) (i + 1)};
                                outer.vfddisplay.writeBytes(sendCommand);
                                for (int times = 0; times < outer.ViewColumn; times++) {
                                    outer.vfddisplay.writeByte((byte) (0x20));
                                }
                            }
                        } catch (SerialPortException e) {
                            e.printStackTrace();
                        }
                        outer.outputdata();
                        if (Debug) System.out.println("marquee:" + outer.marqueeRow);
                        outer.marqueeRow--;
                    }
                } else {
                    if (Debug) System.out.println("marquee set data");
                    for (int i = 0; i < outer.windowRow * outer.windowColumn; i++) {
                        if (outer.windowData[i].groupid != -1) {
                            outer.windowData[i].showFlag = false;
                            outer.windowData[i].startRow = (outer.cmpdata[i].startRow - outer.marqueeRow) + 1;
                            if (((outer.windowData[i].startRow < (outer.ViewRow + outer.startRow)) & (outer.windowData[i].startRow >= outer.startRow))) {
                                outer.windowData[i].showFlag = true;
                            }
                        }
                    }
                    try {
                        byte[] commandByte = {0x1f, 0x72, 0x00};
                        outer.vfddisplay.writeBytes(commandByte);
                        for (int i = outer.startRow; i < outer.ViewRow + outer.startRow; i++) {
                            byte[] sendCommand = {0x1f, 0x24, (byte) (outer.startColumn + 1), (byte) (i + 1)};
                            outer.vfddisplay.writeBytes(sendCommand);
                            for (int times = 0; times < outer.ViewColumn; times++) {
                                outer.vfddisplay.writeByte((byte) (0x20));
                            }
                        }
                    } catch (SerialPortException e) {
                        e.printStackTrace();
                    }
                    outer.outputdata();
                    if (Debug) System.out.println("marquee:" + outer.marqueeRow);
                    outer.marqueeRow--;
                }
            }
            // A pass ends when marqueeRow reaches 0; the counters are reset and the next pass
            // waits MarqueeRepeatWait. windowData is not restored here, because the walk steps and
            // the place reveal steps recompute rows from cmpdata.
            if (outer.marqueeRow == 0) {
                outer.marqueeRow = outer.windowRow;
                outer.tempviewrow = outer.ViewRow - 1;
                if (outer.marqueet != null) {
                    outer.marqueet.schedule(new maruqeedownTask(outer), outer.MarqueeRepeatWait);
                }
            } else {
                if (outer.marqueet != null) {
                    outer.marqueet.schedule(new maruqeedownTask(outer), outer.MarqueeUnitWait);
                }
            }

        }
    }

    // marquee scrolling left, one step per run
    //run after MarqueeUnitWait
    static class marqueeleftTask extends TimerTask {
        final window outer;

        marqueeleftTask(window outer) { this.outer = outer; }

        @Override
        public void run() {
            // One left step, run while holding the display lock. At the start of a pass, when
            // marqueeCol equals ViewColumn, the viewport is blanked row by row; the nested lock on
            // the same object is reentrant. Walk format shifts each cell by marqueeCol - 1 columns
            // from its cmpdata column, so the text enters at the right edge. With ViewColumn 20
            // and windowColumn 40 the offsets run from 19 down to -20, and the pass ends once the
            // window's last column sits at the viewport's right edge.
            if (Debug) System.out.println("marquee thread Start");
            synchronized (outer.vfddisplay) {
                if (outer.marqueeCol == outer.ViewColumn) {
                    for (int i = outer.startRow; i < outer.ViewRow + outer.startRow; i++) {
                        byte[] sendCommand = {0x1f, 0x24, (byte) (outer.startColumn + 1), (byte) (i + 1)};
                        try {
                            synchronized (outer.vfddisplay) {
                                byte[] commandByte = {0x1f, 0x72, 0x00};
                                outer.vfddisplay.writeBytes(commandByte);
                                outer.vfddisplay.writeBytes(sendCommand);
                                String space = new String(new char[outer.ViewColumn]).replace("\0", " ");
                                if (outer.CharacterSet == 998) {
                                    outer.vfddisplay.writeBytes(space.getBytes("US-ASCII"));
                                } else if (outer.CharacterSet == 997) {
                                    byte[] outstByte = space.getBytes("UTF-16LE");
                                    byte[] tempdata = new byte[outstByte.length + 7];
                                    tempdata[0] = 0x1b;
                                    tempdata[1] = 0x74;
                                    tempdata[2] = (byte) 0xff;
                                    if (outer.flag0f) {
                                        tempdata[3] = 0x0f;
                                        tempdata[4] = 0x20;
                                    } else {
                                        tempdata[3] = 0x0e;
                                        tempdata[4] = 0x20;
                                    }
                                    System.arraycopy(outstByte, 0, tempdata, 5, outstByte.length);
                                    outstByte = tempdata;
                                    outer.vfddisplay.writeBytes(outstByte);
                                } else if (outer.CharacterSet == 932 || outer.CharacterSet == 9320 || outer.CharacterSet == 10001) {
                                    outer.vfddisplay.writeBytes(space.getBytes("Shift_JIS"));
                                } else {
                                    outer.vfddisplay.writeBytes(space.getBytes("Cp" + Integer.toString(outer.CharacterSet)));
                                }
                            }
                        } catch (SerialPortException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (outer.MarqueeFormat == LineDisplayConst.DISP_MF_PLACE) {
                    // Place format, reveal phase while marqueeCol is above 0: columns left of
                    // tempviewcol are shown, one more each step. rightspaceCount records, for each
                    // window row, the column after the last shown cell, so the rest of that
                    // viewport row can be blanked after the output.
                    int[] leftspaceCount = new int[outer.windowRow];
                    int[] rightspaceCount = new int[outer.windowRow];
                    int rowIndex = 0;
                    if (outer.marqueeCol > 0) {
                        for (int i = 0; i < outer.windowRow * outer.windowColumn; i++) {
                            rowIndex = i / outer.windowColumn;
                            if (outer.windowData[i].groupid != -1) {
                                outer.windowData[i].showFlag = false;
                                if (((outer.windowData[i].startColumn < (outer.tempviewcol)) & (outer.windowData[i].startColumn >= outer.startColumn))) {
                                    outer.windowData[i].showFlag = true;
                                    rightspaceCount[rowIndex] = outer.windowData[i].startColumn + 1;
                                }
                            }
                        }
                        // Skipped during the blink's blank phase, so this step does not redraw
                        // blinking text that the blink task has just hidden.
                        if (!outer.blinkblack) {
                            outer.outputdata();
                        }
                        try {
                            byte[] commandByte = {0x1f, 0x72, 0x00};
                            outer.vfddisplay.writeBytes(commandByte);
                            for (int i = outer.startRow; i < outer.ViewRow + outer.startRow; i++) {
                                String space = "";
                                if (leftspaceCount[i - outer.startRow] > 0) {
                                    byte[] sendCommand = {0x1f, 0x24, (byte) (outer.startColumn + 1), (byte) (i + 1)};
                                    outer.vfddisplay.writeBytes(sendCommand);
                                    space = new String(new char[leftspaceCount[i - outer.startRow]]).replace("\0", " ");
                                    if (outer.CharacterSet == 998) {
                                        outer.vfddisplay.writeBytes(space.getBytes("US-ASCII"));
                                    } else if (outer.CharacterSet == 997) {
                                        byte[] outstByte = space.getBytes("UTF-16LE");
                                        byte[] tempdata = new byte[outstByte.length + 7];
                                        tempdata[0] = 0x1b;
                                        tempdata[1] = 0x74;
                                        tempdata[2] = (byte) 0xff;
                                        if (outer.flag0f) {
                                            tempdata[3] = 0x0f;
                                            tempdata[4] = 0x20;
                                        } else {
                                            tempdata[3] = 0x0e;
                                            tempdata[4] = 0x20;
                                        }
                                        System.arraycopy(outstByte, 0, tempdata, 5, outstByte.length);
                                        outstByte = tempdata;
                                        outer.vfddisplay.writeBytes(outstByte);
                                    } else if (outer.CharacterSet == 932 || outer.CharacterSet == 9320 || outer.CharacterSet == 10001) {
                                        outer.vfddisplay.writeBytes(space.getBytes("Shift_JIS"));
                                    } else {
                                        outer.vfddisplay.writeBytes(space.getBytes("Cp" + Integer.toString(outer.CharacterSet)));
                                    }
                                }
                                // Blanks from just after the last shown cell to the viewport's
                                // right edge. With startColumn 0, ViewColumn 20 and the last shown
                                // cell at column 4, rightspaceCount is 5, so the cursor goes to
                                // 1-based column 6 and 15 spaces are written.
                                if (rightspaceCount[i - outer.startRow] > 0) {
                                    byte[] sendCommand = {0x1f, 0x24, (byte) (rightspaceCount[i - outer.startRow] + 1), (byte) (i + 1)};
                                    outer.vfddisplay.writeBytes(sendCommand);
                                    space = new String(new char[outer.ViewColumn + outer.startColumn - rightspaceCount[i - outer.startRow]]).replace("\0", " ");
                                    if (outer.CharacterSet == 998) {
                                        outer.vfddisplay.writeBytes(space.getBytes("US-ASCII"));
                                    } else if (outer.CharacterSet == 997) {
                                        byte[] outstByte = space.getBytes("UTF-16LE");
                                        byte[] tempdata = new byte[outstByte.length + 7];
                                        tempdata[0] = 0x1b;
                                        tempdata[1] = 0x74;
                                        tempdata[2] = (byte) 0xff;
                                        if (outer.flag0f) {
                                            tempdata[3] = 0x0f;
                                            tempdata[4] = 0x20;
                                        } else {
                                            tempdata[3] = 0x0e;
                                            tempdata[4] = 0x20;
                                        }
                                        System.arraycopy(outstByte, 0, tempdata, 5, outstByte.length);
                                        outstByte = tempdata;
                                        outer.vfddisplay.writeBytes(outstByte);
                                    } else if (outer.CharacterSet == 932 || outer.CharacterSet == 9320 || outer.CharacterSet == 10001) {
                                        outer.vfddisplay.writeBytes(space.getBytes("Shift_JIS"));
                                    } else {
                                        outer.vfddisplay.writeBytes(space.getBytes("Cp" + Integer.toString(outer.CharacterSet)));
                                    }
                                }
                            }
                        } catch (SerialPortException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        outer.marqueeCol--;
                        outer.tempviewcol++;
                    } else {
                        if (Debug) System.out.println("marquee set data");
                        // Filler cells made by earlier steps have ids from 500 to 599. They are
                        // placed by their array index, while text cells, with lower ids, are
                        // placed from their cmpdata column.
                        int groupID = (int) ((Math.random() * 100) + 500);
                        boolean changeGroup = false;
                        for (int i = 0; i < outer.windowRow * outer.windowColumn; i++) {
                            if (outer.windowData[i].groupid != -1) {
                                outer.windowData[i].showFlag = false;
                                if (outer.windowData[i].groupid >= 500) {
                                    outer.windowData[i].startColumn = (outer.startColumn + i % outer.windowColumn) + outer.marqueeCol - 1;
                                } else {
                                    outer.windowData[i].startColumn = outer.cmpdata[i].startColumn + outer.marqueeCol - 1;
                                }
                                if (((outer.windowData[i].startColumn < (outer.ViewColumn + outer.startColumn)) & (outer.windowData[i].startColumn >= outer.startColumn))) {
                                    outer.windowData[i].showFlag = true;
                                }
                            }
                        }
                        // Empty cells become space cells with a filler id, so the columns the text
                        // has left are overwritten with blanks when outputdata runs. A new filler
                        // id is drawn for the first empty cell after a text cell. Blank runs on
                        // either side of the text therefore fall into different groups, and
                        // outputdata writes them separately.
                        for (int i = 0; i < outer.windowRow * outer.windowColumn; i++) {
                            if (outer.windowData[i].groupid == -1) {
                                if (changeGroup) {
                                    changeGroup = false;
                                    groupID = (int) ((Math.random() * 100) + 500);
                                }
                                if (i < (outer.windowRow * outer.windowColumn) - 1) {
                                    if (outer.windowData[i + 1].groupid > 0) {
                                        changeGroup = true;
                                    }
                                }
                                outer.windowData[i].signalST = " ";
                                outer.windowData[i].reverseflag = false;
                                outer.windowData[i].groupid = groupID;
                                outer.windowData[i].startColumn = (outer.startColumn + i % outer.windowColumn) + outer.marqueeCol - 1;
                                outer.windowData[i].startRow = i / outer.windowColumn;
                                if (((outer.windowData[i].startColumn < (outer.ViewColumn + outer.startColumn)) & (outer.windowData[i].startColumn >= outer.startColumn))) {
                                    outer.windowData[i].showFlag = true;
                                } else {
                                    outer.windowData[i].showFlag = false;
                                }
                            }
                        }
                        if (!outer.blinkblack) {
                            outer.outputdata();
                        }
                        outer.marqueeCol--;
                        if (Debug) System.out.println("marquee col:" + outer.marqueeCol);
                    }
                } else {
                    if (Debug) System.out.println("marquee set data");
                    int groupID = (int) ((Math.random() * 100) + 500);
                    boolean changeGroup = false;
                    for (int i = 0; i < outer.windowRow * outer.windowColumn; i++) {
                        if (outer.windowData[i].groupid != -1) {
                            outer.windowData[i].showFlag = false;
                            if (outer.windowData[i].groupid >= 500) {
                                outer.windowData[i].startColumn = (outer.startColumn + i % outer.windowColumn) + outer.marqueeCol - 1;
                            } else {
                                outer.windowData[i].startColumn = outer.cmpdata[i].startColumn + outer.marqueeCol - 1;
                            }
                            if (((outer.windowData[i].startColumn < (outer.ViewColumn + outer.startColumn)) & (outer.windowData[i].startColumn >= outer.startColumn))) {
                                outer.windowData[i].showFlag = true;
                            }
                        }
                    }
                    for (int i = 0; i < outer.windowRow * outer.windowColumn; i++) {
                        if (outer.windowData[i].groupid == -1) {
                            if (changeGroup) {
                                changeGroup = false;
                                groupID = (int) ((Math.random() * 100) + 500); //system will assigned group id 500~599
                            }
                            if (i < (outer.windowRow * outer.windowColumn) - 1) {
                                if (outer.windowData[i + 1].groupid > 0) {
                                    changeGroup = true;
                                }
                            }
                            outer.windowData[i].signalST = " ";
                            outer.windowData[i].reverseflag = false;
                            outer.windowData[i].groupid = groupID;
                            outer.windowData[i].startColumn = (outer.startColumn + i % outer.windowColumn) + outer.marqueeCol - 1;
                            outer.windowData[i].startRow = i / outer.windowColumn;
                            if (((outer.windowData[i].startColumn < (outer.ViewColumn + outer.startColumn)) & (outer.windowData[i].startColumn >= outer.startColumn))) {
                                outer.windowData[i].showFlag = true;
                            } else {
                                outer.windowData[i].showFlag = false;
                            }
                        }
                    }
                    if (!outer.blinkblack) {
                        outer.outputdata();
                    }
                    outer.marqueeCol--;
                }
            }
            // The pass ends once marqueeCol drops below ViewColumn - windowColumn + 1. Each cell's
            // fields are then restored from cmpdata and the next pass waits MarqueeRepeatWait;
            // otherwise the next step follows after MarqueeUnitWait.
            if (outer.marqueeCol < outer.ViewColumn - outer.windowColumn + 1) {
                outer.marqueeCol = outer.ViewColumn;
                outer.tempviewcol = outer.startColumn + 1;
                if (outer.marqueet != null) {
                    outer.marqueet.schedule(new marqueeleftTask(outer), outer.MarqueeRepeatWait);
                    for (int i = 0; i < outer.windowRow * outer.windowColumn; i++) {
                        outer.windowData[i].signalST = outer.cmpdata[i].signalST;
                        outer.windowData[i].blinkflag = outer.cmpdata[i].blinkflag;
                        outer.windowData[i].groupid = outer.cmpdata[i].groupid;
                        outer.windowData[i].reverseflag = outer.cmpdata[i].reverseflag;
                        outer.windowData[i].showFlag = outer.cmpdata[i].showFlag;
                        outer.windowData[i].startColumn = outer.cmpdata[i].startColumn;
                        outer.windowData[i].startRow = outer.cmpdata[i].startRow;
                    }

                }

            } else {
                if (outer.marqueet != null) {
                    outer.marqueet.schedule(new marqueeleftTask(outer), outer.MarqueeUnitWait);
                }
            }

        }
    }

    // marquee scrolling right, one step per run
    //run after MarqueeUnitWait
    static class marqueerightTask extends TimerTask {
        final window outer;

        marqueerightTask(window outer) { this.outer = outer; }

        @Override
        public void run() {
            // One right step, run while holding the display lock; the viewport is blanked at the
            // start of a pass, when marqueeCol equals windowColumn. Walk format shifts each cell
            // left by marqueeCol - 1 columns from its cmpdata column. With windowColumn 20 the
            // offsets go from -19 up to 0, so the text enters from the left edge and stops on its
            // own columns when marqueeCol reaches 0. Place format first aligns the window's right
            // part with the viewport and reveals columns from the left, one per step.
            if (Debug) System.out.println("marquee thread Start");
            synchronized (outer.vfddisplay) {
                if (outer.marqueeCol == outer.windowColumn) {
                    for (int i = outer.startRow; i < outer.ViewRow + outer.startRow; i++) {
                        byte[] sendCommand = {0x1f, 0x24, (byte) (outer.startColumn + 1), (byte) (i + 1)};
                        try {
                            synchronized (outer.vfddisplay) {
                                byte[] commandByte = {0x1f, 0x72, 0x00};
                                outer.vfddisplay.writeBytes(commandByte);
                                outer.vfddisplay.writeBytes(sendCommand);
                                String space = new String(new char[outer.ViewColumn]).replace("\0", " ");
                                if (outer.CharacterSet == 998) {
                                    outer.vfddisplay.writeBytes(space.getBytes("US-ASCII"));

                                } else if (outer.CharacterSet == 997) {
                                    byte[] outstByte = space.getBytes("UTF-16LE");
                                    byte[] tempdata = new byte[outstByte.length + 7];
                                    tempdata[0] = 0x1b;
                                    tempdata[1] = 0x74;
                                    tempdata[2] = (byte) 0xff;
                                    if (outer.flag0f) {
                                        tempdata[3] = 0x0f;
                                        tempdata[4] = 0x20;
                                    } else {
                                        tempdata[3] = 0x0e;
                                        tempdata[4] = 0x20;
                                    }
                                    System.arraycopy(outstByte, 0, tempdata, 5, outstByte.length);
                                    outstByte = tempdata;
                                    outer.vfddisplay.writeBytes(outstByte);
                                } else if (outer.CharacterSet == 932 || outer.CharacterSet == 9320 || outer.CharacterSet == 10001) {
                                    outer.vfddisplay.writeBytes(space.getBytes("Shift_JIS"));
                                } else {
                                    outer.vfddisplay.writeBytes(space.getBytes("Cp" + Integer.toString(outer.CharacterSet)));
                                }
                            }
                        } catch (SerialPortException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (outer.MarqueeFormat == LineDisplayConst.DISP_MF_PLACE) {
                    // Reveal phase while tempviewcol is 0 or more. With tempviewcol at ViewColumn
                    // - 1, only the first viewport column is shown; marqueeCol also counts down
                    // here, so the moving phase continues from the smaller value.
                    if (outer.tempviewcol >= 0) {
                        for (int i = 0; i < outer.windowRow * outer.windowColumn; i++) {
                            if (outer.windowData[i].groupid != -1) {
                                outer.windowData[i].showFlag = false;
                                outer.windowData[i].startColumn = outer.cmpdata[i].startColumn - (outer.windowColumn - outer.ViewColumn);
                                if (((outer.windowData[i].startColumn < (outer.ViewColumn - outer.tempviewcol + outer.startColumn)) & (outer.windowData[i].startColumn >= outer.startColumn))) {
                                    outer.windowData[i].showFlag = true;
                                }
                            }
                        }
                        outer.outputdata();
                        outer.tempviewcol--;
                        outer.marqueeCol--;
                    } else {
                        if (Debug) System.out.println("marquee set data");

                        // Filler handling matches the left task. Filler ids are 500 to 599, filler
                        // cells are placed by index and text cells from cmpdata, and a fresh id is
                        // drawn after each text cell. The column offset is subtracted here instead
                        // of added.
                        int groupID = (int) ((Math.random() * 100) + 500); //system will assigned group id 500~599
                        boolean changeGroup = false;
                        for (int i = 0; i < outer.windowRow * outer.windowColumn; i++) {
                            if (outer.windowData[i].groupid != -1) {
                                outer.windowData[i].showFlag = false;
                                if (outer.windowData[i].groupid >= 500) {
                                    outer.windowData[i].startColumn = (outer.startColumn + i % outer.windowColumn) - (outer.marqueeCol - 1);
                                } else {
                                    outer.windowData[i].startColumn = outer.cmpdata[i].startColumn - (outer.marqueeCol - 1);
                                }
                                if (((outer.windowData[i].startColumn < (outer.ViewColumn + outer.startColumn)) & (outer.windowData[i].startColumn >= outer.startColumn))) {
                                    outer.windowData[i].showFlag = true;
                                }
                            }
                        }
                        for (int i = 0; i < outer.windowRow * outer.windowColumn; i++) {
                            if (outer.windowData[i].groupid == -1) {
                                if (changeGroup) {
                                    changeGroup = false;
                                    groupID = (int) ((Math.random() * 100) + 500);
                                }
                                if (i < (outer.windowRow * outer.windowColumn) - 1) {
                                    if (outer.windowData[i + 1].groupid > 0) {
                                        changeGroup = true;
                                    }
                                }
                                outer.windowData[i].signalST = " ";
                                outer.windowData[i].reverseflag = false;
                                outer.windowData[i].groupid = groupID;
                                outer.windowData[i].startColumn = (outer.startColumn + i % outer.windowColumn) - (outer.marqueeCol - 1);
                                outer.windowData[i].startRow = i / outer.windowColumn;
                                if (((outer.windowData[i].startColumn < (outer.ViewColumn + outer.startColumn)) & (outer.windowData[i].startColumn >= outer.startColumn))) {
                                    outer.windowData[i].showFlag = true;
                                } else {
                                    outer.windowData[i].showFlag = false;
                                }
                            }
                        }
                        outer.outputdata();
                        if (Debug) System.out.println("marquee col --");
                        outer.marqueeCol--;
                    }
                } else {
                    if (Debug) System.out.println("marquee set data");

                    int groupID = (int) ((Math.random() * 100) + 500); //system will assigned group id 500~599
                    boolean changeGroup = false;
                    for (int i = 0; i < outer.windowRow * outer.windowColumn; i++) {
                        if (outer.windowData[i].groupid != -1) {
                            outer.windowData[i].showFlag = false;
                            if (outer.windowData[i].groupid >= 500) {
                                outer.windowData[i].startColumn = (outer.startColumn + i % outer.windowColumn) - (outer.marqueeCol - 1);
                            } else {
                                outer.windowData[i].startColumn = outer.cmpdata[i].startColumn - (outer.marqueeCol - 1);
                            }
                            if (((outer.windowData[i].startColumn < (outer.ViewColumn + outer.startColumn)) & (outer.windowData[i].startColumn >= outer.startColumn))) {
                                outer.windowData[i].showFlag = true;
                            }
                        }
                    }
                    for (int i = 0; i < outer.windowRow * outer.windowColumn; i++) {
                        if (outer.windowData[i].groupid == -1) {
                            if (changeGroup) {
                                changeGroup = false;
                                groupID = (int) ((Math.random() * 100) + 500);
                            }
                            if (i < (outer.windowRow * outer.windowColumn) - 1) {
                                if (outer.windowData[i + 1].groupid > 0) {
                                    changeGroup = true;
                                }
                            }
                            outer.windowData[i].signalST = " ";
                            outer.windowData[i].reverseflag = false;
                            outer.windowData[i].groupid = groupID;
                            outer.windowData[i].startColumn = (outer.startColumn + i % outer.windowColumn) - (outer.marqueeCol - 1);
                            outer.windowData[i].startRow = i / outer.windowColumn;
                            if (((outer.windowData[i].startColumn < (outer.ViewColumn + outer.startColumn)) & (outer.windowData[i].startColumn >= outer.startColumn))) {
                                outer.windowData[i].showFlag = true;
                            } else {
                                outer.windowData[i].showFlag = false;
                            }
                        }
                    }
                    outer.outputdata();
                    if (Debug) System.out.println("marquee col --");
                    outer.marqueeCol--;
                }
            }
            // A pass ends when marqueeCol reaches 0. The counters are reset, cells are restored
            // from cmpdata, and the next pass waits MarqueeRepeatWait.
            if (outer.marqueeCol == 0) {
                outer.marqueeCol = outer.windowColumn;
                outer.tempviewcol = outer.ViewColumn - 1;
                if (outer.marqueet != null) {
                    outer.marqueet.schedule(new marqueerightTask(outer), outer.MarqueeRepeatWait);
                    for (int i = 0; i < outer.windowRow * outer.windowColumn; i++) {
                        outer.windowData[i].signalST = outer.cmpdata[i].signalST;
                        outer.windowData[i].blinkflag = outer.cmpdata[i].blinkflag;
                        outer.windowData[i].groupid = outer.cmpdata[i].groupid;
                        outer.windowData[i].reverseflag = outer.cmpdata[i].reverseflag;
                        outer.windowData[i].showFlag = outer.cmpdata[i].showFlag;
                        outer.windowData[i].startColumn = outer.cmpdata[i].startColumn;
                        outer.windowData[i].startRow = outer.cmpdata[i].startRow;
                    }

                }

            } else {
                if (outer.marqueet != null) {
                    outer.marqueet.schedule(new marqueerightTask(outer), outer.MarqueeUnitWait);
                }
            }
        }
    }

    /**
     * With a running timer, this cancels it, restores every cell from cmpdata and blanks the
     * viewport. Without one, as after a CommandScroll marquee, it writes the single byte 0x0c and
     * sets refreshWindowFlag. In both cases outputdata runs while marqueeflag is still true, so
     * every visible cell is resent and cmpdata, the source of the restore, is not overwritten;
     * marqueeflag is cleared only afterwards.
     */
    public void marqueestop() {
        if (marqueet != null) {
            // After cancel the timer runs no further scheduled tasks. Setting the field to null
            // makes a task that checks it afterwards skip rescheduling.
            marqueet.cancel();
            marqueet = null;
            for (int i = 0; i < windowRow * windowColumn; i++) {
                windowData[i].signalST = cmpdata[i].signalST;
                windowData[i].blinkflag = cmpdata[i].blinkflag;
                windowData[i].groupid = cmpdata[i].groupid;
                windowData[i].reverseflag = cmpdata[i].reverseflag;
                windowData[i].showFlag = cmpdata[i].showFlag;
                windowData[i].startColumn = cmpdata[i].startColumn;
                windowData[i].startRow = cmpdata[i].startRow;
            }

            for (int i = startRow; i < ViewRow + startRow; i++) {
                byte[] sendCommand = {0x1f, 0x24, (byte) (startColumn + 1), (byte) (i + 1)};
                try {
                    synchronized (vfddisplay) {
                        byte[] commandByte = {0x1f, 0x72, 0x00};
                        vfddisplay.writeBytes(commandByte);
                        vfddisplay.writeBytes(sendCommand);
                        String space = new String(new char[ViewColumn]).replace("\0", " ");
                        if (CharacterSet == 998) {
                            vfddisplay.writeBytes(space.getBytes("US-ASCII"));
                        } else if (CharacterSet == 997) {
                            byte[] outstByte = space.getBytes("UTF-16LE");
                            byte[] tempdata = new byte[outstByte.length + 7];
                            tempdata[0] = 0x1b;
                            tempdata[1] = 0x74;
                            tempdata[2] = (byte) 0xff;
                            if (flag0f) {
                                tempdata[3] = 0x0f;
                                tempdata[4] = 0x20;
                            } else {
                                tempdata[3] = 0x0e;
                                tempdata[4] = 0x20;
                            }
                            System.arraycopy(outstByte, 0, tempdata, 5, outstByte.length);
                            outstByte = tempdata;
                            vfddisplay.writeBytes(outstByte);
                        } else if (CharacterSet == 932 || CharacterSet == 9320 || CharacterSet == 10001) {
                            vfddisplay.writeBytes(space.getBytes("Shift_JIS"));
                        } else {
                            vfddisplay.writeBytes(space.getBytes("Cp" + Integer.toString(CharacterSet)));
                        }
                    }
                } catch (SerialPortException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } else {
            refreshWindowFlag = true;
            try {
                vfddisplay.writeByte((byte) (0x0c));
            } catch (SerialPortException e) {
                e.printStackTrace();
            }
        }
        outputdata();
        marqueeflag = false;
        if (Debug) System.out.println("marquee thread is interrupt");
    }

    /**
     * Runs one blink phase. It draws pending changes, flips blinkblack, and rewrites every visible
     * blinking cell either as a space in the blank phase or as its own text, then schedules the
     * next phase after BlinkRate. When no visible blinking cell was found, or blinkflag is off, it
     * calls blinkstop instead, so blinking ends by itself once no such cell remains.
     */
    static class blinkdataTask extends TimerTask {
        final window outer;

        blinkdataTask(window outer) { this.outer = outer; }

        @Override
        public void run() {
            if (Debug) System.out.println("Blink data Start");
            // outputdata runs before the flip, so ordinary changes are on screen before the blink
            // rewrite covers the blinking cells.
            outer.outputdata();
            outer.blinkblack = !(outer.blinkblack);
            String outputST = "";
            int blinkdataCount = 0;
            synchronized (outer.vfddisplay) {
                for (int t = 0; t < outer.windowColumn * outer.windowRow; t++) {
                    // Only non-empty, shown cells with the blink flag are gathered, one character
                    // per cell. blinkdataCount counts them for the decision at the end.
                    if ((outer.windowData[t].groupid != -1) & outer.windowData[t].showFlag & outer.windowData[t].blinkflag) {
                        if (outer.blinkblack) {
                            outputST = outputST + " ";
                        } else {
                            outputST = outputST + outer.windowData[t].signalST;
                        }
                        blinkdataCount++;
                    }

                    // A gathered run is written when the visible span ends at cell t.
                    if (outer.windowData[t].showFlag && (!outer.windowData[t + 1].showFlag)) {
                        if (!outputST.isEmpty()) {
                            // The run is taken to end at cell t, one cell per character. With t =
                            // 9 and three gathered characters the run starts at cell 7, whose
                            // display position and reverse flag are used.
                            int startindex = (t - outputST.length()) + 1;
                            if (startindex < 0) {
                                startindex = 0;
                            }
                            if (Debug) System.out.println("out ST:" + outputST + " start index:" + startindex + " Reverse Flag:"
                                    + outer.windowData[startindex].reverseflag + " blink Flag:" + outer.windowData[startindex].blinkflag);
                            try {
                                byte[] outstByte;
                                if (outer.CharacterSet == 998) {
                                    outstByte = outputST.getBytes("US-ASCII");
                                } else if (outer.CharacterSet == 997) {
                                    outstByte = outputST.getBytes("UTF-16LE");
                                    byte[] tempdata = new byte[outstByte.length + 7];
                                    tempdata[0] = 0x1b;
                                    tempdata[1] = 0x74;
                                    tempdata[2] = (byte) 0xff;
                                    if (outer.flag0f) {
                                        tempdata[3] = 0x0f;
                                        tempdata[4] = 0x20;
                                    } else {
                                        tempdata[3] = 0x0e;
                                        tempdata[4] = 0x20;
                                    }
                                    System.arraycopy(outstByte, 0, tempdata, 5, outstByte.length);
                                    outstByte = tempdata;
                                } else if (outer.CharacterSet == 932 || outer.CharacterSet == 9320 || outer.CharacterSet == 10001) {
                                    outstByte = outputST.getBytes("Shift_JIS");
                                } else {
                                    outstByte = outputST.getBytes("Cp" + Integer.toString(outer.CharacterSet));
                                }

                                //clear the rest position data
                                if (outer.clearFlag) {

                                    // Blanks the viewport once, before the first run written after
                                    // setST shifted the window, and then clears clearFlag.
                                    for (int i = outer.startRow; i < outer.ViewRow + outer.startRow; i++) {
                                        byte[] sendCommand = {0x1f, 0x24, (byte) (outer.startColumn + 1), (byte) (i + 1)};
                                        try {
                                            synchronized (outer.vfddisplay) {
                                                byte[] commandByte = {0x1f, 0x72, 0x00};
                                                outer.vfddisplay.writeBytes(commandByte);
                                                outer.vfddisplay.writeBytes(sendCommand);
                                                String space = new String(new char[outer.ViewColumn]).replace("\0", " ");
                                                if (outer.CharacterSet == 998) {
                                                    outer.vfddisplay.writeBytes(space.getBytes("US-ASCII"));

                                                } else if (outer.CharacterSet == 997) {
                                                    byte[] outspaceByte = space.getBytes("UTF-16LE");
                                                    byte[] tempdata = new byte[outspaceByte.length + 7];
                                                    tempdata[0] = 0x1b;
                                                    tempdata[1] = 0x74;
                                                    tempdata[2] = (byte) 0xff;
                                                    if (outer.flag0f) {
                                                        tempdata[3] = 0x0f;
                                                        tempdata[4] = 0x20;
                                                    } else {
                                                        tempdata[3] = 0x0e;
                                                        tempdata[4] = 0x20;
                                                    }
                                                    System.arraycopy(outspaceByte, 0, tempdata, 5, outspaceByte.length);
                                                    outspaceByte = tempdata;
                                                    outer.vfddisplay.writeBytes(outspaceByte);
                                                } else if (outer.CharacterSet == 932 || outer.CharacterSet == 9320 || outer.CharacterSet == 10001) {
                                                    outer.vfddisplay.writeBytes(space.getBytes("Shift_JIS"));
                                                } else {
                                                    outer.vfddisplay.writeBytes(space.getBytes("Cp" + Integer.toString(outer.CharacterSet)));
                                                }

                                            }
                                        } catch (SerialPortException e) {
                                            e.printStackTrace();
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    outer.clearFlag = false;
                                }
                                // Reverse is applied only in the text phase, so blank-phase spaces
                                // go out with the non-reverse command.
                                if (outer.windowData[startindex].reverseflag & !outer.blinkblack) {
                                    byte[] commandByte = {0x1f, 0x72, 0x01}; //reverse display on
                                    outer.vfddisplay.writeBytes(commandByte);
                                } else {
                                    byte[] commandByte = {0x1f, 0x72, 0x00};
                                    outer.vfddisplay.writeBytes(commandByte);
                                }
                                // The position command is preceded by 0x0b and carries the first
                                // cell's display column and row plus 1; the run's bytes follow it.
                                byte[] sendCommand = {0x0b, 0x1f, 0x24, (byte) (outer.windowData[startindex].startColumn + 1), (byte) (outer.windowData[startindex].startRow + 1)};
                                outer.vfddisplay.writeBytes(sendCommand);
                                outer.vfddisplay.writeBytes(outstByte);
                                //reset data
                                outputST = "";
                            } catch (SerialPortException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // A run is also written at a group boundary when the reverse or blink setting
                    // changes there. Each run thus goes out under a single reverse setting.
                    if ((outer.windowData[t].groupid != outer.windowData[t + 1].groupid) && (outer.windowData[t].showFlag)) {
                        if ((outer.windowData[t].reverseflag != outer.windowData[t + 1].reverseflag) | (outer.windowData[t].blinkflag != outer.windowData[t + 1].blinkflag)) {
                            if (!outputST.isEmpty()) {
                                // Same start-cell rule as above: the run ends at t, so its first
                                // cell is t minus the run length plus 1.
                                int startindex = (t - outputST.length()) + 1;
                                if (startindex < 0) {
                                    startindex = 0;
                                }
                                if (Debug) System.out.println("out ST:" + outputST + " start index:" + startindex + " Reverse Flag:" + outer.windowData[startindex].reverseflag);
                                try {
                                    byte[] outstByte;
                                    if (outer.CharacterSet == 998) {
                                        outstByte = outputST.getBytes("US-ASCII");
                                    } else if (outer.CharacterSet == 997) {
                                        outstByte = outputST.getBytes("UTF-16LE");
                                        byte[] tempdata = new byte[outstByte.length + 7];
                                        tempdata[0] = 0x1b;
                                        tempdata[1] = 0x74;
                                        tempdata[2] = (byte) 0xff;
                                        if (outer.flag0f) {
                                            tempdata[3] = 0x0f;
                                            tempdata[4] = 0x20;
                                        } else {
                                            tempdata[3] = 0x0e;
                                            tempdata[4] = 0x20;
                                        }
                                        System.arraycopy(outstByte, 0, tempdata, 5, outstByte.length);
                                        outstByte = tempdata;
                                    } else if (outer.CharacterSet == 932 || outer.CharacterSet == 9320 || outer.CharacterSet == 10001) {
                                        outstByte = outputST.getBytes("Shift_JIS");
                                    } else {
                                        outstByte = outputST.getBytes("Cp" + Integer.toString(outer.CharacterSet));
                                    }

                                    //clear the rest position data
                                    if (outer.clearFlag) {
                                        byte[] commandByte = {0x1f, 0x72, 0x00};
                                        for (int i = outer.startRow; i < outer.ViewRow + outer.startRow; i++) {
                                            byte[] sendCommand = {0x1f, 0x24, (byte) (outer.startColumn + 1), (byte) (i + 1)};
                                            try {
                                                synchronized (outer.vfddisplay) {
                                                    outer.vfddisplay.writeBytes(commandByte);
                                                    outer.vfddisplay.writeBytes(sendCommand);
                                                    String space = new String(new char[outer.ViewColumn]).replace("\0", " ");
                                                    if (outer.CharacterSet == 998) {
                                                        outer.vfddisplay.writeBytes(space.getBytes("US-ASCII"));

                                                    } else if (outer.CharacterSet == 997) {
                                                        byte[] outspaceByte = space.getBytes("UTF-16LE");
                                                        byte[] tempdata = new byte[outspaceByte.length + 7];
                                                        tempdata[0] = 0x1b;
                                                        tempdata[1] = 0x74;
                                                        tempdata[2] = (byte) 0xff;
                                                        if (outer.flag0f) {
                                                            tempdata[3] = 0x0f;
                                                            tempdata[4] = 0x20;
                                                        } else {
                                                            tempdata[3] = 0x0e;
                                                            tempdata[4] = 0x20;
                                                        }
                                                        System.arraycopy(outspaceByte, 0, tempdata, 5, outspaceByte.length);
                                                        outspaceByte = tempdata;
                                                        outer.vfddisplay.writeBytes(outspaceByte);
                                                    } else if (outer.CharacterSet == 932 || outer.CharacterSet == 9320 || outer.CharacterSet == 10001) {
                                                        outstByte = outputST.getBytes("Shift_JIS");
                                                    } else {
                                                        outstByte = outputST.getBytes("Cp" + Integer.toString(outer.CharacterSet));
                                                    }

                                                }
                                            } catch (SerialPortException e) {
                                                e.printStackTrace();
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        outer.clearFlag = false;
                                    }
                                    if (outer.windowData[startindex].reverseflag & !outer.blinkblack) {
                                        byte[] commandByte = {0x1f, 0x72, 0x01}; //reverse display on
                                        outer.vfddisplay.writeBytes(commandByte);
                                    } else {
                                        byte[] commandByte = {0x1f, 0x72, 0x00};
                                        outer.vfddisplay.writeBytes(commandByte);
                                    }
                                    byte[] sendCommand = {0x0b, 0x1f, 0x24, (byte) (outer.windowData[startindex].startColumn + 1), (byte) (outer.windowData[startindex].startRow + 1)};
                                    outer.vfddisplay.writeBytes(sendCommand);
                                    outer.vfddisplay.writeBytes(outstByte);
                                    //reset data
                                    outputST = "";
                                } catch (SerialPortException e) {
                                    e.printStackTrace();
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }
                }
            }
            // blinkt is null after blinkstop, and that ends the chain; otherwise the next phase is
            // scheduled only while blinking is on and at least one blinking cell was visible.
            if (outer.blinkt != null) {
                if (outer.blinkflag & (blinkdataCount != 0)) {
                    outer.blinkt.schedule(new blinkdataTask(outer), outer.BlinkRate);
                } else {
                    outer.blinkstop();
                }
            }
        }
    }

    /**
     * Starts the blink chain only when it is not already running. The first run flips blinkblack
     * to true, so the first visible change blanks the blinking cells after BlinkRate milliseconds.
     */
    public void blinkstart() {
        if (!blinkflag) {
            blinkflag = true;
            blinkblack = false;
            blinkt = new Timer();
            blinkt.schedule(new blinkdataTask(this), BlinkRate);
        }
    }

    /**
     * Cancels the timer and resets the phase, so a later blinkstart begins again with the blank
     * phase. Calling it while not blinking changes nothing.
     */
    public void blinkstop() {
        if (blinkflag == true) {
            blinkt.cancel();
            blinkt = null;
            blinkflag = false;
            blinkblack = false;
        }

        if (Debug) System.out.println("Blink thread is interrupt");
    }

    /**
     * Must be called before any output or scroll method. vfddisplay is both the write target and
     * the lock object, and it is null until this sets it.
     */
    public void Setcommport(LineDisplay serialport) {
        vfddisplay = serialport;
    }

    /**
     * Sends every window row at once as UTF-16LE text behind a five-byte header, leaving the
     * scrolling to the device. The header is 0x1d, 0x49, 0xff, the 1-based window row, and
     * scrolldir; marqueestart passes 1 for left and 2 for right. Two zero bytes follow the text
     * because the array is seven bytes longer than it. Empty cells become spaces, and CharacterSet
     * is not consulted.
     */
    public void CommandScroll(int scrolldir) {
        for (int i = 0; i < windowRow; i++) {
            String outputST = "";
            for (int t = 0; t < windowColumn; t++) {
                if (windowData[(windowColumn * i) + t].groupid != -1) {
                    outputST = outputST + windowData[(windowColumn * i) + t].signalST;
                } else {
                    outputST = outputST + " ";
                }
            }
            if (Debug) System.out.println("out ST:" + outputST);
            byte[] outstByte = null;
            try {
                outstByte = outputST.getBytes("UTF-16LE");
                byte[] tempdata = new byte[outstByte.length + 7];
                tempdata[0] = 0x1d;
                tempdata[1] = 0x49;
                tempdata[2] = (byte) 0xff;
                tempdata[3] = (byte) (i + 1);
                tempdata[4] = (byte) scrolldir;
                System.arraycopy(outstByte, 0, tempdata, 5, outstByte.length);
                synchronized (vfddisplay) {
                    vfddisplay.writeBytes(tempdata);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (SerialPortException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Characters from U+0000 to U+00FF, and those in U+FF61..U+FFDC and U+FFE8..U+FFEE, take one
     * cell. Any other character, such as a CJK ideograph, takes two cells in setST when
     * fullwidthchar is set.
     */
    boolean isHalfWidth(char c) {
        if ((0x0000 <= c && c <= 0x00FF) || (0xFF61 <= c && c <= 0xFFDC)
                || (0xFFe8 <= c && c <= 0xFFEE)) {
            return true;
        } else {
            return false;
        }
    }

    // sends the changed, visible window data to the display
    public void outputdata() {
        // Walks the grid once, gathering the bytes of consecutive visible cells and writing each
        // run with one reverse setting, one position command and the run's bytes. A run is written
        // when the visible span ends, or when the group id changes at a shown cell. Afterwards,
        // unless a marquee runs, windowData is copied into cmpdata field by field, so the next
        // call sends only what has changed; scrollTextFlag and refreshWindowFlag are then cleared.
        synchronized (vfddisplay) {
            // Counts the cells in the run being gathered, with two for a wide pair, and is used to
            // find the run's first cell. stdata holds one byte array per cell.
            int outputST = 0;
            ArrayList stdata = new ArrayList();
            int startindex = 0;
            for (int t = 0; t < windowColumn * windowRow; t++) {

                if (Debug) System.out.println("Window Data column:" + windowData[t].startColumn);

                // A cell that did not change is sent again when it follows a gathered cell of
                // its group, so that a run never has a gap and its cells keep their positions.
                if ((!cmpdata[t].signalST.equals(windowData[t].signalST)) | scrollTextFlag | marqueeflag
                        | (cmpdata[t].groupid != windowData[t].groupid) | refreshWindowFlag
                        | (!stdata.isEmpty() && (windowData[t].groupid == windowData[t - 1].groupid))) {
                    // Empty or hidden cells add no bytes, but the checks below can still end a run
                    // at them.
                    if ((windowData[t].groupid != -1) & windowData[t].showFlag) {
                        // In fullwidth mode every cell contributes exactly two bytes. The encoded
                        // character is copied over a space-and-zero pair, so a one-byte character
                        // keeps the zero as its second byte.
                        if (fullwidthchar) {
                            outputST++;
                            try {
                                if (CharacterSet == 932 || CharacterSet == 9320 || CharacterSet == 10001) {
                                    byte[] space = {0x20, 0x00};
                                    byte[] twodata = space;
                                    byte[] input = null;
                                    input = windowData[t].signalST.getBytes("Shift_JIS");
                                    System.arraycopy(input, 0, twodata, 0, input.length);
                                    // For Shift_JIS, a wide pair cut by the viewport edge, with
                                    // one half shown and the other hidden, is sent as a space pair
                                    // instead of its character.
                                    if (windowData[t].fullwidthFlag & (windowData[t].showFlag ^ windowData[t + 1].showFlag)) {
                                        byte[] spacef = {0x20, 0x00};
                                        space = spacef;
                                        stdata.add(space);
                                    } else {
                                        stdata.add(twodata);
                                    }
                                } else {
                                    byte[] space = {0x20, 0x00};
                                    byte[] twodata = space;
                                    byte[] input = null;
                                    input = windowData[t].signalST.getBytes("Cp" + Integer.toString(CharacterSet));
                                    System.arraycopy(input, 0, twodata, 0, input.length);
                                    stdata.add(twodata);
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            // When both halves of a wide pair have the same visibility, the second
                            // half is skipped but still counted, because the first half's two
                            // bytes already cover it. Example: for a pair at cells 4 and 5 that
                            // are both shown, cell 4 sends two bytes, t moves to 5, and outputST
                            // grows by 2.
                            if (windowData[t].fullwidthFlag & (windowData[t].showFlag == windowData[t + 1].showFlag)) {
                                t++;
                                outputST++;
                            }
                        } else {
                            // Otherwise each cell's text is encoded alone. For 997 the prefix is
                            // added once for the whole run when it is written, not once per cell.
                            outputST++;

                            try {
                                if (CharacterSet == 998) {
                                    stdata.add(windowData[t].signalST.getBytes("US-ASCII"));

                                } else if (CharacterSet == 997) {
                                    stdata.add(windowData[t].signalST.getBytes("UTF-16LE"));
                                } else if (CharacterSet == 932 || CharacterSet == 9320 || CharacterSet == 10001) {
                                    stdata.add(windowData[t].signalST.getBytes("Shift_JIS"));

                                } else {
                                    stdata.add(windowData[t].signalST.getBytes("Cp" + Integer.toString(CharacterSet)));
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (windowData[t].showFlag && (!windowData[t + 1].showFlag)) {
                        if (!stdata.isEmpty()) {
                            // The run ends at cell t, so it starts at t - outputST + 1. A run of 5
                            // cells ending at t = 12 starts at cell 8, whose display position and
                            // reverse flag apply to the whole run.
                            startindex = (t - outputST) + 1;
                            if (startindex < 0) {
                                startindex = 0;
                            }
                            if (Debug) System.out.println("out ST:" + outputST + " start index:" + startindex + " Reverse Flag:"
                                    + windowData[startindex].reverseflag);
                            try {
                                byte[] outstByte = null;

                                // Joins the per-cell arrays into one buffer, in order.
                                for (int i = 0; i < stdata.size(); i++) {
                                    if (outstByte == null) {
                                        outstByte = (byte[]) stdata.get(i);
                                    } else {
                                        byte[] tempdata = new byte[outstByte.length + ((byte[]) stdata.get(i)).length];
                                        System.arraycopy(outstByte, 0, tempdata, 0, outstByte.length);
                                        System.arraycopy((byte[]) stdata.get(i), 0, tempdata, outstByte.length, ((byte[]) stdata.get(i)).length);
                                        outstByte = tempdata;
                                    }
                                }
                                // For 997 the whole run gets the five-byte prefix and two trailing
                                // zero bytes, as in the blanking code.
                                if (CharacterSet == 997) {
                                    byte[] tempdata = new byte[outstByte.length + 7];
                                    tempdata[0] = 0x1b;
                                    tempdata[1] = 0x74;
                                    tempdata[2] = (byte) 0xff;
                                    if (flag0f) {
                                        tempdata[3] = 0x0f;
                                        tempdata[4] = 0x20;
                                    } else {
                                        tempdata[3] = 0x0e;
                                        tempdata[4] = 0x20;
                                    }
                                    System.arraycopy(outstByte, 0, tempdata, 5, outstByte.length);
                                    outstByte = tempdata;
                                }
                                //clear the rest data
                                if (clearFlag) {
                                    // Blanks the whole viewport once, before the first run written
                                    // after setST shifted the window, and then clears the flag.
                                    byte[] commandByte = {0x1f, 0x72, 0x00};
                                    for (int i = startRow; i < ViewRow + startRow; i++) {
                                        byte[] sendCommand = {0x1f, 0x24, (byte) (startColumn + 1), (byte) (i + 1)};
                                        try {
                                            synchronized (vfddisplay) {
                                                vfddisplay.writeBytes(commandByte);
                                                vfddisplay.writeBytes(sendCommand);
                                                String space = new String(new char[ViewColumn]).replace("\0", " ");
                                                if (CharacterSet == 998) {
                                                    vfddisplay.writeBytes(space.getBytes("US-ASCII"));

                                                } else if (CharacterSet == 997) {
                                                    byte[] outspaceByte = space.getBytes("UTF-16LE");
                                                    byte[] tempdata = new byte[outspaceByte.length + 7];
                                                    tempdata[0] = 0x1b;
                                                    tempdata[1] = 0x74;
                                                    tempdata[2] = (byte) 0xff;
                                                    if (flag0f) {
                                                        tempdata[3] = 0x0f;
                                                        tempdata[4] = 0x20;
                                                    } else {
                                                        tempdata[3] = 0x0e;
                                                        tempdata[4] = 0x20;
                                                    }
                                                    System.arraycopy(outspaceByte, 0, tempdata, 5, outspaceByte.length);
                                                    outspaceByte = tempdata;
                                                    vfddisplay.writeBytes(outspaceByte);
                                                } else if (CharacterSet == 932 || CharacterSet == 9320 || CharacterSet == 10001) {
                                                    vfddisplay.writeBytes(space.getBytes("Shift_JIS"));
                                                } else {
                                                    vfddisplay.writeBytes(space.getBytes("Cp" + Integer.toString(CharacterSet)));
                                                }
                                            }
                                        } catch (SerialPortException e) {

                                            e.printStackTrace();
                                        } catch (UnsupportedEncodingException e) {

                                            e.printStackTrace();
                                        }
                                    }
                                    clearFlag = false;
                                }


                                // The run takes the reverse setting of its first cell.
                                if (windowData[startindex].reverseflag) {
                                    byte[] commandByte = {0x1f, 0x72, 0x01}; //reverse display on
                                    vfddisplay.writeBytes(commandByte);
                                } else {
                                    byte[] commandByte = {0x1f, 0x72, 0x00};
                                    vfddisplay.writeBytes(commandByte);
                                }
                                // 0x0b, then the position command with the first cell's 1-based
                                // display column and row, then the run's bytes.
                                byte[] sendCommand = {0x0b, 0x1f, 0x24, (byte) (windowData[startindex].startColumn + 1), (byte) (windowData[startindex].startRow + 1)};
                                vfddisplay.writeBytes(sendCommand);
                                vfddisplay.writeBytes(outstByte);
                                //reset data
                                stdata.clear();
                                // Resetting the gathered bytes and the cell count lets the next
                                // run start from the next cell.
                                outputST = 0;
                            } catch (SerialPortException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Group boundary at a shown cell: the gathered run is written even if the next
                    // cell is visible, so cells of different groups go out in separate writes,
                    // each with its own position and reverse setting.
                    if ((windowData[t].groupid != windowData[t + 1].groupid) && windowData[t].showFlag) {
                        if (!stdata.isEmpty()) {
                            // Same start-cell rule as for the end of a visible span.
                            startindex = (t - outputST) + 1;
                            if (startindex < 0) {
                                startindex = 0;
                            }
                            if (Debug) System.out.println("out ST:" + outputST + " start index:" + startindex + " Reverse Flag:" + windowData[startindex].reverseflag);
                            try {

                                byte[] outstByte = null;

                                for (int i = 0; i < stdata.size(); i++) {
                                    if (outstByte == null) {

                                        outstByte = (byte[]) stdata.get(i);
                                    } else {
                                        byte[] tempdata = new byte[outstByte.length + ((byte[]) stdata.get(i)).length];
                                        System.arraycopy(outstByte, 0, tempdata, 0, outstByte.length);
                                        System.arraycopy((byte[]) stdata.get(i), 0, tempdata, outstByte.length, ((byte[]) stdata.get(i)).length);

                                        outstByte = tempdata;
                                    }
                                }
                                if (CharacterSet == 997) {
                                    byte[] tempdata = new byte[outstByte.length + 7];
                                    tempdata[0] = 0x1b;
                                    tempdata[1] = 0x74;
                                    tempdata[2] = (byte) 0xff;
                                    if (flag0f) {
                                        tempdata[3] = 0x0f;
                                        tempdata[4] = 0x20;
                                    } else {
                                        tempdata[3] = 0x0e;
                                        tempdata[4] = 0x20;
                                    }
                                    System.arraycopy(outstByte, 0, tempdata, 5, outstByte.length);
                                    outstByte = tempdata;
                                }
                                //clear the rest data
                                if (clearFlag) {
                                    byte[] commandByte = {0x1f, 0x72, 0x00};
                                    for (int i = startRow; i < ViewRow + startRow; i++) {
                                        byte[] sendCommand = {0x1f, 0x24, (byte) (startColumn + 1), (byte) (i + 1)};
                                        try {
                                            synchronized (vfddisplay) {
                                                vfddisplay.writeBytes(commandByte);
                                                vfddisplay.writeBytes(sendCommand);
                                                String space = new String(new char[ViewColumn]).replace("\0", " ");
                                                if (CharacterSet == 998) {
                                                    vfddisplay.writeBytes(space.getBytes("US-ASCII"));
                                                } else if (CharacterSet == 997) {
                                                    byte[] outspaceByte = space.getBytes("UTF-16LE");
                                                    byte[] tempdata = new byte[outspaceByte.length + 7];
                                                    tempdata[0] = 0x1b;
                                                    tempdata[1] = 0x74;
                                                    tempdata[2] = (byte) 0xff;
                                                    if (flag0f) {
                                                        tempdata[3] = 0x0f;
                                                        tempdata[4] = 0x20;
                                                    } else {
                                                        tempdata[3] = 0x0e;
                                                        tempdata[4] = 0x20;
                                                    }
                                                    System.arraycopy(outspaceByte, 0, tempdata, 5, outspaceByte.length);
                                                    outspaceByte = tempdata;
                                                    vfddisplay.writeBytes(outspaceByte);
                                                } else if (CharacterSet == 932 || CharacterSet == 9320 || CharacterSet == 10001) {
                                                    vfddisplay.writeBytes(space.getBytes("Shift_JIS"));

                                                } else {
                                                    vfddisplay.writeBytes(space.getBytes("Cp" + Integer.toString(CharacterSet)));
                                                }
                                            }
                                        } catch (SerialPortException e) {

                                            e.printStackTrace();
                                        } catch (UnsupportedEncodingException e) {

                                            e.printStackTrace();
                                        }
                                    }
                                    clearFlag = false;
                                }

                                if (windowData[startindex].reverseflag) {
                                    byte[] commandByte = {0x1f, 0x72, 0x01}; //reverse display on
                                    vfddisplay.writeBytes(commandByte);
                                } else {
                                    byte[] commandByte = {0x1f, 0x72, 0x00};
                                    vfddisplay.writeBytes(commandByte);
                                }
                                byte[] sendCommand = {0x0b, 0x1f, 0x24, (byte) (windowData[startindex].startColumn + 1), (byte) (windowData[startindex].startRow + 1)};
                                vfddisplay.writeBytes(sendCommand);
                                vfddisplay.writeBytes(outstByte);
                                //reset data
                                stdata.clear();
                                outputST = 0;
                            } catch (SerialPortException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }

            }

            // While a marquee runs, cmpdata keeps the layout from before it began, which the
            // marquee tasks use as their base and marqueestop restores from.
            if (!marqueeflag) {
                for (int t = 0; t < windowRow * windowColumn; t++) {
                    cmpdata[t].signalST = windowData[t].signalST;
                    cmpdata[t].blinkflag = windowData[t].blinkflag;
                    cmpdata[t].reverseflag = windowData[t].reverseflag;
                    cmpdata[t].startColumn = windowData[t].startColumn;
                    cmpdata[t].startRow = windowData[t].startRow;
                    cmpdata[t].groupid = windowData[t].groupid;
                    cmpdata[t].showFlag = windowData[t].showFlag;

                }
            }
            // Both full-resend flags act for exactly one call.
            scrollTextFlag = false;
            refreshWindowFlag = false;
        }

    }

}
