/*
 * Holds a name and an int value defaulting to Colors.palette[0]; key is the width of the name
 * measured by Colors.font.stringWidth once in the constructor.
 */
package pmsj.work.widget;

import pmsj.work.data.Colors;

final class Tag
{
   private int value = Colors.palette [0];
   private String name;
   private int key;

   public final void setValue (int value)
   {
      this.value = value;
   }

   public final int getKey ()
   {
      return key;
   }

   public final int getValue ()
   {
      return value;
   }

   public final String getName ()
   {
      return name;
   }

   public Tag (String name)
   {
      this.name = name;
      this.key = Colors.font.stringWidth (this.name);
   }
}
