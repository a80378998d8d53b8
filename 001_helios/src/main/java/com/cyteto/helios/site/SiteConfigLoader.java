/*
 * Turns site YAML into a SiteConfig in two phases. The raw text is read as UTF-8 and its ${VAR}
 * placeholders are replaced. SnakeYAML then parses it into nested maps, which parseSiteConfig
 * walks section by section through parseChatSection, parseIngestionSection and parseSourceConfig,
 * throwing SiteConfigException on the first bad value. After parsing, resolveLlmServerFiles loads
 * each referenced llm-server file relative to a base directory, so the parsed object must already
 * hold the file paths. Both loadSite overloads run this same parse-then-resolve sequence and
 * differ only in where the text and base directory come from.
 */
package com.cyteto.helios.site;

import com.cyteto.helios.llmclient.LlmClientConfigLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;
import org.yaml.snakeyaml.Yaml;

public class SiteConfigLoader {

  /**
   * Loads a site configuration from a YAML file.
   *
   * @param file the YAML file
   * @return the parsed site configuration
   * @throws IOException if the file cannot be read
   * @throws SiteConfigException if the YAML is invalid
   */
  public static SiteConfig loadSite(File file) throws IOException, SiteConfigException {
    // The whole file is read before parsing, so an unreadable or absent site file surfaces as
    // IOException, not SiteConfigException.
    String yamlContent = readFile(file);
    SiteConfig config = parseSiteConfig(yamlContent);

    // Resolve referenced llm-server files relative to the site file's directory.
    File baseDir = file.getAbsoluteFile().getParentFile();
    // The base directory comes from the absolute file because a bare name such as site.yaml has a
    // null parent; the absolute form yields the containing directory that relative llm-server
    // paths resolve against.
    resolveLlmServerFiles(config, baseDir);

    return config;
  }

  /**
   * Loads a site configuration from YAML bytes. The {@code llm-server} path is
   * relative to the given base directory.
   *
   * @param yamlBytes the YAML content as bytes
   * @param baseDir the directory used to resolve referenced llm-server files
   * @return the parsed site configuration
   * @throws IOException if a referenced llm-server file cannot be read
   * @throws SiteConfigException if the YAML is invalid
   */
  public static SiteConfig loadSite(byte[] yamlBytes, File baseDir) throws IOException, SiteConfigException {
    // Bytes are decoded as UTF-8, as readFile does, so both overloads feed the parser the same
    // text; the caller supplies baseDir because there is no file to derive it from.
    String yamlContent = new String(yamlBytes, StandardCharsets.UTF_8);
    SiteConfig config = parseSiteConfig(yamlContent);
    resolveLlmServerFiles(config, baseDir);
    return config;
  }

  /** Reads a file as UTF-8 text. */
  private static String readFile(File file) throws IOException {
    // try-with-resources closes the stream even when readAllBytes throws.
    try (FileInputStream fis = new FileInputStream(file)) {
      return new String(fis.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Substitutes {@code ${VAR}} placeholders in the raw YAML text using system
   * properties first, then environment variables. Unresolved placeholders are left
   * untouched.
   */
  private static String substitute(String text) {
    // The lookup runs once per ${...} placeholder. A system property wins over an environment
    // variable of the same name, and when both are null the placeholder stays as written:
    // ${API_KEY} with neither set remains literally ${API_KEY}.
    return new StringSubstitutor(key -> {
      String value = System.getProperty(key);
      return value != null ? value : System.getenv(key);
    }).replace(text);
  }

  /** Parses the (already {@code ${VAR}}-substituted) YAML into a {@link SiteConfig}. */
  @SuppressWarnings("unchecked")
  private static SiteConfig parseSiteConfig(String yamlContent) throws SiteConfigException {
    // Substitution runs on the raw text before SnakeYAML sees it, so a placeholder can supply any
    // scalar, including name or a number such as max-tool-rounds, which the YAML parser then
    // types.
    Yaml yaml = new Yaml();
    Map<String, Object> root = (Map<String, Object>) yaml.load(
        new StringReader(substitute(yamlContent)));

    // An empty document loads as null and is rejected here.
    if (root == null) {
      throw new SiteConfigException("Empty YAML content");
    }

    SiteConfig config = new SiteConfig();

    // Global fields
    Object nameObj = root.get("name");
    // name is the only required top-level key; title and topic stay null when absent. Non-string
    // scalars are kept through toString, so name: 42 becomes "42".
    if (nameObj == null) {
      throw new SiteConfigException("Missing required global field 'name'");
    }
    config.setName(nameObj.toString());

    Object titleObj = root.get("title");
    if (titleObj != null) {
      config.setTitle(titleObj.toString());
    }

    Object topicObj = root.get("topic");
    if (topicObj != null) {
      config.setTopic(topicObj.toString());
    }

    // Chat + ingestion sections (always under chat: / ingestion:)
    Object chatObj = root.get("chat");
    // A missing or non-mapping chat value still yields a default ChatConfig, so chat is non-null
    // after loading and its defaults (use-rag true, five tool rounds, TEXT protocol) apply.
    if (chatObj instanceof Map) {
      config.setChat(parseChatSection((Map<String, Object>) chatObj));
    } else {
      config.setChat(new ChatConfig());
    }

    Object ingestionObj = root.get("ingestion");
    // Without a mapping under ingestion the field stays null, and SiteConfig then reports no
    // sources, create-summaries false and no summarizer server.
    if (ingestionObj instanceof Map) {
      config.setIngestion(parseIngestionSection((Map<String, Object>) ingestionObj));
    }

    return config;
  }

  /** Parses the nested {@code chat:} section into a {@link ChatConfig}. */
  private static ChatConfig parseChatSection(Map<String, Object> map) throws SiteConfigException {
    // Every key is optional; an absent key leaves the ChatConfig field default in place.
    ChatConfig chat = new ChatConfig();

    Object greetingObj = map.get("greeting");
    if (greetingObj != null) {
      chat.setGreeting(greetingObj.toString());
    }

    Object avatarObj = map.get("avatar");
    if (avatarObj != null) {
      chat.setAvatar(avatarObj.toString());
    }

    Object domainKnowledgeObj = map.get("domain-knowledge");
    if (domainKnowledgeObj != null) {
      // Trimming drops the trailing newline that a | block scalar leaves, so single-line knowledge
      // is not later written back in block form.
      chat.setDomainKnowledge(domainKnowledgeObj.toString().trim());
    }

    Object allowWorldKnowledgeObj = map.get("allow-world-knowledge");
    if (allowWorldKnowledgeObj != null) {
      // Boolean.parseBoolean returns true only for "true" ignoring case; any other text, such as a
      // quoted "yes", sets false.
      chat.setAllowWorldKnowledge(Boolean.parseBoolean(allowWorldKnowledgeObj.toString()));
    }

    Object useRagObj = map.get("use-rag");
    if (useRagObj != null) {
      chat.setUseRag(Boolean.parseBoolean(useRagObj.toString()));
    }

    // Both llm-server slots store the referenced file path; the files are resolved
    // to {@link LlmClientConfig} in-memory objects afterwards.
    Object llmServerObj = map.get("llm-server");
    if (llmServerObj != null) {
      // Only the path is stored here; resolveLlmServerFiles fills in the LlmClientConfig later,
      // because it needs the base directory this method does not have.
      chat.setSimpleChatServerFile(llmServerObj.toString());
    }

    Object plannerObj = map.get("planner-llm-server");
    if (plannerObj != null) {
      // When planner-llm-server is omitted, ChatConfig.getPowerfulAgentServer falls back to the
      // chat server.
      chat.setPowerfulAgentServerFile(plannerObj.toString());
    }

    Object toolProviderObj = map.get("tool-provider");
    if (toolProviderObj != null) {
      chat.setToolProviderClass(toolProviderObj.toString());
    }

    Object maxToolRoundsObj = map.get("max-tool-rounds");
    // A YAML number is truncated by intValue, so 3.9 becomes 3. A string such as "7" is parsed,
    // and text such as "seven" fails the load.
    if (maxToolRoundsObj instanceof Number) {
      chat.setMaxToolRounds(((Number) maxToolRoundsObj).intValue());
    } else if (maxToolRoundsObj != null) {
      try {
        chat.setMaxToolRounds(Integer.parseInt(maxToolRoundsObj.toString()));
      } catch (NumberFormatException e) {
        throw new SiteConfigException("Invalid 'max-tool-rounds' value: " + maxToolRoundsObj);
      }
    }

    Object toolsObj = map.get("tools");
    // Entries are validated in order, so one bad entry after valid ones aborts the whole load.
    // Each tool needs a non-blank name, so "   " is rejected, and the name, description and
    // instructions are trimmed.
    if (toolsObj instanceof List) {
      for (Object entry : (List<Object>) toolsObj) {
        if (!(entry instanceof Map)) {
          throw new SiteConfigException("Invalid 'tools' entry: expected a mapping, got " + entry);
        }
        Map<String, Object> toolMap = (Map<String, Object>) entry;
        Object nameObj = toolMap.get("name");
        if (nameObj == null || nameObj.toString().isBlank()) {
          throw new SiteConfigException("A 'tools' entry is missing its 'name'");
        }
        ToolConfig tool = new ToolConfig();
        tool.setName(nameObj.toString().trim());
        Object descObj = toolMap.get("description");
        if (descObj != null) {
          tool.setDescription(descObj.toString().trim());
        }
        Object instrObj = toolMap.get("instructions");
        if (instrObj != null) {
          tool.setInstructions(instrObj.toString().trim());
        }
        chat.addTool(tool);
      }
    } else if (toolsObj != null) {
      // A scalar or mapping under tools is rejected rather than ignored.
      throw new SiteConfigException("Invalid 'tools' value: expected a list, got " + toolsObj);
    }

    Object maxToolResultCharsObj = map.get("max-tool-result-chars");
    // Same number-or-string handling as max-tool-rounds.
    if (maxToolResultCharsObj instanceof Number) {
      chat.setMaxToolResultChars(((Number) maxToolResultCharsObj).intValue());
    } else if (maxToolResultCharsObj != null) {
      try {
        chat.setMaxToolResultChars(Integer.parseInt(maxToolResultCharsObj.toString()));
      } catch (NumberFormatException e) {
        throw new SiteConfigException("Invalid 'max-tool-result-chars' value: " + maxToolResultCharsObj);
      }
    }

    Object toolProtocolObj = map.get("tool-protocol");
    if (toolProtocolObj != null) {
      ToolProtocol protocol;
      // ToolProtocol.parse reports an unknown value with IllegalArgumentException, which is
      // rewrapped so callers see one exception type; a null result keeps the TEXT default.
      try {
        protocol = ToolProtocol.parse(toolProtocolObj.toString());
      } catch (IllegalArgumentException e) {
        throw new SiteConfigException(e.getMessage());
      }
      if (protocol != null) {
        chat.setToolProtocol(protocol);
      }
    }

    return chat;
  }

  /** Parses the nested {@code ingestion:} section into an {@link IngestionConfig}. */
  @SuppressWarnings("unchecked")
  private static IngestionConfig parseIngestionSection(Map<String, Object> map) throws SiteConfigException {
    IngestionConfig ingestion = new IngestionConfig();

    Object sourcesObj = map.get("sources");
    // Unlike chat, an ingestion section must contain a sources list whose items are all mappings;
    // the index in each message points at the failing entry.
    if (sourcesObj == null) {
      throw new SiteConfigException("Missing required field 'sources' in ingestion section");
    }

    if (!(sourcesObj instanceof List)) {
      throw new SiteConfigException("'sources' must be a list");
    }

    List<Object> sourcesList = (List<Object>) sourcesObj;
    List<SourceConfig> sources = new ArrayList<>();
    for (int i = 0; i < sourcesList.size(); i++) {
      Object sourceObj = sourcesList.get(i);
      if (!(sourceObj instanceof Map)) {
        throw new SiteConfigException("Source at index " + i + " must be a map");
      }
      sources.add(parseSourceConfig((Map<String, Object>) sourceObj, i));
    }
    ingestion.setSources(sources);

    Object createSummariesObj = map.get("create-summaries");
    if (createSummariesObj != null) {
      // Parsed with the same parseBoolean rule as the chat flags; when absent, the default true
      // stays.
      ingestion.setCreateSummaries(Boolean.parseBoolean(createSummariesObj.toString()));
    }

    Object summarizerObj = map.get("summarizer-llm-server");
    if (summarizerObj != null) {
      // Only the path is stored; resolveLlmServerFiles loads the summarizer server afterwards.
      ingestion.setSummarizerSimpleChatServerFile(summarizerObj.toString());
    }

    // Merge global discard-phrases into each source
    Object discardPhrasesObj = map.get("discard-phrases");
    // Global phrases are merged only after every source is parsed, so each source's own list is
    // already set. Null items are dropped. For example, global ["Cookie"] and a source listing
    // ["Login"] give that source ["Cookie", "Login"].
    if (discardPhrasesObj instanceof List) {
      List<String> phrases = new ArrayList<>();
      for (Object item : (List<Object>) discardPhrasesObj) {
        if (item != null) {
          phrases.add(item.toString());
        }
      }
      for (SourceConfig source : sources) {
        // Global phrases first, followed by the source's own phrases.
        List<String> merged = new ArrayList<>(phrases);
        merged.addAll(source.getDiscardPhrases());
        source.setDiscardPhrases(merged);
      }
    }

    return ingestion;
  }

  private static SourceConfig parseSourceConfig(Map<String, Object> sourceMap, int index) throws SiteConfigException {
    SourceConfig source = new SourceConfig();

    Object urlObj = sourceMap.get("url");
    // url is the only required source key. Other keys apply only when present with the expected
    // type, so a non-list same-site-excludes is ignored.
    if (urlObj == null) {
      throw new SiteConfigException("Missing required field 'url' in source at index " + index);
    }
    source.setUrl(urlObj.toString());

    Object sameSiteExcludesObj = sourceMap.get("same-site-excludes");
    if (sameSiteExcludesObj instanceof List) {
      List<String> sameSiteExcludes = new ArrayList<>();
      for (Object item : (List<Object>) sameSiteExcludesObj) {
        // Items may be plain strings or mappings; a mapping contributes its url value and is
        // skipped when it has none.
        if (item instanceof Map) {
          // url-pattern map form - extract url as the pattern
          Object urlValue = ((Map<String, Object>) item).get("url");
          if (urlValue != null) {
            sameSiteExcludes.add(urlValue.toString());
          }
        } else {
          // plain string form
          sameSiteExcludes.add(item.toString());
        }
      }
      source.setSameSiteExcludes(sameSiteExcludes);
    }

    Object fileExtensionsObj = sourceMap.get("file-extensions");
    if (fileExtensionsObj instanceof List) {
      List<String> extensions = new ArrayList<>();
      for (Object ext : (List<Object>) fileExtensionsObj) {
        extensions.add(ext.toString());
      }
      source.setFileExtensions(extensions);
    }

    Object urlExcludesObj = sourceMap.get("url-excludes");
    if (urlExcludesObj instanceof List) {
      List<String> excludes = new ArrayList<>();
      for (Object exclude : (List<Object>) urlExcludesObj) {
        excludes.add(exclude.toString());
      }
      source.setUrlExcludes(excludes);
    }

    Object accessTokenObj = sourceMap.get("access-token");
    if (accessTokenObj != null) {
      // Because substitution ran on the raw text, the token can come from a ${VAR} placeholder
      // instead of a literal in the file.
      source.setAccessToken(accessTokenObj.toString());
    }

    // These are the source's own phrases; parseIngestionSection later puts any global phrases in
    // front of them.
    Object discardPhrasesObj = sourceMap.get("discard-phrases");
    if (discardPhrasesObj instanceof List) {
      List<String> phrases = new ArrayList<>();
      for (Object item : (List<Object>) discardPhrasesObj) {
        if (item != null) {
          phrases.add(item.toString());
        }
      }
      source.setDiscardPhrases(phrases);
    }

    Object depthObj = sourceMap.get("depth");
    // depth follows the same number-or-string rule as max-tool-rounds, with the source index
    // included in the error.
    if (depthObj instanceof Number) {
      source.setDepth(((Number) depthObj).intValue());
    } else if (depthObj != null) {
      try {
        source.setDepth(Integer.parseInt(depthObj.toString()));
      } catch (NumberFormatException e) {
        throw new SiteConfigException("Invalid 'depth' value in source at index " + index + ": " + depthObj);
      }
    }

    return source;
  }

  /**
   * For each section that referenced an llm-server YAML file (chat
   * llm-server, chat planner-llm-server, ingestion summarizer), load that file
   * from {@code baseDir} into the corresponding in-memory {@link LlmClientConfig}
   * object so callers see a fully materialized config. The path is left in place.
   */
  private static void resolveLlmServerFiles(SiteConfig config, File baseDir)
      throws IOException, SiteConfigException {
    // Each referenced path is resolved against baseDir and checked with exists() first, so a
    // missing file is reported as SiteConfigException with its absolute path. Errors from
    // LlmClientConfigLoader.load propagate unchanged.
    ChatConfig chat = config.getChat();
    if (chat != null) {
      if (chat.getSimpleChatServerFile() != null) {
        File llmFile = new File(baseDir, chat.getSimpleChatServerFile());
        if (!llmFile.exists()) {
          throw new SiteConfigException(
              "Referenced llm-server file not found: " + llmFile.getAbsolutePath());
        }
        chat.setSimpleChatServer(LlmClientConfigLoader.load(llmFile));
      }
      // The planner file loads independently; when it is not referenced, powerfulAgentServer stays
      // null and the chat server fills both roles.
      if (chat.getPowerfulAgentServerFile() != null) {
        File plannerFile = new File(baseDir, chat.getPowerfulAgentServerFile());
        if (!plannerFile.exists()) {
          throw new SiteConfigException(
              "Referenced planner-llm-server file not found: " + plannerFile.getAbsolutePath());
        }
        chat.setPowerfulAgentServer(LlmClientConfigLoader.load(plannerFile));
      }
    }
    IngestionConfig ingestion = config.getIngestion();
    // Summarizer resolution needs an ingestion section; with none, nothing is loaded.
    if (ingestion != null && ingestion.getSummarizerSimpleChatServerFile() != null) {
      File summarizerFile = new File(baseDir, ingestion.getSummarizerSimpleChatServerFile());
      if (!summarizerFile.exists()) {
        throw new SiteConfigException(
            "Referenced summarizer-llm-server file not found: " + summarizerFile.getAbsolutePath());
      }
      ingestion.setSummarizerLlmServer(LlmClientConfigLoader.load(summarizerFile));
    }
  }

}
