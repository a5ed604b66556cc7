package com.ixritia.Nokia8800;

/**
 * The start of the 208 x 208 build: all behaviour comes from GameMidlet.
 */
public class Game extends GameMidlet {

}
