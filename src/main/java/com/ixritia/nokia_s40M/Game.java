/*
 * Declares Game as a subclass of GameMidlet that adds no fields or methods.
 */
package com.ixritia.nokia_s40M;

public class Game extends GameMidlet {

}
