/*
 * Modal updater dialog: showing it schedules start() half a second later, which asks an Updater
 * for the files to update and shows their count. The OK button runs the download on a SwingWorker
 * and then checks again; when nothing is left, endUpdate reports how many files the earlier check
 * found, reloads the configuration and rewires the button to close the dialog. numFile carries
 * that count across the two checks, and u is replaced on every check.
 */
package it.smart.swing.updater;

import com.jgoodies.looks.Options;
import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import it.smart.hhr.configuration.ConfigRepository;
import it.smart.swing.util.JException;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.SwingWorker;
import it.smart.util.LRes;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.UIManager;

/**
 * The Main Updater Class
 */
public class JUpdaterFrame extends JDialog
{
    private FileDownloadPane fileProgressPane;
    private UpdaterControlPane updaterControlPane;
    private Updater u;
    /**
     * Set only when a check finds files, so after a download followed by an empty recheck it still
     * holds the count from the first check.
     */
    private int numFile = 0;
    private ActionListener updateAction;
    Component parent;
    /**
     * Defaults used by the one-argument constructor; both are passed to testServerFileList.
     */
    String dir = "resource";
    String file = "";

    public JUpdaterFrame(Frame parent)
    {
        super(parent, true);
        init();
    }

    public JUpdaterFrame(Frame parent, String dir, String file)
    {
        super(parent, true);
        this.dir = dir;
        this.file = file;
        init();
    }

    private void init()
    {
        parent = this.parent;
        // The look and feel is installed before the components are built so that they pick it up.
        configureUI();
        initComponents();
        updaterControlPane.setControlLabel("    ");
        pack();
    }

    /**
     * Runs on the timer thread; the progress bar is indeterminate only while the check inside
     * initUpdater runs.
     */
    public void start()
    {
        updaterControlPane.setControlLabel(LRes.getString("UPD_CHECK"));
        fileProgressPane.downloadProgress.setStringPainted(true);
        fileProgressPane.downloadProgress.setIndeterminate(true);
        initUpdater();
        fileProgressPane.downloadProgress.setStringPainted(false);
        fileProgressPane.downloadProgress.setIndeterminate(false);
    }

    /**
     * Sets the global UIManager look and feel; on failure the trace is printed and the current
     * look and feel stays.
     */
    private void configureUI()
    {
        //Desktop settings
        UIManager.put("Application.useSystemFontSettings", Boolean.TRUE);

        //Install the plastic look and feel
        Options.setDefaultIconSize(new Dimension(18, 18));
        try
        {
            UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void initComponents()
    {
        fileProgressPane = new FileDownloadPane();
        updaterControlPane = new UpdaterControlPane();
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle("Aladdin Updater");
        getContentPane().add(fileProgressPane, BorderLayout.NORTH);
        getContentPane().add(updaterControlPane, BorderLayout.CENTER);
        // The check-and-download work runs on a SwingWorker; the button stays disabled until it
        // finishes or fails, and errors are shown in a dialog instead of being thrown.
        updateAction = new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                SwingWorker worker = new SwingWorker()
                {
                    public Object construct()
                    {
                        updaterControlPane.okButton.setEnabled(false);
                        try
                        {
                            actionBeginDownload();
                            // Checking again after the download lets an empty list lead to
                            // endUpdate, which reports numFile and turns the button into a close
                            // button.
                            initUpdater();
                        }
                        catch (Exception ex)
                        {
                            JException.showException(parent, ex);
                        }
                        finally
                        {
                            updaterControlPane.okButton.setEnabled(true);
                        }
                        return null;
                    }
                };
                worker.start();
            }
        };
        updaterControlPane.okButton.addActionListener(updateAction);

    }

    private void actionBeginDownload() throws Exception
    {
        u.downloadUpdates(fileProgressPane);
    }

    /**
     * Any exception from the check also ends the update, so the button becomes a close button and
     * the error is shown. For example, when 3 files are found, numFile becomes 3 and UPD_N_FILES
     * is formatted with 3.
     */
    private void initUpdater()
    {
        u = new Updater();
        try
        {
            u.testServerFileList(dir, file);
            if (u.fileToUpdate.size() > 0)
            {
                numFile = u.fileToUpdate.size();
                Object[] arguments = {u.fileToUpdate.size()};
                String text = MessageFormat.format(LRes.getString("UPD_N_FILES"), arguments);
                updaterControlPane.setControlLabel(text);
            }
            else
            {
                endUpdate();

            }
        }
        catch (Exception ex)
        {
            endUpdate();

            fileProgressPane.downloadProgress.setStringPainted(false);
            fileProgressPane.downloadProgress.setIndeterminate(false);
            JException.showException(parent, ex);
        }
        System.out.println(u.fileToUpdate);

    }

    /**
     * With numFile at 3 the label shows UPD_FILE_UPDATE formatted with 3 and ConfigRepository
     * reloads; with 0 it shows UPD_NO_UPDATE. Removing updateAction before adding the dispose
     * listener keeps the button from starting another download.
     */
    private void endUpdate()
    {
        updaterControlPane.setControlLabel(LRes.getString("UPD_NO_UPDATE"));
        if (numFile > 0)
        {
            Object[] arguments = {numFile};
            String text = MessageFormat.format(LRes.getString("UPD_FILE_UPDATE"), arguments);
            updaterControlPane.setControlLabel(text);

            // ricarico la configurazione
            ConfigRepository.get().reload();
        }
        else
        {
            updaterControlPane.setControlLabel(LRes.getString("UPD_NO_UPDATE"));
        }
        updaterControlPane.okButton.setText(LRes.getString("UPD_END"));
        updaterControlPane.okButton.removeActionListener(updateAction);
        updaterControlPane.okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                dispose();
            }
        });
    }

    /**
     * The timer is scheduled before super.setVisible because showing this modal dialog blocks
     * until it is closed.
     */
    public void setVisible(boolean b)
    {
        if (b)
        {
            Timer timer = new Timer();
            TimerTask task = new TimerTask()
            {
                public void run()
                {
                    start();
                }
            };
            timer.schedule(task, 500);
        }
        super.setVisible(b);
    }


    /**
     * main
     *
     * @param args String[]
     */
    public static void main(final String[] args)
    {
        // The frame only acts as owner and is never shown; setVisible blocks until the dialog is
        // disposed, and then System.exit ends the process.
        final JFrame jf = new JFrame();
        jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JUpdaterFrame app = new JUpdaterFrame(jf);
        JUtil.locateOnScreenCenter(app);
        app.setVisible(true);
        System.exit(0);
    }

}
