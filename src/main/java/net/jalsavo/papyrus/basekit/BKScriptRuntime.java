/*
 * Builds JavaScript contexts and fills each with native globals: console logging, timers, file
 * inclusion, modules, an HTTP fetch that returns promises, string encoding, hashing, random bytes,
 * and bridges to storage, a document object and a keychain. A runtime owns one storage, document,
 * keychain and operation queue, and every context it creates shares them, so values stored by one
 * context are visible to the others. Storage lives in a directory under the library path, named by
 * the identifier when one is given. The protected scriptContext* methods do the native work behind
 * the globals, and subclasses can override them to change logging, exception handling, timers or
 * fetching.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.cryptokit.CKRandom;

import org.liquidplayer.javascript.JSContext;
import org.liquidplayer.javascript.JSException;
import org.liquidplayer.javascript.JSFunction;
import org.liquidplayer.javascript.JSValue;

public class BKScriptRuntime {
  /**
   * Shared by all runtimes; when true, each new context evaluates the bundled promise.js asset
   * before __internal_create_promise is defined.
   */
  private static boolean sUsesCustomPromise = true;

  private String mIdentifier;
  protected BKScriptStorage mStorage;
  protected BKScriptDocument mDocument;
  protected BKScriptKeychain mKeychain;
  protected OperationQueue mQueue;

  public BKScriptRuntime(String identifier) {
    // Example: with identifier "reader", storage lives at <library>/Runtime/reader; a null
    // identifier uses <library>/Runtime itself, which every other runtime with a null identifier
    // also uses.
    String basePath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), "Runtime");
    if (identifier != null) {
      basePath = BKString.getStringByAppendingPathComponent(basePath, identifier);
    }
    mIdentifier = identifier;
    mStorage = new BKScriptStorage(basePath);
    mDocument = new BKScriptDocument();
    mKeychain = new BKScriptKeychain();
    mQueue = new OperationQueue();
  }

  public BKScriptContext createContext(String basePath) {
    final BKScriptContext context = new BKScriptContext(this, basePath, mQueue);
    // Uncaught script errors go to scriptContextHandleException, which by default only prints the
    // stack trace.
    context.setExceptionHandler(new JSContext.IJSExceptionHandler() {
      @Override
      public void handle(JSException exception) {
        scriptContextHandleException(context, exception);
      }
    });
    context.property("__internal_console_log", new JSFunction(context, "function") {
      public void function(String message) {
        scriptContextWriteLogMessage((BKScriptContext)context, message);
      }
    });
    // The native logger must be installed before this script runs, because console.log forwards to
    // it; only the first argument is passed on, so extra arguments are dropped.
    context.evaluateScript("var console = { log: function(message) { __internal_console_log(message); } }");
    // timeout(seconds, handler) accepts fractional seconds; see
    // scriptContextPerformHandlerAfterDelay for when and where the handler runs.
    context.property("timeout", new JSFunction(context, "function") {
      public void function(final float seconds, final JSFunction handler) {
        scriptContextPerformHandlerAfterDelay((BKScriptContext)context, handler, seconds);
      }
    });
    if (sUsesCustomPromise) {
      // A missing asset is skipped without error, and scripts then use the engine's built-in
      // Promise.
      String promiseString = BKAssetManager.getStringWithContentsOfFile("BaseKit/promise.js");
      if (promiseString != null) {
        context.evaluateScript(promiseString);
      }
    }
    // scriptContextFetchURL creates its promises by calling this wrapper; Promise is looked up
    // when the wrapper runs, so it uses whatever promise.js installed.
    context.evaluateScript("var __internal_create_promise = function(executor) {return new Promise(executor);}");
    context.property("include", new JSFunction(context, "function") {
      private String getStringWithContentsOfFile(String filePath) {
        // Relative paths are read from the app's bundled assets, and absolute ones from the file
        // system.
        if (!filePath.startsWith("/")) {
          return BKAssetManager.getStringWithContentsOfFile(filePath);
        }
        return BKString.getStringWithContentsOfFile(filePath);
      }

      // Unless useAsIs is true, fileName is first joined to the context's base path: with base
      // path /data/app/scripts, include("a.js", false) reads the file /data/app/scripts/a.js,
      // while include("lib/a.js", true) reads the asset lib/a.js. The code runs in this context,
      // an unreadable file is ignored, and the call always returns null.
      public JSValue function(String fileName, boolean useAsIs) {
        String fileContents = getStringWithContentsOfFile(
          (!useAsIs) ?
          BKString.getStringByAppendingPathComponent(((BKScriptContext)context).getBasePath(), fileName) :
          fileName
        );
        if (fileContents != null) {
          context.evaluateScript(fileContents);
        }
        return null;
      }
    });
    context.property("require", new JSFunction(context, "function") {
      public JSValue function(String name) {
        // Only "crypto" resolves to a module, and each call wraps a new BKScriptCrypto; any other
        // name yields null.
        Object module = getModuleForName(name);
        if (module != null) {
          return new JSValue(context, module);
        }
        return null;
      }
    });
    context.property("fetch", new JSFunction(context, "function") {
      @SuppressWarnings("unchecked")
      private HashMap<String, Object> toDictionary(JSValue paramValue) {
        HashMap<String, Object> paramDict = null;
        // Options that are absent or are not an object become null rather than an empty
        // dictionary.
        if ((paramValue != null) && (paramValue.isObject())) {
          paramDict = JSValueUtils.toDictionary(paramValue.toObject());
        }
        return paramDict;
      }

      public JSValue function(String encodedURLString, JSValue paramValue) {
        String encodedString = BKString.getStringByAddingPercentEscapes(encodedURLString);
        Uri fetchURL = Uri.parse(encodedString);
        if (fetchURL != null) {
          HashMap<String, Object> paramDict = toDictionary(paramValue);
          // Returns the promise from scriptContextFetchURL; the request itself is started inside
          // that promise's executor.
          return scriptContextFetchURL((BKScriptContext)context, fetchURL, paramDict);
        }
        return null;
      }
    });
    context.property("encode", new JSFunction(context, "function") {
      public String function(String type, String input, String paramValue) {
        // Only the "html" type is recognized; any other type returns input unchanged, and
        // paramValue is never used.
        if (type.equals("html")) {
          return BKString.HTMLEncodedString(input);
        }
        return input;
      }
    });
    context.property("decode", new JSFunction(context, "function") {
      public String function(String type, String input, String paramValue) {
        // Mirrors encode: only "html" is decoded, and anything else is returned as given.
        if (type.equals("html")) {
          return BKString.HTMLDecodedString(input);
        }
        return input;
      }
    });
    context.property("hash", new JSFunction(context, "function") {
      public String function(String algorithm, String input) {
        // Only "md5" is supported; for any other algorithm the input string comes back as it is,
        // not hashed.
        if (algorithm.equals("md5")) {
          return BKString.md5String(input);
        }
        return input;
      }
    });
    context.property("random", new JSFunction(context, "function") {
      public ArrayList<Byte> function(int length) {
        return CKRandom.getDataWithLength(length);
      }
    });
    // These bridges wrap the runtime's shared objects, so every context from this runtime reads
    // and writes the same storage, document and keychain.
    context.property("storage", new BKScriptStorage.Bridge(context, mStorage));
    context.property("document", new BKScriptDocument.Bridge(context, mDocument));
    context.property("keychain", new BKScriptKeychain.Bridge(context, mKeychain));
    return context;
  }

  public String getIdentifier() {
    return mIdentifier;
  }

  /**
   * Subclasses can override this to offer more modules to require; the base version knows only
   * crypto.
   */
  protected Object getModuleForName(String name) {
    if (name.equals("crypto")) {
      return new BKScriptCrypto();
    }
    return null;
  }

  /**
   * Reads the "redirect" option, defaulting to "follow". The match is case-sensitive: "manual"
   * gives Manual and "error" gives Error, while "Manual" or any unknown value gives Follow.
   */
  protected BKFetchRequest.RedirectMode getRedirectModeForParams(HashMap<String, Object> params) {
    String mode = BKHashMap.getStringForKey(params, "redirect", "follow");
    if (mode.equals("manual")) {
      return BKFetchRequest.RedirectMode.Manual;
    } else if (mode.equals("error")) {
      return BKFetchRequest.RedirectMode.Error;
    }
    return BKFetchRequest.RedirectMode.Follow;
  }

  /**
   * Method and body are set only when given, so absent ones keep URLRequest's defaults. The body
   * string is encoded with the platform default charset, and each entry in the headers dictionary
   * becomes one header field.
   */
  protected URLRequest getRequestForURL(Uri fetchURL, HashMap<String, Object> params) {
    URLRequest request = new URLRequest();
    String method = BKHashMap.getStringForKey(params, "method");
    String body = BKHashMap.getStringForKey(params, "body");
    HashMap<String, String> headers = BKHashMap.getDictionaryForKey(params, "headers");
    request.setURL(fetchURL);
    if (method != null) {
      request.setHTTPMethod(method);
    }
    if (body != null) {
      request.setHTTPBody(body.getBytes());
    }
    HashMap<String, String> headerDict = BKHashMap.safeDictionary(headers);
    for (String key : headerDict.keySet()) {
      String value = headerDict.get(key);
      request.setValueForHTTPHeaderField(key, value);
    }
    return request;
  }

  /**
   * Empties storage and marks it altered; the empty state reaches disk only when synchronize is
   * called.
   */
  public void reset() {
    mStorage.clear();
  }

  /**
   * Each call creates one promise. The promise constructor runs the executor, which builds and
   * sends a single request; on completion the response resolves the promise or the error rejects
   * it, each passed as the only argument.
   */
  protected  JSValue scriptContextFetchURL(BKScriptContext scriptContext, final Uri fetchURL, final HashMap<String, Object> params) {
    JSFunction executor = new JSFunction(scriptContext, "function") {
      public void function(final JSValue resolve, final JSValue reject) {
        BKFetchRequest fetchRequest = new BKFetchRequest((BKScriptContext)context, getRequestForURL(fetchURL, params));
        fetchRequest.setRedirectMode(getRedirectModeForParams(params));
        fetchRequest.sendRequestWithHandler(new BKFetchRequest.CompletionHandler() {
          @Override
          public void onComplete(BKFetchResponse response, BKFetchError error) {
            // A null error means success; otherwise only the error is handed to the script.
            if (error == null) {
              ((BKScriptContext)context).callWithArguments(resolve, BKArrayList.getArrayWithObjects(new Object[]{response}));
            } else {
              ((BKScriptContext)context).callWithArguments(reject, BKArrayList.getArrayWithObjects(new Object[]{error}));
            }
          }
        });
      }
    };
    JSValue createPromiseObject = scriptContext.property("__internal_create_promise");
    JSValue promise = scriptContext.callWithArguments(createPromiseObject, BKArrayList.getArrayWithObjects(new Object[]{executor}));
    return promise;
  }

  protected void scriptContextHandleException(BKScriptContext context, JSException exception) {
    exception.printStackTrace();
  }

  /**
   * Schedules the delay from the main thread. The delay is seconds*1000 milliseconds truncated to
   * int (1.5 s gives 1500 ms, 0.0004 s gives 0). When it ends, the handler call goes to the
   * context through addOperation rather than running on the main thread, and the handler gets no
   * arguments.
   */
  protected void scriptContextPerformHandlerAfterDelay(final BKScriptContext context, final JSFunction handler, final float seconds) {
    BaseKit.performBlockOnMainThread(new Runnable() {
      public void run() {
        BaseKit.performBlockAfterDelay((int)(seconds * 1000f), new Runnable() {
          public void run() {
            Runnable operation = new Runnable() {
              public void run() {
                context.callWithArguments(handler, null);
              }
            };
            context.addOperation(operation);
          }
        });
      }
    });
  }

  /**
   * All console.log output goes to the Android debug log under the tag BKScriptRuntime.
   */
  protected void scriptContextWriteLogMessage(BKScriptContext context, String message) {
    Log.d("BKScriptRuntime", message);
  }

  /**
   * Writes storage to disk only if it changed since it was loaded or last saved.
   */
  public void synchronize() {
    mStorage.synchronize();
  }
}
