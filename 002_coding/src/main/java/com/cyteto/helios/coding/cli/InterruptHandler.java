package com.cyteto.helios.coding.cli;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Installs a SIGINT handler through the JDK-internal sun.misc.Signal if it is available.
 * Otherwise Ctrl-C keeps its default meaning (kill the process).
 */
class InterruptHandler {

	private InterruptHandler() {
	}

	static boolean install( Runnable onInterrupt ) {

		// Throwable covers a missing sun.misc class (an Error) as well as a refused registration.
		// Either way Ctrl-C keeps its default.
		try {
			SignalBridge.handle( onInterrupt );
			return true;
		} catch( Throwable t ) {
			return false;
		}

	}

	// In its own class, so that a missing sun.misc.Signal surfaces as a Throwable
	// caught in install().
	private static class SignalBridge {

		static void handle( final Runnable onInterrupt ) {

			Signal.handle(
				new Signal( "INT" ),
				new SignalHandler() { public void handle( Signal signal ) {
					// Runs on a thread the JVM starts for the signal, not on the thread running
					// the request.
					onInterrupt.run();
				}});

		}

	}

}
