/*
 * Checks local files against a server-supplied list and downloads the ones that differ.
 * getServerFileList posts a section and file name to a configured URL and keeps the XML reply in
 * serverFileList. testServerFileList then parses that reply, sets baseDir from it and fills
 * fileToUpdate with each file that is missing locally or whose MD5 does not match. One of the
 * downloadUpdates overloads then fetches every queued file, backing up an existing copy first and
 * reporting progress to either a modal monitor or a FileDownloadPane.
 */
package it.smart.swing.updater;

import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.util.AppPreference;
import it.smart.util.ARes;
import it.smart.util.FileUtil;
import it.smart.util.LRes;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * Updater
 */
public class Updater
{

    /**
     * Raw XML reply from the last getServerFileList call; stays null until that call succeeds, and
     * testServerFileList does nothing while it is null.
     */
    public StringBuffer serverFileList = null;

    // path completo locale: file vecchio, md5, size
    public HashMap<String, Vector> fileToUpdate;
    /**
     * Prefix joined directly to each server name with no separator added, so a reqDir of
     * "resource/" plus "a.txt" gives "resource/a.txt".
     */
    private String baseDir = "resource";

    public Updater()
    {
        fileToUpdate = new HashMap<String, Vector>();
    }

    public void clearList()
    {
        // Assigns a new map instead of clearing the old one, so any outside reference to the
        // previous map keeps its entries.
        fileToUpdate = new HashMap<String, Vector>();
    }

    public void getServerFileList(String sezione, String fileName) throws Exception
    {
        final HashMap xRes = new HashMap();
        if (sezione != null)
            xRes.put("directory", sezione);
        if (fileName != null)
            xRes.put("file", fileName);

        // recupero url da dove scaricare
        String baseUpdateUrl = ARes.getString("updaterBaseUrl");
        Object[] arguments = {ARes.getVersion()};
        // Any {0} placeholder in the configured URL pattern is replaced by the application
        // version.
        baseUpdateUrl = MessageFormat.format(baseUpdateUrl, arguments);

        // configuro i proxy
        AppPreference pref = AppPreference.get();
        // Proxy settings come from saved preferences, with empty strings when a key is unset.
        HttpUtil.setProxy(pref.getProperty("http_proxyHost", "")
                , pref.getProperty("http_proxyPort", "")
                , pref.getProperty("http_proxyUser", "")
                , pref.getProperty("http_proxyPass", "")
        );

        // ottengo lista update dal server
        serverFileList = HttpUtil.postRequest(baseUpdateUrl, xRes);
    }

    /**
     * Must run after getServerFileList, since it reads the reply that call stores.
     */
    public void testServerFileList() throws Exception
    {
        if (serverFileList != null)
        {
            final StringReader reader = new StringReader(serverFileList.toString());
            SAXReader saxReader = new SAXReader();
            // no external entities from the server response
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = saxReader.read(reader);

            Node fileSet = doc.selectSingleNode("//fileSet");
            // If the reply has no fileSet element, fileSet is null and this call throws.
            baseDir = fileSet.valueOf("@reqDir");

            for (Element fileElement : (List<Element>) doc.selectNodes("//fileSet//file"))
            {
                final String name = fileElement.valueOf("@name");
                final String md5 = fileElement.valueOf("@md5");
                final String size = fileElement.valueOf("@size");
                // localFile throws on a name that resolves outside the working folder, which
                // aborts the whole scan.
                File old = localFile(name);
                if (old.exists())
                {
                    // A file that exists is queued only when its hash differs; its current path
                    // goes along so it can be backed up before it is replaced.
                    if (!testMD5(old, md5))
                        addFileToUpdate(name, old.getPath(), md5, size);
                }
                else
                    addFileToUpdate(name, "", md5, size);
            }
        }
    }

    private File localFile(final String name) throws IOException
    {
        // the files stay inside the working folder, wherever the server's reqDir points
        final File base = new File("").getCanonicalFile();
        final File f = new File(baseDir + name);
        // The trailing separator makes a path equal to the root fail the check. Example: working
        // folder /app, baseDir "resource/" and name "../../x" resolve to /x, so an IOException is
        // thrown.
        if (!f.getCanonicalPath().startsWith(base.getPath() + File.separator))
            throw new IOException("Invalid file name: " + name);
        return f;
    }

    private void addFileToUpdate(final String name, final String oldFile, final String md5, final String size)
    {
        final Vector<String> infos = new Vector<String>();
        infos.add(oldFile);
        infos.add(md5);
        infos.add(size);
        fileToUpdate.put(baseDir + name, infos);
    }

    /**
     * Convenience that fetches the list and then compares it, in the required order.
     */
    public void testServerFileList(String sezione, String fileName) throws Exception
    {
        getServerFileList(sezione, fileName);
        testServerFileList();
    }

    public void downloadUpdates() throws Exception
    {
        // Goes to the FileDownloadPane overload with no pane, so no progress is shown.
        downloadUpdates((FileDownloadPane) null);
    }

    public boolean downloadUpdates(final Component parent) throws Exception
    {
        FileOutputStream os = null;
        InputStream is = null;

        JmProgressMonitor monitor = null;

        try
        {
                // With nothing queued, the method falls through to return false.
                if (fileToUpdate.size() > 0)
                {

                    for (final String fileName : fileToUpdate.keySet())
                    {
                        final String oldFile = (String) fileToUpdate.get(fileName).get(0);
                        final String md5 = (String) fileToUpdate.get(fileName).get(1);
                        final String size = (String) fileToUpdate.get(fileName).get(2);
                        final int sizeFile = Integer.parseInt(size);

                        Object[] argumentFile = {fileName, "0"};
                        String text = MessageFormat.format(LRes.getString("UPD_PROGRAM_DOWNLOAD"), argumentFile);

                        // A new modal monitor is created for each file, with its range set to that
                        // file's byte size.
                        monitor = ProgressUtil.createModalProgressMonitor(parent, sizeFile, false, 0, true, false);
                        if (oldFile != "")
                        { // devo effettuare un backup prima di sostituire
                            backupFile(oldFile);
                        }

                        // recupero url da dove scaricare
                        Object[] arguments = {ARes.getVersion()};
                        String dwUrl = ARes.getString("updaterGetUrl");
                        dwUrl = MessageFormat.format(dwUrl, arguments);

                        // The returned Vector supplies the download stream at index 0 and the
                        // output file stream at index 1.
                        final Vector v = HttpUtil.prepareSaveFile(dwUrl, fileName);
                        is = (InputStream) v.get(0);
                        os = (FileOutputStream) v.get(1);

                        int count = 0;
                        int totByte = 0;
                        byte bytes[] = new byte[128];
                        while ((count = is.read(bytes, 0, bytes.length)) != -1) {
                            // Stopping the monitor returns false mid-file; the finally block still
                            // stops the monitor and closes both streams.
                            if (monitor.isStopped())
                                return false;

                            os.write(bytes, 0, count);
                            totByte += count;
                            // Percentage is computed in double to avoid integer truncation before
                            // scaling, e.g. 256 of 1000 bytes gives 25.
                            final int perc = (int) (totByte * 100.0 / sizeFile);
                            argumentFile[1] = "" + perc;
                            text = MessageFormat.format(LRes.getString("UPD_PROGRAM_DOWNLOAD"), argumentFile);
                            monitor.setCurrent(text, totByte);
                        }
                        os.close();

                    } // fine for
                    return true;
                }
        }
        finally
        {
            ProgressUtil.stopMonitor(monitor);
            if (os != null) {
                try {
                    os.close();
                } catch (final IOException e) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (final IOException e) {
                }
            }
        }
        return false;
    }


    /**
     * Same download loop without cancellation; a null pane is allowed because each UI helper
     * checks for it.
     */
    public void downloadUpdates(FileDownloadPane pane) throws Exception
    {
        if (fileToUpdate.size() > 0)
        {
            for (final String fileName : fileToUpdate.keySet())
            {
                final String oldFile = (String) fileToUpdate.get(fileName).get(0);
                final String md5 = (String) fileToUpdate.get(fileName).get(1);
                final String size = (String) fileToUpdate.get(fileName).get(2);

                // The progress bar's maximum is the server-reported size, so setProgress values
                // stay in that range when the size is right.
                initProgress(pane, Integer.parseInt(size));

                if (oldFile != "")
                { // devo effettuare un backup prima di sostituire
                    backupFile(oldFile);
                }

                setLabelText(pane, fileName);

                // recupero url da dove scaricare
                String dwUrl = ARes.getString("updaterGetUrl");
                Object[] arguments = {ARes.getVersion()};
                dwUrl = MessageFormat.format(dwUrl, arguments);


                final Vector v = HttpUtil.prepareSaveFile(dwUrl, fileName);
                final InputStream is = (InputStream) v.get(0);
                final FileOutputStream os = (FileOutputStream) v.get(1);


                int count = 0;
                int totByte = 0;
                byte bytes[] = new byte[128];
                while ((count = is.read(bytes, 0, bytes.length)) != -1)
                {
                    os.write(bytes, 0, count);
                    totByte += count;
                    setProgress(pane, totByte);
                }
                os
                        .close();

            } // fine for
        }
        // Runs even when nothing was queued, leaving the label blank.
        setLabelText(pane, "");
    }


    private void setLabelText(final FileDownloadPane pane, final String txt)
    {
        if (pane != null)
            pane.fileNameLabel.setText(txt);
    }

    private void setProgress(final FileDownloadPane pane, final int writedByte)
    {
        if (pane != null)
            pane.downloadProgress.setValue(writedByte);
    }

    private void initProgress(final FileDownloadPane pane, final int fileSize)
    {
        if (pane != null)
        {
            pane.downloadProgress.setMaximum(fileSize);
        }
    }


    /**
     * check md5
     *
     * @param f   File
     * @param md5 String
     * @return boolean
     */

    public boolean testMD5(final File f, final String md5)
    {
        String newMd5 = "";
        try
        {
            // On a hashing error the exception is printed and newMd5 keeps its initial value,
            // which still goes into the comparison.
            newMd5 = MD5Util.MD5File(f);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return newMd5.equals(md5);
    }

    private void backupFile(final String fileName) throws Exception
    {
        // The timestamp is taken on each call, so files backed up in one run can land in different
        // folders if the clock moves on between them.
        String bDir = "updater/backup/" + new SimpleDateFormat("yyyyMMddhhmmss").format(new Date()) + "/";
        // The original relative path is kept below the timestamped backup folder.
        FileUtil.copyFile(fileName, bDir + fileName, true, true);
    }


    /**
     * main
     *
     * @param args String[]
     */
    public static void main(final String[] args)
    {
        try
        {
            // test update sezioni
            Updater u = new Updater();
            // Fetches a list for a fixed section with an empty file name; no comparison or
            // download follows.
            u.getServerFileList("resource/ConfigRepository/GRYPHON D432_1.01.010", "");

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


}
