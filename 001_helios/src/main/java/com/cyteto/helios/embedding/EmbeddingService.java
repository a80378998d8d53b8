package com.cyteto.helios.embedding;

import java.io.IOException;

/**
 * Interface for embedding services that convert text into vector representations.
 */
public interface EmbeddingService
{

	/**
	 * Generates an embedding vector for the given text.
	 *
	 * @param text The text to embed
	 * @return Array of doubles representing the embedding vector
	 * @throws IOException If the embedding request fails
	 */
	double[] embed( String text ) throws IOException;
}
