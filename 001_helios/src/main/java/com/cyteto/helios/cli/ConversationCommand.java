/*
 * Runs an interactive question-and-answer session over a site: each typed question goes to a
 * Conversation object, which returns answer text and a list of sources. execute loads the site,
 * optionally overrides the context window from -n, then calls runRepl with the inherited verbose
 * and dense-only flags. The message history lives inside Conversation; this class only reads it
 * for /history and clears it for /clear.
 */
package com.cyteto.helios.cli;

import com.cyteto.helios.api.Answer;
import com.cyteto.helios.api.Conversation;
import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.llm.Message;
import com.cyteto.helios.site.SiteConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConversationCommand extends BaseCommand {
    
    private static final Logger log = LogManager.getLogger(ConversationCommand.class);
    
    @Override
    public Options createOptions() {
        Options options = super.createOptions();
        options.addOption("n", "context-size", true, "Number of context chunks to retrieve (default: contextWindow of config.properties, 5)");
        return options;
    }
    
    /**
     * Returns 0 after help or a normal end of the session, and 2 when the site cannot be loaded or
     * reading the console fails.
     */
    @Override
    public int execute(String[] args, HeliosDeveloperConfig config, CommandLine commandLine) throws ParseException {
        if (handleHelp(commandLine, createOptions())) {
            return 0;
        }
        
        // Applied before -n, so -n, handled further down, takes precedence over any context window
        // already in config.
        handleHeliosDeveloperConfig(commandLine, args, config);
        
        SiteConfig siteConfig = loadSiteConfig(commandLine, config);
        if (siteConfig == null) {
            log.error("");
            printUsageLine();
            log.error("Use 'helios conversation -h' for help");
            return 2;
        }
        
        // -n sets the context window: the number of hits and of neighbours taken around each.
        if (commandLine.hasOption("n")) {
            config.setContextWindow(Integer.parseInt(commandLine.getOptionValue("n")));
        }
        return runRepl(config, siteConfig, this.verbose, this.denseOnly );
    }
    
    /**
     * Reads questions until /quit, a bare quit/exit/bye or end of input; each of these leaves the
     * loop, closes the conversation and returns 0.
     */
    private int runRepl(HeliosDeveloperConfig config, SiteConfig siteConfig, boolean verbose,
                        boolean denseOnly) {
        // Created once for the whole session, so follow-up questions are asked against the earlier
        // turns it has stored.
        Conversation conversation = new Conversation(config, siteConfig, verbose, denseOnly);
        
        log.info("Starting conversation with collection '" + config.getCollectionName(siteConfig) + "'");
        log.info("Type your questions. Commands: /quit, /clear, /help");
        log.info("========================================");
        log.info("");
        
        // Wraps System.in for the session; readLine returns null at end of input, which ends the
        // loop like /quit.
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        
        try {
            while (true) {
                System.out.print("You: ");
                System.out.flush();
                
                String input = reader.readLine();
                
                if (input == null) {
                    break;
                }
                
                input = input.trim();
                
                if (input.isEmpty()) {
                    continue;
                }
                
                // Any line starting with / is a command, matched case-insensitively and never sent
                // as a question; unknown commands only print a hint and re-prompt.
                if (input.startsWith("/")) {
                    String command = input.toLowerCase();
                    
                    if (command.equals("/quit") || command.equals("/exit") || command.equals("/q")) {
                        log.info("Goodbye!");
                        break;
                    } else if (command.equals("/clear") || command.equals("/reset")) {
                        conversation.clearHistory();
                        log.info("Conversation history cleared.");
                        log.info("");
                        continue;
                    } else if (command.equals("/help") || command.equals("/h") || command.equals("/?")) {
                        printReplHelp();
                        continue;
                    } else if (command.equals("/history")) {
                        printHistory(conversation);
                        continue;
                    } else {
                        log.info("Unknown command: " + input);
                        log.info("Type /help for available commands.");
                        log.info("");
                        continue;
                    }
                }
                
                // Checked after the slash commands, so a question made of just one of these words
                // ends the session instead of being asked.
                if (input.toLowerCase().equals("quit") || 
                    input.toLowerCase().equals("exit") || 
                    input.toLowerCase().equals("bye")) {
                    log.info("Goodbye!");
                    break;
                }
                
                try {
                    Answer answer = conversation.ask(input);
                    
                    log.info("");
                    log.info("Assistant:");
                    log.info("----------------------------------------");
                    log.info(answer.getText());
                    log.info("----------------------------------------");
                    
                    // The source block is skipped when the answer carries no sources, so only the
                    // text is shown.
                    if (!answer.getSources().isEmpty()) {
                        log.info("");
                        log.info("Sources:");
                        for (String source : answer.getSources()) {
                            log.info("  - " + source);
                        }
                    }
                    
                    log.info("");
                    
                } catch (RuntimeException e) {
                    // Any runtime failure from ask is shown and the loop continues, so one failed
                    // question does not end the conversation.
                    log.error("Error: " + e.getMessage());
                    log.info("");
                }
            }
            
            // Reached through every break out of the loop: /quit, a bare quit/exit/bye word or end
            // of input.
            conversation.close();
            return 0;
            
        } catch (IOException e) {
            printError("Error reading input: " + e.getMessage());
            return 2;
        }
    }
    
    private void printReplHelp() {
        log.info("");
        log.info("Available commands:");
        log.info("  /quit, /exit, /q  - Exit the chat");
        log.info("  /clear, /reset    - Clear chat history");
        log.info("  /history          - Show chat history");
        log.info("  /help, /h, /?     - Show this help");
        log.info("");
        log.info("Or just type your question to continue the conversation.");
        log.info("");
    }
    
    /**
     * Reads the history from the Conversation itself, so it shows exactly what the session has
     * stored, each entry prefixed by its role; after /clear it reports that there is none.
     */
    private void printHistory(Conversation conversation) {
        log.info("");
        if (conversation.getHistory().isEmpty()) {
            log.info("No conversation history yet.");
        } else {
            log.info("Conversation history:");
            log.info("----------------------------------------");
            for (Message msg : conversation.getHistory()) {
                String role = msg.getRole().toString();
                log.info("[" + role + "] " + msg.getContent());
                log.info("");
            }
            log.info("----------------------------------------");
        }
        log.info("");
    }
    
    @Override
    protected void printUsageLine() {
        log.error("Usage: helios conversation <site-file>");
    }
    
    @Override
    protected void printHelp(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        
        log.info("helios conversation - Interactive conversation with RAG");
        log.info("");
        formatter.printHelp("helios conversation [options] <site-file>", options);
        log.info("");
        log.info("Start an interactive conversation using retrieved context from the vector database.");
        log.info("The LLM maintains conversation history for follow-up questions.");
        log.info("");
        log.info("Required:");
        log.info("  <site-file>       Site configuration file");
        log.info("");
        log.info("Optional:");
        log.info("  -n, --context-size  Number of chunks to retrieve (default: contextWindow of config.properties, 5)");
        log.info("  --dense-only        Use dense-only search (disable hybrid)");
        log.info("  -v, --verbose       Show retrieved context");
        log.info("");
        log.info("Examples:");
        log.info("  helios conversation manual_de.site");
        log.info("  helios conversation manual_de.site -n 5 -v");
    }
    
}
