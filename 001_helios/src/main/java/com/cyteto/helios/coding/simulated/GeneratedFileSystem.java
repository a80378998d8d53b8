package com.cyteto.helios.coding.simulated;

import com.cyteto.helios.coding.machine.Errno;
import com.cyteto.helios.coding.machine.FileInfo;
import com.cyteto.helios.coding.machine.MachineException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A fixed, read-only set of files whose content is generated on demand. Names
 * sort lexically.
 */
public class GeneratedFileSystem implements VirtualFileSystem {

  /** Generates file content on demand, so the listing does not build every file. */
  public interface Content {

    /** The content of the file. */
    String get();

  }

  /**
   * A TreeMap keeps the names sorted, so list returns them in lexical order; content is generated
   * only when a file is read.
   */
  private final Map<String, Content> files = new TreeMap<>();

  /**
   * Adds a file.
   *
   * @param name the file name
   * @param content how to generate the content
   *
   * @return this file system - for chaining
   */
  public GeneratedFileSystem add( String name, Content content ) {
    files.put( name, content );
    return this;
  }

  @Override
  public FileInfo stat( String path ) {
    // The empty path is the root and the only directory; any other path is a top-level file or
    // nothing at all.
    if( path.isEmpty() ) {
      return new FileInfo( "", true, -1, "r-x", null, null );
    }
    return files.containsKey( path ) ? new FileInfo( path, false, -1, "r--", null, null ) : null;
  }


  @Override
  public List<FileInfo> list( String path ) throws MachineException {
    // Only the root can be listed, because every file sits directly under it.
    if( !path.isEmpty() ) {
      throw new MachineException( Errno.ENOTDIR, path, null );
    }
    List<FileInfo> result = new ArrayList<>();
    for( String name : files.keySet() ) {
      result.add( new FileInfo( name, false, -1, "r--", null, null ) );
    }
    return result;
  }


  @Override
  public String read( String path ) throws MachineException {
    Content c = files.get( path );
    if( c == null ) {
      throw new MachineException( Errno.ENOENT, path, null );
    }
    return c.get();
  }


  @Override
  public String write( String path, String text ) throws MachineException {
    // Every write fails, whatever the path, including a name not yet present.
    throw new MachineException( Errno.EROFS, path, "this file describes the machine and is generated" );
  }

}
