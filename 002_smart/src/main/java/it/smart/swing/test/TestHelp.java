/*
 * Groups device help directories by checksum and moves each group into a shared helpDevice folder.
 * Devices are visited in name order and releases in descending string order. Each help directory
 * is filed under the CRC32 of a zip path named after the device. Then, per checksum, the first
 * qualifying directory is copied under src/resource/helpDevice, every listed directory is deleted,
 * and a HelpUrl.txt is written one level above each.
 */
package it.smart.swing.test;

import it.smart.hhr.configuration.ConfigRepository;
import it.smart.hhr.device.DeviceId;
import it.smart.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class TestHelp
{
	/**
	 * Reads the file through a CheckedInputStream, which updates the CRC32 as bytes pass, so the
	 * loop body can stay empty. Any IOException, such as a missing file, returns 0, so every
	 * unreadable path lands under key 0.
	 */
	private static long doChecksum(String fileName)
  {
    try
    {
      CheckedInputStream cis = null;
      // Compute CRC32 checksum
      cis = new CheckedInputStream( new FileInputStream(fileName), new CRC32());
      long fileSize = new File(fileName).length();
      byte[] buf = new byte[128] ;
      while(cis.read(buf) >= 0)
      {
      }
      long checksum = cis.getChecksum().getValue() ;
      return checksum ;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return 0;
    }
  }
	
	public static void main(String[] args) throws Exception
	{
	
		Map<Long,List<String>> mapHelp = new HashMap<Long,List<String>>();
		
		Map deviceRepMap = ConfigRepository.get().getRepository();
    Vector<String> devicesList = new Vector(deviceRepMap.keySet());
    Collections.sort(devicesList);
    for (String deviceName : devicesList)
    {
    	System.out.println(deviceName+":");
    	List devices = (List) deviceRepMap.get(deviceName);
    	
    	List<String> swReleases = new ArrayList<String>();
			for (Iterator it1 = devices.iterator(); it1.hasNext();)
			{
				DeviceId repE = (DeviceId) it1.next();
				swReleases.add(repE.getSwRelease());
			}
			// Sorting and then reversing gives descending string order, e.g. 1.10, 1.02, 1.01.
			Collections.sort(swReleases);
			Collections.reverse(swReleases);
			for (String swRelease : swReleases)
			{
				DeviceId deviceId = ConfigRepository.get().getDeviceByNameAndSwRelease(deviceName, swRelease);
				String help = deviceId.getHelp();
				String helpZip = new File("src/"+help).getParent();
				ZipUtilnoSvn udZipUtility = new ZipUtilnoSvn();
	      udZipUtility.strSource = helpZip ;
	      udZipUtility.strTarget = "c:/temp/Aladdin/help"+deviceId+".zip" ;
	      long chk = doChecksum(udZipUtility.strTarget);

	      // Directories whose zip checksums match are collected in one list under that checksum.
	      List devicesChk = (List)mapHelp.get(chk);
				if(devicesChk==null)
				{
					devicesChk = new ArrayList<String>();
					mapHelp.put(chk, devicesChk);
				}
				devicesChk.add(helpZip);
				
				System.out.println("\t "+swRelease+":"+deviceId+"="+chk);
			}
    }
    
    System.out.println("\n--------------");
    
    Iterator it = mapHelp.keySet().iterator();
		while (it.hasNext())
		{
			Long chk = (Long)it.next();
			List<String> dvs = (List<String>)mapHelp.get(chk);
			System.out.println(chk+":"+dvs);
			boolean copiato=false;
			for (Iterator it1 = dvs.iterator(); it1.hasNext();)
			{
				String help = (String)it1.next();
				String device = help;
				// Entries without a backslash are skipped, so this pass expects Windows-style
				// separators.
				if(device.lastIndexOf("\\")==-1)
					continue;
				// Drops the last segment, then keeps the one before it: a\dev\help yields dev.
				device = device.substring(0, device.lastIndexOf("\\"));
				device = device.substring(device.lastIndexOf("\\")+1);
				System.out.println(device);
				// copiato marks that this group's copy has been tried, so at most the first
				// qualifying directory of each checksum is copied.
				if(!copiato)
				{
					if(new File(help).exists())
					{
						FileUtil.copyDir(help, "src/resource/helpDevice/"+device, true,true);
					}
					copiato=true;
				}
				if(new File(help).exists())
				{
					FileUtil.delDir(help);
				}
				// Written for every entry, whether copied or not, into the parent of the removed
				// directory and pointing at helpDevice plus this entry's device name.
				FileUtil.writeEntireFile(help+"/../HelpUrl.txt", "helpDevice/"+device);
			}
		}
		
	}
}
