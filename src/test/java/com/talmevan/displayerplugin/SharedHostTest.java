package com.talmevan.displayerplugin;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** One plug-in for all the tests of a class, in a data folder of its own. */
abstract class SharedHostTest {

    @TempDir
    static Path dataFolder;
    static TestHost host;

    @BeforeAll
    static void startHost() throws Exception {
        host = new TestHost(dataFolder);
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }
}
