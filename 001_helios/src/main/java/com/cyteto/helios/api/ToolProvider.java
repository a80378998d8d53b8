package com.cyteto.helios.api;

import java.util.List;

/**
 * A named group of {@link Tool}s an agent can invoke.
 */
public interface ToolProvider {

	/** Short name of this provider. */
	String getName();

	/**
	 * The tools this provider offers.
	 */
	List<Tool> getTools();
}
