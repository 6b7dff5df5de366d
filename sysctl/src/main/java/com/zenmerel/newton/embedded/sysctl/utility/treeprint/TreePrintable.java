/*
 * Lets objects render themselves through a TreePrinter; the default print writes the class name
 * and the hash in hex, and the helpers differ only in indent and line ending.
 */
package com.zenmerel.newton.embedded.sysctl.utility.treeprint;

public interface TreePrintable {

    default void print(TreePrinter tp) {
        tp.println("%s@%x", getClass().getName(), hashCode());
    }


    default String toFlat() {
        // An empty indent and a space as the line ending fold the tree onto one line.
        try (TreePrinter tp = new TreePrinter("", " ")) {
            tp.print(this);
            return tp.toString();
        }
    }

    default String toString(String space, String ending) {
        try (TreePrinter treePrinter = new TreePrinter(space, ending)) {
            treePrinter.print(this);
            return treePrinter.toString();
        }
    }

    default String toTree() {
        try (TreePrinter treePrinter = new TreePrinter()) {
            treePrinter.print(this);
            return treePrinter.toString();
        }
    }
}
