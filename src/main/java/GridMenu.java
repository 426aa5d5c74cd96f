/*
 * Draws a framed grid of text labels or images, with an optional wrapped title above it, and keeps
 * a selected item index plus the first visible row (topRow) so that a window of `rows` rows can
 * scroll through a longer list. handleKey moves the selection with arrow or keypad keys and
 * reports actions and edge hits to the one static listener shared by every menu. update can scroll
 * the window one pixel per call when scrollable is set. The static `focused` field marks the last
 * attached menu, and only that menu draws the highlight around a selected image. The label
 * constructor attaches itself, but the image constructor leaves the menu hidden, unfocused and
 * with selection -1 until the caller calls attach and resetSelection.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GridMenu {
    public static final byte ALIGN_CENTER = 1;
    public static final byte ALIGN_LEFT = 0;

    public String[] labels;
    public String[] hints;
    public Image[] images;

    public int x;
    public int y;
    public int rows;
    public int columns;
    public int cellWidth;
    public int cellHeight;
    public int itemCount;

    public boolean enabled;
    public boolean drawBorder;
    public boolean scrollable;
    public byte align;

    /**
     * Title wrapped to the grid width. Only the label constructor fills it, and paint and
     * getHeight add a band above the cells for each line.
     */
    public String[] lines;
    /**
     * Static, so one listener receives events from every menu. The menu passes itself as the first
     * argument so the listener can tell them apart.
     */
    public static GridListener listener;

    /**
     * Stays -1 after the image constructor, because only the label constructor calls
     * resetSelection.
     */
    int selected;
    int topRow;
    /**
     * Number of grid rows needed for all items, including a partly filled last row.
     */
    int totalRows;
    int textColor;
    /**
     * Pixel offset subtracted from each cell's y in paint. update advances it to scroll smoothly
     * between whole rows.
     */
    int pixelScroll;
    int scrollRemainder;
    /**
     * Rises by 70 on each paint and returns to 0 once it passes 10000. The pulse highlight uses it
     * as a color ramp.
     */
    int animTick;
    boolean visible;
    boolean stopAtEdges;
    boolean pulse;

    /**
     * Pixels trimmed from the width and height of each black image background, leaving a gap
     * between neighbouring cells.
     */
    int gap;

    /**
     * Optional explicit rectangles for image cells. paint looks up each entry by the cell's row
     * number, so each array needs at least topRow + rows entries.
     */
    int[] cellXs;
    int[] cellYs;
    int[] cellWidths;
    int[] cellHeights;

    static GridMenu focused;
    /**
     * When true, setVisible recenters the menu horizontally, which overrides any x passed to the
     * constructor.
     */
    boolean autoRepaint;

    /**
     * Order matters here. setGeometry resets cellWidth to 35, so the argument is stored after it,
     * and the title is wrapped to getWidth() - 16, which depends on that cellWidth. For example,
     * cellWidth 50 with 2 columns gives a width of 108 and a wrap width of 92. columns must be
     * nonzero because setGeometry divides by it.
     */
    public GridMenu(String title, String[] labels, int x, int y, int rows, int columns, int cellWidth) {
        this.selected = -1;
        this.enabled = true;
        this.drawBorder = true;
        this.lines = null;
        this.textColor = MainGameCanvas.COLOR_DARK;
        this.gap = 2;
        this.autoRepaint = true;

        this.labels = labels;
        setGeometry(this.labels == null ? 0 : labels.length, x, y, rows, columns);
        this.cellWidth = cellWidth;
        if (title != null) {
            this.lines = MainGameCanvas.wrapText(title, getWidth() - 16);
        }
        resetSelection();
        attach();
    }

    /**
     * images must be non-null because its length is read. Unlike the label constructor, this one
     * does not attach or reset the selection, so the menu stays invisible until attach is called.
     */
    public GridMenu(Image[] images, int x, int y, int rows, int columns) {
        this.selected = -1;
        this.enabled = true;
        this.drawBorder = true;
        this.lines = null;
        this.textColor = MainGameCanvas.COLOR_DARK;
        this.gap = 2;
        this.autoRepaint = true;

        this.images = images;
        setGeometry(this.images.length, x, y, rows, columns);
    }

    public void centerHorizontally() {
        this.x = (MainGameCanvas.screenWidth - getWidth()) / 2;
    }

    public void centerVertically() {
        this.y = (MainGameCanvas.screenHeight - getHeight()) / 2;
    }

    public void setCellArrays(int[] xs, int[] ys, int[] widths, int[] heights) {
        this.cellXs = xs;
        this.cellYs = ys;
        this.cellWidths = widths;
        this.cellHeights = heights;
    }

    /**
     * Example: 3 columns of 35 px give 105 + 8 = 113.
     */
    public int getWidth() {
        return this.cellWidth * this.columns + 8;
    }

    /**
     * Example: 2 rows of 16 px plus 2 title lines give 32 + 28 + 16 = 76.
     */
    public int getHeight() {
        int textHeight;
        if (this.lines == null) {
            textHeight = 0;
        } else {
            textHeight = this.lines.length * 14;
        }
        return this.cellHeight * this.rows + textHeight + 16;
    }

    /**
     * totalRows is rounded up, so 7 items in 3 columns gives 7 / 3 = 2, and since 2 * 3 < 7 it
     * becomes 3.
     */
    private void setGeometry(int itemCount, int x, int y, int rows, int columns) {
        this.x = x;
        this.y = y;
        this.rows = rows;
        this.columns = columns;
        this.cellWidth = 35;
        this.cellHeight = 16;
        this.itemCount = itemCount;
        this.totalRows = this.itemCount / this.columns;
        if (this.totalRows * this.columns < this.itemCount) {
            this.totalRows++;
        }
    }

    public void resetSelection() {
        this.topRow = 0;
        this.selected = 0;
    }

    /**
     * The event types handleKey uses are 0 for an action on the selected item, -1 for the left
     * edge and -2 for the right edge.
     */
    protected final void fireEvent(int eventType, int selectedIndex) {
        if (listener != null) {
            listener.onMenuAction(this, eventType, selectedIndex);
        }
    }

    public void attach() {
        focused = this;
        setVisible(true);
    }

    /**
     * Recentering happens even when hiding, and uses the current getWidth.
     */
    public void setVisible(boolean visible) {
        if (this.autoRepaint) {
            centerHorizontally();
        }
        this.visible = visible;
    }

    public boolean isFocused() {
        return focused == this;
    }

    public void paint(Graphics g) {
        if (!this.visible) {
            return;
        }

        // Advancing the tick here means the pulse speed follows the paint rate.
        this.animTick += 70;
        if (this.animTick > 10000) {
            this.animTick = 0;
        }

        // The title band is 14 px per line plus 2, while the lines themselves are drawn 13 px
        // apart.
        int textHeight = 0;
        if (this.lines != null) {
            textHeight = this.lines.length * 14 + 2;
        }

        if (this.drawBorder) {
            int bottomPad = 8;
            // A frame with no rows, no columns or no labels gets a bottom padding 2 px smaller.
            if (this.rows == 0 || this.columns == 0 || this.labels == null) {
                bottomPad = 6;
            }
            MainGameCanvas.drawFrame(g, this.x - 2, this.y - 2,
                    this.cellWidth * this.columns + 12,
                    this.cellHeight * this.rows + bottomPad + textHeight + 6);
        }

        if (this.lines != null) {
            g.setColor(MainGameCanvas.COLOR_YELLOW);
            for (int li = 0; li < this.lines.length; li++) {
                g.drawString(this.lines[li], this.x + 8, this.y + li * 13 + 5, MainGameCanvas.ANCHOR_TOP_LEFT);
            }
        }

        // Clips to the frame interior, inset 3 px, so rows partly scrolled by pixelScroll do not
        // spill out. The clip is reset to the full screen at the end.
        if (this.scrollable) {
            g.setClip(this.x + 3, this.y + 3, getWidth() - 6, getHeight() - 6);
        }

        // Items are laid out row-major: with 3 columns, row 2 and column 1 is item 7.
        for (int row = this.topRow; row < this.topRow + this.rows; row++) {
            for (int col = 0; col < this.columns; col++) {
                int cellX = this.x + this.cellWidth * col;
                int cellY = this.y + this.cellHeight * (row - this.topRow);
                int itemIndex = row * this.columns + col;

                if (this.images != null && itemIndex < this.images.length) {
                    if (this.cellXs == null) {
                        g.setColor(MainGameCanvas.COLOR_BLACK);
                        g.fillRect(cellX + 5, cellY + textHeight + 5 - this.pixelScroll,
                                this.cellWidth - this.gap, this.cellHeight - this.gap);

                        if (this.images[itemIndex] != null) {
                            // Centers the image in the cell. A 16 px image in a 35 px cell is
                            // offset by (35 - 16 - 1) / 2 = 9.
                            MainGameCanvas.drawImageIfPresent(g, this.images[itemIndex],
                                    cellX + 5 + (this.cellWidth - this.images[itemIndex].getWidth() - 1) / 2,
                                    cellY + textHeight + 5 + (this.cellHeight - this.images[itemIndex].getHeight() - 1) / 2 - this.pixelScroll);
                        }

                        if (this.selected == itemIndex && focused == this) {
                            if (this.pulse) {
                                // Red and green follow animTick % 255 with blue at 0, so the
                                // outline pulses between dark and bright yellow.
                                g.setColor(this.animTick % 255, this.animTick % 255, 0);
                            } else {
                                g.setColor(MainGameCanvas.COLOR_YELLOW);
                            }
                            g.drawRoundRect(cellX + 4, cellY + textHeight + 4 - this.pixelScroll,
                                    this.cellWidth - 1, this.cellHeight - 1, 3, 3);
                        }
                    } else {
                        if (this.images[itemIndex] != null) {
                            MainGameCanvas.drawImageIfPresent(g, this.images[itemIndex],
                                    this.cellXs[row] + (this.cellWidths[row] - this.images[itemIndex].getWidth() - 1) / 2 + 1,
                                    this.cellYs[row] + (this.cellHeights[row] - this.images[itemIndex].getHeight()) / 2 + 1);
                        }

                        if (this.selected == itemIndex && focused == this) {
                            if (this.pulse) {
                                g.setColor(this.animTick % 255, this.animTick % 255, 0);
                                // With pulse on, an extra outer outline is drawn, and the inner
                                // outline below reuses the same pulse color.
                                g.drawRoundRect(this.cellXs[row] - 1, this.cellYs[row] - 1,
                                        this.cellWidths[row] + 2, this.cellHeights[row] + 2, 3, 3);
                            } else {
                                g.setColor(MainGameCanvas.COLOR_YELLOW);
                            }
                            g.drawRoundRect(this.cellXs[row], this.cellYs[row],
                                    this.cellWidths[row], this.cellHeights[row], 3, 3);
                        }
                    }
                }

                // Each label is drawn twice: first in black, shifted 1 px right and down as a
                // shadow, then in its real color on top.
                if (this.labels != null) {
                    int textCenterAdj = 0;
                    g.setColor(MainGameCanvas.COLOR_BLACK);

                    if (this.align == ALIGN_CENTER && itemIndex < this.labels.length) {
                        // Centering uses the whole grid width rather than one cell. A 40 px label
                        // in 2 columns of 50 px gives (100 - 40) / 2 - 5 = 25.
                        textCenterAdj = (this.cellWidth * this.columns
                                - MainGameCanvas.measureText(this.labels[itemIndex], MainGameCanvas.smallFont)) / 2 - 5;
                    }

                    if (itemIndex < this.labels.length) {
                        g.drawString(this.labels[itemIndex],
                                cellX + 9 + textCenterAdj + 1,
                                cellY + textHeight + 6 - this.pixelScroll, MainGameCanvas.ANCHOR_TOP_LEFT);
                    }

                    if (this.selected == itemIndex) {
                        g.setColor(MainGameCanvas.COLOR_WHITE);
                    } else {
                        g.setColor(this.textColor);
                    }

                    // A disabled menu draws every label white, overriding the selected and normal
                    // colors.
                    if (!this.enabled) {
                        g.setColor(MainGameCanvas.COLOR_WHITE);
                    }

                    if (this.align == ALIGN_CENTER && itemIndex < this.labels.length) {
                        textCenterAdj = (this.cellWidth * this.columns
                                - MainGameCanvas.measureText(this.labels[itemIndex], MainGameCanvas.smallFont)) / 2 - 5;
                    }

                    if (itemIndex < this.labels.length) {
                        g.drawString(this.labels[itemIndex],
                                cellX + 9 + textCenterAdj,
                                cellY + textHeight + 5 - this.pixelScroll, MainGameCanvas.ANCHOR_TOP_LEFT);
                    }
                }

                // The hint is drawn 16 px above the selected cell, so hints needs an entry at
                // every index that can be selected.
                if (this.selected == row * this.columns + col && this.hints != null) {
                    MainGameCanvas.drawOutlinedText(g, this.hints[row * this.columns + col],
                            cellX, cellY + textHeight - 16, MainGameCanvas.COLOR_BLACK, MainGameCanvas.COLOR_WHITE);
                }
            }
        }

        g.setClip(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
    }

    /**
     * Returns -1 when the menu is empty or the selection lies past the last item.
     */
    public int selectedIndex() {
        if (this.itemCount > 0 && this.selected < this.itemCount) {
            return this.selected;
        }
        return -1;
    }

    public void handleKey(int keyCode) {
        // A disabled menu ignores every key, including the action key.
        if (!this.enabled) {
            return;
        }

        // The action event fires before any movement, with the selection as it stood when the key
        // arrived.
        if (MainGameCanvas.isActionKey(keyCode) && (selectedIndex() >= 0 && selectedIndex() < this.itemCount)) {
            fireEvent(0, selectedIndex());
        }

        // Each direction pairs the arrow key with its keypad digit.
        switch (keyCode) {
            case MainGameCanvas.KEY_RIGHT:
            case MainGameCanvas.KEY_6:
                if (this.columns > 1) {
                    // The limit is the last slot of the full grid, not the last item. With 7 items
                    // in 3 columns the limit is 8, so the selection can reach 7 and 8, where
                    // selectedIndex returns -1.
                    if (this.selected >= this.totalRows * this.columns - 1) {
                        // When stopAtEdges is set, selection stops at the edges and edge events
                        // fire instead. When it is clear, selection jumps to the other end.
                        if (!this.stopAtEdges) {
                            this.selected = 0;
                            this.topRow = 0;
                        }
                    } else {
                        this.selected++;
                        // A remainder of 0 means the step crossed into the next row. With 3
                        // columns, moving from 2 to 3 is undone and -2 fires.
                        if (this.stopAtEdges && this.selected % this.columns == 0) {
                            this.selected--;
                            fireEvent(-2, 0);
                        }
                    }
                }
                break;

            case MainGameCanvas.KEY_LEFT:
            case MainGameCanvas.KEY_4:
                if (this.columns > 1) {
                    // At item 0 with stopAtEdges set, -1 fires here and the branch below leaves
                    // the selection where it is.
                    if (this.selected == 0 && this.stopAtEdges) {
                        fireEvent(-1, 0);
                    }
                    if (this.selected < 1) {
                        if (!this.stopAtEdges) {
                            this.selected = this.itemCount - 1;
                            // Scrolls so the last page is shown. With 5 total rows and 3 visible,
                            // topRow becomes 2.
                            this.topRow = Math.max(0, this.totalRows - this.rows);
                        }
                    } else {
                        this.selected--;
                        // Mirror of the right-edge check. With 3 columns, moving from 3 to 2 gives
                        // remainder 2, so the step is undone and -1 fires.
                        if (this.stopAtEdges && this.selected % this.columns == this.columns - 1) {
                            this.selected++;
                            fireEvent(-1, 0);
                        }
                    }
                }
                break;

            case MainGameCanvas.KEY_DOWN:
            case MainGameCanvas.KEY_8:
                if (this.totalRows <= 1) {
                    break;
                }
                // Scrolls before moving, and only when rows remain hidden below and the selection
                // sits at or past the middle of the window. With 4 visible rows and topRow 0, a
                // selection in row 2 moves topRow to 1.
                if (this.totalRows - this.topRow > this.rows && this.selected / this.columns - this.topRow >= this.rows / 2) {
                    this.topRow++;
                }
                // Moving down from the next-to-last row may land past itemCount when the last row
                // is only partly filled.
                if (this.selected < (this.totalRows - 1) * this.columns) {
                    this.selected += this.columns;
                } else if (!this.stopAtEdges) {
                    this.selected = 0;
                    this.topRow = 0;
                }
                break;

            case MainGameCanvas.KEY_UP:
            case MainGameCanvas.KEY_2:
                if (this.totalRows <= 1) {
                    break;
                }
                // Mirror of the down-scroll rule: it scrolls up when rows are hidden above and the
                // selection is at or above the middle of the window.
                if (this.topRow > 0 && this.selected / this.columns - this.topRow <= this.rows / 2) {
                    this.topRow--;
                }
                if (this.selected >= this.columns) {
                    this.selected -= this.columns;
                } else if (!this.stopAtEdges) {
                    // Wraps to the first column of the last row and shows the last page, or the
                    // top when all rows fit.
                    this.selected = (this.totalRows - 1) * this.columns;
                    if (this.rows > this.totalRows) {
                        this.topRow = 0;
                    } else {
                        this.topRow = this.totalRows - this.rows;
                    }
                }
                break;
        }
    }

    public void update() {
        // Each call moves the view 1 px while rows remain hidden below. After cellHeight calls,
        // which is 16 by default, a whole row has passed, so the offset resets and topRow
        // advances. This stops once topRow reaches totalRows - rows.
        if (this.scrollable && this.topRow < this.totalRows - this.rows) {
            this.pixelScroll++;
            if (this.pixelScroll >= this.cellHeight) {
                this.pixelScroll = 0;
                this.topRow++;
                this.scrollRemainder = 0;
            }
        }
    }
}
