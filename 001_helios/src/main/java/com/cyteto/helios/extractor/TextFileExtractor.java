/*
 * Reads a UTF-8 text file line by line and splits it into paragraphs at blank lines. The lines of
 * one paragraph are trimmed and joined with single spaces, then normalized and stripped of control
 * characters as the config asks, and each paragraph becomes a segment numbered by the line it
 * starts on. The full text keeps every line as read, each ended with a newline, with no
 * processing.
 */
package com.cyteto.helios.extractor;

import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.util.TextNormalizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

public class TextFileExtractor implements TextExtractor {

    private HeliosDeveloperConfig config;

    public TextFileExtractor(HeliosDeveloperConfig config) {
        this.config = config;
    }

    @Override
    public ExtractedDocument extract(File inputFile) throws ExtractionException {

        try {

            ExtractedDocument doc = new ExtractedDocument( inputFile.getName() );
            StringBuilder fullText = new StringBuilder();
            StringBuilder currentParagraph = new StringBuilder();
            int lineNumber = 1;
            int segmentLineNumber = 1;

            // Bad bytes become replacement characters instead of failing the read.
            CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile), decoder))) {
                String line;

                while ((line = reader.readLine()) != null) {
                    fullText.append(line).append("\n");

                    // Check if this is a blank line (paragraph separator)
                    if (line.trim().isEmpty()) {
                        // End current paragraph if we have content
                        if (currentParagraph.length() > 0) {
                            String paragraphText = currentParagraph.toString().trim();
                            if (!paragraphText.isEmpty()) {
                                // Apply normalization if configured
                                if (config.isNormalizeWhitespace()) {
                                    paragraphText = TextNormalizer.normalize( paragraphText, config.isPreserveParagraphs() );
                                }
                                if (config.isRemoveControlChars()) {
                                    paragraphText = TextNormalizer.removeControlChars( paragraphText );
                                }

                                ExtractedDocument.TextSegment segment = new ExtractedDocument.TextSegment(paragraphText, segmentLineNumber);
                                doc.addSegment(segment);
                            }
                            // After this reset, further blank lines find an empty buffer and add
                            // nothing, so a run of blank lines counts as one separator.
                            currentParagraph = new StringBuilder();
                        }
                    } else {
                        // Add non-blank line to current paragraph
                        if (currentParagraph.length() > 0) {
                            // Lines are joined with one space, so line breaks inside a paragraph
                            // are gone before normalization runs.
                            currentParagraph.append(" ");
                        } else {
                            // First line of a new paragraph
                            segmentLineNumber = lineNumber;
                        }
                        // Trimming each line removes indentation and trailing spaces, so no extra
                        // space appears where lines are joined.
                        currentParagraph.append(line.trim());
                    }

                    lineNumber++;
                }

                // Add final paragraph if there's content
                if (currentParagraph.length() > 0) {
                    // A file that does not end in a blank line leaves its last paragraph in the
                    // buffer; it is flushed here with the same processing.
                    String paragraphText = currentParagraph.toString().trim();
                    if (!paragraphText.isEmpty()) {
                        // Apply normalization if configured
                        if (config.isNormalizeWhitespace()) {
                            paragraphText = TextNormalizer.normalize( paragraphText, config.isPreserveParagraphs() );
                        }
                        if (config.isRemoveControlChars()) {
                            paragraphText = TextNormalizer.removeControlChars( paragraphText );
                        }

                        ExtractedDocument.TextSegment segment = new ExtractedDocument.TextSegment(paragraphText, segmentLineNumber);
                        doc.addSegment(segment);
                    }
                }
            }

            if (doc.getSegments().isEmpty() && fullText.length() > 0) {
                // Fallback: if no paragraphs created, use full text as single segment
                String text = fullText.toString().trim();
                if (!text.isEmpty()) {
                    ExtractedDocument.TextSegment segment = new ExtractedDocument.TextSegment(text, 1);
                    doc.addSegment(segment);
                }
            }

            // The full text is the file as read, not the joined paragraphs, so its line breaks and
            // indentation differ from the segments.
            doc.setFullText( fullText.toString() );

            return doc;

        } catch (IOException e) {
            throw new ExtractionException("Failed to read text file: " + inputFile.getAbsolutePath(), e);
        }

 }

    @Override
    public boolean supports(String fileExtension) {
        // Only the txt extension is accepted, matched regardless of case.
        return "txt".equalsIgnoreCase(fileExtension);
    }

}
