package com.ixritia.Nokia8800;

/**
 * One player's name, points, colour and hand of up to six digits. -1 marks an empty hand slot.
 */
public final class Player {
   String name = null;
   int score = 0;
   int colorIndex = 0;
   int[] hand = null;
   /** Colours of the players. **/
   static final int[] colors = { 0xFF0000, 0x00AA00, 0x0000FF, 0xCCCC00 };

   Player(String name) {
      this.name = name;
      this.hand = new int[6];
      for (int i = 0; i < 6; i++) {
         this.hand[i] = -1;
      }
   }

   /**
    * Puts value in the first empty slot; with a full hand it is dropped.
    */
   final void add(int value) {
      int slot = count();
      if (slot < 6) {
         this.hand[slot] = value;
      }
   }

   /**
    * Takes the value at index out of the hand and moves the later values up one slot.
    */
   final int take(int index) {
      int value = this.hand[index];
      for (int i = index; i < 5; i++) {
         this.hand[i] = this.hand[i + 1];
      }
      this.hand[5] = -1;
      return value;
   }

   /**
    * The number of digits in the hand, which is also the first empty slot.
    */
   final int count() {
      for (int i = 0; i < 6; i++) {
         if (this.hand[i] == -1) {
            return i;
         }
      }
      return 6;
   }

   /**
    * The sum of the digits in the hand.
    */
   final int rankScore() {
      int sum = 0;
      for (int i = 0; i < 6; i++) {
         if (this.hand[i] != -1) {
            sum += this.hand[i];
         }
      }
      return sum;
   }
}
