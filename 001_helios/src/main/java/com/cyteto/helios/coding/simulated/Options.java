package com.cyteto.helios.coding.simulated;

import com.cyteto.helios.coding.machine.MachineException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The options a command takes, the Linux way: bare flags, attached or loose
 * values, --long options, and some digits meaning "the first n". The rest are
 * the operands — paths, and the text an echo prints. After -- every argument
 * is an operand.
 */
public class Options {

  /**
   * A repeated option keeps its last value; a repeated flag is simply present.
   */
  private final Set<Character> flags = new HashSet<>();

  private final Map<Character, String> values = new HashMap<>();

  private final Map<String, String> longValues = new HashMap<>();

  private final List<String> operands = new ArrayList<>();


  /**
   * Parses the arguments.
   *
   * @param command the command name, for error messages
   * @param args the arguments
   * @param flagChars the options that are bare flags
   * @param valueChars the options that take a value: -n 5, -n5
   * @param longNames the --long options whose value follows
   * @param digitsOption the option that a bare -5 stands for, or '\0' for none
   *
   * @throws MachineException when an option is unknown or its value is missing
   */
  public Options( String command, List<String> args, String flagChars, String valueChars, String[] longNames, char digitsOption )
      throws MachineException {

    Set<String> longs = new HashSet<>();
    if( longNames != null ) {
      for( String longName : longNames ) {
        longs.add( longName );
      }
    }

    boolean optionsEnded = false;

    for( int i = 0; i < args.size(); i++ ) {

      String a = args.get( i );

      // bare - is an operand (an echo argument), and so is everything after --.
      if( optionsEnded || a.equals( "-" ) || !a.startsWith( "-" ) ) {
        operands.add( a );
        continue;
      }

      // A second -- is an operand, because optionsEnded is tested first.
      if( a.equals( "--" ) ) {
        // the separator of the GNU convention: the names behind it are
        // operands even when they look like options themselves.
        optionsEnded = true;
        continue;
      }

      if( a.startsWith( "--" ) ) {

        String name = a.substring( 2 );
        String value = null;

        int eq = name.indexOf( '=' );
        // Splits at the first '='; --name= gives an empty value rather than taking the next word.
        if( eq >= 0 ) {
          value = name.substring( eq + 1 );
          name = name.substring( 0, eq );
        }

        if( !longs.contains( name ) ) {
          throw new MachineException( "unknown option --" + name + "; see " + command + " --help" );
        }

        if( value == null ) {
          // The next word is the value even when it starts with '-': --name -x gives "-x".
          if( i + 1 >= args.size() ) {
            throw new MachineException( "--" + name + " needs a value" );
          }
          value = args.get( ++i );
        }

        longValues.put( name, value );
        continue;
      }

      // -5 for the digits option, when the rest of the word is all digits.
      if( digitsOption != '\0' && a.substring( 1 ).matches( "\\d+" ) ) {
        // With digitsOption 'n', -5 is the same as -n 5; whichever comes later wins. "\\d+" needs
        // at least one digit, and a bare "-" never gets here.
        values.put( digitsOption, a.substring( 1 ) );
        continue;
      }

      // a word of options, the first of which may take the rest or the next
      // word as its value.
      for( int j = 1; j < a.length(); j++ ) {

        char c = a.charAt( j );

        if( valueChars.indexOf( c ) >= 0 ) {

          // The value option need not be first: with flag v and value n, -vn5 sets v and n=5. The
          // rest of the word is the value, hence the break.
          String value = a.substring( j + 1 );
          if( value.isEmpty() ) {
            if( i + 1 >= args.size() ) {
              throw new MachineException( "-" + c + " needs a value" );
            }
            // The next word is taken as the value even when it starts with '-'.
            value = args.get( ++i );
          }
          values.put( c, value );
          break;

        } else if( flagChars.indexOf( c ) >= 0 ) {

          flags.add( c );

        } else {

          // Parsing stops at the first unknown letter, and the constructor throws, so no partial
          // result is kept.
          throw new MachineException( "unknown option -" + c + "; see " + command + " --help" );

        }
      }
    }
  }


  /**
   * Whether the flag is present.
   *
   * @param flag the flag
   *
   * @return true when it is
   */
  public boolean has( char flag ) {
    return flags.contains( flag );
  }


  /**
   * The value of the option, or null when it is not given.
   *
   * @param option the option
   *
   * @return the value, or null
   */
  public String value( char option ) {
    return values.get( option );
  }


  /**
   * The value of a --long option, or null when it is not given.
   *
   * @param name the option name, without the --
   *
   * @return the value, or null
   */
  public String longValue( String name ) {
    return longValues.get( name );
  }


  /**
   * The operands: the arguments that are not options, in order.
   *
   * @return the operands
   */
  public List<String> operands() {
    // The list itself, not a copy: changes the caller makes show up here.
    return operands;
  }


  /**
   * The value of the option as a number, or a default.
   *
   * @param option the option
   * @param defaultValue the default
   *
   * @return the number
   *
   * @throws MachineException when the value is not a number
   */
  public int intValue( char option, int defaultValue ) throws MachineException {
    String v = values.get( option );
    if( v == null ) {
      return defaultValue;
    }
    try {
      // Trimmed, so " 5" parses; "-3" gives a negative number, and a value beyond the int range
      // fails as not a number.
      return Integer.parseInt( v.trim() );
    } catch( NumberFormatException e ) {
      throw new MachineException( "-" + option + " needs a number, got '" + v + "'" );
    }
  }

}
