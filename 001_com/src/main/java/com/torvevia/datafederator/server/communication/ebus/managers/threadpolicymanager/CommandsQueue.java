package com.torvevia.datafederator.server.communication.ebus.managers.threadpolicymanager;

import java.util.ArrayList;

/**
 * Memorizes the awaiting commands and the max (available) priority level of
 * memorized commands.<br> The internal structure of this Queue is an array of
 * Lists: <br> [0] order of arrival commands for min priority layers <br> ...
 * <br> [MaxPriority] order of arrival commands for max priority layers
 */
final class CommandsQueue {
	ArrayList commands[]; // the internal structure

	CommandsQueue(byte priorityLevels) {
		// One list per level; index 0 is the lowest priority and the scan runs from the top index
		// down.
		this.commands = new ArrayList[priorityLevels];
		// build the  internal structure
		for (byte i = 0; i < priorityLevels; i++)
			commands[i] = new ArrayList();
	}

	/** Adds a command at the end of the corresponding layer */
	final void addCommand(Command commandToAdd, byte priorityLevel) {
		// priorityLevel must lie in 0 to priorityLevels-1, otherwise the array access throws.
		commands[priorityLevel].add(commandToAdd);
	}

	/** 
	 * @return an awaiting executable command, scheduled only for the first
	 * time (that is the top priority first older command).<br> Discards any
	 * command which is discardable.
	 */
	final Command getCommand() {
		/** take the top priority first older executable */
		for (int i = commands.length - 1; i >= 0; i--) {
			// Size is reread on every pass because discarded commands are removed in place; j--
			// keeps the index on the element that slid into the removed slot.
			for (int j = 0; j < commands[i].size(); j++) {
				Command c = (Command) commands[i].get(j);
				// Discardable commands are dropped even if they sit behind an executable one of
				// lower age, so a scan cleans the whole layer up to the first hit.
				if (ThreadPoolManager.THREADPOOLMANAGER.discardableCommand(c))
					// discards the command
					removeCommand(i, j--);

				else if (c.isExecutable())
					// true if it is an executable command
					return removeCommand(i, j);
			} // for
		}//for
		// Null means nothing was executable; discardable commands may still have been removed on
		// the way.
		return null;
	}

	/** Removes command from the specified layer */
	private final Command removeCommand(int priorityLevel, int command) {
		return (Command) commands[priorityLevel].remove(command);
	}

	/** 
	 * @return false if at least one of the scheduled commands is executable 
	 */
	final boolean noExecutables() {
		/** test every command for executabilty */
		for (int i = commands.length - 1; i >= 0; i--)
			for (int j = 0; j < commands[i].size(); j++)
				if (((Command) commands[i].get(j)).isExecutable())
					return false;
		return true;
	}
}
