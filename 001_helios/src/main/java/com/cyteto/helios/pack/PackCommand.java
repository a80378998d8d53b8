/*
 * Implements the helios pack command line. It handles help and the developer config, loads the
 * site config and picks an output file, then has HeliosPackLoader build the archive. It returns 0
 * on success and 2 on any failure.
 */
package com.cyteto.helios.pack;

import com.cyteto.helios.cli.BaseCommand;
import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.site.SiteConfig;
import com.cyteto.helios.site.SiteConfigException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * CLI command for packing a site as a .helios JAR file.
 */
public class PackCommand extends BaseCommand {

    @Override
    public int execute(String[] args, HeliosDeveloperConfig config, CommandLine cmd) throws ParseException {
        // Help output ends the command with exit code 0 before anything is loaded.
        if (handleHelp(cmd, createOptions())) {
            return 0;
        }

        handleHeliosDeveloperConfig(cmd, args, config);

        SiteConfig siteConfig = loadSiteConfig(cmd, config);
        // A null site config means loading failed, so usage hints follow and the exit code is 2.
        if (siteConfig == null) {
            log.error("");
            printUsageLine();
            log.error("Use 'helios pack -h' for help");
            return 2;
        }

        String[] positional = cmd.getArgs();
        File outputFile;
        // The second positional argument, when present, is the output path; otherwise the file is
        // named after the site config's name, not the input file, e.g. manual_de.helios in the
        // working directory.
        if (positional.length >= 2) {
            outputFile = new File(positional[1]);
        } else {
            outputFile = new File(siteConfig.getName() + ".helios");
        }

        try {
            File result = HeliosPackLoader.pack(siteConfig, config, outputFile);
            log.info("Packed site '{}' -> {}", siteConfig.getName(), result.getAbsolutePath());
            return 0;
        } catch (IOException | SiteConfigException e) {
            printError("Failed to create .helios file: " + e.getMessage());
            return 2;
        }
    }

    @Override
    protected void printUsageLine() {
        log.error("Usage: helios pack <site-file> [output.helios]");
    }

    @Override
    protected void printHelp(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        log.info("helios pack - Pack site vector data into a deployable .helios archive");
        log.info("");
        formatter.printHelp("helios pack [options] <site-file> [output.helios]", options);
        log.info("");
        log.info("Creates a .helios file (JAR archive) containing the site configuration");
        log.info("and all vector data (vocab + jvector index) for deployment.");
        log.info("");
        log.info("Required:");
        log.info("  <site-file>       Site configuration file (.site)");
        log.info("");
        log.info("Optional:");
        log.info("  [output.helios]    Output file (default: {siteName}.helios)");
        log.info("  -d, --datadir     Data directory (default: data/helios/sites)");
        log.info("");
        log.info("Examples:");
        log.info("  helios pack manual_de.site");
        log.info("  helios pack manual_de.site /deploy/manual_de.helios");
    }

}
