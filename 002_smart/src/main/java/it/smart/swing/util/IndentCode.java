/*
 * Re-indents brace-delimited text in one pass: it keeps a running depth of curly braces and, after
 * each line break, puts that many tabs before the first character of the next line.
 */
package it.smart.swing.util;

import it.smart.util.FileUtil;

import java.io.IOException;

/**
 * Classe utilizzata per l'indentazone del codice
 * <br>
 * 
 *
 */
public class IndentCode {
    /**
     * Builds c tabs by repeated concatenation; for zero or a negative count the loop does not run
     * and the result is empty.
     */
    private static String insertIndent(int c) {
        String indent = "";
        for (int i = 0; i < c; i++) {
            indent += "\t";
        }
        return indent;
    }

    /** indentazione del codice <br> */
    public static String indentCode(String t) {
        StringBuilder sb = new StringBuilder();

        int indentCount = 0;
        boolean newLine = false;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);

            // Depth changes before the indent is written, so a line starting with '}' is already
            // one level out.
            if (c == '{')
                indentCount++;
            else if (c == '}')
                indentCount--;

            if (c == '\r' || c == '\n') {
                newLine = true;
            } else if (newLine) {
                // A line starting with '{' has already raised the depth, so it is indented one
                // less to stay level with its header; for "if x\n{\nb" the '{' line gets no tab
                // and b gets one.
                if (c == '{')
                    sb.append(insertIndent(indentCount - 1));
                else
                    sb.append(insertIndent(indentCount));
                newLine = false;
            }
            // Every input character is kept, including any leading spaces or tabs, which end up
            // after the inserted tabs.
            sb.append(c);

        }
        return sb.toString();
    }

    /**
     * Reads a sample file, prints it, then prints the re-indented result.
     */
    public static void main(String[] args) throws IOException {
        String t = FileUtil.readFully("C:\\Documents and Settings\\jdoe\\Documenti\\Aladdin\\ule\\indent.ule");
        System.out.println(t);
        String ti = indentCode(t);
        System.out.println(ti);
    }
}
