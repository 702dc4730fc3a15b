/*
 * Shared screen constants built around the small system font: metrics read once from the font when
 * the interface loads, three-entry color tables, fixed bar and item geometry, and layout positions
 * derived from the font height. Most derived positions centre a box of a given height on a fixed
 * coordinate, as in x = 120 - height / 2. Classes reach these values by implementing the
 * interface.
 */
import javax.microedition.lcdui.Font;

interface UiConstants {

	static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	static final int fontHeight = font.getHeight();
	
	/**
	 * Width of one wide character, used by labelX and labelWidth.
	 */
	static final int charWidth = font.stringWidth("宽");
	
	static final int[] glyphWidths = new int[] {
			7, 0, 	0, 5, 	4, 3,
			2, 6,	3, 1, 	3, 2,
			3, 4,	1, 0, 	8, 3,
			3, 2,	3, 3,	0, 0,
			2, 2,	4, 4, 	1, 3,
			6, 5, 	2, 5,	3, 3,
			1, 3,	3, 3,	1, 7,
			7, 5,	7, 7,	0, 1,
			3, 4,	3, 3,	2, 5,
			3, 2,	1, 3,	2, 2,
			1, 5,	1, 5,	4, 1,
			2, 5,	2
	};

	/**
	 * Filled by calling buildPalette, which returns a new three-entry array.
	 */
	static final int[] palette = buildPalette();

	static final int[] bgColors = new int[] { 0xA30610, 0x679A3, 0x6A37E  };
	
	static final int[] shadeColors = new int[] { 0xCF7379, 0x73B6CF, 0x73CFBA  };
	
	static final int[] basicColors = new int[] { 0x000000, 0xFFFFFF, 0xFF0000  };

	static int[] buildPalette() {
		return new int[] { 0x58181A, 0x184558, 0x18584B  };
	}

	/**
	 * With a 12-pixel font, titleY is 27 and titleBottomY is 39.
	 */
	static final int titleY = 15 + fontHeight;
	
	static final int titleBottomY = titleY + fontHeight;
	
	static final int buttonHeight = 20 + fontHeight;
	
	/**
	 * Shifting right by one halves the height; buttonHeight 32 gives 160 - 16 = 144.
	 */
	static final int buttonX = 160 - (buttonHeight >> 1);
	
	static final int lineGap = 10 + fontHeight;
	
	static final int lineY = lineGap + fontHeight;

	static final int boxHeight = 10 + fontHeight;
	
	static final int boxX = 120 - (boxHeight >> 1);
	
	static final int labelHeight = 4 + fontHeight;
	
	/**
	 * Centres one wide character on x = 40 and moves one pixel further left; charWidth 12 gives 40
	 * - 6 - 1 = 33, and labelWidth adds 2 pixels.
	 */
	static final int labelX = 40 - (charWidth >> 1) - 1;
	
	static final int labelWidth = 2 + charWidth;
	
	static final int rowHeight = 2 + fontHeight;
	
	/**
	 * The shift rounds down, so a 12-pixel font gives (54 + 12) / 2 = 33.
	 */
	static final int halfRow = (54 + fontHeight) >> 1;
	
	static final int panelHeight = 10 + (fontHeight << 1);
	
	static final int panelX = 120 - (panelHeight >> 1);
	
	static final int iconOffsetY = 5 + fontHeight;
	
	static final int menuHeight = 10 + (fontHeight << 1);
	
	static final int menuX = 120 - (menuHeight >> 1);
	
	static final int optionY = 5 + fontHeight;
	
	static final int optionHeight = 10 + (fontHeight << 1);
	
	static final int dialogHeight = 10 + (fontHeight << 1);
	
	static final int dialogX = 120 - (dialogHeight >> 1);
	
	static final int footerY = 5 + fontHeight;
	
	static final int footerHeight = 10 + (fontHeight << 1);
	
	static final int footerX = 120 - (footerHeight >> 1);
	
	static final int hintY = 5 + fontHeight;
	
	static final int hintHeight = 10 + (fontHeight << 1);
	
	static final int hintX = 120 - (hintHeight >> 1);

	/**
	 * Parallel three-entry tables read by the same index; barYs and barOffsets hold identical
	 * numbers.
	 */
	static final short[] barWidths   = new short[] { 270, 250, 270  };
	static final short[] barYs  	 = new short[] { 115, 150, 185  };
	static final short[] barHeights  = new short[] {  75,  95,  75  };
	static final short[] barOffsets  = new short[] { 115, 150, 185  };
	 
	/**
	 * Parallel six-entry tables of widths and x positions.
	 */
	static final int[] itemWidths    = new int[] { 134, 164, 194, 164, 164, 142  };
	static final int[] itemXs   	 = new int[] { 139, 139, 139, 166, 111,  51  }; 
	
	static final int spacing = computeSpacing();

	static int computeSpacing() {
		return 3 * fontHeight;
	}
	 
	static final int statusHeight = 15 + fontHeight * 2;
	 
	static final int headerHeight = 12 + (fontHeight << 1);
	
	static final int headerX = 120 - headerHeight / 2;
	
	/**
	 * One font height above 240, so a 12-pixel font gives 228.
	 */
	static final int bottomY = 240 - fontHeight;
}
