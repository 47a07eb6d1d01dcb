package iaik.security.ssl;

import java.io.IOException;
import java.security.Principal;
import java.util.Vector;

/**
 * Handshake message of type 13 carrying the accepted certificate types and the list of accepted
 * certificate authorities.
 */
class CertificateRequest2 extends HandshakeMessage {

	private Principal[] certificateAuthorities;

	private byte[] certificateTypes;


	void print(SSLTransport out) {
		String msg;

		msg = "Accepted certificate types: ";
		for(int i=0; i<certificateTypes.length;i++) {
			if(i!=0) {
				msg = msg + ", ";
			}
			msg = msg + Utils.certTypeToString(certificateTypes[i]);
		}
		out.debug(msg);

		out.debug("Accepted certificate authorities:");
		int number = certificateAuthorities.length;
		if(number == 0) {
			out.debug("  (empty list)");
		} else {
			for(int i=0; i<number;i++) {
				out.debug("  " + certificateAuthorities[i]);
			}
		}
	}


	/**
	 * @param input contains the stream representation of the message
	 */
	void parse(HandshakeInput input) throws IOException {
		int len, k = 0;

		// skip the message length
		input.readInt24();
		
		certificateTypes = input.readBytes8();
		
		Principal principal = null;
		Vector principals = new Vector();
		len = input.readInt16();
		byte[] encodedPrincipal;
		while(k < len) {
			encodedPrincipal = input.readBytes16();      // reads an encoded principal
			// Each entry consumes its body plus a 2-byte length prefix; the loop ends once k
			// reaches the 16-bit list length.
			k += encodedPrincipal.length;
			k +=2;
			try {
				principal = SecurityProvider.getSecurityProvider().getPrincipal(encodedPrincipal);
				// Principals the provider returns as null are dropped, though their bytes still
				// count toward k.
				if (principal != null)
					principals.addElement(principal);
			} catch (Throwable t) {
				// Any provider failure, including runtime errors, is reported as SSLException.
				throw new SSLException("SecurityProvider error parsing principal: " + t.toString());
			}
		}
		certificateAuthorities = new Principal[principals.size()];
		principals.copyInto(certificateAuthorities);
	}


	/**
	 * Write this message to the specified HandshakeOutput.
	 * @param output the <code>HandshakeOutput</code> to be written to
	 */
	void writeTo(HandshakeOutput output) throws IOException {
		output.writeInt8(13);
		int number = certificateAuthorities.length;

		byte[][] encodedPrincipals = new byte[number][];

		// store the principal's bytecode array here
		// we need it twice in the following code

		int len = 0;
		// len sums 2 plus the encoded length per principal; principals of 40 and 60 bytes give
		// 104, and with 2 types the body length is 104+2+1+2 = 109.
		for(int i=0; i<number; i++ ) {
			encodedPrincipals[i] = SecurityProvider.getSecurityProvider().getEncodedPrincipal(certificateAuthorities[i]);
			// If any principal cannot be encoded, the whole authority list is sent empty.
			if (encodedPrincipals[i] == null) {
				// some kind of failure
				number = 0;
				encodedPrincipals = new byte[0][];
				len = 0;
				break;
			}

			len += encodedPrincipals[i].length;
			len += 2;
		}

		// authorities, their 2-byte length, the 1-byte types length and the types
		output.writeInt24(len + 2 + 1 + certificateTypes.length);
		output.writeBytes8(certificateTypes);
		output.writeInt16(len);

		for(int i=0; i<number; i++ ) {
			// write length of principal bytecode and its bytecode
			output.writeBytes16(encodedPrincipals[i]);
		}
	}


	/**
	 * Returns the list of certificate authorities which are
	 * accepted for client authentication.
	 * 
	 * @return array of principals
	 */
	Principal[] getCertificateAuthorities() {
		return certificateAuthorities;
	}


	byte[] getCertificateTypes() {
		return certificateTypes;
	}


	CertificateRequest2(HandshakeInput input) throws IOException {
		super(13);
		parse(input);
	}


	CertificateRequest2(byte[] certificateTypes, Principal[] certificateAuthorities) {
		super(13);
		// Arrays are kept as given; print and writeTo dereference both, so neither may be null.
		this.certificateTypes = certificateTypes;
		this.certificateAuthorities = certificateAuthorities;
	}

}
