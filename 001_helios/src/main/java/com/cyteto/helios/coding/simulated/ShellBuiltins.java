/*
 * Implements the commands the simulated shell runs in-process instead of as programs. A sorted
 * table maps each name to a Builtin lambda, and a second map holds names that are refused with a
 * printed remark and status 2. `get` looks in the builtin table first, then in the refused map,
 * and returns null for any other name. The builtins read and change the Shell's state directly:
 * variables, positional parameters, options, functions and `getopts` progress. `return`, `exit`,
 * `break` and `continue` throw Shell.Return, Shell.Exit, Shell.Break or Shell.Continue instead of
 * returning a status; bad arguments either go to io.err with the shell's prefix or are thrown as
 * ShellError.
 */
package com.cyteto.helios.coding.simulated;

import com.cyteto.helios.coding.machine.FileInfo;
import com.cyteto.helios.coding.machine.MachineException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The builtins of the simulated {@linkplain Shell}. They run inside the shell and work on the
 * same {@link Shell} and state its commands run in.
 */
final class ShellBuiltins {

   /**
    * Holds only static tables and helpers, so it is never instantiated.
    */
   private ShellBuiltins() {
   }

   /**
    * A command that runs inside the shell.
    */
   interface Builtin {

      /**
       * The returned int is the exit status. The args list holds only the words after the command
       * name; for example, `shift` reads its count from args.get(0).
       */
      int run( Shell shell, List<String> args, Shell.IO io );

   }

   /**
    * Names that are refused with a readable remark instead of being run as a program.
    */
   private static final Map<String, String> REFUSED = new LinkedHashMap<>();


   static {
      // Each value is written to standard error after the shell's prefix. The LinkedHashMap keeps
      // the entries in the order they are put here.
      REFUSED.put( "eval", "eval is not supported: write the commands out (the approval check reads a script as it is written)" );
      REFUSED.put( "exec", "exec is not supported; run the command directly" );
      REFUSED.put( "trap", "trap is not supported (there are no signals here); clean up at the end of the script" );
      // Several names share one remark, so they are put in a loop.
      for ( String name: new String[]{ "jobs", "bg", "fg", "kill", "disown" } )
         REFUSED.put( name, "there are no background jobs; commands run one after the other" );
      REFUSED.put( "alias", "aliases are not supported; use a function" );
      REFUSED.put( "unalias", "aliases are not supported" );
      REFUSED.put( "shopt", "shopt is not supported; unmatched wildcards stay as they are written" );
      REFUSED.put( "mapfile", "arrays are not supported; use while IFS= read -r line; do ...; done < file" );
      REFUSED.put( "readarray", "arrays are not supported; use while IFS= read -r line; do ...; done < file" );
      for ( String name: new String[]{ "pushd", "popd", "dirs" } )
         REFUSED.put( name, "the directory stack is not supported; use cd" );
      // These names get a generic remark built from the name itself.
      for ( String name: new String[]{ "ulimit", "umask", "history", "fc", "hash", "times",
                                         "suspend", "enable", "builtin", "caller", "compgen", "complete", "logout" } )
         REFUSED.put( name, name + " is not supported in this shell" );
   }


   /**
    * The shell's reserved words, so that {@code type} and {@code command -v} report them as
    * keywords.
    */
   static final Set<String> KEYWORDS = new HashSet<>( Arrays.asList(
      "if", "then", "elif", "else", "fi", "while", "until", "for", "in", "do", "done",
      "case", "esac", "function", "{", "}", "!", "[[", "]]" ) );

   /**
    * A TreeMap, so names() lists the builtins in sorted order.
    */
   private static final Map<String, Builtin> BUILTINS = new TreeMap<>();


   static {
      // One shared lambda serves ':', `true` and `wait`, which all succeed at once without
      // touching the state.
      Builtin noop = ( sh, a, io ) -> 0;
      BUILTINS.put( ":", noop );
      BUILTINS.put( "true", noop );
      BUILTINS.put( "wait", noop );
      BUILTINS.put( "false", ( sh, a, io ) -> 1 );
      BUILTINS.put( "cd", ShellBuiltins::cd );
      BUILTINS.put( "read", ShellBuiltins::read );
      BUILTINS.put( "set", ShellBuiltins::set );
      BUILTINS.put( "shift", ( sh, a, io ) -> {
         // The default count is 1. With positional [a, b, c], `shift 2` leaves [c], while `shift
         // 4` or `shift -1` returns 1 and leaves the list unchanged. A non-numeric count throws
         // from number().
         var n = a.isEmpty() ? 1 : number( "shift", a.get( 0 ) );
         var p = sh.state.positional;
         if ( n < 0 || n > p.size() )
            return 1;
         // A fresh list is made because subList is only a view over the old list.
         sh.state.positional = new ArrayList<>( p.subList( n, p.size() ) );
         return 0;
      } );
      // The three booleans passed to declare are local, export and readonly, in that order.
      BUILTINS.put( "export", ( sh, a, io ) -> declare( sh, "export", a, io, false, true, false ) );
      BUILTINS.put( "readonly", ( sh, a, io ) -> declare( sh, "readonly", a, io, false, false, true ) );
      // `declare` and `typeset` create locals whenever state.locals is non-empty, the same test
      // `local` uses to decide it is inside a function; `-g` can still force a global.
      Builtin declare = ( sh, a, io ) -> declare( sh, "declare", a, io, !sh.state.locals.isEmpty(), false, false );
      BUILTINS.put( "declare", declare );
      BUILTINS.put( "typeset", declare );
      BUILTINS.put( "local", ( sh, a, io ) -> {
         if ( sh.state.locals.isEmpty() ) {
            io.err.write( sh.prefix() + "local: can only be used in a function\n" );
            return 1;
         }
         return declare( sh, "local", a, io, true, false, false );
      } );
      BUILTINS.put( "unset", ( sh, a, io ) -> {
         // `-f` and `-v` can appear between names and switch how the following names are treated.
         // For example, `unset a -f g -v b` removes variable a, function g, then variable b.
         boolean functions = false;
         for ( String v: a )
            if ( v.equals( "-f" ) )
               functions = true;
            else if ( v.equals( "-v" ) )
               functions = false;
            else if ( functions )
               sh.state.functions.remove( v );
            else
               sh.state.unset( v );
         return 0;
      } );
      BUILTINS.put( "return", ( sh, a, io ) -> {
         // Allowed only when a function or sourced script is running; otherwise the status is 1
         // and nothing is thrown.
         if ( sh.functionDepth == 0 && sh.sourceDepth == 0 ) {
            io.err.write( sh.prefix() + "return: can only `return' from a function or sourced script\n" );
            return 1;
         }
         // `&` binds tighter than `?:`, so only an explicit argument is masked to 0..255 (`return
         // 300` gives 44, `return -1` gives 255); lastStatus is passed on unmasked.
         throw new Shell.Return( a.isEmpty() ? sh.state.lastStatus : number( "return", a.get( 0 ) ) & 0xFF );
      } );
      BUILTINS.put( "exit", ( sh, a, io ) -> {
         // Same masking as `return`: `exit 256` gives status 0. `exit` is thrown at any depth.
         throw new Shell.Exit( a.isEmpty() ? sh.state.lastStatus : number( "exit", a.get( 0 ) ) & 0xFF );
      } );
      BUILTINS.put( "break", ( sh, a, io ) -> {
         // levels() has already written any message. A result of 0 means "not in a loop" (status
         // 0) and -1 means a bad count (status 1).
         int n = levels( sh, "break", a, io );
         if ( n <= 0 )
            return n == 0 ? 0 : 1;
         // The count is clamped to the loops actually open, so `break 5` inside two loops throws
         // Break(2).
         throw new Shell.Break( Math.min( n, sh.loopDepth ) );
      } );
      BUILTINS.put( "continue", ( sh, a, io ) -> {
         int n = levels( sh, "continue", a, io );
         if ( n <= 0 )
            return n == 0 ? 0 : 1;
         throw new Shell.Continue( Math.min( n, sh.loopDepth ) );
      } );
      // `.` and `source` share this lambda. The first argument is the file, and the remaining
      // arguments are handed to Shell.source.
      Builtin source = ( sh, a, io ) -> {
         if ( a.isEmpty() ) {
            io.err.write( sh.prefix() + ".: a file name is needed\n" );
            return 2;
         }
         return sh.source( a.get( 0 ), a.subList( 1, a.size() ), io );
      };
      BUILTINS.put( ".", source );
      BUILTINS.put( "source", source );
      // `sh` and `bash` both go to the same option parser and runner, sh().
      Builtin shell = ( sh, a, io ) -> sh( sh, a, io );
      BUILTINS.put( "sh", shell );
      BUILTINS.put( "bash", shell );
      BUILTINS.put( "env", ( sh, a, io ) -> env( sh, a, io ) );
      BUILTINS.put( "type", ( sh, a, io ) -> type( sh, a, io ) );
      BUILTINS.put( "command", ( sh, a, io ) -> command( sh, a, io ) );
      // Each expression is evaluated in order through arith, but only the last value decides the
      // status. For example, `let x=5 0` sets x and returns 1.
      BUILTINS.put( "let", ( sh, a, io ) -> {
         if ( a.isEmpty() ) {
            io.err.write( sh.prefix() + "let: an expression is needed\n" );
            return 1;
         }
         long v = 0;
         for ( String e: a )
            v = sh.arith( e );
         return v != 0 ? 0 : 1;
      } );
      BUILTINS.put( "getopts", ( sh, a, io ) -> getopts( sh, a, io ) );
   }


   /**
    * Real builtins take precedence over refused names. A refused name gets a fresh lambda that
    * prints its remark and returns 2, and an unknown name yields null.
    */
   static Builtin get( String name ) {
      var b = BUILTINS.get( name );
      if ( b != null )
         return b;
      var refused = REFUSED.get( name );
      if ( refused == null )
         return null;
      return ( sh, a, io ) -> {
         io.err.write( sh.prefix() + refused + "\n" );
         return 2;
      };
   }


   /**
    * Only real builtins are listed, in sorted order; refused names are not included. The returned
    * view cannot be modified.
    */
   static Set<String> names() {
      return Collections.unmodifiableSet( BUILTINS.keySet() );
   }


   // --- utilities ---

   private static int number( String builtin, String text ) {
      // Surrounding spaces are trimmed first, so " 3 " parses as 3. Any other text throws a
      // ShellError naming the builtin, carrying the status 2.
      try {
         return Integer.parseInt( text.trim() );
      }
      catch ( NumberFormatException e ) {
         throw new ShellError( builtin + ": " + text + ": numeric argument required", 2, false );
      }
   }


   /**
    * Returns the loop count (at least 1), 0 when no loop is running, or -1 when the count is below
    * 1. For example, `break 0` writes "0: loop count out of range" and gives -1.
    */
   private static int levels( Shell sh, String name, List<String> args, Shell.IO io ) {
      if ( sh.loopDepth == 0 ) {
         io.err.write( sh.prefix() + name + ": only meaningful in a `for', `while', or `until' loop\n" );
         return 0;
      }
      int n = args.isEmpty() ? 1 : number( name, args.get( 0 ) );
      if ( n < 1 ) {
         io.err.write( sh.prefix() + name + ": " + n + ": loop count out of range\n" );
         return -1;
      }
      return n;
   }

   // --- cd ---

   private static int cd( Shell sh, List<String> args, Shell.IO io ) {
      // Works on a copy so leading -L/-P options can be dropped; they have no effect here. One
      // `--` after them is also skipped.
      var a = new ArrayList<>( args );
      while ( !a.isEmpty() && ( a.get( 0 ).equals( "-L" ) || a.get( 0 ).equals( "-P" ) ) )
         a.remove( 0 );
      if ( !a.isEmpty() && a.get( 0 ).equals( "--" ) )
         a.remove( 0 );
      String target;
      boolean print = false;
      if ( a.isEmpty() ) {
         // With no argument, the HOME variable wins, and the machine's home is used only when HOME
         // is unset.
         target = sh.state.get( "HOME" );
         if ( target == null )
            target = sh.os.getHome();
      }
      else if ( a.get( 0 ).equals( "-" ) ) {
         // `cd -` needs OLDPWD and prints the directory it switches to, which other forms of cd do
         // not.
         target = sh.state.get( "OLDPWD" );
         if ( target == null ) {
            io.err.write( sh.prefix() + "cd: OLDPWD not set\n" );
            return 1;
         }
         print = true;
      }
      else
         target = a.get( 0 );
      // The resolved path is the one that is checked, switched to and printed; `target` is used
      // only in error messages.
      var path = sh.resolve( target );
      FileInfo info;
      try {
         // A MachineException from stat becomes a cd error with status 1, and a null result means
         // the path does not exist.
         info = sh.os.stat( path );
      }
      catch ( MachineException e ) {
         io.err.write( sh.prefix() + "cd: " + target + ": " + e.getMessage() + "\n" );
         return 1;
      }
      if ( info == null ) {
         io.err.write( sh.prefix() + "cd: " + target + ": No such file or directory\n" );
         return 1;
      }
      if ( !info.isDirectory() ) {
         io.err.write( sh.prefix() + "cd: " + target + ": Not a directory\n" );
         return 1;
      }
      // The directory is changed only after every check has passed, so a failed cd leaves the
      // shell where it was.
      sh.changeDirectory( path );
      if ( print )
         io.out.write( path + "\n" );
      return 0;
   }

   // --- read ---

   /**
    * Reads up to the delimiter (a newline unless {@code -d} is given); without {@code -r} a
    * backslash escapes the next character and a backslash before a newline joins the lines.
    */
   private static int read( Shell sh, List<String> args, Shell.IO io ) {
      // The defaults are: backslash escapes on, no prompt, newline as delimiter, and no character
      // limit (-1).
      boolean raw = false;
      String prompt = null;
      String delim = "\n";
      int count = -1;
      var names = new ArrayList<String>();
      for ( int i = 0; i < args.size(); i++ ) {
         var a = args.get( i );
         // Options are read only before the first variable name; any later word starting with '-'
         // is taken as a name. Letters can be grouped, as in -rp.
         if ( names.isEmpty() && a.startsWith( "-" ) && a.length() >= 2 ) {
            for ( int k = 1; k < a.length(); k++ )
               switch ( a.charAt( k ) ) {
                  case 'r' -> raw = true;
                  case 's' -> {
                  }
                  case 'p', 'd', 't', 'n', 'N' -> {
                     // The option value is either the rest of the group or the next argument, so
                     // -p'> ' and -p '> ' are equivalent. In the second form, ++i consumes the
                     // value so the outer loop skips it.
                     String value = k + 1 < a.length() ? a.substring( k + 1 )
                        : i + 1 < args.size() ? args.get( ++i ) : null;
                     if ( value == null )
                        throw new ShellError( "read: -" + a.charAt( k ) + ": option requires an argument", 2, false );
                     switch ( a.charAt( k ) ) {
                        case 'p' -> prompt = value;
                        // Only the first character of the -d value is used. An empty value (`-d
                        // ''`) makes NUL the delimiter, so reading runs to the end of the input.
                        case 'd' -> delim = value.isEmpty() ? "\0" : value.substring( 0, 1 );
                        // -t is accepted, but no timeout is applied.
                        case 't' -> {
                        }
                        case 'n', 'N' -> count = number( "read", value );
                     }
                     // Setting k to the group's length ends it, because the value took the rest of
                     // the group.
                     k = a.length();
                  }
                  case 'a' -> throw new ShellError( "read: arrays are not supported (-a); read into variables", 2, false );
                  default -> throw new ShellError( "read: -" + a.charAt( k ) + ": invalid option", 2, false );
               }
         }
         else
            names.add( a );
      }
      String line = null;
      boolean complete = false;
      // The terminal is used only when standard input is not redirected, the IO is a terminal and
      // the shell has one. Pending output is flushed first so it appears before the prompt.
      if ( !io.in.provided && io.terminal && sh.terminal != null ) {
         sh.flushToTerminal();
         line = sh.terminal.readLine( prompt == null ? "" : prompt );
         complete = line != null;
      }
      else if ( !io.in.atEnd() ) {
         // Reads from the buffered input text and advances io.in.pos, so the next read or command
         // continues where this one stopped.
         var sb = new StringBuilder();
         while ( io.in.pos < io.in.text.length() ) {
            char c = io.in.text.charAt( io.in.pos++ );
            // A backslash that is the very last character has nothing to escape, so it falls
            // through and is kept as a literal.
            if ( !raw && c == '\\' && io.in.pos < io.in.text.length() ) {
               char e = io.in.text.charAt( io.in.pos++ );
               if ( e != '\n' )    // line continuation: the line goes on
                  sb.append( e );
               continue;
            }
            // The delimiter is consumed but is not included in the line.
            if ( c == delim.charAt( 0 ) ) {
               complete = true;
               break;
            }
            sb.append( c );
            // With -n 3 on "abcdef", the line is "abc" and the input position is left at 'd'.
            if ( count >= 0 && sb.length() >= count ) {
               complete = true;
               break;
            }
         }
         // If the text runs out before a delimiter, the variables are still set, but complete
         // stays false and the status is 1.
         line = sb.toString();
      }
      if ( names.isEmpty() ) {    // REPLY: whitespace is kept as it is
         sh.state.set( "REPLY", line == null ? "" : line );
         return complete ? 0 : 1;
      }
      // Each name takes a field; the last takes the rest, with IFS whitespace trimmed.
      String rest = line == null ? "" : line;
      // IFS comes from the expansion step, the same source used for word splitting.
      String ifs = sh.expansion.ifs();
      for ( int i = 0; i < names.size(); i++ ) {
         var name = names.get( i );
         // An invalid variable name throws a ShellError carrying status 1.
         if ( !Shell.isName( name ) )
            throw new ShellError( "read: `" + name + "': not a valid identifier", 1, false );
         // With IFS=":" and names a b c, the line "x::y" gives a="x", b="" and c="y". With the
         // default IFS and names a b, the line "  x  y  z " gives a="x" and b="y  z".
         rest = trimLeadingIfsWhite( rest, ifs );
         if ( i == names.size() - 1 ) {
            sh.state.set( name, trimTrailingIfsWhite( rest, ifs ) );
            break;
         }
         int k = 0;
         // A field ends at the first character of any kind that appears in IFS.
         while ( k < rest.length() && ifs.indexOf( rest.charAt( k ) ) < 0 )
            k++;
         sh.state.set( name, rest.substring( 0, k ) );
         rest = k < rest.length() ? rest.substring( k ) : "";
         rest = trimLeadingIfsWhite( rest, ifs );
         // After the whitespace, exactly one non-whitespace IFS character is dropped as the
         // separator, so two in a row leave an empty field between them.
         if ( !rest.isEmpty() && ifs.indexOf( rest.charAt( 0 ) ) >= 0 && !isWhite( rest.charAt( 0 ) ) )
            rest = rest.substring( 1 );
      }
      return complete ? 0 : 1;
   }

   /**
    * These three characters are the only ones treated as IFS whitespace.
    */
   private static boolean isWhite( char c ) {
      return c == ' ' || c == '\t' || c == '\n';
   }

   /**
    * Strips only characters that are both whitespace and in IFS. With IFS=":", leading spaces are
    * kept.
    */
   private static String trimLeadingIfsWhite( String s, String ifs ) {
      int i = 0;
      while ( i < s.length() && isWhite( s.charAt( i ) ) && ifs.indexOf( s.charAt( i ) ) >= 0 )
         i++;
      return s.substring( i );
   }

   /**
    * The trailing counterpart of trimLeadingIfsWhite, used on the last name's field.
    */
   private static String trimTrailingIfsWhite( String s, String ifs ) {
      int i = s.length();
      while ( i > 0 && isWhite( s.charAt( i - 1 ) ) && ifs.indexOf( s.charAt( i - 1 ) ) >= 0 )
         i--;
      return s.substring( 0, i );
   }

   // --- set: positional parameters and options ---

   private static int set( Shell sh, List<String> args, Shell.IO io ) {
      // With no arguments, every variable is printed as name=value, with the value passed through
      // Shell.quote.
      if ( args.isEmpty() ) {
         // All variables, in the traditional notation.
         var sb = new StringBuilder();
         for ( var e: sh.state.variables().entrySet() )
            sb.append( e.getKey() ).append( '=' ).append( Shell.quote( e.getValue() ) ).append( '\n' );
         io.out.write( sb.toString() );
         return 0;
      }
      for ( int i = 0; i < args.size(); i++ ) {
         var a = args.get( i );
         // Everything after `--` becomes the positional parameters, so a bare `set --` clears
         // them.
         if ( a.equals( "--" ) ) {
            sh.state.positional = new ArrayList<>( args.subList( i + 1, args.size() ) );
            return 0;
         }
         if ( a.equals( "-" ) ) {     // turn off x, the rest are positional parameters
            sh.state.xtrace = false;
            sh.state.positional = new ArrayList<>( args.subList( i + 1, args.size() ) );
            return 0;
         }
         // The first non-option word, or a lone '+', starts the positional parameters. For
         // example, `set -e a b` turns on errexit and sets positional [a, b].
         if ( !( a.startsWith( "-" ) || a.startsWith( "+" ) ) || a.length() <= 1 ) {
            sh.state.positional = new ArrayList<>( args.subList( i, args.size() ) );
            return 0;
         }
         // A leading '-' turns the options on and a leading '+' turns them off.
         boolean on = a.charAt( 0 ) == '-';
         for ( int k = 1; k < a.length(); k++ ) {
            char c = a.charAt( k );
            if ( c == 'o' ) {
               if ( i + 1 >= args.size() ) {
                  // `set -o` or `set +o` as the last word prints the option table instead of
                  // changing anything.
                  io.out.write( options( sh ) );
                  return 0;
               }
               // ++i consumes the option name, as in `set -o pipefail`. Any letters after 'o' in
               // the same group are still processed.
               if ( !setOption( sh, args.get( ++i ), on ) ) {
                  io.err.write( sh.prefix() + "set: " + args.get( i ) + ": invalid option name\n" );
                  return 2;
               }
            }
            else if ( !setFlag( sh, c, on ) ) {
               io.err.write( sh.prefix() + "set: " + a.charAt( 0 ) + c + ": invalid option\n" );
               return 2;
            }
         }
      }
      return 0;
   }


   /**
    * Only e, u, x and f change the state; the other listed letters are accepted without effect.
    * Returning false lets the caller report an invalid option. The flags are written to sh.state,
    * whichever state it holds at the moment.
    */
   static boolean setFlag( Shell sh, char c, boolean on ) {
      var st = sh.state;
      switch ( c ) {
         case 'e' -> st.errexit = on;
         case 'u' -> st.nounset = on;
         case 'x' -> st.xtrace = on;
         case 'f' -> st.noglob = on;
         case 'a', 'h', 'v', 'E', 'C', 'B', 'P', 'H', 'T' -> {
         }
         default -> {
            return false;
         }
      }
      return true;
   }


   /**
    * Five option names change the state and six more are accepted without effect. Any other name
    * returns false. Like setFlag, this writes to sh.state.
    */
   static boolean setOption( Shell sh, String name, boolean on ) {
      var st = sh.state;
      if ( name.equals( "errexit" ) ) {
         st.errexit = on;
         return true;
      }
      if ( name.equals( "nounset" ) ) {
         st.nounset = on;
         return true;
      }
      if ( name.equals( "xtrace" ) ) {
         st.xtrace = on;
         return true;
      }
      if ( name.equals( "noglob" ) ) {
         st.noglob = on;
         return true;
      }
      if ( name.equals( "pipefail" ) ) {
         st.pipefail = on;
         return true;
      }
      return name.equals( "posix" ) || name.equals( "noclobber" ) || name.equals( "verbose" )
         || name.equals( "allexport" ) || name.equals( "braceexpand" ) || name.equals( "hashall" );
   }


   /**
    * Always lists these five options in this order, each name padded to 15 columns and followed by
    * on or off.
    */
   private static String options( Shell sh ) {
      var sb = new StringBuilder();
      for ( String name: new String[]{ "errexit", "noglob", "nounset", "pipefail", "xtrace" } )
         sb.append( String.format( "%-15s %s%n", name, sh.option( name ) ? "on" : "off" ) );
      return sb.toString();
   }

   // --- declare / readonly / export / local ---

   /**
    * {@code declare} and its relatives; arrays are refused with a plain message.
    */
   private static int declare( Shell sh, String builtin, List<String> args, Shell.IO io,
                               boolean local, boolean export, boolean readonly ) {
      // The export, readonly and local parameters can be overridden by the flags parsed below.
      boolean print = false;
      boolean functions = false;
      boolean unexport = false;
      var names = new ArrayList<String>();
      // Flags are read only before the first name. The first `--` ends them without becoming a
      // name, but a later `--` is kept as a name.
      for ( var a: args )
         if ( names.isEmpty() && a.startsWith( "-" ) && a.length() > 1 && !a.equals( "--" ) ) {
            for ( int k = 1; k < a.length(); k++ )
               switch ( a.charAt( k ) ) {
                  case 'x' -> export = true;
                  case 'r' -> readonly = true;
                  // -g overrides local, so `declare -g x=1` inside a function assigns a global.
                  case 'g' -> local = false;
                  case 'p' -> print = true;
                  case 'n' -> {
                     // -n is accepted only by `export`, where it removes the export mark.
                     if ( !builtin.equals( "export" ) )
                        throw new ShellError( builtin + ": -n: invalid option", 2, false );
                     unexport = true;
                  }
                  // These flags are accepted, but no attribute is recorded for them.
                  case 'i', 'l', 'u', 't' -> {
                  }
                  case 'f', 'F' -> functions = true;
                  case 'a', 'A' -> throw new ShellError( builtin + ": arrays are not supported (-" + a.charAt( k ) + ")", 2, false );
                  default -> throw new ShellError( builtin + ": -" + a.charAt( k ) + ": invalid option", 2, false );
               }
         }
         else if ( !a.equals( "--" ) || !names.isEmpty() )
            names.add( a );
      // -f or -F prints the definitions of the named functions, or of all functions when no name
      // is given, in sorted order. Names without a function are skipped, and the status is still
      // 0.
      if ( functions ) {
         var sb = new StringBuilder();
         for ( String f: new TreeSet<>( names.isEmpty() ? sh.state.functions.keySet() : names ) ) {
            var def = sh.state.functions.get( f );
            if ( def != null )
               sb.append( def ).append( '\n' );
         }
         io.out.write( sb.toString() );
         return 0;
      }
      // Without names, or with -p, the variables are listed, filtered by the export and readonly
      // flags.
      if ( names.isEmpty() || print )
         return list( sh, names, io, export, readonly );
      int status = 0;
      for ( var a: names ) {
         // In `export PATH=/x`, the name is PATH and the value is /x. In `export FOO` the value is
         // null, and an existing value is kept.
         int eq = a.indexOf( '=' );
         var name = eq < 0 ? a : a.substring( 0, eq );
         var value = eq < 0 ? null : a.substring( eq + 1 );
         if ( !Shell.isName( name ) ) {
            io.err.write( sh.prefix() + builtin + ": `" + a + "': not a valid identifier\n" );
            status = 1;
            continue;
         }
         // A local is created even without a value, while a non-local assignment happens only when
         // a value was given.
         if ( local )
            sh.state.local( name, value );
         else if ( value != null )
            sh.state.set( name, value );
         var v = sh.state.lookup( name );
         // A name that has no variable yet, such as `export FOO` when FOO was never set, gets a
         // null-valued entry in globals so the flags have somewhere to live.
         if ( v == null ) {
            v = new ShellState.Var( null );
            sh.state.globals.put( name, v );
         }
         // Flags are applied after the value, so `declare -r x=1` assigns x before marking it
         // readonly.
         if ( export )
            v.exported = true;
         if ( unexport )
            v.exported = false;
         if ( readonly )
            v.readonly = true;
      }
      return status;
   }


   /**
    * Prints each matching variable as a `declare` line: the flags are x for exported and r for
    * readonly, or "--" for neither. For example, an exported readonly X holding a"b prints
    * `declare -xr X="a\"b"`.
    */
   private static int list( Shell sh, List<String> names, Shell.IO io,
                            boolean export, boolean readonly ) {
      var sb = new StringBuilder();
      for ( var e: sh.state.variables().entrySet() ) {
         var v = sh.state.lookup( e.getKey() );
         if ( export && !v.exported || readonly && !v.readonly )
            continue;
         if ( !names.isEmpty() && !names.contains( e.getKey() ) )
            continue;
         var flags = ( v.exported ? "x" : "" ) + ( v.readonly ? "r" : "" );
         sb.append( "declare" );
         sb.append( " -" ).append( flags.isEmpty() ? "-" : flags ).append( ' ' );
         sb.append( e.getKey() ).append( "=\"" ).append( e.getValue()
            .replace( "\\", "\\\\" ).replace( "\"", "\\\"" ) ).append( "\"\n" );
      }
      io.out.write( sb.toString() );
      return 0;
   }

   // --- sh / env ---

   /**
   * Runs {@code sh -c text}, {@code sh file} or a script given on standard input with its own
   * options; {@code -n} only checks the syntax. There is no interactive shell.
   */
   private static int sh( Shell sh, List<String> args, Shell.IO io ) {
      // A fresh ShellState that only collects the child shell's options; it is passed to
      // runShellText at the end.
      ShellState options = new ShellState();
      String command = null;
      boolean noExec = false;
      int i = 0;
      // Options are read until `--`, the first non-option word or a lone '-' or '+'. `i` is left
      // at the first non-option argument.
      while ( i < args.size() ) {
         var a = args.get( i );
         if ( a.equals( "--" ) ) {
            i++;
            break;
         }
         if ( a.startsWith( "--" ) ) {
            if ( a.equals( "--posix" ) || a.equals( "--norc" ) || a.equals( "--noprofile" ) ) {
               i++;
               continue;
            }
            io.err.write( sh.prefix() + "sh: " + a + ": invalid option\n" );
            return 2;
         }
         if ( !( a.startsWith( "-" ) || a.startsWith( "+" ) ) || a.length() < 2 )
            break;
         boolean on = a.charAt( 0 ) == '-';
         for ( int k = 1; k < a.length(); k++ ) {
            char c = a.charAt( k );
            // -c only switches on command mode. The text is the first non-option argument, not the
            // word after -c. For example, `sh -e -c 'echo $0' name a` gives text 'echo $0', arg0
            // "name" and positional [a].
            if ( c == 'c' )
               command = "";
            else if ( c == 'n' )
               noExec = true;
            else if ( c == 'o' ) {
               if ( i + 1 >= args.size() ) {
                  io.err.write( sh.prefix() + "sh: -o: option requires an argument\n" );
                  return 2;
               }
               // setOption writes to sh.state, so the state is swapped for `options` and restored
               // in `finally`. The calling shell's own options stay untouched even if an exception
               // is thrown.
               var saved = sh.state;
               sh.state = options;
               boolean known;
               try {
                  known = setOption( sh, args.get( ++i ), on );
               }
               finally {
                  sh.state = saved;
               }
               if ( !known ) {
                  io.err.write( sh.prefix() + "sh: " + args.get( i ) + ": invalid option name\n" );
                  return 2;
               }
            }
            else if ( c == 's' || c == 'l' || c == 'i' ) {    // positional parameters / login / forced interactive
            }
            else {
               // The same temporary swap as for -o, here for a single-letter flag.
               var saved = sh.state;
               sh.state = options;
               boolean known;
               try {
                  known = setFlag( sh, c, on );
               }
               finally {
                  sh.state = saved;
               }
               if ( !known ) {
                  io.err.write( sh.prefix() + "sh: -" + c + ": invalid option\n" );
                  return 2;
               }
            }
         }
         i++;
      }
      String text, arg0, source = null;
      List<String> positional;
      if ( command != null ) {    // sh -c command arg0 [arg...]
         if ( i >= args.size() ) {
            io.err.write( sh.prefix() + "sh: -c: option requires an argument\n" );
            return 2;
         }
         text = args.get( i );
         // When no name follows the command text, $0 defaults to "sh".
         arg0 = i + 1 < args.size() ? args.get( i + 1 ) : "sh";
         positional = i + 2 < args.size() ? args.subList( i + 2, args.size() ) : Collections.emptyList();
      }
      else if ( i < args.size() ) {    // sh script args...
         var file = args.get( i );
         FileInfo info;
         try {
            // A missing file or a directory gives 127, and a read failure gives 126. These
            // messages carry no shell prefix.
            info = sh.os.stat( sh.resolve( file ) );
            if ( info == null || info.isDirectory() ) {
               io.err.write( "sh: " + file + ": " + ( info == null ? "No such file or directory" : "Is a directory" ) + "\n" );
               return 127;
            }
            text = sh.os.readText( sh.resolve( file ) );
         }
         catch ( MachineException e ) {
            io.err.write( "sh: " + file + ": " + e.getMessage() + "\n" );
            return 126;
         }
         // The script's name serves both as $0 and as the source name passed to runShellText and
         // used in syntax errors.
         arg0 = source = file;
         positional = args.subList( i + 1, args.size() );
      }
      else {
         // Without -c or a file, standard input must be redirected. All of the remaining input is
         // consumed, so later reads find it at its end.
         if ( !io.in.provided ) {
            io.err.write( sh.prefix() + "sh: no interactive shell in a shell; run the commands directly, or sh -c '...', sh script\n" );
            return 2;
         }
         text = io.in.remaining();
         io.in.pos = io.in.text.length();
         positional = Collections.emptyList();
         arg0 = "sh";
      }
      if ( noExec ) {    // just check the syntax
         try {
            // With -n, the text is only parsed and never run. A syntax error is reported under the
            // file name, or under arg0 when there is no file.
            ShellParser.parse( text );
            return 0;
         }
         catch ( ShellSyntaxException e ) {
            io.err.write( ( source == null ? arg0 : source ) + ": " + e.describe() + "\n" );
            return 2;
         }
      }
      // The positional list is copied because it may be a subList view over args.
      return sh.runShellText( text, arg0, new ArrayList<>( positional ), io, source, options );
   }


   /**
    * Leading NAME=VALUE words and `-u NAME` pairs are collected, and the first other word starts
    * the command. -i and a lone '-' are refused with status 2.
    */
   private static int env( Shell sh, List<String> args, Shell.IO io ) {
      var vars = new LinkedHashMap<String, String>();
      var unset = new ArrayList<String>();
      int i = 0;
      while ( i < args.size() ) {
         var a = args.get( i );
         if ( a.equals( "-i" ) || a.equals( "--ignore-environment" ) || a.equals( "-" ) ) {
            io.err.write( sh.prefix() + "env: -i is not supported\n" );
            return 2;
         }
         if ( a.equals( "-u" ) && i + 1 < args.size() ) {
            unset.add( args.get( i + 1 ) );
            i += 2;
         }
         else if ( a.equals( "--" ) )
            i++;
         else {
            int eq = a.indexOf( '=' );
            // A word with no '=', or whose text before '=' is not a valid name, ends the
            // assignments and starts the command.
            if ( eq <= 0 || !Shell.isName( a.substring( 0, eq ) ) )
               break;
            vars.put( a.substring( 0, eq ), a.substring( eq + 1 ) );
            i++;
         }
      }
      var command = args.subList( i, args.size() );
      // The NAME=VALUE pairs are handed to withVariables together with the work below.
      return sh.withVariables( vars, () -> {
         // `-u` hides a variable by clearing its export mark. Only variables that were exported
         // are recorded, and the `finally` block marks exactly those as exported again.
         var hidden = new LinkedHashMap<String, ShellState.Var>();
         for ( var name: unset ) {
            var v = sh.state.lookup( name );
            if ( v != null && v.exported ) {
               hidden.put( name, v );
               v.exported = false;
            }
         }
         try {
            // With no command, the environment is printed, one NAME=value line per entry.
            if ( command.isEmpty() ) {
               var sb = new StringBuilder();
               for ( var e: sh.state.environment().entrySet() )
                  sb.append( e.getKey() ).append( '=' ).append( e.getValue() ).append( '\n' );
               io.out.write( sb.toString() );
               return 0;
            }
            String name = command.get( 0 );
            var rest = new ArrayList<>( command.subList( 1, command.size() ) );
            // Shell names go straight to sh(), so their options are parsed there; every other
            // command goes to runExternal.
            if ( Shell.isShell( name ) )
               return sh( sh, rest, io );
            return sh.runExternal( name, rest, io );
         }
         finally {
            for ( var v: hidden.values() )
               v.exported = true;
         }
      } );
   }

   // --- type, command ---

   private static String kind( Shell sh, String name ) {
      // Checked in this order: keyword, function, builtin (refused names count too), a command the
      // machine knows, then a path containing '/' that exists and is not a directory. Otherwise
      // the result is null, including when stat fails.
      if ( KEYWORDS.contains( name ) )
         return "keyword";
      if ( sh.state.functions.containsKey( name ) )
         return "function";
      if ( BUILTINS.containsKey( name ) || REFUSED.containsKey( name ) )
         return "builtin";
      if ( sh.os.getCommand( name ) != null )
         return "file";
      if ( name.indexOf( '/' ) >= 0 ) {
         try {
            var info = sh.os.stat( sh.resolve( name ) );
            return info == null || info.isDirectory() ? null : "file";
         }
         catch ( MachineException e ) {
            return null;
         }
      }
      return null;
   }


   /**
    * A name containing '/' is returned unchanged. Otherwise the result is BIN/name if that file
    * exists, else the bare name, including when stat fails.
    */
   private static String commandFile( Shell sh, String name ) {
      if ( name.indexOf( '/' ) >= 0 )
         return name;
      try {
         return sh.os.stat( SimulatedMachine.BIN + "/" + name ) != null ? SimulatedMachine.BIN + "/" + name : name;
      }
      catch ( MachineException e ) {
         return name;
      }
   }


   /**
    * With -t, only the kind is printed and "not found" messages are suppressed. The status is 1 if
    * any name was not found, and all output is written in one go at the end.
    */
   private static int type( Shell sh, List<String> args, Shell.IO io ) {
      boolean terse = false;
      int status = 0;
      var sb = new StringBuilder();
      for ( var a: args )
         if ( a.equals( "-t" ) )
            terse = true;
         else if ( a.startsWith( "-" ) && a.length() > 1 )
            ;    // other options are ignored
         else {
            var k = kind( sh, a );
            if ( k == null ) {
               if ( !terse )
                  io.err.write( sh.prefix() + "type: " + a + ": not found\n" );
               status = 1;
               continue;
            }
            if ( terse )
               sb.append( k ).append( '\n' );
            else if ( k.equals( "keyword" ) )
               sb.append( a ).append( " is a shell keyword\n" );
            else if ( k.equals( "function" ) )
               sb.append( a ).append( " is a function\n" );
            else if ( k.equals( "builtin" ) )
               sb.append( a ).append( " is a shell builtin\n" );
            else
               sb.append( a ).append( " is " ).append( commandFile( sh, a ) ).append( '\n' );
         }
      io.out.write( sb.toString() );
      return status;
   }


   private static int command( Shell sh, List<String> args, Shell.IO io ) {
      // Leading options are scanned by the letters they contain, so a combined -pv counts as -v.
      // `--` ends the scan.
      var a = new ArrayList<>( args );
      boolean describe = false;
      boolean verbose = false;
      while ( !a.isEmpty() && a.get( 0 ).startsWith( "-" ) && a.get( 0 ).length() > 1 ) {
         var option = a.remove( 0 );
         if ( option.equals( "--" ) )
            break;
         if ( option.contains( "v" ) )
            describe = true;
         if ( option.contains( "V" ) )
            verbose = true;
      }
      // `command` with nothing left to run does nothing and succeeds.
      if ( a.isEmpty() )
         return 0;
      if ( verbose )
         return type( sh, a, io );
      if ( describe ) {    // command -v: how the name would run, or nothing
         int status = 0;
         var sb = new StringBuilder();
         for ( String name: a ) {
            var k = kind( sh, name );
            if ( k == null ) {
               status = 1;
               continue;
            }
            // A file prints its path through commandFile; any other kind prints the name itself.
            sb.append( k.equals( "file" ) ? commandFile( sh, name ) : name ).append( '\n' );
         }
         io.out.write( sb.toString() );
         return status;
      }
      // otherwise run the command through the shell's dispatch
      return sh.dispatch( a, io, false );
   }

   // --- getopts ---

   /**
    * One step of option parsing, called in a loop: sets the variable to the next option and
    * OPTARG to its argument, and advances OPTIND. Returns 1 when the options are used up.
    */
   private static int getopts( Shell sh, List<String> args, Shell.IO io ) {
      // At least an option string and a variable name are needed; otherwise usage is printed and
      // the status is 2.
      if ( args.size() < 2 ) {
         io.err.write( sh.prefix() + "getopts: usage: getopts optstring name [arg ...]\n" );
         return 2;
      }
      String spec = args.get( 0 );
      String var = args.get( 1 );
      // Explicit arguments take the place of the positional parameters.
      var argv = args.size() > 2 ? args.subList( 2, args.size() ) : sh.state.positional;
      // A leading ':' selects silent mode: problems are reported through the variable and OPTARG
      // instead of on standard error.
      boolean silent = spec.startsWith( ":" );
      int optind;
      try {
         var v = sh.state.get( "OPTIND" );
         // An unset, empty or unparsable OPTIND counts as 1.
         optind = v == null || v.isEmpty() ? 1 : Integer.parseInt( v.trim() );
      }
      catch ( NumberFormatException e ) {
         optind = 1;
      }
      if ( optind < 1 )
         optind = 1;
      // The position inside a grouped argument such as -ab is reused only if OPTIND still equals
      // the value stored after the last call. If the script resets OPTIND, parsing starts again at
      // the beginning of an argument.
      int pos = sh.state.getoptsIndex == optind ? sh.state.getoptsPos : 0;
      // no arguments left
      if ( optind > argv.size() )
         return getoptsEnd( sh, var, optind );
      // Trace for spec "ab:" and arguments "-a -bval x": the first call gives a and OPTIND=2, the
      // second gives b with OPTARG=val and OPTIND=3, and the third hits "x" and ends with status
      // 1.
      var arg = argv.get( optind - 1 );
      if ( pos == 0 ) {    // start of a new argument
         if ( !arg.startsWith( "-" ) || arg.equals( "-" ) )
            return getoptsEnd( sh, var, optind );
         if ( arg.equals( "--" ) )
            return getoptsEnd( sh, var, optind + 1 );
         pos = 1;
      }
      char c = arg.charAt( pos++ );
      // ':' is never an option letter, because it marks arguments in the spec.
      int k = c == ':' ? -1 : spec.indexOf( c );
      String name = String.valueOf( c );
      // OPTARG is cleared on every call, so it never carries over from an earlier option.
      sh.state.unset( "OPTARG" );
      if ( k < 0 ) {
         name = "?";
         if ( silent )
            sh.state.set( "OPTARG", String.valueOf( c ) );
         else
            io.err.write( sh.state.arg0 + ": illegal option -- " + c + "\n" );
      }
      else if ( k + 1 < spec.length() && spec.charAt( k + 1 ) == ':' ) {    // takes an argument
         if ( pos < arg.length() ) {    // -oValue
            sh.state.set( "OPTARG", arg.substring( pos ) );
            pos = arg.length();
         }
         else if ( optind < argv.size() ) {    // -o Value
            // Because OPTIND is 1-based, argv.get(optind) is the word after the current one.
            // Adding 1 here and 1 below skips both words: for `-b val` at OPTIND 1, OPTIND becomes
            // 3.
            sh.state.set( "OPTARG", argv.get( optind ) );
            optind++;
            pos = arg.length();
         }
         else if ( silent ) {    // silent: report the missing argument with ':'
            name = ":";
            sh.state.set( "OPTARG", String.valueOf( c ) );
         }
         else {
            name = "?";
            io.err.write( sh.state.arg0 + ": option requires an argument -- " + c + "\n" );
         }
      }
      // Within a group such as -ab, OPTIND stays put and the position is saved, so the next call
      // reads 'b' from the same argument.
      if ( pos >= arg.length() ) {    // the group is used up
         optind++;
         pos = 0;
      }
      sh.state.set( var, name );
      sh.state.set( "OPTIND", String.valueOf( optind ) );
      sh.state.getoptsPos = pos;
      // The OPTIND value is stored so the next call can tell whether its saved position is still
      // valid.
      sh.state.getoptsIndex = optind;
      return 0;
   }


   /**
    * Sets the variable to "?", stores OPTIND and resets the position, then returns 1 to end the
    * loop. After `--`, the caller passes optind + 1 so OPTIND points past it.
    */
   private static int getoptsEnd( Shell sh, String var, int optind ) {
      sh.state.set( var, "?" );
      sh.state.set( "OPTIND", String.valueOf( optind ) );
      sh.state.getoptsPos = 0;
      return 1;
   }

}
