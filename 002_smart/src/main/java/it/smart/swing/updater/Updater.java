/*
 * Compares local files with a list served by an update server and downloads those that differ.
 * getServerFileList posts the directory and file to an address built from the updaterBaseUrl
 * resource and the application version, through the proxy stored in preferences.
 * testServerFileList parses the XML reply and fills fileToUpdate. The downloadUpdates overloads
 * fetch each listed file from the updaterGetUrl address, backing up existing files first and
 * reporting progress to a pane or a stoppable monitor.
 */
package it.smart.swing.updater;

import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.util.AppPreference;
import it.smart.util.ARes;
import it.smart.util.FileUtil;
import it.smart.util.LRes;
import it.smart.util.MD5Util;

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
import java.util.Iterator;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class Updater
{
	/**
	 * The raw server reply; while it is null, testServerFileList does nothing.
	 */
	public StringBuffer					serverFileList	= null;
	/**
	 * The key is baseDir plus file name. The Vector holds, in order, the local path (or an empty
	 * string when the file is absent), the expected MD5, and the size as text.
	 */
	public HashMap<String,Vector>		fileToUpdate;
	/**
	 * Replaced by the reply's reqDir attribute and joined to names as a plain string prefix, so it
	 * needs a trailing separator.
	 */
	private String										baseDir					= "resource";

	public Updater()
	{
		fileToUpdate = new HashMap<String,Vector>();
	}

	public void clearList()
	{
		fileToUpdate = new HashMap<String,Vector>();
	}

	public void getServerFileList(String sezione, String file)
		throws Exception
	{
		// Only non-null arguments become form fields, so a null leaves that field out of the
		// request.
		HashMap xRes = new HashMap();
		if(sezione!=null){
			xRes.put("directory", sezione);
		}
		if(file!=null){
			xRes.put("file", file);
		}

		String baseUpdateUrl = ARes.getString("updaterBaseUrl");
		// The version fills {0} in the address pattern.
		Object[] arguments = { ARes.getVersion() };
		baseUpdateUrl = MessageFormat.format(baseUpdateUrl, arguments);

		AppPreference pref = AppPreference.get();
		// Empty strings are passed for any proxy setting missing from the preferences.
		HttpUtil.setProxy(pref.getProperty("http_proxyHost", ""),
				pref.getProperty("http_proxyPort", ""),
				pref.getProperty("http_proxyUser", ""),
				pref.getProperty("http_proxyPass", ""));

		serverFileList = HttpUtil.postRequest(baseUpdateUrl, xRes);
	}

	public void testServerFileList()
		throws Exception
	{
		if (serverFileList != null)
		{
			StringReader reader = new StringReader(serverFileList.toString());
			SAXReader saxReader = new SAXReader();
			// the file list comes from the network: do not resolve external entities
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = saxReader.read(reader);
			Node fileSet = doc.selectSingleNode("//fileSet");
			baseDir = fileSet.valueOf("@reqDir");
			for (Iterator it = doc.selectNodes("//fileSet//file").iterator(); it.hasNext();)
			{
				Element fileElement = (Element)it.next();
				String name = fileElement.valueOf("@name");
				String md5 = fileElement.valueOf("@md5");
				String size = fileElement.valueOf("@size");

				// The local path is baseDir plus name: reqDir resource/ with name cfg/a.xml gives
				// resource/cfg/a.xml.
				File old = new File(baseDir+name);
				// Entries that resolve outside the working directory, for example through ..
				// segments, are ignored.
				if (!isInsideWorkingDir(old))
				{
					continue;
				}
				// An existing file is queued only when its MD5 differs. A missing file is queued
				// with an empty local path, which later skips the backup.
				if (old.exists())
				{
					if(!testMD5(old,md5)){
						addFileToUpdate(name, old.getPath(), md5, size);
					}
				}
				else
				{
					addFileToUpdate(name, "", md5, size);
				}
			}
		}
	}
	
	private static boolean isInsideWorkingDir(File f) throws IOException
	{
		// The canonical path of an empty File is the working directory. The added separator stops
		// /app from matching /app2/x.
		String base = new File("").getCanonicalPath();
		if (!base.endsWith(File.separator))
		{
			base += File.separator;
		}
		return f.getCanonicalPath().startsWith(base);
	}

	private void addFileToUpdate(String name, String old, String md5, String size)
	{
		Vector<String> infos = new Vector<String>();
		infos.add(old);
		infos.add(md5);
		infos.add(size);
		// A second entry with the same key replaces the first.
		fileToUpdate.put(baseDir+name, infos);
	}

	public void testServerFileList(String dir,String file)
		throws Exception
	{
		getServerFileList(dir,file);
		testServerFileList();
	}

	public void downloadUpdates()
	throws Exception
	{
		downloadUpdates((FileDownloadPane)null);
	}
	
	/**
	 * Returns true after every listed file is written, and false when the list is empty or the
	 * user stops the monitor. A modal monitor measured in bytes is created for each file. The
	 * finally block stops the current monitor and closes both streams, including on an early
	 * return.
	 */
	public boolean downloadUpdates(Component parent)
		throws Exception
	{
		FileOutputStream os = null;
		InputStream is = null;
		int totByte;
		byte[] bytes;
		int count;
		JmProgressMonitor mon=null;
		try{
			if (fileToUpdate.size() > 0){
	
				for(String fileName:fileToUpdate.keySet()){
					String oldFile = (String) fileToUpdate.get(fileName).get(0);
					String md5 = (String) fileToUpdate.get(fileName).get(1);
					String size = (String) fileToUpdate.get(fileName).get(2);
					int sizeFile=Integer.parseInt(size);
					Object[] argumentFile ={ fileName, "0" };
					String text = MessageFormat.format(LRes.getString("UPD_PROGRAM_DOWNLOAD"), argumentFile);
					mon=ProgressUtil.createModalProgressMonitor(parent, sizeFile, false, 0, true, false);
					if(oldFile!=""){
						backupFile(oldFile);
					}
					
					Object[] arguments = { ARes.getVersion() };
					String dwUrl=ARes.getString("updaterGetUrl");
					dwUrl = MessageFormat.format(dwUrl, arguments);
					// The casts rely on prepareSaveFile returning the remote input stream at index
					// 0 and the local output stream at index 1.
					Vector v = HttpUtil.prepareSaveFile(dwUrl, fileName);
					is = (InputStream) v.get(0);
					os = (FileOutputStream) v.get(1);
					
					totByte = 0;
					bytes = new byte[128];
					while ((count = is.read(bytes, 0, bytes.length)) != -1)
					{
						// A stop request returns at once, mid-file; the finally block releases the
						// streams.
						if(mon.isStopped())
						{
							return false;
						}
						os.write(bytes, 0, count);
						totByte += count;
						// Computed in double so totByte*100 cannot overflow int; for example, 640
						// of 1280 bytes gives 50.
						int perc=(int)((totByte*100.0)/sizeFile);
						argumentFile[1]=""+perc;
						text = MessageFormat.format(LRes.getString("UPD_PROGRAM_DOWNLOAD"), argumentFile);
						mon.setCurrent(text, totByte);
					}
					os.close();
				}
				return true;
			}else{
				return false;
			}
		}finally{
			ProgressUtil.stopMonitor(mon);
			if(os!=null){
				try{ os.close();}catch(IOException ex){}
			}
			if(is!=null){
				try{ is.close();}catch(IOException ex){}
			}
		}
	}
	
	/**
	 * The same transfer without cancellation. Each progress helper below ignores a null pane,
	 * which is how the no-argument overload runs without any display.
	 */
	public void downloadUpdates(FileDownloadPane pane)
		throws Exception
	{
		FileOutputStream os;
		InputStream is;
		int totByte;
		byte[] bytes;
		int count;
		if (fileToUpdate.size() > 0)
		{
			
			for(String fileName:fileToUpdate.keySet()){
				String oldFile = (String) fileToUpdate.get(fileName).get(0);
				String md5 = (String) fileToUpdate.get(fileName).get(1);
				String size = (String) fileToUpdate.get(fileName).get(2);
				// The bar's maximum is the size from the server list, so its values are byte
				// counts.
				initProgress(pane, Integer.parseInt(size));
				if(oldFile!=""){
					backupFile(oldFile);
				}
				setLabelText(pane, fileName);	
				
				String dwUrl=ARes.getString("updaterGetUrl");
				Object[] arguments = { ARes.getVersion() };
				dwUrl = MessageFormat.format(dwUrl, arguments);
				Vector v = HttpUtil.prepareSaveFile(dwUrl, fileName);
				is = (InputStream) v.get(0);
				os = (FileOutputStream) v.get(1);
				
				totByte = 0;
				bytes = new byte[128];
				while ((count = is.read(bytes, 0, bytes.length)) != -1)
				{
					os.write(bytes, 0, count);
					totByte += count;
					setProgress(pane, totByte);
				}
				os.close();
				
			}
		}
		// Clears the file name once every file is done, or at once when the list is empty.
		setLabelText(pane, "");
	}

	private void setLabelText(FileDownloadPane pane, String txt)
	{
		if (pane != null)
		{
			pane.fileNameLabel.setText(txt);
		}
	}

	private void setProgress(FileDownloadPane pane, int writedByte)
	{
		if (pane != null)
		{
			pane.downloadProgress.setValue(writedByte);
		}
	}

	private void initProgress(FileDownloadPane pane, int fileSize)
	{
		if (pane != null)
		{
			pane.downloadProgress.setMaximum(fileSize);
		}
	}

	public boolean testMD5(File f, String md5)
	{
		// Starts empty, so if hashing fails the comparison fails (unless the expected value is
		// also empty) and the file is treated as changed.
		String newMd5 = "";
		try
		{
			newMd5 = MD5Util.MD5File(f);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}			
		return newMd5.equals(md5);
	}
	
	private void backupFile(String fileName)
	throws Exception{
		// Each backup goes under a folder named after the current time and keeps its relative
		// path, e.g. resource/x.xml becomes updater/backup/ plus that folder plus resource/x.xml.
		String bDir = "updater/backup/"+new SimpleDateFormat("yyyyMMddhhmmss").format(new Date())+"/";
		FileUtil.copyFile(fileName, bDir+fileName, true,true);
	}

	public static void main(String[] args)
	{
		try
		{
			Updater u = new Updater();
			// Only fetches the list into serverFileList; nothing is parsed or downloaded.
			u.getServerFileList("resource/ConfigRepository/GRYPHON D432_1.01.010", "");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
