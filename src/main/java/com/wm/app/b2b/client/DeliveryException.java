package com.wm.app.b2b.client;

/**
 * A ServiceException raised for delivery failures.
 * @see com.wm.app.b2b.client.Context Context
 * @see com.wm.app.b2b.client.ServiceException ServiceException
 */
public class DeliveryException extends ServiceException {

  /**
   * Constructs a DeliveryException
   */
  public DeliveryException() {
    super();
  }

  /**
   * Constructs a DeliveryException with resource bundle class,
   * resource bundle key, and origin information.
   * 
   * @param bundleClass resource bundle's class which contains a message for
   *                    this exception.
   * @param bundleKey the key in the resource bundle for this exception's message.
   * @param source    the origin of this exception.
   */
  public DeliveryException(Class bundleClass, String bundleKey, String source) {
    // Every constructor only forwards to ServiceException. The subclass type itself is what lets
    // callers catch delivery failures separately from other service errors.
    super(bundleClass, bundleKey, source);
  }

  /**
   * Constructs a DeliveryException with resource bundle class,
   * resource bundle key, origin information, and parameter.
   * 
   * @param bundleClass resource bundle's class which contains a message for
   *                    this exception.
   * @param bundleKey the key in the resource bundle for this exception's message.
   * @param source    the origin of this exception.
   * @param param     an additional parameter that specifies 
   * more information about this exception.
   */
  public DeliveryException(Class bundleClass, String bundleKey, String source, String param) {
    super(bundleClass, bundleKey, source, param);
  }

  /**
   * Constructs a DeliveryException with resource bundle class,
   * resource bundle key, origin information, and parameters.
   * 
   * @param bundleClass resource bundle's class which contains a message for
   *                    this exception.
   * @param bundleKey the key in the resource bundle for this exception's message.
   * @param source    the origin of this exception.
   * @param params    additional parameters that specifies 
   * more information about this exception.
   */
  public DeliveryException(Class bundleClass, String bundleKey, String source, Object[] params) {
    // The params array is forwarded as given, to fill the bundle message.
    super(bundleClass, bundleKey, source, params);
  }

  /**
   * Constructs a DeliveryException with a detail message.
   * 
   * @param detailMessage detail message of the exception. 
   */
  public DeliveryException(String detailMessage) {
    // This calls the two-argument ServiceException constructor with null as the second argument,
    // so only the message text is supplied.
    super(detailMessage, null);
  }

  /**
   * Constructs a DeliveryException with a cause.
   * 
   * @param cause original cause of the exception. 
   */
  public DeliveryException(Throwable cause) {
    // The cause is kept by ServiceException, as with the other delegating constructors.
    super(cause);
  }
}
