/*
 * Lists the PNG and JPG images stored in the app assets below mBasePath, searching subfolders, for
 * the image registry. The public entry starts at the base with a null path, so returned paths are
 * relative to mBasePath.
 */
package net.jalsavo.papyrus;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusAssetImageRegistry extends PapyrusImageRegistry
{
    public PapyrusAssetImageRegistry(String path)
    {
        super(path);
    }

    private void enumerateImageFiles(AssetManager manager, ArrayList<String> list, String path)
    {
        String[] filenames;
        try {
            // An IOException from listing ends this folder's scan: entries found after the failure
            // are not added, while those already collected stay in the list.
            filenames = manager.list((path != null) ? BKString.getStringByAppendingPathComponent(mBasePath, path) : mBasePath);
            for (String filename : filenames) {
                String ext = BKString.getPathExtension(filename).toLowerCase();
                // Extensions are compared in lower case, so a.PNG counts; any other name is listed
                // again as a folder, so nested images are found at any depth.
                if (ext.equals("png") || ext.equals("jpg")) {
                    if (path != null) {
                        // Inside folder ch1, a.PNG is added as ch1/a.PNG; files at the top level
                        // are added by bare name.
                        String item = BKString.getStringByAppendingPathComponent(path, filename);
                        list.add(item);
                    } else {
                        list.add(filename);
                    }
                } else {
                    String folder = BKString.getStringByAppendingPathComponent(path, filename);
                    enumerateImageFiles(manager, list, folder);
                }
            }
        } catch (IOException e) {
        }
    }

    protected ArrayList<String> enumerateImageFiles()
    {
        AssetManager res = BaseKit.getAssetManager();
        ArrayList<String> list = new ArrayList<String>();
        enumerateImageFiles(res, list, null);
        return list;
    }

}
