package it.smart.hhr.upfirmware.hex;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of firmware data starting at an address, cut into blocks of at most BLOCK_BYTES bytes.
 */
public class HexPage {

	public static final int BLOCK_BYTES = 2048;

	private final int numPage;
	private final List<HexBlock> blocks = new ArrayList<HexBlock>();
	private int next = 0;

	/**
	 * @param address the page's first address (hex)
	 * @param hex the page's data (hex, two digits per byte)
	 */
	public HexPage(int numPage, String address, String hex) {
		this.numPage = numPage;
		// A non-hex address throws NumberFormatException. A long holds any eight-digit address.
		long addr = Long.parseLong(address, 16);
		int bytes = hex.length() / 2;
		for (int off = 0, n = 1; off < bytes; off += BLOCK_BYTES, n++) {
			HexBlock b = new HexBlock();
			b.numBlock = n;
			b.address = String.format("%08X", addr + off);
			// Every block but the last covers BLOCK_BYTES bytes. For example, 5000 bytes at
			// 00004000 give blocks at 00004000, 00004800 and 00005000 of 2048, 2048 and 904 bytes.
			b.data = hex.substring(off * 2, Math.min(bytes, off + BLOCK_BYTES) * 2);
			blocks.add(b);
		}
		// Empty data gives no blocks, so no block is marked last.
		if (!blocks.isEmpty()) {
			blocks.get(blocks.size() - 1).last = true;
		}
	}

	public int getNumPage() {
		return numPage;
	}

	public int getNumBlock() {
		return blocks.size();
	}

	public void resetHexhBlock() {
		next = 0;
	}

	public HexBlock getNextHexBlock() {
		// Reading past the last block throws IndexOutOfBoundsException; resetHexhBlock starts over
		// from the first.
		return blocks.get(next++);
	}
}
