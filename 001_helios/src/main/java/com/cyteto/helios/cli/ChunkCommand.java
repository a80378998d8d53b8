/*
 * Command-line entry that runs the chunking step on a site's work directory, adding a -p switch
 * for pretty-printed JSON. execute resolves the site, then hands the developer config, the site's
 * temp directory and the two flags to perform, which passes them straight to Chunking.chunk and
 * returns its result as the exit code.
 */
package com.cyteto.helios.cli;

import com.cyteto.helios.api.Chunking;
import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.site.SiteConfig;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ChunkCommand extends BaseCommand {
    
    private static final Logger log = LogManager.getLogger(ChunkCommand.class);
    
    @Override
    public Options createOptions() {
        Options options = super.createOptions();
        options.addOption("p", "pretty", false, "Pretty print JSON output");
        return options;
    }
    
    /**
     * Returns 0 after showing help and 2 when no site config could be loaded; otherwise the result
     * of perform.
     */
    @Override
    public int execute(String[] args, HeliosDeveloperConfig config, CommandLine commandLine) throws ParseException {
        if (handleHelp(commandLine, createOptions())) {
            return 0;
        }
        
        // Runs before the site config is loaded and before config is handed to Chunking, so any
        // changes it makes to config apply to both.
        handleHeliosDeveloperConfig(commandLine, args, config);
        
        SiteConfig siteConfig = loadSiteConfig(commandLine, config);
        if (siteConfig == null) {
            log.error("");
            printUsageLine();
            log.error("Use 'helios chunk -h' for help");
            return 2;
        }
        
        String siteName = siteConfig.getName();
        // Only the site name is used from the site config; the chunk step works from this
        // directory, not from the site file itself.
        String tempDir = getSiteTempDir(commandLine, config, siteName);
        
        boolean pretty = commandLine.hasOption("p");
        
        return perform(config, tempDir, this.verbose, pretty);
    }
    
    /**
     * Public so the chunk step can be run without command-line parsing, given an already prepared
     * config and directory; verbose here is the inherited flag set by option handling when called
     * from execute.
     */
    public int perform(HeliosDeveloperConfig config, String tempDir, boolean verbose, boolean pretty) {
        return Chunking.chunk(config, tempDir, verbose, pretty, null);
    }
    
    @Override
    protected void printUsageLine() {
        log.error("Usage: helios chunk <site-file>");
    }
    
    @Override
    protected void printHelp(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        
        log.info("helios chunk - Chunk text files into smaller pieces");
        log.info("");
        formatter.printHelp("helios chunk [options] <site-file>", options);
        log.info("");
        log.info("Required:");
        log.info("  <site-file>       Site configuration file");
        log.info("");
        log.info("Read text files from texts dir and prepare them in smaller chunks.");
        log.info("Save the chunks to a single chunk file.");
        log.info("");
        log.info("HeliosDeveloperConfig overrides:");
        log.info("  --config.maxChunkTokens=<number>");
        log.info("  --config.overlapTokens=<number>");
        log.info("  --config.normalizeWhitespace=true|false");
        log.info("  --config.includeLineNumbers=true|false");
        log.info("  --config.includeChapterTitles=true|false");
        log.info("");
        log.info("Examples:");
        log.info("  helios chunk manual_de.site");
        log.info("  helios chunk docs.site -p");
    }
    
}
