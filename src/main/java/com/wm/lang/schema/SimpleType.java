package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.datatypev2.Constraint;
import com.wm.util.QName;

import java.util.Locale;

/**
 * A simple type: a datatype of either generation (1999/2000 drafts or the 2001
 * Recommendation) or a namespace node wrapping one. It validates literals against its facets.
 */
public interface SimpleType extends TypeDef
{
  /**
   * @return the facets of a 2001 datatype as constraints.
   */
  public Constraint[] getConstraints();

  public IData getFacets();

  /**
   * @return the record describing the facets this type accepts.
   */
  public NSRecord getFacetsMetadata();

  public QName[] getPrimitiveQNames();

  public int getPrimitiveType();

  public String getSourceName();

  public String getTypeName();

  /**
   * @return "dtVersion1" or "dtVersion2", the datatype generation.
   */
  public String getVersion();

  public void setConstraints(Constraint[] constraints, Locale locale) throws NSException;

  public void setFacets(IData facets) throws NSException;

  public void setFacets(IData facets, Locale locale) throws NSException;

  /**
   * Sets the namespace in which the type resolves the types it names.
   */
  public void setNamespace(Namespace ns);
}
