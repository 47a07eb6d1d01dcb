package com.wm.util.sort;

/**
 * This is a quicksort algorithm implementation.  The items passed to
 * this algorithm need to implement the Sortable interface.  This permits
 * any object to be sorted.  
 */
  
public class QuickSort {
    /**
     * This is the caller's own array, sorted in place. getItems returns this same object, or null
     * when null was passed.
     */
    Sortable[] items = null;
    boolean reverse = false;
    /**
     * Recycled range nodes, linked through next. It starts with one spare, so the first setNext
     * allocates nothing.
     */
    sortInfo free = new sortInfo();
  
    /**
     * This is the public interface to the QuickSort.  Method        
     * used to sort an array of Sortable objects.  
     * 
     * This constructor is constructed in such a way that the QuickSort
     * variable from which we call <code>getItems()</code> is a garbage 
     * collectable object (yielding the sorted item list).
     *
     * <pre>
     * //pre: array of Sortable objects
     * //post: sorted array of Sortable objects.
     * Sortable[] list = new QuickSort(items).getItems();
     *
     * for (int i=0; i<list.length; i++) {
     *     // do something with list[i]
     * }
     * </pre>
     *
     * @param i The array of Sortable objects
     * @exception ClassCastException 
     */
    public QuickSort(Sortable[] i) { this(i, false, 0); }

    /**
     * This is the public interface to the QuickSort for sorting into 
     * chunks of data.  Method used to sort an array of Sortable objects.
     * This constructor is constructed in such a way that the QuickSort
     * variable from which we call <code>getItems()</code> is a garbage 
     * collectable object (yielding the sorted item list).
     *
     * <pre>
     * //pre: array of Sortable objects
     * //post: sorted array of Sortable objects.
     * Sortable[] list = new QuickSort(items).getItems();
     *
     * for (int i=0; i<list.length; i++) {
     *     // do something with list[i]
     * }
     * </pre>
     *
     * @param i The array of Sortable objects
     * @exception ClassCastException 
     */
    public QuickSort(Sortable[] i, int column) { 
	this(i, false, column); 
    }

    /**
     * This is the public interface to the QuickSort.  Method        
     * used to sort an array of Sortable objects.  
     * 
     * This constructor is constructed in such a way that the QuickSort
     * variable from which we call <code>getItems()</code> is a garbage 
     * collectable object (yielding the sorted item list).
     *
     * <pre>
     * //pre: array of Sortable objects
     * //post: sorted array of Sortable objects.
     * Sortable[] list = new QuickSort(items).getItems();
     *
     * for (int i=0; i<list.length; i++) {
     *     // do something with list[i]
     * }
     * </pre>
     *
     * @param i The array of Sortable objects
     * @param reverse true if the sort should be performed in reverse order 
     * @param column the column within the data for which to sort on
     * @exception ClassCastException 
     */
    public QuickSort(Sortable[] i, boolean reverse, int column) {
        // A null or empty array is stored unsorted. A one-element array becomes the range (0,0)
        // and returns at the first size check.
        if (i != null && i.length>0) internalSort(i, reverse, column); 
        items=i;
    }  

    /**
     * Due to the way that the constructor of QuickSort works, 
     * calling this method yields the sorted items of a <code>
     * QuickSort</code> object.  
     */
    public Sortable[] getItems() { return items; }

    /**
     * internal variables used for recursion
     **/
    class sortInfo {
        Sortable a;
	int low;
	int high;
	sortInfo next;
	sortInfo() { }
	sortInfo(int low, int high) { setInfo(low, high); }
	sortInfo getLast() {
	    if (next == null) return this;
	    sortInfo ptr=next;
	    while (ptr.next != null) ptr=ptr.next;
	    return ptr;
	}
	void setInfo(int low, int high) { this.low=low; this.high=high; }
        /**
         * sortInfo is an inner (non-static) class so it can take nodes from the enclosing sort's
         * free list before allocating a new one.
         */
        sortInfo setNext(int low, int high) { 
	    if (free != null) {
		sortInfo nf = free; free = free.next; nf.next = null;
		nf.setInfo(low,high);
		return setNext(nf);
	    } 
	    return setNext(new sortInfo(low,high)); 
	}
        /**
         * Splices newnext, with any chain it carries, directly after this node and ahead of the
         * old successor, then returns newnext.
         */
        sortInfo setNext(sortInfo newnext) { 
	    if (next != null) newnext.getLast().next = next;
	    return (next = newnext);
	}
    }

    /**
     * Sort <code>&lt;A[L], A[L+1], A[L+2], ..., A[H-1], A[H]&gt;</code>
     * <p>
     * This recursive function doesn't actually call itself, but
     * chains into a list of sort functions.  The list is managed
     * via a first-in/last-out scheme.
     **/
    private void internalSort(sortInfo info, Sortable A[], boolean reverse, int column)
    {
        int low = info.low;
	int high = info.high;
        Sortable temp=null;
        
	if ( high - low <= 0 ) return;   /* nothing to sort */
        
	if ( high - low == 1 )           /* only two items */
	{    
	    // Two elements are swapped only when strictly out of order, so equal items keep their
	    // positions.
	    if ( A[high].compare(A[low], reverse, column) < 0 )
	    {
		temp = A[low];
		A[low]  = A[high];
		A[high] = temp;
	    }
	    return;
	}
        
        // note A[low] is first item
	int mid = ((low+high) / 2)+1;     // Choose the pivot
	Sortable pivot = A[ mid ];
	
	// Parking the pivot at A[low] lets it stop the downward scan, which has no bounds test. This
	// holds provided compare of an item with itself is not negative, so scanDown never passes low.
	temp = A[mid];    // swap to front
	A[mid] = A[low];      // only the pivot is on the correct end now
	A[low] = temp;
	int scanUp   = low+1;
	int scanDown = high;
	
	do
	{
	    while ( scanUp <= scanDown && A[scanUp].compare(pivot, reverse, column) <= 0 ) scanUp++;
	    while ( pivot.compare(A[scanDown], reverse, column) < 0 ) scanDown--;
	    if ( scanUp < scanDown )
	    {
		// swap two out-of-order elements
		temp = A[scanUp];
		A[scanUp] = A[scanDown];
		A[scanDown] = temp;
	    }
	} while ( scanUp < scanDown );
	
	// After the scans cross, A[scanDown] is not greater than the pivot. Swapping it with A[low]
	// leaves smaller-or-equal items left of the pivot and strictly larger ones right of it.
	A[low] = A[scanDown];   /* move the pivot to its correct place */
	A[scanDown] = pivot;
        
	// Two sub problems for the recursion
	// last out first
	if (low < scanDown-1) info = info.setNext(low, scanDown-1); /* It's first in the last out so that it gets done last */
	if (scanDown+1 < high) info = info.setNext(scanDown+1, high);
	return;
    }

    /**
     * Sort <code>&lt;A[L], A[L+1], A[L+2], ..., A[H-1], A[H]&gt;</code>
     * <p>
     * This recursive function doesn't actually call itself, but
     * chains into a list of sort functions.  The list is managed
     * via a first-in/last-out scheme.
     **/
    private void internalSort(Sortable A[], boolean reverse, int column) {
	// The whole array is the first range. The loop stands in for recursion, so deep partitioning
	// uses list nodes rather than stack frames.
	sortInfo info = new sortInfo(0, A.length-1);
	while (info != null) {
	    sortInfo oinfo = info;
	    internalSort(info, A, reverse, column);
	    // next must be read before the node is pushed onto free, because pushing overwrites next.
	    // A node is recycled only after its subranges have been linked behind it.
	    info = info.next;
	    oinfo.next = free;
	    free = oinfo;
	}
    }

    /**
     * This sorts a list of strings.
     **/
    public static void main(String args[])
    {
	String[] s = {"def","abc","hij","zik","xxs","crt","opw","msd","loi","aaa"};
	s = sort(s);
	for (int i=0; i<s.length; i++)
	    System.out.println(i+") "+s[i]);
    }

    /**
     * This sorts an array of objects (strings, integers, or the 
     * user-defined object) 
     * 
     * @param i the array of Sortable objects to sort
     * @return returns a sorted <code>Sortable[]</code> array
     */
    public static Sortable[] sort(Sortable[] i)  {
	return sort(i, false, 0);
    }

    /**
     * This sorts an array of objects (strings, integers, or the 
     * user-defined object) 
     * 
     * @param i the array of Sortable objects to sort
     * @return returns a sorted <code>Sortable[]</code> array
     */
    public static Sortable[] sort(Sortable[] i, int column)  {
	return sort(i, false, column);
    }

    /**
     * This sorts an array of objects (strings, integers, or the 
     * user-defined object) 
     * 
     * @param i the array of Sortable objects to sort
     * @param reverse true if the sort should be performed in reverse order 
     * @param column the column within the data for which to sort on
     * @return returns a sorted <code>Sortable[]</code> array
     */
    public static Sortable[] sort(Sortable[] i, boolean reverse, int column)  {
	return (new QuickSort(i, reverse, column)).getItems();
    }

    /**
     * This static method generates an array of strings sorted in 
     * lexigraphic ascending order.  It wraps it's <code>String[]</code>
     * within a temporary <code>Sortable</code> object array, and 
     * takes out the values of that object after the quicksort is
     * performed.
     */
    public static String[] sort(String[] s) {
	// A null s fails here at s.length with NullPointerException. Wrapping lets SString.compare
	// order the strings; it ignores reverse and column, so this overload always sorts ascending.
	SString[] ss = new SString[s.length];
	for (int i=0; i<s.length; i++)
	    ss[i] = new SString(s[i]);
	// The cast holds because getItems returns the SString[] array created above, not a copy.
	ss = (SString[])((new QuickSort(ss)).getItems());
	String[] rv = new String[s.length];
	for (int i=0; i<s.length; i++)
	    rv[i] = ss[i].getValue();
	return rv;
    }

}
