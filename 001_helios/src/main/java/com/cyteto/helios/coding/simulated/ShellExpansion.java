/*
 * Turns parsed shell words into argument lists and strings for the simulated shell. Each word's
 * parts (literals, double-quoted regions, parameters, command and arithmetic substitution, tildes)
 * are expanded in order into a Fields accumulator. For argv, words first brace-expands, then globs
 * the resulting fields against the filesystem reached through the shell's os. The same part
 * expander also produces a single backslash-escaped glob pattern (pattern, which string unescapes)
 * and a regex for =~ (regex). IFS, positional parameters, nounset and noglob are read from the
 * owning shell's state as expansion runs, and ${name=...} writes back to it.
 */
package com.cyteto.helios.coding.simulated;

import com.cyteto.helios.coding.machine.FileInfo;
import com.cyteto.helios.coding.machine.MachineException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Expansion stages of the simulated shell; filesystem access goes through {@link Shell#os}. */
final class ShellExpansion {

    /**
     * Used only when IFS is unset; an IFS set to the empty string is kept and turns splitting off
     * in Fields.split.
     */
    static final String DEFAULT_IFS = " \t\n";

    private final Shell sh;
    /**
     * Backs $RANDOM only while no variable of that name is set.
     */
    private final Random random = new Random();

    ShellExpansion( Shell sh ) {
        this.sh = sh;
    }

    /** Produce argv: brace, tilde, parameter/command/arithmetic substitution, field splitting on $IFS, quote
     *  removal and globbing, in assignment-word context for declaring builtins. */
    List<String> words( List<ShellNode.Word> words, Shell.IO io ) {
        List<String> out = new ArrayList<>();
        // Declaration mode: after export or local, a word like A=$x stays one argument even if $x
        // holds spaces or wildcards.
        boolean declaration = !words.isEmpty() && DECLARATIONS.contains( words.get( 0 ).literal() );
        for( ShellNode.Word w : words ) {
            if( declaration && isAssignment( w ) ) {
                // assignment context: no field splitting, no globbing
                out.add( string( w, io ) );
                continue;
            }
            // Each brace alternative gets its own Fields, so a{b,c} becomes two words before any
            // substitution or splitting happens.
            for( ShellNode.Word b : braces( w ) ) {
                Fields f = new Fields( ifs(), false );
                parts( b.parts, false, f, io );
                for( String field : f.finish() )
                    if( !sh.state.noglob && ShellPattern.hasWildcards( field ) ) {
                        List<String> matches = glob( field );
                        // With no matches, the unescaped pattern itself becomes the argument.
                        if( matches.isEmpty() )
                            out.add( ShellPattern.unescape( field ) );
                        else
                            out.addAll( matches );
                    }
                    else
                        out.add( ShellPattern.unescape( field ) );
            }
        }
        return out;
    }

    private static final Set<String> DECLARATIONS =
        new HashSet<>( Arrays.asList( "local", "export", "readonly", "declare", "typeset" ) );

    /** True if the word is NAME=... before any quoting (an assignment in argument position). */
    private static boolean isAssignment( ShellNode.Word w ) {
        // The first part must be an unquoted literal, so "A"=1 or $n=1 are plain arguments, not
        // assignments.
        if( w.parts.isEmpty() || !( w.parts.get( 0 ) instanceof ShellNode.Lit ) )
            return false;
        ShellNode.Lit first = (ShellNode.Lit) w.parts.get( 0 );
        // Only the first part is checked, so A=$x (a literal "A=" followed by a Param) qualifies,
        // and the optional + admits A+=x.
        return !first.quoted && first.text.matches( "[A-Za-z_][A-Za-z0-9_]*\\+?=.*" );
    }

    /** Expansion without field splitting or globbing. */
    String string( ShellNode.Word w, Shell.IO io ) {
        // unescape removes the escaping that pattern() added, so quoted and unquoted text come out
        // verbatim.
        return ShellPattern.unescape( pattern( w, io ) );
    }

    /** Glob-pattern string: literal text is backslash-escaped so substituted/quoted text never acts as a wildcard. */
    String pattern( ShellNode.Word w, Shell.IO io ) {
        // Join mode never splits and turns positional separators into spaces; everything stays in
        // one buffer, read with joined() rather than finish().
        Fields f = new Fields( null, true );
        parts( w.parts, false, f, io );
        return f.joined();
    }

    /** Regex-pattern string for {@code [[ =~ ]]}: quoted regions are quoted so only the unquoted text is a regex. */
    String regex( ShellNode.Word w, Shell.IO io ) {
        StringBuilder sb = new StringBuilder();
        // Each part is expanded alone through string(), so its text is already unescaped before
        // quoting; for example "a.b"c* gives \Qa.b\Ec*, a literal dot followed by a live c*.
        for( ShellNode.Part p : w.parts ) {
            List<ShellNode.Part> one = Collections.singletonList( p );
            String text = string( new ShellNode.Word( one ), io );
            // Quotedness is decided per top-level part: a $x inside double quotes is quoted as a
            // whole, while an unquoted $x contributes live regex text.
            boolean quoted = p instanceof ShellNode.DoubleQuoted
                || ( p instanceof ShellNode.Lit && ( (ShellNode.Lit) p ).quoted );
            sb.append( quoted ? Pattern.quote( text ) : text );
        }
        return sb.toString();
    }

    String ifs() {
        String ifs = sh.state.get( "IFS" );
        return ifs == null ? DEFAULT_IFS : ifs;
    }

    // ---- brace expansion ----

    private List<ShellNode.Word> braces( ShellNode.Word w ) {
        // Only the first Brace is expanded here, and recursion on each rebuilt word handles the
        // rest, so {a,b}{1,2} yields a1 a2 b1 b2 in that order.
        int index = -1;
        for( int i = 0; i < w.parts.size(); i++ )
            if( w.parts.get( i ) instanceof ShellNode.Brace ) {
                index = i;
                break;
            }
        if( index < 0 )
            return Collections.singletonList( w );
        ShellNode.Brace b = (ShellNode.Brace) w.parts.get( index );
        List<ShellNode.Word> result = new ArrayList<>();
        for( ShellNode.Word alternative : b.alternatives ) {
            List<ShellNode.Part> parts = new ArrayList<>( w.parts.subList( 0, index ) );
            parts.addAll( alternative.parts );
            parts.addAll( w.parts.subList( index + 1, w.parts.size() ) );
            result.addAll( braces( new ShellNode.Word( parts ) ) );
            // Checked after each alternative is added, so the error fires as soon as the running
            // total passes the limit; nested calls check their own totals first.
            if( result.size() > ShellParser.MAX_BRACE_WORDS )
                throw new ShellError( "brace expansion makes more than " + ShellParser.MAX_BRACE_WORDS + " words", 1, false );
        }
        return result;
    }

    // ---- part expansion into fields ----

    private void parts( List<ShellNode.Part> parts, boolean quoted, Fields f, Shell.IO io ) {
        // All parts feed one shared Fields, so adjacent parts join into the same field unless
        // splitting emits a boundary: a"$x"b stays one field.
        for( ShellNode.Part p : parts ) {
            if( p instanceof ShellNode.Lit ) {
                ShellNode.Lit lit = (ShellNode.Lit) p;
                f.literal( lit.text, quoted || lit.quoted );
            }
            else if( p instanceof ShellNode.DoubleQuoted ) {
                ShellNode.DoubleQuoted dq = (ShellNode.DoubleQuoted) p;
                // A double-quoted region marks the field as existing even when it adds no text, so
                // "" yields one empty argument; the only exception is a region made of "$@" alone
                // while there are no positional parameters.
                if( !onlyEmptyAt( dq ) )
                    f.quotedEmpty();   // "$@" with no params is *nothing*: contributes no field at all
                parts( dq.parts, true, f, io );
            }
            else if( p instanceof ShellNode.Param )
                param( (ShellNode.Param) p, quoted, f, io );
            else if( p instanceof ShellNode.CommandSub ) {
                // Unquoted output is field-split on IFS through value(); inside double quotes it
                // stays one piece.
                String out = sh.commandSubstitution( ( (ShellNode.CommandSub) p ).body, io );
                value( out, quoted, f );
            }
            else if( p instanceof ShellNode.ArithSub ) {
                // The expression text is expanded first without splitting, then evaluated, and the
                // numeric result is substituted like any other value.
                String text = string( ( (ShellNode.ArithSub) p ).expr, io );
                value( String.valueOf( sh.arith( text ) ), quoted, f );
            }
            else if( p instanceof ShellNode.Tilde ) {
                // Added as quoted, so a home path containing IFS characters or wildcards is
                // neither split nor globbed.
                f.literal( tilde( ( (ShellNode.Tilde) p ).user ), true );
            }
            else if( p instanceof ShellNode.Brace )
                f.literal( p.toString(), quoted );
        }
    }

    /** True for a non-empty double-quoted region consisting of nothing but plain "$@" while there are no
     *  positional parameters. */
    private boolean onlyEmptyAt( ShellNode.DoubleQuoted dq ) {
        // With positional parameters present, "$@" behaves normally; an empty "" region also
        // returns false, so it still marks the field.
        if( dq.parts.isEmpty() || !sh.state.positional.isEmpty() )
            return false;
        // Every part must be a bare $@ with no operator, so "$@x" or "${@:-d}" fall through and
        // mark the field as existing.
        for( ShellNode.Part p : dq.parts )
            if( !( p instanceof ShellNode.Param && ( (ShellNode.Param) p ).name.equals( "@" )
                                && ( (ShellNode.Param) p ).op == null ) )
                return false;
        return true;
    }

    private static void value( String s, boolean quoted, Fields f ) {
        if( quoted )
            f.literal( s, true );
        else
            f.split( s );
    }

    /**
     * A bare ~ uses $HOME if it is set, else the OS home; ~name resolves only for the current
     * user, and any other name stays literal text ~name.
     */
    private String tilde( String user ) {
        if( user.isEmpty() ) {
            String home = sh.state.get( "HOME" );
            return home != null ? home : sh.os.getHome();
        }
        return user.equals( sh.os.getUser() ) ? sh.os.getHome() : "~" + user;
    }

    // ---- parameter lookup ----

    /** @return the variable's value, or null when unset. Special: $? $# $$ $- $! $@ $*. */
    String lookup( String name ) {
        ShellState st = sh.state;
        char c = name.charAt( 0 );
        // A single non-name character is looked up as a special parameter, and the switch returns
        // for every such character.
        if( name.length() == 1 && !Shell.isNameChar( c ) )
            switch( c ) {
                case '?':
                    return String.valueOf( st.lastStatus );
                case '#':
                    return String.valueOf( st.positional.size() );
                case '$':
                    return "1000";
                case '!':
                    // $! is always unset here, which is why param() exempts it from the nounset
                    // check.
                    return null;
                case '@':
                case '*':
                    // An empty list counts as unset, so ${@-d} takes the default; plain $@ and $*
                    // never reach this, since param() sends them to positional().
                    return st.positional.isEmpty() ? null : join( st.positional, " " );
                case '-':
                    return st.flags();
                default:
                    return null; // not a special parameter we model
            }
        // Names starting with a digit are positional: "0" is arg0, "3" is the third element, and
        // anything past $# is unset. parseInt expects the whole name to be digits.
        if( Character.isDigit( c ) ) {
            int i = Integer.parseInt( name );
            return i == 0 ? st.arg0 : ( i <= st.positional.size() ? st.positional.get( i - 1 ) : null );
        }
        int bracket = name.indexOf( '[' );
        // Form name[index]: the last character is dropped as the closing bracket. a[0] with no
        // exact binding falls back to $a, while an unbound a[2] is unset.
        if( bracket > 0 ) {
            // element access: an exact binding first, else index 0 falls back to the plain variable
            String v = st.get( name );
            if( v != null )
                return v;
            String index = name.substring( bracket + 1, name.length() - 1 );
            return index.equals( "0" ) ? st.get( name.substring( 0, bracket ) ) : null;
        }
        String v = st.get( name );
        // RANDOM (0 to 32767) and LINENO are computed only when no variable of that name exists,
        // so an assignment shadows them.
        return v == null && name.equals( "RANDOM" ) ? String.valueOf( random.nextInt( 32768 ) )
                : v == null && name.equals( "LINENO" ) ? String.valueOf( sh.line ) : v;
    }

    private ShellError unbound( String name ) {
        return new ShellError( name + ": unbound variable", 127, true );
    }

    private void param( ShellNode.Param p, boolean quoted, Fields f, Shell.IO io ) {
        String name = p.name;
        // $@ and $* take list handling for plain use, ${#@} and slicing, instead of the joined
        // string from lookup().
        boolean all = name.equals( "@" ) || name.equals( "*" );
        if( p.op == null ) {
            if( all ) {
                positional( sh.state.positional, name, quoted, f );
                return;
            }
            String v = lookup( name );
            if( v == null && sh.state.nounset && !name.equals( "!" ) )
                throw unbound( name );
            value( v == null ? "" : v, quoted, f );
            return;
        }
        String op = p.op;
        // ${#name} counts code points, so a surrogate pair counts as one; ${#@} and ${#*} give the
        // number of positional parameters.
        if( op.equals( "len" ) ) {
            if( all ) {
                value( String.valueOf( sh.state.positional.size() ), quoted, f );
            } else {
                String v = lookup( name );
                if( v == null && sh.state.nounset )
                    throw unbound( name );
                value( String.valueOf( v == null ? 0 : v.codePointCount( 0, v.length() ) ), quoted, f );
            }
            return;
        }
        // The value of name is itself a variable name; an unset or empty reference yields unset,
        // and a nounset error names the reference when there is one.
        if( op.equals( "!" ) ) { // ${!name}: indirection
            String ref = lookup( name );
            String v = ( ref == null || ref.isEmpty() ) ? null : lookup( ref );
            if( v == null && sh.state.nounset )
                throw unbound( ref == null ? name : ref );
            value( v == null ? "" : v, quoted, f );
            return;
        }
        // arg0 is prepended so offset 1 starts at $1: with $0=sh and args a b c, ${@:2:2} gives b
        // c.
        if( op.equals( ":" ) && all ) {
            // positional slicing: element 0 is $0; negative offsets count from $# + 1
            List<String> list = new ArrayList<>();
            list.add( sh.state.arg0 );
            list.addAll( sh.state.positional );
            List<String> slice = slice( list, p, io );
            positional( slice, name, quoted, f );
            return;
        }
        String v = lookup( name );
        boolean unset = v == null;
        boolean empty = unset || v.isEmpty();
        if( op.equals( "-" ) || op.equals( ":-" ) ) {
            // Colon forms test for empty-or-unset, plain forms only for unset. The default is
            // expanded only when used, in the same quote context, so an unquoted ${x:-a b} splits
            // into two fields.
            if( op.equals( ":-" ) ? empty : unset )
                parts( p.arg.parts, quoted, f, io );
            else if( all )
                positional( sh.state.positional, name, quoted, f );
            else
                value( v, quoted, f );
        }
        else if( op.equals( "=" ) || op.equals( ":=" ) ) {
            if( op.equals( ":=" ) ? empty : unset ) {
                // Only plain variable names can be assigned, so ${1:=x} or ${@:=x} is an error.
                if( !Shell.isName( name ) )
                    throw new ShellError( "$" + name + ": cannot assign in this way", 1, true );
                // The assigned value is expanded without splitting, and it is also the value
                // substituted into the word.
                v = string( p.arg, io );
                sh.state.set( name, v );
            }
            value( v, quoted, f );
        }
        else if( op.equals( "?" ) || op.equals( ":?" ) ) {
            if( op.equals( ":?" ) ? empty : unset ) {
                // An empty word gives the default message; otherwise the expanded word becomes the
                // message.
                String message = p.arg.parts.isEmpty()
                    ? ( op.equals( ":?" ) ? "parameter null or not set" : "parameter not set" )
                    : string( p.arg, io );
                throw new ShellError( name + ": " + message, 127, true );
            }
            value( v, quoted, f );
        }
        else if( op.equals( "+" ) || op.equals( ":+" ) ) {
            // When the test fails, nothing is contributed, not even an empty field.
            if( op.equals( ":+" ) ? !empty : !unset )
                parts( p.arg.parts, quoted, f, io );
        }
        else if( unset && sh.state.nounset ) {
            throw unbound( name );
        }
        else {
            String s = unset ? "" : v;
            // The pattern word goes through pattern(), so quoted parts of it match literally.
            if( op.equals( "#" ) || op.equals( "##" ) || op.equals( "%" ) || op.equals( "%%" ) )
                value( remove( s, pattern( p.arg, io ), op ), quoted, f );
            else if( op.startsWith( "/" ) ) {
                // With no replacement word, the matched text is deleted.
                String replacement = p.arg2 == null ? "" : string( p.arg2, io );
                value( replace( s, pattern( p.arg, io ), replacement, op ), quoted, f );
            }
            else if( op.equals( "^^" ) || op.equals( "^" ) || op.equals( ",," ) || op.equals( "," ) )
                value( changeCase( s, p.arg.parts.isEmpty() ? null : pattern( p.arg, io ), op ), quoted, f );
            else if( op.equals( ":" ) )
                value( substring( s, p, io ), quoted, f );
            else
                throw new ShellError( "${" + name + op + "...}: bad substitution", 1, true );
        }
    }

    /** "$@"/"$*": quoted @ keeps each element a field, quoted * joins by IFS's first char,
     *  unquoted behaves like unquoted @. */
    private void positional( List<String> params, String name, boolean quoted, Fields f ) {
        // Quoted $* becomes one field joined by IFS's first character, or by nothing when IFS is
        // empty: with IFS="," and args a b it gives "a,b".
        if( quoted && name.equals( "*" ) ) {
            String ifs = ifs();
            f.literal( join( params, ifs.isEmpty() ? "" : ifs.substring( 0, 1 ) ), true );
            return;
        }
        // separate() between elements ends the field, and surrounding text sticks to the first and
        // last elements: "x$@y" with a b gives xa and by. An unquoted empty element adds nothing
        // and never creates a field.
        for( int i = 0; i < params.size(); i++ ) {
            if( i > 0 )
                f.separate();
            if( quoted )
                f.literal( params.get( i ), true );
            else
                f.split( params.get( i ) );
        }
    }

    /** ${@:offset[:length]} / ${*:offset[:length]} positional slicing. */
    private List<String> slice( List<String> list, ShellNode.Param p, Shell.IO io ) {
        // The list holds $0 at index 0, so its size is $# + 1.
        long offset = sh.arith( string( p.arg, io ) );
        int size = list.size();
        // A negative offset counts from the end: with $0 and three args (size 4), -1 becomes 3,
        // which is $3.
        if( offset < 0 )
            offset += size - 1 + 1;
        // An offset outside the list yields no fields rather than an error.
        if( offset < 0 || offset > size )
            return new ArrayList<>();
        long end = size;
        if( p.arg2 != null ) {
            long length = sh.arith( string( p.arg2, io ) );
            if( length < 0 )
                throw new ShellError( p.arg2 + ": substring expression < 0", 1, true ); // unlike strings, this is an error
            end = Math.min( size, offset + length );
        }
        // Both bounds lie between 0 and size here, so the int casts cannot overflow.
        return new ArrayList<>( list.subList( (int) offset, (int) Math.max( offset, end ) ) );
    }

    /** ${var:offset[:length]} in character units. Negative length counts from the end; negative offset from the end. */
    private String substring( String s, ShellNode.Param p, Shell.IO io ) {
        // Offsets here are UTF-16 chars, unlike ${#name}, which counts code points.
        int len = s.length();
        long offset = sh.arith( string( p.arg, io ) );
        // For example, s="hello" with ${s: -3} turns offset -3 into 2, giving "llo".
        if( offset < 0 )
            offset += len;
        if( offset < 0 || offset > len )
            return "";
        long end = len;
        if( p.arg2 != null ) {
            long length = sh.arith( string( p.arg2, io ) );
            // A negative length places the end relative to the string's end: ${s:1:-1} on "hello"
            // gives end 4, so "ell". A positive length is clamped to the string length.
            end = length < 0 ? len + length : Math.min( len, offset + length );
            if( end < offset ) {
                // A negative length that reaches back before the offset is an error: "hello" with
                // ${s:3:-3} gives end 2, which is less than 3.
                if( length < 0 )
                    throw new ShellError( p.arg2 + ": substring expression < 0", 1, true );
                end = offset;
            }
        }
        return s.substring( (int) offset, (int) end );
    }

    /** ${v#pat} ##pat %pat %%pat. */
    static String remove( String s, String pattern, String op ) {
        if( op.equals( "#" ) || op.equals( "##" ) ) {
            // lookingAt anchors the match at the start of s and the text after it is kept; the
            // second toRegex argument is true only for the single # form. DOTALL lets wildcards
            // match across newlines.
            Matcher m = Pattern.compile( ShellPattern.toRegex( pattern, op.equals( "#" ) ), Pattern.DOTALL ).matcher( s );
            return m.lookingAt() ? s.substring( m.end() ) : s;
        }
        Pattern re = ShellPattern.compile( pattern );
        // Start positions are tried from the end (the empty suffix first), so the first full match
        // is the shortest suffix: "a.b.c" with .* matches ".c" at 3 and returns "a.b".
        if( op.equals( "%" ) ) { // shortest suffix: larger start positions first
            for( int i = s.length(); i >= 0; i-- )
                if( re.matcher( s ).region( i, s.length() ).matches() )
                    return s.substring( 0, i );
        }
        else // "%%": longest suffix
            for( int i = 0; i <= s.length(); i++ )
                if( re.matcher( s ).region( i, s.length() ).matches() )
                    return s.substring( 0, i );
        return s;
    }

    /** ${v/pat/repl}, ${v//pat/repl} (all), ${v/#pat/repl} (anchored at start), ${v/%pat/repl} (anchored at end). */
    static String replace( String s, String pattern, String replacement, String op ) {
        // An empty pattern leaves the value unchanged for every replace form.
        if( pattern.isEmpty() )
            return s;
        Pattern re = ShellPattern.compile( pattern );
        if( op.equals( "/#" ) ) {
            Matcher m = re.matcher( s );
            return m.lookingAt() ? replacement + s.substring( m.end() ) : s;
        }
        if( op.equals( "/%" ) ) {
            // Scanning starts from position 0, so the longest matching suffix is replaced: "abcbc"
            // with pattern bc matches at 3, giving "abc" followed by the replacement.
            for( int i = 0; i <= s.length(); i++ )
                if( re.matcher( s ).region( i, s.length() ).matches() )
                    return s.substring( 0, i ) + replacement;
            return s;
        }
        Matcher m = re.matcher( s );
        StringBuilder sb = new StringBuilder();
        int last = 0;
        while( m.find() ) {
            // Zero-width matches never replace: one before the end of s keeps the search going,
            // and one at the end stops it. A non-empty match ends the loop for "/" but not for
            // "//".
            if( m.end() == m.start() ) {
                if( m.end() < s.length() )
                    continue; // empty matches are skipped
            }
            else {
                sb.append( s, last, m.start() ).append( replacement );
                last = m.end();
                if( !op.equals( "/" ) )
                    continue; // "//" replaces every match
            }
            break;
        }
        // The text after the last replaced match is kept unchanged.
        sb.append( s.substring( last ) );
        return sb.toString();
    }

    /** ${v^^pat}, ${v,,pat}, ${v^pat}, ${v,pat}: upper/lower, optionally only characters matching the pattern. */
    private static String changeCase( String s, String pattern, String op ) {
        // The early return keeps the single-character forms from reading charAt(0) on an empty
        // string.
        if( s.isEmpty() )
            return s;
        boolean upper = op.startsWith( "^" );
        // The two-character operators change every character; the one-character forms change only
        // the first.
        boolean allChars = op.length() == 2; // ^^ ,,
        Pattern re = pattern == null ? null : ShellPattern.compile( pattern );
        StringBuilder sb = new StringBuilder( s );
        for( int i = 0; i < ( allChars ? s.length() : 1 ); i++ ) {
            String c = String.valueOf( s.charAt( i ) );
            // Each character is matched alone, so the pattern describes a single character:
            // ${v^^[aeiou]} uppercases only vowels. Only the first char of the converted text is
            // kept, so ß, which uppercases to SS, becomes S.
            if( re == null || re.matcher( c ).matches() )
                sb.setCharAt( i, ( upper ? c.toUpperCase() : c.toLowerCase() ).charAt( 0 ) );
        }
        return sb.toString();
    }

    /**
     * An empty list gives "".
     */
    static String join( List<String> list, String separator ) {
        StringBuilder sb = new StringBuilder();
        for( int i = 0; i < list.size(); i++ ) {
            if( i > 0 )
                sb.append( separator );
            sb.append( list.get( i ) );
        }
        return sb.toString();
    }

    // ---- globbing ----

    private static final int MAX_GLOB_VISITS = 10000;

    /** Segment-wise filesystem walk; candidates that don't exist are dropped at the end, and looking at too many
     *  files is an error. */
    List<String> glob( String pattern ) {
        boolean absolute = pattern.startsWith( "/" );
        // The -1 limit keeps a trailing empty segment, so a final slash survives; an absolute
        // pattern starts with an empty segment, which the loop skips by starting at 1.
        String[] segments = pattern.split( "/", -1 );
        // each candidate: [pattern-so-far, absolute-path]
        List<String[]> current = new ArrayList<>();
        // Each candidate pairs the text shown in argv (relative when the pattern is relative) with
        // the absolute path used for OS calls, starting from the root or the cwd.
        current.add( new String[] { absolute ? "/" : "", absolute ? "/" : sh.state.cwd } );
        int visited = 0;
        for( int i = absolute ? 1 : 0; i < segments.length; i++ ) {
            String seg = segments[ i ];
            boolean last = i == segments.length - 1;
            List<String[]> next = new ArrayList<>();
            for( String[] c : current ) {
                // A slash is inserted only between segments, so the empty start and the root "/"
                // are not doubled.
                String prefix = ( c[ 0 ].isEmpty() || c[ 0 ].endsWith( "/" ) ) ? c[ 0 ] : c[ 0 ] + "/";
                if( seg.isEmpty() ) { // "a//b" passes through; a trailing slash keeps only directories
                    if( !last ) {
                        next.add( c );
                    }
                    else if( isDirectory( c[ 1 ] ) )
                        next.add( new String[] { prefix, c[ 1 ] } );
                    continue;
                }
                // A literal segment is only appended to the path; whether it exists is checked at
                // the end.
                if( !ShellPattern.hasWildcards( seg ) ) { // literal segment: no listing needed
                    String name = ShellPattern.unescape( seg );
                    next.add( new String[] { prefix + name, VirtualPaths.absolute( c[ 1 ], name ) } );
                    continue;
                }
                if( !isDirectory( c[ 1 ] ) )
                    continue; // a non-directory prefix ends this candidate
                Pattern re = ShellPattern.compile( seg );
                // Names starting with a dot are skipped unless the segment itself starts with a
                // literal dot, so * does not match .git.
                boolean dotOk = ShellPattern.unescape( seg ).startsWith( "." ); // dotfiles need an explicit dot
                List<FileInfo> children;
                try {
                    children = sh.os.list( c[ 1 ] );
                }
                catch( MachineException e ) {
                    continue; // unreadable directory: contributes nothing
                }
                for( FileInfo child : children ) {
                    // The count covers every child listed across the whole glob, matching or not.
                    if( ++visited > MAX_GLOB_VISITS )
                        throw new ShellError( pattern + ": more than " + MAX_GLOB_VISITS
                            + " files to look at; use a narrower pattern", 1, false );
                    String name = VirtualPaths.name( child.getPath() );
                    if( name.startsWith( "." ) && !dotOk )
                        continue;
                    if( re.matcher( name ).matches() )
                        next.add( new String[] { prefix + name, child.getPath() } );
                }
            }
            current = next;
        }
        // keep only candidates that exist (matters for patterns without a final wildcard segment)
        List<String> result = new ArrayList<>();
        // A final stat drops candidates that don't exist, treating stat failures as missing.
        for( String[] c : current )
            try {
                if( sh.os.stat( c[ 1 ] ) != null )
                    result.add( c[ 0 ] );
            }
            catch( MachineException ignore ) {}
        // Sorted by plain String order (UTF-16 code units), not by locale.
        Collections.sort( result );
        return result;
    }

    /**
     * Any stat failure counts as not a directory.
     */
    private boolean isDirectory( String abs ) {
        try {
            FileInfo info = sh.os.stat( abs );
            return info != null && info.isDirectory();
        }
        catch( MachineException e ) {
            return false;
        }
    }

    /** Accumulates one word's fields. In splitting mode (IFS non-empty, unquoted context) literal text is split on
     *  $IFS: IFS whitespace collapses, one non-whitespace IFS character delimits (empty fields survive), and quoted
     *  text is never split. */
    static final class Fields {

        /**
         * split() tests join before reading this, so it is never read in join mode.
         */
        private final String ifs; // null = join mode (pattern strings)
        private final boolean join;
        private final List<String> done = new ArrayList<>();
        private final StringBuilder cur = new StringBuilder();
        /**
         * Separates "no field" from "an empty field": "" sets it without adding any text.
         */
        private boolean exists; // the current field materialized (for empty-field semantics)

        Fields( String ifs, boolean join ) {
            this.ifs = ifs;
            this.join = join;
        }

        void literal( String s, boolean quoted ) {
            if( quoted ) {
                // Quoted text is escaped so that it stays literal for globbing and comes back
                // unchanged after unescape.
                cur.append( ShellPattern.escape( s ) );
                exists = true;
            }
            else if( !s.isEmpty() ) {
                // Unquoted literal text keeps its wildcards active; backslashes are doubled so a
                // later unescape returns the same text.
                cur.append( s.replace( "\\", "\\\\" ) ); // protect glob/backslash semantics of earlier expansions
                exists = true;
            }
        }

        /** Quoted empty contributions must make the field exist ("" plus nothing stays "") but add no text. */
        void quotedEmpty() {
            exists = true;
        }

        /** Field boundary between positional parameters; in join mode a space. */
        void separate() {
            // In split mode a boundary emits only when the field exists, so an empty unquoted
            // element leaves no field.
            if( join )
                cur.append( ' ' );
            else if( exists )
                emit();
        }

        void split( String s ) {
            // With join mode or an empty IFS, the text is appended whole, and an empty string
            // neither adds text nor creates a field.
            if( join || ifs.isEmpty() ) {
                if( !s.isEmpty() ) {
                    cur.append( s.replace( "\\", "\\\\" ) );
                    exists = true;
                }
                return;
            }
            int n = s.length(), i = 0;
            while( i < n ) {
                char c = s.charAt( i );
                if( ifs.indexOf( c ) < 0 ) {
                    cur.append( c == '\\' ? "\\\\" : String.valueOf( c ) );
                    exists = true;
                    i++;
                    continue;
                }
                // One separator is any leading IFS whitespace, then at most one non-whitespace IFS
                // character, then more whitespace. A hard delimiter always ends a field, even an
                // empty one: IFS=":" on "a::b" gives a, "", b, while leading spaces create no
                // empty field.
                boolean hard = false;
                while( i < n && isWhite( s.charAt( i ) ) )
                    i++;
                if( i < n && ifs.indexOf( s.charAt( i ) ) >= 0 && !isWhite( s.charAt( i ) ) ) {
                    hard = true;
                    i++;
                    while( i < n && isWhite( s.charAt( i ) ) )
                        i++;
                }
                if( hard || exists )
                    emit();
            }
        }

        private boolean isWhite( char c ) {
            // A space, tab or newline counts as IFS whitespace only when IFS contains it; with
            // IFS=":" a space is an ordinary character.
            return ( c == ' ' || c == '\t' || c == '\n' ) && ifs.indexOf( c ) >= 0;
        }

        private void emit() {
            done.add( cur.toString() );
            cur.setLength( 0 );
            exists = false;
        }

        /**
         * A trailing field is kept only if it exists, so "a:" with IFS=":" gives just "a".
         */
        List<String> finish() {
            if( exists )
                emit();
            return done;
        }

        /**
         * In join mode the text stays escaped; string() unescapes it.
         */
        String joined() {
            return cur.toString();
        }
    }
}
