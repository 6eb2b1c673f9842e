/*
 * Keeps registries of RunBlock callbacks, one map per kind of store data, each keyed by identifier
 * and holding a list of callbacks. For each kind, set appends a callback, has checks whether any
 * are registered, get returns a copy of the list and reset drops them all. Each map serves as its
 * own lock, so work on one kind never waits on another. A get should be preceded by has for any
 * identifier that may not be registered.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreDataHandler {
    /**
     * A key exists only from its first set call until its reset, and nothing here removes a single
     * callback, so every present key maps to a list with at least one entry.
     */
    private HashMap<String,ArrayList<RunBlock>> mProductHandlers = new HashMap<String,ArrayList<RunBlock>>();
    /**
     * Despite the singular name, this plays the same role as the other maps; every series method
     * locks and reads it.
     */
    private HashMap<String,ArrayList<RunBlock>> mSeriesHandler = new HashMap<String,ArrayList<RunBlock>>();
    private HashMap<String,ArrayList<RunBlock>> mItemHandlers = new HashMap<String,ArrayList<RunBlock>>();
    private HashMap<String,ArrayList<RunBlock>> mMembershipHandlers = new HashMap<String,ArrayList<RunBlock>>();
    private HashMap<String,ArrayList<RunBlock>> mPointsHandlers = new HashMap<String,ArrayList<RunBlock>>();
    private HashMap<String,ArrayList<RunBlock>> mEventHandlers = new HashMap<String,ArrayList<RunBlock>>();
    private HashMap<String,ArrayList<RunBlock>> mAppHandlers = new HashMap<String,ArrayList<RunBlock>>();
    private HashMap<String,ArrayList<RunBlock>> mAdHandlers = new HashMap<String,ArrayList<RunBlock>>();
    private HashMap<String,ArrayList<RunBlock>> mNotificationHandlers = new HashMap<String,ArrayList<RunBlock>>();
    private HashMap<String,ArrayList<RunBlock>> mSubscriptionInfoHandlers = new HashMap<String,ArrayList<RunBlock>>();
    private HashMap<String,ArrayList<RunBlock>> mPointsInfoHandlers = new HashMap<String,ArrayList<RunBlock>>();

    /**
     * Copies the list under the ad map's lock, so callers can run the callbacks while other
     * threads add more. The identifier must already be registered, since the ArrayList copy
     * constructor throws NullPointerException when the lookup returns null.
     */
    public ArrayList<RunBlock> getAdHandlersForIdentifier(String identifier) {
        synchronized (mAdHandlers) {
            return new ArrayList<RunBlock>(mAdHandlers.get(identifier));
        }
    }
    /**
     * Returns a copy of the app callbacks, taken under the app map's lock. Guard it with
     * hasAppHandlersForIdentifier, as an unregistered identifier throws.
     */
    public ArrayList<RunBlock> getAppHandlersForIdentifier(String identifier) {
        synchronized (mAppHandlers) {
            return new ArrayList<RunBlock>(mAppHandlers.get(identifier));
        }
    }
    /**
     * Returns event callbacks in the order they were added, copied so that later setEventHandler
     * calls do not change the returned list.
     */
    public ArrayList<RunBlock> getEventHandlersForIdentifier(String identifier) {
        synchronized (mEventHandlers) {
            return new ArrayList<RunBlock>(mEventHandlers.get(identifier));
        }
    }
    /**
     * Returns a copy of the item callbacks. An unknown identifier throws rather than returning an
     * empty list.
     */
    public ArrayList<RunBlock> getItemHandlersForIdentifier(String identifier) {
        synchronized (mItemHandlers) {
            return new ArrayList<RunBlock>(mItemHandlers.get(identifier));
        }
    }
    /**
     * Returns the membership callbacks as a separate list, so removing entries from it leaves the
     * registry untouched.
     */
    public ArrayList<RunBlock> getMembershipHandlersForIdentifier(String identifier) {
        synchronized (mMembershipHandlers) {
            return new ArrayList<RunBlock>(mMembershipHandlers.get(identifier));
        }
    }
    /**
     * Returns a copy of the notification callbacks. Call hasNotificationHandlersForIdentifier
     * first for identifiers that may not be registered.
     */
    public ArrayList<RunBlock> getNotificationHandlersForIdentifier(String identifier) {
        synchronized (mNotificationHandlers) {
            return new ArrayList<RunBlock>(mNotificationHandlers.get(identifier));
        }
    }
    /**
     * Reads the points map, which is distinct from the points info map, so each kind needs its own
     * registration and lookup.
     */
    public ArrayList<RunBlock> getPointsHandlersForIdentifier(String identifier) {
        synchronized (mPointsHandlers) {
            return new ArrayList<RunBlock>(mPointsHandlers.get(identifier));
        }
    }
    /**
     * Returns a copy of the points info callbacks taken under their own lock; the plain points map
     * is not consulted.
     */
    public ArrayList<RunBlock> getPointsInfoHandlersForIdentifier(String identifier) {
        synchronized (mPointsInfoHandlers) {
            return new ArrayList<RunBlock>(mPointsInfoHandlers.get(identifier));
        }
    }
    /**
     * Returns a copy of the product callbacks. A reset after this call does not empty the returned
     * list.
     */
    public ArrayList<RunBlock> getProductHandlersForIdentifier(String identifier) {
        synchronized (mProductHandlers) {
            return new ArrayList<RunBlock>(mProductHandlers.get(identifier));
        }
    }
    /**
     * Reads series callbacks from mSeriesHandler under its lock. An identifier never passed to
     * setSeriesHandler throws.
     */
    public ArrayList<RunBlock> getSeriesHandlersForIdentifier(String identifier) {
        synchronized (mSeriesHandler) {
            return new ArrayList<RunBlock>(mSeriesHandler.get(identifier));
        }
    }
    /**
     * Returns the subscription info callbacks as a new list, in the order of the
     * setSubscriptionInfoHandler calls.
     */
    public ArrayList<RunBlock> getSubscriptionInfoHandlersForIdentifier(String identifier) {
        synchronized (mSubscriptionInfoHandlers) {
            return new ArrayList<RunBlock>(mSubscriptionInfoHandlers.get(identifier));
        }
    }

    /**
     * containsKey is enough here, because a key only exists while its list holds at least one
     * callback. So true means getAdHandlersForIdentifier will return a non-empty copy.
     */
    public boolean hasAdHandlersForIdentifier(String identifier) {
        synchronized (mAdHandlers) {
            return (mAdHandlers.containsKey(identifier)) ? true : false;
        }
    }
    /**
     * Returns true from the first setAppHandler call for this identifier until
     * resetAppHandlersForIdentifier.
     */
    public boolean hasAppHandlersForIdentifier(String identifier) {
        synchronized (mAppHandlers) {
            return (mAppHandlers.containsKey(identifier)) ? true : false;
        }
    }
    /**
     * A null identifier counts as registered if an event callback was added with a null
     * identifier, since HashMap accepts null keys.
     */
    public boolean hasEventHandlersForIdentifier(String identifier) {
        synchronized (mEventHandlers) {
            return (mEventHandlers.containsKey(identifier)) ? true : false;
        }
    }
    /**
     * Returns true once any item callback is registered for the identifier, even a null block.
     */
    public boolean hasItemHandlersForIdentifier(String identifier) {
        synchronized (mItemHandlers) {
            return (mItemHandlers.containsKey(identifier)) ? true : false;
        }
    }
    public boolean hasMembershipHandlersForIdentifier(String identifier) {
        synchronized (mMembershipHandlers) {
            return (mMembershipHandlers.containsKey(identifier)) ? true : false;
        }
    }
    /**
     * Returns false again after a reset for the same identifier.
     */
    public boolean hasNotificationHandlersForIdentifier(String identifier) {
        synchronized (mNotificationHandlers) {
            return (mNotificationHandlers.containsKey(identifier)) ? true : false;
        }
    }
    public boolean hasPointsHandlersForIdentifier(String identifier) {
        synchronized (mPointsHandlers) {
            return (mPointsHandlers.containsKey(identifier)) ? true : false;
        }
    }
    /**
     * Looks only in the points info map, not the points map.
     */
    public boolean hasPointsInfoHandlersForIdentifier(String identifier) {
        synchronized (mPointsInfoHandlers) {
            return (mPointsInfoHandlers.containsKey(identifier)) ? true : false;
        }
    }
    public boolean hasProductHandlersForIdentifier(String identifier) {
        synchronized (mProductHandlers) {
            return (mProductHandlers.containsKey(identifier)) ? true : false;
        }
    }
    /**
     * Reads mSeriesHandler, the map that every series method shares.
     */
    public boolean hasSeriesHandlersForIdentifier(String identifier) {
        synchronized (mSeriesHandler) {
            return (mSeriesHandler.containsKey(identifier)) ? true : false;
        }
    }
    public boolean hasSubscriptionInfoHandlersForIdentifier(String identifier) {
        synchronized (mSubscriptionInfoHandlers) {
            return (mSubscriptionInfoHandlers.containsKey(identifier)) ? true : false;
        }
    }

    /**
     * Drops every ad callback for the identifier at once, so the next has call returns false. An
     * absent identifier is a no-op, and copies already returned by get keep their callbacks.
     */
    public void resetAdHandlersForIdentifier(String identifier) {
        synchronized (mAdHandlers) {
            mAdHandlers.remove(identifier);
        }
    }
    /**
     * After this reset, the next setAppHandler call starts a fresh list.
     */
    public void resetAppHandlersForIdentifier(String identifier) {
        synchronized (mAppHandlers) {
            mAppHandlers.remove(identifier);
        }
    }
    /**
     * Removes all event callbacks for the identifier; nothing here removes just one.
     */
    public void resetEventHandlersForIdentifier(String identifier) {
        synchronized (mEventHandlers) {
            mEventHandlers.remove(identifier);
        }
    }
    public void resetItemHandlersForIdentifier(String identifier) {
        synchronized (mItemHandlers) {
            mItemHandlers.remove(identifier);
        }
    }
    /**
     * Uses the same lock as the membership get and set methods.
     */
    public void resetMembershipHandlersForIdentifier(String identifier) {
        synchronized (mMembershipHandlers) {
            mMembershipHandlers.remove(identifier);
        }
    }
    public void resetNotificationHandlersForIdentifier(String identifier) {
        synchronized (mNotificationHandlers) {
            mNotificationHandlers.remove(identifier);
        }
    }
    /**
     * Resets only the points callbacks; points info callbacks for the same identifier stay.
     */
    public void resetPointsHandlersForIdentifier(String identifier) {
        synchronized (mPointsHandlers) {
            mPointsHandlers.remove(identifier);
        }
    }
    public void resetPointsInfoHandlersForIdentifier(String identifier) {
        synchronized (mPointsInfoHandlers) {
            mPointsInfoHandlers.remove(identifier);
        }
    }
    public void resetProductHandlersForIdentifier(String identifier) {
        synchronized (mProductHandlers) {
            mProductHandlers.remove(identifier);
        }
    }
    public void resetSeriesHandlersForIdentifier(String identifier) {
        synchronized (mSeriesHandler) {
            mSeriesHandler.remove(identifier);
        }
    }
    /**
     * Repeated calls have no further effect once the identifier is gone.
     */
    public void resetSubscriptionInfoHandlersForIdentifier(String identifier) {
        synchronized (mSubscriptionInfoHandlers) {
            mSubscriptionInfoHandlers.remove(identifier);
        }
    }

    /**
     * Creates the list on the first ad callback for an identifier and appends after that. The same
     * block added twice is stored twice, and null blocks are stored too.
     */
    public void setAdHandler(RunBlock handler, String identifier) {
        synchronized (mAdHandlers) {
            ArrayList<RunBlock> handlers = mAdHandlers.get(identifier);
            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mAdHandlers.put(identifier,handlers);
            }
            handlers.add(handler);
        }
    }
    /**
     * The identifier becomes visible to hasAppHandlersForIdentifier with the first call.
     */
    public void setAppHandler(RunBlock handler, String identifier) {
        synchronized (mAppHandlers) {
            ArrayList<RunBlock> handlers = mAppHandlers.get(identifier);
            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mAppHandlers.put(identifier,handlers);
            }
            handlers.add(handler);
        }
    }
    /**
     * Event callbacks build up in call order until resetEventHandlersForIdentifier.
     */
    public void setEventHandler(RunBlock handler, String identifier) {
        synchronized (mEventHandlers) {
            ArrayList<RunBlock> handlers = mEventHandlers.get(identifier);
            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mEventHandlers.put(identifier, handlers);
            }
            handlers.add(handler);
        }
    }
    public void setItemHandler(RunBlock handler, String identifier) {
        synchronized (mItemHandlers) {
            ArrayList<RunBlock> handlers = mItemHandlers.get(identifier);
            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mItemHandlers.put(identifier,handlers);
            }
            handlers.add(handler);
        }
    }
    /**
     * Appends under the membership lock only, so it never blocks ad or event registration.
     */
    public void setMembershipHandler(RunBlock handler, String identifier) {
        synchronized (mMembershipHandlers) {
            ArrayList<RunBlock> handlers = mMembershipHandlers.get(identifier);
            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mMembershipHandlers.put(identifier, handlers);
            }
            handlers.add(handler);
        }
    }
    public void setNotificationHandler(RunBlock handler, String identifier) {
        synchronized (mNotificationHandlers) {
            ArrayList<RunBlock> handlers = mNotificationHandlers.get(identifier);
            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mNotificationHandlers.put(identifier, handlers);
            }
            handlers.add(handler);
        }
    }
    /**
     * Registers in the points map only; setPointsInfoHandler fills the points info map.
     */
    public void setPointsHandler(RunBlock handler, String identifier) {
        synchronized (mPointsHandlers) {
            ArrayList<RunBlock> handlers = mPointsHandlers.get(identifier);
            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mPointsHandlers.put(identifier, handlers);
            }
            handlers.add(handler);
        }
    }
    public void setPointsInfoHandler(RunBlock handler, String identifier) {
        synchronized (mPointsInfoHandlers) {
            ArrayList<RunBlock> handlers = mPointsInfoHandlers.get(identifier);
            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mPointsInfoHandlers.put(identifier, handlers);
            }
            handlers.add(handler);
        }
    }
    public void setProductHandler(RunBlock handler, String identifier) {
        synchronized (mProductHandlers) {
            ArrayList<RunBlock> handlers = mProductHandlers.get(identifier);
            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mProductHandlers.put(identifier, handlers);
            }
            handlers.add(handler);
        }
    }
    /**
     * Adds to mSeriesHandler, which the series get and has methods read.
     */
    public void setSeriesHandler(RunBlock handler, String identifier) {
        synchronized (mSeriesHandler) {
            ArrayList<RunBlock> handlers = mSeriesHandler.get(identifier);
            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mSeriesHandler.put(identifier, handlers);
            }
            handlers.add(handler);
        }
    }
    /**
     * Creates the subscription info list on first use, then appends to it.
     */
    public void setSubscriptionInfoHandler(RunBlock handler, String identifier) {
        synchronized (mSubscriptionInfoHandlers) {
            ArrayList<RunBlock> handlers = mSubscriptionInfoHandlers.get(identifier);
            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mSubscriptionInfoHandlers.put(identifier, handlers);
            }
            handlers.add(handler);
        }
    }
}
