package com.cyteto.helios.site;

import com.cyteto.helios.llmclient.LlmClientConfig;

import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Top-level site configuration. The delegating getters answer with defaults when chat or ingestion
 * is null.
 */
@Getter
@Setter
public class SiteConfig {

  private String name;

  private String title;

  /**
   * Free-form description of the site's purpose. Optional. Distinct from
   * {@code domainKnowledge}.
   */
  private String topic;

  /**
   * Starts non-null, but setChat accepts null, hence the null checks below.
   */
  private ChatConfig chat = new ChatConfig();

  private IngestionConfig ingestion;

  public LlmClientConfig getSimpleChatServer() {
    return chat != null ? chat.getSimpleChatServer() : null;
  }

  public LlmClientConfig getPowerfulAgentServer() {
    return chat != null ? chat.getPowerfulAgentServer() : null;
  }

  public String getDomainKnowledge() {
    return chat != null ? chat.getDomainKnowledge() : null;
  }

  public boolean isAllowWorldKnowledge() {
    return chat != null && chat.isAllowWorldKnowledge();
  }

  /**
   * True without a chat section, matching the ChatConfig default for useRag.
   */
  public boolean isUseRag() {
    return chat == null || chat.isUseRag();
  }

  public String getGreeting() {
    return chat != null ? chat.getGreeting() : null;
  }

  public String getAvatar() {
    return chat != null ? chat.getAvatar() : null;
  }

  public String getToolProviderClass() {
    return chat != null ? chat.getToolProviderClass() : null;
  }

  /** Maximum number of tool-call rounds per workflow step, defaulting to 5. */
  public int getMaxToolRounds() {
    // Mirrors the ChatConfig default; keep the two values equal.
    return chat != null ? chat.getMaxToolRounds() : 5;
  }

  /** Curated tool guidance from the {@code chat:} block, or empty when none is set. */
  public List<ToolConfig> getTools() {
    // Unmodifiable in both branches.
    return chat != null ? chat.getTools() : Collections.emptyList();
  }

  /** Maximum characters a single tool result may contribute to the conversation. */
  public int getMaxToolResultChars() {
    return chat != null ? chat.getMaxToolResultChars() : ChatConfig.DEFAULT_MAX_TOOL_RESULT_CHARS;
  }

  /** How the agent invokes tools, defaulting to the in-model TEXT protocol. */
  public ToolProtocol getToolProtocol() {
    return chat != null ? chat.getToolProtocol() : ToolProtocol.TEXT;
  }

  public List<SourceConfig> getSources() {
    // Returns the ingestion's own list, not a copy.
    return ingestion != null ? ingestion.getSources() : Collections.emptyList();
  }

  public boolean isCreateSummaries() {
    // False without an ingestion section, even though a present section defaults createSummaries
    // to true.
    return ingestion != null && ingestion.isCreateSummaries();
  }

  public LlmClientConfig getSummarizerLlmServer() {
    return ingestion != null ? ingestion.getSummarizerLlmServer() : null;
  }

  /**
   * Builds a YAML string with the global fields and the nested {@code chat:}
   * section.
   * <p>
   * The {@code ingestion:} section is NOT rendered.
   *
   * @return the YAML representation
   */
  public String toSiteYaml() {
    StringBuilder sb = new StringBuilder();
    appendGlobalField(sb, "name", name);
    appendGlobalField(sb, "title", title);
    appendGlobalField(sb, "topic", topic);
    // A null chat omits the section. Otherwise a blank line separates it from the global fields.
    if (chat != null) {
      sb.append("\nchat:\n");
      chat.appendChatSection(sb);
    }
    return sb.toString();
  }

  /** Appends a top-level key-value line ("key: value") to the builder, skipping null values. */
  private static void appendGlobalField(StringBuilder sb, String key, String value) {
    if (value != null) {
      sb.append(key).append(": ").append(quoted(value)).append("\n");
    }
  }

  /**
   * Returns the value as a double-quoted YAML scalar, so a colon, a hash or a line break in it
   * reads back unchanged.
   */
  static String quoted(String value) {
    return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
        .replace("\r", "\\r") + "\"";
  }

  @Override
  public String toString() {
    return "SiteConfig{name='" + name + '\'' + ", title='" + title + '\'' + '}';
  }

}
