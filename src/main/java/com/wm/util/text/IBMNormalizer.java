package com.wm.util.text;

import com.wm.util.EncUtil;

/**
 * A wrapper around the IBM I18n library normalizer.
 */

public class IBMNormalizer implements Normalizer {


    public String normalize(String str) {

	str = EncUtil.fixRaceCases(str);
    	// Compatibility composition (NFKC), applied after fixRaceCases, with no option flags.
    	return com.ibm.text.Normalizer.normalize(str,
		    com.ibm.text.Normalizer.COMPOSE_COMPAT, 0);
    }
}
