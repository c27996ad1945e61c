package net.cyvotix.networkhostmonitor;

import static net.cyvotix.networkhostmonitor.TestUtil.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DonateTest {

	@After
	public void unpaid() {
		BillingClient.setPaidForTest(false);
	}

	/** Donate from the menu, pick the sku at that position, buy; returns what Main shows. */
	private static String donate(Main main, int position) {
		shadowOf(main).clickMenuItem(R.id.action_donate);
		Intent asked = shadowOf(main).getNextStartedActivity();
		DonateActivity donate = Robolectric.buildActivity(DonateActivity.class, asked).setup().get();
		donate.spnSKUs.setSelection(position);
		idle();
		assertEquals(Main.mSKUs.get(position).getDescription(), donate.tvDescr.getText().toString());
		donate.buyClick(null);
		shadowOf(main).receiveResult(asked, shadowOf(donate).getResultCode(), shadowOf(donate).getResultIntent());
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void donationIsBoughtThroughTheBillingStandIn() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(3, Main.mSKUs.size());
		assertEquals(main.getString(R.string.donatenotpaid, "donate_medium"), donate(main, 1));

		BillingClient.setPaidForTest(true);
		assertEquals(main.getString(R.string.donatethanks), donate(main, 2));
	}
}
