/*
 * Fetches an XML notice over HTTP and maps it into a LibropiaNoticeVO with a pull parser. Text is
 * assigned by the name of the most recent start tag, compared without case, and only while that
 * tag is still open. The method returns null when the status is not 200, when connecting, reading
 * or parsing fails, or when no NOTICE element appears. The reader and connection are closed in
 * finally on every path.
 */
package eco.app.libropia.v2;

import eco.app.libropia.v2.model.LibropiaNoticeVO;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds no state; each call opens its own connection and blocks the calling thread on network I/O,
 * which Android rejects on the main thread.
 */
public class LibropiaNoticeHandler {

    // 공지 정보 가져옴
    public LibropiaNoticeVO getLibropiaNotice(String url) {

        LibropiaNoticeVO libropiaNoticeVO = null;

        HttpURLConnection conn = null;
        InputStreamReader in = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The 5-second limit covers only establishing the connection, not reading the body.
            conn.setConnectTimeout(5 * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.connect();
            // Any other status leaves the result null without reading the body.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                in = new InputStreamReader(conn.getInputStream(), "UTF-8");
                xpp.setInput(in);

                int eventType = xpp.getEventType();
                // 파싱이 끝까지 성공한 경우에만 결과로 넘김
                LibropiaNoticeVO parsedVO = null;
                // True only between a start tag and the next end tag. For example, with
                // <TITLE>A</TITLE> followed by a newline, the newline text arrives while elName is
                // still "TITLE", but the flag is false, so the title stays "A".
                boolean appendTextYn = false;
                String elName = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        // 태그이름 얻어오기
                        case XmlPullParser.START_TAG:
                            appendTextYn = true;
                            elName = xpp.getName();
                            // Each NOTICE start tag replaces the VO, so if several appear, only
                            // the fields of the last one are returned.
                            if (elName.equalsIgnoreCase("NOTICE")) {
                                parsedVO = new LibropiaNoticeVO();
                            }
                            break;
                        case XmlPullParser.TEXT:
                            // Text before the first NOTICE tag is dropped. Text under tags not
                            // listed below, such as the whitespace directly inside NOTICE, matches
                            // no branch and is ignored.
                            if (parsedVO != null && appendTextYn) {
                                String value = xpp.getText().toString().trim();
                                if (elName.equalsIgnoreCase("ENABLED")) {
                                    parsedVO.setEnable(value);
                                } else if (elName.equalsIgnoreCase("TITLE")) {
                                    parsedVO.setTitle(value);
                                } else if (elName.equalsIgnoreCase("CONTENT")) {
                                    parsedVO.setContent(value);
                                } else if (elName.equalsIgnoreCase("TYPE")) {
                                    parsedVO.setType(value);
                                } else if (elName.equalsIgnoreCase("ID")) {
                                    parsedVO.setId(value);
                                } else if (elName.equalsIgnoreCase("ANDROIDVERSION")) {
                                    parsedVO.setAndroidVersion(value);
                                }else if (elName.equalsIgnoreCase("ANDROIDURL")) {
                                    parsedVO.setAndroidUrl(value);
                                }else if (elName.equalsIgnoreCase("DONTSHOWAGAIN")) {
                                    parsedVO.setDontShowAgain(value);
                                }
                                else if (elName.equalsIgnoreCase("RUNAPP")) {
                                    parsedVO.setRunApp(value);
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            appendTextYn = false;

                            break;
                    }
                    // next() throws XmlPullParserException on malformed input, which skips the
                    // assignment below.
                    eventType = xpp.next();
                }
                // Reached only when the loop hits END_DOCUMENT, so a parse that fails partway
                // returns null rather than a half-filled VO.
                libropiaNoticeVO = parsedVO;
            }
        } catch (IOException | XmlPullParserException e) {
        } finally {
            // Closing the reader also closes the connection's input stream. A failure while
            // closing is ignored so it cannot replace the result.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Null stands for every failure case listed above; callers cannot tell them apart.
        return libropiaNoticeVO;
    }

}
