/*
 * Computes the size an image takes in a frame for a content mode. FIT scales the image to lie
 * wholly inside the bounds, FILL scales it to cover them, and any other mode takes the bounding
 * size. The aspect-ratio steps match those in ImageUtils, without the clamp to the image's own
 * size.
 */
package net.jalsavo.papyrus.basekit;

import android.graphics.Matrix;

import net.jalsavo.papyrus.sbml.Size;

public class MatrixUtils {

    public static void setScaleMode(Matrix matrix, Size imageSize, Size frameSize, BKView.BKContentMode contentMode) {
        getScaledSize(imageSize, frameSize, contentMode);
    }

    private static Size getScaledSize(Size boundingSize, Size imageSize, BKView.BKContentMode contentMode) {
        if(contentMode == BKView.BKContentMode.FIT)
            return getSizeAspectFit(boundingSize, imageSize);
        else if(contentMode == BKView.BKContentMode.FILL)
            return getSizeAspectFill(boundingSize, imageSize);
        else
            return boundingSize;
    }

    private static Size getSizeAspectFit(Size boundingSize, Size imageSize) {
        // A 200x100 image in 150x150 bounds has ratio 2, so matching heights gives width 300. That
        // is too wide, so it becomes 150 by 75. Aspect fill keeps 300x150 instead, which covers
        // the bounds.
        float aspectRatio = imageSize.width / imageSize.height;
        float scaledWidth = boundingSize.height * aspectRatio;
        float scaledHeight = boundingSize.height;

        if(scaledWidth > boundingSize.width) {
            scaledWidth = boundingSize.width;
            scaledHeight = scaledWidth / aspectRatio;
        }

        return new Size(scaledWidth, scaledHeight);
    }

    private static Size getSizeAspectFill(Size boundingSize, Size imageSize) {
        float aspectRatio = imageSize.width / imageSize.height;
        float scaledWidth = boundingSize.height * aspectRatio;
        float scaledHeight = boundingSize.height;

        if(scaledWidth < boundingSize.width) {
            scaledWidth = boundingSize.width;
            scaledHeight = scaledWidth / aspectRatio;
        }

        return new Size(scaledWidth, scaledHeight);
    }

}
