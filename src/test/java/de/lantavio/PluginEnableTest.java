package de.lantavio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Issue 2, item 7: the plugin enables on the stand-in server and /aaa answers an operator. */
class PluginEnableTest {

    @Test
    void enablesWithEveryListenerAndCommandAndAnswersAnOperator() {
        String[] listeners = new File("target/classes/de/lantavio/listeners").list((d, n) -> !n.contains("$"));
        try (ServerHarness server = new ServerHarness().config("general.debug", true).start()) {
            List<String> out = server.run("join Alice op", "Alice: /aaa");
            String all = String.join("\n", out);
            assertTrue(out.contains("[INFO] [LantaVio] [AAA] Alle " + listeners.length + " Listener registriert."), all);
            assertFalse(all.contains("Befehl nicht in plugin.yml") || all.contains("[SEVERE]"), all);
            assertTrue(out.contains("[Alice] [AAA] AAA Plugin v1.0.0"), all);
        }
    }
}
