/*
 * Forwards hardware keyboard and mouse events to the remote session. run starts a root shell, has
 * it run an event-printing tool and reads one text line per event from the shell's error stream.
 * Key and button events become scancodes or pointer inputs on the session, while relative motion
 * goes to the view, which tracks the cursor position used for clicks and wheel events. shutdown
 * clears the running flag and destroys the shell, and the finally block in run also destroys it
 * when the loop ends or a read fails.
 */
package com.privitra;

import android.os.Looper;
import android.util.Log;

import app.codec.session.RdpSession;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * NativeInputThread - reads keyboard and mouse events from a root shell
 * and forwards them to the remote connection
 * 
 */
public final class NativeInputThread extends Thread {
	private volatile boolean running;
	private RdpSession rdpConnection;
	private Process shellProcess;
	private RdpView rdpView;

	NativeInputThread(RdpView view) {
		rdpView = view;
		rdpConnection = view.connection;
	}
	
	@Override
	public void run() {
		running = true;
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
		Looper.prepare();
		System.out.println("********* native input start, 060903");
		try {
			try {
				shellProcess = Runtime.getRuntime().exec("su");
				
				OutputStream os = shellProcess.getOutputStream();
				DataOutputStream dos = new DataOutputStream(os);
				dos.writeBytes("/system/bin/toolbox micekb\n");
				dos.flush();
				
				InputStream output = shellProcess.getErrorStream(); // events are printed on the error stream
				BufferedInputStream bis = new BufferedInputStream(output);		
				DataInputStream dis = new DataInputStream(bis);
			                     
			    rdpConnection.sendInput(32769, 2048, 0, 0); // initialize mouse position
			    rdpConnection.sendInput(32769, 2048, 10, 10);
			    rdpConnection.sendInput(32769, 2048, 0, 0);
			    rdpView.moveCursorHome();
			    
				// Each line is expected as three space-separated integers: device type, code,
				// value. The flag is checked only between lines; shutdown ends the shell so a wait
				// for the next line ends too.
				while (running) {
					String s = dis.readLine();
					if (s == null) break; // the shell has ended
					Log.e("REMOTE_RDP", s);
					int p1 = s.indexOf(' ');
					int p2 = s.lastIndexOf(' ');
					if (p1 < 0 || p2 < 0 || p1 >= p2) {
						Log.e("REMOTE_RDP", "Wrong output:" + s);
						continue;
					}
					// A line such as "1 30 1" gives device type 1, code 30 and value 1; device
					// types other than 1 and 2 are ignored.
					int deviceType = Integer.parseInt(s.substring(0, p1));
					int keyCode = Integer.parseInt(s.substring(p1 + 1, p2));
					int value = Integer.parseInt(s.substring(p2 + 1));
					switch (deviceType) {
						case 1: // Keyboard
							// mouse button event
							int mouseButton = 0;
							int flags = 0;
							switch (keyCode) {
								case 272: // BTN_LEFT
									mouseButton = 4096;
									break;
								case 273: // BTN_RIGHT
									mouseButton = 8192;
									break;
								case 274: // BTN_MIDDLE
									mouseButton = 16384;
									break;
							}
							// A press (value 1) adds 0x8000 to the button bit, so a left press
							// sends 36864 and a left release sends 4096, both at the view's
							// current remote cursor position. Any value other than 1 counts as a
							// release.
							if (mouseButton != 0) {
								if (value == 1) {
									flags = 0x8000 | mouseButton;
								} else {
									flags = mouseButton; 
								}			
								rdpConnection.sendInput(32769, flags, rdpView.cursorRemoteX(), rdpView.cursorRemoteY());			
								continue;
							} else {
								// keyboard event
								if (keyCode < 272) {
									// Any value other than 0 leaves flags at 0, so it is sent as a
									// press.
									if (value == 0) flags = 49152; // key release
									// Bit 0x80 marks an extended key: code 200 becomes 72, with
									// flag 0x100 added.
									if ((keyCode & 0x80) != 0) {
										flags |= 0x100; // extended key
										keyCode &= 0xFFFFFF7F;
									}
									boolean down = (value == 1);
									boolean handled = false;
									if (keyCode == 99) { // SysRq
										rdpConnection.sendScancode(0, 170);
										rdpConnection.sendScancode(0, 183);
										handled = true;
									} else if (keyCode == 119) { // Pause
										if (down) {
											rdpConnection.sendScancode(0, 225);
											rdpConnection.sendScancode(0, 29);
											rdpConnection.sendScancode(0, 69);
											rdpConnection.sendScancode(0, 225);
											rdpConnection.sendScancode(0, 157);
											rdpConnection.sendScancode(0, 197);										
										} else {
											rdpConnection.sendScancode(49152, 29);
										}
										handled = true;
									} else if (keyCode == 125 || keyCode == 126) { // meta keys: also send ctrl-esc
										if (down) {
											rdpConnection.sendScancode(0, 29);
											rdpConnection.sendScancode(0, 1);
										} else {
											rdpConnection.sendScancode(49152, 1);
											rdpConnection.sendScancode(49152, 29);
										}
									}
									if (!handled) {
										// map Linux key codes to RDP scancodes
										switch (keyCode) {
											case 70:
												keyCode = 70;
												break;
											case 96:
												keyCode = 28;
												break;
											case 97:
												keyCode = 29;
												break;
											case 102:
												keyCode = 71;
												break;
											case 103:
												keyCode = 72;
												break;
											case 104:
												keyCode = 73;
												break;
											case 105:
												keyCode = 75;
												break;
											case 106:
												keyCode = 77;
												break;
											case 107:
												keyCode = 79;
												break;
											case 108:
												keyCode = 80;
												break;
											case 109:
												keyCode = 81;
												break;
											case 110:
												keyCode = 82;
												break;
											case 111:
												keyCode = 83;
												break;
											case 125:
											case 126:
												keyCode = 91;
												break;
											case 127:
												keyCode = 221;
												break;
											default:
												break;
										}
										// A code the switch does not list is sent unchanged as the
										// scancode.
										rdpConnection.sendScancode(flags, keyCode);
									}
								}
							}
							break;
						case 2: //mouse
							switch (keyCode) {
								case 0: // REL_X
									rdpView.postMoveCursorBy(value, 0);
									break;
								case 1: // REL_Y
									rdpView.postMoveCursorBy(0, value);
									break;
								case 8: // REL_WHEEL
									// Positive wheel values give 640 | 0x8000 = 33408, and zero or
									// negative values give 896 | 0x8000 = 33664; only the sign
									// matters, not the step size.
									flags = (value > 0 ? 640 : 896) | 0x8000;
									rdpConnection.sendInput(32769, flags, rdpView.cursorRemoteX(), rdpView.cursorRemoteY());
									break;
							}
							break;
					}
				}
				// The streams are closed only when the loop ends normally; an IOException goes
				// straight to the finally block.
				dos.close();
				dis.close();
			} finally {
				if (shellProcess != null) {
					shellProcess.destroy();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/** shutdown native input */
	public void shutdown() {
		System.out.println("********* native input exit");
		running = false;
		// Ends the root shell, then waits up to 500 ms for the loop to end, then interrupts a
		// thread still alive.
		try {
			if (shellProcess != null) shellProcess.destroy();
			if (isAlive()) {
				join(500);
			}
			if (isAlive()) {
				interrupt();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
		
}
