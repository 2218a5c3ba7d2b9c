/*
 * Draws one inventory-style slot: a background chosen from the flags, a caption, and centred
 * sprites for the equipped item, a pending icon, a badge and a numbered overlay, plus the shared
 * glow when selected. Callers fill it through setEquipped, setFromJob, setFromSkill, setActionId
 * and setCount. paint reads only the stored fields, so changes show on the next paint. Key presses
 * and actions start keepAliveTimer with 250; while it runs, the slot draws in its pressed frame
 * state and lowers the caption two pixels. Touches and selection keys report event 8 to the parent
 * screen.
 */
package pmsj.work.widget;

import javax.microedition.lcdui.Graphics;

import engine.graphics.Drawing;
import engine.graphics.Icon;
import engine.util.DataReader;
import engine.util.PaintUtil;
import core.util.Timer;
import pmsj.work.data.Colors;
import pmsj.work.data.Sprite;
import pmsj.work.data.TextLayout;
import pmsj.work.items.Equipment;
import pmsj.work.items.Item;
import pmsj.work.items.Skill;

public final class ItemSlot extends Widget
{
    /**
     * Drawn after the sprites and before the glow; setCount replaces or clears it, and
     * overlayOnTop decides where it sits.
     */
    private Icon               overlay;
    private String             caption;
    /**
     * Copied from an item, or from skill slot 1, and returned by getRank; resetState and
     * clearEquipment zero it.
     */
    int                 rank;
    /**
     * Kept for getCount; setCount does not store it, only setFromJob does.
     */
    int                 count;
    private Sprite             icon;      // 未装备任何物品时显示的默认图片
    private Sprite             leftIcon;
    private Sprite             rightIcon;
    private Sprite             equipped;
    /**
     * While this timer runs, the slot was just pressed: frame state 2, and the caption lowered by
     * 2 pixels.
     */
    private Timer              keepAliveTimer;
    private byte               slotAlign;
    /**
     * Box drawn when flag 16 is set; boundsState starts at 7 and setBounds changes it to 1.
     */
    private int                boundsX;
    private int                boundsY;
    private int                boundsWidth;
    private int                boundsHeight;
    private boolean            overlayOnTop;
    private int                boundsState;
    /**
     * Font width of the caption, kept in step by setCaption and used to centre the caption.
     */
    private int                captionWidth;
    /**
     * Drawn centred under the equipped sprite; while set, the default slot picture is skipped, as
     * it is for equipped.
     */
    private Sprite             pendingIcon;
    private Sprite             badge;
    /**
     * Draw option passed with the equipped sprite; set only through setEquipped.
     */
    private byte               alignment;

    public ItemSlot( int index, DataReader reader )
    {
        super( 0, 0 );
        this.keepAliveTimer = new Timer();
        // These copy position and size before load runs, so the box keeps the constructor's zero
        // values until setBounds is called.
        this.boundsX = this.posX;
        this.boundsY = this.posY;
        this.boundsWidth = this.width;
        this.boundsHeight = this.height;
        this.boundsState = 7;
        this.alignment = 0;
        this.icon = null;
        this.leftIcon = null;
        this.rightIcon = null;
        // Flag 8388608 centres the caption in paint.
        this.addFlags( 8388608 );
        // load consumes the layout fields first; the caption, icon id and align byte follow in
        // that order, so the reads must stay in this sequence.
        this.load( index, reader );
        this.setCaption( reader.readString() );

        int icon = reader.readInt();
        byte align = (byte) reader.read();
        // An icon id of 0 or below leaves the slot empty, though the align byte is still consumed.
        if ( icon > 0 )
        {
            this.setEquipped( new Sprite( icon, align ), (byte)0 );
        }
        // This byte is read and dropped, so the reader ends past this widget's record.
        reader.read();
    }

    public ItemSlot( String caption, int color )
    {
        super( 0, 0 );
        this.keepAliveTimer = new Timer();
        this.boundsX = this.posX;
        this.boundsY = this.posY;
        this.boundsWidth = this.width;
        this.boundsHeight = this.height;
        this.boundsState = 7;
        this.alignment = 0;
        this.icon = null;
        this.leftIcon = null;
        this.rightIcon = null;
        this.addFlags( 8388608 );
        this.caption = caption;
        this.color = color;
        // The width fits the caption text exactly; for example, a caption 48 pixels wide gives a
        // 48-pixel slot.
        this.width = Colors.font.stringWidth( caption );
        this.captionWidth = Colors.font.stringWidth( caption );
    }

    public ItemSlot( String caption, int width, int height )
    {
        super( width, height );
        this.keepAliveTimer = new Timer();
        this.boundsX = this.posX;
        this.boundsY = this.posY;
        this.boundsWidth = this.width;
        this.boundsHeight = this.height;
        this.boundsState = 7;
        this.alignment = 0;
        this.icon = null;
        this.leftIcon = null;
        this.rightIcon = null;
        this.addFlags( 8388608 );
        this.caption = caption;
        // A width of zero means size the slot to the caption; any other width is kept.
        if ( width == 0 )
        {
            this.width = Colors.font.stringWidth( caption );
        }
        this.captionWidth = Colors.font.stringWidth( caption );
    }

    public final void setBounds( int x, int y, int w, int h )
    {
        // Negative arguments keep the current value, so setBounds(-1, 20, -1, -1) moves only the
        // top edge.
        if ( x >= 0 )
        {
            this.boundsX = x;
        }

        if ( y >= 0 )
        {
            this.boundsY = y;
        }

        if ( w >= 0 )
        {
            this.boundsWidth = w;
        }

        if ( h >= 0 )
        {
            this.boundsHeight = h;
        }

        this.boundsState = 1;
    }

    public final void drawFrame( Graphics canvas, int x, int y, int width,
        int height, byte state )
    {
        // The default cap and middle sprites load on first use, unless setIcons supplied them.
        if ( this.leftIcon == null )
        {
            this.leftIcon = new Sprite( 202035, (byte)0 );
        }

        if ( this.rightIcon == null )
        {
            this.rightIcon = new Sprite( 211835, (byte)0 );
        }

        int top = y;
        // Centres the caps vertically only when the slot is taller than the cap. Height 40 with a
        // 30-pixel cap gives top = y + 5, while a shorter slot draws from y.
        if ( height - this.leftIcon.getHeight() > 0 )
        {
            top = y + ( height - this.leftIcon.getHeight() ) / 2;
        }

        this.leftIcon.draw( canvas, x, top, state, (byte)0 );
        // The middle piece fills the width between two caps; the right cap is the left sprite
        // drawn with option 2 at x + width - capWidth.
        this.rightIcon.drawStretched( x + this.leftIcon.getWidth(), top, width
            - this.leftIcon.getWidth() * 2, state, canvas );
        this.leftIcon.draw( canvas,
            x + width - this.leftIcon.getWidth(), top, state, (byte)2 );
    }

    public final void setOverlay( Icon icon )
    {
        this.overlay = icon;
    }

    public final void setBadge( Sprite icon )
    {
        this.badge = icon;
    }

    public final void setEquipped( Sprite icon, byte align )
    {
        this.equipped = icon;
        this.alignment = align;
        // The slot takes the icon's size only when it has no width yet; a slot that already has a
        // size keeps it, and the icon is centred in it.
        if ( icon != null && this.width == 0 )
        {
            this.width = icon.getWidth();
            this.height = icon.getHeight();
        }
    }

    public final void setIcons( Sprite left, Sprite right )
    {
        this.leftIcon = left;
        this.rightIcon = right;
    }

    public final void setFromJob( Item item )
    {
        // A null item leaves every field as it was.
        if ( item != null )
        {
            this.setEquipped( PaintUtil.loadSprite( item.iconName ), (byte)0 );
            this.count = item.count;
            this.setCount( this.count );
            this.rank = item.rank;
        }

    }

    public final void setFromSkill( Skill skill )
    {
        if ( skill != null )
        {
            this.setEquipped( PaintUtil.loadSprite( skill.getEffectValue( 4 ) ),
                (byte)0 );
            this.rank = skill.getEffectValue( 1 );
        }

    }

    @Override
    public final boolean handleKey( int key )
    {
        // Starting the timer before the base call makes the next paint use the pressed state; the
        // base call then reports a change to the parent.
        this.keepAliveTimer.start( 250 );
        return super.handleKey( key );
    }

    @Override
    public final boolean handleTouch( int x, int y )
    {
        // A touch on an unselected slot is consumed without an event; the result is always true.
        if ( this.isSelected() )
        {
            this.notifyParent( (byte)8 );
        }

        return true;
    }

    @Override
    public final void setCaption( String caption )
    {
        this.caption = caption;
        this.captionWidth = Colors.font.stringWidth( caption );
    }

    @Override
    public final String getCaption()
    {
        return this.caption;
    }

    /**
     * Render the slot widget.
     *
     * @param graphics   drawing context
     * @param focusX        current pen target X
     * @param focusY        current pen target Y
     */
    @Override
    public final void paint( Graphics graphics, int focusX, int focusY )
    {
        if ( !Widget.isHidden( this.posY, this.height ) )
        {
            if ( ( this.flags & 16 ) != 0 )
            {
                Drawing.drawBox( graphics, this.boundsX, this.boundsY,
                    this.boundsWidth, this.boundsHeight, this.boundsState );
            }

            // Only one background is drawn: the first that applies of flag 2, flag 4096, flag 4,
            // or flag 262144 without flag 8, in that order.
            if ( ( this.flags & 2 ) != 0 )
            {
                PaintUtil.fillRect( graphics, this.posX, this.posY, this.width,
                    this.height, 0x676767 );
            }
            else if ( this.hasFlag( 4096 ) )
            {
                this.drawFrame( graphics, this.posX, this.posY, this.width,
                    this.height, (byte)0 );
            }
            else if ( ( this.flags & 4 ) != 0 )
            {
                if ( !this.isSelected() )
                {
                    // 清空原有区域内容，填充黑色背景
                    graphics.setColor( 0 );
                    graphics.fillRect( this.posX, this.posY, this.width, this.height );

                    graphics.setColor( Colors.BORDER_COLOR );
                    graphics.drawRect( this.posX, this.posY, this.width, this.height );
                    graphics.drawRect( this.posX + 1, this.posY + 1, this.width - 2, this.height - 2 );
                }
                else
                {
                    // 清空原有区域内容，填充深灰色背景
                    graphics.setColor( 0x222222 );
                    graphics.fillRect( this.posX, this.posY, this.width, this.height );

                    graphics.setColor( Colors.SELECTED_BORDER_COLOR );
                    graphics.drawRect( this.posX, this.posY, this.width, this.height );
                    graphics.drawRect( this.posX + 1, this.posY + 1, this.width - 2, this.height - 2 );
                }
            }
            else if ( ( this.flags & 8 ) == 0
                && this.hasFlag( 262144 ) )
            {
                byte frameState;
                // frameState is 3 when the slot is not focusable, and 2 while the timer runs or
                // the focus point lies inside the slot. Otherwise it is 1 if selected and 0 if
                // not. A focusX of -1 means there is no focus point, so it never counts as inside.
                if ( !this.isFocusable() )
                {
                    frameState = 3;
                }
                else if ( ( this.keepAliveTimer.isExpired()
                    || this.keepAliveTimer.isStopped() )
                    && ( focusX == -1 || focusX < this.posX
                        || focusX >= this.getRightEdge() || focusY < this.posY || focusY >= this
                        .getBottomEdge() ) )
                {
                    if ( this.isSelected() )
                    {
                        frameState = 1;
                    }
                    else
                    {
                        frameState = 0;
                    }
                }
                else
                {
                    frameState = 2;
                }

                // Without both a left and right sprite, an equipped or pending sprite suppresses
                // the slot picture; otherwise the default icon or the shared background is used.
                if ( this.leftIcon != null && this.rightIcon != null )
                {
                    this.drawFrame( graphics, this.posX, this.posY, this.width,
                        this.height, frameState );
                }
                else if ( this.equipped != null
                    || this.pendingIcon != null )
                {
                    // 已有定制的图片时不绘制格子底图
                }
                else if ( this.icon != null )
                {
                    // 通过默认图片来绘制格子
                    this.icon
                        .draw( graphics, this.posX
                                + ( this.width - this.icon.getWidth() ) / 2,
                            this.posY + ( this.height - this.icon.getHeight() )
                                / 2, frameState, this.slotAlign );
                }
                else
                {
                    // 通过公用的图片来绘制格子
                    PaintUtil.drawItemBackground( graphics, this.posX, this.posY,
                        this.width, frameState );
                }
            }

            // The caption starts after the equipped sprite's width, so the text sits to the right
            // of the item picture.
            int iconWidth = 0;
            if ( this.equipped != null )
            {
                iconWidth = this.equipped.getWidth();
            }

            int left = this.posX;
            int x;
            if ( this.caption != null && !"".equals( this.caption ) )
            {
				// 标题是否居中？
                int offset;
                if ( ( 8388608 & this.flags ) != 0 && this.caption.length() > 0 )
                {
                    // Subtraction binds before the shift, so this is half the spare width: width
                    // 100 and caption width 60 give an offset of 20.
                    offset = this.width - this.captionWidth >> 1;
                }
                else
                {
                    offset = 0;
                }

                x = offset + this.posX + iconWidth;
                if ( this.hasFlag( 1024 ) )
                {
					// 设置了焦点后，绘制高亮背景色
                    if ( this.isSelected() )
                    {
                        // The highlight starts at the caption x and spans the full slot width from
                        // there.
                        PaintUtil.fillRect( graphics, x, this.posY, this.width,
                            this.height, Colors.HIGHLIGHT_COLOR );
                    }

					// 选中时使用另一种文字颜色
                    int textColor = this.isSelected() ? Colors.SELECTED_TEXT_COLOR
                        : Colors.TEXT_COLOR;

                    PaintUtil.drawText( graphics, this.caption, x, this.posY,
                        Colors.LABEL_FONT, textColor, (byte)0 );
                    // Restores the normal font after drawing in LABEL_FONT, so later text uses the
                    // usual font.
                    graphics.setFont( Colors.font );
                }
				// 绘制标题内容
                else
                {
                    // Addition binds before the shift: height 30, font height 20 and padding 2
                    // give posY + 6.
                    int textY = this.posY
                        + ( this.height - Colors.font.getHeight() + PaintUtil.padding >> 1 );
                    if ( !this.keepAliveTimer.isExpired()
                        && !this.keepAliveTimer.isStopped() )
                    {
                        textY += 2;
                    }

                    // A caption with "*n" colour codes is drawn as a text line draws them, like
                    // a screen title.
                    if ( this.caption.indexOf( '*' ) < 0 )
                    {
                        PaintUtil.drawText( graphics, this.caption, x, textY,
                            this.color );
                    }
                    else
                    {
                        TextLayout line = new TextLayout();
                        line.layout( this.caption, 9999, 0, x, textY );
                        line.paint( graphics, x, textY, false );
                    }
                }
            }
            else
            {
                // With no caption, x is the slot's left edge, which the badge position uses below.
                x = left;
            }

			// 绘制定制的图片
            if ( this.pendingIcon != null )
            {
                this.pendingIcon.draw( graphics, this.posX
                        + ( this.width - this.pendingIcon.getWidth() ) / 2,
                    this.posY + ( this.height - this.pendingIcon.getHeight() )
                        / 2 );
            }

            if ( this.equipped != null )
            {
                this.equipped.draw( graphics, this.posX
                        + ( this.width - this.equipped.getWidth() ) / 2,
                    this.posY + ( this.height - this.equipped.getHeight() ) / 2,
                    this.alignment );
            }

            if ( this.badge != null )
            {
                // Without an equipped sprite, the badge sits just left of where the caption
                // starts; with one, it sits at the slot's left edge.
                this.badge.draw( graphics,
                    this.equipped == null ? x - this.badge.getWidth()
                        : this.posX,
                    this.posY + ( this.height - this.badge.getHeight() ) / 2 );
            }

            if ( this.overlay != null )
            {
                int overlayX;
                int overlayY;
                // The top placement reads equipped's size, so it needs an equipped sprite;
                // setFromJob sets the sprite before setCount turns this on. Example: height 60 and
                // a 40-pixel sprite put the overlay at posY + 50, the sprite's bottom edge.
                if ( this.overlayOnTop )
                {
                    overlayX = this.posX + ( this.width - this.equipped.getWidth() )
                        / 2;
                    overlayY = this.posY + ( this.height + this.equipped.getHeight() )
                        / 2;
                }
                else
                {
                    // Otherwise the overlay is centred horizontally, 10 pixels above the slot
                    // bottom.
                    overlayX = this.posX + this.width / 2;
                    overlayY = this.posY + this.height - 10;
                }

                this.overlay.draw( overlayX, overlayY, graphics );
            }

			// 绘制高亮选中效果
            if ( ( this.equipped != null || this.pendingIcon != null
                    || this.overlay != null || this.hasFlag( 2 ) )
                && this.isSelected() && !this.hasFlag( 2048 ) )
            {
                // The glow extends 2 pixels past each side; it needs sharedRenderer from
                // Widget.initSharedResources, and flag 2048 turns it off.
                Widget.sharedRenderer.draw( graphics, this.posX - 2,
                    this.posY - 2, this.width + 4, this.height + 4 );
            }

        }
    }

    public final void setPendingIcon( Sprite icon )
    {
        this.pendingIcon = icon;
    }

    public final void setAltIcon( Sprite icon, byte align )
    {
        // This default picture is drawn only when there is no left and right sprite pair and no
        // equipped or pending sprite.
        this.icon = icon;
        this.slotAlign = align;
    }

    public final void keepAlive()
    {
        // Gives the pressed look without a key event.
        this.keepAliveTimer.start( 250 );
    }

    public final void setIconWithDefault( Sprite icon )
    {
        // Always uses draw option 0; as with setEquipped, a slot with no width takes the icon's
        // size.
        this.setEquipped( icon, (byte)0 );
    }

    /**
     * Shows a quick-bar action: its id is the icon id. An id of 0 or below leaves the slot empty.
     */
    public final void setActionId( int actionId )
    {
        this.setEquipped( actionId > 0 ? PaintUtil.loadSprite( actionId ) : null, (byte)0 );
    }

    @Override
    public final boolean onAction( int key )
    {
        // Only the key codes at positions 1 and 6 of Colors.KEY_CODES start the timer; every key
        // still reaches the base action handling.
        if ( key == Colors.KEY_CODES[6]
            || key == Colors.KEY_CODES[1] )
        {
            this.keepAliveTimer.start( 250 );
        }

        return super.onAction( key );
    }

    @Override
    public final byte getType()
    {
        // Type code 2 identifies this widget kind to callers of getType.
        return (byte)2;
    }

    @Override
    public final int getRank()
    {
        return this.rank;
    }

    @Override
    public final void onSelect( int key )
    {
        // The same two keys report a change and then event 8; other keys do nothing here.
        if ( key == Colors.KEY_CODES[6]
            || key == Colors.KEY_CODES[1] )
        {
            this.notifyChanged();
            this.notifyParent( (byte)8 ); // 针对格子操作，发出事件
        }

    }

    public final int getCount()
    {
        return this.count;
    }

    public final void setCount( int count )
    {
        // An overlay is shown only when count has frames and is an equipment id. It uses frame
        // frames - 1, so 3 frames shows frame 2. In every other case, any overlay, including one
        // from setOverlay, is cleared.
        int frames = Item.getLevel( count );
        if ( frames > 0 && Item.isEquipment( count ) )
        {
            this.overlay = Icon.load( 2020000, false );
            this.overlay.setFrame( frames - 1 );
            this.overlayOnTop = true;
        }
        else
        {
            this.overlay = null;
            this.overlayOnTop = false;
        }

    }

    public final void resetState()
    {
        // Keeps the equipped sprite and the count; clearEquipment also drops the sprite.
        this.rank = 0;
        this.overlay = null;
    }

    public final void clearEquipment()
    {
        this.equipped = null;
        this.rank = 0;
        this.overlay = null;
    }

    public final Icon getOverlay()
    {
        return this.overlay;
    }
}
