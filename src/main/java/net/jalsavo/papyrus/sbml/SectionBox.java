/*
 * Box for a section; it adds nothing to Box beyond its native handle.
 */
package net.jalsavo.papyrus.sbml;

public class SectionBox extends Box {

    protected SectionBox(long nativeBox) {
        super(nativeBox);
    }
}
