package com.torvevia.datafederator.server.engine.common;

import java.util.Comparator;

/**
 * Binary min-heap ordered by a comparator. Elements live in slots 1..size of the array; slot 0 is
 * never read, so a caller may use it as scratch. {@link #init(Object[])} adopts the caller's array
 * as it is: the caller may keep writing into the slots the heap frees at its tail.
 */
public class Heap {

	/** The elements, in slots 1..size */
	private Object[] array;

	/** Number of elements in the heap */
	private int size;

	/** Number of slots usable by the heap */
	private int capacity;

	private Comparator comparator;

	/**
	 * @param capacity   maximum number of elements
	 * @param comparator order of the elements; the smallest is removed first
	 */
	public Heap(int capacity, Comparator comparator) {
		this.capacity = capacity;
		this.comparator = comparator;
		// One slot more than the capacity, since slot 0 is never used.
		this.array = new Object[capacity + 1];
		this.size = 0;
	}

	/**
	 * Adopts the array and makes a heap of its slots 1..capacity.
	 * 
	 * @param a elements in slots 1..capacity; slot 0 is left untouched
	 */
	public void init(Object[] a) {
		array = a;
		// All capacity slots are taken as elements, so the array must hold capacity + 1 slots.
		size = capacity;
		// The heap is built bottom-up from the last parent. For example, capacity 7 starts at slot
		// 3. The children of i are 2i and 2i + 1.
		for (int i = size / 2; i > 0; i--) {
			percolateDown(i);
		}
	}

	/**
	 * Inserts an element, in the first free slot after the heap, then moves it up.
	 */
	public void insertElement(Object x) {
		int hole = ++size;
		while (hole > 1 && comparator.compare(x, array[hole / 2]) < 0) {
			array[hole] = array[hole / 2];
			hole /= 2;
		}
		array[hole] = x;
	}

	/**
	 * Removes the smallest element; its slot at the tail of the heap is free afterwards.
	 * 
	 * @return the smallest element, or null if the heap is empty
	 */
	public Object removeMin() {
		if (size == 0) {
			return null;
		}
		Object min = array[1];
		// The last element moves to the root. Its old slot at the tail is free afterwards.
		array[1] = array[size--];
		percolateDown(1);
		return min;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public void makeEmpty() {
		size = 0;
	}

	private void percolateDown(int hole) {
		Object tmp = array[hole];
		int child;
		for (; hole * 2 <= size; hole = child) {
			child = hole * 2;
			// child != size means a right child exists. The smaller of the two children is taken.
			if (child != size && comparator.compare(array[child + 1], array[child]) < 0) {
				child++;
			}
			if (comparator.compare(array[child], tmp) < 0) {
				array[hole] = array[child];
			} else {
				break;
			}
		}
		array[hole] = tmp;
	}
}
