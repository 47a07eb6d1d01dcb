package com.wm.lang.wsdl.generator;

import com.wm.lang.wsdl.Folder;
import com.wm.lang.wsdl.Operation;
import com.wm.lang.wsdl.Signature;
import com.wm.util.Strings;

/**
 * Writes the wsdl:portType elements, one per Folder, with the abstract operations.
 */
public class PortTypeSrcBuilder extends SourceBuilders {

	static final String PORTTYPE_OPEN = "<wsdl:portType name=\"";
	static final String PORTTYPE_CLOSE = "</wsdl:portType>";
	static final String PARAMETER_ORDER = "\" parameterOrder=\"";

	/**
	 * The generated document is named after its port type: a folder with a name names the context,
	 * and so the "url" of the result.
	 */
	static void setName(Folder folder, WSDContext context)
	{
		if (folder.getQName() != null)
			context.setName(makeNameNice(folder.getQName().getNCName()));
	}

	static void generate(Folder folder, WSDContext context)
	{
		StringBuffer sb = context._wsdSrc;
		int padding = 1;

		sb.append(Strings.cat(composePadding(padding), PORTTYPE_OPEN, MessageSrcBuilder.getDefinedName(folder, context)));

		Operation[] opers = folder.getOperations();
		if (opers == null) {
			sb.append(FULL_CLOSE);
			return;
		}
		sb.append(CLOSE);
		padding++;

		for (int i = 0; i < opers.length; i++) {
			sb.append(Strings.cat(composePadding(padding), OPERATION_OPEN, opers[i].getName()));
			String[] order = opers[i].getParaOrder();
			if (order != null && order.length > 0) {
				sb.append(PARAMETER_ORDER);
				for (int j = 0; j < order.length; j++) {
					if (j > 0)
						sb.append(SPACE);
					sb.append(order[j]);
				}
			}
			sb.append(CLOSE);

			padding++;
			writeSignature(sb, INPUT_MSG_OPEN, INPUT_NAME_OPEN, opers[i].getInput(), context, padding);
			writeSignature(sb, OUTPUT_MSG_OPEN, OUTPUT_NAME_OPEN, opers[i].getOutput(), context, padding);
			Signature[] faults = opers[i].getFault();
			if (faults != null)
				for (int j = 0; j < faults.length; j++)
					writeSignature(sb, FAULT_MSG_OPEN, FAULT_NAME_OPEN, faults[j], context, padding);
			padding--;

			sb.append(Strings.cat(composePadding(padding), OPERATION_CLOSE));
		}

		padding--;
		sb.append(Strings.cat(composePadding(padding), PORTTYPE_CLOSE));
	}

	/**
	 * Writes input, output or fault with its message; a named signature writes its name first.
	 */
	private static void writeSignature(StringBuffer sb, String msgOpen, String nameOpen,
									   Signature sig, WSDContext context, int padding)
	{
		if (sig == null)
			return;

		sb.append(composePadding(padding));
		String msgRef = sig.getMessage() != null
							? MessageSrcBuilder.getReference(sig.getMessage(), context) : null;

		if (sig.getName() != null) {
			sb.append(nameOpen);
			sb.append(sig.getName());
			if (msgRef != null) {
				sb.append(QUOTE);
				sb.append(MESSAGE);
				sb.append(msgRef);
			}
		}
		else if (msgRef != null) {
			sb.append(msgOpen);
			sb.append(msgRef);
		}
		else {
			// neither a name nor a message: the bare tag
			sb.append(msgOpen.substring(0, msgOpen.indexOf(' ')));
			sb.append(PLAIN_CLOSE);
			return;
		}
		sb.append(FULL_CLOSE);
	}
}
