/*
 * Checks the dashboard's four counters against a server that holds five species. GBIFStandIn
 * serves two species rows from a TSV file, and the zms.gbif.url property points the client at it.
 * Species and their populations go straight into the server database before a user logs in and the
 * tab is shown. The test then waits for the tab's labels to read the expected texts in exactly
 * that order.
 */
package org.dravevo.zms.ui.tab;

import static org.dravevo.zms.ui.Screens.all;
import static org.dravevo.zms.ui.Screens.await;
import static org.dravevo.zms.ui.Screens.onEdt;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JLabel;

import org.dravevo.zms.ClientTestSupport;
import org.dravevo.zms.DravevoZMS;
import org.dravevo.zms.db.core.Database;
import org.dravevo.zms.db.core.model.AncestryData;
import org.dravevo.zms.db.core.model.Species;
import org.dravevo.zms.server.TestServer;
import org.dravevo.zms.stub.gbif.GBIFStandIn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DashboardTabTest {

    @Test
    void countsKeptSpeciesPopulationsEndangeredAndNoLongerKept(@TempDir Path dir) throws Exception {
        HttpServer gbif = GBIFStandIn.start(0, Files.writeString(dir.resolve("gbif.tsv"),
                "Panthera tigris\t11\tEN\tENDANGERED\nPhoenicopterus roseus\t12\tLC\tLEAST_CONCERN\n"));
        System.setProperty("zms.gbif.url", "http://127.0.0.1:" + gbif.getAddress().getPort() + "/v1");
        TestServer server = TestServer.start("zms_test_dashboard");
        try {
            Database db = server.database();
            // This is 400 days before now; the L keeps 86400000 * 400 = 34,560,000,000 ms from
            // overflowing an int.
            Date ended = new Date(System.currentTimeMillis() - 86400000L * 400);
            // Counting: tigris has two kept populations and roseus and johnstoni one each, giving
            // 3 species and 4 populations kept; suricatta's only population has ended and catta
            // has none, the 2 no longer kept.
            addSpecies(db, "Panthera tigris", null, null);
            // The cast passes an array holding one null end, not a null array, which Arrays.stream
            // would reject.
            addSpecies(db, "Phoenicopterus roseus", (Date) null);
            addSpecies(db, "Okapia johnstoni", (Date) null); // not known to GBIF
            addSpecies(db, "Suricata suricatta", ended);
            addSpecies(db, "Lemur catta");
            server.addUser("keeper", "pw");
            DravevoZMS zms = ClientTestSupport.initialize(dir.resolve("client.json"));
            ClientTestSupport.login(zms, server.url(), "keeper", "pw");

            DashboardTab tab = onEdt(() -> new DashboardTab(zms));
            tab.show();
            List<String> expected = List.of("Species kept: 3", "Populations kept: 4",
                    "Endangered species kept: 1", "Species no longer kept: 2");
            await(() -> all(tab.getContentPane(), JLabel.class).stream().map(JLabel::getText).toList()
                    .equals(expected) ? true : null);
            zms.stop();
        } finally {
            // The property is cleared and both servers stopped even when the wait fails.
            System.clearProperty("zms.gbif.url");
            gbif.stop(0);
            server.stop();
        }
    }

    /**
     * A species with one population for each end date given (null: still kept).
     */
    private static void addSpecies(Database db, String scientificName, Date... ends) {
        Species species = db.addSpecies(new Species(-1, "", scientificName, "", "", null));
        // A one-element array lets the lambda count down, so the populations get IDs -1, -2 and so
        // on, each starting at the epoch.
        int[] id = {0};
        db.updateSpeciesAncestry(species, Arrays.stream(ends).map(end ->
                new AncestryData(--id[0], new Date(0), end, "", "F1", new int[0], null, null, null)).toList());
    }
}
