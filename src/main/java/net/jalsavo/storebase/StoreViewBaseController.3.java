package net.jalsavo.storebase;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusActionPrompt;
import net.jalsavo.papyrus.PapyrusInputControl;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTouchResponder;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;

/**
 * Store sub-view controller that turns actions fired from store views into navigation, form, media
 * and object-view operations. It also observes the store, cloud, book storage, file storage, audio
 * player and recorder.
 */
public class StoreViewBaseController extends SubViewController implements
		MainStore.StoreObserver,
		MainCloud.CloudObserver,
		MyBooksStorage.Delegate,
		StoreFileStorage.Delegate,
		StoreBaseView.Delegate,
		BKAudioPlayer.Delegate,
		BKAudioRecorder.Delegate,
		BKTouchResponder,
		StoreViewBaseControllerExport {
	protected StoreCatalog mCatalog;

	protected ArrayList<StoreContainerView> mContainerStack;

	protected boolean mDownloadingCatalog;

	protected PapyrusActionPrompt mActionPrompt;
	protected PapyrusActionDispatcher mActionDispatcher;

	protected StorePopupBaseView mPopupView;

	//////////////////////////////////////////////////////////////////
	// action handlers

	protected void didFireAction(final String action, final PapyrusActionDispatcher dispatcher, final PapyrusActionParams params) {
		// Stored before any early return, so even actions passed elsewhere or blocked by a gate
		// replace the dispatcher. A later "prompt" action builds its prompt from this field.
		mActionDispatcher = dispatcher;

		// should another sub view handle this action?
		if (shouldPassToOtherSubViewForActionWithParams(action, params)) {
			// Another sub view owns this action. It is forwarded with its display unit and not
			// handled here.
			DisplayUnit unit = getDisplayUnitForAction(action, params);
			getMainViewController().performActionForDisplayUnit(action, unit, null);
			return;
		}

		// is the login required?
		{
			// Gates run in a fixed order: login, then adult, then network. The first gate that
			// fails shows its message or view and the action is dropped, not queued.
			if (loginRequiredForParams(params) && !getMainCloud().isLoggedIn()) {
				String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_014, "로그인 후 이용할 수 있습니다.");
				promptToLoginWithMessage(message);
				return;
			}
		}

		// is the adult-only?
		{
			if (adultOnlyForParams(params) && !getMainStore().isAdult()) {
				getMainViewController().presentAdultView();
				return;
			}
		}

		// is the network required but not available?
		{
			if (needsNetworkForParams(params)) {
				if (!BKNetwork.isNetworkReachable()) {
					String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
					alertMessage(message);
					return;
				}
			}
		}

		// handle object targeted
		if (isObjectTargetedForParams(params)) {
			PapyrusObjectView objectView = getObjectViewForParams(params);
			// Views already destroyed are skipped. The return is unconditional, so a targeted
			// action never falls through to the structure actions below, even when no view is
			// found.
			if (objectView != null && !objectView.destroyed()) {
				objectView.performAction(action, params);
			}
			return;
		}

		// handle owner targeted
		if (isOwnerTargetedForParams(params)) {
			PapyrusObjectView ownerView = getOwnerViewForParams(params);
			if (ownerView != null && !ownerView.destroyed()) {
				ownerView.performAction(action, params);
			}
			return;
		}

		// handle group targeted
		if (isGroupTargetedForParams(params)) {
			ArrayList<PapyrusObjectView> groupedViews = getObjectViewsForParams(params);
			// A null group list is tolerated here and the action is consumed either way.
			if (groupedViews != null) {
				for (PapyrusObjectView objectView : groupedViews) {
					if (!objectView.destroyed()) {
						objectView.performAction(action, params);
					}
				}
			}
			return;
		}

		// structure actions

		if (action.equals("layout")) {
			String layout = params.valueForProperty("layout");
			setLayout(layout);

		} else if (action.equals("reload")) {
			String target = params.valueForProperty("target");
			// Only the exact target "catalog" reloads the catalog view. Any other or missing
			// target reloads just the topmost store view.
			if (target != null && target.equals("catalog")) {
				reloadCatalogView();
			} else {
				StoreBaseView topmostStoreView = getTopmostStoreView();
				topmostStoreView.reloadData();
			}

		} else if (action.equals("update")) {
			StoreBaseView topmostStoreView = getTopmostStoreView();
			topmostStoreView.updateStatus();

		} else if (action.equals("catalog")) {
			StoreCatalog catalog = getCatalogForParams(params);
			String subcatalog = getSubcatalogForParams(params, catalog);
			String target = params.valueForProperty("target");

			// A catalog with an app ID that is not the current one is opened through the main
			// controller instead of here. Its adult check then never runs in this controller.
			if (catalog.getAppID() != null && catalog != mCatalog) {
				getMainViewController().openCatalogForIdentifier(catalog.getIdentifier());

			} else if (catalog.adultOnly() && !getMainStore().isAdult()) {
				getMainViewController().presentAdultView();

			} else if (needsToPresentForTarget(target, catalog)) {
				// A null subcatalog means the whole catalog is shown.
				if (subcatalog != null) {
					presentCatalogViewForCatalog(catalog, subcatalog);
				} else {
					presentCatalogViewForCatalog(catalog);
				}

			} else {
				if (subcatalog != null) {
					setSubcatalog(subcatalog);
				} else {
					setCatalog(catalog);
				}
			}

		} else if (action.equals("subcatalog")) {
			StoreCatalog catalog = getCatalogForParams(params);
			String subcatalog = getSubcatalogForParams(params, catalog);
			String target = params.valueForProperty("target");

			if (catalog.getAppID() != null && catalog != mCatalog) {
				// Only one catalog download runs at a time. A second action arriving while the
				// flag is set is dropped, not queued. The handler re-fires the same action before
				// it clears the flag, so the repeated call cannot start a second download.
				if (!mDownloadingCatalog) {
					getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
						@Override
						public void run(Object obj) {
							didFireAction(action, dispatcher, params);
							mDownloadingCatalog = false;
						}
					});
					mDownloadingCatalog = true;
				}

			} else if (catalog.adultOnly() && !getMainStore().isAdult()) {
				getMainViewController().presentAdultView();

			} else if (needsToPresentForTarget(target, catalog)) {
				// Unlike "catalog", the subcatalog is passed as is, even when null.
				presentCatalogViewForCatalog(catalog, subcatalog);

			} else {
				setCatalog(catalog, subcatalog);
			}

		} else if (action.equals("catalog-back")) {
			// A catalog view in popup mode is dismissed on its own. Otherwise the whole popup view
			// controller is dismissed.
			if (getTopmostCatalogView().isPopupMode()) {
				dismissCatalogView();
			} else {
				dismissPopupViewController();
			}

		} else if (action.equals("category")) {
			StoreCatalog catalog = getCatalogForParams(params);
			String subcatalog = getSubcatalogForParams(params, catalog);
			DisplayUnit category = getCategoryForParams(params, catalog);
			String target = params.valueForProperty("target");

			if (catalog.getAppID() != null && catalog != mCatalog) {
				if (!mDownloadingCatalog) {
					getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
						@Override
						public void run(Object obj) {
							didFireAction(action, dispatcher, params);
							mDownloadingCatalog = false;
						}
					});
					mDownloadingCatalog = true;
				}

			} else if (adultOnlyForDisplayUnit(category, catalog) && !getMainStore().isAdult()) {
				getMainViewController().presentAdultView();

			} else if (needsToPresentForTarget(target, catalog)) {
				if (subcatalog != null) {
					presentCatalogViewForCategory(category, catalog, subcatalog);
				} else {
					presentCatalogViewForCategory(category, catalog);
				}

			} else {
				// The catalog is switched first, so the category below is applied to the catalog
				// it belongs to.
				if (catalog != mCatalog) {
					setCatalog(catalog);
				}
				if (subcatalog != null) {
					setCategory(category, subcatalog);
				} else {
					setCategory(category);
				}
			}

		} else if (action.equals("category-back")) {
			// Acts only when the last container on the stack is a catalog view. Otherwise the
			// action does nothing.
			StoreContainerView containerView = (StoreContainerView) BKArrayList.getLastObject(mContainerStack);
			if (containerView instanceof StoreCatalogBaseView) {
				dismissCatalogView();
			}

		} else if (action.equals("page")) {
			final StoreCatalog catalog = getCatalogForParams(params);
			// The display unit is resolved asynchronously. All gates and presentation run in the
			// callback, which is why catalog and params are final.
			queryDisplayUnitForParams(params, catalog, new RunBlock() {
				@Override
				public void run(Object obj) {
					DisplayUnit displayUnit = (DisplayUnit)obj;
					String target = params.valueForProperty("target");

					// The downloading flag is part of this condition. During the re-fire from the
					// download handler the flag is still set, so the repeated call goes on to the
					// adult and presentation checks instead of downloading again.
					if (catalog.getAppID() != null && catalog != mCatalog && !mDownloadingCatalog) {
						getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
							@Override
							public void run(Object result) {
								didFireAction(action, dispatcher, params);
								mDownloadingCatalog = false;
							}
						});
						mDownloadingCatalog = true;

					} else if (adultOnlyForDisplayUnit(displayUnit, catalog) && !getMainStore().isAdult()) {
						getMainViewController().presentAdultView();

					} else if (needsToPresentForTarget(target, catalog)) {
						presentPageViewForDisplayUnit(displayUnit, catalog);

					} else {
						StoreContainerView containerView = getTopmostContainerView();
						if (containerView instanceof StorePageBaseView) {
							// update the current page view
							final StorePageBaseView pageView = (StorePageBaseView)containerView;
							// The current page view is reused. The unit is extended first, then
							// swapped between didDisappear and didAppear, so the view goes through
							// the same lifecycle as a fresh presentation. Tracking, points labels
							// and scroll-to-top are refreshed by hand because nothing new is
							// presented.
							pageView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
								@Override
								public void run(Object result) {
									pageView.didDisappear();
									pageView.setDisplayUnit(displayUnit, catalog);
									pageView.didAppear();
									// update the information
									trackScreenForStoreView(pageView);
									updatePointsLabelsOnCurrentView();
									setScrollsToTopOnCurrentView();
								}
							});
						} else {
							// if there is no page view, present the page
							presentPageViewForDisplayUnit(displayUnit, catalog);
						}
					}
				}
			});

		} else if (action.equals("page-back")) {
			// Dismisses only when the last container is a page view.
			StoreContainerView containerView = (StoreContainerView) BKArrayList.getLastObject(mContainerStack);
			if (containerView instanceof StorePageBaseView) {
				dismissPageView();
			}

		} else if (action.equals("popup")) {
			final StoreCatalog catalog = getCatalogForParams(params);
			queryDisplayUnitForParams(params, catalog, new RunBlock() {
				@Override
				public void run(Object obj) {
					DisplayUnit displayUnit = (DisplayUnit)obj;
					String target = params.valueForProperty("target");

					if (catalog.getAppID() != null && catalog != mCatalog && !mDownloadingCatalog) {
						getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
							@Override
							public void run(Object result) {
								didFireAction(action, dispatcher, params);
								mDownloadingCatalog = false;
							}
						});
						mDownloadingCatalog = true;

					} else if (adultOnlyForDisplayUnit(displayUnit, catalog) && !getMainStore().isAdult()) {
						getMainViewController().presentAdultView();

					} else if (needsToPresentForTarget(target, catalog)) {
						presentPopupViewForDisplayUnit(displayUnit, catalog);

					} else {
						StoreBaseView topmostStoreView = getTopmostStoreView();
						// Only the topmost store view is checked. A popup lower in the stack is
						// not reused, and a new popup is presented instead.
						if (topmostStoreView instanceof StorePopupBaseView) {
							// update the current popup view
							final StorePopupBaseView popupView = (StorePopupBaseView)topmostStoreView;
							popupView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
								@Override
								public void run(Object obj) {
									popupView.didDisappear();
									popupView.setDisplayUnit(displayUnit, catalog);
									popupView.didAppear();
									// update the information
									trackScreenForStoreView(popupView);
									updatePointsLabelsOnCurrentView();
									setScrollsToTopOnCurrentView();
								}
							});
						} else {
							// if there is no popup view, present the popup
							presentPopupViewForDisplayUnit(displayUnit, catalog);
						}
					}
				}
			});

		} else if (action.equals("popup-close")) {
			// No-op when no popup is shown.
			if (mPopupView != null) {
				dismissPopupView();
			}

		} else if (action.equals("detail")) {
			final StoreCatalog catalog = getCatalogForParams(params);
			queryDisplayUnitForParams(params, catalog, new RunBlock() {
				@Override
				public void run(Object obj) {
					DisplayUnit displayUnit = (DisplayUnit)obj;
					String target = params.valueForProperty("target");

					if (catalog.getAppID() != null && catalog != mCatalog && !mDownloadingCatalog) {
						getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
							@Override
							public void run(Object result) {
								didFireAction(action, dispatcher, params);
								mDownloadingCatalog = false;
							}
						});
						mDownloadingCatalog = true;

					} else if (adultOnlyForDisplayUnit(displayUnit, catalog) && !getMainStore().isAdult()) {
						getMainViewController().presentAdultView();

					} else {
						// The cover view comes from the store view that contains the dispatcher's
						// view. It is null when there is no dispatcher or no such store view.
						boolean forcePushing = needsToPresentForTarget(target, catalog);
						View coverView;
						if (forcePushing) {
							StoreContainerView topmostContainerView = getTopmostContainerView();
							StoreBaseView storeBaseView = (dispatcher != null) ? StoreBaseView.getStoreViewForDescendant(dispatcher.getView()) : null;
							coverView = (storeBaseView != null) ? storeBaseView.getDefaultCoverView() : null;
							// When forced, an empty detail stack gets a new detail view presented
							// over the cover view. A non-empty stack gets the view pushed on top.
							if (topmostContainerView.getDetailStack().size() == 0) {
								// if the detail stack of the current container view is empty, present the detail view
								presentDetailViewForDisplayUnit(displayUnit, catalog, coverView);
							} else {
								// otherwise, push the detail view to the current container view
								pushDetailViewForDisplayUnit(displayUnit, catalog);
							}
						} else {
							StoreContainerView topmostContainerView = getTopmostContainerView();
							StoreBaseView storeBaseView = (dispatcher != null) ? StoreBaseView.getStoreViewForDescendant(dispatcher.getView()) : null;
							coverView = (storeBaseView != null) ? storeBaseView.getDefaultCoverView() : null;
							// When not forced, the top detail view is reused and its unit swapped,
							// as for pages. A new detail view is presented only when the stack is
							// empty.
							if (topmostContainerView.getDetailStack().size() > 0) {
								final StoreDetailBaseView detailView = (StoreDetailBaseView) BKArrayList.getLastObject(topmostContainerView.getDetailStack());
								detailView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
									@Override
									public void run(Object obj0) {
										detailView.didDisappear();
										detailView.setDisplayUnit(displayUnit, catalog);
										detailView.didAppear();
									}
								});
							} else {
								presentDetailViewForDisplayUnit(displayUnit, catalog, coverView);
							}
						}
					}
				}
			});

		} else if (action.equals("detail-back")) {
			StoreContainerView topmostContainerView = getTopmostContainerView();
			// With two or more details only the top one is popped. With exactly one the detail
			// view is dismissed. An empty stack is ignored.
			if (topmostContainerView.getDetailStack().size() > 0) {
				if (topmostContainerView.getDetailStack().size() > 1) {
					popDetailView();
				} else {
					dismissDetailView();
				}
			}

		} else if (action.equals("submit")) {
			// Nothing happens without a form ID, a valid form, or form data.
			String formId = params.valueForProperty("form");
			if (formId != null) {
				StoreBaseView storeBaseView = getTopmostStoreView();
				if (storeBaseView.validateFormDataForIdentifier(formId)) {
					StoreCatalog catalog = getCatalogForParams(params);
					HashMap<String,Object> formData = storeBaseView.getFormDataForIdentifier(formId);
					if (formData != null) {
						// submit to the cloud
						String target = params.valueForProperty("target");
						// Cloud and URL submissions only schedule the done action and script.
						// Neither is performed here.
						if (target != null && target.equals("cloud")) {
							submitFormDataToCloudWithParams(formData, params);
							storeBaseView.resignFirstResponder();
							scheduleActionWhenDoneWithParams(params);
							scheduleScriptWhenDoneWithParams(params);
							return;
						}
						// submit to the given URL
						Uri url = params.URLForProperty("url");
						if (url != null) {
							submitFormDataToURLWithParams(formData, url, params);
							storeBaseView.resignFirstResponder();
							scheduleActionWhenDoneWithParams(params);
							scheduleScriptWhenDoneWithParams(params);
							return;
						}
						// submit to the catalog
						submitFormDataForCatalogWithParams(formData, catalog, params);
						storeBaseView.resignFirstResponder();
						scheduleActionWhenDoneWithParams(params);
						performActionWhenDoneWithResult(null);
						scheduleScriptWhenDoneWithParams(params);
						performScriptWhenDoneWithResult(null);
					}
				}
			}

		} else if (action.equals("categorize")) {
			StoreCatalog catalog = getCatalogForParams(params);

			// categories to add
			ArrayList<String> categoriesToAdd = params.valuesForProperty("categories-to-add");
			if (categoriesToAdd != null) {
				boolean toggle = params.boolValueForProperty("toggle", false);
				// With toggle, categories that are already present are removed and the call ends.
				// Without toggle, or when they are absent, they are added.
				if (toggle && hasCategoriesForCatalogWithParams(categoriesToAdd, catalog, params)) {
					removeCategoriesForCatalogWithParams(categoriesToAdd, catalog, params);
					scheduleActionWhenDoneWithParams(params);
					performActionWhenDoneWithResult(null);
					scheduleScriptWhenDoneWithParams(params);
					performScriptWhenDoneWithResult(null);
					return;
				}
				// When the display unit does not yet exist in the catalog, it is created from the
				// form data before the categories are added to it.
				if (!hasDisplayUnitForCatalogWithParams(catalog, params)) {
					String formId = params.valueForProperty("form");
					if (formId != null) {
						StoreBaseView storeBaseView = getTopmostStoreView();
						HashMap<String,Object> formData = storeBaseView.getFormDataForIdentifier(formId);
						if (formData != null) {
							submitFormDataForCatalogWithParams(formData, catalog, params);
						}
					}
				}
				addCategoriesForCatalogWithParams(categoriesToAdd, catalog, params);
			}

			// categories to remove
			ArrayList<String> categoriesToRemove = params.valuesForProperty("categories-to-remove");
			if (categoriesToRemove != null) {
				removeCategoriesForCatalogWithParams(categoriesToRemove, catalog, params);
			}

			scheduleActionWhenDoneWithParams(params);
			performActionWhenDoneWithResult(null);
			scheduleScriptWhenDoneWithParams(params);
			performScriptWhenDoneWithResult(null);

		} else if (action.equals("remove")) {
			StoreCatalog catalog = getCatalogForParams(params);
			// Any of these four properties makes this a local removal of display units. Otherwise
			// the main controller handles "remove".
			boolean removingCategories = params.hasValueForProperties(
				BKArrayList.getArrayWithObjects(new String[]{"collection", "showcase", "panes", "banner"})
			);
			if (removingCategories) {
				removeDisplayUnitsForCatalogWithParams(catalog, params);
				scheduleActionWhenDoneWithParams(params);
				performActionWhenDoneWithResult(null);
				scheduleScriptWhenDoneWithParams(params);
				performScriptWhenDoneWithResult(null);
			} else {
				// let the main controller process the action
				getMainViewController().performActionWithParams(action, params, catalog);
			}

		} else if (action.equals("review")) {
			String formId = params.valueForProperty("form");
			if (formId != null) {
				StoreBaseView storeBaseView = getTopmostStoreView();
				if (storeBaseView.validateFormDataForIdentifier(formId)) {
					HashMap<String,Object> formData = storeBaseView.getFormDataForIdentifier(formId);
					String identifier = params.valueForProperty("item");
					if (formData != null && identifier != null) {
						MyBooksItem item = getBooksStorage().getItemForIdentifier(identifier);
						PapyrusReview review = getReviewFromFormData(formData);
						// The review is set on the local book item before any cloud call.
						item.setReview(review);
						storeBaseView.resignFirstResponder();

						CloudItem cloudItem = getMainCloud().getItemForIdentifier(identifier);
						// For an item that also exists in the cloud, the screen is frozen and the
						// done action and script are only scheduled. A local-only item reloads the
						// readings view and performs them at once with a null result.
						if (cloudItem != null) {
							String message = BKResources.getLocalizedString(AppResourceIds.string.info_registering, "등록 중...");
							freezeWithMessage(message);
							getMainCloud().saveReviewForItem(review, cloudItem);
							scheduleActionWhenDoneWithParams(params);
							scheduleScriptWhenDoneWithParams(params);
						} else {
							reloadReadingsView();
							scheduleActionWhenDoneWithParams(params);
							performActionWhenDoneWithResult(null);
							scheduleScriptWhenDoneWithParams(params);
							performScriptWhenDoneWithResult(null);
						}
					}
				}
			}

		} else if (action.equals("play")) {
			// The media type defaults to "audio". Values other than "audio" and "video" are
			// ignored, and the catalog view is then not updated.
			String media = params.valueForProperty("media", "audio");
			if (media.equals("audio")) {
				playAudioWithParams(params);
				updateCatalogView();
			} else if (media.equals("video")) {
				playVideoWithParams(params);
				updateCatalogView();
			}

		} else if (action.equals("record")) {
			String media = params.valueForProperty("media", "audio");
			if (media.equals("audio")) {
				recordAudioWithParams(params);
				updateCatalogView();
			} else if (media.equals("video")){
				recordVideoWithParams(params);
				updateCatalogView();
			}

		} else if (action.equals("pause")) {
			String media = params.valueForProperty("media", "audio");
			if (media.equals("audio")) {
				pauseAudioWithParams(params);
				updateCatalogView();
			} else if (media.equals("video")) {
				pauseVideoWithParams(params);
				updateCatalogView();
			}

		} else if (action.equals("stop")) {
			String media = params.valueForProperty("media", "audio");
			if (media.equals("audio")) {
				stopAudioWithParams(params);
				updateCatalogView();
			} else if (media.equals("video")) {
				stopVideoWithParams(params);
				updateCatalogView();
			}

		} else if (action.equals("save")) {
			// The media type defaults to "image". Other types do nothing.
			String media = params.valueForProperty("media", "image");
			if (media.equals("image")) {
				saveImageWithParams(params);
				scheduleActionWhenDoneWithParams(params);
				scheduleScriptWhenDoneWithParams(params);
			}

		} else if (action.equals("copy")) {
			String media = params.valueForProperty("media", "text");
			if (media.equals("text")) {
				copyTextWithParams(params);
			}

		} else if (action.equals("share")) {

		} else if (action.equals("bgm")) {
			togglePlayingBGM();

		} else if (action.equals("toggle")) {
			PapyrusObjectView objectView;
			{
				String objectId = params.valueForProperty("object");
				// "object" takes precedence over "group". Once an object ID is given the action
				// ends there, even if no view is found.
				if (objectId != null) {
					objectView = getObjectViewForIdentifier(objectId);
					if (objectView != null) {
						// Only input controls can be toggled. Other views are skipped.
						if (objectView instanceof PapyrusInputControl) {
							PapyrusInputControl control = (PapyrusInputControl)objectView;
							control.toggleState();
						}
					}
					return;
				}
			}
			// toggle all in the group
			{
				String groupId = params.valueForProperty("group", null);
				if (groupId != null) {
					ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(groupId);
					for (PapyrusObjectView v : objectViews) {
						objectView = v;
						if (objectView != null) {
							if (objectView instanceof PapyrusInputControl) {
								PapyrusInputControl control = (PapyrusInputControl)objectView;
								control.toggleState();
							}
						}
					}
					return;
				}
			}

		} else if (action.equals("clear")) {
			PapyrusObjectView objectView;
			{
				String objectId = params.valueForProperty("object");
				if (objectId != null) {
					objectView = getObjectViewForIdentifier(objectId);
					// Only input controls are cleared. A missing view fails the instanceof check
					// and is skipped.
					if (objectView instanceof PapyrusInputControl) {
						PapyrusInputControl control = (PapyrusInputControl)objectView;
						control.clear();
					}
					return;
				}
			}
			// clear all in the group
			{
				String groupId = params.valueForProperty("group", null);
				if (groupId != null) {
					ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(groupId);
					for (PapyrusObjectView v : objectViews) {
						objectView = v;
						if (objectView instanceof PapyrusInputControl) {
							PapyrusInputControl control = (PapyrusInputControl)objectView;
							control.clear();
						}
					}
					return;
				}
			}

		} else if (action.equals("property")) {
			PapyrusObjectView objectView;
			{
				String objectId = params.valueForProperty("object");
				if (objectId != null) {
					objectView = getObjectViewForIdentifier(objectId);
					// A missing "properties" value is passed on unchanged.
					HashMap<String,Object> properties = params.paramsForProperty("properties");
					if (objectView != null) {
						objectView.setProperties(properties);
					}
					return;
				}
			}
			// set the properties of all in the group
			{
				String groupId = params.valueForProperty("group", null);
				if (groupId != null) {
					ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(groupId);
					HashMap<String,Object> properties = params.paramsForProperty("properties");
					for (PapyrusObjectView v : objectViews) {
						objectView = v;
						objectView.setProperties(properties);
					}
					return;
				}
			}

		} else if (action.equals("show")) {
			PapyrusObjectView objectView;
			{
				String objectId = params.valueForProperty("object");
				if (objectId != null) {
					objectView = getObjectViewForIdentifier(objectId);
					if (objectView != null) {
						// With toggle, a visible view is hidden and a hidden one is shown. Without
						// toggle, the view is always shown.
						boolean toggle = params.boolValueForProperty("toggle", false);
						if (toggle && !objectView.isHidden()) {
							objectView.setHidden(true);
						} else {
							objectView.setHidden(false);
						}
					}
					return;
				}
			}
			// show all in the group
			{
				String groupId = params.valueForProperty("group", null);
				if (groupId != null) {
					ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(groupId);
					for (PapyrusObjectView v : objectViews) {
						objectView = v;
						boolean toggle = params.boolValueForProperty("toggle", false);
						if (toggle && !objectView.isHidden()) {
							objectView.setHidden(true);
						} else {
							objectView.setHidden(false);
						}
					}
				}
			}

		} else if (action.equals("hide")) {
			PapyrusObjectView objectView;
			{
				String objectId = params.valueForProperty("object");
				if (objectId != null) {
					objectView = getObjectViewForIdentifier(objectId);
					if (objectView != null) {
						objectView.setHidden(true);
					}
					return;
				}
			}
			// hide all in the group
			{
				String groupId = params.valueForProperty("group", null);
				if (groupId != null) {
					ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(groupId);
					for (PapyrusObjectView v : objectViews) {
						objectView = v;
						objectView.setHidden(true);
					}
				}
			}

		} else if (action.equals("reset")) {
			PapyrusObjectView objectView;
			{
				String objectId = params.valueForProperty("object");
				if (objectId != null) {
					objectView = getObjectViewForIdentifier(objectId);
					if (objectView != null) {
						objectView.resetStateParams();
					}
					return;
				}
			}
			// reset all in the group
			{
				// Unlike the other object actions, "group" is read without an explicit null
				// default.
				String groupId = params.valueForProperty("group");
				if (groupId != null) {
					ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(groupId);
					for (PapyrusObjectView v : objectViews) {
						objectView = v;
						objectView.resetStateParams();
					}
					return;
				}
			}

		} else if (action.equals("answer")) {
			{
				boolean correct;
				String objectId = params.valueForProperty("object");
				if (objectId != null) {
					PapyrusObjectView objectView = getObjectViewForIdentifier(objectId);
					// The answer is revealed on the control. A view that is not an input control
					// counts as correct.
					if (objectView instanceof PapyrusInputControl) {
						PapyrusInputControl control = (PapyrusInputControl)objectView;
						control.setAnswerVisible(true);
						correct = !control.isWrongAnswer();
					} else {
						correct = true;
					}
					String key = correct ? "message-when-right" : "message-when-wrong";
					String message = params.valueForProperty(key);
					if (message != null) {
						alertMessage(message);
					}
					return;
				}
			}
			// check the answers of all in the group
			{
				// The group is correct only if every input control in it is correct. Other views
				// are ignored, so a group without input controls gets the right-answer message.
				boolean correct = true;
				String groupId = params.valueForProperty("group");
				if (groupId != null) {
					ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(groupId);
					for (PapyrusObjectView objectView : objectViews) {
						if (objectView instanceof PapyrusInputControl) {
							PapyrusInputControl control = (PapyrusInputControl)objectView;
							control.setAnswerVisible(true);
							correct = correct && !control.isWrongAnswer();
						}
					}
					String key = correct ? "message-when-right" : "message-when-wrong";
					final String message = params.valueForProperty(key);
					if (message != null) {
						alertMessage(message);
					}
				}
			}

		} else if (action.equals("script")) {
			final String script = params.valueForProperty("script");
			if (script != null) {
				final StoreBaseView storeBaseView = getTopmostStoreView();
				String formId = params.valueForProperty("form");
				// The form is validated only when one is named. The form data is captured now, and
				// the script runs later as a queued operation on the topmost store view.
				if (formId == null || storeBaseView.validateFormDataForIdentifier(formId)) {
					final HashMap<String,Object> formData = (formId != null) ? storeBaseView.getFormDataForIdentifier(formId) : null;
					addOperation(new Runnable() {
						@Override
						public void run() {
							storeBaseView.performScript(script, formData);
						}
					});
				}
			}

		} else if (action.equals("snooze")) {
			String target = params.valueForProperty("target");
			if (target != null && target.equals("autorun")) {
				// Snoozes autorun for the current catalog, not the catalog named in params. Other
				// targets do nothing.
				getMainStore().snoozeAutorunForCatalog(mCatalog);
			}

		} else if (action.equals("prompt")) {
			PapyrusActionPrompt prompt = new PapyrusActionPrompt(params, mActionDispatcher);
			ArrayList<String> buttonLabels = prompt.getButtonLabels();
			String cancelButtonLabel = null;
			// The cancel label stays null unless the prompt asks for a cancel button.
			if (prompt.hasCancelButton()) {
				cancelButtonLabel = BKResources.getLocalizedString(AppResourceIds.string.label_cancel, "취소");
			}
			promptMessageWithNumber(9999, prompt.getTitle(), prompt.getMessage(), cancelButtonLabel, buttonLabels);
			// Stored after display, replacing any earlier prompt.
			mActionPrompt = prompt;

		} else if (action.equals("alert")) {
			String message = params.valueForProperty("message");
			if (message != null) {
				int errorCode = params.intValueForProperty("error", 0);
				if (errorCode != 0) {
					alertMessageWithError(message, errorCode);
				}
				alertMessage(message);
			}
		} else if (action.equals("toast")) {
			String message = params.valueForProperty("message");
			// A toast without a message is ignored. "freeze" below accepts a null message.
			if (message != null) {
				showMessage(message);
			}
		} else if (action.equals("freeze")) {
			String message = params.valueForProperty("message");
			freezeWithMessage(message);
		} else if (action.equals("unfreeze")) {
			unfreeze();
		} else if (action.equals("analytics")) {
			sendToAnalyticsWithParams(params);
		} else {
			// Unknown actions go to the main controller with the current catalog, not one resolved
			// from params.
			getMainViewController().performActionWithParams(action, params, mCatalog);
		}
	}
}
