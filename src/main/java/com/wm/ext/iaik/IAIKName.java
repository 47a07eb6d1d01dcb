package com.wm.ext.iaik;

import com.wm.cert.Name;

import iaik.asn1.ObjectID;

/**
 * Represents an X.500 Distinguished Name.
 */
public class IAIKName implements Name {
  protected iaik.asn1.structures.Name gName;

  /**
   * Defaults with nothing.
   */
  public IAIKName() {
  }

  /**
   * Given the platform specific DN object, create an object based form of the DN.
   * 
   * @param name Platform specific DN.
   */
  public IAIKName(iaik.asn1.structures.Name name) {
    gName = name;
  }

  /**
   * Returns the first Common Name in this DN (cn=). If you want all Common Names, call getCommonNames
   * instead.
   */
  public String getCommonName() {
    return gName.getRDN(ObjectID.commonName);
  }

  /**
   * Returns all Common Names in this DN (cn=).
   */
  public String[] getCommonNames() {
    return gName.getRDNs(ObjectID.commonName);
  }

  /**
   * Returns all Country Names in this DN (c=).
   */
  public String[] getCountries() {
    return gName.getRDNs(ObjectID.country);
  }

  /**
   * Returns the first Country Name in this DN (c=).
   */
  public String getCountry() {
    return gName.getRDN(ObjectID.country);
  }

  /**
   * Returns a string representation of the distinguished name.
   */
  public String getName() {
    return gName.getName();
  }

  /**
   * Returns the first Organization Name in this DN (o=). If you want all Organization Names, call
   * getOrgNames instead.
   */
  public String getOrgName() {
    return gName.getRDN(ObjectID.organization);
  }

  /**
   * Returns all Organization Names in this DN (o=).
   */
  public String[] getOrgNames() {
    return gName.getRDNs(ObjectID.organization);
  }

  /**
   * Returns the first Organizational Unit Name in this DN (ou=). If you want all Organizational Unit
   * Names, call getOrgUnits instead.
   */
  public String getOrgUnit() {
    return gName.getRDN(ObjectID.organizationalUnit);
  }

  /**
   * Returns all Organizational Unit Names in this DN (ou=).
   */
  public String[] getOrgUnits() {
    return gName.getRDNs(ObjectID.organizationalUnit);
  }

  /**
   * Returns a string representation of this distinguished name.
   * 
   * @see Name
   */
  public String toString() {
    return gName.toString();
  }
}
