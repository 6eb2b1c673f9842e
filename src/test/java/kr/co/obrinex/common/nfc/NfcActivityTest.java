/*
 * Robolectric tests for NfcActivity using a hand-built NfcV Tag whose INfcTag service is a proxy.
 * The proxy records each command sent and fills the answer to block reads with a registration
 * number. The first test taps the tag and polls until NfcBookDetailActivity starts with that
 * number. It then replays the return from the detail screen, taps again, and expects one more
 * command to the tag and the completion dialog. The second test delivers an NfcA tag and expects
 * the activity to stay open and start nothing.
 */
package kr.co.obrinex.common.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;
import android.os.Looper;

import eco.app.libropia.v2.common.detail.NfcBookDetailActivity;
import eco.app.libropia.v2.common.variable.GlobalVariable;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NfcActivityTest {

	/**
	 * Technology ids used in the Tag's tech list and in setConnectedTechnology.
	 */
	private static final int NFC_A = 1;
	private static final int NFC_V = 5;
	/**
	 * The tag id; its eight bytes reappear, in order, inside the command the second tap must send.
	 */
	private static final byte[] UID = {1, 2, 3, 4, 5, 6, 7, (byte) 0xE0};

	/**
	 * Every command passed to transceive, in order. JUnit makes a new instance per test, so each
	 * test starts with an empty list.
	 */
	private final List<byte[]> sent = new ArrayList<>();

	/** A 3M NfcV tag (the device stand-in): blocks hold the registration number, other commands succeed. */
	private Tag tag() {
		INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class},
				(proxy, method, args) -> {
					switch (method.getName()) {
						case "transceive":
							// args[1] holds the command bytes.
							byte[] command = (byte[]) args[1];
							sent.add(command);
							byte[] answer = new byte[24];
							// Only a command whose second byte is 0x23 gets a filled answer; every
							// other command gets 24 zero bytes, still reported as success.
							if (command[1] == 0x23) {
								answer[1] = 0x04;
								answer[4] = 0x01;
								// Thirteen ASCII bytes at indexes 5 to 17 hold the registration
								// number that later appears as the regNo extra.
								System.arraycopy("EM00012345678".getBytes(), 0, answer, 5, 13);
							}
							return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer);
						case "isTagUpToDate":
							return true;
						default:
							// Primitive-returning methods get 0 or false, because returning null
							// for them would throw a NullPointerException on unboxing.
							return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
					}
				});
		Bundle extras = new Bundle();
		// The NfcV technology object reads these two byte extras when it is created from the tag.
		extras.putByte("respflags", (byte) 0);
		extras.putByte("dsfid", (byte) 0);
		Tag tag = new Tag(UID, new int[] {NFC_V}, new Bundle[] {extras}, 1, 0L, service);
		tag.setConnectedTechnology(NFC_V);
		return tag;
	}

	private Intent tapped() {
		// Each tap builds a new tag and proxy, but all of them append to the same sent list.
		return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag());
	}

	@Test
	public void tagReadOpensTheBookThenItsSecurityIsReleased() throws InterruptedException {
		// NFC hardware and the NFC feature are both reported before the activity is built.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ActivityController<NfcActivity> controller = Robolectric.buildActivity(NfcActivity.class,
				new Intent().putExtra("nfcType", "3M").putExtra("libCode", "111001").putExtra("userNo", "u7")).setup();

		// Delivers the tap to the running activity, as a new intent would be.
		controller.newIntent(tapped());
		Intent detail = null;
		// Up to 200 rounds of 10 ms. getNextStartedActivity removes the intent it returns, so the
		// loop stops at the first one found.
		for (int i = 0; i < 200 && detail == null; i++) { // the lookup task answers on the main looper
			shadowOf(Looper.getMainLooper()).idle();
			detail = shadowOf(controller.get()).getNextStartedActivity();
			Thread.sleep(10);
		}
		assertEquals(NfcBookDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("EM00012345678", detail.getStringExtra("regNo"));
		assertEquals("111001", detail.getStringExtra("libCode"));

		// As NfcBookDetailActivity after the loan: mode 1 (3M), the NFC screen again, then the same tag.
		GlobalVariable.mode = 1;
		// The result intent comes before the second tap, so the tap is handled in the post-loan
		// state.
		controller.newIntent(new Intent().putExtra("isResult", true));
		controller.newIntent(tapped());
		// Two commands in all: the second tap added just one, and no block read.
		assertEquals(2, sent.size());
		// The expected bytes are 0x20, 0x27, the tag id in order, then 0xD7.
		assertArrayEquals(new byte[] {0x20, 0x27, 1, 2, 3, 4, 5, 6, 7, (byte) 0xE0, (byte) 0xD7}, sent.get(1));
		assertEquals("도서의 대출과 보안 해제가 완료 되었습니다.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void tagOfAnotherTechnologyIsLeftAlone() {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ActivityController<NfcActivity> controller = Robolectric.buildActivity(NfcActivity.class,
				new Intent().putExtra("nfcType", "3M").putExtra("libCode", "111001").putExtra("userNo", "u7")).setup();

		// An NfcA tag with empty extras and no service, so any call to it would fail.
		Tag nfcA = new Tag(UID, new int[] {NFC_A}, new Bundle[] {new Bundle()}, 1, 0L, null);
		controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, nfcA));
		// After the looper runs, the activity must neither finish nor start anything.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(controller.get().isFinishing());
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}
}
