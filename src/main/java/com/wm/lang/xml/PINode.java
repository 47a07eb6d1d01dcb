package com.wm.lang.xml;

import com.wm.lang.xml.token.Token;
import com.wm.util.Name;

import java.io.PrintStream;

/** PI node (processing instruction) container class for DOM PI nodes.
 *  @exclude
 */

final class PINode extends SourceNode {

    /* -- member vars -- */

    /** Tag for PI */
    private Name target;

    /** Data of the PI */
    private String data;

    /** Offset into source indicating start index of data.
     *  Used only if data is null.
     */
    int startDataOffset;

    /** Offset into source string. Indicates the end index of data.
     *  Used only if data is null.
     */
    int endDataOffset;

    /** String constant for start of PI */
    private static final String PIStart = "<?";

    /** String constant for end of PI */
    private static final String PIEnd = "?>";

    /* -- constructors -- */

    /** Creates a new PI node from a PI token.
     * @param doc the document the PI resides in
     * @param newToken token  
     */
    PINode (Document doc, Token newToken) {

        // take care of the SourceNode portion
        super (doc);

        // 204 is the PI token type
        if (newToken.getType() != 204)
            return;

        // This is reached only for a PI token. For any other token type, target and data stay null
        // and the offsets stay 0.
        target = newToken.localName;
        startSourceIndex=newToken.startSourceOffset;
        endSourceIndex=newToken.endSourceOffset;

        // The data is held either as a string or as start and end offsets into the document's
        // source buffer. A null data string means the offsets are used.
        if (newToken.text != null)
            data = newToken.text;
        else {
            startDataOffset=newToken.startTextOffset;
            endDataOffset=newToken.endTextOffset;
        }
    }

    /** Creates a PI node with the given target and data.
     * @exclude
     */
    PINode (Document doc, Name targetName, String dataText) {
      super (doc);
      target = targetName;
      data = dataText;
    }

    /** Copy constructor. */
    PINode (PINode pi) {
      super (pi);
      
      target = pi.target;
      data = pi.data;
      // The offsets are copied along with data, so a copy whose data is null still reads from a
      // source buffer.
      startDataOffset = pi.startDataOffset;
      endDataOffset = pi.endDataOffset;
    }

    /** Appends the markup representing this PI node onto the context
     * of the specified context.  The PI markup is appended between PIStart and 
     * PIEnd strings.
     * @param strbuf the buffer where the markup is written to
     */
    public void appendGeneratedMarkup (StringBuffer strbuf) {

      strbuf.append (PIStart);
      strbuf.append (target);
      strbuf.append (' ');
      // The output is "<?", the target, one space, the data and "?>", for example
      // "<?xml-stylesheet href='a.css'?>". The space is written even when the data is empty.
      if (data != null)
          strbuf.append (data);
      else
          document.sourceBuffer.appendString (strbuf, startDataOffset, endDataOffset);
      strbuf.append (PIEnd);
    }      

    /** Give another node of same type and exact contents.
     * @return a copy of this node
     */
    public Node getClone () {

      return new PINode (this);
    }      

    /** Gets the DOM node type of this object, which is a processing instruction.
     *  @return the node type
     *  @see com.wm.lang.xml.Node#getNodeType
     */
    public int getNodeType () {
      return PI_NODE;
    }

    /** Gets the PI node's data, read from the source buffer if it
     * is not held directly.
     * @return the data of the PI
     */
    public String getPIData() {

      // Data held as offsets is read from the source buffer on each call.
      if (data != null)
          return (data);
      else
          return document.sourceBuffer.getString (startDataOffset, endDataOffset);
    }

    /** Gets the PI node's target.
     *  @return the target
     */
    public Name getPITarget() {
      return target;
    }

    /** There is no text for a PI node.
     *  @return null
     */
    public String getTextAsData () { return null; }

    /** Prints a description of this node to the PrintStream.
      * This method is only used for debugging/informational
      * purposes only in rare cases.  There are no guarantees
      * the formatting of this output stream will be the same
      * between releases.
      *
      * @param ps The print stream to which the information will be
      * sent.  */
    public void printNode(PrintStream ps) {

      ps.println ("Number " + getPosition() + ": " + getNodeTypeString());
      ps.println ("Target: " +  target);
      // This prints the data field only, which is null when the data is held as source offsets.
      ps.println ("PI data: " + data);
      ps.println ("\t"+PIStart + target + " " + data +
            " " + PIEnd);
    }

    /** Returns a String representation of this node.
     *  For debugging purposes only.
     *  @return string representation of the node with data.
     */
    public String toString () {
      return "Comment: "+target+" "+data;
    }
}
