package it.smart.hhr.upfirmware;

import it.smart.hhr.upfirmware.hex.HexPage;

import java.util.ArrayList;
import java.util.List;

/**
 * One part (application or boot) of a firmware file: its pages.
 */
public class FirmwarePage {

	private final List<HexPage> hPages = new ArrayList<HexPage>();

	public List<HexPage> getHPages() {
		return hPages;
	}

	/**
	 * The sum of all pages' blocks; 0 when the part has no pages.
	 */
	int getNumBlock() {
		int n = 0;
		for (HexPage p : hPages) {
			n += p.getNumBlock();
		}
		return n;
	}
}
