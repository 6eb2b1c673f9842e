/*
 * Static helpers for ArrayList and Collection: null-safe typed reads by index, copies that sort,
 * reverse, shuffle or filter, bulk removal by index set or range, and Java-serialization save and
 * load. Copying helpers build a new ArrayList and leave the source as it was, while the remove and
 * set helpers change the list they are given. Null sources become EMPTY through safeArray, typed
 * getters return null on a type mismatch, and getIndexOfObject returns a sentinel on a miss.
 */
package net.jalsavo.papyrus.basekit;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Random;

public class BKArrayList
{

	/**
	 * One shared list, handed out by safeArray for every null source.
	 */
	public static final ArrayList<?> EMPTY = new ArrayList<Object>();

	public static <T> ArrayList<T> getSortedArray(Collection<T> target)
	{
		ArrayList<T> array = new ArrayList<T>(target);

		// Integers compare numerically and Strings through BKString.compareTo, chosen by the left
		// element's type, so elements should all be of one of these types; anything else counts as
		// equal and keeps its order, since the sort is stable.
		Collections.sort(array, new Comparator<T>() {
			@SuppressWarnings("unchecked")
			@Override public int compare(T lhs, T rhs) {
				if (lhs instanceof Integer) {
					return ((Integer)lhs).compareTo((Integer)rhs);
				}
				else if (lhs instanceof String) {
					return BKString.compareTo((String)lhs, (String)rhs);
				}
				return 0;
			}
		});

		return array;
	}

	public static <T> ArrayList<T> getSortedArray(Collection<T> target, Comparator<? super T> comparator)
	{
		ArrayList<T> array = new ArrayList<T>(target);

		Collections.sort(array, comparator);

		return array;
	}

	public static <T> void addObjectForCount(ArrayList<T> target, T object, int count)
	{
		for (int i = 0; i < count; i++)
			target.add(object);
	}

	/**
	 * Unlike safeArray, always returns a fresh list, empty when src is null.
	 */
	public static <T> Collection<T> copyArray(Collection<T> src)
	{
		return new ArrayList<T>(BKArrayList.safeArray(src));
	}

	@SuppressWarnings("unchecked")
	public static <T> ArrayList<T> getArrayAtIndex(ArrayList<?> src, int index)
	{
		Object p = BKArrayList.getObjectAtIndex(src, index);
	
		if (p instanceof ArrayList)
			return (ArrayList<T>) p;
	
		return null;
	}

	public static <T> ArrayList<T> getArrayByRemovingObjectsInArray(Collection<T> src, Collection<T> object)
	{
		ArrayList<T> result = new ArrayList<T>(src);

		result.removeAll(object);

		return result;
	}

	public static <T> ArrayList<T> getArrayBySortingRandomly(Collection<T> src)
	{
		ArrayList<T> result = new ArrayList<T>(src);
		long seed = System.nanoTime();

		Collections.shuffle(result, new Random(seed));

		return result;
	}

	@SuppressWarnings("unchecked")
	public static <T> ArrayList<T> getArrayInstanceOf(ArrayList<?> src, Class cls)
	{
		ArrayList<T> result = new ArrayList<T>();
	
		for (Object value : src) {
	
			// isAssignableFrom keeps instances of cls and of its subclasses.
			if (cls.isAssignableFrom(value.getClass())) {
				result.add((T)value);
			}
		}
	
		return result;
	}

	public static <T> ArrayList<T> getArrayWithCollection(Collection<T> src)
	{
		return new ArrayList<T>(src);
	}

	@SuppressWarnings("unchecked")
	public static <T> ArrayList<T> getArrayWithContentsOfFile(String path)
	{
		// Reads one Java-serialized object; a missing file, a read error or a non-list object all
		// end in a new empty list.
		try {
			FileInputStream fis = new FileInputStream(path);
			ObjectInputStream ois = new ObjectInputStream(fis);
			ArrayList<T> array = (ArrayList<T>)ois.readObject();
			ois.close();
	
			if (array != null)
				return array;
		}
	
		catch (Exception e) {
		}
	
		return new ArrayList<T>();
	}

	public static <T> ArrayList<T> getArrayWithObjectForCount(T object, int count)
	{
		ArrayList<T> result = new ArrayList<T>(count);
	
		BKArrayList.setObjectForCount(result, object, count);
	
		return result;
	}

	public static <T> ArrayList<T> getArrayWithObjects(T... objects)
	{
		return new ArrayList<T>(Arrays.asList(objects));
	}

	@SuppressWarnings("unchecked")
	public static <T> HashMap<String,T> getDictionaryAtIndex(ArrayList<?> src, int index)
	{
		Object p = BKArrayList.getObjectAtIndex(src, index);
	
		if (p instanceof HashMap)
			return (HashMap<String,T>) p;
	
		return null;
	}

	public static <T> int getIndexOfObject(ArrayList<?> src, T object)
	{
		if (src != null) {
	
			// Uses equals through indexOf; a null src or a miss gives Integer.MAX_VALUE - 1.
			int index = src.indexOf(object);
	
			if (index >= 0)
				return index;
		}
	
		return Integer.MAX_VALUE - 1; // not found
	}

	public static <T> int getIndexOfObjectForSortedArray(ArrayList<T> src, T object, Comparator<T> comparator)
	{
		// src must be sorted by the same comparator. A miss returns where object would be
		// inserted: in [1, 3, 5], searching 4 gives -3 from binarySearch and ~(-3) is 2, so a hit
		// and a miss cannot be told apart here.
		int index = Collections.binarySearch(src, object, comparator);

		if (index < 0) {
			return ~index; // insertion point
		}

		return index;
	}

	@SuppressWarnings("unchecked")
	public static <T> T getLastObject(ArrayList<?> src)
	{
		if (src.size() > 0)
			return (T) src.get(src.size() - 1);
	
		return null;
	}

	public static Number getNumberAtIndex(ArrayList<?> src, int index)
	{
		Object p = BKArrayList.getObjectAtIndex(src,index);
	
		if (p instanceof Number)
			return (Number)p;
	
		return null;
	}

	public static <T> Object getObjectAtIndex(ArrayList<?> src, int index)
	{
		// A null src gives null, but an index outside the list still throws
		// IndexOutOfBoundsException.
		return src != null ? src.get(index) : null;
	}

	@SuppressWarnings("unchecked")
	public static <T> ArrayList<T> getObjectsAtIndexes(ArrayList<?> src, IndexSet indexes)
	{
		ArrayList<T> result = new ArrayList<T>();
	
		for (int index : indexes) {
			result.add((T) src.get(index));
		}
		
		return result;
	}

	public static <T> ArrayList<T> getReverseSortedArray(Collection<T> target)
	{
		ArrayList<T> array = new ArrayList<T>(target);

		Collections.sort(array, new Comparator<T>() {
			@SuppressWarnings("unchecked")
			@Override public int compare(T lhs, T rhs) {
				if (lhs instanceof Integer) {
					return ((Integer)rhs).compareTo((Integer)lhs);
				}
				else if (lhs instanceof String) {
					return BKString.compareTo((String)rhs, (String)lhs);
				}
				return 0;
			}
		});

		return array;
	}

	public static <T> ArrayList<T> getReversedArray(Collection<T> src)
	{
		ArrayList<T> result = new ArrayList<T>(src);
	
		Collections.reverse(result);
	
		return result;
	}

	public static String getStringAtIndex(ArrayList<?> src, int index)
	{
		Object p = BKArrayList.getObjectAtIndex(src, index);
	
		if (p instanceof String)
			return (String)p;
	
		return null;
	}

	public static boolean hasInstanceOf(ArrayList<?> src, Class cls)
	{
		for (Object object : src) {
	
			if (cls.isAssignableFrom(object.getClass()))
				return true;
		}
	
		return false;
	}

	public static void removeLastObject(ArrayList<?> src)
	{
		if (src.size() > 0)
			src.remove(src.size() - 1);
	}

	public static void removeObjectsAtIndexes(ArrayList<?> src, IndexSet indexes)
	{
		// Removes from the highest index down so earlier removals do not shift the ones still to
		// come: indexes 1 and 3 on [a, b, c, d] remove d, then b, leaving [a, c].
		for (Integer index : BKArrayList.getReverseSortedArray(indexes)) {
			// intValue picks remove(int), removing by position rather than by an equal Integer
			// element.
			src.remove(index.intValue());
		}
	}

	public static void removeObjectsInRange(ArrayList<?> src, Range range)
	{
		// Also walks from the end: with location 2 and getMax() 5, indexes 4, 3 and 2 are removed
		// in that order.
		for (int i = (int)range.getMax()-1; i >= range.location; i--) {
			src.remove(i);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> Collection<T> safeArray(Collection<T> src)
	{
		// Returns the shared EMPTY instance, so a null source yields the same list each time.
		return src != null ? src : (Collection<T>) EMPTY;
	}

	@SuppressWarnings("unchecked")
	public static <T> ArrayList<T> safeArray(ArrayList<T> src)
	{
		return src != null ? src : (ArrayList<T>) EMPTY;
	}

	/**
	 * Replaces the contents, unlike addObjectForCount, which appends.
	 */
	public static <T> void setObjectForCount(ArrayList<T> target, T object, int count)
	{
		target.clear();
	
		for (int i = 0; i < count; i++)
			target.add(object);
	}

	public static boolean writeArrayToFile(ArrayList<?> array, String path)
	{
		try {

			// The parent directory is created only when the file is absent, with the true argument
			// passed to createDirectoryAtPath.
			if (!BKFileManager.fileExistsAtPath(path)) {
	
				BKFileManager.createDirectoryAtPath(BKString.getStringByDeletingLastPathComponent(path), true);
			}
	
			// Any exception while creating or writing is swallowed and reported as false.
			FileOutputStream fos = new FileOutputStream(path);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(array);
			oos.flush();
			oos.close();
	
			return true;
		}
	
		catch (Exception e) {
		}
	
		return false;
	}
}
