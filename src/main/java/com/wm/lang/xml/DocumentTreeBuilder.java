package com.wm.lang.xml;

import com.wm.lang.xml.token.Token;
import com.wm.lang.xml.token.TokenException;
import com.wm.lang.xml.token.TokenProcessor;
import com.wm.lang.xml.token.TokenSource;
import com.wm.util.LocalizedExceptionInfo;

import java.io.IOException;

/** 
  * The <code>DocumentTreeBuilder</code> abstract class serves as the base
  * class of all classes that build document trees.
  * <p>
  * The way a <code>DocumentTreeBuilder</code> builds a document tree is by 
  * processing all <code>Tokens</code> that its associated 
  * <code>TokenSource</code> provides, and constructing the corresponding tree.
  */
public abstract class DocumentTreeBuilder
  implements TokenProcessor
{
  Document root;
  TokenSource tokenSource;

  /**
   * Constructs an instance of <code>DocumentTreeBuilder</code> which
   * builds the document tree rooted at <code>doc</code>.
   */
  DocumentTreeBuilder(Document doc)
  {
    root = doc;
  }

  /** 
   * Copy construct a <code>DocumentTreeBuilder</code> 
   * using another <code>DocumentTreeBuilder</code>.
   */
  DocumentTreeBuilder(DocumentTreeBuilder source)
  {
    root = source.root;
    tokenSource = source.tokenSource;
  }

  /**
   * Gets the token source connected to the <code>DocumentTreeBuilder</code>.
   */
  public TokenSource getTokenSource()
  {
    return tokenSource;
  }

  /**
   * Completes the document tree. Subclasses implement this 
   * method to handle the end of the token source.
   */
  abstract void completeDocumentTree()
                throws TokenException;

  /**
   * Get the base URL used to build a document's nodes.
   * The returned URL is the URL associated with the root document node.
   */
  public String getBaseURL()
  {
    return root.getBaseURL();
  }

  /**
   * Terminates the <code>DocumentTreeBuilder</code> by closing its
   * token source.
   */
  public void terminate()
  {
    tokenSource.close();
  }

  /**
   * Gets the next token from the <code>DocumentTreeBuilder</code>'s 
   * associated token source and processes it.
   * <p>
   * <code>processNextToken()</code> is intended to be used in a loop:
   * <blockquote><pre>
   * try {
   *   while (documentTreeBuilder.processNextToken())
   *   ;
   * }
   * finally {
   *   documentTreeBuilder.terminate();
   * }
   * </pre></blockquote>
   * <p>
   * The token obtained from the <code>tokenSource</code>'s
   * <code>nextToken()</code> method is dispatched to
   * <code>processNextToken(Token)</code>.
   * <p>
   * Returns <code>true</code> if a token was processed, or
   * <code>false</code> once the token source has no further tokens, in
   * which case the document tree is completed.
   */
  public boolean processNextToken() throws WMDocumentException
  {
    try {
      Token token = tokenSource.nextToken();
      if (token == null) {
        // Signal to the builder that the parse is ending regardless of
        // whether the document is complete.
        completeDocumentTree();
        return false;
      }
      processNextToken(token);
      return true;
    }
    catch (IOException x) {
      throw new WMDocumentException(
        x.getClass().getName() + ": " + x.getMessage());
    }
    catch (TokenException x) {
      LocalizedExceptionInfo info = x.getInfo();
      if (info != null) {
        throw new WMDocumentException(info);
      }
      throw new WMDocumentException(x.getMessage());
    }
  }

  /**
   * Processes a single token into the document tree.
   */
  public abstract void processNextToken(Token token)
                throws IOException, TokenException;

  /**
   * Connects a token source to the <code>DocumentTreeBuilder</code>.
   */
  public void setTokenSource(TokenSource tsource)
  {
    tokenSource = tsource;
  }

}
