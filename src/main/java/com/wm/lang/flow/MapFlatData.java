package com.wm.lang.flow;

/**
 * A MapFlatData instance holds the dimension and type of
 * some path in a flow and optionally reference an actual
 * data object matching the dimension and type. 
 * <p>
 * The dimension and type of a MapWmPathInfo instance is 
 * determined by the numbers of []'s in its path and the
 * number of terms in its type array.  All of these may be 
 * determined from the MapWmPathInfo instance independent
 * of any actual flow.  However, not all elements of some
 * MapWmPathInfo instance are explicitly bound to a location
 * in a flow so we may have an instance with some unspecificed
 * dimensions.
 * <p>
 * A MapFlatData instance is used at run-time to store the
 * actual dimensions as apparent from the currently executing
 * flow.  This is stored as integers in the sizes array.
 * Suppose we knew its size is 4x3 that is, 4 terms across
 * each of three rows.  Then we would store the integers 4 and
 * 3 in the sizes array.  If we have a reference to one of the
 * terms if it were a scalar and to three of its components if
 * it were a one dimensional array we would use a Data instance.
 * In this case, the Data instance would contain three elements
 * of appropriate type.  
 *
 */
public class MapFlatData {
  /**
   * Both arrays are kept by reference. The getters and setters hand out and take the caller's
   * arrays, so changes on either side are shared.
   */
  Object[] data;
  int[] sizes;

  public MapFlatData(Object[] data, int[] sizes) {
    this.data = data;
    this.sizes = sizes;
  }

  public Object[] getData() {
    return data;
  }
  public int[] getSizes() {
    return sizes;
  }
  public void setData(Object[] data) {
    this.data = data;
  }
  public void setSize(int size, int pos) {
    // An out-of-range position raises IllegalArgumentException naming the position, instead of an
    // array index error. The array length is never changed here.
    if (pos < 0 || pos >= sizes.length) {
      throw new IllegalArgumentException("pos out of range. pos="+pos);
    }
    sizes[pos] = size;
  }
  public void setSizes(int[] sizes) {
    this.sizes = sizes;
  }
}
