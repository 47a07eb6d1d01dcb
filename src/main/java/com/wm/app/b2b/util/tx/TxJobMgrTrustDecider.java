package com.wm.app.b2b.util.tx;

import com.wm.security.wmTrustDecider;

import iaik.security.ssl.KeyAndCert;

/**
 * Trust decider for connections made by the job manager: on a JobMgrThread it offers the key and
 * certificate chain that thread carries for its job.
 */
public class TxJobMgrTrustDecider extends wmTrustDecider
{
	public TxJobMgrTrustDecider()
	{
		Thread thread = Thread.currentThread();
		if (thread instanceof JobMgrThread) {
			Object kc = ((JobMgrThread)thread).getKeyAndChain();
			if (kc instanceof KeyAndCert)
				setKeyAndCert((KeyAndCert)kc);
		}
	}
}
