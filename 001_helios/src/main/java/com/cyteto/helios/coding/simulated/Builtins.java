/*
 * Implements the builtin commands of the simulated machine and registers each under its name with
 * a SimulatedMachine. Each command extends Base, which holds its name, summary and usage text, and
 * implements run(CommandContext). run reads the arguments from the context, parses flags with
 * Options, writes through ctx.print, println and error, and returns the exit status. The text
 * commands turn their operands into Input name and text pairs through inputs(), where no operand
 * or "-" stands for standard input. grep and find walk directories through the machine and print
 * found paths relative to the operand with display().
 */
package com.cyteto.helios.coding.simulated;

import com.cyteto.helios.coding.machine.Errno;
import com.cyteto.helios.coding.machine.FileInfo;
import com.cyteto.helios.coding.machine.Glob;
import com.cyteto.helios.coding.machine.GrepMatch;
import com.cyteto.helios.coding.machine.GrepResult;
import com.cyteto.helios.coding.machine.MachineException;
import com.cyteto.helios.coding.tools.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The builtin commands: the usual tools for reading, searching and changing
 * files.
 */
class Builtins {


  private Builtins() {
  }


  /**
   * Registers one instance per command name. "test" and "[" are two instances of the same class
   * under different names, and "true" and "false" are the same constant command with exit statuses
   * 0 and 1.
   */
  static void registerAll( SimulatedMachine os ) {

    // meta
    os.register( new Help() );

    // shell_builtins
    os.register( new Echo() );
    os.register( new Pwd() );
    os.register( new ShellCommands.Printf() );
    os.register( new ShellCommands.Test( "test" ) );
    os.register( new ShellCommands.Test( "[" ) );
    os.register( new ShellCommands.Constant( "true", "do nothing, successfully", 0 ) );
    os.register( new ShellCommands.Constant( "false", "do nothing, unsuccessfully", 1 ) );
    os.register( new ShellCommands.Printenv() );
    os.register( new ShellCommands.Basename() );
    os.register( new ShellCommands.Dirname() );
    os.register( new ShellCommands.Seq() );
    os.register( new ShellCommands.ShellCommand( "sh" ) );
    os.register( new ShellCommands.ShellCommand( "bash" ) );

    // text
    os.register( new Ls() );
    os.register( new Cat() );
    os.register( new Head() );
    os.register( new Tail() );
    os.register( new Wc() );
    os.register( new Sort() );
    os.register( new Uniq() );
    os.register( new Grep() );
    os.register( new Find() );

    // files
    os.register( new Rm() );

    // info
    os.register( new Whoami() );
    os.register( new Id() );
    os.register( new Man() );
    os.register( new Which() );

  }



  /** Common scaffolding for the builtins. */
  abstract static class Base implements Command {

    private final String name;
    private final String summary;
    private final String usage;


    /**
     * The summary is the one-line text in the help listing. The usage is printed, trimmed, by
     * "help <command>" and as the fallback of man.
     */
    Base( String name, String summary, String usage ) {
      this.name = name;
      this.summary = summary;
      this.usage = usage;
    }


    public String getName() {
      return name;
    }


    public String getSummary() {
      return summary;
    }


    public String getUsage() {
      return usage;
    }

  }



  /** One input of a command: a file of the machine, or standard input. */
  static class Input {

    /**
     * name is the operand as written, or "-" for standard input; head and tail print it in their
     * headers and wc after the counts. text is the whole content.
     */
    final String name;
    final String text;


    Input( String name, String text ) {
      this.name = name;
      this.text = text;
    }

  }



  /** The commands' operands as inputs; none means standard input. */
  static List<Input> inputs( CommandContext ctx, List<String> operands ) throws MachineException {
    List<Input> inputs = new ArrayList<>();
    // With no operands, standard input is the single input.
    if( operands.isEmpty() ) {
      inputs.add( new Input( "-", ctx.getStdin() ) );
    }
    else {
      for( String op : operands ) {
        if( op.equals( "-" ) ) {
          inputs.add( new Input( "-", ctx.getStdin() ) );
        }
        else {
          // A missing file fails here, before anything is printed. Every operand is read into the
          // list before the caller prints, so a bad later operand suppresses the output of the
          // earlier ones as well.
          FileInfo info = ctx.existing( op );
          if( info.isDirectory() ) {
            throw new MachineException( op + ": Is a directory" );
          }
          inputs.add( new Input( op, ctx.getMachine().readText( info.getPath() ) ) );
        }
      }
    }
    return inputs;
  }


  static void printLines( CommandContext ctx, List<String> lines ) {
    for( String line : lines ) ctx.println( line );
  }



  static class Help extends Base {

    Help() {
      super( "help", "list the commands, or show one command's usage", "help [command]\n" +
             "  Without argument: all commands. With one: its usage (same as <command> --help)." );
    }


    @Override
    public int run( CommandContext ctx ) throws MachineException {
      // Only the first argument is looked up; any further ones are ignored.
      if( !ctx.getArgs().isEmpty() ) {
        Command c = ctx.getMachine().getCommand( ctx.getArgs().get( 0 ) );
        if( c == null ) throw new MachineException( "no such command: " + ctx.getArgs().get( 0 ) );
        ctx.println( c.getUsage().trim() );
        return 0;
      }
      // width is the longest command name, so the summaries line up. With the names "ls" and
      // "grep", width is 4 and "ls" is padded to "ls  ".
      int width = 0;
      for( Command c : ctx.getMachine().getCommands() ) width = Math.max( width, c.getName().length() );
      ctx.println( "Commands:" );
      for( Command c : ctx.getMachine().getCommands() ) {
        StringBuilder name = new StringBuilder( c.getName() );
        while( name.length() < width ) name.append( ' ' );
        // Commands whose isMutating() is true are flagged so the listing shows which ones change
        // data.
        ctx.println( "  " + name + "  " + c.getSummary() + ( c.isMutating() ? "  [changes data]" : "" ) );
      }
      ctx.println( "" );
      ctx.println( "Shell builtins: " + String.join( " ", ShellBuiltins.names() ) );
      ctx.println( "" );
      ctx.println( "The shell is POSIX sh with the common bash extras: variables, $(...), $((...)), " +
                   "if/for/while/case, functions, [[ ]], wildcards, here-documents, scripts (sh file, #!/bin/sh). " +
                   "Not supported: background jobs (&), arrays, eval, trap." );
      ctx.println( "<command> --help shows a command's options; man hier the layout of this machine." );
      ctx.println( "The commands are also files in /usr/bin (which <command>)." );
      return 0;
    }

  }



  static class Echo extends Base {

    Echo() {
      super( "echo", "print the arguments", "echo [-n] [-e] [-E] [text...]\n" +
             "  -n  no trailing newline\n" +
             "  -e  interpret \\n \\t \\\\ \\c ... in the text\n" +
             "  -E  do not (default)" );
    }


    @Override
    public int run( CommandContext ctx ) throws MachineException {
      List<String> args = ctx.getArgs();
      boolean newline = true;
      boolean escapes = false;
      int i = 0;
      // Leading arguments are taken as flags only while they consist of n, e and E letters after a
      // single dash. "-x", "--" or a plain word ends flag parsing and is printed along with
      // everything after it.
      while( i < args.size() && args.get( i ).matches( "-[neE]+" ) ) {
        for( char c : args.get( i ).substring( 1 ).toCharArray() ) {
          if( c == 'n' ) newline = false;
          else escapes = c == 'e';
        }
        i++;
      }
      StringBuilder sb = new StringBuilder();
      for( int k = i; k < args.size(); k++ ) {
        // The remaining arguments are joined with single spaces.
        if( k > i ) sb.append( ' ' );
        sb.append( args.get( k ) );
      }
      String text = sb.toString();
      if( escapes ) {
        // stop is an out parameter that the escape expansion sets on \c. The trailing newline is
        // then dropped as well.
        boolean[] stop = new boolean[ 1 ];
        text = ShellCommands.Printf.escapes( text, true, stop );
        if( stop[ 0 ] ) newline = false;
      }
      ctx.print( newline ? text + "\n" : text );
      return 0;
    }

  }



  static class Cd extends Base {

    Cd() {
      super( "cd", "change the working directory for the rest of the command line", "cd [dir]\n" +
             "  Without dir: the home directory (~). Applies to the following commands of the " +
             "same line (cd x && ls); the next line starts in the working directory again." );
    }


    @Override
    public int run( CommandContext ctx ) throws MachineException {
      // With no argument, the target is the machine's home directory; extra arguments are ignored.
      String target = ctx.getArgs().isEmpty() ? ctx.getMachine().getHome() : ctx.getArgs().get( 0 );
      FileInfo info = ctx.existing( target );
      if( !info.isDirectory() ) throw new MachineException( Errno.ENOTDIR, target, null );
      // Only the context's working directory changes. The usage text states that this lasts for
      // the rest of the command line.
      ctx.setCwd( info.getPath() );
      return 0;
    }

  }



  static class Pwd extends Base {

    Pwd() {
      super( "pwd", "print the working directory", "pwd" );
    }


    @Override
    public int run( CommandContext ctx ) {
      ctx.println( ctx.getCwd() );
      return 0;
    }

  }



  static class Ls extends Base {

    Ls() {
      super( "ls", "list directory contents", "ls [-l] [-a] [path...]\n" +
             "  Directories are shown with a trailing /.\n" +
             "  -l  long format: mode (your rights), owner, size, name, and what the file is\n" +
             "  -a  also names starting with a dot (.schema.json and the like)\n" +
             "  (-1 and -F are accepted and change nothing)" );
    }


    @Override
    public int run( CommandContext ctx ) throws MachineException {
      // l and a change the output. 1 and F are accepted flags that are never consulted.
      Options o = new Options( "ls", ctx.getArgs(), "la1F", "", null, '\0' );
      List<String> paths = o.operands().isEmpty() ? Collections.singletonList( "." ) : o.operands();
      int status = 0;
      // A missing path is reported and gives status 2, but the remaining paths are still listed.
      for( int i = 0; i < paths.size(); i++ ) {
        String p = paths.get( i );
        FileInfo info;
        try {
          info = ctx.existing( p );
        }
        catch( MachineException e ) {
          ctx.error( e.getMessage() );
          status = 2;
          continue;
        }
        // A non-directory operand prints under the name as written, not its basename.
        if( !info.isDirectory() ) ctx.println( entry( info, p, o.has( 'l' ) ) );
        else {
          // Headers appear only when several paths are given, with a blank line before every
          // header except the first.
          if( paths.size() > 1 ) {
            if( i > 0 ) ctx.println( "" );
            ctx.println( p + ":" );
          }
          for( FileInfo child : ctx.getMachine().list( info.getPath() ) ) {
            String name = VirtualPaths.name( child.getPath() );
            // Names starting with a dot are hidden unless -a is given.
            if( name.startsWith( "." ) && !o.has( 'a' ) ) continue;
            ctx.println( entry( child, name, o.has( 'l' ) ) );
          }
        }
      }
      return status;
    }


    /**
     * Builds one listing line. Without -l, the line is the name, with a trailing slash for
     * directories.
     */
    private static String entry( FileInfo info, String name, boolean longFormat ) {
      String shown = info.isDirectory() ? name + "/" : name;
      if( !longFormat ) return shown;
      // Directories and negative sizes show "-" in place of a size.
      String size = !info.isDirectory() && info.getSize() >= 0 ? String.valueOf( info.getSize() ) : "-";
      StringBuilder sb = new StringBuilder( info.getModeString() ).append( ' ' );
      String owner = info.getOwner() != null ? info.getOwner() : "-";
      sb.append( owner );
      // The owner is left-aligned in 10 columns and the size right-aligned in 9. For owner "root"
      // and size 512, the line has "root" plus 6 spaces, then 6 spaces and "512".
      for( int i = owner.length(); i < 10; i++ ) sb.append( ' ' );
      for( int i = size.length(); i < 9; i++ ) sb.append( ' ' );
      sb.append( size ).append( "  " ).append( shown );
      // A non-blank caption is appended after "  # ", trimmed.
      if( info.getCaption() != null && !info.getCaption().trim().isEmpty() ) {
        sb.append( "  # " ).append( info.getCaption().trim() );
      }
      return sb.toString();
    }

  }



  static class Cat extends Base {

    Cat() {
      super( "cat", "print files or standard input", "cat [-n] [file...]\n  -n  number the lines" );
    }


    @Override
    public int run( CommandContext ctx ) throws MachineException {
      Options o = new Options( "cat", ctx.getArgs(), "n", "", null, '\0' );
      // n is shared by all inputs, so with -n the numbering continues from one file to the next.
      int n = 0;
      for( Input in : inputs( ctx, o.operands() ) ) {
        if( !o.has( 'n' ) ) {
          ctx.print( in.text );
          // The missing final newline is added so the next input starts on its own line. An empty
          // input prints nothing at all.
          if( !in.text.isEmpty() && !in.text.endsWith( "\n" ) ) ctx.print( "\n" );
        }
        else for( String line : Text.lines( in.text ) ) {
          // Each line gets its number right-aligned in 6 columns, then a tab.
          ctx.println( String.format( "%6d\t%s", ++n, line ) );
        }
      }
      return 0;
    }

  }



  static class Head extends Base {

    Head() {
      super( "head", "first lines of files or standard input", "head [-n N | -N] [file...]\n" +
             "  default 10 lines" );
    }


    @Override
    public int run( CommandContext ctx ) throws MachineException {
      // n takes a value and is also the option that a bare -N stands for, so "head -5" reads as
      // "-n 5".
      Options o = new Options( "head", ctx.getArgs(), "", "n", null, 'n' );
      int count = o.intValue( 'n', 10 );
      List<Input> inputs = inputs( ctx, o.operands() );
      for( int i = 0; i < inputs.size(); i++ ) {
        Input in = inputs.get( i );
        // With several inputs, each gets a "==> name <==" header, with a blank line before all but
        // the first.
        if( inputs.size() > 1 ) ctx.println( ( i > 0 ? "\n" : "" ) + "==> " + in.name + " <==" );
        String[] lines = Text.lines( in.text );
        // The count is clamped to the range from 0 to the line count. 10 on a 3-line input prints
        // all 3 lines; a negative count prints nothing.
        printLines( ctx, Arrays.asList( lines ).subList( 0, Math.max( 0, Math.min( count, lines.length ) ) ) );
      }
      return 0;
    }

  }



  static class Tail extends Base {

    Tail() {
      super( "tail", "last lines of files or standard input", "tail [-n N | -N | -n +N] [file...]\n" +
             "  default 10 lines; +N starts at line N" );
    }


    @Override
    public int run( CommandContext ctx ) throws MachineException {
      Options o = new Options( "tail", ctx.getArgs(), "", "n", null, 'n' );
      String v = o.value( 'n' );
      // A leading "+" switches from "the last N lines" to "from line N on".
      boolean fromLine = v != null && v.trim().startsWith( "+" );
      int count;
      try {
        // Every "+" is removed before parsing, so "+3" gives 3. Anything non-numeric is an error.
        count = v == null ? 10 : Integer.parseInt( v.trim().replace( "+", "" ) );
      }
      catch( NumberFormatException e ) {
        throw new MachineException( "-n needs a number, got '" + v + "'" );
      }
      List<Input> inputs = inputs( ctx, o.operands() );
      for( int i = 0; i < inputs.size(); i++ ) {
        Input in = inputs.get( i );
        if( inputs.size() > 1 ) ctx.println( ( i > 0 ? "\n" : "" ) + "==> " + in.name + " <==" );
        List<String> lines = Arrays.asList( Text.lines( in.text ) );
        // From line N starts at index N-1: "+3" prints from the third line, and "+0" or "+1"
        // prints everything. Otherwise, 5 lines with a count of 2 start at index 3, the last two
        // lines.
        int from = fromLine ? Math.max( 0, count - 1 ) : Math.max( 0, lines.size() - count );
        // A start past the end (a large +N, or a negative count) clamps to an empty tail.
        printLines( ctx, lines.subList( Math.min( from, lines.size() ), lines.size() ) );
      }
      return 0;
    }

  }



  static class Wc extends Base {

    Wc() {
      super( "wc", "count lines, words and characters", "wc [-l] [-w] [-c] [file...]\n" +
             "  without options all three; -m is accepted as -c" );
    }


    @Override
    public int run( CommandContext ctx ) throws MachineException {
      Options o = new Options( "wc", ctx.getArgs(), "lwcm", "", null, '\0' );
      // Without any of the flags, all three counts are printed.
      boolean all = !o.has( 'l' ) && !o.has( 'w' ) && !o.has( 'c' ) && !o.has( 'm' );
      long tl = 0, tw = 0, tc = 0;
      List<Input> inputs = inputs( ctx, o.operands() );
      for( Input in : inputs ) {
        long l = Text.lines( in.text ).length;
        // Words are runs of non-whitespace after trimming: "a  b\n" gives 2, and a blank text
        // gives 0.
        long w = in.text.trim().isEmpty() ? 0 : in.text.trim().split( "\\s+" ).length;
        // The character count is the Java string length, in UTF-16 units, not bytes.
        long c = in.text.length();
        tl += l; tw += w; tc += c;
        // Standard input prints its counts without a name.
        ctx.println( counts( o, all, l, w, c ) + ( in.name.equals( "-" ) ? "" : " " + in.name ) );
      }
      // The total line appears only when there is more than one input.
      if( inputs.size() > 1 ) ctx.println( counts( o, all, tl, tw, tc ) + " total" );
      return 0;
    }


    /**
     * Joins the selected counts in the fixed order lines, words, characters, separated by single
     * spaces. -m selects the same character count as -c.
     */
    private static String counts( Options o, boolean all, long l, long w, long c ) {
      StringBuilder sb = new StringBuilder();
      if( all || o.has( 'l' ) ) sb.append( l );
      if( all || o.has( 'w' ) ) sb.append( sb.length() > 0 ? " " : "" ).append( w );
      if( all || o.has( 'c' ) || o.has( 'm' ) ) sb.append( sb.length() > 0 ? " " : "" ).append( c );
      return sb.toString();
    }

  }



  static class Sort extends Base {

    Sort() {
      super( "sort", "sort lines", "sort [-r] [-n] [-u] [-f] [file...]\n" +
             "  -r reverse, -n numeric, -u unique, -f ignore case" );
    }


    @Override
    public int run( final CommandContext ctx ) throws MachineException {
      final Options o = new Options( "sort", ctx.getArgs(), "rnuf", "", null, '\0' );
      List<String> lines = new ArrayList<>();
      // All inputs are merged into one list before sorting.
      for( Input in : inputs( ctx, o.operands() ) ) lines.addAll( Arrays.asList( Text.lines( in.text ) ) );
      Comparator<String> cmp = new Comparator<String>() {
        public int compare( String a, String b ) {
          if( o.has( 'n' ) ) {
            // With -n, lines compare by their leading number first. Equal numbers fall back to the
            // text comparison, so "01" and "1" stay distinct.
            int c = Double.compare( number( a ), number( b ) );
            if( c != 0 ) return c;
          }
          return o.has( 'f' ) ? a.compareToIgnoreCase( b ) : a.compareTo( b );
        }
      };
      // Collections.sort is stable. -r reverses the whole comparator, including the text
      // tie-break.
      Collections.sort( lines, o.has( 'r' ) ? Collections.reverseOrder( cmp ) : cmp );
      String previous = null;
      for( String line : lines ) {
        // -u skips a line that compares equal to the last printed one under the same comparator.
        // With -f, "Apple" and "apple" collapse to whichever sorted first.
        if( o.has( 'u' ) && previous != null && cmp.compare( previous, line ) == 0 ) continue;
        ctx.println( line );
        previous = line;
      }
      return 0;
    }


    /**
     * Reads an optional minus sign, digits and an optional fraction after leading whitespace: "
     * 12.5kg" gives 12.5. A line without a leading number counts as 0, so "abc" sorts with the
     * zeros.
     */
    private static double number( String s ) {
      Matcher m = Pattern.compile( "^\\s*(-?\\d+(\\.\\d+)?)" ).matcher( s );
      return m.find() ? Double.parseDouble( m.group( 1 ) ) : 0;
    }

  }



  static class Uniq extends Base {

    Uniq() {
      super( "uniq", "collapse adjacent equal lines", "uniq [-c] [file]\n" +
             "  -c  prefix lines with their count" );
    }


    @Override
    public int run( CommandContext ctx ) throws MachineException {
      Options o = new Options( "uniq", ctx.getArgs(), "c", "", null, '\0' );
      // previous and count carry across inputs, so equal lines at the end of one input and the
      // start of the next form one run.
      String previous = null;
      int count = 0;
      for( Input in : inputs( ctx, o.operands() ) ) {
        for( String line : Text.lines( in.text ) ) {
          // Lines compare exactly, case included. A change of line prints the finished run.
          if( line.equals( previous ) ) count++;
          else {
            if( previous != null ) emit( ctx, o, previous, count );
            previous = line;
            count = 1;
          }
        }
      }
      // Prints the last run. An empty input leaves previous null and prints nothing.
      if( previous != null ) emit( ctx, o, previous, count );
      return 0;
    }


    private static void emit( CommandContext ctx, Options o, String line, int count ) {
      // With -c, the run length is right-aligned in 7 columns before the line.
      ctx.println( o.has( 'c' ) ? String.format( "%7d %s", count, line ) : line );
    }

  }



  static class Grep extends Base {

    /**
     * Caps how many matching lines a delegated recursive search returns.
     */
    static final int RECURSIVE_LIMIT = 10000;


    Grep() {
      super( "grep", "search lines matching a regular expression", "grep [options] PATTERN [path...]\n" +
             "  PATTERN is a Java regular expression (like grep -E).\n" +
             "  -i ignore case    -v invert          -n line numbers   -c count per file\n" +
             "  -l file names     -o only the match  -w whole words    -F fixed string\n" +
             "  -r/-R directories recursively        -h/-H without/with file names\n" +
             "  -e PATTERN        --include=GLOB (with -r)   -E accepted, changes nothing\n" +
             "  Without path: standard input, or the working directory with -r." );
    }


    @Override
    public int run( CommandContext ctx ) throws MachineException {
      // s suppresses the error messages for missing paths and directories, but not the resulting
      // exit status.
      Options o = new Options( "grep", ctx.getArgs(), "ivnclowFrRhHEs", "e", new String[] { "include" }, '\0' );
      List<String> operands = new ArrayList<>( o.operands() );
      String patternText = o.value( 'e' );
      if( patternText == null ) {
        if( operands.isEmpty() ) throw new MachineException( "no pattern; see grep --help" );
        // Without -e, the first operand is the pattern and the rest are paths.
        patternText = operands.remove( 0 );
      }
      boolean recursive = o.has( 'r' ) || o.has( 'R' );
      String regex = o.has( 'F' ) ? Pattern.quote( patternText ) : patternText;
      // The non-capturing group keeps an alternation inside the word boundaries: "a|b" becomes
      // \b(?:a|b)\b.
      if( o.has( 'w' ) ) regex = "\\b(?:" + regex + ")\\b";
      boolean ignoreCase = o.has( 'i' );
      Pattern pattern;
      try {
        // UNICODE_CASE extends case-insensitive matching beyond ASCII letters.
        pattern = Pattern.compile( regex, ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0 );
      }
      catch( PatternSyntaxException e ) {
        throw new MachineException( "invalid regular expression: " + e.getDescription() );
      }
      String include = o.longValue( "include" );
      // With no path, -r without standard input searches the working directory; otherwise standard
      // input is searched.
      if( operands.isEmpty() ) operands.add( recursive && !ctx.hasStdin() ? "." : "-" );
      // File names are shown for -H, for -r and for several paths, unless -h is given.
      boolean names = !o.has( 'h' ) && ( o.has( 'H' ) || recursive || operands.size() > 1 );
      int selected = 0;
      boolean errors = false;
      for( String op : operands ) {
        if( op.equals( "-" ) ) {
          selected += match( ctx, o, pattern, names ? "(standard input)" : null, ctx.getStdin() );
          continue;
        }
        FileInfo info;
        try {
          info = ctx.existing( op );
        }
        catch( MachineException e ) {
          if( !o.has( 's' ) ) ctx.error( e.getMessage() );
          errors = true;
          continue;
        }
        if( !info.isDirectory() ) {
          selected += match( ctx, o, pattern, names ? op : null, ctx.getMachine().readText( info.getPath() ) );
        }
        else if( !recursive ) {
          if( !o.has( 's' ) ) ctx.error( op + ": Is a directory (use -r)" );
          errors = true;
        }
        else {
          // The simple -r searches (name plus line) are delegated to the
          // machine instead of reading every file here.
          boolean simple = !o.has( 'v' ) && !o.has( 'c' ) && !o.has( 'l' ) && !o.has( 'o' );
          if( simple ) {
            // The regex string is passed instead of the compiled pattern, so -F and -w already
            // apply to the machine's search, and ignoreCase is passed alongside it.
            GrepResult r = ctx.getMachine().grep( regex, ignoreCase, info.getPath(), include, RECURSIVE_LIMIT );
            for( GrepMatch m : r.getMatches() ) {
              ctx.println( prefix( names ? display( op, info.getPath(), m.getPath() ) : null,
                                   o.has( 'n' ) ? m.getLine() : -1 ) + m.getText() );
            }
            // When the total exceeds the returned matches, only the first RECURSIVE_LIMIT lines
            // were printed. The warning says so, but the full total still counts as selected.
            if( r.getTotalMatches() > r.getMatches().size() ) {
              ctx.error( "more than " + RECURSIVE_LIMIT + " matching lines; narrow the search" );
            }
            selected += r.getTotalMatches();
          }
          else {
            // The include glob applies to each file's path relative to the searched directory, not
            // to its basename.
            Glob glob = include != null ? new Glob( include ) : null;
            for( FileInfo f : ctx.getMachine().walkFiles( info.getPath() ) ) {
              if( glob != null && !glob.matches( VirtualPaths.relative( info.getPath(), f.getPath() ) ) ) continue;
              selected += match( ctx, o, pattern, names ? display( op, info.getPath(), f.getPath() ) : null,
                                 ctx.getMachine().readText( f.getPath() ) );
            }
          }
        }
      }
      // Any selected line gives 0, even if some paths failed. Otherwise 2 when a path failed, and
      // 1 when nothing matched.
      return selected > 0 ? 0 : errors ? 2 : 1;
    }


    /**
     * Prints the selected lines of one text, labelled with name when it is not null, and returns
     * how many lines were selected.
     */
    private static int match( CommandContext ctx, Options o, Pattern pattern, String name, String text ) {
      String[] lines = Text.lines( text );
      int selected = 0;
      for( int i = 0; i < lines.length; i++ ) {
        Matcher m = pattern.matcher( lines[ i ] );
        boolean found = m.find();
        // A line is selected when it matches, or, under -v, when it does not.
        if( found != o.has( 'v' ) ) {
          selected++;
          if( !o.has( 'c' ) && !o.has( 'l' ) ) {
            // -o prints every match in the line on its own line. Combined with -v, the selected
            // lines have no match, so the whole line is printed.
            if( o.has( 'o' ) && !o.has( 'v' ) ) {
              do {
                ctx.println( prefix( name, o.has( 'n' ) ? i + 1 : -1 ) + m.group() );
              } while( m.find() );
            }
            else ctx.println( prefix( name, o.has( 'n' ) ? i + 1 : -1 ) + lines[ i ] );
          }
        }
      }
      // -l prints the name once if any line was selected. -c always prints the count, 0 included,
      // as a bare number when there is no name.
      if( o.has( 'l' ) ) {
        if( selected > 0 ) ctx.println( name != null ? name : "(standard input)" );
      }
      else if( o.has( 'c' ) ) {
        ctx.println( ( name != null ? name + ":" : "" ) + selected );
      }
      return selected;
    }


    private static String prefix( String name, int line ) {
      StringBuilder sb = new StringBuilder();
      if( name != null ) sb.append( name ).append( ':' );
      if( line > 0 ) sb.append( line ).append( ':' );
      return sb.toString();
    }

  }



  static class Find extends Base {

    Find() {
      super( "find", "find files and directories", "find [path...] [-name GLOB] [-iname GLOB] [-path GLOB] " +
             "[-type f|d] [-maxdepth N]\n" +
             "  Tests are combined with AND. Quote the globs: find . -name '*.md'\n" +
             "  -exec, -o, -not and time or size tests are not supported." );
    }


    @Override
    public int run( CommandContext ctx ) throws MachineException {
      List<String> args = ctx.getArgs();
      List<String> paths = new ArrayList<>();
      int i = 0;
      while( i < args.size() && !args.get( i ).startsWith( "-" ) ) paths.add( args.get( i++ ) );
      if( paths.isEmpty() ) paths.add( "." );
      String name = null, iname = null, pathGlob = null, type = null;
      int maxDepth = Integer.MAX_VALUE;
      while( i < args.size() ) {
        String test = args.get( i++ );
        // Every test takes exactly one value; a trailing test without one is an error.
        if( i >= args.size() ) throw new MachineException( test + " needs a value; see find --help" );
        String value = args.get( i++ );
        if( test.equals( "-name" ) ) name = value;
        else if( test.equals( "-iname" ) ) iname = value.toLowerCase();
        else if( test.equals( "-path" ) || test.equals( "-wholename" ) ) pathGlob = value;
        else if( test.equals( "-type" ) ) {
          if( !value.equals( "f" ) && !value.equals( "d" ) ) throw new MachineException( "-type supports f and d" );
          type = value;
        }
        else if( test.equals( "-maxdepth" ) ) {
          try {
            maxDepth = Integer.parseInt( value );
          }
          catch( NumberFormatException e ) {
            throw new MachineException( "-maxdepth needs a number" );
          }
        }
        else throw new MachineException( test + " is not supported; see find --help" );
      }
      Glob nameGlob = name != null ? new Glob( name ) : null;
      Glob inameGlob = iname != null ? new Glob( iname ) : null;
      Pattern pathPattern = pathGlob != null
          ? Pattern.compile( Glob.toRegex( pathGlob ).replace( "[^/]*", ".*" ) ) : null;
      int status = 0;
      for( String p : paths ) {
        FileInfo start;
        try {
          start = ctx.existing( p );
        }
        catch( MachineException e ) {
          ctx.error( e.getMessage() );
          status = 1;
          continue;
        }
        List<FileInfo> entries = new ArrayList<>();
        entries.add( start );
        // The start is depth 0 and its children depth 1. -maxdepth 0 prints only the start, and
        // -maxdepth 1 adds its direct children.
        if( start.isDirectory() ) collect( ctx.getMachine(), start.getPath(), 1, maxDepth, entries );
        // The start itself goes through the same filters as every other entry, so "-type f" hides
        // a start directory.
        for( FileInfo e : entries ) {
          // Entries print relative to the operand as written: "." yields "." and then "./sub/x".
          String shown = display( p, start.getPath(), e.getPath() );
          String base = VirtualPaths.name( e.getPath() );
          // e.isDirectory() must equal whether "d" was asked for, so "f" keeps only
          // non-directories.
          if( type != null && ( e.isDirectory() != type.equals( "d" ) ) ) continue;
          if( nameGlob != null && !nameGlob.matches( base ) ) continue;
          if( inameGlob != null && !inameGlob.matches( base.toLowerCase() ) ) continue;
          if( pathPattern != null && !pathPattern.matcher( shown ).matches() ) continue;
          ctx.println( shown );
        }
      }
      // 1 if any start path was missing, else 0, whether or not anything matched.
      return status;
    }


    /**
     * Collects entries depth-first, each directory's children right after it.
     */
    private static void collect( SimulatedMachine os, String dir, int depth, int maxDepth,
                                  List<FileInfo> out ) throws MachineException {
      if( depth > maxDepth ) return;
      for( FileInfo child : os.list( dir ) ) {
        out.add( child );
        // Too many entries throw out of run and end the whole command, not just this start path.
        if( out.size() > SimulatedMachine.MAX_WALK ) {
          throw new MachineException( "more than " + SimulatedMachine.MAX_WALK + " entries; search a narrower directory" );
        }
        if( child.isDirectory() ) collect( os, child.getPath(), depth + 1, maxDepth, out );
      }
    }

  }



  static class Rm extends Base {

    Rm() {
      super( "rm", "delete files", "rm [-f] file...\n" +
             "  Deletes files, never directories. -f: no error for missing files." );
    }


    @Override
    public boolean isMutating() {
      return true;
    }


    @Override
    public int run( CommandContext ctx ) throws MachineException {
      Options o = new Options( "rm", ctx.getArgs(), "f", "", null, '\0' );
      // rm with no operands is an EINVAL error before anything is deleted.
      if( o.operands().isEmpty() ) throw new MachineException( Errno.EINVAL, null, "missing operand; see rm --help" );
      int status = 0;
      for( String p : o.operands() ) {
        try {
          ctx.getMachine().delete( ctx.resolve( p ) );
        }
        catch( MachineException e ) {
          // -f silences only missing files (ENOENT). Other failures are still reported, and status
          // becomes 1 while the remaining operands are processed.
          if( o.has( 'f' ) && e.getErrno() == Errno.ENOENT ) continue;
          ctx.error( e.getMessage() );
          status = 1;
        }
      }
      return status;
    }

  }



  static class Whoami extends Base {

    Whoami() {
      super( "whoami", "print your user name", "whoami" );
    }


    @Override
    public int run( CommandContext ctx ) {
      String user = ctx.getMachine().getUser();
      // A machine without a user name prints "unknown".
      ctx.println( user != null ? user : "unknown" );
      return 0;
    }

  }



  static class Which extends Base {

    Which() {
      super( "which", "show the file of a command", "which command...\n" +
             "  Prints /usr/bin/<command> for each command this machine has; exit 1 if one is missing." );
    }


    @Override
    public int run( CommandContext ctx ) throws MachineException {
      List<String> args = ctx.getArgs();
      if( args.isEmpty() ) throw new MachineException( Errno.EINVAL, null, "which command? e.g. which ls" );
      int status = 0;
      for( String name : args ) {
        String file = SimulatedMachine.BIN + "/" + name;
        // Names containing a slash, and names that are not commands, print nothing and set status
        // 1. The others are still printed.
        if( name.indexOf( '/' ) < 0 && ctx.getMachine().getCommand( name ) != null ) {
          // The /usr/bin path is printed only if that file exists; otherwise the bare name.
          ctx.println( ctx.getMachine().stat( file ) != null ? file : name );
        }
        else status = 1;
      }
      return status;
    }

  }



  static class Id extends Base {

    Id() {
      super( "id", "print your user name and groups", "id\n" +
             "  The groups decide what you may read and change." );
    }


    @Override
    public int run( CommandContext ctx ) {
      String user = ctx.getMachine().getUser();
      StringBuilder sb = new StringBuilder( "uid=" ).append( user != null ? user : "unknown" );
      List<String> groups = ctx.getMachine().getGroups();
      if( !groups.isEmpty() ) {
        sb.append( " groups=" );
        // Groups are comma-joined and the part is left out when there are none, as in "uid=u
        // groups=a,b".
        for( int i = 0; i < groups.size(); i++ ) sb.append( i > 0 ? "," : "" ).append( groups.get( i ) );
      }
      ctx.println( sb.toString() );
      return 0;
    }

  }



  static class Man extends Base {

    /**
     * The order in which sections are tried when none is given.
     */
    static final String[] SECTIONS = { "1", "7", "5", "8", "2", "3", "4", "6" };


    Man() {
      super( "man", "show a manual page (man hier: the layout of this machine)", "man [section] name\n" +
             "  Looks in /usr/share/man/man<section>/<name>.<section>, then\n" +
             "  /usr/share/doc/<name>/README.md and /usr/share/doc/<name>.md.\n" +
             "  For commands, <command> --help says the same." );
    }


    @Override
    public int run( CommandContext ctx ) throws MachineException {
      List<String> args = ctx.getArgs();
      if( args.isEmpty() ) throw new MachineException( Errno.EINVAL, null, "what manual page do you want? e.g. man hier" );
      // The last argument is the page name. With two or more arguments the first is the section,
      // and any in between are ignored.
      String name = args.get( args.size() - 1 );
      List<String> candidates = new ArrayList<>();
      if( args.size() > 1 ) {
        candidates.add( "/usr/share/man/man" + args.get( 0 ) + "/" + name + "." + args.get( 0 ) );
      }
      else {
        for( String sec : SECTIONS ) {
          candidates.add( "/usr/share/man/man" + sec + "/" + name + "." + sec );
        }
      }
      candidates.add( "/usr/share/doc/" + name + "/README.md" );
      candidates.add( "/usr/share/doc/" + name + ".md" );
      for( String c : candidates ) {
        FileInfo info = ctx.getMachine().stat( c );
        // The first candidate that exists and is not a directory wins, and a trailing newline is
        // added if missing.
        if( info != null && !info.isDirectory() ) {
          String text = ctx.getMachine().readText( c );
          ctx.print( text.endsWith( "\n" ) ? text : text + "\n" );
          return 0;
        }
      }
      // Without a page, a command's usage text serves as its manual.
      Command command = ctx.getMachine().getCommand( name );
      if( command != null ) {
        ctx.println( command.getUsage().trim() );
        return 0;
      }
      ctx.error( "no manual entry for " + name );
      // Exit status 16 when neither a page nor a command is found.
      return 16;
    }

  }


  // ----- shared helpers ------------------------------------------------------


  /**
   * How a file found under an operand prints: the operand as it was written,
   * followed by the file's path relative to it.
   */
  static String display( String operand, String operandAbs, String fileAbs ) {
    // An empty relative path means the file is the operand itself. If the relative path is
    // "a/b.txt", operand "src" and operand "src/" both give "src/a/b.txt", without a doubled
    // slash.
    String rel = VirtualPaths.relative( operandAbs, fileAbs );
    if( rel.isEmpty() ) return operand;
    return operand.endsWith( "/" ) ? operand + rel : operand + "/" + rel;
  }

}
