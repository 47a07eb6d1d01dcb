/*
 * Holds the header fields of a CMP-style PKIHeader and converts between them and an IAIK ASN.1
 * SEQUENCE. decode reads the version, sender and recipient by position, and reads the optional
 * fields by context tags 0 to 7. buildASN1 writes them back in the same order and with the same
 * tags. toASN1Object caches the built SEQUENCE in encoded and rebuilds it only when encoded is
 * null or a setter has set modified. A missing sender, recipient or message time is filled in at
 * build time rather than stored.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;

import java.math.BigInteger;
import java.util.Date;

public class PKIHeader {

	/**
	 * Keeps the given object as the cached encoding, then fills the fields from it; the object
	 * must be a SEQUENCE or the cast throws ClassCastException. Because modified is still false,
	 * toASN1Object returns this same object until a setter is called.
	 */
	public PKIHeader(ASN1Object encoded) throws CodingException {
		this.encoded = (SEQUENCE) encoded;
		decode(encoded);		
	}
	
	/**
	 * Sets only the version, so every other field is null. The first toASN1Object therefore writes
	 * empty directory names for sender and recipient and the current time as the message time.
	 */
	public PKIHeader(int version){
		this.version = version;
	}
	
	public PKIHeader(
			int version, 
	        GeneralName sender, 
	        GeneralName recipient, 
	        GeneralizedTime messageTime, 
	        AlgorithmID protectionAlg, 
	        ASN1Object senderKID, 
	        ASN1Object recipKID, 
	        OCTET_STRING transactionID, 
	        OCTET_STRING senderNonce, 
	        OCTET_STRING recipNonce){
		this.version = version;
		this.sender = sender;
		this.recipient = recipient;
		this.messageTime = messageTime;
		this.protectionAlg = protectionAlg;
		this.senderKID = senderKID;
		this.recipKID = recipKID;
		this.transactionID = transactionID;
		this.senderNonce = senderNonce;
		this.recipNonce = recipNonce;
	}
	
       /*
	   *   PKIHeader ::= SEQUENCE {
	   *     pvno                INTEGER     { cmp1999(1), cmp2000(2) },
	   *     sender              GeneralName,
	   *     recipient           GeneralName
	   */
	 public void decode(ASN1Object encoded) throws CodingException {

		// Clear all the fields
        this.sender = null;
        this.recipient = null;
        this.messageTime = null;
        this.protectionAlg = null;
        this.senderKID = null;
        this.recipKID = null;
        this.transactionID = null;
        this.senderNonce = null;
        this.recipNonce = null;
        this.freeText = null;

		// Get the version number: cmp1999(1) and cmp2000(2), and the 0 that PKIXCMP itself writes
        int parse_version = ((BigInteger) encoded.getComponentAt(0).getValue()).intValue();
        if (parse_version < 0 || parse_version > 2) {
        throw new CodingException("The header version is not one that we understand.");
        }

        // Get the sender
        this.sender = new GeneralName(encoded.getComponentAt(1));

        // Get the recipient
        this.recipient = new GeneralName(encoded.getComponentAt(2));

        // Check for anything left
        if (encoded.countComponents() > 3) {
            // Components after the recipient must each be a context-specific CON_SPEC, or the cast
            // throws ClassCastException. Tags 0 to 7 fill the optional fields, and any other tag
            // is skipped.
            for (int index = 3; index < encoded.countComponents(); ++index) {
                CON_SPEC her_con_spec = (CON_SPEC) encoded.getComponentAt(index);
                int her_tag = her_con_spec.getAsnType().getTag();
                if (her_tag == 0) {
                    this.messageTime = (GeneralizedTime) her_con_spec.getValue();
                } else if (her_tag == 1) {
                    this.protectionAlg = new AlgorithmID((ASN1Object) her_con_spec.getValue());
                } else if (her_tag == 2) {
                    this.senderKID = (ASN1Object) her_con_spec.getValue();
                } else if (her_tag == 3) {
                    this.recipKID = (ASN1Object) her_con_spec.getValue();
                } else if (her_tag == 4) {
                    this.transactionID = (OCTET_STRING) her_con_spec.getValue();
                } else if (her_tag == 5) {
                    this.senderNonce = (OCTET_STRING) her_con_spec.getValue();
                } else if (her_tag == 6) {
                    this.recipNonce = (OCTET_STRING) her_con_spec.getValue();
                } else if (her_tag == 7) {
                    // The tag 7 value is read as a sequence whose components each carry a String
                    // value. The array is sized from its component count, so an empty sequence
                    // gives a zero-length array rather than null.
                    ASN1Object free_text = (ASN1Object) her_con_spec.getValue();
                    this.freeText = new String[free_text.countComponents()];
                    for (int i = 0; i < this.freeText.length; i++) {
                        this.freeText[i] = (String) free_text.getComponentAt(i).getValue();
                    }
                }

            }

        }

    }
	  /**
	   * Builds a GeneralizedTime string for the current time in UTC, in the form YYYYMMDDHHMMSSZ
	   * when two_digit_year is false. Its only caller passes false.
	   */
	  private static String formatGeneralizedTime(boolean two_digit_year) {
		// Now setup the offset
        long local_timezone_offset_ms = new java.util.Date().getTimezoneOffset() * 1000L * 60;
        Date current_date = new Date();
        // Shift the current time by the local timezone offset
        current_date.setTime(current_date.getTime() + local_timezone_offset_ms);
        // getYear counts from 1900, so in the two-digit case a value above 99 has 100 subtracted.
        String year_string = new Integer((current_date.getYear() > 99 && two_digit_year ? current_date.getYear() - 100 : current_date.getYear())).toString();

        if (!two_digit_year) {
            // For the four-digit form, 1900 is added back to the getYear value.
            year_string = new Integer((1900 + current_date.getYear())).toString();
        }

        // The month must be incremented because it starts at 0
        String month_string = new Integer(1 + current_date.getMonth()).toString();
        String day_string = new Integer(current_date.getDate()).toString();
        String hours_string = new Integer(current_date.getHours()).toString();
        String minutes_string = new Integer(current_date.getMinutes()).toString();
        String seconds_string = new Integer(current_date.getSeconds()).toString();
        // The format is YYYYMMDDHHMMSSZ
        StringBuffer time = new StringBuffer(16);

        // Append the year
        time.append(year_string);

        // Append the month
        if (month_string.length() == 1) {
            // Each one-digit field gets a leading zero, so month 3 is written as 03 and every
            // field keeps its fixed width.
            time.append('0');
        }

        time.append(month_string);

        // Append the day
        if (day_string.length() == 1) {
            time.append('0');
        }

        time.append(day_string);

        // Append the hours
        if (hours_string.length() == 1) {
            time.append('0');
        }

        time.append(hours_string);

        // Append the minutes
        if (minutes_string.length() == 1) {
            time.append('0');
        }
        time.append(minutes_string);
        // Append the seconds
        if (seconds_string.length() == 1) {
            time.append('0');
        }

        time.append(seconds_string);
        // Append the zulu designator
        time.append('Z');

        return time.toString();
	}
	  
	private static String currentGeneralizedTime() {
		// Always asks for the four-digit-year form.
		return formatGeneralizedTime(false);
	  }

       /**
        * Rebuilds encoded in the order decode expects: version, sender, recipient, then the
        * optional fields under context tags 0 to 7. Each optional field is added only when it is
        * non-null, except the message time, which is always written.
        */
       private void buildASN1() throws CodingException {

		// Build the DER encoded version of this message
		encoded = new SEQUENCE();

		// Add the version
		encoded.addComponent(new INTEGER(version));

		// Add in the sender
		if (sender != null) {
			encoded.addComponent(sender.toASN1Object());
		} else {
			// A null sender is written as a directoryName with an empty Name, so the recipient
			// still lands at position 2, where decode reads it.
			encoded.addComponent(new GeneralName(
					GeneralName.directoryName, new Name()).
				toASN1Object());
		}

		// Add in the recipient
		if (recipient != null) {
			encoded.addComponent(recipient.toASN1Object());
		} else {
			// Uses the same placeholder as for the sender, so the required recipient position is
			// never empty.
			encoded.addComponent(new GeneralName(
					GeneralName.directoryName, new Name()).
				toASN1Object());
		}

		// Add in the message time if available, or use the current time
		if (messageTime != null) {
			encoded.addComponent(new CON_SPEC(0, messageTime));
		} else {
			 // With no stored message time, the current UTC time goes into the encoding only. The
			 // field stays null, so getMessageTime returns null and every rebuild stamps a new
			 // time.
			 encoded.addComponent(new CON_SPEC(0, new GeneralizedTime(currentGeneralizedTime())));
		}
		// Add the protection algorithm
		if (protectionAlg != null) {
			encoded.addComponent(new CON_SPEC(1, protectionAlg.toASN1Object()));
		}

		// Add the senderKID
		if (senderKID != null) {
			encoded.addComponent(new CON_SPEC(2, senderKID));
		}

		// Add the recipKID
		if (recipKID != null) {
			encoded.addComponent(new CON_SPEC(3, recipKID));
		}

		// Add the transactionID
		if (transactionID != null) {
			encoded.addComponent(new CON_SPEC(4, transactionID));
		}

		// Add the senderNonce
		if (senderNonce != null) {
			encoded.addComponent(new CON_SPEC(5, senderNonce));
		}

		// Add the recipNonce
		if (recipNonce != null) {
			encoded.addComponent(new CON_SPEC(6, recipNonce));
		}

		// Add the freeText
		if (freeText != null) {
			// Each string becomes a UTF8String inside a SEQUENCE under tag 7, the shape decode
			// reads back into freeText. An empty array gives an empty SEQUENCE.
			SEQUENCE free_text = new SEQUENCE();
			for (int i = 0; i < freeText.length; i++) {
				free_text.addComponent(new UTF8String(freeText[i]));
			}

			encoded.addComponent(new CON_SPEC(7, free_text));
		}
	}

	public void setFreeText(String[] freeText) {
		this.freeText = freeText;
		// Setting modified makes the next toASN1Object rebuild the cached encoding; each setter
		// below does the same.
		modified = true;
	}

	public String[] getFreeText() {
		return this.freeText;
	}

	public void setRecipNonce(OCTET_STRING recipNonce) {
		this.recipNonce = recipNonce;
		modified = true;
	}

	public OCTET_STRING getRecipNonce() {
		return this.recipNonce;
	}

	public void setSenderNonce(OCTET_STRING senderNonce) {
		this.senderNonce = senderNonce;
		modified = true;
	}

	public OCTET_STRING getSenderNonce() {
		return this.senderNonce;
	}

	public void setTransactionID(OCTET_STRING transactionID) {
		this.transactionID = transactionID;
		modified = true;
	}

	public OCTET_STRING getTransactionID() {
		return this.transactionID;
	}

	public void setRecipKID(ASN1Object recipKID) {
		this.recipKID = recipKID;
		modified = true;
	}

	public ASN1Object getRecipKID() {
		return this.recipKID;
	}

	public void setSenderKID(ASN1Object senderKID) {
		this.senderKID = senderKID;
		modified = true;
	}

	public ASN1Object getSenderKID() {
		return this.senderKID;
	}

	public void setProtectionAlg(AlgorithmID protectionAlg) {
		this.protectionAlg = protectionAlg;
		modified = true;
	}

	public AlgorithmID getProtectionAlg() {
		return this.protectionAlg;
	}

	public void setMessageTime(GeneralizedTime messageTime) {
		this.messageTime = messageTime;
		modified = true;
	}

	public void setMessageTime() {
		 // Unlike the null case in buildASN1, this stores the current time, so it stays the same
		 // across rebuilds and is returned by getMessageTime.
		 messageTime = new GeneralizedTime(currentGeneralizedTime());
		 modified = true;
	}

	public GeneralizedTime getMessageTime() {
		return this.messageTime;
	}

	public void setRecipient(GeneralName recipient) {
		this.recipient = recipient;
		modified = true;
	}

	public GeneralName getRecipient() {
		return this.recipient;
	}

	public void setSender(GeneralName sender) {
		this.sender = sender;
		modified = true;
	}

	public GeneralName getSender() {
		return this.sender;
	}

	/**
	 * Returns the cached SEQUENCE, rebuilding it first when none exists or a setter changed a
	 * field. modified is cleared after a rebuild, so repeated calls reuse the same object.
	 */
	public ASN1Object toASN1Object() throws CodingException {
		if (encoded == null || modified) {
			buildASN1();
			modified = false;
		}
		return encoded;
	}

	
	private String[]          freeText;
   
   private OCTET_STRING      recipNonce;
   
   private OCTET_STRING      senderNonce;
   
   private OCTET_STRING      transactionID;
   
   private ASN1Object              recipKID;
   
   private ASN1Object  senderKID;
   
   private AlgorithmID protectionAlg;
   
   private GeneralizedTime messageTime;
   
   private GeneralName       recipient;
   
   private GeneralName       sender;
   
   private int               version;
   
   /**
    * True from the time a setter runs until toASN1Object rebuilds encoded.
    */
   private boolean modified = false;
   
   /**
    * Holds either the SEQUENCE passed to the decoding constructor or the last one built by
    * buildASN1.
    */
   private SEQUENCE encoded;

};
