/*
 * Stand-in for android_serialport_api.SerialPort (the serial port library the radar uses, not
 * available from a package registry). It opens the device node as a plain file; the line settings
 * (baud rate, flags) that the native library applies with termios are left as the system has them.
 * The system property "serialport:<device path>" names another file to open in the device's place
 * (a test feeds readings by appending to it).
 */
package android_serialport_api;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SerialPort {
	private final RandomAccessFile mFile;
	private final FileInputStream mFileInputStream;
	private final FileOutputStream mFileOutputStream;

	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		device = new File(System.getProperty("serialport:" + device.getPath(), device.getPath()));
		// Throws at once; the library first runs su to chmod 666 the node, then checks again.
		if (!device.canRead() || !device.canWrite())
			throw new SecurityException("no read/write access to " + device);
		mFile = new RandomAccessFile(device, "rw");
		FileDescriptor fd = mFile.getFD();
		mFileInputStream = new FileInputStream(fd);
		mFileOutputStream = new FileOutputStream(fd);
	}

	public FileInputStream getFileInputStream() {
		return mFileInputStream;
	}

	public FileOutputStream getFileOutputStream() {
		return mFileOutputStream;
	}

	public void close() throws IOException {
		mFile.close();
	}
}
