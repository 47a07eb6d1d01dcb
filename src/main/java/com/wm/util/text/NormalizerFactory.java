package com.wm.util.text;

/**
 * Gives the normalizer EncUtil uses: the ICU one (IBMNormalizer) when its library can be loaded,
 * else one on java.text.Normalizer (NFKC). It never throws, since EncUtil calls it while its
 * class is initialized.
 */
public class NormalizerFactory
{
	public static Normalizer getInstance()
	{
		try
		{
			Class.forName("com.ibm.text.Normalizer");
			return new IBMNormalizer();
		}
		catch (Throwable t)
		{
			return new Normalizer()
			{
				public String normalize(String str)
				{
					return java.text.Normalizer.normalize(com.wm.util.EncUtil.fixRaceCases(str), java.text.Normalizer.Form.NFKC);
				}
			};
		}
	}
}
