package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.datatypev2.Constraint;
import com.wm.util.QName;
import com.wm.util.Values;

import java.util.Locale;

/**
 * A simple type: a datatype of either generation (1999/2000 drafts or the 2001
 * Recommendation) or a namespace node wrapping one. It validates literals against its facets.
 */
public interface SimpleType extends TypeDef
{
  public Constraint[] getConstraints();

  public IData getFacets();

  /**
   * @return the record describing the facets this type accepts.
   */
  public NSRecord getFacetsMetadata();

  public IData getFixedFacets();

  public QName[] getPrimitiveQNames();

  public int getPrimitiveType();

  public String getSourceName();

  public NSName getTargetOwnerName();

  public String getTypeName();

  public Values getValues();

  /**
   * @return "dtVersion1" or "dtVersion2", the datatype generation.
   */
  public String getVersion();

  public boolean isListType();

  public boolean isUnionType();

  public void setConstraints(Constraint[] constraints) throws NSException;

  public void setConstraints(Constraint[] constraints, Locale locale) throws NSException;

  public void setFacets(IData facets) throws NSException;

  public void setFacets(IData facets, Locale locale) throws NSException;

  public void setFixedFacets(IData facets) throws NSException;

  public void setNamespace(Namespace ns);

  public void setTargetOwnerName(NSName name);

  public void setValues(Values values);

  /**
   * Validates a literal found in a node, reporting errors to the context at the given path.
   */
  public boolean validate(String data, Object node, Object context, String baseLocationPath);
}
