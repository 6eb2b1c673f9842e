/*
 * Keeps the login session for the Alpaco integration on disk and forwards highlights, keywords and
 * reading progress to an AlpacoAgent. The constructor creates the base directory if needed,
 * registers itself as the agent's delegate and loads any saved session, so the agent reads the
 * current session back through getSessionForAlpacoAgent. A session comes from the query of an
 * incoming link in loginWithURL and is written to session.xml under the base path. logout deletes
 * that file and clears the in-memory copy, and isLoggedIn only reflects whether the in-memory copy
 * exists.
 */
package net.jalsavo.papyrus.venders.alpaco;

import android.net.Uri;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusHighlight;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.mybooks.MyBooksItem;

public class AlpacoStore implements AlpacoAgent.Delegate
{
    /**
     * Shared instance, created on the first call to getMainStore and returned on every later call.
     */
    private static AlpacoStore sMainStore;
    private String mBasePath;
    /**
     * Performs the uploads and asks this store for the session through the delegate callback.
     */
    private AlpacoAgent mAgent;
    /**
     * Current session; null means logged out, which is exactly what isLoggedIn reports.
     */
    private AlpacoSession mSession;

    public AlpacoStore(String basePath)
    {
        mBasePath = basePath;
        if (!BKFileManager.directoryExistsAtPath(mBasePath)) {
            BKFileManager.createDirectoryAtPath(mBasePath, true);
        }
        // The agent is created and its delegate set before the session loads, so its session
        // lookups go back to this store.
        mAgent = new AlpacoAgent();
        mAgent.setDelegate(this);
        // Runs after the directory check, so the session file sits in an existing directory.
        loadSession();
    }

    private void discardSession()
    {
        String path = getPathForSession();
        // Only the file is removed here; logout clears mSession separately.
        BKFileManager.removeItemAtPath(path);
    }

    public static AlpacoStore getMainStore()
    {
        if (sMainStore == null) {
            // The base path is the library directory with an Alpaco component appended, e.g.
            // <library>/Alpaco.
            String basePath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), "Alpaco");
            sMainStore = new AlpacoStore(basePath);
        }
        return sMainStore;
    }

    private String getPathForSession()
    {
        // E.g. a base path of /lib/Alpaco gives /lib/Alpaco/session.xml.
        return String.format("%s/%s", mBasePath, "session.xml");
    }

    private void loadSession()
    {
        String path = getPathForSession();
        HashMap<String, Object> dict = BKHashMap.getDictionaryWithContentsOfFile(path);
        // An empty dictionary leaves mSession null, so the store starts logged out.
        if (!dict.isEmpty()) {
            String code = BKHashMap.getStringForKey(dict, "code");
            String sid = BKHashMap.getStringForKey(dict, "sid");
            int jucha = BKHashMap.getNumberForKey(dict, "jucha").intValue();
            int chasi = BKHashMap.getNumberForKey(dict, "chasi").intValue();
            int jindo = BKHashMap.getNumberForKey(dict, "jindo").intValue();
            String validDate = (String)BKHashMap.getStringForKey(dict, "validDate");
            String systemType = BKHashMap.getStringForKey(dict, "systemType");
            String returnApp = BKHashMap.getStringForKey(dict, "returnApp");
            String retUrl = BKHashMap.getStringForKey(dict, "retUrl");
            String division = BKHashMap.getStringForKey(dict, "division");
            String seq = BKHashMap.getStringForKey(dict, "seq");
            // The keys here mirror the lowercase keys that saveSession writes.
            mSession = new AlpacoSession(code, sid, jucha, chasi, jindo, validDate, systemType, returnApp, retUrl, division, seq);
        }
    }

    private void saveSession()
    {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        // With no session nothing is written and an existing file is left as it is; removing the
        // file is the job of logout.
        if (mSession != null) {
            dict.put("code", mSession.getCode());
            dict.put("sid", mSession.getSid());
            dict.put("jucha", mSession.getJucha());
            dict.put("chasi", mSession.getChasi());
            dict.put("jindo", mSession.getJindo());
            dict.put("validDate", mSession.getValidDate());

            // The extra fields are only stored for system type "N"
            if (mSession.getSystemType() != null && mSession.getSystemType().equals("N")) {
                dict.put("systemType", mSession.getSystemType());
                dict.put("returnApp", mSession.getReturnApp());
                dict.put("retUrl", mSession.getRetUrl());
                dict.put("division", mSession.getDivision());
                dict.put("seq", mSession.getSeq());
            }

            String path = getPathForSession();
            BKHashMap.writeDictionaryToFile(dict, path);
        }
    }

    @Override
    public AlpacoSession getSessionForAlpacoAgent(AlpacoAgent agent)
    {
        return mSession;
    }

    public AlpacoSession getSession()
    {
        return mSession;
    }

    public boolean isLoggedIn()
    {
        return (mSession != null) ? true : false;
    }

    /**
     * Checks only for the "Code" and "Sid" parameters, the same two that loginWithURL() requires
     * before it creates a session. A link without a query has neither.
     */
    public boolean isValidURL(Uri url)
    {
        // A link without a query string cannot carry the parameters, so it is rejected before
        // parsing.
        if (url.getEncodedQuery() == null)
            return false;
        HashMap<String, Object> params = URLUtils.parseParams(url.getEncodedQuery());
        String code = BKHashMap.getStringForKey(params, "Code");
        String sid = BKHashMap.getStringForKey(params, "Sid");
        return (code != null && sid != null) ? true : false;
    }

    public void loginWithURL(Uri url)
    {
        // The capitalized query keys and the p_ prefixed keys are renamed to the lowercase keys
        // used in session.xml.
        HashMap<String, Object> params = URLUtils.parseParams(url.getEncodedQuery());
        String code = BKHashMap.getStringForKey(params, "Code");
        String sid = BKHashMap.getStringForKey(params, "Sid");
        int jucha = BKHashMap.getNumberForKey(params, "Jucha").intValue();
        int chasi = BKHashMap.getNumberForKey(params, "Chasi").intValue();
        int jindo = BKHashMap.getNumberForKey(params, "Jindo").intValue();
        String validDate = (String)BKHashMap.getStringForKey(params, "ValidDate");

        String systemType = BKHashMap.getStringForKey(params, "p_sys_type");
        String returnApp = BKHashMap.getStringForKey(params, "p_appyn");
        String retUrl = BKHashMap.getStringForKey(params, "p_domain");
        String division = BKHashMap.getStringForKey(params, "p_study_gubun");
        String seq = BKHashMap.getStringForKey(params, "p_crsseq");

        // Without both Code and Sid, any previous session is kept unchanged and nothing is saved.
        if (code != null && sid != null) {
            // Replaces any current session and persists it at once, so loadSession restores it on
            // the next start.
            mSession = new AlpacoSession(code, sid, jucha, chasi, jindo, validDate, systemType, returnApp, retUrl, division, seq);
            saveSession();
        }
    }

    public void logout()
    {
        // The file is deleted first; clearing mSession then makes isLoggedIn return false.
        discardSession();
        mSession = null;
    }

    public void saveHighlight(PapyrusHighlight highlight)
    {
        // These upload methods forward to the agent, which fetches the session through the
        // delegate callback.
        mAgent.saveHighlight(highlight);
    }

    public void saveMissionKeyword(String keyword, boolean isImportant)
    {
        mAgent.saveMissionKeyword(keyword, isImportant);
    }

    public void saveReadingProgressForItem(MyBooksItem item, long progress)
    {
        mAgent.saveReadingProgressForItem(item, progress);
    }

    public void saveSearchKeyword(String keyword)
    {
        mAgent.saveSearchKeyword(keyword);
    }
}
