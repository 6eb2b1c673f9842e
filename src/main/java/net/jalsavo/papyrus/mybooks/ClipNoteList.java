package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKDate;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;

/**
 * A single process-wide list, stored under Library/Books and backed by the main MyBooksStorage
 * regardless of user. It is not reference counted and is never released.
 */
public class ClipNoteList {
	private String mBasePath;
	
	protected MyBooksStorage mBooksStorage;
	protected ArrayList<MyBooksItem> mItemList;
	protected boolean mItemsAltered;
	
	
	private static ClipNoteList sMainList;
	
	public static ClipNoteList getMainList() {
		if (sMainList == null) {
			String basePath = BaseKit.getPathForLibraryDirectory();
			String absolutePath = BKString.getStringByAppendingPathComponent(basePath, "Books");
			sMainList = new ClipNoteList(absolutePath);
		}
		return sMainList;
	}

	public ClipNoteList(String basePath) {
		mBasePath = basePath;

		// 저장 경로가 존재하지 않으면, 디렉터리를 생성한다.
		if (!BKFileManager.directoryExistsAtPath(basePath))
			BKFileManager.createDirectoryAtPath(basePath, true);

		mBooksStorage = MyBooksStorage.getMainStorage();
		
		// 클립 노트 도서 목록을 로딩한다.
		loadItemList();
	}
	
	//! 클립 노트 도서 목록을 저장할 파일명
	private String getPathForItemList() {
		return BKString.getStringByAppendingPathComponent(mBasePath, "clip-notes.xml");
	}
	
	//! 클립 노트 도서 목록 데이터를 로딩한다.
	//! @description 디스크에서 식별자 목록을 읽어들여, 보유도서 중 존재하는 도서로 목록을 구성한다.
	private void loadItemList() {
		ArrayList<String> identifiers = BKArrayList.getArrayWithContentsOfFile(getPathForItemList());
		MyBooksItem item;
		String identifier;
		int idx;
		
		mItemList = new ArrayList<MyBooksItem>();
		
		for (idx = 0; idx < identifiers.size(); idx++) {
			identifier = identifiers.get(idx);
			item = mBooksStorage.getItemForIdentifier(identifier);
			// Identifiers with no matching item are skipped. They drop out of the file the next
			// time the list is saved.
			if (item != null)
				mItemList.add(item);
		}
		
		mItemsAltered = false;
	}

	//! 클립 노트 도서 목록 데이터를 디스크에 저장한다.
	//! @description 목록에 있는 도서의 식별자 목록을 하나의 문서에 저장한다.
	private void saveItemList() {
		ArrayList<String> identifiers = new ArrayList<String>();
		for (MyBooksItem item : mItemList)
			identifiers.add(item.getIdentifier());
		
		BKArrayList.writeArrayToFile(identifiers, getPathForItemList());
		
		mItemsAltered = false;
	}
	
	//! 클립 노트가 있는 도서 목록을 반환한다.
	public ArrayList<MyBooksItem> getItems() {
		return new ArrayList<MyBooksItem>(mItemList);
	}
	
	//! 목록을 비우고 저장한다.
	public void resetItems() {
		mItemList.clear();
		saveItemList();
	}
	
	//! 변경된 목록을 저장소에 저장한다.
	public void synchronize() {
		if (mItemsAltered)
			saveItemList();
	}
	
	//! 클립 마크가 있는 도서로 목록을 다시 구성하고, 최근 읽은 순으로 정렬한다.
	public void updateList() {
		mItemList.clear();
		
		for (MyBooksItem item : mBooksStorage.getItems()) {
			if (item.hasClipMarks())
				mItemList.add(item);
		}
		
		Collections.sort(mItemList, new Comparator<MyBooksItem>() {
			@Override
			public int compare(MyBooksItem lhs, MyBooksItem rhs) {
				// Operands are swapped, so the most recently read item comes first.
				return BKDate.compareTo(rhs.getLastReadingDate(), lhs.getLastReadingDate());
			}
		});

		// Always marked altered, so the next synchronize rewrites the file even when the contents
		// are unchanged.
		mItemsAltered = true;
	}
}
