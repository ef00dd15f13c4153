/*
 * Command strings sent to the device and markers expected in its replies.
 */
package it.smart.hhr.connection;

public class CmdList {

	public final static String SET_CRADLE_TRANSPARENT = "^?DRA";
	public final static String SET_CRADLE_NORMAL = "End of the transparent mode";

	public final static String SW_RELEASE_CRADLE_2D = "^+^!";
	/**
	 * Sent by readIdentification to obtain the device identifier, and again after a speed change.
	 */
	public final static String SW_RELEASE = "$+$!";
	public final static String RESTORE_DEFAULT = "$+$*";
	/**
	 * Sent by readIdentificationOnCradle to read the identifier of the device on a cradle.
	 */
	public final static String SW_RELEASE_ON_CRADLES = "$+RX1$-";
	public final static String RESTORE_DEFAULT_ON_CRADLES = "$+RX0$-";
	/**
	 * Several commands here begin with this text and end with CONFIG_EXIT.
	 */
	public final static String CONFIG_ENTER = "$+";
	public final static String CONFIG_EXIT = "$-";
	public final static String READ_MEMORYMAP="$+ZZ0$-";
	public final static String READMEMORYMAP_RESPONE = "$+ZZ1" ;
	public final static String READ_CONFIGURATION_CRADLE ="$+ZZ3$-";
	public final static String READ_CONFIGURATION_CRADLE_START ="$+ZZ4";
	public final static String READ_CONFIGURATION_END ="$-";
	public final static String READ_PARAM = "$?@READ";

}
