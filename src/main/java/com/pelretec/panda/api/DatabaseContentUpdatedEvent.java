package com.pelretec.panda.api;

/**
 * Posted on the database event bus when the database content has changed.
 */
public class DatabaseContentUpdatedEvent {
}
