/*
 * Runs the standard tools over a simulated machine that holds one CRLF file, with an approver that
 * accepts every operation. The tests check that bad calls come back as error results instead of
 * throwing. They also check that an edit written with plain newlines keeps the file's CRLF ends,
 * and how Glob patterns treat folder separators.
 */
package com.cyteto.helios.coding.tools;

import com.cyteto.helios.coding.machine.Glob;
import com.cyteto.helios.coding.simulated.MemoryFileSystem;
import com.cyteto.helios.coding.simulated.SimulatedMachine;
import com.cyteto.helios.llmclient.ToolCall;
import com.cyteto.helios.llmclient.ToolResult;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ToolRegistryTest {

    private final ToolRegistry tools = ToolRegistry.standard(
            new SimulatedMachine(new MemoryFileSystem().put("a.txt", "x\r\ny\r\n")).setChangesNeedApproval(false),
            op -> Approval.APPROVED);

    /**
     * Builds a JSON object from alternating key and value strings, so an odd count would index
     * past the end.
     */
    private static JsonObject args(String... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            o.addProperty(keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    @Test
    void failuresBecomeErrorResults() {
        assertTrue(tools.execute(new ToolCall("1", "nope", new JsonObject())).isError());
        // The arguments are null and the raw text is cut off mid-string; the error quotes that raw
        // text.
        ToolResult cut = tools.execute(new ToolCall("2", "read_file", null, "{\"path\": \"a.t"));
        assertTrue(cut.isError() && cut.getContent().contains("{\"path\": \"a.t"), cut.getContent());
        assertTrue(tools.execute(new ToolCall("3", "read_file", args())).getContent().contains("Missing argument: path"));
        // A timeout of 0 is rejected.
        assertTrue(tools.execute(new ToolCall("4", "shell", args("command", "ls", "timeout", "0"))).isError());
        // old_text "z" does not occur in the file.
        assertTrue(tools.execute(new ToolCall("5", "edit_file", args("path", "a.txt", "old_text", "z", "new_text", "q"))).isError());
    }

    @Test
    void editKeepsCrlfLineEnds() {
        assertFalse(tools.execute(new ToolCall("1", "edit_file", args("path", "a.txt", "old_text", "x\ny", "new_text", "x\nz"))).isError());
        // read_file returns the file text unchanged, and a leading slash names the same file.
        assertEquals("x\r\nz\r\n", tools.execute(new ToolCall("2", "read_file", args("path", "/a.txt"))).getContent());
    }

    @Test
    void globStarStaysInADirectory() {
        // A pattern without a slash matches a file in any folder by its name, even though its
        // regex alone excludes '/'.
        assertTrue(new Glob("*.java").matches("src/util/A.java"));
        assertTrue(new Glob("src/**/*.java").matches("src/A.java"));
        assertTrue(new Glob("src/**/*.java").matches("src/a/b/A.java"));
        assertFalse(new Glob("src/*.java").matches("src/a/A.java"));
        assertTrue(new Glob("[!a-c]?.txt").matches("dz.txt"));
        assertEquals("[^/]*\\.java", Glob.toRegex("*.java"));
    }
}
