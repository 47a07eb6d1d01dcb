package com.wm.net;

import java.util.Properties;

/**
 * Configuration values for networking.
 */
public class NetConfig
{

/**
 * Name of property for setting default InputReader buffer size.
 */
final static String BUFFER_SIZE_PROPERTY = "watt.net.defaultBufferSize";
/**
 * Default buffer size.
 */
final static int DEFAULT_BUFFER_SIZE = 8096;

private static int BufferSize;


// Initialize configuration information when the class is loaded.

static {
  initialize();
}


/**
 * Get default buffer size.
 */
public static int getDefaultBufferSize ()
{
  return BufferSize;
}

/**
 * Initialize configuration information. Called by static block in NetConfig.
 */
public static void initialize() {
  Properties props = System.getProperties();
  String buffer = (String)props.get(BUFFER_SIZE_PROPERTY);
  // A missing, empty or non-numeric property falls back to the default. Any parsed int, including
  // zero or negative, is taken as is.
  if (buffer == null || buffer.length() <= 0) {
    BufferSize = DEFAULT_BUFFER_SIZE;
  } else try {
    BufferSize = Integer.parseInt(buffer);
  } catch (NumberFormatException ex) {
    BufferSize = DEFAULT_BUFFER_SIZE;
  }
}

/**
 * Re-initialize configuration information.
 */
public static void reset() {
  // Re-reading the property discards any size set through setDefaultBufferSize.
  initialize();
}

/**
 * Set default buffer size.
 * @param newSize int - new size to use as default
 */
public static void setDefaultBufferSize (int newSize)
{
  BufferSize = newSize;
}
}
