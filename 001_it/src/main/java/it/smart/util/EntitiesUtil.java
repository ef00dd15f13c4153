package it.smart.util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class EntitiesUtil {

    private static final int LONGEST_ENTITY = 10;
    private static final int SHORTEST_ENTITY = 4;

    static private HashMap entityToChar = null;

    static {
        try {
            InputStream is = EntitiesUtil.class.getResourceAsStream("/com/mindprod/entities/entitytochar.ser");
            ObjectInputStream ois = new ObjectInputStream(is);
            entityToChar = (HashMap) ois.readObject();
            ois.close();
        } catch (Exception e) {
            System.out.println("Missing entitytochar.ser " + e.getMessage() + "\n");
        }
    }

    /**
     * To strip entities from a string.
     */

    /** Strips possible entities from an HTML string */
    public static String stripEntities(String text) {
        if (text.indexOf('&') < 0) {
            return text; // no entities
        }

        final int originalTextLength = text.length();
        final StringBuffer sb = new StringBuffer(originalTextLength);
        for (int i = 0; i < originalTextLength; i++) {
            final int whereAmp = text.indexOf('&', i);
            if (whereAmp < 0) {
                sb.append(text.substring(i));
                break;
            }
            sb.append(text.substring(i, whereAmp));
            i = whereAmp;

            final String possEntity = text.substring(i + 1, Math.min(i + LONGEST_ENTITY, text.length()));
            char t = possEntityToChar(possEntity);
            if (t != '\u0000') {
                sb.append(t);
                final int whereSemi = possEntity.indexOf(";", 2);
                i += whereSemi + 1;
            } else {
                sb.append('&');
            }
        }
        return (sb.length() == originalTextLength) ? text : sb.toString();
    }

    public static String stripNbsp(String text) {
        return text.replace('\u00a0', ' ');
    }

    private static char possEntityToChar(String possEntity) {
        if (possEntity.length() < 3) {
            return '\u0000';
        }

        final int whereSemi = possEntity.indexOf(";", 2);
        if (whereSemi < 0) {
            return '\u0000';
        }

        return entityToChar(possEntity.substring(0, whereSemi));
    }

    /** given entity f, return corresponding unicode. Takes String. */
    protected static char entityToChar(String entity) {
        Character code;

        code = (Character) entityToChar.get(entity);
        if (code != null) {
            return code.charValue();
        }

        code = (Character) entityToChar.get(entity.toLowerCase());
        if (code != null) {
            return code.charValue();
        }

        if (entity.length() < 2) {
            return '\u0000';
        }

        try {
            switch (entity.charAt(0)) {
                case '#':
                    if (entity.charAt(1) == 'x' || entity.charAt(1) == 'X') {
                        return (char) Integer.parseInt(entity.substring(2), 16);
                    }
                    return (char) Integer.parseInt(entity.substring(1));
                case 'X':
                case 'x':
                    if (entity.charAt(1) != '#') {
                        return '\u0000';
                    }
                    if (entity.length() < 3) {
                        return '\u0000';
                    }
                    return (char) Integer.parseInt(entity.substring(2), 16);

                default:
                    return '\u0000';
            }
        } catch (NumberFormatException e) {
            return '\u0000';
        }
    }

    /**
     * To strip html tags from a string
     */

    /**
     * Removes HTML tags from input so only the plain text is outbut.
     *
     * @param html The string that needs slimming!
     * @return the slimmed-down string result.
     */
    public static String stripHTMLTags(String html) {
        final int numChars = html.length();
        final StringBuffer result = new StringBuffer(numChars);
        boolean inside = false;
        boolean lastCharSpace = false;
        for (int i = 0; i < numChars; i++) {
            final char c = html.charAt(i);
            if (c == '<') {
                inside = true;
            } else if (c == '>') {
                inside = false;
            } else {
                if (Character.isWhitespace(c)) {
                    if (!inside) {
                        if (!lastCharSpace) {
                            result.append(' ');
                            lastCharSpace = true;
                        }
                    }
                } else {
                    if (!inside) {
                        result.append(c);
                        lastCharSpace = false;
                    }
                }
            }
        }
        return result.toString();
    }

    /**
     * To strip html tags and entities from an html file (in-place).
     *
     * @throws java.io.IOException
     */
    static void stripFile(String filename) throws IOException {
        final File file = new File(filename);
        if (!file.exists()) {
            throw new IOException("missing file " + filename);
        }
        final File tempfile = createTempFile("temp", ".tmp", file);

        String big = readEntireFile(file);
        big = stripEntities(stripHTMLTags(big));
        FileUtil.writeEntireFile(tempfile, big);

        file.delete();
        if (file.exists()) {
            throw new IOException("Could not modify input file " + filename);
        }

        tempfile.renameTo(file);
    }

    /**
     * Reads the entire file into a String.
     *
     * @throws java.io.IOException
     */
    public static String readEntireFile(File fromFile) throws IOException {
        final int size = (int) fromFile.length();
        final FileReader fr = new FileReader(fromFile);
        final char[] ca = new char[size];
        final StringBuffer sb = new StringBuffer(size);
        int charsRead;
        while ((charsRead = fr.read(ca)) > 0) {
            sb.append(ca, 0, charsRead);
        }
        fr.close();
        return sb.toString();
    }

    /**
     * Create temporary file in the same directory as the one we are working on.
     *
     * @throws java.io.IOException
     */
    public static File createTempFile(String prefix, String suffix, File near) throws IOException {
        if (near != null) {
            if (near.isDirectory()) {
                return File.createTempFile(prefix, suffix, near);
            }

            if (near.isFile()) {
                final String parent = near.getParent();
                if (parent != null) {
                    final File dir = new File(parent);
                    if (dir.isDirectory()) {
                        return File.createTempFile(prefix, suffix, dir);
                    }
                }
            }
        }
        return File.createTempFile(prefix, suffix);
    }

    /**
     * To insert/replace entities in an html string allow to use nobrake
     */

    /**
     * Inserts the &nbsp; entity into the text, substituting a space character
     * with &nbsp;.
     *
     * @param text The text that going to be formated for nobrake.
     * @return the slimmed-down string result.
     */

    public static String insertNbsp(String text) {
        final int n = text.length();

        //count spaces
        int spaces = 0;
        for (int i = 0; i < n; i++) {
            final char c = text.charAt(i);
            if (c == ' ') {
                spaces++;
            }
        }

        if (spaces == 0) {
            return text; // no need to create new string
        }

        final StringBuffer sb = new StringBuffer(n + (spaces * 5)); // guess 5 extra chars in entity
        for (int i = 0; i < n; i++) {
            final char c = text.charAt(i);
            if (c == ' ') {
                sb.append("&nbsp;");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * To insert/replace entities in an html string.
     */

    /** Inserts HTML entities into a string to display literally */
    public static String insertEntities(String text) {
        final int originalTextLength = text.length();

        final StringBuffer sb = new StringBuffer(originalTextLength * 110 / 100); // guess 10% extra for chars in entity
        int charsToAppend = 0;
        for (int i = 0; i < originalTextLength; i++) {
            final char c = text.charAt(i);
            final String entity = charToEntity(c);
            if (entity == null) {
                charsToAppend++;
                continue;
            }
            if (charsToAppend != 0) {
                sb.append(text.substring(i - charsToAppend, i));
                charsToAppend = 0; // reset
            }
            sb.append(entity);
        }
        if (charsToAppend != 0) {
            sb.append(text.substring(originalTextLength - charsToAppend, originalTextLength));
        }
        return (sb.length() == originalTextLength) ? text : sb.toString();
    }

    /** Given a unicode UCS2 char f, return corresponding html entity.
     * Characters without a named entity get a numeric entity,
     * except characters below 127, for which null is returned.
     */
    protected static String charToEntity(char c) {
        switch (c) {
            /* Syntax entities */
            case '"':
                return "&quot;";
            case '&':
                return "&amp;";
            case '<':
                return "&lt;";
            case '>':
                return "&gt;";
            /* Latin-1 entities */
            case '\u00A0':
                return "&nbsp;";
            case '\u00A1':
                return "&iexcl;";
            case '\u00A2':
                return "&cent;";
            case '\u00A3':
                return "&pound;";
            case '\u00A4':
                return "&curren;";
            case '\u00A5':
                return "&yen;";
            case '\u00A6':
                return "&brvbar;";
            case '\u00A7':
                return "&sect;";
            case '\u00A8':
                return "&uml;";
            case '\u00A9':
                return "&copy;";
            case '\u00AA':
                return "&ordf;";
            case '\u00AB':
                return "&laquo;";
            case '\u00AC':
                return "&not;";
            case '\u00AD':
                return "&shy;";
            case '\u00AE':
                return "&reg;";
            case '\u00AF':
                return "&macr;";
            case '\u00B0':
                return "&deg;";
            case '\u00B1':
                return "&plusmn;";
            case '\u00B2':
                return "&sup2;";
            case '\u00B3':
                return "&sup3;";
            case '\u00B4':
                return "&acute;";
            case '\u00B5':
                return "&micro;";
            case '\u00B6':
                return "&para;";
            case '\u00B7':
                return "&middot;";
            case '\u00B8':
                return "&cedil;";
            case '\u00B9':
                return "&sup1;";
            case '\u00BA':
                return "&ordm;";
            case '\u00BB':
                return "&raquo;";
            case '\u00BC':
                return "&frac14;";
            case '\u00BD':
                return "&frac12;";
            case '\u00BE':
                return "&frac34;";
            case '\u00BF':
                return "&iquest;";
            case '\u00C0':
                return "&Agrave;";
            case '\u00C1':
                return "&Aacute;";
            case '\u00C2':
                return "&Acirc;";
            case '\u00C3':
                return "&Atilde;";
            case '\u00C4':
                return "&Auml;";
            case '\u00C5':
                return "&Aring;";
            case '\u00C6':
                return "&AElig;";
            case '\u00C7':
                return "&Ccedil;";
            case '\u00C8':
                return "&Egrave;";
            case '\u00C9':
                return "&Eacute;";
            case '\u00CA':
                return "&Ecirc;";
            case '\u00CB':
                return "&Euml;";
            case '\u00CC':
                return "&Igrave;";
            case '\u00CD':
                return "&Iacute;";
            case '\u00CE':
                return "&Icirc;";
            case '\u00CF':
                return "&Iuml;";
            case '\u00D0':
                return "&ETH;";
            case '\u00D1':
                return "&Ntilde;";
            case '\u00D2':
                return "&Ograve;";
            case '\u00D3':
                return "&Oacute;";
            case '\u00D4':
                return "&Ocirc;";
            case '\u00D5':
                return "&Otilde;";
            case '\u00D6':
                return "&Ouml;";
            case '\u00D7':
                return "&times;";
            case '\u00D8':
                return "&Oslash;";
            case '\u00D9':
                return "&Ugrave;";
            case '\u00DA':
                return "&Uacute;";
            case '\u00DB':
                return "&Ucirc;";
            case '\u00DC':
                return "&Uuml;";
            case '\u00DD':
                return "&Yacute;";
            case '\u00DE':
                return "&THORN;";
            case '\u00DF':
                return "&szlig;";
            case '\u00E0':
                return "&agrave;";
            case '\u00E1':
                return "&aacute;";
            case '\u00E2':
                return "&acirc;";
            case '\u00E3':
                return "&atilde;";
            case '\u00E4':
                return "&auml;";
            case '\u00E5':
                return "&aring;";
            case '\u00E6':
                return "&aelig;";
            case '\u00E7':
                return "&ccedil;";
            case '\u00E8':
                return "&egrave;";
            case '\u00E9':
                return "&eacute;";
            case '\u00EA':
                return "&ecirc;";
            case '\u00EB':
                return "&euml;";
            case '\u00EC':
                return "&igrave;";
            case '\u00ED':
                return "&iacute;";
            case '\u00EE':
                return "&icirc;";
            case '\u00EF':
                return "&iuml;";
            case '\u00F0':
                return "&eth;";
            case '\u00F1':
                return "&ntilde;";
            case '\u00F2':
                return "&ograve;";
            case '\u00F3':
                return "&oacute;";
            case '\u00F4':
                return "&ocirc;";
            case '\u00F5':
                return "&otilde;";
            case '\u00F6':
                return "&ouml;";
            case '\u00F7':
                return "&divide;";
            case '\u00F8':
                return "&oslash;";
            case '\u00F9':
                return "&ugrave;";
            case '\u00FA':
                return "&uacute;";
            case '\u00FB':
                return "&ucirc;";
            case '\u00FC':
                return "&uuml;";
            case '\u00FD':
                return "&yacute;";
            case '\u00FE':
                return "&thorn;";
            case '\u00FF':
                return "&yuml;";
            /* HTML entities */
            case '\u0152':
                return "&OElig;";
            case '\u0153':
                return "&oelig;";
            case '\u0160':
                return "&Scaron;";
            case '\u0161':
                return "&scaron;";
            case '\u0178':
                return "&Yuml;";
            case '\u0192':
                return "&fnof;";
            case '\u02C6':
                return "&circ;";
            case '\u02DC':
                return "&tilde;";
            /* Greek */
            case '\u0391':
                return "&Alpha;";
            case '\u0392':
                return "&Beta;";
            case '\u0393':
                return "&Gamma;";
            case '\u0394':
                return "&Delta;";
            case '\u0395':
                return "&Epsilon;";
            case '\u0396':
                return "&Zeta;";
            case '\u0397':
                return "&Eta;";
            case '\u0398':
                return "&Theta;";
            case '\u0399':
                return "&Iota;";
            case '\u039A':
                return "&Kappa;";
            case '\u039B':
                return "&Lambda;";
            case '\u039C':
                return "&Mu;";
            case '\u039D':
                return "&Nu;";
            case '\u039E':
                return "&Xi;";
            case '\u039F':
                return "&Omicron;";
            case '\u03A0':
                return "&Pi;";
            case '\u03A1':
                return "&Rho;";
            case '\u03A3':
                return "&Sigma;";
            case '\u03A4':
                return "&Tau;";
            case '\u03A5':
                return "&Upsilon;";
            case '\u03A6':
                return "&Phi;";
            case '\u03A7':
                return "&Chi;";
            case '\u03A8':
                return "&Psi;";
            case '\u03A9':
                return "&Omega;";
            case '\u03B1':
                return "&alpha;";
            case '\u03B2':
                return "&beta;";
            case '\u03B3':
                return "&gamma;";
            case '\u03B4':
                return "&delta;";
            case '\u03B5':
                return "&epsilon;";
            case '\u03B6':
                return "&zeta;";
            case '\u03B7':
                return "&eta;";
            case '\u03B8':
                return "&theta;";
            case '\u03B9':
                return "&iota;";
            case '\u03BA':
                return "&kappa;";
            case '\u03BB':
                return "&lambda;";
            case '\u03BC':
                return "&mu;";
            case '\u03BD':
                return "&nu;";
            case '\u03BE':
                return "&xi;";
            case '\u03BF':
                return "&omicron;";
            case '\u03C0':
                return "&pi;";
            case '\u03C1':
                return "&rho;";
            case '\u03C2':
                return "&sigmaf;";
            case '\u03C3':
                return "&sigma;";
            case '\u03C4':
                return "&tau;";
            case '\u03C5':
                return "&upsilon;";
            case '\u03C6':
                return "&phi;";
            case '\u03C7':
                return "&chi;";
            case '\u03C8':
                return "&psi;";
            case '\u03C9':
                return "&omega;";
            case '\u03D1':
                return "&thetasym;";
            case '\u03D2':
                return "&upsih;";
            case '\u03D6':
                return "&piv;";
            /* Punctuation */
            case '\u2002':
                return "&ensp;";
            case '\u2003':
                return "&emsp;";
            case '\u2009':
                return "&thinsp;";
            case '\u200C':
                return "&zwnj;";
            case '\u200D':
                return "&zwj;";
            case '\u200E':
                return "&lrm;";
            case '\u200F':
                return "&rlm;";
            case '\u2013':
                return "&ndash;";
            case '\u2014':
                return "&mdash;";
            case '\u2018':
                return "&lsquo;";
            case '\u2019':
                return "&rsquo;";
            case '\u201A':
                return "&sbquo;";
            case '\u201C':
                return "&ldquo;";
            case '\u201D':
                return "&rdquo;";
            case '\u201E':
                return "&bdquo;";
            case '\u2020':
                return "&dagger;";
            case '\u2021':
                return "&Dagger;";
            case '\u2022':
                return "&bull;";
            case '\u2026':
                return "&hellip;";
            case '\u2030':
                return "&permil;";
            case '\u2032':
                return "&prime;";
            case '\u2033':
                return "&Prime;";
            case '\u2039':
                return "&lsaquo;";
            case '\u203A':
                return "&rsaquo;";
            case '\u203E':
                return "&oline;";
            case '\u2044':
                return "&frasl;";
            /* Currencies */
            case '\u20AC':
                return "&euro;";
            /* Symbols */
            case '\u2111':
                return "&image;";
            case '\u2118':
                return "&weierp;";
            case '\u211C':
                return "&real;";
            case '\u2122':
                return "&trade;";
            case '\u2135':
                return "&alefsym;";
            /* Arrows */
            case '\u2190':
                return "&larr;";
            case '\u2191':
                return "&uarr;";
            case '\u2192':
                return "&rarr;";
            case '\u2193':
                return "&darr;";
            case '\u2194':
                return "&harr;";
            case '\u21B5':
                return "&crarr;";
            case '\u21D0':
                return "&lArr;";
            case '\u21D1':
                return "&uArr;";
            case '\u21D2':
                return "&rArr;";
            case '\u21D3':
                return "&dArr;";
            case '\u21D4':
                return "&hArr;";
            /* Mathematical, Greek and Symbolic characters for HTML */
            case '\u2200':
                return "&forall;";
            case '\u2202':
                return "&part;";
            case '\u2203':
                return "&exist;";
            case '\u2205':
                return "&empty;";
            case '\u2207':
                return "&nabla;";
            case '\u2208':
                return "&isin;";
            case '\u2209':
                return "&notin;";
            case '\u220B':
                return "&ni;";
            case '\u220F':
                return "&prod;";
            case '\u2211':
                return "&sum;";
            case '\u2212':
                return "&minus;";
            case '\u2217':
                return "&lowast;";

            case '\u221A':
                return "&radic;";
            case '\u221D':
                return "&prop;";
            case '\u221E':
                return "&infin;";
            case '\u2220':
                return "&ang;";
            case '\u2227':
                return "&and;";
            case '\u2228':
                return "&or;";
            case '\u2229':
                return "&cap;";
            case '\u222A':
                return "&cup;";
            case '\u222B':
                return "&int;";
            case '\u2234':
                return "&there4;";
            case '\u223C':
                return "&sim;";
            case '\u2245':
                return "&cong;";
            case '\u2248':
                return "&asymp;";
            case '\u2260':
                return "&ne;";
            case '\u2261':
                return "&equiv;";
            case '\u2264':
                return "&le;";
            case '\u2265':
                return "&ge;";
            case '\u2282':
                return "&sub;";
            case '\u2283':
                return "&sup;";
            case '\u2284':
                return "&nsub;";
            case '\u2286':
                return "&sube;";
            case '\u2287':
                return "&supe;";
            case '\u2295':
                return "&oplus;";
            case '\u2297':
                return "&otimes;";
            case '\u22A5':
                return "&perp;";
            case '\u22C5':
                return "&sdot;";
            case '\u2308':
                return "&lceil;";
            case '\u2309':
                return "&rceil;";
            case '\u230A':
                return "&lfloor;";
            case '\u230B':
                return "&rfloor;";
            case '\u2329':
                return "&lang;";
            case '\u232A':
                return "&rang;";
            case '\u25CA':
                return "&loz;";
            case '\u2660':
                return "&spades;";
            case '\u2663':
                return "&clubs;";
            case '\u2665':
                return "&hearts;";
            case '\u2666':
                return "&diams;";
            default:
                if (c < 127) {
                    return null;
                }
                return "&#" + Integer.toString(c) + ";";
        }
    }

    public static String getHTMLBody(String s) {
        int startBodyPos = -1;
        int endBodyPos = -1;
        String toSearch = "BODY";
        final String upper = s.toUpperCase();
        startBodyPos = upper.indexOf("<" + toSearch);
        if (startBodyPos < 0) {
            toSearch = "HTML";
            startBodyPos = upper.indexOf("<" + toSearch);
            if (startBodyPos < 0)
                return s;
        }
        startBodyPos = upper.indexOf('>', startBodyPos);
        if (startBodyPos < 0)
            return s;
        endBodyPos = upper.lastIndexOf("</" + toSearch);
        if (endBodyPos < startBodyPos)
            return s;
        String HtmlNoBody = s.substring(startBodyPos + 1, endBodyPos);
        return HtmlNoBody.trim();
    }

    public static String clearHTML(String s) {
        if ((s == null)||(s.length()==0))
            return s;
        s = s.trim();
        if (s.length() == 0)
            return s;
        s = getHTMLBody(s);
        s = StringUtils.replace(s, "<p>", "");
        s = StringUtils.replace(s, "</p>", "<br>");
        if (s.endsWith("<br>"))
            s = s.substring(0,s.length()-4);
        return s;
    }

    /**
     * To insert entities into an html file (in-place).
     *
     * @throws java.io.IOException
     */
    static void insertEntitiesInFile(String filename) throws IOException {
        final File file = new File(filename);
        if (!file.exists()) {
            throw new IOException("missing file " + filename);
        }
        final File tempfile = createTempFile("temp", ".tmp", file);

        String big = readEntireFile(file);
        big = insertEntities(big);
        FileUtil.writeEntireFile(tempfile, big);

        file.delete();
        if (file.exists()) {
            throw new IOException("Could not modify input file " + filename);
        }

        tempfile.renameTo(file);
    }

    public static void main(String[] args) {
        String s = "<html>  <head>      </head>  <body>    <b>Introduzione</b>: Verdi L.<br>  </body></html>";
        String s2 = clearHTML(s);
        System.out.println(s2);
    }

}
