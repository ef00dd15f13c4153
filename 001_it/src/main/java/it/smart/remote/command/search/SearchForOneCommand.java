/*
 * Search command over every configured connection line that ends as soon as one line yields
 * devices, because searchAll stays false.
 */
package it.smart.remote.command.search;

import it.smart.hhr.connection.ConnectionLine;

import java.util.List;

import org.dom4j.Document;

public class SearchForOneCommand extends SearchCommand {

	/**
	 * @param document
	 */
	public SearchForOneCommand(Document document) {
		super(document);
		setCommandName("SEARCHFORONE");
	}

	protected List getConnectionLines() {
		return ConnectionLine.getConnectionLines();
	}

}
