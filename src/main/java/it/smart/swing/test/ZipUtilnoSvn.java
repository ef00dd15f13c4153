package it.smart.swing.test;

/**
 * The source folder and the target zip file of a help archive (TestHelp).
 */
public class ZipUtilnoSvn {

	public String strSource;
	public String strTarget;
}
