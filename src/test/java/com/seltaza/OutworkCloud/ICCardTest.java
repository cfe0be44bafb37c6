/*
 * Tests the IC card plugin and ICCardUtil against a local CardServer and card memory inserted
 * through GasCardManager. Each test starts the server, points Constant.CARD_SERVER_URL at its port
 * before the app starts, and stops it afterwards. The helpers build card images with a fixed
 * layout and derive 4442 passwords. The tests then read and top up 4442 and 102 cards and check
 * the bytes written back to memory. The error cases cover missing parameters, no card, a blank
 * card, and a wrong password that must leave the memory untouched.
 */
package com.seltaza.OutworkCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nortalor.base.Constant;
import com.nortalor.utils.ICCardUtil;

import java.util.Arrays;
import java.util.List;

import cardserver.CardServer;
import cn.weipass.pos.sdk.GasCardManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ICCardTest {

    /**
     * Eight card-number bytes; read back, they appear as their hex digits, "1234567890123456".
     */
    private static final byte[] CARD_NO = {0x12, 0x34, 0x56, 0x78, (byte) 0x90, 0x12, 0x34, 0x56};
    private CardServer server;
    private App app;

    @Before
    public void setUp() throws Exception {
        // CardServer is given port 0, and the URL is built from the port it reports once started.
        server = new CardServer(0);
        server.start();
        Constant.CARD_SERVER_URL = "http://127.0.0.1:" + server.port() + "/cardserver-web/";
        app = App.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Card bytes by the server's layout, starting at base: count 4, total 100.00, meter 20.00. */
    private static byte[] card(int size, int base, byte[] cardNo) {
        // Worked layout from base: eight card-number bytes at base, count 4 at base+40, then two
        // big-endian ints. The total at base+41 is 0x00002710 = 10000 (100.00) and the meter at
        // base+45 is 0x000007D0 = 2000 (20.00).
        byte[] m = new byte[size];
        System.arraycopy(cardNo, 0, m, base, 8);
        m[base + 40] = 4;
        m[base + 43] = 0x27;
        m[base + 44] = 0x10;
        m[base + 47] = 0x07;
        m[base + 48] = (byte) 0xD0;
        return m;
    }

    private static byte[] pwd4442() {
        // The 4442 password is the first three card-number bytes, each XORed with 0x5A.
        return new byte[]{0x12 ^ 0x5A, 0x34 ^ 0x5A, 0x56 ^ 0x5A};
    }

    private App.Result card(String action, String json) {
        App.Result r = app.call("ICCardPlugin", action, "[" + json + "]");
        // Every answer except "参数为空" must come back with keep set.
        assertTrue(r.keep || r.payload.equals("参数为空"));
        return r;
    }

    private static int int32(byte[] m, int at) {
        // Reads four bytes as a big-endian int, matching the layout written by card().
        return ((m[at] & 0xFF) << 24) | ((m[at + 1] & 0xFF) << 16) | ((m[at + 2] & 0xFF) << 8) | (m[at + 3] & 0xFF);
    }

    @Test
    public void topUp4442EndToEnd() throws Exception {
        byte[] memory = card(256, 0, CARD_NO);
        GasCardManager.insertCard(0x15, pwd4442(), memory);
        App.Result r = card("readAndWriteCard", "{\"cardType\":\"4442\",\"cardName\":\"gas\",\"areaCode\":\"01\",\"operationFlag\":\"1\",\"orderAmount\":50}");
        assertTrue(r.toString(), r.ok);
        assertEquals("写卡成功", new JSONObject(r.payload).getString("message"));
        // Topping up 50 raises the count from 4 to 5 and adds 5000 to each amount: the total goes
        // from 10000 to 15000 and the meter from 2000 to 7000.
        assertEquals(5, memory[40]);
        assertEquals(15000, int32(memory, 41));
        assertEquals(7000, int32(memory, 45));

        r = card("readAndWriteCard", "{\"cardType\":\"4442\",\"cardName\":\"gas\",\"operationFlag\":\"0\"}");
        JSONObject data = new JSONObject(r.payload).getJSONObject("data");
        assertEquals("1234567890123456", data.getString("cardNo"));
        // A read reports the stored count plus one (5 stored, 6 reported) and the amounts divided
        // by 100.
        assertEquals(6, data.getInt("orderCnt"));
        assertEquals(150.0, data.getDouble("orderTotal"), 1e-9);
        assertEquals(70.0, data.getDouble("meterAmount"), 1e-9);
        assertEquals("0", data.getString("bigMeter"));
        assertEquals("4442", data.getString("cardType"));
    }

    @Test
    public void card102PasswordReadAndTopUp() throws Exception {
        byte[] memory = card(128, 22, CARD_NO);
        // Bytes 16 and 17 hold 0x19 and 0x53, each XORed with 0xFF. get102Pwd is expected to
        // answer "1953", the hex digits of the unmasked bytes.
        memory[16] = (byte) (0x19 ^ 0xFF);
        memory[17] = (byte) (0x53 ^ 0xFF);
        GasCardManager.insertCard(0x35, new byte[]{(byte) 0xFF, 0x19, 0x53}, memory);
        JSONObject pwd = new JSONObject(card("get102Pwd", "{\"cardType\":\"102\",\"cardName\":\"water\",\"areaCode\":\"01\"}").payload);
        assertTrue(pwd.getBoolean("success"));
        assertEquals("密码获取成功", pwd.getString("message"));
        assertEquals("1953", pwd.getString("data"));
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("ICCardUtil");
        // After reading the password, the last ICCardUtil log line must show the card being
        // closed.
        assertTrue(log.get(log.size() - 1).msg.contains("close()"));

        JSONObject read = new JSONObject(card("readAndWriteCard", "{\"cardType\":\"102\",\"cardName\":\"water\",\"areaCode\":\"01\",\"operationFlag\":\"0\"}").payload);
        assertEquals(5, read.getJSONObject("data").getInt("orderCnt"));
        App.Result r = card("readAndWriteCard", "{\"cardType\":\"102\",\"cardName\":\"water\",\"areaCode\":\"01\",\"operationFlag\":\"1\",\"orderAmount\":12.5}");
        assertTrue(r.toString(), r.ok);
        // With base 22, the count sits at 62 and the ints at 63 and 67. Topping up 12.5 adds 1250
        // to each: 10000 becomes 11250 and 2000 becomes 3250.
        assertEquals(5, memory[62]);
        assertEquals(11250, int32(memory, 63));
        assertEquals(3250, int32(memory, 67));
    }

    @Test
    public void modify102PwdTakesTheCallersPasswords() throws Exception {
        GasCardManager.insertCard(0x35, new byte[]{(byte) 0xFF, 0x12, 0x34}, card(128, 22, CARD_NO));
        // The card is inserted with password 0x12 0x34. Changing it to "5678" succeeds, and the
        // write that follows succeeds using the new password.
        assertEquals(0, ICCardUtil.modify102Pwd("ff5678", "1234"));
        assertEquals(0, ICCardUtil.write102CardInfo("5678", "01", 22, 1));
    }

    @Test
    public void errorBranches() throws Exception {
        assertEquals("参数为空", card("readAndWriteCard", "").payload);
        assertEquals("areaCode为空", card("readAndWriteCard", "{\"cardType\":\"102\",\"cardName\":\"w\"}").payload);
        assertEquals("请检查orderAmount", card("readAndWriteCard", "{\"cardType\":\"4442\",\"cardName\":\"g\",\"operationFlag\":\"1\",\"orderAmount\":0}").payload);

        // A call with no card type and no memory stands for an empty reader.
        GasCardManager.insertCard(0, null, null);
        assertEquals("请插入对应的IC卡", card("readAndWriteCard", "{\"cardType\":\"4442\",\"cardName\":\"g\",\"operationFlag\":\"0\"}").payload);

        byte[] blank = new byte[256];
        // A card of all 0xFF bytes is reported as CARD_BLANK.
        Arrays.fill(blank, (byte) 0xFF);
        GasCardManager.insertCard(0x15, pwd4442(), blank);
        App.Result r = card("readAndWriteCard", "{\"cardType\":\"4442\",\"cardName\":\"g\",\"operationFlag\":\"0\"}");
        assertFalse(r.ok);
        assertEquals("CARD_BLANK", new JSONObject(r.payload).getString("errorType"));

        byte[] memory = card(256, 0, CARD_NO);
        // A wrong password: the write is refused, and comparing against the clone shows the memory
        // was left unchanged.
        GasCardManager.insertCard(0x15, new byte[]{1, 2, 3}, memory);
        byte[] before = memory.clone();
        r = card("readAndWriteCard", "{\"cardType\":\"4442\",\"cardName\":\"g\",\"operationFlag\":\"1\",\"orderAmount\":50}");
        assertFalse(r.ok);
        assertEquals("写卡失败", r.payload);
        assertTrue(Arrays.equals(before, memory));
    }
}
