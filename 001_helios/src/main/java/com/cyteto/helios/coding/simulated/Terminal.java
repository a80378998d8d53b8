package com.cyteto.helios.coding.simulated;

/**
 * A terminal the interactive shell of a {@link SimulatedMachine} reads input
 * from and writes output to.
 *
 * @see SimulatedMachine#exec(String, Terminal)
 */
public interface Terminal {

  /** Reads a line of input, showing the given prompt. */
  String readLine(String prompt);

  /** Output as the commands produce it. */
  void write(String text);

}
