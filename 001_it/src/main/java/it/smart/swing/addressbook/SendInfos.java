/*
 * Holds the recipients, sender, subject, SMTP host and message for one mail. The message defaults
 * to a single space when none is given. getHashTos turns the comma-separated recipient string into
 * a map whose keys are the distinct non-blank entries.
 */
package it.smart.swing.addressbook;

import java.util.HashMap;

public class SendInfos {

    String tos;
    String fromName;
    String fromEmail;
    String subj;
    String smtp;
    String message = " ";

    public SendInfos(String tos, String fromName, String fromEmail, String subj, String smtp) {
        this.tos = tos;
        this.fromName = fromName;
        this.fromEmail = fromEmail;
        this.subj = subj;
        this.smtp = smtp;
        this.message = " ";
    }
    
    public SendInfos(String tos, String fromName, String fromEmail, String subj, String smtp, String message) {
        this.tos = tos;
        this.fromName = fromName;
        this.fromEmail = fromEmail;
        this.subj = subj;
        this.smtp = smtp;
        this.message = message;
    }
    
    public String getTos() {
        return tos;
    }

    public HashMap getHashTos() {
        // Keys keep their surrounding spaces, so "a@x, b@y" yields "a@x" and " b@y". "a@x,a@x"
        // yields one key, and "" yields an empty map.
        String emails[] = tos.split(",");
        HashMap result = new HashMap();
        for (String e : emails) {
            if (e.trim().length() > 0) {
                result.put(e, "1");
            }
        }
        return result;
    }

    public String getFromName() {
        return fromName;
    }     

    public String getFromEmail() {
        return fromEmail;
    }     

    public String getSubj() {
        return subj;
    }

    public String getSmtp() {
        return smtp;
    }

    public String getMessage() {
        return message;
    }
}
