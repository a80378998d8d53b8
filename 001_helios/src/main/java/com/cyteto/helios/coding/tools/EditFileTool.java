/*
 * The edit_file tool reads the file through the Gate's machine and adapts the texts to CRLF where
 * the file uses it. It then insists old_text occurs exactly once and shows the user a -/+ preview
 * as a write operation. After approval it splices in new_text and writes the whole file back, and
 * the reply names what writeText returned.
 */
package com.cyteto.helios.coding.tools;

import com.google.gson.JsonObject;
import com.cyteto.helios.api.ToolOutcome;
import com.cyteto.helios.coding.machine.MachineException;
import com.cyteto.helios.coding.machine.Operation;

/**
 * Replaces one exact piece of text in an existing file. The file keeps its encoding and its
 * line ends.
 */
public class EditFileTool implements MachineTool {

    private final Gate gate;

    public EditFileTool(Gate gate) {
        this.gate = gate;
    }

    @Override
    public String getName() {
        return "edit_file";
    }

    @Override
    public String getDescription() {
        return "Change an existing file: replace old_text, which must occur exactly once in the"
                + " file (include enough surrounding lines), with new_text. Read the file first.";
    }

    @Override
    public JsonObject getInputSchema() {
        return new Schema()
                .string("path", "File path", true)
                .string("old_text", "The exact text to replace, with its indentation", true)
                .string("new_text", "The text to put in its place", true)
                .build();
    }

    @Override
    public ToolOutcome execute(JsonObject args) throws ToolException, MachineException {
        String path = Args.requireString(args, "path");
        String oldText = Args.requireString(args, "old_text");
        String newText = Args.requireString(args, "new_text");
        // An empty old_text would be found at index 0 and again at 1, so it is rejected up front
        // with a pointer to write_file.
        if (oldText.isEmpty()) {
            throw new ToolException("old_text is empty; use write_file to create a file.");
        }

        // The read comes before any approval, so a missing or unreadable file ends the call
        // without asking the user.
        String content = gate.getMachine().readText(path);
        // The model writes "\n"; a CRLF file keeps its line ends.
        if (Text.isCrlf(content)) {
            oldText = Text.toCrlf(oldText);
            newText = Text.toCrlf(newText);
        }
        int at = content.indexOf(oldText);
        if (at < 0) {
            throw new ToolException("old_text was not found in " + path + ". Read the file and copy the text exactly.");
        }
        // The second search starts at at + 1, so overlapping occurrences count as repeats: "aa" in
        // "aaa" is found at 0 and again at 1, and is rejected.
        if (content.indexOf(oldText, at + 1) >= 0) {
            throw new ToolException("old_text occurs more than once in " + path + ". Include more lines to make it unique.");
        }

        // The preview is built from the CRLF-adjusted texts, and Text.lines splits at "\r\n" as
        // well, so no stray '\r' reaches it; an empty new_text adds no "+" lines.
        StringBuilder preview = new StringBuilder("edit:\n");
        for (String line : Text.lines(oldText)) {
            preview.append("- ").append(line).append('\n');
        }
        for (String line : Text.lines(newText)) {
            preview.append("+ ").append(line).append('\n');
        }
        gate.check(Operation.write(path, preview.toString()));

        // Only the single matched range is replaced; the text before at and after at +
        // oldText.length() is kept as read.
        String updated = content.substring(0, at) + newText + content.substring(at + oldText.length());
        String written = gate.getMachine().writeText(path, updated);
        // The line count comes from the updated content: "a\nb\n" counts 2, because a final line
        // break adds no line.
        return ToolOutcome.ok("Edited " + written + " (" + Text.lines(updated).length + " lines)");
    }
}
