/*
 * The list_files tool checks that the path is an existing directory, then asks the machine for at
 * most LIMIT files matching a glob. It prints their paths one per line, followed by a note when
 * more files matched than were listed. An empty result is a notFound outcome. Like grep it calls
 * no Gate.check.
 */
package com.cyteto.helios.coding.tools;

import com.google.gson.JsonObject;
import com.cyteto.helios.api.ToolOutcome;
import com.cyteto.helios.coding.machine.FileInfo;
import com.cyteto.helios.coding.machine.FindResult;
import com.cyteto.helios.coding.machine.MachineException;

/** Lists the files below a directory whose path matches a glob. */
public class ListFilesTool implements MachineTool {

    /**
     * The most paths listed; FindResult.getTotal still counts every match.
     */
    private static final int LIMIT = 500;

    private final Gate gate;

    public ListFilesTool(Gate gate) {
        this.gate = gate;
    }

    @Override
    public String getName() {
        return "list_files";
    }

    @Override
    public String getDescription() {
        return "List the files below a directory, at any depth, sorted. The pattern is a glob"
                + " matched against the path relative to that directory: * and ? stay within one"
                + " directory, ** crosses directories (src/**/*.java), and a pattern without a"
                + " slash matches file names at any depth (*.java). At most " + LIMIT + " files.";
    }

    @Override
    public JsonObject getInputSchema() {
        return new Schema()
                .string("path", "Directory to search (default: the project root)", false)
                .string("pattern", "Glob, e.g. *.java or src/**/*Test.java (default: all files)", false)
                .build();
    }

    @Override
    public ToolOutcome execute(JsonObject args) throws ToolException, MachineException {
        String path = Args.optString(args, "path", ".");
        // Per the description, a pattern without a slash matches file names at any depth, so "*"
        // lists every file below the directory.
        String pattern = Args.optString(args, "pattern", "*");
        // Checked first: the real machine would report a missing directory as "no files".
        FileInfo dir = gate.getMachine().stat(path);
        // A plain file is rejected as well as a missing path, so a single file is never listed
        // through this tool.
        if (dir == null || !dir.isDirectory()) {
            throw new ToolException(path + (dir == null ? " does not exist." : " is not a directory."));
        }
        FindResult result = gate.getMachine().find(path, pattern, LIMIT);
        if (result.getFiles().isEmpty()) {
            return ToolOutcome.notFound("No files match " + pattern + " in " + path + ".");
        }
        StringBuilder sb = new StringBuilder();
        for (FileInfo f : result.getFiles()) {
            sb.append(f.getPath()).append('\n');
        }
        // Unlike GrepTool, this note gives the remainder: 620 matches with 500 listed prints "[...
        // 120 more files; narrow the pattern]".
        if (result.getTotal() > result.getFiles().size()) {
            sb.append("[... ").append(result.getTotal() - result.getFiles().size())
                    .append(" more files; narrow the pattern]\n");
        }
        return ToolOutcome.ok(sb.toString());
    }
}
