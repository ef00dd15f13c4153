/*
 * A terminal panel that passes false as the base constructor's flag.
 */
package it.smart.swing.component.terminal;

public class JPanelTerminal extends JPanelTerminalAbstract {

    public JPanelTerminal() {
        super(false);
    }

}
