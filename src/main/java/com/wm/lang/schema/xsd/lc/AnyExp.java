package com.wm.lang.schema.xsd.lc;

import com.wm.lang.schema.Any;
import com.wm.lang.schema.Model;
import com.wm.lang.schema.xsd.Space;
import com.wm.lang.schema.xsd.XSDWorkspace;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;

/**
 * Expression for http://www.w3.org/2001/XMLSchema:any.
 *
 */
/*
<any
  id = ID
  maxOccurs = (nonNegativeInteger | unbounded)  : 1
  minOccurs = nonNegativeInteger : 1
  namespace = string
  {any attributes with non-schema namespace . . .}>
  Content: (annotation?)
</any>
*/
public class AnyExp extends ParticleExp {

    final static String STR_SEPARATOR = " ";
    final static char CHAR_SEPARATOR = ' ';

	public AnyExp() {
	}

    /**
     * The model must be an Any; any other Model fails this cast with a ClassCastException before
     * captureAny runs.
     */
    void customize(Model model, ElementNode node, XSDWorkspace ws, Space space) throws WMDocumentException {
        captureAny((Any)model, node, ws);
    }

	int getModelType() {
        return 6;
    }
}
