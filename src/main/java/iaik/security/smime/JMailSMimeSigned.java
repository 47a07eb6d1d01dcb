package iaik.security.smime;

import com.solrator.toolkit.util.TransactionCounter;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class JMailSMimeSigned extends SMimeSigned {

  SMimeBodyPart body;

  /**
   * write the signed object to the given OutputStream.
   * @param outStream the stream to write to.
   * @param block_size the block size in bytes.
   * @exception IOException if any error occurs during writing.
   * @see #writeTo
   */
  public void writeTo (OutputStream outStream, int block_size)
  throws IOException {
    this.block_size = block_size;
    try {
      if ((body != null) && (!body.written)) {
        body.writeTo(outStream);
      }
      super.writeTo(outStream, block_size);
      SMIMECounter.getInstance().trigger(TransactionCounter.SMIME_SIGNING);
    } catch (Exception ex) {
      throw new IOException(ex.toString());
    }
  }
  
  /**
   * write the signed object to the given OutputStream
   * using a block size of 2048 bytes.
   * @param outStream the stream to write to.
   * @exception IOException if any error occurs during writing.
   * @see #writeTo
   */
  public void writeTo (OutputStream outStream)
  throws IOException {
    writeTo(outStream, 2048);
  }

  /***
   * Read the signed messages binary data.
   */
  public byte[] toByteArray() throws PKCSException {
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      this.writeTo(bout);
      return bout.toByteArray();
    } catch (Exception ex) {
      throw new iaik.pkcs.PKCSException(ex.getMessage());
    }
  }
  
  public JMailSMimeSigned (InputStream inStream)
  throws IOException {
    super(inStream);
  }
  
  /** 
   * Constructor.
   * The data to be signed is read from the given InputStream.
   * @param dataStream the data to be signed.
   * @param algorithmIDs the algorithms used for signing.
   * @exception IOException if any error occurs.
   */
  public JMailSMimeSigned (InputStream dataStream, AlgorithmID[] algorithmIDs)
  throws IOException {
    super(dataStream, algorithmIDs);
  }
  
  /** 
   * Constructor.
   * The data to be signed is read from the given InputStream.
   * @param dataStream the data to be signed.
   * @param block_size the block size in bytes.
   * @exception IOException if any error occurs.
   */
  public JMailSMimeSigned (InputStream dataStream, int block_size)
  throws IOException {
    super(dataStream, block_size);
  }

  public JMailSMimeSigned (byte[] messageContent, int block_size)
  throws IOException {
    super(messageContent, block_size);
  }
}
