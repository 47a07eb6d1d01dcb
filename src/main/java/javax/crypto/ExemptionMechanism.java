/*
 * Fronts an ExemptionMechanismSpi found by a provider lookup. An init overload must succeed before
 * blobs can be generated or output sizes queried, and generating a blob after init lets
 * isCryptoAllowed return true for the key given to that init. Each init clears both flags and
 * stores the key before calling the engine, so a failing engine init leaves the object unusable
 * until a later init succeeds.
 */
package javax.crypto;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;

public class ExemptionMechanism {
	private boolean blobGenerated;
	private Key key;
	private boolean initialized;
	private String name;
	private ExemptionMechanismSpi spi;
	private Provider provider;

	protected void finalize() {
		this.key = null;
	}

	/**
	 * The flag is set only after the engine returns, so a failing generation does not enable
	 * isCryptoAllowed.
	 */
	public final int genExemptionBlob(byte[] b, int offset) throws ExemptionMechanismException, ShortBufferException, IllegalStateException {
		if (!this.initialized) {
			throw new IllegalStateException("ExemptionMechanism not initialized!");
		} else {
			int noctets = this.spi.engineGenExemptionBlob(b, offset);
			this.blobGenerated = true;
			return noctets;
		}
	}

	public final int genExemptionBlob(byte[] b) throws ExemptionMechanismException, ShortBufferException, IllegalStateException {
		if (!this.initialized) {
			throw new IllegalStateException("ExemptionMechanism not initialized!");
		} else {
			int noctets = this.spi.engineGenExemptionBlob(b, 0);
			this.blobGenerated = true;
			return noctets;
		}
	}

	public final byte[] genExemptionBlob() throws ExemptionMechanismException, IllegalStateException {
		if (!this.initialized) {
			throw new IllegalStateException("ExemptionMechanism not initialized!");
		} else {
			byte[] blob = this.spi.engineGenExemptionBlob();
			this.blobGenerated = true;
			return blob;
		}
	}

	public final void init(Key key, AlgorithmParameters params) throws ExemptionMechanismException, InvalidAlgorithmParameterException, InvalidKeyException {
		this.initialized = false;
		this.blobGenerated = false;
		// The key is stored before the engine runs, so it is kept even if engineInit throws.
		// isCryptoAllowed still stays false because blobGenerated was already cleared.
		this.key = key;
		this.spi.engineInit(key, params);
		this.initialized = true;
	}

	public final void init(Key key, AlgorithmParameterSpec params) throws ExemptionMechanismException, InvalidAlgorithmParameterException, InvalidKeyException {
		this.initialized = false;
		this.blobGenerated = false;
		this.key = key;
		this.spi.engineInit(key, params);
		this.initialized = true;
	}

	public final void init(Key key) throws ExemptionMechanismException, InvalidKeyException {
		this.initialized = false;
		this.blobGenerated = false;
		this.key = key;
		this.spi.engineInit(key);
		this.initialized = true;
	}

	public final int getOutputSize(int noctets) throws IllegalStateException {
		if (!this.initialized) {
			throw new IllegalStateException("ExemptionMechanism not initialized!");
		} else {
			return this.spi.engineGetOutputSize(noctets);
		}
	}

	/**
	 * True only after a blob has been generated since the last init, and only for a key equal by
	 * equals to the stored one; a null stored key yields false.
	 */
	public final boolean isCryptoAllowed(Key key) throws ExemptionMechanismException {
		return this.blobGenerated && this.key != null ? this.key.equals(key) : false;
	}

	public final Provider getProvider() {
		return this.provider;
	}

	public static final ExemptionMechanism getInstance(String algorithm, String provider) throws NoSuchProviderException, NoSuchAlgorithmException {
		IaikSecurity engine = new IaikSecurity(algorithm, "Exemption", provider);
		ExemptionMechanismSpi spi = (ExemptionMechanismSpi) engine.getImplementation();
		return new ExemptionMechanism(spi, engine.getProvider(), algorithm);
	}

	/**
	 * Uses a null provider name and reports any NoSuchProviderException as
	 * NoSuchAlgorithmException, unlike Cipher.getInstance, which raises a RuntimeException.
	 */
	public static final ExemptionMechanism getInstance(String algorithm) throws NoSuchAlgorithmException {
		ExemptionMechanism mechanism = null;

		try {
			mechanism = getInstance(algorithm, null);
			return mechanism;
		} catch (NoSuchProviderException e) {
			throw new NoSuchAlgorithmException(e.toString());
		}
	}

	public final String getName() {
		return this.name;
	}

	/**
	 * name is the algorithm string passed to getInstance.
	 */
	protected ExemptionMechanism(ExemptionMechanismSpi spi, Provider provider, String name) {
		this.spi = spi;
		this.provider = provider;
		this.name = name;
	}
}
