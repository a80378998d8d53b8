package com.cyteto.helios.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The content providers of this process, in the order they are asked.
 */
public class ContentProviderRegistry {

    private static final ContentProviderRegistry INSTANCE = new ContentProviderRegistry();

    private final List<ContentProvider> providers = new CopyOnWriteArrayList<>();

    public static ContentProviderRegistry getInstance() {
        return INSTANCE;
    }

    public boolean hasProvider( String id ) {
        return providers.stream().anyMatch( p -> p.getId().equals( id ) );
    }

    /**
     * Adds a provider after all others, so the ones registered before it win.
     */
    public void registerLast( ContentProvider provider ) {
        providers.add( provider );
    }

    /**
     * The first registered provider that supports the URI, or null.
     */
    public ContentProvider getProviderFor( String uri ) {
        return providers.stream().filter( p -> p.supports( uri ) ).findFirst().orElse( null );
    }
}
