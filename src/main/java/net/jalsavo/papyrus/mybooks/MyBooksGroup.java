/*
 * A group item that stands for a set of member items and derives its own values from them: total
 * storage size, latest reading date, and earliest download and expiry dates. Members live in
 * mItemList, placed by a comparator that MyBooksItemList supplies for the stored sort type and
 * order. A lazily built identifier cache mirrors that list and is dropped whenever the list is
 * re-sorted. mLastItem tracks the member whose identifier compares greatest, updated on add and
 * rescanned only when removal takes it away.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.store.MainStore;

public class MyBooksGroup extends MyBooksItem {
	/**
	 * Member whose identifier is greatest by BKString.compareTo; null when the group is empty.
	 */
	protected MyBooksItem mLastItem;
	
	protected ArrayList<MyBooksItem> mItemList;
	/**
	 * Identifier cache kept index-for-index with mItemList; null until getItemIdentifiers builds
	 * it, so every mutator must change it at the same position.
	 */
	protected ArrayList<String> mItemIdentifiers;

	private MyBooksSortType mSortType;
	private MyBooksSortOrder mSortOrder;
	
	
	public MyBooksGroup(String identifier, MainStore mainStore) {
		super(identifier, null, mainStore);
		this.mItemList = new ArrayList<MyBooksItem>();
	}
	
	public int getNumberOfItems() {
		return mItemList.size();
	}

	public int getNumberOfValidBooks() {
		int count = 0;
		for (MyBooksItem item : mItemList) {
			if (item.hasValidBook())
				++count;
		}
		return count;
	}
	
	@Override
	public long getStorageSize() {
		long totalSize = 0;
		for (MyBooksItem item : mItemList)
			totalSize += item.getStorageSize();
		return totalSize;
	}

	public MyBooksItem getLastItem() {
		return mLastItem;
	}
	
	@Override
	public String getType() {
		return "group";
	}

	//! 도서가 포함되어 있는지 확인한다.
	public boolean containsItem(MyBooksItem item) {
		return mItemList.contains(item);
	}

	//! 도서의 위치(인덱스)를 반환한다.
	public int getIndexOfItem(MyBooksItem item) {
		return mItemList.indexOf(item);
	}
	
	//! 식별자에 해당하는 도서의 정보를 반환한다.
	public MyBooksItem getItemForIdentifier(String identifier) {
		for (MyBooksItem item : mItemList)
			if (item.getIdentifier().equals(identifier))
				return item;
		return null;
	}
	
	//! 도서 목록을 반환한다.
	//! @description 도서 목록에는 유효하지 않은 도서가 포함될 수 있다.
	public ArrayList<MyBooksItem> getItems() {
		return new ArrayList<MyBooksItem>(mItemList);
	}
	
	//! 도서 식별자 목록을 반환한다.
	public ArrayList<String> getItemIdentifiers() {
		if (mItemIdentifiers == null) {
			// Built once from the current members, then handed out as a copy so callers cannot
			// disturb the cached order.
			mItemIdentifiers = new ArrayList<String>(mItemList.size());
			for (MyBooksItem item : mItemList)
				mItemIdentifiers.add(item.getIdentifier());
		}
		return new ArrayList<String>(mItemIdentifiers);
	}
	
	//! 인덱스에 해당하는 도서를 반환한다.
	public MyBooksItem getItemAtIndex(int index) {
		return mItemList.get(index);
	}
	
	public boolean hasUnreadItems() {
		for (MyBooksItem item : mItemList)
			if (item.isUnread())
				return true;
		return false;
	}
	
	//! 만료 예정 도서가 포함되었는지 확인한다.
	public boolean hasExpiryItems() {
		for (MyBooksItem item : mItemList) {
			Date expired = item.getExpiredDate();
			// Counts only items that have an expiry date and are not yet expired; items with no
			// date are ignored.
			if ((expired != null) && !item.expired())
				return true;
		}
		return false;
	}
	
	@Override
	public Date getLastReadingDate() {
		Date readingDate;
		Date maxDate;
		
		maxDate = null;
		// Members without a date are skipped, so the result is null only if no member has been
		// read; e.g. dates Mar 1, null, Mar 5 give Mar 5.
		for (MyBooksItem item : mItemList) {
			if ((readingDate = item.getLastReadingDate()) == null)
				continue;
			if (maxDate == null) {
				maxDate = readingDate;
				continue;
			}
			if (readingDate.after(maxDate)) {
				maxDate = readingDate;
				continue;
			}
		}
		
		return maxDate;
	}

	@Override
	public Date getDownloadDate() {
		Date downloadDate;
		Date minDate;
		
		minDate = null;
		for (MyBooksItem item : mItemList) {
			if ((downloadDate = item.getDownloadDate()) == null)
				continue;
			if (minDate == null) {
				minDate = downloadDate;
				continue;
			}
			if (downloadDate.before(minDate)) {
				minDate = downloadDate;
				continue;
			}
		}
		
		return minDate;
	}
	
	//! 도서들 중 가장 이른 만료일을 반환한다. (없으면 null)
	@Override
	public Date getExpiredDate() {
		Date expired;
		Date minDate;

		minDate = null;
		for (MyBooksItem item : mItemList) {
			if ((expired = item.getExpiredDate()) == null)
				continue;
			if (minDate == null) {
				minDate = expired;
				continue;
			}
			if (expired.before(minDate)) {
				minDate = expired;
				continue;
			}
		}
		
		return minDate;
	}
	
	//! 도서를 정렬 순서에 맞는 위치에 입력한다.
	public void addItem(MyBooksItem item) {
		// Without a comparator the item is appended at the end; otherwise the sorted-insert
		// position keeps the list in order.
		int index = mItemList.size();
		Comparator<MyBooksItem> comparator = MyBooksItemList.getComparatorForSortType(mSortType, mSortOrder);
		
		if (comparator != null)
			index = BKArrayList.getIndexOfObjectForSortedArray(mItemList, item, comparator);

		mItemList.add(index, item);
		
		// Inserting at the same index keeps the cache aligned with mItemList.
		if (mItemIdentifiers != null)
			mItemIdentifiers.add(index, item.getIdentifier());
		
		// E.g. with current last item "b", adding "c" compares "b" to "c" below zero, so "c"
		// becomes the last item.
		if ((mLastItem == null) || (BKString.compareTo(mLastItem.getIdentifier(), item.getIdentifier()) < 0))
			mLastItem = item;
	}
	
	//! 도서를 삭제한다.
	public void removeItem(MyBooksItem item) {
		mItemList.remove(item);
		if (mItemIdentifiers != null)
			mItemIdentifiers.remove(item.getIdentifier());
		updateLastItem();
	}
	
	//! 인덱스에 해당하는 도서를 삭제한다.
	public void removeItemAtIndex(int index) {
		mItemList.remove(index);
		// Removal by position keeps the cache aligned even if identifiers repeat.
		if (mItemIdentifiers != null)
			mItemIdentifiers.remove(index);
		updateLastItem();
	}
	
	//! 목록을 삭제한다.
	public void removeAllItems() {
		mItemList.clear();
		if (mItemIdentifiers != null)
			mItemIdentifiers.clear();
		updateLastItem();
	}
	
	private void updateLastItem() {
		// A full rescan is needed only when the tracked item itself was removed; any other removal
		// cannot raise the maximum, and an empty list leaves mLastItem null.
		if ((mLastItem == null) || mItemList.contains(mLastItem))
			return;
		mLastItem = null;
		for (MyBooksItem member : mItemList)
			if ((mLastItem == null) || (BKString.compareTo(mLastItem.getIdentifier(), member.getIdentifier()) < 0))
				mLastItem = member;
	}
	
	//! 정렬 방법에 따라 도서 목록을 정렬한다.
	public void sortItemsBySortType(MyBooksSortType sortType, MyBooksSortOrder sortOrder) {
		Comparator<MyBooksItem> comparator;
		if ((comparator = MyBooksItemList.getComparatorForSortType(sortType, sortOrder)) != null) {
			Collections.sort(mItemList, comparator);
			// Sorting reorders the members, so the cache is discarded and rebuilt on the next
			// request.
			mItemIdentifiers = null;
		}
	}
	
	//! 책 정렬 방법을 설정한다.
	public void setSortType(MyBooksSortType sortType, MyBooksSortOrder sortOrder) {
		mSortType = sortType;
		mSortOrder = sortOrder;
		// The stored type and order also govern where later addItem calls insert.
		sortItemsBySortType(mSortType, mSortOrder);
	}
}
