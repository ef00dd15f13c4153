/*
 * Builds a terminal panel with a text field and Send button on top, a styled text log in the
 * middle and an option bar below. Pressing Enter or Send calls send, which passes the text to the
 * Connection's sendReceive and may append the reply. A log listener registered on the connection
 * receives byte events and queues their display on the event-dispatch thread, in the TX style
 * (blue) or the RX style (black). The log and printable flags are set by the option checkboxes.
 * They decide which listener events are shown and whether text goes through the CharsUtil hex
 * replacement first.
 */
package it.smart.swing.component.terminal;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.RxTxLogEventListenerInterface;
import it.smart.swing.component.JDeviceCommon;
import it.smart.swing.util.JException;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.LResAction;
import it.smart.util.CharsUtil;
import it.smart.util.LRes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.apache.commons.lang.StringUtils;

public class JPanelTerminalAbstract extends JPanel {

    protected JTextField jTextFieldSend;
    protected JTextPane textPane;
    protected Style styleTx;
    protected Style styleRx;
    protected StyledDocument doc;
    /**
     * When true, listener events of types 0 and 1 are displayed and send stops appending its own
     * reply.
     */
    protected boolean log = false;
    protected boolean printable = false;
    protected Connection connection;
    protected JButton jButtonSend = new JButton();
    /**
     * Chooses the CharsUtil instance used when printable is on; it is fixed at construction.
     */
    private boolean museo;

    public JPanelTerminalAbstract(boolean museo) {

        this.museo = museo;

        setLayout(new BorderLayout());

        setLayout(new BorderLayout());

        // create some styles
        textPane = new JTextPane();
        doc = (StyledDocument) textPane.getDocument();

        styleTx = textPane.addStyle("TX", null);
        StyleConstants.setForeground(styleTx, Color.blue);

        styleRx = textPane.addStyle("RX", null);
        StyleConstants.setForeground(styleRx, Color.black);

        JPanel jpanel = getSendPanel();

        add(new JScrollPane(textPane), BorderLayout.CENTER);
        add(getOptionPanel(), BorderLayout.SOUTH);
        add(jpanel, BorderLayout.NORTH);

    }

    /**
     * A null argument keeps the current connection but still refreshes the Send button, so the
     * button is disabled only while no connection has ever been set.
     */
    public void setConnection(Connection newConnection) {

        if (newConnection != null) {

            // The listener is removed from the old connection before the swap, so the old
            // connection stops feeding this pane.
            removeLog();
            connection = newConnection;
            setLog();
        }

        jButtonSend.setEnabled(connection != null);

    }

    protected void addCodeString(String text) {
        addLogString(text, styleRx);
    }

    /**
     * Appends at the end of the document and moves the caret there, which scrolls the pane to the
     * newest text.
     */
    protected void addLogString(String text, Style style) {

        String s = text;
        if (printable) {
            s = CharsUtil.get(museo).replaceHexTextString(text);
        }

        // chomp strips one trailing \n, \r or \r\n. "OK" gains "\n". "OK\r" strips only "\r",
        // which holds no '\n', so it becomes "OK\r\n". "OK\r\n" is kept unchanged.
        String sChomp = StringUtils.chomp(s);
        if (s.equals(sChomp)) {
            s = s + "\n";
        } else {
            sChomp = s.substring(sChomp.length());
            if (sChomp.indexOf('\n') < 0) {
                s = s + "\n";
            }
        }

        try {
            int l = doc.getLength();
            doc.insertString(l, s, style);
            textPane.setCaretPosition(l + s.length());
        } catch (BadLocationException ex) {
            ex.printStackTrace();
        }
    }

    protected void removeLog() {
        if (connection != null) {
            connection.removeLogListener(logListener);
        }
    }

    protected void setLog() {
        if (connection != null) {
            connection.addLogListener(logListener);
            connection.suspendLog(false);
        }
    }

    /**
     * The same instance must be passed to both addLogListener and removeLogListener, which is why
     * subclasses reuse this field.
     */
    protected RxTxLogEventListenerInterface logListener = new RxTxLogEventListenerInterface() {

        @Override
        public void log(final byte[] b, int eventType) {

            // Types 0 and 1 are shown only while log is on, in RX and TX style respectively. Type
            // 2 is always shown in RX style. Any other type is ignored.
            switch (eventType) {

                case 0:

                    if (log) {
                        // b is final so the Runnable can read it later; the append is queued on
                        // the event-dispatch thread, where Swing documents and the caret are
                        // updated.
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                addLogString(new String(b), styleRx);
                            }
                        });
                    }

                    break;
                case 1:

                    if (log) {
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                addLogString(new String(b), styleTx);
                            }
                        });
                    }

                    break;

                case 2:

                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            addLogString(new String(b), styleRx);
                        }
                    });

                    break;
                default:
            } // end switch
        }
    };

    private JPanel getSendPanel() {

        JPanel jPanel1 = new JPanel();
        jTextFieldSend = new JTextField();

        jPanel1.setLayout(new BorderLayout());

        jButtonSend.setText(LRes.getString("SEND_LABEL"));
        jButtonSend.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                send();
            }
        });
        jTextFieldSend.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                send();
            }
        });

        jPanel1.add(jButtonSend, BorderLayout.EAST);
        jPanel1.add(jTextFieldSend, BorderLayout.CENTER);

        return jPanel1;

    }

    /**
     * An empty field sends a lone carriage return. The method returns the reply, or null if there
     * is no connection or sendReceive throws. The field is cleared only after a successful
     * exchange, so text that failed to send stays for another try.
     */
    protected String send() {

        String rxText = null;

        String text = jTextFieldSend.getText();
        if (text == null || text.length() == 0) {
            text = "\r";
        }

        try {
            if (connection != null) {
                rxText = connection.sendReceive(text);
                // With log on, display is left to the listener's events; otherwise the reply is
                // appended here in RX style.
                if (!log) {
                    addLogString(rxText, styleRx);
                }
                jTextFieldSend.setText("");
            }
        } catch (Exception e) {
            JException.showException(e);
        }

        return rxText;
    }

    /**
     * Builds the bottom bar with save, clear, log and print controls.
     */
    protected JPanel getOptionPanel() {

        JPanel jPanelToolBar = new JPanel();
        jPanelToolBar.setLayout(new FlowLayout(FlowLayout.LEFT));

        JButton clearTextButton = new JButton(LRes.getString("CLEAR_TEXT_LABEL"));
        clearTextButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                textPane.setText("");
            }
        });
        clearTextButton.setIcon(JUtil.getIcon("clear_text.gif"));

        final JCheckBox jcbLog = new JCheckBox(LRes.getString("LOG_LABEL"));
        // Each checkbox starts from its field's value and writes the field back on every click.
        // The listener and addLogString read the fields at use time, so a change applies from the
        // next message.
        jcbLog.setSelected(log);
        jcbLog.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                log = jcbLog.isSelected();
            }
        });

        final JCheckBox jcbPrint = new JCheckBox(LRes.getString("PRINT_LOG_LABEL"));
        jcbPrint.setSelected(printable);
        jcbPrint.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                printable = jcbPrint.isSelected();
            }
        });

        // The save action gets its text from this pane's current contents.
        LResAction saveText = new JDeviceCommon.ACT_TERMINAL_SAVE() {

            @Override
            public String getText() {
                return textPane.getText();
            }
        };

        jPanelToolBar.add(new JButton(saveText));
        jPanelToolBar.add(clearTextButton);
        jPanelToolBar.add(new JLabel("  "));
        jPanelToolBar.add(jcbLog);
        jPanelToolBar.add(jcbPrint);

        return jPanelToolBar;
    }

}
