/*
 * Maps short keys to objects using two parallel arrays, kept in ascending key order over the first
 * size slots. put looks up the key with binarySearch and replaces its value if found; otherwise it
 * shifts larger entries right to insert. get and remove use the same search, and remove shifts
 * later entries left. keyAt and valueAt give access by index, in key order, for indices below
 * size.
 */
package com.fs.arpg;

public final class SortedShortMap { 
	
    private short keys[];
    private Object values[];
    private int size;

	public SortedShortMap(int capacity) {
		if (capacity <= 0)
			capacity = 10;
		allocate(capacity);
	}

	public SortedShortMap() {
		allocate(10);
	}

	private void allocate(int capacity) {
		keys=new short[capacity];
		values=new Object[capacity];
		size = 0;
	}

	/**
	 * 二分法查找
	 * 
	 * @param arr
	 *            短整型数组
	 * @param len
	 *            长度
	 * @param key
	 *            查找的键值
	 * @return 键值所在下标，未找到时为 -1
	 */
	public static int binarySearch(short[] arr, int len, short key) {
		// Searches only the first len slots, which must be sorted ascending. Besides the midpoint
		// it tests both ends and narrows each by one. For example, with keys {2,5,9} and key 9,
		// arr[j] matches on the first pass.
		int i = 0;
		int j = len - 1;
		while (i <= j) {
			// 一般情况
			if (arr[i] == key)
				return i;
			else if (arr[j] == key)
				return j;
			int m = (i + j) >> 1;
			if (arr[m] == key)
				return m;
			else if (arr[m] > key) {
				i++;
				j = m - 1;
			} else {
				i = m + 1;
				j--;
			}
		}
		return -1;
	}

	public final void put(short key, Object value) {
		// Doubles the capacity when full, for example 10 to 20, so the right shift below always
		// has a free slot at index size.
		if (size >= keys.length) {
			int newCapacity = keys.length<<1;
			short[] newKeys = new short[newCapacity];
			System.arraycopy(keys, 0, newKeys, 0, keys.length);
			Object[] newValues = new Object[newCapacity];
			System.arraycopy(values, 0, newValues, 0, keys.length);
			keys = null;
			keys = newKeys;
			values = null;
			values = newValues;
		}
		int i = -1;
		if (size == 0) {
			keys[0] = key;
			values[0] = value;
			size++;
			return;
		} else
			i = binarySearch(keys, size, key);
		if (i >= 0) {
			// include key , change its value directly
			values[i] = value;
			return;
		}
		// not found i=-1
		for (int k = 0; k < size; k++) {
			if (keys[k] > key) {
				i = k;
				break;
			}
		}
		if (i >= 0) {
			// right move
			for (int j = size - 1; j >= i; j--) {
				keys[j + 1] = keys[j];
				values[j + 1] = values[j];
			}
			// set the key and value,then size ++
			keys[i] = key;
			values[i] = value;
			size++;
			return;
		}
		//-1 -- append in end
		keys[size]=key;
		values[size] = value;
		size++;
	}

	public final Object get(short key) {
		int i=binarySearch(this.keys, this.size, key);//fast search
		if (i < 0)
			return null;
		return values[i];
	}

	public final void remove(short key) {
		int i=binarySearch(this.keys, this.size, key);//fast  search
		if (i < 0)
			return;
		// move
		for (int j = i; j < size - 1; j++) {
			keys[j] = keys[j + 1];
			values[j] = values[j + 1];
		}
		// Clears the vacated last value slot so the array does not keep a stale reference.
		values[size-1] = null;
		size--;
	}

	public final int size() {
		return size;
	}
	
	public final short keyAt(int i) {
		return keys[i];
	}
	
	public final Object valueAt(int i) {
		return values[i];
	}
		
	public final void clear() {
		for (int i = 0; i < size; i++) {
			values[i] = null;
			keys[i] = 0;
		}
		size = 0;
	}
}
