/*
 * Starts Home so the drug catalogue is seeded, saves a profile with actualDrug set to -1, then
 * opens MedicationsListActivity. It filters the activity's list through its search view and reads
 * the results from the adapter. A known name must narrow the list to matching drugs only, and an
 * unknown name must leave just the entry with id 0.
 */
package eu.soltavia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.models.nosql.NewDrugDO;
import com.amazonaws.models.nosql.ProfilesDO;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.TestUsers;
import eu.soltavia.server.StandInServer;
import eu.soltavia.utils.DrugListAdapter;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The search on MedicationsListActivity over the drug catalogue that Home seeds. */
@RunWith(RobolectricTestRunner.class)
public class MedicationsListSearchTest {

    @Test
    public void searchFindsSeededDrugsByName() throws Exception {
        StandInServer.start();
        Home home = Robolectric.buildActivity(Home.class, TestUsers.signIn()).setup().get();
        TestUsers.idle();
        ProfilesDO profile = new ProfilesDO();
        profile.setActualDrug(-1.0);
        ((MainApplication) home.getApplication()).saveProfile(profile);

        MedicationsListActivity activity = Robolectric.buildActivity(MedicationsListActivity.class).setup().get();
        DrugListAdapter adapter = (DrugListAdapter) ((RecyclerView) activity.findViewById(R.id.medications_recycler_view)).getAdapter();
        // The adapter fills asynchronously, so this idles for up to 20 rounds until the list is
        // non-empty.
        for (int i = 0; i < 20 && adapter.getCurrentList().isEmpty(); i++) {
            TestUsers.idle();
        }
        // The unfiltered size is kept so the filtered result can be shown to be smaller.
        int all = adapter.getCurrentList().size();
        ((SearchView) activity.findViewById(R.id.medications_search_view)).setQuery("ventolin", false);
        TestUsers.idle();

        List<NewDrugDO> found = adapter.getCurrentList();
        assertTrue(all > found.size());
        // The search must narrow the list and still return more than one match.
        assertTrue(found.size() > 1);
        for (NewDrugDO drug : found) {
            // Only the drug name is lowercased; the query is already lowercase, so the match
            // ignores case on the drug's side.
            assertTrue(drug.getName(), drug.getName().toLowerCase().contains("ventolin"));
        }

        // a name not in the catalogue offers the catalogue's "other" entry
        ((SearchView) activity.findViewById(R.id.medications_search_view)).setQuery("no such drug", false);
        TestUsers.idle();
        assertEquals(1, adapter.getCurrentList().size());
        // Id 0 is the catalogue's "other" entry, the one Home seeds under that string.
        assertEquals(Integer.valueOf(0), adapter.getCurrentList().get(0).getDrugId());
    }
}
