/*
 * Mirrors console output into a second stream: each String or Object print and println goes first
 * to the wrapped stream and then to log_file. The file constructor writes to the file and sends
 * the copy to a null stream, which discards it.
 */
package ch.galvovel.logpsychoanalyst;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.PrintStream;

public class PrintStreamLogger
  extends PrintStream {

  /**
   * Set only by the two-stream constructor and stays null for a file logger.
   */
  PrintStream original_sys_stream = null;

  private PrintStream log_file;


  public PrintStreamLogger(File file) throws FileNotFoundException {
    super(file);
    this.log_file = new PrintStream(OutputStream.nullOutputStream());
  }

  public PrintStreamLogger(PrintStream out, PrintStream log_file) {
    super(out);
    this.original_sys_stream = out;
    this.log_file = log_file;
  }

  /**
   * Built from the overridden print and println, so the text and the newline both reach log_file
   * as well.
   */
  public void println(String text) {
    print(text);
    println();
  }

  /**
   * Flushes both targets, so the copy is not left buffered behind the main output.
   */
  public void flush() {
    super.flush();
    log_file.flush();
  }

  public void println() {
    super.println();
    log_file.println();
  }

  public void println(Object object) {
    print(object);
    println();
  }

  public void print(Object object) {
    super.print(object);
    log_file.print(object);
  }


  public void print(String text) {
    super.print(text);
    log_file.print(text);
  }

}
