/*
 * JNA binding to C library calls for creating FIFOs with mknod, opening, reading, writing and
 * closing descriptors, and reading the host name; open's result is the descriptor passed to read,
 * write and close.
 */
package oracle.retail.xstore.jna;

import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.Native;

public interface IUnixNativeLib extends Library {
  /**
   * Loaded once when the interface initializes; each method binds to the same-named libc symbol.
   */
  IUnixNativeLib INSTANCE = Native.loadLibrary("c", IUnixNativeLib.class);

  public int open(String filepath, int flags);
  public int write(Object fd, byte[] data, int size);
  public int close(Object fd);
  public int mknod(String filepath, int mode, int dev);
  public int read(Object fd, byte[] buffer, int size);
  /**
   * Declaring LastErrorException makes JNA raise a failed call's errno as an exception.
   */
  public int gethostname(byte[] buffer, int size) throws LastErrorException;
  public String strerror(int errnum);

  public int CREATE_NEW_CONSOLE = 0x0010;
  public int CREATE_NO_WINDOW = 0x8000000;

  public int O_RDONLY = 0;
  public int O_WRONLY = 1;
  public int O_RDWR = 2;
  public int O_NONBLOCK = 2048;
  public int S_IFIFO = 4096;
}
