package net.jalsavo.papyrus.sbml;

/**
 * The image file that ImageRegistry.selectImage picked for a name, with the scale given by its
 * "@2x" suffix (1 without one).
 */
public class ImageSpec {
    public String fileName;
    public float scale;

    public ImageSpec(String fileName, float scale) {
        this.fileName = fileName;
        this.scale = scale;
    }
}
