/*
 * Declares SpecialEditor, an empty marker interface with no methods.
 */
package it.smart.swing.editdevice;

public interface SpecialEditor {
}
