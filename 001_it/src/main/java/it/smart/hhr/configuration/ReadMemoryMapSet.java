/*
 * Mutable holder with public fields only: command strings, a waitRxCmd flag and two connection
 * lines.
 */
package it.smart.hhr.configuration;

public class ReadMemoryMapSet {
	public String rs232;
	public String txCmd;
	public String rxCmd;
	public boolean waitRxCmd=false;
	public String orginalConnectionLine = null;
	public String connectionLineForRead=null;
}
