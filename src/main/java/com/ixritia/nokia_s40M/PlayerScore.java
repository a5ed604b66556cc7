package com.ixritia.nokia_s40M;

/** A simple player score holder class. It keeps value of the score and a set of slots.
    It offers a minimal support for moving the values of the slots up. Also it keeps a predefined set of colors for the players.
**/ 
public final class PlayerScore{
    /** name of the player. **/
    String name = null;
    int score = 0;
    /**
     * Slots contains the numbers of the slots.
    **/
    int[] slots = null;
    int colorIndex = 0;
    /**
     * Colors of the players.
     */
    static final int[] PLAYER_COLORS = { 
        0xFF0000, 0x00AA00,
        0x0000FF, 0xCCCC00
    };             
       
    /**
     * Creates a new empty player score with the given name..
    **/ 
    PlayerScore(String name)
    {
        this.name = name;
        // Six slots that start at -1, meaning empty, so -1 itself cannot be stored as a value.
        this.slots = new int[6];
        for(int i=0; i<6; i++)
        {
           this.slots[i] = -1; //-1 is empty.
        }   
    }
    
    /**
     * Adds a value to the first free slot.
     * @param value The value to add.
    **/     
    final void addValue(int value)
    {
        // When all six slots are full, the value is dropped without notice.
        int freeSlot = -1;
        for(int i=0; i<6; i++)
        {
            if(this.slots[i] == -1)
            {
               freeSlot = i;
               break;
            }
        }
        // If a free slot is found then change it's values ie slots[freeSlot] = value.
        if(freeSlot > -1)
        {
          this.slots[freeSlot] = value;  
        }
    }
    /**
     * Removes a slot with a value and moves all the other values up one slot.
     * @param index The slot id to remove
     * @return  The value before it was removed. 
    **/     
    final int removeAt(int index) 
    {
        int value = this.slots[index];
        // Shifting later values up keeps the filled slots packed at the front, so firstFreeSlot
        // equals the count of stored values. index must be 0..5.
        for(int i=index; i<5; i++) 
        {
            this.slots[i] = this.slots[i+1];
        }
        this.slots[5] = -1; //empty the last slot.
        return value;
    }
    
    /**
     * Gets the first free slot.
     * @return The slot id.
     */     
    final int firstFreeSlot() 
    {
        for(int i=0; i<6; i++)
        {
            if(this.slots[i] == -1)
            {
               return i;
            }
        }
        // 6 means every slot is full.
        return 6;
    }
    /**
     * Sums all the values in the slots. 
     * @return The total value.
    **/
    final int sumValues() 
    {
        int sum = 0;
        for(int i=0; i<6; i++)
        {
            if(this.slots[i]!=-1)
            {
                sum += this.slots[i];
            }
        }
        return sum;
    }
}
