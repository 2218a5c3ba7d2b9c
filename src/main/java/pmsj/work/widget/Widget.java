/*
 * Base for laid-out screen elements: it holds position, size, colour, a flags bitmask tested by
 * subclasses, and a state byte whose bits 1, 2 and 4 mean visible, selected and focusable. Changes
 * and actions are reported to the parent Screen through onChildEvent with event codes: 0 on
 * selection, 2 on action, 3 on change and 5 on visibility. Most hooks return false or do nothing,
 * so subclasses override only what they use. initSharedResources must run before any subclass
 * draws sharedRenderer.
 */
package pmsj.work.widget;

import javax.microedition.lcdui.Graphics;

import engine.util.DataReader;
import pmsj.work.data.Colors;
import pmsj.work.data.GlowEffect;
import game.work.main.GameCanvas;

public abstract class Widget
{
    public short               posX;
    public short               posY;
    public int                 width;
    public int                 height;
    public int                 color;
    public int                 flags;
    public int                 index;
    /**
     * Bits: 1 visible, 2 selected, 4 focusable.
     */
    byte                state;
    public Screen              parent;

    protected static GlowEffect sharedRenderer;

    public Widget( int width, int height )
    {
        super();
        this.width = width;
        this.height = height;
        // parent is still null here, so no visibility event is sent.
        this.setVisible( true );
        this.setFocusable( true );
    }

    public final boolean isVisible()
    {
        return ( this.state & 1 ) != 0;
    }

    public boolean isFocusable()
    {
        return ( this.state & 4 ) != 0;
    }

    public final void setSelectedFlag()
    {
        // Sets the selected bit without the event 0 that setSelected(true) sends.
        this.state |= 2;
    }

    public final boolean isSelected()
    {
        // A widget whose parent exists but is not selected reads as unselected, whatever its own
        // bit says.
        return this.parent != null && !this.parent.isSelected() ? false
            : ( this.state & 2 ) != 0;
    }

    public final int getMidY()
    {
        return this.posY + this.height / 2;
    }

    public boolean isDraggable()
    {
        return false;
    }

    public boolean isScrollable()
    {
        return false;
    }

    public int getRight()
    {
        return this.posX + this.width;
    }

    public int getBottom()
    {
        return this.posY + this.height;
    }

    public final int getBottomEdge()
    {
        return this.posY + this.height;
    }

    public final int getRightEdge()
    {
        return this.posX + this.width;
    }

    public final void notifyParent( byte event )
    {
        if ( this.parent != null )
        {
            this.parent.onChildEvent( event, this );
        }

    }

    public final void setVisible( boolean visible )
    {
        if ( visible )
        {
            this.state |= 1;
        }
        else
        {
            this.state = ( byte )( this.state & -2 );
        }

        // The parent gets event 5 on every call, even when visibility did not change.
        if ( this.parent != null )
        {
            this.parent.onChildEvent( (byte)5, this );
        }

    }

    public final void load( int index, DataReader reader )
    {
        // The first four bytes are skipped; then four shorts give position and size, an int gives
        // colour, and an options byte follows.
        reader.read();
        reader.read();
        reader.read();
        reader.read();
        this.posX = reader.readShort();
        this.posY = reader.readShort();
        this.width = reader.readShort();
        this.height = reader.readShort();
        this.color = reader.readInt(); // 文字颜色
        byte options = (byte) reader.read();

        this.index = index;
        // If options bit 8 is clear, the widget is hidden; if bit 4 is set, flag 262144 is added.
        if ( ( options & 8 ) == 0 )
        {
            this.setVisible( false );
        }

        if ( ( options & 4 ) != 0 )
        {
            this.addFlags( 262144 );
        }

        // The colour ends up as a fixed value when flag 262144 is set, whether from the options or
        // earlier, and as Colors.TEXT_COLOR otherwise.
        if ( this.hasFlag( 262144 ) )
        {
            this.color = 16316576;
        }
        else
        {
            this.color = Colors.TEXT_COLOR;
        }

    }

    public boolean isTouchable()
    {
        return false;
    }

    public boolean isPressable()
    {
        return false;
    }

    public boolean handleKey( int key )
    {
        this.notifyChanged();
        return true;
    }

    public boolean handleTouch( int x, int y )
    {
        return true;
    }

    public boolean handleDrag( int x, int y, int startX, int startY, int event )
    {
        return false;
    }

    public void setCaption( String caption )
    {
    }

    public String getCaption()
    {
        return "";
    }

    public void paint( Graphics canvas, int x, int y )
    {
    }

    public final void setFocusable( boolean focusable )
    {
        if ( focusable )
        {
            this.state |= 4;
        }
        else
        {
            this.state = ( byte )( this.state & -5 );
        }

    }

    public boolean onSecondary( int key )
    {
        return false;
    }

    public final void setSelected( boolean selected )
    {
        if ( selected )
        {
            // Only selecting notifies the parent, with event 0; clearing the bit sends nothing.
            this.state |= 2;
            if ( this.parent != null )
            {
                this.parent.onChildEvent( (byte)0, this );
            }
        }
        else
        {
            this.state = ( byte )( this.state & -3 );
        }

    }

    public boolean onAction( int key )
    {
        boolean handled = false;
        // Flag 1048576 marks the widget as actionable; the parent is then called without a null
        // check, so it must be set.
        if ( ( 1048576 & this.flags ) != 0 )
        {
            this.parent.onChildEvent( (byte)2, this );
            handled = true;
        }

        return handled;
    }

    public abstract byte getType();

    public int getRank()
    {
        return 0;
    }

    public void onSelect( int key )
    {
    }

    public final boolean contains( int x, int y )
    {
        // The ranges are half-open: posX 10 and width 20 accept x from 10 to 29.
        return x >= this.posX && x < this.posX + this.width
            && y >= this.posY && y < this.posY + this.height;
    }

    public boolean isOpaque( int x, int y )
    {
        return this.hasFlag( 1048576 );
    }

    public void resize( int newWidth, int newHeight )
    {
        // Zero keeps the current size on that axis.
        if ( newWidth != 0 )
        {
            this.width = newWidth;
        }

        if ( newHeight != 0 )
        {
            this.height = newHeight;
        }

    }

    public final void moveTo( int x, int y )
    {
        // Zero leaves that axis unchanged, and values are cast to short, so anything outside the
        // short range wraps.
        if ( x != 0 )
        {
            this.posX = (short)x;
        }

        if ( y != 0 )
        {
            this.posY = (short)y;
        }

    }

    public void setHeight( int height )
    {
        this.height = height;
    }

    public final boolean hasFlag( int mask )
    {
        return ( this.flags & mask ) != 0;
    }

    public void addFlags( int mask )
    {
        this.flags |= mask;
    }

    public void removeFlags( int mask )
    {
        this.flags &= ~mask;
    }

    public void shiftX( int dx )
    {
        // The compound assignment narrows to short, so large offsets wrap around.
        this.posX += dx;
    }

    public void shiftY( int dy )
    {
        this.posY += dy;
    }

    public void notifyChanged()
    {
        if ( this.parent != null )
        {
            this.parent.onChildEvent( (byte)3, this );
        }

    }

    public int getX()
    {
        return this.posX;
    }

    public int getY()
    {
        return this.posY;
    }

    public int getCenterX()
    {
        return this.posX + this.width / 2;
    }

    public int getCenterY()
    {
        return this.posY + this.height / 2;
    }

    public final int getMidX()
    {
        return this.posX + this.width / 2;
    }

    // 纵向范围完全在屏幕之外时返回 true
    public static boolean isHidden( int y, int height )
    {
        // Example: y -50 with height 40 ends at -10 and is hidden, while height 50 ends at 0 and
        // is not.
        return y > GameCanvas.screenHeight ? true : y + height < 0;
    }

    public static void initSharedResources()
    {
        // Creates the glow that ItemSlot.paint draws around selected slots; call this before any
        // slot is painted.
        sharedRenderer = new GlowEffect( 180808 );
    }
}
