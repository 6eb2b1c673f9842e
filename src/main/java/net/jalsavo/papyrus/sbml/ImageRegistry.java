package net.jalsavo.papyrus.sbml;

import java.util.ArrayList;

/**
 * Chooses among the variants of an image file. A variant is named
 * "<name>[~<suffix>][@2x].<ext>", where each char of the suffix (screen size, aspect ratio,
 * orientation, page side count, density) must equal the wanted one or be universal ('u', '0').
 * The variant matching the most chars wins; "@2x" files are preferred when the wanted page side
 * count char is '2' and gives scale 2.
 */
public class ImageRegistry {
    private final ArrayList<String> mFileNames = new ArrayList<String>();

    public ImageRegistry(String[] fileNames) {
        if (fileNames != null) {
            for (String fileName : fileNames) {
                addFileName(fileName);
            }
        }
    }

    public void addFileName(String fileName) {
        if (fileName != null && !mFileNames.contains(fileName)) {
            mFileNames.add(fileName);
        }
    }

    public ImageSpec selectImage(String imageName, char[] targetSuffix) {
        if (imageName == null) {
            return null;
        }
        String wanted = stripExtension(imageName);
        boolean retina = targetSuffix != null && targetSuffix.length > 3 && targetSuffix[3] == '2';
        String best = null;
        int bestScore = -1;
        for (String fileName : mFileNames) {
            if (fileName.equals(imageName)) {
                return new ImageSpec(fileName, fileName.contains("@2x") ? 2.0f : 1.0f);
            }
            String stem = stripExtension(fileName);
            boolean is2x = stem.endsWith("@2x");
            if (is2x) {
                stem = stem.substring(0, stem.length() - 3);
            }
            String suffix = "";
            int tilde = stem.lastIndexOf('~');
            if (tilde >= 0) {
                suffix = stem.substring(tilde + 1);
                stem = stem.substring(0, tilde);
            }
            if (!stem.equals(wanted)) {
                continue;
            }
            int score = 0;
            boolean fits = true;
            for (int i = 0; i < suffix.length() && targetSuffix != null && i < targetSuffix.length; i++) {
                char c = suffix.charAt(i);
                if (c == targetSuffix[i]) {
                    score += 2;
                } else if (c != 'u' && c != '0') {
                    fits = false;
                    break;
                }
            }
            if (!fits) {
                continue;
            }
            if (is2x == retina) {
                score += 1;
            }
            if (score > bestScore) {
                bestScore = score;
                best = fileName;
            }
        }
        if (best == null) {
            return null;
        }
        return new ImageSpec(best, best.contains("@2x") ? 2.0f : 1.0f);
    }

    private static String stripExtension(String fileName) {
        int slash = fileName.lastIndexOf('/');
        int dot = fileName.lastIndexOf('.');
        return (dot > slash) ? fileName.substring(0, dot) : fileName;
    }
}
