/*
 * Holds fixed English text as static string arrays grouped by purpose: about lines, help pages,
 * yes/no dialogs, menu labels and a sound prompt. The class has no methods or state beyond these
 * constants, so line wrapping is fixed by how each string is split into entries. Each dialog array
 * puts its question lines first and its two answer labels last. Menu arrays hold only item labels.
 */
package com.ixritia.nokia_s40M;

public final class Texts {
	/**
	 * Fourteen entries. Empty strings sit between the title, support, web, rights and version
	 * blocks. The support address is split at the "@" across two entries. The final entry ends in
	 * a space with nothing after it in this array.
	 */
	public static final String[] ABOUT_TEXT = {
            "Sudotrix","",
            "Support :",
            "Support@", 
            "tilecraft.example","",
            "Visit us at :", 
            "www.tilecraft.example", "",
            "All rights belong", 
            "to Tilecraft",
            "Studios.","",
            "Version : "};
            
    /**
     * Pre-wrapped into short entries, with empty strings between paragraphs. It covers the intro,
     * rule 1 for lines, rule 2 for squares, the goal, the keys, the symbols and multiplayer. Each
     * square example spans three entries of three digits, such as "7 8 9", "4 5 6" and "1 2 3".
     * The key section pairs a key line with an action line. These are plain text, so any change to
     * the controls has to be copied here by hand.
     */
    public static final String[] HELP_TEXT = {
            "Sudotrix.","",
            "Sudotrix is a puzzle",
            "game where you have",
            "to build your own",
            "Sudoku.",
            "Random numbers fall",
            "and you have to place",
            "them in the correct",
            "order. The rules are",
            "very simple.","",
            "Rule number 1.",
            "The numbers",
            "123456789",
            "can only appear once",
            "on every horizontal",
            "and vertical line.",
            "They can be placed",
            "random in a line for",
            "example:","",
            "136724985 is Good",
            "724365198 is Good","",
            "But you cannot place",
            "2 of the same numbers",
            "on 1 line.","",
            "Like this.","",
            "122345678 is False",
            "(there are two 2's)",
            "563893412 is False",
            "(there are two 3's)","",
            "This works the same",
            "for vertical lines.","",
            
            "Rule number 2.",
            "The numbers",
            "123456789",
            "can only appear",
            "once in every square",
            "of the board.","",
            "The board is divided",
            "in 9 squares of 9",
            "places. The numbers ",
            "placed in a square",
            "should also be unique.","",
            "For example.","",
            "7 8 9",
            "4 5 6",
            "1 2 3",
            "is Good","",
            "2 8 5",
            "1 6 9",
            "3 7 4",
            "is Good","",
            "But again you cannot",
            "place 2 of the same",
            "numbers in 1 square.","",
            "Like this.","",
            "7 8 9",
            "4 5 2",
            "1 2 3",
            "is False (there are",
            "two 2's)","", 
            "2 3 5",
            "1 6 9",
            "3 7 4",
            "is False (there are ",
            "two 3's)","",
            "The goal of the game",
            "is to reach the desired",
            "score. The score",
            "increases with every",
            "level until you have",
            "to build a perfect",
            "Sudoku!","",

            "The keys for the game.","",
            
            "Up or 2",
            "Toggle bomb on/off","",
            "Down or 8",
            "Increase drop speed.","",
            "Left or 4",
            "Move number left","",
            "Right or 6",
            "Move number right","",
            "Action or 5",
            "Instant drop","",
            
            "Symbols in the game.","",
            "Bomb :","Can destroy a wrong",
            "number. Can be toggled",
            "on and off by pressing",
            "up. You start with 5",
            "bombs. Clearing a",
            "horizontal line gives",
            "you 1 extra bomb.","",
            "Asterix :",
            "Works like a joker.",
            "Will change into a",
            "correct number if it",
            "can be dropped. If ",
            "there is no correct ",
            "number it can change ",
            "to it will appear as a",
            "Question mark.","",
            
            "Multiplayer",
            "This mode let's you",
            "play with up to 4",
            "friends. You can play",
            "Sudotrix on 1 phone.",
            "Choose the number",
            "of player 2,3 or 4.",
            "Then type the names of",
            "the players that will",
            "join the game.","",
            "The goal of the game",
            "is to make lines or",
            "squares following the",
            "Sudoku rules.",
            "All players play on",
            "the same board. So",
            "look out that you",
            "don't give lines or",
            "squares away. Every",
            "line or square is 1",
            "point. The player with",
            "most points at the end",
            "is the winner." };

            /**
             * Three question lines, then the answers at indexes 3 and 4.
             */
            public static final String[] EXIT_DIALOG =
            {
        "Are you sure",
            "you want",
            "to exit?",
            "Yes","No"};

    /**
     * One question line, so the answers sit at indexes 1 and 2 instead of 3 and 4 as in the
     * three-line dialogs.
     */
    public static final String[] CONFIRM_DIALOG =
            {
        "Are you sure?",
            "Yes","No"};
    
    /**
     * Same five-entry shape as the exit dialog.
     */
    public static final String[] QUIT_MENU_DIALOG =
            {
        "Are you sure",
            "you want to",
            "quit to menu?",
            "Yes","No"};
    
    /**
     * Four question lines, which makes it the longest dialog at six entries, with the answers at
     * indexes 4 and 5.
     */
    public static final String[] SAVE_QUIT_DIALOG =
            {
        "Are you sure",
            "you want to",
            "save and quit",
            "to menu?",
            "Yes","No"};
    
    /**
     * Same shape as the exit dialog; only the third question line differs.
     */
    public static final String[] LEAVE_DIALOG =
            {
        "Are you sure",
            "you want",
            "to leave?",
            "Yes","No"};
    
    /**
     * Same shape as the leave dialog, differing only in its final question word.
     */
    public static final String[] STOP_DIALOG =
            {
        "Are you sure",
            "you want",
            "to stop?",
            "Yes","No"};
    
    /**
     * Five entries, with the answers at indexes 3 and 4 like the other three-line dialogs.
     */
    public static final String[] END_TURN_DIALOG =
            {
        "Are you sure",
            "you want to",
            "end turn?",
            "Yes","No"
            };
    
    /**
     * Seven labels with no ids stored alongside, so an item is told apart only by its position;
     * "Continue" is first.
     */
    public static final String[] MAIN_MENU_ITEMS = 
    {
        "Continue",
            "New game",
            "Multiplayer",
            "Practice",
            "Options",
            "Help",
            "About"
    };
        
    /**
     * Four labels, with "Next level" placed ahead of "Resume".
     */
    public static final String[] PAUSE_MENU_ITEMS = 
    {
        "Next level",
            "Resume",
            "Restart",
            "Save and quit"
    };
    
    /**
     * Three labels; "Resume" comes first, as it does not in the pause menu.
     */
    public static final String[] GAME_MENU_ITEMS =
    {
        "Resume",
            "Leave game",
            "Quit to menu"
    };
    
    /**
     * Eight lines that end in a question but carry no answer labels, unlike the dialog arrays.
     */
    public static final String[] SOUND_INFO_TEXT = 
    {
        "Do you want to",
            "activate the",
            "sound during",
            "the game?",
            "The sound can",
            "manually be turned",
            "On/Off in the",
            "options screen."
    };
}
