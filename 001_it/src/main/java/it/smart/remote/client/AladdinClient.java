/*
 * A client that opens a TCP connection to a server on localhost, logs in with an INIT message, and
 * then sends tagged text requests, each of which comes back as a RemoteCommand parsed by
 * RemoteUtil. init must run first, because it creates the socket, reader and writer that every
 * other method uses, and it stores the session id that bye and configReport embed. Each request
 * method builds its message text, exchanges it through RemoteUtil, and records the reply in the
 * shared field rc. Commands that get two replies keep the first in rc1 and then read a second
 * reply into rc. bye sends the closing message and then closes the streams and the socket, so an
 * instance cannot be used again after it.
 */
package it.smart.remote.client;

import it.smart.remote.RemoteUtil;
import it.smart.remote.command.InitCommand;
import it.smart.remote.command.RemoteCommand;
import it.smart.util.ARes;
import it.smart.util.FileUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class AladdinClient{
	private Socket kkSocket = null;
    private PrintWriter out = null;
    private BufferedReader in = null;
    private String sessionId = null;
	/**
	 * Holds the first reply of a two-reply command; rc then receives the reply read after it.
	 */
	private RemoteCommand rc1;
	/**
	 * The latest final reply, overwritten by every request; callers wanting an earlier result must
	 * take the returned value before the next call.
	 */
	private RemoteCommand rc;
    
    public AladdinClient(){
    }

	/**
	 * Each demo thread builds its own client, so every connection has its own socket, streams and
	 * session id.
	 */
	public static void main(String[] args)throws Exception{
		Thread t0 = new Thread(){
            public void run(){
                AladdinClient ac = new AladdinClient();
                try{
                    ac.init();
                    String file = "C:\\Documents and Settings\\operator\\Documenti\\Aladdin\\XMLRemote2\\Tried2FlashCmdwStream.txt";
                    String message = FileUtil.readFully(file);
                    RemoteCommand rc = ac.sendMessage(message);
                    System.out.println(rc.toString());
                    ac.bye();
	            }catch(Exception ex){
	                ex.printStackTrace();
	            }
            }
        };
        t0.start();
		
		Thread t = new Thread(){
            public void run(){
                AladdinClient ac = new AladdinClient();
                try{
	                ac.init();
	                String file = "C:\\Documents and Settings\\operator\\Documenti\\Aladdin\\dfw_museo_error\\WCA-0174.dfw";
	                String strem = FileUtil.readFully(file);
	                int index = 0;
	                
	                // Drops everything before the descriptor marker; if the marker is absent,
	                // indexOf gives -1 and substring(-1) throws StringIndexOutOfBoundsException,
	                // which the catch below prints.
	                index = strem.indexOf("<!--DATALOGIC FW DESCRIPTOR VER. 1.0-->");
					strem = strem.substring(index);
	                System.out.println("\n-------------\nsessionId: "+ac.getSessionId()+"\n-------------\n");
	                RemoteCommand rc = ac.upgradeFirmware(strem, "COM1"); 
	                System.out.println(rc.toString());
	                ac.bye();
	            }catch(Exception ex){
	                ex.printStackTrace();
	            }

            }
        };
		
		Thread t1 = new Thread(){
            public void run(){
                AladdinClient ac = new AladdinClient();
                try{
	                ac.init();
	                System.out.println("\n-------------\nsessionId: "+ac.getSessionId()+"\n-------------\n");
	                RemoteCommand rc = ac.listPort();
	                System.out.println(rc.toString());
	                ac.bye();
	            }catch(Exception ex){
	                ex.printStackTrace();
	            }

            }
        };
        
	}
    
    public RemoteCommand getRC(){
        return this.rc;
    }
    
    public RemoteCommand getRC1(){
        return this.rc1;
    }
    
	public RemoteCommand init()throws Exception{
        try {
        	// The port comes from the "remotePort" setting, with 4440 passed as the fallback
        	// value.
        	int port = ARes.getInt("remotePort", 4440);
            kkSocket = new Socket("localhost", port);
            // Autoflush is on, so each println is sent at once rather than waiting in the buffer.
            out = new PrintWriter(kkSocket.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(kkSocket.getInputStream()));
        } catch (UnknownHostException e) {
            // A failed connection ends the whole JVM with status 1 instead of throwing, so callers
            // never see these exceptions.
            System.err.println("Don't know about host: localhost.");
            System.exit(1);
        } catch (IOException e) {
            System.err.println("Couldn't get I/O for the connection to: localhost.");
            System.exit(1);
        }
        
        String init = "<INIT>\nFactoryuser</INIT>\n";
        this.rc =RemoteUtil.sendReceiveMessage(in, out, init);
        InitCommand ic;
        // The session id is set only when the reply is an InitCommand; otherwise it stays null,
        // and StringBuilder.append then writes the text "null" into later SESSIONID tags.
        if(this.rc instanceof InitCommand){
            ic = (InitCommand)this.rc;
            this.setSessionId(ic.getValue("SESSIONID"));
        }
        return this.rc;
	}

    /**
     * The closing exchange happens before the streams close; an IOException while closing is
     * printed, not thrown, so the reply is still returned.
     */
    public RemoteCommand bye() throws Exception{
        StringBuilder sb = new StringBuilder();
        sb.append("<BYE>\n");
        sb.append("<SESSIONID>\n");
        sb.append(this.sessionId).append("</SESSIONID>\n");
        sb.append("</BYE>\n");
        this.rc =RemoteUtil.sendReceiveMessage(in, out, sb.toString());
        try{
            out.close();
            in.close();
            kkSocket.close();
        }catch(IOException ex){
             ex.printStackTrace();
        }
        return this.rc;
    }
    
    /**
     * cmd is inserted verbatim between the tags with no escaping, so it must already be well
     * formed; the server answers twice and only the second reply is returned.
     */
    public RemoteCommand scannerCommand(String cmd) throws Exception{
        StringBuilder sb = new StringBuilder();
        sb.append("<SENDSCANNERCOMMAND>\n");
        sb.append(cmd);
        sb.append("</SENDSCANNERCOMMAND>\n");

        this.rc1 =RemoteUtil.sendReceiveMessage(in, out, sb.toString());
        this.rc =RemoteUtil.getCommand(in);
        return this.rc;
    }
    
    public RemoteCommand configReport() throws Exception{
        StringBuilder sb = new StringBuilder();
        sb.append("<GETCONFIGREPORT>\n");
        sb.append("<SESSIONID>\n");
        sb.append(this.sessionId).append("</SESSIONID>\n");
        sb.append("</GETCONFIGREPORT>\n");
        
        this.rc =RemoteUtil.sendReceiveMessage(in, out, sb.toString());
        return this.rc;
    }
    
    /**
     * Two replies: the first is kept in rc1 and the second becomes the result.
     */
    public RemoteCommand readConfig() throws Exception{
        String message = "<DEVICEREADCONFIG/>";
        this.rc1 =RemoteUtil.sendReceiveMessage(in, out, message);
        this.rc =RemoteUtil.getCommand(in);
        return this.rc;
    }
    
    /**
     * stream goes verbatim inside STREAM, and port names the connection, for example "COM1" as
     * main passes; like other two-reply commands, it blocks until the second reply arrives.
     */
    public RemoteCommand upgradeFirmware(String stream, String port) throws Exception{
        StringBuilder sb = new StringBuilder(); 
        sb.append("<FIRMWAREUPGRADE>\n");
        sb.append("<FILEFORMAT>\nXML\n<STREAM>\n");
        sb.append(stream).append("</STREAM>\n");
        sb.append("</FILEFORMAT>\n");
        sb.append("<CONNECTION>\n");
        sb.append(port).append("</CONNECTION>\n");
        sb.append("</FIRMWAREUPGRADE>\n");
        this.rc1 =RemoteUtil.sendReceiveMessage(in, out, sb.toString());
        this.rc =RemoteUtil.getCommand(in);
        return this.rc;
    }
    
    /**
     * Writes the message as is, with no added tags, and reads one reply. The lock covers only the
     * write, so two threads sharing this client could still read each other's replies.
     */
    public RemoteCommand sendMessage(String message) throws Exception{
		synchronized(out){
            out.println(message);
        }
        this.rc =RemoteUtil.getCommand(in);
        return this.rc;
    }
    
    /**
     * stream is wrapped in FILEFORMAT and STREAM tags unchanged; the result is the second reply.
     */
    public RemoteCommand writeConfig(String stream) throws Exception{
        StringBuilder sb = new StringBuilder();
        sb.append("<DEVICEWRITECONFIG>\n");
		sb.append("<FILEFORMAT>\nXML\n<STREAM>\n").append(stream).append("</STREAM>\n");
		sb.append("</FILEFORMAT>\n");
        sb.append("</DEVICEWRITECONFIG>\n");

        this.rc1 =RemoteUtil.sendReceiveMessage(in, out, sb.toString());
        this.rc =RemoteUtil.getCommand(in);
        return this.rc;
    }
    
    /**
     * filename is sent as text for the server to resolve; it is not opened here.
     */
    public RemoteCommand loadConfig(String filename) throws Exception{
        StringBuilder sb = new StringBuilder();
        sb.append("<FILELOADDEVICECONFIG>\n");
		sb.append("<FILENAME>\n").append(filename).append("</FILENAME>\n");
        sb.append("</FILELOADDEVICECONFIG>\n");
        
        this.rc1 =RemoteUtil.sendReceiveMessage(in, out, sb.toString());
        this.rc =RemoteUtil.getCommand(in);
        return this.rc;
    }
    
    public RemoteCommand restoreDefault() throws Exception{
        String scanVersion = "<RESTOREDEFAULT/>";
        this.rc =RemoteUtil.sendReceiveMessage(in, out, scanVersion);
        return this.rc;
    }
    
    /**
     * A single exchange whose reply replaces rc.
     */
    public RemoteCommand connect(String device) throws Exception{
        StringBuilder sb = new StringBuilder();
        sb.append("<CONNECT>\n");
        sb.append("<DEVICENAME>\n");
        sb.append(device).append("</DEVICENAME>\n");
        sb.append("</CONNECT>\n");
        this.rc =RemoteUtil.sendReceiveMessage(in, out, sb.toString());
        
        return this.rc;
    }
    
    public RemoteCommand disconnect() throws Exception{
        this.rc.getValue("ITEM");
        // The message carries no session id or device name, only the empty DISCONNECT pair.
        StringBuilder sb = new StringBuilder();
        sb.append("<DISCONNECT>\n");
        sb.append("</DISCONNECT>\n");
        this.rc =RemoteUtil.sendReceiveMessage(in, out, sb.toString());
        
        return this.rc;
    }

    /**
     * Two replies; the second one is returned.
     */
    public RemoteCommand searchOne() throws Exception{
        String searchOne = "<SEARCHFORONE/>";
        this.rc1 =RemoteUtil.sendReceiveMessage(in, out, searchOne);
        this.rc =RemoteUtil.getCommand(in);
        return this.rc;
    }
    
    /**
     * The serial settings are fixed at 115200 baud, no parity, 8 data bits and 1 stop bit; only
     * the port name varies.
     */
    public RemoteCommand searchonConnection(String port) throws Exception{
        StringBuilder sb = new StringBuilder();
        sb.append("<SEARCHONCONNECTION>\n");
        sb.append("<CONNECTION>\n").append(port).append("\n");
        sb.append("</CONNECTION>\n");
        sb.append("<TYPE value=\"SERIAL\">\n");
        sb.append("<BAUD>\n").append("115200").append("</BAUD>\n");
        sb.append("<PARITY>\n").append("N\n").append("</PARITY>\n");
        sb.append("<DATABITS>\n").append("8").append("</DATABITS>\n");
        sb.append("<STOPBITS>\n").append("1").append("</STOPBITS>\n");
        sb.append("</TYPE>\n");
        sb.append("</SEARCHONCONNECTION>");

        this.rc1 =RemoteUtil.sendReceiveMessage(in, out, sb.toString());
        this.rc =RemoteUtil.getCommand(in);
        return this.rc;
    }
    
    /**
     * Two replies; the second one, kept in rc, is returned.
     */
    public RemoteCommand listPort() throws Exception{
        String listPort = "<LISTCOMMPORTS/>";
        this.rc1 =RemoteUtil.sendReceiveMessage(in, out, listPort);
        this.rc =RemoteUtil.getCommand(in);
        return this.rc;
    }
    
    /**
     * Used by searchAll to poll a running command by its id; each poll replaces rc.
     */
    private RemoteCommand status(String id) throws Exception{
        StringBuilder sb = new StringBuilder();
        sb.append("<STATUS>\n");
        sb.append("<COMMANDID>\n").append(id).append("</COMMANDID>\n");
        sb.append("</STATUS>\n");
        this.rc =RemoteUtil.sendReceiveMessage(in, out, sb.toString());
        return this.rc;
    }
    
    public RemoteCommand scanVersion() throws Exception{
        String scanVersion = "<GETSCANVERSION/>";
        this.rc =RemoteUtil.sendReceiveMessage(in, out, scanVersion);
        return this.rc;
    }
    
    public RemoteCommand modifiedParams() throws Exception{
        String message = "<GETMODIFIEDPARAMS/>";
        this.rc =RemoteUtil.sendReceiveMessage(in, out, message);
        return this.rc;
    }
    
    public RemoteCommand notDefaultParams() throws Exception{
        String message = "<GETNONDEFAULTPARAMS/>";
        this.rc =RemoteUtil.sendReceiveMessage(in, out, message);
        return this.rc;
    }
    
    /**
     *	Starts a search for all devices, polls its status and then stops it
     */
	public RemoteCommand searchAll() throws Exception{
        String searchAll = "<SEARCHFORALL/>";
        this.rc =RemoteUtil.sendReceiveMessage(in, out, searchAll);
        // The id is read once before the loop, because every status call overwrites rc.
        String id = this.rc.getIdRequest();
        // 25 polls 500 ms apart give at least 12.5 seconds of polling, plus the time of each round
        // trip. An interrupt is printed and the loop goes on.
        for(int i = 0; i< 25; i++){
            this.status(id);
            try{
                Thread.sleep(500);
            }catch(InterruptedException ex){
                ex.printStackTrace();
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<STOPCOMMAND>\n");
        sb.append("<COMMANDID>\n").append(id).append("</COMMANDID>\n");
        sb.append("</STOPCOMMAND>\n");
        // The stop request gets two replies; the second is left in rc and returned.
        this.rc =RemoteUtil.sendReceiveMessage(in, out, sb.toString());
        this.rc =RemoteUtil.getCommand(in);
        return this.rc;
    }
    
    /**
     *	SessionId setter
     */
    public void setSessionId(String sessionId){
        this.sessionId = sessionId;
    }
    
    /**
     *	SessionId getter
     */
    public String getSessionId(){
        return this.sessionId;
    } 
}
