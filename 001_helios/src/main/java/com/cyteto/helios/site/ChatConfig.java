package com.cyteto.helios.site;

import com.cyteto.helios.llmclient.LlmClientConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The {@code chat:} section of a Helios site YAML file:
 * <pre>{@code
 * chat:
 *   greeting: ...
 *   avatar: /avatar.png
 *   domain-knowledge: |
 *     ...
 *   allow-world-knowledge: false
 *   use-rag: true
 *   llm-server: sample-llm-server.yaml
 *   planner-llm-server: sample-planner-llm-server.yaml
 * }</pre>
 */
@Getter
@Setter
public class ChatConfig {

  /**
   * Default cap on a single tool-result string before it is fed back into the
   * conversation.
   */
  public static final int DEFAULT_MAX_TOOL_RESULT_CHARS = 20_000;

  /** Static greeting shown in the chat widget. */
  private String greeting;

  /** Avatar image URL the chat widget presents to the user. */
  private String avatar;

  /** Domain knowledge text for the conversation. */
  private String domainKnowledge;

  /**
   * If {@code true}, world knowledge may be used in addition to
   * {@link #domainKnowledge}. Default {@code false}.
   */
  private boolean allowWorldKnowledge = false;

  /**
   * If {@code true}, RAG retrieval against the ingested corpus is used.
   * Default {@code true}.
   */
  private boolean useRag = true;

  /**
   * The LLM server used for conversational chat replies. This is the
   * in-process materialization of the referenced llm-server file; the file
   * path itself is stored in {@link #simpleChatServerFile}.
   *
   * @see #powerfulAgentServer
   */
  private LlmClientConfig simpleChatServer;

  /**
   * Path to an llm-server YAML file whose content is materialized into
   * {@link #simpleChatServer} at load time.
   */
  private String simpleChatServerFile;

  /**
   * The LLM server used by the agent's tool-call planning loop. This is the
   * in-process materialization of the referenced llm-server file; the file
   * path itself is stored in {@link #powerfulAgentServerFile}.
   * <p>
   * Distinct from {@link #simpleChatServer} so a deployment can use different
   * models for chat replies and planning, or share the same model. If unset,
   * {@link #getPowerfulAgentServer()} falls back to {@link #simpleChatServer}.
   *
   * @see #simpleChatServer
   */
  private LlmClientConfig powerfulAgentServer;

  /**
   * Path to an llm-server YAML file whose content is materialized into
   * {@link #powerfulAgentServer} at load time.
   */
  private String powerfulAgentServerFile;

  /**
   * Fully qualified class name of a tool provider. {@code null} (the default)
   * means no tool provider class is configured.
   */
  private String toolProviderClass;

  /** Maximum number of tool-call rounds per workflow step (default 5). */
  private int maxToolRounds = 5;

  /**
   * Maximum number of characters a single tool result may contribute to the
   * conversation.
   */
  private int maxToolResultChars = DEFAULT_MAX_TOOL_RESULT_CHARS;

  /**
   * How the agent invokes tools: the in-model {@code TEXT} protocol (the default)
   * or another {@link ToolProtocol}.
   */
  private ToolProtocol toolProtocol = ToolProtocol.TEXT;

  /**
   * Curated guidance for the agent's tool layer — one {@link ToolConfig} per
   * capability, carrying an optional {@code description} and optional
   * {@code instructions}. Empty by default.
   */
  private List<ToolConfig> tools = new ArrayList<>();

  /** Returns the planner LLM server, falling back to the chat LLM server when unset. */
  public LlmClientConfig getPowerfulAgentServer() {
    // Only the getter falls back. The field and powerfulAgentServerFile stay null, so
    // appendChatSection writes no planner-llm-server key when only llm-server was configured.
    return powerfulAgentServer != null ? powerfulAgentServer : simpleChatServer;
  }

  /** Sets the tool protocol; {@code null} resets it to {@code TEXT}. */
  public void setToolProtocol(ToolProtocol toolProtocol) {
    // Keeps the field non-null, which appendChatSection relies on when it compares against TEXT
    // and calls configValue().
    this.toolProtocol = toolProtocol == null ? ToolProtocol.TEXT : toolProtocol;
  }

  /** Unmodifiable view of the curated tool guidance. */
  public List<ToolConfig> getTools() {
    // Wraps the live list rather than a copy, so entries added later through addTool show up in a
    // view obtained earlier. Callers cannot modify it through the view.
    return Collections.unmodifiableList(tools);
  }

  /** Replaces the curated tool guidance (copies the list; empty when {@code null}). */
  public void setTools(List<ToolConfig> tools) {
    // Copying detaches this config from the caller's list, so later edits to that list have no
    // effect here.
    this.tools = tools == null ? new ArrayList<>() : new ArrayList<>(tools);
  }

  /** Appends one curated tool entry. */
  public void addTool(ToolConfig tool) {
    // Writes into the backing list itself, so the list passed to setTools is not touched.
    tools.add(tool);
  }

  /**
   * Appends the {@code chat:} section body (2-space indentation) to the given
   * StringBuilder. Only set fields and non-default values are written.
   *
   * @param sb the builder to append to
   */
  void appendChatSection(StringBuilder sb) {
    appendField(sb, "greeting", greeting);
    appendField(sb, "avatar", avatar);
    // Booleans are written only when they differ from the field defaults (false and true). A
    // default is expressed by leaving the key out.
    if (allowWorldKnowledge) {
      sb.append("  allow-world-knowledge: true\n");
    }
    if (!useRag) {
      sb.append("  use-rag: false\n");
    }
    // The file paths are written, not the loaded LlmClientConfig contents, so reading the output
    // back resolves the files again against its base directory.
    appendField(sb, "llm-server", simpleChatServerFile);
    appendField(sb, "planner-llm-server", powerfulAgentServerFile);
    appendField(sb, "tool-provider", toolProviderClass);
    appendTools(sb);
    // The literal 5 must stay equal to the maxToolRounds default. Otherwise a default value would
    // be written out, or a changed one dropped.
    if (maxToolRounds != 5) {
      sb.append("  max-tool-rounds: ").append(maxToolRounds).append("\n");
    }
    if (maxToolResultChars != DEFAULT_MAX_TOOL_RESULT_CHARS) {
      sb.append("  max-tool-result-chars: ").append(maxToolResultChars).append("\n");
    }
    if (toolProtocol != ToolProtocol.TEXT) {
      sb.append("  tool-protocol: ").append(toolProtocol.configValue()).append("\n");
    }
    if (domainKnowledge != null) {
      // A multi-line value becomes a literal block scalar with its lines indented four spaces, one
      // level below the key.
      if (domainKnowledge.contains("\n")) {
        sb.append("  domain-knowledge: |\n");
        // The -1 limit keeps trailing empty strings. For example, "a\nb\n" splits into "a", "b"
        // and "", which writes three lines.
        for (String line : domainKnowledge.split("\n", -1)) {
          sb.append("    ").append(line).append("\n");
        }
      } else {
        appendField(sb, "domain-knowledge", domainKnowledge);
      }
    }
  }

  /**
   * Appends the curated {@code tools:} block. Omitted entirely when there is no
   * guidance, and each entry omits an absent or empty {@code description}/{@code
   * instructions} field.
   */
  private void appendTools(StringBuilder sb) {
    // No guidance means no tools key at all, not an empty list.
    if (tools.isEmpty()) {
      return;
    }
    sb.append("  tools:\n");
    for (ToolConfig tool : tools) {
      // The name is written inline, without quoting.
      sb.append("    - name: ").append(tool.getName()).append("\n");
      appendToolField(sb, "description", tool.getDescription());
      appendToolField(sb, "instructions", tool.getInstructions());
    }
  }

  /**
   * Appends one {@code tools:} list field at 6-space indentation, omitting it when
   * absent or empty, in block-scalar form for a multi-line value and inline
   * otherwise.
   */
  private static void appendToolField(StringBuilder sb, String key, String value) {
    if (value == null || value.isEmpty()) {
      return;
    }
    // Block-scalar lines go at eight spaces, two deeper than the six-space key.
    if (value.contains("\n")) {
      sb.append("      ").append(key).append(": |\n");
      for (String line : value.split("\n", -1)) {
        sb.append("        ").append(line).append("\n");
      }
    } else {
      sb.append("      ").append(key).append(": ").append(SiteConfig.quoted(value)).append("\n");
    }
  }

  /** Appends a single key-value line (2-space indentation) to the builder, skipping null values. */
  private static void appendField(StringBuilder sb, String key, String value) {
    if (value != null) {
      sb.append("  ").append(key).append(": ").append(SiteConfig.quoted(value)).append("\n");
    }
  }

  @Override
  public String toString() {
    // Shows at most the first 50 characters of domainKnowledge and always appends "...", even for
    // shorter text. For example, "abc" prints as 'abc...'.
    return "ChatConfig{domainKnowledge='"
        + (domainKnowledge != null
            ? domainKnowledge.substring(0, Math.min(50, domainKnowledge.length())) + "..." : null)
        + '\'' + '}';
  }

}
