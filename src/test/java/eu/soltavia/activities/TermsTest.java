/*
 * Follows an account removal request from Terms through RemoveAccountActivity to Support, building
 * each screen from the intent the previous one started. It then sends the prefilled message from
 * the dialog and reads it back from DynamoDB by the signed-in user's id. The stored message must
 * carry the request text, the user as sender and the support flag.
 */
package eu.soltavia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.models.nosql.MessageDO;

import eu.soltavia.R;
import eu.soltavia.TestUsers;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TermsTest {

    @Test
    public void accountRemovalRequestIsSentToSupportAndStored() {
        TestUsers.signIn();
        // Read after sign-in, this id is both the expected sender and the hash key of the later
        // query.
        String userId = AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID();
        Terms terms = Robolectric.buildActivity(Terms.class).setup().get();
        terms.findViewById(R.id.remove_account).performClick();
        Intent removal = shadowOf(terms).getNextStartedActivity();
        RemoveAccountActivity removeAccount = Robolectric.buildActivity(RemoveAccountActivity.class, removal).setup().get();
        removeAccount.findViewById(R.id.remove_account).performClick();
        Intent supportIntent = shadowOf(removeAccount).getNextStartedActivity();
        Support support = Robolectric.buildActivity(Support.class, supportIntent).setup().get();
        TestUsers.idle();
        String request = support.getString(R.string.hello_i_would_like_to_delete_my_account);
        // The dialog's texts double as the failure message, so a failed check shows what was on
        // screen.
        assertTrue(Dialogs.texts(Dialogs.latest()), Dialogs.texts(Dialogs.latest()).contains(request));
        Dialogs.click(Dialogs.latest(), support.getString(R.string.send));
        TestUsers.idle();

        MessageDO key = new MessageDO();
        key.setUserId(userId);
        // A query on the hash key alone returns every message stored for the user. Expecting
        // exactly one means the send stored nothing else.
        List<MessageDO> stored = AWSMobileClient.defaultMobileClient().getDynamoDBMapper()
                .query(MessageDO.class, new DynamoDBQueryExpression<MessageDO>().withHashKeyValues(key));
        assertEquals(1, stored.size());
        assertEquals(request, stored.get(0).getMsg());
        assertEquals(userId, stored.get(0).getSender());
        assertTrue(stored.get(0).getSupport());
    }
}
