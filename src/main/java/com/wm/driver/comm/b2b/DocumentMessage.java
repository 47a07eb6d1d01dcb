package com.wm.driver.comm.b2b;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.Properties;

/**
 * This message class facilitates the use of documents both as an input and output mechanism. The class contains convenience
 * methods to translate the documents bytes into a byte[] or wrap the bytes in a new IData object.
 */

public class DocumentMessage extends WmMessage {


	public static final String DOCBODY_KEY="$wmdocbody";
	public static final String DOCOOB_KEY="$wmdocoob";

	/**
	 * Empty version for use by the framework
	 */
	public DocumentMessage() {
		msgType = DOCUMENT_MESSAGE;
	}

	/**
	 * Constructor used by framework
	 * @param wireID
	 * @param command
	 * @param oob
	 * @param body
	 * @param status
	 * @param lci
	 */
	protected DocumentMessage(String wireID, String command, IData oob, IData body, long status, Properties lci) {
		// Passes message type 4, the value getMsgType returns.
		super (wireID, command, oob, body, status, 4, lci);
	}

	/**
	 * This method creates a new IData object holding a binary encoded document under the
	 * document body key. This method is thread safe.
	 * @param documentContent a byte array containing the binary encoded document.
	 * @return an encoded document message
	 */
	public static IData createIDataFromBytes(byte []documentContent) {
		IData encodedIdata=IDataFactory.create();
		IDataCursor cr=encodedIdata.getCursor();
		// The bytes go under DOCBODY_KEY, the key that getDocBody and createBytesFromIData read
		// back.
		cr.insertAfter(DOCBODY_KEY, documentContent);
		cr.destroy();
		return encodedIdata;
	}


	/**
	 * Puts oob under DOCOOB_KEY in src, where getOutOfBand looks for it; a null oob leaves src
	 * unchanged.
	 */
	public static void addOutOfBand(IData src, IData oob){
		if (oob==null) return;
		IDataCursor idc = src.getCursor();
		idc.insertAfter(DOCOOB_KEY,oob);
		idc.destroy();
	}

	/**
	 * This method creates a byte[] from a binary encoded IData object. This method is thread
	 * safe, and no check is performed to see if the IData holds a document or not.
	 * @param document an IData holding the binary encoded document
	 * @return a byte[] containing the binary encoded document, or null if document is null
	 */
	public static byte[] createBytesFromIData(IData document) {
		if (document!=null) {
			IDataCursor cr=document.getCursor();
			cr.first(DOCBODY_KEY);
			byte[] docbody=(byte []) cr.getValue();
			cr.destroy();
			return docbody;
		} else
			return null;
	}


	/**
	 * Returns the document bytes.
	 * @return the document bytes as a byte array
	 */
	public byte[] getDocBody() {
		if (body!=null) {
			IDataCursor cr=body.getCursor();
			cr.first(DOCBODY_KEY);
			byte[] docbody=(byte[]) cr.getValue();
			cr.destroy();
			return docbody;
		} else
			return null;
	}

	/**
	 * @see com.wm.driver.comm.b2b.WmMessage
	 */
	public int getMsgType() {
		return msgType;
	}


	/**
	 * @see com.wm.driver.comm.b2b.WmMessage
	 */
	public IData getOutOfBand() {
		if (body != null) {
			IDataCursor cr=body.getCursor();
			IData docoob=null;
			// A body without a DOCOOB_KEY entry gives null, the same result as a null body.
			if (cr.first(DOCOOB_KEY))
				docoob=(IData) cr.getValue();	
			cr.destroy();
			return(docoob);
		}
		return(null);
	}
	/**
	 * Sets the document body.
	 * @param documentContent The document bytes to set.
	 */
	public void setDocBody(byte[] documentContent) {
		// Creates the body on first use, so a message built with the empty constructor can still
		// take a document.
		if (body==null) body=IDataFactory.create();
		IDataCursor cr=body.getCursor();
		// Replaces an existing entry instead of inserting a second one under DOCBODY_KEY.
		if (cr.first(DOCBODY_KEY))
			cr.setValue(documentContent);
		else
			cr.insertAfter(DOCBODY_KEY, documentContent);
		cr.destroy();
	}
	
}
