/*
 * Checks the in-memory shell of SimulatedMachine against what bash prints for the same command
 * lines. The cases cover quoting, pipes, loops, functions, heredocs, parameter expansion, tests,
 * redirects and file changes. Each case runs on a fresh machine, so a file one case writes or
 * removes never reaches the next. Approval of changes is off, so exec runs without asking. Two
 * more tests cover the approval check for scripts and the result of a syntax error.
 */
package com.cyteto.helios.coding.simulated;

import com.cyteto.helios.coding.machine.ExecResult;
import com.cyteto.helios.coding.machine.Operation;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Command lines of the simulated shell against the output bash gives for them. */
class SimulatedShellTest {

    /**
     * Three files, one of them in a subfolder, which ls lists as sub/.
     */
    private static SimulatedMachine machine() {
        return new SimulatedMachine( new MemoryFileSystem()
            .put( "fruits.txt", "banana\napple\ncherry\napple\n" )
            .put( "notes.md", "# Notes\nTODO: buy milk\ndone\nTODO: call Bob\n" )
            .put( "sub/deep.txt", "deep line\n" ) ).setChangesNeedApproval( false );
    }

    private static String run( SimulatedMachine m, String line ) throws Exception {
        // Only the output is compared; exit codes show up through the $? echoes in the cases.
        ExecResult r = m.exec( line, 10 );
        return r.getOutput();
    }

    @Test
    void linesGiveWhatBashGives() throws Exception {
        // Each pair is a command line and bash's full output, trailing newline included. In the
        // first case, the quotes and the escaped space give three arguments, "a b", "c  d" and "e
        // f", which echo joins into six words. In the ${} case, s has 19 characters. ## strips up
        // to the last slash, %% strips from the first dot, and # strips up to the first dot.
        String[][] cases = {
            { "echo \"a b\" 'c  d' e\\ f | wc -w", "6\n" },
            { "sort fruits.txt | uniq -c", "      2 apple\n      1 banana\n      1 cherry\n" },
            { "grep -n TODO notes.md; echo \"exit=$?\"", "2:TODO: buy milk\n4:TODO: call Bob\nexit=0\n" },
            { "for f in *.txt *.md; do echo \"$f: $(wc -l < $f)\"; done", "fruits.txt: 4\nnotes.md: 4\n" },
            { "x=5; y=$((x * 3 + 1)); echo $y; [ $y -gt 10 ] && echo big || echo small", "16\nbig\n" },
            { "f() { n=$1; echo \"hello $n\"; return 3; }; f world; echo \"status $?\"", "hello world\nstatus 3\n" },
            { "name=World; cat <<EOF\nHello, $name!\nsum=$((2+3))\nEOF", "Hello, World!\nsum=5\n" },
            { "[ -f fruits.txt ] && echo file; [ -d sub ] && echo dir; test -e nope || echo missing", "file\ndir\nmissing\n" },
            { "s=path/to/file.tar.gz; echo ${s##*/} ${s%%.*} ${s#*.} ${#s}", "file.tar.gz path/to/file tar.gz 19\n" },
            { "case notes.md in *.txt) echo text;; *.md) echo markdown;; *) echo other;; esac", "markdown\n" },
            { "i=0; while [ $i -lt 3 ]; do i=$((i+1)); printf '%02d\\n' $i; done", "01\n02\n03\n" },
            { "cat nope 2>/dev/null || echo \"cat failed: $?\"; head -n 2 fruits.txt | tail -1", "cat failed: 1\napple\n" },
            { "set -- a \"b c\"; echo $#; for x in \"$@\"; do echo \"[$x]\"; done; find . -name '*.txt' | sort",
                "2\n[a]\n[b c]\n./fruits.txt\n./sub/deep.txt\n" },
            { "[[ 2024-05 =~ ^([0-9]+)-([0-9]+)$ ]] && echo \"${BASH_REMATCH[2]}\"; echo {1..3} {a,b}x; echo $((2**10))",
                "05\n1 2 3 ax bx\n1024\n" },
            { "cat < /dev/null; echo \"rc=$?\"; [[ -o errexit ]] || echo \"errexit off\"", "rc=0\nerrexit off\n" },
            { "echo hi > out.txt; echo there >> out.txt; cat out.txt; rm out.txt; ls", "hi\nthere\nfruits.txt\nnotes.md\nsub/\n" },
            { "v=; echo \"${v:-default}\" \"${u-unset}\" \"${v:+alt}\" end", "default unset  end\n" },
        };
        for( String[] c : cases ) {
            // The command line is the assertion message, so a failure names its case.
            assertEquals( c[1], run( machine(), c[0] ), c[0] );
        }
    }

    @Test
    void scriptRunDirectlyThenByShAsksApproval() throws Exception {
        // Turns approval back on for this machine only.
        SimulatedMachine m = machine().setChangesNeedApproval( true );
        // The script has no #! line.
        m.writeText( "s", "rm fruits.txt\n" );
        // ./s fails for want of #!, but sh s runs its rm.
        assertTrue( m.needsApproval( Operation.exec( "./s; sh s" ) ) );
    }

    @Test
    void syntaxErrorIsAMessage() throws Exception {
        ExecResult r = machine().exec( "if true; then echo x", 10 );
        // As in bash, a syntax error exits with 2 and comes back as output text rather than as an
        // exception.
        assertEquals( 2, r.getExitCode() );
        assertTrue( r.getOutput().contains( "syntax error" ), r.getOutput() );
    }

}
