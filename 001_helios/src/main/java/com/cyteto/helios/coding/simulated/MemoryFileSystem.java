package com.cyteto.helios.coding.simulated;

import com.cyteto.helios.coding.machine.Errno;
import com.cyteto.helios.coding.machine.FileInfo;
import com.cyteto.helios.coding.machine.MachineException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * An in-memory file system - for anything that should behave like a file
 * system in the terminal, without touching the host file system. Parent
 * directories of the file paths exist implicitly. An optional description is
 * what {@link #describe()} returns.
 */
public class MemoryFileSystem implements VirtualFileSystem {

  /**
   * Keys are paths without the leading slash, and "" is the root. Sorted collections make list
   * return the directories, then the files, each in name order.
   */
  private final Map<String, String> files = new TreeMap<>();

  private final TreeSet<String> dirs = new TreeSet<>();

  /** The description, or null for the default. */
  private final String description;


  /**
   * Creates an empty file system.
   */
  public MemoryFileSystem() {
    this( null );
  }


  /**
   * Creates an empty file system with a description.
   *
   * @param description the description, or null for the default
   */
  public MemoryFileSystem( String description ) {
    this.description = description;
  }


  /**
   * Adds a file, creating all parent directories.
   *
   * @param path the path
   * @param content the content
   *
   * @return this file system - for chaining
   */
  public MemoryFileSystem put( String path, String content ) {
    // Normalises against "/" and drops the leading slash: "/a/b.txt" and "a/b.txt" both become the
    // key "a/b.txt", the form stat and read expect.
    String p = VirtualPaths.absolute( "/", path ).substring( 1 );
    files.put( p, content );
    addParents( p );
    return this;
  }


  /**
   * Creates a directory.
   *
   * @param path the path
   *
   * @return this file system - for chaining
   */
  public MemoryFileSystem mkdir( String path ) {
    String p = VirtualPaths.absolute( "/", path ).substring( 1 );
    // The root always exists and is never stored in dirs.
    if( p.isEmpty() ) {
      return this;
    }
    dirs.add( p );
    addParents( p );
    return this;
  }


  /**
   * Returns the content of a file.
   *
   * @param path the path
   *
   * @return the content, or null when there is no such file
   */
  public String get( String path ) {
    return files.get( VirtualPaths.absolute( "/", path ).substring( 1 ) );
  }


  /**
   * Adds every ancestor: "a/b/c.txt" adds "a/b", then "a". The loop stops once no slash is past
   * index 0, so the root "" is never added.
   */
  private void addParents( String p ) {
    int slash = p.lastIndexOf( '/' );
    while( slash > 0 ) {
      p = p.substring( 0, slash );
      dirs.add( p );
      slash = p.lastIndexOf( '/' );
    }
  }


  @Override
  public FileInfo stat( String path ) {
    if( path.isEmpty() || dirs.contains( path ) ) {
      return new FileInfo( path, true, -1 );
    }
    String content = files.get( path );
    return content != null ? new FileInfo( path, false, content.length() ) : null;
  }


  @Override
  public List<FileInfo> list( String path ) throws MachineException {
    FileInfo info = stat( path );
    if( info == null || !info.isDirectory() ) {
      throw new MachineException( Errno.ENOTDIR, path, null );
    }
    String prefix = path.isEmpty() ? "" : path + "/";
    List<FileInfo> result = new ArrayList<>();

    for( String d : dirs ) {
      // Direct children only, where no slash follows the prefix: for "a", "a/b" is listed, "a/b/c"
      // is not. Entries carry the full path, not the base name.
      if( d.startsWith( prefix ) && d.indexOf( '/', prefix.length() ) < 0 ) {
        result.add( new FileInfo( d, true, -1 ) );
      }
    }
    for( Map.Entry<String, String> e : files.entrySet() ) {
      String f = e.getKey();
      if( f.startsWith( prefix ) && f.indexOf( '/', prefix.length() ) < 0 ) {
        result.add( new FileInfo( f, false, e.getValue().length() ) );
      }
    }
    return result;
  }


  @Override
  public String read( String path ) throws MachineException {
    String content = files.get( path );
    if( content == null ) {
      // Reading a directory or the root gives EISDIR; any other missing path gives ENOENT.
      throw new MachineException( dirs.contains( path ) || path.isEmpty() ? Errno.EISDIR : Errno.ENOENT, path, null );
    }
    return content;
  }


  @Override
  public String describe() {
    return description;
  }


  @Override
  public String write( String path, String text ) throws MachineException {
    // Unlike put, the path is used as given and not normalised, so callers pass the stored form
    // without a leading slash.
    if( path.isEmpty() || dirs.contains( path ) ) {
      throw new MachineException( Errno.EISDIR, path, null );
    }
    files.put( path, text );
    addParents( path );
    return path;
  }


  @Override
  public void delete( String path ) throws MachineException {
    // Only files are deleted; a directory stays, even once it is empty.
    if( path.isEmpty() || dirs.contains( path ) ) {
      throw new MachineException( Errno.EISDIR, path, "rm deletes files only" );
    }
    if( files.remove( path ) == null ) {
      throw new MachineException( Errno.ENOENT, path, null );
    }
  }

}
