package com.wm.util;

/**
 * The <code>FIFO</code> class implements a <b>FIFO</b> container
 * type backed by a circular array. Invoking
 * <code>push()</code> and <code>pop()</code> takes very little
 * CPU time. The <code>FIFO</code> object will automatically resize as needed.
 */
public class FIFO
{
    Object [] fifo;
    /**
     * start is the oldest item, end is the next free slot, and items is the count. After each
     * push, items stays below fifo.length.
     */
    int start, end, items;

    /**
     * Create a <code>FIFO</code> object with an initial
     * default size of 100 items.
     */
    public FIFO() { this(100); }

    /**
     * Create a <code>FIFO</code> object at a specific size.
     * @param size the initial size of the container.
     */
    public FIFO(int size)
    {
        // size must be at least 1, since push writes before it checks capacity.
        fifo = new Object[size];
        start = 0;
        end = 0;
        items = 0;
    }

    /**
     * Returns a boolean representation of whether or not the
     * container is empty or not (no items to pop). 
     * @return true if empty, false if not.
     */
    public boolean empty() { return items == 0; }

    /*
     * The following code should act as a sanity test. Run this
     * test if you ever make a major change to the FIFO class.
     * It would be generally safer to do unit testing, but this
     * is implemented for the sake of simplicity.
     *
     * Sanity check:
     * Output should be:
     *
     * size: 0
     * size: 7
     * 0 - 0
     * 1 - 1
     * 2 - 2
     * 3 - 3
     * 4 - 4
     * 5 - 5
     * 6 - 6
     * size: 0
     * -----------------------
     *
     * each iteration of the loop (ie iteration 1, 2, and 3)
     * should look identical
     */
    public static void main(String[] args)
    {
        // A capacity of 3 with 7 pushes forces resizing. Repeating the run leaves start and end at
        // new offsets, which exercises the wrapped copy.
        FIFO fifo = new FIFO(3);
        Object [] o = new Object[] { new Integer(0), new Integer(1),
            new Integer(2), new Integer(3),
            new Integer(4), new Integer(5),
            new Integer(6) };

        for (int x  = 0; x < 3; x++)
        {
            System.out.println("size: " + fifo.size());
            for (int i = 0; i < o.length; i++)
                fifo.push(o[i]);

            System.out.println("size: " + fifo.size());

            int num = 0;
            while(!fifo.empty())
                System.out.println(Integer.toString(num++) + " - " + fifo.pop());

            System.out.println("size: " + fifo.size());
            System.out.println("-----------------------");
        }
    }

    /**
     * Retrieves and does not remove the first available object in the container.
     * @return The oldest object in the container; if the container is empty, null will be returned.
     */
    public synchronized Object peek()
    {
        if (items == 0)
            return null;

        return fifo[start];
    }

    /**
     * Retrieves and removes the first available object in the container.
     * @return The oldest object in the container; if the container is empty, null will be returned.
     */
    public synchronized Object pop()
    {
        if (items == 0)
            return null;

        Object ret = fifo[start++];

        // Wrap the read index back to the array start.
        if (start >= fifo.length)
            start = 0;

        items--;

        return ret;
    }

    /**
     * Adds one object to the end of the container.
     * @param o The object to be attached to the container.
     */
    public synchronized void push(Object o)
    {
        // A free slot always exists here, because the previous push grew the array once it was
        // full.
        fifo[end++] = o;
        items++;

        // resize
        if (items >= fifo.length)
        {
            // Growth happens when full, so no unread slot is overwritten. Doubling keeps the
            // average push cost constant.
            Object [] nfifo = new Object[fifo.length * 2];

            // the items wrap around the end of the array
            if (end <= start)
            {
                System.arraycopy(fifo, start, nfifo, 0, (fifo.length-start));
                System.arraycopy(fifo, 0, nfifo, (fifo.length-start), end);
                start = 0;
                end = items;
            }
            else
                System.arraycopy(fifo, 0, nfifo, 0, fifo.length);

            // Unwrapped case: start is 0 and end equals the old length, so indices stay valid in
            // the larger array.
            fifo = nfifo;
        }

        // adjust pointers
        if (end >= fifo.length) end = 0;
    }

    /**
     * Returns the number of objects in the container.
     * @return the number of objects in the container.
     */
    public int size() { return items; }
}
