/*
 * Declares the engine operations ExemptionMechanism delegates to: three init variants, blob
 * generation into a caller buffer or a new array, and output sizing. The front end guards blob
 * generation and sizing with its initialized flag, so engines see those calls only after an
 * engineInit returned.
 */
package javax.crypto;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

public abstract class ExemptionMechanismSpi {
	protected abstract int engineGenExemptionBlob(byte[] output, int outputOffset) throws ExemptionMechanismException, ShortBufferException;

	protected abstract byte[] engineGenExemptionBlob() throws ExemptionMechanismException;

	protected abstract void engineInit(Key key, AlgorithmParameters params) throws ExemptionMechanismException, InvalidAlgorithmParameterException, InvalidKeyException;

	protected abstract void engineInit(Key key, AlgorithmParameterSpec params) throws ExemptionMechanismException, InvalidAlgorithmParameterException, InvalidKeyException;

	protected abstract void engineInit(Key key) throws ExemptionMechanismException, InvalidKeyException;

	protected abstract int engineGetOutputSize(int inputLen);
}
