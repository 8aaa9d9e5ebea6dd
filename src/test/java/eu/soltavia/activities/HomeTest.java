package eu.soltavia.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import app.data.DatabaseMigrations;

import com.amazonaws.models.nosql.NewDrugDO;

import eu.soltavia.R;
import eu.soltavia.TestUsers;
import eu.soltavia.server.StandInServer;

import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void startSeedsTheDrugCatalogueOnce() throws Exception {
        StandInServer.start();
        Intent home = TestUsers.signIn();
        Robolectric.buildActivity(Home.class, home).setup();
        TestUsers.idle();
        Robolectric.buildActivity(Home.class, home).setup();
        TestUsers.idle();

        DatabaseMigrations db = new DatabaseMigrations();
        Set<Integer> ids = db.getAllNewDrugs().stream().map(NewDrugDO::getDrugId).collect(Collectors.toCollection(TreeSet::new));
        Set<Integer> expected = IntStream.rangeClosed(0, 896).filter(id -> id != 11).boxed().collect(Collectors.toSet());
        assertEquals(expected, ids);
        assertEquals(896, db.getAllNewDrugs().size());
        assertEquals(ApplicationProvider.getApplicationContext().getString(R.string.other), db.findNewDrugById(0).getName());
        db.close();
    }
}
