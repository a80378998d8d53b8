/*
 * Contract for per-format extractors: supports checks an extension, extract reads a file.
 */
package com.cyteto.helios.extractor;

import java.io.File;

public interface TextExtractor {
    ExtractedDocument extract(File inputFile) throws ExtractionException;
    boolean supports(String fileExtension);
}
