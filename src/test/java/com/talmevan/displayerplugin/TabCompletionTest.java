/*
 * Checks tab completion of /dp and its nested commands by sending "tab <line>" to one shared host
 * and comparing the last printed line, which holds the candidates after a "[tab]" prefix. The
 * mission, timer and variable created once before all tests give the nested completers ids to
 * offer. An "as <player>" prefix makes a player the sender in place of the console.
 */
package com.talmevan.displayerplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Tab completion of /dp and of the nested timer, mission, killfeed and var commands. */
class TabCompletionTest extends SharedHostTest {

    @BeforeAll
    static void start() {
        // These are the ids later completions must offer: boss for timer pause, coins for var, and
        // quest1's added step as obj_1.
        host.run("join Steve", "join Alex", "/dp mission create quest1 Uno", "/dp mission add quest1 Paso",
                "/dp timer create boss 5m 50 50 1 bar red Jefe", "/dp var coins create 1");
    }

    private static String tab(String line) {
        List<String> out = host.run("tab " + line);
        // The candidates come as the last line printed for the tab request.
        return out.get(out.size() - 1);
    }

    @Test
    void mainCommandCompletesSubcommandsTargetsAndOptions() {
        assertEquals("[tab] help show remove welcome notify list timer mission killfeed var", tab("/dp "));
        // Matching ignores case, so "SH" still completes to show.
        assertEquals("[tab] show", tab("/dp SH"));
        assertEquals("[tab] @a Steve Alex", tab("/dp show "));
        assertEquals("[tab] Steve", tab("/dp notify st"));
        // Only the colours that start with #FF are kept, in the completer's own order.
        assertEquals("[tab] #FF0000 #FFFF00 #FF00FF", tab("/dp show Steve t1 50 50 1 true #FF"));
        assertEquals("[tab] warning", tab("/dp notify Steve Hola w"));
        host.run("/dp show Steve banner 50 50 1 true true Hola");
        // The banner text shown just above is what remove offers for Steve.
        assertEquals("[tab] banner", tab("/dp remove Steve b"));
        // list takes no further argument, so nothing is offered.
        assertEquals("[tab]", tab("/dp list "));
    }

    @Test
    void nestedCommandsCompleteTheirOwnArguments() {
        assertEquals("[tab] create remove list pause resume sync clear p", tab("/dp timer "));
        assertEquals("[tab] boss", tab("/dp timer pause b"));
        assertEquals("[tab] text bar circle", tab("/dp timer create t 5m 50 50 1 "));
        assertEquals("[tab] create", tab("/dp mission cr"));
        assertEquals("[tab] obj_1", tab("/dp mission update quest1 "));
        assertEquals("[tab] help kill death custom clear list stats enable disable toggle reload", tab("/dp killfeed "));
        assertEquals("[tab] Steve Alex", tab("/dp killfeed kill Steve "));
        assertEquals("[tab] coins", tab("/dp var co"));
        assertEquals("[tab] --all --player add create delete get info set sub", tab("/dp var coins "));
        // With a player as sender the scope flags offer --me where the console gets --all.
        assertEquals("[tab] --me --player add create delete get info set sub", tab("as Steve /dp var coins "));
        assertEquals("[tab]", tab("as Alex /dp mission "));
    }
}
