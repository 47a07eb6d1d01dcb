/*
 * Abstract base with two lookups, one taking URI text and one a parsed URI, each returning the
 * element or throwing ReferenceResolverException.
 */
package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.ReferenceResolverException;

import iaik.ixsil.util.URI;

import org.w3c.dom.Element;

/**
 * Finds the element a URI refers to.
 */
abstract class ReferenceResolverBase {

  abstract Element resolve(String uri) throws ReferenceResolverException;

  abstract Element resolve(URI uri) throws ReferenceResolverException;
}
