/*
 * Turns an element reference into an NSField, letting the Context decide per QName whether it
 * becomes a record reference or an inline record. A builder installed with setUsingBuilder
 * replaces the default builder on both paths. The shared-record cache and the creating-record
 * settings live in the Context, so every builder working on one Context sees them.
 */
package com.wm.lang.schema.conv;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.schema.WmElementRef;
import com.wm.lang.schema.WmTag;
import com.wm.util.QName;

// Element references whose QName repeats in the context are turned into
// record references to a shared "docType_<namespace name>" record, which is
// built once and cached in the context. All other element references are
// built inline from the referenced element.

public class RecordRefBuilder extends NamespaceRecordBuilder {

	final static boolean debug = false;

	Builder _optionalSubContractor;

	/**
	 * Static, so one RecordBuilder serves every instance that has no sub-builder.
	 */
	static final Builder INLINE_CONTRACTOR = new RecordBuilder();

	/**
	 * Schemas are set on the target before its QName is read and before either branch runs.
	 */
	public NSField build(WmTag target, Context cntx) {
		target.setSchemas(cntx.getSchemas());
		QName name = target.getQName();
		if (cntx.isRepeatingQName(name)) {
			return buildRef(target, cntx);
		}
		return buildInlineRecord(target, cntx);

	}

	private NSField buildInlineRecord(WmTag target, Context cntx) {
		NSField f = null;
		if (_optionalSubContractor != null) {
			// The target must be a WmElementRef, and the referenced element, not the reference, is
			// what gets built.
			f = _optionalSubContractor.build(((WmElementRef) target)
					.getTargetElement(), cntx);
		} else {
			f = INLINE_CONTRACTOR.build(((WmElementRef) target)
					.getTargetElement(), cntx);
		}
		return f;
	}

	private NSField buildRef(WmTag target, Context cntx) {

		NSRecordRef nf = null;

		String remoteRecordName = new StringBuffer("docType_").append(
				computeNamespaceName(target, cntx)).toString();

		NSRecord remoteRecord = null;

		if (cntx.containsRemoteRecord(remoteRecordName)) {
			remoteRecord = cntx.getRemoteRecord(remoteRecordName);
		} else {
			// The context is flagged and given the record name before the build, so whichever
			// builder runs sees them.
			cntx.setCreatingRemoteRecord();
			cntx.setRecordName(remoteRecordName);
			if (_optionalSubContractor != null) {
				remoteRecord = (NSRecord) _optionalSubContractor.build(
						((WmElementRef) target).getTargetElement(), cntx);
				customize(target, remoteRecord, cntx);
			} else {
				remoteRecord = (NSRecord) super.build(((WmElementRef) target)
						.getTargetElement(), cntx);
			}
			cntx.putRemoteRecord(remoteRecordName, remoteRecord);
		}
		// Each reference gets its own NSRecordRef with its own computed name, all pointing at the
		// one cached record.
		nf = createRecordRef(cntx.getNamespace(), target, computeName(target,
				cntx), remoteRecord);
		applyFlatModel(nf, cntx);
		applyNillable(target, nf);
		return nf;
	}

	public void setUsingBuilder(Builder b) {
		_optionalSubContractor = b;
	}
}
