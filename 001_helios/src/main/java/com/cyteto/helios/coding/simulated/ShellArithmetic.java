package com.cyteto.helios.coding.simulated;

/**
 * The arithmetic evaluator of the simulated shell, after bash's
 * arithmetic evaluation: numbers in any base (base#digits, with
 * bases from 2 to 36, hex `0x' or octal `0' prefixed), the usual
 * arithmetic, bitwise, shift, comparison, equality, logical,
 * ternary and assignment operators, and variables assigned and
 * referenced by name. Division by zero, values too great for
 * the parsed base, exponents less than 0 and too deep an
 * expression recursion are errors, as is any malformed
 * expression.
 */
final class ShellArithmetic
{

    /**
     * How deep a variable whose value is itself an expression
     * (a = b, b = a + 1) may nest
     */
    private static final int MAX_NESTING = 32;

    /**
     * The variable store of an evaluation
     */
    interface Variables
    {

        /**
         * @param name The variable
         * @return Its value, null if not set
         */
        String get( String name );

        /**
         * @param name The variable
         * @param value Its new value
         */
        void set( String name, String value );
    }

    private final String expr;

    private final Variables vars;

    /**
     * The depth of variable evaluation, 0 at the top level.
     */
    private final int nesting;

    /**
     * The position in the expression
     */
    private int p;

    /**
     * Nonzero while a ternary alternative not chosen, or the
     * right operand of a decided && \ ||, is skipped: such an
     * operand is parsed, but assigns nothing, and a division by
     * 0 or a negative exponent in it is not reported
     */
    private int skip;

    private ShellArithmetic( String expr, Variables vars,
                int nesting )
    {
        this.expr = expr;
        this.vars = vars;
        this.nesting = nesting;
    }

    /**
     * Evaluates an arithmetic expression
     *
     * @param expr The expression
     * @param vars The variables
     * @return Its value
     *
     * @throws ShellError If it is malformed or cannot be
     *             evaluated
     */
    static long eval( String expr, Variables vars )
    {
        return eval( expr, vars, 0 );
    }

    private static long eval( String expr, Variables vars,
                int nesting )
    {
        // The levels 0 to 32 are allowed; the 33rd nested evaluation fails.
        if( nesting > MAX_NESTING )
        {
            throw error( expr, "expression recursion level exceeded" );
        }
        ShellArithmetic parser =
                    new ShellArithmetic( expr, vars, nesting );
        parser.blank();
        // An empty or blank expression evaluates to 0.
        if( parser.p >= expr.length() )
        {
            return 0;
        }
        long v = parser.comma();
        parser.blank();
        // Text left after a complete expression, as in 1 2, is a syntax error.
        if( parser.p < expr.length() )
        {
            throw parser.syntax( "unexpected "
                        + expr.substring( parser.p ).trim() );
        }
        return v;
    }

    /**
     * A comma-separated list, the value of the last
     */
    private long comma()
    {
        long v = assign();
        while( take( "," ) )
        {
            v = assign();
        }
        return v;
    }

    /**
     * The assignment operators, checked before a ternary as a
     * leading variable is ambiguous only before one of these
     */
    private static final String[] ASSIGN_OPS = { "<<=", ">>=", "*=",
                "/=", "%=", "+=", "-=", "&=", "^=", "|=", "=" };

    private long assign()
    {
        int save = p;
        String name = identifier();
        if( name != null )
        {
            blank();
            for( String op : ASSIGN_OPS )
            {
                // A single '=' followed by another '=' is left alone, so a == b falls through to
                // the equality comparison instead of assigning.
                if( expr.startsWith( op, p ) && !( op.equals( "="
                            ) && expr.startsWith( "==", p ) ) )
                {
                    p += op.length();
                    // Assignment is right-associative: a = b = 3 stores 3 in b first, then in a.
                    long right = assign();
                    long value = op.equals( "=" ) ? right
                                : binary( op.substring( 0, op.length()
                                            - 1 ), value( name ),
                                            right );
                    store( name, value );
                    return value;
                }
            }
        }
        // No assignment operator follows the name, so the position is restored and the name is
        // parsed again as an operand.
        p = save;
        return ternary();
    }

    /**
     * Only the chosen alternative of a conditional takes effect:
     * the other is parsed while skipping
     */
    private long ternary()
    {
        long cond = logicalOr();
        if( !take( "?" ) )
        {
            return cond;
        }
        long v;
        if( cond != 0 )
        {
            // The chosen branch is a full comma list, as a ? 1, 2 : 3 allows.
            v = comma();
            expect( ":" );
            // The counter nests, so a skipped region inside another stays skipped until the outer
            // one ends.
            ++skip;
            // The alternative is parsed by ternary, so a ? b : c ? d : e chains to the right.
            ternary();
            --skip;
        }
        else
        {
            ++skip;
            comma();
            --skip;
            expect( ":" );
            v = ternary();
        }
        return v;
    }

    private long logicalOr()
    {
        long v = logicalAnd();
        while( take( "||" ) )
        {
            if( v != 0 )
            {
                ++skip;
                logicalAnd();
                --skip;
                // Logical results are always 0 or 1.
                v = 1;
            }
            else
            {
                v = logicalAnd() != 0 ? 1 : 0;
            }
        }
        return v;
    }

    private long logicalAnd()
    {
        long v = bitOr();
        while( take( "&&" ) )
        {
            if( v == 0 )
            {
                ++skip;
                bitOr();
                --skip;
            }
            else
            {
                v = bitOr() != 0 ? 1 : 0;
            }
        }
        return v;
    }

    private long bitOr()
    {
        long v = bitXor();
        // '|' followed by another '|' is left for the logical operator.
        while( takeNot( "|", "|" ) )
        {
            v |= bitXor();
        }
        return v;
    }

    private long bitXor()
    {
        long v = bitAnd();
        while( take( "^" ) )
        {
            v ^= bitAnd();
        }
        return v;
    }

    private long bitAnd()
    {
        long v = equality();
        // '&' followed by another '&' is left for the logical operator.
        while( takeNot( "&", "&" ) )
        {
            v &= equality();
        }
        return v;
    }

    private long equality()
    {
        long v = relational();
        for( ;; )
        {
            if( take( "==" ) )
            {
                v = ( v == relational() ) ? 1 : 0;
            }
            else if( take( "!=" ) )
            {
                v = ( v != relational() ) ? 1 : 0;
            }
            else
            {
                return v;
            }
        }
    }

    private long relational()
    {
        long v = shift();
        for( ;; )
        {
            if( take( "<=" ) )
            {
                v = ( v <= shift() ) ? 1 : 0;
            }
            else if( take( ">=" ) )
            {
                v = ( v >= shift() ) ? 1 : 0;
            }
            else if( takeNot( "<", "<" ) )
            {
                v = ( v < shift() ) ? 1 : 0;
            }
            else if( takeNot( ">", ">" ) )
            {
                v = ( v > shift() ) ? 1 : 0;
            }
            else
            {
                return v;
            }
        }
    }

    private long shift()
    {
        long v = additive();
        for( ;; )
        {
            // A shift followed by '=' is left for the assignment operator.
            if( takeNot( "<<", "=" ) )
            {
                v <<= additive();
            }
            else if( takeNot( ">>", "=" ) )
            {
                v >>= additive();
            }
            else
            {
                return v;
            }
        }
    }

    private long additive()
    {
        long v = multiplicative();
        for( ;; )
        {
            if( takeNot( "+", "+=" ) )
            {
                v += multiplicative();
            }
            else if( takeNot( "-", "-=" ) )
            {
                v -= multiplicative();
            }
            else
            {
                return v;
            }
        }
    }

    private long multiplicative()
    {
        long v = power();
        for( ;; )
        {
            if( takeNot( "*", "*=" ) )
            {
                v = binary( "*", v, power() );
            }
            else if( takeNot( "/", "=" ) )
            {
                v = binary( "/", v, power() );
            }
            else if( takeNot( "%", "=" ) )
            {
                v = binary( "%", v, power() );
            }
            else
            {
                return v;
            }
        }
    }

    /**
     * `**' is right-associative
     */
    private long power()
    {
        long base = unary();
        if( take( "**" ) )
        {
            // Right-associative: 2 ** 3 ** 2 is 2 ** 9, which is 512.
            long exp = power();
            return binary( "**", base, exp );
        }
        return base;
    }

    private long unary()
    {
        blank();
        boolean pre = take( "++" );
        if( pre || take( "--" ) )
        {
            // The last character taken tells ++ from --.
            boolean inc = expr.charAt( p - 1 ) == '+';
            String name = identifier();
            if( name == null )
            {
                throw syntax( "++ and -- need a variable" );
            }
            // Prefix forms store and return the new value.
            long v = value( name ) + ( inc ? 1 : -1 );
            store( name, v );
            return v;
        }
        if( take( "+" ) )
        {
            return unary();
        }
        if( take( "-" ) )
        {
            return -unary();
        }
        // "!=" is left for the equality comparison.
        if( takeNot( "!", "=" ) )
        {
            return unary() == 0 ? 1 : 0;
        }
        if( take( "~" ) )
        {
            return ~unary();
        }
        return postfix();
    }

    private long postfix()
    {
        blank();
        int save = p;
        String name = identifier();
        if( name != null )
        {
            long v = value( name );
            blank();
            if( expr.startsWith( "++", p ) || expr.startsWith(
                        "--", p ) )
            {
                boolean inc = expr.charAt( p ) == '+';
                p += 2;
                store( name, v + ( inc ? 1 : -1 ) );
            }
            // Postfix forms store the changed value but return the old one.
            return v;
        }
        p = save;
        return primary();
    }

    private long primary()
    {
        blank();
        if( take( "(" ) )
        {
            long v = comma();
            expect( ")" );
            return v;
        }
        if( p < expr.length() && Character.isDigit(
                    expr.charAt( p ) ) )
        {
            return number();
        }
        if( p >= expr.length() )
        {
            throw syntax( "operand expected" );
        }
        throw syntax( "operand expected" );
    }

    /**
     * A constant, in the base given by a base# or 0 \ 0x prefix
     */
    private long number()
    {
        int s = p;
        // The whole run of letters, digits, '#', '@' and '_' is taken as one token, so a malformed
        // constant is reported entire rather than split into operands.
        while( p < expr.length() && ( Character.isLetterOrDigit(
                    expr.charAt( p ) ) || expr.charAt( p ) == '#'
                    || expr.charAt( p ) == '@' || expr.charAt( p
                        ) == '_' ) )
        {
            ++p;
        }
        String text = expr.substring( s, p );
        try
        {
            return parseNumber( text );
        }
        catch( NumberFormatException e )
        {
            throw error( expr, "value too great for base (error"
                        + " token is \"" + text + "\")" );
        }
    }

    static long parseNumber( String text )
    {
        int hash = text.indexOf( '#' );
        // With base#digits, a base outside 2 to 36 is thrown as a NumberFormatException, which
        // number reports as a value too great for the base; 2#101 gives 5.
        if( hash > 0 )
        {
            int base = Integer.parseInt( text.substring( 0, hash )
                        );
            if( base < 2 || base > 36 )
            {
                throw new NumberFormatException( text );
            }
            return Long.parseLong( text.substring( hash + 1 ),
                        base );
        }
        if( text.startsWith( "0x" ) || text.startsWith( "0X" ) )
        {
            return Long.parseLong( text.substring( 2 ), 16 );
        }
        // A lone 0 is decimal; 017 is octal and gives 15.
        if( text.length() > 1 && text.startsWith( "0" ) )
        {
            return Long.parseLong( text.substring( 1 ), 8 );
        }
        return Long.parseLong( text );
    }

    private long binary( String op, long a, long b )
    {
        if( op.equals( "*" ) )
        {
            return a * b;
        }
        if( op.equals( "+" ) )
        {
            return a + b;
        }
        if( op.equals( "-" ) )
        {
            return a + -b;
        }
        if( op.equals( "<<" ) )
        {
            return a << b;
        }
        if( op.equals( ">>" ) )
        {
            return a >> b;
        }
        if( op.equals( "&" ) )
        {
            return a & b;
        }
        if( op.equals( "^" ) )
        {
            return a ^ b;
        }
        if( op.equals( "|" ) )
        {
            return a | b;
        }
        if( op.equals( "**" ) )
        {
            if( b < 0 )
            {
                // Inside a skipped operand an invalid operation yields 0 instead of an error, so 0
                // && 2 ** -1 is 0.
                if( skip > 0 )
                {
                    return 0;
                }
                throw error( expr, "exponent less than 0" );
            }
            long r = 1;
            // The exponent is applied by repeated multiplication, so b = 0 gives 1 and results
            // wrap as long does.
            for( long i = 0; i < b; ++i )
            {
                r *= a;
            }
            return r;
        }
        // Only / and % reach this check, since every other operator that binary is called with
        // returns above.
        if( b == 0 )
        {
            if( skip > 0 )
            {
                return 0;
            }
            throw error( expr, "division by 0" );
        }
        // Java integer division truncates toward zero and the remainder takes the dividend's sign:
        // -7 / 2 is -3 and -7 % 2 is -1.
        return ( op.equals( "/" ) ) ? ( a / b ) : ( a % b );
    }

    /**
     * A variable's integer value, or its value evaluated as an
     * expression: a = b, b = 2 gives a 2, while a = a exceeds
     * the recursion level
     */
    private long value( String name )
    {
        String v = vars.get( name );
        if( v == null )
        {
            return 0;
        }
        v = v.trim();
        // A set but blank variable counts as 0, like an unset one.
        if( v.isEmpty() )
        {
            return 0;
        }
        try
        {
            // The sign is stripped before parsing and applied after it, so a stored -0x10 gives
            // -16 rather than failing as a hexadecimal.
            return parseNumber( v.startsWith( "-" ) ? v.substring(
                        1 ) : v ) * ( v.startsWith( "-" ) ? -1 :
                        1 );
        }
        catch( NumberFormatException e )
        {
            // Whatever is not a number is evaluated as an expression one level deeper, so a
            // variable naming itself keeps nesting until the limit is passed. In a skipped operand
            // it is not evaluated, so it assigns nothing and reports no error.
            return skip > 0 ? 0 : eval( v, vars, nesting + 1 );
        }
    }

    private void store( String name, long value )
    {
        // Assignments inside a skipped operand are dropped, so 1 || (a = 5) leaves a unchanged.
        if( skip == 0 )
        {
            // Stored as decimal, so a later value() reads it back as a number without evaluating
            // it as an expression.
            vars.set( name, String.valueOf( value ) );
        }
    }

    /**
     * A leading variable name, else null
     */
    private String identifier()
    {
        blank();
        int s = p;
        if( p < expr.length() && ( Character.isLetter( expr
                    .charAt( p ) ) || expr.charAt( p ) == '_' ) )
        {
            while( p < expr.length() && ( Character
                        .isLetterOrDigit( expr.charAt( p ) ) || expr
                        .charAt( p ) == '_' ) )
            {
                ++p;
            }
            return expr.substring( s, p );
        }
        return null;
    }

    private void blank()
    {
        while( p < expr.length() && Character
                    .isWhitespace( expr.charAt( p ) ) )
        {
            ++p;
        }
    }

    /**
     * Consumes the token if it is next
     */
    private boolean take( String token )
    {
        blank();
        if( expr.startsWith( token, p ) )
        {
            p += token.length();
            return true;
        }
        return false;
    }

    /**
     * As take, except that the token is not taken if the other
     * follows it, so that | does not take the first half of ||,
     * nor << the start of <<=
     */
    private boolean takeNot( String token, String notFollowedBy )
    {
        blank();
        if( expr.startsWith( token, p ) && !expr.startsWith(
                    notFollowedBy, p + token.length() ) )
        {
            p += token.length();
            return true;
        }
        return false;
    }

    private void expect( String token )
    {
        if( !take( token ) )
        {
            throw syntax( "`" + token + "' expected" );
        }
    }

    /**
     * A syntax error, reporting the rest of the expression that
     * could not be parsed as the error token
     */
    private ShellError syntax( String message )
    {
        // The rest is shown untrimmed, and only when it is not blank.
        String rest = p < expr.length() ? expr.substring( p ) :
                    "";
        return error( expr, "syntax error: " + message
                    + ( rest.trim().isEmpty() ? "" : " (error token is"
                    + " \"" + rest + "\")" ) );
    }

    private static ShellError error( String expr, String message )
    {
        // The message starts with the trimmed expression.
        return new ShellError( expr.trim() + ": " + message, 1,
                    true );
    }
}
