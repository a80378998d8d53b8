/*
 * Reports on the vector store named in the developer configuration. For jvector it walks the data
 * directory on disk; for qdrant it only prints where to look. The local walk goes from site
 * directory to its jvector folder and then to one folder per collection. For each collection it
 * reads metadata.json for the vector size and hybrid flag, and it counts the lines of
 * payloads.jsonl as the vector count. A collection whose files fail to read is logged as a warning
 * and the walk goes on, while any other database type gives exit code 2.
 */
package com.cyteto.helios.cli;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cyteto.helios.config.HeliosDeveloperConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Status command - shows vector database status and collections
 */
public class StatusCommand extends BaseCommand {
    
    @Override
    public int execute(String[] args, HeliosDeveloperConfig config, CommandLine cmd) throws ParseException {

        // When help was requested nothing else runs, and the exit code is 0.
        if (handleHelp(cmd, createOptions())) {
            return 0;
        }

        handleHeliosDeveloperConfig(cmd, args, config);

        String dbType = config.getVectorDatabase();

        log.info("Vector Database Status");
        log.info("======================");
        log.info("");
        log.info("Database type: " + dbType);

        // The string match is case-sensitive, so "JVector" counts as unknown. Putting the literal
        // first means a null type reaches the error branch instead of throwing.
        if ("jvector".equals(dbType)) {
            return showJVectorStatus(config);
        } else if ("qdrant".equals(dbType)) {
            return showQdrantStatus(config);
        } else {
            printError("Unknown vector database type: " + dbType);
            return 2;
        }
    }
    
    /**
     * Show status for local JVector database
     */
    private int showJVectorStatus(HeliosDeveloperConfig config) {
        String dataDir = config.getDataDir();
        File sitesDir = new File(dataDir);

        log.info("Sites directory: " + sitesDir.getAbsolutePath());
        log.info("");

        // A missing directory is reported but is not an error: the exit code is 0.
        if (!sitesDir.exists()) {
            log.info("Status: Sites directory does not exist (no sites yet)");
            return 0;
        }

        // Find all site directories
        File[] sites = sitesDir.listFiles(File::isDirectory);

        if (sites == null || sites.length == 0) {
            log.info("Status: No sites found");
            return 0;
        }

        log.info("Sites and Collections:");
        log.info("----------------------");

        int totalVectors = 0;
        int totalCollections = 0;

        for (File siteDir : sites) {
            File jvectorDir = new File(siteDir, "jvector");
            // Sites without a jvector folder, or with no collection folders, are skipped without a
            // Site heading.
            if (!jvectorDir.exists()) {
                continue;
            }

            // Find all collections in this site
            File[] collections = jvectorDir.listFiles(File::isDirectory);
            if (collections == null || collections.length == 0) {
                continue;
            }

            log.info("");
            log.info("Site: " + siteDir.getName());

            for (File collectionDir : collections) {
                // Counted before the metadata check, so a folder with no metadata.json adds to the
                // total even though nothing is printed for it.
                totalCollections++;
                String collectionName = collectionDir.getName();

                Path metadataPath = collectionDir.toPath().resolve("metadata.json");
                Path payloadsPath = collectionDir.toPath().resolve("payloads.jsonl");
                Path indexPath = collectionDir.toPath().resolve("index.jvector");

                // Without metadata.json the folder is skipped with no message.
                if (!Files.exists(metadataPath)) {
                    continue;
                }

                try {
                    // Read metadata
                    String metadataJson = Files.readString(metadataPath);
                    JsonObject metadata = JsonParser.parseString(metadataJson).getAsJsonObject();

                    // A missing vectorSize key makes get return null, so this call throws a
                    // NullPointerException that the IOException handler below does not catch.
                    int vectorSize = metadata.get("vectorSize").getAsInt();
                    // The hybrid flag is optional and counts as false when absent.
                    boolean hybrid = metadata.has("hybrid") && metadata.get("hybrid").getAsBoolean();

                    // Count vectors from payloads file
                    int vectorCount = 0;
                    // Every line, blank ones included, counts as one vector; a missing payloads
                    // file gives 0.
                    if (Files.exists(payloadsPath)) {
                        try (var reader = Files.newBufferedReader(payloadsPath)) {
                            while (reader.readLine() != null) {
                                vectorCount++;
                            }
                        }
                    }
                    // Added before the index size is read, so if a later size lookup fails these
                    // vectors stay in the total even though the collection's lines are not
                    // printed.
                    totalVectors += vectorCount;

                    boolean hasIndex = Files.exists(indexPath);
                    // A size of 0 stands in when there is no index, but the output uses hasIndex,
                    // not the size, to decide whether to print not built.
                    long indexSize = hasIndex ? Files.size(indexPath) : 0;

                    log.info("");
                    log.info("    " + collectionName + (hybrid ? " (hybrid)" : ""));
                    log.info("      Vectors:      " + vectorCount);
                    log.info("      Vector size:  " + vectorSize);
                    log.info("      Index:        " + (hasIndex ? formatSize(indexSize) : "not built"));
                    log.info("      Location:     " + collectionDir.getAbsolutePath());

                    // Verbose mode adds per-file sizes. metadata.json is known to exist here,
                    // while the payloads file is checked again and the index uses hasIndex.
                    if (verbose) {
                        log.info("      Files:");
                        log.info("        - metadata.json:  " + formatSize(Files.size(metadataPath)));
                        if (Files.exists(payloadsPath)) {
                            log.info("        - payloads.jsonl: " + formatSize(Files.size(payloadsPath)));
                        }
                        if (hasIndex) {
                            log.info("        - index.jvector:  " + formatSize(indexSize));
                        }
                    }

                } catch (IOException e) {
                    log.warn("    " + collectionName + ": Error reading collection - " + e.getMessage());
                }
            }
        }

        log.info("");
        log.info("----------------------");
        // sites.length counts every site subdirectory, including those skipped above for lacking a
        // jvector folder or collections.
        log.info("Total: " + sites.length + " site(s), " + totalCollections + " collection(s), " + totalVectors + " vector(s)");

        return 0;
    }

    /**
     * Show status for Qdrant database
     */
    private int showQdrantStatus(HeliosDeveloperConfig config) {
        // Only the configured URL is used and no connection is made, so this always returns 0.
        String qdrantUrl = config.getQdrantUrl();

        log.info("Qdrant URL: " + qdrantUrl);
        log.info("");
        log.info("Note: Use the Qdrant web UI or API to inspect collections:");
        log.info("  - Web UI: " + qdrantUrl + "/dashboard");
        log.info("  - API:    curl " + qdrantUrl + "/collections");

        return 0;
    }
    
    /**
     * Format file size in human readable format
     */
    private String formatSize(long bytes) {
        // Units step by 1024 with one decimal, so 1023 bytes stays 1023 B and 1536 bytes gives 1.5
        // KB. The GB bound, 1024*1024*1024, still fits in an int.
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        } else {
            return String.format("%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
        }
    }
    
    @Override
    protected void printHelp(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        log.info("helios status - Show vector database status");
        log.info("");
        formatter.printHelp("helios status [options]", options);
        log.info("");
        log.info("Shows information about the configured vector database:");
        log.info("  - Database type and location");
        log.info("  - List of collections");
        log.info("  - Number of vectors per collection");
        log.info("  - File sizes (with -v flag)");
        log.info("");
        log.info("Examples:");
        log.info("  helios status");
        log.info("  helios status -v");
    }
}
