/*
 * Holds one photo's filename, caption and subcaption, and builds a list of them from numbered
 * object properties.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKString;

public class PapyrusPhotoItem {
    private String mFilename;
    private String mCaption;
    private String mSubcaption;

    public static ArrayList<PapyrusPhotoItem> getPhotoItemsWithHelper(PapyrusObjectHelper delegate) {
        ArrayList<PapyrusPhotoItem> photoList = new ArrayList<>();

        // Reads photo-1, photo-2 and so on until the first empty value. Each value must split on
        // ";" into exactly three pieces, trimmed into filename, caption and subcaption; values
        // with any other count are skipped without ending the scan. Example: "a.jpg; Title; Sub"
        // gives filename a.jpg, caption Title, subcaption Sub.
        for (int i = 1; ; ++i) {
            String noPhoto = delegate.valueForProperty("photo-" + i);

            if (noPhoto.length() == 0) {
                break;
            } else {
                ArrayList<String> pieces = BKString.getComponentsSeparatedByString(noPhoto, ";");

                if (pieces.size() == 3) {
                    PapyrusPhotoItem photoItem = new PapyrusPhotoItem();

                    photoItem.setFilename(pieces.get(0).trim());
                    photoItem.setCaption(pieces.get(1).trim());
                    photoItem.setSubcaption(pieces.get(2).trim());

                    photoList.add(photoItem);
                }
            }
        }

        return photoList;
    }

    public String getCaption() {
        return mCaption;
    }

    public String getFilename() {
        return mFilename;
    }

    public String getSubcaption() {
        return mSubcaption;
    }

    public void setCaption(String caption) {
        mCaption = caption;
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public void setSubcaption(String subcaption) {
        mSubcaption = subcaption;
    }
}
