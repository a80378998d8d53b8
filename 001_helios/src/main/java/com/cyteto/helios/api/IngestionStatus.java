package com.cyteto.helios.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The result of {@link Ingestion#ingest}: each stage that was reached with its exit code, in
 * order, and the overall code 0 (all ok), 1 (something failed in part) or 2 (a stage failed).
 */
public class IngestionStatus {

  private final String siteName;
  /** A null code marks a skipped stage. */
  private final Map<String, Integer> stages = new LinkedHashMap<>();
  private int statusCode = 0;

  public IngestionStatus( String siteName ) {
    this.siteName = siteName;
  }

  void add( String stage, Integer code ) {
    stages.put( stage, code );
    if ( code != null ) statusCode = Math.max( statusCode, code );
  }

  public int getStatusCode() {
    return statusCode;
  }

  private static String describe( Integer code ) {
    return code == null ? "skipped" : code == 0 ? "ok" : code == 1 ? "partly failed" : "failed";
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder( "Ingestion of site '" + siteName + "': " + describe( statusCode ) );
    for ( Map.Entry<String, Integer> stage : stages.entrySet() ) {
      sb.append( String.format( "%n  %-10s %s", stage.getKey(), describe( stage.getValue() ) ) );
    }
    return sb.toString();
  }
}
