package com.ixritia.Nokia8800;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

/**
 * The queued pop-ups over the board. One shows at a time for its own time, then the board gets
 * handleEvent with its type; the next queued one starts on the following update.
 */
public final class Overlay {
   /** -1 while no pop-up shows, otherwise ms since the current one started. **/
   private long elapsed = -1;
   private long startTime = 0;
   /** Type of the current pop-up, 0..6; it indexes showTime. **/
   private int type = 0;
   private final int[] showTime = { 2000, 2000, 3000, 2000, 2000, 3000, 1200 };
   private Stack queue = new Stack();
   private SudokuGame board;
   private String[] lines = new String[0];

   Overlay(SudokuGame board) {
      this.board = board;
   }

   private void startNext() {
      if (elapsed < 0 && !queue.empty()) {
         type = ((Integer) queue.pop()).intValue();
         startTime = System.currentTimeMillis();
         elapsed = 0;
         // Types 2, 5 and 6 load nothing and keep the previous lines.
         switch (type) {
         case 0:
            Gfx.setLayer(Gfx.panelImage);
            lines = new String[] { "Wrong number", "End of turn" };
            break;
         case 1:
            Gfx.setLayer(Gfx.panelImage);
            lines = new String[] { "No more", "numbers", "End of turn" };
            break;
         case 3:
            Gfx.setLayer(Gfx.levelImage);
            break;
         case 4:
            Gfx.setLayer(Gfx.gameOverPanel);
            break;
         }
      }
   }

   /**
    * Queues a pop-up; pop-ups show in the order they were queued.
    */
   final void show(int type) {
      queue.insertElementAt(new Integer(type), 0);
   }

   private void finish() {
      elapsed = -1;
      board.handleEvent(type);
   }

   /**
    * Ends the showing pop-up early.
    * @return false when none shows.
    */
   final boolean acknowledge() {
      if (isActive()) {
         finish();
         return true;
      }
      return false;
   }

   final void update() {
      startNext();
      if (elapsed < 0) {
         return;
      }
      elapsed = System.currentTimeMillis() - startTime;
      if (elapsed >= showTime[type]) {
         finish();
      }
   }

   final void paint(Graphics g) {
      if (isActive()) {
         board.paintScreen(g, type);
      }
   }

   final String[] lines() {
      return lines;
   }

   /**
    * Time since the last pop-up started; it keeps growing after that pop-up ends.
    */
   final long elapsed() {
      return System.currentTimeMillis() - startTime;
   }

   final boolean isActive() {
      return elapsed >= 0 && elapsed < showTime[type];
   }

   /**
    * False while a pop-up of type 0 to 4 shows; game keys wait for it.
    */
   final boolean allowsInput() {
      return !isActive() || type > 4;
   }
}
