package java.security;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Service provider interface for <tt>AlgorithmParameters</tt>.
 */
public abstract class AlgorithmParametersSpi {
  
  /**
   * Returns a formatted string describing the parameters.
   * @return A string describing the parameters
   */
  protected abstract String engineToString();
  
  /**
   * Returns the parameters in a byte array using the specified encoding scheme.
   * @param encodingMethod the encoding scheme. If <code>encodingMethod
   *     </code> is not supported by this engine an exception is thrown.
   * @return A byte array with the encoding of the parameters
   * @exception IOException if the parameters cannot be encoded
   */
  protected abstract byte[] engineGetEncoded(String encodingMethod) throws IOException;
  
  /**
   * Returns the parameters in a byte array using the primary encoding.
   * @return A byte array with the encoding of the parameters
   * @exception IOException if the parameters cannot be encoded
   */
  protected abstract byte[] engineGetEncoded() throws IOException;
  
  /**
   * Returns a (transparent) specification of this parameter object.
   * The specification will be an instance of the class specified by <code>paramSpec</code>.
   * @param paramSpec the the specification class in which the parameters should be returned.
   * @return the transparent specification of the parameters in an instance of the <code>paramSpec</code> class.
   * @exception InvalidParameterSpecException if the required parameter specification is inappropriate for this parameter object.
   */
  protected abstract AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException;
  
  /**
   * Imports the specified parameters and decodes them according to the specified decoding scheme.
   * @param byteParams the encoded parameters.
   * @param decodingMethod the decoding scheme. If <code>decodingMethod
   *     </code> is not supported by this engine an exception is thrown.
   * @exception IOException if the parameters cannot be decoded.
   */
  protected abstract void engineInit(byte[] byteParams, String decodingMethod) throws IOException;
  
  /**
   * Imports the specified parameters and decodes them according to the primary decoding format.
   * @param byteParams the encoded parameters
   * @exception IOException if the parameters cannot be decoded.
   */
  protected abstract void engineInit(byte[] byteParams) throws IOException;
  
  /**
   * Initializes this parameter object using the given parameter specification.
   * @param spec the parameter specification
   * @exception InvalidParameterSpecException - if the requested parameter specification is inappropriate for this parameter object.
   */
  protected abstract void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException;
  
}
