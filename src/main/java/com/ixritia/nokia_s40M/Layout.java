package com.ixritia.nokia_s40M;

//-----------------------------------------------------------------------   
    public final class Layout{    
//---------------------------Layout variables.  
        int top = 0;
        int left;
    /** Pixel size of a grid cell. **/
        static int cellSize = 11;

        int selected = -1;
    
        int state = 0;
        int count = 0;

        /**
         * cellSize is static, so changing it affects every Layout and drawCellRows.
         */
        Layout() {
            this.left = 0;
        }
    }
