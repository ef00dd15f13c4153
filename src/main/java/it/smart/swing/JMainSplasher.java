package it.smart.swing;

/**
 * The class JMain#restart relaunches: it starts the program again.
 */
public class JMainSplasher {

	public static void main(String[] args) throws Exception {
		// The arguments pass to JMain.main unchanged.
		JMain.main(args);
	}
}
