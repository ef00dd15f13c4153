/*
 * Base for every command exchanged with a remote client as XML through dom4j. The constructor
 * takes the parsed request and assigns a new id from a static counter. It keeps any non-blank
 * COMMANDID from the request as idRequest and takes the command name from the root's first child
 * element. Subclasses supply getImmediateResponse, which sendImmediateResponse writes to the
 * writer given to setIO. Subclasses with background work override startTask and stopTask, and
 * publish progress through the percent and named status fields that getStatus reports.
 */
package it.smart.remote.command;

import it.smart.remote.ClientSession;
import it.smart.remote.RemoteUtil;
import it.smart.remote.TaskComplete;

import java.io.BufferedReader;
import java.io.PrintWriter;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public abstract class RemoteCommand {

    protected static Category log = Category.getInstance("RemoteCommand");
    /**
     * Shared by every subclass. Ids are its decimal text, so the third command built gets "3".
     */
    public static int idLast = 0;
    protected String id;
    /**
     * The COMMANDID sent by the client, or null when it is blank or absent. StatusCommand and
     * StopCommand use it to name an earlier command.
     */
    protected String idRequest;
    protected String commandName = "";
    protected Document document;
    protected PrintWriter out = null;
    protected BufferedReader in = null;
    protected ClientSession clientSession;
    private String percentcomplete;
    private String namedstatus;

    /**
     * Leaves document null, commandName empty and id unassigned.
     */
    public RemoteCommand() {
    }

    public RemoteCommand(Document document) {
        this.document = document;
        idLast++;
        id = idLast + "";
        // COMMANDID is searched at any depth, so a nested element of that name also counts.
        String cid = getValue("COMMANDID");
        if (StringUtils.isNotBlank(cid)) {
            idRequest = cid;
        }
        // Requires the root to have at least one child element. For <REQ><CONNECT/></REQ> the name
        // becomes CONNECT.
        Element root = document.getRootElement();
        Element element = (Element)root.elementIterator().next();
        commandName = element.getQualifiedName();
    }

    public String getMessage() {
        String text = document.asXML();
        return text;
    }

    public void setIO(BufferedReader in, PrintWriter out) {
        this.out = out;
        this.in = in;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdRequest() {
        return idRequest;
    }

    public void setIdRequest(String statusRequest) {
        this.idRequest = statusRequest;
    }

    /**
     * The XPath //name picks the first element with that name at any depth. Its text is trimmed,
     * and null means there is no such element.
     */
    public String getValue(String element) {
        Node node = document.selectSingleNode("//" + element);
        if (node != null) {
            String t = node.getText();
            return t.trim();
        }
        return null;
    }

    /**
     * Unlike getValue, this returns the element's own markup, including its tags and children,
     * untrimmed.
     */
    public String getXMLValue(String element) {
        Node node = document.selectSingleNode("//" + element);
        if (node != null) {
            String t = node.asXML();
            return t;
        }
        return null;
    }

    public String getAtrribValue(String element, String attrib) {
        Node node = document.selectSingleNode("//" + element);
        if (node != null) {
            // dom4j's valueOf gives an empty string for a missing attribute, so null is returned
            // only when the element itself is absent.
            return node.valueOf("@" + attrib).trim();
        }
        return null;
    }

    @Override
    public String toString() {
        return getMessage();
    }

    protected abstract String getImmediateResponse();

    /**
     * Example: command CONNECT with id 7 yields <CONNECT>, <ACK/>, <COMMANDID> holding 7, and
     * </CONNECT>, line by line.
     */
    protected String getStandardImmediateResponse() {
        String response = "<" + getCommandName() + ">\n"
                + "<ACK/>\n"
                + "<COMMANDID>\n" + getId() + "</COMMANDID>\n"
                + "</" + getCommandName() + ">";
        return response;
    }

    protected String getStandardImmediateResponseNack(String message) {
        // The message is placed in CDATA so that characters such as < stay text. A null message
        // appears as the text null.
        String response = "<" + getCommandName() + ">\n"
                + "<NACK/>\n"
                + "<MESSAGE>\n" + "<![CDATA[" + message + "]]>" + "</MESSAGE>\n"
                + "<COMMANDID>\n" + getId() + "</COMMANDID>\n"
                + "</" + getCommandName() + ">";
        return response;
    }

    public void sendImmediateResponse()
            throws Exception {
        // The writer comes from setIO, which must be called before this.
        RemoteUtil.sendMessage(out, getImmediateResponse());
    }

    public String getStatus() {
        // Both progress fields are null until a subclass sets them, and then print as null.
        String status = "<STATUS>\n"
                + "<COMMANDID>\n" + getId() + "</COMMANDID>\n"
                + "<PERCENTCOMPLETE>\n" + getPercentcomplete() + "</PERCENTCOMPLETE>\n"
                + "<NAMEDSTATUS>\n" + getNamedstatus() + "</NAMEDSTATUS>\n"
                + "</STATUS>";
        return status;
    }

    /**
     * Does nothing by default. Subclasses with background work override this and stopTask.
     */
    public void startTask(TaskComplete tc) {
    }

    public void stopTask(TaskComplete tc) {
    }

    public String getPercentcomplete() {
        return percentcomplete;
    }

    public void setPercentcomplete(String percentcomplete) {
        this.percentcomplete = percentcomplete;
    }

    public String getNamedstatus() {
        return namedstatus;
    }

    public void setNamedstatus(String namedstatus) {
        this.namedstatus = namedstatus;
    }

    /**
     * @return the commandName
     */
    public String getCommandName() {
        return commandName;
    }

    /**
     * @param commandName the commandName to set
     */
    public void setCommandName(String commandName) {

        this.commandName = commandName;

    }

    /**
     * @return the clientSession
     */
    public ClientSession getClientSession() {
        return clientSession;
    }

    /**
     * @param clientSession the clientSession to set
     */
    public void setClientSession(ClientSession clientSession) {
        this.clientSession = clientSession;
    }
}
