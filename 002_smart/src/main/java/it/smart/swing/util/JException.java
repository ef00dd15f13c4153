/*
 * Reports exceptions to the user in two ways: the static showException logs the exception and
 * shows a short HTML message box, while an instance is a modal dialog whose More button opens the
 * full stack trace. Both paths stop any running progress display first and shorten the text
 * through getMessageText. For the dialog, construct it and then call showException(), which builds
 * the panels, wires the buttons and shows itself.
 */
package it.smart.swing.util;

import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.util.ARes;
import it.smart.util.LRes;
import it.smart.util.SmartException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import org.apache.log4j.Category;

/**
 * Classe che mostra a video il messaggio di eccezione<br>
 * 
 */

public class JException extends JDialog {
    /**
     * Shared log4j logger; every showing path logs the full exception here at error level.
     */
    static Category log = Category.getInstance(JException.class.getName());
    private Exception ex;
    private JButton jButton1;
    private JButton jButtonClose;
    private JPanel showPanel;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    private JLabel jintro;
    private JEditorPane jtx;

    /**
     * With no parent, the active window is looked up so the box still appears over the current
     * window.
     */
    public static void showException(Component parent, Exception ex) {
        ProgressUtil.stop();
        if (parent == null)
            parent = ActiveWindowTracker.findActiveWindow();
        // A SmartException supplies its own JOptionPane message type through its type field; any
        // other exception is shown as an error.
        if (ex instanceof SmartException) {
            SmartException se = (SmartException) ex;
            log.error("", ex);
            String messageText = getMessageText(ex);
            // Wrapping in html tags makes the option pane render the text as HTML, so markup in
            // the message is interpreted.
            String t = "<html>" + messageText + "</html>";
            JOptionPane.showMessageDialog(parent, t, ARes.getApplicationName(), se.type);
        } else {
            Exception se = ex;
            log.error("", ex);
            String messageText = getMessageText(ex);
            String t = "<html>" + messageText + "</html>";
            JOptionPane.showMessageDialog(parent, t, ARes.getApplicationName(), JOptionPane.ERROR_MESSAGE);
        }
    }

    public static void showException(Exception ex) {
        showException(null, ex);
    }

    /**
     * Each constructor makes the dialog modal, keeps the exception for showException() and stops
     * progress; only the owner passed to the superclass differs.
     */
    public JException(Frame frame, Exception ex) {
        super(frame);
        setModal(true);
        this.ex = ex;
        ProgressUtil.stop();
    }

    public JException(Exception ex) {
        setModal(true);
        this.ex = ex;
        ProgressUtil.stop();
    }

    public JException(Dialog owner, Exception ex) {
        super(owner);
        setModal(true);
        this.ex = ex;
        ProgressUtil.stop();
    }

    /**
     * Creates the components that showException() then fills in, so it has to run before jintro,
     * jtx and the buttons are used.
     */
    protected void makeShowPanel() {

        jPanel1 = new JPanel();
        jPanel2 = new JPanel();
        JPanel jPanelButton = new JPanel();
        jButton1 = new JButton();
        jButton1.setText("More...");

        jintro = new JLabel();
        jScrollPane1 = new JScrollPane();
        jtx = new JEditorPane();

        jPanel1.setLayout(new FlowLayout(FlowLayout.RIGHT));
        jButtonClose = new JButton();
        jButtonClose.setText("Close");
        jPanelButton.add(jButton1);
        jPanelButton.add(jButtonClose);
        jPanel1.add(jPanelButton);

        jPanel2.setLayout(new BorderLayout());
        jintro.setText("jLabel1");
        jintro.setMaximumSize(new Dimension(34, 50));
        jPanel2.add(jintro, BorderLayout.NORTH);

        // The button background color makes the read-only text pane look like part of the dialog.
        jtx.setBackground(UIManager.getDefaults().getColor("Button.background"));

        jtx.setEditable(false);
        jtx.setContentType("text/html");
        jScrollPane1.setViewportView(jtx);
        jPanel2.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        showPanel = new JPanel(new BorderLayout());
        showPanel.add(jPanel1, BorderLayout.SOUTH);
        showPanel.add(jPanel2, BorderLayout.CENTER);

    }

    /**
     * Prefers the message of the deepest cause; with no cause, the exception's own message is cut
     * at its first ';', so "Bad value;code 12" becomes "Bad value", while a ';' at position 0
     * leaves the text unchanged.
     */
    private static String getMessageText(Exception ex) {
        String messageText = "";
        if (ex.getCause() != null) {
            messageText = getInitialCause(ex.getCause());
        } else {
            messageText = ex.getMessage();
            if (messageText != null) {
                int p = messageText.indexOf(";");
                if (p > 0)
                    messageText = messageText.substring(0, p);
            }
        }
        return messageText;
    }

    /**
     * Logs and prints the stack trace, then builds and shows the modal dialog, which blocks here
     * until it is closed.
     */
    public void showException() {
        log.error("", ex);
        ex.printStackTrace();

        String messageText = getMessageText(ex);
        setTitle(" " + ARes.getApplicationName() + ": " + LRes.getString("ERROR_LABEL"));
        makeShowPanel();
        jintro.setText(ARes.getApplicationName() + ": " + "Exception:");
        jintro.setFont(new Font("Helvetica", 2, 12));
        jtx.setFont(new Font("Helvetica", 0, 14));
        String t = "<html>" + ex.getClass().toString() + "<br>"
                + "<FONT COLOR='#CC0000'>"
                + messageText + "</FONT></html>";
        jtx.setText(t);
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {

                visualizzaDettagli();
            }
        });
        jButtonClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // If the caller set EXIT_ON_CLOSE, Close ends the whole program with status 1
                // instead of just disposing the dialog.
                int exit = getDefaultCloseOperation();
                if (exit == JDialog.EXIT_ON_CLOSE)
                    System.exit(1);
                else
                    dispose();
            }
        });
        getContentPane().add(showPanel, BorderLayout.CENTER);
        pack();
        // The fixed 400x400 size replaces the size computed by pack.
        setSize(400, 400);
        JUtil.locateOnScreenCenter(this);
        setVisible(true);
    }

    /**
     * Follows getCause recursively to the root cause and returns its message, which may be null.
     */
    public static String getInitialCause(Throwable t) {
        if (t.getCause() == null)
            return t.getMessage();
        return getInitialCause(t.getCause());

    }

    /**
     * visualizza i dettagli dell'eccezione.<br>
     */
    protected void visualizzaDettagli() {

        // The stack trace is printed into an in-memory writer so it can be shown as text in a
        // 600x400 scrolling area.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        ex.printStackTrace(pw);

        JTextArea ta = new JTextArea(sw.getBuffer().toString());
        ta.setText(sw.getBuffer().toString());
        ta.setEditable(false);
        JScrollPane jScrollPane1 = new JScrollPane();
        jScrollPane1.setViewportView(ta);
        jScrollPane1.setPreferredSize(new java.awt.Dimension(600, 400));
        JOptionPane.showMessageDialog(JException.this, jScrollPane1, "Excpetion", JOptionPane.ERROR_MESSAGE);

    }

    /**
     * Sets the Plastic look and feel by class name, which throws if that class is not on the
     * classpath, then shows a sample dialog.
     */
    public static void main(String[] args) throws Exception {

        UIManager.setLookAndFeel("com.jgoodies.plaf.plastic.PlasticXPLookAndFeel");
        new JException(new SmartException("test!test!test!test!")).showException();

    }
}
