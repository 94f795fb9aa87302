/*
 * Tests paying recharges and then writing them onto a transit card, by NFC and by a BLE card
 * reader, against the local backend. Two in-test peers answer the app. Card keeps a balance, a
 * load counter and the last MAC2 and TAC, and answers APDU hex strings. Reader acts as the reader
 * over GATT: it joins the app's frames into APDUs for the card and frames the card's answers back
 * on its own scheduler thread. Each test starts from a signed-in user and an empty LoadRecord
 * table, pays recharges through Routes and drives the screens. It then checks that the card's
 * state, the saved records and the backend's load entries agree.
 */
package com.bs.flt.activity.ic;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bs.flt.AppDriver;
import com.bs.flt.BsApplication;
import com.bs.flt.R;
import com.bs.flt.activity.MainActivity;
import com.bs.flt.base.util.DbConfigProvider;
import com.bs.flt.bill.NavEvent;
import com.bs.flt.db.LoadRecord;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.HexUtils;
import com.daimajia.swipe.SwipeLayout;
import com.welrator.bsitblesdk.BleService;
import com.welrator.bsitblesdk.ErrorCallback;
import com.welrator.bsitblesdk.OperationCallback;
import com.welrator.bsitblesdk.ResponseCallback;
import com.welrator.bsitblesdk.constant.BleError;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xutils.ex.DbException;
import org.xutils.x;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import backend.Backend;
import backend.Routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** L1 pending loads, L2 NFC load, L3 BLE reader load; the card, the NFC tap and the BLE reader are the test's. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.Card.class)
public class CardLoadTest {
    /**
     * ISSUER and CARD are what the card's read answer carries; MAC is the address the reader is
     * found at and connected by.
     */
    static final String ISSUER = "01283910", CARD = "3101283910000000123", MAC = "00:11:22:33:44:55";
    /**
     * Only these exact command strings get the select and read answers; any command Card does not
     * know gets 6D00.
     */
    static final String SELECT = "00A4040008A000000632010105", READ = "950000";
    private final Application app = RuntimeEnvironment.getApplication();
    private JSONObject user;

    @Before
    public void start() throws Exception {
        Backend.start();
        AppDriver.newProcess();
        AppDriver.hostBleService();
        user = Routes.signedIn("13800000005");
        // The session fields are set straight from the signed-in user so that the screens' calls
        // carry its token and user number.
        ApiConfig.sessionUserNo = user.getString("token");
        ApiConfig.sessionOrgUserNo = user.getString("userNo");
        // Clearing saved loads makes records().get(0) the load made by the current test.
        x.getDb(DbConfigProvider.getDaoConfig()).delete(LoadRecord.class);
    }

    @After
    public void stop() {
        Backend.stop();
    }

    /** A recharge of the card paid through the stand-in: a load waiting to be written. */
    private String paid(String cardNo, String fee) {
        // The recharge is created first and then marked paid; a recharge left unpaid is not listed
        // for loading.
        String no = Routes.recharge(user.getString("userNo"), cardNo, ISSUER, fee).getString("platformNo");
        Routes.paid(no, "银联支付");
        return no;
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Logged in with a saved session (Main's auto-login), then the home tab's load button. */
    private ICWriteActivity writeScreen() {
        // The saved session lets MainActivity sign in by itself, and the 500 ms settle gives that
        // time before the load button is tapped.
        AppDriver.savedSession(user);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        AppDriver.settle(500);
        AppDriver.tap(main, R.id.main_btn_load);
        // The write screen is built from the intent Main started, so it receives whatever extras
        // Main passes.
        return Robolectric.buildActivity(ICWriteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Sets whether the device has Bluetooth LE and whether the adapter is on, the two checks the
     * BLE button makes before scanning, and returns the adapter used for the scan.
     */
    private BluetoothAdapter bluetooth(boolean on, boolean le) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, le);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(on);
        return adapter;
    }

    /** Taps the BLE button with Bluetooth on; the scan finds the reader (and a phone); returns the picker list. */
    private ListView scan(ICWriteActivity write) {
        BluetoothAdapter adapter = bluetooth(true, true);
        AppDriver.tap(write, R.id.ic_bel_write_card);
        BluetoothDevice reader = adapter.getRemoteDevice(MAC), phone = adapter.getRemoteDevice("66:55:44:33:22:11");
        shadowOf(reader).setName("P2101");
        shadowOf(phone).setName("Mi 9");
        byte[] record = HexUtils.hexToBytes("0DFF1234A1B2C3D4E5F600000007");
        // The scan reports the reader twice and a phone once, all with the same scan record; the
        // picker must end with one entry, so the duplicates and the phone are left out.
        for (BluetoothDevice hit : new BluetoothDevice[]{reader, phone, reader})
            shadowOf(adapter).getSingleLeScanCallback().onLeScan(hit, -60, record);
        // The scan callbacks post their results, so settling lets the picker dialog fill before
        // its list is returned.
        AppDriver.settle(300);
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.devices_listview);
    }

    @Test
    public void pendingLoadsAreListedOneIsIgnoredAndTheWriterIsChosen() {
        paid(CARD, "50");
        String other = paid("3101283910000000456", "20");
        Routes.recharge(user.getString("userNo"), CARD, ISSUER, "30"); // unpaid: nothing to load
        paid(CARD, "10");
        ICWriteActivity write = writeScreen();
        ListView list = (ListView) write.findViewById(R.id.ic_write_list);
        // Three paid recharges are listed: 50 and 10 for CARD and 20 for the other card; the
        // unpaid 30 is absent.
        assertTrue(AppDriver.until(() -> list.getAdapter().getCount() == 3, 5000));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(CARD, text(row, R.id.ic_write_item_cardno)); // issuer name: a hidden (blank) string
        assertEquals("充值50元", text(row, R.id.ic_write_item_fee));
        ((SwipeLayout) row.findViewById(R.id.ic_write_item_swipe)).open();
        AppDriver.tap(row, R.id.ic_write_item_ignore);
        // Row 2 is CARD's load of 10. It is ignored while the first ignore is still pending, and
        // only the other card's load must remain, so both requests have to succeed.
        list.getAdapter().getView(2, null, list).findViewById(R.id.ic_write_item_ignore).performClick(); // before the first answer
        assertTrue(AppDriver.until(() -> list.getAdapter().getCount() == 1, 5000));
        // The navigation event fetches the list again; the ignored loads stay gone, so the count
        // is still 1.
        EventBus.getDefault().post(new NavEvent(NavEvent.NavAction.CARD_WRITE));
        AppDriver.settle(1000);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(other, ((com.bs.flt.bill.CardInfo) list.getAdapter().getItem(0)).getOrderNo());

        AppDriver.tap(write, R.id.ic_write_card);
        assertEquals(ICLoadActivity.class.getName(), shadowOf(write).getNextStartedActivity().getComponent().getClassName());
        // Bluetooth off, and then LE missing, each stop the BLE button with a toast before any
        // scan starts.
        bluetooth(false, true);
        AppDriver.tap(write, R.id.ic_bel_write_card);
        assertEquals("蓝牙未开启", ShadowToast.getTextOfLatestToast());
        bluetooth(true, false);
        AppDriver.tap(write, R.id.ic_bel_write_card);
        assertEquals("设备不支持低功耗蓝牙", ShadowToast.getTextOfLatestToast());
        ListView readers = scan(write);
        assertEquals(1, readers.getAdapter().getCount());
        assertEquals("P2101", readers.getAdapter().getItem(0));
    }

    /**
     * Builds the initialize-for-load command with the amount in cents as 8 hex digits: init(7000)
     * puts 00001B58 after the 12-character head, and Card reads the amount back from characters 12
     * to 20.
     */
    private static String init(int amount) {
        return String.format("805000020B01%08X00000000000010", amount);
    }

    /** NFC on, the load screen opens (retrying unconfirmed loads) and the card is tapped. The app's APDUs are hidden
     *  (blank), so the card answers the commands its dialogue means, in turn: the read, then the query's load of
     *  that amount (init for it, credit with the host's MAC2, init again for the new balance). */
    private ActivityController<ICLoadActivity> nfcLoad(Card card, int amount, boolean stays) throws Exception {
        AppDriver.nfc(true);
        ActivityController<ICLoadActivity> screen = Robolectric.buildActivity(ICLoadActivity.class).setup();
        // The replies are computed here, before the app sends anything, so the card's balance,
        // serial, MAC2 and TAC already hold the loaded state, and the tap hands the list to the
        // app in order. For a 1234 card and 7000, the credit raises the balance to 8234 and the
        // serial to 8, so the TAC is 8*31+8234 = 8482, or 00002122.
        String[] replies = {card.apdu(SELECT), card.apdu(READ), card.apdu(init(0)), card.apdu(SELECT),
                card.apdu(init(amount)), card.apdu("805200000B" + "0000000000000000000000" + "04"), card.apdu(init(0))};
        AppDriver.tapCard(screen, Arrays.copyOf(replies, stays ? 7 : 6)); // else the card goes right after the write
        AppDriver.tap(screen.get(), R.id.load_btn_query);
        // The query is done once the fee shows the amount in yuan: 7000 cents shows as 70.00.
        assertTrue(AppDriver.until(() -> text(screen.get(), R.id.load_t_fee).equals(String.format("可圈存额度：%.2f", amount / 100.0)), 5000));
        AppDriver.tap(screen.get(), R.id.load_btn_load);
        return screen;
    }

    private static List<LoadRecord> records() {
        try {
            List<LoadRecord> all = x.getDb(DbConfigProvider.getDaoConfig()).selector(LoadRecord.class).findAll();
            // findAll gives null on an empty table, so callers always receive a list and can test
            // isEmpty before reading index 0.
            return all == null ? new ArrayList<>() : all;
        } catch (DbException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void nfcLoadWritesThePaidAmountKeepsTheRecordAndConfirmsIt() throws Exception {
        Card card = new Card(1234);
        AppDriver.nfc(true);
        ActivityController<ICLoadActivity> none = Robolectric.buildActivity(ICLoadActivity.class).setup();
        // No recharge is paid yet, so the query finds nothing to load and shows the no-amount
        // hint.
        AppDriver.tapCard(none, card.apdu(SELECT), card.apdu(READ), card.apdu(init(0)));
        AppDriver.tap(none.get(), R.id.load_btn_query);
        assertTrue(AppDriver.until(() -> text(none.get(), R.id.load_t_hint).equals("当前无可圈存额度！"), 5000));
        AppDriver.tapCard(none, card.apdu(SELECT), card.apdu(READ), card.apdu(init(0))); // the next card
        // After a second card is tapped, the query button must be usable again.
        assertTrue(none.get().findViewById(R.id.load_btn_query).isClickable());
        paid(CARD, "50");
        paid(CARD, "20");
        // The paid 50 and 20 make 7000 cents; with stays true, the card also answers the final
        // balance read.
        ICLoadActivity load = nfcLoad(card, 7000, true).get();
        assertEquals("卡        号：" + CARD, text(load, R.id.load_t_cardno));
        assertTrue(AppDriver.until(() -> text(load, R.id.load_t_hint).equals("成功圈存70.00"), 8000));
        // 1234 + 7000 = 8234 cents, shown as 82.34.
        assertEquals("当前余额：82.34", text(load, R.id.load_t_balance));
        assertEquals(8234, card.balance);
        assertTrue(AppDriver.until(() -> records().get(0).isFinish(), 5000));
        LoadRecord record = records().get(0);
        assertEquals(card.tac, record.getTac());
        assertEquals(7000, record.getFee());
        // The backend's load entry, looked up by the record's message id, holds the same TAC, so
        // the confirmation reached it.
        assertEquals(card.tac, Routes.loads.get(record.getMsgId()).getString("tac"));
    }

    @Test
    public void anUnconfirmedLoadIsKeptAndConfirmedWhenTheScreenOpensAgain() throws Exception {
        paid(CARD, "30");
        // With stays false the last reply is left out, so the final balance read after the write
        // goes unanswered.
        ICLoadActivity load = nfcLoad(new Card(0), 3000, false).get();
        for (long end = System.currentTimeMillis() + 8000; records().isEmpty() && System.currentTimeMillis() < end; )
            Thread.sleep(50); // the worker saves the record; the confirmation waits on the main looper
        // offline returns the previous https.proxyPort; putting it back later lets the reopened
        // screen reach the backend.
        String proxy = AppDriver.offline();
        AppDriver.settle(3000); // the confirmation fails: the network is down
        assertEquals(false, records().get(0).isFinish());
        // The screen still shows the new balance, 0 + 3000 cents as 30.00, although the
        // confirmation failed.
        assertEquals("当前余额：30.00", text(load, R.id.load_t_balance));
        System.setProperty("https.proxyPort", proxy);
        // Opening the load screen again retries the unfinished record and marks it finished.
        Robolectric.buildActivity(ICLoadActivity.class).setup();
        assertTrue(AppDriver.until(() -> records().get(0).isFinish(), 5000));
        assertEquals(records().get(0).getTac(), Routes.loads.get(records().get(0).getMsgId()).getString("tac"));
    }

    @Test
    public void bleReaderLoadFindsTheCardExchangesFramesAndShowsTheNewBalance() {
        paid(CARD, "50");
        paid(CARD, "20");
        Card card = new Card(1234);
        ICWriteActivity write = writeScreen();
        ListView pending = (ListView) write.findViewById(R.id.ic_write_list);
        assertTrue(AppDriver.until(() -> pending.getAdapter().getCount() == 2, 5000));
        Reader reader = new Reader(card);
        ICBelActivity bel = bleLoad(write, "70.00");
        assertTrue(AppDriver.until(() -> text(bel, R.id.load_t_hint).equals("成功圈存70.00"), 8000));
        assertEquals("当前余额：82.34", text(bel, R.id.load_t_balance));
        // reader.shown reaching 8234 means the app also sent the new balance to the reader's
        // display.
        assertTrue(AppDriver.until(() -> !records().isEmpty() && records().get(0).isFinish() && reader.shown == 8234, 5000));
        LoadRecord record = records().get(0);
        assertEquals(card.tac, record.getTac());
        // The MAC2 the card received in the credit command equals the one the backend stored for
        // this load.
        assertEquals(Routes.loads.get(record.getMsgId()).getString("mac2"), card.mac2);
        assertTrue(AppDriver.until(() -> pending.getAdapter().getCount() == 0, 3000)); // the load's event reloads the list
    }

    /** Picks the reader (a card of 12.34 on it), opens the BLE load screen, queries the amount and taps load. */
    private ICBelActivity bleLoad(ICWriteActivity write, String fee) {
        ListView readers = scan(write);
        // Clicking the only reader entry connects to it and then opens the BLE load screen.
        readers.performItemClick(readers.getChildAt(0), 0, 0);
        assertTrue(AppDriver.until(() -> shadowOf(write).peekNextStartedActivity() != null, 5000));
        Intent next = shadowOf(write).getNextStartedActivity();
        // The intent must carry the device type and number the app took for the chosen reader.
        assertEquals("11", next.getStringExtra("deviceType"));
        assertEquals("A1B2C3D4E5F6", next.getStringExtra("deviceNo"));
        ICBelActivity bel = Robolectric.buildActivity(ICBelActivity.class, next).setup().get();
        // Connecting and finding the card reads its balance of 1234 cents before the query is
        // made.
        assertTrue(AppDriver.until(() -> text(bel, R.id.load_t_balance).equals("当前余额：12.34"), 5000));
        assertEquals("卡        号：" + CARD, text(bel, R.id.load_t_cardno));
        AppDriver.tap(bel, R.id.load_btn_query);
        assertTrue(AppDriver.until(() -> text(bel, R.id.load_t_fee).equals("可圈存额度：" + fee), 5000));
        AppDriver.tap(bel, R.id.load_btn_load);
        return bel;
    }

    @Test
    public void aCardMovedOffTheReaderAfterTheWriteKeepsItsLoadRecord() {
        paid(CARD, "50");
        Card card = new Card(1234);
        // With moves set, every command after the credit gets 6A82, so the balance read after the
        // write fails.
        card.moves = true;
        ICWriteActivity write = writeScreen();
        new Reader(card);
        ICBelActivity bel = bleLoad(write, "50.00");
        assertTrue(AppDriver.until(() -> !records().isEmpty(), 8000)); // the balance read after the write fails
        assertEquals(card.tac, records().get(0).getTac());
        // Reopening with the same intent must confirm the record that was left unfinished.
        Robolectric.buildActivity(ICBelActivity.class, bel.getIntent()).setup(); // opened again: the load is confirmed
        assertTrue(AppDriver.until(() -> records().get(0).isFinish(), 5000));
        assertEquals(card.tac, Routes.loads.get(records().get(0).getMsgId()).getString("tac"));
    }

    /** What the reader SDK reports: a connection, an APDU or a find-card result. */
    static class Result implements OperationCallback, ErrorCallback, ResponseCallback {
        volatile String got;

        public void onComplete() {
            got = "ready";
        }

        public void onResult(String result) {
            got = result;
        }

        public void onSuccess(String hex) {
            // A successful APDU is reported as 200 followed by the reply hex, the same
            // code-then-text shape the errors use.
            got = "200 " + hex;
        }

        public void onError(int code, String message) {
            got = code + " " + message;
        }

        /**
         * Waits up to 5 seconds and returns null if nothing arrived in that time.
         */
        String await() {
            AppDriver.until(() -> got != null, 5000);
            String done = got;
            got = null;
            return done;
        }
    }

    @Test
    public void readerConnectionFramesAndStatusCodes() throws Exception {
        ICWriteActivity write = writeScreen();
        // Stopping a scan before any scan has started must not fail.
        BsApplication.bleManager.stopScan(); // before any scan: nothing to stop
        Reader reader = new Reader(new Card(0));
        // A refusing reader makes the stack report status 133; the app must toast the code, report
        // the disconnected state, close the GATT and broadcast the connection change.
        reader.refuse = true;
        ListView readers = scan(write);
        readers.performItemClick(readers.getChildAt(0), 0, 0);
        assertTrue(AppDriver.until(() -> "蓝牙连接异常 错误码：133".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(BleError.STATE_DISCONNECT.getErrorCode(), BsApplication.bleManager.queryStatus());
        assertTrue(shadowOf(reader.gatt).isClosed());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> BleService.ACTION_BLE_CONNECT_CHANGE.equals(i.getAction())));
        reader.refuse = false;
        Result result = new Result();
        BluetoothGattDescriptor cccd = reader.notify.getDescriptors().remove(0); // no notification switch
        BsApplication.bleManager.connectDevice(MAC, result);
        // A missing descriptor and a refused switch both end the connect with the same
        // notification error; the refused switch also leads to the GATT being closed.
        assertEquals("蓝牙通知打开失败", result.await());
        reader.notify.getDescriptors().add(cccd);
        reader.switchStatus = BluetoothGatt.GATT_FAILURE; // the switch is refused
        BsApplication.bleManager.connectDevice(MAC, result);
        assertEquals("蓝牙通知打开失败", result.await());
        assertTrue(AppDriver.until(() -> shadowOf(reader.gatt).isClosed(), 3000));
        reader.switchStatus = BluetoothGatt.GATT_SUCCESS;
        BsApplication.bleManager.connectDevice(MAC, result);
        assertEquals("ready", result.await());
        // a reply of 130 bytes and the status word: its length byte is above 127
        BsApplication.bleManager.sendApdu("00B0950082", "10", result);
        String reply = result.await();
        // Le 0x82 asks for 130 bytes, so the card answers 260 A characters and 9000, which is 132
        // bytes split over nine frames; the result is 200, a space, and those 264 hex characters.
        assertEquals(4 + 260 + 4, reply.length());
        assertTrue(reply.endsWith("AA9000"));
        // 00B2 is not a command the card knows, so it answers 6D00, which reaches the callback as
        // 404 with the failure text.
        BsApplication.bleManager.sendApdu("00B2010C00", "10", result);
        assertEquals("404 操作失败", result.await());
        // A bare B8 frame with no index or data is reported as a communication error, code 503.
        reader.send("0003B8");
        assertEquals("503 通讯异常", result.await());
        // With no card on the reader, the find-card answer carries zeros and the app reports that
        // the card is missing.
        reader.card = null;
        BsApplication.bleManager.sendCode(0, "10", result);
        assertEquals("404 卡片不存在", result.await());
    }

    /** A transit card: its file, balance and load transaction counter; answers APDUs (hex, with the status word). */
    static class Card {
        /**
         * balance and loading are in cents; serial counts credits and feeds both the init answer
         * and the TAC.
         */
        int balance, serial = 7, loading;
        String mac2, tac;
        /** Whether the card is moved off the reader right after the write. */
        boolean moves;

        Card(int balance) {
            this.balance = balance;
        }

        String apdu(String cmd) {
            // Once a moving card has been credited it is treated as gone, and every later command
            // fails with 6A82.
            if (moves && tac != null) return "6A82";
            if (cmd.equals(SELECT)) return "9000";
            if (cmd.equals(READ)) return ISSUER + "0000000000000" + CARD + "00000000000000000000" + "9000";
            if (cmd.startsWith("805000020B01")) { // initialize for load: amount, terminal
                loading = Integer.parseInt(cmd.substring(12, 20), 16);
                // The init answer gives the old balance, the serial, a fixed 0100, a value derived
                // from the serial, and the amount XOR the balance; for a 1234 card the balance
                // part is 000004D2.
                return String.format("%08X%04X0100%08X%08X9000", balance, serial, 0x5EED0000 + serial, loading ^ balance);
            }
            if (cmd.startsWith("805200000B")) { // credit for load: date, time, MAC2
                // Characters 24 to 32 come after the 10-character head and the 14 hex digits
                // before the MAC2, so they hold the MAC2 as sent.
                mac2 = cmd.substring(24, 32);
                balance += loading;
                // The serial is raised before the TAC is formed, so each credit gives a different
                // TAC even at the same balance.
                tac = String.format("%08X", ++serial * 31 + balance);
                return tac + "9000";
            }
            if (cmd.startsWith("00B0")) { // read binary of Le bytes
                // Le is read as hex from character 8 onward, and each requested byte becomes two A
                // characters.
                char[] data = new char[Integer.parseInt(cmd.substring(8), 16) * 2];
                Arrays.fill(data, 'A');
                return new String(data) + "9000";
            }
            return "6D00";
        }
    }

    /** The BLE reader (a P2101 with the card on it) as the GATT peer of the app: the Bluetooth stack hands the app's
     *  writes to it and its answers back to the app's callback on the stack's own thread, a moment later. */
    static class Reader extends BluetoothGattCallback {
        /** The card on the reader, none when null. */
        Card card;
        /** Whether the reader refuses connections (the stack reports status 133). */
        volatile boolean refuse;
        /**
         * A single thread, so every answer to the app comes from this one thread, in schedule
         * order, after its delay.
         */
        final ScheduledExecutorService stack = Executors.newSingleThreadScheduledExecutor();
        /**
         * The notification characteristic; tests change its descriptor list to remove or restore
         * the switch.
         */
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid("0a67"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        /**
         * The app's own callback, captured when the app connects; the reader forwards every answer
         * to it.
         */
        BluetoothGattCallback app;
        BluetoothGatt gatt;
        /** A multi-frame APDU being received and its length in bytes. */
        String apdu;
        int total;
        /** The value the app last sent to the reader's display. */
        volatile int shown = -1;
        /** The status the reader answers the notification switch with. */
        volatile int switchStatus;

        Reader(Card card) {
            this.card = card;
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
            BluetoothGattService service = new BluetoothGattService(uuid("0a60"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid("0a66"), BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            // When the app connects, the interceptor keeps the GATT and the app's callback and
            // installs the reader as the callback so the app's operations reach it. It also offers
            // the service for discovery, and 200 ms later it either refuses with 133 or reports
            // the connection.
            shadowOf(device).setGattConnectionInterceptor(g -> {
                gatt = g;
                app = shadowOf(g).getGattCallback();
                shadowOf(g).setGattCallback(this);
                shadowOf(g).addDiscoverableService(service);
                stack.schedule(() -> {
                    if (refuse) app.onConnectionStateChange(g, 133, BluetoothGatt.STATE_DISCONNECTED);
                    else shadowOf(g).notifyConnection(MAC);
                }, 200, TimeUnit.MILLISECONDS);
            });
        }

        /**
         * Places a 16-bit id in the Bluetooth base UUID; 2902 is the standard client
         * characteristic configuration descriptor.
         */
        static UUID uuid(String short16) {
            return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
        }

        /**
         * Each forwarded answer waits 20 ms on the stack thread, so the app never receives it
         * inside its own call.
         */
        void later(Runnable step) {
            stack.schedule(step, 20, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            // as a real stack, none for a link the app has closed meanwhile (connect closes the last one)
            later(() -> {
                if (!shadowOf(g).isClosed()) app.onConnectionStateChange(g, status, state);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // A successful descriptor write is reported with switchStatus instead; switchStatus
            // defaults to 0, which is GATT_SUCCESS.
            later(() -> app.onDescriptorWrite(g, descriptor, status == 0 ? switchStatus : status));
        }

        /** A frame from the app: 2-byte length, send type, then find card (code 0), an APDU (length, data; or the
         *  first of several frames: 01, length, data; then index, data) or a 4-byte value to show. */
        @Override
        public synchronized void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
            // The first 3 bytes, the length and the send type, are dropped; first is the next
            // byte, or 0 if nothing is left.
            String frame = HexUtils.bytesToHex(written.getValue()).substring(6);
            int first = frame.length() < 2 ? 0 : Integer.parseInt(frame.substring(0, 2), 16);
            // While a multi-frame APDU is open, every frame is taken as a continuation, with its
            // index byte dropped.
            if (apdu != null) {
                apdu += frame.substring(2);
            } else if (frame.equals("00")) {
                send(card == null ? "0007B6000700000000" : "0007B60007A1B2C3D4");
            } else if (first * 2 + 2 == frame.length()) {
                answer(frame.substring(2));
            } else if (first == 1 && frame.length() == 34) {
                total = Integer.parseInt(frame.substring(2, 4), 16);
                apdu = frame.substring(4);
            } else {
                // Anything else is the 4-byte display value, read as one number.
                shown = Integer.parseInt(frame, 16);
            }
            // The APDU is answered once the collected hex reaches total bytes, and apdu is then
            // cleared so the next frame starts fresh.
            if (apdu != null && apdu.length() == total * 2) {
                answer(apdu);
                apdu = null;
            }
        }

        /** The card's answer in frames: B8, index, (first frame: total length), up to 15 / 16 bytes. */
        void answer(String command) {
            String reply = card.apdu(command);
            // The first frame holds 15 reply bytes after B8, the index and a one-byte total
            // length; later frames hold 16 bytes after B8 and the index; every frame gets a 2-byte
            // length prefix. A 6-byte reply gives one frame, 0009B80106 followed by its 12 hex
            // characters, and a 132-byte reply gives a total of 84.
            for (int at = 0, index = 1; at < reply.length(); index++) {
                int end = Math.min(reply.length(), at + (index == 1 ? 30 : 32));
                String head = String.format("B8%02X", index) + (index == 1 ? String.format("%02X", reply.length() / 2) : "");
                String body = head + reply.substring(at, end);
                send(String.format("%04X", body.length() / 2) + body);
                at = end;
            }
        }

        /**
         * Delivers a raw frame to the app as a notification change, after the usual 20 ms delay.
         */
        void send(String frame) {
            later(() -> {
                notify.setValue(HexUtils.hexToBytes(frame));
                app.onCharacteristicChanged(gatt, notify);
            });
        }
    }
}
