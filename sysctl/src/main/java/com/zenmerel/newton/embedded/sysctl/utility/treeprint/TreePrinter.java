/*
 * Builds indented text in a StringBuilder: lead is the current indent, and term, the ending plus
 * lead, replaces each inner newline so that multi-line text stays indented. Read toString before
 * close, which drops the buffer.
 */
package com.zenmerel.newton.embedded.sysctl.utility.treeprint;

public class TreePrinter implements AutoCloseable {

    private StringBuilder builder;

    private String ending;
    private String lead;
    private String space;
    private String term;

    public TreePrinter() {
        this("    ", "\n");
    }

    public TreePrinter(String space, String ending) {
        this.builder = new StringBuilder();
        this.space   = space;
        this.ending  = ending;
        this.lead    = "";
        this.term    = ending;
    }

    @Override
    public void close() {
        this.builder = null;
        this.lead    = null;
        this.space   = null;
        this.term    = null;
    }

    public void dedent() {
        // Throws if called more often than indent, since the end index goes negative.
        lead = lead.substring(0, lead.length() - space.length());
        term = ending + lead;
    }

    public void indent() {
        lead = lead + space;
        term = ending + lead;
    }

    public void print(String txt) {
        if (0 == txt.length())
            return;

        // Only a real newline triggers the indent, so with a space ending, as in toFlat, lead is
        // added at the start only.
        if (0 == builder.length() || '\n' == builder.charAt(builder.length() - 1))
            builder.append(lead);

        if (txt.charAt(txt.length() - 1) != '\n') {
            txt = txt.replace("\n", term);
            builder.append(txt);
        } else {
            // Example: a, newline, b, newline under a four-space lead becomes a, newline, four
            // spaces, b, then the ending.
            txt = txt.substring(0, txt.length() - 1);
            txt = txt.replace("\n", term);
            builder.append(txt);
            builder.append(ending);
        }
    }

    public void print(String fmt, Object... args) {
        print(String.format(fmt, args));
    }

    public void print(TreePrintable tp) {
        if (tp == null)
            print("null");
        else
            tp.print(this);
    }

    public void println(String fmt, Object... args) {
        print(String.format(fmt, args) + "\n");
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
