/*
 * Plain holder of integer fields plus one static cell size of 11 pixels shared by every instance;
 * it has no behavior beyond setting initial values.
 */
package com.ixritia.nokia_s40M;

//-----------------------------------------------------------------------   
    public final class Layout{    
//---------------------------Layout variables.  
        int type = 0;
        int value;
    /** Pixel size of a grid cell. **/
        static int cellSize = 11;

        /**
         * Starts at -1, while the other instance ints start at 0.
         */
        int state = -1;
    
        int column = 0;
        int y = 0;

        Layout() {
            // Sets value to 0, which it would already hold as an int field default.
            this.value = 0;
        }
    }
