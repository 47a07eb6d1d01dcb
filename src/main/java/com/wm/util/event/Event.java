package com.wm.util.event;

/**
 * Something that happened, sent through an EventQueue to its subscribers (subclasses carry the
 * details).
 */
public class Event
{
}
