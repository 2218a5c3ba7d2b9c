/*
 * Lays out child widgets in a table whose column widths and row heights are read from a
 * DataReader, keeps a cursor on one cell, and paints the table, the children and the selection.
 * Cell indexes run row by row, so index / column count is the row and index % column count is the
 * column. The cursor lives in cells[0] and the cell count in cells[1]. Key ids go through
 * handleKey (direct jump) and onSecondary (one-step moves), pointer input through handleTouch and
 * isOpaque via selectAt, and cursor changes are reported with notifyParent(1). Flag bits tested by
 * hasFlag pick the behaviour, and rowTop and columnLeft turn an index into the pixel positions
 * shared by paint, the hit tests and the getX/getY family.
 */
package pmsj.work.widget;

import engine.graphics.Drawable;
import engine.graphics.Drawing;
import engine.util.DataReader;
import engine.util.PaintUtil;
import game.work.main.GameCanvas;
import javax.microedition.lcdui.Graphics;
import pmsj.work.data.Colors;
import pmsj.work.data.Sprite;
import pmsj.work.data.GlowEffect;

public final class Grid extends Widget
{
   private static final Sprite cellSprite = new Sprite (190000);
   private Sprite cursorSprite = new Sprite (222828, 0);
   private GlowEffect selector;
   // [0]: cursor index, [1]: cell count
   private int [] cells = new int [3];
   private Widget [] children;
   /**
    * Per-cell number painted near the cell's bottom-right corner when positive; setCell clears it,
    * setFlag writes it, and both ignore indexes past the array.
    */
   private byte [] flags3;
   /**
    * Copy of the cursor taken by notifyChanged; -1 until the first call.
    */
   byte lastCursor = -1;

   /**
    * One entry per column; its length is the divisor for every index-to-row and index-to-column
    * conversion, so it must not be empty.
    */
   private int [] columnWidths;
   /**
    * One entry per row; the constructor and resize keep cells[1] equal to columns times rows.
    */
   private int [] rowHeights;
   /**
    * Created in the constructor only when flag 262144 is set, so it may be null.
    */
   private Pager scrollState;
   private Sprite gridSprite;
   /**
    * Loaded lazily by paint for flag 8192.
    */
   private Sprite edgeSprite;
   private Sprite bodySprite;


   /**
    * May return null when the cursor sits on an empty cell.
    */
   public final Widget getCurrentCell ()
   {
      int index = this.cells [0];
      return this.children [index];
   }

   public final void setCell (Widget cell, int index)
   {
      // Indexes past the cell arrays are ignored; a negative index still throws.
      if (index < flags3.length)
      {
         this.children [index] = cell;
         // Placing a new child clears any number drawn for that cell.
         this.flags3 [index] = 0;
      }
   }

   public final void setFlag (int index, int value)
   {
      if (index < flags3.length)
      {
         this.flags3 [index] = (byte) value;
      }
   }

   public final Widget getCell (int index)
   {
      return this.children [index];
   }

   @Override
   public final boolean handleKey (int keyId)
   {
      // Key ids outside 7 to 18 return false without touching the cursor.
      if (keyId >= 7 && keyId <= 18)
      {
         // map the key code to a cell index
         int newIdx;
         // Ids 10 to 18 map to cells 0 to 8 (id 12 gives cell 2), while ids 7, 9 and 8 map to
         // cells 9, 10 and 11.
         if (7 == keyId)
         {
            newIdx = 9;
         }
         else
         if (9 == keyId)
         {
            newIdx = 10;
         }
         else
         if (8 == keyId)
         {
            newIdx = 11;
         }
         else
         {
            newIdx = keyId - 10;
         }

         // With flag 1024 a key aimed at an empty cell is refused; newIdx is not checked against
         // the cell count.
         if (this.hasFlag (1024) && this.children [newIdx] == null)
         {
            return false;
         }

         boolean changed = this.cells [0] != newIdx;
         if (changed)
         {
            this.cells [0] = newIdx;
            this.notifyParent ((byte) 1);
         }
         // Runs even when the cursor did not move, so pressing the key of the current cell still
         // records lastCursor.
         this.notifyChanged ();
         return true;
      }

      return false;
   }

   /**
    * Width of the column holding index, e.g. index 5 in a 3-column grid uses columnWidths[2].
    */
   private int cellWidth (int index)
   {
      return this.columnWidths [index % this.columnWidths.length];
   }

   /**
    * Height of the row holding index, e.g. index 5 in a 3-column grid is row 1.
    */
   private int cellHeight (int index)
   {
      return this.rowHeights [index / this.columnWidths.length];
   }

   @Override
   public final boolean handleTouch (int x, int y)
   {
      // A touch both hit-tests and moves the cursor through selectAt.
      return selectAt (x, y);
   }

   /**
    * Replaces the child and number arrays with fresh ones of count entries, dropping every child
    * and number.
    */
   private void resetCells (int count)
   {
      // 旧配列の参照をクリアしておく
      this.children = null;
      this.children = new Widget [count];
      this.flags3 = new byte [count];
   }

   /**
    * Moves the cursor one step for the key matched in Colors.KEY_CODES: entry 3 right, 2 left, 5
    * down, 4 up; other keys leave it in place. Returns true and notifies the parent when the
    * cursor moved or the grid is not selected yet.
    */
   @Override
   public final boolean onSecondary (int keyID)
   {
      int oldIdx = this.cells [0];

      if (Colors.KEY_CODES [3] == keyID)
      {
         // In a row with a column still to the right, the cursor moves right, or wraps to cell 0
         // when it is already at the last cell.
         if (this.cells [0] % this.columnWidths.length < this.columnWidths.length - 1)
         {
            if (this.cells [0] < this.cells [1] - 1)
            {
               if (this.hasFlag (2048))
               {
                  // 次に選択可能な列を探す
                  int n = 1;
                  int index = this.cells [0];
                  for (;;)
                  {
                     Widget child = this.children [index + n];
                     if (child != null)
                     {
                        if (child.hasFlag (262144) && child.isFocusable ())
                        {
                           break;
                        }
                        if ((this.cells [0] + n) % this.columnWidths.length < this.columnWidths.length - 1)
                        {
                           n ++;
                           continue;
                        }
                     }
                     n = 0;
                     break;
                  }
                  this.cells [0] = index + n;
               }
               else
               {
                  this.cells [0] ++;
               }
            }
            else
            {
               this.cells [0] = 0;
            }
         }
      }
      else
      if (Colors.KEY_CODES [2] == keyID)
      {
         // Left moves only when the cursor is not in the first column.
         if (this.cells [0] % this.columnWidths.length > 0)
         {
            if (this.cells [0] > 0)
            {
               if (this.hasFlag (2048))
               {
                  // 前に選択可能な列を探す
                  int n = 1;
                  int index = this.cells [0];
                  for (;;)
                  {
                     Widget child = this.children [index - n];
                     if (child != null)
                     {
                        if (child.hasFlag (262144) && child.isFocusable ())
                        {
                           break;
                        }
                        if ((this.cells [0] - n) % this.columnWidths.length > 0)
                        {
                           n ++;
                           continue;
                        }
                     }
                     n = 0;
                     break;
                  }
                  this.cells [0] = index - n;
               }
               else
               {
                  this.cells [0] --;
               }
            }
            else
            {
               this.cells [0] = this.cells [1] - 1;
            }
         }
      }
      else
      if (Colors.KEY_CODES [5] == keyID)
      {
         // Down moves by one full row, so in a 3-column grid cell 4 goes to cell 7.
         if (this.currentRow () < this.rowHeights.length - 1)
         {
            if (this.cells [0] + this.columnWidths.length < this.cells [1])
            {
               if (this.hasFlag (2048))
               {
                  // 次に選択可能な行を探す
                  int n = this.columnWidths.length;
                  int index = this.cells [0];
                  for (;;)
                  {
                     Widget child = this.children [index + n];
                     if (child != null)
                     {
                        if (child.hasFlag (262144) && child.isFocusable ())
                        {
                           break;
                        }
                        if ((this.cells [0] + n) / this.columnWidths.length < this.rowHeights.length - 1)
                        {
                           n ++;
                           continue;
                        }
                     }
                     n = 0;
                     break;
                  }
                  this.cells [0] = index + n;
               }
               else
               {
                  this.cells [0] += this.columnWidths.length;
               }
            }
            else
            if ((this.flags & 2) != 0)
            {
               final int _x = this.columnWidths.length * (this.rowHeights.length - 1);
               this.cells [0] -= _x;
            }
         }
      }
      else
      if (Colors.KEY_CODES [4] == keyID)
      {
         // Up starts one row above and steps back one cell at a time.
         if (currentRow () > 0)
         {
            if (this.cells [0] - this.columnWidths.length >= 0)
            {
               if (this.hasFlag (2048))
               {
                  // 前に選択可能な行を探す
                  int n = this.columnWidths.length;
                  int index = this.cells [0];
                  for (;;)
                  {
                     Widget child = this.children [index - n];
                     if (child != null)
                     {
                        if (child.hasFlag (262144) && child.isFocusable ())
                        {
                           break;
                        }
                        if ((this.cells [0] - n) / this.columnWidths.length > 0)
                        {
                           n ++;
                           continue;
                        }
                     }
                     n = 0;
                     break;
                  }
                  this.cells [0] = index - n;
               }
               else
               {
                  this.cells [0] -= this.columnWidths.length;
               }
            }
            else
            if ((this.flags & 2) != 0)
            {
               final int _x = this.columnWidths.length * (this.rowHeights.length - 1);
               this.cells [0] += _x;
            }
         }
      }

      // With flag 1024 a move onto an empty cell falls back to the nearest filled cell before it;
      // if all earlier cells are empty the cursor stays.
      if (oldIdx != this.cells [0] && this.hasFlag (1024))
      {
         if (this.children [this.cells [0]] == null)
         {
            for (int index = this.cells [0] - 1; index >= 0; index--)
            {
               if (this.children [index] != null)
               {
                  this.cells [0] = index;
                  break;
               }
            }
         }
      }

      // An unmoved cursor still counts as changed on an unselected grid, so the first key press
      // there returns true.
      boolean changed = (this.cells [0] != oldIdx || !this.isSelected ());
      if (changed)
      {
         this.notifyParent ((byte) 1);
      }
      return changed;
   }

   @Override
   public final boolean isOpaque (int x, int y)
   {
      // A point is opaque only if it is inside the widget and on a cell selectAt accepts; the
      // cursor moves to that cell as a side effect.
      if (super.isOpaque (x, y))
      {
         return selectAt (x, y);
      }
      return false;
   }

   /**
    * Pulls the cursor into range and returns true when it moved. Flag 4 sends a cursor row past
    * the last row to the first cell of the last row; otherwise flag 1024 moves the cursor back to
    * the nearest filled cell at or before it, returning false if none exists.
    */
   public final boolean normalizeCursor ()
   {
      if (this.hasFlag (4))
      {
         int cursorRow = this.getCursorRow ();
         if (cursorRow >= this.rowHeights.length)
         {
            this.setCursorRow (this.rowHeights.length - 1);
            return true;
         }
      }
      else
      if (this.hasFlag (1024))
      {
         int index = this.cells [0];
         for (int n = index; n >= 0; n--)
         {
            if (this.children [n] != null)
            {
               this.cells [0] = n;
               return index != n;
            }
         }
      }
      return false;
   }

   /**
    * Rebuilds rows for cellCount cells, rounding up: 7 cells in 3 columns give 3 rows and a cell
    * count of 9. Every row takes the old first row's height, so rowHeights must not be empty, and
    * resetCells drops all children and numbers.
    */
   public final void resize (int cellCount)
   {
      int columns = this.columnWidths.length;
      int rows = cellCount / columns;
      if (cellCount % columns > 0)
      {
         rows ++;
      }

      final int rowHeight = this.rowHeights [0];
      int [] newHeights = new int [rows];
      final int count = newHeights.length;

      this.height = count * rowHeight;
      for (int n = 0; n < count; n ++)
      {
         newHeights [n] = rowHeight;
      }

      this.rowHeights = newHeights;
      this.cells [1] = columns * rows;

      this.resetCells (this.cells [1]);
   }

   private int currentRow ()
   {
      return this.cells [0] / this.columnWidths.length;
   }

   /**
    * An out-of-range row is ignored, but height is recomputed as the sum of all row heights.
    */
   public final void setRowHeight (int rowIndex, int value)
   {
      if (rowIndex < this.rowHeights.length)
      {
         this.rowHeights [rowIndex] = value;
      }

      this.height = 0;
      for (int n = 0; n < this.rowHeights.length; n ++)
      {
         this.height += this.rowHeights [n];
      }
   }

   /**
    * Keeps the array size and cell count but empties each cell and its number, then rewinds the
    * pager if one exists.
    */
   public final void clearCells ()
   {
      for (int n = 0, count = this.children.length; n < count; n ++)
      {
         this.children [n] = null;
         this.setFlag (n, 0);
      }

      if (this.scrollState != null)
      {
         this.scrollState.reset ();
      }
   }

   public final void resetCursor ()
   {
      this.cells [0] = 0;
   }

   @Override
   public final byte getType ()
   {
      return 12;
   }

   public final int getCursorIndex ()
   {
      return this.cells [0];
   }

   /**
    * Only the keys at Colors.KEY_CODES entries 6 and 1 confirm the current cell through
    * notifyChanged.
    */
   @Override
   public final void onSelect (int keyId)
   {
      if (Colors.KEY_CODES [6] == keyId     ||
          Colors.KEY_CODES [1] == keyId)
      {
         this.notifyChanged ();
      }
   }

   public final int getCursorRow ()
   {
      return this.cells [0] / this.columnWidths.length;
   }

   public final int getRowCount ()
   {
      return this.rowHeights.length;
   }

   /**
    * Puts the cursor on the first column of rowIndex, without a range check.
    */
   public final void setCursorRow (int rowIndex)
   {
      this.cells [0] = rowIndex * this.columnWidths.length;
   }

   public final int getColumnCount ()
   {
      return this.columnWidths.length;
   }

   /**
    * Out-of-range indexes return 0 instead of throwing.
    */
   public final int getColumnWidth (int index)
   {
      if (index >= 0 && index < this.columnWidths.length)
      {
         return this.columnWidths [index];
      }
      return 0;
   }

   public final int getRowHeight (int index)
   {
      if (index >= 0 && index < this.rowHeights.length)
      {
         return this.rowHeights [index];
      }
      return 0;
   }

   /**
    * Sets the cursor without a range check or parent notification.
    */
   public final void setCursorIndex (int cellIndex)
   {
      this.cells [0] = cellIndex;
   }

   public final int getCellCount ()
   {
      return this.cells [1];
   }

   public final void setSelector (GlowEffect obj)
   {
      this.selector = obj;
   }

   /**
    * Saves the cursor before the parent class handles the change; the byte cast keeps indexes up
    * to 127 unchanged.
    */
   @Override
   public final void notifyChanged ()
   {
      // バックアップ
      lastCursor = (byte) this.cells [0];
      super.notifyChanged ();
   }

   /**
    * Hit-tests the point against each cell's rectangle from columnLeft and rowTop in index order;
    * the first hit decides. A miss or a refused cell returns false and leaves the cursor alone.
    */
   private boolean selectAt (int x, int y)
   {
      int index = 0;
      final int _colWidths = columnWidths.length;

      while (index < this.cells [1])
      {
         int _x = index % _colWidths;
         int _y = index / _colWidths;

         final int _top = rowTop (index, false);

         boolean isHit = PaintUtil.contains (x, y,
            columnLeft (index, false), columnLeft (index, false) + columnWidths [_x],
            _top, _top + rowHeights [_y]);
         if (isHit)
         {
            // With flag 1024 empty cells cannot be picked; with flag 2048 the child must also
            // carry flag 262144 and be focusable.
            if (this.hasFlag (1024) && this.children [index] == null)
            {
               return false;
            }

            if (this.hasFlag (2048))
            {
               if (this.children [index] == null)
               {
                  return false;
               }
               if (!this.children [index].hasFlag (262144))
               {
                  return false;
               }
               if (!this.children [index].isFocusable ())
               {
                  return false;
               }
            }

            // 変更されたかどうか
            final boolean changed = this.isSelected () && index != this.cells [0];

            // The cursor moves even on an unselected grid, but the parent is told only when the
            // grid was already selected and the index differs.
            this.cells [0] = index;
            if (changed)
            {
               this.notifyParent ((byte) 1);
            }
            return true;
         }
         index ++;
      }
      return false;
   }

   public final void setCursorSprite (Sprite sprite)
   {
      this.cursorSprite = sprite;
   }

   /**
    * Draws in a fixed order so later layers sit on top: selection outline, grid lines, cursor
    * sprites and underlay, children with their numbers, the selector frame, then the pointer
    * highlight. center_x of -1 skips the pointer highlight.
    */
   @Override
   public final void paint (Graphics g, int center_x, int center_y)
   {
      // Nothing is drawn when isHidden rejects the span starting at posY with this height.
      if (isHidden (posY, height))
      {
         return;
      }

      if (this.isSelected ())
      {
         // Flag 4 outlines the whole cursor row across the widget width, flag 8 only the cursor
         // cell; flag 4 wins when both are set.
         if (this.hasFlag (4))
         {
            PaintUtil.drawBorder (g,
                               posX,
                               rowTop (cells [0], false),
                               width,
                               rowHeights [cells [0] / columnWidths.length],
                               Colors.BORDER_COLOR,
                               0xffffff,
                               0xffffff);
         }
         else
         if (this.hasFlag (8))
         {
            final int _top = rowTop (this.cells [0], false);

            PaintUtil.drawBorder (g, columnLeft (cells [0], false), _top,
               columnWidths [cells [0] % columnWidths.length],
               rowHeights [cells [0] / columnWidths.length], Colors.BORDER_COLOR, 0xffffff, 0xffffff);
         }
         else
         if (this.hasFlag (8192))
         {
            // Both sprites are loaded on first use and kept for later frames.
            if (this.edgeSprite == null)
            {
               this.edgeSprite = new Sprite (6221427, 1);
            }
            if (this.bodySprite == null)
            {
               this.bodySprite = new Sprite (6221027, 1);
            }

            final int x = columnLeft (cells [0], false);
            // The bar is centred vertically in the cursor cell: a 30 pixel row and 10 pixel body
            // give an offset of 10.
            final int y = rowTop (this.cells [0], false) + (cellHeight (this.cells [0]) - bodySprite.getHeight ()) / 2;
            this.edgeSprite.draw (g, x, y, 0, 0);
            // The body spans the cell width minus both edge widths, and the second edge sits flush
            // with the cell's right side.
            this.bodySprite.drawStretched (x + this.edgeSprite.getWidth (), y, cellWidth (this.cells [0]) - this.edgeSprite.getWidth () * 2, 0, g);
            this.edgeSprite.draw (g, x + cellWidth (this.cells [0]) - this.edgeSprite.getWidth (), y, 0, 2);
         }
      }

      // paint background grid

      if (this.hasFlag (64))
      {
         // Draws the top and left borders, then a line under each row and right of each column, so
         // the last dividers form the bottom and right borders.
         g.setColor (Colors.BORDER_COLOR);

         final int _x = this.posX, _y = this.posY;
         final int _width = this.width, _height = this.height;

         int temp;

         // draw top border
         temp = _y;
         g.drawLine (_x, temp, _x + _width, temp);
         // draw left border
         temp = _x;
         g.drawLine (temp, _y, temp, _y + _height);

         // draw row divider
         temp = _y;
         for (int n = 0; n < this.rowHeights.length; n++)
         {
            g.drawLine (_x, temp + this.rowHeights [n], _x + _width, temp + this.rowHeights [n]);
            temp += this.rowHeights [n];
         }
         // draw vertical divider
         temp = _x;
         for (int n = 0; n < this.columnWidths.length; n++)
         {
            g.drawLine (temp + this.columnWidths [n], _y, temp + this.columnWidths [n], _y + _height);
            temp += this.columnWidths [n];
         }
      }
      else
      if (this.hasFlag (16384))
      {
         final Drawable
         divider = Drawing.getDrawable (3620000);
         final Drawable
         edge    = Drawing.getDrawable (3610000);

         // If either drawable is unavailable the strips are skipped.
         if (divider != null && edge != null)
         {
            // Every strip is offset and sized by the first row's height.
            final int _rowHeight = getRowHeight (0);

            for (byte n = 0; n < this.rowHeights.length; n++)
            {
               Drawing.drawBorder (g,
                                edge, divider,
                                this.posX,
                                this.posY + n * _rowHeight,
                                this.width, _rowHeight - 1);
            }
         }
      }

      // paint cursors

      if (0 == (this.flags & 0x100))
      {
         // Unless bit 0x100 of flags is set, a cursor sprite is centred on each cell, skipping
         // empty cells when flag 1024 is set.
         g.setColor (Colors.FILL);

         for (int n = 0; n < rowHeights.length; n ++)
         {
            // draw cursors at the centers of cells

            int _y = this.rowTop (n * this.columnWidths.length, true);
            _y -= (this.cursorSprite.getHeight () >> 1);

            for (int m = 0; m < this.columnWidths.length; m ++)
            {
               // Passing the column m as the index works because m is below the column count.
               int _x = this.columnLeft (m, true) - (this.cursorSprite.getWidth () >> 1);

               if (!this.hasFlag (1024) || null != this.children [n * this.columnWidths.length + m])
               {
                  this.cursorSprite.draw (g, _x, _y);
               }
            }
         }

         // underlay

         if (this.hasFlag (32))
         {
            // Flag 32 adds a sprite per cell, loaded once, with the cell index as the fourth draw
            // argument.
            if (gridSprite == null)
            {
               gridSprite = new Sprite (6201012, 0);
            }

            for (int n = 0; n < this.rowHeights.length; n++)
            {
               int _y = this.rowTop (n * this.columnWidths.length, true) - (gridSprite.getHeight () >> 1);

               for (int m = 0; m < this.columnWidths.length; m++)
               {
                  int _x = this.columnLeft (m, false) + gridSprite.getWidth ();
                  int index = n * this.columnWidths.length + m;

                  if (!this.hasFlag (1024) || null != this.children [index])
                  {
                     gridSprite.draw (g, _x, _y, n * this.columnWidths.length + m, 0);
                  }
               }
            }
         }
      }

      // paint cells

      if (this.children != null)
      {
         final int _cell_count = this.children.length;

         final int _column_count = this.columnWidths.length;

         final int _first_cell;
         final int _last_cell;

         // Only min(children.length, cell count) cells are painted.
         if (_cell_count > cells [1])
         {
            _last_cell = cells [1];
            _first_cell = 0;
         }
         else
         {
            _last_cell = _cell_count;
            _first_cell = 0;
         }

         for (int n = _first_cell; n < _last_cell; n ++)
         {
            final int _x = n % _column_count;
            final int _y = n / _column_count;

            final Widget child = this.children [n];

            final int _top = rowTop (n, false);

            int real_x = columnLeft (n, false);
            int real_y = _top;

            final int _left = columnLeft (n, false) - 5;

            if (child != null)
            {
               int x = real_x;
               int y = real_y;
               // Unless flag 128 is set, a child smaller than its cell is centred: width 20 in a
               // 30 pixel column shifts 5 pixels right.
               if (! this.hasFlag (128))
               {
                  if (child.width < this.columnWidths [_x])
                  {
                     // align horizontally at center
                     x += (this.columnWidths [_x] - child.width) >> 1;
                  }
                  if (child.height < this.rowHeights [_y])
                  {
                     // align vertically at center
                     y += ((this.rowHeights [_y]) - child.height) >> 1;
                  }
               }

               // The computed spot is written into the child's own position as a short before it
               // paints.
               child.posX = (short) x;
               child.posY = (short) y;

               // skip cells outside the screen
               if (y > GameCanvas.screenHeight)
               {
                  // Painting ends at the first child whose top is below the screen height; numbers
                  // of later cells are not drawn either.
                  break;
               }
               if (y + child.height < 0)
               {
                  // A child ending above the screen is skipped, and so is its number.
                  continue;
               }

               child.paint (g, center_x, center_y);
            }
            // draw the value of a cell

            if (this.flags3 [n] > 0)
            {
               // The number sits 5 pixels left of the cell's right edge at its bottom, two-digit
               // values 5 more: a cell from x 20 to 50 puts 7 at 45 and 12 at 40.
               int _x2 = _left;
               if (this.flags3 [n] >= 10)
               {
                  // 2つ以上の桁の数
                  _x2 -= 5;
               }
               PaintUtil.drawValue (g, _x2 + columnWidths [_x], real_y + rowHeights [_y], flags3 [n]);
            }
         }
      }

      // draw the selector

      if ((this.flags & 4) == 0 && (this.flags & 8) == 0 && (this.flags & 0x1000) == 0 &&
          this.cells [0] >= 0 && this.isSelected ())
      {
         // The frame appears only on a selected grid using none of the outline modes 4, 8 or
         // 0x1000, and wraps the cursor cell with 2 pixels to spare on each side.
         final int _x = cells [0] % columnWidths.length;
         final int _y = cells [0] / columnWidths.length;
         final int _top = rowTop (this.cells [0], false);
         // Without an explicit selector the shared renderer is adopted and kept.
         if (this.selector == null)
         {
            this.selector = this.sharedRenderer;
         }
         this.selector.draw (g, columnLeft (this.cells [0], false) - 2, _top - 2, columnWidths [_x] + 4, rowHeights [_y] + 4);
      }

      // frame the object under the pointer

      if (center_x != -1 && this.hasFlag (262144))
      {
         // In row mode the row under the pointer is highlighted across the full width.
         if (this.hasFlag (4))
         {
            for (int rowIndex = 0; rowIndex < this.rowHeights.length; ++ rowIndex)
            {
               final int index = rowIndex * this.columnWidths.length;
               final int _top = rowTop (index, false);
               final int _bottom = _top + this.rowHeights [rowIndex];

               if (PaintUtil.contains (center_x, center_y, posX, getRightEdge (), _top, _bottom))
               {
                  Drawing.drawHighlight (g, this.posX, _top, this.width, this.rowHeights [rowIndex]);
                  break;
               }
            }
         }
         else
         if (this.hasFlag (2048))
         {
            // 非選択可能なセルを無視する

            for (int index = 0; index < this.rowHeights.length * this.columnWidths.length; ++ index)
            {
               // Only a focusable child is highlighted, but the first cell containing the point
               // still ends the search.
               Widget child = this.children [index];

               final int _x = index % this.columnWidths.length;
               final int _y = index / this.columnWidths.length;

               int left = this.columnLeft (index, false);
               int top = this.rowTop (index, false);
               int right = left + this.columnWidths [_x];
               int bottom = top + this.rowHeights [_y];

               if (PaintUtil.contains (center_x, center_y, left, right, top, bottom))
               {
                  if (child != null && child.isFocusable ())
                  {
                     Drawing.drawHighlight (g, left, top, this.columnWidths [_x], this.rowHeights [_y]);
                  }
                  break;
               }
            }
         }
         else
         {
            // ヌルセルも対象に含める

            for (int index = 0; index < this.rowHeights.length * this.columnWidths.length; ++ index)
            {
               final int _x = index % this.columnWidths.length;
               final int _y = index / this.columnWidths.length;

               int left = this.columnLeft (index, false);
               int top = this.rowTop (index, false);
               int right = left + this.columnWidths [_x];
               int bottom = top + this.rowHeights [_y];

               if (PaintUtil.contains (center_x, center_y, left, right, top, bottom))
               {
                  Drawing.drawHighlight (g, left, top, this.columnWidths [_x], this.rowHeights [_y]);
                  break;
               }
            }
         }
      }
   }

   /**
    * getX, getRight, getY and getBottom describe the cursor cell, not the whole widget.
    */
   @Override
   public final int getX ()
   {
      return columnLeft (this.cells [0], false);
   }

   @Override
   public final int getRight ()
   {
      int n = this.cells [0];
      return columnLeft (n, false) + cellWidth (n);
   }

   @Override
   public final int getY ()
   {
      int _y = this.posY;
      // The rows above the cursor's row add their heights to posY.
      final int _rowCount = this.cells [0] / columnWidths.length;
      if (_rowCount < this.columnWidths.length * this.rowHeights.length)
      {
         for (int n = 0; n < _rowCount; n ++)
         {
            _y += this.rowHeights [n];
         }
      }

      return _y;
   }

   @Override
   public final int getBottom ()
   {
      return getY () + cellHeight (this.cells [0]);
   }

   @Override
   public final int getCenterX ()
   {
      return this.columnLeft (cells [0], true);
   }

   @Override
   public final int getCenterY ()
   {
      return this.getY () + getRowHeight (this.cells [0] / this.columnWidths.length) / 2;
   }

   public final int rowTop (int index, boolean center)
   {
      // returns the y coordinate of the top of a cell
      // or the y coordinate of the center of a cell if center is true

      int _y = this.posY;
      // Rows above are summed: heights 10, 12, 8 put row 2 at posY + 22 and its centre at posY +
      // 26.
      final int rowIndex = index / this.columnWidths.length;

      if (rowIndex < this.columnWidths.length * this.rowHeights.length)
      {
         for (int n = 0; n < rowIndex; n ++)
         {
            _y += this.rowHeights [n];
         }
      }

      return center ? _y + this.rowHeights [rowIndex] / 2 : _y;
   }

   public final int columnLeft (int index, boolean center)
   {
      int _x = this.posX;
      // Columns before are summed: widths 30, 40 put column 1 at posX + 30 and its centre at posX
      // + 50.
      final int colIndex = index % this.columnWidths.length;

      if (colIndex < this.columnWidths.length * this.rowHeights.length)
      {
         for (int n = 0; n < colIndex; n ++)
         {
            _x += this.columnWidths [n];
         }
      }

      if (center)
      {
         return _x + columnWidths [colIndex] / 2;
      }

      return _x;
   }

   /**
    * Makes a TextPanel the size of the cell and stores it there; setCell ignores an index past the
    * arrays, yet the panel is still returned.
    */
   public final TextPanel createLabel (int index, String caption)
   {
      TextPanel panel = new TextPanel (cellWidth (index), cellHeight (index));
      panel.setCaption (caption);
      setCell (panel, index);

      return panel;
   }

   /**
    * After load, reads a column count with one byte per width, a row count with one byte per
    * height, then a tag count and that many skipped values. Size is the sum of widths and of
    * heights; the cell count is columns times rows.
    */
   public Grid (final int type, DataReader dr)
   {
      super (10, 10);

      this.load (type, dr);

      // Each width byte passes through byteToInt before it is summed.
      byte columnCount = (byte) dr.read (); int [] colWidths = new int [columnCount];
      int [] subsize = new int [2];
      int accum = 0;

      for (int n = 0; n < columnCount; n++)
      {
         colWidths [n] = PaintUtil.byteToInt ((byte) dr.read ());
         accum += colWidths [n];
      }
      subsize [0] = accum;

      final byte rowCount = (byte) dr.read (); int [] rowHeights = new int [rowCount];
      accum = 0;

      for (int n = 0; n < rowCount; n ++)
      {
         rowHeights [n] = PaintUtil.byteToInt ((byte) dr.read ());
         accum += rowHeights [n];
      }
      subsize [1] = accum;

      this.columnWidths = colWidths;
      this.rowHeights = rowHeights;

      this.width = subsize [0];
      this.height = subsize [1];

      // Every cell starts empty.
      this.cells [1] = this.columnWidths.length * this.rowHeights.length;
      resetCells (this.cells [1]);

      // skip the tag entries
      byte _tagCount = (byte) dr.read ();
      for (int n = 0; n < _tagCount; n ++)
      {
         dr.read ();
      }

      // The cell count becomes the pager's page size.
      if (this.hasFlag (262144))
      {
         this.scrollState = new Pager (this.cells [1]);
      }
   }
}
