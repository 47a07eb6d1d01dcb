package com.wm.xsd.util;

/**
 * Constants of XML Schema generation (CreateXSD). The settings it reads are system properties,
 * named where CreateXSD reads them.
 */
public interface CreateXSDConstants {
}
