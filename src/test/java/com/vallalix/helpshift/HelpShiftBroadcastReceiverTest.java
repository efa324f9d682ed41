/*
 * Checks that HelpShiftBroadcastReceiver passes Helpshift only the push whose origin extra is
 * helpshift, dropping one from another origin and one with none.
 */
package com.vallalix.helpshift;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.helpshift.Helpshift;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpShiftBroadcastReceiverTest {
    @Test
    public void onlyHelpshiftPushesAreHandedToHelpshift() {
        // The handled list is shared across tests, so only entries added after this count.
        int before = Helpshift.getHandledPushes().size();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("origin", "helpshift");
        Intent other = new Intent(push).putExtra("origin", "fcm");
        for (Intent intent : new Intent[] {push, other, new Intent(push.getAction()).putExtra("alert", "hi")}) {
            new HelpShiftBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
        }
        List<Intent> handled = Helpshift.getHandledPushes();
        // Intent does not override equals, so this expects the very push object.
        assertEquals(List.of(push), handled.subList(before, handled.size()));
    }
}
