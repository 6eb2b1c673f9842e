package dorlato.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {

  private String fileName;
  private int backupCount;
  private long maxSize;
  private PrintWriter writer;

  private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  public static String timestamp() {return DATE_FORMAT.format(new Date());}

  public static void main(String[] argv) {
    try {
      FileLogger logger = new FileLogger();
      logger.open("/user/extended/work/test/logger.log", 4, 1000);
      for (int i = 0; i < 30; i++) {logger.log(i + ": Log Test Log Test Log Test Log Test Log Test");}
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Returns true while no size limit is set or the log file is still within it.
   */
  boolean needsRotation() throws IOException {
    File logFile = new File(this.fileName);

    if (this.maxSize == 0) {return true;}

    long currentSize = logFile.length();
    if (currentSize <= this.maxSize) {return true;} else {return false;}
  }

  /**
   * @param fileName Name of log file
   */
  public void open(String fileName) {
    this.fileName = fileName;
    this.maxSize = 0;

    try {
      this.writer = new PrintWriter(new FileWriter(this.fileName, true), true);
    } catch (IOException ioe) {
      System.err.println("<!> Con't open the log file: " + this.fileName);
      this.writer = new PrintWriter(System.err, true);
    }
  }

  /**
   * Automatic log rotation with file
   * @param logName name of log file
   * @param bc number of rotated backup files
   * @param pm max size
   */
  public void open(String logName, int bc, int pm) {

    this.fileName = logName;
    this.backupCount = bc;
    this.maxSize = pm;

    try {
      this.writer = new PrintWriter(new FileWriter(logName, true), true);
    } catch (IOException ioe) {
      System.err.println("<!> Con't open the log file: " + logName);
      this.writer = new PrintWriter(System.err, true);
    }
  }

  public void log(String l) {
    try {
      if (!needsRotation()) {rotate();}
      this.write(l);
    } catch (Exception ex) {
      System.err.println("<!> Can't rotate the log file: " + this.fileName + " (" + ex + ")");
      this.writer = new PrintWriter(System.err, true);
      // no further rotation: it would close this writer, and System.err with it
      this.maxSize = 0;
      this.write(l);
    }
  }

  public void write(String l) {
    this.writer.println(l);
  }

  public void rotate() throws IOException {
    int num;
    writer.close();

    // drop the oldest backup
    File last = new File(this.fileName + (this.backupCount - 1));
    if (last.exists()) {last.delete();}

    // rotate
    File log0;
    File log1 = null;

    for (num = this.backupCount - 1; num >= 0; num--) {

            log0 = new File(this.fileName + (num - 1));
            log1 = new File(this.fileName + (num));

            log0.renameTo(log1);
    }

    File file = new File(this.fileName);

    file.renameTo(log1);

    FileWriter filewriter = new FileWriter(this.fileName, true);
    this.writer = new PrintWriter(filewriter, true);
  }
}
