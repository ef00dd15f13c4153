/*
 * Sends a file as an email attachment through Apache Commons Email. Recipients and texts come
 * either from a SendInfos object or from explicit arguments, and every send error propagates to
 * the caller.
 */
package it.smart.util;

import it.smart.swing.addressbook.SendInfos;
import it.smart.swing.util.AppPreference;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.MultiPartEmail;

public class EmailUtil {

    public static void sendFile(String file, String fileName, SendInfos si) throws Exception {
        MultiPartEmail email = new MultiPartEmail();
        email.setHostName(si.getSmtp());
        email.setFrom(si.getFromEmail(), si.getFromName());

        // Each key of the map becomes a recipient address; the map values are not read here.
        HashMap<String, String> tos = si.getHashTos();
        for (String address : tos.keySet()) {
            email.addTo(address);
        }
        // A blank subject or message falls back to the attachment name.
        if (si.getSubj().trim().length() == 0) {
            email.setSubject(fileName);
        } else {
            email.setSubject(si.getSubj());
        }
        if (si.getMessage().trim().length() == 0) {
            email.setMsg(fileName);
        } else {
            email.setMsg(si.getMessage());
        }
		
		AppPreference pref = AppPreference.get();
        String username = pref.getProperty("sendMail.username", "");
        username=username.trim();
		String password = pref.getProperty("sendMail.password", "");
        password=password.trim();
		// SMTP login is set only when a username is stored in the preferences, and the password
		// may be empty.
		if(StringUtils.isNotBlank(username)){
			email.setAuthentication(username, password);
		}
		
		EmailAttachment attachment=new EmailAttachment();
		// The path locates the file to attach, while the name is what recipients see.
		attachment.setPath(file);
		attachment.setName(fileName);
		attachment.setDisposition(EmailAttachment.ATTACHMENT);
		email.attach(attachment);        

        email.send();

    }

    public static void sendFile(String file, String fileName, String subj,
            String from, String fromName, String to, String toName, String smtp, String msg) throws Exception {
        MultiPartEmail email = new MultiPartEmail();
        email.setHostName(smtp);
        email.setFrom(from, fromName);
        email.addTo(to, toName);
        email.setSubject(subj);
        email.setMsg(msg);

        EmailAttachment attachment = new EmailAttachment();
        attachment.setPath(file);
        attachment.setName(fileName);
        attachment.setDisposition(EmailAttachment.ATTACHMENT);
        email.attach(attachment);
        email.send();

    }

    /**
     * Uses the file path as the attachment name too, and each address as its own display name.
     */
    public static void sendFile(String file, String subj, String from,
            String to, String smtp, String msg) throws Exception {
        sendFile(file, file, subj, from, from, to, to, smtp, msg);
    }

}
