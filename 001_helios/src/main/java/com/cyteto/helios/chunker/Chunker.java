/*
 * Declares one operation: turning an extracted document into a list of chunks under a given
 * config.
 */
package com.cyteto.helios.chunker;

import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.extractor.ExtractedDocument;

import java.util.List;

public interface Chunker {

  List<Chunk> chunk(ExtractedDocument document, HeliosDeveloperConfig config);
}
