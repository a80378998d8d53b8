/*
 * Picks the store named by the config's vectorDatabase value. "jvector" gives a store under
 * siteDataDir/jvector and "qdrant" a client for the configured URL; any other value, null
 * included, throws an IOException.
 */
package com.cyteto.helios.vectordb;

import com.cyteto.helios.config.HeliosRuntimeConfig;

import java.io.File;
import java.io.IOException;

/**
 * Opens the vector store that the config's vectorDatabase names.
 */
public class VectorDatabaseFactory {

	public static VectorDatabase create( HeliosRuntimeConfig config, String siteDataDir ) throws IOException {
		String type = config.getVectorDatabase();
		if ( "jvector".equals( type ) ) {
			return new JVectorDatabase( new File( siteDataDir, "jvector" ) );
		}
		if ( "qdrant".equals( type ) ) {
			return new QdrantVectorDatabase( config.getQdrantUrl() );
		}
		throw new IOException( "Unknown vector database: " + type + " (use jvector or qdrant)" );
	}
}
