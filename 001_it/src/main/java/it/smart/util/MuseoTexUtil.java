/*
 * Turns multi-line text into a list of commands, one per line, with everything from ';' or '#'
 * onward cut off and whitespace trimmed.
 */
package it.smart.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MuseoTexUtil {

    public static List getCmdList(String tex) throws Exception {
        List cmdList = new ArrayList();
        if (StringUtils.isNotBlank(tex)) {
            tex = tex.trim();
            // StringUtils.split drops empty tokens, so blank lines between commands produce no
            // entries.
            String[] linee = StringUtils.split(tex,"\n");
            for (int i = 0; i < linee.length; i++) {
                String string = linee[i];
                String cmd = stripComment(string, ";");
                cmd = stripComment(cmd, "#");
                if (cmd != null) cmdList.add(cmd);
            }
        }
        return cmdList;
    }

    private static String stripComment(String string, String comment) {
        String ret = null;
        if (string == null) return ret;
        int index = string.indexOf(comment);
        // A line that starts with the comment mark yields null and is skipped by getCmdList. For
        // example "go ;x" gives "go" and ";x" gives null.
        if (index==-1) ret = string.trim();
        else if (index > 0) {
            ret = string.substring(0, index).trim();
        }
        return ret;
    }


}
