/*
 * Adds indexing-time settings on top of the runtime configuration: chunk sizes, text-extraction
 * and metadata flags, encodings, a vocabulary cap and a working directory. ConfigLoader fills
 * these fields through the setters. The class derives per-site paths from tempDir and extends the
 * parent's console dump and parameters file with the extra sections. Its getSiteLlmLogDir override
 * makes the working directory the fallback for LLM logs.
 */
package com.cyteto.helios.config;

import com.cyteto.helios.llmclient.LlmClientConfig;
import com.cyteto.helios.site.SiteConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Settings relevant only during indexing, not at runtime.
 * <p>
 * Extends HeliosRuntimeConfig with dev-only settings
 */
public class HeliosDeveloperConfig extends HeliosRuntimeConfig {

    /**
     * The default comes from the user.home system property, e.g. "/home/u" gives
     * "/home/u/.helios/work". It is also the base for getSiteTempDir and for the LLM log fallback.
     */
    private String tempDir = System.getProperty("user.home") + "/.helios/work";

    // Indexing settings
    private int maxChunkTokens = 512;
    private int overlapTokens = 50;

    // Text extraction settings
    private boolean normalizeWhitespace = true;
    private boolean preserveParagraphs = false;
    private boolean removeControlChars = true;
    private boolean convertTablesToText = true;

    // Output settings
    private boolean singleChunkFile = false;

    // Metadata options
    private boolean includePageNumbers = true;
    private boolean includeLineNumbers = true;
    private boolean includeChapterTitles = true;

    // Encoding settings
    private String sourceCodeEncoding = "UTF-8";
    /**
     * Only contentEncoding goes into the parameters file; sourceCodeEncoding appears only in the
     * console dump.
     */
    private String contentEncoding = "UTF-8";

    // Vocabulary indexing settings
    private int maxVocabularySize = 100000;

    public String getTempDir() {
        return tempDir;
    }

    /**
     * Stored as given, with no ${...} placeholder substitution, unlike the parent's dataDir and
     * llmLogDir setters; tempDir and workdir values from ConfigLoader land here verbatim.
     */
    public void setTempDir(String tempDir) {
        this.tempDir = tempDir;
    }

    /**
     * A plain string join, e.g. tempDir "/tmp/w" and site "docs" give "/tmp/w/docs". The directory
     * is not created here.
     */
    public String getSiteTempDir(String siteName) {
        return tempDir + "/" + siteName;
    }

    public String getSiteTempDir(SiteConfig siteConfig) {
        return getSiteTempDir(siteConfig.getName());
    }

    /**
     * An explicit llmLogDir wins: with llmLogDir "logs" and site "docs" this returns "logs/docs".
     * Otherwise it falls back to the site temp directory, so where the runtime config returns null
     * the developer config returns e.g. "/home/u/.helios/work/docs". The result is null only if
     * tempDir was set to null.
     */
    @Override
    public String getSiteLlmLogDir(String siteName) {
        String explicit = super.getSiteLlmLogDir(siteName);
        return explicit != null ? explicit : (tempDir != null ? tempDir + "/" + siteName : null);
    }

    public int getMaxChunkTokens() {
        return maxChunkTokens;
    }

    public void setMaxChunkTokens(int maxChunkTokens) {
        this.maxChunkTokens = maxChunkTokens;
    }

    public int getOverlapTokens() {
        return overlapTokens;
    }

    public void setOverlapTokens(int overlapTokens) {
        this.overlapTokens = overlapTokens;
    }

    public boolean isNormalizeWhitespace() {
        return normalizeWhitespace;
    }

    public void setNormalizeWhitespace(boolean normalizeWhitespace) {
        this.normalizeWhitespace = normalizeWhitespace;
    }

    public boolean isPreserveParagraphs() {
        return preserveParagraphs;
    }

    public void setPreserveParagraphs(boolean preserveParagraphs) {
        this.preserveParagraphs = preserveParagraphs;
    }

    public boolean isRemoveControlChars() {
        return removeControlChars;
    }

    public void setRemoveControlChars(boolean removeControlChars) {
        this.removeControlChars = removeControlChars;
    }

    public boolean isConvertTablesToText() {
        return convertTablesToText;
    }

    public void setConvertTablesToText(boolean convertTablesToText) {
        this.convertTablesToText = convertTablesToText;
    }

    public boolean isSingleChunkFile() {
        return singleChunkFile;
    }

    public void setSingleChunkFile(boolean singleChunkFile) {
        this.singleChunkFile = singleChunkFile;
    }

    public boolean isIncludePageNumbers() {
        return includePageNumbers;
    }

    public void setIncludePageNumbers(boolean includePageNumbers) {
        this.includePageNumbers = includePageNumbers;
    }

    public boolean isIncludeLineNumbers() {
        return includeLineNumbers;
    }

    public void setIncludeLineNumbers(boolean includeLineNumbers) {
        this.includeLineNumbers = includeLineNumbers;
    }

    public boolean isIncludeChapterTitles() {
        return includeChapterTitles;
    }

    public void setIncludeChapterTitles(boolean includeChapterTitles) {
        this.includeChapterTitles = includeChapterTitles;
    }

    public String getSourceCodeEncoding() {
        return sourceCodeEncoding;
    }

    public void setSourceCodeEncoding(String sourceCodeEncoding) {
        this.sourceCodeEncoding = sourceCodeEncoding;
    }

    public String getContentEncoding() {
        return contentEncoding;
    }

    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    public int getMaxVocabularySize() {
        return maxVocabularySize;
    }

    public void setMaxVocabularySize(int maxVocabularySize) {
        this.maxVocabularySize = maxVocabularySize;
    }

    /**
     * Print all configuration values to stdout.
     */
    @Override
    public void printHeliosConfig() {
        // The parent section prints first and ends with its own blank line, so the developer
        // sections follow it in the same dump.
        super.printHeliosConfig();

        System.out.println("  Developer Directories:");
        System.out.println("    tempDir = " + tempDir);

        System.out.println("  Chunking:");
        System.out.println("    maxChunkTokens = " + maxChunkTokens);
        System.out.println("    overlapTokens = " + overlapTokens);

        System.out.println("  Text extraction:");
        System.out.println("    normalizeWhitespace = " + normalizeWhitespace);
        System.out.println("    preserveParagraphs = " + preserveParagraphs);
        System.out.println("    removeControlChars = " + removeControlChars);
        System.out.println("    convertTablesToText = " + convertTablesToText);

        System.out.println("  Metadata:");
        System.out.println("    includePageNumbers = " + includePageNumbers);
        System.out.println("    includeLineNumbers = " + includeLineNumbers);
        System.out.println("    includeChapterTitles = " + includeChapterTitles);

        System.out.println("  Output:");
        System.out.println("    singleChunkFile = " + singleChunkFile);

        System.out.println("  Encoding:");
        System.out.println("    sourceCodeEncoding = " + sourceCodeEncoding);
        System.out.println("    contentEncoding = " + contentEncoding);

        System.out.println("  Vocabulary:");
        System.out.println("    maxVocabularySize = " + maxVocabularySize);

        System.out.println();
    }

    /**
     * Write the effective config to a parameters file: the runtime settings from the
     * parent, followed by the chunking, text extraction and vocabulary settings and
     * the operation-specific params.
     *
     * @param outputFile     The file to write to
     * @param operation      The operation being run
     * @param siteName       The site name
     * @param collectionName The vector collection name
     * @param denseOnly      Whether dense-only search was requested
     * @param llmClient      The LLM config used for this operation (may be null)
     * @param extraParams    Operation-specific params; may be null
     */
    @Override
    public void writeParametersFile(File outputFile, String operation, String siteName,
                                     String collectionName, boolean denseOnly,
                                     LlmClientConfig llmClient,
                                     Map<String, String> extraParams) throws IOException {
        // Creates missing parent directories, but the mkdirs result is not checked, so a failure
        // surfaces as an IOException when the writer opens below.
        outputFile.getParentFile().mkdirs();
        // Default open options, so an existing file is truncated and rewritten in UTF-8.
        try (BufferedWriter w = Files.newBufferedWriter(outputFile.toPath(), StandardCharsets.UTF_8)) {
            // extraParams is passed as null so the parent writes no [operation] section in the
            // middle of the file; that section is written after the developer sections, which
            // keeps it last. The parent adds an [llm] section only when llmClient is non-null.
            writeParametersTo(w, operation, siteName, collectionName, denseOnly, llmClient, null);

            // With no extraParams, the parent's output ends right after the bm25B line, so this
            // newline gives the blank line before [chunking].
            w.write("\n");
            w.write("[chunking]\n");
            w.write("maxChunkTokens = " + maxChunkTokens + "\n");
            w.write("overlapTokens = " + overlapTokens + "\n");
            w.write("\n");
            w.write("[textExtraction]\n");
            w.write("normalizeWhitespace = " + normalizeWhitespace + "\n");
            w.write("preserveParagraphs = " + preserveParagraphs + "\n");
            w.write("removeControlChars = " + removeControlChars + "\n");
            w.write("convertTablesToText = " + convertTablesToText + "\n");
            w.write("contentEncoding = " + contentEncoding + "\n");
            w.write("\n");
            w.write("[vocabulary]\n");
            w.write("maxVocabularySize = " + maxVocabularySize + "\n");

            // A null or empty map leaves the section out. Entries are written as key = value in
            // the map's iteration order, and values are not escaped.
            if (extraParams != null && !extraParams.isEmpty()) {
                w.write("\n");
                w.write("[operation]\n");
                for (Map.Entry<String, String> entry : extraParams.entrySet()) {
                    w.write(entry.getKey() + " = " + entry.getValue() + "\n");
                }
            }
        }
    }
}
