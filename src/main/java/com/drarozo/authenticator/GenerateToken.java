/*
 * Bridges Java and the native authenticator library. request stores the caller's callback, logs
 * the XML, hands it to native ask and then starts a ScheduledTimer. A response comes in through
 * reply(String, byte[], int), which logs it, parses the ID and ITEM elements into a PushMessage
 * and passes that to PushDispatcher with the stored callback. Callback, timer and log buffer are
 * static, so every request shares them, and a reply always goes to whatever callback was set last.
 */
package com.drarozo.authenticator;

import com.drarozo.authenticator.account.SessionManager;
import com.drarozo.authenticator.data.LogReporter;
import com.drarozo.authenticator.push.BaseCallback;
import com.drarozo.authenticator.push.PushDispatcher;
import com.drarozo.authenticator.push.PushMessage;
import com.drarozo.authenticator.utils.ScheduledTimer;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class GenerateToken {
    /**
     * Replaced on every request; request4UnTimer clears it and does not start a new one.
     */
    private static ScheduledTimer timeoutTimer = null;
    private static LogReporter logReporter = new LogReporter();
    /**
     * Overwritten by each request, so a reply is dispatched to the latest request's callback, and
     * it is null before any request.
     */
    private static BaseCallback callback = null;
    /**
     * Stays null until getLogReporter runs while SessionManager.loggingEnabled is true; until then
     * recordLog drops every entry and getLog returns an empty string.
     */
    private static StringBuffer logBuffer = null;

    static {
        // Both libraries load once, when the class initializes, before any native method can be
        // called; iconv is loaded first.
        System.loadLibrary("iconv");
        System.loadLibrary("authenticator");
    }

    private static void reply(String xml, PushMessage msg, byte[] data, int flags) {
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(new StringReader(xml));
            int eventType = parser.getEventType();
            List<String> items = new ArrayList<String>();
            String token = "";
            // Only START_TAG events named ID or ITEM are read; every other element and all text
            // outside them are skipped.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String nodeName = parser.getName();
                    if (nodeName.equals("ID")) {
                        // A later ID element overwrites an earlier one, so the last ID wins.
                        token = parser.nextText();
                    } else if (nodeName.equals("ITEM")) {
                        String text = "";
                        // For example, <ITEM k="1"><A>x</A><B>y</B></ITEM> collects "x≡∏y≡∏",
                        // which is trimmed below to "x≡∏y"; an ITEM without attributes takes its
                        // own text instead.
                        if (parser.getAttributeCount() > 0) {
                            // 子节点文本以"≡∏"拼接
                            while (parser.nextTag() != XmlPullParser.END_TAG) {
                                text += parser.nextText() + "≡∏";
                            }
                            if (text.lastIndexOf("≡∏") > -1) {
                                text = text.substring(0, text.lastIndexOf("≡∏"));
                            }
                        } else {
                            text = parser.nextText();
                        }
                        // Items keep document order, and an attributed ITEM with no children adds
                        // an empty string.
                        items.add(text);
                    }
                }
                eventType = parser.next();
            }

            // Type 2 marks a reply without an ID, and type 0 marks one whose ID becomes the
            // integer code.
            int type = 0;
            if (token == null || "".equals(token)) {
                type = 2;
            } else {
                type = 0;
                msg.setCode(Integer.valueOf(token));
            }
            msg.setItems(items);
            msg.setDate(new Date());
            PushDispatcher.dispatchPush(callback, msg, data, flags, type);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 下面是native函数
    public static native int ask(String xml, byte[] data);

    public static native String calc(String publicKey, String privateKey, int seconds);

    public static native String crypto(String text, int length);

    public static LogReporter getLogReporter() {
        if (SessionManager.loggingEnabled) {
            if (null == logBuffer) {
                logBuffer = new StringBuffer();
            }
        }
        return logReporter;
    }

    public static String getLog() {
        return null == logBuffer ? "" : logBuffer.toString();
    }

    /**
     * Each entry is written as one append ending in CRLF.
     */
    public static synchronized void recordLog(String log) {
        if (null != logBuffer) {
            logBuffer.append(log + "\r\n");
        }
    }

    /**
     * Logs the raw XML, then parses it into a fresh PushMessage and dispatches it. It returns 0
     * even when parsing fails.
     */
    public static int reply(String xml, byte[] data, int flags) {
        recordLog("reply<-----" + xml);
        PushMessage parseResp = new PushMessage();
        reply(xml, parseResp, data, flags);
        return 0;
    }

    /**
     * The timer starts only after ask returns, and it receives itself, the command id, the attempt
     * count and the values.
     */
    public static void request(BaseCallback callback, String xml, int commandId, int attempt, String[] values) {
        GenerateToken.callback = callback;
        recordLog("ask---->" + xml);
        timeoutTimer = null;
        timeoutTimer = new ScheduledTimer();
        ask(xml, null);
        timeoutTimer.start(callback, timeoutTimer, commandId, attempt, values);
    }

    /**
     * Works like the other request but forwards a data buffer to ask, and it writes no log entry
     * for the request XML.
     */
    public static void request(BaseCallback callback, String xml, byte[] data, int commandId, int attempt,
                               String[] values) {

        GenerateToken.callback = callback;
        timeoutTimer = null;
        timeoutTimer = new ScheduledTimer();
        ask(xml, data);
        timeoutTimer.start(callback, timeoutTimer, commandId, attempt, values);

    }

    /**
     * Sends with no timeout: the previous timer reference is dropped and no new timer starts, so
     * only a reply reaches the callback.
     */
    public static void request4UnTimer(BaseCallback callback, String xml) {
        GenerateToken.callback = callback;
        timeoutTimer = null;
        ask(xml, null);
    }
}
