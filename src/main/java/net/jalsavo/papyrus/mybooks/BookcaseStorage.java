package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreSeries;

/**
 * Per-user singleton holding the member's bookcases, series and owned items. Instances are shared
 * through sMainStorages and reference counted, so every getMainStorageForIdentifier call must be
 * paired with releaseMainStorage. The purchases bookcase is kept apart from mBookcaseList.
 */
public class BookcaseStorage extends BKSingleInstance {
	private String mBasePath;
	private String mIdentifier;
	
	protected MainStore mMainStore;
	protected MyBooksStorage mBooksStorage;
	protected AppSettings mAppSettings;
	
	protected ArrayList<MyBooksItemList> mBookcaseList;		//! 회원의 전체 책장 목록
	protected boolean mBookcasesAltered;					//! 변경 여부 (보유 책장 목록)

	protected ArrayList<MyBooksItemList> mSeriesList;		//! 회원의 전체 시리즈 목록
	protected boolean mSeriesAltered;						//! 변경 여부 (연재 시리즈 목록)
	
	protected HashMap<String, MyBooksItem> mItemDict;		//! 회원의 전체 작품 목록
	protected boolean mItemsAltered;						//! 변경 여부 (전체 작품 목록)
	
	protected MyBooksItemList mPurchasesBookcase;			//! “구매내역” 책장

	
	private static HashMap<String, BookcaseStorage> sMainStorages;
	
	public static BookcaseStorage getMainStorage() { return BookcaseStorage.getMainStorageForIdentifier(null); }
	
	/**
	 * A null userId maps to the "__MAIN__" key and the Library/Books directory. Any other id gets
	 * Library/<userId>, which is not under Books.
	 */
	public static BookcaseStorage getMainStorageForIdentifier(String userId) {
		BookcaseStorage mainStorage = null;
		String basePath;
		if (sMainStorages == null)
			sMainStorages = new HashMap<String, BookcaseStorage>();
		String key = (userId != null) ? userId : "__MAIN__";
		if ((mainStorage = sMainStorages.get(key)) == null) {
			basePath = BaseKit.getPathForLibraryDirectory();
			String relativePath = BKString.getStringByAppendingPathComponent(basePath, "Books");
			String absolutePath = (userId != null) ? BKString.getStringByAppendingPathComponent(basePath, userId) : relativePath;
			mainStorage = new BookcaseStorage(absolutePath, userId);
			sMainStorages.put(key, mainStorage);
		}
		// The reference is taken for both new and cached instances, so each caller holds one count
		// of its own.
		mainStorage.lockRef();
		return mainStorage;
	}
	
	@Override
	public void didRelease() {
		super.didRelease();
		
		MyBooksStorage.releaseMainStorage(mBooksStorage);
		MainStore.releaseMainStore(mMainStore);
		AppSettings.releaseMainSettings(mAppSettings);
		
		synchronized (sMainStorages) {
			String key = mIdentifier != null ? mIdentifier : "__MAIN__";
			sMainStorages.remove(key);
		}
	}
	
	public static void releaseMainStorage(BookcaseStorage storage) {
		storage.unlockRef();
	}
	
	/**
	 * Load order matters. Persisted bookcases are read before the emptiness check, so the default
	 * bookcase is only created for a member with none saved. It is added through addBookcase,
	 * which marks the list altered, so the next synchronize writes it to disk.
	 */
	public BookcaseStorage(String basePath, String identifier) {
		mBasePath = basePath;
		mIdentifier = identifier;

		// 저장 경로가 존재하지 않으면, 디렉터리를 생성한다.
		if (!BKFileManager.directoryExistsAtPath(basePath))
			BKFileManager.createDirectoryAtPath(basePath, true);
		
		// Acquired with the same identifier as this storage and released in didRelease.
		mBooksStorage = MyBooksStorage.getMainStorageForIdentifier(identifier);
		mMainStore = MainStore.getMainStoreForIdentifier(identifier);
		mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier);

		// 보유 도서정보 목록을 로딩한다.
		loadItemList();
		
		// 보유 책장 목록을 로딩한다.
		loadBookcaseList();

		// 연재 시리즈 목록을 로딩한다.
		loadSeriesList();
		
		// 보유 책장이 하나도 없으면, 기본 책장을 신규로 생성한다.
		if (getNumberOfBookcases() == 0)
			initDefaultBookcase();
		
		// “구매내역” 책장을 생성한다.
		initPurchasesBookcase();
	}
	
	public String getBasePath() {
		return mBasePath;
	}
	
	public String getIdentifier() {
		return mIdentifier;
	}
	
	//! “보유도서” 목록을 저장할 파일명
	private String getPathForItemList() {
		return BKString.getStringByAppendingPathComponent(mBasePath, "itemlist.xml");
	}
	
	//! “보유 책장” 목록을 저장할 파일명 
	private String getPathForBookcaseList() {
		return BKString.getStringByAppendingPathComponent(mBasePath, "bookcases.xml");
	}
	
	//! “연재 시리즈” 목록을 저장할 파일명
	private String getPathForSeriesList() {
		return BKString.getStringByAppendingPathComponent(mBasePath, "series.xml");
	}
	
	//! “구매내역” 책장을 생성한다. (보유 책장 목록에는 포함되지 않음)
	private void initPurchasesBookcase() {
		MyBooksItemList purchasesBookcase = new MyBooksItemList("__PURCHASES__", mBooksStorage);
		String title = mAppSettings.getStringAtPath("Bookcases/Purchases/Title");
		if (title == null)
			title = BKResources.getLocalizedString(AppResourceIds.string.label_purchases_bookcase, "구매 목록");
		purchasesBookcase.setTitle(title);
		purchasesBookcase.synchronize();
		mPurchasesBookcase = purchasesBookcase;
	}

	//! “기본 책장”을 신규 생성한다.
	//! @description 보유 책장이 하나도 없을 경우에 실행
	private void initDefaultBookcase() {
		MyBooksItemList defaultBookcase = new MyBooksItemList("__DEFAULT__", mBooksStorage);
		String title = mAppSettings.getStringAtPath("Bookcases/Default/Title");
		if (title == null)
			title = BKResources.getLocalizedString(AppResourceIds.string.label_default_bookcase, "기본 책장");
		defaultBookcase.setTitle(title);
		defaultBookcase.synchronize();
		addBookcase(defaultBookcase);
	}
	
	//! “보유도서” 목록 데이터를 로딩한다.
	//! @description 디스크에서 보유도서의 식별자 목록을 읽어들여 도서정보 목록을 구성한다.
	private void loadItemList() {
		ArrayList<String> identifiers = BKArrayList.getArrayWithContentsOfFile(getPathForItemList());
		MyBooksItem item;
		String identifier;
		int idx;
		
		mItemDict = new HashMap<String, MyBooksItem>();
		
		for (idx = 0; idx < identifiers.size(); idx++) {
			identifier = identifiers.get(idx);
			// Items come from the shared MyBooksStorage, so bookcases and this map refer to the
			// same objects.
			item = mBooksStorage.getItemForIdentifier(identifier);
			mItemDict.put(identifier, item);
		}
		
		// Clearing the flag after loading keeps a just-read list from being rewritten unchanged.
		mItemsAltered = false;
	}

	//! “보유도서” 목록 데이터를 디스크에 저장한다.
	//! @description 모든 보유도서에 대한 식별자 목록을 하나의 문서에 저장한다.
	private void saveItemList() {
		// The file order follows HashMap iteration, so it carries no meaning and may differ
		// between saves.
		ArrayList<String> identifiers = new ArrayList<String>(mItemDict.keySet().size());
		for (String id : mItemDict.keySet())
			identifiers.add(id);

		BKArrayList.writeArrayToFile(identifiers, getPathForItemList());
		
		mItemsAltered = false;
	}
	
	//! “보유 책장” 목록을 로딩한다.
	//! @description 디스크에서 책장 식별자 목록을 읽어들여 책장 목록을 구성한다.
	private void loadBookcaseList() {
		ArrayList<String> identifiers = BKArrayList.getArrayWithContentsOfFile(getPathForBookcaseList());
		MyBooksItemList bookcase;
		String identifier;
		int idx;

		mBookcaseList = new ArrayList<MyBooksItemList>();
		
		for (idx = 0; idx < identifiers.size(); idx++) {
			identifier = identifiers.get(idx);
			bookcase = new MyBooksItemList(identifier, mBooksStorage);
			mBookcaseList.add(bookcase);
		}
		
		mBookcasesAltered = false;
	}

	//! “보유 책장” 목록 정보를 저장한다.
	//! @description 회원이 소유한 책장에 대한 식별자 목록을 1개의 문서로 저장한다.
	private void saveBookcaseList() {
		ArrayList<String> identifiers = new ArrayList<String>();
		for (MyBooksItemList bookcase : mBookcaseList)
			identifiers.add(bookcase.getIdentifier());
		
		BKArrayList.writeArrayToFile(identifiers, getPathForBookcaseList());
		
		mBookcasesAltered = false;
	}
	
	//! “연재 시리즈” 목록을 로딩한다.
	//! @description 디스크에서 시리즈 식별자 목록을 읽어들여 시리즈 목록을 구성한다.
	private void loadSeriesList() {
		ArrayList<String> identifiers = BKArrayList.getArrayWithContentsOfFile(getPathForSeriesList());
		MyBooksItemList series;
		String identifier;
		int idx;

		mSeriesList = new ArrayList<MyBooksItemList>();
		
		for (idx = 0; idx < identifiers.size(); idx++) {
			identifier = identifiers.get(idx);
			series = new MyBooksItemList(identifier, mBooksStorage);
			mSeriesList.add(series);
		}

		mSeriesAltered = false;
	}

	//! “연재 시리즈” 목록 정보를 저장한다.
	//! @description 회원이 소유한 연재 시리즈에 대한 식별자 목록을 하나의 문서에 저장한다.
	private void saveSeriesList() {
		ArrayList<String> identifiers = new ArrayList<String>();
		for (MyBooksItemList series : mSeriesList)
			identifiers.add(series.getIdentifier());

		BKArrayList.writeArrayToFile(identifiers, getPathForSeriesList());
		
		mSeriesAltered = false;
	}
	
	//! 회원의 전체 책장 목록을 반환한다.
	//! @description 내부 목록의 복사본을 반환하며, 순서는 내부 배열에 따른다.
	public ArrayList<MyBooksItemList> getBookcases() {
		return new ArrayList<MyBooksItemList>(mBookcaseList);
	}
	
	//! 회원의 “구매목록” 책장을 반환한다.
	public MyBooksItemList getPurchasesBookcase() {
		return mPurchasesBookcase;
	}
	
	//! 회원이 보유하고 있는 책장 개수를 반환한다.
	public int getNumberOfBookcases() {
		return mBookcaseList.size();
	}
	
	//! 회원이 보유한 전체 도서의 개수를 반환한다.
	public int getNumberOfItems() {
		return mItemDict.size();
	}
	
	//! 식별자에 해당하는 도서가 주어진 유형으로 포함되어 있는지 확인한다.
	public boolean containsItemForIdentifier(String identifier, String type) {
		MyBooksItem item = mItemDict.get(identifier);
		return (item != null && item.getType().equals(type));
	}
	
	//! 회원이 가지고 있는 전체 도서 식별자 목록을 반환한다.
	public ArrayList<String> getItemIdentifiers() {
		return new ArrayList<String>(mItemDict.keySet());
	}
	
	//! 회원이 가지고 있는 전체 전자책 정보 목록을 반환한다.
	//! @description 목록 중 비정상인 도서를 포함할 수 있다.
	public ArrayList<MyBooksItem> getItems() {
		return new ArrayList<MyBooksItem>(mItemDict.values());
	}
	
	//! 회원이 가지고 있는 전체 전자책 중 특정 식별자와 일치하는 정보를 반환한다.
	//! @description 목록 중 비정상인 도서를 포함할 수 있다.
	public MyBooksItem getItemForIdentifier(String identifier) {
		return mItemDict.get(identifier);
	}
	
	//! “기본 책장” 정보를 반환한다.
	//! @description “기본 책장”은 가장 앞순위에 위치한다.
	public MyBooksItemList getDefaultBookcase() { return mBookcaseList.get(0); }
	
	//! 도서가 포함된 책장 정보를 반환한다.
	public MyBooksItemList getBookcaseContainsItem(MyBooksItem item) {
		for (MyBooksItemList bookcase : mBookcaseList)
			if (bookcase.containsItem(item))
				return bookcase;
		return null;
	}

	//! 책장 식별자에 해당하는 책장 정보를 반환한다.
	public MyBooksItemList getBookcaseForIdentifier(String identifier) {
		for (MyBooksItemList bookcase : mBookcaseList)
			if (bookcase.getIdentifier().equals(identifier))
				return bookcase;

		// The purchases bookcase is checked only after every regular bookcase, so a regular
		// bookcase with the same identifier is returned first.
		if (mPurchasesBookcase.getIdentifier().equals(identifier))
			return mPurchasesBookcase;

		return null;
	}

	//! 식별자에 해당하는 회원 책장의 인덱스를 반환한다.
	//! @description “구매내역” 책장은 포함되지 않는다.
	public int getIndexOfBookcaseForIdentifier(String identifier) {
		MyBooksItemList bookcase;
		int index;
		
		for (index = 0; index < mBookcaseList.size(); index++) {
			bookcase = mBookcaseList.get(index);
			if (bookcase.getIdentifier().equals(identifier))
				return index;
		}
		
		// 찾지 못한 경우
		return BaseKit.NotFound;
	}

	//! 회원 책장의 위치(인덱스)를 반환한다.
	//! @description “구매내역” 책장은 포함되지 않는다.
	public int getIndexOfBookcase(MyBooksItemList bookcase) {
		return mBookcaseList.indexOf(bookcase);
	}
	
	//! 인덱스에 해당하는 책장을 반환한다.
	public MyBooksItemList getBookcaseAtIndex(int index) {
		return mBookcaseList.get(index);
	}

	//! 회원의 보유 시리즈 개수를 반환한다.
	public int getNumberOfSeries() {
		return mSeriesList.size();
	}

	//! 식별자에 해당하는 시리즈 정보를 반환한다.
	public MyBooksItemList getSeriesForIdentifier(String identifier) {
		for (MyBooksItemList series : mSeriesList)
			if (series.getIdentifier().equals(identifier))
				return series;
		return null;
	}
	
	//! 식별자에 해당하는 시리즈 정보의 목록 위치(인덱스)를 반환한다.
	public int getIndexOfSeriesForIdentifier(String identifier) {
		MyBooksItemList series;
		int index;

		for (index = 0; index < mSeriesList.size(); index++) {
			series = mSeriesList.get(index);
			if (series.getIdentifier().equals(identifier))
				return index;
		}

		// 찾지 못한 경우
		return BaseKit.NotFound;
	}

	//! 시리즈 정보의 목록 위치(인덱스)를 반환한다.
	public int getIndexOfSeries(MyBooksItemList series) {
		return mSeriesList.indexOf(series);
	}
	
	//! 인덱스에 해당하는 시리즈를 반환한다.
	public MyBooksItemList getSeriesAtIndex(int index) {
		return mSeriesList.get(index);
	}
	
	//! 모든 연재 시리즈에서 작품을 제거한다.
	public void removeAllItemsInSeriesList() {
		for (MyBooksItemList series : mSeriesList)
			series.removeAllItems();
	}

	//! 회원이 보유한 책장 목록을 삭제 처리한다.
	public void removeAllBookcases() {
		mBookcaseList.clear();
		mBookcasesAltered = true;
	}

	//! 새로운 회원 책장을 추가한다.
	public void addBookcase(MyBooksItemList bookcase) {
		mBookcaseList.add(bookcase);
		mBookcasesAltered = true;
	}
	
	//! 회원 책장에서 특정 책장을 삭제한다.
	public void removeBookcase(MyBooksItemList bookcase) {
		mBookcaseList.remove(bookcase);
		mBookcasesAltered = true;
	}
	
	//! 도서나 상품을 책장에 포함시킨다.
	//! @description 보유 도서 목록에 추가되며, 책장의 맨 앞(인덱스 0)에 삽입된다. 
	public void addItemToBookcase(MyBooksItem item, MyBooksItemList bookcase) {
		// 도서/상품을 대상 책장에 포함시킨다. 시리즈가 지정된 경우는 추가 처리를 한다.
		if (item.hasSeries())
			bookcase.addItemToSeries(item);
		else
			bookcase.insertItem(item, 0);
		
		if (mSeriesList.contains(bookcase)) {
			// 대상책장이 “연재 시리즈”인 경우는 “기본 책장”에 추가한다.
			bookcase = getDefaultBookcase();
			bookcase.insertItem(item, 0);
		} else {
			// “연재 시리즈” 목록 정보에 새로운 도서/상품정보를 포함시킨다.
			addItemToSeriesList(item);
		}
		
		// “보유 도서” 목록에 새로운 도서/상품 정보를 포함시킨다.
		mItemDict.put(item.getIdentifier(), item);
		// This flag gates the synchronize of every bookcase and series in synchronize().
		mItemsAltered = true;
	}

	//! “구매내역” 책장에 도서/상품을 추가한다.
	public void addItemToPurchasesBookcase(MyBooksItem item) {
		// 도서/상품을 대상 책장에 포함시킨다. (시리즈가 지정된 경우는 추가 처리를 한다.)
		if (item.hasSeries())
			mPurchasesBookcase.addItemToSeries(item);
		else
			mPurchasesBookcase.insertItem(item, 0);
	}

	//! 도서/상품이 책장에 포함되어 있는지 확인한다.
	//! @description 시리즈가 지정된 도서는 시리즈 단위로 확인한다.
	public boolean containsItemInBookcase(MyBooksItem item, MyBooksItemList bookcase) {
		if (item.hasSeries())
			return bookcase.containsItemInSeries(item);
		else
			return bookcase.containsItem(item);
	}
	
	public boolean containsItemInPurchasesBookcase(MyBooksItem item) {
		if (item.hasSeries())
			return mPurchasesBookcase.containsItemInSeries(item);
		else
			return mPurchasesBookcase.containsItem(item);
	}

	
	//! 도서가 속한 연재 시리즈에 도서를 추가한다.
	//! @description 해당 시리즈가 목록에 없다면 새로 생성한다.
	private void addItemToSeriesList(MyBooksItem item) {
		// safeArray lets an item with no series pass through with no iterations. The title is
		// refreshed from the store on every add whenever the store knows the series.
		for (String identifier : BKArrayList.safeArray(item.getSeries())) {
			MyBooksItemList series = getSeriesForIdentifier(identifier);
			StoreSeries mainStoreSeries = mMainStore.getSeriesForIdentifier(identifier);
	
			if (series == null) {
				// 주어진 시리즈 정보가 없으므로, 새로 생성해서 시리즈 목록에 포함한다.
				series = new MyBooksItemList(identifier, mBooksStorage);
				mSeriesList.add(series);
				// Only a newly created series changes the saved series list; adding to an existing
				// one changes just its contents.
				mSeriesAltered = true;
			}

			if (mainStoreSeries != null)
				series.setTitle(mainStoreSeries.getTitle());

			series.insertItem(item, 0);
		}
	}

	//! 도서/상품을 책장 또는 시리즈에서 제거한다.
	public void removeItemInBookcase(MyBooksItem item, MyBooksItemList bookcase) {
		// 도서/상품을 대상 책장으로 부터 제거한다. (시리즈에 포함된 경우는 추가 처리를 한다.)
		if (item.hasSeries())
			bookcase.removeItemInSeries(item);
		else
			bookcase.removeItem(item);
		
		if (mSeriesList.contains(bookcase)) {
			// 대상책장이 “연재 시리즈”인 경우는 “기본 책장”에서도 제거한다.
			bookcase = getDefaultBookcase();
			bookcase.removeItem(item);
		} else {
			// “연재 시리즈” 목록 정보에서도 제거한다.
			removeItemInSeriesList(item);
		}
		
		// “보유 도서” 목록에서도 제거한다.
		mItemDict.remove(item.getIdentifier());
		mItemsAltered = true;
	}
	
	//! “구매내역” 책장에서 도서/상품을 제거한다.
	public void removeItemInPurchasesBookcase(MyBooksItem item) {
		if (item.hasSeries())
			mPurchasesBookcase.removeItemInSeries(item);
		else
			mPurchasesBookcase.removeItem(item);
	}
	
	//! 도서가 속한 연재 시리즈에서 도서를 제거한다.
	private void removeItemInSeriesList(MyBooksItem item) {
		for (String identifier : BKArrayList.safeArray(item.getSeries())) {
			MyBooksItemList series = getSeriesForIdentifier(identifier);
			if (series != null)
				series.removeItem(item);
		}
	}

	//! “연재 시리즈” 목록에서 빈 시리즈를 정리한다.
	public void purgeEmptySeries() {
		// Matches are collected first and removed afterwards, because removing from mSeriesList
		// while iterating it would throw ConcurrentModificationException.
		ArrayList<MyBooksItemList> purgedSeries = new ArrayList<MyBooksItemList>();
		for (MyBooksItemList series : mSeriesList) {
			if (series.getNumberOfItems() == 0) {
				purgedSeries.add(series);
				series.discard();
			}
		}
		
		if (purgedSeries.size() > 0) {
			mSeriesList.removeAll(purgedSeries);
			mSeriesAltered = true;
		}
	}

	//! 모든 보유 도서 정보를 초기화한다.
	//! @description 책장의 도서, 보유 도서 목록, 연재 시리즈 목록을 비우고 저장한다.
	public void resetItems() {
		// 각 책장에 포함된 도서 정보를 삭제한다.
		for (MyBooksItemList bookcase : mBookcaseList) {
			bookcase.removeAllItems();
			bookcase.synchronize();
		}
		
		// 전체 도서정보를 삭제한다.
		for (MyBooksItem item : mItemDict.values())
			item.discard();
		
		mItemDict.clear();
		
		// 연재 시리즈 목록을 초기화한다.
		mSeriesList.clear();

		// 보유 도서목록, 연재 시리즈 목록을 저장한다.
		saveItemList();
		saveSeriesList();

		mPurchasesBookcase.removeAllItems();
		mPurchasesBookcase.synchronize();
	}
	
	//! 전체 도서정보를 저장소에 업데이트한다.
	public void synchronize() {
		// Bookcase and series contents are written only when the owned-item set changed. Creating
		// or removing a bookcase alone saves just the identifier list.
		if (mItemsAltered) {
			for (MyBooksItemList bookcase : mBookcaseList)
				bookcase.synchronize();
			for (MyBooksItemList series : mSeriesList)
				series.synchronize();
			saveItemList();
		}
		
		if (mBookcasesAltered)
			saveBookcaseList();
		
		if (mSeriesAltered)
			saveSeriesList();
		
		mPurchasesBookcase.synchronize();
	}
}
