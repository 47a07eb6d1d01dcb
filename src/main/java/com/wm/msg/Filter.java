/*
 * Decides whether a message passes a filter expression by evaluating the expression text as a
 * boolean against the message's data, which may arrive as null, an encoded byte array or an
 * already built IData.
 */
package com.wm.msg;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.flow.ExpressionEvaluator;
import com.wm.lang.flow.MalformedExpressionException;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayInputStream;
import java.util.Locale;

public class Filter {

	protected String filterSource;

	public Filter(String source) {
		this.filterSource = source;
	}

	/**
	 * Compares by source text only; this overload takes a Filter, not Object.
	 */
	public boolean equals(Filter other) {
		return this.filterSource == null ? other.filterSource == null
				: this.filterSource.equals(other.filterSource);
	}

	public String getSource() {
		return this.filterSource;
	}

	public boolean selects(IMessage msg) {
		return selects(msg, null);
	}

	public boolean selects(IMessage msg, Locale locale) {

		boolean selected = false;
		// A null or empty source accepts every message without reading its data.
		if ((filterSource == null) || (filterSource.length() == 0)) {
			selected = true;
		} else {
			try {
				Object storedData = msg.getData();
				IData documentData = null;

				// A message without data is still evaluated, against an empty IData, so the
				// expression alone decides.
				if (storedData == null) {
					documentData = IDataFactory.create();
				} else if (storedData instanceof byte[]) {
					// If decoding throws, documentData stays null and the message is rejected.
					try {
						byte bytes[] = (byte[]) storedData;
						IDataBinCoder coder = new IDataBinCoder();
						ByteArrayInputStream bis = new ByteArrayInputStream(
								bytes);

						documentData = coder.decode(bis);
						bytes = null;
						bis.close();
						bis = null;
					} catch (Exception e) {
					}

				} else if (storedData instanceof IData) {
					documentData = (IData) storedData;
				}

				// Data of any other type also leaves documentData null, so the result stays false,
				// and a malformed expression yields false too.
				if (documentData != null)
					selected = ExpressionEvaluator.evalToBoolean(filterSource,
							documentData, locale);
			} catch (MalformedExpressionException mee) {
			}
		}

		return selected;
	}

	public void setSource(String filter) {

		filterSource = filter;
	}
}
