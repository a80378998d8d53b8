package com.cyteto.helios.api;

/**
 * A typed object of the current chat (a page, an item, a record) that tools can consume or
 * produce.
 */
public interface ChatContext {

    /** The context type that tools name in their consumed and produced types. */
    String getType();

    String getLabel();

    /** A description for the model, or null. */
    String describe();

    Object getSubject();
}
