/*
 * Draws text from a bitmap font image laid out as a grid of 16 columns by 12 rows of equal cells,
 * 192 glyphs in all. The constructor loads the image, splits it into cells and measures each
 * glyph's inked width from its pixels. setTint can then rebuild the image in one colour, with the
 * white background made transparent. getTextWidth and drawText turn each character into a cell
 * index through the same switch table and advance by glyph width plus letterSpacing, so a width
 * measured by one matches the distance the other draws. Drawing goes through a static Graphics
 * that the latest constructor call stores and every instance shares.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	/**
	 * Glyph sheet; each tint replaces it with a new RGB image, and it is null if loading failed.
	 */
	private Image		fontImage;
	/**
	 * Per-cell source position and inked width in pixels, indexed by column + 16 * row, so index
	 * 33 is row 2, column 1.
	 */
	private int[]		glyphX, glyphY, glyphWidth;
	/**
	 * lineHeight starts equal to the cell height and letterSpacing at 1; letterSpacing is added
	 * after every glyph, the last one included.
	 */
	public int			lineHeight, letterSpacing;
	/**
	 * Cell size taken from the image dimensions; glyphHeight is the height of every region
	 * drawText copies.
	 */
	private int 		glyphHeight, cellWidth;

	/**
	 * Static, so constructing a second font redirects drawText on every existing font to the newer
	 * Graphics.
	 */
	private static Graphics graphics;

	/**
	 * Any width or height beyond a multiple of 16 or 12 lies outside every cell, since integer
	 * division drops the remainder: a 170-pixel-wide image gives 10-pixel cells covering only 160
	 * columns. On any exception the catch leaves fontImage null instead of throwing, so the caller
	 * still gets an object.
	 */
	public BitmapFont(String fileName, Graphics theGraphics)
	{
		graphics = theGraphics;
		try
		{
			// Image.createImage(String) loads a resource from the application jar; an absent or
			// undecodable file throws and lands in the catch.
			fontImage = Image.createImage(fileName);
			glyphX = new int[192];
			glyphY = new int[192];
			glyphWidth = new int[192];
			// Example: a 192x120 image gives rows 10 pixels high and columns 12 pixels wide.
			glyphHeight = lineHeight = fontImage.getHeight() / 12;
			cellWidth = fontImage.getWidth() / 16;
			// One full ARGB copy of the sheet, read once so every cell can be measured without
			// further getRGB calls; the scanlength is the image width, so pixel (px, py) sits at
			// px + py * width.
			int pixels[] = new int[fontImage.getWidth() * fontImage.getHeight()];
			fontImage.getRGB(pixels, 0, fontImage.getWidth(), 0, 0, fontImage.getWidth(), fontImage.getHeight());
   			for(int iy=0; iy<12; iy++)
				for(int ix=0; ix<16; ix++)
				{
					// Column 1, row 2 gives index 33, whose cell starts at (cellWidth, 2 *
					// lineHeight).
					glyphX[ix + 16 * iy] = ix * cellWidth;
					glyphY[ix + 16 * iy] = iy * lineHeight;
					glyphWidth[ix + 16 * iy] = measureGlyph(ix * cellWidth, iy * lineHeight, pixels);
				}
			// Reached only after every cell is measured; if loading fails, letterSpacing keeps its
			// default of 0.
			letterSpacing = 1;
			// the space glyph is empty, so give it a fixed width
			glyphWidth[0] = (cellWidth >> 3);
		}
		catch (Exception e)
		{
			// Arrays allocated before the failure are kept; only the image reference is cleared.
			fontImage = null;
		}
		// The pixel buffer is out of scope here, so a collection can reclaim the full-image copy.
		System.gc();
	}
	/**
	 * Takes a packed 0xRRGGBB colour; bits above 24 are ignored. Example: 0x3366CC gives r 0x33, g
	 * 0x66, b 0xCC. Each call reads back the current image, so tints compound. Tinting to 0xFFFFFF
	 * leaves opaque glyph pixels as exactly 0xFFFFFFFF, which a later setTint would then clear as
	 * background.
	 */
	public final void setTint(int color)
	{
        applyTint((color >> 16) & 0xFF, (color >> 8) & 0xFF, (color) & 0xFF);
	}

	// Opaque white pixels become transparent; all others take the given colour and keep their alpha
	private void applyTint(int r, int g, int b)
	{
		// Reads the current image; after an earlier tint, the cleared pixels have alpha 0 and stay
		// invisible whatever colour they take here.
		int pixels[] = new int[fontImage.getWidth() * fontImage.getHeight()];
		fontImage.getRGB(pixels, 0, fontImage.getWidth(), 0, 0, fontImage.getWidth(), fontImage.getHeight());
		int imageWidth = fontImage.getWidth();
		int imageHeight = fontImage.getHeight();
		// rowStart is y * imageWidth, kept as a running sum so each row's offset needs no
		// multiplication.
		int rowStart = 0;
 		for(int y=0; y<imageHeight; y++)
		{
			for(int x=0; x<imageWidth; x++)
			{
                // Only exact opaque white counts as background; near-white or partly transparent
                // pixels are recoloured and keep their alpha, so soft glyph edges fade in the new
                // colour.
                if(pixels[x+rowStart] != 0xffffffff)
				    pixels[x + rowStart] = ((( (pixels[x + rowStart] >> 24) & 0xff)) << 24) | (r << 16) | (g << 8) | b;
                else
                    pixels[x + rowStart] = 0x00FFFFFF;
			}
			// Advances to the next row's start; without it every row would overwrite the first.
			rowStart += imageWidth;
		}
		// processAlpha true makes the kept alpha values take effect; glyph positions and widths
		// stay valid because the new image has the same size.
		this.fontImage = Image.createRGBImage(pixels, fontImage.getWidth(), fontImage.getHeight(), true);
	}

	// Width of a glyph cell: one past the rightmost column holding a visible, non-white pixel
    private int measureGlyph(int x, int y, int[] pixels)
	{
		// An empty cell keeps this default and measures the full cellWidth, which is why the
		// constructor overrides the space glyph.
		int right = cellWidth - 1;
		// Columns are scanned left to right and right is overwritten at each column holding ink,
		// so the last assignment is the rightmost inked column.
		for (int ix = 0; ix < cellWidth; ix++)
			for (int iy = 0; iy < lineHeight; iy++)
				if (((pixels[x + ix + (y + iy) * fontImage.getWidth()] >> 24) & 0xff) > 0)
                {
					// A pixel counts as ink only when its alpha is above zero and it is not exact
					// opaque white, the same background rule applyTint uses.
					if(pixels[x + ix + (y + iy) * fontImage.getWidth()]!=0xffffffff)
                    {
                        right = ix;
                        // Leaves only the row loop; the column loop goes on, since a later column
                        // may still hold ink.
                        break;
                    }
                }
		// Turns a zero-based column into a width: ink reaching column 6 of a 10-pixel cell gives a
		// glyph 7 wide, and the gap to the next glyph comes from letterSpacing.
		return right + 1;
	}

	/**
	 * Returns the advance drawText would move for s, the sum over characters of glyphWidth plus
	 * letterSpacing. Example: "Hi" gives glyphWidth[40] + 1 + glyphWidth[73] + 1 with the default
	 * spacing, so the result includes one trailing spacing. An empty string returns 0, and a null
	 * s throws at length().
	 */
	public final int getTextWidth(String s)
	{
		int width;
		width = 0;

		for (int i = 0, c; i < s.length(); i++)
		{
			// This switch must match the one in drawText case for case, or measured and drawn
			// widths drift apart.
			switch (s.charAt(i))
			{
  				case ' ':
					c = 0;
					break;
				case '=':
					c = 29;
					break;
				case '-':
					c = 13;
					break;
				case '.':
					c = 14;
					break;
				case '/':
					c = 15;
					break;
				case ':':
					c = 26;
					break;
				case '¡':
					c = 96;
					break;
				case '!':
					c = 1;
					break;
				case '"':
					c = 2;
					break;
				case '#':
					c = 3;
					break;
				case '$':
					c = 4;
					break;
				case '%':
					c = 5;
					break;
				case '&':
					c = 6;
					break;
				case '\'':
					c = 7;
					break;
				case '(':
					c = 8;
					break;
				case ')':
					c = 9;
					break;
				case '*':
					c = 10;
					break;
				case '+':
					c = 11;
					break;
				case ',':
					c = 12;
					break;
				case ';':
					c = 27;
					break;
				case '?':
					c = 31;
					break;
				case '<':
					c = 28;
					break;
				case '>':
					c = 30;
					break;
				case '@':
					c = 32;
					break;
				case '[':
					c = 59;
					break;
				case '\\':
					c = 60;
					break;
				case ']':
					c = 61;
					break;
				case '^':
					c = 62;
					break;
				case '_':
					c = 63;
					break;
				case '`':
					c = 64;
					break;
				case '{':
					c = 91;
					break;
				case '|':
					c = 92;
					break;
				case '}':
					c = 93;
					break;
				case '~':
					c = 94;
					break;
				case '¿':
					c = 99;
					break;
				case 'À':
					c = 100;
					break;
				case 'Á':
					c = 101;
					break;
				case 'Â':
					c = 102;
					break;
				case 'Ä':
					c = 103;
					break;
				case 'Ç':
					c = 104;
					break;
				case 'È':
					c = 105;
					break;
				case 'É':
					c = 106;
					break;
				case 'Ê':
					c = 107;
					break;
				case 'Ë':
					c = 108;
					break;
				case 'Ì':
					c = 109;
					break;
				case 'Í':
					c = 110;
					break;
				case 'Î':
					c = 111;
					break;
				case 'Ï':
					c = 112;
					break;
				case 'Ñ':
					c = 113;
					break;
				case 'Ò':
					c = 114;
					break;
				case 'Ó':
					c = 115;
					break;
				case 'Ô':
					c = 116;
					break;
				case 'Ö':
					c = 117;
					break;
				case 'Ù':
					c = 118;
					break;
				case 'Ú':
					c = 119;
					break;
				case 'Û':
					c = 120;
					break;
				case 'Ü':
					c = 121;
					break;
				case 'ß':
					c = 122;
					break;
				case 'à':
					c = 123;
					break;
				case 'á':
					c = 124;
					break;
				case 'â':
					c = 125;
					break;
				case 'ä':
					c = 126;
					break;
				case 'ç':
					c = 127;
					break;
				case 'è':
					c = 128;
					break;
				case 'é':
					c = 129;
					break;
				case 'ê':
					c = 130;
					break;
				case 'ë':
					c = 131;
					break;
				case 'ì':
					c = 132;
					break;
				case 'í':
					c = 133;
					break;
				case 'î':
					c = 134;
					break;
				case 'ï':
					c = 135;
					break;
				case 'ñ':
					c = 136;
					break;
				case 'ò':
					c = 137;
					break;
				case 'ó':
					c = 138;
					break;
				case 'ô':
					c = 139;
					break;
				case 'ö':
					c = 140;
					break;
				case 'ù':
					c = 141;
					break;
				case 'ú':
					c = 142;
					break;
				case 'û':
					c = 143;
					break;
				case 'ü':
					c = 144;
					break;
				case 'œ':
					c = 145;
					break;
				case 'Œ':
					c = 146;
					break;
				case 'Ğ':
					c = 147;
					break;
				case 'ğ':
					c = 148;
					break;
				case 'Ş':
					c = 149;
					break;
				case 'ş':
					c = 150;
					break;
				case 'İ':
					c = 151;
					break;
				case 'ı':
					c = 152;
					break;
				case '®':
					c = 153;
					break;
				case '©':
					c = 154;
					break;
				case '™':
				// Both this symbol and the character with code 153 share cell 155.
				case (char)153:
					c = 155;
					break;
				case '»':
					c = 98;
					break;
				case '«':
					c = 97;
					break;

                /*************** CIRILICO *******************/
                case 'А':
				// Cyrillic upper and lower case share one cell each, and some letters reuse a
				// Latin capital's cell: А and A both give 33, Р and P both give 48.
				case 'а':
					c = 33;
					break;
				case 'Б':
				case 'б':
					c = 160;
					break;
				case 'В':
				case 'в':
					c = 34;
					break;
				case 'Г':
				case 'г':
					c = 161;
					break;
				case 'Д':
				case 'д':
					c = 162;
					break;
        		case 'Е':
				case 'е':
					c = 37;
					break;
				case 'Ж':
				case 'ж':
					c = 163;
					break;
				case 'З':
				case 'з':
					c = 164;
					break;
 				case 'И':
				case 'и':
					c = 165;
					break;
				case 'Й':
				case 'й':
					c = 166;
					break;
				case 'К':
				case 'к':
					c = 43;
					break;
				case 'Л':
				case 'л':
					c = 167;
					break;
				case 'М':
				case 'м':
					c = 45;
					break;
				case 'Н':
				case 'н':
					c = 40;
					break;
				case 'О':
				case 'о':
					c = 47;
					break;
				case 'П':
				case 'п':
					c = 168;
					break;
				case 'Р':
				case 'р':
					c = 48;
					break;
				case 'С':
				case 'с':
					c = 35;
					break;
				case 'Т':
				case 'т':
					c = 52;
					break;
				case 'У':
				case 'у':
					c = 169;
					break;
				case 'Ф':
				case 'ф':
					c = 170;
					break;
				case 'Х':
				case 'х':
					c = 56;
					break;
				case 'Ц':
				case 'ц':
					c = 171;
					break;
				case 'Ч':
				case 'ч':
					c = 172;
					break;
				case 'Ш':
				case 'ш':
					c = 173;
					break;
				case 'Щ':
				case 'щ':
					c = 174;
					break;
				case 'Ъ':
				case 'ъ':
					c = 175;
					break;
				case 'Ы':
				case 'ы':
					c = 176;
					break;
				case 'Ь':
				case 'ь':
					c = 177;
					break;
				case 'Э':
				case 'э':
					c = 178;
					break;
				case 'Ю':
				case 'ю':
					c = 179;
					break;
				case 'Я':
				case 'я':
					c = 180;
					break;
                 /*************** CIRILICO *******************/

				case '0':
					// Digits fill row 1, from '0' at cell 16 to '9' at 25.
					c = 16;
					break;
				case '1':
					c = 17;
					break;
				case '2':
					c = 18;
					break;
				case '3':
					c = 19;
					break;
				case '4':
					c = 20;
					break;
				case '5':
					c = 21;
					break;
				case '6':
					c = 22;
					break;
				case '7':
					c = 23;
					break;
				case '8':
					c = 24;
					break;
				case '9':
					c = 25;
					break;
				case 'A':
					// Latin capitals run from 'A' at 33 to 'Z' at 58 in rows 2 and 3, and lower
					// case from 'a' at 65 to 'z' at 90 in rows 4 and 5.
					c = 33;
					break;
				case 'a':
					c = 65;
					break;
				case 'B':
					c = 34;
					break;
				case 'b':
					c = 66;
					break;
				case 'C':
					c = 35;
					break;
				case 'c':
					c = 67;
					break;
				case 'D':
					c = 36;
					break;
				case 'd':
					c = 68;
					break;
				case 'E':
					c = 37;
					break;
				case 'e':
					c = 69;
					break;
				case 'F':
					c = 38;
					break;
				case 'f':
					c = 70;
					break;
				case 'G':
					c = 39;
					break;
				case 'g':
					c = 71;
					break;
				case 'H':
					c = 40;
					break;
				case 'h':
					c = 72;
					break;
				case 'I':
					c = 41;
					break;
				case 'i':
					c = 73;
					break;
				case 'J':
					c = 42;
					break;
				case 'j':
					c = 74;
					break;
				case 'K':
					c = 43;
					break;
				case 'k':
					c = 75;
					break;
				case 'L':
					c = 44;
					break;
				case 'l':
					c = 76;
					break;
				case 'M':
					c = 45;
					break;
				case 'm':
					c = 77;
					break;
				case 'N':
					c = 46;
					break;
				case 'n':
					c = 78;
					break;
				case 'O':
					c = 47;
					break;
				case 'o':
					c = 79;
					break;
				case 'P':
					c = 48;
					break;
				case 'p':
					c = 80;
					break;
				case 'Q':
					c = 49;
					break;
				case 'q':
					c = 81;
					break;
				case 'R':
					c = 50;
					break;
				case 'r':
					c = 82;
					break;
				case 'S':
					c = 51;
					break;
				case 's':
					c = 83;
					break;
				case 'T':
					c = 52;
					break;
				case 't':
					c = 84;
					break;
				case 'U':
					c = 53;
					break;
				case 'u':
					c = 85;
					break;
				case 'V':
					c = 54;
					break;
				case 'v':
					c = 86;
					break;
				case 'W':
					c = 55;
					break;
				case 'w':
					c = 87;
					break;
				case 'X':
					c = 56;
					break;
				case 'x':
					c = 88;
					break;
				case 'Y':
					c = 57;
					break;
				case 'y':
					c = 89;
					break;
				case 'Z':
					c = 58;
					break;
				case 'z':
					c = 90;
					break;
				// Unmapped characters take the space glyph's width and are logged; drawText maps
				// them the same way but does not log.
				default:
					c = 0;
					System.out.println("unknown: " + s.charAt(i));
			}
  			// With spacing 1 and glyph widths 5 and 3, two characters add 5 + 1 + 3 + 1 = 10.
  			width += (glyphWidth[c] + letterSpacing);
		}
		return width;
	}

	/**
	 * Draws s with its top-left corner at (x, y) through the shared static Graphics, one glyph at
	 * a time, each placed at x plus the advance of all glyphs before it. It needs a loaded
	 * fontImage and a Graphics stored by a constructor call. Nothing is clipped or wrapped, and
	 * lineHeight is not used here, so laying out several lines is up to the caller.
	 */
	public final void drawText(String s, int x, int y)
	{
		// Running advance; after the loop it equals what getTextWidth(s) returns.
		int width;
		width = 0;

		for (int i = 0, c; i < s.length(); i++)
		{
			switch (s.charAt(i))
			{
				case ' ':
					c = 0;
					break;
				case '=':
					c = 29;
					break;
				case '-':
					c = 13;
					break;
				case '.':
					c = 14;
					break;
				case '/':
					c = 15;
					break;
				case ':':
					c = 26;
					break;
				case '¡':
					c = 96;
					break;
				case '!':
					c = 1;
					break;
				case '"':
					c = 2;
					break;
				case '#':
					c = 3;
					break;
				case '$':
					c = 4;
					break;
				case '%':
					c = 5;
					break;
				case '&':
					c = 6;
					break;
				case '\'':
					c = 7;
					break;
				case '(':
					c = 8;
					break;
				case ')':
					c = 9;
					break;
				case '*':
					c = 10;
					break;
				case '+':
					c = 11;
					break;
				case ',':
					c = 12;
					break;
				case ';':
					c = 27;
					break;
				case '?':
					c = 31;
					break;
				case '<':
					c = 28;
					break;
				case '>':
					c = 30;
					break;
				case '@':
					c = 32;
					break;
				case '[':
					c = 59;
					break;
				case '\\':
					c = 60;
					break;
				case ']':
					c = 61;
					break;
				case '^':
					c = 62;
					break;
				case '_':
					c = 63;
					break;
				case '`':
					c = 64;
					break;
				case '{':
					c = 91;
					break;
				case '|':
					c = 92;
					break;
				case '}':
					c = 93;
					break;
				case '~':
					c = 94;
					break;
				case '¿':
					c = 99;
					break;
				case 'À':
					c = 100;
					break;
				case 'Á':
					c = 101;
					break;
				case 'Â':
					c = 102;
					break;
				case 'Ä':
					c = 103;
					break;
				case 'Ç':
					c = 104;
					break;
				case 'È':
					c = 105;
					break;
				case 'É':
					c = 106;
					break;
				case 'Ê':
					c = 107;
					break;
				case 'Ë':
					c = 108;
					break;
				case 'Ì':
					c = 109;
					break;
				case 'Í':
					c = 110;
					break;
				case 'Î':
					c = 111;
					break;
				case 'Ï':
					c = 112;
					break;
				case 'Ñ':
					c = 113;
					break;
				case 'Ò':
					c = 114;
					break;
				case 'Ó':
					c = 115;
					break;
				case 'Ô':
					c = 116;
					break;
				case 'Ö':
					c = 117;
					break;
				case 'Ù':
					c = 118;
					break;
				case 'Ú':
					c = 119;
					break;
				case 'Û':
					c = 120;
					break;
				case 'Ü':
					c = 121;
					break;
				case 'ß':
					c = 122;
					break;
				case 'à':
					c = 123;
					break;
				case 'á':
					c = 124;
					break;
				case 'â':
					c = 125;
					break;
				case 'ä':
					c = 126;
					break;
				case 'ç':
					c = 127;
					break;
				case 'è':
					c = 128;
					break;
				case 'é':
					c = 129;
					break;
				case 'ê':
					c = 130;
					break;
				case 'ë':
					c = 131;
					break;
				case 'ì':
					c = 132;
					break;
				case 'í':
					c = 133;
					break;
				case 'î':
					c = 134;
					break;
				case 'ï':
					c = 135;
					break;
				case 'ñ':
					c = 136;
					break;
				case 'ò':
					c = 137;
					break;
				case 'ó':
					c = 138;
					break;
				case 'ô':
					c = 139;
					break;
				case 'ö':
					c = 140;
					break;
				case 'ù':
					c = 141;
					break;
				case 'ú':
					c = 142;
					break;
				case 'û':
					c = 143;
					break;
				case 'ü':
					c = 144;
					break;
				case 'œ':
					c = 145;
					break;
				case 'Œ':
					c = 146;
					break;
				case 'Ğ':
					c = 147;
					break;
				case 'ğ':
					c = 148;
					break;
				case 'Ş':
					c = 149;
					break;
				case 'ş':
					c = 150;
					break;
				case 'İ':
					c = 151;
					break;
				case 'ı':
					c = 152;
					break;
				case '®':
					c = 153;
					break;
				case '©':
					c = 154;
					break;
				case '™':
				case (char)153:
					c = 155;
					break; 
				case '»':
					c = 98;
					break;
				case '«':
					c = 97;
					break;

                /*************** CIRILICO *******************/
                case 'А':
				case 'а':
					c = 33;
					break;
				case 'Б':
				case 'б':
					c = 160;
					break;
				case 'В':
				case 'в':
					c = 34;
					break;
				case 'Г':
				case 'г':
					c = 161;
					break;
				case 'Д':
				case 'д':
					c = 162;
					break;
        		case 'Е':
				case 'е':
					c = 37;
					break;
				case 'Ж':
				case 'ж':
					c = 163;
					break;
				case 'З':
				case 'з':
					c = 164;
					break;
 				case 'И':
				case 'и':
					c = 165;
					break;
				case 'Й':
				case 'й':
					c = 166;
					break;
				case 'К':
				case 'к':
					c = 43;
					break;
				case 'Л':
				case 'л':
					c = 167;
					break;
				case 'М':
				case 'м':
					c = 45;
					break;
				case 'Н':
				case 'н':
					c = 40;
					break;
				case 'О':
				case 'о':
					c = 47;
					break;
				case 'П':
				case 'п':
					c = 168;
					break;
				case 'Р':
				case 'р':
					c = 48;
					break;
				case 'С':
				case 'с':
					c = 35;
					break;
				case 'Т':
				case 'т':
					c = 52;
					break;
				case 'У':
				case 'у':
					c = 169;
					break;
				case 'Ф':
				case 'ф':
					c = 170;
					break;
				case 'Х':
				case 'х':
					c = 56;
					break;
				case 'Ц':
				case 'ц':
					c = 171;
					break;
				case 'Ч':
				case 'ч':
					c = 172;
					break;
				case 'Ш':
				case 'ш':
					c = 173;
					break;
				case 'Щ':
				case 'щ':
					c = 174;
					break;
				case 'Ъ':
				case 'ъ':
					c = 175;
					break;
				case 'Ы':
				case 'ы':
					c = 176;
					break;
				case 'Ь':
				case 'ь':
					c = 177;
					break;
				case 'Э':
				case 'э':
					c = 178;
					break;
				case 'Ю':
				case 'ю':
					c = 179;
					break;
				case 'Я':
				case 'я':
					c = 180;
					break;
                 /*************** CIRILICO *******************/

				case '0':
					c = 16;
					break;
				case '1':
					c = 17;
					break;
				case '2':
					c = 18;
					break;
				case '3':
					c = 19;
					break;
				case '4':
					c = 20;
					break;
				case '5':
					c = 21;
					break;
				case '6':
					c = 22;
					break;
				case '7':
					c = 23;
					break;
				case '8':
					c = 24;
					break;
				case '9':
					c = 25;
					break;
				case 'A':
					c = 33;
					break;
				case 'a':
					c = 65;
					break;
				case 'B':
					c = 34;
					break;
				case 'b':
					c = 66;
					break;
				case 'C':
					c = 35;
					break;
				case 'c':
					c = 67;
					break;
				case 'D':
					c = 36;
					break;
				case 'd':
					c = 68;
					break;
				case 'E':
					c = 37;
					break;
				case 'e':
					c = 69;
					break;
				case 'F':
					c = 38;
					break;
				case 'f':
					c = 70;
					break;
				case 'G':
					c = 39;
					break;
				case 'g':
					c = 71;
					break;
				case 'H':
					c = 40;
					break;
				case 'h':
					c = 72;
					break;
				case 'I':
					c = 41;
					break;
				case 'i':
					c = 73;
					break;
				case 'J':
					c = 42;
					break;
				case 'j':
					c = 74;
					break;
				case 'K':
					c = 43;
					break;
				case 'k':
					c = 75;
					break;
				case 'L':
					c = 44;
					break;
				case 'l':
					c = 76;
					break;
				case 'M':
					c = 45;
					break;
				case 'm':
					c = 77;
					break;
				case 'N':
					c = 46;
					break;
				case 'n':
					c = 78;
					break;
				case 'O':
					c = 47;
					break;
				case 'o':
					c = 79;
					break;
				case 'P':
					c = 48;
					break;
				case 'p':
					c = 80;
					break;
				case 'Q':
					c = 49;
					break;
				case 'q':
					c = 81;
					break;
				case 'R':
					c = 50;
					break;
				case 'r':
					c = 82;
					break;
				case 'S':
					c = 51;
					break;
				case 's':
					c = 83;
					break;
				case 'T':
					c = 52;
					break;
				case 't':
					c = 84;
					break;
				case 'U':
					c = 53;
					break;
				case 'u':
					c = 85;
					break;
				case 'V':
					c = 54;
					break;
				case 'v':
					c = 86;
					break;
				case 'W':
					c = 55;
					break;
				case 'w':
					c = 87;
					break;
				case 'X':
					c = 56;
					break;
				case 'x':
					c = 88;
					break;
				case 'Y':
					c = 57;
					break;
				case 'y':
					c = 89;
					break;
				case 'Z':
					c = 58;
					break;
				case 'z':
					c = 90;
					break;
				// Unmapped characters draw cell 0, the space, and advance by its width.
				default:
				    c = 0;
			}
  			// Copies only the glyph's measured width from its cell, so ink right of the measured
  			// column is not drawn; transform 0 applies no rotation or mirroring, and MIDP treats
  			// anchor 0 as top-left.
  			graphics.drawRegion(
    				fontImage,
				glyphX[c],
				glyphY[c],
				glyphWidth[c],
				glyphHeight,
				0,
				x + width, y,
				0);
			// Adding letterSpacing after every glyph keeps this advance equal to the widths
			// getTextWidth sums.
			width += (glyphWidth[c] + letterSpacing);
		}
    }
}
