import java.util.ListResourceBundle;

/**
 * Language tags registered with IANA that name no Java locale, keyed in upper case (see
 * com.wm.g11n.text.AcceptLanguageBean, which maps every tag found here to the root locale).
 */
public class IANALocaleResources extends ListResourceBundle
{
	static Object[][] contents = {
		{"ART-LOJBAN", "Lojban"},
		{"EN-GB-OED", "English, Oxford English Dictionary spelling"},
		{"I-AMI", "Amis"},
		{"I-BNN", "Bunun"},
		{"I-DEFAULT", "Default Language Context"},
		{"I-ENOCHIAN", "Enochian"},
		{"I-HAK", "Hakka"},
		{"I-KLINGON", "Klingon"},
		{"I-LUX", "Luxembourgish"},
		{"I-MINGO", "Mingo"},
		{"I-NAVAJO", "Navajo"},
		{"I-PWN", "Paiwan"},
		{"I-TAO", "Tao"},
		{"I-TAY", "Tayal"},
		{"I-TSU", "Tsou"},
		{"NO-BOK", "Norwegian Bokmal"},
		{"NO-NYN", "Norwegian Nynorsk"},
		{"SGN-BE-FR", "Belgian-French Sign Language"},
		{"SGN-BE-NL", "Belgian-Flemish Sign Language"},
		{"SGN-CH-DE", "Swiss German Sign Language"},
		{"ZH-GAN", "Kan or Gan"},
		{"ZH-GUOYU", "Mandarin or Standard Chinese"},
		{"ZH-HAKKA", "Hakka"},
		{"ZH-MIN", "Min, Fuzhou, Hokkien, Amoy, or Taiwanese"},
		{"ZH-MIN-NAN", "Minnan, Hokkien, Amoy, Taiwanese, Southern Min, Southern Fujian, Hoklo, Southern Fukien, Ho-lo"},
		{"ZH-WUU", "Shanghaiese or Wu"},
		{"ZH-XIANG", "Xiang or Hunanese"},
		{"ZH-YUE", "Cantonese"}
	};

	protected Object[][] getContents()
	{
		return contents;
	}
}
