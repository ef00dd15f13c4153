/*
 * Callback that the polling tasks invoke when the device reports an image ready.
 */
package it.smart.hhr.readimage2D;

public interface ImageReadyAction {
	public void imageReady();
}
