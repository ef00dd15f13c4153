/*
 * Search command that probes every configured connection line and keeps going after the first line
 * with devices, collecting them all.
 */
package it.smart.remote.command.search;

import it.smart.hhr.connection.ConnectionLine;

import java.util.List;

import org.dom4j.Document;

public class SearchForAllCommand extends SearchCommand {

	/**
	 * @param document
	 */
	public SearchForAllCommand(Document document) {
		super(document);
		setCommandName("SEARCHFORALL");
		searchAll = true;
	}

	protected List getConnectionLines() {
		return ConnectionLine.getConnectionLines();
	}

}
