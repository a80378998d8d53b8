package com.cyteto.helios.config;

import com.cyteto.helios.llmclient.LlmClientConfig;
import com.cyteto.helios.site.SiteConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

/**
 * Settings required at runtime.
 * <p>
 * They do not include settings only relevant during indexing.
 */
public class HeliosRuntimeConfig {

    // Embedding Server
    private LlmClientConfig embeddingServer = defaultEmbeddingServer();

    // Vector Database (jvector or qdrant)
    private String vectorDatabase = "jvector";
    /**
     * Written to the parameters file only when vectorDatabase is exactly "qdrant".
     */
    private String qdrantUrl = "http://localhost:6333";

    // RAG settings
    private int contextWindow = 5;

    // BM25 Settings
    private String language = "en";
    private double bm25K1 = 1.5;
    private double bm25B = 0.75;

    // Data directories
    private String dataDir = "data/helios/sites";
    private String llmLogDir = null;  // null = no per-site LLM log directory

    public LlmClientConfig getEmbeddingServer() {
        return embeddingServer;
    }

    public void setEmbeddingServer(LlmClientConfig embeddingServer) {
        this.embeddingServer = embeddingServer;
    }

    /**
     * Each config instance builds its own LlmClientConfig, so ConfigLoader's setUrl and setModel
     * on one instance never alter another instance's defaults.
     */
    private static LlmClientConfig defaultEmbeddingServer() {
        LlmClientConfig c = new LlmClientConfig();
        c.setUrl("http://localhost:11434/api/embed");
        c.setModel("nomic-embed-text");
        return c;
    }

    public String getVectorDatabase() {
        return vectorDatabase;
    }

    public void setVectorDatabase(String vectorDatabase) {
        this.vectorDatabase = vectorDatabase;
    }

    public String getQdrantUrl() {
        return qdrantUrl;
    }

    public void setQdrantUrl(String qdrantUrl) {
        this.qdrantUrl = qdrantUrl;
    }

    /**
     * Returns the vector database collection name for the given site.
     * <p>
     * jvector uses one global collection ({@code "collection"}) shared across all sites.
     * Qdrant uses one collection per site.
     *
     * @param siteConfig Site configuration
     * @return Collection/index name
     */
    public String getCollectionName(SiteConfig siteConfig) {
        // Any value other than exactly "jvector", including "qdrant", gives one collection per
        // site.
        return "jvector".equals(vectorDatabase) ? "collection" : siteConfig.getName();
    }

    /**
     * Returns the global jvector data directory shared across all sites.
     *
     * @return Path to the jvector data directory (not site-specific)
     */
    public String getJvectorDataDir() {
        // Built from dataDir at call time, so a later setDataDir moves it. By default it is
        // data/helios/sites/jvector.
        return dataDir + "/jvector";
    }

    public int getContextWindow() {
        return contextWindow;
    }

    public void setContextWindow(int contextWindow) {
        this.contextWindow = contextWindow;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public double getBm25K1() {
        return bm25K1;
    }

    public void setBm25K1(double bm25K1) {
        this.bm25K1 = bm25K1;
    }

    public double getBm25B() {
        return bm25B;
    }

    public void setBm25B(double bm25B) {
        this.bm25B = bm25B;
    }

    public String getDataDir() {
        return dataDir;
    }

    public void setDataDir(String dataDir) {
        // Placeholders are resolved once, when the value is set. The field's initial default is
        // stored as written.
        this.dataDir = substitute(dataDir);
    }

    public String getLlmLogDir() {
        return llmLogDir;
    }

    public void setLlmLogDir(String llmLogDir) {
        this.llmLogDir = substitute(llmLogDir);
    }

    /**
     * Resolves {@code ${VARIABLE}} placeholders using JVM system properties first,
     * then OS environment variables. Unresolved placeholders are left as-is.
     */
    private static String substitute(String value) {
        if (value == null) return null;
        // For ${HOME}/helios with no HOME system property, the environment value is used. An
        // unknown ${X} stays in the string literally.
        return new StringSubstitutor(
                key -> {
                    String v = System.getProperty(key);
                    return v != null ? v : System.getenv(key);
                }
        ).replace(value);
    }

    public String getSiteDataDir(String siteName) {
        return dataDir + "/" + siteName;
    }

    public String getSiteLlmLogDir(String siteName) {
        // Null means there is no LLM log directory, and callers must handle it. The developer
        // subclass overrides this with a temp-dir fallback.
        return llmLogDir != null ? llmLogDir + "/" + siteName : null;
    }

    public String getSiteJvectorDataDir(String siteName) {
        // This per-site path is distinct from the shared getJvectorDataDir. Site docs gives
        // data/helios/sites/docs/jvector by default.
        return getSiteDataDir(siteName) + "/jvector";
    }

    public String getSiteDataDir(SiteConfig siteConfig) {
        return getSiteDataDir(siteConfig.getName());
    }

    public String getSiteLlmLogDir(SiteConfig siteConfig) {
        return getSiteLlmLogDir(siteConfig.getName());
    }

    public String getSiteJvectorDataDir(SiteConfig siteConfig) {
        return getSiteJvectorDataDir(siteConfig.getName());
    }

    /**
     * Print all configuration values to stdout.
     */
    public void printHeliosConfig() {
        System.out.println("HeliosRuntimeConfig settings:");

        System.out.println("  Directories:");
        System.out.println("    dataDir = " + dataDir);
        System.out.println("    llmLogDir = " + llmLogDir);
        System.out.println("  Embedding:");
        // setEmbeddingServer accepts null, so the field is guarded here and in the parameters
        // file.
        System.out.println("    embeddingUrl = " + (embeddingServer != null ? embeddingServer.getUrl() : null));
        System.out.println("    embeddingModel = " + (embeddingServer != null ? embeddingServer.getModel() : null));
        System.out.println("  Vector Database:");
        System.out.println("    vectorDatabase = " + vectorDatabase);
        System.out.println("    qdrantUrl = " + qdrantUrl);
        System.out.println("    jvectorDataDir = " + getJvectorDataDir());
        System.out.println("  RAG:");
        System.out.println("    contextWindow = " + contextWindow);

        System.out.println("  BM25:");
        System.out.println("    language = " + language);
        System.out.println("    bm25K1 = " + bm25K1);
        System.out.println("    bm25B = " + bm25B);

        System.out.println();
    }

    /**
     * Write all effective config to a parameters file.
     *
     * @param outputFile      The file to write to
     * @param operation       The operation being run
     * @param siteName        The site name
     * @param collectionName  The vector collection name
     * @param denseOnly       Whether dense-only search was requested
     * @param simpleChatServer The LLM config to log, or null if not applicable
     * @param extraParams     Additional operation-specific params to include; may be null
     */
    public void writeParametersFile(File outputFile, String operation, String siteName,
                                     String collectionName, boolean denseOnly,
                                     LlmClientConfig simpleChatServer,
                                     Map<String, String> extraParams) throws IOException {
        // outputFile must have a parent path, and an existing file is truncated.
        outputFile.getParentFile().mkdirs();
        try (BufferedWriter w = Files.newBufferedWriter(outputFile.toPath(), StandardCharsets.UTF_8)) {
            writeParametersTo(w, operation, siteName, collectionName, denseOnly, simpleChatServer, extraParams);
        }
    }

    /**
     * This is the shared body of the parameters file. The developer subclass calls it with null
     * extraParams and appends its own sections, followed by [operation].
     */
    protected void writeParametersTo(BufferedWriter w, String operation, String siteName,
                                      String collectionName, boolean denseOnly,
                                      LlmClientConfig simpleChatServer,
                                      Map<String, String> extraParams) throws IOException {
        w.write("# helios parameters\n");
        w.write("# operation: " + operation + "\n");
        // Local time without an offset, such as 2000-01-31T12:30:05, with fractional seconds
        // appended when they are nonzero.
        w.write("# timestamp: " + LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + "\n");
        w.write("\n");
        w.write("[site]\n");
        w.write("name = " + siteName + "\n");
        w.write("collection = " + collectionName + "\n");
        w.write("\n");
        w.write("[directories]\n");
        w.write("dataDir = " + dataDir + "\n");
        w.write("llmLogDir = " + llmLogDir + "\n");
        w.write("\n");
        w.write("[embedding]\n");
        w.write("embeddingUrl = " + (embeddingServer != null ? embeddingServer.getUrl() : null) + "\n");
        w.write("embeddingModel = " + (embeddingServer != null ? embeddingServer.getModel() : null) + "\n");
        w.write("\n");
        w.write("[vectorDatabase]\n");
        w.write("vectorDatabase = " + vectorDatabase + "\n");
        if ("qdrant".equals(vectorDatabase)) {
            w.write("qdrantUrl = " + qdrantUrl + "\n");
        }
        w.write("\n");
        // The [llm] section is left out entirely when no chat config is given.
        if (simpleChatServer != null) {
            w.write("[llm]\n");
            w.write("llmUrl = " + simpleChatServer.getUrl() + "\n");
            w.write("llmModel = " + simpleChatServer.getModel() + "\n");
            w.write("\n");
        }
        w.write("[rag]\n");
        w.write("contextWindow = " + contextWindow + "\n");
        w.write("denseOnly = " + denseOnly + "\n");
        w.write("\n");
        w.write("[bm25]\n");
        w.write("language = " + language + "\n");
        w.write("bm25K1 = " + bm25K1 + "\n");
        w.write("bm25B = " + bm25B + "\n");
        if (extraParams != null && !extraParams.isEmpty()) {
            w.write("\n");
            w.write("[operation]\n");
            for (Map.Entry<String, String> entry : extraParams.entrySet()) {
                w.write(entry.getKey() + " = " + entry.getValue() + "\n");
            }
        }
    }
}
