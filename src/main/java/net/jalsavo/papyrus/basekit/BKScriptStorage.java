/*
 * Keeps a script-visible key/value map in memory and persists it to storage.xml in its base
 * directory. The map is loaded once at construction; setValueForKey and clear mark it altered, and
 * synchronize writes it through the shared asynchronous writer only when altered. Every read and
 * write locks on the map itself. The nested Bridge exposes clear, synchronize and value to
 * scripts, and value either stores or reads depending on whether a value is passed.
 */
package net.jalsavo.papyrus.basekit;

import java.util.HashMap;

import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;

public class BKScriptStorage implements BKScriptStorageExport {
  /**
   * Dirty flag: set on every change and cleared on load or save; synchronize skips writing while
   * it is false.
   */
  protected boolean mDataAltered;
  protected HashMap<String, Object> mDataDict;

  public void clear() {
    synchronized (mDataDict) {
      // The map is cleared rather than replaced, so the object used as the lock stays the same.
      mDataDict.clear();
      mDataAltered = true;
    }
  }

  public void synchronize() {
    synchronized (mDataDict) {
      if (mDataAltered) {
        saveData();
      }
    }
  }

  public void clear(BKScriptContext context) {
    clear();
  }

  public void synchronize(BKScriptContext context) {
    synchronize();
  }

  private String mBasePath;

  public BKScriptStorage(String basePath) {
    mBasePath = basePath;
    // The directory is created first if it does not already exist.
    if (!BKFileManager.directoryExistsAtPath(basePath)) {
      BKFileManager.createDirectoryAtPath(basePath, true);
    }
    loadData();
  }

  protected String getPathForDataFile() {
    return BKString.getStringByAppendingPathComponent(mBasePath, "storage.xml");
  }

  public Object getValueForKey(String key) {
    synchronized (mDataDict) {
      return mDataDict.get(key);
    }
  }

  protected void loadData() {
    @SuppressWarnings("unchecked")
    HashMap<String, Object> dataDict = BKHashMap.getDictionaryWithContentsOfFile(getPathForDataFile());
    // If no dictionary can be read, an empty map is used, so the lock and lookups always have a
    // map.
    mDataDict = (dataDict != null) ? dataDict :  new HashMap<>();
    mDataAltered = false;
  }

  protected void saveData() {
    BKAsyncWriter.getSharedWriter().writeToFileWithObject(getPathForDataFile(), mDataDict);
    mDataAltered = false;
  }

  public Object scriptValueForKey(BKScriptContext context, String key, Object value) {
    // A non-null value is stored and null is returned; a null value means read. Passing null
    // therefore cannot remove a key: storage.value("k") just returns the current value.
    if (value != null) {
      setValueForKey(key, value);
      return null;
    } else {
      return getValueForKey(key);
    }
  }

  public void setValueForKey(String key, Object object) {
    synchronized (mDataDict) {
      mDataDict.put(key, object);
      mDataAltered = true;
    }
  }

  public static class Bridge extends JSObject implements BKScriptStorage.Export {
    private BKScriptStorage mStorage;

    public Bridge(BKScriptContext context, BKScriptStorage storage) {
      super(context, BKScriptStorage.Export.class);
      mStorage = storage;
    }

    /**
     * A missing script value stays null, which makes value() perform a read.
     */
    private Object toNative(JSValue scriptValue) {
      if (scriptValue != null) {
        return JSValueUtils.toNative(scriptValue);
      }
      return null;
    }

    @Override
    public void clear() {
      mStorage.clear((BKScriptContext)context);
    }

    @Override
    public void synchronize() {
      mStorage.synchronize((BKScriptContext) context);
    }

    @Override
    public Object value(String key, JSValue scriptValue) {
      return mStorage.scriptValueForKey((BKScriptContext) context, key, toNative(scriptValue));
    }
  }

  public interface Export {
    void clear();
    void synchronize();
    Object value(String key, JSValue scriptValue);
  }
}
