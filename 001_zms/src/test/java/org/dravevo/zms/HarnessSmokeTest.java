package org.dravevo.zms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.dravevo.zms.server.TestServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HarnessSmokeTest {
    @Test
    void logsIn(@TempDir Path dir) throws Exception {
        TestServer server = TestServer.start("zms_test_smoke");
        server.addUser("smoke", "pw");
        DravevoZMS zms = ClientTestSupport.initialize(dir.resolve("client.json"));
        assertTrue(ClientTestSupport.login(zms, server.url(), "smoke", "pw"));
        assertTrue(zms.getClient().getAllSpecies().isEmpty());
    }
}
