/*
 * Resolves resources for a module inside a catalog by routing each call to one of two loaders: the
 * catalog's own loader, or a loader built for the module within that catalog. A name starting with
 * "~/" refers to the base catalog. Those two characters are cut off and the call goes to the base
 * loader; every other name goes to the module loader. Calls that take a path, URL or identifier
 * instead of a resource name go to the base loader, as does the image registry request.
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;

import java.io.InputStream;

import net.jalsavo.papyrus.PapyrusCatalogResourceLoader;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusImageRegistry;
import net.jalsavo.papyrus.PapyrusImageSpec;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.sbml.Size;

public class StoreModuleResourceLoader extends PapyrusResourceLoader
{
    /**
     * The catalog's own loader, taken at construction. It answers "~/" names and every path, URL,
     * icon, cover and registry call.
     */
    protected PapyrusResourceLoader mBaseLoader;
    /**
     * Loader created for the module named by moduleOID. It answers every name without the "~/"
     * prefix.
     */
    protected PapyrusResourceLoader mModuleLoader;

    ////////
    //
    // 初期化/解放
    //
    ////////

    public StoreModuleResourceLoader(StoreCatalog catalog, String moduleOID) {
        super();

        mBaseLoader = catalog.getResourceLoader();
        mModuleLoader = new PapyrusCatalogResourceLoader(catalog.getCatalog(), moduleOID);
    }

    //////
    //
    // data
    // ~/ 始まりはベースカタログと見なす
    // ~/ はずし、base loader のメソッドを利用する
    //
    //////

    @Override
    public String getDataPathWithName(String name) {
        // Example: "~/logo.png" reaches the base loader as "logo.png", while "logo.png" goes to
        // the module loader unchanged. A null name throws here before either loader is called.
        if (name.startsWith("~/")) return mBaseLoader.getDataPathWithName(name.substring(2));
        else return mModuleLoader.getDataPathWithName(name);
    }

    @Override
    public String getResourcePathWithName(String name) {
        if (name.startsWith("~/")) return mBaseLoader.getResourcePathWithName(name.substring(2));
        else return mModuleLoader.getResourcePathWithName(name);
    }

    //////
    //
    // サブフォルダ付き
    //
    //////

    @Override
    public String getDataPathWithName(String name, String folder) {
        // The folder passes through unchanged; only the name's prefix decides which loader
        // answers.
        if (name.startsWith("~/")) return mBaseLoader.getDataPathWithName(name.substring(2), folder);
        else return mModuleLoader.getDataPathWithName(name, folder);
    }

    @Override
    public String getResourcePathWithName(String name, String folder) {
        if (name.startsWith("~/")) return mBaseLoader.getResourcePathWithName(name.substring(2), folder);
        else return mModuleLoader.getResourcePathWithName(name, folder);
    }

    //////
    //
    // イメージ
    // ~/ 始まりはベースカタログと見なす
    // ~/ はずし、base loader のメソッドを利用する
    //
    //////

    @Override
    public void cacheImageForName(PapyrusImage aImage, String name, boolean landscape, boolean thumbnail) {
        // Caching uses the same prefix rule as lookup, so an image cached under "~/x" is later
        // found by cachedImageNamed("~/x") in the base loader.
        if (name.startsWith("~/")) mBaseLoader.cacheImageForName(aImage, name.substring(2), landscape, thumbnail);
        else mModuleLoader.cacheImageForName(aImage, name, landscape, thumbnail);
    }

    @Override
    public PapyrusImage cachedImageNamed(String name, boolean landscape, boolean thumbnail) {
        if (name.startsWith("~/")) return mBaseLoader.cachedImageNamed(name.substring(2), landscape, thumbnail);
        else return mModuleLoader.cachedImageNamed(name, landscape, thumbnail);
    }

    @Override
    public boolean downloadAppIconForIdentifier(String identifier) {
        // App icons and covers are looked up by identifier, not by resource name, so no prefix
        // check is made.
        return mBaseLoader.downloadAppIconForIdentifier(identifier);
    }

    @Override
    public boolean downloadCoverImageForIdentifier(String identifier) {
        return mBaseLoader.downloadCoverImageForIdentifier(identifier);
    }

    @Override
    public boolean downloadImageNamed(String name, boolean landscape, boolean thumbnail) {
        if (name.startsWith("~/")) return mBaseLoader.downloadImageNamed(name.substring(2), landscape, thumbnail);
        else return mModuleLoader.downloadImageNamed(name, landscape, thumbnail);
    }

    @Override
    public PapyrusImageRegistry getImageRegistry() {
        // Callers get the base loader's registry whatever loader their images came from.
        return mBaseLoader.getImageRegistry();
    }

    @Override
    public Size getSizeForImageNamed(String name, boolean landscape, boolean thumbnail) {
        if (name.startsWith("~/")) return mBaseLoader.getSizeForImageNamed(name.substring(2), landscape, thumbnail);
        else return mModuleLoader.getSizeForImageNamed(name, landscape, thumbnail);
    }

    @Override
    public InputStream getStreamWithContentsOfFile(String path) {
        // Paths and URLs are already resolved, so they skip the prefix rule and are read through
        // the base loader.
        return mBaseLoader.getStreamWithContentsOfFile(path);
    }

    @Override
    public InputStream getStreamWithContentsOfURL(Uri URL) {
        return mBaseLoader.getStreamWithContentsOfURL(URL);
    }

    @Override
    public String getStringWithContentsOfFile(String path) {
        return mBaseLoader.getStringWithContentsOfFile(path);
    }

    @Override
    public String getStringWithContentsOfURL(Uri URL) {
        return mBaseLoader.getStringWithContentsOfURL(URL);
    }

    @Override
    public PapyrusImage loadImageNamed(String name, boolean landscape, boolean thumbnail) {
        if (name.startsWith("~/")) return mBaseLoader.loadImageNamed(name.substring(2), landscape, thumbnail);
        else return mModuleLoader.loadImageNamed(name, landscape, thumbnail);
    }

    @Override
    public PapyrusImage loadThumbnailImageNamed(String name, boolean landscape, boolean thumbnail, Size size) {
        // The size and thumbnail flag pass unchanged to whichever loader the prefix selects.
        if (name.startsWith("~/")) return mBaseLoader.loadThumbnailImageNamed(name.substring(2), landscape, thumbnail, size);
        else return mModuleLoader.loadThumbnailImageNamed(name, landscape, thumbnail, size);
    }

    @Override
    public PapyrusImageSpec selectImageNamed(String name, boolean landscape, boolean thumbnail) {
        if (name.startsWith("~/")) return mBaseLoader.selectImageNamed(name.substring(2), landscape, thumbnail);
        else return mModuleLoader.selectImageNamed(name, landscape, thumbnail);
    }
}
