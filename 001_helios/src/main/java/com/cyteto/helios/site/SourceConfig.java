package com.cyteto.helios.site;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One source of a site's ingestion: where to find documents and which of them to take.
 */
@Getter
@Setter
public class SourceConfig {

  private String url;
  private List<String> sameSiteExcludes = new ArrayList<>();
  private List<String> fileExtensions = new ArrayList<>();
  private List<String> urlExcludes = new ArrayList<>();
  private String accessToken;
  /** Never null: the loader adds the site's phrases to it. */
  private List<String> discardPhrases = new ArrayList<>();
  private int depth;

  @Override
  public String toString() {
    return "SourceConfig{url=" + url + ", depth=" + depth + '}';
  }

}
