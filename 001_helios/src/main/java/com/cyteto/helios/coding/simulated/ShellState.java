package com.cyteto.helios.coding.simulated;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The state of a simulated shell: variables, functions, positional
 * parameters, exit status and shell options.
 *
 * <p>Variables are stored in scopes: global variables and stacked scopes
 * of local variables. {@link #child()} creates the state of a child
 * shell.</p>
 */
final class ShellState {

	/**
	 * The value of a variable together with its attributes.
	 */
	static final class Var {

		String value;

		boolean exported;

		boolean readonly;


		Var( String value ) {
			this.value = value;
		}


		Var copy() {
			Var v = new Var( value );
			v.exported = exported;
			v.readonly = readonly;
			return v;
		}

	}

	// The global variables.
	final Map<String, Var> globals = new HashMap<>();

	// The scopes of local variables, innermost first; local() writes
	// to the innermost scope.
	final LinkedList<Map<String, Var>> locals = new LinkedList<>();

	// The defined functions.
	final Map<String, ShellNode.FunctionDef> functions = new HashMap<>();

	// The positional parameters.
	List<String> positional = new ArrayList<>();

	// $0.
	String arg0 = "sh";

	// The current working directory.
	String cwd = "/";

	// $?.
	int lastStatus;

	// State of getopts.
	int getoptsPos;

	int getoptsIndex;

	// Shell options.
	boolean errexit;

	boolean nounset;

	boolean xtrace;

	boolean pipefail;

	boolean noglob;


	ShellState copy() {
		ShellState s = new ShellState();
		// Vars are copied so changes in the copy leave this state untouched. Function definitions
		// are shared, not copied.
		for( Map.Entry<String, Var> e : globals.entrySet() ) {
			s.globals.put( e.getKey(), e.getValue().copy() );
		}
		for( Map<String, Var> scope : locals ) {
			Map<String, Var> c = new HashMap<>();
			for( Map.Entry<String, Var> e : scope.entrySet() ) {
				c.put( e.getKey(), e.getValue().copy() );
			}
			s.locals.add( c );
		}
		s.functions.putAll( functions );
		s.positional = new ArrayList<>( positional );
		s.arg0 = arg0;
		s.cwd = cwd;
		s.lastStatus = lastStatus;
		s.getoptsPos = getoptsPos;
		s.getoptsIndex = getoptsIndex;
		s.errexit = errexit;
		s.nounset = nounset;
		s.xtrace = xtrace;
		s.pipefail = pipefail;
		s.noglob = noglob;
		return s;
	}


	/**
	 * Creates the state of a child shell: all exported variables of this
	 * shell become exported variables of the child, IFS is reset and the
	 * working directory is kept.
	 */
	ShellState child() {
		// Only exported variables with a value are carried over, and locals are flattened into
		// globals. Functions, positional parameters, options and readonly flags are not copied.
		ShellState s = new ShellState();
		for( Map.Entry<String, String> e : environment().entrySet() ) {
			Var v = new Var( e.getValue() );
			v.exported = true;
			s.globals.put( e.getKey(), v );
		}
		// This runs after the copy, so an exported IFS is replaced by the default, and IFS is not
		// exported in the child.
		s.globals.put( "IFS", new Var( ShellExpansion.DEFAULT_IFS ) );
		s.cwd = cwd;
		return s;
	}


	/**
	 * Looks up a variable; local scopes shadow global ones.
	 */
	Var lookup( String name ) {
		for( Map<String, Var> scope : locals ) {
			Var v = scope.get( name );
			if( v != null ) {
				return v;
			}
		}
		return globals.get( name );
	}


	/**
	 * Returns the value of a variable, or null if it is unset.
	 */
	String get( String name ) {
		Var v = lookup( name );
		return v == null ? null : v.value;
	}


	/**
	 * This updates the innermost scope that defines the name. Names defined nowhere are created as
	 * globals, even while local scopes exist.
	 */
	void set( String name, String value ) {
		Var v = lookup( name );
		if( v == null ) {
			globals.put( name, new Var( value ) );
		}
		else if( v.readonly ) {
			throw new ShellError( name + ": readonly variable", 1, false );
		}
		else {
			v.value = value;
		}
	}


	void local( String name, String value ) {
		// At least one local scope must exist; otherwise getFirst throws NoSuchElementException. A
		// new local with a null value shadows outer variables as unset. Redeclaring with null
		// keeps the current value.
		Map<String, Var> scope = locals.getFirst();
		Var v = scope.get( name );
		if( v == null ) {
			scope.put( name, new Var( value ) );
		}
		else if( value != null ) {
			if( v.readonly ) {
				throw new ShellError( name + ": readonly variable", 1, false );
			}
			v.value = value;
		}
	}


	void unset( String name ) {
		// Only the innermost defining scope is affected.
		for( Map<String, Var> scope : locals ) {
			Var v = scope.get( name );
			if( v != null ) {
				if( v.readonly ) {
					throw new ShellError( name + ": cannot unset: readonly variable", 1,
							false );
				}
				scope.remove( name );
				return;
			}
		}
		Var v = globals.get( name );
		if( v != null && v.readonly ) {
			throw new ShellError( name + ": cannot unset: readonly variable", 1, false );
		}
		globals.remove( name );
	}


	Var export( String name ) {
		Var v = lookup( name );
		if( v == null ) {
			// The value stays null, so environment() omits it until it is assigned.
			v = new Var( null );
			globals.put( name, v );
		}
		v.exported = true;
		return v;
	}


	/**
	 * Returns all visible exported variables with a value.
	 */
	Map<String, String> environment() {
		Map<String, String> env = new TreeMap<>();
		for( Map.Entry<String, Var> e : globals.entrySet() ) {
			if( e.getValue().exported && e.getValue().value != null ) {
				env.put( e.getKey(), e.getValue().value );
			}
		}
		// Inner scopes shadow outer ones: a local that is not exported or
		// has no value hides an outer variable of the same name.
		for( int i = locals.size() - 1; i >= 0; i-- ) {
			for( Map.Entry<String, Var> e : locals.get( i ).entrySet() ) {
				if( e.getValue().exported && e.getValue().value != null ) {
					env.put( e.getKey(), e.getValue().value );
				}
				else {
					env.remove( e.getKey() );
				}
			}
		}
		return env;
	}


	/**
	 * All visible variables; innermost scopes shadow outer ones.
	 */
	Map<String, String> variables() {
		Map<String, String> all = new TreeMap<>();
		for( Map.Entry<String, Var> e : globals.entrySet() ) {
			if( e.getValue().value != null ) {
				all.put( e.getKey(), e.getValue().value );
			}
		}
		for( int i = locals.size() - 1; i >= 0; i-- ) {
			for( Map.Entry<String, Var> e : locals.get( i ).entrySet() ) {
				if( e.getValue().value != null ) {
					all.put( e.getKey(), e.getValue().value );
				}
				else {
					all.remove( e.getKey() );
				}
			}
		}
		return all;
	}


	/**
	 * The currently active single letter options ($-).
	 */
	String flags() {
		// Letters appear in the fixed order e, f, u, x; the result is empty when no option is set.
		StringBuilder sb = new StringBuilder();
		if( errexit ) {
			sb.append( 'e' );
		}
		if( noglob ) {
			sb.append( 'f' );
		}
		if( nounset ) {
			sb.append( 'u' );
		}
		if( xtrace ) {
			sb.append( 'x' );
		}
		return sb.toString();
	}

}
