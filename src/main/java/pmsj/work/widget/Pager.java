/*
 * Tracks a scroll position over total items shown pageSize at a time, with step, page and offset
 * moves that clamp or refuse at the ends. The page size is fixed at construction, total is set
 * through setTotal, and reset zeroes both position and total.
 */
package pmsj.work.widget;

public final class Pager
{
   private short total;
   private short position;
   // size of a page
   private byte pageSize;

   /**
    * True when position plus n is still below total.
    */
   private final boolean hasRoomFor (int paramInt)
   {
      return this.position + paramInt < this.total;
   }

   public final void reset ()
   {
      this.position = 0;
      this.total = 0;
   }

   /**
    * Steps back one only while position is between 1 and limit + 1.
    */
   public final boolean stepBack (int paramInt)
   {
      // can take a step back
      if (this.position > 0 && this.position <= paramInt + 1)
      {
         this.position -= 1;
         return true;
      }

      return false;
   }

   public final int getPageCount ()
   {
      // A zero page size reports 0 rather than dividing; otherwise position / pageSize rounds up,
      // so position 7 with page size 4 gives 2.
      if (0 == this.pageSize)
      {
         return 0;
      }
      int i = this.position / this.pageSize;
      if (this.position % this.pageSize > 0)
      {
         i++;
      }
      return i;
   }

   public final boolean stepForward (int maxItemCount)
   {
      // Refuses only when position is at or past maxItemCount and also past total minus pageSize.
      if (this.position >= maxItemCount && this.position > this.total - this.pageSize)
      {
         return false;
      }
      this.position += 1;
      return true;
   }

   public final int getPageSize ()
   {
      return this.pageSize;
   }

   public final boolean canScrollDown ()
   {
      return hasRoomFor (this.pageSize - 2);
   }

   public final boolean pageDown ()
   {
      // Needs room for a full page beyond position, then advances by 2 and clamps to total - 1.
      if (this.total > this.position && hasRoomFor (this.pageSize))
      {
         this.position = ((short) (this.position + 2));
         if (this.position >= this.total)
         {
            this.position = ((short) (this.total - 1));
         }
         return true;
      }
      return false;
   }

   // visible

   public final boolean isVisible (int i)
   {
      if (this.total == 0)
      {
         return false;
      }
      if (i >= this.total)
      {
         return false;
      }
      // Visible means below both total and position plus pageSize.
      if (this.position + this.pageSize > i)
      {
         return true;
      }

      return false;
   }

   public final int scrollBy (int offset)
   {
      short oldValue = this.position;
      // The upper bound is total - pageSize + 1, so total 10 with pageSize 4 allows position 7.
      // The lower bound is 0.
      int tmp = this.total - this.pageSize + 1;
      this.position = ((short) Math.max (0, Math.min (tmp, this.position + offset)));
      // Returns the distance actually moved after clamping.
      return this.position - oldValue;
   }

   public final boolean canScrollUp ()
   {
      return this.position > 0;
   }

   public final int getPosition ()
   {
      return this.position;
   }

   public final int scrollUp (int offset)
   {
      short oldValue = this.position;
      // Clamps at 0 and returns the distance moved: position 1 with offset 3 gives 0 and returns
      // 1.
      this.position = ((short) Math.max (0, this.position - offset));
      return oldValue - this.position;
   }

   public final int getEnd ()
   {
      return this.position + this.pageSize;
   }

   public final boolean stepUp ()
   {
      if (this.position == 0)
      {
         return false;
      }
      this.position -= 1;
      return true;
   }

   public final boolean stepDown ()
   {
      if (this.position > this.total - this.pageSize)
      {
         return false;
      }
      this.position += 1;
      return true;
   }

   public final boolean pageUp ()
   {
      if (!canScrollUp ())
      {
         return false;
      }
      // Pages back by 2, clamped at 0.
      this.position -= 2;
      this.position = ((short) Math.max (this.position, 0));
      return true;
   }

   public final int getTotal ()
   {
      return this.total;
   }

   public final void setTotal (int totalItemCount)
   {
      this.total = ((short) totalItemCount);
   }

   public Pager (int key)
   {
      // The argument becomes the page size, cast to a byte.
      this.pageSize = ((byte) key);
   }
}
