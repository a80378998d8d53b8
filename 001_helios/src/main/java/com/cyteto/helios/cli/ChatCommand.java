/*
 * Runs an interactive terminal chat against one LLM server described by a .llmserver file, with no
 * site or vector database involved. execute takes the file from the first positional argument or
 * from a numbered menu built by selectServer, loads it, builds a client and hands control to
 * runRepl. runRepl returns QUIT, which ends the command, or CHANGE_SERVER, which sends execute
 * back to the menu and round its loop again with the same history list, so earlier turns go to the
 * newly chosen server.
 */
package com.cyteto.helios.cli;

import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.llm.Message;
import com.cyteto.helios.llmclient.ChatResponse;
import com.cyteto.helios.llmclient.LlmClient;
import com.cyteto.helios.llmclient.LlmClientConfig;
import com.cyteto.helios.llmclient.LlmClientConfigLoader;
import com.cyteto.helios.llmclient.LlmClientFactory;
import com.cyteto.helios.site.SiteConfigException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class ChatCommand extends BaseCommand {
    
    /**
     * Relative to the working directory, so the menu only works when the command is started from
     * the folder that holds llmserver/.
     */
    private static final String DEFAULT_LLMSERVER_DIR = "llmserver";
    
    /**
     * One buffered reader over System.in serves both selectServer and runRepl; a second
     * BufferedReader on the same stream could lose lines the first had already read ahead into its
     * buffer.
     */
    private final BufferedReader reader;
    
    public ChatCommand() {
        this.reader = new BufferedReader(new InputStreamReader(System.in));
    }
    
    /**
     * Returns 0 for help, a normal quit or leaving the menu after /server, and 2 when a config
     * file is missing, unreadable or invalid, or when no server is picked at start-up.
     */
    @Override
    public int execute(String[] args, HeliosDeveloperConfig config, CommandLine cmd) throws ParseException {
        if (handleHelp(cmd, createOptions())) {
            return 0;
        }
        
        String[] positional = cmd.getArgs();
        File configFile;
        
        // An explicit path skips the menu; only its existence is checked here, and parsing happens
        // inside the loop.
        if (positional != null && positional.length > 0) {
            configFile = new File(positional[0]);
            if (!configFile.exists()) {
                printError("Config file not found: " + positional[0]);
                return 2;
            }
        } else {
            configFile = selectServer();
            if (configFile == null) {
                return 2;
            }
        }
        
        // Created once outside the loop so the conversation survives /server switches; only /clear
        // empties it.
        List<Message> history = new ArrayList<>();
        
        while (true) {
            LlmClientConfig clientConfig;
            try {
                // The config is reloaded on every pass, so after /server the selected file is read
                // fresh, and a file edited and then chosen again is picked up with its changes.
                clientConfig = LlmClientConfigLoader.load(configFile);
            } catch (IOException e) {
                printError("Failed to read config file: " + e.getMessage());
                return 2;
            } catch (SiteConfigException e) {
                printError("Invalid config file: " + e.getMessage());
                return 2;
            }
            
            printConnectionInfo(clientConfig);
            
            LlmClient client = LlmClientFactory.create(clientConfig);
            ReplResult result = runRepl(client, clientConfig, history);
            
            if (result == ReplResult.QUIT) {
                return 0;
            }
            
            // Even when the first file came from the command line, /server always goes through the
            // directory menu; backing out of it with q or end of input ends the command with 0
            // rather than an error.
            configFile = selectServer();
            if (configFile == null) {
                return 0;
            }
        }
    }
    
    
    /**
     * Returns the chosen .llmserver file, or null when the directory is missing or has no matching
     * files, the user types q or quit, input ends or reading fails; callers treat null as stop.
     */
    private File selectServer() {
        File dir = new File(DEFAULT_LLMSERVER_DIR);
        
        if (!dir.exists() || !dir.isDirectory()) {
            printError("No .llmserver file given and directory '" + DEFAULT_LLMSERVER_DIR + "' not found.");
            log.error("Pass a .llmserver file as argument or run from the project directory.");
            return null;
        }
        
        File[] files = dir.listFiles(f -> f.isFile() && f.getName().endsWith(".llmserver"));
        if (files == null || files.length == 0) {
            printError("No .llmserver files found in " + dir.getAbsolutePath());
            return null;
        }
        
        // File compares by path name, so the menu lists servers in name order and each shown
        // number is the array index plus one.
        Arrays.sort(files);
        
        log.info("Available LLM servers:");
        log.info("");
        for (int i = 0; i < files.length; i++) {
            log.info(String.format("  [%d] %s", i + 1, serverLabel(files[i])));
        }
        log.info("");
        
        while (true) {
            System.out.print("Select server [1-" + files.length + "]: ");
            System.out.flush();
            
            String input;
            try {
                input = reader.readLine();
            } catch (IOException e) {
                printError("Error reading input: " + e.getMessage());
                return null;
            }
            
            // readLine returns null at end of input, such as a closed pipe, which ends selection
            // instead of prompting forever.
            if (input == null) return null;
            input = input.trim();
            
            if (input.equalsIgnoreCase("q") || input.equalsIgnoreCase("quit")) {
                return null;
            }
            
            try {
                // Example with 4 files: input 3 returns files[2]; 0, 5 or abc fall through to the
                // hint and the prompt repeats.
                int choice = Integer.parseInt(input);
                if (choice >= 1 && choice <= files.length) {
                    log.info("");
                    return files[choice - 1];
                }
            } catch (NumberFormatException e) {
            }
            
            log.info("Please enter a number between 1 and " + files.length + " (or q to quit).");
        }
    }
    
    /**
     * Builds one menu line: the file name without its suffix padded to 30 columns, then
     * protocol/provider @ url and the model. Any exception while loading is caught, so a broken
     * file still appears with its error instead of aborting the listing.
     */
    private String serverLabel(File file) {
        String name = file.getName().replace(".llmserver", "");
        try {
            LlmClientConfig c = LlmClientConfigLoader.load(file);
            return String.format("%-30s  %s/%s @ %s  model: %s",
                name,
                c.getProtocol().name().toLowerCase(),
                c.getProvider(),
                c.getUrl(),
                c.getModel());
        } catch (Exception e) {
            return name + "  (parse error: " + e.getMessage() + ")";
        }
    }
    
    
    /**
     * For the API key only the provider name and where the key came from are logged, not the key
     * itself. A missing key is flagged here because requests are expected to fail without it.
     */
    private void printConnectionInfo(LlmClientConfig config) {
        log.info("Protocol: " + config.getProtocol().name().toLowerCase());
        log.info("Provider: " + config.getProvider());
        log.info("URL:      " + config.getUrl());
        log.info("Model:    " + config.getModel());
        if (config.getApiKey() != null) {
            log.info("API key:  " + config.getProvider() + " (source: " + config.getApiKeySource() + ")");
        } else {
            log.warn("API key:  NOT FOUND - connection will fail");
        }
        if (config.getApiVersion() != null) {
            log.info("API ver:  " + config.getApiVersion());
        }
        log.info("========================================");
        log.info("Type your messages. Commands: /quit, /server, /clear, /history, /help");
        log.info("");
    }
    
    
    private enum ReplResult { QUIT, CHANGE_SERVER }
    
    /**
     * Lines starting with / are commands, matched case-insensitively and never sent to the model.
     * Returns QUIT on /quit, a bare quit/exit/bye, end of input or a read error, and CHANGE_SERVER
     * on /server; everything else loops.
     */
    private ReplResult runRepl(LlmClient client, LlmClientConfig config, List<Message> history) {
        while (true) {
            try {
                System.out.print("You: ");
                System.out.flush();
                
                String input = reader.readLine();
                
                if (input == null) {
                    return ReplResult.QUIT;
                }
                
                input = input.trim();
                if (input.isEmpty()) continue;
                
                if (input.startsWith("/")) {
                    String cmd = input.toLowerCase();
                    if (cmd.equals("/quit") || cmd.equals("/exit") || cmd.equals("/q")) {
                        log.info("Goodbye!");
                        return ReplResult.QUIT;
                    } else if (cmd.equals("/server")) {
                        return ReplResult.CHANGE_SERVER;
                    } else if (cmd.equals("/clear") || cmd.equals("/reset")) {
                        history.clear();
                        log.info("Conversation cleared.");
                        log.info("");
                    } else if (cmd.equals("/history")) {
                        printHistory(history);
                    } else if (cmd.equals("/help") || cmd.equals("/h") || cmd.equals("/?")) {
                        printReplHelp();
                    } else {
                        log.info("Unknown command: " + input + ". Type /help for available commands.");
                        log.info("");
                    }
                    continue;
                }
                
                String lower = input.toLowerCase();
                // Checked after the slash commands, so a message consisting only of one of these
                // words never reaches the model.
                if (lower.equals("quit") || lower.equals("exit") || lower.equals("bye")) {
                    log.info("Goodbye!");
                    return ReplResult.QUIT;
                }
                
                try {
                    // The history passed in does not yet contain this input; the new line goes as
                    // its own argument.
                    ChatResponse response = client.chat("", history, input);
                    
                    // Both turns are appended only after a successful reply, so a failed request
                    // leaves the history unchanged and the user can simply retry.
                    history.add(Message.user(input));
                    history.add(Message.assistant(response.getText()));
                    
                    log.info("");
                    log.info("Assistant:");
                    log.info("----------------------------------------");
                    log.info(response.getText());
                    log.info("----------------------------------------");
                    
                    if (response.getTokenUsage() != null) {
                        log.info("Provider: " + config.getProvider() + " | Tokens: " + response.getTokenUsage());
                    }
                    log.info("");
                    
                } catch (IOException e) {
                    // A request failure is reported and the loop continues, keeping the session
                    // and the current server.
                    log.error("Error: " + e.getMessage());
                    log.info("");
                }
                
            } catch (IOException e) {
                printError("Error reading input: " + e.getMessage());
                return ReplResult.QUIT;
            }
        }
    }
    
    private void printHistory(List<Message> history) {
        log.info("");
        if (history.isEmpty()) {
            log.info("No conversation history yet.");
        } else {
            log.info("Conversation history:");
            log.info("----------------------------------------");
            for (Message msg : history) {
                log.info("[" + msg.getRole() + "] " + msg.getContent());
                log.info("");
            }
            log.info("----------------------------------------");
        }
        log.info("");
    }
    
    private void printReplHelp() {
        log.info("");
        log.info("Available commands:");
        log.info("  /quit, /exit, /q  - Exit the chat");
        log.info("  /server           - Switch to a different LLM server (history is preserved)");
        log.info("  /clear, /reset    - Clear conversation history");
        log.info("  /history          - Show conversation history");
        log.info("  /help, /h, /?     - Show this help");
        log.info("");
        log.info("Or just type your message to continue the conversation.");
        log.info("");
    }
    
    
    @Override
    protected void printUsageLine() {
        log.error("Usage: helios llmchat [<llmserver-file>]");
    }
    
    @Override
    protected void printHelp(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        
        log.info("helios llmchat - Interactive chat for testing LLM provider connections");
        log.info("");
        formatter.printHelp("helios llmchat [options] [<llmserver-file>]", options);
        log.info("");
        log.info("Starts an interactive chat session with an LLM provider.");
        log.info("Does not require a site or vector database.");
        log.info("");
        log.info("If no <llmserver-file> is given, scans the 'llmserver/' directory");
        log.info("and presents a numbered selection menu.");
        log.info("");
        log.info("Use /server during the chat to switch providers. Conversation history");
        log.info("is preserved across switches, so you can ask the same question to");
        log.info("multiple models and compare answers.");
        log.info("");
        log.info("Supported protocols: openai, azure, claude");
        log.info("");
        log.info("Examples:");
        log.info("  helios llmchat                            # pick from llmserver/ dir");
        log.info("  helios llmchat llmserver/mistral-instruct.llmserver");
    }
    
}
