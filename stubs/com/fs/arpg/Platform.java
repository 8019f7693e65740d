/** Stand-in for the community platform SDK behind Game.platform: no network and no community; the ranking request is answered from the resource /ranking.txt. */
package com.fs.arpg;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The main menu registers itself with setMenu (MainMenuScreen init step 0) and replies go back to
 * it. Only the ranking request (2005, the main menu's state 8) gets an answer: the rows of
 * /ranking.txt, handed to MainMenuScreen.setRankings(data, 12) at once.
 * <p>
 * /ranking.txt is UTF-8 text, one row per line, {@code score|nickname} (empty lines are skipped;
 * the rank is the row's position, setRankings numbers the rows itself). Rows go in the order
 * shown; the panel draws the first ten. setRankings puts "|" in front of the text, splits it on
 * '#' and drops the last piece, then splits each row on '|' and reads columns 1 (score) and 2
 * (nickname). So the rows are handed over as {@code score|nickname#|score|nickname#|...#|}: after
 * the "|" in front, every row reads {@code |score|nickname}, and the "|" after the last '#' is the
 * piece that is dropped (DrawUtil.split gives no empty piece after a closing separator).
 */
public class Platform {

    /** The ranking request (the server's invoke/getRankData.m?_type=3). */
    public static final int RANKING_REQUEST = 2005;

    /** The reply type that setRankings takes (the score top list). */
    public static final int RANKING_REPLY = 12;

    /** The resource that holds the ranking rows. */
    public static final String RANKING_FILE = "/ranking.txt";

    private MainMenuScreen menu;

    /** Remembers the main menu, to which replies go. */
    public void setMenu(MainMenuScreen menu) {
        this.menu = menu;
    }

    /** Would open the community pages (type, page id; 10 is the index page). There is no community here: nothing happens. */
    public void openCommunity(int type, int page) {
    }

    /** Answers the ranking request from RANKING_FILE; other requests get no answer. */
    public void sendRequest(int id) {
        if (id != RANKING_REQUEST || menu == null) {
            return;
        }
        String data = readRankings();
        if (data != null) {
            menu.setRankings(data, RANKING_REPLY);
        }
    }

    /**
     * The rows of RANKING_FILE in the form setRankings parses, or null when the file is missing,
     * unreadable or holds no row (the panel then keeps showing its waiting text).
     */
    static String readRankings() {
        String text;
        try {
            InputStream in = Platform.class.getResourceAsStream(RANKING_FILE);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int read;
            while ((read = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }
            in.close();
            text = new String(bytes.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
        StringBuffer data = new StringBuffer();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String row = text.substring(start, end).trim();
            start = end + 1;
            if (row.length() == 0) {
                continue;
            }
            data.append(row).append("#|");
        }
        return data.length() == 0 ? null : data.toString();
    }
}
