package net.jalsavo.papyrus.store;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.OperationQueue;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.ThreadUtils;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;

/**
 * Store front over StoreAgent. Lookups that can block run on mOperationQueue. A cache hit is
 * handed to the caller on the main thread. A fetched result is delivered from inside the agent's
 * callback.
 */
public class MainStore extends BKSingleInstance implements StoreAgent.Delegate
{
    protected ArrayList<StoreObserver> mObservers;
    protected StoreAgent mAgent;
    protected HashMap<String,StoreCatalog> mCatalogs;
    protected StoreDataHandler mDataHandlers;

    protected OperationQueue mOperationQueue;
    protected boolean mPurchasingProduct;
    protected StoreProduct mProductToPurchase;
    protected PricingProduct mPricingProduct;
    protected ArrayList<String> mItemsToQuery;
    protected HashMap<String,ArrayList<String>> mEventTickets;

    protected HashMap<String,PurchaseInfo> mPurchaseList;
    protected HashMap<String,SubscriptionInfo> mSubscriptionList;

    private String mIdentifier;

    public boolean isUpdatingCatalog(StoreCatalog catalog) {
        return mAgent.isDownloadingCatalog(catalog);
    }

    /**
     * Issues a new random ticket for the event, records it under the event's identifier and
     * persists the whole ticket map before returning it.
     */
    public String issueTicketForEvent(StoreEvent event) {
        // The ticket list for an event is created on the first ticket, so an event with none has
        // no entry.
        ArrayList<String> tickets = mEventTickets.get(event.getIdentifier());
        if (tickets == null) {
            tickets = new ArrayList<String>();
            mEventTickets.put(event.getIdentifier(), tickets);
        }

        // issueTicket
        byte[] seed = new byte[16];
        new SecureRandom().nextBytes(seed);
        // The 16 random bytes become a non-negative hex number with no leading zeros, so its
        // length varies. Hashing it gives a fixed-length MD5 hex string.
        String ticket = BKString.md5String(new BigInteger(1, seed).toString(16));
        tickets.add(ticket);
        // Saved on every issue, so a ticket is stored before the caller sees it.
        saveEventTickets();

        return ticket;
    }

    /**
     * Only purchased identifiers that resolve to a known product count. Unknown ones are skipped,
     * and an empty purchase list gives false.
     */
    public boolean itemAddableInPurchasedProducts() {
        for (String identifier : mPurchaseList.keySet()) {
            StoreProduct product = getProductForIdentifier(identifier);
            if (product != null && product.itemAddable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * done is called only when an icon is found locally or after a successful download. If both
     * fail, it is never called.
     */
    public void loadAppIconForIdentifier(final String identifier, final RunBlock done) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                PapyrusImage image = getAppIconForIdentifier(identifier);
                // The local copy is checked first. After a download reports success, the icon is
                // read again from local storage rather than taken from the download.
                if (image == null && downloadAppIconForIdentifier(identifier) == true)
                    image = getAppIconForIdentifier(identifier);
                if (image != null) {
                    final PapyrusImage finalImage = image;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            done.run(finalImage);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * A value for which getAppIDForIdentifier finds no app ID is taken to be an app ID. It is
     * turned into a catalog identifier scoped to this store's mIdentifier.
     */
    public void loadCatalogForIdentifier(String identifier) {
        String catalogIdentifier = identifier;
        if (PapyrusCatalog.getAppIDForIdentifier(identifier) == null) // identifier is an app ID.
            catalogIdentifier = PapyrusCatalog.getIdentifierForAppID(mIdentifier, identifier);

        StoreCatalog catalog = new StoreCatalog(catalogIdentifier, getDefaultStore());
        // Replaces any catalog already held under the same identifier.
        mCatalogs.put(catalogIdentifier, catalog);
    }

    /**
     * Same as loadAppIconForIdentifier, but onlyClean is passed through to the cache lookup, and
     * done is again skipped when no image is found.
     */
    public void loadCoverImageForIdentifier(final String identifier, final boolean onlyClean, final RunBlock done) {
        final Runnable operation = new Runnable() {
            @Override
            public void run() {
                PapyrusImage image = getCoverImageForIdentifier(identifier, onlyClean);
                if (image == null && downloadCoverImageForIdentifier(identifier) == true)
                    image = getCoverImageForIdentifier(identifier, onlyClean);
                if (image != null) {
                    final PapyrusImage finalImage = image;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            done.run(finalImage);
                        }
                    });
                }
            }
        };
        // For item identifiers the item is looked up first, without reload, and the image work is
        // queued only after that lookup answers. Its result is not used.
        if (StoreItem.isItemIdentifier(identifier)) {
            queryItemForIdentifier(identifier, false, new RunBlock() {
                @Override
                public void run(Object n) {
                    mOperationQueue.addOperation(operation);
                }
            });
        } else {
            mOperationQueue.addOperation(operation);
        }
    }

    public void processInvoice(final PaymentInvoice invoice) {
        // A single invoice is wrapped in a one-element list so it goes through the same path as a
        // batch.
        didReceiveInvoices(BKArrayList.getArrayWithObjects(new PaymentInvoice[]{invoice}), new RunBlock() {
            @Override
            public void run(Object obj) {
                ArrayList<PaymentInvoice> processedInvoices = (ArrayList<PaymentInvoice>) obj;

                synchronized (mObservers) {
                    // The observers are iterated over a copy. An observer that adds or removes
                    // observers during the callback, on this thread, does not break the loop.
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidProcessInvoiceWithInvoices(MainStore.this, invoice, processedInvoices);
                    }
                }
            }
        });
    }

    public void processToken(final StoreToken token) {
        mAgent.processToken(token, new RunBlock() {
            @Override
            public void run(Object obj) {
                final ArrayList<PaymentInvoice> processedInvoices = (ArrayList<PaymentInvoice>) obj;
                didReceiveInvoices(processedInvoices, new RunBlock() {
                    @Override
                    public void run(Object obj) {
                        ArrayList<PaymentInvoice> invoices = (ArrayList<PaymentInvoice>) obj;

                        synchronized (mObservers) {
                            for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                                // Observers receive the list the agent produced, not the list
                                // passed back by didReceiveInvoices.
                                observer.storeDidProcessTokenWithInvoices(MainStore.this, token, processedInvoices);
                            }
                        }
                    }
                });
            }
        });
    }

    public void purchaseProduct(StoreProduct product, PricingProduct pricingProduct) {
        // Only the pricing product's product, store and points reach the agent. The StoreProduct
        // itself is kept only in mProductToPurchase.
        mAgent.purchaseProduct(pricingProduct.getProduct(), pricingProduct.getStore(), pricingProduct.getPoints());
        mProductToPurchase = product;
        mPricingProduct = pricingProduct;
        mPurchasingProduct = true;
    }

    public void purchaseProductList(ArrayList<StoreProduct> productList, String store, StorePoints points) {
        mAgent.purchaseProductList(productList, store, points);
        // Only the purchasing flag is set here. mProductToPurchase and mPricingProduct keep
        // whatever an earlier purchaseProduct left.
        mPurchasingProduct = true;
    }

    public void queryAdForIdentifier(final String identifier, final boolean reload, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // reload skips the cache and always goes to the agent.
                StoreAd ad = reload ? null : getAdForIdentifier(identifier);
                if (ad == null) {
                    // Requests for the same identifier are coalesced. Only the caller that finds
                    // no pending handlers starts the agent query, and later callers just add their
                    // handler to the pending set.
                    boolean initialize = mDataHandlers.hasAdHandlersForIdentifier(identifier) == false;
                    mDataHandlers.setAdHandler(handler, identifier);
                    if (initialize) {
                        mAgent.queryAdForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object obj) {
                                StoreAd ad = (StoreAd) obj;
                                for (RunBlock block : mDataHandlers.getAdHandlersForIdentifier(identifier)) {
                                    block.run(ad);
                                }
                                // The pending handlers are cleared after they run, so the next
                                // miss for this identifier starts a fresh query.
                                mDataHandlers.resetAdHandlersForIdentifier(identifier);
                            }
                        });
                    }
                } else {
                    final StoreAd finalAd = ad;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(finalAd);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryAppForIdentifier(final String identifier, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                final StoreApp app = getAppForIdentifier(identifier);
                if (app == null) {
                    boolean initialize = mDataHandlers.hasAppHandlersForIdentifier(identifier) == false;
                    mDataHandlers.setAppHandler(handler, identifier);
                    if (initialize) {
                        mAgent.queryAppForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object obj) {
                                StoreApp app = (StoreApp) obj;
                                for (RunBlock block : mDataHandlers.getAppHandlersForIdentifier(identifier)) {
                                    block.run(app);
                                }
                                mDataHandlers.resetAppHandlersForIdentifier(identifier);
                            }
                        });
                    }
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(app);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Cached apps come first in the result and fetched apps are appended after them, so the order
     * does not follow identifiers. This path does not join the per-identifier coalescing in
     * queryAppForIdentifier.
     */
    public void queryAppListForIdentifiers(final ArrayList<String> identifiers, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                final ArrayList<StoreApp> appList = new ArrayList<StoreApp>();
                ArrayList<String> handledIdentifiers = new ArrayList<String>();

                for (String identifier : identifiers) {
                    StoreApp app = getAppForIdentifier(identifier);
                    if (app == null) {
                        handledIdentifiers.add(identifier);
                    } else {
                        appList.add(app);
                    }
                }

                // If every identifier was cached, including when the list is empty, the handler
                // runs on the main thread with the cached list and the agent is not called.
                if (handledIdentifiers.size() > 0) {
                    mAgent.queryAppListForIdentifiers(handledIdentifiers, new RunBlock() {
                        @Override
                        public void run(Object obj) {
                            ArrayList<StoreApp> apps = (ArrayList<StoreApp>) obj;
                            appList.addAll(apps);
                            handler.run(appList);
                        }
                    });
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(appList);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryCurrentDate() {
        mAgent.queryCurrentDate();
    }

    public void queryDisplayUnitForIdentifierOfCatalog(String identifier, StoreCatalog catalog, RunBlock handler) {
        mAgent.queryDisplayUnitForIdentifierOfCatalog(identifier, catalog, handler);
    }

    public void queryEventForIdentifier(final String identifier, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                final StoreEvent event = getEventForIdentifier(identifier);
                if (event == null) {
                    boolean initialize = mDataHandlers.hasEventHandlersForIdentifier(identifier) == false;
                    mDataHandlers.setEventHandler(handler, identifier);
                    if (initialize) {
                        mAgent.queryEventForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object obj) {
                                StoreEvent event = (StoreEvent) obj;
                                for (RunBlock block : mDataHandlers.getEventHandlersForIdentifier(identifier)) {
                                    block.run(event);
                                }
                                mDataHandlers.resetEventHandlersForIdentifier(identifier);
                            }
                        });
                    }
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(event);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryItemForIdentifier(final String identifier, final boolean reload, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // reload bypasses the cache for this identifier.
                StoreItem item = reload ? null : getItemForIdentifier(identifier);
                if (item == null) {
                    // Single-item misses are batched across callers. The caller whose identifier
                    // lands in an empty mItemsToQuery becomes the one that sends the request.
                    boolean requestItemList = mDataHandlers.hasItemHandlersForIdentifier(identifier) == false;
                    mDataHandlers.setItemHandler(handler, identifier);
                    if (requestItemList == true) {
                        synchronized (mItemsToQuery) {
                            mItemsToQuery.add(identifier);
                            // A size greater than 1 means an earlier caller is already waiting to
                            // send the batch. This identifier rides along in that request.
                            requestItemList = mItemsToQuery.size() > 1 ? false : true;
                        }
                    }
                    if (requestItemList == true) {
                        // Wait briefly so that concurrent requests are batched into one query.
                        ThreadUtils.sleep(200L);
                        synchronized (mItemsToQuery) {
                            // The batch is copied before clear() so the agent gets a list that is
                            // not emptied under it. The lock is held until the clear, so an
                            // identifier added during the wait is either in this batch or starts a
                            // new one.
                            ArrayList<String> identifiers = new ArrayList<String>(mItemsToQuery);
                            mAgent.queryItemListForIdentifiers(identifiers, new RunBlock() {
                                @Override
                                public void run(Object obj) {
                                    ArrayList<StoreItem> items = (ArrayList<StoreItem>) obj;
                                    for (StoreItem updatedItem : items) {
                                        // Handlers are run and reset per item actually returned.
                                        // Matching is by the returned item's identifier.
                                        for (RunBlock block : mDataHandlers.getItemHandlersForIdentifier(updatedItem.getIdentifier())) {
                                            block.run(updatedItem);
                                        }
                                        mDataHandlers.resetItemHandlersForIdentifier(updatedItem.getIdentifier());
                                    }
                                }
                            });
                            mItemsToQuery.clear();
                        }
                    }
                } else {
                    final StoreItem finalItem = item;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(finalItem);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Cached items come first and fetched items are appended, so the order does not follow
     * identifiers. This path does not use the item batching in queryItemForIdentifier.
     */
    public void queryItemListForIdentifiers(final ArrayList<String> identifiers, final boolean reload, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                final ArrayList<StoreItem> itemList = new ArrayList<StoreItem>();
                ArrayList<String> handledIdentifiers = new ArrayList<String>();

                for (String identifier : identifiers) {
                    StoreItem item = reload ? null : getItemForIdentifier(identifier);
                    if (item == null) {
                        handledIdentifiers.add(identifier);
                    } else {
                        itemList.add(item);
                    }
                }

                // With nothing to fetch, including an empty identifiers list, the handler runs on
                // the main thread and the agent is not called.
                if (handledIdentifiers.size() > 0) {
                    mAgent.queryItemListForIdentifiers(handledIdentifiers, new RunBlock() {
                        @Override
                        public void run(Object obj) {
                            ArrayList<StoreItem> items = (ArrayList<StoreItem>) obj;
                            itemList.addAll(items);
                            handler.run(itemList);
                        }
                    });
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(itemList);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Always asks the agent; there is no cache check or coalescing here.
     */
    public void queryItemListForProductIdentifier(final String identifier, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                mAgent.queryItemListForProductIdentifier(identifier, new RunBlock() {
                    @Override
                    public void run(Object obj) {
                        ArrayList<StoreItem> itemList = (ArrayList<StoreItem>) obj;
                        handler.run(itemList);
                    }
                });
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryItemListForProductInvoices(final ArrayList<ProductInvoice> invoices, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // The set drops duplicates when several invoices name the same product. Invoices
                // whose identifier maps to no known product are ignored, and product order is
                // lost.
                HashSet<StoreProduct> products = new HashSet<StoreProduct>();
                for (ProductInvoice invoice : invoices) {
                    StoreProduct product = getProductForIdentifier(invoice.getIdentifier());
                    if (product != null)
                        products.add(product);
                }

                queryItemListForProducts(new ArrayList<StoreProduct>(products), new RunBlock() {
                    @Override
                    public void run(Object obj) {
                        ArrayList<StoreItem> itemList = (ArrayList<StoreItem>) obj;
                        handler.run(itemList);
                    }
                });
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryItemListForProducts(final ArrayList<StoreProduct> products, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                final ArrayList<StoreProduct> subscribedProducts = new ArrayList<StoreProduct>();
                final HashSet<String> identifiers = new HashSet<String>();

                for (StoreProduct product : products) {
                    // A subscription that has a purchase record has its item list queried from the
                    // agent first. Every other product contributes the items it already holds.
                    if (product.isSubscription() == true && getPurchaseInfoForProduct(product) != null) {
                        subscribedProducts.add(product);
                    } else {
                        identifiers.addAll(BKArrayList.safeArray(product.getItems()));
                    }
                }

                if (subscribedProducts.size() > 0) {
                    // waitingProducts counts down the outstanding product queries. The final item
                    // fetch starts only in the callback that empties it.
                    final ArrayList<StoreProduct> waitingProducts = new ArrayList<StoreProduct>(subscribedProducts);
                    for (final StoreProduct product : subscribedProducts) {
                        queryItemListForProductIdentifier(product.getIdentifier(), new RunBlock() {
                            @Override
                            public void run(Object obj) {
                                // Items are read from the product after its query answers. The
                                // list passed to the callback is not used.
                                identifiers.addAll(BKArrayList.safeArray(product.getItems()));
                                waitingProducts.remove(product);
                                if (waitingProducts.size() == 0) {
                                    queryItemListForIdentifiers(new ArrayList<String>(identifiers), false, new RunBlock() {
                                        @Override
                                        public void run(Object obj) {
                                            final ArrayList<StoreItem> itemList = (ArrayList<StoreItem>) obj;
                                            // Series for the items are queried before the handler
                                            // runs. The handler gets only the item list, and the
                                            // series result is not passed on.
                                            querySeriesListForItems(itemList, new RunBlock() {
                                                @Override
                                                public void run(Object obj) {
                                                    handler.run(itemList);
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
                    }
                } else {
                    // Nothing needed refreshing, so the collected item identifiers are fetched
                    // straight away, without reload.
                    queryItemListForIdentifiers(new ArrayList<String>(identifiers), false, new RunBlock() {
                        @Override
                        public void run(Object obj) {
                            final ArrayList<StoreItem> itemList = (ArrayList<StoreItem>) obj;
                            querySeriesListForItems(itemList, new RunBlock() {
                                @Override
                                public void run(Object obj) {
                                    handler.run(itemList);
                                }
                            });
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryMembershipForIdentifier(final String identifier, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                final StoreMembership membership = getMembershipForIdentifier(identifier);
                if (membership == null) {
                    boolean initialize = mDataHandlers.hasMembershipHandlersForIdentifier(identifier) == false;
                    mDataHandlers.setMembershipHandler(handler, identifier);
                    if (initialize == true) {
                        mAgent.queryMembershipForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object obj) {
                                StoreMembership membership = (StoreMembership) obj;
                                for (RunBlock block : mDataHandlers.getMembershipHandlersForIdentifier(identifier)) {
                                    block.run(membership);
                                }
                                mDataHandlers.resetMembershipHandlersForIdentifier(identifier);
                            }
                        });
                    }
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(membership);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryMembershipListForIdentifiers(final ArrayList<String> identifiers, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // Cached memberships come first and fetched ones are appended, so the order does
                // not follow identifiers. An empty list is answered on the main thread.
                final ArrayList<StoreMembership> membershipList = new ArrayList<StoreMembership>();
                ArrayList<String> handledIdentifiers = new ArrayList<String>();

                for (String identifier : identifiers) {
                    StoreMembership membership = getMembershipForIdentifier(identifier);
                    if (membership == null) {
                        handledIdentifiers.add(identifier);
                    } else {
                        membershipList.add(membership);
                    }
                }

                if (handledIdentifiers.size() > 0) {
                    mAgent.queryMembershipListForIdentifiers(handledIdentifiers, new RunBlock() {
                        @Override
                        public void run(Object obj) {
                            ArrayList<StoreMembership> memberships = (ArrayList<StoreMembership>) obj;
                            membershipList.addAll(memberships);
                            handler.run(membershipList);
                        }
                    });
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(membershipList);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryMembershipListForSubscriptions(final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // The keys of the subscription list are used as the membership identifiers. With
                // no subscriptions, the handler gets an empty list.
                queryMembershipListForIdentifiers(new ArrayList<String>(mSubscriptionList.keySet()), new RunBlock() {
                    @Override
                    public void run(Object obj) {
                        ArrayList<StoreMembership> memberships = (ArrayList<StoreMembership>)obj;
                        handler.run(memberships);
                    }
                });
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryNotificationForIdentifier(final String identifier, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                final StoreNotification notification = getNotificationForIdentifier(identifier);
                if (notification == null) {
                    boolean initialize = mDataHandlers.hasNotificationHandlersForIdentifier(identifier) == false;
                    mDataHandlers.setNotificationHandler(handler, identifier);
                    if (initialize) {
                        mAgent.queryNotificationForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object obj) {
                                StoreNotification notification = (StoreNotification) obj;
                                for (RunBlock block : mDataHandlers.getNotificationHandlersForIdentifier(identifier)) {
                                    block.run(notification);
                                }
                                mDataHandlers.resetNotificationHandlersForIdentifier(identifier);
                            }
                        });
                    }
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(notification);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }
}
