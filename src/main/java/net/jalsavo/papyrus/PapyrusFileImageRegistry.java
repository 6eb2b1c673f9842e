/*
 * Finds the image files under the registry's base path for PapyrusImageRegistry. It walks the
 * directory tree recursively and collects paths relative to the base. Any entry whose extension is
 * not png or jpg is treated as a subdirectory and searched in turn.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKString;

public class PapyrusFileImageRegistry extends PapyrusImageRegistry {

    @Override
    protected ArrayList<String> enumerateImageFiles() {
        ArrayList<String> result = new ArrayList<String>();
        enumerateImageFiles(result, null);
        return result;
    }

    /**
     * prefix is the path below mBasePath being searched, null at the top level, so results come
     * out as relative paths such as "a/b.png".
     */
    private void enumerateImageFiles(ArrayList<String> result, String prefix) {
        final String usePath;
        if (prefix != null)
            usePath = BKString.getStringByAppendingPathComponent(mBasePath, prefix);
        else
            usePath = mBasePath;
        String[] items = BKFileManager.getContentsOfDirectoryAtPath(usePath);
        // A null listing ends this branch quietly.
        if (items != null) {
            for (String item : items) {
                // Lower-casing the extension lets "PNG" and "Jpg" match as well.
                String extension = BKString.getPathExtension(item).toLowerCase();
                if (extension.equals("png") || extension.equals("jpg")) {
                    if (prefix != null)
                        result.add(BKString.getStringByAppendingPathComponent(prefix, item));
                    else
                        result.add(item);
                } else {
                    String childPrefix = BKString.getStringByAppendingPathComponent(prefix, item);
                    enumerateImageFiles(result, childPrefix);
                }
            }
        }
    }

    PapyrusFileImageRegistry(String basePath) {
        super(basePath);
    }

}
