/*
 * Serves a catalog's files by searching three locations in order: the writable data directory, the
 * library resource directory and the bundled assets, stopping at the first hit. The library layer
 * is skipped whenever the catalog reports that it loaded its embedded asset copy. All three
 * sub-loaders are built once in the constructor from the catalog's paths, optionally narrowed to a
 * section subdirectory. Text lookups are cached; the data path builders bypass the sub-loaders and
 * join names onto the catalog's data path.
 */
package net.jalsavo.papyrus;

import java.io.InputStream;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusCatalogResourceLoader extends PapyrusResourceLoader {
    /**
     * Owning catalog, consulted on lookups for its embedded flag and data path.
     */
    private PapyrusCatalog mCatalog;
    private PapyrusResourceLoader mResourceLoader;
    private PapyrusResourceLoader mDataLoader;
    private PapyrusResourceLoader mAssetLoader;

    public PapyrusCatalogResourceLoader(PapyrusCatalog catalog, String section) {
        mCatalog = catalog;
        // Building the loaders calls the catalog's path getters, which create the data and
        // resource directories if they are missing.
        mResourceLoader = createResourceLoaderForCatalog(catalog, section);
        mDataLoader = createDataLoaderForCatalog(catalog, section);
        mAssetLoader = createAssetLoaderForCatalog(catalog, section);
    }

    protected PapyrusResourceLoader createAssetLoaderForCatalog(PapyrusCatalog catalog, String section) {
        String basePath = catalog.getAssetPath();

        if (section != null) {
            // With section "icons" the asset base becomes "<assetPath>/icons"; the data and
            // resource loaders below append the section the same way.
            basePath = BKString.getStringByAppendingPathComponent(basePath, section);
        }

        return new PapyrusAssetResourceLoader(basePath);
    }

    protected PapyrusResourceLoader createDataLoaderForCatalog(PapyrusCatalog catalog, String section) {
        String basePath = catalog.getDataPath();

        if (section != null) {
            basePath = BKString.getStringByAppendingPathComponent(basePath, section);
        }

        return new PapyrusFileResourceLoader(basePath);
    }

    protected PapyrusResourceLoader createResourceLoaderForCatalog(PapyrusCatalog catalog, String section) {
        String basePath = catalog.getResourcePath();

        if (section != null) {
            basePath = BKString.getStringByAppendingPathComponent(basePath, section);
        }

        return new PapyrusFileResourceLoader(basePath);
    }

    @Override
    public void discardCaches() {
        // Only the data layer's caches are discarded.
        mDataLoader.discardCaches();
    }

    @Override
    public String getDataPathWithName(String name) {
        // Joins directly onto the catalog data path without checking that the file exists, so the
        // result also serves as a target path for new files.
        return BKString.getStringByAppendingPathComponent(mCatalog.getDataPath(), name);
    }

    @Override
    public PapyrusImageRegistry getImageRegistry() {
        // Images are registered through the data layer's registry.
        return mDataLoader.getImageRegistry();
    }

    @Override
    public Size getSizeForImageNamed(String name, boolean svg, boolean expand) {
        Size size = null;

        // The first layer returning a non-null size wins; if all three return null, so does this
        // method.
        size = mDataLoader.getSizeForImageNamed(name, svg, expand);

        if (size == null) {
            if (!mCatalog.isEmbedded()) {
                size = mResourceLoader.getSizeForImageNamed(name, svg, expand);
            }
        }

        if (size == null) {
            size = mAssetLoader.getSizeForImageNamed(name, svg, expand);
        }

        return size;
    }

    @Override
    public InputStream getStreamWithContentsOfFile(String name) {
        InputStream inputStream = null;

        inputStream = mDataLoader.getStreamWithContentsOfFile(name);

        if (inputStream == null) {
            if (!mCatalog.isEmbedded()) {
                inputStream = mResourceLoader.getStreamWithContentsOfFile(name);
            }
        }

        if (inputStream == null) {
            inputStream = mAssetLoader.getStreamWithContentsOfFile(name);
        }

        return inputStream;
    }

    @Override
    public String getStringWithContentsOfFile(String name) {
        // Cached text is returned without touching any layer; only found contents are cached, so a
        // missing file is searched for again on every call.
        String contents = mTextCache.getTextForKey(name);

        if (contents == null) {
            contents = mDataLoader.getStringWithContentsOfFile(name);

            if (contents == null) {
                if (!mCatalog.isEmbedded()) {
                    contents = mResourceLoader.getStringWithContentsOfFile(name);
                }
            }

            if (contents == null) {
                contents = mAssetLoader.getStringWithContentsOfFile(name);
            }

            if (contents != null) {
                mTextCache.setTextForKey(name, contents);
            }
        }

        return contents;
    }

    @Override
    public String getDataPathWithName(String name, String section) {
        String basePath = BKString.getStringByAppendingPathComponent(mCatalog.getDataPath(), section);
        String path = BKString.getStringByAppendingPathComponent(basePath, name);

        // Creates the section directory so callers can write to the returned path straight away;
        // the file itself is not created.
        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        return path;
    }

    @Override
    protected String getUniqueKey() {
        // Identifies this loader by its catalog's identifier.
        return mCatalog.getIdentifier();
    }

    @Override
    public PapyrusImage loadImageNamed(String name, boolean svg, boolean expand) {
        PapyrusImage image = null;

        // This method checks the resource directory only when the catalog is not embedded.
        image = mDataLoader.loadImageNamed(name, svg, expand);

        if (image == null) {
            if (!mCatalog.isEmbedded()) {
                image = mResourceLoader.loadImageNamed(name, svg, expand);
            }
        }

        if (image == null) {
            image = mAssetLoader.loadImageNamed(name, svg, expand);
        }

        return image;
    }

    @Override
    public String getResourcePathWithName(String name) {
        // Same data, library, asset order as the other lookups, returning the first non-null path.
        String resourcePath = mDataLoader.getResourcePathWithName(name);

        if (resourcePath == null) {
            if (!mCatalog.isEmbedded()) {
                resourcePath = mResourceLoader.getResourcePathWithName(name);
            }
        }

        if (resourcePath == null) {
            resourcePath = mAssetLoader.getResourcePathWithName(name);
        }

        return resourcePath;
    }

    @Override
    public String getResourcePathWithName(String name, String section) {
        String resourcePath = null;

        resourcePath = mDataLoader.getResourcePathWithName(name, section);

        if (resourcePath == null) {
            if (!mCatalog.isEmbedded()) {
                resourcePath = mResourceLoader.getResourcePathWithName(name, section);
            }
        }

        if (resourcePath == null) {
            resourcePath = mAssetLoader.getResourcePathWithName(name, section);
        }

        return resourcePath;
    }

    @Override
    public PapyrusImageSpec selectImageNamed(String name, boolean usesMaxScale, boolean usesPrerenderedIcon) {
        PapyrusImageSpec imageSpec = null;

        // Takes the image spec from the first layer that has one, passing the scale and icon flags
        // through unchanged.
        imageSpec = mDataLoader.selectImageNamed(name, usesMaxScale, usesPrerenderedIcon);

        if (imageSpec == null) {
            if (!mCatalog.isEmbedded()) {
                imageSpec = mResourceLoader.selectImageNamed(name, usesMaxScale, usesPrerenderedIcon);
            }
        }

        if (imageSpec == null) {
            imageSpec = mAssetLoader.selectImageNamed(name, usesMaxScale, usesPrerenderedIcon);
        }

        return imageSpec;
    }

}
