/*
 * Moves files whose names carry a date, written in a SimpleDateFormat pattern, into per-date
 * subfolders, and deletes dated files once they are older than a number of days.
 * datePatternToRegex turns the formatter's pattern into a regex. moveFilesWithPrefix and
 * moveFileByDate compile that regex once and hand it to moveFile, while deleteExpired matches it
 * against each name and parses the match back into a date. Logging goes to any object passed as
 * logger: its public info or error method taking an Object is found and called by reflection, and
 * a null logger turns logging off.
 */
package dorlato.xutil;

import java.io.File;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileMoveUtil {
    /**
     * Parameter type for those reflective lookups; it is set to Object.class on first use and
     * shared by every method here.
     */
    static Class cachedClass;

    /**
     * Only the first occurrence of each of yyyy, MM and dd is replaced with a digit class, and all
     * other characters stay as they are. For example, yyyy-MM-dd becomes
     * [0-9]{4}-[0-9]{2}-[0-9]{2}, and a pattern without these letters comes back unchanged.
     */
    public static String datePatternToRegex(String pattern) {
        String regex;
        int idx = pattern.indexOf("yyyy");
        regex = (idx >= 0)
                ? (pattern.substring(0, idx) + "[0-9]{4}" + pattern.substring(idx + 4))
                : pattern;

        idx = regex.indexOf("MM");
        regex = (idx >= 0)
                ? (regex.substring(0, idx) + "[0-9]{2}" + regex.substring(idx + 2))
                : regex;

        idx = regex.indexOf("dd");
        regex = (idx >= 0)
                ? (regex.substring(0, idx) + "[0-9]{2}" + regex.substring(idx + 2))
                : regex;

        return regex;
    }

    public static void deleteExpired(
            File archiveRoot,
            SimpleDateFormat dateFormatter,
            int expirePeriod,
            Object logger,
            String logPrefix) {
        // A negative period turns expiry off.
        if (expirePeriod < 0) {
            return;
        }

        Calendar expireCal = Calendar.getInstance();
        // The cutoff is now minus expirePeriod + 1 days, time of day included. With expirePeriod 0
        // at 10:00, the cutoff is 10:00 the day before: a file dated the day before parses to
        // midnight of that day, which falls before the cutoff, so it is deleted, while a file
        // dated today is kept.
        expireCal.add(Calendar.DATE, (expirePeriod + 1) * (-1));

        String[] fileNames = archiveRoot.list();
        Arrays.sort(fileNames);
        for (int i = 0; i < fileNames.length; i++) {
            File f = new File(archiveRoot, fileNames[i]);
            // Subfolders, such as the per-date ones moveFile creates, are skipped.
            if (f.isDirectory()) {
                continue;
            }
            Pattern pattern = Pattern.compile(datePatternToRegex(dateFormatter.toPattern()));
            Matcher matcher = pattern.matcher(fileNames[i]);
            // The first text in the name that matches the pattern is taken as its date; names with
            // no match are left alone.
            String dateStr = matcher.find() ? matcher.group(0) : null;
            if (dateStr == null) {
                continue;
            }

            Calendar fileCal = Calendar.getInstance();
            try {
                fileCal.setTime(dateFormatter.parse(dateStr));
            } catch (ParseException exc) {
                // After a parse failure fileCal still holds the current time, which is later than
                // the cutoff, so the file is kept once the error is logged.
                if (logger != null) {
                    try {
                        String errMsg = logPrefix + exc + ", in FileMoveUtil.expire()";
                        Method logMethod = logger.getClass().getMethod("error", (cachedClass != null ? cachedClass : (cachedClass = Object.class)));
                        logMethod.invoke(logger, (Object) errMsg);
                    } catch (Exception exc2) {
                        throw new RuntimeException("commons-logging required: " + exc2);
                    }
                }
            }
            if (fileCal.before(expireCal)) {
                String fname = f.getPath();
                // The info message is written only when the delete succeeded.
                if (f.delete() && logger != null) {
                    try {
                        String infoMsg = logPrefix + "expired-file deleted : " + fname;
                        Method logMethod = logger.getClass().getMethod("info", (cachedClass != null ? cachedClass : (cachedClass = Object.class)));
                        logMethod.invoke(logger, (Object) infoMsg);
                    } catch (Exception exc2) {
                        throw new RuntimeException("commons-logging required: " + exc2);
                    }
                }
            }

        }
    }

    public static void moveFileByDate(
            File file,
            File destRoot,
            SimpleDateFormat dateFormatter,
            Object logger,
            String logPrefix) {
        // A null formatter gives a null pattern, so the file goes straight into destRoot.
        Pattern pattern = (dateFormatter != null) ? Pattern.compile(datePatternToRegex(dateFormatter.toPattern())) : null;
        moveFile(file, destRoot, pattern, logger, logPrefix);
    }

    public static void moveFile(
            File file,
            File destRoot,
            Pattern pattern,
            Object logger,
            String logPrefix) {

        String fileName = file.getName();

        File destFile = null;
        if (pattern != null) {
            Matcher matcher = pattern.matcher(fileName);
            String dateStr = matcher.find() ? matcher.group(0) : null;
            if (dateStr != null) {
                // The matched text itself names the subfolder; with yyyyMMdd, the first run of
                // eight digits in the name becomes the folder under destRoot.
                File destDir = new File(destRoot, dateStr);
                if (!destDir.exists()) {
                    destDir.mkdirs();
                }
                destFile = new File(destDir, fileName);
            }
        }
        if (destFile == null) {
            destFile = new File(destRoot, fileName);
        }
        // A failed rename is raised as an unchecked exception, which also ends
        // moveFilesWithPrefix's loop and leaves later files where they were.
        if (!file.renameTo(destFile)) {
            throw new RuntimeException("cannot move '" + fileName + "' to " + destFile.getPath());
        }

        if (logger != null) {
            try {
                String infoMsg = logPrefix + "'" + fileName + "' moved : " + destFile.getPath();
                Method logMethod = logger.getClass().getMethod("info", (FileMoveUtil.cachedClass != null ? FileMoveUtil.cachedClass : (FileMoveUtil.cachedClass = Object.class)));
                logMethod.invoke(logger, (Object) infoMsg);
            } catch (Exception exc) {
                throw new RuntimeException("commons-logging required: " + exc);
            }
        }
    }

    public static void moveFilesWithPrefix(
            File dir,
            String prefix,
            File destRoot,
            SimpleDateFormat dateFormatter,
            Object logger,
            String logPrefix) {

        Pattern pattern = (dateFormatter != null) ? Pattern.compile(datePatternToRegex(dateFormatter.toPattern())) : null;

        String[] fileNames = dir.list();
        Arrays.sort(fileNames);
        for (int i = 0; i < fileNames.length; i++) {
            if (!fileNames[i].startsWith(prefix)) {
                continue;
            }
            File f = new File(dir, fileNames[i]);
            if (f.isDirectory()) {
                continue;
            }

            moveFile(f, destRoot, pattern, logger, logPrefix);
        }
    }

}
