package pmsj.work.widget;

import engine.util.PaintUtil;
import core.util.Timer;

import javax.microedition.lcdui.Graphics;

import pmsj.work.data.Sprite;

/*
 * A widget for displaying numbers
 */ 
public final class NumberItem extends Widget
{
	/**
	 * Bitmap font for displaying the numbers
	 */
	private Sprite font;

	/**
	 * The text buffer to hold the number as string
	 */
	private String text;

	/**
	 * The width of a glyph in the font
	 */
	private int signWidth;

	/**
	 * Height of a number in the font
	 */
	private int textHeight;

	/**
	 * Text width
	 */
	private int textWidth;

	/**
	 * The number shown by this widget
	 */
	private int value;

	/**
	 * Animates a vertical offset of the text
	 */ 
	private Timer scroller;
	/**
	 * Amplitude of the scroll offset
	 */
        private short offset;

	/**
	 * Styles of the number
	 */ 
	public static byte signStyle = 1;	// display the sign

	public NumberItem(int x, int y, int sprite)
	{
		super(x, y);
        this.font = new Sprite(sprite, 0);  
		// Runs before signWidth is set. measureText reads the frame width from the font itself, so
		// an empty text just gives a width of 0.
		this.updateText("");
		this.signWidth  = this.font.getWidth();
		this.textHeight = this.font.getHeight();
	}

	/*
	 * Draw the number with the bitmap font
	 */ 
	@Override
	public final void paint(final Graphics g, final int width,
                final int height)
	{
        boolean hidden = Widget.isHidden(posY, this.height);
        if (hidden)
            return;

        int x = posX;
        // The shift binds looser than the minus, so this is (height - textHeight) / 2. For
        // example, height 20 and textHeight 12 give y = posY + 4.
        int y = posY + (this.height - textHeight >> 1);
        
        // centered
        if ((flags & 0x800000) != 0)
            x = posX + (this.width - textWidth >> 1);
        // right aligned
        else if ((flags & 0x400000) != 0)
            x = posX + this.width - textWidth;
        
		// Shifts y by a value interpolated from offset over the timer's elapsed time and duration.
		if (this.scroller != null)
			y -= PaintUtil.interpolate(offset, this.scroller.elapsed(), this.scroller.getDuration()); 

		if (this.text != null)
		{
			final int len = this.text.length();

			for (int i = 0; i < len; i++)
			{
				final char ch = this.text.charAt(i);
				
				// Each symbol has a fixed font frame: digits use 0-9, and + - / % : . use 10-13,
				// 15 and 16. Any other character draws nothing and does not advance x.
				if (ch == '+' )
                {
					x = drawGlyph(g, x, y, 10);
                }
				else if (ch == '-' )
                {
					x = drawGlyph(g, x, y, 11);
                }
				else if (ch == '/' )
                {
					x = drawGlyph(g, x, y, 12);
                }
				else if (ch == '%' )
                {
					x = drawGlyph(g, x, y, 13);
                }
				else if (ch == ',' )
				{
                    // The comma comes from the system font at a fixed 3 px advance. measureText
                    // counts the same 3 px, so centered and right alignment stay consistent.
                    PaintUtil.drawText(g, ",", x, y - 3, this.color);
                    x += 3;
                }
				else if (ch == ':' )
                {
					x = drawGlyph(g, x, y, 15);
                }
				else if (ch == '.' )
                {
					x = drawGlyph(g, x, y, 16);
                }
				else if (ch >= '0' && ch <= '9' )
                {
					x = drawGlyph(g, x, y, ch - 48);
                }
			}
		}
	}

	/*
	 * Get text width
	 */ 
	public final int getWidth()
    {
        return this.textWidth;
    }

	/*
	 * @return the widget type
	 */ 
	@Override
	public final byte getType()
	{
		return 6;
	}

	/*
	 * Get text height in pixel
	 */ 
	public final int getHeight()
	{
		return this.textHeight;
	}

	private int drawGlyph(final Graphics g, final int x,
			final int y, final int index)
	{
		// Drawing a glyph only ever raises the widget height to the glyph height, never lowers it.
		if (super.height < this.textHeight)
			super.height = this.textHeight;

		this.font.draw(g, x,  y, index, 0);        
		return x + this.signWidth;
	}

	/*
	 * Change the number
	 */ 
	public final void setValue(final int value1)
	{
		// Setting the current value again does nothing while text is shown, so it will not replace
		// text set through setText.
		if (this.value != value1 || this.text.length() == 0)
		{
			this.value = value1;
			this.updateText(String.valueOf(value1));
		}
	}

	/*
	 * Set the text and recompute its width
	 */ 
	private void updateText(final String s)
	{
		this.text = s;
		
		if (hasFlag(signStyle))
		{
			// Only positive values get a '+'. Negatives already carry '-' from String.valueOf, and
			// zero gets no sign. The check uses the stored value, even for text passed to setText.
			if (this.value > 0 )
				this.text = "+" + this.text;
		}
	
		this.textWidth = measureText(this.text);
	}

	/*
	 * Set numeral text
	 */ 
	public final void setText(final String s)
	{
		if (s != null )
			updateText(s);
	}

	/*
	 * Get text width in pixels
	 */
	private int measureText(final String s)
	{
		final int len  = s.length();
		int width = 0;
		
		for (int i = 0; i < len; i++)
		{
            // For example, "+1,5" with 8 px frames measures 8 + 8 + 3 + 8 = 27.
            if (s.charAt(i) == ',' )
                width += 3;
            else
			    width += this.font.getWidth();
		}
		
		return width;
	}

	/*
	 * Start the scroll animation
	 */ 
	public final void startScroll()
	{
		if (this.scroller == null)
		{
			this.scroller = new Timer();	
		}

		// Each call restarts the one-second animation from amplitude 60.
		this.scroller.start(1000);
		this.offset = 60;
	}

	/*
	 * Check if scrolling is over
	 */ 
	public final boolean isScrollFinished()
	{
		// A scroll that was never started counts as finished.
		if (this.scroller == null)
			return true;

		return this.scroller.isExpired(); 
	}
}
