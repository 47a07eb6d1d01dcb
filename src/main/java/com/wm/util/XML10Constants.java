package com.wm.util;

/**
 * Marks the classes that apply the XML 1.0 (Appendix B) name character rules.
 */
interface XML10Constants
{
}
