/*
 * Runs a device search on a background thread over the connection lines a subclass supplies, then
 * reports the found device ids to the remote client. The command registers itself when the
 * immediate response is built and unregisters once the final response is sent. The stop flag is
 * shared between the search thread and stopTask. searchAll decides whether the search ends at the
 * first line that yields devices.
 */
package it.smart.remote.command.search;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.device.DeviceManager;
import it.smart.hhr.device.DeviceManagerList;
import it.smart.remote.RemoteUtil;
import it.smart.remote.TaskComplete;
import it.smart.remote.command.RemoteCommand;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;

public abstract class SearchCommand extends RemoteCommand {
	/**
	 * Checked before each connection line; stopTask or the loop itself sets it to end the search
	 * early.
	 */
	protected boolean stop = false;
	protected boolean searchAll = false;

	/**
	 * @param document
	 */
	public SearchCommand(Document document) {
		super(document);
	}

	public void startTask(final TaskComplete tc) {
		// lancia in esecuzione il task
		Thread t = new Thread() {
			public void run() {
				try{
					List lines = getConnectionLines();
					setNamedstatus("RUNNIG");
					setPercentcomplete("0");
					List listDevice = new ArrayList();
					List comUsed = new ArrayList();
					//Controllo le connessioni già aperte
					List deviceManagersList  = DeviceManagerList.get().getDeviceManagerList(); 
					Iterator managerIt = deviceManagersList.iterator();
					while (managerIt.hasNext()) {
						DeviceManager _deviceManager =  (DeviceManager) managerIt.next();
						String port = _deviceManager.getDevice().getDeviceId().getPortName();
						if(!port.equalsIgnoreCase("OFFLINE")) comUsed.add(port);
					}
					
					int maxCount = 60;
					int count = 0;
					Iterator lineIt = lines.iterator();
					while (lineIt.hasNext() && !stop ) {
						try {
							Thread.sleep(250);
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
						String connectionLine = (String) lineIt.next();
						String com=ConnectionLine.getParameter(connectionLine, ConnectionLine.COM);
						if(comUsed.contains(com)) {//CONNESSIONE GIA' APERTA!
							continue;
						}
						List listDeviceId = Connection.searchDevice(connectionLine);
						if (listDeviceId.size() > 0) {
							// Marking the port as used keeps a later line on the same port from
							// being probed when searchAll is set.
							comUsed.add(com);
							listDevice.addAll(listDeviceId);
							if (!searchAll)
								stop = true;
						}
						
						if(count++ > count){
							stop = true;
						}
						
						double prc = maxCount / 100.0 * count;
						setPercentcomplete(Math.round(prc)+"");
					}

					// Reached only when no exception occurs; otherwise the session keeps its
					// earlier list, which sendResponse then reports.
					getClientSession().setListDeviceId(listDevice);
					setPercentcomplete("100");
					setNamedstatus("COMPLETE");
					if (tc != null)
						tc.complete(SearchCommand.this);
				}catch (Exception ex) {
					ex.printStackTrace();
				}
				// Sits outside the try, so the client always gets a final response and the command
				// is unregistered, even when the search fails.
				sendResponse();
			}
		};
		t.start();
	}

	protected abstract List getConnectionLines();

	public void stopTask(TaskComplete tc) {
		stop = true;
	}

	protected void sendResponse() {
		String rs = "<" + getCommandName() + ">\n";
		rs += "<COMMANDID>\n" + getId() + "</COMMANDID>\n";

		rs += "<DEVICELIST>\n" + "<LIST>\n";
		for (Iterator itemIt = getClientSession().getListDeviceId().iterator(); itemIt.hasNext();) {
			Object elem = itemIt.next();
			rs += "<ITEM>\n" + elem + "</ITEM>\n";
		}
		rs += "</LIST>\n</DEVICELIST>\n</" + getCommandName() + ">\n";
		try {
			RemoteUtil.sendMessage(out, rs);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Undoes the registration made in getImmediateResponse.
		RemoteUtil.removeCommand(this);
	}

	protected String getImmediateResponse() {
		RemoteUtil.puCommand(this);
		return getStandardImmediateResponse();
	}

}
