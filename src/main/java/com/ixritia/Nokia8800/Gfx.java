package com.ixritia.Nokia8800;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The image and text drawing of the 208 x 208 build: images are loaded by id when asked for and
 * kept until the next reset. The digit strip and the letter strip stay loaded after every reset.
 */
public final class Gfx {
   /** One path per image id below. **/
   private static String[] paths = { "/n8800/tiles.png", "/n8800/frame.png",
         "/n8800/bg.png", "/n8800/digits.png", "/n8800/shatter.png",
         "/n8800/results.png", "/n8800/level.png", "/n8800/gameover.png",
         "/n8800/splash.png", "/n8800/title.png", "/n8800/panel.png",
         "/n8800/board.png", "/n8800/multiboard.png", "/n8800/letters.png" };
   private static Image[] images;

   static int tiles = 0;
   static int frameImage = 1;
   static int bgImage = 2;
   private static int digits = 3;
   static int shatterFrames = 4;
   static int resultsImage = 5;
   static int levelImage = 6;
   static int gameOverPanel = 7;
   static int splashImage = 8;
   static int titleImage = 9;
   static int panelImage = 10;
   static int background = 11;
   static int multiBackground = 12;
   private static int letters = 13;

   static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

   /** Advance of each letter glyph: A..Z, then ?, ., - and any other character. **/
   private static final int[] charWidths = { 6, 6, 6, 6, 5, 5, 6, 6, 3, 6, 7, 5,
         9, 8, 6, 6, 6, 6, 5, 7, 6, 6, 9, 6, 7, 6, 7, 3, 8, 5 };
   /** Advance of each digit 0..9. **/
   private static final int[] digitWidths = { 6, 5, 6, 6, 7, 6, 6, 6, 6, 6 };

   /**
    * Width in pixels of s in the letter strip, one pixel of gap after each glyph.
    */
   static final int textWidth(String s) {
      byte[] b = s.toUpperCase().getBytes();
      int px = 0;
      for (int i = 0; i < b.length; i++) {
         px += charWidths[charIndex(b[i])] + 1;
      }
      return px;
   }

   private static int charIndex(byte b) {
      if (b >= 'A' && b <= 'Z') {
         return b - 'A';
      } else if (b == '?') {
         return 26;
      } else if (b == '.') {
         return 27;
      } else if (b == '-') {
         return 28;
      }
      return 29;
   }

   /**
    * Draws st from the letter strip, whose glyph n is the 9 x 9 box at x 9 * n. align is LEFT,
    * HCENTER or RIGHT; the clip is left on the last glyph.
    */
   static final void drawText(Graphics g, String st, int x, int y, int align) {
      byte[] b = st.toUpperCase().getBytes();
      int px = x;
      if (align == Graphics.HCENTER || align == Graphics.RIGHT) {
         int w = textWidth(st);
         px -= (align == Graphics.HCENTER) ? w / 2 : w;
      }
      for (int i = 0; i < b.length; i++) {
         int n = charIndex(b[i]);
         g.setClip(px, y, 9, 9);
         g.drawImage(images[letters], px - n * 9, y, Graphics.TOP | Graphics.LEFT);
         px += charWidths[n] + 1;
      }
   }

   /**
    * Draws st in the current system font, white over a black shadow.
    */
   static final void drawCentered(Graphics g, String st, int x, int y, int align) {
      g.setClip(0, 0, 208, 208);
      g.setColor(0x000000);
      g.drawString(st, x + 1, y + 1, align);
      g.setColor(0xFFFFFF);
      g.drawString(st, x, y, align);
   }

   static final void init() {
      images = new Image[paths.length];
      reset();
   }

   static final void setLayer(int index) {
      try {
         if (images[index] == null) {
            images[index] = Image.createImage(paths[index]);
         }
      } catch (Exception e) {
      }
   }

   /**
    * Unloads every image but the digit and letter strips.
    */
   static final void reset() {
      for (int i = 0; i < paths.length; i++) {
         images[i] = null;
      }
      System.gc();
      setLayer(digits);
      setLayer(letters);
   }

   /**
    * Draws an image by id; nothing if it is not loaded.
    */
   static final void drawImage(Graphics g, int index, int x, int y, int align) {
      if (images[index] != null) {
         g.drawImage(images[index], x, y, align);
      }
   }

   /** @return the width, 0 if not loaded. **/
   static final int imageWidth(int index) {
      return images[index] != null ? images[index].getWidth() : 0;
   }

   /** @return the height, 0 if not loaded. **/
   static final int imageHeight(int index) {
      return images[index] != null ? images[index].getHeight() : 0;
   }

   /**
    * Draws a soft key label at the bottom: left-aligned for the left key, else right-aligned.
    */
   static final void drawSoftKey(Graphics g, String label, boolean left) {
      if (left) {
         drawText(g, label, 1, 198, Graphics.LEFT);
      } else {
         drawText(g, label, 207, 198, Graphics.RIGHT);
      }
   }

   /**
    * Leaves only the menu images (and the strips) loaded.
    */
   static final void clearLayer() {
      reset();
      setLayer(frameImage);
      setLayer(bgImage);
      setLayer(tiles);
   }

   /**
    * Leaves only the play images of the mode (and the strips) loaded.
    */
   static final void setMode(int mode) {
      reset();
      setLayer(tiles);
      setLayer(shatterFrames);
      setLayer(mode == 0 ? background : multiBackground);
   }

   /**
    * Draws value from the digit strip centred on x, 7 pixels a cell. -1 to -4 draw the single
    * cells 10 to 13: the left, right, down and up arrows.
    */
   static final void drawIcon(Graphics g, int value, int x, int y) {
      if (value < 0) {
         g.setClip(x, y, 7, 7);
         g.drawImage(images[digits], x - 7 * (9 - value), y, Graphics.TOP | Graphics.LEFT);
         g.setClip(0, 0, 208, 208);
         return;
      }
      String s = String.valueOf(value);
      int len = s.length();
      int px = x - len * 4;
      for (int i = 0; i < len; i++) {
         int d = s.charAt(i) - '0';
         g.setClip(px, y, 7, 9);
         g.drawImage(images[digits], px - d * 7, y, Graphics.TOP | Graphics.LEFT);
         px += digitWidths[d];
      }
      g.setClip(0, 0, 208, 208);
   }

   /**
    * Draws a grid of cells centred on x 104 from row 0.
    */
   static final void drawBanner(Graphics g, int y, int columns, int rows) {
      drawBanner(g, y, columns, rows, 0);
   }

   /**
    * Draws a grid of cells centred on x 104, rows first to rows - 1. Neighbouring cells share
    * their one-pixel border, and the grid is raised half a cell. The cell is tile 4 of the second
    * row of the tile sheet.
    */
   static final void drawBanner(Graphics g, int y, int columns, int rows, int first) {
      int w = Cell.size - 1;
      for (int i = first; i < rows; i++) {
         int yy = y + (w - 1) * i - w / 2;
         for (int j = 0; j < columns; j++) {
            int xx = 104 - (w - 1) * columns / 2 + (w - 1) * j;
            g.setClip(xx, yy, w, w);
            g.drawImage(images[tiles], xx - w * 4, yy - w, Graphics.TOP | Graphics.LEFT);
         }
      }
   }
}
