/*
 * Static HTTP helpers for the updater: every request goes through openURL, which asks getProxy for
 * a proxy and, when form data is given, writes it as the request body. postRequest returns the
 * whole reply as text, while saveFile and prepareSaveFile stream a named file from the server to
 * disk and unwrap gzip replies. The setProxy methods change JVM-wide system properties and the
 * default Authenticator, so they affect every later connection in the process.
 */
package it.smart.swing.updater;

import it.smart.util.LRes;
import it.smart.util.SmartException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang.StringUtils;

/**
 * HttpUtil
 */
public class HttpUtil
{
    /**
     * Prefix for every request body; name=value pairs are appended after it, each one preceded by
     * "&".
     */
    private static String baseReq = "";

    /**
     * With vars null the body is null, so openURL writes nothing; for example {directory=resource}
     * yields baseReq + "&directory=resource". Keys and values are cast to String and encoded
     * before the try, so a bad entry fails with its own exception, while any failure in connecting
     * or reading is replaced by a SmartException that carries only the UPD_KO message.
     */
    public static StringBuffer postRequest(final String url, final HashMap vars) throws Exception
    {
        String data = baseReq;

        if (vars != null)
            for (String varName : (Set<String>) vars.keySet())
                data += "&" + URLEncoder.encode(varName, "UTF-8") + "=" + URLEncoder.encode((String) vars.get(varName), "UTF-8");
        else
            data = null;
        try
        {
            HttpURLConnection conn = openURL(url, data);

            StringBuffer text = getText(conn);
            return text;
        }
        catch (Exception ex)
        {
            throw new SmartException(LRes.getString("UPD_KO"));
        }
    }

    /**
     * Reads with the platform default charset and drops line terminators, so a multi-line reply
     * comes back as one joined line.
     */
    public static StringBuffer getText(HttpURLConnection conn) throws Exception
    {
        // Get the response
        StringBuffer resp = new StringBuffer();
        BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String line;
        while ((line = rd.readLine()) != null)
        {
            resp.append(line);
        }
        rd.close();
        return resp;
    }


    /**
     * Copies in 128-byte chunks; the nested finally closes the input stream even if closing the
     * file throws.
     */
    public static void saveFile(final String url, final String fileName) throws Exception
    {
        Vector v = prepareSaveFile(url, fileName);
        InputStream is = (InputStream) v.get(0);
        FileOutputStream os = (FileOutputStream) v.get(1);

        int count = 0;
        byte bytes[] = new byte[128];
        try
        {
            while ((count = is.read(bytes, 0, bytes.length)) != -1)
            {
                os.write(bytes, 0, count);
            }
        }
        finally
        {
            try
            {
                os.close();
            }
            finally
            {
                is.close();
            }
        }
    }

    /**
     * Sends the file name as a "file" parameter, creates missing parent directories, opens and
     * truncates the target file, and wraps the input in a GZIPInputStream when the
     * Content-Encoding is gzip. The input is returned at index 0 and the output at index 1; the
     * caller owns both streams and must close them.
     */
    public static Vector prepareSaveFile(final String url, final String fileName) throws Exception
    {
        String data = baseReq;

        data += "&file=" + URLEncoder.encode(fileName, "UTF-8");

        HttpURLConnection conn = openURL(url, data);
        String contentEncoding = conn.getContentEncoding();

        InputStream is = conn.getInputStream();

        File fileNameF = new File(fileName);

        if (!fileNameF.exists() && fileNameF.getParentFile() != null)
            fileNameF.getParentFile().mkdirs();

        FileOutputStream os = new FileOutputStream(fileName);

        if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
            is = new GZIPInputStream(is);

        Vector v = new Vector();
        v.add(0, is);
        v.add(1, os);

        return v;
    }


    /**
     * A null argument leaves the existing property value in place.
     */
    public static void setProxy(String host, String port)
    {
        // set up a proxy, the Java way.
        Properties systemProperties = System.getProperties();
        if (host != null)
            systemProperties.setProperty("http.proxyHost", host);
        if (port != null)
            systemProperties.setProperty("http.proxyPort", port);
    }

    /**
     * The authenticator is installed only when the user name is non-empty.
     */
    public static void setProxy(String host, String port, String user, String pass)
    {
        setProxy(host, port);
        if (StringUtils.isNotEmpty(user))
        {
            Authenticator.setDefault(
                    new SimpleAuthenticator(user, pass));
        }
    }

    /**
     * Turns on system proxies before asking the default selector; only the first proxy in the
     * returned list is used, and null comes back when the list is empty.
     */
    public static Proxy getProxy(String urlName) throws Exception
    {
        System.setProperty("java.net.useSystemProxies", "true");

        List lp = ProxySelector.getDefault().select(new URI(urlName));

        for (Iterator iterator = lp.iterator(); iterator.hasNext(); )
        {
            Proxy proxy = (Proxy) iterator.next();
            return proxy;

        }
        return null;
    }

    /**
     * setDoOutput makes HttpURLConnection send the body as a POST; without data the connection
     * comes back unconnected, and the caller's first read issues the request.
     */
    public static HttpURLConnection openURL(String urlName, String data) throws Exception
    {
        // Send data to the server
        HttpURLConnection conn = null;

        URL url = new URL(urlName);
        Proxy proxy = getProxy(urlName);

        if (proxy != null)
            conn = (HttpURLConnection) url.openConnection();
        else
            conn = (HttpURLConnection) url.openConnection(proxy);

        if (data != null)
        {
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();
            wr.close();
        }
        return conn;
    }


    public static class SimpleAuthenticator extends Authenticator
    {

        private String username, password;

        public SimpleAuthenticator(String username, String password)
        {
            this.username = username;
            this.password = password;
        }

        protected PasswordAuthentication getPasswordAuthentication()
        {
            return new PasswordAuthentication(username, password.toCharArray());
        }
    }

    /**
     * Manual check: sets a proxy with credentials, fetches a page with no body, and prints the
     * reply or the stack trace.
     */
    public static void main(final String[] args)
    {
        final HashMap xMap = new HashMap();
        xMap.put("directory", "resource");
        try
        {
            setProxy("10.0.0.1", "3128", "PROXY_USER", "PROXY_PASSWORD");
            StringBuffer resp = postRequest("http://www.java.net/", null);

            System.out.println("Response: " + resp);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


}
