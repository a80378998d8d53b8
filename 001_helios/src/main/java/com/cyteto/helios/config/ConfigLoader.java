/*
 * Builds runtime or developer configuration objects from config.properties in the process working
 * directory, copying each recognised key onto the matching setter and leaving the field's default
 * when the key is absent. load applies only runtime keys. loadDeveloper applies runtime keys and
 * then developer keys, reading the file once for each pass. apply runs the same two passes over
 * properties the caller supplies, so anything it sets replaces values loaded earlier. A missing
 * file changes nothing.
 */
package com.cyteto.helios.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Loads configuration from ./config.properties (project config).
 */
public class ConfigLoader {

    /**
     * A relative path, so it resolves against the JVM's current working directory.
     */
    private static final String PROJECT_CONFIG_FILE = "config.properties";

    /**
     * Load runtime configuration from the properties file.
     */
    public static HeliosRuntimeConfig load() {
        HeliosRuntimeConfig config = new HeliosRuntimeConfig();
        // Only runtime keys are applied here; developer keys in the same file are ignored by this
        // entry point.
        loadProjectConfig(config);
        return config;
    }

    /**
     * Load full {@link HeliosDeveloperConfig} including developer settings.
     * Includes runtime config fields.
     */
    public static HeliosDeveloperConfig loadDeveloper() {
        HeliosDeveloperConfig config = new HeliosDeveloperConfig();
        // Fills the inherited runtime fields, which takes one read and parse of the file.
        loadProjectConfig(config);

        // The file is read and parsed again for the developer keys; a missing file gives empty
        // properties in both passes, so every default survives.
        Properties props = loadProperties();
        applyDeveloperProperties(props, config);

        return config;
    }

    /**
     * Load properties from the project config file if present.
     */
    private static Properties loadProperties() {
        File projectConfigFile = new File(PROJECT_CONFIG_FILE);

        // An absent file is not an error: an empty Properties fails every containsKey check below.
        if (!projectConfigFile.exists()) {
            return new Properties();
        }

        Properties props = new Properties();

        try (FileInputStream fis = new FileInputStream(projectConfigFile)) {
            props.load(fis);
        } catch (IOException e) {
            // A read failure is reported on stderr but not rethrown; whatever the load stored
            // before failing is still returned and applied.
            System.err.println("Warning: Could not load config file: " + projectConfigFile.getAbsolutePath());
        }

        return props;
    }

    /**
     * Apply properties given under config.properties keys, e.g. command-line overrides, to a
     * developer config: runtime keys first, then developer keys, as in {@link #loadDeveloper}.
     */
    public static void apply(Properties props, HeliosDeveloperConfig config) {
        // Each key is set only when present in props, so a key missing here keeps the value config
        // already holds, e.g. one loaded from the file earlier.
        applyRuntimeProperties(props, config);
        applyDeveloperProperties(props, config);
    }

    private static void loadProjectConfig(HeliosRuntimeConfig config) {
        applyRuntimeProperties(loadProperties(), config);
    }

    /**
     * Apply properties to runtime config fields only.
     */
    private static void applyRuntimeProperties(Properties props, HeliosRuntimeConfig config) {
        // Embedding Server
        if (props.containsKey("embeddingUrl")) {
            // This changes the embedding server object held by config rather than replacing it, so
            // overriding only the URL keeps the existing model, and the reverse.
            config.getEmbeddingServer().setUrl(props.getProperty("embeddingUrl"));
        }
        if (props.containsKey("embeddingModel")) {
            config.getEmbeddingServer().setModel(props.getProperty("embeddingModel"));
        }

        // Vector Database
        if (props.containsKey("vectorDatabase")) {
            config.setVectorDatabase(props.getProperty("vectorDatabase"));
        }
        if (props.containsKey("qdrantUrl")) {
            config.setQdrantUrl(props.getProperty("qdrantUrl"));
        }

        // RAG
        if (props.containsKey("contextWindow")) {
            // Integer.parseInt is unguarded: a value such as "5x" throws NumberFormatException out
            // of load, loadDeveloper or apply.
            config.setContextWindow(Integer.parseInt(props.getProperty("contextWindow")));
        }

        // BM25 Settings
        if (props.containsKey("language")) {
            config.setLanguage(props.getProperty("language"));
        }

        // Directories
        if (props.containsKey("dataDir")) {
            // setDataDir resolves ${NAME} placeholders from system properties first, then the
            // environment; e.g. "${HOME}/sites" with HOME=/home/u becomes "/home/u/sites".
            // setLlmLogDir does the same.
            config.setDataDir(props.getProperty("dataDir"));
        }
        if (props.containsKey("llmLogDir")) {
            config.setLlmLogDir(props.getProperty("llmLogDir"));
        }

    }

    /**
     * Apply properties to developer settings (indexing, temp directory).
     * Runtime fields are handled by {@link #applyRuntimeProperties}.
     */
    private static void applyDeveloperProperties(Properties props, HeliosDeveloperConfig config) {
        // Indexing settings
        if (props.containsKey("maxChunkTokens")) {
            config.setMaxChunkTokens(Integer.parseInt(props.getProperty("maxChunkTokens")));
        }
        if (props.containsKey("overlapTokens")) {
            config.setOverlapTokens(Integer.parseInt(props.getProperty("overlapTokens")));
        }

        if (props.containsKey("normalizeWhitespace")) {
            // Boolean.parseBoolean is true only for "true" in any case; other text such as "yes"
            // or "1" gives false instead of an error.
            config.setNormalizeWhitespace(Boolean.parseBoolean(props.getProperty("normalizeWhitespace")));
        }
        if (props.containsKey("removeControlChars")) {
            config.setRemoveControlChars(Boolean.parseBoolean(props.getProperty("removeControlChars")));
        }
        if (props.containsKey("convertTablesToText")) {
            config.setConvertTablesToText(Boolean.parseBoolean(props.getProperty("convertTablesToText")));
        }
        if (props.containsKey("preserveParagraphs")) {
            config.setPreserveParagraphs(Boolean.parseBoolean(props.getProperty("preserveParagraphs")));
        }
        if (props.containsKey("singleChunkFile")) {
            config.setSingleChunkFile(Boolean.parseBoolean(props.getProperty("singleChunkFile")));
        }
        if (props.containsKey("includePageNumbers")) {
            config.setIncludePageNumbers(Boolean.parseBoolean(props.getProperty("includePageNumbers")));
        }
        if (props.containsKey("includeLineNumbers")) {
            config.setIncludeLineNumbers(Boolean.parseBoolean(props.getProperty("includeLineNumbers")));
        }
        if (props.containsKey("includeChapterTitles")) {
            config.setIncludeChapterTitles(Boolean.parseBoolean(props.getProperty("includeChapterTitles")));
        }

        // Directories
        if (props.containsKey("tempDir")) {
            config.setTempDir(props.getProperty("tempDir"));
        }
        if (props.containsKey("workdir")) {
            // workdir also sets tempDir and is applied after it, so when both keys are present the
            // workdir value wins.
            config.setTempDir(props.getProperty("workdir"));
        }

        // Encoding
        if (props.containsKey("sourceCodeEncoding")) {
            config.setSourceCodeEncoding(props.getProperty("sourceCodeEncoding"));
        }
        if (props.containsKey("contentEncoding")) {
            config.setContentEncoding(props.getProperty("contentEncoding"));
        }

        // Vocabulary indexing
        if (props.containsKey("maxVocabularySize")) {
            // Uses the same unguarded integer parsing as the chunk-size keys.
            config.setMaxVocabularySize(Integer.parseInt(props.getProperty("maxVocabularySize")));
        }
    }
}
