/*
 * Wraps another NSContentType under its own namespace node name and forwards facet reads, facet
 * updates and validation to it.
 */
package com.wm.lang.ns;

import com.wm.data.IData;

public class NSContentTypeRef extends NSContentType {

  /**
   * Must be non-null before any forwarding method runs, since none of them check it.
   */
  NSContentType _realContentType;
    
  public NSContentTypeRef(Namespace ns, NSPackage pkg, NSName nsName, NSContentType ct) {
    super(ns, pkg, nsName);
    _realContentType = ct;
  }

  public IData getFacets() {
    return _realContentType.getFacets();
  }

  public NSRecord getFacetsMetadata() {
    return _realContentType.getFacetsMetadata();
  }

  public void setFacets(IData facets) throws NSException {
    _realContentType.setFacets(facets);
  }

  public boolean validate(String data, Object context) {
    return _realContentType.validate(data, context);
  }
}
