package pmsj.work.widget;

import engine.graphics.Drawing;
import engine.graphics.Clip;
import engine.util.DataReader;
import engine.util.PaintUtil;

import javax.microedition.lcdui.Graphics;

import pmsj.work.data.Colors;
import pmsj.work.dialog.MessageView;

/*
 * Widget to edit texts
 */ 
public final class TextEditor extends Widget
{
    /**
     * Sequence of pressing a key in text editing mode
     */
    private byte charIndex;
	/** 
     * Max length, edit mode and last pressed key
     */ 
    private int[] settings = new int[3]; 
	private int caret;

	/**
	 * The text to be edited displayed on the editor
	 */
	private StringBuffer buffer = new StringBuffer();
	
	/**
	 * Title of this editor
	 */
	private String title; 

	/**
	 * Character being composed at the caret, not yet committed
	 */ 
	private char pendingChar;
	/**
	 * For timeout auto accept character
	 */ 
    private long lastKeyTime;

    /*
     * Create editor from the data stream
     */ 
	public TextEditor(final int sprite, final DataReader dis)
	{
        super(0, 0);
        
        // The stream order is fixed: widget data, then a max-length byte, the title string, and an
        // options byte.
        load(sprite, dis);
        // Max number of characters to be edited
        settings[0] = (byte)dis.read();
        this.title  = dis.readString();
                
        final byte options = (byte)dis.read(); 

        // number mode
        if ((options & 8) != 0)
            settings[1] = 2;
        else if ((options & 4) != 0)
            settings[1] = 0;
        else if ((options & 0x10) != 0)
            settings[1] = 4;

        // password mode
        if ((options & 2) != 0)
            settings[1] = 65536;
    }

    /*
     * Replace the text
     */ 
	@Override
	public final void setCaption(final String caption)
	{
		this.buffer = new StringBuffer("");					
		this.append(caption);
	}
	
	/*
	 * Get the text from outside the editor 
	 */ 
	@Override
	public final String getCaption()
	{
		return getBuffer().toString();
	}

	public final void setTitle(final String title)
	{
		this.title = title;
	}

	@Override
	public final void paint(final Graphics g, final int screenWidth,
                final int screenHeight)
	{            
		// A pending character left for more than 1000 ms is committed on the next paint.
		if (System.currentTimeMillis() - lastKeyTime > 1000)
			commitPending();
				
		final int textHeight = this.height - Colors.font.getHeight() >> 1;
		String tmp = this.buffer.toString();

		// Each buffered character is masked with '*'. The pending character is still shown as
		// typed.
		if (65536 == settings[1])
		{
			final int len  = tmp.length();
			final StringBuffer pwd = new StringBuffer();
			
			for (int i = 0; i < len; i++)
				pwd.append("*");
			tmp = pwd.toString();	
		}

		if (isSelected())
		{
            PaintUtil.drawFrame(g, posX, posY, this.width, this.height, 0,
                       Colors.selectedBoxColor);
			g.setColor(0);
			g.drawLine(posX, posY, posX + this.width, posY);
			g.drawLine(posX, posY, posX, posY + this.height);
			
			// The pending character is shown at the caret but is not yet in the buffer. It is
			// placed the same way commitPending will insert it.
			if (this.pendingChar != 0)
			{
				if (this.caret == 0)
					tmp = this.pendingChar + tmp;	// prefix
				else if ((caret > 0) && (caret < buffer.length()) )
				{	 	// middle
					tmp = tmp.substring(0, caret) + this.pendingChar + 
						tmp.substring(caret, tmp.length());
				}
				else if (this.caret >= buffer.toString().length()) 
					tmp += this.pendingChar; // append!
			}

			// Measures the pixels up to the caret, plus the pending character. A caret beyond the
			// shown text is pulled back to the text length.
			final int len = (this.pendingChar == 0) ?
							this.caret :
							this.caret + 1;
			int width = 0;
			
			for (int i = 0; i < len; i++)
			{
				if (tmp.length() > i) 
					width += Colors.font.charWidth(tmp.charAt(i));	
				else
				{
					this.caret = tmp.length();
				}
			}

			final int w1 = this.width;
			final int h1 = this.height;
			
			if (this.pendingChar != 0)
			{
				final int charWidth = Colors.font.charWidth(this.pendingChar);
				// The highlight ends at the measured width, so it covers the pending character
				// just before the cursor.
				final int x = this.posX + width - charWidth;
				final int y = this.posY + Math.max(textHeight, 0);
				final int charHeight = Math.min(Colors.font.getHeight(), h1);
				Drawing.drawHighlight(g, x + 1, y, charWidth, charHeight);
			}

			// Draw a blinking cursor
			if (width < w1 && System.currentTimeMillis() / 300 % 2 == 0)
			{
                PaintUtil.drawText(g, "|", this.posX + 1 + width,
                                     this.posY + textHeight, Colors.cursorColor);    
			}
		}
		else
		{
			final int color1 = 13552590;
			final int color0 = 0;
            PaintUtil.drawBorder(g, posX, posY, width, height, color1,
                                color0, Colors.palette[10]);
		}

		// Clip the string when it goes to its maximum width
		final int clipX = Math.max(g.getClipX(), this.posX);
		final int clipY = Math.max(g.getClipY(), this.posY);

		final int clipWidth = Math.min((g.getClipX() + g.getClipWidth()), this.getRightEdge()) - clipX;
		final int clipHeight = Math.min((g.getClipY() + g.getClipHeight()), this.getBottomEdge()) - clipY;
		Clip.push(g, clipX, clipY, Math.max(clipWidth, 0), Math.max(clipHeight, 0));

		g.setColor(0);
		g.drawString(tmp, this.posX + 2, this.posY + textHeight, 0);

		Clip.pop(g);
	}

	/*
	 * Move caret slot position
	 *
	 * @return true when the caret was moved
	 */ 
    @Override
    public final boolean onSecondary(final int ui)
	{
		if (ui == Colors.KEY_CODES[2] )		// Move to left if it is possible to
		{
			// Committing first puts the pending character at the old caret before it moves.
			this.commitPending();

			if (this.caret > 0 )
			{
				this.caret--;
				return true;
			}
		}
		else if (ui == Colors.KEY_CODES[3])		// Move to right
		{
			this.commitPending();

			if (this.caret < this.buffer.length())
			{
				this.caret++;
				return true;
			}
		}

		return false;
	}

	/*
	 * Get the edit mode
	 */ 
	public final int getMode()
			{ return this.settings[1]; }

	/*
	 * Append a string into the editor
	 *
	 * @param text text to be appended by the editor
	 */ 
	public final boolean append(final String text)
	{
		// A string that would exceed the max length is rejected whole; nothing is partly appended.
		// The caret moves to the end of the text.
		if ((text.length() + this.buffer.length()) > this.settings[0])
		{
			return false;
		}

		this.buffer.append(text);
		this.caret = this.buffer.length();
		return true;
	}

	@Override
	public final byte getType()
    {
        return 7;
    }

	/*
	 * Handle user keyinput 
	 */ 
	@Override
	public final void onSelect(final int ui)
	{	
		// Key input is taken only while the committed text is shorter than the max length.
		if (this.settings[0] > this.buffer.length())
		{
			boolean pressed = false;

			for (int i = 0; i < 10; i++)
			{
				// keyCodes[9] through keyCodes[18] stand for keys 0 to 9.
				if (ui == Colors.KEY_CODES[9 + i])
				{
					pressKey(i);
					pressed = true;
					break;
				}
			}
			
			// In number mode, also accept the alternative digit keys
			if (!pressed && 2 == this.settings[1])
			{
				final int len = Colors.digitKeys.length;
				
				for (int i = 0; i < len; i++)
				{
					if (ui == Colors.KEY_CODES[Colors.digitKeys[i]])
					{
						pressKey(i);
						break;
					}
				}
			}
		}

		final String tmp = this.buffer.toString();

		// The first press drops the pending character. Later presses delete the character before
		// the caret.
		if (ui == Colors.KEY_CODES[46] || ui == Colors.KEY_CODES[45] )
		{
			this.charIndex = 0;

			if (this.pendingChar != 0)
				this.pendingChar = 0;
			else
			{
				final int len = this.buffer.length();

				if (len > 0)
				{
					if (this.caret <= 0)
						return;

					if (this.caret > tmp.length())
						this.caret = tmp.length();

					// For example, "abcd" with caret 2 becomes "a" + "cd" = "acd", with the caret
					// at 1.
					StringBuffer t = new StringBuffer(tmp.substring(0, this.caret - 1));

					if (this.caret != len)
						t.append(tmp.substring(this.caret, len));

					this.buffer = new StringBuffer();
					this.buffer.append(t.toString());
					this.caret--;
					notifyParent((byte) 6);
				}
			}

			if (this.caret < 0 )
				this.caret = 0;
		}
		else if (Colors.KEY_CODES[6] == ui || Colors.KEY_CODES[1] == ui)
					notifyChanged();
	}

	/*
	 * Get the edit buffer
	 *
	 * @return the edit buffer internally needed by the editor for editing purpose
	 */
	public final StringBuffer getBuffer()
	{
		// Callers always see the composed character, and committing notifies the parent.
		if (this.pendingChar != 0)	// PENDING
			this.commitPending();

		return this.buffer;
	}
	
	/*
	 * Change mode
	 *
	 * @param mode editing mode
	 */ 
    public final void setMode(final int mode)
			{ this.settings[1] = mode; }

	/*
	 * Get the input as a number
	 *
	 * @return the number in the buffer, or 0 when not in number mode or empty
	 */
	public final int getNumber()
	{
		if (this.settings[1] == 2)
		{
			int result = 0;

			// Digits beyond the int range, such as 9999999999, make parseInt throw
			// NumberFormatException.
			if (this.buffer.length() > 0 )
				result = Integer.parseInt(this.buffer.toString());

			return result;
		}

		return 0;
	}

	/*
	 * Change the max number of characters the editor can handle
	 *
	 * @param maxLen the max number of characters allowed for this editor 
	 */ 
	public final void setMaxLength(final int maxLen)
			{ this.settings[0] = maxLen; }

	public final int getMaxLength()
			{ return this.settings[0]; }

    @Override
    public final void notifyChanged()
	{
        MessageView.show(this.title, settings[0], settings[1], getBuffer().toString(), this.parent);
		super.notifyChanged();
	}
	
	/*
	 * Handle a key press: in number mode the digit is appended directly,
	 * otherwise the key cycles through its characters before they are committed
	 */ 
	private void pressKey(final int key)
	{
		if (2 == settings[1])
		{
			// In number mode the digit always goes to the end, whatever the caret position.
			this.buffer.append(key);
			this.caret++;
		}
		else
		{
			// Another key is pressed. Commit pending char
			if (this.settings[2] != key)
			{
				this.settings[2] = key;
				this.commitPending();
				this.charIndex = 0;

				if (this.buffer.length() >= this.settings[0])
					return;
			}
			
			this.pendingChar = Colors.keyChars[key].charAt(this.charIndex);
			// The index wraps around. For "abc", repeated presses give a, b, c, a.
			this.charIndex = (byte)((this.charIndex + 1) % Colors.keyChars[key].length());
			this.lastKeyTime = System.currentTimeMillis();
		}	
	}

	private void commitPending()
	{
		if (this.pendingChar == 0 )
			return;

		final int caret = this.caret;
		final String str = this.buffer.toString();
		String result;

		// Inserts at the caret. A caret at or past the end appends.
		if (this.caret == 0 )
			result = this.pendingChar + str;
		else if (caret > 0 && caret < this.buffer.length() )
			result = str.substring(0, caret) + this.pendingChar + 
					str.substring(caret, str.length());
		else
			result = str + this.pendingChar;

		this.caret++;
		this.buffer = new StringBuffer(result);
		this.pendingChar = 0;
		this.charIndex = 0;
		notifyParent((byte) 6);
	}
}
