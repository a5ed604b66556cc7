package com.ixritia.nokia_s40M;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Centralized image loader and basic drawing wrapper with lazy loading and caching.
public final class Sprites {
    /**
     * Order must match the IMG_ ids below; each id is the index of its path here.
     */
    private static String[] IMAGE_PATHS = {"/numbers.png", "/menu.png","/header.png", 
                                          "/font.png", "/explosion.png", "/score.png",
                                          "/lstart.png", "/lclear.png", "/splash0.png", 
                                          "/splash1.png", "/menu2.png", "/boardG.png", 
                                          "/boardM.png", "/boardRS.png", "/boardRM.png", 
                                          "/boardT.png", "/matrix.png", "/gfont.png"};
    /**
     * One slot per path; null means not loaded or the load failed. init creates it and must run
     * before any other method here.
     */
    private static Image[] images;
    
    // Image ids, indexes into IMAGE_PATHS.
    public static int IMG_NUMBERS = 0;
    public static int IMG_MENU = 1;
    public static int IMG_HEADER = 2;
    public static int IMG_FONT = 3;
    public static int IMG_EXPLOSION = 4;
    public static int IMG_SCORE = 5;
    public static int IMG_START_BUTTON = 6;
    public static int IMG_CLEAR_BUTTON = 7;
    public static int IMG_SPLASH0 = 8;
    public static int IMG_SPLASH1 = 9;
    public static int IMG_MENU2 = 10;
    public static int IMG_BOARD_G = 11;
    public static int IMG_BOARD_M = 12;
    public static int IMG_BOARD_RS = 13;
    public static int IMG_BOARD_RM = 14;
    public static int IMG_BOARD_T = 15;
    public static int IMG_MATRIX = 16;
    public static int IMG_GFONT = 17;
 
    public static final Font FONT_PLAIN = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font FONT_BOLD = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    
    // Font widths for the "gfont" font.
    private static final int[] CHAR_WIDTHS = {6,6,6,6,5,5,6,6,3,6,7,5,9,8,6,6,6,
                                              6,5,7,6,6,9,6,7,6,7,3,8,5}; 
    /**
     * Indexed by digit value 0..9.
     */
    private static final int[] DIGIT_WIDTHS = {6,5,6,6,7,6,6,6,6,6}; 
    
    
    /**
     * Width in pixels of s in the gfont: each glyph counts its CHAR_WIDTHS entry plus a 1-pixel
     * gap, trailing gap included. Example: "HI" is 6+1 + 3+1 = 11.
     */
    static final int measureWidth(String s) {
		// Upper-casing lets lower-case letters use the A..Z glyphs.
		byte[] b = s.toUpperCase().getBytes();
        int length = b.length;
        int px = 0;
        for (int i = 0; i < length; i++) {
            int glyph = charIndex(b[i]);
            px += CHAR_WIDTHS[glyph] + 1;
        }
        return px;
    }
    // 0 .. 25 = A .. Z
    // 26 = ?
    // 27 = .
    // 28 = -
    // 29 = any other character
    static final int charIndex(byte b) {
        // 'A'..'Z' give 0..25, and '?', '.' and '-' give 26, 27 and 28. Every other byte,
        // digits and space included, gives 29, so the result always indexes CHAR_WIDTHS, which has
        // 30 entries.
        if (b >= 'A' && b <= 'Z') {
            return b - 'A';
        } else if (b == '?') {
            return 26; // ?
        } else if (b == '.') {
            return 27; // .
        } else if (b == '-') {
            return 28;
        }
        return 29; // other
    }
  
    /**
     * Glyph n of the gfont strip starts at x = 9*n, and each glyph is clipped to a 9x9 box. The
     * clip is left on the last glyph, so later drawing must reset it. Needs the gfont loaded,
     * which unloadAll ensures.
     */
    static final void drawText(Graphics g, String st, int x, int y, int align) {
        int len = st.length();
		int px = x;
		int total = 0;
		byte[] b = st.toUpperCase().getBytes();
        if(align == Graphics.HCENTER || align == Graphics.RIGHT) {
            for(int i = 0; i < len; i++) {
                int id = Sprites.charIndex(b[i]);
                total += Sprites.CHAR_WIDTHS[id] + 1;
            }
            // Centering subtracts half the total advance. Example: "AB" centered at x=64 has 14 px
            // of advance and starts at 57.
            px-= (align == Graphics.HCENTER) ? (total / 2): total;
        }  
        for (int i = 0; i < len; i++) {
            int glyph = charIndex(b[i]);
            g.setClip(px, y, 9, 9);
            // Shifting the strip left by 9*glyph puts that glyph under the clip box.
            g.drawImage(images[IMG_GFONT], px -(glyph * 9), y, Graphics.TOP | Graphics.LEFT );
            px += CHAR_WIDTHS[glyph] + 1;
        }
    }

    
    static final void drawPlainText(Graphics g, String st, int x, int y, int align) 
    {
        drawShadowedText(g, st, x, y, align, 0xFFFFFF, 0x000000);
    }
    
    static final void drawShadowedText(Graphics g, String st, int x, int y, int align, 
                                       int color, int shadow) 
    {
        // Resets to the full 128x128 screen because other draws leave a small clip set.
        g.setClip(0,0,128,128);
        // The shadow is drawn first, one pixel down and right, so the text covers it.
        g.setColor(shadow);
        g.drawString(st, x + 1, y + 1, align);
        g.setColor(color);
        g.drawString(st, x, y, align);
    }
    
    public static final void init() 
    {
        // unloadAll fills the new array with nulls and then loads the gfont.
        images = new Image[IMAGE_PATHS.length];
        unloadAll();
    }
    
    public static final void loadImage(int index) 
    {
        try 
        {
            if(images[index] == null) {
                // On failure the slot stays null. drawImage then skips it and imageWidth and
                // imageHeight give 0, but drawText, drawNumber and drawCellRows use their images
                // without this check.
                images[index] = Image.createImage(IMAGE_PATHS[index]);
            }
        } catch(Exception e){
			return;
		}
    }
    
    public static final void unloadImage(int index) 
    {
        images[index] = null;
        // Beware that system may not always take this recommendation. 
        System.gc();
    }
    
    /**
     * Stores null values for all allocated images and calls the GC. 
     * Loads the font always.
     **/
    public static final void unloadAll() {
        int len = IMAGE_PATHS.length;
        for(int i = 0; i < len; i++) {
            images[i] = null;
        }
        System.gc();
        // The gfont stays loaded after every unload because drawText uses it with no null check.
        loadImage(IMG_GFONT);
    }
    
    /**
     * Draws an image by id. Does nothing if the image is not loaded.
     **/
    public static final void drawImage(Graphics g, int index, int x, int y, int align) {
        if(images[index] != null) {
            g.drawImage(images[index], x, y, align);
        }
    }
    
    /**
     * Gets the image width.
     * @param index The image id.
     * @return The width, 0 if not loaded.
     **/
    public static final int imageWidth(int index){
        if(images[index] != null) {
            return images[index].getWidth();
        }
        return 0;
    }
    
    /**
     * Gets the image height.
     * @param index The image id.
     * @return The height of the image. 0 if not loaded.
     **/
    public static final int imageHeight(int index) {
        if(images[index] != null) {
            return images[index].getHeight();
        }
        return 0;
    }
    
    /**
     * Draws the help message
     * @param g The graphics to draw on.
     * @param value The help message.
     * @param isExit If true it is drawn left-aligned, otherwise right-aligned.
     **/
    public static final void drawFooter(Graphics g, String value, boolean isExit) {
        if(isExit) {
            // y=118 puts the text near the bottom of the 128-px screen. Right-aligned text ends at
            // x=127.
            drawText(g, value, 1, 118, Graphics.LEFT);
        } else {
            drawText(g, value, 127,
                     118, Graphics.RIGHT);
        }
    }
    
    /**
     * Loads the menu needed only images.
     **/
    public static final void loadMenuImages() {
        // Clears everything first, so only the menu images and the gfont stay in memory.
        unloadAll();
        try {
            loadImage(IMG_MENU);
            loadImage(IMG_HEADER);
            loadImage(IMG_NUMBERS);
        } catch(Exception ex){}
    }
    
    /**
     * Loads all the images used in the game. And unloads the Menu
     **/
    public static final void loadGameImages(int mode) {
        // Clears everything first, so no menu image stays in memory during play.
        unloadAll();
        try {
            loadImage(IMG_NUMBERS);
            loadImage(IMG_FONT);
            loadImage(IMG_EXPLOSION);
            loadImage(IMG_BOARD_G);
            loadImage(IMG_BOARD_T);
            // Mode 0 loads the RS board; any other mode loads M and RM instead.
            if(mode == 0) {
                loadImage(IMG_BOARD_RS);
            }
            else {
                loadImage(IMG_BOARD_M); 
                loadImage(IMG_BOARD_RM);
            }
        } catch(Exception ex){}
        
    }
    
    /**
     * Draws a single number centered on x,y.
     * @param g The graphics to draw on.
     * @param value The number.
     * @param x The x where to position the number (centered).
     * @param y The y where to position it.
     **/
    public static final void drawNumber(Graphics g, int value,  int x, int y) {
        int len = 0;
        int xx = 0;
        int offset = 0;
        // Check if it's a minus number.
        if(value < 0) {
            g.setClip(x, y, 7, 7);
            // A negative value shows a single 7-px cell of the IMG_FONT strip: -1 uses cell 10, -2
            // uses cell 11, and so on. Example: -3 draws cell 12 at offset 84.
            g.drawImage(images[IMG_FONT], x - (7 * (10 + (value + 1) * -1)),
                        y, Graphics.TOP | Graphics.LEFT);
            g.setClip(0,0,128,128); // Restore the clip
            return;
        }
        String s = String.valueOf(value);
        len = s.length();
        for(int i = 0; i < len; i++) {
            xx = s.charAt(i)-'0';
            // Digits start len*4 px left of x, and each one follows the widths of those before
            // it. Example: 42 at x=64 puts '4' at 56 and '2' at 63.
            int px = (x - (len * 4)) + offset;
            
            // draws each cell.
            g.setClip(px, y, 7, 9);
            // The glyph for digit xx starts at 7*xx in the strip.
            g.drawImage(images[IMG_FONT], px-(xx*7),
                        y, Graphics.TOP | Graphics.LEFT);
            offset += DIGIT_WIDTHS[xx];
        }
        g.setClip(0,0,128,128); // Restore the clip
    }
    
    /**
     * Draws the cell grid.
     * @param g The graphics to draw on.
     * @param y The screen y of the the grid.
     * @param x_cellCount The cell count on x
     * @param y_cellCount The cell count on y
     **/
    public static final void drawCellGrid(Graphics g, int y, int x_cellCount, int y_cellCount) {
        drawCellRows(g, y, x_cellCount, y_cellCount, 0);
    }
    
    /**
     * Draws the cell grid. This one takes the row on which to start.
     * @param g The graphics to draw on.
     * @param y The screen y of the the grid.
     * @param x_cellCount The cell count on x
     * @param y_cellCount The cell count on y
     * @param cellCountBegin Begins drawing the grid from this row.
     **/
    public static final void drawCellRows(Graphics g, int y, int x_cellCount, 
                                          int y_cellCount, int cellCountBegin) {
        // Draw the grid
        int width = 0;
        int xx = 0;
        int yy = 0;
        for(int i = cellCountBegin; i < y_cellCount; i++) {
            width = Layout.cellSize;
            // Rows step by cellSize-1 so neighbouring cells share a 1-px border, and the grid is
            // raised half a cell. With cellSize 11, row i sits at y + 10*i - 5.
            yy = y + ((width-1) * i)-(width/2);
            for(int j = 0; j < x_cellCount; j++) {
                // Centered on x=64. Example: 9 columns with a 10-px step span 90 px, so column 0
                // starts at 19.
                xx = (64 - ((width-1) * x_cellCount) / 2 + 
                      ((width-1) * j));
                g.setClip(xx, yy, width, width);
                // The cell graphic is the tile at column 4, row 1 of the numbers image, with tiles
                // cellSize pixels square.
                g.drawImage(Sprites.images[Sprites.IMG_NUMBERS], xx-(width*4),
                            yy-width, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    /** Draws a rectangle plus a border.
     * @param g The graph to draw on.
     * @param x The rectangle x.
     * @param y The rectangle y.
     * @param w The rectangle width.
     * @param h The rectangle height.
     * @param fill The fill color.
     * @param border The border color.
     **/
    public static final void drawBorderedRect(Graphics g, int x, int y, int w, int h, 
                                              int fill, int border)
    {
        g.setClip(0, 0, 128, 128); // Restore the clip
        g.setColor(border);
        // The fill is inset by 1 px, which leaves a 1-px border in the first colour.
        g.fillRect(x, y, w, h);
        g.setColor(fill);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
    }
}
