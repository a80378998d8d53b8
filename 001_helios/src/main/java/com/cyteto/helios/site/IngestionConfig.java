package com.cyteto.helios.site;

import com.cyteto.helios.llmclient.LlmClientConfig;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Configuration for how a site's knowledge corpus is ingested, kept in its own
 * {@code ingestion:} section of the site YAML.
 */
@Getter
@Setter
public class IngestionConfig {

  /**
   * Never null through setSources, so toString can call size() without a check.
   */
  private List<SourceConfig> sources = new ArrayList<>();

  /** If {@code true}, summaries are created during ingestion. Default {@code true}. */
  private boolean createSummaries = true;

  /**
   * The in-process materialization of the referenced summarizer llm-server file;
   * the file path itself is stored in {@link #summarizerSimpleChatServerFile}.
   */
  private LlmClientConfig summarizerLlmServer;

  /**
   * Path to an llm-server YAML file whose content is materialized into
   * {@link #summarizerLlmServer} at load time.
   */
  private String summarizerSimpleChatServerFile;

  /** Replaces the sources; an empty list when {@code null}. */
  public void setSources(List<SourceConfig> sources) {
    // The given list is kept as is, not copied, so the caller's later changes to it show through
    // here.
    this.sources = sources != null ? sources : new ArrayList<>();
  }

  @Override
  public String toString() {
    return "IngestionConfig{sources=" + sources.size() + ", createSummaries=" + createSummaries + '}';
  }

}
