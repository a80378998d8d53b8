/*
 * The grep tool reads pattern, path, include and ignore_case, and first makes sure the path
 * exists. It then has the machine search with a cap of LIMIT matches and formats each match as
 * "path:line: text". It uses the Gate only for its machine and never calls Gate.check. An empty
 * result is returned as a notFound outcome rather than ok.
 */
package com.cyteto.helios.coding.tools;

import com.google.gson.JsonObject;
import com.cyteto.helios.api.ToolOutcome;
import com.cyteto.helios.coding.machine.FileInfo;
import com.cyteto.helios.coding.machine.GrepMatch;
import com.cyteto.helios.coding.machine.GrepResult;
import com.cyteto.helios.coding.machine.MachineException;

/** Searches file contents line by line with a regular expression. */
public class GrepTool implements MachineTool {

    /**
     * Caps the matches listed; the machine still reports the total count and the number of files
     * with matches beyond this cap.
     */
    private static final int LIMIT = 200;

    private final Gate gate;

    public GrepTool(Gate gate) {
        this.gate = gate;
    }

    @Override
    public String getName() {
        return "grep";
    }

    @Override
    public String getDescription() {
        return "Search the lines of text files for a Java regular expression. Searches a file,"
                + " or a directory at any depth. Answers path:line: text, at most " + LIMIT
                + " matches.";
    }

    @Override
    public JsonObject getInputSchema() {
        return new Schema()
                .string("pattern", "Java regular expression, found anywhere in a line", true)
                .string("path", "File or directory to search (default: the project root)", false)
                .string("include", "Only files matching this glob, e.g. *.java", false)
                .bool("ignore_case", "Match case-insensitively", false)
                .build();
    }

    @Override
    public ToolOutcome execute(JsonObject args) throws ToolException, MachineException {
        String pattern = Args.requireString(args, "pattern");
        // "." is what the schema calls the project root.
        String path = Args.optString(args, "path", ".");
        String include = Args.optString(args, "include", null);
        // A bad ignore_case value throws here, before any machine call.
        boolean ignoreCase = Args.optBool(args, "ignore_case", false);
        // Checked first: the real machine would report a missing path as "no matches".
        FileInfo start = gate.getMachine().stat(path);
        if (start == null) {
            throw new ToolException(path + " does not exist.");
        }
        // The pattern is passed on as written; include is a glob, and null leaves the files
        // unfiltered.
        GrepResult result = gate.getMachine().grep(pattern, ignoreCase, path, include, LIMIT);
        if (result.getMatches().isEmpty()) {
            return ToolOutcome.notFound("No matches for " + pattern + " in " + path + ".");
        }
        StringBuilder sb = new StringBuilder();
        for (GrepMatch m : result.getMatches()) {
            sb.append(m.getPath()).append(':').append(m.getLine()).append(": ").append(m.getText()).append('\n');
        }
        // This note gives the total, not the remainder: 350 matches with 200 listed prints "[...
        // 350 matches in N files in all; narrow the search]", where N is the number of files with
        // matches.
        if (result.getTotalMatches() > result.getMatches().size()) {
            sb.append("[... ").append(result.getTotalMatches()).append(" matches in ")
                    .append(result.getFilesWithMatches()).append(" files in all; narrow the search]\n");
        }
        return ToolOutcome.ok(sb.toString());
    }
}
