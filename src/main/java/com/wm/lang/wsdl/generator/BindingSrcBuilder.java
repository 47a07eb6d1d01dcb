/*
 * Appends the source of one wsdl:binding to context._wsdSrc. It writes the opening tag with its
 * name and an optional type reference, then the binding's extension elements, then each operation
 * with its extension elements, input, output and faults. padding tracks nesting depth for
 * composePadding. writeExtendedElements hands each element to writeExtentedElement.
 */
package com.wm.lang.wsdl.generator;

import com.wm.lang.wsdl.Binding;
import com.wm.lang.wsdl.ExtendedElement;
import com.wm.lang.wsdl.OperationBindingInfo;
import com.wm.lang.wsdl.Signature;
import com.wm.util.Strings;

/**
 * Writes the wsdl:binding elements with their protocol extension elements.
 */
public class BindingSrcBuilder extends SourceBuilders {

	static final String BINDING_OPEN = "<wsdl:binding name=\"";
	static final String BINDING_CLOSE = "</wsdl:binding>";

	static void generate(Binding binding, WSDContext context)
	{
		StringBuffer sb = context._wsdSrc;
		int padding = 1;

		sb.append(Strings.cat(composePadding(padding), BINDING_OPEN, MessageSrcBuilder.getDefinedName(binding, context)));
		// type is written only when a port type is set; getReference adds the target-namespace
		// prefix.
		if (binding.getPortType() != null)
			sb.append(Strings.cat(TYPE, MessageSrcBuilder.getReference(binding.getPortType(), context)));

		ExtendedElement[] ees = binding.getExtendElements();
		OperationBindingInfo[] opers = binding.getOperationInfos();
		// The tag self-closes only when there are no extension elements and operations is null. A
		// non-null empty operation array still gets open and close tags.
		if ((ees == null || ees.length == 0) && opers == null) {
			sb.append(FULL_CLOSE);
			return;
		}
		sb.append(CLOSE);
		// Children are written at depth 2. Each operation raises the depth to 3 for its contents
		// and lowers it again, so closing tags line up with their openings.
		padding++;

		writeExtendedElements(ees, context, sb, padding);

		if (opers != null) {
			for (int i = 0; i < opers.length; i++) {
				sb.append(Strings.cat(composePadding(padding), OPERATION_OPEN, opers[i].getName(), CLOSE));
				padding++;
				writeExtendedElements(opers[i].getExtendElements(), context, sb, padding);
				writeSignature(sb, "wsdl:input", opers[i].getInput(), context, padding);
				writeSignature(sb, "wsdl:output", opers[i].getOutput(), context, padding);
				Signature[] faults = opers[i].getFault();
				if (faults != null)
					for (int j = 0; j < faults.length; j++)
						writeSignature(sb, "wsdl:fault", faults[j], context, padding);
				padding--;
				sb.append(Strings.cat(composePadding(padding), OPERATION_CLOSE));
			}
		}

		padding--;
		sb.append(Strings.cat(composePadding(padding), BINDING_CLOSE));
	}

	static void writeExtendedElements(ExtendedElement[] ees, WSDContext context, StringBuffer sb, int padding)
	{
		// A null array writes nothing.
		if (ees != null)
			for (int i = 0; i < ees.length; i++)
				writeExtentedElement(ees[i], context, sb, padding);
	}

	/**
	 * Writes the input, output or fault of a bound operation with its extension elements (the
	 * message encoding, soap:body and the like).
	 */
	private static void writeSignature(StringBuffer sb, String tag, Signature sig,
									   WSDContext context, int padding)
	{
		// A missing input or output writes no element.
		if (sig == null)
			return;

		sb.append(Strings.cat(composePadding(padding), LESS_THAN, tag));
		if (sig.getName() != null)
			sb.append(Strings.cat(" name=\"", sig.getName(), QUOTE));

		ExtendedElement[] ees = sig.getExtendedElements();
		// A null array self-closes the tag. An empty array instead writes an open and a close tag
		// with nothing between, and any children go one level deeper.
		if (ees == null) {
			sb.append(PLAIN_CLOSE);
			return;
		}
		sb.append(GREATER_THAN);
		writeExtendedElements(ees, context, sb, padding + 1);
		sb.append(Strings.cat(composePadding(padding), "</", tag, GREATER_THAN));
	}
}
