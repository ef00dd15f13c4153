/*
 * Drives the device over a Connection with text commands starting with "$", where a reply starting
 * with "$>" means success. Reads and writes first call enterConfig, which puts the device in
 * service mode. The connection line in use before that is kept in preServiceConnectionLine, and
 * exitConfig restores it and clears the field. Parameter reads and writes split a space-separated
 * code list: plain codes are batched into one comma-joined command, and tokens starting with "$"
 * are sent as they stand between batches. Every change of service mode fires
 * DEVICE_MUSEO_SERVICE_MODE, and close leaves service mode before closing.
 */
package it.smart.hhr.device;

import it.smart.hhr.ApplicationStatus;
import it.smart.hhr.configuration.Configuration;
import it.smart.hhr.configuration.Message;
import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.connection.ConnectionOffline;
import it.smart.hhr.ule.UleParameter;
import it.smart.util.ARes;
import it.smart.util.LRes;
import it.smart.util.SmartException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DeviceMuseo extends Device {
    /**
     * Non-null means service mode is active; it holds the connection line used before entering,
     * which exitConfig puts back.
     */
    private String preServiceConnectionLine = null;
    /**
     * Device values of the interface parameters, keyed by code, taken once after the first
     * readParameterList; it is reset to null when switching to an offline connection.
     */
    private HashMap<String, String> interfaceValues;
    
    /**
     * Command exitConfig sends to leave service mode; because the field is static, each
     * constructor call reloads it from resources, using the current value as default.
     */
    static public String serviceModeExtit = "$R";
    
    public DeviceMuseo() {
        maxNumParRead = 0;
        serviceModeExtit = ARes.getString("serviceModeExtit", serviceModeExtit);
    }
    
    /**
     * Blank commands are ignored; a leading "$S" enters service mode first (no-op if already in
     * it) and the rest is sent, e.g. "$S$a" enters config and then sends "$a".
     */
    public void execMessage(Message message) throws Exception{
        String cmd = message.getCmd();
        if (StringUtils.isBlank(cmd)) return;
        if(cmd.startsWith("$S")) {
            enterConfig();
            cmd = cmd.substring(2);
        }
        sendReceive(cmd);
    }

    @Override
    protected String addParamCmd(String cmd, String writeP) throws Exception {
        // Appends the code plus a trailing space, building the list writeParams later splits, e.g.
        // "" with "A001" gives "A001 ".
        writeP += cmd + " ";
        return(writeP);
    }
    
    /**
     * Token order is kept: "A001 A002 $X A003" writes A001 and A002 together as "$CA001,CA002",
     * sends "$X" as is, then writes A003; replies to "$" tokens are only logged, not checked.
     */
    protected void writeParams(String paramsCodeList) throws Exception {
        if (StringUtils.isBlank(paramsCodeList)) return;
        enterConfig();
        paramsCodeList = paramsCodeList.trim();
        String[] params = StringUtils.split(paramsCodeList," ");
        List paramToWrite = new ArrayList();
        for(int i=0; i < params.length; i++) {
            if(!params[i].startsWith("$")) {
                paramToWrite.add(params[i]);
            } else {
                writeParamMuseo(paramToWrite);
                paramToWrite = new ArrayList();
                String response = sendReceive(params[i]);
                log.debug("response to cmd "+params[i]+": "+response);
            }
        }
        writeParamMuseo(paramToWrite);
    }

    /**
     * An empty batch sends nothing; otherwise the write is followed by "$As" and, if configured,
     * an end command from resources (developer or normal key), and any reply not starting with
     * "$>" throws through commandError.
     */
    private void writeParamMuseo(List paramToWrite) throws Exception {
        if(paramToWrite.size()==0) return;
        String[] paramsToWrite = new String[paramToWrite.size()];
        for(int i=0; i < paramToWrite.size(); i++) {
            String p = (String) paramToWrite.get(i);
            paramsToWrite[i] = "C" + p;
        }
        String paramsCodeListMuseo = StringUtils.join(paramsToWrite, ",");
        String response = sendReceive("$"+paramsCodeListMuseo);
        if(!response.startsWith("$>")) {
            commandError(response, paramsCodeListMuseo);
        }
        log.debug("response to write "+paramsCodeListMuseo+": "+response);
        
        response = sendReceive("$As");
        if(!response.startsWith("$>")) {
            commandError(response, "$As");
        }
        
        String endCmdWrite = null;
        if(ApplicationStatus.isDeveloper()) {
            endCmdWrite = ARes.getString("museo_end_write_cmd_developer", null);
        } else {
            endCmdWrite = ARes.getString("museo_end_write_cmd", null);
        }
        if(StringUtils.isNotBlank(endCmdWrite)) {
            response = sendReceive(endCmdWrite);
            if(!response.startsWith("$>")) {
                commandError(response, endCmdWrite);
            }
        }
    }

    public void readAllParams() throws Exception
    {
        readAllMuseoParams(true);
    }

    /**
     * Sends "$a"; after "$>" each comma item is a four-character code followed by its value, so
     * "$>A00112,B0027" sets A001 to "12" and B002 to "7". Unknown codes are skipped, and a reply
     * without "$>" changes nothing.
     */
    public void readAllMuseoParams(boolean actualValueSet) throws Exception
    {   
        enterConfig();

        //$a
        String response = sendReceive("$a");
        if (response.startsWith("$>")){
            response = response.substring(2);
            String[] readParam = StringUtils.split(response,",");
            for(int i=0; i < readParam.length; i++){
                String readValue = readParam[i]; 
                String readCode = readValue.substring(0,4);
                Parameter param = conf.getParameterByCode(readCode);
                if(param != null) {
                    String value = readValue.substring(4);
                    if(actualValueSet)
                        param.setActualValue(value);
                    param.setDeviceValue(value);
                }
            }
        }
    }

    /**
     * Returns space-separated code+value pairs; "$" tokens here must answer "$>" or a
     * SmartException is thrown, and their reply is appended after the command, so "A001 $X" with
     * replies "$>12" and "$>ok" gives "A00112 $Xok ".
     */
    protected String readParams(String paramsCodeList) throws Exception {
        if (StringUtils.isBlank(paramsCodeList)) return("");
        enterConfig();
        String pV = "";
        paramsCodeList = paramsCodeList.trim();
        String[] params = StringUtils.split(paramsCodeList," ");
        List paramToRead = new ArrayList();
        for(int i=0; i < params.length; i++) {
            if(!params[i].startsWith("$")) {
                paramToRead.add(params[i]);
            } else {
                pV += readParamMuseo(paramToRead);
                paramToRead = new ArrayList();
                String response = sendReceive(params[i]);
                if(!response.startsWith("$>")) {
                    Object[] arguments = new Object[] { params[i], response};
                    log.debug("response to cmd "+params[i]+": "+response);
                    String text = MessageFormat.format(LRes.getString("ERROR_RESPONSE_TO_CMD"), arguments);
                    throw new SmartException(text);
                }
                response = response.substring(2);
                pV+=" "+params[i]+response+" ";
            }
        }
        pV += readParamMuseo(paramToRead);
        log.debug("respomde read: " + pV);
        return(pV);
    }
    
    /**
     * Reply fields match the request codes by position, and only fields starting with ">" are
     * kept: request "$cA001,cA002" with reply "$>5,>7" returns "A0015 A0027". A blank reply or one
     * without "$>" returns "".
     */
    private String readParamMuseo(List paramList) throws Exception {
        if(paramList.size()==0) return("");
        String[] paramsToRead = new String[paramList.size()];
        for(int i=0; i < paramList.size(); i++) {
            String p = (String) paramList.get(i);
            paramsToRead[i] = "c"+p;
        }

        String paramsCodeListMuseo = StringUtils.join(paramsToRead, ",");
        String readResponse = sendReceive("$"+paramsCodeListMuseo);
        
        if(StringUtils.isBlank(readResponse) || !readResponse.startsWith("$>")) return("");
        // Tolgo il "$"; ogni risposta corrisponde, in ordine, ai parametri di paramsCodeListMuseo
        readResponse = readResponse.substring(1);
        
        String[] paramResponse = StringUtils.split(readResponse, ",");
        List paramToReturn = new ArrayList();
        for(int i=0; i < paramResponse.length; i++) {
            String cmdEsito = paramResponse[i].substring(0,1);
            if(StringUtils.equals(cmdEsito, ">")) {
                String cmdValue = paramResponse[i].substring(1);
                paramToReturn.add(paramsToRead[i].substring(1)+cmdValue);
            }
        }
        String pV = StringUtils.join(paramToReturn.iterator(), " ");
        return(pV);
    }

    /**
     * Offline, only the line is recorded and the event fired, with nothing sent. Online, "$S" must
     * be answered exactly "$>". The line is saved before the speed change so that exitConfig
     * restores the original speed.
     */
    public synchronized void enterConfig() throws Exception
    {   
        if (preServiceConnectionLine != null) return;
        log.info("*********** Museo enterConfig ***********");
        if(isOffline()) {
            preServiceConnectionLine = getConnection().getConnectionLine();
            firePropertyChange(DEVICE_MUSEO_SERVICE_MODE, null, this);
            return;
        }
        //Invio di un comando che faccia capire che si stia parlando con un museo il quale entrera in service mode
        String respone = sendReceive("$S");
        if(!StringUtils.equals(respone, "$>")) {
            throw new SmartException(LRes.getString("ERROR_ON_DEVICE_COMMUNICATION"));
        }
        
        preServiceConnectionLine = getConnection().getConnectionLine();
        //Se la connessione è seriale porto la velocità a 115200
        if(getConnection().isRS232()) {
            String newConLine = ConnectionLine.setSpeed(preServiceConnectionLine, "115200");
            getConnection().setConnectionLine(newConLine);
        }
        firePropertyChange(DEVICE_MUSEO_SERVICE_MODE, null, this);
    }

    /**
     * The reply to the exit command is not checked; there is a 250 ms pause before the saved line
     * is restored, and the field is cleared before the event so that listeners see isServiceMode
     * false.
     */
    public synchronized void exitConfig() throws Exception {   
        if (preServiceConnectionLine == null) return;
        log.info("*********** Museo exitConfig ***********");
        getConnection().sendReceive(serviceModeExtit);
        Thread.sleep(250);
        getConnection().setConnectionLine(preServiceConnectionLine);
        preServiceConnectionLine = null;
        firePropertyChange(DEVICE_MUSEO_SERVICE_MODE, null, this);
    }

    /**
     * The interface snapshot is taken only once, after the first list read has filled in device
     * values.
     */
    public void readParameterList(List pList, boolean actualValueSet) throws Exception {
        super.readParameterList(pList, actualValueSet);
        if(interfaceValues == null) setInterfaceValues();
    }

    @Override
    public void close() throws Exception {
        exitConfig();
        super.close();
    }

    public boolean isServiceMode() {
        return(preServiceConnectionLine != null);
    }

    public void setPreServiceConnectionLine(String preServiceConnectionLine) {
        this.preServiceConnectionLine = preServiceConnectionLine;
    }

    /**
     * Switching to an offline connection first exits service mode on the current connection, since
     * exitConfig still uses it, and drops the snapshot. Exceptions there are printed and swallowed
     * so that the switch still happens.
     */
    @Override
    public void setConnection(Connection connection) {
        // Leaving an offline connection: its service mode existed only as a flag, so clear it.
        if(getConnection() instanceof ConnectionOffline) {
            preServiceConnectionLine = null;
        }
        if(connection instanceof ConnectionOffline) {
            try {
                exitConfig();
                interfaceValues = null;
            } catch( Exception ex) {
                ex.printStackTrace();
            }
        }
        super.setConnection(connection);
        connection.setMuseo(true);
    }

    @Override
    public void setConfiguration(Configuration config){
        super.setConfiguration(config);
    }

    private void setInterfaceValues() {
        interfaceValues = new HashMap();
        for(Parameter p : (List<Parameter>) conf.getParameterList()) {
            boolean isInterface = p.isInterfaceParam();
            if(isInterface) {
                interfaceValues.put(p.getCode(), p.getDeviceValue());
            }
        }
    }
    
    /**
     * True if any interface parameter's device value now differs from the snapshot; the snapshot
     * must already exist, as readParameterList creates it.
     */
    public boolean testInterfaceValues() {
        boolean rv = false;
        for(String  code : interfaceValues.keySet()) {
            String av = conf.getParameterByCode(code).getDeviceValue();
            if(!av.equals(interfaceValues.get(code))) rv = true;
        }
        return rv;
    }

    /**
     * Returns the reply without its "$>" prefix; any other reply throws.
     */
    public String sendComamnd(String cmd) throws Exception
    {
        String response = sendReceive(cmd);
        if (response.startsWith("$>")){
            response = response.substring(2);
        } else commandError(response, cmd);
        return response;
    }
    
    /**
     * A missing setting counts as enabled; otherwise the boolean resource decides.
     */
    private boolean readWriteUle(){
        String configValue = ARes.getString("readWriteUle", null);
        if(configValue==null) return true;
        boolean readWriteUle = ARes.getBoolean("readWriteUle");
        return readWriteUle;
    }
    /**
     * Service mode is entered even when ULE is disabled, and "" is returned then. Otherwise the
     * text after "$>" of the "$u" reply is passed to UleParameter.readUle.
     */
    public String readULE() throws Exception
    {
        enterConfig();
        boolean readWriteUle = readWriteUle();
        if(!readWriteUle) return("");
        String uleCmd = "";
        String response = sendReceive("$u");
        if (response.startsWith("$>")){
            uleCmd = response.substring(2);
        } else commandError(response, "$u");
        String ule = UleParameter.readUle(uleCmd);
        return ule;
    }

    /**
     * Each command from UleParameter must be answered exactly "$>"; the first failure throws and
     * the later commands are not sent.
     */
    public void writeULE(String ule) throws Exception
    {
        enterConfig();
        if(!readWriteUle()) return;
        List cmdList = UleParameter.getUleCmdList(ule);
        for(Iterator it1 = cmdList.iterator(); it1.hasNext();) {
            String uleCmd = (String)it1.next();
            String response = sendReceive(uleCmd);
            if(!response.equals("$>"))
                commandError(response, uleCmd);
        }
    }

    /**
     * Formats the localized message with the command as argument 0 and the reply as argument 1.
     */
    private void commandError(String response, String cmd) throws SmartException {
        Object[] arguments = new Object[] {cmd, response};
        String text = MessageFormat.format(LRes.getString("ERROR_RESPONSE_TO_CMD"), arguments);
        throw new SmartException(text);
    }

    private void _wait() {
        try {
            Thread.sleep(500);
        } catch( InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on its own over COM1 at 9600: sends "$*$!", clears input, enters service mode with
     * "$S", switches to 115200, sends four "$U" commands checking each reply, then "$R"; the
     * finally block ends the JVM either way.
     */
    public static void main(String[] argv) throws Exception {
        try {
            log.debug("START");
            Connection connection = Connection.get("RS232:COM1:9600:N:8:1");
            connection.setMuseo(true);

            String tx = "$*$!";
            String respone = connection.sendReceive(tx);
            System.out.println(tx+": "+respone);
            connection.clearRx();
            tx = "$S";
            respone = connection.sendReceive(tx);
            System.out.println(tx+": "+respone);
            String newConLine = ConnectionLine.setSpeed(connection.getConnectionLine(), "115200");
            connection.setConnectionLine(newConLine);
            tx = "$U000000084E6F536300002020";

            respone = connection.sendReceive(tx);
            testResponse(respone);
            tx = "$U00000008554C453206660A0A";
            respone = connection.sendReceive(tx);
            testResponse(respone);
            tx = "$U000800200A0A0A0A0A0A0A0A0A0A0A0A0A0A0A0A0A0A0A7B0A6966284F5554312E446174";
            respone = connection.sendReceive(tx);
            testResponse(respone);
            
            tx = "$U0028002061547970653D3D22436F646533392226264F5554312E446174614C656E3D3D31";
            respone = connection.sendReceive(tx);
            testResponse(respone);

            connection.sendReceive("$R");
            System.exit(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            System.exit(0);
        }
    }

    
    
    static void testResponse(String response) {
        if (!response.equals("$>"))
            System.err.println("ERROR: " + response);
        else
            System.out.println("OK: " + response);
    }
}
