/*
 * Holds nine editable preference values as String bean properties for the dialog to bind to. The
 * constructor reads each value from the shared AppPreference instance, using an empty string when
 * a key is absent, and save writes all nine back under the same keys. The *_PROPERTY constants
 * serve as preference keys and, after getBeanName, as bean property names, so each constant must
 * match a getter/setter pair.
 */
package it.smart.swing.preferences;

import com.jgoodies.binding.beans.Model;

import it.smart.swing.util.AppPreference;

public class PrefsBean extends Model {

	/**
	 * Preference keys for the Email section; getBeanName maps each one to a property name by
	 * swapping the dot for an underscore, so sendMail.smtp becomes sendMail_smtp.
	 */
	public static final String SENDMAIL_FROMNAME_PROPERTY = "sendMail.fromName"; 
	public static final String SENDMAIL_FROMEMAIL_PROPERTY = "sendMail.fromEmail"; 
	public static final String SENDMAIL_SMTP_PROPERTY = "sendMail.smtp"; 
	public static final String SENDMAIL_USERNAME_PROPERTY = "sendMail.username"; 
	public static final String SENDMAIL_PASSWORD_PROPERTY = "sendMail.password"; 
	private String sendMail_fromName;
	private String sendMail_fromEmail;
	private String sendMail_smtp;
	private String sendMail_username;
	private String sendMail_password;
	
	/**
	 * The proxy keys already use underscores, so they work as property names without change.
	 */
	public static final String HTTP_PROXYHOST_PROPERTY = "http_proxyHost"; 
	public static final String HTTP_PROXYPORT_PROPERTY = "http_proxyPort"; 
	public static final String HTTP_PROXYUSER_PROPERTY = "http_proxyUser"; 
	public static final String HTTP_PROXYPASS_PROPERTY = "http_proxyPass"; 
	private String http_proxyHost;
	private String http_proxyPort;
	private String http_proxyUser;
	private String http_proxyPass;
	
	/**
	 * Kept from the constructor so that save writes to the same AppPreference instance the values
	 * were read from.
	 */
	private AppPreference pref;

	public PrefsBean(){
		pref = AppPreference.get();
		// The empty-string default means a missing key shows up as an empty field rather than
		// null.
		sendMail_fromName = pref.getProperty(SENDMAIL_FROMNAME_PROPERTY,"");
		sendMail_fromEmail = pref.getProperty(SENDMAIL_FROMEMAIL_PROPERTY,"");
		sendMail_smtp= pref.getProperty(SENDMAIL_SMTP_PROPERTY,"");
		sendMail_smtp= pref.getProperty(SENDMAIL_SMTP_PROPERTY,"");
		setSendMail_username(pref.getProperty(SENDMAIL_USERNAME_PROPERTY,""));
		setSendMail_password(pref.getProperty(SENDMAIL_PASSWORD_PROPERTY,""));
		
		http_proxyHost = pref.getProperty(HTTP_PROXYHOST_PROPERTY,"");
		http_proxyPort = pref.getProperty(HTTP_PROXYPORT_PROPERTY,"");
		http_proxyUser = pref.getProperty(HTTP_PROXYUSER_PROPERTY,"");
		http_proxyPass = pref.getProperty(HTTP_PROXYPASS_PROPERTY,"");	
		
	}
	
	public String getSendMail_fromName() {
		return sendMail_fromName;
	}

	public void setSendMail_fromName(String value) {
		this.sendMail_fromName = value;
	}

	public String getSendMail_fromEmail() {
		return sendMail_fromEmail;
	}

	public void setSendMail_fromEmail(String value) {
		this.sendMail_fromEmail = value;
	}

	public String getSendMail_smtp() {
		return sendMail_smtp;
	}

	public void setSendMail_smtp(String value) {
		this.sendMail_smtp = value;
	}
	
	public String getHttp_proxyHost() {
		return http_proxyHost;
	}
	
	public void setHttp_proxyHost(String value) {
		this.http_proxyHost = value;
	}
	
	public String getHttp_proxyPort() {
		return http_proxyPort;
	}
	
	public void setHttp_proxyPort(String value) {
		this.http_proxyPort = value;
	}
	
	public String getHttp_proxyUser() {
		return http_proxyUser;
	}
	
	public void setHttp_proxyUser(String value) {
		this.http_proxyUser = value;
	}
	
	public String getHttp_proxyPass() {
		return http_proxyPass;
	}
	
	public void setHttp_proxyPass(String value) {
		this.http_proxyPass = value;
	}
	
	/**
	 * Writes all nine values, including both passwords, under their keys; whether they reach
	 * storage depends on AppPreference.
	 */
	public void save(){
		pref.setProperty(SENDMAIL_FROMNAME_PROPERTY,getSendMail_fromName());
		pref.setProperty(SENDMAIL_FROMEMAIL_PROPERTY,getSendMail_fromEmail());
		pref.setProperty(SENDMAIL_SMTP_PROPERTY,getSendMail_smtp());
		pref.setProperty(SENDMAIL_USERNAME_PROPERTY,getSendMail_username());
		pref.setProperty(SENDMAIL_PASSWORD_PROPERTY,getSendMail_password());
		
		pref.setProperty(HTTP_PROXYHOST_PROPERTY,getHttp_proxyHost());
		pref.setProperty(HTTP_PROXYPORT_PROPERTY,getHttp_proxyPort());
		pref.setProperty(HTTP_PROXYUSER_PROPERTY,getHttp_proxyUser());
		pref.setProperty(HTTP_PROXYPASS_PROPERTY,getHttp_proxyPass());
	}
	
	/**
	 * The escaped pattern matches only a literal dot, since a bare "." regex would match every
	 * character; each match becomes an underscore.
	 */
	public String getBeanName(String property) {
		return property.replaceAll("\\.","_");
	}

	/**
	 * The username and password accessors sit apart from the others but are bound and saved in the
	 * same way.
	 */
	public String getSendMail_username() {
		return sendMail_username;
	}

	public void setSendMail_username(String sendMail_username) {
		this.sendMail_username = sendMail_username;
	}

	public String getSendMail_password() {
		return sendMail_password;
	}

	public void setSendMail_password(String sendMail_password) {
		this.sendMail_password = sendMail_password;
	}
}
