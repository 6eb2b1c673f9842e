/*
 * Picks the best-matching variant of a named image from a file list that a subclass supplies.
 * Matching uses a five-character target suffix built from the device's display metrics. The
 * constructor fixes slots 0, 1 and 4 once and then builds the sbml ImageRegistry. selectImage
 * fills the orientation and scale slots on a copy for each call and wraps any match in a
 * PapyrusImageSpec.
 */
package net.jalsavo.papyrus;

import android.util.DisplayMetrics;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.ImageRegistry;
import net.jalsavo.papyrus.sbml.ImageSpec;

public abstract class PapyrusImageRegistry {
    
    protected String mBasePath;
    /**
     * Shared template that is never written after construction; each selection works on its own
     * clone.
     */
    private final char[] mTargetSuffix = new char[5];
    protected ImageRegistry mImpl;
    
    public PapyrusImageRegistry(String basePath) {
        mBasePath = basePath;
        // The suffix is set up first. refreshImageList then calls enumerateImageFiles while the
        // object is still being constructed, before any subclass constructor body has run.
        initTargetSuffix();
        refreshImageList();
    }
    
    private void initTargetSuffix() {
        DisplayMetrics displayMetrics = BaseKit.getDisplayMetrics();
        PapyrusImage.Suffix suffix = new PapyrusImage.Suffix(displayMetrics);
        mTargetSuffix[0] = suffix.screenSize;
        mTargetSuffix[1] = suffix.aspectRatio;
        // Slots 2 (orientation) and 3 (scale) are filled in per selection
        mTargetSuffix[4] = suffix.displayDensity;
    }
    
    public void addFileName(String filename) {
        mImpl.addFileName(filename);
    }
    
    protected abstract ArrayList<String> enumerateImageFiles();
    
    public String getBasePath() {
        return mBasePath;
    }
    
    /**
     * Replaces mImpl with a registry built only from the current enumerateImageFiles result.
     */
    public void refreshImageList() {
        ArrayList<String> filenames = enumerateImageFiles();
        String[] filenameArray = filenames.toArray(new String[filenames.size()]);
        mImpl = new ImageRegistry(filenameArray);
    }
    
    public PapyrusImageSpec selectImage(String imageName, boolean landscape, boolean retina) {
        // Cloning keeps the per-call slots out of the shared template. For example, landscape with
        // retina writes 'l' into slot 2 and '2' into slot 3. Returns null when the registry finds
        // no match.
        char[] targetSuffix = mTargetSuffix.clone();
        targetSuffix[2] = landscape ? 'l' : 'p';
        targetSuffix[3] = retina ? '2' : '1';
        ImageSpec spec = mImpl.selectImage(imageName, targetSuffix);
        if (spec != null) {
            return new PapyrusImageSpec(spec);
        } else {
            return null;
        }
    }

}
