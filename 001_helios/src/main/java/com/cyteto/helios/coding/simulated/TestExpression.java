/*
 * Evaluates the arguments of test and [ to a boolean. test builds an evaluator over the list, and
 * byCount applies the POSIX rules keyed on argument count for up to four arguments; longer or
 * unmatched forms go to a recursive descent (or, and, not, primary) that advances the shared
 * cursor p. String and integer comparisons happen in binary, and file tests in unary, which asks
 * the machine about the operand resolved against the given directory. Malformed expressions raise
 * TestError with a shell-style message.
 */
package com.cyteto.helios.coding.simulated;

import com.cyteto.helios.coding.machine.FileInfo;
import com.cyteto.helios.coding.machine.MachineException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The {@code test} expressions: primaries over a {@link SimulatedMachine},
 * combined with {@code !}, {@code -a}, {@code -o} and parentheses.
 */
final class TestExpression {

  /**
   * Operators taken as unary when an operand follows. -a doubles as the and-connective, and the
   * operators without a case in unary yield false even for an existing file.
   */
  static final Set<String> UNARY = new HashSet<>(Arrays.asList("-e", "-f", "-d", "-s", "-r", "-w",
    "-x", "-L", "-h", "-b", "-c", "-p", "-S", "-g", "-u", "-k", "-t", "-O", "-G", "-N", "-z", "-n",
    "-a"));
  /**
   * Operators recognized between two operands; -nt and -ot always yield false.
   */
  static final Set<String> BINARY = new HashSet<>(Arrays.asList("=", "==", "!=", "<", ">", "-eq", "-ne",
    "-lt", "-le", "-gt", "-ge", "-nt", "-ot", "-ef"));

  /**
   * Carries a message in shell form, such as "abc: integer expression expected".
   */
  static final class TestError extends Exception {

    TestError(String message) {
      super(message);
    }

  }

  private final List<String> args;
  private final SimulatedMachine os;
  private final String cwd;
  /**
   * Cursor of the recursive descent. Only the general case of byCount sets it, and each parsing
   * method leaves it just past what it consumed.
   */
  private int p;

  private TestExpression(List<String> args, SimulatedMachine os, String cwd) {
    this.args = args;
    this.os = os;
    this.cwd = cwd;
  }

  /** Evaluates test arguments (for [ the closing bracket already removed). */
  static boolean test(List<String> args, SimulatedMachine os, String cwd) throws TestError {
    TestExpression t = new TestExpression(args, os, cwd);
    return t.byCount(0, args.size());
  }

  /**
   * The POSIX algorithm by argument count over a slice of the arguments, for
   * up to four arguments; everything else evaluates by the recursive descent
   * below.
   */
  private boolean byCount(int from, int count) throws TestError {
    switch (count) {
      case 0:
        return false;
      case 1:
        // A single argument is true iff it is non-empty, so a lone "-z" is true.
        return !args.get(from).isEmpty();
      case 2: {
        String a = args.get(from);
        if (a.equals("!")) {
          return !byCount(from + 1, 1);
        }
        if (UNARY.contains(a)) {
          return unary(a, args.get(from + 1), os, cwd);
        }
        throw new TestError(a + ": unary operator expected");
      }
      case 3: {
        String op = args.get(from + 1);
        // Binary operators are tried before -a, -o and a leading !, so ["!", "=", "x"] compares
        // the strings "!" and "x" and is false.
        if (BINARY.contains(op)) {
          return binary(args.get(from), op, args.get(from + 2));
        }
        if (op.equals("-a")) {
          return !args.get(from).isEmpty() && !args.get(from + 2).isEmpty();
        }
        if (op.equals("-o")) {
          return !args.get(from).isEmpty() || !args.get(from + 2).isEmpty();
        }
        // Example: ["!", "-z", "x"] reaches this point, and the negation of -z x gives true.
        if (args.get(from).equals("!")) {
          return !byCount(from + 1, 2);
        }
        if (args.get(from).equals("(") && args.get(from + 2).equals(")")) {
          return byCount(from + 1, 1);
        }
        throw new TestError(op + ": binary operator expected");
      }
      case 4:
        if (args.get(from).equals("!")) {
          return !byCount(from + 1, 3);
        }
        if (args.get(from).equals("(") && args.get(from + 3).equals(")")) {
          return byCount(from + 1, 2);
        }
        // Four arguments of no other shape fall through to the recursive descent.
        break;
    }
    // the general case (longer expressions, nested parentheses)
    p = from;
    boolean v = or();
    // Leftover arguments mean the descent stopped early, for example at a ")" without a matching
    // "(".
    if (p < from + count) {
      throw new TestError(args.get(p) + ": unexpected argument");
    }
    return v;
  }

  private boolean or() throws TestError {
    boolean v = and();
    // -o binds weaker than -a, which binds weaker than !. Both operands are evaluated, since the
    // loops do not short-circuit.
    while (p < args.size() && args.get(p).equals("-o")) {
      p++;
      boolean r = and();
      v = v || r;
    }
    return v;
  }

  private boolean and() throws TestError {
    boolean v = not();
    while (p < args.size() && args.get(p).equals("-a")) {
      p++;
      boolean r = not();
      v = v && r;
    }
    return v;
  }

  private boolean not() throws TestError {
    if (p < args.size() && args.get(p).equals("!")) {
      p++;
      return !not();
    }
    return primary();
  }

  private boolean primary() throws TestError {
    if (p >= args.size()) {
      throw new TestError("argument expected");
    }
    String a = args.get(p);
    if (a.equals("(")) {
      p++;
      boolean v = or();
      if (p < args.size() && args.get(p).equals(")")) {
        p++;
        return v;
      }
      throw new TestError("`)' expected");
    }
    // binary form (a OP b) first
    if (p + 2 < args.size() + 0 && BINARY.contains(args.get(p + 1))) {
      p += 3;
      return binary(a, args.get(p - 2), args.get(p - 1));
    }
    if (UNARY.contains(a) && p + 1 < args.size()) {
      p += 2;
      return unary(a, args.get(p - 1), os, cwd);
    }
    // a single argument: true iff non-empty
    p++;
    return !a.isEmpty();
  }

  private boolean binary(String left, String op, String right) throws TestError {
    switch (op) {
      case "=":
      case "==":
        return left.equals(right);
      case "!=":
        return !left.equals(right);
      case "<":
        return left.compareTo(right) < 0;
      case ">":
        return left.compareTo(right) > 0;
      case "-nt":
      case "-ot":
        // always false
        return false;
      case "-ef":
        // Compares the operands as paths resolved against cwd, as text; the files themselves are
        // not looked up.
        return VirtualPaths.absolute(cwd, left).equals(VirtualPaths.absolute(cwd, right));
      default: {
        long l = integer(left);
        long r = integer(right);
        switch (op) {
          case "-eq":
            return l == r;
          case "-ne":
            return l != r;
          case "-lt":
            return l < r;
          case "-le":
            return l <= r;
          case "-gt":
            return l > r;
          default:
            return l >= r;
        }
      }
    }
  }

  private static long integer(String s) throws TestError {
    String t = s.trim();
    // The pattern rejects inner spaces and decimal points. Digit strings beyond the long range
    // pass it and fail in parseLong below, giving the same message.
    if (!t.matches("[-+]?\\d+")) {
      throw new TestError(s + ": integer expression expected");
    }
    try {
      return Long.parseLong(t.startsWith("+") ? t.substring(1) : t);
    }
    catch (NumberFormatException e) {
      throw new TestError(s + ": integer expression expected");
    }
  }

  static boolean unary(String op, String arg, SimulatedMachine os, String cwd) {
    if (op.equals("-z")) {
      return arg.isEmpty();
    }
    if (op.equals("-n")) {
      return !arg.isEmpty();
    }
    FileInfo info;
    try {
      // An empty operand or a failing stat counts as a missing file, which makes every file test
      // false.
      info = arg.isEmpty() ? null : os.stat(VirtualPaths.absolute(cwd, os.expandHome(arg)));
    }
    catch (MachineException e) {
      info = null;
    }
    if (info == null) {
      return false;
    }
    String mode = info.getMode();
    switch (op) {
      case "-e":
      case "-a":
      case "-G":
        return true;
      case "-f":
        return !info.isDirectory();
      case "-d":
        return info.isDirectory();
      case "-s":
        // Directories count as non-empty whatever their size.
        return info.isDirectory() || info.getSize() != 0;
      case "-r":
        // A missing mode counts as readable; otherwise the first mode character decides, and for
        // -x the third.
        return mode == null || mode.charAt(0) == 'r';
      case "-w":
        return info.isWritable();
      case "-x":
        return mode == null ? info.isDirectory() : mode.charAt(2) == 'x';
      case "-O":
        // A file without a recorded owner counts as owned by the user.
        return info.getOwner() == null || info.getOwner().equals(os.getUser());
      default:
        return false;
    }
  }

}
