package com.cyteto.helios.api;

import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.config.HeliosRuntimeConfig;
import com.cyteto.helios.extractor.ExtractionException;

import java.io.File;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Appends the text of attached files to a question. A file that cannot be read becomes a warning
 * instead of a failure.
 */
final class Attachments {

    private static final Logger log = LogManager.getLogger( Attachments.class );

    private Attachments() {
    }

    /**
     * @param warnings receives one warning for each file that could not be read
     * @return the question followed by the text of each readable file
     */
    static String append( String question, List<File> files, HeliosRuntimeConfig config, boolean verbose,
                          List<String> warnings ) {
        if ( files == null || files.isEmpty() ) {
            return question;
        }
        HeliosDeveloperConfig developerConfig = config instanceof HeliosDeveloperConfig
                ? (HeliosDeveloperConfig) config : new HeliosDeveloperConfig();
        StringBuilder sb = new StringBuilder( question );
        for ( File file : files ) {
            if ( !file.isFile() || !file.canRead() ) {
                warnings.add( "Attachment not found or not readable: " + file.getPath() );
                continue;
            }
            try {
                String text = TextExtraction.extractText( file, developerConfig );
                sb.append( "\n\n--- Attachment: " ).append( file.getName() ).append( " ---\n" ).append( text );
                if ( verbose ) {
                    log.info( "Attached " + file.getPath() + " (" + text.length() + " characters)" );
                }
            }
            catch ( ExtractionException e ) {
                warnings.add( "Attachment " + file.getPath() + " could not be read: " + e.getMessage() );
            }
        }
        return sb.toString();
    }

    /** The text followed by one "Warning:" line per warning; the text alone when there are none. */
    static String withWarnings( String text, List<String> warnings ) {
        if ( warnings == null || warnings.isEmpty() ) {
            return text;
        }
        StringBuilder sb = new StringBuilder( text == null ? "" : text ).append( "\n" );
        for ( String warning : warnings ) {
            sb.append( "\nWarning: " ).append( warning );
        }
        return sb.toString();
    }
}
