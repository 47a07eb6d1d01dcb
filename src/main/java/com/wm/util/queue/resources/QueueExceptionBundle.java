package com.wm.util.queue.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Message texts for queue failures. Each key is the decimal string of a numeric code, and {0} is
 * filled with a caller-supplied argument.
 */
public class QueueExceptionBundle extends B2BListResourceBundle
{
    public static final String QUEUE_FAILED_TRANS = String.valueOf(9501);
    public static final String QUEUE_UNABLE_TO_READ = String.valueOf(9502);
    public static final String QUEUE_CHECK_POINT = String.valueOf(9503);

    static final Object contents[][] = {
      { QUEUE_FAILED_TRANS, "Failed to complete transaction: {0}" },
      { QUEUE_UNABLE_TO_READ, "Unable to read item from disk: {0}" },
      { QUEUE_CHECK_POINT, "Checkpoint: {0}" },
    };

    /**
     * Fetches the message catalog for the queue exceptions.
     *
     * @return
     * Object[][] Array of arrays containing key-value pairs.
     */
    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * Getter method for the facility associated with the bundle
     * @return int
     */
    public int getFacility() {
      // Facility 18 is listed as "Utility classes" in FacilitiesBundle, which maps these numbers
      // to names.
      return 18;         // core util bundle
    }

    /**
     * Getter method for the component associated with the bundle
     * @return String
     */
    public String getProdComponent() {
      return "C";
    }

}
