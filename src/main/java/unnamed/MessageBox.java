/*
 * Dialog box that types text out one character per draw call, then waits for input or closes
 * itself. Draw and update both change state, so typing speed follows the paint rate. Opening
 * increments the owner's busyCount and pauseState, and closing decrements both. A centred box
 * shows its whole text at once and closes after a delay counted in update ticks. A bottom box
 * holds three lines per page; keys 4 or 5 show the next page, or close the box on the last. An
 * optional '|'-separated choice row appears once typing ends.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MessageBox
{
	public MessageBox(GameEngine gameEngine) {
		owner = gameEngine;
		charDelay = DataUtil.infoDelay;
	}

	public final boolean isClosed() {
		return !active;
	}

	public final void draw(Graphics graphics) {
		if (!active)
			return;
		graphics.setClip(0, 0, 240, 320);
		if (showBackground)
			DataUtil.drawBox(graphics, boxX, boxY, boxWidth, boxHeight, DataUtil.boxColor);
		graphics.setColor(DataUtil.textColor);
		int lines = 0;
		int x = boxX + 3;
		int y = boxY + 2;
		// The speaker name and a full-width colon prefix only the first page.
		if (revealIndex == 0 && speaker != null)
		{
			graphics.setColor(DataUtil.highlightColor);
			DataUtil.drawText(graphics, speaker, x, y + 1);
			x += DataUtil.textWidth(speaker);
			DataUtil.drawChar(graphics, '\uFF1A', x, y + 1, true);
			x += DataUtil.charWidth('\uFF1A');
			graphics.setColor(DataUtil.textColor);
		}
		// Characters before revealIndex belong to earlier pages and are not drawn. Their colour
		// escapes still run, so a highlight opened on one page carries into the next, while icons
		// appear only on the page where they fall.
		for (int index = 0; index < visibleChars; index++)
		{
			char c = message.charAt(index);
			// backslash escapes: \b highlight colour, \c normal colour, \d inline icon
			if (c == '\\')
			{
				char escape = message.charAt(index + 1);
				if (escape == 'b')
					graphics.setColor(DataUtil.highlightColor);
				if (escape == 'c')
					graphics.setColor(DataUtil.textColor);
				if (escape == 'd' && index >= revealIndex)
				{
					Sprite sprite = ResourceCache.getSprite("system_12");
					sprite.draw(graphics, x + 2, y + 3 + Math.abs((Layout.fontHeight - 12) / 2));
					x += 16;
					index++;
					continue;
				}
				// An escape at the typing edge extends visibleChars by one, so the letter after
				// the backslash is revealed in the same tick as the backslash.
				if (index >= visibleChars - 1)
					visibleChars++;
				index++;
				if (escape != '"')
					continue;
			}
			if (index >= revealIndex)
			{
				// Bottom boxes start at x 0, so boxWidth minus 10 is their right limit; a line
				// wraps when half a glyph would cross the limit.
				int right = centered ? boxWidth + boxX : boxWidth - 6 - 4;
				if (x + Layout.glyphSize / 2 >= right)
				{
					lines++;
					// A third wrap means the page is full: typing stops without drawing this
					// character, and update later starts the next page from the last revealed
					// character.
					if (lines >= 3)
					{
						typing = false;
						break;
					}
					x = boxX + 3;
					y += Layout.lineHeight;
				}
				x += DataUtil.drawChar(graphics, c, x, y + 1, true);
			}
		}

		// visibleChars grows here in draw, so the text advances one character per paint.
		if (typing)
			if (visibleChars < message.length())
				visibleChars++;
			else
				typing = false;
		if (!typing && options != null)
		{
			// Row width adds one cursor-width gap per option plus one, plus the width of all
			// option text, less separatorWidth for each of the optionCount - 1 separators counted
			// by textWidth.
			int rowWidth = (optionCount + 1) * (cursor.getWidth() + 5) + DataUtil.textWidth(options) - (optionCount - 1) * Layout.separatorWidth;
			int rowY = (320 - Layout.glyphSize + 2) / 2;
			int rowX = (240 - rowWidth) / 2;
			if (showBackground)
				DataUtil.drawBox(graphics, rowX - 4, rowY, rowWidth, Layout.fontHeight + 4 + 1, DataUtil.boxColor);
			int optionX = rowX + (cursor.getWidth() + 1);
			int option = 0;
			for (int index = 0; index < options.length(); index++)
			{
				char ch = options.charAt(index);
				if (ch != '|')
					graphics.setColor(DataUtil.textColor);
				if (ch != '|')
					DataUtil.drawChar(graphics, ch, optionX, rowY + 2, true);
				if (ch == '|')
				{
					option++;
					optionX += cursor.getWidth() + 5;
					continue;
				}
				if (option == selectedOption)
				{
					// The cursor bobs between -2 and +1 pixels with cursorTick. Setting option to
					// 255 keeps the remaining letters of the chosen option from drawing the cursor
					// again.
					cursor.draw(graphics, (optionX - cursor.getWidth()) + cursorTick % 4 - 2, rowY + 3);
					option = 255;
				}
				optionX += DataUtil.charWidth(ch);
			}
		}
	}

	/**
	 * Ignored while a box is already active; a zero delay falls back to DataUtil.infoDelay.
	 */
	public final void open(String speakerName, String text, String choices, boolean center, boolean background, int delay) {
		if (active)
			return;
		owner.busyCount++;
		owner.pauseState++;
		showBackground = background;
		speaker = speakerName;
		message = text;
		options = choices;
		centered = center;
		charDelay = delay != 0 ? delay : DataUtil.infoDelay;
		typing = true;
		active = true;
		visibleChars = 0;
		revealIndex = 0;
		if (options != null)
			cursor = ResourceCache.getSprite("system_9");
		if (center)
		{
			boxWidth = DataUtil.textWidth(text) + 6;
			boxHeight = Layout.lineHeight + 6;
			boxX = (240 - boxWidth) / 2;
			boxY = (320 - boxHeight) / 2;
			visibleChars = text.length();
		} else
		{
			boxWidth = 239;
			boxHeight = Layout.lineHeight * 3 + 10;
			boxX = 0;
			boxY = 320 - boxHeight;
		}
		// optionCount is one more than the number of '|' characters, so "Yes|No" gives 2.
		if (options != null)
		{
			optionCount = 1;
			selectedOption = 0;
			for (int j = 0; j < options.length(); j++)
			{
				char c = options.charAt(j);
				if (c == '|')
				{
					optionCount++;
					if (optionCount > 4)
						return;
				}
			}

		}
	}

	public final void update() {
		if (!active)
			return;
		if (!typing)
		{
			boolean close = false;
			if (centered)
			{
				// A centred box closes on the first update where autoCloseTicks exceeds charDelay,
				// that is after charDelay + 1 ticks with typing done.
				autoCloseTicks++;
				if (autoCloseTicks > charDelay)
					close = true;
			} else
			{
				if (DisplayUtil.isKeyPressed(4, false) || DisplayUtil.isKeyPressed(5, false))
				{
					typing = true;
					// The next page starts at the last revealed character; if the whole message
					// was already shown, the press closes the box instead.
					revealIndex = visibleChars - 1;
					if (visibleChars == message.length())
						close = true;
				}
				if (options != null)
				{
					if (DisplayUtil.isKeyPressed(3, true))
					{
						// The selection is clamped to 0 .. optionCount - 1 rather than wrapping.
						selectedOption--;
						if (selectedOption < 0)
							selectedOption = 0;
					}
					if (DisplayUtil.isKeyPressed(1, true))
					{
						selectedOption++;
						if (selectedOption >= optionCount)
							selectedOption = optionCount - 1;
					}
				}
				DisplayUtil.resetKeys();
			}
			if (close)
			{
				if (options != null)
				{
					// The chosen index is handed to owner.choice.
					owner.choice = selectedOption;
					cursor = null;
				}
				active = false;
				owner.busyCount--;
				owner.pauseState--;
			}
		} else
		{
			autoCloseTicks = 0;
		}
		cursorTick++;
	}

	public GameEngine owner;
	private boolean active;
	private String message;
	private String speaker;
	private String options;
	private int charDelay;
	private boolean centered;
	private boolean showBackground;
	public int boxX;
	public int boxY;
	private int boxWidth;
	private int boxHeight;
	private int visibleChars;
	private boolean typing;
	private int revealIndex;
	private int autoCloseTicks;
	private int cursorTick;
	private Sprite cursor;
	private int optionCount;
	private int selectedOption;
}
