/*
 * One shared status label, created eagerly and reached through getJStatusBar; it starts at
 * "Ready", and setMessage puts a space before each message.
 */
package it.smart.swing.component;

import javax.swing.JLabel;

public class JStatusBar extends JLabel{

    static private JStatusBar jStatusBar = new JStatusBar();//my singleton

    static public JStatusBar getJStatusBar(){
        return jStatusBar;
    }
    /** Creates a new instance of StatusBar */
    private JStatusBar() {
        setMessage("Ready");
    }
    public void setMessage(String message){
        setText(" "+message);
    }
}
