package net.jalsavo.papyrus;

import net.jalsavo.papyrus.sbml.ImageSpec;

/**
 * The image file chosen for a name and the scale of that file.
 */
public class PapyrusImageSpec {
    public String fileName;
    public float scale;

    public PapyrusImageSpec(ImageSpec spec) {
        fileName = spec.fileName;
        scale = spec.scale;
    }
}
