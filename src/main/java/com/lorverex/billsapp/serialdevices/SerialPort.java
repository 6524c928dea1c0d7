/*
 * Wraps a serial device opened through the native serialport library, exposing one input stream
 * and one output stream over the single descriptor that the native open returns.
 */
package com.lorverex.billsapp.serialdevices;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

	private static final String TAG = "SerialPort";

	public FileDescriptor mFd;
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;

	static {
		// The library loads once when the class initializes, before any constructor can call the
		// native open.
		Log.d(TAG,"本地库加载中");
		System.loadLibrary("serialport");
		Log.d(TAG,"本地库加载中2");
	}

	public SerialPort(File device, int baudrate, char databit,
			int checksum, int stopbit) throws IOException {
		mFd = open(device.getAbsolutePath(), baudrate, databit, checksum,
				stopbit);
		// A null descriptor means the native open failed; the constructor then throws before
		// creating either stream.
		if (mFd == null) {
			Log.e(TAG, "native open returns null");
			throw new IOException();
		}
		mFileInputStream = new FileInputStream(mFd);
		mFileOutputStream = new FileOutputStream(mFd);
	}

	// JNI
	private native static FileDescriptor open(String path, int baudrate,
			int databit, int checksum, int stopbit);

	public native void close();

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

}
