/*
 * Splits a source file into segments at runs of two or more blank lines and keeps each line's
 * indentation. The file is decoded with the configured charset, with bad bytes replaced, and read
 * line by line. A block grows until a non-blank line follows at least BLANK_LINE_THRESHOLD blank
 * lines; the block is then emitted only if it spans MIN_SEGMENT_LINES lines or more, and a new
 * block starts. Each segment is numbered by its first line. The full text is the whole file with
 * newline endings and no processing.
 */
package com.cyteto.helios.extractor;

import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.util.TextNormalizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SourceCodeExtractor implements TextExtractor {

    private HeliosDeveloperConfig config;

    /**
     * Blank lines inside a block count toward this minimum, including the run that ends it.
     */
    private static final int MIN_SEGMENT_LINES = 5;
    /**
     * A single blank line stays inside the current block; only two or more in a row end it.
     */
    private static final int BLANK_LINE_THRESHOLD = 2;

    /**
     * Extensions are stored lowercase and without a dot.
     */
    private static final Set<String> SUPPORTED_EXTENSIONS = new HashSet<>(Arrays.asList(
        "java", "js", "jsx", "ts", "tsx", "py", "sh", "bash", "bat", "cmd",
        "c", "cpp", "cc", "cxx", "h", "hpp", "cs", "rb", "go", "rs", "php",
        "swift", "kt", "kts", "scala", "sql", "r", "pl", "lua"
    ));

    public SourceCodeExtractor(HeliosDeveloperConfig config) {
        this.config = config;
    }

    @Override
    public ExtractedDocument extract(File inputFile) throws ExtractionException {

        try {
            ExtractedDocument doc = new ExtractedDocument( inputFile.getName() );
            StringBuilder fullText = new StringBuilder();
            StringBuilder currentBlock = new StringBuilder();
            int lineNumber = 1;
            int segmentStartLine = 1;
            int consecutiveBlankLines = 0;
            int blockLineCount = 0;

            // Use configured encoding for source code
            String encoding = config.getSourceCodeEncoding();
            // An unknown or malformed charset name throws an unchecked exception here, which the
            // generic catch wraps as an ExtractionException.
            CharsetDecoder decoder = Charset.forName(encoding).newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile), decoder))) {
                String line;

                while ((line = reader.readLine()) != null) {
                    fullText.append(line).append("\n");

                    boolean isBlankLine = line.trim().isEmpty();

                    if (isBlankLine) {
                        consecutiveBlankLines++;
                        // Blank lines go into the block, so a single blank line between statements
                        // stays in the segment text.
                        currentBlock.append(line).append("\n");
                        blockLineCount++;
                    } else {
                        // Segment boundary: >= 2 consecutive blank lines
                        if (consecutiveBlankLines >= BLANK_LINE_THRESHOLD) {
                            // Finalize previous block if it meets minimum line requirement
                            if (blockLineCount >= MIN_SEGMENT_LINES) {
                                // Trim trailing blank lines from the block
                                String blockText = trimTrailingBlankLines(currentBlock.toString());
                                if (!blockText.isEmpty()) {
                                    String processedText = processText(blockText);
                                    ExtractedDocument.TextSegment segment = new ExtractedDocument.TextSegment(processedText, segmentStartLine);
                                    doc.addSegment(segment);
                                }
                            }

                            // Start new block with the non-blank line only
                            currentBlock = new StringBuilder();
                            // A block under the minimum is discarded at this point, and its lines
                            // remain only in the full text.
                            blockLineCount = 0;
                            // lineNumber is 1-based and not yet incremented, so the new segment is
                            // numbered by this non-blank line.
                            segmentStartLine = lineNumber;
                        }

                        // Add the line to current block
                        currentBlock.append(line).append("\n");
                        blockLineCount++;

                        consecutiveBlankLines = 0;
                    }

                    lineNumber++;
                }

                // Finalize remaining content if it meets minimum line requirement
                if (blockLineCount >= MIN_SEGMENT_LINES) {
                    // The last block needs no closing blank lines, but a short tail such as the
                    // lone F above is dropped whenever earlier segments exist.
                    String blockText = trimTrailingBlankLines(currentBlock.toString());
                    if (!blockText.isEmpty()) {
                        String processedText = processText(blockText);
                        ExtractedDocument.TextSegment segment = new ExtractedDocument.TextSegment(processedText, segmentStartLine);
                        doc.addSegment(segment);
                    }
                }

            }

            // Only when no block reached the minimum does the trimmed file become one segment: A,
            // B, two blanks, then C yields no block of 5 lines, so all of it forms one segment
            // numbered 1.
            if (doc.getSegments().isEmpty() && fullText.length() > 0) {
                // Fallback: create single segment with all content
                String text = fullText.toString().trim();
                if (!text.isEmpty()) {
                    String processedText = processText(text);
                    ExtractedDocument.TextSegment segment = new ExtractedDocument.TextSegment(processedText, 1);
                    doc.addSegment(segment);
                }
            }

            doc.setFullText(fullText.toString());
            return doc;

        } catch (IOException e) {
            throw new ExtractionException("Failed to read source code file: " + inputFile.getAbsolutePath(), e);
        } catch (Exception e) {
            // IOException is matched first; any other failure, such as a bad charset name, gets
            // this broader message.
            throw new ExtractionException("Failed to extract from source code file: " + inputFile.getAbsolutePath(), e);
        }

    }

    @Override
    public boolean supports(String fileExtension) {
        // fileExtension must be non-null and given without a dot: "Java" matches, ".java" does
        // not.
        return SUPPORTED_EXTENSIONS.contains(fileExtension.toLowerCase());
    }

    /**
     * Leaves whitespace untouched so indentation survives; control characters are removed only if
     * the config asks.
     */
    private String processText(String text) {
        // For source code, we do NOT normalize whitespace (preserve indentation)
        // Only remove control characters if configured
        if (config.isRemoveControlChars()) {
            return TextNormalizer.removeControlChars(text);
        }
        return text;
    }

    /**
     * Trim trailing blank lines from the text block.
     */
    private String trimTrailingBlankLines(String text) {
        // split drops trailing empty strings, so the loop only has to skip whitespace-only lines.
        // Leading blank lines are kept, and the result has no final newline.
        String[] lines = text.split("\n");
        int lastNonBlank = lines.length - 1;

        // Find the last non-blank line
        while (lastNonBlank >= 0 && lines[lastNonBlank].trim().isEmpty()) {
            lastNonBlank--;
        }

        if (lastNonBlank < 0) {
            // All lines are blank
            return "";
        }

        // Rebuild without trailing blank lines
        StringBuilder result = new StringBuilder();
        for (int i = 0; i <= lastNonBlank; i++) {
            result.append(lines[i]);
            if (i < lastNonBlank) {
                result.append("\n");
            }
        }

        return result.toString();
    }

}
