package com.ixritia.Nokia8800;

/**
 * One board cell or falling piece. state is -1 for empty, value the digit, type the special kind,
 * column the board column and y the pixel top of a falling piece.
 */
public final class Cell {
   /** Pixel size of a board cell; tiles are one pixel smaller. **/
   static int size = 14;

   int state = -1;
   int value = 0;
   int type = 0;
   int column = 0;
   int y = 0;
}
