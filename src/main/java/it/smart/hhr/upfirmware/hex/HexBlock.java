package it.smart.hhr.upfirmware.hex;

/**
 * One block of a firmware page: its number in the page (from 1), its address (8 hex digits), its data
 * (hex text) and whether it is the page's last block.
 */
public class HexBlock {

	public int numBlock;
	/**
	 * Eight uppercase hex digits, for example "00004800".
	 */
	public String address;
	public String data;
	public boolean last;
}
