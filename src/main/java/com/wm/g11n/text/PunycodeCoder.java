package com.wm.g11n.text;

import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Encode/Decode a string with Punycode.
 *
 */
public class PunycodeCoder extends ACECoder {

	/* Bootstring constants */
	
    protected static int base = 36;

    protected static int tmin = 1;

    protected static int tmax = 26;

    protected static int skew = 38;

    protected static int damp = 700;

    protected static int initial_bias = 72;

    /**
     * Encoder and decoder must share these values; with n starting at 0, any code point outside
     * the unencoded set, ASCII included, is encoded.
     */
    protected static int initial_n = 0;
    
    // Delimiter between the basic and the encoded code points.
    
    protected int delimiter = 0x002D; // Unicode for "-" dash.

	// For Java identifiers the delimiter can't be a "-" so we have to use something else.
    
    protected final int java_delimiter = 0x005F;

    private String signature;
    private CharSet unencodeChars;

    /** The punycode resource bundle. */
    private static ResourceBundle nxl_rb = ResourceBundle.getBundle("com.wm.g11n.resources.AceMessagesNXL");

    /**
     * If the bundle lacks either key, both fall back: letters and digits are unencoded and the
     * signature is "pq--".
     */
    public PunycodeCoder() {
        try {
            unencodeChars = new CharSet(nxl_rb.getString("unencoded.characters"));
            signature = nxl_rb.getString("punycode.signature");
        }
        catch(MissingResourceException e) {
            unencodeChars = new CharSet("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
            signature = "pq--";
        }
        setJavaMode(false);
    }

	/**
	 * Bootstring bias adaptation. First call, delta 700, one point: 700/700 = 1, plus 1/1 gives 2,
	 * which is below 455, so the bias is 36*2/(2+38) = 1. Delta 1000, two points, not first: 500,
	 * plus 250 = 750; one division by 35 gives 21 and k = 36, so the bias is 36 + 756/59 = 48.
	 */
	private int adapt (int delta, int numpoints, boolean firsttime)
	{

        int k;
        delta = firsttime ? delta / damp : delta / 2;
        delta += (delta / numpoints);
		k = 0;
		
		// 455 is (36 - 1) * 26 / 2.
		while (delta > (base - tmin) * tmax / 2) {
			delta /= (base - tmin);
			k += base;
		}
		
		return k + (base - tmin + 1) * delta / (delta + skew);
	}
	
    public void addUnencodedCharacter(Character c) {
        unencodeChars.add(c);
    }
    
    public boolean coderHasJavaMode()
    {
    	return true;
    }

    public String decode(String string) throws ParseException {

        if (javaMode && string.startsWith(signature)) {
            return punycode_decode(string); // ACE
        }
        else if (!javaMode) {
            return punycode_decode(string); // Non ACE
        }
        return string;
    }

    /**
     * '0'-'9' map to 26-35, and 'A'-'Z' and 'a'-'z' both map to 0-25; anything above 'z' gives
     * base, which the decoder treats as invalid.
     */
    private int decodeDigit (int v) {
        
        if(v < 0x3a) {
            return v-0x16;
        }
        else {
            if(v < 0x5b) {
                return v-0x41;
            }
            else {
                if(v < 0x7b) {
                    return v-0x61;
                }
                else {
                    return base; // invalid-code-point
                }
            }
        }
    }

    public String encode(String string) throws ParseException {

        return punycode_encode(string);
    }

    /**
     * Inverse of decodeDigit, always lowercase: 0 gives 'a' and 26 gives '0'.
     */
    private int encodeDigit (int l) {

        if(l < 0)
            throw new IllegalArgumentException();
        
        if(l < 0x1a) {
            return l+0x61;
        }
        else {
            if (l < 36)
                return l+0x16;
            else
                throw new IllegalArgumentException();
        }
    }

    private int encode_basic (int i, boolean flag) {

        if (i < 0x7b)
            i = i - (1 << 5);
        
        if (flag || i >= 0x5b)
            return i;
        else
            return i + (1 << 5);
    }

    public String getDisplayName() {

        return "Punycode";
    }

    public boolean getJavaMode() {
        return javaMode;
    }

	public String getUnencodedChars() {

        return unencodeChars.toString();
    }

    /* Basic code points are those in the set of unencoded characters. */
    
    private boolean isBasic(int c) {

        // CharSet holds chars, so supplementary code points are never basic.
        if( c > 0xFFFE)
            return false;

        return unencodeChars.contains((char)c);
    }

    private int[] prepareSurrogates(char[] in) throws IllegalArgumentException {
    	int out[] = new int[in.length];
    	int current_out_index = 0;

    	// step 1, detect and compose split surrogate pairs
    	// as well as verify that all individual surrogates
    	// are properly matched up and in range
        for(int i = 0; i < in.length; i++) {
            // D83D DE00 gives 0x3D*1024 + 0x200 + 0x10000 = 0x1F600. Lone surrogates pass through
            // as their own values. Pairing can make the output shorter than the input, hence the
            // copy at the end.
            if (in[i] >= 0xd800 && in[i] <= 0xdbff) { // high surrogate
                if (i+1 >= in.length) {
                	// no low surrogate to go with this one -- just 
                	// supply the high surrogate as is
                	out[current_out_index++] = in[i];
                } else {
                	if (in[i+1] <= 0xdfff && in[i+1] >= 0xdc00) { // low surrogate
                		int s_pair = (in[i++] - 0xd800) * 1024 + (in[i] - 0xdc00) + 0x10000;
                		if (s_pair > 0x10FFFF) {
                			throw new IllegalArgumentException(); // non Unicode stuff
                		}
                		out[current_out_index++] = s_pair;
                	} else {
                		// not a legal low surrogate -- just supply the high surrogate as is
                		out[current_out_index++] = in[i];
                	}
                }
            } else {
            	// just pass through whatever this character is
            	out[current_out_index++] = in[i];
            }
        }
        // step 2, copy the code points into an array of the exact length
        int[] correct = new int[current_out_index];
        for (int i = 0; i < current_out_index; i++) {
        	correct[i] = out[i];
        }
        return correct;
    }
    
    /**
     * Punycode specific decode routine.
     */
     
    private String punycode_decode (String inputString) throws ParseException {

        try {
            final ResourceBundle rb = ResourceBundle.getBundle("com.wm.g11n.resources.AceMessages");

		    int n = initial_n;
			int i = 0;
	        int pos;
	        int swap;
	        int oldi;
			int w;
			int digit;
			int k;
			int t;
			int maxint = Integer.MAX_VALUE;
			int bias = initial_bias;
			
			StringBuffer output = new StringBuffer();

			if (inputString.startsWith(signature) && javaMode) {
				inputString = inputString.substring(signature.length());
			}
			else if (javaMode) {
				// We can't decode anything that doesn't have our pattern.
				return inputString;
			}
				
	        /*
	         * Handle the basic code points: Let b be the number of input code
	         * points before the last delimiter, or 0 if there is none, then
	         * copy the first b code points to the output.
	         */
	        pos = inputString.lastIndexOf((char)delimiter);
			// No delimiter means nothing was encoded, so the input is returned as is. A delimiter
			// at 0 means no basic points were copied, and decoding starts after it.
			if (pos > 0){
				output.append(inputString.substring(0, pos));
			}
			else {
				if(pos < 0)
					return inputString; 
			}
			
            char [] inputChars = inputString.toCharArray();
	        
	        /* start just after the last delimiter if any basic code points were copied */
	        if (pos >= 0) {
	        	// swap counts the output so far, starting at the number of basic points copied.
	        	swap = pos;
	        	pos++; 
	        } else {
	        	swap = 0;
	        	pos = 0;
	        }
	
	        /* Main decoding loop: Start just after the last delimiter if any
	         * basic code points were copied; start at the beginning otherwise. 
			 */ 
		    while (pos < inputChars.length) {
			
				/*
		 		* Decode a generalized variable-length integer into delta, which
		 		* gets added to i. The overflow checking is easier if we increase
		 		* i as we go, then subtract off its starting value at the end to
		 		* obtain delta.
		 		*/
				oldi = i;
				for (w = 1, k = base; ; k=k+base) {
					
		        	if (pos >= inputChars.length) {
						throw new ParseException(rb.getString("overflow"), pos);
					}
					
					digit = decodeDigit(inputChars[pos++]);
					if (digit >= base) {
						throw new ParseException(rb.getString("base"), pos--);
					}	
					
		        	// Keeps i + digit*w within int before adding; the check on w guards the next
		        	// weight the same way.
		        	if (digit > (maxint - i) / w) {
						throw new ParseException(rb.getString("prange"), pos--);
					}
	
					i = i + digit * w;
		        	
	                /*
	                 * Threshold for this digit position.
	                 */
	                 
		        	 if (k <= bias) {
						t = tmin;
					}
					else if (k >= bias + tmax) {
						t = tmax;
					}
					else {
						t = k - bias;
					}
						
					if (digit < t) {
						break;
					}
						
					if (w > maxint / (base - t)) {
						throw new ParseException(rb.getString("maxint"), pos--);
					}
					else {
		            	/* Weight of the next digit */
						w = w * (base - t);
					}
				}
							
				bias = adapt (i - oldi, swap + 1, oldi == 0);
	        	/*
		 		* Check that n does not overflow.
	     		*/
				if ((i / (swap + 1)) > maxint - n ) {
					throw new ParseException(rb.getString("range"), pos);
				}
				
				// i carries both the code point step, i / (swap+1), and the insert position, i %
				// (swap+1).
				n = n + i / (swap + 1);
				i = i % (swap + 1);

				if(n > 0xFFFF) {
					// U+1F600 becomes D83D DE00; n % 0x400 equals (n - 0x10000) % 0x400 because
					// 0x10000 is a multiple of 0x400.
					int higher = 0xD800 + ((n-0x10000)/0x400);
					int lower = 0xDC00 + (n % 0x400);
			
					int at = output.offsetByCodePoints(0, i++);
					output.insert(at, (char)higher);
					output.insert(at + 1, (char)lower);
				} else {
					output.insert(output.offsetByCodePoints(0, i++), (char)n);
				}
				   
	            swap++;
			}
			
				return output.toString();
		} catch(MissingResourceException mre) {
				throw new ParseException("[GLX.000.0000] Missing Resource Exception [com.wm.g11n.resources.AceMessages]", 0);
		}
	}
		
    /**
     * Punycode specific encode routine.
     */
    private String punycode_encode(String inputString) throws gParseException {

		/*
		 * Define the states:
		 */
		int n = initial_n;
		int delta = 0;
		int out = 0;
		int m = 0; 
		int h = 0;
		int t = 0;
		int j = 0;
		int q = 0;
		int k = 0;
		int basic = 0;
		int bias = initial_bias;
		
		char[] unicodeChar = inputString.toCharArray();

		int [] ucs4chars;
		try {
			ucs4chars = prepareSurrogates(unicodeChar);
		} catch (IllegalArgumentException e) {
			throw new gParseException(gParseException.SURROGATE_ERROR, inputString, 0);
		}
    	
		StringBuffer output = new StringBuffer();

		/* Handle the basic code points: */
		for (j = 0; j < ucs4chars.length; ++j) {
		    if (isBasic(ucs4chars[j])) {
				output.append((char)ucs4chars[j]);
				out++;
		    }
		}
		basic = h = out;
		
		// Text made only of unencoded characters is returned without signature or delimiter.
		if (basic == ucs4chars.length) {
	    	return output.toString();
		}
			
		/* Main encoding loop: */
		if (javaMode)
			output.insert(0, signature);
		
		output.append((char)delimiter);
		out++;

		while (h < ucs4chars.length) {
			// m is the smallest non-basic code point not yet handled.
			for (m = Integer.MAX_VALUE, j = 0; j < ucs4chars.length; ++j) { 
				if (ucs4chars[j] >= n && ucs4chars[j] < m && !isBasic(ucs4chars[j])) {
					m = ucs4chars[j];
				}
			}

			delta = delta + (m - n) * (h + 1);
			n = m;
		
			for (j = 0; j < ucs4chars.length; ++j) {
		    	// Basic points count as already handled whatever their value, since they can lie
		    	// above n and sit at the front of the output.
		    	if (ucs4chars[j] < n || isBasic(ucs4chars[j])) {
					++delta;
		    	}
		
		    	if (ucs4chars[j] == n) {
					// Emits q as a variable-length base-36 number, least significant digit first,
					// with the decoder's thresholds.
					for (q = delta, k = base; ; k = k + base) {
			    		if (k <= bias) {
							t = tmin;
			    		}
			    		else if (k >= bias + tmax) {
							t = tmax;
			    		}
			    		else {
							t = k - bias;
			    		}
							
			    		if (q < t) {
							break;
			    		}
						
			    		try {
							output.append((char)encodeDigit(t + (q - t) % (base - t)));
							out++;
			    		} catch (IllegalArgumentException e2) {
							throw new gParseException(gParseException.ILLEGAL_INTEGER_ERROR, inputString, output.length());
			    		}
						
			    		q = (q - t) / (base - t);
			    	}
					
					output.append((char)encodeDigit(q));
					out++;
					
					bias = adapt(delta, h + 1, (h == basic));
					delta = 0;
					h++;
		    	}
			}

			++delta;
			++n;
		}

		return output.toString();

    }

    public void setJavaMode(boolean flag) {

        javaMode = flag;
        if (javaMode) {
            delimiter = java_delimiter;
            signature = "pq__";
        } else {
            delimiter = 0x002D;
        }
    }

    /**
     * Replaces the whole set.
     */
    public void setUnencodedChars(String chars) {

        unencodeChars.clear();
        unencodeChars.addAll(chars);
    }

}
