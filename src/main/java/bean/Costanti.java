/*
 * Holds app-wide static values: date formats, the locale and language label picked when the class
 * loads, recycle-bin limits and totals, app text strings, cloud token fields and port credentials.
 * The static block runs once, when the class is first used, and after the field initializers
 * written above it, so sdf and sdfZip are built before the default locale is changed. DbHelper
 * copies currentDirectory, enbin, maxbinbytes and maxbinfiles into the settings table when the
 * database is first created. RecordRecycleBin reads maxLengthFileToBin to decide whether to keep a
 * file's bytes.
 */
package bean;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Costanti {

    // costanti Aplicazione
    public static String language;
    /**
     * Year-first display format; the static block replaces it with a day-first one only when the
     * device locale is Italian.
     */
    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    /**
     * Produces twelve digits with no separators (four for the year, then two each for month, day,
     * hour and minute), so two such strings are the same length and compare in time order as plain
     * text.
     */
    public static SimpleDateFormat sdfZip = new SimpleDateFormat("yyyyMMddHHmm");

    public static Locale locale;

    static {
        // Reads the locale tag, such as it_IT or en_US, and tests only its language prefix; the
        // first branch that matches wins.
        String locale = java.util.Locale.getDefault().toString();
        if (locale.startsWith("de")) {
            Locale.setDefault(Locale.GERMAN);
            language = "Deutsch";
        } else {
            if (locale.startsWith("en")) {
                Locale.setDefault(Locale.ENGLISH);
                language = "English";
            } else {
                if (locale.startsWith("es")) {
                    Locale.setDefault(new Locale("es"));
                    language = "Espa\u00c3\u0192\u00c2\u00b1ol";
                } else {
                    if (locale.startsWith("fr")) {
                        Locale.setDefault(Locale.FRENCH);
                        language = "Fran\u00c3\u0192\u00c2\u00a7ais";
                    } else {
                        if (locale.startsWith("it")) {
                            Locale.setDefault(Locale.ITALIAN);
                            language = "Italiano";
                            // This is the only branch that swaps the display format, to
                            // day/month/year order.
                            sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                        } else {
                            if (locale.startsWith("ja")) {
                                Locale.setDefault(Locale.JAPANESE);
                                language = "\u00c3\u00a6\u00e2\u20ac\u201d\u00c2\u00a5\u00c3\u00a6\u00c5\u201c\u00c2\u00ac\u00c3\u00a4\u00c2\u00ba\u00c2\u00ba";
                            } else {
                                if (locale.startsWith("pt")) {
                                    Locale.setDefault(new Locale("pt"));
                                    language = "Portugu\u00c3\u0192\u00c2\u00aas";
                                } else {
                                    if (locale.startsWith("ru")) {
                                        Locale.setDefault(new Locale("ru"));
                                        language = "P\u00c3\u2018\u00c6\u2019\u00c3\u2018\u00ef\u00bf\u00bd\u00c3\u2018\u00ef\u00bf\u00bd\u00c3\ufffd\u00c2\u00ba\u00c3\ufffd\u00c2\u00b8\u00c3\ufffd\u00c2\u00b9";
                                    } else {
                                        // If this last prefix also fails, the default locale is
                                        // left as it was and language stays null.
                                        if (locale.startsWith("ar")) {
                                            Locale.setDefault(new Locale("ar"));
                                            language = "\u00c3\u02dc\u00c2\u00a7\u00c3\u2122\u00e2\u20ac\u017e\u00c3\u02dc\u00c2\u00b9\u00c3\u02dc\u00c2\u00b1\u00c3\u02dc\u00c2\u00a8\u00c3\u2122\u00c5\u00a0\u00c3\u02dc\u00c2\u00a9";
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Read after the branches so it reflects any setDefault call above; with no match it is
        // the device's own locale.
        Costanti.locale = Locale.getDefault();
    }

    // costanti Gestione File
    public static final long maxLengthFileToBin = 10485760;
    /**
     * Starting folder for browsing; DbHelper also stores its path as the homedir setting.
     */
    public static File currentDirectory = Environment.getExternalStorageDirectory(); // directory iniziale
    /**
     * Bin on/off switch, written into settings as the text true or false.
     */
    public static boolean enbin = true; //per disabilitare il bin
    /**
     * 100 * 1024 * 1024 = 104857600 bytes.
     */
    public static long maxbinbytes = 100 * 1024 * 1024; // massimo 100MB
    public static int maxbinfiles = 100; // massimo 100 files
    public static long totbinbytes = 0; // tot bytes utilizzati dal bin
    public static int totbinfiles = 0; // tot files presenti nel bin

    // costanti app e invio mail
    public static String title = "twitter @jane_roe"; // titolo
    public static String versionApp = "File Explorer JR 1.4.1";
    public static String version = "File Explorer 1.4.1 - Developer Jane Roe - twitter <a href='#' onclick='https://profile.example/jane_roe'>@jane_roe</a>";
    public static String versionMail = "File Explorer JR 1.4.1 - Developer Jane Roe - twitter @jane_roe";
    public static String versionZip = "Zip made by Android File Explorer JR 1.3.1 - Developer Jane Roe - twitter @jane_roe";
    public static String dateRelease = "Date release June 2013";
    public static String versionDate = "June 2013";
    public static int totalFileToBin = 0;

    // costante tokens DROPBOX
    public static String tokensKey = null;
    public static String tokensSecret = null;
    /**
     * Starts false, as the two token fields above start null.
     */
    public static boolean dropBoxAuthenticated = false;

    // porta e credenziali
    public static int port = 0;
    public static String usr = "";
    public static String pwd = "";

}
