package com.cyteto.helios.coding.simulated;

import com.cyteto.helios.coding.machine.Errno;
import com.cyteto.helios.coding.machine.ExecResult;
import com.cyteto.helios.coding.machine.FileInfo;
import com.cyteto.helios.coding.machine.FindResult;
import com.cyteto.helios.coding.machine.Glob;
import com.cyteto.helios.coding.machine.GrepMatch;
import com.cyteto.helios.coding.machine.GrepResult;
import com.cyteto.helios.coding.machine.Machine;
import com.cyteto.helios.coding.machine.MachineException;
import com.cyteto.helios.coding.machine.Operation;
import com.cyteto.helios.coding.tools.Text;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A {@link Machine} that exists inside the process: its file system is a
 * tree of {@link VirtualFileSystem} mounts, and its "programs" are the
 * {@link Command}s registered with it.
 * <p>
 * Paths given to the file operations are absolute or relative to the working
 * directory (see {@link #getCwd()} and {@link #setCwd(String)}); a leading
 * {@code ~} stands for the home of the user.
 */
public class SimulatedMachine implements Machine {

  /** The default for {@link #getMaxOutputChars()}. */
  public static final int DEFAULT_MAX_OUTPUT_CHARS = 2 * 1024 * 1024;

  /** Upper bound for the entries a recursive walk visits. */
  public static final int MAX_WALK = 100_000;

  /** The directory where the builtin commands are mounted. */
  public static final String BIN = "/usr/bin";

  /**
   * Keyed by absolute mount point; "/" is always present from the constructor, so locate always
   * has a fallback. Sorted order gives describe() and hierPage() their path order.
   */
  private final TreeMap<String, VirtualFileSystem> mounts = new TreeMap<>();
  /**
   * Sorted by name, which getCommands() passes on.
   */
  private final Map<String, Command> commands = new TreeMap<>();
  private String cwd = "/";
  private boolean changesNeedApproval = true;
  private int maxOutputChars = DEFAULT_MAX_OUTPUT_CHARS;

  private String description = "a simulated system, not a real machine";
  private String user;
  private List<String> groups = Collections.emptyList();
  private String home;
  private final Map<String, String> environment = new LinkedHashMap<>();
  private int maxShellSteps = Shell.DEFAULT_MAX_STEPS;

  /**
   * A machine mounted with an empty in-memory file system at the root and the
   * {@link Builtins builtin commands}.
   */
  public SimulatedMachine() {
    this(new MemoryFileSystem());
  }

  /**
   * A machine mounted with the given file system at the root and the
   * {@link Builtins builtin commands}.
   */
  public SimulatedMachine(VirtualFileSystem root) {
    // The root mount must exist before anything is resolved, since locate falls back to "/" and
    // would otherwise return a Mount with no file system.
    mounts.put("/", root);
    Builtins.registerAll(this);
  }

  /**
   * Mounts the given file system at the given directory. Mounts may nest;
   * a file gets the file system with the longest matching mount point.
   */
  public SimulatedMachine mount(String path, VirtualFileSystem fs) {
    // The point is resolved against "/", never against the working directory. A second mount at
    // the same point replaces the first; mounting at "/" replaces the root.
    mounts.put(VirtualPaths.absolute("/", path), fs);
    return this;
  }

  /** Registers a command, replacing any command with the same name. */
  public SimulatedMachine register(Command command) {
    commands.put(command.getName(), command);
    return this;
  }

  /** The command with the given name, or {@code null}. */
  public Command getCommand(String name) {
    return commands.get(name);
  }

  /** All registered commands, sorted by name. */
  public Collection<Command> getCommands() {
    return Collections.unmodifiableCollection(commands.values());
  }

  /** The directory relative paths and commands are based in. */
  public String getCwd() {
    return cwd;
  }

  /** Makes the given absolute directory the working directory. */
  public SimulatedMachine setCwd(String dir) {
    // Relative dirs resolve against "/", not against the current cwd; the directory is not checked
    // for existence.
    this.cwd = VirtualPaths.absolute("/", dir);
    return this;
  }

  /** Makes changing actions ask for approval. Default: yes. */
  public SimulatedMachine setChangesNeedApproval(boolean changesNeedApproval) {
    this.changesNeedApproval = changesNeedApproval;
    return this;
  }

  /**
   * Upper bound for the combined output of a command line or shell script;
   * excess output is truncated.
   * <p>
   * Default: {@link #DEFAULT_MAX_OUTPUT_CHARS}.
   */
  public SimulatedMachine setMaxOutputChars(int maxOutputChars) {
    this.maxOutputChars = maxOutputChars;
    return this;
  }

  /** The value installed by {@link #setMaxOutputChars(int)}. */
  public int getMaxOutputChars() {
    return maxOutputChars;
  }

  /**
   * Maximum number of steps a single shell run may execute; the runaway
   * guard of the shell. Default: 100000.
   */
  public SimulatedMachine setMaxShellSteps(int maxShellSteps) {
    this.maxShellSteps = maxShellSteps;
    return this;
  }

  /** The value installed by {@link #setMaxShellSteps(int)}. */
  public int getMaxShellSteps() {
    return maxShellSteps;
  }

  /** Sets an environment variable of the shell. */
  public SimulatedMachine setEnv(String name, String value) {
    environment.put(name, value);
    return this;
  }

  /** The environment variables of the shell beyond its own ones. */
  public java.util.Map<String, String> getEnvironment() {
    return Collections.unmodifiableMap(environment);
  }

  /**
   * The user this machine presents itself as, and where {@code ~} points.
   * {@code /home/<user>}, {@code /tmp}, {@link #BIN} and the hier manual page
   * are mounted unless already present, and the working directory becomes
   * the home of the user.
   */
  public SimulatedMachine setUser(String login, List<String> groups) {
    this.user = login;
    // The list is copied, so later changes by the caller do not reach this machine; null gives no
    // groups.
    this.groups = groups != null ? new java.util.ArrayList<>(groups) : Collections.emptyList();
    this.home = VirtualPaths.child("/home", login);
    // File systems mounted before this call are kept, here and for /tmp, BIN and man7.
    if (!mounts.containsKey(home)) {
      mount(home, new MemoryFileSystem("your home directory: notes, scripts, results"));
    }
    if (!mounts.containsKey("/tmp")) {
      mount("/tmp", new MemoryFileSystem("scratch space, gone after the session"));
    }
    if (!mounts.containsKey(BIN)) {
      mount(BIN, new CommandFileSystem(this));
    }
    if (!mounts.containsKey("/usr/share/man/man7")) {
      // The page is built on each read, so it lists mounts added after setUser as well.
      mount("/usr/share/man/man7", new GeneratedFileSystem()
        .add("hier.7", new GeneratedFileSystem.Content() {

          @Override
          public String get() {
            return hierPage();
          }

        }));
    }
    // Every call moves the working directory to the home, even when one was set before.
    cwd = home;
    return this;
  }

  /** The user set with {@link #setUser(String, List)}, or null. */
  public String getUser() {
    return user;
  }

  /** The groups of the user. */
  public List<String> getGroups() {
    return Collections.unmodifiableList(groups);
  }

  /** Where {@code ~} points; {@code /} without a user. */
  public String getHome() {
    return home != null ? home : "/";
  }

  /** Resolves a leading {@code ~} to the home of the user. */
  public String expandHome(String path) {
    if (path == null) {
      return null;
    }
    // Trimming applies only to the ~ checks; a path without ~ comes back untrimmed. With login
    // "dev", "~/a.txt" gives "/home/dev/a.txt"; "~other" is not expanded.
    String p = path.trim();
    if (p.equals("~")) {
      return getHome();
    }
    if (p.startsWith("~/")) {
      return VirtualPaths.child(getHome(), p.substring(2));
    }
    return path;
  }

  /** Resolves a user-supplied path against the working directory, after home expansion. */
  private String absolute(String path) {
    // Home expansion must come first, otherwise "~/x" would resolve to cwd + "/~/x".
    return VirtualPaths.absolute(cwd, expandHome(path));
  }

  /**
   * The hier(7) manual page: the description of the machine, then the layout
   * as the mounts make it.
   */
  String hierPage() {
    StringBuilder sb = new StringBuilder();
    sb.append("HIER(7)\n"
      + "\n"
      + "NAME\n"
      + "       hier - description of the file system hierarchy of this machine\n"
      + "\n");
    sb.append("DESCRIPTION\n"
      + "       This is ").append(description).append(".\n"
      + "\n");
    sb.append("       /      the root; README.md says what this machine is\n");
    for (java.util.Map.Entry<String, VirtualFileSystem> e : mounts.entrySet()) {
      // The root is skipped here because the fixed line above already describes it.
      if (e.getKey().equals("/")) {
        continue;
      }
      String d = e.getValue().describe();
      // The home mount always gets this text, whatever its file system describes.
      if (e.getKey().equals(home)) {
        d = "your home directory (~), the working directory: notes, scripts, results";
      }
      // Mounts without a description are left off the page.
      if (d == null || d.trim().isEmpty()) {
        continue;
      }
      sb.append("       ").append(e.getKey()).append("\n"
        + "              ").append(d.trim()).append("\n");
    }
    sb.append("\n"
      + "       Commands are listed by `help`; `<command> --help` and `man <name>` describe one.\n");
    return sb.toString();
  }

  /** What this machine is or represents, as shown in {@link #describe()}. */
  public SimulatedMachine setDescription(String description) {
    this.description = description;
    return this;
  }

  @Override
  public String describe() {
    StringBuilder sb = new StringBuilder();
    sb.append("- This is ").append(description).append(". Working directory: ").append(cwd)
      .append("; paths are absolute or relative to it.\n");
    if (user != null) {
      sb.append("- You are ").append(user).append("; ~ is ").append(home)
        .append(". `ls /` and `man hier` show the layout of the machine.\n");
    }
    // Unlike hierPage(), this loop includes the root mount.
    for (java.util.Map.Entry<String, VirtualFileSystem> e : mounts.entrySet()) {
      String d = e.getValue().describe();
      if (d != null && !d.trim().isEmpty()) {
        sb.append("- ").append(e.getKey()).append(": ").append(d.trim()).append('\n');
      }
    }
    sb.append("- The shell is simulated: run `help` to list its commands, `<command> --help` for details.");
    return sb.toString();
  }

  @Override
  public String describeShell() {
    return "This is a simulated shell: POSIX sh with the common bash extras (variables, $(...), $((...)), "
      + "if/for/while/case, functions, [[ ]], wildcards, here-documents, pipes, redirection), over the "
      + "commands of this machine only - run `help` for them and `man hier` for the layout. "
      + "Scripts run with sh file or by their path with #!/bin/sh. Each call starts a fresh shell in "
      + "the working directory. Not supported: background jobs (&), arrays, eval, trap.";
  }

  @Override
  public FileInfo stat(String path) throws MachineException {
    String abs = absolute(path);
    // A path at or above a mount point is a directory of size -1 even if the underlying file
    // system has no entry there. For example, "/home" exists because "/home/dev" is mounted.
    if (hasMountAtOrBelow(abs)) {
      return new FileInfo(abs, true, -1L);
    }
    Mount m = locate(abs);
    FileInfo info = m.fs.stat(m.rel);
    // Entries are reported under the absolute path, not the path relative to the mount.
    return info == null ? null : info.withPath(abs);
  }

  public List<FileInfo> list(String path) throws MachineException {
    String abs = absolute(path);
    // Keyed by absolute path, so entries come out sorted. A mount point replaces a same-named
    // entry of the underlying file system.
    TreeMap<String, FileInfo> children = new TreeMap<>();
    Mount m = locate(abs);
    FileInfo own = m.fs.stat(m.rel);
    if (own != null && own.isDirectory()) {
      for (FileInfo c : m.fs.list(m.rel)) {
        String childAbs = m.absolute(c.getPath());
        children.put(childAbs, c.withPath(childAbs));
      }
    } else if (!hasMountAtOrBelow(abs)) {
      if (own == null) {
        throw new MachineException(CommandContext.noSuchFile(path));
      }
      throw new MachineException(com.cyteto.helios.coding.machine.Errno.ENOTDIR, abs, null);
    }
    // mount points below the directory show up as entries of their own
    for (String mountPoint : mounts.keySet()) {
      // For "/home" and mount "/home/dev/x", rest is "dev/x" and the entry added is "/home/dev".
      if (mountPoint.equals(abs) || !VirtualPaths.isAtOrBelow(mountPoint, abs)) {
        continue;
      }
      String rest = VirtualPaths.relative(abs, mountPoint);
      int slash = rest.indexOf('/');
      String childAbs = VirtualPaths.child(abs, slash < 0 ? rest : rest.substring(0, slash));
      children.put(childAbs, new FileInfo(childAbs, true, -1L));
    }
    return new ArrayList<>(children.values());
  }

  @Override
  public FindResult find(String dir, String glob, int limit) throws MachineException {
    String abs = absolute(dir);
    requireDirectory(abs, dir);
    // Pushdown is used only when no mount lies below the directory, since the file system cannot
    // see nested mounts. Its relative paths are made absolute.
    if (!hasMountBelow(abs)) {
      Mount m = locate(abs);
      FindResult pushed = m.fs.find(m.rel, glob, limit);
      if (pushed != null) {
        List<FileInfo> files = new ArrayList<>();
        for (FileInfo f : pushed.getFiles()) {
          files.add(f.withPath(m.absolute(f.getPath())));
        }
        return new FindResult(files, pushed.getTotal());
      }
    }
    Glob matcher = new Glob(glob);
    List<FileInfo> files = new ArrayList<>();
    // total counts every match, while files keeps at most limit of them; a limit of 0 or less
    // yields an empty list with the full total.
    int total = 0;
    for (FileInfo f : walkFiles(abs)) {
      // The glob is matched against the path relative to the search directory, not the absolute
      // path.
      if (matcher.matches(VirtualPaths.relative(abs, f.getPath()))) {
        if (files.size() < limit) {
          files.add(f);
        }
        total++;
      }
    }
    return new FindResult(files, total);
  }

  @Override
  public GrepResult grep(String regex, boolean ignoreCase, String path, String glob, int limit)
    throws MachineException {
    String abs = absolute(path);
    FileInfo start = stat(abs);
    if (start == null) {
      throw new MachineException(CommandContext.noSuchFile(path));
    }
    // Same pushdown rule as find: only when no nested mount could hold matching files.
    if (!hasMountBelow(abs)) {
      Mount m = locate(abs);
      GrepResult pushed = m.fs.grep(regex, ignoreCase, m.rel, glob, limit);
      if (pushed != null) {
        List<GrepMatch> matches = new ArrayList<>();
        for (GrepMatch g : pushed.getMatches()) {
          matches.add(new GrepMatch(m.absolute(g.getPath()), g.getLine(), g.getText()));
        }
        return new GrepResult(matches, pushed.getTotalMatches(), pushed.getFilesWithMatches());
      }
    }
    // Pattern.compile throws the unchecked PatternSyntaxException for an invalid regex.
    Pattern pattern = Pattern.compile(regex, ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
    // For a single file, the glob is matched against its name relative to its parent.
    String base = start.isDirectory() ? abs : VirtualPaths.parent(abs);
    Glob matcher = glob != null ? new Glob(glob) : null;
    List<FileInfo> files = start.isDirectory()
      ? walkFiles(abs)
      : Collections.singletonList(start);
    List<GrepMatch> matches = new ArrayList<>();
    int total = 0;
    int filesWithMatches = 0;
    for (FileInfo f : files) {
      if (matcher != null && !matcher.matches(VirtualPaths.relative(base, f.getPath()))) {
        continue;
      }
      String[] lines = Text.lines(readText(f.getPath()));
      boolean fileMatched = false;
      for (int i = 0; i < lines.length; i++) {
        Matcher mt = pattern.matcher(lines[i]);
        // find() matches anywhere in the line; line numbers are 1-based.
        if (mt.find()) {
          if (!fileMatched) {
            fileMatched = true;
            filesWithMatches++;
          }
          // Matches are capped at limit, while total and filesWithMatches count everything.
          if (matches.size() < limit) {
            matches.add(new GrepMatch(f.getPath(), i + 1, lines[i]));
          }
          total++;
        }
      }
    }
    return new GrepResult(matches, total, filesWithMatches);
  }

  @Override
  public String readText(String path) throws MachineException {
    String abs = absolute(path);
    // stat comes first so that directories, including the synthetic ones above mounts, fail with
    // EISDIR before reaching the file system.
    FileInfo info = stat(abs);
    if (info == null) {
      throw new MachineException(CommandContext.noSuchFile(path));
    }
    if (info.isDirectory()) {
      throw new MachineException(com.cyteto.helios.coding.machine.Errno.EISDIR, abs, null);
    }
    Mount m = locate(abs);
    return m.fs.read(m.rel);
  }

  @Override
  public String writeText(String path, String text) throws MachineException {
    String abs = absolute(path);
    // Writing at or above a mount point is refused, since that path is a directory.
    if (hasMountAtOrBelow(abs)) {
      throw new MachineException(com.cyteto.helios.coding.machine.Errno.EISDIR, abs, null);
    }
    Mount m = locate(abs);
    String written = m.fs.write(m.rel, text);
    // A file system may store under another name. If it returns "a/b.txt" for "a/b" on mount
    // "/data", the result is "/data/a/b.txt".
    return written != null && !written.equals(m.rel) ? m.absolute(written) : abs;
  }

  @Override
  public void delete(String path) throws MachineException {
    String abs = absolute(path);
    // Mount points are refused before stat, which would report them as directories anyway.
    if (hasMountAtOrBelow(abs)) {
      throw new MachineException(com.cyteto.helios.coding.machine.Errno.EISDIR, abs,
        "rm deletes files only");
    }
    FileInfo info = stat(abs);
    if (info == null) {
      throw new MachineException(com.cyteto.helios.coding.machine.Errno.ENOENT, abs, null);
    }
    if (info.isDirectory()) {
      throw new MachineException(com.cyteto.helios.coding.machine.Errno.EISDIR, abs,
        "rm deletes files only");
    }
    Mount m = locate(abs);
    m.fs.delete(m.rel);
  }

  @Override
  public ExecResult exec(String commandLine, int timeoutSeconds) throws MachineException {
    // Each call gets a fresh shell state with approval as configured; nothing carries over between
    // calls.
    Shell.Limits limits = new Shell.Limits(maxOutputChars, maxShellSteps, timeoutSeconds);
    return new Shell(this, Shell.initialState(this, false), limits, null, false,
      changesNeedApproval).run(commandLine);
  }

  /* --- terminal interaction --- */

  /** The state of the interactive shell session, see {@link #exec(String, Terminal)}. */
  private ShellState terminalState;

  /**
   * Runs a shell call in an interactive session over the given terminal.
   * Unlike {@link #exec(String, int)}, which starts a fresh shell each time,
   * calls share the machine's interactive shell state (lazily initialized),
   * and no approval is asked for.
   */
  public ExecResult exec(String commandLine, Terminal terminal) throws MachineException {
    // The lock covers only the creation of the session state.
    synchronized (this) {
      if (terminalState == null) {
        terminalState = Shell.initialState(this, true);
      }
    }
    ShellState state = terminalState;
    // the session runs in the machine's working directory and leaves a cd there
    state.cwd = cwd;
    Shell.Limits limits = new Shell.Limits(maxOutputChars, maxShellSteps, 0);
    // Interactive, and never asks for approval.
    Shell shell = new Shell(this, state, limits, terminal, true, false);
    try {
      return shell.run(commandLine);
    }
    finally {
      // Runs in finally, so a cd made before a failure still moves the machine's working
      // directory.
      cwd = state.cwd;
    }
  }

  /** Ends the interactive session of the machine; the next {@link #exec(String, Terminal)} starts fresh. */
  public void resetTerminalSession() {
    terminalState = null;
  }

  @Override
  public boolean canInterruptExec() {
    return false;
  }

  @Override
  public boolean needsApproval(Operation operation) {
    switch (operation.getKind()) {
      case WRITE:
      case DELETE:
        return changesNeedApproval;
      case EXEC:
        // A command line needs approval only if ShellApproval judges it to change state.
        return changesNeedApproval && changes(operation.getTarget());
      default:
        return false;
    }
  }

  /**
   * <code>true</code> if a command line of this machine changes its state;
   * decides over approval.
   */
  boolean changes(String commandLine) {
    return ShellApproval.changes(this, commandLine);
  }

  /* --- helpers of the builtins --- */

  /** All files below {@code absDir}; recursion into directories, depth-first. */
  List<FileInfo> walkFiles(String absDir) throws MachineException {
    List<FileInfo> result = new ArrayList<>();
    // The single-element array is one counter shared by the whole recursion, so MAX_WALK bounds
    // the entire walk, not each directory.
    walk(absDir, result, new int[1]);
    return result;
  }

  private void walk(String absDir, List<FileInfo> result, int[] visited) throws MachineException {
    for (FileInfo child : list(absDir)) {
      // Every entry counts, directories included.
      if (++visited[0] > MAX_WALK) {
        throw new MachineException("More than " + MAX_WALK + " entries below " + absDir
          + "; search a narrower directory.");
      }
      if (child.isDirectory()) {
        walk(child.getPath(), result, visited);
      }
      else {
        result.add(child);
      }
    }
  }

  private void requireDirectory(String abs, String given) throws MachineException {
    FileInfo info = stat(abs);
    if (info == null) {
      throw new MachineException(CommandContext.noSuchFile(given));
    }
    if (!info.isDirectory()) {
      throw new MachineException("Not a directory: " + abs);
    }
  }

  private boolean hasMountAtOrBelow(String abs) {
    for (String mountPoint : mounts.keySet()) {
      // "/" is excluded because every path lies below it.
      if (!mountPoint.equals("/") && VirtualPaths.isAtOrBelow(mountPoint, abs)) {
        return true;
      }
    }
    return false;
  }

  private boolean hasMountBelow(String abs) {
    for (String mountPoint : mounts.keySet()) {
      // A mount exactly at abs does not count, since locate hands that file system the whole
      // search.
      if (!mountPoint.equals(abs) && !mountPoint.equals("/")
        && VirtualPaths.isAtOrBelow(mountPoint, abs)) {
        return true;
      }
    }
    return false;
  }

  private Mount locate(String abs) {
    String best = "/";
    for (String mountPoint : mounts.keySet()) {
      // The longest matching point wins. With mounts "/" and "/home/dev", "/home/dev/a" gives
      // point "/home/dev" and rel "a".
      if (VirtualPaths.isAtOrBelow(abs, mountPoint) && mountPoint.length() > best.length()) {
        best = mountPoint;
      }
    }
    return new Mount(best, mounts.get(best), VirtualPaths.relative(best, abs));
  }

  /**
   * A file system located at an absolute mount point.
   */
  private static class Mount {

    final String point;
    final VirtualFileSystem fs;
    final String rel;

    Mount(String point, VirtualFileSystem fs, String rel) {
      this.point = point;
      this.fs = fs;
      this.rel = rel;
    }

    /** The absolute path for a path the file system reports, relative to its root. */
    String absolute(String relPath) {
      // An empty relative path is the mount root itself.
      return relPath.isEmpty() ? point : VirtualPaths.child(point, relPath);
    }

  }

}
