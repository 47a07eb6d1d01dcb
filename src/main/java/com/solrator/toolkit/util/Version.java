/*
 * Keeps the toolkit version text in one constant, which main prints to standard output.
 */
package com.solrator.toolkit.util;

/**
 * Holds the toolkit version string.
 */
public final class Version
{
  public final static String VERSION = new String("Entrust/Toolkit for Java version 6.0 SP2");

  public static void main(String[] args)
  {
    System.out.println(Version.VERSION);
  }
}
