/*
 * Renames the image files of an older book into a new naming scheme and rewrites the book's image
 * size map to use the new names. isMigrationRequiredForBookAtPath reads "sbml-version" from
 * book.bon, and migrateBookDataAtPath does the work in three steps: rename the files in Images,
 * write migration.log with one "old: new" line per renamed file, then re-key imap.bon. The log
 * file acts as the guard, so a book whose migration.log exists is left untouched.
 */
package net.jalsavo.papyrus;

import java.io.File;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKBonParser;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.BKString;

/**
 * PapyrusBookMigrator
 */

public class PapyrusBookMigrator {

    /**
     * Returns false when book.bon is missing or doesn't parse to a dictionary. A book.bon without
     * "sbml-version" counts as 1.8, so it is reported as needing migration (1.8 < 2.0).
     */
    static public boolean isMigrationRequiredForBookAtPath(String bookPath) {
        String bookFile = new File(bookPath, "book.bon").getPath();
        Object bookInfo = BKBonParser.parseContentsOfFile(bookFile);
        if (bookInfo instanceof HashMap) {
            float versionValue = BKString.getFloatValue(BKHashMap.getStringForKey((HashMap)bookInfo, "sbml-version", "1.8"));
            return (versionValue < 2.0);
        }
        return false;
    }

    static public void migrateBookDataAtPath(String bookPath) {

        String logFile = new File(bookPath, "migration.log").getPath();

        // The log's existence is the only "already migrated" check; deleting it would make the
        // next call rename again, but files already in the new form are skipped by the '@' test in
        // migrateImageFilesInDirectoryPath.
        if (!BKFileManager.fileExistsAtPath(logFile)) {

            HashMap<String, String> migratedImages = null;
            {
                String imagePath = new File(bookPath, "Images").getPath();
                migratedImages = migrateImageFilesInDirectoryPath(imagePath);
            }

            {
                StringBuilder builder = new StringBuilder();
                // Line order follows HashMap iteration, not directory order; an empty map still
                // writes the log, with empty text.
                for (String oldName : migratedImages.keySet()) {
                    String newName = migratedImages.get(oldName);
                    builder.append(String.format("%s: %s\n", oldName, newName));
                }
                BKString.writeStringToFile(builder.toString(), logFile);
            }

            String imapPath = new File(bookPath, "imap.bon").getPath();
            Object imapInfo = BKBonParser.parseContentsOfFile(imapPath);
            // Only keys that match a renamed file get the new name; all other keys and every value
            // are kept unchanged. If imap.bon doesn't parse to a dictionary, it is not rewritten.
            if (imapInfo instanceof HashMap) {
                HashMap dict = (HashMap) imapInfo;
                HashMap<String, Object> newDict = new HashMap<>(dict.size());
                for (Object oldKey : dict.keySet()) {
                    Object value = dict.get(oldKey);
                    String newKey = migratedImages.get(oldKey);
                    if (newKey == null) {
                        // Unrenamed keys are cast to String, so every imap.bon key must be a
                        // string.
                        newKey = (String) oldKey;
                    }
                    newDict.put(newKey, value);
                }
                // The rebuilt map is written back as JSON text to the same imap.bon path.
                String jsonText = BKJsonWriter.stringWithDict(newDict);
                BKString.writeStringToFile(jsonText, imapPath);
            }
        }
    }

    /**
     * Returns old file name to new file name for each plain file renamed in path; subdirectories
     * are skipped, and a missing or unreadable directory (list() returns null) yields an empty
     * map.
     */
    static private HashMap<String, String> migrateImageFilesInDirectoryPath(String path) {
        HashMap<String, String> mappings = new HashMap<>(256);
        String[] fileNames = new File(path).list();
        if (fileNames != null) {
            for (String oldName : fileNames) {
                if (!new File(path, oldName).isFile()) {
                    continue;
                }

                // The scale and variant suffixes are parsed from the name without its extension;
                // the extension is re-added unchanged when the new name is built.
                String name = BKString.getStringByDeletingPathExtension(oldName);

                // names already in the migrated form end with '@' and a single scale letter
                if (name.length() >= 2 &&
                    name.charAt(name.length()-2) == '@')
                {
                    continue;
                }

                // "@2x" becomes scale letter "x", "@3x" becomes "u", and no suffix becomes "m";
                // the three suffix characters are cut off before the variant suffix is checked.
                String sx; {
                    if (name.endsWith("@2x") || name.endsWith("@3x")) {
                        sx = (name.charAt(name.length()-2) == '2') ? "x" : "u";
                        name = name.substring(0, name.length()-3);
                    }
                    else {
                        sx = "m";
                    }
                }

                // The variant suffix becomes a four-character code ending in '0': "-f" gives
                // "fuu0", "-p" gives "puu0", "-fh" gives "fhu0", "-fhl" gives "fhl0", "-pl" gives
                // "pul0", and no suffix gives "uuu0"; each matched suffix, dash included, is
                // removed from name.
                String vuid; {
                    if (name.endsWith("-f") || name.endsWith("-p")) {
                        Object[] args = new Object[]{
                                name.charAt(name.length()-1)
                        };
                        vuid = String.format("%cuu0", args);
                        name = name.substring(0, name.length()-2);
                    }
                    else if (name.endsWith("-fh")) {
                        vuid = "fhu0";
                        name = name.substring(0, name.length()-3);
                    }
                    else if (name.endsWith("-fhp") || name.endsWith("-fhl")) {
                        Object[] args = new Object[]{
                                name.charAt(name.length()-1)
                        };
                        vuid = String.format("fh%c0", args);
                        name = name.substring(0, name.length()-4);
                    }
                    else if (name.endsWith("-fp") ||
                            name.endsWith("-fl") ||
                            name.endsWith("-pp") ||
                            name.endsWith("-pl"))
                    {
                        Object[] args = new Object[]{
                                name.charAt(name.length()-2),
                                name.charAt(name.length()-1)
                        };
                        vuid = String.format("%cu%c0", args);
                        name = name.substring(0, name.length()-3);
                    }
                    else {
                        vuid = "uuu0";
                    }
                }

                String newName; {
                    Object[] args = new Object[]{
                            name,
                            vuid,
                            sx,
                            BKString.getPathExtension(oldName)
                    };
                    newName = String.format("%s-%s@%s.%s", args);
                }

                String oldPath = BKString.getStringByAppendingPathComponent(path, oldName);
                String newPath = BKString.getStringByAppendingPathComponent(path, newName);

                // The file is renamed in place in the same directory, and the pair is recorded for
                // the log and the imap.bon rewrite.
                BKFileManager.moveItemAtPath(oldPath, newPath);
                mappings.put(oldName, newName);
            }
        }
        return mappings;
    }
}
