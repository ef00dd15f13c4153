/*
 * Shows exceptions to the user in one of two ways, and each way first stops the progress display
 * through ProgressUtil. The static showException logs the exception, takes a short message from
 * it, and shows that message in a modal option pane over the given window or the active one. A
 * JException instance is a modal dialog instead. Once constructed, its showException builds the
 * panel and shows the class name with the message in red HTML. It also offers a More button that
 * opens the full stack trace, and a Close button.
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
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import org.apache.log4j.Category;

/**
 * Visualizzatore Dialog per Exceptions
 */
public class JException extends JDialog {
    /**
     * Both display paths log the exception here at error level before showing anything.
     */
    static Category log = Category.getInstance(JException.class.getName());

    /**
     * Set by every constructor and dereferenced by showException(), so it must not be null.
     */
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
     * With no parent, the window found by ActiveWindowTracker becomes the owner. A SmartException
     * supplies its type field as the message type; any other exception is shown as ERROR_MESSAGE.
     * The text is wrapped in html tags so the pane renders markup.
     */
    public static void showException(Component parent, Exception ex) {
        ProgressUtil.stop();
        if (parent == null) {
            parent = ActiveWindowTracker.findActiveWindow();
        }
        if (ex instanceof SmartException) {
            SmartException smartEx = (SmartException) ex;
            log.error("", ex);
            String messageText = getMessageText(ex);
            String html = "<html>" + messageText + "</html>";
            JOptionPane.showMessageDialog(parent, html, ARes.getApplicationName(), smartEx.type);
        } else {
            Exception exception = ex;
            log.error("", ex);
            String messageText = getMessageText(ex);
            String html = "<html>" + messageText + "</html>";
            JOptionPane.showMessageDialog(parent, html, ARes.getApplicationName(), JOptionPane.ERROR_MESSAGE);
        }
    }

    public static void showException(Exception ex) {
        showException(null, ex);
    }

    /**
     * Each constructor only makes the dialog modal and stops the progress display. No widget
     * exists until showException() runs.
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
     * Fills the widget fields, so it must run before jintro, jtx or the buttons are used;
     * showException() calls it first. The buttons sit right-aligned at the bottom. Above them, the
     * intro label tops a read-only HTML pane whose background is the look and feel's button
     * colour.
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

        jtx.setBackground(UIManager.getDefaults().getColor("Button.background"));
        jtx.setEditable(false);
        jtx.setContentType("text/html");

        jScrollPane1.setViewportView(jtx);

        jPanel2.add(jScrollPane1, BorderLayout.CENTER);

        showPanel = new JPanel(new BorderLayout());
        showPanel.add(jPanel1, BorderLayout.SOUTH);
        showPanel.add(jPanel2, BorderLayout.CENTER);
    }

    /**
     * If there is a cause, the deepest cause's message is used in full; only a message without a
     * cause is cut. For example, "Bad value;row 3" becomes "Bad value", while ";x" stays whole
     * because index 0 is not cut. A null message is returned as null.
     */
    private static String getMessageText(Exception ex) {
        String messageText = "";
        if (ex.getCause() != null) {
            messageText = getInitialCause(ex.getCause());
        } else {
            messageText = ex.getMessage();
            if (messageText != null) {
                int index = messageText.indexOf(";");
                // keep only the text before the first semicolon
                if (index > 0) {
                    messageText = messageText.substring(0, index);
                }
            }
        }
        return messageText;
    }

    /**
     * Blocks until the dialog closes, because the dialog is modal and is made visible last.
     */
    public void showException() {
        log.error("", ex);
        ex.printStackTrace();
        String messageText = getMessageText(ex);
        setTitle(ARes.getApplicationName() + ": " + LRes.getString("ERROR_LABEL"));
        makeShowPanel();
        jintro.setText(ARes.getApplicationName() + ": " +
                "Exception:");
        jintro.setFont(new Font("Helvetica", Font.ITALIC, 12));
        jtx.setFont(new Font("Helvetica", Font.PLAIN, 14));
        String html = "<html>" + ex.getClass().toString() + "<br>" +
                "<FONT COLOR='#CC0000'>" +
                messageText + "</FONT></html>";
        jtx.setText(html);
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                visualizzaDettagli();
            }
        });

        jButtonClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Exits the JVM with status 1 only if the caller set EXIT_ON_CLOSE on this dialog.
                // Otherwise it just disposes the dialog.
                int exit = getDefaultCloseOperation();
                if (exit == JFrame.EXIT_ON_CLOSE) {
                    System.exit(1);
                } else {
                    dispose();
                }
            }
        });


        getContentPane().add(showPanel, BorderLayout.CENTER);

        this.pack();
        // Replaces the packed size with a fixed 400x400 before centering.
        this.setSize(400, 400);
        JUtil.locateOnScreenCenter(this);
        this.setVisible(true);
    }

    /**
     * Follows getCause recursively to the last link and returns that link's message. For example,
     * A caused by B caused by C gives C's message, which may be null.
     */
    public static String getInitialCause(Throwable t) {
        if (t.getCause() == null)
            return t.getMessage();
        return getInitialCause(t.getCause());
    }

    protected void visualizzaDettagli() {
        // The trace is printed into an in-memory buffer, then shown read-only in a 600x400 scroll
        // pane inside an error dialog owned by this one.
        StringWriter sw = new StringWriter();
        PrintWriter printWriter = new PrintWriter(sw, true); //autoFlush=true
        ex.printStackTrace(printWriter);
        JTextArea jTextArea1 = new JTextArea(sw.getBuffer().toString());
        jTextArea1.setText(sw.getBuffer().toString());
        jTextArea1.setEditable(false);
        JScrollPane jScrollPane1 = new JScrollPane();
        jScrollPane1.setViewportView(jTextArea1);
        jScrollPane1.setPreferredSize(new Dimension(600, 400));
        JOptionPane.showMessageDialog(this, jScrollPane1, "Excpetion", JOptionPane.ERROR_MESSAGE);
    }


    /**
     * Manual demo: sets a look and feel by class name, then shows a sample SmartException in the
     * dialog.
     */
    public static void main(String[] args) throws Exception {
        UIManager.setLookAndFeel("com.jgoodies.plaf.plastic.PlasticXPLookAndFeel");
        JException ex = new JException(new SmartException("test!test!test!test!"));
        ex.showException();
    }
}
