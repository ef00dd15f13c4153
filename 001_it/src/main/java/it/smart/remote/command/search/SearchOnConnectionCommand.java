/*
 * Search command that probes only the single connection described by the request's values.
 */
package it.smart.remote.command.search;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;

public class SearchOnConnectionCommand extends SearchCommand {

	/**
	 * @param document
	 */
	public SearchOnConnectionCommand(Document document) {
		super(document);
		setCommandName("SEARCHONCONNECTION");
	}


	protected List getConnectionLines() {
		List lines = new ArrayList();
		String line;
		String conn = getValue("CONNECTION"); 
		// For CONNECTION=COM1, BAUD=9600, PARITY=N, DATABITS=8, STOPBITS=1 the line is
		// RS232:COM1:9600:N:8:1; any other connection value is used as the line unchanged.
		if (conn.startsWith("COM")) {

			line = "RS232" + ":" + conn + ":" + getValue("BAUD") + ":" + getValue("PARITY") + ":" + getValue("DATABITS") + ":" + getValue("STOPBITS");
		} else {
			line = conn;
		}
		lines.add(line);
		return lines;
	}

}
