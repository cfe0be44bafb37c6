/*
 * Sends receipt lines to PrintInfoPlugin and reads what was printed from the log under the tag
 * LatticePrinter, one log item per printed element. A text item gives font, size and weight, then
 * padding spaces and the content. The other kinds are barcode, qrcode, image and feed. The
 * MockWebServer serves the PNG that the image line points to.
 */
package com.seltaza.OutworkCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PrintInfoTest {

    private final MockWebServer server = new MockWebServer();

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /** A PNG the server hands out, the receipt's logo. */
    static MockResponse png() throws Exception {
        // A blank 60x30 RGB image encoded as PNG for the logo line.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(60, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        return new MockResponse().setBody(new Buffer().write(out.toByteArray()));
    }

    /**
     * Builds one receipt line as JSON. Every field is a quoted string except newlineNum, which is
     * a number.
     */
    static String line(String content, String position, String size, String fontstyle, int newline, String cut, String type) {
        return "{\"content\":\"" + content + "\",\"position\":\"" + position + "\",\"size\":\"" + size + "\",\"fontstyle\":\""
                + fontstyle + "\",\"newlineNum\":" + newline + ",\"cutoffline\":\"" + cut + "\",\"contenttype\":\"" + type + "\"}";
    }

    private static List<String> printed() {
        List<String> items = new ArrayList<>();
        // Keeps only this tag's messages in logged order, so list indexes follow print order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LatticePrinter")) {
            items.add(item.msg);
        }
        return items;
    }

    @Test
    public void receiptPrintsInOrder() throws Exception {
        server.enqueue(png());
        App app = App.start();
        // The outer array is the argument list and the inner one holds the lines. The assertions
        // below pair contenttype 0 with text, 2 with barcode, 3 with QR code and 1 with image.
        String receipt = "[[" + line("总计", "1", "2", "1", 0, "0", "0") + "," + line("No.42", "2", "0", "0", 0, "0", "0") + ","
                + line("6901234567892", "0", "0", "0", 0, "0", "2") + "," + line("https://example.org/q", "0", "0", "0", 0, "1", "3") + ","
                + line(server.url("/logo.png").toString(), "0", "0", "0", 1, "0", "1") + "]]";
        App.Result r = app.call("PrintInfoPlugin", "print", receipt);
        assertTrue(r.toString(), r.ok);
        assertEquals("打印完成", r.payload);
        List<String> items = printed();
        // The check needs the title to be found after at least one earlier log item.
        int title = items.indexOf("text SONG LARGE BOLD " + "          " + "总计\n");
        assertTrue(items.toString(), title > 0);
        // With these inputs, position 1 pads the title with 10 spaces and position 2 pads No.42
        // with 27 spaces.
        assertEquals("text SONG MEDIUM NORMAL " + "                           " + "No.42\n", items.get(title + 1));
        assertTrue(items.get(title + 2).startsWith("barcode") && items.get(title + 2).endsWith("6901234567892"));
        assertEquals("qrcode 300 CENTER https://example.org/q", items.get(title + 3));
        // cutoffline 1 on the QR line adds a line of underscores right after the code.
        assertTrue(items.get(title + 4).startsWith("text SONG SMALL BOLD _ _ _"));
        assertTrue(items.get(title + 5).startsWith("image CENTER"));
        // newlineNum 1 on the last line appears as a feed of 1 after the image.
        assertEquals("feed 1", items.get(title + 6));
    }

    @Test
    public void failureBranches() throws Exception {
        App app = App.start();
        assertEquals("打印数据为空", app.call("PrintInfoPlugin", "print", "[[]]").payload);
        // The second line has only content, so printing fails after the first line has already
        // been logged.
        String bad = "[[" + line("first", "0", "0", "0", 0, "0", "0") + ",{\"content\":\"second\"}]]";
        App.Result r = app.call("PrintInfoPlugin", "print", bad);
        assertFalse(r.ok);
        assertEquals("打印失败", r.payload);
        List<String> items = printed();
        assertEquals("text SONG MEDIUM NORMAL first\n", items.get(items.size() - 1));
    }
}
