package com.wm.lang.schema;

import com.wm.util.QName;

import java.util.Vector;

/**
 * This class provides an implementation of a flattended
 * content model item.
 */

 public class FlatImpl implements Flat
 {
      boolean _isRequired;
      boolean _isRepeatable;
      boolean _isAny;
      QName _symbol;
      Vector childModel;
     
      /**
       * New items start optional, single and not ANY, with a null symbol, which renders as "?".
       */
      public FlatImpl()
      {
          _isRequired     = false;
          _isRepeatable   = false;
          _isAny          = false;
          childModel      = new Vector();
      }

      /**
       * @return the symbol for this flat item.
       */
      public QName getSymbol()
      {
          return this._symbol;
      }

      /**
       * @return whether the model symbol is an <code>any</code>
       */
      public boolean isAny()
      {
          return this._isAny;
      }

      /**
       * @return whether the flat symbol can occur many times.
       */
      public boolean isRepeatable()
      {
          return this._isRepeatable;
      }

      /**
       * @return whether the flat symbol is required.
       */
      public boolean isRequired()
      {
          return this._isRequired;
      }

  /**
   * Sets whether the model matches any name.
   */
  public void setAny(boolean isAny)
  {
    this._isAny = isAny;
  }

      /**
       * Sets whether the model symbol is repeatable or not.
       */
      public void setRepeatable(boolean isRep)
      {
          this._isRepeatable = isRep;
      }

  /**
   * Sets whether the model symbol is required or not.
   */
  public void setRequired(boolean isReq)
  {
      this._isRequired = isReq;
  }

      /**
       * Set the flat symbol for this item.
       *
       * @param t_symbol        the symbol to set.
       */
  public void setSymbol(QName t_symbol)
  {
      this._symbol = t_symbol;
  }

  public String toString()
  {
      // A null symbol renders as an empty name.
      String temp = "";
      if(this._symbol!=null)
          temp = this._symbol.toString();
      if(this._isAny)
          temp = temp+" $$ANY$$";
      // Markers: required and repeatable "+", neither "?", repeatable only "*", required only the
      // bare symbol. For example, "a $$ANY$$*" is an optional, repeatable ANY item.
      if(this._isRequired && this._isRepeatable)
          return temp + "+";
      else if((this._isRequired==false) && (this._isRepeatable==false))
          return temp + "?";
      else if((this._isRequired==false) && (this._isRepeatable==true))
          return temp + "*";
      else if((this._isRequired==true) && (this._isRepeatable==false))
          return temp ;
      else return temp;
  }
}
