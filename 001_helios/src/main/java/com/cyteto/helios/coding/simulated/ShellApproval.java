package com.cyteto.helios.coding.simulated;

import com.cyteto.helios.coding.machine.FileInfo;
import com.cyteto.helios.coding.machine.MachineException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Whether a command line does anything that changes the machine. Files
 * written are changes, whatever writes them; mutating commands are changes;
 * commands whose name is not literal are changes; cd is, when a script is run
 * by a relative path; and a script changes as much as its parts do - the
 * files behind ./ among them, each looked through once run directly and once
 * read by sh or source.
 */
final class ShellApproval {

  /** The files one approval may look through - beyond that the line counts as a change. */
  private static final int MAX_FILES = 50;

  private final SimulatedMachine os;

  /**
   * Absolute paths already looked through, those run directly apart from those read by sh or
   * source. A script that sources itself, or two that source each other, is read once, which ends
   * the recursion.
   */
  private final Set<String> visited = new HashSet<>();

  private boolean changes;

  private boolean cd;

  /** Whether a script was named by a relative path - only then is a cd a reason to ask. */
  private boolean relativeScript;


  private ShellApproval( SimulatedMachine os ) {
    this.os = os;
  }


  /**
   * Whether the text changes the machine. Text that does not parse is not
   * considered a change.
   *
   * @param os the machine, read-only
   * @param text the text to run
   *
   * @return whether the user is asked before it runs
   */
  static boolean changes( SimulatedMachine os, String text ) {

    ShellNode.Script script;
    try {
      script = ShellParser.parse( text );
    } catch( ShellSyntaxException e ) {
      return false;
    }

    // A fresh instance per call, so the visited set and flags are never shared between lines.
    ShellApproval a = new ShellApproval( os );
    a.script( script );
    // && binds tighter than ||. A cd alone is no change, but files are resolved against the
    // current directory before anything runs: in "cd /tmp; ./x" the file looked through is not the
    // one that would run.
    return a.changes || a.cd && a.relativeScript;
  }


  private void script( ShellNode.Script s ) {
    for( ShellNode.AndOr a : s.items ) {
      for( ShellNode.Pipeline p : a.pipelines ) {
        for( ShellNode.CommandNode c : p.commands ) {
          command( c );
        }
      }
    }
  }


  private void command( ShellNode.CommandNode c ) {

    // Redirects are checked for every kind of command, groups and loops included.
    for( ShellNode.Redirect r : c.redirects ) {
      redirect( r );
    }

    if( c instanceof ShellNode.Simple ) {
      simple( (ShellNode.Simple)c );
    } else if( c instanceof ShellNode.Group ) {
      script( ((ShellNode.Group)c).body );
    } else if( c instanceof ShellNode.Subshell ) {
      script( ((ShellNode.Subshell)c).body );
    } else if( c instanceof ShellNode.If ) {
      ShellNode.If i = (ShellNode.If)c;
      // Every condition and every branch counts, whichever would actually run.
      for( ShellNode.Script s : i.conditions ) {
        script( s );
      }
      for( ShellNode.Script s : i.bodies ) {
        script( s );
      }
      if( i.elseBody != null ) {
        script( i.elseBody );
      }
    } else if( c instanceof ShellNode.Loop ) {
      script( ((ShellNode.Loop)c).condition );
      script( ((ShellNode.Loop)c).body );
    } else if( c instanceof ShellNode.For ) {
      ShellNode.For f = (ShellNode.For)c;
      if( f.words != null ) {
        for( ShellNode.Word w : f.words ) {
          word( w );
        }
      }
      script( f.body );
    } else if( c instanceof ShellNode.ArithFor ) {
      ShellNode.ArithFor f = (ShellNode.ArithFor)c;
      word( f.init );
      word( f.condition );
      word( f.step );
      script( f.body );
    } else if( c instanceof ShellNode.Case ) {
      ShellNode.Case k = (ShellNode.Case)c;
      word( k.word );
      for( ShellNode.CaseItem item : k.items ) {
        for( ShellNode.Word w : item.patterns ) {
          word( w );
        }
        script( item.body );
      }
    } else if( c instanceof ShellNode.FunctionDef ) {
      command( ((ShellNode.FunctionDef)c).body );
    } else if( c instanceof ShellNode.Arith ) {
      word( ((ShellNode.Arith)c).expr );
    } else if( c instanceof ShellNode.Cond ) {
      cond( ((ShellNode.Cond)c).expr );
    }
  }


  private void cond( ShellNode.CondExpr e ) {
    if( e instanceof ShellNode.CondLogical ) {
      cond( ((ShellNode.CondLogical)e).left );
      cond( ((ShellNode.CondLogical)e).right );
    } else if( e instanceof ShellNode.CondNot ) {
      cond( ((ShellNode.CondNot)e).expr );
    } else if( e instanceof ShellNode.CondUnary ) {
      word( ((ShellNode.CondUnary)e).word );
    } else if( e instanceof ShellNode.CondBinary ) {
      word( ((ShellNode.CondBinary)e).left );
      word( ((ShellNode.CondBinary)e).right );
    }
  }


  private void redirect( ShellNode.Redirect r ) {
    word( r.target );
    // Only output operators write a file; for other operators, only the target word's expansions
    // are checked.
    if( r.op.equals( ">" ) || r.op.equals( ">>" ) || r.op.equals( "&>" ) || r.op.equals( "&>>" ) ) {
      // writing /dev/null, /dev/stdout or /dev/stderr is not writing a file.
      String target = r.target.literal();
      // A target that is not literal could be any file, so it counts as a change.
      if( target == null || !target.equals( "/dev/null" ) && !target.equals( "/dev/stdout" ) && !target.equals( "/dev/stderr" ) ) {
        changes = true;
      }
    }
  }


  private void word( ShellNode.Word w ) {
    // Optional words, such as an empty part of an arithmetic for, arrive as null.
    if( w == null ) {
      return;
    }
    parts( w.parts );
  }


  private void parts( List<ShellNode.Part> parts ) {
    for( ShellNode.Part p : parts ) {
      // A command substitution runs wherever it sits in a word, as in echo $(rm x), so its script
      // is checked like any other.
      if( p instanceof ShellNode.CommandSub ) {
        script( ((ShellNode.CommandSub)p).body );
      } else if( p instanceof ShellNode.DoubleQuoted ) {
        parts( ((ShellNode.DoubleQuoted)p).parts );
      } else if( p instanceof ShellNode.Param ) {
        word( ((ShellNode.Param)p).arg );
        word( ((ShellNode.Param)p).arg2 );
      } else if( p instanceof ShellNode.ArithSub ) {
        word( ((ShellNode.ArithSub)p).expr );
      } else if( p instanceof ShellNode.Brace ) {
        for( ShellNode.Word w : ((ShellNode.Brace)p).alternatives ) {
          word( w );
        }
      }
    }
  }


  private void simple( ShellNode.Simple c ) {
    for( ShellNode.Assign a : c.assigns ) {
      word( a.value );
    }
    for( ShellNode.Word w : c.words ) {
      word( w );
    }
    // An assignment-only command, such as X=$(cmd), has no command name; its expansions were
    // already checked above.
    if( c.words.isEmpty() ) {
      return;
    }
    run( c.words, 0 );
  }


  private void run( List<ShellNode.Word> words, int from ) {

    if( from >= words.size() ) {
      return;
    }
    // The words were checked before this call; here only the word at from decides what runs.
    String name = words.get( from ).literal();
    if( name == null ) {
      // the command is whatever the expansion makes it.
      changes = true;
      return;
    }

    if( name.equals( "cd" ) ) {
      cd = true;
    }

    // Any name with a slash, including an absolute /usr/bin/x, is judged by the file it names.
    if( name.indexOf( '/' ) >= 0 ) {
      // ./kill runs the file whatever the catalog says its name does.
      file( name, false );
    } else if( Shell.isShell( name ) ) {
      shell( words, from + 1 );
    } else if( name.equals( "." ) || name.equals( "source" ) ) {
      // A "." or source without a path runs nothing.
      if( from + 1 < words.size() ) {
        String path = words.get( from + 1 ).literal();
        if( path == null ) {
          changes = true;
        } else {
          file( path, true );
        }
      }
    } else if( name.equals( "env" ) ) {
      // env runs what follows its options and assignments as a command.
      int i = from + 1;
      while( i < words.size() ) {
        String w = words.get( i ).literal();
        if( w == null ) {
          // A word that is not literal still counts as an assignment when its text has the form
          // NAME=...; otherwise the command is unknown.
          if( !words.get( i ).toString().matches( "[A-Za-z_][A-Za-z0-9_]*=.*" ) ) {
            changes = true;
            return;
          }
        } else if( w.startsWith( "-" ) || w.matches( "[A-Za-z_][A-Za-z0-9_]*=.*" ) ) {
          // -u takes the following word, a variable name, which is skipped too.
          if( w.equals( "-u" ) ) {
            i++;
          }
        } else {
          break;
        }
        i++;
      }
      run( words, i );
    } else if( name.equals( "command" ) ) {
      // command -v only asks; command NAME runs NAME.
      int i = from + 1;
      while( i < words.size() ) {
        String w = words.get( i ).literal();
        if( w == null || !w.startsWith( "-" ) ) {
          break;
        }
        // Any option word containing v or V, such as -pv, only asks, so nothing runs.
        if( w.contains( "v" ) || w.contains( "V" ) ) {
          return;
        }
        i++;
      }
      run( words, i );
    } else {
      // A name the catalog does not know is not a change.
      Command command = os.getCommand( name );
      // builtins are not asked about; mutating catalog commands are.
      if( command != null && command.isMutating() && ShellBuiltins.get( name ) == null ) {
        changes = true;
      }
    }
  }


  private void shell( List<ShellNode.Word> words, int from ) {

    int i = from;
    boolean command = false;

    for( ; i < words.size(); i++ ) {

      String w = words.get( i ).literal();
      if( w == null ) {
        changes = true; // the options themselves are chosen by variables
        return;
      }
      if( w.equals( "--" ) ) {
        i++;
        break;
      }
      // A lone "-" or "+", or any word not starting with either, ends the options; that word is
      // the command string with -c, or else the script file.
      if( !(w.startsWith( "-" ) || w.startsWith( "+" )) || w.length() < 2 ) {
        break;
      }
      // Index 0 holds the '-' or '+', so position > 0 finds c among the letters: -ec counts. Long
      // options never do.
      if( !w.startsWith( "--" ) && w.indexOf( 'c' ) > 0 ) {
        command = true;
      }
      if( !w.startsWith( "--" ) && w.indexOf( 'o' ) > 0 ) {
        // -o takes the next word as its value, as in sh -o errexit file.
        i++; // the option's word is its value
      }
    }

    if( i >= words.size() ) {
      // sh -c with no string after it ends here too.
      changes = true; // a bare sh reads its commands from standard input
      return;
    }

    String arg = words.get( i ).literal();
    if( arg == null ) {
      changes = true;
    } else if( command ) {
      try {
        script( ShellParser.parse( arg ) );
      } catch( ShellSyntaxException e ) {
        // a script that does not parse does not run.
      }
    } else {
      file( arg, true );
    }
  }


  private void file( String name, boolean shell ) {

    // Relative means not starting with / or ~; "./x" and "dir/x" both count.
    if( !name.startsWith( "/" ) && !name.startsWith( "~" ) ) {
      relativeScript = true;
    }

    String path = VirtualPaths.absolute( os.getCwd(), os.expandHome( name ) );
    // Already looked through the same way: returns without another count, so cycles end here. A
    // file run directly may be judged without its content, so sh or source still reads it.
    if( !visited.add( (shell ? "" : "./") + path ) ) {
      return;
    }
    // The 51st distinct file, a file run directly and read by sh counting twice, makes the whole
    // line a change.
    if( visited.size() > MAX_FILES ) {
      // too many files to look through.
      changes = true;
      return;
    }

    try {
      FileInfo info = os.stat( path );
      if( info == null || info.isDirectory() ) {
        // A missing file or a directory runs nothing, so it is not a change.
        return;
      }

      // Only when run directly: a file in /usr/bin stands for the catalog command of that name.
      // Through sh or source it is read as a script.
      if( !shell && SimulatedMachine.BIN.equals( VirtualPaths.parent( path ) ) ) {
        // a tool: changing is the catalog's word about it.
        Command c = os.getCommand( VirtualPaths.name( path ) );
        if( c != null && c.isMutating() ) {
          changes = true;
        }
        return;
      }

      String text = os.readText( path );
      if( !shell ) {
        // Only the first line is needed; with limit 2 the rest is not split. A file without #! is
        // not looked through and is not a change.
        String first = text.split( "\n", 2 )[0].trim();
        if( !first.startsWith( "#!" ) ) {
          return;
        }
        String interpreter = Shell.interpreter( first );
        // Under any interpreter other than a shell, the content is not read; only the catalog's
        // word about the interpreter counts.
        if( !Shell.isShell( interpreter ) ) {
          Command c = os.getCommand( interpreter );
          if( c != null && c.isMutating() ) {
            changes = true;
          }
          return;
        }
      }
      // Files given to sh or source are parsed whatever their first line says.
      script( ShellParser.parse( text ) );

    } catch( ShellSyntaxException e ) {
      // does not run.
    } catch( MachineException e ) {
      // a file that cannot be read could do anything.
      changes = true;
    }
  }

}
