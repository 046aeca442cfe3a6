package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A modal text box that types out its message one character per draw. It shows up to three lines
 * per page, with optional choices separated by '|'.
 */
public final class MessageBox
{
	public MessageBox(GameEngine gameEngine) {
		owner = gameEngine;
		charDelay = DataUtil.messageStyle;
	}

	public final boolean isClosed() {
		if (!active)
			return true;
		else
			return false;
	}

	public final void draw(Graphics graphics) {
		if (!active)
			return;
		graphics.setClip(0, 0, 240, 320);
		if (showBackground)
			DataUtil.drawBox(graphics, boxX, boxY, boxWidth, boxHeight, DataUtil.boxColor);
		graphics.setColor(DataUtil.textColor);
		int i = 0;
		int j = boxX + 3;
		int k = boxY + 2;
		// The speaker name and a full-width colon appear only on the first page.
		if (revealIndex == 0 && speaker != null)
		{
			graphics.setColor(DataUtil.highlightColor);
			DataUtil.drawText(graphics, speaker, j, k + 1);
			j += DataUtil.textWidth(speaker);
			DataUtil.drawChar(graphics, '\uFF1A', j, k + 1, true);
			j += DataUtil.charWidth('\uFF1A');
			graphics.setColor(DataUtil.textColor);
		}
		// Characters before revealIndex are scanned only for colour escapes and are not drawn.
		for (int l = 0; l < visibleChars; l++)
		{
			char c = message.charAt(l);
			// backslash escapes: \b highlight colour, \c normal colour, \d inline icon
			if (c == '\\')
			{
				char c1 = message.charAt(l + 1);
				if (c1 == 'b')
					graphics.setColor(DataUtil.highlightColor);
				if (c1 == 'c')
					graphics.setColor(DataUtil.textColor);
				// \d draws a 16-pixel icon and skips its letter.
				if (c1 == 'd' && l >= revealIndex)
				{
					Sprite sprite = ResourceCache.getSprite("system_12");
					sprite.draw(graphics, j + 2, k + 3 + Math.abs((Layout.fontHeight - 12) / 2));
					j += 16;
					l++;
					continue;
				}
				// Raising the limit keeps an escape from using up a reveal step.
				if (l >= visibleChars - 1)
					visibleChars++;
				l++;
				if (c1 != '"')
					continue;
			}
			if (l >= revealIndex)
			{
				int i1 = centered ? boxWidth + boxX : boxWidth - 6 - 4;
				if (j + Layout.glyphSize / 2 >= i1)
				{
					i++;
					// The third wrap ends the page. Typing stops and waits for a key.
					if (i >= 3)
					{
						typing = false;
						break;
					}
					j = boxX + 3;
					k += Layout.lineHeight;
				}
				j += DataUtil.drawChar(graphics, c, j, k + 1, true);
			}
		}

		if (typing)
			if (visibleChars < message.length())
				visibleChars++;
			else
				typing = false;
		if (!typing && options != null)
		{
			// Total width of the choice row: one cursor slot plus 5 pixels for each option plus
			// one, the text width, less the separators.
			int j1 = (optionCount + 1) * (cursor.getWidth() + 5) + DataUtil.textWidth(options) - (optionCount - 1) * Layout.separatorWidth;
			int k1 = (320 - Layout.glyphSize + 2) / 2;
			int l1 = (240 - j1) / 2;
			if (showBackground)
				DataUtil.drawBox(graphics, l1 - 4, k1, j1, Layout.fontHeight + 4 + 1, DataUtil.boxColor);
			int i2 = l1 + (cursor.getWidth() + 1);
			int j2 = 0;
			for (int k2 = 0; k2 < options.length(); k2++)
			{
				char c2 = options.charAt(k2);
				if (c2 != '|')
					graphics.setColor(DataUtil.textColor);
				if (c2 != '|')
					DataUtil.drawChar(graphics, c2, i2, k1 + 2, true);
				if (c2 == '|')
				{
					j2++;
					i2 += cursor.getWidth() + 5;
					continue;
				}
				if (j2 == selectedOption)
				{
					cursor.draw(graphics, (i2 - cursor.getWidth()) + cursorTick % 4 - 2, k1 + 3);
					// 255 never matches an option index, so the cursor is drawn once only.
					j2 = 255;
				}
				i2 += DataUtil.charWidth(c2);
			}
		}
	}

	public final void open(String speakerName, String text, String choices, boolean center, boolean background, int delay) {
		if (active)
			return;
		// The counters raised here are lowered exactly once in update, when the box closes.
		// Calling open while the box is active changes nothing.
		owner.busyCount++;
		owner.pauseState++;
		showBackground = background;
		speaker = speakerName;
		message = text;
		options = choices;
		centered = center;
		charDelay = delay != 0 ? delay : DataUtil.messageStyle;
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
			// Centred boxes show all their text at once and close themselves after charDelay ticks
			// with no key press.
			visibleChars = text.length();
		} else
		{
			boxWidth = 239;
			boxHeight = Layout.lineHeight * 3 + 10;
			boxX = 0;
			boxY = 320 - boxHeight;
		}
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
					// Counting stops once optionCount reaches 5.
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
				autoCloseTicks++;
				if (autoCloseTicks > charDelay)
					close = true;
			} else
			{
				if (DisplayUtil.isKeyPressed(4, false) || DisplayUtil.isKeyPressed(5, false))
				{
					typing = true;
					// The next page starts from the last character shown. The box closes once the
					// whole message has been revealed.
					revealIndex = visibleChars - 1;
					if (visibleChars == message.length())
						close = true;
				}
				if (options != null)
				{
					if (DisplayUtil.isKeyPressed(3, true))
					{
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
