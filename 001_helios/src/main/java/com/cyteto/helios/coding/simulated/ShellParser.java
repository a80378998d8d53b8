package com.cyteto.helios.coding.simulated;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a supported subset of Bash into {@link ShellNode}s. Anything outside it is rejected
 * with a {@link ShellSyntaxException}.
 */
@SuppressWarnings( "java:S107" )
final class ShellParser {

  // Most nested commands and substitutions allowed
  static final int MAX_DEPTH = 100;

  // Most words a brace sequence may produce
  static final int MAX_BRACE_WORDS = 10_000;

  public enum Connector { FIRST, SEQUENCE, AND, OR }


  public static class Invocation {
    public final List<String> words = new ArrayList<>();
    public String inputFile;
    public String outputFile;
    public boolean append;
    public boolean mergeErrors;
    public boolean discardErrors;

    public String name() {
      return words.get( 0 );
    }

    public List<String> args() {
      return words.subList( 1, words.size() );
    }
  }


  public static class Pipeline {
    public final Connector connector;
    public final List<Invocation> invocations = new ArrayList<>();

    Pipeline( Connector connector ) {
      this.connector = connector;
    }
  }

  // Reserved words that end a list
  private static final Set<String> LIST_END = new HashSet<>( Arrays.asList(
      "then", "elif", "else", "fi", "do", "done", "esac", "}" ) );

  private static final Set<String> REDIRECT_OPS = new HashSet<>( Arrays.asList(
      "<", ">", ">>", ">|", "<&", ">&", "<<", "<<-", "<<<", "&>", "&>>" ) );

  private static final String[] OPERATORS = { ";;&", "&>>", "<<<", "<<-", "&&", "||", ";;", ";&",
      "|&", "&>", "<<", "<&", "<>", ">>", ">&", ">|", ";", "|", "&", "<", ">", "(", ")" };

  // Unary operators of [[ ]]
  private static final Set<String> COND_UNARY = new HashSet<>( Arrays.asList(
      "-a", "-b", "-c", "-d", "-e", "-f", "-g", "-h", "-k", "-L", "-n", "-p", "-r", "-s",
      "-S", "-t", "-u", "-v", "-w", "-x", "-z", "-G", "-N", "-O", "-o" ) );

  // Binary operators of [[ ]]
  private static final Set<String> COND_BINARY = new HashSet<>( Arrays.asList(
      "==", "=", "!=", "=~", "-eq", "-ne", "-lt", "-le", "-gt", "-ge", "-nt", "-ot", "-ef" ) );

  private static final Pattern FUNCTION_NAME = Pattern.compile( "[A-Za-z_][A-Za-z0-9_.:-]*" );

  private static final Pattern NUMERIC_SEQUENCE =
      Pattern.compile( "(-?\\d+)\\.\\.(-?\\d+)(?:\\.\\.(-?\\d+))?" );

  private static final Pattern LETTER_SEQUENCE =
      Pattern.compile( "([A-Za-z])\\.\\.([A-Za-z])(?:\\.\\.(-?\\d+))?" );

  private enum Kind { WORD, OP, NEWLINE, EOF }


  // One token. For word tokens that are a complete `identifier=value` or
  // `identifier+=value`, the name and the value said: the assignment form is only
  // special at the beginning of a command.
  private static final class Token {
    final Kind kind;
    final String op;
    final ShellNode.Word word;
    final int start;
    final int fd; // for redirects: explicit number (0..2) or -1
    String assignName;
    boolean assignAppend;
    ShellNode.Word assignValue;

    Token(Kind kind, String op, ShellNode.Word word, int start, int fd) {
      this.kind = kind;
      this.op = op;
      this.word = word;
      this.start = start;
      this.fd = fd;
    }

    boolean isOp(String o) { return kind == Kind.OP && op.equals(o); }

    boolean isWord(String keyword) {
      return kind == Kind.WORD && keyword.equals(word.plain());
    }
  }

  // A here-document whose body is read at the end of the command line
  private static final class PendingHereDoc {
    final ShellNode.Redirect redirect;
    final boolean quoted; // delimiter has quotes: literal body

    PendingHereDoc(ShellNode.Redirect redirect, boolean quoted) {
      this.redirect = redirect;
      this.quoted = quoted;
    }
  }

  private final String src;
  private final int n;
  private final int firstLine;
  private final boolean multiLine; // the script has more than one line
  private int pos;
  private Token peeked;
  private List<PendingHereDoc> pendingHereDocs = new ArrayList<>();
  private int depth;
  private int[] lineStarts; // starts of the lines of `src`


  private ShellParser( String src, int firstLine, boolean multiLine ) {
    this.src = src;
    this.n = src.length();
    this.firstLine = firstLine;
    this.multiLine = multiLine;
  }


  /**
   * Parses a command.
   *
   * @throws ShellSyntaxException if the script is invalid or uses anything outside the subset
   */
  static ShellNode.Script parse( String text ) throws ShellSyntaxException {
    return new ShellParser( text, 1, text.trim().indexOf( '\n' ) >= 0 ).parseAll();
  }



  //----------------------------------------------------------------------------------------------
  // Lista de comandos
  //----------------------------------------------------------------------------------------------

  private ShellNode.Script parseAll() throws ShellSyntaxException {
    ShellNode.Script s = parseList();
    Token t = peek();
    if( t.kind != Kind.EOF ) {
      throw unexpected( t );
    }
    if( !pendingHereDocs.isEmpty() ) {
      readHereDocs();
    }
    return s;
  }


  private ShellNode.Script parseList() throws ShellSyntaxException {
    ShellNode.Script s = new ShellNode.Script();
    skipNewlines();
    for( ;; ) {
      Token t = peek();
      if( endsList( t ) ) {
        break;
      }
      s.items.add( parseAndOr() );
      t = peek();
      if( t.isOp( ";" ) ) {
        next();
        skipNewlines();
      }
      else if( t.isOp( "&" ) ) {
        throw error( "background jobs (&) are not supported; commands run one after the other",
            t.start );
      }
      else if( t.kind == Kind.NEWLINE ) {
        next();
        skipNewlines();
      }
      else {
        break;
      }
    }
    return s;
  }


  private ShellNode.Script parseBody() throws ShellSyntaxException {
    ShellNode.Script s = parseList();
    if( s.items.isEmpty() ) {
      throw unexpected( peek() );
    }
    return s;
  }


  private static boolean endsList( Token t ) {
    if( t.kind == Kind.EOF ) {
      return true;
    }
    if( t.kind == Kind.OP ) {
      return t.op.equals( ")" ) || t.op.startsWith( ";;" ) || t.op.equals( ";&" );
    }
    return t.kind == Kind.WORD && LIST_END.contains( t.word.plain() );
  }


  private ShellNode.AndOr parseAndOr() throws ShellSyntaxException {
    ShellNode.AndOr a = new ShellNode.AndOr();
    a.pipelines.add( parsePipeline() );
    while( peek().isOp( "&&" ) || peek().isOp( "||" ) ) {
      a.operators.add( next().op );
      skipNewlines();
      a.pipelines.add( parsePipeline() );
    }
    return a;
  }


  private ShellNode.Pipeline parsePipeline() throws ShellSyntaxException {
    ShellNode.Pipeline p = new ShellNode.Pipeline();
    Token t = peek();
    if( t.isWord( "!" ) ) {
      next();
      p.bang = true;
    }
    else if( t.isWord( "time" ) ) {
      throw error( "time is not supported", t.start );
    }
    p.commands.add( parseCommand() );
    while( peek().isOp( "|" ) || peek().isOp( "|&" ) ) {
      p.errorsToPipe.add( next().op.equals( "|&" ) );
      skipNewlines();
      p.commands.add( parseCommand() );
    }
    return p;
  }



  //----------------------------------------------------------------------------------------------
  // Comandos
  //----------------------------------------------------------------------------------------------

  private ShellNode.CommandNode parseCommand() throws ShellSyntaxException {
    depth++;
    if( depth > MAX_DEPTH ) {
      throw error( "nesting too deep", pos );
    }
    try {
      Token t = peek();
      int line = lineAt( t.start );
      ShellNode.CommandNode c;
      if( t.kind == Kind.OP && t.op.equals( "(" ) ) {
        if( src.startsWith( "((", t.start ) ) {
          unpeek();
          c = parseArithCommand();
        }
        else {
          next();
          ShellNode.Script body = parseBody();
          expectOp( ")" );
          c = new ShellNode.Subshell( body );
        }
      }
      else if( t.kind == Kind.OP && REDIRECT_OPS.contains( t.op ) ) {
        c = parseSimple();
      }
      else if( t.kind == Kind.WORD ) {
        String kw = t.word.plain();
        if( kw == null ) {
          kw = "";
        }
        if( kw.equals( "if" ) ) {
          c = parseIf();
        }
        else if( kw.equals( "while" ) || kw.equals( "until" ) ) {
          next();
          ShellNode.Script cond = parseBody();
          expectWord( "do" );
          ShellNode.Script body = parseBody();
          expectWord( "done" );
          c = new ShellNode.Loop( kw.equals( "until" ), cond, body );
        }
        else if( kw.equals( "for" ) ) {
          c = parseFor();
        }
        else if( kw.equals( "case" ) ) {
          c = parseCase();
        }
        else if( kw.equals( "{" ) ) {
          next();
          ShellNode.Script body = parseBody();
          expectWord( "}" );
          c = new ShellNode.Group( body );
        }
        else if( kw.equals( "[[" ) ) {
          next();
          ShellNode.CondExpr e = condOr();
          expectWord( "]]" );
          c = new ShellNode.Cond( e );
        }
        else if( kw.equals( "function" ) ) {
          next();
          Token name = next();
          if( name.kind != Kind.WORD || name.word.plain() == null ) {
            throw unexpected( name );
          }
          skipEmptyParens();
          c = parseFunctionBody( name.word.plain() );
        }
        else if( kw.equals( "select" ) || kw.equals( "coproc" ) ) {
          throw error( kw + " is not supported", t.start );
        }
        else if( LIST_END.contains( kw ) ) {
          throw unexpected( t );
        }
        else if( FUNCTION_NAME.matcher( kw ).matches() && emptyParensAt( t ) ) {
          next();
          skipEmptyParens();
          c = parseFunctionBody( kw );
        }
        else {
          c = parseSimple();
        }
      }
      else {
        throw unexpected( t );
      }

      // Redirects of compound commands
      if( !(c instanceof ShellNode.Simple) && !(c instanceof ShellNode.FunctionDef) ) {
        while( peek().kind == Kind.OP && REDIRECT_OPS.contains( peek().op ) ) {
          c.redirects.add( parseRedirect() );
        }
      }
      c.line = line;
      return c;
    }
    finally {
      depth--;
    }
  }


  // Raw lookahead for `name()` (POSIX function definition).
  private boolean emptyParensAt( Token t ) {
    int j = pos;
    while( j < n && (src.charAt( j ) == ' ' || src.charAt( j ) == '\t') ) {
      j++;
    }
    if( j < n && src.charAt( j ) == '(' ) {
      j++;
      while( j < n && (src.charAt( j ) == ' ' || src.charAt( j ) == '\t') ) {
        j++;
      }
      return j < n && src.charAt( j ) == ')';
    }
    return false;
  }


  private void skipEmptyParens() throws ShellSyntaxException {
    if( peek().isOp( "(" ) ) {
      next();
      expectOp( ")" );
    }
  }


  private ShellNode.CommandNode parseFunctionBody( String name )
      throws ShellSyntaxException {
    skipNewlines();
    ShellNode.CommandNode body = parseCommand();
    if( body instanceof ShellNode.Simple || body instanceof ShellNode.FunctionDef ) {
      throw error( "the body of function " + name + " must be a compound command, " +
          "like " + name + "() { ...; }", pos );
    }
    return new ShellNode.FunctionDef( name, body );
  }


  private ShellNode.CommandNode parseIf() throws ShellSyntaxException {
    next();
    ShellNode.If c = new ShellNode.If();
    c.conditions.add( parseBody() );
    expectWord( "then" );
    c.bodies.add( parseBody() );
    Token t;
    for( ;; ) {
      t = peek();
      if( !t.isWord( "elif" ) ) {
        break;
      }
      next();
      c.conditions.add( parseBody() );
      expectWord( "then" );
      c.bodies.add( parseBody() );
    }
    if( t.isWord( "else" ) ) {
      next();
      c.elseBody = parseBody();
      expectWord( "fi" );
    }
    else {
      expectWord( "fi" );
    }
    return c;
  }


  private ShellNode.CommandNode parseFor() throws ShellSyntaxException {
    next();
    skipBlanks();
    if( src.startsWith( "((", pos ) ) {
      pos += 2;
      int end = findArithEnd( pos );
      if( end < 0 ) {
        throw error( "missing )) in for ((...))", pos );
      }
      String text = src.substring( pos, end );
      int line = lineAt( pos );
      pos = end + 2;
      List<String> parts = splitTopLevel( text, ';' );
      if( parts.size() != 3 ) {
        throw error( "for ((init; condition; step)) needs two semicolons", pos );
      }
      ShellNode.Word[] w = new ShellNode.Word[ 3 ];
      for( int i = 0; i < 3; i++ ) {
        w[ i ] = parts.get( i ).trim().isEmpty() ? null : arithWord( parts.get( i ), line );
      }
      if( peek().isOp( ";" ) ) {
        next();
      }
      skipNewlines();
      ShellNode.Script body = parseLoopBody();
      return new ShellNode.ArithFor( w[ 0 ], w[ 1 ], w[ 2 ], body );
    }
    Token v = next();
    if( v.kind != Kind.WORD || v.word.plain() == null
        || !v.word.plain().matches( "[A-Za-z_][A-Za-z0-9_]*" ) ) {
      throw error( "for: `" + (v.word != null ? v.word : v.op) +
          "' is not a valid identifier", v.start );
    }
    List<ShellNode.Word> words = null;
    skipNewlines();
    if( peek().isWord( "in" ) ) {
      next();
      words = new ArrayList<>();
      while( peek().kind == Kind.WORD ) {
        words.add( next().word );
      }
      Token t = next();
      if( !t.isOp( ";" ) && t.kind != Kind.NEWLINE ) {
        throw unexpected( t );
      }
    }
    else if( peek().isOp( ";" ) ) {
      next();
    }
    skipNewlines();
    return new ShellNode.For( v.word.plain(), words, parseLoopBody() );
  }


  private ShellNode.Script parseLoopBody() throws ShellSyntaxException {
    if( peek().isWord( "{" ) ) {
      next();
      ShellNode.Script body = parseBody();
      expectWord( "}" );
      return body;
    }
    expectWord( "do" );
    ShellNode.Script body = parseBody();
    expectWord( "done" );
    return body;
  }


  private ShellNode.CommandNode parseCase() throws ShellSyntaxException {
    next();
    Token w = next();
    if( w.kind != Kind.WORD ) {
      throw unexpected( w );
    }
    ShellNode.Case c = new ShellNode.Case( w.word );
    skipNewlines();
    expectWord( "in" );
    skipNewlines();
    for( ;; ) {
      Token t = peek();
      if( t.isWord( "esac" ) ) {
        next();
        break;
      }
      if( t.kind == Kind.EOF ) {
        throw error( "syntax error: unexpected end of file (esac missing)", t.start );
      }
      ShellNode.CaseItem item = new ShellNode.CaseItem();
      if( t.isOp( "(" ) ) {
        next();
      }
      for( ;; ) {
        Token p = next();
        if( p.kind != Kind.WORD ) {
          throw unexpected( p );
        }
        item.patterns.add( p.word );
        Token sep = next();
        if( sep.isOp( "|" ) ) {
          continue;
        }
        if( !sep.isOp( ")" ) ) {
          throw unexpected( sep );
        }
        break;
      }
      item.body = parseList();
      t = peek();
      if( t.kind == Kind.OP && (t.op.equals( ";;" ) || t.op.equals( ";&" )
          || t.op.equals( ";;&" )) ) {
        item.terminator = next().op;
        skipNewlines();
      }
      else if( !t.isWord( "esac" ) ) {
        throw unexpected( t, "esac" );
      }
      c.items.add( item );
    }
    return c;
  }


  private ShellNode.CommandNode parseArithCommand() throws ShellSyntaxException {
    skipBlanks();
    pos += 2;
    int end = findArithEnd( pos );
    if( end < 0 ) {
      throw error( "missing )) of ((...))", pos );
    }
    int line = lineAt( pos );
    String text = src.substring( pos, end );
    pos = end + 2;
    return new ShellNode.Arith( arithWord( text, line ) );
  }


  private ShellNode.Simple parseSimple() throws ShellSyntaxException {
    ShellNode.Simple c = new ShellNode.Simple();
    for( ;; ) {
      Token t = peek();
      if( t.kind == Kind.OP && REDIRECT_OPS.contains( t.op ) ) {
        c.redirects.add( parseRedirect() );
      }
      else if( t.kind == Kind.WORD ) {
        next();
        if( c.words.isEmpty() && t.assignName != null ) {
          c.assigns.add( new ShellNode.Assign( t.assignName, t.assignAppend, t.assignValue ) );
        }
        else {
          c.words.add( t.word );
        }
      }
      else {
        break;
      }
    }
    if( c.assigns.isEmpty() && c.words.isEmpty() && c.redirects.isEmpty() ) {
      throw unexpected( peek() );
    }
    return c;
  }


  private ShellNode.Redirect parseRedirect() throws ShellSyntaxException {
    Token t = next();
    String op = t.op.equals( ">|" ) ? ">" : t.op;
    int fd = t.fd >= 0 ? t.fd : op.startsWith( "<" ) ? 0 : 1;
    Token w = next();
    if( w.kind != Kind.WORD ) {
      throw error( "syntax error: a file name must follow " + t.op, w.start );
    }
    if( op.equals( "<<" ) || op.equals( "<<-" ) ) {
      ShellNode.Redirect r = new ShellNode.Redirect( fd, op, null );
      String delimiter = w.word.literal();
      r.delimiter = delimiter != null ? delimiter : w.word.toString();
      pendingHereDocs.add( new PendingHereDoc( r, w.word.hasQuotes() ) );
      return r;
    }
    if( op.equals( ">&" ) || op.equals( "<&" ) ) {
      String target = w.word.literal();
      if( target != null && target.matches( "[0-2]" ) ) {
        return new ShellNode.Redirect( fd, op, w.word );
      }
      if( target != null && (target.matches( "\\d+" ) || target.equals( "-" )) ) {
        throw error( op + target + ": only file descriptors 0, 1 and 2 exist, " +
            "and they cannot be closed", t.start );
      }
      if( op.equals( ">&" ) && fd == 1 ) {
        return new ShellNode.Redirect( 1, "&>", w.word );
      }
      throw error( op + " needs a file descriptor (0, 1 or 2)", t.start );
    }
    return new ShellNode.Redirect( fd, op, w.word );
  }


  //----------------------------------------------------------------------------------------------
  // Expresiones [[ ]]
  //----------------------------------------------------------------------------------------------

  private ShellNode.CondExpr condOr() throws ShellSyntaxException {
    ShellNode.CondExpr left = condAnd();
    while( peek().isOp( "||" ) ) {
      next();
      skipNewlines();
      left = new ShellNode.CondLogical( false, left, condAnd() );
    }
    return left;
  }


  private ShellNode.CondExpr condAnd() throws ShellSyntaxException {
    ShellNode.CondExpr left = condNot();
    while( peek().isOp( "&&" ) ) {
      next();
      skipNewlines();
      left = new ShellNode.CondLogical( true, left, condNot() );
    }
    return left;
  }


  private ShellNode.CondExpr condNot() throws ShellSyntaxException {
    skipNewlines();
    if( peek().isWord( "!" ) ) {
      next();
      return new ShellNode.CondNot( condNot() );
    }
    return condPrimary();
  }


  private ShellNode.CondExpr condPrimary() throws ShellSyntaxException {
    Token t = peek();
    if( t.isOp( "(" ) ) {
      next();
      ShellNode.CondExpr e = condOr();
      expectOp( ")" );
      return e;
    }
    if( t.kind == Kind.WORD && !t.isWord( "]]" ) ) {
      next();
      String plain = t.word.plain();
      if( plain != null && COND_UNARY.contains( plain ) ) {
        Token operand = peek();
        if( operand.kind == Kind.WORD && !operand.isWord( "]]" ) ) {
          next();
          return new ShellNode.CondUnary( plain, operand.word );
        }
        // `-x` as a plain word
        return new ShellNode.CondUnary( null, t.word );
      }
      Token op = peek();
      String opText = op.kind == Kind.WORD ? op.word.plain()
          : op.kind == Kind.OP ? op.op : null;
      if( op.kind == Kind.OP && (op.op.equals( "<" ) || op.op.equals( ">" )) ) {
        next(); // lexicographic comparison
      }
      else if( op.kind == Kind.WORD && opText != null && COND_BINARY.contains( opText ) ) {
        next();
        if( opText.equals( "=~" ) ) {
          return new ShellNode.CondBinary( "=~", t.word, readRegexWord() );
        }
      }
      else {
        return new ShellNode.CondUnary( null, t.word );
      }
      Token right = next();
      if( right.kind != Kind.WORD ) {
        throw error( "syntax error: " + opText + " needs a right-hand side", right.start );
      }
      return new ShellNode.CondBinary( opText, t.word, right.word );
    }
    throw error( "syntax error in conditional expression", t.start );
  }


  // The right-hand side of =~ is a word that parentheses keep together although they would end
  // a normal word.
  private ShellNode.Word readRegexWord() throws ShellSyntaxException {
    skipBlanks();
    List<ShellNode.Part> parts = new ArrayList<>();
    StringBuilder lit = new StringBuilder();
    int parens = 0;
    while( pos < n ) {
      char c = src.charAt( pos );
      if( (parens == 0 && (c == ' ' || c == '\t' || c == '\n')) ) {
        break;
      }
      if( c == '\\' && pos + 1 < n ) {
        flush( parts, lit, false );
        parts.add( new ShellNode.Lit( String.valueOf( src.charAt( pos + 1 ) ), true ) );
        pos += 2;
        continue;
      }
      if( c == '\'' || c == '"' || c == '$' ) {
        flush( parts, lit, false );
        if( c == '\'' ) {
          parts.add( singleQuoted() );
        }
        else if( c == '"' ) {
          pos++;
          parts.add( new ShellNode.DoubleQuoted( readDoubleQuoted( '"' ) ) );
        }
        else {
          ShellNode.Part p = readDollar( false );
          if( p != null ) {
            parts.add( p );
          }
          else {
            lit.append( '$' );
            pos++;
          }
        }
        continue;
      }
      if( c == '(' ) {
        parens++;
      }
      if( c == ')' ) {
        parens--;
      }
      lit.append( c );
      pos++;
    }
    flush( parts, lit, false );
    if( parts.isEmpty() ) {
      throw error( "syntax error: =~ needs a regular expression", pos );
    }
    return new ShellNode.Word( parts );
  }



  //----------------------------------------------------------------------------------------------
  // Lexer
  //----------------------------------------------------------------------------------------------

  private Token peek() throws ShellSyntaxException {
    if( peeked == null ) {
      peeked = scan();
    }
    return peeked;
  }


  private Token next() throws ShellSyntaxException {
    Token t = peek();
    peeked = null;
    if( t.kind == Kind.NEWLINE && !pendingHereDocs.isEmpty() ) {
      // The body of here-documents starts at the next line.
      readHereDocs();
    }
    return t;
  }


  // Puts back the peeked token so that the raw source can be read again.
  private void unpeek() {
    if( peeked != null ) {
      pos = peeked.start;
      peeked = null;
    }
  }


  private void skipNewlines() throws ShellSyntaxException {
    while( peek().kind == Kind.NEWLINE ) {
      next();
    }
  }


  private void expectWord( String keyword ) throws ShellSyntaxException {
    Token t = next();
    if( !t.isWord( keyword ) ) {
      if( t.kind == Kind.EOF ) {
        throw error( "syntax error: unexpected end of file (" + keyword + " missing)", t.start );
      }
      throw unexpected( t, keyword );
    }
  }


  private void expectOp( String op ) throws ShellSyntaxException {
    Token t = next();
    if( !t.isOp( op ) ) {
      if( t.kind == Kind.EOF ) {
        throw error( "syntax error: unexpected end of file (" + op + " missing)", t.start );
      }
      throw unexpected( t, op );
    }
  }


  private void skipBlanks() {
    while( pos < n ) {
      char c = src.charAt( pos );
      if( (c == ' ' || c == '\t' || c == '\r') ) {
        pos++;
      }
      else if( c == '\\' && pos + 1 < n && src.charAt( pos + 1 ) == '\n' ) {
        pos += 2;
      }
      else if( c == '#' ) {
        while( pos < n && src.charAt( pos ) != '\n' ) {
          pos++;
        }
      }
      else {
        break;
      }
    }
  }


  private static boolean isOperatorStart( char c ) {
    return c == ';' || c == '&' || c == '|' || c == '<' || c == '>' || c == '(' || c == ')';
  }


  private static boolean isMeta( char c ) {
    return c == ' ' || c == '\t' || c == '\n' || c == '\r' || isOperatorStart( c );
  }


  private static boolean isNameStart( char c ) {
    return c == '_' || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
  }


  private static boolean isNameChar( char c ) {
    return isNameStart( c ) || (c >= '0' && c <= '9');
  }


  private Token scan() throws ShellSyntaxException {
    skipBlanks();
    int start = pos;
    if( pos >= n ) {
      return new Token( Kind.EOF, null, null, start, -1 );
    }
    char c = src.charAt( pos );
    if( c == '\n' ) {
      pos++;
      return new Token( Kind.NEWLINE, null, null, start, -1 );
    }
    int fd = -1;
    if( Character.isDigit( c ) ) {
      int j = pos;
      while( j < n && Character.isDigit( src.charAt( j ) ) ) {
        j++;
      }
      if( j < n && (src.charAt( j ) == '<' || src.charAt( j ) == '>')
          && !src.startsWith( "<(", j ) && !src.startsWith( ">(", j )
          && !src.startsWith( "<>", j ) ) {
        fd = Integer.parseInt( src.substring( pos, Math.min( j, pos + 9 ) ) );
        if( fd > 2 ) {
          throw error( "file descriptor " + src.substring( pos, j ) +
              ": only 0 (input), 1 (output) and 2 (errors) exist", start );
        }
        pos = j;
        c = src.charAt( pos );
      }
    }
    if( src.startsWith( "<(", pos ) || src.startsWith( ">(", pos ) ) {
      throw error( "process substitution " + src.substring( pos, pos + 2 ) +
          "...) is not supported; write the output to a file in /tmp and use that", start );
    }
    if( fd >= 0 || isOperatorStart( c ) ) {
      for( String op : OPERATORS ) {
        if( src.startsWith( op, pos ) ) {
          if( fd >= 0 && !op.startsWith( "<" ) && !op.startsWith( ">" ) ) {
            break;
          }
          if( op.equals( "<>" ) ) {
            throw error( "<> (read and write) is not supported", start );
          }
          pos += op.length();
          return new Token( Kind.OP, op, null, start, fd );
        }
      }
    }
    return readWordToken( start );
  }


  // A word, or an assignment `name=value`/`name+=value`.
  private Token readWordToken( int start ) throws ShellSyntaxException {
    if( isNameStart( src.charAt( pos ) ) ) {
      int i = pos;
      while( i < n && isNameChar( src.charAt( i ) ) ) {
        i++;
      }
      boolean append = src.startsWith( "+=", i );
      if( append || (i < n && src.charAt( i ) == '=') ) {
        String name = src.substring( pos, i );
        pos = i + (append ? 2 : 1);
        if( pos < n && src.charAt( pos ) == '(' ) {
          throw error( "arrays are not supported (" + name + "=(...)); " +
              "use a string with one item per line, or several variables", start );
        }
        List<ShellNode.Part> value = readParts( true, "", false, true, true );
        List<ShellNode.Part> all = new ArrayList<>();
        all.add( new ShellNode.Lit( name + (append ? "+=" : "="), false ) );
        all.addAll( value );
        Token t = new Token( Kind.WORD, null, new ShellNode.Word( all ), start, -1 );
        t.assignName = name;
        t.assignAppend = append;
        t.assignValue = new ShellNode.Word( value );
        return t;
      }
    }
    List<ShellNode.Part> parts = readParts( true, "", true, true, false );
    if( parts.isEmpty() ) {
      throw error( "syntax error near `" + src.charAt( pos ) + "'", start );
    }
    return new Token( Kind.WORD, null, new ShellNode.Word( parts ), start, -1 );
  }



  //----------------------------------------------------------------------------------------------
  // Palabras y partes
  //----------------------------------------------------------------------------------------------

  // `meta` ends the word at blanks and operators; `stops` is a set of extra terminators.
  private List<ShellNode.Part> readParts( boolean meta, String stops, boolean braceExpansion,
      boolean tilde, boolean assignment ) throws ShellSyntaxException {
    List<ShellNode.Part> parts = new ArrayList<>();
    StringBuilder lit = new StringBuilder();
    int braces = 0; // open literal `{` not yet closed
    boolean tildeOk = tilde;
    while( pos < n ) {
      char c = src.charAt( pos );
      if( (braces == 0 && stops.indexOf( c ) >= 0) || (meta && isMeta( c )) ) {
        break;
      }
      if( tildeOk && c == '~' ) {
        ShellNode.Tilde t = tryTilde( meta, stops );
        tildeOk = false;
        if( t != null ) {
          flush( parts, lit, false );
          parts.add( t );
          continue;
        }
      }
      tildeOk = false;
      switch( c ) {
        case '\\':
          if( pos + 1 >= n ) {
            lit.append( '\\' );
            pos++;
          }
          else {
            char e = src.charAt( pos + 1 );
            pos += 2;
            if( e != '\n' ) {
              flush( parts, lit, false );
              parts.add( new ShellNode.Lit( String.valueOf( e ), true ) );
            }
          }
          break;
        case '\'':
          flush( parts, lit, false );
          parts.add( singleQuoted() );
          break;
        case '"':
          flush( parts, lit, false );
          pos++;
          parts.add( new ShellNode.DoubleQuoted( readDoubleQuoted( '"' ) ) );
          break;
        case '`':
          flush( parts, lit, false );
          parts.add( readBackquote() );
          break;
        case '$': {
          ShellNode.Part p = readDollar( false );
          if( p == null ) {
            lit.append( '$' );
            pos++;
          }
          else {
            flush( parts, lit, false );
            parts.add( p );
          }
          break;
        }
        case '{': {
          ShellNode.Brace b = braceExpansion ? tryBrace() : null;
          if( b != null ) {
            flush( parts, lit, false );
            parts.add( b );
          }
          else {
            braces++;
            lit.append( c );
            pos++;
          }
          break;
        }
        case '}':
          if( braces > 0 ) {
            braces--;
          }
          lit.append( c );
          pos++;
          break;
        case ':': case '=':
          lit.append( c );
          pos++;
          tildeOk = assignment && c == ':';
          break;
        default:
          lit.append( c );
          pos++;
          break;
      }
    }
    flush( parts, lit, false );
    return parts;
  }


  private static void flush( List<ShellNode.Part> parts, StringBuilder lit, boolean quoted ) {
    if( lit.length() > 0 ) {
      parts.add( new ShellNode.Lit( lit.toString(), quoted ) );
      lit.setLength( 0 );
    }
  }


  // `~` at the beginning of a word, or after `:` in an assignment value.
  private ShellNode.Tilde tryTilde( boolean meta, String stops ) {
    int j = pos + 1;
    while( j < n && (isNameChar( src.charAt( j ) ) || src.charAt( j ) == '.'
        || src.charAt( j ) == '-') ) {
      j++;
    }
    boolean ends = j >= n || src.charAt( j ) == '/' || src.charAt( j ) == ':'
        || (meta && isMeta( src.charAt( j ) )) || stops.indexOf( src.charAt( j ) ) >= 0;
    if( !ends ) {
      return null;
    }
    ShellNode.Tilde t = new ShellNode.Tilde( src.substring( pos + 1, j ) );
    pos = j;
    return t;
  }


  private ShellNode.Lit singleQuoted() throws ShellSyntaxException {
    int end = src.indexOf( '\'', pos + 1 );
    if( end < 0 ) {
      throw error( "unterminated single quote", pos );
    }
    ShellNode.Lit lit = new ShellNode.Lit( src.substring( pos + 1, end ), true );
    pos = end + 1;
    return lit;
  }


  // The cursor is after the opening quote.
  private List<ShellNode.Part> readDoubleQuoted( char terminator )
      throws ShellSyntaxException {
    int start = pos;
    List<ShellNode.Part> parts = new ArrayList<>();
    StringBuilder lit = new StringBuilder();
    for( ;; ) {
      if( pos >= n ) {
        if( terminator != 0 ) {
          throw error( "unterminated double quote", start );
        }
        break;
      }
      char c = src.charAt( pos );
      if( c == terminator ) {
        pos++;
        break;
      }
      if( c == '\\' && pos + 1 < n ) {
        char e = src.charAt( pos + 1 );
        if( e == '$' || e == '`' || e == '\\' || e == '\n'
            || (terminator == '"' && e == '"') ) {
          pos += 2;
          if( e != '\n' ) {
            lit.append( e );
          }
        }
        else {
          lit.append( '\\' );
          pos++;
        }
      }
      else if( c == '$' ) {
        ShellNode.Part p = readDollar( true );
        if( p == null ) {
          lit.append( '$' );
          pos++;
        }
        else {
          flush( parts, lit, true );
          parts.add( p );
        }
      }
      else if( c == '`' ) {
        flush( parts, lit, true );
        parts.add( readBackquote() );
      }
      else {
        lit.append( c );
        pos++;
      }
    }
    flush( parts, lit, true );
    return parts;
  }


  // The cursor is at the `$`. Returns null if it is a literal `$` (for example `$)`).
  private ShellNode.Part readDollar( boolean inDoubleQuotes )
      throws ShellSyntaxException {
    if( pos + 1 >= n ) {
      return null;
    }
    char c = src.charAt( pos + 1 );

    if( c == '(' ) {
      if( pos + 2 < n && src.charAt( pos + 2 ) == '(' ) {
        int end = findArithEnd( pos + 3 );
        if( end >= 0 ) {
          int line = lineAt( pos );
          String text = src.substring( pos + 3, end );
          pos = end + 2;
          return new ShellNode.ArithSub( arithWord( text, line ) );
        }
      }
      pos += 2;
      return new ShellNode.CommandSub( parseNested() );
    }
    if( c == '{' ) {
      pos += 2;
      return readBraceParam();
    }
    if( c == '\'' && !inDoubleQuotes ) {
      pos += 2;
      return new ShellNode.Lit( ansiC(), true );
    }
    if( c == '"' && !inDoubleQuotes ) {
      pos += 2;
      return new ShellNode.DoubleQuoted( readDoubleQuoted( '"' ) );
    }
    if( isNameStart( c ) ) {
      int s = pos + 1;
      int e = s;
      while( e < n && isNameChar( src.charAt( e ) ) ) {
        e++;
      }
      pos = e;
      return new ShellNode.Param( src.substring( s, e ), null, null, null );
    }
    if( Character.isDigit( c ) || "@*#?$!-".indexOf( c ) >= 0 ) {
      pos += 2;
      return new ShellNode.Param( String.valueOf( c ), null, null, null );
    }
    return null;
  }


  // The cursor is just after `$(`. Parses the body and consumes the `)`.
  private ShellNode.Script parseNested() throws ShellSyntaxException {
    depth++;
    if( depth > MAX_DEPTH ) {
      throw error( "nesting too deep", pos );
    }
    List<PendingHereDoc> outer = pendingHereDocs;
    pendingHereDocs = new ArrayList<>();
    Token outerPeeked = peeked;
    peeked = null;
    try {
      ShellNode.Script s = parseList();
      Token t = next();
      if( !t.isOp( ")" ) ) {
        if( t.kind == Kind.EOF ) {
          throw error( "syntax error: unexpected end of file ($( without ))", t.start );
        }
        throw unexpected( t, ")" );
      }
      return s;
    }
    finally {
      pendingHereDocs = outer;
      peeked = outerPeeked;
      depth--;
    }
  }


  private ShellNode.Part readBraceParam() throws ShellSyntaxException {
    int start = pos - 2; // start of "${"
    if( pos >= n ) {
      throw error( "unterminated ${", start );
    }
    char c = src.charAt( pos );
    if( c == '#' && pos + 1 < n && src.charAt( pos + 1 ) != '}' ) {
      // ${#name}: length
      pos++;
      String name = paramName();
      if( name == null ) {
        throw badSubstitution( start );
      }
      expectChar( '}', start );
      return new ShellNode.Param( name, "len", null, null );
    }
    if( c == '!' ) {
      // ${!name}: variable named by name (indirection)
      pos++;
      String name = paramName();
      if( name == null || (pos < n && (src.charAt( pos ) == '*' || src.charAt( pos ) == '@')) ) {
        throw error( "${!...} supports only ${!name}, the variable named by name", start );
      }
      expectChar( '}', start );
      return new ShellNode.Param( name, "!", null, null );
    }
    String name = paramName();
    if( name == null ) {
      throw badSubstitution( start );
    }
    if( pos >= n ) {
      throw error( "unterminated ${", start );
    }
    c = src.charAt( pos );
    if( c == '}' ) {
      pos++;
      return new ShellNode.Param( name, null, null, null );
    }
    if( c == '[' ) {
      int close = src.indexOf( ']', pos );
      String index = close < 0 ? "" : src.substring( pos + 1, close );
      if( index.matches( "\\d+|@|\\*" ) && close + 1 < n && src.charAt( close + 1 ) == '}' ) {
        pos = close + 2;
        return new ShellNode.Param( index.matches( "\\d+" )
            ? name + "[" + Integer.parseInt( index ) + "]" : name, null, null, null );
      }
      throw error( "arrays are not supported (${" + name + "[...]}); " +
          "use a string with one item per line", start );
    }
    if( c == '@' ) {
      throw error( "${" + name + "@...} transformations are not supported", start );
    }

    // Longest modifiers first.
    String[] ops = { ":-", ":=", ":?", ":+", "-", "=", "?", "+", "##", "#", "%%", "%",
        "//", "/#", "/%", "/", "^^", "^", ",,", "," };
    for( String op : ops ) {
      if( src.startsWith( op, pos ) ) {
        pos += op.length();
        if( op.startsWith( "/" ) ) {
          ShellNode.Word pattern = new ShellNode.Word(
              readParts( false, "/}", false, false, false ) );
          ShellNode.Word replacement = null;
          if( pos < n && src.charAt( pos ) == '/' ) {
            pos++;
            replacement = new ShellNode.Word(
                readParts( false, "}", false, false, false ) );
          }
          expectChar( '}', start );
          return new ShellNode.Param( name, op, pattern, replacement );
        }
        boolean tilde = op.indexOf( '-' ) >= 0 || op.indexOf( '=' ) >= 0
            || op.indexOf( '+' ) >= 0 || op.indexOf( '?' ) >= 0;
        ShellNode.Word arg = new ShellNode.Word(
            readParts( false, "}", false, tilde, false ) );
        expectChar( '}', start );
        return new ShellNode.Param( name, op, arg, null );
      }
    }
    if( c == ':' ) {
      // ${name:offset} or ${name:offset:length}
      pos++;
      ShellNode.Word offset = new ShellNode.Word(
          readParts( false, ":}", false, false, false ) );
      ShellNode.Word length = null;
      if( pos < n && src.charAt( pos ) == ':' ) {
        pos++;
        length = new ShellNode.Word( readParts( false, "}", false, false, false ) );
      }
      expectChar( '}', start );
      return new ShellNode.Param( name, ":", offset, length );
    }
    throw badSubstitution( start );
  }


  private ShellSyntaxException badSubstitution( int start ) {
    int end = src.indexOf( '}', start );
    return error( "${...}: bad substitution: " +
        src.substring( start, end < 0 ? n : end + 1 ), start );
  }


  private String paramName() {
    if( pos >= n ) {
      return null;
    }
    char c = src.charAt( pos );
    int s = pos;
    if( isNameStart( c ) ) {
      while( pos < n && isNameChar( src.charAt( pos ) ) ) {
        pos++;
      }
    }
    else if( Character.isDigit( c ) ) {
      while( pos < n && Character.isDigit( src.charAt( pos ) ) ) {
        pos++;
      }
    }
    else if( "@*#?$!-".indexOf( c ) >= 0 ) {
      pos++;
    }
    else {
      return null;
    }
    return src.substring( s, pos );
  }


  private void expectChar( char c, int start ) throws ShellSyntaxException {
    if( pos >= n ) {
      throw error( "unterminated ${", start );
    }
    if( src.charAt( pos ) != c ) {
      throw badSubstitution( start );
    }
    pos++;
  }


  // The cursor is after the opening `$'`.
  private String ansiC() throws ShellSyntaxException {
    int start = pos;
    StringBuilder sb = new StringBuilder();
    for( ;; ) {
      if( pos >= n ) {
        throw error( "unterminated $'", start );
      }
      char c = src.charAt( pos++ );
      if( c == '\'' ) {
        break;
      }
      if( c == '\\' && pos < n ) {
        char e = src.charAt( pos++ );
        switch( e ) {
          case 'n': sb.append( '\n' ); break;
          case 't': sb.append( '\t' ); break;
          case 'r': sb.append( '\r' ); break;
          case 'a': sb.append( '\u0007' ); break;
          case 'b': sb.append( '\b' ); break;
          case 'e': case 'E': sb.append( '\u001b' ); break;
          case 'f': sb.append( '\f' ); break;
          case 'v': sb.append( '\u000b' ); break;
          case '\\': case '\'': case '"': case '?': sb.append( e ); break;
          case 'x': case 'u': case 'U': {
            int max = e == 'x' ? 2 : e == 'u' ? 4 : 8;
            int s = pos;
            while( pos < n && pos - s < max && Character.digit( src.charAt( pos ), 16 ) >= 0 ) {
              pos++;
            }
            if( pos == s ) {
              sb.append( '\\' ).append( e );
            }
            else {
              sb.appendCodePoint( Integer.parseInt( src.substring( s, pos ), 16 ) );
            }
            break;
          }
          case '0': case '1': case '2': case '3': case '4':
          case '5': case '6': case '7': {
            int v = e - '0';
            for( int k = 0; k < 2 && pos < n && src.charAt( pos ) >= '0'
                && src.charAt( pos ) <= '7'; k++ ) {
              v = v * 8 + (src.charAt( pos++ ) - '0');
            }
            sb.append( (char)v );
            break;
          }
          default:
            sb.append( '\\' ).append( e );
        }
      }
      else {
        sb.append( c );
      }
    }
    return sb.toString();
  }


  // The cursor is at the opening backquote.
  private ShellNode.Part readBackquote() throws ShellSyntaxException {
    int start = pos;
    int line = lineAt( pos );
    pos++;
    StringBuilder inner = new StringBuilder();
    for( ;; ) {
      if( pos >= n ) {
        throw error( "unterminated `", start );
      }
      char c = src.charAt( pos++ );
      if( c == '`' ) {
        break;
      }
      if( c == '\\' && pos < n && "$`\\".indexOf( src.charAt( pos ) ) >= 0 ) {
        inner.append( src.charAt( pos++ ) );
      }
      else {
        inner.append( c );
      }
    }
    ShellParser sub = new ShellParser( inner.toString(), line, multiLine );
    sub.depth = depth + 1;
    if( sub.depth > MAX_DEPTH ) {
      throw error( "nesting too deep", start );
    }
    return new ShellNode.CommandSub( sub.parseAll() );
  }



  //----------------------------------------------------------------------------------------------
  // Expansión de llaves
  //----------------------------------------------------------------------------------------------

  // The cursor is at the `{`.
  private ShellNode.Brace tryBrace() throws ShellSyntaxException {
    int close = matchingBrace( pos );
    if( close < 0 ) {
      return null;
    }
    String content = src.substring( pos + 1, close );
    if( hasTopLevelComma( pos + 1, close ) ) {
      int start = pos;
      pos++;
      List<ShellNode.Word> alternatives = new ArrayList<>();
      for( ;; ) {
        alternatives.add( new ShellNode.Word(
            readParts( true, ",}", true, false, false ) ) );
        if( pos >= n ) {
          throw error( "unterminated {", start );
        }
        char c = src.charAt( pos++ );
        if( c == '}' ) {
          break;
        }
      }
      return new ShellNode.Brace( alternatives );
    }
    List<ShellNode.Word> sequence = sequence( content );
    if( sequence == null ) {
      return null;
    }
    pos = close + 1;
    return new ShellNode.Brace( sequence );
  }


  private int matchingBrace( int open ) {
    int d = 0;
    int i = open;
    while( i < n ) {
      char c = src.charAt( i );
      if( c == '\\' ) {
        i += 2;
        continue;
      }
      if( c == '\'' ) {
        int end = src.indexOf( '\'', i + 1 );
        if( end < 0 ) {
          return -1;
        }
        i = end + 1;
        continue;
      }
      if( c == '"' ) {
        int j = i + 1;
        while( j < n && src.charAt( j ) != '"' ) {
          j += src.charAt( j ) == '\\' ? 2 : 1;
        }
        if( j >= n ) {
          return -1;
        }
        i = j + 1;
        continue;
      }
      if( c == '$' && i + 1 < n && (src.charAt( i + 1 ) == '{' || src.charAt( i + 1 ) == '(') ) {
        // No brace expansion inside substitutions.
        char openChar = src.charAt( i + 1 );
        char closeChar = openChar == '{' ? '}' : ')';
        int k = 0;
        int j = i + 1;
        while( j < n ) {
          if( src.charAt( j ) == openChar ) {
            k++;
          }
          else if( src.charAt( j ) == closeChar ) {
            k--;
            if( k == 0 ) {
              break;
            }
          }
          j++;
        }
        if( j >= n ) {
          return -1;
        }
        i = j + 1;
        continue;
      }
      if( isMeta( c ) ) {
        return -1; // braces do not cross blanks or operators
      }
      if( c == '{' ) {
        d++;
      }
      if( c == '}' ) {
        d--;
        if( d == 0 ) {
          return i;
        }
      }
      i++;
    }
    return -1;
  }


  private boolean hasTopLevelComma( int from, int to ) {
    int d = 0;
    for( int i = from; i < to; i++ ) {
      char c = src.charAt( i );
      if( c == '\\' ) {
        i++;
      }
      else if( c == '\'' ) {
        i = src.indexOf( '\'', i + 1 );
      }
      else if( c == '"' ) {
        int j = i + 1;
        while( j < to && src.charAt( j ) != '"' ) {
          j += src.charAt( j ) == '\\' ? 2 : 1;
        }
        i = j;
      }
      else if( c == '$' && i + 1 < to && src.charAt( i + 1 ) == '{' ) {
        d++;
        i++;
      }
      else if( c == '{' || c == '(' ) {
        d++;
      }
      else if( c == '}' || c == ')' ) {
        d--;
      }
      else if( c == ',' && d == 0 ) {
        return true;
      }
    }
    return false;
  }


  // Returns the words, or `null` if the content is not a sequence at all.
  private List<ShellNode.Word> sequence( String content )
      throws ShellSyntaxException {
    List<String> items = new ArrayList<>();
    Matcher m = NUMERIC_SEQUENCE.matcher( content );
    if( m.matches() ) {
      long from = Long.parseLong( m.group( 1 ) );
      long to = Long.parseLong( m.group( 2 ) );
      long step = m.group( 3 ) != null ? Math.abs( Long.parseLong( m.group( 3 ) ) ) : 1;
      if( step == 0 ) {
        step = 1;
      }
      int width = 0;
      if( padded( m.group( 1 ) ) || padded( m.group( 2 ) ) ) {
        width = Math.max( m.group( 1 ).length(), m.group( 2 ).length() );
      }
      if( Math.abs( to - from ) / step >= MAX_BRACE_WORDS ) {
        throw error( "{" + content + "} makes more than " + MAX_BRACE_WORDS + " words", pos );
      }
      for( long v = from; from <= to ? v <= to : v >= to; v += from <= to ? step : -step ) {
        items.add( pad( v, width ) );
      }
    }
    else {
      m = LETTER_SEQUENCE.matcher( content );
      if( !m.matches() ) {
        return null;
      }
      char from = m.group( 1 ).charAt( 0 );
      char to = m.group( 2 ).charAt( 0 );
      int step = m.group( 3 ) != null
          ? Math.max( 1, Math.abs( Integer.parseInt( m.group( 3 ) ) ) ) : 1;
      for( int v = from; from <= to ? v <= to : v >= to; v += from <= to ? step : -step ) {
        items.add( String.valueOf( (char)v ) );
      }
    }
    List<ShellNode.Word> words = new ArrayList<>();
    for( String s : items ) {
      List<ShellNode.Part> parts = new ArrayList<>();
      parts.add( new ShellNode.Lit( s, true ) );
      words.add( new ShellNode.Word( parts ) );
    }
    return words;
  }


  private static boolean padded( String number ) {
    String digits = number.startsWith( "-" ) ? number.substring( 1 ) : number;
    return digits.length() > 1 && digits.startsWith( "0" );
  }


  private static String pad( long v, int width ) {
    String s = String.valueOf( Math.abs( v ) );
    StringBuilder sb = new StringBuilder();
    if( v < 0 ) {
      sb.append( '-' );
    }
    for( int i = s.length() + (v < 0 ? 1 : 0); i < width; i++ ) {
      sb.append( '0' );
    }
    return sb.append( s ).toString();
  }



  //----------------------------------------------------------------------------------------------
  // Lectura cruda de la expresión aritmética de ((...))
  //
  // Busca el `))` que cierra la expresión, contando los paréntesis anidados.
  //----------------------------------------------------------------------------------------------

  private int findArithEnd( int from ) {
    int d = 0;
    for( int i = from; i < n; i++ ) {
      char c = src.charAt( i );
      if( c == '(' ) {
        d++;
      }
      else if( c == ')' ) {
        if( d == 0 ) {
          return i + 1 < n && src.charAt( i + 1 ) == ')' ? i : -1;
        }
        d--;
      }
    }
    return -1;
  }


  private static List<String> splitTopLevel( String text, char separator ) {
    List<String> parts = new ArrayList<>();
    int d = 0;
    int start = 0;
    for( int i = 0; i < text.length(); i++ ) {
      char c = text.charAt( i );
      if( c == '(' ) {
        d++;
      }
      else if( c == ')' ) {
        d--;
      }
      else if( c == separator && d == 0 ) {
        parts.add( text.substring( start, i ) );
        start = i + 1;
      }
    }
    parts.add( text.substring( start ) );
    return parts;
  }


  // A word for the arithmetic evaluator. `line` is the line of the expression in the whole
  // source, so that errors inside the expression report the right line.
  private ShellNode.Word arithWord( String text, int line ) throws ShellSyntaxException {
    ShellParser sub = new ShellParser( text, line, multiLine );
    sub.depth = depth + 1;
    List<ShellNode.Part> parts = sub.readParts( false, "", false, false, false );
    return new ShellNode.Word( parts );
  }



  //----------------------------------------------------------------------------------------------
  // Documentos here
  //----------------------------------------------------------------------------------------------

  private void readHereDocs() throws ShellSyntaxException {
    List<PendingHereDoc> list = pendingHereDocs;
    pendingHereDocs = new ArrayList<>();
    for( PendingHereDoc h : list ) {
      ShellNode.Redirect r = h.redirect;
      boolean strip = r.op.equals( "<<-" );
      int line = lineAt( pos );
      StringBuilder body = new StringBuilder();
      for( ;; ) {
        if( pos >= n ) {
          break; // terminated at the end of the input
        }
        int eol = src.indexOf( '\n', pos );
        String text = eol < 0 ? src.substring( pos ) : src.substring( pos, eol );
        pos = eol < 0 ? n : eol + 1;
        if( strip ) {
          int k = 0;
          while( k < text.length() && text.charAt( k ) == '\t' ) {
            k++;
          }
          text = text.substring( k );
        }
        if( text.equals( r.delimiter ) || text.equals( r.delimiter + "\r" ) ) {
          break;
        }
        body.append( text ).append( '\n' );
      }
      List<ShellNode.Part> parts = new ArrayList<>();
      if( h.quoted ) {
        // A quoted delimiter makes the body completely literal.
        parts.add( new ShellNode.Lit( body.toString(), true ) );
      }
      else {
        ShellParser sub = new ShellParser( body.toString(), line, multiLine );
        sub.depth = depth + 1;
        parts.add( new ShellNode.DoubleQuoted( sub.readDoubleQuoted( '\0' ) ) );
      }
      r.target = new ShellNode.Word( parts );
    }
  }



  //----------------------------------------------------------------------------------------------
  // Errores
  //----------------------------------------------------------------------------------------------

  private int lineAt( int at ) {
    if( lineStarts == null ) {
      List<Integer> starts = new ArrayList<>();
      for( int i = 0; i < n; i++ ) {
        if( src.charAt( i ) == '\n' ) {
          starts.add( i + 1 );
        }
      }
      lineStarts = new int[ starts.size() ];
      for( int i = 0; i < lineStarts.length; i++ ) {
        lineStarts[ i ] = starts.get( i );
      }
    }
    int k = Arrays.binarySearch( lineStarts, at );
    return firstLine + (k >= 0 ? k + 1 : -k - 1);
  }


  private ShellSyntaxException error( String message, int at ) {
    return new ShellSyntaxException( message, multiLine ? lineAt( at ) : 0 );
  }


  private ShellSyntaxException unexpected( Token t ) {
    return unexpected( t, null );
  }


  // `expected`, if given, names what should have come instead of the token.
  private ShellSyntaxException unexpected( Token t, String expected ) {
    String hint = expected != null ? " (" + expected + " expected)" : "";
    if( t.kind == Kind.EOF ) {
      return error( "syntax error: unexpected end of file" + hint, t.start );
    }
    if( t.kind == Kind.NEWLINE ) {
      return error( "syntax error near unexpected token `newline'" + hint, t.start );
    }
    return error( "syntax error near unexpected token `" +
        (t.kind == Kind.OP ? t.op : t.word.toString()) + "'" + hint, t.start );
  }

}
