/*
 * Assembles the agent's system prompt as one string: fixed working guidance, an approval rule
 * chosen by `autoApprove`, the machine's own description and today's date, then the first project
 * instruction file found on the machine. Instruction files are looked up by their bare names
 * through `Machine.stat` and `readText`, and any `MachineException` along the way just moves on to
 * the next name.
 */
package com.cyteto.helios.coding.agent;

import com.cyteto.helios.coding.machine.FileInfo;
import com.cyteto.helios.coding.machine.Machine;
import com.cyteto.helios.coding.machine.MachineException;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Builds the system prompt for the coding agent: tells the model what it is,
 * how to work, and what environment it acts in.
 */
public class SystemPrompt {

    /** Project instruction files, in order of preference. */
    public static final String[] INSTRUCTION_FILES = { "HELICODE.md", "AGENTS.md", "CLAUDE.md" };

    /**
     * Longer instruction text is cut to this many chars and marked, e.g. 25,000 chars keeps the
     * first 20,000 plus "[... truncated ...]".
     */
    private static final int MAX_INSTRUCTIONS_CHARS = 20_000;

    private SystemPrompt() {}

    /**
     * `autoApprove` only selects which approval rule the prompt states; it changes nothing on the
     * machine.
     */
    public static String build( Machine os, boolean autoApprove ) {
        StringBuilder p = new StringBuilder();

        p.append( "You are helicode, a coding agent. You work in the user's project" );
        p.append( " and complete tasks by calling tools: find and read files, edit them," );
        p.append( " and run commands.\n\n" );

        p.append( "# How to work\n" );
        p.append( "- Explore before changing anything: find the relevant files with grep and" );
        p.append( " list_files, and read them. Do not guess file contents or APIs.\n" );

        p.append( "- Change existing files with edit_file; use write_file for new files or" );
        p.append( " complete rewrites.\n" );

        p.append( "- Match the style of what is there. Keep changes to what the task needs.\n" );

        p.append( "- Verify your work where you can. If something fails, read the error, fix it" );
        p.append( " and try again. Report failures honestly.\n" );

        if ( autoApprove ) {
            p.append( "- Operations run without asking the user. Do not do anything destructive" );
            p.append( " or outside the task unless the user asked for it.\n" );
        } else {
            p.append( "- Some operations need the user's approval. If one is denied, follow the" );
            p.append( " user's feedback instead of retrying it.\n" );
        }

        p.append( "- If the request is unclear or a decision belongs to the user, ask instead" );
        p.append( " of guessing.\n" );

        p.append( "- When you are done, answer briefly: what you changed and how you verified it.\n\n" );

        p.append( "# Environment\n" );
        // Trimming drops any trailing newline from `describe()`, so exactly one newline follows
        // it.
        p.append( os.describe().trim() ).append( '\n' );

        // The date is taken at build time in the local time zone, so a prompt built once keeps
        // that date.
        p.append( "- Date: " ).append( new SimpleDateFormat( "yyyy-MM-dd" ).format( new Date() ) ).append( '\n' );

        String name = null;
        String text = null;

        // The first name in preference order that exists as a non-directory wins, and later names
        // are not looked at, even if the winner turns out blank.
        for ( String candidate : INSTRUCTION_FILES ) {
            try {
                // A missing file stats as null; a failing stat or read skips to the next
                // candidate.
                FileInfo info = os.stat( candidate );
                if ( info != null && !info.isDirectory() ) {
                    name = candidate;
                    text = os.readText( info.getPath() );
                    break;
                }
            } catch ( MachineException ignored ) {}
        }

        // A blank instruction file adds no section at all.
        if ( text != null && !text.trim().isEmpty() ) {
            // The length check runs on the untrimmed text, before the final `trim()`.
            if ( text.length() > MAX_INSTRUCTIONS_CHARS ) {
                text = text.substring( 0, MAX_INSTRUCTIONS_CHARS ) + "\n[... truncated ...]";
            }
            p.append( "\n# Project instructions (" ).append( name ).append( ")\n" );
            p.append( "Follow these; they override the general guidance above.\n\n" );
            p.append( text.trim() ).append( '\n' );
        }

        return p.toString();
    }

}
