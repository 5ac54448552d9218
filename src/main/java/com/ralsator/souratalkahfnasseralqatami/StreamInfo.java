package com.ralsator.souratalkahfnasseralqatami;

//*****************************************************************************
//
// The status of a live stream as its 7.html status page gives it:
// "current listeners,status,peak,max,unique,bitrate,song title".
//
//*****************************************************************************

public class StreamInfo {
    /**
     * One shared instance that none() and parse return, so callers can compare by identity; its
     * fields must not be changed.
     */
    private static final StreamInfo NONE = new StreamInfo();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    // The one object that stands for "no stream information".
    public static StreamInfo none() {
        return NONE;
    }

    // Parses the body of a status page; none() when it does not hold the seven fields.
    static StreamInfo parse(String html) {
        // Tags are stripped first, and the limit of 7 keeps commas of the song title in the last
        // field: "3,1,5,100,4,128,A, B" gives title "A, B".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return NONE;

        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // Any non-number among the first six fields gives none(), never a partly filled
            // object.
            return NONE;
        }
        info.songTitle = fields[6].trim();
        return info;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
