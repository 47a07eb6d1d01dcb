/*
 * Appends one wsdl:service element to the context's WSDL buffer, at padding 1. Inside it go the
 * service's extended elements, then one wsdl:port per port with its binding reference. A port's
 * extended element, if it has one, is nested one level deeper. Names and references come from
 * MessageSrcBuilder against the same context.
 */
package com.wm.lang.wsdl.generator;

import com.wm.lang.wsdl.Port;
import com.wm.lang.wsdl.Service;
import com.wm.util.Strings;

/**
 * Writes the wsdl:service elements with their ports and the ports' addresses.
 */
public class ServiceSrcBuilder extends SourceBuilders {

	static final String SERVICE_OPEN = "<wsdl:service name=\"";
	static final String SERVICE_CLOSE = "</wsdl:service>";
	static final String PORT_OPEN = "<wsdl:port name=\"";
	static final String PORT_CLOSE = "</wsdl:port>";
	static final String BINDING = "\" binding=\"";

	static void generate(Service svc, WSDContext context)
	{
		StringBuffer sb = context._wsdSrc;
		int padding = 1;

		sb.append(Strings.cat(composePadding(padding), SERVICE_OPEN, MessageSrcBuilder.getDefinedName(svc, context), CLOSE));
		padding++;

		// Extension elements are written before any port, at the service's inner padding of 2.
		BindingSrcBuilder.writeExtendedElements(svc.getExtendElements(), context, sb, padding);

		Port[] ports = svc.getPorts();
		if (ports != null) {
			for (int i = 0; i < ports.length; i++) {
				sb.append(Strings.cat(composePadding(padding), PORT_OPEN, MessageSrcBuilder.getDefinedName(ports[i], context)));
				if (ports[i].getBinding() != null)
					sb.append(Strings.cat(BINDING, MessageSrcBuilder.getReference(ports[i].getBinding(), context)));
				// A port without an extended element closes itself; continue skips the PORT_CLOSE
				// tag.
				if (ports[i].getExtendedElement() == null) {
					sb.append(FULL_CLOSE);
					continue;
				}
				sb.append(CLOSE);
				writeExtentedElement(ports[i].getExtendedElement(), context, sb, padding + 1);
				sb.append(Strings.cat(composePadding(padding), PORT_CLOSE));
			}
		}

		// Padding drops back to 1 so the closing tag lines up with the opening one.
		padding--;
		sb.append(Strings.cat(composePadding(padding), SERVICE_CLOSE));
	}
}
