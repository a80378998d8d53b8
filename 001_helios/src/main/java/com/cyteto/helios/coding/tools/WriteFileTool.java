package com.cyteto.helios.coding.tools;

import com.google.gson.JsonObject;
import com.cyteto.helios.api.ToolOutcome;
import com.cyteto.helios.coding.machine.FileInfo;
import com.cyteto.helios.coding.machine.MachineException;
import com.cyteto.helios.coding.machine.Operation;

/**
 * Creates (or completely overwrites) a file with the given content, creating parent
 * directories as needed. The write is checked by the gate first.
 */
public class WriteFileTool implements MachineTool {

    /** How many lines of the new content the preview shows. */
    private static final int PREVIEW_LINES = 20;

    private final Gate gate;

    public WriteFileTool(Gate gate) {
        this.gate = gate;
    }

    @Override
    public String getName() {
        return "write_file";
    }

    @Override
    public String getDescription() {
        return "Create a file, or overwrite an existing one completely. Parent directories "
                + "are created. For changes to an existing file prefer edit_file.";
    }

    @Override
    public JsonObject getInputSchema() {
        return new Schema()
                .string("path", "File path", true)
                .string("content", "The complete file content", true)
                .build();
    }

    @Override
    public ToolOutcome execute(JsonObject args) throws ToolException, MachineException {
        String path = Args.requireString(args, "path");
        String content = Args.requireString(args, "content");

        // stat returns null when nothing exists at the path. A directory is rejected before its
        // content is read or the gate is asked.
        FileInfo info = gate.getMachine().stat(path);
        if (info != null && info.isDirectory()) {
            throw new ToolException(info.getPath() + " is a directory.");
        }

        boolean exists = info != null;

        // Overwriting an existing file must not silently change its line endings: if the
        // current file is CRLF, convert the new content to match. Brand-new files keep
        // whatever the content carries.
        String target = exists ? info.getPath() : path;
        if (exists && Text.isCrlf(gate.getMachine().readText(target))) {
            content = Text.toCrlf(content);
        }

        // The gate sees the content after any CRLF conversion, so the preview matches what is
        // actually written.
        gate.check(Operation.write(
                target,
                (exists ? "overwrite with:\n" : "new file:\n") + preview(content)));

        String written = gate.getMachine().writeText(target, content);
        FileInfo result = gate.getMachine().stat(written);
        // "Overwrote" is reported only when the file existed and writeText returned the same path
        // that stat gave; otherwise "Created". The line count is of the content as written.
        return ToolOutcome.ok((exists && written.equals(target) ? "Overwrote " : "Created ")
                + (result != null ? result.getPath() : written)
                + " (" + Text.lines(content).length + " lines)");
    }

    /** The first lines of the new content, each prefixed with "+", for the gate check. */
    private static String preview(String content) {
        // With 25 lines the preview shows the first 20, then "... (5 more lines)".
        String[] lines = Text.lines(content);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(lines.length, PREVIEW_LINES); i++) {
            sb.append("+ ").append(lines[i]).append('\n');
        }
        if (lines.length > PREVIEW_LINES) {
            sb.append("  ... (").append(lines.length - PREVIEW_LINES).append(" more lines)\n");
        }
        return sb.toString();
    }
}
