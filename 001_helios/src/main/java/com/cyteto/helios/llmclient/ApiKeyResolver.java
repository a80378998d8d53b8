package com.cyteto.helios.llmclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Resolves the API key for an LLM provider from, in order: the config file's api-key attribute,
 * ~/.helios/api-keys.properties (property key &lt;provider&gt;.api-key), and the environment
 * variable &lt;PROVIDER&gt;_API_KEY (provider name upper-cased, dashes replaced by underscores).
 */
public class ApiKeyResolver {

    /**
     * Resolved once, when the class loads, from the user.home system property.
     */
    private static final String API_KEYS_FILE = System.getProperty("user.home") + "/.helios/api-keys.properties";

    /**
     * @return the key and its source as {keyValue, sourceLabel}, or null if no key is configured.
     */
    public static String[] resolve( String provider, String configFileKey ) {

        // 1. Config file
        if ( configFileKey != null && !configFileKey.trim().isEmpty() ) {
            // A key in the config file wins over every other source. Only its surrounding
            // whitespace is stripped.
            return new String[] { configFileKey.trim(), "config file" };
        }

        // Without a provider there is no property or variable name to look up, so only the config
        // file can supply a key.
        if ( provider == null || provider.isBlank() ) {
            return null;
        }
        String propKey = propertyKey( provider );

        // 2. ~/.helios/api-keys.properties
        File apiKeysFile = new File( API_KEYS_FILE );
        if ( apiKeysFile.exists() ) {
            try ( FileInputStream fis = new FileInputStream( apiKeysFile ) ) {
                Properties props = new Properties();
                props.load( fis );
                String key = props.getProperty( propKey );
                // A blank value counts as absent and falls through to the environment variable.
                if ( key != null && !key.trim().isEmpty() ) {
                    return new String[] { key.trim(), "~/.helios/api-keys.properties" };
                }
            } catch ( IOException ignored ) {
                // treated as not found
            }
        }

        // 3. Environment variable
        String envVar = envVar( provider );
        String key = System.getenv( envVar );
        if ( key != null && !key.trim().isEmpty() ) {
            return new String[] { key.trim(), "env:" + envVar };
        }

        return null;
    }

    /** Resolves the API key for @p config and writes the value plus its source back into the config. */
    public static void resolveApiKey( LlmClientConfig config ) {
        // A config without a protocol is left untouched.
        if ( config.getProtocol() == null ) {
            return;
        }
        String[] resolved = resolve( config.getProvider(), config.getApiKey() );
        if ( resolved != null ) {
            config.setApiKey( resolved[ 0 ] );
            config.setApiKeySource( resolved[ 1 ] );
        }
    }

    public static String propertyKey( String provider ) {
        return provider + ".api-key";
    }

    public static String envVar( String provider ) {
        // For example, provider "azure-openai" gives AZURE_OPENAI_API_KEY.
        return provider.toUpperCase().replace( "-", "_" ) + "_API_KEY";
    }
}
