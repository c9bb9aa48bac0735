/*
 * Keeps preallocated pools of int[3] arrays, TreeNodes with child vectors, and Buckets with three
 * vectors, handing them out in order by a per-pool index. When a pool is used up, a fresh object
 * is created and nothing is recorded for it. init must run before any take call. Individual
 * objects are not returned; only the int index can step back one at a time. reset rewinds every
 * index, so later calls clear and reissue objects that earlier callers may still hold.
 */
package unnamed;

import java.util.Vector;

public final class ObjectPool {
	private static int[][] intArrays;
	private static TreeNode[] smallLists;
	private static TreeNode[] largeLists;
	private static Bucket[] smallBuckets;
	private static Bucket[] largeBuckets;
	
	/**
	 * Each index counts how many objects of its pool have been handed out since the last reset.
	 */
	private static int intIndex=0,
		listIndex=0,
		largeListIndex=0,
		bucketIndex=0,
		largeBucketIndex=0;
	
	private static ComponentFactory factory;
	
	// ******* create *******************************************************************************
	
	public static void init(ComponentFactory factory) {
		ObjectPool.factory = factory;
		
		intArrays=new int[1000][3];
		for (int entry=0; entry<1000; ++entry)
			intArrays[entry]=new int[3];
		
		// Small pools hold 100 items with vector capacity 10; large pools hold 5 items with
		// capacity 100 for lists and 80 for buckets.
		smallLists=new TreeNode[100];
		for (int entry=0; entry<100; ++entry) {
			smallLists[entry]=new TreeNode();
			smallLists[entry].children=new Vector<Object>(10);
		}
		
		largeLists=new TreeNode[5];
		for (int entry=0; entry<5; ++entry) {
			largeLists[entry]=new TreeNode();
			largeLists[entry].children=new Vector<Object>(100);
		}
		
		smallBuckets=new Bucket[100];
		for (int entry=0; entry<100; ++entry) {
			smallBuckets[entry]=ObjectPool.factory.createBucket();
			smallBuckets[entry].items=new Vector<Object>(10);
			smallBuckets[entry].listeners=new Vector<Object>(10);
			smallBuckets[entry].pending=new Vector<Object>(10);
		}
		
		largeBuckets=new Bucket[5];
		for (int entry=0; entry<5; ++entry) {
			largeBuckets[entry]=ObjectPool.factory.createBucket();
			largeBuckets[entry].items=new Vector<Object>(80);
			largeBuckets[entry].listeners=new Vector<Object>(80);
			largeBuckets[entry].pending=new Vector<Object>(80);
		}
	}
	
	// ******* get next *******************************************************************************
	
	public static int[] getIntArray() {
		return takeIntArray();
	}
	
	/**
	 * A size above 10 picks the large pool. If that pool is used up, a new bucket is created
	 * rather than falling back to the small pool, e.g. size 11 with largeBucketIndex 5.
	 */
	public static Bucket takeBucket(int size) {
		Bucket stub;
		
		if (size>10) {
			if (largeBucketIndex<5) {
				stub=largeBuckets[largeBucketIndex++];		// get next
				// A reused bucket has all three vectors emptied, so it starts as clean as a new
				// one.
				stub.items.removeAllElements();
				stub.listeners.removeAllElements();
				stub.pending.removeAllElements();
				
				return stub;
			}
		}
		else if (bucketIndex<100) {
			stub=smallBuckets[bucketIndex++];	// get next
			stub.items.removeAllElements();
			stub.listeners.removeAllElements();
			stub.pending.removeAllElements();
			
			return stub;
		}
		
		// create new
		
		stub=factory.createBucket();
		stub.items=new Vector<Object>();
		stub.listeners=new Vector<Object>();
		stub.pending=new Vector<Object>();
		
		return stub;
	}
	
	/**
	 * Copies kind and label from source but not its children; the returned node always starts with
	 * an empty child vector.
	 */
	public static TreeNode takeList(TreeNode source, int count) {
		TreeNode list;
		
		if (count>10) {
			if (largeListIndex<5) {
				list=largeLists[largeListIndex++];	// get next
				list.kind=source.kind;
				list.label=source.label;
				list.children.removeAllElements();
				
				return list;
			}
		}
		else if (listIndex<100) {
			list=smallLists[listIndex++];	// get next
			list.kind=source.kind;
			list.label=source.label;
			list.children.removeAllElements();
			
			return list;
		}
		
		// create new
		
		list=new TreeNode();
		list.kind=source.kind;
		list.label=source.label;
		list.children=new Vector<Object>();
		
		return list;
	}
	
	public static int[] takeIntArray() {
		// Pre-increment: the first call moves intIndex to 1 and returns intArrays[0], and the
		// 1000th returns intArrays[999]. Later calls allocate new arrays while intIndex keeps
		// growing past 1000.
		if (++intIndex<=1000)			// next in sequence
			return intArrays[intIndex-1];	// recycle
		
		return new int[3];
	}
	
	public static void recycleIntArray() {
		releaseIntArray();
	}
	
	/**
	 * Stepping back one makes the most recently taken pooled array the next one returned, so
	 * releases must come in reverse order of takes. The array's contents are not cleared.
	 */
	public static void releaseIntArray() {
		if (intIndex>0)
			--intIndex;
	}
	
	public static void reset() {
		intIndex=0;		// start at beginning
		bucketIndex=0;
		largeBucketIndex=0;
		listIndex=0;
		largeListIndex=0;
	}
	
}
