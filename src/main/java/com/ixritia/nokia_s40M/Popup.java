package com.ixritia.nokia_s40M;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

/**
 * Handles the Popups of the game. Only one can be visible at the time. Events
 * are enqueued and processed one at a time. Also handles the start and finish
 * of the popup.
 */
public final class Popup{
	/**
	 * -1 means no popup is running; otherwise it holds milliseconds since the current popup
	 * started.
	 */
	private long elapsed = -1;
	private long startTime = 0;
	/**
	 * Indexes durations, so popup ids must be 0..6. Starting at 0 keeps the lookups valid before
	 * any popup.
	 */
	private int type = 0; // Current popup type id.
	// The current delay of the popups.
	private final int[] durations = { 2000, 2000, 3000, 2000, 2000, 3000, 1200 };

	/** The events queue. **/
	private Stack queue = null;

	/** The host of the popup. **/
	private SudokuBoard host;
	/**
	 * The message lines of the current popup.
	 **/
	private String[] messages = new String[0];

	Popup(SudokuBoard host) {
		queue = new Stack();
		this.host = host;
		this.elapsed = -1;
	}

	// Starts the next queued popup if none is running.
	private void startNext() {
		// Does nothing while a popup runs, so queued popups wait their turn.
		if (this.elapsed < 0 && !this.queue.empty()) {
			this.type = ((Entry) this.queue.pop()).type;
			this.startTime = System.currentTimeMillis();
			this.elapsed = 0; // Start the counter.
			
			// Types 2, 5 and 6 load nothing and keep the previous messages.
			switch (this.type) {
			case 0:
				Sprites.loadImage(Sprites.IMG_MENU2);
				this.messages = new String[2];
				this.messages[0] = "Wrong number";
				this.messages[1] = "End of turn";
				break;
				
			case 1:
				Sprites.loadImage(Sprites.IMG_MENU2);
				this.messages = new String[3];
				this.messages[0] = "No more";
				this.messages[1] = "numbers";
				this.messages[2] = "End of turn";
				break;

			case 3:
				Sprites.loadImage(Sprites.IMG_START_BUTTON);
				break;
				
			case 4:
				Sprites.loadImage(Sprites.IMG_CLEAR_BUTTON);
				
			}
		}
	}

	/**
	 * Adds an event to the event queue.
	 * 
	 * @param popupID
	 *            The event id.
	 **/
	public final void enqueue(final int popupID) {
		// Inserting at the front while pop takes from the end makes the Stack work as a queue.
		// Example: after enqueue 3 and then 4, popup 3 shows first.
		this.queue.insertElementAt(new Entry(popupID), 0);
	}

	// Closes the popup and sends a command to the parent
	private void finish() {
		this.elapsed = -1; // Done restart the counter.
		// Timeout and dismiss both report the popup's type to the host.
		this.host.onCommand(this.type);
	}
	
	public final boolean dismiss(){
		// Only a running popup can be dismissed; when idle this returns false.
		if (this.elapsed < this.durations[this.type] && this.elapsed >= 0) {
			finish();
			return true;
		}
		return false;
	}

	/** Renders the current popup. **/
	final void render(Graphics g) {
		if (this.elapsed < this.durations[this.type] && this.elapsed >= 0) {
			this.host.drawMenu(g, this.type);
			return;
		}
	}

	/**
	 * Gets the messages of the Popup if any!
	 * 
	 * @return The message lines, an empty array before any message popup.
	 **/
	public final String[] getMessages() {
		return this.messages;
	}

	/**
	 * Gets the elapsed time from the popup start to work out the continue
	 * action.
	 * 
	 * @return The elapsed time from the popup start.
	 **/
	public final long getElapsed() {
		// Measured from the last start, not from elapsed, so it keeps growing after the popup
		// closes.
		return System.currentTimeMillis() - this.startTime;
	}

	/** Updates the current Popup state. **/
	public final void update() {
		// Starting first lets a newly queued popup begin on the same update.
		startNext();
		if (this.elapsed < 0) {
			return;
		}
		this.elapsed = System.currentTimeMillis() - this.startTime;

		// Close the popup once its time is up.
		if (this.elapsed >= durations[this.type]) {
			finish();
		}
	}

	/**
	 * Checks if it's running.
	 * 
	 * @return True if the Popup is currently active.
	 **/
	public final boolean isActive() {
		if (this.isActiveCheck()) {
			return true;
		}
		return false;
	}

	private boolean isActiveCheck() {
		return this.elapsed < this.durations[this.type] && this.elapsed >= 0;
	}

	/**
	 * Checks if it allows the input.
	 * 
	 * @return False while a popup of type 0 to 4 is active, otherwise true.
	 **/
	public final boolean allowsInput() {
		if (this.isActive())
		{
			switch (this.type) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				return false;

			case 5:
			case 6:
				return true;
			}
		}
		return true;
	}

	// Holds the popup id.
	private static final class Entry {
		int type = 0;

		Entry(int popupID) {
			this.type = popupID;
		}
	}

}
