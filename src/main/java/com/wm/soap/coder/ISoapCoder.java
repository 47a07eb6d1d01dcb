/*
 * Declares decode and encode operations between SOAP messages and IData pipelines. Input and
 * output can be streams, byte arrays, or an already parsed Document with a body NSRecord. It also
 * declares four boolean setters named for output options.
 */
package com.wm.soap.coder;

import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.xml.Document;
import com.wm.util.Name;
import com.wm.util.QName;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Coder interface defines a simple API by which any application can
 * encode or decode SOAP data.
 */
public interface ISoapCoder {
	IData decode(Document envelope, NSRecord body) throws IOException, SoapCoderRuntimeException;
	IData decode(InputStream in) throws IOException, SoapCoderRuntimeException;
	IData decodeFromBytes(byte[] encodedData) throws IOException, SoapCoderRuntimeException;

	/**
	 * Each further overload adds, in turn, an NSRecord for the body service with a service port
	 * QName, and then an encoding style Name.
	 */
	void encode(OutputStream outputStream, IData pipeline) throws IOException, SoapCoderRuntimeException;
	void encode(OutputStream outputStream, 
					IData pipeline, 
					NSRecord bodyService, 
					QName servicePort) throws IOException, SoapCoderRuntimeException;
	void encode(OutputStream outputStream, 
					IData pipeline, 
					NSRecord bodyService, 
					QName servicePort, 
					Name encodingStyle) throws IOException, SoapCoderRuntimeException;
	/**
	 * The byte-array forms mirror the stream overloads, returning the encoded message instead of
	 * writing it.
	 */
	byte[] encodeToBytes(IData pipeline) throws IOException, SoapCoderRuntimeException;
	byte[] encodeToBytes(IData pipeline, 
					NSRecord bodyService, 
					QName servicePort) throws IOException, SoapCoderRuntimeException;
	byte[] encodeToBytes(IData pipeline, 
					NSRecord bodyService, 
					QName servicePort, 
					Name encodingStyle) throws IOException, SoapCoderRuntimeException;

	void setUseXMLDeclaration(boolean makeIt);
	void setUseUTF8(boolean makeIt);
	void setUseMultiReferences(boolean makeIt);
	void setMakeItPretty(boolean makeIt);
}
