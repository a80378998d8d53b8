package com.cyteto.helios.coding.simulated;

import com.cyteto.helios.coding.machine.Errno;
import com.cyteto.helios.coding.machine.FileInfo;
import com.cyteto.helios.coding.machine.FindResult;
import com.cyteto.helios.coding.machine.GrepResult;
import com.cyteto.helios.coding.machine.MachineException;

import java.util.List;

/**
 * A tree of files inside a {@link SimulatedMachine}. All paths are relative to
 * the file system's root, with {@code /} as separator, no leading separator,
 * and the empty string denotes the root itself.
 * <p>
 * Deleting throws a {@link com.cyteto.helios.coding.machine.Errno#EROFS}
 * exception by default, to signal that the file system is read-only.
 * <p>
 * The <em>find</em> and <em>grep</em> operations are optional and may return
 * <code>null</code> to enable a fallback that is purely built on the other
 * operations. Implement them for example when a file system is backed by a
 * database.
 */
public interface VirtualFileSystem {

  /* --- mandatory operations --- */

  /** Information about the named entry, <code>null</code> if it does not exist. */
  FileInfo stat(String path) throws MachineException;

  /** The entries of the named directory. */
  public List<FileInfo> list(String path) throws MachineException;

  /** The full content of the named file. */
  public String read(String path) throws MachineException;

  /**
   * Creates or replaces the named file.
   *
   * @return The path of the written file, relative to the root, using
   *         <code>/</code> as separator; <code>null</code> stands for
   *         <code>path</code>.
   */
  String write(String path, String text) throws MachineException;

  /* --- optional operations --- */

  /** Deletes the named file. */
  default void delete(String path) throws MachineException {
    // Read-only file systems need not implement delete; the machine passes the EROFS error on.
    throw new MachineException(Errno.EROFS, path, null);
  }

  /**
   * Pushdown for {@link com.cyteto.helios.coding.machine.Machine#find(String, String, int)}.
   *
   * @return The search result, or <code>null</code> to make the caller walk
   *         the tree using {@link #list(String)}.
   */
  default FindResult find(String dir, String glob, int limit) throws MachineException {
    // The machine calls this only when no mount lies below dir. Returned paths are relative to
    // this root and are made absolute by the machine.
    return null;
  }

  /**
   * Pushdown for {@link com.cyteto.helios.coding.machine.Machine#grep(String, boolean, String, String, int)}.
   *
   * @return The search result, or <code>null</code> to make the caller grep
   *         the files itself, using {@link #list(String)} and
   *         {@link #read(String)}.
   */
  default GrepResult grep(String regex, boolean ignoreCase, String path, String glob, int limit)
    throws MachineException {
    // As with find, used only without nested mounts. The fallback reads every file through
    // read(String), so large trees cost a full scan.
    return null;
  }

  /**
   * What the hosting {@link SimulatedMachine} shows for this file system when
   * it describes its layout.
   * <p>
   * Default: <code>null</code> (the mount is not described).
   */
  default String describe() {
    // A null or blank result leaves the mount out of both describe() and the hier page.
    return null;
  }

}
