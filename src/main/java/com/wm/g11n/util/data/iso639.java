/*
 * Maps ISO 639 language codes between their 2-letter and 3-letter forms and to English and French
 * names, using one static table of rows. Each constructor call rebuilds two shared static sets
 * from that table: one of its 2-letter codes and one of its 3-letter codes. The constructor fills
 * these sets before it calls setIso2 or setIso3, because both of those methods test membership in
 * the sets before they scan the table and copy the matching row into the instance fields. The
 * getters read those fields, and the two getAvailable methods copy the shared sets out into
 * arrays. When several rows share a 2-letter code, setIso2 keeps the first row's 3-letter code as
 * the primary and records a later one as the alternate.
 */
package com.wm.g11n.util.data;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * ISO 639 library.   This class implements the ISO 639 standard
 * for languages.  It also stores any two-letter abbreviations.
 */
public class iso639 {
    /** List of valid iso639-1 (2-letter) codes */
    private static volatile HashSet twoLetterSet;

    /** List of valid iso639-2 (3-char) codes */
    private static volatile HashSet threeLetterSet;

    /**
     * Each row holds the 3-letter code, the 2-letter code, the English name and the French name;
     * an empty second column means the language has no 2-letter code. Many languages appear under
     * two 3-letter codes that share one 2-letter code (for example "ger" and "deu" for "de"), and
     * several such pairs are listed twice, so "de" matches four rows. Row order matters, because
     * setIso2 takes the first match as the primary code. The sets remove duplicates, but the table
     * scans do not.
     */
    private final static String[][] data = {
        /* 3-letter, 2-letter, English name, French name */
        {"aar","aa","Afar","afar"}, {"abk","ab","Abkhazian","abkhaze"},
        {"ace","","Achinese","aceh"}, {"ach","","Acoli","acoli"},
        {"ada","","Adangme","adangme"},
        {"afa","","Afro-Asiatic (Other)","afro-asiatiques, autres langues"},
        {"afh","","Afrihili","afrihili"}, {"afr","af","Afrikaans","afrikaans"},
        {"aka","","Akan","akan"}, {"akk","","Akkadian","akkadien"},
        {"alb","sq","Albanian","albanais"}, {"sqi","sq","Albanian","albanais"},
        {"ale","","Aleut","aléoute"},
        {"alg","","Algonquian languages","algonquines, langues"},
        {"amh","am","Amharic","amharique"},
        {"ang","","English, Old (ca.450-1100)","anglo-saxon (ca.450-1100)"},
        {"apa","","Apache languages","apache"},
        {"ara","ar","Arabic","arabe"}, {"arc","","Aramaic","araméen"},
        {"arm","hy","Armenian","arménien" }, {"hye","hy","Armenian","arménien"},
        {"arn","","Araucanian","araucan"}, {"arp","","Arapaho","arapaho"},
        {"art","","Artificial (Other)","artificielles, autres langues"},
        {"arw","","Arawak","arawak"}, {"asm","as","Assamese", "assamais"},
        {"ast","","Asturian; Bable", "asturien; bable" },
        {"ath","","Athapascan languages", "athapascanes, langues"},
        {"aus","","Australian languages", "australiennes, langues"},
        {"ava","","Avaric", "avar"},
        {"ave","ae","Avestan", "avestique"},
        {"awa","","Awadhi", "awadhi"},
        {"aym","ay","Aymara", "aymara"}, {"aze","az","Azerbaijani","azéri" },
        {"bad","","Banda", "banda"},
        {"bai","","Bamileke languages", "bamilékés, langues"},
        {"bak","ba","Bashkir", "bachkir"}, {"bal","","Baluchi", "baloutchi"},
        {"bam","","Bambara", "bambara"}, {"ban","","Balinese","balinais"},
        {"baq","eu","Basque","basque"}, {"eus","eu","Basque","basque"},
        {"bas","","Basa", "basa"},
        {"bat","","Baltic (Other)","baltiques, autres langues"},
        {"bej","","Beja", "bedja"}, {"bel","be","Belarusian", "biélorusse"},
        {"bem","","Bemba", "bemba"}, {"ben","bn","Bengali", "bengali"},
        {"ber","","Berber (Other)","berbères, autres langues"},
        {"bho","","Bhojpuri", "bhojpuri"}, {"bih","bh","Bihari", "bihari"},
        {"bik","","Bikol", "bikol"}, {"bin","","Bini", "bini"},
        {"bis","bi","Bislama", "bichlamar"}, {"bla","","Siksika","blackfoot"},
        {"bnt","","Bantu (Other)", "bantoues, autres langues"},
        {"tib","bo","Tibetan","tibétain"}, {"bod","bo","Tibetan","tibétain"},
        {"bos","bs","Bosnian", "bosniaque"}, {"bra","","Braj", "braj"},
        {"bre","br","Breton", "breton"},
        {"btk","","Batak (Indonesia)","batak (Indonésie)"},
        {"bua","","Buriat", "bouriate"}, {"bug","","Buginese", "bugi"},
        {"bul","bg","Bulgarian", "bulgare"}, {"bur","my","Burmese", "birman"},
        {"mya","my","Burmese", "birman"}, {"cad","","Caddo", "caddo"},
        {"cai","","Central American Indian (Other)","indiennes d'Amérique centrale, autres langues"},
        {"car","","Carib", "caribe"}, {"cat","ca","Catalan", "catalan"},
        {"cau","","Caucasian (Other)","caucasiennes, autres langues"},
        {"ceb","","Cebuano", "cebuano"},
        {"cel","","Celtic (Other)","celtiques, autres langues"},
        {"cze","cs","Czech", "tchèque"}, {"ces","cs","Czech", "tchèque"},
        {"cha","ch","Chamorro", "chamorro"},
        {"chb","","Chibcha ","chibcha"}, {"che","ce","Chechen ","tchétchène"},
        {"chg","","Chagatai","djaghataï"},
        {"chi","zh","Chinese","chinois"}, {"zho","zh","Chinese","chinois"},
        {"chk","","Chuukese", "chuuk"}, {"chm","","Mari", "mari"},
        {"chn","","Chinook jargon", "chinook, jargon"},
        {"cho","","Choctaw", "choctaw"}, {"chp","","Chipewyan", "chipewyan"},
        {"chr","","Cherokee", "cherokee"},
        {"chu", "cu", "Church Slavic; Old Slavonic; Church Slavonic; Old Bulgarian; Old Church Slavonic",
            "slavon d'église; vieux slave; slavon liturgique; vieux bulgare "},
        {"chv","cv","Chuvash", "tchouvache"}, {"chy","","Cheyenne", "cheyenne"},
        {"cmc","","Chamic languages", "chames, langues"},
        {"cop","","Coptic", "copte"}, {"cor","kw","Cornish", "cornique"},
        {"cos","co","Corsican", "corse"},
        {"cpe","","Creoles and pidgins, English based (Other)","créoles et pidgins anglais, autres"},
        {"cpf","","Creoles and pidgins, French-based (Other)","créoles et pidgins français, autres"},
        {"cpp","","Creoles and pidgins, Portuguese-based (Other) ","créoles et pidgins portugais, autres"},
        {"cre","","Cree", "cree"},
        {"crp","","Creoles and pidgins (Other)","créoles et pidgins divers"},
        {"cus","","Cushitic (Other)","couchitiques, autres langues"},
        {"wel","cy","Welsh", "gallois"}, {"cym","cy","Welsh", "gallois"},
        {"cze","cs","Czech", "tchèque"}, {"ces","cs","Czech", "tchèque"},
        {"dak","","Dakota", "dakota"}, {"dan","da","Danish ", "danois"},
        {"day","","Dayak", "dayak"}, {"del","","Delaware", "delaware"},
        {"den","","Slave (Athapascan)", "esclave (athapascan)"},
        {"ger","de","German", "allemand"}, {"deu","de","German", "allemand" },
        {"dgr","","Dogrib", "dogrib"}, {"din","","Dinka", "dinka"},
        {"div","","Divehi", "maldivien"}, {"doi","","Dogri", "dogri"},
        {"dra","","Dravidian (Other)","dravidiennes, autres langues"},
        {"dua","","Duala", "douala"},
        {"dum","","Dutch, Middle (ca.1050-1350)","néerlandais moyen (ca. 1050-1350)"},
        {"dut","nl","Dutch", "néerlandais" }, {"nld","nl","Dutch", "néerlandais"},
        {"dyu","","Dyula", "dioula"}, {"dzo","dz","Dzongkha", "dzongkha"},
        {"efi","","Efik", "efik"},
        {"egy","","Egyptian (Ancient)", "égyptien"},
        {"eka","","Ekajuk", "ekajuk"},
        {"gre","el","Greek, Modern (1453-)","grec moderne (après 1453)"},
        {"ell","el","Greek, Modern (1453-)","grec moderne (après 1453)"},
        {"elx","","Elamite", "élamite"},
        {"eng","en","English", "anglais"},
        {"enm","","English, Middle (1100-1500)","anglais moyen (1100-1500)"},
        {"epo","eo","Esperanto", "espéranto"},
        {"est","et","Estonian", "estonien"},
        {"baq","eu","Basque", "basque"}, {"eus","eu","Basque", "basque"},
        {"ewe","","Ewe", "éwé"}, {"ewo","","Ewondo", "éwondo"},
        {"fan","","Fang", "fang"},
        {"fao","fo","Faroese", "féroïen"},
        {"per","fa","Persian", "persan"}, {"fas","fa","Persian", "persan"},
        {"fat","","Fanti", "fanti"}, {"fij","fj","Fijian", "fidjien"},
        {"fin","fi","Finnish", "finnois"},
        {"fiu","","Finno-Ugrian (Other)","finno-ougriennes, autres langues"},
        {"fon","","Fon", "fon"}, {"fre","fr","French", "français"},
        {"fra","fr","French", "français"},
        {"frm","","French, Middle (ca.1400-1800)","français moyen (1400-1800)"},
        {"fro","","French, Old (842-ca.1400)","français ancien (842-ca.1400)"},
        {"fry","fy","Frisian", "frison"}, {"ful","","Fulah", "peul"},
        {"fur","","Friulian", "frioulan"}, {"gaa","","Ga", "ga"},
        {"gay","","Gayo", "gayo"}, {"gba","","Gbaya", "gbaya"},
        {"gem","","Germanic (Other)","germaniques, autres langues"},
        {"geo","ka","Georgian", "géorgien"},
        {"kat","ka","Georgian", "géorgien" },
        {"ger","de","German", "allemand"}, {"deu","de","German", "allemand"},
        {"gez","","Geez", "guèze"}, {"gil","","Gilbertese", "kiribati"},
        {"gla","gd","Gaelic; Scottish Gaelic", "gaélique; gaélique écossais"},
        {"gle","ga","Irish", "irlandais"}, {"glg","gl","Gallegan", "galicien"},
        {"glv","gv","Manx", " manx; mannois"},
        {"gmh","","German, Middle High (ca.1050-1500)","allemand, moyen haut (ca. 1050-1500)"},
        {"goh","","German, Old High (ca.750-1050)","allemand, vieux haut (ca. 750-1050)"},
        {"gon","","Gondi", "gond"},
        {"gor","","Gorontalo", "gorontalo"},
        {"got","","Gothic", "gothique"},
        {"grb","","Grebo", "grebo"},
        {"grc","","Greek, Ancient (to 1453)","grec ancien (jusqu'à 1453)"},
        {"gre","el","Greek, Modern (1453-)","grec moderne (après 1453)"},
        {"ell","el","Greek, Modern (1453-)","grec moderne (après 1453)"},
        {"grn","gn","Guarani", "guarani"}, {"guj","gu","Gujarati", "goudjrati"},
        {"gwi","","Gwich´in", "gwich´in"}, {"hai","","Haida", "haida"},
        {"hau","ha","Hausa", "haoussa"}, {"haw","","Hawaiian", "hawaïen"},
        {"heb","he","Hebrew", "hébreu"}, {"her","hz","Herero", "herero"},
        {"hil","","Hiligaynon", "hiligaynon"},
        {"him","","Himachali", "himachali"}, {"hin","hi","Hindi ", "hindi"},
        {"hit","","Hittite", "hittite"}, {"hmn","","Hmong", "hmong"},
        {"hmo","ho","Hiri Motu", "hiri motu"}, {"scr","hr","Croatian", "croate"},
        {"hrv","hr","Croatian", "croate"}, {"hun","hu","Hungarian", "hongrois"},
        {"hup","","Hupa", "hupa"}, {"arm","hy","Armenian", "arménien"},
        {"hye","hy","Armenian", "arménien"}, {"iba","","Iban", "iban"},
        {"ibo","","Igbo", "igbo"}, {"ice","is","Icelandic", "islandais"},
        {"isl","is","Icelandic", "islandais"}, {"ido","io","Ido", "ido"},
        {"ijo","","Ijo", "ijo"}, {"iku","iu","Inuktitut", "inuktitut"},
        {"ile","ie","Interlingue", "interlingue"},
        {"ilo","","Iloko", "ilocano"},
        {"ina","ia","Interlingua (International Auxiliary Language Association)","interlingua (langue auxiliaire internationale)"}, {"inc","","Indic (Other)","indo-aryennes, autres langues"},
        {"ind","id","Indonesian", "indonésien"},
        {"ine","","Indo-European (Other)","indo-européennes, autres langues"},
        {"ipk","ik","Inupiaq", "inupiaq"},
        {"ira","","Iranian (Other)", "iraniennes, autres langues"},
        {"iro","","Iroquoian languages", "iroquoises, langues (famille)"},
        {"ice","is","Icelandic", "islandais"}, {"isl","is","Icelandic", "islandais"},
        {"ita","it","Italian", "italien"}, {"jav","jv","Javanese", "javanais"},
        {"jpn","ja","Japanese", "japonais"}, {"jpr","","Judeo-Persian", "judéo-persan"},
        {"jrb","","Judeo-Arabic", "judéo-arabe"},
        {"kaa","","Kara-Kalpak", "karakalpak"}, {"kab","","Kabyle", "kabyle"},
        {"kac","","Kachin", "kachin"}, {"kal","kl","Kalaallisut", "groenlandais"},
        {"kam","","Kamba", "kamba"}, {"kan","kn","Kannada", "kannada"},
        {"kar","","Karen", "karen"}, {"kas","ks","Kashmiri", "kashmiri"},
        {"geo","ka","Georgian", "géorgien"},
        {"kat","ka","Georgian", "géorgien"},
        {"kau","","Kanuri", "kanouri"}, {"kaw","","Kawi", "kawi"},
        {"kaz","kk","Kazakh", "kazakh"}, {"kha","","Khasi", "khasi"},
        {"khi","","Khoisan (Other)", "khoisan, autres langues"},
        {"khm","km","Khmer", "khmer"}, {"kho","","Khotanese", "khotanais"},
        {"kik","ki","Kikuyu; Gikuyu", "kikuyu"},
        {"kin","rw","Kinyarwanda", "rwanda"},
        {"kir","ky","Kirghiz", "kirghize"}, {"kmb","","Kimbundu", "kimbundu"},
        {"kok","","Konkani", "konkani"}, {"kom","kv","Komi", "kom"},
        {"kon","","Kongo", "kongo"},
        {"kor","ko","Korean", "coréen"}, {"kos","","Kosraean", "kosrae"},
        {"kpe","","Kpelle", "kpellé"}, {"kro","","Kru", "krou"},
        {"kru","","Kurukh", "kurukh"},
        {"kua","kj","Kuanyama; Kwanyama", "kuanyama; kwanyama"},
        {"kum","","Kumyk", "koumyk"}, {"kur","ku","Kurdish", "kurde"},
        {"kut","","Kutenai", "kutenai"}, {"lad","","Ladino", "judéo-espagnol"},
        {"lah","","Lahnda","lahnda"}, {"lam","","Lamba", "lamba"},
        {"lao","lo","Lao", "lao"}, {"lat","la","Latin", "latin"},
        {"lav","lv","Latvian", "letton"}, {"lez","","Lezghian", "lezghien"},
        {"lim","li","Limburgan; Limburger; Limburgish", "limbourgeois"},
        {"lin","ln","Lingala", "lingala"}, {"lit","lt","Lithuanian", "lituanien"},
        {"lol","","Mongo", "mongo"}, {"loz","","Lozi", "lozi"},
        {"ltz","lb","Luxembourgish; Letzeburgesch", "luxembourgeois"},
        {"lua","","Luba-Lulua", "luba-lulua"},
        {"lub","","Luba-Katanga", "luba-katanga"}, {"lug","","Ganda", "ganda"},
        {"lui","","Luiseno", "luiseno"}, 
		{"lun","","Lunda", "lunda"},
        {"luo","","Luo (Kenya and Tanzania)", "luo (Kenya et Tanzanie)"}, 
		{"lus","","lushai", "Lushai"},
        {"mac","mk","Macedonian", "macédonien"},
        {"mkd","mk","Macedonian", "macédonien"},
        {"mad","","Madurese", "madourais"}, {"mag","","Magahi", "magahi"},
        {"mah","mh","Marshallese", "marshall"},
        {"mai","","Maithili", "maithili"}, {"mak","","Makasar", "makassar"},
        {"mal","ml","Malayalam", "malayalam"}, {"man","","Mandingo", "mandingue"},
        {"mao","mi","Maori", "maori"}, {"mri","mi","Maori", "maori"},
        {"map","","Austronesian (Other)","malayo-polynésiennes, autres langues"},
        {"mar","mr","Marathi", "marathe"}, {"mas","","Masai", "massaï"},
        {"may","ms","Malay", "malais"}, {"msa","ms","Malay", "malais"},
        {"mdr","","Mandar", "mandar"}, {"men","","Mende", "mendé"},
        {"mga","","Irish, Middle (900-1200)", "irlandais moyen (900-1200)"},
        {"mic","","Micmac", "micmac"}, {"min","","Minangkabau", "minangkabau"},
        {"mis","","Miscellaneous languages", "diverses, langues"},
        {"mac","mk","Macedonian", "macédonien"},
        {"mkd","mk","Macedonian", "macédonien"},
        {"mkh","","Mon-Khmer (Other)", "môn-khmer, autres langues"},
        {"mlg","mg","Malagasy", "malgache"}, {"mlt","mt","Maltese", "maltais"},
        {"mnc","","Manchu", "mandchou"}, {"mni","","Manipuri", "manipuri"},
        {"mno","","Manobo languages ", "manobo, langues"},
        {"moh","","Mohawk", "mohawk"}, {"mol","mo","Moldavian", "moldave"},
        {"mon","mn","Mongolian", "mongol"},
        {"mos","","Mossi", "moré"}, {"mao","mi","Maori", "maori"}, 
		{"mri","mi","Maori", "maori"},
        {"may","ms","Malay", "malais"}, {"msa","ms","Malay", "malais"},
        {"mul","","Multiple languages", "multilingue"},
        {"mun","","Munda languages", "mounda, langues"},
        {"mus","","Creek", "muskogee"}, {"mwr","","Marwari", "marvari"},
        {"bur","my","Burmese", "birman"}, {"mya","my","Burmese", "birman"},
        {"myn","","Mayan languages", "maya, langues"},
        {"nah","","Nahuatl", "nahuatl"},
        {"nai","","North American Indian", "indiennes d'Amérique du Nord, autres langues"},
        {"nap","","Neapolitan", "napolitain"}, {"nau","na","Nauru", "nauruan"},
        {"nav","nv","Navajo; Navaho", "navaho"},
        {"nbl","nr","Ndebele, South; South Ndebele", "ndébélé du Sud"},
        {"nde","nd","Ndebele, North; North Ndebele", "ndébélé du Nord"},
        {"ndo","ng","Ndonga", "ndonga"},
        {"nds","","Low German; Low Saxon; German, Low; Saxon, Low", "bas allemand; bas saxon; allemand, bas; saxon, bas"},
        {"nep","ne","Nepali", "népalais"}, {"new","","Newari", "newari"},
        {"nia","","Nias", "nias"},
        {"nic","","Niger-Kordofanian (Other)","nigéro-congolaises, autres langues"},
        {"niu","","Niuean", "niué"}, {"dut","nl","Dutch", "néerlandais"},
        {"nld","nl","Dutch", "néerlandais"}, {"non","","Norse, Old", "norrois, vieux"},
        {"nor","no","Norwegian", "norvégien"},
        {"nno","nn","Norwegian Nynorsk; Nynorsk, Norwegian", "norvégien nynorsk; nynorsk, norvégien "},
        {"nob","nb","Norwegian Bokmål; Bokmål, Norwegian", "norvégien bokmål; bokmål, norvégien "},
        {"nso","","Sotho, Northern", "sotho du Nord"},
        {"nub","","Nubian languages", "nubiennes, langues"},
        {"nya","ny"," Chichewa; Chewa; Nyanja", "chichewa; chewa; nyanja"},
        {"nym","","Nyamwezi", "nyamwezi"}, {"nyn","","Nyankole", "nyankolé"},
        {"nyo","","Nyoro", "nyoro"}, {"nzi","","Nzima", "nzema"},
        {"oci","oc","Occitan (post 1500); Provençal", "occitan (après 1500); provençal"},
        {"oji","","Ojibwa", "ojibwa"}, {"ori","or","Oriya", "oriya"},
        {"orm","om","Oromo", "galla"}, {"osa","","Osage", "osage"},
        {"oss","os","Ossetian; Ossetic", "ossète"},
        {"ota","","Turkish, Ottoman (1500-1928)", "turc ottoman (1500-1928)"},
        {"oto","","Otomian languages", "otomangue, langues"},
        {"paa","","Papuan (Other)", "papoues, autres langues"},
        {"pag","","Pangasinan", "pangasinan"}, {"pal","","Pahlavi", "pahlavi"},
        {"pam","","Pampanga","pampangan"}, {"pan","pa","Panjabi", "pendjabi"},
        {"pap","","Papiamento", "papiamento"}, {"pau","","Palauan", "palau"},
        {"peo","","Persian, Old (ca.600-400 B.C.)","perse, vieux (ca. 600-400 av. J.-C.)"},
        {"per","fa","Persian", "persan"}, {"fas","fa","Persian", "persan"},
        {"phi","","Philippine (Other)", "philippines, autres langues"},
        {"phn","","Phoenician", "phénicien"}, {"pli","pi","Pali", "pali"},
        {"pol","pl","Polish ", "polonais"}, {"pon","","Pohnpeian", "pohnpei"},
        {"por","pt","Portuguese ", "portugais"},
        {"pra","","Prakrit languages", "prâkrit"},
        {"pro","","Provençal, Old (to 1500)", "provençal ancien (jusqu'à 1500)"},
        {"pus","ps","Pushto", "pachto"},
        {"qaa-qtz","","Reserved for local use", "réservée à l'usage local"},
        {"que","qu","Quechua", "quechua"}, {"raj","","Rajasthani", "rajasthani"},
        {"rap","","Rapanui ", "rapanui"}, {"rar","","Rarotongan", "rarotonga"},
        {"roa","","Romance (Other)", "romanes, autres langues"},
        {"roh","rm","Raeto-Romance", "rhéto-roman"},
        {"rom","","Romany", "tsigane"}, {"rum","ro","Romanian", "roumain"},
        {"ron","ro","Romanian", "roumain"},
        {"run","rn","Rundi", "rundi"}, {"rus","ru","Russian", "russe"},
        {"sad","","Sandawe", "sandawe"}, {"sag","sg","Sango", "sango"},
        {"sah","","Yakut", "iakoute"},
        {"sai","","South American Indian (Other)","indiennes d'Amérique du Sud, autres langues"},
        {"sal","","Salishan languages ", "salish, langues"},
        {"sam","","Samaritan Aramaic", "samaritain"},
        {"san","sa","Sanskrit", "sanskrit"}, {"sas","","Sasak", "sasak"},
        {"sat","","Santali", "santal"}, {"scc","sr","Serbian", "serbe"},
        {"srp","sr","Serbian", "serbe"}, {"sco","","Scots", "écossais"},
        {"scr","hr","Croatian", "croate"}, {"hrv","hr","Croatian", "croate"},
        {"sel","","Selkup", "selkoupe"},
        {"sem","","Semitic (Other) ", "sémitiques, autres langues"},
        {"sga","","Irish, Old (to 900) ", "irlandais ancien (jusqu'à 900)"},
        {"sgn","","Sign Languages", "langues des signes"},
        {"shn","","Shan ", "chan"}, {"sid","","Sidamo", "sidamo"},
        {"sin","si","Sinhalese", "singhalais"},
        {"sio","","Siouan languages ", "sioux, langues"},
        {"sit","","Sino-Tibetan (Other)", "sino-tibétaines, autres langues"},
        {"sla","","Slavic (Other)", "slaves, autres langues"},
        {"slo","sk","Slovak", "slovaque"}, {"slk","sk","Slovak", "slovaque"},
        {"slv","sl","Slovenian", "slovène"}, {"sma","","Southern Sami", "sami du Sud"},
        {"sme","se","Northern Sami", "sami du Nord"}, {"smi","","Sami languages (Other) ", "sami, autres langues"},
        {"smj","","Lule Sami", "sami de Lule"}, {"smn","","Inari Sami", "sami d'Inari"},
        {"smo","sm","Samoan ", "samoan"}, {"sms","","Skolt Sami", "sami skolt"},
        {"sna","sn","Shona", "shona"}, {"snd","sd","Sindhi", "sindhi"},
        {"snk","","Soninke ", "soninké"}, {"sog","","Sogdian", "sogdien"},
        {"som","so","Somali", "somali"}, {"son","","Songhai", "songhai"},
        {"sot","st","Sotho, Southern ", "sotho du Sud"},
        {"spa","es","Spanish; Castilian", "espagnol; castillan"},
        {"alb","sq","Albanian", "albanais" }, {"sqi","sq","Albanian", "albanais"},
        {"srd","sc","Sardinian", "sarde"},
        {"scc","sr","Serbian", "serbe"}, {"srp","sr","Serbian", "serbe"},
        {"srr","","Serer", "sérère"},
        {"ssa","","Nilo-Saharan (Other)","nilo-sahariennes, autres langues"},
        {"ssw","ss","Swati", "swati"}, {"suk","","Sukuma", "sukuma"},
        {"sun","su","Sundanese ", "soundanais"},
        {"sus","","Susu", "soussou"},
        {"sux","","Sumerian", "sumérien"}, {"swa","sw","Swahili", "swahili"},
        {"swe","sv","Swedish", "suédois"}, {"syr","","Syriac", "syriaque"},
        {"tah","ty","Tahitian", "tahitien"},
        {"tai","","Tai (Other)", "thaïes, autres langues"},
        {"tam","ta","Tamil", "tamoul"}, {"tat","tt","Tatar ", "tatar"},
        {"tel","te","Telugu", "télougou"}, {"tem","","Timne","temne"},
        {"ter","","Tereno", "tereno"}, {"tet","","Tetum", "tetum"},
        {"tgk","tg","Tajik", "tadjik"},
        {"tgl","tl","Tagalog", "tagalog"},
        {"tha","th","Thai", "thaï"},
        {"tib","bo","Tibetan", "tibétain"}, {"bod","bo","Tibetan", "tibétain"}, 
		{"tig","","Tigre", "tigré"},
        {"tir","ti","Tigrinya", "tigrigna"}, {"tiv","","Tiv", "tiv"},
        {"tkl","","Tokelau", "tokelau"}, {"tli","","Tlingit", "tlingit"},
        {"tmh","","Tamashek", "tamacheq"},
        {"tog","","Tonga (Nyasa) ", "tonga (Nyasa)"},
        {"ton","to","Tonga (Tonga Islands)", "tongan (Îles Tonga)"},
        {"tpi","","Tok Pisin", "tok pisin"},
        {"tsi","","Tsimshian", "tsimshian"},
        {"tsn","tn","Tswana", "tswana"}, {"tso","ts","Tsonga", "tsonga"},
        {"tuk","tk","Turkmen", "turkmène"},
        {"tum","","Tumbuka", "tumbuka"},
        {"tup","","Tupi languages", "tupi, langues"}, {"tur","tr","Turkish", "turc"},
        {"tut","","Altaic (Other)", "altaïques, autres langues"},
        {"tvl","","Tuvalu", "tuvalu"},
        {"twi","tw","Twi", "twi"}, {"tyv","","Tuvinian", "touva"},
        {"uga","","Ugaritic", "ougaritique"},
        {"uig","ug","Uighur", "ouïgour"}, {"ukr","uk","Ukrainian", "ukrainien"},
        {"umb","","Umbundu", "umbundu"}, {"und","","Undetermined ", "indéterminée"},
        {"urd","ur","Urdu", "ourdou"}, {"uzb","uz","Uzbek", "ouszbek"},
        {"vai","","Vai", "vaï"}, {"ven","","Venda", "venda"},
        {"vie","vi","Vietnamese", "vietnamien"},
        {"vol","vo","Volapük", "volapük"}, {"vot","","Votic", "vote"},
        {"wak","","Wakashan languages", "wakashennes, langues"},
        {"wal","","Walamo", "walamo"}, {"war","","Waray", "waray"},
        {"was","","Washo", "washo"}, {"wel","cy","Welsh", "gallois"},
        {"cym","cy","Welsh", "gallois"}, {"wen","","Sorbian languages", "sorabes, langues"},
        {"wln","wa","Walloon", "wallon"}, {"wol","wo","Wolof", "wolof"},
        {"xho","xh","Xhosa", "xhosa"}, 
		{"yao","","Yao", "yao"},
        {"yap","","Yapese", "yapois"},
        {"yid","yi","Yiddish", "yiddish"}, {"yor","yo","Yoruba", "yoruba"},
        {"ypk","","Yupik languages", "yupik, langues"},
        {"zap","","Zapotec", "zapotèque"}, {"zen","","Zenaga", "zenaga"},
        {"zha","za","Zhuang; Chuang", "zhuang; chuang"},
        {"chi","zh","Chinese", "chinois"}, {"zho","zh","Chinese", "chinois"}, {"znd","","Zande", "zandé"},
        {"zul","zu","Zulu", "zoulou"}, {"zun","","Zuni", "zuni"}
    };

    /**
     * Copied from the table's second column, so it is "" for a language with no 2-letter code.
     * has2Code calls equals on it, which works because a successful constructor has always set it.
     */
    private String iso2code;  /* Either "" or a 2-char abbreviation */
    /**
     * After setIso2 this is the 3-letter code of the first table row carrying the 2-letter code.
     * After setIso3 it is the given code itself.
     */
    private String iso3code;  /* 3-char abbreviation */
    /**
     * Set only by setIso2 and scanIso2, when a later row repeats the 2-letter code. Successful
     * setIso2 and setIso3 calls clear it; failed calls keep its value.
     */
    private String iso3alt;   /* Possible 3-char alternate abbreviation */
    /**
     * Copied from the same row as iso3code in setIso2 and setIso3. Some table names carry leading
     * or trailing spaces, such as "Danish " or " Chichewa; Chewa; Nyanja", and these are stored as
     * they are.
     */
    private String english;   /* English name of language. */
    /**
     * Filled from the same row as the English name; scanIso2 instead leaves both names from the
     * last row it matched.
     */
    private String french;    /* French name of language. */
    /**
     * Reset by every successful setIso2 or setIso3 call.
     */
    private boolean altAvailable = false;

    /**
     * Defaults to 2 letter language code "en".
     */
    public iso639() {
        // The empty string is turned into "en" by the other constructor, so the new object holds
        // iso2 "en", iso3 "eng" and the English name "English", with no alternate, because only
        // one row carries "en".
        this("");
    }

    /**
     * Initializes a new instance of the iso639 class from a two or
     * three letter ISO 639 code such as "en" or "eng".
     * <p>Only the built-in 'data' table is used.
     * @param code A two or three letter code; "" selects "en".
     * @exception IllegalArgumentException The code is null, has the
     * wrong length or is not known.
     */
    public iso639(String code) throws IllegalArgumentException {
        // Null is checked first because the length tests that follow would dereference it.
        if (code == null) {
            throw new IllegalArgumentException();
        }
        // Longer codes are rejected here, before any table or set work is done.
        if (code.length() > 3) {
            throw new IllegalArgumentException();
        }
        // After this check, only lengths 0, 2 and 3 remain.
        if (code.length() == 1) {
            throw new IllegalArgumentException();
        }

        // Replacing the empty default before dispatch sends it down the 2-letter path, because
        // "en" has length 2.
        if (code.equals(""))
            code = "en";

        /* Initialize the codeset */
        HashSet twoSet = new HashSet();
        // Both sets are rebuilt from the whole table on every construction. Repeated rows
        // collapse, so "de" and "ger" are each stored once even though each appears twice in the
        // table.
        HashSet threeSet = new HashSet();
        // The loop covers every row, so each first-column entry ends up in the 3-letter set.
        for (int i = 0; i < data.length; i++) {
            // Rows with an empty second column are skipped, so "" never becomes a member of the
            // 2-letter set; setIso2 handles "" before the membership test.
            if (!data[i][1].equals("")) {
                twoSet.add(data[i][1]);
            }
            threeSet.add(data[i][0]);
        }
        // The sets are filled in local variables and only then assigned to the volatile static
        // fields, so a thread reading a field sees a completed set, and every instance uses the
        // latest pair. This assignment must come before setIso2 or setIso3 is called below, since
        // both consult these sets.
        twoLetterSet = twoSet;
        threeLetterSet = threeSet;

        /* Do the default language */
        try {
            // The length here is 2 or 3. A length of 2 goes to setIso2, which matches case
            // exactly, so "EN" fails. A length of 3 goes to setIso3.
            if (code.length() == 2) {
                setIso2(code);
            } else {
                setIso3(code);
            }
        } catch (IllegalArgumentException iae) {
            // Any rejection from setIso2 or setIso3 is rethrown as a new IllegalArgumentException
            // without a message or cause, and the partly built instance never reaches the caller.
            throw new IllegalArgumentException();
        }
    }

    /**
     * @return A copy of the list of valid two letter language codes.
     */
    public String[] getAvailable2Codes() {
        // HashSet iteration order is not defined, so the returned array has no particular order
        // and may differ between runs; each code appears once.
        Iterator iter = twoLetterSet.iterator();
        Vector v = new Vector();
        while (iter.hasNext()) {
            v.add(iter.next());
        }
        // The array is sized from the vector, so it holds exactly the number of codes; copyInto
        // needs a target at least that long.
        String result[] = new String[v.size()];
        v.copyInto(result);
        // A new array is built on each call, so changing it does not affect the shared set.
        return result;
    }

    /**
     * @return A copy of the list of valid three letter language codes.
     */
    public String[] getAvailable3Codes() {
        // This does the same for the first column, so it includes codes with no 2-letter form,
        // such as "ace".
        Iterator iter = threeLetterSet.iterator();
        Vector v = new Vector();
        while (iter.hasNext()) {
            v.add(iter.next());
        }
        String result[] = new String[v.size()];
        v.copyInto(result);
        // The caller gets its own array, filled in set iteration order.
        return result;
    }

    /** @return English name of language */
    public String getEnglish() {
    	// This is whatever the last successful set call stored, and it is null only if no set call
    	// has run, which a returned instance cannot be in.
    	return english;
    }
    
    /** @return French name of language */
    public String getFrench() {
    	// The French name comes from the same row as the English name and is returned with its
    	// original accents and spacing.
    	return french;
    }

    /**
     * @return Standard two character abbreviation if it exists,
     * otherwise, "".
     */
    public String getIso2Code() {
        // This is "" after setIso3 with a code that has no 2-letter form, such as "ace", and after
        // setIso2("").
        return iso2code;
    }

    /**
     * @return Standard ISO 639 three character abbreviation
     */
    public String getIso3Code() {
        // After setIso2("de") this is "ger", the first matching row, not "deu". After setIso2("")
        // it is "".
        return iso3code;
    }

    /**
     * @return true if two character abbreviation exists
     */
    public boolean has2Code () { return ! iso2code.equals(""); }

    /**
     * @return true if alternate three character abbreviation exists
     */
    public boolean isAlternateAvailable () { return this.altAvailable; }

    /**
     * Sets the object for an ISO 639-1 abbreviation, ignoring case.
     * <p>Also sets the iso3 and iso2
     * @param code ISO 639-1 code
     * @return True if a valid code.
     */
    private boolean scanIso2(String code) throws IllegalArgumentException {
        // Only a non-null two-character code is scanned; anything else falls through to the throw
        // at the end, so null or a wrong length raises IllegalArgumentException rather than
        // returning false.
        if (code != null && code.length() == 2) {
            boolean ok = false;
            // Unlike setIso2, this scan uses no set check and ignores case, so "DE" matches the
            // rows for "de". The stored iso2code takes the spelling from the table.
            for (int i = 0; i < data.length; i++) {
                if (data[i][1].equalsIgnoreCase(code)) {
                    iso2code = data[i][1];
                    // The first matching row supplies iso3code, and each later one overwrites
                    // iso3alt. For "cs", whose rows are cze, ces, cze, ces, iso3code becomes "cze"
                    // and iso3alt ends as "ces".
                    if (! ok) {
                        iso3code = data[i][0];
                    } else {
                        iso3alt = data[i][0];
                        altAvailable = true;
                    }
                    // The names are overwritten on every match, so they come from the last
                    // matching row rather than the row that supplied iso3code.
                    english = data[i][2];
                    french = data[i][3];
                    ok = true;
                }
            }
            // The result is false when no row matched. In that case no field was touched,
            // including any earlier iso3alt and altAvailable.
            return ok;
        }
        // This is reached only when the length check failed.
        throw new IllegalArgumentException();
    }

    /**
     * Sets the object for an ISO 639-1 abbreviation.
     * <p>Also sets the 3-char code and the language names; an empty
     * code clears them.
     * @param code ISO 639-1 code
     * @exception IllegalArgumentException The code is not valid.
     */
    public void setIso2(String code) throws IllegalArgumentException {
        // A null code throws NullPointerException here, not IllegalArgumentException. An empty
        // code clears the codes, names, iso3alt and altAvailable.
        if (code.equals("")) {
            // iso3code is set to "" rather than null, so getIso3Code returns an empty string after
            // clearing.
            iso2code = "";
            iso3code = "";
            english = "";
            french = "";
            iso3alt = null;
            altAvailable = false;
            return;
        }

        // This flag marks that the first matching row has been used; every later match takes the
        // alternate branch.
        boolean ok = false;
        // The membership test matches case exactly, so "DE" is rejected here even though scanIso2
        // would accept it.
        if (twoLetterSet.contains(code)) {
            // The alternate is cleared before the scan, so a code with a single row, such as "en",
            // leaves no alternate from an earlier call.
            iso3alt = null;
            altAvailable = false;
            for (int i = 0; i < data.length; i++) {
                // The first matching row supplies the codes and names. For "de" the rows come in
                // the order ger, deu, ger, deu, so iso3code becomes "ger".
                if (data[i][1].equals(code) && ! ok) {
                    iso2code = data[i][1];
                    iso3code = data[i][0];
                    english = data[i][2];
                    french = data[i][3];
                    ok = true;
                } else if (data[i][1].equals(code)) {
                    iso3alt = data[i][0];
                    altAvailable = true;
                }
            }
        } else {
            // On rejection the previous language stays in place, because nothing was assigned
            // before the throw.
            throw new IllegalArgumentException();
        }
    }

    /**
     * Sets the object for an ISO 639-2 abbreviation.
     * <p>Also sets the iso2 and iso3 language codes and the language names.
     * @param code ISO 639-2 code (3 chars)
     * @exception IllegalArgumentException  The code is not valid.
     */
    public void setIso3(String code) throws IllegalArgumentException {
        // Matching is exact and case-sensitive. A null code is simply not contained, so it throws
        // IllegalArgumentException. A successful call clears iso3alt and altAvailable.
        if (threeLetterSet.contains(code)) {
            // The loop stops at the first row whose first column equals the code; the repeated
            // rows in the table are identical, so the first match is enough.
            for (int i = 0; i < data.length; i++) {
                if (data[i][0].equals(code)) {
                    // This can be "" when the code has no 2-letter form, for example "ace".
                    // setIso3("deu") gives "de".
                    iso2code = data[i][1];
                    iso3code = data[i][0];
                    english = data[i][2];
                    french = data[i][3];
                    // No alternate is looked up on this path, so after setIso3("deu"),
                    // isAlternateAvailable returns false even though "ger" shares "de".
                    iso3alt = null;
                    altAvailable = false;
                    break;
                }
            }
        } else {
            // An unknown code leaves all fields as they were before the call.
            throw new IllegalArgumentException();
        }
    }
}
