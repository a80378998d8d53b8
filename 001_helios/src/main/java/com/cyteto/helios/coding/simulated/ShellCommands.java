package com.cyteto.helios.coding.simulated;

import com.cyteto.helios.coding.machine.MachineException;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Smaller pure-text builtins that make scripts and pipelines work like in a real shell:
 * {@code printf}, {@code [}/{@code test}, {@code true}/{@code false},
 * {@code printenv}, {@code basename}, {@code dirname}, {@code seq} and {@code sh}/{@code bash}
 * running a script in a new shell.
 */
final class ShellCommands {

    private ShellCommands() {
    }

    static class Printf extends Builtins.Base {

        Printf() {
            super( "printf", "format and print the arguments",
                "printf FORMAT [argument...]\n"
                + "  %s %b %q %c %d %i %u %x %X %o %e %f %g %%, with flags - + space 0 #, width and\n"
                + "  precision (also *). The format is used again while arguments are left.\n"
                + "  Escapes: \\n \\t \\\\ \\\" \\a \\b \\f \\r \\v \\NNN \\xHH" );
        }


        @Override
        public int run( CommandContext ctx ) throws MachineException {
            List< String > args = new ArrayList<>( ctx.getArgs() );
            if ( !args.isEmpty() && args.get( 0 ).equals( "--" ) ) {
                args.remove( 0 );
            }
            if ( args.isEmpty() ) {
                ctx.error( "usage: printf format [arguments]" );
                return 2;
            }
            if ( args.get( 0 ).equals( "-v" ) ) {
                ctx.error( "-v is not supported; use var=$(printf ...)" );
                return 2;
            }
            String format = args.get( 0 );
            List< String > values = args.subList( 1, args.size() );

            StringBuilder out = new StringBuilder();
            int[] status = { 0 };
            int index = 0;
            int before;
            do {
                before = index;
                index = format( ctx, format, values, index, out, status );
            } while ( index >= 0 && index != before && index < values.size() );
            ctx.print( out.toString() );
            return status[ 0 ];
        }


        /** One pass over the format; returns the index of the next argument, or -1 when {@code \c} stopped
         *  the output or the format is invalid. */
        private static int format( CommandContext ctx, String format, List< String > values, int index,
                StringBuilder out, int[] status ) {
            int n = format.length();
            for ( int i = 0; i < n; i++ ) {
                char c = format.charAt( i );
                if ( c == '\\' ) {
                    int end = escapeEnd( format, i );
                    boolean[] stop = new boolean[ 1 ];
                    out.append( escapes( format.substring( i, end ), false, stop ) );
                    if ( stop[ 0 ] ) {
                        return -1;
                    }
                    i = end - 1;
                } else if ( c != '%' ) {
                    out.append( c );
                } else if ( i + 1 < n && format.charAt( i + 1 ) == '%' ) {
                    out.append( '%' );
                    i++;
                } else {
                    int j = i + 1;
                    StringBuilder flags = new StringBuilder();
                    while ( j < n && "-+ 0#".indexOf( format.charAt( j ) ) >= 0 ) {
                        flags.append( format.charAt( j++ ) );
                    }
                    int width = -1;
                    if ( j < n && format.charAt( j ) == '*' ) {
                        width = ( int ) number( ctx, index < values.size() ? values.get( index++ ) : "", status );
                        if ( width < 0 ) {
                            flags.append( '-' );
                            width = -width;
                        }
                        j++;
                    } else {
                        int s = j;
                        while ( j < n && Character.isDigit( format.charAt( j ) ) ) {
                            j++;
                        }
                        if ( j > s ) {
                            width = Integer.parseInt( format.substring( s, j ) );
                        }
                    }
                    int precision = -1;
                    if ( j < n && format.charAt( j ) == '.' ) {
                        j++;
                        if ( j < n && format.charAt( j ) == '*' ) {
                            precision = ( int ) number( ctx, index < values.size() ? values.get( index++ ) : "", status );
                            j++;
                        } else {
                            int s = j;
                            while ( j < n && Character.isDigit( format.charAt( j ) ) ) {
                                j++;
                            }
                            precision = j > s ? Integer.parseInt( format.substring( s, j ) ) : 0;
                        }
                    }
                    while ( j < n && "hlLjzt".indexOf( format.charAt( j ) ) >= 0 ) {
                        j++;
                    }
                    if ( j >= n ) {
                        ctx.error( "`" + format.substring( i ) + "': missing format character" );
                        status[ 0 ] = 1;
                        return -1;
                    }
                    char conv = format.charAt( j );
                    String arg = index < values.size() ? values.get( index ) : null;
                    if ( "sbqcdiuoxXeEfFgG".indexOf( conv ) < 0 ) {
                        ctx.error( "`%" + conv + "': invalid format character" );
                        status[ 0 ] = 1;
                        return -1;
                    }
                    index++;
                    String f = flags.toString();
                    if ( conv == 's' || conv == 'b' || conv == 'q' || conv == 'c' ) {
                        String text = arg == null ? "" : arg;
                        if ( conv == 'b' ) {
                            boolean[] stop = new boolean[ 1 ];
                            text = escapes( text, true, stop );
                            if ( stop[ 0 ] ) {
                                out.append( pad( text, f, width ) );
                                return -1;
                            }
                        } else if ( conv == 'q' ) {
                            text = backslashQuote( text );
                        } else if ( conv == 'c' ) {
                            text = text.isEmpty() ? "" : text.substring( 0, 1 );
                        }
                        if ( precision >= 0 && precision < text.length() && conv != 'c' ) {
                            text = text.substring( 0, precision );
                        }
                        out.append( pad( text, f, width ) );
                    } else if ( "diuoxX".indexOf( conv ) >= 0 ) {
                        out.append( integer( number( ctx, arg == null ? "" : arg, status ), conv, f, width,
                            precision ) );
                    } else {
                        double d = floating( ctx, arg == null ? "" : arg, status );
                        if ( ( conv == 'g' || conv == 'G' ) && f.indexOf( '#' ) < 0 && Double.isFinite( d ) ) {
                            // %g drops trailing zeros: it is the %f or %e of the significant digits left.
                            int p = precision < 0 ? 6 : Math.max( precision, 1 );
                            BigDecimal r = new BigDecimal( d ).round( new MathContext( p, RoundingMode.HALF_EVEN ) )
                                .stripTrailingZeros();
                            int exponent = r.precision() - r.scale() - 1;
                            boolean fixed = exponent >= -4 && exponent < p;
                            precision = fixed ? Math.max( r.scale(), 0 ) : r.precision() - 1;
                            conv = fixed ? 'f' : conv == 'g' ? 'e' : 'E';
                        }
                        StringBuilder spec = new StringBuilder( "%" );
                        for ( char fl : f.toCharArray() ) {
                            if ( spec.indexOf( String.valueOf( fl ) ) < 0 ) {
                                spec.append( fl );
                            }
                        }
                        if ( spec.indexOf( "-" ) >= 0 && spec.indexOf( "0" ) >= 0 ) {
                            spec.deleteCharAt( spec.indexOf( "0" ) );
                        }
                        if ( width > 0 ) {
                            spec.append( width );
                        }
                        spec.append( '.' ).append( precision >= 0 ? precision : 6 );
                        spec.append( conv == 'F' ? 'f' : conv );
                        try {
                            out.append( String.format( Locale.ROOT, spec.toString(), d ) );
                        } catch ( RuntimeException e ) {
                            out.append( String.format( Locale.ROOT,
                                "%." + ( precision >= 0 ? precision : 6 ) + "f", d ) );
                        }
                    }
                    i = j;
                }
            }
            return index;
        }


        /** printf %q: the word so that the shell reads it back exactly as it is. */
        static String backslashQuote( String word ) {
            if ( word.isEmpty() ) {
                return "''";
            }
            StringBuilder sb = new StringBuilder();
            boolean control = false;
            for ( char c : word.toCharArray() ) {
                control |= ( c < 0x20 || c == 0x7F );
            }
            if ( control ) {
                sb.append( "$'" );
                for ( char c : word.toCharArray() ) {
                    switch ( c ) {
                        case '\n': sb.append( "\\n" ); break;
                        case '\t': sb.append( "\\t" ); break;
                        case '\r': sb.append( "\\r" ); break;
                        case '\u001b': sb.append( "\\E" ); break;
                        case '\'': sb.append( "\\'" ); break;
                        case '\\': sb.append( "\\\\" ); break;
                        case 0x08: sb.append( "\\b" ); break;
                        case 0x07: sb.append( "\\a" ); break;
                        case 0x0C: sb.append( "\\f" ); break;
                        case 0x0B: sb.append( "\\v" ); break;
                        default:
                            if ( c < 0x20 || c == 0x7F ) {
                                sb.append( String.format( "\\%03o", ( int ) c ) );
                            } else {
                                sb.append( c );
                            }
                    }
                }
                return sb.append( '\'' ).toString();
            }
            for ( int k = 0; k < word.length(); k++ ) {
                char c = word.charAt( k );
                if ( " '\"\\|&;()<>!{}*[]?^$`,".indexOf( c ) >= 0 || ( k == 0 && ( c == '#' || c == '~' ) ) ) {
                    sb.append( '\\' );
                }
                sb.append( c );
            }
            return sb.toString();
        }

        private static int escapeEnd( String s, int i ) {
            if ( i + 1 >= s.length() ) {
                return s.length();
            }
            char e = s.charAt( i + 1 );
            int j = i + 2;
            if ( e >= '0' && e <= '7' ) {
                while ( j < s.length() && j < i + 4 && s.charAt( j ) >= '0' && s.charAt( j ) <= '7' ) {
                    j++;
                }
            } else if ( e == 'x' ) {
                while ( j < s.length() && j < i + 4 && Character.digit( s.charAt( j ), 16 ) >= 0 ) {
                    j++;
                }
            }
            return j;
        }

        private static String pad( String s, String flags, int width ) {
            if ( width <= s.length() ) {
                return s;
            }
            StringBuilder pad = new StringBuilder();
            for ( int k = s.length(); k < width; k++ ) {
                pad.append( ' ' );
            }
            return flags.indexOf( '-' ) >= 0 ? s + pad : pad + s;
        }

        private static String integer( long v, char conv, String flags, int width, int precision ) {
            boolean negative = v < 0 && ( conv == 'd' || conv == 'i' );
            String digits;
            if ( conv == 'o' ) {
                digits = Long.toOctalString( v );
            } else if ( conv == 'x' ) {
                digits = Long.toHexString( v );
            } else if ( conv == 'X' ) {
                digits = Long.toHexString( v ).toUpperCase();
            } else if ( conv == 'u' ) {
                digits = Long.toUnsignedString( v );
            } else {
                digits = String.valueOf( Math.abs( v ) ).replace( "-", "" );
            }
            if ( v == Long.MIN_VALUE && ( conv == 'd' || conv == 'i' ) ) {
                digits = "9223372036854775808";
            }
            StringBuilder body = new StringBuilder( digits );
            while ( precision >= 0 && body.length() < precision ) {
                body.insert( 0, '0' );
            }
            if ( precision == 0 && v == 0 ) {
                body.setLength( 0 );
            }
            String prefix = negative ? "-"
                : ( conv == 'd' || conv == 'i' ) ? ( flags.indexOf( '+' ) >= 0 ? "+" : flags.indexOf( ' ' ) >= 0 ? " " : "" ) : "";
            if ( flags.indexOf( '#' ) >= 0 && v != 0 ) {
                if ( conv == 'x' ) {
                    prefix = "0x";
                }
                if ( conv == 'X' ) {
                    prefix = "0X";
                }
                if ( conv == 'o' && !digits.startsWith( "0" ) ) {
                    prefix = "0";
                }
            }
            int len = prefix.length() + body.length();
            if ( width > len ) {
                if ( flags.indexOf( '-' ) >= 0 ) {
                    StringBuilder sb = new StringBuilder( prefix ).append( body );
                    while ( sb.length() < width ) {
                        sb.append( ' ' );
                    }
                    return sb.toString();
                }
                if ( flags.indexOf( '0' ) >= 0 && precision < 0 ) {
                    while ( prefix.length() + body.length() < width ) {
                        body.insert( 0, '0' );
                    }
                } else {
                    StringBuilder sb = new StringBuilder();
                    while ( sb.length() + len < width ) {
                        sb.append( ' ' );
                    }
                    return sb + prefix + body;
                }
            }
            return prefix + body;
        }

        private static long number( CommandContext ctx, String arg, int[] status ) {
            String s = arg.trim();
            if ( s.isEmpty() ) {
                return 0;
            }
            if ( s.startsWith( "'" ) || s.startsWith( "\"" ) ) {
                return s.length() > 1 ? s.codePointAt( 1 ) : 0;
            }
            boolean negative = s.startsWith( "-" );
            String t = negative || s.startsWith( "+" ) ? s.substring( 1 ) : s;
            long v;
            try {
                if ( t.startsWith( "0x" ) || t.startsWith( "0X" ) ) {
                    v = Long.parseLong( t.substring( 2 ), 16 );
                } else if ( t.length() > 1 && t.startsWith( "0" ) ) {
                    v = Long.parseLong( t.substring( 1 ), 8 );
                } else {
                    v = Long.parseLong( t );
                }
            } catch ( NumberFormatException e ) {
                ctx.error( arg + ": invalid number" );
                status[ 0 ] = 1;
                int k = 0;
                while ( k < t.length() && Character.isDigit( t.charAt( k ) ) ) {
                    k++;
                }
                long leading = k > 0 ? Long.parseLong( t.substring( 0, Math.min( k, 18 ) ) ) : 0;
                return negative ? -leading : leading;
            }
            return negative ? -v : v;
        }

        private static double floating( CommandContext ctx, String arg, int[] status ) {
            String s = arg.trim();
            if ( s.isEmpty() ) {
                return 0;
            }
            try {
                return Double.parseDouble( s );
            } catch ( NumberFormatException e ) {
                ctx.error( arg + ": invalid number" );
                status[ 0 ] = 1;
                return 0;
            }
        }

        /**
         * <p>Interprets backslash escapes; unknown escapes are kept as written. With {@code echo} (as for
         * {@code %b}) {@code \"} is kept and octal is written {@code \0NNN}. {@code \c} sets {@code stop} and
         * ends the output.</p>
         */
        static String escapes( String s, boolean echo, boolean[] stop ) {
            StringBuilder sb = new StringBuilder();
            int n = s.length();
            for ( int i = 0; i < n; i++ ) {
                char c = s.charAt( i );
                if ( c != '\\' || i + 1 >= n ) {
                    sb.append( c );
                    continue;
                }
                char e = s.charAt( ++i );
                switch ( e ) {
                    case 'n': sb.append( '\n' ); break;
                    case 't': sb.append( '\t' ); break;
                    case 'r': sb.append( '\r' ); break;
                    case 'b': sb.append( '\b' ); break;
                    case 'f': sb.append( '\f' ); break;
                    case 'v': sb.append( '\u000B' ); break;
                    case 'a': sb.append( '\u0007' ); break;
                    case 'e': case 'E': sb.append( '\u001b' ); break;
                    case '\\': sb.append( '\\' ); break;
                    case '"': sb.append( echo ? "\\\"" : "\"" ); break;
                    case 'c':
                        stop[ 0 ] = true;
                        return sb.toString();
                    case 'x': {
                        int s0 = i + 1;
                        int j = s0;
                        while ( j < n && j < s0 + 2 && Character.digit( s.charAt( j ), 16 ) >= 0 ) {
                            j++;
                        }
                        if ( j == s0 ) {
                            sb.append( "\\x" );
                        } else {
                            sb.append( ( char ) Integer.parseInt( s.substring( s0, j ), 16 ) );
                            i = j - 1;
                        }
                        break;
                    }
                    default:
                        if ( e >= '0' && e <= '7' ) {
                            int s0 = echo && e == '0' ? i + 1 : i;
                            int j = s0;
                            while ( j < n && j < s0 + 3 && s.charAt( j ) >= '0' && s.charAt( j ) <= '7' ) {
                                j++;
                            }
                            sb.append( ( char ) ( j > s0 ? Integer.parseInt( s.substring( s0, j ), 8 ) : 0 ) );
                            i = j - 1;
                        } else {
                            sb.append( '\\' ).append( e );
                        }
                }
            }
            return sb.toString();
        }

    }


    static class Test extends Builtins.Base {

        private final boolean bracket;

        Test( String name ) {
            super( name, name.equals( "[" ) ? "evaluate a condition: [ -f file ], [ \"$a\" = b ]"
                    : "evaluate a condition",
                ( name.equals( "[" ) ? "[ EXPRESSION ]" : "test EXPRESSION" ) + "\n"
                    + "  Strings: -z s, -n s, s1 = s2, s1 != s2, s1 < s2, s1 > s2\n"
                    + "  Numbers: n1 -eq n2 (-ne -lt -le -gt -ge)\n"
                    + "  Files:   -e -f -d -s -r -w -x file\n"
                    + "  Combine: ! EXPR, EXPR -a EXPR, EXPR -o EXPR, ( EXPR )\n"
                    + "  Exit code 0 if true, 1 if false, 2 on an error." );
            this.bracket = name.equals( "[" );
        }


        @Override
        public int run( CommandContext ctx ) {
            List< String > args = ctx.getArgs();
            if ( bracket ) {
                if ( args.isEmpty() || !args.get( args.size() - 1 ).equals( "]" ) ) {
                    ctx.error( "missing `]'" );
                    return 2;
                }
                args = args.subList( 0, args.size() - 1 );
            }
            try {
                return TestExpression.test( args, ctx.getMachine(), ctx.getCwd() ) ? 0 : 1;
            } catch ( TestExpression.TestError e ) {
                ctx.error( e.getMessage() );
                return 2;
            }
        }

    }


    static class Constant extends Builtins.Base {

        private final int status;

        Constant( String name, String summary, int status ) {
            super( name, summary, name + "\n  Exit code " + status + "." );
            this.status = status;
        }


        @Override
        public int run( CommandContext ctx ) {
            return status;
        }

    }


    static class Printenv extends Builtins.Base {

        Printenv() {
            super( "printenv", "print the environment",
                "printenv [NAME...]\n"
                + "  Without names: NAME=value for each exported variable. With: their values; exit 1 if one is not set." );
        }


        @Override
        public int run( CommandContext ctx ) {
            Map< String, String > env = ctx.getEnv();
            if ( ctx.getArgs().isEmpty() ) {
                for ( Map.Entry< String, String > e : env.entrySet() ) {
                    ctx.println( e.getKey() + "=" + e.getValue() );
                }
                return 0;
            }
            int status = 0;
            for ( String name : ctx.getArgs() ) {
                String v = env.get( name );
                if ( v == null ) {
                    status = 1;
                    continue;
                }
                ctx.println( v );
            }
            return status;
        }

    }


    static class Basename extends Builtins.Base {

        Basename() {
            super( "basename", "the last part of a path",
                "basename PATH [SUFFIX]\n"
                + "  basename /a/b.txt .txt  prints  b" );
        }


        @Override
        public int run( CommandContext ctx ) throws MachineException {
            List< String > args = ctx.getArgs();
            if ( args.isEmpty() ) {
                throw new MachineException( "missing operand; see basename --help" );
            }
            String p = args.get( 0 );
            while ( p.length() > 1 && p.endsWith( "/" ) ) {
                p = p.substring( 0, p.length() - 1 );
            }
            String name = p.equals( "/" ) ? "/" : p.substring( p.lastIndexOf( '/' ) + 1 );
            if ( args.size() > 1 && name.endsWith( args.get( 1 ) ) && !name.equals( args.get( 1 ) ) ) {
                name = name.substring( 0, name.length() - args.get( 1 ).length() );
            }
            ctx.println( name );
            return 0;
        }

    }


    static class Dirname extends Builtins.Base {

        Dirname() {
            super( "dirname", "a path without its last part",
                "dirname PATH\n"
                + "  dirname /a/b.txt  prints  /a" );
        }


        @Override
        public int run( CommandContext ctx ) throws MachineException {
            List< String > args = ctx.getArgs();
            if ( args.isEmpty() ) {
                throw new MachineException( "missing operand; see dirname --help" );
            }
            String p = args.get( 0 );
            while ( p.length() > 1 && p.endsWith( "/" ) ) {
                p = p.substring( 0, p.length() - 1 );
            }
            int slash = p.lastIndexOf( '/' );
            String dir = slash < 0 ? "." : slash == 0 ? "/" : p.substring( 0, slash );
            while ( dir.length() > 1 && dir.endsWith( "/" ) ) {
                dir = dir.substring( 0, dir.length() - 1 );
            }
            ctx.println( dir );
            return 0;
        }

    }


    static class Seq extends Builtins.Base {

        Seq() {
            super( "seq", "print a sequence of numbers",
                "seq [-s SEP] [-w] [FIRST [INCREMENT]] LAST\n"
                + "  -s  separator (default a newline)   -w  pad with zeros to equal width" );
        }


        @Override
        public int run( CommandContext ctx ) throws MachineException {
            List< String > args = new ArrayList<>( ctx.getArgs() );
            String separator = "\n";
            boolean equalWidth = false;
            while ( !args.isEmpty() && args.get( 0 ).startsWith( "-" ) && !args.get( 0 ).matches( "-\\d.*" ) ) {
                String option = args.remove( 0 );
                if ( option.equals( "-w" ) ) {
                    equalWidth = true;
                } else if ( option.equals( "-s" ) && !args.isEmpty() ) {
                    separator = args.remove( 0 );
                } else if ( option.startsWith( "-s" ) ) {
                    separator = option.substring( 2 );
                } else {
                    throw new MachineException( option + " is not supported; see seq --help" );
                }
            }
            if ( args.isEmpty() || args.size() > 3 ) {
                throw new MachineException( "seq [FIRST [INCREMENT]] LAST; see seq --help" );
            }
            long first = 1;
            long step = 1;
            long last;
            try {
                last = Long.parseLong( args.get( args.size() - 1 ) );
                if ( args.size() >= 2 ) {
                    first = Long.parseLong( args.get( 0 ) );
                }
                if ( args.size() == 3 ) {
                    step = Long.parseLong( args.get( 1 ) );
                }
            } catch ( NumberFormatException e ) {
                throw new MachineException( "whole numbers only: " + args );
            }
            if ( step == 0 ) {
                throw new MachineException( "the increment must not be 0" );
            }
            int width = equalWidth ? Math.max( String.valueOf( first ).length(), String.valueOf( last ).length() )
                : 0;
            StringBuilder sb = new StringBuilder();
            int count = 0;
            for ( long v = first; step > 0 ? v <= last : v >= last; v += step ) {
                if ( count++ > 0 ) {
                    sb.append( separator );
                }
                String s = String.valueOf( v );
                while ( s.length() < width ) {
                    // The zeros go after a minus sign.
                    s = v < 0 ? "-0" + s.substring( 1 ) : "0" + s;
                }
                sb.append( s );
                if ( sb.length() > ctx.getMachine().getMaxOutputChars() ) {
                    throw new MachineException( "the sequence is too long; use a smaller range" );
                }
            }
            if ( count > 0 ) {
                sb.append( '\n' );
            }
            ctx.print( sb.toString() );
            return 0;
        }

    }


    /** {@code sh FILE}/{@code bash FILE}/{@code bash -c "..."}: runs a script in a fresh shell. */
    static class ShellCommand extends Builtins.Base {

        ShellCommand( String name ) {
            super( name, "run a shell script: " + name + " file, " + name + " -c 'commands'",
                name + " [-euxn] [-o pipefail] (-c COMMANDS [NAME [ARG...]] | FILE [ARG...])\n"
                + "  Runs a script in a new shell that gets the exported variables. A file whose first\n"
                + "  line is #!/bin/sh or #!/bin/bash runs the same way by its path. -n only checks the\n"
                + "  syntax. The language: POSIX sh with the common bash extras; see help." );
        }


        @Override
        public int run( CommandContext ctx ) {
            SimulatedMachine os = ctx.getMachine();
            ShellState state = Shell.initialState( os, false );
            for ( Map.Entry< String, String > e : ctx.getEnv().entrySet() ) {
                state.set( e.getKey(), e.getValue() );
                state.export( e.getKey() );
            }
            state.cwd = ctx.getCwd();
            Shell sh = new Shell( os, state, new Shell.Limits( os.getMaxOutputChars(), os.getMaxShellSteps(), 0 ),
                null, false, false );
            Shell.Buffer out = new Shell.Buffer( os.getMaxOutputChars() );
            Shell.Buffer err = new Shell.Buffer( os.getMaxOutputChars() );
            Shell.IO io = new Shell.IO( new Shell.Input( ctx.getStdin(), ctx.hasStdin() ), out, err, false );
            int status;
            try {
                status = ShellBuiltins.get( getName() ).run( sh, new ArrayList<>( ctx.getArgs() ), io );
            } catch ( Shell.LimitReached e ) {
                err.writeAlways( getName() + ": " + e.getMessage() + "\n" );
                status = 1;
            } catch ( ShellError e ) {
                err.writeAlways( getName() + ": " + e.getMessage() + "\n" );
                status = e.getStatus();
            }
            ctx.print( out.text() );
            if ( !err.text().isEmpty() ) {
                ctx.print( err.text() );
            }
            return status;
        }

    }

}
