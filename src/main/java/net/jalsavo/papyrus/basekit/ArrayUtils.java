/*
 * Static helpers over plain arrays; each copying helper returns a new array of the input's runtime
 * type and leaves the input untouched.
 */
package net.jalsavo.papyrus.basekit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class ArrayUtils
{
	public static <T> int getIndexOfObject(T[] objects, T object)
	{
		int i;
	
		for (i = 0; i < objects.length; i++) {
			// Compares by identity, not equals, so an equal but distinct object is reported as not
			// found.
			if (objects[i] == object)
				return i;
		}
	
		return Integer.MAX_VALUE - 1; // not found
	}

	public static <T> T[] getReverseArray(T[] objects)
	{
		// Copying first gives a result of the right runtime type; the loop then overwrites every
		// slot.
		T[] result = Arrays.copyOf(objects, objects.length);
		int i;
	
		for (i = 0; i < objects.length; i++)
			result[i] = objects[objects.length - 1 - i];
		
		return result;
	}

	public static <T> T[] getSortedArray(T[] objects, Comparator<T> comparator)
	{
		T[] sortedObjects = Arrays.copyOf(objects, objects.length);
		Arrays.sort(sortedObjects, comparator);

		return sortedObjects;
	}

	public static <T> T[] safeArray(T[] p, T[] defaults)
	{
		if (p != null)
			return p;
		
		return defaults;
	}

	public static <T> T[] toArray(ArrayList<T> list, T[] type)
	{
		// The result has the runtime type of the given array, e.g. String[] for new String[0].
		T[] array = Arrays.copyOf(type, list.size());

		for (int i = 0; i < list.size(); i++) {
			array[i] = list.get(i);
		}

		return array;
	}
}
