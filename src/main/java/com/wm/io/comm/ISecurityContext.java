package com.wm.io.comm;

/**
 * The credentials a link is opened with.
 */
public interface ISecurityContext
{
}
