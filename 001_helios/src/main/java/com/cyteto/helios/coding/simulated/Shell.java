/*
 * Interprets parsed shell scripts on a simulated machine. run parses the text with ShellParser,
 * then runScript walks and-or lists, pipelines and commands, and dispatch sends each simple
 * command to a shell function, a builtin, a machine command or a script file. Output travels
 * through Output objects, and file redirections collect text in FileSink buffers that commit
 * writes to the machine only after the command finishes. The current ShellState is swapped for a
 * copy in subshells, pipeline stages and command substitutions, and for a child in scripts, and a
 * finally block always puts the caller's state back. One shared Limits object counts steps and
 * nesting depth and holds the deadline, while LimitReached and Jump exceptions unwind control
 * flow.
 */
package com.cyteto.helios.coding.simulated;

import com.cyteto.helios.coding.machine.ExecResult;
import com.cyteto.helios.coding.machine.FileInfo;
import com.cyteto.helios.coding.machine.MachineException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Ein simulierter Shell-Interpreter.
 *
 * <p>Ein Shell-Lauf hält seinen eigenen Zustand (Variablen, Funktionen,
 * Schalter) und reicht Dateizugriffe und Kommandos an die
 * {@link SimulatedMachine} weiter.
 */
class Shell {

    /**
     * A step budget value for Limits.maxSteps. step() counts one for each simple command, case,
     * arithmetic or conditional command, and loop round against it.
     */
    static final int DEFAULT_MAX_STEPS = 100000;

    /**
     * enterDepth throws as soon as Limits.depth would go above 100, so the 101st nested level
     * fails.
     */
    static final int MAX_DEPTH = 100; // Funktionen, source, Klammern, $(...) zusammen

    static final int MAX_GLOB = 10000;

    /**
     * Was ein Lauf verbrauchen darf. Unterschalen teilen diese Grenzen.
     * Schritte und Tiefe zählt der Interpreter, die Frist prüft er an
     * denselben Stellen, an denen er Schritte zählt.
     */
    static final class Limits {
        /**
         * Character cap used for every Buffer created here (top output, pipes, file sinks,
         * substitutions) and by checkSize for variable values.
         */
        final int maxChars;
        final int maxSteps;
        /**
         * With timeoutSeconds = 5, the deadline is construction time plus 5000 ms, and step()
         * compares the current clock against it.
         */
        final long deadline;   // 0 heißt: keine Frist
        final int timeoutSeconds;
        /**
         * Mutable counters shared by every Shell that uses this Limits object. step() increments
         * steps, and enterDepth and leaveDepth keep depth balanced.
         */
        int steps;
        int depth;

        Limits(int maxChars, int maxSteps, int timeoutSeconds) {
            this.maxChars = maxChars;
            this.maxSteps = maxSteps;
            this.timeoutSeconds = timeoutSeconds;
            // The 1000L literal widens the product to long, so a large number of seconds cannot
            // overflow int.
            this.deadline = timeoutSeconds > 0
                    ? System.currentTimeMillis() + timeoutSeconds * 1000L : 0;
        }
    }

    /** Was an das Programm auf der Standardeingabe liegt. */
    static final class Input {
        final String text;
        final boolean provided; // false: kein Strom, sondern das Terminal
        /**
         * Read position into text. remaining and atEnd treat any position at or past the end as
         * exhausted input.
         */
        int pos;

        Input(String text, boolean provided) {
            this.text = text;
            this.provided = provided;
        }

        String remaining() {
            // Math.min keeps substring from throwing when pos has moved beyond the end, and yields
            // an empty string instead.
            return text.substring(Math.min(pos, text.length()));
        }

        boolean atEnd() {
            return pos >= text.length();
        }
    }

    /**
     * Sink for standard output or error. Buffer, FileSink and Discard are the implementations in
     * this class.
     */
    abstract static class Output {
        abstract void write(String s);
    }

    /** Sammelt Ausgabe bis zur Zeichengrenze. */
    static final class Buffer extends Output {
        private final StringBuilder sb = new StringBuilder();
        private final int max;

        Buffer(int max) {
            this.max = max;
        }

        @Override
        void write(String s) {
            // The text is appended first and checked afterwards, so the write that crosses the
            // limit stays in the buffer before LimitReached is thrown. With max 10, writing 8 and
            // then 5 characters leaves 13 and throws, while reaching exactly 10 is allowed.
            sb.append(s);
            if (sb.length() > max) {
                throw new LimitReached("output exceeds " + max
                        + " characters; narrow it (grep, head) and run again");
            }
        }

        // schreibt ohne Prüfung der Grenze, für Meldungen der Shell selbst
        void writeAlways(String s) {
            sb.append(s);
        }

        String text() {
            return sb.toString();
        }

        void clear() {
            sb.setLength(0);
        }
    }

    /** Eine Grenze, die den Lauf stoppt. */
    static final class LimitReached extends RuntimeException {
        /**
         * run turns a true flag into ExecResult.timedOut rather than an exit with status 1.
         */
        final boolean timeout;

        LimitReached(String message) {
            this(message, false);
        }

        LimitReached(String message, boolean timeout) {
            // Suppression is disabled and the stack trace is not writable, so building this
            // exception records no stack.
            super(message, null, false, false);
            this.timeout = timeout;
        }
    }

    private static class OutputLimitException extends Exception {
    }

    /** Eine Datei, auf die umgeleitet wird. Geschrieben wird am Ende. */
    static final class FileSink extends Output {
        final String path;
        final boolean append;
        /**
         * Holds everything written to this sink until commit writes it to path. The same maxChars
         * cap as other buffers applies.
         */
        final Buffer buffer;

        FileSink(String path, boolean append, int max) {
            this.path = path;
            this.append = append;
            this.buffer = new Buffer(max);
        }

        @Override
        void write(String s) {
            buffer.write(s);
        }
    }

    /** Was ein Knoten bekommt: wohin er liest und wohin er schreibt. */
    static final class IO {
        final Input in;
        final Output out;
        final Output err;
        /**
         * True when a machine command may write straight to the real terminal. redirect clears it
         * once input or output is rerouted, and pipeline stages and command substitutions always
         * pass false.
         */
        final boolean terminal;

        IO(Input in, Output out, Output err, boolean terminal) {
            this.in = in;
            this.out = out;
            this.err = err;
            this.terminal = terminal;
        }
    }

    /**
     * Pairs the rerouted IO with the file sinks that commit must write once the command has run.
     */
    private static final class Redirected {
        final IO io;
        final List<FileSink> sinks;

        Redirected(IO io, List<FileSink> sinks) {
            this.io = io;
            this.sinks = sinks;
        }
    }

    /** Sprünge für {@code break}, {@code continue}, {@code return} und {@code exit}, ohne Stacktrace. */
    abstract static class Jump extends RuntimeException {
        Jump() {
            super(null, null, false, false);
        }
    }

    static final class Break extends Jump {
        /**
         * Mutable because each enclosing loop that is not the target decrements it and rethrows.
         * The loop that catches it with levels at 1 handles the break itself.
         */
        int levels;

        Break(int levels) {
            this.levels = levels;
        }
    }

    static final class Continue extends Jump {
        /**
         * Decremented and rethrown by each loop in the same way as Break.levels. At 1, the
         * catching loop simply moves on to its next round.
         */
        int levels;

        Continue(int levels) {
            this.levels = levels;
        }
    }

    static final class Return extends Jump {
        final int status;

        Return(int status) {
            this.status = status;
        }
    }

    static final class Exit extends Jump {
        final int status;

        Exit(int status) {
            this.status = status;
        }
    }

    final SimulatedMachine os;
    final Limits limits;
    final Terminal terminal;
    final boolean traceChanges;
    final boolean session;
    final ShellExpansion expansion = new ShellExpansion(this);
    /**
     * The run's main buffer. The top-level IO points both stdout and stderr at it, shell messages
     * go in through writeAlways, and flushToTerminal drains it.
     */
    private final Buffer top;

    // Der Zustand, der gerade gilt; Unterschalen arbeiten auf einer Kopie.
    ShellState state;

    String scriptName; // Name des laufenden Skripts für Meldungen, sonst null
    boolean multiLine; // mehrere Zeilen, also mit Zeilennummer
    int line = 1;
    /**
     * A counter rather than a flag, so nested conditions and negations can each increment and
     * decrement on their own. runAndOr raises set -e only while it is zero.
     */
    int suppressErrexit; // -e schweigt in Bedingungen und hinter !
    /**
     * Reset to 0 inside functions and scripts so that break cannot leave them. The callers save it
     * and restore it afterwards.
     */
    int loopDepth;
    int functionDepth;
    int sourceDepth;
    /**
     * Raised for subshells and for script runs, and lowered again in their finally blocks.
     */
    int subshellLevel;
    /**
     * runSimple resets this to -1, so a command made only of assignments returns the status of its
     * last substitution, or 0 if there was none.
     */
    int substitutionStatus = -1; // Status der letzten Kommandoersetzung

    Shell(SimulatedMachine os, ShellState state, Limits limits, Terminal terminal,
                           boolean session, boolean traceChanges) {
        this.os = os;
        this.state = state;
        this.limits = limits;
        this.terminal = terminal;
        this.session = session;
        this.traceChanges = traceChanges;
        // Standard output and error of the whole run share this one buffer, capped at maxChars.
        this.top = new Buffer(limits.maxChars);
    }

    /**
     * Der Zustand eines frischen Laufs: Arbeitsverzeichnis, HOME und USER
     * kommen von der Maschine, dazu die üblichen exportierten Variablen und
     * die Umgebung der Maschine.
     */
    static ShellState initialState(SimulatedMachine os, boolean atTerminal) {
        // Machine environment entries are applied after the defaults, so a PWD or PATH from the
        // machine overrides them. IFS is put last, unexported, replacing any IFS from the
        // environment.
        ShellState st = new ShellState();
        st.cwd = os.getCwd();
        String home = os.getHome();
        exported(st, "HOME", home);
        if (os.getUser() != null) {
            exported(st, "USER", os.getUser());
            exported(st, "LOGNAME", os.getUser());
        }
        exported(st, "PWD", st.cwd);
        exported(st, "SHELL", "/bin/sh");
        exported(st, "PATH", SimulatedMachine.BIN);
        if (atTerminal) {
            // TERM is only exported when the run is attached to a terminal.
            exported(st, "TERM", "xterm");
        }
        for (Map.Entry<String, String> e : os.getEnvironment().entrySet()) {
            exported(st, e.getKey(), e.getValue());
        }
        st.globals.put("IFS", new ShellState.Var(ShellExpansion.DEFAULT_IFS));
        return st;
    }

    private static void exported(ShellState st, String name, String value) {
        // Builds a fresh exported variable and replaces any earlier entry with the same name.
        ShellState.Var v = new ShellState.Var(value);
        v.exported = true;
        st.globals.put(name, v);
    }

    /**
     * Führt eine Eingabe aus und gibt die gesammelte Ausgabe mit dem Status
     * zurück.
     */
    ExecResult run(String text) {
        // Decides whether prefix shows line numbers. Trimming first means "echo hi\n" counts as
        // one line, while "a\nb" counts as several.
        this.multiLine = text.trim().indexOf('\n') >= 0;
        ShellNode.Script script;
        try {
            script = ShellParser.parse(text);
        } catch (ShellSyntaxException e) {
            // Ein Syntaxfehler führt nichts aus
            top.writeAlways("shell: " + e.describe() + "\n");
            // A syntax error executes nothing. Its status 2 is recorded so the next run sees it as
            // the last status.
            state.lastStatus = 2;
            return ExecResult.exited(top.text(), 2);
        }
        int status;
        try {
            // The top-level IO has empty, non-provided input and sends both streams to top. It is
            // marked as terminal only when a Terminal exists.
            status = runScript(script, new IO(new Input("", false), top, top, terminal != null));
        } catch (Exit e) {
            // A jump that escapes every loop, function and script ends the run: exit and return
            // pass on their status, and a stray break or continue counts as success.
            status = e.status;
        } catch (Return e) {
            status = e.status;
        } catch (Break e) {
            status = 0;
        } catch (Continue e) {
            status = 0;
        } catch (ShellError e) {
            top.writeAlways(prefix() + e.getMessage() + "\n");
            status = e.getStatus();
        } catch (LimitReached e) {
            // The limit message starts on a new line unless the buffer is empty or already ends
            // with a newline.
            top.writeAlways((top.text().isEmpty() || top.text().endsWith("\n") ? "" : "\n")
                    + "shell: " + e.getMessage() + "\n");
            state.lastStatus = 1;
            return e.timeout ? ExecResult.timedOut(top.text()) : ExecResult.exited(top.text(), 1);
        }
        state.lastStatus = status;
        return ExecResult.exited(top.text(), status);
    }

    // --- Ausführung ---------------------------------------------------------------

    int runScript(ShellNode.Script s, IO io) {
        // Runs the and-or items in order and returns the status of the last one, or 0 for an empty
        // script.
        int status = 0;
        for (ShellNode.AndOr a : s.items) {
            status = runAndOr(a, io);
        }
        return status;
    }

    private int runAndOr(ShellNode.AndOr a, IO io) {
        // This starting value is only returned when the list has no pipelines, since the first
        // pipeline always runs.
        int status = state.lastStatus;
        int n = a.pipelines.size();
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                boolean and = a.operators.get(i - 1).equals("&&");
                // && skips a pipeline when the previous status is nonzero, and || skips it when
                // the status is zero. A skipped pipeline leaves status unchanged, so in "false &&
                // a || b" the status 1 from false skips a and then runs b.
                if (and ? status != 0 : status == 0) {
                    continue;
                }
            }
            ShellNode.Pipeline p = a.pipelines.get(i);
            boolean last = i == n - 1;
            if (!last) {
                suppressErrexit++; // alles vor einem && und einem || darf scheitern
            }
            try {
                status = runPipeline(p, io);
            } finally {
                if (!last) {
                    suppressErrexit--;
                }
            }
            state.lastStatus = status;
            // set -e fires only for the final pipeline of the list, only when it is not negated
            // with !, and only outside any condition.
            if (last && status != 0 && !p.bang && state.errexit && suppressErrexit == 0) {
                // set -e: der letzte Befehl der Liste ist gescheitert
                throw new Exit(status);
            }
        }
        return status;
    }

    private int runPipeline(ShellNode.Pipeline p, IO io) {
        if (p.bang) {
            // Counts for the whole pipeline, including all of its stages.
            suppressErrexit++; // ein Befehl hinter ! darf scheitern
        }
        try {
            int status;
            if (p.commands.size() == 1) {
                status = runCommand(p.commands.get(0), io);
            } else {
                // Jede Stufe läuft in einer eigenen Unterschale, gekoppelt durch
                // Puffer; Variablenänderungen einer Stufe gehen verloren
                Input in = io.in;
                // Stages run strictly one after another. The complete output of one stage becomes
                // the input text of the next, so a stage sees nothing until the one before it has
                // finished.
                status = 0;
                int failed = 0;
                for (int i = 0; i < p.commands.size(); i++) {
                    ShellNode.CommandNode c = p.commands.get(i);
                    boolean last = i == p.commands.size() - 1;
                    // The last stage writes to the caller's output, and every other stage writes
                    // to a fresh buffer with the same character cap.
                    Buffer pipe = last ? null : new Buffer(limits.maxChars);
                    Output out = last ? io.out : pipe;
                    // When errorsToPipe is set for a stage other than the last, its standard error
                    // goes into the pipe together with its output.
                    Output err = !last && p.errorsToPipe.get(i) ? pipe : io.err;
                    IO stage = new IO(in, out, err, false);
                    status = subshell(() -> runCommand(c, stage), err);
                    if (status != 0) {
                        // failed keeps the most recent nonzero stage status. With pipefail, stage
                        // statuses 2, 0, 0 give 2 instead of 0, and 2, 3, 0 give 3.
                        failed = status;
                    }
                    if (!last) {
                        in = new Input(pipe.text(), true);
                    }
                }
                if (state.pipefail) {
                    status = failed;
                }
            }
            // ! inverts the status: 0 becomes 1, and any nonzero value becomes 0.
            return p.bang ? (status == 0 ? 1 : 0) : status;
        } finally {
            if (p.bang) {
                suppressErrexit--;
            }
        }
    }

    /** Führt body auf einer Kopie des Zustands aus: Unterschale, Pipeline-Stufe, Kommandoersetzung. */
    int subshell(Body body, Output err) {
        // The copy is swapped out again in finally, so nothing the body changes in state survives,
        // even when it throws.
        // The subshell counts toward MAX_DEPTH, entered before state is swapped, since the finally
        // that swaps it back is not reached when this throws. leaveDepth in finally keeps the
        // shared counter balanced.
        enterDepth();
        ShellState saved = state;
        state = saved.copy();
        subshellLevel++;
        try {
            return body.run();
        } catch (Exit e) {
            return e.status;
        } catch (Return e) {
            return e.status;
        } catch (Break e) {
            return 0;
        } catch (Continue e) {
            return 0;
        } catch (ShellError e) {
            // Non-fatal shell errors pass on to the caller. Only fatal ones are reported here on
            // err and turned into the subshell's status.
            if (!e.isFatal()) {
                throw e;
            }
            err.write(prefix() + e.getMessage() + "\n");
            return e.getStatus();
        } finally {
            state = saved;
            subshellLevel--;
            leaveDepth();
        }
    }

    /**
     * Target for lambdas that run some code and return a status. subshell and withVariables use
     * it.
     */
    interface Body {
        int run();
    }

    int runCommand(ShellNode.CommandNode c, IO io) {
        // Recorded before the command runs, so prefix reports this command's line in any message
        // it causes.
        line = c.line;
        try {
            if (c instanceof ShellNode.Simple) {
                return runSimple((ShellNode.Simple) c, io);
            }
            if (c instanceof ShellNode.FunctionDef) {
                ShellNode.FunctionDef f = (ShellNode.FunctionDef) c;
                // Stores the definition node and replaces any earlier function with the same name.
                // Inside a subshell copy, the definition disappears again afterwards.
                state.functions.put(f.name, f);
                return 0;
            }
            // Zusammengesetzte Befehle: Umlenkungen in Dateien werden erst nach
            // dem Lauf geschrieben
            Redirected r = redirect(c.redirects, io);
            if (r == null) {
                // A null result means a redirection failed and the error was already written, so
                // the command is not run.
                return 1;
            }
            int status;
            try {
                status = runCompound(c, r.io);
            } catch (RuntimeException e) {
                // Sinks are committed even when the body throws, so output gathered before an exit
                // or a limit still reaches its files.
                commit(r, io);
                throw e;
            }
            int written = commit(r, io);
            // A failed file write (status 1 from commit) takes precedence over the command's own
            // status.
            return written != 0 ? written : status;
        } catch (ShellError e) {
            if (e.isFatal()) {
                throw e;
            }
            // Non-fatal errors are reported on this command's error stream with the location
            // prefix, and their status becomes the command's status. Fatal ones keep unwinding.
            io.err.write(prefix() + e.getMessage() + "\n");
            return e.getStatus();
        }
    }

    private int runCompound(ShellNode.CommandNode c, IO io) {
        if (c instanceof ShellNode.Group) {
            // A group runs in the current state, so its variable changes remain. A subshell runs
            // on a copy.
            return runScript(((ShellNode.Group) c).body, io);
        }
        if (c instanceof ShellNode.Subshell) {
            ShellNode.Script body = ((ShellNode.Subshell) c).body;
            return subshell(() -> runScript(body, io), io.err);
        }
        if (c instanceof ShellNode.If) {
            return runIf((ShellNode.If) c, io);
        }
        if (c instanceof ShellNode.Loop) {
            return runLoop((ShellNode.Loop) c, io);
        }
        if (c instanceof ShellNode.For) {
            return runFor((ShellNode.For) c, io);
        }
        if (c instanceof ShellNode.ArithFor) {
            return runArithFor((ShellNode.ArithFor) c, io);
        }
        if (c instanceof ShellNode.Case) {
            return runCase((ShellNode.Case) c, io);
        }
        if (c instanceof ShellNode.Arith) {
            step();
            // A nonzero arithmetic result means success. (( 0 )) gives status 1, and (( 3 )) gives
            // 0.
            return arith(expansion.string(((ShellNode.Arith) c).expr, io)) != 0 ? 0 : 1;
        }
        if (c instanceof ShellNode.Cond) {
            step();
            return cond(((ShellNode.Cond) c).expr, io) ? 0 : 1;
        }
        throw new IllegalStateException("unknown command " + c.getClass());
    }

    private int condition(ShellNode.Script s, IO io) {
        // Balanced in finally, so a condition that throws still leaves the counter unchanged.
        suppressErrexit++; // in Bedingungen von if und while schweigt errexit
        try {
            return runScript(s, io);
        } finally {
            suppressErrexit--;
        }
    }

    private int runIf(ShellNode.If c, IO io) {
        for (int i = 0; i < c.conditions.size(); i++) {
            // The first condition that returns 0 selects its body. If no condition succeeds and
            // there is no else branch, the status is 0.
            if (condition(c.conditions.get(i), io) == 0) {
                return runScript(c.bodies.get(i), io);
            }
        }
        if (c.elseBody != null) {
            return runScript(c.elseBody, io);
        }
        return 0;
    }

    private int runLoop(ShellNode.Loop c, IO io) {
        int status = 0;
        loopDepth++;
        try {
            while (true) {
                // Each check of the condition counts as a step, including the last one that ends
                // the loop.
                step();
                // while runs the body when the condition succeeds, and until runs it when the
                // condition fails. For until with condition status 1: false == !true, which is
                // false == false and therefore true, so the body runs.
                boolean go = (condition(c.condition, io) == 0) == !c.until;
                if (!go) {
                    break;
                }
                try {
                    status = runScript(c.body, io);
                } catch (Break b) {
                    if (b.levels > 1) {
                        b.levels--;
                        throw b;
                    }
                    break;
                } catch (Continue k) {
                    if (k.levels > 1) {
                        k.levels--;
                        throw k;
                    }
                }
            }
        } finally {
            loopDepth--;
        }
        // The status of the last body run, or 0 when the body never ran.
        return status;
    }

    private int runFor(ShellNode.For c, IO io) {
        // Without a word list, the loop iterates over a copy of the positional parameters, so
        // changes to them inside the body do not affect the iteration.
        List<String> items = c.words == null ? new ArrayList<>(state.positional)
                : expansion.words(c.words, io);
        int status = 0;
        loopDepth++;
        try {
            for (String item : items) {
                step();
                // The loop variable is set in the current state and keeps the last item after the
                // loop ends.
                state.set(c.variable, item);
                try {
                    status = runScript(c.body, io);
                } catch (Break b) {
                    if (b.levels > 1) {
                        b.levels--;
                        throw b;
                    }
                    break;
                } catch (Continue k) {
                    if (k.levels > 1) {
                        k.levels--;
                        throw k;
                    }
                }
            }
        } finally {
            loopDepth--;
        }
        return status;
    }

    private int runArithFor(ShellNode.ArithFor c, IO io) {
        int status = 0;
        if (c.init != null) {
            // The init expression runs once, before depth counting and the first step. A missing
            // condition makes the loop run until break, a limit or a jump ends it.
            arith(expansion.string(c.init, io));
        }
        loopDepth++;
        try {
            while (true) {
                step();
                if (c.condition != null && arith(expansion.string(c.condition, io)) == 0) {
                    break;
                }
                try {
                    status = runScript(c.body, io);
                } catch (Break b) {
                    if (b.levels > 1) {
                        b.levels--;
                        throw b;
                    }
                    break;
                } catch (Continue k) {
                    // A continue handled here falls through to the step expression below, while
                    // break leaves the loop without evaluating it.
                    if (k.levels > 1) {
                        k.levels--;
                        throw k;
                    }
                }
                if (c.step != null) {
                    arith(expansion.string(c.step, io));
                }
            }
        } finally {
            loopDepth--;
        }
        return status;
    }

    private int runCase(ShellNode.Case c, IO io) {
        // The word is expanded once and compared against the item patterns in order. The first
        // item that matches runs its body.
        step();
        String word = expansion.string(c.word, io);
        int status = 0;
        int i = 0;
        while (i < c.items.size()) {
            ShellNode.CaseItem item = c.items.get(i);
            if (!caseMatches(item, word, io)) {
                i++;
                continue;
            }
            status = runScript(item.body, io);
            // ;& fällt in den nächsten Zweig durch, ohne dessen Muster zu prüfen
            while (item.terminator.equals(";&") && i + 1 < c.items.size()) {
                // With items A ;&, B ;;, C and A matching, A and then B run without testing B's
                // patterns, and B's ;; ends the case.
                item = c.items.get(++i);
                status = runScript(item.body, io);
            }
            // After ;;&, testing continues with the item after the one that ran last, so more
            // items can match.
            if (item.terminator.equals(";;&")) {
                i++;
                continue;
            }
            break;
        }
        return status;
    }

    private boolean caseMatches(ShellNode.CaseItem item, String word, IO io) {
        // An item matches when any one of its patterns matches the word.
        for (ShellNode.Word p : item.patterns) {
            if (ShellPattern.matches(expansion.pattern(p, io), word)) {
                return true;
            }
        }
        return false;
    }

    private boolean cond(ShellNode.CondExpr e, IO io) {
        if (e instanceof ShellNode.CondLogical) {
            ShellNode.CondLogical l = (ShellNode.CondLogical) e;
            return l.and ? cond(l.left, io) && cond(l.right, io) : cond(l.left, io) || cond(l.right, io);
        }
        if (e instanceof ShellNode.CondNot) {
            return !cond(((ShellNode.CondNot) e).expr, io);
        }
        if (e instanceof ShellNode.CondUnary) {
            ShellNode.CondUnary u = (ShellNode.CondUnary) e;
            String arg = expansion.string(u.word, io);
            if (u.op == null) {
                // With no operator, [[ word ]] is true exactly when the expanded word is
                // non-empty.
                return !arg.isEmpty();
            }
            if (u.op.equals("-v")) {
                return expansion.lookup(arg) != null;
            }
            if (u.op.equals("-o")) {
                return option(arg);
            }
            return TestExpression.unary(u.op, arg, os, state.cwd);
        }
        ShellNode.CondBinary b = (ShellNode.CondBinary) e;
        String left = expansion.string(b.left, io);
        if (b.op.equals("==") || b.op.equals("=") || b.op.equals("!=")) {
            // For ==, = and != the right side is used as a pattern, so [[ abc == a* ]] is true.
            boolean m = ShellPattern.matches(expansion.pattern(b.right, io), left);
            return b.op.equals("!=") ? !m : m;
        }
        if (b.op.equals("=~")) {
            String regex = expansion.regex(b.right, io);
            Matcher m;
            try {
                m = Pattern.compile(regex).matcher(left);
            } catch (PatternSyntaxException x) {
                throw new ShellError("invalid regular expression " + regex + ": " + x.getDescription(),
                        2, false);
            }
            // Every earlier BASH_REMATCH entry is removed before matching, even when this match
            // fails. The loop runs over a copy of the key set because it removes entries from the
            // map it is reading.
            for (String name : new ArrayList<>(state.globals.keySet())) {
                if (name.startsWith("BASH_REMATCH")) {
                    state.globals.remove(name);
                }
            }
            // find searches anywhere in the text, so "b+" matches inside "abbc" without anchors.
            if (!m.find()) {
                return false;
            }
            state.set("BASH_REMATCH", m.group());
            // Group 0 is the whole match. Groups that took part in no match are stored as empty
            // strings.
            for (int g = 0; g <= m.groupCount(); g++) {
                state.set("BASH_REMATCH[" + g + "]", m.group(g) != null ? m.group(g) : "");
            }
            return true;
        }
        String right = expansion.string(b.right, io);
        if (b.op.equals("<")) {
            // < and > compare with String.compareTo, which orders by UTF-16 code units rather than
            // by locale.
            return left.compareTo(right) < 0;
        }
        if (b.op.equals(">")) {
            return left.compareTo(right) > 0;
        }
        if (b.op.equals("-ef")) {
            return VirtualPaths.absolute(state.cwd, left).equals(VirtualPaths.absolute(state.cwd, right));
        }
        if (b.op.equals("-nt") || b.op.equals("-ot")) {
            return false; // Zeitvergleiche werden nicht unterstützt
        }
        // Both sides are passed through arith, so each one is evaluated by ShellArithmetic rather
        // than read as a plain integer.
        long l = arith(left);
        long r = arith(right);
        if (b.op.equals("-eq")) {
            return l == r;
        }
        if (b.op.equals("-ne")) {
            return l != r;
        }
        if (b.op.equals("-lt")) {
            return l < r;
        }
        if (b.op.equals("-le")) {
            return l <= r;
        }
        if (b.op.equals("-gt")) {
            return l > r;
        }
        return l >= r;
    }

    /**
     * Reports the named set -o switch from the current state. Any name not listed is reported as
     * off.
     */
    boolean option(String name) {
        if (name.equals("errexit")) {
            return state.errexit;
        }
        if (name.equals("nounset")) {
            return state.nounset;
        }
        if (name.equals("xtrace")) {
            return state.xtrace;
        }
        if (name.equals("pipefail")) {
            return state.pipefail;
        }
        if (name.equals("noglob")) {
            return state.noglob;
        }
        return false;
    }

    // --- einfache Kommandos -------------------------------------------------------

    private int runSimple(ShellNode.Simple c, IO io) {
        step();
        // Reset so that only substitutions made while expanding this command count toward the
        // status of an assignment-only command.
        substitutionStatus = -1;
        List<String> words = expansion.words(c.words, io);
        if (words.isEmpty()) {
            // Reine Zuweisungen setzen Variablen in der Shell selbst
            for (ShellNode.Assign a : c.assigns) {
                assign(a, io);
            }
            Redirected r = redirect(c.redirects, io); // angelegt, aber in keinen Puffer geschrieben
            if (r == null) {
                return 1;
            }
            int written = commit(r, io);
            if (written != 0) {
                return written;
            }
            // For x=$(false), the status is 1 from the substitution. For x=1, it is 0.
            return substitutionStatus >= 0 ? substitutionStatus : 0;
        }
        // Prefix assignments are collected in order without touching the state. A repeated name
        // keeps its first position, but the later value wins, and += appends to the value
        // currently visible.
        Map<String, String> prefix = new LinkedHashMap<>();
        for (ShellNode.Assign a : c.assigns) {
            String v = expansion.string(a.value, io);
            if (a.append) {
                String old = expansion.lookup(a.name);
                v = (old == null ? "" : old) + v;
            }
            prefix.put(a.name, v);
        }
        if (state.xtrace) {
            // xtrace prints the words after expansion, without the prefix assignments.
            io.err.write("+ " + quoteAll(words) + "\n");
        }
        Redirected r = redirect(c.redirects, io);
        if (r == null) {
            return 1;
        }
        int status;
        try {
            // Präfixzuweisungen gelten nur für diesen Aufruf
            status = withVariables(prefix, () -> dispatch(words, r.io, true));
        } catch (RuntimeException e) {
            commit(r, io);
            throw e;
        }
        int written = commit(r, io);
        return written != 0 ? written : status;
    }

    private void assign(ShellNode.Assign a, IO io) {
        // += appends to the current value, and an unset variable counts as empty. The size check
        // runs before anything is stored.
        String v = expansion.string(a.value, io);
        if (a.append) {
            String old = state.get(a.name);
            v = (old == null ? "" : old) + v;
        }
        checkSize(v);
        if (state.xtrace) {
            io.err.write("+ " + a.name + "=" + quote(v) + "\n");
        }
        state.set(a.name, v);
    }

    void checkSize(String value) {
        if (value.length() > limits.maxChars) {
            throw new LimitReached("a variable exceeds " + limits.maxChars
                    + " characters; work with files instead");
        }
    }

    /** Führt mit exportierten Präfixvariablen aus und stellt sie danach wieder her. */
    int withVariables(Map<String, String> vars, Body body) {
        // Each old variable is copied before the override. Afterwards, a variable that did not
        // exist before is unset unless it has become readonly, and one that existed gets its old
        // value and export flag back. Example: FOO="a" unexported, then "FOO=1 cmd" sees an
        // exported FOO=1, and afterwards FOO is "a" and unexported again.
        if (vars.isEmpty()) {
            return body.run();
        }
        Map<String, ShellState.Var> saved = new HashMap<>();
        for (Map.Entry<String, String> e : vars.entrySet()) {
            ShellState.Var old = state.lookup(e.getKey());
            saved.put(e.getKey(), old == null ? null : old.copy());
            state.set(e.getKey(), e.getValue());
            state.export(e.getKey());
        }
        try {
            return body.run();
        } finally {
            for (Map.Entry<String, ShellState.Var> e : saved.entrySet()) {
                ShellState.Var now = state.lookup(e.getKey());
                if (e.getValue() == null) {
                    if (now != null && !now.readonly) {
                        state.unset(e.getKey());
                    }
                } else if (now != null) {
                    now.value = e.getValue().value;
                    now.exported = e.getValue().exported;
                }
            }
        }
    }

    /** Ein einzelner Befehl: Shellfunktion, Builtin, Maschinenbefehl oder Programmdatei. */
    int dispatch(List<String> words, IO io, boolean functions) {
        // Expects at least one word. When functions is false, shell functions are skipped, so a
        // function with the same name as a command cannot take over a call made from runFile.
        String name = words.get(0);
        List<String> args = new ArrayList<>(words.subList(1, words.size()));
        if (functions) {
            ShellNode.FunctionDef f = state.functions.get(name);
            if (f != null) {
                return callFunction(f, args, io);
            }
        }
        ShellBuiltins.Builtin b = ShellBuiltins.get(name);
        if (b != null) {
            return b.run(this, args, io);
        }
        return runExternal(name, args, io);
    }

    int runExternal(String name, List<String> args, IO io) {
        // A machine command with this name is used first. Only names containing a slash fall back
        // to a file, and any other unknown name gives 127.
        Command command = os.getCommand(name);
        if (command == null) {
            if (name.indexOf('/') >= 0) {
                return runFile(name, args, io);
            }
            io.err.write(prefix() + name + ": command not found. Run `help` for the available commands.\n");
            return 127;
        }
        return runMachineCommand(command, name, args, io);
    }

    private int runMachineCommand(Command command, String name, List<String> args, IO io) {
        // With traceChanges, commands that change the machine are echoed to top, whatever their
        // redirections.
        if (traceChanges && command.isMutating()) {
            List<String> all = new ArrayList<>();
            all.add(name);
            all.addAll(args);
            top.writeAlways("+ " + quoteAll(all) + "\n");
        }
        // --help und -h zeigen die Hilfe des Befehls
        if (args.size() == 1 && (args.get(0).equals("--help") || args.get(0).equals("-h"))) {
            io.out.write(command.getUsage().trim() + "\n");
            return 0;
        }
        // Output buffered so far is flushed before the command writes directly to the terminal, so
        // the order on screen is kept.
        boolean attached = io.terminal && terminal != null;
        if (attached) {
            flushToTerminal();
        }
        // A one-element array lets the command change the directory. A different value afterwards
        // is applied through changeDirectory.
        String[] cwd = {state.cwd};
        // The unread input is handed over whole, and this Input's position is not advanced here.
        CommandContext ctx = new CommandContext(os, name, args, io.in.remaining(),
                io.in.provided, cwd, attached ? terminal : null, state.environment());
        int status;
        try {
            status = command.run(ctx);
        } catch (MachineException e) {
            ctx.error(e.getMessage());
            status = 1;
        } catch (ShellError | LimitReached | Jump e) {
            throw e;
        } catch (RuntimeException e) {
            ctx.error("failed: " + e);
            status = 1;
        }
        // The command's errors are written before its output.
        io.err.write(ctx.getErrors());
        io.out.write(ctx.getOutput());
        if (!cwd[0].equals(state.cwd)) {
            changeDirectory(cwd[0]);
        }
        return status;
    }

    /**
     * Schreibt bisher Gepuffertes aufs Terminal, bevor ein Befehl direkt
     * darauf schreibt, damit die Reihenfolge stimmt.
     */
    void flushToTerminal() {
        // Only needed when a terminal exists and top holds text. Clearing top afterwards prevents
        // the text from being written twice.
        if (terminal != null && !top.text().isEmpty()) {
            terminal.write(top.text());
            top.clear();
        }
    }

    private int runFile(String name, List<String> args, IO io) {
        // The name is resolved against the current directory after home expansion, and the last
        // path component gives a possible command name.
        String path = resolve(name);
        String command = VirtualPaths.name(path);
        try {
            // Ein Pfad in /usr/bin auf einen Maschinenbefehl ruft den Befehl selbst auf
            if (SimulatedMachine.BIN.equals(VirtualPaths.parent(path))
                    && os.getCommand(command) != null && os.stat(path) != null) {
                return dispatch(prepend(command, args), io, false);
            }
            FileInfo info = os.stat(path);
            if (info == null) {
                io.err.write(prefix() + name + ": No such file or directory\n");
                return 127;
            }
            if (info.isDirectory()) {
                io.err.write(prefix() + name + ": Is a directory\n");
                return 126;
            }
            // Execution is refused unless the mode string's third character is 'x'. A null mode
            // skips this check.
            if (info.getMode() != null && info.getMode().charAt(2) != 'x') {
                io.err.write(prefix() + name + ": Permission denied\n");
                return 126;
            }
            String text = os.readText(path);
            // Only the first line, trimmed, is checked for the #! marker.
            String first = text.split("\n", 2)[0].trim();
            if (!first.startsWith("#!")) {
                io.err.write(prefix() + name + ": cannot execute: the first line must name "
                        + "the interpreter, like #!/bin/sh or #!/usr/bin/idql\n");
                return 126;
            }
            // The raw first word is kept for the error message, while interpreter resolves env
            // forms. "#!/usr/bin/env bash" yields bash and runs the file as a shell script.
            String interpreter = first.substring(2).trim().split("\\s+")[0];
            command = interpreter(first);
            if (isShell(command)) {
                // The script path serves as both $0 and the name shown in messages.
                return runShellText(text, path, args, io, path);
            }
            // An empty name means an env line named no program, which is reported like a missing
            // interpreter.
            if (command.isEmpty() || os.getCommand(command) == null) {
                io.err.write(prefix() + name + ": bad interpreter " + interpreter
                        + ": No such file or directory\n");
                return 126;
            }
            // Ausführen heißt, den Interpreter das Skript lesen lassen.
            List<String> call = new ArrayList<>();
            // The interpreter is called with the script path followed by the original arguments.
            call.add(command);
            call.add(path);
            call.addAll(args);
            return dispatch(call, io, false);
        } catch (MachineException e) {
            io.err.write(prefix() + name + ": " + e.getMessage() + "\n");
            return 126;
        }
    }

    /**
     * Was hinter dem {@code #!} genannt wird: das Kommando, das laufen wird.
     * {@code #!/usr/bin/env flor} nennt flor, {@code env VAR=x prog} nennt prog.
     */
    static String interpreter(String shebang) {
        // For "#!/usr/bin/env -S VAR=x flor -q", the words are /usr/bin/env, -S, VAR=x, flor and
        // -q. The first reduces to env, so -S and VAR=x are skipped and flor is returned.
        String[] words = shebang.substring(2).trim().split("\\s+");
        String command = VirtualPaths.name(words[0]);
        if (!command.equals("env")) {
            return command;
        }
        for (int i = 1; i < words.length; i++) {
            if (!words[i].startsWith("-") && !words[i].contains("=")) {
                return VirtualPaths.name(words[i]);
            }
        }
        return "";
    }

    static boolean isShell(String name) {
        // Only sh and bash are run by this interpreter itself. Every other interpreter is
        // dispatched as a command.
        return name.equals("sh") || name.equals("bash");
    }

    private static List<String> prepend(String first, List<String> rest) {
        List<String> all = new ArrayList<>();
        all.add(first);
        all.addAll(rest);
        return all;
    }

    int callFunction(ShellNode.FunctionDef f, List<String> args, IO io) {
        // Depth is entered before anything is saved, because the finally that restores the state
        // is only reached once the try has begun.
        enterDepth();
        List<String> savedPositional = state.positional;
        int savedLoop = loopDepth;
        // The arguments become $1 onward while $0 stays unchanged, and a new innermost scope is
        // pushed for local variables.
        state.positional = new ArrayList<>(args);
        state.locals.addFirst(new HashMap<>());
        // break in der Funktion erreicht keine Schleife des Aufrufers
        loopDepth = 0;
        functionDepth++;
        try {
            // Runs the body through runCommand, so redirections attached to the function body
            // apply. return stops here, while exit keeps unwinding.
            return runCommand(f.body, io);
        } catch (Return r) {
            return r.status;
        } finally {
            functionDepth--;
            loopDepth = savedLoop;
            // Restored in reverse order of setup, so the local scope pushed for this call is the
            // one removed.
            state.locals.removeFirst();
            state.positional = savedPositional;
            leaveDepth();
        }
    }

    // --- Skripte: sh und source ---------------------------------------------------

    int runShellText(String text, String arg0, List<String> args, IO io, String name) {
        // Without options, the child state keeps whatever switches child() gives it.
        return runShellText(text, arg0, args, io, name, null);
    }

    /** Führt Skripttext in einem Kind-Zustand aus. */
    int runShellText(String text, String arg0, List<String> args, IO io, String name,
                                      ShellState options) {
        ShellNode.Script script;
        try {
            // Parsing happens before any state changes. A syntax error is reported with the script
            // name, or arg0 when there is none, and gives status 2.
            script = ShellParser.parse(text);
        } catch (ShellSyntaxException e) {
            io.err.write((name != null ? name : arg0) + ": " + e.describe() + "\n");
            return 2;
        }
        // Entered before anything is changed, since the finally that restores it is not reached
        // when this throws.
        enterDepth();
        ShellState saved = state;
        String savedName = scriptName;
        boolean savedMulti = multiLine;
        int savedLine = line;
        int savedLoop = loopDepth;
        int savedFunctions = functionDepth;
        int savedSource = sourceDepth;
        int savedSuppress = suppressErrexit;
        // The script runs in a child of the current state. All counters and the location data are
        // saved above and put back in finally, so the script cannot change them for the caller.
        state = saved.child();
        state.arg0 = arg0;
        state.positional = new ArrayList<>(args);
        if (options != null) {
            // Schalter des Aufrufers übernehmen
            state.errexit = options.errexit;
            state.nounset = options.nounset;
            state.xtrace = options.xtrace;
            state.noglob = options.noglob;
            state.pipefail = options.pipefail;
        }
        scriptName = name;
        // A named script always shows line numbers. Unnamed text shows them only when it spans
        // several lines.
        multiLine = name != null || text.trim().indexOf('\n') >= 0;
        loopDepth = 0;
        functionDepth = 0;
        sourceDepth = 0;
        suppressErrexit = 0;
        subshellLevel++; // das Skript läuft wie eine Unterschale
        try {
            return runScript(script, io);
        } catch (Exit e) {
            return e.status;
        } catch (Return e) {
            return e.status;
        } catch (Break e) {
            return 0;
        } catch (Continue e) {
            return 0;
        } catch (ShellError e) {
            // Every shell error, fatal or not, is reported here and becomes the script's status.
            io.err.write(prefix() + e.getMessage() + "\n");
            return e.getStatus();
        } finally {
            state = saved;
            scriptName = savedName;
            multiLine = savedMulti;
            line = savedLine;
            loopDepth = savedLoop;
            functionDepth = savedFunctions;
            sourceDepth = savedSource;
            suppressErrexit = savedSuppress;
            subshellLevel--;
            leaveDepth();
        }
    }

    int source(String file, List<String> args, IO io) {
        // Runs the file in the current state, unlike runShellText, so its variables and functions
        // remain afterwards. Read errors become shell errors with status 1, and syntax errors
        // become status 2.
        String path = resolve(file);
        String text;
        try {
            FileInfo info = os.stat(path);
            if (info == null) {
                throw new ShellError(file + ": No such file or directory", 1, false);
            }
            if (info.isDirectory()) {
                throw new ShellError(file + ": Is a directory", 1, false);
            }
            text = os.readText(path);
        } catch (MachineException e) {
            throw new ShellError(file + ": " + e.getMessage(), 1, false);
        }
        ShellNode.Script script;
        try {
            script = ShellParser.parse(text);
        } catch (ShellSyntaxException e) {
            throw new ShellError(file + ": " + e.describe(), 2, false);
        }
        // Meldungen nennen die gelesene Datei; $0 bleibt unverändert.
        String savedName = scriptName;
        boolean savedMulti = multiLine;
        int savedLine = line;
        List<String> savedPositional = state.positional;
        // Positional parameters are replaced only when arguments are given. Otherwise the file
        // sees the caller's.
        if (!args.isEmpty()) {
            state.positional = new ArrayList<>(args);
        }
        scriptName = file;
        multiLine = true;
        sourceDepth++;
        enterDepth();
        try {
            return runScript(script, io);
        } catch (Return r) {
            return r.status;
        } finally {
            sourceDepth--;
            leaveDepth();
            scriptName = savedName;
            multiLine = savedMulti;
            line = savedLine;
            if (!args.isEmpty()) {
                state.positional = savedPositional;
            }
        }
    }

    // --- Umlenkungen --------------------------------------------------------------

    private Redirected redirect(List<ShellNode.Redirect> redirects, IO io) {
        // Redirections are applied left to right. "> f 2>&1" sends errors to the file, while "2>&1
        // > f" points errors at the earlier output and only stdout at the file.
        if (redirects.isEmpty()) {
            return new Redirected(io, new ArrayList<>());
        }
        Input in = io.in;
        Output out = io.out;
        Output err = io.err;
        List<FileSink> sinks = new ArrayList<>();
        for (ShellNode.Redirect r : redirects) {
            String op = r.op;
            if (op.equals("<")) {
                String file = expansion.string(r.target, io);
                try {
                    // /dev/null reads as empty input, as it discards output below.
                    in = new Input(file.equals("/dev/null") ? "" : os.readText(resolve(file)), true);
                } catch (MachineException e) {
                    io.err.write(prefix() + e.getMessage() + "\n");
                    return null;
                }
                continue;
            }
            if (r.isHereDoc()) {
                in = new Input(expansion.string(r.target, io), true);
                continue;
            }
            if (op.equals("<<<")) {
                in = new Input(expansion.string(r.target, io) + "\n", true);
                continue;
            }
            if (op.equals(">") || op.equals(">>") || op.equals("&>") || op.equals("&>>")) {
                String file = expansion.string(r.target, io);
                Output o = fileOutput(file, op.endsWith(">>"), out, err, sinks, io);
                if (o == null) {
                    return null;
                }
                // &> and &>> send both streams to the file. A file redirection with fd 0 is
                // refused with an error.
                if (op.startsWith("&")) {
                    out = o;
                    err = o;
                } else if (r.fd == 2) {
                    err = o;
                } else if (r.fd == 1) {
                    out = o;
                } else {
                    io.err.write(prefix() + "0" + op + ": standard input cannot be written\n");
                    return null;
                }
                continue;
            }
            if (op.equals(">&")) {
                int target = Integer.parseInt(r.target.literal());
                // Duplication accepts only 1 or 2 as the target, and takes whatever out or err is
                // at this point in the list.
                Output o = target == 1 ? out : target == 2 ? err : null;
                if (o == null) {
                    io.err.write(prefix() + r + ": standard input cannot be written\n");
                    return null;
                }
                if (r.fd == 1) {
                    out = o;
                } else if (r.fd == 2) {
                    err = o;
                }
            }
        }
        // The terminal stays attached only when neither input nor output was changed. A
        // redirection of stderr alone keeps it.
        boolean terminal = io.terminal && in == io.in && out == io.out;
        return new Redirected(new IO(in, out, err, terminal), sinks);
    }

    private Output fileOutput(String file, boolean append, Output out, Output err,
                                              List<FileSink> sinks, IO io) {
        // /dev/stdout and /dev/stderr return the current out and err, so the order of redirections
        // decides where they point.
        if (file.equals("/dev/null")) {
            return new Discard();
        }
        if (file.equals("/dev/stdout")) {
            return out;
        }
        if (file.equals("/dev/stderr")) {
            return err;
        }
        String path = resolve(file);
        try {
            FileInfo info = os.stat(path);
            if (info != null && info.isDirectory()) {
                io.err.write(prefix() + file + ": Is a directory\n");
                return null;
            }
        } catch (MachineException e) {
            io.err.write(prefix() + file + ": " + e.getMessage() + "\n");
            return null;
        }
        // Dieselbe Datei noch einmal teilt sich den Puffer des Vorgängers
        for (FileSink s : sinks) {
            if (s.path.equals(path)) {
                return s;
            }
        }
        FileSink sink = new FileSink(path, append, limits.maxChars);
        sinks.add(sink);
        return sink;
    }

    static final class Discard extends Output {
        @Override
        void write(String s) {
        }
    }

    /**
     * Each sink is written once, with its whole buffer. For append, the existing file content is
     * read at commit time and put in front. A failed sink does not stop the others, and any
     * failure makes the status 1. A redirection with no output still writes an empty file.
     */
    private int commit(Redirected r, IO io) {
        int status = 0;
        for (FileSink s : r.sinks) {
            try {
                String text = s.buffer.text();
                if (s.append) {
                    FileInfo existing = os.stat(s.path);
                    if (existing != null && !existing.isDirectory()) {
                        text = os.readText(s.path) + text;
                    }
                }
                if (traceChanges) {
                    top.writeAlways("+ " + (s.append ? ">> " : "> ") + quote(s.path) + "\n");
                }
                os.writeText(s.path, text);
            } catch (MachineException e) {
                io.err.write(prefix() + e.getMessage() + "\n");
                status = 1;
            }
        }
        return status;
    }

    // --- Verzeichnis, Arithmetik, Grenzen -----------------------------------------

    String resolve(String path) {
        // Home expansion happens first, and the result is made absolute against the current
        // directory.
        return VirtualPaths.absolute(state.cwd, os.expandHome(path));
    }

    void changeDirectory(String abs) {
        // OLDPWD takes the old directory before cwd and PWD move to the new absolute path.
        state.set("OLDPWD", state.cwd);
        state.cwd = abs;
        state.set("PWD", abs);
    }

    long arith(String text) {
        // Variable reads go through expansion.lookup, and assignments made by the expression go to
        // the current state.
        return ShellArithmetic.eval(text, new ShellArithmetic.Variables() {
            @Override
            public String get(String name) {
                return expansion.lookup(name);
            }
            @Override
            public void set(String name, String value) {
                state.set(name, value);
            }
        });
    }

    /** Führt eine Unterschale für ihre Ausgabe aus und gibt sie ohne die nachlaufenden Newlines zurück. */
    String commandSubstitution(ShellNode.Script body, IO io) {
        Buffer out = new Buffer(limits.maxChars);
        // The substitution shares the caller's input and error stream, and only its standard
        // output is captured.
        final IO sio = new IO(io.in, out, io.err, false);
        int status = subshell(() -> runScript(body, sio), io.err);
        // The status is recorded both for assignment-only commands and as $?.
        substitutionStatus = status;
        state.lastStatus = status;
        String s = out.text();
        int end = s.length();
        // Every trailing newline is removed, so "a\n\n" becomes "a" and "\n" becomes an empty
        // string.
        while (end > 0 && s.charAt(end - 1) == '\n') {
            end--;
        }
        return s.substring(0, end);
    }

    /** Zählt einen Schritt (Befehl oder Schleifenrunde) und prüft Schrittgrenze und Frist. */
    void step() {
        // The counter is incremented before the comparison, so with maxSteps 100000 the 100001st
        // step throws. The deadline is only checked here, so a single long machine command is not
        // interrupted.
        if (++limits.steps > limits.maxSteps) {
            throw new LimitReached("stopped after " + limits.maxSteps
                    + " steps (commands and loop rounds); does a loop not end? Do the work in smaller parts");
        }
        if (limits.deadline > 0 && System.currentTimeMillis() > limits.deadline) {
            throw new LimitReached("stopped after " + limits.timeoutSeconds + " seconds", true);
        }
    }

    void enterDepth() {
        if (++limits.depth > MAX_DEPTH) {
            // The increment is undone before throwing, so the shared counter stays balanced even
            // though no caller's finally will run leaveDepth.
            limits.depth--;
            throw new LimitReached("nesting deeper than " + MAX_DEPTH
                    + " (functions, scripts, subshells, $(...)); a recursion without end?");
        }
    }

    void leaveDepth() {
        limits.depth--;
    }

    String prefix() {
        if (scriptName != null) {
            return scriptName + ": line " + line + ": ";
        }
        return multiLine ? "shell: line " + line + ": " : "shell: ";
    }

    // --- Helfer -------------------------------------------------------------------

    static boolean isNameChar(char c) {
        // Character.isLetterOrDigit also accepts non-ASCII letters and digits, unlike the
        // ASCII-only pattern in isName.
        return c == '_' || Character.isLetterOrDigit(c);
    }

    static boolean isName(String s) {
        return s.matches("[A-Za-z_][A-Za-z0-9_]*");
    }

    /** Quotet ein Wort so, dass die Shell es wieder einlesen kann. */
    static String quote(String word) {
        // Non-empty words made only of the listed characters stay bare. Everything else is
        // single-quoted, with each ' written as '\''. So it's becomes 'it'\''s', and an empty word
        // becomes ''.
        if (!word.isEmpty() && word.matches("[A-Za-z0-9_./:=@%+,~^-]+")) {
            return word;
        }
        return "'" + word.replace("'", "'\\''") + "'";
    }

    static String quoteAll(List<String> words) {
        // Quotes each word and joins them with single spaces, giving a line the shell can read
        // back as the same words.
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(quote(w));
        }
        return sb.toString();
    }
}
