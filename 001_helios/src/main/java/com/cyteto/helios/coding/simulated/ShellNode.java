package com.cyteto.helios.coding.simulated;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract syntax tree for the simulated shell.
 *
 * <p>A {@link Script} is a sequence of {@link AndOr} lists; an and/or list is
 * a sequence of {@link Pipeline}s joined by {@code &&} and {@code ||};
 * a pipeline is a sequence of commands joined by {@code |}; commands are
 * {@link Simple} commands or compound commands whose bodies are scripts.
 * Redirections are attached to commands.</p>
 *
 * <p>A {@link Word} is a sequence of {@link Part}s which are concatenated
 * during expansion. {@link Part}s are literals, quoted strings, parameter
 * expansions, command substitutions, and so on.</p>
 */
final class ShellNode {

	/**
	 * Only a holder for the nested node classes; it is never instantiated.
	 */
	private ShellNode() {
	}


	// ------------------------------------------------------------------
	// words and their parts
	// ------------------------------------------------------------------

	/**
	 * An element of a word. During expansion the parts of a word are
	 * expanded and concatenated.
	 */
	static abstract class Part {
	}


	/**
	 * An unquoted or single-quoted piece of text.
	 */
	static final class Lit extends Part {

		final String text;

		// Whether the text is quoted.
		final boolean quoted;


		Lit( String text, boolean quoted ) {
			this.text = text;
			this.quoted = quoted;
		}


		@Override
		public String toString() {
			return quoted ? "'" + text + "'" : text;
		}

	}


	/**
	 * A double-quoted piece; may contain literals, expansions and command
	 * substitutions.
	 */
	static final class DoubleQuoted extends Part {

		final List<Part> parts;


		DoubleQuoted( List<Part> parts ) {
			this.parts = parts;
		}


		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder( "\"" );
			for( Part p : parts ) {
				// Literals are appended as raw text rather than through Lit.toString, so a quoted
				// flag adds no single quotes inside the double quotes. For example, [Lit "a b",
				// Param x] gives "a b${x}".
				sb.append( p instanceof Lit ? ((Lit) p).text : p.toString() );
			}
			return sb.append( '"' ).toString();
		}

	}


	/**
	 * A parameter expansion such as {@code ${name}}, {@code ${#name}} or
	 * {@code ${!name}}.
	 */
	static final class Param extends Part {

		final String name;

		// Null for a plain expansion, "len" for ${#name}, "!" for ${!name},
		// otherwise the operator text.
		final String op;

		// Argument of the operator, or null.
		final Word arg;

		// Second argument (after ":" for the ":" operator, otherwise after
		// "/"), or null.
		final Word arg2;


		Param( String name, String op, Word arg, Word arg2 ) {
			this.name = name;
			this.op = op;
			this.arg = arg;
			this.arg2 = arg2;
		}


		@Override
		public String toString() {
			// The plain, "len" and "!" forms print no arguments, even if arg or arg2 are set.
			if( op == null ) {
				return "${" + name + "}";
			}
			if( op.equals( "len" ) ) {
				return "${#" + name + "}";
			}
			if( op.equals( "!" ) ) {
				return "${!" + name + "}";
			}

			StringBuilder sb = new StringBuilder( "${" ).append( name ).append( op );
			if( arg != null ) {
				sb.append( arg );
			}
			if( arg2 != null ) {
				// The separator before arg2 depends on the operator. Op ":" with arg 1 and arg2 2
				// gives ${s:1:2}. Op "/" with arg a and arg2 b gives ${s/a/b}.
				sb.append( op.equals( ":" ) ? ":" : "/" ).append( arg2 );
			}
			return sb.append( '}' ).toString();
		}

	}


	/**
	 * A command substitution {@code $(...)}.
	 */
	static final class CommandSub extends Part {

		final Script body;


		CommandSub( Script body ) {
			this.body = body;
		}


		@Override
		public String toString() {
			return "$(" + body + ")";
		}

	}


	/**
	 * An arithmetic expansion.
	 */
	static final class ArithSub extends Part {

		final Word expr;


		ArithSub( Word expr ) {
			this.expr = expr;
		}


		@Override
		public String toString() {
			return "$((" + expr + "))";
		}

	}


	/**
	 * A tilde prefix such as {@code ~} or {@code ~root}.
	 */
	static final class Tilde extends Part {

		// The user name; empty for the current user.
		final String user;


		Tilde( String user ) {
			this.user = user;
		}


		@Override
		public String toString() {
			// An empty user prints as a bare ~.
			return "~" + user;
		}

	}


	/**
	 * A brace expansion such as {@code {a,b}}.
	 */
	static final class Brace extends Part {

		final List<Word> alternatives;


		Brace( List<Word> alternatives ) {
			this.alternatives = alternatives;
		}


		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder( "{" );
			for( int i = 0; i < alternatives.size(); i++ ) {
				if( i > 0 ) {
					sb.append( ',' );
				}
				sb.append( alternatives.get( i ) );
			}
			return sb.append( '}' ).toString();
		}

	}


	/**
	 * A word, i.e. a (possibly quoted) token on the command line.
	 */
	static final class Word {

		final List<Part> parts;


		Word( List<Part> parts ) {
			this.parts = parts;
		}


		/**
		 * Returns the literal text of this word, if it contains no
		 * expansions at all. Null if it contains expansions.
		 */
		String literal() {
			StringBuilder sb = new StringBuilder();
			// Quoting is dropped. 'a'"b" yields ab, while a parameter or substitution at any
			// depth, even inside double quotes, yields null.
			if( !appendLiteral( parts, sb ) ) {
				return null;
			}
			return sb.toString();
		}


		/**
		 * This may leave sb partly filled when it returns false; literal() then discards it.
		 */
		private static boolean appendLiteral( List<Part> parts, StringBuilder sb ) {
			for( Part p : parts ) {
				if( p instanceof Lit ) {
					sb.append( ((Lit) p).text );
				}
				else if( p instanceof DoubleQuoted ) {
					if( !appendLiteral( ((DoubleQuoted) p).parts, sb ) ) {
						return false;
					}
				}
				else {
					return false;
				}
			}
			return true;
		}


		/**
		 * Returns the text of this word, if it is a single unquoted
		 * literal. Null otherwise.
		 */
		String plain() {
			// Only a single unquoted literal qualifies. "a" (a DoubleQuoted part) and a word made
			// of two Lit parts both give null.
			if( parts.size() == 1 && parts.get( 0 ) instanceof Lit
				&& !((Lit) parts.get( 0 )).quoted ) {
				return ((Lit) parts.get( 0 )).text;
			}
			return null;
		}


		/**
		 * Whether this word contains quoted text.
		 */
		boolean hasQuotes() {
			for( Part p : parts ) {
				// Only top-level parts are checked. A DoubleQuoted part counts even when it is
				// empty, so "" has quotes.
				if( p instanceof DoubleQuoted || (p instanceof Lit && ((Lit) p).quoted) ) {
					return true;
				}
			}
			return false;
		}


		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			for( Part p : parts ) {
				sb.append( p );
			}
			return sb.toString();
		}

	}


	// ------------------------------------------------------------------
	// redirections
	// ------------------------------------------------------------------

	/**
	 * A redirection.
	 */
	static final class Redirect {

		// The redirected file descriptor.
		final int fd;

		// The operator, e.g. >, >>, <, <<, <<<.
		final String op;

		// Target for file redirections; for here-documents the body.
		Word target;

		// Delimiter of a here-document.
		String delimiter;


		Redirect( int fd, String op, Word target ) {
			this.fd = fd;
			this.op = op;
			this.target = target;
		}


		boolean isHereDoc() {
			// Every operator starting with << counts as a here-document except the here-string
			// <<<.
			return op.startsWith( "<<" ) && !op.equals( "<<<" );
		}


		@Override
		public String toString() {
			// The fd is printed only when it differs from the operator's default: 0 for operators
			// starting with <, otherwise 1. Operators starting with & never print it. For example,
			// fd 2 with ">" and target f gives "2>f", while fd 1 with ">>" gives ">>f".
			String prefix = op.startsWith( "&" ) || fd == (op.startsWith( "<" ) ? 0 : 1)
					? "" : String.valueOf( fd );
			if( isHereDoc() ) {
				// For here-documents the delimiter follows the operator and the body is shown in
				// brackets.
				return prefix + op + delimiter + "[" + target + "]";
			}
			return prefix + op + target;
		}

	}


	/**
	 * An assignment, either before a command or on its own.
	 */
	static final class Assign {

		final String name;

		final boolean append;

		final Word value;


		Assign( String name, boolean append, Word value ) {
			this.name = name;
			this.append = append;
			this.value = value;
		}


		@Override
		public String toString() {
			return name + (append ? "+=" : "=") + value;
		}

	}


	// ------------------------------------------------------------------
	// commands
	// ------------------------------------------------------------------

	/**
	 * Common base of all commands after which redirections may appear.
	 */
	static abstract class CommandNode {

		final List<Redirect> redirects = new ArrayList<>();

		// Line of the command in the script.
		int line;


		String redirectsString() {
			StringBuilder sb = new StringBuilder();
			for( Redirect r : redirects ) {
				sb.append( ' ' ).append( r );
			}
			return sb.toString();
		}

	}


	/**
	 * A simple command: assignments followed by words.
	 */
	static final class Simple extends CommandNode {

		final List<Assign> assigns = new ArrayList<>();

		final List<Word> words = new ArrayList<>();


		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			for( Assign a : assigns ) {
				sb.append( sb.length() > 0 ? " " : "" ).append( a );
			}
			for( Word w : words ) {
				sb.append( sb.length() > 0 ? " " : "" ).append( w );
			}
			String r = redirectsString();
			// With no assignments and no words (a redirection-only command), the leading space of
			// redirectsString is trimmed.
			return sb.length() == 0 ? r.trim() : sb + r;
		}

	}


	/**
	 * A brace group {@code { ...; }}.
	 */
	static final class Group extends CommandNode {

		final Script body;


		Group( Script body ) {
			this.body = body;
		}


		@Override
		public String toString() {
			return "{ " + body + "; }" + redirectsString();
		}

	}


	/**
	 * A subshell {@code (...)}.
	 */
	static final class Subshell extends CommandNode {

		final Script body;


		Subshell( Script body ) {
			this.body = body;
		}


		@Override
		public String toString() {
			return "(" + body + ")" + redirectsString();
		}

	}


	/**
	 * {@code if}/{@code elif}/{@code else}.
	 */
	static final class If extends CommandNode {

		final List<Script> conditions = new ArrayList<>();

		final List<Script> bodies = new ArrayList<>();

		Script elseBody;


		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			// conditions and bodies are parallel: bodies needs an entry for every condition. The
			// else part is separate and may be null.
			for( int i = 0; i < conditions.size(); i++ ) {
				sb.append( i == 0 ? "if " : "; elif " ).append( conditions.get( i ) )
						.append( "; then " ).append( bodies.get( i ) );
			}
			if( elseBody != null ) {
				sb.append( "; else " ).append( elseBody );
			}
			return sb.append( "; fi" ).append( redirectsString() ).toString();
		}

	}


	/**
	 * {@code while} or {@code until}.
	 */
	static final class Loop extends CommandNode {

		final boolean until;

		final Script condition;

		final Script body;


		Loop( boolean until, Script condition, Script body ) {
			this.until = until;
			this.condition = condition;
			this.body = body;
		}


		@Override
		public String toString() {
			return (until ? "until " : "while ") + condition + "; do " + body
					+ "; done" + redirectsString();
		}

	}


	/**
	 * {@code for name in words; do body; done}.
	 */
	static final class For extends CommandNode {

		final String variable;

		// The word list; null means the positional parameters.
		final List<Word> words;

		final Script body;


		For( String variable, List<Word> words, Script body ) {
			this.variable = variable;
			this.words = words;
			this.body = body;
		}


		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder( "for " ).append( variable );
			if( words != null ) {
				sb.append( " in" );
				for( Word w : words ) {
					sb.append( ' ' ).append( w );
				}
			}
			return sb.append( "; do " ).append( body ).append( "; done" )
					.append( redirectsString() ).toString();
		}

	}


	/**
	 * {@code for (( init; cond; step ))}.
	 */
	static final class ArithFor extends CommandNode {

		final Word init;

		final Word condition;

		final Word step;

		final Script body;


		ArithFor( Word init, Word condition, Word step, Script body ) {
			this.init = init;
			this.condition = condition;
			this.step = step;
			this.body = body;
		}


		@Override
		public String toString() {
			return "for ((" + str( init ) + ";" + str( condition ) + ";" + str( step )
					+ ")); do " + body + "; done" + redirectsString();
		}


		/**
		 * Missing clauses print as empty, so all three null gives "for ((;;))".
		 */
		private static String str( Word w ) {
			return w == null ? "" : w.toString();
		}

	}


	/**
	 * One item of a {@code case} command.
	 */
	static final class CaseItem {

		final List<Word> patterns = new ArrayList<>();

		Script body;

		// The terminator of the item; ";;" by default.
		String terminator = ";;";


		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			for( int i = 0; i < patterns.size(); i++ ) {
				sb.append( i > 0 ? "|" : "" ).append( patterns.get( i ) );
			}
			return sb.append( ") " ).append( body ).append( ' ' ).append( terminator )
					.toString();
		}

	}


	/**
	 * {@code case word in pattern) ...;; esac}.
	 */
	static final class Case extends CommandNode {

		final Word word;

		final List<CaseItem> items = new ArrayList<>();


		Case( Word word ) {
			this.word = word;
		}


		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder( "case " ).append( word ).append( " in" );
			for( CaseItem item : items ) {
				sb.append( ' ' ).append( item );
			}
			return sb.append( " esac" ).append( redirectsString() ).toString();
		}

	}


	/**
	 * A function definition.
	 */
	static final class FunctionDef extends CommandNode {

		final String name;

		final CommandNode body;


		FunctionDef( String name, CommandNode body ) {
			this.name = name;
			this.body = body;
		}


		@Override
		public String toString() {
			// The body's own toString already appends its redirections.
			return name + "() " + body;
		}

	}


	/**
	 * {@code (( expression ))} as a command.
	 */
	static final class Arith extends CommandNode {

		final Word expr;


		Arith( Word expr ) {
			this.expr = expr;
		}


		@Override
		public String toString() {
			return "((" + expr + "))" + redirectsString();
		}

	}


	/**
	 * {@code [[ expression ]]}.
	 */
	static final class Cond extends CommandNode {

		final CondExpr expr;


		Cond( CondExpr expr ) {
			this.expr = expr;
		}


		@Override
		public String toString() {
			return "[[ " + expr + " ]]" + redirectsString();
		}

	}


	// ------------------------------------------------------------------
	// [[ expressions
	// ------------------------------------------------------------------

	static abstract class CondExpr {
	}


	/**
	 * A test with a single operand: a bare word or a unary test such as
	 * {@code -n word}.
	 */
	static final class CondUnary extends CondExpr {

		// The operator, or null for a bare word.
		final String op;

		final Word word;


		CondUnary( String op, Word word ) {
			this.op = op;
			this.word = word;
		}


		@Override
		public String toString() {
			return op == null ? word.toString() : op + " " + word;
		}

	}


	/**
	 * A binary test ({@code string == pattern}, {@code -eq} etc.).
	 */
	static final class CondBinary extends CondExpr {

		final String op;

		final Word left;

		final Word right;


		CondBinary( String op, Word left, Word right ) {
			this.op = op;
			this.left = left;
			this.right = right;
		}


		@Override
		public String toString() {
			return left + " " + op + " " + right;
		}

	}


	/**
	 * {@code ! expr}.
	 */
	static final class CondNot extends CondExpr {

		final CondExpr expr;


		CondNot( CondExpr expr ) {
			this.expr = expr;
		}


		@Override
		public String toString() {
			return "! " + expr;
		}

	}


	/**
	 * {@code expr && expr} or {@code expr || expr}.
	 */
	static final class CondLogical extends CondExpr {

		final boolean and;

		final CondExpr left;

		final CondExpr right;


		CondLogical( boolean and, CondExpr left, CondExpr right ) {
			this.and = and;
			this.left = left;
			this.right = right;
		}


		@Override
		public String toString() {
			// Always parenthesized, so the grouping of nested && and || stays visible.
			return "(" + left + (and ? " && " : " || ") + right + ")";
		}

	}


	// ------------------------------------------------------------------
	// pipelines, and/or lists, scripts
	// ------------------------------------------------------------------

	/**
	 * A pipeline of commands joined by {@code |} (and {@code |&}).
	 */
	static final class Pipeline {

		// Whether the pipeline is preceded by !.
		boolean bang;

		final List<CommandNode> commands = new ArrayList<>();

		// One entry per link between commands: whether the link leading to
		// command i + 1 is a |&.
		final List<Boolean> errorsToPipe = new ArrayList<>();


		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder( bang ? "! " : "" );
			for( int i = 0; i < commands.size(); i++ ) {
				if( i > 0 ) {
					sb.append( errorsToPipe.get( i - 1 ) ? " |& " : " | " );
				}
				sb.append( commands.get( i ) );
			}
			return sb.toString();
		}

	}


	/**
	 * An and/or list of pipelines joined by {@code &&} and {@code ||}.
	 */
	static final class AndOr {

		final List<Pipeline> pipelines = new ArrayList<>();

		// Parallel to pipelines[1..n]: the operator leading to pipeline i.
		final List<String> operators = new ArrayList<>();


		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			for( int i = 0; i < pipelines.size(); i++ ) {
				if( i > 0 ) {
					sb.append( ' ' ).append( operators.get( i - 1 ) ).append( ' ' );
				}
				sb.append( pipelines.get( i ) );
			}
			return sb.toString();
		}

	}


	/**
	 * A script: a sequence of and/or lists.
	 */
	static final class Script {

		final List<AndOr> items = new ArrayList<>();


		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			for( int i = 0; i < items.size(); i++ ) {
				if( i > 0 ) {
					sb.append( "; " );
				}
				sb.append( items.get( i ) );
			}
			return sb.toString();
		}

	}

}
