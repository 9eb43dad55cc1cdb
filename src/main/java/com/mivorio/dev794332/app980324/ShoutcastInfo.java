/*
 * Holds the numbers and song title from a Shoutcast status page. parse strips the HTML around and
 * inside the body and splits the text that remains into seven comma-separated fields. EMPTY stands
 * for nothing known.
 */
package com.mivorio.dev794332.app980324;

/** What a Shoutcast server's status page (/7.html) tells of its stream. */
public class ShoutcastInfo {

    /**
     * All zeros and an empty song title. Its public fields are shared, so writing one changes the
     * value every holder of empty() sees.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** 0 when the stream is off the air. */
    public int status;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbps. */
    public int bitrate;
    private String currentSong = "";

    /** The one shared "nothing known". */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The title of the song on the air; empty if none is named. */
    public String getCurrentSong() {
        return currentSong;
    }

    /**
     * Reads a status page: its body holds current, status, peak, max and unique listeners,
     * bitrate and song title, separated by commas. Null if the page is not one.
     */
    public static ShoutcastInfo parse(String page) {
        if (page == null) {
            return null;
        }
        // Example: "<html><body>3,1,9,100,5,128,News</body></html>" becomes
        // "3,1,9,100,5,128,News".
        String body = page.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "")
                .replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the song title: "3,1,9,100,5,128,A, B" gives the
        // title "A, B".
        String[] values = body.split(",", 7);
        if (values.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.currentSong = values[6].trim();
        return info;
    }
}
