package com.cyteto.helios.api;

/**
 * Decides which retrieved chunks may be used, by their source.
 */
public interface ContextFilter {

    /**
     * @param source the chunk's source URL, or its document name when it has none
     * @return true when chunks of this source may be used
     */
    boolean allowSource( String source );
}
