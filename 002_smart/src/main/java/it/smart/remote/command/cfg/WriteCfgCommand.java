/*
 * Loads a configuration from XML into the connected device and writes every parameter to it, all
 * inside the immediate response rather than on a background task. The XML comes from the file
 * named by FILENAME, or else from the STREAM element, which is saved to a temporary file first.
 * With no device manager, or on any exception, the reply is a NACK with the reason.
 */
package it.smart.remote.command.cfg;

import it.smart.hhr.configuration.ConfigurationRW;
import it.smart.hhr.device.DeviceManager;
import it.smart.remote.command.RemoteCommand;
import it.smart.util.FileUtil;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;

/**
 * Scarica configurazione da XML
 */
public class WriteCfgCommand extends RemoteCommand {

	/**
	 * Holds the reader/writer from the last load; it is set back to null when the load or write
	 * fails.
	 */
	private ConfigurationRW rw;

	public WriteCfgCommand(Document document) {
		super(document);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see it.smart.remote.command.RemoteCommand#getImmediateResponse()
	 */
	@Override
	protected String getImmediateResponse() {
		DeviceManager dm = getClientSession().getDeviceManager();
		if (dm != null) {
			try {
				File xmlFile = null;
				String fileName = getValue("FILENAME");
				if (StringUtils.isNotBlank(fileName))
					xmlFile = new File(fileName);
				else {
					String stream = this.getXMLValue("STREAM");
					xmlFile = FileUtil.createTempFile("remoteConfig");
					// The stream arrives without an XML declaration, so one is added before it is
					// saved to a file.
					stream = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + stream;
					FileUtil.writeEntireFile(xmlFile, stream);
				}
				rw = new ConfigurationRW(dm);
				rw.load(xmlFile.getAbsolutePath());
				// Runs only after load succeeds, so it pushes the newly loaded values to the
				// device.
				dm.writeAllParam();
				return (getStandardImmediateResponse());
			} catch (Exception ex) {
				rw = null;
				ex.printStackTrace();
				return (getStandardImmediateResponseNack(ex.getMessage()));
			}
		} else {
			return (getStandardImmediateResponseNack("NO DEVICE CONNECTED"));
		}
	}

}
