/*
 * Drives a device over a Connection with a text protocol in which every command starts with "$"
 * and a reply beginning "$>" means success. Most reads and writes first call enterConfig, which
 * sends "$S" and saves the current connection line (switching RS232 links to a service line);
 * exitConfig restores it. Space-separated parameter lists are batched: runs of plain codes become
 * one comma-joined command ("C" prefix to write, "c" to read), while "$" tokens are sent as they
 * stand, in order. A ULE text is kept in a field, read with "$u", written as a command list and
 * kept in step with the configuration parameters through ULE_AF in both directions.
 */
package it.smart.hhr.device;

import it.smart.hhr.ApplicationStatus;
import it.smart.hhr.configuration.Configuration;
import it.smart.hhr.configuration.Message;
import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.connection.ConnectionOffline;
import it.smart.hhr.ule.ULE_AF;
import it.smart.hhr.ule.UleParameter;
import it.smart.swing.util.IndentCode;
import it.smart.util.ARes;
import it.smart.util.LRes;
import it.smart.util.SmartException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DeviceMuseo extends Device{
	
	/**
	 * Connection line saved on entering service mode. Non-null means service mode is on, and
	 * enterConfig and exitConfig use it as their guard, so repeated calls do nothing.
	 */
	private String preServiceConnectionLine=null;
	
	/**
	 * Snapshot of the device values of interface parameters, keyed by code. It is taken on the
	 * first parameter-list read and dropped when switching to an offline connection.
	 */
	private HashMap<String,String> interfaceValues;

	/**
	 * Static, so the resource override applied in the constructor affects every instance.
	 */
	public static String serviceModeExtit="$R";
	
	private String ule="";
	
	private boolean uleReaded=false;
	
	public static final String ULE_CHANGED="ULE_CHANGED";

	/**
	 * Parameters that feed the ULE; a change to one of them makes the configuration listener
	 * rebuild the ULE.
	 */
	private List<Parameter> uleP;
	
	/**
	 * True while a ULE is being turned into parameters, so the listener ignores PARAM_CHANGE
	 * events raised meanwhile.
	 */
	private boolean uleReading=false;

	private String codeIdentifier="AE";
	
	public DeviceMuseo() {
		maxNumParRead=0;
		serviceModeExtit=ARes.getString("serviceModeExtit",serviceModeExtit);
	}

	/**
	 * A "$S" prefix enters service mode first and is then cut off. For example, "$S$a" calls
	 * enterConfig and then sends "$a". A blank command sends nothing.
	 */
	public void execMessage(Message message) throws Exception {
		String cmd=message.getCmd();
		if(StringUtils.isBlank(cmd)) return;
		if(cmd.startsWith("$S")){
			this.enterConfig();
			cmd=cmd.substring(2);
		}
		sendReceive(cmd);
	}
	
	@Override
	protected String addParamCmd(String cmd, String writeP) throws Exception{
		// Only appends the code and a space; writeParams later turns these tokens into prefixed
		// batches.
		writeP+=cmd+" ";
		return writeP;
	}

	/**
	 * SCRITTURA PARAMETRI nel device
	 */
	protected void writeParams(String paramsCodeList) throws Exception{
		enterConfig();	
		//SCRITTURA DEI RESTANTI PARAMETRI
		if(StringUtils.isNotBlank(paramsCodeList)){
			// The ULE write and end command below still run when the list is blank.
			// spaces only: trim would also drop the ETX ending the last value
			String paramsCodeListMuseo=StringUtils.strip(paramsCodeList, " ");
			// A "$" token first flushes the pending codes, so order is kept. For example, "P001A
			// $X P002B" writes "$CP001A", sends "$X", then writes "$CP002B". The reply to "$X" is
			// only logged.
			String params[]=StringUtils.split(paramsCodeListMuseo," ");
			List paramToWrite=new ArrayList();
			for (int i = 0; i < params.length; i++) {//AGGIUNGO PARAMETRO
				if(!params[i].startsWith("$")) {//AGGIUNTA PARAMETRO
					paramToWrite.add(params[i]);
				}else{//DEVE ESSERE ESEGUITO UN COMANDO O SCRITTURA PARAMETRO
					writeParamMuseo(paramToWrite);
					paramToWrite=new ArrayList();
					String response=sendReceive(params[i]);//ESEGUO COMANDO MANUALE
					log.debug("response to cmd "+params[i]+": "+response);
				}
			}
			writeParamMuseo(paramToWrite);
		}
		
		//SCRITTURA PARAMETRI ULE - AF
		gestioneUleADVWrite();
		
		//eseguo comando di conclusione
		this.writeEndCommand();
	}

	private void writeParamMuseo(List paramToWrite) throws Exception{
		if(paramToWrite.size()==0)return;
		// Each value is prefixed with "C" and the values are comma-joined, e.g. ["P001A","P002B"]
		// becomes "$CP001A,CP002B". A reply not starting "$>" goes to commandError, which throws
		// unless the reply starts with "$%".
		String paramsToWrite[]=new String[paramToWrite.size()];
		for (int i = 0; i < paramToWrite.size(); i++) {
			String p=(String)paramToWrite.get(i);
			paramsToWrite[i]="C"+p; 
		}
		String paramsCodeListMuseo=StringUtils.join(paramsToWrite,",");
		//SCRITTURA PARAMETRI
		String response=sendReceive("$"+paramsCodeListMuseo);
		if(response.startsWith("$>")){
		}else{
			commandError(response,paramsCodeListMuseo);
		}
		log.debug("response to write "+paramsCodeListMuseo+": "+response);
		//RESETTO I CONTATORI PER FARE UNA NUOVA SCRITTURA
		response=sendReceive("$As");
		if(!response.startsWith("$>")){
			commandError(response,"$As");
		}
	}
	
	private void writeEndCommand() throws Exception {
		// Developer mode reads a different key; a missing or blank value means no end command is
		// sent.
		String endCmdWrite=null;
		if(ApplicationStatus.isDeveloper()){
			endCmdWrite=ARes.getString("museo_end_write_cmd_developer",null);
		}else{
			endCmdWrite=ARes.getString("museo_end_write_cmd",null);
		}
		if(StringUtils.isNotBlank(endCmdWrite)){
			String response=sendReceive(endCmdWrite);//eseguo comando per la conferma delle modifiche
			if(!response.startsWith("$>")){
				commandError(response,endCmdWrite);
			}			
		}
	}

	public void readAllParams() throws Exception{
		readAllMuseoParams(true);
	}
	
	public void readAllMuseoParams(boolean actualValueSet) throws Exception {
		enterConfig();
		// After "$>" the reply holds comma-separated items: four characters of code, then the
		// value. For example, "P001A" sets P001 to "A". Unknown codes are skipped, and a failing
		// reply changes nothing and raises no error. With actualValueSet false, only the device
		// value is updated.
		String response=sendReceive("$a");
		if(response.startsWith("$>")){
			response=response.substring(2);
			String readParam[]=StringUtils.split(response,",");
			for (int i = 0; i < readParam.length; i++) {
				String readValue=readParam[i];
				String readCode=readValue.substring(0,4);
				Parameter param=conf.getParameterByCode(readCode);
				if(param!=null) {
					String value=readValue.substring(4);
					if(actualValueSet) param.setActualValue(value);
					param.setDeviceValue(value);
				}
			}			
		}
	}
	
	protected String readParams(String paramsCodeList) throws Exception{
		if(StringUtils.isBlank(paramsCodeList)) return "";
		enterConfig();		
		String pV="";
		paramsCodeList=paramsCodeList.trim();
		// Same batching as writeParams. A "$" token's reply, after "$>", is appended as token plus
		// reply between spaces, and any other reply throws at once.
		String params[]=StringUtils.split(paramsCodeList," ");
		List paramToRead=new ArrayList();
		for (int i = 0; i < params.length; i++) {
			if(!params[i].startsWith("$")) {//AGGIUNTA PARAMETRO
				paramToRead.add(params[i]);
			}else{//DEVE ESSERE ESEGUITO UN COMANDO O SCRITTURA PARAMETRO
				pV+=readParamMuseo(paramToRead);
				paramToRead=new ArrayList();
				String response=sendReceive(params[i]);//ESEGUO COMANDO MANUALE
				if(response.startsWith("$>")){
					response=response.substring(2);
					pV+=" "+params[i]+response+" ";
				}else{
					Object arguments[]={params[i],response};
					log.debug("response to cmd "+params[i]+": "+response);
					String text=MessageFormat.format(LRes.getString("ERROR_RESPONSE_TO_CMD"),arguments);
					throw new SmartException(text);				
				}
			}
		}
		pV+=readParamMuseo(paramToRead);
		return pV;
	}
	
	private String readParamMuseo(List paramList) throws Exception{
		if(paramList.size()==0) return "";
		String paramsToRead[]=new String[paramList.size()];
		for (int i = 0; i < paramList.size(); i++) {
			String p=(String)paramList.get(i);
			paramsToRead[i]="c"+p; 
		}
		String paramsCodeListMuseo=StringUtils.join(paramsToRead,",");
		//LETTURA PARAMETRI
		String readResponse=sendReceive("$"+paramsCodeListMuseo);
		// Reply items are matched to requested codes by position, and only items starting with ">"
		// are kept. For example, a request for "$cP001,cP002" with reply "$>5,>7" returns "P0015
		// P0027". A blank or failing reply returns PARAM_NOT_DEFINED.
		if(!StringUtils.isBlank(readResponse) && readResponse.startsWith("$>")){
			readResponse=readResponse.substring(1);//TOLGO $
			String paramResponse[]=StringUtils.split(readResponse,",");
			List paramToReturn=new ArrayList();
			for (int i = 0; i < paramResponse.length; i++) {
				String cmdEsito=paramResponse[i].substring(0,1);//>
				if(StringUtils.equals(cmdEsito,">")){
					String cmdValue=paramResponse[i].substring(1);
					paramToReturn.add(paramsToRead[i].substring(1)+cmdValue);
				}
			}
			String pV=StringUtils.join(paramToReturn.iterator()," ");
			return pV;
		}
		return Device.PARAM_NOT_DEFINED;
	}

	public synchronized void enterConfig() throws Exception{
		if(preServiceConnectionLine!=null) return;

		log.info("*********** Museo enterConfig ***********");
				
		// Offline, no command is sent; storing the line alone makes service mode count as on.
		if(isOffline()){
			preServiceConnectionLine=getConnection().getConnectionLine();
			firePropertyChange(DEVICE_MUSEO_SERVICE_MODE,null,this);
			return;
		}
		
		// The reply must be exactly "$>"; otherwise the method throws and the state stays
		// unchanged.
		String respone=sendReceive("$S");
		if(!StringUtils.equals(respone,"$>")){
			throw new SmartException(LRes.getString("ERROR_ON_DEVICE_COMMUNICATION"));
		}
		preServiceConnectionLine=getConnection().getConnectionLine();
		// Only RS232 lines are switched to a service line derived from the saved one; other
		// connection types keep their line.
		if(getConnection().isRS232()){//LINEA DI SERVIZIO PER RS232
			String newConLine=ConnectionLine.setMuseoService(preServiceConnectionLine);
			getConnection().setConnectionLine(newConLine);
		}
		firePropertyChange(DEVICE_MUSEO_SERVICE_MODE,null,this);
			
		if(!this.uleReaded){
			uleReaded=true;
		}
	}
	
	public synchronized void exitConfig() throws Exception{
		if(preServiceConnectionLine==null) return;

		log.info("*********** Museo exitConfig ***********");
		// The exit command goes over the service line and is followed by a 2.5 s pause; "$*$!" is
		// sent only after the saved line is restored. Replies are not checked. If a step throws,
		// the saved line stays set and service mode still counts as on.
		getConnection().sendReceive(serviceModeExtit);
		Thread.sleep(2500);
		getConnection().setConnectionLine(preServiceConnectionLine);
		getConnection().sendReceive("$*$!");//in caso fosse nei parametri estesi chiudo
		preServiceConnectionLine=null;
		firePropertyChange(DEVICE_MUSEO_SERVICE_MODE,null,this);
	}
	
	@Override
	public void readParameterList(List pList,boolean actualValueSet	) throws Exception {
		// The ULE is read and converted to parameters before the base read; the interface snapshot
		// is taken only once.
		gestioneUleADVRead();
		super.readParameterList(pList, actualValueSet);
		if(interfaceValues==null) setInterfaceValues();		
	}

	public void close() throws Exception{
		// Leaves service mode first, so the saved line is restored before the connection closes.
		exitConfig();
		super.close();
	}
	
	public boolean isServiceMode() {
		return preServiceConnectionLine!=null;
	}

	public void setPreServiceConnectionLine(String preServiceConnectionLine) {
		this.preServiceConnectionLine = preServiceConnectionLine;
	}
	
	public void setConnection(Connection connection) {
		// Leaving an offline connection: its service mode existed only as a flag, so clear it.
		if(getConnection() instanceof ConnectionOffline){
			preServiceConnectionLine=null;
		}
		// exitConfig runs before super.setConnection, so it still talks over the old connection.
		// Its errors are only printed.
		if(connection instanceof ConnectionOffline){//PRIMA DI ASSEGNARE UN NUOVO COLLEGAMENTO ESCO DAL CONFIG
			try {
				exitConfig();
				interfaceValues=null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.setConnection(connection);
		connection.setMuseo(true);
	}
	
	public void setConfiguration(Configuration config) {
		super.setConfiguration(config);
		uleP=ULE_AF.getUleParameters(conf);
		// Rebuilds the ULE from the parameters when one of uleP changes. A null result leaves the
		// ULE as it was and fires no event. Errors are only printed.
		conf.addPropertyChangeListener("PARAM_CHANGE",new PropertyChangeListener() {			
			public void propertyChange(PropertyChangeEvent evt) {
				if(uleReading) return;
				Parameter param=(Parameter)evt.getNewValue();
				if(uleP.contains(param)){
					try {
						String _ule=ULE_AF.makeUleFromAF(conf,DeviceMuseo.this.ule);
						if(_ule!=null){
							DeviceMuseo.this.ule=_ule;
							firePropertyChange(DeviceMuseo.ULE_CHANGED,null,null);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});
	}

	private void setInterfaceValues(){
		interfaceValues=new HashMap<String,String>();
		for (Parameter p : (List<Parameter>) conf.getParameterList()) {
			boolean isInterface=p.isInterfaceParam();
			if(isInterface){
				interfaceValues.put(p.getCode(),p.getDeviceValue());
			}
		}
	}
	
	/**
	 * Requires the snapshot from setInterfaceValues. Returns true if any stored code's current
	 * device value differs from its snapshot value.
	 */
	public boolean testInterfaceValues(){
		boolean rv=false;
		for (String code : interfaceValues.keySet()) {
			String av=conf.getParameterByCode(code).getDeviceValue();
			if(!av.equals(interfaceValues.get(code))) rv=true;
		}
		return rv;
	}
	
	public String sendComamnd(String cmd) throws Exception{
		String response=sendReceive(cmd);
		// On success returns the reply without "$>". A "$%" reply is returned as received, because
		// commandError does not throw for it.
		if(response.startsWith("$>")){
			response=response.substring(2);
		}else{
			commandError(response,cmd);
		}
		return response;
	}

	private boolean readWriteUle() {
		// A missing key means ULE reading and writing are enabled.
		String a=ARes.getString("readWriteUle",null);
		if(a==null) return true;
		boolean readWriteUle=ARes.getBoolean("readWriteUle");
		return readWriteUle;	
	}
	
	public String readULE() throws Exception{
		// The flag stays set until makeAFFromUle finishes, and the finally block clears it even on
		// failure.
		uleReading=true;
		try {
			_readULE();
			if(isUleADV())ULE_AF.makeAFFromUle(conf,ule);
		} finally {
			uleReading=false;
		}
		return ule;
	}

	private String _readULE() throws Exception {
		// Offline returns the cached ULE without contacting the device. When disabled, returns ""
		// but keeps the field.
		if(isOffline()) return ule;
		enterConfig();
		boolean readWriteUle=readWriteUle();
		if(!readWriteUle) return "";
		
		String uleCmd="";
		
		String response=sendReceive("$u");
		uleCmd=response;
		// A reply not starting with "$" cannot start with "$%", so commandError always throws
		// here.
		if(uleCmd.startsWith("$")){
			uleCmd=uleCmd.substring(1);
		}else{
			commandError(response,"$u");
		}
		if(uleCmd.startsWith(">")){
			uleCmd=uleCmd.substring(1);//toglie >			
		}			
		ule=UleParameter.cmdToString(uleCmd);
		ule=IndentCode.indentCode(ule);
		firePropertyChange(DeviceMuseo.ULE_CHANGED,null,null);
		return ule;
	}
	
	public void writeULE(String _ule) throws Exception{
		_writeULE(_ule);
		// The reply to "$r02" is not checked.
		sendReceive("$r02");
		ULE_AF.makeAFFromUle(conf,ule);
	}
	
	private void _writeULE(String _ule) throws Exception{
		// The field is set before enterConfig and the enable check, so the new ULE is kept locally
		// even if the write is disabled or fails.
		ule=_ule;
				
		enterConfig();
		if(!readWriteUle()) return;
		List cmdList=UleParameter.getUleCmdList(ule);
		for (Iterator it = cmdList.iterator(); it.hasNext();) {
			String uleCmd = (String)it.next();
			String response=sendReceive(uleCmd);
			if(!response.equals("$>")){
				commandError(response,uleCmd);
			}			
		}
		firePropertyChange(DeviceMuseo.ULE_CHANGED,null,null);
	}
	

	public String getUle() {
		return ule;
	}
	
	public void setUle(String ule) {
		this.ule = ule;
	}
	
	public void setNewUle(String ule) throws Exception {
		// Replaces the ULE locally without contacting the device, then converts it to parameters
		// under the uleReading flag.
		uleReading=true;
		try {
			setUle(ule);
			ULE_AF.makeAFFromUle(conf,this.ule);
		} finally {
			uleReading=false;
		}		
	}
	
	private void commandError(String response,String cmd) throws SmartException{
		Object arguments[]={cmd,response};
		// The message is built first; a "$%" reply is only logged and the caller carries on. Other
		// replies are shortened to 130 characters and thrown.
		String text=MessageFormat.format(LRes.getString("ERROR_RESPONSE_TO_CMD"),arguments);

		// risposta "$%": solo log, nessuna eccezione
		if(response.startsWith("$%")){
			log.debug(text);
			return;
		}
		
		text=StringUtils.abbreviate(text,130);
		throw new SmartException(text);		
	}
	
	static void testResponse(String response) {
		if(!response.equals("$>")){
			System.err.println("ERROR: "+response);
		}else{
			System.out.println("OK: "+response);
		}	
	}

	private boolean isUleADV(){
		// True when there is no configuration or when it has a parameter named "ADV".
		if(conf!=null){
			Parameter pADV=conf.getParameterByName("ADV");//TODO gestire con const
			if(pADV==null) return false;
		}
		return true;
	}

	private String gestioneUleADVRead() throws Exception {
		if(!isUleADV()) return "";
		System.out.println("GESTIONE ULE_ADV read");		
		_readULE();
		ULE_AF.makeAFFromUle(conf,ule);
		return ule;
	}
	
	private void gestioneUleADVWrite() throws Exception {
		if(!isUleADV()) return;
		System.out.println("GESTIONE ULE_ADV write");		
		// A null result from makeUleFromAF means nothing is written.
		String _ule=ULE_AF.makeUleFromAF(conf,ule);
		if(_ule!=null) _writeULE(_ule);
	}

	public static void main(String[] args) throws Exception {
		Connection connection;
		try {
			// Manual serial run: leaves extended parameters, enters service mode, sets the speed
			// to 115200, and reads the ULE through a device that has no configuration. That
			// device's enterConfig sends "$S" again, because its own saved line is still null. The
			// JVM always exits.
			connection=Connection.get("RS232:COM1:9600:N:8:1");
			connection.setMuseo(true);
			
			String tx="$*$!";//per exit parametri estesi
			String respone=connection.sendReceive(tx);
			System.out.println(tx+": "+respone);
			connection.clearRx();
			
			tx="$S";
			respone=connection.sendReceive(tx);
			System.out.println(tx+": "+respone);
			
			String newConLine=ConnectionLine.setSpeed(connection.getConnectionLine(),"115200");
			connection.setConnectionLine(newConLine);
			
			DeviceMuseo devMuseo=new DeviceMuseo();
			devMuseo.setConnection(connection);
			devMuseo.gestioneUleADVRead();
			
			connection.sendReceive(DeviceMuseo.serviceModeExtit);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			System.exit(0);			
		}
	}

	public String getCodeIdentifier() {
		return codeIdentifier;
	}
	
	public void setCodeIdentifier(String codeIdentifier) {
		this.codeIdentifier = codeIdentifier;
	}
}
