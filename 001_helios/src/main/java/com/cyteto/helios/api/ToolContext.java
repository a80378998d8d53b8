package com.cyteto.helios.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a tool call knows of its surroundings: named values (such as "siteName" and "question")
 * and the chat contexts of the current request.
 */
public class ToolContext {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final List<ChatContext> contexts = new ArrayList<>();

    public ToolContext set( String key, Object value ) {
        values.put( key, value );
        return this;
    }

    public Object get( String key ) {
        return values.get( key );
    }

    public ToolContext addContext( ChatContext context ) {
        contexts.add( context );
        return this;
    }

    public List<ChatContext> getContexts() {
        return contexts;
    }

    /** The chat contexts, as a copy. */
    public List<ChatContext> getChatContexts() {
        return new ArrayList<>( contexts );
    }

    /** Takes over the values and contexts of base that this context does not have yet. */
    public void addMissing( ToolContext base ) {
        base.values.forEach( values::putIfAbsent );
        for ( ChatContext context : base.contexts ) {
            if ( !contexts.contains( context ) ) {
                contexts.add( context );
            }
        }
    }
}
