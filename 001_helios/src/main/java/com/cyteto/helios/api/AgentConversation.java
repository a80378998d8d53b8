package com.cyteto.helios.api;

import com.cyteto.helios.config.HeliosRuntimeConfig;
import com.cyteto.helios.llm.Message;
import com.cyteto.helios.llmclient.ChatResponse;
import com.cyteto.helios.llmclient.LlmClient;
import com.cyteto.helios.llmclient.LlmClientConfig;
import com.cyteto.helios.llmclient.LlmClientFactory;
import com.cyteto.helios.llmclient.TokenUsage;
import com.cyteto.helios.llmclient.ToolChatClient;
import com.cyteto.helios.llmclient.ToolChatMessage;
import com.cyteto.helios.llmclient.ToolChatResponse;
import com.cyteto.helios.llmclient.ToolDefinition;
import com.cyteto.helios.pack.HeliosPackLoader;
import com.cyteto.helios.site.SiteConfig;
import com.cyteto.helios.site.SiteConfigException;
import com.cyteto.helios.site.ToolConfig;
import com.cyteto.helios.site.ToolProtocol;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Agent conversation connected to a Helios Pack.
 *
 * A planner LLM decides per question how to answer it: RAG search, direct
 * answer, clarification, summarizing, comparing, translating or a tool loop.
 * When a RAG action is chosen, the RAG sources are returned with the answer.
 */
public class AgentConversation {

    private static final Logger log = LogManager.getLogger(AgentConversation.class);

    /** Context window used for actions that gather broad content (SUMMARIZE, GENERATE). */
    private static final int BROAD_CONTEXT_WINDOW = 15;

    private final HeliosRuntimeConfig config;
    private final SiteConfig siteConfig;
    private final boolean verbose;
    private final boolean denseOnly;
    private final Conversation conversation;

    /** Optional filter for document-level context control. */
    private ContextFilter contextFilter;

    // Agent conversation memory
    private final List<Message> agentHistory = new ArrayList<>();

    // Progress callback
    private ProgressTracker progressTracker;

    // LLM request counter within the current question (set in ask(), read by conversation.setLogContext())
    private final java.util.concurrent.atomic.AtomicInteger llmRequestSeq = new java.util.concurrent.atomic.AtomicInteger(1);

    // LLM log sequence numbers
    private int conversationId = 1;
    private int questionId = 0; // incremented at the start of each ask()

    // Tools available to this agent
    private final List<Tool> tools = new ArrayList<>();

    // Per-tool documentation from the optional "## Tools" pack section (usage
    // instructions, descriptions); keyed by tool name.
    private final Map<String, ToolConfig> toolDocs = new java.util.LinkedHashMap<>();

    // Optional provider for dynamic per-request domain knowledge
    private DomainKnowledgeProvider domainKnowledgeProvider;

    /** Domain knowledge assembled for the current ask() call (base + dynamic provider output). */
    private String currentDomainKnowledge;

    /**
     * Base tool context — seed for every ask() call. Entries missing from the
     * per-call context are copied from here.
     */
    private final ToolContext baseContext = new ToolContext();

    /**
     * The tool context of the current ask() call. Set at the start of ask().
     * Used by prompt builders that do not receive an explicit ToolContext parameter.
     */
    private ToolContext currentToolContext;

    /**
     * Registers a tool that this agent can call during the tool-call loop.
     *
     * @param tool the tool to register
     * @return this instance for method chaining
     */
    public AgentConversation registerTool(Tool tool) {
        tools.add(tool);
        return this;
    }

    /**
     * Returns the base tool context — the seed for every ask() call.
     *
     * @return the base ToolContext (never null)
     */
    public ToolContext getBaseContext() {
        return baseContext;
    }

    /**
     * Creates an AgentConversation from a single .helios file and two LLM configs.
     *
     * @param heliosFile  .helios file
     * @param chatLlm     LLM config for RAG answers and summarization
     * @param plannerLlm  LLM config for agent decisions
     */
    public static AgentConversation fromHelios(
            File heliosFile,
            LlmClientConfig chatLlm,
            LlmClientConfig plannerLlm) throws IOException, SiteConfigException {
        return fromHelios(heliosFile, chatLlm, plannerLlm, new HeliosRuntimeConfig());
    }

    public static AgentConversation fromHelios(
            File heliosFile,
            LlmClientConfig chatLlm,
            LlmClientConfig plannerLlm,
            HeliosRuntimeConfig config) throws IOException, SiteConfigException {

        SiteConfig siteConfig = HeliosPackLoader.load(heliosFile, config);

        // Apply separate LLM configs to chat config
        siteConfig.getChat().setSimpleChatServer(chatLlm);
        siteConfig.getChat().setPowerfulAgentServer(plannerLlm);

        return new AgentConversation(config, siteConfig, false, false);
    }

    /**
     * Creates an AgentConversation from a SiteConfig and runtime options.
     *
     * @param config     runtime configuration
     * @param siteConfig site configuration
     * @param verbose    enable verbose output
     * @param denseOnly  use dense-only retrieval
     */
    public AgentConversation(
            HeliosRuntimeConfig config,
            SiteConfig siteConfig,
            boolean verbose,
            boolean denseOnly) {
        this(config, siteConfig, verbose, denseOnly, null);
    }

    /**
     * Creates an AgentConversation with a progress tracker.
     *
     * @param config          runtime configuration
     * @param siteConfig      site configuration
     * @param verbose         enable verbose output
     * @param denseOnly       use dense-only retrieval
     * @param progressTracker real-time progress reporter (nullable)
     */
    public AgentConversation(
            HeliosRuntimeConfig config,
            SiteConfig siteConfig,
            boolean verbose,
            boolean denseOnly,
            ProgressTracker progressTracker) {
        this.config = config;
        this.siteConfig = siteConfig;
        this.verbose = verbose;
        this.denseOnly = denseOnly;
        this.progressTracker = progressTracker;

        // The inner conversation shares the same config, site and tracker objects.
        this.conversation = new Conversation(config, siteConfig, verbose, denseOnly, progressTracker);

        // Always register the built-in sentinel tool
        tools.add(new DoneTool());

        // Load optional external tool provider
        loadToolProvider();

        // Initialize LLM log sequence — scans existing files to continue numbering
        initConversationId();
    }

    /**
     * Sets the progress tracker. Can be called after construction.
     */
    public void setProgressTracker(ProgressTracker progressTracker) {
        this.progressTracker = progressTracker;
        this.conversation.setProgressTracker(progressTracker);
    }

    /**
     * Sets the context filter for document-level context control.
     */
    public void setContextFilter(ContextFilter contextFilter) {
        this.contextFilter = contextFilter;
        this.conversation.setContextFilter(contextFilter);
    }

    // ---- Lazy LLM clients ------------------------------------------------

    private LlmClient plannerLlm;
    private ToolChatClient toolChatClient;

    private LlmClient getPlannerLlm() {
        if (plannerLlm == null) {
            plannerLlm = LlmClientFactory.create(siteConfig.getPowerfulAgentServer());
        }
        return plannerLlm;
    }

    // ---- Agent prompts ---------------------------------------------------

    /**
     * Builds the planner system prompt.
     * If tools are registered, adds the tool-call action to the decision space.
     */
    private String buildPlannerSystemPrompt() {
        // The current context section is appended after the planner prompt, so contextSection
        // needs currentToolContext already set.
        return PromptBuilder.buildPlannerPrompt(siteConfig, buildToolSection()) + contextSection();
    }

    /**
     * Builds the tool-choice catalog — the first half of the two-stage tool
     * invocation: the planner names a tool, and only then is that one tool's
     * full signature put in front of it.
     */
    private String buildToolSection() {
        if (!hasTools()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("- TOOL_CALL — the question needs one of the tools below\n");
        appendToolChoiceSection(sb, tools, toolDocs);
        return sb.toString();
    }

    /** Whether a tool other than the built-in done is registered. */
    private boolean hasTools() {
        return tools.stream().anyMatch(tool -> !"done".equals(tool.getName()));
    }

    /** How much of a tool the planner is shown for one turn. */
    enum ToolDetail {
        /** Name and description; enough to choose between tools. */
        SHORT,
        /** Name, description and each parameter with its type and description. */
        FULL
    }

    /**
     * What a tool needs from the context to be called, and what calling it
     * puts into the context. Empty when neither is known.
     *
     * <p>Both are reported by the tool itself, so the planner can see which
     * tool has to be called first before it tries one that cannot be used yet.
     */
    static String contextMarker(Tool tool) {
        // A consumed type with a parameter of the same name can come from the
        // context or from that parameter; any other type only from the context.
        List<String> fromContextOnly = new ArrayList<>();
        List<String> fromEither = new ArrayList<>();
        for (String type : nonBlank(tool.getConsumedContextTypes())) {
            // The match ignores case. The marker then shows the parameter's own spelling, so the
            // model writes the name the tool declares.
            String param = parameterNamed(tool, type);
            if (param == null) {
                fromContextOnly.add(type);
            } else {
                fromEither.add(type);
            }
        }
        String puts = join(nonBlank(tool.getProducedContextTypes()));
        if (fromContextOnly.isEmpty() && fromEither.isEmpty() && puts.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(" [");
        if (!fromContextOnly.isEmpty()) {
            sb.append("needs ").append(join(fromContextOnly)).append(" in the context");
        }
        for (String type : fromEither) {
            // " [" is two characters, so a longer builder means a clause is already written and
            // needs a separator. A full marker looks like " [needs a in the context; needs b - in
            // the context or in "b"; puts c into the context]".
            if (sb.length() > 2) {
                sb.append("; ");
            }
            sb.append("needs ").append(type).append(" - in the context or in \"")
                    .append(parameterNamed(tool, type)).append("\"");
        }
        if (!puts.isEmpty()) {
            if (sb.length() > 2) {
                sb.append("; ");
            }
            sb.append("puts ").append(puts).append(" into the context");
        }
        return sb.append("]").toString();
    }

    /**
     * The parameter a type can be supplied through (matched by name,
     * ignoring case), or null.
     */
    private static String parameterNamed(Tool tool, String type) {
        List<ToolParam> params = tool.getParameters();
        if (params == null) {
            return null;
        }
        for (ToolParam param : params) {
            if (param != null && param.getName() != null
                    && param.getName().equalsIgnoreCase(type)) {
                return param.getName();
            }
        }
        return null;
    }

    private static List<String> nonBlank(List<String> types) {
        List<String> result = new ArrayList<>();
        if (types == null) {
            return result;
        }
        for (String type : types) {
            if (type != null && !type.isBlank()) {
                result.add(type);
            }
        }
        return result;
    }

    private static String join(List<String> types) {
        StringBuilder sb = new StringBuilder();
        for (String type : types) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(type);
        }
        return sb.toString();
    }

    static void appendContextRequirementHint(StringBuilder sb, List<Tool> tools) {
        boolean any = false;
        for (Tool tool : tools) {
            // The hint is added only when at least one tool consumes a context type. Produced
            // types alone do not trigger it.
            if (!nonBlank(tool.getConsumedContextTypes()).isEmpty()) {
                any = true;
                break;
            }
        }
        if (!any) {
            return;
        }
        sb.append("\nA tool marked [needs ...] cannot be called until the context holds what it names.\n");
        sb.append("If something it needs is missing and the marker names a parameter for it, ask the user\n");
        sb.append("for it and pass it in that parameter. If the marker names no parameter for it, call the\n");
        sb.append("tool that puts it into the context first.\n");
    }

    /**
     * Appends the tool choice block to a planner prompt: the tool names with
     * their descriptions and the TOOL_INFO format.
     */
    static void appendToolChoiceSection(StringBuilder sb, List<Tool> tools,
            Map<String, ToolConfig> toolDocs) {
        sb.append("\nAvailable tools:\n");
        appendToolList(sb, tools, ToolDetail.SHORT, toolDocs);
        appendContextRequirementHint(sb, tools);
        // The choice stage shows no parameters. The model must ask with TOOL_INFO first and write
        // the call in the detail stage.
        sb.append("\nDo NOT write a tool call here - you have not been shown any tool's parameters yet.\n");
        sb.append("To use a tool, output exactly this one line:\n");
        sb.append("TOOL_INFO: <tool name>\n");
        sb.append("The next message documents that tool in full, and you write the call there.\n");
    }

    /**
     * Appends the detail block for one tool: its full signature, its
     * instructions, the call format, and the names of the other tools so the
     * model can redirect instead of calling the wrong one.
     */
    static void appendToolDetailSection(StringBuilder sb, Tool tool,
            Map<String, ToolConfig> toolDocs, List<Tool> allTools) {
        sb.append("\nThe tool you asked about:\n");
        appendToolList(sb, Collections.singletonList(tool), ToolDetail.FULL, toolDocs);
        String instructions = toolInstructions(tool, toolDocs);
        if (!instructions.isEmpty()) {
            sb.append("\nHow to use ").append(tool.getName()).append(":\n").append(instructions);
        }
        appendCallFormat(sb, "Call it using", Collections.singletonList(tool));

        // The way out: the other tools by name, reachable via TOOL_INFO.
        StringBuilder names = new StringBuilder();
        for (Tool other : allTools) {
            // This compares by identity, so only the other registered objects are listed. With one
            // tool, the way-out text is left out entirely.
            if (other == tool) {
                continue;
            }
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(other.getName());
        }
        if (names.length() > 0) {
            sb.append("\nIf this turns out to be the wrong tool, or it needs something that is not in the\n");
            sb.append("context yet, do not call it: output TOOL_INFO: <tool name> for the tool you need first.\n");
            sb.append("The other tools are: ").append(names).append("\n");
        }
    }

    /**
     * The usage instructions for a tool from the Pack documentation, or an
     * empty string if there are none.
     */
    static String toolInstructions(Tool tool, Map<String, ToolConfig> toolDocs) {
        // toolDocs is keyed by exact tool name.
        ToolConfig doc = toolDocs.get(tool.getName());
        if (doc == null || doc.getInstructions() == null || doc.getInstructions().isBlank()) {
            return "";
        }
        return doc.getInstructions().trim() + "\n";
    }

    /** Prefix of the line with which the planner asks for a tool's documentation. */
    static final String TOOL_INFO_PREFIX = "TOOL_INFO:";

    /** How often the tool documentation step may redirect to another tool. */
    private static final int MAX_INFO_HOPS = 2;

    /**
     * Reads the tool the planner wants documentation of.
     *
     * @return the tool name, or null if none was requested
     */
    static String parseToolInfoRequest(String text) {
        if (text == null) {
            return null;
        }
        for (String line : text.split("\n")) {
            String trimmed = line.trim();
            // The prefix is matched ignoring case. The first TOOL_INFO line whose name is not
            // empty after cleanup wins.
            if (!trimmed.regionMatches(true, 0, TOOL_INFO_PREFIX, 0, TOOL_INFO_PREFIX.length())) {
                continue;
            }
            String name = trimmed.substring(TOOL_INFO_PREFIX.length()).trim();
            // Models may quote the name, or put punctuation after it.
            name = name.replaceAll("^[\"'`*]+", "").replaceAll("[\"'`*.,;:]+$", "").trim();
            if (!name.isEmpty()) {
                return name;
            }
        }
        return null;
    }

    /**
     * Appends the TOOL_CALL format for the tools offered here.
     *
     * <p>The example is a tool that is actually offered, preferring one other
     * than {@code done}.
     */
    static void appendCallFormat(StringBuilder sb, String lead, List<Tool> tools) {
        Tool example = null;
        for (Tool tool : tools) {
            if (!"done".equals(tool.getName())) {
                example = tool;
                break;
            }
        }
        if (example == null && !tools.isEmpty()) {
            example = tools.get(0);
        }
        sb.append("\n").append(lead)
                .append(" EXACTLY this format — every parameter on its own PARAM: line:\n");
        sb.append("TOOL_CALL\n");
        if (example != null) {
            sb.append("FUNCTION: ").append(example.getName()).append("\n");
            List<ToolParam> params = example.getParameters();
            // At most the first two parameters appear in the example. If every offered tool is
            // done, done itself becomes the example.
            for (int i = 0; i < params.size() && i < 2; i++) {
                sb.append("PARAM: ").append(params.get(i).getName()).append("=<value>\n");
            }
        }
        sb.append("END_TOOL_CALL\n");
        sb.append("IMPORTANT: Every parameter MUST start with \"PARAM: \". Never write bare key=value lines.\n");
        sb.append("IMPORTANT: Each PARAM: line must contain only the key=value — no comments, reasoning, or extra text on the same line.\n");
        sb.append("IMPORTANT: Always end a tool call block with END_TOOL_CALL on its own line. Do not write anything after a PARAM: line until END_TOOL_CALL.\n");
    }

    /** Prefix that marks a tool result as a failure. */
    static final String TOOL_ERROR_PREFIX = "Error:";

    /**
     * One tool result or note in the render, with its failure decided when
     * the result was produced.
     */
    static final class ToolResultEntry {
        final String toolName;
        final String text;
        final boolean failed;

        ToolResultEntry(String toolName, String text) {
            this.toolName = toolName;
            this.text = text;
            // Only a result whose trimmed text starts with "Error:" (case-sensitive) counts as a
            // failure. A null text never does.
            this.failed = text != null && text.trim().startsWith(TOOL_ERROR_PREFIX);
        }
    }

    /**
     * Adds a tool result to the render. A successful result removes earlier
     * failures of the same tool; a tool that never succeeds keeps showing
     * its failure.
     */
    static void addToolResult(List<ToolResultEntry> entries, String toolName, String result) {
        ToolResultEntry entry = new ToolResultEntry(toolName, result);
        // Notes (null tool name) never remove anything, and failures never remove earlier entries.
        // Repeated failures of one tool all stay until that tool succeeds once.
        if (toolName != null && !entry.failed) {
            java.util.Iterator<ToolResultEntry> it = entries.iterator();
            while (it.hasNext()) {
                ToolResultEntry earlier = it.next();
                if (earlier.failed && toolName.equals(earlier.toolName)) {
                    it.remove();
                }
            }
        }
        entries.add(entry);
    }

    /** Renders the tool results the LLM sees. */
    static String renderToolResults(List<ToolResultEntry> entries) {
        StringBuilder sb = new StringBuilder();
        for (ToolResultEntry entry : entries) {
            // Notes are rendered as bare text, without the Tool/Result labels.
            if (entry.toolName == null) {
                sb.append(entry.text).append("\n\n");
                continue;
            }
            sb.append("Tool: ").append(entry.toolName).append("\n");
            sb.append("Result: ").append(entry.text).append("\n\n");
        }
        return sb.toString();
    }

    /**
     * Appends a full rendering of the given tools, without Pack documentation.
     */
    static void appendToolList(StringBuilder sb, List<Tool> tools) {
        appendToolList(sb, tools, ToolDetail.FULL, Collections.emptyMap());
    }

    /**
     * Appends a rendering of the given tools: name, parameter names,
     * description and — at {@link ToolDetail#FULL} — each parameter with its
     * type and description.
     */
    static void appendToolList(StringBuilder sb, List<Tool> tools, ToolDetail detail,
            Map<String, ToolConfig> toolDocs) {
        for (Tool tool : tools) {
            sb.append("- ").append(tool.getName()).append("(");
            List<ToolParam> params = tool.getParameters();
            for (int i = 0; i < params.size(); i++) {
                if (i > 0) sb.append(", ");
                sb.append(params.get(i).getName());
            }
            sb.append(")").append(contextMarker(tool)).append(": ")
                    .append(description(tool, toolDocs)).append("\n");
            if (detail == ToolDetail.FULL) {
                for (ToolParam param : params) {
                    sb.append("  - ").append(param.getName())
                            .append(" (").append(param.getType().name()).append(")")
                            .append(": ").append(param.getDescription()).append("\n");
                }
            }
        }
    }

    /**
     * The description a planner should see. The prose from the Pack's
     * {@code ## Tools} section replaces the one the tool reports.
     */
    private static String description(Tool tool, Map<String, ToolConfig> toolDocs) {
        ToolConfig doc = toolDocs.get(tool.getName());
        // Pack documentation replaces the code description only when it is not blank.
        if (doc != null && doc.getDescription() != null && !doc.getDescription().isBlank()) {
            return doc.getDescription();
        }
        return tool.getDescription();
    }

    /**
     * Builds the system prompt of a tool-choice step in the prompt-parsing
     * tool loop: answer, or name the next tool.
     */
    private String buildToolChoicePrompt() {
        StringBuilder sb = new StringBuilder();
        sb.append("You are answering a user question. The tool results so far are in the message below.\n");
        sb.append("Do exactly ONE of these two things:\n");
        sb.append("  1. Write your complete final answer as plain text, if the results have everything you need.\n");
        sb.append("     Finishing takes no tool - the text you write here is what the user is shown.\n");
        sb.append("  2. Name the ONE tool you want to use next, if something is still missing.\n");
        sb.append("IMPORTANT: Do NOT write intent statements like \"Let me check...\". Answer or name a tool.\n");
        sb.append("IMPORTANT: Do NOT output any action keyword (SEARCH_AND_ANSWER, TOOL_CALL, etc.) as a bare line.\n");
        appendDomainKnowledge(sb);
        appendToolChoiceSection(sb, tools, toolDocs);
        sb.append(contextSection());
        sb.append(PromptBuilder.toolErrorInstruction());
        sb.append(PromptBuilder.artifactInstruction());
        sb.append(PromptBuilder.urlPreservationInstruction());
        return sb.toString();
    }

    /**
     * Builds the system prompt shown after a tool was chosen: that tool in
     * full, and the call format for it.
     */
    private String buildToolDetailPrompt(Tool tool) {
        StringBuilder sb = new StringBuilder();
        sb.append("You asked for the documentation of one tool; it follows.\n");
        sb.append("Write the TOOL_CALL for it now, from its parameters below and the results so far.\n");
        sb.append("IMPORTANT: Call at most ONE tool. Do NOT write intent statements - act immediately.\n");
        appendDomainKnowledge(sb);
        appendToolDetailSection(sb, tool, toolDocs, tools);
        sb.append(contextSection());
        sb.append(PromptBuilder.toolErrorInstruction());
        return sb.toString();
    }

    /** Appends the domain knowledge block to a prompt, if any is available. */
    private void appendDomainKnowledge(StringBuilder sb) {
        String domainKnowledge = getDomainKnowledge();
        if (domainKnowledge != null && !domainKnowledge.isBlank()) {
            sb.append("\nKnowledge base context:\n").append(domainKnowledge).append("\n");
        }
    }

    /**
     * Builds the user message of one tool-loop step: the round counter, the
     * tool results so far, and the user question.
     */
    private String toolLoopMessage(int round, int maxRounds,
                                   List<ToolResultEntry> results, String userQuestion) {
        StringBuilder sb = new StringBuilder();
        // For maxRounds 5: round 0 reads "Round 1 of 5 — 4 round(s) remaining.", and round 4 gives
        // 0 left and the last-round text.
        int roundsLeft = maxRounds - round - 1;
        sb.append("Round ").append(round + 1).append(" of ").append(maxRounds)
                .append(roundsLeft > 0
                        ? " — " + roundsLeft + " round(s) remaining."
                        : " — last round, finish with your final answer.")
                .append("\n\n");
        String rendered = renderToolResults(results);
        if (!rendered.isEmpty()) {
            sb.append("Tool results:\n").append(rendered).append("\n");
        }
        sb.append("User question: ").append(userQuestion);
        return sb.toString();
    }

    private com.cyteto.helios.api.Tool findTool(String name) {
        // Names are compared case-sensitively, and the first registered tool with the name wins.
        for (com.cyteto.helios.api.Tool t : tools) {
            if (t.getName().equals(name)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Builds the synthesis system prompt used after the tool loop and for
     * direct answers without RAG. The prompt explicitly forbids tool calls to
     * prevent the LLM from re-entering the tool loop.
     */
    private String buildSynthesisSystemPrompt() {
        StringBuilder sb = new StringBuilder();
        sb.append("You are answering a user question. Use ONLY the tool results and ");
        sb.append("knowledge base context provided below.\n");
        sb.append("Do NOT call any tools. Provide your final answer directly — no TOOL_CALL blocks.\n");
        String domainKnowledge = getDomainKnowledge();
        if (domainKnowledge != null && !domainKnowledge.isBlank()) {
            sb.append("\nKnowledge base context:\n").append(domainKnowledge).append("\n");
        }
        sb.append(contextSection());
        sb.append(PromptBuilder.toolErrorInstruction());
        sb.append(PromptBuilder.artifactInstruction());
        sb.append(PromptBuilder.urlPreservationInstruction());
        return sb.toString();
    }

    /** Returns the domain knowledge for the current ask() call. */
    private String getDomainKnowledge() {
        return currentDomainKnowledge;
    }

    /** Returns the context section for the current ask() call (may be empty). */
    private String contextSection() {
        return currentToolContext == null ? "" : PromptBuilder.buildContextSection(currentToolContext.getContexts());
    }

    /**
     * Initializes per-request domain knowledge.
     * If a DomainKnowledgeProvider is registered, calls it and appends the result
     * to the static domain knowledge. Otherwise uses the static domain knowledge as-is.
     */
    private void initRequestDomainKnowledge(ToolContext toolContext) {
        String base = siteConfig.getDomainKnowledge();
        if (domainKnowledgeProvider != null) {
            String dynamic = domainKnowledgeProvider.getDomainKnowledge(toolContext);
            if (dynamic != null && !dynamic.isBlank()) {
                // A blank base yields the dynamic text alone. A blank dynamic result leaves the
                // base as is, which may be null.
                currentDomainKnowledge = (base == null || base.isBlank()) ? dynamic : base + "\n\n" + dynamic;
                return;
            }
        }
        currentDomainKnowledge = base;
    }

    private String withDomainKnowledge(String instruction) {
        String domainKnowledge = getDomainKnowledge();
        if (domainKnowledge != null && !domainKnowledge.isBlank()) {
            return domainKnowledge + "\n\n" + instruction;
        }
        return instruction;
    }

    private String buildDirectAnswerSystemPrompt() {
        StringBuilder sb = new StringBuilder();
        sb.append("You are a helpful assistant. Answer the user's question from your own knowledge.\n");
        String domainKnowledge = getDomainKnowledge();
        if (domainKnowledge != null && !domainKnowledge.isBlank()) {
            sb.append("\n").append(domainKnowledge).append("\n");
        }
        sb.append("Answer in the language of the question.\n");
        sb.append(contextSection());
        sb.append(PromptBuilder.artifactInstruction());
        return sb.toString();
    }

    private String buildOutOfScopeSystemPrompt() {
        StringBuilder sb = new StringBuilder();
        sb.append("You are a helpful assistant. The user's question is outside the scope of this knowledge base.\n");
        sb.append("Respond politely and briefly, explaining what topics you can help with.\n");
        sb.append("Do not attempt to answer the out-of-scope question.\n");
        sb.append("Answer in the language of the question.\n");
        String topic = siteConfig.getTopic();
        if (topic != null && !topic.isBlank()) {
            sb.append("This knowledge base covers: ").append(topic).append("\n");
        }
        String domainKnowledge = getDomainKnowledge();
        if (domainKnowledge != null && !domainKnowledge.isBlank()) {
            sb.append("\n").append(domainKnowledge).append("\n");
        }
        return sb.toString();
    }

    // ---- Main API --------------------------------------------------------

    /**
     * Asks a question. The agent decides how to answer it.
     *
     * @param question the user's question
     * @return the agent's answer
     */
    public AgentAnswer ask(String question) {
        return ask(question, new ToolContext(), Collections.emptyList());
    }

    /**
     * Asks a question with file attachments.
     *
     * @param question the user's question
     * @param files    files to attach for this turn; may be empty
     * @return the agent's answer
     */
    public AgentAnswer ask(String question, List<File> files) {
        return ask(question, new ToolContext(), files);
    }

    /**
     * Asks a question with caller-supplied meta-context.
     *
     * <p>The meta-context is the starting point for every tool execution
     * during this ask() call. Tools may further populate context via
     * {@link ToolContext#set}.
     *
     * @param question    the user's question
     * @param toolContext caller-supplied meta-context
     * @return the agent's answer
     */
    public AgentAnswer ask(String question, ToolContext toolContext) {
        return ask(question, toolContext, Collections.emptyList());
    }

    /**
     * Asks a question with caller-supplied meta-context and file attachments.
     *
     * @param question    the user's question
     * @param toolContext caller-supplied meta-context
     * @param files       files to attach for this turn; may be empty
     * @return the agent's answer
     */
    public AgentAnswer ask(String question, ToolContext toolContext, List<File> files) {
        if (toolContext == null) {
            toolContext = new ToolContext();
        }

        // Base context contents are the defaults; per-call entries win.
        baseContext.getChatContexts();
        toolContext.addMissing(baseContext);

        List<String> attachmentWarnings = new ArrayList<>();
        String userQuestion = Attachments.append(question, files, config, verbose, attachmentWarnings);

        // System-set context entries override anything the caller put there.
        toolContext.set("siteName", siteConfig.getName());
        toolContext.set("question", userQuestion);

        // Start a new question in the LLM log and propagate to inner conversation
        questionId++;
        llmRequestSeq.set(1);
        conversation.setLogContext(conversationId, questionId, llmRequestSeq);

        // Prompt builders read currentDomainKnowledge and currentToolContext from fields, so both
        // must be set before the first prompt is built.
        initRequestDomainKnowledge(toolContext);
        currentToolContext = toolContext;

        TokenUsage totalUsage = null;
        try {
            if (progressTracker != null) progressTracker.step("Planning action");
            String plannerSystemPrompt = buildPlannerSystemPrompt();
            ChatResponse plannerChatResponse = plannerChat("plan", plannerSystemPrompt,
                    agentHistory, userQuestion);
            totalUsage = accum(totalUsage, plannerChatResponse.getTokenUsage());
            String plannerResponse = plannerChatResponse.getText();
            if (verbose) log.info("Planner response: " + plannerResponse);

            String thinking = extractThinking(plannerResponse);
            // Strip <think>...</think> from response before parsing
            String afterThink = expandCompactToolCall(removeThinkingBlock(plannerResponse).trim());
            String action = parseAction(afterThink);
            // A request for a tool's documentation routes to the tool loop.
            if (parseToolInfoRequest(afterThink) != null) {
                action = "TOOL_CALL";
            }
            // A non-RAG site with tools whose planner returned nothing is routed
            // to the tool loop instead of the default search action.
            if (afterThink.isBlank() && hasTools() && !siteConfig.isUseRag()) {
                log.warn("Plan stage returned empty — redirecting to TOOL_CALL");
                action = "TOOL_CALL";
            }
            log.info("Agent action: " + action);

            String finalText;
            List<String> sources = Collections.emptyList();

            List<ToolResultEntry> toolResults = new ArrayList<>();

            switch (action) {
                case "ANSWER_DIRECT": {
                    ChatResponse directAnswerResponse = plannerChat("answer-direct",
                            buildDirectAnswerSystemPrompt(),
                            agentHistory, userQuestion);
                    totalUsage = accum(totalUsage, directAnswerResponse.getTokenUsage());
                    finalText = directAnswerResponse.getText();
                    break;
                }

                case "SEARCH_AND_ANSWER": {
                    if (siteConfig.isUseRag()) {
                        // The inner conversation gets the raw question and the files, not the
                        // question with attachment text appended.
                        Answer ragAnswer = conversation.ask(question, files);
                        finalText = ragAnswer.getText();
                        sources = ragAnswer.getSources();
                    } else {
                        log.warn("SEARCH_AND_ANSWER chosen but use-rag=false — answering directly from domain-knowledge");
                        // This call is stateless; the agent history is not sent.
                        ChatResponse directResponse = plannerChat("direct", buildSynthesisSystemPrompt(),
                                userQuestion);
                        totalUsage = accum(totalUsage, directResponse.getTokenUsage());
                        finalText = directResponse.getText();
                    }
                    break;
                }

                case "SEARCH_ITERATIVE": {
                    List<String> subQueries = parseQueries(afterThink);
                    if (subQueries.isEmpty()) {
                        // Fallback: single search
                        Answer ragAnswer = conversation.ask(question, files);
                        finalText = ragAnswer.getText();
                        sources = ragAnswer.getSources();
                    } else {
                        // Sequential sub-searches with temporary Conversations (no shared history)
                        List<String> allSources = new ArrayList<>();
                        StringBuilder subAnswers = new StringBuilder();
                        for (String subQuery : subQueries) {
                            // Each sub-query runs in a fresh Conversation, so sub-searches neither
                            // see nor add to the main history. close failures are ignored.
                            Conversation tempConv = new Conversation(config, siteConfig, verbose, denseOnly);
                            tempConv.setContextFilter(contextFilter);
                            try {
                                Answer subAnswer = tempConv.ask(subQuery);
                                subAnswers.append("Sub-question: ").append(subQuery).append("\n");
                                subAnswers.append("Answer: ").append(subAnswer.getText()).append("\n\n");
                                allSources.addAll(subAnswer.getSources());
                            } finally {
                                try { tempConv.close(); } catch (IOException ignored) {}
                            }
                        }
                        // Synthesize sub-answers
                        String synthesisPrompt = withDomainKnowledge(
                                "Based on the following answers to sub-questions, provide a comprehensive answer " +
                                "to the original question: " + userQuestion);
                        ChatResponse iterativeSynthesisResponse = plannerChat("search-iterative-synthesis", synthesisPrompt,
                                subAnswers.toString());
                        totalUsage = accum(totalUsage, iterativeSynthesisResponse.getTokenUsage());
                        finalText = iterativeSynthesisResponse.getText();
                        // Union of deduplicated sources (preserves insertion order)
                        sources = new ArrayList<>(new LinkedHashSet<>(allSources));
                    }
                    break;
                }

                case "ASK_CLARIFICATION": {
                    String clarificationQuestion = parseClarificationQuestion(afterThink);
                    // An empty QUESTION: value falls back to a generic request to clarify.
                    finalText = clarificationQuestion.isEmpty()
                            ? "Could you please clarify your question?"
                            : clarificationQuestion;
                    break;
                }

                case "OUT_OF_SCOPE": {
                    ChatResponse outOfScopeResponse = plannerChat("out-of-scope",
                            buildOutOfScopeSystemPrompt(),
                            question);
                    totalUsage = accum(totalUsage, outOfScopeResponse.getTokenUsage());
                    finalText = outOfScopeResponse.getText();
                    break;
                }

                case "SUMMARIZE": {
                    String topic = parseSingleParam(afterThink, "TOPIC:");
                    String searchQuestion = topic.isEmpty() ? question : topic;

                    // Increase contextWindow to gather as much content as possible
                    int savedContextWindow = config.getContextWindow();
                    config.setContextWindow(BROAD_CONTEXT_WINDOW);
                    try {
                        Answer ragAnswer = conversation.ask(searchQuestion, files);
                        ChatResponse summaryResponse = plannerChat("summarize",
                                withDomainKnowledge("Summarize the following information in a clear, concise way."),
                                ragAnswer.getText());
                        totalUsage = accum(totalUsage, summaryResponse.getTokenUsage());
                        finalText = summaryResponse.getText();
                        sources = ragAnswer.getSources();
                    } finally {
                        config.setContextWindow(savedContextWindow);
                    }
                    break;
                }

                case "CHITCHAT": {
                    String chitchatSystem = "You are a helpful assistant. "
                            + "Respond in a friendly, concise way. "
                            + "If asked what you can do, mention that you can search and answer questions about the knowledge base.";
                    // Chitchat sends the raw question but does keep the history.
                    ChatResponse chitchatResponse = plannerChat("chitchat", chitchatSystem, agentHistory, question);
                    totalUsage = accum(totalUsage, chitchatResponse.getTokenUsage());
                    finalText = chitchatResponse.getText();
                    break;
                }

                case "COMPARE": {
                    List<String> entities = parseListParam(afterThink, "ENTITIES:");
                    if (entities.isEmpty()) {
                        // Fallback: single search
                        Answer ragAnswer = conversation.ask(question, files);
                        finalText = ragAnswer.getText();
                        sources = ragAnswer.getSources();
                    } else {
                        // Search each entity individually
                        List<String> allSources = new ArrayList<>();
                        StringBuilder entityAnswers = new StringBuilder();
                        for (String entity : entities) {
                            Conversation tempConv = new Conversation(config, siteConfig, verbose, denseOnly);
                            tempConv.setContextFilter(contextFilter);
                            try {
                                Answer subAnswer = tempConv.ask(entity);
                                entityAnswers.append("### ").append(entity).append("\n");
                                entityAnswers.append(subAnswer.getText()).append("\n\n");
                                allSources.addAll(subAnswer.getSources());
                            } finally {
                                try { tempConv.close(); } catch (IOException ignored) {}
                            }
                        }
                        String comparePrompt = withDomainKnowledge(
                                "Compare the following entities side by side in a structured way, "
                                + "highlighting similarities and differences. Original question: " + question);
                        ChatResponse compareResponse = plannerChat("compare", comparePrompt, entityAnswers.toString());
                        totalUsage = accum(totalUsage, compareResponse.getTokenUsage());
                        finalText = compareResponse.getText();
                        sources = new ArrayList<>(new LinkedHashSet<>(allSources));
                    }
                    break;
                }

                case "GENERATE": {
                    String task = parseSingleParam(afterThink, "TASK:");
                    String searchQuestion = task.isEmpty() ? question : task;
                    int savedContextWindow = config.getContextWindow();
                    config.setContextWindow(BROAD_CONTEXT_WINDOW);
                    try {
                        Answer ragAnswer = conversation.ask(searchQuestion, files);
                        String generatePrompt = withDomainKnowledge(
                                "Using the following knowledge base content as context, fulfill this request: "
                                + userQuestion);
                        ChatResponse generateResponse = plannerChat("generate", generatePrompt, ragAnswer.getText());
                        totalUsage = accum(totalUsage, generateResponse.getTokenUsage());
                        finalText = generateResponse.getText();
                        sources = ragAnswer.getSources();
                    } finally {
                        config.setContextWindow(savedContextWindow);
                    }
                    break;
                }

                case "TRANSLATE": {
                    String language = parseSingleParam(afterThink, "LANGUAGE:");
                    // Use dense-only search for content-based retrieval
                    Conversation denseConv = new Conversation(config, siteConfig, verbose, true);
                    denseConv.setContextFilter(contextFilter);
                    try {
                        Answer ragAnswer = denseConv.ask(question, files);
                        // An empty LANGUAGE: value leaves the target to the model.
                        String translateTarget = language.isEmpty() ? "the user's language" : language;
                        String translatePrompt =
                                "Translate the following text into " + translateTarget
                                + ". Output only the translation, nothing else.";
                        ChatResponse translateResponse = plannerChat("translate", translatePrompt, ragAnswer.getText());
                        totalUsage = accum(totalUsage, translateResponse.getTokenUsage());
                        finalText = translateResponse.getText();
                        sources = ragAnswer.getSources();
                    } finally {
                        try {
                            denseConv.close();
                        } catch (IOException ignored) {
                        }
                    }
                    break;
                }

                case "TOOL_CALL": {
                    if (progressTracker != null) progressTracker.step("Executing tool");
                    finalText = null;

                    // Under NATIVE the model is given the tools as API definitions and
                    // writes the call itself. Otherwise the prompt-parsing loop below
                    // leads it from the tool choice to the chosen tool's documentation
                    // and from there to the call.
                    if (siteConfig.getToolProtocol() == ToolProtocol.NATIVE) {
                        // The tool the planner asked about, if any, is handed to the loop.
                        String routedTool = parseToolInfoRequest(afterThink);
                        // Only the name from a planner TOOL_INFO line is passed on. Without one,
                        // the native loop starts with no documented tool.
                        NativeToolLoop.Result nativeResult =
                                runNativeToolLoop(userQuestion,
                                        routedTool == null
                                                ? Collections.emptyList()
                                                : Collections.singletonList(routedTool),
                                        toolContext, toolResults);
                        totalUsage = accum(totalUsage, nativeResult.usage);
                        finalText = nativeResult.finalText;
                    } else {
                        String currentAfterThink = afterThink;
                        String pendingToolName = parseToolInfoRequest(afterThink);
                        finalText = null;

                        int maxRounds = siteConfig.getMaxToolRounds();
                        // Every round normally costs three steps: a tool-choice step that names a
                        // tool, a detail step that writes the call, and the step that runs it.
                        // Redirects and notes about unknown tools take steps without advancing the
                        // round, so this step cap bounds the loop. With maxRounds 5 that gives 5 *
                        // 3 + 4 = 19 steps.
                        int maxSteps = maxRounds * 3 + 4;
                        int infoHops = 0;
                        int round = 0;

                        // Tracks results for identical (functionName + params) calls — a model
                        // that repeats a call with the same parameters gets the cached result.
                        java.util.LinkedHashMap<String, String> calledToolResults =
                                new java.util.LinkedHashMap<>();

                        for (int step = 0; step < maxSteps && round < maxRounds; step++) {
                            List<Map.Entry<String, Map<String, String>>> calls = parseAllToolCalls(currentAfterThink);
                            // On the first iteration this holds only the planner's response. A
                            // TOOL_CALL block the planner wrote directly is executed without the
                            // choice and detail steps.
                            if (calls.isEmpty()) {
                                // Continue conversation and prompt LLM
                                String message = toolLoopMessage(round, maxRounds, toolResults, userQuestion);

                                // The tool named on the previous step, if any, is documented
                                // in this step only.
                                Tool wanted = pendingToolName == null ? null : findTool(pendingToolName);
                                if (pendingToolName != null && wanted == null) {
                                    log.warn("LLM asked for documentation of unknown tool '{}'", pendingToolName);
                                    addToolResult(toolResults, null,
                                            "There is no tool called '" + pendingToolName + "'. "
                                                    + "Choose one of the tools listed above.");
                                    pendingToolName = null;
                                    // The note about the unknown tool is shown in the next step's
                                    // message. No LLM call is made here, but the step still counts
                                    // against maxSteps. Because pendingToolName is now null, the
                                    // next step is a tool-choice step.
                                    continue;
                                }
                                pendingToolName = null;

                                ChatResponse stepResponse;
                                if (wanted != null) {
                                    // The detail prompt for the wanted tool is shown in this step
                                    // only, since pendingToolName was already cleared.
                                    if (progressTracker != null) progressTracker.step("Preparing " + wanted.getName());
                                    stepResponse = plannerChat(
                                            "tool-detail-" + wanted.getName(),
                                            buildToolDetailPrompt(wanted),
                                            agentHistory, message);
                                } else {
                                    if (progressTracker != null) progressTracker.step("Choosing tool");
                                    // The round number is part of the log label, so choice steps
                                    // in different rounds log separately.
                                    stepResponse = plannerChat("tool-choice-" + round,
                                            buildToolChoicePrompt(), agentHistory, message);
                                }
                                totalUsage = accum(totalUsage, stepResponse.getTokenUsage());
                                String stepText = stepResponse.getText();
                                // Ending here leaves finalText null, so the synthesis or fallback
                                // call below produces the answer.
                                if (stepText == null || stepText.isBlank()) {
                                    log.warn("Empty response in tool step {} — stopping tool loop", step);
                                    break;
                                }

                                String stepAfterThink = expandCompactToolCall(removeThinkingBlock(stepText).trim());
                                // A step that writes a tool call does not run it here. The text is
                                // kept and parsed at the top of the next iteration, which costs
                                // one more step.
                                if (!parseAllToolCalls(stepAfterThink).isEmpty()) {
                                    currentAfterThink = stepAfterThink;
                                    continue;
                                }

                                // Otherwise this step may name another tool to be documented next.
                                String named = parseToolInfoRequest(stepAfterThink);
                                if (named == null) {
                                    // Prose: it is the final answer and ends the loop.
                                    String plainText = stepAfterThink
                                            .replaceAll("(?m)^ACTION:.*$", "")
                                            .replaceAll("(?m)^TOOL_INFO:.*$", "").trim();
                                    plainText = stripToolCallBlock(plainText);
                                    if (!plainText.isEmpty()) {
                                        finalText = plainText;
                                    }
                                    break;
                                }

                                if (wanted != null) {
                                    // The increment always runs, because it is the first operand.
                                    // The loop gives up when the detail step names its own tool
                                    // again, or when more than MAX_INFO_HOPS (2) redirects happen
                                    // within one round. infoHops is reset only after a tool has
                                    // actually run.
                                    if (++infoHops > MAX_INFO_HOPS || named.equals(wanted.getName())) {
                                        log.warn("Tool documentation kept redirecting ({} -> {}), giving up",
                                                wanted.getName(), named);
                                        break;
                                    }
                                    log.info("Tool {} redirected to {}", wanted.getName(), named);
                                }
                                pendingToolName = named;
                                // Clearing the text makes the next iteration find no calls, so it
                                // prompts with the documentation of pendingToolName.
                                currentAfterThink = "";
                                continue;
                            }

                            if (progressTracker != null) progressTracker.step("Executing tool");
                            // Only the first of several tool calls in one response is executed;
                            // a note in the results tells the model so.
                            if (calls.size() > 1) {
                                log.warn("LLM emitted {} tool calls in one round — executing only the first", calls.size());
                                // This keeps only the first call; the others are dropped. The
                                // warning note goes into the results before the executed call's
                                // result.
                                calls = calls.subList(0, 1);
                                addToolResult(toolResults, null,
                                        "Warning: only the first tool call was executed. "
                                                + "Send each additional tool call in a separate response.");
                            }

                            Map.Entry<String, Map<String, String>> call = calls.get(0);
                            String functionName = call.getKey();
                            Map<String, String> toolParams = call.getValue();

                            com.cyteto.helios.api.Tool tool = findTool(functionName);
                            if (tool != null) {
                                toolParams = sanitizeToolParams(toolParams, tool);
                            }

                            // The done() sentinel is never passed to executeToolCall in this loop.
                            // Its "result" parameter, after sanitizing, becomes the answer and may
                            // be null.
                            if ("done".equals(functionName)) {
                                // The done() sentinel ends the loop with its result as the answer.
                                finalText = toolParams.get("result");
                                log.info("Tool loop ended by done() call");
                                break;
                            }

                            // Results are capped before they enter the render, so every later
                            // prompt sees the capped text.
                            String cappedResult = executeToolCall(
                                    functionName, toolParams, toolContext, calledToolResults);
                            addToolResult(toolResults, functionName, cappedResult);

                            round++;
                            // A tool actually ran, so the redirect budget starts over for the next
                            // round.
                            infoHops = 0;
                            pendingToolName = null;
                            currentAfterThink = "";
                        }  // end tool loop
                    }

                    // Synthesis: combine tool results with RAG context (if RAG is enabled).
                    // Use a system prompt that explicitly prohibits tool calls so the LLM
                    // cannot re-enter the tool loop during synthesis. The history is passed
                    // so the LLM knows whether this is the first answer or a follow-up.

                    String ragContext = siteConfig.isUseRag()
                            ? conversation.retrieveContext(question)
                            : "";
                    if (!ragContext.isEmpty()) {
                        String synthesisSystem = buildSynthesisSystemPrompt();
                        // Tool results come first; RAG content follows as reference only.
                        String synthesisMessage =
                                "Field information from tools:\n"
                                + renderToolResults(toolResults)
                                + "\nSyntax examples from knowledge base:\n" + ragContext
                                + "\nUser question: " + userQuestion;
                        ChatResponse toolSynthesisResponse = plannerChat("synthesis", synthesisSystem,
                                agentHistory, synthesisMessage);
                        totalUsage = accum(totalUsage, toolSynthesisResponse.getTokenUsage());
                        // Thinking and any tool-call blocks are removed, so neither reaches the
                        // user.
                        String synthText = stripToolCallBlock(removeThinkingBlock(toolSynthesisResponse.getText()));
                        if (synthText != null && !synthText.isBlank()) {
                            finalText = synthText;
                        }
                    }

                    // The check is isEmpty, not isBlank, so a whitespace-only answer is kept. A
                    // null answer reaches this point when the loop hit an empty response, ran out
                    // of steps or rounds, gave up on redirects, or done() had no result parameter.
                    if (finalText == null || finalText.isEmpty()) {
                        // Use a system prompt that prohibits tool calls to prevent
                        // the LLM from re-entering the tool loop.
                        String fallbackDomainKnowledge = getDomainKnowledge();
                        StringBuilder fallbackBuilder = new StringBuilder();
                        fallbackBuilder.append("Based on the tool results below, answer the user question.\n");
                        fallbackBuilder.append("Do NOT call any tools. Do NOT output TOOL_CALL blocks. Provide only the final answer.\n");
                        if (fallbackDomainKnowledge != null && !fallbackDomainKnowledge.isBlank()) {
                            fallbackBuilder.append("\n").append(fallbackDomainKnowledge).append("\n");
                        }
                        fallbackBuilder.append(PromptBuilder.urlPreservationInstruction());
                        String fallbackSystem = fallbackBuilder.toString();
                        String fallbackMessage =
                                "Tool results:\n" + renderToolResults(toolResults)
                                + "\nQuestion: " + userQuestion;
                        // Use history so the LLM knows whether this is a follow-up turn.
                        ChatResponse fallbackResponse = plannerChat("fallback", fallbackSystem, agentHistory,
                                fallbackMessage);
                        totalUsage = accum(totalUsage, fallbackResponse.getTokenUsage());
                        finalText = fallbackResponse.getText();
                    }

                    break;
                }

                default: {
                    log.warn("Unknown agent action: " + action + " — falling back to SEARCH_AND_ANSWER");
                    if (siteConfig.isUseRag()) {
                        Answer ragAnswer = conversation.ask(question, files);
                        finalText = ragAnswer.getText();
                        sources = ragAnswer.getSources();
                    } else {
                        // No RAG available — fall back to direct answer using domain knowledge
                        ChatResponse directResponse = plannerChat("unknown-action-direct",
                                buildSynthesisSystemPrompt(),
                                userQuestion);
                        totalUsage = accum(totalUsage, directResponse.getTokenUsage());
                        finalText = directResponse.getText();
                    }
                    break;
                }
            }

            // Linkify URLs, then append the attachment warnings.
            finalText = UrlLinkifier.linkify(finalText);
            finalText = Attachments.withWarnings(finalText, attachmentWarnings);

            // Update agent memory (store the full augmented question so the LLM can
            // reference attached document content in follow-up turns)
            agentHistory.add(Message.user(userQuestion));
            agentHistory.add(Message.assistant(finalText));

            Map<String, String> modelsUsed = buildModelsUsed();

            LlmClientConfig chatCfg = siteConfig.getSimpleChatServer();
            // The provider reported with the answer is that of the simple-chat server, even when
            // only the planner was called.
            String provider = chatCfg != null ? chatCfg.getProvider() : null;
            return new AgentAnswer(thinking, finalText, sources, totalUsage, modelsUsed, provider);

        } catch (StopProgressException e) {
            // A stop request becomes an unchecked exception, and the history is not updated.
            throw new RuntimeException("Agent conversation was stopped by user.", e);
        } catch (IOException e) {
            log.error("Agent error: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Executes a single tool call and returns its (capped) result, consulting
     * and updating the per-turn cache of identical calls. Failures come back
     * as {@link #TOOL_ERROR_PREFIX error} results and are not cached.
     */
    private String executeToolCall(String functionName, Map<String, String> toolParams,
                                   ToolContext toolContext,
                                   Map<String, String> calledToolResults) {
        com.cyteto.helios.api.Tool tool = findTool(functionName);
        // The key relies on the map's toString, and the params map keeps insertion order. The same
        // values given in a different order therefore miss the cache. For example, a call to
        // search with query=a and limit=5 gives the key "search:{query=a, limit=5}".
        String callKey = functionName + ":" + toolParams;
        String toolResult;
        // Only successful executions are stored, so a failed call is retried when repeated. A
        // stored null result still counts as present and comes back as "" below.
        if (calledToolResults.containsKey(callKey)) {
            log.warn("Duplicate tool call — returning cached result: {}", callKey);
            toolResult = calledToolResults.get(callKey);
        } else if (tool != null) {
            try {
                toolResult = tool.execute(toolParams, toolContext);
                calledToolResults.put(callKey, toolResult);
            } catch (Exception e) {
                // A blank exception message falls back to toString, so the error result always
                // names something.
                String message = e.getMessage() == null || e.getMessage().isBlank()
                        ? e.toString() : e.getMessage();
                toolResult = TOOL_ERROR_PREFIX + " " + message;
                log.warn("Tool '{}' failed with params {}: {}",
                        functionName, toolParams, message, e);
            }
        } else {
            toolResult = TOOL_ERROR_PREFIX + " unknown tool '" + functionName + "'";
            log.warn("Unknown tool requested by LLM: " + functionName);
        }
        // A null tool result becomes "" before capping, so callers always get a string.
        if (toolResult == null) {
            toolResult = "";
        }
        int maxChars = siteConfig.getMaxToolResultChars();
        String cappedResult = capToolResult(toolResult, maxChars);
        // A shorter capped string means the cut happened.
        if (cappedResult.length() < toolResult.length()) {
            log.warn("Tool '{}' returned {} characters — truncated to {} for the prompt. "
                            + "Give the tool a result limit so it does not have to be cut off.",
                    functionName, toolResult.length(), maxChars);
        }
        return cappedResult;
    }

    /**
     * Runs the native tool loop, routing its tool calls through
     * {@link #executeToolCall} and reporting progress and LLM calls.
     *
     * @param documentedTools the tool the planner asked about, if any
     */
    private NativeToolLoop.Result runNativeToolLoop(
            String userQuestion,
            List<String> documentedTools,
            com.cyteto.helios.api.ToolContext toolContext,
            List<ToolResultEntry> toolResults)
            throws IOException, StopProgressException {

        // The native loop has its own per-call cache; it is not shared with the prompt-parsing
        // loop.
        Map<String, String> calledToolResults = new java.util.LinkedHashMap<>();

        ToolChatClient client = getToolChatClient();
        NativeToolLoop loop = new NativeToolLoop(client, tools, toolDocs,
                siteConfig.getMaxToolRounds());
        return loop.run(
                this::buildNativeToolPrompt,
                agentHistory,
                userQuestion,
                documentedTools,
                (name, params) -> {
                    String result = executeToolCall(name, params, toolContext, calledToolResults);
                    // Tracked like every other tool result, for synthesis and fallback.
                    addToolResult(toolResults, name, result);
                    return result;
                },
                new NativeToolLoop.Listener() {
                    @Override
                    public void beforeLlmCall(int call) throws StopProgressException {
                        if (progressTracker != null) progressTracker.step("Choosing tool");
                    }

                    @Override
                    public void onLlmCall(String label, String systemPrompt,
                                          List<ToolChatMessage> messages,
                                          List<ToolDefinition> definitions,
                                          ToolChatResponse response,
                                          long answerMs) {
                        writeLlmCallFile(
                                label,
                                client.getModelId(),
                                systemPrompt,
                                Collections.emptyList(),
                                NativeToolLoop.render(messages),
                                definitions,
                                NativeToolLoop.render(response),
                                response.getTokenUsage(),
                                java.time.LocalDateTime.now().minus(
                                        answerMs * 1_000_000L,
                                        java.time.temporal.ChronoUnit.NANOS),
                                answerMs);
                    }

                    @Override
                    public void onToolCall(String toolName) throws StopProgressException {
                        if (progressTracker != null) progressTracker.step("Executing " + toolName);
                    }
                });
    }

    /**
     * Builds the system prompt for a native tool calling round. The model
     * receives the tool signatures as API definitions, so no call format is
     * taught here.
     */
    private String buildNativeToolPrompt() {
        StringBuilder sb = new StringBuilder();
        sb.append("You are answering a user question. Use the tools you are given to get what you need, then\n");
        sb.append("write your complete final answer as plain text - that text is what the user is shown.\n");
        sb.append("Call a tool only while something is still missing; finishing needs no tool.\n");
        sb.append("IMPORTANT: Do NOT write intent statements like \"Let me check...\". Call the tool or answer.\n");
        appendDomainKnowledge(sb);
        appendContextRequirementHint(sb, tools);
        sb.append(contextSection());
        sb.append(PromptBuilder.toolErrorInstruction());
        sb.append(PromptBuilder.artifactInstruction());
        sb.append(PromptBuilder.urlPreservationInstruction());
        return sb.toString();
    }

    private ToolChatClient getToolChatClient() {
        if (toolChatClient == null) {
            toolChatClient = LlmClientFactory.createToolClient(siteConfig.getPowerfulAgentServer());
        }
        return toolChatClient;
    }

    /** Replaces the lazily created native tool client. */
    void setToolChatClient(ToolChatClient toolChatClient) {
        // This replaces the lazily created client, so getToolChatClient no longer creates one.
        this.toolChatClient = toolChatClient;
    }

    /** Replaces the lazily created planner LLM. */
    void setPlannerLlm(LlmClient plannerLlm) {
        // This replaces the lazily created client, so getPlannerLlm no longer creates one.
        this.plannerLlm = plannerLlm;
    }


    /**
     * Resets the agent conversation memory.
     */
    public void clearHistory() {
        agentHistory.clear();
        // Both the agent history and the inner RAG conversation history are cleared.
        conversation.clearHistory();
    }

    /**
     * Returns the agent conversation memory (read-only view).
     */
    public List<Message> getHistory() {
        // The view reflects later turns and clearHistory, but callers cannot change it.
        return Collections.unmodifiableList(agentHistory);
    }

    /**
     * Closes the underlying conversation.
     */
    public void close() throws IOException {
        conversation.close();
    }

    // ---- Helpers ---------------------------------------------------------

    /**
     * Instantiates and registers a {@link ToolProvider} if the site config declares one.
     * The provider class must be on the classpath and must have a no-arg constructor.
     *
     * @throws IllegalArgumentException if the class cannot be found or instantiated
     */
    private void loadToolProvider() {
        String className = siteConfig.getToolProviderClass();
        if (className == null || className.isBlank()) {
            return;
        }
        try {
            Class<?> cls = Class.forName(className);
            // The provider needs a public no-arg constructor. Exceptions from getTools are also
            // reported as a failure to instantiate.
            ToolProvider provider = (ToolProvider) cls.getDeclaredConstructor().newInstance();
            for (Tool tool : provider.getTools()) {
                registerTool(tool);
            }
            log.info("Loaded tool provider '{}' with {} tool(s)", provider.getName(), provider.getTools().size());
            // Tool documentation is collected only here, after the provider's tools are
            // registered. Tools added later through registerTool get no Pack documentation.
            collectToolDocumentation();
            // One provider object may also supply per-request domain knowledge.
            if (provider instanceof DomainKnowledgeProvider) {
                this.domainKnowledgeProvider = (DomainKnowledgeProvider) provider;
                log.info("DomainKnowledgeProvider '{}' registered — will be called per ask()", provider.getName());
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Tool provider class not found: " + className, e);
        } catch (ClassCastException e) {
            // This is caught before the generic handler so a class of the wrong type gets its own
            // message.
            throw new IllegalArgumentException("Class does not implement ToolProvider: " + className, e);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to instantiate tool provider: " + className, e);
        }
    }

    /** Returns the content of the <think>...</think> block, or an empty string. */
    static String extractThinking(String response) {
        // Only the first block is taken. A missing or reversed pair of tags gives "".
        int start = response.indexOf("<think>");
        int end = response.indexOf("</think>");
        if (start >= 0 && end > start) {
            return response.substring(start + "<think>".length(), end).trim();
        }
        return "";
    }

    /** Removes the <think>...</think> block from a response before parsing. */
    static String removeThinkingBlock(String response) {
        // Only the first block is removed. Without a proper pair, the response is returned
        // unchanged.
        int start = response.indexOf("<think>");
        int end = response.indexOf("</think>");
        if (start >= 0 && end > start) {
            String before = response.substring(0, start);
            String after = response.substring(end + "</think>".length());
            return before + after;
        }
        return response;
    }

    /**
     * Normalizes compact tool-call syntax into the standard multi-line form.
     *
     * <p>Some models emit tool calls on a single line instead of the documented
     * multi-line format. For example:
     * <pre>
     * TOOL_CALL FUNCTION: search PARAM: query="ssh" END_TOOL_CALL
     * </pre>
     * instead of:
     * <pre>
     * TOOL_CALL
     * FUNCTION: search
     * PARAM: query="ssh"
     * END_TOOL_CALL
     * </pre>
     *
     * <p>This method inserts newlines before known markers so the downstream
     * parsers work correctly.
     */
    static String expandCompactToolCall(String text) {
        // These are plain text replacements, applied anywhere in the text. " PARAM: " needs a
        // space on both sides, and "TOOL_CALL FUNCTION:" matches only with exactly one space
        // between the two.
        return text
                // "TOOL_CALL FUNCTION: name" → "TOOL_CALL\nFUNCTION: name"
                .replace("TOOL_CALL FUNCTION:", "TOOL_CALL\nFUNCTION:")
                // " PARAM: key=val" → "\nPARAM: key=val"  (space before PARAM:)
                .replace(" PARAM: ", "\nPARAM: ")
                // " END_TOOL_CALL" → "\nEND_TOOL_CALL"
                .replace(" END_TOOL_CALL", "\nEND_TOOL_CALL");
    }

    /**
     * Removes TOOL_CALL...END_TOOL_CALL blocks from text, so that the remaining
     * prose can be used as an answer without leaking tool-call syntax.
     */
    static String stripToolCallBlock(String text) {
        if (text == null) return null;
        // Remove TOOL_CALL...END_TOOL_CALL blocks
        return text.replaceAll("(?s)\\n?TOOL_CALL.*?END_TOOL_CALL", "").trim();
    }

    /** Set of all recognized action keywords that models sometimes emit as bare lines. */
    private static final java.util.Set<String> KNOWN_ACTIONS = new java.util.HashSet<>(
        java.util.Arrays.asList(
            "ANSWER_DIRECT", "SEARCH_AND_ANSWER", "SEARCH_ITERATIVE",
            "ASK_CLARIFICATION", "OUT_OF_SCOPE", "SUMMARIZE", "CHITCHAT",
            "COMPARE", "GENERATE", "TRANSLATE", "TOOL_CALL"
        )
    );

    /**
     * Extracts the action token from the planner response.
     *
     * <p>Two forms are accepted: an {@code ACTION:} prefix, and a known action
     * keyword on its own line. Without either, the default is SEARCH_AND_ANSWER.
     */
    static String parseAction(String text) {
        // The first line with either form wins, and matching is case-sensitive. An ACTION: value
        // is returned without checking, so an unknown word falls to the default branch of ask().
        for (String line : text.split("\\r?\\n")) {
            line = line.trim();
            if (line.startsWith("ACTION:")) {
                return line.substring("ACTION:".length()).trim();
            }
            if (KNOWN_ACTIONS.contains(line)) {
                return line;
            }
        }
        return "SEARCH_AND_ANSWER"; // safe default
    }

    /**
     * Extracts sub-queries from a QUERIES: line (pipe-separated) in the planner response.
     */
    private List<String> parseQueries(String text) {
        return parseListParam(text, "QUERIES:");
    }

    /**
     * Sends a stateless request to the planner LLM.
     */
    private ChatResponse plannerChat(String label, String systemPrompt, String message) throws IOException {
        return plannerChat(label, systemPrompt, Collections.emptyList(), message);
    }

    private ChatResponse plannerChat(String label, String systemPrompt, List<Message> history, String message) throws IOException {
        LocalDateTime requestTime = LocalDateTime.now();
        long startMs = System.currentTimeMillis();
        LlmClient planner = getPlannerLlm();
        // If chat throws, no log files are written for this request.
        ChatResponse response = planner.chat(systemPrompt, history, message);
        long answerMs = System.currentTimeMillis() - startMs;
        // A null tool list marks a request without API tool definitions; the request log then has
        // no TOOLS section.
        writeLlmCallFile(label, planner.getModelId(), systemPrompt, history, message, null, response.getText(),
                response.getTokenUsage(), requestTime, answerMs);
        return response;
    }

    /**
     * Scans the LLM log directory and assigns a new conversation ID.
     * If the number of existing conversations reaches the configured maximum,
     * the oldest half is deleted first.
     */
    private void initConversationId() {
        File logDir = llmLogDir();
        if (logDir == null) return;

        // The limit comes from a system property and defaults to 100. Integer.getInteger also
        // falls back to 100 when the value does not parse.
        int maxConversations = Integer.getInteger("helios.llm.log.max-conversations", 100);

        int maxExisting = 0;
        // The pattern matches only log files named like C0001-Q0002-R0003-request.txt. Characters
        // 1 to 4 hold the conversation number.
        File[] files = logDir.listFiles((dir, name) -> name.matches("C\\d{4}-Q\\d{4}-R\\d{4}-(request|response)\\.txt"));
        if (files != null) {
            java.util.TreeSet<Integer> convNums = new java.util.TreeSet<>();
            for (File f : files) {
                try {
                    int num = Integer.parseInt(f.getName().substring(1, 5));
                    convNums.add(num);
                } catch (NumberFormatException ignored) {}
            }

            if (convNums.size() >= maxConversations) {
                // The TreeSet iterates in ascending order, so the lowest-numbered half is removed.
                // With 101 conversations, 50 are removed and 51 remain.
                int removeCount = convNums.size() / 2;
                java.util.Set<Integer> toRemove = new java.util.HashSet<>();
                java.util.Iterator<Integer> it = convNums.iterator();
                for (int i = 0; i < removeCount; i++) {
                    toRemove.add(it.next());
                }
                // delete files for removed conversations
                File[] allFiles = logDir.listFiles();
                if (allFiles != null) {
                    for (File f : allFiles) {
                        String name = f.getName();
                        if (name.matches("C\\d{4}-Q\\d{4}-R\\d{4}-(request|response)\\.txt")) {
                            try {
                                int num = Integer.parseInt(name.substring(1, 5));
                                if (toRemove.contains(num)) {
                                    f.delete();
                                }
                            } catch (NumberFormatException ignored) {}
                        }
                    }
                }
                convNums.removeAll(toRemove);
                log.info("LLM log cleanup: removed {} conversation(s), {} remaining", removeCount, convNums.size());
            }

            maxExisting = convNums.isEmpty() ? 0 : convNums.last();
        }
        // Only the lowest numbers are deleted, so the new ID is always one past the highest number
        // ever kept. With no logs it is 1.
        conversationId = maxExisting + 1;
    }

    /**
     * Writes the two LLM call files: C{conv}-Q{question}-R{seq}-request.txt and -response.txt.
     *
     * <ul>
     *   <li>Request: PROMPT SIZE + system prompt + tools + conversation history + current message.</li>
     *   <li>Response: answer time + token usage + raw text.</li>
     * </ul>
     */
    private void writeLlmCallFile(String label, String modelId, String systemPrompt,
                                   List<Message> history, String message,
                                   List<ToolDefinition> tools, String response,
                                   TokenUsage usage, LocalDateTime requestTime, long answerMs) {
        File logDir = llmLogDir();
        if (logDir == null) return;

        // The counter is shared with the inner conversation through setLogContext. Requests from
        // both are numbered in one sequence per question.
        int seq = llmRequestSeq.getAndIncrement();
        String base = String.format("C%04d-Q%04d-R%04d", conversationId, questionId, seq);

        String ts = requestTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));

        writeLogFile(new File(logDir, base + "-request.txt"),
                requestLog(label, modelId, ts, systemPrompt, history, message, tools));
        writeLogFile(new File(logDir, base + "-response.txt"),
                responseLog(label, modelId, ts, answerMs, response, usage));
    }

    private void writeLogFile(File file, String text) {
        try (BufferedWriter w = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            // Files are written as UTF-8. A write failure is only logged and does not stop the
            // answer.
            w.write(text);
        } catch (IOException e) {
            log.warn("Could not write LLM log file {}: {}", file.getName(), e.getMessage());
        }
    }

    private static String llmHeader(String label, String modelId, String ts) {
        // Every call is labelled planner, including the native tool client calls.
        String llm = "planner" + (modelId != null && !modelId.isBlank() ? " (" + modelId + ")" : "");
        return "LLM:         " + llm + "\n" +
               "STEP:        " + label + "\n" +
               "TIMESTAMP:   " + ts + "\n";
    }

    /** Formats the request log file content: PROMPT SIZE, TOOLS, system prompt, history and request. */
    static String requestLog(String label, String modelId, String ts,
                              String systemPrompt, List<Message> history, String message,
                              List<ToolDefinition> tools) {
        String system  = systemPrompt != null ? systemPrompt : "";
        String request = message      != null ? message      : "";
        int historyChars = 0;
        // The history size counts message content only, not role labels.
        for (Message m : history) {
            historyChars += (m.getContent() != null ? m.getContent().length() : 0);
        }

        // Serialize tool definitions for size accounting and full dump. Only names
        // are listed in the header.
        int toolChars = 0;
        StringBuilder toolSection = new StringBuilder();
        if (tools != null) {
            for (ToolDefinition t : tools) {
                String schema = t.getInputSchema() != null ? t.getInputSchema().toString() : "{}";
                // The size counted per tool is name + description + schema text, the same figure
                // shown in its heading.
                int size = t.getName().length() + t.getDescription().length() + schema.length();
                toolChars += size;
                toolSection.append("--- ").append(t.getName())
                           .append(" (").append(size).append(" chars)\n")
                           .append(t.getDescription()).append("\n")
                           .append("PARAMETERS: ").append(schema).append("\n\n");
            }
        }

        int total = system.length() + historyChars + request.length() + toolChars;

        StringBuilder sb = new StringBuilder(llmHeader(label, modelId, ts));
        sb.append("PROMPT SIZE: ").append(total).append(" chars")
          .append(" (system ").append(system.length());
        // null means no tools section at all, while an empty list prints "(none)".
        if (tools != null) sb.append(", tools ").append(toolChars);
        if (historyChars > 0) sb.append(", history ").append(historyChars);
        sb.append(", request ").append(request.length()).append(")\n");
        if (tools != null) {
            sb.append("TOOLS:       ").append(tools.size()).append(" definition(s)");
            if (!tools.isEmpty()) {
                sb.append(": ");
                for (int i = 0; i < tools.size(); i++) {
                    if (i > 0) sb.append(", ");
                    sb.append(tools.get(i).getName());
                }
            }
            sb.append("\n");
        }
        sb.append("\n=== SYSTEM PROMPT ===\n\n").append(system).append("\n");
        if (tools != null) {
            sb.append("\n=== TOOLS ===\n\n");
            if (tools.isEmpty()) {
                sb.append("(none)\n");
            } else {
                sb.append(toolSection);
            }
        }
        if (!history.isEmpty()) {
            sb.append("\n=== HISTORY ===\n\n");
            for (Message m : history) {
                sb.append("[").append(m.getRole().getValue()).append("] ")
                  .append(m.getContent()).append("\n\n");
            }
        }
        sb.append("\n=== REQUEST ===\n\n").append(request).append("\n");
        return sb.toString();
    }

    /** Formats the response log file content: header, answer time, token usage, and response text. */
    static String responseLog(String label, String modelId, String ts, long answerMs, String response,
                           TokenUsage usage) {
        StringBuilder sb = new StringBuilder(llmHeader(label, modelId, ts));
        sb.append("ANSWER TIME: ").append(answerMs).append(" ms\n");
        // A missing usage is logged as not reported, not as zero.
        sb.append("TOKENS:      ").append(usage != null ? usage.toString() : "not reported by the provider").append("\n");
        sb.append("\n=== RESPONSE ===\n\n").append(response != null ? response : "(null)").append("\n");
        return sb.toString();
    }

    /** Returns the site's LLM log directory (created if needed), or null if logging is off. */
    private File llmLogDir() {
        String dir = config.getSiteLlmLogDir(siteConfig);
        // A null directory turns LLM logging off for both writing and the startup scan.
        if (dir == null) return null;
        File f = new File(dir);
        f.mkdirs();
        return f;
    }

    /** Extracts the question text from an ASK_CLARIFICATION response. */
    private String parseClarificationQuestion(String text) {
        return parseSingleParam(text, "QUESTION:");
    }

    private static String parseSingleParam(String text, String prefix) {
        for (String line : text.split("\\r?\\n")) {
            line = line.trim();
            // Matching is case-sensitive, and the first matching line wins. Without one the result
            // is "", which callers treat as absent.
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length()).trim();
            }
        }
        return "";
    }

    /**
     * Turns the Pack's {@code ## Tools} section into tool documentation.
     *
     * <p>Documentation for a tool no registered provider offers is reported as
     * an error and ignored. A registered tool without documentation (other
     * than {@code done}) is reported as a warning and offered as it reports
     * itself in code.
     */
    private void collectToolDocumentation() {
        List<ToolConfig> docs = siteConfig.getTools();
        // With no documentation entries, no warnings about undocumented tools are logged either.
        if (docs.isEmpty()) {
            return;
        }
        Set<String> registered = new java.util.LinkedHashSet<>();
        for (Tool tool : tools) {
            registered.add(tool.getName());
        }
        for (ToolConfig doc : docs) {
            // Only documentation for registered names is kept. This is why toolDocs never holds a
            // name findTool cannot resolve.
            if (registered.contains(doc.getName())) {
                toolDocs.put(doc.getName(), doc);
            } else {
                log.error("Site '{}' documents tool '{}', which no registered tool provides "
                                + "— the documentation is ignored. Registered: {}",
                        siteConfig.getName(), doc.getName(), registered);
            }
        }
        for (Tool tool : tools) {
            // done is exempt because it is built in.
            if (!toolDocs.containsKey(tool.getName()) && !"done".equals(tool.getName())) {
                log.warn("Site '{}' has no documentation for tool '{}' — it is offered "
                                + "with the name, description and parameters it reports in code.",
                        siteConfig.getName(), tool.getName());
            }
        }
    }

    /**
     * Caps tool output for the prompt.
     *
     * <p>The cut is made at the last line break in the second half of the
     * allowed length, and a note tells the model that the result is
     * incomplete and how to get a smaller one.
     */
    static String capToolResult(String result, int maxChars) {
        // A maxChars of zero or less turns capping off. The truncation notice is appended after
        // the cut, so a capped result is longer than maxChars.
        if (result == null || maxChars <= 0 || result.length() <= maxChars) {
            return result;
        }
        String head = result.substring(0, maxChars);
        int lastBreak = head.lastIndexOf('\n');
        // The cut moves back to a line break only if that break lies past the middle. With
        // maxChars 1000 and a 1500-character result, a last break at 800 keeps 800 characters and
        // reports 700 omitted. A last break at 400 keeps the full 1000.
        if (lastBreak > maxChars / 2) {
            head = head.substring(0, lastBreak);
        }
        int omitted = result.length() - head.length();
        return head + "\n\n[... TRUNCATED: " + omitted + " of " + result.length()
                + " characters were cut off here because the result was too long. "
                + "What you see is incomplete and the last entry may be cut in half. "
                + "Do not answer as if this were the whole result. "
                + "Call the tool again with a narrower filter or a smaller result limit. ...]";
    }

    /**
     * Sanitizes tool parameter values against their declared parameter types.
     * Strips trailing junk that small models sometimes leak into numeric,
     * boolean and date parameters.
     */
    private Map<String, String> sanitizeToolParams(Map<String, String> params,
                                                     com.cyteto.helios.api.Tool tool) {
        Map<String, com.cyteto.helios.api.ToolParamType> types = new java.util.LinkedHashMap<>();
        for (com.cyteto.helios.api.ToolParam p : tool.getParameters()) {
            types.put(p.getName(), p.getType());
        }
        Map<String, String> result = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            com.cyteto.helios.api.ToolParamType type = types.get(key);
            // Keys the tool does not declare pass through untouched.
            if (type != null) {
                value = sanitizeParamValue(value, type);
            }
            result.put(key, value);
        }
        return result;
    }

    /**
     * Sanitizes a single parameter value against its declared type.
     * Extracts the leading token that matches the expected format.
     */
    private String sanitizeParamValue(String value,
                                       com.cyteto.helios.api.ToolParamType type) {
        switch (type) {
            case NUMBER:
                // Leading sign, digits, optional decimal point
                int ne = 0;
                // A leading minus sign and any run of digits and dots are kept: "42 items" gives
                // "42" and "-3.5kg" gives "-3.5". A value with no such prefix is returned
                // unchanged. A lone "-" is kept, since the index has moved past it.
                if (ne < value.length() && value.charAt(ne) == '-') ne++;
                while (ne < value.length()
                        && (Character.isDigit(value.charAt(ne)) || value.charAt(ne) == '.')) {
                    ne++;
                }
                return ne > 0 ? value.substring(0, ne) : value;

            case BOOLEAN:
                String bl = value.toLowerCase();
                if (bl.startsWith("true")) return "true";
                if (bl.startsWith("false")) return "false";
                return value;

            case DATE:
                // ISO: YYYY-MM-DD
                if (value.length() >= 10
                        && value.charAt(4) == '-'
                        && value.charAt(7) == '-') {
                    return value.substring(0, 10);
                }
                // European: DD.MM.YYYY
                int dp = 0;
                int dotCount = 0;
                while (dp < value.length()) {
                    char dc = value.charAt(dp);
                    if (Character.isDigit(dc)) {
                        dp++;
                    } else if (dc == '.' && dotCount < 2) {
                        dotCount++;
                        dp++;
                    } else {
                        break;
                    }
                }
                // The value is shortened only when exactly two dots lie in the leading run of
                // digits and dots. Otherwise it is returned unchanged.
                return dotCount == 2 && dp > 0 ? value.substring(0, dp) : value;

            default:
                return value;
        }
    }

    /**
     * Parses every TOOL_CALL block with a FUNCTION: line in the planner output, in order.
     *
     * @param text planner output
     * @return calls in order of appearance; the list is empty when there are none
     */
    static List<Map.Entry<String, Map<String, String>>> parseAllToolCalls(String text) {
        List<Map.Entry<String, Map<String, String>>> result = new ArrayList<>();
        String[] lines = text.split("\\r?\\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            // The marker must stand alone on its line after trimming. The inner loop advances the
            // same index, so scanning resumes after END_TOOL_CALL. A block without an
            // END_TOOL_CALL takes the rest of the text.
            if (!line.equals("TOOL_CALL")) {
                continue;
            }
            StringBuilder block = new StringBuilder();
            for (i = i + 1; i < lines.length && !lines[i].trim().equals("END_TOOL_CALL"); i++) {
                block.append(lines[i]).append("\n");
            }
            String functionName = parseSingleParam(block.toString(), "FUNCTION:");
            Map<String, String> params = parseToolParams(block.toString());
            // Blocks without a FUNCTION: line are dropped.
            if (!functionName.isBlank()) {
                result.add(new java.util.AbstractMap.SimpleEntry<>(functionName, params));
            }
        }
        return result;
    }

    /**
     * Strips matching surrounding quotes from a parameter value.
     *
     * <p>A value such as {@code query="ssh"} arrives with its quotes intact and must
     * be unwrapped before it reaches the tool. Only a pair of the same quote
     * character is removed, so an unbalanced quote is left exactly as written.
     */
    static String stripQuotes(String value) {
        if (value.length() >= 2) {
            char first = value.charAt(0);
            char last = value.charAt(value.length() - 1);
            // Only a matching pair is removed, and escaped copies of that quote inside are
            // unescaped. For example, "a\"b" becomes a"b, while "abc with no closing quote stays
            // as written.
            if (first == '"' && last == '"' || first == '\'' && last == '\'') {
                String inner = value.substring(1, value.length() - 1);
                // A double-quoted single-line value containing escaped newlines
                // is read as JSON-style escaped text.
                if (first == '"' && inner.indexOf('\n') < 0 && inner.contains("\\n")) {
                    return unescapeJsonStyle(inner);
                }
                return inner.replace("\\" + first, String.valueOf(first));
            }
        }
        return value;
    }

    /**
     * Turns \n, \t, \r, \" and \\ back into the characters they spell.
     * Unknown escapes are left exactly as written, so a value that merely
     * contains a backslash survives.
     */
    static String unescapeJsonStyle(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash at the very end has nothing to escape and is copied as is.
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                switch (n) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case '"' -> sb.append('"');
                    case '\\' -> sb.append('\\');
                    default -> {
                        sb.append('\\').append(n);
                    }
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static Map<String, String> parseToolParams(String text) {
        Map<String, String> params = new java.util.LinkedHashMap<>();
        String[] lines = text.split("\\r?\\n");
        int i = 0;
        String pendingKey = null;
        StringBuilder pendingValue = null;

        while (i < lines.length) {
            String line = lines[i].trim();
            i++;
            if (line.equals("END_TOOL_CALL")) {
                break;
            }

            if (line.startsWith("PARAM:")) {
                if (pendingKey != null) {
                    // The previous value is finished only when the next PARAM line or the end is
                    // reached, because lines in between belong to it.
                    params.put(pendingKey, stripQuotes(pendingValue.toString().trim()));
                }
                String kv = line.substring("PARAM:".length()).trim();
                int eq = kv.indexOf('=');
                // The key must not be empty. A PARAM line without "=" ends the pending value, and
                // later lines are read in the legacy form until the next PARAM line.
                if (eq > 0) {
                    pendingKey = kv.substring(0, eq).trim();
                    pendingValue = new StringBuilder(kv.substring(eq + 1));
                } else {
                    pendingKey = null;
                    pendingValue = null;
                }
                continue;
            }

            if (pendingKey != null) {
                // Collect continuation lines for multi-line values.
                // Use lines[i-1] to preserve the original indentation — line has been trimmed.
                pendingValue.append("\n").append(lines[i - 1]);
                continue;
            }

            // Legacy format: plain key=value line (no PARAM: prefix).
            int eq = line.indexOf('=');
            if (eq > 0) {
                String key = line.substring(0, eq).trim();
                // Only treat as a param if the key looks like an identifier
                // (letters, digits, underscore, hyphen) and is not a known
                // action keyword that a model may emit as a bare line.
                if (key.matches("[A-Za-z][A-Za-z0-9_-]*")
                        && !KNOWN_ACTIONS.contains(key)
                        && !key.equalsIgnoreCase("FUNCTION")
                        && !key.equalsIgnoreCase("ACTION")) {
                    String value = stripQuotes(line.substring(eq + 1).trim());
                    params.put(key, value);
                }
            }
        }

        // Flush any pending multi-line value.
        if (pendingKey != null) {
            params.put(pendingKey, stripQuotes(pendingValue.toString().trim()));
        }

        return params;
    }

    /**
     * Extracts pipe-separated items from the first line starting with the given prefix.
     */
    private List<String> parseListParam(String text, String prefix) {
        List<String> items = new ArrayList<>();
        for (String line : text.split("\\r?\\n")) {
            line = line.trim();
            if (line.startsWith(prefix)) {
                String part = line.substring(prefix.length()).trim();
                // Only the first line with the prefix is used. "QUERIES: a | b ||c" gives a, b and
                // c, with empty items dropped.
                for (String item : part.split("\\|")) {
                    String trimmed = item.trim();
                    if (!trimmed.isEmpty()) {
                        items.add(trimmed);
                    }
                }
                break;
            }
        }
        return items;
    }

    /**
     * Builds a map of configured roles to the actual model names used.
     */
    private Map<String, String> buildModelsUsed() {
        Map<String, String> models = new LinkedHashMap<>();
        putModel(models, "simple-chat",    siteConfig.getSimpleChatServer());
        putModel(models, "powerful-agent", siteConfig.getPowerfulAgentServer());
        putModel(models, "embedding",      config.getEmbeddingServer());
        return models;
    }

    private static void putModel(Map<String, String> models, String role, LlmClientConfig cfg) {
        // Roles without a configured model name are left out of the map.
        if (cfg != null && cfg.getModel() != null && !cfg.getModel().isBlank()) {
            models.put(role, cfg.getModel());
        }
    }

    /**
     * Sums two {@link TokenUsage} values, treating {@code null} as zero.
     * Returns {@code null} when both inputs are {@code null}.
     */
    private static TokenUsage accum(TokenUsage current, TokenUsage next) {
        // A provider that reports no usage leaves the total unchanged. The total stays null only
        // if no call reported any.
        if (current == null) return next;
        if (next == null) return current;
        return current.add(next);
    }
}
