/*
 * Draws a scrollable column of sprite-backed rows under a title on the main canvas, tracks the
 * selected row and the marked rows, and turns key presses and taps into commands passed to
 * onCommand. initResources has to run before rows are added, since every add reads the shared
 * style sheet and updateLayout does nothing while style is null. Changes to rows or offsets go
 * through updateLayout, which derives row height, how many rows fit and visibleCount; paint then
 * draws visibleCount rows starting at scrollOffset. Marked rows are skipped by moveSelection,
 * ignored by taps and, when selected, accept only BACK commands in fireCommand.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Canvas drawn list with a top offset, a title, marked (disabled) items and soft keys.
 */
public abstract class CustomList
    extends BaseScreen {
  // Features
  private static boolean showSoftKeys = true;

  // Offset for the top
  public int topOffset;

  // Selected item index
  public int selected = 0;

  // Style
  public static int textOffset;
  /**
   * Number of rows paint draws: the smaller of maxVisible and the row count, recomputed only by
   * updateLayout.
   */
  private int visibleCount;
  /**
   * Shared row sprite sheet: its width and height size every row, and paint switches its sequence
   * to 0, 1 or 2 for a plain, selected or marked row.
   */
  public static SpriteSheet style = null;

  /**
   * Holds the command most recently handed to onCommand by fireCommand.
   */
  private Command pendingCommand;

  public CustomList(String title) {

      super( title );
      // Default vertical start for the title before the first layout; subclasses move it with
      // setTopOffset.
      topOffset = 52;
      updateLayout();
  }

  /**
   * Sets the background and row style shared by every list, and derives textOffset, the vertical
   * shift that centres small-font text inside a row of style.height.
   */
  public static void initResources(Image bg,
                                   SpriteSheet s) {
      // Setup background
      Painter.background = bg;
    style = s;
    textOffset = TextUtil.centerOffset(style.height,BaseScreen.smallFont.fontHeight());
  }

  /**
   * Marks a row so it is drawn with the marked style and cannot be picked; a missing item vector
   * is ignored and an index outside 0..size-1 throws. The selection is not moved off the row here.
   */
  public final void markItem(int index) {
    if (this.items == null) {
        return;
    }
    else if (index < 0 || index > this.items.size() -1) {
        throw new IndexOutOfBoundsException("Index of item out of range: " + index);
    }
    else
    {
      ((ListItem)this.items.elementAt(index)).marked = true;
    }
    GameLogic.mainCanvas.repaint();
  }

  public final void unmarkItem(int index) {
    if (this.items == null) {
        return;
    }
    else if (index < 0 || index > this.items.size() -1) {
        throw new IndexOutOfBoundsException("Index of item out of range: " + index);
    }
    ((ListItem)this.items.elementAt(index)).marked = false;
    GameLogic.mainCanvas.repaint();
  }

  /**
   * Linear search returning the first row whose text equals the argument, or -1 when there is no
   * match or no item vector.
   */
  public final int findItem(String text) {
    if (this.items == null) {
        return -1;
    }
    for (int i=0; i < this.items.size(); i++) {
      if (((ListItem)this.items.elementAt(i)).text.equals(text)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Stores the text and textX, the horizontal offset that centres the text within a row of
   * style.width; paint uses textX for rows that are not selected.
   */
  public static void initItem(String value,
                              ListItem item) {
    item.text = value;
    int sw = BaseScreen.smallFont.stringWidth(value);
    item.textX = TextUtil.centerOffset(style.width,sw);
  }

  public final void scrollToTop() {
      // setSelection ignores index 0 on an empty list, so selected keeps its value there.
      setSelection(0, true);
      scrollOffset = 0;
      GameLogic.mainCanvas.repaint();
  }

  public static synchronized void refresh() {
      GameLogic.mainCanvas.repaint();
  }

  public final void setTopOffset(int offset) {
      topOffset = offset;
      updateLayout();
  }

  public final void setCaptionIndex(int x) {
      // -1 centers the title horizontally
      captionIndex = x != -1 ? x :
              TextUtil.centerOffset(BaseScreen.screenWidth,BaseScreen.titleFont.stringWidth(title));
      updateLayout();
  }

  /**
   * Only values whose class name contains "String" become rows; any other object is dropped
   * without error. Like the other add methods, it returns the selection and scroll position to the
   * first row.
   */
  public final void addItem(final Object value) {
      String className=value.getClass().getName();
      // Add String item
      if(className.indexOf("String")>=0) {
          // The instance initializer centres the row horizontally on the screen and fills in its
          // text while the object is built.
          ListItem newItem = new ListItem(){
              {
                  baseX = TextUtil.centerOffset(BaseScreen.screenWidth,CustomList.style.width);
                  initItem((String)value,this);
              }
          };
          this.items.addElement( newItem );
          selected = 0;
          scrollOffset = 0;
          updateLayout();
      }
  }

  /**
   * Adds a plain text row; null text is ignored, and the selection and scroll position return to
   * the first row.
   */
  public final void addItemWithImage(final String text,
                                     Image image) {
      if(text!=null) {
          ListItem newItem = new ListItem(){
              {
                  baseX = TextUtil.centerOffset(BaseScreen.screenWidth,CustomList.style.width);
              }
          };
          initItem(text,newItem);
          this.items.addElement( newItem );
          selected = 0;
          scrollOffset = 0;
          updateLayout();
      }
  }

  /**
   * A null text adds nothing; otherwise a centred text row is appended and the view returns to the
   * first row.
   */
  public final void addItemWithValue(final String text,
                                     int value) {
      if(text!=null) {
          ListItem newItem = new ListItem(){
              {
                  baseX = TextUtil.centerOffset(BaseScreen.screenWidth,CustomList.style.width);
              }
          };
          initItem(text,newItem);
          this.items.addElement( newItem );
          selected = 0;
          scrollOffset = 0;
          updateLayout();
      }
  }

  /**
   * The index may equal the row count, which appends; an out-of-range index or null text is
   * ignored. Unlike the add methods, selected and scrollOffset are left as they are, so after an
   * insert at or before the selection the same index points at a different row.
   */
  public final void insertItem(int index,final String text) {
    if (index < 0 || index > this.items.size() || text == null) {
        return;
    }
    ListItem newItem = new ListItem(){
        {
            baseX = TextUtil.centerOffset(BaseScreen.screenWidth,CustomList.style.width);
        }
    };
    initItem(text,newItem);
    this.items.insertElementAt( newItem, index );
    updateLayout();
  }

  /**
   * Replaces a row's text and recentres it; an out-of-range index or null text changes nothing.
   */
  public final void setItemText(int index,
                                String text,
                                Image image) {
    if (index < 0 || index >= this.items.size() || text == null) {
        return;
    }
    initItem(text,(ListItem)this.items.elementAt(index));
    updateLayout();
  }

  /**
   * Does not rerun updateLayout, so visibleCount and selected keep their old values until the next
   * layout; paint draws no rows while the vector is empty.
   */
  public final void clearItems() {
      items.removeAllElements();
  }

  /**
   * A tap inside the row band selects that row, and a second tap on the selected row fires it as
   * SELECT; a tap in the bottom soft-key strip at the left or right edge fires that side's
   * command. Anything else is ignored.
   */
  public final void handlePointer(int x,
                                  int y) {
    int xBad = 0;
    int yBad = 0;
    // Recomputed here from the current row count, so the hit band matches the rows actually drawn.
    int visibleCount = maxVisible < this.items.size() ? maxVisible : this.items.size();
    // yBad is set when y falls outside the band of drawn rows, which runs from topOffset + topPad
    // down through visibleCount rows.
    if( y < topOffset + topPad || y >= topOffset + topPad + visibleCount * rowHeight) {
        yBad = 1;
    }
    // xBad is set unless the tap is in the bottom strip of height bottomPad and within one soft
    // key width of the left or right edge.
    if( y < BaseScreen.screenHeight - bottomPad ||
        x > BaseScreen.softKeys.width && x < BaseScreen.screenWidth - BaseScreen.softKeys.width) {
        xBad = 1;
    }
    if (xBad!=0 && yBad!=0) {
        return;
    }
    if (yBad==0) {
      // Example: with topOffset + topPad = 30, rowHeight 20 and scrollOffset 2, a tap at y = 75
      // gives (75 - 30) / 20 = 2, plus 2, so row 4.
      int newSelected = (y - topOffset - topPad) / this.rowHeight + this.scrollOffset;
      if (((ListItem)this.items.elementAt(newSelected)).marked) {
          return;
      }
      if (newSelected != this.selected) {
        this.selected = newSelected;
        GameLogic.mainCanvas.repaint();
      }
      else {
       // A null command tells fireCommand that this is a row selection.
       fireCommand(null);
      }
    }
    else {
      // A tap right of screenWidth minus the soft key width picks the right command; anything else
      // in the strip picks the left one.
      Command c = x > BaseScreen.screenWidth - BaseScreen.softKeys.width ? this.rightCommand : this.leftCommand;
      // a corner without a soft command does nothing
      if (c != null) {
        fireCommand(c);
      }
    }
  }

  /**
   * Rows have no indentation; every index gives 0.
   */
  public final int getIndent(int index) {
      return 0;
  }

  public final String getItemText(int index) {
    if (items == null) {
        // A missing item vector yields the literal text "NULL" instead of an exception.
        return "NULL";
    }
    if (index < 0 || index > this.items.size() -1) {
        throw new IndexOutOfBoundsException("Index of item out of range: " + index);
    }
    return ((ListItem)this.items.elementAt(index)).text;
  }

  public final int getItemCount() {
      return this.items.size();
  }

  /**
   * Changes selected only when select is true and the index is a valid row; it neither scrolls nor
   * repaints.
   */
  public final void setSelection(int index,
                                 boolean select) {
    if (select && index >= 0 && index < this.items.size()) {
        this.selected = index;
    }
  }

  /**
   * UP and DOWN move one row and wrap at either end, adjusting scrollOffset so the selection stays
   * in view; other key codes leave the selection in place but still repaint.
   */
  public final void moveSelection(int code) {
      // With no unmarked item there is nothing to move to.
      boolean free = false;
      for (int i = 0; i < this.items.size() && !free; i++) {
        free = !((ListItem)this.items.elementAt(i)).marked;
      }
      if (!free) {
        return;
      }
      switch (code) {
          case Canvas.UP: {
        if (this.selected > 0) {
            // Scrolls up one row once the selection reaches the top visible row, unless the view
            // is already at the top.
            this.selected--;
            // check before first item
            if (selected < scrollOffset + 1 && scrollOffset != 0) {
            --scrollOffset;
          }
        }
        else {
          // wrap around to the last item
          this.selected = this.items.size() -1;
          // Shows the last maxVisible rows. Example: 8 rows with maxVisible 5 gives selected 7 and
          // scrollOffset 3, so rows 3 to 7 are visible; with fewer rows than maxVisible the clamp
          // below keeps it at 0.
          scrollOffset = this.selected - (maxVisible - 1);
          if (scrollOffset < 0) {
              scrollOffset = 0;
          }
        }
      }
      break;

      case Canvas.DOWN: {
        if (selected < this.items.size() - 1) {
            this.selected++;
            // Scrolls down once the selection passes the second-last visible position, which keeps
            // one row visible below it, except on the last row. Example: maxVisible 5 and
            // scrollOffset 0; moving to row 4 gives 4 - 0 > 3, so scrollOffset becomes 1.
            if (selected - scrollOffset > maxVisible - 2 && selected != this.items.size() - 1) {
            ++scrollOffset;
          }
        }
        else {
          // wrap around to the first item
          this.selected = 0;
          scrollOffset = 0;
        }
      }
      break;
    }

    // marked items are skipped
    ListItem item = (ListItem)this.items.elementAt(selected);
    // Moves again in the same direction until an unmarked item is reached; other keys don't move.
    if (item.marked && (code == Canvas.UP || code == Canvas.DOWN)) {
        // The recursion ends because the check above guarantees an unmarked row, and wrapping
        // visits every row within one pass.
        moveSelection( code);
    }
    GameLogic.mainCanvas.repaint();
  }

  /**
   * A null argument means the selected row was activated, and it is sent on as
   * List.SELECT_COMMAND; a non-null argument is a soft command. A marked selection stops both,
   * except for a BACK command.
   */
  public final void fireCommand(Command c) {
    // An empty list has no selected row: only its soft commands fire.
    ListItem li = selected >= 0 && selected < this.items.size() ? (ListItem)this.items.elementAt(selected) : null;
    if (c == null) {
        if (li == null || li.marked) {
            return;
        }
        this.pendingCommand = List.SELECT_COMMAND;
    }
    else {
      // marked items only accept BACK
      if (li != null && li.marked &&
          c.getCommandType() != Command.BACK) {
          return;
      }
        this.pendingCommand = c;
    }

    onCommand(this.pendingCommand);
  }

  /**
   * Row height is the sprite height minus 2, so drawn rows overlap by two pixels. Example:
   * screenHeight 320, topOffset 18, topPad 12, bottomPad 21 and rowHeight 30 leave 320 - 18 - 12 -
   * 21 - 30 = 239; 239 / 30 is 7 with remainder 29, so maxVisible is rounded up to 8.
   */
  public final void updateLayout() {
    if (style == null) return;
    // Space below the title is reserved only when there is a title; Math.abs(-2) is just 2.
    topPad = title != null ? BaseScreen.iconGap + Math.abs(-2) : 0;
    rowHeight = CustomList.style.height - 2;
    bottomPad = BaseScreen.softKeys.height + 1;
    // One extra row height is subtracted before dividing, and a partial row then counts as a whole
    // one.
    int avHeight = BaseScreen.screenHeight - this.topOffset - this.topPad - this.bottomPad - this.rowHeight;
    this.maxVisible = avHeight / this.rowHeight;
    this.maxVisible += (avHeight % this.rowHeight) > 0 ? 1 : 0;

    // not much sense in having more cells than items
    this.visibleCount = maxVisible < items.size() ? maxVisible : items.size();
    // Keeps selected within the rows; on an empty list this sets it to -1.
    if (this.selected > this.items.size() - 1) {
      this.selected = this.items.size() - 1;
    }
    GameLogic.mainCanvas.repaint();

  }

  /**
   * When a back buffer exists, everything is drawn into it and then copied to the screen in one
   * step at the end.
   */
  public final void paint(Graphics g) {
    try {
      Graphics sg = null;
      if( backBuffer != null) {
        sg = g;
        g = backBuffer.getGraphics();
      }
      //Clear background
      if( Painter.background != null ) {
            int imgWidth = Painter.background.getWidth();
            int imgHeight = Painter.background.getHeight();
            g.drawImage( Painter.background,
                    TextUtil.centerOffset(BaseScreen.screenWidth, imgWidth),
                    TextUtil.centerOffset(BaseScreen.screenHeight, imgHeight),
                    Graphics.TOP | Graphics.LEFT );
      } else {
          g.setColor(0xEDBA65);
          g.fillRect( 0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
      }
      // Paint title if available
      if( this.title != null ) {
          BaseScreen.titleFont.drawString( g,
                  captionIndex,
                  topOffset,
                  title);
      }

      // Paint items
      if( this.items.size() > 0) {
          int index;
          for( index = 0; index < this.visibleCount; index++) {
              // The row's index in the vector is its screen position plus scrollOffset.
              ListItem item = (ListItem)this.items.elementAt(index + this.scrollOffset);
              // Set clipping mask
              g.setClip( 0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight );

                // Selected styling wins over marked styling when both apply.
                if((index + this.scrollOffset) == this.selected) {
                    // Set style for selected cell
                    style.setSequence( 1 );
                }
                else if( item.marked ) {
                    // Set style for marked cell
                   style.setSequence( 2 );
                }
                else {
                    // Set style for non-marked/non-selected cell
                    style.setSequence( 0 );
                }
            // Each row's sprite starts rowHeight further down, and textOffset adds the vertical
            // centring for its text.
            style.paint( g, item.baseX, topOffset + topPad + rowHeight * index );
              if ((index + this.scrollOffset) == this.selected) {
              // The selected row recomputes its centring on every paint, measuring with the small
              // font but drawing with the selected font.
              int textWidth = BaseScreen.smallFont.stringWidth(item.text);
                int x = TextUtil.centerOffset(CustomList.style.width, textWidth);
                BaseScreen.selectedFont.drawString(g, item.baseX + x,
                                                 this.topOffset + this.topPad + this.rowHeight * index + textOffset,
                                                 item.text);
              } else {
                // Draw small text
                BaseScreen.smallFont.drawString(g, item.baseX + item.textX,
                                              this.topOffset + topPad + this.rowHeight * index + textOffset,
                                              item.text);
              }
          }
      }

      // Draws a soft key frame only for a side that has a command; showSoftKeys is never changed
      // in this class.
      if (showSoftKeys) {
        if (this.leftCommand != null) {
          BaseScreen.softKeys.setFrame(this.leftLabel);
          BaseScreen.softKeys.paint(g, BaseScreen.leftSoftKeyX, BaseScreen.softKeyY);
        }
        if (this.rightCommand != null) {
          BaseScreen.softKeys.setFrame(this.rightLabel);
          BaseScreen.softKeys.paint(g, BaseScreen.rightSoftKeyX, BaseScreen.softKeyY);
        }
      }

      // Paint help icon
      if( BaseScreen.showHelp) {
          BaseScreen.softKeys.setFrame( BaseScreen.helpLabel);
          BaseScreen.softKeys.paint(g,BaseScreen.helpX,BaseScreen.helpY);
      }
      // Draw buffer to graphics
      if( sg != null) {
        sg.drawImage( backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
      }
    } catch( Exception e) {
      // Any failure while drawing is reported in an error alert instead of escaping paint.
      ErrorAlert.show("CustomList.paint() failed:\n" + e.toString() );
    }
  }

}
