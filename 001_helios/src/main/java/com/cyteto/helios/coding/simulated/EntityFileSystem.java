package com.cyteto.helios.coding.simulated;

import com.cyteto.helios.coding.machine.Errno;
import com.cyteto.helios.coding.machine.FileInfo;
import com.cyteto.helios.coding.machine.MachineException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A VirtualFileSystem of entities as read-only text files named id plus an
 * extension. Reads render on demand and are cached per entry; the cache
 * expires after a TTL so that external changes become visible, and
 * {@link #invalidate()} drops it at once. Writing returns EROFS with a hint
 * about the commands that change data.
 */
public abstract class EntityFileSystem implements VirtualFileSystem {

    /** The default cache TTL. */
    public static final long DEFAULT_CACHE_MILLIS = 60_000;

    private final String extension;

    private final long cacheMillis;

    /**
     * null means not loaded yet; it is reloaded on invalidate() or when older than the TTL.
     */
    private List<String> ids;

    private long idsLoaded;

    /**
     * This map and the next are keyed by ID and updated together in read().
     */
    private final Map<String, String> renders = new HashMap<>();

    private final Map<String, Long> rendered = new HashMap<>();

    protected EntityFileSystem() {
        this( ".md", DEFAULT_CACHE_MILLIS );
    }

    protected EntityFileSystem( String extension, long cacheMillis ) {
        this.extension = extension;
        this.cacheMillis = cacheMillis;
    }

    /** The IDs of all entities, in any order. */
    protected abstract List<String> listIds() throws MachineException;

    /** One entity as text, by ID (without extension); null if it vanished. */
    protected abstract String render( String id ) throws MachineException;

    /** The hint under a rejected write. */
    protected String readOnlyHint() {
        return "run `help` for the commands that change data";
    }

    /**
     * Drops all cached data: the next read renders from the source, so
     * external changes become visible immediately.
     */
    public synchronized void invalidate() {
        ids = null;
        renders.clear();
        rendered.clear();
    }

    @Override
    public FileInfo stat( String path ) throws MachineException {
        if ( path.isEmpty() ) {
            return new FileInfo( "", true, -1L, "r-x", null, null );
        }
        String id = id( path );

        // stat checks the cached ID list, so a new entity appears only after the TTL or
        // invalidate(). The size is -1 because it is unknown without rendering.
        return id != null && ids().contains( id )
                ? new FileInfo( path, false, -1L, "r--", null, null )
                : null;
    }

    @Override
    public List<FileInfo> list( String path ) throws MachineException {
        if ( !path.isEmpty() ) {
            // The layout is flat: any non-root path fails with ENOTDIR, even one that does not
            // exist.
            throw new MachineException( Errno.ENOTDIR, path, null );
        }
        List<FileInfo> files = new ArrayList<>();
        for ( String id : ids() ) {
            // Names are the ID plus the extension, which id() strips again.
            files.add( new FileInfo( id + extension, false, -1L, "r--", null, null ) );
        }
        return files;
    }

    @Override
    public synchronized String read( String path ) throws MachineException {
        // read does not check the ID list; any well-formed name is rendered, and render decides
        // whether it exists.
        String id = id( path );
        if ( id == null ) {
            throw new MachineException( Errno.ENOENT, path, null );
        }

        Long at = rendered.get( id );
        // With the default 60,000 ms, a render from time t is served until t+59,999. A TTL of 0
        // renders on every read.
        if ( at != null && System.currentTimeMillis() - at < cacheMillis ) {
            return renders.get( id );
        }

        String text = render( id );
        // A vanished entity is not cached, so every read asks render again.
        if ( text == null ) {
            throw new MachineException( Errno.ENOENT, path, null );
        }

        renders.put( id, text );
        rendered.put( id, System.currentTimeMillis() );
        return text;
    }

    @Override
    public String write( String path, String content ) throws MachineException {
        throw new MachineException( Errno.EROFS, path,
                "this data is read-only as files; " + readOnlyHint() );
    }

    /**
     * This shares its lock with read() and invalidate(). It expires at exactly the TTL, like the
     * render cache.
     */
    private synchronized List<String> ids() throws MachineException {
        if ( ids == null || System.currentTimeMillis() - idsLoaded >= cacheMillis ) {
            ids = new ArrayList<>( listIds() );
            // Sorting makes the list order independent of the order listIds returns.
            Collections.sort( ids );
            idsLoaded = System.currentTimeMillis();
        }
        return ids;
    }

    private String id( String path ) {
        // Names with a slash or another extension are never entities, e.g. with ".md", "abc.md" is
        // ID "abc" and "abc.txt" is none.
        if ( path.indexOf( '/' ) >= 0 || !path.endsWith( extension ) ) {
            return null;
        }
        return path.substring( 0, path.length() - extension.length() );
    }

}
