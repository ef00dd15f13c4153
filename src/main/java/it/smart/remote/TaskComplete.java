package it.smart.remote;

import it.smart.remote.command.RemoteCommand;

/**
 * Told when a remote command's task ends.
 */
public interface TaskComplete {

	/**
	 * Receives the command whose task has just ended.
	 */
	void complete(RemoteCommand rc);
}
