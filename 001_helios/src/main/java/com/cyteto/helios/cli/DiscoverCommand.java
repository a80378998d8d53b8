/*
 * Command-line entry for the discovery step, which collects the resources a site file describes
 * and writes its results under the site's temp directory. execute resolves the site config and
 * temp directory, reads the -p switch into the progress field and then calls perform, which passes
 * everything to Discovering.discover and returns its result as the exit code.
 */
package com.cyteto.helios.cli;

import com.cyteto.helios.api.Discovering;
import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.site.SiteConfig;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DiscoverCommand extends BaseCommand {
    
    private static final Logger log = LogManager.getLogger(DiscoverCommand.class);
    
    /**
     * Set from -p in execute just before perform is called; it starts false on each new instance.
     */
    private boolean progress = false;

    @Override
    public Options createOptions() {
        Options options = super.createOptions();
        options.addOption("p", "progress", false, "Show progress (discovered/skipped counts)");
        return options;
    }
    
    /**
     * Returns 0 after showing help, 2 when no site config could be loaded, otherwise whatever
     * perform returns.
     */
    @Override
    public int execute(String[] args, HeliosDeveloperConfig config, CommandLine commandLine) throws ParseException {
        if (handleHelp(commandLine, createOptions())) {
            return 0;
        }
        
        // Runs before the site is loaded, so any changes it makes to config are in place when the
        // temp directory is resolved.
        handleHeliosDeveloperConfig(commandLine, args, config);
        
        SiteConfig siteConfig = loadSiteConfig(commandLine, config);
        if (siteConfig == null) {
            log.error("");
            printUsageLine();
            log.error("Use 'helios discover -h' for help");
            return 2;
        }
        
        String siteName = siteConfig.getName();
        String tempDir = getSiteTempDir(commandLine, config, siteName);
        
        progress = commandLine.hasOption("p");
        
        return perform(tempDir, siteConfig, this.verbose, this.progress);
    }
    
    /**
     * Public so discovery can be run from code with an already loaded site config, bypassing
     * option parsing; the progress argument here, not the field, is what reaches Discovering.
     */
    public int perform(String tempDir, SiteConfig siteConfig, boolean verbose, boolean progress) {
        return Discovering.discover(tempDir, siteConfig, verbose, progress, null);
    }
    
    @Override
    protected void printUsageLine() {
        log.error("Usage: helios discover <site-file>");
    }
    
    @Override
    protected void printHelp(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        
        log.info("helios discover - Discover related resources from a site configuration");
        log.info("");
        formatter.printHelp("helios discover [options] <site-file>", options);
        log.info("");
        log.info("Discover all related resources defined in a site configuration file:");
        log.info("  - HTTP sources: Crawls all pages under the same base URL");
        log.info("  - File sources: Finds files in directories");
        log.info("");
        log.info("Required:");
        log.info("  <site-file>       Site configuration file");
        log.info("");
        log.info("Optional:");
        log.info("  -p, --progress    Show progress (crawled/discovered/skipped counts)");
        log.info("  -v, --verbose     Show detailed output");
        log.info("");
        log.info("Output is written to: tempDir/<site-name>/sources.txt");
        log.info("");
        log.info("Examples:");
        log.info("  helios discover manual_de.site");
        log.info("  helios discover docs.site -p");
    }
    
}
