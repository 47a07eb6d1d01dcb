package com.wm.cert;

import java.security.Principal;

/**
 * Represents the X.509 name and abstracts away the underlying provider's implementation
 * of AttributeTypeAndValue.
 */


public interface Name extends Principal
{
    public String[] getCommonNames();

    public String getCommonName();


    public String[] getCountries();

    public String getCountry();

    public String getOrgName();

    public String[] getOrgNames();

    public String getOrgUnit();

    public String[] getOrgUnits();


    public String toString();

}
